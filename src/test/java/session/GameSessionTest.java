/*
 * Runs GameSession one update per frame and checks three timing rules. A second startFade replaces
 * the running fade, so only the new callback runs, with its id. A fade's state is back to 0 before
 * its callback runs, so the callback can set a screen and start the next fade. A back press set
 * between frames is seen during exactly the next frame, however often it is read.
 */
package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GameSessionTest {

    /**
     * The do-while always updates at least once; the cap of 1000 frames makes a fade that never
     * ends fail on the asserts instead of hanging.
     */
    private static int runUntilIdle(GameSession session) {
        int frames = 0;
        do {
            session.update();
            frames++;
        } while (session.getState() != 0 && frames < 1000);
        return frames;
    }

    @Test
    public void aNewFadeReplacesTheRunningOneAndDropsItsCallback() {
        GameSession session = new GameSession();
        List<String> calls = new ArrayList<>();
        session.startFade(1, id -> calls.add("old " + id), 0, false);
        session.update();
        session.startFade(2, id -> calls.add("new " + id), 5, false);
        runUntilIdle(session);
        // One more update after the fade is idle shows the callback is not called a second time.
        session.update();
        assertEquals(List.of("new 5"), calls);
        assertEquals(0.0f, session.getFadeColor().height, 0.0f);
    }

    @Test
    public void theFadeIsClearedBeforeItsCallbackSoTheCallbackCanStartTheNextOne() {
        GameSession session = new GameSession();
        List<Integer> states = new ArrayList<>();
        session.startFade(1, id -> {
            states.add(session.getState());
            session.setScreen(7);
            session.startFade(2, null, 0, false);
        }, 3, false);
        int frames = 0;
        while (states.isEmpty() && frames < 1000) {
            session.update();
            frames++;
        }
        assertEquals(List.of(0), states);
        // State 2 is the fade started inside the callback, which begins at full height 1.0.
        assertEquals(2, session.getState());
        assertEquals(1.0f, session.getFadeColor().height, 0.0f);
        // More than one frame means the callback waited for the fade to run instead of firing at
        // once.
        assertTrue(frames > 1);
        runUntilIdle(session);
        assertEquals(0.0f, session.getFadeColor().height, 0.0f);
        assertEquals(7, session.getScreen());
    }

    @Test
    public void backIsSeenForExactlyTheNextFrameAndReadingItDoesNotConsumeIt() {
        GameSession session = new GameSession();
        session.setBackPressed();
        assertFalse(session.isBackPressed());
        session.update();
        assertTrue(session.isBackPressed());
        assertTrue(session.isBackPressed());
        session.update();
        assertFalse(session.isBackPressed());
    }
}
