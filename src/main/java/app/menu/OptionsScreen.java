/*
 * Runs the options menu: a dimmed battle backdrop behind a player name box and sound, sign-in,
 * back, about and help buttons. Clicks change settings, post login, logout or name-entry requests
 * to the main thread's handler, or start a fade to another screen. update() and draw() share
 * loginState: 1 takes input, 2 and 3 wait behind a busy dialog for the login status to change, and
 * 4 keeps the buttons drawn but ignores clicks during a fade. onEnter() resets loginState to 1,
 * and onFadeComplete() picks the next screen from the fade option.
 */
package app.menu;

import android.os.Message;

import javax.microedition.khronos.opengles.GL10;

import app.globals.AppGlobals;
import dialog.Button;
import dialog.MessageDialog;
import dialog.PointerEvent;
import game.particles.Canvas;
import game.particles.ScreenFill;
import input.InputState;
import input.PointerState;
import input.InputUtil;
import session.Screen;
import core.GameContext;

public class OptionsScreen extends BaseScreen implements Screen {

	/**
	 * Stays 0 until onEnter(). While it is 0, no buttons are drawn and no clicks are handled.
	 */
	private int loginState;

	//Buttons
	private final Button playerNameBox;
	/**
	 * For the sound and sign-in buttons, draw() shows the off state by laying disabledImage over
	 * the plain button background.
	 */
	private final Button soundButton, signInButton, backButton;
	private final Button aboutButton, helpButton;
	
	/**
	 * Constructor.
	 */
	public OptionsScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
		super(game, canvas, scaleX, scaleY, true);

		playerNameBox = new Button("gfx/options_screen/player_name_box.png", game.getImageLoader());
		playerNameBox.x = 262; playerNameBox.y = 44;
		
		soundButton = new Button("gfx/title_screen/sound_on_button.png",
				"gfx/title_screen/sound_off_button.png", sprites);
		soundButton.x = 310; soundButton.y = 130;
		
		signInButton = new Button("gfx/options_screen/sign_in_button.png",
				"gfx/options_screen/sign_out_button.png", sprites);
		signInButton.x = 310; signInButton.y = 210;
		
		backButton = new Button("gfx/title_screen/back_button.png", sprites);
		backButton.x = 310; backButton.y = 370;
		
		aboutButton = new Button("gfx/options_screen/about_button.png", sprites);
		aboutButton.x = 15; aboutButton.y = 433;
		
