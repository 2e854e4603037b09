package bomber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** B-Man started once in MicroEmulator without a window, worked through its commands and keys. */
class Phone {
	/**
	 * This stays null until the first start(). After that, the emulator and its MIDlet live for
	 * the whole JVM.
	 */
	private static DisplayAccess display;

	/**
	 * Every test class calls this. The lock and null check boot the emulator only once.
	 */
	static synchronized void start() throws Exception {
		if (display == null) {
			// The system class loader lets tests reach Bomber.instance and the game's fields
			// directly. The record stores are kept in memory.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "bomber.Bomber"});
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			// Headless.main returns before the MIDlet has shown its menu.
			waitUntil("the menu", () -> display.getCurrent() == Bomber.instance.menuScreen);
		}
	}

	static Displayable current() {
		return display.getCurrent();
	}

	static MenuScreen menu() {
		return Bomber.instance.menuScreen;
	}

	static GameScreen game() {
		return menu().gameScreen;
	}

	static List<String> commands() {
		List<String> labels = new ArrayList<String>();
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) ui).getCommand().getLabel());
		}
		return labels;
	}

	/** Chooses the command with this label on the current screen. */
	static void command(String label) {
		for (Object ui : display.getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			// The first command with a matching label is chosen. No match fails with the labels on
			// offer.
			if (c.getLabel().equals(label)) {
				display.commandAction(c, display.getCurrent());
				return;
			}
		}
		throw new AssertionError("no command " + label + " in " + commands());
	}

	static int key(int gameAction) {
		// Key codes come from the game screen's mapping of game actions, so tests never hard-code
		// them.
		return game().getKeyCode(gameAction);
	}

	static void press(int keyCode) {
		display.keyPressed(keyCode);
	}

	static void release(int keyCode) {
		display.keyReleased(keyCode);
	}

	static void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	/** Goes back to the menu, where the game screen is no longer painted. */
	static void showMenu() throws Exception {
		menu().showMenu();
		waitUntil("the menu", () -> current() == menu());
	}

	/** A new game from the menu, with no enemy to get in the way, played once the level banner has counted down. */
	static void playNewGame() throws Exception {
		showMenu();
		// Without newGame, Play Game would continue the current game.
		game().newGame();
		command("Play Game");
		// cnt reaches 0 once the level banner has counted down. FIRE then starts play.
		waitUntil("the level banner", () -> current() == game() && game().cnt == 0);
		game().enemies.reset();
		tap(key(Canvas.FIRE));
		waitUntil("play", () -> game().mode == GameScreen.MODE_PLAY);
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// Conditions are polled every 5 ms for up to 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}
}
