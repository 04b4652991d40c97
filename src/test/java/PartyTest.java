/*
 * Checks the party screen that right soft opens on the map: moving between joined heroes and the
 * item list, using an item on a hero, the refusals, and equipping and unequipping a weapon.
 * Results are read straight from heroStats and itemStats. The list shows only owned items, in
 * number order. So the number of DOWN presses in each test depends on what is owned at that point.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PartyTest extends Phone {
    @Test
    public void thePartyScreenMovesBetweenJoinedHeroesAndOnToTheItems() {
        newAdventure();
        joinHeroAndOpenGate();
        // Right soft opens subState 1 on hero 0, with the item list not yet in focus.
        press(RIGHT_SOFT);
        assertEquals(1, game.subState);
        assertEquals(0, game.itemSubState);
        assertEquals(0, game.heroIndex);
        press(RIGHT);
        assertEquals(1, game.heroIndex);
        // DOWN switches the stats view of the hero shown.
        press(DOWN);
        assertEquals(1, game.statsView);
        // RIGHT past the last joined hero moves into the item list.
        press(RIGHT);
        assertEquals(1, game.itemSubState);
        press(LEFT);
        assertEquals(0, game.itemSubState);
        assertEquals(1, game.heroIndex);
        press(LEFT);
        assertEquals(0, game.heroIndex);
        // LEFT from hero 0 wraps round to the item list.
        press(LEFT);
        assertEquals(1, game.itemSubState);
        press(RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    @Test
    public void meatRaisesHpUpToTheMaximumAndTheCountFalls() {
        newAdventure();
        game.heroStats[0][2] = 3;
        // LEFT from hero 0 reaches the list, and SELECT on item 0 opens the hero picker,
        // itemSubState 2.
        press(RIGHT_SOFT, LEFT, SELECT);
        assertEquals(2, game.itemSubState);
        assertEquals(0, game.selectedItem);
        press(SELECT);
        // 3 plus the heal of 15 is capped at the maximum of 10, and one piece is used.
        assertEquals(10, game.heroStats[0][2]);
        assertEquals(14, game.itemStats[0][0]);
        assertTrue(game.messageText.endsWith("\u8089\u5e72"));
    }

    @Test
    public void reviveOnTheLivingSpecialItemsAndItemsOnTheFallenAreRefused() {
        newAdventure();
        // Owning item 47 puts a special item in the list.
        game.itemStats[47][0] = 1;
        // items: 0, 5 (revive), 46 (unequip), 47 (special)
        press(RIGHT_SOFT, LEFT, DOWN, SELECT, SELECT);
        assertEquals("\u4e0d\u80fd\u4f7f\u7528\uff01\u7f57\u6770\u672a\u6b7b\u4ea1", game.messageText);
        closeMessages();
        // The refused revive is not used up.
        assertEquals(5, game.itemStats[5][0]);
        press(RIGHT_SOFT, DOWN, DOWN, SELECT);
        assertEquals("\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528", game.messageText);
        // A refusal leaves the list open at itemSubState 1.
        assertEquals(1, game.itemSubState);
        closeMessages();
        game.heroStats[0][2] = 0;
        // This goes back up to item 0 and onto hero 0, who now has 0 hp. The use is refused, and
        // the count and hp stay unchanged.
        press(UP, UP, UP, SELECT, SELECT);
        assertEquals("\u4e0d\u80fd\u4f7f\u7528\uff01\u7f57\u6770\u5df2\u6b7b\u4ea1", game.messageText);
        assertEquals(15, game.itemStats[0][0]);
        assertEquals(0, game.heroStats[0][2]);
    }

    @Test
    public void equippingAWeaponReturnsTheOldOneAndTheSlotPickerUnequipsIt() {
        newAdventure();
        walk(RIGHT);
        press(SELECT);
        closeMessages();
        // This gives a second weapon to swap to.
        game.itemStats[11][0] = 1;
        // items: 0, 1, 5, 10, 11, 40, 46
        press(RIGHT_SOFT, LEFT, DOWN, DOWN, DOWN, SELECT, SELECT);
        // Index 20 holds the weapon, and its 20 is added to index 6, taking it from 30 to 50.
        assertEquals(10, game.heroStats[0][20]);
        assertEquals(30 + 20, game.heroStats[0][6]);
        assertEquals(0, game.itemStats[10][0]);
        closeMessages();
        // With weapon 10 in use the list is 0, 1, 5, 11, 40, 46, so the same three steps now reach
        // 11.
        press(DOWN, DOWN, DOWN, SELECT, SELECT);
        assertEquals(11, game.heroStats[0][20]);
        assertEquals(30 + 50, game.heroStats[0][6]);
        // The swap puts weapon 10 back in the bag and adds 50 over the base of 30 instead of 20.
        assertEquals(1, game.itemStats[10][0]);
        assertEquals(0, game.itemStats[11][0]);
        closeMessages();
        // items: 0, 1, 5, 10, 40, 46; the slot picker opens on the weapon slot
        press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
        // Unequip opens the slot picker, equipMode 1.
        assertEquals(1, game.equipMode);
        press(SELECT);
        // Unequipping empties index 20, removes the weapon's 50 and returns item 11 to the bag.
        assertEquals(0, game.heroStats[0][20]);
        assertEquals(30, game.heroStats[0][6]);
        assertEquals(1, game.itemStats[11][0]);
        assertEquals(0, game.equipMode);
    }
}
