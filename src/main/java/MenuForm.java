/*
 * Keeps a best-first table of up to three three-letter names and their scores, both in memory and
 * in one RMS record. The constructor reads that record, and each confirmed entry writes it again.
 * A caller sets a score with setScore and then calls open: a positive score starts name entry,
 * while zero shows the table. Confirming a name inserts it, saves the table and clears the score,
 * so the next open shows the table. Background, panel, soft-key labels and letter boxes are drawn
 * by the canvas, and the layout uses the inner rectangle, baseY and top.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The local high-score table, best first, kept as one record of an RMS store. After setScore, open
 * asks for a name for that score; otherwise it shows the table. It paints and gets its words
 * through the game canvas.
 */
public class MenuForm extends FullCanvas {

  /**
   * Sets the size of the table and also caps how many entries load reads, so a record listing more
   * than three is read only up to three.
   */
  private static final int ENTRIES = 3;
  private static final int NAME_LENGTH = 3;
  /**
   * Each element of letters is an index into this string, so an entered name is always NAME_LENGTH
   * capitals.
   */
  private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  public int innerX;
  public int innerY;
  public int innerWidth;
  public int innerHeight;
  /**
   * The title strip starts at baseY and the rows or boxes start at top; both begin at y, and
   * setTop moves top down below the title.
   */
  public int baseY;
  public int backColor;

  private final String storeName;
  private final PenguinCanvas canvas;
  private final Font font;
  private final int leftSoftKey;
  private final int rightSoftKey;
  private final int recordId;
  private int top;

  /**
   * names and scores run in parallel, sorted by score from highest down; slots from count upward
   * hold nothing in use.
   */
  private final String[] names = new String[ENTRIES];
  private final int[] scores = new int[ENTRIES];
  private int count;

  /**
   * The score waiting for a name; zero means none, and it goes back to zero once an entry is
   * confirmed.
   */
  private int newScore;
  private boolean entering;
  private final int[] letters = new int[NAME_LENGTH];
  private int cursor;
  /**
   * True from an up or down press until the next key release; only the selected box is drawn
   * pressed.
   */
  private boolean keyDown;

  public MenuForm(String storeName, PenguinCanvas canvas, Font font, int leftSoftKey, int rightSoftKey,
      int recordId, int x, int y, int width, int height) {

    this.storeName = storeName;
    this.canvas = canvas;
    this.font = font;
    this.leftSoftKey = leftSoftKey;
    this.rightSoftKey = rightSoftKey;
    this.recordId = recordId;

    innerX = x;
    innerY = y;
    innerWidth = width;
    innerHeight = height;
    baseY = y;
    top = y;

    // Loading here lets qualifiesForEntry answer before the form is ever opened.
    load();

  }

  public void setTop(int top) {
    this.top = top;
  }

  public boolean qualifiesForEntry(int score) {
    // With a full table of 70, 60, 50, a score of 50 fails and 51 passes; with fewer than three
    // entries any positive score passes, and at count 0 the short circuit keeps scores[-1] from
    // being read.
    return score > 0 && (count < ENTRIES || score > scores[count - 1]);
  }

  public void setScore(int score) {
    newScore = score;
  }

  public void open() {

    entering = newScore > 0;
    cursor = 0;
    keyDown = false;
    // Each entry starts as all A with the cursor on the first letter.
    for (int i = 0; i < NAME_LENGTH; i++) {
      letters[i] = 0;
    }
    repaint();

  }

