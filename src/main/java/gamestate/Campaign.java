/*
 * Campaign screen holding the human player and eleven opponent slots. Slot index equals colour
 * index: colours 0 to 9 are playable colours and slot 10 is the militia. newGame, loadGame,
 * restore and reset each set up the combatants and a TerritoryMapScreen before the screen is used.
 * update then advances the combatants and their battles each frame. save writes the map,
 * opponents, player and battles as one JSON document that restore reads back in the same layout.
 */
package gamestate;

import app.map.TerritoryMapScreen;
import dialog.PointerEvent;
import assets.AssetNotFoundException;
import session.GameSession;
import session.Screen;
import assets.AssetLoader;
import storage.SaveStore;
import core.GameContext;
import wargame.UnitDataCodec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Campaign implements Screen {
  private final GameContext game;
  public Combatant[] opponents;
  public Combatant player;
  public TerritoryMapScreen territoryMap;

  public Campaign(GameContext gameContext) {
    this.game = gameContext;
    this.player = new Combatant(gameContext);
    // Eleven slots: colours 0 to 9 plus militia at 10.
    this.opponents = new Combatant[11];
    for (int colorIndex = 0; colorIndex < opponents.length; ++colorIndex) {
      this.opponents[colorIndex] = new Combatant(gameContext);
    }
  }
  
  private String battlesJson() {
    StringBuilder json = new StringBuilder();
    // The player's battle is written first, followed by each opponent's in slot order. loadBattles
    // relies on this order, reading index 0 as the player and 1 to 11 as the opponents.
    json.append("\"battles\": [\n");
    json.append(this.player.battle.toJson());
    for (int i = 0; i < this.opponents.length; ++i) {
      json.append(",\n");
      json.append(this.opponents[i].battle.toJson());
    }
    json.append("]\n");
    return json.toString();
  }

  private void loadOpponentConfig(int difficulty) {
    AssetLoader assets = this.game.getAssets();
    JSONObject config;
    try {
      // Difficulty 0 selects easy and 1 selects normal; any other value, including negative ones,
      // selects hard. The chosen file configures the player, not the opponents.
      switch (difficulty) {
        case 0:
          config = assets.loadJson("data/opponent/easy.json");
          break;
        case 1:
          config = assets.loadJson("data/opponent/normal.json");
          break;
        default:
          config = assets.loadJson("data/opponent/hard.json");
          break;
      }
    } catch (AssetNotFoundException ex) {
      // A missing asset becomes an unchecked exception, aborting setup.
      throw new RuntimeException(ex);
    }
    this.player.load(config);
    this.player.name = "YOU";
  }

  String opponentsJson() {
    StringBuilder json = new StringBuilder();
    json.append("\"opponents\": [\n");
    // Entries are written in slot order, which loadOpponents reads back by index.
    for (int i = 0; i < this.opponents.length; ++i) {
      if (i != 0) {
        json.append(",\n");
      }
      json.append(this.opponents[i].toJson());
    }
    json.append("]\n");
    return json.toString();
  }

  public void setUpOpponent(int difficulty, int colorIndex) {
    AssetLoader assets = this.game.getAssets();
    JSONObject config;
    try {
      // Every opponent is loaded from the normal config. The difficulty argument is only recorded
      // on the combatant.
      config = assets.loadJson("data/opponent/normal.json");
    }
    catch (AssetNotFoundException ex) {
      throw new RuntimeException(ex);
    }
    this.opponents[colorIndex].load(config);
    this.opponents[colorIndex].isAi = true;
    this.opponents[colorIndex].difficulty = difficulty;
    if (colorIndex == 10) {
      this.opponents[colorIndex].name = "MILITIA";
    }
    else {
      this.opponents[colorIndex].name = UnitDataCodec.colorName(colorIndex);
    }
    this.opponents[colorIndex].colour = colorIndex;
    // initialize runs last, after the config, AI flag, difficulty, name and colour are all set.
    this.opponents[colorIndex].initialize();
  }

  public void update(PointerEvent pe, boolean backPressed) {
    GameSession session = this.game.getSession();
    // The simulation advances only when the session state is 0 and the session is not paused.
    if (session.getState() == 0 && !session.isPaused()) {
      this.player.tick();
      for (int opponentIndex = 0; opponentIndex < this.opponents.length; ++opponentIndex) {
        Combatant otherCombatant = this.opponents[opponentIndex];
        // Dead opponents and the militia (colour 10) never think.
        if (otherCombatant.alive && otherCombatant.colour != 10) {
          otherCombatant.think();
        }
      }
      if (this.player.battle.inProgress) {
        this.player.battle.update(pe, backPressed);
      }
      for (int i = 0; i < this.opponents.length; ++i) {
        if (this.opponents[i].battle.inProgress) {
          this.opponents[i].battle.update(pe, backPressed);
        }
      }
    }
    // The map updates every frame, even while the simulation is paused.
    this.territoryMap.update(pe, backPressed);
  }

  public void newGame() {
    GameSession session = this.game.getSession();
    // The default player config is loaded first, and the difficulty file is then loaded over it.
    this.player.load(this.game.getDefaultConfig().normalPlayer);
    this.loadOpponentConfig(session.getDifficulty());
    // The colour must be set before randomizeTerritories, which receives it.
    this.player.colour = session.getPlayerColour();
    this.territoryMap = new TerritoryMapScreen(this, this.game);
    this.territoryMap.loadMap();
    this.territoryMap.randomizeTerritories(this.player.colour, session.getOpponentCount());
    // Fresh combatants replace every slot, so nothing from an earlier campaign carries over.
    for (int i = 0; i < this.opponents.length; ++i) {
      this.opponents[i] = new Combatant(this.game);
    }
    for (int i = 0; i < 10; ++i) {
      if (i != session.getPlayerColour()) {
        // Only colours that received at least one territory get a configured opponent. Other slots
        // stay as fresh combatants.
        if (!this.territoryMap.territoriesOwnedBy(i).isEmpty()) {
          this.setUpOpponent(session.getDifficulty(), i);
        }
      }
    }
    // The militia is always set up at difficulty 1, regardless of the session difficulty.
    this.setUpOpponent(1, 10);
    this.territoryMap.dispose();
    this.territoryMap.centerOnTerritory(this.player.colour);
    this.game.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
    // When the fade finishes, onFadeComplete returns control to the map.
    session.startFade(1, this, 0, false);
  }

  public void loadGame(String[] data) {
    GameSession session = this.game.getSession();
    this.player.load(this.game.getDefaultConfig().normalPlayer);
    this.loadOpponentConfig(1);
    // All eleven slots are configured at difficulty 1 before the map is built from the data.
    for (int i = 0; i < 11; ++i) {
      this.setUpOpponent(1, i);
    }
    // Element 1 of the data holds the player's colour. It is parsed before the map is centred on
    // it.
    this.player.colour = Integer.parseInt(data[1]);
    this.territoryMap = new TerritoryMapScreen(this, this.game);
    this.territoryMap.loadMap();
    this.territoryMap.setupFromServer(data);
    this.territoryMap.dispose();
    this.territoryMap.centerOnTerritory(this.player.colour);
    this.game.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
    session.startFade(1, this, 0, false);
  }
  
  public void loadBattles(JSONArray battles) {
    JSONObject playerBattle = battles.optJSONObject(0);
    this.player.battle.restoreState(playerBattle, false);
    // A player battle still in progress is handed back to the session; opponent battles are only
    // restored.
    if (this.player.battle.inProgress) {
      game.getSession().resumeBattle(player.battle);
    }

    int battleIndex = 1;
    // Opponent battles start at array index 1, because index 0 holds the player's battle.
    for (int opponentNumber = 0; opponentNumber < opponents.length; ++opponentNumber) {
      JSONObject battle = battles.optJSONObject(battleIndex);
      this.opponents[opponentNumber].battle.restoreState(battle, false);
      battleIndex++;
    }
  }

  public boolean restore() {
    JSONObject mapJson = this.game.getSaveStore().read();
    // With no save present, nothing is changed and false is returned.
    if (mapJson != null) {
      this.territoryMap = new TerritoryMapScreen(this, this.game);
      this.territoryMap.loadMap();
      JSONArray territories = mapJson.optJSONArray("territories");
      this.territoryMap.loadTerritories(territories);
      JSONArray opponents = mapJson.optJSONArray("opponents");
      loadOpponents(opponents);
      JSONObject playerData = mapJson.optJSONObject("player");
      this.player.load(playerData);
      JSONArray battles = mapJson.optJSONArray("battles");
      this.loadBattles(battles);
      this.territoryMap.dispose();
      this.territoryMap.centerOnTerritory(this.player.colour);
      return true;
    }
    return false;
  }
  
  public void loadOpponents(JSONArray opponentsArray) {
    // Exactly eleven entries are read, one per slot.
    for (int i = 0; i < 11; ++i) {
      JSONObject opponentData = opponentsArray.optJSONObject(i);
      opponents[i].load(opponentData);
      // isAi is set after load, so every restored opponent is computer-controlled.
      opponents[i].isAi = true;
    }
  }

  public void save() {
    // An online game is the server's: it neither writes nor deletes the offline save.
    if (this.territoryMap.isConnected()) {
      return;
    }
    SaveStore saveStore = this.game.getSaveStore();
    // A dead player has nothing to resume, so the save is deleted instead.
    if (this.player.alive) {
      StringBuilder json = new StringBuilder();
      String mapJson = this.territoryMap.toJson();
      String opponentsJson = this.opponentsJson();
      String playerJson = this.player.toJson();
      String battlesJson = this.battlesJson();
      json.append("{\n");
      json.append(mapJson);
      json.append(",\n");
      json.append(opponentsJson);
      json.append(",\n");
      json.append("\"player\":\n");
      json.append(playerJson);
      json.append(",\n");
      json.append(battlesJson);
      json.append("}\n");
      try {
        saveStore.write(json.toString());
        // Parsing the assembled text back into a JSONObject throws if the fragments don't form
        // valid JSON. Otherwise the object is written again, indented by four spaces.
        String indentedJson = new JSONObject(json.toString()).toString(4);
        saveStore.write(indentedJson);
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
      return;
    }
    saveStore.delete();
  }
  
  @Override
  public void onFadeComplete(int flags) {
    this.territoryMap.returnToMap();
  }

  /**
   * A fresh campaign for the tutorial: every colour is a computer opponent, and the map is
   * loaded.
   */
  public void reset() {
    this.player.load(this.game.getDefaultConfig().normalPlayer);
    for (int i = 0; i < this.opponents.length; ++i) {
      this.setUpOpponent(1, i);
    }
    this.territoryMap = new TerritoryMapScreen(this, this.game);
    this.territoryMap.loadMap();
  }

  /**
   * The player's shown battle has ended: the result is saved, or the save deleted when the
   * player has lost.
   */
  public void onPlayerBattleEnded() {
    this.save();
  }

  public Combatant findOpponent(int colorIndex) {
    // The search compares each combatant's colour field rather than using the slot index. It
    // returns null when no slot matches.
    for (int i = 0; i < opponents.length; ++i) {
      if (this.opponents[i].colour == colorIndex) {
        return this.opponents[i];
      }
    }
    return null;
  }
}
