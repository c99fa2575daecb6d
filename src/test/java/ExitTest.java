/*
 * Opens main menu item 7 and backs out with the right soft key. It returns with UP, which wraps
 * from item 0 to item 7, then confirms with SELECT so the MIDlet quits and exitRequested is set.
 * Each resume clears the pause that showing the canvas again brings.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitConfirmsBackReturnsAndSelectQuits() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.choose(7);
        Phone.awaitState(111, 2000);
        Phone.resume();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);
        Phone.resume();
        Phone.await("the menu", () -> Phone.get(canvas, "menuItems") != null, 2000);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        Phone.awaitState(111, 2000);
        Phone.resume();
        Phone.tap(Phone.SELECT);
        Phone.await("the MIDlet to quit", () -> CatMID.instance == null, 2000);
        assertTrue((Boolean) Phone.get(canvas, "exitRequested"));
    }
}
