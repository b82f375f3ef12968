/*
 * Runs a full-screen browser for text menus and pages. Files are read through LineReader and
 * become ScrollingList menus or ScrollingTextPanel pages, and key and pointer input goes to
 * whichever KeyHandler is held in currentScreen. Navigation uses parallel stacks. openMenu pushes
 * titles and paths, menu selections push selectedIndices and scrollOffsets, and goBack pops them
 * and rebuilds the parent menu from its file. The list, panel and LCDUI callbacks (onCommand,
 * onPanelEvent, commandAction) stop the outgoing screen before they build the next one. In
 * landscape every screen draws to GameUi.backGraphics, and flushGraphics rotates that buffer onto
 * the display.
 */
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Acts as the listener for every list, text panel, text box and form it creates, so each callback
 * first compares the source against its fields to find out which screen raised it.
 */
public final class BrowserCanvas extends GameCanvas implements CommandListener, ListListener, PanelListener {
    /**
     * The screen that receives all key and pointer events. It is set to null while screens are
     * switched, and the input methods check for null, so events that arrive during a rebuild are
     * dropped.
     */
    private KeyHandler currentScreen;
    public Graphics screenGraphics;
    /**
     * The navigation stack of file paths. openMenu pushes one entry per menu, and the settings
     * list and the folder screen push marker entries. titles runs in parallel with it, entry for
     * entry.
     */
    private String[] paths;
    private String[] titles;
    /**
     * The targets of the current main menu, index-aligned with its items, so a selected index
     * picks the target directly.
     */
    private String[] links;
    /**
     * Pushed with the selected item index each time a main menu item is chosen. scrollOffsets is
     * pushed at the same time with the menu's last visible index, and goBack pops both to restore
     * the parent menu's selection and view.
     */
    private int[] selectedIndices;
    private int[] scrollOffsets;
    private ScrollingList mainMenu;
    private ScrollingList linksMenu;
    private ScrollingList settingsMenu;
    private ScrollingList confirmMenu;
    public ScrollingTextPanel reader;
    /**
     * The theme music position saved when a page's own audio stream or the sound setting stopped
     * it. -1 means no position is saved.
     */
    private long startTime;
    private Command okCommand;
    private Command backCommand;
    private TextBox urlBox;
    private Form commentForm;
    private TextField nameField;
    private TextField messageField;
    /**
     * The position in commentForm of the reply item appended after a post, or -1 when the form has
     * none.
     */
    private int replyIndex;
    public FolderScreen folderScreen;
    private String commentPath;
    /**
     * Set when an opened page offers a vote, and read when the vote is confirmed in the confirm
     * menu.
     */
    private String voteTitle;
    private String votePath;
    /**
     * Five strings written by capturePosition: title, path, scroll percent, comment flag and vote
     * flag. When null, openMenu hides the continue entry.
     */
    public String[] savedPosition;
    /**
     * sizeChanged does nothing while this is false. It stays false until the splash screen
     * initialises, and commandAction clears it while it hands the display back to this canvas.
     */
    public boolean active;
    /**
     * Set once a drag passes the distance threshold in pointerDragged, and cleared on release.
     */
    private boolean dragging;
    private int pressX;
    private int pressY;

    public BrowserCanvas() {
        // Passing false to GameCanvas keeps the key events flowing to keyPressed, keyReleased and
        // keyRepeated, which forward them to currentScreen.
        super(false);
        this.active = false;
        this.setFullScreenMode(true);
        this.dragging = false;
        this.pressX = this.pressY = 0;
        this.replyIndex = -1;
        this.savedPosition = null;
        // The canvas's own off-screen Graphics. This is drawn directly in portrait, and in
        // landscape it is the target of the rotated blit in flushGraphics.
        this.screenGraphics = this.getGraphics();
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.flushGraphics();
        // -1 marks that no theme position is saved yet. openPage records a position only while
        // this is -1.
        this.startTime = -1L;
    }

    /**
     * Runs the splash screen and then opens the root menu. If init fails, the method returns with
     * active still false. If run fails, active stays true but no menu is opened.
     */
    public final void openDocument() {
        SplashActivity screen = new SplashActivity(this, this.screenGraphics);
        // The splash becomes the current screen before init, so input during loading reaches it.
        this.currentScreen = screen;
        if (!screen.init()) {
            return;
        }
        this.active = true;
        if (!screen.run()) {
            return;
        }

        String resource = screen.getResourcePath();
        // The splash is released before the root menu is built, and the explicit gc gives the menu
        // the freed memory.
        screen.release();
        System.gc();
        // Opens the root menu with selection and scroll at 0 and transition 1. The result is the
        // first entry on the path stack, which goBack treats as the point where leaving asks to
        // exit.
        this.openMenu(GameUi.labels[6], resource, 0, 0, GameUi.settings[31] == 1, 1);
    }

