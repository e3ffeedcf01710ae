/*
 * Checks the level exit. While the key item is in play, the exit stops the player with a text;
 * after the item is taken, walking back left onto the exit ends the level, and this holds even
 * across a pause and continue. Fire on the tally then starts level 1 at x 30.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

  @Test
  public void shutExitTellsSoOpenExitEndsTheLevelAndFireGoesToTheNext() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();

    // the exit at 742 is shut while the key item beyond it is in play
    Emulator.walkRightTo(720);
    // Holding right against the shut exit opens its text.
    Emulator.hold(Emulator.RIGHT, "the shut exit's text", () -> PenguinCanvas.dialogOpen);
    assertTrue(PenguinCanvas.keyItemInPlay);
    assertTrue(((String) PenguinCanvas.textLines.elementAt(0)).startsWith("The exit is shut."));
    Emulator.press(Emulator.FIRE);
    // Fire closes the text so that the walk can go on.
    Emulator.settle();

    Emulator.takeTheKeyItem();

    // a game paused after the key item continues with the exit open
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the menu", () -> PenguinCanvas.gameState == 3);
    Emulator.pick(0);
    Emulator.waitFor("the ready screen", () -> PenguinCanvas.gameState == 13);
    // The loaded game keeps the key item as taken.
    assertFalse(PenguinCanvas.keyItemInPlay);
    Emulator.play();

    Emulator.hold(Emulator.LEFT, "the tally", () -> PenguinCanvas.gameState != 5);
    assertEquals(6, PenguinCanvas.gameState);
    // The level counter has already advanced by the time the tally shows.
    assertEquals(1, PenguinCanvas.level);

    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the next ready screen", () -> PenguinCanvas.gameState == 13);
    assertEquals(1, PenguinCanvas.level);
    assertEquals(30, PenguinCanvas.playerX);
  }
}
