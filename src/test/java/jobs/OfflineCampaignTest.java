/*
 * Drives the offline campaign end to end through a GameHost with a fake GL layer: it taps drawn
 * images and text, steps frames, and then checks both what was drawn and the game model. The
 * helpers build on each other. waitFor polls frames for a drawn name, press also waits for the
 * session state to read 0 before tapping, and toGamePage, newGame and oneOpponentGame lead to the
 * map, where toMap caches the campaign and its territory map. Model helpers (own, attack, finish)
 * change territories or run battles directly, so a test can reach a state without playing it out.
 * Each test builds a new host, so the fields hold state only within one test, and the map helpers
 * need toMap, or the same assignments, to have run first.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.map.Territory;
import app.map.TerritoryMapScreen;
import battle.Battle;
import dialog.PointerEvent;
import game.particles.IntVec3;
import gamestate.Campaign;
import gamestate.Combatant;
import host.FakeGL;
import host.GameHost;
import wargame.UnitDataCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The offline campaign's jobs (issue 3), through the running game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class OfflineCampaignTest {
    private GameHost host;
    /**
     * Cached by toMap once the map is open; hq, neighbour, opponent, tapNode and attack read them,
     * so none of these may run before.
     */
    private Campaign campaign;
    private TerritoryMapScreen map;

    /** Runs frames until the image or text is drawn (at most 60), and fails if it never is. */
    private void waitFor(String drawn) {
        // The loop body is empty because the condition itself advances one frame and searches that
        // frame's output; the assertion then asks the fake GL for the item, so a timeout fails
        // with the name as its message.
        for (int i = 0; i < 60 && !host.frames(1).toString().contains(drawn); i++) {
        }
        assertTrue(drawn, host.fake.find(drawn) != null);
    }

    private void press(String drawn) {
        waitFor(drawn);
        // Holds the tap until the session state reads 0, the same state waitForScreen requires
        // before a screen counts as reached.
        while (host.game.getSession().getState() != 0) {
            host.frames(1);
        }
        host.tap(drawn);
    }

    private void waitForScreen(int screen) {
        // Both the screen number and a session state of 0 must hold, two frames per try, for at
        // most 60 tries; in these tests 1 is the title, 2 the map and 3 the battle.
        for (int i = 0; i < 60 && (host.screen() != screen || host.game.getSession().getState() != 0); i++) {
            host.frames(2);
        }
        assertEquals(screen, host.screen());
    }

    /** Play, Offline, New game, the difficulty; the game's page is left open. */
    private void toGamePage(String difficulty) throws Exception {
        host = new GameHost();
        press("gfx/title_screen/play_button.png");
        press("gfx/title_screen/offline_button.png");
        press("gfx/title_screen/new_game_button.png");
        press("gfx/title_screen/" + difficulty + "_button.png");
        waitFor("gfx/title_screen/colour.png");
    }

    /** An easy game against one opponent (the opponents' arrow pressed twice from 3), on the idle map. */
    private void oneOpponentGame() throws Exception {
        toGamePage("easy");
        // Each tap on this arrow lowers the opponent count by one, from 3 to 2 to 1; the tap at
        // (550, 400) then starts the game.
        host.tap(494, 185);
        host.tap(494, 185);
        host.tap(550, 400);
        toMap();
    }

    /** A new easy game on the idle map, its first-game help closed. */
    private void newGame() throws Exception {
        host = new GameHost();
        host.newGame();
        toMap();
    }

    private void toMap() {
        // The first-game help opens with the map; after it closes, 31 frames pass because the map
        // ignores taps for 30 frames after a box.
        waitForScreen(2);
        press("gfx/dialog_box/help_close_button.png");
        host.frames(31);
        campaign = host.game.getCampaign();
        map = campaign.territoryMap;
    }

    /**
     * Returns the HQ among the territories owned by colour, or null when that colour owns none,
     * for example after its HQ has fallen.
     */
    private Territory hq(int colour) {
        for (Territory t : map.territoriesOwnedBy(colour)) {
            if (t.hq) {
                return t;
            }
        }
        return null;
    }

    /** Centres the map on the HQ and taps territory t there, as centerOnTerritory places it. */
    private void tapNode(Territory hq, Territory t) {
        map.centerOnTerritory(hq.colour);
        // The offsets are the centring shift clamped to [-200, 0] across and [-520, 0] down. For
        // an HQ at x 500 the shift is 400 - 500 = -100, which is inside the range, so a node at x
        // 560 is tapped at 460. An HQ at x 100 gives +300, which is clamped to 0.
        host.tap(t.centreX + Math.max(-200, Math.min(0, 400 - hq.centreX)), t.centreY + Math.max(-520, Math.min(0, 240 - hq.centreY)));
    }

    /**
     * Sets the owner, a pistol-only army, its total and the tint from UnitDataCodec, so the
     * territory draws and counts as colour's without a battle; the total has to be kept equal to
     * the counts by hand.
     */
    private void own(Territory t, int colour, int pistols) {
        t.colour = colour;
        t.unitCounts = new int[] {pistols, 0, 0, 0};
        t.unitTotal = pistols;
        IntVec3 rgb = new IntVec3();
        UnitDataCodec.colourToRgb(colour, rgb);
        t.red = rgb.x;
        t.green = rgb.y;
        t.blue = rgb.z;
    }

    /**
     * Looks up the territory at index skip of t's neighbour list; the tests use indexes 0 and 1
     * for two neighbours of an HQ.
     */
    private Territory neighbour(Territory t, int skip) {
        return map.getTerritory(t.neighbours[skip]);
    }

    private Combatant opponent(int skip) {
        for (Combatant c : campaign.opponents) {
            // skip-- compares before it decrements, so skip 0 returns the first living opponent
            // whose colour isn't 10 and skip 1 the second; the result is null when too few remain.
            if (c.alive && c.colour != 10 && skip-- == 0) {
                return c;
            }
        }
        return null;
    }

    /** Runs the battle through the model to its result; an unshown one also ends. */
    private static void finish(Battle battle) {
        // Runs up to 20000 updates with no pointer until phase reaches 4, the result; one more
        // update follows, so the battle also ends when no screen shows it.
        for (int i = 0; i < 20000 && battle.phase < 4; i++) {
            battle.update(null, false);
        }
        battle.update(null, false);
    }

    /** An unshown attack of the opponent on territory t with n pistols from its reserve. */
    private void attack(Combatant opponent, Territory t, int n) {
        // The reserve is raised to at least n so the commitment is covered, and committed is reset
        // so earlier commitments don't add to n; startGame then launches the battle on t without
        // any screen.
        opponent.unitCounts[0] = Math.max(n, opponent.unitCounts[0]);
        opponent.committed = new int[4];
        opponent.addCommitted(0, n);
        map.startGame(opponent, t.id);
    }

    /** Taps the target, Attack, n pistols and Attack, and waits for the battle screen. */
    private Battle attackThroughTheDialogs(Territory home, Territory target, int n) {
        tapNode(home, target);
        press("gfx/dialog_box/attack_button.png");
        waitFor("gfx/dialog_box/army_dialog_box.png");
        for (int i = 0; i < n; i++) {
            // Each tap on the army dialog adds one pistol, and the tap at (253, 320) confirms the
            // attack.
            host.tap(248, 255);
        }
        host.tap(253, 320);
        waitForScreen(3);
        return campaign.player.battle;
    }

    /** Waits for a message box with these parts of its text (it wraps), and taps its OK. */
    private void dismiss(String... parts) {
        for (String part : parts) {
            waitFor(part);
        }
        press("gfx/dialog_box/ok_button.png");
        // After OK, 31 frames pass so the map takes taps again.
        host.frames(31);
    }

    @Test
    public void newGameOpensTheMapInTheChosenColourAgainstTheChosenOpponents() throws Exception {
        toGamePage("hard");
        // Picks a colour next to the current one: 8 when the current is 9, otherwise one higher.
        // The right arrow (660) steps up and the left arrow (494) steps down, so one tap reaches
        // it.
        int colour = host.game.getSession().getPlayerColour() == 9 ? 8 : host.game.getSession().getPlayerColour() + 1;
        host.tap(colour > host.game.getSession().getPlayerColour() ? 660 : 494, 265);
        // One tap on the opponents' arrow lowers the count from 3 to 2, which the 2.png label
        // confirms.
        host.tap(494, 185);
        host.frames(1);
        assertTrue(host.fake.find("gfx/unit/pistol/" + UnitDataCodec.colorName(colour) + "/stand.png") != null);
        assertTrue(host.fake.find("gfx/title_screen/2.png") != null);
        host.tap(550, 400);
        waitForScreen(2);
        campaign = host.game.getCampaign();
        assertEquals(colour, campaign.player.colour);
        // The hard button gives difficulty 2, and exactly two opponents exist: a second is found
        // but no third.
        assertEquals(2, opponent(0).difficulty);
        assertTrue(opponent(1) != null && opponent(2) == null);
    }

    @Test
    public void theMapShowsHelpOwnersHqsAndUnitTotalsAndScrollsByDrag() throws Exception {
        host = new GameHost();
        host.newGame();
        // A new game opens with the welcome help and records the intro as seen.
        waitFor("WELCOME");
        assertTrue(host.game.getSettings().hasSeenIntro());
        press("gfx/dialog_box/help_close_button.png");
        campaign = host.game.getCampaign();
        map = campaign.territoryMap;
        Territory mine = neighbour(hq(campaign.player.colour), 0);
        // Seven pistols on a neighbour of the player's HQ put a units box showing 7 on the map; 31
        // frames follow so the next draw includes it.
        own(mine, campaign.player.colour, 7);
        host.frames(31);
        IntVec3 rgb = new IntVec3();
        UnitDataCodec.colourToRgb(campaign.player.colour, rgb);
        int hqTexture = host.fake.find("gfx/map/hq_node.png").texture;
        int hqs = 0;
        int tinted = 0;
        for (FakeGL.Quad q : host.fake.drawn) {
            hqs += q.texture == hqTexture ? 1 : 0;
            // A quad counts as tinted only when its red and blue channels, scaled to 0..255 and
            // rounded, match the player's colour; only the player's HQ may match.
            tinted += q.texture == hqTexture && Math.round(q.colour[2] * 255) == rgb.z && Math.round(q.colour[0] * 255) == rgb.x ? 1 : 0;
        }
        assertEquals(map.countHqs(), hqs);
        assertEquals(1, tinted);
        FakeGL.Quad node = host.fake.find("gfx/map/territory_node.png");
        assertEquals(rgb.y, Math.round(node.colour[1] * 255));
        assertTrue(host.fake.find("gfx/map/units_box.png") != null && host.fake.find("7") != null);
        float x = host.fake.drawn.get(0).x;
        float y = host.fake.drawn.get(0).y;
        // The drag moves 100 away from whichever half of the clamped range the first quad sits in,
        // so the map can scroll the full distance and every quad shifts by exactly dx and dy.
        int dx = x > -100 ? -100 : 100;
        int dy = y > -260 ? -100 : 100;
        host.drag(400, 300, 400 + dx, 300 + dy);
        assertEquals(x + dx, host.fake.drawn.get(0).x, 0);
        assertEquals(y + dy, host.fake.drawn.get(0).y, 0);
    }

    @Test
    public void attackPlaysTheBattleByItselfAndTheMapTakesItsResult() throws Exception {
        newGame();
        Territory home = hq(campaign.player.colour);
        Territory target = neighbour(home, 0);
        // One defending pistol against ten attackers leads to the victory that the test then
        // expects.
        target.unitCounts = new int[] {1, 0, 0, 0};
        int money = campaign.player.money;
        Battle battle = attackThroughTheDialogs(home, target, 10);
        assertSame(battle, host.game.getSession().getCurrentBattle());
        assertSame(target, battle.territory);
        assertEquals(10, Combatant.totalOf(battle.sides[0].unitCounts));
        // Ten pistols remain in the reserve of 20 after ten are sent.
        assertEquals(10, campaign.player.unitCounts[0]);
        int ticks = battle.ticks;
        // Battle ticks advance by one per frame while the battle screen runs.
        host.frames(10);
        assertEquals(ticks + 10, battle.ticks);
        finish(battle);
        assertEquals(4, battle.phase);
        waitFor("gfx/battle/victory.png");
        // The victory screen shows CONTINUE and a reward of 200, and that reward has already been
        // added to money.
        assertTrue(host.fake.find("CONTINUE") != null && host.fake.find("200") != null);
        assertEquals(money + battle.rewards[0], campaign.player.money);
        // A tap mid-screen on the victory screen returns to the map.
        host.tap(400, 240);
        waitForScreen(2);
        assertEquals(campaign.player.colour, target.colour);
        // The survivors, between 1 and the 10 sent, now hold the taken territory, and their total
        // is drawn.
        assertTrue(target.unitTotal >= 1 && target.unitTotal <= 10);
        waitFor("gfx/map/units_box.png");
        assertTrue(host.fake.find(String.valueOf(target.unitTotal)) != null);
    }

    @Test
    public void editArmyMovesUnitsBetweenTheTerritoryAndTheReserveThatRefills() throws Exception {
        newGame();
        Territory home = hq(campaign.player.colour);
        Territory mine = neighbour(home, 0);
        own(mine, campaign.player.colour, 3);
        tapNode(home, mine);
        press("gfx/dialog_box/edit_army_button.png");
        waitFor("gfx/dialog_box/update_button.png");
        // Two taps move two pistols out of the reserve: 3 + 2 = 5 in the territory and 20 - 2 = 18
        // left in the reserve.
        host.tap(248, 255);
        host.tap(248, 255);
        host.tap(253, 320);
        assertEquals(5, mine.unitCounts[0]);
        assertEquals(5, mine.unitTotal);
        assertEquals(18, campaign.player.unitCounts[0]);
        PointerEvent idle = new PointerEvent(0, 0, false, false);
        // With no pointer input, 700 campaign updates refill the reserve to 20.
        for (int i = 0; i < 700; i++) {
            campaign.update(idle, false);
        }
        assertEquals(20, campaign.player.unitCounts[0]);
    }

    @Test
    public void computerOpponentsBuyAndAttackUnshownYourAttackedTerritoryBlinksAndWatchShowsABattle() throws Exception {
        toGamePage("hard");
        host.tap(550, 400);
        toMap();
        Territory home = hq(campaign.player.colour);
        Territory mine = neighbour(home, 0);
        // The player's neighbour holds 5 pistols against a 5-pistol attack; a second, unowned
        // neighbour also gets 5 pistols and is attacked by another opponent.
        own(mine, campaign.player.colour, 5);
        Territory other = neighbour(home, 1);
        other.unitCounts = new int[] {5, 0, 0, 0};
        attack(opponent(0), mine, 5);
        attack(opponent(1), other, 5);
        int blinks = 0;
        for (int i = 0; i < 60; i++) {
            host.frames(1);
            blinks += host.fake.find("gfx/map/under_attack.png") != null ? 1 : 0;
        }
        assertEquals(2, host.screen());
        // The under-attack mark is drawn in some of the 60 frames but not all, so it blinks; the
        // map stays open while both battles run.
        assertTrue(blinks > 0 && blinks < 60);
        tapNode(home, other);
        // Watch on the territory under the second opponent's attack opens that opponent's battle.
        press("gfx/dialog_box/watch_button.png");
        waitForScreen(3);
        assertSame(opponent(1).battle, host.game.getSession().getCurrentBattle());
        // Long game time through the model: every opponent buys and attacks on its own.
        PointerEvent idle = new PointerEvent(0, 0, false, false);
        for (int i = 0; i < 3000; i++) {
            campaign.update(idle, false);
        }
        // Opponents 0 and 2 must have unlocked their second unit type and started more than one
        // battle, or have one still in progress.
        for (Combatant c : new Combatant[] {opponent(0), opponent(2)}) {
            assertTrue(c.barracks.unlocked[1]);
            assertTrue(c.battlesStarted > 1 || c.battle.inProgress && c.battlesStarted > 0);
        }
    }

    @Test
    public void anHqFallsOnlyAfterFifteenBattlesAndTheLastOneStandingWins() throws Exception {
        oneOpponentGame();
        Combatant a = opponent(0);
        Territory target = hq(a.colour);
        // An empty territory of the player's next to the enemy HQ gives the player a place to
        // attack from.
        own(neighbour(target, 0), campaign.player.colour, 0);
        tapNode(target, target);
        press("gfx/dialog_box/attack_button.png");
        // The first attack on an HQ is refused with a message that 15 more battles are needed.
        dismiss("INITIATE 15", "MORE BATTLES");
        // Fifteen started battles meet that bar; the opponent's army is emptied and its barracks
        // disabled, so nothing defends or refills the HQ.
        campaign.player.battlesStarted = 15;
        a.unitCounts = new int[4];
        a.barracks.enabled = false;
        // The target is passed as both home and target, because tapNode uses the first only to
        // centre the map.
        finish(attackThroughTheDialogs(target, target, 1));
        waitFor("gfx/battle/victory.png");
        host.tap(400, 240);
        // With the last rival HQ taken, the player wins and the game returns to the title.
        dismiss("YOU WIN!");
        waitForScreen(1);
    }

    @Test
    public void aDrawThatEmptiesAnHqNamesTheOwnerOfTheLastHqAsWinner() throws Exception {
        oneOpponentGame();
        Combatant a = opponent(0);
        // What Battle.endBattle does when no unit is left standing at the player's empty HQ.
        campaign.player.unitCounts = new int[4];
        hq(campaign.player.colour).applyBattleResult(null);
        // The message names the opponent in upper case, as the message box draws it.
        dismiss(a.name.toUpperCase() + " WINS!");
        waitForScreen(1);
    }

    @Test
    public void aMessageDueInTheFrameOfATapIsShownBeforeTheTerritory() throws Exception {
        newGame();
        Territory home = hq(campaign.player.colour);
        // The queued message comes before the territory dialog that the same tap would open.
        map.addMessage("REINFORCEMENTS");
        tapNode(home, home);
        dismiss("REINFORCEMENTS");
    }

    @Test
    public void takingAnHqDefeatsItsOwnerAndLosingYoursEndsTheGameAndDeletesTheSave() throws Exception {
        newGame();
        // A save is written first so the end of the game has a save to act on.
        campaign.save();
        Combatant a = opponent(0);
        Combatant b = opponent(1);
        // Opponent b's reserve is emptied so that a's one-pistol attack takes b's HQ; the player's
        // reserve is emptied next so the same happens to the player's HQ.
        b.unitCounts = new int[4];
        attack(a, hq(b.colour), 1);
        finish(a.battle);
        campaign.player.unitCounts = new int[4];
        attack(a, hq(campaign.player.colour), 1);
        finish(a.battle);
        // Both players are out before any message is dismissed; the messages then come in the
        // order of the defeats.
        assertFalse(b.alive || campaign.player.alive);
        dismiss(b.name.toUpperCase() + " HAS BEEN", "DEFEATED");
        dismiss("YOU HAVE BEEN", "DEFEATED");
        waitForScreen(1);
        assertTrue(host.game.getSaveStore().isLocked());
    }

    @Test
    public void pauseMenuContinuesSwitchesSoundAndQuitSavesForTheTitle() throws Exception {
        newGame();
        press("gfx/hud/show_button.png");
        host.frames(30);
        press("gfx/hud/settings_button.png");
        waitFor("gfx/title_screen/continue_button.png");
        boolean sound = host.game.getSettings().isSoundEnabled();
        // (400, 287) is the sound switch and (400, 207) is Continue, which closes the menu.
        host.tap(400, 287);
        assertEquals(!sound, host.game.getSettings().isSoundEnabled());
        host.tap(400, 207);
        assertTrue(host.fake.find("gfx/title_screen/continue_button.png") == null);
        host.game.getSaveStore().delete();
        PointerEvent idle = new PointerEvent(0, 0, false, false);
        // After the save is deleted, 1800 idle updates run and the store must not read as locked.
        for (int i = 0; i < 1800; i++) {
            campaign.update(idle, false);
        }
        assertFalse(host.game.getSaveStore().isLocked());
        // A money value set just before quitting must appear in the save that Quit writes.
        campaign.player.money = 4321;
        press("gfx/hud/settings_button.png");
        press("gfx/title_screen/quit_button.png");
        waitForScreen(1);
        assertEquals(4321, host.game.getSaveStore().read().getJSONObject("player").getInt("money"));
    }

    @Test
    public void continueResumesTheSavedBattleAndRefusesACorruptSave() throws Exception {
        newGame();
        Territory home = hq(campaign.player.colour);
        Territory target = neighbour(home, 0);
        // Only the battle's territory id is kept, because the new host loads new objects from the
        // save.
        int id = attackThroughTheDialogs(home, target, 3).territory.id;
        // A new host starts from the title, and the save from the previous host can still be read.
        host = new GameHost();
        press("gfx/title_screen/play_button.png");
        press("gfx/title_screen/offline_button.png");
        waitFor("gfx/title_screen/continue_button.png");
        String save = host.game.getSaveStore().read().toString();
        // Truncated JSON makes Continue report a corrupt save; the saved text is then put back,
        // and Continue resumes the battle on the same territory.
        host.game.getSaveStore().write("{\"territories\": [");
        host.tap("gfx/title_screen/continue_button.png");
        dismiss("CORRUPT");
        host.game.getSaveStore().write(save);
        press("gfx/title_screen/continue_button.png");
        waitForScreen(3);
        Battle battle = host.game.getCampaign().player.battle;
        assertTrue(battle.inProgress);
        assertSame(battle, host.game.getSession().getCurrentBattle());
        assertEquals(id, battle.territory.id);
    }
}
