/**
 * A sprite playing one animation of its definition (SpriteData), with up to three layers drawn
 * over it at the same position. Parts are placed from the origin given to draw.
 */
public final class AnimatedSprite {

    public SpriteData data;
    public int animation;
    public AnimatedSprite[] layers = new AnimatedSprite[3];
    /** When false, draw draws nothing. */
    public boolean visible = true;
    /** Set when an animation that does not loop has played its last frame. */
    public boolean finished;
    private boolean loop;
    private boolean play;
    private int frame;
    private int time;

    /**
     * Takes one use of the shared definition; dispose gives it back, so every sprite made must be
     * disposed once.
     */
    public AnimatedSprite(short id) {
        data = SpriteData.get(id);
    }

    /**
     * Starts animation from its first frame. loop repeats it; play advances it each time the
     * sprite is drawn (otherwise only advance does).
     */
    public void setAnimation(int animation, boolean loop, boolean play) {
        this.animation = animation;
        this.loop = loop;
        this.play = play;
        reset();
    }

    /**
     * As setAnimation, but with keep an animation already playing goes on from its frame.
     */
    public void playAnimation(int animation, boolean loop, boolean play, boolean keep) {
        // With keep and the same animation, loop and play stay as they were, not as passed.
        if (!keep || animation != this.animation) {
            setAnimation(animation, loop, play);
        }
    }

    /**
     * Goes back to the first frame.
     */
    public void reset() {
        frame = 0;
        time = 0;
        finished = false;
    }

    /**
     * Stops advancing on draw; the frame stays.
     */
    public void stop() {
        play = false;
    }

    /**
     * Moves the animation on by Util.frameTime.
     */
    public void advance() {
        // Seven ints a frame, duration at index 2. One long frame time can pass several frames
        // here, and the time left over carries into the next one.
        int[] f = data.frames[animation];
        time += Util.frameTime;
        // Example: durations 100 and 100, looping, time 0 and frameTime 250: frame 0 to 1 (time
        // 150), then back to 0 (time 50).
        while (!finished && time >= f[frame * 7 + 2]) {
            time -= f[frame * 7 + 2];
            // True once frame steps past the last frame.
            if (++frame * 7 == f.length) {
                if (loop) {
                    frame = 0;
                } else {
                    // Steps back so frame stays a valid index; finished then ends the loop.
                    frame--;
                    finished = true;
                }
            }
        }
    }

    /**
     * Draws the current frame and the layers with the origin at x, y, mirrored in the frame's
     * bounds horizontally by flipX and vertically by flipY.
     */
    public void draw(int x, int y, boolean flipX, boolean flipY) {
        if (visible) {
            if (play) {
                advance();
            }
            int f = frame * 7;
            int[] frames = data.frames[animation];
            // The frame's right plus its left (and bottom plus top) is the axis the parts are
            // mirrored in.
            paint(x, y, (flipX ? 2 : 0) | (flipY ? 1 : 0), frames[f + 3] + frames[f + 5], frames[f + 4] + frames[f + 6]);
        }
    }

    // transform is a MIDP Sprite.TRANS_* value: 2 mirrors around mirrorX, 1 around mirrorY
    private void paint(int x, int y, int transform, int mirrorX, int mirrorY) {
        int[] f = data.frames[animation];
        // Draws the run of parts the frame names: first part, then part count.
        for (int i = f[frame * 7], end = i + f[frame * 7 + 1]; i < end; i++) {
            int[] part = data.parts[animation][i];
            // Hotspot parts (source x -1) draw nothing.
            if (part[3] != -1) {
                Renderer.drawRegion(data.images[part[0]], part[3], part[4], part[5], part[6], transform,
                        x + ((transform & 2) != 0 ? mirrorX - part[1] - part[5] : part[1]),
                        y + ((transform & 1) != 0 ? mirrorY - part[2] - part[6] : part[2]));
            }
        }
        // Layers use the parent's transform and mirror bounds, so they flip with the base frame,
        // not their own.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                // A layer advances only when its parent paints it.
                if (layers[i].play) {
                    layers[i].advance();
                }
                layers[i].paint(x, y, transform, mirrorX, mirrorY);
            }
        }
    }

    public int getWidth() {
        return data.frames[animation][frame * 7 + 5] - data.frames[animation][frame * 7 + 3];
    }

    public int getHeight() {
        return data.frames[animation][frame * 7 + 6] - data.frames[animation][frame * 7 + 4];
    }

    /**
     * The top of the current frame below the origin.
     */
    public int getOffsetY() {
        return data.frames[animation][frame * 7 + 4];
    }

    /**
     * Puts sprite in layer index, disposing the one there.
     */
    public void setLayer(int index, AnimatedSprite sprite) {
        // The sprite in the slot is disposed first; the new one is then owned by this sprite and
        // disposed with it.
        removeLayer(index);
        layers[index] = sprite;
    }

    public void removeLayer(int index) {
        if (layers[index] != null) {
            layers[index].dispose();
            layers[index] = null;
        }
    }

    /**
     * Starts animation on layer index, played as it is drawn.
     */
    public void setLayerAnimation(int index, int animation, boolean loop) {
        // The layer must already be set.
        layers[index].setAnimation(animation, loop, true);
    }

    /**
     * Frees the layers and this sprite's use of its definition.
     */
    public void dispose() {
        for (int i = 0; i < layers.length; i++) {
            removeLayer(i);
        }
        // The layers' definitions are released by their own dispose.
        data.release();
    }
}
