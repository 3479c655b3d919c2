/*
 * Runs a modal dialog that switches among eight screens through the integer mode field: 0
 * territory actions, 1 army editing, 2 units, 3 unit stats, 4 one stat's detail, 5 barracks, 6
 * recruitment, 7 one recruitment upgrade's detail. A mode must first be entered with setMode,
 * which sets the background, the origin and the button positions that handleInput and render then
 * read. handleInput routes each pointer event to the current mode's handler and render draws the
 * same mode. Handlers move between modes (2 to 3 to 4 and back, 5 to 6 to 7 and back) or close the
 * dialog by clearing open and setting result. The caller reads the outcome through isOpen,
 * getResult and getArmyCounts.
 */
package dialog;

import java.util.Locale;
import java.util.Random;

import app.map.Territory;
import app.map.ShopConfig;
import app.map.TerritoryMapScreen;
import core.GameContext;
import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.Rect2;
import game.particles.ScreenFill;
import gamestate.Barracks;
import gamestate.Combatant;
import input.InputUtil;
import unit.AnimationFrames;
import unit.Soldier;
import unit.UnitStatsLoader;

/**
 * The main in-game dialog used for territory actions and army management.
 */
public class GameDialog {
	/**
	 * Image drawn at the origin under each screen; it is reloaded by every open method except the
	 * two detail modes, which keep their parent screen's image.
	 */
	private GlyphQuad background;

	private final GameContext context;
	private final Button helpButton;
	/**
	 * Skin buttons whose normal and disabled images are drawn under the real buttons by
	 * drawButton, drawTinyButton and drawUpgradeButton; their own positions are never set.
	 */
	private final Button buttonSkin;
	private final Button tinyButtonSkin;
	private final Button cancelButton;
	private final Button closeButton;
	private final Button getMoneyButton;
	private final Button upgradeStatButton;
	private final Button unlockButtonSkin;
	private final GlyphQuad[] barracksIcons;
	private final GlyphQuad[] statIcons;
	private final GlyphQuad[] capacityIcons;
	private final GlyphQuad attributeBox;
	private final GlyphQuad percentageBox;
	private final GlyphQuad upgradeImage;
	private final GlyphQuad unitBox;
	private final GlyphQuad padlockIcon;
	private final GlyphQuad coinIcon;
	private final GlyphQuad upgradeArrow;
	private final Button[] plusButtons;
	private final Button[] minusButtons;
	private final Button[] unitButtons;
	private final Button updateButton;
	private final Button[] statButtons;
	private final Button[] recruitButtons;
	/**
	 * Shared scratch rectangle reused for every text placement; each draw step overwrites all four
	 * fields before it enqueues text.
	 */
	private final Rect2 rect;

	/**
	 * Units per type chosen in army mode, indexed by unit type 0 to 3; the caller reads it after
	 * the dialog closes.
	 */
	private final int[] armyCounts;

	/**
	 * Four preview soldiers, one per unit type, positioned by layoutUnits and drawn in army and
	 * units modes.
	 */
	private final Soldier[] units;

	/**
	 * Counter in 0..59 advanced once per input call in modes 2 and 5; padlocks show while it is 30
	 * or more, so they blink on for 30 calls and off for 30.
	 */
	private int tick;
	private boolean open;
	private int originX, originY;

	private int mode;
	private Territory target;
	private String title;

	/**
	 * 1 after back, cancel or close, 2 after the confirm button; setMode never resets it, so it
	 * holds the last value until the next close.
	 */
	private int result;
	/**
	 * Unit type picked in mode 2 or 5; modes 3, 4, 6 and 7 index the player's stats and barracks
	 * with it.
	 */
	private int barracksIndex;
	/**
	 * Stat picked in mode 3 (0 health to 4 fire rate), read by mode 4.
	 */
	private int statIndex;
	/**
	 * Recruitment value picked in mode 6: 0 is capacity, 1 is the value stored in barracks.target.
	 */
	private int recruitIndex;

	/**
	 * Loads every image and builds every button once, so opening a mode only moves buttons or
	 * swaps their images. Array sizes follow the screens: four unit types, five stats, two
	 * recruitment values.
	 */
	public GameDialog(GameContext ctx) {
		context = ctx;

		final ImageLoader gfx = ctx.getImageLoader();

		helpButton = new Button("gfx/dialog_box/help_icon.png", gfx);
		buttonSkin = new Button("gfx/dialog_box/button.png", "gfx/dialog_box/button_disabled.png", gfx);
		tinyButtonSkin = new Button("gfx/dialog_box/tiny_button.png", "gfx/dialog_box/tiny_button_disabled.png", gfx);
		cancelButton = new Button("gfx/dialog_box/cancel_button.png", gfx);
		closeButton = new Button("gfx/dialog_box/close_button.png", gfx);
		getMoneyButton = new Button("gfx/dialog_box/get_money_button.png", gfx);
		upgradeStatButton = new Button("gfx/dialog_box/upgrade_unit_stat_button.png", gfx);
		unlockButtonSkin = new Button("gfx/dialog_box/unlock_or_upgrade_button.png",
									  "gfx/dialog_box/unlock_or_upgrade_button_disabled.png", gfx);
		
		upgradeImage = gfx.load("gfx/dialog_box/upgrade_button.png", true);
		attributeBox = gfx.load("gfx/dialog_box/attribute_box.png", true);
		percentageBox = gfx.load("gfx/dialog_box/percentage_box.png", true);
		
		statIcons = new GlyphQuad[5];
		statIcons[0] = gfx.load("gfx/dialog_box/health_icon.png", true);
		statIcons[1] = gfx.load("gfx/dialog_box/accuracy_icon.png", true);
		statIcons[2] = gfx.load("gfx/dialog_box/clip_size_icon.png", true);
		statIcons[3] = gfx.load("gfx/dialog_box/reload_speed_icon.png", true);
		statIcons[4] = gfx.load("gfx/dialog_box/fire_rate_icon.png", true);
		
		capacityIcons = new GlyphQuad[2];
		capacityIcons[0] = gfx.load("gfx/dialog_box/capacity_icon.png", true);
		capacityIcons[1] = gfx.load("gfx/dialog_box/recruitment_rate_icon.png", true);
		
		plusButtons = new Button[4];
		minusButtons = new Button[4];
		unitButtons = new Button[4];
		for (int i = 0; i < 4; ++i) {
			unitButtons[i] = new Button("gfx/dialog_box/upgrade_button.png", gfx);
			minusButtons[i] = new Button("gfx/dialog_box/minus_button.png", gfx);
			plusButtons[i] = new Button("gfx/dialog_box/plus_button.png", gfx);
		}
		
		updateButton = new Button("gfx/dialog_box/update_button.png", gfx);
		
		statButtons = new Button[5];
		for (int i = 0; i < 5; ++i) {
			statButtons[i] = new Button("gfx/dialog_box/increase_unit_stat_button.png", gfx);
		}
		
		recruitButtons = new Button[2];
		for (int i = 0; i < 2; ++i) {
			recruitButtons[i] = new Button("gfx/dialog_box/increase_unit_stat_button.png", gfx);
		}
		
		barracksIcons = new GlyphQuad[4];
		barracksIcons[0] = gfx.load("gfx/dialog_box/pistol_barracks.png", true);
		barracksIcons[1] = gfx.load("gfx/dialog_box/machine_gun_barracks.png", true);
		barracksIcons[2] = gfx.load("gfx/dialog_box/rpg_barracks.png", true);
		barracksIcons[3] = gfx.load("gfx/dialog_box/mini_gun_barracks.png", true);
		
		unitBox = gfx.load("gfx/dialog_box/unit_box.png", true);
		coinIcon = gfx.load("gfx/dialog_box/coin.png", true);
		padlockIcon = gfx.load("gfx/dialog_box/padlock.png", true);
		upgradeArrow = gfx.load("gfx/dialog_box/upgrade_arrow.png", true);

		rect = new Rect2();

		armyCounts = new int[4];

		// Each soldier is built once here; layoutUnits later sets its colour, type and stats on
		// every open.
		units = new Soldier[4];
		for (int i = 0; i < 4; i++)
			units[i] = new Soldier(ctx.getParticleSystem(), ctx.getAudio());
	}

