/*
 * Shows a message in a ScrollingTextPanel that returns to the previous screen on the panel's ok
 * event, and holds static helpers shared with other screens: transition animations, a sliding
 * progress-bar thumb and array grow and shrink helpers. Transitions run in two steps:
 * createSnapshot returns an off-screen Graphics of screen size that the caller paints the new
 * screen into, then runTransition animates from what the canvas shows to that snapshot.
 * setTransition picks the animation style for all later runs, while runTransition's type argument
 * picks the direction. setBarColors must come before initProgressBar, because the colours are
 * baked into the bar image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen showing a message in a scrolling panel; it also holds the shared screen-transition
 * animations, the progress bar and array helpers.
 */
public class TransitionScreen implements KeyHandler, PanelListener {

    /**
     * Static, so one snapshot is shared by every screen; it holds the new screen from
     * createSnapshot until an animation clears it.
     */
    private static Image snapshot;
    private static Graphics snapshotGraphics;

    /**
     * Animation style: 1 slides, 2 wipes, 3 fades through a translucent fill, 4 fades in; any
     * other value makes runTransition draw nothing.
     */
    private static int transitionType;

    private String message;

    private boolean closeOnExit;

    private BrowserCanvas gameView;

    private Graphics graphics;

    private ScrollingTextPanel panel;

    public static void setTransition(int type) {

        transitionType = type;
    }

    public static void clearSnapshot() {

        snapshot = null;
        snapshotGraphics = null;
    }

    public static Graphics createSnapshot() {

        snapshot = Image.createImage(GameUi.screenWidth, GameUi.screenHeight); // off-screen buffer for the new screen

        return snapshotGraphics = snapshot.getGraphics(); // draw into the buffer
    }

