import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless mode for each test, as the phone does, and plays it
 * through the phone's keys, which the emulator hands to the canvas's keyPressed.
 */
public abstract class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected GameCanvas game;

    @Before
    public void startMidlet() {
        new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"})).start();
        waitFor("the canvas", () -> current() instanceof GameCanvas);
        game = (GameCanvas) current();
    }

    /** the MIDlet's current screen, read without Display.getDisplay, which would race startApp's own call */
    static Displayable current() {
        MIDletContext context = GameMidlet.instance == null ? null : MIDletBridge.getMIDletContext(GameMidlet.instance);
        MIDletAccess access = context == null ? null : context.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    @After
    public void stopMidlet() {
        GameCanvas.running = false;
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** waits until the game loop has begun n more frames */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            long frame = game.frameStartTime;
            waitFor("a frame", () -> game.frameStartTime != frame);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            frames(2);
            display().keyReleased(key);
            frames(1);
        }
    }

    /** one step on the map, or only a turn where the cell is blocked */
    void walk(int key) {
        display().keyPressed(key);
        // released within three frames, before the four-frame step could end and start another
        for (int i = 0; i < 3 && game.moveState != 2; i++) {
            frames(1);
        }
        display().keyReleased(key);
        waitFor("the step to end", () -> game.moveState == 1);
        frames(1);
    }

    /** presses select until no message or event script is left, or a battle starts */
    void closeMessages() {
        for (int i = 0; i < 30 && (game.hasMessage || game.eventActive && game.screenState != 3); i++) {
            if (game.hasMessage) {
                press(SELECT);
            } else {
                frames(1);
            }
        }
        frames(1);
    }

    /** waits until the map is loaded, its curtain gone, and one frame has been played on it */
    void waitForMap(int map) {
        waitFor("map " + map, () -> game.currentMap == map && game.screenState == 2 && game.subState == 0);
        frames(1);
    }

    /** the title's substate is set on the frame that loads the pictures, so one more frame passes */
    void toMainMenu() {
        waitFor("the title", () -> game.screenState == 0 && game.subState == 4);
        frames(1);
        press(SELECT);
    }

    /** new adventure from the main menu: the story page, right soft, the map and its entry message */
    void newAdventure() {
        toMainMenu();
        press(SELECT, RIGHT_SOFT);
        waitForMap(1);
        closeMessages();
    }

    /** map 1: hero 1 joins from (3, 9), which opens the gate in the wall at (5, 9) */
    void joinHeroAndOpenGate() {
        walk(UP);
        press(SELECT);
        closeMessages();
    }

    /** map 1: through the gate to the step event at (8, 10) that leads to map 5 */
    void travelToDesert() {
        joinHeroAndOpenGate();
        walk(RIGHT);
        walk(UP);
        walk(RIGHT);
        walk(UP);
        walk(RIGHT);
        waitForMap(5);
    }

    /** map 1: through the gate to the step event at (8, 8), up to the first hero's command */
    void toScriptedBattle() {
        joinHeroAndOpenGate();
        walk(RIGHT);
        walk(UP);
        walk(RIGHT);
        walk(UP);
        walk(UP);
        closeMessages();
        waitFor("the command menu", () -> game.screenState == 3 && game.subState == 1);
    }

    /** waits for the turn to play out and the next command, or the battle's end */
    void playTurn() {
        waitFor("the turn", () -> game.subState == 5);
        waitFor("the turn's end", () -> game.subState != 5);
        frames(2);
    }
}
