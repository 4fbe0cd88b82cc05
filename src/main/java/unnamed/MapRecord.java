/*
 * Holds one record read from a binary stream: a fixed header, then count entries split into five
 * parallel arrays. isAreaFree checks a set of Fighter objects against the record's anchor and
 * targets, and the getters decode the packed size byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapRecord {
    public byte kind;
    public byte count;
    public byte anchor;
    public byte variant;
    public int threshold;
    public byte extra;
    private byte packed;
    public byte[] xs;
    public byte[] targets;
    public int[] offsets;
    public byte[] weights;
    public byte[] flags;

    /**
     * The empty record keeps all five entry arrays null.
     */
    public MapRecord() {
        kind = 0;
        count = 0;
    }

    /**
     * The fields are read in this fixed order, then 8 bytes per entry; count is a signed byte, so
     * a record holds at most 127 entries.
     */
    public MapRecord(DataInputStream dis) throws IOException {
        kind = dis.readByte();
        anchor = dis.readByte();
        variant = dis.readByte();
        threshold = dis.readInt();
        extra = dis.readByte();
        packed = dis.readByte();
        count = dis.readByte();
        xs = new byte[count];
        targets = new byte[count];
        offsets = new int[count];
        weights = new byte[count];
        flags = new byte[count];
        for (int i = 0; i < count; i++) {
            xs[i] = dis.readByte();
            targets[i] = dis.readByte();
            offsets[i] = dis.readInt();
            weights[i] = dis.readByte();
            flags[i] = dis.readByte();
        }
    }

    /**
     * Kind 6 needs every fighter to be neither attack-ready nor cast-ready; other kinds need only
     * the anchor not cast-ready and each listed target neither attack-ready nor cast-ready.
     */
    boolean isAreaFree(Fighter partStatus[]) {
        if (kind == 6) {
            for (int i = 0; i < partStatus.length; i++) {
                if (partStatus[i].isAttackReady()
                        || partStatus[i].isCastReady()) {
                    return false;
                }
            }

        } else {
            if (partStatus[anchor].isCastReady()) {
                return false;
            }
            for (int i = 0; i < targets.length; i++) {
                if (partStatus[targets[i]].isAttackReady()
                        || partStatus[targets[i]].isCastReady()) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getWidth() {
        // The low nibble plus 4 gives the width and the high nibble gives the height: packed 0x35
        // yields width 9, height 3.
        return (packed & 0xf) + 4;
    }

    public int getHeight() {
        return packed >> 4;
    }

    public boolean isSpecial() {
        return kind == 6 && threshold > 10;
    }
}
