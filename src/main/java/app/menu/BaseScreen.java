/*
 * Abstract base for the app's screens, holding the shared services each screen reads from
 * GameContext, plus helpers for drawing buttons, ending a frame and running a looping background
 * battle. The constructor copies the session, settings, camera and scale, and when asked for a
 * battle it also pulls the image, font, audio and campaign services and makes sure a Battle exists
 * in the context. GameRenderer calls update, then draw, then drawFade on the current screen each
 * frame, and calls onEnter when it switches to it. updateBattle and startBattle together keep a
 * demo battle cycling: startBattle builds two random armies, and updateBattle steps the phases and
 * calls startBattle again once one side is beaten.
 */
package app.menu;

import java.text.NumberFormat;

import javax.microedition.khronos.opengles.GL10;

import audio.SoundPlayer;
import battle.Army;
import battle.Battle;
import core.GameContext;
import dialog.Button;
import game.particles.Box;
import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.ImageLoader;
import game.particles.Rect2;
import game.particles.ScreenFill;
import gamestate.Campaign;
import gamestate.Combatant;
import gamestate.DefaultConfig;
import session.GameSession;
import session.GameSettings;
import unit.UnitStats;
import wargame.Localizer;
import wargame.RandomUtil;

public abstract class BaseScreen {
    /**
     * Only the frame images of these three buttons are used, as backgrounds under another button's
     * own image in the draw helpers.
     */
    protected final Button buttonNormal;
    private final Button buttonSmall;
    private final Button buttonTiny;
    protected Battle battle;
    protected Canvas camera;
    protected Campaign campaign;
    protected GameContext game;
    protected GameSession gameState;
    protected GameSettings settings;
    protected int mode;
    protected NumberFormat numberFormat;
    protected final float scaleX;
    protected final float scaleY;
    protected SoundPlayer soundPlayer;
    protected Rect2 textBox;
    protected FontRenderer fonts;
    protected Localizer localizer;
    protected ImageLoader sprites;
    /**
     * Written by GameRenderer each frame before draw, holding the frame count of the last full
     * one-second window.
     */
    public long framesPerSecond;

    /**
     * When withBattle is false, sprites, fonts, battle and campaign stay null, and that null sprites
     * loader is still passed to the three Button constructors.
     */
    public BaseScreen(GameContext game, Canvas camera, float scaleX, float scaleY, boolean withBattle) {
        this.game = game;
        this.gameState = game.getSession();
        this.settings = game.getSettings();
        this.camera = camera;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.textBox = new Rect2();
        if (withBattle) {
            this.sprites = game.getImageLoader();
            this.fonts = game.getFontRenderer();
            this.numberFormat = NumberFormat.getInstance();
            // Formatted numbers keep at most one decimal place, so 3.14 shows as "3.1".
            this.numberFormat.setMaximumFractionDigits(1);
            this.localizer = game.getLocalizer();
            this.soundPlayer = game.getAudio();
            this.battle = game.getBattle();
            // With no battle in the context yet, a quick-start Battle is created and stored back,
            // so every later screen that asks the context gets this same instance.
            if (this.battle == null) {
                Battle newBattle = new Battle(game);
                this.battle = newBattle;
                newBattle.quickStart = true;
                game.setBattle(newBattle);
            }
            this.campaign = game.getCampaign();
        }
        this.buttonNormal = new Button("gfx/dialog_box/button.png", "gfx/dialog_box/button_disabled.png", this.sprites);
        this.buttonSmall = new Button("gfx/title_screen/small_button.png", "gfx/title_screen/small_button_disabled.png", this.sprites);
        this.buttonTiny = new Button("gfx/dialog_box/tiny_button.png", "gfx/dialog_box/tiny_button_disabled.png", this.sprites);
    }

    public abstract void update();

