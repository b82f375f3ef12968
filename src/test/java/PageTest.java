/*
 * Opens the sample's pages from the first menu and checks the reader, a ScrollingTextPanel,
 * through its private fields. It covers wrapping and styled runs, images loaded later, scrolling
 * by keys and pointer, auto-scroll, and moving to the next or previous page with 9 and 7. It also
 * covers the links list, a background set by a page, and error screens for missing files. The
 * helpers read the current screen again on each call, and each test goes back to a ScrollingList
 * so OnTheFirstMenu's home can finish on the first menu. Tests that change GameUi.config or
 * settings put the old value back in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Pages of the sample, opened from the first menu; each test ends on the first menu. */
public class PageTest extends OnTheFirstMenu {

    private static ScrollingTextPanel reader() {
        return (ScrollingTextPanel) Phone.screen();
    }

    private static int readerInt(String name) {
        return (Integer) Phone.field(reader(), name);
    }

    /** The pixel offset of the top of the view into the text. */
    private static int scrolled() {
        // Whole rows above the view plus the pixels into the next row; row 3 with 24-pixel rows
        // and an offset of 5 gives 77.
        return readerInt("topRow") * readerInt("rowHeight") + readerInt("pixelOffset");
    }

    private static TextBlock[] rows() {
        return (TextBlock[]) Phone.field(reader(), "rows");
    }

    /** The kinds of style of the run of text that reads so. */
    private static List<Integer> styleOf(String text) {
        for (TextBlock row : rows()) {
            // Image rows have an id other than -1 and no text runs, so they are skipped.
            if (row.getImageId() == -1) {
                for (TextLine run : (TextLine[]) Phone.field(row, "segments")) {
                    if (run.getText().trim().equals(text)) {
                        List<Integer> kinds = new ArrayList<>();
                        for (TextStyle style : run.getStyles()) {
                            // A colour style (kind 4) is reported by its value, so the list mixes
                            // kinds and colours; red gives 0xff0000.
                            kinds.add(style.getKind() == 4 ? style.getValue() : style.getKind());
                        }
                        return kinds;
                    }
                }
            }
        }
        // A missing run fails the test instead of returning an empty list, because an empty list
        // means plain text.
        throw new AssertionError("no run " + text);
    }

    private static void back() {
        Phone.pressAndWait(Phone.SOFT2);
        // Checking for a list makes a back that failed to leave the page fail here.
        assertTrue(Phone.screen() instanceof ScrollingList);
    }

    @Test
    public void pageOpensWrappedWithItsTagsStyledAndItsImageInline() {
        Phone.open("First page");
        assertEquals("First page", reader().getTitle());
        int width = readerInt("clipWidth");
        int images = 0;
        for (TextBlock row : rows()) {
            if (row.getImageId() == -1) {
                // Text rows must fit the clip width, and image rows must already hold their image.
                assertTrue((Integer) Phone.field(row, "totalWidth") <= width);
            } else {
                images++;
                assertNotNull(Phone.field(Phone.field(row, "element"), "image"));
            }
        }
        assertTrue(images > 2);
        // The heading is expected to carry kinds 17 and 0, the center and bold kinds from
        // parseTag; the plain word "and" carries none.
        assertEquals(List.of(17, 0), styleOf("The first page"));
        assertEquals(List.of(1), styleOf("italic"));
        assertEquals(List.of(2), styleOf("underlined"));
        assertEquals(List.of(3), styleOf("struck"));
        assertEquals(List.of(0xff0000), styleOf("red"));
        assertEquals(List.of(24), styleOf("Right"));
        assertEquals(List.of(), styleOf("and"));
        back();
    }

    @Test
    public void withImagesLoadedLaterTheImageComesAfterThePageOpens() {
        // With config[7] at 1 the reader is expected to load its images later.
        GameUi.config[7] = 1;
        try {
            Phone.open("First page");
            assertTrue((Boolean) Phone.field(reader(), "lazyImages"));
            TextBlock image = null;
            for (TextBlock row : rows()) {
                // Ends with the last image row of the page.
                image = row.getImageId() == -1 ? image : row;
            }
            Object lazy = Phone.field(image, "element");
            // The row's element exists as soon as the page opens but its image comes later, so the
            // test waits for it.
            Phone.waitFor(() -> Phone.field(lazy, "image") != null);
            back();
        } finally {
            GameUi.config[7] = 0;
        }
    }

