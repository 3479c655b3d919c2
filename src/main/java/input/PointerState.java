/*
 * Plain mutable fields that InputState.update() writes each frame; nothing here copies or guards
 * them.
 */
package input;

/**
 * One frame's pointer sample in 800x480 design units. x and y are -500 when there is no touch;
 * dragY is y while the finger is down, else -500.
 */
public class PointerState {
    public int x = -500;
    public int y = -500;
    public boolean pressed;
    public int dragY = -500;
}
