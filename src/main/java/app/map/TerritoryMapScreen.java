/*
 * Runs the campaign's territory map as an int state machine: update reads input and advances
 * whichever dialog, message box or map interaction the current state selects, and draw paints the
 * scrolled tiles, owner-tinted territory nodes and that state's overlay. Offline play changes
 * Campaign and Territory fields directly and saves. Connected play sends actions through
 * SocketClient, and a receiver thread queues server lines that processMessages applies at the
 * start of the next update. Screen changes go through startFade with an action code that
 * onFadeComplete turns into a battle start, a return to the title or a re-entry to the idle map.
 * loadMap must run before any method that reads territories.
 */
package app.map;

import android.util.Base64;

import battle.Army;
import battle.Battle;

import app.globals.AppGlobals;

import assets.AssetNotFoundException;

import core.GameContext;

import session.GameSession;
import session.GameSettings;
import session.Screen;

import dialog.Button;
import dialog.GameDialog;
import dialog.HelpDialog;
import dialog.MessageDialog;
import dialog.PointerEvent;

import game.particles.Canvas;
import game.particles.FontRenderer;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.IntVec3;
import game.particles.Rect2;
import game.particles.ScreenFill;

import gamestate.Campaign;
import gamestate.Combatant;

import net.syberel.SocketClient;

import util.Collision;
import input.InputUtil;

import wargame.DirectionUtil;
import wargame.Position;
import wargame.RandomUtil;
import wargame.UnitDataCodec;
import wargame.Vector2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen that runs as a state machine on the update thread. A background receiver thread
 * queues server lines into incomingMessages, and update drains them while connected.
 */
public class TerritoryMapScreen implements Screen {
    /**
     * State codes that update and draw switch on. returnToMap also sets 0, which matches no case
     * in either switch, so the map then only draws tiles and nodes.
     */
    private static final int STATE_IDLE = 1;
    private static final int STATE_PAUSE_MENU = 2;
    private static final int STATE_SHOP_DIALOG = 3;
    private static final int STATE_TERRITORY_DIALOG = 4;
    private static final int STATE_ARMY_DIALOG = 5;
    private static final int STATE_MESSAGE = 6;
    private static final int STATE_WAIT = 7;
    private static final int STATE_HELP = 8;
    private static final int STATE_MESSAGE_2 = 9;
    private static final int STATE_WAIT_2 = 10;
    private static final int STATE_NO_TRANSFER_MESSAGE = 11;
    private static final int STATE_WAIT_FOR_SERVER = 12;
    private static final int STATE_GAME_OVER = 13;
    private static final int STATE_CONNECTION_LOST = 14;
    private static final int STATE_SHOW_TEAM_COLOUR = 15;
    /**
     * Capacity of messageLines. addMessage silently drops a message when all eight slots already
     * hold text.
     */
    private static final int MAX_MESSAGES = 8;
    private final Campaign gameData;
    private final GameContext host;
    private final Hud hud;
    private final MessageDialog messageBox;
    private final GameDialog battlePanel;
    private final HelpDialog helpDialog;
    /**
     * Queue of pending offline messages. Slot 0 is the next one scrollMessages shows, and a null
     * or empty slot 0 means the queue is empty.
     */
    private final String[] messageLines;
    /**
     * Filled by the receiver thread and drained by processMessages on the update thread; both lock
     * on this list itself.
     */
    private final List<String> incomingMessages;
    /**
     * Volatile because the receiver thread writes STATE_CONNECTION_LOST here while the update
     * thread reads and writes it.
     */
    private volatile int state;
    /**
     * Updates the idle branch still skips before it handles map taps. Dialogs set it to 30 when
     * they close.
     */
    private int pauseTicks;
    /**
     * loadMap sets this to 1000; draw divides it by 50 to get 20 tiles per side, which fits in the
     * 40 by 40 tileImages array.
     */
    public int mapSize;
    private int territoryCount;
    /**
     * Scroll offset added to every map position; clampOffset keeps offsetX in -200..0 and offsetY
     * in -520..0.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Index into territories of the territory whose dialog is open. startBattle also reads it when
     * the human's fade completes.
     */
    private int selectedIndex;
    /**
     * Number of entries in marchers, the markers that walk around the selected territory's
     * outline.
     */
    private int marcherCount;
    /**
     * Idle updates since the last autosave; the idle branch saves and resets it at 1800.
     */
    private int frameCounter;
    private Marcher[] marchers;
    private Territory[] territories;
    /**
     * True after setupFromServer and false after randomizeTerritories. It chooses between server
     * requests and local changes throughout update.
     */
    private boolean connected;
    /**
     * Loop condition of the receiver thread. disconnect and the win message (code 29) clear it,
     * which ends the loop after its next readLine.
     */
    private volatile boolean sentJoin;
    /**
     * Last touch point seen in the idle branch, used to turn a press into a drag delta.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Human combatant stored by startGame. startBattle uses it when fade action 2 comes back.
     */
    private Combatant gameState;
    private final GlyphQuad[][] tileImages;
    private final GlyphQuad[] nodeImages;
    private final GlyphQuad[] hqImages;
    private final GlyphQuad unitsBoxImage;
    private final GlyphQuad underAttackIcon;
    private final GlyphQuad[] underAttackHilts;
    private final GlyphQuad boundaryIcon;
    private final Button dialogButton;
    private final Button continueButton;
    private final Button soundButton;
    private final Button quitButton;

    /**
     * Loads all map-independent images and places the three pause buttons in a column at x 310 (y
     * 180, 260 and 340). The tiles and territories stay empty until loadMap runs.
     */
    public TerritoryMapScreen(Campaign gameData, GameContext host) {
        this.tileImages = new GlyphQuad[40][40];
        this.nodeImages = new GlyphQuad[2];
        this.hqImages = new GlyphQuad[2];
        ImageLoader images = host.getImageLoader();
        this.gameData = gameData;
        this.host = host;
        this.hud = new Hud(this, images);
        this.messageBox = host.getMessageDialog();
        battlePanel = new GameDialog(host);
        helpDialog = new HelpDialog(host);             // Help dialog
        this.messageLines = new String[MAX_MESSAGES];
        this.incomingMessages = new ArrayList<>();
        // Territory images
        this.nodeImages[0] = images.load("gfx/map/territory_node.png", true);
        this.nodeImages[1] = images.load("gfx/map/territory_node_alt.png", true);
        // HQ images
        this.hqImages[0] = images.load("gfx/map/hq_node.png", true);
        this.hqImages[1] = images.load("gfx/map/hq_node_alt.png", true);
        this.unitsBoxImage = images.load("gfx/map/units_box.png", true);
        this.underAttackIcon = images.load("gfx/map/under_attack.png", true);
        this.underAttackHilts = new GlyphQuad[2];
        this.underAttackHilts[0] = images.load("gfx/map/under_attack_hilt.png", true);
        this.underAttackHilts[1] = images.load("gfx/map/under_attack_hilt_alt.png", true);
        this.boundaryIcon = images.load("gfx/map/boundary_icon.png", true);
        // Supplies the background images that drawButton puts behind the other buttons: image when
        // not pressed, disabledImage when pressed.
        this.dialogButton = new Button("gfx/dialog_box/button.png", "gfx/dialog_box/button_disabled.png", images);
        this.continueButton = new Button("gfx/title_screen/continue_button.png", images);
        this.continueButton.x = 310;
        this.continueButton.y = 180;
        this.soundButton = new Button("gfx/title_screen/sound_on_button.png", "gfx/title_screen/sound_off_button.png", images);
        this.soundButton.x = 310;
        this.soundButton.y = 260;
        this.quitButton = new Button("gfx/title_screen/quit_button.png", images);
        this.quitButton.x = 310;
        this.quitButton.y = 340;
    }

