/*
 * Checks level one's moving platforms in sequence. The looping platform already runs while the
 * lift waits; the hero is dropped onto the loop and must be carried. Then pressing the switch near
 * column 46 starts the lift and raises it. Finally the hero lands on the springboard at column 54
 * and is thrown higher than a jump.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformsTest {
    @Test
    public void platformsCarryThePlayerTheSwitchStartsOneAndTheSpringboardThrows() {
        Phone.playLevelOne();
        Actor hero = Phone.hero();
        Actor loop = Phone.placed(6, 40);
        Actor lift = Phone.placed(6, 49);
        assertEquals("the first platform starts by itself", 1, loop.state[10]);
        assertEquals("the lift waits", 0, lift.state[10]);

        // One row above the platform, so the hero falls onto it; the wait requires both that
        // state[12] names the platform's slot and that the hero is standing.
        Phone.placeHero(loop.state[0], loop.state[1] - 1);
        Phone.await("riding", () -> hero.state[12] == loop.slot && hero.state[10] == 0, 2000);
        int x = hero.coords[0];
        Phone.await("carried along", () -> hero.coords[0] != x, 3000);
        // While riding, the hero's y is pinned to the platform's box: its y plus hitBox[1], minus
        // the hero's half height.
        assertEquals(loop.coords[1] + loop.hitBox[1] - hero.halfHeight, hero.coords[1]);

        Phone.placeHero(46, 8);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        assertEquals("the switch's caption on the lift", "开", Phone.awaitMessage(3000));
        Phone.hold(Phone.LEFT, 1200);
        assertEquals("the switch is on", 1, Phone.placed(8, -1).state[10]);
        assertEquals("the lift runs", 1, lift.state[10]);
        int y = lift.coords[1];
        // Positions are in sixteenths of a pixel, so y - 160 means the lift has risen more than 10
        // px.
        Phone.await("the lift to rise", () -> lift.coords[1] < y - 160, 3000);

        Phone.placeHero(54, 6);
        Phone.await("the springboard's throw", () -> hero.coords[4] < -100, 2000);
        int top = hero.coords[1];
        // Launch direction follows where the falling hero faces, and the following assertion
        // confirms the leftward (negative) horizontal speed.
        assertEquals("launched the way the falling hero faces (left)", 1, Phone.placed(21, -1).state[7]);
        assertTrue(hero.coords[3] < 0);
        Phone.await("the top of the throw", () -> hero.coords[4] >= 0, 2000);
        // 26 * 16 means the climb from launch to the apex must exceed 26 px.
        assertTrue("higher than a jump", top - hero.coords[1] > 26 * 16);
    }
}
