package unnamed;

/**
 * Scrollable text list widget drawing multiple lines with optional scrolling.
 * <p>Splits the widget text into lines on the separator from attr 0x81.
 * In mode 3 the list scrolls automatically when it is higher than the widget.
 * Supports number-masked text rendering via Widget.drawText.
 */
public final class ListBox extends Widget {

	/**
	 * Array of individual line strings, split from the widget text on the separator.
	 */
	private String[] lines;
	/**
	 * Vertical scroll position in pixels.
	 * Reset to -24 in onLayout; advanced by 1 per frame in draw while auto-scrolling.
	 */
	private int scrollPos;

	/**
	 * Constructs a ListBox widget bound to the given stat.
	 *
	 * @param stat the stat this widget manages
	 */
	public ListBox(Stat stat) {
		super((byte)9, stat);
	}

	/**
	 * Draws the visible lines of the list:
	 * <ol>
	 *   <li>Read the mode (attr 0x71), the numbered-text flag (attr 0x91) and the line
	 *       spacing (attr 0xA2, resolved via resolveCoord).</li>
	 *   <li>Skip the lines above the visible area.</li>
	 *   <li>With the numbered-text flag set, draw the lines via {@code drawText};
	 *       otherwise draw plain text, with a shadow when attr 0x104 gives a color.</li>
	 *   <li>In mode 3, when the lines reach below the widget or scrolling has begun,
	 *       advance {@code scrollPos}; once all lines have scrolled past the top, reset it to -24.</li>
	 * </ol>
	 */
	@Override
	public void draw(Renderer renderer) {
		int mode = this.readValue(0x71);	// 0x71 = scroll mode
		int prefixed = this.readValue(0x91) > 0 ? 1 : 0;  // 0x91 = numbered text flag
		int step = this.resolveCoord((short)this.readValue(0xA2), 1);	// 0xA2 = line spacing in pixels
		int colorA = this.readColor(0xC4); // 0xC4 = text color
		// Starting vertical draw position: 0 before scrolling has begun, else -scrollPos.
		int y;
		// The -24 set by onLayout counts up toward 0 while y stays 0. This holds the list at the
		// top for 24 frames before it moves.
		if (this.scrollPos < 0) {
			y = 0;
		} else {
			y = -this.scrollPos;
		}

		int clipTop = renderer.getClipTop();
		int bottom = renderer.getHeight() + clipTop - 24;
		int firstIndex;   // index of the first visible line

		if (mode == 3) {  // auto-scrolling mode
			clipTop -= 24; // keep one extra line above the visible range
			bottom += 24;  // extend bottom of visible range
			firstIndex = 0;
		} else {
			firstIndex = 0;
		}

		int lineIndex = firstIndex;
		// Skip lines that are above the visible range.
		for(; y <= bottom && y < clipTop; y += step) {
			lineIndex++;
		}

		int lineY;
		if (prefixed != 0) {
			// Numbered text mode: find the marker state at the first visible line,
			// then render each line via drawText.
			int cumulative = 0; // text length of the skipped lines
			for(int i = 0; i < lineIndex; ++i) {
				// Gives the offset of the first visible line within the full text. Example:
				// skipping "ab" and "cde" gives 6.
				cumulative += this.lines[i].length() + 1; // +1 for the separator
			}

			lineY = y;
			glyphs[9] = colorA;
			// Finds the marker state in effect at that offset, so the first visible line starts in
			// the right state.
			int markerY = findLastNumberMarker(this.getText(), cumulative);
			for(; lineIndex < this.lines.length && lineY <= bottom; ++lineIndex) {
				// drawText returns the marker state that carries into the next line.
				markerY = drawText(renderer, this.lines[lineIndex], 0, lineY, markerY);
				lineY += step;
			}
		} else {
			int colorB = this.readColor(0x104);	// 0x104 = shadow color
			if (colorB == -1) { // -1 = no shadow, plain drawing
				renderer.setColor(colorA);

				lineY = y;
				for (; lineIndex < this.lines.length && lineY <= bottom; lineY += step) {
					renderer.drawString(this.lines[lineIndex], 0, lineY, 20);
					++lineIndex;
				}
			} else {
				// Draw each line over four offset copies in the shadow color.
				lineY = y;
				for (; lineIndex < this.lines.length && lineY <= bottom; lineY += step) {
					renderer.setColor(colorB);
					renderer.drawString(this.lines[lineIndex], 1, lineY, 20);
					renderer.drawString(this.lines[lineIndex], 1, lineY + 2, 20);
					renderer.drawString(this.lines[lineIndex], 0, lineY + 1, 20);
					renderer.drawString(this.lines[lineIndex], 2, lineY + 1, 20);
					// set text color and draw over the shadows
					renderer.setColor(colorA);
					renderer.drawString(this.lines[lineIndex], 1, lineY + 1, 20);
					++lineIndex;
				}
			}
		}
		// If the lines reach below the widget or scrolling has begun, advance the
		// scroll position in auto-scrolling mode; reset once everything has scrolled past the top.
		if (lineY > this.sizeH || this.scrollPos > 0) {
			switch(mode) {
				case 3:	// auto-scrolling mode
					this.scrollPos++;
					// A negative lineY means every line has scrolled above the top.
					if (lineY < 0) {
						this.scrollPos = -24;	// scrolled past top boundary
					}

					return;
			}
		}
	}

	/**
	 * Splits the widget text into individual lines on the separator (attr 0x81).
	 * When the width is not fixed, it becomes the widest line (measured without number
	 * markers in numbered mode); when the height is not fixed, it becomes lines × spacing.
	 */
	@Override
	protected void onLayout(boolean fromParent, short fixedW, short fixedH) {
		// Reset on every layout call, including calls not from the parent, so any layout restarts
		// scrolling.
		this.scrollPos = -24;
		if (fromParent) {
			char separator = (char)this.readValue(0x81);	// 0x81 = separator char code
			boolean prefixed = this.readValue(0x91) > 0;  // 0x91 = numbered text flag
			int step = this.resolveCoord((short)this.readValue(0xA2), 1);	// 0xA2 = spacing in pixels
			this.lines = StringUtil.split(this.getText(), separator);
			if (fixedW == -1) { // not fixed width
				int max;
				if (prefixed) {
					max = 0;
					for(int i = 0; i < this.lines.length; ++i) {
						int width = GameView.font.measureText(stripNumberMarkers(this.lines[i]));
						if (max < width) {
							max = width;
						}
					}
				} else {
					max = 0;
					for(int i = 0; i < this.lines.length; ++i) {
						int width = GameView.font.measureText(this.lines[i]);
						if (max < width) {
							max = width;
						}
					}
				}

				this.sizeW = max;
				this.posX = this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15);
			}

			if (fixedH == -1) { // not fixed height
				// Example: 5 lines with a spacing of 24 give sizeH 120.
				this.sizeH = this.lines.length * step;
				this.posY = this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15);
			}
		}
	}
}
