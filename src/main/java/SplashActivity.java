import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Startup splash screen.  Loads the configuration and the string table,
 * shows the logo and, if configured, a sound question.  Resources used by
 * this activity (such as the logo image) are released after use to
 * conserve memory.
 */
public final class SplashActivity implements KeyHandler
{
    /**
     * The loaded logo image.
     */
    private Image splashImage;

    /**
     * The canvas used for rendering.
     */
    private GameCanvas canvas;

    /**
     * The graphics context used for rendering.
     */
    private Graphics graphics;

    /**
     * This is where we store resource information.
     */
    private ResourceLoader loader;

    /**
     * Indicates whether or not the user has requested to skip the splash
     * screen.  This will be set to {@code true} when a key or other input
     * event is received.
     */
    private boolean skipped = false;

    /**
     * Indicates whether or not the intro splash screen (the one that
     * shows our logo and version number) has been displayed already.
     * If false, the startup sequence is aborted.
     */
    private boolean introShown = false;

    /**
     * The resource path, specified in the configuration file.
     */
    private String resourcePath;

    /**
     * Creates a new splash activity.
     *
     * @param c the canvas on which rendering will take place
     * @param g the graphics object we will use for rendering
     */
    public SplashActivity(GameCanvas c, Graphics g)
    {
        canvas = c;
        graphics = g;
        loader = new ResourceLoader();
    }

    /**
     * Releases the references held by this object.
     */
    public final void release()
    {
        splashImage = null;
        canvas = null;
        graphics = null;
        loader = null;
        resourcePath = null;
    }

