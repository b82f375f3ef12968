/*
 * Checks that closing a page saves a five-field position in NDGE.gameView.savedPosition: its
 * title, its text path, its scroll percentage and two flags. The first menu then offers "Continue
 * reading", which reopens the page at that scroll. Both tests use readAScreenOfThePage. The second
 * test turns Save position (config[11]) off, then sets it back to 1 so later tests in the run keep
 * saving.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The saved reading position within one run; ExitTest takes it to the next start. */
public class PositionTest extends OnTheFirstMenu {

    /**
     * Reads the private items array of the current screen by reflection, so tests can see which
     * entries the menu lists.
     */
    private static List<String> items() {
        return List.of((String[]) Phone.field(Phone.screen(), "items"));
    }

    /** Opens the first page, scrolls it down a screen and closes it; returns its scroll percentage. */
    static int readAScreenOfThePage() {
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.open("First page");
        Phone.press(Phone.RIGHT);
        // Waits until the scroll has begun, then pauses before reading the percentage that closing
        // the page records.
        Phone.waitFor(() -> page.getScrollPercent() > 0);
        Phone.sleep(300);
        int percent = page.getScrollPercent();
        Phone.pressAndWait(Phone.SOFT2);
        return percent;
    }

    @Test
    public void closingAPageKeepsItsPositionThatContinueReopens() {
        // Clears any position left by an earlier test, so the menu starts without Continue
        // reading.
        NDGE.gameView.savedPosition = null;
        Phone.open("Chapter one");
        // Opening and closing a menu rather than a page leaves no position behind.
        Phone.pressAndWait(Phone.SOFT2);
        assertFalse(items().contains("Continue reading"));
        int percent = readAScreenOfThePage();
        assertArrayEquals(new String[] {"First page", "/res/text/page1.txt", String.valueOf(percent), "false", "false"},
            NDGE.gameView.savedPosition);
        assertTrue(items().contains("Continue reading"));
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.open("Continue reading");
        assertEquals("First page", page.getTitle());
        int rowHeight = (Integer) Phone.field(page, "rowHeight");
        // The pixels scrolled are topRow * rowHeight + pixelOffset; with integer division, 25% of
        // a totalHeight of 1200 must give 300.
        int scrolled = (Integer) Phone.field(page, "topRow") * rowHeight + (Integer) Phone.field(page, "pixelOffset");
        assertEquals(percent * (Integer) Phone.field(page, "totalHeight") / 100, scrolled);
    }

    @Test
    public void savePositionOffForgetsThePositionAndHidesContinue() {
        readAScreenOfThePage();
        Phone.open("Settings");
        Phone.moveTo(11);
        Phone.press(Phone.FIRE);
        // Row 11 is Save position; FIRE toggles it, and the wait ends once config[11] reads 0.
        Phone.waitFor(() -> GameUi.config[11] == 0);
        assertNull(NDGE.gameView.savedPosition);
        assertNull(GameUi.loadStringList());
        Phone.pressAndWait(Phone.SOFT2);
        assertFalse(items().contains("Continue reading"));
        readAScreenOfThePage();
        assertNull(NDGE.gameView.savedPosition);
        assertFalse(items().contains("Continue reading"));
        // Turns Save position back on for the tests that follow in the same run.
        GameUi.config[11] = 1;
    }
}
