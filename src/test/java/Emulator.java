import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and presses keys as the device does. The
 * game keeps its state in statics, so each test class gets a JVM of its own (see the pom).
 */
final class Emulator {

  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;

  private static final long TIMEOUT_MS = 120000;

  private Emulator() {
  }

  /** Starts the MIDlet and waits for the sound prompt. */
  static void start() {
    Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "GameMidlet"});
    waitFor("the sound prompt", () -> PenguinCanvas.gameState == 19 && current() == GameMidlet.screen);
  }

  /** Starts the MIDlet, answers the sound prompt with the given soft key and skips the splash. */
  static void startToMenu(int soundKey) {
    start();
    press(soundKey);
    waitFor("the splash", () -> PenguinCanvas.gameState == 1);
    press(FIRE);
    waitFor("the main menu", () -> PenguinCanvas.gameState == 3);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    return GameMidlet.instance == null ? null : Display.getDisplay(GameMidlet.instance).getCurrent();
  }

  static void down(int key) {
    display().keyPressed(key);
  }

  static void up(int key) {
    display().keyReleased(key);
  }

  static void press(int key) {
    down(key);
    up(key);
  }

  /** Waits until the event thread has handled every key sent before. */
  static void settle() {
    CountDownLatch handled = new CountDownLatch(1);
    Display.getDisplay(GameMidlet.instance).callSerially(handled::countDown);
    try {
      if (!handled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        fail("the event thread did not get to the keys");
      }
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Moves the main menu highlight to the item and picks it. */
  static void pick(int item) {
    while (PenguinCanvas.menuIndex != item) {
      press(DOWN);
      settle();
    }
    press(FIRE);
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The first record of a store, or null when the store or record is missing. */
  static byte[] record(String store) {
    try {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
        return rs.enumerateRecords(null, null, false).nextRecord();
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }
}
