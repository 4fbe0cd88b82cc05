package unnamed;

/**
 * Text input widget supporting multi-tap keypad entry.
 *
 * <p>The allowed input is a bit mask in attr 0x71: 8 = symbols, 1 = digits,
 * 2 = lowercase letters, 4 = uppercase letters. Each keypad key has a character
 * cycle (e.g. key 2 = "abc2"); the pending character of a key is previewed at the caret.</p>
 */
public final class TextInput extends Widget {

	/**
	 * Current input mode: the first allowed mode bit (1, 2, 4 or 8) of attr 0x71,
	 * or 0 when none is set.
	 * */
	public static byte inputMode;

	/**
	 * Caret position within the buffer.
	 */
	private static int cursor;

	/**
	 * Position within the character cycle of the pending key.
	 */
	private static byte multiTapIndex;

	/**
	 * Pending keypad key (index into keyLetters[]), or -1 when no key is pending.
	 */
	private static byte multiTapKey;

	/**
	 * Blink counter 0-7; the caret is shown while it is below 4.
	 */
	private static byte blinkTick;

	/**
	 Ten-entry character set for multi-tap keypad entry.
	 Each entry is the full cycle of characters produced by repeated key presses:
	 <ul>
	 <li>[0] = " 0" (space, zero)</li>
	 <li>[1] = "@./:&=?#*-_+%1" (symbols and digit 1)</li>
	 <li>[2] = "abc2" (lowercase alpha + digit 2)</li>
	 <li>[3] = "def3" (lowercase alpha + digit 3)</li>
	 <li>[4] = "ghi4" (lowercase alpha + digit 4)</li>
	 <li>[5] = "jkl5" (lowercase alpha + digit 5)</li>
	 <li>[6] = "mno6" (lowercase alpha + digit 6)</li>
	 <li>[7] = "pqrs7" (lowercase alpha + digit 7)</li>
	 <li>[8] = "tuv8" (lowercase alpha + digit 8)</li>
	 <li>[9] = "wxyz9" (lowercase alpha + digit 9)</li>
	 </ul>
	 * */
	private static String[] keyLetters = new String[]{" 0", "@./:&=?#*-_+%1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	/**
	 * Current horizontal scroll offset in pixels. Negative = text scrolled left
	 * to keep the caret visible within the widget's display width.
	 */
	private int scrollX = 0;

	/**
	 * StringBuffer holding the current editable text — initialized from the widget text
	 * and written back via setTextAt on exit.
	 */
	private StringBuffer buffer;

	public TextInput(Stat stat) {
		super((byte)10, stat);  // 10 = TEXT_INPUT
		this.buffer = new StringBuffer();
	}

	// Backspace: removes the character before the caret when no key is pending.
	private void deleteBeforeCaret() {
		// Deleting is ignored while a multi-tap key is pending.
		if (multiTapKey < 0 && cursor > 0) {
			this.buffer.delete(cursor - 1, cursor);
			cursor--;
		}
		// Clears any pending key and clamps the caret to the buffer.
		this.resetCycle(false);
	}

	@Override
	public void draw(Renderer r) {
		String text = this.buffer.toString();
		int textColor = this.readColor(132);

		r.setColor(textColor);

		if (this.state != 3) { // caret and scrolling only while editing
			r.drawString(text, 0, 0, 20);
		} else {
			int cursorX = GameView.font.measureRange(text, 0, cursor);

			// Scroll the text so the caret stays within view
			if (this.scrollX + cursorX < 0) {
				// A caret left of the view shifts the text right so the caret lands at x 0.
				this.scrollX -= this.scrollX + cursorX;
			}

			// Keeps 20 px free on the right. Example: sizeW 100, cursorX 120 and scrollX 0 give
			// scrollX -40, which puts the caret at 80.
			if (this.scrollX + cursorX >= this.sizeW - 20) {
				this.scrollX -= this.scrollX + cursorX - (this.sizeW - 20);
			}

			r.drawString(text, this.scrollX, 0, 20);
			this.drawCaret(r, this.scrollX + cursorX, 0, textColor);
		}
	}

	void drawCaret(Renderer r, int x, int y, int cursorColor) {
		// Blink phase: 4 frames on, 4 frames off
		blinkTick++;
		// Wraps the counter to 0-7.
		blinkTick &= 7;

		if (TextInput.multiTapKey < 0) {
			// No pending key: draw a vertical caret line.
			if (blinkTick < 4) {
				r.setColor(cursorColor);
				r.drawLine(x, y, x, y + 24 - 1);
			}
		} else {
			byte mode = TextInput.inputMode;
			byte key = TextInput.multiTapKey;
			byte index = TextInput.multiTapIndex;
			char displayChar;

			if (TextInput.multiTapKey < 0) {
				displayChar = 0;
			} else {
				// Preview of the pending character: mode 1 → the key's digit; mode 2 → the
				// current character of the key's cycle; mode 4 → the same, uppercased.
				switch (mode) {
					case 4:
						// Keys 0 and 1 show their digit ('0' or '1') when symbol mode is off.
						if (!this.isModeActive((byte) 8) && TextInput.multiTapKey <= 1) {
							// keys 0 and 1 without symbols: last char in the key's cycle
							displayChar = keyLetters[key].charAt(keyLetters[key].length() - 1);
						} else {
							// current char in the key's cycle, uppercased unless it is the digit
							int charIndex = index % keyLetters[key].length();
							char ch = keyLetters[key].charAt(charIndex);

							// The digit at the end of each cycle is not changed. Subtracting 32
							// turns ASCII a-z into A-Z.
							if (TextInput.multiTapKey > 1 && charIndex < keyLetters[key].length() - 1) {
								ch = (char)(ch - 32);
							}

							displayChar = ch;
						}
						break;
					case 1:
						// show the key's digit directly
						displayChar = (char)(key + 48);
						break;
					case 2:
						if (!this.isModeActive((byte) 8) && TextInput.multiTapKey <= 1) {
							// keys 0 and 1 without symbols: last char in the key's cycle
							displayChar = keyLetters[key].charAt(keyLetters[key].length() - 1);
						} else {
							// current char in the key's cycle
							displayChar = keyLetters[key].charAt(index % keyLetters[key].length());
						}
						break;
					default:
						// no preview
						displayChar = 0;
						break;
				}
			}

			if (displayChar > 0) {
				// draw the pending character in white on a blue box
				r.setColor(255);
				r.fillRect(x, y, GameView.font.measureChar(displayChar), 24);
				r.setColor(16777215);
				r.drawChar(displayChar, x, y, 20);
			}
		}
	}

	void resetCycle(boolean initialize) {
		if (initialize) {
			int mask = this.readValue(0x71);
			byte mode;

			if (mask != 0) {
				// pick the first allowed mode bit among 1, 2, 4, 8
				mode = 0;
				int i = 0;
				// Tries 1, 2, 4 and 8, with 8 wrapping to 1, and stops after five tries. Example:
				// mask 6 gives mode 2. A mask with none of these bits gives 0.
				while (true) {
					if (i > 4) {
						// no allowed bit found
						mode = 0;
						break;
					}
					if (mode == 0) {
						mode = 1;
					} else {
						mode <<= 1;
						if (mode > 8) {
							mode = 1;
						}
					}
					if (GameView.hasFlags(mask, mode)) {
						break;
					}
					i++;
				}
			} else {
				mode = 0;
			}

			inputMode = mode;
			cursor = 0;
		}

		// The cursor is static and shared by every TextInput, so it is clamped to this buffer's
		// length.
		if (cursor < 0) {
			cursor = 0;
		}

		if (cursor > this.buffer.length()) {
			cursor = this.buffer.length();
		}

		multiTapKey = -1;
		multiTapIndex = 0;
	}

	@Override
	protected void onLayout(boolean fromParent, short fixedW, short fixedH) {
		if (fromParent) {
			String str = this.getText();
			// Rebuilding the buffer from the stored text drops edits not yet written back by
			// onExit.
			this.buffer = new StringBuffer(str);
			this.sizeH = 24;
			this.posY = this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15);
			if (fixedW == -1) {  // not fixed width
				this.sizeW = GameView.font.measureText(str);
				this.posX = this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15);
			}
		}
	}

	public boolean isModeActive(byte mode) {
		return GameView.hasFlags(this.readValue(0x71), mode);
	}

	@Override
	public void onSelect(int code) {
		this.handleKey(code);
	}

	public void onKeyRelease(int code) {
		switch(code) {
			case 4:
			case 67: {
				// Backspace
				this.deleteBeforeCaret();
				break;
			}
			case 21: {
				if (multiTapKey < 0) {
					// The bound is length + 1 so the caret can sit after the last character.
					cursor = GameView.prevIndex(cursor, buffer.length() + 1, false);
					resetCycle(false);
				}
				break;
			}
			case 22: {
				if (multiTapKey < 0) {
					cursor = GameView.nextIndex(cursor, buffer.length() + 1, false);
					resetCycle(false);
				}
				break;
			}
			default:
		}
	}

	@Override
	protected void onEnter() {
		// The caret and multi-tap state are static, so they are reset on every entry into a field.
		this.resetCycle(true);
	}

	public void handleKey(int code) {
		switch (code) {
			case 4:
			case 67: { // backspace
				deleteBeforeCaret();
				break;
			}
			case 5: {
				break;
			}
			case 19: { // focus the previous widget and store the text
				parent.context.owner.focusPrevious();
				// The text is written back after focus has moved.
				onExit();
				break;
			}
			case 20: { // focus the next widget and store the text
				parent.context.owner.focusNext();
				onExit();
				break;
			}
			case 21: {
				if (multiTapKey < 0) {
					// move caret one character left
					cursor = GameView.prevIndex(cursor, buffer.length() + 1, false);
					resetCycle(false);
				}
				break;
			}
			case 22: {
				if (multiTapKey < 0) {
					// move caret one character right
					cursor = GameView.nextIndex(cursor, buffer.length() + 1, false);
					resetCycle(false);
				}
				break;
			}
			case 23: {
				activate();
				onExit();
				break;
			}
			default:
				// symbol mode (8): insert allowed symbols directly
				if (this.isModeActive((byte) 8) && "@./:&=?#*-_%+!()[]{}<>$\\\"';,|~`^            ".indexOf(code) >= 0) {
					insertChar(code);
					resetCycle(false);
					break;
				}

				// digit mode (1): insert digits 0-9
				if (this.isModeActive((byte) 1) && 48 <= code && code <= 57) {
					this.insertChar(code);
					this.resetCycle(false);
					break;
				}

				// letter modes (4, 2): insert a-z in the case of the current input mode
				if (!this.isModeActive((byte) 4) && !this.isModeActive((byte) 2) || 97 > code || code > 122) {
					break;
				}

				// Example: code 'q' is inserted as 'Q' unless inputMode is 2 or uppercase is not allowed.
				this.insertChar(inputMode == 2 || !this.isModeActive((byte) 4) ? Character.toLowerCase((char)code) : Character.toUpperCase((char)code));
				this.resetCycle(false);
				break;
		}
	}

	@Override
	protected void onExit() {
		this.setTextAt(this.buffer.toString(), -1);
	}

	public void insertChar(int ch) {
		// Insert at the caret unless the maximum length (attr 0xC1) is reached.
		int maxLen = this.readValue(0xc1);
		// A maxLen of 0 or less means no limit. Example: with maxLen 8, a ninth character is
		// ignored.
		if ((maxLen <= 0 || this.buffer.length() < maxLen) && cursor >= 0) {
			// The shared caret may lie beyond this buffer, and StringBuffer.insert throws for an
			// index past the length.
			if (cursor > this.buffer.length()) {
				cursor = this.buffer.length();
			}

			this.buffer.insert(cursor, (char)ch);
			cursor++;
		}
	}

	@Override
	protected void resetFocus() {
		if (this.state == 3) {
			parent.context.owner.modeThree = 1;
			parent.context.owner.modeOne = 13;
			parent.context.owner.modeTwo = 13;
		} else {
			super.resetFocus();
		}

	}
}
