Welcome! Walk with left and right, jump with up. 
 Down drops you through a thin platform, like the one you started on. 
 Fire throws at enemies. Land on an enemy to knock items out of it. 
 Up and down turn the pages of a sign, fire closes it, and down at a sign opens it again.