/*
 * Drives the menu canvas from the first logo through the main menu and each screen it opens,
 * pressing keys through PhoneTest and reading the canvas' private flags by reflection. Most tests
 * begin with skipLogos. Tests that need a saved ranking write it with saveScores and restart the
 * suite, which loads the table at start and from its best level decides the stages that are
 * unlocked. The index traces show entry 3 skipped in both directions, Exit at 5, and stage n
 * starting at level 5n + 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The menu canvas: logos, main menu, help, contact, ranking, stage select and exit. */
public class MenuTest extends PhoneTest {

    /** Waits until the screen is painted a few more times, each paint checked for exceptions. */
    static void waitForPaints(final GameScreen menu) throws Exception {
        final int frame = (Integer) get(menu, "frameCount");
        // Passing frame + 2 takes at least three more paints.
        waitFor("the screen is painted again", () -> (Integer) get(menu, "frameCount") > frame + 2);
    }

    @Test
    public void startShowsTwoLogosThenTheMainMenu() throws Exception {
        waitFor("the menu canvas is shown", () -> current() instanceof GameScreen);
        final GameScreen menu = (GameScreen) current();
        assertFalse(midlet.introLogoDone);
        waitFor("the first logo passes", () -> midlet.introLogoDone);
        assertFalse(midlet.secondLogoDone);
        waitFor("the second logo passes", () -> midlet.secondLogoDone);
        waitForPaints(menu);
        assertEquals(0, get(menu, "menuIndex"));
        assertTrue(current() == menu);
    }

    @Test
    public void mainMenuOpensTheEntryWithSelectOrConfirm() throws Exception {
        GameScreen menu = skipLogos();
        press(RIGHT);
        assertEquals(1, get(menu, "menuIndex"));
        press(CONFIRM);
        assertTrue((Boolean) get(menu, "showingHelp"));
        press(BACK, RIGHT, SELECT);
        assertTrue((Boolean) get(menu, "showingContact"));
    }

    @Test
    public void mainMenuWrapsAtBothEndsAndSkipsEntry3() throws Exception {
        final GameScreen menu = skipLogos();
        press(LEFT);
        // LEFT from entry 0 wraps to Exit at 5.
        waitFor("the menu wraps to Exit", () -> (Integer) get(menu, "menuIndex") == 5);
        press(LEFT, LEFT);
        // The two LEFTs go 4, then 2, stepping over entry 3.
        assertEquals(2, get(menu, "menuIndex"));
        press(RIGHT);
        // RIGHT from 2 also steps over 3.
        assertEquals(4, get(menu, "menuIndex"));
        press(RIGHT, RIGHT);
        // Two RIGHTs go 5, then wrap to 0.
        waitFor("the menu wraps to Start", () -> (Integer) get(menu, "menuIndex") == 0);
    }

    @Test
    public void helpScrollsOneLineAndTurnsBackAtEitherEnd() throws Exception {
        GameScreen menu = skipLogos();
        press(RIGHT, SELECT);
        for (int line = 1; line <= 28; line++) {
            press(CONFIRM);
            assertEquals(line, get(menu, "helpScroll"));
        }
        // The 29th CONFIRM leaves the scroll at 28 and the next ones count down, so at each end
        // one press holds the position while the direction turns.
        press(CONFIRM);
        assertEquals(28, get(menu, "helpScroll"));
        for (int line = 27; line >= 0; line--) {
            press(CONFIRM);
            assertEquals(line, get(menu, "helpScroll"));
        }
        press(CONFIRM, CONFIRM);
        // At 0 the same happens: one press holds and the next gives 1.
        assertEquals(1, get(menu, "helpScroll"));
        press(BACK);
        assertFalse((Boolean) get(menu, "showingHelp"));
        // Closing help keeps the entry that opened it.
        assertEquals(1, get(menu, "menuIndex"));
    }

    @Test
    public void contactShowsItsLinesAndBackReturns() throws Exception {
        final GameScreen menu = skipLogos();
        press(RIGHT, RIGHT, CONFIRM);
        assertTrue((Boolean) get(menu, "showingContact"));
        // Contact data is five rows.
        assertEquals(5, ((String[][]) get(menu, "contactInfo")).length);
        waitForPaints(menu);
        press(BACK);
        assertFalse((Boolean) get(menu, "showingContact"));
    }

    @Test
    public void rankingShowsTheTableLoadedFromTheRecordStoreAtStart() throws Exception {
        midlet.topScores = new int[]{90, 80, 70, 60, 50};
        midlet.topLevels = new int[]{9, 8, 7, 6, 5};
        assertTrue(midlet.saveScores());
        restart();
        final GameScreen menu = skipLogos();
        assertArrayEquals(new int[]{90, 80, 70, 60, 50}, midlet.topScores);
        assertArrayEquals(new int[]{9, 8, 7, 6, 5}, midlet.topLevels);
        // Three RIGHTs go 1, 2, 4, so the ranking is entry 4.
        press(RIGHT, RIGHT, RIGHT, CONFIRM);
        assertTrue((Boolean) get(menu, "showingRanking"));
        waitForPaints(menu);
        press(BACK);
        assertFalse((Boolean) get(menu, "showingRanking"));
    }

    /** Saves a ranked best level and starts the suite again, which reads it at start. */
    GameScreen restartWithBestLevel(int level) throws Exception {
        // Only the top level changes; the scores array is saved as it stands.
        midlet.topLevels[0] = level;
        midlet.saveScores();
        restart();
        return skipLogos();
    }

    @Test
    public void stageSelectKeepsToTheUnlockedStagesAndStartsLevel5nPlus1() throws Exception {
        GameScreen menu = restartWithBestLevel(12);
        press(CONFIRM);
        assertTrue((Boolean) get(menu, "showingLevels"));
        press(RIGHT, RIGHT, RIGHT);
        // Best level 12 has reached stage 2's first level, 11, but not stage 3's, 16, so RIGHT
        // stops at 2 and LEFT stops at 0.
        assertEquals(2, get(menu, "selectedStage"));
        press(LEFT, LEFT, LEFT);
        assertEquals(0, get(menu, "selectedStage"));
        press(RIGHT, RIGHT, SELECT);
        waitFor("the game starts", () -> current() instanceof SpiritMatchCanvas);
        // Stage 2 starts level 5 * 2 + 1 = 11, which pays 30 points a line.
        assertEquals(11, midlet.selectedLevel);
        assertEquals(11, get(current(), "level"));
        assertEquals(30, get(current(), "scoreGain"));
    }

    @Test
    public void stagesUnlockUpToSix() throws Exception {
        GameScreen menu = restartWithBestLevel(40);
        press(CONFIRM, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        // Level 40 is past stage 7's first level, 36, yet the selection stops at 6.
        assertEquals(6, get(menu, "selectedStage"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        skipLogos();
        // Four RIGHTs go 1, 2, 4, 5, which reaches Exit.
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        press(CONFIRM);
        waitForTheSuiteToEnd();
    }

    @Test
    public void theInGameMenuExitEndsTheMidletToo() throws Exception {
        startGame();
        press(CONFIRM, LEFT);
        // In the in-game menu LEFT from 0 also wraps to Exit at 5.
        waitFor("the in-game menu wraps to Exit", () -> (Integer) get(current(), "menuIndex") == 5);
        press(CONFIRM);
        waitForTheSuiteToEnd();
    }
}
