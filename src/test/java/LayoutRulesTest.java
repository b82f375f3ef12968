/*
 * Calls the layout helpers directly on the phone started by OnTheFirstMenu. It checks how
 * splitPairs turns a menu file's lines into labels and targets, the tag kinds from parseTag, the
 * scaling modes of computeFitSize, and how ScrollingTextPanel wraps text, read through the private
 * rows and segments it builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The rules that menus and pages are laid out by, with sys.dat's names and the phone's fonts. */
public class LayoutRulesTest extends OnTheFirstMenu {

    @Test
    public void splitPairsKeepsLabelTargetPairsAndSkipsMarkersImagesAndSpecialTargets() {
        Vector<Object> labels = new Vector<>();
        Vector<Object> targets = new Vector<>();
        // Only labels followed by a plain file name are expected to survive; markers, the lines
        // after image and background markers, labels whose targets are bracketed, and the unpaired
        // Alone at the end are all dropped.
        BrowserCanvas.splitPairs(new String[] {"[top]", "First", "one.txt", "[img wide]", "banner.png",
            "[Background]", "night.png", "Settings", "[settings]", "Lost", "[left]", "Second", "two.mnu",
            "Again", "[continue]", "Alone"}, labels, targets);
        assertEquals(List.of("First", "Second"), labels);
        assertEquals(List.of("one.txt", "two.mnu"), targets);
    }

    @Test
    public void parseTagKnowsOpeningAndClosingStyleTags() {
        String[] tags = {"[b]", "[/b]", "[i]", "[u]", "[s]", "[/s]", "[color=ff0000]", "[/color]", "[left]", "[center]",
            "[/center]", "[right]", "[x]", "[]", "[img0]", "[bold]", "[/]"};
        // A closing tag shares the kind of its opening tag (b 0, s 3, color 4, center 17);
        // alignments are 20, 17 and 24; anything unknown, empty or malformed gives 5.
        int[] kinds = {0, 0, 1, 2, 3, 3, 4, 4, 20, 17, 17, 24, 5, 5, 5, 5, 5};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], kinds[i], TextStyle.parseTag(tags[i]));
        }
    }

    @Test
    public void computeFitSizeFitsWidthHeightOrBoth() {
        // The last argument picks the mode. Mode 1 fits the width (200x100 becomes 240x120), mode
        // 2 fits the height (320 tall gives 640 wide), mode 3 fits inside both, and mode 0 gives
        // 0x0.
        assertArrayEquals(new int[] {240, 120}, Media.computeFitSize(240, 320, 200, 100, 1));
        assertArrayEquals(new int[] {640, 320}, Media.computeFitSize(240, 320, 200, 100, 2));
        assertArrayEquals(new int[] {240, 120}, Media.computeFitSize(240, 320, 400, 200, 3));
        assertArrayEquals(new int[] {80, 320}, Media.computeFitSize(240, 320, 100, 400, 3));
        assertArrayEquals(new int[] {0, 0}, Media.computeFitSize(240, 320, 100, 400, 0));
    }

    /** Wraps the text in a panel 100 pixels wide, as the reader does, and returns its rows. */
    private static List<String> wrap(String text) {
        // A panel of its own with every flag false, sized 100 by 100; its rows and segments are
        // private, so they are read by reflection.
        ScrollingTextPanel panel = new ScrollingTextPanel("", "", null, null, null, false, false, false, false, false,
            false, NDGE.gameView, NDGE.gameView.screenGraphics);
        panel.setBounds(0, 0, 100, 100);
        panel.setText(text);
        List<String> rows = new ArrayList<>();
        for (TextBlock row : (TextBlock[]) Phone.field(panel, "rows")) {
            // Each row is expected to use no more than 90 of the panel's 100 pixels.
            assertTrue((Integer) Phone.field(row, "totalWidth") <= 90);
            StringBuilder runs = new StringBuilder();
            for (TextLine run : (TextLine[]) Phone.field(row, "segments")) {
                runs.append(run.getText());
            }
            rows.add(runs.toString());
        }
        return rows;
    }

    @Test
    public void setTextEndsRowsAtLineEndsAndWrapsAtSpacesOrWithinAWordTooWide() {
        // \r, \r\n and \n each end one row, so \r\n counts once and the \n after it makes an empty
        // row; empty text still gives one empty row.
        assertEquals(List.of("one", "two", "", "three", "four"), wrap("one\rtwo\r\n\nthree\nfour"));
        assertEquals(List.of(""), wrap(""));
        String words = "the quick brown fox jumps over the lazy dog again and again";
        List<String> rows = wrap(words);
        assertTrue(rows.size() > 2);
        for (String row : rows) {
            // No row may begin with a space, yet joining and trimming the rows gives back the
            // text, so each space at a wrap point stays at the end of a row.
            assertFalse(row.startsWith(" "));
        }
        assertEquals(words, String.join("", rows).trim());
        // Eighty x's are wider than the panel, so the word is broken across rows without losing a
        // character.
        String word = "x".repeat(80);
        rows = wrap(word + " end");
        assertTrue(rows.size() > 2);
        assertEquals(word + " end", String.join("", rows));
        // Style tags are taken out of the text and add no width.
        assertEquals(List.of("bold and plain"), wrap("[b]bold[/b] and plain"));
    }
}
