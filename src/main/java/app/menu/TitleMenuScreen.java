/*
 * Title menu: a page state machine drawn over a running background battle, covering the main menu,
 * offline setup and online matchmaking. The constructor loads every label, button and ten
 * colour-preview soldiers once. update runs on the GL thread: it handles a pending exit, consumes
 * any start line left in startParts, advances the battle, then feeds input either to an open
 * dialog or to the buttons of the current page. The three network methods start worker threads
 * that connect, send one request, write result pages into state and hand a start line to update
 * through startParts. onEnter resets to state 0, and a fade ending with action 0 opens the menu.
 */
package app.menu;

import android.os.Message;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import app.globals.AppGlobals;
import dialog.Button;
import dialog.MessageDialog;
import dialog.PointerEvent;
import game.particles.GlyphQuad;
import game.particles.ScreenFill;
import game.particles.Canvas;
import net.syberel.SocketClient;
import unit.AnimationFrames;
import unit.Soldier;
import unit.UnitStats;
import unit.UnitStatsLoader;
import core.GameContext;
import input.InputState;
import input.InputUtil;
import input.PointerState;
import session.Screen;

/**
 * Title menu screen: a state machine over menu pages, drawn over a running background battle. The
 * same int drives which buttons update() tests and which page draw() shows, so both switches must
 * agree on each state number.
 */
public class TitleMenuScreen extends BaseScreen implements Screen
{

    // Current menu page; the network threads update it as well
    private volatile int state;

    // A game start (message 6) read by a network thread, set up by update() on the GL thread.
    private volatile String[] startParts;

    private final GlyphQuad logoImage;
    private final GlyphQuad opponentsLabel;
    private final GlyphQuad playersLabel;
    private final GlyphQuad privateGameNameLabel;
    private final GlyphQuad colourLabel;
    private final GlyphQuad unitBox;
    private final GlyphQuad connectingLabel;
    private final GlyphQuad searchingLabel;
    private final GlyphQuad failedLabel;
    private final GlyphQuad chooseNameLabel;
    private final GlyphQuad noSuchGameLabel;
    private final GlyphQuad serverFullLabel;
    private final GlyphQuad numberImages[];
    private final GlyphQuad throbberImages[];
    /**
     * throbberTimer counts down once per update() in states 11 and 13. throbberFrame moves on when
     * it drops below zero.
     */
    private int throbberFrame, throbberTimer;

    /**
     * Static, so every new TitleMenuScreen replaces the array for all instances. Indexed by
     * gameState.getPlayerColour() when drawing the colour preview.
     */
    private static Soldier soldiers[];

    /**
     * Several buttons share an image or a position but sit on different pages. Each page only
     * tests and draws its own set, so they never overlap on screen.
     */
    private final Button playButton;
    private final Button optionsButton;
    private final Button highscoresButton;
    private final Button quitButton;
    private final Button cancelButton;
    private final Button offlineButton;
    private final Button onlineButton;
    private final Button newGameButton;
    private final Button continueButton;
    private final Button joinPublicGameButton;
    private final Button joinPrivateGameButton;
    private final Button createPrivateGameButton;
    private final Button createPrivateGameStartButton;
    private final Button easyButton;
    private final Button mediumButton;
    private final Button hardButton;
    private final Button backButton;
    private final Button backButton2;
    private final Button startButton;
    private final Button previousButton;
    private final Button nextButton;
    private final Button previousButton2;
    private final Button nextButton2;
    private final Button previousButton3;
    private final Button nextButton3;
    private final Button playerNameBox;

