package unnamed;

import g.Gamelet;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource archive named by a letter: the asset "letter.bin" holds a u16 entry count, a u32 byte
 * length per entry, then the entries in index order (PNG images or DataInput streams). The whole
 * file is kept in memory, so entries can still be read after close(). Entries are read in sequence
 * (nextStream, nextImage) or by index (openEntry, getEntry). The second int is how many decoded
 * images stay cached; the first, when above 0, is how many entries the bank must hold.
 */
public final class BinArchive {

    /** The image fetched last by getEntry. */
    public Bitmapper current;
    private final char letter;
    private byte[] data;
    private int[] offsets;
    private int cursor;
    private Bitmapper[] images;
    private int[] cacheOrder;
    private int cacheNext;
    private InputStream in;

    public BinArchive(char letter, int entries, int cached) throws IOException {
        this.letter = letter;
        in = Gamelet.instance.getAssets().open(letter + ".bin");
        DataInputStream file = new DataInputStream(in);
        int count = file.readUnsignedShort();
        if (count < entries) {
            throw new IOException("archive " + letter + ": " + count + " entries, " + entries + " expected");
        }
        offsets = new int[count + 1];
        for (int k = 0; k < count; k++) {
            offsets[k + 1] = offsets[k] + file.readInt();
        }
        data = new byte[offsets[count]];
        file.readFully(data);
        images = new Bitmapper[count];
        cacheOrder = new int[cached];
        for (int k = 0; k < cached; k++) {
            cacheOrder[k] = -1;
        }
    }

    public DataInputStream openEntry(int k) {
        return new DataInputStream(new ByteArrayInputStream(data, offsets[k], offsets[k + 1] - offsets[k]));
    }

    public DataInputStream nextStream() throws IOException {
        if (cursor >= images.length) {
            throw new IOException("archive " + letter + ": no entry " + cursor);
        }
        return openEntry(cursor++);
    }

    public Bitmapper nextImage() throws IOException {
        if (cursor >= images.length) {
            throw new IOException("archive " + letter + ": no entry " + cursor);
        }
        return decode(cursor++);
    }

    /** Image k of this bank, decoded on first use; it becomes current. */
    public Bitmapper getEntry(int k) {
        Bitmapper image = images[k];
        if (image == null) {
            image = decode(k);
            if (cacheOrder.length > 0) {
                if (cacheOrder[cacheNext] >= 0) {
                    images[cacheOrder[cacheNext]] = null;
                }
                cacheOrder[cacheNext] = k;
                cacheNext = (cacheNext + 1) % cacheOrder.length;
                images[k] = image;
            }
        }
        current = image;
        return image;
    }

    private Bitmapper decode(int k) {
        Bitmapper image = Bitmapper.decode(data, offsets[k], offsets[k + 1] - offsets[k]);
        if (image.getBitmap() == null) {
            throw new IllegalStateException("archive " + letter + ": entry " + k + " is not an image");
        }
        return image;
    }

    /** Width of image k, read from its PNG header. */
    public int imageWidth(int k) {
        return headerInt(k, 16);
    }

    public int getWordA(int k) {
        return headerInt(k, 20);
    }

    private int headerInt(int k, int at) {
        int p = offsets[k] + at;
        return (data[p] & 255) << 24 | (data[p + 1] & 255) << 16 | (data[p + 2] & 255) << 8 | data[p + 3] & 255;
    }

    /** The byte length of entry k: 0 for an empty slot or one the bank does not have. */
    public int getCount(int k) {
        return k >= 0 && k < images.length ? offsets[k + 1] - offsets[k] : 0;
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }
}
