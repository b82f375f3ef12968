import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Modal text dialog with two buttons driven by input keys.
 */
public final class MessageBox implements KeyHandler
{
    /**
     * Holds a message with two soft-key answers: result is 0 until one is chosen, then 1 for the
     * left soft key and 2 for the right.
     */
    private boolean transparent;
    private volatile int result;
    private String message;
    private Graphics graphics;
    private GameCanvas canvas;
    private boolean pointerDown;

    public MessageBox
    (String message, boolean transparent, GameCanvas canvas, Graphics ig)
    {
        this.transparent = transparent;
        this.message = message;
        result = 0;
        pointerDown = false;
        this.canvas = canvas;
        graphics = ig;
    }

    /** Returns the value stored in the result field. */
    public final int getResult ()
    {
        return result;
    }

    /** Blocks the calling thread until a user action has been detected. */
    public final void awaitResult()
    {
        // Polls every 20 ms; interruption returns early with result possibly still 0.
        try {
            while (result == 0)
				Thread.sleep (20);
        } catch (InterruptedException ex) {}
    }

    /**
     * Paints the element on the specified graphics context.
     */
    public final void paint(Graphics ig)
    {
        ig.setClip (0, 0, GameUi.screenWidth, GameUi.screenHeight);
        ig.setFont(GameUi.fontDefault);
        if (transparent)
            GameUi.drawBackground(ig);
        else
        {
            ig.setColor(GameUi.settings[0]);
            ig.fillRect(0, 0, GameUi.screenWidth, GameUi.screenHeight);
        }
        GameUi.drawTitle(message, ig);
    }
    /**
     * Repaints the element on the specified graphics context.
     */
    public final void repaint()
    {
        paint(graphics);
    }

    /**
     * Handles a key press event
     */
    public final void onKeyDown(int keyCode)
    {
        if (keyCode == GameUi.leftSoftKey) GameUi.pressLeft(); else
            if (keyCode == GameUi.rightSoftKey) GameUi.pressRight();
        repaint();
        canvas.flushGraphics();
    }
    /**
     * Handles a pointer press event
     */
    public final void onPointerDown(int x, int y)
    {
        // Pressing only shows the soft key as pressed; the answer is set on release.
        if (!pointerDown)
        {
            switch (GameUi.zoneAt
                    (GameUi.isLandscape ? y : x, GameUi.isLandscape
                     ? GameUi.screenHeight - x : y))
            {
            case 1:
                GameUi.pressLeft(); break;
            case 2:
                GameUi.pressRight(); break;
            default:
                break;
            }
            repaint();
            canvas.flushGraphics();
        }
    }

    /**
     * Handles a key unpress event
     */
    public final void onKeyUp(int keyCode)
    {
        // Answers are set on key release, matching ScrollingList.onKeyUp.
        if (keyCode == GameUi.leftSoftKey) result = 1; else
            if (keyCode == GameUi.rightSoftKey) result = 2;
        GameUi.releaseKeys();
        repaint();
        canvas.flushGraphics();
    }
    /**
     * Handles a key long press event
     */
    public final void onKeyRepeat(int keyCode) {}

    /**
     * Handles a pointer release event
     */
    public final void onPointerUp(int x, int y)
    {
        // A release after a drag sets no answer; pointerDown is cleared at the end for the next
        // touch.
        if (!pointerDown)
        {
            switch (GameUi.zoneAt
                    (GameUi.isLandscape ? y : x, GameUi.isLandscape
                     ? (GameUi.screenHeight - x) : y))
            {
            case 1:
                result = 1; break;
            case 2:
                result = 2; break;
            default:
                break;
            }
        }
        GameUi.releaseKeys();
        repaint();
        canvas.flushGraphics();
        pointerDown = false;
    }

    /**
     * Handles a pointer drag event
     */
    public final void onPointerDrag(int x, int y)
    {
        // Marks the touch as a drag so its release is ignored.
        pointerDown = true;
        GameUi.releaseKeys();
    }

    /**
     * refreshes the message box.
     */
    public final void refresh()
    {
        repaint();
        canvas.flushGraphics();
    }
}
