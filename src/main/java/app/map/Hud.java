/*
 * Draws a top strip with the player's money and four unit counts, and sends pointer events to its
 * buttons. The strip slides up and down between a hidden offset of -58 and a shown offset of 0.
 * handleTouch moves the slide six pixels per call and flips panelOpen through the show and hide
 * buttons. render reads slideOffset and panelOpen to place everything, and reset puts both back to
 * the hidden state. On each touch, the units and barracks buttons are marked pressed from the
 * player's barracks and alive flags, and render uses that flag to pick the disabled background.
 */
package app.map;

import dialog.Button;
import dialog.PointerEvent;
import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.Rect2;
import gamestate.Combatant;
import input.InputUtil;

public class Hud {

	TerritoryMapScreen game;

	public boolean panelOpen;
	/**
	 * Vertical shift applied to the whole strip: -58 when hidden and 0 when fully shown; any value
	 * in between means a slide is still running.
	 */
	public int slideOffset;

	GlyphQuad stockPanel;
	/**
	 * Indexed 0 to 3, in the same order as the player.unitCounts entries drawn next to each icon.
	 */
	GlyphQuad unitIcons[];
	GlyphQuad moneyPanel;

	/**
	 * Never placed or clicked itself; only its image and disabledImage are used, as the shared
	 * background drawn under each other button.
	 */
	Button menuButton;
	Button showButton;
	Button hideButton;
	Button unitsButton;
	Button barracksButton;
	Button settingsButton;

	public Hud(TerritoryMapScreen game, ImageLoader imageLoader) {
		this.game = game;
		panelOpen = false;
		slideOffset = -58;

		stockPanel = imageLoader.load("gfx/hud/unit_stock_panel.png", true);
		unitIcons = new GlyphQuad[4];

		moneyPanel = imageLoader.load("gfx/hud/money_panel.png", true);

		unitIcons[0] = imageLoader.load("gfx/hud/pistol.png", true);
		unitIcons[1] = imageLoader.load("gfx/hud/machine_gun.png", true);
		unitIcons[2] = imageLoader.load("gfx/hud/rpg.png", true);
		unitIcons[3] = imageLoader.load("gfx/hud/mini_gun.png", true);

		menuButton = new Button("gfx/hud/button.png", "gfx/hud/button_disabled.png", imageLoader);
		showButton = new Button("gfx/hud/show_button.png", imageLoader);
		// Show and hide share one spot at x 747, y 5. render draws only one of them, chosen by
		// panelOpen, at offset 0, so it stays put while the strip slides.
		showButton.x = 747;
		showButton.y = 5;

		hideButton = new Button("gfx/hud/hide_button.png", imageLoader);
		hideButton.x = 747;
		hideButton.y = 5;

		unitsButton = new Button("gfx/hud/units_button.png", imageLoader);
		unitsButton.x = 694;
		unitsButton.y = 5;

		barracksButton = new Button("gfx/hud/barracks_button.png", imageLoader);
		barracksButton.x = 641;
		barracksButton.y = 5;

		settingsButton = new Button("gfx/hud/settings_button.png", imageLoader);
		settingsButton.x = 588;
		settingsButton.y = 5;
	}

	/**
	 * Draws the shared background first (the disabled image when button.pressed is set, the normal
	 * one otherwise), then the button's own icon on top, both shifted down by offset.
	 */
	private void drawButton(Button button, int offset, Canvas canvas) {
		if (button.pressed) {
			canvas.draw(menuButton.disabledImage, button.x, button.y + offset);
		} else {
			canvas.draw(menuButton.image, button.x, button.y + offset);
		}
		canvas.draw(button.image, button.x, button.y + offset);
	}

