/*
 * Draws an image that loads itself on a background thread the first time it is drawn, and shows a
 * grey box of the configured size until loading ends. draw starts the load thread and run fills
 * image and clears loading, so the two methods share these fields across threads. setSize must be
 * called before the first draw, because both the placeholder and the resize check use those
 * dimensions.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LazyImage implements Runnable {

    private Image image;

    private String path;

    private int width;
    private int halfWidth;
    private int height;

    /**
     * Set by draw when it starts a load thread and cleared at the end of run, so draw does not
     * start a second thread for the same image.
     */
    private boolean loading;

    public LazyImage(String path) {

        this.path = path;

        this.loading = false;
    }

    public final void setImage(Image image) {

        this.image = image;
    }

    public final void setSize(int width, int height) {

        // halfWidth is stored because images are drawn anchored at their horizontal centre, so the
        // placeholder must start halfWidth left of x; a width of 120 fills from x - 60.
        this.halfWidth = (this.width = width) / 2;
        this.height = height;
    }

    public final int getHeight() {

        return this.height;
    }

    public final void clearImage() {

        this.image = null;
    }

    public final void draw(int x, int y, Graphics g) {

        if (!this.loading) {

            if (image == null) {

                this.loading = true;

                new Thread(this).start(); // load image
            }
        }

        if (!this.loading && this.image != null) {

            // draw image
            g.drawImage(this.image, x, y, Graphics.HCENTER | Graphics.TOP);

        } else {

            int color = g.getColor();

            // grey placeholder while the image is loading
            g.setColor(0x7F7F7F);

            // fill the bounding rect of the image
            g.fillRect(x - this.halfWidth, y, this.width, this.height);

            g.setColor(color);
        }
    }

    public final void run() {

        this.image = Media.loadImage(Media.resolvePath(this.path, GameUi.settings[28] != 0, GameUi.isWide));

        // The image is kept only when Media.getState() returns 1. Otherwise image is left null,
        // and the next draw starts a new load.
        if (Media.getState() == 1) {

            try {

                // Any size other than the one given to setSize causes a resize to the screen width
                // minus 10 by the screen height; an OutOfMemoryError here drops the image.
                if (this.image.getWidth() != this.width || this.image.getHeight() != this.height) {

                    this.image = Media.resizeByMode(this.image, 1, GameUi.screenWidth - 10, GameUi.screenHeight);
                }
            } catch (OutOfMemoryError err) {

                this.image = null;
            }

        } else {

            this.image = null;
        }

        this.loading = false;
    }
}
