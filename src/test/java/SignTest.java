import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignTest {

  @Test
  public void signOpensOnceDownReopensItUpAndDownPageFireCloses() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();

    Emulator.hold(Emulator.RIGHT, "the sign's text", () -> PenguinCanvas.dialogOpen);
    assertTrue(((String) PenguinCanvas.textLines.elementAt(0)).startsWith("Welcome!"));
    assertTrue(PenguinCanvas.pageCount > 1);
    Emulator.key(Emulator.DOWN);
    assertEquals(1, PenguinCanvas.pageIndex);
    Emulator.key(Emulator.UP);
    assertEquals(0, PenguinCanvas.pageIndex);
    Emulator.key(Emulator.FIRE);
    assertFalse(PenguinCanvas.dialogOpen);

    // still at the sign, down opens the text again from its first page
    Emulator.hold(Emulator.DOWN, "the text again", () -> PenguinCanvas.dialogOpen);
    assertEquals(0, PenguinCanvas.pageIndex);
    Emulator.key(Emulator.FIRE);

    // walking over the sign does not open it again by itself
    Emulator.hold(Emulator.RIGHT, "the far side of the sign", () -> {
      assertFalse(PenguinCanvas.dialogOpen);
      return PenguinCanvas.playerX > 200;
    });
  }
}
