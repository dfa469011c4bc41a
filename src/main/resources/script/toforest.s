6 forest.s
