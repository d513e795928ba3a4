import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartIT {
	/** Intro frames, the title, a key to the menu, then the whole idle cycle back to the menu. */
	@Test
	public void introTitleMenuAndIdleCycle() {
		Phone.start();
		List<Integer> screens = new ArrayList<>();
		// -1 stands for the intro frames (screenState 0), the rest are currentScreen values
		screens.add(Phone.engine.screenState == 0 ? -1 : Phone.engine.screenState);
		Phone.awaitTitle();
		screens.add(6);
		Phone.press(Phone.SELECT);
		Phone.awaitMenu();
		screens.add(1);
		int pages = 0;
		int last = 1;
		int lastPos = 0;
		// Four minutes for the whole idle cycle. If it does not finish, the list check below
		// fails.
		long end = System.currentTimeMillis() + 240000;
		while (System.currentTimeMillis() < end) {
			int screen = Phone.screen();
			int pos = (Integer)Phone.get(Phone.engine, "listPos");
			// Each change of listPos while screen 5 is on counts one instructions page turned.
			if (screen == 5 && pos != lastPos) {
				pages++;
			}
			lastPos = pos;
			if (screen != last) {
				screens.add(last = screen);
				if (screen == 1) {
					break;
				}
			}
			Phone.sleep(20);
		}
		// Idle cycle: title, instructions, high scores, then the menu again.
		assertEquals("[-1, 6, 1, 6, 5, 3, 1]", screens.toString());
		assertTrue("instruction pages: " + pages, pages > 2);
	}
}
