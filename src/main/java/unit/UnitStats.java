/*
 * A plain mutable record of one unit type's stats. copyFrom duplicates one record field by field,
 * and copy lays a JSON array of overrides over an array of records.
 */
package unit;

import org.json.JSONArray;

/**
 * The stats of one unit type: hit points, accuracy in percent, clip size, reload and fire delays in
 * ticks (lower is faster), weapon type (0 instant hit, 1 projectile), damage per hit, and the image
 * names. Filled by UnitStatsLoader.parseUnitStats.
 */
public class UnitStats {
    /**
     * The name fields default to empty strings rather than null.
     */
    public String type = "";
    public int health;
    public int accuracy;
    public int clipSize;
    public int reloadSpeed;
    public int fireRate;
    public int weaponType;
    public int damage;
    public String graphicsName = "";
    public String helmetName = "";

    /**
     * Copies every field, including both image names; the strings are shared, which is fine
     * because String is immutable.
     */
    public static void copyFrom(UnitStats dst, UnitStats src) {
        dst.type = src.type;
        dst.health = src.health;
        dst.accuracy = src.accuracy;
        dst.clipSize = src.clipSize;
        dst.reloadSpeed = src.reloadSpeed;
        dst.fireRate = src.fireRate;
        dst.weaponType = src.weaponType;
        dst.damage = src.damage;
        dst.graphicsName = src.graphicsName;
        dst.helmetName = src.helmetName;
    }

    /** Applies a "unit_stats" array over dst; a null array (no "unit_stats" given) changes nothing. */
    public static void copy(UnitStats[] dst, JSONArray src) {
        if (src != null) {
            UnitStatsLoader.parseUnitStats(dst, src);
        }
    }
}
