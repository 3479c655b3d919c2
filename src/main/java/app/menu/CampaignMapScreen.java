/*
 * Campaign map screen. Each update passes the pointer and the Back flag to the campaign unless the
 * session is paused, and each draw clears the frame and renders the territory map in 800x480
 * design units.
 */
package app.menu;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import core.GameContext;
import input.InputState;
import input.PointerState;
import dialog.PointerEvent;
import game.particles.Canvas;

public class CampaignMapScreen extends BaseScreen {
	private final List<String> messages = new ArrayList<>();

	public CampaignMapScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
		super(game, canvas, scaleX, scaleY, true);
	}

	@Override
	public void update() {
		InputState input = game.getInput();
		final PointerState pointer = input.getPointer();
		// The pointer event is built before the pause check, so it is discarded on paused frames.
		PointerEvent e = new PointerEvent(pointer.x, pointer.y, pointer.pressed, input.isClicked());
		// While paused, the game state does not tick and the HUD gets no input.
		if (gameState.isPaused()) {
			return;
		}

		gameState.update();
		// The game state ticks before the campaign sees this frame's input.
		campaign.update(e, gameState.isBackPressed());
	}

	@Override
	public void draw(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glScalef(super.scaleX, super.scaleY, 0.0F);
		camera.reset();
		camera.setOffset(0, 0);
		campaign.territoryMap.draw(camera, game.getFontRenderer(), true);
	}

	@Override
	public void onEnter() {
		// Music plays on show only when the game is not paused.
		game.getAudio().setActive(!gameState.isPaused());
	}
}
