/*
 * Hit-tests a frame's click against a button rectangle. Left and top edges are inside and right
 * and bottom edges outside, so a 100-wide button at x 0 takes x 0..99.
 */
package input;

import dialog.Button;
import dialog.PointerEvent;

public class InputUtil {
    /**
     * True for a new touch this frame inside the button. A pressed button counts as disabled. The
     * event is not consumed, so several buttons can be tested against it.
     */
    public static boolean isClicked(Button button, PointerEvent event) {
        return event.clicked && !button.pressed
                && event.x >= button.x && event.x < button.x + button.width
                && event.y >= button.y && event.y < button.y + button.height;
    }
}