		helpButton = new Button("gfx/options_screen/help_button.png", sprites);
		helpButton.x = 753; helpButton.y = 433;
	}

	@Override
	public void update() {
		InputState input = game.getInput();
		PointerState p = input.getPointer();
		// One event is built per frame, so the dialog and every button test the same pointer
		// sample.
		PointerEvent event = new PointerEvent(p.x, p.y, p.pressed, input.isClicked());

		MessageDialog dialog = game.getMessageDialog();
		
		updateBattle();
		
		// An open dialog takes all input, and the return below stops the buttons from reacting in
		// the same frame.
		if (dialog.isActive()) {
			dialog.update(event, gameState.isBackPressed());
			
			// A login ends when the status is 1, which closes the dialog. A failure (status 2)
			// swaps in an OK message and moves to state 3, where the dialog stays open until the
			// user closes it or the status returns to 0.
			if (loginState == 2) {
				if (settings.getLoginStatus() == 1) {
					dialog.setActive(false);
				} else if (settings.getLoginStatus() == 2) {
					dialog.showOkMessage("FAILED TO LOGIN\nERROR CODE " + 
							settings.getLoginError());
					loginState = 3;
				}
			} else if (loginState == 3) {
				if (settings.getLoginStatus() == 0) {
					dialog.setActive(false);
				}
			}
			
			// However the dialog closed, including the user dismissing it in update(), the screen
			// goes back to taking input.
			if (!dialog.isActive()) loginState = 1;
			return;
		}

		if (loginState != 1) return;
		if (gameState.getState() != 0) return;

		if (InputUtil.isClicked(playerNameBox, event)) {
			gameState.setEditMode(1);
			// Ask the main thread to open the player name input
			Message msg = Message.obtain(AppGlobals.mainHandler, 8, "0");
			AppGlobals.mainHandler.sendMessage(msg);
		} else if (InputUtil.isClicked(soundButton, event)) {
			if (settings.isSoundEnabled()) {
				settings.setSoundEnabled(false);
				game.getAudio().stopMusic();
			} else {
				settings.setSoundEnabled(true);
				game.getAudio().playMusic(true);
			}
		} else if (InputUtil.isClicked(signInButton, event)) {
			// Status 1 means signed in, so this click logs out and waits in state 3 for status 0.
			if (settings.getLoginStatus() == 1) {
				dialog.showBusyMessage("LOGGING OUT...");
				loginState = 3;
				AppGlobals.mainHandler.sendEmptyMessage(12);	
			} else {
				dialog.showBusyMessage("LOGGING IN...");
				loginState = 2;
				AppGlobals.mainHandler.sendEmptyMessage(11);
			}
		} else if (gameState.isBackPressed() || InputUtil.isClicked(backButton, event)) {
			// Fade options 1, 2 and 3 come back to onFadeComplete(). State 4 blocks further clicks
			// until then.
			gameState.startFade(1, this, 1, false);
			loginState = 4;
		} else if (InputUtil.isClicked(aboutButton, event)) {
			gameState.startFade(1, this, 2, false);
			loginState = 4;
		} else if (InputUtil.isClicked(helpButton, event)) {
			gameState.startFade(1, this, 3, false);
			loginState = 4;
		}
	}

	@Override
	public void draw(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glScalef(scaleX, scaleY, 0);
		camera.reset();
		camera.setOffset(0, 0);
		final MessageDialog dialog = game.getMessageDialog();
		
		drawBattle();
		ScreenFill.fill(0, 0, 800, 480, 0, 0, 0, 0.33f, camera);
		
		if (loginState == 1 || loginState == 4) {
			textBox.x = playerNameBox.x;
			textBox.y = playerNameBox.y;
			textBox.width = playerNameBox.image.width;
			textBox.height = playerNameBox.image.height;

			// Use a smaller font size for long player names
			int h = fonts.measureText(0, settings.getPlayerName(), 30) > 275 ? 20 : 30;
			fonts.enqueueText(0, 1, settings.getPlayerName(), h, textBox, 1, 1, 0.0f, null);

			camera.draw(playerNameBox.image, playerNameBox.x, playerNameBox.y);

			if (settings.isSoundEnabled()) {
				drawButton(soundButton); 
			} else {
				camera.draw(buttonNormal.image,
						soundButton.x, soundButton.y);
				camera.draw(soundButton.disabledImage,
						soundButton.x, soundButton.y);
			}

			if (settings.getLoginStatus() == 1) {
				camera.draw(buttonNormal.image,
						signInButton.x, signInButton.y);
				camera.draw(signInButton.disabledImage,
						signInButton.x, signInButton.y);
			} else {
				drawButton(signInButton);
			}

			drawButton(backButton);
			drawTinyButton(aboutButton);
			drawTinyButton(helpButton);
		}

		if (dialog.isActive()) dialog.render(camera);
	}

	@Override
	public void onEnter() {
		loginState = 1;
	}
	
	@Override
	public void onFadeComplete(int option) {
		// Each option switches screens and then fades in with option 0, which none of these
		// branches handles.
		if (option == 3) {
			gameState.setScreen(4);
			gameState.startFade(2, this, 0, false);
		} else if (option == 2) {
			gameState.setScreen(7);
			gameState.startFade(2, this, 0, false);
		} else if (option == 1) {
			gameState.setScreen(1);
			gameState.startFade(2, this, 0, false);
		}
	}

}
