/*
 * Shows a search form for an index of titled links reached from rootPath, runs the match on a
 * background thread and presents the hits in a ScrollingList inside the game view. Search stores
 * the query and option flags in static fields shared by every instance, then starts run, which
 * builds the terms and calls search; search walks folder indexes through LineReader and appends
 * each match to the form as it is found. Stop and Show both clear searching, but only Stop sets
 * editing, so after Show the finished thread rebuilds the form and presents the list, while after
 * Stop it presents nothing. Comparing searchThread with the running thread lets a newer search
 * retire an older one.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class FolderScreen
implements Runnable, CommandListener, ListListener
{
	private String rootPath;
	/**
	 * Set only by Stop; run reads it to decide whether the finished search may replace the form
	 * with its results.
	 */
	private boolean editing;
	private boolean searching;
	/**
	 * Static, so the last query and the options outlive this screen and carry over to later
	 * instances.
	 */
	private static String lastQuery = null;
	/**
	 * Index 0 enables descent into subfolders, 1 splits the query into words, 2 makes matching
	 * case-sensitive.
	 */
	private static boolean[] selectionFlags = null;
	private Form form;
	private TextField queryField;
	private ChoiceGroup optionsGroup;
	private Command searchCommand;
	private Command backCommand;
	private Command stopCommand;
	private Command showCommand;
	private Thread searchThread;
	/**
	 * Form index of the current status message, or -1 when none is shown.
	 */
	private int statusIndex;
	public ScrollingList resultList;
	/**
	 * Filled by run in the same order as the list titles, so a list index is also an index into
	 * this array.
	 */
	public String[] resultUrls;
	
	public FolderScreen(String rootPath)
	{
		this.rootPath = rootPath;
	}
	
	public final void showSearchForm()
	{
		this.statusIndex = -1;
		this.searching = false;
		this.editing = false;

		this.form = new Form(GameUi.labels[45]);
		this.queryField = new TextField(GameUi.labels[46], lastQuery == null ? new String() : lastQuery, 255, TextField.ANY);
		// Each option toggles independently.
		this.optionsGroup = new ChoiceGroup(GameUi.labels[47], Choice.MULTIPLE, new String[]{GameUi.labels[48], GameUi.labels[49], GameUi.labels[50]}, null);
		// The first form ever built starts with every option off.
		if (selectionFlags == null) {
			selectionFlags = new boolean[]{false, false, false};
		}
		this.optionsGroup.setSelectedFlags(selectionFlags);
		this.searchCommand = new Command(GameUi.labels[45], Command.OK, 1);
		this.backCommand = new Command(GameUi.labels[4], Command.BACK, 2);
		
		this.form.append(this.queryField);
		this.form.append(this.optionsGroup);
		this.form.addCommand(this.searchCommand);
		this.form.addCommand(this.backCommand);
		this.form.setCommandListener(this);
		
		NDGE.display.setCurrent(this.form);
	}
	
	// Scans the index at startUrl and, when enabled, its subfolders depth-first
	private void search(String startUrl, String[] searchTerms, Vector foundTitles, Vector foundUrls)
	{
		// Kept as parallel stacks popped LIFO, so the last subfolder listed in an index is scanned
		// first.
		Stack folderTitles = new Stack();
		Stack folderUrls = new Stack();
		String currentUrl = startUrl;
		// Clearing searching (Stop or Show) ends the scan after the current folder.
		while (this.searching)
		{
			LineReader indexReader = new LineReader(currentUrl, false, false);
			// A failed fetch ends the whole search and drops folders still stacked. Matches
			// gathered so far remain. A newer search, begun after Stop, ends this one the same way.
			if (indexReader.getStatus() != 1 || this.searchThread != Thread.currentThread())
			{
				indexReader.close();
				return;
			}
			Vector titleVector = new Vector();
			Vector urlVector = new Vector();
			String[] lines = BrowserCanvas.readLines(indexReader);
			indexReader.close();
			BrowserCanvas.splitPairs(lines, titleVector, urlVector);
			String[] files = new String[titleVector.size()];
			titleVector.copyInto(files);
			titleVector.removeAllElements();
			String[] fileUrls = new String[urlVector.size()];
			urlVector.copyInto(fileUrls);
			urlVector.removeAllElements();
			
			for (int i = 0; i < files.length; i++)
			{
				// With case-sensitive off, titles are lowercased to match the terms, which run
				// lowercases too.
				String checkName = selectionFlags[2] ? files[i] : files[i].toLowerCase();
				for (int j = 0; j < searchTerms.length; j++)
				{

					// An entry matching several terms is added once, because the break skips the
					// remaining terms.
					if (checkName.indexOf(searchTerms[j]) != -1)
					{
						foundTitles.addElement(files[i]);
						foundUrls.addElement(fileUrls[i]);
						this.form.append("\n".concat(files[i]));
						break;
					}
				}
				// Folders are found by URL suffix, apart from matching, so a folder whose title
				// matches is both listed and descended into.
				if (selectionFlags[0] && fileUrls[i].toLowerCase().endsWith(GameUi.recordNames[6]))
				{
					folderTitles.push(files[i]);
					// The child index URL is built with prependBase and recordNames[4] before it
					// is fetched.
					folderUrls.push(Media.prependBase(fileUrls[i], GameUi.recordNames[4]));
				}
			}
			if (folderUrls.empty()) {
				break;
			}
			// Both stacks are popped together so titles and URLs stay aligned.
			currentUrl = (String)folderUrls.pop();
			folderTitles.pop();
		}
		folderTitles.removeAllElements();
		folderUrls.removeAllElements();
	}
	
	public final void commandAction(Command command, Displayable screen)
	{
		if (screen.equals(this.form)) {
			if (command.equals(this.searchCommand))
			{
				// Queries under two characters, blanks aside, only show a status message.
				// statusIndex keeps at most one such message on the form.
				if (this.queryField.getString().trim().length() >= 2)
				{
					if (this.statusIndex != -1) {
						this.form.delete(this.statusIndex);
					}
					this.form.removeCommand(this.searchCommand);
					this.form.removeCommand(this.backCommand);
					this.stopCommand = new Command(GameUi.labels[51], Command.CANCEL, 1);
					this.showCommand = new Command(GameUi.labels[52], Command.OK, 2);
					this.form.addCommand(this.stopCommand);
					this.form.addCommand(this.showCommand);
					this.form.setTitle(GameUi.labels[53]);
					
					// Flags and query go into the statics before the thread starts, because run
					// reads them from there.
					this.optionsGroup.getSelectedFlags(selectionFlags);
					lastQuery = this.queryField.getString();
					
					this.form.append(GameUi.labels[54]);
					this.editing = false;
					this.searching = true;
					this.searchThread = new Thread(this);
					this.searchThread.start();
				}
				else
				{
					if (this.statusIndex != -1) {
						this.form.delete(this.statusIndex);
					}
					this.statusIndex = this.form.append(GameUi.labels[55]);
				}
			}
			else if (command.equals(this.backCommand))
			{
				this.form.removeCommand(this.backCommand);
				this.form.removeCommand(this.searchCommand);
				
				this.optionsGroup.getSelectedFlags(selectionFlags);
				// Unlike Search, this length check counts blanks.
				if (this.queryField.getString().length() >= 2) {
					lastQuery = this.queryField.getString();
				}
				// Clearing folderScreen detaches this screen; active is false while the view is
				// switched back.
				NDGE.gameView.active = false;
				NDGE.gameView.folderScreen = null;
				NDGE.gameView.goBack(true, false);
				NDGE.display.setCurrent(NDGE.gameView);
				NDGE.gameView.active = true;
				this.statusIndex = -1;
				this.form = null;
				this.queryField = null;
				this.optionsGroup = null;
				this.showCommand = null;
				this.stopCommand = null;
				this.backCommand = null;
				this.searchCommand = null;
			}
			else if ((this.stopCommand != null) && (command.equals(this.stopCommand)))
			{
				this.searching = false;
				this.statusIndex = -1;
				this.form.setTitle(GameUi.labels[45]);
				showSearchForm();
				// After showSearchForm, which clears it, so a stopped thread presents nothing.
				this.editing = true;
				this.queryField.setString(lastQuery);
				this.optionsGroup.setSelectedFlags(selectionFlags);
				
				this.stopCommand = null;
			}
			else if ((this.showCommand != null) && (command.equals(this.showCommand)))
			{
				// The scan ends after the current folder; editing stays false, so run presents the
				// matches gathered so far.
				this.searching = false;
				this.showCommand = null;
			}
		}
	}
	
	/**
	 * Command 1 is forwarded to the game view; command 2 closes the list and returns to the search
	 * form; other codes are ignored.
	 */
	public final void onCommand(ScrollingList list, int command, int index)
	{
		if (list.equals(this.resultList)) {
			switch (command)
			{
			case 1: 
				NDGE.gameView.onCommand(this.resultList, command, index);
				break;
			case 2: 
				this.resultList.stop();
				NDGE.gameView.setCurrentScreen(null);
				this.resultList = null;
				NDGE.display.setCurrent(this.form);
			}
		}
	}
	
	public final void onRefresh(ScrollingList list)
	{
		NDGE.gameView.onRefresh(list);
	}
	
	public final void run()
	{
		String[] searchTerms = null;
		// Splits on spaces and keeps words longer than two characters, e.g. "a big cat" gives
		// "big" and "cat".
		if (selectionFlags[1])
		{
			String query = lastQuery;
			boolean caseInsensitive = !selectionFlags[2];
			char delimiter = ' ';
			int minWordLength = 2;
			int searchPos = 0;
			Vector parts = new Vector();
			int delimiterIndex;
			while ((delimiterIndex = query.indexOf(delimiter, searchPos)) != -1)
			{
				String part = query.substring(searchPos, delimiterIndex).trim();
				if (part.length() > minWordLength) {
					parts.addElement(caseInsensitive ? part.toLowerCase() : part);
				}
				searchPos = delimiterIndex + 1;
			}
			// Picks up the word after the last space; a query ending in a space leaves nothing
			// here.
			if (searchPos < query.length() - 1)
			{
				String part = query.substring(searchPos, query.length()).trim();
				if (part.length() > minWordLength) {
					parts.addElement(caseInsensitive ? part.toLowerCase() : part);
				}
			}
			if (parts.isEmpty()) {
				searchTerms = null;
			} else {
				String[] words = new String[parts.size()];
				parts.copyInto(words);
				parts.removeAllElements();
				searchTerms = words;
			}
		}
		// When splitting is off or no word qualifies, such as "to be", the whole trimmed query is
		// the single term.
		if (searchTerms == null) {
			searchTerms = new String[]{selectionFlags[2] ? lastQuery.trim() : lastQuery.trim().toLowerCase()};
		}
		Vector titleVector = new Vector();
		Vector urlVector = new Vector();
		search(this.rootPath, searchTerms, titleVector, urlVector);
		// A search started after Stop replaced searchThread, so this older thread quits without
		// touching the form.
		if (this.searchThread != Thread.currentThread()) {
			return;
		}
		String[] titles = new String[titleVector.size()];
		titleVector.copyInto(titles);
		titleVector.removeAllElements();
		this.resultUrls = new String[urlVector.size()];
		urlVector.copyInto(this.resultUrls);
		urlVector.removeAllElements();
		System.gc();
		if (!this.editing)
		{
			// Runs the Stop branch to rebuild the form with the saved query and options; leaving
			// the result list returns there.
			commandAction(this.stopCommand, this.form);
			if (titles.length > 0)
			{
				Graphics gfx = GameUi.isLandscape ? GameUi.backGraphics : NDGE.gameView.screenGraphics;
				this.resultList = new ScrollingList(GameUi.labels[54], titles, GameUi.labels[4], true, false, false, GameUi.settings[21], GameUi.settings[22], NDGE.gameView, gfx);
				this.resultList.layout(10, GameUi.screenWidth - 20, GameUi.screenHeight);
				this.resultList.setListener(this);
				NDGE.gameView.setCurrentScreen(this.resultList);
				this.resultList.start();
				NDGE.display.setCurrent(NDGE.gameView);
			}
			else
			{
				// The index is kept so the next Search or a short query removes this message
				// first.
				this.statusIndex = this.form.append(GameUi.labels[56]);
			}
		}
	}
}
