/*
 * Fills AppGlobals before constructing the game, then hosts the game in a GLSurfaceView whose
 * renderer receives scale factors from screen pixels to an 800x480 design space. Touches are
 * rescaled into that space and passed to the game's input state, and Back becomes a flag on the
 * session. Pause and resume go to the session, audio and GL view in that order. Other threads post
 * integer messages to the main-thread handler, which finishes the activity, shows an advert, opens
 * a name prompt, or signs in or out.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import app.globals.AppGlobals;
import app.menu.GameRenderer;
import core.GameContext;
import input.InputState;
import local.wargame.R;
import session.GameSession;
import session.GameSettings;

/**
 * The launcher activity. It builds the game, shows it in a GL view, turns touches (in 800x480
 * design units) and Back into the game's input, and runs what the game asks of the main thread
 * through AppGlobals.mainHandler.
 */
public class MainApp extends Activity implements Handler.Callback {
    private GameContext game;
    private GLSurfaceView glView;
    private GameRenderer renderer;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.context = getApplicationContext();
        // Passing this activity as the callback routes every message posted through
        // AppGlobals.mainHandler, from any thread, to handleMessage on the main looper.
        AppGlobals.mainHandler = new Handler(Looper.getMainLooper(), this);
        game = new GameContext(getApplicationContext());
        // The game runs in landscape, so the longer side is the width.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Taking max and min yields landscape sizes even if the metrics arrive in portrait:
        // 1080x1920 gives width 1920 and height 1080.
        screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        // The renderer receives pixels per design unit; at 1920x1080 that is 2.4 horizontally and
        // 2.25 vertically.
        renderer = new GameRenderer(game, screenWidth / 800f, screenHeight / 480f);
        glView = new GLSurfaceView(this);
        glView.setRenderer(renderer);
        glView.setOnTouchListener((view, event) -> onTouch(event));
        setContentView(glView);
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public GameRenderer getRenderer() {
        return renderer;
    }

    public GameContext getGame() {
        return game;
    }

    private boolean onTouch(MotionEvent event) {
        // Before layout the view reports size 0, so the landscape screen size is used instead,
        // which keeps the divisions below away from zero.
        int width = glView.getWidth() > 0 ? glView.getWidth() : screenWidth;
        int height = glView.getHeight() > 0 ? glView.getHeight() : screenHeight;
        // Example: a touch at x 960 on a 1920-pixel-wide view maps to 960 * 800 / 1920 = 400
        // design units.
        int x = (int) (event.getX() * 800f / width);
        int y = (int) (event.getY() * 480f / height);
        InputState input = game.getInput();
        // Only the first pointer's coordinates are used, and actions such as ACTION_POINTER_DOWN
        // fall through without reaching the input.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                input.touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                input.touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                input.touchUp(x, y);
                break;
        }
        // Returning true for every event keeps the view receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and only recorded on the session; the current screen reads the flag in
        // its next update and decides what it means there.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            game.getSession().setBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        game.getSession().setBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        game.getSession().setPaused(true);
        game.getAudio().setActive(false);
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.getSession().setPaused(false);
        game.getAudio().setActive(true);
        glView.onResume();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // -1 and 10 both finish the activity: TitleMenuScreen posts -1 from its quit button and 10
        // after Back on its first page. Unknown codes are still reported as handled.
        switch (msg.what) {
            case -1:
            case 10:
                finish();
                break;
            case 4:
                game.getStoreService().showAdvert();
                break;
            case 8:
                showNamePrompt((String) msg.obj);
                break;
            case 11:
                game.getSignIn().signIn(game.getSettings());
                break;
            case 12:
                game.getSignIn().signOut(game.getSettings());
                break;
        }
        return true;
    }

    /**
     * Text entry for message 8: "0" is the player's own name, "1" and "2" the private game to
     * create or join. The name is stored before the edit mode goes back to 0, which the game
     * waits for. Cancel keeps the old name.
     */
    public AlertDialog showNamePrompt(final String which) {
        final GameSession session = game.getSession();
        final GameSettings settings = game.getSettings();
        // This flag chooses both the starting text and where OK stores the result, so any value
        // other than "0", including "1" and "2", edits the private game name.
        final boolean ownName = "0".equals(which);
        final EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setText(ownName ? settings.getPlayerName() : session.getPrivateGameName());
        return new AlertDialog.Builder(this)
                .setTitle(ownName ? R.string.player_name : R.string.private_game_name)
                .setView(edit)
                .setPositiveButton(R.string.ok, (dialog, button) -> {
                    String name = edit.getText().toString().trim();
                    // An empty private game name is stored as is, while an empty player name is
                    // ignored and the old one kept.
                    if (!ownName) {
                        session.setPrivateGameName(name);
                    } else if (name.length() > 0) {
                        settings.setPlayerName(name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(dialog -> session.setEditMode(0))
                .show();
    }
}
