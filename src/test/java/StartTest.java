/*
 * Starts the phone and checks that the first screen is a ScrollingList with the sample's nine
 * entries in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheFirstMenuWithItsItems() {
        Phone.start(false);
        assertTrue(Phone.screen() instanceof ScrollingList);
        assertArrayEquals(new String[] {"First page", "Chapter one", "Second page", "Errors", "Comments", "Votes", "Search", "Settings", "Exit"}, (String[]) Phone.field(Phone.screen(), "items"));
    }
}
