import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class RulesIT {
	/**
	 * Lines are "III MM:SS TAG", joined by \n, with no newline after the last.
	 */
	private static final String TABLE = "AAA 10:00 BLU\nBBB 20:00 BLU\nCCC 30:00 BLU\nDDD 05:00 YEL";

	@Test
	public void addHighScoreKeepsEachLevelsLines() {
		// above the first slower line of its level; the level's last line drops, YEL untouched
		assertEquals("AAA 10:00 BLU\nNEW 20:00 BLU\nBBB 20:00 BLU\nDDD 05:00 YEL",
			SudokuGame.addHighScore(TABLE, "NEW", "20:00 BLU"));
		// a slower time leaves the table as it is
		assertEquals(TABLE, SudokuGame.addHighScore(TABLE, "NEW", "30:01 BLU"));
		// the table's last line, which has no newline after it
		assertEquals("AAA 10:00 BLU\nBBB 20:00 BLU\nCCC 30:00 BLU\nNEW 04:59 YEL",
			SudokuGame.addHighScore(TABLE, "NEW", "04:59 YEL"));
	}

	@Test
	public void everyShippedPuzzleHasOneSolutionAndBeltsGetHarder() throws IOException {
		byte[][][] data = PuzzleBank.read();
		byte[] grid = data[0][0];
		int[] fewest = {81, 81, 81, 81, 81};
		int[] most = new int[5];
		for (int p = 0; p < 40; p++) {
			byte[] puzzle = data[1][p];
			int[] board = new int[81];
			for (int i = 0; i < 81; i++) {
				// Cell i and its mirror share one character; '0' leaves both empty.
				board[i] = puzzle[Math.min(i, 80 - i)] == '0' ? 0 : grid[i];
			}
			// Limit 2 is enough: exactly 1 means a unique solution.
			assertEquals("puzzle " + p, 1, PuzzleBank.solutions(board, 2));
			fewest[p / 8] = Math.min(fewest[p / 8], PuzzleBank.givens(puzzle));
			most[p / 8] = Math.max(most[p / 8], PuzzleBank.givens(puzzle));
		}
		for (int level = 1; level < 5; level++) {
			// Every puzzle of a belt (p / 8) has fewer givens than every puzzle of the belt before
			// it.
			assertTrue("level " + level, most[level] < fewest[level - 1]);
		}
	}
}
