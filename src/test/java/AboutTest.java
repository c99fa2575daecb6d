/*
 * Opens the menu's fifth entry through Phone, waits for credit lines to appear and their y
 * position to fall, then checks that the right soft key leads to state 100.
 */
import org.junit.Test;

public class AboutTest {
    @Test
    public void creditsScrollByAndBackReturns() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.choose(5);
        Phone.awaitState(5, 2000);
        Phone.await("a page of credits", () -> Phone.get(canvas, "creditLines") != null, 2000);
        short[] position = (short[]) Phone.get(canvas, "creditPos");
        int y = position[1];
        Phone.await("the credits to move up", () -> position[1] < y, 3000);
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);
    }
}
