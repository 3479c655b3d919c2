/*
 * Credits screen: scrolls a fixed list of text lines upward over the dimmed background battle,
 * with a back button. onEnter resets the scroll position, line spacing and state. update moves the
 * text and watches for Back or a tap on the button. Leaving takes two fades: the one started in
 * update completes in onFadeComplete, which switches to screen 1 and starts a second fade.
 */
package app.menu;

import javax.microedition.khronos.opengles.GL10;

import core.GameContext;
import dialog.Button;
import dialog.PointerEvent;
import game.particles.Canvas;
import game.particles.Rect2;
import game.particles.ScreenFill;
import input.InputState;
import input.InputUtil;
import input.PointerState;
import session.Screen;

public class CreditsScreen extends BaseScreen implements Screen {
    /**
     * Lines are drawn top to bottom, one lineSpacing apart, and empty strings leave blank gaps.
     * The array length also sets when the scroll wraps.
     */
    private static final String[] creditsLines = new String[]{"WAR GAME", "VERSION 1.15", "(C) NORTHWIND GAMES 2023", "", "MUSIC FROM OPENGAMEART", "", "LEVEL FINISH FANFARES", "ANDERS KLING", "CC BY SA 3.0", "", "BATTLE THEME A", "BY TONEWRIGHT", "CC0", "HTTP://WWW.TONEWRIGHT.EXAMPLE", "", "BATTLE THEMES", "BY PAVEL ORLIK", "CC BY 4.0", "HTTPS://SOUNDCLOUD.COM/PAVEL-ORLIK", "", "BLACKMOOR COLLOSUS", "BY DANIEL FERRO", "CC BY 3.0", "HTTP://WWW.DANIELFERRO.EXAMPLE", "", "BOSS BATTLE MUSIC", "BY OSKARI LEHTO", "CC0", "", "GAME OVER THEME II", "BY RONALD HESSE", "CC BY 4.0", "HTTPS://SOUNDCLOUD.COM/RONALDHESSE", "", "RPG BATTLE THEME - \"THE LAST ENCOUNTER\"", "BY DANIEL FERRO", "CC BY 3.0", "HTTP://WWW.DANIELFERRO.EXAMPLE", "", "RPG PROJECT - OVERWORLD MAP", "BY NEONFIELD", "CC BY SA 3.0", "", "SOUND EFFECTS FROM FREESOUNDS", "", "WHOOSH", "BY SPARKBOX", "CC0", "", "PAIN-MALE4.OGG", "BY LOWTIDE", "CC BY 3.0", "", "MALE-FIGHT03.OGG", "BY LOWTIDE", "CC BY 3.0", "", "MALE-FIGHT05.OGG", "BY LOWTIDE", "CC BY 3.0", "", "MALE-FIGHT07.OGG", "BY LOWTIDE", "CC BY 3.0", "", "MALE-FIGHT08.OGG", "BY LOWTIDE", "CC BY 3.0", "", "BULLET_FLYBY_4.WAV", "BY GREYOWL", "CC BY 3.0", "", "BULLET_FLYBY_4.WAV", "BY GREYOWL", "CC0", "", "PISTOL SHOT", "BY SANDPIPER", "CC0", "", "GUN SHOT.WAV", "BY HILL_RUNNER", "CC0", "", "MISSILE-LAUNCH.OGG", "BY PEDROMAR", "CC0"};
    private final Button backButton;
    private final Rect2 layout;
    /**
     * The step between lines in design units, taken in onEnter from the font at size 20.
     */
    private int lineSpacing;
    /**
     * Design-space y of the first line; it decreases as the text moves up.
     */
    private int scrollY;
    /**
     * 1 while Back is accepted and 2 once the exit fade has begun; nothing here returns it to 1
     * except onEnter.
     */
    private int state;

    /**
     * The back button sits at fixed design coordinates. The layout rect is scaled, so with scaleY
     * 1.5 it spans y 195 to 675.
     */
    public CreditsScreen(GameContext game, Canvas canvas, float scaleX, float scaleY) {
        super(game, canvas, scaleX, scaleY, true);
        Button button = new Button("gfx/title_screen/back_button.png", game.getImageLoader());
        this.backButton = button;
        button.x = 295;
        button.y = 365;
        this.layout = new Rect2();
        this.layout.x = 0;
        // Only the layout rect is scaled; the back button and the text box use unscaled design
        // coordinates.
        this.layout.y = (int) (scaleY * 130.0f);
        this.layout.width = (int) (scaleX * 800.0f);
        this.layout.height = (int) (scaleY * 320.0f);
    }

    @Override
    public void onEnter() {
        // State 1 accepts back, and state 2 is entered once the exit fade starts so that further
        // taps cannot start it again.
        this.state = 1;
        // 480 is the bottom edge of the 800x480 design screen, so the text scrolls in from below.
        this.scrollY = 480;
        // The font size 20 here must match the size passed to enqueueText in draw, or the lines
        // overlap or spread apart.
        this.lineSpacing = this.fonts.mapGlyphSize(0, 20);
    }

    @Override
    public void onFadeComplete(int result) {
        // The screen switches to 1 before the second fade, of type 2 with action 0, is started.
        this.gameState.setScreen(1);
        this.game.getSession().startFade(2, this, 0, false);
    }

    @Override
    public void update() {
        InputState input = this.game.getInput();
        PointerState touch = input.getPointer();
        PointerEvent event = new PointerEvent(touch.x, touch.y, touch.pressed, input.isClicked());
        // The background battle keeps running while the screen fades out.
        updateBattle();
        // The state test lets only the first Back or tap start the fade; later input on this
        // screen is ignored.
        if (this.state == 1 && (this.gameState.isBackPressed() || InputUtil.isClicked(this.backButton, event))) {
            this.game.getSession().startFade(1, this, 0, false);
            this.state = 2;
        }
        // The text moves up 2 units per frame and wraps once the last line has passed the top. For
        // example, with lineSpacing 24 and 90 lines it wraps below -2160.
        int i = this.scrollY - 2;
        this.scrollY = i;
        // The scroll restarts from the bottom edge instead of continuing, so only one copy of the
        // list is ever on screen.
        if (i < (-creditsLines.length) * this.lineSpacing) {
            this.scrollY = 480;
        }
    }

    @Override
    public void draw(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        gl.glScalef(this.scaleX, this.scaleY, 0.0f);
        this.camera.reset();
        this.camera.setOffset(0, 0);
        drawBattle();
        // A 33% black overlay dims the battle behind the text.
        ScreenFill.fill(0, 0, 800, 480, 0.0f, 0.0f, 0.0f, 0.33f, this.camera);
        // textBox is reset every frame because the loop below moves its y down by one line per
        // entry.
        this.textBox.x = 77;
        this.textBox.y = this.scrollY;
        this.textBox.width = 646;
        this.textBox.height = 100;
        String[] lines = creditsLines;
        int length = lines.length;
        // Every line is queued each frame, including those above or below the visible area, and
        // the same layout rect goes with each.
        for (int i = 0; i < length; i++) {
            String line = lines[i];
            // Empty strings are queued like any other line and only advance y by one step.
            this.fonts.enqueueText(0, 1, line, 20, this.textBox, 1, 1, 0.0f, this.layout);
            this.textBox.y += this.lineSpacing;
        }
        // The button is drawn after the text so that it stays on top.
        drawButton(this.backButton);
    }
}
