import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// User interface and persistence utility class
public final class GameUi
{
	// Frequently used font objects
	public static Font fontDefault;
	public static Font fontPage;
	public static Font fontText;

	// Screen dimensions
	public static int screenWidth;
	public static int screenHeight;

	// Heights of the top and bottom soft-key bars
	public static int topBarHeight;
	public static int bottomBarHeight;

	public static Image backgroundImage;

	// Key codes of the left and right soft keys, which differ between phone makers
	public static int leftSoftKey;

	// Calendar used to draw the clock
	private static Calendar clock;

	public static int lineHeight;

	// Cursor asset loaded at runtime
	public static Image cursorImage;

	public static boolean isLandscape;

	public static byte[] versionBytes = { '4', '.', '0' };

	public static boolean isWide;

	public static boolean usingKeys;

	public static boolean musicOn;

	public static boolean rightPressed;
	public static boolean leftPressed;

	// Resource decryption key
	public static byte[] keyBytes             = { 'K','E','Y','-','H','E','R','E' };

	public static byte[] resourceNameBytes    = { '/','s','y','s','/','s','y','s','.','d','a','t' };
	public static String storeId;

	// RMS record names for persistent settings and history
	public static String[] recordNames;

	public static int[] config;

	public static byte mode;

	public static String serverUrl;
	public static String musicFile;

	public static int pageLineHeight;

	private static String backgroundFile;

	public static int cursorHeight;

	public static String userName;

	public static int markerWidth;
	public static int markerHeight;

	public static String aboutPath;

	// Graphics context for the back buffer
	public static Graphics backGraphics;
	private static Image softUpImage;
	private static Image softDownImage;

	// Array of UI string constants
	public static String[] labels;

	// Back buffer used in landscape mode
	public static Image backBuffer;

	public static int rightSoftKey;

	public static int[] settings;

	// Reads a vector of encoded strings from a record store
	private static Vector readRecords(String storeName)
	{
		Vector results = null;
		RecordStore rs = null;

		try
		{
			// The inner try treats a store that does not exist as empty, returning null without
			// deleting anything.
			try
			{
				rs = RecordStore.openRecordStore(storeName, false);
				results = new Vector();

				// RMS record ids start at 1, so the loop runs from 1 through getNumRecords.
				for (int i = 1; i <= rs.getNumRecords(); ++i)
					results.addElement(Cipher.decode(new String(rs.getRecord(i)), 2));
			}

			catch (RecordStoreNotFoundException ecnf)
			{
				// this one is ok
				results = null;
			}

			rs.closeRecordStore();
		}

		catch (Exception e)
		{
			// something got wrong, reset store
			results = null;

			try
			{
				// An open store cannot be deleted, so one that failed while open is closed first.
				if (rs != null) rs.closeRecordStore();
				RecordStore.deleteRecordStore(storeName);
			}

			catch (RecordStoreException rse) {}
		}

		return results;
	}

	// Writes an array of strings to a record store after encoding
	private static void writeRecords(String storeName, String[] records)
	{
		// Recreate the store from scratch, failsafe if something got wrong
		try
		{
			// The store is deleted and rebuilt so its record ids restart at 1 in array order,
			// matching readRecords.
			RecordStore.deleteRecordStore(storeName);
		}

		catch (RecordStoreException rse) {}

		RecordStore rs = null;
		byte[] data;

		try
		{
			rs = RecordStore.openRecordStore(storeName, true);

			for (int i = 0; i < records.length; ++i)
			{
				data = Cipher.encode(records[i]).getBytes();

				rs.addRecord(data, 0, data.length);
			}

			rs.closeRecordStore();
		}

		catch (Exception e)
		{
			// The store is closed even when adding failed, so the next write can delete it.
			try
			{
				if (rs != null) rs.closeRecordStore();
			}

			catch (RecordStoreException rse) {}
		}
	}

