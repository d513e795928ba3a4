/*
 * Plays one first-belt game: cursor wrap, typing and erasing in a hole, keys on a given, then the
 * full solution and the solved banner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PlayIT {
	@Test
	public void enterEraseGivensAndSolve() {
		Phone.startToMenu();
		SudokuGame game = Phone.newGame(0);
		// a held arrow repeats and wraps at the edge
		GameScreen.canvas.keyPressed(Phone.RIGHT);
		// Reaching column 0 while RIGHT is held needs repeats and a wrap past column 8.
		Phone.await(() -> (Integer)Phone.get(game, "cursorCol") == 0, 3000);
		GameScreen.canvas.keyReleased(Phone.RIGHT);
		Phone.sleep(150);
		int[] cells = Phone.cells().clone();
		int[] solution = Phone.solution();
		int hole = Phone.hole(), given = 0;
		while (cells[given] == 0) {
			given++;
		}
		// A digit sure to be wrong: solution 9 gives 9 % 9 + 1 = 1, solution 4 gives 5.
		int wrong = solution[hole] % 9 + 1;
		assertEquals(wrong | 0x10000, Phone.type(hole, wrong));
		assertEquals(0, Phone.type(hole, 0));
		// A given keeps its digit against both another digit and 0.
		assertEquals(cells[given], Phone.type(given, cells[given] % 9 + 1));
		assertEquals(cells[given], Phone.type(given, 0));
		Phone.typeSolution();
		assertFalse(game.hasErrors);
		assertSame(Phone.get(game, "solvedImage"), Phone.get(game, "banner"));
		// the banner times out, then "Sudoku solved!" waits for a key
		Phone.await(() -> Phone.engine.busy, 5000);
		assertEquals(12, Phone.get(game, "resultCode"));
	}
}
