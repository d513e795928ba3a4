/*
 * Runs the screen side of a Sudoku MIDlet. A thread in run paces repaints, and paint dispatches on
 * screenState to the splash, the animated menu screens, the running game, its pause popup and
 * high-score name entry. All text uses a bitmap font read in the constructor: wrapText splits
 * strings into (line, width) pairs with null pairs as page breaks, and buildPng renders one page
 * into a hand-built indexed PNG that Image.createImage decodes. paint samples key state once per
 * frame into keysDown and keysPrev, whose difference gives fresh presses. Scores and settings live
 * in record 1 of the "Sudoku2" record store, read by loadGameData and written by saveGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared state is mostly static so the game object and key canvas can reach it; paint runs on the
 * canvas repaint path while run lives on the midlet's game thread, and the two meet through the
 * gameThread monitor.
 */
public final class GameScreen implements Runnable
{	
	//{{ instance data
	public boolean busy = false;
	/**
	 * Height left between the top and bottom bars, recomputed each paint as screen height minus
	 * two bar heights; used as the page height for wrapped text.
	 */
	public static int contentHeight;
	/**
	 * Scroll offsets of the tiled background, advanced one pixel per frame and kept below the tile
	 * size by modulo.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	public static int keyNum3 = Canvas.KEY_NUM3;
	public static int keyNum1 = Canvas.KEY_NUM1;
	public static int keyMenu;
	public static int keyStar;

	/**
	 * Key bits seen this frame; ANDed with the complement of keysPrev it yields keys newly
	 * pressed, while plain keysDown tests keys held.
	 */
	public static int keysDown;
	public static int keysPrev;
	/**
	 * Second stage of the key pipeline: keysQueued moves here, then into keysDown, on each paint
	 * under the canvas lock.
	 */
	public int keysNow = 0;
	public int keysQueued = 0;
	public boolean inputSeen;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Milliseconds since lastTickTime, not updated while the pause popup (state 17) is up.
	 */
	public static long frameTime;
	public static long frameStart;
	/**
	 * Base for frameTime; paused spans are added to it so they do not count as elapsed play time.
	 */
	public static long lastTickTime;
	public static long pauseStartTime;
	/**
	 * Mean of the last five recorded frame durations; frames flagged by redrawRequested or shown
	 * during the pause popup are left out.
	 */
	public long avgFrameTime;
	/**
	 * Text layout mode shared by wrapText and drawGlyphs: zero or positive adds that many pixels
	 * after each proportional glyph, negative means fixed cells of -charSpacing pixels with each
	 * glyph centred.
	 */
	public int charSpacing;
	public static KeyCanvas canvas = null;
	public static SudokuGame game;
	public static Graphics graphics;
	private Image highScoreImage;
	private QuikFun2 midlet = null;
	//}}

	//{{ constructor
	public GameScreen(QuikFun2 midlet)
	{
		int i;

		this.midlet = midlet;
		// The canvas is created before anything can paint, since paint and run both go through it.
		canvas = new KeyCanvas(this);
		
		// The CRC table must be ready before buildPng writes any chunk checksum.
		computeCRC32();

		DataInputStream instr;
		// Font layout as read here: glyph height, a count N followed by N pairs of shorts (bit
		// offset start, pixel width), then a length-prefixed block of 2-bit glyph bitmaps.
		instr = new DataInputStream(getClass().getResourceAsStream("/pcg_3510/font.pcf"));
		try {
			glyphHeight = instr.readShort();
			// Two shorts per glyph, so the array is twice the stored count.
			glyphOffsets = new short[instr.readShort() << 1];
			for (i = 0; i < glyphOffsets.length; i++) {
				glyphOffsets[i] = instr.readShort();
			}
			glyphBits = new byte[instr.readShort()];
			instr.readFully(glyphBits);
			instr.close();
		} catch (IOException e) {
		}
		
		// Bar height: one glyph row with menuBase pixels above and below; with menuBase 1 and a
		// 10-pixel font the bars are 12 pixels tall.
		menuMargin = menuBase + glyphHeight + menuBase;
		
		// The splash starts with the intro frames; updateSplash goes to the menu when they run
		// out.
		splashFrames = SudokuGame.introImages;
		frameDelayMs = 50;
	}
	//}}

	//{{ thread run method
	public final void run()
	{
		long tick;
		long last;
		long prev;
		long[] lastTicks;
		int ti;
		
		ti = 0;
		// Ring of the last five frame durations, filled at index ti modulo 5.
		lastTicks = new long[5];
		tick = frameDelayMs;
		last = lastTickTime = System.currentTimeMillis();
		frameTime = 0;
		
		while (running) {
			// Frames render only while the visible flag is false and the canvas is on screen;
			// otherwise the thread sleeps below.
			if (!visible && canvas.isShown()) {
				frameStart = tick;
				// Frames that did slow work such as building images, and paused frames, are kept
				// out of the average so they do not skew it.
				if (!redrawRequested && screenState != 17) {
					lastTicks[ti] = frameStart;
					ti = (ti + 1) % 5;
				}
				redrawRequested = false;
				// average duration of the last five frames
				avgFrameTime = lastTicks[0];
				for (int k = 1; k < 5; k++) {
					avgFrameTime += lastTicks[k];
				}
				avgFrameTime /= 5;

				// While the pause popup is shown frameTime stays frozen.
				if (screenState != 17) {
					frameTime = System.currentTimeMillis() - lastTickTime;
				}
				
				canvas.repaint();
				canvas.serviceRepaints();
				Thread.yield();
				// tick is the time since the previous pass, waits included; it becomes the frame
				// duration recorded next time.
				prev = last;
				last = System.currentTimeMillis();
				tick = last - prev;
				// Sleep off the rest of the frame budget, e.g. 50 ms budget and a 30 ms frame
				// waits 20 ms; setVisible's notify can cut the wait short.
				if (tick < frameDelayMs) {
					try {
						synchronized (midlet.gameThread) {
							midlet.gameThread.wait(frameDelayMs - tick);
						}
					} catch (InterruptedException e) {
					}
					tick = frameDelayMs;
				}
			} else {
				// Idle path: poll every 100 ms while only the canvas is hidden, or block until
				// setVisible notifies when the visible flag is set.
				try {
					synchronized (midlet.gameThread) {
						// The wait must hold the monitor it waits on, hence the synchronized block
						// on the same object setVisible notifies.
						if (!visible) {
							midlet.gameThread.wait(100);
						} else {
							midlet.gameThread.wait();
						}
					}
				} catch (InterruptedException e) {
				}
				
				last = System.currentTimeMillis();
				tick = frameDelayMs;
			}
		}
		
		// Clearing the statics after the loop stops lets the canvas, game and graphics be
		// collected.
		canvas = null;
		game = null;
		graphics = null;
	}
	//}}

	//{{ set visible
	public final void setVisible(boolean val)
	{
		// A true value suspends the render loop in run; the notify at the end wakes it either way.
		visible = val;
		
		if (game != null && screenState != 17) {
			// Turning the flag off while the game is not busy opens the pause popup with the
			// cursor on Continue, the second row from the bottom.
			if (!visible && !busy) {
				popupCursor = popupImage.getHeight() - (glyphHeight << 1);
				screenState = 17;
			} else {
				// Setting the flag marks when the pause began; clearing it credits that span back
				// to lastTickTime before unpausing.
				if (visible) {
					pauseStartTime = System.currentTimeMillis();
				} else {
					lastTickTime += System.currentTimeMillis() - pauseStartTime;
				}
				game.setPaused(val);
			}
		}
		
		// Wakes run from either of its waits so it sees the new flag at once.
		synchronized (midlet.gameThread) {
			midlet.gameThread.notify();
		}
	}
	//}}
	
	//{{ force garbage collection
	public final void forceGc()
	{
		int i;
		long m;

		// Marks the current frame so run keeps its duration out of the frame average.
		redrawRequested = true;

		try {
			Runtime rt = Runtime.getRuntime();
			// Up to ten rounds of collect, sleep 10 ms and yield, stopping as soon as free memory
			// exceeds the level seen on entry.
			m = rt.freeMemory();
			for (i = 10; i-- > 0;) {
				System.gc();
				Thread.sleep(10);
				Thread.yield();
				if (rt.freeMemory() > m) {
					break;
				}
			}
		} catch (InterruptedException e) {
		}
	}
	//}}