	/**
	 * A null territory means a new army with no existing units, so counts start at zero and the
	 * confirm button shows attack and starts disabled. Otherwise counts are copied from the
	 * territory and the confirm button shows update.
	 */
	private void openArmyDialog(Territory playerData) {
		this.target = playerData;

		final ImageLoader gfx = context.getImageLoader();
		final Combatant combatant = context.getCampaign().player;

		open = true;
		mode = 1;

		originX = 150;
		originY = 115;

		updateButton.x = originX + 13;
		updateButton.y = originY + 178;

		cancelButton.x = originX + 307;
		cancelButton.y = originY + 178;

		helpButton.x = originX + 227;
		helpButton.y = originY + 185;

		// Column i starts at originX + 10 + 125 * i; for i = 2 the minus button sits at x 410 and
		// the plus button at x 482, with the count drawn between them.
		for (int i = 0; i < 4; ++i) {
			minusButtons[i].x = i * 125 + 10 + originX;
			minusButtons[i].y = originY + 124;

			plusButtons[i].x = i * 125 + 82 + originX;
			plusButtons[i].y = originY + 124;

			if (playerData != null) {
				armyCounts[i] = playerData.unitCounts[i];

				// A type with nothing in the army cannot be decreased.
				minusButtons[i].pressed = (armyCounts[i] == 0);

				if (playerData.colour == combatant.colour &&
					armyCounts[i] + combatant.unitCounts[i] >=
					combatant.barracks.capacity[i])
				{
					plusButtons[i].pressed = true;
				}

				// Plus is disabled once the army holds 50 of this type or the player's reserve of
				// the type is empty.
				plusButtons[i].pressed = armyCounts[i] >= 50 ||
										 combatant.unitCounts[i] == 0;
			} else {
				armyCounts[i] = 0;

				minusButtons[i].pressed = true;
				// With no existing army, plus is disabled only when the player has none of the
				// type.
				plusButtons[i].pressed = (combatant.unitCounts[i] == 0);
			}
		}

		background = gfx.load("gfx/dialog_box/army_dialog_box.png", true);

		if (playerData != null) {
			updateButton.image = gfx.load("gfx/dialog_box/update_button.png",
										true);
		} else {
			updateButton.image = gfx.load("gfx/dialog_box/attack_button.png",
										true);
			updateButton.pressed = true;
		}

		// Previews sit 19 pixels below the origin, matching the unit box drawn there by drawArmy.
		layoutUnits(19);
	}

	/**
	 * Enters mode 5 with one unlock button per barracks column; handleBarracksInput swaps in the
	 * upgrade image for unlocked barracks on each call.
	 */
	private void openBarracksDialog() {
		final ImageLoader gfx = context.getImageLoader();

		open = true;
		mode = 5;

		background = gfx.load("gfx/dialog_box/units_dialog_box.png", true);
		originX = 150;
		originY = 90;

		helpButton.x = originX + 444;
		helpButton.y = originY + 9;

		closeButton.x = originX + 13;
		closeButton.y = originY + 225;

		getMoneyButton.x = originX + 307;
		getMoneyButton.y = originY + 225;

		for (int i = 0; i < 4; ++i) {
			unitButtons[i].x = i * 125 + 10 + originX;
			unitButtons[i].y = originY + 178;

			unitButtons[i].image = gfx.load(
									"gfx/dialog_box/unlock_button.png",
									true);
		}

		// Previews are laid out even though drawBarracks draws barracks icons instead of soldiers.
		layoutUnits(63);
	}

	/**
	 * Enters mode 6 for the barracks chosen in barracksIndex, placing its two increase buttons at
	 * x originX + 183 and originX + 283.
	 */
	private void openRecruitDialog() {
		final ImageLoader gfx = context.getImageLoader();
		open = true;
		mode = 6;

		background = gfx.load("gfx/dialog_box/units_dialog_box.png", true);
		originX = 150;
		originY = 90;

		for (int i = 0; i < 2; ++i) {
			recruitButtons[i].x = i * 100 + 183 + originX;
			recruitButtons[i].y = originY + 176;
		}

		closeButton.x = originX + 13;
		closeButton.y = originY + 225;

		getMoneyButton.x = originX + 307;
		getMoneyButton.y = originY + 225;
	}

