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
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterMenuPanel extends Scene {
    /**
     * Cursor cell within the visible 8-column bag grid; the absolute slot is `selectedRow * 8 +
     * selectedCol + baseIndex2`.
     */
    int selectedRow;
    int selectedCol;
    byte[] dataBuffer;
    RecordTable attributeTable;
    short buttonCode;
    byte flagByte;
    RecordTable itemList;
    /**
     * Cursor cell in the warehouse grid on the bag page, used instead of the bag cursor while
     * `inBag` is false.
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
    private int attachIndex;
    private byte pendingCount;
    private int posX;
    private int posY;
    private Inventory equipment;
    public short[] attrValues;
    public short[] attrIndex2;
    private Inventory cellItems;
    private byte claimedCount;
    private byte craftState;
    private int flags;
    private Inventory equipItems;
    int slotIndex;
    private String glyphTable = "\u5b66\u5f92\u5e08\u5085\u59bb\u5b50\u4e08\u592b\u5144\u5f1f\u597d\u53cb";
    public int flags2 = 0;
    /**
     * Eleven counters, of which `sumStats` adds only the first eight.
     */
    public short[] slotCounts = new short[11];
    /**
     * Fourteen entries each here and in `unitPrices`, so valid indexes for `getUnitCost` and
     * `getUnitPrice` are 0 to 13.
     */
    private int[] baseCosts = { 27, 80, 96, 96, 96, 68, 41, 14, 14, 14, 13, 16, 28, 54 };
    private int[] unitPrices = { 49, 49, 81, 106, 134, 134, 134, 134, 106, 80, 75, 49, 23, 11 };

    private String lastText;
    boolean confirmPending;
    /**
     * Whether focus is on the bag grid (true) or on the second area of the page, the warehouse
     * grid or the picked-up equipment row.
     */
    boolean inBag;
    /**
     * Cursor into the picked-up equipment row on the equipment page, moved by taps and by the
     * directional keys.
     */
    private int bagCursor;
    public boolean active2;
    /**
     * After `sendFriendList` runs, this is one more than the number of rows written to `auxTable`.
     */
    int onlineCount;
    int filterIndex;
    int baseIndex2;
    private short lastOffset;
    private int actionIndex2;
    public String labelText;
    /**
     * Despite its name, the inlay page uses this to hold first the grid position and then the bag
     * slot of the chosen item, which the later inlay requests send.
     */
    int apprenticeCount;
    int itemIndex;
    private int[] buttonIds2;
    RecordTable dataBuffer2;
    Inventory extraMap;
    RecordTable auxTable;

    /**
     * Reads the fields in stream order; the unnamed int is read and discarded only to keep later
     * fields aligned. The timestamp label is built with plain integer arithmetic and no zero
     * padding: a `time` of 905 becomes "9:5", and `date` is split into its top digits, the next
     * two and the last two. The info list is rebuilt with 34 rows and cells 0, 2 and 1 get the
     * name, partner and timestamp.
     */
    public void readPageData(final StringDecoder packet, final DataInputStream in) throws IOException {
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
        this.manager.infoList = new ListWidget(this, this.manager);
        this.manager.infoList.open(this.manager.uiTheme, 34);
        this.manager.infoList.findCell(0).setText(houseName);
        this.manager.infoList.findCell(2).setText(partner);
        this.manager.infoList.findCell(1).setText(date / 10000 + "-" + date / 100 % 100 + "-" + date % 100 + " " + time / 100 + ":" + time % 100);
    }

    /**
     * A leading byte above zero means one new friend record follows. The row widget is chosen
     * before the table grows: with an empty table the existing row 0 (which held the empty-list
     * label) is reused, otherwise the last row is cloned with its index plus one. The record is
     * then read into the new last table row so that table row and widget row share the same index.
     */
    public void readFriendEntry(final StringDecoder record, final DataInputStream stream) throws IOException {
        if (stream.readByte() > 0) {
            Layer layer;
            if (this.attributeTable.rowCount == 0) {
                layer = this.manager.friendList.rowAt(this.attributeTable.rowCount + 0);
                layer.index = 0;
            }
            else {
                final Layer prevLayer = this.manager.friendList.rowAt(this.attributeTable.rowCount + 0 - 1);
                layer = prevLayer.cloneOne(prevLayer.index + 1);
            }
            this.attributeTable.resize(this.attributeTable.rowCount + 1);
            this.attributeTable.readRow(record, stream, this.attributeTable.rowCount - 1);
            this.fillFlagLabels(layer, this.attributeTable.rowCount - 1);
            this.manager.friendList.autoFocus = true;
            layer.activateFirst();
        }
    }

    /**
     * Looks up the row by the id in column 0; a negative result skips the update, so an unknown id
     * is ignored.
     */
    public void readDeleteEntry(final DataInputStream stream) throws IOException {
        final int id = stream.readInt();
        final int i = this.attributeTable.indexOfInt(0, id);
        if (i >= 0) {
            // clear status bit 0x20 and mark the row as deleted
            this.attributeTable.setByteValue((byte)9, i, (this.attributeTable.getByte((byte)9, i) | 0x20) - 32);
            this.manager.friendList.rowAt(i).findWidget(0).setLabel(this.attributeTable.getString(1, i) + "(\u5220\u9664)", -1);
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
        final int i = this.attributeTable.indexOfInt(0, id);
        if (i >= 0) {
            // clear the two low status bits
            this.attributeTable.setByteValue((byte)9, i, (this.attributeTable.getByte((byte)9, i) | 0x3) - 3);
        }
    }

    /**
     * Sell-stall page over the bag: `onSale` stays -1 for an empty slot, is 0 for an item not on
     * sale and positive for one already listed, and the confirm key acts on those three cases.
     */
    void drawSellPage(final Renderer canvas) {
        this.drawPanel(canvas, this.manager.playerData.bag, false, 3);
        final int index = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
        byte onSale = -1;
        // Only an occupied slot reads its sale byte and gets a confirm button label; an empty slot
        // leaves `onSale` at -1, so confirm does nothing.
        if (!this.manager.playerData.bag.slots[index].isZeroIndex()) {
            onSale = this.manager.playerData.bag.records.getByte((byte)1, index);
            if (onSale > 0) {
                GameMain.drawConfirmButtons("\u4e0b\u67b6", 16751929, 0);
            }
            else {
                GameMain.drawConfirmButtons("\u4e0a\u67b6", 16751929, 0);
            }
        }
        // grid slot buttons use ids starting at 24592
        final int key = Input.pressedKey;
        if (key < this.manager.playerData.bag.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            // Tapping the cell that is already selected is turned into confirm key 23; any other
            // cell moves the cursor. Example: n = 19 gives column 19 % 8 = 3 and row (19 - 3) / 8
            // = 2.
            if (this.baseIndex2 + n == index) {
                Input.pressedKey = 23;
            }
            else {
                this.selectedCol = n % 8;
                this.selectedRow = (n - this.selectedCol) / 8;
            }
        }
        switch (Input.pressedKey) {
            case 4: {
                this.closePanel();
                if (this.confirmPending) {
                    this.confirmPending = false;
                    this.queueCommand(77);
                    break;
                }
                break;
            }
            case 5: {
                this.manager.sendPacketWithArg(GameSync.buildBagRequest((byte) 1, false), 407, -1);
                break;
            }
            case 12:
            case 23: {
                // A listed item (positive) gets a request to take it down with opcode 411; an
                // unlisted one opens the item picker in mode 65 aimed at this slot so the player
                // can set it up.
                if (onSale >= 0) {
                    if (onSale > 0) {
                        this.manager.sendPacketWithArg(GameSync.buildSlotRequest(false, index), 411, -1);
                        break;
                    }
                    this.manager.itemPicker.open(65);
                    this.manager.itemPicker.targetSlot = index;
                    break;
                }
                break;
            }
            // Dialog replies return early after drawing the buttons themselves, so the shared
            // button drawing at the end is skipped; only this reply closes the panel when the
            // action state is 0.
            case 328087: {
                switch (this.manager.actionState) {
                    case 0: {
                        this.closePanel();
                        GameMain.drawSendButtons("\u6446\u644a", 16751929, 0);
                        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        GameMain.drawSendButtons("\u6446\u644a", 16751929, 0);
                        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                }
            }
            case 328091: {
                switch (this.manager.actionState) {
                    case 0: {
                        GameMain.drawSendButtons("\u6446\u644a", 16751929, 0);
                        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        GameMain.drawSendButtons("\u6446\u644a", 16751929, 0);
                        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
                        return;
                    }
                }
            }
        }
        GameMain.drawSendButtons("\u6446\u644a", 16751929, 0);
        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Inlay page: `cellItems` lists candidate items, and its column 0 maps each grid cell to a bag
     * slot. Confirming on an equipment item asks the server-side dialog flow to proceed, and the
     * dialog replies then send the inlay request built from `apprenticeCount` and `itemIndex`.
     */
    void drawInlayPage(final Renderer canvas) {
        this.manager.drawBackground(canvas, 0, 480);
        this.drawGrid(canvas, this.cellItems, 12, 111, 8, 3, 9);
        final int key = Input.pressedKey;
        if (this.baseIndex2 + key < this.cellItems.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            // A tap on the current cell becomes confirm key 5, which the switch below handles like
            // 12 and 23.
            if (n == this.selectedRow * 8 + this.selectedCol) {
                Input.pressedKey = 5;
            }
            else {
                this.selectedCol = n % 8;
                this.selectedRow = (n - this.selectedCol) / 8;
            }
        }
        final int index = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
        // The tooltip is drawn only for a grid position inside `cellItems`, using the bag slot it
        // maps to.
        if (index >= 0 && index < this.cellItems.size) {
            final short slot = this.cellItems.records.getShort((short) 0, index);
            if (!this.manager.playerData.bag.slots[slot].isZeroIndex()) {
                this.manager.drawItemTooltip(canvas, 0, 176, this.manager.playerData.bag.slots[slot]);
            }
        }
        switch (this.sceneId) {
            case 47: {
                GameMain.drawShadowText(canvas, "\u3010\u9009\u62e9\u9576\u5d4c\u7684\u76ee\u6807\u3011", 15, 80, 15893260, 1782066, 20);
                break;
            }
        }
        switch (Input.pressedKey) {
            case 4: {
                this.queueCommand(115);
                break;
            }
            case 5:
            case 12:
            case 23: {
                this.apprenticeCount = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
                // When the cell is out of range or its item is not equipment, the method returns
                // here without drawing the send and cancel buttons for this frame.
                if (this.apprenticeCount >= 0 && this.apprenticeCount < this.cellItems.size) {
                    // map the grid cell to its bag slot
                    this.apprenticeCount = this.cellItems.records.getShort((short) 0, this.apprenticeCount);
                    if (this.manager.playerData.bag.slots[this.apprenticeCount].isEquip()) {
                        switch (this.sceneId) {
                            case 47: {
                                // In scene 47, an item without a free socket gets message 426;
                                // otherwise message 177 is shown with its last argument set to 1.
                                if (!this.manager.hasFreeSocket(this.manager.playerData.bag.slots[this.apprenticeCount])) {
                                    this.manager.serverSender.send(426, null, 1, 0);
                                    break;
                                }
                                this.manager.serverSender.send(177, null, 1, 1);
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
                this.queueCommand(115);
                break;
            }
            case 197132: {
                this.manager.sendPacketWithArg(GameSync.buildInlayRequest(this.apprenticeCount, -1), 525, -1);
                break;
            }
            case 327860: {
                // In this and the following replies, action state 0 shows a message and any other
                // state cancels the pending server sender.
                switch (this.manager.actionState) {
                    case 0: {
                        this.manager.serverSender.send(178, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        break;
                    }
                }
                break;
            }
            case 328098: {
                switch (this.manager.actionState) {
                    case 0: {
                        this.manager.serverSender.send(416, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        break;
                    }
                }
                break;
            }
            case 328149: {
                switch (this.manager.actionState) {
                    case 0: {
                        this.manager.serverSender.send(468, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        break;
                    }
                }
                break;
            }
            case 328205: {
                switch (this.manager.actionState) {
                    case 0: {
                        // Which message follows depends on `playerData.inlayMode`: 527 when it is
                        // 0, otherwise 526.
                        if (this.manager.playerData.inlayMode == 0) {
                            this.manager.serverSender.send(527, null, 1, 0);
                            break;
                        }
                        this.manager.serverSender.send(526, null, 1, 0);
                        break;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        break;
                    }
                }
                break;
            }
        }
        switch (this.sceneId) {
            case 47: {
                GameMain.drawSendButtons("\u9576\u5d4c", 16751929, 0);
                break;
            }
        }
        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads a whole friend list: the table is created once with its column layout and reused,
     * sized to the count read first, then filled. Both list widgets are rebuilt each time, so
     * earlier rows and focus are discarded.
     */
    public void readFriendList(final StringDecoder packet, final DataInputStream in) throws IOException {
        final short totalSize = in.readShort();
        if (this.attributeTable == null) {
            this.attributeTable = new RecordTable(170168899L, 10);
        }
        this.attributeTable.allocate(totalSize);
        this.attributeTable.read(packet, in);
        this.manager.friendList = new ListWidget(this, this.manager);
        this.manager.friendList.open(this.manager.uiTheme, 20);
        this.manager.infoList = new ListWidget(this, this.manager);
        this.manager.infoList.open(this.manager.uiTheme, 16);
        // With no rows the list shows a single placeholder label and auto focus is turned off;
        // `readFriendEntry` later reuses that row 0.
        if (this.attributeTable.rowCount == 0) {
            this.manager.friendList.findCell(0).setLabel("\u6ca1\u6709\u4efb\u4f55\u597d\u53cb", -1);
            this.manager.friendList.autoFocus = false;
        }
        else {
            Layer layer = this.manager.friendList.rowAt(0);
            // Clones row 0 into one widget per record, then walks the `next` chain alongside the
            // table index so each widget row gets the labels of the matching record.
            layer.cloneChain(this.attributeTable.rowCount);
            int slotPos = 0;
            while (slotPos < this.attributeTable.rowCount) {
                this.fillFlagLabels(layer, slotPos);
                ++slotPos;
                layer = layer.next;
            }
            this.manager.friendList.focusFirst();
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
            if (role == this.manager.world.localPlayer.playerId) {
                final short bonus1 = stream.readShort();
                final short bonus2 = stream.readShort();
                this.manager.playerData.gold = stream.readInt();
                stream.readInt();
                stream.readInt();
                // Each bonus is shown only when positive, with its amount prefixed to a fixed unit
                // string.
                if (bonus1 > 0) {
                    this.manager.serverSender.sendText(319, bonus1 + "\u91d1\u5e01", 1, 0);
                }
                if (bonus2 > 0) {
                    this.manager.serverSender.sendText(320, bonus2 + "\u5c0f\u65f6", 1, 0);
                }
            }
        }
        else {
            this.manager.serverSender.sendText(386, (String) null, 1, 0);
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
        this.drawPanel(canvas, this.manager.playerData.bag, true, 0);
        int index = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
        if (!this.inBag) {
            index = this.otherRow * 8 + this.otherCol + this.otherOffset;
        }
        final int key = Input.pressedKey;
        if (this.baseIndex2 + key < this.manager.playerData.bag.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            if (this.baseIndex2 + n == index) {
                Input.pressedKey = 5;
            }
            else if (8 != 0) {
                // A tap on the bag grid moves focus to it and resets `otherOffset`, the warehouse
                // offset.
                this.selectedCol = n % 8;
                this.selectedRow = (n - this.selectedCol) / 8;
                this.inBag = true;
                this.otherOffset = 0;
            }
        }
        // warehouse slot buttons use ids starting at 24848
        if (this.otherOffset + key < this.manager.playerData.warehouse.size + 24848 && key >= 24848) {
            final int n = key - 24848;
            if (this.otherOffset + n == index) {
                Input.pressedKey = 5;
            }
            else if (8 != 0) {
                this.inBag = false;
                this.otherCol = n % 8;
                this.otherRow = (n - this.otherCol) / 8;
            }
        }
        switch (Input.pressedKey) {
            case 4: {
                this.closePanel();
                if (this.confirmPending) {
                    this.confirmPending = false;
                    this.queueCommand(77);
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
                if (this.inBag) {
                    if (!this.manager.playerData.bag.slots[index].isZeroIndex()) {
                        if (this.sceneId == 64) {
                            this.manager.itemPicker.open(42);
                        }
                        else {
                            this.manager.itemPicker.open(5);
                        }
                        this.manager.itemPicker.targetSlot = index;
                        break;
                    }
                    break;
                }
                else {
                    if (this.manager.playerData.warehouse.slots[index].isZeroIndex()) {
                        break;
                    }
                    if (this.sceneId == 64) {
                        this.manager.sendPacketWithArg(buildTakeOutRequest(true, index), 321, -1);
                        break;
                    }
                    this.manager.sendPacketWithArg(GameSync.buildBoolIntPacket(true, index), 321, -1);
                    break;
                }
            }
            case 328001: {
                switch (this.manager.actionState) {
                    case 0: {
                        break;
                    }
                    default: {
                        this.manager.serverSender.cancel();
                        break;
                    }
                }
                break;
            }
        }
        // The send button shows the menu label in the bag, and in the warehouse only when the
        // selected slot holds an item.
        if (this.inBag) {
            GameMain.drawSendButtons("\u83dc\u5355", 16751929, 0);
        }
        else if (!this.manager.playerData.warehouse.slots[index].isZeroIndex()) {
            GameMain.drawSendButtons("\u653e\u5165\u80cc\u5305", 16751929, 0);
        }
        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads one item block whose shape depends on the leading code: `buttonCode` picks the column
     * layout of `itemList` and then which trailing section follows. Codes without a layout (such
     * as 4 or 27 to 32) leave `itemList` null, and their record count is read but not used.
     */
    public void readItemBlock(final StringDecoder packet, final DataInputStream in) throws IOException {
        this.buttonCode = (short) in.readByte();
        this.craftState = in.readByte();
        this.flagByte = in.readByte();
        // The summary is read with its flag false only for code 12.
        this.manager.playerData.readSummary(in, this.buttonCode != 12);
        in.readInt();
        final short recordCount = in.readShort();
        this.itemList = null;
        switch (this.buttonCode) {
            case 2:
            case 3:
            case 13:
            case 19: {
                this.itemList = new RecordTable(652L, 4);
                break;
            }
            case 10: {
                this.itemList = new RecordTable(56922764L, 9);
                break;
            }
            case 12: {
                this.itemList = new RecordTable(652L, 4);
                break;
            }
            case 14: {
                this.itemList = new RecordTable(4L, 1);
                break;
            }
            case 1:
            case 16: {
                this.itemList = new RecordTable(37516L, 6);
                break;
            }
            case 15:
            case 17: {
                this.itemList = new RecordTable(1164L, 4);
                break;
            }
        }
        if (this.itemList != null) {
            this.itemList.allocate(recordCount);
            this.itemList.read(packet, in);
        }
        switch (this.buttonCode) {
            case 1:
            case 15: {
                this.manager.playerData.readCurrency(packet, in);
                break;
            }
            case 2:
            case 3:
            case 19: {
                ((this.flagByte == 3) ? this.manager.playerData.sideBag : this.manager.playerData.bag).readSlots(packet, in, true, 3);
                break;
            }
            case 4: {
                this.manager.playerData.readSection(packet, in, true);
                break;
            }
            case 10: {
                this.manager.playerData.bag.readSlotFlags(in);
                break;
            }
            case 12: {
                this.manager.playerData.nickname = packet.readString();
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
                this.manager.playerData.readSection(packet, in, false);
                break;
            }
            case 27:
            case 28:
            case 29:
            case 30:
            case 31: {
                this.manager.playerData.bag.readSlotFlags(in);
                break;
            }
        }
    }

    public void readBodyState(final DataInputStream in) throws IOException {
        this.claimedCount = in.readByte();
        this.manager.playerData.gold = in.readInt();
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
        this.lockFlags = new byte[this.manager.playerData.bag.size];
        this.dataBuffer = new byte[this.manager.playerData.bag.size];
        this.inBag = true;
    }

    /**
     * Bag-only version of the bag page: a tap on the selected cell becomes confirm key 5, and
     * confirm on an occupied slot opens the item picker in mode 5.
     */
    void drawMenuPage(final Renderer canvas) {
        this.drawPanel(canvas, this.manager.playerData.bag, false, 0);
        final int index = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
        final int key = Input.pressedKey;
        if (this.baseIndex2 + key < this.manager.playerData.bag.size + 24592 && key >= 24592) {
            final int n = key - 24592;
            if (this.baseIndex2 + n == index) {
                Input.pressedKey = 5;
            }
            else if (8 != 0) {
                this.selectedCol = n % 8;
                this.selectedRow = (n - this.selectedCol) / 8;
                this.inBag = true;
                this.otherOffset = 0;
            }
        }
        switch (Input.pressedKey) {
            case 4: {
                this.closePanel();
                if (this.confirmPending) {
                    this.confirmPending = false;
                    this.queueCommand(77);
                    break;
                }
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (!this.manager.playerData.bag.slots[index].isZeroIndex()) {
                    this.manager.itemPicker.open(5);
                    this.manager.itemPicker.targetSlot = index;
                    break;
                }
                break;
            }
        }
        if (this.inBag) {
            GameMain.drawSendButtons("\u83dc\u5355", 16751929, 0);
        }
        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Reads, in order, a short, a byte count that sizes `dataBuffer2`, that many records, a sized
     * inventory into `extraMap`, then gold and points.
     */
    public void readSkillData(final StringDecoder record, final DataInputStream stream) throws IOException {
        this.actionIndex2 = stream.readShort();
        final byte count = stream.readByte();
        this.dataBuffer2.allocate(count);
        this.dataBuffer2.read(record, stream);
        this.extraMap.readSlotsSized(stream);
        this.manager.playerData.gold = stream.readInt();
        this.manager.playerData.points = stream.readInt();
    }

    public void readMapState(final DataInputStream in) throws IOException {
        this.manager.playerData.gold = in.readInt();
        this.manager.playerData.points = in.readInt();
        this.manager.playerData.bag.readSlotFlags(in);
    }

    /**
     * Scales the base cost by 5/4 with integer division, e.g. 27 * 5 / 4 = 135 / 4 = 33.
     */
    public int getUnitCost(final int index) {
        return this.baseCosts[index] * 5 / 4;
    }

    /**
     * Equipment locking page: the bag grid toggles lock bits in `lockFlags`, and a row of up to
     * eight picked-up items under it has its own cursor `bagCursor`. Submitting sends the whole
     * `lockFlags` array.
     */
    void drawEquipPage(final Renderer canvas) {
        final int bagSize = this.manager.playerData.equipBag.size;
        this.drawPanel(canvas, this.manager.playerData.bag, false, 0);
        final int index = this.baseIndex2 + this.selectedRow * 8 + this.selectedCol;
        final int key = Input.pressedKey;
        if (key < this.manager.playerData.bag.size + 24592 && key >= 24592) {
            this.inBag = true;
            final int n = key - 24592;
            if (this.baseIndex2 + n == index) {
                Input.pressedKey = 5;
            }
            else if (8 != 0) {
                this.selectedCol = n % 8;
                this.selectedRow = (n - this.selectedCol) / 8;
            }
        }
        // The picked-up row registers its buttons with the same ids as the bag grid (k + 24592),
        // so a key below `equipBag.size + 24592` also passes this test and leaves focus on the
        // row.
        if (key < bagSize + 24592 && key >= 24592) {
            this.inBag = false;
            final int n = key - 24592;
            if (n != this.bagCursor) {
                this.bagCursor = n;
            }
        }
        if (this.inBag) {
            switch (Input.pressedKey) {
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
            switch (Input.pressedKey) {
                case 11: {
                    // Directional keys move `bagCursor` within 0 to `bagSize - 1`; 11 and 21 step
                    // back and 13 and 22 step forward. Keys 9 and 19 hand focus back to the bag
                    // grid.
                    this.bagCursor = Input.prevIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 13: {
                    this.bagCursor = Input.nextIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 22: {
                    this.bagCursor = Input.nextIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 21: {
                    this.bagCursor = Input.prevIndex(this.bagCursor, bagSize, false);
                    break;
                }
                case 9:
                case 19: {
                    this.inBag = true;
                    break;
                }
            }
        }
        switch (Input.pressedKey) {
            case 4: {
                this.manager.serverSender.send(243, null, 1, 1);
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
                this.closePanel();
                break;
            }
            case 327925: {
                this.manager.serverSender.send(248, null, 1, 0);
                break;
            }
        }
        this.manager.drawWindowFrame(canvas, 206, 50);
        GameMain.drawShadowText(canvas, "\u3010\u62fe\u53d6\u7684\u88c5\u5907\u3011", 15, 206, 15893260, 1782066, 20);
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
            if (k < this.manager.playerData.equipBag.size && !this.manager.playerData.equipBag.slots[k].isZeroIndex()) {
                this.addButton(k + 24592, x, y, 16, 16);
                this.manager.drawItemIcon(canvas, x, y, this.manager.playerData.equipBag.slots[k]);
            }
            if (this.bagCursor == k && Input.frameCount % 16 < 8 && !this.inBag) {
                this.manager.drawSelectionBox(canvas, x - 2, y - 2, 16, 16, 16777215);
            }
        }
        if (!this.inBag) {
            // Tooltip for the item under `bagCursor` while the row has focus; the cursor must stay
            // inside `equipBag.slots`.
            this.manager.drawItemTooltip(canvas, 0, 0, this.manager.playerData.equipBag.slots[this.bagCursor]);
        }
        GameMain.drawSendButtons("\u9009\u62e9", 16751929, 0);
        GameMain.drawCancelButtons("\u63d0\u4ea4", 16751929, 0);
    }

    /**
     * Reads two strings (the second is discarded), a flag word, then a run of shorts whose length
     * depends on which flag bits are set, and finally an optional inventory.
     */
    public void readEquipLayout(final StringDecoder record, final DataInputStream stream) throws IOException {
        this.labelText = record.readString();
        record.readString();
        this.flags = stream.readInt();
        final int n = 10;
        this.attrIndex2 = new short[n];
        // each set flag bit adds a block of attribute values; attrIndex2 holds the block offsets
        short offset = 0;
        // Blocks are laid out in the fixed order of bits 0x1, 0x8, 0x2, 0x40, 0x80, 0x100 and
        // 0x200, with sizes 8, 3, 13, 1, 9, 3 and 1. Example: flags 0x3 gives attrIndex2[0] = 0,
        // attrIndex2[1] = 8, and 21 shorts are read. Entries for unset bits, and entries 2, 4 and
        // 5, stay 0.
        if ((this.flags & 0x1) != 0x0) {
            this.attrIndex2[0] = offset;
            offset += 8;
        }
        if ((this.flags & 0x8) != 0x0) {
            this.attrIndex2[3] = offset;
            offset += 3;
        }
        if ((this.flags & 0x2) != 0x0) {
            this.attrIndex2[1] = offset;
            offset += 13;
        }
        if ((this.flags & 0x40) != 0x0) {
            this.attrIndex2[6] = offset;
            ++offset;
        }
        if ((this.flags & 0x80) != 0x0) {
            this.attrIndex2[7] = offset;
            offset += 9;
        }
        if ((this.flags & 0x100) != 0x0) {
            this.attrIndex2[8] = offset;
            offset += 3;
        }
        if ((this.flags & 0x200) != 0x0) {
            this.attrIndex2[9] = offset;
            ++offset;
        }
        this.attrValues = new short[offset];
        for (int i = 0; i < offset; ++i) {
            this.attrValues[i] = stream.readShort();
        }
        this.equipItems = null;
        // Bit 0x10000000 means a sized inventory follows; without it `equipItems` is left null.
        if ((this.flags & 0x10000000) != 0x0) {
            this.equipItems = new Inventory();
            this.equipItems.readSlotsSized(stream);
        }
    }

    /**
     * Same 5/4 integer scaling as `getUnitCost`, e.g. 49 * 5 / 4 = 245 / 4 = 61.
     */
    public int getUnitPrice(final int index) {
        return this.unitPrices[index] * 5 / 4;
    }

    /**
     * Rebuilds `auxTable` from the world's actors rather than sending anything. It makes two
     * passes over actor ids 1 to 1023: the first counts those with state 1 to size the table, and
     * the second writes one row per such actor in the same order. Every counted actor is cast to
     * `Pet`.
     */
    public void sendFriendList() {
        this.filterIndex = 0;
        this.onlineCount = 0;
        for (int i = 1; i < 1024; ++i) {
            if (this.manager.world.actors[i].state == 1) {
                ++this.onlineCount;
            }
        }
        this.auxTable.allocate(this.onlineCount);
        if (this.onlineCount > 0) {
            int slot = 0;
            for (int j = 1; j < 1024; ++j) {
                if (this.manager.world.actors[j].state == 1) {
                    final Pet actor = (Pet) this.manager.world.actors[j];
                    this.auxTable.setField(1, slot, actor.name);
                    this.auxTable.setField(0, slot, actor.lifeValue);
                    this.auxTable.setByteValue((byte) 6, slot, actor.flags);
                    this.auxTable.setByteValue((byte) 5, slot, actor.reserved);
                    this.auxTable.setByteValue((byte) 4, slot, actor.level);
                    this.auxTable.setByteValue((byte) 2, slot, (byte) actor.stats[0]);
                    ++slot;
                }
            }
        }
        // After the rows are written the count is raised by one, so `onlineCount` ends one above
        // the number of table rows, e.g. 3 matching actors leave it at 4.
        ++this.onlineCount;
    }

}
