/*
 * Places a sprite on the map whose constructor-chosen state picks how it moves, animates and
 * draws. States 6 and 10 take their animation straight from animationSet and start active. States
 * 5, 7, 8 and 14 start inactive and fetch their animation through onHit, which update retries each
 * frame until it succeeds. update handles state 5, which idles in place or wanders near home, and
 * state 8, which walks to a goal; state 6 advances its own frames inside paint. Every kind draws
 * through drawAnimation, which reads the animData row chosen by phase and frame3, the fields that
 * step, changeDirection, setPhase and advanceFrame share.
 */
package unnamed;

public final class MapActor extends Sprite {
    /**
     * Text colours for name tags, indexed by the effectFlags kind in drawNameTag; it runs parallel
     * to labelTexts, and both hold 11 entries.
     */
    private static int[] labelColors = {
            16777215, 7602024, 61183, 12345343, 16746752,
            16746752, 16777215, 7602024, 12345343, 16746752, 61183
    };
    /**
     * Suffix appended after the level in the name tag, parallel to labelColors; kinds 0 and 6 add
     * nothing.
     */
    private static String[] labelTexts = {
            "", "精英", "头目", "BOSS", "BOSS",
            "BOSS", "", "精英", "BOSS", "BOSS", "头目"
    };
    /**
     * Movement mode from setPosition: 0 or 1 animate in place in update, and larger values wander
     * around home.
     */
    private int state2;
    short level;
    /**
     * Home point for the 48-pixel leash in isFarFrom; setPosition writes it together with the
     * position.
     */
    short homeX;
    short homeY;
    /**
     * Index into stage.units for state-6 effects that follow a unit; paint checks its range before
     * use.
     */
    public short targetIndex;
    /**
     * Row of animData.linkTable in use; arriving at a state-8 goal selects 1, and any step or turn
     * while in 1 returns to 0.
     */
    int phase;
    /**
     * Frame index within the current phase; advanceFrame wraps it modulo frameCount and setPhase
     * zeroes it.
     */
    int frame3;
    /**
     * Shared step counter: frames only advance on even values, so movement animates at half the
     * step rate, and state 5 rerolls its heading when it is a multiple of 16.
     */
    private int tick = 0;
    boolean facingLeft = false;
    private boolean moving = true;
    /**
     * Animation id, used as the key for animationSet and buffSlotB; paint also tests it to spot
     * effects that follow a unit or play once.
     */
    int spriteId2;
    /**
     * Image id: states 5, 7, 8 and 14 draw from buffSlotA with it, and all other states use
     * tileArchive entry graphicId.
     */
    private int graphicId;
    /**
     * Stays null until loaded; frameCount treats null as zero frames, but currentFrame, isLooping
     * and getAnimationType need it set.
     */
    private TileData animData;

    public MapActor(GameState scene, short spriteId, int index, byte state) {
        super(scene, spriteId);
        step = 3;
        this.state = state;
        // The index is kept in timer and reused as a per-state table key: a pet slot for states 5,
        // 8 and 14, a piece type for state 7, and an effect variant for states 6 and 10.
        this.timer = index;
        switch (this.state) {
            case 10:
                switch (index) {
                    case 0:
                        spriteId2 = 31;
                        graphicId = 23;
                        animData = stage.manager.animationSet[31];
                        active = true;
                        break;
                }
                break;
            case 5:
                spriteId2 = stage.manager.petAnimIds[this.timer];
                graphicId = stage.manager.petImageIds[this.timer];
                active = false;
                onHit();
                break;
            case 6:
                switch (index) {
                    case 0:
                        spriteId2 = 22;
                        graphicId = 14;
                        animData = stage.manager.animationSet[22];
                        break;
                    case 1:
                    case 6:
                    case 7:
                    case 8:
                        spriteId2 = 21;
                        graphicId = 13;
                        animData = stage.manager.animationSet[21];
                        break;
                    case 3:
                        spriteId2 = 82;
                        graphicId = 74;
                        animData = stage.manager.animationSet[82];
                        break;
                    case 4:
                        spriteId2 = 88;
                        graphicId = 80;
                        animData = stage.manager.animationSet[88];
                        break;
                    case 5:
                        spriteId2 = 61;
                        graphicId = 53;
                        animData = stage.manager.animationSet[61];
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        // Indices 9 to 13 map linearly: 9 gives animation 16 and image 8, and 13
                        // gives 20 and 12.
                        spriteId2 = index + 16 - 9;
                        graphicId = index + 8 - 9;
                        animData = stage.manager.animationSet[spriteId2];
                        break;
                }
                active = true;
                break;
            case 14:
                spriteId2 = stage.manager.petAnimIds[this.timer];
                graphicId = stage.manager.petImageIds[this.timer];
                active = false;
                onHit();
                break;
            case 7:
                // The piece type is set to the index first, so param 0x1c is then read once as a
                // short for the animation id and once as an unsigned byte (0 to 255) for the image
                // id.
                Piece.EMPTY.setType(this.timer, 0);
                spriteId2 = Piece.EMPTY.getShortParam(0x1c, (short) 0);
                graphicId = Piece.EMPTY.getByteParam(0x1c, (byte) 0) & 0xff;
                active = false;
                onHit();
                break;
            case 8:
                spriteId2 = stage.manager.petAnimIds[this.timer];
                graphicId = stage.manager.petImageIds[this.timer];
                active = false;
                onHit();
                break;
        }
    }

