/*
 * Holds a xiangqi position and its rules: load and setup fill squares from a row string, generate
 * lists pseudo-legal moves for one piece, and tryMove makes a move but undoes it when the mover's
 * own king is left attacked. Each accepted tryMove pushes the move, captured piece, counter and
 * both hash values onto per-ply stacks, and undo pops them, so undo calls must follow accepted
 * moves in reverse order. legalMoves and isOver are built on tryMove and undo and leave the board
 * as found, and repetition scans the same stacks for earlier occurrences of the current position.
 */
package unnamed;

/**
 * 象棋规则。squares 是 16x16 的数组，格子 = x + 16 * y，棋盘占 x = 3..11、y = 3..12，其余为空边。
 * 黑方底线 y = 3，红方底线 y = 12。棋子 = 颜色 (8 红, 16 黑) + 兵种 (1 帅 2 仕 3 相 4 马 5 车 6 炮 7 兵)。
 * 走法编码 = 起点 + 256 * 终点。
 */
public final class Board {
    /**
     * Squares outside the board area stay 0, so offset reads near an edge, such as a horse leg or
     * an elephant eye, land on an empty margin inside the array; rows 0..2 and 13..15 leave enough
     * room for offsets up to 34.
     */
    public byte[] squares = new byte[256];
    public int turn;                                     //0 红方走, 1 黑方走
    public int sinceCapture;                             //自上次吃子（或摆棋）以来的步数

    private static final int[] STRAIGHT = {-16, -1, 1, 16};
    private static final int[] DIAGONAL = {-17, -15, 15, 17};
    // 马：沿 STRAIGHT[i] 方向的马腿不被别住时的两个落点
    private static final int[][] HORSE = {{-33, -31}, {-18, 14}, {-14, 18}, {31, 33}};
    /**
     * Index in this string plus one gives the piece type, e.g. 'N' at index 3 gives type 4.
     */
    private static final String PIECE_LETTERS = "KABNRCP";
    /**
     * The last row 'RNBAKABNR' puts the red king at x = 7, y = 12, which is square 199.
     */
    private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    // 让子时拿掉的红子：不让；单马；双马；九子（双车、双马、双炮和三个兵）
    private static final int[][] HANDICAPS = {
        {}, {196}, {196, 202}, {195, 203, 196, 202, 164, 170, 149, 151, 153}
    };
    // 九个人物的擂台残局，红方先走
    private static final String[] ENDGAMES = {
        "4k4/9/9/9/9/9/9/9/9/3K1R3",                 //开渠引水
        "3k5/9/9/2P3P2/9/9/9/9/9/4K4",               //边卒成功
        "3aka3/9/9/9/9/9/9/9/4N4/3K1R3",             //运筹决胜
        "3aka3/9/9/9/4P4/9/9/9/9/3K1R3",             //士卒星散
        "2bak4/4a4/9/9/9/9/9/9/9/3K1RC2",            //四七并列
        "3akr3/4a4/9/9/9/9/9/9/9/R2K4R",             //翻江搅海
        "3k5/4a4/9/9/9/9/9/2N3N2/9/4K4",             //双蝶翻风
        "2bak4/4a4/4b4/9/9/9/9/9/4N4/2RK1C3",        //豪帅心服
        "3akab2/9/4b4/9/9/9/2P6/9/9/3K1R3",          //登高履险
    };

    // 悔棋和判断重复局面用的记录，下标为步数
    private static final int MAX_PLIES = 4096;
    /**
     * Number of moves on the stacks; the next tryMove writes at this index.
     */
    private int ply;
    /**
     * key and lock are two independent hashes of the pieces on the board; repetition treats
     * positions as equal only when both match.
     */
    private int key;
    private int lock;
    private final int[] moveStack = new int[MAX_PLIES];
    private final byte[] capturedStack = new byte[MAX_PLIES];
    private final int[] sinceCaptureStack = new int[MAX_PLIES];
    private final int[] keyStack = new int[MAX_PLIES];
    private final int[] lockStack = new int[MAX_PLIES];
    /**
     * Entry i tells whether the side to move after move i was in check.
     */
    private final boolean[] checkStack = new boolean[MAX_PLIES];

    /**
     * Example: squareAt(4, 12) = 4 + 192 = 196, red's left horse.
     */
    public static int squareAt(int x, int y) {
        return x + (y << 4);
    }

    public static int colOf(int sq) {
        return sq & 15;
    }

    public static int rowOf(int sq) {
        return sq >> 4;
    }

    public static boolean isValid(int sq) {
        return colOf(sq) >= 3 && colOf(sq) <= 11 && rowOf(sq) >= 3 && rowOf(sq) <= 12;
    }

