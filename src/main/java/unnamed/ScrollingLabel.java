package unnamed;

/**
 * Scrolling/marquee label that can move horizontally when text exceeds the widget width.
 * <p>Draws text with marquee scrolling: text slides left at one pixel per frame until
 * it has gone off, then loops by resetting the offset. Supports number-masked rendering
 * via Widget.drawText when attr 0x81 is set.
 */
public final class ScrollingLabel extends Widget {
    /**
     * Current horizontal scroll offset in pixels; decremented by 1 per frame while scrolling.
     */
    private int scrollOffset = 24;
    /**
     * Cached (filtered) text string, rebuilt in onLayout.
     */
    private String text;
    /**
     * Total pixel width of the text plus padding, used both for layout and to decide
     * whether scrolling is needed (if textWidth > sizeW, scroll).
     */
    private int textWidth;

    /**
     * Constructs a ScrollingLabel widget bound to the given stat.
     *
     * @param stat the stat this widget manages
     */
    public ScrollingLabel(Stat stat) {
        super((byte) 8, stat);
    }

    /**
     * Resolves the label's colors and scrolling mode, then:
     * <ol>
     *   <li>If text is wider than the widget and the widget isn't hidden, decrements scrollOffset
     *       by 1 (moving text left).</li>
     *   <li>In scroll mode 1 the offset is applied to the text position; once the text has
     *       scrolled past its width, scrollOffset is reset to textWidth to loop.</li>
     * </ol>
     * Draws the outline copies, then the text at the computed x-offset. If attr 0x81 is set, text
     * is passed through Widget.drawText for number-masked rendering.
     */
    @Override
    public void draw(Renderer renderer) {
        int mode = readValue(113);        // 0x71 = scroll mode
        // 0x81 = text rendering flag (> 0 = numbered text via drawText)
        int numbered = readValue(129);
        int colorA = readColor(148); // 0x94 = text color
        int colorB = readColor(212); // 0xD4 = outline color
        // 0x111 = packed outline/padding counts
        int pattern = readValue(273);
        int countA = ListWidget.extractBits(pattern, 0, 2, 3); // top count
        int x = ListWidget.extractBits(pattern, 2, 2, 3); // left padding
        // If text is wider than the widget and widget is not hidden (state != 1), scroll it.
        if (textWidth > sizeW && state != 1) {
            scrollOffset--;
            // In other modes the offset still counts down but does not move the text.
            if (mode == 1) {
                x = scrollOffset + x;
                // Loops once the text has left by more than its own width. Example: with textWidth
                // 100, the offset runs from 24 down to -101, then jumps to 100, so the text enters
                // again from the right.
                if (textWidth < -scrollOffset) {
                    scrollOffset = textWidth;
                }
            }
        }
        if (colorB != -1 && pattern > 0) {   // -1 = outline color omitted
            renderer.setColor(colorB);
            int countB = ListWidget.extractBits(pattern, 1, 2, 3); // bottom count
            int countC = ListWidget.extractBits(pattern, 3, 2, 3); // right count
            int i;
            for (i = 0; i < countA; i++) {
                renderer.drawString(text, x, i, 20);
            }
            for (i = 1; i <= countB; i++) {
                renderer.drawString(text, x, countA + i, 20);
            }
            int countD = ListWidget.extractBits(pattern, 2, 2, 3); // left count
            for (i = 0; i < countD; i++) {
                renderer.drawString(text, x - countD + i, countA, 20);
            }
            for (i = 1; i <= countC; i++) {
                renderer.drawString(text, x + i, countA, 20);
            }
        }
        if (numbered > 0) {
            // drawText starts in marker state 9, and the text color is stored in glyphs[9] for
            // that state.
            glyphs[9] = colorA;
            drawText(renderer, getText(), x, countA, 9);
        } else {
            renderer.setColor(colorA);
            renderer.drawString(text, x, countA, 20);
        }
    }

    /**
     * Recalculates height and width from the 0x111 packed padding values.
     * Sets text (filtered when 0x81 > 0), textWidth = text width + left padding.
     * Width is only auto-sized when fixedW == -1; height is always set to 24 + top padding.
     */
    @Override
    protected void onLayout(boolean fromParent, short fixedW, short fixedH) {
        if (fromParent) {
            // The height is 24 plus the vertical padding from attr 0x111.
            sizeH = ListWidget.extractBitsPair(readValue(273), 1, 2, 3) + 24; // 0x111
            posY = sizeH + ListWidget.extractBitsPair(attr, 1, 4, 15);
            String str = this.getText();
            if (readValue(129) > 0) { // 0x81 = numbered text flag
                // Markers are stripped so the measured width covers only the visible characters.
                text = stripNumberMarkers(str);
            } else {
                text = str;
            }
            textWidth = GameView.font.measureText(text);
            // textWidth includes the left padding. draw compares this padded width with sizeW to
            // decide whether to scroll.
            textWidth += ListWidget.extractBitsPair(readValue(273), 0, 2, 3); // 0x111
            if (fixedW == -1) {   // not fixed width
                sizeW = textWidth;
                posX = sizeW + ListWidget.extractBitsPair(attr, 0, 4, 15);
            }
        }
    }
}
