import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    static void open(int item) {
        Phone.tap(Phone.LEFT_SOFT);
        Phone.await("the in-game menu", () -> Phone.get(Phone.canvas, "menuItems") != null, 2000);
        assertEquals(5, ((String[]) Phone.get(Phone.canvas, "menuItems")).length);
        for (int k = 0; k < item; k++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
    }

    @Test
    public void backRestartRankingHelpAndMainMenuWithYesAndNo() {
        Phone.startAtMenu();
        Phone.newGame(1);
        Phone.awaitPlay();
        Actor hero = Phone.hero();
        Phone.hold(Phone.RIGHT, 600);
        int x = hero.coords[0];

        open(0);
        Phone.await("the game", () -> Phone.get(Phone.canvas, "menuItems") == null, 2000);
        assertEquals(x, hero.coords[0]);
        open(1);
        Phone.await("the restart", () -> hero.state[0] == 2, 3000);
        Phone.awaitPlay();
        open(2);
        Phone.awaitState(3, 2000);
        Phone.resume();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(101, 2000);
        open(3);
        Phone.awaitState(4, 2000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(101, 2000);

        open(4);
        assertTrue(GameScreen.backPromptShown);
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse("no keeps playing", GameScreen.backPromptShown);
        assertEquals(101, Phone.state());
        open(4);
        Phone.tap(Phone.SELECT);
        Phone.awaitState(100, 2000);
    }
}
