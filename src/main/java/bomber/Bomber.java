/*
 * Runs the game as a MIDP MIDlet. The constructor builds the menu screen and records itself in a
 * static field, and startApp makes that screen current. getImage loads bundled PNG images for
 * other classes, and quitApp ends the application through the recorded instance.
 */
package bomber;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Bomber
 *
 * MIDlet class for Bomberman mobile
 */

public class Bomber extends MIDlet  {
	static Bomber instance;

	public MenuScreen menuScreen;

	static String imageFileSuffix = ".png";

	/**
	 * Builds the path /Images/<name>.png from the application resources. On IOException it prints
	 * the name and returns null, so callers receive null for a missing image.
	 */
	public static Image getImage(String iName) {
		Image image = null;
		try {
            image = Image.createImage("/Images/" + iName + imageFileSuffix);
        }
        catch (IOException e) {
            System.out.println("Cannot find image: " + iName + imageFileSuffix);
        }
		return image;
	}

    public Bomber() {
		menuScreen = new MenuScreen();
		instance = this;
	}

    public void startApp() {
		setDisplayable(menuScreen);
		menuScreen.showMenu();
	}

    public void pauseApp() {
	}

    public void destroyApp(boolean unconditional) {
	}

    public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}


    public void setDisplayable(Displayable disp) {
		Display.getDisplay(this).setCurrent(disp);
	}
}
