/*
 * Drives the game canvas through PhoneTest's key presses, reading and writing its private fields
 * by reflection, with each write made on the phone's event thread between paints. Boards are
 * planted with setBoard and inspected with board and any. scoreOneLine plants
 * COLUMN_AFTER_ROW_RIGHT and rotates row 2 so that one column scores. Every test starts from
 * startGame, whose board has already cleared any line it held, so scores are compared against a
 * value read after that point. Waits poll counters such as curtainFrame and the animating flag
 * until the game reaches the state under test.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The game canvas: play, difficulty, time, winning, losing and the in-game menu. */
public class GameTest extends PhoneTest {

    /** No line matches; rotating row 2 right brings a 1 into column 0, which then matches. */
    static final int[][] COLUMN_AFTER_ROW_RIGHT = {
            {1, 2, 3, 4, 5},
            {1, 3, 4, 5, 2},
            {2, 4, 5, 3, 1},
            {1, 5, 2, 3, 4},
            {1, 4, 5, 2, 3}};

    /**
     * Returns the canvas' own array, so a write into one of its rows changes the live game.
     */
    static int[][] board(SpiritMatchCanvas game) {
        return (int[][]) get(game, "board");
    }

    static int[][] copy(int[][] board) {
        // Each of the five rows is cloned so the snapshot stays fixed while the game keeps
        // changing its board.
        int[][] copy = new int[5][];
        for (int row = 0; row < 5; row++) {
            copy[row] = board[row].clone();
        }
        return copy;
    }

    void setBoard(final SpiritMatchCanvas game, final int[][] cells) throws Exception {
        onPhone(() -> {
            for (int row = 0; row < 5; row++) {
                // Copies into the canvas' existing row arrays instead of replacing them, and does
                // it on the event thread so no paint sees a half-written board.
                System.arraycopy(cells[row], 0, board(game)[row], 0, 5);
            }
        });
    }

