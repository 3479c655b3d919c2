/*
 * Wraps one private SharedPreferences file with typed getters and setters, each with its own
 * default for a missing key. Setters use apply(), which updates the in-memory values at once and
 * writes to disk in the background. The login fields are plain volatile fields, so they start at 0
 * on each run and are never stored.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Persistent settings in the "settings" preferences, plus the sign-in state of this run.
 */
public class GameSettings {
    private final SharedPreferences prefs;
    private final String appId;
    private volatile int loginStatus;
    private volatile int loginError;

    public GameSettings(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.appId = context.getPackageName();
        // The id the game server knows this player by is made once and then kept.
        if (!prefs.contains("player_id")) {
            prefs.edit().putString("player_id", UUID.randomUUID().toString()).apply();
        }
    }

    public String getPlayerId() {
        // Null only if the key is removed after construction, since the constructor always stores
        // one.
        return prefs.getString("player_id", null);
    }

    public String getPlayerName() {
        return prefs.getString("player_name", "PLAYER");
    }

    public void setPlayerName(String name) {
        prefs.edit().putString("player_name", name).apply();
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean("sound", true);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean("sound", enabled).apply();
    }

    public boolean isResumePending() {
        return prefs.getBoolean("resume_pending", false);
    }

    public void setResumePending(boolean pending) {
        prefs.edit().putBoolean("resume_pending", pending).apply();
    }

    public boolean hasSeenIntro() {
        return prefs.getBoolean("seen_intro", false);
    }

    public void setSeenIntro(boolean seen) {
        prefs.edit().putBoolean("seen_intro", seen).apply();
    }

    public String getAppId() {
        return appId;
    }

    public String getServerHost() {
        return prefs.getString("server_host", "gameserver.example");
    }

    public int getServerPort() {
        return prefs.getInt("server_port", 8099);
    }

    // Null means the high-score server built into ServerApi.
    public String getHighScoreUrl() {
        return prefs.getString("highscore_url", null);
    }

    // 0 signed out, 1 signed in, 2 failed (see getLoginError).
    public int getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(int status) {
        this.loginStatus = status;
    }

    public int getLoginError() {
        return loginError;
    }

    public void setLoginError(int error) {
        this.loginError = error;
    }
}
