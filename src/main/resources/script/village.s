# The village at the foot of the mountain: the elder, the younger sister, a hint, the stele and
# the road east to the forest. "from" is 1 when the player comes back by that road.
33 华山脚下
35 village
3 from = 1 :east
36 5 9 d
4 placed
:east
36 18 22 l
:placed
38 1 1 d 96 96 elder
3 shimei = 1 :joined
38 2 4 d 200 180 shimei
:joined
38 3 3 d 48 272 ""
38 4 1 l 240 300 stele
98 hint
47 19 22 toforest
47 10 20 notice
83 0
112 0
34
