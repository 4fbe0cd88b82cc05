/*
 * Builds the option lists for several choice menus, drives the stall screen and the team list
 * screen, and reads server replies into manager data and record tables. The menu builders call
 * clearMenu, then fill the parallel buttonLabels and buttonIds2 arrays and set optionCount, which
 * marks how many entries are live. The screen methods read Input.pressedKey once per frame after
 * drawing, so touch areas and key codes act on the state drawn in that frame. The packet handlers
 * read fields in the exact order the stream carries them, so a handler's reads can't be reordered
 * or skipped.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterMenuPanel extends Scene {
    int selectedRow;
    int selectedCol;
    int buttonArg;
    private byte eventType;
    private int petSlot;
    private String broadcastText;
    private byte petPower;
    private short price;
    private byte claimedCount;
    private int[] values;
    private byte craftState;
    public BinArchive imageBank;
    int linkedPanelIndex;
    int linkedPanelArg2;
    int trackedPanelArg;
    private String glyphTable = "\u5b66\u5f92\u5e08\u5085\u59bb\u5b50\u4e08\u592b\u5144\u5f1f\u597d\u53cb";
    public int flags2 = 0;
    public short[] slotCounts = new short[11];
    byte firstOpenFlag;
    private String lastText;
    boolean confirmPending;
    public int cursor;
    public byte mainTab;
    int activeIndex;
    public int blinkTick;
    int baseIndex2;
    private int detailFlags;
    private int buttonIndex;
    private short optionCount;
    private int listOffset;
    private boolean detailMode;
    private int optionChoice;
    private int choice2;
    private int choice;
    private short taskList;
    private int activeItem;
    int actionCount;
    int list2Offset;
    /**
     * Parallel to buttonIds2: entry i of the label array is shown for entry i of the id array, and
     * the builders mark an entry with no id as -1.
     */
    private String[] buttonLabels;
    private int[] buttonIds2;
    RecordTable dataBuffer2;
    Inventory extraMap;
    private RecordTable detailPanel;
    private RecordTable activityList;
    RecordTable auxTable;
    private RecordTable copyList;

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
                switch (this.manager.world.player.raceId) {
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
                    this.buttonIds2[k] = (group * 6) + (this.manager.world.player.variant * 3) + k;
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
                        strArr5[0] = strArr5[0] + getClassName(1, isSmallIndex(this.manager.world.player.raceId));
                        String[] strArr6 = this.buttonLabels;
                        strArr6[1] = strArr6[1] + getClassName(3, isSmallIndex(this.manager.world.player.raceId));
                        break;
                    case 1:
                        this.buttonIds2[0] = 0;
                        this.buttonIds2[1] = 3;
                        String[] strArr7 = this.buttonLabels;
                        strArr7[0] = strArr7[0] + getClassName(0, isSmallIndex(this.manager.world.player.raceId));
                        String[] strArr8 = this.buttonLabels;
                        strArr8[1] = strArr8[1] + getClassName(3, isSmallIndex(this.manager.world.player.raceId));
                        break;
                    case 2:
                        this.buttonIds2[0] = 0;
                        this.buttonIds2[1] = 1;
                        String[] strArr9 = this.buttonLabels;
                        strArr9[0] = strArr9[0] + getClassName(0, isSmallIndex(this.manager.world.player.raceId));
                        String[] strArr10 = this.buttonLabels;
                        strArr10[1] = strArr10[1] + getClassName(1, isSmallIndex(this.manager.world.player.raceId));
                        break;
                    case 3:
                        this.buttonIds2[0] = 2;
                        this.buttonIds2[1] = 3;
                        String[] strArr11 = this.buttonLabels;
                        strArr11[0] = strArr11[0] + getClassName(2, isSmallIndex(this.manager.world.player.raceId));
                        String[] strArr12 = this.buttonLabels;
                        strArr12[1] = strArr12[1] + getClassName(3, isSmallIndex(this.manager.world.player.raceId));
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
        if (Input.pressedKey >= 34832 && Input.pressedKey < this.manager.data.stallItems.length + 34832) {
            // For example, touch code 34835 selects slot 3. Tapping the slot that is already
            // selected is turned into key 23, so a second tap acts like confirm.
            int slot = Input.pressedKey - 34832;
            if (slot == this.mainTab) {
                Input.pressedKey = 23;
            } else {
                this.mainTab = (byte) slot;
            }
        }
        switch (this.sceneId) {
            case 26:
                GameMain.drawSendButtons("菜单", 16751929, 0);
                break;
            case 91:
                GameMain.drawSendButtons("摆摊", 16751929, 0);
                // A slot counts as listed when its gold or copper price is positive. Listed slots
                // show the unlist caption and the rest show the list caption.
                GameMain.drawConfirmButtons((this.manager.data.stallGold[this.mainTab] > 0 | this.manager.data.stallCopper[this.mainTab] > 0) ? "下架" : "上架", 16751929, 0);
                break;
            case 93:
                GameMain.drawSendButtons("摆摊", 16751929, 0);
                GameMain.drawConfirmButtons((this.manager.data.stallGold[this.mainTab] > 0 | this.manager.data.stallCopper[this.mainTab] > 0) ? "下架" : "上架", 16751929, 0);
                break;
            case 94:
                GameMain.drawSendButtons("购买", 16751929, 0);
                GameMain.drawConfirmButtons("查看属性", 16751929, 0);
                break;
        }
        switch (Input.pressedKey) {
            // Hides the scene. If a confirmation was pending, it is cleared and scene 77 is queued
            // to follow.
            case 4:
                requestHide();
                if (this.confirmPending) {
                    this.confirmPending = false;
                    setPendingScene(77);
                    break;
                }
                break;
            case 5:
                // The confirm branch below runs only when the selected slot holds an item with a
                // positive itemId, so empty slots ignore the key.
                if (this.manager.data.stallItems[this.mainTab] != null && this.manager.data.stallItems[this.mainTab].itemId > 0) {
                    switch (this.sceneId) {
                        case 26:
                            this.manager.menu.open(27);
                            this.manager.menu.buyMode = false;
                            break;
                        case 91:
                        case 93:
                            this.manager.send(PacketFactory.stallRequest((byte) 1, true), 407, -1);
                            break;
                        case 94:
                            // The price text uses gold when gold is positive, otherwise copper.
                            // For example, gold 0 and copper 50 give "50铜".
                            String s = this.manager.data.stallGold[this.mainTab] > 0 ? this.manager.data.stallGold[this.mainTab] + "金" : this.manager.data.stallCopper[this.mainTab] + "铜";
                            this.manager.dialog.show(447, s, 1, 1);
                            break;
                    }
                }
                break;
            case 9:
            case 19:
                // Steps mainTab back through the stall slots using Input.prevIndex over the number
                // of stall items.
                this.mainTab = (byte) Input.prevIndex(this.mainTab, this.manager.data.stallItems.length, true);
                break;
            case 12:
            case 23:
                if (this.manager.data.stallItems[this.mainTab] != null && this.manager.data.stallItems[this.mainTab].itemId > 0) {
                    switch (this.sceneId) {
                        case 91:
                        case 93:
                            // A priced slot sends an unlist request. An unpriced slot opens menu
                            // 68, unless it is the lockedSlot, which shows dialog 421 instead.
                            if (this.manager.data.stallGold[this.mainTab] > 0 | this.manager.data.stallCopper[this.mainTab] > 0) {
                                this.manager.send(PacketFactory.unlistRequest(true, this.mainTab), 411);
                                break;
                            } else {
                                if (this.mainTab == this.manager.data.lockedSlot) {
                                    this.manager.dialog.show(421, null, 1, 0);
                                    break;
                                } else {
                                    this.manager.menu.open(68);
                                    break;
                                }
                            }
                        case 94:
                            this.manager.menu.open(69);
                            this.manager.menu.buyMode = true;
                            break;
                    }
                }
                break;
            case 15:
            case 20:
                this.mainTab = (byte) Input.nextIndex(this.mainTab, this.manager.data.stallItems.length, true);
                break;
            // Sends the slot action for buttonArg on the selected stall slot.
            case 197055:
                this.manager.send(PacketFactory.slotActionRequest(this.buttonArg, this.mainTab), 42, -1);
                break;
            // The large codes are dialog results. For these, dialogChoice 0 is the first button
            // and any other choice just closes the dialog.
            case 327722:
                switch (this.manager.dialogChoice) {
                    case 0:
                        this.manager.dialog.show(44, null, 1, 0);
                        break;
                    default:
                        this.manager.dialog.close();
                        break;
                }
                break;
            case 328087:
                switch (this.manager.dialogChoice) {
                    case 0:
                        requestHide();
                        break;
                    default:
                        this.manager.dialog.close();
                        break;
                }
                break;
            case 328091:
                switch (this.manager.dialogChoice) {
                    case 0:
                        // Zeroes the price of every stall slot on the client side only. No packet
                        // is sent here.
                        for (int i = 0; i < this.manager.data.stallItems.length; i++) {
                            this.manager.data.stallGold[i] = 0;
                            this.manager.data.stallCopper[i] = 0;
                        }
                        break;
                    default:
                        this.manager.dialog.close();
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
        readItemDetail(record, in);
        if (this.eventType >= 0) {
            this.broadcastText = record.readString();
            switch (this.eventType) {
                case 6:
                case 14:
                    this.manager.data.gold = in.readInt();
                    this.manager.data.copper = in.readInt();
                    break;
                case 20:
                case 21:
                    if (this.petPower == -1) {
                        this.manager.data.bag.read(in);
                    }
                    if (this.petPower == 2) {
                        this.manager.data.gold = in.readInt();
                        this.manager.data.copper = in.readInt();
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
        int slot = (this.selectedRow * 8) + this.selectedCol + this.baseIndex2;
        if (slot < this.manager.data.bag.size) {
            this.manager.send(PacketFactory.exchangeRequest(this.buttonArg, slot, count), 42);
        }
    }

    /**
     * Draws five team rows from y 138, 30 pixels apart, each with touch code 34832 plus its row.
     * The selected row is filled and the others are outlined, with their text in the outline
     * color. Only rows with a nonzero member id show text, and only the selected row previews its
     * actor.
     */
    void drawTeamList(Renderer g) {
        Input.clearScreen(0);
        g.drawSprite(this.manager.images.get(12), 160, 0, 17);
        GameMain.drawShadowText(g, "队伍列表", 30, 5, 3545093, 16768396, 20);
        int y = 138;
        for (int i = 0; i < 5; i++) {
            addTouchArea(34832 + i, 0, y, 320, 30);
            int po = this.manager.data.team.getInt(0, i);
            int c = 16777215;
            if (i == this.activeIndex) {
                g.setColor(4090388);
                g.fillRect(10, y, 300, 24);
            } else {
                g.setColor(8469776);
                g.strokeRect(10, y, 300, 24);
                c = 8469776;
            }
            if (po != 0) {
                int time = 0;
                if (this.activeIndex == i) {
                    g.drawSprite(this.manager.images.get(0), 160, 78, 3);
                    // The preview needs the member's actor to be present in the world. If
                    // findActor returns a negative index or an empty entry, nothing is previewed.
                    int mi = this.manager.world.findActor(po, 1);
                    if (mi >= 0 && this.manager.world.actors[mi] != null) {
                        if (((Pet) this.manager.world.actors[mi]).hasActiveEffect()) {
                            int dir = 0;
                            if (((Pet) this.manager.world.actors[mi]).mount.flipped) {
                                dir = 2;
                            }
                            // When an effect is active, the mount's type sets a vertical offset
                            // from parameter 29 on the shared Piece, and the pet is drawn on top
                            // of the mount at that same offset.
                            Piece.EMPTY.setType(((Pet) this.manager.world.actors[mi]).mount.typeId, 0);
                            byte offset = Piece.EMPTY.getByteParam(29, (byte) 0);
                            ((Pet) this.manager.world.actors[mi]).mount.draw(g, 160, 98 + offset, dir);
                            ((Pet) this.manager.world.actors[mi]).drawWithStatus(g, 160, 98 + offset);
                        } else {
                            ((Pet) this.manager.world.actors[mi]).drawWithStatus(g, 160, 98);
                        }
                    }
                }
                if (this.activeIndex == i) {
                    // Only the selected row scrolls its name, using blinkTick as the scroll time.
                    // The other rows pass time 0.
                    time = this.blinkTick;
                }
                byte trust = this.manager.data.team.getByte((byte) 5, i);
                String s1 = (i == 0 ? "(队长)" : "") + this.manager.data.team.getText(4, i) + "(" + this.manager.data.team.getByte((byte) 3, i) + "级)" + (trust == 1 ? "【托管中】" : "");
                drawScrollText(g, s1, time, 1, 20, y, 300, c, 20);
                // blinkTick advances once for each occupied row drawn, so the scroll speed per
                // frame grows with the number of members.
                this.blinkTick++;
                // The status comes from the selected member, not row i. Status 1 and 3 show a
                // banner over the preview area.
                byte status = this.manager.data.team.getByte((byte) 5, this.activeIndex);
                if (status > 0) {
                    GameMain.drawShadowText(g, status == 1 ? "【托管退出中】" : status == 3 ? "【斗地主中】" : "", 160, 78, 16711680, 1782066, 17);
                }
            }
            y += 30;
        }
        // Tapping the selected row becomes key 5, which opens the member menu. Tapping another row
        // only selects it.
        if (Input.pressedKey >= 34832 && Input.pressedKey < 34837) {
            int slot = Input.pressedKey - 34832;
            if (slot == this.activeIndex) {
                Input.pressedKey = 5;
            } else {
                this.activeIndex = slot;
            }
        }
        GameMain.drawSendButtons("菜单", 16751929, 0);
        GameMain.drawCancelButtons("返回", 16751929, 0);
        int oldselect = this.activeIndex;
        switch (Input.pressedKey) {
            case 4:
                requestHide();
                this.confirmPending = false;
                break;
            case 5:
            case 12:
            case 23:
                // Menu 8 opens only for a row with a nonzero member id.
                if (this.activeIndex < 5 && this.manager.data.team.getInt(0, this.activeIndex) != 0) {
                    this.manager.menu.open(8);
                }
                break;
            case 9:
            case 19:
                this.activeIndex = Input.prevIndex(this.activeIndex, 5, false);
                break;
            case 15:
            case 20:
                this.activeIndex = Input.nextIndex(this.activeIndex, 5, false);
                break;
        }
        // Restart the name scrolling when the selection changes
        if (oldselect != this.activeIndex) {
            this.blinkTick = 0;
        }
    }

    public void exchangeRecordsReceived(PacketRecord record, DataInputStream in) throws IOException {
        this.claimedCount = in.readByte();
        this.detailPanel.setRowCount(this.claimedCount);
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
        this.manager.drawPanel(g, 0, sy, 320, 260);
        int linesy = sy + 10;
        g.setColor(16777215);
        g.drawString("公会人数:" + this.manager.data.memberCount, 10, linesy, 20);
        linesy += 24;
        g.drawString("公会资金:" + this.manager.data.funds, 10, linesy, 20);
        linesy += 24;
        g.drawString("建设 度:" + this.manager.data.stats[1], 10, linesy, 20);
        linesy += 24;
        g.drawString("人数上限:" + this.manager.data.memberLimit, 10, linesy, 20);
        linesy += 24;
        g.drawString("公会等级:" + (int) this.manager.data.level, 10, linesy, 20);
        linesy += 24;
        g.drawString("公会建筑:" + (this.manager.data.buildings.length == 0 ? "无" : ""), 10, linesy, 20);
        linesy += 24;
        for (int i = 0; i < this.manager.data.buildings.length; i++) {
            // Building indices outside buildingNames draw nothing, but they still use up a line,
            // so later names keep their positions.
            if (this.manager.data.buildings[i] >= 0 && this.manager.data.buildings[i] < buildingNames.length) {
                g.drawString(buildingNames[this.manager.data.buildings[i]], 10, linesy, 20);
            }
            linesy += 24;
        }
        GameMain.drawCancelButtons("返回", 16751929, 0);
        switch (Input.pressedKey) {
            case 4:
                // When this scene is not current, the key returns to the previous menu instead of
                // hiding the scene.
                if (!isCurrent()) {
                    this.manager.menu.back();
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
        this.auxTable.setRowCount(level);
        this.auxTable.read(record, in);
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
        this.manager.listView = new ListWidget(this, this.manager);
        this.manager.listView.open(this.manager.contentArea, 8);
        if (form == 0) {
            this.manager.listView.findCell(0).setTextAt("当前没有日志", -1);
            this.manager.listView.autoFocus = false;
        } else {
            Layer flow = this.manager.listView.findCell(0).getCell();
            // Clones the row template once per activityList row. Each row then reads one string
            // from the record and one int from the stream, storing the int in values at the same
            // index.
            flow.cloneChain(this.activityList.rowCount);
            int i = 0;
            while (i < this.activityList.rowCount) {
                flow.findWidget(0).setTextAt(record.readString(), -1);
                this.values[i] = in.readInt();
                i++;
                flow = flow.next;
            }
            this.manager.listView.focusFirst();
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
        this.copyList.setRowCount(flags);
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
        this.manager.send(PacketFactory.orderRequest((byte) this.optionChoice, (byte) this.choice2, (byte) this.choice), 445, this.manager.world, 0, 0);
    }

    /**
     * Acts only when the table has rows and column 6 of row actionCount names the current player.
     * It then shows the name of that row's item from extraMap.
     */
    public void showMemberDetail2() {
        if (this.dataBuffer2.rowCount != 0 && this.dataBuffer2.getString(6, this.actionCount).equals(this.manager.world.player.name)) {
            short id = this.extraMap.slots[this.actionCount].itemId;
            this.manager.dialog.show(115, Inventory.nameOf(id), 1, 1);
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
                Widget co = this.manager.form.getWidget(type);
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
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.baseIndex2 = 0;
        this.list2Offset = 0;

        // The first pass counts the matches so the index array can be sized exactly. The second
        // pass must apply the same test, or the fill would overrun or leave gaps.
        int count = 0;
        for (int i = 0; i < manager.data.bag.size; i++) {
            if (manager.data.bag.slots[i].amount != 0 && manager.data.bag.slots[i].getType() == 16) {
                count++;
            }
        }
        short[] slots = new short[count];
        int p = 0;

        // The stored values are bag slot indices, not items, in bag order.
        for (short i = 0; i < manager.data.bag.size; i++) {
            if (manager.data.bag.slots[i].getType() == 16 && manager.data.bag.slots[i].amount != 0) {
                slots[p] = i;
                p++;
            }
        }
        return new Inventory(manager.data.bag, slots);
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
