/*
 * Holds a tile set: a 256-entry colour map into an atlas image, rule groups that
 * TileMap.computeTileIds matches against terrain nibbles, and a table of sprite rectangles with
 * anchor offsets. readFrames fills the colour map, rules and sprites, then readImage or the
 * archive supplies the atlas image. drawFrame, drawActor and computeActorBounds share one
 * offset-by-transform calculation, so a change to one case must be made in all three.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileSet {

	/**
	 * Atlas that colour-map cells and sprite rectangles are cut from.
	 */
	public Bitmapper image;
	public int id;
	/**
	 * Maps a tile id to an atlas cell, as TileMap reads it: low nibble is the column and high
	 * nibble the row, each times 16 px.
	 */
	public byte colorMap[] = new byte[256];
	/**
	 * Number of rule groups; TileMap tries them in this order and keeps at most two matching
	 * groups per cell.
	 */
	public int frameCount;
	public byte frameLengths[];
	public int frameOffsets[]; // starting index of each group in the rule arrays.
	/**
	 * Rule arrays all have the same length and are indexed by frameOffsets[group] + rule. TileMap
	 * passes the A/B id and flag pairs to GameView.pointInRect with the cell's terrain nibbles,
	 * and the rotation and extra pairs with each neighbour's nibbles.
	 */
	public byte tileIdsA[];
	public byte tileIdsB[];
	public byte tileFlagsA[];
	public byte tileFlagsB[];
	public byte tileRotationsA[];
	public byte tileRotationsB[];
	public byte tileExtraA[];
	public byte tileExtraB[];
	private int spriteCount; // number of sprite entries.
	/**
	 * Sprite arrays are indexed by sprite id: atlas position, size, anchor offset and flag.
	 */
	private short spriteXs[];
	private short spriteYs[];
	private byte spriteWidths[];
	private byte spriteHeights[];
	private byte spriteOffsetX[];
	private byte spriteOffsetY[];
	private byte spriteFlags[]; // entries above 9 are not drawn

	/**
	 * Reads tables from archive.nextStream() first and the image from archive.nextImage() after;
	 * id stays 0 here.
	 */
	public TileSet(BinArchive archive) throws IOException {
		readFrames(archive.nextStream());
		image = archive.nextImage();
	}

	public TileSet(DataInputStream stream, int setId) {
		// id is set before reading, so it keeps its value even if the read below fails.
		id = setId;
		// Any exception is caught and ignored, leaving whichever fields were filled before it;
		// close is reached only on success.
		try {
			readFrames(stream);
			readImage(stream);
			stream.close();
		} catch (Exception ex) {
		}
	}

	public TileSet(DataInputStream stream, PacketRecord record) throws IOException {
		// Header: id, an int that is read and dropped, then the length of the data block.
		id = stream.readInt();
		stream.readInt();
		int dataLength = stream.readUnsignedShort();
		// The data block comes from the record under key id + 0x10000000 and holds the same layout
		// the other stream constructor reads.
		DataInputStream dataStream = record.readStream(GameMain.saveStore, id + 0x10000000, dataLength);
		readFrames(dataStream);
		readImage(dataStream);
		dataStream.close();
	}

	private void readFrames(DataInputStream stream) throws IOException {
		// Exactly 256 bytes are read; readFully throws if the stream ends sooner.
		stream.readFully(colorMap);
		frameCount = stream.readByte();
		frameLengths = new byte[frameCount];
		frameOffsets = new int[frameCount];
		int ruleCount = 0;
		// Prefix sums of group lengths: lengths 3 and 2 give offsets 0 and 3 and ruleCount 5.
		for (int group = 0; group < frameCount; group++) {
			frameLengths[group] = stream.readByte();
			frameOffsets[group] = ruleCount;
			ruleCount += frameLengths[group];
		}

		tileIdsA = new byte[ruleCount];
		tileIdsB = new byte[ruleCount];
		tileFlagsA = new byte[ruleCount];
		tileFlagsB = new byte[ruleCount];
		tileRotationsA = new byte[ruleCount];
		tileRotationsB = new byte[ruleCount];
		tileExtraA = new byte[ruleCount];
		tileExtraB = new byte[ruleCount];
		// The eight arrays are stored back to back, each ruleCount bytes, so one rule's fields
		// share an index.
		stream.readFully(tileIdsA);
		stream.readFully(tileIdsB);
		stream.readFully(tileFlagsA);
		stream.readFully(tileFlagsB);
		stream.readFully(tileRotationsA);
		stream.readFully(tileRotationsB);
		stream.readFully(tileExtraA);
		stream.readFully(tileExtraB);

		// entryCount records follow, each stored under its own id. Ids at or past spriteCount are read and
		// dropped, and unlisted ids stay zero.
		int entryCount = stream.readUnsignedByte();
		// The stored byte plus one, so spriteCount is 1..256 and any unsigned spriteId 0..255 can
		// fit.
		spriteCount = stream.readUnsignedByte() + 1;
		spriteXs = new short[spriteCount];
		spriteYs = new short[spriteCount];
		spriteWidths = new byte[spriteCount];
		spriteHeights = new byte[spriteCount];
		spriteOffsetX = new byte[spriteCount];
		spriteOffsetY = new byte[spriteCount];
		spriteFlags = new byte[spriteCount];

		for (int entry = 0; entry < entryCount; entry++) {
			int spriteId = stream.readUnsignedByte();
			short x = stream.readShort();
			short y = stream.readShort();
			byte width = stream.readByte();
			byte height = stream.readByte();
			byte offsetX = stream.readByte();
			byte offsetY = stream.readByte();
			byte spriteFlag = stream.readByte();
			if (spriteId < spriteCount) {
				spriteXs[spriteId] = x;
				spriteYs[spriteId] = y;
				spriteWidths[spriteId] = width;
				spriteHeights[spriteId] = height;
				spriteOffsetX[spriteId] = offsetX;
				spriteOffsetY[spriteId] = offsetY;
				spriteFlags[spriteId] = spriteFlag;
			}
		}

	}

	private void readImage(DataInputStream stream) throws IOException {
		// Image data is length-prefixed with an unsigned short, up to 65535 bytes.
		int length = stream.readUnsignedShort();
		byte data[] = new byte[length];
		stream.readFully(data);
		image = Bitmapper.decode(data, 0, length);
	}

	/**
	 * Draws sprite spriteId anchored at (x, y) with the given transform. Transforms 1 and 3 measure y from the
	 * far edge, 2 and 3 do so for x, and 4 to 7 swap the offsets between axes. With offset (4, 6),
	 * size 16x24 and transform 2, the sprite starts at (x - 12, y - 6). It is skipped when it
	 * misses the 320x452 view.
	 */
	public void drawFrame(Renderer graphics, int spriteId, int x, int y, int transform) {
		// The comparison is on signed bytes, so flags stored as 128..255 read as negative and are
		// drawn.
		if (spriteFlags[spriteId] <= 9) {
			int offsetX = spriteOffsetX[spriteId];
			int offsetY = spriteOffsetY[spriteId];
			int width = spriteWidths[spriteId] & 0xff;
			int height = spriteHeights[spriteId] & 0xff;
			int shiftY;
			int shiftX;
			switch (transform & 7) {
			case 0:
				shiftY = -offsetY;
				shiftX = -offsetX;
				break;

			case 1:
				shiftY = offsetY - height;
				shiftX = -offsetX;
				break;

			case 2:
				shiftY = -offsetY;
				shiftX = offsetX - width;
				break;

			case 3:
				shiftY = offsetY - height;
				shiftX = offsetX - width;
				break;

			case 4:
				shiftY = -offsetX;
				shiftX = -offsetY;
				break;

			case 5:
				shiftY = -offsetX;
				shiftX = offsetY - height;
				break;

			case 6:
				shiftY = offsetX - width;
				shiftX = -offsetY;
				break;

			case 7:
				shiftY = offsetX - width;
				shiftX = offsetY - height;
				break;

			default:
				shiftY = offsetY;
				shiftX = offsetX;
				break;
			}
			// For transforms 4 to 7 the on-screen box has width and height swapped.
			if (GameView.rectsOverlap(0, 0, 320, 452, x + shiftX, y + shiftY, (transform & 7) < 4 ? width : height, (transform & 7) < 4 ? height : width))
				graphics.drawSpriteClipped(image, spriteXs[spriteId], spriteYs[spriteId], width, height, transform, x + shiftX, y + shiftY, 20);
		}
	}

	/**
	 * Like drawFrame without the view test, and it stores the negated anchor in leftExtent/topExtent
	 * and the extent past the anchor in rightExtent/bottomExtent. Width and height swap for
	 * transforms 4 and up.
	 */
	public void drawActor(Renderer graphics, BeamEffect effect, int x, int y) {
		// effect.timer selects the sprite and effect.spriteIndex is the transform.
		if (spriteFlags[effect.timer] <= 9) {
			int offsetX = spriteOffsetX[effect.timer];
			int offsetY = spriteOffsetY[effect.timer];
			int width = spriteWidths[effect.timer] & 0xff;
			int height = spriteHeights[effect.timer] & 0xff;
			int shiftY;
			int shiftX;
			switch (effect.spriteIndex & 7) {
			case 0:
				shiftY = -offsetY;
				shiftX = -offsetX;
				break;

			case 1:
				shiftY = offsetY - height;
				shiftX = -offsetX;
				break;

			case 2:
				shiftY = -offsetY;
				shiftX = offsetX - width;
				break;

			case 3:
				shiftY = offsetY - height;
				shiftX = offsetX - width;
				break;

			case 4:
				shiftY = -offsetX;
				shiftX = -offsetY;
				break;

			case 5:
				shiftY = -offsetX;
				shiftX = offsetY - height;
				break;

			case 6:
				shiftY = offsetX - width;
				shiftX = -offsetY;
				break;

			case 7:
				shiftY = offsetX - width;
				shiftX = offsetY - height;
				break;

			default:
				shiftY = offsetY;
				shiftX = offsetX;
				break;
			}
			graphics.drawSpriteClipped(image, spriteXs[effect.timer], spriteYs[effect.timer], width, height, effect.spriteIndex, x + shiftX, y + shiftY, 20);
			effect.leftExtent = (short) -shiftX;
			effect.topExtent = (short) -shiftY;
			// Tests the whole spriteIndex, not its low three bits as the switch does.
			if (effect.spriteIndex < 4) {
				effect.rightExtent = (short) (width - effect.leftExtent);
				effect.bottomExtent = (short) (height - effect.topExtent);
			} else {
				effect.rightExtent = (short) (height - effect.leftExtent);
				effect.bottomExtent = (short) (width - effect.topExtent);
			}
		}
	}

	/**
	 * Computes the same extents as drawActor without drawing and without the flag test. With
	 * offset (4, 6), size 16x24 and transform 2, shiftX is 4 - 16 = -12 and shiftY is -6, giving
	 * leftExtent 12, topExtent 6, rightExtent 4 and bottomExtent 18.
	 */
	public void computeActorBounds(BeamEffect effect) {
		int offsetX = spriteOffsetX[effect.timer];
		int offsetY = spriteOffsetY[effect.timer];
		int width = spriteWidths[effect.timer] & 0xff;
		int height = spriteHeights[effect.timer] & 0xff;
		int shiftX;
		int shiftY;
		switch (effect.spriteIndex & 7) {
		case 0:
			shiftX = -offsetX;
			shiftY = -offsetY;
			break;

		case 1:
			shiftX = -offsetX;
			shiftY = offsetY - height;
			break;

		case 2:
			shiftX = offsetX - width;
			shiftY = -offsetY;
			break;

		case 3:
			shiftX = offsetX - width;
			shiftY = offsetY - height;
			break;

		case 4:
			shiftX = -offsetY;
			shiftY = -offsetX;
			break;

		case 5:
			shiftX = offsetY - height;
			shiftY = -offsetX;
			break;

		case 6:
			shiftX = -offsetY;
			shiftY = offsetX - width;
			break;

		case 7:
			shiftX = offsetY - height;
			shiftY = offsetX - width;
			break;

		default:
			shiftX = offsetX;
			shiftY = offsetY;
			break;
		}

		effect.leftExtent = (short) -shiftX;
		effect.topExtent = (short) -shiftY;
		if (effect.spriteIndex < 4) {
			effect.rightExtent = (short) (width - effect.leftExtent);
			effect.bottomExtent = (short) (height - effect.topExtent);
		} else {
			effect.rightExtent = (short) (height - effect.leftExtent);
			effect.bottomExtent = (short) (width - effect.topExtent);
		}
	}
}
