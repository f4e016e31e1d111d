/*
 * Checks the move search in Game at levels 0 to 2. Each test hands a BoardTest position to game(),
 * which runs findBestMove before returning. It then plays bestMove on that same board with tryMove
 * to prove the move is legal.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {
    /**
     * Sets board and level straight on the fields and runs the search at once, so callers read
     * bestMove from the result; the board passed in is the one searched.
     */
    static Game game(Board board, int level) {
        Game game = new Game();
        game.board = board;
        game.level = level;
        game.findBestMove();
        return game;
    }

    @Test
    public void everyLevelMatesInOneAndLeavesTheBoard() {
        for (int level = 0; level < 3; level++) {
            Board board = BoardTest.mateInOne();
            // The squares and turn must come out of the search unchanged, so any move the search
            // plays on the board it must take back.
            byte[] before = board.squares.clone();
            Game game = game(board, level);
            assertArrayEquals(before, board.squares);
            assertEquals(0, board.turn);
            assertTrue(board.tryMove(game.bestMove));
            assertTrue("level " + level, board.isOver());
        }
    }

    @Test
    public void higherLevelsSeeTheMateBehindTheBait() {
        // Taking the chariot on row 9 takes the red chariot off file 6, which alone can block
        // the black chariot's check from (5,12).
        int[] pieces = {7, 12, BoardTest.RK, 6, 9, BoardTest.RR,
                        8, 3, BoardTest.BK, 10, 9, BoardTest.BR, 11, 11, BoardTest.BR, 5, 3, BoardTest.BR};
        // moveOf packs source (6,9) and target (10,9) into one int, the same form as bestMove, so
        // the two compare with assertEquals.
        int bait = Board.moveOf(Board.squareAt(6, 9), Board.squareAt(10, 9));
        assertEquals(bait, game(BoardTest.position(pieces), 0).bestMove);
        // Levels above 0 must avoid the bait, and what they choose must still be legal.
        for (int level = 1; level < 3; level++) {
            Board board = BoardTest.position(pieces);
            int move = game(board, level).bestMove;
            assertNotEquals(bait, move);
            assertTrue(board.tryMove(move));
        }
    }
}
