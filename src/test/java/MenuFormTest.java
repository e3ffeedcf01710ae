/*
 * Starts the game once for the class, then checks the table's rules on forms built directly, each
 * over a store of its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The table's rules, on forms made as initMenu makes them but over stores of their own. */
public class MenuFormTest {

  @BeforeClass
  public static void startGame() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
  }

  private static MenuForm form(String store) {
    // Soft keys -6 and -7, record 1, and the inner area at 9, 28 with size 110 by 72.
    return new MenuForm(store, GameMidlet.screen, PenguinCanvas.font, -6, -7, 1, 9, 28, 110, 72);
  }

  /**
   * Calls keyPressed directly, so each entry is confirmed with the name AAA.
   */
  private static void enter(MenuForm form, int score) {
    form.setScore(score);
    form.open();
    form.keyPressed(Emulator.FIRE);
  }

  @Test
  public void tableKeepsTheBestThreeBestFirstAndAcceptsOnlyScoresThatGetIn() {
    MenuForm form = form("rules");
    assertFalse(form.qualifiesForEntry(0));
    for (int score : new int[] {50, 70, 60}) {
      assertTrue(form.qualifiesForEntry(score));
      enter(form, score);
    }
    // Once the table is full at 70, 60, 50, the score 50 only ties the lowest entry and is
    // refused, while 51 is accepted.
    assertFalse(form.qualifiesForEntry(50));
    assertTrue(form.qualifiesForEntry(51));
    enter(form, 55);

    // A new form over the same store shows what was saved: 55 has pushed out 50.
    MenuForm again = form("rules");
    assertEquals(3, Emulator.field(again, "count"));
    assertArrayEquals(new int[] {70, 60, 55}, (int[]) Emulator.field(again, "scores"));
  }

  @Test
  public void rightSoftKeyLeavesNameEntryWithoutSaving() {
    MenuForm form = form("unsaved");
    form.setScore(10);
    // Making the form current lets the emulated key press reach it.
    javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).setCurrent(form);
    form.open();
    Emulator.waitFor("the form", () -> Emulator.current() == form);
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.waitFor("the menu", () -> Emulator.current() == GameMidlet.screen);

    assertEquals(0, Emulator.field(form("unsaved"), "count"));
  }
}
