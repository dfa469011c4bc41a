# The weapon card, the absorbing skill, a treasure boost and a cultivation bonus.
117 3 1 0
102
114
100 "七和冰棱"
107 2
113 0 0 1
75 1 20 1 1
