/*
 * Runs stubs/GameServer.java in a child JVM on port 18765 for the whole class. The tests check the
 * comment form, the comments page and votes through NDGE.gameView. They give the form's private
 * commands by calling commandAction, and read the server's own state with ask. The second test
 * kills the server and starts it again in finally, so later tests find it running. home() presses
 * Back first when a test leaves a Form on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Comments and votes, with the game's server stand-in running as the README starts it. */
public class ServerTest extends OnTheFirstMenu {

    private static Process server;

    static void startServer() throws IOException {
        // Uses the running JVM's java launcher on the source file. readLine blocks until the
        // server prints its first line, so no test starts before it listens; with stderr merged, a
        // failure such as a compile error becomes the assertion's message.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "18765")
            .redirectErrorStream(true).start();
        String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(started, started.startsWith("GameServer on"));
    }

    @BeforeClass
    public static void startTheServer() throws IOException {
        startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    @Override
    public void home() {
        if (NDGE.display.getCurrent() instanceof Form) {
            send("backCommand");
        }
        super.home();
    }

    /** What the stand-in answers to a request, as a test reads it over HTTP. */
    private static String ask(String act) throws Exception {
        // act goes into the URL unencoded, so it must be a plain name such as getcomments.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:18765/ndge?act=" + act)).build(),
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
    }

    private static Form form() {
        return (Form) Phone.field(NDGE.gameView, "commentForm");
    }

    private static void fill(String name, String message) {
        ((TextField) Phone.field(NDGE.gameView, "nameField")).setString(name);
        ((TextField) Phone.field(NDGE.gameView, "messageField")).setString(message);
    }

    /** Gives a command of the comment form, as its soft key does. */
    private static void send(String command) {
        NDGE.gameView.commandAction((Command) Phone.field(NDGE.gameView, command), form());
    }

    private static ScrollingTextPanel openCommentForm() {
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.open("Comments");
        // SOFT1 on the comments page opens the form; the wait needs it both built and current.
        Phone.press(Phone.SOFT1);
        Phone.waitFor(() -> form() != null && NDGE.display.getCurrent() == form());
        return page;
    }

    @Test
    public void commentsComeFromTheServerAndSendPostsOneAsTypedAndReopensThePage() {
        ScrollingTextPanel page = openCommentForm();
        // The name field starts out with the stored user name.
        assertEquals(GameUi.userName, ((TextField) Phone.field(NDGE.gameView, "nameField")).getString());
        // A non-ASCII name and message check that the text keeps its characters on the way to the
        // server and back.
        fill("Zoë", "Grüße aus Köln, ça va? Привет");
        send("okCommand");
        // After sending, the comments page is reopened as a new panel, not the one the form came
        // from.
        Phone.waitFor(() -> NDGE.display.getCurrent() == NDGE.gameView && Phone.screen() instanceof ScrollingTextPanel
            && Phone.screen() != page);
        // the reader wraps the comment where it would pass the screen's width
        String text = Phone.text((ScrollingTextPanel) Phone.screen()).replace("\n", "");
        assertTrue(text, text.endsWith("Zoë: Grüße aus Köln, ça va? Привет"));
        // Sending keeps the typed name as userName, and loadSettings brings it back after it is
        // cleared, so it was saved.
        assertEquals("Zoë", GameUi.userName);
        GameUi.userName = null;
        GameUi.loadSettings();
        assertEquals("Zoë", GameUi.userName);
    }

    @Test
    public void anEmptyFieldSendsNothingAndWithTheServerDownTheFormShowsTheNetworkError() throws Exception {
        String before = ask("getcomments");
        openCommentForm();
        fill("Zoë", "");
        send("okCommand");
        fill("", "Hello");
        send("okCommand");
        // Neither send with an empty field reached the server, and the form gained no message,
        // still having 2 items.
        assertEquals(before, ask("getcomments"));
        assertEquals(2, form().size());
        server.destroy();
        // Waiting for the process to end makes sure nothing answers on the port when the form
        // sends.
        server.waitFor();
        try {
            fill("Zoë", "Hello");
            send("okCommand");
            // The failed send adds labels[18] as the third item and stays on the form.
            assertEquals(GameUi.labels[18], ((StringItem) form().get(2)).getText());
            assertTrue(NDGE.display.getCurrent() == form());
        } finally {
            // Starts the server again so later tests in the class have it.
            startServer();
        }
    }

    @Test
    public void voteOnAPagePostsItsTitleOnceAndTheVotesEntryShowsTheCount() {
        // before any vote the page is empty, and Back still closes it
        assertEquals("\n", Phone.text((ScrollingTextPanel) Phone.open("Votes")));
        // a size change reopens the page and leaves the released menu alone
        NDGE.gameView.sizeChanged(GameUi.screenWidth, GameUi.screenHeight);
        // sizeChanged with the current size rebuilds the shown page, which stays the empty votes
        // page.
        assertEquals("\n", Phone.text((ScrollingTextPanel) Phone.screen()));
        Phone.pressAndWait(Phone.SOFT2);
        Phone.open("Chapter one");
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.open("Third page");
        assertTrue(page.isVoteOffered());
        // A page not yet voted on offers a vote: SOFT1 opens a menu holding only labels[10], and
        // FIRE chooses it and returns to the page.
        ScrollingList menu = (ScrollingList) Phone.pressAndWait(Phone.SOFT1);
        assertEquals(java.util.List.of(GameUi.labels[10]), java.util.List.of((String[]) Phone.field(menu, "items")));
        Phone.pressAndWait(Phone.FIRE);
        assertTrue(Phone.screen() == page);
        assertFalse(page.isVoteOffered());
        // After the vote the page's path is in the history, and reopening the page offers no vote.
        assertTrue(GameUi.loadHistory().contains("/res/text/page3.txt"));
        Phone.pressAndWait(Phone.SOFT2);
        assertFalse(((ScrollingTextPanel) Phone.open("Third page")).isVoteOffered());
        Phone.home();
        ScrollingTextPanel votes = (ScrollingTextPanel) Phone.open("Votes");
        // Blank lines are collapsed; the single vote is counted as 1 in the server's answer.
        assertEquals("Third page: 1\n", Phone.text(votes).replaceAll("\n+", "\n"));
    }
}
