/*
 * Drives the folder search reached from the first menu's Search entry. find fills in the query and
 * three option flags, presses the search command and waits for either the results list or the
 * nothing-found text labels[56]. It then closes the list with SOFT2 and returns the titles. The
 * form lives in NDGE.gameView.folderScreen between calls, so home() presses Back after each test
 * to release it. The last test points the form's rootPath at a local HTTP server that can hold an
 * answer, to show that a stopped search never shows its results or overwrites those of the next
 * search.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

/** The folder search of the first menu, over the sample's menus. */
public class SearchTest extends OnTheFirstMenu {

    /**
     * Closes a form a test left open, so the next test's find opens a fresh one from the menu.
     */
    @After
    @Override
    public void home() {
        if (NDGE.gameView.folderScreen != null) {
            press("backCommand");
        }
        super.home();
    }

    /**
     * Null until Search is chosen and again after Back; find uses null to decide whether the form
     * must be opened first.
     */
    private static FolderScreen search() {
        return NDGE.gameView.folderScreen;
    }

    private static Form form() {
        return (Form) Phone.field(search(), "form");
    }

    /** Gives a command of the search form, as its soft key does. */
    private static void press(String command) {
        search().commandAction((Command) Phone.field(search(), command), form());
    }

    /** The texts the form shows after its query and options. */
    private static List<String> shown() {
        List<String> texts = new ArrayList<>();
        // Skips items 0 and 1, the query field and the options; every later item is cast to
        // StringItem.
        for (int i = 2; i < form().size(); i++) {
            texts.add(((StringItem) form().get(i)).getText().trim());
        }
        return texts;
    }

