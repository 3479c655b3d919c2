/*
 * Represents one side of a battle as counts and stats for four unit types, tied to a faction and a
 * name. An army is built in one of three ways: as a full copy of a combatant, from a territory, or
 * from JSON through load. toJson writes the name, colour, counts and stats back out as JSON text.
 */
package battle;

import core.GameContext;
import app.map.Territory;
import gamestate.Combatant;
import unit.UnitStats;
import unit.UnitStatsLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import wargame.RandomUtil;

public class Army {
    public int[] unitCounts;
    public UnitStats[] unitStats;
    public Combatant faction;
    public String name;

    /**
     * Counts start at zero and stats at defaults; faction and name stay unset until load fills
     * them.
     */
    public Army() {
        unitCounts = new int[4];
        unitStats = new UnitStats[4];
        for (int t=0; t<4; ++t) {
            unitStats[t] = new UnitStats();
        }
    }
    /**
     * Returns a fragment with no enclosing braces, so the caller must wrap it in an object.
     */
    public String toJson() {
        String counts = UnitStatsLoader.quantitiesToJson(unitCounts);
        String stats = UnitStatsLoader.unitStatsToJson(unitStats);
        String name = "\"name\": \"" + this.name + "\",\n";
        String c = "\"colour\": " + faction.colour + ",\n";
        return name + c + "\"unit_types\": [\n" + counts + "],\n" + stats;
    }

    /**
     * A colour equal to the player's selects the player; any other colour indexes the opponents
     * array, so it must be in range. The faction's stats are copied first and then parsed from the
     * unit_stats array.
     */
    void load(JSONObject json, GameContext context) {
        Combatant defaultFaction = context.getCampaign().player;
        name =  json.optString("name");
        int colour = json.optInt("colour");
        if (colour == defaultFaction.colour) {
            faction = defaultFaction;
        } else {
            faction = context.getCampaign().opponents[colour];
        }
        faction.colour = colour;
        for (int t = 0; t < 4; ++t) {
            UnitStats.copyFrom(unitStats[t], faction.unitStats[t]);
        }
        JSONArray counts = json.optJSONArray("unit_types");
        JSONArray stats = json.optJSONArray("unit_stats");
        UnitStatsLoader.parseQuantities(unitCounts, counts);
        UnitStatsLoader.parseUnitStats(unitStats, stats);
    }

    /**
     * Counts are copied one by one into new arrays, so later changes to this army leave the
     * combatant's counts alone.
     */
    public Army(Combatant combatant) {
        faction = combatant;
        name = combatant.name;
        unitCounts = new int[4];
        unitStats = new UnitStats[4];
        for (int t=0; t<4; ++t) {
            unitCounts[t] = combatant.unitCounts[t];
            unitStats[t] = new UnitStats();
            UnitStats.copyFrom(unitStats[t], combatant.unitStats[t]);
        }
    }
    public Army(Territory player, Combatant combatant) {
        faction = combatant;
        unitCounts = new int[4];
        unitStats = new UnitStats[4];
        for (int t=0; t<4; ++t) {
            unitStats[t] = new UnitStats();
        }
        name = combatant.name;
        // An HQ draws units out of the combatant's reserves. Each pass takes a random share of
        // every type still held. It stops once reserves are empty or 50 units are drawn. For
        // example, with 48 drawn, a draw of 5 is cut to 2, reaching 50.
        if (player.hq) {
            int total = 0;
            boolean possible;
            do {
                possible = false;
                // take a random share of each remaining unit type, capped at 50 units in total
                for (int t=0; t < 4; ++t) {
                    int qty = combatant.unitCounts[t];
                    if (qty > 0) {
                        qty = RandomUtil.nextInt(qty) + 1;
                        if (total + qty > 50) {
                            qty = 50 - total;
                        }
                        total += qty;
                        unitCounts[t] += qty;
                        combatant.unitCounts[t] -= qty;
                        possible = true;
                    }
                }
            } while (possible && total < 50);
        } else {
            // Other territories use their own counts and leave the combatant's reserves untouched.
            for (int t=0; t < 4; ++t) {
                unitCounts[t] = player.unitCounts[t];
            }
        }
        // Stats always come from the combatant, whichever branch set the counts.
        for (int t=0; t < 4; ++t) {
            UnitStats.copyFrom(unitStats[t], combatant.unitStats[t]);
        }
    }
}
