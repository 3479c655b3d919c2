/*
 * Gathers the game's services into one object that other code receives and asks for what it needs.
 * The constructor builds the services that need only an Android Context, at once and in dependency
 * order. The GL-side loaders, renderers and game state start as null and are filled by setters
 * once a GL surface exists. Until then their getters return null. The player profile is built
 * lazily from the default config, so setDefaultConfig has to come before its first use.
 */
package core;

import android.content.Context;

import app.campaign.PlayerProfile;
import app.map.ShopConfig;
import assets.AssetLoader;
import audio.SoundPlayer;
import battle.Battle;
import dialog.MessageDialog;
import game.particles.FontRenderer;
import game.particles.ImageLoader;
import game.particles.ParticleSystem;
import game.particles.RenderQueue;
import game.particles.TextureLoader;
import gamestate.Campaign;
import gamestate.DefaultConfig;
import input.InputState;
import net.syberel.ServerApi;
import net.syberel.SocketClient;
import platform.LicenceVerifier;
import platform.SignInService;
import platform.StoreService;
import session.GameSession;
import session.GameSettings;
import storage.SaveStore;
import unit.UnitStatsLoader;
import wargame.DebugLog;
import wargame.Localizer;

/**
 * The one object that holds the game's parts. The Activity builds it with everything that needs
 * no GL; GameRenderer.initGame sets the rest on the GL thread.
 */
public class GameContext {
    /**
     * Set once in the constructor and never replaced, so every caller shares the same instances
     * for the object's whole life.
     */
    private final Context appContext;
    private final GameSettings settings;
    private final GameSession session;
    private final InputState input;
    private final SoundPlayer audio;
    private final AssetLoader assets;
    private final Localizer localizer;
    private final DebugLog logger;
    private final SocketClient socketClient;
    private final ServerApi serverApi;
    private final LicenceVerifier verifier;
    private final StoreService storeService;
    private final SignInService signIn;
    private final SaveStore saveStore;
    /**
     * Built lazily and then kept; see getPlayerProfile.
     */
    private PlayerProfile playerProfile;

    /**
     * Null until the matching setter runs, so code that runs before that point must not use these
     * getters.
     */
    private TextureLoader textureLoader;
    private GlState glState;
    private ImageLoader imageLoader;
    private SpriteBatcher spriteBatcher;
    private FontRenderer fontRenderer;
    private MessageDialog messageDialog;
    private DefaultConfig defaultConfig;
    private UnitStatsLoader unitStatsLoader;
    private RenderQueue renderQueue;
    private ParticleSystem particleSystem;
    private Campaign campaign;
    private ShopConfig shopConfig;
    private Battle battle;

    public GameContext(Context context) {
        this.appContext = context;
        // Settings come first because the audio player, socket client and server API below read
        // from them.
        this.settings = new GameSettings(context);
        this.session = new GameSession();
        this.input = new InputState();
        this.audio = new SoundPlayer(context, settings);
        // Passes a method reference, so the loader asks the context for its AssetManager on each
        // call rather than being handed one here.
        this.assets = new AssetLoader(context::getAssets);
        this.localizer = new Localizer();
        this.logger = new DebugLog();
        // The logger is built first because the socket client takes it. The host and port come
        // from settings only at this point.
        this.socketClient = new SocketClient(logger, settings.getServerHost(), settings.getServerPort());
        String highScoreUrl = settings.getHighScoreUrl();
        // With no high-score URL in the settings, the no-argument ServerApi is used instead.
        this.serverApi = highScoreUrl == null ? new ServerApi() : new ServerApi(highScoreUrl);
        this.verifier = new LicenceVerifier();
        // The store service shares the same session object that getSession returns.
        this.storeService = new StoreService(session);
        this.signIn = new SignInService();
        this.saveStore = new SaveStore(context.getFilesDir());
    }

    public Context getAppContext() {
        return appContext;
    }

    public GameSettings getSettings() {
        return settings;
    }

    public GameSession getSession() {
        return session;
    }

    public InputState getInput() {
        return input;
    }

    public SoundPlayer getAudio() {
        return audio;
    }

    public AssetLoader getAssets() {
        return assets;
    }

    public Localizer getLocalizer() {
        return localizer;
    }

    public DebugLog getLogger() {
        return logger;
    }

    public SocketClient getSocketClient() {
        return socketClient;
    }

    // Purchases made online go to the game server, over the same connection.
    public SocketClient getRemoteShop() {
        // This is the same instance getSocketClient returns, so anything done to one, such as
        // reconnecting it, happens to the other.
        return socketClient;
    }

    public ServerApi getServerApi() {
        return serverApi;
    }

    public LicenceVerifier getVerifier() {
        return verifier;
    }

    public StoreService getStoreService() {
        return storeService;
    }

    public SignInService getSignIn() {
        return signIn;
    }

    // The campaign save file.
    public SaveStore getSaveStore() {
        return saveStore;
    }

    // Made on first use, after initGame has loaded the defaults.
    public PlayerProfile getPlayerProfile() {
        // Built on the first call only and cached. If defaultConfig is still null at that moment,
        // the profile is made from null and later calls keep returning that same profile.
        if (playerProfile == null) {
            playerProfile = new PlayerProfile(defaultConfig);
        }
        return playerProfile;
    }

    public TextureLoader getTextureLoader() {
        return textureLoader;
    }

    public void setTextureLoader(TextureLoader textureLoader) {
        this.textureLoader = textureLoader;
    }

    public GlState getGlState() {
        return glState;
    }

    public void setGlState(GlState glState) {
        this.glState = glState;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public SpriteBatcher getSpriteBatcher() {
        return spriteBatcher;
    }

    public void setSpriteBatcher(SpriteBatcher spriteBatcher) {
        this.spriteBatcher = spriteBatcher;
    }

    public FontRenderer getFontRenderer() {
        return fontRenderer;
    }

    public void setFontRenderer(FontRenderer fontRenderer) {
        this.fontRenderer = fontRenderer;
    }

    public MessageDialog getMessageDialog() {
        return messageDialog;
    }

    public void setMessageDialog(MessageDialog messageDialog) {
        this.messageDialog = messageDialog;
    }

    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * Must run before the first getPlayerProfile call for the profile to see these defaults.
     * Setting it later does not rebuild an existing profile.
     */
    public void setDefaultConfig(DefaultConfig defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    public UnitStatsLoader getUnitStatsLoader() {
        return unitStatsLoader;
    }

    public void setUnitStatsLoader(UnitStatsLoader unitStatsLoader) {
        this.unitStatsLoader = unitStatsLoader;
    }

    public RenderQueue getRenderQueue() {
        return renderQueue;
    }

    public void setRenderQueue(RenderQueue renderQueue) {
        this.renderQueue = renderQueue;
    }

    public ParticleSystem getParticleSystem() {
        return particleSystem;
    }

    public void setParticleSystem(ParticleSystem particleSystem) {
        this.particleSystem = particleSystem;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public ShopConfig getShopConfig() {
        return shopConfig;
    }

    public void setShopConfig(ShopConfig shopConfig) {
        this.shopConfig = shopConfig;
    }

    // The battle behind the menus, shared by every menu screen.
    public Battle getBattle() {
        return battle;
    }

    /**
     * Replaces the shared instance. Callers that read getBattle afterwards see the new one, while
     * earlier holders keep the old reference.
     */
    public void setBattle(Battle battle) {
        this.battle = battle;
    }
}
