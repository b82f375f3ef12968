import java.util.Arrays;

/**
 * The phone started again in a JVM of its own by Phone.nextStart, on the record stores that a test
 * left: prints the settings it read back and the first menu's items, then opens the item named by
 * the argument, if any, and prints the page's title and scroll percentage.
 */
public class NextStart {

    public static void main(String[] args) {
        // The same options as the first start; user.home comes from the command line.
        Phone.start(false, "--rms", "file");
        System.out.println("config " + Arrays.toString(GameUi.config));
        System.out.println("items " + String.join("|", (String[]) Phone.field(Phone.screen(), "items")));
        if (args.length > 0) {
            ScrollingTextPanel page = (ScrollingTextPanel) Phone.open(args[0]);
            System.out.println("page " + page.getTitle() + " " + page.getScrollPercent());
        }
        // Exit code 0 is what nextStart takes as success.
        System.exit(0);
    }
}
