/*
 * Exercises global input on the menu and settings screens. POUND flips the static sound flag. A
 * paused canvas resumes on any key, and that key is otherwise swallowed. On the settings screen,
 * touches in the bottom 80 px act as the soft keys according to which half of the screen they land
 * in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPauseTouchTest {
    @Test
    public void poundSwitchesSoundPauseWaitsForAKeyAndTouchesActAsSoftKeys() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.tap(Phone.POUND);
        assertTrue(GameScreen.soundOn);
        Phone.tap(Phone.POUND);
        assertFalse(GameScreen.soundOn);

        Phone.pause();
        assertTrue((Boolean) Phone.get(canvas, "paused"));
        int selected = Phone.intField(canvas, "selectedIndex");
        Phone.tap(Phone.DOWN);
        assertFalse("a key resumes", (Boolean) Phone.get(canvas, "paused"));
        // Unchanged selectedIndex proves DOWN only resumed and did not move the menu cursor.
        assertEquals("the resuming key does nothing else", selected, Phone.intField(canvas, "selectedIndex"));

        Phone.choose(6);
        Phone.awaitState(6, 2000);
        Phone.resume();
        Phone.touch(40, 300);
        // Sound was left off by the second POUND, so this shows the touch acted as the left soft
        // key.
        assertTrue("the left half acts as the left soft key", GameScreen.soundOn);
        Phone.touch(40, 200);
        assertTrue("a touch above the bottom 80 px does nothing", GameScreen.soundOn);
        // The right half acts as the right soft key, returning to the menu (state 100).
        Phone.touch(200, 300);
        Phone.awaitState(100, 2000);
    }
}
