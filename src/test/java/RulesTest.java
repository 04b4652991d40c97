import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, called on the game's canvas while the title, which uses none of them, is shown. */
public class RulesTest extends Phone {
    @Before
    public void title() {
        waitFor("the title", () -> game.screenState == 0 && game.subState == 4);
    }

    @Test
    public void elementTable() {
        // element 1 doubles against types 3 to 5 only
        assertEquals(18, game.adjustByElement(1, 3, 9));
        assertEquals(18, game.adjustByElement(1, 5, 9));
        assertEquals(9, game.adjustByElement(1, 2, 9));
        // 3, 4 and 5: a third against type 1 and their own, double against one other
        assertEquals(3, game.adjustByElement(3, 1, 9));
        assertEquals(3, game.adjustByElement(3, 3, 9));
        assertEquals(18, game.adjustByElement(3, 2, 9));
        assertEquals(3, game.adjustByElement(4, 4, 9));
        assertEquals(18, game.adjustByElement(4, 5, 9));
        assertEquals(3, game.adjustByElement(5, 5, 9));
        assertEquals(18, game.adjustByElement(5, 4, 9));
        assertEquals(9, game.adjustByElement(3, 4, 9));
        assertEquals(0, game.adjustByElement(4, 1, 2));
        // element 2 changes nothing
        assertEquals(9, game.adjustByElement(2, 3, 9));
    }

    @Test
    public void theRandomCutTakesAtMostATenthAndNothingBelowTen() {
        for (int i = 0; i < 200; i++) {
            int cut = game.randomizeValue(25);
            assertTrue(cut >= 23 && cut <= 25);
            assertEquals(9, game.randomizeValue(9));
        }
    }

    @Test
    public void magicDamageFormula() {
        game.heroStats[0][9] = 35;
        game.heroStats[0][1] = 1;
        game.battleTargets[0][1] = 40;
        game.battleSlots[0][0] = 4;
        game.battleSlots[0][3] = 0;
        // 35 / 10 + 12 - 0 = 15, times 1; fire (3) against wind (2) doubles it
        game.computeMagicDamage(0, 0);
        assertEquals(30, game.damageValue);
        // level 3 multiplies by 3 / 2 + 1
        game.heroStats[0][1] = 3;
        game.computeMagicDamage(0, 0);
        assertEquals(60, game.damageValue);
        // a defense past the attack still leaves 1, times 2, and fire against fire a third of that
        game.battleSlots[0][0] = 5;
        game.battleSlots[0][3] = 50;
        game.computeMagicDamage(0, 0);
        assertEquals(0, game.damageValue);
    }

    @Test
    public void experienceTableGrowsByAFifthOfItsStep() {
        assertEquals(16, game.expTable[0]);
        assertEquals(35, game.expTable[1]);
        assertEquals(57, game.expTable[2]);
        for (int level = 1; level < 50; level++) {
            assertTrue(game.expTable[level] > game.expTable[level - 1]);
        }
    }

    @Test
    public void turnOrderFollowsFallingAgilityWithoutAbsentHeroesOrFallenEnemies() {
        game.resetGameState();
        game.heroStats[1][0] = 1;
        game.heroStats[1][8] = 90;
        game.resetBattleSlots();
        game.addEnemy(5);
        game.addEnemy(6);
        game.addEnemy(3);
        game.battleSlots[2][1] = -1;
        game.sortTurnOrder(0);
        // hero 1 (9), enemy 6 (7), enemy 5 (4), hero 0 (2); hero 2 has not joined, enemy 3 is down
        assertEquals(4, game.battleUnitCount);
        assertArrayEquals(new byte[]{1, 11, 10, 0}, new byte[]{game.turnOrder[0], game.turnOrder[1], game.turnOrder[2], game.turnOrder[3]});
    }

    @Test
    public void battleEndChecksTheHeroesFirst() {
        game.resetGameState();
        game.resetBattleSlots();
        game.addEnemy(3);
        assertEquals(0, game.checkBattleEnd());
        game.battleSlots[0][1] = 0;
        assertEquals(1, game.checkBattleEnd());
        game.heroStats[0][2] = 0;
        assertEquals(2, game.checkBattleEnd());
    }

    @Test
    public void conditionKeysOfEvents() {
        game.resetGameState();
        GameEvent event = new GameEvent();
        assertTrue(event.meetsConditions(game));
        event.conditions = new short[3][2];
        event.addCondition(7, 1);
        assertFalse(event.meetsConditions(game));
        game.flagBytes[7] = 1;
        assertTrue(event.meetsConditions(game));
        // 1000 + i needs at least the value of item i, 3000 + i fewer; 15 of item 0 at the start
        event.addCondition(1000, 15);
        assertTrue(event.meetsConditions(game));
        event.addCondition(3000, 15);
        assertFalse(event.meetsConditions(game));
        event.conditions[2][1] = 16;
        assertTrue(event.meetsConditions(game));
        event.conditions[1][1] = 16;
        assertFalse(event.meetsConditions(game));
        // keys in the 2000s always pass
        event.conditions[1][0] = 2000;
        assertTrue(event.meetsConditions(game));
    }
}
