/*
 * Runs one game through every row of the '#' popup in an order where each step needs the board the
 * one before left: Cheat fills the first hole, Board status shows a message, Reset level brings
 * back the start board, Solve board fills every cell, Continue returns to play and Exit to menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InGameMenuIT {
	/** Every row of the '#' popup: Cheat, Board status, Reset level, Solve board, Continue, Exit. */
	@Test
	public void everyRowDoesItsJob() {
		Phone.startToMenu();
		SudokuGame game = Phone.newGame(0);
		int[] solution = Phone.solution();
		int[] start = Phone.cells().clone();
		int cell = Phone.hole();
		Phone.moveTo(cell % 9, cell / 9);
		Phone.popup(0);
		// An entered cell holds its digit with bit 0x10000 set, so a digit of 7 reads 0x10007.
		Phone.await(() -> Phone.cells()[cell] == (solution[cell] | 0x10000), 2000);
		assertEquals(true, Phone.get(game, "cheatUsed"));

		Phone.popup(3);
		Phone.await(() -> Phone.get(game, "messageImage") != null, 2000);
		assertSame(Phone.engine.popupBackground, Phone.get(game, "banner"));

		Phone.popup(1);
		Phone.await(() -> Phone.cells()[cell] == 0, 2000);
		assertEquals(false, Phone.get(game, "cheatUsed"));
		// Reset must restore the board exactly, so it is compared with the clone taken before any
		// change.
		assertArrayEquals(start, Phone.cells());

		Phone.popup(2);
		Phone.await(() -> (Boolean)Phone.get(game, "autoSolved"), 2000);
		for (int i = 0; i < 81; i++) {
			// Solved cells may carry the 0x10000 bit, so only the low 16 bits are compared.
			assertEquals(solution[i], Phone.cells()[i] & 0xFFFF);
		}

		Phone.popup(4);
		Phone.await(() -> Phone.engine.screenState == 2, 2000);
		assertSame(game, GameScreen.game);

		Phone.popup(5);
		Phone.awaitMenu();
		assertNull(GameScreen.game);
	}
}
