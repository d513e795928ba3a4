/*
 * Leaves a green-belt game with a wrong digit and a cheat through Exit to menu, then resumes it
 * and compares the new game with what was left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResumeIT {
	/** Exit to menu stores the game; Resume Game brings back board, level, clock and cheat flag. */
	@Test
	public void resumeRestoresTheGame() {
		Phone.startToMenu();
		SudokuGame game = Phone.newGame(1);
		int hole = Phone.hole();
		Phone.type(hole, Phone.solution()[hole] % 9 + 1);
		Phone.popup(0);
		// The sleep gives the stored clock at least 2000 ms of play, checked below as savedElapsed
		// of -2000 or less.
		Phone.sleep(2000);
		int[] before = Phone.cells().clone();
		Phone.popup(5);
		Phone.awaitMenu();
		assertEquals(87, Phone.record(2).length);

		Phone.choose(18);
		Phone.await(() -> Phone.engine.screenState == 2 && GameScreen.game != null, 10000);
		SudokuGame resumed = GameScreen.game;
		// A new game object, so board and flags come from the stored record.
		assertTrue(resumed != game);
		assertArrayEquals(before, Phone.cells());
		assertEquals("GRN", Phone.get(resumed, "levelTag"));
		assertEquals(true, Phone.get(resumed, "cheatUsed"));
		assertTrue((Long)Phone.get(resumed, "savedElapsed") <= -2000);
	}
}
