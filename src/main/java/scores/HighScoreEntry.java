/*
 * Both fields are public and mutable, and hold the text as given; the score is never parsed or
 * checked.
 */
package scores;

/**
 * One row of the online high-score list: the player's name and the number of wins, as text.
 */
public class HighScoreEntry {

	public String name;

	public String score;

	public HighScoreEntry(final String name, final String score) {
		this.name = name;
		this.score = score;
	}
}
