/*
 * A character-side panel that draws several full-screen modes and turns key presses into requests
 * or packets sent through Game. One part shows rewards: a queue of reward records paged one key
 * press at a time, and a centred list taken from Game.rewards. Another part is a trade flow. A bag
 * grid picks a slot into equipValue, an auction form reads its widgets and sends a trade packet
 * for that slot, and a multi-stage filter dialog builds filterMask for a search query. The
 * remaining parts are a ranking table from skillPage, a toggle menu, pet and item slot drawing,
 * and static builders for small packets.
 */
package unnamed;

public final class CharacterMenuPanel extends Scene
{
    /**
     * Row and column of the highlighted bag cell. They are relative to baseIndex2, with 8 cells
     * per row.
     */
    int selectedRow;
    int selectedCol;
    RecordTable attributeTable;
    byte flagByte;
    RecordTable itemList;
    int buttonArg;
    StringUtil itemInfo;
    private int listSelection;
    /**
     * Search filter built by drawSelectionMenu. Bits 0-3 hold the category, 4-7 the weapon type,
     * 8-11 the quality and 12-15 the level band.
     */
    private int filterMask;
    int cellTotal;
    /**
     * Two-character relation tags; fillFlagLabels takes tag i from characters 2i and 2i+1.
     */
    private String glyphTable = "学徒师傅妻子丈夫兄弟好友";
    private String lastText;
    boolean confirmPending;
    public int cursor;
    public short attrIndex;
    int baseIndex2;
    /**
     * Not read or written by any code here.
     */
    private int activeItem;
    private int buttonIndex;
    /**
     * Index of the next footerBox record that drawRewardPopup shows.
     */
    private short lastOffset;
    /**
     * Bag slot index chosen in drawTradeGrid and later auctioned by drawActionMenu.
     */
    private int equipValue;
    /**
     * Chooses both the ranking heading and the value columns in drawStatsPanel; values of 8 and
     * above use Game.menuHost's label and back page.
     */
    public int actionCode;
    private String categoryName;
    private int[] slotValues;
    /**
     * Reward records. Column 0 is the kind, 1 the id, 2 the count (shown as its absolute value)
     * and 3 the level-up flag.
     */
    RecordTable footerBox;
    private RecordTable skillPage;

