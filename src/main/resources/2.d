Enemies on a ledge throw things down at you. 
 Jump onto a crumbling platform and off again before it falls apart. 
 A life icon gives you an extra life.