/*
 * Uses bombs on level two to check three things. A blast near the hero lowers health but keeps
 * three lives. A bomb at the hero's feet costs a life and respawns the hero at column 2 with full
 * health. Losing the last life returns the canvas to state 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HealthTest {
    @Test
    public void aHitLowersHealthDeathCostsALifeAndTheLastOneEndsTheGame() {
        Phone.playLevelTwo();
        Actor hero = Phone.hero();
        Actor bomb = Phone.dropBomb();
        // The hero moves to cell (4, 8) before the blast, so it is hurt but not killed.
        Phone.placeHero(4, 8);
        Phone.await("the blast", bomb::isInactive, 3000);
        assertTrue("hurt", hero.state[14] > 0 && hero.state[14] < 100);
        assertEquals(3, hero.lives[0]);

        Phone.hold(Phone.RIGHT, 400);
        int x = hero.coords[0];
        Phone.dropBomb();
        Phone.await("death", () -> hero.state[10] == 17, 3000);
        Phone.await("the respawn", () -> hero.state[10] == 0, 5000);
        assertEquals(2, hero.lives[0]);
        assertEquals(100, hero.state[14]);
        assertEquals("back at the start", 2, hero.state[0]);
        assertTrue(hero.coords[0] < x);

        Phone.sleep(300);
        Phone.dropBomb();
        Phone.await("the second respawn", () -> hero.lives[0] == 1 && hero.state[10] == 0, 8000);
        Phone.sleep(300);
        Phone.dropBomb();
        Phone.awaitState(100, 8000);
    }
}
