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
import java.util.LinkedHashMap;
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
 * (state 16640): its own 17057/17058 redirect names itself. On the same port it answers the client's
 * HTTP modes too (see http): -Dunnamed.proxy=127.0.0.1:port or -Dunnamed.http.port=port point them here.
 *
 * Request (PollTask/PacketBuffer): u24 LE size, u8 3, chunks {u16 type, u16 seq, u16 size incl. the
 * 10-byte header, u32 crc32 of the body, LE body}. Response (PollTask/PacketRecord): u8 status 0,
 * u16 BE length, u8 count, records {i16 type, u8 code, u24 seq, u16 length, BE body}. Each request
 * gets exactly one response. The reply to a sync chunk carries its type and seq, all else seq 0;
 * code >= 16 is a refusal whose body is a u16-length UTF-8 text. State lives in memory only:
 * accounts, characters, login sessions (by the login head's seed) and game sessions (by key).
 * Layouts: as the client's own code writes and reads them: each request as its builder writes it
 * (Loader, GameSync and the screens' builders), each reply as the reader its type's case in
 * PacketDispatcher.onRecord calls. Loader, which the first commit lacked, was written from its
 * callers, so for the login side its builders and readers are the layout.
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
        /** The mail address or phone number bound to it (16902), empty when none. */
        String address = "";
        List<Char> chars = new ArrayList<>();
    }

    static final class Char {
        int id, race, gender, face, hair, level = 1, map = MAP_ID, x = MAP_W * 8, y = MAP_H * 8;
        String name;

        // mapJobs state
        int travelPoints;                           // world-map travel points
        Set<Integer> dungeonsToday = new HashSet<>();

        // npcJobs state
        /** This character's quests on the stand-in's map, by slot: 1 accepted, 2 done, 20 returned. */
        Map<Integer, Integer> quests = new HashMap<>();
        /** Gold and experience; a handed-in quest adds its rewards. */
        int gold = 1000, exp;

        // characterJobs state
        /** Unspent stat points, the eight base stats, health and mana. */
        int points = 5, health = 60, mana = 30;
        int[] stats = {6, 6, 6, 6, 6, 6, 6, 6};
        /** Pieces {id, packed, flags} (null = empty): bag, the ten equipment slots, warehouse. */
        int[][] bag = startingBag(), equip = new int[10][], store = new int[BAG_SIZE][];
        /** The five hotkeys of the character and of its pet: a skill, or an item (negative id). */
        int[] heroKeys = new int[5], petKeys = new int[5];

        // battleJobs state
        /** Sin from PKs; the battle it fights in (null for none); who invited it to a duel (char id, 0 none). */
        int sin, invite;
        Battle battle;
        /** The guild war it fights (null for none); the camp war open to it (null for none). */
        War war;
        Camp camp;

        // skillJobs state
        /** Skills {id, proficiency, level} in the order learnt: the fire ball, sword mastery (enough for level 2). */
        List<int[]> skills = new ArrayList<>(List.of(new int[]{SKILL, 0, 1}, new int[]{SWORDS, 20, 1}));
        /** Profession and class, chosen at Meng Po's (race is the character's own). */
        int profession, cls;

        // petJobs state
        /** Pets by slot (null = empty; a released one leaves its slot empty): two wolves to begin with; the fighting one's slot (-1 none). */
        Pet[] pets = {new Pet(1, "\u91ce\u72fc", 80), new Pet(1, "\u7070\u72fc", 100), null};
        int fighting = -1;

        // shopJobs state
        int copper, respawn = MAP_ID;
        /** Gifts held for the character: code, gold it gives, claimed (0/1). */
        final List<int[]> gifts = new ArrayList<>(List.of(new int[]{1001, 100, 0}, new int[]{1002, 50, 0}));

        // chatJobs state
        /** Records for this character's next response: chat lines relayed to it, news of its team. */
        List<Rec> heard = new ArrayList<>();
        /** Friends' character ids, in the order added. */
        List<Integer> friends = new ArrayList<>();
        /** When this character last spoke free of charge on the world channel (ms). */
        long worldAt;
        /** The mail box, oldest first (mail money adds to gold). */
        List<Mail> mail = new ArrayList<>();
        /** The team it is in (its leader first), or null. */
        Team team;

        // tradeJobs state
        /** The stall: each bag slot's listing {count, currency, price of a piece} (null: not on sale); open or not. */
        int[][] stall = new int[BAG_SIZE][];
        boolean stallOpen;
        /** The stall it looks at (16804), or null. */
        Char visiting;
        /** The player it trades with (null for none), its trade state (1 open, 6 confirmed) and its offer: count per bag slot, gold, copper. */
        Char partner;
        int tradeState, offerGold, offerCopper;
        byte[] offer;

        // guildJobs state
        /** Reputation from the guild war and the camp war: level << 24 | value. */
        int[] reputation = new int[2];
        /** The day it last signed in (the activities' daily sign-in, 16695), null for never. */
        java.time.LocalDate signedIn;
        /** The guild it is in (null for none) and its rank there (GameMenuScreen.positionCount: 6 to 30, 30 the leader). */
        Guild guild;
        int rank;
        /** Who invited it into a guild (char id, 0 none; 16770). */
        int guildInvite;
        /** Its master's character id (0 none) and its apprentices' ids. */
        int master;
        List<Integer> apprentices = new ArrayList<>();
        /** Its spouse's character id (0 none). */
        int spouse;

        // relationJobs state
        /** The master who asked this character to be its apprentice (16687), 0 when none is waiting. */
        int askedBy;

        // cardJobs state
        int cardPoints, cardWins, cardLosses, cardQuits;
        /** The card table the character sits at (null for none), its seat there; bot: a seat the stand-in plays. */
        Table table;
        int seat;
        boolean bot;

        // systemJobs state
        /** Offline hosting asked for (16767: 1 or 2), 0 when none, and since when; settings by key (16860: key = a * 100 + b); 脱卡 asked for. */
        int hosting;
        long hostedAt;
        boolean unstuck;
        Map<Integer, Integer> settings = new HashMap<>();

        // gameSide state
        /** The map whose other players last heard it arrive (16746), 0 when none has or it has left. */
        int shownOn;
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
    /** In the order they began: a map's players are listed oldest first, so that a client that keeps 33 drops the oldest. */
    static final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Login sessions (seeds) that have fetched the game tables: their later logins ask for no update. */
    static final Set<Integer> updated = new HashSet<>();
    /** Where the server has the character of that name: x and y, or null. */
    public static synchronized int[] position(String name) {
        Char c = charsByName.get(name);
        return c == null ? null : new int[]{c.x, c.y};
    }

    /** The character's system setting of that key (16860), or -1 when never sent. */
    public static synchronized int setting(String name, int key) {
        Integer value = charsByName.get(name).settings.get(key);
        return value == null ? -1 : value;
    }

    /** The character's offline hosting (16767: 1 or 2), 0 when none. */
    public static synchronized int hosting(String name) {
        return charsByName.get(name).hosting;
    }

    /** The states of the quests the character of that name has taken (slot to state), or null. */
    public static synchronized Map<Integer, Integer> quests(String name) {
        Char c = charsByName.get(name);
        return c == null ? null : new HashMap<>(c.quests);
    }

    /** The gold the server holds for the character of that name, or -1. */
    public static synchronized int gold(String name) {
        Char c = charsByName.get(name);
        return c == null ? -1 : c.gold;
    }

    /** The verification code the account's next login must carry, or -1 when it needs none. */
    public static synchronized int captcha(String user) {
        Integer code = captchas.get(accounts.get(user));
        return code == null ? -1 : code;
    }

    /** The mail address or phone number the account of that name has bound (16902), empty when none. */
    public static synchronized String address(String user) {
        return accounts.get(user).address;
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
    static final String EMPTY_ADDRESS = "\u8bf7\u8f93\u5165\u90ae\u7bb1\u6216\u624b\u673a\u53f7"; // enter a mail address or phone number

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
                byte[] head = {(byte) b0, in.readByte(), in.readByte(), in.readByte()};
                String word = new String(head, StandardCharsets.ISO_8859_1);
                if (word.equals("GET ") || word.equals("POST")) {
                    http(in, out, port); // the HTTP modes: one request a connection
                    return;
                }
                int size = b0 | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16;
                int marker = head[3];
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

    /**
     * The client's HTTP modes (PollTask modes 0, through the proxy, and 1): a GET whose parameter d
     * is the socket's request spelt as HttpTask.logHex spells it (a byte as two letters, 'A' + its
     * high nibble, 'a' + its low one), or a POST with the parameters as its body. The answer is the
     * socket's response without its status and length (HttpTask reads to Content-Length).
     */
    static void http(DataInputStream in, OutputStream out, int port) throws IOException {
        String target = line(in).trim().split(" ")[0];
        int length = 0;
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            if (h.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String d = "";
        for (String param : (target.substring(target.indexOf('?') + 1) + "&" + new String(body, StandardCharsets.ISO_8859_1)).split("&")) {
            d = param.startsWith("d=") ? param.substring(2) : d;
        }
        byte[] request = new byte[d.length() / 2];
        for (int k = 0; k < request.length; k++) {
            request[k] = (byte) ((d.charAt(2 * k) - 'A') << 4 | (d.charAt(2 * k + 1) - 'a'));
        }
        byte[] reply = {};
        if (request.length >= 4 && request[3] == 3) {
            synchronized (StubServer.class) {
                System.out.print("http ");
                reply = handle(java.util.Arrays.copyOfRange(request, 4, request.length), port);
            }
        }
        String status = reply.length > 0 ? "200 OK" : "400 Bad Request";
        int n = Math.max(0, reply.length - 3);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + n
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply, Math.min(3, reply.length), n);
        out.flush();
    }

    /** One line of an HTTP head, without its line end. */
    static String line(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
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
        if (s != null) {
            recs.addAll(s.c.heard);     // what was said to it or done to its team since its last request
            s.c.heard.clear();
        }
        if (s != null && c.i32() != s.id) {
            Out o = new Out();
            o.writeByte(2);
            playerData(o, s.c);
            o.writeInt(s.id);       // TunnelConnector.sessionId
            o.writeByte(s.c.table != null ? 2 : 0); // 1 = battle running, 2 = card table
            o.writeInt(s.c.team == null ? 0 : s.c.team.id); // the team: its id and members, or 0
            if (s.c.team != null) {
                teamList(o, s.c.team, s.c);
            }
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
                int code = c.i32();
                Account a = accounts.get(c.str());
                String pass = c.str();
                if (a == null) {
                    recs.add(refuse(c, 16, NO_ACCOUNT));
                } else if (captchas.containsKey(a) && code != captchas.get(a)) {
                    recs.add(refuse(c, 50, captchaImage(captchas.get(a))));
                } else if (!a.pass.equals(pass)) {
                    captchas.putIfAbsent(a, 1000 + (a.user.hashCode() & 0x7fffffff) % 9000);
                    recs.add(refuse(c, 49, captchaImage(captchas.get(a))));
                } else {
                    captchas.remove(a);
                    recs.add(loginReply(c, a));
                }
                return;
            }
            case 16901: { // change password: i32 account id; str old; str new -> the new one (Loader.handleRecord)
                int id = c.i32();
                String old = c.str(), pass = c.str();
                Account a = null;
                for (Account k : accounts.values()) {
                    if (k.id == id) {
                        a = k;
                    }
                }
                if (a == null) {
                    recs.add(refuse(c, 16, NOT_LOGGED_IN));
                } else if (!a.pass.equals(old)) {
                    recs.add(refuse(c, 49, WRONG_PASSWORD));
                } else if (pass.isEmpty()) {
                    recs.add(refuse(c, 16, EMPTY));
                } else {
                    a.pass = pass;
                    recs.add(reply(c, new Out().str(pass)));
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
        if (c.type >= 17056 && c.type <= 17061 || c.type == 16902) {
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
        if (c.type == 16902) { // bind a mail address or phone number: i32 account id; i32 kind; u8 action; str address
            int id = c.i32();
            c.i32();
            c.u8();
            String address = c.str().trim();
            if (id != a.id) {
                recs.add(refuse(c, 16, NOT_LOGGED_IN));
            } else if (address.isEmpty()) {
                recs.add(refuse(c, 16, EMPTY_ADDRESS));
            } else {
                a.address = address;
                recs.add(reply(c, new Out()));
            }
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
                Char hosted = hosted(a);
                if (seated == null && hosted != null && server != CARD_SERVER) { // a hosted one is still in the world: entered directly (-1)
                    o.writeByte(-1);
                    o.writeByte(server);
                    o.writeInt(hosted.id);
                    o.str(HOST);
                    o.str(HOST).str(HOST).writeShort(port);
                    direct.put(hosted.id, newSession(hosted));
                    recs.add(reply(c, o));
                    return;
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
            case 17059: { // delete: i32 charId -> the character and its game sessions are gone
                int id = c.i32();
                for (Char ch : a.chars) {
                    if (ch.id == id) {
                        a.chars.remove(ch);
                        charsByName.remove(ch.name);
                        sessions.values().removeIf(t -> t.c == ch);
                        recs.add(reply(c, new Out()));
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
            case 16644: // log out: back to the login server; its map hears it leave
                sessions.values().remove(s);
                tellMap(ch, 2, ch.shownOn);
                ch.shownOn = 0;
                recs.add(reply(c, o));
                return;
            case 16848: { // enter map (after each door or transfer): own looks, then the other characters on this map;
                looksStats(o, ch); // they hear it arrive, and the map it came from hears it leave
                if (ch.shownOn != ch.map) {
                    tellMap(ch, 2, ch.shownOn);
                }
                ch.shownOn = ch.map;
                tellMap(ch, 0, ch.map);
                List<Char> others = others(ch, ch.map);
                o.writeByte(others.size());
                for (Char t : others) {
                    player(o, t, 0);
                }
                break;
            }
            case 16850: // images the client's caches miss: u8 n; i32 tag; n x {i32 key; i32 crc}; ...; u8 0
                for (int n = c.u8(); n > 0; n = c.u8()) {
                    int tag = c.i32();
                    o.writeByte(n);
                    o.writeInt(tag);
                    for (int k = 0; k < n; k++) {
                        o.writeInt(c.i32());
                        c.i32();
                        byte[] png = tag == 0x40000000 ? model() : icon(); // model data (tag B): one frame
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
            case 16852: { // position: i16 map; i16 x; i16 y -> stored, a walk told to the map; answered only when it keeps another (off the map):
                int map = c.i16(), x = c.i16(), y = c.i16();    // GameState.readPosition takes an answer's position, an echo would put a walk back
                for (Char t : charsByName.values()) {   // those no longer online leave their maps
                    if (t.shownOn != 0 && !online(t)) {
                        tellMap(t, 2, t.shownOn);
                        t.shownOn = 0;
                    }
                }
                boolean walked = ch.x != x || ch.y != y;
                ch.x = Math.max(0, Math.min(MAP_W * 16 - 1, x));
                ch.y = Math.max(0, Math.min(MAP_H * 16 - 1, y));
                if (walked && map == ch.map) {
                    tellMap(ch, 1, ch.map);
                }
                if (ch.x == x && ch.y == y) {
                    return;
                }
                o.writeByte(0);
                o.writeShort(ch.x);
                o.writeShort(ch.y);
                o.writeByte(0);
                break;
            }
            case 16854: // map data
                mapData(o, ch);
                break;
            case 16855: { // map file: i32 id; u8 9 -> the map data again (seq 0), then the tile set with a generated
                Out m = new Out();  // atlas: the loading scene goes on only if its map state is >= 10000 at this reply
                mapData(m, ch);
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
                        && !petJobs(c, s, recs)
                        && !shopJobs(c, s, recs)
                        && !chatJobs(c, s, recs)
                        && !tradeJobs(c, s, recs)
                        && !guildJobs(c, s, recs)
                        && !relationJobs(c, s, recs)
                        && !cardJobs(c, s, recs)
                        && !systemJobs(c, s, recs)) {
                    System.err.println("unhandled request type " + c.type + " (seq " + c.seq + ", " + c.in.remaining() + " bytes)");
                    recs.add(refuse(c, 16, NOT_AVAILABLE));
                }
                return;
        }
        recs.add(reply(c, o));
    }

    /** The characters on map but ch that were heard from in the last minute. */
    static List<Char> others(Char ch, int map) {
        List<Char> others = new ArrayList<>();
        for (Session t : sessions.values()) {
            if (t.c != ch && t.c.map == map && !others.contains(t.c) && t.seen > System.currentTimeMillis() - 60000) {
                others.add(t.c);
            }
        }
        return others;
    }

    /**
     * A player as GameState.readPetEvent reads it after its event: i32 id; 0 (arrives, as a row of the 16848 list): i16 x, y,
     * the record Pet.load reads, u8 its team role (Pet.status: -1 none, 0 leader, 1 member); 1 (walks): i16 x, y, map;
     * 2 (leaves): no more; 7: the team role.
     */
    static void player(Out o, Char t, int event) throws IOException {
        o.writeInt(t.id);
        if (event <= 1) {
            o.writeShort(t.x);
            o.writeShort(t.y);
        }
        if (event == 0) {
            fullLooks(o, t);
        } else if (event == 1) {
            o.writeShort(t.map);
        }
        if (event == 0 || event == 7) {
            o.writeByte(t.team == null ? -1 : t.team.members.get(0) == t ? 0 : 1);
        }
    }

    /** The others online on map (0: none) hear ch's event at their next request: 16746, u8 event, then player(). */
    static void tellMap(Char ch, int event, int map) throws IOException {
        Out o = new Out();
        o.writeByte(event);
        player(o, ch, event);
        for (Char t : others(ch, map)) {
            t.heard.add(new Rec(16746, 0, 0, o.bytes()));
        }
    }

    /** The map's menus and travel: mount, world map, doors, dungeons. Answers c and returns true when it is one of this area's requests. */
    static boolean mapJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16853: { // transfer: u8 9; u8 type; i32 target -> the map it leads to, or the one the character stands on
                c.u8();
                int type = c.u8(), target = c.i32(), map = ch.map;
                if (type == 0) {                    // a door of this map
                    int[] door = door(ch.map, target);
                    if (door == null) {
                        recs.add(refuse(c, 1, NO_DOOR));
                        return true;
                    }
                    map = door[2];
                } else if (type == 3) {             // a point of the world map
                    if (target < 0 || target >= WORLD.length) {
                        recs.add(refuse(c, 1, NO_DOOR));
                        return true;
                    }
                    if (ch.travelPoints < WORLD[target][3]) {
                        recs.add(refuse(c, 2, FEW_POINTS));
                        return true;
                    }
                    map = WORLD[target][0];
                } else if (type == 9 || type == 6) {    // hearthstone: home; the guild's base (guildJobs) stands at the same start point
                    if (type == 6 && ch.guild == null) {
                        recs.add(refuse(c, 4, NO_GUILD));
                        return true;
                    }
                    map = MAP_ID;
                } else if (type == 7) {             // the church: two steps below the matchmaker (NPCS[7]), who holds the weddings (relationJobs)
                    map = ch.map = MAP_ID;
                    ch.x = NPCS[7].x;
                    ch.y = NPCS[7].y + 32;
                } else if (type == 4) {             // 夫妻相会: two steps below the spouse, who must be online
                    Char spouse = charById(ch.spouse);
                    if (spouse == null || !online(spouse)) {
                        recs.add(refuse(c, 16, SPOUSE_AWAY));   // the map goes back without a box: the text follows (16837)
                        ch.heard.add(new Rec(16837, 0, 0, new Out().str(SPOUSE_AWAY).bytes()));
                        return true;
                    }
                    map = ch.map = spouse.map;
                    ch.x = spouse.x;
                    ch.y = spouse.y + 32;
                } else if (type == 10) {            // a dungeon's entrance
                    int k = dungeon(target);
                    int state = k < 0 ? 3 : dungeonState(ch, k);
                    if (state != 0) {
                        recs.add(refuse(c, 3, state == 1 ? ENTERED_TODAY : LEVEL));
                        return true;
                    }
                    ch.dungeonsToday.add(target);
                    map = DUNGEONS[k][2];
                }
                if (map != ch.map || type == 9 || type == 6 || ch.unstuck) {   // after 脱卡 the start point
                    ch.map = map;
                    ch.x = MAP_W * 8;
                    ch.y = MAP_H * 8;
                    ch.unstuck = false;
                }
                if (type == 1) {                    // back on the map (the way in, or after a lost battle, where no 16848 follows):
                    for (Char t : others(ch, ch.map)) { // it hears those standing there as later arrivals, they hear where it stands
                        Out a = new Out();
                        a.writeByte(0);
                        player(a, t, 0);
                        ch.heard.add(new Rec(16746, 0, 0, a.bytes()));
                    }
                    tellMap(ch, 0, ch.map);
                }
                o.writeShort(ch.map);
                o.writeShort(ch.x);
                o.writeShort(ch.y);
                base(o, ch);
                mapData(o, ch);
                break;
            }
            case 16762: // dungeon list: u8 n; n x {u8 id; str name; u8 level; u8 0; u8 state (0 open, 1 entered today, 3 level)}
                o.writeByte(DUNGEONS.length);
                for (int k = 0; k < DUNGEONS.length; k++) {
                    o.writeByte(DUNGEONS[k][0]);
                    o.str(DUNGEON_NAMES[k]);
                    o.writeByte(DUNGEONS[k][1]);
                    o.writeByte(0);
                    o.writeByte(dungeonState(ch, k));
                }
                break;
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    static final int MAP2_ID = 2;
    /** Doors: map, door id, the map it leads to, x, y, w, h (a 32-pixel square up and right of Map 1's start, above its NPCs; right of Map 2's). */
    static final int[][] DOORS = {{MAP_ID, 1, MAP2_ID, MAP_W * 8 + 48, MAP_H * 8 - 208, 32, 32},
                                  {MAP2_ID, 1, MAP_ID, MAP_W * 8 + 48, MAP_H * 8 - 16, 32, 32}};
    /** World-map points: map, x, y, travel points needed. */
    static final int[][] WORLD = {{MAP_ID, 120, 240, 0}, {MAP2_ID, 200, 240, 1}};
    /** Dungeons: id, level, map. */
    static final int[][] DUNGEONS = {{1, 1, 3}, {2, 10, 4}};
    static final String[] DUNGEON_NAMES = {"\u5c71\u6d1e", "\u9ad8\u5854"}; // cave, tower
    static final String NO_DOOR = "\u6ca1\u6709\u8fd9\u4e2a\u51fa\u53e3";          // no such exit
    static final String SPOUSE_AWAY = "\u4f60\u7684\u914d\u5076\u4e0d\u5728\u7ebf";   // your spouse is not online
    static final String FEW_POINTS = "\u70b9\u6570\u4e0d\u8db3";                     // too few points
    static final String ENTERED_TODAY = "\u4eca\u65e5\u5df2\u8fdb\u5165\u8fc7";    // entered today
    static final String LEVEL = "\u7b49\u7ea7\u4e0d\u7b26\u5408";                   // level does not match

    /** The door of that id on that map: its row of DOORS, or null. */
    static int[] door(int map, int id) {
        for (int[] d : DOORS) {
            if (d[0] == map && d[1] == id) {
                return d;
            }
        }
        return null;
    }

    /** The row of DUNGEONS with that id, or -1. */
    static int dungeon(int id) {
        for (int k = 0; k < DUNGEONS.length; k++) {
            if (DUNGEONS[k][0] == id) {
                return k;
            }
        }
        return -1;
    }

    /** 0 the character may enter dungeon k, 1 it did today, 3 its level is below the dungeon's. */
    static int dungeonState(Char ch, int k) {
        return ch.dungeonsToday.contains(DUNGEONS[k][0]) ? 1 : ch.level < DUNGEONS[k][1] ? 3 : 0;
    }

    /** NPCs and quests. Answers c and returns true when it is one of this area's requests. */
    static boolean npcJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16826: { // NPC function: i16 1000 + NPC id + 100 x option, or a mall page (MALL) -> CharacterMenuPanel.readItemBlock: its function, money, no goods (the tavern, the shop and the mall: shopPage)
                int target = c.i16(), id = target % 100, function = npcFunction(target);
                if (mallPage(target) >= 0) {
                    shopPage(o, ch, target, 13);    // the service chooser's page of the mall (shopJobs)
                    break;
                }
                if (function < 0) {
                    recs.add(refuse(c, 16, NO_SERVICE));
                    return true;
                }
                if (function == 0 || function == 2) {
                    shopPage(o, ch, target, function);
                    break;
                }
                if (function == 12) {
                    buildingPage(o, ch, id);    // guildJobs
                    break;
                }
                o.writeByte(function);
                o.writeByte(-1);                // no special goods (65 card game, 0/1 guild or camp war)
                o.writeByte(0);                 // 3 would put the goods in the second bag
                o.writeInt(ch.gold);            // GameSync.readLevelData: gold, points, two level values
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(id);                 // the NPC
                if (function == 1) {
                    trainerSkills(o, ch);       // skillJobs: what the trainer teaches, the character's skills
                    break;
                }
                o.writeShort(0);                // goods or skills listed: none
                if (function >= 27 && function <= 31) {
                    o.writeByte(0);             // changed slots (27)
                }
                if (function == 14) {
                    o.writeByte(0);             // the guild's tree: node 0, no labels (guildJobs)
                    o.str("");
                }
                break;
            }
            case 16864: { // accept: u8 quest slot -> the bag (Inventory.readSlotsSized)
                Quest q = quest(c.u8());
                if (q == null) {
                    recs.add(refuse(c, 16, NO_SUCH_QUEST));
                } else if (ch.quests.containsKey(q.slot)) {
                    recs.add(refuse(c, 17, QUEST_TAKEN));
                } else if (ch.level < q.minLevel) {
                    recs.add(refuse(c, 18, LEVEL_LOW));
                } else if (activeQuests(ch).size() >= 10) {
                    recs.add(refuse(c, 19, QUESTS_FULL));
                } else {
                    ch.quests.put(q.slot, 1);
                    pieces(o, ch.bag, false);
                    recs.add(reply(c, o));
                }
                return true;
            }
            case 16866: // quest list -> QuestLog.readActiveQuests
                questList(o, ch);
                break;
            case 16870: { // abandon: i16 map; u8 slot -> the quest list without it
                c.i16();
                Quest q = quest(c.u8());
                if (q == null || !activeQuests(ch).contains(q)) {
                    recs.add(refuse(c, 16, NO_SUCH_QUEST));
                    return true;
                }
                ch.quests.remove(q.slot);
                questList(o, ch);
                break;
            }
            case 16867: { // hand in: i16 map; u8 slot -> QuestLog.readCharStates: rewards, money, states, the quest
                int map = c.i16();
                Quest q = quest(c.u8());
                Integer status = q == null ? null : ch.quests.get(q.slot);
                if (status == null || status != 1 && status != 2) {
                    recs.add(refuse(c, 16, NOT_DONE));
                    return true;
                }
                ch.quests.put(q.slot, 20);
                ch.gold += q.gold;
                ch.exp += q.exp;
                o.writeByte(q.gold > 0 ? 2 : 1);    // reward records: kind, id, amount, level-up flag
                o.writeByte(3);
                o.writeInt(0);
                o.writeInt(q.exp);
                o.writeByte(0);
                if (q.gold > 0) {
                    o.writeByte(1);
                    o.writeInt(0);
                    o.writeInt(q.gold);
                    o.writeByte(0);
                }
                o.writeInt(ch.gold);
                o.writeInt(0);
                o.write(new byte[4]);           // GameSync.readBags: no bag changed, no scores
                o.writeByte(1);                 // the quest's new state
                o.writeByte(20);
                o.writeByte(q.slot);
                o.writeShort(map);
                o.writeByte(q.slot);
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    // NPC and quest texts (the client's own language).
    static final String NO_SERVICE = "\u6ca1\u6709\u8fd9\u9879\u670d\u52a1";       // no such service
    static final String NO_SUCH_QUEST = "\u6ca1\u6709\u8fd9\u4e2a\u4efb\u52a1";    // no such quest
    static final String QUEST_TAKEN = "\u5df2\u63a5\u53d7\u8be5\u4efb\u52a1";      // quest already taken
    static final String LEVEL_LOW = "\u7b49\u7ea7\u4e0d\u8db3";                    // level too low
    static final String QUESTS_FULL = "\u4efb\u52a1\u5df2\u6ee1";                  // quest log full
    static final String NOT_DONE = "\u4efb\u52a1\u5c1a\u672a\u5b8c\u6210";         // quest not finished
    static final String LEAVE = "\u79bb\u5f00";                                    // leave

    /** An NPC of the stand-in's map: name, place, greeting, and the function codes (CharacterMenuPanel.onButton) it offers. */
    static final class Npc {
        final String name, greeting;
        final int x, y;
        final int[] functions;

        Npc(String name, int x, int y, String greeting, int... functions) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.greeting = greeting;
            this.functions = functions;
        }
    }

    /**
     * Around the start point (MAP_W * 8, MAP_H * 8), off the walks of world.txt and walk.txt. Arrow
     * keys from the start (one step each, a few more do no harm): merchant left x3; village head down
     * x3; warehouse keeper up x2, left x3, up; innkeeper up x2, left x4, up; trainer up x6, left x6;
     * smith up x8, left x9, down x2; guild envoy up x6, right x3; matchmaker left x2, down x8, left x7,
     * up x2; war host up x3, right x6; Meng Po left x2, down x8, left x4, up x2. Walking into the area around one (24 px square) runs its script.
     */
    static final Npc[] NPCS = {
        new Npc("\u5546\u4eba", 272, 480, "\u770b\u770b\u6211\u7684\u8d27\u7269\u5427\u3002", 2),                 // merchant: shop
        new Npc("\u9152\u9986\u8001\u677f", 224, 432, "\u7d2f\u4e86\u5c31\u6765\u4f11\u606f\u4e00\u4e0b\u3002", 0),  // innkeeper: tavern
        new Npc("\u4ed3\u5e93\u7ba1\u7406\u5458", 272, 432, "\u4e1c\u897f\u53ef\u4ee5\u5b58\u653e\u5728\u6211\u8fd9\u91cc\u3002", 11), // warehouse
        new Npc("\u6751\u957f", 320, 528, "\u5e74\u8f7b\u4eba\uff0c\u6751\u91cc\u9700\u8981\u4f60\u7684\u5e2e\u52a9\u3002"), // village head: quests
        new Npc("\u8bad\u7ec3\u5e08", 224, 384, "\u60f3\u5b66\u65b0\u7684\u6280\u80fd\u5417\uff1f", 1),           // trainer: skills
        new Npc("\u94c1\u5320", 176, 384, "\u597d\u88c5\u5907\u8981\u9760\u953b\u9020\u3002", 27, 29, 30, 31, 28, 2), // smith: forge, its goods
        new Npc("\u516c\u4f1a\u4f7f\u8005", 368, 384, "\u5fd7\u540c\u9053\u5408\u7684\u4eba\u53ef\u4ee5\u7ec4\u6210\u516c\u4f1a\u3002", 5, 14, 12), // guild: found, its information and donations, its buildings
        new Npc("\u7ea2\u5a18", 176, 576, "\u6709\u60c5\u4eba\u7ec8\u6210\u7737\u5c5e\u3002", 20, 21),           // matchmaker: wedding, divorce
        new Npc("\u6218\u573a\u4e3b\u6301", 416, 432, "\u516c\u4f1a\u6218\u4e0e\u9635\u8425\u6218\u90fd\u5728\u6211\u8fd9\u91cc\u3002", 25, 24, 34, 2), // war host: the cannon, the pact, the tower, the guild war's special goods
        new Npc("\u5b5f\u5a46", 224, 576, "\u559d\u4e86\u8fd9\u7897\u6c64\uff0c\u91cd\u65b0\u505a\u4eba\u3002", 521, 550), // Meng Po: profession, rebirth
    };

    /** The option label of a function code. */
    static String functionLabel(int function) {
        switch (function) {
            case 0:
                return "\u4f11\u606f";                  // rest
            case 1:
                return "\u5b66\u4e60\u6280\u80fd";      // learn skills
            case 2:
                return "\u8d2d\u4e70\u7269\u54c1";      // buy
            case 5:
                return "\u521b\u5efa\u516c\u4f1a";      // found a guild
            case 11:
                return "\u4ed3\u5e93";                  // warehouse
            case 14:
                return "\u516c\u4f1a\u4e8b\u52a1";          // guild affairs
            case 12:
                return "\u516c\u4f1a\u5efa\u7b51";          // guild buildings
            case 20:
                return "\u7ed3\u5a5a";                  // wed
            case 21:
                return "\u79bb\u5a5a";                  // divorce
            case 24:
                return "\u7b7e\u8ba2\u751f\u6b7b\u72b6";  // sign the pact
            case 25:
                return "\u593a\u70ae\u6218";            // the cannon war
            case 34:
                return "\u653b\u5854\u6218";            // the tower war
            case 29:
                return "\u5f3a\u5316";                  // enhance
            case 521:
                return "\u8f6c\u804c";                  // change profession
            case 550:
                return "\u91cd\u751f";                  // rebirth
            case 30:
                return "\u5206\u89e3";                  // dismantle
            case 31:
                return "\u6253\u5b54";                  // punch
            case 28:
                return "\u5408\u6210";                  // synthesize
            default:
                return "\u9274\u5b9a";                  // identify
        }
    }

    /** A quest of the stand-in's map (its slot there), given by one NPC and handed in to another, with its rewards. */
    static final class Quest {
        final int slot, kind, minLevel, giver, taker, exp, gold;
        final String title, text;

        Quest(int slot, int kind, int minLevel, int giver, int taker, int exp, int gold, String title, String text) {
            this.slot = slot;
            this.kind = kind;
            this.minLevel = minLevel;
            this.giver = giver;
            this.taker = taker;
            this.exp = exp;
            this.gold = gold;
            this.title = title;
            this.text = text;
        }

        /** QuestData.readLegacy: the hand-in map and place, no objectives, no prerequisites, texts, rewards. */
        void legacy(Out o) throws IOException {
            o.writeByte(MAP_ID);
            o.writeShort(MAP_ID);
            o.writeByte(slot);
            o.writeByte(kind);
            o.writeShort(0);
            o.writeShort(NPCS[taker].x);
            o.writeShort(NPCS[taker].y);
            o.writeByte(0);
            o.write(new byte[6]);           // repeat, four unused bytes, prerequisites
            o.str(title).str(text);
            rewards(o);
        }

        /** QuestData.readVersioned: as legacy, with the character's state. */
        void versioned(Out o, int status) throws IOException {
            o.writeByte(status);
            o.writeByte(MAP_ID);
            o.writeShort(MAP_ID);
            o.writeByte(slot);
            o.writeByte(kind);
            o.writeByte(0);
            o.writeShort(0);
            o.writeShort(NPCS[taker].x);
            o.writeShort(NPCS[taker].y);
            o.str(title).str(text);
            o.writeByte(0);
            rewards(o);
        }

        /** Reward points: experience (3) and gold (1). */
        void rewards(Out o) throws IOException {
            o.writeByte(gold > 0 ? 2 : 1);
            o.writeByte(3);
            o.writeInt(0);
            o.writeInt(exp);
            if (gold > 0) {
                o.writeByte(1);
                o.writeInt(0);
                o.writeInt(gold);
            }
        }
    }

    static final Quest[] QUESTS = {
        // the head's letter (a delivery, kind 6): from the village head to the warehouse keeper
        new Quest(1, 6, 1, 3, 2, 100, 200, "\u6751\u957f\u7684\u4fe1", "\u628a\u6751\u957f\u7684\u4fe1\u4ea4\u7ed9\u4ed3\u5e93\u7ba1\u7406\u5458\u3002"),
        // the trial: for level 5 and up
        new Quest(2, 0, 5, 3, 3, 500, 0, "\u52c7\u8005\u7684\u8bd5\u70bc", "\u7b49\u7ea7\u8fbe\u52305\u7ea7\u540e\u518d\u6765\u627e\u6751\u957f\u3002"),
    };

    static Quest quest(int slot) {
        for (Quest q : QUESTS) {
            if (q.slot == slot) {
                return q;
            }
        }
        return null;
    }

    /** The character's accepted quests that are not handed in yet. */
    static List<Quest> activeQuests(Char ch) {
        List<Quest> active = new ArrayList<>();
        for (Quest q : QUESTS) {
            Integer status = ch.quests.get(q.slot);
            if (status != null && status < 20) {
                active.add(q);
            }
        }
        return active;
    }

    /** QuestLog.readActiveQuests: u8 n; n quests. */
    static void questList(Out o, Char ch) throws IOException {
        List<Quest> active = activeQuests(ch);
        o.writeByte(active.size());
        for (Quest q : active) {
            q.versioned(o, ch.quests.get(q.slot));
        }
    }

    /**
     * The NPCs' scripts and talk for the map data: QuestLog.readScripts (one segment per NPC, at
     * its place), readQuestFlags (talk scenes: first line and line count each, a speaker per line),
     * readNameTable and readTextTable. Each script greets (1), clears the options (59 0), adds them
     * (32: type 0 is labelled with the speaker of a one-line scene, 2 a quest to offer, 3 one to
     * hand in), shows them (53), and has a label (22) per option: a function (35), a quest offer
     * (56), a hand-in (64) or the end (28).
     */
    static void npcScripts(Out o) throws IOException {
        List<String> names = new ArrayList<>(), texts = new ArrayList<>();
        List<Integer> speakers = new ArrayList<>(), firsts = new ArrayList<>(), counts = new ArrayList<>();
        List<int[]> commands = new ArrayList<>();
        int[] segments = new int[NPCS.length];
        for (int k = 0; k < NPCS.length; k++) {
            Npc n = NPCS[k];
            segments[k] = commands.size();
            commands.add(new int[]{1, scene(n.name, n.greeting, names, texts, speakers, firsts, counts)});
            commands.add(new int[]{59, 0});
            List<int[]> labelled = new ArrayList<>();
            for (int j = 0; j < n.functions.length; j++) {   // option j's target: 1000 + the NPC's number + 100 j
                int f = n.functions[j];                         // (codes above 100: function 22 with that target)
                commands.add(new int[]{32, 0, scene(functionLabel(f), "", names, texts, speakers, firsts, counts), 0});
                labelled.add(f > 100 ? new int[]{35, 22, f} : new int[]{35, f, 1000 + k + 1 + 100 * j});
            }
            for (Quest q : QUESTS) {
                if (q.giver == k) {
                    commands.add(new int[]{32, 2, MAP_ID, q.slot});
                    labelled.add(new int[]{56, q.slot});
                }
            }
            for (Quest q : QUESTS) {
                if (q.taker == k) {
                    commands.add(new int[]{32, 3, MAP_ID, q.slot});
                    labelled.add(new int[]{64, MAP_ID, q.slot});
                }
            }
            commands.add(new int[]{32, 0, scene(LEAVE, "", names, texts, speakers, firsts, counts), 0});
            labelled.add(new int[]{28});
            commands.add(new int[]{53});
            for (int label = 0; label < labelled.size(); label++) {
                commands.add(new int[]{22, label});
                commands.add(labelled.get(label));
                commands.add(new int[]{28});
            }
        }
        int data = 0;
        for (int[] cmd : commands) {
            data += cmd.length;
        }
        o.writeShort(commands.size());
        o.writeShort(NPCS.length);
        o.writeShort(NPCS.length);
        for (int k = 0; k < NPCS.length; k++) {
            o.writeShort(segments[k]);
            o.writeShort(NPCS[k].x);
            o.writeShort(NPCS[k].y);
        }
        for (int[] cmd : commands) {
            o.writeByte(cmd.length - 1);
        }
        for (int[] cmd : commands) {
            for (int v : cmd) {
                o.writeShort(v);
            }
        }
        o.writeByte(names.size());
        o.writeShort(firsts.size());
        o.writeShort(speakers.size());
        for (int first : firsts) {
            o.writeShort(first);
        }
        for (int count : counts) {
            o.writeByte(count);
        }
        for (int speaker : speakers) {
            o.writeByte(speaker);
        }
        o.writeShort(names.size());
        for (String name : names) {
            o.writeUTF(name);
        }
        o.writeShort(texts.size());
        for (String text : texts) {
            o.writeUTF(text);
        }
    }

    /** Adds a one-line talk scene spoken by speaker and returns its number. */
    static int scene(String speaker, String text, List<String> names, List<String> texts, List<Integer> speakers,
            List<Integer> firsts, List<Integer> counts) {
        if (!names.contains(speaker)) {
            names.add(speaker);
        }
        firsts.add(texts.size());
        counts.add(1);
        speakers.add(names.indexOf(speaker));
        texts.add(text);
        return firsts.size() - 1;
    }

    /** The character's pages: status, equipment, bag, warehouse, hotkeys. Answers c and returns true when it is one of this area's requests. */
    static boolean characterJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16666: // status: i32 mask -> GameSync.readStatusBlock: stats and points, level, health and mana; mask 4 the reputation
                if (c.i32() == 4) {
                    o.writeInt(4);
                    reputation(o, ch);
                } else {
                    status(o, ch);
                }
                break;
            case 16667: { // allocate points: u16 n; n x i16 points per stat -> the new status
                int[] add = new int[8];
                int sum = 0;
                for (int k = 0, n = c.i16(); k < n; k++) {
                    int p = c.i16();
                    if (k < 8 && p > 0) {
                        add[k] = p;
                        sum += p;
                    }
                }
                if (sum > ch.points) {
                    recs.add(refuse(c, 16, NO_POINTS));
                    return true;
                }
                for (int k = 0; k < 8; k++) {
                    ch.stats[k] += add[k];
                }
                ch.points -= sum;
                status(o, ch);
                break;
            }
            case 16659: { // equip: i16 bag slot, or -1 and the whole equipment as the client arranged it
                int slot = c.i16();
                if (slot >= 0) {
                    int[] p = slot < BAG_SIZE ? ch.bag[slot] : null;
                    if (p == null || p[0] <= 0) {
                        recs.add(refuse(c, 16, NOT_EQUIPMENT));
                        return true;
                    }
                    int part = p[0] & 15;
                    ch.bag[slot] = ch.equip[part];
                    ch.equip[part] = p;
                    o.writeShort(slot);
                    o.writeByte(part);
                    o.writeByte(1);
                    o.writeByte(slot);
                    piece(o, ch.bag[slot], false);
                    o.writeByte(1);
                    o.writeByte(part);
                    piece(o, ch.equip[part], false);
                    headerStats(o, ch);
                    o.writeByte(0);
                    break;
                }
                int n = c.u8();
                int[][] bag = ch.bag.clone(), equip = ch.equip.clone();
                for (int k = 0; k < n && k < 10; k++) {
                    int id = c.i16();
                    c.in.position(c.in.position() + 16);
                    if (id == (equip[k] == null ? 0 : equip[k][0])) {
                        continue;
                    }
                    int from = -1;          // a piece the bag holds (or another slot held)
                    for (int b = 0; b < BAG_SIZE && from < 0 && id != 0; b++) {
                        if (bag[b] != null && bag[b][0] == id) {
                            from = b;
                        }
                    }
                    int free = -1;
                    for (int b = 0; b < BAG_SIZE && free < 0; b++) {
                        if (bag[b] == null) {
                            free = b;
                        }
                    }
                    if ((id != 0 && (from < 0 || (id & 15) != k)) || (from < 0 && equip[k] != null && free < 0)) {
                        recs.add(refuse(c, 16, NOT_EQUIPMENT));
                        return true;
                    }
                    int[] off = equip[k];
                    equip[k] = from < 0 ? null : bag[from];
                    bag[from < 0 ? free : from] = off;
                }
                ch.bag = bag;
                ch.equip = equip;
                o.writeShort(-1);
                headerStats(o, ch);
                o.writeByte(0);
                o.writeByte(1 | 8);         // readBags: equipment and bag, both whole
                o.writeByte(1 | 8);
                o.writeByte(0);
                o.writeByte(0);
                pieces(o, ch.equip, false);
                pieces(o, ch.bag, false);
                break;
            }
            case 16661: { // use: u8 0; i16 bag slot; u8 count -> result text; bag; the slots changed (the gift pack's goods' too; the egg: the pet list)
                c.u8();
                int slot = c.i16();
                int[] p = slot >= 0 && slot < BAG_SIZE ? ch.bag[slot] : null;
                int id = p == null ? 0 : p[0], to = id == GOODS[3][0] ? slotFor(ch, PACK[0], PACK[1]) : slot, pet = freePetSlot(ch);
                if (id != MEDICINE && id != GOODS[3][0] && id != GOODS[4][0]) {
                    recs.add(refuse(c, 16, CANNOT_USE));
                    return true;
                }
                if (to < 0 || id == GOODS[4][0] && pet < 0) {
                    recs.add(refuse(c, 17, to < 0 ? BAG_FULL : PETS_FULL));
                    return true;
                }
                if (id == GOODS[3][0]) {            // the gift pack: its goods into the bag
                    ch.bag[to] = ch.bag[to] == null ? new int[]{PACK[0], 0, 0} : ch.bag[to];
                    ch.bag[to][1] += PACK[1];
                    o.str(GOODS_NAMES[0] + " +" + PACK[1]);
                } else if (id == GOODS[4][0]) {     // the pet egg: a wolf hatches into the first free pet slot
                    ch.pets[pet] = new Pet(1, "\u91ce\u72fc", 100);
                    o.str(ch.pets[pet].name + " +1");
                    petList(ch, recs);
                } else {
                    int before = ch.health;
                    ch.health = Math.min(maxHealth(ch), ch.health + 50);
                    o.str(HEALTH + " +" + (ch.health - before));
                    Out st = new Out();     // and the new health (seq 0)
                    st.writeInt(2);
                    health(st, ch);
                    recs.add(new Rec(16666, 0, 0, st.bytes()));
                }
                if (--p[1] == 0) {
                    ch.bag[slot] = null;
                }
                o.writeByte(0);
                o.writeByte(0);
                slotsChanged(o, ch, to == slot ? new int[]{slot} : new int[]{slot, to});
                break;
            }
            case 16643: { // rename card: str name -> the name; the card's slot
                String name = c.str().trim();
                int slot = -1;
                for (int k = 0; k < BAG_SIZE && slot < 0; k++) {
                    if (ch.bag[k] != null && ch.bag[k][0] == RENAME_CARD) {
                        slot = k;
                    }
                }
                if (slot < 0) {
                    recs.add(refuse(c, 16, CANNOT_USE));
                    return true;
                }
                if (name.isEmpty()) {
                    recs.add(refuse(c, 16, EMPTY_NAME));
                    return true;
                }
                if (charsByName.containsKey(name)) {
                    recs.add(refuse(c, 17, NAME_TAKEN));
                    return true;
                }
                charsByName.remove(ch.name);
                ch.name = name;
                charsByName.put(name, ch);
                if (--ch.bag[slot][1] == 0) {
                    ch.bag[slot] = null;
                }
                o.str(name);
                o.writeByte(1);
                o.writeByte(slot);
                piece(o, ch.bag[slot], false);
                break;
            }
            case 16660: { // drop: u8 0; i16 bag slot; u8 0 -> the emptied slot
                c.u8();
                int slot = c.i16();
                if (slot < 0 || slot >= BAG_SIZE || ch.bag[slot] == null) {
                    recs.add(refuse(c, 16, CANNOT_USE));
                    return true;
                }
                ch.bag[slot] = null;
                o.writeByte(1);
                o.writeByte(slot);
                piece(o, null, false);
                break;
            }
            case 16668: { // sort the bag: by id, gaps last -> readBags (the whole bag), then two ints
                List<int[]> kept = new ArrayList<>();
                for (int[] p : ch.bag) {
                    if (p != null) {
                        kept.add(p);
                    }
                }
                kept.sort((a, b) -> Integer.compare(a[0], b[0]));
                ch.bag = new int[BAG_SIZE][];
                for (int k = 0; k < kept.size(); k++) {
                    ch.bag[k] = kept.get(k);
                }
                o.writeByte(8);
                o.writeByte(8);
                o.writeByte(0);
                o.writeByte(0);
                pieces(o, ch.bag, false);
                o.writeInt(0);
                o.writeInt(0);
                break;
            }
            case 16772: { // warehouse: u8 1 take out / 0 put in; i16 slot -> u8 into the warehouse; i16 bag slot; i16 warehouse slot
                boolean out = c.u8() == 1;
                int slot = c.i16();
                int[][] from = out ? ch.store : ch.bag, to = out ? ch.bag : ch.store;
                if (slot < 0 || slot >= BAG_SIZE || from[slot] == null) {
                    recs.add(refuse(c, 16, CANNOT_USE));
                    return true;
                }
                int free = -1;
                for (int k = 0; k < BAG_SIZE && free < 0; k++) {
                    if (to[k] == null) {
                        free = k;
                    }
                }
                if (free < 0) {
                    recs.add(refuse(c, 17, out ? BAG_FULL : STORE_FULL));
                    return true;
                }
                to[free] = from[slot];
                from[slot] = null;
                o.writeByte(out ? 0 : 1);
                o.writeShort(out ? free : slot);
                o.writeShort(out ? slot : free);
                break;
            }
            case 16777: // the keeper's warehouse page -> CharacterMenuPanel.loadState: warehouse; two ints it skips; bag; gold, copper
                pieces(o, ch.store, false);
                o.writeInt(0);
                o.writeInt(0);
                pieces(o, ch.bag, false);
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                break;
            case 16890: // hotkeys: u8 1 the character's / 0 the pet's; u8 0; 5 x i32 -> kept
                int[] keys = c.u8() == 1 ? ch.heroKeys : ch.petKeys;
                c.u8();
                for (int k = 0; k < 5; k++) {
                    keys[k] = c.i32();
                }
                break;
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    static final String NO_POINTS = "\u5c5e\u6027\u70b9\u4e0d\u8db3";      // not enough points
    static final String NOT_EQUIPMENT = "\u4e0d\u662f\u88c5\u5907";         // not equipment
    static final String CANNOT_USE = "\u65e0\u6cd5\u4f7f\u7528";            // cannot be used
    static final String BAG_FULL = "\u80cc\u5305\u5df2\u6ee1";              // the bag is full
    static final String STORE_FULL = "\u4ed3\u5e93\u5df2\u6ee1";            // the warehouse is full
    static final String HEALTH = "\u751f\u547d";                              // health

    static int maxHealth(Char ch) {
        return 40 + 10 * ch.stats[0];
    }

    /** Health, mana, then the eleven derived values (health and mana at most first). */
    static void health(Out o, Char ch) throws IOException {
        o.writeShort(ch.health);
        o.writeShort(ch.mana);
        o.writeShort(maxHealth(ch));
        o.writeShort(20 + 5 * ch.stats[4]);
        for (int k = 2; k < 11; k++) {
            o.writeShort(ch.stats[k < 8 ? k : 7] * 2);
        }
    }

    /** GameSync.readStatusBlock with mask 1|8|2: stats and points, level and experience, health and mana. */
    static void status(Out o, Char ch) throws IOException {
        o.writeInt(1 | 8 | 2);
        for (int k = 0; k < 8; k++) {
            o.writeShort(ch.stats[k]);
        }
        o.writeShort(ch.points);
        o.writeByte(0);
        o.writeByte(ch.level);
        o.writeInt(ch.exp);
        health(o, ch);
    }

    /** The reputation: u8 n; n x i32 level << 24 | value (guild war, camp war). */
    static void reputation(Out o, Char ch) throws IOException {
        o.writeByte(ch.reputation.length);
        for (int r : ch.reputation) {
            o.writeInt(r);
        }
    }

    /** GameSync.readHeaderStats: u8 0; level; i32 experience; health, its most, mana, its most. */
    static void headerStats(Out o, Char ch) throws IOException {
        o.writeByte(0);
        o.writeByte(ch.level);
        o.writeInt(ch.exp);
        o.writeShort(ch.health);
        o.writeShort(maxHealth(ch));
        o.writeShort(ch.mana);
        o.writeShort(20 + 5 * ch.stats[4]);
    }

    /** Bag and warehouse size (three rows of the 8-column grid). */
    static final int BAG_SIZE = 24;
    /**
     * The game tables' items (gameData tables 4-7). Equipment ids are positive, their low four bits
     * the slot (5 mount, 8 main hand); item ids are negative, their low seven bits the kind
     * (16 medicine, 97 the rename card).
     */
    static final int WOOD_SWORD = 0x18, IRON_SWORD = 0x28, PONY = 0x15, AMULET = 0x20;
    static final int MEDICINE = (short) ((1 << 7) + 16 + 32768), RENAME_CARD = -29855;
    /** What dismantling a piece of kind 1 gives (CharacterMenuPanel.iconIds[0], kind 46). */
    static final int IRON = (short) 0x82AE;
    /** A gem (kind 47, key 2: Piece.pack(47, 2)); inlaid, a socket holds its key. */
    static final int RUBY = (short) ((2 << 7) + 47 + 32768);

    /** A new character's bag: five medicines, the rename card, two swords (the wooden one with two holes to punch), a mount, an amulet of equip type 4, a ruby. */
    static int[][] startingBag() {
        int[][] bag = new int[BAG_SIZE][];
        bag[0] = new int[]{MEDICINE, 5, 0};
        bag[1] = new int[]{RENAME_CARD, 1, 0};
        bag[2] = new int[]{WOOD_SWORD, 1, 1, 2, 0, 0, 0};
        bag[3] = new int[]{IRON_SWORD, 1, 1};
        bag[4] = new int[]{PONY, 1, 1};
        bag[5] = new int[]{AMULET, 4, 1};
        bag[8] = new int[]{RUBY, 1, 0};            // the second row, so that bought goods still fill slot 6
        return bag;
    }

    /**
     * Piece.read: i16 id; i8 packed (count, or level << 3 | equip type); i8 flags; unless short i16 identified
     * (1) or not, three sockets (0 none, 1 open, else the gem's key), u8 0, the holes still to punch (i32 mask), i32 0.
     * The stand-in's piece: {id, packed, flags, holes to punch, three sockets, identified}, cut short after flags.
     */
    static void piece(Out o, int[] p, boolean small) throws IOException {
        o.writeShort(p == null ? 0 : p[0]);
        o.writeByte(p == null ? 0 : p[1]);
        o.writeByte(p == null ? 0 : p[2]);
        if (!small) {
            o.writeShort(p != null && p.length > 7 ? p[7] : 0);
            for (int k = 4; k < 7; k++) {
                o.writeByte(p != null && p.length > k ? p[k] : 0);
            }
            o.writeByte(0);
            o.writeInt(p != null && p.length > 3 ? p[3] : 0);
            o.writeInt(0);
        }
    }

    /** Inventory.readSlotsSized: u8 size, the pieces. */
    static void pieces(Out o, int[][] slots, boolean small) throws IOException {
        o.writeByte(slots.length);
        for (int[] p : slots) {
            piece(o, p, small);
        }
    }

    /** What a beaten map monster drops (by MONSTERS slot, 0 none): an unbound iron sword of quality 1 (packed's low three bits). */
    static final int[][] DROPS = {null, {IRON_SWORD, 1, 0}};

    /**
     * The pickups of a battle's end (FightScene.readBattleResult): a beaten map monster's drop goes into
     * the bag when its quality reaches the pickup filter (16860 key 1, 0 when never set) and the bag
     * has room. Writes the items gained (s8 n; n x {i32 id; i8 count}), then GameSync.readBags: the
     * bag's new slot and, whole, the equipment picked up (bag E: its change opens the lock page,
     * CharacterMenuPanel.drawEquipPage), then the gold.
     */
    static void pickups(Out o, Char ch, int monster) throws IOException {
        int[] drop = monster > 0 && monster < DROPS.length ? DROPS[monster] : null;
        int slot = drop == null || (drop[1] & 7) < ch.settings.getOrDefault(1, 0) ? -1 : slotFor(ch, drop[0], 1);
        o.writeByte(slot < 0 ? 0 : 1);
        if (slot >= 0) {
            ch.bag[slot] = drop.clone();
            o.writeInt(drop[0]);
            o.writeByte(1);
        }
        o.writeByte(slot < 0 ? 0 : 8 | 4);
        o.writeByte(slot < 0 ? 0 : 4);
        o.writeByte(0);
        o.writeByte(1);
        if (slot >= 0) {
            changedSlot(o, ch, slot);
            pieces(o, new int[][]{ch.bag[slot]}, false);
        }
        o.writeInt(ch.gold);
        o.writeInt(0);
    }

    /** Battles: rounds, PK and duels, guild and camp wars. Answers c and returns true when it is one of this area's requests. */
    static boolean battleJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Battle b = ch.battle;
        int side = b == null ? 0 : b.side(ch);
        Out o = new Out();
        switch (c.type) {
            case 16851: { // touch a map figure: u8 kind; i32 id -> kind 5 (a spawn) starts a battle with that monster
                int kind = c.u8(), id = c.i32();
                if (kind != 5 || id < 1 || id >= MONSTERS.length) {
                    recs.add(refuse(c, 16, NOT_AVAILABLE));
                } else if (b != null) {
                    recs.add(refuse(c, 17, IN_BATTLE));
                } else {
                    recs.add(reply(c, o));
                    recs.add(new Rec(16887, 0, 0, battleInit(ch, startBattle(ch, null, id, false))));
                }
                return true;
            }
            case 16805: { // a command on a player or battle: i32 id; u8 2 PK, 4 challenge, 3 accept, 13 decline the invitation
                int id = c.i32(), flag = c.u8();
                if (flag == 3 || flag == 13) {
                    Char from = charsById(ch.invite);
                    ch.invite = 0;
                    if (from == null || from.id != id) {
                        recs.add(refuse(c, 16, NO_INVITE));
                    } else if (flag == 13) {
                        recs.add(reply(c, o));
                    } else if (!free(ch, from, c, recs)) {
                        return true;
                    } else {
                        recs.add(reply(c, o));
                        Battle duel = startBattle(from, ch, 0, false);
                        from.heard.add(new Rec(16887, 0, 0, battleInit(from, duel)));
                        recs.add(new Rec(16887, 0, 0, battleInit(ch, duel)));
                    }
                    return true;
                }
                if (flag != 2 && flag != 4) {
                    return false;
                }
                if (flag == 4 && ch.war != null && id == ch.war.battle) { // join the war battle: the cannon's guard
                    if (b != null) {
                        recs.add(refuse(c, 17, IN_BATTLE));
                        return true;
                    }
                    ch.war.battle = 0;
                    recs.add(reply(c, o));
                    Battle guard = startBattle(ch, null, WAR_GUARD, false);
                    guard.war = true;
                    recs.add(new Rec(16887, 0, 0, battleInit(ch, guard)));
                    return true;
                }
                if (flag == 4 && ch.camp != null && id == ch.camp.battle) { // join the tower battle: its guard
                    if (b != null) {
                        recs.add(refuse(c, 17, IN_BATTLE));
                        return true;
                    }
                    ch.camp.battle = 0;
                    recs.add(reply(c, o));
                    Battle guard = startBattle(ch, null, WAR_GUARD, false);
                    guard.camp = true;
                    recs.add(new Rec(16887, 0, 0, battleInit(ch, guard)));
                    return true;
                }
                Char to = charsById(id);
                if (free(ch, to, c, recs)) {
                    recs.add(reply(c, o));
                    Battle fight = startBattle(ch, to, 0, flag == 2);
                    recs.add(new Rec(16887, 0, 0, battleInit(ch, fight)));
                    to.heard.add(new Rec(16887, 0, 0, battleInit(to, fight)));
                }
                return true;
            }
            case 16816: { // a duel (比武切磋): i32 id -> the other player is asked (GameState.readCommandResult)
                Char to = charsById(c.i32());
                if (free(ch, to, c, recs)) {
                    to.invite = ch.id;
                    Out ask = new Out();
                    ask.writeInt(ch.id);
                    ask.str(ch.name + DUEL_ASKED);
                    to.heard.add(new Rec(16749, 0, 0, ask.bytes()));
                    recs.add(reply(c, o));
                }
                return true;
            }
            case 16881: { // command: u8 cmd (1 attack, 2 skill, 3 item, 4 defend, 5 escape); u8 target slot; i32 skill id / bag index; u8 1 = pet
                int cmd = c.u8(), target = c.u8(), arg = c.i32(), unit = 10 * side + (c.u8() == 1 ? 5 : 0);
                if (b == null || b.result != 0 || b.cmd[unit] != 0 || b.hp[unit] == 0) {
                    recs.add(refuse(c, 16, NO_BATTLE));
                    return true;
                }
                b.cmd[unit] = cmd;
                b.arg[unit] = arg;
                b.aim[unit] = target;
                if (b.ready()) {
                    resolveRound(b);
                }
                recs.add(reply(c, o));
                return true;
            }
            case 16882: // round poll: u16 round -> the actions of a resolved round, or the time left
                if (b == null) {
                    recs.add(refuse(c, 16, NO_BATTLE));
                    return true;
                }
                c.i16();
                if (b.result == 0 && b.ready()) {
                    resolveRound(b);
                }
                o.writeByte(b.unsent[side] ? b.actions.size() : 0);
                o.writeInt((int) Math.max(0, ROUND_MS - (System.currentTimeMillis() - b.start)));
                o.writeInt(b.key);
                if (b.unsent[side]) {
                    o.writeShort(b.round);
                    for (byte[] a : b.actions) {
                        o.write(a);
                    }
                    b.unsent[side] = false;
                }
                recs.add(reply(c, o));
                return true;
            case 16883: // auto: u8 on -> u8 on; with it, two texts
                if (b == null) {
                    recs.add(refuse(c, 16, NO_BATTLE));
                    return true;
                }
                b.auto[side] = c.u8() > 0;
                o.writeByte(b.auto[side] ? 1 : 0);
                if (b.auto[side]) {
                    o.str(ch.name).str(AUTO);
                }
                recs.add(reply(c, o));
                return true;
            case 16884: // the end of the battle has played -> what it gave (FightScene.readBattleResult), then the battle is over
                if (b == null || b.result == 0) {
                    recs.add(refuse(c, 16, NO_BATTLE));
                    return true;
                }
                battleResult(o, ch, b, side);
                ch.battle = null;
                recs.add(reply(c, o));
                if (b.camp && b.result == 1 && ch.camp != null) { // the guard beaten: the tower is ours, then the leader comes; the leader beaten, the war is won
                    ch.camp.owner = 0;
                    recs.add(new Rec(16750, 0, 0, campRecord(ch.camp, 1)));
                    if (ch.camp.here == 0) {
                        ch.camp.here = LEADER;
                        ch.camp.owner = 1;
                        recs.add(new Rec(16750, 0, 0, campRecord(ch.camp, 4)));
                    } else {
                        ch.reputation[1] += CAMP_FAME;
                        recs.add(new Rec(16750, 0, 0, campRecord(ch.camp, 0)));
                        ch.camp = null;
                    }
                } else if (b.war && b.result == 1 && ch.war != null) { // the guard beaten, the cannon is ours
                    ch.war.cannon = true;
                    recs.add(new Rec(16748, 0, 0, warRecord(ch, 4)));
                    recs.add(new Rec(16748, 0, 0, warRecord(ch, 1)));
                } else if (b.monster > 0 && b.result == 1) { // the beaten monster leaves the map (GameState.readSpawnRemoval)
                    Out gone = new Out();
                    gone.writeShort(ch.map);
                    gone.writeShort(SPAWNS[b.monster - 1][0]);
                    gone.writeShort(SPAWNS[b.monster - 1][1]);
                    recs.add(new Rec(16892, 0, 0, gone.bytes()));
                }
                return true;
            case 16786: { // the camp war: u8 the side joined (CharacterMenuPanel.handleSideMenu) -> u8 that side; attacking the other side's tower starts its battle
                int side2 = c.u8();
                Camp camp = ch.camp;
                if (camp == null) {
                    recs.add(refuse(c, 16, NO_CAMP_WAR));
                    return true;
                }
                o.writeByte(side2);
                recs.add(reply(c, o));
                if (camp.owner != side2) {
                    camp.battle = nextBattle++;
                    Out start = new Out();
                    start.writeByte(1);
                    start.writeInt(camp.battle);
                    recs.add(new Rec(-16750, 0, 0, start.bytes()));
                }
                return true;
            }
            case 16692: { // guild war (GameState.battleActionRequest): i32 event; u8 0 the pact, 1 the cannon fires, 2/3 take the cannon
                c.i32();
                int action = c.u8();
                War w = ch.war;
                if (action == 1 && (w == null || !w.cannon)) {
                    recs.add(refuse(c, 16, NO_CANNON));
                    return true;
                }
                if (action == 2 || action == 3) {
                    if (w != null && w.cannon) {
                        recs.add(refuse(c, 17, HAVE_CANNON));
                        return true;
                    }
                    if (w == null) {    // the war begins: its guard holds the cannon
                        ch.war = w = new War();
                        w.id = nextBattle++;
                        w.start = System.currentTimeMillis();
                    }
                    w.battle = w.id;
                    recs.add(new Rec(16748, 0, 0, warRecord(ch, 4)));
                    Out start = new Out();
                    start.writeByte(3);
                    start.writeInt(w.battle);
                    recs.add(new Rec(-16748, 0, 0, start.bytes()));
                } else if (action == 0) {   // the pact (签订生死状): once in a war
                    if (w == null || w.pact) {
                        recs.add(refuse(c, 16, w == null ? NO_WAR : PACT_SIGNED));
                        return true;
                    }
                    w.pact = true;
                }
                o.writeByte(0);         // GameState.readBattleInfo, kind 0: the war's maps
                o.writeByte(0);
                o.writeByte(w == null ? 0 : w.id);
                o.writeShort(0);
                o.writeShort(w == null ? 0 : MAP_ID);
                recs.add(reply(c, o));
                if (action == 1) {      // the shot lowers the other guild's morale; at 0 the war is won
                    w.morale[1] = Math.max(0, w.morale[1] - CANNON_SHOT);
                    recs.add(new Rec(16748, 0, 0, warRecord(ch, 8 | 16)));
                    if (w.morale[1] == 0) { // won: its fame is the character's, and the camp war opens to it
                        ch.reputation[0] += WAR_FAME;
                        recs.add(new Rec(16748, 0, 0, warRecord(ch, 3)));
                        ch.war = null;
                        ch.camp = new Camp();
                        recs.add(new Rec(16750, 0, 0, campRecord(ch.camp, 4)));
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    static final String NO_CANNON = "\u4f60\u6ca1\u6709\u63a7\u5236\u70ae\u53f0";     // you hold no cannon
    static final String HAVE_CANNON = "\u4f60\u5df2\u7ecf\u63a7\u5236\u70ae\u53f0";   // you hold the cannon already
    static final String NO_WAR = "\u516c\u4f1a\u6218\u672a\u5f00\u59cb";               // the guild war has not begun
    static final String PACT_SIGNED = "\u5df2\u7b7e\u8ba2\u751f\u6b7b\u72b6";          // the pact is signed already
    /** The guild war's guilds: the character's and the stand-in's. */
    static final String OUR_GUILD = "\u6211\u65b9\u516c\u4f1a", THEIR_GUILD = "\u5b88\u70ae\u516c\u4f1a";
    /** The cannon's guard (a monster of the pet table), the morale a cannon shot takes, the fame a won guild war gives. */
    static final int WAR_GUARD = 1, CANNON_SHOT = 50, WAR_FAME = 10;

    /** A guild war (夺炮战) on the stand-in's map: its event id, the battle to join (0 none), both guilds' morale, the cannon, the pact. */
    static final class War {
        int id, battle;
        int[] morale = {100, 100};
        boolean cannon, pact;
        long start;
    }

    static final String NO_CAMP_WAR = "\u9635\u8425\u6218\u672a\u5f00\u59cb";  // the camp war has not begun
    /** The tower guard's number; tower 10, the other camp's leader; the fame a won camp war gives. */
    static final int TOWER_GUARDS = 1, LEADER = 10, CAMP_FAME = 10;

    /**
     * A camp war (攻塔战) on the stand-in's map: the tower there (tower 0; once it is taken, the
     * other camp's leader, tower 10, comes to the map), whose side holds it, the battle to join (0 none).
     */
    static final class Camp {
        int here, owner = 1, battle;
    }

    /**
     * 16750 (GameState.readCampWar): u8, u8, the code, u8; 4 the towers (11 x {map, guards, side}: tower
     * 0 on the stand-in's map, and the leader there once tower 0 is taken), four scores, two bonuses,
     * and the tower here (column 0, row 0; the leader column 1, row -1); 1 its news (column, row,
     * amount, guards, side, taken); 0 the end (won, fame, rank, reward).
     */
    static byte[] campRecord(Camp camp, int code) throws IOException {
        Out o = new Out();
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(code);
        o.writeByte(0);
        if (code == 4) {
            o.writeShort(0);
            o.writeShort(0);
            for (int k = 0; k < 11; k++) {
                o.writeShort(k == 0 || k == camp.here ? MAP_ID : 0);
                o.writeByte(k == camp.here && camp.owner == 1 ? TOWER_GUARDS : 0);
                o.writeByte(k == camp.here ? camp.owner : 0);
            }
            for (int k = 0; k < 4; k++) {
                o.writeInt(0);
            }
            o.writeByte(0);
            o.writeByte(0);
            o.writeInt(0);
            o.writeByte(camp.here == LEADER ? 1 : 0);
            o.writeByte(camp.here == LEADER ? -1 : 0);
            o.writeByte(0);
            o.writeByte(0);
        } else if (code == 1) {
            o.writeByte(camp.here == LEADER ? 1 : 0);
            o.writeByte(camp.here == LEADER ? -1 : 0);
            o.writeByte(0);
            o.writeByte(camp.owner == 1 ? TOWER_GUARDS : 0);
            o.writeByte(camp.owner);
            o.writeBoolean(true);
        } else {
            o.writeByte(1);
            o.writeShort(CAMP_FAME);
            o.writeByte(1);
            o.writeInt(0);
        }
        return o.bytes();
    }

    /**
     * 16748 (GameState.readGuildWar): u8; event; state 1 (on); side 0; both morales; the code
     * (+16: the other side's deed) and its fields: 4 the war (its map, seconds since it began,
     * who holds the cannon, one fighter a side, the guilds), 1 the cannon taken, 8 a shot's
     * morale, 3 the end (won, fame, rank, reward).
     */
    static byte[] warRecord(Char ch, int code) throws IOException {
        War w = ch.war;
        Out o = new Out();
        o.writeByte(0);
        o.writeInt(w.id);
        o.writeByte(1);
        o.writeByte(0);
        o.writeShort(w.morale[0]);
        o.writeShort(w.morale[1]);
        o.writeByte(code);
        switch (code & 15) {
            case 4:
                o.writeShort(MAP_ID);
                o.writeShort(0);
                o.writeInt((int) ((System.currentTimeMillis() - w.start) / 1000));
                o.writeInt(w.cannon ? ch.id : 0);
                o.writeByte(1);
                o.writeByte(1);
                o.str(OUR_GUILD).str(THEIR_GUILD);
                break;
            case 1:
                o.writeInt(ch.id);
                break;
            case 8:
                o.writeShort(CANNON_SHOT);
                break;
            case 3:
                o.writeByte(1);
                o.writeShort(WAR_FAME);
                o.writeByte(1);
                o.writeInt(0);
                break;
            default:
                break;
        }
        return o.bytes();
    }

    static final String IN_BATTLE = "\u6b63\u5728\u6218\u6597\u4e2d";               // already fighting
    static final String NO_BATTLE = "\u4e0d\u5728\u6218\u6597\u4e2d";               // not in a battle
    static final String AUTO = "\u81ea\u52a8\u6218\u6597";                          // auto battle
    static final String NOT_HERE = "\u5bf9\u65b9\u4e0d\u5728\u672c\u5730\u56fe";     // the other player is not on this map
    static final String BUSY = "\u5bf9\u65b9\u6b63\u5728\u6218\u6597\u4e2d";         // the other player is fighting
    static final String NO_INVITE = "\u6ca1\u6709\u9080\u8bf7";                      // no invitation
    static final String DUEL_ASKED = "\u9080\u8bf7\u4f60\u6bd4\u6b66\u5207\u78cb";   // ... invites you to a duel
    /** Monsters by pet-table slot (1..): level, hp, attack, experience, gold. Slot 0 is unused. */
    static final int[][] MONSTERS = {{}, {1, 40, 8, 30, 20}};
    /** The spawns on the first map (GameState.readSpawns): x, y and the monster's slot; spawn k is monster k + 1. */
    static final int[][] SPAWNS = {{MAP_W * 8 + 48, MAP_H * 8, 1}};
    /** The fire ball (id 1 in the skill table); a cast skill's mana cost, its damage (or health given) as a multiple of the attack. */
    static final int SKILL = 1, SKILL_MP = 30, SKILL_TIMES = 2;
    /** The skills' kinds by id (skill table 15): cast at one enemy (0x1401), passive (0x5000), cast at one of the own side (0x1001). */
    static final int[] SKILL_KINDS = {0, 0x1401, 0x5000, 0x1001};
    /** Rows of the skill table: FightScene plays an item's use as skill 49. */
    static final int SKILLS = 50;
    /** The hp the medicine gives back (its attribute in the item table). */
    static final int MEDICINE_HP = 50;
    /** The sin a PK (恶意PK) adds to the attacker. */
    static final int PK_SIN = 10;
    static final int ROUND_MS = 30000;
    static int nextBattle = 1;

    /**
     * A battle: side 0 in slot 0 (the player who started it), side 1 in slot 10 (a player, or the
     * monster when sides[1] is null), each player's fighting pet five slots after it; their hp and
     * mp, each unit's command of this round (its argument and target slot), the round, the actions
     * of the last resolved round and which side has not had them yet, and how it ended for side 0
     * (1 won, 2 lost, 3 fled, 4 the other side fled).
     */
    static final class Battle {
        int key, monster, round, escapes, result;
        boolean pk, war, camp;
        Char[] sides = new Char[2];
        Pet[] pets = new Pet[2];
        int[] hp = new int[20], maxHp = new int[20], mp = new int[20], maxMp = new int[20];
        int[] cmd = new int[20], arg = new int[20], aim = new int[20];
        boolean[] auto = new boolean[2], unsent = new boolean[2];
        long start;
        List<byte[]> actions;

        int side(Char ch) {
            return sides[1] == ch ? 1 : 0;
        }

        /** Every player side has its hero's and its living pet's command, or fights by itself; or the round's time is up (a unit without a command attacks). */
        boolean ready() {
            if (System.currentTimeMillis() - start >= ROUND_MS) {
                return true;
            }
            for (int k = 0; k < 2; k++) {
                if (sides[k] != null && !auto[k] && (cmd[10 * k] == 0 || hp[10 * k + 5] > 0 && cmd[10 * k + 5] == 0)) {
                    return false;
                }
            }
            return true;
        }
    }

    static Char charsById(int id) {
        for (Char t : charsByName.values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** Whether ch can fight the other player: online on ch's map and neither in a battle; refuses c when not. */
    static boolean free(Char ch, Char to, Chunk c, List<Rec> recs) throws IOException {
        if (to == null || to == ch || to.map != ch.map || !online(to)) {
            recs.add(refuse(c, 16, NOT_HERE));
        } else if (ch.battle != null) {
            recs.add(refuse(c, 17, IN_BATTLE));
        } else if (to.battle != null) {
            recs.add(refuse(c, 18, BUSY));
        } else {
            return true;
        }
        return false;
    }

    /** A battle of a against the player to, or (to null) the monster; both sides start with their health and mana, a fighting pet with its own (its growth x (level + 3)). */
    static Battle startBattle(Char a, Char to, int monster, boolean pk) {
        Battle b = new Battle();
        b.key = nextBattle++;
        b.monster = monster;
        b.pk = pk;
        b.sides[0] = a;
        b.sides[1] = to;
        for (int k = 0; k < 2; k++) {
            Char p = b.sides[k];
            if (p != null) {
                p.battle = b;
                b.hp[10 * k] = p.health;
                b.maxHp[10 * k] = maxHealth(p);
                b.mp[10 * k] = p.mana;
                b.maxMp[10 * k] = 20 + 5 * p.stats[4];
                Pet pet = b.pets[k] = pet(p, p.fighting);
                if (pet != null) {
                    b.hp[10 * k + 5] = b.maxHp[10 * k + 5] = PET_GROWTH[0] * (pet.level + 3);
                    b.mp[10 * k + 5] = b.maxMp[10 * k + 5] = PET_GROWTH[1] * (pet.level + 3);
                }
            }
        }
        if (to == null) {
            b.hp[10] = b.maxHp[10] = MONSTERS[monster][1];
        }
        b.start = System.currentTimeMillis();
        return b;
    }

    /** 16887 (FightScene.readBattleInit) for ch: key, round, its slot, auto; its skills, bag, its fighting pet's skills; the units by slot masks. */
    static byte[] battleInit(Char ch, Battle b) throws IOException {
        int side = b.side(ch);
        Out o = new Out();
        o.writeInt(b.key);
        o.writeShort(b.round);
        o.writeByte(10 * side);
        o.writeByte(b.auto[side] ? 1 : 0);
        o.writeByte(ch.skills.size());      // hero skills: id, proficiency, level
        for (int[] k : ch.skills) {
            o.writeShort(k[0]);
            o.writeInt(k[1]);
            o.writeByte(k[2]);
        }
        pieces(o, ch.bag, false);           // the bag
        o.writeByte(b.pets[side] == null ? 0 : 1); // its fighting pet's skills
        if (b.pets[side] != null) {
            skillRow(o, PET_SKILL);
        }
        o.writeShort(b.pets[0] == null ? 1 : 1 | 1 << 5); // slot 0: side 0's hero; slot 5: its pet
        hero(o, b, 0);
        pet(o, b, 0);
        o.writeShort(b.pets[1] == null ? 1 : 1 | 1 << 5); // slot 10: side 1's hero or the monster; slot 15: its pet
        if (b.sides[1] != null) {
            hero(o, b, 1);
            pet(o, b, 1);
        } else {
            o.writeByte(2);                 // Fighter.load, kind 2: the monster's pet-table slot
            o.writeInt(b.monster);
            o.writeInt(b.hp[10]);
            o.writeInt(b.maxHp[10]);
            o.writeInt(0);
            o.writeInt(0);
            o.str("");
            o.writeByte(MONSTERS[b.monster][0]);
            o.writeByte(0);
            o.writeByte(0);
        }
        return o.bytes();
    }

    /** Fighter.load, kind 2: a side's fighting pet by its pet-table slot (none: nothing). */
    static void pet(Out o, Battle b, int side) throws IOException {
        Pet p = b.pets[side];
        if (p != null) {
            int unit = 10 * side + 5;
            o.writeByte(2);
            o.writeInt(p.slot);
            o.writeInt(b.hp[unit]);
            o.writeInt(b.maxHp[unit]);
            o.writeInt(b.mp[unit]);
            o.writeInt(b.maxMp[unit]);
            o.str(p.name);
            o.writeByte(p.level);
            o.writeByte(0);
            o.writeByte(0);
        }
    }

    /** Fighter.load, kind 1: a side's hero with its looks. */
    static void hero(Out o, Battle b, int side) throws IOException {
        Char ch = b.sides[side];
        o.writeByte(1);
        o.writeInt(ch.id);
        o.writeInt(b.hp[10 * side]);
        o.writeInt(b.maxHp[10 * side]);
        o.writeInt(b.mp[10 * side]);
        o.writeInt(b.maxMp[10 * side]);
        o.str(ch.name);
        o.writeByte(ch.level);
        o.writeByte(0);
        o.writeByte(0);                     // status flags: none
        o.writeByte(ch.gender);
        o.writeByte(ch.race);
        o.writeByte(ch.hair);
        o.writeByte(0);
        for (int k = 0; k < 6; k++) {       // gear looks, weapon
            o.writeShort(0);
        }
    }

    /** One action (MapRecord): kind, actor, aim, param, refusal (0 none), look, then effects {kind 1 hp / 2 mp, unit, amount, flags}. */
    static byte[] action(int kind, int actor, int aim, int param, int refused, int... effects) throws IOException {
        Out o = new Out();
        o.writeByte(kind);
        o.writeByte(actor);
        o.writeByte(aim);
        o.writeInt(param);
        o.writeByte(refused);
        o.writeByte(0);
        o.writeByte(effects.length / 4);
        for (int k = 0; k < effects.length; k += 4) {
            o.writeByte(effects[k]);
            o.writeByte(effects[k + 1]);
            o.writeInt(effects[k + 2]);
            o.writeByte(0);
            o.writeByte(effects[k + 3]);
        }
        return o.bytes();
    }

    /** Damage to a unit: hp falls, an hp effect shown as a hit (mode 1), marked dead (0x80) at 0. */
    static int[] hit(Battle b, int unit, int damage) {
        b.hp[unit] = Math.max(0, b.hp[unit] - damage);
        return new int[]{1, unit, -damage, b.hp[unit] == 0 ? 0x81 : 1};
    }

    /**
     * Resolves a round from the units' commands and stats, side 0 first, each hero before its pet.
     * A hero's attack is 10 + 2 x level (the monster's is its table's, a pet's its 物攻 growth x
     * (level + 3)), on the target named when it is a living unit of the other side, else on the
     * other side's hero; a skill the unit has learnt, cast at an enemy, does twice that for its
     * mana, cast at the own side gives twice that as hp to the own unit named (else to the user),
     * refused with 2 when short of mana, 5 when passive, 6 when not learnt; the medicine in the
     * bag slot named gives hp back to that own unit, refused with 2 when there is none; defend
     * halves the blows the unit takes this round; escape (the hero's or the pet's, for the side)
     * fails at the first try of a battle and succeeds after. A unit without a command (fighting by
     * itself) attacks. A side whose hero falls has lost; a battle that ends closes with action 6
     * (param 16).
     */
    static void resolveRound(Battle b) throws IOException {
        List<byte[]> acts = new ArrayList<>();
        for (int unit = 0; unit < 20 && b.result == 0; unit += 5) {
            int side = unit / 10, me = unit, other = 10 - 10 * side;
            Char ch = b.sides[side];
            Pet pet = unit % 10 == 5 ? b.pets[side] : null;
            if (b.hp[me] == 0) {
                continue;
            }
            int aim = ch != null && b.aim[me] >= other && b.aim[me] < other + 10 && b.hp[b.aim[me]] > 0 ? b.aim[me] : other;
            int to = b.aim[me] >= 10 * side && b.aim[me] < 10 * side + 10 && b.hp[b.aim[me]] > 0 ? b.aim[me] : me;
            int cmd = ch == null ? 1 : b.cmd[me] == 0 ? 1 : b.cmd[me], arg = b.arg[me];
            int attack = ch == null ? MONSTERS[b.monster][2] : pet != null ? PET_GROWTH[2] * (pet.level + 3) : 10 + 2 * ch.level;
            int blow = b.cmd[aim] == 4 ? attack / 2 : attack;
            switch (cmd) {
                case 2: {
                    int kind = (pet != null ? arg == PET_SKILL[0] : skill(ch, arg) != null) ? SKILL_KINDS[arg] : 0;
                    if (kind == 0 || (kind & 0x4000) != 0 || b.mp[me] < SKILL_MP) {
                        acts.add(action(2, me, aim, arg, kind == 0 ? 6 : (kind & 0x4000) != 0 ? 5 : 2));
                    } else if ((kind & 0x400) != 0) {
                        b.mp[me] -= SKILL_MP;
                        int[] h = hit(b, aim, SKILL_TIMES * blow);
                        acts.add(action(2, me, aim, arg, 0, 2, me, -SKILL_MP, 0, h[0], h[1], h[2], h[3]));
                    } else {
                        b.mp[me] -= SKILL_MP;
                        int heal = Math.min(SKILL_TIMES * attack, b.maxHp[to] - b.hp[to]);
                        b.hp[to] += heal;
                        acts.add(action(2, me, to, arg, 0, 2, me, -SKILL_MP, 0, 1, to, heal, 2));
                    }
                    break;
                }
                case 3: {
                    if (arg < 0 || arg >= BAG_SIZE || ch.bag[arg] == null || ch.bag[arg][0] != MEDICINE) {
                        acts.add(action(3, me, to, arg, 2));
                    } else {
                        if (--ch.bag[arg][1] == 0) {
                            ch.bag[arg] = null;
                        }
                        int heal = Math.min(MEDICINE_HP, b.maxHp[to] - b.hp[to]);
                        b.hp[to] += heal;
                        acts.add(action(3, me, to, arg, 0, 1, to, heal, 2));
                    }
                    break;
                }
                case 4:
                    acts.add(action(4, me, me, 0, 0));
                    break;
                case 5:
                    if (b.escapes++ == 0) {
                        acts.add(action(5, me, me, 0, 1));
                    } else {
                        acts.add(action(5, me, me, 0, 0));
                        b.result = side == 0 ? 3 : 4;
                    }
                    break;
                default:
                    acts.add(action(1, me, aim, 0, 0, hit(b, aim, blow)));
            }
            if (b.hp[other] == 0) {
                b.result = side == 0 ? 1 : 2;
            }
        }
        b.round++;
        if (b.result != 0) {
            acts.add(action(6, 0, 0, 16, 0));
        }
        b.actions = acts;
        b.cmd = new int[20];
        b.unsent = new boolean[]{b.sides[0] != null, b.sides[1] != null};
        b.start = System.currentTimeMillis();
    }

    /**
     * 16884 (FightScene.readBattleResult) for a side: how it ended for it, what it gave (a monster's
     * experience and gold to the winner; sin to a PK's attacker); gold, experience, health and
     * mana stay with the character.
     */
    static void battleResult(Out o, Char ch, Battle b, int side) throws IOException {
        int outcome = side == 0 ? b.result : new int[]{0, 2, 1, 4, 3}[b.result];
        int exp = 0, gold = 0, sin = side == 0 && b.pk ? PK_SIN : 0;
        if (b.monster > 0 && outcome == 1) {
            exp = MONSTERS[b.monster][3];
            gold = MONSTERS[b.monster][4];
        }
        ch.exp += exp;
        ch.gold += gold;
        ch.sin += sin;
        ch.health = Math.max(1, b.hp[10 * side]);
        ch.mana = b.mp[10 * side];
        o.writeInt(b.key);
        o.writeByte(1);                     // battle type: always show the panel
        o.writeByte(outcome);
        o.writeByte(1);
        o.writeInt(gold);
        o.writeInt(0);                      // copper
        o.writeByte(ch.level);
        o.writeInt(exp);
        o.writeByte(ch.level);
        o.writeInt(100 * (ch.level + 1) * (ch.level + 1)); // next level's experience, this level's
        o.writeInt(ch.exp);
        int petLevel = b.pets[side] == null ? 0 : b.pets[side].level;
        o.writeByte(petLevel);              // the fighting pet: level, experience, level
        o.writeInt(0);
        o.writeByte(petLevel);
        o.writeShort(0);                    // stamina, spirit, rage
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(sin);                  // sin, skill points, captured pet
        o.writeShort(0);
        o.writeShort(0);
        pickups(o, ch, outcome == 1 && !b.war && !b.camp ? b.monster : 0); // items, GameSync.readBags, the gold (a map monster drops)
    }

    /** Skills, forging and rebirth. Answers c and returns true when it is one of this area's requests. */
    static boolean skillJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16664: // skill list -> GameSync.readPieceDetail
                skillRows(o, ch);
                break;
            case 16680: { // upgrade proficiency: i16 skill -> the new skill list (seq 0), an empty reply
                int[] sk = skill(ch, c.i16());
                if (sk == null) {
                    recs.add(refuse(c, 16, NO_SKILL));
                    return true;
                }
                if (sk[2] >= SKILL_LEVELS[sk[0]]) {
                    recs.add(refuse(c, 17, SKILL_TOP));
                    return true;
                }
                if (sk[1] < proficiency(sk[2])) {
                    recs.add(refuse(c, 18, FEW_PROFICIENCY));
                    return true;
                }
                if (ch.gold < SKILL_PRICES[sk[2] + 1]) {
                    recs.add(refuse(c, 19, FEW_GOLD));
                    return true;
                }
                ch.gold -= SKILL_PRICES[sk[2] + 1];
                sk[1] -= proficiency(sk[2]);
                sk[2]++;
                Out rows = new Out();
                skillRows(rows, ch);
                recs.add(new Rec(16664, 0, 0, rows.bytes()));
                money(ch, recs);
                break;
            }
            case 16827: { // learn from a trainer: i16 NPC; i32 skill; i16 0; u8 0 -> GameSync.readTaskSlots (a shop's buy: not ours)
                if (npcFunction(c.in.getShort(0)) != 1) {
                    return false;
                }
                c.i16();
                int id = c.i32();
                int[] sk = skill(ch, id);
                if (!teaches(id)) {
                    recs.add(refuse(c, 16, NO_SKILL));
                    return true;
                }
                if (sk != null && sk[2] >= SKILL_LEVELS[id]) {
                    recs.add(refuse(c, 17, SKILL_TOP));
                    return true;
                }
                int price = SKILL_PRICES[sk == null ? 1 : sk[2] + 1];
                if (ch.gold < price) {
                    recs.add(refuse(c, 19, FEW_GOLD));
                    return true;
                }
                ch.gold -= price;
                if (sk == null) {
                    ch.skills.add(sk = new int[]{id, 0, 0});
                }
                sk[2]++;
                o.writeInt(ch.gold);        // GameSync.readLevelData: gold, points, two level values
                o.writeInt(0);
                o.writeInt(0);
                o.writeInt(0);
                skillRow(o, sk);
                break;
            }
            case 16862: { // profession and rebirth: u8 profession; u8 race; u8 class -> GameSync.readAppearance: race, profession, class
                int profession = c.u8(), race = c.u8(), cls = c.u8();
                if (race != ch.race && ch.gold < RACE_FEE) {
                    recs.add(refuse(c, 19, FEW_GOLD));
                    return true;
                }
                if (race != ch.race) {
                    ch.gold -= RACE_FEE;
                    money(ch, recs);
                }
                ch.race = race;
                ch.profession = profession;
                ch.cls = cls;
                o.writeByte(ch.race);
                o.writeByte(ch.profession);
                o.writeByte(ch.cls);
                break;
            }
            case 16795: { // identify: i16 bag slot -> GameSync.readMapInfo: the slot; the piece; gold, gems
                int slot = c.i16();
                int[] p = forgeable(c, ch, slot, recs, 50);
                if (p == null) {
                    return true;
                }
                if (p.length > 7 && p[7] > 0) {
                    recs.add(refuse(c, 17, ALREADY_IDENTIFIED));
                    return true;
                }
                ch.gold -= 50;
                p = ch.bag[slot] = java.util.Arrays.copyOf(p, 8);
                p[7] = 1;
                o.writeShort(slot);
                changedSlot(o, ch, slot);
                o.writeInt(ch.gold);
                o.writeInt(0);
                break;
            }
            case 16794: { // enhance: i16 bag slot -> GameSync.skipBoth: the slot; u8 0 done, 1 failed; the piece
                int slot = c.i16();
                int[] p = forgeable(c, ch, slot, recs, 100);
                if (p == null) {
                    return true;
                }
                if (p[1] >> 3 >= 9) {
                    recs.add(refuse(c, 17, SKILL_TOP));
                    return true;
                }
                ch.gold -= 100;
                boolean done = p[1] >> 3 < ENHANCE_SURE;
                if (done) {
                    p[1] += 8;
                }
                o.writeShort(slot);
                o.writeByte(done ? 0 : 1);
                changedSlot(o, ch, slot);
                money(ch, recs);
                break;
            }
            case 16798: { // dismantle: i16 bag slot -> GameSync.readFlagA: u8 0; the slot; the emptied slot and the iron's; gold, gems
                int slot = c.i16();
                int[] p = forgeable(c, ch, slot, recs, 0);
                if (p == null) {
                    return true;
                }
                ch.bag[slot] = null;
                int to = -1;
                for (int k = 0; k < BAG_SIZE && to < 0; k++) {
                    if (ch.bag[k] != null && ch.bag[k][0] == IRON) {
                        to = k;
                    }
                }
                if (to < 0) {
                    to = slot;
                    ch.bag[to] = new int[]{IRON, 0, 0};
                }
                ch.bag[to][1]++;
                o.writeByte(0);
                o.writeShort(slot);
                o.writeByte(to == slot ? 1 : 2);
                o.writeByte(to);
                piece(o, ch.bag[to], false);
                if (to != slot) {
                    o.writeByte(slot);
                    piece(o, null, false);
                }
                o.writeInt(ch.gold);
                o.writeInt(0);
                break;
            }
            case 16656: { // punch (i16 bag slot; i16 -1) or inlay (the gem's bag slot) -> GameSync.skipShort: the slot; the changed slots
                int slot = c.i16(), gem = c.i16();
                int[] p = forgeable(c, ch, slot, recs, 0);
                if (p == null) {
                    return true;
                }
                int socket = p.length < 7 ? 7 : 4;
                while (socket < 7 && p[socket] != (gem < 0 ? 0 : 1)) {
                    socket++;
                }
                if (gem < 0) {
                    if (p.length < 4 || p[3] <= 0 || socket == 7) {
                        recs.add(refuse(c, 17, NO_HOLE));
                        return true;
                    }
                    p[3]--;
                    p[socket] = 1;
                    o.writeShort(slot);
                    changedSlot(o, ch, slot);
                    break;
                }
                int[] g = gem < BAG_SIZE ? ch.bag[gem] : null;
                if (g == null || g[0] >= 0 || (g[0] & 127) != 47 || socket == 7) {
                    recs.add(refuse(c, 17, g == null || socket < 7 ? CANNOT_USE : NO_SOCKET));
                    return true;
                }
                p[socket] = (g[0] >> 7) & 255;
                if (--g[1] == 0) {
                    ch.bag[gem] = null;
                }
                o.writeShort(slot);
                o.writeByte(2);
                o.writeByte(slot);
                piece(o, p, false);
                o.writeByte(gem);
                piece(o, ch.bag[gem], false);
                break;
            }
            case 16799: { // synthesize: i16 the equipment made; i16 the bag slot of its blueprint (kept) or (the smith's 合成) of such a piece; i16 the forge stone's slot
                int id = c.i16(), from = c.i16(), stone = c.i16(); // -> GameSync.readModeBag: money; the changed slots (read after a shop), also sent as 16660
                int[] b = from >= 0 && from < BAG_SIZE ? ch.bag[from] : null;
                int[] st = stone >= 0 && stone < BAG_SIZE ? ch.bag[stone] : null;
                int to = slotFor(ch, id, 1);
                if (b == null || id <= 0 || b[0] != id && (b[0] != BLUEPRINT || id != IRON_SWORD)) {
                    recs.add(refuse(c, 16, CANNOT_USE));
                    return true;
                }
                if (st == null || st[0] != STONE || stones(ch) < 1 + MATERIAL) {
                    recs.add(refuse(c, 17, FEW_STONES));
                    return true;
                }
                if (to < 0) {
                    recs.add(refuse(c, 34, BAG_FULL));
                    return true;
                }
                List<Integer> changed = new ArrayList<>(List.of(to));
                for (int k = stone, n = 1 + MATERIAL; n > 0; k = (k + 1) % BAG_SIZE) {  // the chosen stone, then the material
                    for (; ch.bag[k] != null && ch.bag[k][0] == STONE && n > 0; n--) {
                        if (--ch.bag[k][1] == 0) {
                            ch.bag[k] = null;
                        }
                        changed.add(k);
                    }
                }
                ch.bag[to] = new int[]{id, 1, 1};
                int[] slots = changed.stream().distinct().mapToInt(Integer::intValue).toArray();
                Out bag = new Out();
                slotsChanged(bag, ch, slots);
                money(o, ch);
                slotsChanged(o, ch, slots);
                recs.add(reply(c, o));
                recs.add(new Rec(16660, 0, 0, bag.bytes()));
                return true;
            }
            case 16662: { // lock (CharacterMenuPanel.drawEquipPage): i32 -1; u16 n; a byte per bag slot, bit 0 locks that piece for good (flag 1: bound, 已绑定)
                c.i32();                    // -> GameSync.readSecondBag: the slots newly locked
                List<Integer> locked = new ArrayList<>();
                for (int k = 0, n = c.i16(); k < n; k++) {
                    if ((c.u8() & 1) != 0 && k < BAG_SIZE && ch.bag[k] != null && (ch.bag[k][2] & 1) == 0) {
                        ch.bag[k][2] |= 1;
                        locked.add(k);
                    }
                }
                slotsChanged(o, ch, locked.stream().mapToInt(Integer::intValue).toArray());
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /** The smith (NPCS) and its goods: the forge stone (kind 44), the material of every piece (the equipment table's map), and the iron sword's blueprint (kind 52); id, price in gold. */
    static final int SMITH = 6;
    static final int STONE = (short) ((1 << 7) + 44 + 32768), BLUEPRINT = (short) ((1 << 7) + 52 + 32768);
    static final int[][] FORGE_GOODS = {{STONE, 20}, {BLUEPRINT, 100}};
    /** Stones a synthesis takes besides the chosen one (drawSynthesis: tierOffsets[0] of the material). */
    static final int MATERIAL = 4;
    static final String FEW_STONES = "\u6253\u9020\u77f3\u4e0d\u8db3"; // not enough forge stones

    static int stones(Char ch) {
        int n = 0;
        for (int[] p : ch.bag) {
            n += p != null && p[0] == STONE ? p[1] : 0;
        }
        return n;
    }

    /** Gold a rebirth into another race costs (the rebirth page's summary names it). */
    static final int RACE_FEE = 888;

    /** Levels an enhance always reaches (past them it fails). */
    static final int ENHANCE_SURE = 2;
    static final String ALREADY_IDENTIFIED = "\u5df2\u7ecf\u9274\u5b9a\u8fc7";  // already identified
    static final String NO_HOLE = "\u4e0d\u80fd\u518d\u6253\u5b54";          // no more holes
    static final String NO_SOCKET = "\u6ca1\u6709\u7a7a\u5b54";                // no open socket

    /** The equipment in that bag slot when the character can pay the fee, else null with the refusal added. */
    static int[] forgeable(Chunk c, Char ch, int slot, List<Rec> recs, int fee) throws IOException {
        int[] p = slot >= 0 && slot < BAG_SIZE ? ch.bag[slot] : null;
        if (p == null || p[0] <= 0) {
            recs.add(refuse(c, 16, NOT_EQUIPMENT));
            return null;
        }
        if (ch.gold < fee) {
            recs.add(refuse(c, 19, FEW_GOLD));
            return null;
        }
        return p;
    }

    /** Inventory.readSlotFlags with one slot of the bag. */
    static void changedSlot(Out o, Char ch, int slot) throws IOException {
        o.writeByte(1);
        o.writeByte(slot);
        piece(o, ch.bag[slot], false);
    }

    /** A 16773 record (seq 0) with the character's gold and copper: CharacterMenuPanel.readMoney. */
    static void money(Char ch, List<Rec> recs) throws IOException {
        Out money = new Out();
        money.writeInt(ch.gold);
        money.writeInt(ch.copper);
        recs.add(new Rec(16773, 0, 0, money.bytes()));
    }

    /** Skill ids of the game tables (14, 15) past the fire ball: sword mastery, healing; each skill's highest level. */
    static final int SWORDS = 2, HEAL = 3;
    static final int[] SKILL_LEVELS = {0, 1, 3, 1};
    /** Gold a skill's level costs, learnt or upgraded (the pages show CharacterMenuPanel.bonusHighLevels). */
    static final int[] SKILL_PRICES = {0, 100, 200, 450};
    /** What the trainer teaches. */
    static final int[] TRAINER_SKILLS = {HEAL, SWORDS};
    static final String NO_SKILL = "\u6ca1\u6709\u8fd9\u4e2a\u6280\u80fd";          // no such skill
    static final String SKILL_TOP = "\u6280\u80fd\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7"; // the skill is at its highest level
    static final String FEW_PROFICIENCY = "\u719f\u7ec3\u5ea6\u4e0d\u8db3";         // not enough proficiency
    static final String FEW_GOLD = "\u91d1\u94b1\u4e0d\u8db3";                       // not enough money

    /** The character's skill of that id {id, proficiency, level}, or null. */
    static int[] skill(Char ch, int id) {
        for (int[] sk : ch.skills) {
            if (sk[0] == id) {
                return sk;
            }
        }
        return null;
    }

    static boolean teaches(int id) {
        for (int t : TRAINER_SKILLS) {
            if (t == id) {
                return true;
            }
        }
        return false;
    }

    /** Proficiency a skill of that level needs for the next (the level tables' second table). */
    static int proficiency(int level) {
        return 10 * (level + 1);
    }

    /** GameSync.rowTable row: i16 skill; i32 level << 24 | proficiency; u8 level. */
    static void skillRow(Out o, int[] sk) throws IOException {
        o.writeShort(sk[0]);
        o.writeInt(sk[2] << 24 | sk[1]);
        o.writeByte(sk[2]);
    }

    /** GameSync.readPieceDetail: u8 n; the character's skills. */
    static void skillRows(Out o, Char ch) throws IOException {
        o.writeByte(ch.skills.size());
        for (int[] sk : ch.skills) {
            skillRow(o, sk);
        }
    }

    /** The trainer's page (CharacterMenuPanel.readItemBlock, function 1): i16 n; n x {i64 0; u8 0; i16 skill; u8 level needed; u8 0; u8 0}; the character's skills. */
    static void trainerSkills(Out o, Char ch) throws IOException {
        o.writeShort(TRAINER_SKILLS.length);
        for (int id : TRAINER_SKILLS) {
            o.writeLong(0);
            o.writeByte(0);
            o.writeShort(id);
            o.writeByte(1);
            o.writeByte(0);
            o.writeByte(0);
        }
        skillRows(o, ch);
    }

    /** Pets: the list, growth and skills (on the list), fight, recall, release, bind, devour. Answers c and returns true when it is one of this area's requests. */
    static boolean petJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16784: // pet list -> GameSync.readPieces
                pets(o, ch, false, false);
                break;
            case 16787: { // fight: i8 slot (-1 recalls) -> GameSync.readPieceState: u8 fighting; u8 the slot left; the new one's slot and record
                int slot = c.in.get(), was = ch.fighting;
                if (slot < 0) {
                    if (was < 0) {
                        recs.add(refuse(c, 16, NOT_FIGHTING));
                        return true;
                    }
                    ch.fighting = -1;
                    o.writeByte(0);
                    o.writeByte(was);
                } else {
                    Pet p = pet(ch, slot);
                    if (p == null) {
                        recs.add(refuse(c, 17, NO_PET));
                        return true;
                    }
                    ch.fighting = slot;
                    o.writeByte(1);
                    o.writeByte(was < 0 ? slot : was);
                    o.writeByte(slot);
                    petRecord(o, p);
                }
                petList(ch, recs);
                break;
            }
            case 16785: { // release: u8 slot (a grown pet's code 654321 is the client's check) -> GameSync.readMask: u8 0
                int slot = c.u8();
                if (pet(ch, slot) == null) {
                    recs.add(refuse(c, 17, NO_PET));
                    return true;
                }
                losePet(ch, slot);
                petList(ch, recs);
                o.writeByte(0);
                break;
            }
            case 16678: { // bind: u8 slot; costs level x 10 x (grade + 1) gold -> GameSync.readScoresAfterByte: u8 slot; i32 gold; i32 copper
                int slot = c.u8();
                Pet p = pet(ch, slot);
                if (p == null) {
                    recs.add(refuse(c, 17, NO_PET));
                    return true;
                }
                if ((p.flags & 1) != 0) {
                    recs.add(refuse(c, 18, BOUND));
                    return true;
                }
                int price = p.level * 10 * (p.grade + 1);
                if (ch.gold < price) {
                    recs.add(refuse(c, 19, FEW_GOLD));
                    return true;
                }
                ch.gold -= price;
                p.flags |= 1;
                petList(ch, recs);
                o.writeByte(slot);
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                break;
            }
            case 16679: { // devour: u8 the victim's slot, eaten by the fighting pet -> GameSync.readPieceUpdate: u8 0; u8 1 pets; the list
                int slot = c.u8();
                Pet p = ch.fighting < 0 ? null : ch.pets[ch.fighting], victim = pet(ch, slot);
                if (p == null || victim == null || victim == p) {
                    recs.add(refuse(c, 17, NO_PET));
                    return true;
                }
                ch.pets[slot] = null;       // it always succeeds here: the victim is gone, the devourer's grade goes up
                p.grade++;
                o.writeByte(0);
                o.writeByte(1);
                pets(o, ch, false, false);
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /** A pet: its pet-table slot (its model), name, level, experience, element (type << 24 | value), loyalty, grade (its stage), flags (1 bound, 2 indigestion). */
    static final class Pet {
        int slot, level = 1, exp, element = 1 << 24 | 5, loyalty, grade, flags;
        String name;
        /** Its stall listing: currency (0 gold, 1 copper) and price (0: not on sale). */
        int currency, price;

        Pet(int slot, String name, int loyalty) {
            this.slot = slot;
            this.name = name;
            this.loyalty = loyalty;
        }
    }

    /** Growth of the eleven stats per level (GameMenuScreen state 56); a stat is its growth x (level + 3). */
    static final int[] PET_GROWTH = {12, 6, 3, 2, 2, 2, 1, 1, 1, 1, 2};
    /** The pet's skills: the fire ball at level 1. */
    static final int[] PET_SKILL = {SKILL, 0, 1};
    static final String NO_PET = "\u6ca1\u6709\u8fd9\u53ea\u5ba0\u7269";          // no such pet
    static final String NOT_FIGHTING = "\u6ca1\u6709\u51fa\u6218\u7684\u5ba0\u7269"; // no pet is fighting
    static final String BOUND = "\u5ba0\u7269\u5df2\u7ed1\u5b9a";                 // the pet is bound already

    /** The character's pet in that slot leaves it (released, or sold); a fighting one stops fighting. */
    static void losePet(Char ch, int slot) {
        ch.pets[slot] = null;
        if (ch.fighting == slot) {
            ch.fighting = -1;
        }
    }

    /** The character's pet in that slot, or null. */
    static Pet pet(Char ch, int slot) {
        return slot >= 0 && slot < ch.pets.length ? ch.pets[slot] : null;
    }

    /** The character's first free pet slot, or -1. */
    static int freePetSlot(Char ch) {
        for (int k = 0; k < ch.pets.length; k++) {
            if (ch.pets[k] == null) {
                return k;
            }
        }
        return -1;
    }

    /** MapObject.load: i32 model; name; i32 hp; i32 mp; u8 loyalty; u8 level; i32 experience; i32 element; u8 0; u8 0; u8 grade; u8 flags; 11 x {u16 stat; i16 growth}; its skills (GameSync.rowTable rows). */
    static void petRecord(Out o, Pet p) throws IOException {
        o.writeInt(p.slot);
        o.str(p.name);
        o.writeInt(PET_GROWTH[0] * (p.level + 3));
        o.writeInt(PET_GROWTH[1] * (p.level + 3));
        o.writeByte(p.loyalty);
        o.writeByte(p.level);
        o.writeInt(p.exp);
        o.writeInt(p.element);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(p.grade);
        o.writeByte(p.flags);
        for (int g : PET_GROWTH) {
            o.writeShort(g * (p.level + 3));
            o.writeShort(g);
        }
        o.writeByte(1);
        skillRow(o, PET_SKILL);
    }

    /**
     * GameSync.readPieces: u8 slots; i8 the fighting one; u8 n; n x {u8 slot; record}; with prices, each slot's gold and
     * copper (the pet stall's listings). For a visitor of the stall (listedOnly), only the pets on sale and none fighting.
     */
    static void pets(Out o, Char ch, boolean prices, boolean listedOnly) throws IOException {
        o.writeByte(ch.pets.length);
        o.writeByte(listedOnly ? -1 : ch.fighting);
        int n = 0;
        for (Pet p : ch.pets) {
            n += p != null && (!listedOnly || p.price > 0) ? 1 : 0;
        }
        o.writeByte(n);
        for (int k = 0; k < ch.pets.length; k++) {
            if (ch.pets[k] != null && (!listedOnly || ch.pets[k].price > 0)) {
                o.writeByte(k);
                petRecord(o, ch.pets[k]);
            }
        }
        for (int k = 0; prices && k < ch.pets.length; k++) {
            Pet p = ch.pets[k];
            o.writeInt(p != null && p.currency == 0 ? p.price : 0);
            o.writeInt(p != null && p.currency == 1 ? p.price : 0);
        }
    }

    /** A 16784 record (seq 0) with the character's pets, so the list shows a change. */
    static void petList(Char ch, List<Rec> recs) throws IOException {
        Out list = new Out();
        pets(list, ch, false, false);
        recs.add(new Rec(16784, 0, 0, list.bytes()));
    }

    /** Shops and money. Answers c and returns true when it is one of this area's requests. */
    static boolean shopJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16827: { // buy: i16 shop (1000 + NPC id + 100 x option, or a mall page); i32 goods; i16 count; u8 flag -> money and the changed bag slot
                if (npcFunction(c.in.getShort(0)) == 12) {     // a guild building (guildJobs)
                    return false;
                }
                int shop = c.i16();
                int id = c.i32(), count = Math.max(1, c.i16());
                int[][] goods = wares(shop);
                boolean war = goods == WAR_GOODS;   // the special goods, paid in copper
                int price = -1;
                for (int[] g : goods) {
                    price = g[0] == id ? g[1] : price;
                }
                int slot = slotFor(ch, id, count);
                if (price < 0) {
                    recs.add(refuse(c, 16, NO_GOODS));
                } else if ((war ? ch.copper : ch.gold) < price * count) {
                    recs.add(refuse(c, 21, war ? NOT_ENOUGH_COPPER : NOT_ENOUGH_GOLD));
                } else if (slot < 0) {
                    recs.add(refuse(c, 34, BAG_FULL));
                } else {
                    if (war) {
                        ch.copper -= price * count;
                    } else {
                        ch.gold -= price * count;
                    }
                    if (ch.bag[slot] == null) {
                        ch.bag[slot] = new int[]{id, 0, 0};
                    }
                    ch.bag[slot][1] += count;
                    money(o, ch);
                    o.writeByte(1);
                    o.writeByte(slot);
                    piece(o, ch.bag[slot], false);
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
                int[] p = slot >= 0 && slot < BAG_SIZE ? ch.bag[slot] : null;
                if (p == null) {
                    recs.add(refuse(c, 49, NOTHING_TO_SELL));
                } else if (count < 1 || count > count(p)) {
                    recs.add(refuse(c, 51, TOO_MANY));
                } else {
                    ch.gold += sellPrice(p[0]) * count;
                    if (count == count(p)) {
                        ch.bag[slot] = null;
                    } else {
                        p[1] -= count;
                    }
                    o.writeByte(1);
                    o.writeByte(slot);
                    piece(o, ch.bag[slot], false);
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
            case 16819: { // tavern, heal to full: i16 npc -> gold, copper; 5 gold a level above level 10
                c.i16();
                int cost = ch.level > 10 ? ch.level * 5 : 0;
                if (ch.gold < cost) {
                    recs.add(refuse(c, 21, NOT_ENOUGH_GOLD));
                    return true;
                }
                ch.gold -= cost;
                ch.health = maxHealth(ch);
                ch.mana = 20 + 5 * ch.stats[4];
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                break;
            }
            case 16801: { // tavern, gold for copper: i32 npc; i16 gold; u8 -> no bag change, then the money (16773)
                c.i32();
                int n = c.i16();
                if (n < 1 || n > ch.gold) {
                    recs.add(refuse(c, 21, NOT_ENOUGH_GOLD));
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
            case 16647: { // claim a gift: i32 code; u8 kind -> gold, copper, no bag change; the reward (16654) with the next response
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
                ch.heard.add(new Rec(16654, 0, 0, m.bytes()));
                return true;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /** The shop goods (items of the game tables 6 and 7, after the medicine, the card and the iron): id, price in gold; names in GOODS_NAMES. */
    static final int[][] GOODS = {{-1, 10}, {-2, 30}, {-3, 2000}, {-4, 50}, {-5, 200}};
    static final String[] GOODS_NAMES = {"\u7ea2\u836f\u6c34", "\u84dd\u836f\u6c34", "\u8fd8\u9b42\u4e39", // red potion, blue potion, revival pill,
            "\u65b0\u624b\u793c\u5305", "\u5ba0\u7269\u86cb"};                                    // novice gift pack, pet egg
    /** What the gift pack (GOODS[3]) gives when used: the red potion, how many. The pet egg (GOODS[4]) hatches a wolf. */
    static final int[] PACK = {GOODS[0][0], 5};
    /** The shop's equipment (of the equipment tables): id, price in gold. A piece takes a bag slot of its own, so buying them fills the bag. */
    static final int[][] ARMS = {{IRON_SWORD, 50}, {PONY, 300}};
    /**
     * The mall's pages, as the service chooser (CharacterMenuPanel.handleTitleChoice) numbers them in its order
     * 商城|杂货|药品|装备|特惠|礼包|宠物|坐骑, and each page's goods (id, price in gold). The merchant sells the first page's.
     */
    static final int[] MALL = {1, 0, 2, 109, 3, 514, 4, 516};
    static final int[][][] MALL_GOODS = {
        {GOODS[0], GOODS[1], GOODS[2], ARMS[0]},    // the mall: the medicines and the iron sword
        FORGE_GOODS,                                // sundries: the forge stone, the blueprint
        {GOODS[0], GOODS[1], GOODS[2]},             // medicines
        {ARMS[0]},                                  // equipment
        {{-2, 20}, {-3, 1000}},                     // special offers: below their price
        {GOODS[3]},                                 // gift packs
        {GOODS[4]},                                 // pets: the egg
        {ARMS[1]},                                  // mounts: the pony
    };
    /** The war host (NPCS) and its special goods (公会战特供商品): the revival pill, its price in copper, which battles and card tables pay. */
    static final int WAR_HOST = 9;
    static final int[][] WAR_GOODS = {{-3, 5000}};
    static final String NOT_ENOUGH_COPPER = "\u94dc\u5e01\u4e0d\u8db3";       // not enough copper
    static final String NOT_ENOUGH_GOLD = "\u91d1\u5e01\u4e0d\u8db3";             // not enough gold
    static final String NO_GOODS = "\u6ca1\u6709\u8fd9\u4ef6\u5546\u54c1";       // no such goods
    static final String NOTHING_TO_SELL = "\u6ca1\u6709\u53ef\u5356\u7684\u7269\u54c1"; // nothing to sell
    static final String TOO_MANY = "\u6570\u91cf\u4e0d\u8db3";                    // not that many
    static final String UNPAID = "\u672a\u652f\u4ed8";                             // unpaid
    static final String GIFT = "\u793c\u5305";                                      // gift
    static final String GOLD = "\u91d1\u5e01";                                      // gold
    static final String CLAIMED = "\u5df2\u9886\u53d6";                            // already claimed

    static int price(int id) {
        for (int[] g : id == STONE || id == BLUEPRINT ? FORGE_GOODS : GOODS) {
            if (g[0] == id) {
                return g[1];
            }
        }
        for (int[] g : ARMS) {
            if (g[0] == id) {
                return g[1];
            }
        }
        return -1;
    }

    /** The page of MALL that number is, or -1. */
    static int mallPage(int number) {
        for (int k = 0; k < MALL.length; k++) {
            if (MALL[k] == number) {
                return k;
            }
        }
        return -1;
    }

    /** What a shop sells (id, price): a mall page's goods, else an NPC's: the war host's special goods, the smith's, the merchant's. */
    static int[][] wares(int shop) {
        int page = mallPage(shop), id = shop % 100;
        return page >= 0 ? MALL_GOODS[page] : id == WAR_HOST ? WAR_GOODS : id == SMITH ? FORGE_GOODS : MALL_GOODS[0];
    }

    /** A shop pays half the price. */
    static int sellPrice(int id) {
        return Math.max(0, price(id)) / 2;
    }

    /** How many a piece holds: an item's count (its packed value), one piece of equipment. */
    static int count(int[] p) {
        return p[0] < 0 ? p[1] : 1;
    }

    /** The slot that stacks count more of this item (at most 99 a slot), else the first empty one, else -1. */
    static int slotFor(Char ch, int id, int count) {
        for (int k = 0; k < BAG_SIZE; k++) {
            if (ch.bag[k] != null && ch.bag[k][0] == id && id < 0 && ch.bag[k][1] + count <= 99) {
                return k;
            }
        }
        for (int k = 0; k < BAG_SIZE; k++) {
            if (ch.bag[k] == null) {
                return k;
            }
        }
        return -1;
    }

    /**
     * CharacterMenuPanel.readItemBlock for a shop (an NPC's option, or a mall page) with function
     * code 0 (tavern), 2 (shop) or 13 (the mall's page): the code, the special goods' kind (-1 none,
     * 0 the guild war's at the war host), the bag side, money, the shop; a shop lists its goods
     * (wares), and an NPC's shop the bag (sized, then each slot's sell price).
     */
    static void shopPage(Out o, Char ch, int shop, int code) throws IOException {
        int[][] goods = code == 0 ? new int[0][] : wares(shop);
        o.writeByte(code);
        o.writeByte(goods == WAR_GOODS ? 0 : -1);   // drawTradePanel's title: 公会战特供商品
        o.writeByte(0);
        money(o, ch);
        o.writeInt(shop);
        o.writeShort(goods.length);
        for (int k = 0; k < goods.length; k++) {
            o.writeLong(((long) goods[k][1] << 7) + (goods == WAR_GOODS ? 1 << 4 : 0)); // Inventory.packBits(currency, price): gold, the special goods' copper
            o.writeByte(k);
            o.writeShort(goods[k][0]);
            o.writeByte(1);             // one (a count, or a piece of equipment)
        }
        if (code != 2) {
            return;
        }
        pieces(o, ch.bag, false);
        for (int[] p : ch.bag) {
            o.writeLong((long) sellPrice(p == null ? 0 : p[0]) << 7);
        }
    }

    /** GameSync.readLevelData: gold, copper, two more currencies (none). */
    static void money(Out o, Char ch) throws IOException {
        o.writeInt(ch.gold);
        o.writeInt(ch.copper);
        o.writeInt(0);
        o.writeInt(0);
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
            case 16674: { // friends: i32 relation (32 friends, 4 the spouse: guildJobs) -> i16 n; n x friend row
                boolean wed = c.i32() == 4;
                List<Integer> rows = wed ? spouse(ch) : ch.friends;
                o.writeShort(rows.size());
                for (int id : rows) {
                    Char f = charById(id);
                    friendRow(o, f, wed ? (f.gender == 1 ? 4 : 8) : 0x20);   // the tag: 妻子 (wife), 丈夫 (husband) or 好友
                }
                break;
            }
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
                    friendRow(o, f, 0x20);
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
                pieces(o, ch.bag, false);   // the bag, as playerData sends it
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
                    tellMap(m, 7, m.map);   // the map hears each one's role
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
                tellMap(ch, 7, ch.map);
                tellMap(lead, 7, lead.map);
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

    /**
     * ch leaves its team; the others hear 16758: u8 1, str who, the list (the next leads), or u8 2 when one is left and the team
     * is gone; the maps hear the roles.
     */
    static void leave(Char ch, String who) throws IOException {
        Team t = ch.team;
        t.members.remove(ch);
        ch.team = null;
        tellMap(ch, 7, ch.map);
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
            tellMap(m, 7, m.map);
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

    /**
     * CharacterMenuPanel.friendTable row: i32 id; str name; u8 race, class, gender, 0, 0, level; i16 map (0 offline);
     * u8 relation bits, one tag each (1 apprentice, 2 master, 4 wife, 8 husband, 0x20 friend).
     */
    static void friendRow(Out o, Char f, int relation) throws IOException {
        o.writeInt(f.id);
        o.str(f.name);
        o.writeByte(f.race);
        o.writeByte(0);
        o.writeByte(f.gender);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(f.level);
        o.writeShort(online(f) ? f.map : 0);
        o.writeByte(relation);
    }

    /** Auction, stalls and trade. Answers c and returns true when it is one of this area's requests. */
    static boolean tradeJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16802: { // auction list: i16 page; u8 10; i32 mask (-1 my lots, -2 my bids, else a filter); str keyword
                int page = c.i16();
                c.u8();
                int mask = c.i32();
                String word = c.str().trim();
                List<Lot> found = new ArrayList<>();
                for (Lot l : lots()) {
                    if (mask == -1 ? l.seller == ch : mask == -2 ? l.bidder == ch : lotMatches(l, mask, word)) {
                        found.add(l);
                    }
                }
                List<Lot> shown = found.subList(Math.min(found.size(), page * LOT_PAGE), Math.min(found.size(), page * LOT_PAGE + LOT_PAGE));
                o.writeShort(page);         // CharacterMenuPanel.readSkillData: the page, its rows, their items, gold
                o.writeByte(shown.size());
                for (Lot l : shown) {
                    lotRow(o, l);
                }
                o.writeByte(shown.size());
                for (Lot l : shown) {
                    piece(o, l.item, false);
                }
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                break;
            }
            case 16800: { // put up: i16 bag slot; u8 count; i32 buyout (0 none); i32 starting price (0: buyout only); u8 currency; i16 hours; u8 1 ask the fee / 0 put it up
                int slot = c.i16(), count = c.u8(), buyout = Math.max(0, c.i32()), start = Math.max(0, c.i32()), currency = c.u8(), hours = c.i16();
                boolean ask = c.u8() == 1;
                int[] p = slot >= 0 && slot < BAG_SIZE ? ch.bag[slot] : null;
                int fee = Math.max(1, start / 10);
                if (p == null || p[0] < 0 && (count < 1 || count > p[1])) {
                    recs.add(refuse(c, 16, CANNOT_SELL));
                    return true;
                }
                if (start == 0 && buyout == 0 || buyout != 0 && buyout < start) {     // no price at all, or a buyout below the start
                    recs.add(refuse(c, 17, BAD_PRICE));
                    return true;
                }
                if (fee > ch.gold) {
                    recs.add(refuse(c, 21, FEW_GOLD));
                    return true;
                }
                if (ask) {                  // GameSync.readCurrentPiece: the fee in gold and copper, u8 1, two ints
                    o.writeInt(fee);
                    o.writeInt(0);
                    o.writeBoolean(true);
                    o.writeInt(ch.gold);
                    o.writeInt(ch.copper);
                    break;
                }
                ch.gold -= fee;
                Lot l = new Lot();
                lots().add(l);
                l.id = nextLot++;
                l.seller = ch;
                l.sellerName = ch.name;
                l.item = p[0] < 0 ? new int[]{p[0], count, p[2]} : p;
                l.start = start;
                l.buyout = buyout;
                l.currency = currency;
                l.hours = hours;
                ch.bag[slot] = p[0] < 0 && count < p[1] ? new int[]{p[0], p[1] - count, p[2]} : null;
                o.writeInt(ch.gold);        // gold, copper; u8 0; the lot as the list's row, its item, the bag slot
                o.writeInt(ch.copper);
                o.writeBoolean(false);
                lotRow(o, l);
                piece(o, l.item, false);
                slotsChanged(o, ch, slot);
                break;
            }
            case 16803: { // bid: i32 lot; i32 amount (its buyout price buys it, 0 takes one's own lot back)
                int id = c.i32(), amount = c.i32();
                Lot l = null;
                for (Lot k : lots()) {
                    if (k.id == id) {
                        l = k;
                    }
                }
                if (l == null) {
                    recs.add(refuse(c, 16, NO_LOT));
                    return true;
                }
                boolean back = amount == 0, buy = !back && l.buyout != 0 && amount >= l.buyout;
                if (back ? l.seller != ch : l.seller == ch) {
                    recs.add(refuse(c, 17, back ? NOT_YOUR_LOT : YOUR_LOT));
                    return true;
                }
                if (!back && !buy && amount < Math.max(l.start, l.bid + 1)) {
                    recs.add(refuse(c, 18, BID_LOW));
                    return true;
                }
                int pay = buy ? l.buyout : amount, held = l.bidder == ch ? l.bid : 0;
                if (!back && pay - held > (l.currency == 0 ? ch.gold : ch.copper)) {  // in the lot's currency
                    recs.add(refuse(c, 21, l.currency == 0 ? FEW_GOLD : NOT_ENOUGH_COPPER));
                    return true;
                }
                int free = -1;
                for (int k = BAG_SIZE - 1; k >= 0; k--) {
                    if (ch.bag[k] == null) {
                        free = k;
                    }
                }
                if ((back || buy) && free < 0) {
                    recs.add(refuse(c, 19, BAG_FULL));
                    return true;
                }
                if (l.bidder != null) {     // the bid held so far goes back to its bidder
                    credit(l.bidder, l.currency, l.bid);
                }
                o.writeByte(back ? 0 : buy ? 1 : 2);    // GameSync.readPhaseScores: u8; i16; the bag slots changed; gold
                o.writeShort(0);
                if (back || buy) {
                    credit(ch, l.currency, back ? 0 : -pay);
                    ch.bag[free] = l.item;
                    lots().remove(l);
                    if (buy && l.seller != null) {  // a gold price comes by mail, a copper one at once
                        post(l.seller, ch.name, l.sellerName + SOLD, l.currency == 0 ? pay : 0);
                        credit(l.seller, l.currency, l.currency == 0 ? 0 : pay);
                    }
                    slotsChanged(o, ch, free);
                } else {
                    credit(ch, l.currency, -pay);
                    l.bid = pay;
                    l.bidder = ch;
                    o.writeByte(0);
                }
                o.writeInt(ch.gold);
                o.writeInt(ch.copper);
                break;
            }
            case 16807: { // stall: u8 0 its page, 1 open, 2 close, 4 the open stall's page; u8 pets (4: the stall is open, its page is the pets') -> u8 opened; str text
                int cmd = c.u8();
                boolean pets = c.u8() == 1 && (cmd == 0 || cmd == 4), any = petsOnSale(ch), some = false;
                for (int[] l : ch.stall) {
                    any |= l != null;
                }
                for (Pet p : ch.pets) {
                    some |= p != null;
                }
                if (cmd == 1 && !any) {
                    recs.add(refuse(c, 16, NOTHING_LISTED));
                    return true;
                }
                if (pets && !some) {        // the pet stall's page needs a pet
                    recs.add(refuse(c, 17, NO_PETS));
                    return true;
                }
                Out u = new Out();          // GameSync.readPieceUpdate: u8 kind (0 the bag with its listings, 1 opened, 2 closed, 4 the pets with theirs); u8 pets
                u.writeByte(pets ? 4 : cmd == 1 ? 1 : cmd == 2 ? 2 : 0);
                u.writeByte(pets ? 1 : 0);
                if (pets) {
                    pets(u, ch, true, false);
                } else if (cmd == 0 || cmd == 4) {
                    stallRows(u, ch);
                }
                if (cmd == 1 || cmd == 2) {
                    ch.stallOpen = cmd == 1;
                }
                if (cmd == 2) {
                    ch.stall = new int[BAG_SIZE][];
                    for (Pet p : ch.pets) {
                        if (p != null) {
                            p.price = 0;
                        }
                    }
                }
                recs.add(new Rec(16679, 0, 0, u.bytes()));
                o.writeByte(ch.stallOpen ? 1 : 0);  // on the error stream (GameSync.readToggleMsg: no box): u8 open; str text; i32 0 when open
                o.str(cmd == 1 ? STALL_OPEN : cmd == 2 ? STALL_CLOSED : "");
                if (ch.stallOpen) {
                    o.writeInt(0);
                }
                recs.add(new Rec(-c.type, 0, c.seq, o.bytes()));
                return true;
            }
            case 16809: { // list on the stall: u8 pets; u8 bag (or pet) slot; u8 count (0 takes it off); u8 currency; i32 price of the lot
                boolean pets = c.u8() == 1;
                int slot = c.u8(), count = c.u8();
                int[] p = slot < BAG_SIZE ? ch.bag[slot] : null;
                if (pets) {
                    Pet pet = pet(ch, slot);
                    int currency = count == 0 ? 0 : c.u8(), price = count == 0 ? 0 : c.i32();
                    if (pet == null || ch.stallOpen) {
                        recs.add(refuse(c, 16, CANNOT_SELL));
                        return true;
                    }
                    if (count != 0 && (price <= 0 || count != 1)) {
                        recs.add(refuse(c, 17, BAD_PRICE));
                        return true;
                    }
                    pet.currency = currency;
                    pet.price = price;
                } else if (p == null || ch.stallOpen) {
                    recs.add(refuse(c, 16, CANNOT_SELL));
                    return true;
                } else if (count == 0) {
                    ch.stall[slot] = null;
                    Out u = new Out();      // the bag page again (the client marks a listing itself, not its end): the piece loses its marker
                    u.writeByte(0);
                    u.writeByte(0);
                    stallRows(u, ch);
                    recs.add(new Rec(16679, 0, 0, u.bytes()));
                } else {
                    int currency = c.u8(), price = c.i32();
                    if (price < count || count > (p[0] < 0 ? p[1] : 1)) {
                        recs.add(refuse(c, 17, BAD_PRICE));
                        return true;
                    }
                    ch.stall[slot] = new int[]{count, currency, price / count};
                }
                o.writeByte(0);             // GameSync.readPair: no bag slot changed, nor any of the other bag
                o.writeByte(0);
                break;
            }
            case 16804: { // another's stall: i32 its owner -> a 16826 page of its goods (code 10) or pets (code 4), then i32 id; str name; str ""; i32 0 (no attributes)
                Char owner = charById(c.i32());
                if (owner == null || !owner.stallOpen || !online(owner)) {
                    recs.add(refuse(c, 16, STALL_GONE));
                    return true;
                }
                ch.visiting = owner;
                recs.add(new Rec(16826, 0, 0, petsOnSale(owner) ? petStallPage(ch, owner) : stallPage(ch, owner))); // a pet stall (卖宠): CharacterMenuPanel scene 94, else 88
                o.writeInt(owner.id);
                o.str(owner.name);
                o.str("");
                o.writeInt(0);
                break;
            }
            case 16820: { // buy one piece from the stall looked at (GameMenuScreen.paintBuyBack: X1 at the unit price): i16 (the shop); i32 the owner's slot -> GameSync.readChoice: u8 0 the bag; its slot; i32 copper
                Char owner = ch.visiting;
                if (owner == null) {
                    return false;
                }
                c.i16();
                int slot = c.i32();
                int[] l = slot >= 0 && slot < BAG_SIZE && owner.stallOpen ? owner.stall[slot] : null;
                if (l == null) {
                    recs.add(refuse(c, 16, STALL_GONE));
                    return true;
                }
                if (l[2] > (l[1] == 0 ? ch.gold : ch.copper)) {    // the price in its currency (0 gold, else copper)
                    recs.add(refuse(c, 21, FEW_GOLD));
                    return true;
                }
                int free = -1;
                for (int k = BAG_SIZE - 1; k >= 0; k--) {
                    if (ch.bag[k] == null) {
                        free = k;
                    }
                }
                if (free < 0) {
                    recs.add(refuse(c, 19, BAG_FULL));
                    return true;
                }
                int[] p = owner.bag[slot];
                ch.bag[free] = p[0] < 0 ? new int[]{p[0], 1, p[2]} : p;
                owner.bag[slot] = p[0] < 0 && p[1] > 1 ? new int[]{p[0], p[1] - 1, p[2]} : null;
                if (--l[0] == 0) {
                    owner.stall[slot] = null;
                }
                credit(ch, l[1], -l[2]);
                credit(owner, l[1], l[2]);
                post(owner, ch.name, ch.name + BOUGHT, 0);
                Out sold = new Out();       // to the owner: its bag page (the piece gone, the listing's count down), then its money
                sold.writeByte(0);
                sold.writeByte(0);
                stallRows(sold, owner);
                paid(owner, sold);
                soldOut(owner);
                money(ch, recs);
                if (owner.stall[slot] != null) {    // the buyer's page of the stall, the listing's count down (one sold out keeps its row: the goods' page reads the row it shows)
                    recs.add(new Rec(16826, 0, 0, stallPage(ch, owner)));
                }
                o.writeByte(0);
                slotsChanged(o, ch, free);
                o.writeInt(ch.copper);
                break;
            }
            case 16806: { // buy a pet from the stall looked at: i32 (the shop); u8 the owner's pet slot -> no body read; the money (16773), the stall's page again
                Char owner = ch.visiting;
                c.i32();
                int slot = c.u8();
                Pet p = owner == null || !owner.stallOpen ? null : pet(owner, slot);
                if (p == null || p.price <= 0) {
                    recs.add(refuse(c, 16, STALL_GONE));
                    return true;
                }
                if (p.price > (p.currency == 0 ? ch.gold : ch.copper)) {    // as on the item stall, the price in its currency
                    recs.add(refuse(c, 21, FEW_GOLD));
                    return true;
                }
                int free = freePetSlot(ch);
                if (free < 0) {
                    recs.add(refuse(c, 19, PETS_FULL));
                    return true;
                }
                credit(ch, p.currency, -p.price);
                credit(owner, p.currency, p.price);
                p.price = 0;
                losePet(owner, slot);
                ch.pets[free] = p;
                post(owner, ch.name, ch.name + BOUGHT_PET, 0);
                Out sold = new Out();       // to the owner: its pets with their listings (the pet gone), then its money
                sold.writeByte(4);
                sold.writeByte(1);
                pets(sold, owner, true, false);
                paid(owner, sold);
                soldOut(owner);
                Out m = new Out();
                m.writeInt(ch.gold);
                m.writeInt(ch.copper);
                recs.add(new Rec(16773, 0, 0, m.bytes()));
                recs.add(new Rec(16826, 0, 0, petStallPage(ch, owner)));
                break;
            }
            case 16810: { // ask for a trade: i32 the other's char id -> on the error stream, GameSync.readHeaderAndInfo: the trade's two ids, gold, copper, no bag slot
                Char to = charById(c.i32());
                if (to == null || to == ch || !online(to) || to.partner != null) {
                    recs.add(refuse(c, 16, NO_TRADE));
                    return true;
                }
                endTrade(ch);
                ch.partner = to;
                to.partner = ch;
                tradeHead(o, ch, ch, to);
                recs.add(new Rec(-c.type, 0, c.seq, o.bytes()));
                Out ask = new Out();        // the same to the one asked, off the error stream, with the asker's name: dialog 273
                tradeHead(ask, to, ch, to);
                ask.str(ch.name);
                to.heard.add(new Rec(16810, 0, 0, ask.bytes()));
                return true;
            }
            case 16812: { // trade state: u8 1 accept, 4 cancel, 6 confirm; i32 i32 the trade -> to both GameSync.readStates (16811): u8 own state, u8 the other's
                int state = c.u8();
                Char to = ch.partner;
                if (to == null) {
                    recs.add(refuse(c, 20, NO_TRADE));
                    return true;
                }
                if (state == 4) {           // the other side sees dialog 284; the goods stay where they were
                    to.heard.add(new Rec(16811, 0, 0, new byte[]{(byte) to.tradeState, 4}));
                    endTrade(ch);
                    break;
                }
                if (state == 6 && (ch.offer == null || to.offer == null)) {
                    recs.add(refuse(c, 22, NO_OFFER));
                    return true;
                }
                if (state == 6 && to.tradeState == 6) {
                    int[][] mine = offered(ch), theirs = offered(to);
                    if (freeAfter(ch) < theirs.length || freeAfter(to) < mine.length
                            || ch.offerGold > ch.gold || to.offerGold > to.gold || ch.offerCopper > ch.copper || to.offerCopper > to.copper) {
                        recs.add(refuse(c, 19, BAG_FULL));
                        return true;
                    }
                    List<Integer> myChanged = take(ch), theirChanged = take(to);
                    myChanged.addAll(give(ch, theirs));
                    theirChanged.addAll(give(to, mine));
                    ch.gold += to.offerGold - ch.offerGold;
                    to.gold += ch.offerGold - to.offerGold;
                    ch.copper += to.offerCopper - ch.offerCopper;
                    to.copper += ch.offerCopper - to.offerCopper;
                    recs.add(new Rec(16811, 0, 0, tradeDone(ch, myChanged)));
                    to.heard.add(new Rec(16811, 0, 0, tradeDone(to, theirChanged)));
                    endTrade(ch);
                    break;
                }
                ch.tradeState = state;
                if (state == 1) {           // accepted: both sides go to the offer page (CMP 53), once back on the map (its next request)
                    to.tradeState = 1;
                    ch.heard.add(new Rec(16811, 0, 0, new byte[]{1, 1}));
                }
                to.heard.add(new Rec(16811, 0, 0, new byte[]{(byte) to.tradeState, (byte) state}));
                break;
            }
            case 16813: { // the offer: i32 i32 the trade; u8 n; n counts by bag slot; i32 gold; i32 copper -> GameSync.readPages: on the error stream to the offerer, off it to the other
                c.i32();
                c.i32();
                byte[] counts = new byte[c.u8()];
                c.in.get(counts);
                int gold = c.i32(), copper = c.i32();
                Char to = ch.partner;
                if (to == null) {
                    recs.add(refuse(c, 20, NO_TRADE));
                    return true;
                }
                if (gold < 0 || copper < 0 || gold > ch.gold || copper > ch.copper) {
                    recs.add(refuse(c, 21, FEW_GOLD));
                    return true;
                }
                for (int k = 0; k < counts.length; k++) {
                    int[] p = k < BAG_SIZE ? ch.bag[k] : null;
                    if (counts[k] != 0 && (p == null || counts[k] < 0 || p[0] < 0 && counts[k] > p[1])) {
                        recs.add(refuse(c, 16, CANNOT_SELL));
                        return true;
                    }
                }
                ch.offer = counts;
                ch.offerGold = gold;
                ch.offerCopper = copper;
                o.writeInt(gold);
                o.writeInt(copper);
                pieces(o, offered(ch), false);
                recs.add(new Rec(-c.type, 0, c.seq, o.bytes()));
                to.heard.add(new Rec(16813, 0, 0, o.bytes()));
                return true;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /** GameSync.readHeaderAndInfo's fields for who: the trade (asker's id, asked one's id), who's gold and copper, no bag slot changed. */
    static void tradeHead(Out o, Char who, Char from, Char to) throws IOException {
        o.writeInt(from.id);
        o.writeInt(to.id);
        o.writeInt(who.gold);
        o.writeInt(who.copper);
        o.writeByte(0);
    }

    /** Ends ch's trade for both sides; nothing moves. */
    static void endTrade(Char ch) {
        for (Char t : new Char[]{ch, ch.partner}) {
            if (t != null) {
                t.partner = null;
                t.tradeState = 0;
                t.offer = null;
            }
        }
    }

    /** The pieces ch offers, in bag order: a stack's marked count, else the whole piece. */
    static int[][] offered(Char ch) {
        List<int[]> l = new ArrayList<>();
        for (int k = 0; ch.offer != null && k < ch.offer.length; k++) {
            int[] p = ch.bag[k];
            if (ch.offer[k] != 0 && p != null) {
                l.add(p[0] < 0 ? new int[]{p[0], ch.offer[k], p[2]} : p);
            }
        }
        return l.toArray(new int[0][]);
    }

    /** The bag slots free once ch's offer is out: the empty ones and those of whole pieces offered. */
    static int freeAfter(Char ch) {
        int n = 0;
        for (int k = 0; k < BAG_SIZE; k++) {
            int[] p = ch.bag[k];
            int marked = ch.offer != null && k < ch.offer.length ? ch.offer[k] : 0;
            n += p == null || marked != 0 && (p[0] >= 0 || marked >= p[1]) ? 1 : 0;
        }
        return n;
    }

    /** Takes ch's offer out of its bag; the slots changed. */
    static List<Integer> take(Char ch) {
        List<Integer> changed = new ArrayList<>();
        for (int k = 0; k < ch.offer.length; k++) {
            int[] p = ch.bag[k];
            if (ch.offer[k] != 0 && p != null) {
                ch.bag[k] = p[0] < 0 && ch.offer[k] < p[1] ? new int[]{p[0], p[1] - ch.offer[k], p[2]} : null;
                changed.add(k);
            }
        }
        return changed;
    }

    /** Puts the pieces into ch's free slots; the slots changed. */
    static List<Integer> give(Char ch, int[][] pieces) {
        List<Integer> changed = new ArrayList<>();
        for (int k = 0, n = 0; k < BAG_SIZE && n < pieces.length; k++) {
            if (ch.bag[k] == null) {
                ch.bag[k] = pieces[n++];
                changed.add(k);
            }
        }
        return changed;
    }

    /** GameSync.readStates once both confirmed: u8 6, u8 6; gold; copper; the bag slots changed. */
    static byte[] tradeDone(Char ch, List<Integer> changed) throws IOException {
        Out o = new Out();
        o.writeByte(6);
        o.writeByte(6);
        o.writeInt(ch.gold);
        o.writeInt(ch.copper);
        slotsChanged(o, ch, changed.stream().distinct().mapToInt(Integer::intValue).toArray());
        return o.bytes();
    }

    static final String NO_TRADE = "\u5bf9\u65b9\u4e0d\u80fd\u4ea4\u6613";             // the other side cannot trade
    static final String NO_OFFER = "\u53cc\u65b9\u8fd8\u672a\u63d0\u4ea4";             // both sides have not submitted yet
    static final String STALL_GONE = "\u644a\u4f4d\u5df2\u5173\u95ed";             // the stall is closed
    static final String BOUGHT = "\u4e70\u4e86\u4f60\u6446\u644a\u7684\u7269\u54c1"; // bought from your stall
    static final String NOTHING_LISTED = "\u8bf7\u5148\u4e0a\u67b6\u7269\u54c1";  // put something on sale first
    static final String STALL_OPEN = "\u6446\u644a\u5f00\u59cb";                 // the stall is open
    static final String NO_PETS = "\u6ca1\u6709\u5ba0\u7269";                      // no pets
    static final String STALL_CLOSED = "\u6536\u644a";                             // the stall is closed
    static final String BOUGHT_PET = "\u4e70\u4e86\u4f60\u6446\u644a\u7684\u5ba0\u7269"; // bought a pet from your stall
    static final String PETS_FULL = "\u5ba0\u7269\u680f\u5df2\u6ee1";          // no free pet slot

    /** GameSync.readPieceUpdate's bag page after its kind and pets bytes: the bag, then each slot's listing as an Inventory codec row (i64 unit price << 7 | currency << 4; u8 count). */
    static void stallRows(Out u, Char ch) throws IOException {
        pieces(u, ch.bag, false);
        for (int[] l : ch.stall) {
            u.writeLong(l == null ? 0 : ((long) l[2] << 7) + (l[1] << 4));
            u.writeByte(l == null ? 0 : l[0]);
        }
    }

    /** To a stall's owner after a sale: its page (16679: the bag's or the pets', with their listings), then its money (kind 3). */
    static void paid(Char owner, Out page) throws IOException {
        owner.heard.add(new Rec(16679, 0, 0, page.bytes()));
        Out paid = new Out();
        paid.writeByte(3);
        paid.writeByte(0);
        paid.writeInt(owner.gold);
        paid.writeInt(owner.copper);
        owner.heard.add(new Rec(16679, 0, 0, paid.bytes()));
    }

    /** After a sale: a stall with nothing left on sale closes (16679 kind 2 to its owner: the marker goes). */
    static void soldOut(Char owner) {
        for (int[] l : owner.stall) {
            if (l != null) {
                return;
            }
        }
        if (!petsOnSale(owner)) {
            owner.stallOpen = false;
            owner.heard.add(new Rec(16679, 0, 0, new byte[]{2, 0}));
        }
    }

    /** Whether the owner has a pet on sale: its stall is then a pet stall. */
    static boolean petsOnSale(Char owner) {
        for (Pet p : owner.pets) {
            if (p != null && p.price > 0) {
                return true;
            }
        }
        return false;
    }

    /** CharacterMenuPanel.readItemBlock, code 10: no special goods, the bag; the visitor's money; the owner; the rows of its listings; no bag slot changed. */
    static byte[] stallPage(Char ch, Char owner) throws IOException {
        Out page = new Out();
        page.writeByte(10);
        page.writeByte(-1);
        page.writeByte(0);
        money(page, ch);
        page.writeInt(owner.id);
        List<Integer> slots = new ArrayList<>();
        for (int k = 0; k < BAG_SIZE; k++) {
            if (owner.stall[k] != null) {
                slots.add(k);
            }
        }
        page.writeShort(slots.size());
        for (int k : slots) {       // shopTable row: i64 unit price << 7 | currency << 4; u8 owner's slot; i16 item; u8 count; 3 x u8, 2 x i32 0
            int[] l = owner.stall[k];
            page.writeLong(((long) l[2] << 7) + (l[1] << 4));
            page.writeByte(k);
            page.writeShort(owner.bag[k][0]);
            page.writeByte(owner.bag[k][0] < 0 ? l[0] : owner.bag[k][1]);
            page.write(new byte[11]);
        }
        page.writeByte(0);
        return page.bytes();
    }

    /**
     * CharacterMenuPanel.readItemBlock, code 4: no special goods; the visitor's money; the owner;
     * no rows; GameSync.readPieces with prices: the owner's pets on sale, each slot's gold and copper.
     */
    static byte[] petStallPage(Char ch, Char owner) throws IOException {
        Out page = new Out();
        page.writeByte(4);
        page.writeByte(-1);
        page.writeByte(0);
        money(page, ch);
        page.writeInt(owner.id);
        page.writeShort(0);
        pets(page, owner, true, true);
        return page.bytes();
    }

    /** A lot of the auction: its seller (null: the stand-in's own), item {id, packed, flags}, prices in its currency (0 gold, 1 copper), the best bid and its bidder. */
    static final class Lot {
        int id, start, buyout, currency, hours, bid;
        Char seller, bidder;
        String sellerName;
        int[] item;
    }

    static List<Lot> lots;
    static int nextLot = 1;
    /** Rows of the auction list a page holds. */
    static final int LOT_PAGE = 8;
    static final String AUCTIONEER = "\u62cd\u5356\u884c";               // the auction house
    static final String CANNOT_SELL = "\u4e0d\u80fd\u62cd\u5356";               // cannot be put up
    static final String BAD_PRICE = "\u4ef7\u683c\u4e0d\u5bf9";                 // wrong price
    static final String NO_LOT = "\u7269\u54c1\u5df2\u4e0b\u67b6";             // the lot is gone
    static final String YOUR_LOT = "\u4e0d\u80fd\u7ade\u62cd\u81ea\u5df1\u7684\u7269\u54c1"; // cannot bid on one's own lot
    static final String NOT_YOUR_LOT = "\u4e0d\u662f\u4f60\u7684\u7269\u54c1"; // not your lot
    static final String BID_LOW = "\u51fa\u4ef7\u4f4e\u4e8e\u5f53\u524d\u4ef7"; // the bid is below the current price
    static final String SOLD = "\u7684\u7269\u54c1\u5df2\u552e\u51fa";        // ('s lot) has been sold

    /** The auction's lots; the first use puts up the stand-in's own two: an iron sword in gold and three medicines in copper. */
    static List<Lot> lots() {
        if (lots == null) {
            lots = new ArrayList<>();
            int[][] first = {{IRON_SWORD, 1, 1, 50, 200, 0}, {MEDICINE, 3, 0, 10, 0, 1}};
            for (int[] f : first) {
                Lot l = new Lot();
                l.id = nextLot++;
                l.sellerName = AUCTIONEER;
                l.item = new int[]{f[0], f[1], f[2]};
                l.start = f[3];
                l.buyout = f[4];
                l.currency = f[5];
                l.hours = 48;
                lots.add(l);
            }
        }
        return lots;
    }

    /**
     * The search filter (CharacterMenuPanel.drawSelectionMenu): bits 0-3 the category (1 weapons, 2-8
     * the other equipment, 9 items), 4-7 the weapon type, 8-11 the quality (普通 1 .. 逆天 6: a piece's
     * Piece.getKind + 1; items have none), 12-15 the level band, each 0 for any; the keyword is part of
     * the item's name. The stand-in's equipment is all swords of level 1.
     */
    static boolean lotMatches(Lot l, int mask, String word) {
        int id = l.item[0], kind = mask & 15, quality = mask >> 8 & 15;
        boolean sort = kind == 0 || (kind == 9 ? id < 0 : id > 0 && (kind == 1) == ((id & 15) == 8));
        sort &= (mask >> 4 & 15) <= 1 && (mask >> 12 & 15) <= 1;
        sort &= quality == 0 || id > 0 && quality == (l.item[1] & 7) + 1;
        return sort && itemName(id).contains(word);
    }

    /** The name the game tables (4, 6) give an item. */
    static String itemName(int id) {
        return id == WOOD_SWORD ? "\u6728\u5251" : id == IRON_SWORD ? "\u94c1\u5251" : id == PONY ? "\u5c0f\u9a6c"
                : id == AMULET ? "\u62a4\u8eab\u7b26" : id == MEDICINE ? "\u5c0f\u7ea2\u836f" : "\u6539\u540d\u5361";
    }

    /** CharacterMenuPanel.auctionTable row: i32 id; i32 starting price; i32 best bid; i32 buyout; u8 currency; u8 hours; str seller. */
    static void lotRow(Out o, Lot l) throws IOException {
        o.writeInt(l.id);
        o.writeInt(l.start);
        o.writeInt(l.bid);
        o.writeInt(l.buyout);
        o.writeByte(l.currency);
        o.writeByte(l.hours);
        o.str(l.sellerName);
    }

    /** Adds amount (a charge when negative) to ch's money of that currency: 0 gold, else copper. */
    static void credit(Char ch, int currency, int amount) {
        if (currency == 0) {
            ch.gold += amount;
        } else {
            ch.copper += amount;
        }
    }

    /** Inventory.readSlotFlags: u8 n; n x {u8 slot; the piece}. */
    static void slotsChanged(Out o, Char ch, int... slots) throws IOException {
        o.writeByte(slots.length);
        for (int k : slots) {
            o.writeByte(k);
            piece(o, ch.bag[k], false);
        }
    }

    /** Guild and the other social pages. Answers c and returns true when it is one of this area's requests. */
    static boolean guildJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char me = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16768: { // create a guild: str name -> GameSync.handleNameMessage: no bag slot changed; str text; then its rank (16669)
                String name = c.str().trim();
                if (me.guild != null) {
                    recs.add(refuse(c, 16, IN_GUILD));
                } else if (name.isEmpty()) {
                    recs.add(refuse(c, 17, NO_GUILD_NAME));
                } else if (guilds.containsKey(name)) {
                    recs.add(refuse(c, 18, GUILD_TAKEN));
                } else {
                    Guild g = new Guild(name);
                    guilds.put(name, g);
                    join(me, g, 30);
                    o.writeByte(0);
                    o.str(name);
                    recs.add(reply(c, o));
                    recs.add(new Rec(16669, 0, 0, guildRank(me)));
                }
                return true;
            }
            case 16769: // disband the character's guild (its leader only) -> str text; then each member's rank 0 (16670)
                if (me.guild == null || me.rank != 30) {
                    recs.add(refuse(c, 16, me.guild == null ? NO_GUILD : NOT_GUILD_LEADER));
                    return true;
                }
                guilds.remove(me.guild.name);
                o.str(me.guild.name + DISBANDED);
                recs.add(reply(c, o));
                for (Char m : new ArrayList<>(me.guild.members)) {
                    m.guild = null;
                    m.rank = 0;
                    (m == me ? recs : m.heard).add(new Rec(16670, 0, 0, new byte[2]));    // 0: the rank; 0 none
                }
                return true;
            case 16776: // the guild page -> i16 n; n x member row; str guild name; u8 the character's rank; i32 its contribution
                if (me.guild == null) {
                    recs.add(refuse(c, 16, NO_GUILD));
                    return true;
                }
                o.writeShort(me.guild.members.size());
                for (Char m : me.guild.members) {   // CharacterMenuPanel.memberTable
                    o.writeInt(m.id);
                    o.writeByte(m.gender);
                    o.writeByte(m.race);
                    o.writeByte(0);             // class
                    o.writeByte(0);
                    o.writeByte(m.level);
                    o.writeByte(m.rank);
                    o.str(m.name);
                    o.writeShort(online(m) ? m.map : 0);
                    o.writeInt(0);
                    o.writeInt(0);
                }
                o.str(me.guild.name);
                o.writeByte(me.rank);
                o.writeInt(0);
                break;
            case 16770: { // invite into the character's guild: i32 id -> on the error stream: str text; to the one asked, 16770 (GameSync.handleFriendMsg): i32 inviter; str name; str guild: dialog 76
                Char to = charById(c.i32());
                if (me.guild == null) {
                    recs.add(refuse(c, 16, NO_GUILD));
                } else if (to == null || to == me || !online(to)) {
                    recs.add(refuse(c, 17, NOT_ONLINE));
                } else if (to.guild != null) {
                    recs.add(refuse(c, 18, OTHER_IN_GUILD));
                } else {
                    to.guildInvite = me.id;
                    Out ask = new Out();
                    ask.writeInt(me.id);
                    ask.str(me.name).str(me.guild.name);
                    to.heard.add(new Rec(16770, 0, 0, ask.bytes()));
                    o.str(INVITED);
                    recs.add(new Rec(-c.type, 0, c.seq, o.bytes()));
                }
                return true;
            }
            case 16771: { // answer an invitation: i32 inviter; u8 1 accept -> GameSync.readResultMsg: i32 inviter; str text, then its rank (16669); refused: on the error stream, i32 gold; i32 copper
                Char from = charById(c.i32());
                boolean yes = c.u8() == 1;
                if (from == null || me.guildInvite != from.id || from.guild == null || !guilds.containsValue(from.guild)) {
                    recs.add(refuse(c, 16, NO_INVITE));
                    return true;
                }
                me.guildInvite = 0;
                if (!yes) {
                    o.writeInt(me.gold);
                    o.writeInt(me.copper);
                    recs.add(new Rec(-c.type, 0, c.seq, o.bytes()));
                    return true;
                }
                if (me.guild != null) {
                    recs.add(refuse(c, 17, IN_GUILD));
                    return true;
                }
                join(me, from.guild, 6);
                news(me.guild, me.name + JOINED);
                o.writeInt(from.id);
                o.str(me.name + JOINED + me.guild.name);
                recs.add(reply(c, o));
                recs.add(new Rec(16669, 0, 0, guildRank(me)));
                return true;
            }
            case 16774: { // a member's rank: i32 id; i16 action (0 kick, 3 mute, 6 to 30 the rank); str name -> CharacterMenuPanel.handleReply: i32 id; u8 rank; for 30 u8 the character's own
                Char t = charById(c.i32());
                int action = c.i16();
                if (me.guild == null || t == null || t.guild != me.guild || t == me) {
                    recs.add(refuse(c, 16, me.guild == null ? NO_GUILD : NOT_MEMBER));
                    return true;
                }
                if (action == 0 ? me.rank != 30 : action == 30 ? me.rank != 30 : me.rank < 20 || t.rank >= me.rank || action > me.rank) {
                    recs.add(refuse(c, 17, NO_RIGHT));
                    return true;
                }
                o.writeInt(t.id);
                if (action == 0) {          // kicked: out of the guild, its rank 0
                    me.guild.members.remove(t);
                    t.guild = null;
                    t.rank = 0;
                    news(me.guild, t.name + KICKED);
                } else {
                    t.rank = action;
                    news(me.guild, t.name + RANKED + action);
                }
                o.writeByte(t.rank);
                if (action == 30) {         // the leader hands over and becomes vice leader
                    me.rank = 25;
                    o.writeByte(me.rank);
                    recs.add(reply(c, o));
                    recs.add(new Rec(16669, 0, 0, guildRank(me)));
                } else {
                    recs.add(reply(c, o));
                }
                t.heard.add(new Rec(16669, 0, 0, guildRank(t)));
                return true;
            }
            case 16775: // leave the guild (not its leader) -> str text; then its rank 0 (16669)
                if (me.guild == null || me.rank == 30) {
                    recs.add(refuse(c, 16, me.guild == null ? NO_GUILD : LEADER_STAYS));
                    return true;
                }
                me.guild.members.remove(me);
                news(me.guild, me.name + LEFT);
                o.str(me.name + LEFT + me.guild.name);
                me.guild = null;
                me.rank = 0;
                recs.add(reply(c, o));
                recs.add(new Rec(16669, 0, 0, guildRank(me)));
                return true;
            case 16780: { // the guild's messages: i16 page; u8 per page -> CharacterMenuPanel.readMessageList: u16 page; u8 n; n x {i16 year; u8 month, day, hour, minute; str text}, the newest first
                int page = c.i16(), per = c.u8();
                if (me.guild == null) {
                    recs.add(refuse(c, 16, NO_GUILD));
                    return true;
                }
                List<Object[]> news = me.guild.news;
                if (page < 0 || page > 0 && page * per >= news.size()) {
                    recs.add(refuse(c, 17, NO_MORE_NEWS));
                    return true;
                }
                int n = Math.max(0, Math.min(per, news.size() - page * per));
                o.writeShort(page);
                o.writeByte(n);
                for (int k = 0; k < n; k++) {
                    Object[] m = news.get(news.size() - 1 - page * per - k);
                    java.time.LocalDateTime at = (java.time.LocalDateTime) m[0];
                    o.writeShort(at.getYear());
                    o.writeByte(at.getMonthValue());
                    o.writeByte(at.getDayOfMonth());
                    o.writeByte(at.getHour());
                    o.writeByte(at.getMinute());
                    o.str((String) m[1]);
                }
                break;
            }
            case 16779: // the guild's information -> GameSync.readGuildInfo: i16 members; i32 funds; i32 construction; i16 member cap; u8 level; u8 n; n x u8 building
                if (me.guild == null) {
                    recs.add(refuse(c, 16, NO_GUILD));
                    return true;
                }
                o.writeShort(me.guild.members.size());
                o.writeInt(me.guild.funds);
                o.writeInt(me.guild.construction);
                o.writeShort(GUILD_CAP);
                o.writeByte(1);
                o.writeByte(me.guild.buildings.size());
                for (int b : me.guild.buildings) {
                    o.writeByte(b);
                }
                break;
            case 16773: { // donate: u8; i32 gold; i32 copper (10000 a gold) -> CharacterMenuPanel.readMoney: i32 gold; i32 copper
                c.u8();
                int gold = c.i32(), copper = c.i32();
                if (me.guild == null) {
                    recs.add(refuse(c, 16, NO_GUILD));
                } else if (gold < 0 || copper < 0 || gold + copper == 0 || gold > me.gold || copper > me.copper) {
                    recs.add(refuse(c, 21, NOT_ENOUGH_MONEY));
                } else {
                    me.gold -= gold;
                    me.copper -= copper;
                    me.guild.funds += gold + copper / 10000;
                    me.guild.construction += gold + copper / 10000;
                    news(me.guild, me.name + DONATED + (gold + copper / 10000));
                    o.writeInt(me.gold);
                    o.writeInt(me.copper);
                    recs.add(reply(c, o));
                }
                return true;
            }
            case 16827: { // build: i16 NPC + 100 x option; i32 building; i16 1; u8 -> GameSync.readTaskSlots, code 12: i32; i32 funds; i32 construction
                if (npcFunction(c.i16()) != 12) {
                    return false;
                }
                int b = c.i32();
                int[] row = null;
                for (int[] r : BUILDINGS) {
                    row = r[0] == b ? r : row;
                }
                if (me.guild == null || me.rank != 30) {
                    recs.add(refuse(c, 16, me.guild == null ? NO_GUILD : NO_RIGHT));
                } else if (row == null || me.guild.buildings.contains(b)) {
                    recs.add(refuse(c, 17, NO_BUILDING));
                } else if (me.guild.funds < row[1] || me.guild.construction < row[2]) {
                    recs.add(refuse(c, 18, FEW_FUNDS));
                } else {
                    me.guild.funds -= row[1];
                    me.guild.buildings.add(b);
                    news(me.guild, me.name + BUILT + b);
                    o.writeInt(0);
                    o.writeInt(me.guild.funds);
                    o.writeInt(me.guild.construction);
                    recs.add(reply(c, o));
                }
                return true;
            }
            case 16684: { // master and apprentices -> CharacterMenuPanel.readFriendList: i16 n; n x friend row, relation bits 1 apprentice, 2 master
                List<Integer> related = new ArrayList<>(me.apprentices);
                if (me.master != 0) {
                    related.add(0, me.master);
                }
                o.writeShort(related.size());
                for (int id : related) {
                    friendRow(o, charById(id), id == me.master ? 2 : 1);
                }
                break;
            }
            case 16683: { // dismiss: i32 id -> i32 id (CharacterMenuPanel.readRemoveEntry)
                int id = c.i32();
                Char other = charById(id);
                if (other == null || me.master != id && !me.apprentices.contains(id)) {
                    recs.add(refuse(c, 16, NOT_RELATED));
                    return true;
                }
                (me.master == id ? other.apprentices : me.apprentices).remove((Integer) (me.master == id ? me.id : id));
                if (me.master == id) {
                    me.master = 0;
                } else {
                    other.master = 0;
                }
                o.writeInt(id);
                Out gone = new Out();               // the other's table drops the relation too, and it is told (readNoticeMsg kind 2: dialog 432)
                gone.writeInt(me.id);
                other.heard.add(new Rec(16683, 0, 0, gone.bytes()));
                Out told = new Out();
                told.writeByte(1);
                told.writeByte(2);
                told.str(me.name + RELATION_ENDED);
                other.heard.add(new Rec(16686, 0, 0, told.bytes()));
                break;
            }
            case 16681: { // view a character: i32 id; i32 mask -> CharacterMenuPanel.readEquipLayout: str name; str; i32 mask; its blocks (i16s); 0x10000000 the equipment
                Char t = charById(c.i32());
                int mask = c.i32();
                if (t == null) {
                    recs.add(refuse(c, 16, NO_SUCH_CHAR));
                    return true;
                }
                o.str(t.name).str("");
                o.writeInt(mask);
                if ((mask & 0x1) != 0) {        // the eight stats
                    for (int k = 0; k < 8; k++) {
                        o.writeShort(t.stats[k]);
                    }
                }
                if ((mask & 0x8) != 0) {        // -, level, -
                    o.writeShort(0);
                    o.writeShort(t.level);
                    o.writeShort(0);
                }
                if ((mask & 0x2) != 0) {        // the derived values (the most health and mana first), then health and mana: health's block turned round
                    Out h = new Out();
                    health(h, t);
                    byte[] b = h.bytes();
                    o.write(b, 4, b.length - 4);
                    o.write(b, 0, 4);
                }
                if ((mask & 0x40) != 0) {
                    o.writeShort(0);
                }
                if ((mask & 0x80) != 0) {       // sex, race, class, six more
                    o.writeShort(t.gender);
                    o.writeShort(t.race);
                    o.write(new byte[14]);
                }
                if ((mask & 0x100) != 0) {
                    o.write(new byte[6]);
                }
                if ((mask & 0x200) != 0) {      // the map, 0 offline
                    o.writeShort(online(t) ? t.map : 0);
                }
                if ((mask & 0x10000000) != 0) {
                    pieces(o, t.equip, false);
                }
                break;
            }
            case 16863: { // the players on the map (asked for when 31 or more are in view) -> CharacterMenuPanel.topRankReceived: i16 n; n x {i32 id; str name; u8 race; u8; u8 level; u8 team role; u8 flags}
                List<Char> near = new ArrayList<>();
                for (Char ch : charsByName.values()) {
                    if (ch != me && ch.map == me.map && online(ch)) {
                        near.add(ch);
                    }
                }
                o.writeShort(near.size());
                for (Char ch : near) {
                    o.writeInt(ch.id);
                    o.str(ch.name);
                    o.writeByte(ch.race);
                    o.writeByte(0);
                    o.writeByte(ch.level);
                    o.writeByte(ch.team == null ? -1 : ch.team.members.get(0) == ch ? 0 : 1);   // Pet.status: its team role
                    o.writeByte(ch.stallOpen ? 2 : 0);  // Pet.flags: 2 its stall is open
                }
                break;
            }
            case 16677: { // ranking: u8 board; u8 '0' all, 'r' a race, 'j' a class; u8 which -> u8 n; n x {i32 id; str name; i32 value; i32 second}
                int board = c.u8(), kind = c.u8(), which = c.u8();
                List<Object[]> ranked = new ArrayList<>();      // {id, name, value << 16 | second}
                for (Guild g : board == 3 ? guilds.values() : List.<Guild>of()) {  // the guild board: its members' levels (a guild has no id)
                    long power = 0;
                    for (Char m : g.members) {
                        power += m.level;
                    }
                    ranked.add(new Object[]{0, g.name, power << 16});
                }
                for (Char ch : charsByName.values()) {
                    if (board != 3 && (kind == 'r' ? ch.race == which : kind != 'j')) {    // the stand-in's characters have no class
                        for (Pet p : board == 6 ? ch.pets : new Pet[0]) {   // the pet board: the sum of a pet's stats, by its owner's id
                            if (p != null) {
                                ranked.add(new Object[]{ch.id, p.name, (long) java.util.stream.IntStream.of(PET_GROWTH).sum() * (p.level + 3) << 16});
                            }
                        }
                        if (board != 6) {
                            ranked.add(new Object[]{ch.id, ch.name, rankValue(ch, board)});
                        }
                    }
                }
                ranked.sort((a, b) -> {         // the second column (the level board's level) first, then the value
                    long x = (Long) a[2], y = (Long) b[2];
                    return x % 65536 != y % 65536 ? Long.compare(y % 65536, x % 65536) : Long.compare(y, x);
                });
                o.writeByte(Math.min(10, ranked.size()));
                for (Object[] r : ranked.subList(0, Math.min(10, ranked.size()))) {
                    o.writeInt((Integer) r[0]);
                    o.str((String) r[1]);
                    o.writeInt((int) ((Long) r[2] >> 16));
                    o.writeInt((int) ((Long) r[2] & 0xffff));
                }
                break;
            }
            case 16696: // activities -> u8 n; n x {u8 action; i32 value; str name}; i16 -1 (none chosen)
                o.writeByte(ACTIVITIES.length);
                for (int k = 0; k < ACTIVITIES.length; k++) {
                    o.writeByte(2);         // action 2: its event page (16697)
                    o.writeInt(k);
                    o.str(ACTIVITIES[k][0]);
                }
                o.writeShort(-1);
                break;
            case 16697: { // an activity's event: u8 action; i32 value -> its page (eventPage)
                c.u8();
                int k = c.i32();
                if (k < 0 || k >= ACTIVITIES.length) {
                    recs.add(refuse(c, 16, NO_ACTIVITY));
                    return true;
                }
                eventPage(o, me, k);
                break;
            }
            case 16695: { // the sign-in sent from its page (CharacterMenuPanel.buildSaveData): i32 value; u8 event type; u8 form; no fields -> its page again, then str the notice (dialog 0)
                int k = c.i32();
                if (k < 0 || k >= ACTIVITIES.length || java.time.LocalDate.now().equals(me.signedIn)) {
                    recs.add(refuse(c, 16, k < 0 || k >= ACTIVITIES.length ? NO_ACTIVITY : SIGNED_TODAY));
                    return true;
                }
                me.signedIn = java.time.LocalDate.now();
                eventPage(o, me, k);
                o.str(SIGNED_IN);
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /**
     * Masters and apprentices (taking one, the answer), the matchmaker's wedding and divorce. Answers c
     * and returns true when it is one of this area's requests.
     */
    static boolean relationJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char me = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16687: { // take an apprentice: i32 id -> it hears 16687 (GameSync.readRewardMsg: i32 master; u8; str text: dialog 394); the reply on the error stream (no box)
                Char t = charById(c.i32());
                if (me.level < MASTER_LEVEL) {
                    recs.add(refuse(c, 16, MASTER_LOW));
                } else if (t == null || t == me || !online(t)) {
                    recs.add(refuse(c, 17, OFFLINE));
                } else if (t.master != 0 || me.master == t.id) {
                    recs.add(refuse(c, 18, HAS_MASTER));
                } else {
                    t.askedBy = me.id;
                    Out m = new Out();
                    m.writeInt(me.id);
                    m.writeByte(0);
                    m.str(me.name + TAKES_APPRENTICE);
                    t.heard.add(new Rec(16687, 0, 0, m.bytes()));
                    recs.add(new Rec(-c.type, 0, c.seq, o.bytes()));
                }
                return true;
            }
            case 16686: { // the answer: i32 the master; u8 1 yes -> GameSync.readNoticeMsg: u8 0 no text; u8 kind (1 taken, 0 refused)
                Char m = charById(c.i32());
                boolean yes = c.u8() == 1;
                if (m == null || me.askedBy != m.id) {
                    recs.add(refuse(c, 16, NOT_ASKED));
                    return true;
                }
                me.askedBy = 0;
                if (yes && me.master == 0) {
                    me.master = m.id;
                    m.apprentices.add(me.id);
                }
                o.writeByte(0);
                o.writeByte(me.master == m.id ? 1 : 0);
                break;
            }
            case 16788: { // the matchmaker: the wedding (u8 0 luxury, 1 standard, 2 simple) or, for a married character, the divorce (u8 0 forced, 1 agreed), one request for both -> GameSync.readTextMsg: i32 the other; str text (dialog 346), the other hears it too
                int option = c.u8();
                Char other = me.spouse != 0 ? charById(me.spouse)
                        : me.team == null || me.team.members.size() != 2 ? null : me.team.members.get(me.team.members.get(0) == me ? 1 : 0);
                if (other == null || me.spouse == 0 && option > 2) {
                    recs.add(refuse(c, 16, WEDDING_TEAM));
                    return true;
                }
                if (me.spouse == 0 && other.spouse != 0) {
                    recs.add(refuse(c, 17, MARRIED));
                    return true;
                }
                if (me.spouse != 0 && option == 1 && (me.team == null || !me.team.members.contains(other))) {
                    recs.add(refuse(c, 18, AGREED_TOGETHER));
                    return true;
                }
                String text = me.spouse != 0 ? me.name + "\u4e0e" + other.name + DIVORCED
                        : me.name + "\u4e0e" + other.name + WEDDINGS[option];     // (me) and (other) ...
                me.spouse = me.spouse != 0 ? 0 : other.id;
                other.spouse = me.spouse == 0 ? 0 : me.id;
                o.writeInt(other.id);
                o.str(text);
                Out t = new Out();
                t.writeInt(me.id);
                t.str(text);
                other.heard.add(new Rec(16788, 0, 0, t.bytes()));
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
    }

    /** The level from which a character may take apprentices (ChatScreen.drawPopupMenu offers 收为弟子 from it). */
    static final int MASTER_LEVEL = 45;

    static {    // a character the stand-in keeps at that level (account elder, password elder): its new ones start at 1 and nothing here raises them
        newChar(newAccount("elder", "elder"), "Elder", 0, 0, 0, 0).level = MASTER_LEVEL;
    }

    // Relation texts.
    static final String MASTER_LOW = "\u7b49\u7ea745\u7ea7\u624d\u80fd\u6536\u5f92";   // level 45 to take apprentices
    static final String HAS_MASTER = "\u5bf9\u65b9\u5df2\u6709\u5e08\u5085";             // the other has a master
    static final String TAKES_APPRENTICE = "\u60f3\u6536\u4f60\u4e3a\u5f92";             // (name) wants you as apprentice
    static final String NOT_ASKED = "\u6ca1\u6709\u6536\u5f92\u9080\u8bf7";             // no such invitation
    static final String RELATION_ENDED = "\u4e0e\u4f60\u89e3\u9664\u4e86\u5e08\u5f92\u5173\u7cfb"; // (name) ended your relation
    static final String WEDDING_TEAM = "\u8bf7\u4e24\u4eba\u7ec4\u961f\u524d\u6765\u7ed3\u5a5a"; // come as a team of two to marry
    static final String MARRIED = "\u5bf9\u65b9\u5df2\u7ecf\u7ed3\u5a5a";               // the other is married
    static final String AGREED_TOGETHER = "\u534f\u8bae\u79bb\u5a5a\u9700\u592b\u59bb\u7ec4\u961f"; // an agreed divorce needs the couple in a team
    static final String DIVORCED = "\u79bb\u5a5a\u4e86";                                   // divorced
    static final String[] WEDDINGS = {"\u4e3e\u884c\u4e86\u8c6a\u534e\u578b\u5a5a\u793c", // held a luxury wedding
        "\u4e3e\u884c\u4e86\u666e\u901a\u578b\u5a5a\u793c", "\u4e3e\u884c\u4e86\u7b80\u964b\u578b\u5a5a\u793c"}; // a standard, a simple one

    /** A guild of the stand-in: its name and members in the order they joined, its funds and construction, its messages {time, text} oldest first. */
    static final class Guild {
        final String name;
        final List<Char> members = new ArrayList<>();
        int funds, construction;
        final List<Object[]> news = new ArrayList<>();
        final List<Integer> buildings = new ArrayList<>();

        Guild(String name) {
            this.name = name;
        }
    }

    /** The spouse's row for the marriage page (16674 relation 4): none, or the spouse's id. */
    static List<Integer> spouse(Char ch) {
        return ch.spouse == 0 ? List.of() : List.of(ch.spouse);
    }

    /** The guilds by name. */
    static final Map<String, Guild> guilds = new HashMap<>();

    static void join(Char ch, Guild g, int rank) {
        ch.guild = g;
        ch.rank = rank;
        g.members.add(ch);
    }

    /** The buildings a guild may put up: building (CharacterMenuPanel.buildingNames), funds it costs, construction it needs. */
    static final int[][] BUILDINGS = {{0, 1, 1}, {1, 5, 5}};

    /** The function of an NPC's option (16826 target: 1000 + NPC + 100 x option), -1 for none. */
    static int npcFunction(int target) {
        int id = target % 100, option = target / 100 - 10;
        return id < 1 || id > NPCS.length || option < 0 || NPCS[id - 1].functions.length <= option ? -1 : NPCS[id - 1].functions[option];
    }

    /**
     * The guild buildings' page (16826, function 12 -> CharacterMenuPanel.readItemBlock): u8 12; u8 -1; u8 0; i32; i32 funds; i32
     * construction (GameSync.readLevelData, code 12); i32 NPC; i16 n; n x {i64 cost << 7 | construction << 35; u8; i16 building; u8}; str nickname.
     */
    static void buildingPage(Out o, Char ch, int id) throws IOException {
        o.writeByte(12);
        o.writeByte(-1);
        o.writeByte(0);
        o.writeInt(0);
        o.writeInt(ch.guild == null ? 0 : ch.guild.funds);
        o.writeInt(ch.guild == null ? 0 : ch.guild.construction);
        o.writeInt(id);
        o.writeShort(BUILDINGS.length);
        for (int k = 0; k < BUILDINGS.length; k++) {
            o.writeLong((long) BUILDINGS[k][1] << 7 | (long) BUILDINGS[k][2] << 35);
            o.writeByte(k);
            o.writeShort(BUILDINGS[k][0]);
            o.writeByte(1);
        }
        o.str("");
    }

    /** A message for the guild's message pages (16780). */
    static void news(Guild g, String text) {
        g.news.add(new Object[]{java.time.LocalDateTime.now(), text});
    }

    /** 16669 (GameSync.readLevelInfo): i16 rank; i32 contribution; i32; str guild name; i32 gold; i32. */
    static byte[] guildRank(Char ch) throws IOException {
        Out o = new Out();
        o.writeShort(ch.rank);
        o.writeInt(0);
        o.writeInt(0);
        o.str(ch.guild == null ? "" : ch.guild.name);
        o.writeInt(ch.gold);
        o.writeInt(0);
        return o.bytes();
    }

    // Guild texts.
    static final String IN_GUILD = "\u4f60\u5df2\u6709\u516c\u4f1a";             // you are in a guild already
    static final String NO_GUILD_NAME = "\u516c\u4f1a\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a"; // the guild name may not be empty
    static final String GUILD_TAKEN = "\u516c\u4f1a\u540d\u5b57\u5df2\u88ab\u4f7f\u7528"; // the guild name is taken
    static final String NO_GUILD = "\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u516c\u4f1a";  // you are in no guild
    static final String NOT_GUILD_LEADER = "\u53ea\u6709\u4f1a\u957f\u53ef\u4ee5\u89e3\u6563\u516c\u4f1a"; // only the leader may disband the guild
    static final String NOT_RELATED = "\u4e0d\u662f\u4f60\u7684\u5e08\u5085\u6216\u5b66\u5f92";  // not your master or apprentice
    static final String DISBANDED = "\u516c\u4f1a\u5df2\u89e3\u6563";           // (name) guild disbanded
    static final String NOT_ONLINE = "\u5bf9\u65b9\u4e0d\u5728\u7ebf";             // the other is not online
    static final String OTHER_IN_GUILD = "\u5bf9\u65b9\u5df2\u6709\u516c\u4f1a";     // the other is in a guild already
    static final String INVITED = "\u9080\u8bf7\u5df2\u53d1\u51fa";                // the invitation is sent
    static final String JOINED = "\u52a0\u5165\u4e86\u516c\u4f1a";                 // (name) joined the guild (name)
    static final String NOT_MEMBER = "\u5bf9\u65b9\u4e0d\u662f\u672c\u516c\u4f1a\u6210\u5458"; // not a member of this guild
    static final String NO_RIGHT = "\u4f60\u7684\u804c\u52a1\u4e0d\u591f";             // your position is too low
    static final String KICKED = "\u88ab\u8e22\u51fa\u516c\u4f1a";                 // (name) was kicked out
    static final String RANKED = "\u7684\u804c\u52a1\u53d8\u4e3a";                 // (name)'s rank became (rank)
    static final String LEFT = "\u9000\u51fa\u4e86\u516c\u4f1a";                   // (name) left the guild (name)
    static final String LEADER_STAYS = "\u4f1a\u957f\u4e0d\u80fd\u9000\u51fa\u516c\u4f1a"; // the leader cannot leave the guild
    static final String NO_MORE_NEWS = "\u6ca1\u6709\u66f4\u591a\u6d88\u606f";        // no more messages
    static final String DONATED = "\u6350\u732e\u4e86\u91d1\u5e01";                // (name) donated gold (amount)
    static final String NO_BUILDING = "\u6ca1\u6709\u8fd9\u4e2a\u5efa\u7b51\u6216\u5df2\u5efa\u6210"; // no such building, or built already
    static final String FEW_FUNDS = "\u516c\u4f1a\u8d44\u91d1\u4e0d\u8db3";            // the guild's funds are too few
    static final String BUILT = "\u5efa\u6210\u4e86\u5efa\u7b51";                  // (name) put up building (number)
    static final String NOT_ENOUGH_MONEY = "\u91d1\u94b1\u4e0d\u8db3";             // not enough money
    /** The member cap of a guild (its information page). */
    static final int GUILD_CAP = 50;

    /** The activities the stand-in offers: name, text. */
    static final String[][] ACTIVITIES = {{"\u6bcf\u65e5\u7b7e\u5230", "\u6bcf\u5929\u7b7e\u5230\u4e00\u6b21\u3002"}}; // daily sign-in: sign in once a day
    static final String NO_ACTIVITY = "\u6ca1\u6709\u8fd9\u4e2a\u6d3b\u52a8";     // no such activity
    static final String SIGNED_IN = "\u7b7e\u5230\u6210\u529f";                  // signed in
    static final String SIGNED_TODAY = "\u4eca\u5929\u5df2\u7ecf\u7b7e\u5230\u4e86"; // signed in today already

    /**
     * An activity's page (CharacterMenuPanel.readEventInfo): i8 event type (1: the page's left soft key, its title,
     * sends it; handleChatInput sends nothing for 0, 9 and 11); i32 value; u8; str title; str why it can't be sent
     * (dialog 565; empty: it can); u8 form (1 to 111: sent as 16695); i16 the fields sent (none); u8 layout 0; str its text.
     */
    static void eventPage(Out o, Char ch, int k) throws IOException {
        o.writeByte(1);
        o.writeInt(k);
        o.writeByte(0);
        o.str(ACTIVITIES[k][0]).str(java.time.LocalDate.now().equals(ch.signedIn) ? SIGNED_TODAY : "");
        o.writeByte(1);
        o.writeShort(0);
        o.writeByte(0);
        o.str(ACTIVITIES[k][1]);
    }

    /**
     * What a ranking board of characters ranks a character by, as value << 16 | second value: 1 wealth (gold),
     * 2 equipment (the stats and ten a piece worn), 7 sin, any other the level (experience, level); 16677
     * ranks the guilds (3) and the pets (6) itself.
     */
    static long rankValue(Char ch, int board) {
        switch (board) {
            case 1:
                return (long) ch.gold << 16;
            case 2: {
                long power = 0;
                for (int k = 0; k < 8; k++) {
                    power += ch.stats[k];
                }
                for (int[] p : ch.equip) {
                    power += p == null ? 0 : 10;
                }
                return power << 16;
            }
            case 7:
                return (long) ch.sin << 16;
            default:
                return (long) ch.exp << 16 | ch.level;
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

    /** After a wrong password, the code the account's next login must carry (refusal 50 until it does). */
    static final Map<Account, Integer> captchas = new HashMap<>();

    /**
     * The text of refusals 49 and 50: the code as LoginScreen.drawGlyphs draws it, four digits of
     * ten columns, each column 8 hex digits whose bit n lights row n of 30; seven segments per digit.
     */
    static String captchaImage(int code) {
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f}; // a..g as bits 0..6
        int top = 0x18, middle = 0x18 << 11, bottom = 0x18 << 22, upper = 0x7ff8, lower = 0x7ff8 << 11;
        StringBuilder hex = new StringBuilder();
        for (char d : String.valueOf(code).toCharArray()) {
            int seg = segments[d - '0'];
            for (int x = 0; x < 10; x++) {
                int column = 0;
                if (x >= 2 && x <= 7) {
                    column |= ((seg & 1) != 0 ? top : 0) | ((seg & 64) != 0 ? middle : 0) | ((seg & 8) != 0 ? bottom : 0);
                }
                if (x == 1 || x == 2) {
                    column |= ((seg & 32) != 0 ? upper : 0) | ((seg & 16) != 0 ? lower : 0);
                }
                if (x == 7 || x == 8) {
                    column |= ((seg & 2) != 0 ? upper : 0) | ((seg & 4) != 0 ? lower : 0);
                }
                hex.append(String.format("%08x", column));
            }
        }
        return hex.toString();
    }

    static final String NOT_HOSTED = "\u6ca1\u6709\u6258\u7ba1";                          // not hosted
    static final String HOSTED = "\u6258\u7ba1\u7ed3\u675f\uff0c\u5171\u6258\u7ba1";     // hosting over, hosted for
    static final String SECONDS = "\u79d2";                                                // seconds

    /** The account's character left hosted (16767), or null. */
    static Char hosted(Account a) {
        for (Char ch : a.chars) {
            if (ch.hosting != 0) {
                return ch;
            }
        }
        return null;
    }

    /** Account and system: settings, pickup filter, hosting, unstuck. Answers c and returns true when it is one of this area's requests. */
    static boolean systemJobs(Chunk c, Session s, List<Rec> recs) throws IOException {
        Char ch = s.c;
        Out o = new Out();
        switch (c.type) {
            case 16858: // unstuck: the client then leaves the map (16853), which puts it at the start point -> i16 x; i16 y there
                ch.unstuck = true;
                o.writeShort(MAP_W * 8);
                o.writeShort(MAP_H * 8);
                break;
            case 16860: { // setting: u8 key / 100; u8 key % 100; u8 value -> the same, as GameSync.readSetting reads it (key 0: riding)
                int a = c.u8(), b = c.u8(), value = c.u8();
                ch.settings.put(a * 100 + b, value);
                o.writeByte(a);
                o.writeByte(b);
                o.writeByte(value);
                break;
            }
            case 16767: { // offline hosting: u8 1 or 2 leaves the character hosted; 0 (the next login's fetch) ends it
                int cmd = c.u8();           // -> nothing; the result (how long it was hosted) follows with the next poll (16837)
                if (cmd == 0 && ch.hosting == 0) {
                    recs.add(refuse(c, 16, NOT_HOSTED));
                    return true;
                }
                if (cmd == 0) {
                    long seconds = (System.currentTimeMillis() - ch.hostedAt) / 1000;
                    ch.heard.add(new Rec(16837, 0, 0, new Out().str(HOSTED + seconds + SECONDS).bytes())); // a text box
                }
                ch.hosting = cmd;
                ch.hostedAt = System.currentTimeMillis();
                break;
            }
            default:
                return false;
        }
        recs.add(reply(c, o));
        return true;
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

    /** Pet.load, full: looks, fx, flags, title, follow target (-1 none), child (the fighting pet), title level, icon. */
    static void fullLooks(Out o, Char ch) throws IOException {
        looks(o, ch);
        o.writeShort(0);
        o.writeByte(ch.stallOpen ? 2 : 0);      // Pet.readFlags: 2 its stall is open, then an int
        if (ch.stallOpen) {
            o.writeInt(0);
        }
        o.writeInt(0);
        o.str("");
        o.writeShort(0);
        o.writeShort(-1);
        Pet pet = ch.fighting < 0 ? null : ch.pets[ch.fighting];
        o.writeShort(pet == null ? 0 : pet.slot);   // the fighting pet that follows it, and its grade
        o.writeByte(pet == null ? 0 : pet.grade);
        o.writeByte(0);
    }

    /** readBase: i16 free stat points; 8 x i16 base stats. */
    static void base(Out o, Char ch) throws IOException {
        o.writeShort(ch.points);
        for (int k = 0; k < 8; k++) {
            o.writeShort(ch.stats[k]);
        }
    }

    /** LoginScreen.loadGameData: the character, its place, stats, bags, and the level tables. */
    static void playerData(Out o, Char ch) throws IOException {
        o.writeInt(ch.id);
        fullLooks(o, ch);
        o.writeShort(ch.x);
        o.writeShort(ch.y);
        o.writeShort(ch.map);
        base(o, ch);
        o.writeShort(ch.level);
        o.writeShort(ch.health);
        o.writeShort(ch.mana);
        o.writeInt(ch.gold);                // gold
        o.writeInt(ch.exp);                 // experience
        o.writeInt(0);
        o.writeInt(0);
        o.writeShort(0);                    // avatar
        o.writeLong(0);                     // flags
        pieces(o, ch.bag, false);           // bag, equipment (Piece.read, 18 bytes each), warehouse (4 bytes each)
        pieces(o, ch.equip, false);
        pieces(o, ch.store, true);
        reputation(o, ch);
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
     * columns, u8 0 drop groups, s8 0 maps; loadItemsExtra u16 0, s8 0; the world points (WORLD) with their two labels;
     * unlock groups u8 0, u8 0; skills u16 0; config 5 x s16 then a string table; 144 x
     * Tile.readFrom (s16 n points, s8 group + 10, s8 w, s8 h, n x (s16 x, s16 y); n = 0, but 3 at
     * 0,0 for each group's head cell, where Pet.drawParts places faces 1..3); GameState.readBlob s16 0.
     */
    static void gameData(Out o) throws IOException {
        List<byte[]> tables = new ArrayList<>();
        for (int id = 1; id <= 17; id++) {
            Out t = new Out();
            switch (id) {
                case 1:                     // pet and monster names, descriptions (a battle cry: two '|' parts)
                    t.writeShort(1);
                    t.writeUTF("\u91ce\u72fc");
                    break;
                case 2:
                    t.writeShort(1);
                    t.writeUTF("\u55f7\u545c\uff01|\u545c\u2026\u2026");
                    break;
                case 3:                     // pets: the monster in slot 1 (image 1, model 1)
                    t.writeShort(1);
                    t.writeShort(1);
                    t.writeShort(1);
                    t.writeShort(1);
                    t.writeShort(1);
                    t.writeByte(0);
                    break;
                case 4:                     // equipment names
                    t.writeShort(4);
                    for (String name : new String[]{"\u6728\u5251", "\u94c1\u5251", "\u5c0f\u9a6c", "\u62a4\u8eab\u7b26"}) {
                        t.writeUTF(name);       // wooden sword, iron sword, pony, amulet
                    }
                    break;
                case 5: {                   // equipment: no indexed attributes; 4 pieces of one attribute each
                    int[] ids = {WOOD_SWORD, IRON_SWORD, PONY, AMULET};
                    t.writeShort(0);
                    t.writeShort(0);
                    t.writeShort(ids.length);
                    t.writeShort(ids.length);
                    t.write(new byte[]{1, 1, 1, 1});
                    for (int e : ids) {
                        t.writeShort(e);
                        t.writeShort(0);
                    }
                    t.write(new byte[]{-1, -1, -1, -1}); // every race
                    t.write(new byte[4]);                // rarity
                    t.write(new byte[4]);                // both genders
                    t.write(new byte[]{1, 1, 1, 1});     // level
                    t.write(new byte[]{-1, -1, -1, -1}); // every class
                    t.write(new byte[4]);                // tradeable
                    t.write(new byte[4]);                // attribute: base stat...
                    t.write(new byte[]{1, 1, 7, 0});     // ...strength, strength, agility, stamina...
                    for (int v : new int[]{2, 5, 3, 3}) {
                        t.writeShort(v);                 // ...by this much
                    }
                    t.writeByte(0);
                    t.writeByte(ids.length);             // each one's material kind (drawSynthesis): the forge stone's
                    for (int e : ids) {
                        t.writeByte(e & 127);
                        t.writeByte(STONE & 127);
                    }
                    break;
                }
                case 6:                     // item names, then the shop goods', the smith's goods'
                    t.writeShort(4 + GOODS.length + FORGE_GOODS.length);
                    t.writeUTF("\u5c0f\u7ea2\u836f");       // small red potion
                    t.writeUTF("\u6539\u540d\u5361");       // rename card
                    t.writeUTF("\u7cbe\u94c1");             // iron (from dismantling)
                    t.writeUTF("\u7ea2\u5b9d\u77f3");       // ruby (a gem)
                    for (String name : GOODS_NAMES) {
                        t.writeUTF(name);
                    }
                    t.writeUTF("\u6253\u9020\u77f3");     // forge stone
                    t.writeUTF("\u94c1\u5251\u56fe\u7eb8"); // iron sword blueprint
                    break;
                case 7:                     // items: the medicine heals 50 (effect 3), the card, the iron and the shop goods have no
                    t.writeShort(4 + GOODS.length + FORGE_GOODS.length); // effect, the ruby inlaid adds 5 strength (primary attribute);
                    t.write(new byte[]{1, 0, 0, 1}); // usable (traits): the medicine, the card, the ruby, the gift pack and the pet egg; the blueprint makes (76) the iron sword
                    t.write(new byte[GOODS.length]);
                    t.write(new byte[]{0, 1});
                    t.writeShort(MEDICINE);
                    t.writeShort(0);
                    t.writeShort(RENAME_CARD);
                    t.writeShort(0);
                    t.writeShort(IRON);
                    t.writeShort(0);
                    t.writeShort(RUBY);
                    t.writeShort(0);
                    for (int[] g : GOODS) {
                        t.writeShort(g[0]);
                        t.writeShort(0);
                    }
                    for (int[] g : FORGE_GOODS) {
                        t.writeShort(g[0]);
                        t.writeShort(0);
                    }
                    t.write(new byte[]{1, 1, 1, 1});  // level
                    t.write(new byte[GOODS.length + FORGE_GOODS.length]);
                    t.write(new byte[]{0, 0, 0, 0});  // kind
                    t.write(new byte[GOODS.length + FORGE_GOODS.length]);
                    t.write(new byte[]{3, 0, 76});
                    t.write(new byte[]{0, 1, 0});
                    t.writeShort(50);
                    t.writeShort(5);
                    t.writeShort(IRON_SWORD);
                    t.writeByte(5);             // traits: 1 = usable
                    for (int usable : new int[]{MEDICINE, RENAME_CARD, RUBY, GOODS[3][0], GOODS[4][0]}) {
                        t.writeByte(usable & 127);
                        t.writeByte(1);
                    }
                    break;
                case 9:                     // config: five values, texts
                    for (int k = 0; k < 6; k++) {
                        t.writeShort(0);
                    }
                    break;
                case 10:                    // world map labels: region (as the map texts name it) and text of each point
                    t.writeShort(2 * WORLD.length);
                    for (int[] w : WORLD) {
                        t.writeUTF("Region " + w[0]);
                        t.writeUTF(w[0] == MAP_ID ? "Where new characters start" : "Map " + w[0]);
                    }
                    break;
                case 11:                    // world points: kind, map, 0, x, y, points needed, links up/left/right/down (index + 1)
                    t.writeShort(WORLD.length);
                    for (int k = 0; k < WORLD.length; k++) {
                        t.writeShort(0);
                        t.writeShort(WORLD[k][0]);
                        t.writeShort(0);
                        t.writeShort(WORLD[k][1]);
                        t.writeShort(WORLD[k][2]);
                        t.writeByte(WORLD[k][3]);
                        t.writeByte(0);
                        t.writeByte(k > 0 ? k : 0);
                        t.writeByte(k < WORLD.length - 1 ? k + 2 : 0);
                        t.writeByte(0);
                    }
                    break;
                case 13:                    // unlock groups
                    t.writeShort(0);
                    break;
                case 14:                    // skill names and texts: the fire ball (1), sword mastery (2), healing (3), the use of an item (49)
                    t.writeShort(2 * SKILLS);
                    for (int k = 0; k < SKILLS; k++) {
                        t.writeUTF(k == SKILL ? "\u706b\u7403\u672f" : k == SWORDS ? "\u5251\u672f" : k == HEAL ? "\u6cbb\u7597\u672f"
                                : k == SKILLS - 1 ? "\u4f7f\u7528\u7269\u54c1" : "");
                        t.writeUTF("");
                    }
                    break;
                case 15:                    // skills 0..49, empty but 1: cast (0x1000) at one enemy (0x401), one level, its mana cost;
                    t.writeShort(SKILLS);   // 2 passive (0x5000), three levels; 3 cast at one of the own side (0x1001), one level, the same cost
                    for (int k = 0; k < SKILLS; k++) {
                        t.writeShort(k < SKILL_KINDS.length ? SKILL_KINDS[k] : 0);
                        t.write(new byte[]{(byte) (k < SKILL_LEVELS.length ? SKILL_LEVELS[k] : 0), 0, 0, 0, 0, 0, 0, 0});
                    }
                    t.writeShort(SKILL_MP); // mana cost by level: the fire ball's, sword mastery's three, healing's
                    t.write(new byte[6]);
                    t.writeShort(SKILL_MP);
                    t.write(new byte[10]);  // health cost by level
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
     * checkerboard of terrain 0/1 crossed by sand paths, terrain 2, every 8 + 2 x map tiles; doors terrain 3), readMapContents
     * (no objects; on the first map the NPCs; a navigation mesh of one triangle covering the map; the map's DOORS;
     * an area around each NPC; names), the NPC scripts and talk, on the first map the SPAWNS, no mines, the version, the quests and this
     * character's quest states.
     */
    static void mapData(Out o, Char ch) throws IOException {
        int map = ch.map;
        Npc[] npcs = map == MAP_ID ? NPCS : new Npc[0];
        int[][] spawns = map == MAP_ID ? SPAWNS : new int[0][];
        int w = MAP_W * 16 - 1, h = MAP_H * 16 - 1;
        o.writeByte(0);
        o.writeShort(MAP_FILE);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(MAP_W);
        o.writeByte(MAP_H);
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                int terrain = x % (8 + 2 * map) == 0 || y % (8 + 2 * map) == 0 ? 2 : (x / 2 + y / 2) & 1;
                for (int[] d : DOORS) {             // a door's tiles: terrain 3
                    if (d[0] == map && x * 16 >= d[3] && x * 16 < d[3] + d[5] && y * 16 >= d[4] && y * 16 < d[4] + d[6]) {
                        terrain = 3;
                    }
                }
                o.writeByte(terrain);
            }
        }
        o.writeShort(0);                    // overlays
        o.writeShort(0);                    // objects
        o.writeShort(0);                    // decorations
        o.writeByte(0);                     // props
        o.writeByte(0);                     // guards
        o.writeByte(npcs.length);           // NPCs: image, x, y
        for (int k = 0; k < npcs.length; k++) {
            o.writeShort(k + 1);
            o.writeShort(npcs[k].x);
            o.writeShort(npcs[k].y);
        }
        o.writeShort(1);                    // one triangle whose long side passes outside the map
        for (int v : new int[]{0, 0, 2 * w + 1, 0, 0, 2 * h + 1}) {
            o.writeShort(v);
        }
        o.writeByte(0);                     // quest icons, picks, mines
        o.writeByte(0);
        o.writeByte(0);
        int doors = 0;                      // doors: id, destination, a point, the rectangle, 0
        for (int[] d : DOORS) {
            doors += d[0] == map ? 1 : 0;
        }
        o.writeByte(doors);
        for (int[] d : DOORS) {
            if (d[0] == map) {
                o.writeByte(d[1]);
                o.writeShort(d[2]);
                o.writeShort(d[3] + d[5] / 2);
                o.writeShort(d[4] + d[6] / 2);
                for (int k = 3; k < 7; k++) {
                    o.writeShort(d[k]);
                }
                o.writeByte(0);
            }
        }
        o.writeByte(npcs.length);           // areas (x, y, w, h): walking into one runs its NPC's script
        for (Npc n : npcs) {
            o.writeShort(n.x - 12);
            o.writeShort(n.y - 12);
            o.writeShort(24);
            o.writeShort(24);
        }
        o.writeShort(2);                    // names: label, title
        o.writeUTF("Map " + map);
        o.writeUTF("stand-in");
        npcScripts(o);                      // scripts, talk scenes, names, texts
        o.writeInt(0);                      // readSpawns: hidden mask, count, x, y, monster, level, pose
        o.writeByte(spawns.length);
        for (int[] m : spawns) {
            o.writeShort(m[0]);
            o.writeShort(m[1]);
            o.writeShort(m[2]);
            o.writeByte(MONSTERS[m[2]][0]);
            o.writeByte(0);
        }
        o.writeByte(0);                     // mines
        o.writeInt(MAP_VERSION);
        o.writeShort(QUESTS.length);        // readQuests: QuestData.readLegacy each
        for (Quest q : QUESTS) {
            q.legacy(o);
        }
        List<Quest> active = activeQuests(ch);
        o.writeByte(active.size());         // readQuestSlots: the active quests, then every state
        for (Quest q : active) {
            o.writeByte(ch.quests.get(q.slot));
            o.writeShort(MAP_ID);
            o.writeByte(q.slot);
            o.str(q.title);
        }
        o.writeByte(ch.quests.size());
        for (Map.Entry<Integer, Integer> e : ch.quests.entrySet()) {
            o.writeByte(e.getValue());
            o.writeByte(e.getKey());
        }
    }

    /**
     * A model (TileData, as the 's' archive's): one 32x32 part of its image standing on the
     * figure's point, 16 one-frame animations of it, and no part swaps.
     */
    static byte[] model() throws IOException {
        Out o = new Out();
        o.writeShort(1);
        for (int v : new int[]{0, 0, 32, 32, 1, 1, 0, -16, -32, 0, 16}) {
            o.writeShort(v);
        }
        for (int k = 0; k < 16; k++) {
            o.writeShort(1);
            o.writeByte(0);
            o.writeShort(0);
            o.writeShort(0);
        }
        o.write(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1});
        return o.bytes();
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

    /** A 256x256 atlas of 16x16 grass cells with a darker grid line; odd columns a lighter green, column 2 sand, column 3 a door. */
    static synchronized byte[] atlas() throws IOException {
        if (atlas == null) {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            for (int cy = 0; cy < 16; cy++) {
                for (int cx = 0; cx < 16; cx++) {
                    g.setColor(cx == 2 ? new Color(0xc8b07a) : cx == 3 ? new Color(0x5a5aa0) : cx % 2 == 1 ? new Color(0x6abf4b) : new Color(0x4f9a3a));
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
