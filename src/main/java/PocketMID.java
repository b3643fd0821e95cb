/*
 * Runs the MIDlet lifecycle and switches the display between the menu canvas and the game canvas,
 * keeping a reference to at most one of them. It publishes itself through the static instance so
 * canvases can read and set shared state: logo progress, the pause flag, the chosen level, the
 * final score and a five-entry ranking table. The table is loaded from a record store on a fresh
 * start. It is saved back whenever a non-zero score is ranked on return to the menu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class PocketMID extends MIDlet {
    private GameScreen gameScreen;
    private SpiritMatchCanvas gameCanvas;
    public Display display;
    public static PocketMID instance = null;

    /**
     * Level recorded with a ranked score; GameScreen sets it to stage × 5 + 1 before startLevel,
     * and showMenu resets it to 1.
     */
    public int selectedLevel = 1;
    public int currentScore = 0;
    public boolean introLogoDone;
    public boolean secondLogoDone;

    /**
     * Parallel arrays with the highest score first; topLevels[i] belongs to topScores[i].
     */
    public int[] topScores = new int[]{0, 0, 0, 0, 0};
    public int[] topLevels = new int[]{0, 0, 0, 0, 0};

    public boolean gamePaused;

    public PocketMID() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // A resume while the game canvas exists returns to it. Any other start reloads the table
        // from the store and opens a fresh menu.
        if (gameCanvas != null) {
            display.setCurrent(gameCanvas);
        } else {
            loadScores();
            showMenu();
        }
    }

    public void showMenu() {
        // Returning from a paused game keeps currentScore and selectedLevel and skips ranking, so
        // the menu can offer a resume.
        if (gamePaused) {
            gameCanvas = null;
            gameScreen = new GameScreen();
            display.setCurrent(gameScreen);
            return;
        }

        if (currentScore != 0) {
            // Insert the finished score into the ranking table, keeping it sorted
            for (int i = 4; i >= 0; i--) {
                if (currentScore <= topScores[i]) continue;

                if (i < 4) {
                    topScores[i + 1] = topScores[i];
                    topLevels[i + 1] = topLevels[i];
                }

                topScores[i] = currentScore;
                topLevels[i] = selectedLevel;
            }

            saveScores();
        }

        currentScore = 0;
        selectedLevel = 1;
        gameCanvas = null;

        gameScreen = new GameScreen();
        display.setCurrent(gameScreen);
    }

    public void startLevel() {
        // GameScreen calls releaseImages before this, so the menu thread has already stopped.
        gameScreen = null;
        gameCanvas = new SpiritMatchCanvas();
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * Writes ten ints as one record, score then level for each rank. A next ID of 1 means the
     * store is empty, so the record is added; 2 overwrites record 1, and any other value leaves
     * the store unchanged. Returns false after printing any exception.
     */
    public final boolean saveScores() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("PocketMID", true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            for (int i = 0; i < 5; i++) {
                dataOutputStream.writeInt(topScores[i]);
                dataOutputStream.writeInt(topLevels[i]);
            }

            byteArrayOutputStream.flush();
            byte[] record = byteArrayOutputStream.toByteArray();

            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(record, 0, record.length);
            } else if (recordStore.getNextRecordID() == 2) {
                recordStore.setRecord(1, record, 0, record.length);
            }

            byteArrayOutputStream.close();
            dataOutputStream.close();

            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(":123").toString());
            return false;
        }
    }

    public final boolean loadScores() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("PocketMID", true);
            // Reads the first enumerated record in the same score-then-level layout. An empty
            // store returns false with the table untouched, and a failure partway leaves the
            // entries already read in place.
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            if (recordEnumeration.numRecords() == 0) {
                recordEnumeration.destroy();
                recordStore.closeRecordStore();
                return false;
            }

            byte[] record = recordEnumeration.nextRecord();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            for (int i = 0; i < 5; i++) {
                topScores[i] = dataInputStream.readInt();
                topLevels[i] = dataInputStream.readInt();
            }

            byteArrayInputStream.close();
            dataInputStream.close();
            recordEnumeration.destroy();

            recordStore.closeRecordStore();

            return true;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(":158").toString());
            return false;
        }
    }
}