    /**
     * Shows an OK box with the player's colour name in capitals. When the box is dismissed,
     * STATE_SHOW_TEAM_COLOUR starts the receiver thread.
     */
    private void showTeamColour() {
        this.messageBox.showOkMessage(("Your team colour is " + UnitDataCodec.colorName(gameData.player.colour)).toUpperCase());
        this.state = STATE_SHOW_TEAM_COLOUR;
    }

    /**
     * Places one marker per 20 units of the selected territory's perimeter, each starting at
     * outline vertex 0 and heading to vertex 1. Marker k is then advanced until it has travelled k
     * * 20 units. For example, a perimeter of 130 gives 130 / 20 = 6 markers with start offsets 0,
     * 20, 40, 60, 80 and 100.
     */
    private void createMarchers() {
        Territory[] territories = this.territories;
        int i = this.selectedIndex;
        Territory territory = territories[i];
        this.marcherCount = territory.perimeter / 20;
        int distance = 0;
        this.marchers = new Marcher[this.marcherCount];
        for (int i2 = 0; i2 < this.marcherCount; i2++) {
            this.marchers[i2] = new Marcher();
            this.marchers[i2].segment = 1;
            Marcher[] marcherArr = this.marchers;
            marcherArr[i2].distance = 0.0d;
            marcherArr[i2].x = territory.outline[0].x;
            this.marchers[i2].y = territory.outline[0].y;
            this.marchers[i2].targetX = territory.outline[1].x;
            this.marchers[i2].targetY = territory.outline[1].y;
            Vector2 p = new Vector2();
            Marcher marcher = this.marchers[i2];
            DirectionUtil.computeDirection(marcher.x, marcher.y, marcher.targetX, marcher.targetY, p);
            this.marchers[i2].stepX = p.x;
            this.marchers[i2].stepY = p.y;
            // Advances step by step until the travelled distance reaches this marker's slot. The
            // first marker has slot 0 and stays at vertex 0.
            while (this.marchers[i2].distance < distance) {
                advanceMarcher(this.marchers[i2]);
            }
            distance += 20;
        }
    }

    /**
     * Moves a marker one step along its current edge. When it is within one step of the target
     * vertex on both axes, it snaps onto that vertex and aims at the next one.
     */
    private void advanceMarcher(Marcher marcher) {
        Territory territory = this.territories[this.selectedIndex];
        marcher.x += marcher.stepX;
        marcher.y += marcher.stepY;
        // Adds the Euclidean length of one step, so createMarchers can compare the total against
        // each marker's 20-unit slot.
        marcher.distance += Math.sqrt((marcher.stepX * marcher.stepX) + (marcher.stepY * marcher.stepY));
        if (Math.abs(marcher.x - marcher.targetX) <= Math.abs(marcher.stepX) && Math.abs(marcher.y - marcher.targetY) <= Math.abs(marcher.stepY)) {
            marcher.x = marcher.targetX;
            marcher.y = marcher.targetY;
            marcher.segment++;
            // Past the last vertex the marker aims at vertex 0, which closes the loop so markers
            // circle the outline indefinitely.
            if (marcher.segment >= territory.outlineLength) {
                marcher.segment = 0;
            }
            marcher.targetX = territory.outline[marcher.segment].x;
            marcher.targetY = territory.outline[marcher.segment].y;
            Vector2 p = new Vector2();
            DirectionUtil.computeDirection(marcher.x, marcher.y, marcher.targetX, marcher.targetY, p);
            marcher.stepX = p.x;
            marcher.stepY = p.y;
        }
    }

    /**
     * Offline spectating: finds the first opponent among indexes 0 to 10 whose battle is in
     * progress on territory id i, makes it the session's current battle and fades out. If no
     * battle matches, nothing is changed.
     */
    private void watchBattle(int i) {
        Battle battle = null;
        GameSession session = host.getSession();
        int player = 0;
        while (true) {
            if (player >= 11) {
                break;
            } else if (gameData.opponents[player].battle.inProgress && gameData.opponents[player].battle.territory.id == i) {
                battle = gameData.opponents[player].battle;
                break;
            } else {
                player++;
            }
        }
        // Only a found battle changes state; otherwise the caller's state is left as it was.
        if (battle != null) {
            session.setCurrentBattle(battle);
            state = STATE_WAIT;
            host.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
            // The final 3 comes back through onFadeComplete, which calls beginBattleIntro to begin
            // the battle intro.
            session.startFade(1, this, 3, false);
        }
    }

    /**
     * Shows only the head of the message queue and shifts the rest up one slot; the last slot
     * becomes empty. It runs once per idle frame, and STATE_MESSAGE locks input until the box is
     * dismissed, so queued messages appear one at a time.
     */
    private void scrollMessages() {
        GameSession session = host.getSession();

        // A null or empty head means no message is waiting, so the screen stays idle.
        if (!(messageLines[0] == null || messageLines[0].isEmpty())) {
            messageBox.showOkMessage(messageLines[0]);
            // Shifts each slot up by one. For example, ["A", "B", "", ...] shows A and leaves
            // ["B", "", "", ...].
            for (int m = 1; m < MAX_MESSAGES; m++) {
                messageLines[m - 1] = messageLines[m];
                messageLines[m] = "";
            }
            // A null slot 1 becomes a null slot 0 after the shift. Turning it into "" keeps the
            // isEmpty test below from failing.
            if (messageLines[0] == null) {
                messageLines[0] = "";
            }
            state = STATE_MESSAGE;
            // The last message of an ended offline game (the player's HQ or every other HQ has
            // fallen) leaves for the title; the save is written first, which deletes a lost game.
            if (messageLines[0].isEmpty() && (!gameData.player.alive || countHqs() == 1)) {
                gameData.save();
                state = STATE_GAME_OVER;
            }
            session.setInputLocked(true);
        }
    }

    /**
     * Tells the player how many more battles they must start before attacking an HQ, computed as
     * 15 minus battlesStarted. For example, 12 started gives "3 MORE BATTLES".
     */
    private void warnNeedBattles() {
        int stillNeeded = 15 - gameData.player.battlesStarted;

        state = STATE_MESSAGE;
        messageBox.showOkMessage("YOU MUST INITIATE " + stillNeeded + " MORE BATTLES BEFORE YOU CAN ATTACK AN HQ");
        host.getSession().setInputLocked(true);
    }

    /**
     * Runs on fade action 0 after returnToMap. It reopens the idle map and, on the first return
     * after connecting, shows the team colour box.
     */
    private void updateTurn() {
        GameSession session = host.getSession();
        GameSettings options = host.getSettings();

        // A pending STATE_CONNECTION_LOST, set by the receiver on connection loss, is kept so its exit
        // path still runs.
        if (state != STATE_CONNECTION_LOST) {
            state = STATE_IDLE;
        }
        // The first run shows help topic -1 and records it, so later runs go straight to the
        // unlocked map. When the team colour is due below, the help waits for a later return.
        if (!options.hasSeenIntro() && !(connected && !sentJoin)) {
            showHelp(-1);
            options.setSeenIntro(true);
            session.setInputLocked(true);
        } else {
            session.setInputLocked(false);
        }
        // sentJoin is set before the box is shown, so the team colour appears once per connection.
        // The receiver starts only when the box is dismissed.
        if (connected && !sentJoin) {
            sentJoin = true;
            showTeamColour();
        }
    }

