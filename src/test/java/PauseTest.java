/*
 * Covers the pause menu that left soft opens on the map: saving and loading, help, and the MIDlet
 * being paused and started again by the emulator. Saves go to the in-memory record store that
 * Phone starts the emulator with.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PauseTest extends Phone {
    @Test
    public void saveChangeSomethingAndLoadBringsTheSavedStateBack() {
        newAdventure();
        press(LEFT_SOFT);
        assertEquals(2, game.subState);
        // DOWN then SELECT saves at (2, 10) with 0 gold.
        press(DOWN, SELECT);
        assertEquals("\u4fdd\u5b58\u6210\u529f", game.messageText);
        closeMessages();
        press(RIGHT_SOFT);
        walk(UP);
        game.gold = 500;
        // The cursor is still on save, so one DOWN reaches load, which reloads map 1.
        press(LEFT_SOFT, DOWN, SELECT);
        waitForMap(1);
        assertEquals(2, game.playerX);
        assertEquals(10, game.playerY);
        // Position and gold come back from the save, so the later step and the 500 gold are lost.
        assertEquals(0, game.gold);
    }

    @Test
    public void continueFromTheMainMenuLoadsTheSameSave() {
        newAdventure();
        walk(RIGHT);
        press(SELECT);
        closeMessages();
        walk(UP);
        press(LEFT_SOFT, DOWN, SELECT);
        closeMessages();
        // The cursor is still on save, so three DOWN presses reach the entry that leaves for the
        // main menu.
        press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(game.STATE_MENU, game.screenState);
        // On the main menu, DOWN then SELECT is continue.
        press(DOWN, SELECT);
        waitForMap(1);
        assertEquals(1, game.currentMap);
        assertEquals(3, game.playerX);
        assertEquals(9, game.playerY);
        assertEquals(100, game.gold);
        // The save kept the giver's gold and flag, and the spot after the step up.
        assertEquals(1, game.flagBytes[1]);
    }

    @Test
    public void helpOpensFromThePauseMenuAndBackReturnsToTheGame() {
        newAdventure();
        press(LEFT_SOFT, DOWN, DOWN, DOWN, SELECT);
        assertEquals(5, game.subState);
        press(RIGHT_SOFT);
        assertEquals(2, game.subState);
        // One DOWN from help reaches the entry that goes back to the map.
        press(DOWN, SELECT);
        assertEquals(0, game.subState);
    }

    @Test
    public void pausedAndStartedAgainTheSameScreenComesBackAndGoesOn() throws Exception {
        newAdventure();
        press(LEFT_SOFT);
        // The emulator's MIDletAccess calls pauseApp and startApp as the phone would.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(GameMidlet.instance);
        phone.pauseApp();
        frames(2);
        phone.startApp();
        frames(2);
        // The same canvas comes back in the same pause menu, and the game loop still walks.
        assertSame(game, current());
        assertEquals(2, game.subState);
        press(RIGHT_SOFT);
        walk(UP);
        assertEquals(3, game.playerX);
    }
}