    /**
     * type -1 skips the animation. Otherwise the animation runs on the calling thread and sleeps
     * between frames, so the caller blocks until it ends. Each of the four styles finishes by
     * drawing the full snapshot and clearing it, and an OutOfMemoryError ends the animation
     * silently.
     */
    public static void runTransition(int type, final GameCanvas canvas, final Graphics graphics) {

        if (type == -1) {

            return;

        } else {

            try {

                switch (transitionType) {

                    case 1: { // slide the new screen in over the old one

                        // Each slide has four frames: on a 240-pixel screen the step is 60 and x
                        // goes 240, 180, 120, 60 before the final draw at 0.
                        final int step = GameUi.screenWidth / 4;
                        int x;
                        long start;
                        long delay;

                        boolean isPrevSupport;
                        Image prevImage = null;

                        int prevX = 0;

                        try {

                            // Captures the old screen by repainting the canvas into an image. If
                            // that image cannot be allocated, only the new screen slides over what
                            // is already shown.
                            prevImage = Image.createImage(canvas.getWidth(), canvas.getHeight());

                            canvas.paint(prevImage.getGraphics());

                            if (GameUi.isLandscape) {

                                // In landscape the captured image is rotated by 270 degrees before
                                // it is drawn.
                                prevImage = Image.createImage(prevImage, 0, 0, prevImage.getWidth(), prevImage.getHeight(), Sprite.TRANS_ROT270);
                            }

                            isPrevSupport = true;

                        } catch (OutOfMemoryError err) {
                            isPrevSupport = false;
                        }

                        try {

                            switch (type) {

                                case 1: // left
                                    for (x = GameUi.screenWidth; x > 0; x -= step) {

                                        start = System.currentTimeMillis();

                                        // render previous image

                                        if (isPrevSupport) {

                                            graphics.drawImage(prevImage, prevX, 0, Graphics.TOP | Graphics.LEFT);
                                            // The old screen moves left by the same step as the
                                            // new one, so the two stay edge to edge.
                                            prevX -= step;
                                        }

                                        // slide new image 
                                        graphics.drawImage(snapshot, x, 0, Graphics.TOP | Graphics.LEFT);

                                        canvas.flushGraphics();

                                        // aim for about 30 frames per second
                                        delay = 33L - (System.currentTimeMillis() - start);
                                        // Sleeps whatever remains of a 33 ms frame, but at least 5
                                        // ms: a frame that took 20 ms sleeps 13, and one that took
                                        // 40 ms sleeps 5.
                                        Thread.sleep(delay > 0L ? delay : 5L);
                                    }
                                    break;

                                case 2: // right
                                    // The new screen enters from the left edge: on a 240-pixel
                                    // screen x runs -240, -180, -120, -60 while the old screen
                                    // moves right.
                                    for (x = -GameUi.screenWidth; x < 0; x += step) {

                                        start = System.currentTimeMillis();

                                        // render previous image

                                        if (isPrevSupport) {

                                            graphics.drawImage(prevImage, prevX, 0, Graphics.TOP | Graphics.LEFT);
                                            prevX += step;
                                        }

                                        // slide new image 
                                        graphics.drawImage(snapshot, x, 0, Graphics.TOP | Graphics.LEFT);

                                        canvas.flushGraphics();

                                        delay = 33L - (System.currentTimeMillis() - start);
                                        Thread.sleep(delay > 0L ? delay : 5L);
                                    }
                                    break;
                            }

                        } catch (InterruptedException err) {
                        }

                        // Needed because the last loop frame stops one step short of the final
                        // position.
                        graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
                        canvas.flushGraphics();

                        clearSnapshot();
                    }

                    break;

                    case 2: { // wipe from the centre or from the sides

                        // On a 240-pixel screen mid is 120 and step is 30, which gives four
                        // frames.
                        final int mid = GameUi.screenWidth / 2;

                        final int step = GameUi.screenWidth / 8;
                        int x;
                        long start;
                        long delay;

                        try {

                            switch (type) {

                                case 1: // open left and right side border
                                    for (x = mid; x > 0; x -= step) {

                                        start = System.currentTimeMillis();

                                        // The clip stays centred on the middle: x = 120, 90, 60,
                                        // 30 gives widths 0, 60, 120, 180, so the new screen opens
                                        // outward from the centre.
                                        graphics.setClip(x, 0, (mid - x) << 1, GameUi.screenHeight);

                                        graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);

                                        canvas.flushGraphics();

                                        delay = 33L - (System.currentTimeMillis() - start);
                                        Thread.sleep(delay > 0L ? delay : 5L);
                                    }
                                    break;

                                case 2: // close left and right side border
                                    for (x = 0; x < mid; x += step) {

                                        start = System.currentTimeMillis();

                                        // Two strips grow in from both edges, 0, 30, 60 and 90
                                        // pixels wide on a 240-pixel screen, until they nearly
                                        // meet at the centre.
                                        graphics.setClip(0, 0, x, GameUi.screenHeight);

                                        graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);

                                        graphics.setClip(GameUi.screenWidth - x, 0, x, GameUi.screenHeight);

                                        graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);

                                        canvas.flushGraphics();

                                        delay = 33L - (System.currentTimeMillis() - start);
                                        Thread.sleep(delay > 0L ? delay : 5L);
                                    }
                                    break;
                            }

                        } catch (InterruptedException err) {
                        }

                        // reset the clipping rect
                        graphics.setClip(0, 0, GameUi.screenWidth, GameUi.screenHeight);
                        graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
                        canvas.flushGraphics();

                        clearSnapshot();
                    }

                    break;

                    case 3: { // fade out and back in

                        final int w = GameUi.screenWidth;
                        final int h = GameUi.screenHeight;

                        int alpha;
                        long start;
                        long delay;

                        try {

                            // Fills with alpha 0, 70, 140 and 210 are drawn over the old screen
                            // without redrawing it, so they stack up.
                            for (alpha = 0; alpha < 255; alpha += 70) {

                                start = System.currentTimeMillis();

                                Media.drawTranslucentFill(0, 0, w, h, alpha, graphics);

                                canvas.flushGraphics();

                                delay = 33L - (System.currentTimeMillis() - start);
                                Thread.sleep(delay > 0L ? delay : 5L);
                            }

                            // Alpha runs 255, 185, 115, 45: the snapshot is redrawn each frame
                            // under a thinner fill, which reveals the new screen.
                            for (alpha = 255; alpha > 0; alpha -= 70) {

                                start = System.currentTimeMillis();

                                graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);

                                Media.drawTranslucentFill(0, 0, w, h, alpha, graphics);

                                canvas.flushGraphics();

                                delay = 33L - (System.currentTimeMillis() - start);
                                Thread.sleep(delay > 0L ? delay : 5L);
                            }

                        } catch (InterruptedException err) {
                        }

                        // ensure to render the new image
                        graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
                        canvas.flushGraphics();
                        clearSnapshot();
                    }

                    break;

