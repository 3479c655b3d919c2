/*
 * Drives one AI Combatant's think step on a hard new game (difficulty 2, player colour 0, three
 * opponents) until it starts a battle or a frame cap runs out. It then checks which territory the
 * AI picks and how many units it sends. The setup picks the last living opponent whose colour is
 * not 10 and fixes its reserve and money, so counts do not change while it thinks.
 */
package gamestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.map.Territory;
import app.map.TerritoryMapScreen;
import core.GameContext;
import host.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class CombatantTest {
    private GameContext game;
    private Campaign campaign;
    private TerritoryMapScreen map;
    private Combatant ai;

    @Before
    public void newHardGame() throws Exception {
        game = new GameHost().game;
        game.getSession().setDifficulty(2);
        game.getSession().setPlayerColour(0);
        game.getSession().setOpponentCount(3);
        campaign = game.getCampaign();
        campaign.newGame();
        map = campaign.territoryMap;
        for (Combatant c : campaign.opponents) {
            if (c.alive && c.colour != 10) {
                ai = c;
            }
        }
        // A full pistol reserve and no money: nothing is bought or produced while it thinks.
        ai.unitCounts[0] = ai.barracks.capacity[0];
        ai.money = 0;
    }

    private void think(int frames) {
        // The loop stops as soon as a battle is in progress, so the battle checked afterwards is
        // the first one the AI started.
        for (int i = 0; i < frames && !ai.battle.inProgress; i++) {
            ai.think();
        }
    }

    @Test
    public void attacksANeighbourWithPartOfItsReserveWithoutTouchingTheHumansInput() {
        // The human's input is locked first, and the last assert shows it is still locked after
        // the AI attacks.
        game.getSession().setInputLocked(true);
        int reserve = ai.countUnits();
        think(2000);

        assertTrue(ai.battle.inProgress);
        Territory target = ai.battle.territory;
        assertFalse(target.hq);
        assertTrue(target.colour != ai.colour && map.hasNeighbourOwnedBy(target, ai.colour));
        assertEquals(1, target.actionCount);
        // committed holds the units sent, and they leave the reserve. The old reserve therefore
        // equals what is left plus what was sent, and sides[0] holds the same total.
        int sent = Combatant.totalOf(ai.committed);
        // At least one unit and at most 50 are sent, and never the whole reserve.
        assertTrue(sent >= 1 && sent <= 50 && sent < reserve);
        assertEquals(reserve, ai.countUnits() + sent);
        assertEquals(sent, Combatant.totalOf(ai.battle.sides[0].unitCounts));
        assertTrue(game.getSession().isInputLocked());
    }

    @Test
    public void attacksAnHqOnlyAfterFifteenBattlesAndNotWhileItsOwnHqIsUnderAttack() {
        // Every territory but the HQs is the AI's, so only HQs are left to attack.
        for (Territory t : map.territoriesOwnedBy(10)) {
            t.colour = ai.colour;
        }
        // With only HQs left and fewer than 15 battles started, no attack begins within 2000
        // frames.
        think(2000);
        assertFalse(ai.battle.inProgress);

        ai.battlesStarted = 15;
        // Even after 15 battles, no HQ attack starts while the barracks is disabled; enabling it
        // lets one start.
        ai.barracks.enabled = false;
        think(2000);
        assertFalse(ai.battle.inProgress);

        ai.barracks.enabled = true;
        think(2000);
        assertTrue(ai.battle.inProgress);
        assertTrue(ai.battle.territory.hq);
    }
}