    // Advances the background battle: phase 1 -> 2 -> 3, then restarts once a side is defeated.
    protected void updateBattle() {
        this.gameState.update();
        // The particle system is updated at the end of every call, whatever the phase.
        this.battle.tick();
        Battle current = this.battle;
        int i = current.phase;
        if (i != 1) {
            if (i != 2) {
                if (i == 3) {
                    current.updateUnits();
                    this.battle.updateProjectiles();
                    this.battle.sumHealth(false);
                    Battle active = this.battle;
                    // The timer set to 180 on entering phase 3 is only counted down on ticks where
                    // a side has no health left and no projectiles are in flight. Because of
                    // short-circuiting, the restart comes after 180 such ticks.
                    if ((active.leftHealth <= 0 || active.rightHealth <= 0) && !active.hasProjectiles() && --this.battle.timer <= 0) {
                        startBattle();
                    }
                }
            } else if (--current.timer <= 0) {
                current.timer = 180;
                current.phase = 3;
            }
        } else if (--current.timer <= 0) {
            current.phase = 2;
            current.timer = 60;
        }
        this.game.getParticleSystem().update();
    }

    protected void drawButton(Button button) {
        // A pressed button gets the disabled frame behind it. The button's own image is drawn last
        // so it sits on top of either frame.
        if (button.pressed) {
            this.camera.draw(this.buttonNormal.disabledImage, button.x, button.y);
        } else {
            this.camera.draw(this.buttonNormal.image, button.x, button.y);
        }
        this.camera.draw(button.image, button.x, button.y);
    }

    protected void drawSmallButton(Button button) {
        if (button.pressed) {
            this.camera.draw(this.buttonSmall.disabledImage, button.x, button.y);
        } else {
            this.camera.draw(this.buttonSmall.image, button.x, button.y);
        }
        this.camera.draw(button.image, button.x, button.y);
    }

    protected void drawFade(GL10 gl) {
        // Queued text is flushed first, so it is drawn beneath the fill and the session overlay.
        this.fonts.flushQueue();
        Box box = this.gameState.getFadeColor();
        if (!box.getEnabled()) {
            // The fill covers the full 800x480 area and passes the box's four values to
            // ScreenFill. It is only drawn when the box reports not enabled.
            ScreenFill.fill(0, 0, 800, 480, box.x, box.y, box.width, box.height, this.camera);
        }
        this.gameState.draw(this.camera);
        this.fonts.flushQueue();
        // The canvas must be flushed before end so the last queued draws reach GL. Texturing and
        // blending are then switched off for whatever GL work follows.
        this.camera.flush();
        this.camera.end();
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
    }

    protected void drawTinyButton(Button button) {
        if (button.pressed) {
            this.camera.draw(this.buttonTiny.disabledImage, button.x, button.y);
        } else {
            this.camera.draw(this.buttonTiny.image, button.x, button.y);
        }
        this.camera.draw(button.image, button.x, button.y);
    }

    protected void startBattle() {
        DefaultConfig context = this.game.getDefaultConfig();
        Combatant left = new Combatant(this.game);
        Combatant right = new Combatant(this.game);
        left.load(context.normalPlayer);
        right.load(context.normalPlayer);
        // Both sides load the same player config and base unit stats, so only colour and unit
        // counts differ between them.
        UnitStats.copy(left.unitStats, context.unitStats);
        UnitStats.copy(right.unitStats, context.unitStats);
        left.colour = RandomUtil.nextInt(11);
        left.unitCounts[0] = RandomUtil.nextIntInRange(1, 5);
        left.unitCounts[1] = RandomUtil.nextIntInRange(1, 5);
        left.unitCounts[2] = RandomUtil.nextIntInRange(0, 1);
        left.unitCounts[3] = RandomUtil.nextIntInRange(0, 1);
        // Right starts equal to left, so the loop always rerolls at least once and only exits on a
        // colour different from left's.
        right.colour = left.colour;
        while (right.colour == left.colour) {
            right.colour = RandomUtil.nextInt(11);
        }
        right.unitCounts[0] = RandomUtil.nextIntInRange(1, 5);
        right.unitCounts[1] = RandomUtil.nextIntInRange(1, 5);
        right.unitCounts[2] = RandomUtil.nextIntInRange(0, 1);
        right.unitCounts[3] = RandomUtil.nextIntInRange(0, 1);
        // inProgress is cleared before start is called. The current time is passed as the fourth
        // argument, so each restart differs.
        this.battle.inProgress = false;
        this.battle.start(null, new Army(left), new Army(right), System.currentTimeMillis(), 2, false);
        // Particles from the previous battle are cleared so they do not carry over into the new
        // one.
        this.game.getParticleSystem().clear();
    }

    protected void drawBattle() {
        this.battle.render(this.camera);
    }

    public abstract void onEnter();

    public abstract void draw(GL10 gl);
}
