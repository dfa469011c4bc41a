1 from 1
6 village.s
