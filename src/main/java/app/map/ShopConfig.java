/*
 * Loads shop prices and limits from data/shop.json into Upgrade records kept per unit type, and
 * applies purchases to a Combatant's money, barracks and unit stats. The constructor first fills
 * every slot of the four arrays with a zeroed Upgrade. The loaders then overwrite entries indexed
 * by the unit type parsed from each JSON entry, so any slot no entry names keeps zeros. Getters
 * read these records by faction or type index, and each buy method checks price and limits,
 * subtracts the cost, then applies the increment.
 */
package app.map;

import wargame.UnitDataCodec;

import gamestate.Combatant;
import unit.UnitStats;
import assets.AssetLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopConfig {

	/**
	 * All four arrays are indexed by unit type 0 to 3; statUpgrades is also indexed by stat 0 to
	 * 4.
	 */
	public Upgrade[] unitCosts;
	public Upgrade[] recruitments;
	public Upgrade[] capacities;
	public Upgrade[][] statUpgrades;

	public ShopConfig(AssetLoader assetLoader) {

		unitCosts = new Upgrade[4];
		recruitments = new Upgrade[4];
		capacities = new Upgrade[4];
		statUpgrades = new Upgrade[4][];

		// Pre-filling every slot means the loaders and getters never meet a null Upgrade, whatever
		// the JSON leaves out.
		for (int i = 0; i < 4; i++) {
			unitCosts[i] = new Upgrade();
			recruitments[i] = new Upgrade();
			capacities[i] = new Upgrade();
			statUpgrades[i] = new Upgrade[5];

			for (int j = 0; j < 5; j++) {
				statUpgrades[i][j] = new Upgrade();
			}
		}

		JSONObject dataObject;

		// Any loading failure becomes an unchecked exception, and its message does not carry the
		// original cause.
		try {
			dataObject = assetLoader.loadJson("data/shop.json");
		} catch (Exception exception) {
			throw new RuntimeException("Failed to load shop config");
		}

		// optJSONArray returns null for a missing key, so an absent array shows up as a
		// NullPointerException at the length checks below, not as one of their messages.
		JSONArray unitCostsData = dataObject.optJSONArray("units");
		JSONArray unitCapacityData = dataObject.optJSONArray("barracks");
		JSONArray unitUpgradesData = dataObject.optJSONArray("stat_upgrades");

		int length;

		// Exact counts are required: 3 unit-cost entries, then 4 barracks entries and 4
		// stat-upgrade entries. Any other length stops construction.
		if ((length = unitCostsData.length()) != 3) {
			throw new RuntimeException("Expected 3 shop units. Got " + length);
		}

		for (int i = 0; i < 3; i++) {
			loadUnitCost(unitCostsData.optJSONObject(i));
		}

		if ((length = unitCapacityData.length()) != 4) {
			throw new RuntimeException("Expected 4 shop barracks. Got " + length);
		}

		for (int i = 0; i < 4; i++) {
			loadRecruitment(unitCapacityData.optJSONObject(i));
		}

		if ((length = unitUpgradesData.length()) != 4) {
			throw new RuntimeException("Expected 4 shop stat upgrades. Got " + length);
		}

		for (int i = 0; i < 4; i++) {
			loadStatUpgrades(unitUpgradesData.optJSONObject(i));
		}
	}

	/**
	 * One barracks entry fills two records for its type. Recruitment takes increment, cost and max
	 * from JSON; capacity takes only cost from JSON, with increment fixed at 1 and max fixed at
	 * 50.
	 */
	private void loadRecruitment(JSONObject data) {
		final int unitType = UnitDataCodec.parseUnitType(data.optString("type"));
		JSONObject upgradeData = data.optJSONObject("recruitment");

		recruitments[unitType].increment = upgradeData.optInt("increment");
		recruitments[unitType].cost = upgradeData.optInt("cost");
		recruitments[unitType].max = upgradeData.optInt("max");

		upgradeData = data.optJSONObject("capacity");

		capacities[unitType].increment = 1;
		capacities[unitType].cost = upgradeData.optInt("cost");
		capacities[unitType].max = 50;
	}

	private void loadStatUpgrades(JSONObject data) {

		final int unitType = UnitDataCodec.parseUnitType(data.optString("type"));
		JSONArray upgradeData = data.optJSONArray("stat_upgrade");

		// Exactly five entries are read, and each is stored under the stat index parsed from its
		// own type field, not under its position. If two entries name the same stat, the later one
		// wins and one slot stays zeroed.
		for (int i = 0; i < 5; i++) {

			JSONObject upgrade = upgradeData.optJSONObject(i);
			int stat = UnitDataCodec.parseStatIndex(upgrade.optString("type"));

			statUpgrades[unitType][stat].increment = upgrade.optInt("increment");
			statUpgrades[unitType][stat].cost = upgrade.optInt("cost");
			statUpgrades[unitType][stat].max = upgrade.optInt("max");
		}
	}

	private void loadUnitCost(JSONObject data) {
		final int unitType = UnitDataCodec.parseUnitType(data.optString("type"));
		final int cost = data.optInt("cost");
		unitCosts[unitType].cost = cost;
	}

	/**
	 * Stat 0 checks the value against the capacity cap of 50; any other stat is compared with the
	 * recruitment max using greater-than.
	 */
	public boolean isBelowLimit(int faction, int stat, int value) {
		if (stat == 0) {
			return value < capacities[faction].max;
		}

		return value > recruitments[faction].max;
	}

	/**
	 * Health, accuracy and clip size may change while below max; reload speed and fire rate may
	 * change while above max. Any stat outside 0 to 4 yields false.
	 */
	public boolean canUpgradeStat(int faction, int stat, UnitStats unitStats) {
		boolean mayUpgrade = false;

		switch (stat) {
		case 0:
			mayUpgrade = unitStats.health < statUpgrades[faction][stat].max;
			break;
		case 1:
			mayUpgrade = unitStats.accuracy < statUpgrades[faction][stat].max;
			break;
		case 2:
			mayUpgrade = unitStats.clipSize < statUpgrades[faction][stat].max;
			break;
		case 3:
			mayUpgrade = unitStats.reloadSpeed > statUpgrades[faction][stat].max;
			break;
		case 4:
			mayUpgrade = unitStats.fireRate > statUpgrades[faction][stat].max;
			break;
		}
		return mayUpgrade;
	}

	/**
	 * Stat 0 selects the capacity record and any other value selects the recruitment record;
	 * getRecruitIncrement below makes the same choice.
	 */
	public int getRecruitCost(int faction, int stat) {
		if (stat == 0) {
			return capacities[faction].cost;
		}

		return recruitments[faction].cost;
	}

	public int getRecruitIncrement(int faction, int stat) {
		if (stat == 0) {
			return capacities[faction].increment;
		}

		return recruitments[faction].increment;
	}

	public int getStatCost(int faction, int stat) {

		return statUpgrades[faction][stat].cost;
	}

	public int getStatIncrement(int faction, int stat) {

		return statUpgrades[faction][stat].increment;
	}

	public int getUnitCost(int unit) {
		return unitCosts[unit].cost;
	}

	/**
	 * Buying a unit type only unlocks it. If the type is already unlocked or the money is short,
	 * nothing changes.
	 */
	public void buyUnit(Combatant combatant, int type) {
		if (combatant.barracks.unlocked[type] == false) {
			if (combatant.money >= unitCosts[type].cost) {
				combatant.money -= unitCosts[type].cost;
				combatant.barracks.unlocked[type] = true;
			}
		}
	}

	/**
	 * Stat 0 buys capacity, which needs the type unlocked and capacity below 50. For example,
	 * capacity 49 with increment 1 becomes 50, and later buys are refused. Other stats buy
	 * recruitment under the target condition shown.
	 */
	public void buyCapacity(Combatant combatant, int type, int stat) {
		if (stat == 0) {
			if (combatant.barracks.capacity[type] < capacities[type].max
					&& combatant.barracks.unlocked[type]) {
				if (combatant.money >= capacities[type].cost) {
					combatant.money -= capacities[type].cost;
					combatant.barracks.capacity[type] += capacities[type].increment;
				}
			}
		} else {
			if (combatant.barracks.target[type] > recruitments[type].max
					&& combatant.barracks.unlocked[type]) {
				if (combatant.money >= recruitments[type].cost) {
					combatant.money -= recruitments[type].cost;
					combatant.barracks.target[type] += recruitments[type].increment;
				}
			}
		}
	}

	public void buyStatUpgrade(Combatant combatant, int type, int stat) {
		// The increment is added exactly as stored, so for reload speed and fire rate, which are
		// limited from above, the shop data decides which way the value moves.
		final int cost = statUpgrades[type][stat].cost;
		final int inc = statUpgrades[type][stat].increment;
		final int max = statUpgrades[type][stat].max;

		// A maxed stat is refused before any money is taken.
		if (combatant.money < cost || !canUpgradeStat(type, stat, combatant.unitStats[type])) {
			return;
		}

		// Money is taken before the switch. canUpgradeStat has already made the same comparisons,
		// so each inner check repeats it.
		combatant.money -= cost;

		switch (stat) {
		case 0:
			if (combatant.unitStats[type].health < max) {
				combatant.unitStats[type].health += inc;
			}
			break;
		case 1:
			if (combatant.unitStats[type].accuracy < max) {
				combatant.unitStats[type].accuracy += inc;
			}
			break;
		case 2:
			if (combatant.unitStats[type].clipSize < max) {
				combatant.unitStats[type].clipSize += inc;
			}
			break;
		case 3:
			if (combatant.unitStats[type].reloadSpeed > max) {
				combatant.unitStats[type].reloadSpeed += inc;
			}
			break;
		case 4:
			if (combatant.unitStats[type].fireRate > max) {
				combatant.unitStats[type].fireRate += inc;
			}
			break;
		}
	}

	/**
	 * Plain holder with package access; any field not set from JSON stays 0.
	 */
	class Upgrade {
		int increment;
		int cost;
		int max;
	}
}
