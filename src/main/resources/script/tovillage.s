1 from 1
32 village.s