	// loadSettings() - Read user physical settings from RMS
	public static void loadSettings()
	{
		// Record store names are built from three pieces; settings, history and string list share
		// the first two and differ only in the suffix.
		Vector v = readRecords(recordNames[9].concat(storeId)
								 .concat(recordNames[10]));

		// No usable stored settings: use defaults
		if (v == null || v.size() < config.length)
		{
			// Only these slots and userName get defaults; config[4], [7], [8] and [10] keep
			// whatever they held.
			config[1] = 80;
			config[2] = 1;
			config[3] = 80;
			config[5] = 1;
			config[6] = 1;
			config[9] = 1;
			config[11] = 1;
			userName = labels[44];

			return;
		}

		// Parse stored settings
		config[1] = Integer.parseInt((String)v.elementAt(0));
		config[2] = Integer.parseInt((String)v.elementAt(1));
		config[3] = Integer.parseInt((String)v.elementAt(2));
		config[4] = Integer.parseInt((String)v.elementAt(3));
		config[5] = Integer.parseInt((String)v.elementAt(4));
		config[6] = Integer.parseInt((String)v.elementAt(5));
		config[7] = Integer.parseInt((String)v.elementAt(6));
		config[8] = Integer.parseInt((String)v.elementAt(7));
		config[9] = Integer.parseInt((String)v.elementAt(8));
		config[10] = Integer.parseInt((String)v.elementAt(9));
		config[11] = Integer.parseInt((String)v.elementAt(10));
		userName = (String)v.elementAt(11);
	}

	/*
	saveSettings() - Write user physical settings to RMS
	Failsafe if something got wrong
	*/
	public static void saveSettings()
	{
		// The 12 entries here must line up with the 12 records loadSettings reads back.
		String[] s = new String[12];

		s[0] = Integer.toString(config[1]);
		s[1] = Integer.toString(config[2]);
		s[2] = Integer.toString(config[3]);
		s[3] = Integer.toString(config[4]);
		s[4] =	Integer.toString(config[5]);
		s[5] =	Integer.toString(config[6]);
		s[6] = Integer.toString(config[7]);
		s[7] = Integer.toString(config[8]);
		s[8] = Integer.toString(config[9]);
		s[9] = Integer.toString(config[10]);
		s[10] = Integer.toString(config[11]);
		s[11] = userName;

		writeRecords(recordNames[9].concat(storeId).concat(recordNames[10]), s);
	}

	// Reads the history record store
	public static Vector loadHistory()
	{
		return readRecords(recordNames[9].concat(storeId).concat(recordNames[11]));
	}

	// Appends a single string entry to a record store
	public static void appendHistory(String entry)
	{
		Vector v;

		// With no history stored yet, this starts an empty list, so the first append creates the
		// store.
		if ((v = loadHistory()) == null)
			v = new Vector();

		v.addElement(entry);

		String[] s = new String[v.size()];
		v.copyInto(s);

		writeRecords(recordNames[9].concat(storeId).concat(recordNames[11]), s);
	}

	// Reads the stored string list
	public static String[] loadStringList()
	{
		Vector v;

		if ((v = readRecords(recordNames[9].concat(storeId).concat(recordNames[12]))) != null)
		{
			String[] s = new String[v.size()];
			v.copyInto(s);
			v.removeAllElements();

			return s;
		}

		return null;
	}

	public static void saveStringList(String[] s)
	{
		writeRecords(recordNames[9].concat(storeId).concat(recordNames[12]), s);
	}

	// Deletes the record store holding the string list
	public static void clearStringList()
	{
		try
		{
			RecordStore.deleteRecordStore(recordNames[9].concat(storeId).concat(recordNames[12]));
		}

		catch (Exception e) {}
	}