    @Override
    public void update() {
        // An inactive actor keeps asking onHit for its animation, so it comes alive on the first
        // update after buffSlotB holds the data.
        if (!active) {
            onHit();
            return;
        }
        switch (this.state) {
            case 5:
                // Modes 0 and 1 stay in place and advance one frame on every second update.
                if (state2 <= 1) {
                    tick++;
                    if (tick % 2 == 0) {
                        advanceFrame();
                        return;
                    }
                } else {
                    short startX = this.posX;
                    short startY = this.posY;

                    // The leash is tested before stepping, so the actor never moves to 48 or more
                    // from home; when the step would, it only picks a new heading.
                    if (!isFarFrom(this.alpha)) {
                        // tick is read before step increments it, so while the actor roams freely
                        // the heading is rerolled every 16th step.
                        if (tick % 16 == 0) {
                            alpha = (byte) GameView.randomRange(0, 3);
                        }
                        this.step(alpha);
                        // resolveActorMove may undo the step. If the position is unchanged
                        // afterwards, a fresh heading keeps the actor from pushing into the same
                        // obstacle.
                        stage.resolveActorMove(this, startX, startY);
                        if (startX == posX && startY == posY) {
                            alpha = (byte) GameView.randomRange(0, 3);
                            return;
                        } else {
                            return;
                        }
                    }

                    alpha = (byte) GameView.randomRange(0, 3);
                    return;
                }
                break;
            case 8:
                // Arrival switches to phase 1 and restarts its frames; the next step or turn
                // returns to phase 0.
                if (posX == goalX && posY == goalY) {
                    setPhase(1);
                    return;
                }
                try {
                    // A stored path is followed first; when stepAlongPath reports false the path
                    // is dropped, so the next update falls back to moveTowards.
                    if (pathLength > 0) {
                        if (!stage.stepAlongPath(this)) {
                            pathLength = 0;
                        }
                        return;
                    }
                    stage.moveTowards(this, posX, posY, goalX, goalY);
                    return;
                } catch (Exception exception) {
                    posX = goalX;
                    posY = goalY;
                }
                break;
        }
    }

    /**
     * Moves 4 pixels: 0 is up, 1 right, 2 down and 3 left. Any step leaves phase 1, and only the
     * horizontal directions change facing; other values only bump tick.
     */
    public void step(int direction) {
        tick++;
        switch (direction) {
            case 1: {
                posX += 4;
                facingLeft = false;
                if (phase == 1) {
                    this.setPhase(0);
                }

                if (tick % 2 == 0)
                    this.advanceFrame();

                return;
            }
            case 0: {
                posY -= 4;
                if (phase == 1) {
                    this.setPhase(0);
                }

                if (tick % 2 == 0)
                    this.advanceFrame();

                return;
            }
            case 3: {
                posX -= 4;
                facingLeft = true;
                if (this.phase == 1) {
                    this.setPhase(0);
                }

                if (tick % 2 == 0) {
                    this.advanceFrame();
                }

                return;
            }
            case 2: {
                posY += 4;
                if (phase == 1) {
                    this.setPhase(0);
                }

                if (tick % 2 == 0) {
                    this.advanceFrame();
                }

                return;
            }
        }
    }

    @Override
    public void onMove(int dx, int dy) {
        posX += dx;
        posY += dy;
        // Horizontal motion overrides vertical: dx -2, dy 3 gives 3 (left), and dx 0, dy 3 gives
        // 2. A zero move neither turns nor counts a tick.
        int turn = dx == 0 && dy > 0 ? 2 : 0;
        if (dx == 0 && dy < 0)
            turn = 0;
        if (dx < 0)
            turn = 3;
        if (dx > 0)
            turn = 1;
        if (dx != 0 || dy != 0) {
            this.changeDirection(turn);
            ++this.tick;
        }
    }