    /**
     * Rotates the board 180 degrees: (3, 3) = 51 maps to 203 = (11, 12).
     */
    public static int mirror(int sq) {
        return 254 - sq;
    }

    /**
     * Source in the low byte, target above it, e.g. (4,12) to (3,10) gives 196 + 256 * 163.
     */
    public static int moveOf(int src, int dst) {
        return src + (dst << 8);
    }

    public static int sourceOf(int mv) {
        return mv & 255;
    }

    public static int targetOf(int mv) {
        return mv >> 8;
    }

    /**
     * Red gives 8 and black 16; red codes 9..15 and black codes 17..23 each contain only their own
     * side's bit, so piece & sideMask(s) tells ownership.
     */
    public static int sideMask(int side) {
        return 8 << side;
    }

    private static boolean inPalace(int sq, int side) {
        int y = rowOf(sq);
        // Palace is files 6..8 with rows 10..12 for red and rows 3..5 for black.
        return colOf(sq) >= 6 && colOf(sq) <= 8 && (side == 0 ? y >= 10 && y <= 12 : y >= 3 && y <= 5);
    }

    private static boolean ownHalf(int sq, int side) {
        // Red's half is rows 8..12, black's rows 3..7; the river lies between rows 7 and 8.
        return side == 0 ? rowOf(sq) >= 8 : rowOf(sq) <= 7;
    }

    /**
     * 开局摆棋，handicap 为红方让子：0 不让，1 让单马，2 让双马，3 让九子
     */
    public void setup(int handicap) {
        load(START);
        for (int i = 0; i < HANDICAPS[handicap].length; i++) {
            int sq = HANDICAPS[handicap][i];
            // The piece is toggled out of both hashes before the square is cleared, so key and
            // lock keep matching squares.
            toggle(sq, squares[sq]);
            squares[sq] = 0;
        }
    }

    /**
     * 摆出人物 preset (0..8) 的擂台残局
     */
    public void restore(int preset) {
        load(ENDGAMES[preset]);
    }

    /**
     * 按行读入局面：从黑方底线到红方底线，数字为空格数，大写红子，小写黑子
     */
    private void load(String position) {
        // Margins are cleared too, so a reused Board keeps nothing from an earlier game.
        for (int i = 0; i < 256; i++) {
            squares[i] = 0;
        }
        key = 0;
        lock = 0;
        int x = 3;
        int y = 3;
        for (int i = 0; i < position.length(); i++) {
            char c = position.charAt(i);
            if (c == '/') {
                x = 3;
                y++;
            } else if (c >= '1' && c <= '9') {
                x += c - '0';
            } else {
                int sq = squareAt(x++, y);
                // Uppercase letters sort before 'a' and become red; e.g. 'n' gives 16 + 3 + 1 =
                // 20, a black horse.
                squares[sq] = (byte) ((c < 'a' ? 8 : 16) + PIECE_LETTERS.indexOf(Character.toUpperCase(c)) + 1);
                toggle(sq, squares[sq]);
            }
        }
        // Every loaded position starts with red to move and empty history, so undo and repetition
        // never reach moves made before the load.
        turn = 0;
        sinceCapture = 0;
        ply = 0;
    }

    /**
     * 局面的两个散列值，只比较同一方走棋的局面，所以不含走棋方
     */
    private void toggle(int sq, int piece) {
        // XOR makes a second call with the same piece and square cancel the first, which is how
        // tryMove lifts a piece off one square and onto another; the extra 0x10000 bit gives lock
        // different inputs from key.
        key ^= mix((piece << 8) | sq);
        lock ^= mix((piece << 8) | sq | 0x10000);
    }

    private static int mix(int value) {
        // Multiply and xor-shift steps spread every input bit across the result, so neighbouring
        // squares and pieces hash far apart.
        value *= 0x9E3779B1;
        value ^= value >>> 15;
        value *= 0x85EBCA77;
        return value ^ (value >>> 13);
    }

