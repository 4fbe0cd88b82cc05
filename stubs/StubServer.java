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

        // tradeJobs state

        // guildJobs state

        // cardJobs state
        int gold = 1000, cardPoints, cardWins, cardLosses, cardQuits;
        /** The card table the character sits at (null for none), its seat there; bot: a seat the stand-in plays. */
        Table table;
        int seat;
        boolean bot;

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

    static int nextAccount = 1, nextChar = 1001, nextGuest = 1, nextSession = 1, requests;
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
        String key = c.str();
        int charId = c.i32();
        Session s = sessions.get(key.isEmpty() ? direct.get(charId) : key); // key-less: entered directly at a card table
        c.i32();
        if (s != null) {
            s.seen = System.currentTimeMillis();
        }
        if (s != null && c.i32() != s.id) {
            Out o = new Out();
            o.writeByte(2);
            playerData(o, s.c);
            o.writeInt(s.id);       // TunnelConnector.sessionId
            o.writeByte(s.c.table != null ? 2 : 0); // 1 = battle running, 2 = card table
            o.writeInt(0);          // team members: none
            recs.add(new Rec(16640, 0, 0, o.bytes()));
        }
        if (s != null) {
            cardPoll(s.c, recs);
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
        int server = c.i16();
        switch (c.type) {
            case 17057: { // character list, then where the game server is; a character at a card table, or any
                Out o = new Out(); // in the card hall (made up if none), is entered directly (count -2, then 16731)
                o.writeInt(0);
                o.writeInt(0);
                Char seated = null;
                for (Char ch : a.chars) {
                    if (ch.table != null && seated == null) {
                        seated = ch;
                    }
                }
                if (seated == null && server == CARD_SERVER) {
                    String name = a.user;
                    while (a.chars.isEmpty() && charsByName.containsKey(name)) {
                        name += "_";
                    }
                    seated = a.chars.isEmpty() ? newChar(a, name, 0, 0, 0, 0) : a.chars.get(0);
                }
                if (seated != null) {
                    o.writeByte(-2);
                    o.writeByte(server);
                    o.writeInt(seated.id);
                    o.str(HOST);
                    o.str(HOST).str(HOST).writeShort(port);
                    direct.put(seated.id, newSession(seated));
                    recs.add(reply(c, o));
                    return;
                }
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
        switch (c.type) {
            default:
                return false;
        }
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
        Char ch = s.c;
        Table t = ch.table;
        switch (c.type) {
            case 16731: // start: the character's table, else a seat in the first room with the stand-in's players
                if (t == null && ch.gold < ROOMS[0][3]) {
                    recs.add(refuse(c, 17, NO_GOLD + ROOMS[0][3]));
                    return true;
                }
                if (t == null) {
                    t = seatAt(ch, 0);
                }
                if (t.phase == WAITING) {
                    fill(t);
                } else if (t.phase == OVER) {
                    t.phase = INTRO;    // a hand that ended while away: the seats again, then a new deal
                    t.version++;
                }
                Out state = new Out();
                fullState(t, ch.seat, state);
                t.seen[ch.seat] = t.version;
                recs.add(reply(c, state));
                return true;
            case 16715: { // join: i16 room -> the waiting count (16718)
                int id = c.i16(), room = -1;
                for (int k = 0; k < ROOMS.length; k++) {
                    if (ROOMS[k][0] == id) {
                        room = k;
                    }
                }
                if (t != null || room < 0) {
                    recs.add(refuse(c, 16, t != null ? AT_TABLE : NO_ROOM));
                } else if (ch.gold < ROOMS[room][3]) {
                    recs.add(refuse(c, 17, NO_GOLD + ROOMS[room][3]));
                } else {
                    t = seatAt(ch, room);
                    recs.add(reply(c, new Out()));
                    show(t, ch.seat, recs);
                }
                return true;
            }
            case 16714: { // status: i32 user id -> name, gold and the card record
                c.i32();
                int games = ch.cardWins + ch.cardLosses;
                Out o = new Out().str(ch.name);
                o.writeByte(0);
                o.writeInt(ch.gold);
                o.writeInt(0);
                o.writeByte(4);
                o.str(ch.name + " " + TITLES.substring(2 * rank(ch.cardPoints), 2 * rank(ch.cardPoints) + 2));
                o.str("\u79ef\u5206 " + ch.cardPoints);                                 // points
                o.str("\u80dc " + ch.cardWins + "  \u8d1f " + ch.cardLosses);            // won, lost
                o.str("\u80dc\u7387 " + rate(ch.cardWins, games) / 100 + "%  \u6389\u7ebf\u7387 "
                        + rate(ch.cardQuits, games) / 100 + "%");                         // win rate, quit rate
                recs.add(reply(c, o));
                return true;
            }
            case 16718: { // room: u8 value (0 leave the hall, 1 leave a waiting table, 2 back to the hall, 3 force quit); u8 confirmed
                int value = c.u8();
                boolean confirmed = c.u8() == 1;
                if (t != null && value == 3 && t.phase != INTRO && t.phase != OVER) {
                    int penalty = 3 * ROOMS[t.room][2];
                    if (!confirmed) {   // LandlordScreen shows this text (code 49) and asks again
                        recs.add(refuse(c, 49, QUIT + penalty + QUIT_ASK));
                        return true;
                    }
                    ch.gold -= penalty;
                    ch.cardQuits++;
                    ch.cardLosses++;
                }
                if (t != null) {
                    leave(ch);      // what this response said of the table (its poll came first) is void now
                    recs.removeIf(r -> r.seq == 0 && r.type >= 16704 && r.type <= 16732);
                }
                Out o = new Out();
                o.writeByte(0);     // readSeats: nobody waiting
                recs.add(reply(c, o));
                return true;
            }
            case 16706: { // bid: u16 0x3101; u8 n (points + 1) | play: u16 0x4000; bytes cards
                int code = c.i16() & 0xffff;
                Out o = new Out();
                o.writeShort(code);
                o.writeByte(ch.seat);
                if (code == BID) {
                    int n = c.u8();
                    String error = t == null || t.phase != BID || t.turn != ch.seat ? NOT_YOUR_TURN
                            : n < 1 || n > 4 || n > 1 && n <= t.high ? BAD_BID : null;
                    if (error != null) {
                        recs.add(refuse(c, 16, error));
                        return true;
                    }
                    bid(t, ch.seat, n);
                    o.writeByte(n);
                } else {
                    byte[] cards = new byte[c.in.getShort() & 0xffff];
                    c.in.get(cards);
                    String error = t == null ? NOT_YOUR_TURN : checkPlay(t, ch.seat, cards);
                    if (error != null) {
                        recs.add(refuse(c, 16, error));
                        return true;
                    }
                    int mode = pattern(cards)[0];
                    play(t, ch.seat, cards);
                    o.writeByte(mode);
                    o.writeShort(cards.length);
                    o.write(cards);
                    o.writeByte(0);
                    Out mine = new Out();   // readPlayResult: the hand loses the cards, the selection clears
                    mine.writeByte(mode);
                    mine.writeShort(cards.length);
                    mine.write(cards);
                    recs.add(new Rec(16708, 0, 0, mine.bytes()));
                }
                recs.add(reply(c, o));
                show(t, ch.seat, recs);
                return true;
            }
            case 16719: { // table poll: i16 board scene; u8 finished -> the stand-in's players move unless the board shows
                int scene = c.i16() & 0xffff;   // the in-game menu (22) or the played cards (25); the next phase once a shown one has finished
                boolean finished = c.u8() == 1;
                if (t != null && scene != 22 && scene != 25) {
                    advance(t, recs);
                    show(t, ch.seat, recs);
                }
                if (t != null && finished && scene == t.phase) {
                    if (t.phase == LANDLORD) {
                        for (byte b : t.bottom) {
                            t.hands[t.landlord][b]++;
                        }
                        t.phase = PLAY;
                        t.turn = t.landlord;
                        t.lastSeat = t.landlord;
                        t.version++;
                    } else if (t.phase == OVER) {
                        t.phase = INTRO;
                        t.version++;
                    } else if (t.phase == INTRO || t.phase == VOID) {
                        deal(t);
                    }
                    show(t, ch.seat, recs);
                }
                recs.add(reply(c, new Out()));
                return true;
            }
            case 16732: { // played cards: u8 0; i32 0 -> u8 0; the counts of the cards played this hand
                c.u8();
                c.i32();
                if (t == null) {
                    recs.add(refuse(c, 16, NOT_AT_TABLE));
                    return true;
                }
                Out o = new Out();
                o.writeByte(0);
                o.writeShort(64);
                o.write(t.played);
                recs.add(reply(c, o));
                return true;
            }
            default:
                return false;
        }
    }

    /** The card hall's id in the server list. */
    static final int CARD_SERVER = 12;
    /** Card rooms: id, type (0: amounts in gold), chips (the stake of one point), threshold (gold needed to sit). */
    static final int[][] ROOMS = {{1, 0, 10, 100}, {2, 0, 50, 500}, {3, 0, 200, 2000}};
    static final String[] ROOM_NAMES = {"\u65b0\u624b\u573a", "\u666e\u901a\u573a", "\u9ad8\u624b\u573a"}; // beginners, common, masters
    /** The titles TableScreen.drawSeatName shows, two characters each after a blank: level 0..12. */
    static final String TITLES = "  \u8d2b\u519c\u4e2d\u519c\u5bcc\u519c\u5730\u4e3b\u8d22\u4e3b\u53bf\u4ee4\u77e5\u5e9c"
            + "\u5de1\u629a\u4f8d\u90ce\u5c1a\u4e66\u4e1e\u76f8\u5e1d\u738b";
    /** Phases of a table, as LandlordScreen's scenes: WAITING for players, the seats (INTRO), bidding,
     * nobody bid (VOID), the landlord named, playing, the hand over. */
    static final int WAITING = 0, INTRO = 0x1000, BID = 0x3101, VOID = 0x3201, LANDLORD = 0x3301, PLAY = 0x4000, OVER = 0x6000;
    static final String NO_GOLD = "\u91d1\u5e01\u4e0d\u8db3\uff0c\u5165\u5ea7\u9700\u8981";           // not enough gold, sitting needs
    static final String AT_TABLE = "\u4f60\u5df2\u5728\u724c\u684c\u4e0a";                             // you sit at a table
    static final String NOT_AT_TABLE = "\u4f60\u4e0d\u5728\u724c\u684c\u4e0a";                         // you sit at no table
    static final String NO_ROOM = "\u6ca1\u6709\u8fd9\u4e2a\u623f\u95f4";                              // no such room
    static final String NOT_YOUR_TURN = "\u8fd8\u6ca1\u8f6e\u5230\u4f60";                              // not your turn
    static final String BAD_BID = "\u53eb\u5206\u5fc5\u987b\u9ad8\u4e8e\u4e0a\u5bb6";                 // a bid must be higher
    static final String NOT_IN_HAND = "\u624b\u4e2d\u6ca1\u6709\u8fd9\u4e9b\u724c";                   // not in your hand
    static final String BAD_PATTERN = "\u51fa\u724c\u4e0d\u7b26\u5408\u724c\u578b";                   // no pattern
    static final String MUST_PLAY = "\u4f60\u5148\u51fa\u724c\uff0c\u4e0d\u80fd\u8fc7";                // you lead: no pass
    static final String CANNOT_BEAT = "\u7ba1\u4e0d\u4e0a\u4e0a\u5bb6\u7684\u724c";                   // does not beat the last play
    static final String QUIT = "\u5f3a\u884c\u9000\u51fa\u5c06\u6263\u9664";                          // force quit costs
    static final String QUIT_ASK = "\u91d1\u5e01\uff0c\u786e\u5b9a\u9000\u51fa\u5417\uff1f";          // gold, quit?
    /** Every card once, weakest first (3 ... K, A, 2, the small and big joker): the client's hand order (mask). */
    static final byte[] ORDER = new byte[54];
    static final List<Table> tables = new ArrayList<>();
    /** Sessions entered directly at a card table, whose heads carry no key: character id to session key. */
    static final Map<Integer, String> direct = new HashMap<>();
    static int deals;

    static {
        int n = 0;
        for (int power = 3; power <= 17; power++) {
            for (int card = 0; card < 64; card++) {
                if (isCard(card) && power(card) == power) {
                    ORDER[n++] = (byte) card;
                }
            }
        }
    }

    /** A card is suit << 4 | rank (rank 1 = A ... 13 = K, four suits); 14 and 15 are the small and big joker. */
    static boolean isCard(int card) {
        return card == 14 || card == 15 || (card & 15) >= 1 && (card & 15) <= 13;
    }

    /** Strength of a card: 3..13 for 3..K, 14 A, 15 two, 16 small joker, 17 big joker. */
    static int power(int card) {
        int rank = card & 15;
        return card == 14 ? 16 : card == 15 ? 17 : rank == 1 ? 14 : rank == 2 ? 15 : rank;
    }

    /** A table: its room, the three seats (stand-in players where no one sits), hands as 64 counts, bids and the trick. */
    static final class Table {
        int room, phase = WAITING, version, turn, landlord = -1, mult, high, highSeat, bids, lastSeat;
        Char[] seats = new Char[3];
        byte[][] hands = new byte[3][64];
        byte[] bottom = new byte[3], played = new byte[64];
        byte[][] last = {new byte[0], new byte[0], new byte[0]};
        /** The pattern to beat ({mode, key, cards}), null while the turn's seat leads. */
        int[] lastPattern;
        int[] seen = new int[3], gold = new int[3], points = new int[3];
        String[] lines;
    }

    /** Seats ch at a waiting table of the room with a free seat, or at a new one. */
    static Table seatAt(Char ch, int room) {
        Table t = null;
        for (Table u : tables) {
            if (u.room == room && u.phase == WAITING && t == null) {
                t = u;
            }
        }
        if (t == null) {
            t = new Table();
            t.room = room;
            tables.add(t);
        }
        int k = 0;
        while (t.seats[k] != null) {
            k++;
        }
        t.seats[k] = ch;
        ch.table = t;
        ch.seat = k;
        t.version++;
        if (k == 2) {
            t.phase = INTRO;
        }
        return t;
    }

    /** The stand-in's own players take the empty seats. */
    static void fill(Table t) {
        for (int k = 0; k < 3; k++) {
            if (t.seats[k] == null) {
                Char p = new Char();
                p.name = "\u7535\u8111" + (k + 1);  // "computer"
                p.gold = 10000;
                p.bot = true;
                p.table = t;
                p.seat = k;
                t.seats[k] = p;
            }
        }
        t.phase = INTRO;
        t.version++;
    }

    /** ch leaves its table: a stand-in player takes the seat, and a table with no one left is closed. */
    static void leave(Char ch) {
        Table t = ch.table;
        t.seats[ch.seat] = null;
        ch.table = null;
        boolean anyone = false;
        for (Char p : t.seats) {
            anyone |= p != null && !p.bot;
        }
        if (!anyone) {
            tables.remove(t);
        } else if (t.phase != WAITING) {
            fill(t);
            t.phase = INTRO;
        }
        t.version++;
    }

    /** Shuffles and deals 17 cards each and three to the bottom; bidding starts at the next seat each deal. */
    static void deal(Table t) {
        List<Byte> deck = new ArrayList<>();
        for (byte b : ORDER) {
            deck.add(b);
        }
        java.util.Collections.shuffle(deck, new java.util.Random(++deals));
        t.hands = new byte[3][64];
        for (int k = 0; k < 51; k++) {
            t.hands[k % 3][deck.get(k)]++;
        }
        for (int k = 0; k < 3; k++) {
            t.bottom[k] = deck.get(51 + k);
            t.last[k] = new byte[0];
        }
        t.played = new byte[64];
        t.phase = BID;
        t.turn = deals % 3;
        t.high = 0;
        t.bids = 0;
        t.landlord = -1;
        t.lastPattern = null;
        t.version++;
    }

    /** Seat k bids n (points + 1; 1 = nothing). Three points, or three bids, end the bidding. */
    static void bid(Table t, int k, int n) {
        if (n > 1) {
            t.high = n;
            t.highSeat = k;
        }
        t.bids++;
        if (n == 4 || t.bids == 3) {
            t.phase = t.high == 0 ? VOID : LANDLORD;
            t.landlord = t.high == 0 ? -1 : t.highSeat;
            t.mult = t.high - 1;
        } else {
            t.turn = (k + 1) % 3;
        }
        t.version++;
    }

    /** Why seat k may not play these cards now, or null. */
    static String checkPlay(Table t, int k, byte[] cards) {
        if (t.phase != PLAY || t.turn != k) {
            return NOT_YOUR_TURN;
        }
        int[] have = new int[64];
        for (int b = 0; b < 64; b++) {
            have[b] = t.hands[k][b];
        }
        for (byte b : cards) {
            if (b < 0 || b >= 64 || --have[b] < 0) {
                return NOT_IN_HAND;
            }
        }
        int[] p = pattern(cards);
        if (p == null) {
            return BAD_PATTERN;
        }
        if (cards.length == 0) {
            return t.lastPattern == null ? MUST_PLAY : null;
        }
        return t.lastPattern != null && !beats(p, t.lastPattern) ? CANNOT_BEAT : null;
    }

    /** Seat k plays (or passes with no cards); the next seat's turn, a new trick after two passes, or the hand's end. */
    static void play(Table t, int k, byte[] cards) {
        for (byte b : cards) {
            t.hands[k][b]--;
            t.played[b]++;
        }
        t.last[k] = cards;
        if (cards.length > 0) {
            t.lastPattern = pattern(cards);
            t.lastSeat = k;
            if (t.lastPattern[0] >= 13) {
                t.mult *= 2;    // a bomb or the rocket doubles the stake
            }
        }
        t.version++;
        int left = 0;
        for (byte n : t.hands[k]) {
            left += n;
        }
        if (left == 0) {
            over(t, k);
            return;
        }
        t.turn = (k + 1) % 3;
        if (t.turn == t.lastSeat) {
            t.lastPattern = null;
            for (int i = 0; i < 3; i++) {
                t.last[i] = new byte[0];
            }
        }
    }

    /** Seat k has played out: its side wins points and the room's stake times the multiplier, the landlord twice. */
    static void over(Table t, int k) {
        boolean landlordWins = k == t.landlord;
        int stake = ROOMS[t.room][2] * t.mult;
        t.lines = new String[4];
        t.lines[0] = landlordWins ? "\u5730\u4e3b\u83b7\u80dc" : "\u519c\u6c11\u83b7\u80dc"; // the landlord / the farmers win
        for (int i = 0; i < 3; i++) {
            Char p = t.seats[i];
            int sign = (i == t.landlord) == landlordWins ? 1 : -1, f = i == t.landlord ? 2 : 1;
            t.gold[i] = sign * f * stake;
            t.points[i] = sign * f * t.mult;
            p.gold += t.gold[i];
            p.cardPoints += t.points[i];
            if (sign > 0) {
                p.cardWins++;
            } else {
                p.cardLosses++;
            }
            t.lines[i + 1] = p.name + (sign > 0 ? " +" : " ") + t.gold[i] + "\u91d1\u5e01";
        }
        t.phase = OVER;
        t.version++;
    }

    /** The stand-in's players take their turns (bid nothing; play the smallest pattern that beats, or pass), each move a 16706 record. */
    static void advance(Table t, List<Rec> recs) throws IOException {
        while ((t.phase == BID || t.phase == PLAY) && t.seats[t.turn].bot) {
            int k = t.turn;
            if (t.phase == BID) {
                bid(t, k, 1);
                continue;
            }
            byte[] cards = beat(t.hands[k], t.lastPattern);
            int mode = pattern(cards)[0];
            play(t, k, cards);
            Out o = new Out();
            o.writeShort(PLAY);
            o.writeByte(k);
            o.writeByte(mode);
            o.writeShort(cards.length);
            o.write(cards);
            o.writeByte(0);
            recs.add(new Rec(16706, 0, 0, o.bytes()));
        }
    }

    /**
     * The pattern of a play, {mode, key power, number of cards}, or null when the cards make none. Modes
     * as TableScreen.updateActionFor shows them: 0 pass, 1 single, 2 pair, 3 three, 4 three and one,
     * 5 three and a pair, 6 straight (5+), 7 pairs in a row (3+), 8 threes in a row, 9 with as many
     * singles, 10 with as many pairs, 11 four and two, 12 four and two pairs, 13 bomb, 14 rocket.
     * Rows end at A.
     */
    static int[] pattern(byte[] cards) {
        int n = cards.length;
        int[] count = new int[18], by = new int[5];
        for (byte b : cards) {
            count[power(b)]++;
        }
        int max = 0, key = 0, low = 99, high = 0;
        for (int p = 3; p <= 17; p++) {
            by[count[p]]++;
            max = Math.max(max, count[p]);
        }
        for (int p = 3; p <= 17; p++) {
            if (count[p] == max && max > 0) {
                key = p;
                low = Math.min(low, p);
                high = p;
            }
        }
        boolean row = high - low + 1 == by[max] && high <= 14;
        if (n == 0) {
            return new int[]{0, 0, 0};
        }
        if (n == 2 && count[16] == 1 && count[17] == 1) {
            return new int[]{14, 17, 2};
        }
        int mode = -1;
        if (max == 4) {
            mode = n == 4 ? 13 : n == 6 && by[4] == 1 ? 11 : n == 8 && by[4] == 1 && by[2] == 2 ? 12 : -1;
        } else if (max == 3 && by[3] == 1) {
            mode = n == 3 ? 3 : n == 4 ? 4 : n == 5 && by[2] == 1 ? 5 : -1;
        } else if (max == 3 && row) {
            int k = by[3], rest = n - 3 * k;
            mode = rest == 0 ? 8 : rest == k ? 9 : rest == 2 * k && by[2] == k ? 10 : -1;
        } else if (max == 2) {
            mode = n == 2 ? 2 : n >= 6 && by[2] * 2 == n && row ? 7 : -1;
        } else if (max == 1) {
            mode = n == 1 ? 1 : n >= 5 && row ? 6 : -1;
        }
        return mode < 0 ? null : new int[]{mode, key, n};
    }

    /** Whether pattern a beats b: the rocket beats all, a bomb any other pattern, else the same kind and size higher. */
    static boolean beats(int[] a, int[] b) {
        if (a[0] == 14 || b[0] == 14) {
            return a[0] == 14;
        }
        if (a[0] == 13 && b[0] != 13) {
            return true;
        }
        return a[0] == b[0] && a[2] == b[2] && a[1] > b[1];
    }

    /** The smallest play from hand (64 counts) that beats last: a single when leading, else a pass when none does. */
    static byte[] beat(byte[] hand, int[] last) {
        List<List<Byte>> at = new ArrayList<>();
        for (int p = 0; p <= 17; p++) {
            at.add(new ArrayList<>());
        }
        for (byte b : ORDER) {
            for (int k = 0; k < hand[b]; k++) {
                at.get(power(b)).add(b);
            }
        }
        if (last == null) {
            for (int p = 3; p <= 17; p++) {
                if (!at.get(p).isEmpty()) {
                    return new byte[]{at.get(p).get(0)};
                }
            }
        }
        List<Byte> out = new ArrayList<>();
        int mode = last[0], size = last[2];
        int[] need = mode == 1 ? new int[]{1} : mode == 2 ? new int[]{2} : mode == 3 || mode == 4 || mode == 5 ? new int[]{3}
                : mode == 6 ? new int[size] : mode == 7 ? new int[size / 2] : mode == 13 ? new int[]{4} : new int[0];
        if (mode == 6 || mode == 7) {
            java.util.Arrays.fill(need, mode == 6 ? 1 : 2);
        }
        for (int key = last[1] + 1; key <= 17 && need.length > 0 && out.isEmpty(); key++) {
            int from = key - need.length + 1;
            boolean ok = from >= 3 && (need.length == 1 || key <= 14);
            for (int p = from; ok && p <= key; p++) {
                ok = at.get(p).size() >= need[p - from];
            }
            for (int p = from; ok && p <= key; p++) {
                out.addAll(at.get(p).subList(0, need[p - from]));
            }
            int kicker = mode == 4 ? 1 : mode == 5 ? 2 : 0;
            if (ok && kicker > 0) {
                int q = 3;
                while (q <= 17 && (q == key || at.get(q).size() < kicker)) {
                    q++;
                }
                if (q > 17) {
                    out.clear();
                } else {
                    out.addAll(at.get(q).subList(0, kicker));
                }
            }
        }
        for (int p = 3; p <= 15 && out.isEmpty() && mode != 13 && mode != 14; p++) {
            if (at.get(p).size() == 4) {
                out.addAll(at.get(p));      // a bomb
            }
        }
        if (out.isEmpty() && mode != 14 && at.get(16).size() == 1 && at.get(17).size() == 1) {
            out.add(at.get(16).get(0));     // the rocket
            out.add(at.get(17).get(0));
        }
        byte[] cards = new byte[out.size()];
        for (int k = 0; k < cards.length; k++) {
            cards[k] = out.get(k);
        }
        return cards;
    }

    /** Level (title) of the card points: 0 below zero, then one more each ten points up to 12. */
    static int rank(int points) {
        return points < 0 ? 0 : Math.min(12, 1 + points / 10);
    }

    /** n of games in hundredths of a percent. */
    static int rate(int n, int games) {
        return games == 0 ? 0 : n * 10000 / games;
    }

    /**
     * TableScreen.readFullState: readLevels (u8 rooms; u8 max level; its point thresholds; rows {i16 id;
     * u8 type; i16 chips; i16 threshold; str name}), readSeats (u8 3; u8 stage 1; u8 layout 0; i32;
     * u8 own seat; 3 x {u8 seat; i16 title; i32 points; i16 win rate; i16 quit rate; i32 gold; i32
     * copper; u8; i32 marks; str name}), own hand (64 counts), the hand order, per seat {u8 cards;
     * bytes last played}, u8 landlord, then readTableEvent (u8 active seat; i16 phase; for the landlord
     * u8 multiplier and the three bottom cards).
     */
    static void fullState(Table t, int k, Out o) throws IOException {
        o.writeByte(ROOMS.length);
        o.writeByte(12);
        for (int l = 0; l <= 12; l++) {
            o.writeInt(l == 0 ? Integer.MIN_VALUE : 10 * (l - 1));
        }
        for (int r = 0; r < ROOMS.length; r++) {
            o.writeShort(ROOMS[r][0]);
            o.writeByte(ROOMS[r][1]);
            o.writeShort(ROOMS[r][2]);
            o.writeShort(ROOMS[r][3]);
            o.str(ROOM_NAMES[r]);
        }
        o.writeByte(3);
        o.writeByte(1);
        o.writeByte(0);
        o.writeInt(0);
        o.writeByte(k);
        for (int i = 0; i < 3; i++) {
            Char p = t.seats[i];
            int games = p.cardWins + p.cardLosses;
            o.writeByte(i);
            o.writeShort(rank(p.cardPoints));
            o.writeInt(p.cardPoints);
            o.writeShort(rate(p.cardWins, games));
            o.writeShort(rate(p.cardQuits, games));
            o.writeInt(p.gold);
            o.writeInt(0);
            o.writeByte(0);
            o.writeInt(0);
            o.str(p.name);
        }
        o.writeShort(64);
        o.write(t.hands[k]);
        o.writeShort(ORDER.length);
        o.write(ORDER);
        for (int i = 0; i < 3; i++) {
            int n = 0;
            for (byte b : t.hands[i]) {
                n += b;
            }
            o.writeByte(n);
            o.writeShort(t.last[i].length);
            o.write(t.last[i]);
        }
        o.writeByte(t.landlord);
        boolean turn = t.phase == BID || t.phase == PLAY;
        o.writeByte(t.phase == LANDLORD ? t.landlord : turn ? t.turn : -1);
        o.writeShort(t.phase == OVER || t.phase == WAITING ? INTRO : t.phase);
        if (t.phase == LANDLORD) {
            o.writeByte(t.mult);
            o.write(t.bottom);
        }
    }

    /** What seat k has not seen of its table: the waiting count, the state, or the scores. */
    static void show(Table t, int k, List<Rec> recs) throws IOException {
        if (t.seen[k] == t.version || t.seats[k] == null || t.seats[k].table != t) {
            return;
        }
        t.seen[k] = t.version;
        Out o = new Out();
        if (t.phase == WAITING) {
            int n = 0;
            for (Char p : t.seats) {
                n += p != null ? 1 : 0;
            }
            o.writeByte(-n);    // readSeats: this many are waiting
            recs.add(new Rec(16718, 0, 0, o.bytes()));
        } else if (t.phase == OVER) {
            o.writeByte(t.lines.length);    // readScores: lines, then per seat points, gold and copper won
            for (String line : t.lines) {
                o.str(line);
            }
            for (int i = 0; i < 3; i++) {
                o.writeByte(i);
                o.writeInt(t.points[i]);
                o.writeInt(t.gold[i]);
                o.writeInt(0);
            }
            recs.add(new Rec(16711, 0, 0, o.bytes()));
        } else {
            fullState(t, k, o);
            recs.add(new Rec(16731, 0, 0, o.bytes()));
            if (t.phase == BID && t.high > 0) {
                Out b = new Out();      // readSeatUpdate: the highest bid so far and who made it
                b.writeShort(BID);
                b.writeByte(t.highSeat);
                b.writeByte(t.high);
                recs.add(new Rec(16706, 0, 0, b.bytes()));
            }
        }
    }

    /**
     * Each request of a seated player (its head) looks at the table: the stand-in's players sit once
     * the player has seen the table waiting; then what the player has not seen.
     */
    static void cardPoll(Char ch, List<Rec> recs) throws IOException {
        Table t = ch.table;
        if (t != null && t.phase == WAITING && t.seen[ch.seat] == t.version) {
            fill(t);
        }
        if (t != null) {
            show(t, ch.seat, recs);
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
        o.writeByte(2);
        o.writeShort(10);
        o.str("\u672c\u5730");      // "local"
        o.writeShort(11);           // ...with two servers, new, light load
        o.writeByte(0x11);
        o.str("\u672c\u673a\u670d\u52a1\u5668"); // "this machine"
        o.writeShort(CARD_SERVER);  // the card hall
        o.writeByte(0x11);
        o.str("\u6597\u5730\u4e3b"); // "Dou Di Zhu"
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
