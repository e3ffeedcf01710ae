import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

  @Test
  public void softKeySavesAndContinueLoadsOntoTheReadyScreen() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();
    int score = PenguinCanvas.score;

    // paused while walking: the game stands still from the fade on
    Emulator.down(Emulator.RIGHT);
    Emulator.waitFor("a walk", () -> PenguinCanvas.playerX > 110);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the menu", () -> PenguinCanvas.gameState == 3);
    Emulator.up(Emulator.RIGHT);
    int x = PenguinCanvas.playerX;
    assertTrue(PenguinCanvas.hasSave);
    assertEquals(5, Emulator.record("B")[0]);

    Emulator.pick(0);
    Emulator.waitFor("the ready screen", () -> PenguinCanvas.gameState == 13);
    assertEquals(0, PenguinCanvas.level);
    assertEquals(x, PenguinCanvas.playerX);
    assertEquals(score, PenguinCanvas.score);
    assertEquals(3, PenguinCanvas.lives);
    // no extra life was taken, so every slot keeps its empty marker and no item leaves the level
    for (int slot : PenguinCanvas.takenLives) {
      assertEquals(-1979, slot);
    }

    // play goes on from there
    Emulator.play();
    Emulator.walkRightTo(x + 20);
  }
}
