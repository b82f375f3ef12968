import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the real NDGE in MicroEmulator's headless launcher inside the test's JVM, once per JVM, and
 * presses its keys as the phone's keypad does.
 */
final class Phone {

    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    /** Starts the MIDlet, answers the sound question and waits for the first menu. */
    static synchronized BrowserCanvas start(boolean sound) {
        if (!started) {
            started = true;
            Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "NDGE"}));
            phone.setDaemon(true);
            phone.start();
            // any other key skips the intro and the logo
            waitFor(() -> { press('5'); return screen() instanceof MessageBox; });
            press(sound ? SOFT1 : SOFT2);
            waitFor(() -> { press('5'); return screen() instanceof ScrollingList; });
        }
        return NDGE.gameView;
    }

    static KeyHandler screen() {
        return NDGE.gameView == null ? null : NDGE.gameView.getCurrentScreen();
    }

    /** Holds a key down for two or three frames of the screens' loop threads, as a finger does. */
    static void press(int key) {
        if (NDGE.gameView != null) {
            NDGE.gameView.keyPressed(key);
            sleep(80);
            NDGE.gameView.keyReleased(key);
        }
    }

    static void tap(int x, int y) {
        NDGE.gameView.pointerPressed(x, y);
        sleep(80);
        NDGE.gameView.pointerReleased(x, y);
    }

    /** Presses a key and waits until the current screen is no longer the one it was pressed on. */
    static KeyHandler pressAndWait(int key) {
        KeyHandler before = screen();
        press(key);
        waitFor(() -> screen() != null && screen() != before);
        return screen();
    }

    /** Goes back to the first menu. */
    static void home() {
        for (int i = 0; !(screen() instanceof ScrollingList && field(screen(), "title").equals(GameUi.labels[6])); i++) {
            if (i == 10) {
                throw new AssertionError("no way back from " + screen());
            }
            press(SOFT2);
            sleep(300);
        }
    }

    /** Moves the cursor of the current menu to the item, selects it and waits for the next screen. */
    static KeyHandler open(String item) {
        ScrollingList menu = (ScrollingList) screen();
        for (int i = 0; !menu.getSelectedItem().equals(item); i++) {
            if (i == 10) {
                throw new AssertionError(item + " is not on " + field(menu, "title"));
            }
            press(DOWN);
            sleep(100);
        }
        return pressAndWait(FIRE);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + screen());
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of the program's own objects, or a static one of a class. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
