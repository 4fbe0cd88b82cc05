/*
 * Draws a widget's text as wrapped lines spaced by a line height, drawing only the lines inside
 * the clip band, in highlight, shadowed or plain style, and in mode 3 scrolls it slowly upward.
 * onLayout wraps the text once the width is known and, for a content-sized height, sets the height
 * from the line count. draw then walks segmentLengths, advancing a character offset by each line's
 * length.
 */
package unnamed;

public final class MarqueeItem extends Widget {
    /** Entry 0 is the line count; the following entries are the line lengths. */
    private byte[]  segmentLengths;
    /**
     * Negative values hold the text at its start; positive values are the pixels already scrolled
     * up.
     */
    private int     scrollOffset;

    public MarqueeItem(Stat parent) {
        super((byte) 4, parent);
    }

    @Override
    public void draw(Renderer renderer) {
        final int mode       = readValue(113);
        final int highlight  = readValue(129) > 0 ? 1 : 0;
        final int rows       = resolveCoord((short) readValue(146), 1);
        final int baseColor  = readColor(180);
        final String text    = getText();
        int y = scrollOffset < 0 ? 0 : -scrollOffset;

        // Lines are drawn only between the clip top and 24 px above the clip bottom; mode 3 widens
        // the band by 24 px on each side.
        int top      = renderer.getClipTop();
        int bottom   = renderer.getHeight() + top - 24;
        if (mode == 3) {
            top    -= 24;
            bottom += 24;
        }

        int tag     = 9;
        int idx     = 0;
        int segIdx  = 0;
        boolean firstSeg = true;

        if (highlight != 0) {
            Widget.glyphs[9] = baseColor;
            while (y <= bottom && idx < segmentLengths[0]) {
                if (y >= top) {
                    if (firstSeg) {
                        firstSeg = false;
                        // The first visible line starts from the marker found before its offset,
                        // and each drawText call passes its returned tag on to the next line.
                        tag = Widget.findLastNumberMarker(text, segIdx);
                    }
                    tag = drawText(renderer, text.substring(segIdx, segmentLengths[idx + 1] + segIdx), 0, y, tag);
                }
                y      += rows;
                ++idx;
                segIdx += segmentLengths[idx];
            }
        } else {
            int shadowColor = readColor(244);
            if (shadowColor == -1) {
                renderer.setColor(baseColor);
                while (y <= bottom && idx < segmentLengths[0]) {
                    if (y >= top) {
                        renderer.drawString(text.substring(segIdx, segmentLengths[idx + 1] + segIdx), 0, y, 20);
                    }
                    y      += rows;
                    ++idx;
                    segIdx += segmentLengths[idx];
                }
            } else {
                while (y <= bottom && idx < segmentLengths[0]) {
                    if (y >= top) {
                        String slice = text.substring(segIdx, segmentLengths[idx + 1] + segIdx);
                        renderer.setColor(shadowColor);
                        renderer.drawString(slice, 1, y,     20);
                        renderer.drawString(slice, 1, y + 2, 20);
                        renderer.drawString(slice, 0, y + 1, 20);
                        renderer.drawString(slice, 2, y + 1, 20);
                        renderer.setColor(baseColor);
                        renderer.drawString(slice, 1, y + 1, 20);
                    }
                    y      += rows;
                    ++idx;
                    segIdx += segmentLengths[idx];
                }
            }
        }

        // In mode 3, once the text is taller than the widget, scrollOffset rises by one per draw.
        // y stays at 0 until scrollOffset passes 0, and when every line has left the top, it
        // resets to -24.
        if (y > sizeH || scrollOffset > 0) {
            switch (mode) {
                case 3:
                    ++scrollOffset;
                    if (y < 0) scrollOffset = -24;
                    break;
            }
        }
    }

    @Override
    protected void onLayout(boolean first, short widthSpec, short heightSpec) {
        scrollOffset = -24;
        if (first) {
            segmentLengths = null;
            return;
        }
        // Wrapping runs once per layout cycle and only after a width is known; the last argument
        // is sizeW / 20 - 1, so 240 gives 11.
        if (sizeW >= 0 && segmentLengths == null) {
            String text      = getText();
            boolean highlight = readValue(129) > 0;
            if (highlight) {
                segmentLengths = StringUtil.wrapMarkedText(text, sizeW, sizeW / 20 - 1);
            } else {
                segmentLengths = StringUtil.wrapLines(text, sizeW, sizeW / 20 - 1);
            }
        }
        // A content-sized height is line height times line count; for example, 20 px and 3 lines
        // give 60.
        if (heightSpec == -1 && segmentLengths != null) {
            sizeH = resolveCoord((short) readValue(146), 1) * segmentLengths[0];
            posY  = sizeH + ListWidget.extractBitsPair(attr, 1, 4, 15);
        }
    }
}
