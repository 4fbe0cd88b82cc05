/*
 * Draws and steers the scrollable item grids of a character screen (bag and storage), and also
 * dispatches menu commands and applies guild rank replies. drawPanel draws the screen and calls
 * updateCursor for the bag grid and, when storage is shown, again in mode 2 for the storage grid.
 * updateCursor draws through drawItemGrid, then applies one GameView.keyCode press and writes the
 * moved cursor back. Three cursor sets live in fields: baseIndex2/selectedRow/selectedCol for most
 * modes, otherOffset/otherRow/otherCol for mode 2, and baseIndex/gridRow/cellTotal for modes 12
 * and 13. inBag decides which grid currently owns input. onButton sends commands to the server or
 * opens scenes and dialogs, and handleReply updates guildPanel and memberList.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterMenuPanel extends Scene {
	public BinArchive imageBank;
	RecordTable guildPanel;
	private int actionIndex;
	byte[] dataBuffer;
	private short lastOffset;
	private int otherRow;
	private int otherCol;
	private int otherOffset;
	private byte[] lockFlags;
	private byte statusByte;
	public int flags2 = 0;
	private String inputName;
	boolean inBag;
	private String lastText;
	int selectedRow;
	int selectedCol;
	int baseIndex;
	int gridRow;
	int cellTotal;
	int baseIndex2;
	private Inventory cellItems;
	short buttonCode;
	int buttonArg;

	/**
	 * A cursor is kept as base (first visible slot, moved in steps of columns), row and col, and
	 * its absolute slot is row*columns+base+col. For example, with 8 columns, base 16, row 1 and
	 * col 3 the slot is 27. Each call draws first and then moves, so a key press shows on the next
	 * frame.
	 */
	public void updateCursor(Renderer renderer, Inventory inv, int originX, int originY, int columns, int rows, int mode) {
		int base = 0;
		int col = 0;
		int row = 0;
		switch (mode) {
		case 0:
		case 1:
		case 3:
		default:
			base = baseIndex2;
			col = selectedCol;
			row = selectedRow;
			break;
		case 2:
			base = otherOffset;
			col = otherCol;
			row = otherRow;
			break;
		case 12:
		case 13:
			base = baseIndex;
			col = cellTotal;
			row = gridRow;
		}
		this.drawItemGrid(renderer, inv, originX, originY, columns, rows, base, col, row, mode);
		int cursorSlot = row * columns + base + col;
		int cursorAreaW = 320 - originX * 2;
		int cursorAreaX = 10;
		// Places the detail area just below the grid frame: the frame is rows*36+10 tall and 20
		// more is added. With originY 38 and 3 rows this gives 38+108+30 = 176, which is the same
		// detailY that drawPanel uses.
		int cursorAreaY = originY + (rows * 36 + 20 + 10);
		if (cursorSlot < inv.size && !inv.slots[cursorSlot].isZeroIndex()) {
			if (mode == 9) {
				this.drawItemSlot(renderer, inv.slots[cursorSlot], cursorAreaX, cursorAreaY, cursorAreaW, 0L);
			}
		}
		// Modes 0, 10 and 14 move only while inBag is set, and mode 2 only while it is clear, so
		// the bag and storage grids never both react to one key. Mode 1 is handled on its own and
		// writes its fields directly.
		switch (mode) {
		case 0:
		case 10:
		case 14:
			if (!this.inBag)
				return;
			break;
		case 1:
			int itemCount = inv.size;
			// Ceiling division. For example, 19 items in 8 columns give 2+1 = 3 rows and 24 slots.
			int totalRows = itemCount / columns + (itemCount % columns > 0 ? 1 : 0);
			int totalSlots = totalRows * columns;
			int current = this.selectedRow * columns + this.selectedCol + this.baseIndex2;
			switch (GameView.keyCode) {
			case 9:
			case 19:
				// actionIndex 0 means focus is in the grid, and 1 or 2 means one of the rows below
				// it. Up steps focus back toward the grid; only at 0 does it move or scroll the
				// grid.
				if (this.actionIndex == 0) {
					if (this.selectedRow == 0) {
						if (this.baseIndex2 > 0)
							this.baseIndex2 -= columns;
						if (this.baseIndex2 < 0)
							this.baseIndex2 = 0;
						return;
					}

					this.selectedRow = GameView.prevIndex(this.selectedRow, rows, false);
					return;
				}

				--this.actionIndex;
				return;
			case 11:
			case 21:
				if (this.actionIndex == 0)
					this.selectedCol = GameView.prevIndex(this.selectedCol, columns, false);
				return;
			case 13:
			case 22:
				if (this.actionIndex == 0)
					if (current < itemCount - 1)
						this.selectedCol = GameView.nextIndex(this.selectedCol, columns, false);
				return;
			case 15:
			case 20:
				if (this.actionIndex == 0) {
					// On the last visible row, Down scrolls one row if a later row exists, and
					// otherwise moves focus to actionIndex 1. With 19 items, 8 columns and 3 rows,
					// base 0+24 is not below 24, so focus leaves the grid.
					if (this.selectedRow >= Math.min(totalRows, rows) - 1)
						if (this.baseIndex2 + columns * rows < totalSlots)
							this.baseIndex2 += columns;
						else
							++this.actionIndex;
					else
						this.selectedRow = GameView.nextIndex(this.selectedRow, rows, false);

					// A row that is only partly filled can leave the cursor past the last item, so
					// the column falls back to 0.
					if (this.baseIndex2 + this.selectedRow * columns + this.selectedCol >= itemCount)
						this.selectedCol = 0;
					return;
				}

				if (this.actionIndex < 2)
					++this.actionIndex;
				return;
			default:
				return;
			}
		case 2:
			if (this.inBag)
				return;
			break;
		default:
			break;
		}

		// The shared path works on local copies of the chosen cursor set and stores them back at
		// the end.
		int offsetVal = inv.size;
		int maxVisible = (offsetVal / columns + (offsetVal % columns > 0 ? 1 : 0)) * columns;
		int selected  = row * columns + col + base;
		switch (GameView.keyCode) {
		case 9:
		case 19:
			// On the top row, Up scrolls back one row. Once base reaches 0, scenes 35, 24 and 64
			// switch inBag, moving input between the grids.
			if (row == 0) {
				if (base > 0)
					base -= columns;
				if (base <= 0) {
					base = 0;
					if (this.sceneId == 35) {
						this.inBag = false;
						// consume the key
						GameView.keyCode = 268435455;
					}

					if ((this.sceneId == 24 || this.sceneId == 64) && !this.inBag) {
						this.inBag = true;
						GameView.keyCode = 268435455;
					}
				}
			} else {
				row = GameView.prevIndex(row, rows, false);
			}
			break;
		case 11:
		case 21:
			// In scene 23, Left at column 0 (except in mode 14) clears inBag instead of moving the
			// column.
			if (this.sceneId == 23 && col == 0 && mode != 14) {
				this.inBag = false;
				GameView.keyCode = 268435455;
			} else {
				col = GameView.prevIndex(col, columns, false);
			}
			break;
		case 13:
		case 22:
			// Right moves only while a later item exists.
			if (selected < offsetVal - 1) {
				col = GameView.nextIndex(col, columns, false);
			}
			break;
		case 15:
		case 20:
			// At the bottom row, Down scrolls while a full page from base+columns still fits
			// inside maxVisible. Otherwise scenes 50, 24 and 64 clear inBag; only 24 and 64 also
			// consume the key.
			if (row >= rows - 1) {
				if (columns * rows + base < maxVisible) {
					base += columns;
				} else {
					if (this.sceneId == 50 && this.inBag) {
						this.inBag = false;
					}

					if ((this.sceneId == 24 || this.sceneId == 64) && this.inBag) {
						this.inBag = false;
						GameView.keyCode = 268435455;
					}
				}
			} else if ((row + 1) * columns + base + col <= offsetVal) {
				row = GameView.nextIndex(row, rows, false);
			}

			if (row * columns + base + col >= offsetVal) {
				col = 0;
			}
		}

		// Stores the result in the same cursor set that was chosen at the top of the method.
		switch (mode) {
		default:
			this.baseIndex2 = base;
			this.selectedCol = col;
			this.selectedRow = row;
			break;
		case 2:
			this.otherOffset = base;
			this.otherCol = col;
			this.otherRow = row;
			break;
		case 12:
		case 13:
			this.baseIndex = base;
			this.cellTotal = col;
			this.gridRow = row;
		}
	}

	/**
	 * Draws 36-pixel cells inside a frame, registers a touch region per item cell, and draws icons
	 * and lock or equip marks. It then draws the cursor box when the mode's focus rule allows,
	 * plus the scroll bar, arrows and touch keys.
	 */
	public void drawItemGrid(Renderer renderer, Inventory inv, int originX, int originY, int columns, int rows, int offset, int cursorCol, int cursorRow, int mode) {
		int count = inv.size;
		int pageRows = count / columns + (count % columns > 0 ? 1 : 0);
		int gridW = columns * 36 + 8;
		int gridH = rows * 36 + 10;
		GameClient.drawFrame(renderer, originX, originY, gridW, gridH);
		int cellSize = 36;
		int paddingH = 4;
		int paddingV = 5;
		int startX = originX + paddingH;
		int startY = originY + paddingV;

		int rowIdx;
		int colIdx;
		for (rowIdx = 0; rowIdx < rows; ++rowIdx) {
			for (colIdx = 0; colIdx < columns; ++colIdx) {
				int slot = rowIdx * columns + colIdx + offset;
				// Modes 0 to 3 draw only cells that hold items, while other modes outline the
				// whole page.
				if (slot < inv.size || (mode != 0 && mode != 1 && mode != 2 && mode != 3)) {
					int cellX = startX + cellSize * colIdx;
					int cellY = startY + cellSize * rowIdx;
					renderer.setColor(10975823);
					renderer.fillRect(cellX, cellY, cellSize - 4, cellSize - 4);
					renderer.setColor(0);
					renderer.fillRect(cellX + 1, cellY + 1, cellSize - 6, cellSize - 6);
					if (slot < inv.size) {
						int smallIndex = 24592;
						switch (mode) {
						case 0:
						case 1:
						case 3:
							smallIndex = 24592;
							break;
						case 2:
							smallIndex = 24848;
							break;
						case 10:
						default:
							smallIndex = 24592;
							break;
						case 12:
						case 13:
							smallIndex = 25104;
							break;
						case 14:
							smallIndex = 34576;
						}

						// Touch ids are the mode's base plus the cell's position on the visible
						// page, not its absolute slot.
						GameClient.touchMap.addRegion(smallIndex + slot - offset, cellX, cellY, cellSize - 4, cellSize - 4);
						if (!inv.slots[slot].isZeroIndex()) {
							GameClient.drawPieceIcon(renderer, cellX + 7, cellY + 7, inv.slots[slot]);
							// lockFlags and dataBuffer are indexed by absolute slot, so they must
							// cover inv.size whenever scene 50 or mode 1 draws.
							if (this.sceneId == 50 && this.lockFlags[slot] != 0) {
								GameClient.drawLockMark(renderer, cellX, cellY, cellSize - 4, cellSize - 4);
							}

							if (mode == 3 && GameClient.player.bag.equipMap.lookup((byte) 1, slot) > 0) {
								GameClient.drawEquipMark(renderer, cellX, cellY, cellSize - 4, cellSize - 4);
							}

							if (mode == 1 && this.dataBuffer[slot] != 0) {
								GameClient.drawEquipMark(renderer, cellX, cellY, cellSize - 4, cellSize - 4);
							}
						}
					}
				}
			}
		}

		// rowIdx and colIdx are reused here as the cursor's pixel x (from column) and y (from
		// row).
		rowIdx = cellSize * cursorCol + startX;
		colIdx = cellSize * cursorRow + startY;
		int cursorSlot = cursorRow * columns + cursorCol + offset;
		int cursorSize = 32;
		switch (mode) {
		default:
			GameClient.drawCursorBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 0:
		case 6:
			if (this.inBag)
				GameClient.drawCursorBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 1:
			if (this.actionIndex == 0)
				GameClient.drawCursorBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 2:
			if (!this.inBag)
				GameClient.drawCursorBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 10:
		case 14:
			if (this.inBag)
				GameClient.drawCursorBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
		}

		count = Math.min(Math.min(pageRows, rows) * columns, inv.size - offset);
		// The scroll bar appears only when the items exceed one page of rows*columns.
		if (inv.size > rows * columns) {
			GameClient.drawScrollBar(renderer, cursorSlot, inv.size, startX + gridW - paddingH - 2, startY, 4, Math.min(pageRows, rows) * cellSize);
		}

		GameClient.drawArrow(renderer, 310, startY - 10, 10, 2);
		GameClient.drawArrow(renderer, 310, Math.min(pageRows, rows) * cellSize + startY + 10, 10, 8);
		// Storage uses touch keys 19 and 20 and the other grids use 9 and 15; both pairs are
		// handled as Up and Down in updateCursor.
		if (mode == 2) {
			this.addTouchKey(19, 288, startY - 32, 32, 32);
			this.addTouchKey(20, 288, startY + Math.min(pageRows, rows) * cellSize, 32, 32);
		} else {
			this.addTouchKey(9, 288, startY - 32, 32, 32);
			this.addTouchKey(15, 288, startY + Math.min(pageRows, rows) * cellSize, 32, 32);
		}
	}

	/**
	 * Lays out the bag as an 8x3 grid at (12,38) with an item detail at y 176, and optionally a
	 * storage grid at y 228 driven in mode 2.
	 */
	public void drawPanel(Renderer renderer, Inventory inv, boolean showStorage, int mode) {
		GameClient.drawBackground(renderer, 0, 480);
		GameClient.drawCurrency(GameClient.player.money, GameClient.player.credits, 320, 0, 2, false);
		renderer.drawImage(this.imageBank.getEntry(1), 160, 16, 17);
		renderer.drawImage(this.imageBank.getEntry(104), 130, 20, 24);
		GameView.drawImageAnchored(this.imageBank.getEntry(104), 190, 20, 20);
		this.updateCursor(renderer, inv, 12, 38, 8, 3, mode);
		int rowSlot = this.selectedRow * 8 + this.selectedCol;
		int current = this.baseIndex2 + rowSlot;
		int cursorAreaW = 320 - 10 * 2;
		int detailY = 176;
		int storageSlot;
		// The detail follows whichever grid has focus: storage when inBag is clear and storage is
		// shown, otherwise the bag slot under the cursor.
		if (!this.inBag && showStorage) {
			storageSlot = this.otherRow * 8 + this.otherCol + this.otherOffset;
			if (!GameClient.player.storage.slots[storageSlot].isZeroIndex()) {
				this.drawItemSlot(renderer, GameClient.player.storage.slots[storageSlot], 10, detailY, cursorAreaW, 0L);
			}
		} else if (!inv.slots[current].isZeroIndex()) {
			// In mode 0 without storage, a full piece detail is drawn. Negative-index pieces get a
			// null catalog entry, and others get the entry at getSmallIndex.
			if (!showStorage && mode == 0) {
				if (inv.slots[current].isNegativeIndex()) {
					GameClient.drawPieceDetail(renderer, 0, detailY, inv.slots[current], null);
				} else {
					GameClient.drawPieceDetail(renderer, 0, detailY, inv.slots[current], GameClient.player.catalog.entries[inv.slots[current].getSmallIndex()]);
				}
			} else {
				this.drawItemSlot(renderer, inv.slots[current], 10, detailY, cursorAreaW, 0L);
			}
		}

		if (showStorage) {
			if (this.sceneId == 64) {
				renderer.drawImage(this.imageBank.getEntry(127), 160, 213, 17);
			} else {
				renderer.drawImage(this.imageBank.getEntry(112), 160, 213, 17);
				renderer.drawImage(this.imageBank.getEntry(104), 130, 213, 24);
				GameView.drawImageAnchored(this.imageBank.getEntry(104), 190, 213, 20);
			}

			this.updateCursor(renderer, GameClient.player.storage, 12, 228, 8, 3, 2);
		}

	}

	/**
	 * An error reply carries a result code byte and a string; the message shown is picked by code
	 * (0, 3, anything else). A success reply carries a member id and a new rank, which sets column
	 * 6 of that guildPanel row and the memberList rank label. The label is the '|' token picked by
	 * the rank.
	 */
	public void handleReply(PacketRecord packet, DataInputStream stream) throws IOException {
		if (packet.isError()) {
			GameClient.player.resultCode = stream.readUnsignedByte();
			packet.readString();
			if (GameClient.player.resultCode == 0) {
				GameClient.dialogs.showMessage(89, GameClient.player.targetName, 1, 0);
			} else if (GameClient.player.resultCode == 3) {
				GameClient.dialogs.showMessage(335, GameClient.player.targetName, 1, 0);
			} else {
				GameClient.dialogs.showMessage(94, GameClient.player.targetName, 1, 0);
			}
		} else {
			int memberId = stream.readInt();
			byte rank = stream.readByte();
			byte baseRow = 0;
			int row = this.guildPanel.findRow(baseRow, memberId);
			if (row >= 0) {
				this.guildPanel.setValue((byte)6, row, rank);
			}

			GameClient.memberList.row(baseRow + row).cell(3)
					.setText(StringUtil.token("|||小黑屋|||见习||||会员|||||干部|||||官员|||||副会长|||||会长||", '|', rank), -1);
			// Rank 30 is followed by one more byte, the hero's own new rank, applied the same way
			// to the hero's row. Reads must stay in this order to match the stream.
			if (rank == 30) {
				byte ownRank = stream.readByte();
				baseRow = 0;
				row = this.guildPanel.findRow(baseRow, GameClient.hero.equipId.uid);
				if (row >= 0) {
					this.guildPanel.setValue((byte)6, row, ownRank);
				}

				GameClient.memberList.row(baseRow + row).cell(3)
						.setText(StringUtil.token("|||小黑屋|||见习||||会员|||||干部|||||官员|||||副会长|||||会长||", '|', ownRank),
								-1);
			}
		}

	}

	/**
	 * Reads in a fixed order: sized storage slots, two ints that are discarded, the bag, money,
	 * then credits. Storage is rebuilt as a new Inventory each time.
	 */
	public void loadState(DataInputStream stream) throws IOException {
		GameClient.player.storage = new Inventory(0, false);
		GameClient.player.storage.readSlotsSized(stream);
		stream.readInt();
		stream.readInt();
		GameClient.player.bag.read(stream);
		GameClient.player.money = stream.readInt();
		GameClient.player.credits = stream.readInt();
	}

	public void setTitle(String title) {
		this.lastText = title;
		// Keeps the text before sending it encoded under command codes 72 and 71.
		GameClient.sendCommand(GameSync.encodeName(this.lastText), 72, 71);
	}

	/**
	 * Resets the modes 12/13 cursor and collects the bag slots whose special index is 44. The
	 * first pass counts them so the second pass fills sourceSlots exactly.
	 */
	public void buildFilteredList(Inventory inv) {
		this.gridRow = 0;
		this.cellTotal = 0;
		this.baseIndex = 0;
		int matches = 0;

		int index;
		for (index = 0; index < inv.size; ++index) {
			if (inv.slots[index].getSpecialIndex() == 44) {
				++matches;
			}
		}

		short[] sourceSlots = new short[matches];
		matches = 0;

		for (index = 0; index < inv.size; ++index, index = (short) index) {
			if (inv.slots[index].getSpecialIndex() == 44) {
				this.cellItems.slots[matches] = new Piece(inv.slots[index].index, 1);
				sourceSlots[matches] = (short) index;
				++matches;
			}
		}

		// The new Inventory is built from the bag and the list of matching slot indices.
		this.cellItems = new Inventory(GameClient.player.bag, sourceSlots);
	}

	public void onButton(short target, short command) {
		int targetId = target;
		this.buttonArg = targetId;
		short cmd = command;
		this.buttonCode = cmd;
		// While the hero's active index is nonzero and lockCount is positive, commands 8 and 26
		// only reset the cursor.
		boolean blocked = GameClient.hero.equipId.activeIndex != 0 && GameClient.player.lockCount > 0;
		if (blocked && (cmd == 8 || cmd == 26)) {
			GameClient.hero.cursor.reset();
		} else {
			// These commands skip local handling: they go to the server as an encoded action on
			// the target with code 36.
			if (cmd < 5 || cmd == 9 || cmd == 12 || cmd == 14 || cmd == 16 || cmd == 17 || cmd == 15
					|| cmd >= 27 && cmd != 34) {
				GameClient.sendCommand(GameSync.encodeAction(targetId), 36, -1);
				return;
			}

			GameClient.hero.cursor.reset();
			switch (cmd) {
			case 5:
				this.openScene(34);
				break;
			case 6:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 23:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			default:
				break;
			case 7:
				GameClient.dialogs.showPrompt(182, null, 1, 1);
				break;
			case 8:
			case 26:
				// Sends a query for the stored target under code 157 and passes this panel as the
				// receiver.
				GameClient.sendRequest(FightScene.buildQuery(this.buttonArg), 157, this, 0, 0);
				break;
			case 11:
				this.openScene(64);
				break;
			case 18:
				this.openScene(76);
				break;
			case 20:
				this.openScene(95);
				break;
			case 21:
				this.openScene(96);
				break;
			case 22:
				if (this.buttonArg == 521) {
					GameClient.dialogs.showPrompt(442, null, 1, 1);
				}

				if (this.buttonArg == 550) {
					GameClient.dialogs.showPrompt(514, null, 1, 1);
				}
				break;
			case 24:
				this.openScene(100);
				break;
			case 25:
				this.openScene(101);
				break;
			case 33:
				GameClient.auxScene.clear();
				GameClient.sendRequest(FightScene.buildDetailQuery(GameClient.hero.detailLevel, (byte) 2), 62, GameClient.auxScene, 0, 0);
				break;
			case 34:
				// Command 34 checks attributeTable at blinkTick. A nonzero entry opens scene 117
				// for ticks 9 and 10 and scene 116 otherwise; zero shows prompt 572.
				if (GameClient.hero.attributeTable[GameClient.hero.blinkTick] != 0) {
					if ((GameClient.hero.blinkTick == 9 || GameClient.hero.blinkTick == 10)) {
						this.openScene(117);
					} else {
						this.openScene(116);
					}
				} else {
					GameClient.hero.cursor.reset();
					GameClient.dialogs.showPrompt(572, null, 1, 0);
				}
			}
		}

	}

	/**
	 * Reloads setting 708 into flags2, and its bit 512 selects PollTask mode 0 instead of 2. The
	 * mode is marked active when forced or when the display is paused. soundLevel is also
	 * refreshed from setting 4865.
	 */
	public void refreshFlags(boolean force) {
		this.flags2 = GameView.getSetting(708, 0);
		boolean flagSet = GameView.hasFlag(this.flags2, 512);
		boolean active = force || GameClient.display.isPaused();
		PollTask.setMode(flagSet ? 0 : 2, active);
		GameView.soundLevel = GameView.getSetting(4865, 0);
	}
}
