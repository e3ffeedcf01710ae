/*
 * Checks that a new game picked over a saved one deletes the save, resets the level, lives, score,
 * health and position, and that the save is written again once play starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

  @Test
  public void newGameDeletesTheSaveAndStartsLevelZeroWithThreeLives() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();
    // fire on the ready screen saved the game in play
    assertEquals(5, Emulator.record("B")[0]);

    Emulator.walkRightTo(120);
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor("the menu", () -> PenguinCanvas.gameState == 3);
    // Pausing with the left soft key kept a save, so the menu now offers continue.
    assertTrue(PenguinCanvas.hasSave);

    Emulator.pick(1);
    Emulator.waitFor("the ready screen", () -> PenguinCanvas.gameState == 13);
    // The save is gone as soon as the ready screen appears, before play starts.
    assertNull(Emulator.record("B"));
    assertEquals(0, PenguinCanvas.level);
    assertEquals(3, PenguinCanvas.lives);
    assertEquals(0, PenguinCanvas.score);
    assertEquals(4, PenguinCanvas.health);
    assertEquals(70, PenguinCanvas.playerX);

    Emulator.play();
    assertNotNull(Emulator.record("B"));
  }
}