	boolean handleTouch(PointerEvent source) {

		Combatant player = game.getPlayerState();

		// Here pressed means unavailable: it is set whenever the barracks is disabled or the
		// player is dead, so render shows the disabled background. Clicks on these buttons are
		// still tested below.
		barracksButton.pressed = (!player.barracks.enabled || !player.alive);
		unitsButton.pressed = (!player.barracks.enabled || !player.alive);

		boolean consumed;

		if (!panelOpen) {
			// Closing slide: each call moves the strip up six pixels and consumes the event. From
			// 0 the steps run -6, -12, ..., -54; then -60 is clamped to -58, and on that call
			// only, execution falls through to the show-button check.
			if (slideOffset > -58) {
				slideOffset -= 6;
				if (slideOffset < -58) {
					slideOffset = -58;
				} else {
					return true;
				}
			}

			if (InputUtil.isClicked(showButton, source)) {
				panelOpen = true;
				consumed = true;
			} else {
				consumed = false;
			}
		} else {
			// Opening slide mirrors the closing one: from -58 the steps run -52, ..., -4; then 2
			// is clamped to 0 and that call goes on to test the buttons. So no strip button reacts
			// until the strip is fully open.
			if (slideOffset < 0) {
				slideOffset += 6;
				if (slideOffset > 0) {
					slideOffset = 0;
				} else {
					return true;
				}
			}

			// Hide is tested first because it sits on the same spot as show. Only one action fires
			// per event.
			if (InputUtil.isClicked(hideButton, source)) {
				panelOpen = false;
				consumed = true;
			} else if (InputUtil.isClicked(unitsButton, source)) {
				game.openUnitsDialog();
				consumed = true;
			} else if (InputUtil.isClicked(barracksButton, source)) {
				game.openBarracksDialog();
				consumed = true;
			} else if (InputUtil.isClicked(settingsButton, source)) {
				game.showPauseMenu();
				consumed = true;
			} else {
				consumed = false;
			}
		}

		return consumed;
	}

	void render(Canvas canvas, FontRenderer fontRenderer) {

		Combatant player = game.getPlayerState();

		Rect2 rect;
		String text;

		rect = new Rect2();

		// Every element below adds slideOffset to its y, so at -58 the whole strip sits 58 pixels
		// above its shown position.
		canvas.draw(moneyPanel, 5, slideOffset + 5);

		canvas.draw(stockPanel, 110, slideOffset + 5);
		canvas.draw(unitIcons[0], 116, slideOffset + 20);

		canvas.draw(stockPanel, 204, slideOffset + 5);
		canvas.draw(unitIcons[1], 211, slideOffset + 17);

		canvas.draw(stockPanel, 298, slideOffset + 5);
		canvas.draw(unitIcons[2], 305, slideOffset + 20);

		canvas.draw(stockPanel, 392, slideOffset + 5);
		canvas.draw(unitIcons[3], 399, slideOffset + 17);

		text = String.valueOf(player.money);

		// The one rect is reused for all five labels; all four fields are set again before each
		// enqueue, so no value carries over from the previous label.
		rect.x = 39;
		rect.y = slideOffset + 8;
		rect.width = 62;
		rect.height = 42;

		fontRenderer.enqueueText(0, 1, text, 20, rect, 2, 1, 0f, null);

		text = String.valueOf(player.unitCounts[0]);

		rect.x = 145;
		rect.y = slideOffset + 8;
		rect.width = 50;
		rect.height = 42;

		fontRenderer.enqueueText(0, 1, text, 20, rect, 2, 1, 0f, null);

		text = String.valueOf(player.unitCounts[1]);

		rect.x = 239;
		rect.y = slideOffset + 8;
		rect.width = 50;
		rect.height = 42;

		fontRenderer.enqueueText(0, 1, text, 20, rect, 2, 1, 0f, null);

		text = String.valueOf(player.unitCounts[2]);

		rect.x = 333;
		rect.y = slideOffset + 8;
		rect.width = 50;
		rect.height = 42;

		fontRenderer.enqueueText(0, 1, text, 20, rect, 2, 1, 0f, null);

		text = String.valueOf(player.unitCounts[3]);

		rect.x = 427;
		rect.y = slideOffset + 8;
		rect.width = 50;
		rect.height = 42;

		fontRenderer.enqueueText(0, 1, text, 20, rect, 2, 1, 0f, null);

		drawButton(unitsButton, slideOffset, canvas);
		drawButton(barracksButton, slideOffset, canvas);
		drawButton(settingsButton, slideOffset, canvas);

		drawButton(panelOpen?hideButton:showButton, 0, canvas);
	}

	/**
	 * Jumps straight to hidden with no slide, so the next handleTouch sees no slide in progress.
	 */
	void reset() {
		slideOffset = -58;
		panelOpen = false;
	}
}
