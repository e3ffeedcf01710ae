/*
 * Opens the table from menu item 2 in a fresh JVM, where the table is empty and not in entry mode,
 * and checks that the right soft key returns to item 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTableTest {

  @Test
  public void itemTwoShowsTheTableAndTheRightSoftKeyReturnsToItemTwo() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);

    Emulator.pick(2);
    Emulator.waitFor("the high-score form", () -> Emulator.current() instanceof MenuForm);
    assertEquals(Boolean.FALSE, Emulator.field(Emulator.current(), "entering"));
    assertEquals(0, Emulator.field(Emulator.current(), "count"));

    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the menu", () -> Emulator.current() == GameMidlet.screen);
    assertEquals(3, PenguinCanvas.gameState);
    assertEquals(2, PenguinCanvas.menuIndex);
  }
}
