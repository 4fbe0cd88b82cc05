/*
 * Computes the standard CRC-32 of a byte range using a 256-entry lookup table built on first use,
 * and turns a string into two letters per character.
 */
package unnamed;

public final class Crc32Util {

    private static int tbl[];
    private static boolean gen;

    static {
        tbl = new int[256];
    }

    public static int crc32(byte[] buf, int offset, int size) {
        int crc32 = 0xFFFFFFFF;
        int dst = offset + size;
        int i, j;
        // The table is filled on the first call only; gen guards it, so later calls go straight to
        // the byte loop.
        if (!gen) {
            for (i = 0; i < 256; i++) {
                int c = i;
                for (j = 0; j < 8; j++) {
                    if ((c & 0x01) > 0) {
                        // Reflected CRC-32 polynomial, shifted in from the low bit.
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c = (c >>> 1);
                    }
                }
                tbl[i] = c;
            }
            gen = true;
        }
        while (offset < dst) {
            // Each byte picks a table entry by the low 8 bits of crc XOR byte; & 0xff also drops
            // the sign of negative bytes.
            crc32 = tbl[(crc32 ^ buf[offset++]) & 0xff] ^ (crc32 >>> 8);
        }
        return crc32 ^ 0xFFFFFFFF;
    }

    /**
     * Each char becomes 'A' plus its bits above the low nibble, then 'a' plus its low nibble; for
     * example '1' (0x31) gives "Db".
     */
    public static String toLetterPairs(String hashCode) {
        StringBuffer output = new StringBuffer();
        int size = hashCode.length();
        for (int i = 0; i < size; i++) {
            output.append((char) (((int) hashCode.charAt(i) >> 4) + 65));
            output.append((char) (((int) hashCode.charAt(i) & 0xF) + 97));
        }
        return output.toString();
    }
}
