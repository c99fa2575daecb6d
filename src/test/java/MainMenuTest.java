/*
 * Checks main menu navigation over eight items with wrap-around. UP from 0 gives 7, two DOWNs give
 * 1, five more give 6, and SELECT opens state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownMoveOverEightItemsAndSelectChooses() {
        GameScreen canvas = Phone.startAtMenu();
        // startAtMenu answers the splash with the right soft key, so sound must be off.
        assertFalse("the right soft key starts without sound", GameScreen.soundOn);
        assertEquals(0, Phone.intField(canvas, "selectedIndex"));
        Phone.tap(Phone.UP);
        assertEquals("up wraps to the last item", 7, Phone.intField(canvas, "selectedIndex"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.intField(canvas, "selectedIndex"));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        Phone.awaitState(6, 2000);
    }
}
