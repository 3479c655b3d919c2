/*
 * Models one map territory: its owner colour with cached RGB, four per-type unit counts and their
 * sum, and geometry and neighbour fields. loadFromJson and toJson move the name, HQ flag, colour
 * and counts to and from JSON. loadDefaults reloads from one JSON object shared by all
 * territories. applyBattleResult settles a fight here by updating the owning combatant, announcing
 * a defeat or a winner through the map screen, and giving the territory to the army or back to the
 * defaults.
 */
package app.map;

import wargame.UnitDataCodec;
import wargame.Position;

import battle.Army;
import game.particles.IntVec3;
import gamestate.Combatant;
import unit.UnitStatsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One map territory. It holds its owner colour, cached RGB components and per-type unit counts.
 */
public class Territory {

	public String name;
	public int id;
	public boolean hq;
	public int actionCount;
	public int centreX;
	public int centreY;
	public int outlineLength;
	public int unitTotal;
	public int colour;
	public int attackerRed;
	public int attackerGreen;
	public int attackerBlue;
	public int[] neighbours;
	public int neighbourCount;
	public int perimeter;
	public int blinkTicks;
	public int red;
	public int green;
	public int blue;
	public int labelX;
	public int labelY;
	public int baseIncome;
	public Position[] outline;

	public TerritoryMapScreen screen;
	public int[] unitCounts;
	public int[] desiredUnits;

	/**
	 * Shared by every Territory; it is set through setDefaults and read by loadDefaults.
	 */
	private static JSONObject defaults;

	public Territory(TerritoryMapScreen scr1) {
		screen = scr1;
		unitCounts = new int[4];
		desiredUnits = new int[4];
	}

	/**
	 * Writes the keys that loadFromJson reads back: name, hq as 1/0, colour and units.
	 */
	String toJson() {
		StringBuilder builder;

		builder = new StringBuilder();

		builder.append("{\n");
		builder.append("\"name\": " + "\"" + name + "\"" + ",\n");
		builder.append("\"hq\": " + (hq ? 1 : 0) + ",\n");
		builder.append("\"colour\": " + colour + ",\n");

		builder.append("\"units\" : [\n");
		// A comma precedes every entry but the first, giving four objects in type order 0..3, each
		// named by UnitDataCodec.unitTypeName.
		for (int i = 0; i < 4; i++) {
			if (i != 0) {
				builder.append(",\n");
			}
			builder.append("{\n");
			builder.append("\"type\": " + "\"" + UnitDataCodec.unitTypeName(i)
					+ "\"" + ",\n");
			builder.append("\"quantity\": " + unitCounts[i] + "\n");
			builder.append("}\n");
		}
		builder.append("],\n");
		// desired_units is written as well, though loadFromJson reads only units.
		builder.append("\"desired_units\" : [\n");

		for (int i = 0; i < 4; i++) {
			if (i != 0) {
				builder.append(",\n");
			}
			builder.append("{\n");
			builder.append("\"type\": " + "\"" + UnitDataCodec.unitTypeName(i)
					+ "\"" + ",\n");
			builder.append("\"quantity\": " + desiredUnits[i] + "\n");
			builder.append("}\n");
		}

		builder.append("]\n");

		builder.append("}\n");

		return builder.toString();
	}

	/**
	 * red/green/blue are derived from colour. Any later change of colour must recompute them, as
	 * applyBattleResult does.
	 */
	void loadFromJson(boolean unused, JSONObject obj) {

		IntVec3 vi;

		name = obj.optString("name");
		// optInt yields 0 for a missing or non-numeric value, so only an explicit 1 makes an HQ.
		hq = obj.optInt("hq") == 1;
		colour = obj.optInt("colour");

		vi = new IntVec3();

		UnitDataCodec.colourToRgb(colour, vi);

		red = vi.x;
		green = vi.y;
		blue = vi.z;

		JSONArray array = obj.optJSONArray("units");

		// When "units" is absent, the current counts are kept rather than zeroed.
		if (array != null) {
			UnitStatsLoader.parseQuantities(unitCounts, array);
		}

		// The total is recomputed even when the counts were kept, so it always matches unitCounts
		// after a load.
		updateUnitTotal();

	}

