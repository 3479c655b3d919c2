/*
 * Maps between the text names in data files and the integer codes the game uses. Each parse is a
 * linear search in a name table where the position is the code, so reordering a table changes the
 * codes. The name lookups index the same tables directly and throw ArrayIndexOutOfBoundsException
 * for a code out of range.
 */
package wargame;

import game.particles.IntVec3;
import unit.UnitStats;

/**
 * The names used in the data files for unit types, weapon types, stats and colours, and the colour
 * of each team.
 */
public class UnitDataCodec {
    private static final String[] UNIT_TYPES = {"PISTOL", "MACHINE_GUN", "RPG", "MINI_GUN"};
    private static final String[] WEAPON_TYPES = {"BULLET", "ROCKET"};
    private static final String[] STATS = {"HP", "ACCURACY", "CLIP_SIZE", "RELOAD_SPEED", "FIRE_RATE"};
    /**
     * The index is the colour code; 10 is the last name and has no triple in RGB.
     */
    private static final String[] COLOURS = {"red", "blue", "green", "yellow", "orange", "purple",
            "cyan", "pink", "brown", "white", "grey"};
    // r, g, b of colours 0..9; colour 10 (militia) is 0,0,0, which selects the untinted images.
    private static final int[] RGB = {220, 40, 40, 40, 80, 220, 40, 170, 40, 230, 210, 40,
            240, 140, 30, 140, 60, 190, 40, 200, 210, 240, 120, 180, 140, 90, 40, 240, 240, 240};

    /**
     * Returns names.length when the name is absent, which is how the parse methods signal an
     * unknown name; a null name never matches.
     */
    private static int indexOf(String[] names, String name) {
        int i = 0;
        while (i < names.length && !names[i].equals(name)) {
            i++;
        }
        return i;
    }

    /** Returns 0..3, or 4 for an unknown name. */
    public static int parseUnitType(String name) {
        return indexOf(UNIT_TYPES, name);
    }

    public static String unitTypeName(int type) {
        return UNIT_TYPES[type];
    }

    public static String weaponTypeName(int type) {
        return WEAPON_TYPES[type];
    }

    /** Returns 0..4 in the shop's stat order, or 5 for an unknown name. */
    public static int parseStatIndex(String name) {
        // WEAPON_TYPE, WEAPON_DAMAGE, GRAPHICS and HELMET are data-file keys but are not in STATS,
        // so they give 5 here.
        return indexOf(STATS, name);
    }

    /** Returns the colour's name, or "" for -1 (the effects, which have no colour). */
    public static String colorName(int colour) {
        return colour >= 0 && colour < COLOURS.length ? COLOURS[colour] : "";
    }

    public static void colourToRgb(int colour, IntVec3 out) {
        // Only codes 0..9 have a triple among the 30 RGB values; any other code, including 10 and
        // -1, gives black. Example: colour 1 reads RGB[3..5], which is 40, 80, 220.
        boolean team = colour >= 0 && colour < 10;
        out.x = team ? RGB[colour * 3] : 0;
        out.y = team ? RGB[colour * 3 + 1] : 0;
        out.z = team ? RGB[colour * 3 + 2] : 0;
    }

    /** Sets one stat from its data-file key and text value; unknown keys are ignored. */
    public static void applyStat(String key, String value, UnitStats stats) {
        // A null key throws NullPointerException from the string switch. Numeric values go through
        // Integer.parseInt, so a non-numeric value throws NumberFormatException before the field
        // is assigned, leaving it unchanged.
        switch (key) {
            case "HP":
                stats.health = Integer.parseInt(value);
                break;
            case "ACCURACY":
                stats.accuracy = Integer.parseInt(value);
                break;
            case "CLIP_SIZE":
                stats.clipSize = Integer.parseInt(value);
                break;
            case "FIRE_RATE":
                stats.fireRate = Integer.parseInt(value);
                break;
            case "RELOAD_SPEED":
                stats.reloadSpeed = Integer.parseInt(value);
                break;
            case "WEAPON_TYPE":
                // Only the name at index 1, ROCKET, gives 1; any other text, known or not, gives 0
                // (BULLET).
                stats.weaponType = indexOf(WEAPON_TYPES, value) == 1 ? 1 : 0;
                break;
            case "WEAPON_DAMAGE":
                stats.damage = Integer.parseInt(value);
                break;
            case "GRAPHICS":
                stats.graphicsName = value;
                break;
            case "HELMET":
                stats.helmetName = value;
                break;
        }
    }
}
