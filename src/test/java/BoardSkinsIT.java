import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class BoardSkinsIT {
	/**
	 * The settings of a previous run (paper, letters) are read back at the start; choosing
	 * newspaper with letters stores it in record 1 and the next game draws with its strip.
	 */
	@Test
	public void choiceIsStoredAndUsed() throws Exception {
		Phone.start();
		// what an earlier run left in the phone, written before the intro ends
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(SudokuGame.defaultHighScores());
		// Three settings bytes follow the UTF score text. Record 1 keeps the same layout, and its
		// last three bytes are checked below.
		out.write(new byte[] {2, 3, 1});
		RecordStore store = RecordStore.openRecordStore("Sudoku2", true);
		// In the fresh in-memory store this first record gets id 1, the record the game reads its
		// settings from.
		store.addRecord(bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		Phone.awaitTitle();
		assertArrayEquals(new byte[] {2, 3, 1}, SudokuGame.getSettings());
		Phone.press(Phone.SELECT);
		Phone.awaitMenu();

		Phone.choose(4);
		Phone.await(() -> Phone.screen() == 4 && !Phone.locked(), 5000);
		// Each press waits out the slide, so the next key starts from a resting selection.
		skin(Phone.LEFT);
		skin(Phone.LEFT);
		skin(Phone.DOWN);
		assertArrayEquals(new byte[] {2, 1, 1}, SudokuGame.getSettings());
		Phone.press(Phone.SELECT);
		Phone.awaitMenu();
		byte[] record = Phone.record(1);
		// The settings stay the last three bytes of record 1, after the score text.
		assertArrayEquals(new byte[] {2, 1, 1}, java.util.Arrays.copyOfRange(record, record.length - 3, record.length));

		SudokuGame game = Phone.newGame(0);
		// Only the top-left pixel is compared. That is enough to tell that the newspaper letters
		// image became the strip.
		assertEquals(pixel(Image.createImage("/Sudoku/w96/bokst_newspaper2.png")), pixel((Image)Phone.get(game, "digitStrip")));
	}

	/** Presses a key in Board Skins and waits for the slide to end. */
	private static void skin(int key) {
		Phone.press(key);
		Phone.await(() -> (Long)Phone.get(SudokuGame.class, "animStart") == 0
			&& Phone.get(SudokuGame.class, "selectedIndex").equals(Phone.get(SudokuGame.class, "targetIndex"))
			&& Phone.get(SudokuGame.class, "selectedSub").equals(Phone.get(SudokuGame.class, "targetSub")), 2000);
	}

	private static int pixel(Image image) {
		int[] rgb = new int[1];
		// Reads a 1x1 area at (0, 0), the top-left pixel, as ARGB.
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}
}