    /**
     * Draws the option list and then reacts to the key. A confirm key sends request 251 only when
     * buttonIndex is 0. Key 327932 sends request 254 only while Game.pendingState is 0; otherwise
     * nothing happens.
     */
    private void handleRewardInput(final Renderer gl) {
        this.drawOptionList(gl);
        switch (KeyState.pressedKey) {
            case 5:
            case 12:
            case 23: {
                switch (this.buttonIndex) {
                    case 0: {
                        Game.sender.sendRequest(251, "99金币", 1, 1);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 196859: {
                Game.sendPacketWithArg(PacketFactory.buildPacket(this.buttonArg, (byte)0), 252, 0);
                break;
            }
            case 327932: {
                if (Game.pendingState == 0) {
                    Game.sender.sendRequest(254, null, 1, 0);
                    break;
                }
            }
        }
    }
    
    private void drawRewardPopup(final Renderer gl) {
        // Once every record has been shown, the whole menu state is reset instead of drawing.
        if (this.lastOffset >= this.footerBox.rowCount) {
            Game.world.menuState.reset();
        }
        else {
            final int recHeight = 68;
            final int dy = 206;
            Game.drawPanelFrame(gl, 0, dy, 320, recHeight);
            this.addButton(5, 0, dy, 320, recHeight);
            int cy = dy + 10;
            gl.setColor(8469776);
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
                    gl.drawString("获得经验" + objCount, 160, cy, 17);
                    if (levelUp) {
                        cy += 24;
                        gl.drawString("升级了！", 160, cy, 17);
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
                        gl.drawString(StringUtil.selectSegment(key, '|', corpsinfoId) + "声望度+" + objCount, 160, cy - 0, 17);
                        break;
                    }
                    break;
                }
                case 7: {
                    gl.drawString("获得装备", 160, cy, 17);
                    this.drawObtainDetail(gl, Inventory.lookupItem(objId), objId, objCount, cy + 24);
                    break;
                }
                case 2: {
                    gl.drawString("获得物品", 160, cy, 17);
                    this.drawObtainInfo(gl, objId, objCount, cy + 24);
                    break;
                }
                case 6: {
                    gl.drawString("新的区域开启了！", 160, cy, 17);
                    break;
                }
                case 4: {
                    gl.drawString("技能", 160, cy, 17);
                    gl.drawString(Hud.skillNames[objId] + "熟练度" + objCount, 160, cy + 24, 17);
                    break;
                }
                case 10: {
                    if (objCount != 0) {
                        gl.drawString("帮派资金+:", 10, cy - 0, 20);
                        Game.drawNumberPair(0, objCount, 110, cy - 0, 0, true);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (objCount != 0) {
                        gl.drawString("获得:", 10, cy - 0, 20);
                        Game.drawNumberPair(0, objCount, 70, cy - 0, 0, true);
                        break;
                    }
                    break;
                }
                case 8: {
                    gl.drawString("公会贡献增加" + objCount + "点", 160, cy, 17);
                    break;
                }
                case 9: {
                    gl.setColor(8469776);
                    gl.drawString("公会建设度加" + objCount + "点", 160, cy, 17);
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
                    int dv = objCount + ((objId == 2) ? Game.world.resourceA : Game.world.resourceB);
                    gl.drawString(unit + sign + objCount, 160, cy, 17);
                    cy += 24;
                    if (((objId == 2) ? Game.world.resourceAMax : Game.world.resourceBMax) != 0 && dv <= ((objId == 2) ? Game.world.resourceAMax : Game.world.resourceBMax)) {
                        gl.drawString("进度为" + sign + dv + "/" + ((objId == 2) ? Game.world.resourceAMax : Game.world.resourceBMax), 160, cy, 17);
                        break;
                    }
                    break;
                }
            }
            // Any key other than 268435455 moves on to the next record. Experience that came
            // without a level-up is also added to Game.account.bonusGold at this point, once per
            // record.
            if (KeyState.pressedKey != 268435455) {
                switch (this.footerBox.getByte((byte)0, recNo)) {
                    case 3: {
                        if (!levelUp) {
                            final PcData y = Game.account;
                            y.bonusGold += objCount;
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
    private void drawRewardList(final Renderer gl) {
        final int lineHeight = 24;
        final int cCount = Game.rewards.rewardCount + 1;
        final int recHeight = cCount * lineHeight + 20;
        final int dy = 480 - recHeight >> 1;
        Game.drawPanelFrame(gl, 0, dy, 320, recHeight);
        Panel.drawBox(5, 0, dy, 320, recHeight);
        gl.setColor(8469776);
        int cy = dy + 10;
        cy += lineHeight;
        for (int i = 0; i < Game.rewards.rewardCount; ++i) {
            final int objId = Game.rewards.rewardKinds[i];
            final int objCount = Game.rewards.rewardValues[i];
            gl.setColor(8469776);
            // Negative kinds go to drawObtainInfo as they are; the others are looked up with
            // Inventory.lookupItem for the detailed line.
            if (objId < 0) {
                this.drawObtainInfo(gl, objId, objCount, cy);
            }
            else {
                this.drawObtainDetail(gl, Inventory.lookupItem(objId), objId, objCount, cy);
            }
            cy += lineHeight;
        }
        // Any key other than 268435455 closes the list and clears Game.world.dirty.
        if (KeyState.pressedKey != 268435455) {
            this.requestHide();
            Game.world.dirty = false;
        }
    }
    
    /**
     * Runs a staged filter dialog with scrollY as the stage. The category stage (0) leads to
     * weapon type (17) for weapons, to quality (2) for the other gear and for no limit, or
     * straight to search (4) for items. Quality leads to level (3), and level leads to search. The
     * back key returns each sub-stage to 0, and in stage 0 it switches to scene 37.
     */
    private void drawSelectionMenu(final Renderer gl) {
        Game.listMenu.highlighted = (this.scrollY == 4);
        Game.listMenu.drawMenu(gl, KeyState.pressedKey, KeyState.actionKey);
        // Outside the search stage, the menu's scroll is zeroed and its area is filled over, so
        // the choice dialog is drawn on a blank background.
        if (this.scrollY != 4) {
            final Layer listMenu = Game.listMenu;
            final Layer listMenu2 = Game.listMenu;
            final int n = 0;
            listMenu2.scrollX = n;
            listMenu.scrollY = n;
            Game.listMenu.scrollZ = 0;
            gl.setColor(13870457);
            gl.fillRect(10, 10, Game.listMenu.menuWidth, Game.listMenu.menuHeight);
        }
        switch (this.scrollY) {
            case 3: {
                this.listSelection = drawChoiceDialog(gl, "10级|20级|30级|40级|50级|不限", this.listSelection, "选择项目", true);
                if (this.cursor == 5) {
                    this.scrollY = 4;
                }
                // The last option of each list leaves its bits at 0, meaning no limit, and just
                // moves on. For example, choosing weapon, the second weapon type, the third
                // quality and the second level band gives 0x1 | 0x20 | 0x300 | 0x2000 = 0x2321.
                if (this.cursor + 1 >= 1 && this.cursor + 1 <= 5) {
                    this.filterMask |= (this.cursor + 1) << 12;
                    this.scrollY = 4;
                }
                switch (KeyState.pressedKey) {
                    case 4: {
                        this.scrollY = 0;
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.listSelection = drawChoiceDialog(gl, "普通|优秀|精良|卓越|神器|逆天|不限", this.listSelection, "选择项目", true);
                if (this.cursor == 6) {
                    this.scrollY = 3;
                }
                if (this.cursor + 1 >= 1 && this.cursor + 1 <= 6) {
                    this.filterMask |= (this.cursor + 1) << 8;
                    this.scrollY = 3;
                }
                switch (KeyState.pressedKey) {
                    case 4: {
                        this.scrollY = 0;
                        break;
                    }
                }
                break;
            }
            case 0: {
                this.listSelection = drawChoiceDialog(gl, "武器|头部|衣服|肩膀|手腕|足部|项链|戒指|道具|不限", this.listSelection, "选择项目", true);
                switch (this.cursor + 1) {
                    case 1: {
                        this.scrollY = 17;
                        // The category stage assigns filterMask instead of or-ing into it, which
                        // drops bits left from an earlier search. The no-limit choice (case 10)
                        // keeps whatever mask was already there.
                        this.filterMask = this.cursor + 1;
                        break;
                    }
                    default: {
                        if (this.cursor + 1 > 1 && this.cursor + 1 < 9) {
                        	this.filterMask = this.cursor + 1;
                            this.scrollY = 2;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        this.scrollY = 4;
                        this.filterMask = this.cursor + 1;
                        break;
                    }
                    case 10: {
                        this.scrollY = 2;
                        break;
                    }
                }
                if (KeyState.pressedKey == 4) {
                    this.setPendingScene(37);
                    break;
                }
                break;
            }
            case 17: {
                this.listSelection = drawChoiceDialog(gl, "剑|斧|匕首|法杖|权杖|盾牌|不限", this.listSelection, "选择项目", true);
                if (this.cursor == 6) {
                    this.scrollY = 2;
                }
                if (this.cursor + 1 >= 1 && this.cursor + 1 <= 6) {
                    this.filterMask |= (this.cursor + 1) << 4;
                    this.scrollY = 2;
                }
                switch (KeyState.pressedKey) {
                    case 4: {
                        this.scrollY = 0;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (Game.listMenu.activeIndex) {
                    case 16: {
                        this.scrollY = 0;
                        break;
                    }
                    case 15: {
                        // Sends the query with the accumulated mask and the text of widget 0 of
                        // the list menu.
                        Game.sendPacketAt(newQueryPacket(0, this.filterMask, Game.listMenu.getWidget(0).getText()), 100, Game.fieldY, 37, 0);
                        this.confirmPending = false;
                        break;
                    }
                }
                break;
            }
        }
        Game.listMenu.setLabel(1, (this.scrollY == 4) ? "搜索" : "选择");
        Game.listMenu.setLabel(2, "返回");
    }
    
    /**
     * Reads the auction form from fixed widget positions. Widget 4 becomes a 0/1 flag and widget 1
     * maps 0, 1 or other to 12, 24 or 48; widgets 6, 9 and 12 give the other packet fields. The
     * form is then sent for the bag slot in equipValue.
     */
    private void drawActionMenu(final Renderer gl) {
        Game.listMenu.drawMenu(gl, KeyState.pressedKey, KeyState.actionKey);
        final int num3 = (Game.listMenu.getWidget(4).readValue(305) == 0) ? 0 : 1;
        final int readValue = Game.listMenu.getWidget(1).readValue(305);
        final int npcId = (readValue == 0) ? 12 : ((readValue == 1) ? 24 : 48);
        final int sellCount = Game.listMenu.getWidget(6).readValue(244);
        final int reserved1 = Game.listMenu.getWidget(9).readValue(244);
        final int reserved2 = Game.listMenu.getWidget(12).readValue(244);
        Game.listMenu.setLabel(1, "拍出");
        Game.listMenu.setLabel(3, "编辑");
        Game.listMenu.setLabel(2, "返回");
        switch (Game.listMenu.activeIndex) {
            case 16: {
                this.setPendingScene(46);
                break;
            }
            case 15: {
                // If the chosen slot has become empty, the method returns before any key handling
                // below.
                if (!Game.account.bag.slots[this.equipValue].isEmpty()) {
                    // A zero in widget 9 sends request 377 instead of the trade packet.
                    if (reserved1 == 0) {
                        Game.sender.sendRequest(377, null, 1, 1);
                        break;
                    }
                    Game.sendPacketWithArg(PacketFactory.buildTradePacket(this.equipValue, reserved2, sellCount, reserved1, num3, npcId, true), 576, -1);
                    break;
                }
                else {
                    return;
                }
            }
        }
        switch (KeyState.pressedKey) {
            case 196985: {
                Game.sendPacketWithArg(PacketFactory.buildTradePacket(this.equipValue, reserved2, sellCount, reserved1, num3, npcId, true), 576, -1);
                break;
            }
            case 328256: {
                if (Game.pendingState == 0) {
                    // The request text lists only the non-zero currencies; gold 3 with copper 0
                    // gives "3金". While a request is pending, the sender is flushed instead.
                    Game.sender.sendRequest(577, ((Game.account.gold != 0) ? (Game.account.gold + "金") : "") + ((Game.account.copper != 0) ? (Game.account.copper + "铜") : ""), 1, 1);
                    break;
                }
                Game.sender.flush();
                break;
            }
            case 197185: {
                // Same fields as the auction packet, but with the final flag false and sent with
                // argument 102.
                Game.sendPacketWithArg(PacketFactory.buildTradePacket(this.equipValue, reserved2, sellCount, reserved1, num3, npcId, false), 102, -1);
                break;
            }
            case 327782: {
                if (Game.pendingState == 0) {
                    Game.sender.sendRequest(103, null, 1, 0);
                    break;
                }
                Game.sender.flush();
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
    private void drawTradeGrid(final Renderer gl) {
        Game.drawPanelFrame(gl, 0, 0, 320, 480);
        this.drawBagGrid(gl, Game.account.bag, false, 0);
        final int cell = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
        final int code = KeyState.pressedKey;
        // key codes from 24592 upwards pick a bag cell directly
        if (code < Game.account.bag.size + 24592 && code >= 24592) {
            final int cellIndex = code - 24592;
            // Tapping the cell that is already selected is rewritten to key 5, so the switch below
            // treats it as a confirm.
            if (this.baseIndex2 + cellIndex == cell) {
                KeyState.pressedKey = 5;
            }
            else if (8 != 0) {
                // Cell 19 gives column 3 and row 2; the stored row and column do not include
                // baseIndex2.
                this.selectedCol = cellIndex % 8;
                this.selectedRow = (cellIndex - this.selectedCol) / 8;
            }
        }
        Hud.drawSendButtons("拍卖", 16751929, 0);
        Hud.drawCancelButtons("返回", 16751929, 0);
        switch (KeyState.pressedKey) {
            case 4: {
                this.setPendingScene(37);
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (cell >= 0 && cell < Game.account.bag.size && !Game.account.bag.slots[cell].isEmpty()) {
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
    private void drawMemberSlot(final Renderer gl, final int x, final int dx, final int dy, final boolean useActive) {
        Pet pet;
        if (useActive) {
            pet = Game.world.activePet;
        }
        else {
            final int idx = Game.world.findPetIndex(x, 1);
            if (idx >= 0) {
                pet = (Pet) Game.world.pets[idx];
            }
            else {
                pet = null;
            }
        }
        if (pet != null) {
            ++pet.frameCounter;
            if (pet.frameCounter % 2 == 0) {
                pet.advanceFrame();
            }
            if (pet.hasActiveEffect()) {
                final int opts = pet.sprite.flipped ? 2 : 0;
                // This sets the type on the shared static Piece.EMPTY only to read byte parameter
                // 29, which is used as a vertical offset for the sprite and its status.
                Piece.EMPTY.setType(pet.sprite.frameOffset, 0);
                final byte cy = Piece.EMPTY.getByteParam(29, (byte)0);
                pet.sprite.draw(gl, dx, dy + cy, opts);
                pet.drawWithStatus(gl, dx, dy + cy);
            }
            else {
                pet.drawWithStatus(gl, dx, dy);
            }
        }
    }
    
    /**
     * obj and text give the slot position, action gives its width, and state packs optional
     * numbers decoded with Inventory.decodeField. When state is 0 the content is centred at x +
     * width / 2; otherwise it starts at x + 4.
     */
    private void drawItemSlot(final Renderer gl, final Piece count, final int obj, final int text, final int action, final long state) {
        final int nx = obj;
        final int spriteIndex = text;
        final int totalBackgroundHeight = action;
        Game.drawSlotFrame(gl, nx, spriteIndex, totalBackgroundHeight, 6960660, 14534278, 6960660);
        gl.setColor(16777215);
        final short objectNid = count.tableIndex;
        // A piece with a negative index is shown as its name and count joined by "X" instead of an
        // icon.
        if (count.isNegativeIndex()) {
            final String string = Inventory.itemNames[objectNid] + "X" + (int) count.packed;
            if (state == 0L) {
                gl.drawString(string, (totalBackgroundHeight >> 1) + nx, spriteIndex + 3, 17);
            }
            else {
                gl.drawString(string, nx + 4, spriteIndex + 3, 20);
            }
        }
        else if (state == 0L) {
            Game.drawItemIcon(gl, nx + (totalBackgroundHeight >> 1), spriteIndex + 3, count, 17);
        }
        else {
            Game.drawItemIcon(gl, nx + 4, spriteIndex + 3, count, 20);
        }
        // The number pair is drawn at the right edge (x + width - 4) only when field 3 of state is
        // non-zero.
        if (Inventory.decodeField(state, 3) != 0) {
            Game.drawNumberPair(Inventory.decodeField(state, 0), Inventory.decodeField(state, 1), nx + totalBackgroundHeight - 4, spriteIndex + 3, 1 - Inventory.decodeField(state, 2), false);
        }
    }
    
    /**
     * The whole switch runs only when canAdd is true; otherwise the menu is drawn but no key does
     * anything.
     */
    private void drawAutoCheckMenu(final Renderer gl, final boolean canAdd) {
        Game.toggleMenu.drawMenu(gl, KeyState.pressedKey, KeyState.actionKey);
        if (canAdd) {
            Game.toggleMenu.setLabel(1, "切换");
            Game.toggleMenu.setLabel(3, "自动检测");
            Game.toggleMenu.setOption(2, 3);
            switch (Game.toggleMenu.activeIndex) {
                case 15: {
                    // Flips the flag based on PollTask.getMode(true). The mode is then read again,
                    // so the widget that gets activated follows the value at that point.
                    if (PollTask.getMode(true) == 0) {
                        this.updateFlag(1);
                    }
                    else {
                        this.updateFlag(0);
                    }
                    Game.toggleMenu.getWidget((PollTask.getMode(true) != 0) ? 0 : 1).activate();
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
                    switch (Game.toggleMenu.config.mode) {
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
        final byte flagValue = this.attributeTable.getByte((byte)9, beautyType);
        String string = "";
        // each set bit appends the matching two-character relation tag
        for (int i = 0; i < 31; ++i) {
            // A flag value of 5 has bits 0 and 2 set, which appends the first and third tags.
            if ((1 << i & flagValue) != 0x0) {
                string = string + "(" + this.glyphTable.substring(i * 2, i * 2 + 2) + ")";
            }
        }
        final Widget uiCtrl = rUIData.findWidget(0);
        uiCtrl.setTextAt(this.attributeTable.getString(1, beautyType) + string, -1);
        // Rows whose short in column 8 is 0 or less get extra styling written to the label widget.
        if (this.attributeTable.getShort((short)8, beautyType) <= 0) {
            uiCtrl.writeBytes(148, 8421504, 1);
        }
    }
    
    private void drawStatsPanel(final Renderer gl) {
        final int h = 480;
        Game.drawBackdrop(gl, 0, h);
        gl.setColor(8469776);
        final int dy = 56;
        int cy = dy;
        // Codes below 8 take their title from categoryName; higher codes use
        // Game.menuHost.categoryLabel with the code reduced by 8. Either way the offset passed is
        // 5 per code, so code 3 passes 15.
        if (this.actionCode < 8) {
            gl.drawStringAt(this.categoryName, this.actionCode * 5, 5, 160, dy, 17);
        }
        else {
            gl.drawStringAt(Game.menuHost.categoryLabel, (this.actionCode - 8) * 5, 5, 160, dy, 17);
        }
        cy += 48;
        gl.drawString("名字", 10, cy, 20);
        switch (this.actionCode) {
            case 6:
            case 7: {
                gl.drawString("实力指数", 310, cy, 24);
                break;
            }
            case 4: {
                gl.drawString("宠物实力", 310, cy, 24);
                break;
            }
            case 3: {
                gl.drawString("实力指数", 310, cy, 24);
                break;
            }
            case 1: {
                gl.drawString("实力指数", 310, cy, 24);
                break;
            }
            case 0: {
                gl.drawString("等级", 310, cy, 24);
                break;
            }
            case 2: {
                gl.drawString("财富", 310, cy, 24);
                break;
            }
            default: {
                gl.drawString("实力指数", 310, cy, 24);
                break;
            }
        }
        cy += 24;
        // Shows at most 10 rows, even when skillPage has more.
        for (int i = 0; i < this.skillPage.rowCount && i < 10; ++i) {
            gl.drawString(this.skillPage.getString(1, i), 10, cy, 20);
            switch (this.actionCode) {
                case 6:
                case 7:
                case 4:
                case 3: {
                    gl.drawString("" + this.skillPage.getIntValue(2, i), 310, cy, 24);
                    break;
                }
                case 2: {
                    // For wealth, columns 2 and 3 are drawn as a pair, and the fifth argument is 1
                    // only when the first value is positive.
                    final int leftValue = this.skillPage.getIntValue(2, i);
                    final int rightValue = this.skillPage.getIntValue(3, i);
                    Game.drawNumberPair(leftValue, rightValue, 310, cy, (leftValue > 0) ? 1 : 0, false);
                    break;
                }
                case 1: {
                    gl.drawString("" + this.skillPage.getIntValue(2, i), 310, cy, 24);
                    break;
                }
                case 0: {
                    // For levels, column 3 is shown with a "级" suffix; most other codes show
                    // column 2.
                    gl.drawString(this.skillPage.getIntValue(3, i) + "级", 310, cy, 24);
                    break;
                }
                default: {
                    gl.drawString("" + this.skillPage.getIntValue(2, i), 310, cy, 24);
                    break;
                }
            }
            cy += 24;
        }
        switch (KeyState.pressedKey) {
            case 4: {
                this.requestHide();
                // Back returns to page 31 for codes below 8 and to page 75 for the others,
                // matching the title source chosen above.
                if (this.actionCode < 8) {
                    Game.menuHost.requestPage(31);
                    break;
                }
                Game.menuHost.requestPage(75);
                break;
            }
        }
        Hud.drawCancelButtons("返回", 16751929, 0);
    }
}