    /**
     * Reads every remaining line of a source, each passed through LineReader.transform with the
     * reader's mode. Reading stops at the first empty line returned once the reader reports its
     * end. Empty lines before that point are kept, so pair positions in the file stay intact.
     */
    public static String[] readLines(LineReader reader) {
        Vector lines = new Vector();

        while (true) {
            String raw = reader.readLine();

            if (!reader.isAtEnd() || raw.length() > 0) {
                lines.addElement(LineReader.transform(raw, reader.getMode()));
            } else {
                break;
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Collects label and target pairs with the same stepping as openMenu, but without loading
     * images or changing the layout. turnPage uses it to get page titles from a menu file without
     * building a menu. Pairs whose target is recordNames[19] or recordNames[20] are left out here,
     * while openMenu lists them as items.
     */
    public static void splitPairs(String[] lines, Vector keys, Vector values) {
        int index = 0;

        while (true) {
            if (index >= lines.length) {
                return;
            }

            String current = lines[index];
            String lower = current.toLowerCase().trim();
            // The five layout markers are consumed as single lines, so the lines after them keep
            // their pairing.
            if (lower.equals(GameUi.recordNames[13]) || lower.equals(GameUi.recordNames[14]) || lower.equals(GameUi.recordNames[15]) || lower.equals(GameUi.recordNames[16]) || lower.equals(GameUi.recordNames[17])) {
                ++index;
                continue;
            }

            // A trailing unpaired line is dropped, matching the break in openMenu.
            if (index + 1 >= lines.length) {
                return;
            }

            String next = lines[index + 1];
            String nextLower = next.toLowerCase().trim();
            // If the second line of a would-be pair is a marker, only the first line is dropped.
            // The marker is then read again as the current line on the next pass, which keeps the
            // pairing in step with openMenu.
            if (nextLower.equals(GameUi.recordNames[13]) || nextLower.equals(GameUi.recordNames[14]) || nextLower.equals(GameUi.recordNames[15]) || nextLower.equals(GameUi.recordNames[16]) || nextLower.equals(GameUi.recordNames[17])) {
                ++index;
                continue;
            }

            // Image and background pairs are consumed but not returned, as openMenu builds no menu
            // item from them either. turnPage maps the menu's selected index onto this list.
            if (!lower.startsWith(GameUi.recordNames[27]) && !lower.equals(GameUi.recordNames[18])) {
                if (!nextLower.equals(GameUi.recordNames[19]) && !nextLower.equals(GameUi.recordNames[13]) && !nextLower.equals(GameUi.recordNames[20])) {
                    keys.addElement(current);
                    values.addElement(next);
                    index += 2;
                    continue;
                }

                index += 2;
                continue;
            }

            index += 2;
        }
    }

    /**
     * Mode 1 fits the image into a box two thirds of the screen wide and one screen high, so a
     * 240-pixel screen gives a 160-pixel box. Mode 2 stretches it to the full screen width while
     * the height stays the same. Any other mode returns the image unchanged.
     */
    private static Image scaleImage(Image image, int mode) {
        switch (mode) {
            case 1:
                return Media.resizeByMode(image, 1, GameUi.screenWidth - GameUi.screenWidth / 3, GameUi.screenHeight);
            case 2:
                return Media.resizeNearest(image, GameUi.screenWidth, image.getHeight());
            default:
                return image;
        }
    }

    /**
     * Reads a menu file and replaces the current screen with a ScrollingList built from its label
     * and target lines. The title and path are pushed before the file is read, so goBack can pop
     * them even when an error window is shown instead. selectedIndex and savedScroll restore the
     * previous selection and view. A transition of -1 skips the animation.
     */
    private void openMenu(String title, String path, int selectedIndex, int savedScroll, boolean hasMenuKey, int transition) {
        // In landscape the menu draws into the back buffer, which flushGraphics rotates. Drawing
        // straight to the screen there would be overwritten.
        Graphics graphics = GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics;
        this.currentScreen = null;
        this.mainMenu = null;
        this.titles = TransitionScreen.appendString(this.titles, title);
        this.paths = TransitionScreen.appendString(this.paths, path);
        // links is cleared before parsing so the old menu's targets cannot be matched against the
        // new items.
        this.links = null;
        System.gc();

        boolean isAbout = false;
        // This special path opens the page named by GameUi.aboutPath instead. The flag is stored
        // on the menu so that goBack and the folder screen can skip the extra stack entry.
        if (path.equals(GameUi.recordNames[13])) {
            path = GameUi.aboutPath;
            isAbout = true;
        }

        LineReader source = new LineReader(path, false, false);
        // Read failures are reported only when setting 19 is 1. Otherwise parsing goes on with
        // whatever lines the reader returns.
        if (GameUi.settings[19] == 1 && source.getStatus() != 1) {
            String message = source.getErrorMessage();
            this.showErrors(path, null, new String[]{message}, true);
            source.close();
            return;
        }

        Vector keys = new Vector();
        Vector values = new Vector();
        Vector resourceUrls = new Vector();
        Vector resourceErrors = new Vector();
        Image bitmap = null;
        String imagePath = null;
        int imageAlign = 0;
        // Layout starts from the alignment settings, and marker lines in the file override it for
        // this menu only.
        int verticalAlign = GameUi.settings[21];
        int horizontalAlign = GameUi.settings[22];
        boolean backgroundChanged = false;
        String[] sourceLines = readLines(source);
        source.close();

        // Lines come in label/target pairs; single marker lines only change the layout.
        int index = 0;
        while (index < sourceLines.length) {
            String current = sourceLines[index];
            String lower = current.toLowerCase().trim();
            // A marker on its own line is consumed alone. It turns on the menu key only when an
            // about path is configured.
            if (lower.equals(GameUi.recordNames[13])) {
                if (GameUi.aboutPath != null) {
                    hasMenuKey = true;
                }
                ++index;
                continue;
            }
            if (lower.equals(GameUi.recordNames[14])) {
                verticalAlign = 2;
                ++index;
                continue;
            }
            if (lower.equals(GameUi.recordNames[15])) {
                horizontalAlign = 1;
                ++index;
                continue;
            }
            if (lower.equals(GameUi.recordNames[16])) {
                horizontalAlign = 0;
                ++index;
                continue;
            }
            if (lower.equals(GameUi.recordNames[17])) {
                verticalAlign = 0;
                ++index;
                continue;
            }
            // A final line with no partner is not shown.
            if (index + 1 >= sourceLines.length) {
                break;
            }

            String next = sourceLines[index + 1];
            String nextLower = next.toLowerCase().trim();
            // A marker in second position drops the line before it. The marker is applied here and
            // again on the next pass, when it becomes the current line, and both times set the
            // same fixed value.
            if (nextLower.equals(GameUi.recordNames[13])) {
                if (GameUi.aboutPath != null) {
                    hasMenuKey = true;
                }
                ++index;
                continue;
            }
            if (nextLower.equals(GameUi.recordNames[14])) {
                verticalAlign = 2;
                ++index;
                continue;
            }
            if (nextLower.equals(GameUi.recordNames[15])) {
                horizontalAlign = 1;
                ++index;
                continue;
            }
            if (nextLower.equals(GameUi.recordNames[16])) {
                horizontalAlign = 0;
                ++index;
                continue;
            }
            if (nextLower.equals(GameUi.recordNames[17])) {
                verticalAlign = 0;
                ++index;
                continue;
            }
            // A continue entry is listed only when position saving is on and a position has been
            // saved. Otherwise the whole pair is skipped.
            if (nextLower.equals(GameUi.recordNames[20]) && (GameUi.config[11] == 0 || this.savedPosition == null)) {
                index += 2;
                continue;
            }

            // An image pair names an image file and is never shown as an item. Only the last image
            // pair that loads is kept, because each one overwrites bitmap and imagePath.
            if (lower.startsWith(GameUi.recordNames[27])) {
                if (GameUi.config[6] != 0) {
                    imagePath = next;
                    bitmap = Media.loadImage(Media.resolvePath(next, GameUi.settings[28] != 0, GameUi.isWide));
                    // If the image fails, it is recorded only when setting 19 asks for errors. It
                    // is then dropped, so the menu still opens without it when errors are not
                    // reported.
                    if (Media.getState() != 1) {
                        if (GameUi.settings[19] == 1) {
                            resourceUrls.addElement(imagePath);
                            resourceErrors.addElement(Media.getError());
                        }
                        bitmap = null;
                        imagePath = null;
                    } else if (lower.endsWith(GameUi.recordNames[28])) {
                        bitmap = scaleImage(bitmap, 2);
                        imageAlign = 2;
                    } else {
                        if (bitmap.getWidth() >= GameUi.screenWidth) {
                            bitmap = scaleImage(bitmap, 1);
                        }
                        imageAlign = 1;
                    }
                }
            } else if (lower.equals(GameUi.recordNames[18])) {
                // A background pair replaces the shared background only when backgrounds are
                // enabled. backgroundChanged goes to the list so that leaving the menu can restore
                // the default.
                if (GameUi.config[5] != 0) {
                    backgroundChanged = true;
                    GameUi.setBackgroundFile(next);
                    GameUi.loadBackground(GameUi.isWide);
                }
            } else {
                keys.addElement(current);
                values.addElement(next);
            }
            index += 2;
        }

        String[] items = new String[keys.size()];
        keys.copyInto(items);
        keys.removeAllElements();
        // Any image failure replaces the whole menu with an error window, and no list is built.
        if (!resourceUrls.isEmpty()) {
            String[] urlList = new String[resourceUrls.size()];
            String[] errorList = new String[resourceErrors.size()];
            resourceUrls.copyInto(urlList);
            resourceErrors.copyInto(errorList);
            resourceUrls.removeAllElements();
            resourceErrors.removeAllElements();
            this.showErrors(path, urlList, errorList, true);
            return;
        }

        // The targets are copied in the same order as the items, so links[i] belongs to item i.
        this.links = new String[values.size()];
        values.copyInto(this.links);
        values.removeAllElements();
        System.gc();

        // The back softkey uses label 4 when there is a parent menu on the stack, and label 5 on
        // the root menu.
        this.mainMenu = new ScrollingList(title, items, GameUi.labels[this.paths.length > 1 ? 4 : 5], true, hasMenuKey, backgroundChanged, verticalAlign, horizontalAlign, this, graphics);

        if (bitmap != null) {
            this.mainMenu.setImage(bitmap, imagePath, imageAlign);
        }

        // The list is laid out 10 pixels from the left and 20 pixels narrower than the screen, so
        // a 240-pixel screen gives it a width of 220. sizeChanged, onRefresh and the other lists
        // use the same numbers.
        this.mainMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
        // savedScroll is the last visible index saved when the item was chosen. Selecting it
        // first, when it lies below the selection, and then the saved item lets the view come back
        // to where it was. For example, selection 2 with rows up to 9 visible selects 9 and then
        // 2.
        if (selectedIndex < savedScroll) {
            this.mainMenu.selectIndex(savedScroll);
        }

        this.mainMenu.selectIndex(selectedIndex);
        this.mainMenu.setAbout(isAbout);
        // The finished menu is painted into the transition snapshot first, so the animation runs
        // toward its final image. Transitions run only when the transition setting is not 0.
        if (GameUi.config[8] != 0 && transition != -1) {
            this.mainMenu.paint(TransitionScreen.createSnapshot());
            TransitionScreen.runTransition(transition, this, graphics);
        }

        // The listener is set and the list becomes current only after any transition, so input
        // cannot reach a half-shown menu.
        this.mainMenu.setListener(this);
        this.currentScreen = this.mainMenu;
        this.mainMenu.start();
    }

    /**
     * Builds and shows a text reader page. A comment page remembers its path for posting comments.
     * The saved scroll is a percentage, and 0 means the top. Unlike openMenu this does not push
     * onto the navigation stacks, because the reader sits on top of the menu that opened it.
     */
    private void openPage(String title, String path, int savedScroll, boolean commentPage, boolean votePage, int transition) {
        // The page is drawn to the back buffer in landscape for the same reason as in openMenu.
        Graphics graphics = GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics;
        this.currentScreen = null;
        // commentPath is set only for comment pages. commandAction posts comments to it and
        // reopens it after a post.
        if (commentPage) {
            this.commentPath = path;
        }

        // The page and vote flags are passed to the reader, which may read such pages differently
        // from plain files.
        LineReader source = new LineReader(path, commentPage, votePage);
        if (GameUi.settings[19] == 1 && source.getStatus() != 1) {
            String message = source.getErrorMessage();
            this.showErrors(path, null, new String[]{message}, false);
            source.close();
            return;
        }

        Vector images = new Vector();
        Vector keys = new Vector();
        Vector values = new Vector();
        Vector resourceUrls = new Vector();
        Vector resourceErrors = new Vector();
        StringBuffer document = new StringBuffer();
        boolean offersVote = false;
        boolean hasMusic = false;
        boolean backgroundChanged = false;
        boolean lazyImages = false;
        // Counts the images kept, which numbers the rewritten image markers in the text.
        int imageIndex = 0;

        while (true) {
            String line = LineReader.transform(source.readLine(), source.getMode());
            // This uses the same end rule as readLines, so an empty line before the end of the
            // source stays in the text as a blank line.
            if (source.isAtEnd() && line.length() == 0) {
                break;
            }

            String ltrimmed = line.trim().toLowerCase();
            // An image marker is a line by itself. The image path is on the following line, and
            // both lines are consumed here.
            if (ltrimmed.equals(GameUi.recordNames[27] + "]")) {
                // With images off, the path line is read and dropped, and the marker is left out
                // of the text.
                if (GameUi.config[6] == 0) {
                    source.readLine();
                    continue;
                }

                String imagePath = LineReader.transform(source.readLine(), source.getMode());
                LazyImage image = new LazyImage(imagePath);
                String resourcePath = Media.resolvePath(imagePath, GameUi.settings[28] != 0, GameUi.isWide);
                Image bitmap = Media.loadImage(resourcePath);
                // A failed image is left out of the page. Its marker line is skipped as well, so
                // the text shows no placeholder.
                if (Media.getState() != 1) {
                    if (GameUi.settings[19] == 1) {
                        resourceUrls.addElement(resourcePath);
                        resourceErrors.addElement(Media.getError());
                    }
                    continue;
                }

                try {
                    // With lazy images off, the loaded bitmap is kept in the LazyImage. With them
                    // on, the branches below set only the size, except where the image is scaled
                    // down.
                    if (GameUi.config[7] == 0) {
                        image.setImage(bitmap);
                    }

                    // Images narrower than the screen keep their size unless setting 25 asks for
                    // scaling. With lazy images only the fitted size is stored and no bitmap is
                    // kept, which leaves loading to the lazy image.
                    if (bitmap.getWidth() < GameUi.screenWidth && (GameUi.settings[25] == 0 || bitmap.getWidth() >= GameUi.screenWidth)) {
                        image.setSize(bitmap.getWidth(), bitmap.getHeight());
                    } else if (GameUi.config[7] != 0) {
                        int[] size = Media.computeFitSize(GameUi.screenWidth - 10, GameUi.screenHeight, bitmap.getWidth(), bitmap.getHeight(), 1);
                        image.setSize(size[0], size[1]);
                    } else {
                        bitmap = Media.resizeByMode(bitmap, 1, GameUi.screenWidth - 10, GameUi.screenHeight);
                        image.setImage(bitmap);
                        image.setSize(bitmap.getWidth(), bitmap.getHeight());
                    }

                    images.addElement(image);
                    // The marker is rewritten with the image's position in inlineImages, so the
                    // panel can find it. The third kept image becomes the prefix, then 2, then
                    // "]".
                    line = GameUi.recordNames[27] + Integer.toString(imageIndex) + "]";
                    ++imageIndex;
                    if (!lazyImages && GameUi.config[7] == 1) {
                        lazyImages = true;
                    }
                } catch (OutOfMemoryError error) {
                    if (GameUi.settings[19] == 1) {
                        resourceUrls.addElement(resourcePath);
                        resourceErrors.addElement(error.toString());
                    }
                    continue;
                }
            } else {
                // The line after this marker names an audio stream. The current playback position
                // is saved in startTime so that closeReader can resume the theme music at the
                // same point.
                if (ltrimmed.equals(GameUi.recordNames[21])) {
                    if (GameUi.musicOn) {
                        String stream = LineReader.transform(source.readLine(), source.getMode());
                        stream = Media.prependBase(stream, GameUi.recordNames[3]);
                        // A page reopened with its stream playing keeps the position saved
                        // before that stream started.
                        if (this.startTime == -1L) {
                            this.startTime = Media.getPosition();
                        }
                        Media.stop();
                        Media.close();
                        Media.open(stream);
                        if (Media.getState() != 1) {
                            if (GameUi.settings[19] == 1) {
                                resourceUrls.addElement(stream);
                                resourceErrors.addElement(Media.getError());
                            }
                        } else {
                            Media.start();
                        }

                        hasMusic = true;
                        continue;
                    }
                    // With the music off the stream line is still consumed so it is not shown as text.
                    source.readLine();
                    continue;
                }

                // The links marker ends the text. Every line after it is read as a label and then
                // a URL until the source ends, and all of them go to the links list.
                if (ltrimmed.equals(GameUi.recordNames[22])) {
                    do {
                        keys.addElement(LineReader.transform(source.readLine(), source.getMode()));
                        values.addElement(LineReader.transform(source.readLine(), source.getMode()));
                    } while (!source.isAtEnd());
                    break;
                }

                // The vote marker is ignored when the page's path is already in the stored
                // history. onCommand adds a path to that history after a vote succeeds.
                if (ltrimmed.equals(GameUi.recordNames[26] + "]")) {
                    Vector record;
                    if ((record = GameUi.loadHistory()) != null && record.indexOf(path) != -1) {
                        continue;
                    }
                    offersVote = true;
                    this.voteTitle = title;
                    this.votePath = path;
                    continue;
                }

                // The wallpaper line is always consumed, but it is applied only when backgrounds
                // are enabled.
                if (ltrimmed.equals(GameUi.recordNames[18])) {
                    String wallpaper = LineReader.transform(source.readLine(), source.getMode());
                    if (GameUi.config[5] != 0) {
                        backgroundChanged = true;
                        GameUi.setBackgroundFile(wallpaper);
                        GameUi.loadBackground(GameUi.isWide);
                    }
                    continue;
                }
            }

            // Lines are joined with '\r' as the separator that the panel's setText receives.
            document.append(line);
            document.append('\r');
        }

        String[] linkLabels = new String[keys.size()];
        keys.copyInto(linkLabels);
        String[] linkUrls = new String[values.size()];
        values.copyInto(linkUrls);
        LazyImage[] inlineImages = new LazyImage[images.size()];
        images.copyInto(inlineImages);
        source.close();
        // Any resource error replaces the page with a non-fatal error window, and no reader is
        // created.
        if (!resourceUrls.isEmpty()) {
            String[] urlList = new String[resourceUrls.size()];
            String[] errorList = new String[resourceErrors.size()];
            resourceUrls.copyInto(urlList);
            resourceErrors.copyInto(errorList);
            resourceUrls.removeAllElements();
            resourceErrors.removeAllElements();
            this.showErrors(path, urlList, errorList, false);
            return;
        }

        // Opening a new reader discards any saved position. capturePosition takes a new one when
        // this reader closes.
        this.savedPosition = null;
        this.reader = new ScrollingTextPanel(title, path, linkUrls, linkLabels, inlineImages, hasMusic, commentPage, votePage, offersVote, backgroundChanged, lazyImages, this, graphics);
        // The reader fills the area between the top and bottom bars. A 320-pixel screen with bars
        // of 20 and 30 pixels gives it a height of 270.
        this.reader.setBounds(0, GameUi.topBarHeight, GameUi.screenWidth, GameUi.screenHeight - (GameUi.topBarHeight + GameUi.bottomBarHeight));
        this.reader.setText(document.toString());
        // savedScroll is a percentage from getScrollPercent, used by sizeChanged, turnPage and the
        // continue entry. 0 leaves the page at the top.
        if (savedScroll != 0) {
            this.reader.scrollToPercent(savedScroll);
        }

        if (GameUi.config[8] != 0 && transition != -1) {
            this.reader.paint(TransitionScreen.createSnapshot());
            TransitionScreen.runTransition(transition, this, graphics);
        }

        this.currentScreen = this.reader;
        this.reader.setListener(this);
        this.reader.start();
        System.gc();
    }

    /**
     * Builds an error window. When failedUrls is null, the message holds the path and only the
     * first entry of errors. Otherwise it holds a header with the path, then one line per failed
     * resource with the matching entry of errors, which must be at least as long as failedUrls.
     * fatal goes to the TransitionScreen window unchanged.
     */
    private void showErrors(String path, String[] failedUrls, String[] errors, boolean fatal) {
        StringBuffer message = new StringBuffer();
        if (failedUrls == null) {
            message.append(GameUi.labels[16]);
            message.append(' ');
            message.append(path);
            if (errors != null) {
                message.append(':');
                message.append('\n');
                message.append(errors[0]);
            }
        } else {
            message.append(GameUi.labels[17]);
            message.append(' ');
            message.append(path);
            message.append(':');
            message.append('\n');

            for (int i = 0; i < failedUrls.length; ++i) {
                message.append(GameUi.labels[16]);
                message.append(' ');
                message.append(failedUrls[i]);
                if (errors[i] != null) {
                    message.append(':');
                    message.append('\n');
                    message.append(errors[i]);
                }

                message.append('\n');
            }
        }

        TransitionScreen window = new TransitionScreen(message.toString(), this, fatal);
        // The window is painted once before it becomes current, into the back buffer in landscape.
        window.paint(GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics);
        this.currentScreen = window;
        window.start();
    }

    public final KeyHandler getCurrentScreen() {
        return this.currentScreen;
    }

    public final void setCurrentScreen(KeyHandler screen) {
        this.currentScreen = screen;
    }

    public final void flushGraphics() {
        if (GameUi.isLandscape) {
            this.screenGraphics.setClip(0, 0, GameUi.screenHeight, GameUi.screenWidth);
            // In landscape all drawing goes to the back buffer at portrait size, and it is blitted
            // here rotated by TRANS_ROT90. That is why the clip swaps width and height. Every
            // other method must draw to GameUi.backGraphics while isLandscape is set, or its
            // output is overwritten here.
            this.screenGraphics.drawRegion(GameUi.backBuffer, 0, 0, GameUi.screenWidth, GameUi.screenHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        super.flushGraphics();
    }

    /**
     * A key press switches the usingKeys flag on, and a pointer press switches it off, so the flag
     * follows the last input type used.
     */
    public final void keyPressed(int code) {
        if (!GameUi.usingKeys) {
            GameUi.usingKeys = true;
        }

        if (this.currentScreen != null) {
            this.currentScreen.onKeyDown(code);
        }
    }

    public final void keyReleased(int code) {
        if (this.currentScreen != null) {
            this.currentScreen.onKeyUp(code);
        }
    }

    public final void keyRepeated(int code) {
        if (this.currentScreen != null) {
            this.currentScreen.onKeyRepeat(code);
        }
    }

    /**
     * The press point is the origin for the drag threshold in pointerDragged.
     */
    public final void pointerPressed(int x, int y) {
        this.pressX = x;
        this.pressY = y;
        // A pointer press marks touch as the last input type, the opposite of keyPressed.
        if (GameUi.usingKeys) {
            GameUi.usingKeys = false;
        }

        if (this.currentScreen != null) {
            this.currentScreen.onPointerDown(x, y);
        }
    }

    public final void pointerReleased(int x, int y) {
        this.dragging = false;
        if (this.currentScreen != null) {
            this.currentScreen.onPointerUp(x, y);
        }
    }

    /**
     * Once the drag threshold is passed, every later move is forwarded until pointerReleased clears the
     * flag.
     */
    public final void pointerDragged(int x, int y) {
        if (!this.dragging) {
            int dx = x - this.pressX;
            int dy = y - this.pressY;
            // Squared distance avoids a square root. The threshold of 100 is a 10-pixel radius. A
            // move of 6 by 8 gives exactly 100 and is still ignored, while 7 by 8 gives 113 and
            // starts the drag.
            int distanceSquared = dx * dx + dy * dy;
            if (distanceSquared > 100) {
                this.dragging = true;
            } else {
                return;
            }
        }

        if (this.currentScreen != null) {
            this.currentScreen.onPointerDrag(x, y);
        }
    }

    /**
     * Stores the new screen size and rebuilds what depends on it: the background, soft keys,
     * cursor and every list that still exists. The update happens only while the canvas is shown
     * and active.
     */
    public final void sizeChanged(int width, int height) {
        if (this.isShown() && this.active) {
            GameUi.screenWidth = width;
            GameUi.screenHeight = height;
            GameUi.reloadBackground();
            GameUi.updateSoftKeys();
            GameUi.updateCursor();
            // Here the current screen is refreshed only when it is none of the main, links or
            // confirm lists, the folder result list or the reader. Those get their own layout
            // below.
            if (this.currentScreen != null && !this.currentScreen.equals(this.mainMenu) && !this.currentScreen.equals(this.linksMenu) && !this.currentScreen.equals(this.confirmMenu) && (this.folderScreen == null || !this.currentScreen.equals(this.folderScreen.resultList)) && !this.currentScreen.equals(this.reader)) {
                this.currentScreen.refresh();
            }

            // The main menu's image is reloaded first, because its scaling depends on the new
            // width.
            if (this.mainMenu != null) {
                this.loadMenuImage(this.mainMenu);
                this.mainMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                this.mainMenu.refresh();
            }

            if (this.linksMenu != null) {
                this.linksMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                this.linksMenu.refresh();
            }

            if (this.settingsMenu != null) {
                this.settingsMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                this.settingsMenu.refresh();
            }

            if (this.confirmMenu != null) {
                this.confirmMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                this.confirmMenu.refresh();
            }

            if (this.folderScreen != null && this.folderScreen.resultList != null) {
                this.folderScreen.resultList.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                this.folderScreen.resultList.refresh();
            }

            if (this.reader != null) {
                // A reader in use cannot reflow in place. It is reopened at the same scroll
                // percentage with no transition. This reopen also clears savedPosition.
                if (!this.currentScreen.equals(this.reader)) {
                    this.reader.setBounds(0, GameUi.topBarHeight, GameUi.screenWidth, GameUi.screenHeight - (GameUi.topBarHeight + GameUi.bottomBarHeight));
                    this.reader.refresh();
                } else {
                    this.reader.stop();
                    int offset = this.reader.getScrollPercent();
                    this.openPage(this.reader.getTitle(), this.reader.getPath(), offset, this.reader.isCommentPage(), this.reader.isVotePage(), -1);
                }
            }

        }
    }

    /**
     * Shows a yes or no MessageBox and blocks in awaitResult until it is answered. The dialog is
     * current meanwhile so that keys reach it. currentScreen is left null afterwards, and the
     * caller must set the next screen. The method returns true only for result 1. When the
     * transition setting is on, the animation runs for every call.
     */
    private boolean showDialog(String message, int transition, boolean recursive) {
        Graphics graphics = GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics;
        MessageBox dialog = new MessageBox(message, true, this, graphics);
        if (GameUi.config[8] != 0) {
            dialog.paint(TransitionScreen.createSnapshot());
            TransitionScreen.runTransition(transition, this, graphics);
        }

        this.currentScreen = dialog;
        dialog.repaint();
        this.flushGraphics();
        dialog.awaitResult();
        this.currentScreen = null;
        return dialog.getResult() == 1;
    }

    /**
     * Asks whether to exit. A yes destroys the application. A no runs the reverse transition, 2
     * for a transition of 1 and 1 otherwise, and makes the main menu current again without
     * restarting it. The reverse transition paints mainMenu, so a main menu must exist when
     * transitions are on.
     */
    private void confirmExit(int transition) {
        if (this.showDialog(GameUi.labels[12], transition, true)) {
            NDGE.instance.destroyApp(true);
        } else {
            if (GameUi.config[8] != 0) {
                this.mainMenu.paint(TransitionScreen.createSnapshot());
                TransitionScreen.runTransition(transition == 1 ? 2 : 1, this, GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics);
            }

            this.currentScreen = this.mainMenu;
        }

    }

    /**
     * Only 1 gives the on label. Every other value, including unexpected ones, shows as off.
     */
    private static String onOffText(int value) {
        switch (value) {
            case 1:
                return GameUi.labels[0];
            default:
                return GameUi.labels[1];
        }
    }

    /**
     * Only 0 becomes 1. Any other value becomes 0, so a stray value such as 2 is treated as on and
     * switches to off.
     */
    private static int toggleValue(int value) {
        switch (value) {
            case 0:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Builds one row per setting, with its label and current value. The row order must match the
     * index arithmetic in onCommand's settings branch. The sound and volume rows appear only when
     * setting 18 is on, and the background row only when setting 17 is on.
     */
    private String[] buildSettingsItems() {
        Vector rows = new Vector();
        String fontLabel;
        if (GameUi.settings[18] != 0) {
            rows.addElement(GameUi.labels[20].concat(" ").concat(onOffText(GameUi.config[0])));
            rows.addElement(GameUi.labels[21].concat(" ").concat(Integer.toString(GameUi.config[1])).concat("%"));
        }

        rows.addElement(GameUi.labels[22].concat(" ").concat(onOffText(GameUi.config[2])));
        rows.addElement(GameUi.labels[23].concat(" ").concat(Integer.toString(GameUi.config[3])).concat("%"));
        // Font values 2 and 3 have their own labels. Every other value, 1 included, uses label 27.
        switch (GameUi.config[4]) {
            case 2:
                fontLabel = GameUi.labels[25];
                break;
            case 3:
                fontLabel = GameUi.labels[26];
                break;
            default:
                fontLabel = GameUi.labels[27];
        }

        rows.addElement(GameUi.labels[24].concat(" ").concat(fontLabel));
        if (GameUi.settings[17] != 0) {
            rows.addElement(GameUi.labels[29].concat(" ").concat(onOffText(GameUi.config[5])));
        }

        rows.addElement(GameUi.labels[30].concat(" ").concat(onOffText(GameUi.config[6])));
        rows.addElement(GameUi.labels[28].concat(" ").concat(onOffText(GameUi.config[7])));
        String transitionLabel;
        // Transition 0 uses label 36 and values 2 to 4 use labels 33 to 35. Every other value, 1
        // included, falls to label 32.
        switch (GameUi.config[8]) {
            case 0:
                transitionLabel = GameUi.labels[36];
                break;
            case 2:
                transitionLabel = GameUi.labels[33];
                break;
            case 3:
                transitionLabel = GameUi.labels[34];
                break;
            case 4:
                transitionLabel = GameUi.labels[35];
                break;
            default:
                transitionLabel = GameUi.labels[32];
        }

        rows.addElement(GameUi.labels[31].concat(" ").concat(transitionLabel));
        rows.addElement(GameUi.labels[37].concat(" ").concat(onOffText(GameUi.config[9])));
        rows.addElement(GameUi.labels[38].concat(" ").concat(onOffText(GameUi.config[10])));
        rows.addElement(GameUi.labels[39].concat(" ").concat(onOffText(GameUi.config[11])));
        String[] items = new String[rows.size()];
        rows.copyInto(items);
        // The Vector is emptied after copying so its references are dropped before the array is
        // returned.
        rows.removeAllElements();
        return items;
    }

    /**
     * Stores the reader's title, path, scroll percentage and page flags as strings, in the
     * order onCommand parses them back. This does nothing when saving is off, and it needs a
     * non-null reader.
     */
    private void capturePosition() {
        if (GameUi.config[11] != 0) {
            this.savedPosition = new String[]{this.reader.getTitle(), this.reader.getPath(), String.valueOf(this.reader.getScrollPercent()), String.valueOf(this.reader.isCommentPage()), String.valueOf(this.reader.isVotePage())};
        }

    }

    /**
     * Persists the saved reader position only when saving is on, and captures one first if none
     * exists yet. capturePosition reads the reader, so one must be open at that point.
     */
    public final void savePosition() {
        if (GameUi.config[11] != 0) {
            if (this.savedPosition == null) {
                this.capturePosition();
            }

            GameUi.saveStringList(this.savedPosition);
        }

    }

    /**
     * Direction 6 moves forward and 7 moves back through the current menu's entries, skipping ones
     * whose target lacks the page suffix. At either end it returns without changing anything. The
     * steps go through the menu's own targets, links, since the selected index is the menu's. The
     * current menu file is reread for the titles because the menu itself is gone while the reader
     * is open.
     */
    private void turnPage(ScrollingTextPanel panel, int direction) {
        LineReader source;
        // If the current menu's file cannot be read, the page is left as it is.
        if ((source = new LineReader(this.paths[this.paths.length - 1], false, false)).getStatus() != 1) {
            source.close();
        } else {
            Vector titleList = new Vector();
            Vector targetList = new Vector();
            String[] lines = readLines(source);
            source.close();
            splitPairs(lines, titleList, targetList);
            // Only the titles are needed. The targets come from links, whose indices match the
            // menu.
            targetList.removeAllElements();
            // The top of selectedIndices is the menu index of the page now open, pushed when it
            // was chosen or replaced by an earlier turn.
            int index = this.selectedIndices[this.selectedIndices.length - 1];

            int next;
            String link;
            do {
                switch (direction) {
                    case 6:
                        if (index >= this.links.length - 1) {
                            titleList.removeAllElements();
                            return;
                        }

                        next = index + 1;
                        break;
                    case 7:
                        if (index <= 0) {
                            titleList.removeAllElements();
                            return;
                        }

                        next = index - 1;
                        break;
                    default:
                        next = index;
                }

                link = this.links[next].toLowerCase();
                index = next;
            } while (!link.endsWith(GameUi.recordNames[7]));

            // splitPairs drops the settings and continue entries that the menu shows, so the
            // page's place in the title list is the menu's index less those before it.
            int pair = next;
            // For example, with links of page, settings and page, turning forward from index 0
            // gives a next of 2. One settings entry lies before it, so the title is read from pair
            // 1.
            for (int i = 0; i < next; i++) {
                link = this.links[i].toLowerCase().trim();
                if (link.equals(GameUi.recordNames[19]) || link.equals(GameUi.recordNames[20])) {
                    --pair;
                }
            }

            // The slide darkens the old page before it is released, so the outgoing text stays
            // visible during the fade.
            this.slideTransition(GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics);
            this.closeReader(panel);
            // The top index is replaced rather than pushed, so the next turn starts from this page
            // and goBack returns to the menu with this item selected.
            this.selectedIndices[this.selectedIndices.length - 1] = next;
            this.openPage((String) titleList.elementAt(pair), Media.prependBase(this.links[next], GameUi.recordNames[5]), 0, false, false, 1);
            titleList.removeAllElements();
        }
    }

    /**
     * Stops and releases a reader. First its position is captured for the continue entry, its own
     * background is undone, and the theme music is restored when the page had started its own
     * stream. The theme resumes at startTime, which is then reset to -1 so the next page's stream
     * saves a new position.
     */
    private void closeReader(ScrollingTextPanel panel) {
        if (panel != null) {
            panel.stop();
            this.capturePosition();
            if (panel.hasOwnBackground()) {
                GameUi.resetBackgroundFile();
                GameUi.loadBackground(GameUi.isWide);
            }

            if (GameUi.musicOn && panel.hasOwnMusic()) {
                Media.stop();
                Media.close();
                Media.open(Media.prependBase(GameUi.musicFile, GameUi.recordNames[3]));
                Media.setPosition(this.startTime);
                Media.start();
                this.startTime = -1L;
            }

            panel.release();
        }

    }

    /**
     * Darkens the content area between the bars in four frames, with fill values 0, 32, 64 and 96.
     * Each frame aims at 33 ms. If drawing took 10 ms the wait is 23 ms, and if it took 33 ms or
     * more the wait is only 5 ms. An interrupt ends the fade early, and the clip is reset to the
     * full screen either way.
     */
    private void slideTransition(Graphics graphics) {
        int height = GameUi.screenHeight - (GameUi.topBarHeight + GameUi.bottomBarHeight);
        graphics.setClip(0, GameUi.topBarHeight, GameUi.screenWidth, height);

        try {
            for (int value = 0; value < 127; value += 32) {
                long start = System.currentTimeMillis();
                Media.drawTranslucentFill(0, GameUi.topBarHeight, GameUi.screenWidth, height, value, graphics);
                this.flushGraphics();
                long elapsed = System.currentTimeMillis() - start;
                elapsed = 33L - elapsed;
                if (elapsed <= 0L) {
                    elapsed = 5L;
                }

                Thread.sleep(elapsed);
            }
        } catch (InterruptedException ignore) {
        }
        graphics.setClip(0, 0, GameUi.screenWidth, GameUi.screenHeight);
    }

    /**
     * leavingMenu means leaving a menu, which pops two stack entries: this menu's and its parent's,
     * since openMenu pushes the parent again. Leaving a reader pops one. With only one menu left,
     * going back asks to exit instead.
     */
    public final void goBack(boolean leavingMenu, boolean animated) {
        this.currentScreen = null;
        // When the stack is empty, or a menu is left with only one entry on the stack, no parent
        // exists and the exit question is asked instead.
        if (this.paths != null && (this.paths.length > 1 || !leavingMenu)) {
            // When leaving the sub menu of a root menu, paths is root then sub and count is 2, so
            // the parent is the root entry. Both entries are removed, and openMenu pushes the root
            // entry again. When leaving a reader, the top entry is the menu that opened it,
            // because readers push nothing.
            int count = leavingMenu ? 2 : 1;
            String parentTitle = this.titles[this.titles.length - count];
            String parentPath = this.paths[this.paths.length - count];
            this.paths = TransitionScreen.truncateStrings(this.paths, count);
            this.titles = TransitionScreen.truncateStrings(this.titles, count);
            boolean about = false;
            if (!leavingMenu) {
                this.closeReader(this.reader);
                this.reader = null;
            } else {
                if (this.mainMenu != null) {
                    this.mainMenu.stop();
                    // The about flag must be read before the menu is released, because the folder
                    // branch below uses it to find the folder's parent.
                    about = this.mainMenu.isAbout();
                    if (this.mainMenu.hasOwnBackground()) {
                        GameUi.resetBackgroundFile();
                        GameUi.loadBackground(GameUi.isWide);
                    }

                    this.mainMenu.release();
                    this.mainMenu = null;
                }

            }

            // When the parent is the folder screen's marker, the marker is pushed back and the
            // search form is shown again instead of a menu file. An existing FolderScreen is
            // reused, so its parent path stays as it was.
            if (parentTitle.toLowerCase().equals(GameUi.recordNames[23]) && parentPath.toLowerCase().equals(GameUi.recordNames[23])) {
                this.titles = TransitionScreen.appendString(this.titles, GameUi.recordNames[23]);
                this.paths = TransitionScreen.appendString(this.paths, GameUi.recordNames[23]);
                if (this.folderScreen == null) {
                    // The about menu's extra entry shifts the folder's parent one position further
                    // down the stack.
                    this.folderScreen = new FolderScreen(this.paths[this.paths.length - (about ? 3 : 2)]);
                }

                this.folderScreen.showSearchForm();
            } else {
                int selected = 0;
                int scroll = 0;
                // The saved selection and view belong to the parent menu being reopened, so both
                // stacks are popped by one.
                if (this.selectedIndices != null && this.scrollOffsets != null) {
                    selected = this.selectedIndices[this.selectedIndices.length - 1];
                    scroll = this.scrollOffsets[this.scrollOffsets.length - 1];
                    this.selectedIndices = TransitionScreen.truncateInts(this.selectedIndices);
                    this.scrollOffsets = TransitionScreen.truncateInts(this.scrollOffsets);
                }

                System.gc();
                // Without animation the transition is -1, which tells openMenu to skip the
                // snapshot.
                this.openMenu(parentTitle, parentPath, selected, scroll, GameUi.settings[31] == 1, animated ? 2 : -1);
            }
        } else {
            this.confirmExit(2);
        }
    }

    /**
     * Called when a list needs redrawing, for example after a display change. A change in the
     * settings list also rebuilds the main menu behind it, when there is one, because settings can
     * change the font and the background.
     */
    public final void onRefresh(ScrollingList list) {
        // The list is pointed at whichever Graphics matches the current orientation, since that
        // can change between refreshes.
        list.setGraphics(GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics);
        this.loadMenuImage(list);
        if (list.equals(this.settingsMenu) && this.mainMenu != null) {
            this.mainMenu.setGraphics(GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics);
            this.loadMenuImage(this.mainMenu);
            this.mainMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
            this.mainMenu.refresh();
        }

    }

    /**
     * Reloads the menu image for the current orientation with the same scaling rules as openMenu.
     * If the reload fails the image is removed.
     */
    private void loadMenuImage(ScrollingList menu) {
        if (menu.isImageShown()) {
            Image image = Media.loadImage(Media.resolvePath(menu.getImageCaption(), GameUi.settings[28] != 0, GameUi.isWide));
            // A null image, meaning the reload failed, removes the image from the menu.
            if (image != null) {
                switch (menu.getImageAlign()) {
                    case 1:
                        if (image.getWidth() >= GameUi.screenWidth) {
                            image = scaleImage(image, 1);
                        }
                        break;
                    case 2:
                        image = scaleImage(image, 2);
                        break;
                }

                menu.setImage(image, menu.getImageCaption(), menu.getImageAlign());
            } else {
                menu.setImage(null, null, 0);
                menu.clearImage(false);
            }
        }
    }

    /**
     * Handles list events, with action 1 for choosing an item, 2 for the back softkey and 3 for
     * the main menu's extra key. The main menu and the folder result list share the navigation
     * branch at the end. The links, settings and confirm lists each have their own branch.
     */
    public final void onCommand(ScrollingList menu, int action, int index) {
        Graphics graphics = GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics;
        if (!menu.equals(this.mainMenu) && (this.folderScreen == null || !menu.equals(this.folderScreen.resultList))) {
            if (menu.equals(this.linksMenu)) {
                String url;
                switch (action) {
                    case 1:
                        // Choosing a link opens the system text box with the URL as its text and
                        // its length as the limit. commandAction handles OK and Back and restarts
                        // the links list.
                        this.linksMenu.stop();
                        url = this.reader.getLinkUrl(index);
                        this.okCommand = new Command(GameUi.labels[11], Command.OK, 0);
                        this.backCommand = new Command(GameUi.labels[4], Command.BACK, 0);
                        this.urlBox = new TextBox(null, url, url.length(), TextField.ANY);
                        this.urlBox.addCommand(this.okCommand);
                        this.urlBox.addCommand(this.backCommand);
                        this.urlBox.setCommandListener(this);
                        NDGE.display.setCurrent(this.urlBox);
                        break;
                    // Closing the links list returns to the reader, which was stopped when the
                    // list opened. Execution then falls into the empty default case.
                    case 2:
                        this.linksMenu.stop();
                        this.linksMenu.release();
                        this.linksMenu = null;
                        this.currentScreen = null;
                        // A reader that offers a vote goes back to the confirm overlay instead of the page
                        // itself.
                        if (this.reader.isVoteOffered()) {
                            this.onPanelEvent(this.reader, 5);
                        } else {
                            if (GameUi.config[8] != 0) {
                                this.reader.paint(TransitionScreen.createSnapshot());
                                TransitionScreen.runTransition(2, this, graphics);
                            }

                            this.reader.setListener(this);
                            this.currentScreen = this.reader;
                            this.reader.start();
                        }
                    default:
                }
            } else if (menu.equals(this.settingsMenu)) {
                switch (action) {
                    case 1: {
                        // Item positions depend on which optional settings are shown.
                        int soundIndex;
                        int volumeIndex;
                        int backlightIndex;
                        if (GameUi.settings[18] == 0) {
                            volumeIndex = -1;
                            soundIndex = -1;
                            backlightIndex = 0;
                        } else {
                            // With setting 18 off, the sound and volume indices are -1 and can
                            // never match. With both optional groups on, the indices run from
                            // backlight at 2 to saving at 11. With both off, they run from
                            // backlight at 0 to saving at 9.
                            soundIndex = 0;
                            volumeIndex = 1;
                            backlightIndex = 2;
                        }

                        int brightnessIndex = backlightIndex + 1;
                        int fontIndex = brightnessIndex + 1;
                        int backgroundIndex;
                        int imageIndex;
                        if (GameUi.settings[17] == 0) {
                            backgroundIndex = -1;
                            imageIndex = fontIndex + 1;
                        } else {
                            backgroundIndex = fontIndex + 1;
                            imageIndex = backgroundIndex + 1;
                        }

                        int lazyImagesIndex = imageIndex + 1;
                        int transitionIndex = lazyImagesIndex + 1;
                        int animationIndex = transitionIndex + 1;
                        int clockIndex = animationIndex + 1;
                        int saveIndex = clockIndex + 1;
                        int value;
                        if (index == soundIndex) {
                            GameUi.config[0] = toggleValue(GameUi.config[0]);
                            GameUi.musicOn = GameUi.config[0] == 1;
                            // Turning sound off saves the theme position before closing the
                            // player. Turning it on reopens the theme at that position and clears
                            // it back to -1.
                            switch (GameUi.config[0]) {
                                case 0:
                                    this.startTime = Media.getPosition();
                                    Media.stop();
                                    Media.close();
                                    break;
                                case 1:
                                    Media.stop();
                                    Media.close();
                                    Media.open(Media.prependBase(GameUi.musicFile, GameUi.recordNames[3]));
                                    Media.setPosition(this.startTime);
                                    Media.start();
                                    this.startTime = -1L;
                                    break;
                                default:
                                    break;
                            }
                        } else if (index == volumeIndex) {
                            // Volume goes up in steps of 20 and wraps to 0 after 100. Brightness
                            // below wraps to 20 instead, so it never reaches 0.
                            value = GameUi.config[1];
                            if (value < 100) {
                                value += 20;
                            } else {
                                value = 0;
                            }

                            GameUi.config[1] = value;
                            if (GameUi.musicOn) {
                                Media.setVolume(GameUi.config[1]);
                            }
                        } else if (index == backlightIndex) {
                            // Turning the backlight option on cancels any existing timer before a
                            // new BacklightTimer is created. Turning it off only cancels the
                            // timer.
                            if (GameUi.config[2] == 0) {
                                GameUi.config[2] = 1;
                                if (BacklightTimer.timer != null) {
                                    BacklightTimer.timer.cancel();
                                }

                                new BacklightTimer();
                            } else {
                                GameUi.config[2] = 0;
                                if (BacklightTimer.timer != null) {
                                    BacklightTimer.timer.cancel();
                                }
                            }
                        } else if (index == brightnessIndex) {
                            value = GameUi.config[3];
                            if (value < 100) {
                                value += 20;
                            } else {
                                value = 20;
                            }

                            GameUi.config[3] = value;
                        } else if (index == backgroundIndex) {
                            GameUi.config[5] = toggleValue(GameUi.config[5]);
                            switch (GameUi.config[5]) {
                                case 0:
                                    // Turning backgrounds off drops the loaded image. Turning them
                                    // on loads it again for the current orientation.
                                    GameUi.backgroundImage = null;
                                    break;
                                case 1:
                                    GameUi.loadBackground(GameUi.isWide);
                                    break;
                                default:
                                    break;
                            }
                        } else if (index == imageIndex) {
                            GameUi.config[6] = toggleValue(GameUi.config[6]);
                        } else if (index == lazyImagesIndex) {
                            GameUi.config[7] = toggleValue(GameUi.config[7]);
                        } else if (index == fontIndex) {
                            // Font size cycles 1, 2, 3, 1 through small, medium and large. The
                            // page line height is taken from the new font so that pages lay out
                            // with it.
                            if (GameUi.config[4] < 3) {
                                GameUi.config[4]++;
                            } else {
                                GameUi.config[4] = 1;
                            }

                            switch (GameUi.config[4]) {
                                case 1:
                                    GameUi.fontPage = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                    break;
                                case 2:
                                    GameUi.fontPage = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                                    break;
                                case 3:
                                    GameUi.fontPage = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                                    break;
                                default:
                                    break;
                            }

                            GameUi.pageLineHeight = GameUi.fontPage.getHeight();
                        } else if (index == transitionIndex) {
                            // The transition style cycles 0 to 4 and back to 0. At 0 the stored
                            // snapshot is cleared, since no transition will use it.
                            value = GameUi.config[8];
                            if (value < 4) {
                                ++value;
                            } else {
                                value = 0;
                            }

                            GameUi.config[8] = value;
                            TransitionScreen.setTransition(GameUi.config[8]);
                            if (GameUi.config[8] == 0) {
                                TransitionScreen.clearSnapshot();
                            }
                        } else if (index == animationIndex) {
                            GameUi.config[9] = toggleValue(GameUi.config[9]);
                        } else if (index == clockIndex) {
                            GameUi.config[10] = toggleValue(GameUi.config[10]);
                        } else if (index == saveIndex) {
                            GameUi.config[11] = toggleValue(GameUi.config[11]);
                            // Turning saving off erases both the stored list and the position in
                            // memory, so openMenu hides the continue entry.
                            if (GameUi.config[11] == 0) {
                                GameUi.clearStringList();
                                this.savedPosition = null;
                            }
                        }

                        // The rows are rebuilt so that each label shows its new value. Settings
                        // are written to storage only when the list is closed.
                        this.settingsMenu.setItems(this.buildSettingsItems());
                        break;
                    }
                    case 2:
                        this.settingsMenu.stop();
                        this.settingsMenu.release();
                        this.settingsMenu = null;
                        this.currentScreen = null;
                        // Settings are saved when the list closes. goBack then pops the settings
                        // marker together with the parent menu's entry, and openMenu reopens that
                        // menu.
                        GameUi.saveSettings();
                        this.goBack(true, true);
                        break;
                    default:
                        break;
                }
            } else if (menu.equals(this.confirmMenu)) {
                switch (action) {
                    case 1:
                        switch (index) {
                            case 0:
                                // The confirm menu is closed by calling this handler again with
                                // action 2. The pending values are cleared only when adding the name
                                // succeeds.
                                if (NetworkClient.addName(this.voteTitle)) {
                                    // After a successful vote the path goes into the history that
                                    // openPage checks, and the panel's vote offer is cleared.
                                    GameUi.appendHistory(this.votePath);
                                    this.reader.resetVoteOffered(false);
                                    this.onCommand(this.confirmMenu, 2, 0);
                                    this.votePath = null;
                                    this.voteTitle = null;
                                    return;
                                }

                                return;
                            case 1:
                                this.confirmMenu.stop();
                                this.confirmMenu = null;
                                this.currentScreen = null;
                                // Falls through to return after the links list is opened.
                                this.onPanelEvent(this.reader, 3);
                            default:
                                return;
                        }
                    default:
                        break;
                    case 2:
                        this.confirmMenu.stop();
                        this.confirmMenu.release();
                        this.confirmMenu = null;
                        this.currentScreen = null;
                        if (GameUi.config[8] != 0) {
                            this.reader.paint(TransitionScreen.createSnapshot());
                            TransitionScreen.runTransition(2, this, graphics);
                        }

                        this.reader.setListener(this);
                        this.currentScreen = this.reader;
                        this.reader.start();
                }
            }
        } else {
            String url;
            switch (action) {
                case 1: {
                    String title = menu.getSelectedItem();
                    // Folder results use the folder's own URL array. Main menu items use links.
                    url = this.folderScreen != null && menu.equals(this.folderScreen.resultList) ? this.folderScreen.resultUrls[index] : this.links[index];
                    String lower = url.toLowerCase();
                    // Only main menu selections push a selection and view, because goBack pops
                    // them only when it rebuilds a menu.
                    if (this.folderScreen == null || !menu.equals(this.folderScreen.resultList)) {
                        this.selectedIndices = TransitionScreen.appendInt(this.selectedIndices, index);
                        this.scrollOffsets = TransitionScreen.appendInt(this.scrollOffsets, menu.getLastVisibleIndex());
                    }

                    // A target with the menu suffix opens a sub menu, resolved against base
                    // recordNames[4]. openMenu pushes the new entry.
                    if (lower.endsWith(GameUi.recordNames[6])) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        this.openMenu(title, Media.prependBase(url, GameUi.recordNames[4]), 0, 0, GameUi.settings[31] == 1, 1);
                    } else if (lower.endsWith(GameUi.recordNames[7])) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        this.mainMenu = null;
                        this.slideTransition(graphics);
                        this.openPage(title, Media.prependBase(url, GameUi.recordNames[5]), 0, false, false, 1);
                    } else if (lower.trim().equals(GameUi.recordNames[24])) {
                        this.confirmExit(1);
                    } else if (lower.startsWith(GameUi.recordNames[25])) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        this.mainMenu = null;
                        this.slideTransition(graphics);
                        // A comment target carries its path inside the prefix. Everything from
                        // index 9 up to the last ']' is opened as a comment page.
                        this.openPage(title, url.substring(9, url.lastIndexOf(']')), 0, true, false, 1);
                    } else if (lower.startsWith(GameUi.recordNames[26])) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        this.mainMenu = null;
                        this.slideTransition(graphics);
                        // The same cut as the comment case, but starting at index 6. The offset
                        // must match the length of the prefix tested just above, and the result is
                        // opened as a vote page instead of a comment page.
                        this.openPage(title, url.substring(6, url.lastIndexOf(']')), 0, false, true, 1);
                    } else if (lower.trim().equals(GameUi.recordNames[19])) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        this.currentScreen = null;
                        this.mainMenu = null;
                        // Settings push a marker entry onto the stacks rather than a file, so that
                        // goBack can pop it together with the parent menu.
                        this.titles = TransitionScreen.appendString(this.titles, GameUi.recordNames[19]);
                        this.paths = TransitionScreen.appendString(this.paths, GameUi.recordNames[19]);
                        System.gc();
                        // The settings list has no menu key and no background of its own. Its
                        // alignment comes from settings 21 and 22, as with the other lists this
                        // class creates.
                        this.settingsMenu = new ScrollingList(GameUi.labels[8], this.buildSettingsItems(), GameUi.labels[4], false, false, false, GameUi.settings[21], GameUi.settings[22], this, graphics);
                        this.settingsMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                        if (GameUi.config[8] != 0) {
                            this.settingsMenu.paint(TransitionScreen.createSnapshot());
                            TransitionScreen.runTransition(1, this, graphics);
                        }

                        this.settingsMenu.setListener(this);
                        this.currentScreen = this.settingsMenu;
                        this.settingsMenu.start();
                    } else if (lower.trim().equals(GameUi.recordNames[23])) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        // The folder marker is pushed so that goBack can detect it and show the
                        // search form again.
                        this.titles = TransitionScreen.appendString(this.titles, GameUi.recordNames[23]);
                        this.paths = TransitionScreen.appendString(this.paths, GameUi.recordNames[23]);
                        this.currentScreen = null;
                        this.mainMenu = null;
                        System.gc();
                        this.folderScreen = new FolderScreen(this.paths[this.paths.length - (menu.isAbout() ? 3 : 2)]);
                        this.folderScreen.showSearchForm();
                    } else if (lower.trim().equals(GameUi.recordNames[20]) && this.savedPosition != null) {
                        menu.stop();
                        if (menu.hasOwnBackground()) {
                            GameUi.resetBackgroundFile();
                            GameUi.loadBackground(GameUi.isWide);
                        }

                        menu.release();
                        this.mainMenu = null;
                        this.slideTransition(graphics);
                        // This restores the saved reader state in the order capturePosition wrote
                        // it: title, path, scroll, comment page flag and vote page flag.
                        this.openPage(this.savedPosition[0], this.savedPosition[1], Integer.parseInt(this.savedPosition[2]), this.savedPosition[3].equalsIgnoreCase("true"), this.savedPosition[4].equalsIgnoreCase("true"), 1);
                    }
                    break;
                }
                case 2:
                    this.goBack(true, true);
                    break;
                case 3:
                    // The extra key pushes the selection like an item choice does, so that leaving
                    // the about page restores the menu.
                    this.selectedIndices = TransitionScreen.appendInt(this.selectedIndices, index);
                    this.scrollOffsets = TransitionScreen.appendInt(this.scrollOffsets, menu.getLastVisibleIndex());
                    menu.stop();
                    // This opens the special page that openMenu redirects to GameUi.aboutPath.
                    this.openMenu(GameUi.labels[7], GameUi.recordNames[13], 0, 0, false, 1);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Handles reader events. Action 1 goes back, 2 toggles auto-scroll after a dialog, 3 lists
     * links, 4 opens the comment form, 5 shows the vote menu, and 6 and 7 turn to the next or
     * previous page.
     */
    public final void onPanelEvent(ScrollingTextPanel panel, int action) {
        Graphics graphics = GameUi.isLandscape ? GameUi.backGraphics : this.screenGraphics;
        switch (action) {
            case 1:
                this.goBack(false, true);
                break;
            case 2:
                // The dialog text depends on whether auto-scroll is on now. The panel state
                // changes only when the user confirms.
                boolean scrolling = this.showDialog(this.reader.isAutoScroll() ? GameUi.labels[13] : GameUi.labels[14], 1, true);
                if (scrolling) {
                    this.reader.setAutoScroll(!this.reader.isAutoScroll());
                }

                if (GameUi.config[8] != 0) {
                    this.reader.paint(TransitionScreen.createSnapshot());
                    TransitionScreen.runTransition(2, this, graphics);
                }

                this.currentScreen = this.reader;
                break;
            case 3:
                this.reader.stop();
                this.linksMenu = new ScrollingList(GameUi.labels[9], panel.getLinkLabels(), GameUi.labels[4], false, false, false, GameUi.settings[21], GameUi.settings[22], this, graphics);
                this.linksMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                if (GameUi.config[8] != 0) {
                    this.linksMenu.paint(TransitionScreen.createSnapshot());
                    TransitionScreen.runTransition(1, this, graphics);
                }

                this.linksMenu.setListener(this);
                this.currentScreen = this.linksMenu;
                this.linksMenu.start();
                break;
            case 4:
                this.reader.stop();
                this.replyIndex = -1;
                // The comment form replaces the canvas on the display. Its name field starts with
                // the saved user name and holds up to 25 characters, and the message holds up to
                // 500. replyIndex is reset because the form is new.
                this.commentForm = new Form(GameUi.labels[40]);
                this.okCommand = new Command(GameUi.labels[41], Command.OK, 0);
                this.backCommand = new Command(GameUi.labels[4], Command.BACK, 0);
                this.nameField = new TextField(GameUi.labels[42], GameUi.userName, 25, TextField.ANY);
                this.messageField = new TextField(GameUi.labels[43], new String(), 500, TextField.ANY);
                this.commentForm.addCommand(this.okCommand);
                this.commentForm.addCommand(this.backCommand);
                this.commentForm.append(this.nameField);
                this.commentForm.append(this.messageField);
                this.commentForm.setCommandListener(this);
                NDGE.display.setCurrent(this.commentForm);
                break;
            case 5:
                this.reader.stop();
                // The vote entry is always first and the links entry second, when the page has
                // links. onCommand's confirm branch relies on indices 0 and 1 in this order.
                String[] entries = new String[]{GameUi.labels[10]};
                if (panel.hasLinks()) {
                    entries = new String[]{GameUi.labels[10], GameUi.labels[9]};
                }

                this.confirmMenu = new ScrollingList(GameUi.labels[7], entries, GameUi.labels[4], false, false, false, GameUi.settings[21], GameUi.settings[22], this, graphics);
                this.confirmMenu.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
                if (GameUi.config[8] != 0) {
                    this.confirmMenu.paint(TransitionScreen.createSnapshot());
                    // The transition direction depends on whether a screen was active. When coming
                    // from the links list it was cleared first.
                    TransitionScreen.runTransition(this.currentScreen == null ? 2 : 1, this, graphics);
                }

                this.confirmMenu.setListener(this);
                this.currentScreen = this.confirmMenu;
                this.confirmMenu.start();
                break;
            case 6:
            case 7:
                this.turnPage(this.reader, action);
                break;
            default:
        }

    }

    public final void commandAction(Command command, Displayable screen) {
        String result;
        if (screen.equals(this.urlBox)) {
            if (command.equals(this.okCommand)) {
                try {
                    // OK passes the text to the platform only when it starts with recordNames[8].
                    // Other text is ignored, and a failed request leaves the text box shown.
                    if (this.urlBox.getString().toLowerCase().startsWith(GameUi.recordNames[8])) {
                        NDGE.instance.platformRequest(this.urlBox.getString());
                    }
                } catch (ConnectionNotFoundException ignore) {
                }
            } else if (command.equals(this.backCommand)) {
                // Back returns the display to the canvas and restarts the links list that was
                // stopped when the box opened. active is false during the switch, so sizeChanged
                // does nothing until it is restored.
                this.active = false;
                NDGE.display.setCurrent(this);
                this.linksMenu.start();
                this.active = true;
                this.backCommand = null;
                this.okCommand = null;
                this.urlBox = null;
            }
        } else if (screen.equals(this.commentForm)) {
            if (command.equals(this.okCommand)) {
                // Posting needs both a name and a message. If either is empty, OK does nothing.
                if (this.nameField.getString().length() > 0 && this.messageField.getString().length() > 0) {
                    if (this.replyIndex != -1) {
                        this.commentForm.delete(this.replyIndex);
                        this.replyIndex = -1;
                    }

                    // Both commands are removed while the post runs, so the form cannot be
                    // submitted twice.
                    this.commentForm.removeCommand(this.okCommand);
                    this.commentForm.removeCommand(this.backCommand);
                    // A changed name is stored right away, so the next form starts with it.
                    if (!GameUi.userName.equals(this.nameField.getString())) {
                        GameUi.userName = this.nameField.getString();
                        GameUi.saveSettings();
                    }

                    // A non-null result is a server reply. It is decoded and shown in the form,
                    // and only Back is added again, so the form can then only be left. A null
                    // result means the post went through.
                    if ((result = NetworkClient.postComment(this.commentPath, this.nameField.getString(), this.messageField.getString())) != null) {
                        if (this.replyIndex != -1) {
                            this.commentForm.delete(this.replyIndex);
                        }

                        this.replyIndex = this.commentForm.append(Cipher.decode(result, 2));
                        this.commentForm.addCommand(this.backCommand);
                    } else {
                        // The comment page is reread without a transition, so it includes the new
                        // comment. The display then returns to the canvas, and the form's fields
                        // are dropped.
                        this.openPage(this.reader.getTitle(), this.commentPath, 0, true, false, -1);
                        NDGE.display.setCurrent(this);
                        this.replyIndex = -1;
                        this.commentForm = null;
                        this.nameField = null;
                        this.messageField = null;
                        this.backCommand = null;
                        this.okCommand = null;
                    }
                }
            } else if (command.equals(this.backCommand)) {
                // Back also stores a changed name before it leaves the form. It then restarts the
                // reader that was stopped when the form opened.
                if (!GameUi.userName.equals(this.nameField.getString())) {
                    GameUi.userName = this.nameField.getString();
                    GameUi.saveSettings();
                }

                this.active = false;
                NDGE.display.setCurrent(this);
                this.active = true;
                this.reader.start();
                this.replyIndex = -1;
                this.commentForm = null;
                this.nameField = null;
                this.messageField = null;
                this.backCommand = null;
                this.okCommand = null;
            }

        }
    }
}