	//{{ load image from jar
	public final Image loadImage(String name)
	{
		Image img;
		int i;
		
		img = null;
		
		// retries only when memory runs out
		for (i = 0; i < 10; i++) {
			try {
				img = Image.createImage(name);
				break;
			} catch (IOException e) {
				break;
			} catch (OutOfMemoryError oom) {
				forceGc();
			}
		}
		
		// A missing resource (IOException) or ten out-of-memory failures in a row both end here
		// with an Error.
		if (img == null) {
			throw new Error();
		}
		
		return img;
	}
	//}}

	//{{ save game data
	public final void saveGame(int type)
	{
		if (type == 0) {
			// Type 0 merges the new score into the score text. Both types append the settings
			// bytes after the UTF string. Record 1 always holds the UTF score text first.
			gameData = SudokuGame.addHighScore(gameData, initials, scoreRecord);
		}
		
		// Record layout: UTF score text followed by the settings bytes, replacing record 1 which
		// loadGameData creates on first run.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(gameData);
			dos.write(SudokuGame.getSettings());
			byte[] b = baos.toByteArray();

			// Opened without create, so the store must already exist; a failure shows the message
			// overlay instead.
			RecordStore recordStore = RecordStore.openRecordStore("Sudoku2", false);
			try {
				recordStore.setRecord(1, b, 0, b.length);
			} finally {
				recordStore.closeRecordStore();
			}
			dos.close();
			baos.close();
		} catch (RecordStoreException e) {
			showMessage("Sudoku game data could not be stored!\n Phone memory might be full.\n\nPress any key!");
		} catch (IOException ie) {
		}
		
