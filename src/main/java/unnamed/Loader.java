package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Login and session state, and the builder of every login-side request. GameMain creates the one
 * instance; it holds the account, the chosen character and the game-server session key. Requests
 * are little-endian chunks; the reply of each has the request's type.
 */
public final class Loader {

    /** The client's own version, major << 28 | minor << 20 | build (1.11.5885). */
    static final int CLIENT_VERSION = 279975677;

    public static Loader instance;
    /** Newest client version the server announces (record 16906). */
    public static int version;
    /** Above 0 when the server asks for a data update before the server list (CMP state 59). */
    public static int updateFlag;
    public static String notice = "";
    /** Set when the cached game data must be (re)loaded by GameMain.loadGameData. */
    public static boolean dataPending;
    /** Number of flags the last readFlags returned. */
    public static int count;
    private static String homepage = "http://a.9game.cn";

    /** Random per run, sent in the login head and as the route code of an HTTP redirect. */
    public int seed;
    /** Random per run, made negative by GameMain.slowDown; sent in the login head. */
    public int throttle;
    public String username = "";
    public String password = "";
    public int userId;
    /** Negative while a character is entered directly, made positive when the world arrives. */
    public int status;
    public int charId;
    public String address = "";
    /** Game-server session key, sent back in every 16640 head. */
    public String pending = "";

    /**
     * Back to the state before any login: no session key, no character, no update and no notice.
     * The cached game data is loaded once.
     */
    public static void reset() {
        version = 0;
        updateFlag = 0;
        notice = "";
        count = 0;
        dataPending = true;
        instance.pending = "";
        instance.charId = 0;
        instance.status = 0;
        instance.address = "";
    }

    /** The login-server head (state 16896): i32 version; i32 seed; i32 throttle. */
    public static PacketBuffer buildDefaultPacket(int type) {
        PacketBuffer packet = new PacketBuffer(type);
        packet.writeInt(CLIENT_VERSION);
        packet.writeInt(instance.seed);
        packet.writeInt(instance.throttle);
        return packet;
    }

    /** 16897, queued with the first login request: i32 version; u8 network mode. */
    public static PacketBuffer createConnectRequest() {
        PacketBuffer packet = new PacketBuffer(16897);
        packet.writeInt(CLIENT_VERSION);
        packet.writeByte(PollTask.mode);
        return packet;
    }

    /** 16900 login: i32 verification code (0 = none); str user; str password. */
    public PacketBuffer createLoginRequest(int code) {
        PacketBuffer packet = new PacketBuffer(16900);
        packet.writeInt(code);
        packet.writeString(username);
        packet.writeString(password);
        return packet;
    }

    /** 16898 register: str user; str password. */
    public PacketBuffer createRegisterRequest(String user, String pass) {
        PacketBuffer packet = new PacketBuffer(16898);
        packet.writeString(user);
        packet.writeString(pass);
        return packet;
    }

    /** 16899 quick (guest) login, empty; the reply's session block carries the made-up account. */
    public PacketBuffer createQuickLoginRequest() {
        return new PacketBuffer(16899);
    }

    /** 17057 character list: i16 server. */
    public PacketBuffer createCharacterListRequest(int server) {
        PacketBuffer packet = new PacketBuffer(17057);
        packet.writeShort(server);
        return packet;
    }

    /** 17056 quick start: i16 server. */
    public PacketBuffer createQuickStartRequest(int server) {
        PacketBuffer packet = new PacketBuffer(17056);
        packet.writeShort(server);
        return packet;
    }

    /** 17058 enter the game: i16 server; i32 character id. */
    public PacketBuffer createEnterRequest(int server, int character) {
        PacketBuffer packet = new PacketBuffer(17058);
        packet.writeShort(server);
        packet.writeInt(character);
        return packet;
    }

