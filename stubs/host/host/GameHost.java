// Stand-in for the device (the phone) that hosts the game (see the class comment).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.globals.AppGlobals;
import app.main.MainApp;
import app.menu.GameRenderer;
import core.GameContext;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;

/**
 * The device's part, a stand-in for the phone: it runs app.main.MainApp under Robolectric, feeds
 * the GameRenderer its 800x480 surface (a FakeGL) and its frames, sends touches to the GL view as
 * MotionEvents and Back as a key, and fills the text prompt. The driver and the job tests share it.
 * Run it inside a Robolectric test method with @Config(qualifiers = GameHost.SCREEN).
 */
public class GameHost {
    public static final String SCREEN = "w800dp-h480dp-land-mdpi";
    public static final String[] SCREEN_NAMES = {"none", "title menu", "campaign map", "battle", "tutorial", "options", "high scores", "credits"};
    public static final File ASSETS = new File("src/main/assets");

    public final MainApp app;
    public final GameContext game;
    public final FakeGL fake = new FakeGL();
    private final GameRenderer renderer;
    private final Thread mainThread = Thread.currentThread();
    /** Set when the licence check's message -1 arrived from its own thread. */
    public volatile boolean licenceQuit;

    /** Settings such as server_host=127.0.0.1 server_port=8099 highscore_url=... go in before the start. */
    public GameHost(String... settings) throws Exception {
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        for (String setting : settings) {
            String[] kv = setting.split("=", 2);
            if (kv[0].equals("server_port")) {
                prefs.putInt(kv[0], Integer.parseInt(kv[1]));
            } else {
                prefs.putString(kv[0], kv[1]);
            }
        }
        prefs.commit();
        ActivityController<MainApp> controller = Robolectric.buildActivity(MainApp.class).create();
        app = controller.get();
        game = app.getGame();
        renderer = app.getRenderer();
        // The same handler as the app's, but it tells the licence verdict from the Quit button.
        // A verdict from an earlier game in this JVM (an earlier test) was meant for that game:
        // it is dropped, also when it reached the app's own handler while the activity was made.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        Handler created = AppGlobals.mainHandler;
        AppGlobals.mainHandler = new Handler(Looper.getMainLooper(), app) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                if (msg.what == -1 && Thread.currentThread() != mainThread) {
                    if (before.contains(Thread.currentThread())) {
                        return false;
                    }
                    licenceQuit = true;
                }
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        created.removeMessages(-1);
        controller.start().postCreate(null).resume().visible();
        // The renderer is called on the caller's thread, where a GLSurfaceView calls it on a GL
        // thread of its own. The surface is created once and stays 800x480.
        renderer.onSurfaceCreated(fake.gl, null);
        renderer.onSurfaceChanged(fake.gl, 800, 480);
        fake.loadFont(new String(Files.readAllBytes(new File(ASSETS, "gfx/font_atlas_coords.xml").toPath()), "UTF-8"));
    }

    /** Runs n frames and the main thread's messages; returns what the last frame drew. */
    public List<String> frames(int n) {
        // Frames run only when asked, one after another with the main looper idled between them,
        // not at the display's rate.
        for (int i = 0; i < n && !app.isFinishing(); i++) {
            fake.drawn.clear();
            renderer.onDrawFrame(fake.gl);
            shadowOf(Looper.getMainLooper()).idle();
        }
        nameTextures();
        return fake.describe();
    }

    // Names each texture after the image the game loaded into it (ImageLoader keeps them by path).
    @SuppressWarnings("unchecked")
    private void nameTextures() {
        try {
            Field cache = ImageLoader.class.getDeclaredField("cache");
            cache.setAccessible(true);
            for (Map.Entry<String, GlyphQuad> e : ((Map<String, GlyphQuad>) cache.get(game.getImageLoader())).entrySet()) {
                fake.name(e.getValue().getTextureId(), e.getKey());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public int screen() {
        return game.getSession().getScreen();
    }

    public boolean ended() {
        return app.isFinishing();
    }

    /** Starts a new offline game as a person does (Play, Offline, New game, Easy, Start) and runs until the map has faded in. */
    public void newGame() {
        for (String name : new String[] {"play_button", "offline_button", "new_game_button", "easy_button", "colour", "play_button"}) {
            String path = "gfx/title_screen/" + name + ".png";
            for (int i = 0; i < 90 && (!frames(1).contains(path) || game.getSession().getState() != 0); i++) {
            }
            if (fake.find(path) == null) {
                throw new IllegalStateException(path + " is not drawn");
            }
            if (!name.equals("colour")) {
                tap(path);
            }
        }
        for (int i = 0; i < 120 && (screen() != 2 || game.getSession().getState() != 0); i++) {
            frames(1);
        }
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** Taps the middle of the last drawn image with this path, or of the text run that holds it. */
    public boolean tap(String drawn) {
        FakeGL.Quad q = fake.find(drawn);
        if (q == null) {
            return false;
        }
        tap((int) q.centreX(), (int) q.centreY());
        return true;
    }

    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    public void back() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(2);
    }

    /** Types into the open text prompt and presses OK; false when no prompt is open. */
    public boolean type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        frames(2);
        return true;
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Each event gets a down time equal to its own time, where a real gesture keeps the time
        // of its first ACTION_DOWN.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        app.getGlView().dispatchTouchEvent(e);
        e.recycle();
    }
}
