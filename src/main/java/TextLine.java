import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Provides a generic container for a line of text, which may or may not
 * have attributes.
 */
public final class TextLine
{
    /**
     * The line of text to display.
     */
    private String text;

    /**
     * The list of styles associated with the line.
     */
    private TextStyle[] styles;

    /**
     * The width of the line, in pixels.
     */
    private int width;

    /**
     * Creates a new text line.  Use when the Vector has already been
     * converted to an array.
     *
     * @param t the text associated with the line
     * @param s the style array for the text
     */
    public TextLine(String t, TextStyle[] s)
    {
        text = t;
        styles = s;
        width = measureWidth();
    }

    /**
     * Creates a new text line.
     *
     * @param t the text associated with the line
     * @param s the vector of styles for the text
     */
    public TextLine(String t, Vector s)
    {
        text = t;
        // The styles are copied into a new array, so later changes to the Vector do not affect
        // this line.
        styles = new TextStyle[s.size()];
        s.copyInto(styles);
        width = measureWidth();
    }

    /**
     * Returns the actual text of the line (without any styling information).
     *
     * @return the text
     */
    public final String getText()
    {
        return text;
    }

    /**
     * Measures the width of the text as it would appear with the styling
     * information in this object.
     *
     * @return the width in pixels, as calculated by Font#stringWidth
     */
    private int measureWidth()
    {
        // Styles build on fontPage, so it must be set (done in SplashActivity.init) before any
        // TextLine is created.
        Font currentFont = GameUi.fontPage;
        for (int c = 0; c < styles.length; c++)
        {
            // Bold, italic and underline add up across the whole line and the width is measured in
            // the final font; other kinds, including 3, do not change the width.
            switch (styles[c].getKind())
            {
                case 0:
                    currentFont = Font.getFont(currentFont.getFace(),
                            (currentFont.getStyle() | Font.STYLE_BOLD),
                            currentFont.getSize());
                    break;
                case 1:
                    currentFont = Font.getFont(currentFont.getFace(),
                            (currentFont.getStyle() | Font.STYLE_ITALIC),
                            currentFont.getSize());
                    break;
                case 2:
                    currentFont = Font.getFont(currentFont.getFace(),
                            (currentFont.getStyle() | Font.STYLE_UNDERLINED),
                            currentFont.getSize());
                    break;
                default:
                    // Nothing.
            }
        }
        return currentFont.stringWidth(text);
    }

    /**
     * Returns the pixel width of the text, as calculated by
     * Font#stringWidth.
     *
     * @return the width of the text, in pixels
     */
    public final int getWidth()
    {
        return width;
    }

    /**
     * Returns the styles associated with the line.
     *
     * @return the style array
     */
    public final TextStyle[] getStyles()
    {
        return styles;
    }
}