    /**
     * Clears sentJoin before leaving so the receiver thread's connection-loss branch, which
     * requires sentJoin, shows no CONNECTION LOST box for a quit the player chose.
     */
    private void disconnect() {
        SocketClient client = host.getSocketClient();

        sentJoin = false;
        client.sendLeave();
        client.disconnect();
    }

    /**
     * True when every neighbour has colour 10, the colour clearOwner and applyUpdateList give to
     * ownerless territories. A territory with no neighbours also returns true.
     */
    private boolean allNeighboursNeutral(Territory player) {
        boolean allAvailable = true;

        for (int i = 0; i < player.neighbourCount; i++) {
            int neighbour = player.neighbours[i];
            if (territories[neighbour].colour != 10) {
                allAvailable = false;
                break;
            }
        }
        return allAvailable;
    }

    /**
     * Handles fade action 3 from watchBattle: starts the intro of the battle the session already
     * holds and lets input through.
     */
    private void beginBattleIntro() {
        GameSession session = host.getSession();

        session.getCurrentBattle().beginIntro();
        session.setInputLocked(false);
    }

    /**
     * Builds both armies and starts the battle on the attacker's Battle object. It is reached
     * directly for computer attackers and through fade action 2 for the human.
     */
    private void startBattle(Combatant gameState, int selectedIndex) {
        GameSession session = host.getSession();
        Territory territory = territories[selectedIndex];

        // The attacker army is built from gameState and its committed units.
        Army attacker = new Army(gameState);
        // Copies exactly the four committed unit counts into the attacking army.
        System.arraycopy(gameState.committed, 0, attacker.unitCounts, 0, 4);
        // Marks the territory as under attack, so draw blinks it, the dialog offers watching, and
        // findTargetTerritory skips it.
        territory.actionCount = 1;

        // The defender is the human when the territory carries the player's colour; otherwise it
        // is the opponent that findOpponent returns for that colour.
        Combatant defender = (territory.colour == gameData.player.colour) ? gameData.player : gameData.findOpponent(territory.colour);
        Army defenders = new Army(territory, defender);

        // Attacking an HQ turns off the defending combatant's barracks.
        if (territory.hq) {
            defender.barracks.enabled = false;
        }
        // Passes mode 0 to Battle.start for a computer attacker and mode 3 for a human one.
        int mode = attacker.faction.isAi ? 0 : 3;

        gameState.battle.start(territory, attacker, defenders, -1L, mode, false);
        // Only a human attacker triggers a save here, and only the human's input is unlocked.
        if (!gameState.isAi) {
            gameData.save();
            session.setInputLocked(false);
        }
    }

    /**
     * Offline attack: zeroes each of the four committed counts, re-adds the amounts chosen in the
     * army dialog through addCommitted, then starts the human's battle through startGame.
     */
    private void attackWithChosenUnits() {
        Combatant attacker = gameData.player;
        int[] toSend = battlePanel.getArmyCounts();

        for (int i = 0; i < 4; i++) {
            attacker.committed[i] = 0;
            attacker.addCommitted(i, toSend[i]);
        }
        startGame(attacker, selectedIndex);
    }

    /**
     * Sets the scroll and clamps it. For example, (30, -600) becomes (0, -520). The limits -200
     * and -520 are 1000 minus 800 and 1000 minus 480, the width and height the pause overlay
     * fills.
     */
    private void clampOffset(int nx, int ny) {
        offsetX = nx;
        offsetY = ny;
        if (offsetX > 0) {
            offsetX = 0;
        } else if (offsetX < -200) {
            offsetX = -200;
        }
        if (offsetY > 0) {
            offsetY = 0;
        } else if (offsetY < -520) {
            offsetY = -520;
        }
    }

    /**
     * Starts a thread that sends command 7, then loops while sentJoin is true, queueing each
     * non-null line it reads. A null line while the client is still connected just reads again.
     */
    private void startReceiver() {
        new Thread() {
            @Override
            public void run() {
                String line;

                SocketClient client = host.getSocketClient();
                client.sendCommand(7);
                while (sentJoin) {
                    line = client.readLine();
                    if (line != null) {
                        // Lock on the same list processMessages holds while draining, so no line
                        // is added mid-drain.
                        synchronized (incomingMessages) {
                            incomingMessages.add(line);
                        }
                    } else if (!client.isConnected()) {
                        // This sets state from the receiver thread. STATE_CONNECTION_LOST then leaves the
                        // screen once the message box is dismissed, unless the player has left
                        // (disconnect) or the game has already ended.
                        if (sentJoin && state != STATE_GAME_OVER) {
                            messageBox.showOkMessage("CONNECTION LOST");
                            state = STATE_CONNECTION_LOST;
                        }
                        return;
                    }
                }
            }
        }.start();
    }

    /**
     * Handles server code 28. Every field after the code is a territory id that becomes colour 10.
     * An HQ among them loses its status and gets default data, and each one's RGB is recomputed.
     */
    private void applyUpdateList(String[] parts) {
        IntVec3 coord = new IntVec3();

        for (int i = 1; i < parts.length; i++) {
            Territory t = getTerritory(Integer.parseInt(parts[i]));
            t.colour = 10;
            if (t.hq) {
                t.loadDefaults();
                t.hq = false;
            }
            UnitDataCodec.colourToRgb(t.colour, coord);
            t.red = coord.x;
            t.green = coord.y;
            t.blue = coord.z;
        }
    }

