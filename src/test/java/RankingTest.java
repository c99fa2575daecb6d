/*
 * Opens the ranking screen (state 3) from the menu, checks that it lists no scores, and returns to
 * the menu (state 100) with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingTest {
    @Test
    public void rankingShowsNoScoresAtFirstAndBackReturns() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.choose(3);
        Phone.awaitState(3, 2000);
        Phone.resume();
        assertEquals("no scores yet", 0, Phone.intField(canvas, "rankCount"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);
    }
}
