import java.io.DataInputStream;
import java.io.IOException;

/** Reads the shipped puzzle data, /Sudoku/w96/sudoku.bin, and counts solutions. */
final class PuzzleBank {
	/** Returns {{the solved grid}, the 40 puzzles of 41 characters}. */
	static byte[][][] read() throws IOException {
		DataInputStream in = new DataInputStream(PuzzleBank.class.getResourceAsStream("/Sudoku/w96/sudoku.bin"));
		// The first short gives the length of a leading block, which is skipped; the next gives
		// the grid length.
		in.skipBytes(in.readShort());
		byte[] grid = new byte[in.readShort()];
		in.readFully(grid);
		// Forty puzzles, eight a belt. Character i stands for cell i and its mirror 80 - i.
		byte[][] puzzles = new byte[40][41];
		for (byte[] puzzle : puzzles) {
			in.readFully(puzzle);
		}
		in.close();
		return new byte[][][] {{grid}, puzzles};
	}

	/** Givens on the board: a '1' keeps cell i and its mirror 80 - i, cell 40 is its own mirror. */
	static int givens(byte[] puzzle) {
		int n = 0;
		for (int i = 0; i < 41; i++) {
			// An all-'1' puzzle counts 40 * 2 + 1 = 81.
			n += puzzle[i] == '1' ? (i == 40 ? 1 : 2) : 0;
		}
		return n;
	}

	/** Counts the completions of board (0 = empty), stopping at limit. */
	static int solutions(int[] board, int limit) {
		int cell = -1;
		for (int i = 0; i < 81 && cell < 0; i++) {
			cell = board[i] == 0 ? i : -1;
		}
		if (cell < 0) {
			return 1;
		}
		int used = 0, r = cell / 9, c = cell % 9, b = (r / 3) * 27 + (c / 3) * 3;
		for (int k = 0; k < 9; k++) {
			// Empty cells set bit 0, which the digit loop never tests.
			used |= 1 << board[r * 9 + k] | 1 << board[k * 9 + c] | 1 << board[b + (k / 3) * 9 + k % 3];
		}
		int n = 0;
		for (int d = 1; d <= 9 && n < limit; d++) {
			if ((used & 1 << d) == 0) {
				board[cell] = d;
				// Passing limit - n keeps the total at or below limit. With limit 2, it stops at
				// the second solution.
				n += solutions(board, limit - n);
			}
		}
		// The cell is cleared again, so the caller's board comes back as it went in.
		board[cell] = 0;
		return n;
	}
}
