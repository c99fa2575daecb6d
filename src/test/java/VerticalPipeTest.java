/*
 * In level two, the hero stands on a vertical pipe's top at column 3, turns into a ball with DOWN
 * and drops into the pipe, centred on its column. The corner at the bottom turns it right, with
 * positive horizontal speed and zero vertical speed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VerticalPipeTest {
    @Test
    public void theBallDropsThroughAVerticalPipeAndTheCornerTurnsItRight() {
        Phone.playLevelTwo();
        Actor hero = Phone.hero();
        Phone.placeHero(3, 10);
        Phone.await("on the pipe's top", () -> hero.state[10] == 0, 3000);
        Phone.tap(Phone.DOWN);
        Phone.await("down the pipe", () -> hero.rendered && hero.state[1] == 12, 2000);
        // Centred on column 3: 3 * 24 + 12 = 84 px, compared after dividing the 1/16 px coordinate
        // by 16.
        assertEquals("centred in it", 3 * 24 + 12, hero.coords[0] / 16);
        Phone.await("turned right by the corner", () -> hero.coords[3] > 0 && hero.coords[4] == 0, 2000);
    }
}
