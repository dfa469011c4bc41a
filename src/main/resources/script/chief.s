# The bandit chief: a battle; winning finishes the elder's task.
46 山贼头目 "哪里来的小子，敢管老子的闲事！" 0 -2
79 3 1 -1 -1 "" 0 0
1 chief 1
52 13 1
87 1 1