    /**
     * Tests an inclusive range over all 25 cells; the tests treat 0 as an emptied cell and 21 to
     * 29 as a flashing one.
     */
    static boolean any(SpiritMatchCanvas game, int low, int high) {
        for (int[] row : board(game)) {
            for (int cell : row) {
                if (cell >= low && cell <= high) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Makes one column match through the rotate mode, with the cursor on row 2. */
    void scoreOneLine(SpiritMatchCanvas game) throws Exception {
        // With the cursor on row 2, SELECT enters rotate mode and RIGHT turns row 2 from 2, 4, 5,
        // 3, 1 into 1, 2, 4, 5, 3, which puts a 1 at the head of every row.
        setBoard(game, COLUMN_AFTER_ROW_RIGHT);
        press(SELECT, RIGHT);
        waitForBoardAtRest(game);
    }

    @Test
    public void playMovesRotatesAndScoresALine() throws Exception {
        final SpiritMatchCanvas game = startGame();
        assertEquals(2, get(game, "cursorRow"));
        // The cursor wraps: UP from row 2 goes 1, 0, then 4, and LEFT from column 2 goes 1, 0,
        // then 4.
        press(UP, UP, UP);
        assertEquals(4, get(game, "cursorRow"));
        press(LEFT, LEFT, LEFT);
        assertEquals(4, get(game, "cursorCol"));
        // Three DOWNs go 4, 0, 1, 2 and three RIGHTs go 4, 0, 1, 2, back to the centre.
        press(DOWN, RIGHT, DOWN, DOWN, RIGHT, RIGHT);
        assertEquals(2, get(game, "cursorRow"));
        assertEquals(2, get(game, "cursorCol"));

        setBoard(game, COLUMN_AFTER_ROW_RIGHT);
        // A bar of 50 leaves room to see the scored line lengthen it past 60.
        onPhone(() -> set(game, "progressWidth", 50));
        // A line that the random board held at the start has scored already.
        final int before = midlet.currentScore;
        press(SELECT);
        assertTrue((Boolean) get(game, "selectMode"));
        press(RIGHT);
        // The matched column flashes, is emptied and refilled; the cursor stays where it was.
        assertEquals(before + 10, midlet.currentScore);
        assertEquals(before + 10, get(game, "score"));
        waitFor("the column flashes", () -> any(game, 21, 29));
        assertTrue((Integer) get(game, "progressWidth") > 60);
        waitFor("the column is emptied", () -> any(game, 0, 0));
        waitForBoardAtRest(game);
        // At rest every cell holds a spirit from 1 to 5 again.
        assertFalse(any(game, 0, 0) || any(game, 6, 99));
        assertFalse((Boolean) get(game, "selectMode"));
        assertEquals(2, get(game, "cursorCol"));
    }

    @Test
    public void rotateModeTurnsTheColumnAndTheRowWithWrap() throws Exception {
        SpiritMatchCanvas game = startGame();
        int[][] start = new int[5][5];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Each row and each column is a permutation of 1 to 5, since 2 is invertible
                // modulo 5, so no line matches to disturb the rotations.
                start[row][col] = (row + 2 * col) % 5 + 1;
            }
        }
        setBoard(game, start);
        // UP turns column 2 one place toward row 0, and its top value wraps to the bottom.
        press(SELECT, UP);
        int[] column = new int[5];
        for (int row = 0; row < 5; row++) {
            column[row] = board(game)[row][2];
        }
        // The column read 5, 1, 2, 3, 4 from the top.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5}, column);
        press(DOWN);
        // DOWN undoes UP exactly.
        assertTrue(Arrays.deepEquals(start, board(game)));
        // The row reads 3, 5, 2, 4, 1.
        press(LEFT);
        // LEFT shifts row 2 one place left with wrap; two RIGHTs then undo that and shift once
        // more to the right.
        assertArrayEquals(new int[]{5, 2, 4, 1, 3}, board(game)[2]);
        press(RIGHT, RIGHT);
        assertArrayEquals(new int[]{1, 3, 5, 2, 4}, board(game)[2]);
        // A second SELECT leaves rotate mode, so UP moves the cursor from row 2 to row 1 instead
        // of turning the column.
        press(SELECT, UP);
        assertEquals(1, get(game, "cursorRow"));
    }

    @Test
    public void aLineMatchesInARowAndARefillScoresToo() throws Exception {
        final SpiritMatchCanvas game = startGame();
        // The row: the board turned over its diagonal, and its column 2 rotated down.
        int[][] rows = new int[5][5];
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Row 0 becomes 1, 1, 2, 1, 1 and column 2 reads 2, 4, 5, 3, 1 from the top; DOWN
                // makes that column 1, 2, 4, 5, 3, filling row 0 with 1s.
                rows[row][col] = COLUMN_AFTER_ROW_RIGHT[col][row];
            }
        }
        setBoard(game, rows);
        final int before = midlet.currentScore;
        press(SELECT, DOWN);
        // The matched row flashes at once, each spirit 1 shown as 21.
        assertArrayEquals(new int[]{21, 21, 21, 21, 21}, board(game)[0]);
        assertEquals(before + 10, midlet.currentScore);
        waitForBoardAtRest(game);

