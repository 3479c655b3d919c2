/*
 * Implemented by whatever passes itself to GameSession.startFade; the id tells it which of its
 * fades ended.
 */
package session;

/**
 * Told by GameSession when a fade it was given has ended.
 */
public interface Screen {
    void onFadeComplete(int callbackId);
}
