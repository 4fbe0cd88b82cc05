package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Scrolling tile map drawn into a 336x480 buffer of 21 by 30 cells of 16 px, shown through a
 * 320x452 view. Map cell (x, y) always lands at buffer cell (x % 21, y % 30), so scrolling only
 * redraws the column or row that enters.
 */
public final class TileMap {

	private GameState owner;
	private byte terrain[]; // contiguous grid of terrain tile ids covering the map.
	private byte tiles[];
	private byte tileAnimation[]; // draw transform for each overlay tile.
	static Renderer graphics;
	static Bitmapper tileImage; // wrap-around buffer holding the drawn cells.
	private int widthTiles;
	private int heightTiles;
	private int pixelWidth;
	private int pixelHeight;
	int cameraX;
	int cameraY;
	public int flags; // header word of the map data: the id of the tile set file it uses.
	private int originTileX;
	private int originTileY;
	public int originPixelX;
	public int originPixelY;
	private int tileCount;
	private int offsetX;
	private int offsetY;
	public int scrollTileX;
	public int scrollTileY;
	static short tileLookup[]; // per neighbour mask: packed 4-bit atlas columns, 0 for column 0, negative for none.
	public TileSet tileSet;
	private byte[] primaryTileIds;
	private byte[] primaryTileIndex;
	private byte[] secondaryTileIds;
	private byte[] secondaryTileIndex;
	private int[] neighborBits;
	private short[] actorHeads; // head of the draw list for each pixel row.
	public int frameCounter;
	public int version; // save-store version of the tile set file, read with the map data.

	public TileMap(GameState scene) {
		flags = 0;
		frameCounter = 0;
		int ai[] = new int[9];
		ai[0] = 1;
		ai[1] = 2;
		ai[2] = 4;
		ai[3] = 128;
		ai[4] = 1;
		ai[5] = 8;
		ai[6] = 64;
		ai[7] = 32;
		ai[8] = 16;
		owner = scene;
	}

	/**
	 * Draws one overlay layer at buffer position (bufferX, bufferY) from atlas row atlasRow. Each nibble of the
	 * lookup value, low nibble first, is an atlas column. Columns whose low two bits are 2 shift
	 * by the cell's checkerboard parity (tileX + tileY) & 1, so column 2 alternates with 3. A cell with no
	 * match arrives here as 255 in both arguments.
	 */
	private void drawTileLayer(int bufferX, int bufferY, int tileX, int tileY, int mask, int atlasRow) {
		int nextIndex = TileMap.tileLookup[mask];
		if (nextIndex < 0)
			return;
		if (nextIndex == 0) {
			graphics.drawSpriteClipped(tileSet.image, 0, atlasRow * 16, 16, 16, 0, bufferX, bufferY, 20);
			return;
		}
		for (; nextIndex > 0; nextIndex >>= 4) {
			int column = nextIndex & 0xf;
			if ((column & 3) == 2)
				column += tileX + tileY & 1;
			graphics.drawSpriteClipped(tileSet.image, column * 16, atlasRow * 16, 16, 16, 0, bufferX, bufferY, 20);
		}
	}

