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

    /** Second currency beside gold (金/铜); battle results add to both. */
    public int copper;
    /** Battle-result values (FightScene.readBattleResult): rage is also drawn by drawStatusBars. */
    public short stamina;
    public short spirit;
    public short rage;
    /** Experience of the current level and the amount the next level needs (never below 1). */
    public int levelExp;
    public int nextLevelExp;
    /** Index in pets of the pet that fights beside the player. */
    public int activePet;

    /** Guild rank code: 0 none, then 6, 10, 15, 20, 25, 30 (30 is the leader). */
    public int guildRank;
    /** Team members (col 0 int id, col 4 name; row 0 is the leader) and how many there are. */
    public RecordTable party;
    public int partyCount;
    /** The player's skills: col 0 short skill id, col 2 byte level. */
    public RecordTable skills;
    /** Trade in progress: both offers, both sides' trade states (6 = confirmed), and the money the player offers. */
    public Inventory ownOffer;
    public Inventory otherOffer;
    public int ownTradeState;
    public int otherTradeState;
    public int ownGold;
    public int ownSilver;
    /** Stall prices per pet slot; a pet is listed when one of its two prices is above 0. */
    public int[] goldPrices;
    public int[] copperPrices;
    /** Result of the last devour (吞噬) request, 0 when it succeeded. */
    public int devourResult;
}
