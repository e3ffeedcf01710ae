Well done! The penguin has made it home through all eight levels. 
 Thank you for playing.