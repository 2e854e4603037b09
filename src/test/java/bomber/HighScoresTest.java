/*
 * Checks against an emptied in-memory store that high scores keep their order when saved and that
 * an unreadable record loads as a blank list.
 */
package bomber;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class HighScoresTest {
	@Before
	public void emptyStore() throws Exception {
		Phone.start();
		HighScores.resetHighScores();
	}

	@Test
	public void scoresGoInAtTheirRankAndPushTheRestDown() {
		HighScores hs = HighScores.loadHighScores();
		for (int i = 1; i <= HighScores.NUM_SCORES; i++) {
			assertTrue(hs.setHighScore(i * 10, "p" + i));
		}
		assertTrue(hs.setHighScore(55, "new"));
		// After 55 goes in, the list runs 100 down to 20, so the lowest score is 20; a second 20
		// does not beat it and is refused.
		assertFalse(hs.setHighScore(20, "low"));

		HighScores saved = HighScores.loadHighScores();
		int[] scores = {100, 90, 80, 70, 60, 55, 50, 40, 30, 20};
		for (int i = 0; i < scores.length; i++) {
			assertEquals(scores[i], saved.getScore(i));
		}
		assertEquals("new", saved.getName(5));
		assertEquals("p5", saved.getName(6));
		assertEquals("p2", saved.getName(9));
	}

	@Test
	public void aRecordThatCannotBeUnpackedGivesAnEmptyList() {
		// Three bytes are too short to unpack as a list, so loading must fall back to ten zero
		// scores named "-".
		SingleItemDB.save("HighScores", new byte[] {1, 2, 3});
		HighScores hs = HighScores.loadHighScores();
		for (int i = 0; i < HighScores.NUM_SCORES; i++) {
			assertEquals(0, hs.getScore(i));
			assertEquals("-", hs.getName(i));
		}
	}
}
