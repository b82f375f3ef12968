import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real NDGE in MicroEmulator's headless launcher inside the test's JVM, once per JVM, and
 * presses its keys as the phone's keypad does.
 */
final class Phone {

    /**
     * Game and soft keys arrive as negative key codes.
     */
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static boolean started;

    /**
     * Starts the MIDlet, answers the sound question and waits for the first menu. The record stores
     * are kept in memory, or with "--rms", "file" under user.home.
     */
    static synchronized BrowserCanvas start(boolean sound, String... options) {
        // Once per JVM: later calls ignore their arguments and return the running phone.
        if (!started) {
            started = true;
            // Must come before the MIDlet starts, so its players go into the new list.
            playersChangedOneAtATime();
            List<String> args = new ArrayList<>(List.of(options));
            // The system class loader makes the MIDlet's classes the same ones whose statics the
            // tests read.
            args.addAll(List.of("--usesystemclassloader", "NDGE"));
            Thread phone = new Thread(() -> Headless.main(args.toArray(new String[0])));
            // Daemon, so the phone never keeps the JVM alive after the tests.
            phone.setDaemon(true);
            phone.start();
            // any other key skips the intro and the logo
            waitFor(() -> { press('5'); return screen() instanceof MessageBox; });
            // SOFT1 answers Yes, SOFT2 No.
            press(sound ? SOFT1 : SOFT2);
            waitFor(() -> { press('5'); return screen() instanceof ScrollingList; });
        }
        return NDGE.gameView;
    }

    /**
     * MicroEmulator keeps its media players in a plain ArrayList that Java Sound's event thread
     * changes too (a stopped clip closes its player), so a player opened at that moment could find
     * the list broken and fail; the phone gets a list that takes one change at a time.
     */
    private static void playersChangedOneAtATime() {
        try {
            Field players = MIDletBridge.class.getDeclaredField("players");
            players.setAccessible(true);
            players.set(null, new ArrayList<Object>() {
                @Override
                public synchronized boolean add(Object player) {
                    return super.add(player);
                }

                @Override
                public synchronized boolean remove(Object player) {
                    return super.remove(player);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps the record stores of this JVM's phone in a new folder, for a next start to read. */
    static void keepStoresInNewHome() {
        try {
            // Must be set before start for the file stores to use it.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the phone again in a JVM of its own on this one's record stores, runs NextStart there
     * with the arguments, and returns the lines it printed.
     */
    static List<String> nextStart(String... args) {
        try {
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=ISO-8859-1", "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), "NextStart"));
            command.addAll(List.of(args));
            // Error output joins the lines, so a failed start shows its trace.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            List<String> lines = new ArrayList<>();
            // All output is read before waitFor, so a full pipe cannot block the child.
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            }
            if (process.waitFor() != 0) {
                throw new AssertionError("the next start failed: " + lines);
            }
            return lines;
        } catch (java.io.IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static KeyHandler screen() {
        // Null until the MIDlet has made its canvas.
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
        // Null while a screen is being replaced is not taken as the new screen.
        waitFor(() -> screen() != null && screen() != before);
        return screen();
    }

    /** Goes back to the first menu. */
    static void home() {
        // At most ten SOFT2 presses, each given 300 ms to finish its transition.
        for (int i = 0; !(screen() instanceof ScrollingList && field(screen(), "title").equals(GameUi.labels[6])); i++) {
            if (i == 10) {
                throw new AssertionError("no way back from " + screen());
            }
            press(SOFT2);
            sleep(300);
        }
    }

    /** Moves the cursor of the current list down to the row, one step and its slide at a time. */
    static void moveTo(int row) {
        ScrollingList list = (ScrollingList) screen();
        // Each press waits for the cursor to move and its slide to end. An item not listed gives
        // index -1 and fails after 20 steps.
        for (int i = 0; (Integer) field(list, "selected") != row; i++) {
            if (i == 20) {
                throw new AssertionError("row " + row + " is not on " + field(list, "title"));
            }
            int before = (Integer) field(list, "selected");
            press(DOWN);
            waitFor(() -> (Integer) field(list, "selected") != before && !(Boolean) field(list, "busy"));
        }
    }

    /** Moves the cursor of the current menu to the item, selects it and waits for the next screen. */
    static KeyHandler open(String item) {
        moveTo(List.of((String[]) field(screen(), "items")).indexOf(item));
        return pressAndWait(FIRE);
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds, checking every 50 ms.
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

    /** The text of a reader's rows, a line a row, without its tags. */
    static String text(ScrollingTextPanel page) {
        StringBuilder text = new StringBuilder();
        for (TextBlock row : (TextBlock[]) field(page, "rows")) {
            if (row.getImageId() == -1) {
                for (TextLine run : (TextLine[]) field(row, "segments")) {
                    text.append(run.getText());
                }
            }
            // Every row ends a line, so image rows show as empty lines.
            text.append('\n');
        }
        return text.toString();
    }

    /** Reads a private field of the program's own objects, or a static one of a class. */
    static Object field(Object owner, String name) {
        try {
            // A Class stands for its statics. getDeclaredField finds only fields declared on that
            // exact class, not inherited ones.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
