# The betting game: three equal symbols win silver.
104 "确定键开始！" 0
3 lastBet = 2 :win
3 lastBet = 1 :half
65 "运气不佳。" 0 0 0 0
5
:half
70 20 1
5
:win
70 100 1
