# The younger sister joins the party, with her sword play.
46 岳灵珊 "大师哥，我跟你一起下山！" 0 -3
68 2
73 2 3 0
1 shimei 1
52 2 1
65 "岳灵珊加入队伍" 0 0 0 0
