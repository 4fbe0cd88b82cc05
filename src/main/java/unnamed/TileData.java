/*
 * Loads three tables of 16-bit values from a stream in a fixed order (points, strips, links), then
 * a trailing block of bytes whose length depends on the format version v. Each row of the strip
 * and link tables starts with a header recording its own length and entry count. Any exception
 * ends loading silently, and tables not yet reached keep their earlier values.
 */
package unnamed;

import java.io.DataInputStream;
import java.lang.reflect.Array;

public final class TileData {
    public static final int[][] transformTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };
    private int linkCount;
    public byte[] extraData;
    int[][] linkTable;
    int[][] pointTable;
    int[][] stripTable;
    private int stripCount;
    private int pointCount;

    public static void drawTransformed(final Renderer renderer, final Bitmapper sprite, final int srcU, final int srcV, final int sizeU, final int sizeV, final int transform, final int x, final int y, final int align) {
        // Forwards to Renderer.drawSpriteClipped with the same arguments.
        renderer.drawSpriteClipped(sprite, srcU, srcV, sizeU, sizeV, transform, x, y, align);
    }

    public int getLinkCount() {
        return this.linkCount;
    }

    public void load(final DataInputStream stream, final int v) {
        try {
            this.pointCount = stream.readShort();
            // Each point row holds four shorts.
            final int[] sizes = {this.pointCount, 4};
            this.pointTable = (int[][])Array.newInstance(Integer.TYPE, sizes);
            for (int i = 0; i < this.pointCount; ++i) {
                this.pointTable[i][0] = stream.readShort();
                this.pointTable[i][1] = stream.readShort();
                this.pointTable[i][2] = stream.readShort();
                this.pointTable[i][3] = stream.readShort();
            }
            this.stripCount = stream.readShort();
            this.stripTable = new int[this.stripCount][];
            for (int i = 0; i < this.stripCount; ++i) {
                final int count = stream.readShort();
                // A strip row has 8 header slots (total length, count, and six zeros) followed by
                // four shorts per entry, so a count of 3 gives 20 slots.
                this.stripTable[i] = new int[count * 4 + 8];
                this.stripTable[i][0] = this.stripTable[i].length;
                this.stripTable[i][1] = count;
                this.stripTable[i][2] = 0;
                this.stripTable[i][3] = 0;
                int n = 8;
                for (int j = 0; j < count; ++j) {
                    this.stripTable[i][n + 0] = stream.readShort();
                    this.stripTable[i][n + 1] = stream.readShort();
                    this.stripTable[i][n + 2] = stream.readShort();
                    this.stripTable[i][n + 3] = stream.readShort();
                    n += 4;
                }
            }
            this.linkCount = stream.readShort();
            this.linkTable = new int[this.linkCount][];
            for (int i = 0; i < this.linkCount; ++i) {
                final int count = stream.readShort();
                final byte type = stream.readByte();
                int n3;
                // Type 1 stores a pair of shorts per entry and any other type a single short. Both
                // have a 4-slot header of length, count, type and one further short from the
                // stream. A count of 3 gives 10 slots for type 1 and 7 otherwise.
                if (type == 1) {
                    n3 = count * 2 + 4;
                }
                else {
                    n3 = count + 4;
                }
                this.linkTable[i] = new int[n3];
                this.linkTable[i][0] = this.linkTable[i].length;
                this.linkTable[i][1] = count;
                this.linkTable[i][2] = type;
                this.linkTable[i][3] = stream.readShort();
                if (type == 1) {
                    int n = 4;
                    for (int k = 0; k < count; ++k) {
                        this.linkTable[i][n] = stream.readShort();
                        this.linkTable[i][n + 1] = stream.readShort();
                        n += 2;
                    }
                }
                else {
                    int n = 4;
                    for (int k = 0; k < count; ++k) {
                        this.linkTable[i][n] = stream.readShort();
                        ++n;
                    }
                }
            }
            // Versions below 16 end with 9 bytes and later ones with 7; readFully throws if the
            // stream ends early.
            if (v < 16) {
                this.extraData = new byte[9];
            }
            else {
                this.extraData = new byte[7];
            }
            stream.readFully(this.extraData);
        }
        catch (Exception ex) {}
    }
}
