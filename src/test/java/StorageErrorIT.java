import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StorageErrorIT {
	/** A save into a record store that is gone shows the message until a key is pressed. */
	@Test
	public void failedSaveShowsTheMessage() throws Exception {
		Phone.startToMenu();
		// The store is deleted only after the menu is up, so the save on leaving Board Skins is
		// what fails.
		RecordStore.deleteRecordStore("Sudoku2");
		Phone.choose(4);
		Phone.await(() -> Phone.screen() == 4 && !Phone.locked(), 5000);
		Phone.press(Phone.SELECT);
		Phone.await(() -> Phone.get(Phone.engine, "messageImage") != null, 2000);
		// The message is still up after a second, so it does not time out.
		Phone.sleep(1000);
		assertNotNull(Phone.get(Phone.engine, "messageImage"));
		Phone.press(Phone.SELECT);
		// press already waits 150 ms after the release.
		assertNull(Phone.get(Phone.engine, "messageImage"));
	}
}
