/*
 * Drives the sample's menus with simulated keys and taps, and checks the current ScrollingList
 * through its private fields. It covers submenus, layout markers, taps below the last row, the
 * About menu and landscape switching. Every test must end on the first menu, titled
 * GameUi.labels[6], because OnTheFirstMenu's home presses back until it reaches that menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Menus of the sample, from the first menu; each test ends on the first menu. */
public class MenuTest extends OnTheFirstMenu {

    private static ScrollingList menu() {
        // The screen is read again on each call, because opening or leaving a menu replaces the
        // current screen.
        return (ScrollingList) Phone.screen();
    }

    private static Object menuField(String name) {
        return Phone.field(menu(), name);
    }

    @Test
    public void subMenuOpensAndBackReturnsToTheParentAtTheSameSelection() {
        Phone.open("Chapter one");
        assertEquals("Chapter one", menuField("title"));
        assertArrayEquals(new String[] {"Settings", "Third page"}, (String[]) menuField("items"));
        Phone.pressAndWait(Phone.SOFT2);
        assertEquals(GameUi.labels[6], menuField("title"));
        // Back restores the parent list with its cursor still on the item that was opened.
        assertEquals("Chapter one", menu().getSelectedItem());
    }

    @Test
    public void markerLinesSetLayoutAlignmentBackgroundAndWideImage() {
        Phone.open("Chapter one");
        // Chapter one's marker lines set both alignments, a night background and a full-width
        // image 20 pixels tall.
        assertEquals(2, menuField("verticalAlign"));
        assertEquals(1, menuField("horizontalAlign"));
        assertEquals("night.png", Phone.field(GameUi.class, "backgroundFile"));
        assertEquals(2, menu().getImageAlign());
        assertEquals(GameUi.screenWidth, ((Image) menuField("image")).getWidth());
        assertEquals(20, ((Image) menuField("image")).getHeight());
        Phone.pressAndWait(Phone.SOFT2);
        // Leaving the submenu restores background.png, default alignment and no image, so these
        // belong only to the menu that is open.
        assertEquals("background.png", Phone.field(GameUi.class, "backgroundFile"));
        assertEquals(0, menuField("verticalAlign"));
        assertFalse(menu().isImageShown());
    }

    @Test
    public void aTapBelowTheLastRowOfAListAtItsEndSelectsNothing() {
        ScrollingList first = menu();
        // Key 3 takes the cursor to the last item; waiting for Exit makes sure the slide has ended
        // before the tap.
        Phone.press('3');
        Phone.waitFor(() -> "Exit".equals(first.getSelectedItem()));
        // seven rows of 24 pixels leave a strip of 4 above the bottom bar
        Phone.tap(50, (Integer) menuField("top") + (Integer) menuField("viewHeight") - 2);
        // The pause gives a tap that was handled wrongly time to act before the checks run.
        Phone.sleep(300);
        assertSame(first, menu());
        assertEquals("Exit", first.getSelectedItem());
    }

    @Test
    public void aboutMarkerLetsTheLeftSoftKeyOpenTheAboutMenu() {
        // Settings 21 and 22 are saved here and restored in finally, so later tests see the
        // original values even if an assertion fails.
        int[] layout = {GameUi.settings[21], GameUi.settings[22]};
        GameUi.settings[21] = 2;
        GameUi.settings[22] = 1;
        try {
            // The first menu's about marker is expected to set hasMenuKey, which lets the left
            // soft key open the About menu.
            assertTrue((Boolean) menuField("hasMenuKey"));
            Phone.pressAndWait(Phone.SOFT1);
            assertEquals(GameUi.labels[7], menuField("title"));
            assertArrayEquals(new String[] {"About this book"}, (String[]) menuField("items"));
            // its [middle] and [center] lines win over the settings' top and left
            assertEquals(0, menuField("verticalAlign"));
            assertEquals(0, menuField("horizontalAlign"));
            assertEquals(1, menu().getImageAlign());
            // The image is expected at the screen width minus a third of it; a width of 240 gives
            // 160.
            assertEquals(GameUi.screenWidth - GameUi.screenWidth / 3, ((Image) menuField("image")).getWidth());
            Phone.pressAndWait(Phone.SOFT2);
            assertEquals(GameUi.labels[6], menuField("title"));
        } finally {
            GameUi.settings[21] = layout[0];
            GameUi.settings[22] = layout[1];
        }
    }

    @Test
    public void keyZeroOrATapOnTheTopBarTurnsLandscapeOnAndOff() {
        // Landscape swaps screenWidth and screenHeight, draws through a back buffer and uses
        // 40-pixel bars; portrait drops the buffer and draws to the screen's graphics again.
        ScrollingList first = menu();
        int width = GameUi.screenWidth;
        int height = GameUi.screenHeight;
        int bar = GameUi.topBarHeight;
        Phone.press('0');
        Phone.waitFor(() -> GameUi.isLandscape);
        // canDraw is awaited so the list has finished adapting to the new size before its graphics
        // are compared.
        Phone.waitFor(() -> (Boolean) Phone.field(first, "canDraw"));
        assertEquals(height, GameUi.screenWidth);
        assertEquals(width, GameUi.screenHeight);
        assertNotNull(GameUi.backBuffer);
        assertSame(GameUi.backGraphics, Phone.field(first, "graphics"));
        // the wide/ bars are 40 pixels tall
        assertEquals(40, GameUi.topBarHeight);
        // in landscape the top bar lies along the right edge of the phone's screen
        Phone.tap(width - 5, height / 4);
        Phone.waitFor(() -> !GameUi.isLandscape);
        Phone.waitFor(() -> (Boolean) Phone.field(first, "canDraw"));
        assertEquals(width, GameUi.screenWidth);
        assertEquals(bar, GameUi.topBarHeight);
        assertNull(GameUi.backBuffer);
        assertSame(NDGE.gameView.screenGraphics, Phone.field(first, "graphics"));
        // A tap on the portrait top bar turns landscape on and key 0 turns it off, so each input
        // is checked in both directions.
        Phone.tap(width / 2, 5);
        Phone.waitFor(() -> GameUi.isLandscape);
        Phone.press('0');
        Phone.waitFor(() -> !GameUi.isLandscape);
        // The same list object survives all four switches.
        assertSame(first, menu());
    }
}
