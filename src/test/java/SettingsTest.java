/*
 * Opens the settings screen (state 6), flips the sound flag with its keys and returns to the menu
 * with the right soft key.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void selectSwitchesSoundAndBackReturns() {
        Phone.startAtMenu();
        Phone.choose(6);
        Phone.awaitState(6, 2000);
        Phone.resume();
        // SELECT leaves sound on and LEFT_SOFT turns it off again, so both keys act on the same
        // static flag.
        Phone.tap(Phone.SELECT);
        assertTrue(GameScreen.soundOn);
        Phone.tap(Phone.LEFT_SOFT);
        assertFalse(GameScreen.soundOn);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);
        Phone.resume();
    }
}
