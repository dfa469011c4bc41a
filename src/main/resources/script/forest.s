# The pine forest: roaming bandits and wolves, their chief, flying and the absorbing skill.
33 青松林
35 forest
36 1 5 r
38 10 2 d 160 120 ""
38 11 2 d 260 260 ""
38 12 2 d 120 380 ""
3 chief = 1 :gone
38 13 1 d 200 40 chief
:gone
81 1 -1 60
81 2 -1 40
47 0 5 tovillage
83 1
112 1
34
