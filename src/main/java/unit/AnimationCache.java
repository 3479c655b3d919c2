/*
 * Loads animation sets from two text assets and keeps them in the shared pool. The image list has
 * one image path per line, with "[colour]" replaced by a colour name. The animation script has
 * NAME and FRAMES headers, each followed by frame lines. Each public loader first looks for a
 * matching key and reuses that set. Otherwise it claims the first slot whose name is null, gives
 * it four fresh AnimationFrames, loads the images, parses the script and only then sets the name.
 * If loading fails, the slot's name stays null and the slot stays free.
 */
package unit;

import assets.AssetLoader;
import assets.AssetNotFoundException;
import game.particles.GlyphQuad;
import game.particles.ImageLoader;
import game.particles.Particle;
import wargame.UnitDataCodec;

/**
 * A fixed pool of 128 animation sets shared by all units and particles. A slot is free while its
 * name is null, and this class never clears a name.
 */
public class AnimationCache {
    /**
     * Slots are created once and then changed in place, so a set held by a unit or particle stays
     * the same object that later lookups return.
     */
    private final AnimationSet[] animations;
    /**
     * Supplies the text of both the image lists and the animation scripts.
     */
    private final AssetLoader assets;
    /**
     * Turns each line of an image list into a GlyphQuad.
     */
    private final ImageLoader imageLoader;

    public AnimationCache(AssetLoader assets, ImageLoader imageLoader) {
        this.assets = assets;
        this.imageLoader = imageLoader;

        // Every slot starts as an empty AnimationSet, so the lookup loops can read name without a
        // null check.
        animations = new AnimationSet[128];
        for (int i = 0; i < 128; i++) {
            animations[i] = new AnimationSet();
        }
    }

    /**
     * Maps a NAME value, ignoring case, to an index in the four-entry frames array. Any other word
     * throws, so a script can't select a slot outside that array.
     */
    private int parseAnimationType(String type) {
        if (type.equalsIgnoreCase("STAND")) {
            return 0;
        } else if (type.equalsIgnoreCase("ATTACK")) {
            return 1;
        } else if (type.equalsIgnoreCase("DYING")) {
            return 2;
        } else if (type.equalsIgnoreCase("DEAD")) {
            return 3;
        }
        throw new RuntimeException("Animation " + type + " is not valid");
    }

    /**
     * A line-based state machine. Outside frame mode, NAME picks the animation and "FRAMES n"
     * enters frame mode; other lines are ignored. In frame mode each line is "imageIndex duration
     * [offsetX offsetY]". For example, "NAME ATTACK", "FRAMES 2", "0 5", "1 5 3 -2" gives ATTACK
     * images 0 and 1, 5 ticks each, and an offset of (3, -2) on the second frame.
     */
    private void parseAnimationData(String filename, AnimationSet animationSet, GlyphQuad[] frameImages) {
        String fileContent;
        try {
            fileContent = assets.readText(filename);
        } catch (AssetNotFoundException e) {
            throw new RuntimeException(e);
        }
        String[] lines = fileContent.split("\n");

        int numFrames = 0;
        int currentAnimation = -1;
        int currentFrame = 0;
        boolean parsingAnimation = false;

        for (String line : lines) {
            String[] tokens = line.split(" ");

            String command = tokens[0];
            String value = "";
            // Rejoins the remaining tokens with single spaces, so value holds everything after the
            // command word.
            for (int i = 1; i < tokens.length; i++) {
                if (i != 1) value += " ";
                value += tokens[i];
            }

            if (parsingAnimation) {
                // Reached on the first frame line after FRAMES. A count of zero or less, or FRAMES
                // with no earlier NAME, throws here.
                if ((numFrames <= 0) || (currentAnimation == -1)) {
                    throw new RuntimeException("Frames or animation missing for " + filename);
                }
                AnimationFrames frames = animationSet.frames[currentAnimation];
                // A fresh AnimationFrames has frameCount 0, so the arrays are sized by the FRAMES
                // count on this animation's first frame line.
                if (frames.frameCount == 0) {
                    frames.frameCount = numFrames;
                    frames.frameImages = new GlyphQuad[numFrames];
                    frames.frameDurations = new int[numFrames];
                    frames.frameOffsetX = new int[numFrames];
                    frames.frameOffsetY = new int[numFrames];
                }
                String[] data = value.split(" ");
                int frameDuration = Integer.parseInt(data[0]);
                int frameOffsetX = 0;
                int frameOffsetY = 0;
                // Offsets are read only when exactly two numbers follow the duration. For example,
                // "3 10 4" leaves both offsets at 0.
                if (data.length == 3) {
                    frameOffsetX = Integer.parseInt(data[1]);
                    frameOffsetY = Integer.parseInt(data[2]);
                }
                // The command token indexes the 32-entry image array. An index past the images
                // that were loaded stores null.
                animationSet.frames[currentAnimation].frameImages[currentFrame] = frameImages[Integer.parseInt(command)];
                animationSet.frames[currentAnimation].frameDurations[currentFrame] = frameDuration;
                animationSet.frames[currentAnimation].frameOffsetX[currentFrame] = frameOffsetX;
                animationSet.frames[currentAnimation].frameOffsetY[currentFrame] = frameOffsetY;
                currentFrame++;
                // After n frame lines the parser leaves frame mode and clears the animation, so
                // the next block must start with NAME again.
                if (currentFrame >= numFrames) {
                    parsingAnimation = false;
                    numFrames = 0;
                    currentAnimation = -1;
                }
            } else {
                if (command.equalsIgnoreCase("NAME")) {
                    currentAnimation = parseAnimationType(value);
                } else if (command.equalsIgnoreCase("FRAMES")) {
                    numFrames = Integer.parseInt(value);
                    parsingAnimation = true;
                    currentFrame = 0;
                }
            }
        }
    }

