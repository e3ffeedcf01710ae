import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

  @Test
  public void upAndDownWrapOverTheOfferedItems() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);

    // without a saved game the first offered item is 1
    assertEquals(1, PenguinCanvas.menuIndex);
    Emulator.key(Emulator.UP);
    assertEquals(5, PenguinCanvas.menuIndex);
    Emulator.key(Emulator.DOWN);
    assertEquals(1, PenguinCanvas.menuIndex);
    Emulator.key(Emulator.DOWN);
    assertEquals(2, PenguinCanvas.menuIndex);

    // a game paused in play is saved, and "continue" is offered from then on
    Emulator.newGame();
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor("the menu", () -> PenguinCanvas.gameState == 3);
    Emulator.key(Emulator.UP);
    assertEquals(0, PenguinCanvas.menuIndex);
    Emulator.key(Emulator.UP);
    assertEquals(5, PenguinCanvas.menuIndex);
    Emulator.key(Emulator.DOWN);
    assertEquals(0, PenguinCanvas.menuIndex);
  }
}