	/**
	 * Enters mode 0 for a non-null territory, titled with its name; the confirm button's image and
	 * enabled state depend on pending actions, ownership and barracks state.
	 */
	private void openTerritoryDialog(Territory playerData) {
		final ImageLoader gfx = context.getImageLoader();
		final TerritoryMapScreen territoryScreen = context.getCampaign().territoryMap;
		final Combatant combatant = context.getCampaign().player;

		open = true;
		target = playerData;
		title = playerData.name;

		mode = 0;
		background = gfx.load("gfx/dialog_box/territory_dialog_box.png", true);
		updateButton.pressed = false;
		// With one action pending, the button shows watch. It is enabled only for another colour's
		// territory while the player is alive.
		if (playerData.actionCount == 1) {
			updateButton.image = gfx.load("gfx/dialog_box/watch_button.png",
										true);
			updateButton.pressed = (combatant.colour == playerData.colour ||
									!combatant.alive);
		} else if (combatant.colour == playerData.colour) {
			updateButton.image = gfx.load("gfx/dialog_box/edit_army_button.png",
										true);
			updateButton.pressed = (playerData.hq ||
									!combatant.barracks.enabled);
		} else {
			updateButton.image = gfx.load("gfx/dialog_box/attack_button.png",
										true);
			if (playerData.actionCount == 0 &&
				combatant.barracks.enabled)
			{
				updateButton.pressed = !territoryScreen.hasNeighbourOwnedBy(playerData,
														combatant.colour);
			} else {
				updateButton.pressed = true;
			}
		}

		originX = 200;
		originY = 140;

		rect.x = originX + 10;
		rect.y = originY + 10;
		rect.width = 380;
		rect.height = 82;

		updateButton.x = originX + 13;
		updateButton.y = originY + 130;

		cancelButton.x = originX + 207;
		cancelButton.y = originY + 130;
	}

	/**
	 * Enters mode 3 for the unit type already stored in barracksIndex; stat button i sits at
	 * originX + 33 + 100 * i, so with originX 150 the fifth is at x 583.
	 */
	private void openStatsDialog() {
		final ImageLoader gfx = context.getImageLoader();

		open = true;
		mode = 3;

		background = gfx.load("gfx/dialog_box/units_dialog_box.png", true);
		originX = 150;
		originY = 90;

		for (int i = 0; i < 5; ++i) {
			statButtons[i].x = i * 100 + 33 + originX;
			statButtons[i].y = originY + 176;
		}

		closeButton.x = originX + 13;
		closeButton.y = originY + 225;

		getMoneyButton.x = originX + 307;
		getMoneyButton.y = originY + 225;
	}

	/**
	 * Poses the four preview soldiers for the player's colour, with each centred inside its unit
	 * box offsetY pixels below the origin.
	 */
	private void layoutUnits(int offsetY) {
		final UnitStatsLoader unitStatsLoader = context.getUnitStatsLoader();
		final Combatant combatant = context.getCampaign().player;

		// One clock-seeded generator is shared by all four soldiers.
		final Random random = new Random(System.currentTimeMillis());

		for (int i = 0; i < 4; ++i) {
			units[i].colour = combatant.colour;
			units[i].random = random;
			units[i].unitType = i;

			// The frame used for centring is read after this call, so the image centred is
			// whatever animation the soldier holds once stats are applied.
			unitStatsLoader.applyUnitStats(units[i], combatant.unitStats);

			// centre the unit's first frame inside its box
			units[i].posX = i * 125 + 10 + originX + unitBox.width / 2;
			units[i].posY = originY + offsetY + unitBox.height / 2;

			final GlyphQuad image = units[i].animation.frames[0].frameImages[0];
			units[i].posX -= image.width / 2;
			units[i].posY -= image.height / 2;
		}
	}

	/**
	 * Enters mode 2, the unit screen, set up like mode 5 but with soldier previews drawn in the
	 * boxes.
	 */
	private void openUnitsDialog() {
		final ImageLoader gfx = context.getImageLoader();

		open = true;
		mode = 2;

		background = gfx.load("gfx/dialog_box/units_dialog_box.png", true);
		originX = 150;
		originY = 90;

		helpButton.x = originX + 444;
		helpButton.y = originY + 9;

		closeButton.x = originX + 13;
		closeButton.y = originY + 225;

		getMoneyButton.x = originX + 307;
		getMoneyButton.y = originY + 225;

		for (int i = 0; i < 4; ++i) {
			unitButtons[i].x = i * 125 + 10 + originX;
			unitButtons[i].y = originY + 178;

			unitButtons[i].image = gfx.load(
									"gfx/dialog_box/unlock_button.png",
									true);
		}

		layoutUnits(63);
	}

	/**
	 * Enters mode 7 without loading a background or moving the origin, so it reuses what mode 6
	 * set; the close button moves from the left side to the right to make room for the upgrade
	 * button.
	 */
	private void openUpgradeDetailDialog() {
		mode = 7;

		upgradeStatButton.x = originX + 13;
		upgradeStatButton.y = originY + 225;

		closeButton.x = originX + 307;
		closeButton.y = originY + 225;
	}

	/**
	 * Enters mode 4 the same way, reusing mode 3's background and origin.
	 */
	private void openStatDetailDialog() {
		mode = 4;

		upgradeStatButton.x = originX + 13;
		upgradeStatButton.y = originY + 225;

		closeButton.x = originX + 307;
		closeButton.y = originY + 225;
	}

	/**
	 * Help, close and confirm are handled first; the count loop still runs in the same call, so a
	 * close and a count change could both be applied.
	 */
	private void handleArmyInput(PointerEvent pointer, boolean backPressed) {
		Combatant combatant = context.getCampaign().player;

		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		} else if (backPressed ||
			InputUtil.isClicked(cancelButton, pointer))
		{
			result = 1;
			open = false;
		} else if (InputUtil.isClicked(updateButton, pointer)) {
			result = 2;
			open = false;
		}

