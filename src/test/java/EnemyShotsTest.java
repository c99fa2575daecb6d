/*
 * Visits five enemies on level one by placing the hero a few columns to the right of each. It
 * waits for each attack, then drops the hero onto the enemy and checks the score it adds. shot
 * polls the game's extra sprites for a matching projectile, and defeat lands on the enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;

public class EnemyShotsTest {
    /** Waits for a projectile that matches, and returns it. */
    static Actor shot(String what, Predicate<Actor> match) {
        // A one-element array lets the polling lambda hand the match back. Each poll takes a fresh
        // toArray snapshot of the list that the game thread fills.
        Actor[] found = new Actor[1];
        Phone.await(what, () -> {
            for (Object sprite : Phone.world().extraSprites.toArray()) {
                if (match.test((Actor) sprite)) {
                    found[0] = (Actor) sprite;
                    return true;
                }
            }
            return false;
        }, 5000);
        return found[0];
    }

    /** Lands on the enemy and checks that it shows and adds its score. */
    static void defeat(Actor enemy) {
        int bonus = Phone.world().counters[4];
        // Sets the hero 48 * 16 = 768 above the enemy's y value so that it falls onto the enemy.
        Phone.hero().setPosition(enemy.coords[0], enemy.coords[1] - 48 * 16);
        Phone.await("the enemy defeated", () -> enemy.state[10] == 2, 3000);
        // The bonus counter must grow by (20 - kind) * 5: 95 for kind 1, 30 for kind 14, 25 for
        // kind 15 and 20 for kind 16.
        assertEquals((20 - enemy.kind) * 5, Phone.world().counters[4] - bonus);
    }

    @Test
    public void throwersAndShootersFireAndAreDefeatedForTheirScore() {
        Phone.playLevelOne();
        Actor hero = Phone.hero();

        Phone.placeHero(53, 14);
        shot("a shot thrown up and toward the player", a -> a.state[10] == 0 && a.coords[4] < 0 && a.coords[3] > 0);
        defeat(Phone.placed(1, 50));

        Phone.placeHero(47, 14);
        shot("a straight shot", a -> a.state[10] == 2 && a.coords[3] == 72 && a.coords[4] == 0);
        Phone.await("the hit", () -> hero.state[14] == 60, 3000);
        defeat(Phone.placed(1, 44));

        Phone.placeHero(41, 14);
        // Near kind 14, hasBonus is treated as reversed controls, so holding LEFT must carry the
        // hero right until defeating the enemy clears the flag.
        Phone.await("reversed controls", () -> hero.hasBonus, 5000);
        int x = hero.coords[0];
        Phone.holdUntil(Phone.LEFT, "left to run right", () -> hero.state[10] == 2 && hero.state[9] == 0 && hero.coords[0] > x);
        defeat(Phone.placed(14, 38));
        assertTrue("defeating it ends the reversal", !hero.hasBonus);

        Phone.placeHero(35, 14);
        Phone.await("the flash", () -> (hero.state[16] & 255) > 0, 5000);
        defeat(Phone.placed(15, 32));

        Phone.placeHero(29, 14);
        int health = hero.state[14];
        shot("a shot", a -> a.state[10] == 8);
        // Kind 16's hit takes exactly 40 from the health read just before its shot.
        Phone.await("the hit", () -> hero.state[14] == health - 40, 3000);
        defeat(Phone.placed(16, 26));
    }
}
