# The elder offers the bandit task, waits for it, and rewards it once.
3 rewarded = 1 :thanks
89 1
3 lastvalue = 2 :reward
3 lastvalue >= 0 :waiting
46 老者 "少侠留步！村外青松林里来了一伙山贼，老朽求少侠出手相助。" 0 2
58 "帮老者赶走山贼吗？" 1 2 义不容辞 改日再说
3 lastchoice = 0 :offer
65 "老者叹了口气。" 0 0 0 0
5
:offer
84 1 0
89 1
3 lastvalue < 0 :refused
86 1
85 1 1
72 1 3 1
5
:refused
65 "老者摇了摇头。" 0 0 0 0
5
:waiting
65 "山贼头目就在青松林的北边。" 0 0 0 0
5
:reward
46 老者 "多谢少侠！这点心意请收下。" 0 2
70 200 1
71 3 1 1
72 1 -1 1
76 1 120 1
1 rewarded 1
5
:thanks
65 "少侠真是好人啊。" 0 0 0 0