	private void drawCell(int tileX, int tileY) {
		int bufferX = (tileX % 21) * 16;
		int bufferY = (tileY % 30) * 16;
		int cellIndex = tileX + widthTiles * tileY;
		int terrainId = terrain[cellIndex] & 0xff;
		int atlasCell = tileSet.colorMap[terrainId] & 0xff;

		graphics.drawSpriteClipped(tileSet.image, (atlasCell & 0xf) * 16, (atlasCell >> 4) * 16, 16, 16, 0, bufferX, bufferY, 20);
		drawTileLayer(bufferX, bufferY, tileX, tileY, primaryTileIds[cellIndex] & 0xff, primaryTileIndex[cellIndex] & 0xff);
		drawTileLayer(bufferX, bufferY, tileX, tileY, secondaryTileIds[cellIndex] & 0xff, secondaryTileIndex[cellIndex] & 0xff);

		// The overlay grid has two half-rows per map row, so map row tileY starts at half-row 2 * tileY. The
		// half-rows above and below are drawn 8 px up and down and clipped to this cell.
		int overlayX = (tileX % 21) * 16;
		int overlayY = (tileY % 30) * 16;
		int overlayIndex = tileX + widthTiles * tileY * 2;
		int aboveIndex = overlayIndex - widthTiles;
		int belowIndex = overlayIndex + widthTiles;
		graphics.clipRect(overlayX, overlayY, 16, 16);

		if (aboveIndex >= 0 && (tiles[aboveIndex] & 0xff) > 0) {
			int aboveCell = tileSet.colorMap[tiles[aboveIndex] & 0xff] & 0xff;
			graphics.drawSpriteClipped(tileSet.image, (aboveCell & 0xf) * 16, (aboveCell >> 4) * 16, 16, 16, tileAnimation[aboveIndex], overlayX, overlayY - 8, 20);
		}

		if (belowIndex < tiles.length && (tiles[belowIndex] & 0xff) > 0) {
			int belowCell = tileSet.colorMap[tiles[belowIndex] & 0xff] & 0xff;
			graphics.drawSpriteClipped(tileSet.image, (belowCell & 0xf) * 16, (belowCell >> 4) * 16, 16, 16, tileAnimation[belowIndex], overlayX, overlayY + 8, 20);
		}

		if ((tiles[overlayIndex] & 0xff) > 0) {
			int overlayCell = tileSet.colorMap[tiles[overlayIndex] & 0xff] & 0xff;
			graphics.drawSpriteClipped(tileSet.image, (overlayCell & 0xf) * 16, (overlayCell >> 4) * 16, 16, 16, tileAnimation[overlayIndex], overlayX, overlayY, 20);
		}

		// Restores the clip to the whole buffer for the next cell.
		graphics.clipRect(0, 0, 336, 480);
	}

	/**
	 * Moves the view at most maxStep px per axis so that map point (pointX, pointY) sits inside x 144..175, y
	 * 202..249 of the view. Returns 1 if nothing moved and 0 otherwise.
	 */
	public int updateScroll(int pointX, int pointY, int maxStep) {
		int oldOffsetX = offsetX;
		int oldOffsetY = offsetY;
		// viewX and viewY are the point's view coordinates, because the view's left edge is scrollTileX
		// * 16 - offsetX.
		int viewX = (offsetX + pointX) - (scrollTileX * 16);
		int viewY = (offsetY + pointY) - (scrollTileY * 16);

		if (viewX < 144)
			scrollRight(Math.min(144 - viewX, maxStep));

		if (viewX >= 176)
			scrollLeft(Math.min(viewX - 176, maxStep));

		if (viewY < 202)
			scrollDown(Math.min(202 - viewY, maxStep));

		if (viewY >= 250)
			scrollUp(Math.min(viewY - 250, maxStep));

		// Maps narrower than the view are centred. A 12-tile map is 192 px wide, which adds (320 -
		// 192) >> 1 = 64.
		cameraX = 320 <= pixelWidth ? (offsetX + 0) - (scrollTileX * 16) : (offsetX + 0) - (scrollTileX * 16) + ((320 - pixelWidth) >> 1);
		cameraY = 452 <= pixelHeight ? (offsetY + 0) - (scrollTileY * 16) : (offsetY + 0) - (scrollTileY * 16) + ((452 - pixelHeight) >> 1);
		return oldOffsetX != offsetX || oldOffsetY != offsetY ? 0 : 1;
	}

	/**
	 * After this, drawCell, setView and computeTileIds need load to run again.
	 */
	public void clear() {
		terrain = null;
		tiles = null;
		tileAnimation = null;
	}

	/**
	 * At -16 a whole column has passed, so the next one is drawn into the buffer. At the last
	 * column offsetX stays at -16, where the 20 columns in view end at the map's right edge. Maps
	 * under 21 columns never scroll.
	 */
	public void scrollLeft(int pixels) {
		if (widthTiles < 21) {
			offsetX = 0;
		} else {
			offsetX = offsetX - pixels;

			if (offsetX <= -16) {
				if (scrollTileX + 21 < widthTiles + 0) {
					loadColumn(1);
					offsetX += 16;
				} else {
					offsetX = -16;
				}
			}
		}
	}

	/**
	 * Converts a view-centre pixel to the top-left tile, since 160 and 226 are half of 320 and
	 * 452. Centre (400, 500) gives tile (15, 17) before clamping.
	 */
	public void centerView(int centerX, int centerY) {
		setView((centerX - 160) / 16, (centerY - 226) / 16);
	}