		// The score table is always re-rendered in fixed 7-pixel cells at 128 pixels wide so
		// columns line up.
		charSpacing = -7;
		highScoreImage = buildPng(wrapText(gameData, 128, contentHeight), 0, 4, SudokuGame.palette);
	}
	//}}

	//{{ build png image
	private void writeInt(int value, int offset)
	{
		// Big-endian, as PNG requires for lengths, dimensions and CRCs.
		pngBuffer[offset + 3] = (byte)value;
		pngBuffer[offset + 2] = (byte)(value >> 8);
		pngBuffer[offset + 1] = (byte)(value >> 16);
		pngBuffer[offset] = (byte)(value >> 24);
	}

	/**
	 * Computes the PNG CRC-32 over e bytes starting at s (chunk type plus data) and writes it
	 * right after them.
	 */
	private void writeChecksum(int s, int e)
	{
		// Standard reflected CRC: start at all ones, table lookup per byte, final inversion.
		int i, c = 0xffffffff;

		for (i = 0; i < e; i++) {
			// Masking the shifted value to 24 bits stands in for an unsigned shift on the signed
			// int.
			c = crcTable[(c ^ pngBuffer[i + s]) & 0xff] ^ (c >> 8) & 0x00ffffff;
		}
		
		// i equals e after the loop, so the CRC lands directly after the checksummed bytes.
		writeInt(~c, s + i);
	}

	/**
	 * Renders one page of a wrapText result, starting at page-line index start, into a 2-bit
	 * indexed PNG; flags pick alignment, and nextListPos is set to the next page's start or -1
	 * after the last page.
	 */
	public final Image buildPng(Vector lines, int start, int flags, byte[] palette)
	{
		int i, j, k, h, w, wb, hb, y, lineWidth, idatLen, dataEnd, size, s1, s2;
		String line;
		Image newImage;
		
		redrawRequested = true;

		// widest line and total height of the page beginning at start
		w = hb = 0;
		// Entries come in (String, Integer width) pairs, so line n sits at index 2n; a null string
		// ends the page.
		j = start << 1;
		for (i = j; i < lines.size() && lines.elementAt(i) != null; i += 2) {
			k = ((Integer)lines.elementAt(i + 1)).intValue();
			if (k > w) {
				w = k;
			}
			hb += glyphHeight;
		}
		// Four 2-bit pixels per byte, rounded up, plus the filter byte; a 30-pixel line gives 8 +
		// 1 = 9 bytes per row.
		wb = (w + 3 >> 2) + 1; // 2 bits per pixel plus the filter byte of each row
		// 23 bytes of IDAT overhead: length, type, two-byte zlib header, five-byte stored-block
		// header, Adler-32 and CRC.
		idatLen = 23 + wb * hb;
		// The fixed 85 covers signature, IHDR, tRNS, IEND and the PLTE chunk with a 12-byte
		// palette (four RGB entries for 2-bit indices).
		size = 85 + idatLen;
		
		// The buffer is reused across calls and only grows.
		if (pngBuffer == null) {
			pngBuffer = new byte[size];
		} else {
			if (pngBuffer.length < size) {
				pngBuffer = new byte[size];
			}
		}
		
		// signature and IHDR
		writeInt(0x89504e47, 0);
		// Second half of the signature, then the 13-byte IHDR with width and height in pixels.
		writeInt(0x0d0a1a0a, 4);
		writeInt(0x0000000d, 8);
		writeInt(0x49484452, 12);
		writeInt(w, 16);
		writeInt(hb, 20);
		// Bit depth 2, colour type 3 (palette), default compression and filter; the interlace byte
		// follows.
		writeInt(0x02030000, 24);
		pngBuffer[28] = 0x00;
		writeChecksum(12, 17);
		// PLTE
		writeInt(palette.length, 33);
		writeInt(0x504c5445, 37);
		System.arraycopy(palette, 0, pngBuffer, 41, palette.length);
		writeChecksum(37, palette.length + 4);
		// tRNS, the first palette entry is transparent
		h = 33 + (palette.length + 12);
		writeInt(0x00000004, h);
		writeInt(0x74524e53, h + 4);
		// Alpha 0 for palette index 0 and 255 for the other three, so zeroed pixels come out
		// transparent.
		writeInt(0x00ffffff, h + 8);
		writeChecksum(h + 4, 8);
		h += 16;

		// IDAT holding one stored deflate block
		k = wb * hb;
		// Chunk length excludes the length field, type and CRC, hence 12 less than idatLen.
		writeInt(idatLen - 12, h);
		writeInt(0x49444154, h + 4);
		// zlib header followed by a single final stored (uncompressed) block whose LEN is 16 bits,
		// so wb * hb must stay below 65536.
		pngBuffer[h + 8] = 0x78;
		pngBuffer[h + 9] = 0x01;
		// LEN and NLEN are little-endian per deflate, unlike the rest of PNG.
		pngBuffer[h + 10] = 0x01;
		pngBuffer[h + 12] = (byte)(k >> 8);
		pngBuffer[h + 11] = (byte)k;
		pngBuffer[h + 14] = (byte)(~k >> 8);
		pngBuffer[h + 13] = (byte)~k;
		
		// Zeroing makes every row filter byte 0 (None) and every pixel index 0, the transparent
		// colour.
		dataEnd = k + (h + 15);
		for (i = h + 15; i < dataEnd; i++) {
			pngBuffer[i] = 0x00;
		}
		
		k = lines.size();
		y = 0;
		// Only bits 0, 2 and 3 count: 8 right-aligns, 1 centres, anything else (such as 4)
		// left-aligns.
		flags = flags & 0xd;
		
		// Glyph offsets are in 2-bit units: (row start + 1 for the filter byte) times 4, plus the
		// alignment shift in pixels.
		while (j < k) {
			line = (String)lines.elementAt(j++);
			if (line == null) {
				j++;
				break;
			}

			lineWidth = ((Integer)lines.elementAt(j++)).intValue();

			// Right alignment moves the line by its slack w - lineWidth; centring moves it by half
			// that.
			if (flags == 8) {
				drawGlyphs(line, (y * wb + h + 16 << 2) + (w - lineWidth), wb);
			} else if (flags == 1) {
				drawGlyphs(line, (y * wb + h + 16 << 2) + (w - lineWidth >> 1), wb);
			} else {
				drawGlyphs(line, y * wb + h + 16 << 2, wb);
			}

			y += glyphHeight;
		}
		
		// Having consumed every entry means no further page; otherwise j, already past the null
		// pair, halved gives the next page's line index.
		if (j == k) {
			nextListPos = -1;
		} else {
			nextListPos = j >> 1;
		}

		// adler32 of the stored data
		s1 = 1;
		// Adler-32 over the stored bytes as zlib requires, computed after the glyphs are drawn.
		s2 = 0;
		for (i = h + 15; i < dataEnd; i++) {
			s1 = (s1 + (pngBuffer[i] & 0xff)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		// Adler-32 sits just before the chunk CRC; the CRC then covers the type and all data.
		writeInt(s2 << 16 | s1, h + idatLen - 8);
		writeChecksum(h + 4, idatLen - 8);
		h += idatLen;
		writeInt(0x00000000, h);
		writeInt(0x49454e44, h + 4);
		writeChecksum(h + 4, 4);
				
		newImage = null;
		
		// Decoding is retried after garbage collection up to ten times; null is returned if all
		// fail.
		for (i = 0; i < 10; i++) {
			try {
				newImage = Image.createImage(pngBuffer, 0, size);
				break;
			} catch (Exception | OutOfMemoryError e) {
				forceGc();
			}
		}
		
		return newImage;
	}
	//}}

	//{{ draw glyphs to image data
	private void drawGlyphs(String s, int offset, int wb)
	{
		int i, j, k, o, ob;
		int bit, obit;
		int b, v;
		
		for (k = 0; k < s.length(); k++) {
			// Glyph table index: characters start at code 32 and each has an (offset, width) pair.
			i = (s.charAt(k) - 32) << 1;
			// Bytes per glyph row at 2 bits per pixel, e.g. width 6 gives 2.
			b = (glyphOffsets[i + 1] + 3) >> 2;
			obit = offset;
			
			// Fixed pitch: obit is moved by half the empty cell; e.g. a 14-pixel cell and 6-pixel
			// glyph shift it by 4 pixels.
			if (charSpacing < 0) {
				// fixed pitch, glyph centred in its cell
				obit += (-charSpacing - glyphOffsets[i + 1]) >> 1;
				// Left shift that places the glyph at its pixel within the target byte: pixel 2 of
				// a byte gives 8 - 4 = 4.
				bit = 8 - ((obit & 3) << 1);
				offset -= charSpacing;
			} else {
				bit = 8 - ((offset & 3) << 1);
				offset += glyphOffsets[i + 1] + charSpacing;
			}
			
			ob = obit >> 2;
			o = glyphOffsets[i];
			
			// Each glyph row is shifted across byte boundaries; the high byte of the running value
			// is ORed into place so earlier glyphs survive.
			for (i = 0; i < glyphHeight; i++) {
				v = 0;
				for (j = 0; j < b; j++) {
					v <<= 8;
					v |= (glyphBits[o++] & 0xff) << bit;
					pngBuffer[ob + j] |= v >> 8;
				}
				// The spill byte past the glyph row is assigned; glyphs further right, drawn
				// later, OR over it.
				pngBuffer[ob + j] = (byte)v;
				ob += wb;
			}
		}
	}
	//}}

	//{{ add wrapped line to the line vector
	private void addLine(Vector lines, String line, int start, int end, int width)
	{
		StringBuffer theString = new StringBuffer(line.substring(start, end));
		
		// Carriage returns only mark preferred page breaks for wrapText and are stripped from the
		// stored text.
		int ps = 0;
		while (ps < theString.length()) {
			if (theString.charAt(ps) == '\r') {
				theString.deleteCharAt(ps);
			} else {
				ps++;
			}
		}
		
		lines.addElement(theString.toString());
		lines.addElement(new Integer(width));
	}
	//}}

	//{{ wrap text
	public final Vector wrapText(String str, int maxw, int maxh)
	{
		Vector lines;
		int width, i1, i2, j, lastwidth, fh, fb, j2, j3, k, w, length;
		char ch;
		String shortLine;
		
		redrawRequested = true;
		// Result holds alternating String and Integer width entries; a null string with width 0
		// marks a page break.
		lines = new Vector(2, 2);
		j = 0;
		length = str.length();
		width = 0;
		i2 = 0; /* Start index of the current line */
		i1 = 0; /* Last space index in the current line */
		lastwidth = 0;
		fh = glyphHeight;
		j2 = -1; /* Buffer size at the last \r */
		fb = 0;
		j3 = 0;
		
		// i2 is the current line's start, i1 its last space, fh the height used on this page; \r
		// records a fallback page break point (j2 entries, fb resume index, j3 column).
		while (j != length) {
			ch = str.charAt(j++);
			// \r adds no width; it only remembers where a page could end if the page overflows
			// later.
			if (ch == '\r') {
				j2 = lines.size();
				fb = j;
				j3 = j - 1 - i2;
			} else if (ch == '\n') {
				addLine(lines, str, i2, j - 1, width);
				i2 = j;
				i1 = j;
				width = 0;
				lastwidth = 0;
				fh += glyphHeight;
			} else if (ch == '\f') {
				addLine(lines, str, i2, j - 1, width);

				lines.addElement(null);
				lines.addElement(new Integer(0));
				
				i2 = j;
				i1 = j;
				width = 0;
				lastwidth = 0;
				fh = glyphHeight;
				j2 = -1;
			} else {
				// Fixed pitch advances by the cell width; proportional by glyph width plus
				// spacing.
				if (charSpacing < 0) {
					width += -charSpacing;
				} else {
					width += glyphOffsets[((ch - 32) << 1) + 1] + charSpacing;
				}

				// Overflow wraps at the last space: the text is stored up to it and scanning
				// restarts just after it, so the word moves to the next line.
				if (width > maxw) {
					if (charSpacing < 0) {
						addLine(lines, str, i2, i1, width + charSpacing);
					} else {
						addLine(lines, str, i2, i1, lastwidth);
					}
					// Skips the space itself; j is rewound so the carried-over characters are
					// measured again.
					i1++;
					j = i1;
					i2 = i1;
					width = 0;
					lastwidth = 0;
					fh += glyphHeight;
				} else if (ch == ' ') {
					lastwidth = width - (glyphOffsets[((ch - 32) << 1) + 1] + charSpacing);
					i1 = j - 1;
				}
			}

			// A full page ends here; if a \r was seen on this page and the lines after it fit on a
			// fresh page, the page is cut back to that \r instead.
			if (fh > maxh) { // page is full
				// Height of the lines added since the \r, two entries per line.
				k = (lines.size() - j2 >> 1) * glyphHeight;
				if (j2 != -1 && k < maxh) { // end the page at the last \r instead
					// Keeps entries up to the line holding the \r, trims that line at the \r
					// column and re-measures its width glyph by glyph.
					lines.setSize(j2 + 2);
					shortLine = ((String)lines.elementAt(j2)).substring(0, j3);
					lines.setElementAt(shortLine, j2);
					w = 0;
					for (j3 = 0; j3 < shortLine.length(); j3++) {
						char aChar = shortLine.charAt(j3);
						w += glyphOffsets[((aChar - 32) << 1) + 1] + charSpacing;
						lines.setElementAt(new Integer(w), j2 + 1);
					}
					j2 = -1;
					// Scanning resumes right after the \r, so the dropped text flows onto the next
					// page.
					j = fb;
					i2 = fb;
					i1 = fb;
					width = 0;
					lastwidth = 0;
				}
				lines.addElement(null);
				lines.addElement(new Integer(0));
				fh = glyphHeight;
			}
		}

		// Any text left after the last break becomes the final line.
		if (width != 0) {
			lines.addElement(str.substring(i2, length));
			lines.addElement(new Integer(width));
		}
		
		lines.trimToSize();

		return lines;
	}
	//}}

	public final void startIntro()
	{
		// Reuses the splash state with the exit frames; updateSplash ends the application once
		// they have been shown.
		screenState = 0;
		loadIndex = 0;
		nextTick = 0;
		splashFrames = SudokuGame.exitImages;
	}

	private void loadGameData()
	{
		redrawRequested = true;
		
		charSpacing = 1;

		// The \r marks let each instruction sentence start a new page when a page fills.
		helpLines = wrapText("The Sudoku board contains nine 3x3 grids in a square formation.\r Fill empty cells on the Sudoku board with numbers from 1 to 9.\r Each row AND column on the Sudoku board MUST contain all numbers from 1 to 9.\r Each 3x3 grid must also contain ALL numbers.\r The Sudoku board is solved when all numbers are CORRECTLY filled into all empty cells on the board.\r Move around the table with the Arrow keys.\r Enter numbers with the keypad keys 1 to 9.\r Keypad key 0 erases cells.\r Keypad key # for the in-game menu.\r Cheating disables the high score.", screenWidth, contentHeight);
		aboutLines = wrapText("Sudoku Master 2\nProduced by Northwind\nSoftworks Ltd\nwww.northwind.example\n\u00a0 2005 Northwind\nAll Rights Reserved", screenWidth, contentHeight);
		
		// read high scores and settings, or create the record store
		try {
			byte[] b;
			int len;
			// Record 1 holds the UTF score text followed by the settings; a missing store throws
			// and is created below with defaults.
			RecordStore recordStore = RecordStore.openRecordStore("Sudoku2", false);
			b = new byte[recordStore.getRecordSize(1)];
			recordStore.getRecord(1, b, 0);
			recordStore.closeRecordStore();

			ByteArrayInputStream inputBytes = new ByteArrayInputStream(b);
			DataInputStream in = new DataInputStream(inputBytes);
			gameData = in.readUTF();
			// The byte after the UTF text is taken as a count; that many bytes go into data from
			// index 1, leaving index 0 zero, and the array goes to setSettings.
			len = in.readByte();
			byte[] data = new byte[len + 1];
			in.read(data, 1, len);
			SudokuGame.setSettings(data);
			in.close();
			inputBytes.close();
		} catch (RecordStoreException rse) {
			// First run: default scores and current settings are written as the first record of a
			// new store, giving it record ID 1.
			gameData = SudokuGame.defaultHighScores();
			
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(gameData);
				dos.write(SudokuGame.getSettings());
				byte b[] = baos.toByteArray();
				
				RecordStore recordStore = RecordStore.openRecordStore("Sudoku2", true);
				try {
					recordStore.addRecord(b, 0, b.length);
				} finally {
					recordStore.closeRecordStore();
				}
				dos.close();
				baos.close();
			} catch (RecordStoreException e) {
			} catch (IOException ie) {
			}
		} catch (IOException ioe) {
		}

		// Bars start hidden (-1) and unlocked, so the title screen set up by currentScreen 6 shows
		// without a closing animation.
		loadResources();

		menuOffset = 0;
		topSel = -1;
		topNext = -1;
		bottomSel = -1;
		bottomNext = -1;
		menuStartTime = System.currentTimeMillis();
		inputLocked = false;
	}

	/**
	 * Builds the main menu list and reloads the menu images, which releaseImages drops before a
	 * game starts.
	 */
	private void loadResources()
	{
		boolean hasSavedGame;
		int i, j;

		menuItems = menuTable;

		hasSavedGame = false;
		try {
			RecordStore recordStore = RecordStore.openRecordStore("Sudoku2", false);
			// A second record longer than one byte counts as a saved game that can be resumed.
			if (recordStore.getNumRecords() >= 2 && recordStore.getRecordSize(2) > 1) {
				hasSavedGame = true;
			}
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		// The menu table holds exactly one Resume row (action 18), so the filtered copy is three
		// ints shorter.
		if (!hasSavedGame) {
			int[] tempCopy = menuItems;
			menuItems = new int[tempCopy.length - 3];
			j = 0;
			for (i = 0; i < tempCopy.length; i += 3) { // Add entries except resume
				if (tempCopy[i + 1] != 18) { // 18 = Resume Game
					menuItems[j++] = tempCopy[i + 0];
					menuItems[j++] = tempCopy[i + 1];
					menuItems[j++] = tempCopy[i + 2];
				}
			}
		}

		// The score table here is 96 pixels wide in fixed 7-pixel cells; saveGame rebuilds it at
		// 128.
		charSpacing = -7;
		highScoreImage = buildPng(wrapText(gameData, 96, contentHeight), 0, 4, SudokuGame.palette);

		charSpacing = 1;
		// One label per line, so row n of this image is the label menuTable and the bars refer to:
		// 0 Instructions, 1 the title text, 5 Press any key, 6 Next page, 10 Click to choose.
		listImage = buildPng(wrapText("Instructions\nSudoku Master 2\nHigh Scores\nBoard Skins\nNew Game\nPress any key\nNext page\nExit Game\nAbout\nResume Game\nClick to choose", 96, 128), 0, 1, SudokuGame.palette);
		backgroundImage = loadImage("/Sudoku/w96/pcg/bkg.png");
		bgImage1 = loadImage("/Sudoku/w96/pcg/bkg1.png");
		bgImage2 = loadImage("/Sudoku/w96/pcg/bkg2.png");
		buttonImage = loadImage("/Sudoku/w96/pcg/button.png");
		titleImage = loadImage("/Sudoku/w96/pcg/title.png");
		gameOverImage = loadImage("/Sudoku/w96/pcg/gameover.png");
		
		forceGc();

		frameDelayMs = 50;
		
		listOffset = 0;
		listTarget = 0;
		listIndex = 0;
		listMoveTime = 0;
	}

	/**
	 * Drops the menu images and the splash image before a game is created, and collects.
	 */
	private void releaseImages()
	{
		highScoreImage = null;
		listImage = null;
		backgroundImage = null;
		bgImage1 = null;
		bgImage2 = null;
		titleImage = null;
		gameOverImage = null;
		splashImage = null;
		hintImage = null;
		forceGc();
	}

	/**
	 * Starts closing the bars: after the close drawBoardMenu switches to screen and reopens with
	 * the given bar labels (-1 hides a bar); delay sets nextTick, and input stays locked until the
	 * bars are open again.
	 */
	private void setTimedScreen(long delay, int screen, int topItem, int bottomItem)
	{
		nextTick = System.currentTimeMillis() + delay;
		pendingScreen = screen;
		menuDir = -1;
		topNext = topItem;
		bottomNext = bottomItem;
		menuStartTime = System.currentTimeMillis();
		inputLocked = true;
	}

	//{{ show confirmation box
	public final void showMessage(String message)
	{
		charSpacing = 1;
		// While messageImage is set, paint shows only it until a key is newly pressed.
		messageImage = buildPng(wrapText(message, screenWidth, screenHeight), 0, 1, SudokuGame.palette);
	}
	//}}

	//{{ update splash image
	private void updateSplash()
	{
		// Each frame is held 2000 ms, the last one 1500 ms.
		if (nextTick < System.currentTimeMillis()) {
			// Intro frames lead into the menu with a 3000 ms deadline for the first title screen;
			// the exit frames end the application.
			if (loadIndex >= splashFrames.length) {
				if (splashFrames == SudokuGame.introImages) {
					screenState = 1;
					loadGameData();
					nextTick = System.currentTimeMillis() + 2000 + 1000;
					return;
				} else {
					midlet.EndApp();
					return;
				}
			}
			splashImage = loadImage(splashFrames[loadIndex]);
			loadIndex++;
			// Only one splash image is loaded at a time, replacing the previous one.
			nextTick = System.currentTimeMillis() + 2000;
			if (loadIndex >= splashFrames.length)
				nextTick -= 500;
		}
		
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
	//}}

	//{{ update screen
	public final void paint(Graphics g)
	{
		int i, x, y;
		
		// Shifts the key pipeline under the canvas lock so key events cannot land between the
		// three assignments.
		synchronized (canvas) {
			inputSeen = true;
			keysPrev = keysDown;
			keysDown = keysNow;
			keysNow = keysQueued;
		}
		// Keys are still shifted while hidden so stale presses do not fire later.
		if (!canvas.isShown()) {
			return;
		}
		
		screenHeight = canvas.getHeight();
		screenWidth = canvas.getWidth();
		// Dimensions are read each frame so layout follows canvas size changes.
		contentHeight = screenHeight - (menuMargin << 1);

		graphics = g;

		// The message overlay pre-empts every other screen.
		if (messageImage != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(messageImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			if ((keysDown & ~keysPrev) != 0) {
				messageImage = null;
			}
			return;
		}

		// States: 0 splash, 1 menu screens, 2 game, 11 name entry, 14 game setup, 15 after game
		// end, 16 after leaving the game from the popup, 17 pause popup.
		switch (screenState) {
		case 0:
			updateSplash();
			break;
		case 1:
			drawBoardMenu();
			break;
		case 2:
			// A fresh menu key opens the pause popup unless the game is busy; the cursor starts on
			// Continue.
			if ((keysDown & ~keysPrev & KEY_MENU) != 0 && !busy) {
				pauseStartTime = System.currentTimeMillis();
				popupCursor = popupImage.getHeight() - (glyphHeight << 1);
				game.setPaused(true);
				screenState = 17;
				break;
			}

			i = game.paint(graphics);

			// Game result codes 10 and 12 end the game. scoreRecord is non-null only when the score
			// qualifies for the table.
			if (i == 10 || i == 12) {
				// The game object is dropped before the reload in state 15, so a Loading page is
				// drawn this frame.
				scoreRecord = game.checkHighScore(gameData);
				game.release();
				popupImage = null;
				popupBackground = null;
				popupMenuImage = null;
				game = null;
				charSpacing = 1;
				listImage = buildPng(wrapText("Loading...", 96, contentHeight), 0, 1, SudokuGame.palette);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(listImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				// State 15 reloads the menu next frame, then goes to name entry or the game-over
				// screen.
				screenState = 15;
			}
			break;
		case 11:
			handleNameEntry();
			break;
		case 14:
			// Game setup happens one frame after the Loading page so that page is visible first.
			game.init();
			charSpacing = 1;
			popupBackground = loadImage("/Sudoku/w96/pcg/popup.png");
			popupMenuImage = loadImage("/Sudoku/w96/pcg/popupm.png");
			popupImage = buildPng(wrapText("Cheat\nReset level\nSolve board\nBoard status\nContinue\nExit to menu", 96, 65), 0, 0x4, SudokuGame.palette);
			screenState = 2;
			break;
		case 15:
			redrawRequested = true;
			forceGc();
			loadResources();
			// A non-null scoreRecord means the score made the table, so initials are asked for.
			if (scoreRecord != null) {
				charSpacing = 0;
				promptImage = buildPng(wrapText("Enter your\n initials:", 96, contentHeight),
				0, 4, SudokuGame.palette);
				initials = "";
				listOffset = 0;
				listMoveTime = 0;
				charSpacing = -14;
				// Fixed 14-pixel cells, eight to a row; the first two cells act as delete and done
				// in handleNameEntry, and selection starts on cell 2.
				wheelImage = buildPng(wrapText("\u009e\u009dABCDEF\nGHIJKLMN\nOPQRSTUV\nWXYZ\u00c5\u00c4\u00d6\u00a3\n$@^-!?*+", 128, contentHeight), 0, 4, SudokuGame.palette);
				wheelSel = 2;
				wheelTarget = 2;
				screenState = 11;
			} else {
				screenState = 1;
				// The closing animation is skipped: currentScreen is switched at once and the bars
				// open from fully closed.
				setTimedScreen(10000, 10, -1, -1);
				currentScreen = pendingScreen;
				topSel = topNext;
				bottomSel = bottomNext;
				menuOffset = -menuMargin;
				menuDir = 1;
			}
			break;
		case 16:
			redrawRequested = true;
			forceGc();
			loadResources();
			screenState = 1;
			setTimedScreen(10000, 1, 1, -1);
			currentScreen = pendingScreen;
			topSel = topNext;
			bottomSel = bottomNext;
			menuOffset = -menuMargin;
			menuDir = 1;
			break;
		case 17:
			// The game is drawn under the popup so the board stays visible while paused.
			game.paint(graphics);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			x = (screenWidth - popupBackground.getWidth()) >> 1;
			y = (screenHeight - popupBackground.getHeight()) >> 1;
			graphics.drawImage(popupBackground,
				x,
				y,
				Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(popupMenuImage,
				x,
				y + 6 + popupCursor,
				Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(popupImage,
				x + 8,
				y + 7,
				Graphics.TOP | Graphics.LEFT);
			// Down and up wrap between the first and last popup rows, one glyph height per row.
			if ((keysDown & ~keysPrev & KEY_DOWN) != 0) {
				if (popupCursor == popupImage.getHeight() - glyphHeight) {
					popupCursor = 0;
				} else {
					popupCursor += glyphHeight;
				}
			}
			if ((keysDown & ~keysPrev & KEY_UP) != 0) {
				if (popupCursor == 0) {
					popupCursor = popupImage.getHeight() - glyphHeight;
				} else {
					popupCursor -= glyphHeight;
				}
			}
			// Any confirm ends the pause, so the paused span is credited back to lastTickTime.
			if ((keysDown & ~keysPrev & KEY_FIRE) != 0) {
				lastTickTime += System.currentTimeMillis() - pauseStartTime;
				// Cursor on the last row leaves the game; the Loading page is drawn and state 16
				// reloads the menu next frame.
				if (popupCursor == popupImage.getHeight() - glyphHeight) {
					// last entry: exit to menu
					game.release();
					popupImage = null;
					popupBackground = null;
					popupMenuImage = null;
					game = null;
					charSpacing = 1;
					listImage = buildPng(wrapText("Loading...", 96, contentHeight), 0, 1, SudokuGame.palette);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.drawImage(listImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					screenState = 16;
				} else {
					// second to last entry is Continue
					if (popupCursor != popupImage.getHeight() - (glyphHeight << 1))
						game.menuAction(popupCursor / glyphHeight);
					// Rows above Continue pass their index to menuAction, e.g. the cursor at 2 *
					// glyphHeight gives action 2; Continue itself only unpauses.
					game.setPaused(false);
					screenState = 2;
				}
			}
			break;
		default:
			break;
		}
	}
	//}}

	//{{ draw tiled scrolling background
	public final void drawTiledBackground(Image img, int top, int bottom)
	{
		int w;
		int h;
		int x;
		int y;
		
		w = img.getWidth();
		h = img.getHeight();
		graphics.setClip(0, top, screenWidth, bottom - top);
		// First tile row starts at the tile boundary at or above top, shifted by the scroll; e.g.
		// tile height 16, scrollY 5, top 20 starts at 5 so row 21 covers top.
		for (y = -(h - scrollY) + top / h * h; y < bottom; y += h) {
		    for (x = -scrollX; x < screenWidth; x += w) {
				graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	//}}

	//{{ handle name entry
	private void handleNameEntry()
	{
		int width;
		int rowOffset;
		int x;
		int y;
		int charInd;
		
		// Matches the 14-pixel cells the wheel image was built with.
		width = 14; // Width of each character on the wheel

		// The wheel slides 5 pixels per frame toward wheelTarget; a gap of more than one means the
		// target wrapped around, so the slide goes the short way.
		if (wheelTarget - wheelSel == 1 || wheelSel - wheelTarget > 1) {
			listOffset += 5;
			if (listOffset >= width) {
				wheelSel = wheelTarget;
				listOffset = 0;
			}
		} else if (wheelSel - wheelTarget == 1 || wheelTarget - wheelSel > 1) {
			listOffset -= 5;
			if (listOffset <= -width) {
				wheelSel = wheelTarget;
				listOffset = 0;
			}
		}

		// The background keeps scrolling under the name entry.
		scrollX++;
		scrollY++;
		scrollX %= backgroundImage.getWidth();
		scrollY %= backgroundImage.getHeight();
		drawTiledBackground(backgroundImage, 0, screenHeight);
		
		// Centres the stack of game-over image, prompt, entered initials and wheel row.
		int yPosition = screenHeight - (glyphHeight * 3) - 8 - 19 - promptImage.getHeight() >> 1;
		graphics.drawImage(gameOverImage, screenWidth >> 1, yPosition, Graphics.HCENTER | Graphics.TOP);
		yPosition += 21;
		graphics.drawImage(promptImage, screenWidth >> 1, yPosition, Graphics.HCENTER | Graphics.TOP);
		yPosition += promptImage.getHeight() + 2;
		yPosition += glyphHeight + 2;
		if (hintImage != null)
			graphics.drawImage(hintImage, screenWidth >> 1, yPosition, Graphics.HCENTER | Graphics.VCENTER);
		yPosition += glyphHeight + 1;

		// frame around the selected wheel character
		graphics.setColor((colorR << 16) | (colorR << 8) | colorR);
		graphics.setClip(0, yPosition - 2, screenWidth, glyphHeight + 4);
		graphics.drawRect(((screenWidth - width) >> 1) - 1, yPosition - 2, width + 1, glyphHeight + 2);
		graphics.drawRect((screenWidth - width) >> 1, yPosition - 1, width - 1, glyphHeight);
		graphics.drawRect(((screenWidth - width) >> 1) + 1, yPosition, width - 3, glyphHeight - 2);
		graphics.setClip(0, yPosition, screenWidth, glyphHeight);
		
		y = 0;
		// Rows of the wheel image are laid end to end: moving x by a whole image width moves y by
		// one row, so wheelSel's cell lands in the centre frame.
		x = ((screenWidth - width) >> 1) - wheelSel * width;
		
		// y counts rows passed; it is wrapped into the image height below.
		while (x < 0) {
			x += wheelImage.getWidth();
			y += glyphHeight;
		}
		
		while (x > 0) {
			x -= wheelImage.getWidth();
			y -= glyphHeight;
		}
		
		if (y < 0) {
			y += wheelImage.getHeight();
		}
		// Draws row after row to the right until the screen is covered, each offset by the slide
		// listOffset.
		for (x = x - listOffset; x < screenWidth; x += wheelImage.getWidth()) {
			rowOffset = y % wheelImage.getHeight();
			graphics.drawImage(wheelImage, x, yPosition - rowOffset, Graphics.TOP | Graphics.LEFT);
			y = rowOffset;
			y += glyphHeight;
		}

		// The frame colour pulses grey, bouncing between 0 and 255 four steps at a time.
		colorR += stepR << 2;
		if (colorR < 0 || colorR > 255) {
			stepR = -stepR;
			colorR += stepR << 2;
		}

		// Total cells, used to wrap the target; five rows of eight cells give 40.
		charInd = (wheelImage.getWidth() / width) * (wheelImage.getHeight() / glyphHeight);
		// Left and right are level-triggered but only act when no slide is under way, so holding a
		// key steps one cell per slide.
		if ((keysDown & KEY_LEFT) != 0) {
			if (listOffset == 0) {
				wheelTarget--;
				if (wheelTarget == -1) {
					wheelTarget = charInd - 1;
				}
			}
		} else if ((keysDown & KEY_RIGHT) != 0 && listOffset == 0) {
			wheelTarget++;
			if (wheelTarget == charInd) {
				wheelTarget = 0;
			}
		}
		if ((keysDown & ~keysPrev & KEY_FIRE) != 0) {
			// Cell 1 finishes: initials are left-padded with spaces to three characters, saved,
			// and the high score screen opens.
			if (wheelSel == 1) {
				// done: store the score and show the high score list
				hintImage = null;
				// e.g. "AB" becomes " AB".
				while (initials.length() < 3)
					initials = new StringBuffer().append(" ").append(initials).toString();
				wheelImage = null;
				promptImage = null;
				saveGame(0);
				screenState = 1;
				setTimedScreen(10000, 3, 2, 5);
				menuOffset = -menuMargin;
				menuDir = 1;
				currentScreen = pendingScreen;
				topSel = topNext;
				bottomSel = bottomNext;
				forceGc();
				nextTick = System.currentTimeMillis() + 10000;
				return;
			} else if (wheelSel == 0) {
				// delete the last character
				if (initials.length() > 1) {
					initials = initials.substring(0, initials.length() - 1);
					hintImage = buildPng(wrapText(initials, 96, contentHeight), 0, 4, SudokuGame.palette);
				} else {
					initials = "";
					hintImage = null;
				}
			} else if (initials.length() < 3) {
				// Adds one per completed row to skip the newline in the source string; cell 10
				// gives 10 * 14 / 112 = 1, so index 11, the letter I.
				charInd = wheelSel * width / wheelImage.getWidth() + wheelSel;
				initials = new StringBuffer().append(initials).append(
					"\u009e\u009dABCDEF\nGHIJKLMN\nOPQRSTUV\nWXYZ\u00c5\u00c4\u00d6\u00a3\n$@^-!?*+".substring(charInd, charInd + 1)).toString();
				charSpacing = -10;
				hintImage = buildPng(wrapText(initials, 96, contentHeight), 0, 4, SudokuGame.palette);
			}
		}
	}
	//}}

	//{{ draw board menu, showing the top and bottom bars and the main screen
	private void drawBoardMenu()
	{
		int h, top, bottom, avail, m, clipTop, clipBottom, i, n, x;
		long ms;

		// Bars close over 500 ms (menuDir -1) or open over 500 ms (menuDir 1); with 12-pixel bars,
		// 250 ms into a close gives offset -6.
		ms = System.currentTimeMillis() - menuStartTime;
		if (menuDir < 0) {
			// Opening clamps at 0 and then unlocks input.
			menuOffset = (-menuMargin * (int)ms) / 500;
			if (menuOffset < -menuMargin) {
				menuOffset = -menuMargin;
			}
		} else if (menuDir > 0) {
			menuOffset = -menuMargin - (-menuMargin * (int)ms / 500);
			if (menuOffset >= 0) {
				menuOffset = 0;
				menuDir = 0;
				inputLocked = false;
			}
		}

		// Fully closed: first frame ends the close, next frame swaps in the pending screen and
		// starts opening.
		if (menuOffset == -menuMargin) {
			if (menuDir == 0) {
				// closed: switch to the pending screen and open again
				menuStartTime = System.currentTimeMillis();
				topSel = topNext;
				bottomSel = bottomNext;
				menuDir = 1;
				currentScreen = pendingScreen;
				hintImage = null;
				if (pendingScreen == 9) { // About
					charSpacing = 1;
					hintImage = buildPng(aboutLines, listPos, 1, SudokuGame.palette);
					listPos = nextListPos;
					// A deadline beyond ten seconds means the page was opened by selection, so the
					// bottom bar shows Next page (row 6) or, on the last page, Press any key (row
					// 5); timer-driven pages instead get a fresh ten-second deadline.
					if (nextTick > System.currentTimeMillis() + 10000) {
						if (listPos < 0) {
							bottomSel = 5;
						} else {
							bottomSel = 6;
						}
					} else {
						nextTick = System.currentTimeMillis() + 10000;
					}
				} else if (pendingScreen == 5) { // Instructions
					charSpacing = 1;
					hintImage = buildPng(helpLines, listPos, 1, SudokuGame.palette);
					listPos = nextListPos;
					if (nextTick > System.currentTimeMillis() + 10000) {
						if (listPos < 0) {
							bottomSel = 5;
						} else {
							bottomSel = 6;
						}
					} else {
						nextTick = System.currentTimeMillis() + 10000;
					}
				} else if (pendingScreen == 13) { // Difficulty
					charSpacing = 1;
					listOffset = 0;
					listTarget = 0;
					listIndex = 0;
					listMoveTime = 0;
					listImage = buildPng(wrapText("Choose difficulty\nYellow belt\nGreen belt\nBlue belt\nBrown belt\nBlack belt", 128, 128), 0, 1, SudokuGame.palette);
					menuItems = SudokuGame.difficultyMenu;
				}
			} else if (menuDir < 0) {
				menuDir = 0;
			}
		}
		// The bar line colour comes from the RGB cycle updated at the end of this method.
		graphics.setColor((colorR << 16) | (colorG << 8) | colorB);

		top = 0;
		bottom = screenHeight;
		// Top and bottom are the inner edges of the bars; a hidden bar leaves that edge at the
		// screen border.
		if (topSel != -1) {
			top = menuOffset + menuMargin;
		}
		if (bottomSel != -1) {
			bottom = screenHeight - (menuMargin + menuOffset);
		}

		// Content is revealed from the middle outward in step with the bars: half open bars show
		// about half of the space between them.
		avail = bottom - 1 - (top + 1);
		m = avail * (menuOffset + menuMargin) / menuMargin;
		clipTop = top + (avail - m >> 1);
		clipBottom = clipTop + m + 1;
		if (m != 0) {
			clipBottom++;
		}
		
		scrollX++;
		scrollY++;
		scrollX %= backgroundImage.getWidth();
		scrollY %= backgroundImage.getHeight();
		drawTiledBackground(backgroundImage, top, bottom);

		if (currentScreen == 1 || currentScreen == 13) {
			// Band half-height grows from 0 to 7 pixels as the top bar opens.
			i = top * 7 / menuMargin; // Background band grows while the bars open
			drawTiledBackground(bgImage2, (screenHeight >> 1) - i, (screenHeight >> 1) + i);
			
			graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);

			h = buttonImage.getHeight() + 2;

			// A move scrolls the list from listIndex to listTarget over 275 ms per step; with
			// 20-pixel buttons, 137 ms into a one-step move gives 9 pixels.
			if (listMoveTime != 0) {
				m = h * (listTarget - listIndex);
				// n is the target offset for the elapsed time; i is the step needed from the
				// current offset.
				n = (int)(m * (System.currentTimeMillis() - listMoveTime) / 275);
			
				i = n - listOffset;
				
				n = menuItems.length / 3 - 1; // Number of list item entries - 1
				
				if (listIndex < listTarget) {
					listOffset += i;
					if (listOffset >= m) {
						listIndex = listTarget;
						nextTick = System.currentTimeMillis() + 10000;

						// Holding the key chains straight into the next step, keeping the
						// overshoot so motion stays smooth; wrapping from the last item goes to 0
						// and vice versa.
						if ((keysDown & KEY_DOWN) != 0) {
							listMoveTime = System.currentTimeMillis();
							if (listTarget < n) {
								listTarget++;
							} else {
								listTarget = 0;
							}
							listOffset -= m; // Keep scrolling while the key is held
						} else {
							listOffset = 0;
							listMoveTime = 0;
						}
					}
				} else if (listIndex > listTarget) {
					listOffset += i;
					if (listOffset <= m) {
						listIndex = listTarget;
						nextTick = System.currentTimeMillis() + 10000;

						if ((keysDown & KEY_UP) != 0) {
							listMoveTime = System.currentTimeMillis();
							if (listTarget > 0) {
								listTarget--;
							} else {
								listTarget = n;
							}
							listOffset -= m; // Keep scrolling while the key is held
						} else {
							listOffset = 0;
							listMoveTime = 0;
						}
					}
				}
			}

			if (clipBottom != clipTop) {
				// The selected item is centred vertically; others are spaced h pixels apart.
				i = (screenHeight >> 1) - listIndex * h - listOffset;
				
				for (x = 0; x < menuItems.length; x += 3) {
					if (i + (h >> 1) > clipTop) {
						if (i - (h >> 1) >= clipBottom) {
							break;
						}
						graphics.drawImage(buttonImage, screenWidth >> 1, i, Graphics.HCENTER | Graphics.VCENTER);
					}
					i += h;
				}

				// Labels are centred on their buttons, glyphHeight / 2 above the centre line.
				i = (screenHeight >> 1) - listIndex * h - listOffset - (glyphHeight >> 1);

				for (x = 0; x < menuItems.length; x += 3) {
					if (i + glyphHeight > clipTop) {
						if (i >= clipBottom) {
							break;
						}

						// The clip shows exactly one label row, cut at the reveal edges while the
						// bars move.
						if (i + glyphHeight > clipBottom) {
							graphics.setClip(0, i, screenWidth, clipBottom - i);
						} else if (i < clipTop) {
							graphics.setClip(0, clipTop, screenWidth, glyphHeight + i - clipTop);
						} else {
							graphics.setClip(0, i, screenWidth, glyphHeight);
						}
						// Shifting listImage up by the label row puts that row in the clip window.
						graphics.drawImage(listImage, screenWidth >> 1, i - menuItems[x] * glyphHeight, Graphics.HCENTER | Graphics.TOP);
					}
					i += h;
				}
			}

			if (!inputLocked) {
				n = menuItems.length / 3 - 1; // Number of list item entries - 1
				
				// Arrows only start a move when the list is at rest, and every move pushes back
				// the idle timeout.
				if ((keysDown & KEY_UP) != 0 && listTarget == listIndex) {
					nextTick = System.currentTimeMillis() + 10000;
					listMoveTime = System.currentTimeMillis();
					if (listTarget > 0) {
						listTarget--;
					} else {
						listTarget = n;
					}
				} else if ((keysDown & KEY_DOWN) != 0 && listTarget == listIndex) {
					nextTick = System.currentTimeMillis() + 10000;
					listMoveTime = System.currentTimeMillis();
					if (listTarget < n) {
						listTarget++;
					} else {
						listTarget = 0;
					}
				}

				// menuItems rows are (label row, action, bottom bar row); the action also serves
				// as the next screen number.
				if ((keysDown & ~keysPrev & KEY_FIRE) != 0) {
					n = menuItems[listIndex * 3 + 1];
					// Actions 7 (New Game) and 18 (Resume) are handled below; others open their
					// screen, except 13, a chosen difficulty, which starts a game with the level
					// in the third column.
					if (n != 7 && n != 18) {
						if (n == 13) { // difficulty chosen, start a new game
							redrawRequested = true;
							screenState = 14;
							listImage = buildPng(wrapText("Loading...", 96, contentHeight), 0, 1, SudokuGame.palette);
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							graphics.drawImage(listImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
							releaseImages();
							frameDelayMs = 50;
							game = new SudokuGame(this, screenWidth, screenHeight, 1, menuItems[listIndex * 3 + 2]);
							return;
						}
						if (n == 8) { // Exit Game
							startIntro();
						} else if (n == 4) { // Board Skins
							listPos = 0;
							// 604800000 ms is seven days, so a selected screen does not time out;
							// the top bar shows the chosen item's own label.
							setTimedScreen(604800000, n, menuItems[listIndex * 3], menuItems[listIndex * 3 + 2]);
							SudokuGame.startSkinSelection();
						} else {
							listPos = 0;
							setTimedScreen(604800000, n, menuItems[listIndex * 3], menuItems[listIndex * 3 + 2]);
						}
					} else {
						if (n == 18) { // Resume Game
							redrawRequested = true;
							screenState = 14;
							charSpacing = 1;
							listImage = buildPng(wrapText("Loading...", 128, contentHeight), 0, 1, SudokuGame.palette);
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							graphics.drawImage(listImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
							releaseImages();
							if (n == 18) {
								game = new SudokuGame(this, screenWidth, screenHeight, 1, -1);
							} else {
								game = new SudokuGame(this, screenWidth, screenHeight, 1, 0);
							}
							frameDelayMs = 50;
							return;
						}
						// New Game: choose the difficulty first
						listPos = 0;
						// New Game shows the difficulty list with bar row 0, which in that list
						// image reads Choose difficulty.
						setTimedScreen(604800000, 13, 0, -1);
					}
				} else if (nextTick < System.currentTimeMillis() && currentScreen != 13) { // 13 is Difficulty
					listPos = 0;
					setTimedScreen(5500, 6, -1, -1); // 6 is the title screen
				}
			}
		} else if (currentScreen == 6) { // Title
			graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
			graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Input is ignored while the bars are moving.
			if (!inputLocked) {
				if ((keysDown & ~keysPrev) != 0) {
					splashImage = null;
					setTimedScreen(10000, 1, 1, -1); // menu
				} else if (nextTick < System.currentTimeMillis()) {
					// splashImage still holds the last intro frame on the first visit, so the
					// first timeout goes to the menu and later ones to the instructions.
					if (splashImage == null) {
						setTimedScreen(10000, 5, 0, 5); // instructions
					} else {
						splashImage = null;
						setTimedScreen(10000, 1, 1, -1); // menu
					}
				}
			}
		} else if (currentScreen == 5 || currentScreen == 9) { // Instructions or About
			graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
			graphics.drawImage(hintImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			if (!inputLocked) {
				if ((keysDown & ~keysPrev) != 0) {
					// A key leaves for the menu on the last page or on timer-driven pages
					// (deadline within ten seconds); selected pages turn to the next page.
					if (listPos == -1 || nextTick < System.currentTimeMillis() + 10000) {
						setTimedScreen(10000, 1, 1, -1); // menu
					} else {
						setTimedScreen(604800000, currentScreen, topSel, bottomSel); // next page
					}
				} else if (nextTick < System.currentTimeMillis()) {
					// Timer-driven pages advance every 5.5 seconds and hand over to the high
					// scores after the last one.
					if (listPos == -1) {
						setTimedScreen(5500, 3, 2, 5); // high scores
					} else {
						setTimedScreen(5500, currentScreen, topSel, bottomSel); // next page
					}
				}
			}
		} else if (currentScreen == 3) { // High scores
			graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
			graphics.drawImage(highScoreImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

			if (!inputLocked) {
				if ((keysDown & ~keysPrev) != 0) {
					setTimedScreen(10000, 1, 1, -1); // menu
				} else if (nextTick < System.currentTimeMillis()) {
					setTimedScreen(10000, 1, 1, -1); // menu
				}
			}
		} else if (currentScreen == 10) { // Game over
			graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
			graphics.drawImage(gameOverImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

			if (!inputLocked) {
				if ((keysDown & ~keysPrev) != 0) {
					setTimedScreen(10000, 1, 1, -1); // menu
				} else if (nextTick < System.currentTimeMillis()) {
					setTimedScreen(10000, 1, 1, -1); // menu
				}
			}
		} else if (currentScreen == 4) { // Board Skins
			if (!inputLocked) {
				SudokuGame.paintSkins(graphics);
				if ((keysDown & ~keysPrev & KEY_FIRE) != 0) {
					saveGame(1);
					setTimedScreen(10000, 1, 1, -1); // menu
					SudokuGame.endSkinSelection();
				}
			}
		}

		// Each channel bounces between 0 and 255 at its own rate, so the bar colour drifts.
		colorR += stepR;
		colorG += stepG;
		colorB += stepB;
		if (colorR < 0 || colorR > 255) {
			stepR = -stepR;
			colorR += stepR;
		}
		if (colorG < 0 || colorG > 255) {
			stepG = -stepG;
			colorG += stepG;
		}
		if (colorB < 0 || colorB > 255) {
			stepB = -stepB;
			colorB += stepB;
		}

		// top bar
		if (topSel != -1 && top != 0) {
			drawTiledBackground(bgImage1, 0, top + 1);
			graphics.drawLine(0, top, screenWidth, top);
			// The top bar label slides with the bar; the clip is clamped so it never starts above
			// the screen.
			x = menuOffset + menuBase;
			m = x;
			i = x + glyphHeight;
			if (i >= 0) {
				if (m < 0) {
					m = 0;
				}
				graphics.setClip(0, m, screenWidth, i - m);
				graphics.drawImage(listImage, screenWidth >> 1, x - topSel * glyphHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}

		// bottom bar
		if (bottomSel != -1 && bottom != screenHeight) {
			drawTiledBackground(bgImage1, bottom - 1, screenHeight);
			graphics.drawLine(0, bottom - 1, screenWidth, bottom - 1);
			// The bottom bar label is clipped at the screen bottom while the bar slides in.
			x = bottom + menuBase;
			i = x + glyphHeight;
			if (x < screenHeight) {
				if (i > screenHeight) {
					i = screenHeight;
				}
				graphics.setClip(0, x, screenWidth, i - x);
				graphics.drawImage(listImage, screenWidth >> 1, x - bottomSel * glyphHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
	//}}

	private int[] crcTable = new int[256];
	/**
	 * Pairs of (start offset in glyphBits, pixel width) per character from code 32.
	 */
	private short[] glyphOffsets;
	/**
	 * Pixel height of every glyph and of each text line in built images.
	 */
	public static short glyphHeight;
	private byte[] glyphBits;
	
	/**
	 * 0 when the bars are fully open, -menuMargin when fully closed.
	 */
	private int menuOffset;
	/**
	 * -1 closing, 1 opening, 0 at rest.
	 */
	private int menuDir;
	/**
	 * Bar height in pixels, set in the constructor from the font height.
	 */
	private int menuMargin;
	private int menuBase = 1;
	private long menuStartTime;
	
	/**
	 * Screen shown between the bars: 1 main menu, 3 high scores, 4 board skins, 5 instructions, 6
	 * title, 9 about, 10 game over, 13 difficulty.
	 */
	private int currentScreen = 6;
	private int pendingScreen = 6;
	private int topSel;
	private int bottomSel;
	private int topNext;
	private int bottomNext;
	/**
	 * RGB channels cycled by drawBoardMenu; colorR is also pulsed by handleNameEntry.
	 */
	private int colorR;
	private int colorG;
	private int colorB;
	private int stepR = 3;
	private int stepG = 5;
	private int stepB = 6;
	// label row in the menu text image, action, bottom bar item
	private static final int[] menuTable =
{
	 9, 18, 0xffffffff, /*  Resume Game */
	 4,  7, 0xffffffff,	/*  New Game */
	 0,  5,         5,	/*  Instructions */
	 2,  3,	        5,  /*  High Scores */
	 3,  4,        10,  /*  Board Skins */
	 8,  9,         5,  /*  About */
	 7,  8, 0xffffffff,	/*  Exit Game */
};
	/**
	 * Active list in (label row, action, bottom bar row) triples; either menuTable without Resume
	 * or the difficulty list.
	 */
	private int[] menuItems;

	private Image messageImage = null;

	private Vector aboutLines;
	private Vector helpLines;
	private String initials;
	/**
	 * Non-null only when the last game's score qualifies for the table.
	 */
	private String scoreRecord;
	private String gameData;

	/**
	 * Set by slow work so run leaves that frame out of the frame average.
	 */
	private boolean redrawRequested;
	/**
	 * True suspends the render loop in run.
	 */
	private boolean visible = false;
	public boolean running = true;

	/**
	 * Frame budget in milliseconds used by run's pacing.
	 */
	private long frameDelayMs;
	
	/**
	 * Dispatch value read by paint; the game can read it as it is public.
	 */
	public int screenState = 0;
	/**
	 * Deadline in milliseconds for the current timed screen or splash frame.
	 */
	private long nextTick = 0L;
	private int loadIndex = 0;
	
	private Image splashImage = null;
	/**
	 * Image resource names shown in turn by updateSplash.
	 */
	private String[] splashFrames;
	
	// list screen data
	private int listIndex = 0;
	/**
	 * Item the list is scrolling toward; equals listIndex at rest.
	 */
	private int listTarget = 0;
	/**
	 * Start time of the current list move; 0 means the list is at rest.
	 */
	private long listMoveTime = 0L;
	/**
	 * Pixel scroll from listIndex toward listTarget, also reused as the name wheel's slide.
	 */
	private int listOffset = 0;
	private Image listImage;
	
	// background parallax image
	private Image backgroundImage;

	// background of the menu bars and the list band
	private Image bgImage1;
	private Image bgImage2;

	// button shaped list select image
	private Image buttonImage;

	// title image
	private Image titleImage;

	// game over image
	private Image gameOverImage;

	// images used when entering name and in the in-game popup
	private Image hintImage;
	private Image promptImage;
	public Image popupImage;
	public Image popupBackground;
	public Image popupMenuImage;
	/**
	 * Pixel row of the highlighted popup entry, always a multiple of glyphHeight.
	 */
	private int popupCursor;

	// name wheel
	private Image wheelImage;
	/**
	 * Wheel cell shown in the centre frame; wheelTarget is the cell being slid to.
	 */
	private int wheelSel;
	private int wheelTarget;
	
	// key state bits
	private static final int KEY_RIGHT = 1;
	private static final int KEY_LEFT = 2;
	private static final int KEY_UP = 4;
	private static final int KEY_DOWN = 8;
	private static final int KEY_FIRE = 0x10;
	private static final int KEY_MENU = 0x100;
	
	/**
	 * Blocks menu input while the bars are moving; cleared when they finish opening.
	 */
	private boolean inputLocked = false;

	//{{ crc table
	private void computeCRC32()
	{
		int i, c, k;
		
		// Reflected CRC-32 table with polynomial 0xEDB88320, as PNG checksums use.
		for (i = 0; i < 256; i++) {
			c = i;
			for (k = 8; k > 0; k--) {
				// The mask after the shift keeps the sign bit from spreading, acting as an
				// unsigned shift.
				c = c >> 1 & 0x7FFFFFFF ^ ((c & 1) != 0 ? 0xEDB88320 : 0);
			}
			crcTable[i] = c;
		}
	}
	//}}

	private byte[] pngBuffer;
	/**
	 * Page-line index the next buildPng of aboutLines or helpLines starts from; -1 after the last
	 * page.
	 */
	private int listPos = 0;
	/**
	 * Set by each buildPng: the following page's line index, or -1 when the text is used up.
	 */
	private int nextListPos;
}
