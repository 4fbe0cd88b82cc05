package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterMenuPanel extends Scene {
    /**
     * Indexed by the slot's getKind() in drawMainScreen and passed as the quality argument of
     * Piece.EMPTY.setType, so kind must stay within 0..9.
     */
    private static int[] tierRanks = {
        (0), (1), (2), (4),
        (8), (20), (20), (20),
        (20), (20)
    };
    /**
     * Indexed by skillTpl / 10 in drawMainScreen; with seven entries a tradeable value must be
     * below 70, e.g. skillTpl 35 gives index 3.
     */
    private static int[] iconIds = {
        0x82AE, 0x832E, 0x83AE, 0x842E,
        0x84AE, 0x84AE, 0x84AE
    };
    /**
     * Indexed by selectedLevel when the enhance request (case 29) is built; the low byte and the
     * second byte are each sent as a percent field. Level 9 takes the 575 branch instead, so only
     * levels 0..8 are read here.
     */
    private static int[] statPercents = {
        655450, 658000, 1314625, 1971250,
        1973800, 1976350, 1326100, 1328650,
        1003525, 1003525, 1003525, 1003525
    };
    /**
     * Offset passed to Piece.BASIC.setType, indexed by the tier that drawSynthesis derives from
     * Inventory.tradeable divided by 10; the last three tiers share 24.
     */
    private static int[] tierOffsets = new int[]{4, 8, 12, 16, 20, 24, 24, 24};
    /**
     * Read at lvl + 1 in drawItemListFull and written into cell 4 only when positive, so levels
     * whose next entry is 0 leave cells 4 and 5 at their default; e.g. lvl 5 reads index 6, value
     * 5.
     */
    private static int[] bonusLowLevels = {
            (0),
            (0), (0), (0),
            (0), (0), (5), (10),
            (15), (30), (30), (30),
            (30)
    };
    /**
     * Read at lvl + 1 and always written into cell 6 once the accumulated value reaches the
     * threshold; e.g. lvl 2 reads index 3, value 450.
     */
    private static int[] bonusHighLevels = {
            (0),
            (100), (200), (450),
            (900), (1250), (1600), (1950),
            (2300), (2650), (2650), (2650),
            (2650)
    };
    private static String[] buildingNames = new String[]{
        "", "",
        "", "",
        "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "", "",
        "", "", "", "", "", "",
        "", "", ""
    };
    /**
     * Written as the second short of every packet built by newPlayerInfoPacket; starts at -1.
     */
    /**
     * Static, so it is shared by every instance; readActivityList sets it only when the server
     * sends a non-negative selection, and -1 means none.
     */
    private static short pendingSelect = -1;
    /**
     * First item index shown by drawInventoryGrid; it moves in steps of one row (columns) and is
     * clamped at 0 when scrolling up.
     */
    int shopOffset;
    /**
     * Row of the highlighted cell: 0 to 3 in the trade grid, or a visible bag row in the offer
     * panel.
     */
    /**
     * Row and column of the highlighted bag cell. They are relative to gridOffset, with 8 cells
     * per row.
     */
    /**
     * With gridCol this gives the grid cell as gridRow * 7 + gridCol.
     */
    /**
   * Bag-grid cell row; combined as gridRow * 3 + gridCol + gridOffset to index
   * manager.uiState.itemList.
   */
    /**
     * Cursor row in drawMainScreen's 8-column grid; the selected entry is gridRow * 8 +
     * gridCol + gridOffset.
     */
    /**
     * Cursor cell within the visible 8-column bag grid; the absolute slot is `gridRow * 8 +
     * gridCol + gridOffset`.
     */
    int gridRow;
    /**
     * Column of the highlighted cell. In the trade grid it runs from 0 to 7, and 4 to 7 address
     * the right-hand grid, so one row and column pair covers both sides.
     */
    int gridCol;
    /**
     * Holds one flag byte per bag slot, toggled from the offer panel and sent whole with
     * createOfferRequest.
     */
    byte[] offerFlags;
    /**
     * Player rows read by drawPlayerEntry: column 1 is the name, 2 the race, 3 the class, 4 the
     * gender, 7 the level and 8 a map id whose positive value also marks the player as online.
     */
    /**
     * A non-zero row count makes scene 49 draw the player entry under the form.
     */
    RecordTable friendTable;
    /**
     * Chooses the next state in handleMainMenu when reply 327716 arrives.
     */
    /**
     * Chooses which request (27..31) a confirm in drawMainScreen sends and which action label is
     * drawn.
     */
    short buttonCode;
    byte flagByte;
    /**
     * Rows read by the build and transfer menus: column 0 holds a long whose fields are unpacked
     * with Inventory.decodeField, and column 2 holds a short code.
     */
    /**
     * Shop rows for scene 74: column 0 holds a long whose decoded field 0 is the price, column 2 a
     * short goods id that is negative for a free-choice item, and column 3 a byte used both as the
     * level and as the buy count.
     */
    /**
     * drawInventoryGrid reads item index (column 2) and quality (column 3) from here, while it
     * takes the row count from its itemTab argument, so both tables must describe the same rows.
     */
    /**
   * Shop rows hold a packed long in column 0, a goods id short in column 2 and a byte in column 3,
   * which becomes the quantity sent for shop types 3 and 19.
   */
    RecordTable shopTable;
    /**
     * Passed unchanged to the service, heal and site requests.
     */
    /**
     * Passed as the first argument of the buy request in scene 74.
     */
    int shopNpcId;
    StringUtil itemInfo;
    /**
     * Cursor cell in the warehouse grid on the bag page, used instead of the bag cursor while
     * `gridActive` is false.
     */
    private int otherRow;
    private int otherCol;
    private int otherOffset;
    /**
     * One byte per bag slot; bit 0 is toggled on the equipment page and the whole array is sent
     * with the lock request. Only `initBuffers` allocates it, so that page relies on it having
     * run.
     */
    private byte[] lockFlags;
    /**
     * Sent with the take-attachment request in scene 29; moving cursorSlot there does not change
     * it.
     */
    private int attachIndex;
    /**
     * Bit mask over the seven equipment slots: bit j set means slot j has content to draw, and bit
     * 6 stands for the money slot.
     */
    /**
     * Picks message 121 when positive, or 120 otherwise, when the attachment reply arrives with
     * netState 0.
     */
    private byte pendingCount;
    /**
     * Money amount for slot 6: when non-zero it picks sprite 119 and is passed first to drawMoney.
     */
    private int posX;
    /**
     * Second money amount for slot 6: it picks sprite 117 only when posX is zero.
     */
    private int posY;
    private Inventory equipment;
    /**
   * Read-only source data; each block starts at an offset from attributeOffsets, e.g. block 1 holds 11
   * attributes with HP and MP at +11 and +12.
   */
    public short[] attributes;
    public short[] attributeOffsets;
    /**
   * Only in read-only equipment mode: while set, the item popup for ItemPopup.shownItem is drawn,
   * and only keys 4, 5 and 23 are handled, each closing it.
   */
    private boolean showingMenu;
    /**
     * Option the choice dialog treats as current: a tap on this option confirms it, and a tap on
     * any other option only moves to it.
     */
    private int listSelection;
    /**
     * Selected entry of the ten-entry side menu, 0 to 9, moved with wrap-around by
     * drawTeacherList.
     */
    private int menuState;
    private int bagSlot;
    /**
     * Number of line segments held in pointCoords.
     */
    private short pointCount;
    /**
     * Four shorts per segment, x1, y1, x2, y2, so segment i starts at i << 2.
     */
    /**
     * Holds four shorts per point, sized from pointCount by readEventInfo layout 3.
     */
    private short[] pointCoords;
    /**
     * Selects the marker drawn at the current position: 20 draws an X, 21 a plus, and any other
     * value draws none.
     */
    private byte eventType;
    /**
     * Packed with eventType and petPower into one int for client command 8: petPower in the low
     * bits, eventType shifted by 8 and petSlot by 16, e.g. slot 1, type 2, power 120 gives 65536 +
     * 512 + 120 = 66168.
     */
    private int petSlot;
    /**
     * Written into form control 1 on every frame, after form.update.
     */
    private String chatText;
    /**
     * When non-empty, submitting sends it as text prompt 565 instead of the command or the save
     * data.
     */
    private String descText;
    /**
     * Sent on code 327966, and only when non-empty.
     */
    private String broadcastText;
    private byte petPower;
    private short price;
    /**
     * count is the number of grid entries, and indexList column 0 maps a grid entry to an index
     * into inventory.bag.items.
     */
    private Inventory cellItems;
    /**
     * Decremented when a claim is confirmed; the byte cast wraps below -128.
     */
    private byte claimedCount;
    private int[] values;
    /**
     * Trade title selector: negative values show no title, 65 shows a fixed title, and other
     * values pick a '|'-separated token; the back key resets it to 0.
     */
    /**
     * Reset to 0 whenever scene 74 is left with the back key.
     */
    private byte craftState;
    /**
     * Current row of detailPanel in drawRewardList2.
     */
    private int pageIndex;
    private int itemCategory;
    /**
     * Search filter built by drawSelectionMenu. Bits 0-3 hold the category, 4-7 the weapon type,
     * 8-11 the quality and 12-15 the level band.
     */
    /**
     * A negative value makes the login scene draw the auto-check menu first; otherwise the value
     * is passed to selectServer.
     */
    private int filterMask;
    /**
   * Equipment shown in read-only mode; a size of 0 makes every slot draw as empty (item id -1).
   */
    private Inventory equipItems;
    /**
     * Source of the cursor, icon and portrait frame sprites.
     */
    /**
     * Image source for the menus; indices 16, 20 and 23 to 26 are drawn here.
     */
    /**
     * Sprite source used throughout; entries are picked by fixed numbers at each call.
     */
    public BinArchive images;
    int pendingIndex2;
    /**
     * Row of the shop-grid selection; with shopCol as the column and shopOffset as the scroll
     * offset it gives the absolute shop row.
     */
    /**
     * Together with shopCol and shopOffset, gives the shop grid index row*8+col+shopOffset.
     */
    /**
     * Row of the highlighted cell within the visible grid rows.
     */
    int shopRow;
    /**
     * Column of the highlighted cell in drawInventoryGrid.
     */
    int shopCol;
    /**
     * Two-character relation tags; fillFlagLabels takes tag i from characters 2i and 2i+1.
     */
    // Two-character relation labels, one per bit of the relation flags.
    private String glyphTable = "学徒师傅妻子丈夫兄弟好友";
    /**
     * Absolute index of the highlighted settings row, from 0 to rowCount-1, not its on-screen
     * slot.
     */
    private int selectedRow2 = 0;
    /**
     * First settings row on screen, adjusted so that the selected row always stays among the ten
     * visible rows.
     */
    private int scrollTop = 0;
    private String encodedTitleB = "游戏声音角色血条缩略地图角色名字怪物名称公会名称世界聊天地图聊天公会聊天清除缓存交易请求入队申请切磋申请";
    /**
     * In-memory copy of the int stored at offset 708, reloaded from storage by setFlagBit before
     * each change.
     */
    /**
     * Option bitmask for the settings list, one bit for each option id taken from the packed
     * rowItems; it is saved under setting key 708 when the list closes.
     */
    /**
   * Bit 0x200 is set or cleared by applyChoice, and the whole value is then written out through
   * GameCanvas.
   */
    public int flags2 = 0;
    /**
   * Pending points per stat row; only indices 0..7 are changed by the point page, yet all 11 are
   * passed to computeTotalBonus.
   */
    /**
     * Eleven counters, of which `sumStats` adds only the first eight.
     */
    public short[] slotCounts = new short[11];
    /**
   * Highlighted stat row on the point page, kept in 0..7 by wrap-around navigation.
   */
    private short selectedIndex = 0;
    /**
     * The equipment slots' x here and y in `slotYs`, before the 5/4 scaling: fourteen entries
     * each, so valid indexes for `getSlotX` and `getSlotY` are 0 to 13.
     */
    private int[] slotXs = { 27, 80, 96, 96, 96, 68, 41, 14, 14, 14, 13, 16, 28, 54 };
    private int[] slotYs = { 49, 49, 81, 106, 134, 134, 134, 134, 106, 80, 75, 49, 23, 11 };
    /**
   * Two characters per equipment slot, read at equipSlot * 2; its 20 characters cover the 10 slots.
   */
    private String partNames = "项链帽子副手肩膀鞋子坐骑衣服护腕主手戒指";
    /**
   * Selected equipment slot, 0..9, used both as the highlight and as the index into partNames and
   * the slot arrays.
   */
    byte equipSlot;
    int equipId;
    private String lastText;
    /**
     * When set, leaving the mail list or player list also schedules scene 77, and the flag is
     * cleared so this happens only once.
     */
    /**
   * When set, the next close also schedules scene 77, and the flag is cleared so this happens
   * once.
   */
    /**
     * Set when a menu action leaves for another scene; drawTreePanel clears it and goes to scene
     * 77 on Back instead of hiding.
     */
    /**
     * When set, closing the settings list queues scene 77; cancelling scene 27 clears it.
     */
    /**
     * When set, key 4 also schedules scene 77 after hiding, and the flag is cleared so this
     * happens once.
     */
    boolean fromMainMenu;
    /**
     * Option confirmed in the latest choice dialog frame, or -999 when none was, which makes the
     * callers' switch on it do nothing.
     */
    public int tabChoice;
    /**
     * Side-menu labels, four characters per entry, so ten entries need at least 40 characters.
     */
    private String sideMenuText;
    private String pendingOptions;
    /**
     * Built by the case 30 request and sent again by the 328209 confirmation, so that confirmation
     * depends on an earlier case 30.
     */
    private String selectedInfo;
    /**
     * Level of the slot chosen on confirm; it feeds the case 29 fee and the 328212 amount.
     */
    private int selectedLevel;
    /**
     * True when the trade selection is in the bag grid, false when it is in the shop grid; it
     * decides which item the detail box and confirm act on.
     */
    /**
   * True while focus is in the bag grid rather than on the equipment slots; it decides which input
   * switch runs.
   */
    /**
     * While true, drawInventoryGrid skips the green cursor frame and ignores keys; it is set when
     * scrolling down past the last page in scene 35.
     */
    /**
     * Whether focus is on the bag grid (true) or on the second area of the page, the warehouse
     * grid or the picked-up equipment row.
     */
    boolean gridActive;
    /**
     * Cursor into the picked-up equipment row on the equipment page, moved by taps and by the
     * directional keys.
     */
    private int bagCursor;
    public boolean active2;
    private int pendingIndex;
    boolean waiting;
    private short menuItem;
    private String elementNames;
    int lastKey;
    /**
     * Selected entry in the dungeon list; a tap on this entry confirms instead of reselecting.
     */
    private int pageOffset;
    public byte petIndex;
    private String tabLabels;
    /**
     * Selected guild option, 0 or 1; it moves through GameView.prevIndex and nextIndex with the
     * wrap flag set.
     */
    private int selectedTab;
    private String inputName;
    /**
     * Current page of the paged list in scene 67; page requests pass the neighbouring page number
     * and 10.
     */
    private int listPage;
    /**
     * Selected mail row on the current page.
     */
    public short mailIndex;
    /**
     * Zero-based mail page; it is shown to the user as mailPage + 1 and hides the previous-page
     * arrow at 0.
     */
    public short mailPage;
    /**
     * Highlighted equipment slot, 0 to 6; slot 6 shows money instead of an item.
     */
    /**
     * Highlighted attachment slot in scene 29, from 0 to 6.
     */
    private short cursorSlot;
    /**
     * Index of the highlighted row in friendTable, drawn in its own colour and passed to
     * drawPlayerEntry by the master table.
     */
    /**
     * Set in scene 49 to the chosen selection id, or to -1 when nothing can be chosen.
     */
    int friendIndex;
    /**
     * Index of the first row shown in the ten-row table window.
     */
    private int listStart;
    int teamIndex;
    /**
   * Advanced on every odd frame, so the scrolling name moves one step per two frames.
   */
    public int blinkTick;
    /**
     * After `collectNearbyPlayers` runs, this is one more than the number of rows written to `playerTable`.
     */
    int nearbyPlayerCount;
    /**
     * Absolute selected row in the player list, where row 0 is the back entry and row n is
     * playerTable row n - 1.
     */
    int playerIndex;
    /**
     * First visible row of the player list; the page shows five rows from here.
     */
    private int filterValue;
    /**
     * Scroll offset of the bag grid, added to gridRow * 8 + gridCol to index the
     * inventory.
     */
    /**
     * Bag index of the first visible slot; the highlighted slot is gridOffset + gridRow * 8 +
     * gridCol.
     */
    /**
     * Offset added to the grid position before cellItems is indexed, so grid cell 0 maps to entry
     * gridOffset.
     */
    /**
   * List position of the first visible bag cell; added to grid cell indices to get item-list
   * positions.
   */
    /**
     * Offset added to the main screen grid position to get the inventory index.
     */
    int gridOffset;
    private int activeTask;
    /**
     * Focused row of the offer panel: 0 is the bag grid, 1 the money input row and 2 the start
     * row. The cursor sprite is drawn only for 1 and 2.
     */
    /**
     * Not read or written by any code here.
     */
    /**
     * Shop category page; it picks which categoryCounts are summed to offset into the
     * descriptions, and values above 9 change where back and free-choice buying lead.
     */
    private int actionIndex;
    /**
     * Highlighted option, used as an index into buttonLabels and buttonIds2.
     */
    /**
     * Selection shared by the panels that handleConfirmMenu, handleTurnMenu, handleSideMenu and
     * handleSideSelect draw through drawSelectionPanel.
     */
    /**
     * Selected option in scenes 64 and 95.
     */
    private int buttonIndex;
    /**
     * Number of entries in buttonLabels and buttonIds2 that the option list scans.
     */
    private short optionCount;
    /**
     * Step of the rebirth choice, from 0 to 2. At step 1 in scene 107 the option list draws face
     * sprites instead of labels.
     */
    private int listOffset;
    /**
     * Once the reply in scene 64 sets it, that scene draws the bag page in place of the option
     * list.
     */
    private boolean detailMode;
    private int chosenValue;
    /**
     * Race value stored by the race and rebirth handlers; drawOptionList also reads it to pick
     * face frames.
     */
    private int choice2;
    private int chosenClass;
    /**
     * Index of the next footerBox record that drawRewardPopup shows.
     */
    private short lastOffset;
    /**
     * Passed unchanged, together with itemCategory, to every page query, so paging keeps the same
     * search.
     */
    /**
     * itemFilter and itemCategory keep the query and the mask of the last packet built by
     * newQueryPacket.
     */
    private String itemFilter;
    /**
     * Bag slot index chosen in drawTradeGrid and later auctioned by drawActionMenu.
     */
    private int equipValue;
    /**
     * Chooses both the ranking heading and the value columns in drawStatsPanel; values of 8 and
     * above use Game.menuHost's label and back page.
     */
    public int rankType;
    private String categoryName;
    /**
     * Selected row of the item list, moved by prevIndex and nextIndex within auctionTable.size.
     */
    int auctionIndex;
    /**
     * Zero-based page of the item list; the header shows it plus one, and paging requests
     * actionIndex2 - 1 or + 1 without changing it here.
     */
    private int actionIndex2;
    public String labelText;
    /**
     * Counted down by one per frame in drawPetChatMenu and never below 0.
     */
    public byte actionState;
    /**
     * While positive, drawPetCommandMenu draws the hint text and decrements it once per frame.
     */
    byte countdown;
    /**
     * Inventory slot index stored on confirm and reused by the 197129..197139 packet builders, so
     * those codes only act on a slot chosen earlier.
     */
    /**
     * Despite its name, the inlay page uses this to hold first the grid position and then the bag
     * slot of the chosen item, which the later inlay requests send.
     */
    int apprenticeCount;
    /**
     * Holds the grid position first and, once it is range-checked, the bag index that indexList
     * maps it to.
     */
    int itemIndex;
    /**
     * Option texts. An empty string hides the entry, and moving the highlight skips it.
     */
    /**
   * Parallel to buttonIds2 and filled up to optionCount. A label set to "" hides that option,
   * and the state 40, 51 and 73 setups skip such options when they pick the starting button.
   */
    /**
     * Menu labels paired by index with buttonIds2; clearMenu resets the first 32, and optionCount
     * tells how many are in use.
     */
    /**
     * Parallel to buttonIds2: entry i of the label array is shown for entry i of the id array, and
     * the builders mark an entry with no id as -1.
     */
    private String[] buttonLabels;
    /**
     * Option ids. The values 0, 1 and 2 pick an icon in the list, and the race and rebirth
     * handlers subtract 100 from an id to get the chosen value.
     */
    private int[] buttonIds2;
    /**
   * Member rows hold the level in column 5, the rank byte in column 6, the name in column 7 and a
   * short in column 8, where a value of zero or less tints the name.
   */
    RecordTable memberTable;
    /**
     * In scene 27, result 1 closes the screen only when this table has no rows.
     */
    RecordTable mailTable;
    /**
     * Reward records. Column 0 is the kind, 1 the id, 2 the count (shown as its absolute value)
     * and 3 the level-up flag.
     */
    RecordTable footerBox;
    /**
     * Item list rows: columns 1 and 2 give the mode 0 price (the larger of the two), column 3 the
     * mode 1 price, byte 4 picks which drawPrice argument receives the price, byte 5 is shown in
     * mode 3 and string 6 in mode 2.
     */
    RecordTable auctionTable;
    /**
     * items is indexed by the same row number as auctionTable, so it must hold at least
     * auctionTable.size entries.
     */
    Inventory auctionItems;
    private RecordTable skillPage;
    /**
     * Claim rows: column 0 is an int and column 1 a byte, both written into the claim packet, and
     * short column 2 is a flag that a successful claim clears to 0.
     */
    private RecordTable detailPanel;
    private RecordTable activityList;
    RecordTable playerTable;
    private RecordTable copyList;
    /**
     * Only its parity matters: handleTurnMenu compares it with the parity of client.round.
     */
    int startRound;
    /**
     * Step of updateLoadingState: 0 sends the data request, 1 shows the download progress, -1 stops.
     */
    int loadStep;
    /**
     * Login scene: 0 sends the login request on the next frame, 1 waits until a key handler resets it.
     */
    int requestState;
    /**
     * Login scene: 0 until the first login reply, then 1 (the panel is disabled and the login sent again).
     */
    int stage;
    /**
     * Right-hand column of the auction list, 0 to 3; key 23 cycles it.
     */
    int mainMode;
    /**
     * Equipment piece of the viewed player shown in the popup while showingMenu is set.
     */
    private Piece shownItem;
    /**
     * First visible cell of the skill grid, a multiple of 8; the grid cursor itself is
     * FightScene's (cursorRow, cursorCol, cursorIndex, pendingHeroItem).
     */
    int scroll;
    /** War side chosen by the side request (reply 16786, written by PacketDispatcher), 0 or 1. */
    public byte side;
    /** The int after the summary in the NPC function reply; function 13 opens it as a shop. */
    int headerFieldB;
    /**
     * Rewards listed by drawRewardList (scene 42): how many, and each one's kind and value. GameState
     * fills them before it opens scene 42.
     */
    int rewardCount;
    int[] rewardKinds;
    int[] rewardValues;


    static {
        int[] unusedTable = {};
    }

    public CharacterMenuPanel(final GameMain game) {
        super((byte) 1, 53248, game);
        int[] columnOffsets = {80, 160, 240};
        (new int[1])[0] = 30;
        equipSlot = 0;
        equipId = 0;
        lastText = "人物|宠物|活动|队伍|社交|邮件|好友|任务|地图|排行|充值|系统";
        fromMainMenu = false;
        tabChoice = 0;
        sideMenuText = "查看摊位关闭摊位社  交邮  件查看宠物人物状态活  动充  值排  行系  统";
        pendingOptions = "商城|杂货|药品|装备|特惠|礼包|宠物|坐骑";
        selectedInfo = "";
        selectedLevel = 0;
        gridActive = true;
        bagCursor = 0;
        active2 = false;
        pendingIndex = 0;
        waiting = false;
        menuItem = 0;
        elementNames = "金系木系水系火系土系"; // the elements 1 to 5 of Inventory.elementChars, two characters each
        lastKey = -1;
        pageOffset = 0;
        petIndex = 0;
        tabLabels = "创建公会解散公会";
        selectedTab = 0;
        inputName = "";
        listPage = 0;
        mailIndex = 0;
        mailPage = 0;
        cursorSlot = 0;
        friendIndex = 0;
        listStart = 0;
        teamIndex = 0;
        blinkTick = 0;
        nearbyPlayerCount = 0;
        playerIndex = 0;
        filterValue = 0;
        gridOffset = 0;
        activeTask = -1;
        actionIndex = 0;
        buttonIndex = 0;
        optionCount = 0;
        listOffset = 0;
        detailMode = false;
        chosenValue = 0;
        choice2 = 0;
        chosenClass = 0;
        lastOffset = 0;
        itemFilter = "";
        equipValue = 0;
        rankType = 0;
        categoryName = "等级龙虎榜装备龙虎榜财富龙虎榜公会龙虎榜宠物龙虎榜十大恶人榜地主龙虎榜庄主龙虎榜";
        auctionIndex = 0;
        actionIndex2 = 0;
        labelText = "";
        actionState = 0;
        countdown = 0;
        apprenticeCount = 0;
        itemIndex = 0;
        buttonLabels = new String[32];
        buttonIds2 = new int[32];
        // A guild member row (readGuildMembers resizes it): id, sex, race, class, -, level, rank, name, map, two ints.
        this.memberTable = new RecordTable(3657732683L, 11);
        this.memberTable.allocate(0);
        // A mail row: id, title, sender, date, gold, gems, and its state (8 once read); readRequests resizes it.
        this.mailTable = new RecordTable(new byte[]{3, 0, 0, 3, 3, 3, 1});
        this.mailTable.allocate(0);
        this.footerBox = new RecordTable(new byte[]{1, 3, 3, 1});
        this.footerBox.allocate(0);
        this.auctionTable = new RecordTable(38619L, 7);
        this.auctionItems = new Inventory(10, false);
        // A ranking row (drawStatsPanel): id, name, the board's value, a second value (level, copper).
        this.skillPage = new RecordTable(new byte[]{3, 0, 3, 3});
        this.detailPanel = new RecordTable(new byte[]{3, 1, 2, 1, 1, 0, 0});
        this.activityList = new RecordTable(25L, 3);
        // The columns collectNearbyPlayers fills and the player list and menus read: i32 id, name, then
        // bytes race, (unused), level, team role, flags.
        this.playerTable = new RecordTable(299587L, 7);
        new RecordTable(1L, 2);
        this.copyList = new RecordTable(4673L, 5);
    }

    private void drawCraftPanel(final Renderer g) {
        GameView.clearScreen(0);
        manager.drawScreenPanel(g, 0, 480);
        this.updateCursor(g, this.cellItems, 12, 64, 8, 1, 13);
        final int selectedIndex = this.shopRow * 8 + this.shopCol + this.shopOffset;
        g.drawSprite(this.images.getEntry(103), 0, 130 + 5 + 145, 36);
        g.drawSprite(manager.buffSlotC.getOrLoad(9009, manager.fontLarge.getEntry(9)), 15, 130 + 145, 36);
        g.drawSprite(this.images.getEntry(121), 310, 130, 24);
        g.setColor(8469776);
        if (selectedIndex < this.cellItems.size) {
            g.drawString("" + Inventory.itemNames[this.cellItems.slots[selectedIndex].tableIndex], 155, 130 + 10, 20);
        } else {
            if (this.cellItems.size == 0) {
                g.drawString("您没有打造石", 155, 130 + 10, 20);
                g.drawString("可上商城购买", 155, 130 + 10 + 24, 20);
            }
        }
        GameMain.drawLeftSoftKey("", 16751929, 0);
        GameMain.drawRightSoftKey("", 16751929, 0);
        switch (GameView.pressedKey) {
        case 4:
            setPendingScene(111);
            return;
        case 5:
        case 12:
        case 23:
            if (selectedIndex < this.cellItems.size) {
                this.pendingIndex = this.shopRow * 8 + this.shopCol + this.shopOffset;
                final short itemType = this.cellItems.slots[this.pendingIndex].index;
                this.pendingIndex = this.cellItems.codec.getShort((short) 0, this.pendingIndex);
                Piece.SPECIAL.setType(itemType, 1);
                setPendingScene(112);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void drawSkillPanel(final Renderer g) {
        this.drawSkillList(g);
        final int pressedKey = GameView.pressedKey;
        // touch ids from 24592 pick a skill cell; tapping the selected cell confirms it
        if (pressedKey < manager.worldPanel.rowTable.rowCount + 24592 && pressedKey >= 24592) {
            final int n = pressedKey - 24592;
            if (n == manager.chatPanel.cursorIndex) {
                GameView.pressedKey = 5;
            } else {
                manager.chatPanel.cursorCol = (short) (n % 8);
                manager.chatPanel.cursorRow = (short) ((n - manager.chatPanel.cursorCol) / 8);
            }
        }
        final int skillType;
        if (manager.chatPanel.cursorIndex >= 0 && manager.chatPanel.cursorIndex < manager.worldPanel.rowTable.rowCount && manager.chatPanel.pendingHeroItem >= 0) {
            skillType = (GameMain.skillTable.getShort((short) 0, manager.chatPanel.pendingHeroItem) & 0x7000);
        } else {
            skillType = -1;
        }
        int grade;
        short gradeId;
        if (manager.chatPanel.cursorIndex >= 0 && manager.chatPanel.cursorIndex < manager.worldPanel.rowTable.rowCount) {
            grade = manager.worldPanel.rowTable.getByte((byte) 2, manager.chatPanel.cursorIndex);
            gradeId = manager.worldPanel.rowTable.getShort((short) 0, manager.chatPanel.cursorIndex);
            if (grade <= GameMain.skillTable.getByte((byte) 1, gradeId)) {
                final int packedExp = manager.worldPanel.rowTable.getIntValue(1, manager.chatPanel.cursorIndex);
                final int max = packedExp >> 24;
                int currentExp = packedExp & 0xFFFFFF;
                for (int i = grade; i < max; ++i) {
                    currentExp += GameMain.tableB[i];
                }
                final String s = "(" + currentExp + "/" + GameMain.tableB[grade] + ")";
                if (currentExp >= GameMain.tableB[grade]) {
                    grade++;
                    GameMain.drawCenterSoftKey("", 16751929, 0);
                } else {
                    grade = 0;
                    gradeId = -1;
                }
            } else {
                grade = 0;
            }
        } else {
            grade = 0;
            gradeId = -1;
        }
        switch (GameView.pressedKey) {
        case 4:
            requestHide();
            if (fromMainMenu) {
                fromMainMenu = false;
                setPendingScene(77);
                return;
            }
            break;
        case 5:
        case 12:
            if (manager.chatPanel.cursorIndex < manager.worldPanel.rowTable.rowCount) {
                if (skillType == 8192 || skillType == 12288 || skillType == 4096) {
                    manager.friendPanel.setPendingScene(45);
                    return;
                }
                manager.messagePanel.show(330, null, 1, 0);
                return;
            }
            break;
        case 23:
            if (gradeId >= 0) {
                manager.messagePanel.show(563,
                        new StringBuilder().append(bonusLowLevels[grade] != 0 ? bonusLowLevels[grade] + "" : "")
                        .append(bonusHighLevels[grade]).append("").toString(), 1, 1);
                return;
            }
            break;
        case 197171:
            manager.sendPacketWithArg(GameSync.buildSkillGradeRequest(gradeId), 564, 0);
            return;
        default:
            break;
        }
    }

    private void drawSkillSlots(final Renderer g) {
        manager.drawDefaultFrame(g, 0, 0, 320, 480);
        g.setColor(8469776);
        switch (this.sceneId) {
        case 38:
            g.drawString("", 0, 0 + 2, 20);
            break;
        case 79:
            g.drawString("", 0, 0 + 2, 20);
            break;
        case 80:
            g.drawString("", 0, 0 + 2, 20);
            break;
        default:
            break;
        }
        if (this.shopTable.rowCount == 0) {
            g.setColor(8469776);
            g.drawString("无可修炼技能", 10, 0 + 30, 20);
        }
        int index = this.pendingIndex2;
        int num = 0;
        int lowBonus = 0;
        int highBonus = 0;
        int grade = 0;
        int rowY = 30;
        while (index < this.shopTable.rowCount && num < 8) {
            final short skillId = this.shopTable.getShort((short) 2, index);
            addButton(34832 + num, 30, rowY, 260, 24);
            byte act;
            if (this.sceneId != 79 && this.sceneId != 81) {
                final int colIndex = manager.worldPanel.rowTable.indexOfShort((short) 0, skillId);
                if (colIndex >= 0) {
                    act = manager.worldPanel.rowTable.getByte((byte) 2, colIndex);
                } else {
                    act = 0;
                }
            } else {
                final int colIndex = manager.worldPanel.pieces[manager.worldPanel.currentPiece].sequencer.indexOfShort((short) 0, skillId);
                if (colIndex >= 0) {
                    act = manager.worldPanel.pieces[manager.worldPanel.currentPiece].sequencer.getByte((byte) 2, colIndex);
                } else {
                    act = 0;
                }
            }
            final byte skillcode = GameMain.skillTable.getByte((byte) 1, skillId);
            final int wantlevel = act + 1;
            if (index == this.menuItem) {
                g.setColor(4090388);
                g.fillRect(10, rowY, 300, 24);
                g.setColor(16777215);
                if (this.sceneId != 81 && this.sceneId != 80) {
                    highBonus = bonusHighLevels[wantlevel];
                    lowBonus = bonusLowLevels[wantlevel];
                    grade = wantlevel;
                } else {
                    final long packed = this.shopTable.getLong(0L, index);
                    lowBonus = Inventory.decodeField(packed, 0);
                    highBonus = Inventory.decodeField(packed, 1);
                    grade = wantlevel;
                }
            } else {
                g.setColor(8469776);
            }
            if (act > 0 && wantlevel <= skillcode && this.sceneId != 81 && this.sceneId != 80) {
                g.drawString(GameMain.skillNames[skillId] + "" + wantlevel, 10, rowY, 20);
            } else {
                if (this.sceneId == 38 && wantlevel <= skillcode) {
                    final byte targetLevel = this.shopTable.getByte((byte) 3, index);
                    g.drawString(GameMain.skillNames[skillId] + "(" + (int) targetLevel + "", 10, rowY, 20);
                } else {
                    g.drawString(GameMain.skillNames[skillId], 10, rowY, 20);
                }
                if (this.sceneId == 81 || this.sceneId == 80) {
                    g.drawString("" + (int) this.shopTable.getShort((short) 3, index), 310, rowY, 24);
                }
            }
            ++num;
            ++index;
            rowY += 24;
        }
        g.setColor(8469776);
        manager.drawNumberPair(manager.worldPanel.scoreA, manager.worldPanel.pageLimit, 310, 5, 2, false);
        int panelY = 408 - 92;
        manager.drawDefaultFrame(g, 0, panelY, 320, 92);
        g.setColor(8469776);
        if (this.shopTable.rowCount != 0) {
            final short skillId = this.shopTable.getShort((short) 2, this.menuItem);
            final LoginScreen loginScreen = manager.battlePanel;
            final String skillText = GameMain.skillText(skillId, grade);
            panelY += 10;
            loginScreen.drawPriceRow(g, skillText, panelY, 2, highBonus, lowBonus, this.sceneId == 81 || this.sceneId == 80);
            manager.drawProgressBar(g, this.menuItem, this.shopTable.rowCount, 314, 10, 4, 212);
        }
        if (this.sceneId == 79) {
            GameMain.drawLeftSoftKey("", 16751929, 0);
        } else {
            GameMain.drawLeftSoftKey("", 16751929, 0);
        }
        GameMain.drawRightSoftKey("", 16751929, 0);
        this.addButton(19, 290, 30, 30, 30);
        this.addButton(20, 290, 192, 30, 30);
        final int pressedKey = GameView.pressedKey;
        // touch ids from 34832 pick a visible row; tapping the selected row confirms it
        if (pressedKey < 34832 + this.shopTable.rowCount && pressedKey >= 34832) {
            final int rowOffset = pressedKey - 34832;
            if (this.pendingIndex2 + rowOffset == this.menuItem) {
                GameView.pressedKey = 5;
            } else {
                this.menuItem = (short) (rowOffset + this.pendingIndex2);
            }
        }
        switch (GameView.pressedKey) {
            case 4:
                this.requestHide();
                return;
            case 5:
            case 12:
            case 23:
                if (this.shopTable.rowCount > 0) {
                    switch (this.sceneId) {
                        case 38:
                            manager.sendPacketWithArg(GameSync.buildPurchase(this.shopNpcId, this.shopTable.getShort((short) 2, this.menuItem), 0, false), 52, -1);
                            return;
                        case 79:
                            manager.sendPacketWithArg(GameSync.buildPurchase(this.shopNpcId, this.shopTable.getShort((short) 2, this.menuItem), 0, true), 52, -1);
                            return;
                        case 80:
                            manager.sendPacketWithArg(GameSync.buildPurchase(this.shopNpcId, this.shopTable.getShort((short) 2, this.menuItem), this.shopTable.getShort((short) 3, this.menuItem), false), 52, -1);
                            return;
                        case 81:
                            manager.sendPacketWithArg(GameSync.buildPurchase(this.shopNpcId, this.shopTable.getShort((short) 2, this.menuItem), this.shopTable.getShort((short) 3, this.menuItem), true), 52, -1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 9:
            case 19:
                this.menuItem = (short) GameView.prevIndex(this.menuItem, this.shopTable.rowCount, false);
                if (this.menuItem < this.pendingIndex2) {
                    this.pendingIndex2 = this.menuItem;
                }
                manager.battlePanel.mOffsetY = 0;
                return;
            case 15:
            case 20:
                this.menuItem = (short) GameView.nextIndex(this.menuItem, this.shopTable.rowCount, false);
                if (this.menuItem >= this.pendingIndex2 + 8) {
                    this.pendingIndex2++;
                }
                manager.battlePanel.mOffsetY = 0;
                return;
            case 327732:
                switch (manager.pendingCommand) {
                    case 0:
                        if (this.sceneId != 79 && this.sceneId != 38) {
                            if (manager.worldPanel.levelUp) {
                                manager.messagePanel.showText("提升熟练度成功！|技能等级提升了！");
                                return;
                            }
                            manager.messagePanel.showText("提升熟练度成功！");
                            return;
                        }
                        manager.messagePanel.showText("学习技能成功！");
                        return;
                    default:
                        manager.messagePanel.dismiss();
                        return;
                }
            default:
                return;
        }
    }

    public static PacketBuffer createOpenPacket() {
        return new PacketBuffer(16648);
    }
/*
 * Draws several full-screen menus for one Scene and handles their input, one private method per
 * screen, each called once per frame. Every method first draws its rows and registers hit areas
 * with ids built from a fixed base plus a row index. It then turns a tap on an already selected
 * row into the confirm key by rewriting GameView.pressedKey to 5. Finally it switches on
 * pressedKey: 4 is back, 5/12/23 confirm, 9/19 move up, 15/20 move down, and large codes are
 * server or dialog results. Selection and scroll positions live in this object's fields, so they
 * persist between frames, while list contents come from RecordTable columns read by index.
 */



    /**
     * Lists the dungeon rows of copyList, two text lines per entry: name and level, then an entry
     * status. Confirm sends action 10 with column 0 of the selected row.
     */
    private void drawCopyList(Renderer g) {
        manager.drawDefaultFrame(g, 0, 0, 320, 480);
        g.setColor(8469776);
        g.drawString("副本列表", 30, 10, 20);
        int rowY = 34;
        for (int k = 0; k < this.copyList.rowCount; ++k) {
            byte status;
            byte statusText;
            String name = this.copyList.getString(
                    1, k);
            byte level = this.copyList.getByte((byte) 2,
                    k);
            // Maps status column 4 to a message: 0 shows the enterable line, 1 and 2 share the
            // already-entered-today line, 3 the level line, and any other value draws no second
            // line.
            switch (status = this.copyList.getByte((byte) 4, k)) {
                case 0: {
                    statusText = 1;
                    break;
                }
                case 1:
                case 2: {
                    statusText = 2;
                    break;
                }
                case 3: {
                    statusText = 3;
                    break;
                }
                default: {
                    statusText = 0;
                }
            }
            // The hit area covers only the first 24-pixel line of the entry, while the highlight
            // below spans both lines (48 pixels).
            addButton(34832 + k, 30, rowY, 260, 24);
            if (k == this.pageOffset) {
                g.setColor(4090388);
                g.fillRect(10, rowY, 300, 48);
                g.setColor(16777215);
            } else {
                g.setColor(8469776);
            }
            // The entry's first line; rowY then moves down 24 for the status line and 24 more for
            // the next entry, so each entry takes 48 pixels.
            g.drawString(name + "(" + level + "级副本)", 10, rowY, 20);
            rowY += 24;
            switch (statusText) {
                case 1: {
                    g.drawString("可进入（传送需传送卷轴）", 10, rowY,
                            20);
                    break;
                }
                case 2: {
                    g.drawString("今日已进入过", 10, rowY, 20);
                    break;
                }
                case 3: {
                    g.drawString("等级不符合", 10, rowY, 20);
                }
            }
            rowY += 24;
        }
        GameMain.drawLeftSoftKey("传送至入口", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        // Ids 19 and 20 are the on-screen up and down buttons; the switch treats them like 9 and
        // 15.
        this.addButton(19, 290, 30, 30, 30);
        this.addButton(20, 290, 192, 30, 30);
        // 点击已选中的行视为确认
        int key = GameView.pressedKey;
        // Example: with pageOffset 2, a tap on id 34834 gives row 2 and becomes confirm, while
        // 34833 only moves the selection to row 1; ids at or past the row count are ignored.
        if (key < 34832 + this.copyList.rowCount && key >= 34832) {
            if ((key -= 34832) == this.pageOffset) {
                GameView.pressedKey = 5;
            } else {
                this.pageOffset = (short) key;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                break;
            }
            case 12:
            case 23:
            case 5: {
                // An empty list makes confirm do nothing, so pageOffset is never used to read a
                // row that is not there.
                if (this.copyList.rowCount <= 0) break;
                manager.mainPanel.requestTransfer(10,
                        this.copyList.getByte(
                                (byte) 0,
                                this.pageOffset));
                break;
            }
            case 9:
            case 19: {
                this.pageOffset = GameView.prevIndex(this.pageOffset,
                        this.copyList.rowCount, false);
                break;
            }
            case 15:
            case 20: {
                this.pageOffset = GameView.nextIndex(this.pageOffset,
                        this.copyList.rowCount, false);
                break;
            }
            // Result of a confirmation dialog: result 0 does nothing here, and any other result
            // cancels the pending send.
            case 327732: {
                switch (manager.pendingCommand) {
                    case 0: {
                        break;
                    }
                    default: {
                        manager.messagePanel.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Shows the two guild options above the bottom bar, with the guild's name when the player has
     * one. Confirm sends request 69 for option 0 and 65 for option 1, and later dialog and server
     * results open input boxes, hide the panel or send follow-up requests.
     */
    private void drawGuildForm(Renderer g) {
        // top = 480 - 75 - 16 - 48 = 341; the background starts 12 pixels higher, at 329, and is
        // 87 pixels tall.
        int top = (int) (480 - 75 - 16 - 48);
        manager.drawScreenPanel(g, top - 12, 75 + 12);
        int textY;
        // A non-negative NPC portrait id draws cached image id + 9000, with image 9 as the fallback;
        // without one image 9 is drawn. In both cases the frame sits at y 429 and the image at 421.
        if (manager.mainPanel.script.iconId >= 0) {
            textY = 75 + 341;
            g.drawSprite(this.images.getEntry(103), 320,
                    textY += 13, 40);
            g.drawSprite(manager.buffSlotC.getOrLoad(manager.mainPanel.script.iconId + 9000,
                    manager.fontLarge.getEntry(9)), 320, textY - 8, 40);
        } else {
            textY = 75 + 341;
            g.drawSprite(this.images.getEntry(103), 320,
                    textY += 13, 40);
            g.drawSprite(manager.fontLarge.getEntry(9), 320, textY - 8, 40);
        }
        // top becomes 351, so the two option rows sit at y 351 and 376, 25 pixels apart.
        int j = top += 10;
        for (int i = 0; i < 2; ++i) {
            this.addButton(34832 + i, 0, j, 320, 24);
            if (i == this.selectedTab) {
                // The pointer shifts 3 pixels left for 4 of every 8 frames, which makes it blink.
                int blink = GameView.frameCount % 8 < 4 ? 3 : 0;
                g.drawSprite(this.images.getEntry(131), 10 - blink,
                        j + 12, 6);
                g.setColor(16777215);
            } else {
                g.setColor(8469776);
            }
            g.drawStringAt(this.tabLabels, i * 4, 4, 30, j, 20);
            j += 25;
        }
        g.drawSprite(manager.fontLarge.getEntry(7), 4, 476, 36);
        g.drawSprite(manager.fontLarge.getEntry(4), 316, 476, 40);
        GameMain.addBottomSoftKeyZones(460, true);
        int key = GameView.pressedKey;
        // Ids 34832 and 34833 are the two option rows; a tap on the selected one becomes confirm,
        // the other only selects it.
        if (key < 34834 && key >= 34832) {
            if ((key -= 34832) == this.selectedTab) {
                GameView.pressedKey = 5;
            } else {
                this.selectedTab = key;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (this.selectedTab == 0) {
                    manager.messagePanel.show(69, null, 1, 1);
                    break;
                }
                manager.messagePanel.show(65, null, 1, 1);
                break;
            }
            case 9:
            case 19: {
                this.selectedTab = GameView.prevIndex(this.selectedTab, 2,
                        true);
                break;
            }
            case 15:
            case 20: {
                this.selectedTab = GameView.nextIndex(this.selectedTab, 2,
                        true);
                break;
            }
            // Result codes from earlier requests: 196673 and 196677 open text inputs of up to 8
            // characters, and the four codes below close the panel.
            case 196673: {
                manager.widgetRoot.show("请输654321", "", 8, 25);
                break;
            }
            case 196679:
            case 196680:
            case 196675:
            case 196676: {
                this.requestHide();
                break;
            }
            case 196677: {
                manager.widgetRoot.show("输入公会名字", "", 8, 4);
                break;
            }
            // Accepting this dialog (result 0) sends request 73 with inputName; any other result
            // does nothing.
            case 327752: {
                switch (manager.pendingCommand) {
                    case 0: {
                        manager.messagePanel.show(73, this.inputName, 1, 0);
                    }
                }
                break;
            }
            // Accepting this dialog sends request 68 with no text.
            case 327746: {
                switch (manager.pendingCommand) {
                    case 0: {
                        manager.messagePanel.show(68, null, 1, 0);
                    }
                }
            }
        }
    }

    /**
     * Builds a new PacketBuffer from the constant 16762 on every call and reads no state of this
     * panel.
     */
    public static PacketBuffer createHighlightStyle() {
        return new PacketBuffer(16762);
    }

    /**
     * Shows one page of mail titles from contentBox, each marked read or unread. The page arrows
     * request a neighbouring page from the server, and confirm or a second tap on a row opens
     * popup 37.
     */
    private void drawMailList(Renderer g) {
        manager.drawScreenPanel(g, 0, 480);
        int rowY = 30;
        // Rows are 24 pixels tall starting at y 30, and row j gets hit id 14848 + j.
        for (int j = 0; j < this.mailTable.rowCount; ++j, rowY += 24) {
            boolean read = false;
            this.addButton(14848 + j, 0, rowY, 320, 24);
            if (j == this.mailIndex) {
                g.setColor(4090388);
                g.fillRect(5, rowY, 310, 24);
                g.setColor(16777215);
            } else {
                g.setColor(8469776);
            }
            // Column 6 equal to 8 marks the mail as read; any other value counts as unread and
            // draws the unread sprite.
            if (this.mailTable.getByte((byte) 6, j) == 8) {
                read = true;
            }
            String label = read ? "(已读)" : "(未读)";
            // Narrows drawing to x 5..315 so a long title cannot run past the panel; the full
            // 320x480 clip is restored after each row.
            g.clipRect(5, 0, 310, 480);
            if (!read) {
                g.drawSprite(this.images.getEntry(38), 10, rowY + 12 - 6, 20);
            }
            g.drawString(label + this.mailTable.getString(1, j), 30, rowY, 20);
            g.clipRect(0, 0, 320, 480);
        }
        // The previous-page arrow and its button appear only past page 0; the next-page arrow is
        // always offered.
        if (this.mailPage > 0) {
            manager.drawArrowButton(g, 120, 467, 8, 4);
            this.addButton(11, 100, 451, 32, 32);
        }
        manager.drawArrowButton(g, 200, 467, 8, 6);
        this.addButton(13, 188, 451, 32, 32);
        if (this.mailTable.rowCount != 0) {
            GameMain.drawLeftSoftKey("菜单", 16751929, 0);
        }
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        g.setColor(8469776);
        g.drawString("第" + (this.mailPage + 1) + "页", 160, 455, 17);
        int hit;
        switch (GameView.pressedKey) {
            case 4: {
                // 清除标志位 2
                manager.worldPanel.flags |= 2;
                // Setting the bit and then subtracting it clears bit 2 whatever its old state:
                // flags 5 gives 7 then 5, and flags 7 stays 7 then gives 5.
                manager.worldPanel.flags -= 2;
                this.requestHide();
                if (!this.fromMainMenu) break;
                this.fromMainMenu = false;
                this.setPendingScene(77);
                break;
            }
            case 11:
            case 21: {
                if (this.mailPage <= 0) break;
                // Asks for page detailLevel - 1; this method does not change detailLevel itself.
                manager.sendPacketToPanel(GameSync.buildMailPageRequest(this.mailPage - 1),
                        96, this, 0);
                break;
            }
            case 13:
            case 22: {
                manager.sendPacketToPanel(GameSync.buildMailPageRequest(this.mailPage + 1),
                        96, this, 0);
                break;
            }
            case 5:
            case 12:
            case 23: {
                // The mail menu opens only when the page has rows.
                if (this.mailTable.rowCount == 0) break;
                manager.friendPanel.setPendingScene(37);
                break;
            }
            case 9:
            case 19: {
                this.mailIndex = (short) GameView.prevIndex(this.mailIndex,
                        this.mailTable.rowCount, true);
                break;
            }
            case 15:
            case 20: {
                this.mailIndex = (short) GameView.nextIndex(this.mailIndex,
                        this.mailTable.rowCount, true);
                break;
            }
            default: {
                // A negative result means no mail row was hit. Otherwise it is a row index: a new
                // row moves the highlight, and the highlighted row opens the menu like confirm.
                if ((hit = this.matchFlags(14848, 65280, 255)) < 0) break;
                if (hit != this.mailIndex) {
                    this.mailIndex = (short) hit;
                    break;
                }
                if (this.mailTable.rowCount == 0) break;
                manager.friendPanel.setPendingScene(37);
            }
        }
    }

    /**
     * Draws eight icons in a ring over a full-screen close button and maps each icon to a button
     * id. The switch then opens scenes, sends toggles or requests, or handles their server and
     * dialog results.
     */
    private void drawRadialMenu() {
        int count = (int) 8;
        // The full-screen id 4 is registered before the icons, and the switch treats id 4 as
        // close.
        this.addButton(4, 0, 0, 320, 480);
        // 图标沿圆周均匀排布
        for (int k = 0; k < count; ++k) {
            // Icons sit 45 degrees apart and are turned by a further 22 degrees. The sine and
            // cosine are multiplied by 87 and divided by 1024, so a value of 1024 gives an
            // 87-pixel offset from (117, 197).
            int angle = k * 360 / count;
            int halfWidth = (int) (45 >> 1);
            int l = (int) (GameView.sin(angle + 22) * 87 / 1024 + 160 - 43);
            int halfHeight = (int) (45 >> 1);
            int j = (int) (GameView.cos(angle + 22) * 87 / 1024 + 240 - 43);
            // Icon k is the 28x28 frame at x k*28 of sprite strip 11.
            GameView.drawRegion(this.images.getEntry(11), l, j,
                    k * 28, 0, 28, 28);
            // Icon-to-id map: 0→8, 1→10, 2→14, 3→16, 4→12, 5→7, 6→17, 7→18. Each hit box is 48
            // pixels square and starts 10 pixels up and left of the 28-pixel icon.
            switch (k) {
                case 0: {
                    this.addButton(8, l - 10, j - 10, 48, 48);
                    break;
                }
                case 1: {
                    this.addButton(10, l - 10, j - 10, 48, 48);
                    break;
                }
                case 2: {
                    this.addButton(14, l - 10, j - 10, 48, 48);
                    break;
                }
                case 3: {
                    this.addButton(16, l - 10, j - 10, 48, 48);
                    break;
                }
                case 4: {
                    this.addButton(12, l - 10, j - 10, 48, 48);
                    break;
                }
                case 5: {
                    this.addButton(7, l - 10, j - 10, 48, 48);
                    break;
                }
                case 6: {
                    this.addButton(17, l - 10, j - 10, 48, 48);
                    break;
                }
                case 7: {
                    this.addButton(18, l - 10, j - 10, 48, 48);
                }
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                break;
            }
            case 8: {
                this.setPendingScene(23);
                break;
            }
            case 12:
            case 23: {
                this.collectNearbyPlayers();
                // At tier 32 or above the map scene is requested from the server first; below
                // that, scene 31 opens directly.
                if (this.nearbyPlayerCount >= 32) {
                    manager.sendPacketToPanelAt(GameState.itemListRequest(), 8,
                            this, 31, -1);
                    break;
                }
                this.setPendingScene(31);
                break;
            }
            case 10: {
                this.setPendingScene(70);
                break;
            }
            case 7: {
                // Sends the opposite of the current option state; the local flag flips only when
                // result code 197020 arrives.
                if (manager.worldPanel.optionEnabled) {
                    manager.messagePanel.show(412, "关", 1, 1);
                    break;
                }
                manager.messagePanel.show(412, "开", 1, 1);
                break;
            }
            case 14: {
                manager.sendPacketToPanelAt(QuestLog.newQuestListRequest(),
                        19, this, 21, 0);
                break;
            }
            case 16: {
                this.setPendingScene(115);
                break;
            }
            case 17: {
                // featureEnabled chooses between requests 359 and 358 for the same icon.
                if (GameSync.mounted) {
                    manager.messagePanel.show(359, null, 1, 1);
                    break;
                }
                manager.messagePanel.show(358, null, 1, 1);
                break;
            }
            case 18: {
                manager.shopPanel.setPendingScene(59);
                break;
            }
            // Results 196966 and 196967 send a switch request with byte 1 or 0 and command ids 360
            // or 361.
            case 196966: {
                manager.sendPacketWithArg(GameSync.buildSettingRequest(0, (byte) 1),
                        360, -1);
                break;
            }
            case 196967: {
                manager.sendPacketWithArg(GameSync.buildSettingRequest(0, (byte) 0),
                        361, -1);
                break;
            }
            case 197020: {
                manager.worldPanel.optionEnabled = !manager.worldPanel.optionEnabled;
                break;
            }
            // Accepting either confirmation dialog sends 362 or 363; any other result cancels the
            // pending send.
            case 328040: {
                switch (manager.pendingCommand) {
                    case 0: {
                        manager.messagePanel.show(362, null, 1, 0);
                        break;
                    }
                    default: {
                        manager.messagePanel.dismiss();
                    }
                }
                break;
            }
            case 328041: {
                switch (manager.pendingCommand) {
                    case 0: {
                        manager.messagePanel.show(363, null, 1, 0);
                        break;
                    }
                    default: {
                        manager.messagePanel.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Draws seven 32-pixel slots in a row at y 400 with a white cursor outline on cursorSlot. The
     * highlighted slot's item details, or the money amounts for slot 6, are drawn above the row.
     */
    private void drawEquipSlots(Renderer g) {
        for (int j = 0; j < 7; ++j) {
            // Slot j starts at x = 10 + 36j: slot 0 at 10 and slot 6 at 226, leaving a 4-pixel
            // gap.
            int slotX = j * 36 + 10;
            g.setColor(10975823);
            g.fillRect(slotX, 400, 32, 32);
            g.setColor(0);
            g.fillRect(slotX + 1, 400 + 1, 30, 30);
            this.addButton(30480 + j, slotX, 400, 32, 32);
            // Only slots whose bit is set in pendingCount get content; the others stay as empty
            // frames.
            if ((this.pendingCount & 1 << j) != 0) {
                int centerX = slotX + 16;
                int centerY = 400 + 16;
                // 第 7 格显示货币图标
                if (j == 6) {
                    if (this.posX != 0) {
                        g.drawSprite(this.images.getEntry(119),
                                centerX, centerY, 3);
                    } else if (this.posY != 0) {
                        g.drawSprite(this.images.getEntry(117),
                                centerX, centerY, 3);
                    }
                } else if (!this.equipment.slots[j].isZeroIndex()) {
                    manager.drawItemIcon(g, centerX - 8,
                            centerY - 8, this.equipment.slots[j]);
                }
            }
        }
        g.setColor(16777215);
        // Two nested outlines, 34 and 32 pixels, make a 2-pixel cursor border around the slot.
        int cursorX = this.cursorSlot * 36 + 10;
        g.strokeRect(cursorX - 2, 400 - 2, 34, 34);
        g.strokeRect(cursorX - 1, 400 - 1, 32, 32);
        // Details appear only when the highlighted slot has content; slot 6 shows posX and posY
        // through drawMoney at y 380.
        if ((this.pendingCount & 1 << this.cursorSlot) != 0) {
            if (this.cursorSlot != 6) {
                manager.drawItemEffectsSimple(g, cursorX, -400,
                        this.equipment.slots[this.cursorSlot]);
            } else {
                manager.drawNumberPair(this.posX, this.posY, cursorX,
                        380, 2, false);
            }
        }
    }

    /**
     * Shows other players from auxTable, five rows per page, with a back entry at row 0. Up and
     * down move the selection and scroll the page to follow it, the side arrows jump a page, and
     * confirm checks the player's own status before showing a popup.
     */
    private void drawPlayerListPanel(Renderer g) {
        int panelWidth = 320;
        // One more than the table's row count, for the back entry; total 1 means no other players.
        int total = this.playerTable.rowCount + 1;
        int pageSize = 5;
        int rowHeight = 24;
        // Examples: total 3 gives 3*24+20 = 92; total 8 caps at five rows, 140; total 1 gives 44
        // plus the extra 24, so 68.
        int panelHeight = (total < pageSize ? total : pageSize) * rowHeight + 20;
        if (total == 1) {
            panelHeight += 24;
        }
        int left = 160 - (320 >> 1);
        // Centres the panel on y 240: a 140-pixel panel starts at y 170.
        int rowTop = 240 - (panelHeight >> 1);
        manager.drawDefaultFrame(g, left, rowTop, 320, panelHeight);
        if (total > 1) {
            manager.drawArrowButton(g, 160, rowTop - 10, 10, 2);
            manager.drawArrowButton(g, 160, rowTop + panelHeight + 10, 10, 8);
            manager.drawArrowButton(g, left, 240, 10, 4);
            // panelWidth + 0 - left is 320 because left is 0, so the right arrow sits at the
            // screen edge.
            manager.drawArrowButton(g, panelWidth + 0 - left, 240, 10, 6);
            this.addButton(9, 144, rowTop - 32, 32, 32);
            this.addButton(15, 144, rowTop + panelHeight, 32, 32);
            this.addButton(11, left, 224, 32, 32);
            this.addButton(13, panelWidth + 0 - 32, 224, 32, 32);
        }
        rowTop += 10;
        g.setColor(8469776);
        if (total == 1) {
            g.drawString("本地图无其他玩家", 160, rowTop, 17);
            // With no players, one button covering the whole panel acts as confirm (id 12), and
            // confirm on row 0 closes the panel.
            this.addButton(12, left, rowTop, 320, panelHeight);
        } else {
            // 第 0 行为“返回”，其后为玩家
            int n = this.filterValue;
            int l = rowTop;
            int k = 0;
            // n is the absolute row and k the visible slot; visible slot k gets hit id 34832 + k.
            while (n < total && k < pageSize) {
                this.addButton(34832 + k, left + 30, l, 320 - 60, 24);
                if (n == this.playerIndex) {
                    g.setColor(4090388);
                    g.fillRect(10, l, 300, 24);
                    g.setColor(16777215);
                } else {
                    g.setColor(8469776);
                }
                if (n == 0) {
                    g.drawString("返回", 160, l, 17);
                    l += 24;
                } else {
                    byte flags = this.playerTable.getByte(
                            (byte) 6, n - 1);
                    byte teamRole = this.playerTable.getByte(
                            (byte) 5, n - 1);
                    byte level = this.playerTable.getByte(
                            (byte) 4, n - 1);
                    // A column 2 value below 12 picks the first faction label, anything else the
                    // second.
                    String faction = this.playerTable.getByte(
                            (byte) 2, n - 1) < 12 ? "联邦" : "帝国";
                    String tag;
                    // A column 5 value of 0 marks the team leader with its own colour, a positive
                    // value a team member, and a negative value falls back to the shop tag when
                    // bit 2 of column 6 is set.
                    if (teamRole >= 0) {
                        if (teamRole == 0) {
                            g.setColor(7352480);
                            tag = "(" + level + faction + ")(队长)";
                        } else {
                            tag = "(" + level + faction + ")(队)";
                        }
                    } else if ((flags & 2) > 0) {
                        tag = "(" + level + faction + ")(店)";
                    } else {
                        tag = "(" + level + faction + ")";
                    }
                    if (n == this.playerIndex) {
                        g.setColor(16777215);
                    }
                    int nameWidth = GameView.font.measureText(this.playerTable.getString(1, n - 1));
                    int tagWidth = GameView.font.measureText(tag);
                    // Centres tag plus name: '-' binds tighter than '>>', so a 60-pixel name and
                    // an 80-pixel tag give tagX (320-60-80)/2 = 90 and nameX 170.
                    int tagX = panelWidth - nameWidth - tagWidth >> 1;
                    g.drawString(tag, tagX, l, 20);
                    int nameX = tagX + tagWidth;
                    if (n == this.playerIndex) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(8469776);
                    }
                    g.drawString(this.playerTable.getString(1, n - 1), nameX, l, 20);
                    l += 24;
                }
                ++k;
                ++n;
            }
            if (total > pageSize) {
                manager.drawProgressBar(g, this.playerIndex,
                        total, panelWidth - 6, rowTop, 4, 120);
            }
            GameMain.drawLeftSoftKey("菜单", 16751929, 0);
        }
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        int key = GameView.pressedKey;
        // Visible slot plus filterValue gives the absolute row; a tap on the selected row
        // confirms, and a tap on a slot past the last row is ignored.
        if (key < 34837 && key >= 34832) {
            if ((key -= 34832) + this.filterValue == this.playerIndex) {
                GameView.pressedKey = 5;
            } else if (key + this.filterValue < total) {
                this.playerIndex = (short) (key + this.filterValue);
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                if (!this.fromMainMenu) break;
                this.fromMainMenu = false;
                this.setPendingScene(77);
                break;
            }
            case 11:
            case 21: {
                // Page up moves the top back five rows but never below 0: filterValue 7 goes to 2,
                // 3 goes to 0, and 0 stays. The selection moves to the new top.
                if (this.filterValue - pageSize >= 0) {
                    this.filterValue -= pageSize;
                    this.playerIndex = (short) this.filterValue;
                    break;
                }
                if (this.filterValue <= 0) break;
                this.filterValue = 0;
                this.playerIndex = (short) this.filterValue;
                break;
            }
            case 13:
            case 22: {
                // Page down is refused when the new top would be at or past total, so the last
                // page always has at least one row.
                if (this.filterValue + pageSize >= total) break;
                this.filterValue += pageSize;
                this.playerIndex = (short) this.filterValue;
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (this.playerIndex == 0) {
                    this.requestHide();
                    if (!this.fromMainMenu) break;
                    this.fromMainMenu = false;
                    this.setPendingScene(77);
                    break;
                }
                // The player's own busy state blocks the action with popup 36, team status with
                // popup 40; otherwise popup 9 opens for the selected player.
                if ((manager.mainPanel.playerPet.flags & 2) != 0 || FightScene.busy) {
                    manager.friendPanel.setPendingScene(36);
                    break;
                }
                if (manager.worldPanel.activeIndex > 0) {
                    manager.friendPanel.setPendingScene(40);
                    break;
                }
                manager.friendPanel.setPendingScene(9);
                break;
            }
            case 9:
            case 19: {
                this.playerIndex = GameView.prevIndex(this.playerIndex, total, false);
                // Moving above the first visible row scrolls the page up to the new selection.
                if (this.playerIndex >= this.filterValue) break;
                this.filterValue = this.playerIndex;
                break;
            }
            case 15:
            case 20: {
                this.playerIndex = GameView.nextIndex(this.playerIndex, total, false);
                // Moving below the last visible row scrolls the page down by one row.
                if (this.playerIndex < this.filterValue + pageSize) break;
                ++this.filterValue;
            }
        }
    }

    /**
     * Shows a trade screen with a shop grid from itemList, the detail box of the selected item
     * and, in scene 35, the player's bag grid. Taps move the focus between the grids through
     * inBag, and confirm opens a popup holding the selected item's key.
     */
    private void drawTradePanel(Renderer g) {
        Inventory inventory;
        // flagByte 3 makes the bag side act on storage; any other value uses the bag.
        if (this.flagByte == 3) {
            inventory = manager.worldPanel.bagD;
        } else {
            inventory = manager.worldPanel.bagB;
        }
        manager.drawScreenPanel(g, 0, 480);
        if (this.craftState >= 0) {
            if (this.craftState == 65) {
                GameMain.drawOutlinedText(g, "斗地主特供商品", 10, 0,
                        15893260, 1782066, 20);
            } else {
                GameMain.drawOutlinedText(g, StringUtil.token("公会战|阵营战|", '|',
                        this.craftState) + "特供商品", 10, 0, 15893260, 1782066, 20);
            }
        }
        manager.drawNumberPair(manager.worldPanel.scoreA, manager.worldPanel.pageLimit, 320,
                0, 2, false);
        g.drawSprite(this.images.getEntry(77), 160, 14, 17);
        g.drawSprite(this.images.getEntry(104), 130, 18, 24);
        GameView.drawImageAnchored(this.images.getEntry(104), 190, 18, 20);
        // The shop grid has 8 columns and 3 rows and starts at (12, 29).
        this.drawInventoryGrid(g, this.shopTable, 12, 29, 8, 3);
        int bagIndex = this.gridRow * 8 + this.gridCol + this.gridOffset;
        // Absolute index is row * 8 + column + scroll offset: gridRow 1, cellTotal 3, baseIndex 16
        // gives 27.
        int shopIndex = this.shopRow * 8 + this.shopCol + this.shopOffset;
        int detailX = (320 - 300) / 2;
        if (this.gridActive) {
            if (!inventory.slots[bagIndex].isZeroIndex()) {
                long itemKey = inventory.codec.getLong(0L, bagIndex);
                this.drawItemSlot(g, inventory.slots[bagIndex],
                        detailX, 167, 300, itemKey);
            }
        } else if (shopIndex < this.shopTable.rowCount) {
            short itemId = this.shopTable.getShort(
                    (short) 2, shopIndex);
            byte Count = this.shopTable.getByte(
                    (byte) 3, shopIndex);
            long itemKey = this.shopTable.getLong(0L, shopIndex);
            // Piece.EMPTY is a shared static filled from the shop row's id and count only so it
            // can be drawn. A negative index is set to packed 1 first, and every frame overwrites
            // its contents.
            Piece.EMPTY.init(itemId, (byte) Count, (byte) 0);
            if (!Piece.EMPTY.isZeroIndex()) {
                if (Piece.EMPTY.isNegativeIndex()) {
                    Piece.EMPTY.packed = 1;
                }
                this.drawItemSlot(g, Piece.EMPTY, detailX, 167,
                        300, itemKey);
            }
        }
        if (this.sceneId == 35) {
            g.drawSprite(this.images.getEntry(1), 160, 204, 17);
            g.drawSprite(this.images.getEntry(104), 130, 208, 24);
            GameView.drawImageAnchored(this.images.getEntry(104), 190, 208, 20);
            this.updateCursor(g, manager.worldPanel.bagB,
                    12, 215 + 4, 8, 3, 0);
        }
        GameMain.drawLeftSoftKey("交易", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        // 25104+ 为商品格，24592+ 为背包格；点击已选中的格视为确认
        int key = GameView.pressedKey;
        int selected = this.shopRow * 8 + this.shopCol + this.shopOffset;
        // Shop cells use ids from 25104. A tap on the selected cell confirms only if focus is
        // already in the shop; otherwise it just moves focus there.
        if (this.shopOffset + key < this.shopTable.rowCount + 25104 && key >= 25104) {
            int cell = key - 25104;
            if (cell + this.shopOffset == selected) {
                if (!this.gridActive) {
                    GameView.pressedKey = 5;
                } else {
                    this.gridActive = false;
                }
            } else {
                this.gridActive = false;
                // Cell number to grid position: cell 19 gives column 3 and row (19-3)/8 = 2.
                this.shopCol = cell % 8;
                this.shopRow = (cell - this.shopCol) / 8;
            }
        }
        // Bag cells use ids from 24592 and follow the same rule with inBag set to true.
        if (this.gridOffset + key < manager.worldPanel.bagB.size + 24592 && key >= 24592) {
            int cell = key - 24592;
            if (cell + this.gridOffset == bagIndex) {
                if (this.gridActive) {
                    GameView.pressedKey = 5;
                } else {
                    this.gridActive = true;
                }
            } else {
                this.gridActive = true;
                this.gridCol = cell % 8;
                this.gridRow = (cell - this.gridCol) / 8;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                // Back clears the trade state, ends the NPC script and resets the title selector;
                // this method does not hide the scene here.
                manager.worldPanel.resetSlots();
                manager.mainPanel.script.resetScript();
                this.craftState = 0;
                break;
            }
            case 12:
            case 23:
            case 5: {
                if (this.gridActive) {
                    // Confirm on the bag side needs an index inside the slot array and a non-empty
                    // slot before popup 12 opens with that slot's key.
                    if (bagIndex >= inventory.slots.length || inventory.slots[bagIndex].isZeroIndex()) break;
                    manager.friendPanel.unitPrice = inventory.codec.getLong(0L, bagIndex);
                    manager.friendPanel.setPendingScene(12);
                    break;
                }
                if (shopIndex >= this.shopTable.rowCount) break;
                manager.friendPanel.unitPrice = this.shopTable.getLong(0L, shopIndex);
                // Scene 88 uses popup 67 for a shop item; other scenes use popup 13.
                if (this.sceneId == 88) {
                    manager.friendPanel.setPendingScene(67);
                    break;
                }
                manager.friendPanel.setPendingScene(13);
            }
        }
    }
/*
 * Draws and drives several menus on a 320 by 480 screen: a two-sided 4 by 4 trade grid, a bag
 * panel for building an offer, a shared option list with the handlers built on it, and building,
 * transfer and donation panels. Each method draws, registers touch areas and then reads
 * InputState.pressedKey; a tap on the entry that is already selected is rewritten to key 5, so
 * taps and keys go through the same switch. Confirmations follow a fixed chain in the ids: show(n)
 * is answered by key 196608 + n, and sendRequest(..., n) by key 327680 + n, so show(278) leads to
 * 196886 and request 279 to 327959. Fields such as selectedRow, buttonIndex, listOffset and
 * scrollY carry the selection and the current step from one call to the next.
 */


    /**
     * Draws the player's offer on the left and the other side's offer on the right, then handles
     * taps, cursor moves and the trade replies. The other side's items appear only once
     * otherTradeState reaches 2.
     */
    void drawTradePanel2(Renderer renderer) {
        int leftX = 10;

        int leftY = 42;

        int leftWidth = 152;

        int leftHeight = 171;

        int rightX = 170;

        int rightY = 42;

        int rightWidth = 152;

        int rightHeight = 171;

        manager.drawScreenPanel(renderer, 0, 320);
        GameMain.drawOutlinedText(renderer, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);

        manager.drawFilledRect(renderer, leftX, leftY, leftWidth, leftHeight, 16502951, 6965302);
        manager.drawFilledRect(renderer, rightX, rightY, rightWidth, rightHeight, 16502951, 6965302);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int x = j * 36 + leftX + 4;
                int y = i * 36 + leftY + 17;

                manager.drawSlotBox(renderer, x, y);

                // Touch ids interleave the two grids row by row: left cell (i, j) gets 24592 + i *
                // 8 + j, so row 1, column 2 is 24602, and the right grid takes the next four ids
                // in each row.
                int uiIndex = 24592 + i * 4 * 2 + j;
                addButton(uiIndex, x, y, 32, 32);

                int itemIndex = i * 4 + j;
                // Slots past ownOffer.count, and every slot while ownOffer is null, stay empty.
                if ((manager.worldPanel.slotPrimary != null) && (itemIndex < manager.worldPanel.slotPrimary.size)) {
                    if (!manager.worldPanel.slotPrimary.slots[itemIndex].isZeroIndex()) {
                        manager.drawItemIcon(renderer, x + 7, y + 7, manager.worldPanel.slotPrimary.slots[itemIndex]);
                    }
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int x = j * 36 + rightX + 4;
                int y = i * 36 + rightY + 17;

                // The other side's cells follow the own cells in the same row of ids
                int uiIndex = 24592 + i * 4 * 2 + j + 4;
                addButton(uiIndex, x, y, 32, 32);

                manager.drawSlotBox(renderer, x, y);

                int itemIndex = i * 4 + j;
                // The other side's items stay hidden until its state is at least 2, even if
                // otherOffer is already filled.
                if ((manager.worldPanel.stateB >= 2) && (manager.worldPanel.slotSecondary != null) && (itemIndex < manager.worldPanel.slotSecondary.size)) {
                    if (!manager.worldPanel.slotSecondary.slots[itemIndex].isZeroIndex()) {
                        manager.drawItemIcon(renderer, x + 7, y + 7, manager.worldPanel.slotSecondary.slots[itemIndex]);
                    }
                }
            }
        }

        // Maps the combined column onto one grid. With selectedCol 5 and selectedRow 2, x is 170 +
        // 4 + 1 * 36 = 210 and y is 42 + 17 + 72 = 131. The outline is drawn 2 pixels up and to
        // the left of that point.
        int selectedX;
        if (gridCol >= 4) {
            selectedX = rightX;
        } else {
            selectedX = leftX;
        }
        selectedX += 4;
        selectedX += (gridCol >= 4 ? gridCol - 4 : gridCol) * 36;
        int selectedY = leftY + 17 + gridRow * 36;

        manager.drawFlashBox(renderer, selectedX - 2, selectedY - 2, 30, 30, 16777215);

        // Gold and silver for each side go on separate lines below the grids, at y 223 and 247;
        // the state labels go at 271.
        int noteY = leftY + leftHeight + 10;
        manager.drawNumberPair(manager.worldPanel.pageA, 0, leftX, noteY, 1, true);
        manager.drawNumberPair(manager.worldPanel.pageC, 0, rightX, noteY, 1, true);

        int goldY = noteY + 24;
        manager.drawNumberPair(0, manager.worldPanel.pageB, leftX, goldY, 0, true);
        manager.drawNumberPair(0, manager.worldPanel.pageD, rightX, goldY, 0, true);

        int infoY = goldY + 24;
        // A tapped cell becomes the selected one
        int slot = GameView.pressedKey;
        // Ids from 24592 to 24791 are accepted. For example, 24602 gives slot 10, which means
        // column 10 % 8 = 2 and row (10 - 2) / 8 = 1.
        if ((slot < 24792) && (slot >= 24592)) {
            slot -= 24592;
            if (slot != (gridRow * 4 * 2 + gridCol)) {
                gridCol = slot % (4 * 2);
                gridRow = (slot - gridCol) / (4 * 2);
            }
        }

        String infoText = "";
        // Own states 0 to 2 share one label and state 6 has another. Any other state leaves
        // infoText empty, so no label is drawn.
        switch (manager.worldPanel.stateA) {
            case 0:;
            case 1:;
            case 2:
                infoText = "\u3010\u5f85\u786e\u8ba4\u3011";
                break;
            case 6:
                infoText = "\u3010\u5df2\u786e\u8ba4\u3011";
                break;
        }
        if (infoText.length() > 0) {
            GameMain.drawOutlinedText(renderer, infoText, leftX, infoY, 15893260, 1782066, 20);
        }

        infoText = "";
        // The other side has its own label for states 0 and 1, before its offer is shown.
        switch (manager.worldPanel.stateB) {
            case 0:;
            case 1:
                infoText = "\u3010\u5f85\u63d0\u4ea4\u3011";
                break;
            case 2:
                infoText = "\u3010\u5f85\u786e\u8ba4\u3011";
                break;
            case 6:
                infoText = "\u3010\u5df2\u786e\u8ba4\u3011";
                break;
        }
        if (infoText.length() > 0) {
            GameMain.drawOutlinedText(renderer, infoText, rightX, infoY, 15893260, 1782066, 20);
        }

        GameMain.drawLeftSoftKey("\u786e\u8ba4", 16751929, 0);
        GameMain.drawRightSoftKey("\u9000\u51fa", 16751929, 0);
        GameMain.drawCenterSoftKey("\u67e5\u770b", 16751929, 0);

        // Once both sides reach state 6, the panel closes and show 281 opens, and no key is read
        // in this call.
        if ((manager.worldPanel.stateA == 6) && (manager.worldPanel.stateB == 6)) {
            requestHide();
            manager.messagePanel.show(281, null, 1, 1);
        } else {
            int keyCode = GameView.pressedKey;
            // Key 4 opens show 278, and its answer 196886 sends trade request 4 as id 279. Keys 5
            // and 12 send request 6 as id 282. The directional keys move within 4 rows and 8
            // combined columns.
            switch (keyCode) {
                case 4:
                    manager.messagePanel.show(278, null, 1, 1);
                    break;
                case 5:;
                case 12:
                    manager.sendPacketWithArg(manager.worldPanel.buildStateRequest((byte) 6), 282, -1);
                    break;
                case 19:;
                case 9:
                    gridRow = GameView.prevIndex(gridRow, 4, false);
                    break;
                case 21:;
                case 11:
                    gridCol = GameView.prevIndex(gridCol, 4 * 2, false);
                    break;
                case 22:;
                case 13:
                    gridCol = GameView.nextIndex(gridCol, 4 * 2, false);
                    break;
                case 20:;
                case 15:
                    gridRow = GameView.nextIndex(gridRow, 4, false);
                    break;
                case 23:
                    manager.friendPanel.setPendingScene(84);
                    break;
                case 196886:
                    manager.sendPacketWithArg(manager.worldPanel.buildStateRequest((byte) 4), 279, -1);
                    break;
                case 327959:
                    // For reply 279, codes 0, 20, 22 and 28 all close the panel; any other code
                    // shows the error.
                    switch (manager.pendingCommand) {
                        case 0:
                        case 20:
                        case 22:
                        case 28:
                            requestHide();
                            break;
                        default:
                            manager.messagePanel.showError();
                            break;
                    }
                    break;
                case 327962:
                    // The own state becomes 6 only after reply 282 succeeds. If the other side is
                    // also at 6, the panel closes on a later call.
                    switch (manager.pendingCommand) {
                        case 0:
                            manager.worldPanel.stateA = 6;
                            break;
                        default:
                            manager.messagePanel.showError();
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Draws the bag with a money row and a start row below it. The player can mark slots, enter
     * money and send the offer from here.
     */
    private void drawAmountPanel(Renderer renderer) {
        manager.drawScreenPanel(renderer, 0, 320);
        drawPanel(renderer, manager.worldPanel.bagB, false, 1);

        // Computed before input is read, so the tap test compares against the slot that was
        // highlighted when the call began.
        int currentIndex = gridOffset + gridRow * 8 + gridCol;

        GameMain.drawOutlinedText(renderer, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);

        if (actionIndex != 0) {
            Bitmapper cursor = images.getEntry(69);
            // actionIndex 1 puts the cursor at y 222 and actionIndex 2 at y 246, the centres of
            // the two rows.
            int cursorY = 210 + 12 + (actionIndex - 1) * 24;
            renderer.drawSprite(cursor, 4, cursorY, 6);
        }
        int inputY = 210;
        GameMain.drawOutlinedText(renderer, "\u8f93\u5165\u94b1\u6570", 30, inputY, 15893260, 1782066, 20);
        addButton(34833, 0, inputY, 320, 24);

        // The amount is shown only once some gold or silver has been set.
        if ((manager.worldPanel.pageB != 0) || (manager.worldPanel.pageA != 0)) {
            manager.drawNumberPair(manager.worldPanel.pageA, manager.worldPanel.pageB, 110, 210, 2, true);
        }


        inputY += 24;
        GameMain.drawOutlinedText(renderer, "\u5f00\u59cb\u4ea4\u6613", 30, inputY, 15893260, 1782066, 20);
        addButton(34834, 0, inputY, 320, 24);

        // Tapping the already selected entry acts like the select key
        int key = GameView.pressedKey;
        // Tap ids start at 24592 and cover bag.count slots. Any tap there moves focus back to the
        // grid by resetting actionIndex. With baseIndex2 0, key 24605 gives slot 13, which is
        // column 5, row 1.
        if ((key < (24592 + manager.worldPanel.bagB.size)) && (key >= 24592)) {
            actionIndex = 0;
            key -= 24592;
            if ((gridOffset + key) == currentIndex) {
                GameView.pressedKey = 5;
            } else if (8 != 0) {
                gridCol = key % 8;
                gridRow = (key - gridCol) / 8;
            }
        }

        // Ids 34832 to 34834 map to actionIndex 0 to 2, and a second tap on the current row
        // becomes key 5. This must run before the key switch below, so the rewritten key is
        // handled in the same call.
        if ((key < 34835) && (key >= 34832)) {
            key -= 34832;
            if (key == actionIndex) {
                GameView.pressedKey = 5;
            } else {
                actionIndex = key;
            }
        }

        GameMain.drawLeftSoftKey("\u9009\u62e9", 16751929, 0);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        GameMain.drawCenterSoftKey("\u67e5\u770b", 16751929, 0);

        // Read again after the taps, so it reflects any selection they changed.
        int index = gridOffset + gridRow * 8 + gridCol;

        switch (GameView.pressedKey) {
            case 4:
                manager.messagePanel.show(278, null, 1, 1);
                break;
            case 5:;
            case 12:
                switch (actionIndex) {
                    case 0:
                        if (!manager.worldPanel.bagB.slots[index].isZeroIndex()) {
                            manager.friendPanel.setPendingScene(33);
                            manager.friendPanel.splitSlot = index;
                        } else {
                            offerFlags[index] ^= 1;
                        }
                        break;
                    case 1:
                        // The highlighted item is put in Piece.BLOCK before screen 32 opens.
                        Piece.BLOCK = manager.worldPanel.bagB.slots[index];
                        manager.friendPanel.setPendingScene(32);
                        break;
                    case 2:
                        // The offer carries the flag buffer plus the current own gold and silver;
                        // its reply arrives as 327956.
                        manager.sendPacketWithArg(manager.worldPanel.buildTradeOffer(offerFlags, manager.worldPanel.pageA, manager.worldPanel.pageB), 276, -1);
                        break;
                    default:
                        break;
                }
                break;
            // Key 23 puts a non-empty highlighted item into Piece.RANDOM and opens screen 0x53; an
            // empty slot does nothing.
            case 23:
                if (!manager.worldPanel.bagB.slots[index].isZeroIndex()) {
                    Piece.RANDOM = manager.worldPanel.bagB.slots[index];
                    manager.friendPanel.setPendingScene(0x53);
                }
                break;
            case 196886:
                manager.sendPacketWithArg(manager.worldPanel.buildStateRequest((byte) 4), 279, -1);
                break;
            case 327956:
                // A successful offer moves the scene to state 54.
                switch (manager.pendingCommand) {
                    case 0:
                        setPendingScene(54);
                        break;
                    default:
                        manager.messagePanel.showError();
                        break;
                }
                break;
            case 327959:
                switch (manager.pendingCommand) {
                    case 0:
                    case 20:
                    case 22:
                    case 28:
                        requestHide();
                        break;
                    default:
                        manager.messagePanel.showError();
                        break;
                }
                break;
        }
    }

    /**
     * Draws the option list above the bottom bar, with an optional portrait, and handles moving
     * the highlight. The callers run their own key switch after this returns.
     */
    private void drawOptionList(Renderer renderer) {
        int listCount = 0;
        // Only visible entries are counted, so the panel height fits them; empty labels take no
        // row.
        for (int i = 0; i < optionCount; i++) {
            if (buttonLabels[i] != "") {
                listCount++;
            }
        }

        int itemHeight = 25;
        // Each visible entry gets a 25-pixel row, plus 25 pixels of padding, and the list sits 64
        // pixels above the bottom. For 3 entries the height is 100, listY is 480 - 100 - 16 - 48 =
        // 316, and the background starts at 304.
        int listHeight = listCount * 25 + 25;
        int listY = (480 - listHeight) - 16;

        listY -= 48;

        manager.drawScreenPanel(renderer, listY - 12, listHeight + 12);

        // A negative portraitId means no portrait. listY is moved down to the panel's bottom edge
        // (429 in the example) to draw the frame and portrait, then moved back.
        if (manager.mainPanel.script.iconId >= 0) {
            listY += listHeight + 13;
            renderer.drawSprite(images.getEntry(103), 320, listY, 40);

            Bitmapper portrait = manager.buffSlotC.getOrLoad(manager.mainPanel.script.iconId + 9000, manager.fontLarge.getEntry(9));
            renderer.drawSprite(portrait, 320, listY - 8, 40);
            listY -= listHeight + 13;
        }

        // Rows start 10 pixels below the top, at 326 for three entries.
        listY += 10;

        for (int i = 0; i < optionCount; i++) {
            if (buttonLabels[i] == "") {
                continue;
            }

            // The touch id is 34832 plus the entry's own index, not its visible position, so
            // hidden entries leave gaps in the ids.
            addButton(34832 + i, 0, listY, 320, 24);

            if (i == buttonIndex) {
                // The cursor shifts 3 pixels right for 4 of every 8 frames.
                int blink = 0;
                if ((GameView.frameCount % 8) < 4) {
                    blink = 3;
                }
                renderer.drawSprite(images.getEntry(131), blink, listY + 12, 6);
                renderer.setColor(16777215);
            } else {
                renderer.setColor(8469776);
            }

            // In scene 107 at rebirth step 1, each row shows an 18 by 18 face sprite instead of
            // text. choice 0 maps to class index 2, choice 2 maps to 0, and any other choice maps
            // to choice - 1. Row 1 with gender 1 and choice 0 gives frame 1 + 3 + 12 = 16, which
            // is entry 96. The clip is reset to the full screen afterwards.
            if ((sceneId == 107) && (listOffset == 1)) {
                int classIndex;
                switch (choice2) {
                    case 0:
                        classIndex = 2;
                        break;
                    case 2:
                        classIndex = 0;
                        break;
                    default:
                        classIndex = choice2 - 1;
                        break;
                }

                int frameIndex = i + manager.mainPanel.playerPet.subType * 3 + classIndex * 6;
                renderer.setColor(0);
                renderer.fillRect(30, listY, 18, 18);
                renderer.clipRect(30, listY, 18, 18);
                renderer.drawSprite(manager.fontSmall.getEntry(80 + frameIndex), 39, listY + 9, 3);
                renderer.clipRect(0, 0, 320, 480);
            } else {
                renderer.drawString(buttonLabels[i], 30, listY, 20);

                Bitmapper icon;
                // Ids 0 to 2 pick an icon drawn to the left of the text; other ids draw none.
                switch (buttonIds2[i]) {
                    case 0:
                        icon = images.getEntry(55);
                        renderer.drawSprite(icon, 15, listY, 20);
                        break;
                    case 1:
                        icon = images.getEntry(59);
                        renderer.drawSprite(icon, 15, listY, 20);
                        break;
                    case 2:
                        icon = images.getEntry(51);
                        renderer.drawSprite(icon, 15, listY, 20);
                        break;
                    default:
                        break;
                }
            }

            listY += itemHeight;
        }

        Bitmapper arrowDown = manager.fontLarge.getEntry(7);
        renderer.drawSprite(arrowDown, 4, 476, 36);
        Bitmapper arrowUp = manager.fontLarge.getEntry(4);
        renderer.drawSprite(arrowUp, 316, 476, 40);

        GameMain.addBottomSoftKeyZones(460, true);

        switch (GameView.pressedKey) {
            // Key 4 leaves the list by resuming the world and closing the npc.
            case 4:
                manager.mainPanel.advance();
                manager.mainPanel.script.resetScript();
                break;
            case 19:;
            case 9: {
                // Empty labels are skipped while moving
                int index = buttonIndex;
                // At least one entry must be non-empty, or this search never ends.
                do {
                    index = GameView.prevIndex(index, optionCount, true);
                } while (buttonLabels[index] == "");
                buttonIndex = index;
                break;
            }
            case 20:;
            case 15: {
                int index = buttonIndex;
                do {
                    index = GameView.nextIndex(index, optionCount, true);
                } while (buttonLabels[index] == "");
                buttonIndex = index;
                break;
            }
        }

        int key = GameView.pressedKey;

        // A second tap on the highlighted entry becomes key 5. The calling handler switches on
        // pressedKey after this returns, so it treats the tap as select in the same call.
        if ((key < (34832 + optionCount)) && (key >= 34832)) {
            key -= 34832;
            if (key == buttonIndex) {
                GameView.pressedKey = 5;
            } else {
                buttonIndex = key;
            }
        }
    }

    /**
     * On select, passes the highlighted option to the npc. Reply 327716 is then mapped to the next
     * scene state according to buttonCode.
     */
    private void handleMainMenu(Renderer renderer) {
        drawOptionList(renderer);
        switch (GameView.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                manager.mainPanel.advance();
                manager.mainPanel.script.jumpToLabel(buttonIndex);
                break;
            // 197144 answers show 536, which is opened for buttonCode 32. It sends the menu
            // request as id 537, whose reply arrives as 328217.
            case 197144:
                manager.sendPacketWithArg(GameSync.buildMenuRequest(), 537, -1);
                break;
            case 327716:
                switch (manager.pendingCommand) {
                    case 0:
                        // Codes 1, 15, 16 and 17 reset pendingIndex2 before switching state, and
                        // codes 27 to 31 first fill screens.pendingItems. Codes not listed leave
                        // the state as it is.
                        switch (buttonCode) {
                            case 0:
                                setPendingScene(36);
                                break;
                            case 1:
                                pendingIndex2 = 0;
                                setPendingScene(38);
                                break;
                            case 2:
                            case 3:
                                setPendingScene(35);
                                break;
                            case 9:
                                setPendingScene(51);
                                break;
                            case 11:
                                setPendingScene(64);
                                break;
                            case 12:
                                setPendingScene(72);
                                break;
                            case 14:
                                setPendingScene(73);
                                break;
                            case 15:
                                pendingIndex2 = 0;
                                setPendingScene(80);
                                break;
                            case 16:
                                pendingIndex2 = 0;
                                setPendingScene(79);
                                break;
                            case 17:
                                pendingIndex2 = 0;
                                setPendingScene(81);
                                break;
                            case 27:;
                            case 28:;
                            case 29:;
                            case 30:;
                            case 31:
                                manager.friendPanel.slotItems = buildEquipList(false, 0);
                                setPendingScene(110);
                                break;
                            case 32:
                                manager.messagePanel.show(536, null, 1, 1);
                                break;
                        }
                        break;
                    default:
                        manager.messagePanel.showError();
                        break;
                }
                break;

            case 328217:
                switch (manager.pendingCommand) {
                    case 0:
                        manager.messagePanel.show(538, null, 1, 0);
                        break;
                    default:
                        manager.messagePanel.showError();
                        break;
                }
                break;
        }
    }

    /**
     * Acts on three entries of the option list by index and applies the results of the service and
     * heal replies.
     */
    private void handleItemMenu(Renderer renderer) {
        drawOptionList(renderer);
        switch (GameView.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                // Entry 0 opens show 520 on map 306 and show 132 elsewhere; only 132 leads on to
                // the service request, through key 196740.
                switch (buttonIndex) {
                    case 0:
                        if (manager.mainPanel.playerPet.mapId == 306) {
                            manager.messagePanel.show(520, null, 1, 0);
                        } else {
                            manager.messagePanel.show(132, null, 1, 1);
                        }
                        break;
                    case 1:
                        // The cost is 5 per level, but free up to level 10: level 12 gives 60,
                        // which is passed as the shown text.
                        int rechargeGold = manager.mainPanel.playerPet.level * 5;
                        if (manager.mainPanel.playerPet.level <= 10) {
                            rechargeGold = 0;
                        }

                        manager.messagePanel.show(136, "" + rechargeGold, 1, 1);
                        break;
                    case 2:
                        manager.friendPanel.setPendingScene(14);
                        break;
                }
                break;
            case 196740:
                manager.sendPacketWithArg(GameSync.buildServiceRequest(shopNpcId), 135, -1);
                break;
            case 196744:
                // Its reply, 327819, restores the player; a failed reply shows nothing.
                manager.sendPacketWithArg(GameSync.buildHealRequest(shopNpcId), 139, 0);
                break;
            case 327815:
                switch (manager.pendingCommand) {
                    case 0:
                        manager.messagePanel.show(133, null, 1, 0);
                        break;
                    default:
                        manager.messagePanel.showError();
                        break;
                }
                break;
            case 327819:
                switch (manager.pendingCommand) {
                    case 0:
                        // Health and mana go to their maxima. The pet mana ratio is always set
                        // to 1000, the pet health ratio only when it is not negative (a pet is out).
                        manager.worldPanel.timeA = manager.worldPanel.shortsEleven[0];
                        manager.worldPanel.timeB = manager.worldPanel.shortsEleven[1];
                        manager.messagePanel.show(137, null, 1, 0);
                        if (manager.worldPanel.petHpPermille >= 0) {
                            manager.worldPanel.petHpPermille = 1000;
                        }
                        manager.worldPanel.ratioA = 1000;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Compares the picked option with the hero's profession before asking for confirmation.
     */
    private void handleRaceSelect(Renderer renderer) {
        drawOptionList(renderer);
        switch (GameView.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                // At level 60 only a message is shown; the break leaves the outer switch, so
                // nothing below it runs.
                if (manager.mainPanel.playerPet.level == 60) {
                    manager.messagePanel.showText("\u4e8c\u8f6c\u8bf7\u9009\u62e9\u9b42\u9b44\u91cd\u94f8");
                    break;
                }

                // Ids carry an offset of 100, so id 102 gives 2. The hero's race and attributes[0]
                // are stored alongside it.
                chosenValue = buttonIds2[buttonIndex] - 100;


                choice2 = manager.mainPanel.playerPet.tier;
                chosenClass = manager.mainPanel.playerPet.stats[0];
                // Keeping the same profession opens show 443, and a change opens 444. Both answers
                // close the scene and open screen 72.
                if (chosenValue == manager.mainPanel.playerPet.stance) {
                    manager.messagePanel.show(443, null, 1, 1);
                } else {
                    manager.messagePanel.show(444, null, 1, 1);
                }
                break;
            case 197051:
                requestHide();
                manager.friendPanel.setPendingScene(72);
                break;
            case 197052:
                requestHide();
                manager.friendPanel.setPendingScene(72);
                break;
        }
    }

    /**
     * Runs a three-step choice driven by listOffset. Step 0 stores the race in choice and step 1
     * stores the class in chosenClass, each rebuilding the options with initOptions. Step 2 stores
     * chosenValue and shows the summary.
     */
    private void handleReincarnateConfirm(Renderer renderer) {
        drawOptionList(renderer);
        switch (GameView.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                switch (listOffset) {
                    case 0:
                        listOffset++;
                        choice2 = buttonIds2[buttonIndex] - 100;
                        initOptions();
                        break;
                    case 1:
                        listOffset++;
                        chosenClass = buttonIds2[buttonIndex] - 100;
                        initOptions();
                        break;
                    case 2:
                        chosenValue = buttonIds2[buttonIndex] - 100;
                        manager.messagePanel.show(515, null, 1, 1);
                        // The summary uses '|' as a line break and is split into lines with
                        // StringUtil.split. An extra line is added when the race differs from
                        // hero.race, and the closing lines depend on whether chosenValue differs
                        // from hero.profession.
                        String spawnText = "\u60A8\u5C06\u91CD\u751F\u4E3A|" + getRaceName(choice2) + getClassName(chosenValue, isSmallIndex(choice2)) + "|";

                        if (choice2 != manager.mainPanel.playerPet.tier) {
                            spawnText += "\u7531\u4E8E\u60A8\u66F4\u6362\u79CD\u65CF|\u5B5F\u5A46\u5C06\u6536\u53D6888G\u624B\u7EED\u8D39|";
                        }

                        if (chosenValue != manager.mainPanel.playerPet.stance) {
                            spawnText += "\u66F4\u6362\u804C\u4E1A\u540e\u6240\u6709\u6280\u80FD|\u5C06\u4F1A\u9057\u5FD8\uFF0C\u4FDD\u7559\u89D2\u8272\u7269\u54C1|\u8BF7\u614E\u91CD\u6289\u62E9\u3002\u5E0C\u671B|\u66F4\u6362\u804C\u4E1A\u5E76\u91CD\u751F\u5417\uFF1F";
                        } else {
                            spawnText += "\u89D2\u8272\u804C\u4E1A\u4E0D\u53D8|\u4FDD\u7559\u7269\u54C1\u548C\u6280\u80FD\uFF0C|\u89D2\u8272\u91CD\u751F\u4E3A1\u7EA7\uFF0C|\u786E\u5B9A\u8F6C\u4E16\u91CD\u751F\u4E48\uFF1F";
                        }

                        manager.messagePanel.showStatus(515, spawnText);
                        break;
                }
                break;
            // 197123 answers show 515, which opens at step 2.
            case 197123:
                requestHide();
                manager.friendPanel.setPendingScene(72);
                break;
        }
    }

    /**
     * Entry 0 opens show 439 and any other entry opens 438. Both answers fall through to the same
     * request, which sends buttonIndex as it is at that moment. On success, its reply 328120 shows
     * 441.
     */
    private void handleBagMenu(Renderer renderer) {
        drawOptionList(renderer);
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                if (buttonIndex == 0) {
                    manager.messagePanel.show(439, null, 1, 1);
                } else {
                    manager.messagePanel.show(438, null, 1, 1);
                }
                break;
            case 197046:

            case 197047:
                manager.sendPacketWithArg(GameSync.buildOptionRequest(buttonIndex), 440, -1);
                break;
            case 328120:
                switch (manager.pendingCommand) {
                    case 0:
                        manager.messagePanel.show(441, null, 1, 0);
                        break;
                    default:
                        manager.messagePanel.showError();
                }
                break;
        }
    }

    /**
     * Shows the building list in panel, with details in subPanel. subPanel is updated first with a
     * fixed value in place of both keys, so only panel receives the real input.
     */
    private void handleBuildMenu(Renderer renderer) {
        manager.primaryList.paintAt(renderer, 268435455, 268435455);
        manager.secondaryList.paintAt(renderer, GameView.pressedKey, GameView.actionKey);
        manager.secondaryList.notifyWithText(2, 3);
        manager.secondaryList.notifyAction(1, "\u5efa\u8bbe");

        byte e = 0;
        // Events 1, 15 and 17 ask to confirm the selected row with show 366. It is built from the
        // name indexed by column 2 and fields 5 and 3 of column 0. Event 3 copies the same values
        // into subPanel children 5, 4 and 6.
        switch (manager.secondaryList.action) {
            case 1:
            case 15:
            case 17:
                if (shopTable.rowCount > 0) {
                    e = manager.secondaryList.focusedCell.getCell().index;
                    long f = shopTable.getLong(0L, e);
                    manager.messagePanel.show(366, buildingNames[shopTable.getShort((short) 2, e)] + "|" + Inventory.decodeField(f, 5) + "|" + Inventory.decodeField(f, 3), 1, 1);
                }

                break;
            case 3:
                if (shopTable.rowCount > 0) {
                    e = manager.secondaryList.focusedCell.getCell().index;
                    long f = shopTable.getLong(0L, e);
                    short code = shopTable.getShort((short) 2, e);
                    manager.primaryList.findCell(5).setText("" + Inventory.decodeField(f, 3));
                    manager.primaryList.findCell(4).setText("" + Inventory.decodeField(f, 5));
                    manager.primaryList.findCell(6).setText(itemInfo.get(code));
                }
                break;
            case 16:
                requestHide();
                break;
        }

        switch (GameView.pressedKey) {
            case 196974:
                // The row is read again here because the answer comes in a later call than the
                // confirmation. Column 2's code goes into the site request with flag 1 as id 367;
                // its reply shows 368, whose answer closes the scene.
                e = manager.secondaryList.focusedCell.getCell().index;
                short code = shopTable.getShort((short) 2, e);
                manager.sendPacketWithId(GameSync.buildPurchase(shopNpcId, code, 1, false), 367);
                break;
            case 196976:
                requestHide();
                break;
            case 328047:
                manager.messagePanel.show(368, null, 1, 0);
                break;
        }
    }

    /**
     * Places subPanel at child 6 of panel and lets the player pick a destination row. Its y adds
     * panel.y and panel.offsetY to the child's y, so subPanel follows the panel's current
     * position.
     */
    private void handleTransferMenu(Renderer renderer) {
        manager.primaryList.paintAt(renderer, 268435455, 268435455);
        manager.secondaryList.posX = manager.primaryList.findCell(6).extraX;
        manager.secondaryList.posY = (manager.primaryList.findCell(6).extraY + manager.primaryList.posY) + manager.primaryList.scrollY;
        manager.secondaryList.paint(renderer);
        manager.secondaryList.notifyAction(1, "\u4f20\u9001");
        manager.secondaryList.notifyWithText(2, 3);

        switch (manager.secondaryList.action) {
            case 1:
            case 15:
            case 17:
                if (shopTable.rowCount > 0) {
                    Layer list = manager.secondaryList.focusedCell.getCell();
                    // Rows whose second cell reads "0" are not offered for confirmation.
                    if (!list.findWidget(1).getText().equals("0")) {
                        manager.messagePanel.show(369, list.findWidget(0).getText() + "|" + list.findWidget(1).getText(), 1, 1);
                    }
                }
                break;
            case 16:
                requestHide();
                break;
        }

        switch (GameView.pressedKey) {
            case 196977:
                // The site request sends the selected row's index with flag 0, where the build
                // menu sends 1.
                manager.sendPacketToPanelAt(GameSync.buildPurchase(shopNpcId, manager.secondaryList.focusedCell.getCell().index, 0, false), 370, this, -1, 0);
                break;
        }
    }

    /**
     * scrollY acts as a mode switch: 100 shows the amount ListWidget, and any other value shows
     * the option list.
     */
    private void handleDonateMenu(Renderer renderer) {
        if (scrollY != 100) {
            drawOptionList(renderer);
            switch (GameView.pressedKey) {
                case 5:
                case 12:
                case 23:
                    switch (buttonIndex) {
                        case 0:
                            // Entry 0 only sends a query. Entry 1 builds a modal ListWidget from
                            // skin entry 0x21 and switches the mode.
                            manager.sendPacketToPanelAt(GameSync.buildDonationQuery(), 371, this, 0x4e, 0);
                            break;
                        case 1:
                            manager.primaryList = new ListWidget(this, manager);
                            manager.primaryList.open(manager.extraArchive, 0x21);
                            manager.primaryList.busy = true;
                            manager.primaryList.layout();
                            scrollY = 100;
                            break;
                    }
                    break;
            }
        } else {
            // The panel's bottom sits bottomMargin above the 480-pixel screen edge.
            manager.primaryList.posY = (480 - manager.primaryList.heightLimit) - manager.primaryList.fontSize;
            manager.primaryList.paint(renderer);
            manager.primaryList.notifyAction(1, "\u6350\u6b3e");
            manager.primaryList.notifyWithText(2, 3);
            switch (manager.primaryList.action) {
                case 15:
                    int donateValue = manager.primaryList.findCell(0).readValue(244);
                    manager.messagePanel.show(380, donateValue + "|" + donateValue, 1, 1);
                    break;
                case 16:
                    scrollY = 0;
                    break;
            }
            int eventType = GameView.pressedKey;
            switch (eventType) {
                case 196988:
                    // The value from child 0 is multiplied by 10000, so 5 becomes 50000. Packet
                    // 16773 is sent unencrypted with a zero byte, a zero int and then the amount,
                    // as request 381.
                    int amount = manager.primaryList.findCell(0).readValue(244) * 10000;
                    PacketBuffer packet = new PacketBuffer(16773);
                    packet.done = false;
                    packet.writeByte(0 != 0 ? 1 : 0);
                    packet.writeInt(0);
                    packet.writeInt(amount);
                    manager.sendPacketWithArg(packet, 381, 0);
                    break;
                // 262524 is 262144 + 380, a second answer to show 380. Like reply 328061, it
                // returns to list mode.
                case 262524:
                    scrollY = 0;
                    break;
                case 328061:
                    scrollY = 0;
                    switch (manager.pendingCommand) {
                        case 0:
                            // The amount is read again from the panel, which still holds the
                            // entered value; 382 is shown only on success.
                            int dianShu = manager.primaryList.findCell(0).readValue(244);
                            manager.messagePanel.show(382, dianShu + "|" + dianShu, 1, 1);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }
/*
 * A character-side panel that draws several full-screen modes and turns key presses into requests
 * or packets sent through Game. One part shows rewards: a queue of reward records paged one key
 * press at a time, and a centred list taken from Game.rewards. Another part is a trade flow. A bag
 * grid picks a slot into equipValue, an auction form reads its widgets and sends a trade packet
 * for that slot, and a multi-stage filter dialog builds filterMask for a search query. The
 * remaining parts are a ranking table from skillPage, a toggle menu, pet and item slot drawing,
 * and static builders for small packets.
 */


    /**
     * Draws the option list and then reacts to the key. A confirm key sends request 251 only when
     * buttonIndex is 0. Key 327932 sends request 254 only while Game.pendingState is 0; otherwise
     * nothing happens.
     */
    private void handleRewardInput(final Renderer g) {
        this.drawOptionList(g);
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23: {
                switch (this.buttonIndex) {
                    case 0: {
                        manager.messagePanel.show(251, "99金币", 1, 1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 196859: {
                manager.sendPacketWithArg(GameSync.buildClaimRequest(this.shopNpcId, (byte)0), 252, 0);
                break;
            }
            case 327932: {
                if (manager.pendingCommand == 0) {
                    manager.messagePanel.show(254, null, 1, 0);
                    break;
                }
            }
        }
    }
    
    private void drawRewardPopup(final Renderer g) {
        // Once every record has been shown, the whole menu state is reset instead of drawing.
        if (this.lastOffset >= this.footerBox.rowCount) {
            this.requestHide();
        }
        else {
            final int recHeight = 68;
            final int dy = 206;
            manager.drawDefaultFrame(g, 0, dy, 320, recHeight);
            this.addButton(5, 0, dy, 320, recHeight);
            int cy = dy + 10;
            g.setColor(8469776);
            int recNo = this.lastOffset;
            final int objId = this.footerBox.getIntValue(1, recNo);
            final int objCount = Math.abs(this.footerBox.getIntValue(2, recNo));
            final boolean levelUp = this.footerBox.getByte((byte)3, recNo) > 0;
            switch (this.footerBox.getByte((byte)0, recNo)) {
                case 3: {
                    // Without the level-up line, the experience text moves down 12 so that the
                    // single line sits nearer the middle of the 68-high box.
                    if (!levelUp) {
                        cy += 12;
                    }
                    g.drawString("获得经验" + objCount, 160, cy, 17);
                    if (levelUp) {
                        cy += 24;
                        g.drawString("升级了！", 160, cy, 17);
                        break;
                    }
                    break;
                }
                case 12: {
                    // Only the low byte of the id is used, and it selects segment 0 or 1 of the
                    // '|'-separated label string.
                    final int corpsinfoId = objId & 0xFF;
                    if (corpsinfoId >= 0 && corpsinfoId < 2 && objCount != 0) {
                        final String key = "\u516c\u4f1a\u6218|\u9635\u8425\u6218|";
                        g.drawString(StringUtil.token(key, '|', corpsinfoId) + "声望度+" + objCount, 160, cy - 0, 17);
                        break;
                    }
                    break;
                }
                case 7: {
                    g.drawString("获得装备", 160, cy, 17);
                    this.drawObtainDetail(g, Inventory.indexOfEquip(objId), objId, objCount, cy + 24);
                    break;
                }
                case 2: {
                    g.drawString("获得物品", 160, cy, 17);
                    this.drawObtainInfo(g, objId, objCount, cy + 24);
                    break;
                }
                case 6: {
                    g.drawString("新的区域开启了！", 160, cy, 17);
                    break;
                }
                case 4: {
                    g.drawString("技能", 160, cy, 17);
                    g.drawString(GameMain.skillNames[objId] + "熟练度" + objCount, 160, cy + 24, 17);
                    break;
                }
                case 10: {
                    if (objCount != 0) {
                        g.drawString("帮派资金+:", 10, cy - 0, 20);
                        manager.drawNumberPair(0, objCount, 110, cy - 0, 0, true);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (objCount != 0) {
                        g.drawString("获得:", 10, cy - 0, 20);
                        manager.drawNumberPair(0, objCount, 70, cy - 0, 0, true);
                        break;
                    }
                    break;
                }
                case 8: {
                    g.drawString("公会贡献增加" + objCount + "点", 160, cy, 17);
                    break;
                }
                case 9: {
                    g.setColor(8469776);
                    g.drawString("公会建设度加" + objCount + "点", 160, cy, 17);
                    break;
                }
                case 13: {
                    final String sign;
                    final String unit;
                    if (objId == 2) {
                        sign = "+";
                        unit = "战争资源";
                    }
                    else {
                        sign = "+";
                        unit = "战争能源";
                    }
                    // The progress value is the existing stock plus this gain. For example, a gain
                    // of 5 with resourceA 40 and resourceAMax 100 shows 45/100. The line is
                    // skipped when the maximum is 0 or the sum passes it.
                    int dv = objCount + ((objId == 2) ? manager.mainPanel.scoreA : manager.mainPanel.scoreC);
                    g.drawString(unit + sign + objCount, 160, cy, 17);
                    cy += 24;
                    if (((objId == 2) ? manager.mainPanel.scoreB : manager.mainPanel.scoreD) != 0 && dv <= ((objId == 2) ? manager.mainPanel.scoreB : manager.mainPanel.scoreD)) {
                        g.drawString("进度为" + sign + dv + "/" + ((objId == 2) ? manager.mainPanel.scoreB : manager.mainPanel.scoreD), 160, cy, 17);
                        break;
                    }
                    break;
                }
            }
            // Any key other than 268435455 moves on to the next record. Experience that came
            // without a level-up is also added to the player's experience at this point, once per
            // record.
            if (GameView.pressedKey != 268435455) {
                switch (this.footerBox.getByte((byte)0, recNo)) {
                    case 3: {
                        if (!levelUp) {
                            final GameSync y = manager.worldPanel;
                            y.flagsValue += objCount;
                            break;
                        }
                        break;
                    }
                }
                ++this.lastOffset;
            }
        }
    }
    
    /**
     * Centres a box of (rewardCount + 1) * 24 + 20 pixels vertically. Three rewards give a height
     * of 116 and a top of (480 - 116) >> 1 = 182. The first 24-pixel line is left empty above the
     * rewards.
     */
    private void drawRewardList(final Renderer g) {
        final int lineHeight = 24;
        final int cCount = this.rewardCount + 1;
        final int recHeight = cCount * lineHeight + 20;
        final int dy = 480 - recHeight >> 1;
        manager.drawDefaultFrame(g, 0, dy, 320, recHeight);
        addButton(5, 0, dy, 320, recHeight);
        g.setColor(8469776);
        int cy = dy + 10;
        cy += lineHeight;
        for (int i = 0; i < this.rewardCount; ++i) {
            final int objId = this.rewardKinds[i];
            final int objCount = this.rewardValues[i];
            g.setColor(8469776);
            // Negative kinds go to drawObtainInfo as they are; the others are looked up with
            // Inventory.lookupItem for the detailed line.
            if (objId < 0) {
                this.drawObtainInfo(g, objId, objCount, cy);
            }
            else {
                this.drawObtainDetail(g, Inventory.indexOfEquip(objId), objId, objCount, cy);
            }
            cy += lineHeight;
        }
        // Any key other than 268435455 closes the list and clears Game.world.dirty.
        if (GameView.pressedKey != 268435455) {
            this.requestHide();
            manager.mainPanel.needsRedraw = false;
        }
    }
    
    /**
     * Runs a staged filter dialog with scrollY as the stage. The category stage (0) leads to
     * weapon type (17) for weapons, to quality (2) for the other gear and for no limit, or
     * straight to search (4) for items. Quality leads to level (3), and level leads to search. The
     * back key returns each sub-stage to 0, and in stage 0 it switches to scene 37.
     */
    private void drawSelectionMenu(final Renderer g) {
        manager.primaryList.autoFocus = (this.scrollY == 4);
        manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        // Outside the search stage, the menu's scroll is zeroed and its area is filled over, so
        // the choice dialog is drawn on a blank background.
        if (this.scrollY != 4) {
            final ListWidget listMenu = manager.primaryList;
            final ListWidget listMenu2 = manager.primaryList;
            final int n = 0;
            listMenu2.scrollY = n;
            listMenu.scrollY = n;
            manager.primaryList.scrollY = 0;
            g.setColor(13870457);
            g.fillRect(10, 10, manager.primaryList.widthLimit, manager.primaryList.heightLimit);
        }
        switch (this.scrollY) {
            case 3: {
                this.listSelection = drawChoiceDialog(g, "10级|20级|30级|40级|50级|不限", this.listSelection, "选择项目", true);
                if (this.tabChoice == 5) {
                    this.scrollY = 4;
                }
                // The last option of each list leaves its bits at 0, meaning no limit, and just
                // moves on. For example, choosing weapon, the second weapon type, the third
                // quality and the second level band gives 0x1 | 0x20 | 0x300 | 0x2000 = 0x2321.
                if (this.tabChoice + 1 >= 1 && this.tabChoice + 1 <= 5) {
                    this.filterMask |= (this.tabChoice + 1) << 12;
                    this.scrollY = 4;
                }
                switch (GameView.pressedKey) {
                    case 4: {
                        this.scrollY = 0;
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.listSelection = drawChoiceDialog(g, "普通|优秀|精良|卓越|神器|逆天|不限", this.listSelection, "选择项目", true);
                if (this.tabChoice == 6) {
                    this.scrollY = 3;
                }
                if (this.tabChoice + 1 >= 1 && this.tabChoice + 1 <= 6) {
                    this.filterMask |= (this.tabChoice + 1) << 8;
                    this.scrollY = 3;
                }
                switch (GameView.pressedKey) {
                    case 4: {
                        this.scrollY = 0;
                        break;
                    }
                }
                break;
            }
            case 0: {
                this.listSelection = drawChoiceDialog(g, "武器|头部|衣服|肩膀|手腕|足部|项链|戒指|道具|不限", this.listSelection, "选择项目", true);
                switch (this.tabChoice + 1) {
                    case 1: {
                        this.scrollY = 17;
                        // The category stage assigns filterMask instead of or-ing into it, which
                        // drops bits left from an earlier search. The no-limit choice (case 10)
                        // keeps whatever mask was already there.
                        this.filterMask = this.tabChoice + 1;
                        break;
                    }
                    default: {
                        if (this.tabChoice + 1 > 1 && this.tabChoice + 1 < 9) {
                        	this.filterMask = this.tabChoice + 1;
                            this.scrollY = 2;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.scrollY = 4;
                        this.filterMask = this.tabChoice + 1;
                        break;
                    }
                    case 10: {
                        this.scrollY = 2;
                        break;
                    }
                }
                if (GameView.pressedKey == 4) {
                    this.setPendingScene(37);
                    break;
                }
                break;
            }
            case 17: {
                this.listSelection = drawChoiceDialog(g, "剑|斧|匕首|法杖|权杖|盾牌|不限", this.listSelection, "选择项目", true);
                if (this.tabChoice == 6) {
                    this.scrollY = 2;
                }
                if (this.tabChoice + 1 >= 1 && this.tabChoice + 1 <= 6) {
                    this.filterMask |= (this.tabChoice + 1) << 4;
                    this.scrollY = 2;
                }
                switch (GameView.pressedKey) {
                    case 4: {
                        this.scrollY = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (manager.primaryList.action) {
                    case 16: {
                        this.scrollY = 0;
                        break;
                    }
                    case 15: {
                        // Sends the query with the accumulated mask and the text of widget 0 of
                        // the list menu.
                        manager.sendPacketToPanelAt(newQueryPacket(0, this.filterMask, manager.primaryList.findCell(0).getText()), 100, this, 37, 0);
                        this.fromMainMenu = false;
                        break;
                    }
                }
                break;
            }
        }
        manager.primaryList.notifyAction(1, (this.scrollY == 4) ? "搜索" : "选择");
        manager.primaryList.notifyAction(2, "返回");
    }
    
    /**
     * Reads the auction form from fixed widget positions. Widget 4 becomes a 0/1 flag and widget 1
     * maps 0, 1 or other to 12, 24 or 48; widgets 6, 9 and 12 give the other packet fields. The
     * form is then sent for the bag slot in equipValue.
     */
    private void drawActionMenu(final Renderer g) {
        manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        final int num3 = (manager.primaryList.findCell(4).readValue(305) == 0) ? 0 : 1;
        final int readValue = manager.primaryList.findCell(1).readValue(305);
        final int npcId = (readValue == 0) ? 12 : ((readValue == 1) ? 24 : 48);
        final int sellCount = manager.primaryList.findCell(6).readValue(244);
        final int reserved1 = manager.primaryList.findCell(9).readValue(244);
        final int reserved2 = manager.primaryList.findCell(12).readValue(244);
        manager.primaryList.notifyAction(1, "拍出");
        manager.primaryList.notifyAction(3, "编辑");
        manager.primaryList.notifyAction(2, "返回");
        switch (manager.primaryList.action) {
            case 16: {
                this.setPendingScene(46);
                break;
            }
            case 15: {
                // If the chosen slot has become empty, the method returns before any key handling
                // below.
                if (!manager.worldPanel.bagB.slots[this.equipValue].isZeroIndex()) {
                    // A zero in widget 9 sends request 377 instead of the trade packet.
                    if (reserved1 == 0) {
                        manager.messagePanel.show(377, null, 1, 1);
                        break;
                    }
                    manager.sendPacketWithArg(GameSync.buildAuctionListRequest(this.equipValue, reserved2, sellCount, reserved1, num3, npcId, true), 576, -1);
                    break;
                }
                else {
                    return;
                }
            }
        }
        switch (GameView.pressedKey) {
            case 196985: {
                manager.sendPacketWithArg(GameSync.buildAuctionListRequest(this.equipValue, reserved2, sellCount, reserved1, num3, npcId, true), 576, -1);
                break;
            }
            case 328256: {
                if (manager.pendingCommand == 0) {
                    // The request text lists only the non-zero currencies; gold 3 with copper 0
                    // gives "3金". While a request is pending, the sender is flushed instead.
                    manager.messagePanel.show(577, ((manager.worldPanel.scoreA != 0) ? (manager.worldPanel.scoreA + "金") : "") + ((manager.worldPanel.pageLimit != 0) ? (manager.worldPanel.pageLimit + "铜") : ""), 1, 1);
                    break;
                }
                manager.messagePanel.dismiss();
                break;
            }
            case 197185: {
                // Same fields as the auction packet, but with the final flag false and sent with
                // argument 102.
                manager.sendPacketWithArg(GameSync.buildAuctionListRequest(this.equipValue, reserved2, sellCount, reserved1, num3, npcId, false), 102, -1);
                break;
            }
            case 327782: {
                if (manager.pendingCommand == 0) {
                    manager.messagePanel.show(103, null, 1, 0);
                    break;
                }
                manager.messagePanel.dismiss();
                break;
            }
            case 196711: {
                this.setPendingScene(37);
                break;
            }
        }
    }
    
    /**
     * Draws the bag, with the selected index being row * 8 + col + baseIndex2. Picking the
     * selected cell a second time counts as confirm, and confirming a non-empty slot stores it in
     * equipValue and moves to scene 45.
     */
    private void drawTradeGrid(final Renderer g) {
        manager.drawDefaultFrame(g, 0, 0, 320, 480);
        this.drawPanel(g, manager.worldPanel.bagB, false, 0);
        final int cell = this.gridRow * 8 + this.gridCol + this.gridOffset;
        final int code = GameView.pressedKey;
        // key codes from 24592 upwards pick a bag cell directly
        if (code < manager.worldPanel.bagB.size + 24592 && code >= 24592) {
            final int cellIndex = code - 24592;
            // Tapping the cell that is already selected is rewritten to key 5, so the switch below
            // treats it as a confirm.
            if (this.gridOffset + cellIndex == cell) {
                GameView.pressedKey = 5;
            }
            else if (8 != 0) {
                // Cell 19 gives column 3 and row 2; the stored row and column do not include
                // baseIndex2.
                this.gridCol = cellIndex % 8;
                this.gridRow = (cellIndex - this.gridCol) / 8;
            }
        }
        GameMain.drawLeftSoftKey("拍卖", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        switch (GameView.pressedKey) {
            case 4: {
                this.setPendingScene(37);
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (cell >= 0 && cell < manager.worldPanel.bagB.size && !manager.worldPanel.bagB.slots[cell].isZeroIndex()) {
                    this.setPendingScene(45);
                    this.equipValue = cell;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Each builder writes its fields in a fixed order after the opcode passed to PacketBuffer.
     * Here count is cast to byte, so only its low 8 bits are written.
     */
    public static PacketBuffer buildCharPacket(final byte target, final char count, final int mode) {
        final PacketBuffer packetBuffer = new PacketBuffer(16677);
        packetBuffer.writeByte(target);
        packetBuffer.writeByte((byte)count);
        packetBuffer.writeByte(mode);
        return packetBuffer;
    }
    
    public static PacketBuffer buildIntPairPacket(final int objId, final int code) {
        final PacketBuffer packetBuffer = new PacketBuffer(16780);
        packetBuffer.writeShort(objId);
        packetBuffer.writeByte(code);
        return packetBuffer;
    }
    
    public static PacketBuffer buildStringPacket(final int code, final String text, final int estNeed) {
        final PacketBuffer packetBuffer = new PacketBuffer(16774);
        packetBuffer.writeInt(code);
        packetBuffer.writeShort(estNeed);
        packetBuffer.writeString(text);
        return packetBuffer;
    }
    
    /**
     * The flag is written as 3 for true and 2 for false, ahead of the string.
     */
    public static PacketBuffer buildBoolStringPacket(final String text, final boolean success) {
        final PacketBuffer packetBuffer = new PacketBuffer(16672);
        packetBuffer.writeByte(success ? 3 : 2);
        packetBuffer.writeString(text);
        return packetBuffer;
    }
    
    /**
     * The flag is written as one byte, 1 or 0, followed by the code as a short.
     */
    public static PacketBuffer buildBoolIntPacket(final boolean success, final int code) {
        final PacketBuffer packetBuffer = new PacketBuffer(16772);
        packetBuffer.writeByte(success ? 1 : 0);
        packetBuffer.writeShort(code);
        return packetBuffer;
    }
    
    /**
     * Draws the active pet, or the pet that findPetIndex(x, 1) finds; nothing is drawn when there
     * is none. The pet's animation advances on every second call.
     */
    private void drawMemberSlot(final Renderer g, final int x, final int dx, final int dy, final boolean useActive) {
        Pet pet;
        if (useActive) {
            pet = manager.mainPanel.playerPet;
        }
        else {
            final int idx = manager.mainPanel.findUnit(x, 1);
            if (idx >= 0) {
                pet = (Pet) manager.mainPanel.units[idx];
            }
            else {
                pet = null;
            }
        }
        if (pet != null) {
            ++pet.moveCount;
            if (pet.moveCount % 2 == 0) {
                pet.advanceFrame();
            }
            if (pet.hasActiveEffect()) {
                final int opts = pet.sprite.facingLeft ? 2 : 0;
                // This sets the type on the shared static Piece.EMPTY only to read byte parameter
                // 29, which is used as a vertical offset for the sprite and its status.
                Piece.EMPTY.setType(pet.sprite.timer, 0);
                final byte cy = Piece.EMPTY.getByteParam(29, (byte)0);
                pet.sprite.drawAnimation(g, dx, dy + cy, opts);
                pet.drawWithStatus(g, dx, dy + cy);
            }
            else {
                pet.drawWithStatus(g, dx, dy);
            }
        }
    }
    
    /**
     * x and y give the slot position, width gives its width, and state packs optional
     * numbers decoded with Inventory.decodeField. When state is 0 the content is centred at x +
     * width / 2; otherwise it starts at x + 4.
     */
    private void drawItemSlot(final Renderer g, final Piece piece, final int x, final int y, final int width, final long state) {
        manager.drawFrameLayer(g, x, y, width, 6960660, 14534278, 6960660);
        g.setColor(16777215);
        final short objectNid = piece.tableIndex;
        // A piece with a negative index is shown as its name and count joined by "X" instead of an
        // icon.
        if (piece.isNegativeIndex()) {
            final String string = Inventory.itemNames[objectNid] + "X" + (int) piece.packed;
            if (state == 0L) {
                g.drawString(string, (width >> 1) + x, y + 3, 17);
            }
            else {
                g.drawString(string, x + 4, y + 3, 20);
            }
        }
        else if (state == 0L) {
            manager.drawItemName(g, x + (width >> 1), y + 3, piece, 17);
        }
        else {
            manager.drawItemName(g, x + 4, y + 3, piece, 20);
        }
        // The number pair is drawn at the right edge (x + width - 4) only when field 3 of state is
        // non-zero.
        if (Inventory.decodeField(state, 3) != 0) {
            manager.drawNumberPair(Inventory.decodeField(state, 0), Inventory.decodeField(state, 1), x + width - 4, y + 3, 1 - Inventory.decodeField(state, 2), false);
        }
    }
    
    /**
     * The whole switch runs only when canAdd is true; otherwise the menu is drawn but no key does
     * anything.
     */
    private void drawAutoCheckMenu(final Renderer g, final boolean canAdd) {
        manager.secondaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        if (canAdd) {
            manager.secondaryList.notifyAction(1, "切换");
            manager.secondaryList.notifyAction(3, "自动检测");
            manager.secondaryList.notifyWithText(2, 3);
            switch (manager.secondaryList.action) {
                case 15: {
                    // Flips the flag based on PollTask.getMode(true). The mode is then read again,
                    // so the widget that gets activated follows the value at that point.
                    if (PollTask.getMode(true) == 0) {
                        this.updateFlag(1);
                    }
                    else {
                        this.updateFlag(0);
                    }
                    manager.secondaryList.findCell((PollTask.getMode(true) != 0) ? 0 : 1).activate();
                    break;
                }
                case 17: {
                    this.setIndex(-1);
                    break;
                }
                case 16: {
                    this.requestHide();
                    break;
                }
                case 1: {
                    // Action 1 flips the flag based on the menu's own config.mode instead: 0 sets
                    // it to 1 and 1 sets it to 0.
                    switch (manager.secondaryList.pressedCell.spec) {
                        case 0: {
                            this.updateFlag(1);
                            break;
                        }
                        case 1: {
                            this.updateFlag(0);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Builds the name label for row beautyType of attributeTable. The text is column 1 followed by
     * a tag for each set bit of column 9.
     */
    private void fillFlagLabels(final Layer rUIData, final int beautyType) {
        final byte flagValue = this.friendTable.getByte((byte)9, beautyType);
        String string = "";
        // each set bit appends the matching two-character relation tag
        for (int i = 0; i < 31; ++i) {
            // A flag value of 5 has bits 0 and 2 set, which appends the first and third tags.
            if ((1 << i & flagValue) != 0x0) {
                string = string + "(" + this.glyphTable.substring(i * 2, i * 2 + 2) + ")";
            }
        }
        final Widget uiCtrl = rUIData.findWidget(0);
        uiCtrl.setTextAt(this.friendTable.getString(1, beautyType) + string, -1);
        // Rows whose short in column 8 is 0 or less get extra styling written to the label widget.
        if (this.friendTable.getShort((short)8, beautyType) <= 0) {
            uiCtrl.writeBytes(148, 8421504, 1);
        }
    }
    
    private void drawStatsPanel(final Renderer g) {
        final int h = 480;
        manager.drawScreenPanel(g, 0, h);
        g.setColor(8469776);
        final int dy = 56;
        int cy = dy;
        // Codes below 8 take their title from categoryName; higher codes use
        // friendPanel.raceRankingLabels with the code reduced by 8. Either way the offset passed is
        // 5 per code, so code 3 passes 15.
        if (this.rankType < 8) {
            g.drawStringAt(this.categoryName, this.rankType * 5, 5, 160, dy, 17);
        }
        else {
            g.drawStringAt(manager.friendPanel.raceRankingLabels, (this.rankType - 8) * 5, 5, 160, dy, 17);
        }
        cy += 48;
        g.drawString("名字", 10, cy, 20);
        switch (this.rankType) {
            case 6:
            case 7: {
                g.drawString("实力指数", 310, cy, 24);
                break;
            }
            case 4: {
                g.drawString("宠物实力", 310, cy, 24);
                break;
            }
            case 3: {
                g.drawString("实力指数", 310, cy, 24);
                break;
            }
            case 1: {
                g.drawString("实力指数", 310, cy, 24);
                break;
            }
            case 0: {
                g.drawString("等级", 310, cy, 24);
                break;
            }
            case 2: {
                g.drawString("财富", 310, cy, 24);
                break;
            }
            default: {
                g.drawString("实力指数", 310, cy, 24);
                break;
            }
        }
        cy += 24;
        // Shows at most 10 rows, even when skillPage has more.
        for (int i = 0; i < this.skillPage.rowCount && i < 10; ++i) {
            g.drawString(this.skillPage.getString(1, i), 10, cy, 20);
            switch (this.rankType) {
                case 6:
                case 7:
                case 4:
                case 3: {
                    g.drawString("" + this.skillPage.getIntValue(2, i), 310, cy, 24);
                    break;
                }
                case 2: {
                    // For wealth, columns 2 and 3 are drawn as a pair, and the fifth argument is 1
                    // only when the first value is positive.
                    final int leftValue = this.skillPage.getIntValue(2, i);
                    final int rightValue = this.skillPage.getIntValue(3, i);
                    manager.drawNumberPair(leftValue, rightValue, 310, cy, (leftValue > 0) ? 1 : 0, false);
                    break;
                }
                case 1: {
                    g.drawString("" + this.skillPage.getIntValue(2, i), 310, cy, 24);
                    break;
                }
                case 0: {
                    // For levels, column 3 is shown with a "级" suffix; most other codes show
                    // column 2.
                    g.drawString(this.skillPage.getIntValue(3, i) + "级", 310, cy, 24);
                    break;
                }
                default: {
                    g.drawString("" + this.skillPage.getIntValue(2, i), 310, cy, 24);
                    break;
                }
            }
            cy += 24;
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                // Back returns to page 31 for codes below 8 and to page 75 for the others,
                // matching the title source chosen above.
                if (this.rankType < 8) {
                    manager.friendPanel.setPendingScene(31);
                    break;
                }
                manager.friendPanel.setPendingScene(75);
                break;
            }
        }
        GameMain.drawRightSoftKey("返回", 16751929, 0);
    }

    /**
     * Sets the network mode as refreshFlags does (0 the HTTP proxy, any other the socket (2) while
     * the connector has it available, else direct HTTP (1)) and keeps the proxy choice in bit 512
     * of setting 708, which refreshFlags reads; the connector's current state then takes the
     * mode's address at once.
     */
    private void updateFlag(final int mode) {
        PollTask.setMode(mode, manager.connector.isAvailable());
        this.flags2 = mode == 0 ? this.flags2 | 512 : this.flags2 & ~512;
        GameView.writeIntBytes(this.flags2, 708, 0);
        GameView.saveData();
        manager.connector.setState(-1);
    }

    /**
     * Stores the server index for the login scene; a negative index shows the auto-check menu first.
     */
    private void setIndex(final int index) {
        this.filterMask = index;
    }
/*
 * Draws several in-game menus and turns GameView.inputCode into actions, with each method
 * rendering and handling input in the same call: a paged item list with a switchable right-hand
 * column, two six-entry battle command menus with quick-slot keys, four selection panels, a
 * seven-column medicine grid, a reward claim list and a player info block. Button codes passed to
 * addButton are matched against inputCode as a base plus an offset, and tapping the entry that is
 * already selected is rewritten to code 5 so it reaches the confirm case. Large codes are matched
 * together with manager.dialogResult, where 0 means success and anything else closes serverSender.
 * State is shared through fields such as actionCount, actionIndex2, buttonIndex and pageIndex, and
 * through manager.battle and manager.form.
 */

       
   
    
    /**
     * Handles input first and then draws, so a new selection or mode is visible in the same frame.
     * Page changes only send a query through newQueryPacket and sendRequest with code 100, while
     * the header, one row per dataBuffer2 entry and the two arrow buttons are drawn from the
     * current buffers.
     */
    private void drawItemList(Renderer g) {
    	
        //物品名称横坐标
        final int x = 10;
        //价格栏横坐标
        final int rx = 310;        
        
        /**
         * 每行间隔
         */
        final int rowSize = 24;
    	
        //点击某一行: 已选中则确认, 否则选中该行
        if (GameView.pressedKey >= 34832 && GameView.pressedKey < 34832 + auctionTable.rowCount) {
            // Row buttons use codes 34832 upward; e.g. with actionCount 2, code 34834 gives 2 and
            // becomes code 5, which opens menu 16, while any other row code only moves the
            // selection.
            int tappedRow = GameView.pressedKey - 34832;
            if (tappedRow == auctionIndex) {
                GameView.pressedKey = 5;
            } else {
                auctionIndex = tappedRow;
            }        	
        }

        switch(GameView.pressedKey) {
        case 4:
            this.manager.messagePanel.show(561, null, 1, 1);
        	break;
        case 5:
            this.manager.friendPanel.setPendingScene(16);
        	break;
        case 9:  
        case 19:
            auctionIndex = GameView.prevIndex(auctionIndex, auctionTable.rowCount, true);
        	break;
        case 11: 
        case 21:
            // A previous page exists only from page index 1 on; the query asks for actionIndex2 -
            // 1 with the same category and filter.
            if (actionIndex2 > 0) {
                this.manager.sendPacketWithArg(newQueryPacket(actionIndex2 - 1, itemCategory, itemFilter), 100, -1);
            }
        	break;
        case 12:
            // Menu 53 opens only when actionCount points at an existing row; an empty or shorter
            // list shows prompt 357 instead.
            if (auctionTable.rowCount > auctionIndex) {
                this.manager.friendPanel.setPendingScene(53);
            } else {
                this.manager.messagePanel.show(357, null, 1, 0);
            }
        	break;
        case 13: 
        case 22:
            // The next page is requested while the current page has any rows, so an empty page is
            // where forward paging stops.
            if (auctionTable.rowCount > 0) {
                this.manager.sendPacketWithArg(newQueryPacket(actionIndex2 + 1, itemCategory, itemFilter), 100, -1);
            }
        	break;
        case 15: 
        case 20:
            auctionIndex = GameView.nextIndex(auctionIndex, auctionTable.rowCount, true);
        	break;
        case 23:
            // Cycles the right-hand column through modes 0 to 3, which pick both the header part
            // and the row case below.
            mainMode = GameView.nextIndex(mainMode, 4, true);
        	break;
        case 197169:
            this.manager.mainPanel.requestShow();
        	break;    
        case 327780:
        	// Dialog result 0 resets the selection to the first row; any other result closes
        	// serverSender.
        	switch (this.manager.pendingCommand) {
            case 0:
                auctionIndex = 0;
            	break;
            default:
                this.manager.messagePanel.dismiss();
            	break;		
        	}
        	break;
        }

        this.manager.drawScreenPanel(g, 0, 480);
        this.manager.drawNumberPair(this.manager.worldPanel.scoreA, this.manager.worldPanel.pageLimit, 310, 5, 2, false);
        g.setColor(8469776);
        g.drawString(
            ("\u7269\u54c1\u5217\u8868(\u7b2c" + (actionIndex2 + 1)) + "\u9875)",
            10,
            30,
            20
        );
        // The header part is picked by mainMode from a '|'-separated list, so its four parts must
        // keep the same order as the mode cases in the row loop.
        g.drawString(
            StringUtil.token(
                "\u5f53\u524d\u4ef7|\u4e00\u53e3\u4ef7|\u5bc4\u5356\u4eba|\u5269\u4f59",
                '|',
                mainMode
            ),
            310,
            30,
            24
        );
        // Rows start 48 pixels below the header line at 30 and step by rowSize, so row i is at 78
        // + 24 * i.
        int row = 30 + 48;
        for (int i = 0; i < auctionTable.rowCount; i++) {
            // The hit area spans x 30 to 290, while the highlight fills 0 to 320.
            this.addButton(34832 + i, 30, row, 260, rowSize);
            int startPrice = auctionTable.getIntValue(1, i);
            int currentPrice = auctionTable.getIntValue(2, i);
            // Column 2 is raised to at least column 1, e.g. 30 and 50 give 50.
            if (currentPrice < startPrice) {
                currentPrice = startPrice;
            }
            int buyoutPrice = auctionTable.getIntValue(3, i);
            byte currency = auctionTable.getByte((byte) 4, i);
            if (auctionIndex == i) {
                g.setColor(0);
                g.fillRect(0, row, 320, rowSize);
                g.setColor(16777215);
            } else {
                g.setColor(8469776);
            }
            boolean isSell = 0 == currency;
            switch (mainMode) {
                case 0:
                    // A zero in column 1 draws the fixed text instead of a price, even when column
                    // 2 is non-zero.
                    if (0 == startPrice) {
                        g.drawString(("\u65e0"), rx, row, rowSize);
                    } else {
                        // Byte 4 routes the price: 0 puts it in drawPrice's first argument with
                        // style 1, any other value in the second with style 0, e.g. currentPrice 80 with currency
                        // 0 gives drawPrice(80, 0, rx, row, 1, false).
                        this.manager.drawNumberPair(0 == currency ? currentPrice : 0, 0 == currency ? 0 : currentPrice, rx, row, isSell ? 1 : 0, false);
                    }
                    break;
                case 1:
                    if (buyoutPrice != 0) {
                        this.manager.drawNumberPair(0 == currency ? buyoutPrice : 0, 0 == currency ? 0 : buyoutPrice, rx, row, isSell ? 1 : 0, false);
                    } else {
                        g.drawString(("\u65e0"), rx, row, rowSize);
                    }
                    break;
                case 2:
                    g.drawString(auctionTable.getString(6, i), rx, row, rowSize);
                    break;
                case 3:
                    g.drawString((auctionTable.getByte((byte) 5, i)) + "\u5c0f\u65f6", rx, row, rowSize);
                    
            }
            
            // Items with an icon are drawn by drawItem; the others get their ItemInfo.getName text
            // at the same x.
            if (auctionItems.slots[i].isPositiveIndex()) {
                this.manager.drawItemName(g, x, row, auctionItems.slots[i], 20);
                if (auctionIndex == i) {
                    g.setColor(16777215);
                } else {
                    g.setColor(8469776);
                }
                Inventory.nameOf(auctionItems.slots[i].index).length();
            } else {
                g.drawString(Inventory.nameOf(auctionItems.slots[i].index), x, row, 20);
                Inventory.nameOf(auctionItems.slots[i].index).length();
            }
            
            row += rowSize;
        }

        // The left arrow is drawn only past the first page, but code 11 is registered every frame
        // and case 11 checks actionIndex2 itself.
        if (actionIndex2 > 0) {
            this.manager.drawArrowButton(g, 91, 468, 10, 4);
        }
		this.addButton(11, 69, 452, 32, 32);
        if (auctionTable.rowCount > 0) {
            this.manager.drawArrowButton(g, 229, 468, 10, 6);
        }
        this.addButton(13, 219, 452, 32, 32);
        GameMain.drawLeftSoftKey("指令", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        GameMain.drawCenterSoftKey("切换栏目", 16751929, 0);
    }
    

    
    /**
     * Runs the shared form each frame: it is updated with the current input before text 1 and the
     * buttons are set. Event 2 with focus 7 copies the selection of a kind 2 control into controls
     * 4 and 5 under key 305. Event 15 submits unless eventType is 0, 9 or 11, and event 16
     * switches to scene 83.
     */
    private void handleChatInput(Renderer g) {
        this.manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        this.manager.primaryList.notifyAction(1, this.chatText);
        this.manager.primaryList.notifyWithText(2, 3);



        switch(this.manager.primaryList.action) {
            case 2:
                switch (this.manager.primaryList.pressedCell.spec){
                    case 7: 
                        if (this.manager.primaryList.pressedCell.kind == 2) {
                            int pressedIndex = this.manager.primaryList.pressedCell.getIndex();
                            this.manager.primaryList.findCell(4).writeValue(305, pressedIndex);
                            this.manager.primaryList.findCell(5).writeValue(305, pressedIndex);
                        }
                    	break;
                }
            	break;
            case 15:
                switch (this.eventType) {
                    case 0:
                    case 9:
                    case 11:
                    	break;
                    default: 
                        // Submitting needs a positive petPower and an empty descText; petPower 112
                        // or more sends packed command 8, lower values post buildSaveData under
                        // code 286.
                        if (this.petPower > 0) {
                            if (this.descText.length() == 0) {
                                if (this.petPower >= 112) {
                                    this.manager.sendPacketWithId(GameSync.buildCommandRequest((this.eventType << 8) + (this.petSlot << 16) + this.petPower, (byte) 8), 286);
                                } else {
                                    this.manager.sendPacketWithId(this.buildSaveData(), 286);
                                }
                            } else {
                                this.manager.messagePanel.show(565, this.descText, 1, 1);
                            }
                        }
                    	break;
                }
            	break;
            case 16:
                this.setPendingScene(83);
               	break;
        }
        // Code 197173 repeats the submit choice without the eventType, petPower > 0 and descText
        // checks of event 15.
        switch (GameView.pressedKey) {
            case 197173:
                if (this.petPower >= 112) {
                    this.manager.sendPacketWithId(GameSync.buildCommandRequest((this.eventType << 8) + (this.petSlot << 16) + this.petPower, (byte) 8), 286);
                } else {
                    this.manager.sendPacketWithId(this.buildSaveData(), 286);
                }
            	break;

            case 327966:
                if (this.broadcastText.length() > 0) {
                    this.manager.messagePanel.show(0, broadcastText, 1, 0);
                }
            	break;
        }
    }

    /**
     * Draws six command buttons (codes 35088 to 35093) and the slot row, then handles input.
     * Confirm dispatches on battle.commandIndex: 0 opens scene 201 with targetMode 1; 1 sets
     * fighter action 7, sends command 4 for currentIndex, ends the turn and sets phase 3; 2 and 3
     * open scenes 204 and 206; 4 shows prompt 507; 5 shows prompt 338 unless battle is locked.
     */
    private void drawPetChatMenu(Renderer g) {
        GameMain.drawOutlinedText(g, "点击聊天", 160, 318, 16777096, 2432572, 17);
        addButton(18, 0, 318, 320, 24);
        if (this.actionState > 0) {
            this.actionState--;
        }
        g.drawSprite(this.images.getEntry(23), 129, 153, 20);
        GameView.drawImageCenter(this.images.getEntry(23), 129, 295, 20);

        this.manager.drawDefaultFrame(g, 135, 174, 49, 126);
        
        // Each label is cut from image 26 at y = i * 14, so that image must hold six 14-pixel
        // labels in command order.
        for (int i = 0; i < 6; i++) {
            if (i == this.manager.chatPanel.pendingSlot) {
                g.drawSprite(this.images.getEntry(25), 138, i * 20 + 177, 20);
            } else {
                g.drawSprite(this.images.getEntry(24), 138, i * 20 + 177, 20);
            }
            GameView.drawRegion(this.images.getEntry(26), 143, i * 20 + 179, 0, i * 14, 34, 14);
            this.addButton(35088 + i, 138, i * 20 + 177, 43, 19);
        }
        
        this.drawSlotRow(g, 70, 418, true);
        
        if (GameView.pressedKey < 35094 && GameView.pressedKey >= 35088) {
            int tappedSlot = GameView.pressedKey - 35088;
            if (tappedSlot == this.manager.chatPanel.pendingSlot) {
                GameView.pressedKey = 5;
            } else {
            	this.manager.chatPanel.pendingSlot = tappedSlot;
            }
        }
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                switch (this.manager.chatPanel.pendingSlot) {
                    case 0:
                    	this.setPendingScene(201);
                    	this.manager.chatPanel.selectedActionType = 1;
                    	break;
                    case 1:
                    	this.manager.chatPanel.units[this.manager.chatPanel.ownSlot].setAnimation(7);
                    	this.manager.queuePacket(this.manager.chatPanel.buildFightCmdPacket(4, this.manager.chatPanel.ownSlot, 0, false), true);
                    	this.manager.chatPanel.queueDefaultAction(true);
                    	this.manager.chatPanel.finishTurn(3);
                    	break;
                    case 2:
                    	this.setPendingScene(204);
                    	break;
                    case 3:
                    	this.setPendingScene(206);
                    	break;
                    case 4:
                    	this.manager.messagePanel.show(507, null, 1, 1);
                    	break;
                    case 5:
                        if (!this.manager.chatPanel.autoMode) {
                            this.manager.messagePanel.show(338, null, 1, 1);
                        }
                    	break;
                }
            	break;
            case 7:
                if (!this.manager.chatPanel.autoMode) {
                    this.manager.messagePanel.show(338, null, 1, 1);
                }
            	break;
            // Keys 8, 10, 14, 16 and 17 use slots 0 to 4 through getSlotValue and useSlot, both
            // with flag true; drawPetCommandMenu passes false for the same keys.
            case 8:
            	{
                    int hotkey = getSavedHotkey(0, true);
                    this.manager.chatPanel.handleTargetChoice(hotkey, true);
            	}
            	break;
            case 9:
            case 19:
            	this.manager.chatPanel.pendingSlot = GameView.prevIndex(this.manager.chatPanel.pendingSlot, 6, true);
            	break;
            case 10:
            	{
                    int hotkey = getSavedHotkey(1, true);
                    this.manager.chatPanel.handleTargetChoice(hotkey, true);
            	}
            	break;
            case 14:
            	{
                    int hotkey = getSavedHotkey(2, true);
                    this.manager.chatPanel.handleTargetChoice(hotkey, true);
            	}
            	break;
            case 15:
            case 20:
            	this.manager.chatPanel.pendingSlot = GameView.nextIndex(this.manager.chatPanel.pendingSlot, 6, true);
            	break;
            case 16:
            	{
                    int hotkey = getSavedHotkey(3, true);
                    this.manager.chatPanel.handleTargetChoice(hotkey, true);
            	}
            	break;
            case 17:
            	{
                    int hotkey = this.getSavedHotkey(4, true);
                    this.manager.chatPanel.handleTargetChoice(hotkey, true);
            	}
            	break;

            // 196946 sends buildDefaultCommand; 197115 sets action 6, sends command 5 and ends the
            // turn without the phase change of command 1.
            case 196946:
            	this.manager.queuePacket(this.manager.chatPanel.buildAutoPacket(true), true);
            	break;
            case 197115:
            	this.manager.chatPanel.units[this.manager.chatPanel.ownSlot].setAnimation(6);
            	this.manager.queuePacket(this.manager.chatPanel.buildFightCmdPacket(5, 0, 0, false), true);
            	this.manager.chatPanel.queueDefaultAction(true);
            	break;
        }
    }
    
    /**
     * Uses the same layout and slot keys as drawPetChatMenu, but with flag false. Commands act for
     * currentIndex + 5, buildCommand gets true as its last argument and endTurn gets false. Keys
     * 11, 13, 21 and 22 also move the selection.
     */
    private void drawPetCommandMenu(Renderer g) {
        if (this.countdown > 0) {
            GameMain.drawOutlinedText(g, "选择宠物指令", 160, 264, 16777096, 2432572, 17);
            this.countdown--;
        }
        g.drawSprite(this.images.getEntry(23), 129, 153, 20);
        GameView.drawImageCenter(this.images.getEntry(23), 129, 295, 20);
        this.manager.drawDefaultFrame(g, 135, 174, 49, 126);
        for (int i = 0; i < 6; i++) {
            if (i == this.manager.chatPanel.pendingSlot) {
                g.drawSprite(this.images.getEntry(25), 138, i * 20 + 177, 20);
            } else {
                g.drawSprite(this.images.getEntry(24), 138, i * 20 + 177, 20);
            }
            GameView.drawRegion(this.images.getEntry(26), 143, i * 20 + 179, 0, i * 14, 34, 14);
            this.addButton(35088 + i, 138, i * 20 + 177, 43, 19);
        }
        this.drawSlotRow(g, 70, 418, false);
        if (GameView.pressedKey < 35093 && GameView.pressedKey >= 35088) {
            int tappedSlot = GameView.pressedKey - 35088;
            if (tappedSlot == this.manager.chatPanel.pendingSlot) {
                GameView.pressedKey = 5;
            } else {
            	this.manager.chatPanel.pendingSlot = tappedSlot;
            }
        }
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                switch (this.manager.chatPanel.pendingSlot) {
                    case 0:
                    	this.setPendingScene(221);
                    	this.manager.chatPanel.selectedActionType = 1;
                    	break;
                    case 1:
                    	// Unlike command 1 of the other menu, no setAction or setPhase call is
                    	// made here.
                    	this.manager.queuePacket(this.manager.chatPanel.buildFightCmdPacket(4, this.manager.chatPanel.ownSlot + 5, 0, true), true);
                    	this.manager.chatPanel.queueDefaultAction(false);
                    	break;
                    case 2:
                    	this.setPendingScene(222);
                    	break;
                    case 3:
                    	this.setPendingScene(223);
                    	break;
                    case 4:
                    	this.manager.messagePanel.show(507, null, 1, 1);
                    	break;
                }
            	break;
            case 8:
            	{
                    int hotkey = this.getSavedHotkey(0, false);
                    this.manager.chatPanel.handleTargetChoice(hotkey, false);
            	}
            	break;
            case 9:
            case 11:
            case 19:
            case 21:
            	this.manager.chatPanel.pendingSlot = GameView.prevIndex(this.manager.chatPanel.pendingSlot, 6, true);
            	break;
            case 10:
            	{
                    int hotkey = this.getSavedHotkey(1, false);
                    this.manager.chatPanel.handleTargetChoice(hotkey, false);
            	}
            	break;
            case 13:
            case 15:
            case 20:
            case 22:
            	this.manager.chatPanel.pendingSlot = GameView.nextIndex(this.manager.chatPanel.pendingSlot, 6, true);
            	break;
            case 14:
            	{
                    int hotkey = this.getSavedHotkey(2, false);
                    this.manager.chatPanel.handleTargetChoice(hotkey, false);
            	}
            	break;
            case 16:
            	{
                    int hotkey = this.getSavedHotkey(3, false);
                    this.manager.chatPanel.handleTargetChoice(hotkey, false);
            	}
            	break;
            case 17:
            	{
                    int hotkey = this.getSavedHotkey(4, false);
                    this.manager.chatPanel.handleTargetChoice(hotkey, false);
            	}
            	break;
            case 197115:
            	this.manager.queuePacket(this.manager.chatPanel.buildFightCmdPacket(5, 0, 0, true), true);
            	this.manager.chatPanel.queueDefaultAction(false);
            	break;
        }
    }
    
    /**
     * Selection 0 shows prompt 448 and selection 1 shows prompt 472. Follow-up code 197056 sends
     * client request 0 under 451, and dialog result 0 on 328131 shows prompt 455.
     */
    private void handleConfirmMenu(Renderer g) {
        this.drawOptionList(g);
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        this.manager.messagePanel.show(448, null, 1, 1);
                        break;
                    case 1:
                        this.manager.messagePanel.show(472, null, 1, 0);
                        break;
                }
                break;
            case 197056:
                this.manager.sendPacketWithArg(this.manager.mainPanel.battleActionRequest(0), 451, -1);
                break;
            case 328131:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(455, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
        }
    }
    
    private void handleTurnMenu(Renderer g) {
        this.drawOptionList(g);
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        // Selection 0 shows prompt 449 with the range text "4~20" as its argument.
                        this.manager.messagePanel.show(449, "4~20", 1, 1);
                        break;
                    case 1:
                        this.manager.messagePanel.show(473, null, 1, 0);
                        break;
                }
                break;
            // E.g. round 7 with startRound 3 are both odd, so request 2 goes out under 452; round
            // 8 would send request 3 under 453.
            case 197057:
                //回合奇偶与起始回合相同时发送请求2, 否则发送请求3
                if (this.manager.chatPanel.round % 2 == this.startRound % 2) {
                    this.manager.sendPacketWithArg(this.manager.mainPanel.battleActionRequest(2), 452, -1);
                } else {
                    this.manager.sendPacketWithArg(this.manager.mainPanel.battleActionRequest(3), 453, 0);
                }
                break;
            case 328132:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(457, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
        }
    }
    
    private void handleSideMenu(Renderer g) {
        this.drawOptionList(g);
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        // isSideB is turned into 0 or 1 and compared with side: a match
                        // gives prompts 568 and 571, otherwise 567 and 570.
                        if ((this.manager.mainPanel.playerPet.isSecondSide() ? 1 : 0) == this.side) {
                            this.manager.messagePanel.show(568, null, 1, 1);
                        } else {
                            this.manager.messagePanel.show(567, null, 1, 1);
                        }
                        break;
                    case 1:
                        if ((this.manager.mainPanel.playerPet.isSecondSide() ? 1 : 0) == this.side) {
                            this.manager.messagePanel.show(571, null, 1, 0);
                        } else {
                            this.manager.messagePanel.show(570, null, 1, 0);
                        }
                        break;
                }
                break;
            // 197175 sends side request 1 and 197176 side request 0, both under code 569.
            case 197175:
                this.manager.sendPacketWithArg(GameSync.buildSideRequest(1), 569, 0);
                break;
            case 197176:
                this.manager.sendPacketWithArg(GameSync.buildSideRequest(0), 569, 0);
                break;
        }
    }
    
    private void handleSideSelect(Renderer g) {
        this.drawOptionList(g);
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        // E.g. isSideB true with side 1 matches and sends side request 0; side 0
                        // would send request 1.
                        if ((this.manager.mainPanel.playerPet.isSecondSide() ? 1 : 0) == this.side) {
                            this.manager.sendPacketWithArg(GameSync.buildSideRequest(0), 569, 0);
                        } else {
                            this.manager.sendPacketWithArg(GameSync.buildSideRequest(1), 569, 0);
                        }
                        break;
                }
                break;
        }
    }
    
    /**
     * Draws cellItems as a seven-column grid from cellTotal on, with the selected item's detail,
     * then handles taps and keys. Back (4) depends on parentScene: 70 hides, 223 goes to scene
     * 220, others to 200.
     */
    private void drawMedicineList(Renderer g) {
        
        this.manager.drawDefaultFrame(g, 0, 196, 320, 284);
        this.updateCursor(g, this.cellItems, 12, 234, 7, 1, 8);
        int zoneY = 476 - 36;
        int iconY = 476 + 4;
        
        g.drawSprite(this.images.getEntry(20), 6, iconY, 36);
        g.drawSprite(this.images.getEntry(16), 314, iconY, 40);
        
        GameMain.addSoftKeyZones(zoneY, 30, true);
        //每行7格
        int itemIdx = (this.gridRow * 7 + this.gridCol) + this.gridOffset;
        if (this.cellItems.size != 0 && itemIdx < this.cellItems.size){
            short bagIndex = this.cellItems.codec.getShort((short)0, itemIdx);
            this.manager.drawItemEffectsSimple(g, 0, 0, this.manager.worldPanel.bagB.slots[bagIndex]);
        }
        if (GameView.pressedKey + this.gridOffset < 24592 + this.cellItems.size && GameView.pressedKey >= 24592){
            // Cell codes start at 24592: e.g. 24602 gives 10, so column 3 and row 1, and tapping
            // the selected cell becomes confirm.
            int tappedCell = GameView.pressedKey - 24592;
            if (tappedCell == this.gridRow * 7 + this.gridCol){
                GameView.pressedKey = 5;
            } else {
                this.gridCol = tappedCell % 7;
                this.gridRow = (tappedCell - this.gridCol) / 7;
            }
        }
        //选择物品
        switch (GameView.pressedKey) {
            case 4:
                if (this.sceneId == 70){
                    this.requestHide();
                } else if(this.sceneId == 223){
                    this.setPendingScene(220);
                } else {
                    this.setPendingScene(200);
                }
                break;
                
            case 12: 
            case 5:
            case 23:
                this.itemIndex = (this.gridRow * 7 + this.gridCol) + this.gridOffset;
                // The grid position is range-checked and then replaced through indexList by the
                // bag index; a disabled item makes confirm do nothing.
                if (this.itemIndex >= 0 && this.itemIndex < this.cellItems.size) {
                    this.itemIndex = this.cellItems.codec.getShort((short)0, this.itemIndex);
                    if (!this.manager.worldPanel.bagB.slots[this.itemIndex].isZeroIndex()) {
                        this.manager.chatPanel.reviveTarget = this.manager.worldPanel.bagB.slots[this.itemIndex].hasTrait(64);
                        short itemType = this.manager.worldPanel.bagB.slots[this.itemIndex].tableIndex;
                        this.manager.friendPanel.usedItemId = this.manager.worldPanel.bagB.slots[this.itemIndex].tableIndex;
                        // itemType indexes ItemInfo.targetModes and levelRequirements; a hero below
                        // the level gets prompt 337. Otherwise parentScene 70 sends a use request
                        // for the bag index under 130, 223 goes to scene 225, and others go to
                        // 211.
                        this.manager.chatPanel.selectedActionType = Inventory.itemKinds[itemType];
                        if (Inventory.itemLevels[itemType] <= this.manager.mainPanel.playerPet.level){
                            if (this.sceneId == 70){
                                this.manager.sendPacketWithArg(GameSync.buildUseRequest((byte)0, this.itemIndex, 1), 130, -1);
                                
                            } else if (this.sceneId == 223) {
                                this.setPendingScene(225);
                            } else{
                                this.setPendingScene(211);
                            }
                            
                        } else {
                            this.manager.messagePanel.show(337, null, 1, 0);
                        }
                    }
                }
                break;
                
            case 327810:
                switch (this.manager.pendingCommand) {
                    case 0:
                        // On result 0, item id -32609 also refreshes the battle state before
                        // menu.pendingCode is sent.
                        if (this.manager.friendPanel.usedItemId == -32609) {
                            this.manager.chatPanel.resetShortcuts(false);
                        }
                        this.manager.messagePanel.showText(this.manager.friendPanel.useResultText);
                        
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        
                        break;
                }               
                break;
        }
    }
    
    
    
    /**
     * With an empty detailPanel, back or confirm only hides the scene. Otherwise pageIndex picks
     * the row, and a positive column 2 shows the claim button and allows the claim.
     */
    private void drawRewardList2(Renderer g) {
        this.manager.primaryList.paintAt(g, 268435455, 268435455);
        if (this.detailPanel.rowCount == 0) {
            switch (GameView.pressedKey) {
                case 4: 
                case 5:
                case 12:
                case 23:
                    this.requestHide();
                	break;
            }
        } else {
            short claimable = this.detailPanel.getShort((short) 2, this.pageIndex);
            if (claimable > 0) {
                GameMain.drawLeftSoftKey("领取", 16751929, 0);
            }
            GameMain.drawRightSoftKey("返回", 16751929, 0);
            switch (GameView.pressedKey) {
                case 4: 
                    this.requestHide();
                	break;
                case 5: 
                case 12:
                case 23:
                    if (claimable > 0) {
                        int b1 = this.detailPanel.getIntValue(0, this.pageIndex);
                        byte a4 = this.detailPanel.getByte((byte) 1, this.pageIndex);
                        // The claim packet carries column 0 as an int and then column 1 as a byte,
                        // in that order, and is sent under code 306.
                        PacketBuffer bt = new PacketBuffer(16647);
                        bt.writeInt(b1);
                        bt.writeByte(a4);
                        this.manager.sendPacketWithArg(bt, 306, -1);
                    }
                	break;
                case 11: 
                case 21:
                    this.pageIndex = GameView.prevIndex(this.pageIndex, this.detailPanel.rowCount, true);
                    // pageIndex moves within the detailPanel rows and showItemDetail refreshes the
                    // view for the new row.
                    this.showGiftEntry(this.pageIndex);
                	break;
                case 13: 
                case 22:
                    this.pageIndex = GameView.nextIndex(this.pageIndex, this.detailPanel.rowCount, true);
                    this.showGiftEntry(this.pageIndex);
                	break;
                case 327986:
                    // Success clears column 2 of the current row, which hides the claim button and
                    // stops a second claim, then decrements claimedCount.
                    switch (this.manager.pendingCommand) {
                        case 0:
                            this.detailPanel.setShortValue((short)2, this.pageIndex, 0);
                            this.claimedCount = (byte)(this.claimedCount - 1);
                        	break;
                        default:
                            this.manager.messagePanel.dismiss();
                        	break;
                    }
                	break;
            }
        }
    }
    private void drawPlayerEntry(Renderer renderer, int left, int top, int row) {
        if (row < this.friendTable.rowCount) {
            renderer.setColor(8469776);
            byte race = this.friendTable.getByte((byte) 2, row);
            byte classId = this.friendTable.getByte((byte) 3, row);
            byte gender = this.friendTable.getByte((byte) 4, row);
            
            boolean online = this.friendTable.getShort((short) 8, row) > 0;
            short mapId = this.friendTable.getShort((short) 8, row);
            int x = left + 6;
            int y = top + 4;
            String nameLine = this.friendTable.getString(1, row) + " " + this.friendTable.getByte((byte) 7, row) + "级 " + this.getGenderName(gender);
            renderer.drawString(nameLine, x, y, 20);
            y = y + 24; 
            
            String raceClassLine = this.getRaceName(race) + " " + this.getClassName(classId, this.isSmallIndex(race));
            renderer.drawString(raceClassLine, x, y, 20);
            y = y + 24; 
            
            // A map id of 0 or less counts as offline; online players show map plus area name, or
            // the fixed online text when both names are empty.
            if(!online){
                renderer.drawString("不在线", x, y, 20);	//是否在线
            }
            else{
                String location = this.manager.mainPanel.mapRegion(mapId)+this.manager.mainPanel.mapName(mapId);
                if(location.equals("")){
                    renderer.drawString("在线", x, y, 20);	//是否在线
                }
                else{
                    renderer.drawString(location, x, y, 20);
                }
            }
        }
    }
/*
 * Draws the character panel's pages and handles their input in the same call: a stat-point page,
 * an attribute page, and an equipment page with a bag grid. Each page shows either the current
 * player (drawable true) or read-only data taken from attrValues through the block offsets in
 * attrIndex2, with equipItems supplying the equipment. Every draw method registers touch areas,
 * turns touches into GameView.pressedKey codes, and then switches on that key, so a key rewritten
 * earlier in the same call reaches the later switches. slotCounts holds the points not yet
 * confirmed, and both the point page and the attribute page preview them. Static helpers build
 * fixed-type PacketBuffer requests, and the setup methods turn manager.panels or manager.menus
 * results into requests or scene changes.
 */


  /**
   * 绘制属性加点页。drawable 为 true 时显示当前角色并允许加点，否则只读显示 attrValues 中的数据。
   */
  private void drawPointPage(Renderer g, boolean drawable)
  {
    GameView.clearScreen(0);
    manager.drawScreenPanel(g, 0, 480);
    g.drawSprite(manager.fontLarge.getEntry(0), 48, 58, 3);
    drawMemberSlot(g, equipId, 48, 73, drawable);
    if (drawable) {
      manager.drawNumberPair(manager.worldPanel.scoreA, manager.worldPanel.pageLimit, 310, 2, 2, false);
    }
    g.drawSprite(images.getEntry(133), 81, 38, 20);
    // Level comes from charData in editable mode, otherwise from the second entry of block 3 of
    // attrValues.
    GameMain.drawDigits(g, images.getEntry(124), 114, 38, drawable ? (int) manager.mainPanel.playerPet.level : (int) attributes[attributeOffsets[3] + 1], 0, false, 20, 11, 12);
    if (drawable) {
      drawStatRows(g, 85, 62, manager.worldPanel.timeA, manager.worldPanel.timeB, manager.worldPanel.shortsEleven[0], manager.worldPanel.shortsEleven[1], true, true);
    } else {
      // Read-only HP and MP sit at offsets +11 and +12 of block 1, and the two stats after them at
      // +0 and +1.
      drawStatRows(g, 85, 62, attributes[attributeOffsets[1] + 11], attributes[attributeOffsets[1] + 12], attributes[attributeOffsets[1]], attributes[attributeOffsets[1] + 1], true, true);
    }
    // A faction value below 2 selects index 0 (image 22, first label); e.g. faction 3 keeps 1 and
    // draws image 21 with the other label.
    int empire = 1;
    short faction = manager.mainPanel.playerPet.tier;
    if ((!drawable ? attributes[attributeOffsets[7] + 1] : faction) < 2) {
      empire = 0;
    }

    g.drawSprite(images.getEntry(empire != 0 ? 21 : 22), 230, 62, 17);
    g.setColor(8469776);
    g.drawString(empire == 0 ? "联邦" : "帝国", 242, 60, 20);
    manager.drawRoundPanel(g, 143, 30, 93, 28, 6960660, 14534278, 6960660);
    g.setColor(16777215);
    int scroll = blinkTick;
    drawScrollingText(g, drawable ? manager.mainPanel.playerPet.name : labelText, scroll, 1, 147, 30, 85, 16777215, 20);
    if (GameView.frameCount % 2 == 1) {
      blinkTick++;
    }
    manager.drawFilledRect(g, 10, 99, 300, 236, 16502951, 6965302);
    int topY;
    if (drawable) {
      // Remaining points are statPoints minus sumStats(); the rows start one 24-pixel line lower
      // to leave room for this line.
      GameMain.drawOutlinedText(g, "剩余点数" + (manager.worldPanel.scoreB - sumStats()), 74, 109, 16759296, 4000015, 20);
      topY = 109 + 24;
    } else {
      topY = 109;
    }
    int row = 0;
    // Eight rows, 24 pixels apart; e.g. in editable mode row 2 starts at y 109 + 24 + 48 = 181.
    while (row < 8) {
      if (selectedIndex == row) {
        g.setColor(13536332);
        g.fillRect(11, topY, 298, 24);
      }
      GameMain.drawOutlinedText(g, Inventory.levelChars.substring(row * 2, row * 2 + 2), 14, topY, 16745472, 4000015, 20);
      GameMain.drawOutlinedText(g, (drawable ? (int) manager.worldPanel.shortsEight[row] : (int) attributes[attributeOffsets[0] + row]) + "", 74, topY, 16745472, 4000015, 20);
      if (drawable) {
        // touch areas 34832..34839 select the stat rows
        addButton(34832 + row, 0, topY, 320, 24);
        if (selectedIndex == row) {
          manager.drawArrowButton(g, 134, topY + 12, 5, 4);
          manager.drawArrowButton(g, 237, topY + 12, 5, 6);
          g.drawSprite(images.getEntry(46), 146, topY + 12, 6);
          g.drawSprite(images.getEntry(0), 210, topY + 12, 6);
          GameMain.drawOutlinedText(g, "" + (int) slotCounts[row], 180, topY, 16745472, 4000015, 17);
          if (slotCounts[row] > 0) {
            g.setColor(32768);
            // Preview of what the pending points in this row would add, one line per attribute
            // with a positive bonus.
            int statBase = manager.findStatIndex(manager.mainPanel.playerPet.tier, manager.mainPanel.playerPet.stance, manager.mainPanel.playerPet.subType);
            // the last two rows list their bonuses upwards
            boolean upward = row >= 6;
            // Listing upward keeps the preview of rows 6 and 7 inside the panel.
            int bonusY = upward ? topY - 24 : topY + 24;
            for (int attr = 0; attr < 11; attr++) {
              int bonus = manager.calcStatValue(statBase, slotCounts[row], attr, row);
              if (bonus > 0) {
                g.drawString(Inventory.attrChars.substring(attr << 1, (attr << 1) + 2) + "+" + bonus, 180, bonusY, 17);
                if (upward) {
                  bonusY -= 24;
                } else {
                  bonusY += 24;
                }
              }
            }
          }
        }
      }
      row++;
      topY += 24;
    }

    g.drawSprite(manager.fontLarge.getEntry(8), 0, 480, 36);
    if (drawable && sumStats() > 0) {
      g.drawSprite(manager.fontLarge.getEntry(7), 160, 480, 33);
    }
    g.drawSprite(manager.fontLarge.getEntry(4), 320, 480, 40);
    if (drawable) {
      int key = GameView.pressedKey;
      // Any key in 34832..34839 comes from a row touch area; the first tap selects the row, and
      // the next tap is rewritten to key 21 or 22.
      if (key < 34840 && key >= 34832) {
        int clicked = key - 34832;
        if (clicked == selectedIndex) {
          // a second tap on the row acts as minus on the left side, plus on the right side
          if (GameView.touchX < 110) {
            GameView.pressedKey = 21;
          } else {
            GameView.pressedKey = 22;
          }
        } else {
          selectedIndex = (short) clicked;
        }
      }
    }

    GameMain.addAllSoftKeyZones(455, true, true);
    // This switch handles navigation, closing and requests; the switch after it adjusts counts, so
    // a key rewritten to 21 or 22 above still changes the count in this frame.
    switch (GameView.pressedKey) {
      case 4:
        if (drawable) {
          // With points still pending, key 4 sends request 124 instead of closing the page.
          if (sumStats() > 0) {
            manager.messagePanel.show(124, null, 1, 1);
            break;
          }
          requestHide();
          if (fromMainMenu) {
            fromMainMenu = false;
            setPendingScene(77);
          }
          break;
        }
        requestHide();
        if (fromMainMenu) {
          fromMainMenu = false;
          setPendingScene(77);
        }
        break;
      case 5:
        if (drawable) {
          setPendingScene(71);
          break;
        }
        manager.friendPanel.setPendingScene(54);
        break;
      case 9:
      case 19:
        if (drawable) {
          // Navigation wraps over the eight rows and only works in editable mode.
          selectedIndex = (short) GameView.prevIndex(selectedIndex, 8, true);
        }
        break;
      case 15:
      case 20:
        if (drawable) {
          selectedIndex = (short) GameView.nextIndex(selectedIndex, 8, true);
        }
        break;
      case 23:
        if (drawable && sumStats() > 0) {
          manager.messagePanel.show(124, null, 1, 1);
        }
        break;
      case 196732:
        // Sends the packet built by makeStatPacket as request 125.
        manager.sendPacketWithArg(manager.worldPanel.buildStatPointsRequest(), 125, -1);
        break;
      case 196735:
        requestHide();
        if (fromMainMenu) {
          fromMainMenu = false;
          setPendingScene(77);
        }
        break;
      case 262268:
        requestHide();
        break;
      case 327805:
        // Mode 0 sends request 127; any other mode cancels through serverSender.
        switch (manager.pendingCommand) {
          case 0:
            manager.messagePanel.show(127, null, 1, 0);
            break;
          default:
            manager.messagePanel.dismiss();
            break;
        }
        break;
      default:
        break;
    }
    switch (GameView.pressedKey) {
      case 11:
      case 21:
        // The count never goes below 0.
        if (drawable && slotCounts[selectedIndex] > 0) {
          slotCounts[selectedIndex]--;
        }
        break;
      case 13:
      case 22:
        // A row can only grow while the pending total stays below statPoints, so the total never
        // exceeds the available points.
        if (drawable && sumStats() < manager.worldPanel.scoreB) {
          slotCounts[selectedIndex]++;
        }
        break;
      default:
        break;
    }
  }

  /**
   * 绘制角色属性明细页。drawable 为 true 时显示当前角色，否则只读显示 attrValues 中的数据。
   */
  private void drawUpgradePage(Renderer g, boolean drawable)
  {
    GameView.clearScreen(0);
    manager.drawScreenPanel(g, 0, 480);
    if (drawable) {
      drawSkillDetail(g, manager.mainPanel.playerPet, 14, 22, false, false);
    } else {
      // Read-only header values come from the first three entries of block 7 and the level in
      // block 3.
      drawSkillInfo(g, attributes[attributeOffsets[7] + 1], attributes[attributeOffsets[7] + 2], attributes[attributeOffsets[7] + 0], 0, attributes[attributeOffsets[3] + 1], labelText, 14, 22, false, false);
    }
    // Header baseline at y 94; the attribute table starts 48 pixels lower at 142.
    int headerY = 22 + 72;
    GameMain.addSoftKeyZones(455, 25, true);
    if (drawable) {
      // Only the current player's experience is known, so the requirement line appears only in
      // editable mode.
      GameMain.drawOutlinedText(g, "升级需经验" + manager.diffOffset(GameMain.levelExpTable, GameMain.levelExpMax, manager.mainPanel.playerPet.level, manager.worldPanel.flagsValue), 14, headerY, 16767668, 2958362, 20);
    }
    int rowY = headerY + 48;
    manager.drawFilledRect(g, 10, rowY - 10, 300, 164, 16502951, 6965302);
    int calcL = manager.findStatIndex(manager.mainPanel.playerPet.tier, manager.mainPanel.playerPet.stance, manager.mainPanel.playerPet.subType);
    // Two columns: even k at x 14, odd k at x 174, and y advances after each odd k; e.g. k 0 at
    // (14,142), k 1 at (174,142), k 2 at (14,166), leaving attribute 10 alone on the sixth line.
    for (int k = 0; k < 11; k++) {
      int labelX;
      if (k % 2 == 0) {
        labelX = 14;
      } else {
        labelX = 174;
      }
      GameMain.drawOutlinedText(g, Inventory.attrChars.substring(k << 1, (k << 1) + 2), labelX, rowY, 16759296, 4000015, 20);
      // Editable values add computeTotalBonus over the pending slotCounts to stats[k], so
      // allocated points appear before they are confirmed.
      GameMain.drawOutlinedText(g, (drawable ? manager.worldPanel.shortsEleven[k] + manager.calcStatDelta(calcL, manager.worldPanel.shortsEight, slotCounts, k) : (int) attributes[attributeOffsets[1] + k]) + "", labelX + 40 + 3, rowY, 16759296, 4000015, 20);
      rowY = k % 2 == 1 ? rowY + 24 : rowY;
    }

    g.drawSprite(manager.fontLarge.getEntry(9), 0, 480, 36);
    g.drawSprite(manager.fontLarge.getEntry(4), 320, 480, 40);
    if (!drawable) {
      GameMain.drawCenterSoftKey("查看装备", 16751929, 0);
    }
    switch (GameView.pressedKey) {
      case 4:
        // As on the point page, pending points turn key 4 into request 124 instead of a close.
        if (sumStats() > 0) {
          manager.messagePanel.show(124, null, 1, 1);
          break;
        }
        requestHide();
        if (fromMainMenu) {
          fromMainMenu = false;
          setPendingScene(77);
        }
        break;
      case 5:
        if (!drawable) {
          manager.friendPanel.setPendingScene(29);
          break;
        }
        setPendingScene(22);
        break;
      case 12:
      case 23:
        if (!drawable) {
          manager.friendPanel.setPendingScene(30);
        }
        break;
      case 196732:
        manager.sendPacketWithArg(manager.worldPanel.buildStatPointsRequest(), 125, -1);
        break;
      case 196735:
        requestHide();
        if (fromMainMenu) {
          fromMainMenu = false;
          setPendingScene(77);
        }
        break;
      case 327805:
        switch (manager.pendingCommand) {
          case 0:
            manager.messagePanel.show(127, null, 1, 0);
            // Returns rather than breaks; nothing follows the switch, so the effect is the same.
            return;
          default:
            manager.messagePanel.dismiss();
            return;
        }
      default:
        break;
    }
  }

  /**
   * 绘制装备页：上方为各部位装备，下方为所选物品详情；drawable 为 true 时还显示背包物品网格。
   */
  private void drawEquipGrid(Renderer g, boolean drawable)
  {
    if (drawable) {
      // Editable mode passes 0 where read-only mode passes equipId.
      drawBoardFrame(g, 0, drawable);
    } else {
      drawBoardFrame(g, equipId, drawable);
    }
    for (int i = 0; i < 10; i++) {
      int slotX = getSlotX(i);
      int slotY = getSlotY(i);
      short equippedId;
      if (drawable) {
        equippedId = manager.worldPanel.bagA.slots[i].tableIndex;
      } else if (equipItems.size != 0) {
        equippedId = equipItems.slots[i].tableIndex;
      } else {
        equippedId = -1;
      }
      // The slot label and marker follow flagByte unless focus is in the bag of the editable page.
      if ((!gridActive || !drawable) && i == equipSlot) {
        GameMain.drawOutlinedText(g, "部位:" + partNames.substring(equipSlot * 2, equipSlot * 2 + 2), 178, 35, 16767668, 2958362, 20);
        // The marker blinks: it is drawn while frameCount % 8 is above 2 (five of every eight
        // frames), and steadily when the scene is not current.
        if (GameView.frameCount % 8 > 2 || !isCurrent()) {
          g.drawSprite(images.getEntry(35), slotX + 16, slotY + 16, 3);
        }
      }
      if (equippedId > 0) {
        // The high bits choose the image (value >> 4 plus 10) and the low four bits the 16-pixel
        // column; e.g. 0x23 gives image 12 at x offset 48.
        short iconCode = Inventory.extras[equippedId];
        GameView.drawRegion(manager.fontTiny.getEntry((iconCode >> 4) + 10), slotX + 7, slotY + 7, (iconCode & 0xf) * 16, 0, 16, 16);
      }
    }
    manager.drawDefaultFrame(g, 0, 253, 320, 196);
    if (drawable) {
      // The slot detail is drawn only while focus is on the slots; bag focus draws a comparison
      // further down.
      if (!gridActive && !manager.worldPanel.bagA.slots[equipSlot].isZeroIndex()) {
        manager.drawItemIcon(g, 0, 253, manager.worldPanel.bagA.slots[equipSlot]);
      }
    } else if (!equipItems.slots[equipSlot].isZeroIndex()) {
      manager.drawItemIcon(g, 0, 253, equipItems.slots[equipSlot]);
    }
    if (drawable) {
      updateCursor(g, manager.friendPanel.slotItems, 186, 63, 3, 3, 10);
    } else if (showingMenu) {
      manager.drawItemIcon(g, 0, 0, shownItem);
    }
    int selIndex = 0;
    short itemIndex;
    if (drawable) {
      manager.drawNumberPair(manager.worldPanel.scoreA, manager.worldPanel.pageLimit, 320, 10, 2, false);
      // List position of the selected cell; e.g. row 1, column 2 with offset 0 gives 5.
      selIndex = gridRow * 3 + gridCol + gridOffset;
      if (selIndex < manager.friendPanel.slotItems.size) {
        // Column 0 of the item-list table holds the bag slot index, so list positions map to bag
        // entries.
        itemIndex = manager.friendPanel.slotItems.codec.getShort((short) 0, selIndex);
        if (gridActive) {
          // The bag item is drawn beside the equipped item in the slot given by its getSmallIndex().
          manager.drawEquipCompare(g, 0, 253, manager.worldPanel.bagB.slots[itemIndex], manager.worldPanel.bagA.slots[manager.worldPanel.bagB.slots[itemIndex].getSmallIndex()]);
        }
        if (!manager.worldPanel.bagB.slots[itemIndex].isZeroIndex()) {
          GameMain.drawLeftSoftKey("菜单", 16751929, 0);
        }
      } else {
        // Out-of-range selections fall back to index 0, and the inspect and menu handling checks
        // selIndex before using it.
        itemIndex = 0;
      }
    } else {
      itemIndex = 0;
    }
    GameMain.drawRightSoftKey("返回", 16751929, 0);
    // While the read-only popup is open it takes all input, so slot and grid touches are ignored.
    if (showingMenu && !drawable) {
      switch (GameView.pressedKey) {
        case 4:
        case 5:
        case 23:
          showingMenu = false;
          break;
        default:
          break;
      }
    } else {
      int key = GameView.pressedKey;
      // touch areas 30736..30745 select the equipment slots
      if (key < 30746 && key >= 30736) {
        int tappedSlot = key - 30736;
        if (tappedSlot == equipSlot) {
          GameView.pressedKey = 5;
        } else {
          equipSlot = (byte) tappedSlot;
          manager.friendPanel.slotItems = manager.worldPanel.findItemGroup(equipSlot);
          gridActive = false;
        }
      }
      // touch areas from 24592 select the cells of the bag grid
      if (drawable && gridOffset + key < manager.friendPanel.slotItems.size + 24592 && key >= 24592) {
        int tappedCell = key - 24592;
        if (gridOffset + tappedCell == manager.friendPanel.slotCursor) {
          GameView.pressedKey = 5;
        } else {
          gridCol = tappedCell % 3;
          gridRow = (tappedCell - gridCol) / 3;
          manager.friendPanel.slotCursor = gridRow * 3 + gridCol + gridOffset;
          gridActive = true;
        }
      }
      switch (GameView.pressedKey) {
        case 4:
          if (drawable) {
            // After an equipment change, key 4 sends the equip packet as request 206 instead of
            // closing; read-only mode shows panel 29.
            if (manager.friendPanel.tradeConfirmed) {
              manager.sendPacketWithArg(manager.worldPanel.buildEquipRequest(-1), 206, -1);
              break;
            }
            requestHide();
            if (fromMainMenu) {
              fromMainMenu = false;
              setPendingScene(77);
            }
            break;
          }
          manager.friendPanel.setPendingScene(29);
          break;
        case 327886:
          switch (manager.pendingCommand) {
            // Mode 0 closes as usual; other modes also drop confirmPending without scheduling a
            // scene and cancel through serverSender.
            case 0:
              requestHide();
              if (fromMainMenu) {
                fromMainMenu = false;
                setPendingScene(77);
              }
              break;
            default:
              requestHide();
              fromMainMenu = false;
              manager.messagePanel.dismiss();
              break;
          }
          break;
        default:
          break;
      }
      if (gridActive && drawable) {
        switch (GameView.pressedKey) {
          case 5:
          case 12:
          case 23:
            // Panel 21 opens only for an in-range item whose bag entry is inspectable.
            if (selIndex < manager.friendPanel.slotItems.size && drawable && !manager.worldPanel.bagB.slots[itemIndex].isZeroIndex()) {
              manager.friendPanel.setPendingScene(21);
            }
            break;
          default:
            break;
        }
      } else {
        switch (GameView.pressedKey) {
          case 5:
          case 12:
          case 23:
            // Editable mode reloads the list for the selected slot and shows panel 2; read-only
            // mode toggles the popup for an inspectable item.
            if (drawable) {
              manager.friendPanel.slotItems = manager.worldPanel.findItemGroup(equipSlot);
              manager.friendPanel.setPendingScene(2);
              break;
            }
            if (!equipItems.slots[equipSlot].isZeroIndex()) {
              shownItem = equipItems.slots[equipSlot];
              showingMenu = !showingMenu;
            }
            break;
          case 9:
          case 19:
            // Each direction moves flagByte only from certain slots, using wrap-around over 10, so
            // keys follow the slot layout; for this key slots 0, 1, 5 and 6 stay put, and every
            // move rebuilds the item list.
            if (equipSlot >= 2 && equipSlot <= 4) {
              equipSlot = (byte) GameView.prevIndex(equipSlot, 10, true);
            }
            if (equipSlot >= 7) {
              equipSlot = (byte) GameView.nextIndex(equipSlot, 10, true);
            }
            manager.friendPanel.slotItems = buildEquipList(true, 0);
            break;
          case 11:
          case 21:
            if (equipSlot == 1) {
              equipSlot = (byte) GameView.prevIndex(equipSlot, 10, true);
            }
            if (equipSlot >= 4 && equipSlot < 7) {
              equipSlot = (byte) GameView.nextIndex(equipSlot, 10, true);
            }
            manager.friendPanel.slotItems = buildEquipList(true, 0);
            break;
          case 13:
          case 22:
            // From slots 1..4 this key moves focus into the bag grid (editable only) instead of
            // changing the slot.
            if (equipSlot >= 1 && equipSlot <= 4) {
              if (drawable) {
                gridActive = true;
              }
            } else {
              if (equipSlot == 0) {
                equipSlot = (byte) GameView.nextIndex(equipSlot, 10, true);
              }
              if (equipSlot > 4 && equipSlot <= 7) {
                equipSlot = (byte) GameView.prevIndex(equipSlot, 10, true);
              }
            }
            manager.friendPanel.slotItems = buildEquipList(true, 0);
            break;
          case 15:
          case 20:
            // This key acts only outside slots 4..7; the two tests run in order, so slot 3 moves
            // once and is not moved again by the second test.
            if (equipSlot < 4 || equipSlot > 7) {
              if (equipSlot >= 1 && equipSlot <= 3) {
                equipSlot = (byte) GameView.nextIndex(equipSlot, 10, true);
              }
              if (equipSlot > 7 || equipSlot == 0) {
                equipSlot = (byte) GameView.prevIndex(equipSlot, 10, true);
              }
            }
            manager.friendPanel.slotItems = buildEquipList(true, 0);
            break;
          default:
            break;
        }
      }
    }
  }

  public static PacketBuffer makeTargetRequest(int first, int second) {
    // Two ints in call order, first then second.
    PacketBuffer pkt = new PacketBuffer(16681);
    pkt.writeInt(first);
    pkt.writeInt(second);
    return pkt;
  }

  public static PacketBuffer makeOrderRequest(int id, int amount, int price) {
    PacketBuffer pkt = new PacketBuffer(16691);
    // Marked non-blocking, unlike the other requests here.
    pkt.done = false;
    pkt.writeInt(id);
    // The amount is written with writeByte and the price with writeShort, so the payload is int,
    // byte, short.
    pkt.writeByte(amount);
    pkt.writeShort(price);
    return pkt;
  }

  public static PacketBuffer makeRequestWithArgs(int playerId, boolean flag) {
    PacketBuffer pkt = new PacketBuffer(16672);
    // The flag goes first as byte 1 or 0, then the int.
    pkt.writeByte(flag ? 1 : 0);
    pkt.writeInt(playerId);
    return pkt;
  }

  public static PacketBuffer makeCloseRequest() {
    // No payload: the type code alone forms the request.
    PacketBuffer b = new PacketBuffer(16684);
    return b;
  }

  public static PacketBuffer makeSelectRequest(int a) {
    PacketBuffer b = new PacketBuffer(16683);
    b.writeInt(a);
    return b;
  }

  public static PacketBuffer makeUseRequest(int a) {
    PacketBuffer b = new PacketBuffer(16673);
    b.writeInt(a);
    return b;
  }

  public static PacketBuffer makeDropRequest(int a) {
    PacketBuffer b = new PacketBuffer(16674);
    b.writeInt(a);
    return b;
  }

  /**
   * 把 giftList 中第 row 条记录填入面板控件；没有记录时隐藏相应控件。
   */
  private void showGiftEntry(int row) {
    if (detailPanel.rowCount > 0) {
      // Page numbers are shown two digits wide: pageIndex 0 gives 01, 8 gives 09, 9 gives 10.
      manager.primaryList.findCell(7).setText((pageIndex < 9 ? "0" : "") + (pageIndex + 1));
      manager.primaryList.findCell(1).setText("编号:" + StringUtil.zeroPad(detailPanel.getIntValue(0, row), 10));
      manager.primaryList.findCell(2).setText(detailPanel.getString(5, row));
      manager.primaryList.findCell(4).setText(detailPanel.getString(6, row));
      Widget status = manager.primaryList.findCell(3);
      // Column 2 holds the year: a negative value marks the entry as claimed, above 9000 means no
      // limit, otherwise columns 3 and 4 give month and day.
      short year = detailPanel.getShort((short) 2, row);
      if (year < 0) {
        status.setText("已领取");
        status.writeValue(148, 65280);
      } else {
        status.writeValue(148, 0);
        if (year > 9000) {
          status.setText("有效期：无限制");
        } else {
          status.setText("有效期：" + (int) year + "-" + (int) detailPanel.getByte((byte) 3, row) + "-"
              + (int) detailPanel.getByte((byte) 4, row));
        }
      }
    } else {
      // With no rows the entry widgets are hidden through row state 2, and widget 5 gets attribute
      // 97 set to 0.
      manager.primaryList.rowAt(2).state = 2;
      manager.primaryList.rowAt(3).state = 2;
      manager.primaryList.rowAt(3).state = 2;
      manager.primaryList.findCell(5).writeValue(97, 0);
    }
  }

  private void setupRecoveryMenu(Renderer g) {
    // Input goes to the panels first, and the result they set is read only afterwards.
    manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
    manager.primaryList.notifyWithText(2, 3);
    switch (manager.primaryList.action) {
      case 1:
      case 15:
        // The selected widget id picks the request: id 1 sends a bare 16646 packet answered to
        // this scene with 82, id 3 sends a built 16651 request to petPanel.
        switch (manager.primaryList.pressedCell.spec) {
          case 1:
            manager.sendPacketToPanel(new PacketBuffer(16646), 306, this, 82);
            return;
          case 3:
            manager.sendPacketToPanel(GameSync.buildRechargeRequest(16651, 1, 0), 306, manager.petPanel, 1);
            return;
          default:
            return;
        }
      case 16:
        requestHide();
        break;
      default:
        break;
    }
  }

  private void setupGuardMenu(Renderer renderer) {
    // The panel fills the 480-pixel height between its top and bottom margins.
    this.manager.primaryList.setHeightSpec(480 - this.manager.primaryList.posY - this.manager.primaryList.fontSize);
    this.manager.primaryList.paintAt(renderer, GameView.pressedKey, GameView.actionKey);
    this.manager.primaryList.notifyWithText(2, 3);
    switch (this.manager.primaryList.action) {
      case 1:
      case 15:
        if (this.activityList.rowCount > 0) {
          // The selected widget's data slot indexes activityList, whose column 0 holds the action
          // and column 1 its value.
          byte rowCode = this.manager.primaryList.pressedCell.getCell().index;
          byte action = this.activityList.getByte((byte) 0, rowCode);
          switch (action) {
            case 1:
              // Action 1 sends an order request for the row's value with amount and price 0;
              // action 8 does nothing; any other sends the action byte and the value as packet
              // 16697.
              this.manager.sendPacketToPanelAt(makeOrderRequest(this.activityList.getIntValue(1, rowCode), 0, 0), 400, this, 84, 0);
              return;
            case 8:
              return;
            default:
              {
                int value = this.activityList.getIntValue(1, rowCode);
                PacketBuffer pkt = new PacketBuffer(16697);
                pkt.writeByte(action);
                pkt.writeInt(value);
                this.manager.sendPacketToPanelAt(pkt, 2, this, 48, 0);
                return;
              }
          }
        }
        // Reached only when the list is empty: confirming then hides the panel.
        this.requestHide();
        break;
      case 16:
        // Cancel schedules scene 77 when confirmPending is set; otherwise it hides the panel.
        if (this.fromMainMenu) {
          this.fromMainMenu = false;
          this.setPendingScene(77);
          break;
        }
        this.requestHide();
        break;
      default:
        break;
    }
  }

  private void setupWeddingOptions(Renderer renderer) {
    manager.primaryList.paintAt(renderer, GameView.pressedKey, GameView.actionKey);
    switch (manager.primaryList.action) {
      case 1:
        if (manager.primaryList.pressedCell.spec == 8) {
          // The price from widget 5 is sent with request 401 as the text price|price followed by
          // 金.
          int price = manager.primaryList.findCell(5).readValue(244);
          manager.messagePanel.show(401, price + "|" + price + "金", 1, 1);
        }
        break;
      case 16:
        this.setPendingScene(83);
        break;
      default:
        break;
    }
    // Keys are checked after the menus consume input; 197009 sends the order for bagSlot with the
    // amount from widget 3 and the price from widget 5 as request 402.
    switch (GameView.pressedKey) {
      case 197009:
        manager.sendPacketWithArg(makeOrderRequest(this.bagSlot, manager.primaryList.findCell(3).readValue(305), manager.primaryList.findCell(5).readValue(244)), 402, -1);
        break;
      case 328082:
        // Mode 0 sends request 403; any other mode cancels through serverSender.
        switch (manager.pendingCommand) {
          case 0:
            manager.messagePanel.show(403, null, 1, 0);
            return;
          default:
            manager.messagePanel.dismiss();
            return;
        }
      default:
        break;
    }
  }
/*
 * Draws and drives a set of touch-and-key menu screens: a master/disciple table, a lover page, a
 * ten-entry side menu, a tree panel and grid choice dialogs, plus the packets and the
 * load-progress loop behind them. Each draw method paints one frame, registers touch buttons whose
 * codes start at 34832, then reads InputState.pressedKey to turn keys, taps and server replies
 * into actions. An action either sends a packet through manager, opens another menu, or calls
 * setPendingScene, often also setting confirmPending so that Back from the tree panel returns to
 * scene 77 instead of hiding. Choice dialogs report a confirmed option through cursor, which stays
 * -999 when nothing was chosen.
 */
// Menu screen: master/disciple and lover pages, side menus and option dialogs.


    /**
     * Draws up to ten rows of attributeTable starting at listStart, 24 pixels apart from y 52,
     * each tagged with touch code 34832 plus its visible slot, and handles selection, paging and
     * confirm for the frame. The highlighted row gets its own colour; otherwise column 8 above
     * zero picks one colour and zero or below another. For an empty table only a message is drawn,
     * and the scroll bar and detail frame are skipped.
     */
    private void drawMasterTable(Renderer g) {
        manager.drawDefaultFrame(g, 0, 0, 320, 480);
        g.setColor(8469776);
        manager.drawScreenPanel(g, 0, 480);
        GameMain.drawOutlinedText(g, "\u5e08\u5f92\u5173\u7cfb\u8868", 20, 0, 16751929, 0, 20);
        g.setColor(8469776);
        
        int btnY = 28+24;
        int arrCount = friendTable.rowCount;
        
        if (arrCount == 0) {
            g.drawString("\u8fd8\u6ca1\u6709\u5e08\u5085\u6216\u5b66\u5f92", 10, btnY, 20);
        } else {
            for (int j = listStart, slot = 0; j < arrCount && slot < 10; j++, slot++, btnY += 24) {
                addButton(34832+slot, 0, btnY, 290, 24);
                
                // Column 8 drives both the row colour here and whether the send button is drawn
                // below; column 9 holds the relation bits.
                boolean online = friendTable.getShort((short)8, j) > 0;
                byte relationBits = friendTable.getByte((byte)9, j);
                if (j == friendIndex) {
                    g.setColor(16777215);
                } else if (online) {
                    g.setColor(8469776);
                } else {
                    g.setColor(8947848);
                }
                
                // Append one label per relation bit; bit 0 only shows once the level reaches 45.
                String s = "";
                for(int k = 0; k < 31; k++){
                    if((1 << k & relationBits) != 0){
                        if(k == 0) {
                            if(friendTable.getByte((byte)7, j) >= 45){
                                s = s+"(\u51fa\u5e08)";
                            }
                        } else {
                            // Bit k selects characters 2k and 2k+1, so bit 2 appends characters 4
                            // and 5 of glyphTable.
                            s = s+"("+ glyphTable.substring(k*2, k*2+2)+")";
                        }
                    }
                }
                g.drawString(friendTable.getString(1, j) + s, 10, btnY, 20);
            }
            manager.drawProgressBar(g, listStart, arrCount, 314, 44, 4, 240);
            // The 80-pixel detail frame ends at y 432, just above the arrow row near the bottom.
            int frameY = 432-80;
            manager.drawDefaultFrame(g, 0, frameY, 320, 80);
            g.setColor(8469776);
            drawPlayerEntry(g, 0, frameY, friendIndex);
        }
        
        if( arrCount != 0 && (friendIndex < friendTable.rowCount ? friendTable.getShort((short)8, friendIndex) > 0 : true)){
            GameMain.drawLeftSoftKey("\u83dc\u5355", 16751929, 0);
        }
                
        manager.drawArrowButton(g, 91, 480-12, 10, 4);
        manager.drawArrowButton(g, 229, 480-12, 10, 6);
        // Touch areas over the two arrows reuse codes 11 and 13, so tapping an arrow pages exactly
        // like the page keys handled below.
        addButton(11, 69, 452, 32, 32);
        addButton(13, 219, 452, 32, 32);
        
        GameMain.drawLeftSoftKey("\u83dc\u5355", 16751929, 0);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        
        // A tap on the selected row acts like the confirm key.
        int i = GameView.pressedKey;
        if (i < 34832+arrCount && i >= 34832) {
            // The code minus 34832 is the visible slot; adding listStart gives the table row, e.g.
            // slot 3 with listStart 10 selects row 13.
            i = i-34832;
            if ((i+listStart) == friendIndex) {
                GameView.pressedKey = 5;
            } else {
                i += listStart;
                friendIndex = i;
            }
        }
        switch (GameView.pressedKey) {
            default: break;
            
            case 4:
                requestHide();
            break;
            
            // Confirm, whether from key 5, 12, 23 or from a repeated tap rewritten to 5 above,
            // opens menu 70.
            case 5:
            case 12:
            case 23:
                manager.friendPanel.setPendingScene(70);
            break;
                        
            case 9:
            case 19:
                // Moving up does not wrap; if the selection passes above the window, the window
                // now starts at it.
                friendIndex = GameView.prevIndex(friendIndex, arrCount, false);
                if(friendIndex < listStart) listStart = friendIndex;
            break;
            
            case 11:
            case 21:
                // Paging back moves both the window and the selection by ten, or to row 0 when
                // fewer than ten rows lie above; at row 0 nothing changes. E.g. listStart 5
                // becomes 0.
                if((listStart-10)>=0) {
                    listStart -= 10;
                    friendIndex = listStart;
                } else if(listStart>0) {
                    listStart = 0;
                    friendIndex = (short)listStart;
                }
            break;
            
            case 13:
            case 22:
                // Paging forward only happens when a row exists ten further on, so with 25 rows
                // listStart goes 0, 10, 20 and then stops.
                if((listStart+10)<arrCount) {
                    listStart += 10;
                    friendIndex = listStart;
                }
            break;
            
            case 15:
            case 20:
                friendIndex = GameView.nextIndex(friendIndex, arrCount, false);
                // Moving down past the tenth visible row shifts the window by one so the selection
                // stays in view.
                if(friendIndex>=(listStart+10)) {
                    listStart++;
                }
            break;
        }
    }

    /**
     * Draws the lover list the same way as the master table but without row touch buttons or
     * movement keys, so itemCount is only read here. With no rows it shows a two-line message and
     * a send button whose travel target is 7; with rows, the detail frame always shows entry 0 and
     * the send button appears only when the highlighted row's column 8 is above zero.
     */
    private void drawLoverPage(Renderer g) {
        manager.drawDefaultFrame(g, 0, 0, 320, 480);
        g.setColor(8469776);
        manager.drawScreenPanel(g, 0, 480);
        g.setColor(8469776);
        
        int btnY = 28+24;
        int arrCount = friendTable.rowCount;
        
        if (arrCount == 0) {
            g.drawString("\u60f3\u8981\u7ed3\u5a5a\uff0c\u8bf7\u7ec4\u961f\u5230", 10, btnY, 20);
            btnY = btnY+48;
            g.drawString("\u6559\u5802\u7533\u8bf7", 10, btnY, 20);
        } else {
            GameMain.drawOutlinedText(g, "\u7231\u4eba\u4fe1\u606f", 20, 0, 16751929, 0, 20);
            for (int row = listStart, slot = 0; row < arrCount && slot < 10; row++, slot++, btnY += 24) {
                boolean online = friendTable.getShort((short) 8, row) > 0;
                byte relationBits = friendTable.getByte((byte) 9, row);

                if (row == friendIndex) {
                    g.setColor(16777215);
                } else if (online) {
                    g.setColor(8469776);
                } else {
                    g.setColor(8947848);
                }

                String s = "";
                for(int k = 0; k < 31; k++){
                    if((1 << k & relationBits) != 0){
                        // Every set bit appends its label here, bit 0 included, unlike the master
                        // table.
                        s = s+"("+ glyphTable.substring(k*2, k*2+2)+")";
                    }
                }
                g.drawString(friendTable.getString(1, row) + s, 10, btnY, 20);
            }
            // This detail frame is 92 high and again ends at y 432.
            int frameY = 432-92;
            manager.drawDefaultFrame(g, 0, frameY, 320, 92);
            g.setColor(8469776);
            drawPlayerEntry(g, 0, frameY, 0);
        }
        
        boolean showIfPastEnd = true;
        if(arrCount != 0){
            // When itemCount is past the last row the test falls back to true, so the button is
            // drawn.
            if(friendIndex < friendTable.rowCount ? friendTable.getShort((short)8, friendIndex) > 0 : showIfPastEnd){
                GameMain.drawLeftSoftKey("\u592b\u59bb\u76f8\u4f1a", 16751929, 0);
            }
        }else{
            GameMain.drawLeftSoftKey("\u4f20\u9001\u6559\u5802", 16751929, 0);
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        
        switch (GameView.pressedKey) {
            default: break;
            case 4:
                requestHide();
                break;
            case 5:
            case 12:
            case 23:
                // Confirm only shows message 446; the travel itself happens on the later 197054
                // event.
                manager.messagePanel.show(446, null, 1, 1);
            break;
            // 197054 equals 196608 plus 446, the message id shown on confirm; the travel target is
            // 4 when there are rows and 7 otherwise.
            case 197054:
              if(arrCount != 0) {
                manager.mainPanel.requestTransfer(4, 0);
              } else {
                manager.mainPanel.requestTransfer(7, 0);
              }
            break;
        }
    }

        /**
         * Builds packet type 16696 carrying the constant 320 and then pendingSelect as two shorts;
         * drawTeacherList and handleMainMenu2 send it under request code 399.
         */
        public static PacketBuffer newPlayerInfoPacket() {
          PacketBuffer packet;
          packet = new PacketBuffer(16696);
          packet.writeShort(320);
          packet.writeShort(pendingSelect);
          return packet;
        }

        /**
         * Paints headerForm and the treeForm list beneath it, so initTreeNodes must have built
         * both forms first. The tree is placed on every frame from header item 1: it takes that
         * item's left edge, and its y is the item's bottom plus the header's y and offsetY, so it
         * follows the header when the header moves or scrolls. When the tree reports state 3 with
         * a node selected, header item 3 shows that node's name from its row.
         */
        private void drawTreePanel(Renderer g){
          manager.secondaryList.paintAt(g, 268435455, 268435455);
          manager.primaryList.posX = manager.secondaryList.findCell(1).extraX;
          manager.primaryList.posY = (manager.secondaryList.findCell(1).extraY + manager.secondaryList.findCell(1).sizeH + manager.secondaryList.posY) + manager.secondaryList.scrollY;
          manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
          manager.primaryList.notifyWithText(2, 3);
          switch(manager.primaryList.action){
            case 3:
              if(manager.primaryList.pressedCell != null)
                manager.secondaryList.findCell(3).setText(manager.primaryList.pressedCell.getCell().findWidget(0).getText());
              break;
          }
          switch (GameView.pressedKey) {
            case 4:
              // Back returns to scene 77 when an earlier menu action set confirmPending, clearing
              // the flag so that a second Back hides the screen.
              if(fromMainMenu){
                fromMainMenu = false;
                setPendingScene(77);
              }else{
                requestHide();
              }
              break;
          }
        }

        /**
         * Runs the main choice menu built from lastText and maps each confirmed option, 0 to 11,
         * to one menu, scene or request. The dialog is drawn only while this screen is current or
         * a server dialog is showing; otherwise cursor is forced to -999 so no option fires.
         * Request replies arrive later as key events and are handled in the second switch.
         */
        private void handleMainMenu2(Renderer g){
          if(isCurrent() || manager.messagePanel.isCurrent()){
            listSelection = drawChoiceList(g, lastText, listSelection);
          }else{
            tabChoice = -999;
          }
          switch (GameView.pressedKey) {
            case 4:
              requestHide();
              break;
          }
          switch (tabChoice) {
            case 0:
              manager.friendPanel.setPendingScene(39);
              fromMainMenu = true;
              break;
            case 1:
              manager.sendPacketWithArg(GameSync.buildPetListRequest(), 55, -1);
              break;
            case 2:
              manager.sendPacketWithArg(newPlayerInfoPacket(), 399, -1);
              break;
            case 3:
              // Option 3 needs at least one team member; otherwise message 324 is shown instead.
              if(manager.worldPanel.activeIndex > 0){
                setPendingScene(20);
                fromMainMenu = true;
              }else{
                manager.messagePanel.show(324, null, 1, 0);
              }
              break;
            case 4:
              manager.friendPanel.setPendingScene(66);
              fromMainMenu = true;
              break;
            case 5:
              manager.sendPacketWithArg(GameSync.buildMailPageRequest(0), 96, -1);
              break;
            case 6:
              manager.sendPacketWithArg(makeDropRequest(32), 218, 0);
              break;
            case 7:
              manager.sendPacketWithArg(QuestLog.newQuestListRequest(), 19, -1);
              break;
            case 8:
              manager.mainPanel.openWorldMap();
              break;
            case 9:
              manager.friendPanel.setPendingScene(31);
              fromMainMenu = true;
              break;
            case 10:
              manager.sendPacketToPanelAt(createOpenPacket(), 389, this, 75, 0);
              break;
            case 11:
              manager.friendPanel.setPendingScene(63);
              fromMainMenu = true;
              break;
          }
          // Replies from the server: 0 in dialogResult means success.
          switch (GameView.pressedKey) {
            // Each reply value is 327680 plus a request code sent in this file, e.g. 327735 is
            // 327680 + 55 for infoRequest and 328079 is 327680 + 399 for newPlayerInfoPacket.
            case 327699:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  setPendingScene(21);
                  fromMainMenu = true;
                  break;
              }
              break;
            case 327716:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  // Only buttonCode 13 acts on this reply; it keeps headerFieldB in
                  // shopNpcId before switching to scene 74.
                  switch (buttonCode) {
                    case 13:
                      shopNpcId = this.headerFieldB;
                      setPendingScene(74);
                      fromMainMenu = true;
                      break;
                  }
                  break;
              }
              break;
            case 327735:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  setPendingScene(26);
                  fromMainMenu = true;
                  break;
              }
              break;
            case 327776:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  setPendingScene(28);
                  fromMainMenu = true;
                  break;
              }
              break;
            case 327780:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  // Unlike the other successful replies here, this one leaves confirmPending
                  // unchanged.
                  setPendingScene(37);
                  break;
              }
              break;
            case 327898:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  setPendingScene(49);
                  fromMainMenu = true;
                  break;
              }
              break;
            case 328079:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  setPendingScene(83);
                  fromMainMenu = true;
                  break;
              }
              break;
          }
        }

        /**
         * Draws a ten-entry side menu 100 pixels wide in the lower left, from y 216 to the bottom,
         * with labels cut from nameTable and the selected entry in other colours. A screen-wide
         * touch area with code 4 is added before the entries; 4 is the same code that Back handles
         * by hiding. Confirm runs the action chosen by menuState, up and down wrap through the ten
         * entries, and replies then switch scene or hide.
         */
        private void drawTeacherList(Renderer g){
          int tapped;
          int key;
          int labelY = 480 - 264;
          manager.drawDefaultFrame(g, 0, labelY, 100, 264);
          addButton(4, 0, 0, 320, 480);
          // The first label sits 12 pixels below the frame top, and each next one 24 pixels lower.
          labelY += 12;
          for (int entry = 0; entry < 10; entry++) {
            if (entry == menuState) {
              String s = sideMenuText.substring(entry * 4, entry * 4 + 4);
              GameMain.drawOutlinedText(g, s, 0 + (100 >> 1), labelY, 1828863, 3541767, 17);
            } else {
              String s = sideMenuText.substring(entry * 4, entry * 4 + 4);
              GameMain.drawOutlinedText(g, s, 0 + (100 >> 1), labelY, 16767668, 2958362, 17);
            }
            addButton(34832 + entry, 0, labelY, 100, 24);
            labelY += 24;
          }

          // A tap on the selected entry acts like the confirm key.
          key = GameView.pressedKey;
          if(key < 34832 + 10 && key >= 34832){
            tapped = key - 34832;
            if(tapped==menuState){
              GameView.pressedKey = 5;
            }else{
              menuState = tapped;
            }
          }
          switch (GameView.pressedKey) {
            default:
              break;
            case 4:
              requestHide();
              break;
            case 5:
            case 12:
            case 23:
              switch (menuState) {
                case 0:
                  // Entries 0 and 1 send relationRequest with type 4 or 2 and the hero's isActive
                  // state, under codes 406 and 409, whose replies are 328086 and 328089 below.
                  manager.sendPacketWithArg(GameSync.buildStallRequest((byte)4, manager.mainPanel.playerPet.isActive()), 406, -1);
                  break;
                case 1:
                  manager.sendPacketWithArg(GameSync.buildStallRequest((byte)2, manager.mainPanel.playerPet.isActive()), 409, -1);
                  break;
                case 2:
                  manager.friendPanel.setPendingScene(66);
                  break;
                case 3:
                  manager.sendPacketToPanelAt(GameSync.buildMailPageRequest(0), 96, this, 28, 0);
                  break;
                case 4:
                  manager.sendPacketWithArg(GameSync.buildPetListRequest(), 55, -1);
                  break;
                case 5:
                  manager.sendPacketToPanelAt(GameSync.buildStatusRequest(127), 21, this, 22, -1);
                  break;
                case 6:
                  manager.sendPacketToPanelAt(newPlayerInfoPacket(), 399, this, 83, 0);
                  break;
                case 7:
                  manager.sendPacketToPanelAt(createOpenPacket(), 389, this, 75, 0);
                  break;
                case 8:
                  manager.friendPanel.setPendingScene(31);
                  break;
                case 9:
                  manager.friendPanel.setPendingScene(63);
                  break;
              }
              break;
            case 9:
            case 19:
              menuState = GameView.prevIndex(menuState, 10, true);
              break;

            case 15:
            case 20:
              menuState = GameView.nextIndex(menuState, 10, true);
              break;
          }
          switch (GameView.pressedKey) {
            case 327735:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  setPendingScene(26);
                  break;
              }
              break;
            case 328086:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  // The follow-up scene depends on the hero's isActive state at reply time: 93 if
                  // active, 86 if not.
                  if(manager.mainPanel.playerPet.isActive()) {
                    setPendingScene(93);
                  } else {
                    setPendingScene(86);
                  }
                  break;
              }
              break;
            case 328089:
              switch (manager.pendingCommand) {
                default:
                  manager.messagePanel.dismiss();
                  break;
                case 0:
                  requestHide();
                  break;
              }
              break;
          }
        }

        /**
         * Shows the pendingOptions choice list and, once an option is confirmed, sends
         * selectRequest with that option's value under code 36. The values do not follow option
         * order: options 0 to 7 send 1, 0, 2, 109, 3, 514, 4 and 516, and buttonArg keeps the
         * value sent. The reply, 327716, picks the next scene from buttonCode.
         */
        private void handleTitleChoice(Renderer g){
          listSelection = drawChoiceList(g, pendingOptions, listSelection);
          switch (GameView.pressedKey) {
            case 4:
              requestHide();
              break;

            default:
              break;
          }
          // Each option sends its own value; activeItem keeps the chosen option.
          switch (tabChoice) {
            case 0:
              actionIndex = 0;
              shopNpcId = 1;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(1), 36, -1);
            break;

            case 1:
              actionIndex = 1;
              shopNpcId = 0;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(0), 36, -1);
            break;

            case 2:
              actionIndex = 2;
              shopNpcId = 2;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(2), 36, -1);
            break;

            case 3:
              actionIndex = 3;
              shopNpcId = 109;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(109), 36, -1);
            break;

            case 4:
              actionIndex = 4;
              shopNpcId = 3;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(3), 36, -1);
            break;

            case 5:
              actionIndex = 5;
              shopNpcId = 514;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(514), 36, -1);
            break;

            case 6:
              actionIndex = 6;
              shopNpcId = 4;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(4), 36, -1);
            break;

            case 7:
              actionIndex = 7;
              shopNpcId = 516;
              manager.sendPacketWithArg(GameSync.buildFunctionRequest(516), 36, -1);
            break;
          }

          switch (GameView.pressedKey) {
              case 327716:
            switch (manager.pendingCommand) {
              default:
                manager.messagePanel.dismiss();
              break;
              case 0:
                // buttonCode 15 and 17 reset pendingIndex2 and go to scenes 80 and 81; any other
                // code falls through to scene 74.
                switch (buttonCode) {
                  case 15:
                    pendingIndex2 = 0;
                    setPendingScene(80);
                  return;
                  case 17:
                    pendingIndex2 = 0;
                    setPendingScene(81);
                    return;
                }
                setPendingScene(74);
              break;
            }
            return;
          }

        }

        /**
         * Fills a two-option menu with fixed labels and no button ids; buttonLabels and buttonIds2
         * must already hold at least two entries.
         */
        public void setupMasterMenu(){
          clearMenu();
          buttonIds2[0] = -1;
          buttonIds2[1] = -1;
          buttonLabels[0] = "\u5360\u636e\u70ae\u53f0";
          buttonLabels[1] = "\u89c4\u5219\u89e3\u8bfb";
          optionCount = (short)2;
        }

        /**
         * Uses the same two-option layout, but the first label depends on whether the hero's
         * side, taken as 1 or 0, equals the camp owning the current tower: one label when they match,
         * the other when they don't.
         */
        public void setupGuardMenu(){
          clearMenu();
          buttonIds2[0] = -1;
          buttonIds2[1] = -1;
          if((manager.mainPanel.playerPet.isSecondSide() ? 1 : 0)==manager.mainPanel.statusFlags[manager.mainPanel.currentIndex]) {
            buttonLabels[0] = "\u5b88\u536b\u7bad\u5854";
          }else{
            buttonLabels[0] = "\u653b\u6253\u7bad\u5854";
          }
          buttonLabels[1] = "\u89c4\u5219\u89e3\u8bfb";
          optionCount = (short)2;
        }

        /**
         * Chooses the first label by the same camp test; both ids are reset but optionCount is 1,
         * so only the first option is offered.
         */
        public void setupLeaderMenu(){
          clearMenu();
          buttonIds2[0] = -1;
          buttonIds2[1] = -1;
          if((manager.mainPanel.playerPet.isSecondSide() ? 1 : 0)==manager.mainPanel.statusFlags[manager.mainPanel.currentIndex]) {
            buttonLabels[0] = "\u4fdd\u62a4\u9886\u8896";
          }else{
            buttonLabels[0] = "\u653b\u6253\u9886\u8896";
          }
          optionCount = (short)1;
        }

        /**
         * Drives loading as a small state machine in loadStep: step 0 sends Clock.loadRequest
         * under code 14 and moves to 1, step 1 shows download progress each frame, and -1 shows
         * nothing further. Event 196624 resets to step 0 so the request is sent again, and 262160
         * opens login scene 2. The reply 327694, which is 327680 + 14, either finishes loading and
         * opens login scene 6 or, on a non-zero result, stops at -1 with message 16.
         */
        public void updateLoadingState(){
          if(loadStep==0){
            manager.sendPacketWithArg(Loader.loadRequest(), 14, -2);
            loadStep = 1;
          }else{
            if(loadStep==1){
              if(manager.connector.lastTask!=null){
                // Download state 3 shows a parsing message instead of a progress stage.
                if(manager.connector.lastTask.state==3) {
                  manager.messagePanel.showStatus(0, "\u89e3\u6790\u6570\u636e\u4e2d...");
                }else{
                  int z = manager.connector.lastTask.contentLength;
                  // total must be positive before dividing; until then no status is shown.
                  if(z>0){
                    int y = manager.connector.lastTask.received;
                    // Progress picks one of the two-character stage names.
                    int idx = (y*5)/z;
                    // idx runs 0 to 5 while received stays within total: 300 of 1000 gives 1500 /
                    // 1000 = 1, so characters 2 and 3; completion gives 5, so characters 10 and 11
                    // of the 16.
                    manager.messagePanel.showStatus(0, "\u4e0b\u8f7d"+ "\u654c\u4eba\u88c5\u5907\u7269\u54c1\u5730\u56fe\u6280\u80fd\u5176\u4ed6\u5176\u4ed6\u5176\u4ed6".substring(idx*2, idx*2+2)+"\u6570\u636e\u4e2d");
                  }
                }
              }
            }
          }
          switch(GameView.pressedKey){
            case 196624:
              loadStep = 0;
              break;
            case 262160:
              manager.battlePanel.setPendingScene(2);
              break;
            case 327694:
              if(manager.pendingCommand==0){
                manager.finishLoading();
                manager.battlePanel.setPendingScene(6);
              }else{
                loadStep = -1;
                manager.messagePanel.show(16, null, 1, 1);
              }
              break;
          }
        }

        /**
         * Shorthand for drawChoiceDialog with no tips text, so the title shows sprite 118.
         */
        public int drawChoiceList(Renderer graphics, String text, int preSelected) {
          return drawChoiceDialog(graphics, text, preSelected, "", false);
        }
        
        /**
         * Draws a centred 288 by 176 dialog, with h = 4*34 + 40, lays the options out three per
         * row, and returns the option to highlight next frame. Key 5 or 23 confirms preSelected;
         * keys 7 to 18 jump through mapTypeIndex and confirm at once; keys 19 to 22 move by row or
         * column inside the grid. The confirmed option is left in cursor, otherwise -999.
         */
        public int drawChoiceDialog(Renderer graphics, String text, int preSelected, String tips, boolean mutitle) {
          // Options are '|'-separated and laid out three per row.
          tabChoice = -999;
          int totalNum = StringUtil.countChar(text, '|') + 1;
          // Rows round up: 8 options give 8/3 = 2 plus 1 for the remainder, so 3 rows.
          int totalRow = (totalNum / 3) + (((totalNum % 3) > 0) ? 1 : 0);
          int h = 4*34 + 20 + 20;
          // With h 176 the frame starts at y 152 and x 16; after the 20-pixel title and a 10-pixel
          // gap the rows start at 182, the same value used for y below.
          int btnY = (480 - h) >> 1;
          int btnX = (320 - 288) >> 1;
          manager.drawDefaultFrame(graphics, btnX, btnY, 288, h);
          manager.drawHighlightPanel(graphics, btnX, btnY, 288, 20);
          if(mutitle) {
            btnX = btnX + 15;
            GameMain.drawOutlinedText(graphics, tips, btnX, btnY, 16776960, 0, 20);
          }else{
            graphics.drawSprite(images.getEntry(118), btnX+6, btnY+15, 36);
          }
          
          btnY = btnY + 20 + 10;
          for (int i = 0; i < totalRow; i ++ ) {
            for (int j = 0; j < 3; j ++) {
              // Columns are centred at x 70, 160 and 250, and each button is 80 wide starting at x
              // minus 40.
              int x = 160 + ((j - 1) * 90);
              int y = 182 + (i * 34);
              int option = j + (i * 3);
              
              if (option == preSelected) {
                manager.drawFrameLayer(graphics, x - 40, y, 80, 13997886, 16777215, 6960660);
              } else {
                manager.drawFrameLayer(graphics, x - 40, y, 80, 6960660,
                                16777215 - 2242937, 6960660);
              }
              // Buttons are drawn for every cell of the last row, but labels and touch areas only
              // for cells below totalNum.
              if (option < totalNum) {
                // The touch area starts 4 pixels right of the button and is 102 wide and 34 high.
                Scene.current.addButton(34832 + option, (x - 40) + 4, y,
                                80 + 22, 34);

                int tH = 0;
                int bH = 0;
                if (option == preSelected) {
                  tH = 3541767;
                  bH = 1828863; 
                } else {
                  tH = 2958362;
                  bH = 16767668;
                }
                y += 4;
                // Always true, so the shadow text path is the one used.
                boolean fromScene = (option == preSelected) | true;
                if (fromScene) {
                  GameMain.drawOutlinedText(graphics,
                    StringUtil.token(text, '|', option) + "", x, y, bH, tH, 17);
                } else {
                  graphics.setColor(tH);
                  graphics.drawString(StringUtil.token(text, '|', option)+"", x, y + 1, 17);
                  graphics.setColor(bH);
                  graphics.drawString(StringUtil.token(text, '|', option)+"", x, y, 17);
                }
              }
            }
          }
          tabChoice = -999;
          graphics.drawSprite(manager.fontLarge.getEntry(7), 0, 480, 36);
          graphics.drawSprite(manager.fontLarge.getEntry(3), 320, 480, 40);
                        
          GameMain.addBottomSoftKeyZones(440, true);
          // Grid position of preSelected: option 7 is column 1, row 2.
          int navColIndex = preSelected % 3;
          int navRowIndex = (preSelected - navColIndex) / 3;
          switch (GameView.pressedKey) {
            case 5:
            case 23:
              tabChoice = preSelected;
              break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
              preSelected = mapTypeIndex(GameView.pressedKey);
              tabChoice = preSelected;
              break;
            case 19:
              if(navRowIndex > 0) preSelected -= 3;
              break;
            case 20:
              // Down stops at the last row but can land on an empty cell of a short row; with 8
              // options, down from 5 gives 8, which the final clamp returns as 7.
              if(navRowIndex < (totalRow-1)) preSelected += 3;
              break;
            case 21:
              if(navColIndex > 0) preSelected --;
              break;
            case 22:
              if(navColIndex < 2) preSelected ++;
              break;
          }
          
          // A second tap on the same option confirms it.
          int key = GameView.pressedKey;
          if (key < 34832 + totalNum && key >= 34832) {
            int j = key - 34832;
            // The comparison is with the listSelection field, which the callers overwrite with
            // this method's return value each frame.
            if (j == listSelection) {
              tabChoice = j;
            } else {
              listSelection = j;
              preSelected = listSelection;
            }
          }
          // Out-of-range selections are clamped to the last option.
          return (preSelected >= totalNum? totalNum -1 : preSelected);
        }

        /**
         * Builds packet 16802 as a short request type, the byte 10, an int mask and the query
         * string, in that order. As a side effect it records the query and the mask in itemFilter
         * and itemCategory.
         */
        public PacketBuffer newQueryPacket(int requestType, int infoMask, String query) {
          PacketBuffer packet = new PacketBuffer(16802);
          packet.writeShort(requestType);
          packet.writeByte(10);
          packet.writeInt(infoMask);
          packet.writeString(query);
          this.itemFilter = query;
          this.itemCategory = infoMask;
          return packet;
        }

        /**
         * Stores mask at index scene of PacketFactory.mirrorSlots when mirror is set, otherwise of
         * PacketFactory.slots; scene must be a valid index of the chosen array.
         */
        public void setSlot(int mask, int scene, boolean mirror) {
          if (mirror) {
            GameSync.skillKeys[scene] = mask;
          } else {
            GameSync.itemKeys[scene] = mask;
          }
        }

        /**
         * Rebuilds both forms that drawTreePanel paints: treeForm from resource 21 with focus on
         * its first item, and headerForm from resource 22. Header item 1 shows a prefix plus the
         * selectedIndex token of the '|'-separated label. The tree gets one row per itemList row,
         * named by the matching label token and priced from field 1 decoded out of column 0.
         * Layout runs once all the cells are filled.
         */
        public void initTreeNodes(int selectedIndex, String label) {
          manager.primaryList = new ListWidget(this, manager);
          manager.primaryList.open(manager.extraArchive, 21);
          manager.primaryList.focusFirst();
          
          manager.secondaryList = new ListWidget(this, manager);
          manager.secondaryList.open(manager.extraArchive, 22);
          manager.secondaryList.findCell(1).setText("\u5f53\u524d\u8282\u70b9:"+StringUtil.token(label, '|', selectedIndex));
          
          Layer gc = manager.primaryList.rowAt(0);
          gc.cloneChain(shopTable.rowCount);
          // Rows are walked as a linked list through next, so setRowCount must run before the loop
          // creates enough of them.
          for (int i = 0; i < shopTable.rowCount; i++) {
            gc.findWidget(0).setText(StringUtil.token(label, '|', i));
            long sLong = shopTable.getLong(0L, i);
            gc.findWidget(1).setText(Inventory.decodeField(sLong, 1)+"铜");
            gc = gc.next;
          }
          
          manager.primaryList.layout();
        }
        
        /**
         * Reloads the persisted int at offset 708, sets or clears one bit, writes it back and
         * saves. Clearing first ORs the bit in and then subtracts it, so the bit ends clear
         * whatever it was before: 5 with bit 2 gives 5 | 4 = 5, then 5 - 4 = 1.
         */
        public void setFlagBit(int bit, boolean clear) {
          flags2 = GameView.readIntBytes(708, 0);
          flags2 |= 1 << bit;
          if (clear) {
            flags2 -= 1 << bit;
          }
          GameView.writeIntBytes(flags2, 708, 0);
          GameView.saveData();
        }

        /**
         * Resets the grid cursor and counters, then builds cellItems from the attributes of
         * myItems' table entry. That entry's attributes occupy itemSizes[tableIndex] places
         * starting at itemOffsets[tableIndex], and only those whose attrA is 76 are used. Each
         * matching attrS value becomes an ItemIcons in the next slot, in the entry's order.
         */
        public void initCells(Piece myItems) {
          shopRow = 0;
          shopCol = 0;
          shopOffset = 0;
          apprenticeCount = 0;
          byte cellLogical = Inventory.itemSizes[myItems.tableIndex];
          short cellOffset = Inventory.itemOffsets[myItems.tableIndex];
          // Count the attributes of type 76 first, then fill the cells with them.
          int neededSize = 0;
          for (int i = 0; i < cellLogical; i++) {
            if (Inventory.attrA[cellOffset+i] != 76) {
              continue;
            }
            neededSize++;
          }

          cellItems = new Inventory(neededSize, false);
          int cell = 0;
          for (int i = 0; i < cellLogical; i++) {
            if (Inventory.attrA[cellOffset + i] != 76) {
              continue;
            }
            short cellValue = Inventory.attrS[cellOffset + i];
            cellItems.slots[cell++] = new Piece(cellValue, 1);
          }
        }
/*
 * Draws one of many menu screens each frame, chosen by the inherited sceneId, and turns the
 * current Device.keyCode into actions. Several cases hold their own logic: the settings list,
 * login, account forms, mail attachments, a shop grid and option lists. The other cases hand off
 * to drawing helpers or to manager views. Touch areas are registered with addTouchRegion under
 * their own key codes, and tapping an entry that is already selected rewrites Device.keyCode, so
 * the case's key switch then handles it as a confirm or move key. Requests go out through
 * manager.sendRequest, and some high key codes are handled by checking manager.netState: state 0
 * shows a message and other states show the pending notice.
 */
/**
 * A Scene subclass whose fields keep per-screen selection, scroll and flag state between frames,
 * because paint runs again every frame and reads that state back.
 */


    /**
     * Runs once per frame and draws the screen for sceneId while also using up Device.keyCode in
     * the same pass, so a key code rewritten by a touch check earlier in a case is handled by that
     * case's switch further down. Scene ids not listed fall to default and draw nothing.
     */
    @Override
    public void paint(Renderer g) {
        switch (sceneId) {
            default: {
                break;
            }
            case 1: {
                updatePagedList(g);
                break;
            }
            // Settings list: ten or twelve rows, ten of them visible at a time, 26 pixels apart.
            // Each row's option id is read from the packed rowItems.
            case 2: {
                // every settings row holds its option id as one 4-bit nibble
                long rowItems;
                int rowCount;
                // Whether the login screen shows picks both the packed option list and its
                // length: settings opened before entering the game offer only the first ten.
                if (!manager.battlePanel.isVisible()) {
                    rowItems = 213410320235424L;
                    rowCount = 10 + 2;
                } else {
                    rowItems = 144291812400L;
                    rowCount = 10;
                }
                GameView.clearScreen(0);
                g.drawSprite(manager.fontLarge.getEntry(12), 160, 0, 17);
                // The highlight sits at the selected row's on-screen slot: with selectedRow2 5 and
                // scrollTop 2 it is drawn at y (5-2)*26+79 = 157.
                GameMain.drawHighlightBox(g, 0, (selectedRow2 - scrollTop) * 26 + 79, 320, 26);
                // Touch ids 34832 to 34841 stand for the ten visible slots, not for absolute rows;
                // the slot is added to scrollTop below.
                for (int i = 0; i < 10; i++) {
                    addButton(34832 + i, 0, i * 26 + 81, 320, 26);
                }

                int key = GameView.pressedKey;
                // A touched slot maps to absolute row scrollTop+slot, so slot 3 with scrollTop 2
                // selects row 5, and a tap on the row already selected is handed on as a left or
                // right key.
                if (key < 34832 + rowCount && key >= 34832) {
                    int slot = key - 34832;
                    if (scrollTop + slot == selectedRow2) {
                        // tapping the selected row acts as left or right, by screen half
                        if (GameView.touchX < 160) {
                            GameView.pressedKey = 21;
                        } else {
                            GameView.pressedKey = 22;
                        }
                    } else {
                        selectedRow2 = slot + scrollTop;
                    }
                }
                switch (GameView.pressedKey) {
                    case 4:
                        // Back writes the option mask and the volume into the settings store and
                        // flushes it before the screen is hidden.
                        GameView.writeIntBytes(flags2, 708, 0);
                        GameView.writeIntBytes(GameView.soundLevel, 4865, 0);
                        GameView.saveData();
                        requestHide();
                        // confirmPending is used up here, so the deferred scene 77 is queued only
                        // on the first close after it was set.
                        if (fromMainMenu) {
                            fromMainMenu = false;
                            setPendingScene(77);
                        }
                        break;
                    case 9:
                    case 19:
                        // Moving up above the window pulls scrollTop to the new row.
                        selectedRow2 = GameView.prevIndex(selectedRow2, rowCount, false);
                        if (selectedRow2 < scrollTop) {
                            scrollTop = selectedRow2;
                        }
                        break;
                    case 15:
                    case 20:
                        selectedRow2 = GameView.nextIndex(selectedRow2, rowCount, false);
                        // Moving down past the tenth visible row scrolls by one row.
                        if (selectedRow2 >= scrollTop + 10) {
                            scrollTop++;
                        }
                        break;
                    // Confirm and right-side keys raise or toggle the selected option; the
                    // left-side keys are handled in their own case below.
                    case 5:
                    case 12:
                    case 13:
                    case 22:
                    case 23: {
                        // Reads the selected row's option id as the nibble at bit selectedRow2*4;
                        // for example row 3 reads bits 12 to 15 of rowItems.
                        int option = (int) (rowItems >> selectedRow2 * 4 & 0xfL);
                        switch (option) {
                            // Option 9 has no on/off state: confirming it only shows message 413.
                            case 9:
                                manager.messagePanel.show(413, null, 1, 1);
                                break;
                            case 0:
                                // Volume rises in steps of 20, capped at 100, so 90 becomes 100;
                                // bit 0 of flags2 is set as well.
                                GameView.soundLevel += 20;
                                if (GameView.soundLevel > 100) {
                                    GameView.soundLevel = 100;
                                }
                                flags2 = 1 << option | flags2;
                                break;
                            case 10: {
                                // Options 10, 11 and 12 flip their bit and also send the new state
                                // to the server, as option codes 3, 2 and 4, with 1 when the bit
                                // is now set and 0 when it is clear.
                                flags2 ^= 1 << option;
                                int enabled = (1 << option & flags2) != 0 ? 1 : 0;
                                manager.sendPacketWithArg(GameSync.buildSettingRequest(3, (byte) enabled), 98, 0);
                                break;
                            }
                            case 11: {
                                flags2 ^= 1 << option;
                                int enabled = (1 << option & flags2) != 0 ? 1 : 0;
                                manager.sendPacketWithArg(GameSync.buildSettingRequest(2, (byte) enabled), 98, 0);
                                break;
                            }
                            case 12: {
                                flags2 ^= 1 << option;
                                int enabled = (1 << option & flags2) != 0 ? 1 : 0;
                                manager.sendPacketWithArg(GameSync.buildSettingRequest(4, (byte) enabled), 98, 0);
                                break;
                            }
                            default:
                                // Every other option just flips its own bit, so the right and left
                                // keys both toggle it.
                                flags2 = 1 << option ^ flags2;
                                break;
                        }
                        break;
                    }
                    case 197021: {
                        // Clears the data cache over the given id range and the loader cache, then
                        // reports the result with message 414.
                        GameMain.saveStore.deleteRange(268435456, 1610612735);
                        Loader.clearCache();
                        manager.messagePanel.show(414, null, 1, 0);
                        break;
                    }
                    case 11:
                    case 21: {
                        int option = (int) (rowItems >> selectedRow2 * 4 & 0xfL);
                        switch (option) {
                            case 0:
                                // Volume falls by 20; at 0 sound stops, and the set-then-subtract
                                // pair always leaves bit 0 clear, whatever its earlier value.
                                GameView.soundLevel -= 20;
                                if (GameView.soundLevel <= 0) {
                                    GameView.soundLevel = 0;
                                    GameView.stopMusic();
                                    flags2 |= 1 << option;
                                    flags2 -= 1 << option;
                                }
                                break;
                            case 10: {
                                flags2 ^= 1 << option;
                                int enabled = (1 << option & flags2) != 0 ? 1 : 0;
                                manager.sendPacketWithArg(GameSync.buildSettingRequest(3, (byte) enabled), 98, 0);
                                break;
                            }
                            case 11: {
                                flags2 ^= 1 << option;
                                int enabled = (1 << option & flags2) != 0 ? 1 : 0;
                                manager.sendPacketWithArg(GameSync.buildSettingRequest(2, (byte) enabled), 98, 0);
                                break;
                            }
                            case 12: {
                                flags2 ^= 1 << option;
                                int enabled = (1 << option & flags2) != 0 ? 1 : 0;
                                manager.sendPacketWithArg(GameSync.buildSettingRequest(4, (byte) enabled), 98, 0);
                                break;
                            }
                            // Option 9 ignores the left keys.
                            case 9:
                                break;
                            default:
                                flags2 = 1 << option ^ flags2;
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                g.setColor(8469776);
                // The title reads "game settings".
                g.drawString("游戏设置", 160, 33, 17);
                int itemY = 33 + 48;
                // The touch areas above and below the list reuse key codes 9 and 15, which the
                // switch above treats as up and down; the arrows drawn next mark those areas.
                addButton(9, 144, itemY - 32 - 2, 32, 32);
                addButton(15, 144, itemY + 260, 32, 32);
                manager.drawArrowButton(g, 160, itemY - 10 - 2, 10, 2);
                manager.drawArrowButton(g, 160, itemY + 260 + 10, 10, 8);
                manager.drawProgressBar(g, selectedRow2 + scrollTop, rowCount, 314, itemY, 4, 26 * 10);

                // Draws at most ten rows starting from scrollTop. Each label is a four-character
                // slice of encodedTitleB at n*4, so option 3 takes characters 12 to 15; the
                // selected row gets side arrows and other colours.
                int row = scrollTop;
                int count = 0;
                while (row < rowCount && count < 10) {
                    int n = (int) (rowItems >> row * 4 & 0xfL);
                    if (row == selectedRow2) {
                        manager.drawArrowButton(g, 0, itemY + 12, 10, 4);
                        manager.drawArrowButton(g, 320, itemY + 12, 10, 6);
                        GameMain.drawOutlinedText(g, encodedTitleB.substring(n * 4, n * 4 + 4), 80, itemY, 1828863, 3541767, 17);
                    } else {
                        GameMain.drawOutlinedText(g, encodedTitleB.substring(n * 4, n * 4 + 4), 80, itemY, 3545093, 16768396, 17);
                    }
                    // The volume row draws a bar region whose offset is volume/20*15, so volume 60
                    // gives 45. Option 9 shows a tap-to-clear label instead of a state.
                    if (n == 0) {
                        GameView.drawRegion(images.getEntry(72), 230, itemY, 0, GameView.soundLevel / 20 * 15, 29, 15);
                    } else if (n != 9) {
                        // A clear bit is shown as on (开) and a set bit as off (关), so flags2 bits
                        // mark disabled options.
                        if ((flags2 & 1 << n) == 0) {
                            GameMain.drawOutlinedText(g, "开", 240, itemY, 255, 16777096, 17);
                        } else {
                            GameMain.drawOutlinedText(g, "关", 240, itemY, 16711680, 0, 17);
                        }
                    } else {
                        GameMain.drawOutlinedText(g, "点击清除", 240, itemY, 32768, 16777096, 17);
                    }
                    count++;
                    row++;
                    itemY += 26;
                }

                // The right soft key is labelled back.
                GameMain.drawRightSoftKey("返回", 3545093, 16768396);

                break;
            }
            // Login scene: on a frame with requestState 0 it sends the login request and skips key
            // handling, and requestState 1 stops the request from being sent again until a key
            // handler resets it to 0.
            case 3:
                if (filterMask < 0) {
                    drawAutoCheckMenu(g, false);
                }
                if (requestState == 0) {
                    requestState = 1;
                    // Stage 0 passes 2 to updateFlag and later stages pass 1.
                    updateFlag(stage == 0 ? 2 : 1);
                    manager.sendPacketWithArg(Loader.instance.createLoginRequest(0), 9, -2);
                    break;
                }
                switch (GameView.pressedKey) {
                    case 196619:
                    case 196632:
                        manager.battlePanel.handleAction(false, filterMask);
                        break;

                    case 327689:
                        // With netState 0 it calls updateFlag(2) and shows message 24. Otherwise
                        // stage 0 disables the login panel, moves to stage 1 and clears
                        // requestState, so the next frame sends a fresh login request. Any later
                        // stage shows message 11.
                        if (manager.pendingCommand == 0) {
                            updateFlag(2);
                            manager.messagePanel.show(24, null, 1, 0);
                            break;
                        }
                        if (stage == 0) {
                            manager.connector.enabled = false;
                            stage = 1;
                            requestState = 0;
                            break;
                        }
                        manager.messagePanel.show(11, null, 1, 0);
                        break;

                    case 328150:
                        // A user id above 0 goes to scene 59; otherwise the controller switches to
                        // mode 6 and the manager resets.
                        if (Loader.updateFlag > 0) {
                            setPendingScene(59);
                            break;
                        }
                        manager.battlePanel.setPendingScene(6);
                        manager.connector.reset();
                        break;
                }
                break;

            case 4:
                switch (GameView.pressedKey) {
                    default:
                        break;
                    case 327717:
                        // Key 327717 switches the controller to mode 2.
                        manager.battlePanel.setPendingScene(2);
                        break;
                }

                break;

            case 11:
                // Account form: the form handles the key first, and its result and its focused row
                // then decide the action.
                manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);

                manager.primaryList.notifyWithText(2, 3);

                switch (manager.primaryList.action) {
                    case 1:
                    case 15:
                        switch (manager.primaryList.pressedCell.spec) {
                            default:
                                break;
                            case 3:
                                // Focus 3 compares fields 1 and 2 as two entries of the same text:
                                // equal texts show message 161, different ones show message 165.
                                if (manager.primaryList.findCell(1).getText().equals(manager.primaryList.findCell(2).getText())) {
                                    manager.messagePanel.show(161, null, 1, 1);
                                    break;
                                }
                                manager.messagePanel.show(165, null, 1, 0);
                                break;
                            case 4:
                                setPendingScene(12);
                                break;

                            case 5:
                                // Focus 5 shows a fixed support text in a dialog.
                                manager.messagePanel.showText("请用绑定手机拨打|客服电话|010-55501234");
                                break;
                        }
                        break;

                    case 16:
                        requestHide();
                        break;
                }

                switch (GameView.pressedKey) {
                    default:
                        break;
                    case 196769:
                        // Clears PacketDispatcher.enabledFeatures before sending the bind request,
                        // which is built from the profile id and the texts of fields 0 and 1.
                        PacketDispatcher.enabledFeatures = 0;
                        manager.sendPacketWithArg(Loader.createBindRequest(Loader.instance.userId, manager.primaryList.findCell(0).getText(), manager.primaryList.findCell(1).getText()), 164, 0);
                        break;
                    case 196770:
                        requestHide();
                        break;

                    case 327844:
                        manager.messagePanel.show(162, null, 1, 0);
                        break;
                }
                break;

            case 12:
                // The choice of a mail address or a phone number: the chosen list becomes the main
                // list, whose focused row resolveScene(14) reads.
                manager.secondaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
                manager.secondaryList.notifyWithText(2, 3);
                switch (manager.secondaryList.action) {
                    case 1:
                    case 15:
                        manager.primaryList = manager.secondaryList;
                        setPendingScene(14);
                        break;

                    case 16:
                        requestHide();
                        break;
                }
                break;

            case 14:
                // Second form: on focus 3, matching fields 1 and 2 show message 168 and different
                // ones show message 172; key 196776 then sends the profile request carrying field
                // 1's text.
                manager.secondaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
                manager.secondaryList.notifyWithText(2, 3);
                switch (manager.secondaryList.action) {
                    case 1:
                    case 15:
                        if (manager.secondaryList.pressedCell.spec == 3) {
                            if (manager.secondaryList.findCell(1).getText().equals(manager.secondaryList.findCell(2).getText())) {
                                manager.messagePanel.show(168, null, 1, 1);
                            } else {
                                manager.messagePanel.show(172, null, 1, 0);
                            }
                        }
                        break;

                    case 16:
                        requestHide();
                        break;
                }
                switch (GameView.pressedKey) {
                    default:
                        break;

                    case 196776:
                        manager.sendPacketWithArg(Loader.instance.createRequest(0, (byte) 1, manager.secondaryList.findCell(1).getText()), 171, 0);
                        break;

                    case 196777:
                        requestHide();
                        break;

                    case 327851:
                        manager.messagePanel.show(169, null, 1, 0);
                        break;
                }
                break;

            // From here most scenes hand off to a helper method or a manager view, and several ids
            // share one helper; for example 26, 91, 93 and 94 all use handleInput.
            case 20:
                drawTeamList(g);
                break;

            case 21:
                manager.mainPanel.script.updateQuestList(g);
                break;

            case 22:
                drawPointPage(g, true);
                break;

            case 23:
                drawEquipGrid(g, true);
                break;

            case 24:
                drawBagPage(g);
                break;

            case 25:
                drawSkillPanel(g);
                break;

            case 26:
            case 91:
            case 93:
            case 94:
                handleInput(g);
                break;

            case 27:
                // form2 gets 268435455 in place of the device key and state, while form gets the
                // real ones. form takes its height and top from form2's field 6, including form2's
                // scroll, so it lies over that field.
                manager.secondaryList.paintAt(g, 268435455, 268435455);
                manager.primaryList.setHeightSpec(manager.secondaryList.findCell(6).sizeH);
                manager.primaryList.posY = manager.secondaryList.findCell(6).extraY + manager.secondaryList.posY + manager.secondaryList.scrollY;
                manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);

                manager.primaryList.notifyWithText(1, 12);
                manager.primaryList.notifyWithText(2, 3);
                switch (manager.primaryList.action) {
                    case 1:
                        // Result 1 closes the screen only when contentBox has no rows.
                        if (mailTable.rowCount <= 0) {
                            requestHide();
                        }
                        break;

                    case 15:
                        manager.friendPanel.setPendingScene(6);
                        break;

                    case 16:
                        // Cancelling also drops confirmPending, so closing the settings list later
                        // will not queue scene 77.
                        fromMainMenu = false;
                        requestHide();
                        break;
                }

                break;

            case 28:
                drawMailList(g);
                break;

            case 29:
                // Attachment scene: the left soft key is labelled take attachment and the right
                // one back.
                manager.secondaryList.paintAt(g, 268435455, 268435455);
                drawEquipSlots(g);
                GameMain.drawLeftSoftKey("取附件", 16751929, 0);
                GameMain.drawRightSoftKey("返回", 16751929, 0);

                {
                    int key = GameView.pressedKey;

                    // attachment slots are hit regions 30480..30486
                    if (key < 30487 && key >= 30480) {
                        // A tap on the highlighted slot becomes key 5 and takes the attachment; a
                        // tap on another slot only moves the cursor.
                        int slot = key - 30480;
                        if (slot == cursorSlot)
                            GameView.pressedKey = 5;
                        else
                            cursorSlot = (short) slot;
                    }

                    switch (GameView.pressedKey) {
                        case 4:
                            setPendingScene(28);
                            break;

                        case 5:
                        case 12:
                        case 23:
                            // The request carries attachIndex, not the highlighted cursorSlot.
                            manager.sendPacketWithArg(GameSync.buildTakeAttachmentRequest(attachIndex), 119, -1);
                            break;

                        case 11:
                        case 21:
                            // Left and right step through the seven slots, passing true where the
                            // settings list passes false.
                            cursorSlot = (short) GameView.prevIndex(cursorSlot, 7, true);
                            break;

                        case 13:
                        case 22:
                            cursorSlot = (short) GameView.nextIndex(cursorSlot, 7, true);
                            break;

                        default:
                            break;

                        case 327799:
                            // Reply: netState 0 shows message 121 when pendingCount is positive
                            // and 120 otherwise; any other state shows the pending notice.
                            switch (manager.pendingCommand) {
                                default:
                                    manager.messagePanel.showError();
                                    break;

                                case 0:
                                    if (pendingCount > 0)
                                        manager.messagePanel.show(121, null, 1, 0);
                                    else
                                        manager.messagePanel.show(120, null, 1, 0);
                                    break;
                            }
                            break;
                    }
                }
                break;

            case 30:
                manager.mainPanel.script.drawQuestObjective(g);
                break;

            case 31:
                drawPlayerListPanel(g);
                break;

            case 32:
                manager.mainPanel.script.updateTalk(g);
                break;

            case 33:
                manager.mainPanel.script.drawQuestDetail(g);
                break;

            case 34:
                drawGuildForm(g);
                break;

            case 35:
            case 88:
                drawTradePanel(g);
                break;

            case 36:
                handleItemMenu(g);
                break;

            case 37:
                drawItemList(g);
                break;

            case 114:
                drawCraftPanel(g);
                break;

            case 38:
            case 79:
            case 80:
            case 81:
                drawSkillSlots(g);
                break;

            case 69:
                drawAutoCheckMenu(g, true);
                break;

            case 39:
                manager.mainPanel.script.drawQuestTask(g);
                break;

            case 40:
                handleMainMenu(g);
                break;

            case 41:
                drawRewardPopup(g);
                break;

            case 82:
                drawRewardList2(g);
                break;

            case 51:
                handleRewardInput(g);
                break;

            case 42:
                drawRewardList(g);
                break;

            case 43:
                drawSelectionMenu(g);
                break;

            case 45:
                drawActionMenu(g);
                break;

            case 46:
                drawTradeGrid(g);
                break;

            case 47:
                drawInlayPage(g);
                break;

            case 48:
                handleChatInput(g);
                break;

            case 49:
                manager.secondaryList.paintAt(g, 268435455, 268435455);
                // An overlay like scene 27's, but laid over form2's field 1; form.choice is reset
                // to 0 on every frame.
                manager.primaryList.action = 0;
                manager.primaryList.setHeightSpec(manager.secondaryList.findCell(1).sizeH);
                manager.primaryList.posY = manager.secondaryList.findCell(1).extraY + manager.secondaryList.posY + manager.secondaryList.scrollY;
                manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);

                manager.primaryList.notifyWithText(1, 12);
                manager.primaryList.notifyWithText(2, 3);
                // When friendTable has rows, the current selection's id is drawn as a player entry at
                // field 2's screen position, shifted 2 pixels right of form2's left edge plus the
                // field offset.
                if (friendTable.rowCount > 0) {
                    Widget field = manager.secondaryList.findCell(2);
                    int fieldY = field.extraY + manager.secondaryList.posY + manager.secondaryList.scrollY;
                    drawPlayerEntry(g, field.extraX + manager.secondaryList.posX + 2, fieldY, manager.primaryList.focusedCell.getCell().index);
                }
                switch (GameView.pressedKey) {
                    case 4:
                        requestHide();
                        break;

                    case 5:
                        // itemCount defaults to -1 and takes the selection id only when the
                        // friendTable has rows and a selection exists; scene 28 is queued
                        // either way.
                        friendIndex = -1;
                        if (friendTable.rowCount != 0 && manager.primaryList.focusedCell != null)
                            friendIndex = manager.primaryList.focusedCell.getCell().index;
                        manager.friendPanel.setPendingScene(28);
                        break;

                    default:
                        break;
                }
                break;

            case 50:
                drawEquipPage(g);
                break;

            case 52:
                drawStatsPanel(g);
                break;

            case 53:
                drawAmountPanel(g);
                break;

            case 54:
                drawTradePanel2(g);
                break;

            case 59:
                updateLoadingState();
                break;

            case 64:
                // Once detailMode is set, this scene draws the bag page and no longer reads the
                // option keys.
                if (detailMode) {
                    drawBagPage(g);
                    break;
                }
                drawOptionList(g);
                switch (GameView.pressedKey) {
                    default:
                        break;

                    case 5:
                    case 12:
                    case 23:
                        switch (buttonIndex) {
                            default:
                                break;

                            // Only option 0 sends the detail request.
                            case 0:
                                manager.sendPacketWithArg(GameSync.buildStorageRequest(), 318, -1);
                                break;
                        }
                        break;

                    case 327998:
                        switch (manager.pendingCommand) {
                            default:
                                manager.messagePanel.showError();
                                break;

                            case 0:
                                // A reply with netState 0 switches the scene to detail mode; other
                                // states show the pending notice.
                                detailMode = true;
                                break;
                        }
                        break;
                }
                break;

            case 67:
                // The pager is placed at y 33, with labels previous page, back and next page.
                manager.tertiaryList.posY = 33;
                manager.tertiaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
                manager.tertiaryList.notifyAction(1, "上一页");
                manager.tertiaryList.notifyAction(2, "返回");
                manager.tertiaryList.notifyAction(3, "下一页");
                switch (GameView.pressedKey) {
                    default:
                        break;

                    case 4:
                        requestHide();
                        break;

                    case 5:
                        // Left asks for the previous page only when listPage is above 0; right
                        // asks for the page after listPage.
                        if (listPage > 0) {
                            manager.sendPacketWithId(buildIntPairPacket(listPage - 1, 10), 0);
                        }
                        break;

                    case 23:
                        manager.sendPacketWithId(buildIntPairPacket(listPage + 1, 10), 0);
                        break;
                }
                break;

            case 70:
                drawMedicineList(g);
                break;

            case 71:
                drawUpgradePage(g, true);
                break;

            case 72:
                handleBuildMenu(g);
                break;

            case 73:
                handleDonateMenu(g);
                break;

            case 74: {
                // Shop grid: 8 columns of items from itemList, with the selected item's name,
                // price and description below, and key handling for buying.
                manager.drawScreenPanel(g, 40, 440);
                g.drawSprite(images.getEntry(103), 0, 104, 36);
                g.drawSprite(manager.buffSlotC.getOrLoad(9009, manager.fontLarge.getEntry(9)), 15, 99, 36);
                drawInventoryGrid(g, shopTable, 12, 108, 8, 4);
                int itemY = 40 + 266;
                // Index of the highlighted cell: with 8 columns, row 2, column 3 and baseIndex 16
                // give 35.
                int selectedIndex = shopRow * 8 + shopCol + shopOffset;

                boolean productCond;
                String itemName;
                // An index past the last row leaves the name empty and productCond false, so the
                // buy-any key is not shown.
                if (selectedIndex < shopTable.rowCount) {
                    short goodsId = shopTable.getShort((short) 2, selectedIndex);
                    byte level = shopTable.getByte((byte) 3, selectedIndex);
                    int price = Inventory.decodeField(shopTable.getLong(0L, selectedIndex), 0);
                    // a negative goods id marks an item of free choice
                    productCond = goodsId < 0;
                    // Free-choice items are set up at level 1 and others at their row's level.
                    // Piece.EMPTY is re-initialised here, and its tableIndex then picks the name
                    // from the item or the equipment name table.
                    byte pieceLevel = productCond ? (byte) 1 : level;
                    Piece.EMPTY.init(goodsId, pieceLevel, (byte) 0);
                    if (productCond) {
                        itemName = Inventory.itemNames[Piece.EMPTY.tableIndex];
                    } else {
                        itemName = Inventory.equipNames[Piece.EMPTY.tableIndex];
                    }

                    GameMain.drawOutlinedText(g, itemName, 10, itemY, 16767668, 2958362, 20);
                    GameMain.drawOutlinedText(g, price + "金币", 310, itemY, 16767668, 2958362, 24);
                } else {
                    itemName = "";
                    productCond = false;
                }

                itemY += 26;
                manager.drawFilledRect(g, 10, itemY, 300, 76, 16502951, 6965302);
                int textY = itemY + 2;
                // Descriptions for all pages share one list. Page p starts after the summed
                // configValues counts of pages 0 to p-1, so page 2 with counts 5 and 7 reads entry
                // selectedIndex+12. Pages above 5 show no description.
                switch (actionIndex) {
                    case 0:
                        if (selectedIndex < shopTable.rowCount) {
                            manager.battlePanel.drawWrappedTextLine(g, manager.shopDescriptions.get(selectedIndex), textY, 3);
                        }
                        break;

                    case 1:
                        if (selectedIndex < shopTable.rowCount) {
                            manager.battlePanel.drawWrappedTextLine(g, manager.shopDescriptions.get(selectedIndex + manager.configValues[0]), textY, 3);
                        }
                        break;

                    case 2:
                        if (selectedIndex < shopTable.rowCount) {
                            manager.battlePanel.drawWrappedTextLine(g, manager.shopDescriptions.get(selectedIndex + manager.configValues[0] + manager.configValues[1]), textY, 3);
                        }
                        break;

                    case 3:
                        if (selectedIndex < shopTable.rowCount) {
                            manager.battlePanel.drawWrappedTextLine(g, manager.shopDescriptions.get(selectedIndex + manager.configValues[0] + manager.configValues[1] + manager.configValues[2]), textY, 3);
                        }
                        break;

                    case 4:
                        if (selectedIndex < shopTable.rowCount) {
                            manager.battlePanel.drawWrappedTextLine(g, manager.shopDescriptions.get(selectedIndex + manager.configValues[0] + manager.configValues[1] + manager.configValues[2] + manager.configValues[3]), textY, 3);
                        }
                        break;

                    case 5:
                        if (selectedIndex < shopTable.rowCount) {
                            manager.battlePanel.drawWrappedTextLine(g, manager.shopDescriptions.get(selectedIndex + manager.configValues[0] + manager.configValues[1] + manager.configValues[2] + manager.configValues[3] + manager.configValues[4]), textY, 3);
                        }
                        break;

                    default:
                        break;
                }

                // The chat ticker scrolls across the full 320-pixel width at the top.
                manager.shopPanel.drawRecentMessages(g, 0);
                int key = GameView.pressedKey;
                int listIndex = shopRow * 8 + shopCol + shopOffset;
                // grid cells are hit regions starting at 25104
                if (shopOffset + key < shopTable.rowCount + 25104 && key >= 25104) {
                    int cell = key - 25104;
                    if (shopOffset + cell == listIndex)
                        GameView.pressedKey = 5;
                    else {
                        gridActive = false;
                        shopCol = cell % 8;
                        shopRow = (cell - shopCol) / 8;
                    }
                }
                // Soft keys are buy and back, plus buy-any only while the highlighted item is a
                // free-choice one.
                GameMain.drawLeftSoftKey("购买", 16751929, 0);

                if (productCond)
                    GameMain.drawCenterSoftKey("买任意", 16751929, 0);
                GameMain.drawRightSoftKey("返回", 16751929, 0);

                switch (GameView.pressedKey) {
                    case 4:
                        // Pages above 9 go back by hiding and queuing scene 76 on the active
                        // scene; other pages queue scene 90. craftState resets in both cases.
                        if (actionIndex > 9) {
                            requestHide();
                            manager.friendPanel.setPendingScene(76);
                        } else {
                            setPendingScene(90);
                        }

                        craftState = 0;

                        break;

                    case 9:
                    case 11:
                    case 13:
                    case 15:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                        // Every move key resets the description scroll.
                        manager.battlePanel.mOffsetY = 0;
                        break;

                    case 5:
                    case 12:
                        if (selectedIndex < shopTable.rowCount) {
                            // Confirm shows message 43 with the name and the decoded price joined
                            // by "|".
                            manager.messagePanel.show(43, itemName + "|" + Inventory.decodeField(shopTable.getLong(0L, selectedIndex), 0), 1, 1);
                        }
                        break;

                    case 23:
                        // The middle key acts only on free-choice items. It stores the grid index
                        // and the raw long from column 0 on the active scene, then queues scene 79
                        // for pages above 9 or scene 17 otherwise.
                        if (productCond) {
                            manager.friendPanel.shopSlot = selectedIndex;
                            manager.friendPanel.unitPrice = shopTable.getLong(0L, selectedIndex);

                            if (actionIndex > 9) {
                                manager.friendPanel.setPendingScene(79);
                            } else {
                                manager.friendPanel.setPendingScene(17);
                            }
                        }
                        break;

                    case 327722:
                        // Reply: netState 0 shows message 44, netState 21 shows message 40, and
                        // other states show the pending notice.
                        switch (manager.pendingCommand) {
                            case 0:
                                manager.messagePanel.show(44, null, 1, 0);
                                break;

                            case 21:
                                manager.messagePanel.show(40, null, 1, 0);
                                break;

                            default:
                                manager.messagePanel.showError();
                                break;
                        }

                        break;

                    case 196648:
                        // Key 196648 sends the skill packet through sendRequestFor, passing this
                        // scene and 75 along with the request.
                        manager.sendPacketToPanelAt(createOpenPacket(), 389, this, 75, 0);
                        break;

                    case 196651:
                    case 197109: {
                        int count2;
                        // The buy count is 1 for free-choice items; otherwise column 3 is read
                        // unsigned, so a stored byte of -1 counts as 255.
                        if (shopTable.getShort((short) 2, selectedIndex) < 0) {
                            count2 = 1;
                        } else {
                            count2 = shopTable.getUnsignedByte((byte) 3, selectedIndex);
                        }
                        manager.sendPacketWithArg(GameSync.buildPurchase(shopNpcId, shopTable.getShort((short) 2, selectedIndex), count2, false), 42, -1);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            case 75:
                setupRecoveryMenu(g);
                break;

            case 76:
                drawLoverPage(g);
                break;

            case 99:
                drawLoverPage(g);
                break;

            case 77:
                handleMainMenu2(g);
                break;

            case 78:
                drawGuildInfo(g);
                break;

            case 83:
                setupGuardMenu(g);
                break;

            case 84:
                setupWeddingOptions(g);
                break;

            case 108:
                drawCopyList(g);
                break;

            case 85:
                drawMasterTable(g);
                break;

            case 86:
                drawSellPage(g);
                break;

            case 87:
                drawTeacherList(g);
                break;

            case 90:
                handleTitleChoice(g);
                break;

            case 92:
                drawTreePanel(g);
                break;

            case 95:
                drawOptionList(g);
                switch (GameView.pressedKey) {
                    default:
                        break;

                    case 5:
                    case 12:
                    case 23:
                        // Confirm shows the message numbered buttonIndex+433, so option 2 gives
                        // message 435.
                        manager.messagePanel.show(buttonIndex + 433, null, 1, 1);
                        break;

                    case 197041:
                    case 197042:
                    case 197043:
                        // Any of the three keys 197041 to 197043 sends selectOption with the
                        // current buttonIndex.
                        manager.sendPacketWithArg(GameSync.buildOptionRequest(buttonIndex), 436, -1);
                        break;

                    case 328116:
                        // A reply with netState 0 shows confirm dialog 437; other states show the
                        // pending notice.
                        switch (manager.pendingCommand) {
                            default:
                                manager.messagePanel.showError();
                                break;

                            case 0:
                                manager.messagePanel.show(437, null, 1, 0);
                                break;
                        }
                        break;
                }
                break;

            case 96:
                handleBagMenu(g);
                break;

            case 97:
                handleRaceSelect(g);
                break;

            case 200:
                drawPetChatMenu(g);
                break;
            case 201:
            // Pet scenes 201, 210, 221 and 224 share one list view, and the cases below group
            // other pet ids in the same way.
            case 210:
            case 221:
            case 224:
                manager.chatPanel.drawSelectionScreen(g);
                break;
            case 226:
            case 208:
            case 203:
                manager.chatPanel.drawSkillTargetSelect(g);
                break;
            case 204:
                manager.chatPanel.updateSkillMenu(g);
                break;
            case 223:
            case 206:
                drawMedicineList(g);
                break;
            case 225:
            case 211:
                manager.chatPanel.drawItemTargetSelect(g);
                break;
            case 220:
                drawPetCommandMenu(g);
                break;
            case 222:
                manager.chatPanel.updateItemSelection(g);
                break;
            case 100:
                handleConfirmMenu(g);
                break;
            case 101:
                handleTurnMenu(g);
                break;

            case 106:
                drawRadialMenu();
                break;

            case 107:
                handleReincarnateConfirm(g);
                break;

            case 110:
                // The panel index comes from the active scene's resultValue, not from this
                // scene's.
                drawMainScreen(g, manager.friendPanel.slotItems);
                break;

            case 111:
                drawTargetPanel(g);
                break;

            case 112:
                drawSynthesis(g);
                break;

            case 115:
                drawMenuPage(g);
                break;

            case 116:
                handleSideMenu(g);
                break;

            case 117:
                handleSideSelect(g);
                break;
        }
    }
/*
 * Draws the pieces of a character and item management screen and turns key and touch presses into
 * server requests. Each method paints onto a Renderer through helpers on manager, and most share
 * the scratch Piece.EMPTY, which each one re-initialises just before drawing an icon. Cursor and
 * scroll fields (selectedRow/selectedCol with baseIndex2, gridRow/cellTotal with baseIndex)
 * persist between frames, so the same call that draws a grid also reads GameView.pressedKey and
 * moves the cursor for the next frame. drawMainScreen has a two-step flow: a confirm on a slot
 * stores the slot in apprenticeCount and sends a request chosen by buttonCode, and later codes
 * reuse that stored slot to build a packet or answer a prompt.
 */
/**
 * Relies on Scene members such as addButton, sceneId, isCurrent and requestHide, and on the shared
 * manager for drawing and networking.
 */


    /**
     * Fits every segment into the screen with a 10-bit fixed-point scale, centres it, and marks
     * the current position in red. The position comes from the "x,y" text of info cell 2 and is
     * multiplied by 16 to match the segment units.
     */
    public void drawPathWithMarker(Renderer renderer, int screenWidth, int screenHeight) {
        // current position is stored as "x,y"
        String text = manager.secondaryList.findCell(2).getText();
        // 44 is the character code of ','; if the text has no comma, indexOf returns -1 and
        // substring throws.
        int commaIndex = text.indexOf(44);
        int currentSubTableX = Integer.parseInt(text.substring(0, commaIndex));
        int currentSubTableY = Integer.parseInt(text.substring(commaIndex + 1));

        // The extremes start at opposite limits so the first segment sets both bounds; each
        // segment contributes both of its endpoints.
        int spanMinX = Integer.MAX_VALUE;
        int spanMinY = Integer.MAX_VALUE;
        int spanMaxX = -1;
        int spanMaxY = -1;

        for (int i = 0; i < pointCount; i++) {
            spanMinX = Math.min(pointCoords[(i << 2) + 0], Math.min(pointCoords[(i << 2) + 2], spanMinX));
            spanMinY = Math.min(pointCoords[(i << 2) + 1], Math.min(pointCoords[(i << 2) + 3], spanMinY));
            spanMaxX = Math.max(pointCoords[(i << 2) + 0], Math.max(pointCoords[(i << 2) + 2], spanMaxX));
            spanMaxY = Math.max(pointCoords[(i << 2) + 1], Math.max(pointCoords[(i << 2) + 3], spanMaxY));
        }
        int spanWidth = spanMaxX - spanMinX;
        int spanHeight = spanMaxY - spanMinY;

        // Scales carry 10 fractional bits. Example: screen 320x480 and span 640x320 give
        // 327680/640 = 512 and 491520/320 = 1536; the minimum, 512, fits the width exactly. The X
        // offset is 0 and the Y offset is (491520 - 163840) >> 1 = 163840, i.e. 160 pixels once
        // shifted down by 10.
        int scaledToScreenWidth = (screenWidth << 10) / (spanWidth);
        int scaledToScreenHeight = (screenHeight << 10) / (spanHeight);

        // pick the scale that keeps map fully visible
        int mapScaleFactor = Math.min(scaledToScreenWidth, scaledToScreenHeight);

        // offset so the map is centred on screen
        int pageOffsetX = ((screenWidth << 10) - mapScaleFactor * spanWidth) >> 1;
        int pageOffsetY = ((screenHeight << 10) - mapScaleFactor * spanHeight) >> 1;

        renderer.setColor(0x000000);
        for (int i = 0; i < pointCount; i++) {
            // Each endpoint is shifted by the span minimum, scaled, offset, and then brought back
            // to pixels with >> 10.
            renderer.drawLine(
                    (((pointCoords[(i << 2) + 0] - spanMinX) * mapScaleFactor + pageOffsetX) >> 10),
                    (((pointCoords[(i << 2) + 1] - spanMinY) * mapScaleFactor + pageOffsetY) >> 10),
                    (((pointCoords[(i << 2) + 2] - spanMinX) * mapScaleFactor + pageOffsetX) >> 10),
                    (((pointCoords[(i << 2) + 3] - spanMinY) * mapScaleFactor + pageOffsetY) >> 10)
            );
        }

        renderer.setColor(0xFF0000);
        // Same transform as the segments, after converting the grid position to segment units with
        // << 4.
        int stX = (pageOffsetX + ((((currentSubTableX << 4) - spanMinX) * mapScaleFactor))) >> 10;
        int stY = ((((currentSubTableY << 4) - spanMinY) * mapScaleFactor) + pageOffsetY) >> 10;
        // The X has 6-pixel arms and is drawn three times, shifted horizontally by -1, 0 and 1, to
        // make it three pixels thick.
        if (eventType == (20)) {
            for (int i = -1; i <= 1; i++) {
                renderer.drawLine(
                        (stX - 6) - i,
                        (stY - 6),
                        (stX + 6) - i,
                        (stY + 6)
                );
                renderer.drawLine(
                        (stX + 6) - i,
                        (stY - 6),
                        (stX - 6) - i,
                        (stY + 6)
                );
            }
        }
        // The plus has 9-pixel arms; each bar is repeated with a perpendicular offset of -1..1 for
        // a three-pixel thickness.
        if (eventType == (21)) {
            for (int i = -1; i <= 1; i++) {
                renderer.drawLine(
                        (stX - 9),
                        (stY - i),
                        (stX + 9),
                        (stY - i)
                );
                renderer.drawLine(
                        (stX - i),
                        (stY - 9),
                        (stX - i),
                        (stY + 9)
                );
            }
        }

    }

    /**
     * Draws a fixed label at x 10, the item's icon at x 70 and its name at x 90, all on row y.
     */
    public void drawObtainInfo(Renderer renderer, int itemId, int quality, int y) {
        Piece.EMPTY.setType(itemId, quality);
        renderer.setColor(0x813D10);
        renderer.drawString("\u83b7\u5f97", 10, 0 + y, (16) | (4));
        manager.drawItemIcon(renderer, 70, y, Piece.EMPTY);
        // The name comes from itemNames when the piece reports a negative index, otherwise from
        // equipNames, both at tableIndex.
        renderer.drawString((Piece.EMPTY.isNegativeIndex() ? Inventory.itemNames[Piece.EMPTY.tableIndex] : Inventory.equipNames[Piece.EMPTY.tableIndex]), (70 + 20), 0 + y, (16) | (4));
    }

    /**
     * Draws nothing for a negative skillIndex; otherwise it builds the piece from qualityLevel and
     * skillLevel and draws the label, the sized icon at x 90 and the plain icon at x 70.
     */
    public void drawObtainDetail(Renderer renderer, int skillIndex, int qualityLevel, int skillLevel, int y) {
        if (skillIndex < 0) {
        } else {
            renderer.setColor(0x813D10);
            Piece.EMPTY.init(qualityLevel, (byte) skillLevel, (byte) 0);
            renderer.setColor(0x813D10);
            renderer.drawString("\u83b7\u5f97", (10), (0) + y, (16) | (4));
            manager.drawItemName(renderer, (70 + 20), (0) + y, Piece.EMPTY, (16) | (4));
            manager.drawItemIcon(renderer, (70), y, Piece.EMPTY);

        }
    }

    /**
     * Draws the frame sprite and two 56-pixel bars at y + 2 and y + 14, each with an optional
     * "current / max" readout, plus an optional level bar at y + 26. The current/max pairs are
     * (currExp, currVal) and (maxExp, maxVal).
     */
    public void drawStatRows(Renderer renderer, int x, int y, int currVal, int maxVal, int currExp, int maxExp, boolean showExp, boolean showLevel) {
        renderer.drawSprite(images.getEntry(102), (x), (y), (16) | (4));
        manager.drawBarFill(renderer, (x) + (2 + 15), (y) + (2), 56, (5), currExp, currVal, (0));
        if (showExp) {
            // The first number is drawn just left of x + 42 and the second just right of it, with
            // a 5x7 glyph from offset 70 of the same digit strip between them.
            GameMain.drawDigits(renderer, images.getEntry(49), ((x + 17) + 28 - 3), ((y + 2 - 2)), currVal, 0, false, 3 * 8, (5), (7));
            GameView.drawRegion(images.getEntry(49), ((x + 17) + 28 - 2), ((y + 2 - 2)), 0, 10 * 7, 5, 7);
            GameMain.drawDigits(renderer, images.getEntry(49), ((x + 17) + 28 + 3), ((y + 2 - 2)), currExp, 0, false, 2 * 10, (5), (7));
        }
        manager.drawBarFill(renderer, (x) + (2 + 15), (y) + (12 + 2), 56, (5), maxExp, maxVal, (0));
        if (showExp) {
            GameMain.drawDigits(renderer, images.getEntry(49), ((x + 17) + 28 - 3), ((y + 12 + 2 - 2)), maxVal, 0, false, 3 * 8, (5), (7));
            GameView.drawRegion(images.getEntry(49), ((x + 17) + 28 - 2), ((y + 12 + 2 - 2)), 0, 10 * 7, 5, 7);
            GameMain.drawDigits(renderer, images.getEntry(49), ((x + 17) + 28 + 3), ((y + 12 + 2 - 2)), maxExp, 0, false, 2 * 10, (5), (7));
        }

        if (showLevel) {
            // The level bar reads the avatar's level and experience rather than the arguments: its
            // maximum is the threshold for that level, and at level 50 the current value passed is 0.
            manager.drawBarFill(renderer, (x) + (2 + 15), (y) + (24 + 2), 56, (4), GameMain.levelExpTable[manager.mainPanel.playerPet.level], (manager.mainPanel.playerPet.level == 50 ? 0 : manager.worldPanel.flagsValue), (0));
        }
    }

    public void drawSkillInfo(Renderer renderer, int race, int classId, int gender, int evilValue, int playerLevel, String name, int x, int y, boolean showLevel, boolean showName) {
        String raceName = getRaceName(race);
        // The class name lookup also depends on whether the race index is small, so the same
        // classId value can give different names.
        String className = getClassName(classId, isSmallIndex(race));
        String genderName = getGenderName(gender);
        GameMain.drawOutlinedText(renderer, (showName ? (name + " " + genderName) : (genderName)), (x), (y), 16767668, 2958362, (16) | (4));
        y += 24;
        GameMain.drawOutlinedText(renderer, (raceName + className + (showLevel ? (playerLevel + "\u7ea7") : (""))), (x), (y), 16767668, 2958362, (16) | (4));

        y += 24;
        if (isCurrent() && evilValue != 0) {
            GameMain.drawOutlinedText(renderer, (("\u7f6a\u6076\u503c:" + evilValue)), (x), (y), 16767668, 2958362, (16) | (4));
        }
    }

    /**
     * Registers five 32-pixel buttons at a 36-pixel pitch (codes 8, 10, 14, 16, 17), then draws a
     * bordered cell for each of slots 0..4.
     */
    public void drawSlotRow(Renderer renderer, int x, int y, boolean forPlayer) {
        addButton(8, (x) + 0, (y), (32), (32));
        addButton(10, (x) + 36, (y), (32), (32));
        addButton(14, (x) + 72, (y), (32), (32));
        addButton(16, (x) + 108, (y), (32), (32));
        addButton(17, (x) + 144, (y), (32), (32));
        for (int i = 0; i < 6; i++) {
            if ((i) == 5) {
                continue;
            }
            int packedSkillVal = 0;
            if ((i) < 5) {
                packedSkillVal = getSavedHotkey(i, forPlayer);
            }
            int nx = x + i * (32 + 4);
            renderer.setColor(0xa77a4f);
            renderer.fillRect((nx) + (1), y + (1), (32) + (2), (32) + (2));
            renderer.setColor(0x000000);
            renderer.fillRect((nx) + (2), y + (2), (32), (32));


            if ((i) < 5) {
                if (packedSkillVal != 0) {
                    // Negative values are item types drawn as icons. Positive values index the
                    // skill table, whose column-5 byte packs the icon sheet in the high nibble and
                    // the 16-pixel column in the low nibble; e.g. 0x23 uses entry 48 at source x
                    // 48.
                    if (packedSkillVal < 0) {
                        Piece.EMPTY.setType((packedSkillVal), 1);
                        manager.drawItemIcon(renderer, nx + (7 + 2) + (0), y + (7 + 2) + (0), Piece.EMPTY);
                    } else {
                        byte elt = GameMain.skillTable.getByte((byte) 5, (packedSkillVal));
                        int j = elt >> 4, k = elt & 15;

                        GameView.drawRegion(manager.fontTiny.getEntry(j + (46)), nx + (7 + 2) + (0), y + (7 + 2) + (0), k << 4, 0, (16), (16));
                    }
                }
                // Slot index 4 and above maps one step higher, so slot 4 uses label 5 at source x
                // 20; label 6 is 5 pixels wide and the others are 4.
                int v = (i) >= 4 ? (i) + 1 : (i);
                if ((i) == 6) {
                    v = 4;
                }
                GameView.drawRegion(images.getEntry(30), nx + (2) + (7), y + (2) + (7), v << 2, 0, v == 6 ? 5 : 4, 6);
            } else if ((i) == 5) {
                renderer.drawSprite(images.getEntry(28), (nx + (2 + 7)), (y + (7 + 2) + (0)), (16) | (4));
            }
        }
    }

    /**
     * Draws without fighter stats: withStats is false and every stat is Integer.MAX_VALUE.
     */
    public void drawItemList(Renderer renderer, int y, RecordTable itemTab, int index, boolean forPlayer) {
        drawItemListFull(renderer, y, itemTab, index, forPlayer, false, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Current energy and displayed HP are compared against the costs, with maxEnergy and maxHp as
     * the bases for percent costs.
     */
    public void drawItemListWithStats(Renderer renderer, int y, RecordTable itemTab, int index, boolean forPlayer, Fighter fighter) {
        drawItemListFull(renderer, y, itemTab, index, forPlayer, true, fighter.energy, fighter.displayHp, fighter.maxEnergy, fighter.maxHp);
    }

    /**
     * Fills list widget layout 37 with a skill's name, level, progress, costs and description,
     * then paints it at y. The cells are rewritten only when the key built from the two flags and
     * the table index differs from lastKey.
     */
    public void drawItemListFull(Renderer renderer, int y, RecordTable itemTab, int index, boolean forPlayer, boolean withStats, int energy, int hp, int maxEnergy, int maxHp) {
        // The widget is recreated whenever it is missing or holds another layout, so another panel
        // using listWidget forces a rebuild here.
        if ((manager.primaryList) == null || ((manager.primaryList.activeIndex)) != 37) {
            (manager.primaryList) = new ListWidget(this, manager);
            (manager.primaryList).openWithLabel(manager.extraArchive, 37, ",124,119,117");
        }
        short tableIdx = itemTab.getShort((short) 0, index);
        int flg = (forPlayer ? 1 : 0);
        flg += (withStats ? 2 : 0);
        // Packs forPlayer in bit 0, withStats in bit 1 and tableIdx from bit 4; e.g. forPlayer true, withStats false
        // and tableIdx 3 give 1 + 48 = 49.
        flg += (tableIdx << 4);
        if (flg != lastKey) {

            (manager.primaryList).findCell(7).writeAll(97, 1);
            (manager.primaryList).findCell(5).writeAll(97, 1);
            (manager.primaryList).findCell(6).writeAll(97, 1);
            (manager.primaryList).findCell(4).writeAll(97, 1);
            // Sets attribute 97 to 1 on cells 4..7 as the default for every rebuild; the threshold
            // check below switches it to 0 only on the cells it fills.
            byte lvl = itemTab.getByte((byte) 2, index);
            String str = "";
            // Progress is shown only while lvl does not exceed this skill's column-1 value in the
            // skill table.
            if (lvl <= GameMain.skillTable.getByte((byte) 1, tableIdx)) {
                // The high byte holds a level and the low 24 bits a count. Curve entries from lvl
                // up to that level are added, so (4 << 24) | 100 at lvl 2 becomes 100 +
                // curveTableW[2] + curveTableW[3].
                int i = itemTab.getIntValue(1, index);
                int packedLvl = i >> 24;
                i &= 0xffffff;
                for (int j = (lvl); j < packedLvl; j++) {
                    i += GameMain.tableB[j];
                }
                String packedItemIdStr = "(" + i + "/" + GameMain.tableB[lvl] + ")";
                str = packedItemIdStr;
                // Bonus cells are revealed only in scene 25, with forPlayer set, once the accumulated
                // value reaches the curve entry for lvl.
                if ((forPlayer) && (sceneId) == 25) {
                    if ((i) >= GameMain.tableB[lvl]) {
                        (manager.primaryList).findCell(7).writeAll(97, 0);
                        (manager.primaryList).findCell(6).writeAll(97, 0);
                        (manager.primaryList).findCell(6).writeAll(180, bonusHighLevels[lvl + 1]);
                        if (bonusLowLevels[lvl + 1] > 0) {
                            (manager.primaryList).findCell(4).writeAll(97, 0);
                            (manager.primaryList).findCell(5).writeAll(97, 0);
                            (manager.primaryList).findCell(4).writeAll(180, bonusLowLevels[lvl + 1]);
                        }
                    }
                }
            }
            Widget widget2Display = manager.primaryList.findCell(2);
            String temp;
            // Bits 12..14 of column 0 (mask 28672) at 5 or more mark the skill as passive, which
            // gets a fixed label instead of costs.
            if ((((GameMain.skillTable.getShort((short) 0, tableIdx)) & 28672)) >= (20480)) {
                temp = "\u88ab\u52a8\u6280\u80fd";
            } else {
                // Both cost arrays are indexed at skillNameOffsets[tableIdx] + lvl - 1, so lvl
                // must be at least 1.
                short energyCost = GameMain.skillEffectTypes[GameMain.skillNameOffsets[tableIdx] + (lvl) - 1];
                short hpCost = GameMain.skillEffectValues[GameMain.skillNameOffsets[tableIdx] + (lvl) - 1];
                byte skillTypeStat = GameMain.skillTable.getByte((byte) 2, (tableIdx));
                // Each cost is omitted when it is not positive; a column-2 value of 1 marks both
                // costs as percentages.
                temp = ((energyCost > 0) ? energyCost + "" + (skillTypeStat == 1 ? "%\u6cd5\u529b" : "\u6cd5\u529b") : "") + ((hpCost > 0) ? hpCost + "" + (skillTypeStat == 1 ? "%\u4f53\u529b" : "\u4f53\u529b") : "");
                if (skillTypeStat == 1) {
                    // Percent costs compare against a share of the maximum: energyCost 10 with maxEnergy 500 needs
                    // energy of at least 50. Green means affordable, grey means not.
                    widget2Display.writeAll(148, (energy >= (energyCost * maxEnergy) / (100) && hp >= (hpCost * maxHp) / (100) ? 65280 : 0x808080));
                } else {
                    widget2Display.writeAll(148, ((energy >= energyCost && hp >= hpCost ? 0x813D10 : 0x808080)));
                }
            }

            (manager.primaryList).findCell(0).setText(GameMain.skillNames[tableIdx]);
            (manager.primaryList).findCell(1).setText("(\u7b49\u7ea7" + (lvl) + ")");
            widget2Display.setText(temp);
            (manager.primaryList).findCell(3).setText(str);
            (manager.primaryList).findCell(8).setText(GameMain.skillText(tableIdx, (lvl)));

        }

        (manager.primaryList).posY = (y);
        (manager.primaryList).paintAt(renderer, ((268435455)), ((268435455)));



    }

    /**
     * Passes pet fields positionally, so this method's y and rowCount end up in drawSkillInfo's x
     * and y slots.
     */
    public void drawSkillDetail(Renderer renderer, Pet pet, int y, int rowCount, boolean showLevel, boolean showName) {
        drawSkillInfo(renderer, pet.tier, pet.stance, pet.subType, pet.rankBonus, pet.level, pet.name, y, rowCount, showLevel, showName);

    }

    /**
     * Draws a framed grid of 32-pixel cells at a 36-pixel pitch, starting at item baseIndex, plus
     * scroll arrows and a progress bar. It moves the highlight or scrolls by one row from the
     * pressed key. pages counts item rows rounded up, e.g. 25 items over 8 columns gives 4.
     */
    public void drawInventoryGrid(Renderer renderer, RecordTable itemTab, int x, int y, int columns, int rows) {
        int sidePadding = 4;
        int itemWidth = 32;
        int itemHeight = 32;
        int gap = ((itemWidth + 4) - itemWidth);
        int w = columns * (itemWidth + gap) + sidePadding * 2;
        int h = rows * (itemHeight + gap) + 10;
        manager.drawDefaultFrame(renderer, x, y, w, h);
        int startX = x + sidePadding;
        int startY = y + 5;
        int total = itemTab.rowCount;
        int pages = total / columns + (0 < total % columns ? 1 : 0);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                int index = i * columns + j + shopOffset;
                int nx = startX + j * (itemWidth + gap);
                int ny = startY + i * (itemHeight + gap);
                renderer.setColor(0xa77a4f);
                renderer.fillRect(nx, ny, itemWidth, itemHeight);
                renderer.setColor(0x000000);
                renderer.fillRect((nx) + (1), (ny) + (1), ((itemWidth) - 2), ((itemHeight) - 2));
                // Cells past the last item are drawn empty and get no button.
                if (index >= total) {
                    continue;
                }
                // Button codes are relative to the visible window, so code 25104 is always the
                // top-left visible cell.
                addButton(index + 25104 - shopOffset, nx, ny, itemWidth, itemHeight);
                short itemIndex = shopTable.getShort((short) 2, index);
                byte qualityLevel = shopTable.getByte((byte) 3, index);
                // Non-negative item indices are always drawn at quality 1, ignoring the stored
                // quality.
                qualityLevel = (byte) ((itemIndex >= 0) ? 1 : qualityLevel);

                Piece.EMPTY.init((itemIndex), (qualityLevel), (byte) 0);
                manager.drawItemIcon(renderer, nx + (7), ny + (7), Piece.EMPTY);
            }
        }
        // The highlight is placed from gridRow and cellTotal, and index is the absolute item under
        // it, used for the progress bar position.
        int nx = startX + shopCol * (itemWidth + gap);
        int ny = startY + shopRow * (itemHeight + gap);
        int index = shopRow * columns + shopOffset + shopCol;
        if (!gridActive) {
            manager.drawGreenFrame(renderer, nx, ny, 32, 32);
        }
        int selectedIndex = Math.min(pages, rows) * columns;
        selectedIndex = Math.min(selectedIndex, total - shopOffset);
        // The scroll bar appears only when there are more items than visible cells.
        if (total > rows * columns) {
            manager.drawProgressBar(renderer, index, total, x + w - sidePadding - 2, startY, 4, Math.min(pages, rows) * (itemHeight + gap));
        }

        manager.drawArrowButton(renderer, 310, startY - itemHeight / 3, itemWidth / 3, 2);
        manager.drawArrowButton(renderer, 310, startY + Math.min(pages, rows) * (itemHeight + gap) + itemHeight / 3, itemWidth / 3, 8);

        // Tap targets above and below the grid use codes 19 and 20, which the key switch treats
        // like up and down.
        addButton(19, 320 - itemWidth, startY - itemHeight, itemWidth, itemHeight);
        addButton(20, 320 - itemWidth, startY + Math.min(pages, rows) * (itemHeight + gap), itemWidth, itemHeight);

        if (!gridActive) {
            switch (((GameView.pressedKey))) {
                case 11:
                case 21:
                    shopCol = GameView.prevIndex(shopCol, columns, false);
                    break;
                case 13:
                case 22:
                    shopCol = GameView.nextIndex(shopCol, columns, false);
                    break;
                case 9:
                case 19:
                    // Moving up from the top row scrolls back one row instead, never below 0.
                    if (shopRow == 0) {
                        if (shopOffset > 0) {
                            shopOffset -= columns;
                        }
                        if (shopOffset <= 0) {
                            shopOffset = 0;
                        }
                    } else {
                        shopRow = GameView.prevIndex(shopRow, rows, false);
                    }
                    break;
                case 15:
                case 20:
                    // Moving down from the bottom row scrolls one row while more rows remain;
                    // otherwise, in scene 35, focus passes to the bag and the key is replaced so
                    // nothing else acts on it.
                    if (shopRow >= rows - 1) {
                        if (shopOffset + columns * rows < pages * columns) {
                            shopOffset += columns;
                        } else {
                            if ((sceneId) == 35) {
                                gridActive = true;
                                GameView.pressedKey = (268435455);
                            }
                        }
                    } else {
                        shopRow = GameView.nextIndex(shopRow, rows, false);
                    }
                    // If the new position lies past the last item, the column resets to 0.
                    if (shopOffset + shopRow * columns + shopCol >= total) {
                        shopCol = 0;
                    }

                    break;
            }

        }
    }

    /**
     * Draws the board background, an optional header (omitted in scene 88), ten slot frames and
     * then their sprites, and finally the member slot. Slot x and y come from getSlotX and
     * getSlotY.
     */
    void drawBoardFrame(Renderer renderer, int layoutWidth, boolean showHeader) {
        manager.drawScreenPanel(renderer, 10, 470);
        manager.drawFilledRect(renderer, 10, 35, 158, 178, 16502951, 6965302);

        renderer.drawSprite(manager.extraArchive.getEntry(0), 89, 124, (1) | (2));

        if ((sceneId) != 88) {
            renderer.drawSprite(images.getEntry(14), 30, 2, (16) | (4));
        }

        for (int i = 0; i < 10; i++) {
            int nx = getSlotX(i);
            int ny = getSlotY(i);
            manager.drawSlotBox(renderer, nx, ny);
        }

        // A second pass draws the sprites after all frames, so sprites always sit on top of the
        // frames.
        for (int i = 0; i < 10; i++) {
            int nx = getSlotX(i);
            int ny = getSlotY(i);
            addButton((i + 30736), nx, ny, 32, 32);
        }
        drawMemberSlot(renderer, layoutWidth, 124 - 50 + 15, 124 + 15, showHeader);

    }

    /**
     * Draws text as-is when it fits; otherwise it clips to the box and slides the text according
     * to the frame counter. For anchor 17 the clip's left edge is moved half a box to the left of
     * x.
     */
    public void drawScrollingText(Renderer renderer, String str, int frameCounter, int spaceChars, int x, int y, int boxWidth, int color, int anchorFlags) {
        int textW = GameView.font.measureText(str);

        int scy = ((anchorFlags == 17)) ? (x - (boxWidth >> 1)) : x;

        renderer.setColor(color);
        if (textW <= boxWidth) {
            renderer.drawString(str, x, y, anchorFlags);
            return;
        }
        renderer.clipRect(scy, y, boxWidth, 24);
        // Example: a 200-pixel text in a 100-pixel box with spaceChars 10 gives renderLen 10 and a
        // 30-frame cycle. Frame 0 yields position -20, frame 15 yields 10, and frame 25 holds at
        // 20.
        int renderLen = (textW - boxWidth) / spaceChars;
        if (renderLen < 0) {
            renderLen = 0;
        }
        int delay = 10;
        int totalSpacing = renderLen + delay * 2;
        int position = (int) (frameCounter % totalSpacing) - delay;
        if (position <= renderLen) {
            position *= 2;
        } else {
            position = renderLen * 2;
        }
        String pstr = str + (position);
        renderer.drawString(str, x - position, y, anchorFlags);
        // Clipping is reset to the full 320x480 area so later drawing is not confined to the box.
        renderer.clipRect(0, 0, 320, 480);
    }

    /**
     * Draws the main inventory screen with an 8-column grid and a preview of the selected entry.
     * Touches and keys move the cursor or confirm; a confirm sends the request picked by
     * buttonCode, and later response codes finish or cancel it.
     */
    public void drawMainScreen(Renderer renderer, Inventory inventory) {
        manager.drawScreenPanel(renderer, 0, 480);
        manager.drawNumberPair(manager.worldPanel.scoreA, manager.worldPanel.pageLimit, 320, 0, 2, false);
        renderer.drawSprite(images.getEntry(1), 320 >> 1, 4 << 2, (16) | (1));
        renderer.drawSprite(images.getEntry(104), (65) << 1, (5) << 2, (16) | (8));
        GameView.drawImageAnchored(images.getEntry(104), 320 - ((65) << 1), (5) << 2, (16) | (4));

        updateCursor(renderer, inventory, 6 << 1, (6 + 32), 8, 3, 10);

        // Touch codes start at 24592. Tapping the already-selected cell becomes a confirm (key 5);
        // any other cell just moves the cursor, e.g. n 10 gives column 2, row 1.
        if (GameView.pressedKey + (gridOffset) < 24592 + (inventory.size) && GameView.pressedKey >= 24592) {
            int n = GameView.pressedKey - 24592;
            if (n == (gridRow) * 8 + (gridCol)) {
                GameView.pressedKey = ((5));
            } else {
                (gridCol) = n % 8;
                (gridRow) = (n - (gridCol)) / 8;
            }

        }

        // The preview is drawn only for an index within the inventory whose slot is not the zero
        // index.
        int n = ((gridRow) * 8 + (gridCol)) + ((gridOffset));
        if ((n >= 0) && (n < inventory.size)) {
            short itemId = inventory.codec.getShort((short) 0, n);
            if (!manager.worldPanel.bagB.slots[itemId].isZeroIndex()) {
                manager.drawItemIcon(renderer, 0, (176), manager.worldPanel.bagB.slots[itemId]);
            }
        }

        switch ((((GameView.pressedKey)))) {
            case 4: {
                requestHide();
                // Hides the screen; when confirmPending is set, scene 77 is also queued.
                if (fromMainMenu) {
                    fromMainMenu = false;
                    setPendingScene(77);
                }
                break;
            }
            case 5:
            case 12:
            case 23: {
                // Confirm keys store the slot and send the request for buttonCode. The icon looked
                // up from iconIds and tierRanks supplies the name used in the messages.
                if ((n >= 0) && (n < inventory.size)) {
                    (apprenticeCount) = inventory.codec.getShort((short) 0, n);
                    if (!(manager.worldPanel.bagB.slots[(apprenticeCount)].isZeroIndex())) {
                        short skillIndex = (manager.worldPanel.bagB.slots[(apprenticeCount)]).tableIndex;
                        String itemName = Inventory.equipNames[skillIndex];
                        byte skillTpl = Inventory.tradeable[skillIndex];
                        int kind = (manager.worldPanel.bagB.slots[(apprenticeCount)]).getKind();
                        selectedLevel = (manager.worldPanel.bagB.slots[(apprenticeCount)]).getLevel();
                        int iconIndex = skillTpl / 10;
                        Piece.EMPTY.setType(iconIds[iconIndex], tierRanks[kind]);
                        String tiplevelName = Inventory.itemNames[Piece.EMPTY.tableIndex];
                        switch ((((buttonCode)))) {
                            case 27: {
                                // Fee grows with the square of the template value: skillTpl 3
                                // gives 3 * 24 + 50 = 122.
                                int fee = skillTpl * (skillTpl * 8) + (50);
                                manager.messagePanel.show(521, itemName + "|" + fee, 1, 1);
                                break;
                            }
                            case 29: {
                                // Fee scales with level and the square of the template value:
                                // skillTpl 3 at level 2 gives 18 + 100 = 118. The last field sent,
                                // (level + 1) * 5, is the same amount later sent by 328212 in mode
                                // 1.
                                int fee = skillTpl * (selectedLevel * skillTpl) + (100);
                                if (selectedLevel == 9) {
                                    manager.messagePanel.show(575, null, 1, 0);
                                } else {
                                    manager.messagePanel.show(531, itemName + "|" + fee + "|" + (tiplevelName + "X" + (selectedLevel + 1)) + "|" + ((statPercents[selectedLevel] & 255)) + "%|"
                                            + ((statPercents[selectedLevel] >> 8 & 255)) + "%|" + ((selectedLevel + 1) * (1 + 4)), 1, 1);
                                }
                                break;
                            }
                            case 30:
                                // Uses the packed field of Piece.EMPTY as set by the setType call
                                // above, so that call must come first.
                                selectedInfo = (tiplevelName + "X" + ((int) Piece.EMPTY.packed));
                                manager.messagePanel.show(528, itemName + "|" + selectedInfo, (1), (1));
                                break;

                            case 28:
                                // The piece is synthesized anew as the forge stone's craft does: the
                                // stone picker (114), then drawSynthesis asks (539) and sends 16799.
                                Piece.SOLID.setType(manager.worldPanel.bagB.slots[(apprenticeCount)].index, 0);
                                itemIndex = apprenticeCount;
                                setPendingScene(114);
                                break;

                            case 31: {
                                // A positive mask sends 524 and expects a reply; otherwise 559 is
                                // sent with the last argument 0.
                                boolean skillFightRemaining = manager.worldPanel.bagB.slots[(apprenticeCount)].mask > 0;
                                if (skillFightRemaining) {
                                    manager.messagePanel.show(524, itemName, (1), (1));
                                } else {
                                    manager.messagePanel.show(559, itemName, (1), (0));

                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            break;

            // These codes build a packet for the slot stored at the last confirm.
            case 197129: {
                manager.sendPacketWithArg(GameSync.buildIdentifyRequest((apprenticeCount)), (522), (-1));
                break;
            }
            case 197132: {
                manager.sendPacketWithArg(GameSync.buildInlayRequest(apprenticeCount, -1), (525), (-1));
                break;
            }
            case 197136: {
                manager.sendPacketWithArg(GameSync.buildDismantleRequest(apprenticeCount), (529), (-1));
                break;
            }
            case 197139: {
                manager.sendPacketWithArg(GameSync.buildEnhanceRequest(apprenticeCount), (532), (-1));
                break;
            }
            // In the 3282xx responses, pendingAction 0 sends the follow-up request and any other
            // value cancels the pending server exchange.
            case 328202:
                switch ((manager.pendingCommand)) {
                    case 0:
                        manager.messagePanel.show(523, null, (1), (0));
                        break;

                    default:
                        manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328205:
                switch ((manager.pendingCommand)) {
                    case 0: {
                        // Player mode 0 sends 527; any other mode sends 526.
                        if (manager.worldPanel.inlayMode == 0) {
                            manager.messagePanel.show(527, null, (1), (0));
                        } else {
                            manager.messagePanel.show(526, null, (1), (0));
                        }
                        break;
                    }
                    default:
                        manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328209:
                switch ((manager.pendingCommand)) {
                    case 0:
                        manager.messagePanel.show(530, selectedInfo, (1), (0));
                        break;
                    default:
                        manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328212:
                switch ((manager.pendingCommand)) {
                    case 0:
                        switch ((manager.worldPanel.inlayMode)) {
                            case 0:
                                manager.messagePanel.show(534, null, (1), (0));
                                break;
                            case 1:
                                // Sends (selectedLevel + 1) * 5, so level 2 sends 15; modes other
                                // than 0..2 send nothing.
                                manager.messagePanel.show(533, "" + ((selectedLevel + 1) * 5), (1), (0));
                                break;
                            case 2:
                                manager.messagePanel.show(535, null, (1), (0));
                                break;
                        }
                        break;
                    default:
                        manager.messagePanel.dismiss();
                        break;
                }
                break;
        }

        // The action label shown follows buttonCode; codes outside 27..31 show none.
        switch ((((buttonCode)))) {
            case 27:
                GameMain.drawLeftSoftKey("\u9274\u5b9a", 0xff9d39, 0);
                break;

            case 28:
                GameMain.drawLeftSoftKey("\u5408\u6210", 0xff9d39, 0);
                break;


            case 29:
                GameMain.drawLeftSoftKey("\u5f3a\u5316", 0xff9d39, 0);
                break;

            case 30:
                GameMain.drawLeftSoftKey("\u5206\u89e3", 0xff9d39, 0);
                break;

            case 31:
                GameMain.drawLeftSoftKey("\u6253\u5b54", 0xff9d39, 0);
                break;
        }


        // The back button is drawn on every frame regardless of buttonCode.
        GameMain.drawRightSoftKey("\u8fd4\u56de", 0xff9d39, 0);
    }
/*
 * Draws and steers the scrollable item grids of a character screen (bag and storage), and also
 * dispatches menu commands and applies guild rank replies. drawPanel draws the screen and calls
 * updateCursor for the bag grid and, when storage is shown, again in mode 2 for the storage grid.
 * updateCursor draws through drawItemGrid, then applies one GameView.keyCode press and writes the
 * moved cursor back. Three cursor sets live in fields: baseIndex2/selectedRow/selectedCol for most
 * modes, otherOffset/otherRow/otherCol for mode 2, and baseIndex/gridRow/cellTotal for modes 12
 * and 13. inBag decides which grid currently owns input. onButton sends commands to the server or
 * opens scenes and dialogs, and handleReply updates guildPanel and memberList.
 */


	/**
	 * A cursor is kept as base (first visible slot, moved in steps of columns), row and col, and
	 * its absolute slot is row*columns+base+col. For example, with 8 columns, base 16, row 1 and
	 * col 3 the slot is 27. Each call draws first and then moves, so a key press shows on the next
	 * frame.
	 */
	public void updateCursor(Renderer renderer, Inventory inv, int originX, int originY, int columns, int rows, int mode) {
		int base = 0;
		int col = 0;
		int row = 0;
		switch (mode) {
		case 0:
		case 1:
		case 3:
		default:
			base = gridOffset;
			col = gridCol;
			row = gridRow;
			break;
		case 2:
			base = otherOffset;
			col = otherCol;
			row = otherRow;
			break;
		case 12:
		case 13:
			base = shopOffset;
			col = shopCol;
			row = shopRow;
		}
		this.drawItemGrid(renderer, inv, originX, originY, columns, rows, base, col, row, mode);
		int cursorSlot = row * columns + base + col;
		int cursorAreaW = 320 - originX * 2;
		int cursorAreaX = 10;
		// Places the detail area just below the grid frame: the frame is rows*36+10 tall and 20
		// more is added. With originY 38 and 3 rows this gives 38+108+30 = 176, which is the same
		// detailY that drawPanel uses.
		int cursorAreaY = originY + (rows * 36 + 20 + 10);
		if (cursorSlot < inv.size && !inv.slots[cursorSlot].isZeroIndex()) {
			if (mode == 9) {
				this.drawItemSlot(renderer, inv.slots[cursorSlot], cursorAreaX, cursorAreaY, cursorAreaW, 0L);
			}
		}
		// Modes 0, 10 and 14 move only while inBag is set, and mode 2 only while it is clear, so
		// the bag and storage grids never both react to one key. Mode 1 is handled on its own and
		// writes its fields directly.
		switch (mode) {
		case 0:
		case 10:
		case 14:
			if (!this.gridActive)
				return;
			break;
		case 1:
			int itemCount = inv.size;
			// Ceiling division. For example, 19 items in 8 columns give 2+1 = 3 rows and 24 slots.
			int totalRows = itemCount / columns + (itemCount % columns > 0 ? 1 : 0);
			int totalSlots = totalRows * columns;
			int current = this.gridRow * columns + this.gridCol + this.gridOffset;
			switch (GameView.pressedKey) {
			case 9:
			case 19:
				// actionIndex 0 means focus is in the grid, and 1 or 2 means one of the rows below
				// it. Up steps focus back toward the grid; only at 0 does it move or scroll the
				// grid.
				if (this.actionIndex == 0) {
					if (this.gridRow == 0) {
						if (this.gridOffset > 0)
							this.gridOffset -= columns;
						if (this.gridOffset < 0)
							this.gridOffset = 0;
						return;
					}

					this.gridRow = GameView.prevIndex(this.gridRow, rows, false);
					return;
				}

				--this.actionIndex;
				return;
			case 11:
			case 21:
				if (this.actionIndex == 0)
					this.gridCol = GameView.prevIndex(this.gridCol, columns, false);
				return;
			case 13:
			case 22:
				if (this.actionIndex == 0)
					if (current < itemCount - 1)
						this.gridCol = GameView.nextIndex(this.gridCol, columns, false);
				return;
			case 15:
			case 20:
				if (this.actionIndex == 0) {
					// On the last visible row, Down scrolls one row if a later row exists, and
					// otherwise moves focus to actionIndex 1. With 19 items, 8 columns and 3 rows,
					// base 0+24 is not below 24, so focus leaves the grid.
					if (this.gridRow >= Math.min(totalRows, rows) - 1)
						if (this.gridOffset + columns * rows < totalSlots)
							this.gridOffset += columns;
						else
							++this.actionIndex;
					else
						this.gridRow = GameView.nextIndex(this.gridRow, rows, false);

					// A row that is only partly filled can leave the cursor past the last item, so
					// the column falls back to 0.
					if (this.gridOffset + this.gridRow * columns + this.gridCol >= itemCount)
						this.gridCol = 0;
					return;
				}

				if (this.actionIndex < 2)
					++this.actionIndex;
				return;
			default:
				return;
			}
		case 2:
			if (this.gridActive)
				return;
			break;
		default:
			break;
		}

		// The shared path works on local copies of the chosen cursor set and stores them back at
		// the end.
		int offsetVal = inv.size;
		int maxVisible = (offsetVal / columns + (offsetVal % columns > 0 ? 1 : 0)) * columns;
		int selected  = row * columns + col + base;
		switch (GameView.pressedKey) {
		case 9:
		case 19:
			// On the top row, Up scrolls back one row. Once base reaches 0, scenes 35, 24 and 64
			// switch inBag, moving input between the grids.
			if (row == 0) {
				if (base > 0)
					base -= columns;
				if (base <= 0) {
					base = 0;
					if (this.sceneId == 35) {
						this.gridActive = false;
						// consume the key
						GameView.pressedKey = 268435455;
					}

					if ((this.sceneId == 24 || this.sceneId == 64) && !this.gridActive) {
						this.gridActive = true;
						GameView.pressedKey = 268435455;
					}
				}
			} else {
				row = GameView.prevIndex(row, rows, false);
			}
			break;
		case 11:
		case 21:
			// In scene 23, Left at column 0 (except in mode 14) clears inBag instead of moving the
			// column.
			if (this.sceneId == 23 && col == 0 && mode != 14) {
				this.gridActive = false;
				GameView.pressedKey = 268435455;
			} else {
				col = GameView.prevIndex(col, columns, false);
			}
			break;
		case 13:
		case 22:
			// Right moves only while a later item exists.
			if (selected < offsetVal - 1) {
				col = GameView.nextIndex(col, columns, false);
			}
			break;
		case 15:
		case 20:
			// At the bottom row, Down scrolls while a full page from base+columns still fits
			// inside maxVisible. Otherwise scenes 50, 24 and 64 clear inBag; only 24 and 64 also
			// consume the key.
			if (row >= rows - 1) {
				if (columns * rows + base < maxVisible) {
					base += columns;
				} else {
					if (this.sceneId == 50 && this.gridActive) {
						this.gridActive = false;
					}

					if ((this.sceneId == 24 || this.sceneId == 64) && this.gridActive) {
						this.gridActive = false;
						GameView.pressedKey = 268435455;
					}
				}
			} else if ((row + 1) * columns + base + col <= offsetVal) {
				row = GameView.nextIndex(row, rows, false);
			}

			if (row * columns + base + col >= offsetVal) {
				col = 0;
			}
		}

		// Stores the result in the same cursor set that was chosen at the top of the method.
		switch (mode) {
		default:
			this.gridOffset = base;
			this.gridCol = col;
			this.gridRow = row;
			break;
		case 2:
			this.otherOffset = base;
			this.otherCol = col;
			this.otherRow = row;
			break;
		case 12:
		case 13:
			this.shopOffset = base;
			this.shopCol = col;
			this.shopRow = row;
		}
	}

	/**
	 * Draws 36-pixel cells inside a frame, registers a touch region per item cell, and draws icons
	 * and lock or equip marks. It then draws the cursor box when the mode's focus rule allows,
	 * plus the scroll bar, arrows and touch keys.
	 */
	public void drawItemGrid(Renderer renderer, Inventory inv, int originX, int originY, int columns, int rows, int offset, int cursorCol, int cursorRow, int mode) {
		int count = inv.size;
		int pageRows = count / columns + (count % columns > 0 ? 1 : 0);
		int gridW = columns * 36 + 8;
		int gridH = rows * 36 + 10;
		manager.drawDefaultFrame(renderer, originX, originY, gridW, gridH);
		int cellSize = 36;
		int paddingH = 4;
		int paddingV = 5;
		int startX = originX + paddingH;
		int startY = originY + paddingV;

		int rowIdx;
		int colIdx;
		for (rowIdx = 0; rowIdx < rows; ++rowIdx) {
			for (colIdx = 0; colIdx < columns; ++colIdx) {
				int slot = rowIdx * columns + colIdx + offset;
				// Modes 0 to 3 draw only cells that hold items, while other modes outline the
				// whole page.
				if (slot < inv.size || (mode != 0 && mode != 1 && mode != 2 && mode != 3)) {
					int cellX = startX + cellSize * colIdx;
					int cellY = startY + cellSize * rowIdx;
					renderer.setColor(10975823);
					renderer.fillRect(cellX, cellY, cellSize - 4, cellSize - 4);
					renderer.setColor(0);
					renderer.fillRect(cellX + 1, cellY + 1, cellSize - 6, cellSize - 6);
					if (slot < inv.size) {
						int smallIndex = 24592;
						switch (mode) {
						case 0:
						case 1:
						case 3:
							smallIndex = 24592;
							break;
						case 2:
							smallIndex = 24848;
							break;
						case 10:
						default:
							smallIndex = 24592;
							break;
						case 12:
						case 13:
							smallIndex = 25104;
							break;
						case 14:
							smallIndex = 34576;
						}

						// Touch ids are the mode's base plus the cell's position on the visible
						// page, not its absolute slot.
						this.addButton(smallIndex + slot - offset, cellX, cellY, cellSize - 4, cellSize - 4);
						if (!inv.slots[slot].isZeroIndex()) {
							manager.drawItemIcon(renderer, cellX + 7, cellY + 7, inv.slots[slot]);
							// lockFlags and dataBuffer are indexed by absolute slot, so they must
							// cover inv.size whenever scene 50 or mode 1 draws.
							if (this.sceneId == 50 && this.lockFlags[slot] != 0) {
								manager.drawLogo(renderer, cellX, cellY, cellSize - 4, cellSize - 4);
							}

							if (mode == 3 && manager.worldPanel.bagB.codec.getByte((byte) 1, slot) > 0) {
								manager.drawLogoAlt(renderer, cellX, cellY, cellSize - 4, cellSize - 4);
							}

							if (mode == 1 && this.offerFlags[slot] != 0) {
								manager.drawLogoAlt(renderer, cellX, cellY, cellSize - 4, cellSize - 4);
							}
						}
					}
				}
			}
		}

		// rowIdx and colIdx are reused here as the cursor's pixel x (from column) and y (from
		// row).
		rowIdx = cellSize * cursorCol + startX;
		colIdx = cellSize * cursorRow + startY;
		int cursorSlot = cursorRow * columns + cursorCol + offset;
		int cursorSize = 32;
		switch (mode) {
		default:
			GameMain.drawHighlightBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 0:
		case 6:
			if (this.gridActive)
				GameMain.drawHighlightBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 1:
			if (this.actionIndex == 0)
				GameMain.drawHighlightBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 2:
			if (!this.gridActive)
				GameMain.drawHighlightBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
			break;
		case 10:
		case 14:
			if (this.gridActive)
				GameMain.drawHighlightBox(renderer, rowIdx, colIdx, cursorSize, cursorSize);
		}

		count = Math.min(Math.min(pageRows, rows) * columns, inv.size - offset);
		// The scroll bar appears only when the items exceed one page of rows*columns.
		if (inv.size > rows * columns) {
			manager.drawProgressBar(renderer, cursorSlot, inv.size, startX + gridW - paddingH - 2, startY, 4, Math.min(pageRows, rows) * cellSize);
		}

		manager.drawArrowButton(renderer, 310, startY - 10, 10, 2);
		manager.drawArrowButton(renderer, 310, Math.min(pageRows, rows) * cellSize + startY + 10, 10, 8);
		// Storage uses touch keys 19 and 20 and the other grids use 9 and 15; both pairs are
		// handled as Up and Down in updateCursor.
		if (mode == 2) {
			this.addButton(19, 288, startY - 32, 32, 32);
			this.addButton(20, 288, startY + Math.min(pageRows, rows) * cellSize, 32, 32);
		} else {
			this.addButton(9, 288, startY - 32, 32, 32);
			this.addButton(15, 288, startY + Math.min(pageRows, rows) * cellSize, 32, 32);
		}
	}

	/**
	 * Lays out the bag as an 8x3 grid at (12,38) with an item detail at y 176, and optionally a
	 * storage grid at y 228 driven in mode 2.
	 */
	public void drawPanel(Renderer renderer, Inventory inv, boolean showStorage, int mode) {
		manager.drawScreenPanel(renderer, 0, 480);
		manager.drawNumberPair(manager.worldPanel.scoreA, manager.worldPanel.pageLimit, 320, 0, 2, false);
		renderer.drawSprite(this.images.getEntry(1), 160, 16, 17);
		renderer.drawSprite(this.images.getEntry(104), 130, 20, 24);
		GameView.drawImageAnchored(this.images.getEntry(104), 190, 20, 20);
		this.updateCursor(renderer, inv, 12, 38, 8, 3, mode);
		int rowSlot = this.gridRow * 8 + this.gridCol;
		int current = this.gridOffset + rowSlot;
		int cursorAreaW = 320 - 10 * 2;
		int detailY = 176;
		int storageSlot;
		// The detail follows whichever grid has focus: storage when inBag is clear and storage is
		// shown, otherwise the bag slot under the cursor.
		if (!this.gridActive && showStorage) {
			storageSlot = this.otherRow * 8 + this.otherCol + this.otherOffset;
			if (!manager.worldPanel.bagD.slots[storageSlot].isZeroIndex()) {
				this.drawItemSlot(renderer, manager.worldPanel.bagD.slots[storageSlot], 10, detailY, cursorAreaW, 0L);
			}
		} else if (!inv.slots[current].isZeroIndex()) {
			// In mode 0 without storage, a full piece detail is drawn. Negative-index pieces are
			// compared with nothing, others with the piece equipped in slot getSmallIndex.
			if (!showStorage && mode == 0) {
				if (inv.slots[current].isNegativeIndex()) {
					manager.drawItemSlotsCompare(renderer, 0, detailY, inv.slots[current], null);
				} else {
					manager.drawItemSlotsCompare(renderer, 0, detailY, inv.slots[current], manager.worldPanel.bagA.slots[inv.slots[current].getSmallIndex()]);
				}
			} else {
				this.drawItemSlot(renderer, inv.slots[current], 10, detailY, cursorAreaW, 0L);
			}
		}

		if (showStorage) {
			if (this.sceneId == 64) {
				renderer.drawSprite(this.images.getEntry(127), 160, 213, 17);
			} else {
				renderer.drawSprite(this.images.getEntry(112), 160, 213, 17);
				renderer.drawSprite(this.images.getEntry(104), 130, 213, 24);
				GameView.drawImageAnchored(this.images.getEntry(104), 190, 213, 20);
			}

			this.updateCursor(renderer, manager.worldPanel.bagD, 12, 228, 8, 3, 2);
		}

	}

	/**
	 * An error reply carries a result code byte and a string; the message shown is picked by code
	 * (0, 3, anything else). A success reply carries a member id and a new rank, which sets column
	 * 6 of that guildPanel row and the memberList rank label. The label is the '|' token picked by
	 * the rank.
	 */
	public void handleReply(PacketRecord packet, DataInputStream stream) throws IOException {
		if (packet.isError()) {
			manager.worldPanel.resultCode = stream.readUnsignedByte();
			packet.readString();
			if (manager.worldPanel.resultCode == 0) {
				manager.messagePanel.show(89, manager.worldPanel.targetName, 1, 0);
			} else if (manager.worldPanel.resultCode == 3) {
				manager.messagePanel.show(335, manager.worldPanel.targetName, 1, 0);
			} else {
				manager.messagePanel.show(94, manager.worldPanel.targetName, 1, 0);
			}
		} else {
			int memberId = stream.readInt();
			byte rank = stream.readByte();
			byte baseRow = 0;
			int row = this.memberTable.indexOfInt(baseRow, memberId);
			if (row >= 0) {
				this.memberTable.setByte((byte)6, row, rank);
			}

			manager.primaryList.rowAt(baseRow + row).findWidget(3)
					.setTextAt(StringUtil.token("|||小黑屋|||见习||||会员|||||干部|||||官员|||||副会长|||||会长||", '|', rank), -1);
			// Rank 30 is followed by one more byte, the hero's own new rank, applied the same way
			// to the hero's row. Reads must stay in this order to match the stream.
			if (rank == 30) {
				byte ownRank = stream.readByte();
				baseRow = 0;
				row = this.memberTable.indexOfInt(baseRow, manager.mainPanel.playerPet.timer);
				if (row >= 0) {
					this.memberTable.setByte((byte)6, row, ownRank);
				}

				manager.primaryList.rowAt(baseRow + row).findWidget(3)
						.setTextAt(StringUtil.token("|||小黑屋|||见习||||会员|||||干部|||||官员|||||副会长|||||会长||", '|', ownRank),
								-1);
			}
		}

	}

	/**
	 * Reads in a fixed order: sized storage slots, two ints that are discarded, the bag, money,
	 * then credits. Storage is rebuilt as a new Inventory each time.
	 */
	public void loadState(DataInputStream stream) throws IOException {
		manager.worldPanel.bagD = new Inventory(0, false);
		manager.worldPanel.bagD.readSlotsSized(stream);
		stream.readInt();
		stream.readInt();
		manager.worldPanel.bagB.readSlotsSized(stream);
		manager.worldPanel.scoreA = stream.readInt();
		manager.worldPanel.pageLimit = stream.readInt();
	}

	public void setTitle(String title) {
		this.inputName = title;
		// Keeps the text before sending it encoded under command codes 72 and 71.
		manager.sendPacketWithArg(GameSync.buildCreateGuildRequest(this.inputName), 72, 71);
	}

	/**
	 * Resets the modes 12/13 cursor and collects the bag slots whose special index is 44. The
	 * first pass counts them so the second pass fills sourceSlots exactly.
	 */
	public void buildFilteredList(Inventory inv) {
		this.shopRow = 0;
		this.shopCol = 0;
		this.shopOffset = 0;
		int matches = 0;

		int index;
		for (index = 0; index < inv.size; ++index) {
			if (inv.slots[index].getSpecialIndex() == 44) {
				++matches;
			}
		}

		short[] sourceSlots = new short[matches];
		matches = 0;

		for (index = 0; index < inv.size; ++index, index = (short) index) {
			if (inv.slots[index].getSpecialIndex() == 44) {
				sourceSlots[matches] = (short) index;
				++matches;
			}
		}

		// The new Inventory is built from the bag and the list of matching slot indices.
		this.cellItems = new Inventory(manager.worldPanel.bagB, sourceSlots);
	}

	public void onButton(short target, short command) {
		int targetId = target;
		this.shopNpcId = targetId;
		short cmd = command;
		this.buttonCode = cmd;
		// While the hero's active index is nonzero and lockCount is positive, commands 8 and 26
		// only reset the cursor.
		boolean blocked = manager.worldPanel.activeIndex != 0 && manager.worldPanel.lockCount > 0;
		if (blocked && (cmd == 8 || cmd == 26)) {
			manager.mainPanel.partnerPet.reset();
		} else {
			// These commands skip local handling: they go to the server as an encoded action on
			// the target with code 36.
			if (cmd < 5 || cmd == 9 || cmd == 12 || cmd == 14 || cmd == 16 || cmd == 17 || cmd == 15
					|| cmd >= 27 && cmd != 34) {
				manager.sendPacketWithArg(GameSync.buildFunctionRequest(targetId), 36, -1);
				return;
			}

			manager.mainPanel.partnerPet.reset();
			switch (cmd) {
			case 5:
				this.setPendingScene(34);
				break;
			case 6:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 23:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			default:
				break;
			case 7:
				manager.messagePanel.show(182, null, 1, 1);
				break;
			case 8:
			case 26:
				// Sends a query for the stored target under code 157 and passes this panel as the
				// receiver.
				manager.sendPacketToPanelAt(GameSync.buildDungeonRequest(this.shopNpcId), 157, this, 0, 0);
				break;
			case 11:
				this.setPendingScene(64);
				break;
			case 18:
				this.setPendingScene(76);
				break;
			case 20:
				this.setPendingScene(95);
				break;
			case 21:
				this.setPendingScene(96);
				break;
			case 22:
				if (this.shopNpcId == 521) {
					manager.messagePanel.show(442, null, 1, 1);
				}

				if (this.shopNpcId == 550) {
					manager.messagePanel.show(514, null, 1, 1);
				}
				break;
			case 24:
				this.setPendingScene(100);
				break;
			case 25:
				this.setPendingScene(101);
				break;
			case 33:
				manager.shopPanel.initBuffers();
				manager.sendPacketToPanelAt(GameSync.buildCommandRequest(this.shopNpcId, (byte) 2), 62, manager.shopPanel, 0, 0);
				break;
			case 34:
				// Command 34 checks the tower count at currentIndex. A nonzero entry opens scene 117
				// for the leader slots 9 and 10 and scene 116 otherwise; zero shows prompt 572.
				if (manager.mainPanel.counts[manager.mainPanel.currentIndex] != 0) {
					if ((manager.mainPanel.currentIndex == 9 || manager.mainPanel.currentIndex == 10)) {
						this.setPendingScene(117);
					} else {
						this.setPendingScene(116);
					}
				} else {
					manager.mainPanel.partnerPet.reset();
					manager.messagePanel.show(572, null, 1, 0);
				}
			}
		}

	}

	/**
	 * Reloads setting 708 into flags2, and its bit 512 selects PollTask mode 0 instead of 2. The
	 * socket (mode 2) is taken when forced or while the connector still has it available; else
	 * mode 1. soundLevel is also refreshed from setting 4865.
	 */
	public void refreshFlags(boolean force) {
		this.flags2 = GameView.readIntBytes(708, 0);
		boolean flagSet = GameView.hasFlags(this.flags2, 512);
		boolean active = force || manager.connector.isAvailable();
		PollTask.setMode(flagSet ? 0 : 2, active);
		GameView.soundLevel = GameView.readIntBytes(4865, 0);
	}
/*
 * Sets up and drives a group of character menu screens. resolveScene takes a state number, resets
 * the cursors and scroll offsets that state uses, and often opens fresh ListWidgets into the
 * game's shared mainList, subList or popupList slots. The read methods decode server data from a
 * DataInputStream straight into player fields, RecordTables and newly opened lists, so the read
 * order must match the stream exactly. Helper methods build filtered Inventory index lists over
 * the bag, fill the parallel option arrays, and keep the five skill and item hotkeys in
 * ClientState in step with their saved copies. Many fields are cursors shared with the class's
 * other methods, so a state's reset has to run before those methods read them.
 */


  /**
   * Always calls prepareScene first, then resets whatever the given state needs and returns the
   * state unchanged. States that build lists replace the shared widgets, so anything still holding
   * an earlier mainList or subList sees the old widget.
   */
  @Override
  protected int resolveScene(final int state) {
    clearButtons();
    switch (state) {
      case 1: {
        (this.manager.primaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 18);
        this.manager.primaryList.autoFocus = false;
        this.manager.primaryList.reset();
        this.manager.primaryList.posY = 33;
        (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 26);
        this.manager.secondaryList.posY = 456;
        this.manager.secondaryList.autoFocus = true;
        // The footer shows the total page count padded to two digits, so 7 becomes "07" and 12
        // stays "12". The current page starts at "01".
        int pages = this.manager.primaryList.pageCount();
        this.manager.secondaryList.findCell(2).setText((((pages < 10) ? "0" : "") + pages));
        this.manager.secondaryList.findCell(1).setText("01");
        break;
      }
      case 2: {
        this.selectedRow2 = 0;
        this.scrollTop = 0;
        this.refreshFlags(false);
        break;
      }
      case 4:
        this.manager.sendPacketWithArg(new PacketBuffer(16644), 37, -2);
        break;
      case 11: {
        (this.manager.primaryList = new ListWidget(this, this.manager)).openWithLabel(this.manager.extraArchive, 36, ",47");
        this.manager.primaryList.busy = true;
        this.manager.primaryList.focusFirst();
        break;
      }
      case 12: {
        (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 17);
        this.manager.secondaryList.busy = true;
        this.manager.secondaryList.focusFirst();
        break;
      }
      case 14: {
        (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 13);
        // The label depends on which main list cell has focus. Index 0 gets the email-address
        // label. Any other index gets the phone-number label and sets attributes 113 and 193 on
        // cells 1 and 2.
        if (this.manager.primaryList.focusedCell.spec == 0) {
          this.manager.secondaryList.findCell(0).setText("邮箱地址:");
        }
       else {
          this.manager.secondaryList.findCell(0).setText("手机号码:");
          this.manager.secondaryList.findCell(1).writeValue(113, 1);
          this.manager.secondaryList.findCell(1).writeValue(193, 11);
          this.manager.secondaryList.findCell(2).writeValue(113, 1);
          this.manager.secondaryList.findCell(2).writeValue(193, 11);
        }
        this.manager.secondaryList.busy = true;
        this.manager.secondaryList.focusFirst();
        break;
      }
      case 20: {
        this.blinkTick = 0;
        break;
      }
      case 21: {
        this.manager.mainPanel.script.selectedRow = 0;
        break;
      }
      case 22: {
        this.blinkTick = 0;
        break;
      }
      case 23: {
        this.manager.friendPanel.tradeConfirmed = false;
        this.gridActive = false;
        // Lists every equippable bag item (slot 5 included, minimum level 0). buildEquipList also
        // zeroes the grid cursors as a side effect.
        this.manager.friendPanel.slotItems = this.buildEquipList(true, 0);
        break;
      }
      case 24:
      case 46:
      case 86:
      case 115: {
        // States 24, 46, 86 and 115 zero every grid cursor, including the other* set, and mark the
        // view as inside the bag.
        this.shopRow = 0;
        this.shopCol = 0;
        this.shopOffset = 0;
        this.gridCol = 0;
        this.gridRow = 0;
        this.gridOffset = 0;
        this.otherCol = 0;
        this.otherRow = 0;
        this.otherOffset = 0;
        this.gridActive = true;
        break;
      }
      case 25: {
        this.manager.chatPanel.cursorRow = 0;
        this.manager.chatPanel.cursorCol = 0;
        this.manager.chatPanel.cursorIndex = 0;
        break;
      }
      case 30:
      case 39: {
        this.manager.mainPanel.script.subCursor = 0;
        this.manager.battlePanel.mOffsetY = 0;
        break;
      }
      case 31: {
        this.playerIndex = 0;
        this.filterValue = 0;
        break;
      }
      case 33: {
        this.manager.mainPanel.script.scrollPos = 0;
        this.manager.battlePanel.mOffsetY = 0;
        break;
      }
      case 34: {
        this.selectedTab = 0;
        break;
      }
      case 35:
      case 74:
      case 88: {
        // The same reset as states 24, 46, 86 and 115, except the other* cursors are left alone
        // and inBag is cleared.
        this.shopRow = 0;
        this.shopCol = 0;
        this.shopOffset = 0;
        this.gridCol = 0;
        this.gridRow = 0;
        this.gridOffset = 0;
        this.gridActive = false;
        break;
      }
      case 36: {
        this.initServiceMenu();
        this.buttonIndex = 0;
        break;
      }
      case 37: {
        this.auctionIndex = 0;
        this.actionIndex2 = 0;
        break;
      }
      case 38:
      case 79:
      case 80:
      case 81: {
        this.menuItem = 0;
        this.manager.battlePanel.mOffsetY = 0;
        break;
      }
      case 40: {
        // Starts on the first option whose label is not the "" blank left by addOption. If every
        // option is blank, buttonIndex keeps its previous value.
        for (int n = 0; n < this.optionCount; ++n) {
          if (this.buttonLabels[n] != "") {
            this.buttonIndex = n;
            break;
          }
        }
        break;
      }
      case 41: {
        this.lastOffset = 0;
        break;
      }
      case 43: {
        this.itemCategory = 0;
        this.listSelection = 0;
        (this.manager.primaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 12);
        this.manager.primaryList.focusFirst();
        this.manager.primaryList.reset();
        break;
      }
      case 45: {
        (this.manager.primaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 11);
        // itemIndex must already point at a valid bag slot. Equippable items get cell 12 put into
        // layout state 2 with attribute 97. Other items get their count as the maximum, attribute 180.
        if (this.manager.worldPanel.bagB.slots[this.equipValue].isPositiveIndex()) {
          this.manager.primaryList.findCell(12).getCell().state = 2;
          this.manager.primaryList.findCell(12).writeValue(97, 2);
        }
       else {
          this.manager.primaryList.findCell(12).writeValue(180, this.manager.worldPanel.bagB.slots[this.equipValue].packed);
        }
        this.manager.primaryList.focusFirst();
        break;
      }
      case 47: {
        this.cellItems = this.buildEquipList(false, 0);
        break;
      }
      case 50: {
        this.gridCol = 0;
        this.gridRow = 0;
        this.gridOffset = 0;
        this.pendingIndex = 0;
        break;
      }
      case 51: {
        this.openRebirthMenu();
        for (int n = 0; n < this.optionCount; ++n) {
          if (this.buttonLabels[n] != "") {
            this.buttonIndex = n;
            break;
          }
        }
        break;
      }
      case 53: {
        this.gridCol = 0;
        this.gridRow = 0;
        this.gridOffset = 0;
        this.actionIndex = 0;
        this.initBuffers();
        this.manager.worldPanel.resetSlots();
        break;
      }
      case 64: {
        this.openGuildWarehouseMenu();
        this.buttonIndex = 0;
        break;
      }
      case 69: {
        (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 35);
        // Focus goes to cell 0 when getMode(true) is non-zero, otherwise to cell 1.
        this.manager.secondaryList.setFocus(this.manager.secondaryList.findCell((PollTask.getMode(true) != 0) ? 0 : 1));
        break;
      }
      case 70:
      case 206:
      case 223: {
        this.cellItems = this.buildMemberTable();
        break;
      }
      case 72: {
        (this.manager.primaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 31);
        this.manager.primaryList.findCell(0).setText(this.manager.worldPanel.guildName);
        this.manager.primaryList.findCell(2).setText("" + this.manager.worldPanel.guildLevel);
        this.manager.primaryList.findCell(1).setText("" + this.manager.worldPanel.points[1]);
        this.manager.primaryList.autoFocus = false;
        this.manager.primaryList.reset();
        (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 32);
        this.manager.secondaryList.posY = this.manager.primaryList.findCell(3).extraY + this.manager.primaryList.findCell(3).sizeH;
        this.manager.secondaryList.defaultB = 0;
        // The goods list and first-entry detail cells are filled only when the shop has rows. With
        // an empty table those cells keep their layout defaults.
        if (this.shopTable.rowCount > 0) {
          Layer layer = this.manager.secondaryList.rowAt(0);
          // cloneChain makes one row per shop entry, and the loop walks them through next in step
          // with the table index.
          layer.cloneChain(this.shopTable.rowCount);
          for (int n = 0; n < this.shopTable.rowCount; ++n, layer = layer.next) {
            final short goodsId = this.shopTable.getShort((short)2, n);
            layer.findWidget(0).setText(Inventory.itemNames[goodsId]);
          }
          this.manager.secondaryList.focusFirst();
          final long entry = this.shopTable.getLong(0L, 0); // 取第一条
          final short firstId = this.shopTable.getShort((short)2, 0); // 取第一条
          // The first entry's packed long supplies field 3, the same field buyItem compares
          // against the player's money, and field 5. The name comes from nameTable using the first
          // goods id.
          this.manager.primaryList.findCell(5).setText("" + Inventory.decodeField(entry, 3));
          this.manager.primaryList.findCell(4).setText("" + Inventory.decodeField(entry, 5));
          this.manager.primaryList.findCell(6).setText(this.itemInfo.get(firstId));
        }
        break;
      }
      case 73: {
        this.openGuildInfoMenu();
        this.buttonIndex = 0;
        // Defaults to option 0 but falls back to option 1 when option 0 is hidden. Nothing beyond
        // index 1 is checked.
        if (this.buttonLabels[this.buttonIndex] == "") {
          this.buttonIndex = 1;
        }
        break;
      }
      case 75: {
        (this.manager.primaryList = new ListWidget(this, this.manager)).openWithLabel(this.manager.extraArchive, 29, ",124,119");
        // With nothing pending, cell 2 is put into layout state 2. Otherwise its label carries the
        // pending count, so 3 shows as "(数量3)".
        if (this.claimedCount == 0) {
          this.manager.primaryList.findCell(2).getCell().state = 2;
        }
       else {
          this.manager.primaryList.findCell(2).setText("领取奖励(数量" + (int) this.claimedCount + ")");
        }
        // Attribute 180 here carries the player's gold, the same attribute state 45 uses for an
        // item's price.
        this.manager.primaryList.findCell(0).writeValue(180, this.manager.worldPanel.scoreA);
        this.manager.primaryList.focusFirst();
        break;
      }
      case 76: {
        this.openGuildInfoMenu();
        break;
      }
      case 82: {
        this.pageIndex = 0;
        (this.manager.primaryList = new ListWidget(this, this.manager)).openWithLabel(this.manager.extraArchive, 14, ",37");
        // Always opens on detail entry 0. Cell 8 shows detailTable.rowCount padded to two digits.
        this.showGiftEntry(this.pageIndex);
        this.manager.primaryList.findCell(8).setText((((this.detailPanel.rowCount < 10) ? "0" : "") + this.detailPanel.rowCount));
        break;
      }
      case 85:
      case 99: {
        this.listStart = 0;
        this.friendIndex = 0;
        break;
      }
      case 87: {
        this.menuState = 0;
        break;
      }
      case 90: {
        this.manager.friendPanel.cursor = 0;
        break;
      }
      case 92: {
        (this.manager.primaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 21);
        this.manager.primaryList.defaultA = 0;
        this.manager.primaryList.defaultB = 0;
        (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 16);
        this.manager.secondaryList.findCell(0).setText("声望列表");
        this.manager.secondaryList.findCell(3).setText(this.manager.textIndex.get(0));
        Layer layer = this.manager.primaryList.rowAt(0);
        layer.cloneChain(2);
        for (int n = 0; n < 2; ++n, layer = layer.next) {
          // Each reputation int packs the level in the top 8 bits and the value in the low 24
          // bits. For example, 0x03000064 gives level 3 and value 100. Level 0 is shown as 1 and
          // also indexes reputationCaps as 1.
          int level = this.manager.worldPanel.extraValues[n] >> 24; // 级别
          if (level == 0) {
            level = 1;
          }
          final int current = this.manager.worldPanel.extraValues[n] & 0xFFFFFF; // 当前声望
          final int cap = GameMain.tableD[level]; // 最大声望
          // token returns the n-th '|'-separated name, and n only reaches 0 or 1 here.
          layer.findWidget(0).setTextAt(StringUtil.token("公会战|阵营战|", '|', n) + ":" + level + "级", -1);
          layer.findWidget(1).setTextAt("(" + current + "/" + cap + ")", -1);
        }
        this.manager.primaryList.focusFirst();
        break;
      }
      case 95: {
        this.openWeddingGiftMenu();
        this.buttonIndex = 0;
        break;
      }
      case 96: {
        this.openDivorceMenu();
        this.buttonIndex = 0;
        break;
      }
      case 97: {
        this.initRebirthMenu();
        this.buttonIndex = 0;
        break;
      }
      case 100: {
        this.setupPactOptions();
        this.buttonIndex = 0;
        break;
      }
      case 101: {
        this.setupMasterMenu();
        this.buttonIndex = 0;
        break;
      }
      case 107: {
        this.listOffset = 0;
        this.initOptions();
        this.buttonIndex = 0;
        break;
      }
      case 108: {
        this.pageOffset = 0;
        break;
      }
      case 110: {
        this.gridActive = true;
        break;
      }
      case 111: {
        this.initCells(this.manager.worldPanel.bagB.slots[this.itemIndex]);
        break;
      }
      case 114: {
        this.buildFilteredList(this.manager.worldPanel.bagB);
        break;
      }
      case 116: {
        this.setupGuardMenu();
        this.buttonIndex = 0;
        break;
      }
      case 117: {
        this.setupLeaderMenu();
        this.buttonIndex = 0;
        break;
      }
      case 200: {
        this.manager.chatPanel.timer = 0;
        // State 200 clears the action of the player's own unit at selfIndex. State 220 clears the
        // unit at selfIndex + 5 and also starts a countdown of 20.
        this.manager.chatPanel.units[this.manager.chatPanel.ownSlot].stopAttack();
        break;
      }
      case 201:
      case 210:
      case 221:
      case 224: {
        // Enemies occupy battle indices 10 to 19. The first one canTarget accepts becomes the
        // target. If none qualify, enemyTarget keeps its old value.
        for (int n = 10; n < 20; ++n) {
          if (this.manager.chatPanel.canTarget(n, false)) {
            this.manager.chatPanel.selectedSlot = n;
            this.manager.chatPanel.reviveTarget = false;
            String label = "iSelEnemy:" + this.manager.chatPanel.selectedSlot;
            break;
          }
        }
        break;
      }
      case 204:
      case 222: {
        this.manager.chatPanel.cursorIndex = 0;
        this.scroll = 0;
        break;
      }
      case 208:
      case 211:
      case 225:
      case 226: {
        // A self-only action always targets the player's own unit. Otherwise allies 0 to 9 are
        // scanned, and the current targetDead flag is passed to canTarget.
        if (this.manager.chatPanel.fixedTarget) {
          this.manager.chatPanel.targetIndex = this.manager.chatPanel.ownSlot;
          this.manager.chatPanel.reviveTarget = false;
        }
       else {
          for (int n = 0; n < 10; ++n) {
            if (this.manager.chatPanel.canTarget(n, this.manager.chatPanel.reviveTarget)) {
              this.manager.chatPanel.targetIndex = n;
              String label = "iSelHero:" + this.manager.chatPanel.targetIndex;
              break;
            }
          }
        }
        break;
      }
      case 220: {
        this.manager.chatPanel.timer = 0;
        this.manager.chatPanel.units[this.manager.chatPanel.ownSlot + 5].stopAttack();
        this.countdown = 20;
        break;
      }
      default:
        break;
    }
    return state;
  }

  /**
   * Types 0 to 3 each map to a pair of names, and human picks the first of the pair. Any other
   * type returns "".
   */
  public String getClassName(final int type, final boolean human) {
    String s = "";
    switch (type) {
      case 0:
        s = (human ? "战士" : "野蛮人");
        break;
      case 1:
        s = (human ? "刺客" : "猎杀者");
        break;
      case 2:
        s = (human ? "魔法师" : "邪术师");
        break;
      case 3:
        s = (human ? "传教士" : "巫医");
        break;
      default:
        break;
    }
    return s;
  }

  // 收集可装备且等级不低于 minLevel 的物品; includeSlot5 为 false 时跳过第 5 类
  public Inventory buildEquipList(final boolean includeSlot5, final int minLevel) {
    // Resets the grid and scroll cursors on every call, so callers always get the list positioned
    // at its start.
    this.gridCol = 0;
    this.gridRow = 0;
    this.gridOffset = 0;
    this.apprenticeCount = 0;
    int total = 0;
    // The first pass only counts matches so the index array can be sized exactly. The second pass
    // must use the same test, or it would overrun the array or leave trailing zero indices.
    for (int n = 0; n < this.manager.worldPanel.bagB.size; n++) {
      if (this.manager.worldPanel.bagB.slots[n].isPositiveIndex() && this.manager.worldPanel.bagB.slots[n].getLevel() >= minLevel) {
        int slot = this.manager.worldPanel.bagB.slots[n].getSmallIndex();
        if (includeSlot5) {
          total++;
        } else if (slot != 5) {
          total++;
        }
      }
    }
    short[] indices = new short[total];
    int filled = 0;
    // Stores bag positions in bag order. For example, equippable items at 0, 2 and 5, with item 5
    // in slot 5 and includeSlot5 false, give {0, 2}.
    for (short n = 0; n < this.manager.worldPanel.bagB.size; n++) {
      if (this.manager.worldPanel.bagB.slots[n].isPositiveIndex() && this.manager.worldPanel.bagB.slots[n].getLevel() >= minLevel) {
        int slot = this.manager.worldPanel.bagB.slots[n].getSmallIndex();
        if (includeSlot5) {
          indices[filled] = n;
          filled++;
        } else if (slot != 5) {
          indices[filled] = n;
          filled++;
        }
      }
    }
    return new Inventory(this.manager.worldPanel.bagB, indices);
  }

  /**
   * A count of zero or less backs out of the screen without buying. An index at or past rowCount
   * does nothing.
   */
  public void buyItem(final int count, final int index) {
    if (count <= 0) {
      requestHide();
    } else if (index < this.shopTable.rowCount) {
      long entry = this.shopTable.getLong(0L, index);
      // 第 2 项为 0 时按金币计价, 否则按第二种货币
      if ((Inventory.decodeField(entry, 2) == 0 ? this.manager.worldPanel.scoreA : this.manager.worldPanel.pageLimit) < Inventory.decodeField(entry, 3)) {
        this.manager.messagePanel.show(40, null, 1, 0);
      } else if (index < this.shopTable.rowCount) {
        // For shop types 3 and 19 the quantity sent comes from the row's byte column 3, and the
        // count argument is ignored.
        if (this.buttonCode != 3 && this.buttonCode != 19) {
          this.manager.sendPacketWithArg(GameSync.buildPurchase(this.shopNpcId, this.shopTable.getShort((short) 2, index), count, false), 42, -1);
        } else {
          this.manager.sendPacketWithArg(GameSync.buildPurchase(this.shopNpcId, this.shopTable.getShort((short) 2, index),
              this.shopTable.getUnsignedByte((byte) 3, index), false), 42, -1);
        }
      }
    }
  }

  /**
   * Appends one option at optionCount and increments optionCount even for an unknown type, which
   * leaves that slot's previous contents in place. The arrays must have room for the new entry.
   */
  public void addOption(final int type, final int npcId, final int taskId) {
    switch (type) {
      case 0:
        this.buttonLabels[this.optionCount] = this.manager.mainPanel.script.nameText.get(this.manager.mainPanel.script.charTable[this.manager.mainPanel.script.sceneStart[npcId]]);
        this.buttonIds2[this.optionCount] = -1;
        break;
      case 1:
      case 2:
      case 3: {
        byte kind;
        String title;
        // When the NPC is the task panel's owner, the task is looked up among accepted tasks.
        // Otherwise it comes from the available list, and a miss there yields an empty title with
        // kind 3.
        if (npcId == this.manager.mainPanel.playerPet.mapId) {
          int accepted = this.manager.mainPanel.script.findQuestIndex(taskId);
          kind = this.manager.mainPanel.script.questList[accepted].mode;
          title = this.manager.mainPanel.script.questList[accepted].title;
        } else {
          int available = this.manager.mainPanel.script.findSlot(npcId, taskId);
          if (available >= 0) {
            kind = this.manager.mainPanel.script.activeQuests[available].mode;
            title = this.manager.mainPanel.script.activeQuests[available].title;
          } else {
            title = "";
            kind = 3;
          }
        }
        this.buttonLabels[this.optionCount] = "\u4efb\u52a1:" + title;
        // Kind 3 and kinds 16 and above are hidden for every type. Type 2 also hides kinds 1 and
        // 2, and type 3 also hides kind 0. The kind is always stored in buttonValues, even for
        // hidden labels.
        if (type == 1 && (kind == 3 || kind >= 16)) {
          this.buttonLabels[this.optionCount] = "";
        }
        if (type == 2 && (kind == 3 || kind == 1 || kind == 2 || kind >= 16)) {
          this.buttonLabels[this.optionCount] = "";
        }
        if (type == 3 && (kind == 3 || kind == 0 || kind >= 16)) {
          this.buttonLabels[this.optionCount] = "";
        }
        this.buttonIds2[this.optionCount] = kind;
        break;
      }
      default:
        break;
    }
    this.optionCount++;
  }

  public void assignHotkey(final int value, final int slot, final boolean skill) {
    // Restoring from the saved copies first discards any unsaved edits to the live keys before the
    // new binding is applied.
    syncHotkeys(true);
    if (skill) {
      // Clears the value from every slot before placing it, so each value appears at most once
      // among the five. For example, {7,0,0,0,0} with 7 assigned to slot 3 becomes {0,0,0,7,0}.
      // slot must be 0 to 4.
      for (int n = 0; n < 5; n++) {
        if (GameSync.skillKeys[n] == value) {
          GameSync.skillKeys[n] = 0;
        }
      }
      GameSync.skillKeys[slot] = value;
    } else {
      for (int n = 0; n < 5; n++) {
        if (GameSync.itemKeys[n] == value) {
          GameSync.itemKeys[n] = 0;
        }
      }
      GameSync.itemKeys[slot] = value;
    }
  }

  public void updatePagedList(final Renderer renderer) {
    this.manager.primaryList.layoutMode = 3;
    this.manager.primaryList.paintAt(renderer, GameView.pressedKey, GameView.actionKey);
    // Action 14 refreshes the page label. Action 16 in pointer mode only clears key bit 16384 and
    // keeps the screen open. In any other mode, action 16 calls finish().
    switch (this.manager.primaryList.action) {
      case 14: {
        int page = this.manager.primaryList.currentPage();
        this.manager.secondaryList.findCell(1).setText((((page < 10) ? "0" : "") + page));
        break;
      }
      case 16:
        if (GameView.touched) {
          GameView.pressedKey = 268435455;
          break;
        }
        requestHide();
        break;
      default:
        break;
    }
    this.manager.secondaryList.paintAt(renderer, 268435455, 268435455);
    switch (this.manager.secondaryList.action) {
      case 1:
        // Footer cell 0 sends key 21 and cell 3 sends key 22 to the main list. The page label is
        // then re-read so it matches the new page.
        switch (this.manager.secondaryList.pressedCell.spec) {
          case 0: {
            this.manager.primaryList.handleKey(21, 268435455);
            int page = this.manager.primaryList.currentPage();
            this.manager.secondaryList.findCell(1).setText((((page < 10) ? "0" : "") + page));
            return;
          }
          case 3: {
            this.manager.primaryList.handleKey(22, 268435455);
            int page = this.manager.primaryList.currentPage();
            this.manager.secondaryList.findCell(1).setText((((page < 10) ? "0" : "") + page));
            return;
          }
          default:
            return;
        }
      default:
        break;
    }
  }

  public void readMessageList(final PacketRecord decoder, final DataInputStream stream) throws IOException {
    // Reads the total first, then a signed byte giving how many entries follow in this message.
    this.listPage = stream.readUnsignedShort();
    byte count = stream.readByte();
    (this.manager.tertiaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 28);
    if (count == 0) {
      this.manager.tertiaryList.findCell(0).setTextAt("\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u6d88\u606f", -1);
    } else {
      Layer layer = this.manager.tertiaryList.findCell(0).getCell();
      layer.cloneChain(count);
      for (int n = 0; n < count; ++n, layer = layer.next) {
        // Each entry is a short year, four bytes for month, day, hour and minute, then the sender
        // string. Only the minute is zero-padded, so minute 5 shows as ":05" while the other parts
        // have no leading zero.
        short year = stream.readShort();
        byte month = stream.readByte();
        byte day = stream.readByte();
        byte hour = stream.readByte();
        byte minute = stream.readByte();
        String sender = decoder.readString();
        layer.findWidget(0).setText(sender);
        layer.findWidget(1).setText(year + "-" + month + "-" + day + " " + hour + (minute < 10 ? ":0" : ":") + minute);
      }
    }
    this.manager.tertiaryList.autoFocus = false;
  }

  public void readItemMove(final DataInputStream stream) throws IOException {
    // A positive first byte calls moveTo on storage with the storage slot, the bag and the bag
    // slot. Otherwise moveTo is called on the bag with the arguments the other way round. Both
    // slots are always read, bag slot first.
    boolean toStorage = stream.readByte() > 0;
    short bagSlot = stream.readShort();
    short storageSlot = stream.readShort();
    if (toStorage) {
      this.manager.worldPanel.bagD.swapSlot(storageSlot, this.manager.worldPanel.bagB, bagSlot);
    } else {
      this.manager.worldPanel.bagB.swapSlot(bagSlot, this.manager.worldPanel.bagD, storageSlot);
    }
  }

  // restore 为 true 时从保存值恢复快捷键, 否则保存当前快捷键
  public void syncHotkeys(final boolean restore) {
    // Copies all five entries of both the skill and the item arrays in the chosen direction.
    for (int n = 0; n < 5; n++) {
      if (restore) {
        GameSync.skillKeys[n] = GameSync.savedSkillKeys[n];
        GameSync.itemKeys[n] = GameSync.savedItemKeys[n];
      } else {
        GameSync.savedSkillKeys[n] = GameSync.skillKeys[n];
        GameSync.savedItemKeys[n] = GameSync.itemKeys[n];
      }
    }
  }

  public void refreshListPanel(final Renderer renderer) {
    drawPointPage(renderer, false);
  }

  public void readGuildMembers(final PacketRecord decoder, final DataInputStream stream) throws IOException {
    // The table must be resized to the member count before it reads its rows. The guild name, rank
    // byte and contribution int follow the rows in that fixed order.
    short count = stream.readShort();
    this.memberTable.resize(count);
    this.memberTable.read(decoder, stream);
    this.manager.worldPanel.guildName = decoder.readString();
    this.manager.worldPanel.levelCheck = stream.readByte();
    this.manager.worldPanel.points[1] = stream.readInt();
    (this.manager.primaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 27);
    this.manager.primaryList.defaultB = 0;
    (this.manager.secondaryList = new ListWidget(this, this.manager)).open(this.manager.extraArchive, 22);
    this.manager.secondaryList.findCell(1).setText(this.manager.worldPanel.guildName);
    this.manager.secondaryList.findCell(4).setText("\u5f53\u524d\u516c\u4f1a\u8d21\u732e:" + this.manager.worldPanel.points[1]);
    // With no members, the list shows a placeholder and gets no automatic focus.
    if (this.memberTable.rowCount == 0) {
      this.manager.primaryList.findCell(0).setTextAt("\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u5e2e\u4f1a", -1);
      this.manager.primaryList.autoFocus = false;
    } else {
      Layer layer = this.manager.primaryList.rowAt(0);
      layer.cloneChain(this.memberTable.rowCount);
      for (int n = 0; n < this.memberTable.rowCount; ++n, layer = layer.next) {
        layer.findWidget(0).setTextAt(this.memberTable.getString(7, n), -1);
        // 不在线的成员显示为灰色
        if (this.memberTable.getShort((short) 8, n) <= 0) {
          layer.findWidget(0).writeBytes(148, 8421504, 1);
        }
        layer.findWidget(2).setTextAt((int) this.memberTable.getByte((byte) 5, n) + "\u7ea7", -1);
        // The rank byte picks the n-th '|'-separated token. Many tokens are empty, so only some
        // rank values produce a title.
        layer.findWidget(3).setTextAt(StringUtil.token("|||\u5c0f\u9ed1\u5c4b|||\u89c1\u4e60||||\u4f1a\u5458|||||\u5e72\u90e8|||||\u5b98\u5458|||||\u526f\u4f1a\u957f|||||\u4f1a\u957f||",
            '|', this.memberTable.getByte((byte) 6, n)), -1);
      }
      this.manager.primaryList.focusFirst();
    }
  }

  public void readMoney(final DataInputStream stream) throws IOException {
    // Gold is read before gems, both as 4-byte ints.
    this.manager.worldPanel.scoreA = stream.readInt();
    this.manager.worldPanel.pageLimit = stream.readInt();
  }

  public int getSavedHotkey(final int index, final boolean skill) {
    // Both arrays are bounds-checked against savedSkillKeys.length. An index outside that range,
    // such as -1 or 5 when the length is 5, returns 0.
    return index < GameSync.savedSkillKeys.length && index >= 0
        ? (skill ? GameSync.savedSkillKeys[index] : GameSync.savedItemKeys[index])
        : 0;
  }

  /**
   * The index is stored before the state change so the detail state can read it.
   */
  public void showDetail(final int detailIndex) {
    this.pageIndex = detailIndex;
    setPendingScene(3);
  }

  public void refreshGridPanel(final Renderer renderer) {
    drawEquipGrid(renderer, false);
  }

  public void readRequests(final PacketRecord decoder, final DataInputStream stream) throws IOException {
    // A non-zero count resizes the table, then reads requestCount before the rows. A zero count
    // empties the table and shows message 123 only if requestCount was non-zero, without resetting
    // requestCount.
    byte count = stream.readByte();
    if (count != 0) {
      this.mailTable.resize(count);
      this.mailPage = stream.readShort();
      this.mailTable.read(decoder, stream);
    } else {
      this.mailTable.resize(0);
      if (this.mailPage != 0) {
        this.manager.messagePanel.show(123, null, 1, 0);
      }
    }
  }

  public void readBagState(final DataInputStream stream) throws IOException {
    // Reads a flag byte, gold, gems and then the bag contents, in that order.
    this.pendingCount = stream.readByte();
    this.manager.worldPanel.scoreA = stream.readInt();
    this.manager.worldPanel.pageLimit = stream.readInt();
    this.manager.worldPanel.bagB.readSlotsSized(stream);
  }

  public void applyChoice(final int option) {
    int choice = PollTask.setMode(option, this.manager.primaryList.focusedCell.getIndex() != 0);
    // 选择非 0 时清除 0x200 位
    this.flags2 |= 0x200;
    if (choice != 0) {
      this.flags2 -= 512;
    }
    // The flags and a marker byte are written and then committed together. The option box
    // selection is cleared afterwards.
    GameView.writeIntBytes(this.flags2, 708, 0);
    GameView.setMemoryByte((byte) 1, 4914);
    GameView.saveData();
    this.manager.primaryList.focusedCell.writeValue(305, -1);
  }

  public void refreshDetailPanel(final Renderer renderer) {
    drawUpgradePage(renderer, false);
  }
/*
 * Drives one scene that draws and handles several item-grid pages (bag, warehouse, sell stall,
 * inlay, equipment locking) and reads the server packets that fill its tables. The draw methods
 * run once per frame: they draw the grid, turn a pressed slot button (an id offset from a base)
 * into a row/column selection, then act on `Input.pressedKey` by opening `manager.itemPicker`,
 * sending a request, or answering a pending dialog according to `manager.actionState`. The read
 * methods consume fields from a `DataInputStream` in a fixed order and store them in
 * `attributeTable`, `itemList`, `manager.playerData` and the list widgets. The friend methods
 * share `attributeTable` with the rows of `manager.friendList`, kept index-aligned.
 */


    /**
     * Reads the fields in stream order; the unnamed int is read and discarded only to keep later
     * fields aligned. The timestamp label is built with plain integer arithmetic and no zero
     * padding: a `time` of 905 becomes "9:5", and `date` is split into its top digits, the next
     * two and the last two. The info list is rebuilt with 34 rows and cells 0, 2 and 1 get the
     * name, partner and timestamp.
     */
    public void readPageData(final PacketRecord packet, final DataInputStream in) throws IOException {
        this.attachIndex = in.readInt();
        final String houseName = packet.readString();
        this.pendingCount = in.readByte();
        in.readInt();
        final int date = in.readInt();
        final int time = in.readUnsignedShort();
        final String partner = packet.readString();
        this.posX = in.readInt();
        this.posY = in.readInt();
        this.equipment = new Inventory();
        this.equipment.readSlotsSized(in);
        this.manager.secondaryList = new ListWidget(this, this.manager);
        this.manager.secondaryList.open(this.manager.extraArchive, 34);
        this.manager.secondaryList.findCell(0).setText(houseName);
        this.manager.secondaryList.findCell(2).setText(partner);
        this.manager.secondaryList.findCell(1).setText(date / 10000 + "-" + date / 100 % 100 + "-" + date % 100 + " " + time / 100 + ":" + time % 100);
    }

    /**
     * A leading byte above zero means one new friend record follows. The row widget is chosen
     * before the table grows: with an empty table the existing row 0 (which held the empty-list
     * label) is reused, otherwise the last row is cloned with its index plus one. The record is
     * then read into the new last table row so that table row and widget row share the same index.
     */
    public void readFriendEntry(final PacketRecord record, final DataInputStream stream) throws IOException {
        if (stream.readByte() > 0) {
            Layer layer;
            if (this.friendTable.rowCount == 0) {
                layer = this.manager.primaryList.rowAt(this.friendTable.rowCount + 0);
                layer.index = 0;
            }
            else {
                final Layer prevLayer = this.manager.primaryList.rowAt(this.friendTable.rowCount + 0 - 1);
                layer = prevLayer.cloneOne(prevLayer.index + 1);
            }
            this.friendTable.resize(this.friendTable.rowCount + 1);
            this.friendTable.readRow(record, stream, this.friendTable.rowCount - 1);
            this.fillFlagLabels(layer, this.friendTable.rowCount - 1);
            this.manager.primaryList.autoFocus = true;
            layer.activateFirst();
        }
    }

    /**
     * Looks up the row by the id in column 0; a negative result skips the update, so an unknown id
     * is ignored.
     */
    public void readDeleteEntry(final DataInputStream stream) throws IOException {
        final int id = stream.readInt();
        final int i = this.friendTable.indexOfInt(0, id);
        if (i >= 0) {
            // clear status bit 0x20 and mark the row as deleted
            this.friendTable.setByteValue((byte)9, i, (this.friendTable.getByte((byte)9, i) | 0x20) - 32);
            this.manager.primaryList.rowAt(i).findWidget(0).setTextAt(this.friendTable.getString(1, i) + "(\u5220\u9664)", -1);
        }
    }

    /**
     * True when the given bit of `flags2` is 0, e.g. flags2 = 5 and bit 1 gives true, bit 2 gives
     * false. Java masks the shift count to its low five bits, so bit 33 tests bit 1.
     */
    public boolean isFlagClear(final int bit) {
        return (this.flags2 & 1 << bit) == 0;
    }

    /**
     * Same lookup as `readDeleteEntry`, but only the status byte changes and no label is touched.
     */
    public void readRemoveEntry(final DataInputStream stream) throws IOException {
        final int id = stream.readInt();
        final int i = this.friendTable.indexOfInt(0, id);
        if (i >= 0) {
            // clear the two low status bits
            this.friendTable.setByteValue((byte)9, i, (this.friendTable.getByte((byte)9, i) | 0x3) - 3);
        }
    }

    /**
     * Sell-stall page over the bag: `onSale` stays -1 for an empty slot, is 0 for an item not on
     * sale and positive for one already listed, and the confirm key acts on those three cases.
     */
    void drawSellPage(final Renderer canvas) {
        this.drawPanel(canvas, this.manager.worldPanel.bagB, false, 3);
        final int index = this.gridRow * 8 + this.gridCol + this.gridOffset;
        byte onSale = -1;
        // Only an occupied slot reads its sale byte and gets a confirm button label; an empty slot
        // leaves `onSale` at -1, so confirm does nothing.
        if (!this.manager.worldPanel.bagB.slots[index].isZeroIndex()) {
            onSale = this.manager.worldPanel.bagB.codec.getByte((byte)1, index);
            if (onSale > 0) {
                GameMain.drawCenterSoftKey("\u4e0b\u67b6", 16751929, 0);
            }
            else {
                GameMain.drawCenterSoftKey("\u4e0a\u67b6", 16751929, 0);
            }
        }
        // grid slot buttons use ids starting at 24592
        final int key = GameView.pressedKey;
        if (key < this.manager.worldPanel.bagB.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            // Tapping the cell that is already selected is turned into confirm key 23; any other
            // cell moves the cursor. Example: n = 19 gives column 19 % 8 = 3 and row (19 - 3) / 8
            // = 2.
            if (this.gridOffset + n == index) {
                GameView.pressedKey = 23;
            }
            else {
                this.gridCol = n % 8;
                this.gridRow = (n - this.gridCol) / 8;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                if (this.fromMainMenu) {
                    this.fromMainMenu = false;
                    this.setPendingScene(77);
                    break;
                }
                break;
            }
            case 5: {
                this.manager.sendPacketWithArg(GameSync.buildStallRequest((byte) 1, false), 407, -1);
                break;
            }
            case 12:
            case 23: {
                // A listed item (positive) gets a request to take it down with opcode 411; an
                // unlisted one opens the item picker in mode 65 aimed at this slot so the player
                // can set it up.
                if (onSale >= 0) {
                    if (onSale > 0) {
                        this.manager.sendPacketWithArg(GameSync.buildUnlistRequest(false, index), 411, -1);
                        break;
                    }
                    this.manager.friendPanel.setPendingScene(65);
                    this.manager.friendPanel.currentPetIndex = index;
                    break;
                }
                break;
            }
            // Dialog replies return early after drawing the buttons themselves, so the shared
            // button drawing at the end is skipped; only this reply closes the panel when the
            // action state is 0.
            case 328087: {
                switch (this.manager.pendingCommand) {
                    case 0: {
                        this.requestHide();
                        GameMain.drawLeftSoftKey("\u6446\u644a", 16751929, 0);
                        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        GameMain.drawLeftSoftKey("\u6446\u644a", 16751929, 0);
                        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                }
            }
            case 328091: {
                switch (this.manager.pendingCommand) {
                    case 0: {
                        GameMain.drawLeftSoftKey("\u6446\u644a", 16751929, 0);
                        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        GameMain.drawLeftSoftKey("\u6446\u644a", 16751929, 0);
                        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                }
            }
        }
        GameMain.drawLeftSoftKey("\u6446\u644a", 16751929, 0);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Inlay page: `cellItems` lists candidate items, and its column 0 maps each grid cell to a bag
     * slot. Confirming on an equipment item asks the server-side dialog flow to proceed, and the
     * dialog replies then send the inlay request built from `apprenticeCount` and `itemIndex`.
     */
    void drawInlayPage(final Renderer canvas) {
        this.manager.drawScreenPanel(canvas, 0, 480);
        this.updateCursor(canvas, this.cellItems, 12, 111, 8, 3, 9);
        final int key = GameView.pressedKey;
        if (this.gridOffset + key < this.cellItems.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            // A tap on the current cell becomes confirm key 5, which the switch below handles like
            // 12 and 23.
            if (n == this.gridRow * 8 + this.gridCol) {
                GameView.pressedKey = 5;
            }
            else {
                this.gridCol = n % 8;
                this.gridRow = (n - this.gridCol) / 8;
            }
        }
        final int index = this.gridRow * 8 + this.gridCol + this.gridOffset;
        // The tooltip is drawn only for a grid position inside `cellItems`, using the bag slot it
        // maps to.
        if (index >= 0 && index < this.cellItems.size) {
            final short slot = this.cellItems.codec.getShort((short) 0, index);
            if (!this.manager.worldPanel.bagB.slots[slot].isZeroIndex()) {
                this.manager.drawItemEffectsSimple(canvas, 0, 176, this.manager.worldPanel.bagB.slots[slot]);
            }
        }
        switch (this.sceneId) {
            case 47: {
                GameMain.drawOutlinedText(canvas, "\u3010\u9009\u62e9\u9576\u5d4c\u7684\u76ee\u6807\u3011", 15, 80, 15893260, 1782066, 20);
                break;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.setPendingScene(115);
                break;
            }
            case 5:
            case 12:
            case 23: {
                this.apprenticeCount = this.gridRow * 8 + this.gridCol + this.gridOffset;
                // When the cell is out of range or its item is not equipment, the method returns
                // here without drawing the send and cancel buttons for this frame.
                if (this.apprenticeCount >= 0 && this.apprenticeCount < this.cellItems.size) {
                    // map the grid cell to its bag slot
                    this.apprenticeCount = this.cellItems.codec.getShort((short) 0, this.apprenticeCount);
                    if (this.manager.worldPanel.bagB.slots[this.apprenticeCount].isPositiveIndex()) {
                        switch (this.sceneId) {
                            case 47: {
                                // In scene 47, an item without a free socket gets message 426;
                                // otherwise message 177 is shown with its last argument set to 1.
                                if (!this.manager.hasEquipFlags(this.manager.worldPanel.bagB.slots[this.apprenticeCount])) {
                                    this.manager.messagePanel.show(426, null, 1, 0);
                                    break;
                                }
                                this.manager.messagePanel.show(177, null, 1, 1);
                                break;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 196785: {
                // Uses the bag slot stored in `apprenticeCount` at confirm time together with
                // `itemIndex`; the 197132 reply below sends the same request with -1 as the second
                // value.
                this.manager.sendPacketWithArg(GameSync.buildInlayRequest(this.apprenticeCount, this.itemIndex), 180, -1);
                break;
            }
            case 196786:
            case 196789:
            case 197024: {
                this.setPendingScene(115);
                break;
            }
            case 197132: {
                this.manager.sendPacketWithArg(GameSync.buildInlayRequest(this.apprenticeCount, -1), 525, -1);
                break;
            }
            case 327860: {
                // In this and the following replies, action state 0 shows a message and any other
                // state cancels the pending server sender.
                switch (this.manager.pendingCommand) {
                    case 0: {
                        this.manager.messagePanel.show(178, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        break;
                    }
                }
                break;
            }
            case 328098: {
                switch (this.manager.pendingCommand) {
                    case 0: {
                        this.manager.messagePanel.show(416, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        break;
                    }
                }
                break;
            }
            case 328149: {
                switch (this.manager.pendingCommand) {
                    case 0: {
                        this.manager.messagePanel.show(468, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        break;
                    }
                }
                break;
            }
            case 328205: {
                switch (this.manager.pendingCommand) {
                    case 0: {
                        // Which message follows depends on `playerData.inlayMode`: 527 when it is
                        // 0, otherwise 526.
                        if (this.manager.worldPanel.inlayMode == 0) {
                            this.manager.messagePanel.show(527, null, 1, 0);
                            break;
                        }
                        this.manager.messagePanel.show(526, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        break;
                    }
                }
                break;
            }
        }
        switch (this.sceneId) {
            case 47: {
                GameMain.drawLeftSoftKey("\u9576\u5d4c", 16751929, 0);
                break;
            }
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads a whole friend list: the table is created once with its column layout and reused,
     * sized to the count read first, then filled. Both list widgets are rebuilt each time, so
     * earlier rows and focus are discarded.
     */
    public void readFriendList(final PacketRecord packet, final DataInputStream in) throws IOException {
        final short totalSize = in.readShort();
        if (this.friendTable == null) {
            this.friendTable = new RecordTable(170168899L, 10);
        }
        this.friendTable.allocate(totalSize);
        this.friendTable.read(packet, in);
        this.manager.primaryList = new ListWidget(this, this.manager);
        this.manager.primaryList.open(this.manager.extraArchive, 20);
        this.manager.secondaryList = new ListWidget(this, this.manager);
        this.manager.secondaryList.open(this.manager.extraArchive, 16);
        // With no rows the list shows a single placeholder label and auto focus is turned off;
        // `readFriendEntry` later reuses that row 0.
        if (this.friendTable.rowCount == 0) {
            this.manager.primaryList.findCell(0).setTextAt("\u6ca1\u6709\u4efb\u4f55\u597d\u53cb", -1);
            this.manager.primaryList.autoFocus = false;
        }
        else {
            Layer layer = this.manager.primaryList.rowAt(0);
            // Clones row 0 into one widget per record, then walks the `next` chain alongside the
            // table index so each widget row gets the labels of the matching record.
            layer.cloneChain(this.friendTable.rowCount);
            int slotPos = 0;
            while (slotPos < this.friendTable.rowCount) {
                this.fillFlagLabels(layer, slotPos);
                ++slotPos;
                layer = layer.next;
            }
            this.manager.primaryList.focusFirst();
        }
    }

    /**
     * A leading byte of 0 means success; any other value only shows message 386. On success the
     * amounts are applied only when the role id equals the local player's id, in which case gold
     * is replaced and two trailing ints are skipped.
     */
    public void readRewardMessage(final DataInputStream stream) throws IOException {
        if (stream.readByte() == 0) {
            final int role = stream.readInt();
            if (role == this.manager.mainPanel.playerPet.timer) {
                final short bonus1 = stream.readShort();
                final short bonus2 = stream.readShort();
                this.manager.worldPanel.scoreA = stream.readInt();
                stream.readInt();
                stream.readInt();
                // Each bonus is shown only when positive, with its amount prefixed to a fixed unit
                // string.
                if (bonus1 > 0) {
                    this.manager.messagePanel.show(319, bonus1 + "\u91d1\u5e01", 1, 0);
                }
                if (bonus2 > 0) {
                    this.manager.messagePanel.show(320, bonus2 + "\u5c0f\u65f6", 1, 0);
                }
            }
        }
        else {
            this.manager.messagePanel.show(386, (String) null, 1, 0);
        }
    }

    public boolean isSmallIndex(final int index) {
        return index < 2;
    }

    /**
     * Maps 0 to 3 to fixed names; any other value returns the empty string.
     */
    public String getRaceName(final int kind) {
        String name = "";
        switch (kind) {
            case 0: {
                name = "\u4eba\u65cf";
                break;
            }
            case 1: {
                name = "\u6697\u591c\u7cbe\u7075";
                break;
            }
            case 2: {
                name = "\u725b\u5934\u4eba";
                break;
            }
            case 3: {
                name = "\u8840\u7cbe\u7075";
                break;
            }
        }
        return name;
    }

    /**
     * Adds only the first eight of the eleven counters; the running total is narrowed back to
     * `short` on each `+=`.
     */
    public short sumStats() {
        short total = 0;
        for (int i = 0; i < 8; ++i) {
            total += this.slotCounts[i];
        }
        return total;
    }

    /**
     * Bag page with a second, warehouse grid: `inBag` decides which grid the cursor and confirm
     * key act on, and the absolute slot index is taken from the matching cursor.
     */
    void drawBagPage(final Renderer canvas) {
        this.drawPanel(canvas, this.manager.worldPanel.bagB, true, 0);
        int index = this.gridRow * 8 + this.gridCol + this.gridOffset;
        if (!this.gridActive) {
            index = this.otherRow * 8 + this.otherCol + this.otherOffset;
        }
        final int key = GameView.pressedKey;
        if (this.gridOffset + key < this.manager.worldPanel.bagB.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            if (this.gridOffset + n == index) {
                GameView.pressedKey = 5;
            }
            else if (8 != 0) {
                // A tap on the bag grid moves focus to it and resets `otherOffset`, the warehouse
                // offset.
                this.gridCol = n % 8;
                this.gridRow = (n - this.gridCol) / 8;
                this.gridActive = true;
                this.otherOffset = 0;
            }
        }
        // warehouse slot buttons use ids starting at 24848
        if (this.otherOffset + key < this.manager.worldPanel.bagD.size + 24848 && key >= 24848) {
            final int n = key - 24848;
            if (this.otherOffset + n == index) {
                GameView.pressedKey = 5;
            }
            else if (8 != 0) {
                this.gridActive = false;
                this.otherCol = n % 8;
                this.otherRow = (n - this.otherCol) / 8;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                if (this.fromMainMenu) {
                    this.fromMainMenu = false;
                    this.setPendingScene(77);
                    break;
                }
                break;
            }
            case 5:
            case 12:
            case 23: {
                // In the bag, an occupied slot opens the item picker, mode 42 in scene 64 and mode
                // 5 otherwise; in the warehouse, an occupied slot sends a take-out request with
                // opcode 321, built by a different builder in scene 64. Empty slots do nothing.
                if (this.gridActive) {
                    if (!this.manager.worldPanel.bagB.slots[index].isZeroIndex()) {
                        if (this.sceneId == 64) {
                            this.manager.friendPanel.setPendingScene(42);
                        }
                        else {
                            this.manager.friendPanel.setPendingScene(5);
                        }
                        this.manager.friendPanel.currentPetIndex = index;
                        break;
                    }
                    break;
                }
                else {
                    if (this.manager.worldPanel.bagD.slots[index].isZeroIndex()) {
                        break;
                    }
                    if (this.sceneId == 64) {
                        this.manager.sendPacketWithArg(buildBoolIntPacket(true, index), 321, -1);
                        break;
                    }
                    this.manager.sendPacketWithArg(buildBoolIntPacket(true, index), 321, -1);
                    break;
                }
            }
            case 328001: {
                switch (this.manager.pendingCommand) {
                    case 0: {
                        break;
                    }
                    default: {
                        this.manager.messagePanel.dismiss();
                        break;
                    }
                }
                break;
            }
        }
        // The send button shows the menu label in the bag, and in the warehouse only when the
        // selected slot holds an item.
        if (this.gridActive) {
            GameMain.drawLeftSoftKey("\u83dc\u5355", 16751929, 0);
        }
        else if (!this.manager.worldPanel.bagD.slots[index].isZeroIndex()) {
            GameMain.drawLeftSoftKey("\u653e\u5165\u80cc\u5305", 16751929, 0);
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads one item block whose shape depends on the leading code: `buttonCode` picks the column
     * layout of `itemList` and then which trailing section follows. Codes without a layout (such
     * as 4 or 27 to 32) leave `itemList` null, and their record count is read but not used.
     */
    public void readItemBlock(final PacketRecord packet, final DataInputStream in) throws IOException {
        this.buttonCode = (short) in.readByte();
        this.craftState = in.readByte();
        this.flagByte = in.readByte();
        // The summary is read with its flag false only for code 12.
        this.manager.worldPanel.readLevelData(in, this.buttonCode != 12);
        this.headerFieldB = in.readInt();
        final short recordCount = in.readShort();
        this.shopTable = null;
        switch (this.buttonCode) {
            case 2:
            case 3:
            case 13:
            case 19: {
                this.shopTable = new RecordTable(652L, 4);
                break;
            }
            case 10: {
                this.shopTable = new RecordTable(56922764L, 9);
                break;
            }
            case 12: {
                this.shopTable = new RecordTable(652L, 4);
                break;
            }
            case 14: {
                this.shopTable = new RecordTable(4L, 1);
                break;
            }
            case 1:
            case 16: {
                this.shopTable = new RecordTable(37516L, 6);
                break;
            }
            case 15:
            case 17: {
                this.shopTable = new RecordTable(1164L, 4);
                break;
            }
        }
        if (this.shopTable != null) {
            this.shopTable.allocate(recordCount);
            this.shopTable.read(packet, in);
        }
        switch (this.buttonCode) {
            case 1:
            case 15: {
                this.manager.worldPanel.readPieceDetail(packet, in);
                break;
            }
            case 2:
            case 3:
            case 19: {
                ((this.flagByte == 3) ? this.manager.worldPanel.bagD : this.manager.worldPanel.bagB).readSlots(packet, in, true, 3);
                break;
            }
            case 4: {
                this.manager.worldPanel.readPieces(packet, in, true);
                break;
            }
            case 10: {
                this.manager.worldPanel.bagB.readSlotFlags(in);
                break;
            }
            case 12: {
                this.manager.worldPanel.nickname = packet.readString();
                break;
            }
            case 14: {
                // Code 14 passes a byte and a string read from the stream to `initTreeNodes`.
                this.initTreeNodes(in.readByte(), packet.readString());
                break;
            }
            case 16:
            case 17:
            case 32: {
                this.manager.worldPanel.readPieces(packet, in, false);
                break;
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                this.manager.worldPanel.bagB.readSlotFlags(in);
                break;
            }
        }
    }

    public void readBodyState(final DataInputStream in) throws IOException {
        this.claimedCount = in.readByte();
        this.manager.worldPanel.scoreA = in.readInt();
    }

    public String getGenderName(final int index) {
        String name = "";
        switch (index) {
            case 0: {
                name = "\u7537";
                break;
            }
            case 1: {
                name = "\u5973";
                break;
            }
        }
        return name;
    }

    /**
     * Sizes both per-slot byte arrays to the current bag size and resets focus to the bag; it must
     * run again if the bag size changes, since the draw methods index these arrays by bag slot.
     */
    public void initBuffers() {
        this.lockFlags = new byte[this.manager.worldPanel.bagB.size];
        this.offerFlags = new byte[this.manager.worldPanel.bagB.size];
        this.gridActive = true;
    }

    /**
     * Bag-only version of the bag page: a tap on the selected cell becomes confirm key 5, and
     * confirm on an occupied slot opens the item picker in mode 5.
     */
    void drawMenuPage(final Renderer canvas) {
        this.drawPanel(canvas, this.manager.worldPanel.bagB, false, 0);
        final int index = this.gridRow * 8 + this.gridCol + this.gridOffset;
        final int key = GameView.pressedKey;
        if (this.gridOffset + key < this.manager.worldPanel.bagB.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            if (this.gridOffset + n == index) {
                GameView.pressedKey = 5;
            }
            else if (8 != 0) {
                this.gridCol = n % 8;
                this.gridRow = (n - this.gridCol) / 8;
                this.gridActive = true;
                this.otherOffset = 0;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                if (this.fromMainMenu) {
                    this.fromMainMenu = false;
                    this.setPendingScene(77);
                    break;
                }
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (!this.manager.worldPanel.bagB.slots[index].isZeroIndex()) {
                    this.manager.friendPanel.setPendingScene(5);
                    this.manager.friendPanel.currentPetIndex = index;
                    break;
                }
                break;
            }
        }
        if (this.gridActive) {
            GameMain.drawLeftSoftKey("\u83dc\u5355", 16751929, 0);
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads, in order, a short, a byte count that sizes `dataBuffer2`, that many records, a sized
     * inventory into `extraMap`, then gold and points.
     */
    public void readSkillData(final PacketRecord record, final DataInputStream stream) throws IOException {
        this.actionIndex2 = stream.readShort();
        final byte count = stream.readByte();
        this.auctionTable.allocate(count);
        this.auctionTable.read(record, stream);
        this.auctionItems.readSlotsSized(stream);
        this.manager.worldPanel.scoreA = stream.readInt();
        this.manager.worldPanel.pageLimit = stream.readInt();
    }

    public void readMapState(final DataInputStream in) throws IOException {
        this.manager.worldPanel.scoreA = in.readInt();
        this.manager.worldPanel.pageLimit = in.readInt();
        this.manager.worldPanel.bagB.readSlotFlags(in);
    }

    /**
     * An equipment slot's x: scaled by 5/4 with integer division, e.g. 27 * 5 / 4 = 135 / 4 = 33.
     */
    public int getSlotX(final int index) {
        return this.slotXs[index] * 5 / 4;
    }

    /**
     * Equipment locking page: the bag grid toggles lock bits in `lockFlags`, and a row of up to
     * eight picked-up items under it has its own cursor `bagCursor`. Submitting sends the whole
     * `lockFlags` array.
     */
    void drawEquipPage(final Renderer canvas) {
        final int bagSize = this.manager.worldPanel.bagE.size;
        this.drawPanel(canvas, this.manager.worldPanel.bagB, false, 0);
        final int index = this.gridOffset + this.gridRow * 8 + this.gridCol;
        final int key = GameView.pressedKey;
        if (key < this.manager.worldPanel.bagB.size + 24592 && key >= 24592) {
            this.gridActive = true;
            final int n = key - 24592;
            if (this.gridOffset + n == index) {
                GameView.pressedKey = 5;
            }
            else if (8 != 0) {
                this.gridCol = n % 8;
                this.gridRow = (n - this.gridCol) / 8;
            }
        }
        // The picked-up row registers its buttons as k + 24848, apart from the bag grid's.
        if (key < bagSize + 24848 && key >= 24848) {
            this.gridActive = false;
            final int n = key - 24848;
            if (n != this.bagCursor) {
                this.bagCursor = n;
            }
        }
        if (this.gridActive) {
            switch (GameView.pressedKey) {
                case 5:
                case 12:
                case 23: {
                    final byte[] lockFlags = this.lockFlags;
                    final int position = index;
                    // Flips lock bit 0 of the selected slot, so confirming twice restores it.
                    lockFlags[position] ^= 0x1;
                    break;
                }
            }
        }
        else {
            switch (GameView.pressedKey) {
                case 11: {
                    // Directional keys move `bagCursor` within 0 to `bagSize - 1`; 11 and 21 step
                    // back and 13 and 22 step forward. Keys 9 and 19 hand focus back to the bag
                    // grid.
                    this.bagCursor = GameView.prevIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 13: {
                    this.bagCursor = GameView.nextIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 22: {
                    this.bagCursor = GameView.nextIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 21: {
                    this.bagCursor = GameView.prevIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 9:
                case 19: {
                    this.gridActive = true;
                    break;
                }
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.manager.messagePanel.show(243, null, 1, 1);
                this.active2 = false;
                break;
            }
            case 196851: {
                // Sends every slot's lock byte at once; -1 is passed alongside the array, and 245
                // and 246 to the send call.
                this.manager.sendPacketWithArg(GameSync.buildLockRequest(this.lockFlags, -1), 245, 246);
                break;
            }
            case 196856:
            case 196854: {
                this.requestHide();
                break;
            }
            case 327925: {
                this.manager.messagePanel.show(248, null, 1, 0);
                break;
            }
        }
        this.manager.drawScreenPanel(canvas, 206, 50);
        GameMain.drawOutlinedText(canvas, "\u3010\u62fe\u53d6\u7684\u88c5\u5907\u3011", 15, 206, 15893260, 1782066, 20);
        int y = 206 + 29;
        // Draws eight fixed cells 36 px apart from x = 10, e.g. k = 3 gives x = 118. Only occupied
        // cells get a button and an icon, and the cursor frame blinks, shown while `frameCount %
        // 16` is below 8, i.e. 8 frames out of 16.
        for (int k = 0; k < 8; ++k) {
            final int x = k * 36 + 10;
            canvas.setColor(10975823);
            canvas.fillRect(x - 1, y - 1, 18, 18);
            canvas.setColor(0);
            canvas.fillRect(x, y, 16, 16);
            if (k < this.manager.worldPanel.bagE.size && !this.manager.worldPanel.bagE.slots[k].isZeroIndex()) {
                this.addButton(k + 24848, x, y, 16, 16);
                this.manager.drawItemIcon(canvas, x, y, this.manager.worldPanel.bagE.slots[k]);
            }
            if (this.bagCursor == k && GameView.frameCount % 16 < 8 && !this.gridActive) {
                this.manager.drawFlashBox(canvas, x - 2, y - 2, 16, 16, 16777215);
            }
        }
        if (!this.gridActive) {
            // Tooltip for the item under `bagCursor` while the row has focus; the cursor must stay
            // inside `equipBag.slots`.
            this.manager.drawItemEffectsSimple(canvas, 0, 0, this.manager.worldPanel.bagE.slots[this.bagCursor]);
        }
        GameMain.drawLeftSoftKey("\u9009\u62e9", 16751929, 0);
        GameMain.drawRightSoftKey("\u63d0\u4ea4", 16751929, 0);
    }

    /**
     * Reads two strings (the second is discarded), a flag word, then a run of shorts whose length
     * depends on which flag bits are set, and finally an optional inventory.
     */
    public void readEquipLayout(final PacketRecord record, final DataInputStream stream) throws IOException {
        this.labelText = record.readString();
        record.readString();
        this.filterMask = stream.readInt();
        final int n = 10;
        this.attributeOffsets = new short[n];
        // each set flag bit adds a block of attribute values; attrIndex2 holds the block offsets
        short offset = 0;
        // Blocks are laid out in the fixed order of bits 0x1, 0x8, 0x2, 0x40, 0x80, 0x100 and
        // 0x200, with sizes 8, 3, 13, 1, 9, 3 and 1. Example: flags 0x3 gives attrIndex2[0] = 0,
        // attrIndex2[1] = 8, and 21 shorts are read. Entries for unset bits, and entries 2, 4 and
        // 5, stay 0.
        if ((this.filterMask & 0x1) != 0x0) {
            this.attributeOffsets[0] = offset;
            offset += 8;
        }
        if ((this.filterMask & 0x8) != 0x0) {
            this.attributeOffsets[3] = offset;
            offset += 3;
        }
        if ((this.filterMask & 0x2) != 0x0) {
            this.attributeOffsets[1] = offset;
            offset += 13;
        }
        if ((this.filterMask & 0x40) != 0x0) {
            this.attributeOffsets[6] = offset;
            ++offset;
        }
        if ((this.filterMask & 0x80) != 0x0) {
            this.attributeOffsets[7] = offset;
            offset += 9;
        }
        if ((this.filterMask & 0x100) != 0x0) {
            this.attributeOffsets[8] = offset;
            offset += 3;
        }
        if ((this.filterMask & 0x200) != 0x0) {
            this.attributeOffsets[9] = offset;
            ++offset;
        }
        this.attributes = new short[offset];
        for (int i = 0; i < offset; ++i) {
            this.attributes[i] = stream.readShort();
        }
        this.equipItems = null;
        // Bit 0x10000000 means a sized inventory follows; without it `equipItems` is left null.
        if ((this.filterMask & 0x10000000) != 0x0) {
            this.equipItems = new Inventory();
            this.equipItems.readSlotsSized(stream);
        }
    }

    /**
     * An equipment slot's y, scaled as `getSlotX` scales x, e.g. 49 * 5 / 4 = 245 / 4 = 61.
     */
    public int getSlotY(final int index) {
        return this.slotYs[index] * 5 / 4;
    }

    /**
     * Rebuilds `auxTable` from the world's actors rather than sending anything. It makes two
     * passes over actor ids 1 to 1023: the first counts those with state 1 to size the table, and
     * the second writes one row per such actor in the same order. Every counted actor is cast to
     * `Pet`.
     */
    public void collectNearbyPlayers() {
        this.playerIndex = 0;
        this.nearbyPlayerCount = 0;
        for (int i = 1; i < 1024; ++i) {
            if (this.manager.mainPanel.units[i].state == 1) {
                ++this.nearbyPlayerCount;
            }
        }
        this.playerTable.allocate(this.nearbyPlayerCount);
        if (this.nearbyPlayerCount > 0) {
            int slot = 0;
            for (int j = 1; j < 1024; ++j) {
                if (this.manager.mainPanel.units[j].state == 1) {
                    final Pet actor = (Pet) this.manager.mainPanel.units[j];
                    this.playerTable.setString(1, slot, actor.name);
                    this.playerTable.setInt(0, slot, actor.timer);
                    this.playerTable.setByteValue((byte) 6, slot, actor.flags);
                    this.playerTable.setByteValue((byte) 5, slot, actor.status);
                    this.playerTable.setByteValue((byte) 4, slot, actor.level);
                    this.playerTable.setByteValue((byte) 2, slot, (byte) actor.stats[0]);
                    ++slot;
                }
            }
        }
        // After the rows are written the count is raised by one, so `nearbyPlayerCount` ends one above
        // the number of table rows, e.g. 3 matching actors leave it at 4.
        ++this.nearbyPlayerCount;
    }

    /**
     * True when playerId is in the friend list (column 0 of friendTable); no list yet means no friends.
     */
    public boolean isFriend(final int playerId) {
        return this.friendTable != null && this.friendTable.indexOfInt(0, playerId) >= 0;
    }
/*
 * Builds the screens of a character menu scene and reads several server replies into dialogs and
 * tables. The draw methods run once per frame, render a panel, and then act on the key or touch
 * code held in GameView.pressedKey; that action may be a scene switch, a request, or a cursor
 * move. The read methods parse packet fields in a fixed order, so each must consume exactly what
 * the stream carries. The menu builders fill the paired buttonLabels and buttonIds2 arrays, and
 * optionCount records how many entries are in use. The Piece singletons SOLID, BASIC and SPECIAL
 * carry the craft selection from the target panel to the synthesis screen.
 */
/**
 * Menu scene: draws the synthesis, target, skill list and pet panels, fills the option menus and
 * reads the matching server replies into dialogs.
 */


    /**
     * Derives the BASIC piece from SOLID's table entry, for example a tradeable value of 25 gives
     * tier 2, packs level 3 with the SOLID attribute and uses offset 12. It then draws the three
     * pieces and the prompt and handles the keys.
     */
    public void drawSynthesis(Renderer renderer) {
        short tableIndex = Piece.SOLID.tableIndex;
        int level = Inventory.tradeable[tableIndex] / 10;
        short packed = Piece.pack(Inventory.attrMap[Piece.SOLID.getNormalIndex()], level + 1);
        int offset = tierOffsets[level];
        Piece.BASIC.setType(packed, offset);
        short basicIndex = Piece.BASIC.tableIndex;
        // The screen is cleared and redrawn in full every call, so this runs once per frame.
        GameView.clearScreen(0);
        manager.drawScreenPanel(renderer, 0, 480);
        manager.drawDarkBox(renderer, 40, 43, 80, 80);
        manager.drawDarkBox(renderer, 200, 43, 80, 80);
        manager.drawDarkBox(renderer, 120, 133, 80, 80);
        renderer.setColor(16777215);
        renderer.drawString(Inventory.itemNames[basicIndex], 80, 91, 17);
        short specialIndex = Piece.SPECIAL.tableIndex;
        renderer.drawString(Inventory.itemNames[specialIndex], 240, 91, 17);
        renderer.drawString(Inventory.equipNames[tableIndex], 160, 185, 17);
        manager.drawItemIcon(renderer, 72, 51, Piece.BASIC);
        manager.drawItemIcon(renderer, 152, 141, Piece.SOLID);
        manager.drawItemIcon(renderer, 232, 51, Piece.SPECIAL);
        renderer.drawSprite(this.images.getEntry(0), 160, 75, 17);
        manager.drawDefaultFrame(renderer, 10, 223, 300, 92);
        renderer.setColor(8469776);
        renderer.drawString("确定合成吗？", 20, 233, 20);
        GameMain.drawLeftSoftKey("打造", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        switch (GameView.pressedKey) {
            case 4:
                this.setPendingScene(111);
                break;
            case 5:
                manager.messagePanel.show(539, null, 1, 1);
                break;
            // Builds a craft command from SOLID's index, itemIndex and pendingIndex; pendingIndex
            // is -1 when drawTargetPanel found a special type.
            case 197147:
                PacketBuffer command = GameSync.buildCraftRequest(Piece.SOLID.index, this.itemIndex, this.pendingIndex);
                manager.sendPacketWithArg(command, 540, -1);
                break;
            // Acts on the dialog result: choice 0 sends request 541, and any other choice closes
            // the sender.
            case 328220:
                switch (manager.pendingCommand) {
                    case 0:
                        manager.messagePanel.show(541, null, 1, 0);
                        break;
                    default:
                        manager.messagePanel.dismiss();
                }
        }

    }

    /**
     * The count byte must be read before the table rows, because allocate sizes the table that
     * read then fills.
     */
    public void readSkillPage(PacketRecord record, DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        this.skillPage.allocate(count);
        this.skillPage.read(record, stream);
    }

    /**
     * Maps types 7 and 9 to 18 to table indexes 1 to 11. Type 8 and every unlisted type fall
     * through to 0, so a caller cannot tell them apart from an unknown type.
     */
    public int mapTypeIndex(int type) {
        int index = 0;
        switch (type) {
            case 7:
                index = 10;
                break;
            case 9:
                index = 1;
                break;
            case 10:
                index = 2;
                break;
            case 11:
                index = 3;
                break;
            case 12:
                index = 4;
                break;
            case 13:
                index = 5;
                break;
            case 14:
                index = 6;
                break;
            case 15:
                index = 7;
                break;
            case 16:
                index = 8;
                break;
            case 17:
                index = 9;
                break;
            case 18:
                index = 11;
        }

        return index;
    }

    /**
     * Assumes buttonLabels holds at least 32 entries. buttonIds2 is not reset here, so each menu
     * builder writes the ids it uses.
     */
    public void clearMenu() {
        for (int i = 0; i < 32; i++) {
            this.buttonLabels[i] = "";
        }

        this.optionCount = 0;
        this.buttonIndex = 0;
    }

    /**
     * Shows an 8-wide item grid. The selected index is the row times 8, plus the column, plus the
     * scroll base; with row 1, column 3 and base 16 it is 27, and the index is checked against
     * cellItems.size before any slot is read.
     */
    public void drawTargetPanel(Renderer renderer) {
        GameView.clearScreen(0);
        manager.drawScreenPanel(renderer, 0, 480);
        this.updateCursor(renderer, this.cellItems, 12, 64, 8, 1, 12);
        int index = this.shopRow * 8 + this.shopCol + this.shopOffset;
        if (index < this.cellItems.size) {
            renderer.drawSprite(this.images.getEntry(103), 0, 130 + 5 + 145, 36);
            renderer.drawSprite(manager.buffSlotC.getOrLoad(9009, manager.fontLarge.getEntry(9)), 15, 130 + 145, 36);
            renderer.drawSprite(this.images.getEntry(121), 310, 130, 24);
            renderer.setColor(8469776);
            // The craft label appears only for slots whose index is positive.
            if (this.cellItems.slots[index].isPositiveIndex()) {
                renderer.drawString("打造:" + Inventory.equipNames[this.cellItems.slots[index].tableIndex], 155, 130 + 10, 20);
            }
        }

        GameMain.drawLeftSoftKey("选择", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        short pieceIndex;
        switch (GameView.pressedKey) {
            case 4:
                this.setPendingScene(115);
                break;
            case 5:
            case 12:
            case 23:
                // Confirm keys do nothing on an empty cell. Otherwise SOLID takes the slot's piece
                // and property 78 of the active panel's selected bag item is looked up; a value
                // sets SPECIAL and goes to scene 112, and -1 goes to scene 114.
                if (index < this.cellItems.size) {
                    this.apprenticeCount = this.shopRow * 8 + this.shopCol + this.shopOffset;
                    pieceIndex = this.cellItems.slots[index].index;
                    Piece.SOLID.setType(pieceIndex, 0);
                    short specialType = manager.worldPanel.bagB.slots[manager.friendPanel.currentPetIndex].getShortParam(78, (short) -1);
                    if (specialType != -1) {
                        // -1 marks that no pending index applies when the special piece comes from
                        // the bag item.
                        this.pendingIndex = -1;
                        Piece.SPECIAL.setType(specialType, 1);
                        this.setPendingScene(112);
                    } else {
                        this.setPendingScene(114);
                    }
                }
        }

    }

    /**
     * Field order is fixed: the count, the table rows, a selection short, and an extra object only
     * when that short is non-negative.
     */
    public void readActivityList(PacketRecord record, DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        this.activityList.allocate(count);
        this.activityList.read(record, stream);
        short selection = stream.readShort();
        if (selection >= 0) {
            pendingSelect = selection;
            record.readObject();
        }

        // The list is rebuilt from layout 8 on every reply, replacing any earlier list.
        manager.primaryList = new ListWidget(this, manager);
        manager.primaryList.open(manager.extraArchive, 8);
        // With no rows a single placeholder cell is shown and auto focus is turned off, so nothing
        // gets selected.
        if (this.activityList.rowCount == 0) {
            manager.primaryList.findCell(0).setTextAt("当前没有任何活动", -1);
            manager.primaryList.autoFocus = false;
        } else {
            Layer layer = manager.primaryList.findCell(0).getCell();
            // Clones the row layer so there is one layer per activity, then walks the chain
            // through next, filling each with column 2 of the matching row.
            layer.cloneChain(this.activityList.rowCount);

            for (int i = 0; i < this.activityList.rowCount; ++i) {
                layer.findWidget(0).setTextAt(this.activityList.getString(2, i), -1);
                layer = layer.next;
            }

            manager.primaryList.focusFirst();
        }

    }

    /**
     * Fills three fixed service options; all three carry id -1, so a handler must go by position.
     */
    public void initServiceMenu() {
        this.clearMenu();
        this.buttonLabels[0] = "设置复活点";
        this.buttonLabels[1] = "恢复体力";
        this.buttonLabels[2] = "一金币换一万铜币";
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;
        this.buttonIds2[2] = -1;
        this.optionCount = 3;
    }

    /**
     * Draws up to 32 skills as a 4 by 8 grid of 36-pixel cells, offset by skillCursor.scroll,
     * which moves in steps of 8. The cursor's cell index is resolved to a skill, the detail or
     * list pane for the scene is drawn, and the keys move the cursor or scroll.
     */
    public void drawSkillList(Renderer renderer) {
        manager.drawScreenPanel(renderer, 88, 392);
        if (this.sceneId == 204) {
            renderer.drawSprite(this.images.getEntry(18), 15, 82, 20);
        } else {
            GameMain.drawOutlinedText(renderer, "【技能列表】", 15, 82, 15893260, 1782066, 20);
        }

        manager.drawDarkBox(renderer, 12, 108, 296, 154);
        int panelX = 12 + 4;
        int panelY = 108 + 5;
        int skillCount = manager.worldPanel.rowTable.rowCount;
        // Rounds the skill count up to whole rows, for example 19 skills give 3 rows and a
        // pageSize of 24.
        int rows = skillCount % 8;
        int totalRows = skillCount / 8 + (rows > 0 ? 1 : 0);
        int pageSize = totalRows * 8;
        manager.chatPanel.cursorIndex = manager.chatPanel.cursorRow * 8 + manager.chatPanel.cursorCol + this.scroll;
        // Reset every frame, and set again only if the selected cell holds a skill of level above
        // 0, so a level-0 skill is drawn but cannot be selected or tapped.
        manager.chatPanel.pendingHeroItem = -1;

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                int skillIndex = row * 8 + col + this.scroll;
                int cellX = col * 36 + 16;
                int cellY = row * 36 + 113;
                renderer.setColor(10975823);
                renderer.fillRect(cellX + 1, cellY + 1, 34, 34);
                renderer.setColor(0);
                renderer.fillRect(cellX + 2, cellY + 2, 32, 32);
                if (skillIndex < manager.worldPanel.rowTable.rowCount) {
                    short skillId = manager.worldPanel.rowTable.getShort((short) 0, skillIndex);
                    byte skillLevel = manager.worldPanel.rowTable.getByte((byte) 2, skillIndex);
                    byte skillType = GameMain.skillTable.getByte((byte) 5, skillId);
                    if (skillLevel > 0) {
                        // touch ids from 24592 on stand for the visible skill cells
                        this.addButton(skillIndex - this.scroll + 24592, cellX + 2, cellY + 2, 32, 32);
                        if (skillIndex == manager.chatPanel.cursorIndex) {
                            manager.chatPanel.pendingHeroItem = skillId;
                            manager.chatPanel.pendingItemCount = skillLevel;
                        }
                    }

                    // The high nibble of the type selects the icon sheet entry (46 onward), and
                    // the low nibble the 16-pixel frame column on that sheet.
                    int frame = skillType & 15;
                    GameView.drawRegion(manager.fontTiny.getEntry((skillType >> 4) + 46), cellX + 16 - 6, cellY + 16 - 6, frame * 16, 0, 16, 16);
                    renderer.setColor(16776960);
                    renderer.strokeRect(cellX + 7, cellY + 7, 17, 17);
                }
            }
        }

        int cursorX = manager.chatPanel.cursorCol * 36 + 16;
        int cursorY = manager.chatPanel.cursorRow * 36 + 113;
        manager.drawFlashBox(renderer, cursorX, cursorY, 32, 32, 16777215);
        if (manager.chatPanel.cursorIndex < manager.worldPanel.rowTable.rowCount) {
            if (this.sceneId == 204) {
                this.drawItemListWithStats(renderer, 288, manager.worldPanel.rowTable, manager.chatPanel.cursorIndex, true, manager.chatPanel.units[manager.chatPanel.ownSlot]);
            }

            if (this.sceneId == 25) {
                this.drawItemList(renderer, 288, manager.worldPanel.rowTable, manager.chatPanel.cursorIndex, true);
            }
        }

        if (this.sceneId == 204) {
            renderer.drawSprite(this.images.getEntry(20), 6, 480 - 6, 36);
            renderer.drawSprite(this.images.getEntry(16), 314, 480 - 6, 40);
            GameMain.addSoftKeyZones(480 - 36, 30, true);
        } else {
            GameMain.drawLeftSoftKey("战斗快键", 16751929, 0);
            GameMain.drawRightSoftKey("返回", 16751929, 0);
        }

        // Scroll controls appear only when the skills do not fit in the 32 visible cells.
        if (skillCount > 32) {
            manager.drawProgressBar(renderer, manager.chatPanel.cursorIndex, totalRows * 8, 314, 108, 4, 144);
            manager.drawArrowButton(renderer, 310, 98, 10, 2);
            manager.drawArrowButton(renderer, 310, 144 + 108 + 10, 10, 8);
            this.addButton(9, 288, 76, 32, 32);
            this.addButton(15, 288, 144 + 108, 32, 32);
        }

        int keyCode = GameView.pressedKey;
        if (keyCode < manager.worldPanel.rowTable.rowCount + 24592 && keyCode >= 24592) {
            int cell = keyCode - 24592;
            // tapping the selected cell again confirms it
            if (cell == manager.chatPanel.cursorRow * 8 + manager.chatPanel.cursorCol) {
                GameView.pressedKey = 5;
            } else {
                manager.chatPanel.cursorCol = (short) (cell % 8);
                manager.chatPanel.cursorRow = (short) ((cell - manager.chatPanel.cursorCol) / 8);
            }
        }

        switch (GameView.pressedKey) {
            case 9:
            case 19:
                // At the top row, up scrolls by a row instead and is clamped so scroll never drops
                // below 0.
                if (manager.chatPanel.cursorRow == 0) {
                    if (this.scroll > 0) {
                        this.scroll -= 8;
                    }

                    if (this.scroll < 0) {
                        this.scroll = 0;
                    }
                } else {
                    manager.chatPanel.cursorRow = (short) GameView.prevIndex(manager.chatPanel.cursorRow, 4, false);
                }

                // Every cursor key resets pointer.x, so a key move overrides the touch position.
                GameView.touchX = 0;
                break;
            case 11:
            case 21:
                manager.chatPanel.cursorCol = (short) GameView.prevIndex(manager.chatPanel.cursorCol, 8, true);
                GameView.touchX = 0;
                break;
            case 13:
            case 22:
                manager.chatPanel.cursorCol = (short) GameView.nextIndex(manager.chatPanel.cursorCol, 8, true);
                GameView.touchX = 0;
                break;
            case 15:
            case 20:
                // At the bottom row, down scrolls while a full screen still fits: with 40 skills
                // pageSize is 40, so scroll goes from 0 to 8 and stops there because 8 + 32 is not
                // below 40.
                if (manager.chatPanel.cursorRow >= 3) {
                    if (this.scroll + 32 < pageSize) {
                        this.scroll += 8;
                    }
                } else {
                    manager.chatPanel.cursorRow = (short) GameView.nextIndex(manager.chatPanel.cursorRow, totalRows, false);
                }

                // A move that lands past the last skill puts the cursor back at column 0.
                if (this.scroll + manager.chatPanel.cursorRow * 8 + manager.chatPanel.cursorCol >= skillCount) {
                    manager.chatPanel.cursorCol = 0;
                }

                GameView.touchX = 0;
        }

    }

    /**
     * A slot of 0 carries only the new gold and copper balances. Any other slot is stored as
     * bagSlot, and three strings and an amount are read into a fresh info dialog.
     */
    public void readOrderInfo(PacketRecord record, DataInputStream stream) throws IOException {
        int slot = stream.readInt();
        if (slot == 0) {
            manager.worldPanel.scoreA = stream.readInt();
            manager.worldPanel.pageLimit = stream.readInt();
        } else {
            this.bagSlot = slot;
            String title = record.readString();
            String detail = record.readString();
            String note = record.readString();
            int amount = stream.readInt();
            manager.primaryList = new ListWidget(this, manager);
            manager.primaryList.open(manager.extraArchive, 1);
            manager.primaryList.findCell(0).setText(title);
            manager.primaryList.findCell(9).setText(note);
            // Shows the amount in hundredths as whole.fraction, so 12345 displays as 123.45.
            manager.primaryList.findCell(1).setText(amount / 100 + "." + StringUtil.zeroPad(amount % 100, 2));
            manager.primaryList.findCell(3).setAllText(detail);
            manager.primaryList.focusFirst();
        }

    }

    /**
     * Offers two rebirth classes for each class id from 0 to 3 and appends the class name to each
     * label. Ids are stored plus 100, and a class id outside 0 to 3 leaves both entries at -1,
     * which become 99.
     */
    public void initRebirthMenu() {
        this.clearMenu();
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;
        this.buttonLabels[0] = "重生为";
        this.buttonLabels[1] = "重生为";
        switch (manager.mainPanel.playerPet.tier) {
            case 0:
                this.buttonIds2[0] = 1;
                this.buttonIds2[1] = 3;
                String[] labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(1, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(3, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                break;
            case 1:
                this.buttonIds2[0] = 0;
                this.buttonIds2[1] = 3;
                labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(0, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(3, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                break;
            case 2:
                this.buttonIds2[0] = 0;
                this.buttonIds2[1] = 1;
                labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(0, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(1, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                break;
            case 3:
                this.buttonIds2[0] = 2;
                this.buttonIds2[1] = 3;
                labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(2, this.isSmallIndex(manager.mainPanel.playerPet.tier));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(3, this.isSmallIndex(manager.mainPanel.playerPet.tier));
        }

        this.buttonIds2[0] += 100;
        this.buttonIds2[1] += 100;
        this.optionCount = 2;
    }

    /**
     * Draws one slot per pet, 87 pixels apart from y 82, highlights the slot at index mainMode and
     * registers touch ids from 34832 onward. It then lists the name, level, element and 11 stats
     * of the pet in that slot, or a placeholder when the slot is empty.
     */
    public void drawPetDetail(Renderer renderer) {
        int pos;
        manager.drawRaisedBox(renderer, 0, 0, 320, 480);
        manager.drawFilledRect(renderer, 11, 36, 93, 264, 16502951, 6965302);

        for (pos = 0; pos < manager.worldPanel.pieces.length; ++pos) {
            int slotY = pos * 87 + 82;
            if (pos == this.petIndex) {
                renderer.drawSprite(manager.fontLarge.getEntry(1), 59, slotY, 3);
            } else {
                renderer.drawSprite(manager.fontLarge.getEntry(0), 59, slotY, 3);
            }

            this.addButton(34832 + pos, 59 - 39, slotY - 39, 78, 78);
            // A slot counts as empty when it is null or its id is not above 0; in scene 73 the
            // target label is still drawn on an empty target slot.
            if (manager.worldPanel.pieces[pos] != null && manager.worldPanel.pieces[pos].id > 0) {
                manager.worldPanel.pieces[pos].draw(renderer, 59, slotY + 10);
                if (manager.friendPanel.sceneId == 73 && manager.friendPanel.devourIndex == pos) {
                    GameMain.drawOutlinedText(renderer, "【选为吞噬目标】", 59, slotY - 48, 15893260, 1782066, 17);
                }

                // Either currency being above 0 counts as a price; the label is hidden in scene
                // 26.
                boolean hasPrice = manager.worldPanel.goldPrices[pos] > 0 | manager.worldPanel.copperPrices[pos] > 0;
                if (this.sceneId != 26 && hasPrice) {
                    GameMain.drawOutlinedText(renderer, "【价格】", 59, slotY - 48, 15893260, 1782066, 17);
                    manager.drawNumberPair(manager.worldPanel.goldPrices[pos], manager.worldPanel.copperPrices[pos], 59 - 40, slotY - 24, 2, true);
                }

                // The battle label is skipped in scene 94, and bit 2 of the active pet's flags
                // picks the alternate label.
                if (manager.worldPanel.currentPiece == pos && manager.worldPanel.pieces[pos] != null && this.sceneId != 94) {
                    boolean indigestion = (manager.worldPanel.pieces[manager.worldPanel.currentPiece].flagC & 2) > 0;
                    if (indigestion) {
                        GameMain.drawOutlinedText(renderer, "【消化不良】", 59, slotY, 15893260, 1782066, 17);
                    } else {
                        GameMain.drawOutlinedText(renderer, "【参战】", 59, slotY, 15893260, 1782066, 17);
                    }
                }
            } else if (manager.friendPanel.sceneId == 73 && manager.friendPanel.devourIndex == pos) {
                GameMain.drawOutlinedText(renderer, "【选为吞噬目标】", 59, slotY - 48, 15893260, 1782066, 17);
            }
        }

        if (manager.worldPanel.pieces[this.petIndex] != null && manager.worldPanel.pieces[this.petIndex].id > 0) {
            renderer.setColor(8469776);
            short textX = 108;
            pos = 10;
            String suffix = "";
            // Grades group in nines, so grade 20 picks group 2; grades of 54 and above keep the
            // empty suffix.
            switch (manager.worldPanel.pieces[this.petIndex].flagB / 9) {
                case 0:
                    suffix = "";
                    break;
                case 1:
                    suffix = "(完美)";
                    break;
                case 2:
                    suffix = "(地魔)";
                    break;
                case 3:
                    suffix = "(天圣)";
                    break;
                case 4:
                    suffix = "(神域)";
                    break;
                case 5:
                    suffix = "(逆天)";
            }

            renderer.drawString(manager.worldPanel.pieces[this.petIndex].name + suffix, textX - 0, pos, 20);
            pos = pos + 24;
            // high byte is the element, the low 24 bits its current value
            int elementType = manager.worldPanel.pieces[this.petIndex].param2 >> 24;
            int elementValue = manager.worldPanel.pieces[this.petIndex].param2 & 16777215;
            int elementMax = GameMain.tableC[elementType];
            // Bit 1 of the flags appends a marker after the level.
            renderer.drawString(manager.worldPanel.pieces[this.petIndex].type + "级" + ((manager.worldPanel.pieces[this.petIndex].flagC & 1) != 0 ? "（绑）" : ""), textX, pos, 20);
            pos = pos + 24;
            // elementNames holds two characters per element, starting with element 1, so element 3
            // reads characters 4 and 5. A curve value of 0 hides the value/max fraction.
            renderer.drawString("(" + this.elementNames.substring((elementType - 1) * 2, (elementType - 1) * 2 + 2) + (elementMax != 0 ? elementValue + "/" + elementMax : "") + ")", textX, pos, 20);
            pos = pos + 24;

            for (int stat = 0; stat < 11; ++stat) {
                // attributeNames also packs two characters per stat, and stat << 1 is the start
                // offset.
                GameMain.drawOutlinedText(renderer, Inventory.attrChars.substring(stat << 1, (stat << 1) + 2) + ":" + manager.worldPanel.pieces[this.petIndex].stats[stat], textX, pos, 16745472, 4000015, 20);
                pos += 26;
            }
        } else {
            renderer.setColor(8469776);
            GameMain.drawOutlinedText(renderer, "无宠物", 108, 10, 16767668, 2958362, 20);
        }

        GameMain.drawRightSoftKey("返回", 16751929, 0);
    }

    /**
     * A negative event type ends the read with no dialog. Otherwise the common fields are read,
     * then a layout byte picks layout data entry layout + 2 and the per-layout fields that follow;
     * skipping or reordering any read throws off every later field.
     */
    public void readEventInfo(PacketRecord record, DataInputStream stream) throws IOException {
        this.eventType = stream.readByte();
        if (this.eventType >= 0) {
            this.petSlot = stream.readInt();
            // This byte is read and discarded, which keeps the stream aligned.
            stream.readByte();
            this.chatText = record.readString();
            this.descText = record.readString();
            this.petPower = stream.readByte();
            this.price = stream.readShort();
            byte layout = stream.readByte();
            manager.primaryList = new ListWidget(this, manager);
            manager.primaryList.open(manager.extraArchive, layout + 2);
            int i;
            // A layout outside 0 to 5 still loads its dialog but reads no further fields and sets
            // no cells.
            switch (layout) {
                case 0:
                case 1:
                    manager.primaryList.findCell(0).setText(record.readString());
                    break;
                case 2: {
                    manager.primaryList.findCell(0).setText(record.readString());
                    manager.primaryList.findCell(1).setText(record.readString());
                    Widget values = manager.primaryList.findCell(2);
                    // Writes the three ints into cell 2 at three fixed offsets, in stream order.
                    values.writeAll(116, stream.readInt());
                    values.writeAll(180, stream.readInt());
                    values.writeAll(244, stream.readInt());
                    break;
                }
                case 3: {
                    manager.primaryList.findCell(0).setText(record.readString());
                    manager.primaryList.findCell(1).setText(record.readString());
                    manager.primaryList.findCell(2).setText(record.readString());
                    // These two shorts are consumed but not kept; pointCount follows them, then
                    // four shorts per point.
                    stream.readShort();
                    stream.readShort();
                    this.pointCount = stream.readShort();
                    this.pointCoords = new short[this.pointCount * 4];

                    for (i = 0; i < this.pointCount * 4; ++i) {
                        this.pointCoords[i] = stream.readShort();
                    }
                    break;
                }
                case 4:
                    manager.primaryList.findCell(0).setText(record.readString());
                    String name = record.readString();
                    manager.primaryList.findCell(1).setText(name);
                    break;
                case 5: {
                    manager.primaryList.findCell(0).setText(record.readString());
                    byte currency = stream.readByte();
                    // A currency byte of 0 picks the gold wording and any other value the copper
                    // wording.
                    String text = "下注" + (currency == 0 ? "金币" : "铜币") + ":";
                    manager.primaryList.findCell(6).setText(text);
                    String firstText = record.readString();
                    manager.primaryList.findCell(2).setText(firstText);
                    String secondText = record.readString();
                    manager.primaryList.findCell(4).setText(secondText);
                    String thirdText = record.readString();
                    manager.primaryList.findCell(5).setText(thirdText);
                    break;
                }
            }

            manager.primaryList.focusFirst();
        }

    }
/*
 * Builds the option lists for several choice menus, drives the stall screen and the team list
 * screen, and reads server replies into manager data and record tables. The menu builders call
 * clearMenu, then fill the parallel buttonLabels and buttonIds2 arrays and set optionCount, which
 * marks how many entries are live. The screen methods read Input.pressedKey once per frame after
 * drawing, so touch areas and key codes act on the state drawn in that frame. The packet handlers
 * read fields in the exact order the stream carries them, so a handler's reads can't be reordered
 * or skipped.
 */


    /**
     * Fills the rebirth choices by listOffset. Case 0 gives four race options, case 1 gives three
     * ids computed from choice2 and the player's variant, and case 2 gives two class options
     * picked by choice2. After that, every live id is shifted by 100.
     */
    public void initOptions() {
        clearMenu();
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;
        this.buttonIds2[2] = -1;
        this.buttonIds2[3] = -1;
        this.buttonIds2[4] = -1;
        // Cases 0 and 2 append a race or class name to these prefixes. Case 1 leaves the first
        // three labels as the bare prefix.
        this.buttonLabels[0] = "重生为";
        this.buttonLabels[1] = "重生为";
        this.buttonLabels[2] = "重生为";
        this.buttonLabels[3] = "重生为";
        switch (this.listOffset) {
            case 0:
                this.buttonIds2[0] = 2;
                this.buttonIds2[1] = 0;
                this.buttonIds2[2] = 1;
                this.buttonIds2[3] = 3;
                String[] strArr = this.buttonLabels;
                strArr[0] = strArr[0] + getRaceName(2);
                String[] strArr2 = this.buttonLabels;
                strArr2[1] = strArr2[1] + getRaceName(0);
                String[] strArr3 = this.buttonLabels;
                strArr3[2] = strArr3[2] + getRaceName(1);
                String[] strArr4 = this.buttonLabels;
                strArr4[3] = strArr4[3] + getRaceName(3);
                // Rows are ordered by race ids 2, 0, 1, 3, so this puts the cursor on the row for
                // the player's current race. For example, raceId 0 gives row 1, whose id is 0. Any
                // other raceId leaves buttonIndex unchanged.
                switch (this.manager.mainPanel.playerPet.tier) {
                    case 0:
                        this.buttonIndex = 1;
                        break;
                    case 1:
                        this.buttonIndex = 2;
                        break;
                    case 2:
                        this.buttonIndex = 0;
                        break;
                    case 3:
                        this.buttonIndex = 3;
                        break;
                }
                this.optionCount = 4;
                break;
            case 1:
                this.buttonIndex = 0;
                this.optionCount = 3;
                // Maps choice2 to a group: 2 gives 0, 0 gives 2, and any other value gives choice2
                // minus 1, so 1 gives 0 and 3 gives 2.
                int group = this.choice2 == 2 ? 0 : this.choice2 == 0 ? 2 : this.choice2 - 1;
                for (int k = 0; k < 3; k++) {
                    // Each group spans six ids and each variant spans three. For example, choice2
                    // 0 and variant 1 give 12 + 3 + k, so ids 15, 16 and 17, which become 115, 116
                    // and 117 after the shift below.
                    this.buttonIds2[k] = (group * 6) + (this.manager.mainPanel.playerPet.subType * 3) + k;
                }
                break;
            case 2:
                this.buttonIndex = 0;
                // Each choice2 value offers a different pair of class ids: 0 gives 1 and 3, 1
                // gives 0 and 3, 2 gives 0 and 1, and 3 gives 2 and 3. Any other value leaves the
                // labels and ids as cleared, but still sets two options.
                switch (this.choice2) {
                    case 0:
                        this.buttonIds2[0] = 1;
                        this.buttonIds2[1] = 3;
                        String[] strArr5 = this.buttonLabels;
                        // The second argument to getClassName comes from the player's race through
                        // isSmallIndex, so the same class id can be worded differently per race.
                        strArr5[0] = strArr5[0] + getClassName(1, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        String[] strArr6 = this.buttonLabels;
                        strArr6[1] = strArr6[1] + getClassName(3, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        break;
                    case 1:
                        this.buttonIds2[0] = 0;
                        this.buttonIds2[1] = 3;
                        String[] strArr7 = this.buttonLabels;
                        strArr7[0] = strArr7[0] + getClassName(0, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        String[] strArr8 = this.buttonLabels;
                        strArr8[1] = strArr8[1] + getClassName(3, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        break;
                    case 2:
                        this.buttonIds2[0] = 0;
                        this.buttonIds2[1] = 1;
                        String[] strArr9 = this.buttonLabels;
                        strArr9[0] = strArr9[0] + getClassName(0, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        String[] strArr10 = this.buttonLabels;
                        strArr10[1] = strArr10[1] + getClassName(1, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        break;
                    case 3:
                        this.buttonIds2[0] = 2;
                        this.buttonIds2[1] = 3;
                        String[] strArr11 = this.buttonLabels;
                        strArr11[0] = strArr11[0] + getClassName(2, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        String[] strArr12 = this.buttonLabels;
                        strArr12[1] = strArr12[1] + getClassName(3, isSmallIndex(this.manager.mainPanel.playerPet.tier));
                        break;
                }
                this.optionCount = 2;
                break;
        }
        // Option ids are offset by 100 to separate them from other menu ids
        for (int i = 0; i < this.optionCount; i++) {
            this.buttonIds2[i] = this.buttonIds2[i] + 100;
        }
    }

    /**
     * Draws the pet detail, then runs the stall screen. The sceneId chooses the button captions
     * and which action a confirm key triggers. All actions work on the slot held in mainTab.
     */
    public void handleInput(Renderer g) {
        drawPetDetail(g);
        // Touch keys from 34832 upwards select a stall slot directly
        if (GameView.pressedKey >= 34832 && GameView.pressedKey < this.manager.worldPanel.pieces.length + 34832) {
            // For example, touch code 34835 selects slot 3. Tapping the slot that is already
            // selected is turned into key 23, so a second tap acts like confirm.
            int slot = GameView.pressedKey - 34832;
            if (slot == this.petIndex) {
                GameView.pressedKey = 23;
            } else {
                this.petIndex = (byte) slot;
            }
        }
        switch (this.sceneId) {
            case 26:
                GameMain.drawLeftSoftKey("菜单", 16751929, 0);
                break;
            case 91:
                GameMain.drawLeftSoftKey("摆摊", 16751929, 0);
                // A slot counts as listed when its gold or copper price is positive. Listed slots
                // show the unlist caption and the rest show the list caption.
                GameMain.drawCenterSoftKey((this.manager.worldPanel.goldPrices[this.petIndex] > 0 | this.manager.worldPanel.copperPrices[this.petIndex] > 0) ? "下架" : "上架", 16751929, 0);
                break;
            case 93:
                GameMain.drawLeftSoftKey("摆摊", 16751929, 0);
                GameMain.drawCenterSoftKey((this.manager.worldPanel.goldPrices[this.petIndex] > 0 | this.manager.worldPanel.copperPrices[this.petIndex] > 0) ? "下架" : "上架", 16751929, 0);
                break;
            case 94:
                GameMain.drawLeftSoftKey("购买", 16751929, 0);
                GameMain.drawCenterSoftKey("查看属性", 16751929, 0);
                break;
        }
        switch (GameView.pressedKey) {
            // Hides the scene. If a confirmation was pending, it is cleared and scene 77 is queued
            // to follow.
            case 4:
                requestHide();
                if (this.fromMainMenu) {
                    this.fromMainMenu = false;
                    setPendingScene(77);
                    break;
                }
                break;
            case 5:
                // The confirm branch below runs only when the selected slot holds an item with a
                // positive itemId, so empty slots ignore the key.
                if (this.manager.worldPanel.pieces[this.petIndex] != null && this.manager.worldPanel.pieces[this.petIndex].id > 0) {
                    switch (this.sceneId) {
                        case 26:
                            this.manager.friendPanel.setPendingScene(27);
                            this.manager.friendPanel.chatOpened = false;
                            break;
                        case 91:
                        case 93:
                            this.manager.sendPacketWithArg(GameSync.buildStallRequest((byte) 1, true), 407, -1);
                            break;
                        case 94:
                            // The price text uses gold when gold is positive, otherwise copper.
                            // For example, gold 0 and copper 50 give "50铜".
                            String s = this.manager.worldPanel.goldPrices[this.petIndex] > 0 ? this.manager.worldPanel.goldPrices[this.petIndex] + "金" : this.manager.worldPanel.copperPrices[this.petIndex] + "铜";
                            this.manager.messagePanel.show(447, s, 1, 1);
                            break;
                    }
                }
                break;
            case 9:
            case 19:
                // Steps mainTab back through the stall slots using Input.prevIndex over the number
                // of stall items.
                this.petIndex = (byte) GameView.prevIndex(this.petIndex, this.manager.worldPanel.pieces.length, true);
                break;
            case 12:
            case 23:
                if (this.manager.worldPanel.pieces[this.petIndex] != null && this.manager.worldPanel.pieces[this.petIndex].id > 0) {
                    switch (this.sceneId) {
                        case 91:
                        case 93:
                            // A priced slot sends an unlist request. An unpriced slot opens menu
                            // 68, unless it is the fighting pet, which shows dialog 421 instead.
                            if (this.manager.worldPanel.goldPrices[this.petIndex] > 0 | this.manager.worldPanel.copperPrices[this.petIndex] > 0) {
                                this.manager.sendPacketWithId(GameSync.buildUnlistRequest(true, this.petIndex), 411);
                                break;
                            } else {
                                if (this.petIndex == this.manager.worldPanel.currentPiece) {
                                    this.manager.messagePanel.show(421, null, 1, 0);
                                    break;
                                } else {
                                    this.manager.friendPanel.setPendingScene(68);
                                    break;
                                }
                            }
                        case 94:
                            this.manager.friendPanel.setPendingScene(69);
                            this.manager.friendPanel.chatOpened = true;
                            break;
                    }
                }
                break;
            case 15:
            case 20:
                this.petIndex = (byte) GameView.nextIndex(this.petIndex, this.manager.worldPanel.pieces.length, true);
                break;
            // Sends the slot action for buttonArg on the selected stall slot.
            case 197055:
                this.manager.sendPacketWithArg(GameSync.buildStallBuyRequest(this.shopNpcId, this.petIndex), 42, -1);
                break;
            // The large codes are dialog results. For these, dialogChoice 0 is the first button
            // and any other choice just closes the dialog.
            case 327722:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(44, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328087:
                switch (this.manager.pendingCommand) {
                    case 0:
                        requestHide();
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328091:
                switch (this.manager.pendingCommand) {
                    case 0:
                        // Zeroes the price of every stall slot on the client side only. No packet
                        // is sent here.
                        for (int i = 0; i < this.manager.worldPanel.pieces.length; i++) {
                            this.manager.worldPanel.goldPrices[i] = 0;
                            this.manager.worldPanel.copperPrices[i] = 0;
                        }
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
        }
    }

    /**
     * Reads the item detail first, then stops if eventType is negative. Otherwise it reads the
     * broadcast text, then extra fields that depend on the event. Events 6 and 14 carry gold and
     * copper. Events 20 and 21 carry a bag when petPower is -1, or gold and copper when it is 2.
     */
    public void dataPickupReceived(PacketRecord record, DataInputStream in) throws IOException {
        readEventInfo(record, in);
        if (this.eventType >= 0) {
            this.broadcastText = record.readString();
            switch (this.eventType) {
                case 6:
                case 14:
                    this.manager.worldPanel.scoreA = in.readInt();
                    this.manager.worldPanel.pageLimit = in.readInt();
                    break;
                case 20:
                case 21:
                    if (this.petPower == -1) {
                        this.manager.worldPanel.bagB.readSlotsSized(in);
                    }
                    if (this.petPower == 2) {
                        this.manager.worldPanel.scoreA = in.readInt();
                        this.manager.worldPanel.pageLimit = in.readInt();
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * Three wedding options, none of which carries an id, so the caller tells them apart by
     * position.
     */
    public void openWeddingGiftMenu() {
        clearMenu();
        this.buttonLabels[0] = "豪华型婚礼";
        this.buttonLabels[1] = "普通型婚礼";
        this.buttonLabels[2] = "简陋型婚礼";
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;
        this.buttonIds2[2] = -1;
        this.optionCount = 3;
    }

    /**
     * A count of zero or less shows the scene again instead of sending. Otherwise the grid
     * position becomes a bag slot, for example row 2, column 3 and base 16 give slot 35. The
     * request is sent only when that slot is below the bag size.
     */
    public void sendExchangeRequest(int count) {
        if (count <= 0) {
            requestShow();
            return;
        }
        // Grid is 8 columns wide
        int slot = (this.gridRow * 8) + this.gridCol + this.gridOffset;
        if (slot < this.manager.worldPanel.bagB.size) {
            this.manager.sendPacketWithId(GameSync.buildSellRequest(this.shopNpcId, slot, count), 42);
        }
    }

    /**
     * Draws five team rows from y 138, 30 pixels apart, each with touch code 34832 plus its row.
     * The selected row is filled and the others are outlined, with their text in the outline
     * color. Only rows with a nonzero member id show text, and only the selected row previews its
     * actor.
     */
    void drawTeamList(Renderer g) {
        GameView.clearScreen(0);
        g.drawSprite(this.manager.fontTiny.getEntry(12), 160, 0, 17);
        GameMain.drawOutlinedText(g, "队伍列表", 30, 5, 3545093, 16768396, 20);
        int y = 138;
        for (int i = 0; i < 5; i++) {
            addButton(34832 + i, 0, y, 320, 30);
            int po = this.manager.worldPanel.scoreTable.getIntValue(0, i);
            int c = 16777215;
            if (i == this.teamIndex) {
                g.setColor(4090388);
                g.fillRect(10, y, 300, 24);
            } else {
                g.setColor(8469776);
                g.strokeRect(10, y, 300, 24);
                c = 8469776;
            }
            if (po != 0) {
                int time = 0;
                if (this.teamIndex == i) {
                    g.drawSprite(this.manager.fontTiny.getEntry(0), 160, 78, 3);
                    // The preview needs the member's actor to be present in the world. If
                    // findActor returns a negative index or an empty entry, nothing is previewed.
                    int mi = this.manager.mainPanel.findUnit(po, 1);
                    if (mi >= 0 && this.manager.mainPanel.units[mi] != null) {
                        if (((Pet) this.manager.mainPanel.units[mi]).hasActiveEffect()) {
                            int dir = 0;
                            if (((Pet) this.manager.mainPanel.units[mi]).sprite.facingLeft) {
                                dir = 2;
                            }
                            // When an effect is active, the mount's type sets a vertical offset
                            // from parameter 29 on the shared Piece, and the pet is drawn on top
                            // of the mount at that same offset.
                            Piece.EMPTY.setType(((Pet) this.manager.mainPanel.units[mi]).sprite.timer, 0);
                            byte offset = Piece.EMPTY.getByteParam(29, (byte) 0);
                            ((Pet) this.manager.mainPanel.units[mi]).sprite.drawAnimation(g, 160, 98 + offset, dir);
                            ((Pet) this.manager.mainPanel.units[mi]).drawWithStatus(g, 160, 98 + offset);
                        } else {
                            ((Pet) this.manager.mainPanel.units[mi]).drawWithStatus(g, 160, 98);
                        }
                    }
                }
                if (this.teamIndex == i) {
                    // Only the selected row scrolls its name, using blinkTick as the scroll time.
                    // The other rows pass time 0.
                    time = this.blinkTick;
                }
                byte trust = this.manager.worldPanel.scoreTable.getByte((byte) 5, i);
                String rowText = (i == 0 ? "(队长)" : "") + this.manager.worldPanel.scoreTable.getString(4, i) + "(" + this.manager.worldPanel.scoreTable.getByte((byte) 3, i) + "级)" + (trust == 1 ? "【托管中】" : "");
                drawScrollingText(g, rowText, time, 1, 20, y, 300, c, 20);
                // blinkTick advances once a frame, with the selected row.
                if (this.teamIndex == i) {
                    this.blinkTick++;
                }
                // The status comes from the selected member, not row i. Status 1 and 3 show a
                // banner over the preview area.
                byte status = this.manager.worldPanel.scoreTable.getByte((byte) 5, this.teamIndex);
                if (status > 0) {
                    GameMain.drawOutlinedText(g, status == 1 ? "【托管退出中】" : status == 3 ? "【斗地主中】" : "", 160, 78, 16711680, 1782066, 17);
                }
            }
            y += 30;
        }
        // Tapping the selected row becomes key 5, which opens the member menu. Tapping another row
        // only selects it.
        if (GameView.pressedKey >= 34832 && GameView.pressedKey < 34837) {
            int slot = GameView.pressedKey - 34832;
            if (slot == this.teamIndex) {
                GameView.pressedKey = 5;
            } else {
                this.teamIndex = slot;
            }
        }
        GameMain.drawLeftSoftKey("菜单", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        int oldselect = this.teamIndex;
        switch (GameView.pressedKey) {
            case 4:
                requestHide();
                this.fromMainMenu = false;
                break;
            case 5:
            case 12:
            case 23:
                // Menu 8 opens only for a row with a nonzero member id.
                if (this.teamIndex < 5 && this.manager.worldPanel.scoreTable.getIntValue(0, this.teamIndex) != 0) {
                    this.manager.friendPanel.setPendingScene(8);
                }
                break;
            case 9:
            case 19:
                this.teamIndex = GameView.prevIndex(this.teamIndex, 5, false);
                break;
            case 15:
            case 20:
                this.teamIndex = GameView.nextIndex(this.teamIndex, 5, false);
                break;
        }
        // Restart the name scrolling when the selection changes
        if (oldselect != this.teamIndex) {
            this.blinkTick = 0;
        }
    }

    public void exchangeRecordsReceived(PacketRecord record, DataInputStream in) throws IOException {
        this.claimedCount = in.readByte();
        this.detailPanel.allocate(this.claimedCount);
        if (this.claimedCount > 0) {
            this.detailPanel.read(record, in);
        }
    }

    public void openDivorceMenu() {
        clearMenu();
        this.buttonLabels[0] = "强行离婚";
        this.buttonLabels[1] = "协议离婚";
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;
        this.optionCount = 2;
    }

    /**
     * Centers a 260-pixel panel vertically: subtraction binds tighter than the shift, so (480 -
     * 260) >> 1 gives 110. Text lines start 10 pixels lower and step by 24.
     */
    public void drawGuildInfo(Renderer g) {
        int sy = 480 - 260 >> 1;
        this.manager.drawDefaultFrame(g, 0, sy, 320, 260);
        int linesy = sy + 10;
        g.setColor(16777215);
        g.drawString("公会人数:" + this.manager.worldPanel.memberCount, 10, linesy, 20);
        linesy += 24;
        g.drawString("公会资金:" + this.manager.worldPanel.funds, 10, linesy, 20);
        linesy += 24;
        g.drawString("建设 度:" + this.manager.worldPanel.construction, 10, linesy, 20);
        linesy += 24;
        g.drawString("人数上限:" + this.manager.worldPanel.memberLimit, 10, linesy, 20);
        linesy += 24;
        g.drawString("公会等级:" + (int) this.manager.worldPanel.guildLevel, 10, linesy, 20);
        linesy += 24;
        g.drawString("公会建筑:" + (this.manager.worldPanel.buildings.length == 0 ? "无" : ""), 10, linesy, 20);
        linesy += 24;
        for (int i = 0; i < this.manager.worldPanel.buildings.length; i++) {
            // Building indices outside buildingNames draw nothing, but they still use up a line,
            // so later names keep their positions.
            if (this.manager.worldPanel.buildings[i] >= 0 && this.manager.worldPanel.buildings[i] < buildingNames.length) {
                g.drawString(buildingNames[this.manager.worldPanel.buildings[i]], 10, linesy, 20);
            }
            linesy += 24;
        }
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        switch (GameView.pressedKey) {
            case 4:
                // When this scene is not current, the key returns to the previous menu instead of
                // hiding the scene.
                if (!isCurrent()) {
                    this.manager.friendPanel.requestHide();
                    break;
                } else {
                    requestHide();
                    break;
                }
        }
    }

    /**
     * A short row count comes first, then the rows themselves.
     */
    public void topRankReceived(PacketRecord record, DataInputStream in) throws IOException {
        short level = in.readShort();
        this.playerTable.allocate(level);
        this.playerTable.read(record, in);
    }

    /**
     * Also resets detailMode to false.
     */
    public void openGuildWarehouseMenu() {
        clearMenu();
        this.buttonLabels[0] = "查看公会仓库";
        this.buttonIds2[0] = -1;
        this.optionCount = 1;
        this.detailMode = false;
    }

    /**
     * The first byte is skipped and the second gives the entry count. A new list view replaces any
     * previous one. A count of zero shows a placeholder with autofocus off.
     */
    public void operationLogReceived(PacketRecord record, DataInputStream in) throws IOException {
        in.readByte();
        byte form = in.readByte();
        this.values = new int[form];
        this.manager.primaryList = new ListWidget(this, this.manager);
        this.manager.primaryList.open(this.manager.extraArchive, 8);
        if (form == 0) {
            this.manager.primaryList.findCell(0).setTextAt("当前没有日志", -1);
            this.manager.primaryList.autoFocus = false;
        } else {
            Layer flow = this.manager.primaryList.findCell(0).getCell();
            // Clones the row template once per entry. Each row then reads one string from the
            // record and one int from the stream, storing the int in values at the same index.
            flow.cloneChain(form);
            int i = 0;
            while (i < form) {
                flow.findWidget(0).setTextAt(record.readString(), -1);
                this.values[i] = in.readInt();
                i++;
                flow = flow.next;
            }
            this.manager.primaryList.focusFirst();
        }
    }

    public void openGuildInfoMenu() {
        clearMenu();
        this.buttonLabels[0] = "查看公会信息";
        this.buttonLabels[1] = "捐献公会";
        this.optionCount = 2;
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;
    }

    /**
     * A byte row count comes first, then the rows for copyList.
     */
    public void readMemberChoice(PacketRecord record, DataInputStream in) throws IOException {
        byte flags = in.readByte();
        this.copyList.allocate(flags);
        this.copyList.read(record, in);
    }

    public void openRebirthMenu() {
        clearMenu();
        this.buttonLabels[0] = "锻骨重生";
        this.buttonIds2[0] = -1;
        this.optionCount = 1;
    }

    /**
     * All three choices are narrowed to bytes, so values outside -128 to 127 wrap.
     */
    public void sendOrder() {
        this.manager.sendPacketToPanelAt(GameSync.buildProfessionRequest((byte) this.chosenValue, (byte) this.choice2, (byte) this.chosenClass), 445, this.manager.mainPanel, 0, 0);
    }

    /**
     * Acts only when the table has rows and column 6 of row actionCount names the current player.
     * It then shows the name of that row's item from extraMap.
     */
    public void showMemberDetail2() {
        if (this.auctionTable.rowCount != 0 && this.auctionTable.getString(6, this.auctionIndex).equals(this.manager.mainPanel.playerPet.name)) {
            short id = this.auctionItems.slots[this.auctionIndex].index;
            this.manager.messagePanel.show(115, Inventory.nameOf(id), 1, 1);
        }
    }

    /**
     * Writes petSlot, eventType and petPower, then uses price as a bitmask of form widgets.
     */
    public PacketBuffer buildSaveData() {
        PacketBuffer packet = new PacketBuffer(16695);
        packet.writeInt(this.petSlot);
        packet.writeByte(this.eventType);
        packet.writeByte(this.petPower);
        // Each set bit selects a form widget whose value is appended
        int points = this.price;
        int type = 0;
        while (points > 0) {
            if ((points & 1) == 1) {
                Widget co = this.manager.primaryList.findCell(type);
                switch (co.kind) {
                    case 5:
                        packet.writeInt(co.getIndex());
                        break;
                    case 6: {
                        String data = ((OptionSelector) co).getSelectedText();
                        String key = "Re" + type;
                        packet.writeString(data);
                        break;
                    }
                    default: {
                        String data = co.getText();
                        String key = "Re" + type;
                        packet.writeString(data);
                        break;
                    }
                }
            }
            points >>= 1;
            type++;
        }
        return packet;
    }

    /**
     * Resets the grid cursor and offsets, then builds a view of the bag limited to nonempty
     * type-16 slots.
     */
    public Inventory buildMemberTable() {
        this.gridCol = 0;
        this.gridRow = 0;
        this.gridOffset = 0;
        this.itemIndex = 0;

        // The first pass counts the matches so the index array can be sized exactly. The second
        // pass must apply the same test, or the fill would overrun or leave gaps.
        int count = 0;
        for (int i = 0; i < manager.worldPanel.bagB.size; i++) {
            if (manager.worldPanel.bagB.slots[i].packed != 0 && manager.worldPanel.bagB.slots[i].getIndexBits() == 16) {
                count++;
            }
        }
        short[] slots = new short[count];
        int p = 0;

        // The stored values are bag slot indices, not items, in bag order.
        for (short i = 0; i < manager.worldPanel.bagB.size; i++) {
            if (manager.worldPanel.bagB.slots[i].getIndexBits() == 16 && manager.worldPanel.bagB.slots[i].packed != 0) {
                slots[p] = i;
                p++;
            }
        }
        return new Inventory(manager.worldPanel.bagB, slots);
    }

    /**
     * Two pact options with no ids.
     */
    public void setupPactOptions() {
        clearMenu();
        this.buttonIds2[0] = -1;
        this.buttonIds2[1] = -1;

        this.buttonLabels[0] = "签订生死状";
        this.buttonLabels[1] = "规则说明";
        this.optionCount = 2;
    }
}
