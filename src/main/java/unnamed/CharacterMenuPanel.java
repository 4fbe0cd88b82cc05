package unnamed;

public final class CharacterMenuPanel extends Scene {
    private static int[] tierRanks = new int[0];
    private static int[] iconIds = new int[0];
    private static int[] statPercents = new int[0];
    private static int[] tierOffsets = new int[0];
    private static int[] bonusLowLevels = new int[0];
    private static int[] bonusHighLevels = new int[0];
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
    private static short pendingSelect = -1;
    int baseIndex;
    int selectedRow;
    int selectedCol;
    byte[] packetData;
    DataTable optionTable;
    short pageCount;
    byte pageType;
    DataTable itemList;
    int buttonArg;
    ListEntry currentEntry;
    private int otherRow;
    private int otherCol;
    private int otherOffset;
    private byte[] lockFlags;
    private int attachIndex;
    private byte pendingCount;
    private int posX;
    private int posY;
    private Inventory equipment;
    public short[] attrValues;
    public short[] attrIndex2;
    private boolean showingMenu;
    private int listSelection;
    private int menuState;
    private int bagSlot;
    private short pointCount;
    private short[] pointCoords;
    private byte eventType;
    private int petSlot;
    private String chatText;
    private String descText;
    private String broadcastText;
    private byte petPower;
    private short price;
    private Inventory cellItems;
    private byte claimedCount;
    private int[] values;
    private byte craftState;
    private int pageIndex;
    private int itemCategory;
    private int flags2;
    private Inventory equipItems;
    public BinArchive imageBank;
    int pendingIndex2;
    int gridRow;
    int cellTotal;
    private String glyphTable = "学徒师傅妻子丈夫兄弟好友";
    private int selectedRow2 = 0;
    private int scrollTop = 0;
    private String encodedTitleB = "游戏声音角色血条缩略地图角色名字怪物名称公会名称世界聊天地图聊天公会聊天清除缓存交易请求入队申请切磋申请";
    public int flags = 0;
    public short[] slotCounts = new short[11];
    private short selectedIndex = 0;
    private int[] baseCosts = new int[0];
    private int[] unitPrices = new int[0];
    private String equipSlotText = "项链帽子副手肩膀鞋子坐骑衣服护腕主手戒指";
    byte tabIndex;
    int tabOffset;
    private String mainMenuText;
    boolean confirmPending;
    public int menuCursor;
    private String sideMenuText;
    private String inputText;
    private String targetName;
    private int targetId;
    boolean firstShow;
    private int messageCount;
    public boolean refreshNeeded;
    private int pendingIndex;
    boolean waiting;
    private short menuItem;
    private String noticeText;
    int selectedPet;
    private int petPage;
    public byte petMode;
    private String guildActionText;
    private int guildId;
    private String guildName;
    private int guildRank;
    public short mapIndex;
    public short subMapIndex;
    private short mapCursor;
    int rankType;
    private int rankPage;
    int mailCount;
    public int mailIndex;
    int friendCount;
    int friendIndex;
    private int taskIndex;
    int taskCount;
    private int activeTask;
    private int activityIndex;
    private int activityCount;
    private short rechargeIndex;
    private int rechargeAmount;
    private boolean autoMode;
    private int settingIndex;
    private int settingValue;
    private int settingCount;
    private short teamIndex;
    private String teamName;
    private int teamSize;
    public int socialTab;
    private String rankTitlesText;
    int rankCursor;
    private int rankOffset;
    public String playerName;
    public byte actionType;
    private byte confirmType;
    int listStart;
    int listEnd;
    private String[] historyTexts;
    private int[] historyIds;
    DataTable guildPanel;
    DataTable contentBox;
    DataTable footerBox;
    DataTable dataBuffer2;
    Inventory extraMap;
    private DataTable skillPage;
    private DataTable detailPanel;
    private DataTable activityList;
    DataTable auxTable;
    private DataTable copyList;

    static {
        int[] unusedTable = {};
    }

