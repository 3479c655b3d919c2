/*
 * Default game data loaded once from assets: barracks defaults, unit stats and the normal player
 * config. Any failure to load a required part aborts construction with an unchecked exception.
 */
package gamestate;

import assets.AssetLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultConfig {
  public JSONObject barracks;
  public JSONArray unitStats;
  public JSONObject normalPlayer;
  
  public DefaultConfig(AssetLoader loader) {
    JSONObject data; 
    try {
      data = loader.loadJson("data/defaults.json");
    }
    catch (Exception ex) {
      throw new RuntimeException("Failed to load default config");
    }
    
    this.barracks = data.optJSONObject("barracks");
    // Barracks defaults are required, so a missing section stops construction.
    if (this.barracks == null) {
      throw new RuntimeException("Failed to load barracks defaults");
    }
    
    // Unit stats are optional here and are null when the key is absent.
    this.unitStats = data.optJSONArray("unit_stats");

    try {
      this.normalPlayer = loader.loadJson("data/opponent/normal.json");
    }
    catch (Exception ex) {
      throw new RuntimeException("Failed to load default player config");
    }
  }
}
