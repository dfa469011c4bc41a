# A new game: the fly mode on, a word from the master, then the village.
115 1
1 fly 0
62 "岳不群" "冲儿，山下近来不太平，你下山去看看。" 0 -1
32 village.s