    @Test
    public void keysAndThePointerScrollThePage() {
        Phone.open("First page");
        int total = readerInt("totalHeight");
        int view = readerInt("clipHeight");
        // The page must be more than two views tall, so that the page steps and the jump to the
        // end have room to move.
        assertTrue(total > 2 * view);
        Phone.press(Phone.DOWN);
        // DOWN scrolls in steps of settings[14] pixels, so the offset must be a multiple of that
        // step.
        Phone.waitFor(() -> scrolled() >= GameUi.settings[14]);
        assertEquals(0, scrolled() % GameUi.settings[14]);
        // Key 1 goes to the top, RIGHT and LEFT move by whole views, and key 3 goes to the end,
        // where the bottom of the view meets the bottom of the text.
        Phone.press('1');
        Phone.waitFor(() -> scrolled() == 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> scrolled() >= view);
        // The pause lets the scroll settle, since a held key may move more than one view.
        Phone.sleep(300);
        int pages = scrolled();
        assertEquals(0, pages % view);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> scrolled() == pages - view);
        Phone.press('3');
        Phone.waitFor(() -> scrolled() + view == total);
        // the progress bar shows for a second after each move
        assertTrue((int) System.currentTimeMillis() - readerInt("lastActivity") < 1000);
        Phone.press('1');
        // These calls go straight to the canvas with no pauses; a drag from 150 up to 100 is
        // expected to leave the view 30 pixels down.
        NDGE.gameView.pointerPressed(50, 150);
        NDGE.gameView.pointerDragged(50, 130);
        NDGE.gameView.pointerDragged(50, 100);
        NDGE.gameView.pointerReleased(50, 100);
        assertEquals(30, scrolled());
        back();
    }

    @Test
    public void selectOrATapOnTheTopBarTogglesAutoScrollThatStopsAtTheEnd() {
        Phone.open("First page");
        int speed = GameUi.settings[15];
        // FIRE turns auto-scroll on; while it runs, DOWN and UP change the speed in settings[15]
        // by one instead of scrolling.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> reader().isAutoScroll());
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> GameUi.settings[15] == speed + 1);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> GameUi.settings[15] == speed);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !reader().isAutoScroll());
        ScrollingTextPanel page = reader();
        // A tap on the top bar while auto-scroll is off shows a MessageBox with labels[14]; its
        // left soft key goes back to the same page with auto-scroll on.
        Phone.tap(GameUi.screenWidth / 2, 5);
        Phone.waitFor(() -> Phone.screen() instanceof MessageBox);
        assertEquals(GameUi.labels[14], Phone.field(Phone.screen(), "message"));
        Phone.press(Phone.SOFT1);
        Phone.waitFor(() -> Phone.screen() == page);
        assertTrue(page.isAutoScroll());
        // A speed of 10 soon reaches the end, where auto-scroll must stop by itself with the
        // view's bottom at the end of the text.
        GameUi.settings[15] = 10;
        Phone.waitFor(() -> !page.isAutoScroll());
        GameUi.settings[15] = speed;
        assertEquals(readerInt("totalHeight"), scrolled() + readerInt("clipHeight"));
        back();
    }

    @Test
    public void nineAndSevenTurnToTheNextAndPreviousPageOfTheMenu() {
        Phone.open("First page");
        ScrollingTextPanel first = reader();
        // First page is the menu's first page, so 7 leaves it open; Second page is the last, so 9
        // there does nothing either.
        Phone.press('7');
        Phone.sleep(500);
        assertSame(first, Phone.screen());
        Phone.press('9');
        Phone.waitFor(() -> Phone.screen() instanceof ScrollingTextPanel && reader().getTitle().equals("Second page"));
        ScrollingTextPanel second = reader();
        Phone.press('9');
        Phone.sleep(500);
        assertSame(second, Phone.screen());
        Phone.press('7');
        Phone.waitFor(() -> Phone.screen() instanceof ScrollingTextPanel && reader().getTitle().equals("First page"));
        back();
        // Back lands on the menu with the cursor on the page that was open last.
        assertEquals("First page", ((ScrollingList) Phone.screen()).getSelectedItem());
        // in Chapter one the Settings entry stands before the only page
        Phone.open("Chapter one");
        Phone.open("Third page");
        ScrollingTextPanel third = reader();
        // 7 finds no page before this one, so the same reader stays.
        Phone.press('7');
        Phone.sleep(500);
        assertSame(third, Phone.screen());
        back();
        assertEquals("Third page", ((ScrollingList) Phone.screen()).getSelectedItem());
    }

    @Test
    public void linksListTheirLabelsAndShowTheUrlToHandToThePhone() {
        List<String> handed = new ArrayList<>();
        // Collects every text reported through MicroEmulator's Message, where the URL handed to
        // the phone is expected to appear.
        Message.addListener((level, title, text, error) -> handed.add(text));
        Phone.open("First page");
        ScrollingTextPanel page = reader();
        // The left soft key opens a list titled labels[9], with one item for each link's label.
        ScrollingList links = (ScrollingList) Phone.pressAndWait(Phone.SOFT1);
        assertEquals(GameUi.labels[9], Phone.field(links, "title"));
        assertArrayEquals(new String[] {"Home page", "Second site"}, (String[]) Phone.field(links, "items"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> NDGE.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) NDGE.display.getCurrent();
        assertEquals("http://localhost/", box.getString());
        // OK and back are fired through commandAction directly, using the canvas's own commands
        // read from its private fields.
        NDGE.gameView.commandAction((javax.microedition.lcdui.Command) Phone.field(NDGE.gameView, "okCommand"), box);
        Phone.waitFor(() -> handed.stream().anyMatch(text -> text.endsWith("http://localhost/")));
        NDGE.gameView.commandAction((javax.microedition.lcdui.Command) Phone.field(NDGE.gameView, "backCommand"), box);
        // Back from the URL box brings back the canvas and the links list; a second back returns
        // to the page.
        assertSame(NDGE.gameView, NDGE.display.getCurrent());
        assertSame(links, Phone.screen());
        Phone.pressAndWait(Phone.SOFT2);
        assertSame(page, Phone.screen());
        back();
    }

    @Test
    public void backgroundLineChangesTheBackgroundWhileThePageIsOpen() {
        Phone.open("Second page");
        // Second page's background line applies while the page is open, and back undoes it.
        assertEquals("night.png", Phone.field(GameUi.class, "backgroundFile"));
        // with the sound off the music line is read and not shown
        assertFalse(Phone.text(reader()).contains("page.wav"));
        back();
        assertEquals("background.png", Phone.field(GameUi.class, "backgroundFile"));
    }

    @Test
    public void missingPageOrPictureShowsTheErrorScreenNamingTheFile() {
        Phone.open("Errors");
        KeyHandler error = Phone.open("Missing page");
        // A missing file opens a TransitionScreen whose message names the missing path.
        assertTrue(error instanceof TransitionScreen);
        assertTrue(((String) Phone.field(error, "message")).contains("/res/text/missing.txt"));
        back();
        error = Phone.open("Missing picture");
        assertTrue(((String) Phone.field(error, "message")).contains("/res/missing.png"));
        back();
        // With settings[19] at 0, the missing picture opens the page with only text rows instead
        // of an error screen.
        GameUi.settings[19] = 0;
        try {
            Phone.open("Missing picture");
            for (TextBlock row : rows()) {
                assertEquals(-1, row.getImageId());
            }
            back();
        } finally {
            GameUi.settings[19] = 1;
        }
        // This back leaves the Errors menu itself.
        back();
        assertEquals(GameUi.labels[6], Phone.field(Phone.screen(), "title"));
    }
}
