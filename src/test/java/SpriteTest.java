import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {

  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  @Test
  public void paintsTheCurrentFrameBelowYOffsetWhateverTheCallersClipAndRestoresIt() {
    Emulator.start();

    // two frames across and two down: red, green / blue, black
    Image sheet = Image.createImage(8, 8);
    Graphics s = sheet.getGraphics();
    int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0x000000};
    for (int f = 0; f < 4; f++) {
      s.setColor(colours[f]);
      s.fillRect(f % 2 * 4, f / 2 * 4, 4, 4);
    }
    Sprite sprite = new Sprite(sheet, 4, 4);
    assertEquals(4, sprite.frameCount);

    Image screen = Image.createImage(16, 16);
    Graphics g = screen.getGraphics();
    g.setColor(0xffffff);
    g.fillRect(0, 0, 16, 16);
    // the play painters leave the last tile's clip, elsewhere on the screen
    g.setClip(0, 0, 2, 2);

    sprite.frame = 2;
    sprite.yOffset = 6;
    sprite.setPosition(4, 4);
    sprite.paint(g);

    // rows 4 and 5 lie above yOffset; frame 2 fills the rest of its 4 by 4 box
    assertEquals(0xffffff, pixel(screen, 5, 5));
    assertEquals(0x0000ff, pixel(screen, 5, 6));
    assertEquals(0x0000ff, pixel(screen, 7, 7));
    assertEquals(0xffffff, pixel(screen, 8, 7));
    assertEquals(0xffffff, pixel(screen, 5, 8));
    assertEquals(2, g.getClipWidth());
    assertEquals(2, g.getClipHeight());
  }
}
