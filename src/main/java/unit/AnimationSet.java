/*
 * Names a pool entry and holds its four animations indexed by state.
 */
package unit;

public class AnimationSet {
    public String name;
    public AnimationFrames[] frames;
}
