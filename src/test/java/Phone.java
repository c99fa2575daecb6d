/*
 * Drives the game through MicroEmulator's headless host. start launches the game and records
 * platformRequest calls, the key helpers feed presses to the host's display, and the navigation
 * helpers chain those presses into menu and level routes, each waiting on the game's own fields.
 * Waiting is done by polling in await, which fails the test at its deadline, and the game's
 * non-public fields are read through get by reflection. canvas and display are shared static state
 * set by start, so every other helper needs start (usually through startAtMenu) to have run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Runs CatMID in MicroEmulator's headless host (once per JVM) and presses keys the way a player
 * does, through the host's display.
 */
final class Phone {
    /**
     * Key codes as the host's display takes them: negative values for soft keys and directions,
     * character codes for the number keys, star and pound.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53, STAR = 42, POUND = 35;

    static GameScreen canvas;
    private static DisplayAccess display;
    /** Every address the MIDlet handed to platformRequest. */
    static final List<String> platformRequests = new ArrayList<>();

    private Phone() {
    }

    /** Starts the MIDlet and waits for the splash prompts. */
    static GameScreen start() {
        // The host runs on its own thread so this one can go on polling for the canvas. Records
        // are kept in memory, and the device is set to 240 by 320.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "CatMID"})).start();
        await("the canvas", () -> CatMID.canvas != null, 10000);
        canvas = CatMID.canvas;
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Replaces the host's MicroEmulator with a proxy that records each platformRequest address
        // and forwards every call, that one included, to the real host. It is installed once the
        // canvas exists, when the host is already registered.
        MIDletBridge.setMicroEmulator((MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
            Phone.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest")) {
                    platformRequests.add((String) args[0]);
                }
                return method.invoke(host, args);
            }));
        await("the splash prompts", () -> GameScreen.splashTimer > 35, 10000);
        // display is set only here, so press, release and touch depend on start having reached
        // this line.
        display = MIDletBridge.getMIDletAccess(CatMID.instance).getDisplayAccess();
        return canvas;
    }

    /** Starts the MIDlet without sound and waits for the main menu. */
    static GameScreen startAtMenu() {
        start();
        // The right soft key at the splash starts without sound. State 100 is reached first, and
        // the menu counts as shown once menuItems is set.
        tap(RIGHT_SOFT);
        awaitState(100, 15000);
        await("the menu", () -> get(canvas, "menuItems") != null, 5000);
        return canvas;
    }

    static GameWorld world() {
        return (GameWorld) get(canvas, "world");
    }

    static Actor hero() {
        return world().heroSprite;
    }

    /**
     * From the main menu: New game, then level n (0-based) in the level selection, which keeps the
     * last choice. Level 0 in the
     * first new game plays the intro first; a held key hurries it.
     */
    static void newGame(int level) {
        choose(1);
        awaitState(102, 3000);
        // Each RIGHT moves the selection one level with wrap-around, so level must be one the
        // selection can reach or this loop never ends.
        while (intField(canvas, "selectedLevel") != level) {
            tap(RIGHT);
        }
        tap(SELECT);
        awaitState(101, 5000);
        // A stateCodes[0] of 0 after selecting means the intro is running. Key 5 is held until the
        // code reads 1.
        if (((byte[]) get(world(), "stateCodes"))[0] == 0) {
            press(KEY_5);
            await("the intro to end", () -> ((byte[]) get(world(), "stateCodes"))[0] == 1, 60000);
            release(KEY_5);
        }
        // The level counter must match the chosen index before this returns.
        await("level " + (level + 1), () -> world().counter(2, 0, false) == level, 5000);
    }

    /** Opens the in-game menu (left soft key) and chooses item n. */
    static void inGameMenu(int item) {
        tap(LEFT_SOFT);
        await("the in-game menu", () -> get(canvas, "menuItems") != null, 2000);
        // The in-game menu has five items, so item must be 0 to 4.
        assertEquals(5, ((String[]) get(canvas, "menuItems")).length);
        for (int k = 0; k < item; k++) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    /** From the start to play on level 2 (no intro). */
    static void playLevelTwo() {
        startAtMenu();
        newGame(1);
        awaitPlay();
    }

    /** Plays level 1 without the intro: a first game on level 2, back to the menu, then level 1. */
    static void playLevelOne() {
        playLevelTwo();
        backToMainMenu();
        newGame(0);
        awaitPlay();
    }

    /** From play, through the in-game menu, back to the main menu. */
    static void backToMainMenu() {
        inGameMenu(4);
        answerBackPrompt(SELECT);
        awaitState(100, 2000);
        await("the menu", () -> get(canvas, "menuItems") != null, 3000);
    }

    /**
     * Answers the back-to-menu prompt with key. Its loop clears input after each repaint, so a
     * press that lands during one is lost; then the key is pressed again, as a player would.
     */
    static void answerBackPrompt(int key) {
        await("the back prompt", () -> GameScreen.backPromptShown, 2000);
        // The cellGrid check stops tapping once the level has been unloaded, so no leftover tap
        // reaches the screen that follows. At most three taps are sent.
        for (int k = 0; k < 3 && GameScreen.backPromptShown && world().cellGrid != null; k++) {
            tap(key);
        }
    }

    /** Waits until the level runs and takes keys (no message, standby). */
    static void awaitPlay() {
        // canProceed false and no message lines mean the level is running. The short sleep lets a
        // frame pass before keys are sent.
        await("play", () -> !world().canProceed() && get(world(), "messageLines") == null, 15000);
        sleep(100);
    }

    /** The actor of this kind (any if negative) placed in column col (any if negative). */
    static Actor placed(int kind, int col) {
        for (Object sprite : world().sprites) {
            Actor actor = (Actor) sprite;
            // A set frames array marks an actor the level has loaded, and the column is compared
            // with state[2]. The first match in sprites order wins.
            if ((kind < 0 || actor.kind == kind) && (col < 0 || actor.state[2] == col) && actor.frames != null) {
                return actor;
            }
        }
        throw new AssertionError("nothing of kind " + kind + " placed in column " + col);
    }

    /** Puts the hero in a cell of the level, through the game's own positioning. */
    static void placeHero(int col, int row) {
        // tileToPixel fills the new two-element array with the cell's pixel position, and
        // setPosition moves the hero there. The sleep gives the game a frame to act on it.
        short[] at = world().tileToPixel(col, row, new short[2], true);
        hero().setPosition(at[0], at[1]);
        sleep(100);
    }

    /** The text of the message on screen, waiting for one. */
    static String awaitMessage(long ms) {
        await("a message", () -> get(world(), "messageLines") != null, ms);
        // Lines are joined with no separator, so tests can match text that spans a line break.
        return String.join("", (String[]) get(world(), "messageLines"));
    }

    /** Drops a bomb where the hero stands, facing right, and waits for it to lie on the floor. */
    static Actor dropBomb() {
        tap(RIGHT_SOFT);
        // The bomb is the world's single shotSprite, so every call returns the same actor. A
        // state[10] of 0 is taken as lying on the floor.
        Actor bomb = world().shotSprite;
        await("the bomb to lie", () -> bomb.state[10] == 0, 2000);
        return bomb;
    }

    /**
     * Plays the last level from its start to the name form: onto the exit with the level's clock at
     * levelFrames, past the report and through the closing scene. Returns the report's text.
     */
    static String finishTheLastLevel(int levelFrames) {
        playLevelTwo();
        // Pausing holds the game still while the hero is put on cell (18, 8) and the clock
        // counters[3] is set, so no frame sees half of it. resume then waits for the pause prompt
        // and clears it.
        pause();
        placeHero(18, 8);
        world().counters[3] = levelFrames;
        resume();
        String report = awaitMessage(5000);
        // Key 5 dismisses the report. A stateCodes[0] of 2 marks the closing scene, which key 5,
        // held, hurries until the name form is the current screen.
        tap(KEY_5);
        await("the closing scene", () -> ((byte[]) get(world(), "stateCodes"))[0] == 2, 5000);
        press(KEY_5);
        await("the name form", () -> display().getCurrent() instanceof javax.microedition.lcdui.Form, 60000);
        release(KEY_5);
        return report;
    }

    /** The command with this label on a screen, as its soft key shows it. */
    static javax.microedition.lcdui.Command command(javax.microedition.lcdui.Displayable screen, String label) {
        try {
            // Displayable declares getCommands but it is not public, so it is reached with
            // setAccessible. Labels must match exactly, and the first match wins.
            java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object command : (java.util.Vector<?>) commands.invoke(screen)) {
                if (((javax.microedition.lcdui.Command) command).getLabel().equals(label)) {
                    return (javax.microedition.lcdui.Command) command;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label);
    }

    static DisplayAccess display() {
        return display;
    }

    /** The colour at x, y on the host's screen, as the game last painted it. */
    static int pixel(int x, int y) {
        Object screen = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        org.microemu.EmulatorContext host = (org.microemu.EmulatorContext) get(screen, "context");
        org.microemu.device.MutableImage image = host.getDisplayComponent().getDisplayImage();
        // Pixels are stored row by row, so (x, y) sits at y * width + x; on the 240-wide screen,
        // (10, 2) is index 490. The mask drops the top byte and leaves the RGB colour.
        return image.getData()[y * image.getWidth() + x] & 0xffffff;
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** One short press, then a pause past the key cooldown. */
    static void tap(int key) {
        press(key);
        // Callers rely on the sleep after release: taps sent back to back are each taken as
        // separate presses.
        sleep(80);
        release(key);
        sleep(350);
    }

    /** One short touch at x, y. */
    static void touch(int x, int y) {
        display.pointerPressed(x, y);
        sleep(80);
        display.pointerReleased(x, y);
        sleep(350);
    }

    /** Holds a key for ms milliseconds. */
    static void hold(int key, int ms) {
        press(key);
        sleep(ms);
        release(key);
        sleep(350);
    }

    /** Holds a key until the condition holds, then lets go. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        press(key);
        await(what, condition, 5000);
        // No pause follows the release, so the caller sees the state the condition just saw.
        release(key);
    }

    /** Opens main menu item n from the top of the menu. */
    static void choose(int item) {
        for (int k = 0; k < item; k++) {
            tap(DOWN);
        }
        // choose assumes the menu starts at item 0, as it does after startAtMenu. The assertion
        // catches a selection left elsewhere.
        assertEquals(item, intField(canvas, "selectedIndex"));
        tap(SELECT);
    }

    /**
     * The host sends hideNotify whenever the game sets its canvas current again, so the game pauses
     * on its resume prompt; one key resumes it, as a player would.
     */
    static void resume() {
        // paused is the canvas flag behind the resume prompt. The tap's trailing sleep gives
        // SELECT time to clear it before the assertion.
        await("the resume prompt", () -> (Boolean) get(canvas, "paused"), 2000);
        tap(SELECT);
        assertTrue(!(Boolean) get(canvas, "paused"));
    }

    /** The host pauses the MIDlet, as an incoming call does: nothing moves until a key. */
    static void pause() {
        // The pause goes through the host's MIDlet access as the platform's would, and the sleep
        // gives the game thread time to stop.
        MIDletBridge.getMIDletAccess(CatMID.instance).pauseApp();
        sleep(100);
    }

    /** Resumes a paused game and presses key at once, so that its first frame takes the key. */
    static void resumeWith(int key) {
        // The first press and release go through with no wait, ahead of the game's next frame. The
        // tap then sends the key again as a normal press.
        press(key);
        release(key);
        tap(key);
    }

    static int state() {
        // state is a byte field of the canvas, widened to int for comparison.
        return (Byte) get(canvas, "state");
    }

    static void awaitState(int state, long ms) {
        // The description is built before waiting starts, so its "now" value is the state at the
        // start, not at the timeout.
        await("state " + state + " (now " + state() + ")", () -> state() == state, ms);
    }

    static void await(String what, BooleanSupplier condition, long ms) {
        // The condition is checked before the clock, so one that already holds returns at once,
        // even with ms at 0. Otherwise it is polled every 20 ms, and the test fails once the
        // deadline passes.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and the test fails.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object target, String name) {
        // Going through Number lets byte, short and int fields all read as int.
        return ((Number) get(target, name)).intValue();
    }
}
