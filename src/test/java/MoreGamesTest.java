/*
 * Opens main menu item 2 and checks that its image is loaded, then backs out. It opens the item
 * again and selects it, then checks that the MIDlet quit after handing exactly one address to
 * platformRequest, as recorded by Phone's proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void backReturnsAndSelectHandsTheStoreAddressToTheHostAndQuits() {
        GameScreen canvas = Phone.startAtMenu();
        Phone.choose(2);
        Phone.awaitState(112, 2000);
        // Showing the canvas again pauses the game, so each arrival needs a resume.
        Phone.resume();
        assertNotNull(Phone.get(canvas, "moreGamesImage"));
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.awaitState(100, 2000);
        Phone.resume();
        Phone.await("the menu", () -> Phone.get(canvas, "menuItems") != null, 2000);
        Phone.choose(2);
        Phone.awaitState(112, 2000);
        Phone.resume();
        Phone.tap(Phone.SELECT);
        Phone.await("the MIDlet to quit", () -> CatMID.instance == null, 2000);
        assertEquals(1, Phone.platformRequests.size());
        assertEquals("http://wap.store.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID", Phone.platformRequests.get(0));
    }
}
