/*
 * Checks the ranking table: a ranked score is written to the record store and read back after a
 * restart, while finish feeds scores straight to showMenu to test how they are inserted. The table
 * keeps five score and level pairs sorted high to low, a tie ranks below the equal score already
 * held, and zero or anything below the fifth score is dropped.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ranking table and its record store "PocketMID". */
public class ScoresTest extends PhoneTest {

    @Test
    public void aRankedScoreIsSavedAndShownAgainAfterARestart() throws Exception {
        final SpiritMatchCanvas game = startGame();
        // Set before the loss so that this exact score is ranked.
        onPhone(() -> midlet.currentScore = 120);
        loseGame(game);
        press(CONFIRM);
        waitFor("the main menu", () -> current() instanceof GameScreen);
        restart();
        GameScreen menu = skipLogos();
        assertEquals(120, midlet.topScores[0]);
        assertEquals(1, midlet.topLevels[0]);
        press(RIGHT, RIGHT, RIGHT, CONFIRM);
        assertTrue((Boolean) get(menu, "showingRanking"));
    }

    /** Ends a game with this score at this level, the way a lost or left game hands on. */
    void finish(final int score, final int level) throws Exception {
        // Ends the current screen's repaint thread first, so none is left running.
        stopRepaints(current());
        onPhone(() -> {
            midlet.currentScore = score;
            midlet.selectedLevel = level;
            midlet.showMenu();
        });
    }

    @Test
    public void theTableStaysSortedTiesRankBelowAndZeroIsNeverRanked() throws Exception {
        skipLogos();
        finish(0, 4);
        // A zero score writes nothing to the store.
        assertArrayEquals(new int[0], storedTable());
        finish(50, 1);
        finish(70, 2);
        finish(50, 3);
        finish(90, 4);
        finish(10, 5);
        // The second 50, at level 3, ranks below the first one at level 1.
        assertArrayEquals(new int[]{90, 70, 50, 50, 10}, midlet.topScores);
        assertArrayEquals(new int[]{4, 2, 1, 3, 5}, midlet.topLevels);
        finish(60, 6);
        finish(0, 7);
        finish(5, 8);
        // The 60 pushes 10 out, while 0 and 5 fall below the fifth score.
        assertArrayEquals(new int[]{90, 70, 60, 50, 50}, midlet.topScores);
        assertArrayEquals(new int[]{4, 2, 6, 1, 3}, midlet.topLevels);
        assertArrayEquals(new int[]{90, 4, 70, 2, 60, 6, 50, 1, 50, 3}, storedTable());
    }
}
