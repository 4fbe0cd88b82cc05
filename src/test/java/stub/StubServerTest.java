package stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.PacketBuffer;

/** The stand-in server's wire rules, with requests built by the client's own PacketBuffer. */
public class StubServerTest {

    private static ServerSocket server;
    private static int port;

    /** One response record as PacketRecord(byte[], offset) reads it. */
    static final class Rec {
        int type, code, seq, length;
        String message = "";
        byte[] body;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        for (int tries = 0; server == null; tries++) {
            try {
                server = StubServer.start(20000 + (int) (Math.random() * 12000));
            } catch (IOException e) {
                if (tries > 20) {
                    throw e;
                }
            }
        }
        port = server.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    private static PacketBuffer loginHead(int seed) {
        PacketBuffer p = new PacketBuffer(16896);
        p.writeInt(279975677);
        p.writeInt(seed);
        p.writeInt(0);
        return p;
    }

    private static PacketBuffer chunk(int type, int seq, String... strings) {
        PacketBuffer p = new PacketBuffer(type);
        p.sequence = seq;
        for (String s : strings) {
            p.writeString(s);
        }
        return p;
    }

    /** Frames the chunks as PollTask.buildPayload does and reads the one response. */
    private static List<Rec> send(Socket s, PacketBuffer... chunks) throws Exception {
        return send(s, frame(chunks));
    }

    private static byte[] frame(PacketBuffer... chunks) {
        int size = 0;
        for (PacketBuffer c : chunks) {
            size += c.getSize();
        }
        byte[] data = new byte[size + 4];
        data[0] = (byte) size;
        data[1] = (byte) (size >> 8);
        data[2] = (byte) (size >> 16);
        data[3] = 3;
        int offset = 4;
        for (PacketBuffer c : chunks) {
            System.arraycopy(c.finish(), 0, data, offset, c.getSize());
            offset += c.getSize();
        }
        return data;
    }

    private static List<Rec> send(Socket s, byte[] data) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write(data);
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        assertEquals("status", 0, in.readUnsignedByte());
        byte[] response = new byte[in.readUnsignedShort()];
        in.readFully(response);
        List<Rec> recs = new ArrayList<>();
        int offset = 1;
        for (int k = 0; k < (response[0] & 0xff); k++) {
            Rec r = new Rec();
            r.type = (short) ((response[offset] & 0xff) << 8 | response[offset + 1] & 0xff);
            r.code = response[offset + 2] & 0xff;
            r.seq = (response[offset + 3] & 0xff) << 16 | (response[offset + 4] & 0xff) << 8 | response[offset + 5] & 0xff;
            r.length = (response[offset + 6] & 0xff) << 8 | response[offset + 7] & 0xff;
            r.body = new byte[r.length];
            System.arraycopy(response, offset + 8, r.body, 0, r.length);
            if (r.code >= 16) {
                int n = (r.body[0] & 0xff) << 8 | r.body[1] & 0xff;
                r.message = new String(r.body, 2, n, StandardCharsets.UTF_8);
            }
            checkWithClientReader(response, offset, r);
            recs.add(r);
            offset += 8 + r.length;
        }
        assertEquals("response length", response.length, offset);
        return recs;
    }

    /** The same record through the client's PacketRecord, once it is in the build. */
    private static void checkWithClientReader(byte[] response, int offset, Rec r) throws Exception {
        Class<?> type;
        try {
            type = Class.forName("unnamed.PacketRecord");
        } catch (ClassNotFoundException e) {
            return;
        }
        Constructor<?> make = type.getConstructor(byte[].class, int.class);
        Object record = make.newInstance(response, offset);
        assertEquals(r.type, ((Number) type.getField("chunkType").get(record)).intValue());
        assertEquals((byte) r.code, ((Number) type.getField("code").get(record)).byteValue());
        assertEquals(r.seq, type.getField("sequence").getInt(record));
        assertEquals(r.length, type.getField("length").getInt(record));
        if (r.code >= 16) {
            assertEquals(r.message, type.getField("message").get(record));
        }
    }

    @Test
    public void framingBothWaysWithCrcCheck() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            List<Rec> recs = send(s, loginHead(11), chunk(16898, 1, "frameuser", "pw"));
            assertEquals(1, recs.size());
            Rec r = recs.get(0);
            assertEquals(16898, r.type);
            assertEquals(0, r.code);
            assertEquals(9, r.body[1]);
            assertEquals("frameuser", new String(r.body, 2, 9, StandardCharsets.UTF_8));

