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
        int gold = 1000, copper, respawn = MAP_ID;
        final int[] bag = new int[BAG_SIZE], bagCount = new int[BAG_SIZE];
        /** Gifts held for the character: code, gold it gives, claimed (0/1). */
        final List<int[]> gifts = new ArrayList<>(List.of(new int[]{1001, 100, 0}, new int[]{1002, 50, 0}));

        // chatJobs state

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
        Session s = sessions.get(c.str());
        c.i32();
        c.i32();
        if (s != null) {
            s.seen = System.currentTimeMillis();
        }
        if (s != null && c.i32() != s.id) {
            Out o = new Out();
            o.writeByte(2);
            playerData(o, s.c);
            o.writeInt(s.id);       // TunnelConnector.sessionId
            o.writeByte(0);         // 1 = battle running, 2 = card table
            o.writeInt(0);          // team members: none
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
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16826: { // NPC function or mall page: i16 id -> readItemBlock
                int id = c.i16();
                shopPage(o, ch, id, id == TAVERN ? 0 : 2);
                break;
            }
            case 16827: { // buy: i16 shop; i32 goods; i16 count; u8 flag -> money and the changed bag slot
                c.i16();
                int id = c.i32(), count = Math.max(1, c.i16());
                int price = price(id);
                int slot = slotFor(ch, id, count);
                if (price < 0) {
                    recs.add(refuse(c, 16, NO_GOODS));
                } else if (ch.gold < price * count) {
                    recs.add(refuse(c, 21, NO_GOLD));
                } else if (slot < 0) {
                    recs.add(refuse(c, 34, BAG_FULL));
                } else {
                    ch.gold -= price * count;
                    ch.bag[slot] = id;
                    ch.bagCount[slot] += count;
                    money(o, ch);
                    o.writeByte(1);
                    o.writeByte(slot);
                    piece(o, ch, slot);
                    o.writeByte(1);
                    o.writeByte(slot);
                    o.writeLong((long) sellPrice(id) << 7);
                    recs.add(reply(c, o));
                }
                return true;
            }
            case 16828: { // sell: i16 shop; i16 slot; u8 count -> the changed bag slot, gold, copper
                c.i16();
                int slot = c.i16(), count = c.u8();
                if (slot < 0 || slot >= BAG_SIZE || ch.bag[slot] == 0) {
                    recs.add(refuse(c, 49, NOTHING_TO_SELL));
                } else if (count < 1 || count > ch.bagCount[slot]) {
                    recs.add(refuse(c, 51, TOO_MANY));
                } else {
                    ch.gold += sellPrice(ch.bag[slot]) * count;
                    ch.bagCount[slot] -= count;
                    if (ch.bagCount[slot] == 0) {
                        ch.bag[slot] = 0;
                    }
                    o.writeByte(1);
                    o.writeByte(slot);
                    piece(o, ch, slot);
                    o.writeInt(ch.gold);
                    o.writeInt(ch.copper);
                    recs.add(reply(c, o));
                }
                return true;
            }
            case 16821: // tavern, set the respawn point: i16 npc -> here
                c.i16();
                ch.respawn = ch.map;
                break;
            case 16819: { // tavern, heal: i16 npc -> gold, copper; 5 gold a level above level 10
                c.i16();
                int cost = ch.level > 10 ? ch.level * 5 : 0;
                if (ch.gold < cost) {
                    recs.add(refuse(c, 21, NO_GOLD));
                    return true;
                }
                ch.gold -= cost;
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                break;
            }
            case 16801: { // tavern, gold for copper: i32 npc; i16 gold; u8 -> no bag change, then the money (16773)
                c.i32();
                int n = c.i16();
                if (n < 1 || n > ch.gold) {
                    recs.add(refuse(c, 21, NO_GOLD));
                    return true;
                }
                ch.gold -= n;
                ch.copper += n * 10000;
                o.writeByte(0);
                recs.add(reply(c, o));
                Out m = new Out();
                m.writeInt(ch.gold);
                m.writeInt(ch.copper);
                recs.add(new Rec(16773, 0, 0, m.bytes()));
                return true;
            }
            case 16648: { // recharge page: unclaimed gifts, gold
                int open = 0;
                for (int[] g : ch.gifts) {
                    open += 1 - g[2];
                }
                o.writeByte(open);
                o.writeInt(ch.gold);
                break;
            }
            case 16651: // payment channels (u8 rows; i32 id; name): none is paid here
                c.u8();
                c.u8();
                o.writeByte(1);
                o.writeInt(1);
                o.str(UNPAID);
                break;
            case 16646: // gift list: u8 n; {i32 code; u8 kind; i16 year (negative once claimed, above 9000 no limit); u8 month; u8 day; name; text}
                o.writeByte(ch.gifts.size());
                for (int[] g : ch.gifts) {
                    o.writeInt(g[0]);
                    o.writeByte(0);
                    o.writeShort(g[2] == 1 ? -1 : 9999);
                    o.writeByte(0);
                    o.writeByte(0);
                    o.str(GIFT);
                    o.str("+" + g[1] + GOLD);
                }
                break;
            case 16647: { // claim a gift: i32 code; u8 kind -> gold, copper, no bag change; then the reward (16654)
                int code = c.i32();
                c.u8();
                int[] gift = null;
                for (int[] g : ch.gifts) {
                    if (g[0] == code) {
                        gift = g;
                    }
                }
                if (gift == null || gift[2] == 1) {
                    recs.add(refuse(c, 16, CLAIMED));
                    return true;
                }
                gift[2] = 1;
                ch.gold += gift[1];
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                o.writeByte(0);
                recs.add(reply(c, o));
                Out m = new Out();
                m.writeByte(0);
                m.writeInt(ch.id);
                m.writeShort(gift[1]);
                m.writeShort(0);
                m.writeInt(ch.gold);
                m.writeInt(0);
                m.writeInt(0);
                recs.add(new Rec(16654, 0, 0, m.bytes()));
                return true;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /** The shop goods (and the items of the game tables): id (negative: an item), price in gold; names in GOODS_NAMES. */
    static final int[][] GOODS = {{-1, 10}, {-2, 30}, {-3, 2000}};
    static final String[] GOODS_NAMES = {"\u7ea2\u836f\u6c34", "\u84dd\u836f\u6c34", "\u8fd8\u9b42\u4e39"}; // red potion, blue potion, revival pill
    /** The NPC id of the stand-in's tavern keeper (the innkeeper of issue 19's NPCs); every other id is a shop. */
    static final int TAVERN = 2;
    static final int BAG_SIZE = 24;
    static final String NO_GOLD = "\u91d1\u5e01\u4e0d\u8db3";                     // not enough gold
    static final String BAG_FULL = "\u80cc\u5305\u5df2\u6ee1";                    // the bag is full
    static final String NO_GOODS = "\u6ca1\u6709\u8fd9\u4ef6\u5546\u54c1";       // no such goods
    static final String NOTHING_TO_SELL = "\u6ca1\u6709\u53ef\u5356\u7684\u7269\u54c1"; // nothing to sell
    static final String TOO_MANY = "\u6570\u91cf\u4e0d\u8db3";                    // not that many
    static final String UNPAID = "\u672a\u652f\u4ed8";                             // unpaid
    static final String GIFT = "\u793c\u5305";                                      // gift
    static final String GOLD = "\u91d1\u5e01";                                      // gold
    static final String CLAIMED = "\u5df2\u9886\u53d6";                            // already claimed

    static int price(int id) {
        for (int[] g : GOODS) {
            if (g[0] == id) {
                return g[1];
            }
        }
        return -1;
    }

    /** A shop pays half the price. */
    static int sellPrice(int id) {
        return Math.max(0, price(id)) / 2;
    }

    /** The slot that stacks count more of this item (at most 99 a slot), else the first empty one, else -1. */
    static int slotFor(Char ch, int id, int count) {
        for (int k = 0; k < BAG_SIZE; k++) {
            if (ch.bag[k] == id && id < 0 && ch.bagCount[k] + count <= 99) {
                return k;
            }
        }
        for (int k = 0; k < BAG_SIZE; k++) {
            if (ch.bag[k] == 0) {
                return k;
            }
        }
        return -1;
    }

    /**
     * CharacterMenuPanel.readItemBlock for an NPC function or mall page id with function code 0
     * (tavern) or 2 (shop): the code, no special goods, the bag side, money, the id; a shop lists
     * the goods and the bag (sized, then each slot's sell price).
     */
    static void shopPage(Out o, Char ch, int id, int code) throws IOException {
        o.writeByte(code);
        o.writeByte(-1);
        o.writeByte(0);
        money(o, ch);
        o.writeInt(id);
        if (code != 2) {
            o.writeShort(0);
            return;
        }
        o.writeShort(GOODS.length);
        for (int k = 0; k < GOODS.length; k++) {
            o.writeLong((long) GOODS[k][1] << 7); // price in gold (Inventory.packBits(0, price))
            o.writeByte(k);
            o.writeShort(GOODS[k][0]);
            o.writeByte(1);
        }
        o.writeByte(BAG_SIZE);
        for (int k = 0; k < BAG_SIZE; k++) {
            piece(o, ch, k);
        }
        for (int k = 0; k < BAG_SIZE; k++) {
            o.writeLong((long) sellPrice(ch.bag[k]) << 7);
        }
    }

    /** GameSync.readLevelData: gold, copper, two more currencies (none). */
    static void money(Out o, Char ch) throws IOException {
        o.writeInt(ch.gold);
        o.writeInt(ch.copper);
        o.writeInt(0);
        o.writeInt(0);
    }

    /** Piece.read, 18 bytes: i16 id; u8 count; u8 flags; i16; 4 x u8; i32; i32. */
    static void piece(Out o, Char ch, int slot) throws IOException {
        o.writeShort(ch.bag[slot]);
        o.writeByte(ch.bagCount[slot]);
        o.write(new byte[15]);
    }

    /** The bag as LoginScreen.loadGameData reads it: u8 size, then each slot. */
    static void bag(Out o, Char ch) throws IOException {
        o.writeByte(BAG_SIZE);
        for (int k = 0; k < BAG_SIZE; k++) {
            piece(o, ch, k);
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
        bag(o, ch);                         // bag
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
     * columns, u8 0 drop groups, s8 0 maps; loadItemsExtra: the shop goods (names in table 6), s8 0; one world point (the map) with its two labels;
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
                case 6:                     // item names: the shop goods
                    t.writeShort(GOODS_NAMES.length);
                    for (String name : GOODS_NAMES) {
                        t.writeUTF(name);
                    }
                    break;
                case 7:                     // items: the shop goods (sizes 0; id, extra; levels; kinds), no attributes
                    t.writeShort(GOODS.length);
                    t.write(new byte[GOODS.length]);
                    for (int[] g : GOODS) {
                        t.writeShort(g[0]);
                        t.writeShort(0);
                    }
                    t.write(new byte[2 * GOODS.length]);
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
