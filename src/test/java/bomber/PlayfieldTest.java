/*
 * Steps the playfield directly, frame by frame, to check level loading, flames, bricks, rocks,
 * switches, chests, enemies, power-ups, the door and the save dump. Most tests freeze the game
 * behind the menu and call update themselves on an off-screen image; those that need input play
 * through Phone's keys. Enemies are cleared after each level load, so only enemies a test adds can
 * get in the way.
 */
package bomber;

import static bomber.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayfieldTest {
	private static Graphics screen;

	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		// update draws as it goes, so the frames the test steps need a Graphics to paint on.
		screen = Image.createImage(162, 162).getGraphics();
	}

	/** A new game behind the menu, where nothing moves but the frames the test steps, at level n with no enemy. */
	private static Playfield frozenLevel(int n) throws Exception {
		showMenu();
		// Waits a moment with the menu showing, before the field is changed by hand.
		Thread.sleep(200);
		game().newGame();
		game().playfield.loadLevel(n);
		game().enemies.reset();
		return game().playfield;
	}

	private static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			game().playfield.update(screen);
		}
	}

	/**
	 * The first int of the enemy encoding is read as the number of enemies still alive.
	 */
	private static int enemiesLeft() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		game().enemies.encodeAllEnemies(out);
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray())).readInt();
	}

	private static void pause() throws Exception {
		tap(Canvas.KEY_NUM0);
		waitUntil("pause", () -> game().mode == GameScreen.MODE_PAUSE);
	}

	@Test
	public void dumpDecodesBackIntoTheSameGame() throws Exception {
		playNewGame();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			tap(Canvas.KEY_NUM3);
			// Level 1 is 10 by 9 cells, so the wait lasts until the dump runs past four characters
			// a cell.
			waitUntil("the game dump", () -> printed.size() > 10 * 9 * 4);
		} finally {
			// System.out is put back even on a timeout, so later tests and the runner still print
			// to the console.
			System.setOut(console);
		}
		assertTrue(printed.toString().startsWith("Game dump : "));
		pause();
		Playfield field = game().playfield;
		Player player = game().player;
		// One immobile bug is added, so that an enemy is saved in the dump.
		game().enemies.addEnemy(Enemies.BUG, 7, 6, Enemies.FACE_DOWN, Enemies.IMMOBILE, 0);
		assertTrue(field.setBomb(Playfield.BOMB, 4, 2, 1));
		step(1);
		byte[] dump = field.encode();
		int x = player.x;

		// Between encode and decode the field runs on and the player, lives, points and enemies
		// are all changed, so every assertion below can only pass if decode restores them.
		step(4);
		player.x += 16;
		player.lives = 1;
		player.points = 99;
		game().enemies.reset();
		assertTrue(field.decode(dump));

		// Encoding straight after decode gives the same bytes, so nothing is lost in a round trip.
		assertArrayEquals(dump, field.encode());
		assertEquals(Playfield.FLAME, field.grid[2][5]);
		assertEquals(x, player.x);
		assertEquals(3, player.lives);
		assertEquals(1, player.points);
		assertEquals(1, enemiesLeft());
		// One frame after decode the flame breaks the brick at [2][6], scoring again: the points
		// go from 1 to 2.
		step(1);
		assertEquals(Playfield.BRICK_BREAK, field.grid[2][6]);
		assertEquals(2, player.points);

		field.loadLevel(4);
		byte[] larger = field.encode();
		field.loadLevel(1);
		// Level 4 is 16 by 20, so decoding it over level 1 must resize the field to height 20.
		assertTrue(field.decode(larger));
		assertEquals(20, field.height);
		assertArrayEquals(larger, field.encode());
	}

	@Test
	public void branchBombChestOfLevel6IsDrawnAndPickedUp() throws Exception {
		playNewGame();
		pause();
		Playfield field = game().playfield;
		Player player = game().player;
		field.loadLevel(6);
		game().enemies.reset();
		player.x = 7 * 16;
		player.y = 2 * 16;
		// The flame at column 6, row 2 uncovers a power-up; its kind is kept in cnt for the same
		// cell.
		field.setFlame(6, 2, 1, false);
		assertEquals(Playfield.POWERUP, field.grid[2][6]);
		assertEquals(Playfield.POWER_BRANCHBOMB, field.cnt[2][6]);

		int bombs = player.exCnt;
		tap(Canvas.KEY_NUM5);
		int frame = field.pAnim;
		// Waiting for pAnim to change shows the game is painting again before the walk left to
		// column 6.
		waitUntil("a frame drawn", () -> field.pAnim != frame);
		press(key(Canvas.LEFT));
		waitUntil("the power-up picked up", () -> field.grid[2][6] == Playfield.EMPTY);
		release(key(Canvas.LEFT));
		assertEquals(Playfield.BRANCHBOMB, player.extra);
		// Picking up the branch bomb gives five more of that extra.
		assertEquals(bombs + 5, player.exCnt);
	}

	@Test
	public void eachLevelLoadsItsSizeStartAndEnemies() throws Exception {
		Playfield field = frozenLevel(1);
		// Start positions are in cells; the player's x and y are in pixels, 16 to a cell.
		int[][] levels = { // width, height, start x, start y, enemies
			{10, 9, 4, 4, 4}, {10, 15, 3, 2, 9}, {18, 9, 0, 0, 15}, {16, 20, 1, 1, 16},
			{12, 12, 0, 0, 11}, {11, 20, 0, 0, 16}, {11, 20, 0, 0, 16}};
		for (int n = 1; n <= levels.length; n++) {
			int[] level = levels[n - 1];
			field.loadLevel(n);
			assertEquals("width of level " + n, level[0], field.width);
			assertEquals("height of level " + n, level[1], field.height);
			assertEquals("start of level " + n, level[2] * 16, game().player.x);
			assertEquals("start of level " + n, level[3] * 16, game().player.y);
			assertEquals("enemies of level " + n, level[4], enemiesLeft());
		}
	}

	@Test
	public void flamesReachTheirLengthStopAtWallsAndBreakBricksAndRocks() throws Exception {
		Playfield field = frozenLevel(1);
		Player player = game().player;
		// A bomb at column 4, row 0 of level 1, with default flames: after three frames the flames
		// cover columns 2 to 6, stop short of the brick at column 1, and do not pass the wall
		// below at [1][4].
		assertTrue(field.setBomb(Playfield.BOMB, 4, 0, 1));
		step(3);
		for (int x = 2; x <= 6; x++) {
			assertEquals(Playfield.FLAME, field.grid[0][x]);
		}
		assertEquals(Playfield.BRICK, field.grid[0][1]);
		assertEquals(Playfield.EMPTY, field.grid[0][7]);
		assertEquals(Playfield.WALL, field.grid[1][4]);
		assertEquals(Playfield.EMPTY, field.grid[2][4]);

		// Ten frames let the first blast clear before a second bomb goes in the same cell.
		step(10);
		// With three flames the blast reaches columns 1 to 7: the brick at column 1 breaks and
		// scores 1, column 0 stays out of reach, and the brick at column 8 stands.
		player.flames = 3;
		assertTrue(field.setBomb(Playfield.BOMB, 4, 0, 1));
		step(4);
		assertEquals(Playfield.EMPTY, field.grid[0][1]);
		assertEquals(Playfield.EMPTY, field.grid[0][0]);
		assertEquals(Playfield.FLAME, field.grid[0][7]);
		assertEquals(Playfield.BRICK, field.grid[0][8]);
		assertEquals(1, player.points);

		field.grid[2][4] = Playfield.ROCK;
		field.setFlame(4, 2, 1, false);
		// Two hits leave the rock standing; the third breaks it and adds 2 points, from 1 to 3.
		field.setFlame(4, 2, 1, false);
		assertEquals(Playfield.ROCK, field.grid[2][4]);
		field.setFlame(4, 2, 1, false);
		assertEquals(Playfield.ROCK_BREAK, field.grid[2][4]);
		assertEquals(3, player.points);
	}

	@Test
	public void switchTogglesItsGates() throws Exception {
		Playfield field = frozenLevel(4);
		// One flame on the switch at column 14, row 1 opens the horizontal gates and closes the
		// vertical one; a second flame closes the horizontal gates again.
		field.setFlame(14, 1, 1, false);
		step(1);
		assertEquals(Playfield.SGATEH_OPEN, field.grid[5][7]);
		assertEquals(Playfield.SGATEH_OPEN, field.grid[5][8]);
		assertEquals(Playfield.SGATEV_CLOSED, field.grid[6][4]);
		field.setFlame(14, 1, 1, false);
		step(1);
		assertEquals(Playfield.SGATEH_CLOSED, field.grid[5][7]);
		assertEquals(Playfield.SGATEH_CLOSED, field.grid[5][8]);
	}

	@Test
	public void chestOfEightHoldsTreasureWorthFifty() throws Exception {
		Playfield field = frozenLevel(5);
		Player player = game().player;
		field.setFlame(2, 11, 1, false);
		// Standing on the treasure's cell, one update picks it up and leaves the player at 51
		// points.
		assertEquals(Playfield.TREASURE, field.grid[11][2]);
		player.x = 2 * 16;
		player.y = 11 * 16;
		player.update();
		assertEquals(Playfield.EMPTY, field.grid[11][2]);
		assertEquals(51, player.points);
	}

	@Test
	public void enemyDiesAfterItsHitsAndScores() throws Exception {
		Playfield field = frozenLevel(1);
		game().enemies.addEnemy(Enemies.TROLL, 2, 2, Enemies.FACE_DOWN, Enemies.IMMOBILE, 0);
		for (int hit = 1; hit <= Enemies.enemyHits[Enemies.TROLL]; hit++) {
			assertEquals(1, enemiesLeft());
			field.setFlame(2, 2, 1, false);
			// Sixteen frames after each hit let it be counted before the next flame; the enemy
			// stays until its last hit.
			step(16);
		}
		assertEquals(0, enemiesLeft());
		assertEquals(Enemies.enemyPoints[Enemies.TROLL], game().player.points);
	}

	@Test
	public void doorOpensWithNoEnemyLeftAndLeadsToTheNextLevel() throws Exception {
		playNewGame();
		Playfield field = game().playfield;
		// playNewGame clears the enemies, so with none left the door at column 5, row 4 opens by
		// itself.
		waitUntil("the door open", () -> field.grid[4][5] == Playfield.OPEN_DOOR);
		// The door is one cell right of the start at column 4, row 4, so walking right ends the
		// level.
		press(key(Canvas.RIGHT));
		waitUntil("level clear", () -> game().mode == GameScreen.MODE_LEVELEND);
		release(key(Canvas.RIGHT));
		waitUntil("level 2", () -> game().level == 2 && game().mode == GameScreen.MODE_LEVELSTART);
		assertEquals(15, field.height);
	}
}
