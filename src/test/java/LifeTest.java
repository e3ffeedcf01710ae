/*
 * Loses lives in the pit: each of the first two deaths shows state 12 and a restart of level 0 at
 * x 70 with full health. The third death is game over, with no save, and with a score of 0 fire
 * goes straight back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LifeTest {

  @Test
  public void lostLivesRestartTheLevelUntilGameOverLeadsBackToTheMenu() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();

    for (int lives = 2; lives > 0; lives--) {
      Emulator.dieInThePit();
      assertEquals(12, PenguinCanvas.gameState);
      assertEquals(lives, PenguinCanvas.lives);

      Emulator.press(Emulator.FIRE);
      Emulator.waitFor("the level again", () -> PenguinCanvas.gameState == 13);
      assertEquals(4, PenguinCanvas.health);
      assertEquals(70, PenguinCanvas.playerX);
      Emulator.play();
    }

    Emulator.dieInThePit();
    assertEquals(15, PenguinCanvas.gameState);
    assertNull(Emulator.record("B"));

    // a score of 0 is not offered the high-score form
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the menu", () -> PenguinCanvas.gameState == 3);
    Emulator.settle();
    assertSame(GameMidlet.screen, Emulator.current());
    // Back on the menu the highlight rests on item 1.
    assertEquals(1, PenguinCanvas.menuIndex);
  }
}
