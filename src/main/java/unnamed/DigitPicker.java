package unnamed;

/**
 * Numeric picker widget drawing each digit separately.
 * <p>Renders a horizontal row of digits, each 20px wide, with the currently selected
 * digit highlighted while editing. Codes 19 and 20 change the selected digit's
 * place value, clamped to the range given by attrs 116 and 180. Layout width is computed
 * from the number of digits of the maximum value.
 */
public final class DigitPicker extends Widget {
    /**
     * Index of the selected digit (0 = least significant).
     * For a 3-digit number "042", index 0 is the "2" (ones place), index 1 is the "4", etc.
     */
    private byte digitIndex;
    /**
     * Number of digits of the maximum value (attr 180).
     * Used to calculate widget width and loop bounds for rendering.
     */
    private byte digitCount;

    /**
     * Constructs a DigitPicker widget bound to the given stat.
     *
     * @param stat the stat this widget manages
     */
    public DigitPicker(Stat stat) {
        // Passes 5 as the widget kind to the base class; the other widgets here pass their own
        // kind the same way.
        super((byte) 5, stat);
    }

    /**
     * Computes 10^digits.
     * Used to determine the place value of each digit within the number.
     * Example: pow10(2) returns 100.
     */
    private int pow10(int digits) {
        int result = 1;
        for (; digits > 0; digits--) {
            result *= 10;
        }
        return result;
    }

    /**
     * Draws each digit separately at 20px intervals. While editing, the selected digit
     * gets a colored background and is drawn again in the cursor color.
     * Example: value 42 with 2 digits draws "4" then "2" side by side.
     */
    @Override
    public void draw(Renderer renderer) {
        int value = readValue(244);        // 0xF4 = attribute ID for the stat's current value

        int colorBase = readColor(340);    // 0x154 = base digit color (when not selected)
        int colorSelected = readColor(404);// 0x194 = selected digit background color
        if (state == 3) {   // only highlight when actively editing this widget
            renderer.setColor(colorSelected);
            // Digits are drawn most significant first, so place index i sits in cell digitCount -
            // i - 1. Example: digitCount 3, digitIndex 0 puts the highlight at x = 40.
            renderer.fillRect((digitCount - digitIndex - 1) * 20, 0, 20, sizeH);
        }
        String text = "" + value;
        int colorCursor = readColor(468);  // 0x1D4 = cursor (editing) color
        renderer.setColor(colorBase);
        int digit = digitCount - 1;
        int x = 10;   // start 10px from left edge, centered in the 20px-wide cell
        while (digit >= 0) {
            // A value shorter than digitCount is padded on the left. Example: value 7 with
            // digitCount 3 draws "007".
            if (text.length() <= digit) {
                renderer.drawChar('0', x, 0, 17);   // pad missing leading digits with '0'
            } else {
                // Counts from the right end of the text. Example: "42" with digit 1 reads
                // charAt(0), the '4'.
                renderer.drawChar(text.charAt(text.length() - digit - 1), x, 0, 17);
            }
            x += 20;
            digit--;
        }
        if (state == 3) {
            renderer.setColor(colorCursor);
            // Redraws the selected digit over the highlight. Example: value 42, digitIndex 1,
            // digitCount 2 gives 42 / 10 % 10 = 4, drawn at x = 10.
            renderer.drawChar((char) (value / pow10(digitIndex) % 10 +
                '0'), (digitCount - digitIndex - 1) * 20 + 10, 0, 17);
        }
    }

    /**
     * Recalculates width from the digit count of the maximum value (digitCount × 20) and sets
     * height to 24px; posX/posY add the margins from attr.
     * Example: 3-digit number → sizeW = 3*20 = 60px.
     */
    @Override
    protected void onLayout(boolean fromParent, short fixedW, short fixedH) {
        if (fromParent) {
            // The width follows the decimal length of the maximum in attr 180. Example: a maximum
            // of 250 gives 3 digits and sizeW 60.
            digitCount = (byte) ("" + readValue(180)).length();
            sizeW = digitCount * 20;
            sizeH = 24;
            posX = sizeW + ListWidget.extractBitsPair(attr, 0, 4, 15);
            posY = sizeH + ListWidget.extractBitsPair(attr, 1, 4, 15);
        }
    }

