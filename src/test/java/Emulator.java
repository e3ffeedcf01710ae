import static org.junit.Assert.assertEquals;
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
    // one display for both, since the press may end the MIDlet
    DisplayAccess display = display();
    display.keyPressed(key);
    display.keyReleased(key);
  }

  /** Presses a key and waits until the event thread has handled it. */
  static void key(int key) {
    press(key);
    settle();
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
      key(DOWN);
    }
    press(FIRE);
  }

  /** From the main menu: a new game on its ready screen, then play. */
  static void newGame() {
    pick(1);
    waitFor("the ready screen", () -> PenguinCanvas.gameState == 13);
    play();
  }

  /** Fire on the ready screen starts play. */
  static void play() {
    press(FIRE);
    settle();
    assertEquals(5, PenguinCanvas.gameState);
  }

  /** Holds a key until the condition holds, then lets it go. */
  static void hold(int key, String what, BooleanSupplier condition) {
    down(key);
    waitFor(what, condition);
    up(key);
  }

  /**
   * Walks right until the player's x reaches the target or play ends, as a player would: closes a
   * text that opens, jumps while held up by a wall and swims up in water.
   */
  static void walkRightTo(int target) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    int lastX = PenguinCanvas.playerX;
    long lastMove = System.currentTimeMillis();
    boolean up = false;
    down(RIGHT);
    while (PenguinCanvas.playerX < target && PenguinCanvas.gameState == 5) {
      if (System.currentTimeMillis() > deadline) {
        fail("did not get to x " + target + ", stopped at " + PenguinCanvas.playerX);
      }
      if (PenguinCanvas.dialogOpen) {
        press(FIRE);
        settle();
        lastMove = System.currentTimeMillis();
      }
      if (PenguinCanvas.playerX != lastX) {
        lastX = PenguinCanvas.playerX;
        lastMove = System.currentTimeMillis();
      }
      boolean jump = PenguinCanvas.inWater || System.currentTimeMillis() - lastMove > 600;
      if (jump != up) {
        up = jump;
        if (up) {
          down(UP);
        } else {
          up(UP);
        }
      }
      sleep(10);
    }
    up(UP);
    up(RIGHT);
  }

  /** Walks level 0 to its far end, where the key item that opens the exit lies. */
  static void takeTheKeyItem() {
    walkRightTo(785);
    waitFor("the key item", () -> !PenguinCanvas.keyItemInPlay);
    assertEquals(5, PenguinCanvas.gameState);
  }

  /** Walks left off the start platform into the pit, whose hazards take all health. */
  static void dieInThePit() {
    hold(LEFT, "a lost life", () -> PenguinCanvas.gameState != 5);
  }

  /** A private field of the object, read as the player cannot. */
  static Object field(Object object, String name) {
    try {
      java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out waiting for " + what + " in state " + PenguinCanvas.gameState + " at "
            + PenguinCanvas.playerX + "," + PenguinCanvas.playerY + " with health " + PenguinCanvas.health);
      }
      sleep(10);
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
