/*
 * Plays the campaign map's HUD through GameHost taps and checks what FakeGL draws. It covers the
 * sliding panel, the Units and Barracks shop dialogs, their stat and help pages, disabled buttons
 * and the Get money prompt. Each test starts with newGame, which closes the first help page, or
 * openHud, which also slides the panel in over 15 frames. tap touches a screen point and returns
 * the next frame's draw list of texture paths and quoted text, and shows matches quoted text with
 * spaces removed.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.map.Territory;
import gamestate.Campaign;
import gamestate.Combatant;
import host.FakeGL;
import host.GameHost;

/** Issue 4: the campaign map's HUD, its Units and Barracks shop, the help dialogs and Get money. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class HudShopTest {
    // Centres of the controls (GameDialog, HelpDialog and Hud layouts).
    static final int LEFT_X = 253, RIGHT_X = 547, BOTTOM_Y = 342; // Close / Get money (modes 2, 3, 5, 6), Upgrade / Close (4, 7)
    /**
     * HELP_X,HELP_Y is the help icon tapped in the dialogs; PREV_X, HELP_CLOSE_X and NEXT_X sit on
     * row HELP_ROW of the help dialog.
     */
    static final int HELP_X = 617, HELP_Y = 122, HELP_ROW = 372, PREV_X = 234, HELP_CLOSE_X = 399, NEXT_X = 565;

    GameHost host;
    Combatant player;

    /** A new game through the menu, with its first help page closed. */
    private void newGame() throws Exception {
        host = new GameHost();
        host.newGame();
        player = host.game.getCampaign().player;
        assertTrue(host.tap("gfx/dialog_box/help_close_button.png"));
        host.frames(1);
    }

    /** A new game with the HUD shown. */
    private void openHud() throws Exception {
        newGame();
        assertTrue(host.tap("gfx/hud/show_button.png"));
        host.frames(15);
    }

    private List<String> tap(int x, int y) {
        host.tap(x, y);
        return host.frames(1);
    }

    private static boolean shows(List<String> drawn, String... texts) {
        // Spaces left out: the GL stand-in reads text back from glyph positions.
        List<String> text = drawn.stream().map(s -> s.replace(" ", "")).collect(Collectors.toList());
        for (String t : texts) {
            if (!text.contains("\"" + t.replace(" ", "") + "\"")) {
                return false;
            }
        }
        return true;
    }

    private List<String> unitButton(int type) {
        // Unit buttons sit 125 apart from x 212 on row 288, so type 0 is at 212 and type 3 at 587.
        return tap(212 + 125 * type, 288);
    }

    @Test
    public void hudArrowSlidesThePanelWithMoneyAndReserve() throws Exception {
        newGame();
        // Hidden, the units button sits at y -53, and shown it sits at 5. Right after the tap it
        // is in between, which shows the panel slides.
        assertEquals(-53, host.fake.find("gfx/hud/units_button.png").y, 0);
        host.tap("gfx/hud/show_button.png");
        float y = host.fake.find("gfx/hud/units_button.png").y;
        assertTrue("slides", y > -53 && y < 5);
        List<String> d = host.frames(15);
        assertEquals(5, host.fake.find("gfx/hud/units_button.png").y, 0);
        assertTrue(d.contains("gfx/hud/hide_button.png"));
        assertTrue(shows(d, "" + player.money, "" + player.unitCounts[0], "" + player.unitCounts[1]));
        // The money text moves with the panel: on screen when shown, above the top edge when
        // hidden.
        assertTrue(host.fake.find("" + player.money).y >= 0);
        host.tap("gfx/hud/hide_button.png");
        host.frames(15);
        assertEquals(-53, host.fake.find("gfx/hud/units_button.png").y, 0);
        assertTrue(host.fake.find("" + player.money).y < 0);
    }

    @Test
    public void hudUnitsAndBarracksDisabledWhileHqIsUnderAttack() throws Exception {
        openHud();
        Campaign c = host.game.getCampaign();
        Territory hq = null;
        for (Territory t : c.territoryMap.territoriesOwnedBy(player.colour)) {
            hq = t.hq ? t : hq;
        }
        Combatant enemy = null;
        for (Combatant o : c.opponents) {
            enemy = o.isAi && o.colour != 10 && !c.territoryMap.territoriesOwnedBy(o.colour).isEmpty() ? o : enemy;
        }
        // Committing five units and starting the enemy's game on the player's HQ puts the HQ under
        // attack. Here 718,29 is the Units button and 665,29 the Barracks button, as the later
        // tests show.
        enemy.committed[0] = 5;
        c.territoryMap.startGame(enemy, hq.id);
        List<String> d = host.frames(2);
        assertEquals(2, Collections.frequency(d, "gfx/hud/button_disabled.png"));
        assertFalse(tap(718, 29).contains("gfx/dialog_box/units_dialog_box.png"));
        assertFalse(tap(665, 29).contains("gfx/dialog_box/units_dialog_box.png"));
    }

    @Test
    public void unitsDialogUnlocksAndUpgradesAStat() throws Exception {
        openHud();
        List<String> d = tap(718, 29);
        assertTrue(shows(d, "UPGRADE UNITS", "1500", "500", "1000", "2000"));
        boolean padlock = false, noPadlock = false;
        // Over 60 frames the padlock must be both drawn and missing at least once, so it blinks.
        for (int i = 0; i < 60; i++) {
            boolean drawn = host.frames(1).contains("gfx/dialog_box/padlock.png");
            padlock |= drawn;
            noPadlock |= !drawn;
        }
        assertTrue("padlock blinks", padlock && noPadlock);
        // Unlocking type 1 costs 500, taking the starting 1500 down to 1000.
        unitButton(1);
        assertTrue(player.barracks.unlocked[1]);
        assertEquals(1000, player.money);
        assertTrue(shows(unitButton(1), "UPGRADE STATS", "150", "40%", "30", "3.00", "0.10"));
        // 199,282 opens the HP upgrade: 150 to 160 for 100.
        assertTrue(shows(tap(199, 282), "HP", "150", "160", "100"));
        // The upgrade takes 100, leaving 900, and the next step offered is 160 to 170.
        assertTrue(shows(tap(LEFT_X, BOTTOM_Y), "160", "170", "900"));
        assertEquals(160, player.unitStats[1].health);
        // RIGHT_X closes the stat upgrade back to UPGRADE STATS. LEFT_X there returns to UPGRADE
        // UNITS, and once more closes the dialog.
        assertTrue(shows(tap(RIGHT_X, BOTTOM_Y), "UPGRADE STATS", "160"));
        assertTrue(shows(tap(LEFT_X, BOTTOM_Y), "UPGRADE UNITS"));
        assertFalse(tap(LEFT_X, BOTTOM_Y).contains("gfx/dialog_box/units_dialog_box.png"));
    }

    @Test
    public void barracksDialogUnlocksAndBuysCapacityAndSpeed() throws Exception {
        openHud();
        assertTrue(shows(tap(665, 29), "UPGRADE BARRACKS", "1500"));
        // Unlocking type 2 in the barracks costs 1000, leaving 500.
        unitButton(2);
        assertTrue(player.barracks.unlocked[2]);
        assertEquals(500, player.money);
        assertTrue(shows(unitButton(0), "20", "5.0"));
        // Capacity goes from 20 to 21 for 100, so 400 is left.
        assertTrue(shows(tap(349, 282), "CAPACITY", "20", "21", "100"));
        tap(LEFT_X, BOTTOM_Y);
        assertEquals(21, player.barracks.capacity[0]);
        assertTrue(shows(tap(RIGHT_X, BOTTOM_Y), "21", "5.0", "400"));
        // Recruitment speed costs 200. It sets target[0] to 270 and the shown time to 4.5, leaving
        // 200 (500 - 100 - 200).
        assertTrue(shows(tap(449, 282), "RECRUITMENT SPEED", "200"));
        tap(LEFT_X, BOTTOM_Y);
        assertEquals(270, player.barracks.target[0]);
        assertTrue(shows(tap(RIGHT_X, BOTTOM_Y), "21", "4.5", "200"));
        assertTrue(shows(tap(LEFT_X, BOTTOM_Y), "UPGRADE BARRACKS"));
    }

    @Test
    public void buttonsShowDisabledAndDoNothing() throws Exception {
        openHud();
        List<String> d = tap(718, 29);
        // The mini gun costs 2000 of the 1500: its unlock is the one disabled button.
        assertEquals(1, Collections.frequency(d, "gfx/dialog_box/unlock_or_upgrade_button_disabled.png"));
        unitButton(3);
        assertFalse(player.barracks.unlocked[3]);
        assertEquals(1500, player.money);
        unitButton(0);
        tap(299, 282);
        // The tenth tap lands on the disabled button and changes nothing, so money stays at 600
        // (1500 - 900).
        for (int i = 0; i < 10; i++) {
            d = tap(LEFT_X, BOTTOM_Y);
        }
        // Accuracy 50 goes up 5 a step to the shop's 95: nine steps of 100, then the button is disabled.
        assertEquals(95, player.unitStats[0].accuracy);
        assertEquals(600, player.money);
        assertTrue(d.contains("gfx/dialog_box/button_disabled.png"));
        // Back on the stats page a tiny button draws disabled, and tapping the accuracy row at
        // 299,282 opens no ACCURACY page.
        d = tap(RIGHT_X, BOTTOM_Y);
        assertTrue(d.contains("gfx/dialog_box/tiny_button_disabled.png"));
        assertFalse(shows(tap(299, 282), "ACCURACY"));
    }

    @Test
    public void helpIconOpensTheTopicAndCloseReturns() throws Exception {
        openHud();
        tap(718, 29);
        // The help icon opens the topic of the dialog it was tapped in. Opened from the stats
        // page, its Next and Previous step between stat pages.
        assertTrue(shows(tap(HELP_X, HELP_Y), "TAP A UNIT TO UPGRADE ITS STATS."));
        assertTrue(shows(tap(HELP_CLOSE_X, HELP_ROW), "UPGRADE UNITS"));
        unitButton(0);
        assertTrue(shows(tap(HELP_X, HELP_Y), "ACCURACY: THE CHANCE THAT A SHOT HITS."));
        assertTrue(shows(tap(NEXT_X, HELP_ROW), "CLIP SIZE: SHOTS FIRED BEFORE RELOADING."));
        assertTrue(shows(tap(PREV_X, HELP_ROW), "ACCURACY: THE CHANCE THAT A SHOT HITS."));
        assertTrue(shows(tap(HELP_CLOSE_X, HELP_ROW), "UPGRADE STATS"));
    }

    @Test
    public void getMoneyAsksButNoCoinsArrive() throws Exception {
        openHud();
        List<String> d = tap(718, 29);
        // The last disabled button drawn comes just before the Get money image, so that is the
        // button beneath it, and tapping it leaves the Units dialog open.
        assertEquals(d.indexOf("gfx/dialog_box/get_money_button.png") - 1, d.lastIndexOf("gfx/dialog_box/button_disabled.png"));
        assertTrue(shows(tap(RIGHT_X, BOTTOM_Y), "UPGRADE UNITS"));
        // What the button does once the store offers money.
        host.game.getCampaign().territoryMap.askWatchAdvert(2);
        assertTrue(shows(host.frames(1), "WATCH AN ADVERT TO", "EARN 1000?"));
        // Wrapped at the size it is drawn in, the question stays inside the dialog (x 200 to 600).
        for (String line : new String[] {"WATCH", "1000?"}) {
            FakeGL.Quad q = host.fake.find(line);
            assertTrue(line, q.x >= 200 && q.x2 <= 600);
        }
        // Yes closes the prompt within five frames, while money stays at 1500.
        assertTrue(host.tap("gfx/dialog_box/yes_button.png"));
        assertTrue(shows(host.frames(5), "UPGRADE UNITS"));
        assertEquals(1500, player.money);
    }
}
