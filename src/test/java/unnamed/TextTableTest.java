/*
 * Checks StringUtil. A table read from a DataInputStream consumes only its count and its strings,
 * and format replaces [n] marks only once. split, token and zeroPad keep empty fields and pad
 * numbers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/** Text tables sit inside larger streams and server records, and '|' lists feed the pages. */
public class TextTableTest {

    @Test
    public void aTableEndsWhereItsLastStringEnds() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short count of 2, two writeUTF strings, then a trailing short 321 that must still be
        // readable after the table.
        out.writeShort(2);
        out.writeUTF("地图");
        out.writeUTF("Map [0] at [1]");
        out.writeShort(321);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        StringUtil table = new StringUtil(in);
        assertEquals(321, in.readShort());
        assertEquals(2, table.lineCount);
        assertEquals("地图", table.get(0));
        // Index 2 is past the two lines, and it gives an empty string.
        assertEquals("", table.get(2));
        assertEquals("Map 3 at 4", StringUtil.format(table.get(1), new String[]{"3", "4"}));
    }

    /**
     * The timeout bounds a replacement that could keep finding the [0] it has just put in.
     */
    @Test(timeout = 2000)
    public void anArgumentHoldingItsOwnMarkIsPutInOnce() {
        // A name typed as "[0]" fills the [0] of a template.
        assertEquals("名字:[0]!", StringUtil.format("名字:[0]!", new String[]{"[0]"}));
    }

    @Test
    public void aListKeepsItsEmptyFields() {
        // The about page reads six fields from "a|b|c||d|".
        assertArrayEquals(new String[]{"a", "b", "c", "", "d", ""}, StringUtil.split("a|b|c||d|", '|'));
        assertEquals("c", StringUtil.token("a|b|c", '|', 2));
        // Index 3 of a three-field list is out of range and gives an empty string, and zeroPad(7,
        // 2) pads to two digits.
        assertEquals("", StringUtil.token("a|b|c", '|', 3));
        assertEquals("07", StringUtil.zeroPad(7, 2));
    }
}
