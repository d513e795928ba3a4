/*
 * Runs one Sudoku game on a small canvas. The constructor reads layout and puzzle data from a
 * bundled resource and, for a negative level, a saved game from the "Sudoku2" record store. init
 * then restores or generates the 81 cells and pre-draws them into an off-screen board image. paint
 * runs once per frame: it keeps the clock, draws the board, timer, cursor and banners, reads the
 * static key bitmasks of GameScreen, moves the cursor or enters digits, and calls checkSolved
 * after each entry. menuAction handles menu commands and release stores or clears the game, while
 * the static members drive the theme picker, the settings bytes and a text high-score table keyed
 * by level tag.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SudokuGame
{
    private GameScreen engine;
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Cursor column and row, each 0–8, with cell index cursorCol + cursorRow * 9. init puts the
     * cursor on the centre cell (4, 4), and movement wraps at the edges.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Stays true while the game is unsolved. checkSolved clears it, and release then overwrites
     * the stored game with a one-byte record instead of the 87-byte state. menuAction's reset sets
     * it again.
     */
    private boolean stateDirty = true;
    /**
     * 87-byte saved game read from record 2 when resuming. When it is non-null, init restores the
     * cells from it instead of generating a puzzle. release describes the byte layout.
     */
    private byte[] savedState;
    /**
     * Difficulty 0–4. It picks the block of eight puzzles in puzzleBank and the levelTag.
     */
    private int level;
    /**
     * Eight 41-byte masks per level, one byte for each of cells 0–40. A '0' byte marks a cell to
     * empty.
     */
    private byte[] puzzleBank;
    /**
     * 81 entries of 1–9 forming a base solved grid, whose symbols init relabels through a random
     * permutation.
     */
    private byte[] puzzleOrder;

    private long loadStart;
    /**
     * Value paint returns once the solved message is dismissed. It is set to 12 when the puzzle is
     * solved.
     */
    private int resultCode;

    /**
     * The low 16 bits hold the shown digit, with 0 meaning empty. Bit 0x10000 marks a digit typed
     * by the player or revealed by a menu command, and givens carry no flag. Only flagged cells
     * can be changed or cleared.
     */
    private int[] cellValues;
    /**
     * Solved digit for each cell, kept in step with cellValues through every transform in init.
     */
    private int[] solution;

    private Image cellImage;
    private Image boardImage;
    private Image digitStrip;
    private Image cheatImage;
    private Image numbersImage;
    private Image timerIcon;
    private Image solvedImage;
    private Image titleImage;
    private Image messageImage;
    private Image markerImage;
    
    /**
     * Graphics of boardImage. drawCell and digit deletion paint into it, so paint can draw the
     * whole board in one call.
     */
    private Graphics boardGraphics;
    private Image backgroundImage;

    // Board layout parameters
    private int boardMargin;
    /**
     * Pixel size of one cell. init sets it to 7 with gridGap 0 and boardMargin 1, so the 9 × 7 =
     * 63-pixel grid plus a 1-pixel margin on each side fills the 65 × 65 cellImage.
     */
    private int cellSize;
    private int gridGap;
    private int boardX;
    private int boardY;
    /**
     * Offset of a digit glyph inside its cell, relative to the board image and including
     * boardMargin. init centres the glyph in the 7-pixel cell.
     */
    private int digitOffsetX;
    private int digitOffsetY;
    private int digitWidth;
    private int digitHeight;
    /**
     * Screen position of cell (0, 0): the board position plus the margin. Only drawMarker uses it.
     */
    private int markerOffsetX;
    private int markerOffsetY;
    private int timerX;
    private int timerY;

    /**
     * Clock base. Elapsed play time is frameTime minus startTime. Pauses are absorbed by moving
     * startTime forward, and a resumed game sets it earlier than now by the saved time.
     */
    private long startTime;
    /**
     * frameTime at which checkSolved found the grid complete. The solved clock and
     * getElapsedSeconds measure up to it.
     */
    private long finishTime;
    /**
     * Nonzero while the statistics popup holds the clock. The time since then is added to
     * startTime when the popup goes.
     */
    private long pausedAt;
    /**
     * Negated saved play time in milliseconds, so paint's startTime = frameTime + savedElapsed
     * puts the start that far in the past.
     */
    private long savedElapsed;

    /**
     * Theme 0–3 (wood, newspaper, metal, paper in init). It is static, so it carries from the
     * picker into the next game and through getSettings and setSettings.
     */
    private static int theme = 2;
    /**
     * 0 selects the siffror_ strips; any other value selects the bokst_ strips.
     */
    private static int symbolSet = 0;
    /**
     * Eight 21 × 21 thumbnails built by loadThemeImages. Slot 2t shows theme t with symbol set 0,
     * and slot 2t + 1 shows it with set 1.
     */
    private static Image[] menuThumbs;
    private static Image markerSmall;
    /**
     * Symbol set last chosen for each of the four themes, so moving back to a theme in the picker
     * restores its choice.
     */
    private static int[] savedSelections = {0, 0, 0, 0};
    /**
     * The selected values are what the picker shows, and the target values are where the running
     * slide is heading. They differ only while a 250 ms slide runs.
     */
    private static int selectedIndex;
    private static int selectedSub;
    private static int targetIndex;
    private static int targetSub;
    /**
     * frameTime at which the current picker slide began. 0 means no slide is running, and only
     * then are keys accepted.
     */
    private static long animStart;

    /**
     * Earliest frameTime at which a held direction key moves the cursor again.
     */
    private long repeatDeadline;

    /**
     * Three-letter level tag used in high-score lines. It must match the tags in
     * defaultHighScores.
     */
    private String levelTag;
    /**
     * frameTime until which the start or solved banner stays over the board.
     */
    private long messageUntil;

    /**
     * State of the linear congruential generator in nextRandom. init seeds it from frameTime
     * before generating a puzzle.
     */
    public int seed;
    /**
     * True until the start banner goes. While it is set, paint resets startTime each frame, so the
     * clock shows only the saved time.
     */
    private boolean isInitial;
    /**
     * Set when menu command 2 fills the board. It blocks further reveals and digit entry until
     * reset.
     */
    private boolean autoSolved;
    /**
     * Set by any reveal. It replaces the timer with cheatImage and keeps the time out of the
     * high-score table.
     */
    private boolean cheatUsed;

    public static final String[] introImages = {
        "/pcg_3510/playcom.png",
        "/pcg_3510/quikfun.png",
        "/Sudoku/w96/pcg/wsl.png"
    };
    public static final String[] exitImages = {
        "/Sudoku/w96/pcg/wsl.png"
    };
    /**
     * Passed to engine.buildPng whenever message text is rendered.
     */
    public static final byte[] palette = {
        0, 0, 0, 0, 0, 0,
        -1, -1, -1, -1, -1, -1
    };
    public static final int[] difficultyMenu = {
        1, 13, 0, 2, 13, 1, 3, 13, 2, 4, 13, 3, 5, 13, 4
    };

    /**
     * A negative level resumes the saved game and takes the level from it; otherwise level 0–4
     * starts a new game. The fourth parameter is not read.
     */
    public SudokuGame(GameScreen engine, int width, int height, int unused, int level)
    {
        isInitial = true;
        // 1640 bytes = 5 levels × 8 puzzles × 41 bytes. init relies on this split through
        // length / 205, where 205 = 5 × 41.
        this.puzzleBank = new byte[1640];
        this.cellValues = new int[81];
        this.solution = new int[81];
        this.autoSolved = false;
        this.keyConsumed = false;
        this.pausedAt = 0;
        this.cheatUsed = false;
        this.engine = engine;
        this.canvasHeight = height;
        this.canvasWidth = width;
        savedElapsed = 0;

        if (level < 0)
        {
            // resume the saved game
            try{
                // Record 2 holds the game written by release. The store is opened without creating
                // it.
                RecordStore rs = RecordStore.openRecordStore("Sudoku2", false);
                if (rs.getNumRecords() >= 2)
                {
                    savedState = rs.getRecord(2);
                }
                rs.closeRecordStore();
                level = savedState[81];

                // Reassembles release's little-endian seconds. The top mask 0xFF000000 is a
                // negative int, so OR-ing it into the long sign-extends. release stores negated
                // play time: 90 s played is stored as −90 and comes back as −90 000 ms here.
                savedElapsed = (savedState[82] & 0xFF);
                savedElapsed |= (((savedState[83] << 8) & 0xFF00));
                savedElapsed |= (((savedState[84] << 16) & 0xFF0000));
                savedElapsed |= (((savedState[85] << 24) & 0xFF000000));
                savedElapsed *= 1000;

                // Bit 0 of byte 86 is cheatUsed, and bit 1 is autoSolved.
                cheatUsed = (savedState[86] & 1) == 1;
                autoSolved = (savedState[86] & 2) == 2;

            }
            catch (RecordStoreException e)
            {
            }
        }

        //read level data and ordering data
        try
        {
            // Layout of the resource: a short length and that many layout bytes, six per board
            // piece; then a short length and the base grid; then exactly puzzleBank.length puzzle
            // bytes.
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/Sudoku/w96/sudoku.bin"));
            layoutData = new byte[is.readShort()];
            is.readFully(layoutData);
            puzzleOrder = new byte[is.readShort()];
            is.readFully(puzzleOrder);
            is.readFully(puzzleBank);
            is.close();
        }
        catch (IOException e)
        {
        }

        // YEL covers level 0 and any value outside 1–4.
        levelTag = "YEL";
        if (level == 1)
            levelTag = "GRN";
        else if (level == 2)
            levelTag = "BLU";
        else if (level == 3)
            levelTag = "BRW";
        else if (level == 4)
            levelTag = "BLK";
        this.level = level;
        // Set 100 ms in the past so the first direction press moves at once.
        repeatDeadline = GameScreen.frameTime - 100;
        GameScreen.keyMenu = Canvas.KEY_POUND;
        GameScreen.keyStar = Canvas.KEY_STAR;
    }

    /**
     * Called when leaving the game. An unsolved game writes its 87-byte state to record 2, and a
     * solved one overwrites record 2 with a single zero byte.
     */
    public final void release()
    {
        if (stateDirty)
        {
            savedState = new byte[87];
            for (int i = 0; i < 81; i++)
            {
                // Each cell packs into one byte as solution + 10 × shown digit, with bit 7 marking
                // a player-entered digit. For example, solution 7 with a player 3 gives 37, stored
                // as 37 | 0x80 = 165. The largest value, 9 + 90 = 99, stays below 0x80, so the
                // flag never collides with it. init undoes this with % 10 and / 10 after
                // masking with 0x7F.
                savedState[i] = (byte)(solution[i] + 10 * (cellValues[i] & 0xFFFF));
                if ((cellValues[i] & 0x10000) != 0)
                    savedState[i] |= 0x80;
            }
            // Converts startTime to seconds relative to now. Because startTime lies in the past,
            // this is the negated play time, for example −754 after 12:34. The field is
            // overwritten here.
            startTime = (startTime - GameScreen.frameTime) / 1000;
            savedState[81] = (byte) level;
            savedState[82] = (byte)(startTime & 0xFF);
            savedState[83] = (byte)((startTime >> 8) & 0xFF);
            savedState[84] = (byte)((startTime >> 16) & 0xFF);
            savedState[85] = (byte)((startTime >> 24) & 0xFF);
            savedState[86] = (byte)(cheatUsed ? 1 : 0);
            savedState[86] |= autoSolved ? 2 : 0;

            try
            {
                RecordStore rs = RecordStore.openRecordStore("Sudoku2", false);
                try
                {
                    // addRecord yields ID 2, which the constructor reads, only when exactly one
                    // record already exists, because record IDs count up from 1.
                    if (rs.getNumRecords() <= 1)
                        rs.addRecord(savedState, 0, savedState.length);
                    else
                        rs.setRecord(2, savedState, 0, savedState.length);
                }
                finally
                {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
                // A failure to open or write the store is reported to the player instead of
                // propagating.
                this.engine.showMessage("Sudoku game data could not be stored!\n Phone memory might be full.\n\nPress any key!");
            }
        }
        else
        {
            try
            {
                RecordStore rs = RecordStore.openRecordStore("Sudoku2", false);
                try
                {
                    if (rs.getNumRecords() >= 2)
                    {
                        // A one-byte zero record replaces the full state once the puzzle has been
                        // solved.
                        byte[] data = {0};
                        rs.setRecord(2, data, 0, data.length);
                    }
                }
                finally
                {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
            }
        }
    }

    /**
     * Recolours a PNG by patching its bytes. The image size is measured by skipping through the
     * stream 100 bytes at a time until skip returns 0, and the image is then read whole on a
     * second open. Next, paletteLen − 8 bytes from the palette file, starting after its first 8,
     * overwrite the image from offset 33. That offset lies just past the PNG signature (8 bytes)
     * and the IHDR chunk (25 bytes). Returns null on any IOException.
     */
    public static final Image loadPaletteImage(String imagePath, String palettePath, int paletteLen)
    {
        try
        {
            DataInputStream is;
            // read image
            is = new DataInputStream(GameScreen.canvas.getClass().getResourceAsStream(imagePath));
            int pos = 0;
            int bytesRead;
            do
            {
                // skip may return fewer than 100 before the end, so only a 0 ends the count.
                bytesRead = (int)is.skip(100);
                pos += bytesRead;
            }
            while (bytesRead != 0);
            is.close();
            is = new DataInputStream(GameScreen.canvas.getClass().getResourceAsStream(imagePath));
            byte[] imgData = new byte[pos];
            is.readFully(imgData);
            is.close();
            // read palette
            is = new DataInputStream(GameScreen.canvas.getClass().getResourceAsStream(palettePath));
            byte[] palette = new byte[paletteLen];
            is.readFully(palette);
            is.close();
            // modify palette data
            System.arraycopy(palette, 8, imgData, 33, paletteLen - 8);
            // return new image from data + palette
            return Image.createImage(imgData, 0, pos);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * key 0 reveals the cursor cell, 1 clears every flagged digit and restarts the clock, 2 fills
     * every non-given cell with its solution, and 3 shows filled and empty counts. Any other value
     * does nothing.
     */
    public final void menuAction(int key)
    {
        if (key == 0 && !autoSolved)
        {
            cheatUsed = true;
            // Givens are left alone. Only empty or flagged cells take the revealed digit, which is
            // flagged so reset can remove it.
            if (cellValues[cursorCol + cursorRow * 9] == 0 || ((cellValues[cursorCol + cursorRow * 9] & 0x10000) != 0))
            {
                int cheat = solution[cursorCol + cursorRow * 9];
                cellValues[cursorCol + cursorRow * 9] = cheat | 0x10000;
                drawCell(cursorCol, cursorRow, cheat);
                // A reveal can complete the grid, so the solved check runs just as for a typed
                // digit.
                checkSolved();
                return;
            }
        }
        else if (key == 1)
        {
            cheatUsed = false;
            autoSolved = false;
            stateDirty = true;
            // startTime 0 lets setPaused(false) restart the clock at the current frameTime.
            startTime = 0;
            for (int y = 0; y < 9; y++)
            {
                for (int x = 0; x < 9; x++)
                {
                    if ((cellValues[x + y * 9] & 0x10000) != 0)
                    {
                        cellValues[x + y * 9] = 0;
                        drawCell(x, y, 0);
                    }
                }
            }
            return;
        }
        else if (key == 2 && !autoSolved)
        {
            cheatUsed = true;
            // checkSolved is not called here, so hasErrors keeps its value and no solved message
            // follows from this fill.
            autoSolved = true;
            for (int y = 0; y < 9; y++)
            {
                for (int x = 0; x < 9; x++)
                {
                    if ((cellValues[x + y * 9] == 0) || ((cellValues[x + y * 9] & 0x10000) != 0))
                    {
                        int cheat = solution[x + y * 9];
                        cellValues[x + y * 9] = cheat | 0x10000;
                        drawCell(x, y, cheat);
                    }
                }
            }
            return;
        }
        else if (key == 3)
        {
            // user selected statistics
            int empty = 0;
            for (int i = 0; i < 81; i++)
            {
                // Counts only cells with no digit. Flagged and given digits both count as filled.
                if (cellValues[i] == 0)
                    empty++;
            }
            // Using popupBackground as banner marks the statistics popup. paint and setPaused
            // compare against it to tell it from the start and solved banners.
            banner = engine.popupBackground;
            engine.charSpacing = 1;
            String txt = "Filled: " + (81 - empty) + "\n";
            txt += "Empty: " + empty;
            messageImage = engine.buildPng(engine.wrapText(txt, banner.getWidth(), banner.getHeight()), 0, 1, palette);
            // Holds the clock while the popup shows. paint adds the held time back once banner is
            // no longer the popup.
            pausedAt = GameScreen.frameTime;
            return;
        }

    }

    /**
     * Erases one cell on boardImage and, for a nonzero digit, draws it with whatever strip
     * digitStrip holds, which after init is the player strip. Example: cell (4, 7) gives pos 28,
     * 49. The clip covers board pixels 29–35 × 50–56, so drawing the whole cellImage at 0, 0
     * restores only that cell's background.
     */
    public final void drawCell(int x, int y, int digit)
    {
        int pos_x, pos_y;
        pos_x = (x / 3) * gridGap + x * cellSize;
        pos_y = (y / 3) * gridGap + y * cellSize;
        boardGraphics.setClip(pos_x + boardMargin, pos_y + boardMargin, cellSize, cellSize);
        boardGraphics.drawImage(cellImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (digit != 0)
        {
            pos_x += digitOffsetX;
            pos_y += digitOffsetY;
            boardGraphics.setClip(pos_x, pos_y, digitWidth, digitHeight);
            // The strip stacks glyphs 1–9 vertically, each digitHeight tall. Shifting it up by
            // (digit − 1) × digitHeight brings the wanted glyph into the clip, so digit 3 with
            // 9-pixel glyphs is drawn 18 pixels higher.
            boardGraphics.drawImage(digitStrip, pos_x, pos_y - (digit - 1) * digitHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads images, builds the empty board, restores or generates the puzzle, lays out the screen
     * and pre-draws all digits. It must run after the constructor, since it needs layoutData,
     * puzzleOrder, puzzleBank and savedState. It must also run before paint, which relies on the
     * images and layout fields set here.
     */
    public final void init()
    {
        backgroundImage = this.engine.loadImage("/Sudoku/w96/pcg/bkg.png");
        cheatImage = this.engine.loadImage("/Sudoku/cheat.png");
        numbersImage = this.engine.loadImage("/Sudoku/numbers.png");
        banner = this.engine.loadImage("/Sudoku/w96/start.png");
        timerIcon = this.engine.loadImage("/Sudoku/timglas.png");
        solvedImage = this.engine.loadImage("/Sudoku/w96/solved.png");
        titleImage = this.engine.loadImage("/Sudoku/w96/sudoku.png");

        int nCols, nRows;
        String palPath = null;
        // imgPrefix names the digit strip family. Metal keeps the wood_etc default, and only wood
        // sets palPath to recolour it.
        String imgPrefix = "wood_etc";
        String boardImgName;
        if (theme == 0) // wood
        {
            palPath = "woodpal.bin";
            boardImgName = "wood";
            imgPrefix = "wood_etc";
        }
        else if (theme == 1) // newspaper
        {
            imgPrefix = "newspaper";
            boardImgName = "newspaper";
        }
        else if (theme == 2) // metal
        {
            boardImgName = "metal";
        }
        else  // paper
        {
            boardImgName = "paper";
            imgPrefix = "papper";
        }
        
        String digitImgName;
        if (symbolSet == 0)
            digitImgName = "siffror_" + imgPrefix;
        else
            digitImgName = "bokst_" + imgPrefix;

        Image wallAndColumnImage;
        try
        {
            wallAndColumnImage = Image.createImage("/Sudoku/w96/" + boardImgName + ".png");
        }
        catch (IOException e)
        {
            wallAndColumnImage = null;
        }

        // cellImage is the empty board. Each layout entry copies one rectangle of the theme image:
        // it clips to the target rectangle and draws the image shifted by target minus source.
        cellImage = Image.createImage(65, 65);
        Graphics  g = cellImage.getGraphics();
        // each 6-byte entry: source x, source y, width, height, target x, target y
        for (int i = 0; i < layoutData.length; i += 6)
        {
            // Example: the entry 10, 0, 5, 5, 30, 20 clips to 30–34 × 20–24 and draws the image at
            // 20, 20, so source pixel (10, 0) lands at (30, 20).
            g.setClip(layoutData[i + 4] & 0xFF, layoutData[i + 5] & 0xFF, layoutData[i + 2] & 0xFF, layoutData[i + 3] & 0xFF);
            g.drawImage(wallAndColumnImage, (layoutData[i + 4] & 0xFF) - (layoutData[i] & 0xFF), (layoutData[i + 5] & 0xFF) - (layoutData[i + 1] & 0xFF), Graphics.TOP | Graphics.LEFT);
        }

        // boardImage starts as a copy of cellImage and collects the digits. cellImage stays empty,
        // so any cell can be erased by redrawing it through a clip.
        boardImage = Image.createImage(cellImage.getWidth(), cellImage.getHeight());
        boardGraphics = boardImage.getGraphics();
        boardGraphics.drawImage(cellImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (savedState != null)
        { // resuming game
            for (int i = 0; i < 81; i++)
            {
                // Reverses release's packing, where the low 7 bits hold solution + 10 × digit.
                solution[i] = ((savedState[i] & 0x7F) % 10);
                cellValues[i] = ((savedState[i] & 0x7F) / 10);
                if ((savedState[i] & 0x80) != 0)
                    cellValues[i] |= 0x10000;
            }
        }
        else
        { // new game
            int[] board = new int[9];
            // Every later random choice in init depends on this seed, so the puzzle varies with
            // the time the game starts.
            seed = (int)GameScreen.frameTime;
            // board becomes a permutation of 1–9. It relabels the symbols of the base grid, and
            // the result is still a valid solution.
            shuffle(board, 1);
            for (int i = 0; i < 81; i++)
            {
                solution[i] = cellValues[i] = board[puzzleOrder[i] - 1];
            }
            int offs, selection;
            // puzzleBank.length / 205 is 8 puzzles per level, so selection = random % 8 + level ×
            // 8 and offs = selection × 41. For example, level 2 with random 5 picks puzzle 21 at
            // byte 861.
            offs = (selection = (nextRandom() >> 3) % (puzzleBank.length / 205) + (level * (puzzleBank.length / 205))) * 41;

            for (int i = 0; i < 41; i++)
            {
                // Clearing cell i together with cell 80 − i keeps the givens point-symmetric about
                // the centre. The 41 bytes cover cells 0–40, and cell 40 is the centre itself.
                if (puzzleBank[offs + i] == '0')
                {
                    cellValues[i] = 0;
                    cellValues[80 - i] = 0;
                }
            }
            // Each transform below moves cellValues and solution together. Each maps a valid grid
            // to a valid grid and keeps the point symmetry of the givens.
            if (((nextRandom() >> 2) & 1) != 0)
            { // mirror LR
                for (int y = 0; y < 9; y++)
                {
                    int v = y * 9;
                    int temp = cellValues[v];
                    cellValues[v] = cellValues[v + 8];
                    cellValues[v + 8] = temp;
                    temp = cellValues[v + 1];
                    cellValues[v + 1] = cellValues[v + 7];
                    cellValues[v + 7] = temp;
                    temp = cellValues[v + 2];
                    cellValues[v + 2] = cellValues[v + 6];
                    cellValues[v + 6] = temp;
                    temp = solution[v];
                    solution[v] = solution[v + 8];
                    solution[v + 8] = temp;
                    temp = solution[v + 1];
                    solution[v + 1] = solution[v + 7];
                    solution[v + 7] = temp;
                    temp = solution[v + 2];
                    solution[v + 2] = solution[v + 6];
                    solution[v + 6] = temp;
                }
            }
            if (((nextRandom() >> 2) & 1) != 0)
            { // mirror UD
                for (int x = 0; x < 9; x++)
                {
                    int temp = cellValues[x];
                    cellValues[x] = cellValues[x + 72];
                    cellValues[x + 72] = temp;
                    temp = cellValues[x + 9];
                    cellValues[x + 9] = cellValues[x + 63];
                    cellValues[x + 63] = temp;
                    temp = cellValues[x + 18];
                    cellValues[x + 18] = cellValues[x + 54];
                    cellValues[x + 54] = temp;
                    temp = solution[x];
                    solution[x] = solution[x + 72];
                    solution[x + 72] = temp;
                    temp = solution[x + 9];
                    solution[x + 9] = solution[x + 63];
                    solution[x + 63] = temp;
                    temp = solution[x + 18];
                    solution[x + 18] = solution[x + 54];
                    solution[x + 54] = temp;
                }
            }

            //swap two of the first three rows, and the mirrored pair of the last three
            for (int n = 0; n < 2; n++)
            {
                int i = Math.abs(nextRandom()) % 3;
                int j;
                // Draws again until j differs from i, so every pass makes a real swap.
                for (j = i; j == i; j = Math.abs(nextRandom()) % 3);
                // Rows 8 − i and 8 − j mirror rows i and j. Swapping both pairs keeps the givens
                // symmetric, and every row stays within its band, so the grid stays valid.
                int k = 8 - i;
                int m = 8 - j;
                for (int c = 0; c < 9; c++)
                {
                    int temp;
                    temp = cellValues[i * 9 + c];
                    cellValues[i * 9 + c] = cellValues[j * 9 + c];
                    cellValues[j * 9 + c] = temp;
                    temp = cellValues[k * 9 + c];
                    cellValues[k * 9 + c] = cellValues[m * 9 + c];
                    cellValues[m * 9 + c] = temp;
                    temp = solution[i * 9 + c];
                    solution[i * 9 + c] = solution[j * 9 + c];
                    solution[j * 9 + c] = temp;
                    temp = solution[k * 9 + c];
                    solution[k * 9 + c] = solution[m * 9 + c];
                    solution[m * 9 + c] = temp;
                }
            }

            //swap two of the first three columns, and the mirrored pair of the last three
            for (int n = 0; n < 2; n++)
            {
                int i = Math.abs(nextRandom()) % 3;
                int j;
                for (j = i; j == i; j = Math.abs(nextRandom()) % 3);
                // Columns use the same mirror pairing as the rows above.
                int k = 8 - i;
                int m = 8 - j;

                for (int r = 0; r < 9; r++)
                {
                    int temp;
                    temp = cellValues[j + r * 9];
                    cellValues[j + r * 9] = cellValues[i + r * 9];
                    cellValues[i + r * 9] = temp;
                    temp = cellValues[m + r * 9];
                    cellValues[m + r * 9] = cellValues[k + r * 9];
                    cellValues[k + r * 9] = temp;
                    temp = solution[j + r * 9];
                    solution[j + r * 9] = solution[i + r * 9];
                    solution[i + r * 9] = temp;
                    temp = solution[m + r * 9];
                    solution[m + r * 9] = solution[k + r * 9];
                    solution[k + r * 9] = temp;
                }
            }
            // Rows 3 and 5 mirror each other (8 − 3 = 5) and share the middle band, so a single
            // swap keeps both validity and symmetry.
            if (((nextRandom() >> 2) & 1) != 0)
            { // swap rows 3 and 5
                for (int x = 0; x < 9; x++)
                {
                    int y = 3;
                    int z = 5;
                    int temp = cellValues[y * 9 + x];
                    cellValues[y * 9 + x] = cellValues[z * 9 + x];
                    cellValues[z * 9 + x] = temp;
                    temp = solution[y * 9 + x];
                    solution[y * 9 + x] = solution[z * 9 + x];
                    solution[z * 9 + x] = temp;
                }
            }
        }
        // This is 65, taken from cellImage. The board is square, so the width serves for both
        // axes.
        int nativeBoardSize = boardImage.getWidth();
        boardMargin = 1;

        cellSize = 7;
        gridGap = 0;
        // Example with a 96-pixel-tall canvas, which leaves 31 spare pixels. With a 10-pixel timer
        // icon, 31 > 12 and 15 > 12, so the board is centred at y 15. With a 14-pixel icon, 15 ≤
        // 16, so boardY = 16 + (96 − 65 − 16) / 2 = 23. Without room, the board sits flush right
        // and the timer stays at the top-left.
        if (canvasHeight - nativeBoardSize > timerIcon.getHeight() + 2)
        {
            // there is room for the timer above the board
            if ((canvasHeight - nativeBoardSize) >> 1 > timerIcon.getHeight() + 2)
            {
                boardY = (canvasHeight - nativeBoardSize) >> 1;
            }
            else
            {
                boardY = timerIcon.getHeight() + 2;
                boardY += (canvasHeight - nativeBoardSize - boardY) >> 1;
            }
            boardX = (canvasWidth - nativeBoardSize) >> 1;
            timerX = 0;
            timerY = 0;
        }
        else
        {
            boardX = (canvasWidth - nativeBoardSize);
            boardY = (canvasHeight - nativeBoardSize) >> 1;
            timerX = 0;
            timerY = 0;
        }

        // The strip with suffix 1 draws the givens. The wood theme recolours it through its
        // palette file.
        if (palPath != null)
            digitStrip = loadPaletteImage("/Sudoku/w96/" + digitImgName + "1.png", "/Sudoku/w96/" + palPath, 788);
        else
            digitStrip = this.engine.loadImage("/Sudoku/w96/" + digitImgName + "1.png");
        markerImage = this.engine.loadImage("/Sudoku/w96/marker_small.png");
        digitWidth = digitStrip.getWidth();
        // The strip holds nine glyphs stacked vertically.
        digitHeight = digitStrip.getHeight() / 9;
        // Centres the glyph in the cell and adds the margin. For example, a 5-pixel-wide glyph
        // gives 1 + 1 = 2, which becomes 1 after the decrement below for every theme except paper
        // (3).
        digitOffsetX = ((cellSize - digitWidth) >> 1) + boardMargin;
        digitOffsetY = ((cellSize - digitHeight) >> 1) + boardMargin;
        if (theme != 3)
            --digitOffsetX;
        markerOffsetX = boardX + boardMargin;
        markerOffsetY = boardY + boardMargin;

        //first, draw the given digits
        int finalPos_y = digitOffsetY;
        // Walks the 3 × 3 blocks, then the 3 × 3 cells in each. n is the index of a block's
        // top-left cell, so block row 1, column 2 gives 27 + 6 = 33.
        for (nRows = 0; nRows < 3; nRows++)
        {
            //this fills one row of blocks in the grid
            int finalPos_x = digitOffsetX;
            for (nCols = 0; nCols < 3; nCols++)
            {
                //this fills one block in the grid
                int n = nRows * 27 + nCols * 3;
                for (int x = 0; x < 3; x++)
                {
                    for (int y = 0; y < 3; y++)
                    {
                        // Skips empty and flagged cells, so this pass draws only the givens.
                        if (cellValues[n + x + y * 9] == 0 || (cellValues[n + x + y * 9] & 0x10000) != 0)
                            continue;
                        else
                        {
                            boardGraphics.setClip(finalPos_x + x * cellSize, finalPos_y + y * cellSize, digitWidth, digitHeight);
                            boardGraphics.drawImage(digitStrip, finalPos_x + x * cellSize, finalPos_y + y * cellSize - ((cellValues[n + x + y * 9] - 1) * digitHeight), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                finalPos_x += gridGap + cellSize * 3;
            }
            finalPos_y += gridGap + cellSize * 3;
        }

        // then the digits entered by the user
        if (palPath != null)
            digitStrip = loadPaletteImage("/Sudoku/w96/" + digitImgName + "2.png", "/Sudoku/w96/" + palPath, 788);
        else
            digitStrip = this.engine.loadImage("/Sudoku/w96/" + digitImgName + "2.png");
        // The strip with suffix 2 draws flagged digits. It stays in digitStrip, so drawCell uses
        // it from here on.
        digitWidth = digitStrip.getWidth();
        digitHeight = digitStrip.getHeight() / 9;
        digitOffsetX = ((cellSize - digitWidth) >> 1) + boardMargin;
        digitOffsetY = ((cellSize - digitHeight) >> 1) + boardMargin;
        if (theme != 3)
            --digitOffsetX;

        finalPos_y = digitOffsetY;
        for (nRows = 0; nRows < 3; nRows++)
        { //this fills one row of blocks in the grid
            int finalPos_x = digitOffsetX;
            for (nCols = 0; nCols < 3; nCols++)
            {
                //this fills one block in the grid
                int n = nRows * 27 + nCols * 3;
                for (int x = 0; x < 3; x++)
                {
                    for (int y = 0; y < 3; y++)
                    {
                        // Draws only flagged cells, masking off the flag before picking the glyph.
                        if (cellValues[n + x + y * 9] == 0 || (cellValues[n + x + y * 9] & 0x10000) == 0)
                            continue;
                        else
                        {

                            boardGraphics.setClip(finalPos_x + x * cellSize, finalPos_y + y * cellSize, digitWidth, digitHeight);
                            boardGraphics.drawImage(digitStrip, finalPos_x + x * cellSize, finalPos_y + y * cellSize - (((cellValues[n + x + y * 9] & 0xFFFF) - 1) * digitHeight), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                finalPos_x += gridGap + cellSize * 3;
            }
            finalPos_y += gridGap + cellSize * 3;
        }

        // The cursor starts on the centre cell, and the start banner shows for 2.5 s.
        cursorCol = cursorRow = 4;
        messageUntil = GameScreen.frameTime + 2500;
    }

    /**
     * Fills vec with start, start + 1, and so on, then permutes it with random swaps. With 9
     * entries and start 1, the result holds each of 1–9 once. nextRandom is non-negative, so each
     * index stays in range.
     */
    public final void shuffle (int[] vec, int start)
    {

        for (int i = 0; i < vec.length; i++)
            vec[i] = i + start;

        int t = nextRandom() % (vec.length);
        int swap = vec[0];
        vec[0] = vec[t];
        vec[t] = swap;

        for (int i = 0; i < vec.length; i++)
        {
            t = nextRandom() % (vec.length);

            swap = vec[i];
            vec[i] = vec[t];
            vec[t] = swap;
        }
    }

    /**
     * One linear congruential step. int overflow makes the arithmetic wrap modulo 2³², and masking
     * off the sign bit returns a value from 0 to 2³¹ − 1.
     */
    public final int nextRandom()
    {
        seed = seed * 1664525 + 1013904223;
        return seed & 0x7FFFFFFF;
    }

    /**
     * With paused true while the statistics popup holds the clock, the held time is folded into
     * startTime and the popup closes. With paused false, the clock starts if startTime is 0. In
     * both cases keyConsumed makes the next frame ignore newly pressed keys.
     */
    public final void setPaused(boolean paused)
    {
        if (paused)
        {
            if (banner == this.engine.popupBackground)
            {
                if (pausedAt != 0)
                {
                    startTime += GameScreen.frameTime - pausedAt;
                    pausedAt = 0;
                    messageImage = banner = null;
                }
            }
        }
        else
        {
            if (startTime == 0)
                startTime = GameScreen.frameTime;
        }
        keyConsumed = true;
    }
 
    /**
     * 1–4 for this frame's move left, right, up or down, and 0 for none. It is compared with
     * prevDirection to choose the repeat delay.
     */
    private int moveDirection;
    private int prevDirection;
    /**
     * Image over the board: the start banner, the solved banner or the statistics popup
     * background. It is null when none shows.
     */
    private Image banner;
    /**
     * Makes paint ignore the keys pressed in the next frame.
     */
    private boolean keyConsumed;

    /**
     * Draws the cursor marker 3 pixels up and left of the cursor cell, in screen coordinates. The
     * clip runs from the marker's top edge to the canvas bottom across the full width.
     */
    private void drawMarker(Graphics g)
    {
        int x, y;
        x = (cursorCol / 3) * gridGap + cursorCol * cellSize;
        y = (cursorRow / 3) * gridGap + cursorRow * cellSize;
        x += markerOffsetX - 3;
        y += markerOffsetY - 3;
        g.setClip(0, y, canvasWidth, canvasHeight);
        g.drawImage(markerImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Per-frame step: settles the clock, draws either the message screen or the board with timer,
     * marker and banner, checks for a finished puzzle, then handles cursor and digit keys. Returns
     * 0, or resultCode once the solved message is dismissed.
     */
    public final int paint(Graphics g)
    {
        // Releases a clock hold left by the statistics popup once another banner, or none, has
        // replaced it.
        if (pausedAt != 0 && banner != this.engine.popupBackground)
        {
            startTime += GameScreen.frameTime - pausedAt;
            pausedAt = 0;
        }

        // While the start banner shows, the clock is pinned to the saved play time.
        if (isInitial)
        {
            startTime = GameScreen.frameTime + savedElapsed;
        }

        // Only showMessage sets messageImage without a banner, so this is the full-screen solved
        // message.
        if (messageImage != null && banner == null)
        {
            if (drawIntro(g) != 0)
            {
                return resultCode;
            }
            return 0;
        }

        g.setColor(0x000000);
        int top, bottom, left, right;
        top = boardY;
        bottom = boardY + boardImage.getHeight();
        left = boardX;
        right = boardX + boardImage.getWidth();
        // Black fills the four areas around the board.
        g.fillRect(0, 0, canvasWidth, top);
        g.fillRect(0, bottom, canvasWidth, canvasHeight - bottom);
        g.fillRect(0, top, left, bottom);
        g.fillRect(right, top, canvasWidth - right, bottom);

        g.drawImage(titleImage, 0, 64, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
        // Glyph rows of numbersImage for the five clock positions M, M, separator, S, S, where row
        // 10 sits between minutes and seconds. The preset reads 59:59 and stays in place from 3599
        // s on.
        char digits[] = {5, 9, 10, 5, 9};
        int clockSeconds;
        // hasErrors false means solved, so the clock freezes at finishTime. Otherwise it runs, or
        // stops at pausedAt while the statistics popup is open.
        if (!hasErrors)
        {
            clockSeconds = (int)((finishTime - startTime) / 1000);
        }
        else
        {
            if (pausedAt != 0)
            {
                clockSeconds = (int)((pausedAt - startTime) / 1000);
            }
            else
            {
                clockSeconds = (int)((GameScreen.frameTime - startTime) / 1000);
            }
        }

        if (clockSeconds < 3599)
        {
            int minutes = clockSeconds / 60;
            int seconds = clockSeconds % 60;
            digits[0] = (char)(minutes / 10);
            digits[1] = (char)(minutes % 10);
            digits[3] = (char)(seconds / 10);
            digits[4] = (char)(seconds % 10);
        }
        // Each glyph is 9 pixels high and x pixels wide. The steps on both sides of the separator
        // are 4 pixels.
        int x = numbersImage.getWidth();
        int finalX, finalY, finalLen;
        finalX = timerX;
        finalY = timerY;
        finalLen = x * 5;
        g.setClip(finalX, finalY, timerIcon.getWidth(), timerIcon.getHeight());
        g.drawImage(timerIcon, finalX, finalY, Graphics.TOP | Graphics.LEFT);
        finalX += timerIcon.getWidth() + 1;

        if (cheatUsed)
        {
            g.setClip(finalX, finalY + 1, cheatImage.getWidth(), cheatImage.getHeight());
            g.drawImage(cheatImage, finalX, finalY + 1, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setClip(finalX, finalY + 1, finalLen, 9);
            // From 3599 s on, the frozen 59:59 blinks: it shows while bit 0x400 of frameTime is
            // set, alternating every 1024 ms.
            if (clockSeconds < 3599 || (GameScreen.frameTime & 0x400) != 0)
            {
                g.drawImage(numbersImage, finalX, finalY + 1 - digits[0] * 9, Graphics.TOP | Graphics.LEFT);
                finalX += x;
                g.drawImage(numbersImage, finalX, finalY + 1 - digits[1] * 9, Graphics.TOP | Graphics.LEFT);
                finalX += 4;
                g.drawImage(numbersImage, finalX, finalY + 1 - digits[2] * 9, Graphics.TOP | Graphics.LEFT);
                finalX += 4;
                g.drawImage(numbersImage, finalX, finalY + 1 - digits[3] * 9, Graphics.TOP | Graphics.LEFT);
                finalX += x;
                g.drawImage(numbersImage, finalX, finalY + 1 - digits[4] * 9, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawMarker(g);
        if (banner != null)
        {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // With messageImage set, this is the statistics popup, centred on screen until a key
            // closes it. Otherwise the start or solved banner is centred on the board until
            // messageUntil.
            if (messageImage != null)
            {
                g.drawImage(banner, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(messageImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            else
            {
                g.drawImage(banner, boardX + (boardImage.getWidth() >> 1), boardY + (boardImage.getHeight() >> 1), Graphics.VCENTER | Graphics.HCENTER);
                if (messageUntil <= GameScreen.frameTime)
                {
                    banner = null;
                    isInitial = false;
                }
            }
        }

        // Runs on the first frame after the solved banner times out. showMessage then routes the
        // following frames to drawIntro.
        if (!hasErrors && banner == null)
        {
            //user solved the sudoku!
            int secs = getElapsedSeconds();
            // Example for 3725 s: the seconds give 05 and the minutes 62 % 60 = 2, making 2:05,
            // padded to 02:05. Then 1 hour gives 1:02:05.
            String time = (Integer.toString(secs % 60));
            if (time.length() == 1)
                time = "0" + time;
            time = (Integer.toString((secs / 60) % 60)) + ":" + time;
            if (time.length() == 4)
                time = "0" + time;
            int hrs = secs / 60 / 60;
            if (hrs != 0)
            {
                time = (Integer.toString(hrs)) + ":" + time;
            }
            resultCode = 12;
            showMessage("Sudoku solved!\n\nTime: " + time + "\n\n Press any key!");
            return 0;
        }
        if (this.engine.screenState == 17)
            return 0;

        int newKeys;
        // keys newly pressed in this frame
        newKeys = GameScreen.keysDown & (~GameScreen.keysPrev);
        // A key that closed a menu through setPaused must not also act on the board.
        if (keyConsumed)
        {
            newKeys = 0;
            keyConsumed = false;
        }

        // 0x3FF000 covers the ten digit bits tested below, from 0x1000 for 0 up to 0x200000 for 9.
        // Holding any of them stops cursor movement.
        if ((GameScreen.keysDown & 0x3FF000) != 0)
        {
            //number key pressed, do nothing here
        }
        else
        {
            // With nothing held, the deadline drops to now, so the next press moves at once.
            if (GameScreen.keysDown == 0)
            {
                repeatDeadline = GameScreen.frameTime;
            }
            if (repeatDeadline <= GameScreen.frameTime)
            {

                // Bit 2 moves left, 1 right, 4 up and 8 down, each wrapping at the edge. Only one
                // direction applies per step, in that order of priority.
                if ((GameScreen.keysDown & 2) != 0)
                {
                    if (cursorCol > 0)
                    {
                        cursorCol--;
                    }
                    else
                    {
                        cursorCol = 8;
                    }
                    moveDirection = 1;
                }
                else if ((GameScreen.keysDown & 1) != 0)
                {
                    if (cursorCol < 8)
                    {
                        cursorCol++;
                    }
                    else
                    {
                        cursorCol = 0;
                    }
                    moveDirection = 2;
                }
                else if ((GameScreen.keysDown & 4) != 0)
                {
                    if (cursorRow > 0)
                    {
                        cursorRow--;
                    }
                    else
                    {
                        cursorRow = 8;
                    }
                    moveDirection = 3;
                }
                else if ((GameScreen.keysDown & 8) != 0)
                {
                    if (cursorRow < 8)
                    {
                        cursorRow++;
                    }
                    else
                    {
                        cursorRow = 0;
                    }
                    moveDirection = 4;
                }
                else
                {
                    // Any other newly pressed key closes the start banner or the statistics popup.
                    if (newKeys != 0)
                    {
                        messageImage = null;
                        banner = null;
                        isInitial = false;
                    }

                    moveDirection = 0;
                }

                if (moveDirection != 0)
                {

                    messageImage = null;
                    banner = null;
                    isInitial = false;

                    // The first step in a direction waits 200 ms before repeating, and later steps
                    // in the same direction wait 100 ms.
                    if (prevDirection == moveDirection)
                    {
                        repeatDeadline = GameScreen.frameTime + 100;
                    }
                    else
                    {
                        repeatDeadline = GameScreen.frameTime + 200;
                    }
                }
                prevDirection = moveDirection;
            }
        }

        // After menu command 2 has filled the board, no digits are accepted.
        if (autoSolved)
        {
            return 0;
        }
        int digit = -1;
        // Digit d is bit 0x1000 << d. If several digit keys are newly pressed, the lowest one
        // wins.
        if ((newKeys & 0x1000) != 0)
        {
            digit = 0;
        }
        else if ((newKeys & 0x2000) != 0)
        {
            digit = 1;
        }
        else if ((newKeys & 0x4000) != 0)
        {
            digit = 2;
        }
        else if ((newKeys & 0x8000) != 0)
        {
            digit = 3;
        }
        else if ((newKeys & 0x10000) != 0)
        {
            digit = 4;
        }
        else if ((newKeys & 0x20000) != 0)
        {
            digit = 5;
        }
        else if ((newKeys & 0x40000) != 0)
        {
            digit = 6;
        }
        else if ((newKeys & 0x80000) != 0)
        {
            digit = 7;
        }
        else if ((newKeys & 0x100000) != 0)
        {
            digit = 8;
        }
        else if ((newKeys & 0x200000) != 0)
        {
            digit = 9;
        }

        if (digit != -1)
        {
            if (digit == 0)
            { //delete the number
                // Only flagged digits can be deleted. Redrawing the empty cellImage through the
                // cell's clip erases the cell, just as drawCell does with 0.
                if ((cellValues[cursorCol + cursorRow * 9] & 0x10000) != 0)
                {
                    cellValues[cursorCol + cursorRow * 9] = 0;
                    messageImage = null;
                    banner = null;
                    isInitial = false;
                    int pos_x, pos_y;
                    pos_x = (cursorCol / 3) * gridGap + cursorCol * cellSize;
                    pos_y = (cursorRow / 3) * gridGap + cursorRow * cellSize;
                    boardGraphics.setClip(pos_x + boardMargin, pos_y + boardMargin, cellSize, cellSize);
                    boardGraphics.drawImage(cellImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (digit != (cellValues[cursorCol + cursorRow * 9] & 0xFFFF))
            {
                messageImage = null;
                banner = null;
                isInitial = false;

                // A solved grid takes no more entries.
                if (!hasErrors)
                {
                    return 0;
                }

                // Givens cannot be overwritten. The cell is drawn before the value is stored, and
                // the stored value carries the flag.
                if (cellValues[cursorCol + cursorRow * 9] == 0 || (cellValues[cursorCol + cursorRow * 9] & 0x10000) != 0)
                {
                    drawCell(cursorCol, cursorRow, digit);

                    cellValues[cursorCol + cursorRow * 9] = digit | (digit == 0 ? 0 : 0x10000);

                    checkSolved();
                }
            }
        }
        return 0;
    }
    /**
     * True until checkSolved finds every cell matching. The checks in paint read false as solved.
     */
    public boolean hasErrors = true;

    /**
     * Solved means every cell's digit matches solution, whoever entered it. On success this clears
     * stateDirty so that release drops the stored game, freezes finishTime, and shows the solved
     * banner for 2.5 s.
     */
    private void checkSolved()
    {
        hasErrors = false;
        for (int i = 0; i < 81; i++)
        {
            if (solution[i] != (cellValues[i] & 0xFFFF))
            {
                hasErrors = true;
            }
        }
        if (!hasErrors)
        {
            stateDirty = false;
            // solved
            finishTime = GameScreen.frameTime;
            banner = solvedImage;
            messageUntil = GameScreen.frameTime + 2500;
        }
    }

    /**
     * Renders text into messageImage at 128 pixels wide and restarts the wipe timer. engine.busy
     * stays true until drawIntro sees a key released.
     */
    private void showMessage(String text)
    {
        loadStart = GameScreen.frameTime;
        this.engine.charSpacing = 1;
        messageImage = this.engine.buildPng(this.engine.wrapText(text, 128, GameScreen.contentHeight), 0, 1, palette);
        this.engine.busy = true;
    }

    /**
     * Scrolls the tiled background one pixel on each axis per frame and wipes it down over one
     * second. For example, vy is 48 after 500 ms on a 96-pixel canvas. Then messageImage is shown
     * centred, and a key release, meaning held last frame but not now, closes it and returns 1,
     * which paint turns into resultCode.
     */
    private int drawIntro(Graphics g)
    {
        int vy;
        this.engine.scrollX++;
        this.engine.scrollY++;
        this.engine.scrollX = this.engine.scrollX % backgroundImage.getWidth();
        this.engine.scrollY = this.engine.scrollY % backgroundImage.getHeight();
        vy = (int)(canvasHeight * (GameScreen.frameTime - loadStart) / 1000);
        if (vy > canvasHeight)
        {
            this.engine.drawTiledBackground(backgroundImage, 0, canvasHeight);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(messageImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            if ((~GameScreen.keysDown & GameScreen.keysPrev) != 0)
            {
                messageImage = null;
                this.engine.busy = false;
                return 1;
            }
        }
        else
        {
            this.engine.drawTiledBackground(backgroundImage, 0, vy);
        }
        return 0;
    }

    /**
     * Measures up to finishTime, so the result means play time only after the puzzle has been
     * solved.
     */
    private int getElapsedSeconds()
    {
        return (int)((finishTime - startTime) / 1000);
    }

    /**
     * Read from sudoku.bin, six bytes per piece of the empty board, with every byte read unsigned.
     */
    private byte[] layoutData;

    /**
     * Builds the picker thumbnails for the four themes. Each thumbnail is the top-left 21 × 21
     * block of the theme's board image, taken 1 pixel in to skip the margin. Glyphs 1–9 from one
     * strip are drawn into its 3 × 3 cells of 7 pixels. Returns false as soon as a resource is
     * missing, and images must hold at least 8 slots.
     */
    private static boolean loadThemeImages(Image[] images, String dir)
    {

        Image img[] = new Image[8];
        Graphics g[] = new Graphics[8];

        try
        {
            images[0] = Image.createImage("/Sudoku/w" + dir + "/wood.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            images[2] = Image.createImage("/Sudoku/w" + dir + "/newspaper.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            images[4] = Image.createImage("/Sudoku/w" + dir + "/metal.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            images[6] = Image.createImage("/Sudoku/w" + dir + "/paper.png");
        }
        catch (IOException e)
        {
            return false;
        }

        // The wood strips go through the wood palette. Metal (slots 4 and 5) uses the same
        // wood_etc strips without a palette, as init does.
        img[1] = loadPaletteImage("/Sudoku/w" + dir + "/bokst_wood_etc1.png", "/Sudoku/w" + dir + "/woodpal.bin", 788);
        img[0] = loadPaletteImage("/Sudoku/w" + dir + "/siffror_wood_etc1.png", "/Sudoku/w" + dir + "/woodpal.bin", 788);

        try
        {
            img[3] = Image.createImage("/Sudoku/w" + dir + "/bokst_newspaper1.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            img[2] = Image.createImage("/Sudoku/w" + dir + "/siffror_newspaper1.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            img[5] = Image.createImage("/Sudoku/w" + dir + "/bokst_wood_etc1.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            img[4] = Image.createImage("/Sudoku/w" + dir + "/siffror_wood_etc1.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            img[7] = Image.createImage("/Sudoku/w" + dir + "/bokst_papper1.png");
        }
        catch (IOException e)
        {
            return false;
        }

        try
        {
            img[6] = Image.createImage("/Sudoku/w" + dir + "/siffror_papper1.png");
        }
        catch (IOException e)
        {
            return false;
        } 

        try
        {
            markerSmall = Image.createImage("/Sudoku/w" + dir + "/marker_small.png");
        }
        catch (IOException e)
        {
            return false;
        }

        // images[2i] first holds the full board image. It is cropped into slot 2i + 1 and copied
        // back, so both slots hold the same crop, ready for different strips.
        for (int i = 0; i < 4; i++)
        {
            images[1 + i * 2] = Image.createImage(21, 21);
            g[1 + i * 2] = images[1 + i * 2].getGraphics();
            g[1 + i * 2].drawImage(images[i * 2], -1, -1, Graphics.LEFT | Graphics.TOP);
            images[i * 2] = Image.createImage(21, 21);
            g[i * 2] = images[i * 2].getGraphics();
            g[i * 2].drawImage(images[1 + i * 2], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        int x, y;
        x = y = 0;
        // Strip k draws onto thumbnail k, with the digit strips on even k and the bokst strips on
        // odd k. Glyph index i × 3 + j puts glyph 1 top-left and glyph 9 bottom-right, each
        // centred in its 7-pixel cell.
        for (int k = 0; k < 8; k++)
        {
            int dim_x, dim_y;
            dim_y = img[k].getHeight() / 9;
            dim_x = img[k].getWidth();
            final int size = 7;
            int corner_y = ((size - dim_y) >> 1);
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    g[k].setClip(x + size * j + ((size - dim_x) >> 1), corner_y, dim_x, dim_y);
                    g[k].drawImage(img[k], x + size * j + ((size - dim_x) >> 1), corner_y - (i * 3 + j) * dim_y, Graphics.LEFT | Graphics.TOP);

                }
                corner_y += size;
                x = 0;
            }
        }
        return true;
    }

    /**
     * Must run before paintSkins, which needs menuThumbs and markerSmall. It records the active
     * symbol set as the current theme's choice and starts with no slide running.
     */
    public static final void startSkinSelection()
    {
        menuThumbs = new Image[8];
        loadThemeImages(menuThumbs, "96");
        savedSelections[theme] = symbolSet;
        selectedIndex = targetIndex = theme;
        selectedSub = targetSub = symbolSet;
        animStart = 0;
        return;
    }

    /**
     * Drops the picker images. theme and symbolSet keep the last committed choice.
     */
    public static final void endSkinSelection()
    {
        menuThumbs = null;
        markerSmall = null;
    }

    /**
     * Draws the theme picker as a horizontal row of thumbnails with the selected theme centred.
     * The selected theme shows its two symbol sets stacked vertically, and four corner marks frame
     * the centre. Keys are read afterwards, and each move slides over 250 ms, committing to theme,
     * symbolSet and savedSelections once the slide covers a full thumbnail.
     */
    public static final void paintSkins(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int x, y, d, bx, size, len, translate, position;
        d = menuThumbs[0].getWidth();
        translate = 0;
        if (selectedIndex != targetIndex)
        {
            // Example with d 21: 125 ms into a move right gives position 10 and translate −10. At
            // 250 ms translate reaches −21 and the move commits.
            position = (int)((GameScreen.frameTime - animStart) * d / 250);
            translate = position * (selectedIndex - targetIndex);
            if (translate >= d || translate <= -d)
            { //set final state
                selectedIndex = targetIndex;
                theme = selectedIndex;
                // Switching theme restores that theme's remembered symbol set.
                selectedSub = symbolSet = targetSub = savedSelections[theme];
                translate = 0;
            }
        }
        position = (GameScreen.screenWidth - d) >> 1;
        x = translate + position - (selectedIndex) * d;
        y = (GameScreen.screenHeight - d) >> 1;

        for (int i = 0; i < 4; i++)
        {
            // During a theme slide, every column shows its remembered set. Only the settled
            // current theme shows both sets stacked, offset so the chosen one sits in the frame.
            if (i != theme || targetIndex != selectedIndex)
            {
                g.drawImage(menuThumbs[i * 2 + savedSelections[i]], x, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                translate = 0;
                if (selectedSub != targetSub)
                {
                    translate = (int)((GameScreen.frameTime - animStart) * d / 250);
                    translate *= selectedSub - targetSub;
                    if (translate >= d || translate <= -d)
                    { //set final state
                        selectedSub = targetSub;
                        symbolSet = selectedSub;
                        savedSelections[theme] = selectedSub;
                        translate = 0;
                    }
                }
                int yy = y + translate - (savedSelections[theme]) * d;
                g.drawImage(menuThumbs[i * 2], x, yy, Graphics.TOP | Graphics.LEFT);
                g.drawImage(menuThumbs[i * 2 + 1], x, yy + d, Graphics.TOP | Graphics.LEFT);
            }


            x += d;
        }
        // Each quarter of markerSmall, bx pixels square, is drawn at one corner of the centred
        // thumbnail. The right and bottom copies are shifted by d − len, so their far quarter
        // meets the frame edge.
        x = (GameScreen.screenWidth - d) >> 1;
        y = (GameScreen.screenHeight - d) >> 1;
        len = markerSmall.getWidth();
        size = d - len;
        bx = len >> 1;
        int farOffset = d - bx;
        g.setClip(x, y, bx, bx);
        g.drawImage(markerSmall, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + farOffset, y, bx, bx);
        g.drawImage(markerSmall, x + size, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + farOffset, bx, bx);
        g.drawImage(markerSmall, x, y + size, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + farOffset, y + farOffset, bx, bx);
        g.drawImage(markerSmall, x + size, y + size, Graphics.TOP | Graphics.LEFT);

        // Keys are read only while no slide runs. A held key repeats every 250 ms, because
        // keysDown is tested rather than new presses.
        if (animStart == 0)
        {
            // Left and right stop at themes 0 and 3, and up and down move between symbol sets 0
            // and 1.
            if ((GameScreen.keysDown & 2) != 0 && selectedIndex != 0)
            {
                targetIndex--;
                animStart = GameScreen.frameTime;
                return;
            }

            if ((GameScreen.keysDown & 1) != 0 && selectedIndex < 3)
            {
                targetIndex++;
                animStart = GameScreen.frameTime;
                return;
            }
            
            if ((GameScreen.keysDown & 4) != 0)
            {
                if (selectedSub != 0)
                {
                    targetSub--;
                    animStart = GameScreen.frameTime;
                    return;
                }
                if ("3510".compareTo("Blackberry") == 0 && selectedIndex > 0)
                {
                    targetSub++;
                    targetIndex--;
                    animStart = GameScreen.frameTime;
                    return;
                }
            }
            else
            {
                if ((GameScreen.keysDown & 8) != 0)
                {
                    if (selectedSub != 1)
                    {
                        targetSub++;
                        animStart = GameScreen.frameTime;
                        return;
                    }
                    if ("3510".compareTo("Blackberry") == 0 && selectedIndex < 3)
                    {
                        targetSub--;
                        targetIndex++;
                        animStart = GameScreen.frameTime;
                        return;
                    }

                }

            }
        }
        else
        {
            // Unlocks input once the 250 ms slide has ended. The commit itself happens in the
            // drawing code above.
            if (GameScreen.frameTime - animStart >= 250)
                animStart = 0;
        }
    }

    /**
     * Byte 0 is 2, followed by theme and symbol set. setSettings reads back bytes 1 and 2
     * only, so it needs at least three bytes.
     */
    public static final byte[] getSettings()
    {
        byte[] data = new byte[3];
        data[0] = 2;
        data[1] = (byte) theme;
        data[2] = (byte) symbolSet;
        return data;
    }

    /**
     * Takes theme from byte 1 and symbolSet from byte 2, where getSettings writes them. The next
     * init and picker use these values.
     */
    public static final void setSettings(byte[] bytes)
    {
        theme = bytes[1];
        symbolSet = bytes[2];
    }

    /**
     * Table lines read "XXX MM:SS TAG", with the name exactly three characters and '\n' between
     * lines but none after the last. Returns −1 when no line for the level has a time at or above
     * seconds. Otherwise the low 16 bits hold the offset of the first such line, where the new
     * score goes (ties go above the older entry). The high 16 bits hold the offset of the last
     * line of that level, which is the one dropped. Example: defaultHighScores has 14-character
     * lines, so 754 s at "BLU" gives 28 | (28 << 16).
     */
    private static int findRecord(String table, int seconds, String level)
    {
        int next_cr = 0;
        int best = -1, p[] = new int[4];
        while (table.length() > next_cr)
        {
            // p[0] is the line start, p[1] the space after the three-letter name, p[2] the space
            // before the tag and p[3] the line end.
            p[0] = next_cr;
            p[1] = p[0] + 3;
            p[2] = table.indexOf(' ', p[1] + 1);
            p[3] = table.indexOf('\n', p[2] + 1);
            next_cr = p[3] + 1;
            if (p[3] == -1)
                p[3] = next_cr = table.length(); //last line has no newline
            //check if level match
            if (table.substring(p[2] + 1, p[3]).compareTo(level) == 0)
            {
                String sc = table.substring(p[1] + 1, p[2]);
                int k;
                k = sc.indexOf(':');
                // MM:SS is parsed to seconds, so 59:59 gives 3599. Only the first line at or above
                // seconds sets the low half.
                if (best == -1 && seconds <= Integer.parseInt(sc.substring(0, k)) * 60 + Integer.parseInt(sc.substring(k + 1)))
                {
                    best = p[0];
                }
                if (best != -1)
                {
                    // Every later line of the level moves the high half forward, so it ends at the
                    // level's last line. Offsets must stay below 65536 to fit in a half.
                    best = (best & 0xFFFF) | ((p[0]) << 16);
                }
            }
        }
        return best;
    }

    /**
     * Returns the record "MM:SS TAG" for addHighScore when the time is positive, no cheat was used
     * and findRecord finds a place; otherwise returns null. Minutes are not wrapped at 60 here, so
     * 754 s on level 2 gives "12:34 BLU" and 65 s gives "01:05".
     */
    public final String checkHighScore(String names)
    {
        String my_time = null;
        int secs;
        if ((secs = getElapsedSeconds()) > 0 && !cheatUsed && findRecord(names, secs, levelTag) != -1)
        {

            String time = (Integer.toString(secs % 60));
            if (time.length() == 1)
                time = "0" + time;
            time = (Integer.toString(secs / 60)) + ":" + time;
            if (time.length() == 4)
                time = "0" + time;
            my_time = time + " " + levelTag;
        }
        return my_time;
    }

    /**
     * Inserts name and record above the first line of the record's level with an equal or slower
     * time, and drops that level's last line, so each level keeps its line count. The removal
     * comes first and cannot shift the insertion point, because the dropped line never lies before
     * it. Example on defaultHighScores with "XYZ" and "12:34 BLU": the line at 28 is removed and
     * "XYZ 12:34 BLU" takes its place. A table with no qualifying line is returned unchanged.
     */
    public static final String addHighScore(String table, String name, String record)
    {
        int j;
        //highscores might be updated
        j = record.indexOf(' ');
        String levelTag = record.substring(j + 1, record.length());
        j = record.indexOf(':');
        // Parses "MM:SS TAG", with the minutes before ':' and the seconds up to the space.
        int seconds = Integer.parseInt(record.substring(0, j)) * 60 + Integer.parseInt(record.substring(j + 1, record.indexOf(' ')));
        int pos;
        if ((pos = findRecord(table, seconds, levelTag)) >= 0)
        {
            int p, del_pos;
            del_pos = pos >> 16;
            pos = pos & 0xFFFF;
            // The dropped line runs to and includes its '\n', or to the end of the table for the
            // last line.
            p = table.indexOf('\n', del_pos);
            if (p == -1)
                p = table.length();
            else
                p++;
            String fill_me = table.substring(0, del_pos) + table.substring(p, table.length());
            table = fill_me.substring(pos, fill_me.length());
            fill_me = fill_me.substring(0, pos);
            fill_me += name + " " + record;

            if (table.length() != 0)
            {
                fill_me += "\n" + table;
            }
            table = fill_me;
        }
        return table;
    }

    /**
     * One line per level tag at 59:59 (3599 s), so on a fresh table any finished time up to that
     * qualifies. The lines follow the layout findRecord expects.
     */
    public static final String defaultHighScores()
    {
        return "AAA 59:59 BLK\n" +
                "BBB 59:59 BRW\n" +
                "CCC 59:59 BLU\n" +
                "DDD 59:59 GRN\n" +
                "EEE 59:59 YEL";
    }
}
