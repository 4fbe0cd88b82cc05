/*
 * Checks PollTask and PacketDispatcher against hand-built bytes. The first test queues one packet
 * and inspects the framed payload. It then feeds a two-record response through prepareResponse and
 * reads the status the task keeps. The second test feeds records straight to a dispatcher and
 * watches the static sequence counters of TunnelConnector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules every reply rests on: how a request is framed, how a response is read and which replies count. */
public class ReplyRulesTest {

    /** Keeps the records the task hands on. */
    static final class Recorder implements TunnelListener {
        final List<PacketRecord> records = new ArrayList<>();

        public TunnelUrl getConfig() {
            return new TunnelUrl((byte) 2, "127.0.0.1", 1);
        }

        public void onStatus(byte status) {
        }

        public void onStatusMessage(byte status, String message) {
        }

        public void onRecord(PacketRecord record) {
            records.add(record);
        }

        public void onTask(PollTask task) {
        }

        public HttpTask nextTask() {
            return null;
        }
    }

    /** A record as the server writes it, big-endian: type, code, 24-bit sequence, length, body. */
    static byte[] record(int type, int code, int sequence, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(type);
        out.writeByte(code);
        // The sequence takes three bytes: its high byte, then writeShort keeps the low 16 bits, so
        // 7 becomes 00 00 07.
        out.writeByte(sequence >> 16);
        out.writeShort(sequence);
        out.writeShort(body.length);
        out.write(body);
        return bytes.toByteArray();
    }

    @Test
    public void aRequestIsFramedAndTheReplyToItsSyncChunkGivesItsStatus() throws IOException {
        Recorder listener = new Recorder();
        PollTask task = new PollTask(new TunnelConnector(listener), PollTask.currentUrl);
        // The task hands records to this field, so it must point at the recorder before
        // prepareResponse runs.
        task.listener = listener;
        PacketBuffer login = new PacketBuffer(16900);
        login.sequence = 7;
        login.writeString("u");
        task.setPending(login);

        byte[] payload = task.buildPayload();
        // The first three bytes hold, low byte first, the count of bytes after the four-byte
        // header.
        assertEquals(payload.length - 4, payload[0] & 255 | (payload[1] & 255) << 8 | (payload[2] & 255) << 16);
        assertEquals(3, payload[3]);
        assertEquals(0, payload[4] | payload[5]);
        // The queued packet's type sits at offset 14, low byte first, and its sequence 7 at offset
        // 16.
        assertEquals(16900, payload[14] & 255 | (payload[15] & 255) << 8);
        assertEquals(7, payload[16]);

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(2);
        response.write(record(16832, 0, 0, new byte[]{0}));
        // This record carries the request's type and sequence 7. Its code 49 becomes errorCode,
        // and its body (a two-byte length of 3, then the letters) becomes errorText.
        response.write(record(16900, 49, 7, new byte[]{0, 3, 'b', 'a', 'd'}));
        task.response = response.toByteArray();
        task.prepareResponse();
        assertEquals(2, listener.records.size());
        assertEquals(49, task.errorCode);
        assertEquals("bad", task.errorText);
    }

    @Test
    public void anOlderReplyIsDroppedAndEachStreamCountsApart() throws IOException {
        PacketDispatcher dispatcher = new PacketDispatcher(null);
        // The counters are static, so the test sets them before dispatching.
        TunnelConnector.activeCount = 5;
        TunnelConnector.totalCount = 0;
        // Sequence 3 is below the active 5, so the count stays; sequence 6 then raises it.
        dispatcher.onRecord(new PacketRecord(record(1, 0, 3, new byte[0]), 0));
        assertEquals(5, TunnelConnector.activeCount);
        dispatcher.onRecord(new PacketRecord(record(1, 0, 6, new byte[0]), 0));
        assertEquals(6, TunnelConnector.activeCount);
        // writeShort(-1) writes type 0xFFFF, whose sequence goes to totalCount while activeCount
        // stays at 6.
        dispatcher.onRecord(new PacketRecord(record(-1, 0, 3, new byte[0]), 0));
        assertEquals(3, TunnelConnector.totalCount);
        assertEquals(6, TunnelConnector.activeCount);
    }
}
