/*
 * Checks the main menu of one emulator run, started once in start() and shared by all tests, so
 * each test returns to the menu before it ends. The list comes from menuItems, three ints per
 * entry with the action second, and pages() opens a screen by action and counts its pages by key
 * presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.Image;

public class MenusIT {
	@BeforeClass
	public static void start() {
		Phone.startToMenu();
	}

	@Test
	public void upAndDownWrapAndSelectOpens() {
		int[] items = (int[])Phone.get(Phone.engine, "menuItems");
		// Pressing UP listIndex + 1 times passes entry 0, so the cursor must wrap to the last
		// entry, items.length / 3 - 1.
		for (int i = (Integer)Phone.get(Phone.engine, "listIndex"); i >= 0; i--) {
			Phone.step(Phone.UP);
		}
		assertEquals(items.length / 3 - 1, Phone.get(Phone.engine, "listIndex"));
		// DOWN from the last entry wraps back to 0.
		Phone.step(Phone.DOWN);
		assertEquals(0, Phone.get(Phone.engine, "listIndex"));
		Phone.step(Phone.DOWN);
		Phone.step(Phone.DOWN);
		Phone.press(Phone.SELECT);
		// Two DOWNs reach entry 2, whose action is items[2 * 3 + 1] = items[7], and the screen it
		// opens has that number.
		Phone.await(() -> Phone.screen() == items[7] && !Phone.locked(), 5000);
		Phone.press(Phone.SELECT);
		Phone.awaitMenu();
	}

	@Test
	public void highScoresShowTheTable() {
		Phone.choose(3);
		Phone.await(() -> Phone.screen() == 3 && !Phone.locked(), 5000);
		assertEquals(SudokuGame.defaultHighScores(), Phone.get(Phone.engine, "gameData"));
		Image table = (Image)Phone.get(Phone.engine, "highScoreImage");
		// The table image is five glyph rows high.
		assertEquals(5 * GameScreen.glyphHeight, table.getHeight());
		Phone.press(Phone.SELECT);
		Phone.awaitMenu();
	}

	@Test
	public void instructionsAreManyPages() {
		assertTrue(pages(5) > 2);
	}

	@Test
	public void aboutIsTwoPages() {
		assertEquals(2, pages(9));
	}

	/** Opens a paged screen from the menu, turns every page with a key and counts them. */
	private static int pages(int action) {
		Phone.choose(action);
		int pages = 0;
		int bottomSel;
		do {
			Phone.await(() -> Phone.screen() == action && !Phone.locked(), 5000);
			assertNotNull(Phone.get(Phone.engine, "hintImage"));
			bottomSel = (Integer)Phone.get(Phone.engine, "bottomSel");
			// "Next page" on every page but the last, which says "Press any key"
			assertEquals(Phone.get(Phone.engine, "listPos").equals(-1) ? 5 : 6, bottomSel);
			pages++;
			Phone.press(Phone.SELECT);
		} while (bottomSel == 6);
		Phone.awaitMenu();
		return pages;
	}
}