    /** 17061 create a character: i16 server; str name; bytes looks (gender, race, face, hair). */
    public PacketBuffer createCharacterRequest(int server, String name, byte[] looks) {
        PacketBuffer packet = new PacketBuffer(17061);
        packet.writeShort(server);
        packet.writeString(name);
        packet.writeBytes(looks, 0, looks.length);
        return packet;
    }

    /** 17059 delete a character: i16 server; i32 character id. */
    public PacketBuffer buildRequest(int server, int character) {
        PacketBuffer packet = new PacketBuffer(17059);
        packet.writeShort(server);
        packet.writeInt(character);
        return packet;
    }

    /** 16901 change the password: i32 user id; str old password; str new password. */
    public static PacketBuffer createBindRequest(int user, String oldPassword, String newPassword) {
        PacketBuffer packet = new PacketBuffer(16901);
        packet.writeInt(user);
        packet.writeString(oldPassword);
        packet.writeString(newPassword);
        return packet;
    }

    /** 16902 bind a mail address or phone number: i32 user id; i32 kind; u8 action; str address. */
    public PacketBuffer createRequest(int kind, byte action, String text) {
        PacketBuffer packet = new PacketBuffer(16902);
        packet.writeInt(userId);
        packet.writeInt(kind);
        packet.writeByte(action);
        packet.writeString(text);
        return packet;
    }

    /** 16904 data update: i16 data revision; i16 data sub-revision. */
    public static PacketBuffer loadRequest() {
        PacketBuffer packet = new PacketBuffer(16904);
        packet.writeShort(GameMain.dataRevision);
        packet.writeShort(GameMain.dataSubRevision);
        return packet;
    }

    /**
     * The game-server head (state 16640): str session key; i32 character id; i32 status; i32 session
     * id (0 until the first panel-state record).
     */
    public PacketBuffer buildPacket(int type) {
        PacketBuffer packet = new PacketBuffer(type);
        packet.writeString(pending);
        packet.writeInt(charId);
        packet.writeInt(status);
        packet.writeInt(TunnelConnector.sessionId);
        return packet;
    }

    /**
     * The session block at the head of the login replies 16898-16900: str user; str password;
     * i32 user id; i8 status; u8 update flag. A quick login learns its account here.
     */
    public void read(PacketRecord record, DataInputStream stream, int type) throws IOException {
        username = record.readString();
        password = record.readString();
        userId = stream.readInt();
        status = stream.readByte();
        updateFlag = stream.readUnsignedByte();
    }

    /** 16901, the password change reply: str new password (saved by the dispatcher). */
    public void handleRecord(PacketRecord record) throws IOException {
        password = record.readString();
    }

    /**
     * 16904, the data update: u8 n; n x {i32 store id; u16 length; bytes}. Each entry goes into the
     * save store, and the game data is loaded again.
     */
    public void readRecordData(PacketRecord record, DataInputStream stream) throws IOException {
        int entries = stream.readUnsignedByte();
        for (int k = 0; k < entries; k++) {
            int id = stream.readInt();
            record.readStream(GameMain.saveStore, id, stream.readUnsignedShort());
        }
        dataPending = true;
    }

    /** 16906 server settings: i32 newest client version; str homepage. */
    public static void loadConfig(DataInputStream stream) throws IOException {
        version = stream.readInt();
        homepage = stream.readUTF();
    }

    /** 16976 cache flags: u8 n; n bytes. */
    public static byte[] readFlags(DataInputStream stream) throws IOException {
        count = stream.readUnsignedByte();
        byte[] flags = new byte[count];
        stream.readFully(flags);
        return flags;
    }

    /** 16989 item table update: a string table, then the item rows Inventory.loadItems reads. */
    public static void readItems(PacketRecord record, DataInputStream stream) throws IOException {
        StringUtil texts = new StringUtil(stream);
        Inventory.loadItems(stream, texts);
        texts.close();
    }

    /** Drops the cached game data (save store ids 0x70000000 to 0x700000FF). */
    public static void clearCache() {
        GameMain.saveStore.deleteRange(1879048192, 1879048447);
    }

    public static String getHomepage() {
        return homepage;
    }
}
