/*
 * Drives the whole game as the GLSurfaceView renderer. onSurfaceCreated sets fixed GL state. The
 * first onSurfaceChanged sets a pixel-aligned projection and then builds every service and screen
 * into the shared GameContext. After that, onDrawFrame runs each frame: it caps the rate at about
 * one frame per 16 ms, feeds input, and calls update, draw and drawFade on the current screen. It
 * also counts frames per second. The session's screen id is the only switch signal: when a frame's
 * update changes it, the matching screen becomes current and its onEnter runs.
 */
package app.menu;

import android.opengl.GLSurfaceView;
import android.util.Base64;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.json.JSONException;

import app.globals.AppGlobals;
import app.map.ShopConfig;
import core.GameContext;
import core.GlState;
import core.SpriteBatcher;
import dialog.MessageDialog;
import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.ImageLoader;
import game.particles.ParticleSystem;
import game.particles.RenderQueue;
import game.particles.TextureLoader;
import gamestate.Campaign;
import gamestate.DefaultConfig;
import session.GameSession;
import session.GameSettings;
import unit.AnimationCache;
import unit.UnitStatsLoader;
import wargame.RandomUtil;

public class GameRenderer implements GLSurfaceView.Renderer {
    private BaseScreen battleScreen;
    private BaseScreen currentScreen;
    private final float scaleY;
    private final float scaleX;
    private BaseScreen highScoreScreen;
    private BaseScreen campaignMapScreen;
    private final GameContext game;
    private long fpsWindowStart;
    private long framesPerSecond;
    private long frameCount;
    /**
     * Stays true until initGame succeeds. While true, onDrawFrame does nothing beyond the
     * frame-rate sleep.
     */
    private boolean firstFrame;
    private BaseScreen optionsScreen;
    private BaseScreen tutorialScreen;
    private BaseScreen titleMenuScreen;
    private Canvas canvas;
    private BaseScreen creditsScreen;
    /**
     * Time the last frame's work began, used by the 16 ms limiter.
     */
    private long lastFrameTime;

    public GameRenderer(GameContext game, float scaleX, float scaleY) {
        this.game = game;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.firstFrame = true;
    }

    private void initGame(GL10 gl) throws IOException, JSONException {
        GL11 gl11 = (GL11) gl;
        // Construction order matters. GlState and the texture loader feed ImageLoader, the canvas
        // feeds FontRenderer, and the animation cache and render queue feed ParticleSystem.
        TextureLoader textureLoader = new TextureLoader(gl11);
        this.game.setTextureLoader(textureLoader);
        GlState glState = new GlState(this.game.getAppContext(), gl11);
        this.game.setGlState(glState);
        ImageLoader imageLoader = new ImageLoader(this.game.getAppContext(), glState, textureLoader, this.game.getLocalizer());
        this.game.setImageLoader(imageLoader);
        SpriteBatcher spriteBatcher = new SpriteBatcher(imageLoader);
        this.game.setSpriteBatcher(spriteBatcher);
        this.canvas = new Canvas(1024, gl11);
        FontRenderer fontRenderer = new FontRenderer(this.canvas);
        fontRenderer.loadFont(textureLoader, this.game.getAppContext()::getAssets);
        this.game.setFontRenderer(fontRenderer);
        MessageDialog messageDialog = new MessageDialog(this.game);
        this.game.setMessageDialog(messageDialog);
        DefaultConfig defaultConfig = new DefaultConfig(this.game.getAssets());
        this.game.setDefaultConfig(defaultConfig);
        AnimationCache animCache = new AnimationCache(this.game.getAssets(), this.game.getImageLoader());
        UnitStatsLoader unitStatsLoader = new UnitStatsLoader(animCache, this.game.getImageLoader());
        this.game.setUnitStatsLoader(unitStatsLoader);
        RenderQueue renderQueue = new RenderQueue();
        this.game.setRenderQueue(renderQueue);
        ParticleSystem particleSystem = new ParticleSystem(animCache, renderQueue);
        this.game.setParticleSystem(particleSystem);
        Campaign campaign = new Campaign(this.game);
        this.game.setCampaign(campaign);
        ShopConfig shopConfig = new ShopConfig(this.game.getAssets());
        this.game.setShopConfig(shopConfig);
        // Screens are built only after every service, the campaign and the default config are
        // stored in the context, because BaseScreen's constructor reads them from there.
        this.titleMenuScreen = new TitleMenuScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        this.optionsScreen = new OptionsScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        this.campaignMapScreen = new CampaignMapScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        this.battleScreen = new PlayScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        this.tutorialScreen = new TutorialScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        this.highScoreScreen = new HighScoreScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        this.creditsScreen = new CreditsScreen(this.game, this.canvas, this.scaleX, this.scaleY);
        GameSettings settings = this.game.getSettings();
        // A pending resume opens tutorialScreen directly without setting a session screen id. The flag
        // is cleared so the resume only happens once.
        if (settings.isResumePending()) {
            this.currentScreen = this.tutorialScreen;
            settings.setResumePending(false);
        } else {
            this.currentScreen = this.titleMenuScreen;
            this.game.getSession().setScreen(1);
        }
        // onEnter is called once here because onDrawFrame only calls it when the screen id
        // changes.
        this.currentScreen.onEnter();
        this.frameCount = 0;
        this.fpsWindowStart = System.currentTimeMillis();
        // Starts the first one-second fps window and the limiter's reference time.
        this.lastFrameTime = System.currentTimeMillis();
        scheduleDelayedMessage();
    }

