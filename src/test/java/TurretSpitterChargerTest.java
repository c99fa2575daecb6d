import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurretSpitterChargerTest {
    @Test
    public void theTurretFiresAheadAndUpTheSpitterHomesAndTheChargerCharges() {
        Phone.playLevelOne();
        Actor hero = Phone.hero();

        Phone.placeHero(21, 14);
        EnemyShotsTest.shot("the turret's shot ahead", a -> a.state[10] == 9 && a.coords[3] > 0 && a.coords[4] == 0);
        Phone.placeHero(19, 11);
        EnemyShotsTest.shot("the turret's shot upward", a -> a.state[10] == 9 && a.coords[3] == 0 && a.coords[4] < 0);

        Phone.placeHero(10, 14);
        Actor homing = EnemyShotsTest.shot("a homing shot", a -> a.state[10] == 3);
        int far = Math.abs(homing.coords[1] - hero.coords[1]);
        Phone.sleep(1000);
        assertTrue("it closes in", homing.isInactive() || Math.abs(homing.coords[1] - hero.coords[1]) < far);

        Actor charger = Phone.placed(2, 36);
        assertEquals(48, charger.speed);
        Phone.placeHero(charger.state[0] - 1, 8);
        Phone.await("the charge", () -> charger.state[10] == 1 || hero.state[14] < 100, 8000);
        Phone.await("the charge to hurt", () -> hero.state[14] < 100, 8000);
    }
}
