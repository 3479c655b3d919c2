/*
 * Holds one faction's money, reserve, barracks and unit stats, and can save and load them as JSON.
 * tick runs production every frame while offline. For a computer opponent, think counts down a
 * timer and, when it runs out, makes one shop purchase and possibly launches one attack. An attack
 * moves units from unitCounts into committed and hands the target to the map screen. Difficulty is
 * clamped to 0–2 and indexes the tuning tables. The constructor needs the GameContext's default
 * config to be set already.
 */
package gamestate;

import app.map.Territory;
import app.map.ShopConfig;
import app.map.TerritoryMapScreen;
import battle.Army;
import battle.Battle;
import core.GameContext;
import unit.UnitStats;
import unit.UnitStatsLoader;
import wargame.RandomUtil;

import org.json.JSONObject;

/**
 * One faction: the human player, a computer opponent or the militia. unitCounts is the reserve at
 * the HQ, committed the army being sent in an attack.
 */
public class Combatant {
    // Per difficulty (easy, normal, hard): ticks between decisions, money kept back, share of the
    // reserve kept home (%), and the attack size needed against the defenders (%).
    private static final int[] INTERVAL = {600, 420, 240};
    /**
     * For example, difficulty 1 decides every 420 ticks, keeps 150 money back, leaves 25% of the
     * reserve home, and attacks only with at least as many units as the defenders.
     */
    private static final int[] CUSHION = {300, 150, 0};
    private static final int[] GUARD = {0, 25, 35};
    private static final int[] MARGIN = {0, 100, 130};

    private final GameContext game;
    /**
     * Frames left until the next decision. Reset on load, on initialize, and after each decision.
     */
    private int thinkTimer;

    public Battle battle;
    public Barracks barracks;
    /**
     * All three arrays are indexed by unit type 0–3. The loops treat the higher indices as the
     * stronger types.
     */
    public UnitStats[] unitStats = new UnitStats[4];
    public int[] unitCounts = new int[4];
    public int[] committed = new int[4];
    /**
     * Matched against territory colours to find this faction's holdings. It stays -1 until set by
     * loading.
     */
    public int colour = -1;
    public boolean isAi;
    public boolean alive;
    public int money;
    public int battlesStarted;
    public int difficulty = 1;
    public String name = "";

    public Combatant(GameContext game) {
        this.game = game;
        // This must be set before any faction is built, because defaults.barracks is read right
        // away.
        DefaultConfig defaults = game.getDefaultConfig();
        // Each faction owns its own Battle, and attack checks it to allow only one battle at a
        // time.
        battle = new Battle(game);
        barracks = new Barracks();
        barracks.load(defaults.barracks);
        for (int t = 0; t < 4; t++) {
            unitStats[t] = new UnitStats();
        }
        if (defaults.unitStats != null) {
            UnitStatsLoader.parseUnitStats(unitStats, defaults.unitStats);
        }
    }

    /**
     * Merges a config or saved faction. Keys that are absent keep their values, except alive,
     * which is then true. null changes nothing.
     */
    public void load(JSONObject json) {
        if (json == null) {
            return;
        }
        // Each value read uses the current one as its fallback, which is why absent keys leave
        // fields unchanged.
        name = json.optString("name", name);
        colour = json.optInt("colour", colour);
        alive = json.optInt("alive", 1) == 1;
        difficulty = json.optInt("difficulty", difficulty);
        money = json.optInt("money", money);
        battlesStarted = json.optInt("battles", battlesStarted);
        if (json.has("units")) {
            UnitStatsLoader.parseQuantities(unitCounts, json.optJSONArray("units"));
        }
        if (json.has("barracks")) {
            barracks.load(json.optJSONObject("barracks"));
        }
        if (json.has("unit_stats")) {
            UnitStatsLoader.parseUnitStats(unitStats, json.optJSONArray("unit_stats"));
        }
        // Neither committed nor the timer is saved by toJson, so loading always clears any
        // commitment and waits one full interval.
        committed = new int[4];
        thinkTimer = interval();
    }

