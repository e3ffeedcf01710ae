import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

  private static void key(int key) {
    Emulator.press(key);
    Emulator.settle();
  }

  @Test
  public void upAndDownWrapOverTheOfferedItems() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);

    // without a saved game the first offered item is 1
    assertEquals(1, PenguinCanvas.menuIndex);
    key(Emulator.UP);
    assertEquals(5, PenguinCanvas.menuIndex);
    key(Emulator.DOWN);
    assertEquals(1, PenguinCanvas.menuIndex);
    key(Emulator.DOWN);
    assertEquals(2, PenguinCanvas.menuIndex);
  }
}
