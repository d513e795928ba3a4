/*
 * Samples play time, frameTime minus startTime, before hiding the canvas and after resuming; the
 * two seconds spent hidden must not count, so it grows by under a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseIT {
	/** Hidden during play: the clock stops, and the popup waits on Continue when shown again. */
	@Test
	public void hidingPausesTheClock() {
		Phone.startToMenu();
		SudokuGame game = Phone.newGame(0);
		Phone.await(() -> Phone.get(game, "banner") == null, 5000);
		Phone.sleep(500);
		long before = GameScreen.frameTime - (Long)Phone.get(game, "startTime");
		GameScreen.canvas.hideNotify();
		Phone.sleep(2000);
		GameScreen.canvas.showNotify();
		Phone.await(() -> Phone.engine.screenState == 17, 2000);
		// Continue is row 4, so the popup cursor rests at 4 glyph heights.
		assertEquals(4 * GameScreen.glyphHeight, Phone.get(Phone.engine, "popupCursor"));
		Phone.press(Phone.SELECT);
		Phone.await(() -> Phone.engine.screenState == 2, 2000);
		Phone.sleep(200);
		long after = GameScreen.frameTime - (Long)Phone.get(game, "startTime");
		assertTrue(before + " then " + after, after - before < 1000);
	}
}
