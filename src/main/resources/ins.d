Lead the penguin through eight levels to the exit. 
 Left and right, or 4 and 6, walk; turning round takes a moment. 
 Up or 2 jumps, and swims up in water. 
 Down or 8 drops through a thin platform, swims down, and reads a sign again. 
 1, 3, 7 and 9 go diagonally. 
 Fire or 5 throws. Thrown while turning, it goes straight up. 
 Hit an enemy to knock it out. Jump on one to knock items out of it. 
 Pick up items for points. Every third health icon gives back health, and a life icon gives a life. 
 Hazards and enemy shots hurt. With no health left you fall and lose a life. 
 Some exits stay shut until their key item is taken. Stand in the open exit to finish the level. 
 Either soft key saves the game and returns to the menu, where Continue goes on.