	/**
	 * Places the wrapped buffer so that map column scrollTileX shows at x = offsetX. The three
	 * shifted copies fill the view where it crosses the wrap seam. With scrollTileX 23, bufferColumn is 2,
	 * and the copy at drawX - 336 puts buffer x 32 at offsetX.
	 */
	public void draw(Renderer screen) {
		screen.clipRect(0, 0, 320, 452);
		int tileX = scrollTileX;
		int tileY = scrollTileY;
		// Java's % keeps the sign, so negative tile indices are raised first.
		for (; tileX < 0; tileX += 21);
		int bufferColumn = tileX % 21;
		for (; tileY < 0; tileY += 30);
		int bufferRow = tileY % 30;

		int drawX;
		if (320 <= pixelWidth)
			drawX = (336 - ((bufferColumn) * 16)) + offsetX;
		else
			drawX = (336 - ((bufferColumn) * 16)) + offsetX + ((320 - pixelWidth) >> 1);

		int drawY;
		if (452 <= pixelHeight)
			drawY = (480 - ((bufferRow) * 16)) + offsetY;
		else
			drawY = (480 - ((bufferRow) * 16)) + offsetY + ((452 - pixelHeight) >> 1);

		screen.drawSprite(tileImage, drawX, drawY, 20);
		screen.drawSprite(tileImage, drawX - 336, drawY, 20);
		screen.drawSprite(tileImage, drawX, drawY - 480, 20);
		screen.drawSprite(tileImage, drawX - 336, drawY - 480, 20);
		screen.clipRect(0, 0, 320, 480);
	}

	/**
	 * Paints visible actors in posY order, so lower ones cover higher ones. Actors go into
	 * per-pixel-row lists threaded through Sprite.nextInRow, which every call overwrites. posY outside
	 * 0..pixelHeight falls into the end rows, hence pixelHeight + 1 heads. Within a row, later
	 * indices paint first. Only actors whose state bit is set in stateMask are painted.
	 */
	public void drawActors(Renderer screen, Sprite actors[], int stateMask) {
		int viewLeft = ((scrollTileX * 16) - offsetX) + 0;
		int viewTop = ((scrollTileY * 16) - offsetY) + 0;

		for (int row = 0; row < actorHeads.length; row++)
			actorHeads[row] = -1;

		int actorCount = actors.length;

		// The test box runs from posX - width to posX + frameWidth, and likewise vertically.
		for (short index = 0; index < actorCount; index++)
			if (actors[index].step > 0 && GameView.rectsOverlap(viewLeft, viewTop, 320, 452, actors[index].posX - actors[index].width, actors[index].posY - actors[index].height, actors[index].frameWidth + actors[index].width, actors[index].frameHeight + actors[index].height)) {
				if (actors[index].posY >= pixelHeight) {
					actors[index].nextInRow = actorHeads[pixelHeight];
					actorHeads[pixelHeight] = index;
				} else if (actors[index].posY < 0) {
					actors[index].nextInRow = actorHeads[0];
					actorHeads[0] = index;
				} else {
					actors[index].nextInRow = actorHeads[actors[index].posY];
					actorHeads[actors[index].posY] = index;
				}
			}

		for (int row = 0; row < actorHeads.length; row++) {
			for (short next = actorHeads[row]; next >= 0; next = actors[next].nextInRow)
				if (actors[next].step > 0 && (1 << actors[next].state & stateMask) != 0)
					actors[next].paint(screen, cameraX, cameraY);

		}

	}

	/**
	 * Reads flags (u16), origin x and y, width and height in tiles (u8 each), width*height terrain
	 * bytes, and a u16 count of overlay entries (x, y, tile, transform). The owner then reads the
	 * layer that follows. Scroll resets to 0, but only setView fills the buffer.
	 */
	public void load(DataInputStream stream, boolean boardObjects) throws IOException {
		flags = stream.readUnsignedShort();
		originTileX = stream.readUnsignedByte();
		originTileY = stream.readUnsignedByte();
		widthTiles = stream.readUnsignedByte();
		heightTiles = stream.readUnsignedByte();
		originPixelX = originTileX * 16;
		originPixelY = originTileY * 16;
		pixelWidth = widthTiles * 16;
		pixelHeight = heightTiles * 16;
		actorHeads = new short[pixelHeight + 1];
		tileCount = widthTiles * heightTiles;

		terrain = new byte[tileCount];
		stream.readFully(terrain);
		tiles = new byte[tileCount << 1];
		tileAnimation = new byte[tileCount << 1];

		int overlayCount = stream.readUnsignedShort();
		for (int entry = 0; entry < overlayCount; entry++) {
			// Overlay y counts half-rows, so the origin row is doubled. Entries outside the array
			// are still read, which keeps the stream in step.
			int overlayIndex = (stream.readUnsignedByte() - originTileX) + ((stream.readUnsignedByte() - originTileY * 2) * widthTiles);
			byte tile = stream.readByte();
			byte animation = stream.readByte();
			if (overlayIndex >= 0 && overlayIndex < tiles.length) {
				tiles[overlayIndex] = tile;
				tileAnimation[overlayIndex] = animation;
			}
		}

		scrollTileX = 0;
		scrollTileY = 0;
		offsetX = 0;
		offsetY = 0;

		if (boardObjects)
			owner.readBoardObjects(stream);
		else
			owner.readMapContents(stream);
	}

