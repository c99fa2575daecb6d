/*
 * Finishes level two and cancels the name form by its command label, then checks that no name
 * entered the ranking. It continues and uses a screen pixel to check that the crate is drawn back
 * at its start position.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class FinishCancelTest {
    @Test
    public void cancelOnTheNameFormReturnsWithoutSavingAndContinueRestoresTheLastLevel() {
        Phone.finishTheLastLevel(600);
        Displayable form = Phone.display().getCurrent();
        Phone.display().commandAction(Phone.command(form, "取消"), form);
        Phone.await("the canvas", () -> Phone.display().getCurrent() == Phone.canvas, 2000);
        assertEquals(100, Phone.state());
        assertEquals("", ((String[]) Phone.get(Phone.canvas, "playerNames"))[0]);
        Phone.resume();
        Phone.await("the main menu", () -> Phone.get(Phone.canvas, "menuItems") != null, 3000);

        Phone.choose(0);
        Phone.awaitState(101, 3000);
        Phone.awaitPlay();
        Actor crate = Phone.placed(4, 20);
        Phone.placeHero(19, 14);
        short[] view = Phone.world().viewport;
        // crate.coords divided by 16, plus the viewport offsets view[6] and view[7], give the
        // crate's screen pixel. Polling waits for the game to paint it there.
        Phone.await("the restored crate on screen (its colour at its centre)",
            () -> Phone.pixel(crate.coords[0] / 16 + view[6], crate.coords[1] / 16 + view[7]) == 0xc08040, 3000);
    }
}