            byte[] data = frame(loginHead(11), chunk(16900, 2, "frameuser", "pw"));
            data[data.length - 1] ^= 1; // the last body byte no longer matches the chunk's crc32
            recs = send(s, data);
            assertEquals(1, recs.size());
            assertEquals(16900, recs.get(0).type);
            assertEquals(2, recs.get(0).seq);
            assertTrue(recs.get(0).code >= 16);
        }
    }

    @Test
    public void replyCarriesTypeAndSeqAndPushesSeqZero() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            List<Rec> recs = send(s, loginHead(12), chunk(16899, 300));
            assertEquals(16899, recs.get(0).type);
            assertEquals(300, recs.get(0).seq);

            PacketBuffer quick = chunk(17056, 301);
            quick.writeShort(11);
            recs = send(s, loginHead(12), quick);
            assertEquals(1, recs.size());
            assertEquals(16640, recs.get(0).type);
            assertEquals(0, recs.get(0).seq);
            assertEquals(1, recs.get(0).body[0]);
            int charId = (recs.get(0).body[1] & 0xff) << 24 | (recs.get(0).body[2] & 0xff) << 16
                    | (recs.get(0).body[3] & 0xff) << 8 | recs.get(0).body[4] & 0xff;

            PacketBuffer enter = chunk(17058, 302);
            enter.writeShort(11);
            enter.writeInt(charId);
            recs = send(s, loginHead(12), enter);
            assertEquals(17058, recs.get(0).type);
            assertEquals(302, recs.get(0).seq);
            int n = (recs.get(0).body[0] & 0xff) << 8 | recs.get(0).body[1] & 0xff;
            String key = new String(recs.get(0).body, 2, n, StandardCharsets.UTF_8);

            PacketBuffer gameHead = chunk(16640, 0, key);
            gameHead.writeInt(charId);
            gameHead.writeInt(0);
            gameHead.writeInt(0);
            PacketBuffer position = new PacketBuffer(16852);
            position.writeShort(1);
            position.writeShort(100);
            position.writeShort(120);
            PacketBuffer transfer = chunk(16853, 303);
            transfer.writeByte(9);
            transfer.writeByte(1);
            transfer.writeInt(-1);
            recs = send(s, gameHead, position, transfer);
            assertEquals(3, recs.size());
            assertEquals(16640, recs.get(0).type);
            assertEquals(0, recs.get(0).seq);
            assertEquals(2, recs.get(0).body[0]);
            assertEquals(16852, recs.get(1).type);
            assertEquals(0, recs.get(1).seq);
            assertEquals(16853, recs.get(2).type);
            assertEquals(303, recs.get(2).seq);
            assertEquals(120, recs.get(2).body[5]);
        }
    }

    @Test
    public void wrongPasswordIsRefusedWithCode49AndText() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            send(s, loginHead(13), chunk(16898, 1, "loginuser", "right"));
            PacketBuffer login = new PacketBuffer(16900);
            login.sequence = 2;
            login.writeInt(0);
            login.writeString("loginuser");
            login.writeString("wrong");
            Rec r = send(s, loginHead(13), login).get(0);
            assertEquals(16900, r.type);
            assertEquals(2, r.seq);
            assertEquals(49, r.code);
            assertTrue(r.message.length() > 0);
        }
    }

    @Test
    public void registerOfTakenNameIsRefused() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            assertEquals(0, send(s, loginHead(14), chunk(16898, 1, "takenuser", "a")).get(0).code);
            Rec r = send(s, loginHead(14), chunk(16898, 2, "takenuser", "b")).get(0);
            assertEquals(16898, r.type);
            assertEquals(2, r.seq);
            assertTrue(r.code >= 16);
            assertTrue(r.message.length() > 0);
        }
    }

    @Test
    public void dataUpdateSendsTheTablesUntilTheClientHasThem() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            Rec login = send(s, loginHead(15), chunk(16898, 1, "datauser", "pw")).get(0);
            assertEquals("update flag", 1, login.body[2 + 8 + 2 + 2 + 4 + 1]);
            PacketBuffer update = chunk(16904, 2);
            update.writeShort(0);
            update.writeShort(0);
            Rec r = send(s, loginHead(15), update).get(0);
            assertEquals(16904, r.type);
            assertEquals(17, r.body[0]);
            int offset = 1;
            for (int k = 0; k < 17; k++) {
                int id = (r.body[offset] & 0xff) << 24 | (r.body[offset + 1] & 0xff) << 16
                        | (r.body[offset + 2] & 0xff) << 8 | r.body[offset + 3] & 0xff;
                assertEquals(0x70000001 + k, id);
                offset += 6 + ((r.body[offset + 4] & 0xff) << 8 | r.body[offset + 5] & 0xff);
            }
            assertEquals(r.body.length, offset);

            update = chunk(16904, 3);
            update.writeShort(StubServer.DATA_REVISION);
            update.writeShort(StubServer.DATA_SUB_REVISION);
            assertEquals(1, send(s, loginHead(15), update).get(0).body.length);
            PacketBuffer again = new PacketBuffer(16900);
            again.sequence = 4;
            again.writeInt(0);
            again.writeString("datauser");
            again.writeString("pw");
            login = send(s, loginHead(15), again).get(0);
            assertEquals("no update once fetched", 0, login.body[2 + 8 + 2 + 2 + 4 + 1]);
        }
    }
}