    /**
     * Drains every queued server line under the list lock. Each line is split on ':' and field 0
     * selects the handler. A line with a non-numeric field or too few fields is dropped and
     * draining continues.
     */
    private void processMessages() {
        String[] segments;
        int id;
        IntVec3 coord;
        Combatant player = gameData.player;

        coord = new IntVec3();
        synchronized (incomingMessages) {
            while (!incomingMessages.isEmpty()) {
                segments = incomingMessages.remove(0).split(":");
                try {
                    switch (Integer.parseInt(segments[0])) {
                        case 9:
                            // Code 9 carries the player's money followed by the four stored unit
                            // counts.
                            player.money = Integer.parseInt(segments[1]);
                            player.unitCounts[0] = Integer.parseInt(segments[2]);
                            player.unitCounts[1] = Integer.parseInt(segments[3]);
                            player.unitCounts[2] = Integer.parseInt(segments[4]);
                            player.unitCounts[3] = Integer.parseInt(segments[5]);
                            break;
                        case 11:
                            // Code 11 marks a territory as under attack (actionCount 1), which
                            // makes draw blink it.
                            id = Integer.parseInt(segments[1]);
                            // The second field is the attacker's colour, whose RGB goes into attackerRed,
                            // attackerGreen and attackerBlue. draw uses those as the tint of the under-attack hilt.
                            UnitDataCodec.colourToRgb(Integer.parseInt(segments[2]), coord);
                            territories[id].attackerRed = coord.x;
                            territories[id].attackerGreen = coord.y;
                            territories[id].attackerBlue = coord.z;
                            territories[id].actionCount = 1;
                            break;
                        case 12:
                            // Code 12 carries a territory's new colour and four unit counts.
                            // actionCount 0 clears its under-attack blink.
                            id = Integer.parseInt(segments[1]);
                            territories[id].colour = Integer.parseInt(segments[2]);
                            UnitDataCodec.colourToRgb(territories[id].colour, coord);
                            territories[id].red = coord.x;
                            territories[id].green = coord.y;
                            territories[id].blue = coord.z;
                            territories[id].unitCounts[0] = Integer.parseInt(segments[3]);
                            territories[id].unitCounts[1] = Integer.parseInt(segments[4]);
                            territories[id].unitCounts[2] = Integer.parseInt(segments[5]);
                            territories[id].unitCounts[3] = Integer.parseInt(segments[6]);
                            territories[id].updateUnitTotal();
                            territories[id].actionCount = 0;
                            break;
                        case 14:
                            // The server accepted this player's attack (15): it counts toward the 15 battles an HQ attack needs.
                            player.battlesStarted++;
                        // Code 14 runs on into here after counting the battle, so codes 13 and 14
                        // both load the Base64 URL-safe battle state and start its intro.
                        case 13:
                            messageBox.setActive(false);
                            // The decoded text is battle state that replaces the player's current
                            // battle before its intro starts.
                            player.battle.loadState(new String(Base64.decode(segments[1], Base64.URL_SAFE)));
                            player.battle.beginIntro();
                            break;
                        case 17:
                            // Code 17 sets unlocked for the barracks slot given in field 1.
                            player.barracks.unlocked[Integer.parseInt(segments[1])] = true;
                            break;
                        case 18:
                            // Field 2 picks the stat to set. Values 0 to 3 pick a named field, and
                            // anything else sets fireRate.
                            switch (Integer.parseInt(segments[2])) {
                                case 0:
                                    player.unitStats[Integer.parseInt(segments[1])].health = Integer.parseInt(segments[3]);
                                    break;
                                case 1:
                                    player.unitStats[Integer.parseInt(segments[1])].accuracy = Integer.parseInt(segments[3]);
                                    break;
                                case 2:
                                    player.unitStats[Integer.parseInt(segments[1])].clipSize = Integer.parseInt(segments[3]);
                                    break;
                                case 3:
                                    player.unitStats[Integer.parseInt(segments[1])].reloadSpeed = Integer.parseInt(segments[3]);
                                    break;
                                default:
                                    player.unitStats[Integer.parseInt(segments[1])].fireRate = Integer.parseInt(segments[3]);
                                    break;
                            }
                            // Field 4 is the player's money after the upgrade.
                            player.money = Integer.parseInt(segments[4]);
                            break;
                        case 19:
                            // Code 19: a non-zero field 2 sets the slot's target, and zero sets
                            // its capacity. Both use field 3 as the value and field 4 as the new
                            // money.
                            if (Integer.parseInt(segments[2]) != 0) {
                                player.barracks.target[Integer.parseInt(segments[1])] = Integer.parseInt(segments[3]);
                            } else {
                                player.barracks.capacity[Integer.parseInt(segments[1])] = Integer.parseInt(segments[3]);
                            }
                            player.money = Integer.parseInt(segments[4]);
                            break;
                        case 20:
                            // Code 20 enables the barracks only when field 1 is exactly 1.
                            player.barracks.enabled = Integer.parseInt(segments[1]) == 1;
                            break;
                        case 22:
                            // STATE_WAIT_FOR_SERVER stops update from draining the queue, so lines
                            // that arrive while the box is open are applied only after it is
                            // dismissed.
                            messageBox.showOkMessage("AN ERROR OCCURRED");
                            state = STATE_WAIT_FOR_SERVER;
                            break;
                        case 23:
                            messageBox.showOkMessage("COULD NOT ATTACK TERRITORY");
                            state = STATE_WAIT_FOR_SERVER;
                            break;
                        case 24:
                            messageBox.showOkMessage("COULD NOT UPDATE TERRITORY");
                            state = STATE_WAIT_FOR_SERVER;
                            break;
                        case 25:
                            messageBox.showOkMessage("COULD NOT UPGRADE");
                            state = STATE_WAIT_FOR_SERVER;
                            break;
                        case 26:
                            messageBox.showOkMessage("COULD NOT UNLOCK");
                            state = STATE_WAIT_FOR_SERVER;
                            break;
                        case 27:
                            // Field 1 is inserted into the text as received.
                            messageBox.showOkMessage(segments[1] + " HAS BEEN DEFEATED");
                            state = STATE_WAIT_FOR_SERVER;
                            break;
                        case 28:
                            applyUpdateList(segments);
                            break;
                        case 29:
                            messageBox.showOkMessage(segments[1] + " WINS!");
                            // Clearing sentJoin ends the receiver loop, and STATE_GAME_OVER leaves
                            // for the title once the box is dismissed.
                            sentJoin = false;
                            state = STATE_GAME_OVER;
                            break;
                    }
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    // Malformed message: skip it and carry on with the next one
                }
            }
        }
    }

    /**
     * Draws the shared dialog button background, disabled variant while pressed, then the button's
     * own image over it.
     */
    private void drawButton(Button button, Canvas canvas) {
        if (button.pressed) {
            canvas.draw(dialogButton.disabledImage, button.x, button.y);
        } else {
            canvas.draw(dialogButton.image, button.x, button.y);
        }
        canvas.draw(button.image, button.x, button.y);
    }

    /**
     * Codes match the third argument this screen passes to startFade: 0 from returnToMap, 1 from
     * the quit paths, 2 from startGame and 3 from watchBattle.
     */
    @Override
    public void onFadeComplete(int action) {
        GameSession session = host.getSession();

        switch (action) {
            case 0:
                updateTurn();
                break;
            case 1:
                // Fade action 1, from quitting or game over, switches the session to screen 1.
                session.setScreen(1);
                break;
            case 2:
                // Uses the combatant and index that startGame stored before the fade began.
                startBattle(gameState, selectedIndex);
                break;
            case 3:
                beginBattleIntro();
                break;
        }
    }

    /**
     * The human's battle starts only after the screen change comes back as action 2. A computer
     * opponent's starts immediately.
     */
    public void startGame(Combatant opponent, int index) {
        GameSession session = host.getSession();
        // A computer opponent's attack leaves the fields of the human's dialog alone.
        if (!opponent.isAi) {
            // Both are stored because the battle starts later, in onFadeComplete, after this
            // method has returned.
            this.gameState = opponent;
            this.selectedIndex = index;
            state = STATE_WAIT;
            host.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
            host.getSession().setCurrentBattle(opponent.battle);
            session.startFade(1, this, 2, false);
        } else {
            startBattle(opponent, index);
        }
    }

