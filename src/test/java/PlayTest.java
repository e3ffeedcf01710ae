import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0 from left to right; see the comments in its data for what stands where. */
public class PlayTest {

  @Test
  public void walkJumpDropSwimThrowBounceCollectAndGetHurt() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.pick(1);
    Emulator.waitFor("the ready screen", () -> PenguinCanvas.gameState == 13);
    // every free item slot holds an item parked above the level, out of reach
    int[] levelItems = PenguinCanvas.itemX.clone();
    for (int i = 0; i < levelItems.length; i++) {
      if (levelItems[i] == -1979) {
        PenguinCanvas.itemX[i] = 0;
        PenguinCanvas.itemY[i] = -100;
        PenguinCanvas.itemTimer[i] = -1979;
        PenguinCanvas.itemFlying[i] = 0;
      }
    }
    Emulator.play();
    assertEquals(59, PenguinCanvas.playerY);

    // down drops through the start platform onto the still enemy below, and landing on it
    // knocks out one of its items, here with no slot left for it, so none drops
    int items = PenguinCanvas.npcItemsLeft[0];
    Emulator.hold(Emulator.DOWN, "a bounce on the enemy",
        () -> PenguinCanvas.npcItemsLeft[0] == items - 1);
    assertEquals(items, PenguinCanvas.npcItemsLeft[0] + 1);
    assertEquals(4, PenguinCanvas.health);
    // the parked items go again, so the rest of the level plays as it was made
    for (int i = 0; i < levelItems.length; i++) {
      if (levelItems[i] == -1979) {
        PenguinCanvas.itemX[i] = -1979;
      }
    }

    // turning round takes a few frames before the player faces left
    Emulator.hold(Emulator.LEFT, "a turn", () -> PenguinCanvas.facing == 0);

    // the items at 210 and 230 score 20 and 40
    int score = PenguinCanvas.score;
    Emulator.walkRightTo(240);
    assertTrue(PenguinCanvas.score >= score + 60);

    // the hazard at 262 takes a health point and throws the player up
    Emulator.walkRightTo(290);
    assertTrue(PenguinCanvas.health < 4);
    // three hearts give it back
    Emulator.walkRightTo(400);
    assertEquals(4, PenguinCanvas.health);

    // the step at 440 is jumped, the pool at 500 to 560 swum
    Emulator.walkRightTo(470);
    Emulator.hold(Emulator.RIGHT, "the pool", () -> PenguinCanvas.inWater);
    Emulator.walkRightTo(590);
    assertFalse(PenguinCanvas.inWater);

    // throws at the enemy ahead score 40 a hit; two hits knock it out
    Emulator.waitFor("the player to stop", () -> PenguinCanvas.velX == 0);
    score = PenguinCanvas.score;
    while (PenguinCanvas.enemiesKnockedOut[2] == 0) {
      Emulator.hold(Emulator.FIRE, "a throw", () -> PenguinCanvas.attacking);
      Emulator.waitFor("the throw to end", () -> !PenguinCanvas.attacking);
    }
    assertEquals(score + 80, PenguinCanvas.score);
  }
}
