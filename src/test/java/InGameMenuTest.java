/*
 * Walks all five in-game menu items from level two. Back resumes without moving the hero, and
 * restart puts it at column 2. Ranking and help open states 3 and 4 and return to play on the
 * right soft key. Main menu asks first, and the right soft key answers no.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void backRestartRankingHelpAndMainMenuWithYesAndNo() {
        Phone.playLevelTwo();
        Actor hero = Phone.hero();
        Phone.hold(Phone.RIGHT, 600);
        Phone.await("standing", () -> hero.state[10] == 0, 2000);
        // Recorded once the hero stands still, so back can be checked not to have moved it.
        int x = hero.coords[0];

        Phone.inGameMenu(0);
        Phone.await("the game", () -> Phone.get(Phone.canvas, "menuItems") == null, 2000);
        assertEquals(x, hero.coords[0]);
        Phone.inGameMenu(1);
        Phone.await("the restart", () -> hero.state[0] == 2, 3000);
        Phone.awaitPlay();
        Phone.inGameMenu(2);
        Phone.awaitState(3, 2000);
        Phone.resume();
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(101, 2000);
        Phone.inGameMenu(3);
        Phone.awaitState(4, 2000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(101, 2000);

        Phone.inGameMenu(4);
        assertTrue(GameScreen.backPromptShown);
        Phone.answerBackPrompt(Phone.RIGHT_SOFT);
        assertFalse("no keeps playing", GameScreen.backPromptShown);
        assertEquals(101, Phone.state());
        // Leaves through the same prompt, answered with SELECT this time.
        Phone.backToMainMenu();
    }
}