    /**
     * Builds the map from two assets. data/map/1000.dat holds 20 rows of 20 space-separated tile
     * numbers, each loaded as gfx/map/1000/<number>.png. A territory JSON with the same base name
     * gives each territory's centre, outline points and neighbour ids.
     */
    public void loadMap() {
        int clusterRows;
        int count;
        int stroke;
        String outline;
        JSONArray neighbours;
        int n;
        int stroke2;
        JSONObject data;
        JSONArray vertices;
        int v;
        JSONArray items;
        JSONObject sprite;
        JSONObject object;
        ImageLoader images = host.getImageLoader();
        mapSize = 1000;
        // 1000 / 50 = 20 tiles per side, each 50 units square.
        clusterRows = 1000 / 50;
        count = 0;
        // Load map images
        try {
            // A missing map asset is rethrown unchecked, so the screen cannot continue without its
            // map.
            outline = host.getAssets().readText("data/map/1000.dat");
        } catch (AssetNotFoundException e) {
            throw new RuntimeException(e);
        }
        String[] rows = outline.split("\n");
        for (int r = 0; r < clusterRows; ) {
            String[] cols = rows[r].split(" ");
            for (int c = 0; c < clusterRows; ) {
                // For example, a row "3 7 ..." makes tileImages[r][1] the image
                // gfx/map/1000/7.png.
                tileImages[r][c] = images.load("gfx/map/" + mapSize + "/" + Integer.parseInt(cols[c]) + ".png", true);
                c++;
            }
            r++;
        }
        // Load territory information
        try {
            // The defaults must be set before the loadDefaults calls below read them. Any loading
            // failure ends as a RuntimeException.
            Territory.setDefaults(host.getAssets().loadJson("data/territory/default.json"));
            object = host.getAssets().loadJson("data/territory/1000.dat");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        items = object.optJSONArray("territories");
        this.territories = new Territory[items.length()];
        territoryCount = this.territories.length;
        while (count < territoryCount) {
            // Create new Territory
            this.territories[count] = new Territory(this);
            data = items.optJSONObject(count);
            // Territory id equals its array index, which processMessages and getTerritory rely on
            // when they index by id.
            territories[count].id = count;
            territories[count].actionCount = 0;
            territories[count].loadDefaults();
            this.territories[count].centreX = data.optInt("x");
            this.territories[count].centreY = data.optInt("y");
            // Get perimeter outline
            vertices = data.optJSONArray("points");
            this.territories[count].outlineLength = vertices.length();
            this.territories[count].outline = new Position[territories[count].outlineLength];
            v = 0;
            while (v < territories[count].outlineLength) {
                sprite = vertices.optJSONObject(v);
                this.territories[count].outline[v] = new Position();
                this.territories[count].outline[v].x = sprite.optInt("x");
                this.territories[count].outline[v].y = sprite.optInt("y");
                v++;
            }

            // Get neighbours
            neighbours = data.optJSONArray("neighbours");
            this.territories[count].neighbourCount = neighbours.length();
            this.territories[count].neighbours = new int[territories[count].neighbourCount];
            for (n = 0; n < territories[count].neighbourCount; n++) {
                JSONObject neighbour = neighbours.optJSONObject(n);
                // Neighbours are stored as territory indexes, which hasNeighbourOwnedBy and
                // allNeighboursNeutral look up in territories.
                this.territories[count].neighbours[n] = neighbour.optInt("id");
            }

            // Compute perimeter length
            territories[count].perimeter = 0;
            // Sums every edge, including the closing edge from the last vertex back to vertex 0
            // through the modulo. For example, the square (0,0), (100,0), (100,100), (0,100) gives
            // 400, which createMarchers turns into 20 markers.
            for (stroke2 = 0; stroke2 < territories[count].outlineLength; stroke2++) {
                stroke = (stroke2 + 1) % territories[count].outlineLength;
                territories[count].perimeter += Math.sqrt(((double) (territories[count].outline[stroke2].x - territories[count].outline[stroke].x) * (double) (territories[count].outline[stroke2].x - territories[count].outline[stroke].x)) + ((double) (territories[count].outline[stroke2].y - territories[count].outline[stroke].y) * (double) (territories[count].outline[stroke2].y - territories[count].outline[stroke].y)));
            }
            count++;
        }

        this.state = STATE_IDLE;
    }

    /**
     * Offline setup: hands HQs with colours 0, 1, 2 and so on to up to ten territories, in array
     * order, whose neighbours all have colour 10 when checked. Other territories get defaults. It
     * then removes random non-player HQs until the requested opponent count is left.
     */
    public void randomizeTerritories(int playerNumber, int opponentCount) {
        IntVec3 coord;
        int owners;

        // Marks the game as offline, so update uses the local paths.
        connected = false;
        coord = new IntVec3();
        owners = 0;
        for (int i = 0; i < territoryCount; i++) {
            if (owners < 10 && allNeighboursNeutral(territories[i])) {
                territories[i].hq = true;
                territories[i].colour = owners;
                owners++;
            } else {
                territories[i].loadDefaults();
            }
        }
        // Converts the count into HQs to remove. For example, 3 opponents gives 10 - 3 - 1 = 6
        // removals, leaving the player's HQ and 3 others when all ten colours got one.
        opponentCount = 10 - opponentCount - 1;
        while (opponentCount > 0) {
            // A colour that has already been removed finds no HQ, and the draw is simply repeated.
            int colour = RandomUtil.nextInt(10);
            if (colour != playerNumber) {
                for (int i = 0; i < territoryCount; i++) {
                    if (territories[i].hq && territories[i].colour == colour) {
                        territories[i].hq = false;
                        territories[i].colour = 10;
                        opponentCount--;
                        break;
                    }
                }
            }
        }
        for (int tn = 0; tn < territoryCount; tn++) {
            territories[tn].actionCount = 0;
            // Names are 1-based, so index 0 becomes "TERRITORY 1".
            territories[tn].name = "TERRITORY " + (tn + 1);
            UnitDataCodec.colourToRgb(territories[tn].colour, coord);
            territories[tn].red = coord.x;
            territories[tn].green = coord.y;
            territories[tn].blue = coord.z;
        }
        // Empties the message queue head, so scrollMessages shows nothing until addMessage queues
        // a message.
        this.messageLines[0] = "";
    }

    /**
     * Online setup: resets every territory to defaults, then reads (colour, id) pairs from index 2
     * of the server line and makes each listed territory an HQ of that colour. For example, fields
     * 3, 17, 5, 2 make territory 17 a colour-3 HQ and territory 2 a colour-5 HQ. Out-of-range ids
     * and an unpaired last field are skipped.
     */
    public void setupFromServer(String[] parts) {
        int colour;
        int id;
        connected = true;
        IntVec3 coord = new IntVec3();
        for (int i = 0; i < territoryCount; i++) {
            territories[i].loadDefaults();
        }
        // Pairs of colour and territory id follow the two header fields
        for (int i = 2; i + 1 < parts.length; i += 2) {
            colour = Integer.parseInt(parts[i]);
            id = Integer.parseInt(parts[i + 1]);
            if (id < 0 || id >= territoryCount) {
                continue;
            }
            territories[id].colour = colour;
            territories[id].hq = true;
        }
        for (int t = 0; t < territoryCount; t++) {
            territories[t].actionCount = 0;
            territories[t].name = "TERRITORY " + (t + 1);
            UnitDataCodec.colourToRgb(territories[t].colour, coord);
            territories[t].red = coord.x;
            territories[t].green = coord.y;
            territories[t].blue = coord.z;
        }
        this.messageLines[0] = "";
    }

    /**
     * Restores territory state from saved JSON into the territories loadMap built. territoryCount
     * becomes the array length, so the array must not be longer than the loaded map.
     */
    public void loadTerritories(JSONArray array) {
        territoryCount = array.length();
        for (int i = 0; i < territoryCount; i++) {
            JSONObject object = array.optJSONObject(i);
            territories[i].loadFromJson(true, object);
        }
        this.messageLines[0] = "";
    }

    /**
     * STATE_HELP keeps the help dialog in charge until it closes. Its topic then chooses the state
     * to return to.
     */
    public void showHelp(int topic) {
        helpDialog.showTopic(topic);
        state = STATE_HELP;
    }

    /**
     * content comes back from takeChoice once the box closes. The values 2, 3, 5 and 6 reopen the
     * shop dialog, and any other value returns to the idle map.
     */
    public void askWatchAdvert(int content) {
        messageBox.showChoice("WATCH AN ADVERT TO EARN 1000?", content);
        state = STATE_MESSAGE_2;
    }

    /**
     * Used by findTargetTerritory to pick only territories that border one owned by the given
     * colour.
     */
    public boolean hasNeighbourOwnedBy(Territory territory, int colour) {
        for (int i = 0; i < territory.neighbourCount; i++) {
            if (territories[territory.neighbours[i]].colour == colour) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the transition sound, switches the session to screen 2 and fades with action 0, which
     * onFadeComplete turns into updateTurn.
     */
    public void returnToMap() {
        GameSession session = host.getSession();
        host.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
        if (state != STATE_CONNECTION_LOST) {
            // State 0 matches no case in update, so the map is inert until the pushed screen hands
            // back action 0. A pending STATE_CONNECTION_LOST is kept.
            state = 0;
        }
        session.setScreen(2);
        session.startFade(2, this, 0, false);
    }

    /**
     * Opens the shared dialog in mode 5 under STATE_SHOP_DIALOG. Closing it saves the game and
     * unlocks input.
     */
    public void openBarracksDialog() {
        GameSession session = host.getSession();

        state = STATE_SHOP_DIALOG;
        session.setInputLocked(true);
        battlePanel.setMode(5, null);
    }

    /**
     * Locks input so only the pause buttons respond.
     */
    public void showPauseMenu() {
        GameSession session = host.getSession();

        this.state = STATE_PAUSE_MENU;
        session.setInputLocked(true);
    }

    /**
     * Same flow as openBarracksDialog, with the dialog in mode 2.
     */
    public void openUnitsDialog() {
        GameSession session = host.getSession();
        this.state = STATE_SHOP_DIALOG;
        session.setInputLocked(true);
        battlePanel.setMode(2, null);
    }

    /**
     * Puts the message in the first null or empty slot. For example, with slots ["A", "", ...] it
     * goes into slot 1. When all eight slots are full, the message is dropped.
     */
    public void addMessage(String message) {
        for (int i = 0; i < MAX_MESSAGES; i++) {
            if (messageLines[i] == null || messageLines[i].isEmpty()) {
                messageLines[i] = message;
                return;
            }
        }
    }

    /**
     * Scrolls so the HQ of the given colour sits at screen point (400, 240), clamped. For example,
     * an HQ at (700, 900) asks for (-300, -660) and gets (-200, -520). If several HQs match, the
     * last one wins.
     */
    public void centerOnTerritory(int colour) {
        for (int i = 0; i < territoryCount; i++) {
            if (territories[i].colour == colour && territories[i].hq) {
                clampOffset((-territories[i].centreX) + 400, (-territories[i].centreY) + 240);
            }
        }
    }

    /**
     * Produces a "territories" key and its array without surrounding braces, so the caller must
     * embed it inside a JSON object.
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();

        out.append("\"territories\": [\n");
        for (int i = 0; i < territoryCount; i++) {
            if (i != 0) {
                out.append(",\n");
            }
            out.append(territories[i].toJson());
        }
        out.append("]\n");
        return out.toString();
    }

    /**
     * Turns every territory of the given colour into colour 10. Any HQ among them first gets
     * default data and loses HQ status, and the RGB is recomputed.
     */
    void clearOwner(int colour) {
        IntVec3 coord = new IntVec3();
        for (int i = 0; i < territoryCount; i++) {
            Territory territory = territories[i];
            if (territory.colour == colour) {
                territory.colour = 10;
                if (territory.hq) {
                    territory.loadDefaults();
                    territory.hq = false;
                }
                UnitDataCodec.colourToRgb(territory.colour, coord);
                territory.red = coord.x;
                territory.green = coord.y;
                territory.blue = coord.z;
            }
        }
    }

    /**
     * Applies queued server lines first, except while an error box waits, then runs the branch for
     * the current state. Most branches return early, and a dialog closing goes back to STATE_IDLE
     * with pauseTicks 30.
     */
    public void update(PointerEvent input, boolean exitPressed) {
        GameSession session = host.getSession();
        Combatant combatant = gameData.player;

        int x, y;

        if (connected && state != STATE_WAIT_FOR_SERVER) {
            processMessages();
        }
        switch (state) {
            case STATE_IDLE:                      // Map idle
                // The HUD gets the touch first; a touch it consumes never reaches the map.
                if (hud.handleTouch(input)) {
                    return;         // The HUD handled the touch
                }
                if (exitPressed) {
                    state = STATE_PAUSE_MENU;
                    return;
                }
                // While pauseTicks counts down, the whole idle branch is skipped: no messages,
                // autosave, blinking, taps or drags.
                if (pauseTicks > 0) {
                    pauseTicks--;
                    return;
                }
                scrollMessages();
                frameCounter++;
                // 1800 idle updates pass between autosaves.
                if (frameCounter >= 1800) {
                    gameData.save();
                    frameCounter = 0;
                }
                for (int t = 0; t < territoryCount; t++) {
                    Territory territory = territories[t];

                    // Handle attack animation
                    if (territory.actionCount == 1) {
                        // blinkTicks cycles through 0 to 59. draw shows the attack icon for ticks
                        // 30 to 59, half of each cycle.
                        territory.blinkTicks++;
                        if (territory.blinkTicks >= 60) {
                            territory.blinkTicks = 0;
                        }
                    }

                    x = offsetX + territory.centreX;
                    y = offsetY + territory.centreY;
                    // The node image's box, centred as draw places it and widened by 10 px on each
                    // side, is tested against a 5x5 box at the touch point. A message that
                    // scrollMessages has just shown keeps the tap.
                    if (input.clicked && state == STATE_IDLE && Collision.overlaps(x - nodeImages[0].width / 2 - 10, y - nodeImages[0].height / 2 - 10, nodeImages[0].width + 20, nodeImages[0].height + 20, input.x, input.y, 5, 5)) {
                        // Opening a territory locks input, builds that territory's outline markers
                        // and shows the dialog in mode 0.
                        state = STATE_TERRITORY_DIALOG;
                        selectedIndex = t;
                        session.setInputLocked(true);
                        createMarchers();
                        battlePanel.setMode(0, territory);
                        return;
                    }
                }
                // A click records the drag start and a held press scrolls by the movement since
                // then. For example, a move from (100, 100) to (90, 130) shifts the offset by
                // (-10, +30).
                if (input.clicked) {
                    lastTouchX = input.x;
                    lastTouchY = input.y;
                } else if (input.pressed) {
                    clampOffset(offsetX + (input.x - lastTouchX), offsetY + (input.y - lastTouchY));
                    lastTouchX = input.x;
                    lastTouchY = input.y;
                    return;
                } else {
                    return;
                }
                break;
            case STATE_PAUSE_MENU:                      // Pause menu
                if (exitPressed || InputUtil.isClicked(continueButton, input)) {
                    // Resuming sets pauseTicks and clears pressed so the closing tap does not also
                    // scroll the map.
                    pauseTicks = 30;
                    input.pressed = false;
                    state = STATE_IDLE;
                    session.setInputLocked(false);
                } else if (InputUtil.isClicked(soundButton, input)) {
                    if (host.getSettings().isSoundEnabled()) {
                        host.getSettings().setSoundEnabled(false);
                        host.getAudio().stopMusic();
                        return;
                    }
                    host.getSettings().setSoundEnabled(true);
                    host.getAudio().playMusic(true);
                    return;
                } else if (InputUtil.isClicked(quitButton, input)) {
                    // Online quitting leaves the server session; offline quitting saves first.
                    // Both then fade with action 1 to screen 1.
                    if (connected) {
                        disconnect();
                    } else {
                        gameData.save();
                    }
                    host.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
                    session.startFade(1, this, 1, true);
                    state = STATE_WAIT_2;
                    return;
                } else {
                    return;
                }
                break;
            case STATE_SHOP_DIALOG:                      // Units or barracks dialog open
                // The shop covers both the units dialog and the barracks dialog. Each close saves
                // the game.
                this.battlePanel.handleInput(input, exitPressed);
                if (!this.battlePanel.isOpen()) {
                    pauseTicks = 30;
                    input.pressed = false;
                    state = STATE_IDLE;
                    gameData.save();
                    session.setInputLocked(false);
                } else {
                    return;
                }
                break;
            case STATE_TERRITORY_DIALOG:                      // Territory selected
                final Territory selected = territories[selectedIndex];
                // The markers keep circling the selected territory while its dialogs are open.
                for (int m = 0; m < marcherCount; m++)
                    advanceMarcher(marchers[m]);
                battlePanel.handleInput(input, exitPressed);

                if (!battlePanel.isOpen()) {
                    // Process result
                    if (battlePanel.getResult() == 2) {
                        // Show attack/movement animation
                        if (selected.actionCount == 1) {
                            // Territory is being attacked
                            if (connected) {
                                messageBox.showBusyMessage("WATCHING...");
                                // Online watching is a server request. The battle state arrives
                                // later as a code 13 line, and pauseTicks and
                                // STATE_NO_TRANSFER_MESSAGE hold the map meanwhile.
                                host.getSocketClient().watchBattle(selected.id);
                                pauseTicks = 30;
                                state = STATE_NO_TRANSFER_MESSAGE;
                                session.setInputLocked(false);
                            } else {
                                watchBattle(selected.id);
                            }
                        } else if (selected.colour != combatant.colour) {
                            // Player wants to attack
                            if (selected.hq && combatant.battlesStarted < 15) {
                                warnNeedBattles();
                            } else {
                                battlePanel.setMode(1, null);
                                state = STATE_ARMY_DIALOG;
                            }
                        } else {
                            // Passing the territory gives the dialog the reinforcement target; an
                            // attack passes null.
                            battlePanel.setMode(1, selected); // Player wants to reinforce
                            state = STATE_ARMY_DIALOG;
                        }
                    } else {
                        // Player wants to close
                        pauseTicks = 30;
                        state = STATE_IDLE;
                        session.setInputLocked(false);
                    }
                    return;
                } else {
                    return;
                }
            case STATE_ARMY_DIALOG:                      // Troop selection for the chosen territory
                final Territory territory2 = territories[selectedIndex];
                for (int m2 = 0; m2 < marcherCount; m2++)
                    advanceMarcher(marchers[m2]);
                battlePanel.handleInput(input, exitPressed);

                if (!battlePanel.isOpen()) {
                    // Process result
                    input.pressed = false;
                    if (battlePanel.getResult() == 2) {
                        // Attack or reinforce with the chosen units
                        if (territory2.colour != combatant.colour) {
                            // Online attacks go to the server with the chosen counts. A code 14
                            // line later counts the battle and starts it.
                            if (connected) {
                                messageBox.showBusyMessage("ATTACKING...");
                                host.getSocketClient().sendAttack(territory2.id, battlePanel.getArmyCounts());
                                pauseTicks = 30;
                                state = STATE_NO_TRANSFER_MESSAGE;
                                session.setInputLocked(false);
                            } else {
                                attackWithChosenUnits();
                            }
                        } else if (connected) {
                            // Ask the server to reinforce the territory
                            host.getSocketClient().sendReinforce(territory2.id, battlePanel.getArmyCounts());
                            pauseTicks = 30;
                            state = STATE_IDLE;
                            session.setInputLocked(false);
                        } else {
                            // Transfer stored units to territory
                            combatant.reinforce(battlePanel.getArmyCounts(), territory2);
                            territory2.updateUnitTotal();
                            pauseTicks = 30;
                            state = STATE_IDLE;
                            session.setInputLocked(false);
                        }
                    } else {
                        // Player wants to close
                        pauseTicks = 30;
                        state = STATE_IDLE;
                        session.setInputLocked(false);
                    }
                    return;
                } else {
                    return;
                }
            case STATE_MESSAGE:
            case STATE_NO_TRANSFER_MESSAGE:
            case STATE_WAIT_FOR_SERVER:
                // All three states wait on the shared message box, then return to the idle map
                // with input unlocked.
                messageBox.update(input, exitPressed);
                if (messageBox.isActive()) {
                    return;
                }
                pauseTicks = 30;
                input.pressed = false;
                state = STATE_IDLE;
                session.setInputLocked(false);
                return;
            case STATE_HELP:                      // Help dialog
                // handleClick returning false means the help closed. Topic 0 returns to the
                // territory dialog, 1 to the army dialog, 2 through 7 to the shop, and any other
                // topic, such as -1 from the intro, to the idle map.
                if (!helpDialog.handleClick(input, exitPressed)) {
                    switch (helpDialog.getTopic()) {
                        case 0:
                            state = STATE_TERRITORY_DIALOG;
                            return;
                        case 1:
                            state = STATE_ARMY_DIALOG;
                            return;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            state = STATE_SHOP_DIALOG;
                            return;
                        default:
                            pauseTicks = 30;
                            state = STATE_IDLE;
                            session.setInputLocked(false);
                            return;
                    }
                }
                break;
            case STATE_MESSAGE_2:
                messageBox.update(input, exitPressed);
                if (!messageBox.isActive()) {
                    // Selection 0 in the advert choice posts an empty message with what value 4 to
                    // the app's main handler.
                    if (messageBox.getSelection() == 0) {
                        AppGlobals.mainHandler.sendEmptyMessage(4);
                    }
                    int result = messageBox.takeChoice();
                    if (result == 2 || result == 3 || result == 5 || result == 6) {
                        state = STATE_SHOP_DIALOG;
                        return;
                    }
                    pauseTicks = 30;
                    state = STATE_IDLE;
                }
                break;
            case STATE_GAME_OVER:
            case STATE_CONNECTION_LOST:
                // After the closing box is dismissed, the screen fades with action 1, and
                // STATE_WAIT_2 ignores input until onFadeComplete changes screens.
                messageBox.update(input, exitPressed);
                if (messageBox.isActive()) {
                    return;
                }
                host.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
                session.startFade(1, this, 1, true);
                state = STATE_WAIT_2;
                return;
            case STATE_SHOW_TEAM_COLOUR:
                messageBox.update(input, exitPressed);
                if (messageBox.isActive()) {
                    return;
                }
                // The receiver starts only here, so no server line is queued before the player has
                // seen the team colour.
                startReceiver();
                pauseTicks = 30;
                input.pressed = false;
                state = STATE_IDLE;
                session.setInputLocked(false);
                return;
            default:
                return;
        }
    }

    /**
     * Paints the 50-unit tiles, then every territory, then the current state's overlay, and
     * finally the HUD when renderHUD is set.
     */
    public void draw(Canvas canvas, FontRenderer canvas2, boolean renderHUD) {
        int x, y;
        Rect2 rect = new Rect2();

        // Draw map
        int clusterRows = mapSize / 50;
        int clusterCols = mapSize / 50;
        for (int i = 0; i < clusterRows; i++) {
            for (int j = 0; j < clusterCols; j++) {
                canvas.draw(tileImages[i][j], (j * 50) + offsetX, (i * 50) + offsetY);
            }
        }

        // Draw territories
        for (int t = 0; t < territoryCount; t++) {
            int idx;
            // All-zero RGB selects index 1, drawn untinted; any other colour uses index 0 tinted
            // with the territory's RGB.
            boolean gray = territories[t].red == 0 && territories[t].green == 0 && territories[t].blue == 0;
            if (gray) {
                idx = 1;
            } else {
                idx = 0;
            }

            x = territories[t].centreX + offsetX;
            y = territories[t].centreY + offsetY;

            // During the second half of the blink cycle, an attacked territory shows the attack
            // icon instead of its node.
            if (territories[t].actionCount == 1 && territories[t].blinkTicks >= 30) {
                x -= this.underAttackIcon.width / 2;
                y -= this.underAttackIcon.height / 2;
                canvas.draw(underAttackIcon, x, y);
                // A hilt with all-zero attackerRed, attackerGreen and attackerBlue uses the alternate image
                // untinted. It is drawn a second time with blending on.
                if (territories[t].attackerRed == 0 && territories[t].attackerGreen == 0 && territories[t].attackerBlue == 0) {
                    canvas.draw(underAttackHilts[1], x, y);
                } else {
                    canvas.setTint(territories[t].attackerRed, territories[t].attackerGreen, territories[t].attackerBlue, 1.0f);
                    canvas.draw(underAttackHilts[0], x, y);
                }
                canvas.setBlend(true);
                if (territories[t].attackerRed == 0 && territories[t].attackerGreen == 0 && territories[t].attackerBlue == 0) {
                    canvas.draw(underAttackHilts[1], x, y);
                } else {
                    canvas.setTint(territories[t].attackerRed, territories[t].attackerGreen, territories[t].attackerBlue, 1.0f);
                    canvas.draw(underAttackHilts[0], x, y);
                }
            } else if (territories[t].hq) {
                x -= this.hqImages[idx].width / 2;
                y -= this.hqImages[idx].height / 2;
                if (idx == 0) {
                    canvas.setTint(territories[t].red, territories[t].green, territories[t].blue, 1.0f);
                }
                canvas.draw(this.hqImages[idx], x, y);
            } else {
                x -= this.nodeImages[idx].width / 2;
                y -= this.nodeImages[idx].height / 2;
                if (idx == 0) {
                    canvas.setTint(territories[t].red, territories[t].green, territories[t].blue, 1.0f);
                }
                canvas.draw(nodeImages[idx], x, y);
                // Only the player's own non-HQ territories that are not under attack show a unit
                // box, with unitTotal drawn in a 35 by 30 box below the node.
                if (territories[t].colour == gameData.player.colour && territories[t].actionCount != 1) {
                    canvas.draw(unitsBoxImage, x - 9, y + 17);
                    rect.x = x - 9;
                    rect.y = y + 17;
                    rect.width = 35;
                    rect.height = 30;
                    canvas2.enqueueText(0, 1, String.valueOf(territories[t].unitTotal), 20, rect, 1, 1, 0.0f, null);
                }
            }
        }

        switch (state) {
            case STATE_TERRITORY_DIALOG:
            case STATE_ARMY_DIALOG:
                // No break follows, so the territory and army dialog states draw their markers and
                // then also render battlePanel like the shop state.
                for (int m = 0; m < marcherCount; m++)
                    canvas.draw(boundaryIcon, ((int) marchers[m].x) - (boundaryIcon.width / 2) + offsetX, ((int) marchers[m].y) - (boundaryIcon.height / 2) + offsetY);

            case STATE_SHOP_DIALOG:
                battlePanel.render(canvas);
                break;

            case STATE_HELP:
                this.helpDialog.render(canvas);
                break;

            case STATE_PAUSE_MENU:
                host.getFontRenderer().flushQueue();
                ScreenFill.fill(0, 0, 800, 480, 0, 0, 0, 0.33f, canvas);
                drawButton(this.continueButton, canvas);
                if (host.getSettings().isSoundEnabled()) {
                    drawButton(this.soundButton, canvas);
                } else {
                    // With sound off, the button always uses the dialog background with the sound
                    // button's disabled image, whether pressed or not.
                    canvas.draw(this.dialogButton.image, this.soundButton.x, this.soundButton.y);
                    canvas.draw(this.soundButton.disabledImage, this.soundButton.x, this.soundButton.y);
                }
                drawButton(this.quitButton, canvas);
                break;

            case STATE_MESSAGE:
            case STATE_MESSAGE_2:
            case STATE_NO_TRANSFER_MESSAGE:
            case STATE_WAIT_FOR_SERVER:
            case STATE_GAME_OVER:
            case STATE_CONNECTION_LOST:
            case STATE_SHOW_TEAM_COLOUR:
                messageBox.render(canvas);
                break;
        }
        if (renderHUD) {
            hud.render(canvas, canvas2);
        }
    }

    /**
     * Picks a territory for the given colour to attack. It returns null when every territory is
     * that colour's own or under attack. Otherwise each pass takes the first territory that is not
     * under attack, not owned, borders an owned one and wins a 1-in-3 roll; HQs qualify only when
     * noHqAttacks is true.
     */
    public Territory findTargetTerritory(int playerNumber, boolean noHqAttacks) {
        boolean fullyOwned = true;

        for (int t = 0; t < territoryCount; t++) {
            if (territories[t].colour != playerNumber && territories[t].actionCount == 0) {
                fullyOwned = false;
                break;
            }
        }

        if (fullyOwned) {
            return null;  // Territory owns every territory
        }

        // Up to 5001 passes are made; if every roll fails, null is returned even though a
        // candidate exists.
        int loops = 0;
        do {
            for (int t = 0; t < territoryCount; t++) {
                if (territories[t].actionCount == 0 && territories[t].colour != playerNumber && hasNeighbourOwnedBy(territories[t], playerNumber) && RandomUtil.nextInt(3) == 0 && (!territories[t].hq || noHqAttacks)) {
                    return territories[t];
                }
            }
        } while (++loops <= 5000);
        return null;
    }

    /**
     * A new set is built on each call, so changing it does not affect the map.
     */
    public Set<Territory> territoriesOwnedBy(int playerNumber) {
        Set<Territory> targets = new HashSet<>();
        for (int t = 0; t < territoryCount; t++) {
            if (territories[t].colour == playerNumber) {
                targets.add(territories[t]);
            }
        }
        return targets;
    }

    /**
     * scrollMessages treats a count of 1 as the end of an offline game once the last message has
     * been shown.
     */
    public int countHqs() {
        int count = 0;
        for (int i = 0; i < territoryCount; i++) {
            if (territories[i].hq) {
                count++;
            }
        }
        return count;
    }

    public void dispose() {
        hud.reset();
    }

    /**
     * index goes straight into the opponents array, with no bounds check here.
     */
    public Combatant getPlayer(int index) {
        return gameData.opponents[index];
    }

    public Combatant getPlayerState() {
        return gameData.player;
    }

    public Territory getTerritory(int i) {
        return this.territories[i];
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The territory the human has open in a dialog, or null on the idle map.
     */
    public Territory getSelectedTerritory() {
        return (state == STATE_IDLE || territories == null) ? null : territories[selectedIndex];
    }

    /**
     * A marker walking the selected territory's outline. segment is the index of the vertex it is
     * heading to, distance is the total length it has walked, and stepX and stepY form one step
     * toward that vertex.
     */
    private static class Marcher {
        int segment;
        double distance, x, y, targetX, targetY, stepX, stepY;
    }
}