	public static String fitText(String text)
	{
		if (text.length() > 0)
		{
			int width = screenWidth;

			// reserve space for the soft-key label in landscape mode
			if (isLandscape)
				width -= fontText.stringWidth(labels[4]) + 20;

			// Text is cut only when it fills the available width or more.
			if (fontText.stringWidth(text) >= width)
			{
				// A trailing "..." is removed first so it is not added twice when shortened text
				// is fitted again.
				if (text.endsWith("..."))
					text = text.substring(0, text.length() - 3);

				for (int i = 0; i < text.length(); ++i)
				{
					// Cuts one character before the first prefix reaching width minus 10, leaving
					// room for the ellipsis.
					if (fontText.stringWidth(text.substring(0, i)) >= (width - 10))
					{
						text = text.substring(0, i - 1) + "...";
						break;
					}
				}
			}
		}

		return text;
	}

	// Hit‑test helper returning zone id for given coordinates
	public static int zoneAt(int x, int y)
	{
		int area = 0;

		// Zone 3 is the top bar; in landscape its right half is zone 2. Bars are the soft-key
		// strips set by updateSoftKeys.
		if (y > 0 && y < topBarHeight)
		{
			if (isLandscape)
			{
				if (x > (screenWidth / 2))
					area = 2;
				else
					area = 3;
			}

			else area = 3;
		}

		else
		{
			// In the bottom bar, portrait maps left and right halves to 1 and 2, landscape to 0
			// and 1; points on the exact midline or edges get 0.
			if (y > (screenHeight - bottomBarHeight) && y < screenHeight)
			{
				if (x > 0 && x < (screenWidth / 2))
				{
					if (isLandscape)
						area = 0;
					else
						area = 1;
				}

				else if (x > (screenWidth / 2) && x < screenWidth)
				{
					if (isLandscape)
						area = 1;
					else
						area = 2;
				}

				else area = 0;
			}

			else area = 0;
		}

		return area;
	}

	// setBackgroundFile(String name)
	// Sets a custom background filename
	public static void setBackgroundFile(String name)
	{
		backgroundFile = name;
	}

	// resetBackgroundFile()
	// Resets background file to default
	public static void resetBackgroundFile()
	{
		backgroundFile = "background.png";
	}

	// loadBackground() - Load and process a PNG background image
	public static void loadBackground(boolean isWide)
	{
		GameUi.isWide = isWide;

		if (config[5] == 1)
		{
			String prefix = Media.resolvePath(backgroundFile, settings[29] != 0, isWide);

			backgroundImage = Media.loadImage(prefix);

			// State 1 from Media is treated as a successful load; anything else retries with the
			// other extension.
			if (Media.getState() != 1)
			{
				int pos = prefix.lastIndexOf('.');

				// try the other image format
				if (pos != -1)
				{
					String name = prefix.substring(0, pos);

					prefix = (prefix.toLowerCase().endsWith(".png") ?
							  name.concat(".jpg") : name.concat(".png"));

					backgroundImage = Media.loadImage(prefix);
				}

				if (Media.getState() != 1)
				{
					backgroundImage = null;
					// After both formats fail, the background is turned off in config so
					// drawBackground skips it.
					config[5] = 0;
					return;
				}
			}
		}

		else return;

		// if nesessary shade image to give some UI contrast
		if (settings[13] > 0)
			backgroundImage = Media.darken(backgroundImage, settings[13]);

		// Scaling runs after darkening, so the shading is applied to the unscaled image.
		if (backgroundImage.getWidth() != screenWidth || backgroundImage.getHeight() != screenHeight)
		{
			// center scale or stretch scale
			if (settings[30] != 0)
				backgroundImage = Media.resizeByMode(backgroundImage, 3, screenWidth, screenHeight);
			else
				backgroundImage = Media.resizeNearest(backgroundImage, screenWidth, screenHeight);
		}
	}

	public static void reloadBackground()
	{
		loadBackground(screenWidth > screenHeight);
	}

