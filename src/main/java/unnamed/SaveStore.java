/*
 * Keeps an index of saved blobs in a PrefCounter store. Parallel slot arrays pair a positive id
 * with the record holding the data and the data's CRC-32, and id 0 marks a free slot. The index is
 * serialized as a 2-byte count plus 12 bytes per slot and kept in record 1; the constructor either
 * writes it to an empty store or loads it. dirty stays true until that succeeds, and while it is
 * true lookups, saves and deletes refuse to act. saveEntryRange appends changed data, removes the
 * old record and rewrites the index; readBytes, openStream and readBitmap load data by id and,
 * optionally, by CRC.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveStore {

    static {
        byte chks[] = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    }

    /**
     * Parallel arrays over size slots: id (0 when free), record number in counter, and CRC-32 of
     * the stored bytes.
     */
    public int[] ids, offsets, crcs;

    public PrefCounter counter;

    /**
     * Slot count: starts at 64 and grows by 16. It fixes the index length at size * 12 + 2, which
     * is 770 bytes for 64 slots.
     */
    public int size;
    /**
     * True until the store has been opened and the index written or loaded; an exception in the
     * constructor leaves it true.
     */
    public boolean dirty;

    public SaveStore() {
        size = 64;
        dirty = true;
        counter = null;
        try {
            counter = PrefCounter.open("mmo2fs");
            if (counter != null) {
                if (counter.getCount() == 0) {
                    ids = new int[size];
                    offsets = new int[size];
                    crcs = new int[size];
                    // An empty store gets an index with every slot free as its first record.
                    counter.append(toBytes(), 0, size * 12 + 2);
                } else {
                    loadIndex(counter.load(1));
                }
                dirty = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the CRC kept for the id, or 0 when the id is absent, not positive, or the store is
     * not ready.
     */
    public int lookupCrc(int index) {
        if (index > 0 && !dirty) {
            for (int i = 0; i < size; i++) {
                if (ids[i] == index) {
                    return crcs[i];
                }
            }
        }
        return 0;
    }

    /**
     * Rewrites the index record; write errors are ignored.
     */
    public void flush() {
        if (!dirty) {
            try {
                counter.store(1, toBytes(), 0, this.size * 12 + 2);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the slot arrays from the layout toBytes writes; size is taken from the data, so the
     * arrays match what was saved. A null source leaves everything unchanged.
     */
    public void loadIndex(byte[] source) throws IOException {
        if (source != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(source);
            DataInputStream stream = new DataInputStream(byteStream);
            size = stream.readUnsignedShort();
            ids = new int[size];
            offsets = new int[size];
            crcs = new int[size];
            for (int i = 0; i < size; i++) {
                ids[i] = stream.readInt();
                offsets[i] = stream.readInt();
                crcs[i] = stream.readInt();
            }
            stream.close();
            byteStream.close();
        }
    }

    public boolean hasEntry(int index, int crc) {
        if (index > 0 && !dirty) {
            for (int i = 0; i < size; i++) {
                if (ids[i] == index && crcs[i] == crc) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean saveEntry(int index, byte[] data) {
        return saveEntryRange(index, data, 0, data.length);
    }

    /**
     * Refused when the store is not ready or when size is not below storeSize(), which is -1 if
     * the store cannot report it. Bytes whose CRC matches the one saved for this id are not
     * written again, and the call returns true. Otherwise the old record is removed, the bytes are
     * appended as a new record and the index is rewritten at once; if the append or write throws,
     * the slot is freed and false is returned.
     */
    public boolean saveEntryRange(int index, byte[] source, int offset, int size) {
        if (index <= 0 || dirty) {
            return false;
        }
        if (storeSize() > size) {
            int j, k;
            int i = Crc32Util.crc32(source, offset, size);
            int a = -1, b = -1;
            for (j = 0; j < this.size; j++) {
                // b remembers the first free slot seen. The loop stops at a matching id, so only
                // slots before that match are checked.
                if (ids[j] == 0 && b < 0) {
                    b = j;
                }
                if (ids[j] == index) {
                    if (crcs[j] == i) {
                        return true;
                    }
                    ids[j] = 0;
                    try {
                        counter.remove(offsets[j]);
                    } catch (Exception e) {
                    }
                    a = j;
                    break;
                }
            }
            // With no match and no free slot, the table grows by 16 and the first new slot, at the
            // old size, is used; with 64 full slots the entry goes into slot 64.
            if (a < 0 && b < 0) {
                a = k = this.size;
                b = k;
                grow();
            }
            // A new id takes the first free slot; a changed entry reuses its own slot.
            if (a < 0) {
                a = b;
            }
            try {
                offsets[a] = counter.append(source, offset, size);
                ids[a] = index;
                crcs[a] = i;
                counter.store(1, toBytes(), 0, this.size * 12 + 2);
                return true;
            } catch (Exception e) {
                ids[a] = 0;
            }
        }
        return false;
    }

    /**
     * Wraps the bytes from readBytes in a stream, or returns null when they cannot be read.
     */
    public DataInputStream openStream(int index, int crc) {
        byte data[] = readBytes(index, crc);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Big-endian layout read back by loadIndex: an unsigned 16-bit count, then for each slot its
     * id, record and CRC as 4-byte ints.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(size * 12 + 2);
        DataOutputStream dos = new DataOutputStream(outputStream);
        dos.writeShort(size);
        for (int i = 0; i < size; i++) {
            dos.writeInt(ids[i]);
            dos.writeInt(offsets[i]);
            dos.writeInt(crcs[i]);
        }
        byte result[] = outputStream.toByteArray();
        dos.close();
        outputStream.close();
        return result;
    }

    public int storeSize() {
        int i = -1;
        try {
            i = counter.getMaxSize();
        } catch (Exception e) {
        }
        return i;
    }

    public Bitmapper readBitmap(int index, int crc) {
        byte data[] = readBytes(index, crc);
        return data == null ? null : Bitmapper.decode(data, 0, data.length);
    }

    /**
     * Adds 16 empty slots by copying each array into a longer one; the new slots hold id 0, so
     * they count as free.
     */
    public void grow() {
        int[] j = new int[size + 16];
        int[] k = new int[size + 16];
        int[] i = new int[size + 16];
        System.arraycopy(ids, 0, j, 0, size);
        System.arraycopy(offsets, 0, i, 0, size);
        System.arraycopy(crcs, 0, k, 0, size);
        ids = j;
        crcs = k;
        offsets = i;
        size += 16;
    }

    /**
     * Frees every slot whose id lies in start..end inclusive, removes its record, then rewrites
     * the index once.
     */
    public void deleteRange(int start, int end) {
        if (!dirty) {
            for (int i = 0; i < size; i++) {
                if (start <= ids[i] && ids[i] <= end) {
                    ids[i] = 0;
                    try {
                        counter.remove(offsets[i]);
                    } catch (Exception e) {
                    }
                }
            }
            flush();
        }
    }

    /**
     * A crc of 0 accepts whatever is stored for the id; any other value must equal the saved CRC.
     * A load error gives null.
     */
    public byte[] readBytes(int index, int crc) {
        if (index <= 0 || dirty) {
            return null;
        }
        for (int i = 0; i < size; i++) {
            if (ids[i] == index) {
                if (crc == 0 || crcs[i] == crc) {
                    try {
                        return counter.load(offsets[i]);
                    } catch (Exception e3) {
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