    // When the app id differs from the expected one and the verifier reports 1,
    // sends message -1 to the main handler after a random 8-30 second delay.
    private void scheduleDelayedMessage() {
        byte[] expectedId = Base64.decode("Y29tLnBhcmFsbGVscmVhbGl0aWVzLndhcmdhbWU=", 0);
        if (!this.game.getSettings().getAppId().equals(new String(expectedId)) && this.game.getVerifier().check(this.game.getSettings().getAppId()) == 1) {
            new Thread() {
                @Override
                public void run() {
                    // nextIntInRange(8, 30) is scaled to milliseconds, so a draw of 12 gives a
                    // 12000 ms sleep. An interrupt only ends the sleep early, and the message is
                    // still sent.
                    int delay = RandomUtil.nextIntInRange(8, 30) * 1000;
                    try {
                        Thread.sleep((long) delay);
                    } catch (InterruptedException e) {
                    }
                    AppGlobals.mainHandler.sendEmptyMessage(-1);
                }
            }.start();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        // lastFrameTime is taken after the sleep, so elapsed covers only the previous frame's
        // work. If that work took 10 ms, this sleeps 6 ms. Before init, lastFrameTime is 0, so no
        // sleep happens.
        long elapsed = now - this.lastFrameTime;
        if (elapsed < 16) {
            try {
                Thread.sleep(16 - elapsed);
            } catch (InterruptedException e) {
            }
        }
        if (!this.firstFrame) {
            this.lastFrameTime = System.currentTimeMillis();
            GameSession session = this.game.getSession();
            // The screen id is captured before input and update, so a change made during update
            // can be detected below.
            int mode = session.getScreen();
            // Touches that arrived since the last frame become this frame's input.
            this.game.getInput().update();
            this.currentScreen.update();
            this.currentScreen.framesPerSecond = this.framesPerSecond;
            // When update has switched the screen id, the old screen skips its draw, but drawFade
            // still runs below to finish the frame.
            if (session.getScreen() == mode) {
                this.currentScreen.draw(gl);
            }
            this.currentScreen.drawFade(gl);
            this.frameCount++;
            // Once a second has passed, the frames counted in it become the rate. For example, 58
            // frames over 1003 ms give 58.
            if (System.currentTimeMillis() - this.fpsWindowStart >= 1000) {
                this.framesPerSecond = this.frameCount;
                this.frameCount = 0;
                this.fpsWindowStart = System.currentTimeMillis();
            }
            if (session.getScreen() != mode) {
                // An id outside 1 to 7 leaves the current screen unchanged, yet onEnter is still
                // called on it.
                switch (session.getScreen()) {
                    case 1:
                        this.currentScreen = this.titleMenuScreen;
                        break;
                    case 2:
                        this.currentScreen = this.campaignMapScreen;
                        break;
                    case 3:
                        this.currentScreen = this.battleScreen;
                        break;
                    case 4:
                        this.currentScreen = this.tutorialScreen;
                        break;
                    case 5:
                        this.currentScreen = this.optionsScreen;
                        break;
                    case 6:
                        this.currentScreen = this.highScoreScreen;
                        break;
                    case 7:
                        this.currentScreen = this.creditsScreen;
                        break;
                }
                this.currentScreen.onEnter();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top is 0 and bottom is height, so y grows downward and one unit is one pixel before the
        // screens apply their own scale.
        gl.glOrthof(0.0f, width, height, 0.0f, 1.0f, -1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Holds the session's monitor while the game is built, so other code synchronizing on the
        // same session waits for initialization.
        synchronized (this.game.getSession()) {
            if (this.firstFrame) {
                try {
                    initGame(gl);
                    this.firstFrame = false;
                } catch (Exception e) {
                    // If initGame throws, firstFrame stays true and the error is rethrown
                    // unchecked on the GL thread.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Sets a dark clear colour and depth testing with LEQUAL. Clearing itself happens in the
        // screens' draw methods.
        gl.glClearColor(0.1f, 0.1f, 0.1f, 0.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
}
