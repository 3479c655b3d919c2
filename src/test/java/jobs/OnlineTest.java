/*
 * Runs online play against a GameServer on a local port, with one GameHost driven through its
 * screens and SocketClient instances scripting the other players. startServer and stopServer
 * bracket every test. startHost points the host at that port and opens the play page, and
 * startGame goes on to join the public game with a bot and store both HQ ids from the bot's start
 * line for tapTerritory. until, waitFor and press step frames with a cap of 120, while next reads
 * a client's lines directly. Server fields such as neighbours and battleMillis are read or set
 * directly to choose targets and timing.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.map.Territory;
import app.map.TerritoryMapScreen;
import dialog.PointerEvent;
import gamestate.Combatant;
import host.FakeGL;
import host.GameHost;
import net.syberel.SocketClient;
import servers.GameServer;
import wargame.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Online play: one GameHost and scripted players (the project's own SocketClient) on the stand-in GameServer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameHost.SCREEN)
public class OnlineTest {
    private GameServer server;
    private int port;
    private GameHost host;
    /**
     * HQ ids from the bot's start line: index 0 is the host's and index 1 the bot's.
     */
    private int[] hqs;
    private SocketClient bot;
    // The scripted players: kept, as the garbage collector closes an unreachable socket.
    private final List<SocketClient> players = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // start(0) returns the port the server listens on, which the host and the scripted players
        // then use.
        server = new GameServer(new File("src/main/assets"), 100);
        port = server.start(0);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void startHost(int serverPort) throws Exception {
        // The host takes the server address from these settings.
        host = new GameHost("server_host=127.0.0.1", "server_port=" + serverPort);
        host.frames(35);
        press("gfx/title_screen/play_button.png");
    }

    private SocketClient player() {
        // Each scripted player logs nothing, connects at once and is kept in players.
        SocketClient c = new SocketClient(new DebugLog() {
            @Override
            public void log(String message) {
            }
        }, "127.0.0.1", port);
        c.connect();
        players.add(c);
        return c;
    }

    /** Runs frames (at most 120) until the condition holds, and fails if it never does. */
    private void until(String what, BooleanSupplier condition) {
        // Allows at most 120 frames, one per check; the final assertion carries what as its
        // message.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            host.frames(1);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private void waitFor(String drawn) {
        until(drawn, () -> host.fake.find(drawn) != null);
    }

    private void press(String drawn) {
        waitFor(drawn);
        // Unlike the offline press, this taps as soon as the item is drawn, without waiting for a
        // session state.
        host.tap(drawn);
    }

    /** From page 2 (Offline/Online): asks for a private game's name by the prompt the button opens. */
    private void privateGame(String button, String name) {
        press("gfx/title_screen/online_button.png");
        press(button);
        // The name goes into the prompt the button opened, and the test fails if typing is
        // refused.
        assertTrue(host.type(name));
    }

    private TerritoryMapScreen map() {
        return host.game.getCampaign().territoryMap;
    }

    /** Joins the public game with a scripted player, until the host's map has started. */
    private void startGame() throws Exception {
        startHost(port);
        press("gfx/title_screen/online_button.png");
        press("gfx/title_screen/join_public_game_button.png");
        waitFor("gfx/title_screen/searching_for_opponents.png");
        bot = player();
        // A result of 0 from joinPublicGame is the success these tests expect.
        assertEquals(0, bot.joinPublicGame("bot", "BOT"));
        // The bot's first line is split on ':'; fields 3 and 5 are the host's and the bot's HQ
        // ids, which joinPublicGame confirms through colours 0 and 1.
        String[] start = bot.readLine().split(":");
        hqs = new int[] {Integer.parseInt(start[3]), Integer.parseInt(start[5])};
        bot.sendCommand(7);
        waitFor("RED"); // YOUR TEAM COLOUR IS RED
        press("gfx/dialog_box/ok_button.png");
        host.frames(31); // the map ignores taps for 30 frames after a box
    }

    private void tapTerritory(int id) {
        Territory hq = map().getTerritory(hqs[0]), t = map().getTerritory(id);
        // Uses the same offsets as the offline tapNode: the centring shift toward the host's HQ,
        // clamped to [-200, 0] and [-520, 0].
        host.tap(t.centreX + Math.max(-200, Math.min(0, 400 - hq.centreX)), t.centreY + Math.max(-520, Math.min(0, 240 - hq.centreY)));
    }

    private String next(SocketClient c, String prefix) {
        // Skips lines until one starts with prefix; it has no frame or line limit.
        String line = c.readLine();
        while (!line.startsWith(prefix)) {
            line = c.readLine();
        }
        return line;
    }

    @Test
    public void joinPublicGame() throws Exception {
        startGame();
        assertEquals(2, host.screen());
        assertTrue(map().getTerritory(hqs[0]).hq && map().getTerritory(hqs[0]).colour == 0);
        assertTrue(map().getTerritory(hqs[1]).hq && map().getTerritory(hqs[1]).colour == 1);
        // The other player's attack reaches this map (11).
        int target = server.neighbours[hqs[1]][0];
        bot.sendAttack(target, new int[] {5, 0, 0, 0});
        // actionCount reaching 1 shows that the host registered the attack.
        until("under attack", () -> map().getTerritory(target).actionCount == 1);
    }

    @Test
    public void createPrivateGame() throws Exception {
        SocketClient first = player();
        // A scripted player holds the name TAKEN first, so the host's attempt must be told to
        // choose another.
        assertEquals(0, first.createPrivateGame("id", "TAKEN", 2));
        startHost(port);
        press("gfx/title_screen/online_button.png");
        press("gfx/title_screen/create_private_game_button.png");
        press("gfx/options_screen/player_name_box.png");
        assertTrue(host.type("TAKEN"));
        press("gfx/title_screen/create_private_game_button.png");
        waitFor("gfx/title_screen/choose_another_name.png");
        press("gfx/title_screen/back_button.png");
        press("gfx/title_screen/online_button.png");
        press("gfx/title_screen/create_private_game_button.png");
        host.tap(480, 170); // one player fewer: 3
        press("gfx/options_screen/player_name_box.png");
        assertTrue(host.type("WAR"));
        press("gfx/title_screen/create_private_game_button.png");
        waitFor("gfx/title_screen/searching_for_opponents.png");
        // Two more players fill the three-player game; the third one's first line begins with
        // 6:2:, and the host moves to the map.
        assertEquals(0, player().joinPrivateGame("id2", "WAR"));
        SocketClient third = player();
        assertEquals(0, third.joinPrivateGame("id3", "WAR"));
        assertTrue(third.readLine().startsWith("6:2:"));
        until("map", () -> host.screen() == 2);
    }

    @Test
    public void joinPrivateGame() throws Exception {
        startHost(port);
        privateGame("gfx/title_screen/join_private_game_button.png", "NOWHERE");
        // An unknown name brings up the no-such-game image, which press then taps.
        press("gfx/title_screen/no_such_private_game.png");
        press("gfx/title_screen/back_button.png");
        SocketClient creator = player();
        assertEquals(0, creator.createPrivateGame("id", "WAR", 2));
        privateGame("gfx/title_screen/join_private_game_button.png", "WAR");
        // The creator's next line begins with 6:0: once the host joins.
        assertTrue(creator.readLine().startsWith("6:0:"));
        until("map", () -> host.screen() == 2);
    }

    @Test
    public void serverFullOrNoServer() throws Exception {
        // With 0 as its second argument, the server reports full to a joining host.
        GameServer full = new GameServer(new File("src/main/assets"), 0);
        startHost(full.start(0));
        press("gfx/title_screen/online_button.png");
        press("gfx/title_screen/join_public_game_button.png");
        waitFor("gfx/title_screen/server_full.png");
        press("gfx/title_screen/back_button.png");
        // Once that server is stopped, the next attempt fails to connect.
        full.stop();
        press("gfx/title_screen/online_button.png");
        press("gfx/title_screen/join_public_game_button.png");
        waitFor("gfx/title_screen/failed.png");
        press("gfx/title_screen/back_button.png");
        waitFor("gfx/title_screen/offline_button.png");
    }

    @Test
    public void cancelWhileSearching() throws Exception {
        startHost(port);
        press("gfx/title_screen/online_button.png");
        press("gfx/title_screen/join_public_game_button.png");
        press("gfx/title_screen/cancel_button.png");
        // Twenty frames after Cancel, page 2 with Offline is back.
        host.frames(20);
        assertTrue(host.fake.find("gfx/title_screen/offline_button.png") != null);
    }

    @Test
    public void attackAndEditArmyGoToTheServer() throws Exception {
        startGame();
        server.battleMillis = 0; // decided at its next tick
        int target = server.neighbours[hqs[0]][0];
        tapTerritory(target);
        press("gfx/dialog_box/attack_button.png");
        for (int i = 0; i < 7; i++) {
            host.tap(248, 255); // one pistol more
        }
        // Attack is pressed twice: the first press opens the army dialog and the second sends it.
        press("gfx/dialog_box/attack_button.png");
        until("battle screen", () -> host.screen() == 3);
        Combatant me = host.game.getCampaign().player;
        assertEquals(1, me.battlesStarted);
        // The server decides the battle: 7 pistols beat the 6 neutral units, and 1 is left.
        until("won", () -> map().getTerritory(target).colour == 0);
        // The battle screen is stepped through the model, with at most 20000 updates, until the
        // battle stops.
        for (int i = 0; i < 20000 && me.battle.inProgress; i++) {
            me.battle.update(new PointerEvent(0, 0, false, true), false);
        }
        until("map", () -> host.screen() == 2);
        // The first-game help, held back while the team colour was shown, comes on this return.
        press("gfx/dialog_box/help_close_button.png");
        // The map keeps the server's result, and the offline save is left alone.
        assertEquals(1, map().getTerritory(target).unitCounts[0]);
        assertTrue(host.game.getSaveStore().isLocked());
        // Fifty frames pass before the map is tapped again.
        host.frames(50);
        tapTerritory(target);
        press("gfx/dialog_box/edit_army_button.png");
        // One tap adds a pistol to the territory's one; Update sends it, and the server's answer
        // brings the count to 2.
        host.tap(248, 255);
        press("gfx/dialog_box/update_button.png");
        until("2 pistols", () -> map().getTerritory(target).unitCounts[0] == 2);
    }

    @Test
    public void watchPlaysTheServersBattle() throws Exception {
        startGame();
        int target = server.neighbours[hqs[1]][0];
        bot.sendAttack(target, new int[] {5, 0, 0, 0});
        until("under attack", () -> map().getTerritory(target).actionCount == 1);
        tapTerritory(target);
        press("gfx/dialog_box/watch_button.png");
        until("battle screen", () -> host.screen() == 3);
        assertTrue(host.game.getSession().getCurrentBattle().territory == map().getTerritory(target));
        // The bot's name is drawn in the battle.
        assertTrue(host.fake.find("BOT") != null);
    }

    @Test
    public void hudPurchasesGoToTheServer() throws Exception {
        startGame();
        Combatant me = host.game.getCampaign().player;
        press("gfx/hud/show_button.png");
        host.frames(12); // the panel slides down
        press("gfx/hud/barracks_button.png");
        waitFor("gfx/dialog_box/upgrade_button.png"); // the pistol's barracks, unlocked
        FakeGL.Quad pistol = host.fake.find("gfx/dialog_box/upgrade_button.png");
        host.tap((int) pistol.centreX() + 125, (int) pistol.centreY()); // unlock the machine gun: 500
        // Both changes come from the server's answer: the second unit type unlocked and money at
        // 0.
        until("unlocked by the server", () -> me.barracks.unlocked[1] && me.money == 0);
        host.frames(70); // the next money update (9) says the same
        assertEquals(0, me.money);
    }

    @Test
    public void quitLeavesTheGame() throws Exception {
        startGame();
        // Back brings up the menu that holds Quit.
        host.back();
        press("gfx/title_screen/quit_button.png");
        until("title", () -> host.screen() == 1);
        assertTrue(!host.game.getSocketClient().isConnected());
        assertEquals("29:BOT", next(bot, "29:"));
        host.frames(10);
        assertTrue(host.fake.find("CONNECTION LOST") == null);
    }

    @Test
    public void connectionLost() throws Exception {
        startGame();
        // Stopping the server mid-game makes the host show CONNECTION LOST; OK then returns to the
        // title.
        server.stop();
        waitFor("CONNECTION LOST");
        press("gfx/dialog_box/ok_button.png");
        until("title", () -> host.screen() == 1);
    }

    @Test
    public void theWinner() throws Exception {
        startGame();
        // When the only other player leaves, the host wins and that player's HQ passes to colour
        // 10.
        bot.sendLeave();
        waitFor("PLAYER WINS!");
        assertEquals(10, map().getTerritory(hqs[1]).colour);
        press("gfx/dialog_box/ok_button.png");
        until("title", () -> host.screen() == 1);
    }
}
