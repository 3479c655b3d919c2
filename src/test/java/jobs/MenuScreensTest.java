/*
 * Walks the title menu's screens through GameHost, which taps textures or points, types text,
 * presses back and returns each frame's draw list of texture paths and quoted strings. It covers
 * the options screen (name entry, sound, sign in and out), the scrolling credits, the twelve-page
 * tutorial and the high score list from a local HighScoreServer, including a failed fetch. open
 * taps a drawn texture, runs 45 frames and checks the screen number. The asserts pair 1 with the
 * title, 4 with the tutorial, 5 with options, 6 with high scores and 7 with the credits.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.globals.AppGlobals;
import app.menu.BaseScreen;
import app.menu.GameRenderer;
import host.GameHost;
import servers.HighScoreServer;
import session.GameSettings;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class MenuScreensTest {

    // Taps what the last frame drew and runs the frames a fade out and in takes.
    private static List<String> open(GameHost host, String drawn, int screen) {
        assertTrue(drawn, host.tap(drawn));
        List<String> out = host.frames(45);
        assertEquals(screen, host.screen());
        return out;
    }

    private static boolean shows(List<String> drawn, String text) {
        // Only quoted entries are text, since texture paths never start with a quote.
        return drawn.stream().anyMatch(d -> d.startsWith("\"") && d.contains(text));
    }

    @Test
    public void optionsKeepTheNameAndSoundAndSignInFails() throws Exception {
        GameHost host = new GameHost();
        GameSettings settings = host.game.getSettings();
        // 30 frames let the title screen come up before the first tap.
        host.frames(30);
        open(host, "gfx/title_screen/options_button.png", 5);
        assertTrue(host.tap("gfx/options_screen/player_name_box.png"));
        assertTrue(host.type("NAPOLEON"));
        assertEquals("NAPOLEON", settings.getPlayerName());
        // The glyph height of the short name is kept so the long name can be shown to be drawn
        // smaller.
        float shortName = host.fake.find("NAPOLEON").y2 - host.fake.find("NAPOLEON").y;
        assertTrue(host.tap("gfx/options_screen/player_name_box.png"));
        // Cancelling the name dialog keeps the name typed before.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shows(host.frames(2), "NAPOLEON"));
        assertTrue(host.tap("gfx/options_screen/player_name_box.png"));
        assertTrue(host.type("NAPOLEON BONAPARTE OF CORSICA"));
        // The long name is drawn at a smaller size than the short one.
        assertTrue(host.fake.find("CORSICA").y2 - host.fake.find("CORSICA").y < shortName);

        assertTrue(host.tap("gfx/title_screen/sound_on_button.png"));
        assertFalse(settings.isSoundEnabled());
        assertTrue(host.frames(1).contains("gfx/title_screen/sound_off_button.png"));

        // The main thread answers the sign-in (message 11) a second later: the waiting text shows first.
        final Handler handler = AppGlobals.mainHandler;
        // Only message 11 is delayed, by 1000 ms. Every other message goes to the saved handler
        // unchanged.
        AppGlobals.mainHandler = new Handler(Looper.getMainLooper(), host.app) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return msg.what == 11 ? super.sendMessageAtTime(msg, uptimeMillis + 1000) : handler.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        assertTrue(host.tap("gfx/options_screen/sign_in_button.png"));
        assertTrue(shows(host.frames(1), "LOGGING"));
        // The handler is put back before the looper runs that second forward, so the delayed reply
        // arrives and the failure text replaces the waiting text.
        AppGlobals.mainHandler = handler;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> drawn = host.frames(1);
        assertTrue(shows(drawn, "FAILED"));
        // The failure line ends with the error code that the settings hold.
        assertTrue(drawn.stream().anyMatch(d -> d.contains("CODE") && d.replace(" ", "").endsWith("CODE" + settings.getLoginError() + "\"")));
        assertTrue(host.tap("gfx/dialog_box/ok_button.png"));
        // Signed in (as a real sign-in service would report it), Sign out signs out.
        settings.setLoginStatus(1);
        assertTrue(host.frames(1).contains("gfx/options_screen/sign_out_button.png"));
        assertTrue(host.tap("gfx/options_screen/sign_out_button.png"));
        // Sign out sets the login status back to 0.
        assertEquals(0, settings.getLoginStatus());
        assertTrue(host.frames(1).contains("gfx/options_screen/sign_in_button.png"));

        host.back();
        host.frames(25);
        assertEquals(1, host.screen());

        // A restart keeps the name and the sound setting.
        host = new GameHost();
        host.frames(30);
        List<String> options = open(host, "gfx/title_screen/options_button.png", 5);
        assertTrue(shows(options, "CORSICA"));
        assertTrue(options.contains("gfx/title_screen/sound_off_button.png"));
    }

    @Test
    public void creditsScrollUpAndStartAgainFromTheBottom() throws Exception {
        GameHost host = new GameHost();
        host.frames(30);
        open(host, "gfx/title_screen/options_button.png", 5);
        List<String> drawn = open(host, "gfx/options_screen/about_button.png", 7);
        // The credits screen draws battle textures behind the text.
        assertTrue(drawn.stream().anyMatch(d -> d.startsWith("gfx/battle/")));
        assertNotNull(host.fake.find("PEDROMAR"));
        float top = host.fake.find("WAR GAME").y;
        host.frames(10);
        // Ten frames move the title line up by 20, that is 2 a frame.
        assertEquals(top - 20, host.fake.find("WAR GAME").y, 0.5f);

        // Long stretches of the scroll through the screen's own update, 50 frames a step.
        Field current = GameRenderer.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        BaseScreen credits = (BaseScreen) current.get(host.app.getRenderer());
        float last = host.fake.find("WAR GAME").y;
        // The loop ends once the title's y rises again, meaning the scroll wrapped. last then
        // holds the lowest y seen, below -1000, and the new y is greater than 480 - 104.
        for (int i = 0; i < 40 && host.fake.find("WAR GAME").y <= last; i++) {
            last = host.fake.find("WAR GAME").y;
            for (int k = 0; k < 50; k++) {
                credits.update();
            }
            host.frames(1);
        }
        assertTrue(last < -1000);
        assertTrue(host.fake.find("WAR GAME").y > 480 - 2 * 52);

        host.back();
        host.frames(25);
        assertEquals(1, host.screen());
    }

    @Test
    public void tutorialShowsTwelvePagesThenTheTitle() throws Exception {
        GameHost host = new GameHost();
        host.frames(30);
        open(host, "gfx/title_screen/options_button.png", 5);
        List<String> page = open(host, "gfx/options_screen/help_button.png", 4);
        assertTrue(page.stream().anyMatch(d -> d.startsWith("gfx/map/")));
        for (int i = 1; i < 12; i++) {
            // A tap at 400,300 turns the page, and each page must draw differently. The fifth page
            // (i == 4) shows battle textures.
            host.tap(400, 300);
            List<String> next = host.frames(1);
            assertNotEquals("page " + i, page, next);
            assertEquals(4, host.screen());
            if (i == 4) {
                assertTrue(next.stream().anyMatch(d -> d.startsWith("gfx/battle/")));
            }
            page = next;
        }
        // The tap after the twelfth page returns to the title.
        host.tap(400, 300);
        host.frames(25);
        assertEquals(1, host.screen());

        host = new GameHost();
        host.frames(30);
        open(host, "gfx/title_screen/options_button.png", 5);
        open(host, "gfx/options_screen/help_button.png", 4);
        // Back from the tutorial's first page also returns to the title.
        host.back();
        host.frames(25);
        assertEquals(1, host.screen());
    }

    private static String topRow(List<String> drawn) {
        // The first quoted entry that starts with digits and a dot is the top visible row.
        return drawn.stream().filter(d -> d.matches("\"\\d+\\..*")).findFirst().orElse(null);
    }

    @Test
    public void highScoresShowTheBestFiftyAndThePlayersPosition() throws Exception {
        HighScoreServer server = new HighScoreServer().seed();
        server.add("PLAYER", 245);
        // start(0) lets the server pick a port and returns it, and GameHost gets the URL as a
        // setting.
        GameHost host = new GameHost("highscore_url=http://127.0.0.1:" + server.start(0) + "/wargame/");
        host.frames(30);
        List<String> drawn;
        // The server answers only once the waiting page has been seen.
        synchronized (server) {
            assertTrue(host.tap("gfx/title_screen/highscores_button.png"));
            // Up to 30 frames are allowed for screen 6 to come up while the server lock is held.
            for (int i = 0; i < 30 && host.screen() != 6; i++) {
                host.frames(1);
            }
            drawn = host.frames(1);
            assertTrue(shows(drawn, "RETRIEVING"));
            assertTrue(drawn.stream().anyMatch(d -> d.startsWith("gfx/dialog_box/large_progress_throbber")));
        }
        // The test waits up to 60 frames for the reply; the POSITION line marks the list as
        // loaded.
        for (int i = 0; i < 60 && !shows(drawn, "POSITION"); i++) {
            drawn = host.frames(1);
        }
        assertTrue(shows(drawn, "BEST"));
        // 250, 245, 240, 240, 230: equal scores share a rank.
        assertTrue(topRow(drawn).startsWith("\"1."));
        // Two rows start with 3. and no row with 4., so the tie at 240 takes places 3 and 4 and
        // the next score ranks 5.
        assertEquals(2, drawn.stream().filter(d -> d.startsWith("\"3.")).count());
        assertFalse(drawn.stream().anyMatch(d -> d.startsWith("\"4.")));
        // PLAYER's 245 is second, so the position line ends in 2.
        assertTrue(drawn.stream().anyMatch(d -> d.contains("POSITION") && d.replace(" ", "").endsWith(":2\"")));

        // Dragging up 150 pixels moves row 1 off the top. The rows then keep moving after release
        // and come to rest within 60 more frames.
        host.drag(400, 350, 400, 200);
        String afterDrag = topRow(host.frames(1));
        assertFalse(afterDrag.startsWith("\"1."));
        String coasting = topRow(host.frames(20));
        assertNotEquals(afterDrag, coasting);
        String stopped = topRow(host.frames(60));
        assertEquals(stopped, topRow(host.frames(10)));

        host.back();
        host.frames(45);
        assertEquals(1, host.screen());
        // With the server stopped, the next visit shows the failure text within five frames.
        server.stop();
        open(host, "gfx/title_screen/highscores_button.png", 6);
        drawn = host.frames(5);
        assertTrue(shows(drawn, "FAILED") && shows(drawn, "RETRIEVE"));
        host.back();
        host.frames(25);
        assertEquals(1, host.screen());
    }

    @Test
    public void highScoresShowAListShorterThanFifty() throws Exception {
        // An unseeded server with two scores shows only rows 1 and 2.
        HighScoreServer server = new HighScoreServer();
        server.add("PLAYER", 5);
        server.add("SOLDIER", 3);
        GameHost host = new GameHost("highscore_url=http://127.0.0.1:" + server.start(0) + "/wargame/");
        host.frames(30);
        List<String> drawn = open(host, "gfx/title_screen/highscores_button.png", 6);
        for (int i = 0; i < 60 && !shows(drawn, "POSITION"); i++) {
            drawn = host.frames(1);
        }
        assertTrue(drawn.stream().anyMatch(d -> d.startsWith("\"2.")));
        assertFalse(drawn.stream().anyMatch(d -> d.startsWith("\"3.")));
        server.stop();
    }
}
