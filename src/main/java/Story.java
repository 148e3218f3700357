import javax.microedition.lcdui.Graphics;

/**
 * Plays one scene script beat by beat: who stands on stage, the line in the text box, the
 * choices and the meters they move, and at the end the scene's results. Scripts are written by
 * src/data/story.py, big-endian:
 * header: 6 bytes, the sceneResults slot of meters[3..8] (-1 for none); short backdrop image id;
 * byte part count, then 2 bytes a part: the two result slots whose pair picks the
 * part's variant (-1 -1 for a part with no gallery page).
 * beats, to the end of the file: byte part and byte variant (-1 -1 always plays; part p with
 * variant -1 whenever p plays; else only that variant of p); bytes speaker, npc1, npc2,
 * activeCharacter, pose, mood, actorAnimation; short scroll; short text id; byte option count,
 * then per option a short text id and 9 bytes added to meters[0..8].
 */
public final class Story {

    /**
     * The look of the current line.
     */
    public static final class Actor {
        /**
         * Animation of the intro's layered sprites; applySpriteState sets it to 24 once used.
         */
        public byte pose;
        /**
         * 2 keeps the talking overlay off.
         */
        public byte mood;
    }

    public static Story current;
    /**
     * Results 1..3 of the story, 0 for not played: scenes 1..8 in slots 0..7, the five people of
     * scene 7 in 8..12 and those of scene 8 in 13..17.
     */
    public static int[] sceneResults = new int[18];
    public boolean loaded;
    public boolean finished;
    /**
     * True while a fade runs and the text box takes no keys.
     */
    public boolean menuDisabled;
    public boolean hasOutcome;
    /**
     * meters[0..2] count towards results 1..3, meters[3] is the result evaluateOutcome picks, and
     * meters[4..8] are the results 1..3 of five people in scenes 7 and 8.
     */
    public int[] meters = new int[9];
    /**
     * The sprite of each character on stage, by index into Game.characterSprites.
     */
    public AnimatedSprite[] resources = new AnimatedSprite[Game.characterSprites.length];
    /**
     * Drawn at the hotspots of character 4112; applySpriteState makes them.
     */
    public AnimatedSprite[] extras;
    public byte speaker = -1;
    public byte npc1 = -1;
    public byte npc2 = -1;
    /**
     * The character who says the current line, -1 for none.
     */
    public byte activeCharacter = -1;
    public Actor protagonist = new Actor();
    /**
     * Animation of the overlay layer of character 3087.
     */
    public byte actorAnimation;
    private String file;
    private DataStream script;
    private byte[] slots = {-1, -1, -1, -1, -1, -1};
    private byte[] parts = new byte[0];
    private Menu box;
    // the scroll the current beat pans the stage to
    private int scroll;
    private String[] choices;
    private byte[] deltas;
    private boolean choosing;

    /**
     * Becomes the current story. A null file (scene 10) plays the about text instead of a script.
     */
    public Story(String file) {
        current = this;
        this.file = file;
        // The five per-person results start at 2, the middle of the 1..3 range that refreshMeters
        // keeps them in.
        for (int i = 4; i < 9; i++) {
            meters[i] = 2;
        }
        // With meters[0..2] all 0 this sets meters[3] to 1, so a scene that ends before any choice
        // still has a result.
        evaluateOutcome();
    }

