import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkerTest {
    @Test
    public void landingOnAWalkerDefeatsItAndAddsItsScore() {
        Phone.playLevelOne();
        GameWorld world = Phone.world();
        Actor enemy = Phone.placed(2, 32);
        Phone.placeHero(27, 8);
        Phone.sleep(300);
        Phone.hero().setPosition(enemy.coords[0], enemy.coords[1] - 48 * 16);
        Phone.await("the walker defeated", () -> enemy.state[10] == 2, 3000);
        assertEquals("its score is added", 90, world.counters[4]);
        assertTrue(enemy.isInactive());
        Phone.await("the score to rise and go", () -> enemy.state[10] == -1, 3000);
    }
}
