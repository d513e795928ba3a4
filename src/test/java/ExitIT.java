import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ExitIT {
	/** Exit Game shows the exit frame, then the MIDlet is destroyed and the game thread ends. */
	@Test
	public void exitDestroysTheMidlet() {
		Phone.startToMenu();
		Phone.choose(8);
		// The frame player, screenState 0, runs again, now with the exit frames instead of the
		// intro.
		Phone.await(() -> Phone.engine.screenState == 0, 3000);
		assertSame(SudokuGame.exitImages, Phone.get(Phone.engine, "splashFrames"));
		Phone.await(() -> GameScreen.canvas == null, 5000);
		assertFalse(Phone.engine.running);
	}
}
