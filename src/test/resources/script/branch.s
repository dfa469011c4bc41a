# engine test: variables, comparisons, jumps, a pause and the end
1 n 0
:loop
2 n 1
40 "tick"
3 n < 3 loop
3 n = 3 :three
40 "wrong"
:three
41 "paused here"
40 "after"
5
40 "never"
