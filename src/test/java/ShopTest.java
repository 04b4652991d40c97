/*
 * Buys and sells in the trade screen that the character left of the start opens, after the giver's
 * 100 gold has been collected. tradeCount is the quantity being traded, and UP raises it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShopTest extends Phone {
    /** the giver's 100 gold, then the shop, stock 1, 3, 11, 20, 30 */
    void toShop() {
        newAdventure();
        walk(RIGHT);
        press(SELECT);
        closeMessages();
        walk(LEFT);
        press(SELECT);
        // State 4 is the trade screen, and the two frames let it settle before any keys are
        // pressed.
        waitFor("the shop", () -> game.screenState == 4);
        frames(2);
    }

    @Test
    public void buyTwoAndBuyingPastTheGoldIsRefused() {
        toShop();
        // Buy, then the first stock item, item 1, sets the quantity to 1.
        press(SELECT, SELECT);
        assertEquals(1, game.tradeCount);
        // UP raises the quantity to 2, and at 20 each the purchase costs 40.
        press(UP, SELECT);
        assertEquals(100 - 2 * 20, game.gold);
        // This is the giver's two plus the two bought.
        assertEquals(2 + 2, game.itemStats[1][0]);
        closeMessages();
        // 水晶剑 at 155: not even one
        press(DOWN, DOWN, SELECT);
        assertEquals("\u60a8\u7684\u91d1\u5e01\u4e0d\u591f", game.messageText);
        // When not even one can be paid for, the quantity drops to 0.
        assertEquals(0, game.tradeCount);
        closeMessages();
        // 勇士铠甲 at 35: one, but not two
        press(DOWN, SELECT, UP);
        assertEquals("\u91d1\u5e01\u4e0d\u8db3", game.messageText);
        assertEquals(1, game.tradeCount);
        // The refused raise keeps the quantity at 1 and takes no gold.
        assertEquals(60, game.gold);
    }

    @Test
    public void sellOneAtHalfThePriceRoundedUpThenLeave() {
        toShop();
        press(DOWN, SELECT);
        // DOWN and SELECT pick selling, subState 2.
        assertEquals(2, game.subState);
        // owned 0 to 39: 0, 1, 5, 10 (铜剑 at 25); no more than the one owned
        press(DOWN, DOWN, DOWN, SELECT, UP, SELECT);
        // Half of 25 is 12.5, rounded up to 13. UP tried for 2, but the quantity stays at the one
        // owned.
        assertEquals(100 + 13, game.gold);
        assertEquals(0, game.itemStats[10][0]);
        closeMessages();
        press(RIGHT_SOFT, DOWN, DOWN, SELECT);
        // The third entry leaves the shop for the map.
        assertEquals(2, game.screenState);
        assertEquals(0, game.subState);
    }
}
