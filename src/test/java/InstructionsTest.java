/*
 * Walks the instruction pages, which are clamped at both ends and not wrapped, then leaves with
 * fire, reopens at page 0 from item 4 and leaves again with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest {

  @Test
  public void pagesTurnWithUpAndDownAndFireOrLeftSoftKeyGoesBack() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);

    Emulator.pick(4);
    Emulator.waitFor("the instructions", () -> PenguinCanvas.gameState == 11);
    int pages = PenguinCanvas.pageCount;
    assertTrue(pages > 1);

    // Up on the first page stays at page 0.
    Emulator.key(Emulator.UP);
    assertEquals(0, PenguinCanvas.pageIndex);
    // One more down than there are pages still stops on the last page.
    for (int i = 0; i < pages + 1; i++) {
      Emulator.key(Emulator.DOWN);
    }
    assertEquals(pages - 1, PenguinCanvas.pageIndex);
    Emulator.key(Emulator.UP);
    assertEquals(pages - 2, PenguinCanvas.pageIndex);
    assertEquals(11, PenguinCanvas.gameState);

    Emulator.key(Emulator.FIRE);
    assertEquals(3, PenguinCanvas.gameState);
    assertEquals(4, PenguinCanvas.menuIndex);

    Emulator.key(Emulator.FIRE);
    assertEquals(11, PenguinCanvas.gameState);
    assertEquals(0, PenguinCanvas.pageIndex);
    Emulator.key(Emulator.SOFT_LEFT);
    assertEquals(3, PenguinCanvas.gameState);
    assertEquals(4, PenguinCanvas.menuIndex);
  }
}
