/*
 * Checks InputState's per-frame view of one pointer, where touch events take effect at the next
 * update. A touch down is clicked for exactly one frame and pressed until released. After a
 * release the pointer shows the release point for one frame and then sits at -500 when there is no
 * touch.
 */
package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputStateTest {

    @Test
    public void aTouchIsClickedForOneFrameAndHeldUntilReleased() {
        InputState input = new InputState();
        input.touchDown(100, 200);
        input.update();
        assertTrue(input.isClicked());
        assertTrue(input.getPointer().pressed);
        assertEquals(200, input.getPointer().dragY);
        // dragY follows y while pressed: 200 on the first frame, then 188 after the move.
        input.touchMove(100, 188);
        input.update();
        assertFalse(input.isClicked());
        assertTrue(input.getPointer().pressed);
        assertEquals(188, input.getPointer().y);
        assertEquals(188, input.getPointer().dragY);
    }

    @Test
    public void aReleaseShowsOneFrameAtTheReleasePointThenNoTouch() {
        InputState input = new InputState();
        input.touchDown(100, 200);
        input.update();
        input.touchUp(110, 210);
        input.update();
        PointerState p = input.getPointer();
        assertFalse(p.pressed);
        assertEquals(110, p.x);
        assertEquals(210, p.y);
        // dragY already reads -500 on the release frame, while x and y still hold the release
        // point.
        assertEquals(-500, p.dragY);
        input.update();
        assertEquals(-500, p.x);
        assertEquals(-500, p.y);
    }

    @Test
    public void aTapWithinOneFrameIsStillAClickAndARelease() {
        InputState input = new InputState();
        input.touchDown(30, 40);
        // Down and up both arrive before one update, yet the click is still reported, with the
        // pointer already not pressed.
        input.touchUp(30, 40);
        input.update();
        assertTrue(input.isClicked());
        assertFalse(input.getPointer().pressed);
        assertEquals(30, input.getPointer().x);
        input.update();
        assertFalse(input.isClicked());
        assertEquals(-500, input.getPointer().x);
    }
}
