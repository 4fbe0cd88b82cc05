package unnamed;

/**
 * Option selector widget — displays one option from a delimited string at a time, with
 * arrow navigation to cycle through the options. The options are split from the widget
 * text on the separator character in attr 0x71.
 */
public final class OptionSelector extends Widget {
    /**
     * Parsed array of option label strings, split from the widget text.
     * Each element is one option's display text, accessed by the currently selected
     * index (attr 305) for rendering.
     */
    private String[] options;

    /**
     * Constructs an OptionSelector widget bound to the given stat.
     *
     * @param stat the stat this widget manages
     */
    public OptionSelector(Stat stat) {
        super((byte) 6, stat);
    }

    /**
     * Draws the selected option: when an outline color (attr 0xE4) and outline counts
     * (attr 0x121) are set, copies of the label are drawn around it first; then the label
     * is drawn in the text color (attr 0xA4).
     */
    @Override
    public void draw(Renderer renderer) {
        int colorA = readColor(164); // 0xA4 = text color attribute ID
        int colorB = readColor(228); // 0xE4 = outline color attribute ID
        // 0x121 = packed outline counts
        int value = readValue(289);
        int align = defaultHeight();  // anchor used for drawing the label
        // countA is the label's vertical offset, so it is the number of copy rows above it. countB
        // is the horizontal offset and the number of copy columns to its left.
        int countA = ListWidget.extractBits(value, 0, 2, 3);
        int countB = ListWidget.extractBits(value, 2, 2, 3);
        int offset;
        if (align == 17) {
            // horizontally centered: start from the middle of the widget
            offset = sizeW >> 1;
        } else {
            offset = 0;
        }
        // Any value of 24 replaces the offset set above, so the label is positioned from the right
        // edge at sizeW.
        if (align == 24) {
            offset = sizeW;
        }
        int index = readValue(305);    // 0x131 = currently selected option index
        // A zero value means all four counts are zero, so no copies are drawn.
        if (colorB != -1 && value > 0) {   // draw the outline copies
            renderer.setColor(colorB);
            int countC = ListWidget.extractBits(value, 1, 2, 3);
            int countD = ListWidget.extractBits(value, 3, 2, 3);
            int i;
            for (i = 0; i < countA; i++) {
                // The label itself sits at (countB + offset, countA). Example: countA = countB = 1
                // puts copies at y 0 above it and at x offset to its left.
                renderer.drawString(options[index], countB + offset, i, align);
            }
            for (i = 1; i <= countC; i++) {
                renderer.drawString(options[index], countB + offset, countA + i, align);
            }
            for (i = 0; i < countB; i++) {
                renderer.drawString(options[index], i + offset, countA, align);
            }
            for (i = 1; i <= countD; i++) {
                renderer.drawString(options[index], countB + i + offset, countA, align);
            }
        }
        renderer.setColor(colorA);
        // Drawn last so the label covers its outline copies.
        renderer.drawString(options[index], countB + offset, countA, align);
    }

    /**
     * Splits the widget text into the options array on the separator (attr 0x71), sets the
     * height from the font height plus padding, and, when the width is not fixed, the width
     * from the longest option plus padding.
     */
    @Override
    protected void onLayout(boolean fromParent, short fixedW, short fixedH) {
        if (fromParent) {
            // options is rebuilt only on a layout from the parent. draw indexes it with attr 305,
            // which must stay below options.length.
            options = StringUtil.split(getText(), (char) readValue(113));
            // The height is 24 plus the vertical padding packed in attr 0x121.
            sizeH = ListWidget.extractBitsPair(readValue(289), 1, 2, 3) + 24;
            posY = sizeH + ListWidget.extractBitsPair(attr, 1, 4, 15);
            // With a fixed width, sizeW and posX keep their current values.
            if (fixedW == -1) {
                int max = 0;
                for (int i = 0; i < options.length; i++) {
                    int width = GameView.font.measureText(options[i]);
                    if (max < width) {
                        max = width;
                    }
                }
                // Example: options 40 and 55 px wide with 4 px of padding give sizeW 59.
                sizeW = max +
                    ListWidget.extractBitsPair(readValue(289), 0, 2, 3);
                posX = sizeW + ListWidget.extractBitsPair(attr, 0, 4, 15);
            }
        }
    }

    /**
     * Handles a drop on the arrow buttons or a directional drop:
     * <ul>
     *   <li>If the source matches the button in attr 0x91: select the previous option,
     *       switch focus, deactivate.</li>
     *   <li>If the source matches the button in attr 0x81: select the next option,
     *       switch focus, deactivate.</li>
     *   <li>If in state 2, drop types 18 and 19 select the previous / next option.</li>
     * </ul>
     *
     * @param source the source widget
     * @param dropType the drop type
     * @return true if the drop was handled
     */
    @Override
    protected boolean onDrop(Widget source, byte dropType) {
        if (dropType == 1) {
            if (source.spec == readValue(145)) {     // 0x91 = attr ID containing the previous-option button widget ID
                getCell().owner.focusedCell = this;
                onSelect(21);
                deactivate();
                return true;
            } else if (source.spec == readValue(129)) {  // 0x81 = attr ID containing the next-option button widget ID
                getCell().owner.focusedCell = this;
                onSelect(22);
                deactivate();
                return true;
            }
        }
        // In state 2, drop types 18 and 19 run the same previous/next action codes as the arrow
        // buttons.
        if (state == 2) {
            if (dropType == 18) {
                onSelect(21);
                deactivate();
                return true;
            } else if (dropType == 19) {
                onSelect(22);
                deactivate();
                return true;
            }
        }
        return false;
    }

    /** Returns the current option index (attr 0x131). */
    @Override
    public int getIndex() {
        return readValue(305);
    }

    /** Deactivates the widget on any mouse click. */
    @Override
    protected void onEvent(int x) {
        deactivate();
    }

    /**
     * Handles keyboard navigation for the option selector:
     * <ul>
     *   <li>4: activate when in state 3</li>
     *   <li>9 / 19: move focus to the previous widget</li>
     *   <li>11 / 21: select the previous option (wrapping)</li>
     *   <li>12 / 23: activate</li>
     *   <li>13 / 22: select the next option (wrapping)</li>
     *   <li>15 / 20: move focus to the next widget</li>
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
            case 9:
            case 19:
                // Move focus to the previous widget
                parent.context.owner.focusPrevious();
                break;
            case 11:
            case 21:
                // Cycle to the previous option (wraps to last)
                writeValue(305, GameView.prevIndex(readValue(305), options.length, true));
                parent.context.owner.layoutDirty = false;
                notifyState((byte) 2);
                break;
            case 12:
            case 23:
                activate();
                break;
            case 13:
            case 22:
                // Cycle to the next option (wraps to first)
                writeValue(305, GameView.nextIndex(readValue(305), options.length, true));
                parent.context.owner.layoutDirty = false;
                notifyState((byte) 2);
                break;
            case 15:
            case 20:
                // Move focus to the next widget
                parent.context.owner.focusNext();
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

    /**
     * Returns the text of the selected option (attr 305) from the widget text split on
     * the separator (attr 0x71).
     *
     * @return the selected option's text
     */
    public String getSelectedText() {
        // Reads the token straight from the widget text and does not use the options array built
        // in onLayout.
        return StringUtil.token(getText(), (char) readValue(113), readValue(305));
    }
}
