/*
 * Checks the sound prompt and the options screen in the emulator. The right soft key on the prompt
 * stores sound off with volume 20. On the options screen the volume moves in steps of 20 and fire
 * toggles sound; the left soft key stores the changes in record A, and the right soft key restores
 * what is stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

  @Test
  public void volumeAndSoundAreKeptByLeftSoftKeyAndUndoneByRightSoftKey() {
    // the right soft key on the prompt turns sound off and stores it
    Emulator.startToMenu(Emulator.SOFT_RIGHT);
    assertFalse(PenguinCanvas.soundEnabled);
    // Byte 0 of record A holds the sound flag and byte 1 holds the volume.
    assertEquals(0, Emulator.record("A")[0]);
    assertEquals(20, PenguinCanvas.volume);

    Emulator.pick(3);
    Emulator.waitFor("the options", () -> PenguinCanvas.gameState == 8);

    // steps of 20, held between 0 and 100
    for (int i = 0; i < 5; i++) {
      Emulator.key(Emulator.RIGHT);
    }
    // From 20, five steps right give 40, 60, 80, 100 and then 100 again.
    assertEquals(100, PenguinCanvas.volume);
    Emulator.key(Emulator.LEFT);
    assertEquals(80, PenguinCanvas.volume);
    for (int i = 0; i < 5; i++) {
      Emulator.key(Emulator.LEFT);
    }
    // From 80, five steps left give 60, 40, 20, 0 and then 0 again.
    assertEquals(0, PenguinCanvas.volume);
    // One step right brings the volume back to 20, and fire turns sound on.
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    assertTrue(PenguinCanvas.soundEnabled);

    Emulator.key(Emulator.SOFT_LEFT);
    assertEquals(3, PenguinCanvas.gameState);
    assertEquals(3, PenguinCanvas.menuIndex);
    assertEquals(1, Emulator.record("A")[0]);
    assertEquals(20, Emulator.record("A")[1]);

    // changes left with the right soft key go back to the stored settings
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the options", () -> PenguinCanvas.gameState == 8);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    // Before the right soft key undoes it, the volume is already 40 and sound is off again.
    assertEquals(40, PenguinCanvas.volume);
    Emulator.key(Emulator.SOFT_RIGHT);
    assertEquals(3, PenguinCanvas.gameState);
    assertEquals(3, PenguinCanvas.menuIndex);
    assertTrue(PenguinCanvas.soundEnabled);
    // Sound and volume are back to the stored true and 20.
    assertEquals(20, PenguinCanvas.volume);
  }
}
