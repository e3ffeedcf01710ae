/*
 * Scores points from two items and then loses all three lives in the pit, so game over opens the
 * form in entry mode. The test enters a name with arrows and fire, then checks it in the form's
 * fields, in the raw store record and in a new form that loads the store again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreEntryTest {

  @Test
  public void qualifyingScoreAtGameOverIsEnteredAndKeptInTheStore() throws Exception {
    Emulator.startToMenu(Emulator.SOFT_LEFT);
    Emulator.newGame();

    // the items at 210 and 230 score, then back left into the pit, three times over
    Emulator.walkRightTo(240);
    for (int life = 0; life < 3; life++) {
      Emulator.dieInThePit();
      Emulator.press(Emulator.FIRE);
      // After the third death there is no restart; fire on game over goes to the form.
      if (life < 2) {
        Emulator.waitFor("the level again", () -> PenguinCanvas.gameState == 13);
        Emulator.play();
      }
    }
    Emulator.waitFor("the high-score form", () -> Emulator.current() instanceof MenuForm);
    MenuForm form = (MenuForm) Emulator.current();
    int score = PenguinCanvas.score;
    assertTrue(score > 0);
    assertEquals(Boolean.TRUE, Emulator.field(form, "entering"));

    // B, then the second letter back from A to Z; the third stays A
    Emulator.key(Emulator.UP);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE);
    // Fire has confirmed the name and left entry mode.
    assertEquals(Boolean.FALSE, Emulator.field(form, "entering"));
    assertEquals("BZA", ((String[]) Emulator.field(form, "names"))[0]);
    assertEquals(score, ((int[]) Emulator.field(form, "scores"))[0]);

    // the store keeps it: one entry, name and score
    DataInputStream table = new DataInputStream(new ByteArrayInputStream(storedTable(form)));
    assertEquals(1, table.readByte());
    assertEquals("BZA", table.readUTF());
    assertEquals(score, table.readInt());

    Emulator.key(Emulator.SOFT_RIGHT);
    // Leaving the form puts the menu highlight back on item 2, the item that opens the table.
    assertEquals(2, PenguinCanvas.menuIndex);
    Emulator.press(Emulator.FIRE);
    // Opening item 2 again builds a new form, which reads the name back from the store.
    Emulator.waitFor("a new form", () -> Emulator.current() instanceof MenuForm && Emulator.current() != form);
    assertNotSame(form, Emulator.current());
    assertEquals("BZA", ((String[]) Emulator.field(Emulator.current(), "names"))[0]);
  }

  /**
   * Reads record 1 of the form's own store; the game's form uses record 1.
   */
  private static byte[] storedTable(MenuForm form) throws Exception {
    RecordStore store = RecordStore.openRecordStore((String) Emulator.field(form, "storeName"), false);
    try {
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }
}
