/*
 * Keeps the client's copy of the player's character, team, bags, pets, trade and settings state as
 * the server sends it, and builds the outgoing request packets that answer it. Each read method
 * takes fields from a DataInputStream in a fixed order, with strings taken from the PacketRecord,
 * so the order of reads inside a method is the wire layout. Many handlers end by reading the int
 * pair scoreA and pageLimit. The team table scoreTable, the bags, the pieces array and rowTable
 * are shared between handlers: readPieces must run before any handler that indexes pieces, and
 * resetSlots must run before readPages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameSync {

    /**
     * Every assignment in this class reads scoreA and pageLimit as two consecutive ints, scoreA
     * first; pageLimit starts at 10 until the first such read.
     */
    public int scoreA = 0;
    public int pageLimit = 10;
    /**
     * Set by handleRecordsMsg: inviteTarget when its kind byte is 1, inviteSource for any other
     * kind.
     */
    int inviteTarget = 0;
    int inviteSource = 0;
    String pendingText = "";
    /**
     * Turned on by the first non-error handleFriendMsg; while it is true, later calls of that
     * handler read nothing. Nothing in this class turns it off again.
     */
    public boolean loggedIn = false;
    /**
     * Settings received by readSetting (key 1) or readSettings; lastQuality and mounted are
     * static, so every GameSync instance shares them.
     */
    public static byte lastQuality;
    /**
     * Written by readTaskSlots: true only when an existing row's level went up.
     */
    public boolean ready = false;
    /**
     * Coordinates from readCurrentPiece, read only when that packet's boolean is true.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Set to 0 when readPieceState activates a piece and to 20 when it does not.
     */
    int countdownTicks = 0;
    /**
     * Hotkey arrays of five ints each: readSettings fills the saved copies, while
     * buildHotkeyRequest sends the current skillKeys or itemKeys. They are static, and each
     * constructor call replaces all four arrays with fresh zeroed ones.
     */
    public static int[] savedSkillKeys;
    public static int[] skillKeys;
    public static int[] savedItemKeys;
    public static int[] itemKeys;
    /**
     * Filled by readState; posY is also overwritten by the second branch of readLevelData.
     */
    int posX;
    int posY;
    int posZ;
    /**
     * Settings 2, 3 and 4; readSettings mirrors them into bits of guildPanel.flags2.
     */
    private static boolean flagA;
    private static boolean flagB;
    private static boolean flagC;
    public int inviteFrom;
    public String serverName;
    /**
     * Setting 0; true until a setting message says otherwise.
     */
    static boolean mounted = true;
    /**
     * Bits are added by readMask; readStatusBlock clears only bit 0, when unspent points reach 0.
     */
    byte pendingMask;
    /**
     * Index into pieces; readRatios treats a negative value as no current piece.
     */
    int currentPiece;
    /**
     * Rebuilt in full by readPieces; readPieceState, readPieceScores, readRatios and readTaskSlots
     * index it with indexes taken from the stream.
     */
    MapObject[] pieces;
    private String infoText = "";
    public int tradePartner;
    public String descText;
    /**
     * Null until resetSlots creates them; readPages fills one or the other.
     */
    Inventory slotPrimary;
    Inventory slotSecondary;
    int pageA;
    int pageB;
    int pageC;
    int pageD;
    /**
     * stateA is updated by buildStateRequest for every state except 6; both are read from the
     * server by readStates.
     */
    byte stateA;
    byte stateB;

    private GameMain game;
    private GameState scene;

    public short[] shortsEight;
    public short[] shortsEleven;
    Inventory bagA;
    Inventory bagB;
    Inventory bagC;
    Inventory bagD;
    Inventory bagE;
    RecordTable scoreTable;
    public RecordTable rowTable;
    public RecordTable buffs;
    /**
     * Only indexes 1 and 2 of levelValues and index 1 of levelValues2 are ever written here.
     */
    private int[] levelValues;
    int[] levelValues2;
    private String loginName;
    private String chatBuffer;
    /**
     * Set by readPieces; the pieces and price arrays are all sized from it.
     */
    private int pieceCount;
    /**
     * Two ints read by readHeaderAndInfo and echoed back unchanged at the start of buildTradeOffer
     * and buildStateRequest.
     */
    private int headerA;
    private int headerB;
    /**
     * Null until readQuests or bit 4 of readStatusBlock allocates it.
     */
    public int[] extraValues;
    public int timeA;
    public int timeB;
    /**
     * Per-mille ratios for the current piece computed by readRatios; petHpPermille is -1 when
     * there is none.
     */
    public short petHpPermille;
    public short ratioA;
    public short ratioB;
    public int flagsValue;
    public int scoreB;
    /**
     * Team id: 0 means no team. readInventoryReset and readStatsUpdate set it, resetStatus and
     * readMemberChange clear it, and hasFlagSet tests it.
     */
    int activeIndex;
    byte modeByte;
    /**
     * Bit index used by isFlagSet; set by readLevelInfo and readActionType.
     */
    int levelCheck;
    byte[] dataBytes;
    /**
     * Read only when readActionType's levelCheck is above 0.
     */
    long expValue;
    /** Filled by the enter-game record (LoginScreen.loadGameData). */
    public short avatarId;
    public long flags;
    /** The last player action sent; cleared when a character enters the game. */
    public int lastAction;
    /** 0 once a character has entered the game. */
    public int state;
    public String guildName = "";
    public int[] points = new int[2];
    /** Battle-result values (FightScene.readBattleResult): rage is also drawn by drawStatusBars. */
    public short stamina;
    public short spirit;
    public short rage;
    /** Experience of the current level and the amount the next level needs (never below 1). */
    public int levelExp;
    public int nextLevelExp;
    /** Stall prices per pet slot; a pet is listed when one of its two prices is above 0. */
    public int[] goldPrices;
    public int[] copperPrices;
    /** Result of the last devour (吞噬) request, 0 when it succeeded. */
    public int devourResult;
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
    /** Number of locked bag slots and the inlay page mode (0 = inlay). */
    public int lockCount;
    public int inlayMode;
    /** Sin (罪恶值); each battle result adds the sin it gained (FightScene.readBattleResult). */
    public short sin;
    // Name of the player whose request or invitation is being answered (guild inviter, relation target).
    public String targetName = "";
    /** Guild construction points and the guild's building ids (indexes of CharacterMenuPanel.buildingNames), shown by drawGuildInfo. */
    public int construction;
    public int[] buildings = new int[0];

    /**
     * Fills every array and bag with empty or zeroed contents, so handlers can index them before
     * the server has sent anything. Bag D is the only one built with true as its second argument,
     * and the team table starts with five rows.
     */
    public GameSync(GameMain game) {
        this.game = game;
        this.scene = game.mainPanel;
        shortsEight = new short[8];
        shortsEleven = new short[11];
        bagA = new Inventory(0, false);
        bagB = new Inventory(0, false);
        bagC = new Inventory(0, false);
        bagD = new Inventory(0, true);
        bagE = new Inventory(0, false);
        // A team member: id, icon, a spare byte, level, name, state (1 hosted, 3 at the card table).
        scoreTable = new RecordTable(new byte[]{3, 1, 1, 1, 0, 1});
        scoreTable.allocate(5);
        rowTable = new RecordTable(90L, 3);
        // No column layout and no rows; readRowTable2 allocates or grows it later.
        buffs = new RecordTable(new byte[0]);
        buffs.allocate(0);
        // These arrays are static, so building a second GameSync discards the hotkeys the first
        // one loaded.
        savedSkillKeys = new int[5];
        savedItemKeys = new int[5];
        skillKeys = new int[5];
        itemKeys = new int[5];
        levelValues = new int[3];
        levelValues2 = new int[2];
    }

    /** Unspent stat points, then the eight base stats. */
    public void readBase(DataInputStream stream) throws IOException {
        scoreB = stream.readShort();
        // Exactly eight shorts follow, one for each entry of shortsEight.
        for (int i = 0; i < shortsEight.length; i++) {
            shortsEight[i] = stream.readShort();
        }
    }

    /** Reputation per faction from quests: u8 count, then level << 24 | points for each. */
    public void readQuests(DataInputStream stream) throws IOException {
        // The count is an unsigned byte, so 0 to 255 ints follow; a count of 0 leaves an empty
        // array rather than null.
        extraValues = new int[stream.readUnsignedByte()];
        for (int i = 0; i < extraValues.length; i++) {
            extraValues[i] = stream.readInt();
        }
    }

    /** Guild name, then the two point counters (points[1] is the guild contribution). */
    public void readExtra(PacketRecord record, DataInputStream stream) throws IOException {
        // The name comes from the record, while both counters come from the stream.
        guildName = record.readString();
        points[0] = stream.readInt();
        points[1] = stream.readInt();
    }

    /**
     * Reads bagB's slot flags from the stream before the record's string, then shows that string
     * as text.
     */
    public void handleNameMessage(PacketRecord packet, DataInputStream stream) throws IOException {
        this.bagB.readSlotFlags(stream);
        String name = packet.readString();
        this.game.messagePanel.showText(name);
    }

    /**
     * Stores the equipment id first, because readEquipLayout is called after it and reads the rest
     * of the same message.
     */
    public void handleHeroUpdate(PacketRecord packet, DataInputStream stream) throws IOException {
        this.game.guildPanel.equipId = stream.readInt();
        this.game.guildPanel.readEquipLayout(packet, stream);
    }

    /**
     * Unlike handleNameMessage, the name is taken before bagB's slot flags.
     */
    public void handlePetName(PacketRecord packet, DataInputStream stream) throws IOException {
        this.game.mainPanel.playerPet.name = packet.readString();
        this.bagB.readSlotFlags(stream);
    }

    /**
     * Returns 0 when the piece fits the slot and otherwise the first failing check: 9 no type, 1
     * wrong class, 2 level too high, 3 stance not allowed, 4 tier not allowed, 5 slot mismatch.
     * The checks run in that order, so one piece can fail several tests but only the first is
     * reported. findItemGroup keeps only pieces that return 0.
     */
    public int checkPieceRequirement(Piece item, int slot) {
        int typeId = item.getNormalIndex();
        int result;
        if (typeId == 0) {
            result = 9;
        } else {
            // With subType 0 the piece is rejected when its class flag is 1; with any other
            // subType it is rejected when the flag is 2; flag 0 passes both.
            if (this.scene.playerPet.subType == 0) {
                if (Inventory.classFlags[item.tableIndex] == 1) {
                    return 1;
                }
            } else if (Inventory.classFlags[item.tableIndex] == 2) {
                return 1;
            }
            if (Inventory.levelReq[item.tableIndex] > this.game.mainPanel.playerPet.level) {
                result = 2;
            } else if ((1 << this.scene.playerPet.stance & Inventory.durability[item.tableIndex]) == 0) {
                result = 3;
            } else if ((1 << this.scene.playerPet.tier & Inventory.equipFlags[item.tableIndex]) == 0) {
                result = 4;
            } else if (item.getSmallIndex() == slot) {
                result = 0;
            } else {
                // A piece for another slot can still fit slot 2 when its small index is 8 and the
                // stat table entry for the pet's tier, stance and subType names its type.
                if (slot == 2) {
                    if (item.getSmallIndex() == 8) {
                        int packed = this.game.statTable.getIntValue(10, this.game.findStatIndex(this.game.mainPanel.playerPet.tier, this.game.mainPanel.playerPet.stance, this.game.mainPanel.playerPet.subType));
                        // Any of the four packed bytes may name this item type
                        if ((packed & 0x7f) == typeId
                                || (packed & 0x7f00) == typeId << 8
                                || (packed & 0x7f0000) == typeId << 16
                                || (packed & 0x7f000000) == typeId << 24) {
                            return 0;
                        }
                    }
                }
                result = 5;
            }
        }
        return result;
    }

    // Outgoing packet builders

    public static PacketBuffer buildViewStallRequest(int slot) {
        PacketBuffer packet = new PacketBuffer(16804);
        packet.writeInt(slot);
        return packet;
    }

    public static PacketBuffer buildHostingRequest(byte cmd) {
        PacketBuffer packet = new PacketBuffer(16767);
        packet.writeByte(cmd);
        return packet;
    }

    public static PacketBuffer buildProfessionRequest(byte a, byte b, byte c) {
        PacketBuffer packet = new PacketBuffer(16862);
        packet.writeByte(a);
        packet.writeByte(b);
        packet.writeByte(c);
        return packet;
    }

    public static PacketBuffer buildUseRequest(byte cmd, int idx, int count) {
        PacketBuffer packet = new PacketBuffer(16661);
        // Clears done before writing. Only buildUseRequest, buildClaimRequest, buildPurchase,
        // buildBuyBackRequest and buildHealRequest do this; every other builder leaves the
        // PacketBuffer default.
        packet.done = false;
        packet.writeByte(cmd);
        packet.writeShort(idx);
        packet.writeByte(count);
        return packet;
    }

    public static PacketBuffer buildStallRequest(byte cmd, boolean flag) {
        PacketBuffer packet = new PacketBuffer(16807);
        packet.writeByte(cmd);
        packet.writeByte(flag ? 1 : 0);
        return packet;
    }

    public static PacketBuffer buildClaimRequest(int id, byte cmd) {
        PacketBuffer packet = new PacketBuffer(16818);
        packet.done = false;
        packet.writeShort(id);
        packet.writeByte(cmd);
        return packet;
    }

    /**
     * Writes seven fields in parameter order with mixed widths: short, byte, int, int, byte,
     * short, then the boolean as one byte.
     */
    public static PacketBuffer buildAuctionListRequest(int a, int b, int c, int d, int e, int f, boolean g) {
        PacketBuffer packet = new PacketBuffer(16800);
        packet.writeShort(a);
        packet.writeByte(b);
        packet.writeInt(c);
        packet.writeInt(d);
        packet.writeByte(e);
        packet.writeShort(f);
        packet.writeByte(g ? 1 : 0);
        return packet;
    }

    public static PacketBuffer buildPurchase(int slot, int itemId, int quantity, boolean withId) {
        PacketBuffer packet = new PacketBuffer(16827);
        packet.done = false;
        packet.writeShort(slot);
        packet.writeInt(itemId);
        packet.writeShort(quantity);
        packet.writeByte(withId ? 1 : 0);
        return packet;
    }

    public static PacketBuffer buildGuildAnswer(int idx, boolean accept) {
        PacketBuffer packet = new PacketBuffer(16771);
        packet.writeInt(idx);
        packet.writeByte(accept ? 1 : 0);
        return packet;
    }

    public static PacketBuffer buildCreateGuildRequest(String name) {
        PacketBuffer packet = new PacketBuffer(16768);
        packet.writeString(name);
        return packet;
    }

    /**
     * The first byte tells the server which set follows, then all five current keys of that set
     * are written as ints; the saved arrays are never sent here.
     */
    public static PacketBuffer buildHotkeyRequest(boolean forSkills, byte id) {
        PacketBuffer packet = new PacketBuffer(16890);
        packet.writeByte(forSkills ? 1 : 0);
        packet.writeByte(id);
        for (int i = 0; i < 5; i++) {
            if (forSkills) {
                packet.writeInt(GameSync.skillKeys[i]);
            } else {
                packet.writeInt(GameSync.itemKeys[i]);
            }
        }
        return packet;
    }

    public static PacketBuffer buildToggleInt(boolean flag, int a)
    {
        PacketBuffer packet = new PacketBuffer(16665);
        packet.writeByte(flag ? 1 : 0);
        packet.writeShort(a);
        return packet;
    }

    public static PacketBuffer buildListItemRequest(boolean flag, int b, int c, byte d, int e)
    {
        PacketBuffer packet = new PacketBuffer(16809);
        packet.writeByte(flag ? 1 : 0);
        packet.writeByte(b);
        packet.writeByte(c);
        packet.writeByte(d);
        packet.writeInt(e);
        return packet;
    }

    public static PacketBuffer buildLockRequest(byte[] data, int idx)
    {
        PacketBuffer packet = new PacketBuffer(16662);
        packet.writeInt(idx);
        packet.writeBytes(data, 0, data.length);
        return packet;
    }

    public static PacketBuffer buildListRequest(int value)
    {
        PacketBuffer packet = new PacketBuffer(16825);
        packet.writeByte(value);
        return packet;
    }

    /**
     * Splits value into a hundreds byte and a remainder byte, the same split readSetting undoes:
     * 250 is sent as 2 then 50. Values above 12799 do not fit the first byte.
     */
    public static PacketBuffer buildSettingRequest(int value, byte cmd)
    {
        PacketBuffer packet = new PacketBuffer(16860);
        packet.writeByte(value / 100);
        packet.writeByte(value % 100);
        packet.writeByte(cmd);
        return packet;
    }

    public static PacketBuffer buildApprenticeAnswer(int idx, boolean accept)
    {
        PacketBuffer packet = new PacketBuffer(16686);
        packet.writeInt(idx);
        packet.writeByte(accept ? 1 : 0);
        return packet;
    }

    public static PacketBuffer buildRenameRequest(String text)
    {
        PacketBuffer packet = new PacketBuffer(16643);
        packet.writeString(text);
        return packet;
    }

    /**
     * Uses the same packet id as buildListItemRequest but sends only three bytes, the last of them
     * 0, and no int.
     */
    public static PacketBuffer buildUnlistRequest(boolean flag, int a)
    {
        PacketBuffer packet = new PacketBuffer(16809);
        packet.writeByte(flag ? 1 : 0);
        packet.writeByte(a);
        packet.writeByte(0);
        return packet;
    }

    public static PacketBuffer buildLeaveTeamRequest()
    {
        return new PacketBuffer(16758);
    }

    public static PacketBuffer buildOptionRequest(int value)
    {
        PacketBuffer packet = new PacketBuffer(16788);
        packet.writeByte(value);
        return packet;
    }

    public static PacketBuffer buildInlayRequest(int a, int b)
    {
        PacketBuffer packet = new PacketBuffer(16656);
        packet.writeShort(a);
        packet.writeShort(b);
        return packet;
    }

    public static PacketBuffer buildSellRequest(int a, int b, int c)
    {
        PacketBuffer packet = new PacketBuffer(16828);
        packet.writeShort(a);
        packet.writeShort(b);
        packet.writeByte(c);
        return packet;
    }

    public static PacketBuffer buildDisbandGuildRequest()
    {
        return new PacketBuffer(16769);
    }

    public static PacketBuffer buildBuyBackRequest(int slot, int itemId)
    {
        PacketBuffer packet = new PacketBuffer(16820);
        packet.done = false;
        packet.writeShort(slot);
        packet.writeInt(itemId);
        return packet;
    }

    public static PacketBuffer buildCraftRequest(int a, int b, int c)
    {
        PacketBuffer packet = new PacketBuffer(16799);
        packet.writeShort(a);
        packet.writeShort(b);
        packet.writeShort(c);
        return packet;
    }

    public static PacketBuffer buildGuildInvite(int id)
    {
        PacketBuffer packet = new PacketBuffer(16770);
        packet.writeInt(id);
        return packet;
    }

    /**
     * The trailing byte is always 10.
     */
    public static PacketBuffer buildGoldExchangeRequest(int slot, int itemId)
    {
        PacketBuffer packet = new PacketBuffer(16801);
        packet.writeInt(slot);
        packet.writeShort(itemId);
        packet.writeByte(10);
        return packet;
    }

    public static PacketBuffer buildSkillListRequest()
    {
        return new PacketBuffer(16664);
    }

    public static PacketBuffer buildStatusRequest(int itemId)
    {
        PacketBuffer packet = new PacketBuffer(16666);
        packet.writeInt(itemId);
        return packet;
    }

    public static PacketBuffer buildAuctionRequest(int groupId, int itemId)
    {
        PacketBuffer packet = new PacketBuffer(16803);
        packet.writeInt(groupId);
        packet.writeInt(itemId);
        return packet;
    }

    public static PacketBuffer buildSortBagRequest()
    {
        return new PacketBuffer(16668);
    }

    public static PacketBuffer buildDeleteMailRequest(int a, int b)
    {
        PacketBuffer packet = new PacketBuffer(16847);
        packet.writeInt(a);
        packet.writeShort(b);
        return packet;
    }

    public static PacketBuffer buildPetListRequest()
    {
        return new PacketBuffer(16784);
    }

    public static PacketBuffer buildCommandRequest(int id, int flag)
    {
        PacketBuffer packet = new PacketBuffer(16805);
        packet.writeInt(id);
        packet.writeByte(flag);
        return packet;
    }

    public static PacketBuffer buildMenuRequest()
    {
        return new PacketBuffer(16789);
    }

    public static PacketBuffer buildRequest8()
    {
        return new PacketBuffer(16783);
    }

    public static PacketBuffer buildFunctionRequest(int slot)
    {
        PacketBuffer packet = new PacketBuffer(16826);
        packet.writeShort(slot);
        return packet;
    }

    public static PacketBuffer buildLeaveGuildRequest()
    {
        return new PacketBuffer(16775);
    }

    public static PacketBuffer buildIdentifyRequest(int slot)
    {
        PacketBuffer packet = new PacketBuffer(16795);
        packet.writeShort(slot);
        return packet;
    }

    public static PacketBuffer buildGuildInfoRequest()
    {
        return new PacketBuffer(16776);
    }

    public static PacketBuffer buildDismantleRequest(int slot)
    {
        PacketBuffer packet = new PacketBuffer(16798);
        packet.writeShort(slot);
        return packet;
    }

    public static PacketBuffer buildStorageRequest()
    {
        return new PacketBuffer(16777);
    }

    public static PacketBuffer buildEnhanceRequest(int slot)
    {
        PacketBuffer packet = new PacketBuffer(16794);
        packet.writeShort(slot);
        return packet;
    }

    public static PacketBuffer buildServiceRequest(int slot)
    {
        PacketBuffer packet = new PacketBuffer(16821);
        packet.writeShort(slot);
        return packet;
    }

    public static PacketBuffer buildHealRequest(int id)
    {
        PacketBuffer packet = new PacketBuffer(16819);
        packet.done = false;
        packet.writeShort(id);
        return packet;
    }

    public static PacketBuffer buildDungeonRequest(int stage)
    {
        PacketBuffer packet = new PacketBuffer(16669);
        packet.writeShort(stage);
        return packet;
    }

    public static PacketBuffer buildTakeAttachmentRequest(int id)
    {
        PacketBuffer packet = new PacketBuffer(16845);
        packet.writeInt(id);
        return packet;
    }

    public static PacketBuffer buildMailPageRequest(int slot)
    {
        PacketBuffer packet = new PacketBuffer(16843);
        packet.writeShort(slot);
        return packet;
    }

    public static PacketBuffer buildReadMailRequest(int id)
    {
        PacketBuffer packet = new PacketBuffer(16844);
        packet.writeInt(id);
        return packet;
    }

    public static PacketBuffer buildPetFightRequest(int a)
    {
        PacketBuffer packet = new PacketBuffer(16787);
        packet.writeByte(a);
        return packet;
    }

    public static PacketBuffer buildPetReleaseRequest(int a)
    {
        PacketBuffer packet = new PacketBuffer(16785);
        packet.writeByte(a);
        return packet;
    }

    public static PacketBuffer buildSideRequest(int a)
    {
        PacketBuffer packet = new PacketBuffer(16786);
        packet.writeByte(a);
        return packet;
    }

    public static PacketBuffer buildApprenticeInvite(int id)
    {
        PacketBuffer packet = new PacketBuffer(16687);
        packet.writeInt(id);
        return packet;
    }

    public static PacketBuffer buildPetFuseRequest(int a)
    {
        PacketBuffer packet = new PacketBuffer(16678);
        packet.writeByte(a);
        return packet;
    }

    public static PacketBuffer buildPetDevourRequest(int a)
    {
        PacketBuffer packet = new PacketBuffer(16679);
        packet.writeByte(a);
        return packet;
    }

    public static PacketBuffer buildStallBuyRequest(int owner, int slot)
    {
        PacketBuffer packet = new PacketBuffer(16806);
        packet.writeInt(owner);
        packet.writeByte(slot);
        return packet;
    }

    public static PacketBuffer buildInteractRequest(int type, int id)
    {
        PacketBuffer packet = new PacketBuffer(16851);
        packet.writeByte(type);
        packet.writeInt(id);
        return packet;
    }

    public static PacketBuffer buildPkRequest(int id)
    {
        PacketBuffer packet = new PacketBuffer(16816);
        packet.writeInt(id);
        return packet;
    }

    public static PacketBuffer buildDonationQuery()
    {
        return new PacketBuffer(16779);
    }

    public static PacketBuffer buildUnstuckRequest()
    {
        return new PacketBuffer(16858);
    }

    public static PacketBuffer buildSkillGradeRequest(int grade)
    {
        PacketBuffer packet = new PacketBuffer(16680);
        packet.writeShort(grade);
        return packet;
    }

    /**
     * The packet id comes from the caller, so one builder serves several request types with the
     * same two-byte body.
     */
    public static PacketBuffer buildRechargeRequest(int type, int a, int b)
    {
        PacketBuffer packet = new PacketBuffer(type);
        packet.writeByte(a);
        packet.writeByte(b);
        return packet;
    }

    /**
     * Errors are ignored, and only the first success is used: it stores the sender id and the two
     * strings, marks loggedIn, and shows dialog 76 with both strings joined by "|".
     */
    public void handleFriendMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        if (!packet.isError() && !this.loggedIn) {
            this.inviteFrom = stream.readInt();
            this.loginName = packet.readString();
            this.serverName = packet.readString();
            this.loggedIn = true;
            this.game.messagePanel.show(76, this.loginName + "|" + this.serverName, 1, 1);
        }
    }

    /**
     * The team builders are instance methods, although only buildKickRequest and
     * buildPromoteRequest read instance state.
     */
    public PacketBuffer buildCreateTeamRequest() {
        return new PacketBuffer(16752);
    }

    public PacketBuffer buildTeamRequest(int a, int b) {
        PacketBuffer packet = new PacketBuffer(16754);
        packet.writeByte(a);
        packet.writeInt(b);
        return packet;
    }

    /**
     * The body order is a, c, b, which differs from the parameter order: two bytes first, then the
     * int.
     */
    public PacketBuffer buildTeamAnswer(int a, int b, int c) {
        PacketBuffer packet = new PacketBuffer(16756);
        packet.writeByte(a);
        packet.writeByte(c);
        packet.writeInt(b);
        return packet;
    }

    /**
     * Echoes the two header ints from readHeaderAndInfo, then the byte count of data, the bytes
     * one by one, and two ints.
     */
    public PacketBuffer buildTradeOffer(byte[] data, int a, int b) {
        PacketBuffer packet = new PacketBuffer(16813);
        packet.writeInt(this.headerA);
        packet.writeInt(this.headerB);
        packet.writeByte(data.length);

        for (byte datum : data) {
            packet.writeByte(datum);
        }

        packet.writeInt(a);
        packet.writeInt(b);
        return packet;
    }

    /**
     * The pet's title is cleared even when the reply is an error.
     */
    public void handleQuestReply(PacketRecord packet) throws IOException {
        if (!packet.isError()) {
            String text = packet.readString();
            this.game.shopPanel.addMessage((byte) 3, 0, this.game.mainPanel.playerPet.timer, 0, text);
        }

        this.game.mainPanel.playerPet.title = "";
    }

    /**
     * A leading int of 0 updates one team row named by the following byte. Any other value becomes
     * the team id, the whole member list is reread, and the map focus moves to the tile of the
     * member in row 0 if that member is present in the scene.
     */
    public void readStatsUpdate(PacketRecord packet, DataInputStream stream) throws IOException {
        int value = stream.readInt();
        if (value == 0) {
            byte row = stream.readByte();
            scoreTable.readRow(packet, stream, row);
            this.game.messagePanel.needsRedraw = true;
        } else {
            this.activeIndex = value;
            this.readMembers(packet, stream);
            int memberId = scoreTable.getIntValue(0, 0);
            Pet pet = this.scene.findPet(memberId);
            if (pet != null) {
                this.scene.focusTile = this.scene.triangleAt(pet.posX, pet.posY);
            }
        }
    }

    /**
     * Every piece is replaced by a fresh MapObject before any data is read, so pieces not listed
     * in the loaded entries stay empty. Each loaded entry carries its own index byte. The price
     * arrays are always reallocated, and stay zero when withPrices is false.
     */
    public void readPieces(PacketRecord packet, DataInputStream stream, boolean withPrices) throws IOException {
        this.pieceCount = stream.readByte();
        this.currentPiece = stream.readByte();
        this.pieces = new MapObject[this.pieceCount];

        for (byte i = 0; i < this.pieceCount; i = (byte)(i + 1)) {
            this.pieces[i] = new MapObject(this.scene);
        }

        byte count = stream.readByte();

        // Entries may come in any order; an index outside 0 to pieceCount-1 throws.
        for (int i = 0; i < count; ++i) {
            byte idx = stream.readByte();
            this.pieces[idx].load(packet, stream);
        }

        this.goldPrices = new int[this.pieceCount];
        this.copperPrices = new int[this.pieceCount];
        if (withPrices) {
            for (int idx = 0; idx < this.pieceCount; ++idx) {
                this.goldPrices[idx] = stream.readInt();
                this.copperPrices[idx] = stream.readInt();
            }
        }

    }

    /**
     * The eleven-short array receives only entries 0 and 1 here, read in between timeA and timeB,
     * which is a different layout from bit 2 of readStatusBlock.
     */
    public void readHeaderStats(DataInputStream stream) throws IOException {
        this.game.mainPanel.playerPet.highlight = stream.readByte();
        this.game.mainPanel.playerPet.level = stream.readByte();
        this.flagsValue = stream.readInt();
        this.timeA = stream.readShort();
        this.shortsEleven[0] = stream.readShort();
        this.timeB = stream.readShort();
        this.shortsEleven[1] = stream.readShort();
    }

    /**
     * A flag of true reads scoreA, pageLimit and levelValues[1] and [2]; false discards an int and
     * reads posY and levelValues2[1]. Index 0 of both arrays is never written.
     */
    public void readLevelData(DataInputStream stream, boolean flag) throws IOException {
        if (flag) {
            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();

            for (int i = 1; i <= 2; ++i) {
                this.levelValues[i] = stream.readInt();
            }
        } else {
            stream.readInt();
            this.posY = stream.readInt();

            for (int i = 1; i <= 1; ++i) {
                this.levelValues2[i] = stream.readInt();
            }
        }

    }

    /**
     * A team-membership test: it is false without a team (activeIndex 0 or below); otherwise it
     * looks for flagId among the member ids in column 0.
     */
    public boolean hasFlagSet(int flagId) {
        return this.activeIndex <= 0 ? false : scoreTable.indexOfInt(0, flagId) >= 0;
    }

    /**
     * statId is a row number; the packet carries the member id stored in that row's column 0.
     */
    public PacketBuffer buildKickRequest(int statId) {
        PacketBuffer packet = new PacketBuffer(16757);
        int idx = scoreTable.getIntValue(0, statId);
        packet.writeInt(idx);
        return packet;
    }

    public PacketBuffer buildDropRequest(int gridX, int gridY, int value) {
        PacketBuffer packet = new PacketBuffer(16660);
        packet.writeByte(gridX);
        packet.writeShort(gridY);
        packet.writeByte(value);
        return packet;
    }

    public void resetStatus() {
        this.activeIndex = 0;
        this.game.messagePanel.show(240, (String) null, 1, 0);
    }

    /**
     * The swap must happen first, because updateStatFromBag reads the slot's new template.
     */
    public void setStatAt(int statIdx, int value) {
        this.bagA.swapSlot(statIdx, this.bagB, value);
        this.updateStatFromBag(statIdx);
    }

    /**
     * A kind byte of 1 stores the id in inviteTarget and shows dialog 35; any other kind stores it
     * in inviteSource and shows dialog 419. Both read an int and then a string.
     */
    public void handleRecordsMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        if (stream.readByte() == 1) {
            this.inviteTarget = stream.readInt();
            String text = packet.readString();
            this.game.messagePanel.show(35, text, 1, 1);
        } else {
            this.inviteSource = stream.readInt();
            String text = packet.readString();
            this.game.messagePanel.show(419, text, 1, 1);
        }

    }

    /**
     * Rebuilds the team as the player alone in row 0: the id from playerPet.timer, the icon from
     * stats[0], the level and the name. The player's party role is reset to 0.
     */
    public void readInventoryReset(DataInputStream stream) throws IOException {
        this.activeIndex = stream.readInt();
        this.game.mainPanel.playerPet.partyRole = 0;
        scoreTable.clearInt(0);
        scoreTable.setInt(0, 0, this.scene.playerPet.timer);
        scoreTable.setByte((byte)1, 0, (byte) this.game.mainPanel.playerPet.stats[0]);
        scoreTable.setByte((byte)3, 0, this.scene.playerPet.level);
        scoreTable.setString(4, 0, this.scene.playerPet.name);
    }

    public PacketBuffer buildPromoteRequest(int statId) {
        PacketBuffer packet = new PacketBuffer(16764);
        int idx = scoreTable.getIntValue(0, statId);
        packet.writeInt(idx);
        return packet;
    }

    /**
     * The party role byte comes first, then a count and, for each row, its row index and data.
     * Rows not named keep their old contents apart from what clearInt(0) does to column 0.
     */
    public void readMembers(PacketRecord packet, DataInputStream stream) throws IOException {
        this.game.mainPanel.playerPet.partyRole = stream.readByte();
        scoreTable.clearInt(0);
        byte count = stream.readByte();

        for (int i = 0; i < count; ++i) {
            byte row = stream.readByte();
            scoreTable.readRow(packet, stream, row);
        }

    }

    /**
     * The leading byte is read and discarded.
     */
    public void readScoresAfterByte(DataInputStream stream) throws IOException {
        stream.readByte();
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * State 6 is sent but not remembered in stateA; every other state id is stored before the
     * packet is built.
     */
    public PacketBuffer buildStateRequest(byte stateId) {
        PacketBuffer packet = new PacketBuffer(16812);
        if (stateId != 6) {
            this.stateA = stateId;
        }

        packet.writeByte(stateId);
        packet.writeInt(this.headerA);
        packet.writeInt(this.headerB);
        return packet;
    }

    /**
     * Kind 0 or 2 leaves the team; only kind 2 shows dialog 239. Kind 1 rereads the members and
     * shows dialog 242 when the player's role drops from nonzero to 0, otherwise dialog 241. Other
     * kinds read nothing more.
     */
    public void readMemberChange(PacketRecord packet, DataInputStream stream) throws IOException {
        switch(stream.readByte()) {
            case 0:
                this.activeIndex = 0;
                this.game.mainPanel.clearParty();
                break;
            case 1:
                String text = packet.readString();
                byte previousRole = this.game.mainPanel.playerPet.partyRole;
                this.readMembers(packet, stream);
                if (previousRole != 0 && this.game.mainPanel.playerPet.partyRole == 0) {
                    this.game.messagePanel.show(242, text, 1, 0);
                } else {
                    this.game.messagePanel.show(241, text, 1, 0);
                }
                break;
            case 2:
                this.activeIndex = 0;
                this.game.mainPanel.clearParty();
                this.game.messagePanel.show(239, (String) null, 1, 0);
        }

    }

    /**
     * Sections are read in the order of bits 1, 8, 2, 16, 64, 4, not in bit order, and only when
     * their bit is set. For example, mask 0x12 reads the two times and eleven shorts, then scoreA
     * and pageLimit.
     */
    public void readStatusBlock(DataInputStream stream) throws IOException {
        int mask = stream.readInt();
        if ((mask & 1) != 0) {
            for (int i = 0; i < 8; ++i) {
                this.shortsEight[i] = stream.readShort();
            }

            this.scoreB = stream.readShort();
            if (this.scoreB == 0) {
                // clears bit 0 of the pending mask
                this.pendingMask |= 1;
                --this.pendingMask;
            }

            // New base stats discard any point allocation pending in the guild panel, which
            // buildStatPointsRequest would send.
            this.game.guildPanel.slotCounts = new short[11];
        }

        if ((mask & 8) != 0) {
            this.game.mainPanel.playerPet.highlight = stream.readByte();
            this.game.mainPanel.playerPet.level = stream.readByte();
            this.flagsValue = stream.readInt();
        }

        if ((mask & 2) != 0) {
            this.timeA = stream.readShort();
            this.timeB = stream.readShort();

            for (int i = 0; i < 11; ++i) {
                this.shortsEleven[i] = stream.readShort();
            }
        }

        if ((mask & 16) != 0) {
            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();
        }

        if ((mask & 64) != 0) {
            this.scene.playerPet.titleId = stream.readShort();
        }

        if ((mask & 4) != 0) {
            this.extraValues = new int[stream.readByte()];

            for (int i = 0; i < this.extraValues.length; ++i) {
                this.extraValues[i] = stream.readInt();
            }
        }

    }

    /**
     * Tests bit levelCheck of bitmask: levelCheck 3 with bitmask 8 is true. Java takes a shift
     * count modulo 32, so levelCheck 33 tests bit 1.
     */
    public boolean isFlagSet(int bitmask) {
        return (1 << this.levelCheck & bitmask) != 0;
    }

    /**
     * Sends the whole slotCounts array; readStatusBlock resets it to eleven zeros whenever base
     * stats arrive.
     */
    public PacketBuffer buildStatPointsRequest() {
        PacketBuffer packet = new PacketBuffer(16667);
        packet.writeShorts(this.game.guildPanel.slotCounts, 0, this.game.guildPanel.slotCounts.length);
        return packet;
    }

    /**
     * The leading int is discarded; only the string reaches dialog 346.
     */
    public void readTextMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        stream.readInt();
        String text = packet.readString();
        this.game.messagePanel.show(346, text, 1, 0);
    }

    public void readChoice(DataInputStream stream) throws IOException {
        // A leading byte of 0 picks bagB, and any other value picks bagA.
        Inventory target = stream.readByte() == 0 ? this.bagB : this.bagA;
        target.readSlotFlags(stream);
        this.pageLimit = stream.readInt();
    }

    /**
     * Like the team-list branch of readStatsUpdate, but the focus moves only when row 0 holds
     * someone other than the player, whose id readInventoryReset stores from playerPet.timer.
     */
    public void readSlotsAndCheck(PacketRecord packet, DataInputStream stream) throws IOException {
        this.readMembers(packet, stream);
        int memberId = scoreTable.getIntValue(0, 0);
        if (memberId != this.scene.playerPet.timer) {
            Pet pet = this.scene.findPet(memberId);
            if (pet != null) {
                this.scene.focusTile = this.scene.triangleAt(pet.posX, pet.posY);
            }
        }

    }

    public void readPair(DataInputStream stream) throws IOException {
        this.bagB.readSlotFlags(stream);
        this.bagC.readSlotFlags(stream);
    }

    /**
     * A negative index appends bagA's full slot contents after the short; a zero or positive index
     * sends the short alone.
     */
    public PacketBuffer buildEquipRequest(int itemIdx) {
        PacketBuffer packet = new PacketBuffer(16659);
        packet.writeShort(itemIdx);
        if (itemIdx < 0) {
            this.bagA.writeSlots(packet);
        }

        return packet;
    }

    public void readLevelInfo(PacketRecord packet, DataInputStream stream) throws IOException {
        this.levelCheck = stream.readShort();
        this.levelValues[1] = stream.readInt();
        stream.readInt();
        this.game.mainPanel.playerPet.title = packet.readString();
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /** The guild's information (16779) that CharacterMenuPanel.drawGuildInfo shows: members, funds, construction, member cap, level, buildings. */
    public void readGuildInfo(DataInputStream stream) throws IOException {
        // The widths are fixed: short, int, int, short, byte, then a byte count of one-byte
        // building ids.
        this.memberCount = stream.readShort();
        this.funds = stream.readInt();
        this.construction = stream.readInt();
        this.memberLimit = stream.readShort();
        this.guildLevel = stream.readByte();
        this.buildings = new int[stream.readByte()];
        for (int i = 0; i < this.buildings.length; i++) {
            this.buildings[i] = stream.readByte();
        }
    }

    /**
     * The level data is read first, in its long form unless the guild panel's button code is 12.
     * Codes 3, and 2, 13 or 19, then read the slot flags of bagD or bagB respectively; any other
     * code reads nothing more.
     */
    public void readModeBag(DataInputStream stream) throws IOException {
        this.readLevelData(stream, this.game.guildPanel.buttonCode != 12);
        switch(this.game.guildPanel.buttonCode) {
            case 2:
            case 3:
            case 13:
            case 19:
                if (this.game.guildPanel.buttonCode == 3) {
                    this.bagD.readSlotFlags(stream);
                } else {
                    this.bagB.readSlotFlags(stream);
                }
            default:
        }
    }

    /**
     * Copies the sprite of the template in bag A's slot statIdx into the matching playerPet.stats
     * entries, using 0 when the slot's template index is negative. Only slots 1, 2, 3, 6 and 8
     * change anything. For example, slot 2 holding template 7 sets stats[5] and stats[6] to
     * Inventory.extras[7].
     */
    public void updateStatFromBag(int statIdx) {
        short templateId = bagA.slots[statIdx].tableIndex;
        int sprite = templateId >= 0 ? Inventory.extras[templateId] : 0;

        switch(statIdx) {
            case 1:
                this.game.mainPanel.playerPet.stats[1] = (short) sprite;
                break;
            case 2:
                this.game.mainPanel.playerPet.stats[5] = (short) sprite;
                this.game.mainPanel.playerPet.stats[6] = (short) sprite;
                break;
            case 3:
                this.game.mainPanel.playerPet.stats[7] = (short) sprite;
                this.game.mainPanel.playerPet.stats[8] = (short) sprite;
                break;
            case 6:
                this.game.mainPanel.playerPet.stats[2] = (short) sprite;
                break;
            case 8:
                this.game.mainPanel.playerPet.stats[3] = (short) sprite;
                this.game.mainPanel.playerPet.stats[4] = (short) sprite;
                break;
        }

    }

    /**
     * Has the same layout as readPhaseScores: mode byte, a discarded short, bagB's flags, then the
     * score pair.
     */
    public void readFlagA(DataInputStream stream) throws IOException {
        this.inlayMode = stream.readByte();
        stream.readShort();
        this.bagB.readSlotFlags(stream);
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * Makes two passes with the same test, first counting and then filling, so the index array is
     * exactly as long as the number of matching bag B pieces. The returned Inventory is built from
     * bagB and those indexes.
     */
    public Inventory findItemGroup(int slot) {
        int num = 0;

        int idx;
        for (idx = 0; idx < this.bagB.size; ++idx) {
            if (checkPieceRequirement(this.bagB.slots[idx], slot) == 0) {
                ++num;
            }
        }

        short[] indices = new short[num];
        num = 0;

        for (idx = 0; idx < this.bagB.size; idx = (short)(idx + 1)) {
            if (checkPieceRequirement(this.bagB.slots[idx], slot) == 0) {
                indices[num] = (short) idx;
                ++num;
            }
        }

        return new Inventory(this.bagB, indices);
    }

    /**
     * Kind 0 resets the level data, and the long exp value is present only when the new levelCheck
     * is above 0, so the message length depends on that byte. Kind 1 shows a chat string in dialog
     * 95, kind 2 shows dialog 347, and other kinds read nothing.
     */
    public void readActionType(PacketRecord packet, DataInputStream stream) throws IOException {
        switch(stream.readByte()) {
            case 0:
                this.levelCheck = stream.readUnsignedByte();
                this.levelValues[1] = 0;
                if (this.levelCheck > 0) {
                    this.expValue = stream.readLong();
                }
                break;
            case 1:
                this.chatBuffer = packet.readString();
                this.game.messagePanel.show(95, this.chatBuffer, 1, 0);
                break;
            case 2:
                this.game.messagePanel.show(347, (String) null, 1, 0);
        }

    }

    public void readMapInfo(DataInputStream stream) throws IOException {
        stream.readShort();
        this.bagB.readSlotFlags(stream);
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * A negative leading short means a full refresh: header stats, the flip flag, then all bags
     * through readBags. Otherwise it is a single equip change that updates bags B and A.
     */
    public void readPieceFlag(PacketRecord packet, DataInputStream stream) throws IOException {
        if (stream.readShort() < 0) {
            this.readHeaderStats(stream);
            this.game.mainPanel.playerPet.flipped = stream.readByte() > 0;
            this.readBags(packet, stream);
        } else {
            // The id in bag A's slot 5 is saved before the flags are read, so the pet follows a
            // new target only when that slot's id actually changed.
            short previousId = this.bagA.slots[5].index;
            byte statIdx = stream.readByte();
            this.bagB.readSlotFlags(stream);
            this.bagA.readSlotFlags(stream);
            short currentId = this.bagA.slots[5].index;
            if (currentId != previousId) {
                this.game.mainPanel.playerPet.followTarget(currentId);
            }

            // Header stats come after both bags on this path but before the flip byte, and the
            // appearance update must wait until bag A is current.
            this.readHeaderStats(stream);
            this.updateStatFromBag(statIdx);
            this.game.mainPanel.playerPet.flipped = stream.readByte() > 0;
        }

    }

    /**
     * Discards a short, then reads bagB's slot flags.
     */
    public void skipShort(DataInputStream stream) throws IOException {
        stream.readShort();
        this.bagB.readSlotFlags(stream);
    }

    /**
     * Four header bytes pick what follows. Each bit of changed selects a bag, read in the order A
     * (1), B (8), D (16), C (2), E (4); the same bit in full picks a full or partial read, and
     * mode is passed on. For example, changed 9 with full 8 reads bag A partially and then bag B
     * in full. Returns changed.
     */
    public int readBags(PacketRecord packet, DataInputStream stream) throws IOException {
        int changed = stream.readUnsignedByte();
        int full = stream.readUnsignedByte();
        int mode = stream.readUnsignedByte();
        int hasScores = stream.readByte() > 0 ? 1 : 0;
        if (GameView.hasFlags(changed, 1)) {
            this.bagA.readSlots(packet, stream, GameView.hasFlags(full, 1), mode);
        }

        if (GameView.hasFlags(changed, 8)) {
            this.bagB.readSlots(packet, stream, GameView.hasFlags(full, 8), mode);
        }

        if (GameView.hasFlags(changed, 16)) {
            this.bagD.readSlots(packet, stream, GameView.hasFlags(full, 16), mode);
        }

        if (GameView.hasFlags(changed, 2)) {
            this.bagC.readSlots(packet, stream, GameView.hasFlags(full, 2), mode);
        }

        if (GameView.hasFlags(changed, 4)) {
            this.bagE.readSlots(packet, stream, GameView.hasFlags(full, 4), mode);
        }

        if (hasScores != 0) {
            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();
        }

        return changed;
    }

    /**
     * Has the same field order as readFlagA.
     */
    public void readPhaseScores(DataInputStream stream) throws IOException {
        this.inlayMode = stream.readByte();
        stream.readShort();
        this.bagB.readSlotFlags(stream);
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * For button codes 1 and 15 the skill table is rowTable, and for 16 and 17 it is the current
     * piece's sequencer; either way the row keyed by the short is updated, or appended when
     * missing.
     */
    public void readTaskSlots(PacketRecord packet, DataInputStream stream) throws IOException {
        this.readLevelData(stream, this.game.guildPanel.buttonCode != 12);
        RecordTable table;
        short key;
        int value;
        byte level;
        switch(this.game.guildPanel.buttonCode) {
            case 1:
            case 15:
            case 16:
            case 17:
                table = this.rowTable;
                if (this.game.guildPanel.buttonCode == 16 || this.game.guildPanel.buttonCode == 17) {
                    table = this.pieces[this.currentPiece].sequencer;
                }

                key = stream.readShort();
                value = stream.readInt();
                level = stream.readByte();
                int row = table.indexOfShort((short)0, key);
                // ready stays false for a new row and becomes true only when the stored level is
                // below the new one: stored level 2 and received level 3 gives true.
                this.ready = false;
                if (row < 0) {
                    row = table.rowCount;
                    table.resize(table.rowCount + 1);
                    table.setShort((short)0, row, key);
                } else {
                    this.ready = table.getByte((byte)2, row) < level;
                }

                table.setInt(1, row, value);
                table.setByte((byte)2, row, level);
                break;
            case 2:
            case 3:
            case 19:
                if (this.game.guildPanel.buttonCode == 3) {
                    this.bagD.readSlots(packet, stream, false, 3);
                } else {
                    this.bagB.readSlots(packet, stream, false, 3);
                }
                break;
            case 13:
                if (this.game.guildPanel.buttonCode == 3) {
                    this.bagD.readSlotFlags(stream);
                } else {
                    this.bagB.readSlotFlags(stream);
                }
                break;
            // Code 14 reads nothing and only requests a redraw; other codes read nothing after the
            // level data.
            case 14:
                this.game.mainPanel.needsRedraw = true;
        }

    }

    /**
     * Discards a short, then reads the inlay mode byte and bagB's slot flags.
     */
    public void skipBoth(DataInputStream stream) throws IOException {
        stream.readShort();
        this.inlayMode = stream.readByte();
        this.bagB.readSlotFlags(stream);
    }

    /**
     * The row count comes first and sizes rowTable before the rows are read into it.
     */
    public void readPieceDetail(PacketRecord packet, DataInputStream stream) throws IOException {
        byte rows = stream.readByte();
        this.rowTable.allocate(rows);
        this.rowTable.read(packet, stream);
    }

    public void readScores(DataInputStream stream) throws IOException {
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * Gives both trade pages empty inventories and zeroes their page values and both states;
     * buildTradeInvite calls this before readPages can fill them.
     */
    public void resetSlots() {
        this.slotPrimary = new Inventory(0, false);
        this.slotSecondary = new Inventory(0, false);
        this.pageA = 0;
        this.pageB = 0;
        this.pageC = 0;
        this.pageD = 0;
        this.stateA = 0;
        this.stateB = 0;
    }

    /**
     * Unlike readTaskSlots, this updates only a row that already exists in rowTable and never
     * appends one. The guild panel's pending index is cleared in both outcomes.
     */
    public void readRemaining(PacketRecord packet, DataInputStream stream) throws IOException {
        short key = stream.readShort();
        int value = stream.readInt();
        byte level = stream.readByte();
        int row = this.rowTable.indexOfShort((short)0, key);
        if (row >= 0) {
            this.rowTable.setInt(1, row, value);
            this.rowTable.setByte((byte)2, row, level);
        }

        this.game.guildPanel.pendingIndex2 = -1;
        // On success an effect actor is placed in a free unit slot four units below the player and
        // on the player's triangle, and dialog 365 shows the skill's name with the top byte of
        // value. For example, value 0x03000064 gives "3". On error the score pair follows instead.
        if (!packet.isError()) {
            short slot = this.scene.freeSlot();
            MapActor actor = new MapActor(this.scene, slot, 3, (byte)6);
            actor.setPosition(this.game.mainPanel.playerPet.posX, this.game.mainPanel.playerPet.posY + 4, 0);
            actor.triangle = this.game.mainPanel.playerPet.triangle;
            this.scene.units[slot] = actor;
            String topByte = "" + (value >> 24);
            this.game.messagePanel.show(365, GameMain.skillNames[key] + "|" + topByte, 1, 0);
        } else {
            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();
        }

    }

    /**
     * The layout is fixed whatever the kind, so every byte is consumed before the switch. Kinds 0
     * and 2 show the amount, kind 3 shows the extra int and the amount, and other kinds show
     * nothing.
     */
    public void readCurrent(DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        int amount = stream.readInt();
        stream.readByte();
        stream.readByte();
        int extra = stream.readInt();
        switch(kind) {
            case 0:
                this.game.messagePanel.show(315, "" + amount, 1, 0);
                break;
            case 2:
                this.game.messagePanel.show(314, "" + amount, 1, 0);
                break;
            case 3:
                this.game.messagePanel.show(313, extra + "|" + amount, 1, 1);
        }

    }

    /**
     * After the score pair, true brings coordinates. False brings auction row 0 and its item; when
     * the auction table is empty, one row is allocated and the item list is resized to one first,
     * so row 0 always exists before it is overwritten.
     */
    public void readCurrentPiece(PacketRecord packet, DataInputStream stream) throws IOException {
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
        if (stream.readBoolean()) {
            this.lastX = stream.readInt();
            this.lastY = stream.readInt();
        } else {
            if (this.game.guildPanel.auctionTable.rowCount > 0) {
                this.game.guildPanel.auctionTable.readRow(packet, stream, 0);
            } else {
                this.game.guildPanel.auctionTable.allocate(1);
                this.game.guildPanel.auctionTable.readRow(packet, stream, 0);
                this.game.guildPanel.auctionItems.resize(1);
            }

            this.game.guildPanel.auctionItems.slots[0] = new Piece(stream, false);
            this.bagB.readSlotFlags(stream);
        }

    }

    /**
     * Has the same layout as readScores.
     */
    public void readScoreB(DataInputStream stream) throws IOException {
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * The piece named by the second byte always has flagA cleared. An active message then loads a
     * further piece, whose index comes next, and makes it the pet's child.
     */
    public void readPieceState(PacketRecord packet, DataInputStream stream) throws IOException {
        boolean active = stream.readByte() > 0;
        byte idx = stream.readByte();
        this.pieces[idx].flagA = 0;
        if (active) {
            this.countdownTicks = 0;
            byte next = stream.readByte();
            this.pieces[next].load(packet, stream);
            this.game.mainPanel.playerPet.childId = this.pieces[next].id;
        } else {
            this.countdownTicks = 20;
        }

    }

    /**
     * Bits are only ever added here; readStatusBlock is the only place that removes one.
     */
    public void readMask(DataInputStream stream) throws IOException {
        this.pendingMask = (byte)(this.pendingMask | stream.readByte());
    }

    /**
     * The score pair comes before the index of the piece to reload.
     */
    public void readPieceScores(PacketRecord packet, DataInputStream stream) throws IOException {
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
        byte idx = stream.readByte();
        this.pieces[idx].load(packet, stream);
    }

    public void skipShortOnly(DataInputStream stream) throws IOException {
        stream.readShort();
    }

    /**
     * On error nothing is read; on success the partner id is stored, a byte is skipped, and the
     * text goes to dialog 394.
     */
    public void readRewardMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        if (!packet.isError()) {
            this.tradePartner = stream.readInt();
            stream.readUnsignedByte();
            String text = packet.readString();
            this.game.messagePanel.show(394, text, 1, 1);
        }

    }

    /**
     * The first two ratios are the current piece's hp and mp in thousandths of stats[0] and
     * stats[1], and the third is param1 against the level table entry for its type. Integer
     * division truncates: hp 450 of 900 gives 500, and hp 1 of 3 gives 333.
     */
    public void readRatios(DataInputStream stream) throws IOException {
        this.currentPiece = stream.readByte();
        if (this.currentPiece < 0) {
            this.petHpPermille = -1;
            this.ratioA = 0;
            this.ratioB = 0;
        } else {
            this.petHpPermille = (short)(this.pieces[this.currentPiece].hp * 1000 / this.pieces[this.currentPiece].stats[0]);
            this.ratioA = (short)(this.pieces[this.currentPiece].mp * 1000 / this.pieces[this.currentPiece].stats[1]);
            this.ratioB = (short)(this.pieces[this.currentPiece].param1 * 1000 / GameMain.levelExpTable[this.pieces[this.currentPiece].type]);
        }

    }

    /**
     * The enabled byte is read before the error check, so it is present in both outcomes. On
     * error, the extra int follows the description only when the byte was positive.
     */
    public void readToggleMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        boolean enabled = stream.readByte() > 0;
        if (!packet.isError()) {
            String text = packet.readString();
            if (enabled) {
                this.game.messagePanel.show(396, text, 1, 0);
            } else {
                this.game.messagePanel.show(398, text, 1, 0);
            }
        } else {
            this.descText = packet.readString();
            if (enabled) {
                stream.readInt();
            }
        }

    }

    /**
     * Reads the mode, posX, posZ, a discarded int, posY, levelValues2[1], then a byte-counted
     * block of raw bytes, and finally levelValues[1].
     */
    public void readState(DataInputStream stream) throws IOException {
        this.modeByte = stream.readByte();
        this.posX = stream.readShort();
        this.posZ = stream.readShort();
        stream.readInt();
        this.posY = stream.readInt();
        this.levelValues2[1] = stream.readInt();
        byte length = stream.readByte();
        this.dataBytes = new byte[length];

        for (int i = 0; i < length; ++i) {
            this.dataBytes[i] = stream.readByte();
        }

        this.levelValues[1] = stream.readInt();
    }

    /**
     * Only kind 2 shows dialog 432, with the string when one is present and an empty text
     * otherwise; other kinds still consume their string. An error message carries a single int
     * instead.
     */
    public void readNoticeMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        if (!packet.isError()) {
            boolean hasText = stream.readByte() > 0;
            byte kind = stream.readByte();
            String text;
            if (hasText) {
                text = packet.readString();
                if (kind == 2) {
                    this.game.messagePanel.show(432, text, 1, 0);
                }
            }

            if (kind == 2 && !hasText) {
                this.game.messagePanel.show(432, "", 1, 0);
            }
        } else {
            stream.readInt();
        }

    }

    /**
     * Reads only bagB's slot flags.
     */
    public void readSecondBag(DataInputStream stream) throws IOException {
        this.bagB.readSlotFlags(stream);
    }

    /**
     * Success carries a discarded int and the text for dialog 574; an error carries the score
     * pair.
     */
    public void readResultMsg(PacketRecord packet, DataInputStream stream) throws IOException {
        if (!packet.isError()) {
            stream.readInt();
            String text = packet.readString();
            this.game.messagePanel.show(574, text, 1, 0);
        } else {
            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();
        }

    }

    /**
     * State 4 on either side hides the guild panel and shows dialog 284. This check happens
     * before, and independently of, the branch below.
     */
    public void readStates(DataInputStream stream) throws IOException {
        this.stateA = stream.readByte();
        this.stateB = stream.readByte();
        if (this.stateA == 4 || this.stateB == 4) {
            this.game.guildPanel.requestHide();
            this.game.messagePanel.show(284, null, 1, 1);
        }

        // Only when both states are 6 does the score pair and bagB's flags follow; otherwise
        // nothing more is read.
        if (this.stateA == 6 && this.stateB == 6) {
            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();
            this.bagB.readSlotFlags(stream);
        } else {
            switch(this.stateB) {
                case 1:
                    // When the other side's state is 1, the client answers with state 4 if its
                    // scene is not current (buildStateRequest also sets stateA to 4); if the scene
                    // is current, it queues scene 53 instead.
                    if (!this.scene.isCurrent()) {
                        this.game.queuePacket(this.buildStateRequest((byte)4), true);
                    } else {
                        this.game.guildPanel.setPendingScene(53);
                    }
            }
        }

    }

    /**
     * The string is always read. Kind 0 shows it and queues scene 5, kind 1 only shows it, and
     * other kinds discard it.
     */
    public void readSceneMessage(PacketRecord packet, DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        String text = packet.readString();
        switch(kind) {
            case 0:
                this.game.messagePanel.showNotice(text);
                this.scene.setPendingScene(5);
                break;
            case 1:
                this.game.messagePanel.showNotice(text);
        }

    }

    /**
     * Rebuilds the key from the two bytes that buildSettingRequest writes: bytes 2 and 50 give key
     * 250. Java evaluates the two reads left to right, so the first byte is the hundreds. Keys 150
     * and 250 consume one byte that is discarded, and unknown keys consume nothing more.
     */
    public void readSetting(DataInputStream stream) throws IOException {
        short key = (short)(stream.readByte() * 100 + stream.readByte());
        switch(key) {
            case 0:
                mounted = stream.readByte() > 0;
                break;
            case 1:
                lastQuality = stream.readByte();
                break;
            case 2:
                flagA = stream.readByte() > 0;
                break;
            case 3:
                flagB = stream.readByte() > 0;
                break;
            case 4:
                flagC = stream.readByte() > 0;
                break;
            case 150:
                stream.readUnsignedByte();
                break;
            case 250:
                stream.readUnsignedByte();
        }

    }

    /**
     * The two header ints come first and are kept for later trade and state requests; the info
     * text is read and shown only when the packet is not an error.
     */
    public void readHeaderAndInfo(PacketRecord packet, DataInputStream stream) throws IOException {
        this.headerA = stream.readInt();
        this.headerB = stream.readInt();
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
        this.bagB.readSlotFlags(stream);
        if (!packet.isError()) {
            this.infoText = packet.readString();
            this.game.messagePanel.show(273, this.infoText, 1, 1);
        }

    }

    /**
     * Reads all five settings at once, unlike readSetting, and then rebuilds the matching guild
     * panel bits.
     */
    public void readSettings(DataInputStream stream) throws IOException {
        mounted = stream.readByte() > 0;
        lastQuality = stream.readByte();
        flagA = stream.readByte() > 0;
        flagB = stream.readByte() > 0;
        flagC = stream.readByte() > 0;
        // Each of bits 0x400, 0x800 and 0x1000 is cleared by setting it and then subtracting it,
        // and the XORs below then set only the bits whose setting is on. flagA maps to 0x800,
        // flagB to 0x400 and flagC to 0x1000: with only flagA on, the three bits end as 0x800.
        this.game.guildPanel.flags2 |= 0x400;
        this.game.guildPanel.flags2 -= 1024;
        this.game.guildPanel.flags2 |= 0x800;
        this.game.guildPanel.flags2 -= 2048;
        this.game.guildPanel.flags2 |= 0x1000;
        this.game.guildPanel.flags2 -= 4096;
        if (flagA) {
            this.game.guildPanel.flags2 ^= 0x800;
        }

        if (flagB) {
            this.game.guildPanel.flags2 ^= 0x400;
        }

        if (flagC) {
            this.game.guildPanel.flags2 ^= 0x1000;
        }

        // Two bytes are discarded before each list of five hotkey ints.
        stream.readByte();
        stream.readUnsignedByte();

        int idx;
        for (idx = 0; idx < 5; ++idx) {
            savedSkillKeys[idx] = stream.readInt();
        }

        stream.readByte();
        stream.readUnsignedByte();

        for (idx = 0; idx < 5; ++idx) {
            savedItemKeys[idx] = stream.readInt();
        }

    }

    /**
     * A success fills the second page and sets stateB to 2; an error fills the first page. Either
     * branch needs resetSlots to have created the slot inventories.
     */
    public void readPages(PacketRecord packet, DataInputStream stream) throws IOException {
        if (!packet.isError()) {
            this.pageC = stream.readInt();
            this.pageD = stream.readInt();
            this.slotSecondary.readSlotsSized(stream);
            this.stateB = 2;
        } else {
            this.pageA = stream.readInt();
            this.pageB = stream.readInt();
            this.slotPrimary.readSlotsSized(stream);
        }

    }

    /**
     * A positive first byte means nothing follows; otherwise a row and a value are written into
     * column 1 of bagB's codec.
     */
    public void readExtraByte(DataInputStream stream) throws IOException {
        boolean skip = stream.readByte() > 0;
        if (!skip) {
            int row = stream.readUnsignedByte();
            byte value = stream.readByte();
            this.bagB.codec.setByte((byte)1, row, value);
        }

    }

    /**
     * Action 0 replaces the whole buff table with count rows. Action 1 adds one row, reusing the
     * first row whose kind column is 0 and appending otherwise, and its count is not used. Action
     * 2 marks each matching kind and id with kind -1, leaving the row in place. Action 3 rewrites
     * columns 2 to 6 of each match. Entries with no match are still read in full.
     */
    public void readRowTable2(PacketRecord packet, DataInputStream stream) throws IOException {
        byte action = stream.readByte();
        byte count = stream.readByte();
        switch(action) {
            case 0:
                this.buffs.allocate(count);
                this.buffs.read(packet, stream);
                break;
            case 1:
                boolean reused = false;

                for (int i = 0; i < this.buffs.rowCount; ++i) {
                    if (this.buffs.getByte((byte)0, i) == 0) {
                        this.buffs.readRow(packet, stream, i);
                        reused = true;
                        break;
                    }
                }

                if (!reused) {
                    this.buffs.resize(this.buffs.rowCount + 1);
                    this.buffs.readRow(packet, stream, this.buffs.rowCount - 1);
                }
                break;
            case 2:
                for (int remaining = count; remaining > 0; --remaining) {
                    byte kind = stream.readByte();
                    int id = stream.readInt();

                    for (int row = 0; row < this.buffs.rowCount; ++row) {
                        if (this.buffs.getByte((byte)0, row) == kind && this.buffs.getIntValue(1, row) == id) {
                            this.buffs.setByteValue((byte)0, row, -1);
                            break;
                        }
                    }
                }
                break;
            case 3:
                for (int remaining = count; remaining > 0; --remaining) {
                    byte kind = stream.readByte();
                    int id = stream.readInt();
                    short shortValue = stream.readShort();
                    byte value3 = stream.readByte();
                    byte value4 = stream.readByte();
                    byte value5 = stream.readByte();
                    byte value6 = stream.readByte();

                    for (int row = 0; row < this.buffs.rowCount; ++row) {
                        if (this.buffs.getByte((byte)0, row) == kind && this.buffs.getIntValue(1, row) == id) {
                            this.buffs.setShort((short)2, row, shortValue);
                            this.buffs.setByte((byte)3, row, value3);
                            this.buffs.setByte((byte)4, row, value4);
                            this.buffs.setByte((byte)5, row, value5);
                            this.buffs.setByte((byte)6, row, value6);
                            break;
                        }
                    }
                }
        }

        // Bit 4 of the pet's flags ends set only when some buff row has kind 10: it is set first
        // and then subtracted if none is found.
        this.game.mainPanel.playerPet.flags |= 4;
        if (this.buffs.indexOfByte((byte)0, 10) < 0) {
            this.game.mainPanel.playerPet.flags -= 4;
        }

    }

    /**
     * Reads bagB's slot flags, then the score pair.
     */
    public void readBagScores(DataInputStream stream) throws IOException {
        this.bagB.readSlotFlags(stream);
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
    }

    /**
     * Resets both trade pages before the invite is built, so the reply handled by readPages finds
     * empty inventories.
     */
    public PacketBuffer buildTradeInvite(int groupId) {
        this.resetSlots();
        PacketBuffer packet = new PacketBuffer(16810);
        packet.writeInt(groupId);
        return packet;
    }

    /**
     * Kinds 0 and 4 reload the pieces, with prices only for kind 4, or read a full update of bag B
     * in mode 1 when the full byte is 0. Kinds 1 and 2 set and clear bit 2 of the pet's flags.
     * Kind 3 zeroes all prices when the full byte is set, then reads the score pair.
     */
    public void readPieceUpdate(PacketRecord packet, DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        boolean fullUpdate = stream.readByte() > 0;
        if (kind == 0 || kind == 4) {
            if (fullUpdate) {
                this.readPieces(packet, stream, kind == 4);
            } else {
                this.bagB.readSlots(packet, stream, true, 1);
            }
        }

        if (kind == 1) {
            this.game.mainPanel.playerPet.flags |= 2;
        }

        if (kind == 2) {
            this.game.mainPanel.playerPet.flags |= 2;
            this.game.mainPanel.playerPet.flags -= 2;
        }

        if (kind == 3) {
            if (fullUpdate) {
                // Needs the price arrays from an earlier readPieces; their length is pieceCount.
                for (int i = 0; i < this.goldPrices.length; ++i) {
                    this.goldPrices[i] = 0;
                    this.copperPrices[i] = 0;
                }
            }

            this.scoreA = stream.readInt();
            this.pageLimit = stream.readInt();
        }

    }

    /**
     * Tier, stance and stats[0] come from the stream, stats 1 to 6 are zeroed, and stats 7 and 8
     * are left as they are. Sprite and shadow are reset and dropped before loadBodyData rebuilds
     * the body. Header stats, the score pair and bagB's flags follow, in that order.
     */
    public void readAppearance(DataInputStream stream) throws IOException {
        this.game.mainPanel.needsRedraw = true;
        this.game.mainPanel.playerPet.tier = stream.readByte();
        this.game.mainPanel.playerPet.stance = stream.readByte();
        this.game.mainPanel.playerPet.stats[0] = (short)stream.readByte();
        this.game.mainPanel.playerPet.stats[1] = 0;
        this.game.mainPanel.playerPet.stats[2] = 0;
        this.game.mainPanel.playerPet.stats[4] = 0;
        this.game.mainPanel.playerPet.stats[3] = 0;
        this.game.mainPanel.playerPet.stats[5] = 0;
        this.game.mainPanel.playerPet.stats[6] = 0;
        if (this.game.mainPanel.playerPet.sprite != null) {
            this.game.mainPanel.playerPet.sprite.reset();
        }

        this.game.mainPanel.playerPet.sprite = null;
        if (this.game.mainPanel.playerPet.shadow != null) {
            this.game.mainPanel.playerPet.shadow.reset();
        }

        this.game.mainPanel.playerPet.shadow = null;
        this.game.mainPanel.playerPet.loadBodyData();
        this.game.mainPanel.playerPet.setFollowing(false);
        this.readHeaderStats(stream);
        this.scoreA = stream.readInt();
        this.pageLimit = stream.readInt();
        this.bagB.readSlotFlags(stream);
    }
}
