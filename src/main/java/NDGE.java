/*
 * MIDlet entry point: the first startApp creates the single BrowserCanvas, shows it and opens its
 * document, and destroyApp saves the reading position before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NDGE extends MIDlet {

    public static NDGE instance;
    public static Display display;
    public static BrowserCanvas gameView;

    public void startApp() {

        // startApp also runs again when the MIDlet resumes after pauseApp, so this check stops the
        // canvas and its document from being created twice.
        if (gameView == null) {

            instance = this;

            display = Display.getDisplay(this);

            // create and show the canvas
            gameView = new BrowserCanvas();
            display.setCurrent(gameView);

            gameView.openDocument();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {

        if (gameView != null) {

            // The position is saved when the reader is the current screen, or in any case when
            // savedPosition is already set.
            if (gameView.getCurrentScreen() != null && gameView.getCurrentScreen().equals(gameView.reader) || gameView.savedPosition != null) {

                gameView.savePosition();
            }
        }

        notifyDestroyed();
    }
}
