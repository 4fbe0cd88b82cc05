/*
 * Runs a three-seat card table: it parses server packets into per-seat state, builds outgoing
 * request packets, and paints one of the login, room-select, waiting, play or options views each
 * frame according to sceneId. A hand is kept as a 64-entry count array indexed by tile value, and
 * the server-sent mask gives the display order; filterCounts and expandCounts turn counts into
 * ordered tile lists for drawing. The read methods share seats, mySeat, mask and the board, so
 * readSeats or readFullState must run before any per-seat update. The static tile helpers share
 * one sheet chosen through setTileSheet, which must be set before drawTile runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TableScreen extends Scene {

	// <editor-fold defaultstate="collapsed" desc="Member Variables">
	public static boolean readyFlag = false;

	/**
	 * Shared by every static tile helper; each setTileSheet call changes how all later tiles are
	 * cut and spaced.
	 */
	private static Bitmapper tileSheet;
	private static int tileWidth;
	private static int tileHeight;
	/**
	 * Default horizontal step between tiles when a caller passes spacing 0.
	 */
	public static int rowHeight;
	// Each entry packs a screen position as (y << 16) | x
	private static int[] packedPositions
			= new int[]{
				6750258, 8126483, 3342386, 1376275,
				3342447, 1376398
			};
	/**
	 * mask is the server's display order for tile values; null makes filterCounts fall back to
	 * ascending order. decodedBytes holds the last readCardData result.
	 */
	public byte[] mask,decodedBytes;

	/**
	 * activeIndex is the seat whose turn it is, or -1 for none. Only stage 1 has drawing and
	 * update handling.
	 */
	public int stage, activeIndex, actionCount;
	/**
	 * seats is indexed by the server's seat index, not by screen position. mySeat is either an
	 * element of seats or the placeholder built by readRoomInfo.
	 */
	public FrameData seats[], mySeat;
	public BinArchive imageBank;
	/**
	 * Per tile value, a count above zero marks the tile as selected, and drawHighlightedRow raises
	 * it; clearTileCounts empties it after the player's own play.
	 */
	public byte tileCounts[];
	/**
	 * Receives the three extra tiles dealt to one seat by table event 0x3301.
	 */
	public byte bonusCounts[];
	public byte cursor, selectedIndex;
	/**
	 * Indexed by a seat's sourceId: 0 is the local player, and 1 and 2 are the other seats counted
	 * onward from it.
	 */
	public short[] xPositions = {4, 4, 260}, yPositions = {160, 16, 16};
	private int blinkTick = 0;
	/**
	 * Read as two-character pairs at offset hotX * 2, so hotX 0 selects the leading blank pair.
	 */
	private String rankNames = "  贫农中农富农地主财主县令知府巡抚侍郎尚书丞相帝王";

	public LandlordScreen board;
	private String[] menuItems;
	private int selectedOption, iconCycle;
	private RecordTable optionList;
	/**
	 * layoutMode picks whether the own seat shows delay or flags. waitingCount is the player count
	 * shown while waiting. maxLevel and thresholds are filled by readLevels.
	 */
	private byte layoutMode, waitingCount, maxLevel;
	private int[] thresholds;
	public String[] names;
	// Index of the hand tile under the touch point, -1 for none.
	public int focus = -1;

	// </editor-fold> 
	public TableScreen(GameMain gm) {
		super((byte) 0, 0x110000, gm);
		tileCounts = new byte[64];
		bonusCounts = new byte[3];
		iconCycle = 0;
		waitingCount = 0;
		board = new LandlordScreen(gm);
		// Gives the board a back reference to this table.
		board.game = this;
		// Column layout matching the reads in drawRoomSelect: column 0 is a short room id, 1 a
		// byte type, 2 and 3 shorts, and 4 a string.
		optionList = new RecordTable(new byte[]{2, 1, 2, 2, 0});
	}

	/**
	 * Two-byte body. Room select sends value 0 when exiting, and the waiting screen sends value 1
	 * when leaving.
	 */
	public static PacketBuffer makeRoomPacket(int value, boolean locked) {
		PacketBuffer out = new PacketBuffer(16718);

		out.writeByte(value);
		out.writeByte(locked ? 1 : 0);
		return out;
	}

	/**
	 * The high nibble selects the sheet column and the low nibble the row, which starts at 1. Tile
	 * 0x23, for example, cuts column 2 at y = 2 * tileHeight. A low nibble of 15 is redirected to
	 * column 1, row 13.
	 */
	public static void drawTile(byte tile, int x, int y) {
		if ((tile & 0xf) == 15) {
			GameView.drawRegion(tileSheet, x, y, tileWidth * 1, tileHeight * 14 - tileHeight, tileWidth, tileHeight);
		} else {
			GameView.drawRegion(tileSheet, x, y, (tile >> 4) * tileWidth, (tile & 0xf) * tileHeight - tileHeight, tileWidth, tileHeight);
		}
	}

	/**
	 * With hotX 1 this takes substring(2, 4), the first named pair. A hotX beyond the string
	 * throws StringIndexOutOfBoundsException.
	 */
	private void drawSeatName(Renderer g, int idx, int x, int y) {
		short pos = seats[idx].hotX;

		GameMain.drawOutlinedText(g, rankNames.substring(pos * 2,
				pos * 2 + 2), x, y, 0xffffff, 0, 20);
	}

	public static void setTileSheet(Bitmapper tileSheet, int tileWidth, int tileHeight,
			int rowHeight) {
		TableScreen.tileSheet = tileSheet;
		TableScreen.tileWidth = tileWidth;
		TableScreen.tileHeight = tileHeight;
		TableScreen.rowHeight = rowHeight;
	}

	/**
	 * Tiles overlap by spacing, and only the last one is shown at full width. Anchor bits 1 and 8
	 * center or right-align the row, and anything else aligns it left. After each tile, the next
	 * start is moved to a new row one tileHeight lower once its offset would pass wrap - spacing.
	 */
	public static void drawTileRow(byte[] tile, int x, int y, int spacing, int wrap, int anchor) {
		if (spacing == 0) {
			spacing = rowHeight;
		}
		// Example: 17 tiles, spacing 30 and width 21 give 16 * 30 + 21 = 501, which is then capped
		// at wrap.
		int width = tile.length * spacing - spacing + tileWidth;
		if (width > wrap) {
			width = wrap;
		}
		switch (anchor & 13) {
			case 1:
				x -= width >> 1;
				break;
			case 4:
				break;
			case 8:
				x -= width;
				break;
		}
		int wrapx = x;
		for (int i = 0; i < tile.length; i++) {
			drawTile((byte) tile[i], wrapx, y);
			wrapx += spacing;
			// With wrap 168 and spacing 30, the offset reaches 150 > 138 after the fifth tile, so
			// rows hold five tiles.
			if (wrapx - x > wrap - spacing) {
				y += tileHeight;
				wrapx = x;
			}
		}
	}

	/**
	 * Turns the first 64 counts into an ascending list of tile values, each repeated by its count.
	 * For example, counts[3] = 2 and counts[17] = 1 give {3, 3, 17}. The input needs at least 64
	 * entries.
	 */
	public static byte[] expandCounts(byte[] counts) {
		int n = 0;
		for (byte i = 0; i < 64; i++) {
			n += counts[i];
		}
		byte[] result = new byte[n];
		n = 0;
		for (byte i = 0; i < 64; i++) {
			for (int j = 0; j < counts[i]; j++) {
				result[n] = i;
				n++;
			}
		}
		return result;
	}

	/**
	 * With an order list b, outputs each value of b (low 6 bits) repeated a[value] times, in b's
	 * order. Values absent from b are dropped, and a value listed twice in b is emitted twice. For
	 * example, a[5] = 2 with b = {5, 3} and a[3] = 0 gives {5, 5}. With a null b, the result is
	 * the ascending expansion.
	 */
	public static byte[] filterCounts(byte[] a, byte[] b) {
		byte[] result;

		if (b == null) {
			result = expandCounts(a);
		} else {
			int j;
			int n = 0;
			for (int i = 0; i < b.length; i++) {
				n += a[b[i] & 0x3f];
			}
			result = new byte[n];
			n = 0;
			for (int i = 0; i < b.length; i++) {
				byte j2 = (byte) (b[i] & 0x3f);
				for (j = 0; j < a[j2]; j++) {
					result[n] = j2;
					n++;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a fresh copy of the 64 counts with one added per delta tile, leaving the input array
	 * unchanged. For example, deltas {7, 7} raise result[7] by 2.
	 */
	public static byte[] applyDeltas(byte[] a, byte[] deltas) {
		byte[] result = new byte[64];

		System.arraycopy(a, 0, result, 0, 64);
		for (int i = 0; i < deltas.length; i++) {
			result[deltas[i] & 0x3f]++;
		}
		return result;
	}

	/**
	 * Turns a bad seat index from the server into an IOException, so parsing stops before indexing
	 * seats. It needs seats to be allocated first.
	 */
	private int checkSeat(int index) throws IOException {
		if (seats == null || index < 0 || index >= seats.length) {
			throw new IOException("seat index " + index);
		}
		return index;
	}

	/**
	 * readByte is signed, so a count byte at or above 0x80 arrives negative and is rejected here
	 * rather than used as an array size.
	 */
	private static int checkCount(int count) throws IOException {
		if (count < 0) {
			throw new IOException("count " + count);
		}
		return count;
	}

	/**
	 * Carries the room id read from option column 0.
	 */
	public static PacketBuffer makeJoinPacket(int param) {
		PacketBuffer out = new PacketBuffer(16715);

		out.writeShort(param);
		out.done = false;
		return out;
	}

	public static PacketBuffer makeDiscardPacket(int control) {
		PacketBuffer out = new PacketBuffer(16732);

		out.writeByte(control);
		out.writeInt(0);
		return out;
	}

	/**
	 * Sends an empty body and clears readyFlag as a side effect.
	 */
	public static PacketBuffer makeStartPacket() {
		readyFlag = false;
		return new PacketBuffer(16731);
	}

	/**
	 * Uses the same opcode and subcode layout as makePlayPacket, but with subcode 0x3101, the
	 * update code that readSeatUpdate handles as a choice.
	 */
	public static PacketBuffer makeActionPacket(int n) {
		PacketBuffer out = new PacketBuffer(16706);

		out.writeShort(0x3101);
		out.writeByte(n);
		return out;
	}

	@Override
	public void paint(Renderer g) {
		// Touch focus is recomputed every frame, then forced to -1 in the login and room-select
		// views, which have no hand.
		focus = findTarget(false);
		// The table polls the server every idle second, as the map does every 2 (the login screen
		// turns polling off, and the table can be entered from there).
		manager.connector.idleTimeout = 1;

		// Scene 1 is login, 2 room select, 3 waiting, 5 play and 6 options. Any other id paints
		// nothing.
		switch (sceneId) {
			case 1:
				focus = -1;
				PacketDispatcher.enabledFeatures = 0;
				drawLoginScreen(g);
				break;
			case 2:
				focus = -1;
				PacketDispatcher.enabledFeatures = 0;
				drawRoomSelect(g);
				break;
			case 3:
				drawWaitingScreen(g);
				break;
			case 5:
				PacketDispatcher.enabledFeatures = 128;
				drawPlayState(g);
				break;
			case 6:
				if (menuItems != null) {
					// Box height is 24 per item plus 72, so three items give 144 and the box sits
					// at y 336 on the 480-pixel screen. The 72 floor only applies when there are
					// no items.
					int h = menuItems.length * 24 + 48 + 24;
					if (h <= 72) {
						h = 72;
					}


					drawOptions(g, 480 - h, h);
					Scene.drawBottomBar("返回", 0xffffff);
					switch (GameView.pressedKey) {
						case 4:
							setPendingScene(2);
							break;
					}
				}
				break;
		}
	}

	/**
	 * An even i stacks three base sprites at 3-pixel steps, and an odd i stacks two. When i % 3 is
	 * 1 or 2, one more sprite is drawn at packedPositions[iconCycle * 2 + i % 3 - 1]. When i % 3
	 * is 0, iconCycle advances modulo 3, so the lookup stays within the six entries.
	 */
	public void drawHandIcons(Renderer gfx, int i) {
		boolean hasBase;
		int flameIndex, iconX, iconXindex, iconY, iconYindex;

		hasBase = (i & 1) == 0 ? true : false;
		for (int offset = 0; offset < (hasBase ? 3 : 2); offset++) {
			gfx.drawSprite(imageBank.getEntry(4), 160, 96 - offset * 3, 17);
		}
		flameIndex = i % 3;
		// The parameter is reused here to hold the cycle, after i % 3 has already been taken.
		i = this.iconCycle;
		if (flameIndex > 0 && flameIndex <= 2) {
			iconXindex = (i << 1) + (flameIndex - 1);
			iconYindex = iconXindex;
			iconX = packedPositions[iconYindex] & 0xffff;
			iconY = packedPositions[iconXindex] >> 16;
			gfx.drawSprite(this.imageBank.getEntry(4), iconX, iconY, 20);
		}
		if (flameIndex == 0) {
			this.iconCycle++;
			this.iconCycle %= 3;
		}
	}

	/**
	 * Lists the items 24 pixels apart, then draws mySeat's delay and flags below the last one.
	 * readRoomInfo sets mySeat together with menuItems, so the pair exists whenever the items do.
	 */
	public void drawOptions(Renderer g, int y, int height) {
		int x = 90;

		if (menuItems != null) {
			manager.drawRaisedBox(g, 0, y, 320, height);
			for (int i = 0; i < menuItems.length; i++) {
				g.setColor(0xffffff);
				g.drawString(menuItems[i], x, y, 20);
				y += 24;
			}
			manager.drawNumberPair(mySeat.delay,
					mySeat.flags, x, y, 2, true);
		}
	}

	/**
	 * Draws a 32-pixel-high rounded box: the white fill is a cross of two rectangles, with a black
	 * edge and a light-blue inner line. The four 9-pixel corners are cut from image entry 8, laid
	 * out as a 2x2 grid. A tm of zero or less draws nothing.
	 */
	public void drawFrame(Renderer g, int x, int y, int w, int tm) {
		int s = 9, s2 = s * 2, th = 32;

		if (tm > 0) {
			g.setColor(0xffffff);
			g.fillRect(x, y + s, w, th - s2);
			g.fillRect(x + s, y, w - s2, th);
			g.setColor(0);
			g.drawLine(x + 0, y + s - 1, x + 0, y + th - s + 1);
			g.drawLine(x + w - 1, y + s - 1, x + w - 1, y + th - s + 1);
			g.drawLine(x + s - 1, y + 0, x + w - s + 1, y + 0);
			g.drawLine(x + s - 1, y + th - 1, x + w - s + 1, y + th - 1);
			g.setColor(0x8cc9ff);
			g.drawLine(x + 0 + 1, y + s - 1, x + 0 + 1, y + th - s + 1);
			g.drawLine(x + w - 1 - 1, y + s - 1, x + w - 1 - 1, y + th - s + 1);
			g.drawLine(x + s - 1, y + 0 + 1, x + w - s + 1, y + 0 + 1);
			g.drawLine(x + s - 1, y + th - 1 - 1, x + w - s + 1, y + th - 1 - 1);
			GameView.drawRegion(imageBank.getEntry(8), x, y, 0, 0, s, s);
			GameView.drawRegion(imageBank.getEntry(8), x, y + th - s, 0, s, s, s);
			GameView.drawRegion(imageBank.getEntry(8), x + w - s, y, s, 0, s, s);
			GameView.drawRegion(imageBank.getEntry(8), x + w - s, y + th - s, s, s, s, s);
		}
	}

	/**
	 * Frame sprite 64 is used when blinkOn is set, otherwise 63, with a 52-pixel colored square
	 * inset by 3. Seats in the left half get left-aligned labels under the box. Seats in the right
	 * half get labels right-aligned at the box's right edge.
	 */
	public void drawSeat(Renderer g, boolean blinkOn, int x, int y, int tc, int i) {

		g.drawSprite(imageBank.getEntry(blinkOn ? 64 : 63), x, y, 20);

		g.setColor(tc);
		g.fillRect(x + 3, y + 3, 52, 52);
		if (x < 160) {
			GameMain.drawOutlinedText(g, seats[i].label, x, y + 52 + 3,
					0xffffff, 0, 20);
			drawSeatName(g, i, x + 6, y + 52 - 24 - 3);
		} else {
			GameMain.drawOutlinedText(g, seats[i].label, (x) + 52 + 3, y + 52 + 3,
					0xffffff, 0, 24);
			drawSeatName(g, i, (x) + 6, y + 52 - 24 - 3);
		}
		// Only the local seat shows its numbers, at a fixed spot, and layoutMode zeroes one of the
		// pair: mode 0 keeps delay, and any other mode keeps flags.
		if (i == mySeat.index) {
			int delay = seats[i].delay,flags = seats[i].flags;
			if (layoutMode == 0) {
				flags = 0;
			} else {
				delay = 0;
			}
			manager.drawNumberPair(delay, flags, 100, 456,
					2, true);
		}
	}

	/**
	 * Reads fields in wire order: levels, then seats (which replaces seats and mySeat), own
	 * counts, mask, each seat's hand size and played tiles, the selected seat, and finally a
	 * trailing table event. seatTarget is reset first, so only a 0x3301 event leaves it at 1.
	 */
	public void readFullState(PacketRecord a, DataInputStream b) throws IOException {
		board.seatTarget = -1;
		readLevels(a, b);
		readSeats(a, b);
		mySeat.pixels = a.readBytes();
		mask = a.readBytes();
		for (int i = 0; i < seats.length; i++) {
			seats[i].length = b.readByte();
			seats[i].palette = a.readBytes();
		}
		selectedIndex = b.readByte();
		readTableEvent(b);
	}

	public void readTableEvent(DataInputStream a) throws IOException {
		activeIndex = a.readByte();
		short code = a.readShort();
		switch (code) {
			case 0x3301:
				// The seat in activeIndex receives three tiles: its hand size grows by 3 and its
				// counts gain those values.
				selectedIndex = (byte) checkSeat(activeIndex);
				cursor = a.readByte();
				bonusCounts[0] = a.readByte();
				bonusCounts[1] = a.readByte();
				bonusCounts[2] = a.readByte();
				seats[selectedIndex].length += bonusCounts.length;
				seats[selectedIndex].pixels = applyDeltas(seats[selectedIndex].pixels, bonusCounts);
				board.seatTarget = 1;
                                
				break;
		}
		// Every event code, handled here or not, becomes the board's pending scene.
		board.setPendingScene(code);
	}

	/**
	 * True selects the small sheet (entry 6, 21x28) and false the large one (entry 5, 34x48); both
	 * use a 30-pixel step.
	 */
	public void drawButton(boolean t) {
		if (t)
			setTileSheet(imageBank.getEntry(6), 21, 28, 30);
		else
			setTileSheet(imageBank.getEntry(5), 34, 48, 30);
	}

	@Override
	protected int resolveScene(int scene) {
		return scene;
	}

	/**
	 * The wire carries picks in their original order, but mySeat.palette is rebuilt in mask order.
	 * The code walks the mask and copies every pick equal to each entry, so mask {9, 4} with picks
	 * {4, 9} stores {9, 4}. Picks that are not in the mask leave trailing zeros.
	 */
	public PacketBuffer makePlayPacket(byte[] picks) {
		int next = 0;
		FrameData me = mySeat;

		byte[] list = mask;
		if (list == null) {
			me.palette = picks;
		} else {
			me.palette = new byte[picks.length];

			for (int j = 0; j < list.length && next < picks.length; j++) {
				for (int k = 0; k < picks.length; k++) {
					if (picks[k] == list[j]) {
						me.palette[next] = list[j];
						next++;
					}
				}
			}
		}

		PacketBuffer out = new PacketBuffer(16706);
		out.writeShort(0x4000);
		out.writeBytes(picks, 0, picks.length);
		return out;
	}

	public void drawPlayState(Renderer g) {

		switch (stage) {
			case 1: {
				byte[] picks;
				focus = findTarget(false);

				g.setColor(0x000000);
				g.fillRect(0, 448, 320, 32);
				switch (seats.length) {
					case 3:
						for (int i = 0; i < seats.length; i++) {
							int j = seats[i].sourceId;
							int px = xPositions[j];
							int py = yPositions[j];
							// blinkTick steps 0 to 9 once per frame, so the active seat alternates
							// color on every frame. The seat at selectedIndex gets the highlighted
							// frame.
							drawSeat(g, selectedIndex == i, px - 3, py - 3, blinkTick % 2 == 0 && activeIndex == i ? 0xd46076 : 0xfff000, i);
							int fy = yPositions[j] - 16;
							int ox = px;
							// Bits 1, 2 and 4 of nextDuration each add an icon above the seat,
							// placed 16 pixels right of the previous one.
							if ((seats[i].nextDuration & 1) != 0) {
								g.drawSprite(imageBank.getEntry(3), ox, fy, 20);
								ox += 16;
							}
							if ((seats[i].nextDuration & 2) != 0) {
								g.drawSprite(imageBank.getEntry(2), ox, fy - 3, 20);
								ox += 16;
							}
							if ((seats[i].nextDuration & 4) != 0) {
								g.drawSprite(imageBank.getEntry(1), ox, fy, 20);
							}
							if (activeIndex == i) {
								board.drawLandlordBadge(g, px < 160 ? 31 * 2 : px - 10 - 20, py);
							}
							int cx;
							if (px > 160) {
								cx = px - (52 - 11);
							} else {
								cx = px + 52 + 4;
							}
							int cy = py + 52 - 14;
							// Hand-size counters are shown only for the other seats, because the
							// local hand is drawn in full.
							if(mySeat.index!=i){
							g.drawSprite(imageBank.getEntry(7), cx, cy, 20);
							GameMain.drawDigits(g, imageBank.getEntry(62), cx + 24, cy + 2, seats[i].length, 2, false, 20, 7, 10);
							}
							g.clipRect(px, py, 52, 52);
							// Resets the clip to the full screen straight after narrowing it, so
							// later drawing is not clipped.
							g.clipRect(0, 0, 320, 480);
							if (selectedIndex == i) {
								GameView.drawRegion(imageBank.getEntry(58), px + 52 - 24, py + 52 - 24 - 6, 0, 0, 24, 27);
							}

						}
						if (++blinkTick > 9) {
							blinkTick = 0;
						}
						break;
				}
				board.drawTopBar(g);
				switch (seats.length) {
					case 3:
						drawButton(true);
						for (int i = 0; i < 3; i++) {
							picks = seats[i].palette;
							int j = seats[i].sourceId;
							// Each seat's last played tiles go to its screen area. Anchor 24 masks
							// to 8, which right-aligns the right-hand seat's row.
							if (j == 0) {
								drawTileRow(picks, 100, 192, rowHeight, 168, 20);
							} else if (j == 1) {
								drawTileRow(picks, 16, 88, rowHeight, 126, 20);
							} else {
								drawTileRow(picks, 304, 88, rowHeight, 126, 24);
							}
						}
						break;
				}
				picks = filterCounts(this.mySeat.pixels, mask);
				drawButton(true);
				// With wrap 276 and step 30, the offset passes 246 after the ninth tile, so each
				// hand row holds nine tiles.
				drawHighlightedRow(picks, 11 * 2, 135 * 2, rowHeight, 138 * 2, 20);
				manager.shopPanel.drawRecentMessages(g, 342);
			}
		}
	}

	public void readMessage(PacketRecord a, DataInputStream b) throws IOException {
		// Only sub-type 0 is handled; any other sub-type leaves its payload unread.
		switch (b.readByte()) {
			case 0:
				manager.shopPanel.readPacket(a, b);
				break;
		}
	}

	/**
	 * Starts a new round of plays: resets the action counter, sets the active seat, skips one
	 * byte, and empties every seat's played tiles, so their rows draw nothing.
	 */
	public void readSeatInit(DataInputStream b) throws IOException {
		actionCount = 0;
		activeIndex = b.readByte();
		int i;
		b.readByte();
		for (i = 0; i < seats.length; i++) {
			seats[i].palette = new byte[0];
		}

	}

	/**
	 * Lays out the row like drawTileRow, but wraps 48 pixels down. First it clamps board.cursor
	 * into the hand, or to 0 when the hand is empty. Each tile registers button 830720 + index for
	 * findTarget. On the player's turn, the cursor tile is left out of the row and drawn
	 * afterwards from the large sheet, 7 pixels left and 13 pixels above its slot. A bid button is
	 * drawn below the row and bobs 2 pixels during 3 of every 8 frames.
	 */
	public void drawHighlightedRow(byte[] tiles, int x, int y, int spacing, int wrapWidth, int flags) {
		int drawX, drawY, liftX = 0, tx = 0, ty = 0, ty1 = 0;
		boolean highlightTop = false;

		highlightTop = board.sceneId == 0x4000 && isActiveTurn();
		if (board.cursor >= tiles.length) {
			board.cursor = Math.max(0, tiles.length - 1);
		}
		if (spacing == 0) {
			spacing = rowHeight;
		}

		int rowWidth = tiles.length * spacing - spacing + tileWidth;
		if (rowWidth > wrapWidth) {
			rowWidth = wrapWidth;
		}
		switch (flags & 13) {
			case 1:
				x -= rowWidth >> 1;
				break;
			case 4:
				break;
			case 8:
				x -= rowWidth;
				break;
		}

		drawX = x;

		for (int i = 0; i < tiles.length; i++) {
			drawY = y;

			// Selected tiles are drawn raised while it is the player's turn
			if (tileCounts[tiles[i]] > 0 && highlightTop) {
				drawY = y - 15;
			}

			if (i != board.cursor) {
				if (tiles.length > 0) {
					board.addButton(830720 + i, drawX, drawY, tileWidth, tileHeight);
					drawTile(tiles[i], drawX, drawY);
				}
			} else {
				if (!highlightTop) {
					board.addButton(830720 + i, drawX, drawY, tileWidth, tileHeight);
					drawTile(tiles[this.board.cursor], drawX, drawY);
				}
				liftX = drawX - 7;
				ty1 = (drawY + 21) - 34;
				ty = tileHeight + y + 2;
				tx = drawX - 4 + (tileWidth >> 1);
			}
			drawX += spacing;
			if (drawX - x > wrapWidth - spacing) {
				y += 48;
				drawX = x;
			}
		}

		if (highlightTop) {
			drawButton(false);
			if (tiles.length > 0) {
				drawTile(tiles[this.board.cursor], liftX, ty1);

			}
			board.addButton(830720 + this.board.cursor, liftX, ty1, tileWidth, tileHeight);

			drawButton(true);
			int wave;

			wave = GameView.frameCount % 8 < 3 ? 2 : 0;
			board.drawBidButton(tx, ty - wave, 2);
		}
	}

	public void drawLoginScreen(Renderer g) {
		manager.drawScreenPanel(g, 0, 240 * 2);
		g.setColor(0xffffff);
		// "Logging in"
		g.drawString("登录中...", 160, 20, 17);
		switch (GameView.pressedKey) {
			// Key code 327864 arrives as an event rather than a user key, and pendingCommand
			// carries the status that goes with it.
			case 327864:
				// Status 0 moves on to room select. Any other status shows the server's refusal text.
				if (manager.pendingCommand == 0) {
					setPendingScene(2);
					break;
				}
				manager.messagePanel.showError();
				break;
		}
	}

	public void readNames(PacketRecord a, DataInputStream b) throws IOException {
		int count = checkCount(b.readByte());
		names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = a.readString();
		}
		// A name list always moves the board to scene 0xF000.
		board.setPendingScene(61440);
	}

	/**
	 * Room select sends the user id here and moves to the options scene 6 once the reply arrives.
	 */
	public PacketBuffer makeSeatPacket(int seat) {
		PacketBuffer out = new PacketBuffer(16714);
		out.writeInt(seat);
		return out;
	}

	public void drawWaitingScreen(Renderer gfx) {
		manager.drawScreenPanel(gfx, 0, 240 * 2);
		gfx.setColor(0xffffff);
		gfx.drawString("等待游戏对手", 160, 20, 17);
		gfx.drawString("牌桌已有" + waitingCount + "人", 160, 20 + 40,
				17);
		if (menuItems != null) {
			int h = menuItems.length * 24 + 48 + 24;
			if (h <= 72) {
				h = 72;
			}
			drawOptions(gfx, 240 * 2 - h, h);
		}
		Scene.drawBottomBar("离开", 0xffffff);
		if (GameView.pressedKey == 4) {
			manager.sendPacketToPanelAt(makeRoomPacket(1, false), 198, this, 2, 0);
		}
		// readSeats puts the board in 4096 when a table fills, which switches this screen to play.
		if (board.sceneId == 4096) {
			this.sceneId = 5;
		}
	}

	/**
	 * Builds a placeholder own seat from the room reply. It lasts until readSeats replaces mySeat
	 * with the real seat entry.
	 */
	public void readRoomInfo(PacketRecord a, DataInputStream b) throws IOException {
		mySeat = new FrameData(0);
		mySeat.label = a.readString();
		b.readByte();
		mySeat.delay = b.readInt();
		mySeat.flags = b.readInt();
		menuItems = null;
		int count = checkCount(b.readByte());
		menuItems = new String[count];
		for (int i = 0; i < count; i++) {
			menuItems[i] = a.readString();
		}
	}

	public void drawRoomSelect(Renderer g) {
		manager.drawScreenPanel(g, 0, 240 * 2);
		g.setColor(0xffffff);
		g.drawString("选择游戏场所", 160, 20, 17);
		int py = 68;
		for (int i = 0; i < optionList.rowCount; i++) {
			// Each room row is 48 pixels high across two text lines. Its button id is 41216 + row,
			// and the default branch recovers the row from that id through matchFlags.
			addButton(41216 + i, 0, py, 320, 48);
			int color;
			if (i == selectedOption) {
				g.setColor(0);
				g.fillRect(0, py, 320, 48);
				color = 15893260;
			} else {
				color = 16777096;
			}
			GameMain.drawOutlinedText(g, optionList.getString(4, i), 10, py, color,
					1782066, 20);

			byte type = optionList.getByte((byte) 1, i);
			int value = optionList.getShort((short) 2, i);
			int a2 = optionList.getShort((short) 3, i);
			// Type 0 rooms show both numbers in the first slot of the pair, and other types show
			// them in the second slot.
			if (type == 0) {
				manager.drawNumberPair(value, 0, 310, py, 1, false);
				// "Chips:"
				GameMain.drawOutlinedText(g, "筹码:", 160, py, color,
						1782066, 20);
				py += 24;
				manager.drawNumberPair(a2, 0, 310, py, 1, false);
				// "Threshold:"
				GameMain.drawOutlinedText(g, "门槛:", 160, py, color,
						1782066, 20);
			} else {
				manager.drawNumberPair(0, value, 310, py, 0, false);
				// "Chips:"
				GameMain.drawOutlinedText(g, "筹码:", 160, py, color,
						1782066, 20);
				py += 24;
				manager.drawNumberPair(0, a2, 310, py, 0, false);
				// "Threshold:"
				GameMain.drawOutlinedText(g, "门槛:", 160, py, color,
						1782066, 20);
			}
			py += 24;
		}

		switch (GameView.pressedKey) {
			case 4:
				manager.sendPacketWithArg(makeRoomPacket(0, false), 202, -1);
				break;
			case 5:
				manager.sendPacketToPanel(makeJoinPacket(optionList.getShort((short) 0, selectedOption)), 186, this, 3);
				break;
			case 9:
			case 19:
				selectedOption = GameView.prevIndex(selectedOption, optionList.rowCount, true);
				break;
			case 12:
			case 23:
				manager.sendPacketToPanel(makeSeatPacket(Loader.instance.userId), 200, this, 6);
				break;
			case 15:
			case 20:
				selectedOption = GameView.nextIndex(selectedOption, optionList.rowCount, true);
				break;
			// Event 327882 carries the result of the leave request sent on key 4: status 0 leaves
			// the map, and anything else shows the error.
			case 327882:
				if (manager.pendingCommand == 0) {
					manager.mainPanel.leaveMap(false);
					break;
				}
				manager.messagePanel.showError();
				break;
			default: {
				int option = matchFlags(41216, 0xff00, 0xff);
				if (option >= 0) {
					// A tap on the selected row joins the room, and a tap on any other row only
					// selects it.
					if (option == selectedOption) {
						manager.sendPacketToPanel(makeJoinPacket(optionList.getShort((short) 0, selectedOption)), 186, this, 3);
					} else {
						selectedOption = option;
					}
				}
				break;
			}
		}

		GameMain.drawLeftSoftKey("进入", 16170857, 9062144);
		GameMain.drawRightSoftKey("退出", 16170857, 9062144);
		GameMain.drawCenterSoftKey("查看状态", 16170857, 9062144);
	}

	/**
	 * A positive count is followed by maxLevel and then maxLevel + 1 thresholds, so maxLevel 3
	 * reads four ints, then that many option rows. A zero or negative count skips all of this,
	 * leaving maxLevel 1 and a single zero threshold.
	 */
	public void readLevels(PacketRecord record, DataInputStream data) throws IOException {
		byte count = data.readByte();
		if (count > 0) {
			maxLevel = (byte) checkCount(data.readByte());
			thresholds = new int[maxLevel + 1];
			for (int i = 0; i <= maxLevel; i++) {
				thresholds[i] = data.readInt();
			}
			optionList.allocate(count);
			optionList.read(record, data);
		} else {
			maxLevel = 1;
			thresholds = new int[maxLevel];
		}
	}

	public void readCardData(PacketRecord a, DataInputStream b) throws IOException {
		// Sub-type 0 carries a count array and stores it as a tile list in mask order.
		switch (b.readUnsignedByte()) {
			case 0:
				decodedBytes = filterCounts(a.readBytes(), mask);
				break;
		}
	}

	/**
	 * Chooses an animation from the seat's play mode and its played tiles. Modes 1 and 2 look at
	 * the first tile, and modes 3 to 5 at the third, so those modes need at least three played
	 * tiles. Only mode 0 records the seat in lastIndex.
	 */
	public void updateActionFor(int idx) {
		switch (seats[idx].mode) {
			case 0:
				board.startAnimation(8);
				board.lastIndex = idx;
				break;
			case 1: {
				if (seats[idx].palette[0] == 15 || seats[idx].palette[0] == 14) {
					board.startAnimation(2);
				}
				break;
			}
			case 2: {
				int suit = seats[idx].palette[0] & 15;
				if (suit == 2) {
					board.startAnimation(3);
				}
				break;
			}
			case 3:
			case 4:
			case 5: {
				int suit = seats[idx].palette[2] & 15;
				if (suit > 10 || suit == 2 || suit == 1) {
					board.startAnimation(4);
				}
				break;
			}
			case 6:
			case 7:
				board.startAnimation(5);
				break;
			case 8:
			case 9:
			case 10:
				board.startAnimation(7);
				break;
			case 11:
			case 12:
				board.startAnimation(6);
				break;
			case 13:
				board.startAnimation(1);
				break;
			case 14:
				board.startAnimation(0);
				break;
		}
	}

	public void readSeatUpdate(PacketRecord a, DataInputStream b) throws IOException {
		// The seat index is checked only for the two codes that use it; other codes pass through
		// unhandled.
		int code = b.readShort();
		int seatIndex = b.readByte();
		if (code == 0x3101 || code == 0x4000) {
			checkSeat(seatIndex);
		}
		switch (code) {
			case 0x3101: {
				int control = b.readByte();
				board.idleTicks = 0;
				// A control of zero or less keeps the previous cursor.
				if (control > 0) {
					cursor = (byte) control;
				}
				selectedIndex = (byte) seatIndex;
				board.selectedBid = 0;
				break;
			}
			case 0x4000:
				switch (this.stage) {
					case 1:
						actionCount++;
						board.idleTicks = 0;
						seats[seatIndex].mode
								= b.readByte();
						seats[seatIndex].palette
								= a.readBytes();
						// The hand size shrinks by the number of tiles just played. A trailing
						// positive byte means a new round starts, read inline by readSeatInit.
						seats[seatIndex].length
								-= seats[seatIndex].palette.length;
						updateActionFor(seatIndex);
						if (((int) b.readByte()) > 0) {
							readSeatInit(b);
						}
						break;
				}
				break;
		}

	}

	/**
	 * Applies the local player's own play only while the board is in scene 0x4000. It removes each
	 * played tile from a copy of the counts, clamping at zero so an unknown tile cannot go
	 * negative, then clears the selection marks.
	 */
	public void readPlayResult(PacketRecord a, DataInputStream b) throws IOException {
		activeIndex = -1;
		switch (board.sceneId) {
			case 0x4000: {
				actionCount++;
				mySeat.mode = b.readByte();
				mySeat.palette = a.readBytes();
				FrameData me = mySeat;
				byte[] counts = mySeat.pixels;
				byte[] removeals = mySeat.palette;
				byte[] next = new byte[64];
				System.arraycopy(counts, 0, next, 0, 64);
				for (int i = 0; i < removeals.length; i++) {
					byte j = (byte) (removeals[i] & 0x3f);
					next[j]--;
					if (next[j] < 0) {
						next[j] = 0;
					}
				}
				me.pixels = next;
				updateActionFor(mySeat.index);
				clearTileCounts();
				break;
			}
		}

	}

	public PacketBuffer makeSyncPacket() {
		PacketBuffer out;

		out = new PacketBuffer(16719);
		out.writeShort(board.sceneId);
		out.writeByte(board.finished ? 1 : 0);

		return out;
	}

	/**
	 * A count of 0 means an explicit tile list follows, which updates both the counts and the hand
	 * size. A nonzero count only grows the hand size, as for a hidden hand.
	 */
	public void readSeatDelta(PacketRecord a, DataInputStream b) throws IOException {
		int seatIndex = checkSeat(b.readByte()), count = b.readUnsignedByte();

		if (count == 0) {
			byte[] added = a.readBytes();
			seats[seatIndex].length += added.length;
			seats[seatIndex].pixels = applyDeltas(seats[seatIndex].pixels, added);
		} else {
			seats[seatIndex].length += count;
		}
	}

	public void readSeats(PacketRecord a, DataInputStream b) throws IOException {
		// A value of zero or less means the table is still filling, and its magnitude is the
		// player count; for example, -2 shows 2.
		int numSeats = (int) b.readByte();
		if (numSeats <= 0) {
			waitingCount = (byte) Math.abs(numSeats);
		} else {
			setPendingScene(5);
			board.setPendingScene(4096);
			stage = (int) b.readByte();
			layoutMode = (byte) b.readByte();
			b.readInt();
			// seats is allocated before the first checkSeat call, because checkSeat validates
			// against its length.
			seats = new FrameData[numSeats];
			byte myIndex = (byte) checkSeat(b.readByte());
			for (int i = 0; i < numSeats; i++) {
				// Records are placed by their own index byte, not by read order, so a seat never
				// named keeps a null slot.
				byte index = (byte) checkSeat(b.readByte());

				seats[index] = new FrameData((int) index);
				seats[index].reset();
				seats[index].hotX
						= (short) b.readShort();
				b.readInt();
				seats[index].hotY
						= (short) b.readShort();

				seats[index].count
						= (short) b.readShort();
				seats[index].delay = b.readInt();
				seats[index].flags = b.readInt();
				b.readByte();
				seats[index].nextDuration = b.readInt();
				seats[index].label = a.readString();
				// Position relative to the local player's seat
				seats[index].sourceId = (index - myIndex + seats.length) % seats.length;
			}
			mySeat = seats[myIndex];
			activeIndex = -1;
			switch (stage) {
				case 1:
					cursor = 0;
					selectedIndex = -1;
					break;
			}
		}
	}

	boolean isActiveTurn() {
		return this.activeIndex == mySeat.index;
	}

	/**
	 * The hand tile whose button (830720 + index, registered on the board by drawHighlightedRow)
	 * lies under the touch point, or -1. With touchedOnly set, only while the screen is touched.
	 */
	int findTarget(boolean touchedOnly) {
		if (touchedOnly && !GameView.touched) {
			return -1;
		}
		int id = board.buttonAt(GameView.touchX, GameView.touchY, board.touchState);
		// Ids 830720 to 830975 map to indices 0 to 255; any other button yields -1.
		return (id & 0xfff00) == 830720 ? id & 0xff : -1;
	}

	public void clearTileCounts() {
		for (int i = 0; i < tileCounts.length; i++) {
			tileCounts[i] = 0;
		}
	}

	/**
	 * Replaces the local counts and the mask wholesale and resets every hand size. Played tiles
	 * are left as they are.
	 */
	public void readHandUpdate(PacketRecord a, DataInputStream b) throws IOException {
		board.setPendingScene(0x3000);
		mySeat.pixels = a.readBytes();

		mask = a.readBytes();

		for (int i = 0; i < seats.length; i++) {
			seats[i].length = (int) b.readByte();
		}
	}

	/**
	 * Clears every seat and the turn state between hands; seats must already exist.
	 */
	public void resetTable() {
		board.setPendingScene(0x2000);
		activeIndex = -1;
		for (int i = 0; i < seats.length; i++) {
			seats[i].reset();
		}
		actionCount = 0;
		switch (stage) {
			case 1:
				cursor = 0;
				selectedIndex = -1;
				break;
		}
	}

	public void readScores(PacketRecord a, DataInputStream b) throws IOException {
		board.setPendingScene(0x6000);
		int count = checkCount(b.readByte());
		names = new String[count];

		for (int i = 0; i < count; i++) {
			names[i] = a.readString();
		}
		for (int i = 0; i < seats.length; i++) {
			// Each score record names its seat, stores the two changes, and adds them to the
			// seat's running delay and flags totals.
			int uSeatInd = checkSeat(b.readByte());
			seats[uSeatInd].position = b.readInt();
			seats[uSeatInd].offsetX = b.readInt();
			seats[uSeatInd].offsetY = b.readInt();
			seats[uSeatInd].delay += seats[uSeatInd].offsetX;
			seats[uSeatInd].flags += seats[uSeatInd].offsetY;
		}
	}
}
