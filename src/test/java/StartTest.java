/*
 * Covers start-up and the main menu: the two logos and the title, the menu cursor, help, continue
 * without a save, and exit. One test checks that the pictures, map and tileset still load when
 * each resource read returns at most 16 bytes. It builds a MIDlet through its own class loader on
 * a separate thread and stores it in GameMidlet.instance before the title appears. The emulator's
 * own MIDlet is put back at the end.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone {
    @Test
    public void startShowsBothLogosAndTheTitleThenAKeyOpensTheMenu() {
        // subState is 0 and then 1 for the logos, then 4 for the title.
        waitFor("the first logo", () -> game.subState == 0 && game.logoImage != null);
        waitFor("the second logo", () -> game.subState == 1);
        waitFor("the title", () -> game.subState == 4);
        frames(1);
        assertNotNull(game.mainImage);
        assertNotNull(game.headImage);
        assertNotNull(game.roleImage);
        assertNotNull(game.monsterImage);
        assertEquals(0, game.screenState);
        press(SELECT);
        assertEquals(game.STATE_MENU, game.screenState);
        assertEquals(0, game.subState);
    }

    /** a phone's jar may hand a resource over in pieces: the pictures, the map and its tileset still load whole */
    @Test
    public void resourcesHandedOverInPiecesStillLoadWhole() throws Exception {
        GameMidlet phone = GameMidlet.instance;
        // The swap is made while the logos are still up, before toMainMenu waits for the title.
        GameMidlet.instance = piecesMidlet();
        try {
            toMainMenu();
            assertNotNull(game.mainImage);
            press(SELECT, RIGHT_SOFT);
            waitFor("the entry message", () -> game.hasMessage);
            assertTrue(game.messageText.startsWith("\u8fd9\u7247\u68ee\u6797"));
            assertNotNull(game.tileImage);
        } finally {
            // stopMidlet waits for GameMidlet.instance to become null, so the emulator's own
            // MIDlet must be back there.
            GameMidlet.instance = phone;
        }
    }

    /**
     * It is public and static with the default public constructor, so
     * getConstructor().newInstance() can build it from the other loader.
     */
    public static class PiecesMidlet extends GameMidlet {
    }

    /** a MIDlet whose class loader hands its resources over at most 16 bytes a read */
    static GameMidlet piecesMidlet() throws Exception {
        // The parent is the tests' loader, so every class except PiecesMidlet is the same one the
        // running game uses.
        ClassLoader pieces = new ClassLoader(StartTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(PiecesMidlet.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // Defining PiecesMidlet from its own class file makes this loader its defining
                    // loader. So Class.getResourceAsStream on it goes through the override below,
                    // while its superclass GameMidlet still comes from the parent.
                    byte[] code = Files.readAllBytes(Paths.get(getResource(name + ".class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        // Each array read is capped at 16 bytes, so a caller that expects one read
                        // to fill its buffer gets a short count. Single-byte reads and the -1 at
                        // the end pass through unchanged.
                        return super.read(bytes, offset, Math.min(length, 16));
                    }
                };
            }
        };
        // a MIDlet's constructor registers it with the thread it runs on, so it runs on one of its own
        FutureTask<Object> create = new FutureTask<>(() -> pieces.loadClass(PiecesMidlet.class.getName()).getConstructor().newInstance());
        new Thread(create).start();
        // get blocks until the constructor has run on the other thread, and it wraps any failure
        // in an ExecutionException.
        return (GameMidlet) create.get();
    }

    @Test
    public void menuCursorWrapsBothWays() {
        toMainMenu();
        press(UP);
        // UP from the first entry wraps to the last, entry 4, and DOWN wraps back to 0.
        assertEquals(4, game.mainMenuCursor);
        press(DOWN);
        assertEquals(0, game.mainMenuCursor);
        press(DOWN, DOWN);
        assertEquals(2, game.mainMenuCursor);
    }

    @Test
    public void helpScrollsAndRightSoftClosesIt() {
        toMainMenu();
        // With the cursor on entry 2, left soft opens help, subState 3.
        press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(3, game.subState);
        int shown = game.pageAnim;
        press(DOWN);
        // Each DOWN scrolls the page by at least 10.
        assertTrue(game.pageAnim >= shown + 10);
        press(RIGHT_SOFT);
        assertEquals(0, game.subState);
        // Closing help resets the scroll to 0.
        assertEquals(0, game.pageAnim);
    }

    @Test
    public void continueWithoutASaveShowsNoProgressAndStaysInTheMenu() {
        toMainMenu();
        // Entry 1 is continue. With no save, the message shows and the menu stays.
        press(DOWN, SELECT);
        assertTrue(game.hasMessage);
        assertEquals("\u6ca1\u6709\u8fdb\u5ea6", game.messageText);
        assertEquals(game.STATE_MENU, game.screenState);
        assertEquals(0, game.subState);
    }

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() {
        toMainMenu();
        // UP wraps to entry 4, exit, which stops the loop and clears GameMidlet.instance.
        press(UP, SELECT);
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
        assertFalse(GameCanvas.running);
        assertNull(GameMidlet.instance);
    }
}
