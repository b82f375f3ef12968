import org.junit.After;
import org.junit.BeforeClass;

/** Tests that start the phone once, with the record stores in memory, and end each on the first menu. */
public abstract class OnTheFirstMenu {

    @BeforeClass
    public static void startPhone() {
        // Only the first start in a JVM runs; later calls return at once.
        Phone.start(false);
    }

    @After
    public void home() {
        // Backs out of whatever a test left open, so the next test starts on the first menu.
        Phone.home();
    }
}
