Spikes hurt, and enemies that shoot keep their distance. 
 Throw first!