	public void applyBattleResult(Army army) {

		IntVec3 vi;
		Combatant comb;

		vi = new IntVec3();

		comb = screen.getPlayerState();
		// actionCount is cleared on every call, including the calls that return early below.
		actionCount = 0;

		// Acts on the combatant that owns this territory's colour, not always the local player.
		if (colour != comb.colour) {
			comb = screen.getPlayer(colour);
		}

		if (hq) {

			// Any fight on an HQ re-enables the owner's barracks, whatever the outcome.
			comb.barracks.enabled = true;

			// The early returns here skip the RGB and unitTotal refresh at the end.
			if (army != null && army.faction.colour == colour) {
				// An army of the owner's own colour arriving at its HQ goes back to its faction's
				// reserve, and the territory's counts and colour stay as they were.
				army.faction.returnToReserve(army);
				return;
			}

			if (comb.countUnits() > 0) {
				// While the owner still has units, a hostile army only sets the barracks think
				// time to 30 and leaves the territory alone. With no army, execution falls through
				// to loadDefaults.
				if (army != null) {
					comb.barracks.thinkTime = 30;
					return;
				}
			} else {
				// An HQ with no units left loses HQ status and its owner is marked dead before any
				// message is chosen.
				hq = false;
				comb.alive = false;
				screen.clearOwner(comb.colour);

				if (screen.countHqs() == 1) {
					// The last HQ left belongs to the winner: the player, or the opponent of its
					// colour (a draw here leaves no army to name).
					Combatant winner = screen.getPlayerState();
					// Colours 0..9 are scanned. Any HQ held by a colour other than the player's
					// replaces the winner, so the player wins only when no other colour holds one.
					for (int c = 0; c < 10; c++) {
						for (Territory t : screen.territoriesOwnedBy(c)) {
							if (t.hq && c != winner.colour) {
								winner = screen.getPlayer(c);
							}
						}
					}
					if (winner.isAi) {
						screen.addMessage(winner.name.toUpperCase() + " WINS!");
					} else {
						screen.addMessage("YOU WIN!");
					}
				} else {
					if (comb.isAi) {
						screen.addMessage(comb.name.toUpperCase()
								+ " HAS BEEN DEFEATED");
					} else {
						screen.addMessage("YOU HAVE BEEN DEFEATED");
					}
				}
			}
		}

		if (army == null) {
			// With no army, the territory reverts to the shared defaults, so setDefaults must have
			// been called first.
			loadDefaults();
		} else {
			// If the army's faction is dead, the territory takes colour 10.
			colour = (army.faction.alive) ? army.faction.colour : 10;

			for (int type = 0; type < 4; type++) {
				// desiredUnits is set equal to the arriving army; for example, counts {3,0,2,0}
				// fill both arrays with 3, 0, 2, 0.
				unitCounts[type] = army.unitCounts[type];
				desiredUnits[type] = army.unitCounts[type];
			}
		}

		UnitDataCodec.colourToRgb(colour, vi);

		red = vi.x;
		green = vi.y;
		blue = vi.z;

		updateUnitTotal();
	}

	void updateUnitTotal() {
		// Sums the four type counts; for example, {3,0,2,1} gives 6.
		unitTotal = 0;

		for (int i = 0; i < 4; i++) {
			unitTotal += unitCounts[i];
		}
	}

	public static void setDefaults(JSONObject obj) {
		defaults = obj;
	}

	void loadDefaults() {
		// loadFromJson ignores the first argument. The shared defaults replace the name, HQ flag
		// and colour, and replace the counts only when they contain units.
		loadFromJson(true, defaults);
	}
}
