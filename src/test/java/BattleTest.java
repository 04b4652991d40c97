/*
 * Drives the scripted battle on map 1 with the Phone helpers and checks the canvas fields after
 * each command: the attack, magic and item choices, the refusals, and the won and lost endings.
 * Each test reaches the first hero's command through newAdventure and toScriptedBattle. It then
 * writes heroStats or battleSlots directly, so the turn that playTurn waits out has a known
 * result. Enemy slots are picked as targets 10 and up, and heroes as targets 0 and up.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BattleTest extends Phone {
    /** defense 10 holds each enemy hit in the scripted battle to 2, so both heroes live through a round */
    void sturdyHeroes() {
        game.heroStats[0][7] = 100;
        game.heroStats[1][7] = 100;
    }

    @Test
    public void attackTheChosenEnemy() {
        newAdventure();
        toScriptedBattle();
        sturdyHeroes();
        // The first command opens the target picker, subState 4, on target 10, which is the enemy
        // in slot 0.
        press(SELECT);
        assertEquals(4, game.subState);
        assertEquals(10, game.targetIndex);
        // The choice stores the target in battleTargets[hero][0] and -1 in [hero][1] for a plain
        // attack, then moves on to hero 1's command.
        press(RIGHT, SELECT);
        assertEquals(11, game.battleTargets[0][0]);
        assertEquals(-1, game.battleTargets[0][1]);
        assertEquals(1, game.heroIndex);
        // Hero 1 also picks target 11, so only slot 1 is hit and slot 0 keeps its starting 8.
        press(SELECT, RIGHT, SELECT);
        playTurn();
        // attack / 10 + 1 less defense 4 is below 1 for both: each hit takes 1
        assertEquals(8, game.battleSlots[0][1]);
        // Two hits of 1, one from each hero, take slot 1 from 6 to 4.
        assertEquals(6 - 2, game.battleSlots[1][1]);
    }

    @Test
    public void castTheMagicBooksSpellAtOneEnemy() {
        newAdventure();
        walk(RIGHT);
        press(SELECT);
        closeMessages();
        // party screen, left to the items: 0, 1, 5, 10, then the magic book 40
        press(RIGHT_SOFT, LEFT, DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
        // Index 23 of hero 0 now holds the book's item number.
        assertEquals(40, game.heroStats[0][23]);
        closeMessages();
        press(RIGHT_SOFT);
        toScriptedBattle();
        // With a book equipped, the second command opens the target picker in actionMode 2.
        press(RIGHT, SELECT);
        assertEquals(4, game.subState);
        assertEquals(2, game.actionMode);
        press(SELECT);
        // The spell is stored in battleTargets[0][1] as the book's item number, 40.
        assertEquals(40, game.battleTargets[0][1]);
        press(LEFT, SELECT, SELECT);
        playTurn();
        // Hero 0's mp, index 3, falls from 40 by the spell's cost of 5.
        assertEquals(40 - 5, game.heroStats[0][3]);
        // Only a fall is checked, because the exact damage is not pinned here.
        assertTrue(game.battleSlots[0][1] < 8);
    }

    @Test
    public void useAnItemOnAHero() {
        newAdventure();
        toScriptedBattle();
        sturdyHeroes();
        game.heroStats[0][2] = 5;
        // The third command opens the item list, subState 2.
        press(RIGHT, RIGHT, SELECT);
        assertEquals(2, game.subState);
        press(SELECT, SELECT);
        // The count of item 0 falls as soon as the command is chosen, before the turn plays. The
        // target is stored as hero 0 and the item as item 0.
        assertEquals(14, game.itemStats[0][0]);
        assertEquals(0, game.battleTargets[0][0]);
        assertEquals(0, game.battleTargets[0][1]);
        // Hero 1's command is given so the turn can begin.
        press(LEFT, LEFT, SELECT, SELECT);
        playTurn();
        // the enemies, faster, strike first; the heal of 15 then fills hp up to the maximum
        assertEquals(10, game.heroStats[0][2]);
    }

    @Test
    public void refusalsInBattleFleeingInTheScriptedOneMagicWithoutABookAndEquipment() {
        newAdventure();
        toScriptedBattle();
        // The command left of attack is fleeing, and here it fails.
        press(LEFT, SELECT);
        assertEquals("\u9003\u8dd1\u5931\u8d25", game.messageText);
        closeMessages();
        // A second try in the same round gives a different refusal and makes no new attempt.
        press(SELECT);
        assertEquals("\u6bcf\u56de\u5408\u53ea\u80fd\u9003\u8dd1\u4e00\u6b21", game.messageText);
        closeMessages();
        // The battle screen, state 3, is still up after both refusals.
        assertEquals(3, game.screenState);
        press(LEFT, LEFT, SELECT);
        assertEquals("\u6ca1\u6709\u88c5\u5907\u9b54\u6cd5\u4e66", game.messageText);
        closeMessages();
        // items: 0, 5, then 46 (unequip)
        press(RIGHT, SELECT, DOWN, DOWN, SELECT);
        // Equipment cannot change during battle. The item list stays open at itemSubState 1, and
        // the command is still hero 0's.
        assertEquals("\u6218\u6597\u4e2d\u4e0d\u80fd\u66f4\u6539\u88c5\u5907", game.messageText);
        assertEquals(1, game.itemSubState);
        assertEquals(0, game.heroIndex);
    }

    @Test
    public void aWonBattleGivesExperienceGoldDropsAndALevelUp() {
        newAdventure();
        toScriptedBattle();
        sturdyHeroes();
        // Both enemies are left at 1 hp, so one hit each ends the battle in this turn.
        game.battleSlots[0][1] = 1;
        game.battleSlots[1][1] = 1;
        // This is one point short of expTable[0], which is 16, so the 6 gained lifts hero 0 to
        // level 2.
        game.heroExp[0] = 15;
        // Hero 0 attacks target 10 and hero 1 attacks target 11.
        press(SELECT, SELECT, SELECT, RIGHT, SELECT);
        playTurn();
        // subState 7 shows the closing message.
        waitFor("the rewards", () -> game.subState == 7);
        assertTrue(game.messageText.startsWith("\u6218\u6597\u83b7\u80dc"));
        assertEquals(15 + 6, game.heroExp[0]);
        assertEquals(6, game.heroExp[1]);
        // The level-up raises max hp, index 4, to 16 and fills hp, index 2, up to it. Hero 1 has 6
        // exp and stays at level 1.
        assertEquals(2, game.heroStats[0][1]);
        assertEquals(16, game.heroStats[0][4]);
        assertEquals(16, game.heroStats[0][2]);
        assertEquals(1, game.heroStats[1][1]);
        // Gold comes from random drops, so any of the three sums is allowed.
        assertTrue(game.gold == 0 || game.gold == 2 || game.gold == 4);
        closeMessages();
        waitFor("the map", () -> game.screenState == 2);
        // These frames let the paused event script finish once the map is back.
        frames(3);
        // the event goes on after the battle: its flag is set and it does not run again
        assertEquals(1, game.flagBytes[2]);
        assertTrue(!game.eventActive);
    }

    @Test
    public void aLostBattleShowsTheEndAndReturnsToTheMainMenu() {
        newAdventure();
        toScriptedBattle();
        // Both heroes have 1 hp and sturdyHeroes is not called, so the enemies' first hits end the
        // party.
        game.heroStats[0][2] = 1;
        game.heroStats[1][2] = 1;
        // Four selects give both heroes an attack on target 10.
        press(SELECT, SELECT, SELECT, SELECT);
        waitFor("the end", () -> game.subState == 7);
        assertEquals("\u4e00\u5207\u90fd\u7ed3\u675f\u4e86\u3002", game.messageText);
        closeMessages();
        // After the end message the game returns to the main menu at subState 0.
        waitFor("the main menu", () -> game.screenState == game.STATE_MENU);
        assertEquals(0, game.subState);
    }
}