	// updateCursor() - Load and scale cursor graphics
	public static void updateCursor()
	{
		markerWidth = settings[26];
		markerHeight = settings[27];

		// there will be cursor or highlighting
		if (NDGE.gameView.hasPointerEvents())
			cursorHeight = lineHeight << 1;
		else
			cursorHeight = lineHeight + 2;

		// picture cursor
		if (settings[20] == 1)
		{
			String prefix = Media.resolvePath("cursor.png", settings[29] != 0, isWide);

			cursorImage = Media.loadImage(prefix);

			if (Media.getState() != 1)
			{
				cursorImage = null;
				settings[20] = 0;
				return;
			}

			// A cursor image taller than one row raises the row height rather than being squashed.
			if (cursorImage.getHeight() > cursorHeight)
				cursorHeight = cursorImage.getHeight();

			if (cursorImage.getWidth() != (screenWidth - 20) || cursorImage.getHeight() != cursorHeight)
			{
				// Marker sizes scale by the same factor as the width, e.g. a 100-pixel image on a
				// 240-wide screen scales markers by 220/100.
				markerWidth = (screenWidth - 20) * markerWidth / cursorImage.getWidth();
				markerHeight = (screenWidth - 20) * markerHeight / cursorImage.getWidth();

				cursorImage = Media.resizeSmooth(cursorImage, screenWidth - 20, cursorHeight);
			}

			else
				cursorHeight = cursorImage.getHeight();
		}
	}

	// updateSoftKeys() - Load SoftKeys picture again with new image height values
	public static void updateSoftKeys()
	{
		int height;

		if (NDGE.gameView.hasPointerEvents())
			height = lineHeight << 1;
		else
			height = lineHeight + 2;

		softUpImage = Media.loadImage(Media.resolvePath("soft_up.png", settings[29] != 0, isWide));

		int w = screenWidth;
		// Bar height is the larger of the image height and the minimum row height, so images are
		// only enlarged, never shrunk vertically.
		int h = (softUpImage.getHeight() < height) ? height : softUpImage.getHeight();

		if (softUpImage.getWidth() != w || softUpImage.getHeight() != h)
			softUpImage = Media.resizeSmooth(softUpImage, w, h);

		softDownImage = Media.loadImage(Media.resolvePath("soft_down.png", settings[29] != 0, isWide));

		w = screenWidth;
		h = (softDownImage.getHeight() < height) ? height : softDownImage.getHeight();

		if (softDownImage.getWidth() != w || softDownImage.getHeight() != h)
			softDownImage = Media.resizeSmooth(softDownImage, w, h);

		// Bar heights come from the resized images and feed zoneAt and drawBottomBar.
		topBarHeight = softUpImage.getHeight();
		bottomBarHeight = softDownImage.getHeight();
	}

	// Toggles between landscape and portrait orientations
	public static void toggleOrientation()
	{
		isLandscape = !isLandscape;
		isWide = !isWide;

		int width = screenWidth;
		// Width and height are swapped before reloading so every image is sized for the new
		// orientation.
		screenWidth = screenHeight;
		screenHeight = width;

		// Reload backdrop to fit new view dimensions
		loadBackground(isWide);

		updateSoftKeys();

		updateCursor();

		if (isLandscape)
		{
			// Landscape drawing goes through an off-screen buffer of the rotated size; portrait
			// drops it.
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
		}

		else
		{
			backBuffer = null;
			backGraphics = null;
		}

		System.gc();
	}

