import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class FinishCancelTest {
    @Test
    public void cancelOnTheNameFormReturnsWithoutSaving() {
        Phone.finishTheLastLevel(600);
        Displayable form = Phone.display().getCurrent();
        Phone.display().commandAction(Phone.command(form, "取消"), form);
        Phone.await("the canvas", () -> Phone.display().getCurrent() == Phone.canvas, 2000);
        assertEquals(100, Phone.state());
        assertEquals("", ((String[]) Phone.get(Phone.canvas, "playerNames"))[0]);
        Phone.resume();
        Phone.await("the main menu", () -> Phone.get(Phone.canvas, "menuItems") != null, 3000);
    }
}