    /**
     * Home is reset along with the position, so the wander leash is measured from this point; mode
     * 1 also enters phase 1 straight away.
     */
    public void setPosition(int x, int y, int moveMode) {
        posX = (short) x;
        posY = (short) y;
        homeX = (short) x;
        homeY = (short) y;
        this.state2 = moveMode;
        if (state2 == 1) {
            this.setPhase(state2);
        }

    }

    @Override
    public void paint(Renderer renderer, int offsetX, int offsetY) {
        // While the animation is not loaded, states 5, 7 and 14 draw archive entry 10, 8 pixels
        // lower, and the other states draw nothing.
        if (!active) {
            switch (this.state) {
                case 5:
                case 7:
                case 14:
                    GameView.graphics.drawSprite(stage.mainArchive.getEntry(10), posX + offsetX, posY + offsetY + 8, 0x21);
                    break;
            }
            return;
        }

        int flip = 0;
        if (facingLeft) {
            flip = 2;
        }

        switch (this.state) {
            case 8:
                // Another pet's follower is drawn only while optionToggle is set; the one whose
                // timer matches the player pet's childId is always drawn.
                if (!this.stage.optionToggle && this.timer != this.stage.playerPet.childId)
                    return;
                this.drawAnimation(renderer, this.posX + offsetX, this.posY + offsetY, flip);
                break;
            case 7:
                this.drawAnimation(renderer, this.posX + offsetX, this.posY + offsetY, flip);
                break;
            case 5:
                this.drawAnimation(renderer, this.posX + offsetX, this.posY + offsetY, flip);
                // The name tag is left out in scene 4.
                if (this.stage.sceneId != 4) {
                    this.drawNameTag(renderer, offsetX, offsetY);
                }
                break;
            case 10:
                this.drawAnimation(renderer, this.posX + offsetX, this.posY + offsetY, flip);
                break;
            case 6: {
                // These effects follow a unit: they take its position and disappear once its slot is
                // freed (state 0).
                if ((this.spriteId2 == 22 || this.spriteId2 == 82 || this.spriteId2 == 88)
                        && this.targetIndex >= 0 && this.targetIndex < this.stage.units.length) {
                    if (this.stage.units[this.targetIndex].state == 0) {
                        this.reset();
                        return;
                    }
                    this.posX = this.stage.units[this.targetIndex].posX;
                    this.posY = this.stage.units[this.targetIndex].posY;
                }
                this.drawAnimation(renderer, this.posX + offsetX, this.posY + offsetY, flip);
                // Only paint advances state-6 frames. Ids 22, 82, 88 and 61 play once: they reset
                // as soon as advanceFrame reports the last frame.
                ++this.tick;
                if (this.tick % 2 == 0 && this.advanceFrame() && (this.spriteId2 == 22 || this.spriteId2 == 82 || this.spriteId2 == 88 || this.spriteId2 == 61)) {
                    this.reset();
                }
                break;
            }
            // A visible state 11 falls through to the state-14 draw.
            case 11:
                if (!visible) {
                    return;
                }
            case 14:
                this.drawAnimation(renderer, this.posX + offsetX, this.posY + offsetY, flip);
                break;
        }
    }

