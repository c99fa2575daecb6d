/*
 * Pushes the crate in column 20 of level two from column 19 until it drops into the pit and breaks
 * into extra sprites, and checks that the hero halts at column 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CrateTest {
    @Test
    public void aPushedCrateFallsIntoThePitAndBreaks() {
        Phone.playLevelTwo();
        Actor hero = Phone.hero();
        Actor crate = Phone.placed(4, 20);
        int x = crate.coords[0];
        Phone.placeHero(19, 14);
        Phone.press(Phone.RIGHT);
        // The hero's state[10] reads 4 while pushing and the crate's reads 5 while falling. The
        // key stays held until the fall starts.
        Phone.await("pushing", () -> hero.state[10] == 4, 2000);
        Phone.await("the crate to fall", () -> crate.state[10] == 5, 3000);
        Phone.release(Phone.RIGHT);
        assertTrue("pushed along", crate.coords[0] > x);
        Phone.await("the crate to break", () -> crate.state[10] == -1, 3000);
        assertTrue("in pieces", Phone.world().extraSprites.size() > 0);
        assertEquals("the hero stops at the edge", 21, hero.state[0]);
        // Polled, not asserted, because an idle fidget may still be running when the crate breaks.
        Phone.await("standing there (after any idle fidget)", () -> hero.state[10] == 0, 2000);
    }
}
