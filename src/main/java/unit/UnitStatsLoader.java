/*
 * Converts unit quantities and stats between JSON and arrays indexed by unit type, using
 * UnitDataCodec for type names, weapon names and stat keys. The writers emit indexes 0 to 3.
 * applyUnitStats copies one type's stats onto a Soldier and loads its body animation, its helmet
 * animation and its shadow image through AnimationCache and ImageLoader.
 */
package unit;

import org.json.JSONArray;
import org.json.JSONObject;

import game.particles.ImageLoader;
import wargame.UnitDataCodec;

public class UnitStatsLoader {
    private final AnimationCache animations;
    private final ImageLoader imageLoader;

    public UnitStatsLoader(AnimationCache animations, ImageLoader imageLoader) {
        this.animations = animations;
        this.imageLoader = imageLoader;
    }

    /**
     * Each element's type name picks the index. A missing "quantity" gives 0 through optInt.
     * Indexes not listed keep their values, and a repeated type keeps the last one.
     */
    public static void parseQuantities(int[] quantities, JSONArray jsonArray) {
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            int unitType = UnitDataCodec.parseUnitType(object.optString("type"));
            int quantity = object.optInt("quantity");
            quantities[unitType] = quantity;
        }
    }

    /**
     * Emits four comma-separated objects without enclosing brackets, so the caller supplies the
     * array. For example, {5, 0, 2, 1} starts with type name 0 and quantity 5.
     */
    public static String quantitiesToJson(int[] quantities) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i != 0) stringBuilder.append(",\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"type\": \"" + UnitDataCodec.unitTypeName(i) + "\",\n");
            stringBuilder.append("\"quantity\": " + quantities[i] + "\n");
            stringBuilder.append("}\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Stores the type string as written, then passes each key/value pair to
     * UnitDataCodec.applyStat in array order.
     */
    public static void parseUnitStats(UnitStats[] unitStats, JSONArray jsonArray) {
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            String type = object.optString("type");
            int unitType = UnitDataCodec.parseUnitType(type);
            unitStats[unitType].type = type;
            JSONArray statsAry = object.optJSONArray("stats");
            int statsLength = statsAry.length();
            for (int s = 0; s < statsLength; s++) {
                JSONObject stat = statsAry.optJSONObject(s);
                String key = stat.optString("key");
                String value = stat.optString("value");
                UnitDataCodec.applyStat(key, value, unitStats[unitType]);
            }
        }
    }

    /**
     * Emits a "unit_stats" member for four types, seven stats each. Every value is quoted as a
     * string and the weapon type is written by name. graphicsName and helmetName are not written.
     */
    public static String unitStatsToJson(UnitStats[] unitStats) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\"unit_stats\": [\n");
        for (int i = 0; i < 4; i++) {
            if (i != 0) stringBuilder.append(",\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"type\": \"" + unitStats[i].type + "\",\n");
            stringBuilder.append("\"stats\": [{\n");
            stringBuilder.append("\"key\": \"HP\",\n");
            stringBuilder.append("\"value\": \"" + unitStats[i].health + "\"\n");
            stringBuilder.append("},\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"key\": \"ACCURACY\",\n");
            stringBuilder.append("\"value\": \"" + unitStats[i].accuracy + "\"\n");
            stringBuilder.append("},\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"key\": \"CLIP_SIZE\",\n");
            stringBuilder.append("\"value\": \"" + unitStats[i].clipSize + "\"\n");
            stringBuilder.append("},\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"key\": \"FIRE_RATE\",\n");
            stringBuilder.append("\"value\": \"" + unitStats[i].fireRate + "\"\n");
            stringBuilder.append("},\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"key\": \"RELOAD_SPEED\",\n");
            stringBuilder.append("\"value\": \"" + unitStats[i].reloadSpeed + "\"\n");
            stringBuilder.append("},\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"key\": \"WEAPON_TYPE\",\n");
            stringBuilder.append("\"value\": \"" + UnitDataCodec.weaponTypeName(unitStats[i].weaponType) + "\"\n");
            stringBuilder.append("},\n");
            stringBuilder.append("{\n");
            stringBuilder.append("\"key\": \"WEAPON_DAMAGE\",\n");
            stringBuilder.append("\"value\": \"" + unitStats[i].damage + "\"\n");
            stringBuilder.append("}\n");
            stringBuilder.append("]\n");
            stringBuilder.append("}\n");
        }
        stringBuilder.append("]\n");

        return stringBuilder.toString();
    }

    /**
     * fireDelay starts at fireRate and reloadTimer at reloadSpeed. update checks the reload first,
     * so a new unit waits reloadSpeed ticks, refills its clip and then fires.
     */
    public void applyUnitStats(Soldier unit, UnitStats[] unitStats) {
        UnitStats stats = unitStats[unit.unitType];
        unit.health = stats.health;
        unit.accuracy = stats.accuracy;
        unit.clip = stats.clipSize;
        unit.fireDelay = stats.fireRate;
        unit.reloadTimer = stats.reloadSpeed;
        unit.weaponType = stats.weaponType;
        unit.damage = stats.damage;

        String imageFilename;
        // One unit in ten uses the "_alt" image list with the same script. Its different path
        // gives a separate cache key and therefore its own set.
        if (unit.random.nextInt(10) == 0) {
            imageFilename = "data/gfx/" + unitStats[unit.unitType].graphicsName + "_alt.dat";
        } else {
            imageFilename = "data/gfx/" + unitStats[unit.unitType].graphicsName + ".dat";
        }
        String animationFilename = "data/anim/" + unitStats[unit.unitType].graphicsName + ".dat";

        animations.loadUnitAnimation(imageFilename, animationFilename, unit);

        // An empty helmetName means no helmet. helmetName must not be null. A pooled unit may
        // still carry the helmet flag of its last battle, so it is cleared first.
        unit.hasHelmet = false;
        if (!unitStats[unit.unitType].helmetName.isEmpty()) {
            unit.hasHelmet = true;
            String extraImageFilename = "data/gfx/" + unitStats[unit.unitType].helmetName + ".dat";
            String extraAnimationFilename = "data/anim/" + unitStats[unit.unitType].helmetName + ".dat";
            animations.loadExtraAnimation(extraImageFilename, extraAnimationFilename, unit);
        }

        // The shadow comes from a per-type folder, separate from the data/gfx image lists.
        String shadowFilename = "gfx/unit/" + unitStats[unit.unitType].graphicsName + "/shadow.png";
        unit.shadowImage = imageLoader.load(shadowFilename, true);
    }
}
