/*
 * Starts the phone with record stores written to files in a new home, so Phone.nextStart can
 * launch another run over them. select moves to a settings row, presses FIRE and waits until that
 * row's text changes, which is how every test here changes a setting. The tests check the twelve
 * settings and their texts, the five transition styles, the last frame of the blend and the
 * backlight. They also check that saveSettings and loadSettings, the string list and the history
 * give back what was stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DeviceControl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The settings list and the record stores, with the stores kept on disk for a next start. */
public class SettingsTest {

    @BeforeClass
    public static void startPhone() {
        // Must run before start, so that the file stores are made in the new home.
        Phone.keepStoresInNewHome();
        Phone.start(false, "--rms", "file");
    }

    @After
    public void home() {
        Phone.home();
    }

    private static String[] rows() {
        return (String[]) Phone.field(Phone.screen(), "items");
    }

    /** Selects the row of the settings list and waits until it shows its new value. */
    private static String select(int row) {
        Phone.moveTo(row);
        String before = rows()[row];
        Phone.press(Phone.FIRE);
        // Waits for the row's text, since the list may show the new value after the key press
        // returns.
        Phone.waitFor(() -> !rows()[row].equals(before));
        return rows()[row];
    }

    @Test
    public void everyRowChangesItsValueAndTheNextStartReadsThemBack() {
        Phone.open("Settings");
        assertEquals(GameUi.labels[8], Phone.field(Phone.screen(), "title"));
        assertEquals(12, rows().length);
        // The defaults: rows 1 and 3 go from 80 to 100, rows 4 and 8 from 1 to 2, and the on/off
        // rows flip.
        assertArrayEquals(new int[] {0, 80, 1, 80, 1, 1, 1, 0, 1, 1, 1, 1}, GameUi.config);
        String[] shown = new String[12];
        for (int row = 0; row < 12; row++) {
            shown[row] = select(row);
        }
        assertArrayEquals(new int[] {1, 100, 0, 100, 2, 0, 0, 1, 2, 0, 0, 0}, GameUi.config);
        assertArrayEquals(new String[] {"Sound On", "Volume 100%", "Backlight Off", "Brightness 100%", "Font Medium",
            "Background Off", "Images Off", "Load images later On", "Transition Wipe", "Animation Off", "Clock Off",
            "Save position Off"}, shown);
        assertTrue(GameUi.musicOn);
        assertEquals(Font.SIZE_MEDIUM, GameUi.fontPage.getSize());
        Phone.pressAndWait(Phone.SOFT2);
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.open("First page");
        assertSame(GameUi.fontPage, Phone.field(page, "font"));
        // A page takes GameUi.fontPage, and its rowHeight is that font's height plus
        // GameUi.settings[12].
        assertEquals(GameUi.fontPage.getHeight() + GameUi.settings[12], Phone.field(page, "rowHeight"));
        Phone.home();
        List<String> next = Phone.nextStart();
        // The next start reads config[0] as 0 though it is 1 here, since the sound is not stored
        // (see recordStoresGiveBackEveryFieldInItsPlace).
        assertTrue(next.contains("config " + Arrays.toString(new int[] {0, 100, 0, 100, 2, 0, 0, 1, 2, 0, 0, 0})));
    }

    @Test
    public void everyTransitionStyleRunsWhenAScreenChanges() {
        // Five presses on row 8 step through the styles; sorted, they must be 0 to 4 once each,
        // whatever style was set before.
        int[] styles = new int[5];
        for (int i = 0; i < 5; i++) {
            Phone.open("Settings");
            select(8);
            styles[i] = GameUi.config[8];
            Phone.pressAndWait(Phone.SOFT2);
            assertTrue(Phone.open("First page") instanceof ScrollingTextPanel);
            Phone.home();
        }
        Arrays.sort(styles);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, styles);
    }

    @Test
    public void theBlendEndsOnTheWholeNewScreen() {
        Image screen = Image.createImage(GameUi.screenWidth, GameUi.screenHeight);
        // The snapshot is the new screen, painted all blue.
        Graphics next = TransitionScreen.createSnapshot();
        next.setColor(0x0000ff);
        next.fillRect(0, 0, GameUi.screenWidth, GameUi.screenHeight);
        // Runs style 4 onto the image; finally sets the configured style back even if the run
        // throws.
        TransitionScreen.setTransition(4);
        try {
            TransitionScreen.runTransition(1, NDGE.gameView, screen.getGraphics());
        } finally {
            TransitionScreen.setTransition(GameUi.config[8]);
        }
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        // Opaque blue at (10, 10) means the last frame shows only the new screen.
        assertEquals(0xff0000ff, pixel[0]);
    }

    @Test
    public void backlightKeepsTheLightsAtTheBrightnessUntilTurnedOff() {
        // Forces backlight on at 80, so the first select turns it off.
        GameUi.config[2] = 1;
        GameUi.config[3] = 80;
        Phone.open("Settings");
        select(2);
        assertEquals(0, GameUi.config[2]);
        select(3);
        // While the backlight is off, raising the brightness to 100 does not reach the lights,
        // which still read 80 after 5.5 s.
        Phone.sleep(5500);
        assertEquals(80, DeviceControl.getLights());
        select(2);
        assertEquals(1, GameUi.config[2]);
        // Turning the backlight on sets the lights to the current brightness, and a later
        // brightness change reaches them too.
        Phone.waitFor(() -> DeviceControl.getLights() == GameUi.config[3]);
        select(3);
        Phone.waitFor(() -> DeviceControl.getLights() == GameUi.config[3]);
        // Puts the brightness back to 80 for later tests; config[2] stays at 1.
        GameUi.config[3] = 80;
    }

    @Test
    public void recordStoresGiveBackEveryFieldInItsPlace() {
        int[] config = GameUi.config.clone();
        String name = GameUi.userName;
        // a value of its own for each field, so that any two that swap places show
        int[] saved = {1, 40, 2, 60, 3, 5, 6, 7, 4, 9, 10, 11};
        System.arraycopy(saved, 0, GameUi.config, 0, 12);
        GameUi.userName = "Jürgen";
        GameUi.saveSettings();
        // Overwrites every field, so loadSettings has to supply each one.
        Arrays.fill(GameUi.config, 7);
        GameUi.userName = null;
        GameUi.loadSettings();
        // config[0], the sound, is not stored: the start's question sets it
        assertArrayEquals(Arrays.copyOfRange(saved, 1, 12), Arrays.copyOfRange(GameUi.config, 1, 12));
        assertEquals("Jürgen", GameUi.userName);
        // Gives back the values the run had before the test.
        System.arraycopy(config, 0, GameUi.config, 0, 12);
        GameUi.userName = name;

        String[] position = {"Título", "/res/text/page1.txt", "42", "false", "true"};
        GameUi.saveStringList(position);
        assertArrayEquals(position, GameUi.loadStringList());
        GameUi.clearStringList();
        assertNull(GameUi.loadStringList());

        // Other tests also add to the history, so only the entries after those already there are
        // compared; before is null when none are stored.
        Vector<?> before = GameUi.loadHistory();
        GameUi.appendHistory("/res/text/één.txt");
        GameUi.appendHistory("/res/text/two.txt");
        Vector<?> history = GameUi.loadHistory();
        assertEquals(List.of("/res/text/één.txt", "/res/text/two.txt"),
            history.subList(before == null ? 0 : before.size(), history.size()));
    }
}
