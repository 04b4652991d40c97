import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends Phone {
    @Test
    public void startShowsBothLogosAndTheTitleThenAKeyOpensTheMenu() {
        waitFor("the first logo", () -> game.subState == 0 && game.logoImage != null);
        waitFor("the second logo", () -> game.subState == 1);
        waitFor("the title", () -> game.subState == 4);
        assertNotNull(game.mainImage);
        assertNotNull(game.headImage);
        assertNotNull(game.roleImage);
        assertNotNull(game.monsterImage);
        assertEquals(0, game.screenState);
        press(SELECT);
        assertEquals(game.STATE_MENU, game.screenState);
        assertEquals(0, game.subState);
    }

    @Test
    public void menuCursorWrapsBothWays() {
        toMainMenu();
        press(UP);
        assertEquals(4, game.mainMenuCursor);
        press(DOWN);
        assertEquals(0, game.mainMenuCursor);
        press(DOWN, DOWN);
        assertEquals(2, game.mainMenuCursor);
    }

    @Test
    public void helpScrollsAndRightSoftClosesIt() {
        toMainMenu();
        press(DOWN, DOWN, LEFT_SOFT);
        assertEquals(3, game.subState);
        int shown = game.pageAnim;
        press(DOWN);
        assertTrue(game.pageAnim >= shown + 10);
        press(RIGHT_SOFT);
        assertEquals(0, game.subState);
        assertEquals(0, game.pageAnim);
    }

    @Test
    public void continueWithoutASaveShowsNoProgressAndStaysInTheMenu() {
        toMainMenu();
        press(DOWN, SELECT);
        assertTrue(game.hasMessage);
        assertEquals("\u6ca1\u6709\u8fdb\u5ea6", game.messageText);
        assertEquals(game.STATE_MENU, game.screenState);
        assertEquals(0, game.subState);
    }

    @Test
    public void exitEndsTheGameLoopAndTheMidlet() {
        toMainMenu();
        press(UP, SELECT);
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null);
        assertFalse(GameCanvas.running);
        assertNull(GameMidlet.instance);
    }
}
