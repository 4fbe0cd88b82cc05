package unnamed;

/**
 * The player's own record: money, bags, pets, skills and the other values the login data and the
 * server's player records fill (GameMain.player).
 */
public final class PcData {

    /** Filled by the enter-game record (LoginScreen.loadGameData). */
    public short level;
    public short health;
    public short mana;
    public int gold;
    public int experience;
    public short avatarId;
    public long flags;
    /** The last player action sent; cleared when a character enters the game. */
    public int lastAction;
    /** 0 once a character has entered the game. */
    public int state;
    public Inventory bag = new Inventory();
    public Inventory equipment = new Inventory();
    public Inventory warehouse = new Inventory();
    public short statPoints;
    public short[] baseStats = new short[8];
    public int[] reputation = new int[0];
    public String guildName = "";
    public int[] points = new int[2];

    /** Unspent stat points, then the eight base stats. */
    public void readBase(java.io.DataInputStream stream) throws java.io.IOException {
        statPoints = stream.readShort();
        for (int i = 0; i < baseStats.length; i++) {
            baseStats[i] = stream.readShort();
        }
    }

    /** Reputation per faction from quests: u8 count, then level << 24 | points for each. */
    public void readQuests(java.io.DataInputStream stream) throws java.io.IOException {
        reputation = new int[stream.readUnsignedByte()];
        for (int i = 0; i < reputation.length; i++) {
            reputation[i] = stream.readInt();
        }
    }

    /** Guild name, then the two point counters (points[1] is the guild contribution). */
    public void readExtra(PacketRecord record, java.io.DataInputStream stream) throws java.io.IOException {
        guildName = record.readString();
        points[0] = stream.readInt();
        points[1] = stream.readInt();
    }
}
