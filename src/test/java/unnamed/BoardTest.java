/*
 * Unit tests that build positions with setup, restore or by writing piece codes straight into
 * squares, then check move patterns through isSelectable and legality through tryMove, along with
 * mate, stalemate, repetition scoring, undo, handicaps and the nine endgames.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    /**
     * Codes are side mask plus type: RK = 8 + 1, BK = 16 + 1, BR = 16 + 5.
     */
    static final byte RK = 9, RA = 10, RB = 11, RN = 12, RR = 13, RC = 14, RP = 15, BK = 17, BR = 21, BP = 23;

    static int sq(int x, int y) {
        return Board.squareAt(x, y);
    }

    static boolean can(Board board, int x0, int y0, int x1, int y1) {
        return board.isSelectable(Board.moveOf(sq(x0, y0), sq(x1, y1)));
    }

    static boolean play(Board board, int x0, int y0, int x1, int y1) {
        return board.tryMove(Board.moveOf(sq(x0, y0), sq(x1, y1)));
    }

    /** Pieces given as x, y, piece triples on an otherwise empty board, red to move. */
    static Board position(int[] pieces) {
        // Writing squares directly skips load, so key, lock and ply start at 0; repetition still
        // works since tryMove toggles the hashes relative to that start.
        Board board = new Board();
        for (int i = 0; i < pieces.length; i += 3) {
            board.squares[sq(pieces[i], pieces[i + 1])] = (byte) pieces[i + 2];
        }
        return board;
    }

    /** Two red chariots on row 4 and the red king on file 6 leave the black king on e3 no square: a3 mates. */
    static Board mateInOne() {
        return position(new int[] {7, 3, BK, 6, 12, RK, 3, 4, RR, 11, 4, RR});
    }

    /**
     * mask 8 counts red pieces and 16 black ones.
     */
    static int count(Board board, int mask) {
        int n = 0;
        for (int i = 0; i < 256; i++) {
            if ((board.squares[i] & mask) != 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void piecesMoveByTheirRules() {
        Board board = new Board();
        board.setup(0);
        // (4,12) is red's left horse; its leg toward (6,11) is (5,12), where the elephant stands.
        assertTrue("horse", can(board, 4, 12, 3, 10) && can(board, 4, 12, 5, 10));
        assertFalse("horse hobbled by the elephant", can(board, 4, 12, 6, 11));
        assertTrue("elephant", can(board, 5, 12, 7, 10) && can(board, 5, 12, 3, 10));
        assertTrue("cannon slides", can(board, 4, 10, 4, 6));
        // The black cannon on (4,5) is the screen and the black horse on (4,3) the target.
        assertTrue("cannon captures over one screen", can(board, 4, 10, 4, 3));
        assertFalse("cannon takes nothing without a screen", can(board, 4, 10, 4, 5));
        assertFalse("cannon passes no screen to an empty point", can(board, 4, 10, 4, 4));
        assertTrue("chariot", can(board, 3, 12, 3, 10));
        assertFalse("chariot onto its own soldier", can(board, 3, 12, 3, 9));
        assertTrue("king and advisor", can(board, 7, 12, 7, 11) && can(board, 6, 12, 7, 11));
        assertFalse("advisor steps only diagonally", can(board, 6, 12, 6, 11));
        assertTrue("soldier forward", can(board, 3, 9, 3, 8));
        assertFalse("soldier sideways before the river", can(board, 5, 9, 6, 9));
        assertFalse("black piece on red's turn", can(board, 3, 6, 3, 7));

        // An advisor on (6,11) sits on the eye between (5,12) and (7,10).
        board.squares[sq(6, 11)] = RA;
        assertFalse("elephant eye blocked", can(board, 5, 12, 7, 10));
        // An elephant on (5,8) would land on row 6, across the river.
        board.squares[sq(5, 8)] = RB;
        assertFalse("elephant stays home", can(board, 5, 8, 7, 6));
        board.squares[sq(5, 7)] = RP;
        assertTrue("soldier sideways over the river", can(board, 5, 7, 4, 7) && can(board, 5, 7, 6, 7));
        assertFalse("soldier never back", can(board, 5, 7, 5, 8));
        // The king is moved to the palace's top row so a step forward leaves the palace.
        board.squares[sq(7, 11)] = 0;
        board.squares[sq(7, 12)] = 0;
        board.squares[sq(7, 10)] = RK;
        assertFalse("king leaves no palace", can(board, 7, 10, 7, 9));

        board.setup(0);
        // After red moves it is black's turn, and black soldiers advance with +16.
        assertTrue(play(board, 3, 9, 3, 8));
        assertTrue("black soldier forward", can(board, 3, 6, 3, 7));
        assertFalse("black soldier not back", can(board, 3, 6, 3, 5));
    }

    @Test
    public void tryMoveRefusesCheckAndFacingKings() {
        // The red horse on (7,8) is later pinned once a black chariot stands on (7,3), on the red
        // king's file.
        Board board = position(new int[] {7, 12, RK, 6, 3, BK, 8, 5, BR, 7, 8, RN});
        assertFalse("into the chariot's file", play(board, 7, 12, 8, 12));
        // Nothing stands on file 6 between (6,12) and the black king on (6,3).
        assertFalse("kings face", play(board, 7, 12, 6, 12));
        board.squares[sq(7, 3)] = BR;
        board.squares[sq(6, 3)] = 0;
        board.squares[sq(8, 3)] = BK;
        assertFalse("pinned horse", play(board, 7, 8, 5, 7));
        // Refused moves leave turn unchanged.
        assertEquals(0, board.turn);
        assertTrue(play(board, 7, 12, 6, 12));
        assertEquals(1, board.turn);
    }

    @Test
    public void mateAndStalemateEndTheGame() {
        Board board = mateInOne();
        assertFalse(board.isOver());
        assertTrue(play(board, 3, 4, 3, 3));
        assertTrue(board.inCheck());
        assertTrue(board.isOver());

        // Black king on (6,3): (7,3) faces the red king on file 7, (6,4) is covered by the chariot
        // on row 4, and (5,3) is outside the palace.
        board = position(new int[] {6, 3, BK, 7, 12, RK, 3, 4, RR});
        board.turn = 1;
        assertFalse(board.inCheck());
        assertTrue("stalemate", board.isOver());
    }

    @Test
    public void repetitionIsScoredByWhoKeptChecking() {
        Board board = new Board();
        board.setup(0);
        // Each cycle of four horse moves returns to the start, so after two cycles the starting
        // position has occurred three times.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, board.repetition(3));
            play(board, 4, 12, 5, 10);
            play(board, 4, 3, 5, 5);
            play(board, 5, 10, 4, 12);
            play(board, 5, 5, 4, 3);
        }
        assertTrue(board.repetition(3) > 0);
        // No move in the cycle gave check, so the code is 1 and the score 0.
        assertEquals("plain repetition", 0, board.repetitionScore(board.repetition(3)));

        board = position(new int[] {6, 3, BK, 8, 12, RK, 3, 4, RR});
        for (int i = 0; i < 2; i++) {
            assertEquals(0, board.repetition(3));
            // The chariot checks along row 3, then along row 4 after the king steps up.
            assertTrue(play(board, 3, 4, 3, 3));
            assertTrue(play(board, 6, 3, 6, 4));
            assertTrue(play(board, 3, 3, 3, 4));
            assertTrue(play(board, 6, 4, 6, 3));
        }
        // Red is to move and red gave every check, so the code is 3.
        assertTrue("red checked every move", board.repetitionScore(board.repetition(3)) < -900);
        assertTrue(play(board, 3, 4, 3, 3));
        // Black is now to move on the third occurrence and red checked every time, so the code is
        // 5.
        assertTrue("black faces the perpetual check", board.repetitionScore(board.repetition(3)) > 900);
    }

    @Test
    public void moveCountCaptureAndUndo() {
        Board board = new Board();
        board.setup(0);
        // 25 cycles of four non-capturing moves give 100 plies.
        for (int i = 0; i < 25; i++) {
            play(board, 4, 12, 5, 10);
            play(board, 4, 3, 5, 5);
            play(board, 5, 10, 4, 12);
            play(board, 5, 5, 4, 3);
        }
        assertEquals(100, board.sinceCapture);
        byte[] before = board.squares.clone();
        // The cannon jumps the black cannon on (4,5).
        assertTrue("cannon takes the horse", play(board, 4, 10, 4, 3));
        assertEquals(0, board.sinceCapture);
        assertEquals(1, board.turn);
        board.undo();
        assertArrayEquals(before, board.squares);
        assertEquals(100, board.sinceCapture);
        assertEquals(0, board.turn);
    }

    @Test
    public void handicapsTakeRedPieces() {
        Board board = new Board();
        // Red counts are 16 minus the 0, 1, 2 or 9 pieces removed.
        int[] red = {16, 15, 14, 7};
        for (int handicap = 0; handicap < 4; handicap++) {
            board.setup(handicap);
            assertEquals(red[handicap], count(board, 8));
            assertEquals(16, count(board, 16));
        }
        assertEquals("king, advisors, elephants, two soldiers", RP, board.squares[sq(3, 9)]);
    }

    @Test
    public void endgamesAreLegal() {
        Board board = new Board();
        for (int role = 0; role < 9; role++) {
            board.restore(role);
            int kings = 0;
            for (int i = 0; i < 256; i++) {
                if ((board.squares[i] & 7) == 1) {
                    int y = Board.rowOf(i);
                    int x = Board.colOf(i);
                    // RK marks red; a red king needs rows 10..12, a black one rows 3..5, both on
                    // files 6..8.
                    assertTrue("king in its palace", x >= 6 && x <= 8 && (board.squares[i] == RK ? y >= 10 : y <= 5));
                    kings++;
                }
            }
            assertEquals(2, kings);
            assertEquals(0, board.turn);
            int[] moves = new int[128];
            assertTrue(board.legalMoves(moves) > 0);
            // Switching the turn tests black's king directly, which also catches kings facing each
            // other.
            board.turn = 1;
            assertFalse("black not in check, kings not facing", board.inCheck());
        }
    }
}