    /**
     * Handles a drop by checking if the source matches the increment or decrement
     * button. Increment increases the selected digit's value; decrement
     * decreases it. Switches focus of the owning view to this widget and deactivates it.
     */
    @Override
    protected boolean onDrop(Widget source, byte dropType) {
        if (dropType == 1) {
            if (source.spec == readValue(305)) {   // 0x131 = attr ID containing the increment button widget ID
                // A drop on the linked button runs the same path as action code 19, after this
                // widget takes focus.
                getCell().owner.focusedCell = this;
                onSelect(19);
                deactivate();
                return true;
            } else if (source.spec == readValue(321)) {    // 0x141 = attr ID containing the decrement button widget ID
                getCell().owner.focusedCell = this;
                onSelect(20);
                deactivate();
                return true;
            }
        }
        return false;
    }

    /** Returns the current numeric value (attr 0xF4) of the digit picker. */
    @Override
    public int getIndex() {
        return readValue(244);
    }

    /** Deactivates the widget and computes which digit was clicked based on x position.
     * Digit width is 20px, so dividing by 20 gives the digit index within the visible row. */
    @Override
    protected void onEvent(int x) {
        deactivate();
        // Cells are counted from the right edge, so the result is a place index. Example: sizeW 60
        // and x 45 give 0 (ones), and x 5 gives 2 (hundreds).
        digitIndex = (byte) ((sizeW - 1 - x) / 20);
    }

    /**
     * Handles digit navigation and increment/decrement using place-value logic:
     * <ul>
     *   <li>4: activate when in state 3</li>
     *   <li>19: replace the selected digit with GameView.nextIndex(digit, 10, true), then clamp
     *       with GameView.clamp:
     *       new = current - currentDigit*place + nextIndex(digit,10,true)*place.</li>
     *   <li>20: the same with GameView.prevIndex</li>
     *   <li>21 / 22: select a more / less significant digit</li>
     *   <li>23: switch between activate and deactivate</li>
     * </ul>
     *
     * @param code the action code
     */
    @Override
    public void onSelect(int code) {
        switch (code) {
            case 4:
                if (state == 3) {
                    activate();
                }
                break;
            case 19: {
                int place = pow10(digitIndex);
                int current = readValue(244);
                int digit = current / place % 10;
                // Swaps only the selected digit and keeps the others. Example: current 42 with
                // place 1 removes the 2; if nextIndex returns 3, the result is 43. It is then
                // clamped between attr 116 and attr 180.
                writeValue(244, GameView.clamp(current + place * GameView.nextIndex(digit, 10, true) - digit * place,
                        readValue(116), readValue(180)));
                parent.context.owner.layoutDirty = false;
                notifyState((byte) 2);
                break;
            }
            case 20: {
                int place = pow10(digitIndex);
                int current = readValue(244);
                int digit = current / place % 10;
                writeValue(244, GameView.clamp(current + place * GameView.prevIndex(digit, 10, true) - digit * place,
                        readValue(116), readValue(180)));
                parent.context.owner.layoutDirty = false;
                notifyState((byte) 2);
                break;
            }
            case 21:
                // Select the next more significant digit
                if (digitIndex + 1 < digitCount) {
                    digitIndex++;
                }
                break;
            case 22:
                if (digitIndex > 0) {
                    digitIndex--;
                }
                break;
            case 23:
                if (state == 2) {
                    deactivate();
                } else {
                    activate();
                }
                break;
        }
    }

    /**
     * While activated, sets the navigation modes of the current view; otherwise
     * falls back to the default behaviour.
     */
    @Override
    protected void resetFocus() {
        if (state == 3) {
            parent.context.owner.modeThree = 1;
            parent.context.owner.modeOne = 13;
            parent.context.owner.modeTwo = 13;
        } else {
            super.resetFocus();
        }
    }
}