		for (int i = 0; i < 4; ++i) {
			if (InputUtil.isClicked(minusButtons[i], pointer)) {
				// After removing one unit, total is the player's reserve plus what the removal
				// returns: territory holds 3, army goes to 2, reserve 5 gives 6.
				armyCounts[i]--;

				int total = ((target != null) ?
							target.unitCounts[i] : 0) -
							armyCounts[i] +
							combatant.unitCounts[i];
				minusButtons[i].pressed = (armyCounts[i] == 0);
				plusButtons[i].pressed = false;

				int totalArmySize = Combatant.totalOf(armyCounts);
				// Confirm is enabled only for an army of 1 to 50 units in all.
				updateButton.pressed = (totalArmySize <= 0 ||
										totalArmySize > 50);

				// On an own territory, minus is disabled once the returned units would reach that
				// barracks' capacity.
				if (target != null && target.colour == combatant.colour &&
					total >= combatant.barracks.capacity[i])
				{
					minusButtons[i].pressed = true;
				}
			} else if (InputUtil.isClicked(plusButtons[i], pointer)) {
				armyCounts[i]++;

				minusButtons[i].pressed = false;
				updateButton.pressed = false;

				if (target != null) {
					// Plus stops when units added beyond the territory's count reach the reserve:
					// territory 3, reserve 2, army raised to 5 gives 5 - 3 = 2, which disables it.
					plusButtons[i].pressed = (armyCounts[i] - target.unitCounts[i] >= combatant.unitCounts[i]);
				} else {
					plusButtons[i].pressed = (armyCounts[i] >= combatant.unitCounts[i]);
				}

				int totalArmySize = Combatant.totalOf(armyCounts);
				updateButton.pressed = (totalArmySize <= 0 ||
										totalArmySize > 50);
			}
		}
	}

	/**
	 * Credits coins bought through the store before any cost check, so button states in this call
	 * already see the new balance.
	 */
	private void handleBarracksInput(PointerEvent pointer, boolean backPressed) {
		ShopConfig shop = context.getShopConfig();
		final Combatant combatant = context.getCampaign().player;
		int consumedCoins = context.getStoreService().collectPurchasedCoins();
		if (consumedCoins != 0) {
			combatant.money += consumedCoins;
		}

		tick++;
		if (tick >= 60) tick -= 60;

		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		}

		for (int i = 0; i < 4; i++) {
			if (!combatant.barracks.unlocked[i]) {
				unitButtons[i].pressed = (shop.getUnitCost(i) > combatant.money);
			} else {
				// Unlocked barracks always show the upgrade image; their enabled state is left as
				// it was.
				unitButtons[i].image = upgradeImage;
			}

			if (InputUtil.isClicked(unitButtons[i], pointer)) {
				if (combatant.barracks.unlocked[i]) {
					// Leaving for mode 6 returns at once, so close and money buttons are not
					// handled in this call.
					barracksIndex = i;
					setMode(6, null);
					return;
				}

				// A local purchase deducts the coins and unlocks the barracks at once; online the
				// server does it (17), as in mode 2.
				if (context.getStoreService().getSyncMode() == 1) {
					context.getRemoteShop().unlockUnit(i);
				} else {
					combatant.money -= shop.getUnitCost(i);
					combatant.barracks.unlocked[i] = true;
				}
			}
		}

		// Closing from mode 5 ends the whole dialog with result 1.
		if (backPressed ||
			InputUtil.isClicked(closeButton, pointer))
		{
			result = 1;
			open = false;
		} else if (InputUtil.isClicked(getMoneyButton, pointer)) {
			// The current mode is passed along with the request for coins.
			context.getCampaign().territoryMap.askWatchAdvert(mode);
		}
	}

	/**
	 * Credits purchased coins, then enables each recruitment button only when it is affordable and
	 * the shop says its value is still below the limit.
	 */
	private void handleRecruitInput(PointerEvent pointer, boolean backPressed) {
		ShopConfig shop = context.getShopConfig();
		Combatant combatant = context.getCampaign().player;
		int consumedCoins = context.getStoreService().collectPurchasedCoins();
		if (consumedCoins != 0) {
			combatant.money += consumedCoins;
		}

		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		}

		for (int i = 0; i < 2; ++i) {
			int cost = shop.getRecruitCost(barracksIndex, i);
			final Barracks barracks = combatant.barracks;
			// Index 0 is checked against capacity, index 1 against barracks.target.
			int currentValue = (i == 0) ? barracks.capacity[barracksIndex] : barracks.target[barracksIndex];
			recruitButtons[i].pressed = (cost > combatant.money || !shop.isBelowLimit(barracksIndex, i, currentValue));

			if (InputUtil.isClicked(recruitButtons[i], pointer)) {
				recruitIndex = i;
				switch (i) {
					// The title set here is the heading that drawUpgradeDetail shows.
					case 0: title = "CAPACITY"; break;
					case 1: title = "RECRUITMENT SPEED"; break;
				}

				setMode(7, null);
			}
		}

		if (backPressed ||
			InputUtil.isClicked(closeButton, pointer))
		{
			// Back returns to the barracks list instead of closing the dialog.
			setMode(5, null);
		} else if (InputUtil.isClicked(getMoneyButton, pointer)) {
			context.getCampaign().territoryMap.askWatchAdvert(mode);
		}
	}

	/**
	 * Both buttons close the dialog; the caller tells them apart through getResult, 1 for cancel
	 * or back and 2 for the action.
	 */
	private void handleTerritoryInput(PointerEvent pointer, boolean backPressed) {
		if (backPressed ||
			InputUtil.isClicked(cancelButton, pointer))
		{
			result = 1;
			open = false;
		} else if (InputUtil.isClicked(updateButton, pointer)) {
			result = 2;
			open = false;
		}
	}

	/**
	 * Enables each of the five stat buttons only when the upgrade is affordable and the shop
	 * allows it for the unit's current stats.
	 */
	private void handleStatsInput(PointerEvent pointer, boolean backPressed) {
		ShopConfig shop = context.getShopConfig();
		Combatant combatant = context.getCampaign().player;
		int consumedCoins = context.getStoreService().collectPurchasedCoins();
		if (consumedCoins != 0) {
			combatant.money += consumedCoins;
		}

		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		}

		for (int i = 0; i < 5; ++i) {
			int cost = shop.getStatCost(barracksIndex, i);
			statButtons[i].pressed = (cost > combatant.money ||
				!shop.canUpgradeStat(barracksIndex, i, combatant.unitStats[barracksIndex]));

			if (InputUtil.isClicked(statButtons[i], pointer)) {
				statIndex = i;
				switch (i) {
					// The title set here is the heading that drawStatDetail shows.
					case 0: title = "HP"; break;
					case 1: title = "ACCURACY"; break;
					case 2: title = "CLIP SIZE"; break;
					case 3: title = "RELOAD SPEED"; break;
					case 4: title = "FIRE RATE"; break;
				}

				setMode(4, null);
			}
		}

		if (backPressed ||
			InputUtil.isClicked(closeButton, pointer))
		{
			// Back returns to the unit list instead of closing the dialog.
			setMode(2, null);
		} else if (InputUtil.isClicked(getMoneyButton, pointer)) {
			context.getCampaign().territoryMap.askWatchAdvert(mode);
		}
	}

	/**
	 * Matches handleBarracksInput except that an unlocked unit opens its stats screen (mode 3)
	 * rather than recruitment.
	 */
	private void handleUnitsInput(PointerEvent pointer, boolean backPressed) {
		ShopConfig shop = context.getShopConfig();
		Combatant combatant = context.getCampaign().player;
		int consumedCoins = context.getStoreService().collectPurchasedCoins();
		if (consumedCoins != 0) {
			combatant.money += consumedCoins;
		}

		tick++;
		if (tick >= 60) tick -= 60;

		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		}

		for (int i = 0; i < 4; i++) {
			if (!combatant.barracks.unlocked[i]) {
				unitButtons[i].pressed = (shop.getUnitCost(i) > combatant.money);
			} else {
				unitButtons[i].image = upgradeImage;
			}

			if (InputUtil.isClicked(unitButtons[i], pointer)) {
				if (combatant.barracks.unlocked[i]) {
					barracksIndex = i;
					openStatsDialog();
					return;
				}

				// In sync mode 1 the unlock is sent to the remote shop and the local money and
				// unlock flags are left unchanged here.
				if (context.getStoreService().getSyncMode() == 1) {
					context.getRemoteShop().unlockUnit(i);
				} else {
					combatant.money -= shop.getUnitCost(i);
					combatant.barracks.unlocked[i] = true;
				}
			}
		}

		if (backPressed ||
			InputUtil.isClicked(closeButton, pointer))
		{
			result = 1;
			open = false;
		} else if (InputUtil.isClicked(getMoneyButton, pointer)) {
			context.getCampaign().territoryMap.askWatchAdvert(mode);
		}
	}

	private void handleUpgradeInput(PointerEvent pointer, boolean backPressed) {
		ShopConfig shop = context.getShopConfig();
		Combatant combatant = context.getCampaign().player;
		// Disabled when the upgrade is unaffordable or the value is no longer below the shop limit.
		upgradeStatButton.pressed = (shop.getRecruitCost(barracksIndex, recruitIndex) > combatant.money
			|| !shop.isBelowLimit(barracksIndex, recruitIndex, (recruitIndex == 0) ? combatant.barracks.capacity[barracksIndex] : combatant.barracks.target[barracksIndex]));
		// Help, upgrade and back are one else-if chain, so a single call performs one of them at
		// most.
		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		} else if (InputUtil.isClicked(upgradeStatButton, pointer)) {
			if (context.getStoreService().getSyncMode() == 1) {
				// Online upgrades go to the remote shop; offline, the shop applies the purchase to
				// the player directly.
				context.getRemoteShop().upgradeBarracks(barracksIndex, recruitIndex);
			} else {
				shop.buyCapacity(combatant, barracksIndex, recruitIndex);
			}
		} else if (backPressed ||
			InputUtil.isClicked(closeButton, pointer))
		{
			// Back returns to the recruitment screen for the same barracks.
			setMode(6, null);
		}
	}

	/**
	 * Mirrors handleUpgradeInput for one unit stat; back returns to mode 3.
	 */
	private void handleStatInput(PointerEvent pointer, boolean backPressed) {
		ShopConfig shop = context.getShopConfig();
		Combatant combatant = context.getCampaign().player;
		// Disabled when the upgrade is unaffordable or the shop refuses this stat for the current stats.
		upgradeStatButton.pressed = (shop.getStatCost(barracksIndex, statIndex) > combatant.money
			|| !shop.canUpgradeStat(barracksIndex, statIndex, combatant.unitStats[barracksIndex]));
		if (InputUtil.isClicked(helpButton, pointer)) {
			context.getCampaign().territoryMap.showHelp(mode);
		} else if (InputUtil.isClicked(upgradeStatButton, pointer)) {
			if (context.getStoreService().getSyncMode() == 1) {
				context.getRemoteShop().upgradeStat(barracksIndex, statIndex);
			} else {
				shop.buyStatUpgrade(combatant, barracksIndex, statIndex);
			}
		} else if (backPressed ||
			InputUtil.isClicked(closeButton, pointer))
		{
			setMode(3, null);
		}
	}

	/**
	 * Draws four columns of box, preview, minus and plus buttons, the army count and the reserve
	 * left after this army.
	 */
	private void drawArmy(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		final Combatant combatant = context.getCampaign().player;

		canvas.draw(background, originX, originY);
		for (int i = 0; i < 4; ++i) {
			canvas.draw(unitBox, originX + i * 125 + 10, originY + 19);

			drawUnit(units[i], canvas);

			drawTinyButton(minusButtons[i], canvas);
			drawTinyButton(plusButtons[i], canvas);

			rect.x = originX + i * 125 + 43;
			rect.y = originY + 124;
			rect.width = 38;
			rect.height = 32;
			font.enqueueText(0, 1, title = String.valueOf(armyCounts[i]), 20, rect, 1, 1, 0, null);

			// delta is positive when the army shrinks below the territory's count: reserve 5,
			// territory 3 and army 4 give 5 + (3 - 4) = 4 shown.
			int delta = ((target != null) ? target.unitCounts[i] : 0) -
						armyCounts[i];

			rect.x = originX + i * 125 + 10;
			rect.y = originY + 95;
			rect.width = 104;
			rect.height = 25;
			font.enqueueText(0, 1, title = String.valueOf(combatant.unitCounts[i] + delta), 20, rect, 1, 1, 0, null);
		}

		// The help icon is drawn bare, with no skin behind it.
		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(updateButton, canvas);
		drawButton(cancelButton, canvas);
	}

	/**
	 * Draws the barracks screen: heading, balance, four barracks icons, prices and blinking
	 * padlocks for locked ones, then the buttons.
	 */
	private void drawBarracks(Canvas canvas) {
		ShopConfig shop = context.getShopConfig();
		final FontRenderer font = context.getFontRenderer();
		final Combatant combatant = context.getCampaign().player;

		canvas.draw(background, originX, originY);

		rect.x = originX + 2;
		rect.y = originY + 3;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, "UPGRADE BARRACKS", 20, rect, 1, 1, 0, null);

		canvas.draw(coinIcon, originX + 203, originY + 38);
		rect.x = originX + 225;
		rect.y = originY + 30;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, title = String.valueOf(combatant.money), 20, rect, 0, 1, 0, null);

		for (int i = 0; i < 4; ++i) {
			int boxX = originX + i * 125 + 10;
			canvas.draw(unitBox, boxX, originY + 63);
			canvas.draw(barracksIcons[i], boxX, originY + 63);

			if (!combatant.barracks.unlocked[i]) {
				rect.x = boxX;
				rect.y = originY + 139;
				rect.width = 104;
				rect.height = 26;
				font.enqueueText(0, 1, title = String.valueOf(shop.getUnitCost(i)), 20, rect, 1, 1, 0, null);

				// blinking padlock on locked barracks
				if (tick >= 30) {
					canvas.draw(padlockIcon, originX + i * 125 + 48, originY + 99);
				}
			}

			drawUpgradeButton(unitButtons[i], canvas);
		}

		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(closeButton, canvas);
		drawButton(getMoneyButton, canvas);
	}

	/**
	 * Draws one recruitment column at x originX + 171 + 100 * index (321 and 421 with originX
	 * 150); capacity is shown as a whole number and the other value with one decimal.
	 */
	private void drawRecruitStat(int index, float value, Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		final int boxX = index * 100 + originX + 171;
		final int boxY = originY + 75;
		canvas.draw(attributeBox, boxX, boxY);
		canvas.draw(percentageBox, boxX, originY + 138);
		drawTinyButton(recruitButtons[index], canvas);
		canvas.draw(capacityIcons[index], boxX, boxY);

		String statValue;
		switch (index) {
			case 0: statValue = String.valueOf((int)value); break;
			default: statValue = String.format(Locale.ENGLISH, "%.1f", value);
		}

		rect.x = boxX;
		rect.y = originY + 138;
		rect.width = percentageBox.width;
		rect.height = percentageBox.height;
		font.enqueueText(0, 1, statValue, 20, rect, 1, 1, 0, null);
	}

	/**
	 * Draws the recruitment screen for barracksIndex under the same heading text as the stats
	 * screen.
	 */
	private void drawRecruit(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		final Combatant combatant = context.getCampaign().player;

		canvas.draw(background, originX, originY);

		rect.x = originX + 2;
		rect.y = originY + 3;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, "UPGRADE STATS", 20, rect, 1, 1, 0, null);

		canvas.draw(coinIcon, originX + 203, originY + 38);
		rect.x = originX + 225;
		rect.y = originY + 30;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, title = String.valueOf(combatant.money), 20, rect, 0, 1, 0, null);

		for (int i = 0; i < 2; ++i) {
			// Only the second value is divided by 60 before display, so a stored 90 shows as 1.5
			// while capacity shows as stored.
			float value = (i == 0) ? combatant.barracks.capacity[barracksIndex] : combatant.barracks.target[barracksIndex] / 60.0f;
			drawRecruitStat(i, value, canvas);
		}

		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(closeButton, canvas);
		drawButton(getMoneyButton, canvas);
	}

	/**
	 * A pressed button is drawn with the disabled skin and an unpressed one with the normal skin;
	 * the button's own image is always drawn on top at the same spot.
	 */
	private void drawButton(Button button, Canvas canvas) {
		if (button.pressed) {
			canvas.draw(buttonSkin.disabledImage, button.x, button.y);
		} else {
			canvas.draw(buttonSkin.image, button.x, button.y);
		}
		canvas.draw(button.image, button.x, button.y);
	}

	/**
	 * Same layering as drawButton, with the tiny skin used for the plus, minus and increase
	 * buttons.
	 */
	private void drawTinyButton(Button button, Canvas canvas) {
		if (button.pressed) {
			canvas.draw(tinyButtonSkin.disabledImage, button.x, button.y);
		} else {
			canvas.draw(tinyButtonSkin.image, button.x, button.y);
		}
		canvas.draw(button.image, button.x, button.y);
	}

	/**
	 * Same layering as drawButton, with the unlock-or-upgrade skin used for the unit and barracks
	 * buttons.
	 */
	private void drawUpgradeButton(Button button, Canvas canvas) {
		if (button.pressed) {
			canvas.draw(unlockButtonSkin.disabledImage, button.x, button.y);
		} else {
			canvas.draw(unlockButtonSkin.image, button.x, button.y);
		}
		canvas.draw(button.image, button.x, button.y);
	}

	/**
	 * Draws the territory screen with the name from openTerritoryDialog as a size-30 heading.
	 */
	private void drawTerritory(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();

		canvas.draw(background, originX, originY);

		drawButton(updateButton, canvas);
		drawButton(cancelButton, canvas);

		rect.x = originX + 10;
		rect.y = originY + 10;
		rect.width = 380;
		rect.height = 82;
		font.enqueueText(0, 1, title, 30, rect, 1, 1, 0, null);
	}

	/**
	 * Shows each preview as the first image of its first frame; a helmet adds the extra
	 * animation's first image, shifted by that frame's offsets.
	 */
	private void drawUnit(Soldier unit, Canvas canvas) {
		canvas.draw(unit.animation.frames[0].frameImages[0], (int)unit.posX, (int)unit.posY);
		if (unit.hasHelmet) {
			final AnimationFrames frame = unit.extraAnimation.frames[0];
			canvas.draw(frame.frameImages[0],
				(int)unit.posX + frame.frameOffsetX[0],
				(int)unit.posY + frame.frameOffsetY[0]);
		}
	}

	/**
	 * Draws one stat column at x originX + 21 + 100 * index (171 to 571 with originX 150): health
	 * and clip size as integers, accuracy with a percent sign, the others with two decimals.
	 */
	private void drawStat(int index, float value, Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		final int boxX = index * 100 + originX + 21;
		final int boxY = originY + 75;
		canvas.draw(attributeBox, boxX, boxY);
		canvas.draw(percentageBox, boxX, originY + 138);
		drawTinyButton(statButtons[index], canvas);
		canvas.draw(statIcons[index], boxX, boxY);

		String statValue;
		switch (index) {
			case 0: statValue = String.valueOf((int)value); break;
			case 1: statValue = ((int)value + "%"); break;
			case 2: statValue = String.valueOf((int)value); break;
			case 3: statValue = String.format(Locale.ENGLISH, "%.2f", value); break;
			case 4: statValue = String.format(Locale.ENGLISH, "%.2f", value); break;
			default: statValue = String.format(Locale.ENGLISH, "%.2f", value);
		}

		rect.x = boxX;
		rect.y = originY + 138;
		rect.width = percentageBox.width;
		rect.height = percentageBox.height;
		font.enqueueText(0, 1, statValue, 20, rect, 1, 1, 0, null);
	}

	/**
	 * Draws the five stats of the unit type in barracksIndex; reload speed and fire rate are
	 * divided by 60 first, so 90 appears as 1.50.
	 */
	private void drawStats(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		final Combatant combatant = context.getCampaign().player;

		canvas.draw(background, originX, originY);

		rect.x = originX + 2;
		rect.y = originY + 3;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, "UPGRADE STATS", 20, rect, 1, 1, 0, null);

		canvas.draw(coinIcon, originX + 203, originY + 38);
		rect.x = originX + 225;
		rect.y = originY + 30;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, title = String.valueOf(combatant.money), 20, rect, 0, 1, 0, null);

		for (int i = 0; i < 5; ++i) {
			float value;
			switch (i) {
				case 0: value = combatant.unitStats[barracksIndex].health; break;
				case 1: value = combatant.unitStats[barracksIndex].accuracy; break;
				case 2: value = combatant.unitStats[barracksIndex].clipSize; break;
				case 3: value = combatant.unitStats[barracksIndex].reloadSpeed / 60.0f; break;
				case 4: value = combatant.unitStats[barracksIndex].fireRate / 60.0f; break;
				default: value = combatant.unitStats[barracksIndex].fireRate / 60.0f;
			}
			drawStat(i, value, canvas);
		}

		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(closeButton, canvas);
		drawButton(getMoneyButton, canvas);
	}

	/**
	 * Draws the units screen: heading, balance and for each type its box, preview, price and
	 * blinking padlock while locked, plus its upgrade button.
	 */
	private void drawUnits(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		ShopConfig shop = context.getShopConfig();
		final Combatant combatant = context.getCampaign().player;

		canvas.draw(background, originX, originY);

		rect.x = originX + 2;
		rect.y = originY + 3;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, "UPGRADE UNITS", 20, rect, 1, 1, 0, null);

		canvas.draw(coinIcon, originX + 203, originY + 38);
		rect.x = originX + 225;
		rect.y = originY + 30;
		rect.width = 496;
		rect.height = 30;
		font.enqueueText(0, 1, title = String.valueOf(combatant.money), 20, rect, 0, 1, 0, null);

		for (int i = 0; i < 4; ++i) {
			int boxX = originX + i * 125 + 10;
			canvas.draw(unitBox, boxX, originY + 63);

			drawUnit(units[i], canvas);

			if (!combatant.barracks.unlocked[i]) {
				rect.x = boxX;
				rect.y = originY + 139;
				rect.width = 104;
				rect.height = 26;
				font.enqueueText(0, 1, title = String.valueOf(shop.getUnitCost(i)), 20, rect, 1, 1, 0, null);

				// blinking padlock on locked units
				if (tick >= 30) {
					canvas.draw(padlockIcon, originX + i * 125 + 48, originY + 99);
				}
			}

			drawUpgradeButton(unitButtons[i], canvas);
		}

		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(closeButton, canvas);
		drawButton(getMoneyButton, canvas);
	}

	/**
	 * Shows the chosen recruitment value before and after one upgrade, along with its cost.
	 */
	private void drawUpgradeDetail(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		ShopConfig shop = context.getShopConfig();
		final Combatant combatant = context.getCampaign().player;
		final int boxX = originX + 121;
		final int boxY = originY + 100;

		float stat = 0, nextStat;
		stat = (recruitIndex == 0) ? combatant.barracks.capacity[barracksIndex] : combatant.barracks.target[barracksIndex];

		// The next value adds the shop's increment; capacity 10 with increment 5 shows 10 then 15.
		nextStat = stat + shop.getRecruitIncrement(barracksIndex, recruitIndex);

		canvas.draw(background, originX, originY);

		rect.x = originX;
		rect.y = originY;
		rect.width = 500;
		rect.height = 68;
		font.enqueueText(0, 1, title, 20, rect, 1, 1, 0, null);

		canvas.draw(coinIcon, originX + 203, originY + 58);
		String balance = String.valueOf(combatant.money);
		rect.x = originX + 225;
		rect.y = originY + 50;
		rect.width = 143;
		rect.height = 30;
		font.enqueueText(0, 1, balance, 20, rect, 0, 1, 0, null);

		// The second value uses the divide-by-60, one-decimal format, so 120 raised by 30 reads
		// 2.0 then 2.5.
		String previousValue = (recruitIndex == 0) ?
			String.valueOf((int)stat) :
			String.format(Locale.ENGLISH, "%.1f", stat / 60.0f);
		rect.x = originX + 101;
		rect.y = originY + 167;
		rect.width = 97;
		rect.height = 30;
		font.enqueueText(0, 1, previousValue, 30, rect, 1, 1, 0, null);

		String nextValue = (recruitIndex == 0) ?
			String.valueOf((int)nextStat) :
			String.format(Locale.ENGLISH, "%.1f", nextStat / 60.0f);
		rect.x = originX + 301;
		rect.y = originY + 167;
		rect.width = 97;
		rect.height = 30;
		font.enqueueText(0, 1, nextValue, 30, rect, 1, 1, 0, null);

		// Two identical icon boxes 200 pixels apart, with the arrow drawn between them.
		canvas.draw(attributeBox, boxX, boxY);
		canvas.draw(capacityIcons[recruitIndex], boxX, boxY);

		canvas.draw(attributeBox, boxX + 200, boxY);
		canvas.draw(capacityIcons[recruitIndex], boxX + 200, boxY);

		canvas.draw(upgradeArrow, originX + 188, originY + 100);

		String upgradeCost = String.valueOf(shop.getRecruitCost(barracksIndex, recruitIndex));
		canvas.draw(coinIcon, originX + 203, originY + 119);
		rect.x = originX + 225;
		rect.y = originY + 114;
		rect.width = 143;
		rect.height = 30;
		font.enqueueText(0, 1, upgradeCost, 20, rect, 0, 1, 0, null);

		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(upgradeStatButton, canvas);
		drawButton(closeButton, canvas);
	}

	/**
	 * Shows the chosen stat before and after one upgrade, formatted as in drawStat.
	 */
	private void drawStatDetail(Canvas canvas) {
		final FontRenderer font = context.getFontRenderer();
		ShopConfig shop = context.getShopConfig();
		final Combatant combatant = context.getCampaign().player;
		final int boxX = originX + 121;
		final int boxY = originY + 100;

		float stat = 0, nextStat;
		switch (statIndex) {
			case 0: stat = combatant.unitStats[barracksIndex].health; break;
			case 1: stat = combatant.unitStats[barracksIndex].accuracy; break;
			case 2: stat = combatant.unitStats[barracksIndex].clipSize; break;
			case 3: stat = combatant.unitStats[barracksIndex].reloadSpeed; break;
			case 4: stat = combatant.unitStats[barracksIndex].fireRate; break;
			default: stat = combatant.unitStats[barracksIndex].fireRate;
		}
		// One increment from the shop is added to the raw stat before any scaling.
		nextStat = stat + shop.getStatIncrement(barracksIndex, statIndex);

		canvas.draw(background, originX, originY);

		rect.x = originX;
		rect.y = originY;
		rect.width = 500;
		rect.height = 68;
		font.enqueueText(0, 1, title, 30, rect, 1, 1, 0, null);

		canvas.draw(coinIcon, originX + 203, originY + 58);
		String balance = String.valueOf(combatant.money);
		rect.x = originX + 225;
		rect.y = originY + 50;
		rect.width = 143;
		rect.height = 30;
		font.enqueueText(0, 1, balance, 20, rect, 0, 1, 0, null);

		String previousValue;
		// Reload speed and fire rate are divided by 60 and shown with two decimals, so 90 raised
		// by 6 reads 1.50 then 1.60.
		if (statIndex == 3 || statIndex == 4) {
			float currentValue = stat / 60.0f;
			previousValue = String.format(Locale.ENGLISH, "%.2f", currentValue);
		} else {
			// Accuracy keeps a percent sign (70 shows as 70%); health and clip size are truncated
			// to whole numbers.
			previousValue = (statIndex == 1) ?
				String.format(Locale.ENGLISH, "%d%%", (int)stat) :
				String.format(Locale.ENGLISH, "%d", (int)stat);
		}
		rect.x = originX + 101;
		rect.y = originY + 167;
		rect.width = 97;
		rect.height = 30;
		font.enqueueText(0, 1, previousValue, 30, rect, 1, 1, 0, null);

		String nextValue;
		if (statIndex == 3 || statIndex == 4) {
			float nextValueFloat = nextStat / 60.0f;
			nextValue = String.format(Locale.ENGLISH, "%.2f", nextValueFloat);
		} else {
			nextValue = (statIndex == 1) ?
				String.format(Locale.ENGLISH, "%d%%", (int)nextStat) :
				String.format(Locale.ENGLISH, "%d", (int)nextStat);
		}
		rect.x = originX + 301;
		rect.y = originY + 167;
		rect.width = 97;
		rect.height = 30;
		font.enqueueText(0, 1, nextValue, 30, rect, 1, 1, 0, null);

		canvas.draw(attributeBox, boxX, boxY);
		canvas.draw(statIcons[statIndex], boxX, boxY);

		canvas.draw(attributeBox, boxX + 200, boxY);
		canvas.draw(statIcons[statIndex], boxX + 200, boxY);

		canvas.draw(upgradeArrow, originX + 188, originY + 100);

		String upgradeCost = String.valueOf(shop.getStatCost(barracksIndex, statIndex));
		canvas.draw(coinIcon, originX + 203, originY + 119);
		rect.x = originX + 225;
		rect.y = originY + 114;
		rect.width = 143;
		rect.height = 30;
		font.enqueueText(0, 1, upgradeCost, 20, rect, 0, 1, 0, null);

		canvas.draw(helpButton.image, helpButton.x, helpButton.y);
		drawButton(upgradeStatButton, canvas);
		drawButton(closeButton, canvas);
	}

	/**
	 * Opens the screen for the given mode; data is used only by modes 0 and 1, and mode 0 needs it
	 * non-null. Values outside 0 to 7 change nothing.
	 */
	public void setMode(int mode, Territory data) {
		switch (mode) {
			case 0:
				openTerritoryDialog(data);
				break;
			case 1:
				openArmyDialog(data);
				break;
			case 2:
				openUnitsDialog();
				break;
			case 3:
				openStatsDialog();
				break;
			case 4:
				openStatDetailDialog();
				break;
			case 5:
				openBarracksDialog();
				break;
			case 6:
				openRecruitDialog();
				break;
			case 7:
				openUpgradeDetailDialog();
				break;
		}
	}

	/**
	 * Refreshes the money button's disabled state from the store on every call, before the current
	 * mode's handler runs.
	 */
	public void handleInput(PointerEvent pointer, boolean backPressed) {
		getMoneyButton.pressed = !context.getStoreService().canGetMoney();

		switch (mode) {
			case 0:
				handleTerritoryInput(pointer, backPressed);
				break;
			case 1:
				handleArmyInput(pointer, backPressed);
				break;
			case 2:
				handleUnitsInput(pointer, backPressed);
				break;
			case 3:
				handleStatsInput(pointer, backPressed);
				break;
			case 4:
				handleStatInput(pointer, backPressed);
				break;
			case 5:
				handleBarracksInput(pointer, backPressed);
				break;
			case 6:
				handleRecruitInput(pointer, backPressed);
				break;
			case 7:
				handleUpgradeInput(pointer, backPressed);
				break;
		}
	}

	/**
	 * Queued text is flushed before the fill, so text enqueued by the draw calls below is still
	 * queued when this returns.
	 */
	public void render(Canvas canvas) {
		context.getFontRenderer().flushQueue();

		final float opacity = 0.33f;
		// Dims the whole 800 by 480 area with black at one-third opacity behind the dialog.
		ScreenFill.fill(0, 0, 800, 480, 0.0f, 0.0f, 0.0f, opacity, canvas);

		switch (mode) {
			case 0:
				drawTerritory(canvas);
				break;
			case 1:
				drawArmy(canvas);
				break;
			case 2:
				drawUnits(canvas);
				break;
			case 3:
				drawStats(canvas);
				break;
			case 4:
				drawStatDetail(canvas);
				break;
			case 5:
				drawBarracks(canvas);
				break;
			case 6:
				drawRecruit(canvas);
				break;
			case 7:
				drawUpgradeDetail(canvas);
				break;
		}
	}

	/**
	 * Becomes false only when a handler closes the dialog; moving between screens leaves it true.
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Returns the field itself, not a copy, so later edits in army mode show through and writes by
	 * the caller reach the dialog.
	 */
	public int[] getArmyCounts() {
		return armyCounts;
	}

	public int getResult() {
		return result;
	}
}
