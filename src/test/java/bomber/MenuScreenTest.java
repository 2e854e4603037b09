/*
 * Checks the menu's commands and the forms they open, and what game over leads to: name entry and
 * the high score list when the score ranks, or the menu and a fresh game when it does not. The
 * tests share one phone and one game screen, so each helper first brings the menu or a new game
 * up.
 */
package bomber;

import static bomber.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	/** Chooses a menu command that shows a form, and Back from it. */
	private static Form showForm(String label) throws Exception {
		showMenu();
		command(label);
		// The form is captured before Back is chosen, so the caller can inspect it after the menu
		// returns.
		waitUntil(label, () -> current() instanceof Form);
		Form form = (Form) current();
		command("Back");
		waitUntil("the menu", () -> current() == menu());
		return form;
	}

	@Test
	public void menuOffersAllCommandsAndEachShowsItsScreen() throws Exception {
		showMenu();
		assertTrue(commands().containsAll(Arrays.asList(
				"Quit", "Continue", "Play Game", "Settings", "Instructions", "High Scores")));
		Form settings = showForm("Settings");
		assertEquals(2, settings.size());
		assertEquals("Balls", ((ChoiceGroup) settings.get(0)).getLabel());
		assertEquals("Difficulty", ((ChoiceGroup) settings.get(1)).getLabel());
		assertEquals("Instructions", showForm("Instructions").getTitle());
		assertEquals(HighScores.NUM_SCORES, showForm("High Scores").size());
		command("Continue");
		waitUntil("the game", () -> current() == game());
	}

	/** Drops a bomb where the player stands, on the last life, and waits for the game over screen. */
	private static void loseTheLastLife() throws Exception {
		game().player.lives = 1;
		// The player stays put, so the bomb's flames reach the player's own cell and take the last
		// life.
		tap(key(Canvas.FIRE));
		waitUntil("game over", () -> game().mode == GameScreen.MODE_GAMEOVER);
	}

	@Test
	public void gameOverWithAHighScoreEntersTheName() throws Exception {
		playNewGame();
		loseTheLastLife();
		int points = game().player.points;
		assertEquals(1, points);
		// Finds the first rank whose score is not above the player's; that is where the new score
		// should land, pushing everything below it down by one.
		int rank = 0;
		while (menu().hs.getScore(rank) > points) {
			rank++;
		}

		// From the game over screen, KEY_NUM5 leads to name entry because the score ranks.
		tap(Canvas.KEY_NUM5);
		waitUntil("the name form", () -> current() == menu().nameForm);
		((TextField) menu().nameForm.get(0)).setString("Ann");
		command("Ok");
		waitUntil("the high scores", () -> current() != menu().nameForm);
		Form list = (Form) current();
		// Each entry reads as rank, score and name; at rank 0 this is "1. 1 Ann".
		assertEquals((rank + 1) + ". 1 Ann\n", ((StringItem) list.get(rank)).getText());
		HighScores saved = HighScores.loadHighScores();
		assertEquals("Ann", saved.getName(rank));
		assertEquals(1, saved.getScore(rank));
	}

	@Test
	public void gameOverWithNoScoreGoesToTheMenuAndANewGame() throws Exception {
		playNewGame();
		// These points belong to the first game; the second playNewGame must set them back to
		// zero.
		game().player.points = 5;
		playNewGame();
		press(key(Canvas.UP));
		// From row 3 the bomb's flames no longer reach the brick at [4][3], so the game ends with
		// no points and no name entry.
		waitUntil("a move up", () -> game().player.y <= 3 * 16);
		release(key(Canvas.UP));
		loseTheLastLife();
		assertEquals(0, game().player.points);

		tap(Canvas.KEY_NUM5);
		waitUntil("the menu", () -> current() == menu());
		command("Play Game");
		waitUntil("the game", () -> current() == game());
		assertEquals(GameScreen.MODE_LEVELSTART, game().mode);
		assertEquals(1, game().level);
		assertEquals(3, game().player.lives);
		assertEquals(0, game().player.points);
	}
}
