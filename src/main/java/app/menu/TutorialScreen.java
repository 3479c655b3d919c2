/*
 * Runs a twelve-page tutorial over a fixed demo map, moving on one page per tap release. Each page
 * shows its help text on top of the map, the territory HUD dialog or a demo battle. onEnter
 * rebuilds the campaign map from a fixed seed and fades in, and onFadeComplete then enables input.
 * update changes step and, at steps 2 to 6, sets up the HUD dialog and the demo battle for the new
 * page; draw picks the scene and texts for step. Back or a tap past the last page fades out and
 * switches to screen 1.
 */
package app.menu;

import javax.microedition.khronos.opengles.GL10;

import gamestate.Campaign;
import gamestate.Combatant;
import app.campaign.PlayerProfile;
import core.GameContext;
import input.InputState;
import input.PointerState;
import app.map.Territory;
import app.map.TerritoryMapScreen;
import session.Screen;
import unit.UnitStats;
import wargame.RandomUtil;
import wargame.UnitDataCodec;
import battle.Army;
import battle.Battle;
import dialog.GameDialog;
import dialog.PointerEvent;
import game.particles.Canvas;
import game.particles.GlyphQuad;
import game.particles.IntVec3;
import game.particles.ScreenFill;

public class TutorialScreen extends BaseScreen implements Screen {
	/**
	 * draw picks texts by fixed index, with two texts on some pages, so inserting or reordering
	 * lines shifts every later page.
	 */
	private static final String[] HELP_LINES = new String[]{
		"THE OBJECTIVE OF THE GAME IS TO DESTROY THE HEADQUARTERS OF YOUR OPPONENTS.",
		"(TAP TO CONTINUE)",
		"THE ISLAND IS DIVIDED INTO NUMEROUS TERRITORIES, INITIALLY CONTROLLED BY MILITIA.",
		"YOUR HEADQUARTERS AND THE HEADQUARTERS OF THE OPPONENTS ARE DENOTED BY HQ.",
		"TO ATTACK A TERRITORY, TAP ON ITS NODE AND THEN TAP ATTACK.",
		"NOTE THAT YOU CAN ONLY ATTACK A TERRITORY IF IT IS ADJACENT TO ONE YOU OWN.",
		"CHOOSE THE NUMBER AND TYPES OF UNIT TO SEND INTO THE TERRITORY AND THEN TAP ATTACK.",
		"YOU CAN ONLY SEND A MAXIMUM OF 50 UNITS INTO BATTLE.",
		"BATTLES PLAY AUTOMATICALLY SO YOU CANNOT CONTROL THE INDIVIDUAL UNITS.",
		"PROVIDED YOU WIN THE BATTLE, OWNERSHIP OF THE TERRITORY WILL REVERT TO YOU AND ANY UNITS THAT SURVIVE THE BATTLE WILL BE ASSIGNED TO IT.",
		"TAPPING ON A TERRITORY YOU OWN WILL ALLOW YOU TO EDIT THE UNITS STATIONED THERE, UP TO A MAXIMUM OF 50.",
		"IF A TERRITORY IS HOME TO AN OPPONENT'S HQ, THEN CONQUERING IT WILL REMOVE THAT PLAYER FROM THE GAME.",
		"YOU MUST INITIATE A MINIMUM OF 15 BATTLES BEFORE YOU CAN ATTACK HEADQUARTERS.",
		"THE HUD SHOWS YOU HOW MANY UNITS YOU HAVE IN YOUR HEADQUARTERS AND ALSO ALLOWS YOU TO UPGRADE OR UNLOCK NEW UNITS.",
		"TO SHOW OR HIDE THE HUD, TAP ON THE ARROW ICON.",
		"TO UPGRADE YOUR UNITS, TAP ON THE UNIT ICON.",
		"TO UPGRADE YOUR BARRACKS, TAP ON THE BARRACKS ICON.",
		"FOR SETTINGS, TAP ON THE SETTINGS ICON.",
		"TO VIEW HELP FOR UPGRADING UNITS OR BARRACKS, TAP ON THE HELP ICON SHOWN IN THE DIALOG WINDOW.",
		"THE GAME ENDS WHEN YOUR HEADQUARTERS IS DESTROYED OR ALL YOUR OPPONENTS' HEADQUARTERS ARE DESTROYED."
	};

	private final GlyphQuad buttonBackground = sprites.load("gfx/hud/button.png", true);
	private final GlyphQuad showHudButton = sprites.load("gfx/hud/show_button.png", true);
	private final GlyphQuad unitsButton = sprites.load("gfx/hud/units_button.png", true);
	private final GlyphQuad barracksButton = sprites.load("gfx/hud/barracks_button.png", true);
	private final GlyphQuad settingsButton = sprites.load("gfx/hud/settings_button.png", true);
	private final GlyphQuad helpButton = sprites.load("gfx/dialog_box/help_icon.png", true);

	/**
	 * Localized, wrapped forms of HELP_LINES at the same indices, built once in the constructor.
	 */
	private final String[] texts = new String[HELP_LINES.length];

