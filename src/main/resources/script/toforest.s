32 forest.s
