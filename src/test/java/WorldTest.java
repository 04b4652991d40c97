/*
 * Plays map 1 and the maps it leads to through the Phone helpers, then checks the world fields. It
 * covers the fresh start, walking and the camera, talk, step, shop, join and heal events, and
 * encounter changes. It also covers travel between maps, a tile change that outlasts a reload, a
 * door that needs an item, a hero leaving, and the ending. The tests depend on the map layout: the
 * giver one step right of the start, the trade character one step left, and hero 1 one step up.
 * They also rely on the gate and step events that travelToDesert and toScriptedBattle walk to.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WorldTest extends Phone {
    @Test
    public void newAdventureStartsAFreshPartyOnMapOneBehindTheCurtain() {
        toMainMenu();
        // SELECT on new adventure shows the story page, subState 10, and right soft goes on from
        // there.
        press(SELECT);
        assertEquals(10, game.subState);
        press(RIGHT_SOFT);
        // The curtain, subState 4, comes before subState 0 on the map.
        waitFor("the curtain", () -> game.screenState == 2 && game.subState == 4);
        waitFor("the map", () -> game.subState == 0);
        assertEquals(1, game.currentMap);
        assertEquals(2, game.playerX);
        assertEquals(10, game.playerY);
        assertEquals(1, game.loadedTileset);
        assertEquals(16, game.mapWidth);
        assertEquals(24, game.mapHeight);
        // A fresh party has only hero 0 joined, 15 of item 0, 5 of item 5, one item 46 and no
        // gold.
        assertEquals(1, game.heroStats[0][0]);
        assertEquals(0, game.heroStats[1][0]);
        assertEquals(0, game.heroStats[2][0]);
        assertEquals(15, game.itemStats[0][0]);
        assertEquals(5, game.itemStats[5][0]);
        assertEquals(1, game.itemStats[46][0]);
        assertEquals(0, game.gold);
    }

    @Test
    public void walkingStepsDiagonallyTheCameraFollowsAndABlockedCellOnlyTurns() {
        newAdventure();
        int cameraY = game.cameraY;
        // UP moves one column right and one row up, and the camera follows up by one row.
        walk(UP);
        assertEquals(3, game.playerX);
        assertEquals(9, game.playerY);
        assertEquals(cameraY - 1, game.cameraY);
        // RIGHT moves one column right and one row down.
        walk(RIGHT);
        assertEquals(4, game.playerX);
        assertEquals(10, game.playerY);
        // (3, 11) holds the giver, blocked: the player only turns to face it
        walk(DOWN);
        assertEquals(4, game.playerX);
        assertEquals(10, game.playerY);
        assertEquals(1, game.facing);
        walk(LEFT);
        assertEquals(3, game.playerX);
        assertEquals(9, game.playerY);
        // LEFT moves one column left and one row up. Facing follows the last key even when the
        // step is blocked.
        assertEquals(4, game.facing);
    }

    @Test
    public void theEntryEventRunsOnceWithItsPortrait() {
        toMainMenu();
        press(SELECT, RIGHT_SOFT);
        waitFor("the entry message", () -> game.hasMessage);
        assertTrue(game.messageText.startsWith("\u8fd9\u7247\u68ee\u6797"));
        // Portrait 0 is shown with the entry message.
        assertEquals(0, game.messagePortrait);
        closeMessages();
        // Closing the messages sets flag 188, which keeps the event from running again.
        assertEquals(1, game.flagBytes[188]);
        // the map is loaded again from the saved game: the event does not run again
        press(LEFT_SOFT, DOWN, SELECT);
        closeMessages();
        // Continue on the main menu reloads map 1 from the save.
        press(DOWN, SELECT);
        waitForMap(1);
        // Three frames give the entry event a chance to start if its flag were clear.
        frames(3);
        assertFalse(game.hasMessage);
        assertFalse(game.eventActive);
    }

    @Test
    public void aTalkEventGivesItsRewardsOnceThenTheOtherMessage() {
        newAdventure();
        walk(RIGHT);
        press(SELECT);
        assertTrue(game.hasMessage);
        // The giver's message shows portrait 3.
        assertEquals(3, game.messagePortrait);
        // Two selects reach the message that lists the rewards.
        press(SELECT, SELECT);
        assertTrue(game.messageText.startsWith("\u5f97\u5230\u8089\u6392X2"));
        closeMessages();
        assertEquals(2, game.itemStats[1][0]);
        assertEquals(1, game.itemStats[10][0]);
        assertEquals(1, game.itemStats[40][0]);
        // The talk gave two of item 1, one each of items 10 and 40, and 100 gold.
        assertEquals(100, game.gold);
        press(SELECT);
        // Talking again shows the other message and gives nothing more.
        assertEquals("\u8def\u4e0a\u5c0f\u5fc3\u3002", game.messageText);
        closeMessages();
        assertEquals(2, game.itemStats[1][0]);
        assertEquals(100, game.gold);
    }

    @Test
    public void theStepEventStartsTheScriptedBattle() {
        newAdventure();
        toScriptedBattle();
        assertEquals(5, game.battleSlots[0][0]);
        assertEquals(6, game.battleSlots[1][0]);
        // The enemies sit in slots 0 and 1. Slot 2 is empty, marked by -1 at index 1.
        assertEquals(-1, game.battleSlots[2][1]);
        // The event stays active through the battle, so it can go on afterwards.
        assertTrue(game.eventActive);
    }

    @Test
    public void theShopEventOpensTheTradeScreen() {
        newAdventure();
        walk(LEFT);
        press(SELECT);
        frames(3);
        assertEquals(4, game.screenState);
        // The event fills shopStock with the five items it sells.
        assertArrayEquals(new short[]{1, 3, 11, 20, 30}, game.shopStock);
    }

    @Test
    public void aHeroJoinsLevelledAndTheHealFillsHpAndMp() {
        newAdventure();
        // With hero 0 at level 5, hero 1 joins at level 4.
        game.heroStats[0][1] = 5;
        joinHeroAndOpenGate();
        assertEquals(1, game.heroStats[1][0]);
        assertEquals(4, game.heroStats[1][1]);
        // This is 8 plus 3 per level, 20 at level 4, and exp starts at expTable[2].
        assertEquals(8 + 3 * 4, game.heroStats[1][4]);
        assertEquals(game.expTable[2], game.heroExp[1]);
        // The join clears mapFlags at the gate cell (5, 9).
        assertEquals(0, game.mapFlags[5][9]);
        game.heroStats[0][2] = 1;
        game.heroStats[1][3] = 0;
        // Two steps down reach the healer, who refills hp and mp to their maxima at indexes 4 and
        // 5.
        walk(DOWN);
        walk(DOWN);
        press(SELECT);
        closeMessages();
        assertEquals(game.heroStats[0][4], game.heroStats[0][2]);
        assertEquals(game.heroStats[1][5], game.heroStats[1][3]);
    }

    @Test
    public void theEncounterChangeTakesEffect() {
        newAdventure();
        walk(UP);
        walk(LEFT);
        press(SELECT);
        closeMessages();
        // The talk sets a pool of three enemy types and an encounter chance of 200.
        assertEquals(3, game.encounterPoolSize);
        assertEquals(200, game.encounterChance);
        assertArrayEquals(new byte[]{5, 6, 7}, new byte[]{game.encounterPool[0], game.encounterPool[1], game.encounterPool[2]});
    }

    @Test
    public void travelLoadsMapsFiveAndEightWithTheirTilesetsAndBackdrops() {
        newAdventure();
        travelToDesert();
        // Map 5 uses tileset 2 and a backdrop 8 wide, starts the player at (2, 10) and begins its
        // pool with type 5.
        assertEquals(2, game.loadedTileset);
        assertEquals(8, game.backdropWidth);
        assertEquals(2, game.playerX);
        assertEquals(10, game.playerY);
        assertEquals(5, game.encounterPool[0]);
        walk(LEFT);
        // LEFT from the arrival cell leads to map 8, which has tileset 3, pool type 8 and three
        // events.
        waitForMap(8);
        assertEquals(3, game.loadedTileset);
        assertEquals(8, game.encounterPool[0]);
        assertEquals(3, game.mapEventCount);
    }

    @Test
    public void theTileChangeStandsAgainWhenMapOneIsLoadedAgain() {
        newAdventure();
        travelToDesert();
        walk(DOWN);
        waitForMap(1);
        // The way back from map 5 lands on (7, 9).
        assertEquals(7, game.playerX);
        assertEquals(9, game.playerY);
        // After the reload the gate cell keeps flag 0 and decor -1, and (5, 11) keeps flag 1.
        assertEquals(0, game.mapFlags[5][9]);
        assertEquals(-1, game.mapDecor[5][9]);
        assertEquals(1, game.mapFlags[5][11]);
    }

    @Test
    public void theOrbDoorNeedsTheOrbThenRunsItsChainedEvent() {
        newAdventure();
        travelToDesert();
        walk(UP);
        press(SELECT);
        // Without the orb, the door refuses.
        assertEquals("\u9700\u8981\u706b\u7cfb\u9b54\u6cd5\u7403\u3002", game.messageText);
        closeMessages();
        walk(RIGHT);
        press(SELECT);
        closeMessages();
        // The character to the right joins as hero 2 and gives items 47 and 48.
        assertEquals(1, game.heroStats[2][0]);
        assertEquals(1, game.itemStats[47][0]);
        assertEquals(1, game.itemStats[48][0]);
        walk(UP);
        press(SELECT);
        assertEquals("\u9b54\u6cd5\u7403\u53d1\u5149\u4e86\uff01", game.messageText);
        // Closing the door's message runs the chained event, which shows its own message.
        press(SELECT);
        waitFor("the chained message", () -> game.hasMessage);
        assertEquals("\u5c4f\u969c\u6d88\u5931\u4e86\u3002", game.messageText);
    }

    @Test
    public void heroOneLeavesAndTheEndingReturnsToTheMainMenu() {
        newAdventure();
        travelToDesert();
        walk(LEFT);
        waitForMap(8);
        walk(RIGHT);
        press(SELECT);
        closeMessages();
        // On map 8, hero 1 leaves the party.
        assertEquals(0, game.heroStats[1][0]);
        walk(UP);
        press(SELECT);
        closeMessages();
        waitFor("the main menu", () -> game.screenState == game.STATE_MENU);
        assertEquals(0, game.subState);
        // The ending returns to the main menu and drops mapTiles.
        assertEquals(null, game.mapTiles);
    }

    @Test
    public void aRandomEncounterStartsABattleWithEnemiesFromThePool() {
        // The encounter change is taken first so that random battles can start.
        newAdventure();
        walk(UP);
        walk(LEFT);
        press(SELECT);
        closeMessages();
        // Steps alternate down and up, for at most 80 tries, until a battle starts.
        for (int i = 0; i < 80 && game.screenState == 2; i++) {
            walk(i % 2 == 0 ? DOWN : UP);
        }
        assertEquals(3, game.screenState);
        // A random battle runs without an event.
        assertFalse(game.eventActive);
        int enemies = 0;
        for (int slot = 0; slot < 3; slot++) {
            // Slot types below 3 are not counted as enemies, and each one found must come from the
            // pool of 5 to 7.
            if (game.battleSlots[slot][0] >= 3) {
                assertTrue(game.battleSlots[slot][0] >= 5 && game.battleSlots[slot][0] <= 7);
                enemies++;
            }
        }
        // The battle must hold one or two enemies and a built turn order.
        assertTrue(enemies >= 1 && enemies <= 2);
        assertNotEquals(0, game.battleUnitCount);
    }
}
