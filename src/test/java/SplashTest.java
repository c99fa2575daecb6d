/*
 * Starts from the first screen (state 22). The left soft key turns sound on and starts the logo
 * (state 0), which runs until introStep reaches at least 70 and state 100. The main menu then
 * builds its eight items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
    @Test
    public void leftSoftKeyStartsWithSoundThenLogoThenMenu() {
        GameScreen canvas = Phone.start();
        assertEquals(22, Phone.state());
        // Forcing sound off first ensures that the assertion on the next check proves the key
        // turned it on.
        GameScreen.soundOn = false;
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(GameScreen.soundOn);
        assertEquals("the logo runs", 0, Phone.state());
        Phone.awaitState(100, 15000);
        assertTrue(Phone.intField(canvas, "introStep") >= 70);
        Phone.await("the main menu", () -> Phone.get(canvas, "menuItems") != null, 5000);
        assertEquals(8, ((String[]) Phone.get(canvas, "menuItems")).length);
    }
}
