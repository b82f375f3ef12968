/*
 * Runs the phone on file-backed record stores in a new home folder and reads part of a page. It
 * then checks the exit question: No returns to the menu, and a second exit shows a MessageBox
 * whose left soft key ends the MIDlet. A second JVM then starts on the same stores, and the menu
 * must offer Continue reading and reopen the page near the saved percentage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, with the record stores kept on disk for the next start. */
public class ExitTest {

    @Test
    public void exitAsksNoReturnsAndYesEndsTheMidletWithThePositionSavedForTheNextStart() {
        // This must come before start, because Phone.start launches the emulator only once per JVM
        // and the stores go under user.home.
        Phone.keepStoresInNewHome();
        Phone.start(false, "--rms", "file");
        int percent = PositionTest.readAScreenOfThePage();
        ScrollingList menu = (ScrollingList) Phone.screen();
        KeyHandler question = Phone.open("Exit");
        assertEquals(GameUi.labels[12], Phone.field(question, "message"));
        Phone.press(Phone.SOFT2);
        Phone.waitFor(() -> Phone.screen() == menu);
        Phone.pressAndWait(Phone.SOFT2);
        assertTrue(Phone.screen() instanceof MessageBox);
        assertSame(NDGE.instance, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.SOFT1);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != NDGE.instance);
        assertNotSame(NDGE.instance, MIDletBridge.getCurrentMIDlet());

        List<String> next = Phone.nextStart("Continue reading");
        assertTrue(next.toString(), next.stream().anyMatch(line -> line.startsWith("items ") && line.contains("|Continue reading|")));
        String page = next.stream().filter(line -> line.startsWith("page ")).findFirst().orElseThrow();
        assertTrue(page.startsWith("page First page "));
        int reopened = Integer.parseInt(page.substring("page First page ".length()));
        // The saved position may be rounded down, so the reopened percentage may be up to nine
        // below the one read; 43 allows 34 to 43.
        assertTrue(reopened + " for " + percent, reopened <= percent && reopened > percent - 10);
    }
}
