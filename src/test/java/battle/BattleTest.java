/*
 * Runs battles through GameContext with a fixed random seed. It checks three things: an unshown
 * computer attack runs to an end and leaves the winner's survivors in the territory, a battle
 * saved mid-fight restores to the same unit state, and the title-menu battle restarts after a side
 * falls. setUp starts a new campaign and picks the first living opponent whose colour is not 10 as
 * the attacker. It then finds that opponent's target and the target's owner and gives both sides
 * the same unit counts, so each test starts from one known position.
 */
package battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.microedition.khronos.opengles.GL10;

import app.map.Territory;
import app.menu.BaseScreen;
import core.GameContext;
import gamestate.Campaign;
import gamestate.Combatant;
import host.GameHost;
import unit.Soldier;
import wargame.RandomUtil;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class BattleTest {
    private GameContext game;
    private Combatant ai;
    private Territory target;
    private Combatant owner;

    @Before
    public void setUp() throws Exception {
        game = new GameHost().game;
        // The seed is set before newGame, so the map, the chosen opponent and its target are the
        // same on every run.
        RandomUtil.setSeed(1L);
        Campaign campaign = game.getCampaign();
        campaign.newGame();
        for (Combatant c : campaign.opponents) {
            // The ai == null check keeps the first match rather than the last.
            if (ai == null && c.alive && c.colour != 10) {
                ai = c;
            }
        }
        target = campaign.territoryMap.findTargetTerritory(ai.colour, false);
        // The defender is either the human player or the opponent of the territory's colour, and
        // Army needs it to build the defending side.
        owner = target.colour == campaign.player.colour ? campaign.player : campaign.findOpponent(target.colour);
        // Both sides get equal counts, 8 units each, so the outcome rests on the battle seed; the
        // test below expects fewer than 8 survivors.
        ai.unitCounts = new int[] {5, 2, 1, 0};
        target.unitCounts = new int[] {5, 2, 1, 0};
    }

    /** An unshown (flags 0) attack, as the computer opponents start them, with a fixed seed. */
    private Battle attack(long seed) {
        ai.battle.start(target, new Army(ai), new Army(target, owner), seed, 0, false);
        return ai.battle;
    }

    @Test
    public void anUnshownBattleEndsAndOnlyTheWinnersSurvivorsHoldTheTerritory() {
        Battle battle = attack(7L);
        // The 20000-update cap keeps a battle that never ends from hanging the test; the
        // assertFalse below then fails instead.
        for (int i = 0; i < 20000 && battle.inProgress; i++) {
            battle.update(null, false);
        }
        assertFalse(battle.inProgress);
        int[] alive = new int[2];
        int[][] byType = new int[2][4];
        for (Soldier u : battle.units) {
            if (u.active && u.health > 0) {
                alive[u.team]++;
                byType[u.team][u.unitType]++;
            }
        }
        // Whichever team has survivors is taken as the winner, and the next assert checks that
        // exactly one team does.
        int winner = alive[0] > 0 ? 0 : 1;
        assertTrue(alive[winner] > 0 && alive[1 - winner] == 0);
        assertTrue(alive[winner] < 8);
        // The territory must now carry the winner's colour, whether attacker or defender won, and
        // its unit counts must equal the winner's survivors per type.
        assertEquals(battle.sides[winner].faction.colour, target.colour);
        assertArrayEquals(byType[winner], target.unitCounts);
        // Starting this one battle counts once toward the attacker's battlesStarted.
        assertEquals(1, ai.battlesStarted);
    }

    @Test
    public void aSavedBattleReplaysToTheSameState() throws Exception {
        Battle battle = attack(11L);
        // 400 updates are enough for some unit to be hurt, which the hurt flag checks, so the
        // restore is compared on a state that differs from the start.
        for (int i = 0; i < 400; i++) {
            battle.update(null, false);
        }
        // A fresh Battle on the same GameContext is filled only from the JSON text, so any field
        // toJson leaves out shows up as a mismatch.
        Battle restored = new Battle(game);
        restored.restoreState(new JSONObject(battle.toJson()), false);
        boolean hurt = false;
        // Unit i of one battle is compared with unit i of the other, so restoreState must keep the
        // array order.
        for (int i = 0; i < 100; i++) {
            hurt |= battle.units[i].active && battle.units[i].health < battle.sides[battle.units[i].team].unitStats[battle.units[i].unitType].health;
            assertEquals(battle.units[i].active, restored.units[i].active);
            assertEquals(battle.units[i].health, restored.units[i].health);
            assertEquals(battle.units[i].posX, restored.units[i].posX, 0.0);
        }
        assertTrue(hurt);
    }

    @Test
    public void theMenuBattleRestartsEachTimeASideHasFallen() {
        // The menu battle is the one GameContext holds, driven here through a bare BaseScreen
        // whose update only calls updateBattle.
        Battle battle = game.getBattle();
        BaseScreen menu = new BaseScreen(game, null, 1, 1, true) {
            public void update() {
                updateBattle();
            }

            public void onEnter() {
            }

            public void draw(GL10 gl) {
            }
        };
        int restarts = 0;
        for (int i = 0; i < 20000; i++) {
            int ticks = battle.ticks;
            // fallen is read before the update, so a restart only counts when a side had already
            // dropped to zero health.
            boolean fallen = battle.leftHealth <= 0 || battle.rightHealth <= 0;
            menu.update();
            // ticks going down is taken as the sign that the battle restarted.
            if (battle.ticks < ticks) {
                assertTrue(fallen);
                restarts++;
            }
        }
        assertTrue(restarts >= 3);
    }
}