	// drawBackground(Graphics g)
	// Helper to draw UI background color
	public static void drawBackground(Graphics g)
	{
		g.setColor(settings[0]);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (config[5] != 0)
			g.drawImage(backgroundImage, (screenWidth / 2), (screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
	}

	// drawSoftKeys(Graphics g)
	// Draws soft key images at top and bottom
	private static void drawSoftKeys(Graphics g)
	{
		g.drawImage(softUpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(softDownImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	/** Marks the right soft key as pressed */
	public static void pressRight()
	{
		rightPressed = true;
	}

	/** Marks the left soft key as pressed */
	public static void pressLeft()
	{
		leftPressed = true;
	}

	/** Releases both soft keys */
	public static void releaseKeys()
	{
		rightPressed = false;
		leftPressed = false;
	}

	// drawBottomBar(String title, String left, String right, Graphics g) - Draw the bar labels
	private static void drawBottomBar(String title, String left, String right, Graphics g)
	{
		int fontHalfHeight = fontText.getHeight() / 2;
		int barHalfTop = topBarHeight / 2;
		int barHalfBottom = bottomBarHeight / 2;

		g.setFont(fontText);

		// Draw soft key labels
		g.setColor(settings[4]);
		g.drawString(title, ((isLandscape) ? 8 : screenWidth / 2), barHalfTop - fontHalfHeight,
					  ((isLandscape) ? (Graphics.TOP | Graphics.LEFT) : (Graphics.TOP | Graphics.HCENTER)));

		int x = ((isLandscape) ? (screenWidth - 8) : 8);
		int y = screenHeight - (barHalfBottom + fontHalfHeight);

		// leftPressed shifts the left soft key's label 2 pixels down-right in the pressed colour,
		// and rightPressed does the same for the right one.
		if (leftPressed)
		{
			g.setColor(settings[5]);
			x += 2;
			y += 2;
		}

		g.drawString(left, x, y, ((isLandscape) ? (Graphics.TOP | Graphics.RIGHT) :
									   (Graphics.TOP | Graphics.LEFT)));

		x = screenWidth - 8;
		y = ((isLandscape) ? (barHalfTop - fontHalfHeight) : (screenHeight - (barHalfBottom + fontHalfHeight)));

		if (rightPressed)
		{
			g.setColor(settings[5]);
			x += 2;
			y += 2;
		}

		else
			g.setColor(settings[4]);

		g.drawString(right, x, y, Graphics.TOP | Graphics.RIGHT);

		g.setFont(fontDefault);
	}

	private static void drawClock(Graphics g)
	{
		if (config[10] != 0)
		{
			clock = Calendar.getInstance();
			StringBuffer temp = new StringBuffer();
			int hour = clock.get(Calendar.HOUR_OF_DAY);
			int minute = clock.get(Calendar.MINUTE);

			// Hours and minutes are zero-padded, e.g. 9:05 becomes "09:05".
			if (hour < 10) temp.append(0);
			temp.append(hour);
			temp.append(':');
			if (minute < 10) temp.append(0);
			temp.append(minute);

			String s = temp.toString();

			int x = screenWidth / 2;
			int y = screenHeight - (bottomBarHeight / 2 + lineHeight / 2);

			// The shadow is drawn first, offset by 2 pixels, so the main text lands on top.
			if (settings[23] != 0)
			{
				g.setColor(settings[11]);
				g.drawString(s, x + 2, y + 2, Graphics.TOP | Graphics.HCENTER);
			}

			g.setColor(settings[10]);
			g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// drawTitle(Graphics g) - Draw a screen with the game title and a bottom bar
	public static void drawTitle(String t, Graphics g)
	{
		drawSoftKeys(g);

		g.setFont(fontDefault);
		g.setColor(settings[24]);
		g.drawString(t, (screenWidth / 2), (screenHeight / 2) - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);

		drawBottomBar(new String(), labels[2], labels[3], g);
	}

	/** Draws the soft-key bars and clock, updating progress if needed */
	public static void drawFrame(String title, String left, String right, int contentHeight, int viewHeight, int visibleCount, int topIndex, Graphics g)
	{
		// The progress bar follows the row just past the last visible one
		if (contentHeight > viewHeight)
			TransitionScreen.setProgress(topIndex + visibleCount);

		drawSoftKeys(g);
		drawBottomBar(title, left, right, g);
		drawClock(g);
	}

	public static void drawScreen(String title, int contentHeight, int scrollOffset, int viewHeight, boolean hasLinks, boolean commentPage, boolean offersVote, Graphics g)
	{
		if (contentHeight > viewHeight)
			TransitionScreen.setProgress(scrollOffset);

		drawSoftKeys(g);
		drawBottomBar(title, (offersVote ? labels[7] :
						(hasLinks ? labels[9] :
						(commentPage ? labels[41] : new String()))), labels[4], g);

		drawClock(g);
	}
}
