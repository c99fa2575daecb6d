/*
 * Opens main menu item 4 and checks that help has more than 16 lines. selectedIndex serves as the
 * first line shown: two DOWNs move it from 0 to 2 and one UP back to 1. The right soft key returns
 * to state 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpScrollsWithUpAndDownAndBackReturns() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.choose(4);
        Phone.awaitState(4, 2000);
        assertTrue(((String[]) Phone.get(canvas, "helpLines")).length > 16);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals("the first line shown", 2, Phone.intField(canvas, "selectedIndex"));
        Phone.tap(Phone.UP);
        assertEquals(1, Phone.intField(canvas, "selectedIndex"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);
    }
}
