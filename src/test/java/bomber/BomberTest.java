/*
 * Plays the running game through Phone's keys and commands and checks what the shared game screen
 * holds afterwards. The phone starts once for the whole class, so each test first calls showMenu
 * or playNewGame to reach a known screen.
 */
package bomber;

import static bomber.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BomberTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		showMenu();
		assertTrue(commands().contains("Play Game"));
	}

	@Test
	public void playMovesBombsAndBreaksABrick() throws Exception {
		playNewGame();
		// Cells are 16 pixels wide, and grid is indexed row first: the player starts at column 4,
		// row 4, so the bomb lands in [4][4] and the brick beside it is [4][3].
		assertEquals(1, game().level);

		Player player = game().player;
		Playfield field = game().playfield;
		assertEquals(Playfield.BRICK, field.grid[4][3]);
		tap(key(Canvas.FIRE));
		waitUntil("a bomb", () -> field.grid[4][4] == Playfield.BOMB);
		press(key(Canvas.UP));
		// Moving up to row 2 and then right to column 5 takes the player off the bomb's row and
		// column before it goes off.
		waitUntil("a move up", () -> player.y <= 2 * 16);
		release(key(Canvas.UP));
		press(key(Canvas.RIGHT));
		waitUntil("a move right", () -> player.x >= 5 * 16);
		release(key(Canvas.RIGHT));
		waitUntil("the flames", () -> field.grid[4][4] == Playfield.FLAME);
		waitUntil("the brick broken", () -> field.grid[4][3] == Playfield.EMPTY);
		assertEquals(1, player.points);
		assertEquals(Player.MODE_NORMAL, player.mode);
	}

	@Test
	public void pauseResumeAndBackToTheSameGame() throws Exception {
		playNewGame();
		press(key(Canvas.UP));
		waitUntil("a move up", () -> game().player.y <= 2 * 16);
		release(key(Canvas.UP));
		tap(Canvas.KEY_NUM0);
		waitUntil("pause", () -> game().mode == GameScreen.MODE_PAUSE);
		tap(Canvas.KEY_NUM5);
		waitUntil("play", () -> game().mode == GameScreen.MODE_PLAY);

		// Play Game restarts only what newGame resets, so a position saved here must survive the
		// trip to the menu.
		int y = game().player.y;
		tap(Canvas.KEY_NUM1);
		waitUntil("the menu", () -> current() == menu());
		command("Play Game");
		waitUntil("the game", () -> current() == game());
		assertEquals(GameScreen.MODE_PLAY, game().mode);
		assertEquals(y, game().player.y);
	}
}
