/*
 * Runs the GameScreen engine as a MIDlet. The first startApp starts the engine on a new thread,
 * while later startApp and pauseApp calls only call engine.setVisible. destroyApp clears
 * engine.running and notifies the thread's monitor.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class QuikFun2 extends MIDlet {
	private GameScreen engine;
	public Thread gameThread = null;

	public QuikFun2() {
		engine = new GameScreen(this);
	}

	public final void startApp() throws MIDletStateChangeException {
		if (gameThread == null) {
			gameThread = new Thread(engine);
			gameThread.start();
		} else {
			engine.setVisible(false);
		}

		Display.getDisplay(this).setCurrent(GameScreen.canvas);
	}

	public final void pauseApp() {
		if (gameThread != null)
			engine.setVisible(true);
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		engine.running = false;
		if (gameThread != null) {
			// notify requires holding the gameThread monitor, or it throws
			// IllegalMonitorStateException.
			synchronized (gameThread) {
				gameThread.notify();
			}
		}
	}

	public void EndApp() {
		try {
			destroyApp(false);
		} catch (MIDletStateChangeException exc) {
		}

		notifyDestroyed();
	}
}
