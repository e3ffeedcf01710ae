import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames, numbered left to right, then top to bottom. paint draws the current
 * frame at the position, clipped to that frame and to the rows from yOffset down, whatever clip
 * the caller left, and then puts the caller's clip back.
 */
public class Sprite {

  public int width;
  public int height;
  public int frameCount;
  public int frame;
  // The top screen row that the sprite may paint on; the play sprites keep below the HUD with it.
  public int yOffset;

  private final Image image;
  private final int columns;
  private int x;
  private int y;

  public Sprite(Image image, int frameWidth, int frameHeight) {
    this.image = image;
    width = frameWidth;
    height = frameHeight;
    columns = image.getWidth() / frameWidth;
    frameCount = columns * (image.getHeight() / frameHeight);
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public void paint(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();

    int top = Math.max(y, yOffset);
    if (top >= y + height) {
      return;
    }

    g.setClip(x, top, width, y + height - top);
    g.drawImage(image, x - (frame % columns) * width, y - (frame / columns) * height,
        Graphics.TOP | Graphics.LEFT);

    g.setClip(clipX, clipY, clipW, clipH);
  }
}