    /**
     * Draws the current frame as parts: stripTable[frame][1] gives the part count, and each part
     * is four ints from column 8 on (pointTable index, x and y offsets from the anchor,
     * transform). pointTable holds each part's source rectangle.
     */
    public void drawAnimation(Renderer renderer, int originX, int originY, int flip) {
        if (!active) {
            return;
        }

        Bitmapper actionAnimImage = stage.manager.buffSlotA.getOrLoad(this.graphicId, IndexedCache.defaultValue);
        // State 6 goes on even without a buffSlotA image, because it draws from tileArchive.
        if (actionAnimImage == IndexedCache.defaultValue && state != 6) {
            return;
        }
        if (!moving) {
            return;
        }
        // restore the renderer's default state before drawing the frame
        renderer.resetClip();
        renderer.resetOrigin();
        renderer.resetColor();
        renderer.resetAlpha();

        int drawType = getAnimationType();

        // A flip toggles the draw type: 0 becomes 2 (mirrored), and any other type becomes 0, so
        // flipping an already mirrored animation draws it unmirrored.
        if (flip != 0) {
            if (drawType == 0)
                drawType = 2;
            else
                drawType = 0;
        }

        // Type 0 places each part at its stored offset with its own transform.
        if (drawType == 0) {
            int frame = currentFrame();
            int partCount = animData.stripTable[frame][1];
            int part = 0;
            for (int column = 8; part < partCount; column += 4) {
                int idx = animData.stripTable[frame][column + 0];
                int x = animData.stripTable[frame][column + 1] + originX;
                int y = animData.stripTable[frame][column + 2] + originY;
                int transform = animData.stripTable[frame][column + 3];
                int left = this.animData.pointTable[idx][0];
                int top = this.animData.pointTable[idx][1];
                int w = this.animData.pointTable[idx][2];
                int h = this.animData.pointTable[idx][3];
                switch (this.state) {
                    case 5:
                    case 7:
                    case 8:
                    case 14:
                        // Anchor 20 is passed for every part; the image source depends on state,
                        // as with graphicId.
                        TileData.drawTransformed(renderer, actionAnimImage, left,
                                top, w, h, transform, x, y, 20);
                        break;
                    default:
                        TileData.drawTransformed(renderer, stage.tileArchive.getEntry(graphicId + 0),
                                left, top, w, h, transform, x, y, 20);
                        break;
                }
                part++;
            }

        } else {
            int frame = currentFrame();
            int partCount = animData.stripTable[frame][1];
            int part = 0;
            for (int column = 8; part < partCount; column += 4) {
                int idx = animData.stripTable[frame][column + 0];
                int x = animData.stripTable[frame][column + 1] + originX;
                int y = animData.stripTable[frame][column + 2] + originY;
                int transform = animData.stripTable[frame][column + 3];
                int left = this.animData.pointTable[idx][0];
                int top = this.animData.pointTable[idx][1];
                int w = this.animData.pointTable[idx][2];
                int h = this.animData.pointTable[idx][3];
                // Each part is mirrored about the anchor (originX, originY). Example: anchor x 100, part x
                // 110, width 16 gives anchorDx -10, and type 2 yields x = 100 - 26 = 74, so span
                // 110..126 becomes 74..90. Types 4 to 7 also swap axes.
                int anchorDx = originX - x;
                int anchorDy = originY - y;
                // The part's own transform is combined with the draw type through transformTable,
                // so the pixels turn the same way as the placement.
                int partTransform = TileData.transformTable[transform][drawType];
                switch (drawType) {
                    case 2:
                        x = originX - (w - anchorDx);
                        break;
                    case 1:
                        // Vertical mirror: anchor y 100, part y 104 and height 10 give anchorDy -4
                        // and y = 100 - 14 = 86, so rows 104..114 become 86..96.
                        y = originY - (h - anchorDy);
                        break;
                    case 3:
                        y = originY - (h - anchorDy);
                        x = originX - (w - anchorDx);
                        break;
                    case 6:
                        y = originY - (w - anchorDx);
                        x = originX - anchorDy;
                        break;
                    // Type 4 transposes without mirroring: the part's y offset becomes its x
                    // offset and its x offset becomes its y offset.
                    case 4:
                        y = originY - anchorDx;
                        x = originX - anchorDy;
                        break;
                    case 7:
                        y = originY - (w - anchorDx);
                        x = originX - (h - anchorDy);
                        break;
                    case 5:
                        y = originY - anchorDx;
                        x = originX - (h - anchorDy);
                        break;
                }

                switch (this.state) {
                    case 8:
                    case 5:
                    case 14:
                    case 7:
                        TileData.drawTransformed(renderer, actionAnimImage, left,
                                top, w, h, partTransform, x, y, 20);
                        break;
                    default:
                        TileData.drawTransformed(renderer, stage.tileArchive.getEntry(graphicId + 0),
                                left, top, w, h, partTransform, x, y, 20);
                        break;
                }
                part++;
            }

        }
    }

    @Override
    protected void onHit() {
        // The actor is active only when buffSlotB already holds the animation for spriteId2; the
        // constructor and every inactive update call this.
        animData = (TileData) stage.manager.buffSlotB.get(spriteId2);
        active = animData != null;
        return;
    }

    /**
     * Only directions 1 and 3 set facing, so vertical turns keep the last horizontal facing; every
     * turn leaves phase 1.
     */
    public void changeDirection(int direction) {
        switch (direction) {
            case 3:
                facingLeft = true;
                if (phase == 1) {
                    this.setPhase(0);
                }
                break;
            case 1:
                facingLeft = false;
                if (phase == 1) {
                    this.setPhase(0);
                }
                break;
            case 0:
            case 2:
                if (phase == 1) {
                    this.setPhase(0);
                }
                break;
        }

        if (tick % 2 == 0) {
            this.advanceFrame();
        }
    }

