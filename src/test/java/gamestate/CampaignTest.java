/*
 * Checks that Campaign.save and Campaign.restore round-trip a new game. The round trip covers the
 * player's money, colour, unit stats and barracks unlocks, a territory's owner and counts, and an
 * AI opponent's battle count and difficulty. Before each test a new game starts with the player's
 * colour set to 2 and three opponents, so a territory set to colour 2 is the player's.
 */
package gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.GameContext;
import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class CampaignTest {
    private GameContext game;
    private Campaign campaign;

    @Before
    public void newGame() throws Exception {
        game = new GameHost().game;
        game.getSession().setPlayerColour(2);
        game.getSession().setOpponentCount(3);
        campaign = game.getCampaign();
        campaign.newGame();
    }

    @Test
    public void saveThenRestoreBringsBackPlayerOpponentsAndTerritories() {
        campaign.player.money = 1234;
        campaign.player.unitStats[1].accuracy = 77;
        campaign.player.barracks.unlocked[3] = true;
        campaign.territoryMap.getTerritory(20).colour = 2;
        campaign.territoryMap.getTerritory(20).unitCounts[1] = 9;
        // ai starts as opponents[10], and the loop replaces it with the last living opponent whose
        // colour is not 10.
        Combatant ai = campaign.opponents[10];
        for (Combatant c : campaign.opponents) {
            if (c.alive && c.colour != 10) {
                ai = c;
            }
        }
        ai.battlesStarted = 7;
        ai.difficulty = 2;
        campaign.save();

        // Each field is cleared after save, so the asserts pass only if restore reloads it.
        // Territory 20 is not cleared, so its checks only show that the values survive restore.
        campaign.player.money = 0;
        campaign.player.unitStats[1].accuracy = 0;
        campaign.player.barracks.unlocked[3] = false;
        ai.battlesStarted = 0;
        ai.difficulty = 0;
        assertTrue(campaign.restore());

        assertEquals(1234, campaign.player.money);
        assertEquals(2, campaign.player.colour);
        assertEquals(77, campaign.player.unitStats[1].accuracy);
        assertTrue(campaign.player.barracks.unlocked[3]);
        assertEquals(2, campaign.territoryMap.getTerritory(20).colour);
        assertEquals(9, campaign.territoryMap.getTerritory(20).unitCounts[1]);
        // The opponent is looked up again by colour, so the check holds whether restore refills
        // the same object or makes a new one.
        Combatant restored = campaign.findOpponent(ai.colour);
        assertEquals(7, restored.battlesStarted);
        assertTrue(restored.alive && restored.isAi);
        assertEquals(2, restored.difficulty);
    }
}
