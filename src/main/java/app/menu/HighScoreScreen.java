/*
 * Shows the best-50 score list fetched from the game server over a dimmed battle background. While
 * loading it shows a spinner, on failure an error message, and in both the loaded and failed views
 * a Back button that fades out to screen 1. onEnter starts a background thread that fills scores
 * and playerRank and then clears retrieving; update and draw run on the render side and read those
 * fields only once retrieving is false. Dragging scrolls the list, and after release the list
 * keeps moving and slows down.
 */
package app.menu;

import javax.microedition.khronos.opengles.GL10;

import core.GameContext;
import input.InputState;
import input.InputUtil;
import input.PointerState;
import net.syberel.ServerApi;
import scores.HighScoreEntry;
import session.Screen;
import dialog.Button;
import dialog.PointerEvent;
import game.particles.Canvas;
import game.particles.GlyphQuad;
import game.particles.Rect2;
import game.particles.ScreenFill;

public class HighScoreScreen extends BaseScreen implements Screen {
	private final GlyphQuad[] throbberFrames = new GlyphQuad[8];
	private final Button backButton;
	private final Rect2 scoreBox;

	private int frameIndex;
	/**
	 * Counts updates down between spinner frames; reset to 4, it keeps each frame on screen for
	 * five updates.
	 */
	private int frameTimer;
	private HighScoreEntry[] scores;
	// Cleared last by the fetch thread, after the scores and rank it publishes.
	private volatile boolean retrieving;
	private boolean retrieved;
	private String playerRank;
	private float scrollOffset;
	/**
	 * Drag Y seen on the previous update, or -500 when no drag was active then.
	 */
	private int lastScrollY;
	private float scrollVelocity;
	/**
	 * 1 while Back is accepted, 2 once the exit fade has started, so a second press cannot start
	 * another fade.
	 */
	private int state;

	public HighScoreScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
		super(game, canvas, scaleX, scaleY, true);
		for (int i = 0; i < throbberFrames.length; ++i) {
			throbberFrames[i] = sprites.load("gfx/dialog_box/large_progress_throbber0" + i + ".png", true);
		}

