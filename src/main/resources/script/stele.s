# The old stele: a sightseeing trip, a game of luck, the treasures, and the end of the tale.
58 "石碑上刻着几行字：" 1 4 观景 赌运 宝物 结局
3 lastchoice = 0 :view
3 lastchoice = 1 :luck
3 lastchoice = 2 :treasure
3 lastchoice = 3 :end
5
:view
32 view.s
5
:luck
32 luck.s
5
:treasure
32 treasure.s
5
:end
60 "华山脚下，少年仗剑下山。江湖路远，恩怨难了。\n一曲笑傲，知音何处？" 200
