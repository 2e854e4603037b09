package bomber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HighScores {
	public static final int NUM_SCORES = 10;

	private int [] scores = new int[NUM_SCORES];
	private String [] names = new String[NUM_SCORES];

	/**
	 * Creates a set of high scores from the given data, filling
	 * missing entries with empty scores.
	 */
	private HighScores(int [] scores, String [] names) {
		// Missing data, meaning null arrays or arrays shorter than NUM_SCORES, is filled with
		// score 0 and name "-". Present data is copied slot by slot.
		for (int i = 0; i < NUM_SCORES; i++) {
			if (scores == null ||
			    names == null ||
				i >= scores.length ||
				i >= names.length) {
				//No data, fill with empty scores
				this.scores[i] = 0;
				this.names[i] = "-";
			} else {
				//Copy data
				this.scores[i] = scores[i];
				this.names[i] = names[i];
			}
		}
	}

	/**
	 * Creates a high score object, filling it with scores
	 * from the byte array.
	 */
	private static HighScores unpack(byte [] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			//decode to scores and names
			int [] scores = new int[NUM_SCORES];
			String [] names = new String[NUM_SCORES];

			StringBuffer name = new StringBuffer();

			//Scores
			for (int i = 0; i < NUM_SCORES; i++) {
				scores[i] = dis.readInt();
			}

			//Names, written as two-byte chars ending in ';'
			for (int i = 0; i < NUM_SCORES; i++) {
				name.delete(0, name.length());
				int c;
				// readChar reads two bytes, matching writeChars in pack. A missing ';' ends in an
				// EOF exception and a null result.
				while ((c = dis.readChar()) != ';') {
					name.append((char) c);
				}
				names[i] = name.toString();
				// Names longer than 10 characters are cut to 10 on load.
				if (names[i].length() > 10) {
					names[i] = names[i].substring(0, 10);
				}
			}

			dis.close();
			bais.close();

			return new HighScores(scores, names);
		} catch (Exception e) {
			//Missing or corrupt data
		}
		return null;
	}

	/**
	 * Encodes the high scores as a byte array.
	 */
	private byte [] pack() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			//Scores
			for (int i = 0; i < NUM_SCORES; i++) {
				dos.writeInt(scores[i]);
			}

			//Names
			for (int i = 0; i < NUM_SCORES; i++) {
				// writeChars writes each char as two bytes. A ';' inside a name would split it on
				// load.
				dos.writeChars(names[i] + ';');
			}

			dos.close();

			byte [] data = baos.toByteArray();

			baos.close();

			return data;
		} catch (IOException e) {
			//Encoding failed
		}

		return null;
	}

	public int getScore(int rank) {
		if (rank >= 0 && rank < NUM_SCORES) {
			return this.scores[rank];
		}
		return -1;
	}

	public String getName(int rank) {
		if (rank >= 0 && rank < NUM_SCORES) {
			return this.names[rank];
		}
		return "";
	}
	
	public boolean isHighScore(int score) {
		// The score must beat the last entry strictly. Against an all-empty table a score of 0
		// does not qualify.
		return (score > scores[NUM_SCORES - 1]);
	}

	/** Inserts a player's score at its rank in the list. */
	public boolean setHighScore(int score, String name) {
		//Only let them enter it if it is a high score
		if (!this.isHighScore(score)) return false;

		int rank = NUM_SCORES - 1;

		// The search walks up past entries less than or equal to the score, so a new score ranks
		// above equal ones. Inserting 40 into 50,40,40 gives rank 1.
		while (rank > 0 && scores[rank - 1] <= score) {
			rank--;
		}

		//Shift the bottom of the list down.
		for (int i = NUM_SCORES - 1; i > rank; i--) {
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
		}

		//Insert the new score into the list
		scores[rank] = score;
		// ';' is the name terminator in pack, so it is replaced here.
		names[rank] = name.replace(';', ' ');

		// A failed save leaves the in-memory table updated, and the method still returns true.
		if (HighScores.saveHighScores(this)) {
			System.out.println("Saved high scores.");
		} else {
			System.out.println("Could not save high scores.");
		}

		//The score was entered correctly.
		return true;
	}

	/** Clears the high scores records. */
	public static void resetHighScores() {
		SingleItemDB.delete("HighScores");
	}

	/** Returns the high scores from the record store */
	public static HighScores loadHighScores() {
		HighScores hs = HighScores.unpack(SingleItemDB.load("HighScores"));
		if (hs == null) {
			System.out.println("High scores could not be loaded.");
			//Start with empty scores
			hs = new HighScores(null, null);
		}
		return hs;
	}

	/** Save the high scores data to the record store */
	public static boolean saveHighScores(HighScores hs) {
		byte [] data = hs.pack();
		if (data == null) return false;
		return SingleItemDB.save("HighScores", data);
	}
}
