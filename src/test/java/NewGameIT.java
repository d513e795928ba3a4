/*
 * Starts a blue-belt game and checks its board against its own solution and the shipped puzzle
 * data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class NewGameIT {
	/** Blue belt: a valid solution, the givens on it, holes point-symmetric, a blue-belt count. */
	@Test
	public void buildsAPuzzleOfTheChosenBelt() throws IOException {
		Phone.startToMenu();
		SudokuGame game = Phone.newGame(2);
		assertEquals("BLU", Phone.get(game, "levelTag"));
		int[] cells = Phone.cells();
		int[] solution = Phone.solution();
		for (int i = 0; i < 9; i++) {
			int row = 0, col = 0, box = 0;
			for (int k = 0; k < 9; k++) {
				// Each digit 1 to 9 sets its own bit, so a complete unit gives 0x3FE; row, column
				// and box i are checked together.
				row |= 1 << solution[i * 9 + k];
				col |= 1 << solution[k * 9 + i];
				box |= 1 << solution[(i / 3) * 27 + (i % 3) * 3 + (k / 3) * 9 + k % 3];
			}
			assertEquals(0x3FE, row & col & box);
		}
		int givens = 0;
		for (int i = 0; i < 81; i++) {
			assertTrue(cells[i] == 0 || cells[i] == solution[i]);
			// Point symmetry: cell i and 80 - i are both empty or both given, e.g. 0 and 80.
			assertEquals(cells[i] == 0, cells[80 - i] == 0);
			givens += cells[i] == 0 ? 0 : 1;
		}
		boolean fromBank = false;
		byte[][] bank = PuzzleBank.read()[1];
		// Puzzles 16 to 23 are the third block of eight, the blue belt.
		for (int p = 16; p < 24; p++) {
			fromBank |= PuzzleBank.givens(bank[p]) == givens;
		}
		assertTrue("givens " + givens, fromBank);
	}
}
