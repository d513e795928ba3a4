/*
 * Connects a Nokia full-screen canvas to the GameScreen engine. Painting goes to engine.paint,
 * through a back buffer when the display is not double buffered. Key events become bit masks
 * written to the engine's keysQueued and keysNow fields. Hide and show events are passed on
 * through engine.setVisible.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyCanvas extends FullCanvas {
	private GameScreen engine;
	private Image backBuffer;
	private Graphics backGraphics;

	public KeyCanvas(GameScreen engine) {
		this.engine = engine;
	}

	public final void paint(Graphics graphics) {
		// The back buffer is made once, at screenWidth by screenHeight, on the first unbuffered
		// paint and then reused, so each frame reaches the screen in a single drawImage.
		if (!GameScreen.canvas.isDoubleBuffered()) {
			if (backBuffer == null) {
				backBuffer = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
				backGraphics = backBuffer.getGraphics();
			}
			engine.paint(backGraphics);
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			engine.paint(graphics);
		}
	}

	public final void keyPressed(int keyCode) {
		int keyState = 0;

		// Matching keys add bits to keyState, so a keyCode equal to keyMenu or keyStar also keeps
		// the bits from the switch below.
		if (keyCode == GameScreen.keyMenu) {
			keyState = 0x100;
		}

		if (keyCode == GameScreen.keyStar) {
			keyState |= 0x20;
		}

		// digit keys set their own bit, and some also set the matching direction/fire bit
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			keyState |= 0x2000;
			break;
		case Canvas.KEY_NUM3:
			keyState |= 0x8000;
			break;
		case Canvas.KEY_NUM7:
			keyState |= 0x80000;
			break;
		case Canvas.KEY_NUM9:
			keyState |= 0x200000;
			break;
		case Canvas.KEY_NUM0:
			keyState |= 0x80;
			keyState |= 0x1000;
			break;
		case Canvas.KEY_NUM2:
			keyState |= 0x4;
			keyState |= 0x4000;
			break;
		case Canvas.KEY_NUM4:
			keyState |= 0x2;
			keyState |= 0x10000;
			break;
		case Canvas.KEY_NUM5:
			keyState |= 0x10;
			keyState |= 0x20000;
			break;
		case Canvas.KEY_NUM6:
			keyState |= 0x1;
			keyState |= 0x40000;
			break;
		case Canvas.KEY_NUM8:
			keyState |= 0x8;
			keyState |= 0x100000;
			break;
		// The soft and select keys reuse the right, left and fire bits with no digit bit.
		case -7: // nokia right soft key
			keyState |= 0x1;
			break;
		case -6: // nokia left soft key
			keyState |= 0x2;
			break;
		case -5: // nokia center select key
			keyState |= 0x10;
			break;
		default:
			// Any other key gets only the direction or fire bit of its game action, so UP gives
			// 0x4 without KEY_NUM2's 0x4000; unmapped keys add nothing.
			int gameAction = getGameAction(keyCode);

			switch (gameAction) {
			case FIRE:
				keyState |= 0x10;
				break;
			case UP:
				keyState |= 0x4;
				break;
			case RIGHT:
				keyState |= 0x1;
				break;
			case LEFT:
				keyState |= 0x2;
				break;
			case DOWN:
				keyState |= 0x8;
				break;
			}

			break;
		}

		synchronized (this) {
			engine.keysQueued = keyState;

			// keysNow is replaced once inputSeen is set; otherwise it is ORed, so presses since
			// then build up: 2 then 6 gives 0x4004 | 0x40001 = 0x44005.
			if (engine.inputSeen) {
				engine.keysNow = keyState;
			} else {
				engine.keysNow |= keyState;
			}

			engine.inputSeen = false;
		}
	}

	public final void keyReleased(int keyCode) {
		synchronized (this) {
			// keysNow is cleared only if inputSeen is set, so a tap released before that keeps its
			// bits.
			if (engine.inputSeen) {
				engine.keysNow = 0;
			}

			engine.keysQueued = 0;
			engine.inputSeen = false;
		}
	}

	public final void hideNotify() {
		engine.setVisible(true);
	}

	public final void showNotify() {
		engine.setVisible(false);
	}
}
