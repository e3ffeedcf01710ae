import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

  @Test
  public void softKeySavesAndContinueLoadsOntoTheReadyScreen() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();
    Emulator.walkRightTo(120);
    Emulator.waitFor("the player to stop", () -> PenguinCanvas.velX == 0);
    int score = PenguinCanvas.score;

    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the menu", () -> PenguinCanvas.gameState == 3);
    int x = PenguinCanvas.tileX;
    assertTrue(PenguinCanvas.hasSave);
    assertEquals(5, Emulator.record("B")[0]);

    Emulator.pick(0);
    Emulator.waitFor("the ready screen", () -> PenguinCanvas.gameState == 13);
    assertEquals(0, PenguinCanvas.level);
    assertEquals(x, PenguinCanvas.tileX);
    assertEquals(score, PenguinCanvas.score);
    assertEquals(3, PenguinCanvas.lives);
    Emulator.play();
  }
}
