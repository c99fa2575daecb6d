/*
 * Runs through level two's ball mechanics in one session: standing on a post, an air stream
 * lifting the ball, rolling from a slope into a pipe, and being caught and launched by a catapult.
 * DOWN turns the hero into a ball (state[10] == 14) and UP back into a standing hero. The catapult
 * step pauses the game so the ball can be placed during a single frame of the swing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RollingTest {
    @Test
    public void postStreamSlopePipeAndCatapult() {
        Phone.playLevelTwo();
        Actor hero = Phone.hero();

        Phone.placeHero(66, 12);
        Phone.await("standing on the post", () -> hero.state[10] == 0 && hero.state[1] == 13, 2000);
        // 14 * 24 - 4 - 12 = 320 px: the post's cell top minus its 4 px lip minus 12 px, the
        // hero's y compared in whole pixels after dividing by 16.
        assertEquals("on the post's top, 4 px above its cell", 14 * 24 - 4 - 12, hero.coords[1] / 16);

        Phone.placeHero(70, 14);
        Phone.tap(Phone.DOWN);
        Phone.await("a ball", () -> hero.state[10] == 14, 2000);
        int y = hero.coords[1];
        // 32 * 16 means the stream must lift the ball more than 32 px, and zero horizontal speed
        // shows that the lift is vertical.
        Phone.await("the stream to lift it", () -> hero.coords[1] < y - 32 * 16, 5000);
        assertEquals("straight up", 0, hero.coords[3]);
        Phone.await("back down", () -> hero.coords[1] >= y, 5000);
        Phone.tap(Phone.UP);
        Phone.await("standing", () -> hero.state[10] == 0, 3000);

        Phone.placeHero(43, 13);
        Phone.await("on the slope", () -> hero.state[10] == 0, 2000);
        Phone.tap(Phone.DOWN);
        Phone.await("rolling down the slope", () -> hero.state[10] == 14 && hero.coords[3] > 50, 2000);
        Phone.await("inside the pipe", () -> hero.rendered && hero.state[0] >= 50 && hero.state[0] <= 54, 3000);
        // The pipe holds the ball at the middle of row 14: 14 * 24 + 12 = 348 px.
        assertEquals("centred in the pipe", 14 * 24 + 12, hero.coords[1] / 16);
        // The catapult catches only at the ends of its swing: the ball is put beside it, still
        // rolling right, as its swing reaches the last frame.
        Actor catapult = Phone.placed(23, -1);
        Phone.await("the ball rolling right as the swing ends", () -> hero.state[9] == 0 && hero.coords[3] > 0
            && catapult.state[6] == 4 && catapult.state[5] == 0 && (Boolean) Phone.get(catapult, "forward"), 20000);
        Phone.pause();
        // Pausing keeps the catapult's frame from advancing while the ball is moved 18 px to its
        // left, at the same height.
        hero.setPosition(catapult.coords[0] - 18 * 16, catapult.coords[1]);
        Phone.resume();
        assertTrue("caught by the catapult", hero.carried);
        Phone.tap(Phone.SELECT);
        // Launched means released and more than 24 px away, counting x and y distance together.
        Phone.await("launched", () -> !hero.carried && Math.abs(hero.coords[0] - catapult.coords[0]) + Math.abs(hero.coords[1] - catapult.coords[1]) > 24 * 16, 2000);
    }
}