    public TitleMenuScreen(GameContext game, Canvas canvas, float scaleX, float scaleY)
    {
        super(game, canvas, scaleX, scaleY, true);

        logoImage = sprites.load("gfx/title_screen/logo.png", true);
        opponentsLabel = sprites.load("gfx/title_screen/opponents.png", true);
        playersLabel = sprites.load("gfx/title_screen/players.png", true);
        privateGameNameLabel = sprites.load("gfx/title_screen/private_game_name.png", true);
        colourLabel = sprites.load("gfx/title_screen/colour.png", true);
        unitBox = sprites.load("gfx/title_screen/unit_box.png", true);
        connectingLabel = sprites.load("gfx/title_screen/connecting.png", true);
        searchingLabel = sprites.load("gfx/title_screen/searching_for_opponents.png", true);
        failedLabel = sprites.load("gfx/title_screen/failed.png", true);
        chooseNameLabel = sprites.load("gfx/title_screen/choose_another_name.png", true);
        noSuchGameLabel = sprites.load("gfx/title_screen/no_such_private_game.png", true);
        serverFullLabel = sprites.load("gfx/title_screen/server_full.png", true);

        // numberImages[k] holds the glyph for k + 1. Callers index it with value - 1, so a value
        // of 1 maps to "1.png" and 10 maps to "10.png".
        numberImages = new GlyphQuad[10];
        numberImages[0] = sprites.load("gfx/title_screen/1.png", true);
        numberImages[1] = sprites.load("gfx/title_screen/2.png", true);
        numberImages[2] = sprites.load("gfx/title_screen/3.png", true);
        numberImages[3] = sprites.load("gfx/title_screen/4.png", true);
        numberImages[4] = sprites.load("gfx/title_screen/5.png", true);
        numberImages[5] = sprites.load("gfx/title_screen/6.png", true);
        numberImages[6] = sprites.load("gfx/title_screen/7.png", true);
        numberImages[7] = sprites.load("gfx/title_screen/8.png", true);
        numberImages[8] = sprites.load("gfx/title_screen/9.png", true);
        numberImages[9] = sprites.load("gfx/title_screen/10.png", true);

        throbberImages = new GlyphQuad[8];
        // The file name is built as "...throbber0" + i, which is only valid while i stays a single
        // digit (frames 00 to 07).
        for (int i = 0; i < throbberImages.length; i++)
        {
            throbberImages[i] = sprites.load("gfx/dialog_box/large_progress_throbber0" + i + ".png", true);
        }

        // The main-menu buttons share x 310 and step down 80 units at a time, through 130, 210,
        // 290 and 370; the other full-size pages reuse the same four rows.
        playButton = new Button("gfx/title_screen/play_button.png", sprites);
        playButton.x = 310;
        playButton.y = 130;
        optionsButton = new Button("gfx/title_screen/options_button.png", sprites);
        optionsButton.x = 310;
        optionsButton.y = 210;
        highscoresButton = new Button("gfx/title_screen/highscores_button.png", sprites);
        highscoresButton.x = 310;
        highscoresButton.y = 290;
        quitButton = new Button("gfx/title_screen/quit_button.png", sprites);
        quitButton.x = 310;
        quitButton.y = 370;
        // cancelButton takes quit's slot at 310,370 but is drawn only on the waiting pages 11 and
        // 13.
        cancelButton = new Button("gfx/title_screen/cancel_button.png", sprites);
        cancelButton.x = 310;
        cancelButton.y = 370;
        offlineButton = new Button("gfx/title_screen/offline_button.png", sprites);
        offlineButton.x = 310;
        offlineButton.y = 130;
        onlineButton = new Button("gfx/title_screen/online_button.png", sprites);
        onlineButton.x = 310;
        onlineButton.y = 210;
        newGameButton = new Button("gfx/title_screen/new_game_button.png", sprites);
        newGameButton.x = 310;
        newGameButton.y = 130;
        continueButton = new Button("gfx/title_screen/continue_button.png", sprites);
        continueButton.x = 310;
        continueButton.y = 210;
        joinPublicGameButton = new Button("gfx/title_screen/join_public_game_button.png", sprites);
        joinPublicGameButton.x = 310;
        joinPublicGameButton.y = 130;
        joinPrivateGameButton = new Button("gfx/title_screen/join_private_game_button.png", sprites);
        joinPrivateGameButton.x = 310;
        joinPrivateGameButton.y = 210;
        createPrivateGameButton = new Button("gfx/title_screen/create_private_game_button.png", sprites);
        createPrivateGameButton.x = 310;
        createPrivateGameButton.y = 290;
        // This button uses the same image as createPrivateGameButton but sits at 460,370, opposite
        // backButton2 at 160,370, as startButton does on page 8.
        createPrivateGameStartButton = new Button("gfx/title_screen/create_private_game_button.png", sprites);
        createPrivateGameStartButton.x = 460;
        createPrivateGameStartButton.y = 370;
        easyButton = new Button("gfx/title_screen/easy_button.png", sprites);
        easyButton.x = 310;
        easyButton.y = 130;
        mediumButton = new Button("gfx/title_screen/medium_button.png", sprites);
        mediumButton.x = 310;
        mediumButton.y = 210;
        hardButton = new Button("gfx/title_screen/hard_button.png", sprites);
        hardButton.x = 310;
        hardButton.y = 290;
        backButton = new Button("gfx/title_screen/back_button.png", sprites);
        backButton.x = 310;
        backButton.y = 370;
        backButton2 = new Button("gfx/title_screen/back_button.png", sprites);
        backButton2.x = 160;
        backButton2.y = 370;
        startButton = new Button("gfx/title_screen/play_button.png", sprites);
        startButton.x = 460;
        startButton.y = 370;

        // previousButton3/nextButton3 reuse the coordinates of previousButton/nextButton. They
        // live on page 4, the others on page 8.
        previousButton = new Button("gfx/title_screen/previous_button.png", sprites);
        previousButton.x = 459;
        previousButton.y = 150;
        nextButton = new Button("gfx/title_screen/next_button.png", sprites);
        nextButton.x = 625;
        nextButton.y = 150;

        // The colour row sits at y 230, 80 below the opponent row at 150; the value between the
        // arrows is drawn at 543,157 or inside unitBox at 542,230.
        previousButton2 = new Button("gfx/title_screen/previous_button.png", sprites);
        previousButton2.x = 459;
        previousButton2.y = 230;
        nextButton2 = new Button("gfx/title_screen/next_button.png", sprites);
        nextButton2.x = 625;
        nextButton2.y = 230;

        previousButton3 = new Button("gfx/title_screen/previous_button.png", sprites);
        previousButton3.x = 459;
        previousButton3.y = 150;
        nextButton3 = new Button("gfx/title_screen/next_button.png", sprites);
        nextButton3.x = 625;
        nextButton3.y = 150;

        // The name box is loaded from the options screen sprites rather than this screen's own
        // set.
        playerNameBox = new Button("gfx/options_screen/player_name_box.png", game.getImageLoader());
        // The box shares 459,230 with previousButton2; it belongs to page 4 and the arrow to page
        // 8.
        playerNameBox.x = 459;
        playerNameBox.y = 230;

        // Builds the ten colour-preview soldiers: one per colour index 0..9, all of unit type 0,
        // all placed inside unitBox (drawn at 542,230).
        UnitStatsLoader unitStatsLoader = game.getUnitStatsLoader();
        // The clock seed makes the soldiers' shared random sequence differ between runs.
        long seed = System.currentTimeMillis();
        // Four stat records are filled from the units JSON, then applied to each soldier.
        UnitStats[] unitStats = new UnitStats[4];
        for (int i = 0; i < unitStats.length; i++)
        {
            unitStats[i] = new UnitStats();
        }
        // parseUnitStats fills the four records in place from the default config's unitStats
        // array.
        UnitStatsLoader.parseUnitStats(unitStats, game.getDefaultConfig().unitStats);
        // One time-seeded Random is shared by all soldiers.
        Random random = new Random(seed);
        // Only indices 0..9 are filled, so the unit slot used in draw() must stay in 0..9.
        soldiers = new Soldier[11];
        for (int i = 0; i < 10; i++)
        {
            Soldier soldier = new Soldier(game.getParticleSystem(), game.getAudio());
            soldiers[i] = soldier;
            soldier.colour = i;
            // Every soldier keeps a reference to this one Random, so all of them draw from the
            // same sequence.
            soldier.random = random;
            soldier.unitType = 0;
            unitStatsLoader.applyUnitStats(soldier, unitStats);
            // 559,236 is 17 right of and 6 below the unitBox corner at 542,230.
            soldier.posX = 559;
            soldier.posY = 236;
        }
    }

