/*
 * Reads resource files through LineReader and checks its status codes, how it splits lines and its
 * not-found message. It then loads a file into IniConfig and checks lookups by section, default
 * values and hex parsing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LineReader and IniConfig on files read through the running MIDlet. */
public class TextFileTest extends OnTheFirstMenu {

    @Test
    public void crLfAndCrLfEachEndALineAndBlankLinesStay() {
        LineReader reader = new LineReader("/lines.txt", false, false);
        // Status 1 follows a successful open; the next test shows -2 for a missing file.
        assertEquals(1, reader.getStatus());
        // Blank lines come back as empty strings rather than being skipped.
        assertArrayEquals(new String[] {"one", "two", "three", "", "five", "", "seven"}, BrowserCanvas.readLines(reader));
        assertTrue(reader.isAtEnd());
        reader.close();
    }

    @Test
    public void missingFileFailsWithTheNotFoundLabel() {
        LineReader reader = new LineReader("/no-such-file.txt", false, false);
        assertEquals(-2, reader.getStatus());
        assertEquals(GameUi.labels[19], reader.getErrorMessage());
    }

    @Test
    public void iniKeysAreReadPerSectionWithDefaultsAndHexValues() {
        LineReader reader = new LineReader("/config.ini", false, false);
        IniConfig ini = new IniConfig(61);
        ini.load(reader);
        reader.close();
        // A null section reads the keys before any section header.
        assertEquals("root value", ini.getString(null, "top", null));
        assertEquals(12, ini.getInt("text", "step", 5));
        // colors has no step, so the default 5 is returned; an unknown section also gives its
        // default.
        assertEquals(5, ini.getInt("colors", "step", 5));
        assertEquals(3, ini.getInt("nosuch", "step", 3));
        assertTrue(ini.getBoolean("text", "flag", false));
        assertFalse(ini.getBoolean("colors", "flag", false));
        // A hex value keeps all 32 bits, so 0xff000000 comes back as a negative int.
        assertEquals(0xff000000, ini.getHexInt("colors", "bar", 0));
        assertEquals(0xc8c8c8, ini.getHexInt("colors", "text", 0));
        assertEquals(0x123456, ini.getHexInt("colors", "missing", 0x123456));
        assertEquals("none", ini.getString("text", "bar", "none"));
    }
}