                    case 4: { // fading in

                        // The snapshot is made translucent once; drawing it three times stacks the
                        // layers so the new screen builds up over the old. The opaque one is kept
                        // for the last frame.
                        final Image opaque = snapshot;
                        snapshot = Media.makeTranslucent(snapshot, 100);

                        int i;
                        long start;
                        long delay;

                        try {

                            for (i = 0; i < 3; ++i) {

                                start = System.currentTimeMillis();

                                graphics.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);

                                canvas.flushGraphics();

                                delay = 33L - (System.currentTimeMillis() - start);
                                Thread.sleep(delay > 0L ? delay : 5L);
                            }

                        } catch (InterruptedException err) {
                        }

                        // ensure to render the new image
                        graphics.drawImage(opaque, 0, 0, Graphics.TOP | Graphics.LEFT);
                        canvas.flushGraphics();
                        clearSnapshot();
                    }

                    break;
                }

            } catch (OutOfMemoryError err) {
            }
        }
    }

    /**
     * closeOnExit is passed on to gameView.goBack when the panel reports ok.
     */
    public TransitionScreen(String message, BrowserCanvas gameView, boolean closeOnExit) {

        this.message = message;

        this.gameView = gameView;
        this.closeOnExit = closeOnExit;
    }

    /**
     * Keeps g for refresh and rebuilds the panel on every paint. When GameUi.config[8] is nonzero,
     * the panel is painted into a snapshot and revealed with the current transition style in
     * direction 1.
     */
    public void paint(Graphics g) {

        this.graphics = g;

        createPanel(g);

        if (GameUi.config[8] != 0) {

            this.panel.paint(createSnapshot());
            runTransition(1, this.gameView, g);
        }
    }

    /**
     * The panel fills the space between the bars: on a 320-pixel screen with bars of 20 and 30 it
     * starts at y 20 and is 270 tall. Setting this as listener sends the ok event to onPanelEvent.
     */
    private void createPanel(Graphics g) {

        this.panel = new ScrollingTextPanel(new String(), new String(), null, null, null, false, false, false, false, false, false, this.gameView, g);

        this.panel.setBounds(0, GameUi.topBarHeight, GameUi.screenWidth, GameUi.screenHeight - (GameUi.topBarHeight + GameUi.bottomBarHeight));
        this.panel.setText(this.message);
        this.panel.setListener(this);
    }

    /**
     * paint must run first, because the panel is created there.
     */
    public void start() {

        this.panel.start();
    }

    public void onKeyDown(int keyCode) {

        this.panel.onKeyDown(keyCode);
    }

    public void onKeyUp(int keyCode) {

        this.panel.onKeyUp(keyCode);
    }

    public void onKeyRepeat(int keyCode) {

        this.panel.onKeyRepeat(keyCode);
    }

    public void onPointerDown(int x, int y) {

        this.panel.onPointerDown(x, y);
    }

    public void onPointerUp(int x, int y) {

        this.panel.onPointerUp(x, y);
    }

    public void onPointerDrag(int x, int y) {

        this.panel.onPointerDrag(x, y);
    }

    /**
     * Rebuilds the panel with the Graphics from the last paint and carries the scroll position
     * over as a percentage, so it maps onto the new panel's bounds.
     */
    public void refresh() {

        this.panel.stop();

        // save state

        final int state = this.panel.getScrollPercent();

        createPanel(this.graphics);

        // re-load state

        this.panel.scrollToPercent(state);

        start();
    }

    public void onPanelEvent(ScrollingTextPanel sender, int eventType) {

        // Events from any panel other than the current one are ignored, for example a panel
        // already replaced by refresh.
        if (sender.equals(this.panel)) {

            switch (eventType) {

                case 1: // ok event

                    // The panel is stopped before navigating back, and afterwards the message,
                    // canvas and Graphics references are released.
                    sender.stop();

                    this.gameView.goBack(closeOnExit, true);

                    this.message = null;
                    this.gameView = null;
                    this.graphics = null;

                    break;
            }
        }
    }

    // progress bar
    /** The x coordinate of the upper left corner of the rectangle to be filled. */
    private static int barX;
    /** The y coordinate of the upper left corner of the rectangle to be filled. */
    private static int barY;
    /** The visible part of the range, in the range's units. */
    private static int barVisible;
    /** The height of the rectangle to be filled, in pixels. */
    private static int barHeight;
    /** The start position of the progress bar. */
    private static int barOffset;
    /** The range of the progress bar (end minus start). */
    private static int barRange;
    /** The current value of the progress bar. */
    private static int progress;

    /* Optimized progress bar */

    /** The height of the bar image, in pixels. */
    private static int barSteps;
    /** The progress bar color. */
    private static int fillColor;
    /** The progress bar empty color. */
    private static int emptyColor;
    /** the progress bar graphics. */
    private static Image barImage;

    /**
     * Sizes the thumb in proportion to the visible part: barSteps = visible * height / range,
     * because barRange + barOffset equals range. With visible 10, height 200, start 0 and range
     * 100, the thumb is 20 pixels tall; a result of 0 is raised to 1.
     */
    public static void initProgressBar(int x, int y, int height, int visible, int start, int range) {

        barX = x;
        barY = y;
        barHeight = height;
        barVisible = visible;
        barOffset = start;
        barRange = range - barOffset;

        progress = 0;

        // calculate the steps
        barSteps = barVisible * barHeight / (barRange + barOffset);

        if (barSteps == 0) {

            barSteps = 1;
        }

        // each row: empty border, two fill pixels, empty border
        final int[] bars = new int[barSteps << 2];
        final int last = bars.length;

        for (int i = 0; i < last; i += 4) {

            bars[i + 3] = bars[i] = emptyColor;
            bars[i + 2] = bars[i + 1] = fillColor;
        }

        // The first and last rows get transparent outer pixels and empty-coloured inner ones,
        // which rounds the thumb's ends. Since createRGBImage is called with processAlpha true,
        // the high byte of each colour is its alpha: 0x0 is fully transparent, and fillColor and
        // emptyColor need their own alpha byte to show.
        bars[bars.length - 1] = 0x0;
        bars[bars.length - 4] = 0x0;
        bars[3] = 0x0;
        bars[0] = 0x0;
        bars[bars.length - 2] = emptyColor;
        bars[bars.length - 3] = emptyColor;
        bars[2] = emptyColor;
        bars[1] = emptyColor;

        barImage = Image.createRGBImage(bars, 4, barSteps, true);

        System.gc(); // clear data
    }

    public static void setBarColors(int color, int emptyColor) {

        fillColor = color;
        TransitionScreen.emptyColor = emptyColor;
    }

    /**
     * Sets the progress bar value.
     * @param value
     */
    public static void setProgress(int value) {

        // Stored relative to the start value, so progress runs from 0 to barRange.
        progress = value;
        progress -= barOffset;
    }

    /**
     * Redraws the progress bar with the given graphics.
     * @param g the graphics reference.
     */
    public static void drawProgressBar(Graphics g) {

        // Moves the thumb down by its travel times the fraction done: height 200, 20 rows, range
        // 100 and progress 50 give (200 - 20) * 50 / 100 = 90 pixels.
        final int count = (barHeight - barSteps) * progress / barRange;

        g.drawImage(barImage, barX, barY + count, Graphics.TOP | Graphics.LEFT);
    }

    // utils methods
    
    public static String[] appendString(String[] a, String b) {

        // Returns a new array one longer with b in the last slot; a null a gives a one-element
        // array, and a itself is left unchanged.
        String[] c;

        if (a != null) {

            c = new String[a.length + 1];
            System.arraycopy(a, 0, c, 0, a.length);

        } else {

            c = new String[1];
        }

        c[c.length - 1] = b;

        return c;
    }

    public static int[] appendInt(int[] a, int b) {

        // Same as appendString for ints: a copy one longer ending in b, or a one-element array
        // when a is null.
        int[] c;

        if (a != null) {

            c = new int[a.length + 1];
            System.arraycopy(a, 0, c, 0, a.length);

        } else {

            c = new int[1];
        }

        c[c.length - 1] = b;

        return c;
    }
    
    public static String[] truncateStrings(String[] buffer, int size) {
        
        // Returns a copy without the last size entries, so 5 entries with size 2 keep the first 3;
        // null gives an empty array.
        String[] array;
        
        if(buffer != null) {
            
            array = new String[buffer.length - size];
            System.arraycopy(buffer, 0, array, 0, array.length);
            
        } else {
            
            array = new String[0];
        }
        
        return array;
    }
    
    public static int[] truncateInts(int[] buffer) {
        
        // Returns a copy without the last entry; null gives an empty array.
        int[] array;
        
        if(buffer != null) {
            
            array = new int[buffer.length - 1];
            System.arraycopy(buffer, 0, array, 0, array.length);
            
        } else {
            
            array = new int[0];
        }
        
        return array;
    }
}
