/*
 * Moves the hero with placeHero through level two's hazards in turn: a creature that stays in its
 * row of cell value 8, a rail the hero hangs from and crosses, two traps, a laser and a pit. A
 * hero state[10] of 17 marks death and 0 marks standing, and awaitDeath waits for them in that
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardsAndRailsTest {
    static void awaitDeath(String cause) {
        Phone.await(cause, () -> Phone.hero().state[10] == 17, 5000);
        Phone.await("the respawn", () -> Phone.hero().state[10] == 0, 5000);
    }

    @Test
    public void creatureRailTrapsLaserAndPit() {
        Phone.playLevelTwo();
        GameWorld world = Phone.world();
        Actor hero = Phone.hero();

        Phone.placeHero(12, 14);
        Actor creature = Phone.placed(12, -1);
        int x = creature.coords[0];
        // The creature either walks or dives at random, so either change counts.
        Phone.await("the creature to walk or dive (at random)", () -> creature.coords[0] != x || creature.state[10] == 13, 5000);
        assertEquals("in its row of value 8", 8, world.getCell(creature.state[0], creature.state[1], 0));

        Phone.placeHero(21, 14);
        Phone.tap(Phone.UP);
        Phone.await("hanging on the rail", () -> hero.state[10] == 11, 2000);
        Phone.press(Phone.RIGHT);
        Phone.await("moving along the rail", () -> hero.state[10] == 12, 2000);
        Phone.await("the rail's end", () -> hero.state[10] == 11 && hero.state[0] == 27, 5000);
        Phone.release(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        Phone.await("down lets go", () -> hero.state[10] == 0, 2000);
        assertEquals("over the pit and onto the floor", 27, hero.state[0]);

        Actor trap = Phone.placed(22, 31);
        Phone.placeHero(30, 14);
        // Waits for the strike to begin, at trap frame state[6] of 0.
        Phone.await("the trap to strike", () -> trap.state[10] == 1 && trap.state[6] == 0, 2000);
        // Freezes the game through pauseApp so the trap's frame can be checked before it moves on.
        Phone.pause();
        assertTrue("fire comes before the strike's frame 2", trap.state[6] < 2);
        // SELECT must reach the first frame after the resume, so that the trap is disarmed
        // (state[10] of 2) before the strike's frame 2.
        Phone.resumeWith(Phone.SELECT);
        assertEquals("disarmed in time", 2, trap.state[10]);
        Phone.holdUntil(Phone.RIGHT, "past the trap", () -> hero.state[0] == 32);
        // Walking past the disarmed trap leaves health at 100.
        assertEquals(100, hero.state[14]);
        Actor other = Phone.placed(22, 36);
        Phone.placeHero(34, 14);
        Phone.await("the other trap to strike", () -> other.state[10] == 1, 2000);
        Phone.press(Phone.RIGHT);
        // The second trap is not disarmed, so walking into it kills the hero.
        Phone.await("walking into its strike", () -> hero.state[10] == 17, 5000);
        Phone.release(Phone.RIGHT);
        Phone.await("the respawn", () -> hero.state[10] == 0, 5000);

        Phone.placeHero(18, 14);
        awaitDeath("the laser beam");
        Phone.placeHero(24, 14);
        Phone.await("falling into the pit", () -> hero.state[10] == 17, 5000);
    }
}
