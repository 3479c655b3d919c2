/*
 * Holds the demo army's starting unlock level, 1, and its unit stats. The constructor takes the
 * unitStats array from the config by reference rather than copying it.
 */
package app.campaign;

import gamestate.DefaultConfig;

import org.json.JSONArray;

/**
 * The levels the tutorial's demo army fights with: the unlocked unit types and the default unit
 * stats.
 */
public class PlayerProfile {
    /** The highest unlocked unit type (0 pistol .. 3 mini gun). */
    public int barracksLevel = 1;
    /** "unit_stats" entries as in defaults.json. */
    public JSONArray unitLevels;

    public PlayerProfile(DefaultConfig config) {
        unitLevels = config.unitStats;
    }
}
