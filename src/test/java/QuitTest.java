/*
 * Checks that a main-menu pick ends the MIDlet and that the canvas game-loop thread then dies.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

  @Test
  public void lastMenuItemEndsTheMidletThroughDestroyApp() {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    // Kept before quitting because the field is cleared afterwards, yet the final liveness check
    // needs this thread.
    Thread loop = GameMidlet.screen.gameThread;

    Emulator.pick(5);
    Emulator.waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
    // destroyApp released the canvas, so its game loop stops
    assertNull(GameMidlet.screen.gameThread);
    Emulator.waitFor("the game loop to stop", () -> !loop.isAlive());
  }
}
