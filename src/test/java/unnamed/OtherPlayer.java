package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The other player of a two-player job: a socket client on the server the game is pointed at
 * (unnamed.server.host/port). It builds its requests with the game's own Loader and PacketBuffer,
 * frames them as PollTask does (u24 LE size, marker 3, chunks) and reads the records with
 * PacketRecord. It registers an account, creates a character of the given name and enters the game.
 */
public final class OtherPlayer implements AutoCloseable {

    public final String name;
    public final int charId;
    private final Loader session = new Loader();
    private final Socket socket;
    private int sequence;

    public OtherPlayer(String name) throws IOException {
        this.name = name;
        socket = new Socket(System.getProperty("unnamed.server.host"), Integer.getInteger("unnamed.server.port"));
        session.seed = (int) (Math.random() * Integer.MAX_VALUE);
        login(session.createRegisterRequest(name, "pw"));
        login(session.createCharacterRequest(1, name, new byte[4]));
        DataInputStream list = login(session.createCharacterListRequest(1)).openStream();
        list.skipBytes(9);
        charId = list.readInt();
        session.charId = charId;
        session.pending = login(session.createEnterRequest(1, charId)).openStream().readUTF();
        send(new PacketBuffer(16848));
    }

    /** A login-side request behind the login head; its reply, or an IOException with the refusal. */
    private PacketRecord login(PacketBuffer request) throws IOException {
        PacketBuffer head = new PacketBuffer(16896);
        head.writeInt(0);
        head.writeInt(session.seed);
        head.writeInt(0);
        return reply(request, exchange(head, request));
    }

    /** A game-side request behind the 16640 head; its reply, or an IOException with the refusal. */
    public PacketRecord send(PacketBuffer request) throws IOException {
        return reply(request, exchange(session.buildPacket(16640), request));
    }

    /** The records the server pushed with the last replies (seq 0), oldest first. */
    public final List<PacketRecord> pushed = new ArrayList<>();

    /** Polls the server (16848, as the map does), then the first record of that type it has pushed, or null. */
    public PacketRecord heard(int type) {
        try {
            send(new PacketBuffer(16848));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return pushed.stream().filter(r -> r.chunkType == type).findFirst().orElse(null);
    }

    private PacketRecord reply(PacketBuffer request, List<PacketRecord> records) throws IOException {
        PacketRecord answer = null;
        for (PacketRecord record : records) {
            if (record.sequence == request.sequence) {
                answer = record;
            } else {
                pushed.add(record);
            }
        }
        if (answer == null || answer.code >= 16) {
            throw new IOException(request.chunkType + " refused: " + (answer == null ? "no reply" : answer.message));
        }
        return answer;
    }

    private List<PacketRecord> exchange(PacketBuffer head, PacketBuffer request) throws IOException {
        request.sequence = ++sequence;
        head.setNext(request);
        int size = head.getSize() + request.getSize();
        OutputStream out = socket.getOutputStream();
        out.write(new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), 3});
        out.write(head.finish(), 0, head.getSize());
        out.write(request.finish(), 0, request.getSize());
        out.flush();
        InputStream in = new DataInputStream(socket.getInputStream());
        in.read();
        byte[] body = new byte[in.read() << 8 | in.read()];
        ((DataInputStream) in).readFully(body);
        List<PacketRecord> records = new ArrayList<>();
        for (int k = 0, offset = 1; k < (body[0] & 255); k++) {
            PacketRecord record = new PacketRecord(body, offset);
            offset += 8 + record.length;
            records.add(record);
        }
        return records;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** The other player on an account the server already holds: logs in and enters its first character. */
    public OtherPlayer(String user, String password) throws IOException {
        socket = new Socket(System.getProperty("unnamed.server.host"), Integer.getInteger("unnamed.server.port"));
        session.seed = (int) (Math.random() * Integer.MAX_VALUE);
        session.username = user;
        session.password = password;
        login(session.createLoginRequest(0));
        DataInputStream list = login(session.createCharacterListRequest(1)).openStream();
        list.skipBytes(9);
        charId = list.readInt();
        name = list.readUTF();
        session.charId = charId;
        session.pending = login(session.createEnterRequest(1, charId)).openStream().readUTF();
        send(new PacketBuffer(16848));
    }
}