	/**
	 * Current page, 0 to 11. update pulls anything above 11 back to 11, and draw shows page 11
	 * through its default case.
	 */
	private int step;
	private TerritoryMapScreen map;
	/**
	 * Territory 8 of the tutorial map, shown in the HUD and used as the attacking side of the demo
	 * battle.
	 */
	private Territory attackerTerritory;
	private final GameDialog hud2;
	private final Battle battle3;

	public TutorialScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
		super(game, canvas, scaleX, scaleY, true);
		// Wrapping uses a 770 by 160 box, while draw later shows each text in a box 107 high.
		textBox.x = 15;
		textBox.y = 25;
		textBox.width = 770;
		textBox.height = 160;
		// Each help text keeps its first wrapped page, whose lines are joined by '\n'
		for (int i = 0; i < HELP_LINES.length; ++i) {
			String text = localizer.localize(HELP_LINES[i]);
			String[] lines = fonts.wrapText(0, text, 20, textBox, null);
			this.texts[i] = lines[0];
		}

		// One dialog and one battle are reused across pages, so steps must come in order: step 5
		// plays out the battle started at step 4.
		hud2 = new GameDialog(game);
		battle3 = new Battle(game);
	}

	@Override
	public void update() {
		InputState input = game.getInput();
		final PointerState pointer = input.getPointer();
		PointerEvent e = new PointerEvent(pointer.x, pointer.y, pointer.pressed, input.isClicked());
		// Taps count only in mode 1, which is set when the fade started in onEnter completes with
		// callback 0. Mode 0 during that fade and mode 2 after the last page or Back ignore input.
		if (mode == 1) {
			if (gameState.isBackPressed()) {
				gameState.startFade(1, this, 3, false);
				mode = 2;
			} else if (!e.pressed && (e.x != -500) && (e.y != -500)) {
				++step;
				// Only steps 2 to 6 change scene state; later steps change only what draw shows.
				if (step == 2) {
					// Step 2 opens the HUD dialog in mode 0 for the attacker territory, and step 3
					// switches it to mode 1 with no territory.
					hud2.setMode(0, attackerTerritory);
				} else if (step == 3) {
					hud2.setMode(1, null);
				} else if (step == 4) {
					startBattle2();
				} else if (step == 5) {
					// Play the demo battle through to its final state
					while (battle3.phase != 4) {
						battle3.update(null, false);
					}
				} else if (step == 6) {
					// Owner 0 matches campaign.player.colour set in onEnter, so the HUD now shows
					// the won territory as the player's.
					attackerTerritory.colour = 0;
					// colourToRgb fills x, y and z with the red, green and blue for colour 0,
					// which are copied onto the territory.
					IntVec3 rgb = new IntVec3();
					UnitDataCodec.colourToRgb(0, rgb);
					attackerTerritory.red = rgb.x;
					attackerTerritory.green = rgb.y;
					attackerTerritory.blue = rgb.z;
					hud2.setMode(1, attackerTerritory);
				}

				// A tap on page 11 makes step 12, which is pulled back to 11 so draw keeps the
				// last page during the fade-out; callback 3 then switches screens.
				if (step > 11) {
					step = 11;
					gameState.startFade(1, this, 3, false);
					mode = 2;
				}
			}
		}

		// Called on every update, including modes 0 and 2 while taps are ignored.
		gameState.update();
	}

	@Override
	public void draw(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		gl.glScalef(super.scaleX, super.scaleY, 0.0F);
		camera.reset();
		camera.setOffset(0, 0);
		// Each case pairs a step with its scene and texts indices; step 11 falls to default, which
		// shows the last help line.
		switch (step) {
			case 0:
				drawWorld(false, camera);
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[0], 20, textBox, 0, 0, 0.0F, null);
				textBox.y = 360;
				fonts.enqueueText(0, 1, texts[1], 20, textBox, 1, 0, 0.0F, null);
				break;
			case 1:
				drawWorld(false, camera);
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[2], 20, textBox, 0, 0, 0.0F, null);
				textBox.y = 250;
				fonts.enqueueText(0, 1, texts[3], 20, textBox, 0, 0, 0.0F, null);
				break;
			// Steps 2, 3 and 6 render the HUD dialog with no dim fill over the map.
			case 2:
				drawWorld(false, camera);
				hud2.render(camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[4], 20, textBox, 0, 0, 0.0F, null);
				textBox.y = 390;
				fonts.enqueueText(0, 1, texts[5], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 3:
				drawWorld(false, camera);
				hud2.render(camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[6], 20, textBox, 0, 0, 0.0F, null);
				textBox.y = 390;
				fonts.enqueueText(0, 1, texts[7], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 4:
				// Renders the battle started at step 4; at step 5 it is shown after being played
				// through.
				drawBattle2();
				// Text the battle queued is flushed before the dim fill and the help text are
				// added.
				fonts.flushQueue();
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 110;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[8], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 5:
				drawBattle2();
				fonts.flushQueue();
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 110;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[9], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 6:
				drawWorld(false, camera);
				hud2.render(camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[10], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 7:
				drawWorld(false, camera);
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[11], 20, textBox, 0, 0, 0.0F, null);
				textBox.y = 360;
				fonts.enqueueText(0, 1, texts[12], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 8:
				drawWorld(false, camera);
				fonts.flushQueue();
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[13], 20, textBox, 0, 0, 0.0F, null);
				// The icon is drawn over buttonBackground at the same spot to picture the HUD
				// button.
				camera.draw(buttonBackground, 376, 90);
				camera.draw(showHudButton, 376, 90);
				textBox.y = 150;
				fonts.enqueueText(0, 1, texts[14], 20, textBox, 0, 0, 0.0F, null);
				break;
			case 9:
				drawWorld(false, camera);
				fonts.flushQueue();
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[15], 20, textBox, 0, 0, 0.0F, null);
				camera.draw(buttonBackground, 376, 75);
				camera.draw(unitsButton, 376, 75);
				textBox.y = 150;
				fonts.enqueueText(0, 1, texts[16], 20, textBox, 0, 0, 0.0F, null);
				camera.draw(buttonBackground, 376, 220);
				camera.draw(barracksButton, 376, 220);
				break;
			case 10:
				drawWorld(false, camera);
				fonts.flushQueue();
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[17], 20, textBox, 0, 0, 0.0F, null);
				camera.draw(buttonBackground, 376, 75);
				camera.draw(settingsButton, 376, 75);
				textBox.y = 150;
				fonts.enqueueText(0, 1, texts[18], 20, textBox, 0, 0, 0.0F, null);
				// The help icon is drawn without the button background.
				camera.draw(helpButton, 376, 220);
				break;
			default:
				drawWorld(false, camera);
				fonts.flushQueue();
				ScreenFill.fill(0, 0, 800, 480, 0.0F, 0.0F, 0.0F, 0.33F, camera);
				textBox.x = 15;
				textBox.y = 5;
				textBox.width = 770;
				textBox.height = 107;
				fonts.enqueueText(0, 1, texts[19], 20, textBox, 0, 0, 0.0F, null);
		}

	}

	@Override
	public void onEnter() {
		Campaign campaign = game.getCampaign();
		// Order matters here: dispose runs on the old map before the seeded randomize, and the
		// player's colour is set before it is passed to centerOnTerritory.
		campaign.reset();
		TerritoryMapScreen mape = map = campaign.territoryMap;
		step = 0;
		mape.dispose();
		// Fixed seed so the tutorial map is always the same
		RandomUtil.setSeed(123456L);
		campaign.player.colour = 0;
		map.randomizeTerritories(0, 9);
		map.centerOnTerritory(campaign.player.colour);
		attackerTerritory = map.getTerritory(8);
		// Fade callback 0 makes onFadeComplete set mode 1, and until then mode 0 blocks taps.
		gameState.startFade(2, this, 0, false);
		mode = 0;
	}

	private void drawWorld(boolean interactive, Canvas canvas) {
		Campaign campaign = game.getCampaign();
		TerritoryMapScreen mape = campaign.territoryMap;
		mape.draw(canvas, fonts, interactive);
	}

	private void startBattle2() {
		PlayerProfile profile = game.getPlayerProfile();
		Combatant defenderA;
		Army defenderArmy;

		// The defender takes its barracks level and unit levels from the player's profile, with
		// colour 0, 5 units of type 0 and 2 of type 1.
		defenderA = new Combatant(game);
		defenderA.isAi = true;
		defenderA.setBarracksLevel(profile.barracksLevel);
		UnitStats.copy(defenderA.unitStats, profile.unitLevels);
		defenderA.colour = 0;
		defenderA.unitCounts[0] = 5;
		defenderA.unitCounts[1] = 2;
		defenderArmy = new Army(defenderA);

		Territory targetPlayerX;
		Combatant attackerA;
		Army attackerArmy;
		targetPlayerX = this.attackerTerritory;
		// The attacker is campaign.player when the territory owner equals the player's index, otherwise
		// the opponent at that owner index.
		attackerA = targetPlayerX.colour == campaign.player.colour ? campaign.player : campaign.opponents[targetPlayerX.colour];
		attackerArmy = new Army(targetPlayerX, attackerA);

		Battle battle;
		battle = battle3;
		battle.quickStart = false;
		battle.start(null, defenderArmy, attackerArmy, 54321L, 2, false);
		game.getParticleSystem().clear();
	}

	private void drawBattle2() {
		battle3.render(camera);
	}

	@Override
	public void onFadeComplete(int callbackId) {
		// Callback 0 ends the opening fade from onEnter and enables taps; callback 3 ends the exit
		// fade started by Back or by the last tap.
		if (callbackId == 0) {
			mode = 1;
		} else if (callbackId == 3) {
			gameState.setScreen(1);
		}
	}
}