		backButton = new Button("gfx/title_screen/back_button.png", game.getImageLoader());
		backButton.x = 295;
		backButton.y = 365;
		scoreBox = new Rect2();
		scoreBox.x = 0;
		// scoreBox is multiplied by the scale factors, while backButton keeps unscaled coordinates
		// because draw applies glScalef to what it renders.
		scoreBox.y = (int)(165.0F * scaleY);
		scoreBox.width = (int)(800.0F * scaleX);
		scoreBox.height = (int)(240.0F * scaleY);
	}

	@Override
	public void update() {
		InputState input = game.getInput();
		final PointerState pointer = input.getPointer();
		PointerEvent e = new PointerEvent(pointer.x, pointer.y, pointer.pressed, input.isClicked());
		updateBattle();
		if (!retrieving) {
			if (retrieved) {
				// Let the list keep scrolling after a drag and slow it down
				scrollVelocity = (float)((double) scrollVelocity * 0.95D);
				// A velocity of 10 falls below 0.05 after about 104 updates and then snaps to
				// zero.
				if (Math.abs(scrollVelocity) < 0.05D) {
					scrollVelocity = 0.0F;
				}

				scrollOffset += scrollVelocity;
				// At -1760 the first row sits at 75 - 1760 = -1685 and the fiftieth at -1685 + 49
				// * 40 = 275, still inside the drawn band.
				if (scrollOffset < -1760.0F) {
					scrollOffset = -1760.0F;
					scrollVelocity = 0.0F;
				} else if (scrollOffset > 0.0F) {
					scrollOffset = 0.0F;
					scrollVelocity = 0.0F;
				}

				// dragY is -500 when no drag is active. While dragging, velocity becomes the
				// change since the last update, and it is kept on release so the list coasts.
				int scrollPos = pointer.dragY;
				if (scrollPos == -500) {
					lastScrollY = scrollPos;
				} else {
					scrollVelocity = 0.0F;
					if (lastScrollY == -500) {
						lastScrollY = scrollPos;
					}

					if (Math.abs(lastScrollY - scrollPos) != 0) {
						scrollVelocity = (float)(scrollPos - lastScrollY);
					}

					lastScrollY = scrollPos;
				}

				// Back is checked here and again at the end of update; setting state to 2 stops
				// the later check from starting a second fade.
				if (state == 1 && (gameState.isBackPressed() || InputUtil.isClicked(backButton, e))) {
					game.getSession().startFade(1, this, 0, false);
					state = 2;
				}
			} else if (state == 1 && (gameState.isBackPressed() || InputUtil.isClicked(backButton, e))) {
				game.getSession().startFade(1, this, 0, false);
				state = 2;
			}
		} else if (--frameTimer < 0) {
			++frameIndex;
			if (frameIndex >= throbberFrames.length) {
				frameIndex = 0;
			}

			frameTimer = 4;
		}

		if (state == 1 && (gameState.isBackPressed() || InputUtil.isClicked(backButton, e))) {
			game.getSession().startFade(1, this, 0, false);
			state = 2;
		}
	}

	@Override
	public void draw(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glScalef(super.scaleX, super.scaleY, 0.0F);
		camera.reset();
		camera.setOffset(0, 0);
		drawBattle();
		ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
		// retrieving is read before retrieved and scores, so a finished fetch is seen together
		// with its results.
		if (retrieving) {
			textBox.x = 0;
			textBox.y = 0;
			textBox.width = 800;
			textBox.height = 240;
			fonts.enqueueText(0, 1, "RETRIEVING\nHIGHSCORES...", 30, textBox, 1, 1, 0.0F, null);
			camera.draw(throbberFrames[frameIndex], 365, 216);
		} else if (!retrieved) {
			textBox.x = 0;
			textBox.y = 0;
			textBox.width = 800;
			textBox.height = 480;
			fonts.enqueueText(0, 1, "FAILED TO\nRETRIEVE HIGHSCORES", 30, textBox, 1, 1, 0.0F, null);
			drawButton(backButton);
		} else {
			textBox.x = 0;
			textBox.y = 30;
			textBox.width = 800;
			textBox.height = 40;
			fonts.enqueueText(0, 1, localizer.localize("BEST 50"), 30, textBox, 1, 1, 0.0F, null);
			// Rows start at y 75 plus the scroll offset and move down by textBox.height, 40, each.
			textBox.y = 75 + (int)scrollOffset;
			textBox.width = 300;
			textBox.height = 40;
			int rank = 1;

			// Equal scores share a rank; rows are clipped to scoreBox
			for (int i = 0; i < 50 && scores[i] != null; ++i) {
				// Scores 900, 900, 800 give ranks 1, 1, 3. Scores are compared as strings. A list
				// shorter than 50 ends at its first empty entry.
				if (i > 0 && !scores[i].score.equals(scores[i - 1].score)) {
					rank = i + 1;
				}

				// Only rows with y from 40 to 339 are queued; the others just advance y.
				if (textBox.y >= 40 && textBox.y < 340) {
					textBox.x = 110;
					fonts.enqueueText(0, 1, rank + ".", 30, textBox, 0, 1, 0.0F, scoreBox);
					textBox.x = 180;
					fonts.enqueueText(0, 1, scores[i].name, 30, textBox, 0, 1, 0.0F, scoreBox);
					textBox.x = 390;
					fonts.enqueueText(0, 1, scores[i].score, 30, textBox, 2, 1, 0.0F, scoreBox);
				}

				textBox.y += textBox.height;
			}

			if (settings.getPlayerName() != null) {
				textBox.x = 0;
				textBox.y = 315;
				textBox.width = 800;
				textBox.height = 40;
				fonts.enqueueText(0, 1, localizer.localize("CURRENT POSITION") + ": " + playerRank, 30, textBox, 1, 1, 0.0F, null);
			}

			drawButton(backButton);
		}
	}

	@Override
	public void onEnter() {
		state = 1;
		scrollOffset = 0.0F;
		fetchHighScores();
	}

	// Loads the score list and the player's rank on a background thread
	private void fetchHighScores() {
		// retrieved starts true and is cleared only if the fetch throws; playerRank reads "0"
		// until the thread sets it.
		retrieving = true;
		retrieved = true;
		playerRank = "0";
		Thread thread = new Thread() {
			public void run() {
				try {
					ServerApi api = game.getServerApi();
					// Any exception from either call marks the fetch failed, even if scores was
					// already set before getPosition threw.
					scores = api.getHighScores();
					if (settings.getPlayerName() != null) {
						playerRank = String.valueOf(api.getPosition(settings.getPlayerName()));
					} else {
						// Draw skips the rank line when there is no player name, so this value is
						// never shown.
						playerRank = String.valueOf(Integer.MAX_VALUE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					retrieved = false;
				} finally {
					retrieving = false;
				}

			}
		};
		thread.start();
	}

	@Override
	public void onFadeComplete(int callbackId) {
		// The exit fade has ended, so switch to screen 1 and start fade type 2 from this screen.
		gameState.setScreen(1);
		game.getSession().startFade(2, this, 0, false);
	}
}