	/**
	 * For each cell, the first two rule groups that match it with a non-empty neighbour mask
	 * become the primary and secondary layers. Later groups are skipped, and cells without a match
	 * keep -1. This needs load and tileSet done first.
	 */
	void computeTileIds() {
		byte neighborCount = 8;
		primaryTileIds = new byte[tileCount];
		primaryTileIndex = new byte[tileCount];
		secondaryTileIds = new byte[tileCount];
		secondaryTileIndex = new byte[tileCount];
		neighborBits = new int[neighborCount];
		int cellIndex = 0;

		for (int tileY = 0; tileY < heightTiles; tileY++) {
			for (int tileX = 0; tileX < widthTiles; tileX++) {
				primaryTileIds[cellIndex] = -1;
				primaryTileIndex[cellIndex] = -1;
				secondaryTileIds[cellIndex] = -1;
				secondaryTileIndex[cellIndex] = -1;
				boolean primaryFree = true;

				for (int group = 0; group < tileSet.frameCount; group++) {
					int firstRule = tileSet.frameOffsets[group];
					int groupMask = 0;

					for (int rule = 0; rule < tileSet.frameLengths[group]; rule++) {
						int ruleIndex = rule + firstRule;
						if (GameView.pointInRect(terrain[cellIndex] & 0xf, (terrain[cellIndex] & 0xf0) >> 4, tileSet.tileIdsA[ruleIndex], tileSet.tileIdsB[ruleIndex], tileSet.tileFlagsA[ruleIndex], tileSet.tileFlagsB[ruleIndex])) {
							// Neighbour bits go clockwise from the top-left: 0 NW, 1 N, 2 NE, 3 E,
							// 4 SE, 5 S, 6 SW, 7 W. Cells off the map count as terrain 0.
							neighborBits[0] = tileX > 0 && tileY > 0 ? terrain[(cellIndex - widthTiles) - 1] & 0xff : 0;
							neighborBits[1] = tileY > 0 ? terrain[cellIndex - widthTiles] & 0xff : 0;
							neighborBits[2] = (tileX < widthTiles - 1) && tileY > 0 ? terrain[(cellIndex - widthTiles) + 1] & 0xff : 0;
							neighborBits[3] = tileX < widthTiles - 1 ? terrain[cellIndex + 1] & 0xff : 0;
							neighborBits[4] = (tileX < widthTiles - 1) && (tileY < heightTiles - 1) ? terrain[(widthTiles + cellIndex) + 1] & 0xff : 0;
							neighborBits[5] = tileY < heightTiles - 1 ? terrain[widthTiles + cellIndex] & 0xff : 0;
							neighborBits[6] = (tileX > 0) && (tileY < heightTiles - 1) ? terrain[(widthTiles + cellIndex) - 1] & 0xff : 0;
							neighborBits[7] = tileX > 0 ? terrain[cellIndex - 1] & 0xff : 0;

							int ruleMask = 0;
							for (int neighbor = 0; neighbor < neighborCount; neighbor++) {
								ruleMask = GameView.pointInRect(neighborBits[neighbor] & 0xf, (neighborBits[neighbor] >> 4) & 0xf, tileSet.tileRotationsA[ruleIndex], tileSet.tileRotationsB[ruleIndex], tileSet.tileExtraA[ruleIndex], tileSet.tileExtraB[ruleIndex]) ? (1 << neighbor) | ruleMask
										: ruleMask;
							}

							// Masks from all matching rules in a group are OR'd together.
							groupMask |= ruleMask;
						}
					}

					if (groupMask > 0) {
						if (primaryFree) {
							primaryTileIds[cellIndex] = (byte) groupMask;
							primaryTileIndex[cellIndex] = (byte) group;
							primaryFree = false;
						} else {
							secondaryTileIds[cellIndex] = (byte) groupMask;
							secondaryTileIndex[cellIndex] = (byte) group;
							break;
						}
					}
				}

				cellIndex++;
			}
		}

	}