    public void drawNameTag(Renderer renderer, int offsetX, int offsetY) {
        // The tag is drawn only while guild-panel flag 4 is clear.
        if (stage.manager.guildPanel.isFlagClear(4)) {
            int outlineColor = 0;

            // The pet slot's effect kind picks both the colour and the suffix; level 12 with kind
            // 0 reads "(12)".
            byte kind = stage.manager.effectFlags[this.timer];
            int color = labelColors[kind];
            String label = "(" + (int) this.level + labelTexts[kind] + ")";
            int nameWidth = GameView.font.measureText(GameMain.petNames[this.timer]);
            // The name is centred on posX, and the level label starts at the name's right edge;
            // both sit 2 pixels below posY.
            GameMain.drawOutlinedText(renderer, GameMain.petNames[this.timer], posX + offsetX - (nameWidth >> 1),
                    posY + 2 + offsetY, color, outlineColor, 20);
            // The label colour comes from comparing the player pet's level with this actor's
            // level.
            int levelColor = stage.playerPet.levelColor(stage.playerPet.level, this.level);
            GameMain.drawOutlinedText(renderer, label, posX + offsetX + (nameWidth >> 1),
                    posY + 2 + offsetY, levelColor, outlineColor, 20);
        }
    }

    @Override
    public void reset() {
        // Clearing the phase, frame and animation makes frameCount 0, so advanceFrame stays false
        // until a new animation is loaded.
        super.reset();
        phase = 0;
        frame3 = 0;
        animData = null;
    }

    // true when a 4px step in the given direction would end 48 or more (Manhattan) from home
    public boolean isFarFrom(int direction) {
        // Step deltas decoded from stepCode: 0 gives y-4, 2 gives y+4, 3 gives x-4, 1 gives x+4, and any
        // other value acts as 0. Example: home (100,100), position (100,56), direction 0 lands at
        // y 52, which is 48 away, so the result is true.
        int x = this.posX;
        int y = this.posY;
        int stepCode = 0;
        if (direction == 0) {
            stepCode = 2;
        } else if (direction == 2) {
            stepCode = 8;
        } else if (direction == 3) {
            stepCode = 4;
        } else if (direction == 1) {
            stepCode = 6;
        } else {
            stepCode = 2;
        }

        // Bit 4 of stepCode selects horizontal and bit 2 selects direction. Code 6 gives ySign -1,
        // vertical 0 and dx 4 * (2 - 1) = +4; code 4 gives dx 4 * (0 - 1) = -4.
        int ySign = 1 - (stepCode & 2);
        int vertical = (4 - (stepCode & 4)) >> 2;
        int stepSize = 4;
        int newY = y + ySign * vertical * stepSize;
        int dx = ((stepCode & 4) >> 2) * stepSize;
        dx *= (stepCode & 2) - 1;

        int newX = x + dx;
        // 48 pixels is twelve 4-pixel steps of combined x and y distance from home.
        if (Math.abs(newX - this.homeX) + Math.abs(newY - this.homeY) >= 48) {
            return true;
        } else {
            return false;
        }
    }

    public int getFrame() {
        return frame3;
    }

    public int getTick() {
        return tick;
    }

    // true while the last frame of the current phase is shown
    public boolean isFinished() {
        return frame3 == frameCount() - 1;
    }

    public void setPhase(int newPhase) {
        phase = newPhase;
        frame3 = 0;
    }

    /**
     * Returns true on the step that lands on the last frame: with 4 frames, 2 to 3 gives true and
     * 3 to 0 gives false. Zero frames return early, which avoids a modulo by zero.
     */
    public boolean advanceFrame() {
        boolean atLastFrame = false;
        if (frameCount() == 0) {
            return false;
        }
        frame3++;
        frame3 %= frameCount();
        if (frame3 == frameCount() - 1) {
            atLastFrame = true;
        }
        return atLastFrame;
    }

    public int currentFrame() {
        if (isLooping()) {
            // Looping phases store their frame numbers at stride 2 from column 4 and others at
            // stride 1, so frame3 2 reads column 8 or column 6.
            return animData.linkTable[phase][4 + frame3 * 2];
        } else {
            return animData.linkTable[phase][4 + frame3];
        }
    }

    public int frameCount() {
        return animData == null ? 0 : animData.linkTable[phase][1];
    }

    public int animationLength() {
        return animData != null ? animData.getLinkCount() : 0;
    }

    public boolean isLooping() {
        return animData.linkTable[phase][2] == 1;
    }

    public int getAnimationType() {
        // Column 3 holds the draw type that drawAnimation turns into a mirror or rotation.
        return animData.linkTable[phase][3];
    }

    @Override
    public int getMoveSpeed() {
        return moveSpeed;
    }
}
