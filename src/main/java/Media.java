import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Media handling: playback of audio files and image resizing.
 *
 * Audio: supports MIDI, WAV, AMR, MP3 files.
 * Image resizing: 3 algorithms - fast nearest, smooth average, and fit-to-screen.
 */
public final class Media {
    private static Player player;
    private static VolumeControl volumeCtrl;

    private static int state;
    private static String error;
    private static HttpConnection httpConn;
    private static InputStream inputStream;

    /**
     * Opens a media file for playback. Determines type from extension.
     * On failure, state is set to -2 (error) and the error string is set to a message or null.
     *
     * @param path  file path or URL of the media file
     */
    public static void open(String path) {
        try {
            state = 1; // loading
            String type = null;

            if (path.toLowerCase().trim().endsWith(".mid")) {
                type = "midi";
            } else if (path.toLowerCase().trim().endsWith(".wav")) {
                type = "x-wav";
            } else if (path.toLowerCase().trim().endsWith(".amr")) {
                type = "amr";
            } else if (path.toLowerCase().trim().endsWith(".mp3")) {
                type = "mpeg";
            }

            // Paths that begin with this prefix are fetched over HTTP; everything else goes
            // through NetworkClient.
            if (path.startsWith(GameUi.recordNames[8])) {
                httpConn = (HttpConnection) Connector.open(path, Connector.READ_WRITE, true);
                // Any status other than HTTP_OK closes the connection and falls into the error path
                // with a null error string.
                if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
                    httpConn.close();
                    throw new Exception();
                }
                inputStream = httpConn.openInputStream();
                System.gc();
            } else {
                inputStream = NetworkClient.openResource(path);
            }

            if (inputStream == null) {
                state = -2;
                error = GameUi.labels[19];
                return;
            }

            // A path with none of the listed extensions leaves type null, so the content type
            // becomes "audio/null".
            player = Manager.createPlayer(inputStream, "audio/" + type);
            player.realize();
            player.prefetch();
            // A loop count of -1 makes playback repeat until stopped.
            player.setLoopCount(-1); // loop indefinitely

            volumeCtrl = (VolumeControl) player.getControl("VolumeControl");
            // Volume is set only when the player offers a VolumeControl.
            if (volumeCtrl != null) {
                volumeCtrl.setLevel(GameUi.config[1]);
            }
        } catch (Exception e) {
            state = -2;
            error = null;
        } catch (OutOfMemoryError e) {
            state = -2;
            error = e.toString();
        }
    }

    /**
     * Sets the volume level (0-100).
     *
     * @param level  volume percentage
     */
    public static void setVolume(int level) {
        // As in open, the level is set only when the player offers a VolumeControl.
        if (level >= 0 && level <= 100 && volumeCtrl != null) {
            volumeCtrl.setLevel(level);
        }
    }

    /**
     * Returns the current media state.
     * -2 = error, 1 = loaded.
     */
    public static int getState() {
        return state;
    }

    public static String getError() {
        return error;
    }

    public static void start() {
        try {
            player.start();
        } catch (Exception e) {}
    }

    public static void stop() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    public static void close() {
        try {
            // player is cleared before the streams are closed; a failed open leaves no player, and
            // its streams are closed all the same. If a close throws, the remaining closes are
            // skipped.
            if (player != null) {
                player.close();
            }
            player = null;
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (httpConn != null) {
                httpConn.close();
                httpConn = null;
            }
        } catch (Exception e) {}
    }

    public static void setPosition(long pos) {
        try {
            if (pos >= 0) {
                player.setMediaTime(pos);
            }
        } catch (Exception e) {}
    }

    public static long getPosition() {
        // Stays -1 when there is no player or the query fails.
        long pos = -1L;
        try {
            pos = player.getMediaTime();
        } catch (Exception e) {}
        return pos;
    }

    /**
     * Computes the new size to fit aSrcW x aSrcH within aDstW x aDstH.
     *
     * @param aDstW    target display width
     * @param aDstH    target display height
     * @param aSrcW    source image width
     * @param aSrcH    source image height
     * @param scaleMode 1=fit width, 2=fit height, 3=fit both; any other value gives [0, 0]
     * @return [width, height] of the scaled output
     */
    public static int[] computeFitSize(int aDstW, int aDstH, int aSrcW, int aSrcH, int scaleMode) {
        int[] size = new int[2]; // New WidthxHeight
        switch (scaleMode) {
            case 1: // scale to fit width
                // Height follows the source aspect ratio. Example: a 200x100 source fit to width
                // 240 gives 240x120. A zero source height gives an infinite or NaN ratio, so the
                // cast result is not a useful size.
                size[1] = (int) (aDstW / ((double) aSrcW / aSrcH));
                size[0] = aDstW;
                break;
            case 2: // scale to fit height
                size[0] = (int) (aDstH * ((double) aSrcW / aSrcH));
                size[1] = aDstH;
                break;
            case 3: // scale to fit screen (letterbox)
                // The wider ratio decides which side touches the target, so the whole image fits
                // with bars on the other side. Example: 400x200 into 240x320 gives 240x120.
                if ((double) aSrcW / aSrcH > (double) aDstW / aDstH) {
                    size[1] = (int) (aDstW / ((double) aSrcW / aSrcH));
                    size[0] = aDstW;
                } else {
                    size[0] = (int) (aDstH * ((double) aSrcW / aSrcH));
                    size[1] = aDstH;
                }
                break;
            default:
                break;
        }
        return size;
    }

    public static Image resizeByMode(Image src, int scaleMode, int dstW, int dstH) {
        int[] newSize = computeFitSize(dstW, dstH, src.getWidth(), src.getHeight(), scaleMode);
        return resizeNearest(src, newSize[0], newSize[1]);
    }

    public static Image scaleToFit(Image src, int quality, int dstW, int dstH) {
        int[] newSize = computeFitSize(dstW, dstH, src.getWidth(), src.getHeight(), 3);
        return resizeSmooth(src, newSize[0], newSize[1]);
    }

    /**
     * Core smooth resampling routine (area averaging / box filter).
     * Processes one axis at a time via the axis parameters.
     */
    private static void averageResample(int[] rgbData, int[] result, int aNewSize, int aOrigSize,
                                        int aIterations, int aResultIncr, int aDataIncr, int aIterIncr) {
        int srcPos = 0;
        int pCount;
        int lastA = 0;
        int lastR = 0;
        int lastG = 0;
        int lastB = 0;
        int segA;
        int segR;
        int segG;
        int segB;

        if (aNewSize < aOrigSize) {
            // Downscaling - average contributing pixels
            for (int iter = 0; iter < aIterations; iter++) {
                // Each iteration handles one line: the start of the line in the source and in the
                // output, both advanced along the line by aResultIncr. Here aDataIncr steps
                // between source lines and aIterIncr between output lines.
                srcPos = iter * aDataIncr;
                int dstPos = iter * aIterIncr;
                pCount = 0;
                lastA = 0;
                lastR = 0;
                lastG = 0;
                lastB = 0;
                segA = 0;
                segR = 0;
                segG = 0;
                segB = 0;
                // Each output pixel covers aOrigSize/aNewSize source pixels, weighted in units of
                // aNewSize so every sum is exactly aOrigSize times the average. Example: 3 to 2
                // pixels gives weights 2 for the first pixel, then 1 and 1 split across the middle
                // pixel, then 2, each output dividing by 3.
                for (int dstIndex = 0; dstIndex < aNewSize; dstIndex++) {
                    int remaining = aOrigSize;
                    segA = 0;
                    segR = 0;
                    segG = 0;
                    segB = 0;

                    // Continue using bits of original pixel partially
                    if (pCount != 0) {
                        segA = lastA * pCount;
                        segR = lastR * pCount;
                        segG = lastG * pCount;
                        segB = lastB * pCount;
                        remaining = aOrigSize - pCount;
                    }

                    while (remaining > 0) {
                        lastA = rgbData[srcPos] >>> 24;
                        lastR = ((rgbData[srcPos] >> 16) & 0xFF);
                        lastG = ((rgbData[srcPos] >> 8) & 0xFF);
                        lastB = (rgbData[srcPos] & 0xFF);
                        srcPos = srcPos + aResultIncr;
                        if (remaining > aNewSize) {
                            segA = segA + aNewSize * lastA;
                            segR = segR + aNewSize * lastR;
                            segG = segG + aNewSize * lastG;
                            segB = segB + aNewSize * lastB;
                        } else {
                            segA = segA + remaining * lastA;
                            segR = segR + remaining * lastR;
                            segG = segG + remaining * lastG;
                            segB = segB + remaining * lastB;
                            // The leftover share of this source pixel goes into the next output
                            // pixel.
                            pCount = aNewSize - remaining;
                            // A zero alpha sum writes 0, so fully transparent output pixels drop
                            // their colour too.
                            if (segA != 0) {
                                result[dstPos] = (segA / aOrigSize) << 24
                                                 | ((segR / aOrigSize) << 16)
                                                 | ((segG / aOrigSize) << 8)
                                                 | (segB / aOrigSize);
                            } else {
                                result[dstPos] = 0;
                            }
                            dstPos = dstPos + aResultIncr;
                        }
                        // Remaining drops below zero only after an output pixel has been written,
                        // which ends the inner loop.
                        remaining = remaining - aNewSize;
                    }
                }
            }
        } else {
            // Upscaling - interpolate between pixels
            segA = 0;
            segR = 0;
            segG = 0;
            segB = 0;
            for (int iter = 0; iter < aIterations; iter++) {
                srcPos = iter * aDataIncr;
                int dstPos = iter * aIterIncr;
                pCount = 0;
                lastA = 0;
                lastR = 0;
                lastG = 0;
                lastB = 0;
                for (int dstIndex = 0; dstIndex < aNewSize; dstIndex++) {
                    // When the carried share covers a whole output pixel, it is filled from the
                    // last source pixel alone without reading a new one.
                    if (pCount >= aOrigSize) {
                        // Fill up one new pixel
                        segA = lastA * aOrigSize;
                        segR = lastR * aOrigSize;
                        segG = lastG * aOrigSize;
                        segB = lastB * aOrigSize;
                        pCount = pCount - aOrigSize;
                    } else {
                        // Use pieces of old pixels to create new one
                        segA = 0;
                        segR = 0;
                        segG = 0;
                        segB = 0;
                        // Finish rest of an old pixel
                        if (pCount != 0) {
                            segA += lastA * pCount;
                            segR += lastR * pCount;
                            segG += lastG * pCount;
                            segB += lastB * pCount;
                        }
                        lastA = rgbData[srcPos] >>> 24;
                        lastR = ((rgbData[srcPos] >> 16) & 0xFF);
                        lastG = ((rgbData[srcPos] >> 8) & 0xFF);
                        lastB = (rgbData[srcPos] & 0xFF);
                        srcPos = srcPos + aResultIncr;
                        // Add first subpixel to the pixel fill
                        segA += lastA * (aOrigSize - pCount);
                        segR += lastR * (aOrigSize - pCount);
                        segG += lastG * (aOrigSize - pCount);
                        segB += lastB * (aOrigSize - pCount);
                        // The unused part of the new source pixel, in aOrigSize units, carried
                        // into the following output pixels. Example: 2 to 3 pixels gives pCount 1,
                        // then the next output reads pixel two with weight 2.
                        pCount = aNewSize - (aOrigSize - pCount);
                    }
                    if (segA != 0) {
                        result[dstPos] = (segA / aOrigSize) << 24
                                         | ((segR / aOrigSize) << 16)
                                         | ((segG / aOrigSize) << 8)
                                         | (segB / aOrigSize);
                    } else {
                        result[dstPos] = 0;
                    }
                    dstPos = dstPos + aResultIncr;
                }
            }
        }
    }

    /**
     * Resizes an image using area-averaging (box filter) for smooth results.
     * Two-pass: first resample horizontally, then vertically.
     */
    public static Image resizeSmooth(Image src, int newWidth, int newHeight) {
        int origW = src.getWidth();
        int origH = src.getHeight();

        // Fix for full screen
        if (newWidth == 240 && newHeight == 320 && GameUi.screenWidth == 240 && GameUi.screenHeight == 320) {
            newHeight++;
        }

        // The image is read at its real height, so for a 240x320 image on a 240x320 screen the
        // buffers are one row taller than the data read; that extra row stays zero and comes out
        // fully transparent.
        int[] rgbData = new int[origW * origH];
        src.getRGB(rgbData, 0, origW, 0, 0, origW, origH);

        // Resample each row in the X axis
        int[] rgbData2 = new int[newWidth * origH];
        // First pass: each of origH rows is resampled from origW to newWidth pixels, giving a
        // newWidth by origH buffer.
        averageResample(rgbData, rgbData2, newWidth, origW, origH, 1, origW, newWidth);
        System.gc();

        // Resample each column in the Y axis
        int[] rgbData3 = new int[newWidth * newHeight];
        // Second pass works on columns: stepping by newWidth walks down one column, and each
        // column starts one element further.
        averageResample(rgbData2, rgbData3, newHeight, origH, newWidth, newWidth, 1, 1);
        System.gc();

        return Image.createRGBImage(rgbData3, newWidth, newHeight, true);
    }

    /**
     * Fast nearest-neighbour resize. Good quality for pixel art.
     */
    public static Image resizeNearest(Image src, int newWidth, int newHeight) {
        int origW = src.getWidth();
        int origH = src.getHeight();

        // Fix for full screen
        if (newWidth == 240 && newHeight == 320 && GameUi.screenWidth == 240 && GameUi.screenHeight == 320) {
            newHeight++;
        }

        // Save original image data
        int[] rgbData = new int[origW * origH];
        src.getRGB(rgbData, 0, origW, 0, 0, origW, origH);

        // Nearest-neighbour resize using fixed-point math (16-bit fraction)
        int wIncr = ((origW << 16) / newWidth) + 1;
        int hIncr = ((origH << 16) / newHeight) + 1;
        int ofs = 0;

        int[] rgbDataMod = new int[newWidth * newHeight];

        for (int h = 0; h < newHeight; h++) {
            for (int w = 0; w < newWidth; w++) {
                // The integer part of the accumulated position picks the source row and column.
                rgbDataMod[ofs++] = rgbData[((h * hIncr) >> 16) * origW + ((w * wIncr) >> 16)];
            }
        }

        System.gc();
        return Image.createRGBImage(rgbDataMod, newWidth, newHeight, true);
    }

    private static int clamp(int c) {
        if (c > 255) {
            c = 255;
        } else if (c < 0) {
            c = 0;
        }
        return c;
    }

    /**
     * Returns a copy of the image with each colour channel darkened by 'amount'.
     */
    public static Image darken(Image img, int amount) {
        int width = img.getWidth();
        int height = img.getHeight();
        if (width == 240 && height == 320 && GameUi.screenWidth == 240 && GameUi.screenHeight == 320) {
            height++;
        }
        int[] rgbData = new int[width * height];
        img.getRGB(rgbData, 0, width, 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < rgbData.length; ++i) {
            // Alpha is kept; each colour channel is reduced and clamped at zero, so a negative
            // amount brightens up to 255.
            rgbData[i] = rgbData[i] >>> 24 << 24
                         | clamp(((rgbData[i] >> 16) & 0xFF) - amount) << 16
                         | clamp(((rgbData[i] >> 8) & 0xFF) - amount) << 8
                         | clamp((rgbData[i] & 0xFF) - amount);
        }
        return Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * Returns a copy of the image with every pixel's alpha set to 0x64.
     */
    public static Image makeTranslucent(Image img, int amount) {
        int width = img.getWidth();
        int height = img.getHeight();
        if (width == 240 && height == 320 && GameUi.screenWidth == 240 && GameUi.screenHeight == 320) {
            height++;
        }
        int[] rgbData = new int[width * height];
        img.getRGB(rgbData, 0, width, 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < rgbData.length; ++i) {
            // The amount argument is not used; every pixel gets the same alpha and keeps its
            // colour.
            rgbData[i] = 0x64000000 | (rgbData[i] & 0xffffff);
        }
        return Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * Draws a semi-transparent filled rectangle using a 4x4 tile pattern.
     *
     * @param x       left position (not applied; tiles start at x = 0)
     * @param y       top position
     * @param width   rectangle width
     * @param height  rectangle height
     * @param opacity alpha value 0-255
     * @param g       target graphics
     */
    public static void drawTranslucentFill(int x, int y, int width, int height, int opacity, Graphics g) {
        int wSteps = 4;
        int hSteps = 4;
        // Each tile is rounded up by one pixel so four tiles cover the full width and height.
        int wIncr = (width / wSteps) + 1;
        int hIncr = (height / hSteps) + 1;
        int[] mask = new int[wIncr * hIncr];
        int alpha = opacity << 24;

        for (int i = 0; i < mask.length; i++) {
            mask[i] = alpha;
        }
        Image maskImg = Image.createRGBImage(mask, wIncr, hIncr, true);
        for (int y2 = 0; y2 < hSteps; y2++) {
            for (int x2 = 0; x2 < wSteps; x2++) {
                // Tiles start at 0 horizontally, not at x.
                g.drawImage(maskImg, 0 + wIncr * x2, y + hIncr * y2,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // --- Image loading ---

    /**
     * Resolves a file path relative to the game's folder, or to its wide or tall image folder.
     */
    public static String resolvePath(String fileName, boolean useFolders, boolean wide) {
        if (useFolders) {
            String folder = GameUi.recordNames[wide ? 1 : 2];
            // Images live under the base directory plus a subfolder chosen by wide.
            return prependBase(fileName, GameUi.recordNames[0].concat(folder));
        } else {
            return prependBase(fileName, GameUi.recordNames[0]);
        }
    }

    public static String prependBase(String path, String base) {
        // The prefix check is case-insensitive here but case-sensitive in open and loadImage.
        if (path.toLowerCase().startsWith(GameUi.recordNames[8])) {
            // URL path
            return path;
        }
        // Game file path
        return base.concat(path);
    }

    /**
     * Loads an image from a file path or URL.
     * Returns a 1x1 empty image on failure, with state set to negative.
     */
    public static Image loadImage(String fullPath) {
        Image img;
        try {
            if (fullPath.startsWith(GameUi.recordNames[8])) { // URL
                HttpConnection connection = (HttpConnection) Connector.open(fullPath, Connector.READ_WRITE, true);
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    connection.close();
                    throw new Exception();
                }
                InputStream is = connection.openInputStream();
                // The stream and connection are closed even when the data is no image.
                try {
                    img = Image.createImage(is);
                } finally {
                    is.close();
                    connection.close();
                }
                // state is set only on success, so a previous error state is cleared by a good
                // load.
                state = 1;
                System.gc();
            } else { // File
                img = Image.createImage(fullPath);
                state = 1;
            }
        } catch (Exception e) {
            state = -2;
            // A 1x1 placeholder is returned so callers always get a drawable image.
            img = Image.createImage(1, 1);
            error = null;
        } catch (OutOfMemoryError ex) {
            state = -2;
            img = Image.createImage(1, 1);
            error = ex.toString();
        }
        return img;
    }
}
