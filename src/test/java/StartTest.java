import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void soundPromptSplashAndLoadingLeadToTheMainMenu() {
    Emulator.start();

    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor("the splash", () -> PenguinCanvas.gameState == 1);
    assertTrue(PenguinCanvas.soundEnabled);
    // store A: sound flag, then volume
    assertEquals(1, Emulator.record("A")[0]);

    // fire cuts the 3000 ms splash short
    Emulator.press(Emulator.FIRE);
    Emulator.settle();
    assertEquals(0, PenguinCanvas.splashTimer);

    Emulator.waitFor("the main menu", () -> PenguinCanvas.gameState == 3);
    assertTrue(PenguinCanvas.assetsLoaded);
    assertEquals(20, PenguinCanvas.loadTotal);
    // no saved game: "continue" is hidden and "new game" is highlighted
    assertEquals(1, PenguinCanvas.menuIndex);
  }
}
