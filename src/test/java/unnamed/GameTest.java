package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The game as the host starts it, headless, with keys pressed on its canvas.
 */
class GameTest {

    static MIDlet midlet;

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static GameScreen start() throws Exception {
        if (midlet != null) {
            // One game at a time, as on a phone: the last test's game loop ends first, since
            // every game reads the one shared pack.
            set(get(midlet, "gameLoop"), "running", Boolean.FALSE);
            ((Thread) get(midlet, "thread")).join(10000);
        }
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "com.welnenia.conqueracts.CAMidlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        return (GameScreen) get(midlet, "gameLoop");
    }

    static int state(GameScreen screen, String name) throws Exception {
        return ((Number) get(screen, name)).intValue();
    }

    static boolean at(GameScreen screen, int screenState, int screenPhase) throws Exception {
        return state(screen, "screenState") == screenState && state(screen, "screenPhase") == screenPhase;
    }

    static void waitFor(GameScreen screen, int screenState, int screenPhase) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!at(screen, screenState, screenPhase)) {
            assertTrue(System.currentTimeMillis() < end, "state " + screenState + "/" + screenPhase + " not reached, at "
                    + state(screen, "screenState") + "/" + state(screen, "screenPhase"));
            Thread.sleep(20);
        }
    }

    /**
     * Presses and releases a key as the host does: through the display's event queue, which runs
     * key handlers and painting one at a time. Returns once the queue has handled both.
     */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        Thread.sleep(100);
    }

    /** Starts the game and plays the intro through to the main menu. */
    static GameScreen menu() throws Exception {
        GameScreen screen = start();
        waitFor(screen, 1, 6);
        press(Canvas.KEY_NUM5);
        waitFor(screen, 2, 0);
        return screen;
    }

    @Test
    void introLeadsToTheMainMenuAndKeysReachIt() throws Exception {
        GameScreen screen = menu();
        GameCanvas canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        // A press only records the key; the release runs the screen's key handler.
        canvas.keyPressed(Canvas.KEY_NUM6);
        assertEquals(6, state(screen, "heldKey"));
        assertEquals(0, state(screen, "screenPhase"));
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(0, state(screen, "heldKey"));
        assertEquals(1, state(screen, "screenPhase"));
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM4);
        assertEquals(4, state(screen, "screenPhase")); // wrapped to Exit, the last of five
    }

    @Test
    void optionsAreKeptInStorito() throws Exception {
        GameScreen screen = menu();
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        waitFor(screen, 4, 0);
        press(Canvas.KEY_NUM8);
        assertEquals(1, state(screen, "difficulty"));
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM2);
        assertEquals(0, state(screen, "musicOff")); // 0 is music on
        press(Canvas.KEY_NUM5);
        waitFor(screen, 2, 0);
        RecordStore store = RecordStore.openRecordStore("storito", false);
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }

    @Test
    void helpPagesTurnAndFireReturns() throws Exception {
        GameScreen screen = menu();
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        waitFor(screen, 5, 1);
        int last = ((int[][]) get(screen, "hudRects"))[1][1]; // the last page
        assertTrue(last > 0);
        press(Canvas.KEY_NUM6);
        assertEquals(1, state(screen, "currentPage"));
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM4);
        assertEquals(last, state(screen, "currentPage")); // wrapped to the last page
        press(Canvas.KEY_NUM5);
        waitFor(screen, 2, 2);
    }

    @Test
    void exitEndsTheMidlet() throws Exception {
        GameScreen screen = menu();
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_NUM5);
        Thread thread = (Thread) get(midlet, "thread");
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals(12, state(screen, "screenState"));
    }

    @Test
    void helpPagesHoldEveryLineWhenALineCountFillsTheLastPage() throws Exception {
        GameScreen screen = menu();
        // A box of two lines carries one line a page, so every line count fills its last page.
        set(screen, "boxHeight", (short) (2 * state(screen, "lineSpacing")));
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        waitFor(screen, 5, 1);
        int lines = ((StringBuffer[]) get(screen, "lines")).length;
        assertEquals(lines, ((StringBuffer[][]) get(screen, "pages")).length);
        press(Canvas.KEY_NUM4);
        assertEquals(lines - 1, state(screen, "currentPage"));
    }
}
