/*
 * Draws one floating number or label over a fight-scene unit. setup prepares a number: it picks
 * animation data, stores the value and shifts the start position by offset, while start prepares a
 * label animation instead. Each update call sends blendMode 4, 7, 8 and 9 to drawDigits and 5 and
 * 6 to drawLabel, and does nothing while width is 0 or 3. Both drawing paths count calls in frame2
 * and end with reset, whose zero width stops any later drawing.
 */
package unnamed;

/**
 * A floating damage number or label drawn above an actor. toSlot is the index into host.actors.
 */
public final class DamageNumber extends SpriteAnimator {
    private int frame2 = 0;
    int fromSlot = 0;
    int toSlot = 0;
    int value = 0;
    private int scale = 0;
    int offset = 0;
    int period = 2;
    /**
     * Upward lift for each drawn digit frame, indexed by frame2 − offset·2 from 0 to 7; it climbs
     * to 24 by the fourth frame and then holds.
     */
    private int[] frameOffsets;

    public DamageNumber(FightScene fight) {
        super(fight);
        int[] initial = {0, 0, 0, 0, 0, 0, 0, 0};
        frameOffsets = new int[]{0, 4, 22, 24, 24, 24, 24, 24};
        this.mirrored = true;
    }

    /**
     * The animation index works out to image + 8, so image 24 uses animationSet[32]; the value
     * returned is the frame count less 3.
     */
    public int start(int image, int fromSlot, int toSlot, int screenX, int screenY) {
        frame = 0;
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;
        blendMode = 5;
        baseImage = image;
        data = host.manager.animationSet[baseImage - 24 + 32];
        int frames = getFrameCount() - 3;
        this.screenX = screenX;
        this.screenY = screenY;
        timer = 40;
        frame2 = 0;
        return frames;
    }

    public void reset() {
        data = null;
        width = 0;
    }

    public void setup(int value, int fromSlot, int toSlot, int screenX, int baseY, int offset, int scale, byte blendMode) {
        this.value = value;
        this.fromSlot = fromSlot;
        this.toSlot = toSlot;
        this.blendMode = blendMode;
        baseImage = scale + 15;
        // Works out to index scale + 23, since baseImage is scale + 15; scale 0 gives
        // animationSet[23].
        data = host.manager.animationSet[baseImage - 15 + 23];
        this.screenX = screenX;
        screenY = baseY + 1;
        timer = 20;
        frame2 = 0;
        // Numbers whose fromSlot is below 10 use alpha 0 and shift screenX right by offset·3. Others
        // shift it left. screenY drops by offset·3 either way. For example, offset 2 changes
        // screenX by 6 and screenY by −6.
        alpha = (byte) (fromSlot < 10 ? 0 : 1);
        if (alpha == 0) {
            this.screenX += offset * 3;
            screenY -= offset * 3;
        } else {
            this.screenX -= offset * 3;
            screenY -= offset * 3;
        }
        this.offset = offset;
        this.scale = scale;
    }

    public void update(Renderer renderer) {
        if (width != 0 && width != 3) {
            switch (blendMode) {
                case 4:
                case 7:
                case 8:
                case 9:
                    drawDigits(renderer);
                    break;
                case 5:
                case 6:
                    drawLabel(renderer);
            }
        }
    }

    /**
     * Draws only a single digit from 0 to 9, only for number types 4, 7, 8 and 9, and only while
     * width is nonzero; any other call draws nothing.
     */
    public void showDigit(Renderer renderer, int digit, int x, int y) {
        if (digit >= 0 && digit <= 9 && (blendMode == 4 || blendMode == 7 || blendMode == 8 || blendMode == 9) && width != 0) {
            setFrame(digit);
            draw(renderer, x, y, false);
        }
    }

    public void drawDigits(Renderer renderer) {
        int xStep;
        // The first offset·2 calls only count, which staggers numbers by offset: with offset 1,
        // calls one and two draw nothing, calls three to ten draw with lifts frameOffsets[0] to
        // [7], and then reset runs.
        if (frame2 < offset * 2) {
            ++frame2;
        } else {
            // A negative value's '-' becomes a digit of −3, which showDigit skips.
            int length = ("" + value).length();
            int yOffset;

            if (alpha == 0) {
                yOffset = frameOffsets[frame2 - offset * 2];
                xStep = -10;
            } else {
                yOffset = frameOffsets[frame2 - offset * 2];
                xStep = 10;
            }
            int baseX = host.units[toSlot].screenX;
            int baseY = host.units[toSlot].screenY;
            // Digits are placed from the target unit's position in host.units, not from screenX,
            // and for toSlot below 5 they start 20 further left.
            int x = baseX + (toSlot < 5 ? -20 : 0);
            for (int k = 0; k < length; ++k) {
                showDigit(renderer, ("" + value).charAt(k) - 48, x + xStep, baseY - timer - yOffset);
                // Digits sit 14 apart for scale 0 and 10 apart for any other scale.
                x += scale == 0 ? 14 : 10;
            }
            ++frame2;
            if (frame2 - offset * 2 >= 8) {
                reset();
            }
        }
    }

    public void drawLabel(Renderer renderer) {
        if (blendMode != 6) {
            draw(renderer, host.units[toSlot].screenX, host.units[toSlot].screenY, false);
        } else {
            // Label type 6 starts 40 above the unit and rises 10 per call for two calls, then
            // stays 60 above.
            draw(renderer, host.units[toSlot].screenX, host.units[toSlot].screenY - 40 - (frame2 < 2 ? frame2 * 10 : 20), false);
        }
        ++frame2;
        // nextFrame runs only on every period-th call, so with period 2 the sprite advances every
        // other call; reset runs once it returns true.
        if (frame2 % period == 0 && nextFrame()) {
            reset();
        }
    }
}