    public CharacterMenuPanel(final GameMain game) {
        super((byte) 1, 53248, game);
        int[] columnOffsets = {80, 160, 240};
        (new int[1])[0] = 30;
        tabIndex = 0;
        tabOffset = 0;
        mainMenuText = "人物|宠物|活动|队伍|社交|邮件|好友|任务|地图|排行|充值|系统";
        confirmPending = false;
        menuCursor = 0;
        sideMenuText = "查看摊位关闭摊位社  交邮  件查看宠物人物状态活  动充  值排  行系  统";
        inputText = "";
        targetName = "";
        targetId = 0;
        firstShow = true;
        messageCount = 0;
        refreshNeeded = false;
        pendingIndex = 0;
        waiting = false;
        menuItem = 0;
        noticeText = "";
        selectedPet = -1;
        petPage = 0;
        petMode = 0;
        guildActionText = "创建公会解散公会";
        guildId = 0;
        guildName = "";
        guildRank = 0;
        mapIndex = 0;
        subMapIndex = 0;
        mapCursor = 0;
        rankType = 0;
        rankPage = 0;
        mailCount = 0;
        mailIndex = 0;
        friendCount = 0;
        friendIndex = 0;
        taskIndex = 0;
        taskCount = 0;
        activeTask = -1;
        activityIndex = 0;
        activityCount = 0;
        rechargeIndex = 0;
        rechargeAmount = 0;
        autoMode = false;
        settingIndex = 0;
        settingValue = 0;
        settingCount = 0;
        teamIndex = 0;
        teamName = "";
        teamSize = 0;
        socialTab = 0;
        rankTitlesText = "等级龙虎榜装备龙虎榜财富龙虎榜公会龙虎榜宠物龙虎榜十大恶人榜地主龙虎榜庄主龙虎榜";
        rankCursor = 0;
        rankOffset = 0;
        playerName = "";
        actionType = 0;
        confirmType = 0;
        listStart = 0;
        listEnd = 0;
        historyTexts = new String[32];
        historyIds = new int[32];
        this.guildPanel = new DataTable(3657732683L, 11);
        this.contentBox = new DataTable(new byte[0]);
        this.footerBox = new DataTable(new byte[0]);
        this.dataBuffer2 = new DataTable(38619L, 7);
        this.extraMap = new Inventory(10, false);
        this.skillPage = new DataTable(new byte[0]);
        this.detailPanel = new DataTable(new byte[0]);
        this.activityList = new DataTable(25L, 3);
        this.auxTable = new DataTable(new byte[0]);
        new DataTable(1L, 2);
        this.copyList = new DataTable(4673L, 5);
    }

    private void drawCraftPanel(final Renderer pixmap) {
        GameCanvas.clearScreen(0);
        GameContext.drawArea(pixmap, 0, 480);
        this.drawItemGrid(pixmap, this.cellItems, 12, 64, 8, 1, 13);
        final int selectedIndex = this.gridRow * 8 + this.cellTotal + this.baseIndex;
        pixmap.drawSprite(this.imageBank.getImage(103), 0, 130 + 5 + 145, 36);
        GameCanvas.drawText(GameContext.strings.format(9009, GameContext.templates.getTemplate(9)), 15, 130 + 145, 36);
        pixmap.drawSprite(this.imageBank.getImage(121), 310, 130, 24);
        pixmap.setColor(8469776);
        if (selectedIndex < this.cellItems.size) {
            pixmap.drawString("" + Inventory.itemNames[this.cellItems.slots[selectedIndex].nameIndex], 155, 130 + 10, 20);
        } else {
            if (this.cellItems.size == 0) {
                pixmap.drawString("您没有打造石", 155, 130 + 10, 20);
                pixmap.drawString("可上商城购买", 155, 130 + 10 + 24, 20);
            }
        }
        GameMain.drawSendButtons("", 16751929, 0);
        GameMain.drawCancelButtons("", 16751929, 0);
        switch (GameCanvas.pressedKey) {
        case 4:
            setPendingScene(111);
            return;
        case 5:
        case 12:
        case 23:
            if (selectedIndex < this.cellItems.size) {
                this.pendingIndex = this.gridRow * 8 + this.cellTotal + this.baseIndex;
                final short itemType = this.cellItems.slots[this.pendingIndex].itemType;
                this.pendingIndex = this.cellItems.codec.decode((short) 0, this.pendingIndex);
                ItemAction.SPECIAL.apply(itemType, 1);
                setPendingScene(112);
                return;
            }
            break;
        default:
            break;
        }
    }

