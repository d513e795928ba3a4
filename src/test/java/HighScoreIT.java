import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class HighScoreIT {
	/** A cheat-free solve enters the table: initials on the wheel, record 1, High Scores screen. */
	@Test
	public void initialsAreStoredAndShown() throws IOException {
		Phone.startToMenu();
		SudokuGame game = Phone.newGame(0);
		Phone.typeSolution();
		// busy turns true once the "Sudoku solved!" message waits for a key.
		Phone.await(() -> Phone.engine.busy, 5000);
		// the message slides in for a second before it takes a key
		Phone.sleep(1200);
		Phone.press(Phone.SELECT);
		// screenState 11 is the initials wheel.
		Phone.await(() -> Phone.engine.screenState == 11, 5000);
		// Each step waits for the wheel to settle on the given cell, so no key is lost mid-spin.
		wheel(Phone.SELECT, 2);
		wheel(Phone.RIGHT, 3);
		wheel(Phone.SELECT, 3);
		wheel(Phone.LEFT, 2);
		wheel(Phone.LEFT, 1);
		Phone.press(Phone.SELECT);
		Phone.await(() -> Phone.engine.screenState == 1 && Phone.screen() == 3, 5000);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record(1)));
		String table = in.readUTF();
		// The new yellow-belt line is the table's last, with no newline after it; (?s) lets .*
		// cross the earlier lines.
		assertTrue(table, table.matches("(?s).*\n AB \\d\\d:\\d\\d YEL"));
		// The engine's copy of the table matches the stored one.
		assertEquals(table, Phone.get(Phone.engine, "gameData"));
		// the settings bytes stay after the score text
		byte[] settings = new byte[in.available()];
		in.readFully(settings);
		assertArrayEquals(SudokuGame.getSettings(), settings);
	}

	/** Presses a key on the initials wheel and waits for the wheel to rest on a cell. */
	private static void wheel(int key, int cell) {
		Phone.press(key);
		Phone.await(() -> (Integer)Phone.get(Phone.engine, "wheelSel") == cell
			&& (Integer)Phone.get(Phone.engine, "listOffset") == 0, 2000);
	}
}