    /**
     * Closing the socket makes the worker thread's isConnected() checks fail. Because state is
     * already 2, the thread's "still 11/13" guards stop it from overwriting this page with the
     * failure page.
     */
    private void cancelSearch()
    {
        state = 2;
        game.getSocketClient().closeSocket();
    }

    /**
     * The request runs on its own thread so update() keeps animating the connecting page. States
     * the thread writes: 15 on a lost connection, 17 for reply 30, 14 for reply 32, 13 while
     * waiting for opponents, 1 if the stream ends, 10 once a game starts.
     */
    private void createPrivateGame(final String gameName, final int playerCount)
    {
        // The state is set on the GL thread before the worker starts, so the connecting page shows
        // at once and the thread's "state == 11" guards see it.
        state = 11;
        new Thread()
        {
            @Override
            public void run()
            {
                SocketClient soc = game.getSocketClient();
                // Connecting and every later read happen on this worker thread, leaving update
                // free to animate the throbber.
                soc.connect();
                if (!soc.isConnected())
                {
                    // Switch to the failure page only if the user has not cancelled meanwhile.
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                // Sends the player id with the name and count chosen on page 4. The reply is acted
                // on only after confirming the socket is still open.
                int response = soc.createPrivateGame(settings.getPlayerId(), gameName, playerCount);
                if (!soc.isConnected())
                {
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                // These two replies close the socket and end the thread; any other value counts as
                // accepted and moves on to waiting.
                if (response == 30)
                {
                    state = 17;
                    soc.closeSocket();
                    return;
                }
                if (response == 32)
                {
                    state = 14;
                    soc.closeSocket();
                    return;
                }
                // From here on, the guards test 13 instead of 11, because the searching page is
                // now the one a cancel leaves.
                state = 13;
                boolean done = false;
                // Lines are "type:..." fields split on ':'. Only a numeric first field of 6 starts
                // the game, and it receives the whole split array. Other types are logged and
                // skipped. A non-numeric first field is dropped without logging.
                while (!done && soc.isConnected())
                {
                    String resp = soc.readLine();
                    if (resp != null)
                    {
                        // A line such as "6:a:b" splits into {"6","a","b"}, and that whole array
                        // becomes startParts.
                        String s[] = resp.split(":");
                        try
                        {
                            int gameType = Integer.parseInt(s[0]);
                            game.getLogger().log("Got back " + resp);
                            if (gameType == 6)
                            {
                                gameState.setGameType(1);
                                // startParts is volatile and written after setGameType, so update,
                                // once it reads startParts as non-null, also sees the game type.
                                startParts = s;
                                // done ends the loop with the socket still open, which leads to
                                // state 10 below.
                                done = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // Ignore
                        }
                    }
                    else
                    {
                        // readLine() returning null means the stream ended. Go straight back to
                        // the main menu without the failure page, unless Cancel has already left
                        // the searching page.
                        if (state == 13)
                        {
                            state = 1;
                        }
                        return;
                    }
                }
                // Leaving the loop while disconnected means no game started. Show failure only if
                // we are still on the searching page, not after a cancel.
                if (!soc.isConnected())
                {
                    if (state == 13)
                    {
                        state = 15;
                    }
                    return;
                }
                // State 10 has no case in draw(), so only the battle and logo are drawn once the
                // online game begins.
                state = 10;
            }
        }.start();
    }

    /**
     * Draws a static preview: frame 0 of animation 0, plus the helmet layer at its per-frame
     * offset when the soldier has one.
     */
    private void drawUnit(Soldier soldier)
    {
        // drawUnit never advances the animation, so the preview stays on its first frame.
        AnimationFrames animationFrames = soldier.animation.frames[0];
        camera.draw(animationFrames.frameImages[0], (int)soldier.posX, (int)soldier.posY);
        if (soldier.hasHelmet)
        {
            AnimationFrames extraAnimationFrames = soldier.extraAnimation.frames[0];
            // The helmet frame goes at the soldier's position plus its own frame-0 offset; for
            // example, an offset of (2,-5) puts it at 561,231.
            camera.draw(extraAnimationFrames.frameImages[0], (int)soldier.posX + extraAnimationFrames.frameOffsetX[0], (int)soldier.posY + extraAnimationFrames.frameOffsetY[0]);
        }
    }

    /**
     * Unlike the other two requests, this does not set state 11 itself. The caller sets it before
     * starting the thread, so the "state == 11" guards below work. Reply 31 maps to page 18 and
     * reply 32 to page 14.
     */
    private void joinPrivateGame(final String name)
    {
        // The thread starts immediately, so the caller must already have set state 11, as case 12
        // in update does.
        new Thread()
        {
            @Override
            public void run()
            {
                SocketClient soc = game.getSocketClient();
                soc.connect();
                if (!soc.isConnected())
                {
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                // Only the player id and the game name are sent; a join carries no player count.
                int response = soc.joinPrivateGame(settings.getPlayerId(), name);
                if (!soc.isConnected())
                {
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                // Reply 31 has a page only in this method: page 18, drawn with the no-such-game
                // label.
                if (response == 31)
                {
                    state = 18;
                    soc.closeSocket();
                    return;
                }
                if (response == 32)
                {
                    state = 14;
                    soc.closeSocket();
                    return;
                }
                // The waiting loop matches createPrivateGame's: a numeric type 6 hands the split
                // line to update, and a null line returns to the main menu.
                state = 13;
                boolean done = false;
                while (!done && soc.isConnected())
                {
                    String resp = soc.readLine();
                    if (resp != null)
                    {
                        String s[] = resp.split(":");
                        try
                        {
                            int gameType = Integer.parseInt(s[0]);
                            game.getLogger().log("Got back " + resp);
                            if (gameType == 6)
                            {
                                gameState.setGameType(1);
                                startParts = s;
                                done = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // Ignore
                        }
                    }
                    else
                    {
                        // A Cancel has already left the searching page.
                        if (state == 13)
                        {
                            state = 1;
                        }
                        return;
                    }
                }
                if (!soc.isConnected())
                {
                    if (state == 13)
                    {
                        state = 15;
                    }
                    return;
                }
                // Reached only when a type-6 line ended the loop with the socket still open.
                state = 10;
            }
        }.start();
    }

    /**
     * Same flow as createPrivateGame, but it closes any existing socket before connecting.
     */
    private void joinPublicGame()
    {
        // The state is set before the thread starts, as in createPrivateGame.
        state = 11;
        new Thread()
        {
            @Override
            public void run()
            {
                SocketClient soc = game.getSocketClient();
                // Closing first drops any connection left from an earlier attempt before the fresh
                // connect.
                soc.closeSocket();
                soc.connect();
                if (!soc.isConnected())
                {
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                // Unlike the private requests, this one also sends the stored player name.
                int response = soc.joinPublicGame(settings.getPlayerId(), settings.getPlayerName());
                if (!soc.isConnected())
                {
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                // Only reply 32 has its own page here; every other reply goes to the searching
                // page.
                if (response == 32)
                {
                    state = 14;
                    soc.closeSocket();
                    return;
                }
                if (!soc.isConnected())
                {
                    if (state == 11)
                    {
                        state = 15;
                    }
                    return;
                }
                state = 13;
                boolean done = false;
                while (!done && soc.isConnected())
                {
                    String resp = soc.readLine();
                    if (resp != null)
                    {
                        String s[] = resp.split(":");
                        try
                        {
                            int gameType = Integer.parseInt(s[0]);
                            game.getLogger().log("Got back " + resp);
                            if (gameType == 6)
                            {
                                gameState.setGameType(1);
                                startParts = s;
                                done = true;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // Ignore
                        }
                    }
                    else
                    {
                        // A Cancel has already left the searching page.
                        if (state == 13)
                        {
                            state = 1;
                        }
                        return;
                    }
                }
                if (!soc.isConnected())
                {
                    if (state == 13)
                    {
                        state = 15;
                    }
                    return;
                }
                state = 10;
            }
        }.start();
    }

    /**
     * Action 0 is what lets state 0 move on to 1. State 0 draws the main menu but tests no
     * buttons, so input stays ignored until this arrives. Any action other than 0, 2, 3, 4 and -1
     * closes the menu.
     */
    @Override
    public void onFadeComplete(int action)
    {
        // The actions are the third argument given to startFade. Options passes 3, so its fade-out
        // ends by switching to screen 5 and fading in; highscores passes 4 and leads to screen 6.
        if (action == 0)
        {
            if (state == 0)
            {
                state = 1;
            }
        }
        else if (action == 3)
        {
            gameState.setScreen(5);
            // The fade-in carries action -1, which matches no branch, so its completion changes
            // nothing.
            gameState.startFade(2, this, -1, false);
        }
        else if (action == 4)
        {
            gameState.setScreen(6);
            gameState.startFade(2, this, -1, false);
        }
        else if (action == 2)
        {
            // Music stops before the battle intro begins.
            game.getAudio().stopMusic();
            // The restored save has the player's battle in progress: show it.
            campaign.player.battle.beginIntro();
        }
        else if (action != -1)
        {
            // Reached with action 1, which Continue passes when the save has no battle in
            // progress, and with any other unlisted action.
            campaign.territoryMap.returnToMap();
        }
    }

    @Override
    public void update()
    {
        // The PointerEvent is built first, even on frames that return early below.
        InputState pointer = game.getInput();
        PointerState touch = pointer.getPointer();
        PointerEvent now = new PointerEvent(touch.x, touch.y, touch.pressed, pointer.isClicked());
        MessageDialog dialog = game.getMessageDialog();

        // While loading, nothing runs, not even the pending-exit check below.
        if (gameState.isPaused())
        {
            return;
        }

        // Clear the flag before posting so the exit message is sent only once. This runs even when
        // the waiting check below returns early.
        if (gameState.isPendingExit())
        {
            gameState.setPendingExit(false);
            gameState.setWaiting(true);
            // MainApp's handler finishes the activity on message 10, and setWaiting makes every
            // later update stop at the check below.
            AppGlobals.mainHandler.sendEmptyMessage(10);
        }

        if (gameState.isWaiting())
        {
            return;
        }

        // startParts is copied to a local and cleared before use, so each start line from a worker
        // thread is loaded only once, even when loadGame throws.
        if (startParts != null)
        {
            String[] parts = startParts;
            startParts = null;
            try
            {
                // A start line whose fields do not parse as numbers is dropped, and state stays as
                // the worker thread set it.
                campaign.loadGame(parts);
            }
            catch (NumberFormatException e)
            {
                // Ignore
            }
        }

        // The background battle keeps running before input is read, including while a dialog is
        // open.
        updateBattle();

        // An active dialog takes all input. No menu button can fire under it.
        if (dialog.isActive())
        {
            // The Back flag goes to the dialog here instead of to the page's own back handling.
            dialog.update(now, gameState.isBackPressed());
        }
        else
        {
            // States without a case here (0, 5, 9, 10 and 16) take no input, so their pages, where
            // drawn, do not respond.
            switch (state)
            {
                // In every page below, the Back key acts like the page's back button.
                case 1:
                    // Buttons are tested in order, and only the first hit is handled in a frame.
                    if (InputUtil.isClicked(playButton, now))
                    {
                        state = 2;
                    }
                    else if (InputUtil.isClicked(optionsButton, now))
                    {
                        // State 0 blocks menu input until onFadeComplete receives action 0 on
                        // return.
                        gameState.startFade(1, this, 3, false);
                        // Options and highscores fade out with actions 3 and 4, and onFadeComplete
                        // then switches screens.
                        state = 0;
                    }
                    else if (InputUtil.isClicked(highscoresButton, now))
                    {
                        gameState.startFade(1, this, 4, false);
                        state = 0;
                    }
                    else if (gameState.isBackPressed())
                    {
                        // Back on the first page asks the main thread to exit (message 10).
                        gameState.setPendingExit(true);
                    }
                    else if (InputUtil.isClicked(quitButton, now))
                    {
                        // Quit skips the pending-exit path and posts -1, which MainApp also
                        // handles by finishing.
                        AppGlobals.mainHandler.sendEmptyMessage(-1);
                    }
                    break;
                case 6:
                    if (InputUtil.isClicked(newGameButton, now))
                    {
                        state = 7;
                    }
                    else if (InputUtil.isClicked(continueButton, now))
                    {
                        // loadGame() returning false leaves the state on page 6 and only shows the
                        // corrupt-save message.
                        if (campaign.restore())
                        {
                            // An offline game, as New Game sets it: an earlier online game left 1.
                            gameState.setGameType(0);
                            // State 16 has no input case, so the loaded page stays drawn but inert
                            // while the fade runs.
                            state = 16;
                            gameState.startBattle();
                            game.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
                            // The screen switches to 1 before the fade starts.
                            gameState.setScreen(1);
                            // Callback 2 shows the player's battle when the save has one in
                            // progress; 1 opens the map.
                            if (campaign.player.battle.inProgress)
                            {
                                gameState.startFade(1, this, 2, false);
                            }
                            else
                            {
                                gameState.startFade(1, this, 1, false);
                            }
                        }
                        else
                        {
                            game.getMessageDialog().showOkMessage("SAVE FILE IS CORRUPT");
                        }
                    }
                    else if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton, now))
                    {
                        state = 2;
                    }
                    break;
                case 2:
                    if (InputUtil.isClicked(offlineButton, now))
                    {
                        state = 6;
                    }
                    else if (InputUtil.isClicked(onlineButton, now))
                    {
                        state = 3;
                    }
                    else if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton, now))
                    {
                        state = 1;
                    }
                    break;
                case 7:
                    if (InputUtil.isClicked(easyButton, now))
                    {
                        // Easy, medium and hard store difficulties 0, 1 and 2, and all three lead
                        // to page 8.
                        gameState.setDifficulty(0);
                        state = 8;
                    }
                    else if (InputUtil.isClicked(mediumButton, now))
                    {
                        gameState.setDifficulty(1);
                        state = 8;
                    }
                    else if (InputUtil.isClicked(hardButton, now))
                    {
                        gameState.setDifficulty(2);
                        state = 8;
                    }
                    else if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton, now))
                    {
                        state = 6;
                    }
                    break;
                case 3:
                    if (InputUtil.isClicked(joinPublicGameButton, now))
                    {
                        // joinPublicGame sets state 11 itself, so the connecting page follows at
                        // once.
                        joinPublicGame();
                    }
                    else if (InputUtil.isClicked(joinPrivateGameButton, now))
                    {
                        // Asks the main thread to open name entry (message 8 with "2"), then parks
                        // in state 12 until gameState.getEditMode() returns to 0.
                        gameState.setEditMode(1);
                        // MainApp.showNamePrompt("2") edits the private game name, and its dismiss
                        // listener sets edit mode back to 0, which case 12 waits for.
                        Message msg = Message.obtain(AppGlobals.mainHandler, 8, "2");
                        AppGlobals.mainHandler.sendMessage(msg);
                        state = 12;
                    }
                    else if (InputUtil.isClicked(createPrivateGameButton, now))
                    {
                        state = 4;
                    }
                    else if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton, now))
                    {
                        state = 2;
                    }
                    break;
                // Polled every update until name entry finishes. A non-empty name starts the join;
                // an empty or null name returns to page 3. The break inside the if leaves the
                // switch before the fallback.
                case 12:
                    // Edit mode stays 1 while the prompt is open and becomes 0 once it is
                    // dismissed, whether by OK or Cancel.
                    if (gameState.getEditMode() == 0)
                    {
                        String name2 = gameState.getPrivateGameName();
                        if (name2 != null && name2.length() > 0)
                        {
                            state = 11;
                            joinPrivateGame(name2);
                            break;
                        }
                        // Cancel keeps the previous private name, so a name stored earlier starts
                        // the join again instead of reaching this line.
                        state = 3;
                    }
                    break;
                // Result pages (server full, name taken, no such game, failed) all return to the
                // online/offline page.
                case 14:
                case 17:
                case 18:
                case 15:
                    if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton, now))
                    {
                        // Back from any result page lands on page 2, not on the page the request
                        // came from.
                        state = 2;
                    }
                    break;
                // The opponent count is drawn as numberImages[getOpponentCount() - 1], so it must stay in 1..10.
                // The player colour indexes soldiers and must stay in 0..9.
                case 8:
                    if (InputUtil.isClicked(previousButton, now))
                    {
                        // Example: from count 2, previous gives 1, leaves previousButton pressed
                        // and releases nextButton; any limit beyond that is left to
                        // setOpponentCount.
                        gameState.setOpponentCount(gameState.getOpponentCount() - 1);
                        if (gameState.getOpponentCount() == 1)
                        {
                            previousButton.pressed = true;
                        }
                        nextButton.pressed = false;
                    }
                    else if (InputUtil.isClicked(nextButton, now))
                    {
                        gameState.setOpponentCount(gameState.getOpponentCount() + 1);
                        // Here the upper mark is 9, while draw can show counts up to 10.
                        if (gameState.getOpponentCount() == 9)
                        {
                            nextButton.pressed = true;
                        }
                        previousButton.pressed = false;
                    }
                    else if (InputUtil.isClicked(previousButton2, now))
                    {
                        gameState.setPlayerColour(gameState.getPlayerColour() - 1);
                        // The colour arrows mark the ends at 0 and 9, the indices filled in
                        // soldiers.
                        if (gameState.getPlayerColour() == 0)
                        {
                            previousButton2.pressed = true;
                        }
                        nextButton2.pressed = false;
                    }
                    else if (InputUtil.isClicked(nextButton2, now))
                    {
                        gameState.setPlayerColour(gameState.getPlayerColour() + 1);
                        if (gameState.getPlayerColour() == 9)
                        {
                            nextButton2.pressed = true;
                        }
                        previousButton2.pressed = false;
                    }
                    else if (InputUtil.isClicked(startButton, now))
                    {
                        // Type 0 marks an offline game, as opposed to the 1 set by the online
                        // threads.
                        gameState.setGameType(0);
                        // newGame and startBattle run in this frame with no fade, and state 9 then
                        // ignores further input.
                        campaign.newGame();
                        gameState.startBattle();
                        state = 9;
                    }
                    else if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton2, now))
                    {
                        state = 7;
                    }
                    break;
                case 4:
                    if (InputUtil.isClicked(previousButton3, now))
                    {
                        // The player-count arrows mark 2 and 10 as the ends; for example, from 3,
                        // previous gives 2 and leaves previousButton3 pressed.
                        gameState.setPlayerCount(gameState.getPlayerCount() - 1);
                        if (gameState.getPlayerCount() == 2)
                        {
                            previousButton3.pressed = true;
                        }
                        nextButton3.pressed = false;
                    }
                    else if (InputUtil.isClicked(nextButton3, now))
                    {
                        gameState.setPlayerCount(gameState.getPlayerCount() + 1);
                        if (gameState.getPlayerCount() == 10)
                        {
                            nextButton3.pressed = true;
                        }
                        previousButton3.pressed = false;
                    }
                    else if (InputUtil.isClicked(playerNameBox, now))
                    {
                        // Uses message 8 with "1", unlike the "2" sent from page 3, and stays on
                        // page 4.
                        gameState.setEditMode(1);
                        // MainApp.showNamePrompt("1") edits the same private game name as "2", and
                        // page 4 draws the new value on the frames after OK.
                        Message msg = Message.obtain(AppGlobals.mainHandler, 8, "1");
                        AppGlobals.mainHandler.sendMessage(msg);
                    }
                    else if (gameState.isBackPressed()
                            || InputUtil.isClicked(backButton2, now))
                    {
                        state = 3;
                    }
                    else if (InputUtil.isClicked(createPrivateGameStartButton, now))
                    {
                        // This branch comes after Back, so a frame where Back is clicked or the
                        // game is offline never starts the request.
                        createPrivateGame(gameState.getPrivateGameName(), gameState.getPlayerCount());
                    }
                    // Recomputed every frame on page 4, whatever was clicked.
                    createPrivateGameStartButton.pressed = gameState.getPlayerCount() == 0 || gameState.getPrivateGameName().isEmpty();
                    break;
                // Both waiting pages animate the throbber. With the timer reset to 4, each frame
                // stays for 5 updates, so a full 8-frame cycle takes 40 updates.
                case 13:
                case 11:
                    // With throbberTimer at 0, the first update drops it to -1, advances to frame
                    // 1 and reloads the timer with 4.
                    if (--throbberTimer < 0)
                    {
                        if (++throbberFrame >= throbberImages.length)
                        {
                            throbberFrame = 0;
                        }
                        throbberTimer = 4;
                    }
                    if (gameState.isBackPressed()
                            || InputUtil.isClicked(cancelButton, now))
                    {
                        // Cancel returns to page 2 at once; the worker thread then finds the
                        // socket closed and, seeing state 2, writes no page of its own.
                        cancelSearch();
                    }
                    break;
            }
        }
    }

    @Override
    public void draw(GL10 gl)
    {
        // The drawing space is 800x480, scaled to the surface by scaleX/scaleY.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        // A z scale of 0 flattens everything onto one plane for 2D drawing.
        gl.glScalef(scaleX, scaleY, 0);
        camera.reset();
        camera.setOffset(0, 0);

        MessageDialog dialog = game.getMessageDialog();

        // The battle is drawn first so the overlay and the menu cover it.
        drawBattle();

        // Black at 33% alpha over the whole 800x480 area dims the battle behind the menu.
        ScreenFill.fill(0, 0, 800, 480, 0, 0, 0, 0.33f, camera);

        // The logo is drawn in every state, including those with no case below.
        camera.draw(logoImage, 219, 26);

        switch (state)
        {
            // States 0 and 5 draw the same page as 1. In state 0 the buttons are visible but not
            // yet active.
            case 0:
            case 1:
            case 5:
                drawButton(playButton);
                drawButton(optionsButton);
                drawButton(highscoresButton);
                drawButton(quitButton);
                textBox.x = 0;
                textBox.y = 450;
                textBox.width = 800;
                textBox.height = 30;
                fonts.enqueueText(0, 1, "(C) NORTHWIND STUDIOS 2023", 20, textBox, 1, 1, 0, null);
                break;
            case 2:
                drawButton(offlineButton);
                drawButton(onlineButton);
                drawButton(backButton);
                break;
            case 3:
            // State 12 keeps page 3 on screen while name entry is open.
            case 12:
                drawButton(joinPublicGameButton);
                drawButton(joinPrivateGameButton);
                drawButton(createPrivateGameButton);
                drawButton(backButton);
                break;
            case 8:
            // State 9 keeps this page visible after Start, while the offline battle begins.
            case 9:
                // Page 9 keeps showing the last chosen count and colour.
                camera.draw(numberImages[gameState.getOpponentCount() - 1], 543, 157);
                camera.draw(unitBox, 542, 230);
                drawUnit(soldiers[gameState.getPlayerColour()]);
                camera.draw(opponentsLabel, 61, 158);
                camera.draw(colourLabel, 110, 238);
                drawSmallButton(previousButton);
                drawSmallButton(nextButton);
                drawSmallButton(previousButton2);
                drawSmallButton(nextButton2);
                drawButton(startButton);
                drawButton(backButton2);
                break;
            case 4:
                // With 2 players this draws "2.png" (index 1). The player count must stay in
                // 1..10.
                camera.draw(numberImages[gameState.getPlayerCount() - 1], 543, 157);
                camera.draw(playersLabel, 61, 158);
                camera.draw(privateGameNameLabel, 61, 238);
                // The box is drawn as a plain image at the button's position, and its size becomes
                // the text box, so the name is laid out inside it.
                camera.draw(playerNameBox.image, playerNameBox.x, playerNameBox.y);
                textBox.x = playerNameBox.x;
                textBox.y = playerNameBox.y;
                textBox.width = playerNameBox.image.width;
                textBox.height = playerNameBox.image.height;
                int textSize;
                // A name wider than 275 units at size 30 is drawn at size 20 to fit the box.
                if (fonts.measureText(0, gameState.getPrivateGameName(), 30) > 275)
                {
                    textSize = 20;
                }
                else
                {
                    textSize = 30;
                }
                fonts.enqueueText(0, 1, gameState.getPrivateGameName(), textSize, textBox, 1, 1, 0, null);
                drawSmallButton(previousButton3);
                drawSmallButton(nextButton3);
                drawButton(createPrivateGameStartButton);
                drawButton(backButton2);
                break;
            case 6:
            // State 16 keeps this page visible after a save has loaded.
            case 16:
                drawButton(newGameButton);
                drawButton(continueButton);
                drawButton(backButton);
                break;
            case 7:
                drawButton(easyButton);
                drawButton(mediumButton);
                drawButton(hardButton);
                drawButton(backButton);
                break;
            case 11:
                camera.draw(connectingLabel, 226, 133);
                // Only update in states 11 and 13 moves throbberFrame, and it wraps below 8, so
                // this index stays in range.
                camera.draw(throbberImages[throbberFrame], 365, 266);
                drawButton(cancelButton);
                break;
            case 13:
                camera.draw(searchingLabel, 189, 133);
                camera.draw(throbberImages[throbberFrame], 365, 266);
                drawButton(cancelButton);
                break;
            case 14:
                camera.draw(serverFullLabel, 297, 133);
                drawButton(backButton);
                break;
            case 17:
                camera.draw(chooseNameLabel, 193, 133);
                drawButton(backButton);
                break;
            case 18:
                camera.draw(noSuchGameLabel, 253, 133);
                drawButton(backButton);
                break;
            case 15:
                camera.draw(failedLabel, 225, 133);
                drawButton(backButton);
                break;
            // Unknown states draw nothing beyond the battle, overlay and logo.
            default:
                break;
        }
        // The dialog is drawn last so it sits above every page.
        if (dialog.isActive())
        {
            dialog.render(camera);
        }
    }

    /**
     * Resets to state 0, so menu buttons stay inert until onFadeComplete(0). Continue is enabled
     * only while the progress store is not locked.
     */
    @Override
    public void onEnter()
    {
        // Music on soundPlayer is switched off for this screen, and the audio's active flag then
        // follows the paused flag.
        soundPlayer.setMusicEnabled(false);
        // Starts the background battle only if it is not already running (state 0).
        if (battle.phase == 0)
        {
            startBattle();
        }
        // The fade-in carries action 0; when it completes, onFadeComplete moves state 0 to 1.
        gameState.startFade(2, this, 0, false);
        game.getAudio().setActive(!gameState.isPaused());
        // continueButton.pressed follows isLocked each time the screen is entered, not on every
        // frame.
        continueButton.pressed = game.getSaveStore().isLocked();
        state = 0;
    }
}
