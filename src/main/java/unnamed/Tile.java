/*
 * Holds one image set read from a stream: a group, a width and height, and a list of anchor
 * points, with images taken from the game's fontSmall cache or loaded through buffSlotD.
 * checkState and getEntry share one slot formula, baseOffsets[type] + group·rowSizes[type] + index
 * − 1, to decide whether an image is already cached; otherwise getImage computes a separate load
 * index. computeCoord places a bitmap at an anchor under one of eight modes. The static array
 * tiles holds the instances, nine per column.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Tile {
    public static Tile[] tiles;
    /**
     * Both tables are indexed by type 0 to 8 and feed the cache slot formula.
     */
    private static short[] baseOffsets = {80, 40, 0, 144, 218, 144, 218, 104, 292};
    private static int[] rowSizes = {1000, 10, 10, 74, 74, 74, 74, 10, 10};
    private short count;
    private byte group;
    private byte width;
    private byte height;
    private short[] xs;
    private short[] ys;
    private byte type;
    private GameMain owner;

    public Tile(byte type, GameMain owner) {
        this.type = type;
        this.owner = owner;
    }

    /**
     * Nine rows per column, so column 2, row 3 is tiles[21].
     */
    public static Tile getCell(int col, int row) {
        return tiles[col * 9 + row];
    }

    /**
     * Returns −1 for a type outside 0 to 8, 0 for type 0 or a slot with a nonzero count, and 1
     * when value exceeds rowSizes[type] or the count is 0. Type 3, group 1, value 5 gives slot 144
     * + 74 + 4 = 222.
     */
    public int checkState(int value) {
        int state;
        if (type < rowSizes.length && type >= 0) {
            if (type == 0) {
                state = 0;
            } else if (value > rowSizes[type]) {
                state = 1;
            } else {
                int slot = baseOffsets[type] + group * rowSizes[type] + value - 1;
                state = owner.fontSmall.getCount(slot) > 0 ? 0 : 1;
            }
        } else {
            state = -1;
        }
        return state;
    }

    /**
     * Modes 1 to 3 mirror the anchor inside the tile: mode 2 with width 40, bitmap width 10 and hx
     * 5 gives x 25. Modes 4 to 7 compute one coordinate from the height and a stored value, then
     * derive the other from the width; unknown modes act like mode 0. Returns x when horizontal is
     * true, otherwise y.
     */
    public int computeCoord(int index, int mode, boolean horizontal, int bitmapWidth, int bitmapHeight) {
        byte w = width;
        byte h = height;
        short hx = xs[index];
        short hy = ys[index];
        int x;
        int y;
        switch (mode) {
            case 0:
                x = hx;
                y = hy;
                break;
            case 1:
                y = h - bitmapHeight - hy;
                x = hx;
                break;
            case 2:
                x = w - bitmapWidth - hx;
                y = hy;
                break;
            case 3:
                y = h - bitmapHeight - hy;
                x = w - bitmapWidth - hx;
                break;
            case 4:
                x = h - bitmapHeight + hy;
                y = w - bitmapWidth + x;
                break;
            case 5:
                y = w - bitmapWidth + hx;
                x = h - bitmapHeight - y;
                break;
            case 6:
                x = h - bitmapHeight + hy;
                y = w - bitmapWidth - x;
                break;
            case 7:
                x = h - bitmapHeight - hy;
                y = w - bitmapWidth - x;
                break;
            default:
                x = hx;
                y = hy;
        }
        return !horizontal ? y : x;
    }

    public int computeCoordFor(int index, int mode, boolean horizontal, Bitmapper bitmap) {
        return computeCoord(index, mode, horizontal, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Anchors fill indexes 1 to count and index 0 stays 0; the stored group byte is reduced by 10,
     * so 12 becomes 2.
     */
    public void readFrom(DataInputStream stream) throws IOException {
        count = stream.readShort();
        group = stream.readByte();
        group -= 10;
        width = stream.readByte();
        height = stream.readByte();
        xs = new short[count + 1];
        ys = new short[count + 1];
        for (int i = 1; i <= count; i++) {
            xs[i] = stream.readShort();
            ys[i] = stream.readShort();
        }
    }

    public Bitmapper getEntry(int index) {
        int state = checkState(index);
        Bitmapper entry;
        if (state < 0) {
            entry = null;
        } else if (state == 0) {
            int imageIndex = baseOffsets[type] + group * rowSizes[type] + index - 1;
            entry = owner.fontSmall.getEntry(imageIndex);
        } else {
            entry = getImage(index);
        }
        return entry;
    }

    /**
     * Type 5 maps to 12288 + group·1024 + index, type 6 to 16384 + group·1024 + index, and other
     * types to type·4096 + group·1024 + index; type 2, group 1, index 7 gives 9223.
     */
    public Bitmapper getImage(int index) {
        int imageIndex;
        switch (type) {
            case 5:
                imageIndex = group * 1024 + 12288 + index;
                break;
            case 6:
                imageIndex = group * 1024 + 16384 + index;
                break;
            default:
                imageIndex = type * 4096 + group * 1024 + index;
        }
        return owner.buffSlotD.getOrLoad(imageIndex, owner.fontSmall.getEntry(332));
    }
}
