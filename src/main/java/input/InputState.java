/*
 * Keeps touch events in pending fields under the object's lock and publishes them only inside
 * update(), to the shared PointerState and the clicked flag. getPointer and isClicked are not
 * synchronized; they return values that only update() changes.
 */
package input;

/**
 * Touches arrive from the main thread at any time; update() turns them into one frame's input,
 * once per frame on the GL thread. A new touch is clicked for exactly one frame. After a release
 * the pointer keeps the release point, not pressed, for one frame, then goes to -500.
 */
public class InputState {
    private final PointerState pointer = new PointerState();
    private boolean clicked;

    private int touchX = -500;
    private int touchY = -500;
    private boolean down;
    private boolean pendingClick;
    private boolean pendingRelease;

    public PointerState getPointer() {
        return pointer;
    }

    public boolean isClicked() {
        return clicked;
    }

    public synchronized void touchDown(int x, int y) {
        touchX = x;
        touchY = y;
        down = true;
        pendingClick = true;
    }

    public synchronized void touchMove(int x, int y) {
        // A move is ignored unless a touch is down, so a stray move after a release cannot shift
        // the held release point.
        if (down) {
            touchX = x;
            touchY = y;
        }
    }

    public synchronized void touchUp(int x, int y) {
        touchX = x;
        touchY = y;
        down = false;
        pendingRelease = true;
    }

    public synchronized void update() {
        clicked = pendingClick;
        pendingClick = false;
        // A quick tap whose down and up both arrive between two updates still shows in one frame:
        // clicked from pendingClick, and the release point from pendingRelease with pressed false.
        if (down || pendingRelease) {
            pointer.x = touchX;
            pointer.y = touchY;
        } else {
            pointer.x = -500;
            pointer.y = -500;
        }
        pointer.pressed = down;
        // On the release frame dragY is already -500, while x and y still hold the release point.
        pointer.dragY = down ? touchY : -500;
        pendingRelease = false;
    }
}