	public void scrollRight(int pixels) {
		if (widthTiles < 21) {
			offsetX = 0;
		} else {
			offsetX = offsetX + pixels;

			if (offsetX > 0) {
				if (scrollTileX > 0) {
					loadColumn(-1);
					offsetX -= 16;
				} else {
					offsetX = 0;
				}
			}
		}
	}

	/**
	 * Clamps the top-left tile so the view never passes the map's right or bottom edge, then
	 * clears the buffer and redraws every cell in view.
	 */
	public void setView(int tileX, int tileY) {
		scrollTileX = GameView.clamp(tileX, 0, Math.max(0, widthTiles - 21));
		scrollTileY = GameView.clamp(tileY, 0, Math.max(0, heightTiles - 30));
		String viewText = "View: " + scrollTileX + ":" + scrollTileY;
		offsetX = 0;
		offsetY = 0;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 336, 480);
		int endX = scrollTileX + 21;
		if (endX > widthTiles)
			endX = widthTiles;

		int endY = scrollTileY + 30;
		if (endY > heightTiles)
			endY = heightTiles;

		int startX = scrollTileX;

		for (int row = scrollTileY; row < endY; row++) {
			for (int column = startX; column < endX; column++)
				drawCell(column, row);

		}

	}

	/**
	 * At -28 the buffer's bottom edge (480 - 28 = 452) meets the view's bottom.
	 */
	public void scrollUp(int pixels) {
		if (heightTiles < 30) {
			offsetY = Math.max(Math.min(0, offsetY - pixels), Math.min(0, 452 - pixelHeight));
		} else {
			offsetY = offsetY - pixels;

			if (offsetY <= -(30 - 2)) {
				if (scrollTileY + 30 < heightTiles + 0) {
					loadRow(1);
					offsetY += 16;
				} else {
					offsetY = -(30 - 2);
				}
			}
		}
	}

	public void scrollDown(int pixels) {
		if (heightTiles < 30) {
			offsetY = Math.max(Math.min(0, offsetY + pixels), Math.min(0, 452 - pixelHeight));
		} else {
			offsetY = offsetY + pixels;

			if (offsetY > 0) {
				if (scrollTileY > 0) {
					loadRow(-1);
					offsetY -= 16;
				} else {
					offsetY = 0;
				}
			}
		}
	}

	/**
	 * Steps scrollTileX by direction and redraws only the buffer column that entered: the rightmost when direction
	 * is 1, otherwise the leftmost. The strip is blacked out first so cells off the map stay
	 * black.
	 */
	public void loadColumn(int direction) {
		scrollTileX = GameView.clamp(scrollTileX + direction, 0, Math.max(0, widthTiles - 21));
		int endRow = scrollTileY + 30;
		if (endRow > heightTiles)
			endRow = heightTiles;
		int startRow = scrollTileY < 0 ? 0 : scrollTileY;
		int column = direction != 1 ? scrollTileX : (scrollTileX + 21) - 1;

		int wrappedColumn;
		for (wrappedColumn = column; wrappedColumn < 0; wrappedColumn += 21);
		int bufferX = (wrappedColumn % 21) * 16;
		graphics.setColor(0);
		graphics.fillRect(bufferX, 0, 16, 480);
		if (column >= 0 && column < widthTiles) {
			for (int row = startRow; row < endRow; row++)
				drawCell(column, row);

		}
	}

	/**
	 * Row counterpart of loadColumn over the 30-row buffer.
	 */
	public void loadRow(int direction) {
		scrollTileY = GameView.clamp(scrollTileY + direction, 0, Math.max(0, heightTiles - 30));
		int endColumn = scrollTileX + 21;
		if (endColumn > widthTiles)
			endColumn = widthTiles;
		int startColumn = scrollTileX < 0 ? 0 : scrollTileX;
		int row = direction != 1 ? scrollTileY : (scrollTileY + 30) - 1;

		int wrappedRow;
		for (wrappedRow = row; wrappedRow < 0; wrappedRow += 30);
		int bufferY = (wrappedRow % 30) * 16;
		graphics.setColor(0);
		graphics.fillRect(0, bufferY, 336, 16);
		if (row >= 0 && row < heightTiles) {
			for (int column = startColumn; column < endColumn; column++)
				drawCell(column, row);

		}
	}
}
