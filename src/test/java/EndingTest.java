/*
 * Finishes the game through the emulator: level 0 is played up to the tally, the level is then
 * forced to the last one, and walking on to x 470 triggers the ending. The test then checks the
 * ending text and image, that the save record is gone, and that the high-score form opens in entry
 * mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

  @Test
  public void finishingLevelSevenShowsTheEndingDeletesTheSaveAndGoesToTheForm() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();
    Emulator.takeTheKeyItem();
    Emulator.hold(Emulator.LEFT, "the tally", () -> PenguinCanvas.gameState == 6);

    // skip to the last level
    PenguinCanvas.level = 7;
    // Fire on the tally starts whichever level is set, so the level assigned just before it is the
    // one that starts.
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the last level", () -> PenguinCanvas.gameState == 13);
    Emulator.play();
    Emulator.walkRightTo(470);

    Emulator.waitFor("the ending", () -> PenguinCanvas.gameState == 14);
    // Finishing level 7 has already moved the level on to 8.
    assertEquals(8, PenguinCanvas.level);
    assertTrue(((String) PenguinCanvas.textLines.elementAt(0)).startsWith("Well done!"));
    assertNotNull(PenguinCanvas.endingImage);
    // Reaching the ending has removed the saved game in store B.
    assertNull(Emulator.record("B"));

    // the score qualifies, so fire shows the form
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the high-score form", () -> Emulator.current() instanceof MenuForm);
    assertEquals(Boolean.TRUE, Emulator.field(Emulator.current(), "entering"));
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the menu", () -> Emulator.current() == GameMidlet.screen);
    assertEquals(3, PenguinCanvas.gameState);
  }
}
