/*
 * Shows word-wrapped text with inline style tags and image rows inside a clip rectangle, and
 * scrolls it by keys, pointer drags and an auto-scroll mode. setBounds must run before setText,
 * because setText wraps the raw text to clipWidth using measureText and sizes the view from
 * clipHeight. parseRows then turns the wrapped lines into TextBlock rows. Input callbacks only
 * record pendingKey and pendingCommand. The thread started by start() applies them about every 33
 * ms, scrolls, paints, flushes, and hands commands to the listener. The scroll position is held as
 * topRow plus pixelOffset, the pixels of that row hidden above the clip top.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class ScrollingTextPanel
        implements KeyHandler, Runnable {
    /**
     * Canvas whose game actions decode key codes; run() paints into g and flushes this canvas each
     * frame.
     */
    private GameCanvas canvas;
    private Graphics g;
    private PanelListener listener;
    /**
     * Text area. setBounds fixes clipX at 5 and clipWidth at w - 10, whatever x is passed.
     */
    private int clipX, clipY, clipWidth, clipHeight;
    private String title, displayTitle;
    private String path;

    /**
     * getLinkUrl indexes this array directly, so an index outside it throws.
     */
    private String[] linkUrls;
    private String[] linkLabels;
    /**
     * One TextBlock per display row. An image fills several consecutive rows that share one image
     * id.
     */
    private TextBlock[] rows;
    /**
     * Read by parseRows when it meets an image line, and set to null at the end of setText.
     */
    private LazyImage[] images;
    private boolean commentPage, votePage, hasLinks;
    private boolean voteOffered;
    /**
     * totalHeight is rowCount * rowHeight pixels, and rowHeight is GameUi.pageLineHeight +
     * settings[12]. All three stay 0 until setText runs.
     */
    private int totalHeight, rowCount, rowHeight;
    /**
     * visibleRows is clipHeight / rowHeight + 1, counting a partly shown row. topRow is the first
     * row at the clip top.
     */
    private int visibleRows, topRow;
    /**
     * Pixels of topRow scrolled above clipY. Mid-text scrolling keeps it below rowHeight, and the
     * end clamp in scrollDown sets it so the last row ends at the clip bottom.
     */
    private int pixelOffset;
    /**
     * Millisecond time, cut to int, of the last scroll. paint shows the progress bar for 1000 ms
     * after it.
     */
    private int lastActivity;
    private boolean running;
    /**
     * Game action of the key held since onKeyDown, or 0. onKeyUp clears it, and run() clears it
     * itself after one-shot actions such as a speed change or FIRE.
     */
    private int pendingKey;
    private Font font;
    /**
     * Pointer position along the scroll axis. In landscape it is screenHeight - x, so both
     * orientations scroll the same way.
     */
    private int dragStart;
    private boolean autoScroll;
    /**
     * Command code waiting for run() to deliver, 0 meaning none. Codes: 1 right soft key, 2 zone 3
     * tap, 3 links, 4 comment, 5 vote, 6 key 9, 7 key 7.
     */
    private int pendingCommand;
    /**
     * Set by the first drag event. onPointerUp only issues tap commands when it is false.
     */
    private boolean dragging;
    private boolean ownMusic;
    private boolean ownBackground;
    /**
     * When true, every scroll calls refreshVisible on the rows that were on screen before the
     * move.
     */
    private boolean lazyImages;

    /**
     * Stores content and flags only. Clip, rows and heights stay zero until setBounds and then
     * setText run.
     */
    public ScrollingTextPanel(String title, String path, String[] linkUrls,
                              String[] linkLabels, LazyImage[] images,
                              boolean ownMusic,
                              boolean commentPage, boolean votePage,
                              boolean voteOffered, boolean ownBackground,
                              boolean lazyImages,
                              GameCanvas canvas, Graphics g) {
        this.canvas = canvas;
        this.g = g;
        this.title = title;
        // Header text; the full title is kept for getTitle.
        this.displayTitle = GameUi.fitText(title);
        this.path = path;
        this.linkUrls = linkUrls;
        this.linkLabels = linkLabels;
        this.images = images;
        this.ownMusic = ownMusic;
        this.commentPage = commentPage;
        this.votePage = votePage;
        this.voteOffered = voteOffered;
        // hasLinks stays false for a null or empty array, so the left soft key then falls
        // through to the comment command.
        if (linkUrls != null && linkUrls.length > 0)
            this.hasLinks = true;
        // Page font. measureText reassigns this field while it measures style tags.
        this.font = GameUi.fontPage;
        this.autoScroll = false;
        this.dragging = false;
        this.ownBackground = ownBackground;
        this.lazyImages = lazyImages;
        this.dragStart = 0;
        this.pixelOffset = 0;
        this.topRow = 0;
        this.pendingCommand = 0;
    }

    /**
     * running is set before the thread starts, so the loop in run() enters at once.
     */
    public final void start() {
        this.running = true;
        new Thread(this).start();
    }

    /**
     * The loop sees this only at its next test, so the current frame still paints and may deliver
     * one command.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * Drops the content references. Scroll state and flags keep their values.
     */
    public final void release() {
        this.linkUrls = null;
        this.title = null;
        this.path = null;
        this.displayTitle = null;
        this.linkLabels = null;
        this.rows = null;
        this.images = null;
    }

    /**
     * Called before setText, because wrapping uses clipWidth and visibleRows uses clipHeight.
     */
    public final void setBounds(int x, int y, int w, int h) {
        clipX = 5;
        clipY = y;
        clipWidth = w - 10;
        clipHeight = h;
    }

    public final void setListener(PanelListener p) {
        listener = p;
    }

    public final void setAutoScroll(boolean b) {
        autoScroll = b;
    }

    /**
     * Clears voteOffered whatever is passed, so the left soft key moves on to links or the comment
     * command.
     */
    public final void resetVoteOffered(boolean b) {
        voteOffered = false;
    }

    public final String getTitle() {
        return title;
    }

    public final String getPath() {
        return path;
    }

    public final boolean hasOwnBackground() {
        return ownBackground;
    }

    /**
     * Content position, in pixels, of the clip's bottom edge. For example, topRow 3, rowHeight 10,
     * pixelOffset 4 and clipHeight 50 give 84. It reaches totalHeight exactly when the view is
     * clamped at the end.
     */
    private int computeScrollOffset() {
        return topRow * rowHeight + clipHeight + pixelOffset;
    }

    /**
     * Percentage by whole rows, ignoring pixelOffset. For example, topRow 5 of 20 rows gives 25.
     */
    public final int getScrollPercent() {
        return (topRow * 100) / rowCount;
    }

    /**
     * Restarts from the top and scrolls down the requested share of totalHeight. For example, 50
     * of 400 px scrolls 200 px, and scrollDown clamps any overshoot at the end.
     */
    public final void scrollToPercent(int percent) {
        this.pixelOffset = 0;
        this.topRow = 0;
        scrollDown(percent * totalHeight / 100);
    }

    public final boolean isAutoScroll() {
        return autoScroll;
    }

    public final String[] getLinkLabels() {
        return linkLabels;
    }

    public final String getLinkUrl(int i) {
        return linkUrls[i];
    }

    public final boolean isCommentPage() {
        return commentPage;
    }

    public final boolean isVotePage() {
        return votePage;
    }

    public final boolean hasLinks() {
        return hasLinks;
    }

    public final boolean isVoteOffered() {
        return voteOffered;
    }

    public final boolean hasOwnMusic() {
        return ownMusic;
    }

    /**
     * Draws background, progress bar, header and then the visible rows inside the clip. Only rows
     * from topRow to just past the clip bottom are visited.
     */
    public final void paint(Graphics g) {
        int startRow;
        int endRow;
        GameUi.drawBackground(g);
        // The bar shows only within 1000 ms of the last scroll, and only when the text is taller
        // than the clip.
        if (((int) System.currentTimeMillis() - lastActivity) < 1000) {
            if (totalHeight > clipHeight) {
                TransitionScreen.drawProgressBar(g);
            }
        }
        GameUi.drawScreen(displayTitle, totalHeight, computeScrollOffset(),
                          clipHeight, hasLinks, commentPage, voteOffered,
                          g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Id of the image last drawn in this frame. Only the first visible row of each image id
        // calls draw.
        int imageId = -1;
        startRow = topRow;
        // Starting pixelOffset above clipY shows the top row partly cut off.
        int drawY = clipY - pixelOffset;
        // Both branches give an exclusive end row. With rowCount 20, startRow 14 and visibleRows
        // 6, only 6 rows remain, so endRow is 21. The index 20 is then skipped by the bounds check
        // below. Otherwise visibleRows + 2 rows are visited.
        if (rowCount - startRow  < visibleRows + 1) {
            endRow = rowCount - startRow + 1 + startRow;
        } else {
            endRow =  visibleRows + 2 + startRow;
        }
        for (int i = startRow; i < endRow; i++) {
            // Indexes outside rows still advance drawY, so later rows stay in place.
            if (i >= 0 && i < rows.length) {
                // rows sharing an id belong to one image, which is drawn once
                switch (rows[i].getImageId()) {
                       case -1:
                         rows[i].draw(clipX, drawY, clipWidth, g);
                         break;
                    default:
                            if (rows[i].getImageId() != imageId) {
                                rows[i].draw(clipX, drawY, clipWidth, g);
                            }
                            imageId = rows[i].getImageId();
                            break;
                }
                drawY += rowHeight;
                // Rows starting below the screen cannot show, so the loop ends early.
                if (drawY > GameUi.screenHeight)
                    break;
            } else {
                drawY += rowHeight;
            }
        }
        // Restores the full-screen clip for the next frame's background and header.
        g.setClip(0, 0, GameUi.screenWidth, GameUi.screenHeight);
    }

    /**
     * Walks the rows that were visible at row start, the topRow before the scroll. For each image
     * met there, it refreshes the first row of that image when the image's row span no longer
     * overlaps rows topRow to topRow + visibleRows. For example, old topRow 0, new topRow 10 and
     * an image on rows 2 to 5: since 5 is less than 10, it is refreshed.
     */
    private void refreshVisible(int start) {
        int imageId = -1;
        for (int i = start;
                     i < start + visibleRows + 2 &&
                     i <= rowCount - 1;
        i++) {
        switch (rows[i].getImageId()) {

             case -1:
                 break;
           default:
                    if (rows[i].getImageId() != imageId) {
                        imageId = rows[i].getImageId();
                        if (!(rows[i].getFirstRow() <= (topRow + visibleRows) &&
                              rows[i].getLastRow() >= (topRow))) {
                            rows[i].refresh();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Moves the view n pixels down. The clip top's new content offset is split back into row and
     * remainder. For example, rowHeight 10, topRow 3, pixelOffset 4 and n 25 give 59, so topRow
     * becomes 5 and pixelOffset 9.
     */
    private void scrollDown(int n) {
        // Pre-scroll top row, so refreshVisible can check the images that were on screen.
        int startRow = topRow;
        int temp;
        if ((temp = (topRow * rowHeight +
                     pixelOffset + n))
                + clipHeight < totalHeight) {
            topRow = temp / rowHeight;
            pixelOffset = temp - (topRow * rowHeight);
        } else {
            // Past the end, the last row is aligned with the clip bottom. With rowCount 20,
            // rowHeight 10 and clipHeight 55, topRow is 20 - 5 - 1 = 14 and pixelOffset is 6 * 10
            // - 55 = 5. Text no taller than the clip does not move.
            if (totalHeight > clipHeight) {
                topRow = rowCount - clipHeight / rowHeight - 1;
                pixelOffset = (rowCount - topRow) * rowHeight -
                        clipHeight;
            }
        }
        if (lazyImages) {
            refreshVisible(startRow);
        }
    }

    /**
     * Moves the view n pixels up, with the same row and remainder split as scrollDown. Any result
     * of 0 or less snaps to the top; for example, 59 minus 70 gives the top.
     */
    private void scrollUp(int n) {
        int startRow = topRow;
        int temp;
        if ((temp = topRow * rowHeight + pixelOffset -
                                      n) > 0) {
            topRow = temp / rowHeight;
            pixelOffset = temp - (topRow * rowHeight);
        } else {
            pixelOffset = 0;
            topRow = 0;
        }
        if (lazyImages) {
            refreshVisible(startRow);
        }
    }

    /**
     * Pixel width of a piece of text, leaving out recognised tags and applying their style to the
     * font used for the text after them. parseTag result 5 marks a bracket that is not a tag. An
     * empty piece measures 0.
     */
    private int measureText(String text) {
        int result = 0;

        if (text.length() > 0) {
            if (text.indexOf('[') != -1) {
                int start = 0;
                int end = 0;
                int index = 0;
                // start moves past each tag or stray '[' to mark the text not yet measured.
                while ((index = text.indexOf('[', start)) != -1) {

                    // ']' is searched from start, not from index. A ']' before this '[' therefore
                    // gives end at most index, and the '[' counts as ordinary text. With no ']' at
                    // all, the tag is taken to run to the last character.
                    if ((end = text.indexOf(']', start)) == -1) {
                        end = text.length() - 1;
                    }
                    String candidate = null;
                    if (end > index) {
                        candidate =
                        text.substring(index, end + 1).toLowerCase().trim();
                    }
                    int tag;
                    if (candidate != null &&
                        (tag = TextStyle.parseTag(candidate)) != 5) {
                        // The text before the tag is measured in the font in force before the tag
                        // changes it.
                        result += font.substringWidth(text, start,
                                index - start);
                        start = end + 1;
                        switch (tag) {
                        case 0:
                        case 1:
                        case 2: {
                            int face = font.getFace();
                            // The candidate begins with '[', so a '/' in second place marks a
                            // closing tag.
                            boolean isClosing = candidate.charAt(1) == '/';
                            int style;
                            int baseSize = font.getSize();
                            switch (tag) {
                            case 0:
                                // Tags 0, 1 and 2 each switch one of bold, italic or underline and
                                // keep the other two style bits of the current font. Other
                                // recognised tags add no width and leave the font as it is.
                                style = (isClosing ? 0 : Font.STYLE_BOLD) |
                                        (font.isUnderlined() ? Font.STYLE_UNDERLINED : 0) |
                                        (font.isItalic() ? Font.STYLE_ITALIC : 0);
                                break;
                            case 1:
                                style = (isClosing ? 0 : Font.STYLE_ITALIC) |
                                        (font.isUnderlined() ? Font.STYLE_UNDERLINED : 0) |
                                        (font.isBold() ? Font.STYLE_BOLD : 0);
                                break;
                            case 2:
                                style = (isClosing ? 0 : Font.STYLE_UNDERLINED) |
                                        (font.isBold() ? Font.STYLE_BOLD : 0) |
                                        (font.isItalic() ? Font.STYLE_ITALIC : 0);
                                break;
                            default:
                                style = font.getStyle();
                            }
                            // Stored in the field, so the style stays in force for later pieces
                            // until its closing tag is measured.
                            font = Font.getFont(face, style, baseSize);
                        }
                        break;
                        default:
                            break;
                        }
                    } else {
                        // An unrecognised '[' is measured as text together with the text before
                        // it, and scanning resumes after it.
                        result += font.substringWidth(text, start,
                                ((index < text.length() - 1)
                                ? index + 1 : index)
                                - start);
                        start = index + 1;
                    }
                }
                // Adds the width of the text after the last tag or '['.
                if (end != -1 && end < text.length()) {
                    result += font.substringWidth(text, start,
                            text.length() - start);
                }
            } else {
                // Without any '[', the whole piece is measured in the current font and the font is
                // left unchanged.
                result = font.stringWidth(text);
            }
        }
        return result;
    }

    /**
     * Removes only the most recent style entry of that kind, so a closing tag ends the innermost
     * open one. A closing tag with no open match changes nothing.
     */
    private static void removeTag(int tag, Vector v) {
        for (int i = v.size() - 1; i >= 0; i--) {
            if (((TextStyle) v.elementAt(i)).getKind() == tag) {
                v.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Turns the wrapped lines into TextBlocks. Image lines become several image rows; every other
     * line becomes one row of styled segments.
     */
    private TextBlock[] parseRows(String[] lines) {
        // Stack of open styles. It is not reset between lines, so a style opened on one line still
        // applies on the following lines.
        Vector state = new Vector();
        Vector rows = new Vector();
        Vector segments = new Vector();

        // Position in the current line where unconsumed text starts; reset to 0 after each text
        // line.
        int cursor = 0;
        for (int rowIndex = 0; rowIndex < lines.length; rowIndex++) {

            // Image line: the trimmed, lowercased line starts with GameUi.recordNames[27] and ends
            // with ']'. The number from character 4 up to the ']' indexes images.
            if (lines[rowIndex].toLowerCase().trim().startsWith(
                        GameUi.recordNames[27]) &&
                lines[rowIndex].trim().endsWith("]")) {
                int index = Integer.parseInt(lines[rowIndex].trim().substring(4,
                        lines[rowIndex].trim().length() - 1));
                // Rows for the image: its height in whole rows plus 2. For example, 45 px with 10
                // px rows takes 6 rows, or 60 px.
                int blocks = this.images[index].getHeight() /
                             (GameUi.pageLineHeight + GameUi.settings[12]) + 2;

                // Negative half of the spare space, so the image sits centred across its rows.
                // With 60 px of rows and a 45 px image, (60 - 45) / 2 is 7, so the rows get
                // offsets -7, 3, 13 and onward.
                int drawY = -((blocks *
                                      (GameUi.pageLineHeight +
                                              GameUi.settings[12]))
                              - this.images[index].getHeight()) / 2;

                // start is the row index just before the first image row, and end is the index of
                // the last. With 10 rows already added and 6 blocks, rows 10 to 15 get start 9 and
                // end 15.
                int start = rows.size() - 1;

                int end = start + blocks;
                for (int y = 0; y < blocks; y++) {
                    rows.addElement(new TextBlock(this.images[index], index,
                            drawY, start, end));
                    drawY += GameUi.pageLineHeight + GameUi.settings[12];
                }
            } else {
                int index;
                // Each recognised tag ends the current segment. Text before it is added with the
                // styles open at that moment, and then the tag opens or closes a style.
                while ((index = lines[rowIndex].indexOf('[', cursor)) != -1) {
                    int end = 0;
                    String candidate = null;
                    // A '[' without a later ']' leaves candidate null and is kept as text.
                    if ((end = lines[rowIndex].indexOf(']', index)) != -1) {
                        if (end > index) {
                            candidate = lines[rowIndex]
                                            .substring(index, end + 1)
                                            .toLowerCase().trim();
                        }
                    }
                    int tag;
                    if (candidate != null &&
                        (tag = TextStyle.parseTag(candidate)) != 5) {
                        String text = lines[rowIndex].substring(cursor, index);
                        cursor = end + 1;
                        if (text.length() > 0) {
                            segments.addElement(new TextLine(text, state));
                        }
                        if (candidate.charAt(1) == '/') {
                            removeTag(tag, state);
                            continue;
                        } else if (tag == 4) {
                            // Tag 4 carries a colour as hex digits from character 7 up to the ']'.
                            // For example, digits ff0000 give 0xFF0000, which is 16711680.
                            int color = Integer.parseInt(candidate.substring(7,
                                            candidate.length() - 1),
                                    16);
                            state.addElement(new TextStyle(tag, color));
                        } else {
                            state.addElement(new TextStyle(tag));
                        }
                        continue;
                    }
                    // An unrecognised '[' stays in the text, ending a segment, and scanning
                    // resumes after it.
                    String text = lines[rowIndex].substring(cursor, index + 1);
                    if (text.length() > 0) {
                        segments.addElement(new TextLine(text, state));
                    }
                    cursor = index + 1;
                }
                String text = lines[rowIndex].substring(cursor,
                        lines[rowIndex].length());

                if (text.length() > 0) {
                    segments.addElement(new TextLine(text, state));
                }
                // Every text line makes exactly one row, an empty line giving a row with no
                // segments. segments is emptied afterwards for the next line.
                rows.addElement(new TextBlock(segments));
                segments.removeAllElements();
                cursor = 0;
            }
        }
        // An empty text still gets one empty row, so the row count that the scroll percentage
        // divides by is never zero.
        if (rows.isEmpty()) {
            rows.addElement(new TextBlock());
        }
        TextBlock[] r = new TextBlock[rows.size()];
        rows.copyInto(r);
        state.removeAllElements();
        rows.removeAllElements();
        segments.removeAllElements();
        return r;
    }

    /**
     * Wraps raw text into rows no wider than clipWidth. Each pass takes the piece from cursor
     * through the next space, CR or LF and appends it to the current row if it fits. If it does
     * not fit, the row is closed and the same piece is tried again on a new row. A piece wider
     * than the clip is split by character width.
     */
    public final void setText(String raw) {
        Vector rows = new Vector();
        int length = raw.length();
        int cursor = 0;
        int width = 0;
        int lineBreak = 0;
        StringBuffer word = new StringBuffer();
        do {
            int space = raw.indexOf(' ', cursor);

            int cr = raw.indexOf('\r', cursor);

            int lf = raw.indexOf('\n', cursor);

            if (space == -1) {
                // With no space left, the piece runs to the end of the text.
                space = length - 1;
            }
            // LF is used when there is no CR before it or when it is the second half of a CRLF
            // pair; otherwise a lone CR earlier than the space ends the row.
            if (lf != -1 && (cr == -1 || cr >= lf - 1)) {
                if (lf < space) {
                    lineBreak = 1;
                    space = lf;
                }
            } else if (cr != -1 && (cr < space)) {
                lineBreak = 1;
                space = cr;
            }
            // The piece keeps its delimiter: a space stays in the row text, and line breaks are
            // cut off when the row closes.
            String piece = raw.substring(cursor, space + 1);
            int pieceWidth = measureText(piece);

            if (width + pieceWidth <= this.clipWidth) {
                word.append(piece);
                width += pieceWidth;
                cursor = space + 1;
                if (lineBreak != 0) {
                    // Drops the line-break characters from the row, two for a CRLF pair. For
                    // example, the row "ab\r\n" is stored as "ab".
                    rows.addElement(word.toString().substring(
                                            0,
                                            (cr != -1 && lf == cr + 1)
                                            ? word.length() - 2 : word.length() - 1));

                    word = new StringBuffer();
                    width = 0;
                    lineBreak = 0;
                }
            } else {
                // The row built so far is closed. cursor is not advanced, so the next pass
                // measures the same piece against an empty row.
                if (word.length() != 0) {

                    rows.addElement(word.toString());
                }
                if (lineBreak != 0) {

                    lineBreak = 0;
                }
                // Copies characters while their running width fits the clip, copying recognised
                // tags without width. It stops at a CR, an LF or the first character that would
                // overflow, and emits that part as a row. For example, with 8 px characters and
                // clipWidth 100, 12 characters fit (96 px) and the 13th would make 104.
                if (pieceWidth > this.clipWidth) {
                    StringBuffer decomposed = new StringBuffer();

                    int token = 0;
                    while (true) {
                        switch (raw.charAt(cursor)) {
                        case '\n':
                        case '\r':
                            break;
                        // An unrecognised '[' falls through and is measured as a normal character.
                        case '[': {
                            int end = 0;
                            String candidate;
                            if ((end = raw.indexOf(']', cursor)) != -1 &&
                                (TextStyle
                                 .parseTag(candidate = raw.substring(cursor,
                                         end + 1)))
                                != 5) {
                                decomposed.append(candidate);
                                cursor += end - cursor + 1;
                                continue;
                            }
                        }
                        default:
                            int advance = font.charWidth(raw.charAt(cursor));
                            if ((token +
                                 advance)
                                    <= this.clipWidth) {
                                decomposed.append(raw.charAt(cursor));
                                cursor++;
                                token += advance;
                                continue;
                            } else {
                                break;
                            }
                        }
                        // cursor stays on the character that stopped the split, so the next pass
                        // continues from there.
                        rows.addElement(decomposed.toString());

                        break;
                    }
                }

                word = new StringBuffer();
                width = 0;
            }
        } while (cursor < length);

        // Last unfinished row; a trailing CR is removed.
        if (word.length() != 0) {

            rows.addElement((word.charAt(word.length() - 1) == '\r') ?
                                    word.toString().substring(
                                            0, word.length() - 1)
                                    : word.toString());
        }

        String[] lines = new String[rows.size()];
        rows.copyInto(lines);
        rows.removeAllElements();
        this.rows = parseRows(lines);
        // The image rows hold the images themselves after parsing, so the array is dropped; a
        // later setText finds it null.
        images = null;

        System.gc();

        this.rowCount = this.rows.length;
        this.rowHeight = GameUi.pageLineHeight +
                         GameUi.settings[12];
        totalHeight = this.rows.length * rowHeight;

        // Example: clipHeight 55 and rowHeight 10 give 6 visible rows, counting the partial one.
        this.visibleRows = clipHeight / this.rowHeight + 1;
        // Only text taller than the clip gets a progress bar, and lastActivity is stamped so it
        // shows at once.
        if (totalHeight > clipHeight) {

            TransitionScreen.initProgressBar((clipWidth - 4) + 10, clipY,
                                clipHeight, clipHeight, computeScrollOffset(),
                                                  totalHeight);
            lastActivity = (int) System.currentTimeMillis();
        }
    }

    /**
     * Keys 1 and 3 jump to the top or the end at once. Keys 7 and 9 queue commands. Soft keys only
     * mark themselves pressed, and their command comes on release. Any other key becomes a held
     * game action that run() acts on each frame.
     */
    public final void onKeyDown(int key) {
        switch (key) {
 // Scrolling up or down by totalHeight always reaches the clamp, giving the top or the end.
 case Canvas.KEY_NUM1 :
                scrollUp(totalHeight);
                lastActivity = (int) System.currentTimeMillis();
                return;
 case Canvas.KEY_NUM3 :
                scrollDown(totalHeight);
                lastActivity = (int) System.currentTimeMillis();
                return;
        case Canvas.KEY_NUM7:  pendingCommand = 7;
            return;
        case Canvas.KEY_NUM9:  pendingCommand = 6;
            return;
        default:
            break;
        }
        if (key == GameUi.rightSoftKey) {
            GameUi.pressRight();
            return;
        } else if (key == GameUi.leftSoftKey) {
            GameUi.pressLeft();
            return;
        }

        // Stays in effect until onKeyUp clears it.
        this.pendingKey = canvas.getGameAction(key);
    }

    /**
     * Clears the held action, then turns a soft key release into a command, but only if GameUi
     * still shows that key as pressed.
     */
    public final void onKeyUp(int key) {

        this.pendingKey = 0;

        // GameUi.rightPressed and GameUi.leftPressed are read before GameUi.releaseKeys runs at
        // the end.
        if (key == GameUi.rightSoftKey) {
            if (GameUi.rightPressed) {
                pendingCommand = 1;
            }
        } else if (key == GameUi.leftSoftKey) {
            if (GameUi.leftPressed) {

                // Left soft key priority: the vote offer, then the links, then the comment command.
                if (voteOffered) {
                    pendingCommand = 5;
                } else if (hasLinks) {
                    pendingCommand = 3;
                } else {
                    if (commentPage) {
                        pendingCommand = 4;
                    }
                }
            }
        }
        GameUi.releaseKeys();
    }

    /**
     * A repeat acts as a fresh press: keys 1 and 3 jump again, and keys 7 and 9 queue their
     * commands again.
     */
    public final void onKeyRepeat(int key) {
        onKeyDown(key);
    }


    /**
     * Saves the position along the scroll axis for drags and for the zone check on release. Zones
     * 1 and 2 mark the left or right soft key pressed.
     */
    public final void onPointerDown(int x, int y) {
        dragStart = GameUi.isLandscape ? GameUi.screenHeight - x : y;
        switch (GameUi.zoneAt(GameUi.isLandscape ? y : x, dragStart)) {
        case 1:
            GameUi.pressLeft();
            return;
        case 2:
            GameUi.pressRight();
            return;
        default:
            break;
        }
    }

    /**
     * A release without dragging acts as a tap. The zone is looked up with the cross-axis
     * coordinate of the release and dragStart from the press. Zone 1 chooses a command as the left
     * soft key does, zone 2 acts as the right soft key, and zone 3 queues command 2.
     */
    public final void onPointerUp(int x, int y) {
        GameUi.releaseKeys();
        if (!dragging) {
            switch (GameUi.zoneAt(GameUi.isLandscape ? y : x, dragStart)) {
            case 1:
                if (voteOffered) {
                    pendingCommand = 5;
                } else if (hasLinks) {
                    pendingCommand = 3;
                } else {
                    if (commentPage) {
                        pendingCommand = 4;
                    }
                }

                break;
            case 2:
                pendingCommand = 1;

                break;
            case 3:
                pendingCommand = 2;

                break;
            default:
                break;
            }
        }
        dragging = false;
        dragStart = 0;
    }

    /**
     * The first drag event only records the position. Each later one moves by the distance since
     * the previous event, against the finger: going from 120 to 100 scrolls down 20 px.
     */
    public final void onPointerDrag(int x, int y) {
        int position = GameUi.isLandscape ? GameUi.screenHeight - x : y;
        if (!dragging) {
            dragStart = position;
            dragging = true;
        } else {
            if (position < dragStart) {
                // In auto-scroll, a drag changes the speed in settings[15] instead: moving up
                // lowers it, but never below 1.
                if (autoScroll) {
                    GameUi.settings[15] = (GameUi.settings[15] <= 1)
                                                   ? GameUi.settings[15]
                                                   : GameUi.settings[15] - 1;
                } else {

                    scrollDown((dragStart - position));
                }
                lastActivity = (int) System.currentTimeMillis();
            } else {
                if (autoScroll) {
                    // Moving down raises the speed by one unless it is already above 10.
                    GameUi.settings[15] = (GameUi.settings[15] > 10)
                                                   ? GameUi.settings[15]
                                                   : GameUi.settings[15] + 1;
                } else {

                    scrollUp((position - dragStart));
                }
                lastActivity = (int) System.currentTimeMillis();
            }
            dragging = true;
            GameUi.releaseKeys();
            // Later distances are measured from this event, not from where the drag began.
            dragStart = position;
        }
    }

    /**
     * Does nothing; repainting is done by the loop in run().
     */
    public final void refresh() {
    }

    /**
     * Frame loop. It applies the held key, advances auto-scroll, paints, flushes, then delivers a
     * queued command and sleeps. Portrait: UP and DOWN step by settings[14] or change the
     * auto-scroll speed, while LEFT and RIGHT page by clipHeight with a 150 ms pause. Landscape:
     * UP and DOWN page, while LEFT steps down and RIGHT steps up.
     */
    public final void run() {
        // Any exception thrown in the loop ends it and the thread, with nothing reported.
        try {
            while (running) {
                long startTime = System.currentTimeMillis();
                // settings[15] is the auto-scroll speed (1..10), settings[14] the scroll step
                switch (this.pendingKey) {
                case Canvas.UP:
                    if (GameUi.isLandscape) {
                        scrollUp(clipHeight);
                        Thread.sleep(150);
                    } else {
                        // A speed change clears pendingKey, so one press changes the speed once.
                        // Steps repeat every frame while the key is held.
                        if (autoScroll) {
                            GameUi.settings[15] = (GameUi.settings[15] <= 1)
                                                           ? GameUi.settings[15]
                                                           : GameUi.settings[15] - 1;
                            this.pendingKey = 0;
                        } else {
                            scrollUp(GameUi.settings[14]);
                        }
                    }
                    lastActivity = (int) System.currentTimeMillis();
                    break;
                case Canvas.LEFT:
                    if (GameUi.isLandscape) {
                        if (autoScroll) {
                            GameUi.settings[15] = (GameUi.settings[15] > 10)
                                                           ? GameUi.settings[15]
                                                           : GameUi.settings[15] + 1;
                            this.pendingKey = 0;
                        } else {
                            scrollDown(GameUi.settings[14]);
                        }
                    } else {
                        scrollUp(clipHeight);
                        Thread.sleep(150);
                    }
                    lastActivity = (int) System.currentTimeMillis();
                    break;
                case Canvas.RIGHT:
                    if (GameUi.isLandscape) {
                        if (autoScroll) {
                            GameUi.settings[15] = (GameUi.settings[15] <= 1)
                                                           ? GameUi.settings[15]
                                                           : GameUi.settings[15] - 1;
                            this.pendingKey = 0;
                        } else {
                            scrollUp(GameUi.settings[14]);
                        }
                    } else {
                        scrollDown(clipHeight);
                        Thread.sleep(150);
                    }
                    lastActivity = (int) System.currentTimeMillis();
                    break;
                case Canvas.DOWN:
                    if (GameUi.isLandscape) {
                        scrollDown(clipHeight);
                        Thread.sleep(150);
                    } else {
                        if (autoScroll) {
                            GameUi.settings[15] = (GameUi.settings[15] > 10)
                                                           ? GameUi.settings[15]
                                                           : GameUi.settings[15] + 1;
                            this.pendingKey = 0;
                        } else {
                            scrollDown(GameUi.settings[14]);
                        }
                    }
                    lastActivity = (int) System.currentTimeMillis();
                    break;
                // FIRE toggles auto-scroll once per press.
                case Canvas.FIRE:
                    autoScroll = !autoScroll;
                    this.pendingKey = 0;
                    break;
                }
                // Auto-scroll moves settings[15] px per frame. Using the end example in
                // scrollDown, the offset becomes 14 * 10 + 55 + 5 = 200, equal to totalHeight, so
                // auto-scroll switches off on the next frame.
                if (autoScroll) {
                    if (computeScrollOffset() >= totalHeight) {
                        autoScroll = false;
                    }
                    scrollDown(GameUi.settings[15]);
                    lastActivity = (int) System.currentTimeMillis();
                }
                paint(g);
                canvas.flushGraphics();
                if (pendingCommand != 0) {
                    // Commands are delivered after painting and on this thread; a null listener
                    // throws here and ends the loop. The command is taken before it is delivered,
                    // so one set meanwhile waits for the next frame.
                    int command = pendingCommand;
                    pendingCommand = 0;
                    listener.onPanelEvent(this, command);
                }
                // Keeps frames about 33 ms apart. For example, a 20 ms frame sleeps 13 ms, and a
                // frame over 28 ms still sleeps 5 ms.
                long sleep = 33L - (System.currentTimeMillis() - startTime);
                Thread.sleep((sleep > 0) ? sleep : 5L);

            }
        } catch (Exception ex) {
        }
    }
}
