import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * Music with the start's sound question answered Yes. ALSA's null device plays it silently and as
 * fast as it can, so the clip's position says nothing; its length tells the theme (4 s) from the
 * page's music (1 s).
 */
public class MusicTest {

    /** The Java Sound clip under the phone's player, which reports no state of its own. */
    private static Clip clip() {
        // The player must be in state 1 before its clip is read.
        assertEquals(1, Media.getState());
        return (Clip) Phone.field(Phone.field(Media.class, "player"), "clip");
    }

    @Test
    public void themePlaysAPageReplacesItAndBackResumesIt() {
        // true answers Yes to the sound question, so the theme starts with the first menu.
        Phone.start(true);
        assertTrue(GameUi.musicOn);
        assertTrue(clip().isRunning());
        assertEquals(4000000, clip().getMicrosecondLength());
        Phone.open("Second page");
        // startTime is set when a page's music replaces the theme and is -1 again once the theme
        // resumes.
        long theme = (Long) Phone.field(NDGE.gameView, "startTime");
        assertTrue(theme > 0);
        assertTrue(clip().isRunning());
        assertEquals(1000000, clip().getMicrosecondLength());
        // a size change reopens the page and its music, and the theme's place is kept
        KeyHandler page = Phone.screen();
        // Even at the same size, sizeChanged builds a new page screen.
        NDGE.gameView.sizeChanged(GameUi.screenWidth, GameUi.screenHeight);
        assertTrue(Phone.screen() != page);
        assertEquals(theme, Phone.field(NDGE.gameView, "startTime"));
        assertEquals(1000000, clip().getMicrosecondLength());
        Phone.pressAndWait(Phone.SOFT2);
        assertEquals(-1L, Phone.field(NDGE.gameView, "startTime"));
        assertTrue(clip().isRunning());
        assertEquals(4000000, clip().getMicrosecondLength());
    }
}
