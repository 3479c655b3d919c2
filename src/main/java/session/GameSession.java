/*
 * Holds state shared across screens and frames. The main thread writes the volatile flags (Back,
 * pause, exit, waiting, input lock, text entry, private game name) and the per-frame loop reads
 * them. update() must run once per frame, to turn a Back press into a one-frame flag and to step
 * the single fade. A fade is started by startFade, its colour is read through getFadeColor, and it
 * ends by calling the given Screen with its id.
 */
package session;

import battle.Battle;
import game.particles.Box;
import game.particles.Canvas;

/**
 * The running session: the screen id, the one fade slot, the per-frame flags the main thread sets,
 * and the values chosen in the menus.
 */
public class GameSession {
    // A fade takes 20 frames.
    private static final float FADE_STEP = 0.05f;

    // x, y and width are the fill's r, g and b (black); height is its alpha, 0 while idle.
    private final Box fadeColor = new Box();
    /**
     * Zero while idle, otherwise the dir given to startFade; update() uses it to pick the sign of
     * each step.
     */
    private int fadeState;
    private Screen fadeCallback;
    private int fadeCallbackId;

    /**
     * volatile so that a write on one thread is seen by the next read on another; the same holds
     * for the volatile fields below.
     */
    private volatile int screen;
    private volatile boolean pendingBack;
    /**
     * Not volatile: only update() writes it, and it holds the latched Back for the whole frame.
     */
    private boolean backPressed;
    private volatile boolean paused;
    private volatile boolean pendingExit;
    private volatile boolean waiting;
    private volatile boolean inputLocked;
    private volatile int editMode;
    private volatile String privateGameName = "";

    /**
     * Set for a new game or from a loaded save through resumeBattle; both only store the
     * reference.
     */
    private Battle currentBattle;
    private boolean battleFinished;
    private int difficulty = 1;
    // The menus only disable their arrows after a step, so these start inside their ranges.
    private int opponentCount = 3;
    private int playerColour = 1;
    private int playerCount = 4;
    private int gameType;

    /**
     * dir 1 fades to black, 2 fades in from black. A new fade replaces the running one, whose
     * callback is dropped. The flag is accepted for the callers and has no effect.
     */
    public void startFade(int dir, Screen callback, int callbackId, boolean flag) {
        fadeState = dir;
        fadeCallback = callback;
        fadeCallbackId = callbackId;
        // Only a fade-in resets the alpha. A fade to black starts from the current alpha: from 0
        // it takes the full 20 steps, but right after another fade-out it is already 1 and
        // finishes on the next update.
        if (dir == 2) {
            fadeColor.height = 1.0f;
        }
    }

    // The fade state: 0 when no fade runs, else the running direction.
    public int getState() {
        return fadeState;
    }

    public Box getFadeColor() {
        return fadeColor;
    }

    /**
     * Draws nothing; the fade colour is only made available through getFadeColor.
     */
    public void draw(Canvas canvas) {
    }

    /**
     * Once per frame: latches Back for this frame and advances the fade. A finished fade is
     * cleared before its callback runs, because callbacks start new fades.
     */
    public void update() {
        // Two presses between the same pair of updates merge into a single frame's Back.
        backPressed = pendingBack;
        pendingBack = false;
        if (fadeState == 0) {
            return;
        }
        // Example: fading out from 0 gives 0.05, then 0.10 and so on. The frame whose sum reaches
        // 1.0, or for a fade-in reaches 0, falls through to finish.
        float alpha = fadeColor.height + (fadeState == 1 ? FADE_STEP : -FADE_STEP);
        if (alpha > 0.0f && alpha < 1.0f) {
            fadeColor.height = alpha;
            return;
        }
        // Clamps to the end value. After a fade-out the fill stays fully opaque, with fadeState 0,
        // until a fade-in starts.
        fadeColor.height = fadeState == 1 ? 1.0f : 0.0f;
        // The callback is kept in a local because the field is cleared next. The id is still read
        // from its field, which nothing changes before the call.
        Screen callback = fadeCallback;
        fadeState = 0;
        fadeCallback = null;
        if (callback != null) {
            callback.onFadeComplete(fadeCallbackId);
        }
    }

    public int getScreen() {
        return screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
    }

    // Main thread: the Back key. It shows for one frame from the next update().
    public void setBackPressed() {
        pendingBack = true;
    }

    public boolean isBackPressed() {
        return backPressed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPendingExit() {
        return pendingExit;
    }

    public void setPendingExit(boolean pendingExit) {
        this.pendingExit = pendingExit;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean isInputLocked() {
        return inputLocked;
    }

    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;
    }

    // 1 while the main thread's text entry is open.
    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    // The private game name typed for creating or joining, not the player's own name.
    public String getPrivateGameName() {
        return privateGameName;
    }

    public void setPrivateGameName(String privateGameName) {
        this.privateGameName = privateGameName;
    }

    public Battle getCurrentBattle() {
        return currentBattle;
    }

    public void setCurrentBattle(Battle battle) {
        this.currentBattle = battle;
    }

    // A loaded save has the player's battle in progress.
    public void resumeBattle(Battle battle) {
        // Only stores the battle, like setCurrentBattle; unlike startBattle it leaves
        // battleFinished and inputLocked as they are.
        this.currentBattle = battle;
    }

    public void setBattleFinished(boolean battleFinished) {
        this.battleFinished = battleFinished;
    }

    // A game starts: clears what the last one left.
    public void startBattle() {
        battleFinished = false;
        // Clears the lock so a new game does not start with inputLocked left set by the last one.
        inputLocked = false;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    // The number of opponents.
    public int getOpponentCount() {
        return opponentCount;
    }

    public void setOpponentCount(int opponentCount) {
        this.opponentCount = opponentCount;
    }

    // The player's colour.
    public int getPlayerColour() {
        return playerColour;
    }

    public void setPlayerColour(int playerColour) {
        this.playerColour = playerColour;
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
    }

    // 0 offline, 1 online.
    public int getGameType() {
        return gameType;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }
}
