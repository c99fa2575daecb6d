/*
 * Key 1 switches level two to the map view, where counter(0, 0, false) reads 5 and a cursor in
 * viewport[12] and [13] starts at the hero's cell (2, 8). Ten RIGHTs and one UP move the cursor to
 * (12, 7) and scroll the view. Key 0 returns to play, where the counter reads 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapViewTest {
    static void step(int key) {
        Phone.tap(key);
        // The pause after each tap lets the cursor move before the next key.
        Phone.sleep(300);
    }

    @Test
    public void keyOneMovesACursorOverTheMapUntilAnotherKey() {
        Phone.playLevelTwo();
        GameWorld world = Phone.world();
        step(Phone.KEY_1);
        Phone.await("the map view", () -> world.counter(0, 0, false) == 5, 2000);
        assertEquals(2, world.viewport[12]);
        assertEquals(8, world.viewport[13]);
        for (int k = 0; k < 10; k++) {
            step(Phone.RIGHT);
        }
        step(Phone.UP);
        assertEquals(12, world.viewport[12]);
        assertEquals(7, world.viewport[13]);
        assertTrue("the view follows the cursor", world.viewport[6] < 0);
        step(Phone.KEY_0);
        Phone.await("play", () -> world.counter(0, 0, false) == 4, 2000);
        assertEquals("back on the hero", 0, world.viewport[6]);
    }
}
