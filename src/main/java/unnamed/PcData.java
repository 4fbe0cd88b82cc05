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

    // Name of the player whose request or invitation is being answered (guild inviter, relation target).
    public String targetName = "";

    /** Money the trade partner has put into the offer (beside ownGold/ownSilver). */
    public int otherGold;
    public int otherSilver;
    /** Guild level, member count, member limit and funds, shown by the guild pages. */
    public int guildLevel;
    public int memberCount;
    public int memberLimit;
    public int funds;
    /** Status byte of the last guild reply that CharacterMenuPanel.handleReply reads (0 = success, 3 = rank change). */
    public int resultCode;
    /** Option the player switches on or off from CharacterMenuPanel.drawRadialMenu (dialog 412). */
    public boolean optionEnabled;
    /** Set when the last skill training raised the skill level. */
    public boolean levelUp;
    /** Nickname, block 12 of CharacterMenuPanel.readItemBlock. */
    public String nickname = "";
    /** Number of locked bag slots, the stall slot that cannot be changed, and the inlay page mode (0 = inlay). */
    public int lockCount;
    public int lockedSlot;
    public int inlayMode;

    /** The player's pets, filled by GameSync.readPieces (u8 count, i8 active index, then the listed records); MapObject is the pet record. */
    public MapObject[] pets;

    /** Rebirths taken (0 or 1): the level cap is 50 before the first and 60 after it (FightScene.isMaxLevel). */
    public byte rebirth;
    /** Sin (罪恶值); each battle result adds the sin it gained (FightScene.readBattleResult). */
    public short sin;

    /** Guild construction points and the guild's building ids (indexes of CharacterMenuPanel.buildingNames), shown by drawGuildInfo. */
    public int construction;
    public int[] buildings = new int[0];
}
