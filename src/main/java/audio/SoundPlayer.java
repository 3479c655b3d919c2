/*
 * Plays game audio. Short effects are loaded lazily into a SoundPool and cached by path, while a
 * single MediaPlayer plays one track at a time and is replaced on every start. Every public method
 * is synchronized on the instance, and the completion listener locks it too, so the music field
 * and the cache change on one thread at a time. canPlay combines the active flag with the sound
 * setting and gates both effects and music, and setActive pauses or restarts the current track.
 */
package audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

import session.GameSettings;

/**
 * Sound effects through a SoundPool and one music track through a MediaPlayer, both from asset
 * files. Nothing plays while the sound setting is off or while the app is paused.
 */
public class SoundPlayer {
    private static final String NORMAL_THEME = "sound/music_normal.ogg";
    private static final String SPECIAL_THEME = "sound/music_special.ogg";
    private static final String VICTORY_MUSIC = "sound/music_victory.ogg";
    private static final String DEFEAT_MUSIC = "sound/music_defeat.ogg";

    private final Context context;
    private final GameSettings settings;
    private final SoundPool pool;
    // Asset path to SoundPool id; 0 for a file that could not be loaded.
    private final Map<String, Integer> soundIds = new HashMap<>();
    private MediaPlayer music;
    /**
     * This is the theme that playMusic and setMusicEnabled restart; victory and defeat tracks
     * never replace it.
     */
    private String theme = NORMAL_THEME;
    private boolean active = true;

    public SoundPlayer(Context context, GameSettings settings) {
        this.context = context;
        this.settings = settings;
        this.pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        // A sound is played as soon as its first load completes.
        this.pool.setOnLoadCompleteListener((soundPool, id, status) -> {
            // Status 0 means the load succeeded, so the first request for a path is heard once its
            // load completes rather than when play is called.
            if (status == 0 && canPlay()) {
                soundPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        });
    }

    private boolean canPlay() {
        return active && settings.isSoundEnabled();
    }

    // A sound effect.
    public synchronized void play(String assetPath) {
        if (!canPlay()) {
            return;
        }
        Integer id = soundIds.get(assetPath);
        // A cached 0 also takes this branch, so a path that failed once is never opened again.
        if (id != null) {
            pool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
            return;
        }
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            // pool.load returns its id at once and loads in the background; the listener set in
            // the constructor plays it when ready.
            soundIds.put(assetPath, pool.load(fd, 1));
        } catch (Exception e) {
            soundIds.put(assetPath, 0);
        }
    }

    // Plays the current theme (normal or special).
    public synchronized void playMusic(boolean loop) {
        startMusic(theme, loop);
    }

    public synchronized void stopMusic() {
        if (music != null) {
            music.release();
            music = null;
        }
    }

    public synchronized void playNormalTheme() {
        theme = NORMAL_THEME;
        startMusic(theme, true);
    }

    public synchronized void playSpecialTheme() {
        theme = SPECIAL_THEME;
        startMusic(theme, true);
    }

    public synchronized void playVictoryMusic() {
        startMusic(VICTORY_MUSIC, false);
    }

    public synchronized void playDefeatMusic() {
        startMusic(DEFEAT_MUSIC, false);
    }

    // Off while the app is paused: the music pauses and resumes with it.
    public synchronized void setActive(boolean active) {
        this.active = active;
        if (music == null) {
            return;
        }
        // Turning sound off in the settings also pauses the track here, and a paused track
        // restarts only when both active and the setting allow it.
        if (!canPlay()) {
            music.pause();
        } else if (!music.isPlaying()) {
            music.start();
        }
    }

    public synchronized void setMusicEnabled(boolean enabled) {
        if (enabled) {
            playMusic(true);
        } else {
            stopMusic();
        }
    }

    private void startMusic(String assetPath, boolean loop) {
        // Releasing first keeps at most one MediaPlayer alive, even when canPlay then blocks the
        // new track.
        stopMusic();
        if (!canPlay()) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setLooping(loop);
            // A finished track is let go, so resuming the app does not play it again.
            player.setOnCompletionListener(done -> {
                synchronized (this) {
                    // Comparing against the current player means a track that was already replaced
                    // cannot release its successor.
                    if (music == done) {
                        stopMusic();
                    }
                }
            });
            player.prepare();
            player.start();
            music = player;
        } catch (Exception e) {
            // On failure the new player is released and music stays null, because stopMusic
            // already cleared it.
            player.release();
        }
    }
}
