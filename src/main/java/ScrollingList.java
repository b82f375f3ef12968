/*
 * Keeps a selection index and a first-visible-row index over an array of strings, and draws them
 * between the title and footer bars with a cursor, an optional image above and a progress bar.
 * layout must run before start or paint, because it sets the list rectangle, the row count and the
 * overflow flags. The input callbacks only record what to do; the thread that start launches
 * applies one queued move per frame, with stepwise animations when GameUi.config[9] is nonzero,
 * then paints, scrolls the selected item's text if it is too wide, and passes any queued command
 * to the listener. Dragging moves the view directly through topIndex and pixelOffset without
 * changing the selection. stop ends the loop at its next check, and release drops the data
 * afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A scrollable, paged list widget: renders items (and an optional image) with a
 * selection cursor, handles keypad/pointer input, runs its own repaint thread,
 * and supports smooth page-scroll animations.
 */
public final class ScrollingList
    implements KeyHandler, Runnable
{
    /**
     * Owned list state is read and written by the repaint thread that start begins and by the
     * input callbacks, with no locking; fields such as pendingMove and pendingAction act as
     * one-slot mailboxes from input to the thread.
     */
    private final GameCanvas canvas;
    /**
     * Only reported through hasOwnBackground; paint draws the shared GameUi background whatever
     * this holds.
     */
    private final boolean ownBackground;
    private ListListener listener;

    /**
     * run paints only while this is true; rotate and onPointerUp clear it while they repaint from
     * their own thread, so run skips painting if it checks during that time.
     */
    private boolean canDraw;
    private final boolean cancelable;
    /**
     * Total pixel height of all rows, fixed in the constructor from the item count, for example 12
     * items at a cursorHeight of 20 give 240.
     */
    private final int contentHeight;
    private String[] items;
    private String title;
    /**
     * title passed through GameUi.fitText; refresh recomputes it, so it follows orientation
     * changes.
     */
    private String wrappedTitle;
    private String footer;
    private Image image;
    private String imageCaption;
    /**
     * left, top, width and viewHeight are the list rectangle in pixels, all set by layout;
     * imageAlign is only stored and returned.
     */
    private int imageAlign, left, top, width, viewHeight;
    private Graphics graphics;
    private boolean hasMenuKey;
    private boolean running;
    /**
     * Whether the cursor and the selected colour are drawn. Keys turn it on, pointer down and drag
     * turn it off, and run turns it back on after a 250 ms touch hold.
     */
    private boolean highlight;
    private final int verticalAlign, horizontalAlign;
    /**
     * One flag per item, true when its text does not fit between the paddings; such items are
     * drawn left-aligned, and the selected one scrolls sideways.
     */
    private boolean[] overflows;
    /**
     * pendingMove codes: 1 one step up, 2 one step down, 3 page up, 4 page down. pendingAction
     * codes: 1 select, 2 right soft key, 3 left soft key, all handed to the listener from run.
     */
    private int visibleCount, topIndex, selected, pendingKey,
        animOffset, pageOffset, pendingAction, pendingMove, lastInputTime,
        pixelOffset, dragStart, marqueeX, marqueeStart, marqueeSpeed,
        marqueeWidth;
    /**
     * scrollable is set by layout when the rows are taller than the view. busy is true while run
     * applies a move, and during it the number-key shortcuts are ignored. about is only stored and
     * returned.
     */
    private boolean marqueeWaiting, scrollable, imageShown, about,
        busy, dragging;
    /**
     * paddingLeft and paddingRight come from the GameUi marker size in layout. lastTouchTime is
     * nonzero only from a pointer press on the list until the next release or drag.
     */
    private int paddingLeft, paddingRight, lastTouchTime;

    /**
     * Only stores the arguments; nothing is laid out or drawn until layout and start are called.
     * items must not be null, because its length is read here.
     */
    public ScrollingList
    (
        String title,
        String[] items,
        String footer,
        boolean cancelable,
        boolean hasMenuKey,
        boolean ownBackground,
        int verticalAlign,
        int horizontalAlign,
        GameCanvas canvas,
        Graphics graphics
    )
    {
        this.title = title;
        wrappedTitle = GameUi.fitText(title);
        this.items = items;
        this.footer = footer;
        this.canvas = canvas;
        this.graphics = graphics;
        this.cancelable = cancelable;
        this.hasMenuKey = hasMenuKey;
        this.ownBackground = ownBackground;
        this.verticalAlign = verticalAlign;
        this.horizontalAlign = horizontalAlign;
        // Starts highlighted only when GameUi reports key input in use; start reads the flag
        // again.
        highlight = GameUi.usingKeys;
        contentHeight = items.length * GameUi.cursorHeight;
        selected = 0;
        topIndex = 0;
        image = null;
        imageCaption = null;
        imageAlign = 0;
        imageShown = false;
        busy = false;
        about = false;
        // Zeroes the scroll offsets, drag state and input mailboxes; selected and topIndex are set
        // just above.
        resetState();
    }

    /**
     * Shows an image above the list, with a caption and an alignment value.
     */
    public final void setImage(Image image, String caption, int alignment)
    {
        // layout reserves room for the image plus one line of text above the list, so this belongs
        // before layout.
        this.image = image;
        imageShown = true;
        imageCaption = caption;
        imageAlign = alignment;
    }

    /**
     * Clears scroll offsets, drag state and all pending input; selected and topIndex are left as
     * they are.
     */
    private void resetState()
    {
        dragStart = 0;
        pixelOffset = 0;
        pendingMove = 0;
        pendingAction = 0;
        pageOffset = 0;
        animOffset = 0;
        pendingKey = 0;
        dragging = false;
    }

    /**
     * Restarts the sideways scroll of the selected text at the left padding, moving 2 px left per
     * frame once a one-second wait is over. A fitting item gets a width of 0. Needs overflows
     * built by layout and selected inside items.
     */
    private void startMarquee()
    {
        marqueeStart = (int) System.currentTimeMillis();
        marqueeX = left + paddingLeft;
        marqueeSpeed = -2;
        if (overflows[selected])
            marqueeWidth = GameUi.fontDefault.stringWidth(items[selected]);
        else
            marqueeWidth = 0;
        marqueeWaiting = true;
    }

    /**
     * An item overflows when its width exceeds width minus both paddings, or when the space left
     * beside it is less than twice paddingLeft. With width 200, paddingLeft 8 and paddingRight 6,
     * the available space is 186: a 190 px string overflows, and a 186 px string overflows too,
     * because 200 - 186 = 14 is less than 16.
     */
    private void measureItems()
    {
        final int count = this.items.length;
        final int inset = paddingLeft + paddingRight;
        final int available = width - inset;
        final int margins = (paddingLeft << 1);
        overflows = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            final int stringWidth =
                GameUi.fontDefault.stringWidth(items[i]);
            overflows[i] =
                (stringWidth > available) ||
                ((width - stringWidth) < margins);
        }
    }

    /**
     * Each call starts a new thread running run; layout must have run first, because startMarquee
     * reads overflows and paddingLeft.
     */
    public final void start()
    {
        running = true;
        canDraw = true;
        highlight = GameUi.usingKeys;
        startMarquee();
        new Thread(this).start();
    }
    /**
     * The loop finishes its current frame, including any listener call, before it sees the flag;
     * the thread is not joined.
     */
    public final void stop()
    {
        running = false;
    }
    /**
     * run and paint read items and the other fields nulled here on every frame, so stop belongs
     * before this.
     */
    public final void release()
    {
        title = null;
        wrappedTitle = null;
        items = null;
        image = null;
        imageCaption = null;
        footer = null;
        resetState();
    }

    /**
     * Places the list in the area between the bars, below the image when one is shown. Must run
     * before start because it builds overflows.
     */
    public final void layout(int ignored, int width, int height)
    {
        // The first argument is not used; left is fixed at 10, which fits rotate passing a width
        // of screen width minus 20.
        left = 10;
        this.width = width;
        if (!imageShown)
        {
            // A short list is centred vertically unless verticalAlign is 2, which always pins it
            // under the top bar.
            if ((contentHeight < height - (GameUi.topBarHeight +
                                           GameUi.bottomBarHeight)) &&
                verticalAlign != 2)
            {
                top = height / 2 - contentHeight / 2;
                viewHeight = contentHeight;
            }
            else
            {
                // Otherwise the view fills the space between the bars, and with verticalAlign 2 it
                // shrinks to the rows when they are shorter.
                top = GameUi.topBarHeight;
                viewHeight = height - (GameUi.topBarHeight +
                                       GameUi.bottomBarHeight);
                if ((verticalAlign == 2) && (contentHeight < viewHeight))
                    viewHeight = contentHeight;
            }
        }
        else
        {
            // When the image leaves less than one row below it, the image is replaced by
            // Media.resizeByMode for a box of the full width and the height left after the bars,
            // the caption line and one row.
            if ((height - (GameUi.topBarHeight +
                           GameUi.bottomBarHeight +
                           image.getHeight() +
                           GameUi.lineHeight))
                < GameUi.cursorHeight)
                image = Media.resizeByMode
                    (image, 2,
                     width,
                     height
                     -
                     (GameUi.topBarHeight +
                      GameUi.bottomBarHeight +
                      GameUi.lineHeight +
                      GameUi.cursorHeight));

            // Same centring as above, measured in the space below the image and its caption line.
            if ((contentHeight < height - (GameUi.topBarHeight +
                                           GameUi.bottomBarHeight +
                                           image.getHeight() +
                                           GameUi.lineHeight)) &&
                verticalAlign != 2)
            {
                // Example: height 320, bars of 30 each, image 80, lineHeight 16 leave 164 px;
                // contentHeight 60 gives top = 30 + 80 + 16 + (82 - 30) = 178.
                top =
                    GameUi.topBarHeight +
                    image.getHeight() +
                    GameUi.lineHeight +
                    ((height -
                      (GameUi.topBarHeight +
                       GameUi.bottomBarHeight +
                       image.getHeight() +
                       GameUi.lineHeight)) / 2 -
                     (contentHeight / 2));
                viewHeight = contentHeight;
            }
            else
            {
                top =
                    GameUi.topBarHeight +
                    image.getHeight() +
                    GameUi.lineHeight;
                viewHeight =
                    height -
                    (GameUi.topBarHeight +
                     GameUi.bottomBarHeight +
                     image.getHeight() +
                     GameUi.lineHeight);
                if ((verticalAlign == 2) && (contentHeight < viewHeight))
                    viewHeight = contentHeight;
            }
        }
        // Only whole rows count: viewHeight 250 and cursorHeight 24 give 10 visible rows with 10
        // px to spare.
        visibleCount = viewHeight / GameUi.cursorHeight;
        scrollable = contentHeight > viewHeight;
        if (scrollable)
        {
            // The progress bar sits 4 px from the right screen edge alongside the view;
            // lastInputTime is set so it shows for the first second.
            TransitionScreen.initProgressBar
                (GameUi.screenWidth - 4,
                 top, viewHeight, visibleCount, visibleCount, items.length);
            lastInputTime = (int) System.currentTimeMillis();
        }
        // measureItems reads these paddings, so they are set just before it.
        paddingLeft = GameUi.markerWidth;
        paddingRight = GameUi.markerHeight;
        measureItems();
    }

    /**
     * run, paint and the animations all draw on this context.
     */
    public final void setGraphics(Graphics newGraphics)
    {
        this.graphics = newGraphics;
    }

    /**
     * Remeasures and restarts the marquee only; selected, topIndex, contentHeight and visibleCount
     * are kept, so they index the new array as they stand.
     */
    public final void setItems(String[] items)
    {
        this.items = items; measureItems();
        startMarquee();
    }

    /**
     * The cursor row's y is top - pixelOffset + (selected - topIndex) * cursorHeight + animOffset:
     * top 60, pixelOffset 5, selected 4 and topIndex 2 with cursorHeight 24 give 103. settings[20]
     * equal to 0 selects a filled, outlined rounded rectangle with corner size settings[16]; any
     * other value draws GameUi.cursorImage.
     */
    private void drawHighlight(Graphics ig)
    {
        if (!highlight) return;
        final int hiY = top -
            pixelOffset +
            ((selected - topIndex) * GameUi.cursorHeight) +
            animOffset;
        if (GameUi.settings[20] == 0)
        {
            ig.setColor(GameUi.settings[8]);
            ig.fillRoundRect
                (left, hiY, width, GameUi.cursorHeight,
                 GameUi.settings[16],
                 GameUi.settings[16]);
            ig.setColor(GameUi.settings[9]);
            ig.drawRoundRect
                (left, hiY, width - 1, GameUi.cursorHeight - 1,
                 GameUi.settings[16],
                 GameUi.settings[16]);
        }
        else
            ig.drawImage
                (GameUi.cursorImage, left, hiY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawItems(Graphics ig)
    {
        final int centerX = left + width / 2;
        // Centres a text line in a row: cursorHeight 24 and lineHeight 16 give 4 px above the
        // text.
        final int padding = GameUi.cursorHeight / 2 - GameUi.lineHeight / 2;
        int startIndex = topIndex;
        int baseY = top + pageOffset - pixelOffset;
        // When rows are hidden above, drawing starts one row earlier so a row partly pulled in by
        // pixelOffset or pageOffset is drawn too.
        if (startIndex > 0 ) {baseY -= GameUi.cursorHeight; startIndex--;}
        ig.setColor(GameUi.settings[1]);
        // Text is clipped to the list between the paddings, so long items are cut at the markers.
        ig.setClip(left + paddingLeft, top,
                       width - (paddingLeft + paddingRight), viewHeight);
        for (int i = startIndex; i < items.length; i++)
        {
            // Only the highlighted selected row uses settings[2]; the colour goes back to
            // settings[1] for the following rows.
            if ((i == selected) && highlight)
            {
                ig.setColor(GameUi.settings[2]);
                if (overflows[i] ||
                    (horizontalAlign == 1))
                {
                    ig.drawString
                        (items[i], left + paddingLeft, baseY + padding,
                         Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    ig.drawString
                        (items[i], centerX, baseY + padding,
                         Graphics.TOP | Graphics.HCENTER);
                }
                ig.setColor(GameUi.settings[1]);
            }
            else if (overflows[i] ||
                     (horizontalAlign == 1))
            {
                ig.drawString
                    (items[i], left + paddingLeft, baseY + padding,
                     Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                ig.drawString
                    (items[i], centerX, baseY + padding,
                     Graphics.TOP | Graphics.HCENTER);
            }
            baseY += GameUi.cursorHeight;
            // Stops once the next row starts below the view, so at most one partial row is drawn
            // past the bottom.
            if (baseY > top + viewHeight) break;
        }
        // Later drawing in paint and run expects the full-screen clip.
        ig.setClip(0, 0, GameUi.screenWidth, GameUi.screenHeight);
    }

    /**
     * Draws background, then frame, cursor, rows, image and progress bar, in that order so each is
     * painted over the one before. The Menu label shows only while hasMenuKey is set. The position
     * given to drawFrame counts a partly scrolled-off top row as passed: topIndex 3 with
     * pixelOffset 7 gives 4.
     */
    public final void paint(Graphics ig)
    {
        GameUi.drawBackground(ig);
        GameUi.drawFrame
            (wrappedTitle, hasMenuKey ? GameUi.labels[7] :
             new String(),
             footer, contentHeight,
             viewHeight, visibleCount,
             topIndex + ((pixelOffset == 0) ? 0 : 1), ig);
        ig.setClip(left, top, width, viewHeight);
        drawHighlight(ig);
        drawItems(ig);
        // The image is centred across the list and in the band of image height plus one line under
        // the top bar that layout keeps free.
        if (imageShown)
            ig.drawImage
                (image, left + width / 2,
                 GameUi.topBarHeight + (image.getHeight() / 2) +
                 (GameUi.lineHeight / 2),
                 Graphics.VCENTER | Graphics.HCENTER);
        // The bar shows only within one second of the latest input recorded in lastInputTime.
        if (scrollable)
            if ((int) System.currentTimeMillis() - lastInputTime < 1000)
                TransitionScreen.drawProgressBar(ig);
    }

    /**
     * Steps one row at a time through moveDown or moveUp, so topIndex follows the cursor as with
     * keys: from 2 to 5 takes three moveDown calls.
     */
    public final void selectIndex(int index)
    {
        if (index > selected)
        {
            for (int i = selected; i < index; i++) moveDown();
        }
        else if (index != selected)
        {
            for (int i = selected; i > index; i--) moveUp();
        }
    }

    /**
     * At the first row the cursor wraps to the last, and if the list scrolls, topIndex becomes
     * length - visibleCount so the last row sits at the bottom: 20 items with 8 visible give 12.
     * Otherwise topIndex drops only when the cursor goes above it.
     */
    private void moveUp()
    {
        if (selected > 0)
        {
            selected--;
            if ((selected == (topIndex - 1)) &&
                (contentHeight > viewHeight))
                topIndex--;
        }
        else
        {
            selected = items.length - 1;
            if (contentHeight > viewHeight)
                topIndex = (items.length - 1) - (visibleCount - 1);
        }
    }

    /**
     * topIndex rises when the new row's bottom would pass the view: cursorHeight 24, viewHeight
     * 200, topIndex 0 and selected 8 give 216 > 200, so topIndex becomes 1. From the last row both
     * indexes wrap to 0.
     */
    private void moveDown()
    {
        if (selected < items.length - 1)
        {
            selected++;
            if (contentHeight > viewHeight)
                if (((selected - topIndex) * GameUi.cursorHeight) +
                    GameUi.cursorHeight > viewHeight) topIndex++;
        }
        else
        {
            topIndex = 0;
            selected = 0;
        }
    }

    /**
     * Plays the step before the caller changes selected; with GameUi.config[9] at 0 it only clears
     * the offsets. repaintAll shifts the whole list by pageOffset with full repaints; otherwise
     * the cursor slides by animOffset inside a two-row clip. The step is a third of a row, or half
     * when that is under 4 or repaintAll: cursorHeight 24 gives frames at 0, 8 and 16, or 0 and
     * 12.
     */
    private void animateScroll(boolean forward, boolean repaintAll)
    {
        if ((GameUi.config[9] != 0))
        {
            int step = (GameUi.cursorHeight / 3);
            if ((step < 4) || repaintAll) step = GameUi.cursorHeight / 2;
            int ty = top - pixelOffset +
                (selected - topIndex) * GameUi.cursorHeight;
            final int scrollDir = (forward ? 1 : -1);
            final int padding = GameUi.cursorHeight / 2 - GameUi.lineHeight / 2;
            final int centerX = left + width / 2;
            // Forward, the clip covers the selected row and the one below; backward, the one above
            // and the selected row.
            if (!repaintAll)
                graphics.setClip
                    (left + paddingLeft, ty - (forward ? 0 : GameUi.cursorHeight),
                     width - (paddingLeft + paddingRight), (GameUi.cursorHeight << 1));
            try
            {
                for (int j = 0; j < GameUi.cursorHeight; j += step)
                {
                    final long startMs = System.currentTimeMillis();
                    if (j > GameUi.cursorHeight) j = GameUi.cursorHeight;
                    if (repaintAll)
                    {
                        pageOffset = (forward ? -j : j);
                        paint(graphics);
                    }
                    else
                    {
                        animOffset = (forward ? j : -j);
                        // The clip widens by the paddings so background and cursor cover the full
                        // row width, then narrows again for the text.
                        graphics.setClip
                            (graphics.getClipX() -
                             paddingLeft,
                             graphics.getClipY(),
                             graphics.getClipWidth() +
                             (paddingLeft + paddingRight),
                             graphics.getClipHeight());
                        GameUi.drawBackground(graphics);
                        drawHighlight (graphics);
                        graphics.setClip
                            (graphics.getClipX() +
                             paddingLeft,
                             graphics.getClipY(),
                             graphics.getClipWidth() -
                             (paddingLeft + paddingRight),
                             graphics.getClipHeight());
                        graphics.setColor(GameUi.settings[1]);
                        if (overflows[selected] ||
                            (horizontalAlign == 1))
                        {
                            graphics.drawString
                                (items[selected], left + paddingLeft, ty + padding,
                                 Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphics.drawString
                                (items[selected], centerX, ty + padding,
                                 Graphics.TOP | Graphics.HCENTER);
                        }
                        // Callers animate only toward an existing neighbour; the two-item wrap
                        // moves forward from index 0 or backward from index 1.
                        if (overflows[selected + scrollDir] ||
                            (horizontalAlign == 1))
                        {
                            graphics.drawString
                                (items[selected + scrollDir],
                                 left + paddingLeft, ty + scrollDir *
                                 GameUi.cursorHeight + padding,
                                 Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            graphics.drawString
                                (items[selected + scrollDir], centerX,
                                 ty + scrollDir *
                                 GameUi.cursorHeight + padding,
                                 Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    canvas.flushGraphics();
                    // Each frame aims at 33 ms and sleeps at least 5 ms when drawing took longer.
                    final long wait =
                        33L -
                        (System.currentTimeMillis() - startMs);
                    Thread.sleep((wait > 0) ? wait : 5);
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the animation early; the offsets are still cleared below.
                ex.printStackTrace();
            }
            graphics.setClip
                (0, 0, GameUi.screenWidth, GameUi.screenHeight);
        }
        // Any move queued while the animation played is dropped here.
        pendingMove = 0;
        pageOffset = 0;
        animOffset = 0;
    }

    public final boolean isImageShown()
    {
        return imageShown;
    }
    public final boolean hasOwnBackground()
    {
        return ownBackground;
    }
    public final boolean isAbout()
    {
        return about;
    }

    /**
     * The argument is not used. The space for the image stays reserved until layout runs again.
     */
    public final void clearImage(boolean animate)
    {
        imageShown = false;
    }

    public final void setAbout(boolean about)
    {
        this.about = about;
        // The about menu drops its Menu label and does not get it back when cleared.
        if (about) hasMenuKey = false;
    }

    public final String getImageCaption()
    {
        return imageCaption;
    }
    public final int getImageAlign()
    {
        return imageAlign;
    }

    /**
     * Returns the text of the selected item.
     */
    public final String getSelectedItem()
    {
        return items[selected];
    }

    /**
     * Gets the last visible index.
     */
    public final int getLastVisibleIndex()
    {
        // Last row index shown: topIndex 12 and visibleCount 8 give 19, capped at the last item.
        int res = topIndex + (visibleCount - 1);
        if (res > items.length - 1)  res = items.length - 1;
        return res;
    }

    /**
     * Registers a ListListener on this object.
     */
    public final void setListener(ListListener listener)
    {
        this.listener = listener;
    }

    /**
     * Moves the cursor to the row under a point inside the view, taking the drag offset into
     * account; returns false outside it, changing nothing. The strip below the last row, left
     * when a partial row of space stays under it, is outside too.
     */
    private boolean selectAt(int x, int y)
    {
        // Callers pass coordinates already turned for landscape. Example: top 60, pixelOffset 10,
        // topIndex 3, cursorHeight 24 and y 100 give 3 + 50 / 24 = row 5.
        final int row = topIndex + (y - (top - pixelOffset)) /
            GameUi.cursorHeight;
        if ((x > left) && (x < left + width) &&
            (y > top) && (y < top + viewHeight) && (row < items.length))
        {
            selected = row;
            return true;
        }
        return false;
    }
    /**
     * Stops run painting, toggles orientation, lets the listener update, then lays out again with
     * 10 px margins on the new screen size; refresh keeps the selection and refits the title.
     * listener must be set.
     */
    private void rotate()
    {
        canDraw = false;
        GameUi.toggleOrientation();
        listener.onRefresh(this);
        layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
        refresh();
        canDraw = true;
    }

    /**
     * Called from the input thread and, for held keys, from run. In landscape the keys turn: Up
     * and Down page, Left steps down and Right steps up; in portrait Left and Right page. Number
     * keys act at once unless a move is in progress: 0 rotates when cancelable, 1 jumps to the
     * top, 3 to the bottom.
     */
    public final void onKeyDown(int keyCode)
    {
        highlight = true;
        // The right soft key always counts; the left one only while the Menu label shows.
        if (keyCode == GameUi.rightSoftKey)
        {
            GameUi.pressRight();
            return;
        }
        else if (hasMenuKey &&
                 (keyCode == GameUi.leftSoftKey))
        {
            GameUi.pressLeft();
            return;
        }

        // Game actions come from the canvas mapping, so any key mapped to Up counts as Up.
        final int action = canvas.getGameAction(keyCode);
        switch (action)
        {
        case Canvas.UP:
            if  (!GameUi.isLandscape) pendingMove = 1;
            else pendingMove = 3;
            break;
        case Canvas.LEFT:
            if (GameUi.isLandscape) pendingMove = 2;
            else pendingMove = 3;
            break;
        case Canvas.RIGHT:
            if (GameUi.isLandscape) pendingMove = 1;
            else pendingMove = 4;
            break;
        case Canvas.DOWN:
            if  (!GameUi.isLandscape) pendingMove = 2;
            else pendingMove = 4;
            break;
        case Canvas.FIRE:
            pendingAction = 1;
            break;
        default:
            if (!busy)
            {
                switch (keyCode)
                {
                case Canvas.KEY_NUM0:
                    if (cancelable) rotate();
                    break;
                case Canvas.KEY_NUM1:
                    jumpToEdge(1);
                    break;
                case Canvas.KEY_NUM3:
                    jumpToEdge(2);
                    break;
                default:
                    break;
                }
            }
            break;
        }
        // Soft keys return above, so they do not refresh the progress bar timer.
        if (scrollable)
        {
            lastInputTime = (int) System.currentTimeMillis();
        }
    }

    /**
     * A soft-key command fires only when the matching press was recorded by pressRight or
     * pressLeft; releaseKeys then clears both.
     */
    public final void onKeyUp(int keyCode)
    {
        pendingKey = 0;
        if (keyCode == GameUi.rightSoftKey)
        {
            if (GameUi.rightPressed)
                pendingAction = 2;
        }
        else if ((keyCode == GameUi.leftSoftKey) && GameUi.leftPressed &&
                 hasMenuKey)
        {
            pendingAction = 3;
        }
        GameUi.releaseKeys();
    }

    /**
     * run replays this key through onKeyDown every frame while the cursor is on neither the first
     * nor the last row.
     */
    public final void onKeyRepeat(int keyCode)
    {
        pendingKey = keyCode;
    }

    /**
     * In landscape the point is turned into (y, screenHeight - x), and dragStart keeps that
     * vertical coordinate. A press on the list selects the row under it at once but hides the
     * cursor until release or a 250 ms hold.
     */
    public final void onPointerDown(int x, int y)
    {
        dragStart = GameUi.isLandscape ? (GameUi.screenHeight - x) : y;
        highlight = false;
        if (scrollable) lastInputTime = (int) System.currentTimeMillis();
        switch (GameUi.zoneAt
                (GameUi.isLandscape ? y : x,
                 dragStart))
        {
        case 0: selectAt(GameUi.isLandscape ? y : x, dragStart);  startMarquee();
            lastTouchTime = (int) System.currentTimeMillis();
            break;
        case 1: GameUi.pressLeft(); return;
        case 2: GameUi.pressRight();  return;
        default: break;
        }
    }
    /**
     * With no drag, the zone and row are judged at the release's horizontal coordinate and the
     * vertical coordinate from the press, held in dragStart. After a drag the release only resets
     * state.
     */
    public final void onPointerUp(int x, int y)
    {
        GameUi.releaseKeys();
        lastTouchTime = 0;
        if (!dragging)
        {
            final int zone = GameUi.zoneAt
                (GameUi.isLandscape ? y : x, dragStart);
            switch (zone)
            {
            case 0:
                if (selectAt
                    (GameUi.isLandscape ? y : x,
                     dragStart))
                {
                    highlight = true;
                    // The cursor is drawn at once from this thread before the select command is
                    // queued; canDraw is cleared meanwhile so run skips painting if it checks.
                    if (canDraw)
                    {
                        canDraw = false;
                        paint(graphics);
                        canvas.flushGraphics();
                        canDraw = true;
                    }
                    pendingAction = 1;
                }
                break;
            case 1:
                if (hasMenuKey) pendingAction = 3;
                break;
            case 2:
                pendingAction = 2;
                break;
            case 3:
                // Zone 3 rotates, only for a cancelable list.
                if (cancelable) rotate();
                break;
            default:
                break;
            }
        }
        dragging = false;
        dragStart = 0;
    }

    /**
     * Moves the view by the vertical distance since the previous event; selected is not changed.
     * In content pixels the view starts at topIndex * cursorHeight + pixelOffset.
     */
    public final void onPointerDrag(int x, int y)
    {
        final int clampedY = (GameUi.isLandscape ? GameUi.screenHeight - x : y);
        highlight = false;
        lastTouchTime = 0;
        if (!dragging)
        {
            // First drag event only records the starting point
            dragStart = clampedY;
            dragging = true;
            return;
        }
        if (contentHeight > viewHeight)
        {
            // Finger moving up scrolls forward: cursorHeight 24, topIndex 2, pixelOffset 5 and a
            // 30 px move give 83, so topIndex 3 and pixelOffset 11.
            if (clampedY < dragStart)
            {
                final int diff = (dragStart - clampedY);
                int itemY = (topIndex * GameUi.cursorHeight) +
                    pixelOffset + diff;
                if (itemY + viewHeight < contentHeight)
                {
                    topIndex = itemY / GameUi.cursorHeight;
                    pixelOffset = itemY -
                        topIndex * GameUi.cursorHeight;
                }
                else
                {
                    if (contentHeight > viewHeight)
                    {
                        // At the end the last row's bottom meets the view's: 20 items, 8 visible,
                        // cursorHeight 24, viewHeight 200 give topIndex 11 and pixelOffset 216 -
                        // 200 = 16, and 11 * 24 + 16 + 200 = 480.
                        topIndex = items.length - visibleCount - 1;
                        itemY = items.length - topIndex;
                        itemY *= GameUi.cursorHeight;
                        pixelOffset = itemY - viewHeight;
                    }
                }
            }
            else if (clampedY > dragStart)
            {
                final int diff = (clampedY - dragStart);
                int itemY = (topIndex * GameUi.cursorHeight) +
                    pixelOffset - diff;
                if (itemY > 0)
                {
                    topIndex = itemY / GameUi.cursorHeight;
                    pixelOffset = itemY - topIndex * GameUi.cursorHeight;
                }
                else
                {
                    // Scrolling back past the first row stops at the top.
                    pixelOffset = 0; topIndex = 0;
                }
            }
            if (scrollable)
                lastInputTime = (int) System.currentTimeMillis();
        }
        dragging = true;
        // dragStart moves along with each event, so every call applies only the latest step.
        dragStart = clampedY;
        GameUi.releaseKeys();
        startMarquee();
    }

    /**
     * Rebuilds topIndex for the current visibleCount by stepping from row 0 back to the old
     * selection, then refits the title and clears offsets and pending input.
     */
    public final void refresh()
    {
        final int lastSelected = selected;
        topIndex = 0;
        selected = 0;
        selectIndex(lastSelected);
        wrappedTitle = GameUi.fitText(title);
        resetState();
    }

    /**
     * 1 goes to the first row, 2 to the last with the final page shown; other values change
     * nothing.
     */
    private void jumpToEdge(int edge)
    {
        switch (edge)
        {
        case 1: topIndex = 0; selected = 0; return;
        case 2:
            selected = items.length - 1;
            if (contentHeight > viewHeight)
                topIndex = (items.length - 1) - (visibleCount - 1);
            break;
        }
    }

    /**
     * Each frame replays a held key, applies one queued move, paints, advances the marquee and
     * hands over a queued command, then sleeps out the frame. The loop ends when running is false
     * or the thread is interrupted.
     */
    public final void run()
    {
        try
        {
            while (running)
            {
                long startMs = System.currentTimeMillis();
                if (pendingKey != 0)
                {
                    // At the first or last row the held key and any move are cleared, so holding a
                    // key stops at an end instead of wrapping.
                    if ((selected != 0) &&
                        (selected != items.length - 1))
                    {
                        onKeyDown(pendingKey);
                    }
                    else
                    {
                        pendingMove = 0; pendingKey = 0;
                    }
                }
                switch (pendingMove)
                {
                // pendingMove is cleared first, so input arriving during the wrap below is seen.
                // From row 0 with animation on, the cursor walks down through every row, one per
                // frame: 6 items take 5 frames to reach index 5.
                case 1: busy = true; pendingMove = 0;
                    if ((selected == 0) &&
                        (GameUi.config[9] != 0))
                    {
                        if (items.length != 2)
                        {
                            wrapDown:
                            for (int i = 0; i < items.length - 1; i++)
                            {
                                startMs = System.currentTimeMillis();
                                // New input stops the walk: a step leaves the cursor where it is,
                                // and a page move jumps to an edge and stays queued, so the next
                                // frame also runs it.
                                switch (pendingMove)
                                {
                                case 1: pendingMove = 0; break wrapDown;
                                case 2: pendingMove = 0; break wrapDown;
                                case 3: jumpToEdge(1); break wrapDown;
                                case 4: jumpToEdge(2); break wrapDown;
                                default: break;
                                }
                                if (scrollable)
                                    lastInputTime =
                                        (int) System.currentTimeMillis();
                                moveDown();
                                paint(graphics);
                                canvas.flushGraphics();
                                final long wait =
                                    33L -
                                    (System.currentTimeMillis() - startMs);
                                Thread.sleep((wait > 0) ? wait : 5);
                            }
                        }
                        else
                        {
                            // A held key moves without animation. The whole list shifts when the
                            // row after next would not fit: selected - topIndex of 7, cursorHeight
                            // 24 and viewHeight 200 give 168 + 48 = 216 > 200.
                            if (pendingKey == 0)
                                animateScroll
                                    (true,
                                     (selected - topIndex) *
                                     GameUi.cursorHeight + (GameUi.cursorHeight << 1) >
                                     viewHeight);
                            moveDown();
                        }
                    }
                    else
                    {
                        // Moving up shifts the whole list when the cursor is on the top visible
                        // row.
                        if (pendingKey == 0)
                            animateScroll(false, selected == topIndex);
                        moveUp();
                    }
                    startMarquee(); busy = false;
                    break;
                // Mirror of step up: from the last row with animation on, the cursor walks up to
                // row 0 one frame at a time.
                case 2: busy = true; pendingMove = 0;
                    if ((selected == items.length - 1) &&
                        (GameUi.config[9] != 0))
                    {
                        if (items.length != 2)
                        {
                            wrapUp:
                            for (int i = 0; i < items.length - 1; i++)
                            {
                                startMs = System.currentTimeMillis();
                                switch (pendingMove)
                                {
                                case 1: pendingMove = 0; break wrapUp;
                                case 2: pendingMove = 0; break wrapUp;
                                case 3: jumpToEdge(1); break wrapUp;
                                case 4: jumpToEdge(2); break wrapUp;
                                default: break;
                                }
                                if (scrollable)
                                    lastInputTime =
                                        (int) System.currentTimeMillis();
                                moveUp();
                                paint(graphics);
                                canvas.flushGraphics();
                                final long wait =
                                    33L -
                                    (System.currentTimeMillis() - startMs);
                                Thread.sleep((wait > 0) ? wait : 5);
                            }
                        }
                        else
                        {
                            if (pendingKey == 0)
                                animateScroll(false, selected == topIndex);
                            moveUp();
                        }
                    }
                    else
                    {
                        if (pendingKey == 0)
                            animateScroll
                                (true,
                                 (selected - topIndex) *
                                 GameUi.cursorHeight + (GameUi.cursorHeight << 1)
                                 >
                                 viewHeight);
                        moveDown();
                    }
                    startMarquee(); busy = false;
                    break;
                // Page moves have no animation; selectIndex steps so topIndex follows. Selected 5
                // with 8 visible gives 0.
                case 3: busy = true; pendingMove = 0;
                    int temp = selected - visibleCount;
                    if (temp < 0) temp = 0;
                    selectIndex(temp);                startMarquee();
                    busy = false;
                    break;
                case 4: busy = true; pendingMove = 0;
                    // Selected 15 with 8 visible and 20 items gives 23, capped at 19.
                    temp = selected + visibleCount;
                    if (temp > items.length - 1)
                        temp = items.length - 1;
                    selectIndex(temp); startMarquee(); busy = false;
                    break;
                default: break;
                }
                if (canDraw)
                {
                    // After a touch hold of more than 250 ms without release or drag, the cursor
                    // is shown again.
                    if (!highlight && (lastTouchTime != 0))
                    {
                        final int idleTime =
                            (int) System.currentTimeMillis() - lastTouchTime;
                        if (idleTime > 250)
                        {
                            highlight = true;
                        }
                    }
                    paint(graphics);
                    // Only an overflowing selected row scrolls, and only while no key is held, no
                    // drag is in progress, the cursor shows and the row is at least partly in
                    // view.
                    if (overflows[selected] && (pendingKey == 0) && !dragging)
                    {
                        if (highlight)
                        {
                            final int y = top - pixelOffset +
                                (selected - topIndex) * GameUi.cursorHeight;
                            if (((y + GameUi.cursorHeight) > top) &&
                                (y < top + viewHeight))
                            {
                                // Each end holds for 1000 ms; then the text moves 2 px per frame,
                                // reversing when its right end comes inside the right padding or
                                // its left edge passes the left one. Width 200, left 10,
                                // paddingRight 6 and text 250 wide reverse once marqueeX drops
                                // below 204 - 250 = -46.
                                if (marqueeWaiting)
                                    if ((int) System.currentTimeMillis() - marqueeStart > 1000)
                                    {
                                        marqueeWaiting = false;
                                    }
                                if (!marqueeWaiting)
                                {
                                    marqueeX += marqueeSpeed;
                                    if ((marqueeX + marqueeWidth) <
                                        (left + width - paddingRight))
                                    {
                                        marqueeX = (left + width - paddingRight) -
                                            marqueeWidth;
                                        marqueeWaiting = true;
                                        marqueeSpeed = -marqueeSpeed;
                                        marqueeStart =
                                            (int) System.currentTimeMillis();
                                    }
                                    else if (marqueeX > left + paddingLeft)
                                    {
                                        marqueeX = left + paddingLeft;
                                        marqueeWaiting = true;
                                        marqueeSpeed = -marqueeSpeed;
                                        marqueeStart =
                                            (int) System.currentTimeMillis();
                                    }
                                }
                                // The clip is narrowed to the selected row inside the paddings,
                                // and that row is redrawn over what paint drew, with the text at
                                // marqueeX.
                                graphics.setClip
                                    (left + paddingLeft, top,
                                     width - (paddingLeft + paddingRight), viewHeight);
                                graphics.clipRect
                                    (graphics.getClipX(), y, graphics.getClipWidth(),
                                     GameUi.cursorHeight);
                                GameUi.drawBackground(graphics);
                                drawHighlight(graphics);
                                graphics.setColor(GameUi.settings[2]);
                                graphics.drawString
                                    (items[selected], marqueeX,
                                     y + (GameUi.cursorHeight / 2 -
                                          GameUi.lineHeight / 2),
                                     Graphics.TOP | Graphics.LEFT);
                                graphics.setClip
                                    (0, 0, GameUi.screenWidth, GameUi.screenHeight);
                            }
                        }
                    }
                    canvas.flushGraphics();
                }
                // Listener calls happen on this thread, after drawing for this frame. The action is
                // taken before it is delivered, so one set meanwhile waits for the next frame.
                if (pendingAction != 0)
                {
                    final int action = pendingAction;
                    pendingAction = 0;
                    listener.onCommand(this, action, selected);
                }
                // Frames aim at 33 ms, sleeping at least 5 ms; an interrupt ends the loop without
                // a message.
                final long wait = 33L -
                    (System.currentTimeMillis() - startMs);
                Thread.sleep((wait > 0) ? wait : 5);
            }
        } catch (InterruptedException ex) {  }
    }
}
