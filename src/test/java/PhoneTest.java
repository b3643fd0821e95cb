import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the suite in MicroEmulator's headless mode, as the phone would, and presses the phone's
 * keys through the emulator's display, so that keys and paints take turns on its event thread.
 */
public abstract class PhoneTest {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21, CONFIRM = -22;

    private static final PrintStream stderr = System.err;
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /** The MIDlet the phone started last. */
    PocketMID midlet;

    @Before
    public void startPhone() throws Exception {
        // Whatever the emulator prints of an exception thrown while painting or handling a key
        // lands here, and fails the test at the end.
        System.setErr(new PrintStream(errors, true));
        Headless.main(new String[]{"--appclassloader", "system", "PocketMID"});
        waitFor("the MIDlet starts", () -> PocketMID.instance != null);
        midlet = PocketMID.instance;
    }

    @After
    public void stopPhone() throws Exception {
        stopRepaints(midlet.display.getCurrent());
        System.setErr(stderr);
        String printed = errors.toString("UTF-8");
        assertTrue("the phone printed: " + printed, printed.indexOf("Exception") < 0);
    }

    /** Stops a canvas' repaint thread and waits for its end; the tests leave no thread behind. */
    static void stopRepaints(Displayable screen) throws InterruptedException {
        if (screen instanceof GameScreen || screen instanceof SpiritMatchCanvas) {
            set(screen, "running", false);
            ((Thread) get(screen, screen instanceof GameScreen ? "gameThread" : "thread")).join(5000);
        }
    }

    /** Starts the suite again on the same phone and record store, as after switching it off. */
    void restart() throws Exception {
        // The old screens stop and their last paints are done before their display goes.
        stopRepaints(current());
        onPhone(() -> { });
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = PocketMID.instance;
    }

    /** Presses the keys on the two logos, which skips them, and waits for the main menu. */
    GameScreen skipLogos() throws Exception {
        waitFor("the menu canvas is shown", () -> current() instanceof GameScreen);
        press(SELECT, SELECT);
        assertTrue(midlet.introLogoDone && midlet.secondLogoDone);
        return (GameScreen) current();
    }

    Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Hands the key to the phone and waits until its event thread has passed it on. */
    void send(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        // The event thread takes the key before this; it stops when the key ends the suite.
        final CountDownLatch taken = new CountDownLatch(1);
        midlet.display.callSerially(taken::countDown);
        waitFor("the phone takes key " + key, () -> taken.getCount() == 0 || PocketMID.instance == null);
    }

    /** Presses each key in turn and waits until the screen has taken it. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            send(key);
            // The game canvas keeps a key until its next paint.
            if (current() instanceof SpiritMatchCanvas) {
                final Object game = current();
                waitFor("the game takes key " + key, () -> game != current() || (Integer) get(game, "pendingKey") == 48);
            }
        }
    }

    /** Starts a game from the main menu's first entry, at the first stage. */
    SpiritMatchCanvas startGame() throws Exception {
        skipLogos();
        press(CONFIRM, SELECT);
        waitFor("the game starts", () -> current() instanceof SpiritMatchCanvas);
        // A line that the random board already holds is cleared before play.
        SpiritMatchCanvas game = (SpiritMatchCanvas) current();
        waitForBoardAtRest(game);
        return game;
    }

    static void waitForBoardAtRest(final SpiritMatchCanvas game) throws Exception {
        waitFor("the board is cleared and refilled", () -> !(Boolean) get(game, "animating"));
    }

    /** Empties the time bar and waits until the game has run out of time. */
    void loseGame(final SpiritMatchCanvas game) throws Exception {
        onPhone(() -> set(game, "progressWidth", -1));
        waitFor("the game is lost", () -> (Boolean) get(game, "gameLost"));
    }

    /** Waits until the suite has ended and the phone has left it. */
    void waitForTheSuiteToEnd() throws Exception {
        waitFor("the suite ends", () -> PocketMID.instance == null);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /** Runs the code on the phone's event thread, between two paints, and waits for it. */
    void onPhone(final Runnable code) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            try {
                code.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue("the phone's event thread answers", done.await(5, TimeUnit.SECONDS));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** The record store "PocketMID" read back as score, level pairs; empty when nothing is saved. */
    static int[] storedTable() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PocketMID", true);
        try {
            if (store.getNumRecords() == 0) {
                return new int[0];
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int[] table = new int[10];
            for (int i = 0; i < 10; i++) {
                table[i] = in.readInt();
            }
            return table;
        } finally {
            store.closeRecordStore();
        }
    }
}