  /**
   * The store is made with an empty table on first use, so the table is the record recordId.
   * A table that cannot be read counts as empty.
   */
  private void load() {

    count = 0;

    try {

      RecordStore store = RecordStore.openRecordStore(storeName, true);

      try {

        if (store.getNumRecords() == 0) {
          // A one-byte record whose count byte is 0, an empty table in the layout that save
          // writes.
          byte[] empty = {0};
          store.addRecord(empty, 0, empty.length);
        }

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));

        int n = dis.readByte();
        // Each entry is counted only after both its name and score have been read.
        for (int i = 0; i < n && i < ENTRIES; i++) {
          names[i] = dis.readUTF();
          scores[i] = dis.readInt();
          count++;
        }

      } finally {
        store.closeRecordStore();
      }

    } catch (Exception ex) {
    }

  }

  private void save() {

    try {

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      // The layout is a count byte, then a UTF name and an int score for each entry, which is the
      // order load reads.
      dos.writeByte(count);
      for (int i = 0; i < count; i++) {
        dos.writeUTF(names[i]);
        dos.writeInt(scores[i]);
      }

      RecordStore store = RecordStore.openRecordStore(storeName, true);

      try {
        // Overwrites the record that load created; any exception is dropped, so a failed write
        // leaves the new entry in memory only.
        store.setRecord(recordId, bos.toByteArray(), 0, bos.toByteArray().length);
      } finally {
        store.closeRecordStore();
      }

    } catch (Exception ex) {
    }

  }

  /**
   * Puts the entry below those with an equal or higher score; the lowest falls off a full table.
   */
  private void insert(String name, int score) {

    int at = 0;
    // Because the test is >=, a new score goes below earlier equal scores.
    while (at < count && scores[at] >= score) {
      at++;
    }

    // at reaches ENTRIES only when the table is full and the score beats none of the entries.
    if (at >= ENTRIES) {
      return;
    }

    if (count < ENTRIES) {
      count++;
    }

    // With 70, 60, 50 and a new 65, at is 1, 60 moves to slot 2 and 50 falls off; with a new 55,
    // at is 2, nothing moves, and 55 replaces 50.
    for (int i = count - 1; i > at; i--) {
      names[i] = names[i - 1];
      scores[i] = scores[i - 1];
    }

    names[at] = name;
    scores[at] = score;

  }

  private String enteredName() {

    StringBuffer name = new StringBuffer();
    for (int i = 0; i < NAME_LENGTH; i++) {
      name.append(LETTERS.charAt(letters[i]));
    }
    return name.toString();

  }

  protected void keyPressed(int keyCode) {

    // Tested first, so it leaves in either mode; during entry nothing is inserted or saved.
    if (keyCode == rightSoftKey) {
      canvas.returnToMenu();
      return;
    }

    if (!entering) {
      return;
    }

    // The left soft key takes action 0 rather than a game action, so it matches no arrow branch
    // and reaches the confirm branch through its key code.
    int action = (keyCode == leftSoftKey) ? 0 : getGameAction(keyCode);

    // The number keys 2, 4, 6, 8 and 5 work as the arrows and fire, as in the game.
    if ((keyCode == KEY_NUM2) || (action == UP)) {
      // Wraps forward: Z (25) goes to (25 + 1) % 26 = 0, which is A.
      letters[cursor] = (letters[cursor] + 1) % LETTERS.length();
      keyDown = true;
    } else if ((keyCode == KEY_NUM8) || (action == DOWN)) {
      // Adding the length before subtracting keeps the value from going negative: A (0) goes to (0
      // + 26 - 1) % 26 = 25, which is Z.
      letters[cursor] = (letters[cursor] + LETTERS.length() - 1) % LETTERS.length();
      keyDown = true;
    } else if ((keyCode == KEY_NUM4) || (action == LEFT)) {
      if (cursor > 0) {
        cursor--;
      }
    } else if ((keyCode == KEY_NUM6) || (action == RIGHT)) {
      if (cursor < NAME_LENGTH - 1) {
        cursor++;
      }
    } else if ((keyCode == leftSoftKey) || (keyCode == KEY_NUM5) || (action == FIRE)) {
      // The table is saved before newScore is cleared, and clearing it makes a later open show the
      // table.
      insert(enteredName(), newScore);
      save();
      newScore = 0;
      entering = false;
    }

    repaint();

  }

  protected void keyReleased(int keyCode) {

    // Any release clears the pressed look, even for a key that never set it.
    keyDown = false;
    repaint();

  }

  protected void paint(Graphics g) {

    canvas.drawMenuBackground(g);
    canvas.drawPanel(g, innerX, innerY, innerWidth, innerHeight);

    g.setFont(font);

    int padding = canvas.getPadding();
    int lineHeight = font.getBaselinePosition() + 2;

    // The title sits on a strip of backColor above the rows.
    String title = canvas.getMenuLabel(entering ? 1 : 0);
    g.setColor(backColor);
    // The strip runs from baseY down to padding above top, and is inset by padding on both sides.
    g.fillRect(innerX + padding, baseY, innerWidth - 2 * padding, top - padding - baseY);
    g.setColor(16777215);
    g.drawString(title, innerX + (innerWidth - font.stringWidth(title)) / 2, baseY + padding / 2,
        Graphics.TOP | Graphics.LEFT);

    if (entering) {
      paintNameEntry(g, lineHeight);
      // The left label is drawn only during entry, where the left soft key confirms the name.
      canvas.drawLeftLabel(g, canvas.getMenuLabel(3));
    } else {
      paintTable(g, padding);
    }

    canvas.drawRightLabel(g, canvas.getMenuLabel(4));

  }

  private void paintTable(Graphics g, int padding) {

    g.setColor(999303);

    if (count == 0) {
      String empty = canvas.getMenuLabel(2);
      // With no entries, the label is centred on the first row in place of the table.
      g.drawString(empty, innerX + (innerWidth - font.stringWidth(empty)) / 2, top, Graphics.TOP | Graphics.LEFT);
      return;
    }

    // Names and scores are capitals and digits, so rows one baseline apart keep three in the
    // inner area.
    for (int i = 0; i < count; i++) {
      int y = top + i * font.getBaselinePosition();
      g.drawString((i + 1) + ". " + names[i], innerX + 2 * padding, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(String.valueOf(scores[i]), innerX + innerWidth - 2 * padding, y, Graphics.TOP | Graphics.RIGHT);
    }

  }

  private void paintNameEntry(Graphics g, int lineHeight) {

    int inset = canvas.getInset();
    int spacing = canvas.getSpacing();
    int boxWidth = font.charWidth('W') + 2 * inset + 4;
    int boxHeight = lineHeight + 4;
    // Centres the three boxes and the two gaps between them; with innerWidth 110, boxWidth 20 and
    // spacing 2, x starts at innerX + (110 - 60 - 4) / 2 = innerX + 23.
    int x = innerX + (innerWidth - NAME_LENGTH * boxWidth - (NAME_LENGTH - 1) * spacing) / 2;

    for (int i = 0; i < NAME_LENGTH; i++) {
      // drawSelectableBox leaves the colour for the letter.
      canvas.drawSelectableBox(g, x, top, boxWidth, boxHeight, i == cursor, (i == cursor) && keyDown);
      String letter = String.valueOf(LETTERS.charAt(letters[i]));
      // Each letter is centred in its box.
      g.drawString(letter, x + (boxWidth - font.stringWidth(letter)) / 2, top + 2 + inset / 2,
          Graphics.TOP | Graphics.LEFT);
      x += boxWidth + spacing;
    }

    String score = String.valueOf(newScore);
    g.setColor(999303);
    // The score being entered is centred just below the boxes.
    g.drawString(score, innerX + (innerWidth - font.stringWidth(score)) / 2, top + boxHeight + 2,
        Graphics.TOP | Graphics.LEFT);

  }

}
