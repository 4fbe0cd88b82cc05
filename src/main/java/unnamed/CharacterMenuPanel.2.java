/*
 * Draws several full-screen menus for one Scene and handles their input, one private method per
 * screen, each called once per frame. Every method first draws its rows and registers hit areas
 * with ids built from a fixed base plus a row index. It then turns a tap on an already selected
 * row into the confirm key by rewriting GameView.pressedKey to 5. Finally it switches on
 * pressedKey: 4 is back, 5/12/23 confirm, 9/19 move up, 15/20 move down, and large codes are
 * server or dialog results. Selection and scroll positions live in this object's fields, so they
 * persist between frames, while list contents come from RecordTable columns read by index.
 */
package unnamed;

public final class CharacterMenuPanel extends Scene {
    int baseIndex;
    int selectedRow;
    int selectedCol;
    byte[] dataBuffer;
    byte flagByte;
    RecordTable itemList;
    /**
     * Bit mask over the seven equipment slots: bit j set means slot j has content to draw, and bit
     * 6 stands for the money slot.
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
     * Trade title selector: negative values show no title, 65 shows a fixed title, and other
     * values pick a '|'-separated token; the back key resets it to 0.
     */
    private byte craftState;
    public BinArchive imageBank;
    /**
     * Row of the shop-grid selection; with cellTotal as the column and baseIndex as the scroll
     * offset it gives the absolute shop row.
     */
    int gridRow;
    int cellTotal;
    private String lastText;
    /**
     * When set, leaving the mail list or player list also schedules scene 77, and the flag is
     * cleared so this happens only once.
     */
    boolean confirmPending;
    public int cursor;
    /**
     * True when the trade selection is in the bag grid, false when it is in the shop grid; it
     * decides which item the detail box and confirm act on.
     */
    boolean inBag;
    public boolean active2;
    boolean confirmed;
    int lastKey;
    /**
     * Selected entry in the dungeon list; a tap on this entry confirms instead of reselecting.
     */
    private int pageOffset;
    public byte mainMode;
    private String tabLabels;
    /**
     * Selected guild option, 0 or 1; it moves through GameView.prevIndex and nextIndex with the
     * wrap flag set.
     */
    private int selectedTab;
    private String inputName;
    /**
     * Selected mail row on the current page.
     */
    public short attrIndex;
    /**
     * Zero-based mail page; it is shown to the user as detailLevel + 1 and hides the previous-page
     * arrow at 0.
     */
    public short detailLevel;
    /**
     * Highlighted equipment slot, 0 to 6; slot 6 shows money instead of an item.
     */
    private short cursorSlot;
    int tier;
    /**
     * Absolute selected row in the player list, where row 0 is the back entry and row n is
     * auxTable row n - 1.
     */
    int filterIndex;
    /**
     * First visible row of the player list; the page shows five rows from here.
     */
    private int filterValue;
    /**
     * Scroll offset of the bag grid, added to selectedRow * 8 + selectedCol to index the
     * inventory.
     */
    int baseIndex2;
    private int equipValue;
    RecordTable contentBox;
    RecordTable auxTable;
    private RecordTable copyList;


