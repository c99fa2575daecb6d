/*
 * Checks that Continue with no save passes through level selection into level index 1, and that
 * after a step right and a return to the main menu, Continue loads that level again with the hero
 * back at its start cell (2, 8).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void withoutASaveContinueSelectsALevelAndLaterRestoresItsStart() {
        Phone.startAtMenu();
        Phone.choose(0);
        Phone.awaitState(102, 3000);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        Phone.awaitState(101, 3000);
        Phone.awaitPlay();
        assertEquals(1, Phone.world().counter(2, 0, false));
        Phone.holdUntil(Phone.RIGHT, "a step right", () -> Phone.hero().state[0] > 2);

        // Going back to the main menu is what Continue must later undo, so the hero is first moved
        // off column 2.
        Phone.backToMainMenu();
        Phone.tap(Phone.SELECT);
        Phone.awaitState(101, 3000);
        Phone.awaitPlay();
        assertEquals("the saved level", 1, Phone.world().counter(2, 0, false));
        assertEquals("its start", 2, Phone.hero().state[0]);
        assertEquals(8, Phone.hero().state[1]);
    }
}