    /**
     * 把 src 处棋子不考虑送将的走法追加到 moves[n..]，返回新的个数
     */
    private int generate(int src, int[] moves, int n) {
        int piece = squares[src];
        // piece >> 4 drops the type bits: 0 for red codes, 1 for black.
        int side = piece >> 4;
        int own = sideMask(side);
        int type = piece & 7;
        int dst;
        // Each piece type uses the loop index as one of four directions.
        for (int i = 0; i < 4; i++) {
            switch (type) {
            case 1: // 帅：九宫内直走一步
            case 2: // 仕：九宫内斜走一步
                dst = src + (type == 1 ? STRAIGHT[i] : DIAGONAL[i]);
                // own & target is zero both for an empty point and for an enemy piece, so both are
                // allowed destinations.
                if (inPalace(dst, side) && (squares[dst] & own) == 0) {
                    moves[n++] = moveOf(src, dst);
                }
                break;
            case 3: // 相：田字，不过河，塞象眼
                dst = src + 2 * DIAGONAL[i];
                // isValid is tested before ownHalf so only board points are judged; the eye is the
                // diagonal midpoint src + DIAGONAL[i].
                if (isValid(dst) && ownHalf(dst, side) && squares[src + DIAGONAL[i]] == 0
                        && (squares[dst] & own) == 0) {
                    moves[n++] = moveOf(src, dst);
                }
                break;
            case 4: // 马：日字，蹩马腿
                // A piece on the leg square blocks both destinations that pass it.
                if (squares[src + STRAIGHT[i]] != 0) {
                    break;
                }
                for (int j = 0; j < 2; j++) {
                    dst = src + HORSE[i][j];
                    if (isValid(dst) && (squares[dst] & own) == 0) {
                        moves[n++] = moveOf(src, dst);
                    }
                }
                break;
            case 5: // 车：直线滑动
            case 6: // 炮：直线滑动，隔一子吃子
                boolean screen = false;
                // Before a screen every empty point is a move; the first piece met ends a
                // chariot's ray (captured if enemy) or becomes a cannon's screen, after which only
                // the next piece beyond it, if enemy, can be taken.
                for (dst = src + STRAIGHT[i]; isValid(dst); dst += STRAIGHT[i]) {
                    if (squares[dst] == 0) {
                        if (!screen) {
                            moves[n++] = moveOf(src, dst);
                        }
                    } else if (type == 5 || screen) {
                        if ((squares[dst] & own) == 0) {
                            moves[n++] = moveOf(src, dst);
                        }
                        break;
                    } else {
                        screen = true;
                    }
                }
                break;
            default: // 兵：向前一步，过河后也可横走
                dst = src + STRAIGHT[i];
                // Forward is -16 for red and +16 for black, so a backward step never qualifies.
                boolean forward = STRAIGHT[i] == (side == 0 ? -16 : 16);
                boolean sideways = (STRAIGHT[i] == -1 || STRAIGHT[i] == 1) && !ownHalf(src, side);
                if ((forward || sideways) && isValid(dst) && (squares[dst] & own) == 0) {
                    moves[n++] = moveOf(src, dst);
                }
                break;
            }
        }
        return n;
    }

    /**
     * side 方的帅（将）是否被攻击，两帅照面也算
     */
    private boolean checked(int side) {
        int enemy = sideMask(1 - side);
        int king = 0;
        // Scans from square 0 for this side's king code (mask + 1); the side's king must be on the
        // board.
        while (squares[king] != sideMask(side) + 1) {
            king++;
        }
        // 兵：正前方和左右
        if (squares[king + (side == 0 ? -16 : 16)] == enemy + 7
                || squares[king - 1] == enemy + 7 || squares[king + 1] == enemy + 7) {
            return true;
        }
        for (int i = 0; i < 4; i++) {
            // 马：马腿是帅的斜邻
            int d = DIAGONAL[i];
            // dx is the horizontal sign of d; for d = -17 the leg is king - 17 and the horses
            // using it stand at king - 18 (two left, one up) and king - 33 (one left, two up).
            int dx = (d == -17 || d == 15) ? -1 : 1;
            if (squares[king + d] == 0
                    && (squares[king + d + dx] == enemy + 4 || squares[king + d + d - dx] == enemy + 4)) {
                return true;
            }
            // 车、将照面，再隔一子的炮
            boolean screen = false;
            // The first piece met on a line gives check if it is an enemy chariot or the enemy
            // king (facing kings); any other piece becomes a screen, and only an enemy cannon as
            // the next piece beyond it gives check.
            for (int sq = king + STRAIGHT[i]; isValid(sq); sq += STRAIGHT[i]) {
                int piece = squares[sq];
                if (piece == 0) {
                    continue;
                }
                if (screen) {
                    if (piece == enemy + 6) {
                        return true;
                    }
                    break;
                }
                if (piece == enemy + 5 || piece == enemy + 1) {
                    return true;
                }
                screen = true;
            }
        }
        return false;
    }

    /**
     * 走棋方是否被将军
     */
    public boolean inCheck() {
        return checked(turn);
    }