        // The refill brings the last spirit a row needs, and that row scores once the board rests.
        onPhone(() -> {
            set(game, "spiritKinds", 1);
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 5; col++) {
                    // Row 0 holds one empty cell and four 1s, while rows 1 to 4 take 2 + (row +
                    // col) % 4, four different values in each row and column, so only row 0 can
                    // match; with spiritKinds at 1 the test expects its refill to supply the
                    // missing 1.
                    board(game)[row][col] = row == 0 ? (col == 0 ? 0 : 1) : 2 + (row + col) % 4;
                }
            }
            set(game, "animating", true);
        });
        // Setting animating hands this board to the clear-and-refill pass; a rising score shows
        // that the refilled row was checked.
        final int refilled = midlet.currentScore;
        waitFor("the refilled row scores", () -> midlet.currentScore > refilled);
    }

    @Test
    public void theLevelPicksItsDifficultyTier() throws Exception {
        startGame();
        // Levels 5 and 6 straddle the first change of tier, and the others step by five up to 31.
        int[][] tiers = {
                // level, fall interval, points, lines per building, spirit kinds
                {5, 8, 10, 1, 5}, {6, 7, 20, 2, 5}, {11, 6, 30, 3, 6}, {16, 5, 40, 4, 6},
                {21, 4, 50, 5, 6}, {26, 3, 70, 7, 7}, {31, 1, 100, 10, 7}};
        for (final int[] tier : tiers) {
            final Displayable previous = current();
            // The previous canvas' repaint thread ends before a new game replaces it, so none is
            // left running.
            stopRepaints(previous);
            onPhone(() -> {
                // Sets the level and starts it on the event thread, as a menu choice would.
                midlet.selectedLevel = tier[0];
                midlet.startLevel();
            });
            waitFor("the game at level " + tier[0], () -> current() != previous);
            SpiritMatchCanvas game = (SpiritMatchCanvas) current();
            assertArrayEquals(tier, new int[]{(Integer) get(game, "level"), (Integer) get(game, "fallInterval"),
                    (Integer) get(game, "scoreGain"), (Integer) get(game, "linesPerBuilding"), (Integer) get(game, "spiritKinds")});
        }
    }

    @Test
    public void theBarLosesAPixelEachFallIntervalAndBelowZeroTheGameIsLost() throws Exception {
        final SpiritMatchCanvas game = startGame();
        onPhone(() -> {
            set(game, "progressWidth", 1);
            set(game, "fallTimer", 0);
        });
        waitFor("the bar loses a pixel", () -> (Integer) get(game, "progressWidth") == 0);
        assertFalse((Boolean) get(game, "gameLost"));
        waitFor("the game is lost", () -> (Boolean) get(game, "gameLost"));
        assertEquals(-1, get(game, "progressWidth"));
    }

    @Test
    public void gameOverConfirmReturnsToTheMenuWithTheScoreRankedAndSaved() throws Exception {
        final SpiritMatchCanvas game = startGame();
        scoreOneLine(game);
        final int score = midlet.currentScore;
        loseGame(game);
        // The lost game takes no move, select or rotation: such a key waits unused.
        final int[][] lost = copy(board(game));
        // send is used here instead of press, because press waits for pendingKey to be cleared and
        // the lost game leaves the key pending; two more curtain frames show that paints have run
        // since.
        for (int key : new int[]{UP, SELECT, RIGHT}) {
            send(key);
            final int frame = (Integer) get(game, "curtainFrame");
            waitFor("the lose screen is painted again", () -> (Integer) get(game, "curtainFrame") > frame + 1);
        }
        // Neither the cursor nor the board moved.
        assertEquals(2, get(game, "cursorRow"));
        assertTrue(Arrays.deepEquals(lost, board(game)));
        press(CONFIRM);
        waitFor("the main menu", () -> current() instanceof GameScreen);
        assertEquals(score, midlet.topScores[0]);
        assertEquals(1, midlet.topLevels[0]);
        // The record holds five score and level pairs, and only the first is filled here.
        assertArrayEquals(new int[]{score, 1, 0, 0, 0, 0, 0, 0, 0, 0}, storedTable());
        // The running total goes back to zero for the next game.
        assertEquals(0, midlet.currentScore);
    }

    @Test
    public void gameOverBackExits() throws Exception {
        final SpiritMatchCanvas game = startGame();
        loseGame(game);
        press(BACK);
        waitForTheSuiteToEnd();
    }

    @Test
    public void twelveBuildingsWinAndConfirmGoesOnToTheNextLevelWithTheScore() throws Exception {
        final SpiritMatchCanvas game = startGame();
        // Eleven buildings plus the one that this scored line earns make twelve, which clears the
        // level.
        onPhone(() -> set(game, "bonusCount", 11));
        scoreOneLine(game);
        assertTrue((Boolean) get(game, "levelCleared"));
        int score = midlet.currentScore;
        press(CONFIRM);
        waitFor("the next level", () -> current() != game);
        SpiritMatchCanvas next = (SpiritMatchCanvas) current();
        assertEquals(2, midlet.selectedLevel);
        assertEquals(2, get(next, "level"));
        // A line that the new random board holds scores 10 and earns a building at once.
        waitForBoardAtRest(next);
        // At level 2 each line scores 10 and earns one building, so if the new board held two
        // lines, bonusCount is 2 and the score rises by 20.
        assertEquals(score + 10 * (Integer) get(next, "bonusCount"), get(next, "score"));
    }

    @Test
    public void aWonLevelGoesBackToTheMenuWithTheScoreRankedAndStopsAtLevel99() throws Exception {
        final SpiritMatchCanvas game = startGame();
        onPhone(() -> {
            // At level 99 a cleared level starts level 99 again instead of going past it.
            midlet.selectedLevel = 99;
            midlet.currentScore = 500;
            set(game, "levelCleared", true);
        });
        press(CONFIRM);
        waitFor("the next game", () -> current() != game);
        final SpiritMatchCanvas last = (SpiritMatchCanvas) current();
        assertEquals(99, get(last, "level"));

        // A line that the new random board holds scores before back is taken.
        waitForBoardAtRest(last);
        final int score = midlet.currentScore;
        // With levelCleared set on the new game, BACK takes it to the menu and ranks the score at
        // level 99.
        onPhone(() -> set(last, "levelCleared", true));
        press(BACK);
        waitFor("the main menu", () -> current() instanceof GameScreen);
        assertEquals(score, midlet.topScores[0]);
        assertEquals(99, midlet.topLevels[0]);
    }

    @Test
    public void theInGameMenuHoldsTheTimerAndResumesTheSameBoard() throws Exception {
        final SpiritMatchCanvas game = startGame();
        // CONFIRM during play opens the in-game menu and sets gamePaused.
        press(CONFIRM);
        assertTrue(midlet.gamePaused);
        final int[][] held = copy(board(game));
        final int width = (Integer) get(game, "progressWidth");
        final int fall = (Integer) get(game, "fallTimer");
        final int frame = (Integer) get(game, "curtainFrame");
        // More than ten paints pass while the game is paused, yet the bar and fallTimer keep their
        // values.
        waitFor("the menu is painted for a while", () -> (Integer) get(game, "curtainFrame") > frame + 10);
        assertEquals(width, get(game, "progressWidth"));
        assertEquals(fall, get(game, "fallTimer"));

        // RIGHT then CONFIRM opens help, and a CONFIRM inside help scrolls it by one line.
        press(RIGHT, CONFIRM);
        assertTrue((Boolean) get(game, "helpOpen"));
        press(CONFIRM);
        assertEquals(1, get(game, "helpScroll"));
        press(BACK, RIGHT, SELECT);
        assertTrue((Boolean) get(game, "aboutOpen"));
        press(BACK, RIGHT, CONFIRM);
        assertTrue((Boolean) get(game, "rankOpen"));
        // Three LEFTs bring the menu back to entry 0, where SELECT resumes play on the same board.
        press(BACK, LEFT, LEFT, LEFT);
        assertEquals(0, get(game, "menuIndex"));
        press(SELECT);
        assertFalse(midlet.gamePaused);
        assertTrue(Arrays.deepEquals(held, board(game)));

        // BACK also closes the in-game menu and keeps the same canvas on the display.
        press(CONFIRM, BACK);
        assertFalse(midlet.gamePaused);
        assertSame(game, current());
    }

    @Test
    public void leavingTheScreenOpensTheMenuAndAPausedSuiteResumesOnTheGame() throws Exception {
        final SpiritMatchCanvas game = startGame();
        final int[][] held = copy(board(game));
        // Showing any other screen counts as leaving the game and opens the in-game menu.
        onPhone(() -> midlet.display.setCurrent(new Form("")));
        waitFor("the game is left", () -> midlet.gamePaused);
        // Pausing and then starting the suite through the emulator brings the display back to the
        // same canvas.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the game is shown again", () -> current() == game);
        press(BACK);
        assertFalse(midlet.gamePaused);
        assertTrue(Arrays.deepEquals(held, board(game)));
    }
}