    /**
     * Line i of the list becomes frameImages[i], which is the index that script frame lines refer
     * to.
     */
    private void loadFrameImages(String filename, GlyphQuad[] frameImages, int colour) {
        String fileContent;
        try {
            fileContent = assets.readText(filename);
        } catch (AssetNotFoundException e) {
            throw new RuntimeException(e);
        }
        String colorName = UnitDataCodec.colorName(colour);

        String[] lines = fileContent.split("\n");

        int frame = 0;

        for (String line : lines) {
            // Checked before each write, so at most 32 lines fit and a 33rd throws.
            if (frame == 32) {
                throw new RuntimeException("Ran out of space for animation images");
            }
            String mapped = line.replace("[colour]", colorName);
            frameImages[frame] = imageLoader.load(mapped, true);
            frame++;
        }
    }

    /**
     * Resets animIndex to -1, then resolves the set by the key "colour_path". For example, colour
     * 2 with "data/gfx/x.dat" gives "2_data/gfx/x.dat". A match returns early without reading any
     * file.
     */
    public void loadAnimation(String imageFilename, String animationFilename, Particle particle, int colour) {
        GlyphQuad[] frameImages = new GlyphQuad[32];

        particle.animIndex = -1;
        String key = colour + "_" + imageFilename;
        for (int i = 0; i < 128; i++) {
            // Compares ignoring case, so paths that differ only in case share one set.
            if (key.equalsIgnoreCase(animations[i].name)) {
                particle.animation = animations[i];
                return;
            }
        }

        int index = -1;
        for (int i = 0; i < 128; i++) {
            AnimationSet set = animations[i];
            if (set.name == null) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            throw new RuntimeException("Ran out of space for animations");
        }
        animations[index].frames = new AnimationFrames[4];
        for (int i = 0; i < 4; i++) {
            animations[index].frames[i] = new AnimationFrames();
        }
        loadFrameImages(imageFilename, frameImages, colour);
        parseAnimationData(animationFilename, animations[index], frameImages);
        // The name is set last, so lookups can only find this slot after both files loaded.
        animations[index].name = key;
        particle.animation = animations[index];
    }

    /**
     * Follows the same steps as loadAnimation, keyed by the unit's colour. Setting animationState
     * to -1 means Soldier.setAnimation can't treat the first real state as already set.
     */
    public void loadUnitAnimation(String imageFilename, String animationFilename, Soldier unit) {
        GlyphQuad[] frameImages = new GlyphQuad[32];

        unit.animationState = -1;
        String key = unit.colour + "_" + imageFilename;
        for (int i = 0; i < 128; i++) {
            if (key.equalsIgnoreCase(animations[i].name)) {
                unit.animation = animations[i];
                return;
            }
        }

        int index = -1;
        for (int i = 0; i < 128; i++) {
            AnimationSet set = animations[i];
            if (set.name == null) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            throw new RuntimeException("Ran out of space for animations");
        }
        animations[index].frames = new AnimationFrames[4];
        for (int i = 0; i < 4; i++) {
            animations[index].frames[i] = new AnimationFrames();
        }
        loadFrameImages(imageFilename, frameImages, unit.colour);
        parseAnimationData(animationFilename, animations[index], frameImages);
        animations[index].name = key;
        unit.animation = animations[index];
    }

    /**
     * The key is the image path alone and images load with colour 0, so every unit shares one set
     * per path whatever its colour. It doesn't touch animationState.
     */
    public void loadExtraAnimation(String imageFilename, String animationFilename, Soldier unit) {
        GlyphQuad[] frameImages = new GlyphQuad[32];

        String key = imageFilename;
        for (int i = 0; i < 128; i++) {
            if (key.equalsIgnoreCase(animations[i].name)) {
                unit.extraAnimation = animations[i];
                return;
            }
        }

        int index = -1;
        for (int i = 0; i < 128; i++) {
            AnimationSet set = animations[i];
            if (set.name == null) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            throw new RuntimeException("Ran out of space for animations");
        }
        animations[index].frames = new AnimationFrames[4];
        for (int i = 0; i < 4; i++) {
            animations[index].frames[i] = new AnimationFrames();
        }
        loadFrameImages(imageFilename, frameImages, 0);
        parseAnimationData(animationFilename, animations[index], frameImages);
        animations[index].name = key;
        unit.extraAnimation = animations[index];
    }
}
