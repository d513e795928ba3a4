import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM, presses keys as the host
 * does and reads the game's state where it leaves it.
 */
final class Phone {
	/**
	 * HASH and KEY_0 equal Canvas.KEY_POUND and KEY_NUM0. The negative codes are the arrow and
	 * select keys the game reads.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, HASH = 35;
	static final int KEY_0 = 48;

	static GameScreen engine;

	/** Starts QuikFun2 and returns once its engine exists. */
	static void start() {
		// A memory record store writes nothing to disk, so each start begins without records.
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
			"--rms", "memory", "--resizableDevice", "96", "65", "QuikFun2"}));
		// As a daemon, the emulator thread does not keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		await(() -> GameScreen.canvas != null, 20000);
		// engine is a private field, read by reflection.
		engine = (GameScreen)get(GameScreen.canvas, "engine");
	}

	/** Starts the MIDlet and waits for the main menu, opened with a key from the title. */
	static void startToMenu() {
		start();
		awaitTitle();
		press(SELECT);
		awaitMenu();
	}

	/**
	 * Waits for the title, which follows the intro frames, and for the menu data to finish loading:
	 * screenState turns 1 before loadGameData runs, and menuStartTime is set at its end.
	 */
	static void awaitTitle() {
		// Screen 6 is the title.
		await(() -> engine.screenState == 1 && screen() == 6 && !locked()
			&& (Long)get(engine, "menuStartTime") != 0, 20000);
	}

	static void awaitMenu() {
		await(() -> engine.screenState == 1 && screen() == 1 && !locked(), 15000);
	}

	static int screen() {
		return (Integer)get(engine, "currentScreen");
	}

	static boolean locked() {
		return (Boolean)get(engine, "inputLocked");
	}

	/** Holds a key for about 40 ms, then leaves two frames with no key down. */
	static void press(int code) {
		KeyCanvas canvas = GameScreen.canvas;
		canvas.keyPressed(code);
		sleep(40);
		canvas.keyReleased(code);
		// The wait after the release lets the game see a key-up before the next press.
		sleep(110);
	}

	/** Moves the list cursor of the menu on screen to the entry with this action, then selects it. */
	static void choose(int action) {
		// Gives up after ten steps down, with an AssertionError.
		for (int i = 0; i < 10; i++) {
			int[] items = (int[])get(engine, "menuItems");
			int index = (Integer)get(engine, "listIndex");
			// A select during a scroll could open a different entry, so it waits until
			// listMoveTime is 0.
			if (items[index * 3 + 1] == action && (Long)get(engine, "listMoveTime") == 0) {
				press(SELECT);
				return;
			}
			step(DOWN);
		}
		throw new AssertionError("no menu entry with action " + action);
	}

	/** Moves the menu's list one entry up or down and waits for the scroll to end. */
	static void step(int key) {
		press(key);
		await(() -> (Long)get(engine, "listMoveTime") == 0, 2000);
	}

	/** Chooses a belt from New Game and waits for the board. */
	static SudokuGame newGame(int level) {
		choose(7);
		await(() -> screen() == 13 && !locked(), 5000);
		for (int i = 0; i < level; i++) {
			step(DOWN);
		}
		press(SELECT);
		await(() -> engine.screenState == 2 && GameScreen.game != null, 10000);
		return GameScreen.game;
	}

	static int[] cells() {
		return (int[])get(GameScreen.game, "cellValues");
	}

	/** The first empty cell of the board. */
	static int hole() {
		int cell = 0;
		// Needs an empty cell: on a full board this runs past index 80 and throws
		// ArrayIndexOutOfBoundsException.
		while (cells()[cell] != 0) {
			cell++;
		}
		return cell;
	}

	static int[] solution() {
		return (int[])get(GameScreen.game, "solution");
	}

	/** Moves the board cursor with the arrow keys, one press a step. */
	static void moveTo(int col, int row) {
		SudokuGame game = GameScreen.game;
		while ((Integer)get(game, "cursorCol") != col) {
			int before = (Integer)get(game, "cursorCol");
			press(before < col ? RIGHT : LEFT);
			// Waiting for the cursor to move keeps a press from being lost while the game is busy.
			await(() -> (Integer)get(game, "cursorCol") != before, 2000);
		}
		while ((Integer)get(game, "cursorRow") != row) {
			int before = (Integer)get(game, "cursorRow");
			press(before < row ? DOWN : UP);
			await(() -> (Integer)get(game, "cursorRow") != before, 2000);
		}
	}

	/** Types a digit (0 erases) at a cell and returns the cell's value afterwards. */
	static int type(int cell, int digit) {
		moveTo(cell % 9, cell / 9);
		press(KEY_0 + digit);
		sleep(100);
		return cells()[cell];
	}

	/** Types the solution into every cell that is not already right. */
	static void typeSolution() {
		int[] solution = solution();
		for (int i = 0; i < 81; i++) {
			// Compares the low 16 bits only, so cells already entered right are skipped.
			if ((cells()[i] & 0xFFFF) != solution[i]) {
				type(i, solution[i]);
			}
		}
	}

	/** Opens the in-game menu with '#' and selects row 0-5. */
	static void popup(int row) {
		press(HASH);
		await(() -> engine.screenState == 17, 3000);
		int pitch = GameScreen.glyphHeight;
		// popupCursor counts pixels, one glyphHeight a row, so row 4 is 4 * glyphHeight.
		while ((Integer)get(engine, "popupCursor") != row * pitch) {
			press((Integer)get(engine, "popupCursor") < row * pitch ? DOWN : UP);
		}
		press(SELECT);
	}

	static byte[] record(int id) {
		try {
			// With false, a store that is gone throws, and the test fails with an AssertionError.
			RecordStore store = RecordStore.openRecordStore("Sudoku2", false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
			// getDeclaredField finds only fields declared on that exact class, not inherited ones.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A Class owner means a static field, which takes a null instance.
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void await(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
