/*
 * Chooses a move for the side to move on board, which must be set before findBestMove. search is a
 * fixed-depth negamax with alpha-beta cut-offs that plays each legal move with tryMove, recurses
 * with the window negated and calls undo, so the board ends as it started; at depth 0 quiesce goes
 * on with captures only, or with all replies while in check. sortedMoves puts captures of valuable
 * pieces first so cut-offs come early, and evaluate scores material and placement from the mover's
 * side.
 */
package unnamed;

/**
 * 电脑棋手：按难度定深的 alpha-beta（负极大值）搜索，先试吃子，叶子上再搜吃子和应将。
 */
public final class Game {
    public Board board;
    public int bestMove;                                 //搜索得到的最佳走法
    public int level;                                    //手机水平：0 简单, 1 普通, 2 困难

    private static final int MATE = 1000;                //无棋可走者判负，分值超过 900
    private static final int MAX_PLY = 16;
    /**
     * Search depth in plies for levels 0, 1 and 2.
     */
    private static final int[] DEPTHS = {1, 2, 3};
    // 兵种 1..7 的子力价值
    private static final int[] VALUES = {0, 0, 20, 20, 40, 90, 45, 10};

    /**
     * 为走棋方搜索，把最佳走法留在 bestMove，棋盘不变
     */
    public void findBestMove() {
        bestMove = 0;
        search(DEPTHS[level], 0, -MATE, MATE);
    }

    private int search(int depth, int ply, int alpha, int beta) {
        if (depth == 0) {
            return quiesce(ply, alpha, beta);
        }
        int[] moves = new int[128];
        int n = sortedMoves(moves, false);
        if (n == 0) {
            // Adding ply makes a loss found deeper score higher, e.g. -999 at ply 1 and -998 at
            // ply 2, so the winning side prefers the quicker mate.
            return ply - MATE;
        }
        for (int i = 0; i < n; i++) {
            board.tryMove(moves[i]);
            // Negating the child's score and its swapped window is the negamax step: each level
            // maximises for its own side.
            int score = -search(depth - 1, ply + 1, -beta, -alpha);
            board.undo();
            if (score > alpha) {
                alpha = score;
                // Only root moves are recorded, and only when they beat every earlier one, so
                // bestMove stays 0 when no move raises alpha.
                if (ply == 0) {
                    bestMove = moves[i];
                }
                if (alpha >= beta) {
                    break;
                }
            }
        }
        return alpha;
    }

    /**
     * 只搜吃子；被将军时搜全部应着，无着可应即被将死
     */
    private int quiesce(int ply, int alpha, int beta) {
        boolean checked = board.inCheck();
        // Stand pat: a side not in check may stop and keep the static score; at MAX_PLY the static
        // score is returned even in check, which bounds the recursion.
        if (!checked || ply >= MAX_PLY) {
            int standPat = evaluate();
            if (standPat >= beta || ply >= MAX_PLY) {
                return standPat;
            }
            if (standPat > alpha) {
                alpha = standPat;
            }
        }
        int[] moves = new int[128];
        int n = sortedMoves(moves, !checked);
        if (checked && n == 0) {
            return ply - MATE;
        }
        for (int i = 0; i < n; i++) {
            board.tryMove(moves[i]);
            int score = -quiesce(ply + 1, -beta, -alpha);
            board.undo();
            if (score > alpha) {
                alpha = score;
                if (alpha >= beta) {
                    break;
                }
            }
        }
        return alpha;
    }

    /**
     * 合法走法按被吃子的价值从大到小排列，captures 为真时只留吃子
     */
    private int sortedMoves(int[] moves, boolean captures) {
        int n = board.legalMoves(moves);
        int count = 0;
        for (int i = 0; i < n; i++) {
            int mv = moves[i];
            // An empty target has code 0 and value 0, so non-captures sort last and are dropped
            // when captures is true.
            int value = VALUES[board.squares[Board.targetOf(mv)] & 7];
            if (captures && value == 0) {
                continue;
            }
            int j = count++;
            // Insertion sort with strict <, so equal values keep generation order; a cannon
            // capture (45) found before a chariot capture (90) ends up after it.
            for (; j > 0 && VALUES[board.squares[Board.targetOf(moves[j - 1])] & 7] < value; j--) {
                moves[j] = moves[j - 1];
            }
            moves[j] = mv;
        }
        return count;
    }

    /**
     * 走棋方的子力分加位置分：过河兵加分，马、车、炮居中加分
     */
    private int evaluate() {
        int score = 0;
        for (int sq = 0; sq < 256; sq++) {
            int piece = board.squares[sq];
            if (piece == 0) {
                continue;
            }
            int type = piece & 7;
            int side = piece >> 4;
            int value = VALUES[type];
            // A red soldier has crossed on rows 3..7 and a black one on rows 8..12, where both
            // sides of == are false.
            if (type == 7 && (side == 0) == (Board.rowOf(sq) <= 7)) {
                value += 10;
            } else if (type >= 4 && type <= 6) {
                // Adds 4 on the centre file 7, down to 0 on edge files 3 and 11.
                value += 4 - Math.abs(Board.colOf(sq) - 7);
            }
            // Positive favours the side to move, as negamax needs.
            score += side == board.turn ? value : -value;
        }
        return score;
    }
}