    /**
     * 走棋方的全部合法走法存入 moves，返回个数
     */
    public int legalMoves(int[] moves) {
        // moves must have room for every pseudo-legal move (callers here pass 128); legal ones are
        // compacted in place at the front of the same array.
        int n = 0;
        for (int sq = 0; sq < 256; sq++) {
            if ((squares[sq] & sideMask(turn)) != 0) {
                n = generate(sq, moves, n);
            }
        }
        int legal = 0;
        for (int i = 0; i < n; i++) {
            // tryMove already undoes refused moves, so undo is needed only after an accepted one.
            if (tryMove(moves[i])) {
                undo();
                moves[legal++] = moves[i];
            }
        }
        return legal;
    }

    /**
     * Checks only that the piece belongs to the mover and its pattern allows mv; exposing the own
     * king is left to tryMove. 32 slots exceed the most any one piece can produce, 17 for a
     * chariot or cannon.
     */
    public boolean isSelectable(int mv) {
        int src = sourceOf(mv);
        if ((squares[src] & sideMask(turn)) == 0) {
            return false;
        }
        int[] moves = new int[32];
        int n = generate(src, moves, 0);
        for (int i = 0; i < n; i++) {
            if (moves[i] == mv) {
                return true;
            }
        }
        return false;
    }

    /**
     * 走棋；送将（或两帅照面）时退回并返回 false
     */
    public boolean tryMove(int mv) {
        int src = sourceOf(mv);
        int dst = targetOf(mv);
        byte piece = squares[src];
        byte captured = squares[dst];
        // State is pushed before anything changes so undo can restore it whether the move is
        // refused here or taken back later.
        moveStack[ply] = mv;
        capturedStack[ply] = captured;
        sinceCaptureStack[ply] = sinceCapture;
        keyStack[ply] = key;
        lockStack[ply] = lock;
        ply++;
        // The captured piece leaves the hash first, then the mover is toggled off src and onto
        // dst.
        if (captured != 0) {
            toggle(dst, captured);
        }
        toggle(src, piece);
        toggle(dst, piece);
        squares[dst] = piece;
        squares[src] = 0;
        turn = 1 - turn;
        // turn has already flipped, so 1 - turn is the side that moved; this also refuses moves
        // that leave the kings facing.
        if (checked(1 - turn)) {
            undo();
            return false;
        }
        // Records whether the move gave check, which repetition uses to spot perpetual check.
        checkStack[ply - 1] = checked(turn);
        sinceCapture = captured != 0 ? 0 : sinceCapture + 1;
        return true;
    }

    public void undo() {
        ply--;
        int mv = moveStack[ply];
        // Moves the piece back from the target and restores what stood there; hashes come from the
        // stacks rather than being toggled back.
        squares[sourceOf(mv)] = squares[targetOf(mv)];
        squares[targetOf(mv)] = capturedStack[ply];
        sinceCapture = sinceCaptureStack[ply];
        key = keyStack[ply];
        lock = lockStack[ply];
        turn = 1 - turn;
    }

    /**
     * 走棋方无棋可走（被将死或困毙），判负
     */
    public boolean isOver() {
        return legalMoves(new int[128]) == 0;
    }

    /**
     * 当前局面自上次吃子以来出现 times 次时返回非零值：2 位表示走棋方在重复中步步将军，4 位表示对方步步将军
     */
    public int repetition(int times) {
        // count starts at 1 for the current position; stepping back two plies at a time compares
        // only positions with the same side to move, and only as far as the last capture, since a
        // capture changes the piece count so no earlier position can recur.
        int count = 1;
        for (int back = 2; back <= sinceCapture; back += 2) {
            // keyStack[ply - back] holds the hash of the position from back plies ago.
            if (keyStack[ply - back] == key && lockStack[ply - back] == lock && ++count == times) {
                // Bit 1 keeps the result nonzero; bit 2 is cleared if any of the mover's own moves
                // in the cycle (even i) gave no check, bit 4 if any opponent move (odd i) gave
                // none, e.g. 5 when only the opponent checked every time.
                int code = 7;
                for (int i = 1; i <= back; i++) {
                    if (!checkStack[ply - i]) {
                        code &= (i % 2 == 1) ? ~4 : ~2;
                    }
                }
                return code;
            }
        }
        return 0;
    }

    /**
     * 重复局面对走棋方的分值：只有对方长将为胜，只有自己长将为负，其余为和
     */
    public int repetitionScore(int code) {
        // Code 5 gives 950, code 3 gives -950, codes 1 and 7 give 0.
        boolean own = (code & 2) != 0;
        boolean other = (code & 4) != 0;
        return own == other ? 0 : (other ? 950 : -950);
    }
}
