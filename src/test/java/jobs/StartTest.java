/*
 * Drives the game through GameHost from its first frames to its end. The first frames must draw
 * the logo over a battle of units. The test then walks the Play, Offline, Online and Back pages by
 * tapping images found in the last frame drawn, opens Options and High scores and leaves each with
 * Back, and finally ends the program with Quit. The helper go taps an image by its path, runs the
 * given number of frames and checks that each named image is in the last frame. Screen numbers
 * index GameHost.SCREEN_NAMES: 1 is the title menu, 5 options and 6 high scores.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.GameHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class StartTest {

    // Taps a title-screen image and checks what the page then draws.
    private static List<String> go(GameHost host, String tap, int frames, String... shown) {
        // GameHost.tap gives false when no image with this path was in the last frame drawn, so
        // the message names the missing tap.
        assertTrue(tap, host.tap("gfx/title_screen/" + tap + ".png"));
        List<String> drawn = host.frames(frames);
        for (String s : shown) {
            assertTrue(tap + " -> " + s, drawn.contains("gfx/title_screen/" + s + ".png"));
        }
        return drawn;
    }

    @Test
    public void startOpensTheTitleMenuOverItsBattleAndGoesThroughItsPages() throws Exception {
        // No high-score server listens on port 9: the screen opens all the same.
        GameHost host = new GameHost("highscore_url=http://127.0.0.1:9/wargame/");
        List<String> drawn = host.frames(30);
        assertEquals(1, host.screen());
        assertTrue(drawn.contains("gfx/title_screen/logo.png"));
        assertTrue(drawn.stream().anyMatch(d -> d.startsWith("gfx/unit/")));

        go(host, "play_button", 1, "offline_button", "online_button", "back_button");
        go(host, "offline_button", 1, "new_game_button", "continue_button");
        // Back leaves the offline page for the Offline/Online page, which is why online_button can
        // be tapped next.
        host.back();
        go(host, "online_button", 1, "join_public_game_button", "join_private_game_button", "create_private_game_button");
        go(host, "back_button", 1, "offline_button");
        go(host, "back_button", 1, "play_button", "options_button", "highscores_button", "quit_button");

        // The page change runs over several frames, so the screen number is checked only after 45
        // frames have run.
        go(host, "options_button", 45);
        assertEquals(5, host.screen());
        host.back();
        host.frames(45);
        assertEquals(1, host.screen());
        go(host, "highscores_button", 25);
        assertEquals(6, host.screen());
        host.back();
        host.frames(45);
        assertEquals(1, host.screen());
        assertFalse(host.ended());
        go(host, "quit_button", 1);
        assertTrue(host.ended());

        // Back on the first page ends the program too (the battle's restarts: BattleTest).
        host = new GameHost();
        host.frames(30);
        host.back();
        assertTrue(host.ended());
    }
}