    public String toJson() {
        // Barracks and unit stats write their own key/value fragments. The keys match the ones
        // load reads, so a saved faction loads back into the same fields.
        return "{\n\"name\": " + JSONObject.quote(name) + ",\n"
                + "\"colour\": " + colour + ",\n"
                + "\"alive\": " + (alive ? 1 : 0) + ",\n"
                + "\"difficulty\": " + difficulty + ",\n"
                + "\"money\": " + money + ",\n"
                + "\"battles\": " + battlesStarted + ",\n"
                + "\"units\": [\n" + UnitStatsLoader.quantitiesToJson(unitCounts) + "],\n"
                + barracks.toJson() + ",\n"
                + UnitStatsLoader.unitStatsToJson(unitStats) + "}\n";
    }

    /** Starts a computer opponent's game; the first decisions are spread over one interval. */
    public void initialize() {
        alive = true;
        battlesStarted = 0;
        committed = new int[4];
        // The first decision falls between one and two intervals away. On normal that is 420 to
        // 839 frames, which keeps opponents from acting on the same frame.
        thinkTimer = interval() + RandomUtil.nextInt(interval());
    }

    private int interval() {
        return INTERVAL[level()];
    }

    private int level() {
        // Out-of-range difficulties are clamped: 5 acts as 2, and -1 acts as 0.
        return Math.max(0, Math.min(2, difficulty));
    }

    private static boolean online(TerritoryMapScreen map) {
        return map != null && map.isConnected();
    }

    /** One frame of production. Online, the server keeps the reserve. */
    public void tick() {
        // Requires the campaign to be set. A null territory map counts as offline.
        if (alive && !online(game.getCampaign().territoryMap)) {
            barracks.tick(unitCounts);
        }
    }

    /**
     * One frame of a computer opponent: production, then every interval at most one purchase and
     * at most one attack, on the rules the human plays by.
     */
    public void think() {
        TerritoryMapScreen map = game.getCampaign().territoryMap;
        if (!isAi || !alive || map == null || online(map)) {
            return;
        }
        tick();
        // Pre-decrement, so a timer of 1 fires on this frame.
        if (--thinkTimer > 0) {
            return;
        }
        // The next decision waits one interval plus 0–59 extra frames.
        thinkTimer = interval() + RandomUtil.nextInt(60);
        // Buying happens before attacking, so a purchase made on this decision is already counted
        // in the attack.
        spend(game.getShopConfig());
        attack(map);
    }

    private boolean affordable(int cost) {
        // For example, on normal with 400 money, a cost of 200 leaves 200, which is at least 150
        // and so affordable. A cost of 300 leaves 100 and is not.
        return money - cost >= CUSHION[level()];
    }

    private void spend(ShopConfig shop) {
        // Saves up for the lowest locked type first.
        for (int t = 0; t < 4; t++) {
            if (!barracks.unlocked[t]) {
                if (affordable(shop.getUnitCost(t))) {
                    shop.buyUnit(this, t);
                }
                // Returns even when the unlock is too dear, so nothing else is bought until the
                // lowest locked type is unlocked.
                return;
            }
        }
        // Production stops at capacity, so a full type gets more room first, stronger types first.
        for (int t = 3; t >= 0; t--) {
            if (unitCounts[t] >= barracks.capacity[t] && shop.isBelowLimit(t, 0, barracks.capacity[t])
                    && affordable(shop.getRecruitCost(t, 0))) {
                shop.buyCapacity(this, t, 0);
                return;
            }
        }
        // The same random type t is used for the stat upgrade below whenever this recruit purchase
        // does not happen.
        int t = RandomUtil.nextInt(4);
        if (shop.isBelowLimit(t, 1, barracks.target[t]) && affordable(shop.getRecruitCost(t, 1))) {
            shop.buyCapacity(this, t, 1);
            return;
        }
        // Stat index 0–4, checked against the shop's limit for that type before buying.
        int s = RandomUtil.nextInt(5);
        if (shop.canUpgradeStat(t, s, unitStats[t]) && affordable(shop.getStatCost(t, s))) {
            shop.buyStatUpgrade(this, t, s);
        }
    }