    public void loadStep(int step) {
        try {
            switch (step) {
                case 2:
                    if (file != null) {
                        script = new DataStream(file);
                    }
                    break;
                case 3:
                    if (script != null) {
                        for (int i = 0; i < 6; i++) {
                            slots[i] = script.readByte();
                        }
                        // A scene stores an outcome only when its header names a slot for
                        // meters[3].
                        hasOutcome = slots[0] != -1;
                        Stage.backdrop = ResourceLoader.load(script.readShort(), 1);
                        // There are two slot bytes per part, so part p's pair is parts[2p] and
                        // parts[2p + 1].
                        parts = new byte[script.readByte() * 2];
                        for (int i = 0; i < parts.length; i++) {
                            parts[i] = script.readByte();
                        }
                    }
                    break;
                case 4:
                    Game.loadStipple();
                    break;
                case 5:
                    // The box ends 4 pixels above the soft key bar (54 up, 50 high) and keeps 6
                    // pixels at each side.
                    box = new Menu(0, 4, 6, Game.ScreenHeight - Game.softkeyHeight - 54, Game.ScreenWidth - 12, 50);
                    box.setSpacing(1, 1);
                    box.setPadding(4, 4);
                    break;
                case 6:
                    Game.Instance.fadeMode = 0;
                    // The scene opens fully stippled at 15, and keys stay off while fadeMode is
                    // not -1.
                    Game.Instance.fadeValue = 15;
                    Game.Instance.fadeTimer = 0;
                    // The about text has no beats, so the box only scrolls it.
                    if (script == null) {
                        box.prepareScroll();
                    } else {
                        nextBeat();
                    }
                    break;
                case 8:
                    // This is set last, once the box and the first beat exist.
                    loaded = true;
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Story.loadStep()");
        }
    }

    /**
     * Reads beats up to the next one that plays and shows it. With none left the scene fades out.
     */
    private void nextBeat() {
        choosing = false;
        while (script != null && script.tell() < script.length()) {
            int part = script.readByte();
            int variant = script.readByte();
            // A beat is skipped unless it is for every part, or its part plays and its variant is
            // -1 or the one reached.
            if (part != -1 && (!plays(part) || variant != -1 && variant != item(part))) {
                // A beat's fixed fields after part and variant are 7 bytes and two shorts, 11
                // bytes in all.
                script.seek(script.tell() + 11);
                int count = script.readByte();
                // Each option is a short text id and 9 delta bytes, again 11 bytes.
                script.seek(script.tell() + count * 11);
                continue;
            }
            speaker = script.readByte();
            npc1 = script.readByte();
            npc2 = script.readByte();
            activeCharacter = script.readByte();
            protagonist.pose = script.readByte();
            protagonist.mood = script.readByte();
            actorAnimation = script.readByte();
            scroll = script.readShort();
            String line = Game.getString(script.readShort());
            int count = script.readByte();
            // choices stays null for a beat without a choice, and deltas is then empty.
            choices = count == 0 ? null : new String[count];
            deltas = new byte[count * 9];
            for (int i = 0; i < count; i++) {
                choices[i] = Game.getString(script.readShort());
                for (int j = 0; j < 9; j++) {
                    deltas[i * 9 + j] = script.readByte();
                }
            }
            placeCast();
            box.setText(line);
            return;
        }
        Game.Instance.fadeMode = 1;
        Game.Instance.fadeValue = -1;
    }

    /**
     * Gives every character of the beat a sprite set up for its line and frees the others. The
     * one who talks goes first, because applySpriteState on a silent 3088 or 3089 clears
     * activeCharacter.
     */
    private void placeCast() {
        for (int i = 0; i < resources.length; i++) {
            // Only characters among speaker, npc1 and npc2 keep their sprites.
            if (resources[i] != null && i != speaker && i != npc1 && i != npc2) {
                removeCharacter(i);
            }
        }
        // This is kept in a local because adding a silent 3088 or 3089 can clear activeCharacter.
        int active = activeCharacter;
        if (active != -1) {
            addCharacter(active);
        }
        // The active character was just added, and adding it again would replace its fresh sprite.
        if (speaker != -1 && speaker != active) {
            addCharacter(speaker);
        }
        if (npc1 != -1 && npc1 != active) {
            addCharacter(npc1);
        }
        if (npc2 != -1 && npc2 != active) {
            addCharacter(npc2);
        }
    }

    /**
     * True when ending part plays: a part with a gallery page when both its result slots are set
     * (in a gallery replay only the chosen page's are), a part without one when flag 129 is set.
     */
    private boolean plays(int part) {
        int slot = parts[part * 2];
        if (slot == -1) {
            // A part without a gallery page depends on flag 129 alone.
            return Util.getBit(Game.Instance.flags, 129);
        }
        // Both results must be set, since 0 means not played.
        return sceneResults[slot] > 0 && sceneResults[parts[part * 2 + 1]] > 0;
    }

    /**
     * The variant 0..8 of ending part, paired from its two result slots as the gallery pairs them.
     */
    private int item(int part) {
        // For example, results 2 and 3 give (2 - 1) * 3 + 3 - 1 = 5. Both must be 1..3 for the
        // variant to fall in 0..8.
        return (sceneResults[parts[part * 2]] - 1) * 3 + sceneResults[parts[part * 2 + 1]] - 1;
    }

    /**
     * Fire (or the left soft key) pages the text, opens the beat's choice, picks an option or
     * moves on; up and down page or move the selection. Game keeps the pause keys.
     */
    public void update() {
        try {
            Game game = Game.Instance;
            game.updateFadeLevel();
            // Keys are ignored through any fade, not only the closing one.
            menuDisabled = game.fadeMode != -1;
            if (game.fadeMode == 1) {
                // the closing fade ends the scene once the screen is dark
                if (game.fadeValue >= 15) {
                    endScene();
                }
                return;
            }
            if (Stage.scrollX != scroll) {
                // The stage pans 4 pixels a frame towards the beat's scroll, so going from 0 to 12
                // takes 3 frames.
                Stage.scrollX += Stage.scrollX < scroll ? 4 : -4;
            }
            if (!menuDisabled) {
                // 8 and 16 are up and down, 64 is fire, and key code -6 is the left soft key.
                if (Input.pressedKey == 8) {
                    box.previous();
                } else if (Input.pressedKey == 16) {
                    box.next();
                } else if (Input.pressedKey == 64 || Input.keyCode == -6) {
                    if (choosing) {
                        for (int i = 0; i < 9; i++) {
                            // The chosen option's nine deltas are added to meters[0..8] in order.
                            meters[i] += deltas[box.selected * 9 + i];
                        }
                        // The meters are clamped before the outcome is picked, so the per-person
                        // results stay within 1..3.
                        refreshMeters();
                        // Scenes without an outcome slot keep meters[3] at the 1 the constructor
                        // set.
                        if (hasOutcome) {
                            evaluateOutcome();
                        }
                        nextBeat();
                    } else if (!box.isAtEnd()) {
                        box.next();
                    } else if (choices != null) {
                        choosing = true;
                        box.defaultIndex = 0;
                        box.setItems(choices);
                    } else {
                        nextBeat();
                    }
                }
            }
            Game.setCenterKey(game.fadeMode != -1 ? (byte) 0 : choosing ? (byte) 2 : box.isAtEnd() ? (byte) 1 : (byte) 3);
        } catch (Exception exception) {
            throw Util.wrap(exception, "Story.update()");
        }
    }

    public void draw() {
        try {
            Graphics graphics = Renderer.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, Game.ScreenWidth, Game.ScreenHeight);
            if (Stage.backdrop != null) {
                Renderer.drawImage(Stage.backdrop, -Stage.scrollX, -Stage.scrollY);
            }
            // speaker, npc1 and npc2 stand left to right on the text box, the two on the right facing
            // the speaker
            for (int i = 0; i < 3; i++) {
                int index = i == 0 ? speaker : i == 1 ? npc1 : npc2;
                if (index != -1) {
                    AnimatedSprite sprite = resources[index];
                    // Centres sit at 1/6, 3/6 and 5/6 of the width, e.g. 40, 120 and 200 on a
                    // 240-wide screen. Characters are off by scroll - scrollX until the pan ends.
                    int x = scroll + Game.ScreenWidth * (1 + 2 * i) / 6 - sprite.getWidth() / 2 - Stage.scrollX;
                    // Feet rest 2 pixels above the text box, whatever the sprite's height and
                    // offset.
                    int y = box.top - 2 - sprite.getOffsetY() - sprite.getHeight() - Stage.scrollY;
                    sprite.draw(x, y, i != 0, false);
                    if (Game.characterSprites[index] == 4112 && extras != null) {
                        for (int j = 0; j < extras.length; j++) {
                            // hotspot x in the high half, y in the low half
                            int spot = Game.getHotspotPosition(sprite, j);
                            // The shift keeps the sign of x and the short cast sign-extends y, so
                            // spots left of or above the sprite land correctly.
                            extras[j].draw(x + (spot >> 16), y + (short) spot, i != 0, false);
                        }
                    }
                }
            }
            // 0xFFFFCC is filled under the box before the box draws its text.
            graphics.setColor(16777164);
            graphics.fillRect(box.left, box.top, box.width, box.height);
            box.draw();
            if (Game.Instance.fadeValue > 0) {
                Game.drawStipple(Game.Instance.fadeValue, 0, Game.ScreenHeight);
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Story.draw()");
        }
    }

    /**
     * Stores the scene's results and opens what they unlock: the reached option of scenes 1..6 on
     * the scene select screen, and the gallery entry of every ending that plays. Then the scene is
     * finished.
     */
    public void endScene() {
        byte[] flags = Game.Instance.flags;
        for (int i = 0; i < 6; i++) {
            // Slot i takes meters[3 + i]: the scene result for slot 0, and the per-person results
            // for slots 1..5.
            if (slots[i] != -1) {
                sceneResults[slots[i]] = meters[3 + i];
            }
        }
        // Each scene gets three bits from bit 11. Scene slot 2 with result 3 sets bit 11 + 6 + 2 =
        // 19, and slots 0..5 cover bits 11..28.
        if (hasOutcome && slots[0] < 6) {
            Util.setBit(flags, 11 + 3 * slots[0] + meters[3] - 1, true);
        }
        for (int i = 0; i < parts.length / 2; i++) {
            // Each gallery part has nine bits starting at its offset, one per variant.
            if (parts[i * 2] != -1 && plays(i)) {
                Util.setBit(flags, Game.sceneFlagOffsets[i] + item(i), true);
            }
        }
        finished = true;
    }

    /**
     * Keeps the five per-person results of scenes 7 and 8 within 1..3.
     */
    public void refreshMeters() {
        for (int i = 4; i < 9; i++) {
            if (meters[i] < 1) {
                meters[i] = 1;
            } else if (meters[i] > 3) {
                meters[i] = 3;
            }
        }
    }

    /**
     * Sets meters[3] to the result whose meter is highest; a tie goes to the lower result.
     */
    public void evaluateOutcome() {
        meters[3] = 1;
        for (int i = 1; i < 3; i++) {
            // The comparison is strict, so meters 3, 5, 5 give result 2 and a tie stays with the
            // lower result.
            if (meters[i] > meters[meters[3] - 1]) {
                meters[3] = i + 1;
            }
        }
    }

    /**
     * Gives character index a new sprite on stage, set up by applySpriteState for the current line.
     * It is made before the old one goes, so their shared data stays loaded.
     */
    public void addCharacter(int index) {
        AnimatedSprite sprite = new AnimatedSprite(Game.characterSprites[index]);
        sprite.setAnimation(0, true, true);
        if (resources[index] != null) {
            removeCharacter(index);
        }
        Game.Instance.applySpriteState(sprite);
        resources[index] = sprite;
    }

    public void removeCharacter(int index) {
        // A sprite must be present at index.
        resources[index].dispose();
        resources[index] = null;
        // The extras belong to the 4112 sprite and are freed with it.
        if (Game.characterSprites[index] == 4112 && extras != null) {
            for (int i = 0; i < extras.length; i++) {
                extras[i].dispose();
            }
            extras = null;
        }
    }

    public void swapCharacter(int previous, int index) {
        removeCharacter(previous);
        addCharacter(index);
    }

    public void setCharacterAnimation(int index, int animation) {
        resources[index].setAnimation(animation, true, true);
    }

    /**
     * Frees the current story's sprites and backdrop. The story stays current, no longer loaded,
     * since applySpriteState can still read it; Game drops it on the main menu.
     */
    public static void unload() {
        Story story = current;
        // resources is null after a first unload, so a second call skips the sprites.
        if (story.resources != null) {
            for (int i = 0; i < story.resources.length; i++) {
                if (story.resources[i] != null) {
                    story.removeCharacter(i);
                }
            }
            story.resources = null;
        }
        // This also frees the backdrop and puts the scroll back to 0.
        Stage.init(true);
        story.loaded = false;
    }
}
