/*
 * Represents one drawable row of rich text: either a run of styled TextLine segments or a slice of
 * an embedded LazyImage. draw chooses between the two by imageId. A value of -1 draws the segments
 * left to right from a start x set by the first alignment style found. Any other value hands
 * drawing to the element, passing the horizontal centre and a y raised by offsetY. totalWidth, the
 * sum of the segment widths, is computed once and used to centre or right-align text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Styled text line or embedded element for rich text output
public final class TextBlock
{
	/**
	 * Set only by the image constructor; text blocks leave it null.
	 */
	private LazyImage element;

	private TextLine[] segments;
	private int totalWidth;

	private int imageId;
	private int offsetY;
	/**
	 * Set only by the image constructor and returned unchanged by the getters; text blocks report
	 * 0.
	 */
	private int firstRow;
	private int lastRow;

	// TextBlock(Vector v)
	public TextBlock(Vector vector)
	{
		segments = new TextLine[vector.size()];
		vector.copyInto(segments);
		// Computed once here, since segments is not changed afterwards.
		totalWidth = computeWidth();
		// Image id -1 marks a text block; any other value marks an embedded image.
		imageId = -1;
	}

	// TextBlock(LazyImage img, int imageId, int offsetY, int firstRow, int lastRow)
	public TextBlock(LazyImage element, int imageId, int offsetY, int firstRow, int lastRow)
	{
		this.element = element;

		segments = null;
		totalWidth = 0;
		this.imageId = imageId;
		this.offsetY = offsetY;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
	}

	public TextBlock()
	{
		element = null;

		// Holds one empty, unstyled segment, so drawing shows nothing and the width stays 0.
		segments = new TextLine[] { new TextLine(new String(), new TextStyle[0]) };
		totalWidth = 0;
		imageId = -1;
	}

	public final int getFirstRow()
	{
		return firstRow;
	}

	public final int getLastRow()
	{
		return lastRow;
	}

	public final int getImageId()
	{
		return imageId;
	}

	/**
	 * Needs a block made by the image constructor, because element is null in text blocks.
	 */
	public final void refresh() { element.clearImage(); }

	private int computeWidth()
	{
		int w = 0;

		for (int i = 0; i < segments.length; ++i)
			w += segments[i].getWidth();

		return w;
	}

	public final void draw(int x, int y, int screenWidth, Graphics graphics)
	{
		int offsetX;

		switch (imageId)
		{
			// element object
			default: element.draw(x + (screenWidth / 2), y - offsetY, graphics);
					 break;

			// text object
			case -1: offsetX = x;
					 // Only the first alignment style takes effect. For example, with totalWidth
					 // 100, screenWidth 240 and x 0, centring puts offsetX at 70.
					 boolean setX = false;
					 boolean underline = false;

					 for (int i = 0; i < segments.length; ++i)
					 {
						 TextStyle[] styles = segments[i].getStyles();
						 String text = segments[i].getText();

						 Font font = GameUi.fontPage;
						 // Font and colour are reset for every segment, so bold or colour styles
						 // never carry over to the next segment.
						 int fgColor = GameUi.settings[3];

						 for (int j = 0; j < styles.length; ++j)
						 {
							 switch (styles[j].getKind())
							 {
								 // set alignment flag
								 case Graphics.TOP | Graphics.HCENTER: if (!setX)
														 {
															offsetX = x + ((screenWidth / 2) - (totalWidth / 2));
															setX = true;
														 }

														 break;

								 case Graphics.TOP | Graphics.LEFT: if (!setX)
													   {
														   offsetX = x;
														   setX = true;
													   }

													   break;

								 case Graphics.TOP | Graphics.RIGHT: if (!setX)
														{
														   offsetX = x + screenWidth - totalWidth;
														   setX = true;
													   	}

													   	 break;

								 // set style and color
								 case 0: font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize());
													  break;

								 case 1: font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_ITALIC, font.getSize());
														break;

								 case 2: font = Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
														   break;

								 // line drawn across the text
								 case 3: underline = true;
														   break;

								 case 4: fgColor = styles[j].getValue();
								 					   break;
							 }
						 }

						 graphics.setFont(font);
						 graphics.setColor(fgColor);
						 graphics.drawString(text, offsetX, y, Graphics.TOP | Graphics.LEFT);

						 if (underline)
						 {
							 int lineY = y + font.getHeight() / 2;
							 graphics.drawLine(offsetX, lineY, offsetX + segments[i].getWidth(), lineY);
							 underline = false;
						 }

						 // The next segment starts after this one's stored width, not after the
						 // width measured with the styled font.
						 offsetX += segments[i].getWidth();
					 }
		}
	}
}
