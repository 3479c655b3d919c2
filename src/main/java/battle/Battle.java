/*
 * Runs a battle between two armies on a fixed 800-wide field. start fills pooled soldier slots
 * from each army's unit counts. update then moves a phase counter forward once per tick, and phase
 * 3 steps soldiers and shells until a side's summed health is gone and no shell is still flying.
 * After that it pays out money and picks a result phase that render shows as banners over the
 * depth-sorted scene. The soldier pool (100) and projectile pool (400) are reused by toggling
 * their active flags. toJson and restoreState keep the seed, tick count and both armies, and a
 * saved battle is rebuilt by calling start again and replaying update that many times.
 */
package battle;

import unit.AnimationFrames;
import unit.Soldier;

import wargame.DirectionUtil;
import wargame.Position;
import wargame.RandomUtil;
import wargame.UnitDataCodec;
import wargame.Vector2;

import app.map.Territory;

import game.particles.Canvas;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.IntVec3;
import game.particles.ParticleSystem;
import game.particles.Rect2;
import game.particles.RenderItem;
import game.particles.RenderQueue;
import game.particles.ScreenFill;

import dialog.PointerEvent;

import core.GameContext;

import session.GameSession;
import session.Screen;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Battle implements Screen {
    /**
     * Shared services: image loader, render queue, particles, audio, session, campaign and save
     * store all come from here.
     */
    private final GameContext game;

    public Territory territory;
    /**
     * Index 0 is the attacker (left, team 0) and index 1 the defender (right, team 1). Every team
     * number in this class indexes this array.
     */
    public Army[] sides;
    /**
     * Fixed pool of 100 soldiers, each linked back to this battle. A slot is in use while its
     * active flag is set, and dead soldiers stay active so they are still drawn and counted.
     */
    public Soldier[] units;
    public Projectile[] projectiles;

    /**
     * Set by start, cleared by endBattle, and read by toJson to decide whether anything beyond
     * in_progress is written.
     */
    public boolean inProgress;
    /**
     * Counts update or tick calls since start. It is saved so restoreState can replay the same
     * number of updates.
     */
    public int ticks;

    // bit 1: sound, bit 2: effects
    public int flags;
    /**
     * Seeds the random used for slot shuffling and soldier stats. A value of -1 passed to start
     * means use the current time.
     */
    public long seed;
    public boolean ranked;

    /**
     * 0 waits for the opening fade, 1 and 2 are countdowns, 3 is combat, 4 means the right side
     * lost, 5 the left side lost, 6 both, and 7 is ended.
     */
    public int phase;
    /**
     * Per team, the kill score from computeKillScore, filled only for unranked battles and shown
     * on the result screen.
     */
    public int kills[];
    public int rewards[];

    /**
     * Current summed health per side, recomputed by sumHealth(false) every combat tick. Combat
     * ends when either value is at or below zero.
     */
    public int leftHealth;
    public int rightHealth;
    /**
     * Summed health at spawn, from sumHealth(true), used as the denominator of the health bars.
     */
    public int leftMaxHealth;
    public int rightMaxHealth;
    /**
     * Alpha of the black result overlay. It is reset to 0 on entering combat and capped at 0.5 in
     * phases 4 to 6.
     */
    public float fadeAlpha;

    /**
     * When set, start goes straight to phase 1 with no fade, and render skips the health bars and
     * banners.
     */
    public boolean quickStart;
    /**
     * Shared countdown for phases 1, 2 and the end of 3. It is reloaded with 90, 60 and 120 ticks
     * respectively.
     */
    public int timer;

    private final Random random;
    /**
     * 50 spawn points per side, reshuffled by initSlots on every start. Each side's total unit
     * count must stay within 50.
     */
    private final Position[] attackerSlots;
    private final Position[] defenderSlots;
    private final RenderItem decorations[];
    private final Cloud[] clouds;

    public GlyphQuad background;
    public GlyphQuad healthBar;
    public GlyphQuad victoryBanner;
    public GlyphQuad defeatBanner;
    public GlyphQuad drawBanner;
    public GlyphQuad koBanner;
    public GlyphQuad fightBanner;

    /**
     * Allocates every pool and loads the banner images once, so start and render never allocate
     * soldiers, shells or these images.
     */
    public Battle(GameContext game) {
        this.game = game;
        ImageLoader imageLoader = game.getImageLoader();

        units = new Soldier[100];
        for (int i = 0; i < 100; i++) {
            units[i] = new Soldier(game.getParticleSystem(), game.getAudio());
            units[i].battle = this;
        }

        projectiles = new Projectile[400];
        for (int i = 0; i < 400; i++) {
            projectiles[i] = new Projectile();
        }

        sides = new Army[2];
        kills = new int[2];
        rewards = new int[2];

        random = new Random();
        attackerSlots = new Position[50];
        defenderSlots = new Position[50];
        for (int i = 0; i < 50; i++) {
            attackerSlots[i] = new Position();
            defenderSlots[i] = new Position();
        }

        decorations = new RenderItem[12];
        for (int i = 0; i < 12; i++) {
            decorations[i] = new RenderItem();
        }

        clouds = new Cloud[8];
        for (int i = 0; i < 8; i++) {
            clouds[i] = new Cloud();
        }

        background = imageLoader.load("gfx/battle/background.png", true);
        healthBar = imageLoader.load("gfx/battle/health_bar.png", true);
        victoryBanner = imageLoader.load("gfx/battle/victory.png", true);
        defeatBanner = imageLoader.load("gfx/battle/defeat.png", true);
        drawBanner = imageLoader.load("gfx/battle/draw.png", true);
        koBanner = imageLoader.load("gfx/battle/ko.png", true);
        fightBanner = imageLoader.load("gfx/battle/fight.png", true);
    }

    /**
     * Takes the first inactive pool slot, so spawning more than 100 soldiers in total throws.
     */
    private void spawnUnit(int unitType, int team, int colour, int baseX, int baseZ) {
        Soldier unit = null;
        for (int i = 0; i < 100; i++) {
            Soldier u = units[i];
            if (!u.active) {
                unit = u;
                unit.active = true;
                unit.target = null;
                unit.velocityX = 0.0;
                unit.velocityY = 0.0;
                break;
            }
        }
        if (unit == null) {
            throw new RuntimeException("Ran out of space for units");
        }

        unit.random = random;
        unit.unitType = unitType;
        unit.team = team;
        unit.colour = colour;
        // Stats are applied before reloadTimer is read, so the next line picks a random first
        // reload below the stat value and staggers opening shots.
        game.getUnitStatsLoader().applyUnitStats(unit, sides[team].unitStats);
        unit.reloadTimer = random.nextInt(unit.reloadTimer);
        unit.flipped = (team == 1);
        // Jitters the slot position by up to 8 px each way so formations don't look gridded.
        unit.posX = baseX + RandomUtil.nextIntWith(random, -8, 8);
        unit.setAnimation(0);

        if (team == 1) {
            // Mirrors the defender to the right side. A slot x of 23 with a 40-px-wide unit gives
            // roughly 23 + 514 = 537 before jitter.
            unit.posX += 554 - unit.width;
        }

        unit.posZ = baseZ + RandomUtil.nextIntWith(unit.random, -8, 8);
        // posY is the sprite top, placed so the feet rest on the posZ depth line.
        unit.posY = unit.posZ - unit.height;
    }

    /**
     * Damages every living soldier whose test point lies in a square of side size centred on the
     * given point. With size 50 and centre (300, 350), x from 275 to 325 and z from 325 to 375 are
     * hit.
     */
    private void damageArea(int centreX, int centreY, int size, int damage) {
        int halfSize = size / 2;
        int left = centreX - halfSize;
        int right = centreX + halfSize;
        int top = centreY - halfSize;
        int bottom = centreY + halfSize;

        for (int i = 0; i < 100; i++) {
            Soldier unit = units[i];
            if (!unit.active || unit.health <= 0) {
                continue;
            }
            int x = ((int) unit.posX) + unit.width / 2;
            // The test point is the horizontal centre of the sprite and posZ plus half the shadow
            // width, compared against the square's vertical range.
            int y = ((int) unit.posZ) + unit.shadowImage.width / 2;
            if (x >= left && x <= right && y >= top && y <= bottom) {
                unit.takeDamage(damage);
                // Only soldiers this blast kills get the death animation (2) and a knockback.
                // Already-dead ones were skipped above, so nobody is thrown twice.
                if (units[i].health <= 0) {
                    units[i].setAnimation(2);

                    // Integer range divided by 10 gives a sideways kick of about -2.0 to 2.0 px
                    // per tick and an upward kick of about -10.0 to -8.0.
                    units[i].velocityX = RandomUtil.nextIntWith(units[i].random, -20, 20);
                    units[i].velocityX /= 10;

                    units[i].velocityY = RandomUtil.nextIntWith(units[i].random, -100, -80);
                    units[i].velocityY /= 10;
                }
            }
        }
    }

    /**
     * Moves a shell one step. While it is more than one step from its target on either axis it
     * trails smoke. Once within a step, a hit explodes and damages a 50-px square at the target,
     * while a miss keeps flying until it leaves the screen.
     */
    private void updateProjectile(Projectile projectile) {
        ParticleSystem particles = game.getParticleSystem();
        projectile.x += projectile.velX;
        projectile.y += projectile.velY;
        // z advances by velY because velY holds the ground-plane component aimed at targetZ in
        // fireProjectile.
        projectile.z += projectile.velY;
        int offsetX = projectile.flipped ? projectile.shell.width : 0;
        int drawX = ((int) projectile.x) + offsetX;
        // Arrival test. With velX 18, x 100 and targetX 110, the gap of 10 is not greater than 18,
        // so the shell counts as arrived if z is close enough too.
        if (Math.abs(projectile.x - projectile.targetX) > Math.abs(projectile.velX) || Math.abs(projectile.z - projectile.targetZ) > Math.abs(projectile.velY)) {
            if ((flags & 2) == 2) {
                particles.spawnSmokeTrail(drawX, (int) projectile.y + projectile.shell.height / 2, (int) projectile.z, projectile.flipped);
            }
        } else if (projectile.hit) {
            if ((flags & 2) == 2) {
                particles.spawnExplosion((int) projectile.x, (int) projectile.y, (int) projectile.z);
            }
            if ((flags & 1) == 1) {
                game.getAudio().play("sound/explosion.ogg");
            }
            damageArea((int) projectile.targetX, (int) projectile.targetZ, 50, projectile.damage);
            projectile.active = false;
        }
        // Deactivates shells past either screen edge, which is the only way a missed shell is
        // freed.
        if (projectile.x + projectile.shell.width < 0.0 || projectile.x > 800.0) {
            projectile.active = false;
        }
    }

    /**
     * Each active shell queues a shadow on layer 0, centred on its ground line, and the shell
     * itself on layer 1, both sorted by z.
     */
    private void drawProjectiles() {
        RenderQueue queue = game.getRenderQueue();

        for (int i = 0; i < 400; i++) {
            if (!projectiles[i].active) {
                continue;
            }
            Projectile projectile = projectiles[i];
            GlyphQuad image = projectile.shadow;
            double y = projectile.z - image.height / 2;
            queue.add(image, projectile.x, y, projectile.z, false, 0.0, 0);

            image = projectile.shell;
            queue.add(image, projectile.x, projectile.y, projectile.z, projectile.flipped, 0.0, 1);
        }
    }

    private void drawText(String text, int fontSize, int x, int y, int w, int h, int align, int style) {
        game.getFontRenderer().enqueueText(0, 1, text, fontSize, new Rect2(x, y, w, h), align, style, 0.0f, null);
    }

    /**
     * Queues each active soldier's shadow, current animation frame and optional helmet overlay.
     * Dead soldiers are drawn too, passing deathDelay with the frame.
     */
    private void drawUnits() {
        RenderQueue queue = game.getRenderQueue();

        for (int i = 0; i < 100; i++) {
            Soldier unit = units[i];
            if (!unit.active) {
                continue;
            }

            AnimationFrames frames = unit.animation.frames[unit.animationState];
            // When flipped, the shadow is right-aligned to the sprite so it stays under the body.
            int offsetX = unit.flipped ? ((int) unit.posX) + unit.width - unit.shadowImage.width : (int) unit.posX;
            GlyphQuad image = unit.shadowImage;
            double y = unit.posZ - image.height / 2;
            queue.add(image, offsetX, y, unit.posZ, false, 0.0, 0);

            image = frames.frameImages[units[i].frameIndex];
            queue.add(image, units[i].posX, units[i].posY, units[i].posZ, units[i].flipped, units[i].deathDelay, 1);

            if (units[i].hasHelmet) {
                unit = units[i];
                frames = unit.extraAnimation.frames[unit.animationState];
                // Helmet frames carry per-frame offsets. When flipped, the x offset is measured
                // from the sprite's right edge and the image width is subtracted so the overlay
                // mirrors correctly.
                offsetX = unit.flipped ? (((int) unit.posX) + unit.width) - frames.frameImages[unit.frameIndex].width - frames.frameOffsetX[unit.frameIndex] : ((int) unit.posX) + frames.frameOffsetX[unit.frameIndex];
                queue.add(frames.frameImages[unit.frameIndex], offsetX, unit.posY + frames.frameOffsetY[unit.frameIndex], unit.posZ, unit.flipped, 0.0, 1);
            }
        }
    }

    /**
     * Scores dead enemies of the given team: type 0 is worth 10, 1 is 25, 2 is 50 and 3 is 100,
     * and any other type adds nothing. Two dead type-0s and one dead type-2 give 70.
     */
    private int computeKillScore(int team) {
        int kills = 0;
        for (int i = 0; i < 100; i++) {
            Soldier unit = units[i];
            if (unit.active && unit.health <= 0 && unit.team != team) {
                switch (unit.unitType) {
                    case 0:
                        kills += 10;
                        break;
                    case 1:
                        kills += 25;
                        break;
                    case 2:
                        kills += 50;
                        break;
                    case 3:
                        kills += 100;
                        break;
                }
            }
        }
        return kills;
    }

    /**
     * Returns the team of the first living soldier in pool order, or -1 when none is alive.
     * endBattle takes this team as the winner.
     */
    private int firstActiveSide() {
        for (int i = 0; i < 100; i++) {
            Soldier unit = units[i];
            if (unit.active && unit.health > 0) {
                return unit.team;
            }
        }
        return -1;
    }

    /**
     * Lays out a 5-by-10 grid with x from 23 to 223 and y from 244 to 451, then swaps each entry
     * with a random one so spawn order maps to scattered positions.
     */
    private void initSlots(Position[] slots) {
        int i = 0;
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 10; y++) {
                Position pos = slots[i];
                pos.x = 23 + x * 50;
                pos.y = 244 + y * 23;
                i++;
            }
        }

        for (i = 0; i < 50; i++) {
            // Uses the seeded random, so the same seed gives the same layout.
            int j = random.nextInt(50);
            int tempX = slots[i].x;
            int tempY = slots[i].y;
            slots[i].x = slots[j].x;
            slots[i].y = slots[j].y;
            slots[j].x = tempX;
            slots[j].y = tempY;
        }
    }

    /**
     * Phase 7 is terminal: update has no case for it, so nothing further happens until a new
     * start.
     */
    private void endBattle() {
        phase = 7;
        inProgress = false;
        // A battle the game server sent (ranked): the server decides the territory and sends it (12).
        if (ranked) {
            return;
        }
        int side = firstActiveSide();
        if (side == -1) {
            // No survivors on either side, so no army is handed to the territory.
            territory.applyBattleResult(null);
        } else {
            // The winner's army is cut down to its survivors, by type, before it is handed on.
            int[] survivors = new int[4];
            for (int i = 0; i < 100; i++) {
                if (units[i].active && units[i].health > 0 && units[i].team == side) {
                    // unitType indexes a 4-entry array, so types must be 0 to 3 here.
                    survivors[units[i].unitType]++;
                }
            }
            sides[side].unitCounts = survivors;
            territory.applyBattleResult(sides[side]);
        }
    }

    @Override
    public void onFadeComplete(int command) {
        // Command 0 is the fade started by start for a human attacker, and it releases the phase 0
        // wait. Command 2 is the closing fade started by update and returns to the territory map.
        switch (command) {
            case 0:
                if (phase == 0) {
                    phase = 1;
                }
                break;
            case 2:
                game.getCampaign().territoryMap.returnToMap();
                break;
        }
    }

    /**
     * Builds the save text by hand. Key names must match what restoreState reads, and flags is
     * stored under show.
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append("{\n");

        out.append("\"in_progress\": " + (inProgress ? 1 : 0));
        if (inProgress) {
            out.append(",\n");

            // The seed is written as a quoted string, and restoreState reads it back with optLong.
            out.append("\"seed\": \"" + seed + "\",\n");
            out.append("\"ticks\": " + ticks + ",\n");
            out.append("\"show\": " + flags + ",\n");
            out.append("\"territory_id\": " + territory.id + ",\n");
            out.append("\"colour\": " + sides[0].faction.colour + ",\n");

            out.append("\"attacker\": {\n");
            // Each Army's text is placed inside braces here, so the attacker and defender objects
            // are complete only with these wrappers.
            out.append(sides[0].toJson());
            out.append("},\n");

            out.append("\"defender\": {\n");
            out.append(sides[1].toJson());
            out.append("}\n");
        }

        out.append("}\n");
        return out.toString();
    }

    /**
     * Advances one tick. The pointer event is consulted only in phases 4 to 6, and a null event
     * there never ends the battle.
     */
    public void update(PointerEvent e, boolean backPressed) {
        ticks++;
        updateClouds();
        switch (phase) {
            case 0:
                break;
            case 1:
                // Phase 1 waits the 90 ticks set by start, and phase 2 then shows the fight banner
                // for 60 ticks.
                timer--;
                if (timer <= 0) {
                    phase = 2;
                    timer = 60;
                }
                break;
            case 2:
                timer--;
                if (timer <= 0) {
                    phase = 3;
                    timer = 120;
                    // Entering combat arms the 120-tick delay used after one side is wiped out and
                    // clears the overlay.
                    fadeAlpha = 0.0f;
                }
                break;
            case 3:
                updateUnits();
                updateProjectiles();
                sumHealth(false);
                // Waiting for shells to stop lets blasts already in flight still change the result
                // before it is decided.
                if ((leftHealth <= 0 || rightHealth <= 0) && !hasProjectiles()) {
                    if ((flags & 1) == 1) {
                        game.getAudio().stopMusic();
                    }
                    // The 120-tick delay counts only while the end condition holds.
                    timer--;
                    if (timer <= 0) {
                        // Any nonzero flags marks the session's battle as finished, and flags of 0
                        // skips session updates here and below.
                        if (flags != 0) {
                            game.getSession().setBattleFinished(true);
                        }
                        if (!ranked) {
                            sides[0].faction.battlesStarted++;

                            kills[0] = computeKillScore(0);
                            kills[1] = computeKillScore(1);
                            // The attacker earns 200 and the defender 50, each plus its kill
                            // score. An attacker scoring 70 gets 270.
                            rewards[0] = 200 + kills[0];
                            rewards[1] = 50 + kills[1];
                            sides[0].faction.money += rewards[0];
                            sides[1].faction.money += rewards[1];
                        }

                        // Both sides at zero is a draw (6), the right side at zero is phase 4, and
                        // otherwise the left side is at zero (5).
                        if (leftHealth <= 0 && rightHealth <= 0) {
                            if (!sides[0].faction.isAi || !sides[1].faction.isAi) {
                                game.getAudio().playDefeatMusic();
                            }
                            phase = 6;
                        } else if (rightHealth <= 0) {
                            phase = 4;
                            if ((flags & 1) == 1) {
                                if (sides[0].faction.isAi) {
                                    game.getAudio().playDefeatMusic();
                                } else {
                                    game.getAudio().playVictoryMusic();
                                }
                            }
                        } else {
                            phase = 5;
                            if ((flags & 1) == 1) {
                                if (!sides[1].faction.isAi) {
                                    game.getAudio().playVictoryMusic();
                                } else {
                                    game.getAudio().playDefeatMusic();
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                // With flags of 0 there is no overlay or input, and the battle ends at once in the
                // else branch.
                if (flags != 0) {
                    // About 50 ticks take the overlay from 0 to its 0.5 cap, and input is ignored
                    // until it gets there.
                    fadeAlpha += 0.01;
                    if (fadeAlpha >= 0.5f) {
                        fadeAlpha = 0.5f;
                    }
                    if (fadeAlpha >= 0.5f && e != null && (e.clicked || backPressed)) {
                        endBattle();
                        if (!sides[0].faction.isAi) {
                            game.getCampaign().onPlayerBattleEnded();
                        }
                        game.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
                        // Closing fade with command 2, which onFadeComplete turns into a return to
                        // the map.
                        game.getSession().startFade(1, this, 2, true);
                        // Clearing flags silences sound and effects and stops session updates for
                        // any later ticks.
                        flags = 0;
                    }
                } else {
                    endBattle();
                }
                break;
        }
    }

    /** The part of update that runs in every phase, for callers that step the phases themselves. */
    public void tick() {
        ticks++;
        updateClouds();
    }

    /**
     * Scrolls clouds left. A cloud that fully leaves the screen reappears just past the right edge
     * with a new depth from 100 to 199 and a new speed.
     */
    public void updateClouds() {
        for (int i = 0; i < 8; i++) {
            Cloud cloud = clouds[i];
            cloud.x -= cloud.speed;
            if (cloud.x + cloud.sprite.quad.width < 0.0) {
                cloud.x = 800 + cloud.sprite.quad.width;
                clouds[i].depth = RandomUtil.nextInt(100) + 100;
                // y puts the cloud's bottom at its depth line.
                clouds[i].y = clouds[i].depth - clouds[i].sprite.quad.height;
                clouds[i].speed = RandomUtil.nextIntInRange(1, 10);
                // A whole number from nextIntInRange(1, 10) divided by 50, so 1 gives 0.02 px per
                // tick.
                clouds[i].speed /= 50.0;
            }
        }
    }

    public void updateProjectiles() {
        for (int i = 0; i < 400; i++) {
            if (projectiles[i].active) {
                updateProjectile(projectiles[i]);
            }
        }
    }

    public void updateUnits() {
        for (int i = 0; i < 100; i++) {
            if (units[i].active) {
                units[i].update();
            }
        }
    }

    /**
     * Order matters: the queue is reset, the background is drawn directly, then decorations,
     * clouds, units, shells and particles are queued and flushed together. The HUD is drawn last
     * so it stays on top.
     */
    public void render(Canvas canvas) {
        ParticleSystem particles = game.getParticleSystem();
        RenderQueue queue = game.getRenderQueue();

        queue.reset();

        // Tiles the background horizontally across the 800-px width.
        for (int x = 0; x < 800; x += background.width) {
            canvas.draw(background, x, 0);
        }

        for (int i = 0; i < 12; i++) {
            RenderItem decoration = decorations[i];
            GlyphQuad image = decoration.quad;
            queue.add(image, decoration.x, decoration.y, decoration.depth, false, 0.0, 1);
        }

        for (int i = 0; i < 8; i++) {
            Cloud cloud = clouds[i];
            if (cloud.sprite.visible) {
                GlyphQuad image = cloud.sprite.quad;
                queue.add(image, cloud.x, cloud.y, cloud.depth, false, 0.0, 0);
            }
        }

        drawUnits();
        drawProjectiles();
        particles.draw();
        queue.flush(canvas);

        if (!quickStart) {
            canvas.draw(koBanner, 363, 27);
            // Bar width is the fraction of spawn health left times 320 px, and a zero maximum is
            // replaced by 1 to avoid dividing by zero. The left bar grows leftward from 346, so 50
            // of 200 health gives a width of 80 at x 266.
            int w = (int) ((leftHealth / (float) (this.leftMaxHealth != 0 ? this.leftMaxHealth : 1)) * 320);
            int x = 346 - w;
            canvas.draw(healthBar, 21, 38);
            ScreenFill.fill(x, 43, w, 19, 217.0f, 217.0f, 0.0f, 1.0f, canvas);
            drawText(sides[0].name, 20, 21, 70, 100, 100, 0, 0);

            w = (int) ((rightHealth / (float) (this.rightMaxHealth != 0 ? this.rightMaxHealth : 1)) * 320);
            canvas.draw(healthBar, 449, 38);
            // The right bar grows rightward from a fixed x of 454.
            ScreenFill.fill(454, 43, w, 19, 217.0f, 217.0f, 0.0f, 1.0f, canvas);
            drawText(sides[1].name, 20, 454, 70, 320, 100, 2, 0);

            switch (phase) {
                case 2:
                    canvas.draw(fightBanner, 275, 97);
                    break;
                case 4:
                case 5:
                case 6:
                    // Flushes queued text first so the dimming fill covers it.
                    game.getFontRenderer().flushQueue();
                    ScreenFill.fill(0, 0, 800, 480, 0.0f, 0.0f, 0.0f, fadeAlpha, canvas);
                    if (fadeAlpha >= 0.5) {
                        // The result text is shown only when a human is in the battle, and the
                        // human's side decides which banner is victory or defeat.
                        boolean displayCompleteScreen = !sides[0].faction.isAi || !sides[1].faction.isAi;
                        if (!sides[0].faction.isAi) {
                            if (phase == 4) {
                                canvas.draw(victoryBanner, 250, 99);
                            } else if (phase == 5) {
                                canvas.draw(defeatBanner, 266, 99);
                            }
                            drawText("200", 30, 420, 200, 380, 50, 0, 0);
                        } else if (!sides[1].faction.isAi) {
                            if (phase == 5) {
                                canvas.draw(victoryBanner, 250, 99);
                            } else if (phase == 4) {
                                canvas.draw(defeatBanner, 266, 99);
                            }
                            drawText("50", 30, 420, 200, 380, 50, 0, 0);
                        }
                        if (displayCompleteScreen) {
                            if (phase == 6) {
                                canvas.draw(drawBanner, 283, 99);
                            }
                            drawText("BATTLE COMPLETE:", 30, 0, 200, 380, 50, 2, 0);
                            drawText("UNITS DEFEATED:", 30, 0, 240, 380, 50, 2, 0);
                            // Shows kills and total for team 0 when it is human, otherwise for
                            // team 1.
                            drawText(String.valueOf(!sides[0].faction.isAi ? kills[0] : kills[1]), 30, 420, 240, 380, 50, 0, 0);
                            drawText("TOTAL:", 30, 0, 280, 380, 50, 2, 0);
                            drawText(String.valueOf(!sides[0].faction.isAi ? rewards[0] : rewards[1]), 30, 420, 280, 380, 50, 0, 0);
                        }
                        drawText("TAP TO CONTINUE", 30, 0, 390, 800, 50, 1, 0);
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Sums health per side over active soldiers, dead ones included. true fills the maximum totals
     * and false the current ones, and only the chosen pair is reset.
     */
    public void sumHealth(boolean sumMax) {
        if (sumMax) {
            leftMaxHealth = 0;
            rightMaxHealth = 0;
        } else {
            leftHealth = 0;
            rightHealth = 0;
        }
        for (int i = 0; i < 100; i++) {
            Soldier unit = units[i];
            if (unit.active) {
                if (unit.team == 0) {
                    if (sumMax) {
                        leftMaxHealth += unit.health;
                    } else {
                        leftHealth += unit.health;
                    }
                } else if (sumMax) {
                    rightMaxHealth += unit.health;
                } else {
                    rightHealth += unit.health;
                }
            }
        }
    }

    /**
     * Resets the pools, shuffles slots, spawns both armies and sets the starting phase. Both
     * armies need unitCounts with 4 entries, and each side may total at most 50 units.
     */
    public void start(Territory territory, Army attacker, Army defender, long seed, int flags, boolean ranked) {
        this.territory = territory;
        sides[0] = attacker;
        sides[1] = defender;
        this.flags = flags;
        this.ranked = ranked;

        // -1 asks for a fresh time-based seed. Only that case saves the battle below, so replays
        // with a stored seed don't overwrite the save.
        if (seed == -1) {
            this.seed = System.currentTimeMillis();
        } else {
            this.seed = seed;
        }
        inProgress = true;
        ticks = 0;
        // Reseeding before initSlots and spawning makes slot layout and soldier stats repeat for a
        // given seed.
        random.setSeed(this.seed);

        initSlots(attackerSlots);
        initSlots(defenderSlots);

        IntVec3 intVec = new IntVec3();
        // territory may be null here, and the background then uses territory id 1.
        if (territory != null) {
            UnitDataCodec.colourToRgb(attacker.faction.colour, intVec);
            territory.attackerRed = intVec.x;
            territory.attackerGreen = intVec.y;
            territory.attackerBlue = intVec.z;
        }

        // Every soldier and shell is cleared before spawning, so leftovers from an earlier battle
        // never carry over.
        for (int i = 0; i < 100; i++) {
            units[i].deathDelay = 0.0;
            units[i].active = false;
        }
        for (int i = 0; i < 400; i++) {
            projectiles[i].active = false;
        }

        if (!ranked) {
            sides[0].name = attacker.name.toUpperCase();
            sides[1].name = defender.name.toUpperCase();
        }

        int attackerIndex = 0;
        int defenderIndex = 0;
        // Spawns by type, alternating attacker and defender within each type, and each side takes
        // its shuffled slots in order.
        for (int type = 0; type < 4; type++) {
            int amount = attacker.unitCounts[type];
            for (int j = 0; j < amount; j++) {
                spawnUnit(type, 0, attacker.faction.colour, attackerSlots[attackerIndex].x, attackerSlots[attackerIndex].y);
                attackerIndex++;
            }
            amount = defender.unitCounts[type];
            for (int j = 0; j < amount; j++) {
                spawnUnit(type, 1, defender.faction.colour, defenderSlots[defenderIndex].x, defenderSlots[defenderIndex].y);
                defenderIndex++;
            }
        }
        // Maximum health is summed right after spawning, before any damage.
        sumHealth(true);
        timer = 90;

        if (quickStart) {
            phase = 1;
        } else if (!sides[0].faction.isAi) {
            phase = 0;
            game.getSession().setScreen(3);
            game.getSession().setCurrentBattle(this);
            game.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
            game.getSession().startFade(2, this, 0, false);
        } else {
            phase = 1;
        }

        sumHealth(false);

        if (seed == -1) {
            if (!sides[0].faction.isAi || !sides[1].faction.isAi) {
                game.getSaveStore().saveBattle(toJson());
            }
        }
        setBackground(attacker.faction.colour, defender.faction.colour, territory != null ? territory.id : 1);
    }

    /**
     * Takes a free shell, aims it from the soldier's muzzle at the target's current position and
     * decides now whether it will hit. unit.target must be set, and more than 400 shells in flight
     * throws.
     */
    public void fireProjectile(Soldier unit) {
        ImageLoader imageLoader = game.getImageLoader();
        Projectile projectile = null;

        for (int i = 0; i < 400; i++) {
            Projectile p = projectiles[i];
            if (!p.active) {
                projectile = p;
                projectile.active = true;
                break;
            }
        }

        if (projectile == null) {
            throw new RuntimeException("Ran out of room for projectiles");
        }

        projectile.shell = imageLoader.load("gfx/unit/soldier/shell.png", true);
        projectile.shadow = imageLoader.load("gfx/unit/soldier/shadow.png", true);
        projectile.damage = unit.damage;

        projectile.flipped = unit.flipped;
        // The muzzle is 36 px in from the facing side of the sprite.
        projectile.x = unit.flipped ? (((int) unit.posX) + unit.width) - projectile.shell.width - 36 : ((int) unit.posX) + 36;
        projectile.y = unit.posY + 20.0;
        projectile.z = unit.posZ;

        // nextInt(100) gives 0 to 99, so an accuracy of 50 hits on 51 of 100 rolls.
        projectile.hit = unit.random.nextInt(100) <= unit.accuracy;
        projectile.targetX = unit.target.posX;
        projectile.targetZ = unit.target.posZ;

        Vector2 vec = new Vector2();
        DirectionUtil.computeDirection(projectile.x, projectile.z, projectile.targetX, projectile.targetZ, vec);

        // Scales the direction from DirectionUtil by 18 to get the per-tick step, with vec.y
        // driving z.
        projectile.velX = vec.x * 18.0;
        projectile.velY = vec.y * 18.0;
    }

    /**
     * Parses saved text and rebuilds the battle as ranked. JSON errors are rethrown unchecked.
     */
    public void loadState(String jsonText) {
        try {
            JSONObject json = new JSONObject(jsonText);
            restoreState(json, true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void restoreState(JSONObject json, boolean ranked) {
        // Missing keys read as 0 through org.json's opt methods, so absent or malformed data means
        // not in progress.
        inProgress = (json.optInt("in_progress") == 1);
        if (!inProgress) {
            return;
        }

        long seed = json.optLong("seed");
        int ticks = json.optInt("ticks");
        int flags = json.optInt("show");
        int territoryId = json.optInt("territory_id");
        Territory player = game.getCampaign().territoryMap.getTerritory(territoryId);
        // The territory must exist for territoryId, because its actionCount is set directly.
        player.actionCount = 1;

        JSONObject object = json.optJSONObject("attacker");

        sides[0] = new Army();
        sides[0].load(object, game);

        object = json.optJSONObject("defender");
        sides[1] = new Army();
        sides[1].load(object, game);

        // The stored seed is never -1 from a save, so start reseeds without saving again.
        start(player, sides[0], sides[1], seed, flags, ranked);
        // Forces the countdown phase, overriding start's phase 0 wait, so the replay runs without
        // a fade callback.
        phase = 1;
        // Replays with a null event, which lets combat play out but keeps phases 4 to 6 from
        // ending the battle during the replay.
        for (int i = 0; i < ticks; i++) {
            update(null, false);
        }
    }

    /**
     * The sum of both colours and the territory id picks the terrain. An even sum is grass and an
     * odd sum sand, and a multiple of 4 is also night. For example 1 + 2 + 1 = 4 gives grass at
     * night.
     */
    public void setBackground(int leftFaction, int rightFaction, int territoryId) {
        ImageLoader imageLoader = game.getImageLoader();
        int seed = leftFaction + rightFaction + territoryId;
        boolean night = seed % 4 == 0;
        String type = seed % 2 == 0 ? "grass" : "sand";
        String filename;

        // every fourth combination uses the night background, e.g. "gfx/battle/grass_night/background.png"
        if (night) {
            filename = "gfx/battle/" + type + "_night/background.png";
        } else {
            filename = "gfx/battle/" + type + "/background.png";
        }

        background = imageLoader.load(filename, true);

        for (int i = 0; i < 12; i++) {
            // Decoration choice uses RandomUtil, not the seeded random.
            int decorationNumber = RandomUtil.nextInt(3);

            // e.g. "gfx/battle/grass/decoration00.png"
            filename = String.format(Locale.ENGLISH, "gfx/battle/%s/decoration%02d.png", type, decorationNumber);

            decorations[i].quad = imageLoader.load(filename, true);
            // x keeps each decoration within the 800-px width, and depth from 244 to 479 places it
            // on the ground band where soldiers stand.
            decorations[i].x = RandomUtil.nextInt(800 - decorations[i].quad.width);
            decorations[i].depth = RandomUtil.nextInt(236) + 244;
            decorations[i].y = decorations[i].depth - decorations[i].quad.height;
        }

        for (int i = 0; i < 8; i++) {
            int cloudNumber = RandomUtil.nextInt(5);

            // e.g. "gfx/battle/clouds/cloud00.png"
            filename = String.format(Locale.ENGLISH, "gfx/battle/clouds/cloud%02d.png", cloudNumber);

            clouds[i].sprite.quad = imageLoader.load(filename, true);
            clouds[i].x = RandomUtil.nextInt(800);
            clouds[i].depth = RandomUtil.nextInt(100) + 100;
            clouds[i].y = clouds[i].depth - clouds[i].sprite.quad.height;
            clouds[i].speed = RandomUtil.nextIntInRange(1, 10);
            clouds[i].speed /= 50.0;
            // Clouds are hidden on night backgrounds.
            clouds[i].sprite.visible = !night;
        }
    }

    /**
     * Enables both sound and effects bits, makes this the current battle screen and fades in with
     * command 1.
     */
    public void beginIntro() {
        GameSession session = game.getSession();
        flags = 3;
        session.setCurrentBattle(this);
        session.setScreen(3);
        game.getAudio().play("sound/60013__sfxauthor__whoosh.ogg");
        session.startFade(2, this, 1, false);
    }

    /**
     * Lets combat's end wait until every shell has landed or left the screen.
     */
    public boolean hasProjectiles() {
        for (int i = 0; i < 400; i++) {
            if (projectiles[i].active) {
                return true;
            }
        }
        return false;
    }

    /**
     * A scrolling sky sprite: x and y are its draw position, depth is its sort key, and speed is
     * in px per tick.
     */
    class Cloud {
        double x;
        double y;
        double depth;
        double speed;
        RenderItem sprite;

        public Cloud() {
            sprite = new RenderItem();
        }
    }
}
