/*
 * Describes one item instance. It holds an index that selects an entry in Inventory's tables, a
 * packed byte of level and kind, modifier bytes, and a bit mask with 5-bit values packed into an
 * int. setIndex keeps tableIndex in step with index, and the parameter getters and the two sum
 * methods read attribute rows through it. read and write use the same field order, and the
 * extended form stops after the flags byte. The sum methods and unpackers return shared static
 * arrays, so each call overwrites the previous result of the same kind.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Piece {
    /**
     * Scratch arrays returned by the unpack and sum methods; callers must copy a result before the
     * next call that reuses the same array.
     */
    private static byte[] tmpBytes8 = new byte[8];
    private static byte[] tmpBytes11 = new byte[11];
    private static int[] cacheSums8 = new int[8];
    private static int[] tmpSums8 = new int[8];
    private static int[] cacheSums11 = new int[11];
    private static int[] tmpSums11 = new int[11];
    /**
     * Per-stat multipliers for the packed values: computeRates divides rates11 products by 10, and
     * computeSums divides rates8 products by 100.
     */
    public static int[] rates11 = {80, 60, 40, 50, 50, 60, 5, 10, 10, 5, 10};
    public static int[] rates8 = {50, 50, 50, 50, 50, 50, 50, 50};
    /**
     * Extra percent that scaleByLevel adds for each kind, indexed 0..6.
     */
    private static int[] scaleSteps = {0, 10, 20, 40, 70, 120, 120};
    /**
     * Shared instances built with the no-argument constructor: index 0 and no table entry.
     */
    public static Piece EMPTY = new Piece();
    public static Piece BASIC = new Piece();
    public static Piece RANDOM = new Piece();
    public static Piece SOLID = new Piece();
    public static Piece SPECIAL = new Piece();
    public static Piece BLOCK = new Piece();
    public byte modA;
    public byte modB;
    public byte modC;
    public byte modD;
    /**
     * The low 8 bits choose which of the 8 stats get a packed value, and bits 8..18 choose which
     * of the 11 rates do.
     */
    public int mask;
    public int packedData;
    private byte flags;
    public short extra;
    public short index;
    public short tableIndex;
    /**
     * Bits 0..2 hold the kind and the higher bits hold the level; the two-int constructor and
     * decreaseCount also use the whole byte as a count.
     */
    public byte packed;

    public Piece() {
        this.index = 0;
        // -1 means no Inventory entry has been looked up; setIndex replaces it when a nonzero
        // index is set.
        this.tableIndex = -1;
    }

    public Piece(final int idx, final int cnt) {
        this.tableIndex = -1;
        this.setIndex(idx);
        this.packed = (byte)cnt;
    }

    public Piece(final DataInputStream stream, final boolean extended) throws IOException {
        this.tableIndex = -1;
        this.read(stream, extended);
    }

    /**
     * Levels outside 0..9 return the value unchanged. Otherwise the value is scaled by
     * (GameMain.extraValues[level]+100)% and then (scaleSteps[kind]+100)%. For example, entry 20,
     * kind 2 and value 50 give 50*120*120/10000 = 72. kind must stay within 0..6.
     */
    public static int scaleByLevel(final int value, final int level, final int kind) {
        if (level > 9 || level < 0) {
            return value;
        }
        return (int)((long)((GameMain.extraValues[level] + 100) * value) * (Piece.scaleSteps[kind] + 100) / 10000L);
    }

    /**
     * Looks up the entry for pack(47, key) and returns the position of its first attribute row
     * whose attrA is 0 (primary) or 1 (otherwise), or -1 if there is none. Keys 0 and 1, and keys
     * with no entry, give -1, so modifier bytes of 0 or 1 add nothing.
     */
    private static int findSlot(final int key, final boolean primary) {
        if (key <= 1) {
            return -1;
        }
        final short idx = Inventory.indexOfItem(Piece.pack(47, key));
        if (idx < 0) {
            return -1;
        }
        final int base = Inventory.itemOffsets[idx];
        for (int i = 0; i < Inventory.itemSizes[idx]; ++i) {
            int n;
            if (primary) {
                if (Inventory.attrA[base + i] == 0) {
                    n = base + i;
                    return n;
                }
            }
            else if (Inventory.attrA[base + i] == 1) {
                n = base + i;
                return n;
            }
        }
        return -1;
    }

    // Combines the low and high parts into a single id; the offset makes it negative for small values.
    public static short pack(final int low, final int high) {
        // For example, low 47 and high 5 give 640 + 47 + 32768 = 33455, which the short cast wraps
        // to -32081.
        return (short) ((high << 7) + low + 32768);
    }

    /**
     * Scans the rows of the entry that tableIndex points to, using the item tables for a negative
     * index and the slot tables otherwise. Returns attrB of the first row whose attrA equals key,
     * or def when there is no entry or no match.
     */
    public byte getByteParam(final int key, byte def) {
        if (this.tableIndex >= 0) {
            int i = this.isNegativeIndex() ? Inventory.itemOffsets[this.tableIndex] : Inventory.slotOffsets[this.tableIndex];
            final int end = (this.isNegativeIndex() ? Inventory.itemSizes[this.tableIndex] : Inventory.slotLengths[this.tableIndex]) + i;
            while (i < end) {
                if (Inventory.attrA[i] == key) {
                    return Inventory.attrB[i];
                }
                ++i;
            }
        }
        return def;
    }

    public int getKind() {
        return (int)this.packed & 0x7;
    }

    /**
     * Same scan as getByteParam, but it returns attrS of the matching row.
     */
    public short getShortParam(final int key, short def) {
        if (this.tableIndex >= 0) {
            int i = this.isNegativeIndex() ? Inventory.itemOffsets[this.tableIndex] : Inventory.slotOffsets[this.tableIndex];
            final int end = (this.isNegativeIndex() ? Inventory.itemSizes[this.tableIndex] : Inventory.slotLengths[this.tableIndex]) + i;
            while (i < end) {
                if (Inventory.attrA[i] == key) {
                    return Inventory.attrS[i];
                }
                ++i;
            }
        }
        return def;
    }

    /**
     * Only a changed index refreshes tableIndex: a negative index resolves through indexOfItem, a
     * positive one through indexOfEquip, and 0 leaves it at -1. Setting the same index again
     * returns early, so the earlier lookup is kept.
     */
    public void setIndex(final int idx) {
        if (this.index != idx) {
            this.tableIndex = -1;
            if ((this.index = (short) idx) < 0) {
                this.tableIndex = Inventory.indexOfItem(this.index);
            }
            if (this.index > 0) {
                this.tableIndex = Inventory.indexOfEquip(this.index);
            }
        }
    }

    public void init(final int idx, final byte kind, final byte level) {
        this.set(idx, kind, level, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public void set(final int idx, final byte kindBits, final byte level, final int flags, final int extra, final int modA, final int modB, final int modC, final int modD, final int mask, final int packedData) {
        this.setIndex(idx);
        // The level is shifted above the three kind bits; keep the level within 0..15 so the sum
        // fits the byte.
        this.packed = (byte)((level << 3) + kindBits);
        this.flags = (byte)flags;
        this.extra = (short)extra;
        this.modA = (byte)modA;
        this.modB = (byte)modB;
        this.modC = (byte)modC;
        this.modD = (byte)modD;
        this.mask = mask;
        this.packedData = packedData;
    }

    /**
     * Unlike set, stores newType as the whole packed byte and clears every other field.
     */
    public void setType(final int idx, final int newType) {
        this.setIndex(idx);
        this.packed = (byte)newType;
        this.flags = 0;
        this.extra = 0;
        this.modA = 0;
        this.modB = 0;
        this.modC = 0;
        this.modD = 0;
        this.mask = 0;
        this.packedData = 0;
    }

    /**
     * The field order must match read; the extended form writes only the index, packed and flags.
     */
    public void write(final PacketBuffer buf, final boolean extended) {
        buf.writeShort(this.index);
        buf.writeByte(this.packed);
        buf.writeByte(this.flags);
        if (!extended) {
            buf.writeShort(this.extra);
            buf.writeByte(this.modA);
            buf.writeByte(this.modB);
            buf.writeByte(this.modC);
            buf.writeByte(this.modD);
            buf.writeInt(this.mask);
            buf.writeInt(this.packedData);
        }
    }

    public void read(final DataInputStream stream, final boolean extended) throws IOException {
        // Goes through setIndex so tableIndex is resolved for the index just read.
        this.setIndex(stream.readShort());
        this.packed = stream.readByte();
        this.flags = stream.readByte();
        if (!extended) {
            this.extra = stream.readShort();
            this.modA = stream.readByte();
            this.modB = stream.readByte();
            this.modC = stream.readByte();
            this.modD = stream.readByte();
            this.mask = stream.readInt();
            this.packedData = stream.readInt();
        }
    }

    /**
     * Totals the 8 stats for a positive index. It adds the base rows with attrA 0, scaled by
     * scaleByLevel, then each packed 5-bit value times rates8 over 100 (at least 1), then the
     * primary row found for each of modA, modB and modC. direct picks one of two shared arrays, so
     * two results can be held at once. Other indices return all zeros.
     */
    public int[] computeSums(final boolean direct) {
        int[] sums;
        if (direct) {
            sums = Piece.cacheSums8;
        }
        else {
            sums = Piece.tmpSums8;
        }
        for (int i = 0; i < 8; ++i) {
            sums[i] = 0;
        }
        if (this.isPositiveIndex()) {
            final int kind = this.getKind();
            final int level = this.getLevel();
            final int base = Inventory.slotOffsets[this.tableIndex];
            for (int i = 0; i < Inventory.slotLengths[this.tableIndex]; ++i) {
                final int attrIdx = base + i;
                if (Inventory.attrA[attrIdx] == 0) {
                    final byte t = Inventory.attrB[attrIdx];
                    sums[t] += scaleByLevel(Inventory.attrS[attrIdx], level, kind);
                }
            }
            final byte[] bytes = this.unpackBytesA();
            for (int i = 0; i < 8; ++i) {
                if (bytes[i] != 0) {
                    // For example, value 3 at rate 50 gives 150/100 = 1, and value 1 gives 0,
                    // which is raised to 1 below.
                    int amount = bytes[i] * Piece.rates8[i] / 100;
                    if (bytes[i] == 0) {
                        amount = 0;
                    }
                    else if (amount == 0) {
                        amount = 1;
                    }
                    sums[i] += amount;
                }
            }
            final int slotA = findSlot(this.modA, true);
            if (slotA >= 0) {
                final byte stat = Inventory.attrB[slotA];
                sums[stat] += Inventory.attrS[slotA];
            }
            final int slotB = findSlot(this.modB, true);
            if (slotB >= 0) {
                final byte stat = Inventory.attrB[slotB];
                sums[stat] += Inventory.attrS[slotB];
            }
            final int slotC = findSlot(this.modC, true);
            if (slotC >= 0) {
                final byte stat = Inventory.attrB[slotC];
                sums[stat] += Inventory.attrS[slotC];
            }
        }
        return sums;
    }

    /**
     * The arithmetic shift keeps the sign, so a packed byte with its top bit set gives a negative
     * level, which scaleByLevel returns unscaled.
     */
    public int getLevel() {
        return (int)this.packed >> 3;
    }

    public boolean hasFlag(final int flag) {
        return ((int)this.flags & flag) != 0x0;
    }

    /**
     * Same steps as computeSums over 11 rates: rows with attrA 1, the unpackBytesB values times
     * rates11 over 10, and the non-primary rows for the three modifiers.
     */
    public int[] computeRates(final boolean direct) {
        int[] sums;
        if (direct) {
            sums = Piece.cacheSums11;
        }
        else {
            sums = Piece.tmpSums11;
        }
        for (int i = 0; i < 11; ++i) {
            sums[i] = 0;
        }
        if (this.isPositiveIndex()) {
            final int kind = this.getKind();
            final int level = this.getLevel();
            final int base = Inventory.slotOffsets[this.tableIndex];
            for (int i = 0; i < Inventory.slotLengths[this.tableIndex]; ++i) {
                final int attrIdx = base + i;
                if (Inventory.attrA[attrIdx] == 1) {
                    final byte t = Inventory.attrB[attrIdx];
                    sums[t] += scaleByLevel(Inventory.attrS[attrIdx], level, kind);
                }
            }
            final byte[] bytes = this.unpackBytesB();
            for (int i = 0; i < 11; ++i) {
                if (bytes[i] != 0) {
                    // For example, value 2 at rate 5 gives 10/10 = 1, and value 1 at rate 80 gives
                    // 8.
                    int amount = bytes[i] * Piece.rates11[i] / 10;
                    if (bytes[i] == 0) {
                        amount = 0;
                    }
                    else if (amount == 0) {
                        amount = 1;
                    }
                    sums[i] += amount;
                }
            }
            final int slotA = findSlot(this.modA, false);
            if (slotA >= 0) {
                final byte stat = Inventory.attrB[slotA];
                sums[stat] += Inventory.attrS[slotA];
            }
            final int slotB = findSlot(this.modB, false);
            if (slotB >= 0) {
                final byte stat = Inventory.attrB[slotB];
                sums[stat] += Inventory.attrS[slotB];
            }
            final int slotC = findSlot(this.modC, false);
            if (slotC >= 0) {
                final byte stat = Inventory.attrB[slotC];
                sums[stat] += Inventory.attrS[slotC];
            }
        }
        return sums;
    }

    public int getIndexBits() {
        return (int)this.index & 0x7F;
    }

    /**
     * Uses packed as a count; at 0 or below it clears the index and the count, leaving the piece
     * empty.
     */
    public void decreaseCount(final int n) {
        this.packed -= n;
        if (this.packed <= 0) {
            this.setIndex(0);
            this.packed = 0;
        }
    }

    public int getSmallIndex() {
        return (int)this.index & 0xF;
    }

    /**
     * For a non-negative index getSpecialIndex is 0, so attrMap2[0] decides.
     */
    public boolean hasTrait(final int flag) {
        return (Inventory.attrMap2[this.getSpecialIndex()] & flag) > 0;
    }

    /**
     * getNormalIndex and getSpecialIndex split getIndexBits by sign: each returns the low 7 bits
     * for its own sign and 0 otherwise.
     */
    public int getNormalIndex() {
        if (this.isNegativeIndex()) {
            return 0;
        }
        return this.getIndexBits();
    }

    public int getSpecialIndex() {
        if (this.isNegativeIndex()) {
            return this.getIndexBits();
        }
        return 0;
    }

    public boolean isNegativeIndex() {
        return this.index < 0;
    }

    public boolean isPositiveIndex() {
        return this.index > 0;
    }

    public boolean isZeroIndex() {
        return this.index == 0;
    }

    // Each bit set in the low 8 bits of mask takes the next 5-bit value from packedData.
    public byte[] unpackBytesA() {
        // Only 25 bits are kept, room for five 5-bit values across both unpackers together; values
        // past the fifth read as 0.
        int rem = this.packedData & 0x1FFFFFF;
        for (int i = 0; i < 8; ++i) {
            Piece.tmpBytes8[i] = 0;
            if ((this.mask & 1 << i) != 0x0) {
                Piece.tmpBytes8[i] = (byte)(rem & 0x1F);
                rem >>= 5;
            }
        }
        return Piece.tmpBytes8;
    }

    // Skips the values used by unpackBytesA, then reads one 5-bit value per bit set in mask >> 8.
    public byte[] unpackBytesB() {
        int rem = this.packedData & 0x1FFFFFF;
        for (int i = 0; i < 8; ++i) {
            if ((this.mask & 1 << i) != 0x0) {
                rem >>= 5;
            }
        }
        // Bits 0..10 of this shifted mask select the 11 rates.
        final int flags2 = this.mask >> 8;
        for (int i = 0; i < 11; ++i) {
            Piece.tmpBytes11[i] = 0;
            if ((1 << i & flags2) != 0x0) {
                Piece.tmpBytes11[i] = (byte)(rem & 0x1F);
                rem >>= 5;
            }
        }
        return Piece.tmpBytes11;
    }
}
