/*
 * Barracks that slowly produce units of four types, indexed 0 to 3, into pools owned by the
 * caller. load fills the per-type arrays from JSON and toJson writes the same keys back, with
 * booleans stored as 1 or 0. tick runs one step: a countdown delays all production, and after that
 * each unlocked type with room in its pool gains progress until it reaches its target and adds a
 * unit.
 */
package gamestate;

import wargame.UnitDataCodec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Barracks {
    public boolean enabled;
    public int thinkTime;
    /**
     * Each per-type array is indexed by the type number from UnitDataCodec, so those numbers must
     * fall in 0 to 3.
     */
    public boolean[] unlocked = new boolean[4];
    public int[] capacity = new int[4];
    public int[] progress = new int[4];
    public int[] target = new int[4];

    public void load(JSONObject data) {
        enabled = data.optInt("enabled") == 1;
        thinkTime = data.optInt("thinktime");
        // The stats array must be present. Types it doesn't list keep their current values.
        JSONArray stats = data.optJSONArray("stats");
        int count = stats.length();
        for (int i = 0; i < count; i++) {
            JSONObject entry = stats.optJSONObject(i);
            int type = UnitDataCodec.parseUnitType(entry.optString("type"));
            unlocked[type] = entry.optInt("unlocked") == 1;
            progress[type] = entry.optInt("progress");
            target[type] = entry.optInt("target");
            capacity[type] = entry.optInt("capacity");
        }
    }

    public String toJson() {
        StringBuilder json = new StringBuilder();
        // Writes a keyed fragment rather than a whole object, so the caller must embed it inside
        // an enclosing JSON object.
        json.append("\"barracks\": {\n");
        int enabledValue = enabled ? 1 : 0;
        json.append("\"enabled\": " + enabledValue + ",\n");
        json.append("\"thinktime\": " + thinkTime + ",\n");
        json.append("\"stats\": [\n");
        // All four types are always written, in index order, with commas only between entries.
        for (int quality = 0; quality < 4; quality++) {
            if (quality != 0) {
                json.append(",\n");
            }
            json.append("{\n");
            json.append("\"type\": \"" + UnitDataCodec.unitTypeName(quality) + "\",\n");
            int unlockedValue = unlocked[quality] ? 1 : 0;
            json.append("\"unlocked\": " + unlockedValue + ",\n");
            json.append("\"progress\": " + progress[quality] + ",\n");
            json.append("\"target\": " + target[quality] + ",\n");
            json.append("\"capacity\": " + capacity[quality] + "\n");
            json.append("}\n");
        }
        json.append("]}\n");
        return json.toString();
    }

    public void tick(int[] poolSizes) {
        if (!enabled) {
            return;
        }
        thinkTime -= 1;
        // With thinktime 3, the first two ticks only count down (to 2, then 1), and the third
        // reaches 0 and produces. The value is clamped at 0, so every later tick produces too.
        if (thinkTime > 0) {
            return;
        }
        thinkTime = 0;
        for (int quality = 0; quality < 4; quality++) {
            // A full pool pauses that type's progress instead of overflowing the pool.
            if (poolSizes[quality] >= capacity[quality]) {
                continue;
            }
            if (!unlocked[quality]) {
                continue;
            }
            progress[quality] = progress[quality] + 1;
            // With target 3, progress goes 1, 2, 3; on the third step a unit is added and progress
            // resets to 0. A target of 0 or less adds a unit on every eligible tick.
            if (progress[quality] < target[quality]) {
                continue;
            }
            // poolSizes is changed in place, so the caller sees the new counts and must pass at
            // least four entries.
            poolSizes[quality] = poolSizes[quality] + 1;
            progress[quality] = 0;
        }
    }
}
