/*
 * Drives level one through the Phone helper in one continuous run: a bomb blast lowers the hero's
 * health, then walking right from column 12 collects the pickups at columns 13, 15 and 17 in that
 * order. After that, a checkpoint and a respawn trigger each move the respawn column held in
 * hero.state[2], and a final step starts a camera tour. Each step depends on the hero state the
 * previous step left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupsAndTriggersTest {
    @Test
    public void pickupsRiseAndAddTheirEffectAndCheckpointsAndTriggersMoveTheRespawn() {
        Phone.playLevelOne();
        GameWorld world = Phone.world();
        Actor hero = Phone.hero();
        Actor bomb = Phone.dropBomb();
        Phone.placeHero(4, 8);
        Phone.await("the blast", bomb::isInactive, 3000);
        int health = hero.state[14];
        // The blast must cost health, so the later check that the pickup adds exactly 50 starts
        // from a known lower value.
        assertTrue(health < 50);

        Phone.placeHero(12, 8);
        Actor score = Phone.placed(-1, 13);
        Phone.press(Phone.RIGHT);
        Phone.await("the score pickup", () -> score.state[10] == 1, 2000);
        Phone.await("the life", () -> Phone.placed(-1, 15).state[10] == 1, 2000);
        Phone.await("the health", () -> Phone.placed(-1, 17).state[10] == 1, 2000);
        Phone.release(Phone.RIGHT);
        // All three pickups are already collected while RIGHT is still held, so their effects
        // (score, a life, +50 health) can be checked together here.
        assertEquals(10, world.counters[4]);
        assertEquals(4, hero.lives[0]);
        assertEquals(health + 50, hero.state[14]);
        Phone.await("the score to rise and go", () -> score.state[10] == -1, 3000);
        // The score pickup stays in the world after collection and only reaches state[10] == -1
        // once its rise has finished.
        assertEquals(24, score.state[4]);

        Phone.placeHero(19, 8);
        Phone.holdUntil(Phone.RIGHT, "the checkpoint", () -> hero.state[2] == 20);
        // Touching the checkpoint sets the respawn column to 20 and removes the checkpoint itself
        // (state[10] == -1).
        assertEquals(-1, Phone.placed(-1, 20).state[10]);
        Phone.placeHero(22, 8);
        Phone.holdUntil(Phone.RIGHT, "the respawn trigger", () -> hero.state[2] == 23);
        Phone.placeHero(25, 8);
        Phone.press(Phone.RIGHT);
        assertEquals("the camera tour's caption", "小心前方的敌人", Phone.awaitMessage(3000));
        Phone.release(Phone.RIGHT);
        // The tour ends centred on tile 45: with 24 px tiles its centre is 45 * 24 + 12 = 1092, so
        // the offset is 120 - 1092 = -972.
        assertEquals("the view is on tile 45", 120 - (45 * 24 + 12), world.viewport[6]);
    }
}