    /**
     * Initializes this activity by loading the configuration and string
     * table and preparing them for use by other methods.
     *
     * @return {@code true} if the initialization succeeded, {@code false}
     * otherwise
     */
    public final boolean init()
    {
        // Allocate information table storage.
        GameUi.config = new int[12];

        //////////////////////////////////////////////////////////////////////
        
        // Read the information table.
        loader.setKey(GameUi.keyBytes);
        loader.load(GameUi.resourceNameBytes);

        // Grab the record names, skipping the first two entries.
        GameUi.recordNames = new String[33];
        // The loader's first two strings are skipped; record names are the next 33 entries, so
        // loader.strings must hold at least 35 strings or this copy throws.
        System.arraycopy(loader.strings, 2, GameUi.recordNames, 0, 
                         GameUi.recordNames.length);
        // localStrings keeps the same two-entry offset, so index n here is loader index n + 2; the
        // settings and string-table loaders index into this array.
        String[] localStrings = new String[loader.strings.length - 2];
        System.arraycopy(loader.strings, 2, localStrings, 0, 
                         localStrings.length);

        //////////////////////////////////////////////////////////////////////

        // Load the settings file and the string table.
        if (!loadSettings(localStrings))
        {
            return false;
        }
        if (!loadStringTable(localStrings))
        {
            return false;
        }

        // Clean up memory before we move on.
        System.gc();

        //////////////////////////////////////////////////////////////////////

        // Load the stored settings and the string list.
        GameUi.storeId = "FULL";
        // This runs after the settings file is read, so any values it stores in GameUi.settings
        // replace the file's values before settings[17] and [18] are checked.
        GameUi.loadSettings();
        NDGE.gameView.savedPosition = GameUi.loadStringList();

        // If loading of the background image is not enabled, disable the
        // display of the background image.
        if (GameUi.settings[17] == 0)
        {
            // config[5] is cleared whenever settings[17] is zero, whatever value it held before.
            GameUi.config[5] = 0;
        }

        // Pick vendor-specific values according to the file API that is
        // available.  An unknown platform, Ericsson and Nokia keep the
        // defaults.
        boolean keepDefaultKeys = true;
        // Defaults apply when the platform property is missing or names Ericsson or Nokia; the
        // class probes below run only for other platforms.
        GameUi.leftSoftKey = -6;
        GameUi.rightSoftKey = -7;
        String jadPlatform = null;
        if ((jadPlatform = System.getProperty("microedition.platform")) != null)
        {
            jadPlatform = jadPlatform.toLowerCase();
            // The platform string is lower-cased first, so this match ignores case.
            if ((jadPlatform.indexOf("ericsson") == -1) && (jadPlatform.indexOf("nokia") == -1))
            {
                keepDefaultKeys = false;
            }
        }
        if (!keepDefaultKeys)
        {
            // See if we have Siemens libraries.
            try
            {
                // Probes run in order and the first class found wins; Throwable is caught so a
                // missing class or a linkage error falls through to the next probe.
                Class.forName("com.siemens.mp.io.file.FileConnection");
                GameUi.leftSoftKey = -1;
                GameUi.rightSoftKey = -4;
            }
            catch (Throwable e)
            {
                // See if we have Motorola libraries.
                try
                {
                    Class.forName("com.motorola.io.file.FileConnection");
                    GameUi.leftSoftKey = -21;
                    GameUi.rightSoftKey = -22;
                }
                catch (Throwable e2)
                {
                    // Try the older Motorola package name.
                    try
                    {
                        Class.forName("com.motorola.io.FileConnection");
                        GameUi.leftSoftKey = 21;
                        GameUi.rightSoftKey = 22;
                    }
                    catch (Throwable e3)
                    {
                        // None found; keep the defaults.
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////

        // Update device/platform settings before we start drawing.
        GameUi.fontDefault = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameUi.fontText = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameUi.lineHeight = GameUi.fontDefault.getHeight();
        // config[4] is always 1, 2 or 3 once loadSettings succeeds; any other value leaves fontPage
        // unset and the next line fails.
        switch (GameUi.config[4])
        {
            case 1:
                GameUi.fontPage = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            case 2:
                GameUi.fontPage = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                break;
            case 3:
                GameUi.fontPage = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                break;
        }
        GameUi.pageLineHeight = GameUi.fontPage.getHeight();
        GameUi.screenWidth = canvas.getWidth();
        GameUi.screenHeight = canvas.getHeight();
        // isWide is true when the screen is wider than it is tall.
        GameUi.isWide = (GameUi.screenWidth > GameUi.screenHeight);
        GameUi.usingKeys = true;
        // The transition was already set in loadSettings; this repeats it with the same config[8].
        TransitionScreen.setTransition(GameUi.config[8]);

        // Reset and reload the background if it is enabled.
        if (GameUi.settings[17] != 0)
        {
            GameUi.resetBackgroundFile();
            GameUi.reloadBackground();
        }

        // Update the soft keys and the cursor.
        GameUi.updateSoftKeys();
        GameUi.updateCursor();

        // Take the logo image from the loader.
        splashImage = loader.getImage();
        
        // Start portrait, with the music off until the sound question turns it on.
        GameUi.isLandscape = false;
        GameUi.musicOn = false;
        TransitionScreen.setBarColors(GameUi.settings[6],
                                      GameUi.settings[7]);

        // Get rid of these arrays, as we don't need them anymore.
        GameUi.resourceNameBytes = null;
        GameUi.keyBytes = null;

        // Initialization succeeded.
        return true;
    }

    /**
     * Progresses the splash screen.
     *
     * @return true if the startup sequence completed normally; otherwise,
     * false to indicate that an error occurred
     */
    public final boolean run()
    {
        // Start the backlight timer if it is enabled; otherwise only
        // create its timer.
        if (GameUi.config[2] != 0)
        {
            new BacklightTimer();
        }
        else
        {
            BacklightTimer.timer = new Timer();
        }

        // Show the intro splash screen.
        fadeIn();
        // The loader is released only after fadeIn, because fadeIn draws the image taken from it.
        loader.release();

        // Ask whether to play the music, if configured.
        if (GameUi.settings[18] != 0)
        {
            MessageBox mbox = new MessageBox(GameUi.labels[15],
                    false, canvas, graphics);
            // With a transition set, the message box is first painted into a snapshot and the
            // transition runs before the box is shown.
            if (GameUi.config[8] != 0)
            {
                mbox.paint(TransitionScreen.createSnapshot());
                TransitionScreen.runTransition(1, canvas, graphics);
            }
            NDGE.gameView.setCurrentScreen(mbox);
            mbox.repaint();
            canvas.flushGraphics();
            // Blocks until the user answers; a result of 1 turns the music on.
            mbox.awaitResult();
            if (mbox.getResult() == 1)
            {
                GameUi.musicOn = true;
                GameUi.config[0] = 1;
            }

            // Clean up memory before we move on.
            System.gc();
            // Gives input back to this activity so key presses can again set skipped.
            NDGE.gameView.setCurrentScreen(this);
        }

        // Open and start the theme music if it is on.
        if (GameUi.musicOn)
        {
            Media.open(Media.prependBase(GameUi.musicFile,
                    GameUi.recordNames[3]));
            Media.start();
        }

        // Complete loading of the logo.
        String logoName = Media.resolvePath("logo.png",
                GameUi.settings[29] != 0,
                (GameUi.screenWidth > GameUi.screenHeight));
        splashImage = Media.loadImage(logoName);

        // If the logo image is not present in the resource file, strip off the
        // extension and try again with the PNG/JPEG changed.
        if (Media.getState() != 1)
        {
            // Only PNG and JPEG are swapped: a .png name retries as .jpg, and any other extension
            // retries as .png.
            int index = logoName.lastIndexOf('.');
            String filename = logoName.substring(0, index);
            if (index != -1)
            {
                if (logoName.toLowerCase().endsWith(".png"))
                {
                    filename += ".jpg";
                }
                else
                {
                    filename += ".png";
                }
                splashImage = Media.loadImage(filename);
            }
        }
        
        // If the intro was not shown, indicate that we failed.
        if (!introShown)
        {
            return false;
        }

        // If the logo is available, display it.
        if (Media.getState() == 1)
        {
            // If the logo's not the same size as the screen, resize it.
            if ((splashImage.getWidth() != GameUi.screenWidth)
                    || (splashImage.getHeight() != GameUi.screenHeight))
            {
                if (GameUi.settings[30] != 0)
                {
                    splashImage = Media.scaleToFit(splashImage,
                                                   Graphics.VCENTER | Graphics.HCENTER,
                                                   GameUi.screenWidth,
                                                   GameUi.screenHeight);
                }
                else
                {
                    splashImage = Media.resizeSmooth(splashImage,
                                                     GameUi.screenWidth,
                                                     GameUi.screenHeight);
                }
            }

            // Put the logo on the screen.
            skipped = false;
            // When a transition is set, the frame is drawn into a snapshot first so the transition
            // has a target.
            if (GameUi.config[8] != 0)
            {
                drawSplashFrame(TransitionScreen.createSnapshot());
                TransitionScreen.runTransition(1, canvas, graphics);
            }
            drawSplashFrame(graphics);
            canvas.flushGraphics();

            // Wait for three seconds, or until the user wants out.
            waitMillis(3000);
        }

        // Completely destroy the splash image when finished with it.
        splashImage = null;
        loader = null;
        
        // Clean up memory and report success.
        System.gc();
        return true;
    }

    /* (non-Javadoc)
     * @see KeyHandler#onKeyDown(int)
     */
    public final void onKeyDown(int keyCode)
    {
        // Any key press ends the current wait or fade; repeats and releases are ignored.
        skipped = true;
    }

    /* (non-Javadoc)
     * @see KeyHandler#onKeyRepeat(int)
     */
    public final void onKeyRepeat(int keyCode)
    {
        // (Nothing.)
    }

    /* (non-Javadoc)
     * @see KeyHandler#onKeyUp(int)
     */
    public final void onKeyUp(int keyCode)
    {
        // (Nothing.)
    }

    /**
     * Marks the splash screen as skipped.
     *
     * @param x the X-position, in pixels
     * @param y the Y-position, in pixels
     */
    public final void onPointerDown(int x, int y)
    {
        skipped = true;
    }

    /**
     * Ignored by the splash screen.
     *
     * @param x the X-position, in pixels
     * @param y the Y-position, in pixels
     */
    public final void onPointerUp(int x, int y)
    {
        // (Nothing.)
    }

    /**
     * Ignored by the splash screen.
     *
     * @param x the X-position, in pixels
     * @param y the Y-position, in pixels
     */
    public final void onPointerDrag(int x, int y)
    {
        // (Nothing.)
    }

    /**
     * Marks the splash screen as skipped.
     */
    public final void refresh()
    {
        skipped = true;
    }

    /**
     * Displays a textual error to the user.
     *
     * @param errMessage the message to show
     */
    private void showErrorMessage(String errMessage)
    {
        // Display the message.
        Font errorFont = Font.getFont(Font.FACE_SYSTEM, 
                                      Font.STYLE_PLAIN, 
                                      Font.SIZE_SMALL);
        graphics.setFont(errorFont);
        graphics.setColor(0);
        // Draws the error label one line above the middle and the message just under it, white on
        // black.
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(0xffffff);
        graphics.drawString(GameUi.labels[16].concat(":"),
                canvas.getWidth() / 2,
                canvas.getHeight() / 2 - errorFont.getHeight(),
                (Graphics.TOP | Graphics.HCENTER));
        graphics.drawString(errMessage,
                canvas.getWidth() / 2,
                canvas.getHeight() / 2,
                (Graphics.TOP | Graphics.HCENTER));
        canvas.flushGraphics();
    }
    
    /**
     * Returns the resource path, as specified in the configuration file.
     * 
     * @return the resource path
     */
    public final String getResourcePath()
    {
        return resourcePath;
    }

    //////////////////////////////////////////////////////////////////////////
    // Splash Activity-specific methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * Reads and processes the contents of the string table file.
     *
     * @param strings the strings that name the file, its sections and keys
     *
     * @return {@code true} if the load succeeded, {@code false} if
     * it didn't
     */
    private boolean loadStringTable(String[] strings)
    {
        // Allocate information table storage.
        GameUi.labels = new String[57];

        // Attempt to read the information file.
        LineReader infoReader = new LineReader(strings[35], false, false);
        if (infoReader.getStatus() != 1)
        {
            infoReader.close();
            showErrorMessage(strings[35]);
            return false;
        }
        // IniConfig is built with 61 here, the same as in loadSettings.
        IniConfig infoFile = new IniConfig(61);
        infoFile.load(infoReader);
        infoReader.close();

        // Parse the information table.
        try
        {
            String section = strings[36];
            GameUi.labels[0] = infoFile.getString(section, strings[37], null);
            GameUi.labels[1] = infoFile.getString(section, strings[38], null);
            GameUi.labels[2] = infoFile.getString(section, strings[39], null);
            GameUi.labels[3] = infoFile.getString(section, strings[40], null);
            GameUi.labels[4] = infoFile.getString(section, strings[41], null);
            GameUi.labels[5] = infoFile.getString(section, strings[42], null);
            GameUi.labels[6] = infoFile.getString(section, strings[43], null);
            GameUi.labels[7] = infoFile.getString(section, strings[44], null);
            GameUi.labels[8] = infoFile.getString(section, strings[45], null);
            GameUi.labels[9] = infoFile.getString(section, strings[46], null);
            GameUi.labels[10] = infoFile.getString(section, strings[47], null);
            GameUi.labels[11] = infoFile.getString(section, strings[48], null);

            section = strings[49];
            GameUi.labels[12] = infoFile.getString(section, strings[50], null);
            GameUi.labels[13] = infoFile.getString(section, strings[51], null);
            GameUi.labels[14] = infoFile.getString(section, strings[52], null);
            GameUi.labels[15] = infoFile.getString(section, strings[53], null);

            section = strings[54];
            GameUi.labels[16] = infoFile.getString(section, strings[55], null);
            GameUi.labels[17] = infoFile.getString(section, strings[56], null);
            GameUi.labels[18] = infoFile.getString(section, strings[57], null);
            GameUi.labels[19] = infoFile.getString(section, strings[58], null);

            section = strings[59];
            GameUi.labels[20] = infoFile.getString(section, strings[60], null);
            GameUi.labels[21] = infoFile.getString(section, strings[61], null);
            GameUi.labels[22] = infoFile.getString(section, strings[62], null);
            GameUi.labels[23] = infoFile.getString(section, strings[63], null);
            GameUi.labels[24] = infoFile.getString(section, strings[64], null);
            GameUi.labels[25] = infoFile.getString(section, strings[65], null);
            GameUi.labels[26] = infoFile.getString(section, strings[66], null);
            GameUi.labels[27] = infoFile.getString(section, strings[67], null);
            // Labels 28 to 30 are filled out of order: key 68 fills 29, 69 fills 30 and 70 fills
            // 28.
            GameUi.labels[29] = infoFile.getString(section, strings[68], null);
            GameUi.labels[30] = infoFile.getString(section, strings[69], null);
            GameUi.labels[28] = infoFile.getString(section, strings[70], null);
            GameUi.labels[31] = infoFile.getString(section, strings[71], null);
            GameUi.labels[32] = infoFile.getString(section, strings[72], null);
            GameUi.labels[33] = infoFile.getString(section, strings[73], null);
            GameUi.labels[34] = infoFile.getString(section, strings[74], null);
            GameUi.labels[35] = infoFile.getString(section, strings[75], null);
            GameUi.labels[36] = infoFile.getString(section, strings[76], null);
            GameUi.labels[37] = infoFile.getString(section, strings[77], null);
            GameUi.labels[38] = infoFile.getString(section, strings[78], null);
            GameUi.labels[39] = infoFile.getString(section, strings[79], null);

            section = strings[80];
            GameUi.labels[40] = infoFile.getString(section, strings[81], null);
            GameUi.labels[41] = infoFile.getString(section, strings[82], null);
            GameUi.labels[42] = infoFile.getString(section, strings[83], null);
            GameUi.labels[43] = infoFile.getString(section, strings[84], null);
            GameUi.labels[44] = infoFile.getString(section, strings[85], null);

            section = strings[86];
            GameUi.labels[45] = infoFile.getString(section, strings[87], null);
            GameUi.labels[46] = infoFile.getString(section, strings[88], null);
            GameUi.labels[47] = infoFile.getString(section, strings[89], null);
            GameUi.labels[48] = infoFile.getString(section, strings[90], null);
            GameUi.labels[49] = infoFile.getString(section, strings[91], null);
            GameUi.labels[50] = infoFile.getString(section, strings[92], null);
            GameUi.labels[51] = infoFile.getString(section, strings[93], null);
            GameUi.labels[52] = infoFile.getString(section, strings[94], null);
            GameUi.labels[53] = infoFile.getString(section, strings[95], null);
            GameUi.labels[54] = infoFile.getString(section, strings[96], null);
            GameUi.labels[55] = infoFile.getString(section, strings[97], null);
            GameUi.labels[56] = infoFile.getString(section, strings[98], null);
        }
        catch (Exception e)
        {
            if (GameUi.settings[19] == 1)
            {
                showErrorMessage(strings[35]);
            }
            return false;
        }
        infoFile.clear();

        // Everything went semi-okay.  Return true.
        return true;
    }

    /**
     * Reads and processes the contents of the settings file.
     *
     * @param strings the strings that name the file, its sections and keys
     *
     * @return {@code true} if the load succeeded, {@code false} if
     * it didn't
     */
    private boolean loadSettings(String[] strings)
    {
        // Allocate information table storage.
        GameUi.settings = new int[32];

        // Attempt to read the information file.
        LineReader infoReader = new LineReader(strings[99], false,
                false);
        if (infoReader.getStatus() != 1)
        {
            infoReader.close();
            showErrorMessage(strings[99]);
            return false;
        }
        IniConfig infoFile = new IniConfig(61);
        infoFile.load(infoReader);
        infoReader.close();

        // Parse the information table.
        try
        {
            GameUi.settings[13] = infoFile.getInt(
                    strings[100], strings[101], 0);
            GameUi.config[10] = infoFile.getBoolean(
                    strings[100], strings[102], true)
                    ? 1 : 0;
            GameUi.settings[23] = infoFile.getBoolean(
                    strings[100], strings[103],
                    true) ? 1 : 0;
            GameUi.settings[19] = infoFile.getBoolean(
                    strings[100], strings[104],
                    false) ? 1 : 0;
            GameUi.settings[29] = infoFile.getBoolean(
                    strings[100], strings[105],
                    true) ? 1 : 0;
            GameUi.settings[28] = infoFile.getBoolean(
                    strings[100], strings[106],
                    false) ? 1 : 0;
            GameUi.settings[17] = infoFile.getBoolean(
                    strings[100], strings[107], true) ? 1 : 0;
            GameUi.settings[30] = infoFile.getBoolean(
                    strings[100], strings[108],
                    true) ? 1 : 0;
            GameUi.settings[18] = infoFile.getBoolean(
                    strings[100], strings[109],
                    false) ? 1 : 0;
            GameUi.musicFile = infoFile.getString(strings[100],
                    strings[110], null);
            String temp = infoFile.getString(strings[100],
                    strings[111], strings[112]);
            temp = temp.toLowerCase().trim();
            // Transition names map to 1 to 4; the default name strings[112] gives 1, and an
            // unknown name gives 0 for no transition.
            if (temp.equals(strings[112]))
            {
                GameUi.config[8] = 1;
            }
            else if (temp.equals(strings[113]))
            {
                GameUi.config[8] = 2;
            }
            else if (temp.equals(strings[114]))
            {
                GameUi.config[8] = 3;
            }
            else if (temp.equals(strings[115]))
            {
                GameUi.config[8] = 4;
            }
            else
            {
                GameUi.config[8] = 0;
            }
            TransitionScreen.setTransition(GameUi.config[8]);
            // The mode is cast to byte, so values outside -128 to 127 wrap.
            GameUi.mode = (byte)infoFile.getInt(strings[100],
                    strings[116], 1);
            GameUi.serverUrl = infoFile.getString(strings[100],
                    strings[117], null);

            GameUi.settings[12] = infoFile.getInt(
                    strings[118], strings[119], 0);
            GameUi.settings[14] = infoFile.getInt(
                    strings[118], strings[120],
                    5);
            GameUi.settings[15] = infoFile.getInt(
                    strings[118], strings[121],
                    3);
            temp = infoFile.getString(strings[118],
                    strings[122], strings[123]);
            temp = temp.toLowerCase().trim();
            // The default name and any unknown name give config[4] = 1; strings[124] gives 2 and
            // strings[125] gives 3, which init turns into small, medium and large fonts.
            if (!temp.equals(strings[123]))
            {
                if (temp.equals(strings[124]))
                {
                    GameUi.config[4] = 2;
                }
                else if (temp.equals(strings[125]))
                {
                    GameUi.config[4] = 3;
                }
                else
                {
                    GameUi.config[4] = 1;
                }
            }
            else
            {
                GameUi.config[4] = 1;
            }
            GameUi.settings[25] = infoFile.getBoolean(
                    strings[118], strings[126], false)
                    ? 1 : 0;
            GameUi.config[7] = infoFile.getBoolean(
                    strings[118], strings[127], false)
                    ? 1 : 0;

            resourcePath = infoFile.getString(strings[128],
                    strings[129], null);
            // A missing resource path fails the whole load, with no error message and without
            // clearing infoFile.
            if (resourcePath == null)
            {
                return false;
            }
            GameUi.settings[20] = infoFile.getBoolean(
                    strings[128], strings[130],
                    false) ? 1
                    : 0;
            GameUi.settings[26] = infoFile.getInt(
                    strings[128], strings[131],
                    5);
            GameUi.settings[27] = infoFile.getInt(
                    strings[128],
                    strings[132], 5);
            GameUi.settings[16] = infoFile.getInt(
                    strings[128], strings[133], 10);
            GameUi.settings[31] = infoFile.getBoolean(
                    strings[128], strings[134],
                    false) ? 1 : 0;
            GameUi.aboutPath = infoFile.getString(strings[128],
                    strings[135], null);
            // settings[31] is forced off when there is no title text, so it is set only when
            // aboutPath is present.
            if (GameUi.aboutPath == null)
            {
                GameUi.settings[31] = 0;
            }
            temp = infoFile.getString(strings[128],
                    strings[136], strings[137]);
            temp = temp.toLowerCase().trim();
            // Only strings[138] sets settings[21] to 2 and only strings[140] sets settings[22] to
            // 1; both the default and unknown values give 0.
            if (!temp.equals(strings[137]))
            {
                if (temp.equals(strings[138]))
                {
                    GameUi.settings[21] = 2;
                }
                else
                {
                    GameUi.settings[21] = 0;
                }
            }
            else
            {
                GameUi.settings[21] = 0;
            }
            temp = infoFile.getString(strings[128],
                    strings[139], strings[137]);
            temp = temp.toLowerCase().trim();
            if (!temp.equals(strings[137]))
            {
                if (temp.equals(strings[140]))
                {
                    GameUi.settings[22] = 1;
                }
                else
                {
                    GameUi.settings[22] = 0;
                }
            }
            else
            {
                GameUi.settings[22] = 0;
            }

            // Colors.
            GameUi.settings[0] = infoFile.getHexInt(
                    strings[141], strings[142],
                    0x000000);
            GameUi.settings[1] = infoFile.getHexInt(
                    strings[141],
                    strings[143], 0xc8c8c8);
            GameUi.settings[2] = infoFile.getHexInt(
                    strings[141], strings[144],
                    0xffffff);
            GameUi.settings[3] = infoFile.getHexInt(
                    strings[141], strings[145],
                    0xffffff);
            GameUi.settings[4] = infoFile.getHexInt(
                    strings[141],
                    strings[146], 0xffffff);
            GameUi.settings[5] = infoFile.getHexInt(
                    strings[141],
                    strings[147], 0xc8c8c8);
            GameUi.settings[24] = infoFile.getHexInt(
                    strings[141],
                    strings[148], 0xffffff);
            // Unlike the RGB defaults, the defaults for settings[6] and [7] carry an alpha byte,
            // 0xff and 0x7f; init passes them to TransitionScreen.setBarColors.
            GameUi.settings[6] = infoFile.getHexInt(
                    strings[141], strings[149],
                    0xff000000);
            GameUi.settings[7] = infoFile.getHexInt(
                    strings[141], strings[150],
                    0x7fffffff);
            GameUi.settings[8] = infoFile.getHexInt(
                    strings[141], strings[151],
                    0x000000);
            GameUi.settings[9] = infoFile.getHexInt(
                    strings[141],
                    strings[152], 0x646464);
            GameUi.settings[10] = infoFile.getHexInt(
                    strings[141],
                    strings[153], 0xffffff);
            GameUi.settings[11] = infoFile.getHexInt(
                    strings[141], strings[154],
                    0x000000);

            // Generate the user-agent string.
            NetworkClient.userAgent = (new String(new byte[]{78, 68, 71, 69, 47})) + (new String(GameUi.versionBytes));
        }
        catch (Exception e)
        {
            if (GameUi.settings[19] == 1)
            {
                showErrorMessage(strings[99]);
            }
            return false;
        }
        infoFile.clear();

        // Everything went semi-okay.  Return true.
        return true;
    }

    /**
     * Busy-waits for a specified number of milliseconds, or until the
     * splash screen is skipped, whichever comes first.
     *
     * @param millis the number of milliseconds to pause
     */
    private void waitMillis(long millis)
    {
        // Figure out how many ticks we'll need to wait.
        long targetTicks = System.currentTimeMillis() + millis;

        // Spin until that tick count is reached, or the screen is skipped.
        while (!skipped && (System.currentTimeMillis() < targetTicks))
        {
            // Busy-wait.
        }
    }

    /**
     * Helper function that renders the logo centered on a black screen.
     *
     * @param g the graphics to draw on
     */
    private void drawSplashFrame(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameUi.screenWidth, GameUi.screenHeight);
        g.drawImage(splashImage,
                    GameUi.screenWidth / 2,
                    GameUi.screenHeight / 2,
                    (Graphics.VCENTER | Graphics.HCENTER));
    }

    /**
     * Fades in the splash screen at startup.
     */
    private void fadeIn()
    {
        // Check to see if our logo needs resizing.
        double widthFraction = splashImage.getWidth()
                / (double)GameUi.screenWidth;
        double heightFraction = splashImage.getHeight()
                / (double)GameUi.screenHeight;
        Font drawFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // The logo is rescaled if either side is under half of the screen or larger than it; the
        // target height leaves one font line free for the version string.
        if ((widthFraction < 0.50) || (heightFraction < 0.50)
                || (widthFraction > 1) || (heightFraction > 1))
        {
            splashImage = Media.scaleToFit(splashImage,
                                           ((Graphics.VCENTER | Graphics.HCENTER)),
                                           GameUi.screenWidth,
                                           GameUi.screenHeight
                                               - drawFont.getHeight());
        }
        String versionString = (new String(new byte[]{118, 32}))
                + (new String(GameUi.versionBytes));
        // versionBytes is cleared here, so fadeIn can run only once.
        GameUi.versionBytes = null;

        // Render the screen now.
        graphics.setFont(drawFont);
        // The fade needs at least 256 alpha levels; otherwise the frame is drawn once, with no
        // fade.
        if (NDGE.display.numAlphaLevels() >= 256)
        {
            // Our device supports alpha-blending.
            skipped = false;
            // alpha goes 255, 245 ... 5, so there are 26 steps; at about 33 ms each that is
            // roughly 0.86 s.
            for (int alphaCount = 255; alphaCount > 0; alphaCount -= 10)
            {
                long startTicks = System.currentTimeMillis();

                if (skipped)
                {
                    break;
                }

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameUi.screenWidth, GameUi.screenHeight);
                graphics.setColor(0x3f3f3f);
                graphics.drawString(versionString,
                                    0,
                                    GameUi.screenHeight,
                                    (Graphics.BOTTOM | Graphics.LEFT));
                graphics.drawImage(splashImage,
                                   GameUi.screenWidth / 2,
                                   GameUi.screenHeight / 2,
                                   (Graphics.VCENTER | Graphics.HCENTER));
                Media.drawTranslucentFill(0,
                                          0,
                                          GameUi.screenWidth,
                                          GameUi.screenHeight,
                                          alphaCount,
                                          graphics);
                canvas.flushGraphics();

                long endTicks = System.currentTimeMillis();
                long timeElapsed = endTicks - startTicks;
                // Aim for 33 ms per frame; if drawing took longer, still wait 5 ms.
                long timeRemaining = 33 - timeElapsed;
                waitMillis((timeRemaining <= 0) ? 5 : timeRemaining);
            }
        }
        else
        {
            // Our device does not support alpha-blending.  Just display
            // the screen and move on.
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, GameUi.screenWidth, GameUi.screenHeight);
            graphics.setColor(0x3f3f3f);
            graphics.drawString(versionString,
                                0,
                                GameUi.screenHeight,
                                (Graphics.BOTTOM | Graphics.LEFT));
            graphics.drawImage(splashImage,
                               GameUi.screenWidth / 2,
                               GameUi.screenHeight / 2,
                               (Graphics.VCENTER | Graphics.HCENTER));
            canvas.flushGraphics();
        }

        // Hold the screen for up to three seconds unless skipped.
        waitMillis(3000);
        // skipped is reset so that a key press that cut the intro short does not skip the later
        // screens.
        skipped = false;
        introShown = true;
        splashImage = null;
        
        // Clean up memory before we move on.
        System.gc();
    }
}
