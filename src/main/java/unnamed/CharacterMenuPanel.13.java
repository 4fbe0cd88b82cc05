/*
 * Builds the screens of a character menu scene and reads several server replies into dialogs and
 * tables. The draw methods run once per frame, render a panel, and then act on the key or touch
 * code held in GameView.pressedKey; that action may be a scene switch, a request, or a cursor
 * move. The read methods parse packet fields in a fixed order, so each must consume exactly what
 * the stream carries. The menu builders fill the paired buttonLabels and buttonIds2 arrays, and
 * optionCount records how many entries are in use. The Piece singletons SOLID, BASIC and SPECIAL
 * carry the craft selection from the target panel to the synthesis screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Menu scene: draws the synthesis, target, skill list and pet panels, fills the option menus and
 * reads the matching server replies into dialogs.
 */
public final class CharacterMenuPanel extends Scene {
    /**
     * Offset passed to Piece.BASIC.setType, indexed by the tier that drawSynthesis derives from
     * Inventory.tradeable divided by 10; the last three tiers share 24.
     */
    private static int[] tierOffsets = new int[]{4, 8, 12, 16, 20, 24, 24, 24};
    /**
     * Static, so it is shared by every instance; readActivityList sets it only when the server
     * sends a non-negative selection, and -1 means none.
     */
    private static short pendingSelect = -1;
    int baseIndex;
    int selectedRow;
    private int bagSlot;
    private short pointCount;
    /**
     * Holds four shorts per point, sized from pointCount by readEventInfo layout 3.
     */
    private short[] pointCoords;
    private byte eventType;
    private int petSlot;
    private String chatText;
    private String descText;
    private byte petPower;
    private short price;
    private Inventory cellItems;
    private byte craftState;
    public BinArchive imageBank;
    int gridRow;
    int cellTotal;
    private String lastText;
    private int pendingIndex;
    boolean confirmed;
    private String elementNames;
    public byte mainMode;
    private int activeItem;
    private int buttonIndex;
    private short optionCount;
    private short lastOffset;
    int apprenticeCount;
    int itemIndex;
    /**
     * Menu labels paired by index with buttonIds2; clearMenu resets the first 32, and optionCount
     * tells how many are in use.
     */
    private String[] buttonLabels;
    private int[] buttonIds2;
    private RecordTable skillPage;
    private RecordTable activityList;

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
        manager.drawFrame(renderer, 0, 480);
        manager.drawBox(renderer, 40, 43, 80, 80);
        manager.drawBox(renderer, 200, 43, 80, 80);
        manager.drawBox(renderer, 120, 133, 80, 80);
        renderer.setColor(16777215);
        renderer.drawString(Inventory.itemNames[basicIndex], 80, 91, 17);
        short specialIndex = Piece.SPECIAL.tableIndex;
        renderer.drawString(Inventory.itemNames[specialIndex], 240, 91, 17);
        renderer.drawString(Inventory.equipNames[tableIndex], 160, 185, 17);
        manager.drawPiece(renderer, 72, 51, Piece.BASIC);
        manager.drawPiece(renderer, 152, 141, Piece.SOLID);
        manager.drawPiece(renderer, 232, 51, Piece.SPECIAL);
        renderer.drawSprite(this.imageBank.getEntry(0), 160, 75, 17);
        manager.drawPanel(renderer, 10, 223, 300, 92);
        renderer.setColor(8469776);
        renderer.drawString("确定合成吗？", 20, 233, 20);
        GameMain.drawSendButtons("打造", 16751929, 0);
        GameMain.drawCancelButtons("返回", 16751929, 0);
        switch (GameView.pressedKey) {
            case 4:
                this.switchTo(111);
                break;
            case 5:
                manager.ServerSender.sendRequest(539, null, 1, 1);
                break;
            // Builds a craft command from SOLID's index, itemIndex and pendingIndex; pendingIndex
            // is -1 when drawTargetPanel found a special type.
            case 197147:
                int command = GameSync.makeCraftCommand(Piece.SOLID.index, this.itemIndex, this.pendingIndex);
                manager.submitCommand(command, 540, -1);
                break;
            // Acts on the dialog result: choice 0 sends request 541, and any other choice closes
            // the sender.
            case 328220:
                switch (manager.dialogChoice) {
                    case 0:
                        manager.ServerSender.sendRequest(541, null, 1, 0);
                        break;
                    default:
                        manager.ServerSender.close();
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
        manager.drawFrame(renderer, 0, 480);
        this.updateCursor(renderer, this.cellItems, 12, 64, 8, 1, 12);
        int index = this.gridRow * 8 + this.cellTotal + this.baseIndex;
        if (index < this.cellItems.size) {
            renderer.drawSprite(this.imageBank.getEntry(103), 0, 130 + 5 + 145, 36);
            GameView.drawImage(manager.imageEffects.apply(9009, manager.uiImages.getEntry(9)), 15, 130 + 145, 36);
            renderer.drawSprite(this.imageBank.getEntry(121), 310, 130, 24);
            renderer.setColor(8469776);
            // The craft label appears only for slots whose index is positive.
            if (this.cellItems.slots[index].isPositiveIndex()) {
                renderer.drawString("打造:" + Inventory.equipNames[this.cellItems.slots[index].tableIndex], 155, 130 + 10, 20);
            }
        }

        GameMain.drawSendButtons("选择", 16751929, 0);
        GameMain.drawCancelButtons("返回", 16751929, 0);
        short pieceIndex;
        switch (GameView.pressedKey) {
            case 4:
                this.switchTo(115);
                break;
            case 5:
            case 12:
            case 23:
                // Confirm keys do nothing on an empty cell. Otherwise SOLID takes the slot's piece
                // and property 78 of the active panel's selected bag item is looked up; a value
                // sets SPECIAL and goes to scene 112, and -1 goes to scene 114.
                if (index < this.cellItems.size) {
                    this.apprenticeCount = this.gridRow * 8 + this.cellTotal + this.baseIndex;
                    pieceIndex = this.cellItems.slots[index].index;
                    Piece.SOLID.setType(pieceIndex, 0);
                    short specialType = manager.player.bag.slots[manager.activePanel.selectedRow].findValue(78, (short) -1);
                    if (specialType != -1) {
                        // -1 marks that no pending index applies when the special piece comes from
                        // the bag item.
                        this.pendingIndex = -1;
                        Piece.SPECIAL.setType(specialType, 1);
                        this.switchTo(112);
                    } else {
                        this.switchTo(114);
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
        manager.eventList = new ListWidget(this, manager);
        manager.eventList.load(manager.layoutData, 8);
        // With no rows a single placeholder cell is shown and auto focus is turned off, so nothing
        // gets selected.
        if (this.activityList.rowCount == 0) {
            manager.eventList.findCell(0).setTextAt("当前没有任何活动", -1);
            manager.eventList.autoFocus = false;
        } else {
            Layer layer = manager.eventList.findCell(0).getCell();
            // Clones the row layer so there is one layer per activity, then walks the chain
            // through next, filling each with column 2 of the matching row.
            layer.cloneChain(this.activityList.rowCount);

            for (int i = 0; i < this.activityList.rowCount; ++i) {
                layer.findWidget(0).setTextAt(this.activityList.getString(2, i), -1);
                layer = layer.next;
            }

            manager.eventList.focusFirst();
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
        manager.drawFrame(renderer, 88, 392);
        if (this.sceneId == 204) {
            renderer.drawSprite(this.imageBank.getEntry(18), 15, 82, 20);
        } else {
            GameMain.drawShadowText(renderer, "【技能列表】", 15, 82, 15893260, 1782066, 20);
        }

        manager.drawBox(renderer, 12, 108, 296, 154);
        int panelX = 12 + 4;
        int panelY = 108 + 5;
        int skillCount = manager.player.skills.rowCount;
        // Rounds the skill count up to whole rows, for example 19 skills give 3 rows and a
        // pageSize of 24.
        int rows = skillCount % 8;
        int totalRows = skillCount / 8 + (rows > 0 ? 1 : 0);
        int pageSize = totalRows * 8;
        manager.skillCursor.selectedIndex = manager.skillCursor.row * 8 + manager.skillCursor.column + manager.skillCursor.scroll;
        // Reset every frame, and set again only if the selected cell holds a skill of level above
        // 0, so a level-0 skill is drawn but cannot be selected or tapped.
        manager.skillCursor.selectedSkill = -1;

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                int skillIndex = row * 8 + col + manager.skillCursor.scroll;
                int cellX = col * 36 + 16;
                int cellY = row * 36 + 113;
                renderer.setColor(10975823);
                renderer.fillRect(cellX + 1, cellY + 1, 34, 34);
                renderer.setColor(0);
                renderer.fillRect(cellX + 2, cellY + 2, 32, 32);
                if (skillIndex < manager.player.skills.rowCount) {
                    short skillId = manager.player.skills.getShort((short) 0, skillIndex);
                    byte skillLevel = manager.player.skills.getByte((byte) 2, skillIndex);
                    byte skillType = GameMain.skillTable.getByte((byte) 5, skillId);
                    if (skillLevel > 0) {
                        // touch ids from 24592 on stand for the visible skill cells
                        this.addHotspot(skillIndex - manager.skillCursor.scroll + 24592, cellX + 2, cellY + 2, 32, 32);
                        if (skillIndex == manager.skillCursor.selectedIndex) {
                            manager.skillCursor.selectedSkill = skillId;
                            manager.skillCursor.selectedLevel = skillLevel;
                        }
                    }

                    // The high nibble of the type selects the icon sheet entry (46 onward), and
                    // the low nibble the 16-pixel frame column on that sheet.
                    int frame = skillType & 15;
                    GameView.drawRegion(manager.iconSheets.getEntry((skillType >> 4) + 46), cellX + 16 - 6, cellY + 16 - 6, frame * 16, 0, 16, 16);
                    renderer.setColor(16776960);
                    renderer.strokeRect(cellX + 7, cellY + 7, 17, 17);
                }
            }
        }

        int cursorX = manager.skillCursor.column * 36 + 16;
        int cursorY = manager.skillCursor.row * 36 + 113;
        manager.drawCursor(renderer, cursorX, cursorY, 32, 32, 16777215);
        if (manager.skillCursor.selectedIndex < manager.player.skills.rowCount) {
            if (this.sceneId == 204) {
                this.drawSkillDetail(renderer, 288, manager.player.skills, manager.skillCursor.selectedIndex, true, manager.skillCursor.hotkeys[manager.skillCursor.hotkeyIndex]);
            }

            if (this.sceneId == 25) {
                this.drawItemList(renderer, 288, manager.player.skills, manager.skillCursor.selectedIndex, true);
            }
        }

        if (this.sceneId == 204) {
            renderer.drawSprite(this.imageBank.getEntry(20), 6, 480 - 6, 36);
            renderer.drawSprite(this.imageBank.getEntry(16), 314, 480 - 6, 40);
            GameMain.drawTopBar(480 - 36, 30, true);
        } else {
            GameMain.drawSendButtons("战斗快键", 16751929, 0);
            GameMain.drawCancelButtons("返回", 16751929, 0);
        }

        // Scroll controls appear only when the skills do not fit in the 32 visible cells.
        if (skillCount > 32) {
            manager.drawScrollBar(renderer, manager.skillCursor.selectedIndex, totalRows * 8, 314, 108, 4, 144);
            manager.drawArrow(renderer, 310, 98, 10, 2);
            manager.drawArrow(renderer, 310, 144 + 108 + 10, 10, 8);
            this.addHotspot(9, 288, 76, 32, 32);
            this.addHotspot(15, 288, 144 + 108, 32, 32);
        }

        int keyCode = GameView.pressedKey;
        if (keyCode < manager.player.skills.rowCount + 24592 && keyCode >= 24592) {
            int cell = keyCode - 24592;
            // tapping the selected cell again confirms it
            if (cell == manager.skillCursor.row * 8 + manager.skillCursor.column) {
                GameView.pressedKey = 5;
            } else {
                manager.skillCursor.column = (short) (cell % 8);
                manager.skillCursor.row = (short) ((cell - manager.skillCursor.column) / 8);
            }
        }

        switch (GameView.pressedKey) {
            case 9:
            case 19:
                // At the top row, up scrolls by a row instead and is clamped so scroll never drops
                // below 0.
                if (manager.skillCursor.row == 0) {
                    if (manager.skillCursor.scroll > 0) {
                        manager.skillCursor.scroll -= 8;
                    }

                    if (manager.skillCursor.scroll < 0) {
                        manager.skillCursor.scroll = 0;
                    }
                } else {
                    manager.skillCursor.row = (short) GameView.prevIndex(manager.skillCursor.row, 4, false);
                }

                // Every cursor key resets pointer.x, so a key move overrides the touch position.
                manager.pointer.x = 0;
                break;
            case 11:
            case 21:
                manager.skillCursor.column = (short) GameView.prevIndex(manager.skillCursor.column, 8, true);
                manager.pointer.x = 0;
                break;
            case 13:
            case 22:
                manager.skillCursor.column = (short) GameView.nextIndex(manager.skillCursor.column, 8, true);
                manager.pointer.x = 0;
                break;
            case 15:
            case 20:
                // At the bottom row, down scrolls while a full screen still fits: with 40 skills
                // pageSize is 40, so scroll goes from 0 to 8 and stops there because 8 + 32 is not
                // below 40.
                if (manager.skillCursor.row >= 3) {
                    if (manager.skillCursor.scroll + 32 < pageSize) {
                        manager.skillCursor.scroll += 8;
                    }
                } else {
                    manager.skillCursor.row = (short) GameView.nextIndex(manager.skillCursor.row, totalRows, false);
                }

                // A move that lands past the last skill puts the cursor back at column 0.
                if (manager.skillCursor.scroll + manager.skillCursor.row * 8 + manager.skillCursor.column >= skillCount) {
                    manager.skillCursor.column = 0;
                }

                manager.pointer.x = 0;
        }

    }

    /**
     * A slot of 0 carries only the new gold and copper balances. Any other slot is stored as
     * bagSlot, and three strings and an amount are read into a fresh info dialog.
     */
    public void readOrderInfo(PacketRecord record, DataInputStream stream) throws IOException {
        int slot = stream.readInt();
        if (slot == 0) {
            manager.player.gold = stream.readInt();
            manager.player.copper = stream.readInt();
        } else {
            this.bagSlot = slot;
            String title = record.readString();
            String detail = record.readString();
            String note = record.readString();
            int amount = stream.readInt();
            manager.infoDialog = new ListWidget(this, manager);
            manager.infoDialog.load(manager.layoutData, 1);
            manager.infoDialog.findCell(0).setText(title);
            manager.infoDialog.findCell(9).setText(note);
            // Shows the amount in hundredths as whole.fraction, so 12345 displays as 123.45.
            manager.infoDialog.findCell(1).setText(amount / 100 + "." + StringUtil.zeroPad(amount % 100, 2));
            manager.infoDialog.findCell(3).setAllText(detail);
            manager.infoDialog.focusFirst();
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
        switch (manager.hero.profile.classId) {
            case 0:
                this.buttonIds2[0] = 1;
                this.buttonIds2[1] = 3;
                String[] labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(1, this.isSmallIndex(manager.hero.profile.classId));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(3, this.isSmallIndex(manager.hero.profile.classId));
                break;
            case 1:
                this.buttonIds2[0] = 0;
                this.buttonIds2[1] = 3;
                labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(0, this.isSmallIndex(manager.hero.profile.classId));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(3, this.isSmallIndex(manager.hero.profile.classId));
                break;
            case 2:
                this.buttonIds2[0] = 0;
                this.buttonIds2[1] = 1;
                labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(0, this.isSmallIndex(manager.hero.profile.classId));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(1, this.isSmallIndex(manager.hero.profile.classId));
                break;
            case 3:
                this.buttonIds2[0] = 2;
                this.buttonIds2[1] = 3;
                labels = this.buttonLabels;
                labels[0] = labels[0] + this.getClassName(2, this.isSmallIndex(manager.hero.profile.classId));
                labels = this.buttonLabels;
                labels[1] = labels[1] + this.getClassName(3, this.isSmallIndex(manager.hero.profile.classId));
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
        manager.fillBackground(renderer, 0, 0, 320, 480);
        manager.drawGradientBox(renderer, 11, 36, 93, 264, 16502951, 6965302);

        for (pos = 0; pos < manager.player.pets.length; ++pos) {
            int slotY = pos * 87 + 82;
            if (pos == this.mainMode) {
                renderer.drawSprite(manager.uiImages.getEntry(1), 59, slotY, 3);
            } else {
                renderer.drawSprite(manager.uiImages.getEntry(0), 59, slotY, 3);
            }

            this.addHotspot(34832 + pos, 59 - 39, slotY - 39, 78, 78);
            // A slot counts as empty when it is null or its id is not above 0; in scene 73 the
            // target label is still drawn on an empty target slot.
            if (manager.player.pets[pos] != null && manager.player.pets[pos].id > 0) {
                manager.player.pets[pos].draw(renderer, 59, slotY + 10);
                if (manager.activePanel.sceneId == 73 && manager.activePanel.targetIndex == pos) {
                    GameMain.drawShadowText(renderer, "【选为吞噬目标】", 59, slotY - 48, 15893260, 1782066, 17);
                }

                // Either currency being above 0 counts as a price; the label is hidden in scene
                // 26.
                boolean hasPrice = manager.player.goldPrices[pos] > 0 | manager.player.copperPrices[pos] > 0;
                if (this.sceneId != 26 && hasPrice) {
                    GameMain.drawShadowText(renderer, "【价格】", 59, slotY - 48, 15893260, 1782066, 17);
                    manager.drawPrice(manager.player.goldPrices[pos], manager.player.copperPrices[pos], 59 - 40, slotY - 24, 2, true);
                }

                // The battle label is skipped in scene 94, and bit 2 of the active pet's flags
                // picks the alternate label.
                if (manager.player.activePet == pos && manager.player.pets[pos] != null && this.sceneId != 94) {
                    boolean indigestion = (manager.player.pets[manager.player.activePet].flags & 2) > 0;
                    if (indigestion) {
                        GameMain.drawShadowText(renderer, "【消化不良】", 59, slotY, 15893260, 1782066, 17);
                    } else {
                        GameMain.drawShadowText(renderer, "【参战】", 59, slotY, 15893260, 1782066, 17);
                    }
                }
            } else if (manager.activePanel.sceneId == 73 && manager.activePanel.targetIndex == pos) {
                GameMain.drawShadowText(renderer, "【选为吞噬目标】", 59, slotY - 48, 15893260, 1782066, 17);
            }
        }

        if (manager.player.pets[this.mainMode] != null && manager.player.pets[this.mainMode].id > 0) {
            renderer.setColor(8469776);
            short textX = 108;
            pos = 10;
            String suffix = "";
            // Grades group in nines, so grade 20 picks group 2; grades of 54 and above keep the
            // empty suffix.
            switch (manager.player.pets[this.mainMode].grade / 9) {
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

            renderer.drawString(manager.player.pets[this.mainMode].name + suffix, textX - 0, pos, 20);
            pos = pos + 24;
            // high byte is the element, the low 24 bits its current value
            int elementType = manager.player.pets[this.mainMode].element >> 24;
            int elementValue = manager.player.pets[this.mainMode].element & 16777215;
            int elementMax = GameMain.curveTableX[elementType];
            // Bit 1 of the flags appends a marker after the level.
            renderer.drawString(manager.player.pets[this.mainMode].level + "级" + ((manager.player.pets[this.mainMode].flags & 1) != 0 ? "（绑）" : ""), textX, pos, 20);
            pos = pos + 24;
            // elementNames holds two characters per element, starting with element 1, so element 3
            // reads characters 4 and 5. A curve value of 0 hides the value/max fraction.
            renderer.drawString("(" + this.elementNames.substring((elementType - 1) * 2, (elementType - 1) * 2 + 2) + (elementMax != 0 ? elementValue + "/" + elementMax : "") + ")", textX, pos, 20);
            pos = pos + 24;

            for (int stat = 0; stat < 11; ++stat) {
                // attributeNames also packs two characters per stat, and stat << 1 is the start
                // offset.
                GameMain.drawShadowText(renderer, Inventory.attributeNames.substring(stat << 1, (stat << 1) + 2) + ":" + manager.player.pets[this.mainMode].stats[stat], textX, pos, 16745472, 4000015, 20);
                pos += 26;
            }
        } else {
            renderer.setColor(8469776);
            GameMain.drawShadowText(renderer, "无宠物", 108, 10, 16767668, 2958362, 20);
        }

        GameMain.drawCancelButtons("返回", 16751929, 0);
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
            manager.infoDialog = new ListWidget(this, manager);
            manager.infoDialog.load(manager.layoutData, layout + 2);
            int i;
            // A layout outside 0 to 5 still loads its dialog but reads no further fields and sets
            // no cells.
            switch (layout) {
                case 0:
                case 1:
                    manager.infoDialog.findCell(0).setText(record.readString());
                    break;
                case 2: {
                    manager.infoDialog.findCell(0).setText(record.readString());
                    manager.infoDialog.findCell(1).setText(record.readString());
                    Widget values = manager.infoDialog.findCell(2);
                    // Writes the three ints into cell 2 at three fixed offsets, in stream order.
                    values.writeAll(116, stream.readInt());
                    values.writeAll(180, stream.readInt());
                    values.writeAll(244, stream.readInt());
                    break;
                }
                case 3: {
                    manager.infoDialog.findCell(0).setText(record.readString());
                    manager.infoDialog.findCell(1).setText(record.readString());
                    manager.infoDialog.findCell(2).setText(record.readString());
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
                    manager.infoDialog.findCell(0).setText(record.readString());
                    String name = record.readString();
                    manager.infoDialog.findCell(1).setText(name);
                    break;
                case 5: {
                    manager.infoDialog.findCell(0).setText(record.readString());
                    byte currency = stream.readByte();
                    // A currency byte of 0 picks the gold wording and any other value the copper
                    // wording.
                    String text = "下注" + (currency == 0 ? "金币" : "铜币") + ":";
                    manager.infoDialog.findCell(6).setText(text);
                    String firstText = record.readString();
                    manager.infoDialog.findCell(2).setText(firstText);
                    String secondText = record.readString();
                    manager.infoDialog.findCell(4).setText(secondText);
                    String thirdText = record.readString();
                    manager.infoDialog.findCell(5).setText(thirdText);
                    break;
                }
            }

            manager.infoDialog.focusFirst();
        }

    }

}