    /**
     * Lists the dungeon rows of copyList, two text lines per entry: name and level, then an entry
     * status. Confirm sends action 10 with column 0 of the selected row.
     */
    private void drawCopyList(Renderer graphics2D) {
        GameManager.drawFrame(graphics2D, 0, 0, 320, 480);
        graphics2D.setColor(8469776);
        graphics2D.drawString("副本列表", 30, 10, 20);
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
            SpriteSheet.addHitArea(34832 + k, 30, rowY, 260, 24);
            if (k == this.pageOffset) {
                graphics2D.setColor(4090388);
                graphics2D.fillRect(10, rowY, 300, 48);
                graphics2D.setColor(16777215);
            } else {
                graphics2D.setColor(8469776);
            }
            // The entry's first line; rowY then moves down 24 for the status line and 24 more for
            // the next entry, so each entry takes 48 pixels.
            graphics2D.drawString(name + "(" + level + "级副本)", 10, rowY, 20);
            rowY += 24;
            switch (statusText) {
                case 1: {
                    graphics2D.drawString("可进入（传送需传送卷轴）", 10, rowY,
                            20);
                    break;
                }
                case 2: {
                    graphics2D.drawString("今日已进入过", 10, rowY, 20);
                    break;
                }
                case 3: {
                    graphics2D.drawString("等级不符合", 10, rowY, 20);
                }
            }
            rowY += 24;
        }
        GameMain.drawSendButtons("传送至入口", 16751929, 0);
        GameMain.drawCancelButtons("返回", 16751929, 0);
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
                GameManager.player.sendAction(10,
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
                switch (GameManager.dialogResult) {
                    case 0: {
                        break;
                    }
                    default: {
                        GameManager.ServerSender.cancel();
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
    private void drawGuildForm(Renderer graphics2D) {
        // top = 480 - 75 - 16 - 48 = 341; the background starts 12 pixels higher, at 329, and is
        // 87 pixels tall.
        int top = (int) (480 - 75 - 16 - 48);
        GameManager.drawBackground(graphics2D, top - 12, 75 + 12);
        int textY;
        // A non-negative guild id looks up name id + 9000, with text 9 as the fallback; with no
        // guild only text 9 is drawn. In both cases the sprite sits at y 429 and the text at 421.
        if (GameManager.player.guild.id >= 0) {
            textY = 75 + 341;
            graphics2D.drawSprite(this.imageBank.getEntry(103), 320,
                    textY += 13, 40);
            graphics2D.drawString(GameManager.nameTable.lookup(GameManager.player.guild.id + 9000,
                    GameManager.texts.getText(9)), 320, textY - 8, 40);
        } else {
            textY = 75 + 341;
            graphics2D.drawSprite(this.imageBank.getEntry(103), 320,
                    textY += 13, 40);
            graphics2D.drawString(GameManager.texts.getText(9), 320, textY - 8, 40);
        }
        // top becomes 351, so the two option rows sit at y 351 and 376, 25 pixels apart.
        int j = top += 10;
        for (int i = 0; i < 2; ++i) {
            this.addButton(34832 + i, 0, j, 320, 24);
            if (i == this.selectedTab) {
                // The pointer shifts 3 pixels left for 4 of every 8 frames, which makes it blink.
                int blink = GameView.frameCount % 8 < 4 ? 3 : 0;
                graphics2D.drawSprite(this.imageBank.getEntry(131), 10 - blink,
                        j + 12, 6);
                graphics2D.setColor(16777215);
            } else {
                graphics2D.setColor(8469776);
            }
            graphics2D.drawStringAt(this.tabLabels, i * 4, 4, 30, j, 20);
            j += 25;
        }
        graphics2D.drawSprite(GameManager.icons.getImage(7), 4, 476, 36);
        graphics2D.drawSprite(GameManager.icons.getImage(4), 316, 476, 40);
        GameMain.drawBottomBar(460, true);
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
                    GameManager.ServerSender.send(69, null, 1, 1);
                    break;
                }
                GameManager.ServerSender.send(65, null, 1, 1);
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
                GameManager.inputBox.open("请输654321", "", 8, 25);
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
                GameManager.inputBox.open("输入公会名字", "", 8, 4);
                break;
            }
            // Accepting this dialog (result 0) sends request 73 with inputName; any other result
            // does nothing.
            case 327752: {
                switch (GameManager.dialogResult) {
                    case 0: {
                        GameManager.ServerSender.send(73, this.inputName, 1, 0);
                    }
                }
                break;
            }
            // Accepting this dialog sends request 68 with no text.
            case 327746: {
                switch (GameManager.dialogResult) {
                    case 0: {
                        GameManager.ServerSender.send(68, null, 1, 0);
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
    private void drawMailList(Renderer graphics2D) {
        GameManager.drawBackground(graphics2D, 0, 480);
        int rowY = 30;
        // Rows are 24 pixels tall starting at y 30, and row j gets hit id 14848 + j.
        for (int j = 0; j < this.contentBox.rowCount; ++j, rowY += 24) {
            boolean read = false;
            this.addButton(14848 + j, 0, rowY, 320, 24);
            if (j == this.attrIndex) {
                graphics2D.setColor(4090388);
                graphics2D.fillRect(5, rowY, 310, 24);
                graphics2D.setColor(16777215);
            } else {
                graphics2D.setColor(8469776);
            }
            // Column 6 equal to 8 marks the mail as read; any other value counts as unread and
            // draws the unread sprite.
            if (this.contentBox.getByte((byte) 6, j) == 8) {
                read = true;
            }
            String label = read ? "(已读)" : "(未读)";
            // Narrows drawing to x 5..315 so a long title cannot run past the panel; the full
            // 320x480 clip is restored after each row.
            graphics2D.clipRect(5, 0, 310, 480);
            if (!read) {
                graphics2D.drawSprite(this.imageBank.getEntry(38), 10, rowY + 12 - 6, 20);
            }
            graphics2D.drawString(label + this.contentBox.getString(1, j), 30, rowY, 20);
            graphics2D.clipRect(0, 0, 320, 480);
        }
        // The previous-page arrow and its button appear only past page 0; the next-page arrow is
        // always offered.
        if (this.detailLevel > 0) {
            GameManager.drawArrow(graphics2D, 120, 467, 8, 4);
            this.addButton(11, 100, 451, 32, 32);
        }
        GameManager.drawArrow(graphics2D, 200, 467, 8, 6);
        this.addButton(13, 188, 451, 32, 32);
        if (this.contentBox.rowCount != 0) {
            GameMain.drawSendButtons("菜单", 16751929, 0);
        }
        GameMain.drawCancelButtons("返回", 16751929, 0);
        graphics2D.setColor(8469776);
        graphics2D.drawString("第" + (this.detailLevel + 1) + "页", 160, 455, 17);
        int hit;
        switch (GameView.pressedKey) {
            case 4: {
                // 清除标志位 2
                GameManager.profile.flags |= 2;
                // Setting the bit and then subtracting it clears bit 2 whatever its old state:
                // flags 5 gives 7 then 5, and flags 7 stays 7 then gives 5.
                GameManager.profile.flags -= 2;
                this.requestHide();
                if (!this.confirmPending) break;
                this.confirmPending = false;
                this.setPendingScene(77);
                break;
            }
            case 11:
            case 21: {
                if (this.detailLevel <= 0) break;
                // Asks for page detailLevel - 1; this method does not change detailLevel itself.
                GameManager.sendRequest(GameSync.mailPageRequest(this.detailLevel - 1),
                        96, this, 0);
                break;
            }
            case 13:
            case 22: {
                GameManager.sendRequest(GameSync.mailPageRequest(this.detailLevel + 1),
                        96, this, 0);
                break;
            }
            case 5:
            case 12:
            case 23: {
                // The mail menu opens only when the page has rows.
                if (this.contentBox.rowCount == 0) break;
                GameManager.popup.show(37);
                break;
            }
            case 9:
            case 19: {
                this.attrIndex = (short) GameView.prevIndex(this.attrIndex,
                        this.contentBox.rowCount, true);
                break;
            }
            case 15:
            case 20: {
                this.attrIndex = (short) GameView.nextIndex(this.attrIndex,
                        this.contentBox.rowCount, true);
                break;
            }
            default: {
                // A negative result means no mail row was hit. Otherwise it is a row index: a new
                // row moves the highlight, and the highlighted row opens the menu like confirm.
                if ((hit = this.matchFlags(14848, 65280, 255)) < 0) break;
                if (hit != this.attrIndex) {
                    this.attrIndex = (short) hit;
                    break;
                }
                if (this.contentBox.rowCount == 0) break;
                GameManager.popup.show(37);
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
            GameView.drawRegion(this.imageBank.getEntry(11), l, j,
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
                this.sendFriendList();
                // At tier 32 or above the map scene is requested from the server first; below
                // that, scene 31 opens directly.
                if (this.tier >= 32) {
                    GameManager.sendSceneRequest(MapScene.createRequest(), 8,
                            GameManager.currentScene, 31, -1);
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
                if (GameManager.player.optionEnabled) {
                    GameManager.ServerSender.send(412, "关", 1, 1);
                    break;
                }
                GameManager.ServerSender.send(412, "开", 1, 1);
                break;
            }
            case 14: {
                GameManager.sendSceneRequest(QuestLog.newQuestListRequest(),
                        19, GameManager.currentScene, 21, 0);
                break;
            }
            case 16: {
                this.setPendingScene(115);
                break;
            }
            case 17: {
                // featureEnabled chooses between requests 359 and 358 for the same icon.
                if (GameSync.featureEnabled) {
                    GameManager.ServerSender.send(359, null, 1, 1);
                    break;
                }
                GameManager.ServerSender.send(358, null, 1, 1);
                break;
            }
            case 18: {
                GameManager.guide.show(59);
                break;
            }
            // Results 196966 and 196967 send a switch request with byte 1 or 0 and command ids 360
            // or 361.
            case 196966: {
                GameManager.sendCommand(GameSync.switchRequest(0, (byte) 1),
                        360, -1);
                break;
            }
            case 196967: {
                GameManager.sendCommand(GameSync.switchRequest(0, (byte) 0),
                        361, -1);
                break;
            }
            case 197020: {
                GameManager.player.optionEnabled = !GameManager.player.optionEnabled;
                break;
            }
            // Accepting either confirmation dialog sends 362 or 363; any other result cancels the
            // pending send.
            case 328040: {
                switch (GameManager.dialogResult) {
                    case 0: {
                        GameManager.ServerSender.send(362, null, 1, 0);
                        break;
                    }
                    default: {
                        GameManager.ServerSender.cancel();
                    }
                }
                break;
            }
            case 328041: {
                switch (GameManager.dialogResult) {
                    case 0: {
                        GameManager.ServerSender.send(363, null, 1, 0);
                        break;
                    }
                    default: {
                        GameManager.ServerSender.cancel();
                    }
                }
            }
        }
    }

    /**
     * Draws seven 32-pixel slots in a row at y 400 with a white cursor outline on cursorSlot. The
     * highlighted slot's item details, or the money amounts for slot 6, are drawn above the row.
     */
    private void drawEquipSlots(Renderer graphics2D) {
        for (int j = 0; j < 7; ++j) {
            // Slot j starts at x = 10 + 36j: slot 0 at 10 and slot 6 at 226, leaving a 4-pixel
            // gap.
            int slotX = j * 36 + 10;
            graphics2D.setColor(10975823);
            graphics2D.fillRect(slotX, 400, 32, 32);
            graphics2D.setColor(0);
            graphics2D.fillRect(slotX + 1, 400 + 1, 30, 30);
            this.addButton(30480 + j, slotX, 400, 32, 32);
            // Only slots whose bit is set in pendingCount get content; the others stay as empty
            // frames.
            if ((this.pendingCount & 1 << j) != 0) {
                int centerX = slotX + 16;
                int centerY = 400 + 16;
                // 第 7 格显示货币图标
                if (j == 6) {
                    if (this.posX != 0) {
                        graphics2D.drawSprite(this.imageBank.getEntry(119),
                                centerX, centerY, 3);
                    } else if (this.posY != 0) {
                        graphics2D.drawSprite(this.imageBank.getEntry(117),
                                centerX, centerY, 3);
                    }
                } else if (!this.equipment.slots[j].isZeroIndex()) {
                    GameManager.drawItemIcon(graphics2D, centerX - 8,
                            centerY - 8, this.equipment.slots[j]);
                }
            }
        }
        graphics2D.setColor(16777215);
        // Two nested outlines, 34 and 32 pixels, make a 2-pixel cursor border around the slot.
        int cursorX = this.cursorSlot * 36 + 10;
        graphics2D.strokeRect(cursorX - 2, 400 - 2, 34, 34);
        graphics2D.strokeRect(cursorX - 1, 400 - 1, 32, 32);
        // Details appear only when the highlighted slot has content; slot 6 shows posX and posY
        // through drawMoney at y 380.
        if ((this.pendingCount & 1 << this.cursorSlot) != 0) {
            if (this.cursorSlot != 6) {
                GameManager.drawItemInfo(graphics2D, cursorX, -400,
                        this.equipment.slots[this.cursorSlot]);
            } else {
                GameManager.drawMoney(this.posX, this.posY, cursorX,
                        380, 2, false);
            }
        }
    }

    /**
     * Shows other players from auxTable, five rows per page, with a back entry at row 0. Up and
     * down move the selection and scroll the page to follow it, the side arrows jump a page, and
     * confirm checks the player's own status before showing a popup.
     */
    private void drawPlayerListPanel(Renderer graphics2D) {
        int panelWidth = 320;
        // One more than the table's row count, for the back entry; total 1 means no other players.
        int total = this.auxTable.rowCount + 1;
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
        GameManager.drawFrame(graphics2D, left, rowTop, 320, panelHeight);
        if (total > 1) {
            GameManager.drawArrow(graphics2D, 160, rowTop - 10, 10, 2);
            GameManager.drawArrow(graphics2D, 160, rowTop + panelHeight + 10, 10, 8);
            GameManager.drawArrow(graphics2D, left, 240, 10, 4);
            // panelWidth + 0 - left is 320 because left is 0, so the right arrow sits at the
            // screen edge.
            GameManager.drawArrow(graphics2D, panelWidth + 0 - left, 240, 10, 6);
            this.addButton(9, 144, rowTop - 32, 32, 32);
            this.addButton(15, 144, rowTop + panelHeight, 32, 32);
            this.addButton(11, left, 224, 32, 32);
            this.addButton(13, panelWidth + 0 - 32, 224, 32, 32);
        }
        rowTop += 10;
        graphics2D.setColor(8469776);
        if (total == 1) {
            graphics2D.drawString("本地图无其他玩家", 160, rowTop, 17);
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
                if (n == this.filterIndex) {
                    graphics2D.setColor(4090388);
                    graphics2D.fillRect(10, l, 300, 24);
                    graphics2D.setColor(16777215);
                } else {
                    graphics2D.setColor(8469776);
                }
                if (n == 0) {
                    graphics2D.drawString("返回", 160, l, 17);
                    l += 24;
                } else {
                    byte flags = this.auxTable.getByte(
                            (byte) 6, n - 1);
                    byte teamRole = this.auxTable.getByte(
                            (byte) 5, n - 1);
                    byte level = this.auxTable.getByte(
                            (byte) 4, n - 1);
                    // A column 2 value below 12 picks the first faction label, anything else the
                    // second.
                    String faction = this.auxTable.getByte(
                            (byte) 2, n - 1) < 12 ? "联邦" : "帝国";
                    String tag;
                    // A column 5 value of 0 marks the team leader with its own colour, a positive
                    // value a team member, and a negative value falls back to the shop tag when
                    // bit 2 of column 6 is set.
                    if (teamRole >= 0) {
                        if (teamRole == 0) {
                            graphics2D.setColor(7352480);
                            tag = "(" + level + faction + ")(队长)";
                        } else {
                            tag = "(" + level + faction + ")(队)";
                        }
                    } else if ((flags & 2) > 0) {
                        tag = "(" + level + faction + ")(店)";
                    } else {
                        tag = "(" + level + faction + ")";
                    }
                    if (n == this.filterIndex) {
                        graphics2D.setColor(16777215);
                    }
                    int nameWidth = GameView.font.stringWidth(this.auxTable.getString(1, n - 1));
                    int tagWidth = GameView.font.stringWidth(tag);
                    // Centres tag plus name: '-' binds tighter than '>>', so a 60-pixel name and
                    // an 80-pixel tag give tagX (320-60-80)/2 = 90 and nameX 170.
                    int tagX = panelWidth - nameWidth - tagWidth >> 1;
                    graphics2D.drawString(tag, tagX, l, 20);
                    int nameX = tagX + tagWidth;
                    if (n == this.filterIndex) {
                        graphics2D.setColor(16777215);
                    } else {
                        graphics2D.setColor(8469776);
                    }
                    graphics2D.drawString(this.auxTable.getString(1, n - 1), nameX, l, 20);
                    l += 24;
                }
                ++k;
                ++n;
            }
            if (total > pageSize) {
                GameManager.drawScrollBar(graphics2D, this.filterIndex,
                        total, panelWidth - 6, rowTop, 4, 120);
            }
            GameMain.drawSendButtons("菜单", 16751929, 0);
        }
        GameMain.drawCancelButtons("返回", 16751929, 0);
        int key = GameView.pressedKey;
        // Visible slot plus filterValue gives the absolute row; a tap on the selected row
        // confirms, and a tap on a slot past the last row is ignored.
        if (key < 34837 && key >= 34832) {
            if ((key -= 34832) + this.filterValue == this.filterIndex) {
                GameView.pressedKey = 5;
            } else if (key + this.filterValue < total) {
                this.filterIndex = (short) (key + this.filterValue);
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                this.requestHide();
                if (!this.confirmPending) break;
                this.confirmPending = false;
                this.setPendingScene(77);
                break;
            }
            case 11:
            case 21: {
                // Page up moves the top back five rows but never below 0: filterValue 7 goes to 2,
                // 3 goes to 0, and 0 stays. The selection moves to the new top.
                if (this.filterValue - pageSize >= 0) {
                    this.filterValue -= pageSize;
                    this.filterIndex = (short) this.filterValue;
                    break;
                }
                if (this.filterValue <= 0) break;
                this.filterValue = 0;
                this.filterIndex = (short) this.filterValue;
                break;
            }
            case 13:
            case 22: {
                // Page down is refused when the new top would be at or past total, so the last
                // page always has at least one row.
                if (this.filterValue + pageSize >= total) break;
                this.filterValue += pageSize;
                this.filterIndex = (short) this.filterValue;
                break;
            }
            case 5:
            case 12:
            case 23: {
                if (this.filterIndex == 0) {
                    this.requestHide();
                    if (!this.confirmPending) break;
                    this.confirmPending = false;
                    this.setPendingScene(77);
                    break;
                }
                // The player's own busy state blocks the action with popup 36, team status with
                // popup 40; otherwise popup 9 opens for the selected player.
                if (GameManager.player.status.value == GameManager.player.busyStatus || GameManager.player.isBusy()) {
                    GameManager.popup.show(36);
                    break;
                }
                if (GameManager.player.status.value == GameManager.player.teamStatus) {
                    GameManager.popup.show(40);
                    break;
                }
                GameManager.popup.show(9);
                break;
            }
            case 9:
            case 19: {
                this.filterIndex = GameView.prevIndex(this.filterIndex, total, false);
                // Moving above the first visible row scrolls the page up to the new selection.
                if (this.filterIndex >= this.filterValue) break;
                this.filterValue = this.filterIndex;
                break;
            }
            case 15:
            case 20: {
                this.filterIndex = GameView.nextIndex(this.filterIndex, total, false);
                // Moving below the last visible row scrolls the page down by one row.
                if (this.filterIndex < this.filterValue + pageSize) break;
                ++this.filterValue;
            }
        }
    }

    /**
     * Shows a trade screen with a shop grid from itemList, the detail box of the selected item
     * and, in scene 35, the player's bag grid. Taps move the focus between the grids through
     * inBag, and confirm opens a popup holding the selected item's key.
     */
    private void drawTradePanel(Renderer graphics2D) {
        Inventory inventory;
        // flagByte 3 makes the bag side act on storage; any other value uses the bag.
        if (this.flagByte == 3) {
            inventory = GameManager.profile.storage;
        } else {
            inventory = GameManager.profile.bag;
        }
        GameManager.drawTradeBackground(graphics2D, 0, 480);
        if (this.craftState >= 0) {
            if (this.craftState == 65) {
                GameMain.drawShadowText(graphics2D, "斗地主特供商品", 10, 0,
                        15893260, 1782066, 20);
            } else {
                GameMain.drawShadowText(graphics2D, StringUtil.getToken("公会战|阵营战|", '|',
                        this.craftState) + "特供商品", 10, 0, 15893260, 1782066, 20);
            }
        }
        GameManager.drawMoney(GameManager.profile.gold, GameManager.profile.points, 320,
                0, 2, false);
        graphics2D.drawSprite(this.imageBank.getEntry(77), 160, 14, 17);
        graphics2D.drawSprite(this.imageBank.getEntry(104), 130, 18, 24);
        GameView.drawImageAnchored(this.imageBank.getEntry(104), 190, 18, 20);
        // The shop grid has 8 columns and 3 rows and starts at (12, 29).
        this.drawInventoryGrid(graphics2D, this.itemList, 12, 29, 8, 3);
        int bagIndex = this.selectedRow * 8 + this.selectedCol + this.baseIndex2;
        // Absolute index is row * 8 + column + scroll offset: gridRow 1, cellTotal 3, baseIndex 16
        // gives 27.
        int shopIndex = this.gridRow * 8 + this.cellTotal + this.baseIndex;
        int detailX = (320 - 300) / 2;
        if (this.inBag) {
            if (!inventory.slots[bagIndex].isZeroIndex()) {
                long itemKey = inventory.codec.getLong(0L, bagIndex);
                this.drawItemSlot(graphics2D, inventory.slots[bagIndex],
                        detailX, 167, 300, itemKey);
            }
        } else if (shopIndex < this.itemList.rowCount) {
            short itemId = this.itemList.getShort(
                    (short) 2, shopIndex);
            byte Count = this.itemList.getByte(
                    (byte) 3, shopIndex);
            long itemKey = this.itemList.getLong(0L, shopIndex);
            // Piece.EMPTY is a shared static filled from the shop row's id and count only so it
            // can be drawn. A negative index is set to packed 1 first, and every frame overwrites
            // its contents.
            Piece.EMPTY.init(itemId, (byte) Count, (byte) 0);
            if (!Piece.EMPTY.isZeroIndex()) {
                if (Piece.EMPTY.isNegativeIndex()) {
                    Piece.EMPTY.packed = 1;
                }
                this.drawItemSlot(graphics2D, Piece.EMPTY, detailX, 167,
                        300, itemKey);
            }
        }
        if (this.sceneId == 35) {
            graphics2D.drawSprite(this.imageBank.getEntry(1), 160, 204, 17);
            graphics2D.drawSprite(this.imageBank.getEntry(104), 130, 208, 24);
            GameView.drawImageAnchored(this.imageBank.getEntry(104), 190, 208, 20);
            this.drawBagGrid(graphics2D, GameManager.profile.bag,
                    12, 215 + 4, 8, 3, 0);
        }
        GameMain.drawSendButtons("交易", 16751929, 0);
        GameMain.drawCancelButtons("返回", 16751929, 0);
        // 25104+ 为商品格，24592+ 为背包格；点击已选中的格视为确认
        int key = GameView.pressedKey;
        int selected = this.gridRow * 8 + this.cellTotal + this.baseIndex;
        // Shop cells use ids from 25104. A tap on the selected cell confirms only if focus is
        // already in the shop; otherwise it just moves focus there.
        if (this.baseIndex + key < this.itemList.rowCount + 25104 && key >= 25104) {
            int cell = key - 25104;
            if (cell + this.baseIndex == selected) {
                if (!this.inBag) {
                    GameView.pressedKey = 5;
                } else {
                    this.inBag = false;
                }
            } else {
                this.inBag = false;
                // Cell number to grid position: cell 19 gives column 3 and row (19-3)/8 = 2.
                this.cellTotal = cell % 8;
                this.gridRow = (cell - this.cellTotal) / 8;
            }
        }
        // Bag cells use ids from 24592 and follow the same rule with inBag set to true.
        if (this.baseIndex2 + key < GameManager.profile.bag.rowCount + 24592 && key >= 24592) {
            int cell = key - 24592;
            if (cell + this.baseIndex2 == bagIndex) {
                if (this.inBag) {
                    GameView.pressedKey = 5;
                } else {
                    this.inBag = true;
                }
            } else {
                this.inBag = true;
                this.selectedCol = cell % 8;
                this.selectedRow = (cell - this.selectedCol) / 8;
            }
        }
        switch (GameView.pressedKey) {
            case 4: {
                // Back clears the trade and guild state and resets the title selector; this method
                // does not hide the scene here.
                GameManager.player.resetTrade();
                GameManager.player.guild.reset();
                this.craftState = 0;
                break;
            }
            case 12:
            case 23:
            case 5: {
                if (this.inBag) {
                    // Confirm on the bag side needs an index inside the slot array and a non-empty
                    // slot before popup 12 opens with that slot's key.
                    if (bagIndex >= inventory.slots.length || inventory.slots[bagIndex].isZeroIndex()) break;
                    GameManager.popup.itemId = inventory.codec.getLong(0L, bagIndex);
                    GameManager.popup.show(12);
                    break;
                }
                if (shopIndex >= this.itemList.rowCount) break;
                GameManager.popup.itemId = this.itemList.getLong(0L, shopIndex);
                // Scene 88 uses popup 67 for a shop item; other scenes use popup 13.
                if (this.sceneId == 88) {
                    GameManager.popup.show(67);
                    break;
                }
                GameManager.popup.show(13);
            }
        }
    }

}
