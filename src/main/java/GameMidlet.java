/*
 * Runs the MIDlet lifecycle: the first start builds one shared canvas and its splash image, every
 * start shows it, and shutdown releases the canvas before telling the platform the MIDlet has
 * ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static GameMidlet instance;
	public static PenguinCanvas screen = null;

    public GameMidlet() {
        instance = this;
    }

	public void startApp() {
		// The platform may call startApp again after a pause, so the canvas is built only once.
		if (screen == null) {
			screen = new PenguinCanvas();
			try {
				PenguinCanvas.splashImage = Image.createImage("/l.png");
			} catch (Throwable e1) {
				// a missing image is tolerated
			}
		}
		Display.getDisplay(instance).setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		screen.release();
	}
        public static void shutdown(){
		// Calls destroyApp directly, since notifyDestroyed does not invoke it.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
        }
}
