import javax.microedition.lcdui.Graphics;

/**
 * Holds information about a single styling instruction.
 */
public final class TextStyle
{
    /**
     * The kind of style.
     */
    private int kind;

    /**
     * The value associated with the style.
     */
    private int value;

    /**
     * Creates a new style instance.
     *
     * @param k the kind of style
     */
    public TextStyle(int k)
    {
        kind = k;
    }

    /**
     * Creates a new style instance.
     *
     * @param k the kind of style
     * @param v the value of the style
     */
    public TextStyle(int k, int v)
    {
        kind = k;
        value = v;
    }

    /**
     * Returns the style type for the given tag, or 5 if the given tag
     * isn't recognized.
     *
     * @param text the tag string to check
     *
     * @return the style code, or 5 for no style
     */
    public static int parseTag(String text)
    {
        // Tags of length two or less, such as "<>", are never recognized and give 5.
        if (text.length() > 2)
        {
            // Strip the enclosing delimiters and the leading slash of a
            // closing tag.
            String minimal = text.substring(1, text.length() - 1);
            // A closing tag gives the same code as its opening tag, for example both "<b>" and
            // "</b>" give 0.
            if ((minimal.length() > 1) && (minimal.charAt(0) == '/'))
            {
                minimal = minimal.substring(1);
            }
            if (minimal.length() == 1)
            {
                switch (minimal.charAt(0))
                {
                    case 'b':
                        return 0;
                    case 'i':
                        return 1;
                    case 's':
                        return 3;
                    case 'u':
                        return 2;
                    default:
                        return 5;
                }
            }
            else
            {
                // Longer tags are compared with recordNames 29 to 31, and a tag that starts with
                // recordNames[32] gives 4, so recordNames must be loaded before parsing.
                if (minimal.equals(GameUi.recordNames[29]))
                {
                    return Graphics.TOP | Graphics.LEFT;
                }
                else if (minimal.equals(GameUi.recordNames[30]))
                {
                    return Graphics.TOP | Graphics.HCENTER;
                }
                else if (minimal.equals(GameUi.recordNames[31]))
                {
                    return Graphics.TOP | Graphics.RIGHT;
                }
                else if (minimal.startsWith(GameUi.recordNames[32]))
                {
                    return 4;
                }
            }
        }
        return 5;
    }

    /**
     * Returns the kind of style.
     *
     * @return the style type
     */
    public final int getKind()
    {
        return kind;
    }

    /**
     * Returns the value associated with the style.
     *
     * @return the style value
     */
    public final int getValue()
    {
        return value;
    }
}
