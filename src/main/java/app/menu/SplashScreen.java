package app.menu;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.core.GameContext;
import app.input.InputSnapshot;
import app.input.Pointer;
import dialog.PointerEvent;
import game.particles.Canvas;

public class SplashScreen extends BaseScreen {
	private final List<String> messages = new ArrayList<>();

	public SplashScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
		super(game, canvas, scaleX, scaleY, true);
	}

	@Override
	public void update() {
		InputSnapshot input = game.getInput();
		final Pointer pointer = input.getPointer();
		PointerEvent e = new PointerEvent(pointer.x, pointer.y, pointer.pressed, input.getTimestamp());
		// While paused, the game state does not tick and the HUD gets no input.
		if (gameState.isPaused()) {
			return;
		}

		gameState.tick();
		hud.handleInput(e, gameState.isBackPressed());
	}

	@Override
	public void draw(GL10 gl) {
		gl.glClear(16640);
		gl.glLoadIdentity();
		gl.glScalef(super.scaleX, super.scaleY, 0.0F);
		camera.reset();
		camera.setOffset(0, 0);
		hud.map.draw(camera, game.getFonts(), true);
	}

	@Override
	public void onShow() {
		// Music plays on show only when the game is not paused.
		game.getMusicPlayer().setPlaying(!gameState.isPaused());
	}
}
