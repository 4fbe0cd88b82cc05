/*
 * Checks that a finished PacketBuffer chunk has a 10-byte little-endian header (type, sequence,
 * total size, CRC-32 of the body) followed by the written fields, that Crc32Util agrees with
 * java.util.zip.CRC32, and that TunnelUrl builds, replaces and strips its query parameters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import org.junit.Test;

/** A request chunk as the server reads it, and the URL trimming the HTTP tunnel relies on. */
public class PacketFramingTest {

    @Test
    public void chunkHasHeaderLittleEndianFieldsAndBodyCrc() {
        PacketBuffer p = new PacketBuffer(16896);
        p.sequence = 7;
        p.writeByte(3);
        p.writeShort(0x1234);
        p.writeInt(0x01020304);
        p.writeString("ab");
        byte[] raw = p.finish();
        int size = p.getSize();
        // 21 bytes: the 10-byte header, then 1 for the byte, 2 for the short, 4 for the int, and
        // the string as a 2-byte length plus its two characters.
        assertEquals(10 + 1 + 2 + 4 + 2 + 2, size);

        ByteBuffer in = ByteBuffer.wrap(raw, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(16896, in.getShort() & 0xffff);
        assertEquals(7, in.getShort());
        // The size field counts the header too, so it equals getSize() and not the 11 body bytes.
        assertEquals(size, in.getShort());
        int crc = in.getInt();
        assertEquals(3, in.get());
        assertEquals(0x1234, in.getShort());
        assertEquals(0x01020304, in.getInt());
        assertEquals(2, in.getShort());
        assertEquals('a', in.get());
        assertEquals('b', in.get());

        CRC32 reference = new CRC32();
        // The CRC covers only bytes 10 onward, so the header, which holds the CRC itself, is left
        // out of it.
        reference.update(raw, 10, size - 10);
        assertEquals((int) reference.getValue(), crc);
        assertEquals(crc, Crc32Util.crc32(raw, 10, size - 10));
    }

    @Test
    public void crcMatchesTheStandardCheckValue() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xCBF43926, Crc32Util.crc32(check, 0, check.length));
    }

    @Test
    public void tunnelUrlReplacesItsDataParameter() {
        TunnelUrl url = TunnelUrl.create("127.0.0.1", 8080, "/g", "");
        url.addParam('u', "1");
        url.addParam('d', "AbCd");
        assertEquals("http://127.0.0.1:8080/g?u=1&d=AbCd", url.getFullUrl());
        // Removing d and adding it again replaces its value and keeps u first; buildUrl swaps in
        // the given host and drops the port, and buildUrlWithHost also drops the query.
        url.removeParam("d");
        url.addParam('d', "Ef");
        assertEquals("http://proxy/g?u=1&d=Ef", url.buildUrl("proxy"));
        assertEquals("http://proxy/g", url.buildUrlWithHost("proxy"));
        assertEquals("u=1&d=Ef", new String(url.getQueryBytes(), StandardCharsets.US_ASCII));

        TunnelUrl only = TunnelUrl.create("h", 1, "/p", "d=Zz");
        only.removeParam("d");
        // With its only parameter removed, the query is empty and the full URL ends at the path
        // with no '?'.
        assertEquals(0, only.getQueryBytes().length);
        assertTrue(only.getFullUrl().endsWith(":1/p"));
    }
}
