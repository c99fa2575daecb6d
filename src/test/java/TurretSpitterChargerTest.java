/*
 * In level one, the turret fires ahead or upward depending on where the hero stands. The spitter's
 * shot homes in and ends in action 5 on contact, and the charger attacks once the hero is beside
 * it. Between the two turret shots the test leaves for the main menu and continues, which restores
 * the saved start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TurretSpitterChargerTest {
    @Test
    public void theTurretFiresAheadAndUpTheSpitterHomesAndTheChargerCharges() {
        Phone.playLevelOne();
        Actor hero = Phone.hero();

        Phone.placeHero(21, 14);
        EnemyShotsTest.shot("the turret's shot ahead", a -> a.state[10] == 9 && a.coords[3] > 0 && a.coords[4] == 0);
        Phone.backToMainMenu();
        Phone.tap(Phone.SELECT);
        Phone.awaitState(101, 3000);
        // Continuing (state 101) rebuilds the world from the save, so extraSprites starts empty
        // and the shot that was in flight is gone.
        assertEquals("continuing restores the saved start, without the shot in flight", 0, Phone.world().extraSprites.size());
        Phone.awaitPlay();
        Phone.placeHero(19, 11);
        EnemyShotsTest.shot("the turret's shot upward", a -> a.state[10] == 9 && a.coords[3] == 0 && a.coords[4] < 0);

        Phone.placeHero(10, 14);
        Actor homing = EnemyShotsTest.shot("a homing shot", a -> a.state[10] == 3);
        hero.setPosition(homing.coords[0], homing.coords[1]);
        // Moving the hero onto the shot triggers the hit; the low byte of state[16] turning
        // non-zero shows the flash.
        Phone.await("the shot's flash on the hero", () -> (hero.state[16] & 255) > 0, 2000);
        assertEquals("the shot ends in its action 5", 5, homing.state[7]);

        Actor charger = Phone.placed(2, 36);
        // One column left of the charger is close enough to set off its attack, shown by state[10]
        // == 1.
        Phone.placeHero(charger.state[0] - 1, 8);
        Phone.await("the charge (its attack action)", () -> charger.state[10] == 1, 3000);
    }
}
