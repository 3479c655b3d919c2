/*
 * Tests ShopConfig's stat upgrades for unit type 0, on a player loaded from the default config's
 * normalPlayer. Stat indexes 0..4 map to health, accuracy, clip size, reload speed and fire rate,
 * in the same order as the arrays read before and after.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import core.GameContext;
import gamestate.Combatant;
import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class ShopConfigTest {
    private ShopConfig shop;
    private Combatant player;

    @Before
    public void start() throws Exception {
        GameContext game = new GameHost().game;
        shop = game.getShopConfig();
        player = game.getCampaign().player;
        player.load(game.getDefaultConfig().normalPlayer);
        // Set after loading, so the balance is 1000 whatever the loaded config holds.
        player.money = 1000;
    }

    @Test
    public void eachStatUpgradeChangesTheStatTheDialogShowsAndCostsItsPrice() {
        int[] before = {player.unitStats[0].health, player.unitStats[0].accuracy, player.unitStats[0].clipSize,
                player.unitStats[0].reloadSpeed, player.unitStats[0].fireRate};
        int money = player.money;
        for (int stat = 0; stat < 5; stat++) {
            shop.buyStatUpgrade(player, 0, stat);
            // The price is read after each purchase, so the total matches only while a stat's
            // price does not change when it is bought.
            money -= shop.getStatCost(0, stat);
        }
        int[] after = {player.unitStats[0].health, player.unitStats[0].accuracy, player.unitStats[0].clipSize,
                player.unitStats[0].reloadSpeed, player.unitStats[0].fireRate};
        for (int stat = 0; stat < 5; stat++) {
            // Reload speed falls as it is upgraded, so this assertion needs a negative increment
            // for stat 3.
            assertEquals(before[stat] + shop.getStatIncrement(0, stat), after[stat]);
        }
        assertEquals(money, player.money);
    }

    @Test
    public void aMaxedStatOrAnUnaffordableUpgradeCostsNothing() {
        // Reload speed falls towards its limit: at the limit no more upgrades are sold.
        while (shop.canUpgradeStat(0, 3, player.unitStats[0])) {
            // Money is refilled before each purchase, so the loop ends at the stat's limit and
            // never on the price.
            player.money = 1000;
            shop.buyStatUpgrade(player, 0, 3);
        }
        int reload = player.unitStats[0].reloadSpeed;
        shop.buyStatUpgrade(player, 0, 3);
        assertEquals(reload, player.unitStats[0].reloadSpeed);
        // Money still shows the last successful purchase, because the refused one took nothing.
        // This also needs at least one upgrade to have been possible; otherwise money would still
        // be 1000.
        assertEquals(1000 - shop.getStatCost(0, 3), player.money);

        // One below the price: the purchase must be refused and leave both health and money as
        // they were.
        player.money = shop.getStatCost(0, 0) - 1;
        int health = player.unitStats[0].health;
        shop.buyStatUpgrade(player, 0, 0);
        assertEquals(health, player.unitStats[0].health);
        assertEquals(shop.getStatCost(0, 0) - 1, player.money);
    }
}
