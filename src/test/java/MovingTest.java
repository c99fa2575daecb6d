/*
 * On level two, DOWN rolls the hero into a ball (state[10] of 14, drawn with frame 28) and UP
 * stands it up. A bomb dropped while walking right explodes behind the hero. Walking left and
 * right stops at the walls, with the hero's x divided by 16 compared against pixel positions. UP
 * climbs onto the step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {
    @Test
    public void rollBombWalkStopAtWallsAndClimb() {
        Phone.playLevelTwo();
        GameWorld world = Phone.world();
        Actor hero = Phone.hero();

        Phone.tap(Phone.DOWN);
        Phone.await("a ball", () -> hero.state[10] == 14, 2000);
        assertEquals("the ball's frame", hero.frames[28][0], hero.frames[hero.state[7]][0]);
        Phone.tap(Phone.UP);
        Phone.await("standing", () -> hero.state[10] == 0, 2000);

        // The bomb key is held until the bomb appears; then the hero walks right, away from the
        // blast.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the bomb", () -> !world.shotSprite.isInactive(), 1000);
        Phone.release(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.await("the bomb to explode", () -> world.shotSprite.state[10] == 6, 3000);
        Phone.release(Phone.RIGHT);
        Phone.await("the bomb to be gone", () -> world.shotSprite.isInactive(), 2000);
        assertEquals("out of the blast", 100, hero.state[14]);

        // The hero is expected to stop at 24 + 8 = 32 against column 0 and at 9 * 24 - 8 = 208
        // against the step in column 9. Each key is held on past that point to show the hero stays
        // there.
        Phone.holdUntil(Phone.LEFT, "the left wall (column 0)", () -> hero.coords[0] / 16 == 24 + 8);
        Phone.hold(Phone.LEFT, 300);
        assertEquals("stopped there", 24 + 8, hero.coords[0] / 16);
        // At the left edge the view has not scrolled, so its x offset viewport[6] is 0. Walking
        // right makes the offset negative.
        assertEquals(0, world.viewport[6]);
        Phone.holdUntil(Phone.RIGHT, "the step in column 9", () -> hero.coords[0] / 16 == 9 * 24 - 8);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("stopped there", 9 * 24 - 8, hero.coords[0] / 16);
        assertTrue("the view follows", world.viewport[6] < 0);
        int view = world.viewport[6];

        Phone.tap(Phone.UP);
        Phone.await("the climb onto the step", () -> hero.state[10] == 0 && hero.state[1] == 7, 3000);
        assertEquals(9, hero.state[0]);
        // Climbing to row 7 at column 9 scrolls the view further, so the offset falls below the
        // one recorded before.
        assertTrue(world.viewport[6] < view);
    }
}