    /**
     * Searches the first menu with the query and the options Subfolders, Separate words and Match
     * case; returns the titles of the results list, or the form's last message when none opens.
     */
    private static List<String> find(String query, boolean... options) {
        if (search() == null) {
            // Finds the Search row by its text rather than by a fixed index.
            Phone.moveTo(List.of((String[]) Phone.field(Phone.screen(), "items")).indexOf("Search"));
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> search() != null && NDGE.display.getCurrent() == form());
        }
        ((TextField) Phone.field(search(), "queryField")).setString(query);
        ((ChoiceGroup) Phone.field(search(), "optionsGroup")).setSelectedFlags(options);
        // Keeps the current form, so the wait below can tell when the search has replaced it with
        // a new one.
        Form searching = form();
        press("searchCommand");
        // at the end the search shows a new form, then the results list or, on it, the nothing-found text
        Phone.waitFor(() -> form() != searching && (search().resultList != null && Phone.screen() == search().resultList
            || shown().contains(GameUi.labels[56])));
        // A non-null resultList means matches were found; the wait for null after SOFT2 makes sure
        // the list is released before the next find.
        if (search().resultList != null) {
            Phone.waitFor(() -> Phone.screen() == search().resultList);
            List<String> titles = List.of((String[]) Phone.field(search().resultList, "items"));
            Phone.press(Phone.SOFT2);
            Phone.waitFor(() -> search().resultList == null);
            return titles;
        }
        // With no list, the last text on the form is the message, for example labels[56].
        return List.of(shown().get(shown().size() - 1));
    }

    @Test
    public void searchListsTheTitlesFoundOpensOneAndBackReturnsToTheFormAndTheMenu() {
        ScrollingList menu = (ScrollingList) Phone.screen();
        // Without the first flag, Subfolders, "third" matches nothing on the first menu; with it,
        // Third page is found below it.
        assertEquals(List.of(GameUi.labels[56]), find("third", false, false, false));
        assertEquals(List.of("Third page"), find("third", true, false, false));
        // the form keeps the last query and options
        assertEquals("third", ((TextField) Phone.field(search(), "queryField")).getString());
        assertTrue(((ChoiceGroup) Phone.field(search(), "optionsGroup")).isSelected(0));
        // Searching again here leaves the results list open, so FIRE can open the page.
        press("searchCommand");
        Phone.waitFor(() -> search().resultList != null && Phone.screen() == search().resultList);
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.pressAndWait(Phone.FIRE);
        assertEquals("Third page", page.getTitle());
        // SOFT2 from the page returns to the search form, not to the menu.
        Phone.press(Phone.SOFT2);
        Phone.waitFor(() -> NDGE.display.getCurrent() == form());
        ((TextField) Phone.field(search(), "queryField")).setString("x");
        press("searchCommand");
        assertEquals(GameUi.labels[55], shown().get(shown().size() - 1));
        press("backCommand");
        Phone.waitFor(() -> Phone.screen() instanceof ScrollingList && NDGE.display.getCurrent() == NDGE.gameView);
        assertEquals(GameUi.labels[6], Phone.field(Phone.screen(), "title"));
        // Back from the form shows a menu titled labels[6], a different object from the one the
        // test began on.
        assertTrue(menu != Phone.screen());
    }

    @Test
    public void queryIsSplitIntoWordsOfThreeLettersOrMoreAndCaseMattersOnlyWhenAsked() {
        // With Separate words, any title holding one of the words is listed, so Missing picture
        // comes back too; as one phrase, "page missing" finds nothing.
        assertEquals(List.of("First page", "Second page", "Missing page", "Missing picture", "Third page"),
            find("page missing", true, true, false));
        assertEquals(List.of(GameUi.labels[56]), find("page missing", true, false, false));
        // "an" and "on" are under three letters and drop out, leaving "page"; with no word left,
        // "an on" finds nothing.
        assertEquals(List.of("First page", "Second page"), find("an page on", false, true, false));
        assertEquals(List.of(GameUi.labels[56]), find("an on", false, true, false));
        // Without Match case "FIRST" finds First page; with it, nothing; "First SECOND" as
        // separate words with case finds only First page.
        assertEquals(List.of("First page"), find("FIRST", false, false, false));
        assertEquals(List.of(GameUi.labels[56]), find("FIRST", false, false, true));
        assertEquals(List.of("First page"), find("First SECOND", false, true, true));
    }

    @Test
    public void aStoppedSearchShowsNothingAndLeavesTheNextOneItsOwnResults() throws Exception {
        // the folder is read from a server that holds the first request after hold is set
        AtomicBoolean hold = new AtomicBoolean();
        // held[0] tells the test a request is being held, and held[1] releases it; the array lets
        // the handler see the fresh latches of each round.
        CountDownLatch[] held = {new CountDownLatch(1), new CountDownLatch(1)};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // getAndSet(false) makes only the first request after hold.set(true) wait.
            if (hold.getAndSet(false)) {
                held[0].countDown();
                try {
                    held[1].await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            byte[] body = "Alpha one\nalpha.txt\nBeta two\nbeta.txt\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool of threads lets other requests be answered while one is held, such as the "beta"
        // search of the second round.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Collects exceptions from every thread, including the stopped search's worker, so the
        // assertion below can require none.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> thrown.add(error));
        try {
            // a first search opens the form, whose folder then moves to the server
            assertEquals(List.of(GameUi.labels[56]), find("nothing", false, false, false));
            Field root = FolderScreen.class.getDeclaredField("rootPath");
            root.setAccessible(true);
            // Moves the folder to the server, whose index lists two titles, each followed by its
            // file.
            root.set(search(), "http://localhost:" + server.getAddress().getPort() + "/index.mnu");
            // Round one only stops a held search; round two also runs a whole "beta" search while
            // the stopped one is still held.
            for (String next : new String[] {null, "beta"}) {
                held[0] = new CountDownLatch(1);
                held[1] = new CountDownLatch(1);
                hold.set(true);
                ((TextField) Phone.field(search(), "queryField")).setString("alpha");
                press("searchCommand");
                held[0].await();
                // Stops while the server holds the folder request, so the search's worker is still
                // waiting when it is stopped.
                press("stopCommand");
                if (next != null) {
                    assertEquals(List.of("Beta two"), find(next, false, false, false));
                }
                held[1].countDown();
                // Gives the released answer time to arrive; it must open no results list.
                Phone.sleep(500);
                assertNull(search().resultList);
                assertEquals(List.of(), thrown);
            }
            // Only beta.txt, the later search's result, is in resultUrls, so the stopped search
            // wrote nothing over it.
            assertArrayEquals(new String[] {"beta.txt"}, search().resultUrls);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            server.stop(0);
        }
    }
}
