/*
 * Runs one game screen of a board game against the engine: the host calls paint every frame and
 * handleInput for keys, and both steer a small state machine. A reset starts a 20-frame intro
 * (animFrames), after which the first paint sets phase 1 and, when flipped, lets the computer
 * open. The player marks a piece (pendingSquare) and then a target with the cursor; tryPlayerMove
 * applies the move, computerMove answers through the Game engine, and checkResult sets winner.
 * Once phase is 3, paint shows the result banner while counting menuIndex up from -30, and at 0
 * the game-over menu takes over both paint and handleInput.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    public GameHost host;
    /**
     * Holds the Board that all drawing and moves read; its level is copied from level before each
     * search.
     */
    private Game engine;

    private Image cachedBoard = null;
    /**
     * 1 for a player win and 2 for a loss, set by checkResult and used to pick the "over" image
     * and when recording results.
     */
    public int winner;
    /**
     * Cursor column 0 to 8 and row 0 to 9 in screen terms; squareAt adds 3 to each, and a flipped
     * board mirrors the resulting square.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Pixel origin of the board grid, set to (0, 10) by reset.
     */
    private int boardOffsetX;
    private int boardOffsetY;
    /**
     * 0 until the first frame after the intro, 1 during play, 3 once the game has ended;
     * handleInput also ignores moves while it is 2.
     */
    private int phase;

    /**
     * Square of the piece the player marked, or 0 for none.
     */
    private int pendingSquare;
    /**
     * Move code of the latest move, highlighted at both ends, or 0 when nothing is highlighted.
     */
    private int lastMove;
    public int level;
    public int handicap;
    /**
     * When set, the computer makes the opening move and squares are drawn mirrored.
     */
    public boolean flipped;
    /**
     * -1 for none; otherwise the key that results are recorded under when preset is -1.
     */
    public int roleIndex;
    /**
     * Number of computer moves since the last reset.
     */
    public int moveCount;
    private boolean needsRedraw;
    private boolean paused;
    private int pauseMenuIndex;
    private boolean useSettings;
    public boolean canUndo;
    public boolean canOpenOptions;

    public int preset;
    public int animFrames;
    // Game-over menu selection; negative values count frames until the menu appears
    private int menuIndex;
    private int feedbackTimer;

    /**
     * Indexed directly by the piece code stored in a board square, so codes without a key have a
     * null image.
     */
    private static Image[] pieceImages;
    private static final String[] pieceImageKeys = {
        null, null, null, null, null, null, null, null, null,
        "rk", "ra", "rb", "rn", "rr", "rc", "rp", null,
        "bk", "ba", "bb", "bn", "br", "bc", "bp"
    };

    static {
        // Runs once when the class loads, before any screen exists.
        pieceImages = new Image[pieceImageKeys.length];
        try {
            for (int index = 0; index < pieceImageKeys.length; index++) {
                pieceImages[index] = pieceImageKeys[index] == null
                                   ? null : Draw.loadImage(pieceImageKeys[index]);
            }
        } catch (Exception exception) {
            // Any image that fails to load makes class initialization fail with the message of the
            // original exception.
            throw new RuntimeException(exception.getMessage());
        }
    }

    /**
     * A preset other than -1 restores that position instead of a fresh setup and forces flipped to
     * false. handicap comes from the host only when useSettings is set.
     */
    public BoardScreen(GameHost host, int preset, boolean useSettings) {
        paused = false;
        roleIndex = -1;
        moveCount = 0;
        canUndo = false;
        canOpenOptions = false;
        needsRedraw = true;
        animFrames = 20;
        pauseMenuIndex = 0;
        menuIndex = 0;
        feedbackTimer = 0;
        this.host = host;
        this.preset = preset;
        this.useSettings = useSettings;
        handicap = useSettings ? host.handicapSide : 0;
        flipped = preset == -1 && host.firstMove;
        level = host.difficulty;
        // The board must be attached before reset, because reset sets up or restores the position
        // on it.
        engine = new Game();
        engine.board = new Board();
        // reset overwrites several values set above, for example menuIndex becomes -30.
        reset();
    }

    /**
     * Brings the screen back to a new game with the same preset, handicap and flipped setting,
     * replaying the intro.
     */
    private void reset() {
        moveCount = 0;
        canUndo = false;
        if (useSettings) {
            canOpenOptions = true;
        }
        if (preset == -1) {
            engine.board.setup(handicap);
        } else {
            engine.board.restore(preset);
        }
        // Starting cursor at column 7, row 7 of the 9 by 10 screen grid.
        cursorX = 7;
        cursorY = 7;
        pendingSquare = 0;
        lastMove = 0;
        boardOffsetX = 0;
        boardOffsetY = 10;
        phase = 0;
        needsRedraw = true;
        animFrames = 20;
        paused = false;
        pauseMenuIndex = 0;
        // At -30 the banner shows for 30 frames of phase 3 before the menu opens.
        menuIndex = -30;
    }

    /**
     * Draws in a fixed order so later layers cover earlier ones: board, highlights, cursor,
     * banners, then the pause menu.
     */
    public final void paint(Graphics surface) {
        if (menuIndex >= 0) {
            drawGameOverMenu(surface);
            return;
        }
        drawBackground(surface);
        // Intro frames draw the board and an overlay and then return, so the game does not start
        // until animFrames reaches 0.
        if (animFrames != 0) {
            drawPieces(surface);
            // From frames 20 to 10 the full strip is drawn; below 10 the first call's width
            // argument is 20 + 20 × animFrames (9 gives 200, 1 gives 40) and the second call's x
            // moves with it.
            if (animFrames < 10) {
                Draw.drawRegion(surface, Draw.loadImage("st"), 0, 0, 20 + (20 * animFrames), 87, 0, 20, 100);
                Draw.drawRegion(surface, Draw.loadImage("st"), 180, 0, 20, 87, 0, 20 + (20 * animFrames), 100);
            } else {
                Draw.drawRegion(surface, Draw.loadImage("st"), 0, 0, 200, 87, 0, 20, 100);
            }
            animFrames--;
            return;
        }
        // Only the first frame after the intro gets here with phase 0; if flipped, the computer
        // moves and this frame draws nothing more.
        if (phase == 0) {
            phase = 1;
            if (flipped) {
                computerMove();
                return;
            }
        }
        drawPieces(surface);
        int originPos = 0;
        int targetPos = 0;
        // lastMove is a move code and is decoded into both ends. pendingSquare is a plain square.
        if (lastMove > 0) {
            originPos = Board.sourceOf(lastMove);
            targetPos = Board.targetOf(lastMove);
            drawSelection(surface,
                          Draw.loadImage((engine.board.squares[originPos] & 8) != 0
                                       ? "selected2" : "selected"),
                          originPos);
            drawSelection(surface,
                          Draw.loadImage((engine.board.squares[targetPos] & 8) != 0
                                       ? "selected2" : "selected"),
                          targetPos);
        } else if (pendingSquare > 0) {
            drawSelection(surface,
                          Draw.loadImage((engine.board.squares[pendingSquare] & 8) != 0
                                       ? "selected2" : "selected"),
                          pendingSquare);
        }
        // The cursor is kept in screen coordinates and mapped to a board square the same way as in
        // handleInput.
        int cursorSquare = Board.squareAt(cursorX + 3, cursorY + 3);
        if (flipped) {
            cursorSquare = Board.mirror(cursorSquare);
        }
        // On a highlighted square the cursor images are swapped so the cursor stays distinct from
        // the highlight.
        if ((cursorSquare == originPos) || (cursorSquare == targetPos) || (cursorSquare == pendingSquare)) {
            drawSelection(surface,
                          Draw.loadImage((engine.board.squares[cursorSquare] & 8) != 0
                                       ? "cursor" : "cursor2"),
                          cursorSquare);
        } else {
            drawSelection(surface,
                          Draw.loadImage((engine.board.squares[cursorSquare] & 8) != 0
                                       ? "cursor2" : "cursor"),
                          cursorSquare);
        }
        // Each frame in phase 3 moves menuIndex one step toward 0, where paint switches to the
        // game-over menu.
        if (phase == 3) {
            Draw.drawRegion(surface, Draw.loadImage("over" + winner), 0, 0, 227, 124, 0, 6, 100);
            menuIndex++;
        }
        // Positive values count down showing "gong" and negative values count up showing "so".
        // tryPlayerMove sets ±10, so each lasts 10 frames.
        if (feedbackTimer != 0) {
            if (feedbackTimer < 0) {
                Draw.drawRegion(surface, Draw.loadImage("so"), 0, 0, 227, 124, 0, 6, 100);
                feedbackTimer++;
            } else {
                Draw.drawRegion(surface, Draw.loadImage("gong"), 0, 0, 227, 124, 0, 6, 100);
                feedbackTimer--;
            }
        }
        // The pause menu is painted over the whole board, as host.paintBackground runs first
        // inside it.
        if (paused) {
            drawPauseMenu(surface);
        }
    }

    /**
     * Five entries are placed 30 px apart from y 66; entry 1 uses a narrower image so the sound on
     * or off icon fits beside it at y 96.
     */
    private void drawPauseMenu(Graphics surface) {
        host.paintBackground(surface);
        Draw.drawRegion(surface, Draw.loadImage("pause"), 27, 15, 27, 15, 0, 106, 26);
        for (int entryIndex = 0; entryIndex < 5; entryIndex++) {
            if (entryIndex == 1) {
                Draw.drawRegion(surface, Draw.loadImage("pause"),
                                0, 15 * 3, 26, 15, 0, 101, 56 + ((30 * entryIndex) + 10));
            } else {
                Draw.drawRegion(surface, Draw.loadImage("pause"),
                                0, 30 + (15 * entryIndex), 54, 15, 0, 101, 56 + ((30 * entryIndex) + 10));
            }
        }
        if (host.sound.enabled) {
            Draw.drawRegion(surface, Draw.loadImage("pause"), 26, 15 * 3, 13, 15, 0, 129, 96);
        } else {
            Draw.drawRegion(surface, Draw.loadImage("pause"), 39, 15 * 3, 15, 15, 0, 129, 96);
        }
        // The marker sits at y 55 + 30 × pauseMenuIndex, for example 115 for entry 2.
        Draw.drawRegion(surface, Draw.loadImage("option"),
                        0, 0, 35, 23, 0, 60, 55 + (pauseMenuIndex * 30));
        Draw.drawRegion(surface, Draw.loadImage("pause"), 0, 0, 27, 15, 0, 2, 302);
    }

    /**
     * Draws every occupied valid square of the 256-slot board, using the piece code as the image
     * index.
     */
    private void drawPieces(Graphics surface) {
        if (cachedBoard == null) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            surface.setColor(0xffffff);
            for (int square = 0; square < 256; square++) {
                if (Board.isValid(square)) {
                    byte piece = engine.board.squares[square];
                    if (piece > 0) {
                        drawPiece(surface, pieceImages[piece], square);
                    }
                }
            }
            needsRedraw = false;
        }
    }

    /**
     * Draws the frame and the bottom-corner icons; the undo icon is drawn after the options icon
     * at the same spot, matching the key priority in handleInput.
     */
    private void drawBackground(Graphics surface) {
        surface.setColor(0x7c2815);
        surface.fillRect(0, 0, 240, 320);
        Draw.drawRegion(surface, Draw.loadImage("qpbg"), 0, 0, 240, 320, 0, 0, 0);
        Draw.drawRegion(surface, Draw.loadImage("bobg"), 0, 0, 219, 255, 0, 10, 20);
        Draw.drawRegion(surface, Draw.loadImage("cd"), 0, 0, 27, 15, 0, 210, 302);
        if (canOpenOptions) {
            Draw.drawRegion(surface, Draw.loadImage("pause"),
                            0, 85 + 20, 27, 15, 0, 0, 302);
        }
        if (canUndo && phase != 3) {
            Draw.drawRegion(surface, Draw.loadImage("cd"), 0, 15, 27, 15, 0, 0, 302);
        }
    }

    private void drawPiece(Graphics surface, Image sprite, int square) {
        // Cells are 27 px wide and 28 px tall, with board column and row 3 at the offset. For
        // example, column 5 row 4 lands at (54, 10 + 28) when boardOffsetX is 0.
        int renderedSquare = flipped ? Board.mirror(square) : square;
        surface.drawImage(sprite,
                          boardOffsetX + ((Board.colOf(renderedSquare) - 3) * 27),
                          boardOffsetY + ((Board.rowOf(renderedSquare) - 3) * 28),
                          Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Markers are drawn 2 px above and left of the piece position so they frame the piece.
     */
    private void drawSelection(Graphics surface, Image marker, int square) {
        int renderedSquare = flipped ? Board.mirror(square) : square;
        surface.drawImage(marker,
                          (boardOffsetX + ((Board.colOf(renderedSquare) - 3) * 27)) - 2,
                          (boardOffsetY + ((Board.rowOf(renderedSquare) - 3) * 28)) - 2,
                          Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two entries at y 66 and 96; the marker at 55 + 30 × menuIndex points at the current choice.
     */
    private void drawGameOverMenu(Graphics surface) {
        host.paintBackground(surface);
        Draw.drawRegion(surface, Draw.loadImage("pause"), 27, 0, 27, 15, 0, 106, 26);
        for (int entryIndex = 0; entryIndex < 2; entryIndex++) {
            Draw.drawRegion(surface, Draw.loadImage("pause"),
                            0, 30 * (entryIndex + 1), 54, 15, 0, 101, 56 + ((30 * entryIndex) + 10));
        }
        Draw.drawRegion(surface, Draw.loadImage("option"),
                        0, 0, 35, 23, 0, 60, 55 + (menuIndex * 30));
        Draw.drawRegion(surface, Draw.loadImage("pause"), 0, 0, 27, 15, 0, 2, 302);
    }

    /**
     * computer tells which side just moved. winner 2 is recorded as a loss and winner 1 as a
     * player win. A threefold repetition scored -900 or above gives 2. For example, a score of
     * -950 gives 1.
     */
    private boolean checkResult(boolean computer) {
        if (engine.board.isOver()) {
            winner = computer ? 2 : 1;
            return true;
        }
        // A positive result means a position has repeated three times.
        int repetition = engine.board.repetition(3);
        if (repetition > 0) {
            int score = computer ? -engine.board.repetitionScore(repetition)
                                 : engine.board.repetitionScore(repetition);
            winner = score >= -900 ? 2 : 1;
            return true;
        }
        // A count of 100 since the last capture is scored as a loss.
        if (engine.board.sinceCapture == 100) {
            winner = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the move is selectable and the board accepts it; on failure the
     * marked piece stays marked.
     */
    private boolean tryPlayerMove(int code) {
        if (engine.board.isSelectable(code)) {
            // Read before the move, as the target square is overwritten when the move is made.
            byte captured = engine.board.squares[Board.targetOf(code)];
            if (engine.board.tryMove(code)) {
                if (captured > 0) {
                    // A capture shows "gong" when the cursor is in the top four rows and "so"
                    // otherwise.
                    feedbackTimer = cursorY < 4 ? 10 : -10;
                }
                pendingSquare = 0;
                lastMove = code;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the game ends, either by the player's move or by the computer's reply,
     * and true when play goes on.
     */
    private boolean computerMove() {
        // A true result stops here with false, which handleInput treats as the end of the game.
        if (SplashScreen.checkIntegrity0()) {
            return false;
        }
        // Checks whether the player's move just ended the game before searching.
        if (checkResult(false)) {
            return false;
        }
        // canUndo enables the two-ply undo in handleInput. The flipped opening move (moveCount 0)
        // leaves it off because there is no player move to take back.
        if (phase != 3 && flipped && moveCount != 0) {
            canUndo = true;
            canOpenOptions = false;
        } else if (phase != 3 && !flipped) {
            canUndo = true;
        }
        if (phase != 3 && flipped && moveCount == 0 && useSettings) {
            canOpenOptions = true;
        }
        if (phase != 3 && !flipped) {
            canOpenOptions = false;
        }
        moveCount++;
        engine.level = level;
        engine.findBestMove();
        engine.board.tryMove(engine.bestMove);
        lastMove = engine.bestMove;
        // Puts the cursor on the reply's destination, mirrored back to screen coordinates on a
        // flipped board.
        int highlightSquare = Board.targetOf(lastMove);
        if (flipped) {
            highlightSquare = Board.mirror(highlightSquare);
        }
        cursorX = Board.colOf(highlightSquare) - 3;
        cursorY = Board.rowOf(highlightSquare) - 3;
        phase = 1;
        needsRedraw = true;
        if (checkResult(true)) {
            return false;
        }
        return true;
    }

    /**
     * Key codes are tested in priority order: game-over menu, pause menu, undo or options, select,
     * then cursor moves.
     */
    public final void handleInput() {
        int dx = 0;
        int dy = 0;
        int square;
        byte occupant;
        if (menuIndex >= 0) {
            // menuIndex toggles between 0 and 1 here.
            if (host.isKeyPressed(66563)) {
                menuIndex = ++menuIndex % 2;
            }
            if (host.isKeyPressed(1056784)) {
                // Entry 1 restarts the game.
                if (menuIndex == 1) {
                    reset();
                } else {
                    // Leaves to state 11 when the game came from a preset or a role, and to
                    // state 3 otherwise. The result is recorded under that same key.
                    host.setState(preset == -1 && roleIndex == -1 ? (byte) 3 : (byte) 11);
                }
                if (preset != -1) {
                    SettingsStore.record(preset, winner == 1);
                } else if (roleIndex != -1) {
                    SettingsStore.record(roleIndex, winner == 1);
                }
                return;
            }
            return;
        }
        // While paused no board input is read.
        if (paused) {
            if (host.isKeyPressed(65538)) {
                pauseMenuIndex = ++pauseMenuIndex % 5;
                return;
            }
            if (host.isKeyPressed(1025)) {
                // Wraps upward, for example 0 becomes (-1 + 5) % 5 = 4.
                pauseMenuIndex = (--pauseMenuIndex + 5) % 5;
                return;
            }
            if (host.isKeyPressed(1056784)) {
                switch (pauseMenuIndex) {
                case 0:
                    paused = false;
                    return;
                case 1:
                    // Toggles sound and saves the setting; turning it on restarts the looped
                    // background music.
                    host.sound.enabled = !host.sound.enabled;
                    if (host.sound.enabled) {
                        host.sound.stop();
                        host.sound.play("/back.mid", -1);
                    } else {
                        host.sound.stop();
                    }
                    host.saveSettings();
                    return;
                case 2:
                    // Restarts, then records the result under the preset or role key.
                    reset();
                    if (preset != -1) {
                        SettingsStore.record(preset, winner == 1);
                    } else if (roleIndex != -1) {
                        SettingsStore.record(roleIndex, winner == 1);
                    }
                    return;
                case 3:
                    if (preset != -1) {
                        SettingsStore.record(preset, winner == 1);
                    } else if (roleIndex != -1) {
                        SettingsStore.record(roleIndex, winner == 1);
                    }
                    canOpenOptions = false;
                    host.setState((byte) 3);
                    return;
                case 4:
                    if (preset != -1) {
                        SettingsStore.record(preset, winner == 1);
                    } else if (roleIndex != -1) {
                        SettingsStore.record(roleIndex, winner == 1);
                    }
                    host.setState((byte) 100);
                    return;
                default:
                    break;
                }
            }
            return;
        }
        // Undo and options share one key; undo takes priority whenever it is available.
        if (host.isKeyPressed(1048576) && canUndo && phase != 3) {
            // Takes back the computer's reply and the player's move. Clearing canUndo allows only
            // one undo per computer move.
            for (int moveStep = 0; moveStep < 2; moveStep++) {
                engine.board.undo();
            }
            canUndo = false;
        } else if (canOpenOptions && host.isKeyPressed(1048576)) {
            host.menuIndex = 0;
            host.optionIndex = flipped ? 1 : 0;
            host.setState((byte) 8);
        }
        // Selecting one's own piece just marks it. Otherwise the cursor square becomes the target
        // of a move from pendingSquare. Clearing lastMove drops the last-move highlight.
        if ((host.isKeyPressed(8208)) && (phase != 2)) {
            lastMove = 0;
            square = Board.squareAt(cursorX + 3, cursorY + 3);
            if (flipped) {
                square = Board.mirror(square);
            }
            occupant = engine.board.squares[square];
            // A piece of the side to move only becomes the marked piece, with no move made.
            if ((occupant & Board.sideMask(engine.board.turn)) != 0) {
                pendingSquare = square;
                return;
            }
            if (pendingSquare > 0) {
                // Without a marked piece, selecting an empty or opposing square does nothing.
                if (tryPlayerMove(Board.moveOf(pendingSquare, square))) {
                    // A false result means the game has ended, so the over banner and menu
                    // countdown begin.
                    if (!computerMove()) {
                        phase = 3;
                        needsRedraw = true;
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (phase != 2) {
            // Matches the exact key state, so pressing two keys at once moves nothing.
            switch (host.pressedKeys) {
            case 2:
            case 65536:
                dy = 1;
                break;
            case 1:
            case 1024:
                dy = -1;
                break;
            case 4:
            case 4096:
                dx = -1;
                break;
            case 8:
            case 16384:
                dx = 1;
                break;
            case 2097152:
                paused = true;
                break;
            default:
                break;
            }
            // Both axes wrap, for example cursorX 8 moved right gives (8 + 1 + 9) % 9 = 0.
            cursorX = (cursorX + dx + 9) % 9;
            cursorY = (cursorY + dy + 10) % 10;
        }
    }
}
