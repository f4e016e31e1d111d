/*
 * Drives the running MIDlet end to end: start() launches the headless emulator once and waits for
 * the GameHost canvas to reach the title, state 3. Every test then sends key codes through
 * press(), which waits three frames after each stroke so the host has acted before assertions read
 * its fields, often by reflection. The tests share one host, one menu cursor and the settings
 * store, and run in name order so lastJob14 exits last. Each test gets back to the title through
 * toTitle(). After every test, any standard-error output naming GameHost.paint fails it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zciti.www.chess.Tmpmidlet;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of the running MIDlet, one emulator start for all, driven by the key codes the
 * emulator sends. Exit runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Key codes as the emulator sends them: negative values for the arrow, select and soft keys,
     * character codes for digits ('1' is 49, '3' is 51).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_1 = 49, KEY_3 = 51;
    /**
     * Collects everything written to standard error; start() routes System.err here as well as to
     * the console, and paintedWithoutErrors() empties it after each test.
     */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    static GameHost host;
    static long elapsedToTitle;
    /**
     * Every logoIndex value observed while waiting for the title, so job01 can check that logos 0
     * and 1 were both shown.
     */
    static Set<Object> logosSeen = new HashSet<Object>();
    /**
     * select() counts DOWN presses from this, so a test that moves the cursor by hand must leave
     * it back where this value says.
     */
    static int menuEntry = 0; // the title menu's cursor; only these tests move it

    @BeforeClass
    public static void start() throws Exception {
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                errors.write(b);
                err.write(b);
            }
        }, true));
        long started = System.currentTimeMillis();
        // The system class loader puts the MIDlet's classes in the test's own loader, which lets
        // the cast to GameHost below succeed; the record store lives in memory only.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.zciti.www.chess.Tmpmidlet"});
        waitFor("the game canvas", () -> Tmpmidlet.getInstance() != null
                && Display.getDisplay(Tmpmidlet.getInstance()).getCurrent() != null);
        host = (GameHost) Display.getDisplay(Tmpmidlet.getInstance()).getCurrent();
        // Samples logoIndex on every poll while the logos play, so logosSeen gathers each logo
        // shown before the title appears.
        waitFor("the title menu", () -> {
            logosSeen.add(field(host, "logoIndex"));
            return host.state == 3;
        });
        // job01 expects this to be at least 8000 ms, two logos of 4 s each.
        elapsedToTitle = System.currentTimeMillis() - started;
    }

    @After
    public void paintedWithoutErrors() {
        String printed = errors.toString();
        errors.reset();
        assertFalse(printed, printed.contains("GameHost.paint"));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 30 s; an interrupt becomes an unchecked exception so callers
        // need no throws clause.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Three frames: one to take the key in, one to act on it and paint, one for a frame in flight. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // A change in frameTime marks one frame of the host's loop; the frames are awaited one
            // after another.
            final long frame = host.frameTime;
            waitFor("a frame", () -> host.frameTime != frame);
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            // Calls the canvas handlers directly from the test thread, press then release, as one
            // key stroke.
            host.keyPressed(key);
            host.keyReleased(key);
            frames(3);
        }
    }

    static void press(int key) {
        press(key, 1);
    }

    static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, private fields included but
            // not inherited ones; any failure becomes an unchecked exception.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** target is the object, or the class for a static field. */
    static void setField(Object target, String name, Object value) {
        try {
            // For a static field, Field.set ignores the object argument, so passing the Class
            // itself works.
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static BoardScreen screen() {
        // The host keeps the board screen, the screen its engine and the engine its Board, so
        // board() below reaches the live board in play.
        return (BoardScreen) field(host, "game");
    }

    static Game engine() {
        return (Game) field(screen(), "engine");
    }

    static Board board() {
        return engine().board;
    }

    static Player music() {
        return (Player) field(host.sound, "player");
    }

    /** Back to the title menu; a game is left through its pause menu, as a player leaves it. */
    static void toTitle() {
        // State 99 is a running game: right soft opens the pause menu, and its fourth entry, three
        // DOWN presses away, leads to the title. Any other state is set to 3 directly, and one
        // frame lets the host take it in.
        if (host.state == 99) {
            press(SOFT_RIGHT);
            press(DOWN, 3);
            press(OK);
        } else {
            host.setState((byte) 3);
            frames(1);
        }
        assertEquals(3, host.state);
    }

    static void select(int entry) {
        toTitle();
        // The menu has six entries and wraps, so going from menuEntry to entry takes (entry -
        // menuEntry + 6) % 6 DOWN presses; from 4 to 1 that is 3.
        press(DOWN, (entry - menuEntry + 6) % 6);
        menuEntry = entry;
    }

    static void open(int entry) {
        select(entry);
        press(OK);
    }

    static void newGame() {
        open(0);
        assertEquals(99, host.state);
        // The intro strip is over when animFrames reaches 0; two more frames pass before keys are
        // sent.
        waitFor("the intro strip", () -> screen().animFrames == 0);
        frames(2);
    }

    /** The cursor starts on the red cannon at (10,10); it moves to (10,8). */
    static void moveCannon() {
        // OK picks up the piece under the cursor, two UPs move the cursor two rows, OK drops the
        // piece there.
        press(OK);
        press(UP, 2);
        press(OK);
    }

    /** Puts BoardTest's mate in one on the board and plays it with the cursor keys. */
    static void mateByKeys() {
        // Copies all 256 squares into the live board in place, so the screen and engine keep the
        // same Board object; turn is not touched. The keys that follow assume the cursor is on its
        // start square.
        System.arraycopy(BoardTest.mateInOne().squares, 0, board().squares, 0, 256);
        press(RIGHT, 2);
        press(DOWN, 4);
        press(OK);
        press(UP);
        press(OK);
        // menuIndex turns non-negative once the game-over menu shows.
        waitFor("the game-over menu", () -> (Integer) field(screen(), "menuIndex") >= 0);
        assertEquals(1, screen().winner);
    }

    static void openRolePage(int role) {
        // Story (entry 1, state 13), right soft to role select (11), then RIGHT role times from
        // role 0 (job09 shows the cursor starts there), then OK opens that role's page (12).
        open(1);
        press(SOFT_RIGHT);
        assertEquals(11, host.state);
        press(RIGHT, role);
        press(OK);
        assertEquals(12, host.state);
    }

    static int count(int mask) {
        return BoardTest.count(board(), mask);
    }

    /**
     * Opens help or about over a black frame (the blank art draws nothing) and finds the text
     * colour inside their panel (20, 60, 200 x 222), then goes back.
     */
    static void textScreen(int entry, int state) {
        // The buffer is painted black before the screen opens, so a white pixel later found in the
        // panel must come from the text.
        select(entry);
        Image frame = (Image) field(host, "bufferImage");
        Graphics g = frame.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        press(OK);
        assertEquals(state, host.state);
        int[] pixels = new int[200 * 222];
        // With offset 0 and scan length 200, getRGB fills the array row by row from the panel's
        // corner (20,60).
        frame.getRGB(pixels, 0, 200, 20, 60, 200, 222);
        assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) == 0xffffff));
        press(SOFT_RIGHT);
        assertEquals(3, host.state);
    }

    @Test
    public void job01StartShowsBothLogosThenTheTitleWithMusic() {
        // Runs first and sees what start() recorded; setting state 1 again then checks that left
        // soft skips straight to the title.
        assertTrue(logosSeen.containsAll(Arrays.asList(0, 1)));
        assertTrue("two logos of 4 s: " + elapsedToTitle, elapsedToTitle >= 8000);
        waitFor("the music", () -> music() != null && music().getState() == Player.STARTED);
        host.setState((byte) 1);
        press(SOFT_LEFT);
        assertEquals("left soft skips the logos", 3, host.state);
    }

    @Test
    public void job02MenuWrapsAndOpensEachEntry() {
        toTitle();
        // UP then DOWN from entry 0 wraps to 5 and back, so OK opens a new game and menuEntry
        // stays right. open(0) after open(4) presses DOWN twice, through 5, which tests the wrap
        // from 5 to 0.
        press(UP);
        press(DOWN);
        press(OK);
        assertEquals("up from 0 wrapped to 5 and back", 99, host.state);
        int[] states = {13, 8, 5, 6};
        for (int entry = 1; entry <= 4; entry++) {
            open(entry);
            assertEquals(states[entry - 1], host.state);
        }
        open(0);
        assertEquals("down from 5 wraps to 0", 99, host.state);
    }

    @Test
    public void job03PlayerMovesAndTheComputerAnswers() {
        newGame();
        Board board = board();
        byte[] start = board.squares.clone();
        // Picks up the cannon, moves two up and one left to a diagonal target, and drops it: the
        // board must not change. RIGHT then OK drops it on (10,8) instead.
        press(OK);
        press(UP, 2);
        press(LEFT);
        press(OK);
        assertArrayEquals("the cannon does not move diagonally", start, board.squares);
        assertEquals(0, board.turn);
        press(RIGHT);
        press(OK);
        assertEquals(BoardTest.RC, board.squares[Board.squareAt(10, 8)]);
        // turn being back at 0 means the computer's reply was already played. undo takes back that
        // reply alone, so its source square must again hold a piece with bit 16 set.
        assertEquals("the computer answered", 0, board.turn);
        int answer = engine().bestMove;
        assertEquals("last move shown", answer, field(screen(), "lastMove"));
        board.undo();
        assertTrue((board.squares[Board.sourceOf(answer)] & 16) != 0);
        int[] moves = new int[128];
        // legalMoves fills the array and returns the count; the reply must be among those moves
        // and replay with tryMove.
        assertTrue(Arrays.stream(moves, 0, board.legalMoves(moves)).anyMatch(m -> m == answer));
        assertTrue(board.tryMove(answer));
    }

    @Test
    public void job03SettingsApplyToTheGame() {
        // These settings take effect at the next newGame; finally restores the defaults so later
        // tests are unaffected even on failure.
        host.firstMove = true;
        host.handicapSide = 1;
        host.difficulty = 2;
        try {
            newGame();
            waitFor("the computer's opening", () -> board().turn == 1);
            assertEquals("one red horse given", 15, count(8));
            assertEquals(2, engine().level);
        } finally {
            host.firstMove = false;
            host.handicapSide = 0;
            host.difficulty = 0;
        }
    }

    @Test
    public void job04UndoTakesBackBothMovesOnce() {
        newGame();
        byte[] start = board().squares.clone();
        moveCannon();
        assertFalse(Arrays.equals(start, board().squares));
        // The first left soft takes back both the player's move and the reply; a second one, with
        // nothing left to undo, changes nothing and stays in the game.
        press(SOFT_LEFT);
        assertArrayEquals(start, board().squares);
        press(SOFT_LEFT);
        assertArrayEquals(start, board().squares);
        assertEquals(0, board().turn);
        assertEquals(99, host.state);
    }

    @Test
    public void job05OptionsBeforeTheFirstMoveStartAFreshGame() {
        newGame();
        // Before the first move, left soft opens the options (8); RIGHT, DOWN, OK changes the
        // handicap, and right soft returns to a fresh game that uses it.
        press(SOFT_LEFT);
        assertEquals(8, host.state);
        press(RIGHT);
        press(DOWN);
        press(OK);
        press(SOFT_RIGHT);
        assertEquals(99, host.state);
        assertEquals("one red horse given", 15, count(8));
        host.handicapSide = 0;
    }

    @Test
    public void job06PauseMenu() {
        newGame();
        moveCannon();
        press(SOFT_RIGHT);
        // Right soft pauses, and OK on the first entry resumes.
        assertTrue((Boolean) field(screen(), "paused"));
        press(OK);
        assertFalse("resumed", (Boolean) field(screen(), "paused"));

        // The second entry toggles sound: off drops the player and stores 1 in slot 3 of the
        // settings, and a second OK turns it back on and stores 0.
        press(SOFT_RIGHT);
        press(DOWN);
        press(OK);
        assertFalse(host.sound.enabled);
        assertNull("music stopped", music());
        assertEquals(1, SettingsStore.load()[3]);
        press(OK);
        assertTrue(host.sound.enabled);
        assertEquals(0, SettingsStore.load()[3]);
        waitFor("the music", () -> music() != null && music().getState() == Player.STARTED);

        // The third entry restarts from the setup(0) position; the fourth, three DOWNs away, leads
        // to the title.
        press(DOWN);
        press(OK);
        Board fresh = new Board();
        fresh.setup(0);
        assertArrayEquals("restarted", fresh.squares, board().squares);

        press(SOFT_RIGHT);
        press(DOWN, 3);
        press(OK);
        assertEquals("main menu", 3, host.state);
    }

    @Test
    public void job07MateShowsTheOverlayAndMenuThenPlaysAgain() {
        newGame();
        mateByKeys();
        // After the mate, DOWN then OK picks the game-over menu's second entry, which starts over
        // from setup(0).
        press(DOWN);
        press(OK);
        assertEquals(99, host.state);
        Board fresh = new Board();
        fresh.setup(0);
        assertArrayEquals("play again", fresh.squares, board().squares);
    }

    @Test
    public void job08StoryScrollsAndLeadsToTheRoles() {
        open(1);
        assertEquals(13, host.state);
        // The story scrolls by itself, so scrollY must fall within two frames.
        int y = host.scrollY;
        frames(2);
        assertTrue(host.scrollY < y);
        press(SOFT_RIGHT);
        assertEquals("back", 11, host.state);

        open(1);
        // Jumping scrollY near the end lets the story move on to role select by itself.
        host.scrollY = -270;
        waitFor("the story's end", () -> host.state == 11);
    }

    @Test
    public void job09RoleSelectAndTheRolePageStory() {
        open(1);
        press(SOFT_RIGHT);
        // The role cursor wraps over nine roles in rows of three: from 0, LEFT gives 8, DOWN moves
        // three ahead, UP from 0 gives 6, and LEFT from 6 gives 5 and then 4.
        int[] keys = {LEFT, RIGHT, DOWN, UP, UP, LEFT, LEFT};
        int[] roles = {8, 0, 3, 0, 6, 5, 4};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(roles[i], field(host, "roleIndex"));
        }
        press(OK);
        assertEquals(12, host.state);
        // How many lines fit depends on the machine's fonts; a panel one line high always scrolls.
        setField(host.storyPanel, "height", 0);
        press(UP);
        assertEquals(0, field(host.storyPanel, "topLine"));
        int last = -1;
        // Presses DOWN until topLine stops changing, so last is the deepest top line; last + 1 UP
        // presses include one past 0, which must stay at 0.
        while (last != (Integer) field(host.storyPanel, "topLine")) {
            last = (Integer) field(host.storyPanel, "topLine");
            press(DOWN);
        }
        assertTrue("the story is longer than its panel", last > 0);
        press(UP, last + 1);
        assertEquals(0, field(host.storyPanel, "topLine"));
    }

    @Test
    public void job10RoleChallengesAreRecorded() {
        openRolePage(2);
        // The role record shows wins (胜) and losses (负); KEY_3 starts the role's challenge from
        // endgame 2 with turn 0.
        assertEquals("胜 0 负 0", SettingsStore.getRoleInfo(2));
        press(KEY_3);
        assertEquals(99, host.state);
        Board endgame = new Board();
        endgame.restore(2);
        assertArrayEquals(endgame.squares, board().squares);
        assertEquals(0, board().turn);
        waitFor("the intro strip", () -> screen().animFrames == 0);
        mateByKeys();
        // OK on the game-over menu returns to role select and stores the win. OK then reopens the
        // role page, where KEY_1 starts a game with no preset (-1) but keeps the role.
        press(OK);
        assertEquals("back to the roles", 11, host.state);
        assertEquals("胜 1 负 0", SettingsStore.getRoleInfo(2));

        press(OK);
        press(KEY_1);
        assertEquals(99, host.state);
        assertEquals(-1, screen().preset);
        assertEquals(2, screen().roleIndex);
    }

    @Test
    public void job11OptionsAreSavedAndMusicFollowsSound() {
        // Steps through the options so the stored values become 1, 2, 1, 1, slot 3 being sound off
        // as job06 shows; leaving stops the music.
        open(2);
        assertEquals(8, host.state);
        press(DOWN);
        press(OK);
        press(RIGHT);
        press(DOWN, 2);
        press(OK);
        press(RIGHT);
        press(DOWN);
        press(OK);
        press(RIGHT);
        press(DOWN);
        press(OK);
        press(SOFT_RIGHT);
        assertEquals(3, host.state);
        assertNull("music stopped", music());
        setField(SettingsStore.class, "data", null); // as the next start, read the record store
        assertArrayEquals(new int[] {1, 2, 1, 1}, SettingsStore.load());

        // Restores the defaults, saves them and restarts the music, so later tests find sound on.
        host.firstMove = false;
        host.handicapSide = 0;
        host.difficulty = 0;
        host.sound.enabled = true;
        host.saveSettings();
        host.sound.play("/back.mid", -1);
    }

    @Test
    public void job12HelpPaintsItsText() {
        // Help is title entry 3 and shows as state 5; about is entry 4, state 6.
        textScreen(3, 5);
    }

    @Test
    public void job13AboutPaintsItsText() {
        textScreen(4, 6);
    }

    @Test
    public void job15MusicStopsWhenHiddenAndReturnsWhenShown() {
        // hideNotify must drop the player, and showNotify must start it again.
        toTitle();
        waitFor("the music", () -> music() != null && music().getState() == Player.STARTED);
        host.hideNotify();
        assertNull(music());
        host.showNotify();
        waitFor("the music again", () -> music() != null && music().getState() == Player.STARTED);
    }

    @Test
    public void lastJob14ExitEndsTheMidlet() {
        select(5);
        final Object midlet = Tmpmidlet.getInstance();
        host.keyPressed(OK);
        host.keyReleased(OK);
        waitFor("the loop's end", () -> !host.running);
        waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
