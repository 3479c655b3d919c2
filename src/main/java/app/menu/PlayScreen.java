/*
 * Shows the battle being fought within the campaign. onEnter takes the session's current battle
 * and starts the special music theme for an HQ territory or the normal one otherwise. Each
 * unpaused update turns the current pointer and back-button state into one event and hands it to
 * the campaign, which advances the battle. draw clears the frame and renders the battle captured
 * at entry, not the inherited battle field.
 */
package app.menu;

import javax.microedition.khronos.opengles.GL10;

import battle.Battle;
import core.GameContext;
import dialog.PointerEvent;
import game.particles.Canvas;
import input.InputState;
import input.PointerState;

public class PlayScreen extends BaseScreen {
    /**
     * Captured in onEnter, so draw keeps rendering that battle even if the session's current
     * battle changes before the screen is entered again.
     */
    private Battle battle2;

    public PlayScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
        super(game, canvas, scaleX, scaleY, true);
    }

    @Override
    public void onEnter() {
        // Clears particles left over from the previous screen before the battle starts showing.
        this.game.getParticleSystem().clear();
        Battle battle = this.game.getSession().getCurrentBattle();
        this.battle2 = battle;
        if (battle.territory.hq) {
            this.game.getAudio().playSpecialTheme();
        } else {
            this.game.getAudio().playNormalTheme();
        }
    }

    @Override
    public void update() {
        InputState input = this.game.getInput();
        PointerState touch = input.getPointer();
        // Built fresh each frame from the pointer position, pressed state and click flag of this
        // frame's input.
        PointerEvent event = new PointerEvent(touch.x, touch.y, touch.pressed, input.isClicked());
        boolean con = this.gameState.isBackPressed();
        // While paused, nothing advances, but draw still renders the battle's last state.
        if (!this.gameState.isPaused()) {
            this.gameState.update();
            // The campaign also advances the shown battle, once per frame, with this input.
            this.campaign.update(event, con);
            this.game.getParticleSystem().update();
        }
    }

    @Override
    public void draw(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // Scales the layout's coordinates to the surface. A z scale of 0 flattens depth.
        gl.glScalef(this.scaleX, this.scaleY, 0.0f);
        this.camera.reset();
        // The camera is reset and its offset zeroed so the battle draws from the screen origin.
        this.camera.setOffset(0, 0);
        this.battle2.render(this.camera);
    }
}
