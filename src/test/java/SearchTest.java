import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** The folder search of the first menu, over the sample's menus. */
public class SearchTest extends OnTheFirstMenu {

    @After
    @Override
    public void home() {
        if (NDGE.gameView.folderScreen != null) {
            press("backCommand");
        }
        super.home();
    }

    private static FolderScreen search() {
        return NDGE.gameView.folderScreen;
    }

    private static Form form() {
        return (Form) Phone.field(search(), "form");
    }

    /** Gives a command of the search form, as its soft key does. */
    private static void press(String command) {
        search().commandAction((Command) Phone.field(search(), command), form());
    }

    /** The texts the form shows after its query and options. */
    private static List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (int i = 2; i < form().size(); i++) {
            texts.add(((StringItem) form().get(i)).getText().trim());
        }
        return texts;
    }

    /**
     * Searches the first menu with the query and the options Subfolders, Separate words and Match
     * case; returns the titles of the results list, or the form's last message when none opens.
     */
    private static List<String> find(String query, boolean... options) {
        if (search() == null) {
            Phone.moveTo(List.of((String[]) Phone.field(Phone.screen(), "items")).indexOf("Search"));
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> search() != null && NDGE.display.getCurrent() == form());
        }
        ((TextField) Phone.field(search(), "queryField")).setString(query);
        ((ChoiceGroup) Phone.field(search(), "optionsGroup")).setSelectedFlags(options);
        Form searching = form();
        press("searchCommand");
        // at the end the search shows a new form, then the results list or, on it, the nothing-found text
        Phone.waitFor(() -> form() != searching && (search().resultList != null && Phone.screen() == search().resultList
            || shown().contains(GameUi.labels[56])));
        if (search().resultList != null) {
            Phone.waitFor(() -> Phone.screen() == search().resultList);
            List<String> titles = List.of((String[]) Phone.field(search().resultList, "items"));
            Phone.press(Phone.SOFT2);
            Phone.waitFor(() -> search().resultList == null);
            return titles;
        }
        return List.of(shown().get(shown().size() - 1));
    }

    @Test
    public void searchListsTheTitlesFoundOpensOneAndBackReturnsToTheFormAndTheMenu() {
        ScrollingList menu = (ScrollingList) Phone.screen();
        assertEquals(List.of(GameUi.labels[56]), find("third", false, false, false));
        assertEquals(List.of("Third page"), find("third", true, false, false));
        // the form keeps the last query and options
        assertEquals("third", ((TextField) Phone.field(search(), "queryField")).getString());
        assertTrue(((ChoiceGroup) Phone.field(search(), "optionsGroup")).isSelected(0));
        press("searchCommand");
        Phone.waitFor(() -> search().resultList != null && Phone.screen() == search().resultList);
        ScrollingTextPanel page = (ScrollingTextPanel) Phone.pressAndWait(Phone.FIRE);
        assertEquals("Third page", page.getTitle());
        Phone.press(Phone.SOFT2);
        Phone.waitFor(() -> NDGE.display.getCurrent() == form());
        ((TextField) Phone.field(search(), "queryField")).setString("x");
        press("searchCommand");
        assertEquals(GameUi.labels[55], shown().get(shown().size() - 1));
        press("backCommand");
        Phone.waitFor(() -> Phone.screen() instanceof ScrollingList && NDGE.display.getCurrent() == NDGE.gameView);
        assertEquals(GameUi.labels[6], Phone.field(Phone.screen(), "title"));
        assertTrue(menu != Phone.screen());
    }

    @Test
    public void queryIsSplitIntoWordsOfThreeLettersOrMoreAndCaseMattersOnlyWhenAsked() {
        assertEquals(List.of("First page", "Second page", "Missing page", "Missing picture", "Third page"),
            find("page missing", true, true, false));
        assertEquals(List.of(GameUi.labels[56]), find("page missing", true, false, false));
        assertEquals(List.of("First page", "Second page"), find("an page on", false, true, false));
        assertEquals(List.of(GameUi.labels[56]), find("an on", false, true, false));
        assertEquals(List.of("First page"), find("FIRST", false, false, false));
        assertEquals(List.of(GameUi.labels[56]), find("FIRST", false, false, true));
        assertEquals(List.of("First page"), find("First SECOND", false, true, true));
    }
}