    private void drawSkillPanel(final Renderer pixmap) {
        this.drawSkillList(pixmap);
        final int pressedKey = GameCanvas.pressedKey;
        // touch ids from 24592 pick a skill cell; tapping the selected cell confirms it
        if (pressedKey < GameContext.data.table.rowCount + 24592 && pressedKey >= 24592) {
            final int n = pressedKey - 24592;
            if (n == GameContext.selection.selectedId) {
                GameCanvas.pressedKey = 5;
            } else {
                GameContext.selection.selectedCol = (short) (n % 8);
                GameContext.selection.selectedRow = (short) ((n - GameContext.selection.selectedCol) / 8);
            }
        }
        final int skillType;
        if (GameContext.selection.selectedId >= 0 && GameContext.selection.selectedId < GameContext.data.table.rowCount) {
            skillType = (GameMain.skillTable.getShort((short) 0, GameContext.selection.selectedState) & 0x7000);
        } else {
            skillType = -1;
        }
        int grade;
        short gradeId;
        if (GameContext.selection.selectedId >= 0 && GameContext.selection.selectedId < GameContext.data.table.rowCount) {
            grade = GameContext.data.table.getByte((byte) 2, GameContext.selection.selectedId);
            gradeId = GameContext.data.table.getShort((short) 0, GameContext.selection.selectedId);
            if (grade <= GameMain.skillTable.getByte((byte) 1, gradeId)) {
                final int num2 = GameContext.data.table.getInt(1, GameContext.selection.selectedId);
                final int max = num2 >> 24;
                int currentExp = num2 & 0xFFFFFF;
                for (int i = grade; i < max; ++i) {
                    currentExp += GameMain.curveTableW[i];
                }
                final String s = "(" + currentExp + "/" + GameMain.curveTableW[grade] + ")";
                if (currentExp >= GameMain.curveTableW[grade]) {
                    grade++;
                    GameMain.drawConfirmButtons("", 16751929, 0);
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
        switch (GameCanvas.pressedKey) {
        case 4:
            requestHide();
            if (confirmPending) {
                confirmPending = false;
                setPendingScene(77);
                return;
            }
            break;
        case 5:
        case 12:
            if (GameContext.selection.selectedId < GameContext.data.table.rowCount) {
                if (skillType == 8192 || skillType == 12288 || skillType == 4096) {
                    GameContext.listener.fire(45);
                    return;
                }
                GameContext.sender.sendRequest(330, null, 1, 0);
                return;
            }
            break;
        case 23:
            if (gradeId >= 0) {
                GameContext.sender.sendRequest(563,
                        new StringBuilder().append(bonusLowLevels[grade] != 0 ? bonusLowLevels[grade] + "" : "")
                        .append(bonusHighLevels[grade]).append("").toString(), 1, 1);
                return;
            }
            break;
        case 197171:
            GameContext.sendPacket(PacketBuilder.buildSkillInfo(gradeId), 564, 0);
            return;
        default:
            break;
        }
    }

    private void drawSkillSlots(final Renderer pixmap) {
        GameContext.drawPanel(pixmap, 0, 0, 320, 480);
        pixmap.setColor(8469776);
        switch (this.state) {
        case 38:
            pixmap.drawString("", 0, 0 + 2, 20);
            break;
        case 79:
            pixmap.drawString("", 0, 0 + 2, 20);
            break;
        case 80:
            pixmap.drawString("", 0, 0 + 2, 20);
            break;
        default:
            break;
        }
        if (this.itemList.rowCount == 0) {
            pixmap.setColor(8469776);
            pixmap.drawString("无可修炼技能", 10, 0 + 30, 20);
        }
        int index = this.pendingIndex2;
        int num = 0;
        int lowBonus = 0;
        int highBonus = 0;
        int grade = 0;
        int rowY = 30;
        while (index < this.itemList.rowCount && num < 8) {
            final short skillId = this.itemList.getShort((short) 2, index);
            TouchRegions.setRegion(34832 + num, 30, rowY, 260, 24);
            byte act;
            if (this.state != 79 && this.state != 81) {
                final int colIndex = GameContext.data.table.indexOfShort((short) 0, skillId);
                if (colIndex >= 0) {
                    act = GameContext.data.table.getByte((byte) 2, colIndex);
                } else {
                    act = 0;
                }
            } else {
                final int colIndex = GameContext.data.planes[GameContext.data.activePlane].table.indexOfShort((short) 0, skillId);
                if (colIndex >= 0) {
                    act = GameContext.data.planes[GameContext.data.activePlane].table.getByte((byte) 2, colIndex);
                } else {
                    act = 0;
                }
            }
            final byte skillcode = GameMain.skillTable.getByte((byte) 1, skillId);
            final int wantlevel = act + 1;
            if (index == this.menuItem) {
                pixmap.setColor(4090388);
                pixmap.fillRect(10, rowY, 300, 24);
                pixmap.setColor(16777215);
                if (this.state != 81 && this.state != 80) {
                    highBonus = bonusHighLevels[wantlevel];
                    lowBonus = bonusLowLevels[wantlevel];
                    grade = wantlevel;
                } else {
                    final long packed = this.itemList.getLong(0L, index);
                    lowBonus = Inventory.decodeField(packed, 0);
                    highBonus = Inventory.decodeField(packed, 1);
                    grade = wantlevel;
                }
            } else {
                pixmap.setColor(8469776);
            }
            if (act > 0 && wantlevel <= skillcode && this.state != 81 && this.state != 80) {
                pixmap.drawString(GameMain.skillNames[skillId] + "" + wantlevel, 10, rowY, 20);
            } else {
                if (this.state == 38 && wantlevel <= skillcode) {
                    final byte targetLevel = this.itemList.getByte((byte) 3, index);
                    pixmap.drawString(GameMain.skillNames[skillId] + "(" + (int) targetLevel + "", 10, rowY, 20);
                } else {
                    pixmap.drawString(GameMain.skillNames[skillId], 10, rowY, 20);
                }
                if (this.state == 81 || this.state == 80) {
                    pixmap.drawString("" + (int) this.itemList.getShort((short) 3, index), 310, rowY, 24);
                }
            }
            ++num;
            ++index;
            rowY += 24;
        }
        pixmap.setColor(8469776);
        GameContext.drawBox(GameContext.data.windowX, GameContext.data.windowY, 310, 5, 2, false);
        int panelY = 408 - 92;
        GameContext.drawPanel(pixmap, 0, panelY, 320, 92);
        pixmap.setColor(8469776);
        if (this.itemList.rowCount != 0) {
            final short skillId = this.itemList.getShort((short) 2, this.menuItem);
            final LoginScreen loginScreen = GameContext.loginScreen;
            final String skillText = GameMain.getTemplateText(skillId, grade);
            panelY += 10;
            loginScreen.drawPriceRow(pixmap, skillText, panelY, 2, highBonus, lowBonus, this.state == 81 || this.state == 80);
            GameContext.drawSlotList(pixmap, this.menuItem, this.itemList.rowCount, 314, 10, 4, 212);
        }
        if (this.state == 79) {
            GameMain.drawSendButtons("", 16751929, 0);
        } else {
            GameMain.drawSendButtons("", 16751929, 0);
        }
        GameMain.drawCancelButtons("", 16751929, 0);
        this.addButton(19, 290, 30, 30, 30);
        this.addButton(20, 290, 192, 30, 30);
        final int pressedKey = GameCanvas.pressedKey;
        // touch ids from 34832 pick a visible row; tapping the selected row confirms it
        if (pressedKey < 34832 + this.itemList.rowCount && pressedKey >= 34832) {
            final int rowOffset = pressedKey - 34832;
            if (this.pendingIndex2 + rowOffset == this.menuItem) {
                GameCanvas.pressedKey = 5;
            } else {
                this.menuItem = (short) (rowOffset + this.pendingIndex2);
            }
        }
        switch (GameCanvas.pressedKey) {
            case 4:
                this.requestHide();
                return;
            case 5:
            case 12:
            case 23:
                if (this.itemList.rowCount > 0) {
                    switch (this.state) {
                        case 38:
                            GameContext.sendPacket(PacketBuilder.buildSkillTrain(this.buttonArg, this.itemList.getShort((short) 2, this.menuItem), 0, false), 52, -1);
                            return;
                        case 79:
                            GameContext.sendPacket(PacketBuilder.buildSkillTrain(this.buttonArg, this.itemList.getShort((short) 2, this.menuItem), 0, true), 52, -1);
                            return;
                        case 80:
                            GameContext.sendPacket(PacketBuilder.buildSkillTrain(this.buttonArg, this.itemList.getShort((short) 2, this.menuItem), this.itemList.getShort((short) 3, this.menuItem), false), 52, -1);
                            return;
                        case 81:
                            GameContext.sendPacket(PacketBuilder.buildSkillTrain(this.buttonArg, this.itemList.getShort((short) 2, this.menuItem), this.itemList.getShort((short) 3, this.menuItem), true), 52, -1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 9:
            case 19:
                this.menuItem = (short) GameCanvas.prevIndex(this.menuItem, this.itemList.rowCount, false);
                if (this.menuItem < this.pendingIndex2) {
                    this.pendingIndex2 = this.menuItem;
                }
                GameContext.loginScreen.textScroll = 0;
                return;
            case 15:
            case 20:
                this.menuItem = (short) GameCanvas.nextIndex(this.menuItem, this.itemList.rowCount, false);
                if (this.menuItem >= this.pendingIndex2 + 8) {
                    this.pendingIndex2++;
                }
                GameContext.loginScreen.textScroll = 0;
                return;
            case 327732:
                switch (GameContext.actionMode) {
                    case 0:
                        if (this.state != 79 && this.state != 38) {
                            if (GameContext.data.levelUp) {
                                GameContext.sender.sendText("提升熟练度成功！|技能等级提升了！");
                                return;
                            }
                            GameContext.sender.sendText("提升熟练度成功！");
                            return;
                        }
                        GameContext.sender.sendText("学习技能成功！");
                        return;
                    default:
                        GameContext.sender.sendClose();
                        return;
                }
            default:
                return;
        }
    }

    public static Packet createOpenPacket() {
        return new Packet(16648);
    }
}
