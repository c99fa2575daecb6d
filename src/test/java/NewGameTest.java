/*
 * Checks that level selection wraps over its two levels and backs out, and that it keeps the last
 * choice on the next visit. It also checks that choosing level 0 in the first game plays the intro
 * before level one begins with its label.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void levelSelectionThenTheIntroThenLevelOneWithItsLabel() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.choose(1);
        Phone.awaitState(102, 3000);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Phone.intField(canvas, "selectedLevel"));
        Phone.tap(Phone.RIGHT);
        assertEquals("right wraps over the two levels", 0, Phone.intField(canvas, "selectedLevel"));
        Phone.tap(Phone.LEFT);
        assertEquals(1, Phone.intField(canvas, "selectedLevel"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);

        Phone.await("the menu", () -> Phone.get(canvas, "menuItems") != null, 2000);
        Phone.choose(1);
        Phone.awaitState(102, 3000);
        // The selection still holds 1 from before, so one RIGHT wraps it to 0.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        Phone.awaitState(101, 3000);
        GameWorld world = Phone.world();
        // During the intro the level counter reads levelCount, not a level index.
        assertEquals("the intro scene", world.levelCount, world.counter(2, 0, false));
        // Holding key 5 hurries the intro. stateCodes[1] reaching 4 and then stateCodes[0] reading
        // 1 come in that order, with long timeouts for the scene.
        Phone.press(Phone.KEY_5);
        Phone.await("the followers to pass", () -> ((byte[]) Phone.get(world, "stateCodes"))[1] >= 4, 40000);
        Phone.await("the intro text to end", () -> ((byte[]) Phone.get(world, "stateCodes"))[0] == 1, 30000);
        Phone.release(Phone.KEY_5);
        assertEquals(0, world.counter(2, 0, false));
        assertEquals("第1关", Phone.awaitMessage(3000));
        Phone.awaitPlay();
        // An idle fidget may be showing first, so standing is polled.
        Phone.await("standing (after any idle fidget)", () -> Phone.hero().state[10] == 0, 2000);
    }
}
