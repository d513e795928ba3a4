import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextIT {
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.awaitTitle();
	}

	/** Lines break at spaces within the width; a page holds what fits the height, then a null. */
	@Test
	public void wrapTextBreaksLinesAndPages() {
		// wrapText returns pairs of line and width, with a null line ending each page.
		Vector lines = Phone.engine.wrapText("one two three four five six seven eight nine ten", 40, 20);
		StringBuffer text = new StringBuffer();
		int rows = 0;
		for (int i = 0; i < lines.size(); i += 2) {
			if (lines.elementAt(i) == null) {
				assertEquals("two lines a page", 2, rows);
				rows = 0;
				continue;
			}
			rows++;
			// Each line's width stays within the 40 asked for.
			assertTrue((Integer)lines.elementAt(i + 1) <= 40);
			text.append(lines.elementAt(i)).append(' ');
		}
		// Line ends may keep spaces, so runs of spaces are squeezed before comparing.
		assertEquals("one two three four five six seven eight nine ten ", text.toString().replaceAll("  +", " "));
	}

	/** A page ends early at its last \r, and the text after it starts the next page. */
	@Test
	public void wrapTextCutsAPageAtCarriageReturn() {
		Vector lines = Phone.engine.wrapText("One two.\r Three four five six", 40, 20);
		assertEquals("One two.", lines.elementAt(0));
		// A null at index 2 means the first page held only "One two.".
		assertNull(lines.elementAt(2));
		assertTrue(((String)lines.elementAt(4)).trim().startsWith("Three"));
	}

	/** One page becomes an image as wide as its widest line and as high as its lines. */
	@Test
	public void buildPngDrawsOnePage() {
		// \n forces a line break and \f ends a page.
		Vector lines = Phone.engine.wrapText("a\nwider line\nb\fnext page", 96, 65);
		Image page = Phone.engine.buildPng(lines, 0, 1, SudokuGame.palette);
		assertEquals(lines.elementAt(3), page.getWidth());
		assertEquals(3 * GameScreen.glyphHeight, page.getHeight());
		// nextListPos points at where the next page starts, and it is -1 after the last page.
		assertEquals(4, Phone.get(Phone.engine, "nextListPos"));
		Image last = Phone.engine.buildPng(lines, 4, 1, SudokuGame.palette);
		assertEquals(GameScreen.glyphHeight, last.getHeight());
		assertEquals(-1, Phone.get(Phone.engine, "nextListPos"));
	}
}
