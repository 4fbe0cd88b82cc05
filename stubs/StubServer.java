package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * A stand-in for the game's login and game server, for running the client (package unnamed) on this
 * machine. Start: {@code java stubs/StubServer.java [port]} (default 18820, at most 32767), then start
 * the client with -Dunnamed.server.host=127.0.0.1 -Dunnamed.server.port=18820. It listens on 127.0.0.1
 * only, one thread per connection, and serves both the login side (state 16896) and the game side
 * (state 16640): its own 17057/17058 redirect names itself.
 *
 * Request (PollTask/PacketBuffer): u24 LE size, u8 3, chunks {u16 type, u16 seq, u16 size incl. the
 * 10-byte header, u32 crc32 of the body, LE body}. Response (PollTask/PacketRecord): u8 status 0,
 * u16 BE length, u8 count, records {i16 type, u8 code, u24 seq, u16 length, BE body}. Each request
 * gets exactly one response. The reply to a sync chunk carries its type and seq, all else seq 0;
 * code >= 16 is a refusal whose body is a u16-length UTF-8 text. State lives in memory only:
 * accounts, characters, login sessions (by the login head's seed) and game sessions (by key).
 * Layouts: Loader's request builders and reply readers (DECISIONS 'Loader request/reply layouts').
 * The first login of a client run asks it to fetch the game tables (update flag); its 16904 gets
 * the 17 tables with no entries unless it names the stub's data revision.
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 18820;
    static final String HOST = "127.0.0.1";
    /** Map id (first map of the 'r' data), its tile-set file id and version, size in 16-px tiles. */
    static final int MAP_ID = 1, MAP_FILE = 1, MAP_VERSION = 1, MAP_W = 40, MAP_H = 60;
    /** Revision of the game tables (16904), sent to the client with the level tables. */
    static final int DATA_REVISION = 1, DATA_SUB_REVISION = 0;

    static final class Account {
        String user, pass;
        int id;
        List<Char> chars = new ArrayList<>();
    }

    static final class Char {
        int id, race, gender, face, hair, level = 1, map = MAP_ID, x = MAP_W * 8, y = MAP_H * 8;
        String name;

        // mapJobs state

        // npcJobs state

        // characterJobs state

        // battleJobs state

        // skillJobs state

        // shopJobs state

        // chatJobs state
        /** Records for this character's next response: chat lines relayed to it, news of its team. */
        List<Rec> heard = new ArrayList<>();
        /** Friends' character ids, in the order added. */
        List<Integer> friends = new ArrayList<>();
        /** When this character last spoke free of charge on the world channel (ms). */
        long worldAt;
        /** The mail box, oldest first; gold, which mail money adds to. */
        List<Mail> mail = new ArrayList<>();
        int gold = 1000;
        /** The team it is in (its leader first), or null. */
        Team team;

        // tradeJobs state

        // guildJobs state

        // cardJobs state

        // systemJobs state

    }

    /** A game session: the key the client sends in every 16640 head, and the panel-state id. */
    static final class Session {
        Char c;
        int id;
        long seen;
    }

    static final class Rec {
        final int type, code, seq;
        final byte[] body;

        Rec(int type, int code, int seq, byte[] body) {
            this.type = type;
            this.code = code;
            this.seq = seq;
            this.body = body;
        }
    }

    /** Big-endian record body; str = u16 length + UTF-8. */
    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        Out str(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeShort(b.length);
            write(b);
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** One request chunk, little-endian. */
    static final class Chunk {
        final int type, seq;
        final boolean crcOk;
        final ByteBuffer in;

        Chunk(int type, int seq, boolean crcOk, ByteBuffer in) {
            this.type = type;
            this.seq = seq;
            this.crcOk = crcOk;
            this.in = in;
        }

        int u8() {
            return in.get() & 0xff;
        }

        int i16() {
            return in.getShort();
        }

        int i32() {
            return in.getInt();
        }

        String str() {
            byte[] b = new byte[in.getShort() & 0xffff];
            in.get(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Char> charsByName = new HashMap<>();
    static final Map<Integer, Account> logins = new HashMap<>();
    static final Map<String, Session> sessions = new HashMap<>();
    /** Login sessions (seeds) that have fetched the game tables: their later logins ask for no update. */
    static final Set<Integer> updated = new HashSet<>();
    /** Where the server has the character of that name: x and y, or null. */
    public static synchronized int[] position(String name) {
        Char c = charsByName.get(name);
        return c == null ? null : new int[]{c.x, c.y};
    }

    static int nextAccount = 1, nextChar = 5001, nextGuest = 1, nextSession = 1, requests;
    static byte[] atlas, icon;

    // Texts the client shows (the client's own language).
    static final String WRONG_PASSWORD = "\u5bc6\u7801\u9519\u8bef";                 // wrong password
    static final String NO_ACCOUNT = "\u8d26\u53f7\u4e0d\u5b58\u5728";               // no such account
    static final String NAME_TAKEN = "\u540d\u5b57\u5df2\u88ab\u4f7f\u7528";         // name taken
    static final String EMPTY = "\u8bf7\u586b\u5199\u540d\u5b57\u548c\u5bc6\u7801"; // fill in name and password
    static final String EMPTY_NAME = "\u8bf7\u8f93\u5165\u89d2\u8272\u540d";         // enter a character name
    static final String FULL = "\u89d2\u8272\u5df2\u6ee1";                           // no free character slot
    static final String NOT_LOGGED_IN = "\u8bf7\u5148\u767b\u5f55";                  // log in first
    static final String NOT_ENTERED = "\u8bf7\u5148\u8fdb\u5165\u6e38\u620f";        // enter the game first
    static final String NOT_AVAILABLE = "not available on this server";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ServerSocket server = start(port);
        while (!server.isClosed()) {
            Thread.sleep(1000);
        }
    }

    /** Binds 127.0.0.1:port and accepts on a background thread; stop by closing the socket. */
    public static ServerSocket start(int port) throws IOException {
        if (port < 1 || port > 32767) {
            throw new IllegalArgumentException("port must be 1..32767 (the client keeps it in a short): " + port);
        }
        System.setProperty("java.awt.headless", "true");
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        System.out.println("listening on " + HOST + ":" + port);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s, port), "stub-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed: stop accepting
                }
            }
        }, "stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    static void serve(Socket socket, int port) {
        try (Socket s = socket) {
            s.setKeepAlive(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int b0 = in.read();
                if (b0 < 0) {
                    return;
                }
                int size = b0 | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16;
                int marker = in.readUnsignedByte();
                byte[] payload = new byte[size];
                in.readFully(payload);
                if (marker != 3) {
                    System.err.println("bad marker " + marker + ", closing");
                    return;
                }
                byte[] reply;
                synchronized (StubServer.class) {
                    reply = handle(payload, port);
                }
                out.write(reply);
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed mid-request
        } catch (IOException e) {
            System.err.println("connection: " + e);
        }
    }

    /** Splits a request into chunks, answers each, and frames the one response. */
    static byte[] handle(byte[] payload, int port) throws IOException {
        List<Chunk> chunks = new ArrayList<>();
        ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        while (p.remaining() >= 10) {
            int start = p.position();
            int type = p.getShort() & 0xffff, seq = p.getShort() & 0xffff, len = p.getShort() & 0xffff;
            int crc = p.getInt();
            if (len < 10 || start + len > payload.length) {
                System.err.println("bad chunk size " + len + " for type " + type);
                break;
            }
            CRC32 check = new CRC32();
            check.update(payload, start + 10, len - 10);
            ByteBuffer body = ByteBuffer.wrap(payload, start + 10, len - 10).slice().order(ByteOrder.LITTLE_ENDIAN);
            chunks.add(new Chunk(type, seq, (int) check.getValue() == crc, body));
            p.position(start + len);
        }
        List<Rec> recs = new ArrayList<>();
        StringBuilder log = new StringBuilder("#" + ++requests);
        Session session = null;
        seed = null;
        for (Chunk c : chunks) {
            log.append(' ').append(c.type).append(c.seq != 0 ? "/" + c.seq : "");
            int before = recs.size();
            try {
                if (!c.crcOk) {
                    System.err.println("crc mismatch in chunk " + c.type + "/" + c.seq);
                    recs.add(refuse(c, 16, "bad checksum"));
                } else if (c.type == 16640) {
                    session = gameHead(c, recs);
                } else {
                    answer(c, session, port, recs);
                }
            } catch (RuntimeException e) {
                System.err.println("chunk " + c.type + ": " + e);
                recs.add(refuse(c, 16, "bad request"));
            }
            for (int k = before; k < recs.size(); k++) {
                Rec r = recs.get(k);
                log.append(k == before ? " -> " : ",").append(r.type).append(r.seq != 0 ? "/" + r.seq : "")
                        .append(r.code != 0 ? " code " + r.code : "");
            }
        }
        System.out.println(log);
        return frame(recs);
    }

    static byte[] frame(List<Rec> recs) throws IOException {
        Out o = new Out();
        o.writeByte(recs.size());
        for (Rec r : recs) {
            o.writeShort(r.type);
            o.writeByte(r.code);
            o.writeByte(r.seq >> 16);
            o.writeShort(r.seq);
            o.writeShort(r.body.length);
            o.write(r.body);
        }
        byte[] body = o.bytes();
        if (body.length > 65535 || recs.size() > 255) {
            throw new IOException("response too large: " + body.length);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0);
        frame.write(body.length >> 8);
        frame.write(body.length);
        frame.write(body);
        return frame.toByteArray();
    }

    static Rec refuse(Chunk c, int code, String text) throws IOException {
        return new Rec(c.type, code, c.seq, new Out().str(text).bytes());
    }

    static Rec reply(Chunk c, Out body) {
        return new Rec(c.type, 0, c.seq, body.bytes());
    }

    /**
     * 16640 head: str key; i32 charId; i32 status; i32 sessionId. While the client has not had this
     * session's world entry (its sessionId differs), a seq-0 16640 sub-type 2 record carries it.
     */
    static Session gameHead(Chunk c, List<Rec> recs) throws IOException {
        Session s = sessions.get(c.str());
        c.i32();
        c.i32();
        if (s != null) {
            s.seen = System.currentTimeMillis();
        }
        if (s != null) {
            recs.addAll(s.c.heard);     // what was said to it or done to its team since its last request
            s.c.heard.clear();
        }
        if (s != null && c.i32() != s.id) {
            Out o = new Out();
            o.writeByte(2);
            playerData(o, s.c);
            o.writeInt(s.id);       // TunnelConnector.sessionId
            o.writeByte(0);         // 1 = battle running, 2 = card table
            o.writeInt(s.c.team == null ? 0 : s.c.team.id); // the team: its id and members, or 0
            if (s.c.team != null) {
                teamList(o, s.c.team, s.c);
            }
            recs.add(new Rec(16640, 0, 0, o.bytes()));
        }
        return s;
    }

    static void answer(Chunk c, Session s, int port, List<Rec> recs) throws IOException {
        switch (c.type) {
            case 16896:  // login head: i32 version; i32 seed; i32 throttle
                c.i32();
                seed = c.i32();
                return;
            case 0:      // empty head
            case 16897:  // connect: i32 version; u8 network mode
                return;
            case 16898: { // register: str user; str pass
                String user = c.str(), pass = c.str();
                if (user.isEmpty() || pass.isEmpty()) {
                    recs.add(refuse(c, 16, EMPTY));
                } else if (accounts.containsKey(user)) {
                    recs.add(refuse(c, 17, NAME_TAKEN));
                } else {
                    recs.add(loginReply(c, newAccount(user, pass)));
                }
                return;
            }
            case 16899: { // quick login as a guest
                String user;
                do {
                    user = "guest" + nextGuest++;
                } while (accounts.containsKey(user));
                recs.add(loginReply(c, newAccount(user, Integer.toString(100000 + (int) (Math.random() * 900000)))));
                return;
            }
            case 16900: { // login: i32 verification code; str user; str pass
                c.i32();
                Account a = accounts.get(c.str());
                String pass = c.str();
                if (a == null) {
                    recs.add(refuse(c, 16, NO_ACCOUNT));
                } else if (!a.pass.equals(pass)) {
                    recs.add(refuse(c, 49, WRONG_PASSWORD));
                } else {
                    recs.add(loginReply(c, a));
                }
                return;
            }
            case 16904: { // data update: i16 revision; i16 sub-revision -> the game tables unless the client has ours
                int revision = c.i16(), sub = c.i16();
                updated.add(seed);
                Out o = new Out();
                if (revision == DATA_REVISION && sub == DATA_SUB_REVISION) {
                    o.writeByte(0);
                } else {
                    gameData(o);
                }
                recs.add(reply(c, o));
                return;
            }
            default:
                break;
        }
        if (c.type >= 17056 && c.type <= 17061) {
            loginSide(c, port, recs);
            return;
        }
        if (s == null) {
            recs.add(refuse(c, 16, NOT_ENTERED));
        } else {
            gameSide(c, s, recs);
        }
    }

    /** Character list, create, enter and quick start, for the account that logged in with this seed. */
    static void loginSide(Chunk c, int port, List<Rec> recs) throws IOException {
        Account a = logins.get(seed);
        if (a == null) {
            recs.add(refuse(c, 16, NOT_LOGGED_IN));
            return;
        }
        c.i16(); // server id: there is one
        switch (c.type) {
            case 17057: { // character list, then where the game server is
                Out o = new Out();
                o.writeInt(0);
                o.writeInt(0);
                o.writeByte(a.chars.size());
                for (Char ch : a.chars) {
                    o.writeInt(ch.id);
                    looks(o, ch);
                }
                o.str(HOST).str(HOST).writeShort(port);
                recs.add(reply(c, o));
                return;
            }
            case 17061: { // create: str name; bytes {gender, race, face, hair}
                String name = c.str().trim();
                int n = c.in.getShort();
                byte[] look = new byte[4];
                c.in.get(look, 0, Math.min(n, 4));
                if (name.isEmpty()) {
                    recs.add(refuse(c, 16, EMPTY_NAME));
                } else if (charsByName.containsKey(name)) {
                    recs.add(refuse(c, 17, NAME_TAKEN));
                } else if (a.chars.size() >= 8) {
                    recs.add(refuse(c, 18, FULL));
                } else {
                    Char ch = newChar(a, name, look[0], look[1], look[2], look[3]);
                    recs.add(reply(c, new Out().str(newSession(ch))));
                }
                return;
            }
            case 17058: { // enter: i32 charId -> key and this server's address
                int id = c.i32();
                for (Char ch : a.chars) {
                    if (ch.id == id) {
                        Out o = new Out().str(newSession(ch)).str(HOST).str(HOST);
                        o.writeShort(port);
                        recs.add(reply(c, o));
                        return;
                    }
                }
                recs.add(refuse(c, 16, NO_ACCOUNT));
                return;
            }
            case 17056: { // quick start: the account's first character (made up if none), no 17056 record
                String name = a.user;
                while (a.chars.isEmpty() && charsByName.containsKey(name)) {
                    name += "_";
                }
                Char ch = a.chars.isEmpty() ? newChar(a, name, 0, 0, 0, 0) : a.chars.get(0);
                Out o = new Out();
                o.writeByte(1);
                playerData(o, ch);
                recs.add(new Rec(16640, 0, 0, o.bytes()));
                return;
            }
            default:
                recs.add(refuse(c, 16, NOT_AVAILABLE));
        }
    }

    static void gameSide(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16644: // log out: back to the login server
                sessions.values().remove(s);
                recs.add(reply(c, o));
                return;
            case 16848: // enter map: own looks, then the other characters on this map (heard from in the last minute)
                looksStats(o, ch);
                List<Char> others = new ArrayList<>();
                for (Session t : sessions.values()) {
                    if (t.c != ch && t.c.map == ch.map && !others.contains(t.c)
                            && t.seen > System.currentTimeMillis() - 60000) {
                        others.add(t.c);
                    }
                }
                o.writeByte(others.size());
                for (Char t : others) {
                    o.writeInt(t.id);
                    o.writeShort(t.x);
                    o.writeShort(t.y);
                    fullLooks(o, t);
                    o.writeByte(0);
                }
                break;
            case 16850: // images the client's caches miss: u8 n; i32 tag; n x {i32 key; i32 crc}; ...; u8 0
                for (int n = c.u8(); n > 0; n = c.u8()) {
                    int tag = c.i32();
                    o.writeByte(n);
                    o.writeInt(tag);
                    for (int k = 0; k < n; k++) {
                        o.writeInt(c.i32());
                        c.i32();
                        byte[] png = tag == 0x40000000 ? new byte[0] : icon(); // model data (tag B): none
                        o.writeInt(png.length > 0 ? 1 : 0);
                        o.writeShort(png.length);
                        o.write(png);
                    }
                }
                o.writeByte(0);
                break;
            case 16849: // route: i16 map; i16 x; i16 y; u8 confirm -> no door steps, walk directly
                o.writeShort(0);
                break;
            case 16852: // position: i16 map; i16 x; i16 y -> stored and echoed
                c.i16();
                ch.x = Math.max(0, Math.min(MAP_W * 16 - 1, c.i16()));
                ch.y = Math.max(0, Math.min(MAP_H * 16 - 1, c.i16()));
                o.writeByte(0);
                o.writeShort(ch.x);
                o.writeShort(ch.y);
                o.writeByte(0);
                break;
            case 16853: // transfer: u8 9; u8 type; i32 target -> the map the character stands on
                o.writeShort(ch.map);
                o.writeShort(ch.x);
                o.writeShort(ch.y);
                base(o, ch);
                mapData(o);
                break;
            case 16854: // map data
                mapData(o);
                break;
            case 16855: { // map file: i32 id; u8 9 -> the map data again (seq 0), then the tile set with a generated
                Out m = new Out();  // atlas: the loading scene goes on only if its map state is >= 10000 at this reply
                mapData(m);
                recs.add(new Rec(16854, 0, 0, m.bytes()));
                int id = c.i32();
                Out t = new Out();
                for (int k = 0; k < 256; k++) {
                    t.writeByte(k);     // colorMap: terrain k -> atlas cell k
                }
                t.writeByte(0);         // rule groups
                t.writeByte(0);         // sprites listed
                t.writeByte(0);         // sprite count - 1
                byte[] png = atlas();
                t.writeShort(png.length);
                t.write(png);
                byte[] file = t.bytes();
                o.writeInt(id);
                o.writeInt(MAP_VERSION);
                o.writeShort(file.length);
                o.write(file);
                break;
            }
            default:
                if (!mapJobs(c, s, recs)
                        && !npcJobs(c, s, recs)
                        && !characterJobs(c, s, recs)
                        && !battleJobs(c, s, recs)
                        && !skillJobs(c, s, recs)
                        && !shopJobs(c, s, recs)
                        && !chatJobs(c, s, recs)
                        && !tradeJobs(c, s, recs)
                        && !guildJobs(c, s, recs)
                        && !cardJobs(c, s, recs)
                        && !systemJobs(c, s, recs)) {
                    System.err.println("unhandled request type " + c.type + " (seq " + c.seq + ", " + c.in.remaining() + " bytes)");
                    recs.add(refuse(c, 16, NOT_AVAILABLE));
                }
                return;
        }
        recs.add(reply(c, o));
    }

    /** The map's menus and travel: mount, world map, doors, dungeons. Answers c and returns true when it is one of this area's requests. */
    static boolean mapJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** NPCs and quests. Answers c and returns true when it is one of this area's requests. */
    static boolean npcJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** The character's pages: status, equipment, bag, warehouse, hotkeys. Answers c and returns true when it is one of this area's requests. */
    static boolean characterJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** Battles: rounds, PK and duels, guild and camp wars. Answers c and returns true when it is one of this area's requests. */
    static boolean battleJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** Skills, forging, rebirth and pets. Answers c and returns true when it is one of this area's requests. */
    static boolean skillJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** Shops and money. Answers c and returns true when it is one of this area's requests. */
    static boolean shopJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** Chat, friends, team and mail. Answers c and returns true when it is one of this area's requests. */
    static boolean chatJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16833: { // chat: u8 type; i32 target; str text; u8 confirmed -> u8 0 (no bag slot changed)
                int type = c.u8(), target = c.i32();
                String text = c.str();
                boolean confirmed = c.u8() == 1;
                long now = System.currentTimeMillis();
                if (type == 4 && !confirmed && now - ch.worldAt < WORLD_FREE_MS) {
                    recs.add(refuse(c, 17, WORLD_PAID));    // the world channel again within the free interval: pay (type 8)?
                    return true;
                }
                Char to = type == 1 ? charById(target) : null;
                if (type == 1 && (to == null || !online(to))) {
                    recs.add(refuse(c, 16, OFFLINE));
                    return true;
                }
                if (type == 4) {
                    ch.worldAt = now;
                }
                if (!text.isEmpty()) {
                    Out line = new Out();           // ChatScreen.readPacket: type, sender, extra, ref, text
                    line.writeByte(type);
                    line.writeInt(ch.id);
                    line.writeByte(0);
                    line.writeInt(type == 1 ? target : ch.id);
                    line.str(ch.name + ": " + text);
                    for (Char other : charsByName.values()) {
                        boolean hears = type == 1 ? other == to
                                : type == 2 ? other.map == ch.map
                                : type == 5 ? other.team != null && other.team == ch.team
                                : type == 4 || type == 8;
                        if (other != ch && hears && online(other)) {
                            other.heard.add(new Rec(16832, 0, 0, line.bytes()));
                        }
                    }
                }
                o.writeByte(0);
                break;
            }
            case 16674: // friends: i32 page size (32) -> i16 n; n x friend row
                c.i32();
                o.writeShort(ch.friends.size());
                for (int id : ch.friends) {
                    friendRow(o, charById(id));
                }
                break;
            case 16672: { // add a friend: u8 kind (2 bit: by name, str; else i32 id; 1 bit: answer with the row) -> u8 1 and the row, or u8 0
                int kind = c.u8();
                Char f = (kind & 2) != 0 ? charsByName.get(c.str().trim()) : charById(c.i32());
                if (f == null) {
                    recs.add(refuse(c, 16, NO_SUCH_CHAR));
                    return true;
                }
                if (f == ch || ch.friends.contains(f.id)) {
                    recs.add(refuse(c, 17, ALREADY_FRIEND));
                    return true;
                }
                ch.friends.add(f.id);
                post(f, ch.name, ch.name + ADDED_YOU, 0);
                o.writeByte(kind & 1);
                if ((kind & 1) != 0) {
                    friendRow(o, f);
                }
                break;
            }
            case 16673: { // delete a friend: i32 id -> i32 id
                int id = c.i32();
                if (!ch.friends.remove((Integer) id)) {
                    recs.add(refuse(c, 16, NOT_FRIEND));
                    return true;
                }
                o.writeInt(id);
                break;
            }
            case 16843: // mail list: i16 page -> the page
                mailPage(o, ch, c.i16());
                break;
            case 16844: { // read a mail: i32 id -> it, marked read
                Mail m = mailById(ch, c.i32());
                if (m == null) {
                    recs.add(refuse(c, 16, NO_MAIL));
                    return true;
                }
                m.read = true;
                o.writeInt(m.id);           // CharacterMenuPanel.readPageData
                o.str(m.title);
                o.writeByte(m.gold > 0 ? 64 : 0); // what it holds: bits 0-5 item slots, bit 6 money
                o.writeInt(0);
                o.writeInt(m.date);
                o.writeShort(m.time);
                o.str(m.from);
                o.writeInt(m.gold);
                o.writeInt(0);              // gems
                o.writeByte(6);             // six item slots, empty (Piece.read, 18 bytes each)
                o.write(new byte[6 * 18]);
                break;
            }
            case 16845: { // take the attachments: i32 id -> u8 what is left (as in 16844); gold; gems; the bag
                Mail m = mailById(ch, c.i32());
                if (m == null) {
                    recs.add(refuse(c, 16, NO_MAIL));
                    return true;
                }
                ch.gold += m.gold;
                m.gold = 0;
                o.writeByte(0);
                o.writeInt(ch.gold);
                o.writeInt(0);
                o.writeByte(0);             // the bag, as playerData sends it: no slots
                break;
            }
            case 16847: { // delete: i32 id (0 the read ones, -1 all); i16 page -> that page
                int id = c.i32(), page = c.i16();
                ch.mail.removeIf(m -> id == -1 || id == 0 && m.read || m.id == id);
                mailPage(o, ch, page);
                break;
            }
            case 16752: // make a team led by ch (none yet) -> i32 team id
                if (ch.team == null) {
                    ch.team = new Team();
                    ch.team.id = nextTeam++;
                    ch.team.members.add(ch);
                }
                o.writeInt(ch.team.id);
                break;
            case 16754: { // u8 1 invite (leader) / 0 apply to; i32 target -> the target (its leader) hears of it (16753)
                boolean invite = c.u8() == 1;
                Char to = charById(c.i32());
                if (to == null || !online(to)) {
                    recs.add(refuse(c, 16, OFFLINE));
                    return true;
                }
                if (invite ? ch.team == null || ch.team.members.get(0) != ch : to.team == null) {
                    recs.add(refuse(c, 16, invite ? NOT_LEADER : NO_TEAM));
                    return true;
                }
                if (invite ? to.team != null : ch.team != null) {
                    recs.add(refuse(c, 17, HAS_TEAM));
                    return true;
                }
                if ((invite ? ch.team : to.team).members.size() >= TEAM_SIZE) {
                    recs.add(refuse(c, 18, TEAM_FULL));
                    return true;
                }
                Out m = new Out();          // GameSync.handleRecordsMsg: u8 1 invitation / 0 application; i32 from; str name
                m.writeByte(invite ? 1 : 0);
                m.writeInt(ch.id);
                m.str(ch.name);
                (invite ? to : to.team.members.get(0)).heard.add(new Rec(16753, 0, 0, m.bytes()));
                break;
            }
            case 16756: { // answer: u8 1 to an invitation / 0 to an application; u8 yes; i32 the inviter / applicant
                boolean invited = c.u8() == 1, yes = c.u8() == 1;
                Char other = charById(c.i32());
                if (other == null) {
                    recs.add(refuse(c, 16, OFFLINE));
                    return true;
                }
                if (!yes) {
                    break;
                }
                Team t = invited ? other.team : ch.team;
                Char joiner = invited ? ch : other;
                if (t == null) {
                    recs.add(refuse(c, 16, NO_TEAM));
                    return true;
                }
                if (joiner.team != null) {
                    recs.add(refuse(c, 17, HAS_TEAM));
                    return true;
                }
                if (t.members.size() >= TEAM_SIZE) {
                    recs.add(refuse(c, 18, TEAM_FULL));
                    return true;
                }
                joiner.team = t;
                t.members.add(joiner);
                recs.add(reply(c, o));
                for (Char m : t.members) {  // 16760: i32 team id, then the list
                    Out l = new Out();
                    l.writeInt(t.id);
                    teamList(l, t, m);
                    (m == ch ? recs : m.heard).add(new Rec(16760, 0, 0, l.bytes()));
                }
                return true;
            }
            case 16758: // leave -> u8 0 (no team); the others hear 16758 u8 1 with the list, or u8 2 when it is gone
                if (ch.team == null) {
                    recs.add(refuse(c, 16, NO_TEAM));
                    return true;
                }
                o.writeByte(0);
                leave(ch, ch.name);
                break;
            case 16757: { // kick (the leader): i32 id -> the one kicked hears 16758 u8 2, the rest as when one leaves
                Char out = charById(c.i32());
                if (ch.team == null || ch.team.members.get(0) != ch || out == null || out == ch || out.team != ch.team) {
                    recs.add(refuse(c, 16, NOT_LEADER));
                    return true;
                }
                leave(out, out.name);
                Out k = new Out();
                k.writeByte(2);
                out.heard.add(new Rec(16758, 0, 0, k.bytes()));
                recs.addAll(ch.heard);      // the leader's list at once
                ch.heard.clear();
                break;
            }
            case 16764: { // promote (the leader): i32 id -> the list; the others hear 16760
                Char lead = charById(c.i32());
                Team t = ch.team;
                if (t == null || t.members.get(0) != ch || lead == null || lead.team != t) {
                    recs.add(refuse(c, 16, NOT_LEADER));
                    return true;
                }
                t.members.remove(lead);
                t.members.add(0, lead);
                teamList(o, t, ch);
                for (Char m : t.members) {
                    if (m != ch) {
                        Out l = new Out();
                        l.writeInt(t.id);
                        teamList(l, t, m);
                        m.heard.add(new Rec(16760, 0, 0, l.bytes()));
                    }
                }
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    static final class Team {
        int id;
        List<Char> members = new ArrayList<>();
    }

    static int nextTeam = 1;
    static final int TEAM_SIZE = 5;
    static final String NOT_LEADER = "\u4f60\u4e0d\u662f\u961f\u957f";   // you do not lead a team
    static final String NO_TEAM = "\u6ca1\u6709\u961f\u4f0d";              // no team
    static final String HAS_TEAM = "\u5df2\u6709\u961f\u4f0d";             // already in a team
    static final String TEAM_FULL = "\u961f\u4f0d\u5df2\u6ee1";            // the team is full

    /** ch leaves its team; the others hear 16758: u8 1, str who, the list (the next leads), or u8 2 when one is left and the team is gone. */
    static void leave(Char ch, String who) throws IOException {
        Team t = ch.team;
        t.members.remove(ch);
        ch.team = null;
        for (Char m : t.members) {
            Out l = new Out();
            if (t.members.size() == 1) {
                l.writeByte(2);
                m.team = null;
            } else {
                l.writeByte(1);
                l.str(who);
                teamList(l, t, m);
            }
            m.heard.add(new Rec(16758, 0, 0, l.bytes()));
        }
    }

    /** GameSync.readMembers: u8 the viewer's role (0 leader); u8 n; n x {u8 row; i32 id; u8 icon; u8 0; u8 level; str name; u8 state}. */
    static void teamList(Out o, Team t, Char viewer) throws IOException {
        o.writeByte(t.members.get(0) == viewer ? 0 : 1);
        o.writeByte(t.members.size());
        for (int k = 0; k < t.members.size(); k++) {
            Char m = t.members.get(k);
            o.writeByte(k);
            o.writeInt(m.id);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(m.level);
            o.str(m.name);
            o.writeByte(0);
        }
    }

    static final class Mail {
        int id, date, time, gold;
        String from, title;
        boolean read;
    }

    static int nextMail = 1;
    /** Mail rows on a page of the list. */
    static final int MAIL_PAGE = 8;
    static final String NO_MAIL = "\u6ca1\u6709\u8fd9\u5c01\u4fe1";       // no such mail
    static final String SYSTEM = "\u7cfb\u7edf", WELCOME = "\u65b0\u624b\u793c\u5305"; // system; a newcomer's gift
    static final int WELCOME_GOLD = 100;
    static final String ADDED_YOU = "\u52a0\u4f60\u4e3a\u597d\u53cb";     // added you as a friend

    /** Puts a mail into ch's box, dated now. */
    static void post(Char ch, String from, String title, int gold) {
        Mail m = new Mail();
        m.id = nextMail++;
        m.from = from;
        m.title = title;
        m.gold = gold;
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        m.date = now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth();
        m.time = now.getHour() * 100 + now.getMinute();
        ch.mail.add(m);
    }

    static Mail mailById(Char ch, int id) {
        for (Mail m : ch.mail) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** CharacterMenuPanel.readRequests: u8 n (0: none on that page); i16 page; n x {i32 id; str title; str from; i32 date; i32 gold; i32 gems; u8 8 read}, newest first. */
    static void mailPage(Out o, Char ch, int page) throws IOException {
        List<Mail> box = new ArrayList<>(ch.mail);
        java.util.Collections.reverse(box);
        int from = Math.max(0, page) * MAIL_PAGE, n = Math.max(0, Math.min(MAIL_PAGE, box.size() - from));
        o.writeByte(n);
        if (n == 0) {
            return;
        }
        o.writeShort(page);
        for (Mail m : box.subList(from, from + n)) {
            o.writeInt(m.id);
            o.str(m.title);
            o.str(m.from);
            o.writeInt(m.date);
            o.writeInt(m.gold);
            o.writeInt(0);
            o.writeByte(m.read ? 8 : 0);
        }
    }

    /** The world channel is free once in this many ms; sooner, a message is refused with 17 until sent paid. */
    static final long WORLD_FREE_MS = 30000;
    static final String WORLD_PAID = "\u4e16\u754c\u9891\u9053\u53d1\u8a00\u9700\u8981\u4ed8\u8d39"; // the world channel costs
    static final String OFFLINE = "\u5bf9\u65b9\u4e0d\u5728\u7ebf";                   // the other player is offline
    static final String NO_SUCH_CHAR = "\u6ca1\u6709\u8fd9\u4e2a\u89d2\u8272";       // no such character
    static final String ALREADY_FRIEND = "\u5df2\u7ecf\u662f\u597d\u53cb";            // already a friend
    static final String NOT_FRIEND = "\u4e0d\u662f\u597d\u53cb";                       // not a friend

    static Char charById(int id) {
        for (Char ch : charsByName.values()) {
            if (ch.id == id) {
                return ch;
            }
        }
        return null;
    }

    /** In the game: a session of it was heard from in the last minute. */
    static boolean online(Char ch) {
        for (Session t : sessions.values()) {
            if (t.c == ch && t.seen > System.currentTimeMillis() - 60000) {
                return true;
            }
        }
        return false;
    }

    /** CharacterMenuPanel.friendTable row: i32 id; str name; u8 race, class, gender, 0, 0, level; i16 map (0 offline); u8 flags (0x20 friend). */
    static void friendRow(Out o, Char f) throws IOException {
        o.writeInt(f.id);
        o.str(f.name);
        o.writeByte(f.race);
        o.writeByte(0);
        o.writeByte(f.gender);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(f.level);
        o.writeShort(online(f) ? f.map : 0);
        o.writeByte(0x20);
    }

    /** Auction, stalls and trade. Answers c and returns true when it is one of this area's requests. */
    static boolean tradeJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** Guild and the other social pages. Answers c and returns true when it is one of this area's requests. */
    static boolean guildJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** The card game. Answers c and returns true when it is one of this area's requests. */
    static boolean cardJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** Account and system: settings, pickup filter, hosting, unstuck. Answers c and returns true when it is one of this area's requests. */
    static boolean systemJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        switch (c.type) {
            default:
                return false;
        }
    }

    /** The login replies 16898-16900: session block, two window bytes, server table, notice. */
    static Rec loginReply(Chunk c, Account a) throws IOException {
        if (seed != null) {
            logins.put(seed, a);
        }
        Out o = new Out();
        o.str(a.user).str(a.pass);
        o.writeInt(a.id);
        o.writeByte(0);             // status
        o.writeByte(updated.contains(seed) ? 0 : 1); // update flag: fetch the game tables (16904)
        o.writeByte(90);            // send window (TunnelConnector default)
        o.writeByte(90);            // receive window
        o.writeByte(1);             // one group...
        o.writeByte(1);
        o.writeShort(10);
        o.str("\u672c\u5730");      // "local"
        o.writeShort(11);           // ...with one server, new, light load
        o.writeByte(0x11);
        o.str("\u672c\u673a\u670d\u52a1\u5668"); // "this machine"
        o.str("stand-in server " + HOST);
        return reply(c, o);
    }

    /** The seed of this request's login head (random per client run): it names the login session. */
    static Integer seed;

    static Account newAccount(String user, String pass) {
        Account a = new Account();
        a.user = user;
        a.pass = pass;
        a.id = nextAccount++;
        accounts.put(user, a);
        return a;
    }

    static Char newChar(Account a, String name, int gender, int race, int face, int hair) {
        Char ch = new Char();
        ch.id = nextChar++;
        ch.name = name;
        ch.gender = gender;
        ch.race = race;
        ch.face = face;
        ch.hair = hair;
        a.chars.add(ch);
        charsByName.put(name, ch);
        post(ch, SYSTEM, WELCOME, WELCOME_GOLD);   // a new character's gift comes by mail
        return ch;
    }

    static String newSession(Char ch) {
        Session s = new Session();
        s.c = ch;
        s.id = nextSession++;
        String key = "k" + s.id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()) & 0xffffffL);
        sessions.put(key, s);
        return key;
    }

    /** Pet.load, appearance part: name; rebirth; level; gender; race; hair; face; 5 x i16 gear looks. */
    static void looks(Out o, Char ch) throws IOException {
        o.str(ch.name);
        o.writeByte(0);
        o.writeByte(ch.level);
        o.writeByte(ch.gender);
        o.writeByte(ch.race);
        o.writeByte(ch.hair);
        o.writeByte(ch.face);
        looksStats(o, ch);
    }

    /** Pet.readStats: five gear looks (none worn). */
    static void looksStats(Out o, Char ch) throws IOException {
        for (int k = 0; k < 5; k++) {
            o.writeShort(0);
        }
    }

    /** Pet.load, full: looks, fx, flags, title, follow target (-1 none), child, title level, icon. */
    static void fullLooks(Out o, Char ch) throws IOException {
        looks(o, ch);
        o.writeShort(0);
        o.writeByte(0);
        o.writeInt(0);
        o.str("");
        o.writeShort(0);
        o.writeShort(-1);
        o.writeShort(0);
        o.writeByte(0);
        o.writeByte(0);
    }

    /** readBase: i16 free stat points; 8 x i16 base stats. */
    static void base(Out o, Char ch) throws IOException {
        o.writeShort(0);
        for (int k = 0; k < 8; k++) {
            o.writeShort(5 + ch.level);
        }
    }

    /** LoginScreen.loadGameData: the character, its place, stats, empty bags, and the level tables. */
    static void playerData(Out o, Char ch) throws IOException {
        o.writeInt(ch.id);
        fullLooks(o, ch);
        o.writeShort(ch.x);
        o.writeShort(ch.y);
        o.writeShort(ch.map);
        base(o, ch);
        o.writeShort(ch.level);
        o.writeShort(80 + 20 * ch.level);   // health
        o.writeShort(40 + 10 * ch.level);   // mana
        o.writeInt(ch.gold);                // gold
        o.writeInt(0);                      // experience
        o.writeInt(0);
        o.writeInt(0);
        o.writeShort(0);                    // avatar
        o.writeLong(0);                     // flags
        o.writeByte(0);                     // bag: no slots
        o.writeByte(10);                    // equipment: ten empty slots (Piece.read, 18 bytes each)
        o.write(new byte[10 * 18]);
        o.writeByte(0);                     // warehouse: no slots
        o.writeByte(0);                     // reputation: none
        o.str("");                          // guild name, points
        o.writeInt(0);
        o.writeInt(0);
        o.writeByte(0);                     // GameMain.loadLevelTables
        o.writeByte(0);
        o.writeShort(DATA_REVISION);        // data revision, sub-revision
        o.writeShort(DATA_SUB_REVISION);
        for (int t = 0; t < 5; t++) {       // five tables of levels 0..50 (experience first, 0 at the cap)
            o.writeByte(50);
            for (int k = 0; k <= 50; k++) {
                o.writeInt(t == 0 ? (k == 50 ? 0 : 100 * (k + 1) * (k + 1)) : 10 * (k + 1));
            }
        }
        for (int k = 0; k < 16; k++) {
            o.writeShort(0);
        }
    }

    /**
     * The 16904 reply: u8 n; n x {i32 save-store id; u16 length; table}, the 17 tables
     * GameMain.loadGameData reads (ids 0x70000001..0x70000011), each with no entries: string
     * tables u16 0; pets u16 0, u16 0 (highest slot); Inventory.loadItems u16 0 x 4, six empty
     * columns, u8 0 drop groups, s8 0 maps; loadItemsExtra u16 0, s8 0; one world point (the map) with its two labels;
     * unlock groups u8 0, u8 0; skills u16 0; config 5 x s16 then a string table; 144 x
     * Tile.readFrom (s16 n points, s8 group + 10, s8 w, s8 h, n x (s16 x, s16 y); n = 0, but 3 at
     * 0,0 for each group's head cell, where Pet.drawParts places faces 1..3); GameState.readBlob s16 0.
     */
    static void gameData(Out o) throws IOException {
        List<byte[]> tables = new ArrayList<>();
        for (int id = 1; id <= 17; id++) {
            Out t = new Out();
            switch (id) {
                case 3:                     // pets
                    t.writeInt(0);
                    break;
                case 5:                     // equipment
                    t.writeLong(0);
                    t.writeShort(0);
                    break;
                case 7:                     // items
                    t.writeShort(0);
                    t.writeByte(0);
                    break;
                case 9:                     // config: five values, texts
                    for (int k = 0; k < 6; k++) {
                        t.writeShort(0);
                    }
                    break;
                case 10:                    // world map labels: name and text of each point
                    t.writeShort(2);
                    t.writeUTF("Map " + MAP_ID);
                    t.writeUTF("Where new characters start");
                    break;
                case 11:                    // world points: the one map, in the middle of the world map
                    t.writeShort(1);
                    t.writeShort(0);
                    t.writeShort(MAP_ID);
                    t.writeShort(0);
                    t.writeShort(160);
                    t.writeShort(240);
                    t.writeInt(0);
                    t.writeByte(0);
                    break;
                case 13:                    // unlock groups
                    t.writeShort(0);
                    break;
                case 16:                    // 16 x 9 paper-doll cells; the head cells place faces 1..3
                    for (int k = 0; k < 144; k++) {
                        int points = k % 9 == 0 ? 3 : 0;
                        t.writeShort(points);
                        t.writeByte(10);
                        t.writeShort(0);
                        t.write(new byte[points * 4]);
                    }
                    break;
                default:                    // string tables, world points, skills, blob: u16 0
                    t.writeShort(0);
            }
            tables.add(t.bytes());
        }
        o.writeByte(tables.size());
        for (int k = 0; k < tables.size(); k++) {
            o.writeInt(0x70000001 + k);
            o.writeShort(tables.get(k).length);
            o.write(tables.get(k));
        }
    }

    /**
     * GameState.readMapData: state 0, TileMap.load (flags = tile-set file id, origin 0,0, a
     * checkerboard of terrain 0/1 crossed by sand paths, terrain 2, every ten tiles), readMapContents
     * (no objects; a navigation mesh of one triangle covering the map; names), then the empty quest
     * blocks, spawns and mines, and the version.
     */
    static void mapData(Out o) throws IOException {
        int w = MAP_W * 16 - 1, h = MAP_H * 16 - 1;
        o.writeByte(0);
        o.writeShort(MAP_FILE);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(MAP_W);
        o.writeByte(MAP_H);
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                o.writeByte(x % 10 == 0 || y % 10 == 0 ? 2 : (x / 2 + y / 2) & 1);
            }
        }
        o.writeShort(0);                    // overlays
        o.writeShort(0);                    // objects
        o.writeShort(0);                    // decorations
        o.writeByte(0);                     // props
        o.writeByte(0);                     // guards
        o.writeByte(0);                     // NPCs
        o.writeShort(1);                    // one triangle whose long side passes outside the map
        for (int v : new int[]{0, 0, 2 * w + 1, 0, 0, 2 * h + 1}) {
            o.writeShort(v);
        }
        for (int k = 0; k < 5; k++) {       // quest icons, picks, mines, doors, areas
            o.writeByte(0);
        }
        o.writeShort(2);                    // names: label, title
        o.writeUTF("Map 1");
        o.writeUTF("stand-in");
        o.writeShort(0);                    // QuestLog.readScripts: scripts, segments, total
        o.writeShort(0);
        o.writeShort(0);
        o.writeByte(0);                     // readQuestFlags: scenes, chars, table size
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(0);                    // name table, text table
        o.writeShort(0);
        o.writeInt(0);                      // readSpawns: hidden mask, count
        o.writeByte(0);
        o.writeByte(0);                     // mines
        o.writeInt(MAP_VERSION);
        o.writeShort(0);                    // readQuests
        o.writeByte(0);                     // readQuestSlots: active, states
        o.writeByte(0);
    }

    /** A 32x32 placeholder for any missing icon or portrait: a grey square with a frame. */
    static synchronized byte[] icon() throws IOException {
        if (icon == null) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x9a9a9a));
            g.fillRect(0, 0, 32, 32);
            g.setColor(new Color(0x505050));
            g.drawRect(0, 0, 31, 31);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            icon = png.toByteArray();
        }
        return icon;
    }

    /** A 256x256 atlas of 16x16 grass cells with a darker grid line; odd columns a lighter green, column 2 sand. */
    static synchronized byte[] atlas() throws IOException {
        if (atlas == null) {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            for (int cy = 0; cy < 16; cy++) {
                for (int cx = 0; cx < 16; cx++) {
                    g.setColor(cx == 2 ? new Color(0xc8b07a) : cx % 2 == 1 ? new Color(0x6abf4b) : new Color(0x4f9a3a));
                    g.fillRect(cx * 16, cy * 16, 16, 16);
                    g.setColor(new Color(0x3b7a2c));
                    g.drawRect(cx * 16, cy * 16, 15, 15);
                }
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            atlas = png.toByteArray();
        }
        return atlas;
    }
}
