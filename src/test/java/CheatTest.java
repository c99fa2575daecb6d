/*
 * Checks two key codes during level two, each typed as three keys then 0: star-star-pound adds a
 * life and stops at nine, pound-pound-star restores health to 100 after a bomb blast.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    static void enter(int first, int second, int third) {
        Phone.tap(first);
        Phone.tap(second);
        Phone.tap(third);
        Phone.tap(Phone.KEY_0);
    }

    @Test
    public void starStarPoundGivesALifeUpToNineAndPoundPoundStarRefillsHealth() {
        Phone.playLevelTwo();
        Actor hero = Phone.hero();
        enter(Phone.STAR, Phone.STAR, Phone.POUND);
        assertEquals(4, hero.lives[0]);
        // Six more entries would take four lives to ten, so this checks the cap at nine.
        for (int k = 0; k < 6; k++) {
            enter(Phone.STAR, Phone.STAR, Phone.POUND);
        }
        assertEquals("lives stop at the maximum", 9, hero.lives[0]);
        enter(Phone.STAR, Phone.POUND, Phone.STAR);
        assertEquals("no such code", 9, hero.lives[0]);

        Actor bomb = Phone.dropBomb();
        Phone.placeHero(4, 8);
        Phone.await("the blast", bomb::isInactive, 3000);
        assertTrue(hero.state[14] < 100);
        enter(Phone.POUND, Phone.POUND, Phone.STAR);
        assertEquals(100, hero.state[14]);
    }
}