    private void attack(TerritoryMapScreen map) {
        // One battle at a time, and none while the own HQ is under attack.
        if (battle.inProgress || !barracks.enabled) {
            return;
        }
        // After 15 battles started, the second argument switches to true.
        Territory target = map.findTargetTerritory(colour, battlesStarted >= 15);
        // The territory the human has open in a dialog is left alone.
        if (target == null || target == map.getSelectedTerritory()) {
            return;
        }
        int defenders = target.unitTotal;
        // An HQ is defended by its owner's reserve, capped at 50, rather than by the territory's
        // own count.
        if (target.hq) {
            Campaign campaign = game.getCampaign();
            Combatant owner = target.colour == campaign.player.colour ? campaign.player : campaign.findOpponent(target.colour);
            defenders = Math.min(50, owner.countUnits());
        }
        int reserve = countUnits();
        // For example, a reserve of 40 on normal keeps 25% home, 40 − 10 = 30, so 30 are sent. No
        // more than 50 are ever sent.
        int send = Math.min(50, reserve - reserve * GUARD[level()] / 100);
        // On hard the margin is 130%, so 30 units can attack up to 23 defenders (3000 ≥ 2990) but
        // not 24 (3000 < 3120).
        if (send < 1 || send * 100 < defenders * MARGIN[level()]) {
            return;
        }
        // Each type sends its share of the reserve, rounded up, stronger types first.
        int left = send;
        for (int t = 3; t >= 0; t--) {
            // For example, with reserve 40, send 30 and counts [13,13,7,7]: type 3 sends
            // ceil(5.25) = 6 and type 2 sends 6, leaving 18; type 1 sends 10, leaving 8; type 0 is
            // limited to 8. That makes 30 in total.
            int n = Math.min(left, (unitCounts[t] * send + reserve - 1) / reserve);
            // Cleared first because addCommitted adds to whatever is already there.
            committed[t] = 0;
            addCommitted(t, n);
            left -= n;
        }
        // This is reached only after committed holds the army that the map screen's game will use.
        map.startGame(this, target.id);
    }

    /** The owner's army held its own HQ: the survivors go back to the reserve. */
    public void returnToReserve(Army army) {
        for (int t = 0; t < 4; t++) {
            // The army's counts are added back on top of whatever the reserve holds now.
            unitCounts[t] += army.unitCounts[t];
        }
    }

    public int countUnits() {
        return totalOf(unitCounts);
    }

    public static int totalOf(int[] counts) {
        int total = 0;
        for (int n : counts) {
            total += n;
        }
        return total;
    }

    /** Sets the garrison of an own territory; the reserve gives or takes the difference. */
    public void reinforce(int[] counts, Territory territory) {
        for (int t = 0; t < 4; t++) {
            // For example, a territory holding 5 of a type set to 8 takes 3 from the reserve,
            // while setting it to 2 returns 3.
            unitCounts[t] += territory.unitCounts[t] - counts[t];
            territory.unitCounts[t] = counts[t];
            territory.desiredUnits[t] = counts[t];
        }
    }

    /** Moves n units of a type, at most the reserve, from the reserve into the attacking army. */
    public void addCommitted(int type, int n) {
        // Capped by the reserve, so committing more than is there moves only what is available.
        n = Math.min(n, unitCounts[type]);
        unitCounts[type] -= n;
        committed[type] += n;
    }

    /** Unlocks the unit types up to the level (tutorial). */
    public void setBarracksLevel(int level) {
        for (int t = 0; t < 4; t++) {
            // For example, level 1 unlocks types 0 and 1 and locks 2 and 3, while a negative level
            // locks them all.
            barracks.unlocked[t] = t <= level;
        }
    }
}
