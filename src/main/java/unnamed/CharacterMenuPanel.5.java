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
package unnamed;

public final class CharacterMenuPanel extends Scene{

    /**
     * Player rows read by drawPlayerEntry: column 1 is the name, 2 the race, 3 the class, 4 the
     * gender, 7 the level and 8 a map id whose positive value also marks the player as online.
     */
    ItemList attributeTable;
    /**
     * Image source for the menus; indices 16, 20 and 23 to 26 are drawn here.
     */
    public BinArchive imageBank;
    /**
     * Packed with eventType and petPower into one int for client command 8: petPower in the low
     * bits, eventType shifted by 8 and petSlot by 16, e.g. slot 1, type 2, power 120 gives 65536 +
     * 512 + 120 = 66168.
     */
    private int petSlot;
    private byte eventType;
    public int cursor;
    /**
     * Holds the grid position first and, once it is range-checked, the bag index that indexList
     * maps it to.
     */
    int itemIndex;
    int apprenticeCount;
    /**
     * Offset added to the grid position before cellItems is indexed, so grid cell 0 maps to entry
     * cellTotal.
     */
    int cellTotal;
    private byte petPower;
    /**
     * Only its parity matters: handleTurnMenu compares it with the parity of client.round.
     */
    int startRound;
    /**
     * Item list rows: columns 1 and 2 give the mode 0 price (the larger of the two), column 3 the
     * mode 1 price, byte 4 picks which drawPrice argument receives the price, byte 5 is shown in
     * mode 3 and string 6 in mode 2.
     */
    ItemList dataBuffer2;
    /**
     * items is indexed by the same row number as dataBuffer2, so it must hold at least
     * dataBuffer2.size entries.
     */
    ItemInfo extraMap;
    /**
     * Counted down by one per frame in drawPetChatMenu and never below 0.
     */
    public byte actionState;
    /**
     * count is the number of grid entries, and indexList column 0 maps a grid entry to an index
     * into inventory.bag.items.
     */
    private ItemInfo cellItems;
    
    /**
     * While positive, drawPetCommandMenu draws the hint text and decrements it once per frame.
     */
    private byte commandTimer;
    /**
     * With selectedCol this gives the grid cell as selectedRow * 7 + selectedCol.
     */
    int selectedRow;
    int selectedCol;
    /**
     * Zero-based page of the item list; the header shows it plus one, and paging requests
     * actionIndex2 - 1 or + 1 without changing it here.
     */
    private int actionIndex2;
    public String labelText;
    public int actionCode;
    /**
     * Selected row of the item list, moved by prevIndex and nextIndex within dataBuffer2.size.
     */
    int actionCount;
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
    /**
     * Current row of detailPanel in drawRewardList2.
     */
    private int pageIndex;
    public  short attrIndex;
    /**
     * Decremented when a claim is confirmed; the byte cast wraps below -128.
     */
    private byte claimedCount;
    /**
     * Claim rows: column 0 is an int and column 1 a byte, both written into the claim packet, and
     * short column 2 is a flag that a successful claim clears to 0.
     */
    private ItemList detailPanel;
    
    int baseIndex2;
    public  short[] attrIndex2;
    /**
     * Passed unchanged, together with itemCategory, to every page query, so paging keeps the same
     * search.
     */
    private String itemFilter;
    
    private int itemCategory;
    /**
     * Selection shared by the panels that handleConfirmMenu, handleTurnMenu, handleSideMenu and
     * handleSideSelect draw through drawSelectionPanel.
     */
    private int buttonIndex;
    private int equipValue;
    
    private String lastText;
    
    ItemList auxTable;
       
   
    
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
        if (GameView.inputCode >= 34832 && GameView.inputCode < 34832 + dataBuffer2.size) {
            // Row buttons use codes 34832 upward; e.g. with actionCount 2, code 34834 gives 2 and
            // becomes code 5, which opens menu 16, while any other row code only moves the
            // selection.
            int num4 = GameView.inputCode - 34832;
            if (num4 == actionCount) {
                GameView.inputCode = 5;
            } else {
                actionCount = num4;
            }        	
        }

        switch(GameView.inputCode) {
        case 4:
            this.manager.serverSender.sendPrompt(561, null, 1, 1);
        	break;
        case 5:
            this.manager.menu.open(16);
        	break;
        case 9:  
        case 19:
            actionCount = GameView.prevIndex(actionCount, dataBuffer2.size, true);
        	break;
        case 11: 
        case 21:
            // A previous page exists only from page index 1 on; the query asks for actionIndex2 -
            // 1 with the same category and filter.
            if (actionIndex2 > 0) {
                this.manager.sendRequest(newQueryPacket(actionIndex2 - 1, itemCategory, itemFilter), 100, -1);
            }
        	break;
        case 12:
            // Menu 53 opens only when actionCount points at an existing row; an empty or shorter
            // list shows prompt 357 instead.
            if (dataBuffer2.size > actionCount) {
                this.manager.menu.open(53);
            } else {
                this.manager.serverSender.sendPrompt(357, null, 1, 0);
            }
        	break;
        case 13: 
        case 22:
            // The next page is requested while the current page has any rows, so an empty page is
            // where forward paging stops.
            if (dataBuffer2.size > 0) {
                this.manager.sendRequest(newQueryPacket(actionIndex2 + 1, itemCategory, itemFilter), 100, -1);
            }
        	break;
        case 15: 
        case 20:
            actionCount = GameView.nextIndex(actionCount, dataBuffer2.size, true);
        	break;
        case 23:
            // Cycles the right-hand column through modes 0 to 3, which pick both the header part
            // and the row case below.
            mainMode = GameView.nextIndex(mainMode, 4, true);
        	break;
        case 197169:
            this.manager.client.refresh();
        	break;    
        case 327780:
        	// Dialog result 0 resets the selection to the first row; any other result closes
        	// serverSender.
        	switch (this.manager.dialogResult) {
            case 0:
                actionCount = 0;
            	break;
            default:
                this.manager.serverSender.close();
            	break;		
        	}
        	break;
        }

        this.manager.drawBackground(g, 0, 480);
        this.manager.drawPrice(this.manager.inventory.gold, this.manager.inventory.silver, 310, 5, 2, false);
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
            StringUtil.getPart(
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
        for (int i = 0; i < dataBuffer2.size; i++) {
            // The hit area spans x 30 to 290, while the highlight fills 0 to 320.
            this.addButton(34832 + i, 30, row, 260, rowSize);
            int b5 = dataBuffer2.getInt(1, i);
            int b6 = dataBuffer2.getInt(2, i);
            // Column 2 is raised to at least column 1, e.g. 30 and 50 give 50.
            if (b6 < b5) {
                b6 = b5;
            }
            int b7 = dataBuffer2.getInt(3, i);
            byte a5 = dataBuffer2.getByte((byte) 4, i);
            if (actionCount == i) {
                g.setColor(0);
                g.fillRect(0, row, 320, rowSize);
                g.setColor(16777215);
            } else {
                g.setColor(8469776);
            }
            boolean isSell = 0 == a5;
            switch (mainMode) {
                case 0:
                    // A zero in column 1 draws the fixed text instead of a price, even when column
                    // 2 is non-zero.
                    if (0 == b5) {
                        g.drawString(("\u65e0"), rx, row, rowSize);
                    } else {
                        // Byte 4 routes the price: 0 puts it in drawPrice's first argument with
                        // style 1, any other value in the second with style 0, e.g. b6 80 with a5
                        // 0 gives drawPrice(80, 0, rx, row, 1, false).
                        this.manager.drawPrice(0 == a5 ? b6 : 0, 0 == a5 ? 0 : b6, rx, row, isSell ? 1 : 0, false);
                    }
                    break;
                case 1:
                    if (b7 != 0) {
                        this.manager.drawPrice(0 == a5 ? b7 : 0, 0 == a5 ? 0 : b7, rx, row, isSell ? 1 : 0, false);
                    } else {
                        g.drawString(("\u65e0"), rx, row, rowSize);
                    }
                    break;
                case 2:
                    g.drawString(dataBuffer2.getString(6, i), rx, row, rowSize);
                    break;
                case 3:
                    g.drawString((dataBuffer2.getByte((byte) 5, i)) + "\u5c0f\u65f6", rx, row, rowSize);
                    
            }
            
            // Items with an icon are drawn by drawItem; the others get their ItemInfo.getName text
            // at the same x.
            if (extraMap.items[i].hasIcon()) {
                this.manager.drawItem(g, x, row, extraMap.items[i], 20);
                if (actionCount == i) {
                    g.setColor(16777215);
                } else {
                    g.setColor(8469776);
                }
                ItemInfo.getName(extraMap.items[i].id).length();
            } else {
                g.drawString(ItemInfo.getName(extraMap.items[i].id), x, row, 20);
                ItemInfo.getName(extraMap.items[i].id).length();
            }
            
            row += rowSize;
        }

        // The left arrow is drawn only past the first page, but code 11 is registered every frame
        // and case 11 checks actionIndex2 itself.
        if (actionIndex2 > 0) {
            this.manager.drawArrow(g, 91, 468, 10, 4);
        }
		this.addButton(11, 69, 452, 32, 32);
        if (dataBuffer2.size > 0) {
            this.manager.drawArrow(g, 229, 468, 10, 6);
        }
        this.addButton(13, 219, 452, 32, 32);
        GameMain.drawSendButtons("指令", 16751929, 0);
        GameMain.drawCancelButtons("返回", 16751929, 0);
        GameMain.drawConfirmButtons("切换栏目", 16751929, 0);
    }
    

    
    /**
     * Runs the shared form each frame: it is updated with the current input before text 1 and the
     * buttons are set. Event 2 with focus 7 copies the selection of a kind 2 control into controls
     * 4 and 5 under key 305. Event 15 submits unless eventType is 0, 9 or 11, and event 16
     * switches to scene 83.
     */
    private void handleChatInput(Renderer g) {
        this.manager.form.update(g, GameView.inputCode, GameView.inputArg);
        this.manager.form.setText(1, this.chatText);
        this.manager.form.setButtons(2, 3);



        switch(this.manager.form.event) {
            case 2:
                switch (this.manager.form.focus){
                    case 7: 
                        if (this.manager.form.current.kind == 2) {
                            int num1 = this.manager.form.current.getSelection();
                            this.manager.form.getControl(4).setValue(305, num1);
                            this.manager.form.getControl(5).setValue(305, num1);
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
                                    this.manager.client.sendCommand(8, (this.eventType << 8) + (this.petSlot << 16) + this.petPower);
                                } else {
                                    this.manager.postRequest(this.buildSaveData(), 286);
                                }
                            } else {
                                this.manager.serverSender.sendText(565, this.descText, 1, 1);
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
        switch (GameView.inputCode) {
            case 197173:
                if (this.petPower >= 112) {
                    this.manager.client.sendCommand(8, (this.eventType << 8) + (this.petSlot << 16) + this.petPower);
                } else {
                    this.manager.postRequest(this.buildSaveData(), 286);
                }
            	break;

            case 327966:
                if (this.broadcastText.length() > 0) {
                    this.manager.serverSender.sendText(0, broadcastText, 1, 0);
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
        GameMain.drawShadowText(g, "点击聊天", 160, 318, 16777096, 2432572, 17);
        SpriteSheet.addRegion(18, 0, 318, 320, 24);
        if (this.actionState > 0) {
            this.actionState--;
        }
        g.drawSprite(this.imageBank.getImage(23), 129, 153, 20);
        GameView.drawImageCenter(this.imageBank.getImage(23), 129, 295, 20);

        this.manager.drawFrame(g, 135, 174, 49, 126);
        
        // Each label is cut from image 26 at y = i * 14, so that image must hold six 14-pixel
        // labels in command order.
        for (int i = 0; i < 6; i++) {
            if (i == this.manager.battle.commandIndex) {
                g.drawSprite(this.imageBank.getImage(25), 138, i * 20 + 177, 20);
            } else {
                g.drawSprite(this.imageBank.getImage(24), 138, i * 20 + 177, 20);
            }
            GameView.drawRegion(this.imageBank.getImage(26), 143, i * 20 + 179, 0, i * 14, 34, 14);
            this.addButton(35088 + i, 138, i * 20 + 177, 43, 19);
        }
        
        this.drawSlotRow(g, 70, 418, true);
        
        if (GameView.inputCode < 35094 && GameView.inputCode >= 35088) {
            int num3 = GameView.inputCode - 35088;
            if (num3 == this.manager.battle.commandIndex) {
                GameView.inputCode = 5;
            } else {
            	this.manager.battle.commandIndex = num3;
            }
        }
        switch (GameView.inputCode) {
            case 5:
            case 12:
            case 23:
                switch (this.manager.battle.commandIndex) {
                    case 0:
                    	this.setPendingScene(201);
                    	this.manager.battle.targetMode = 1;
                    	break;
                    case 1:
                    	this.manager.battle.fighters[this.manager.battle.currentIndex].setAction(7);
                    	this.manager.sendBattleCommand(this.manager.battle.buildCommand(4, this.manager.battle.currentIndex, 0, false), true);
                    	this.manager.battle.endTurn(true);
                    	this.manager.battle.setPhase(3);
                    	break;
                    case 2:
                    	this.setPendingScene(204);
                    	break;
                    case 3:
                    	this.setPendingScene(206);
                    	break;
                    case 4:
                    	this.manager.serverSender.sendPrompt(507, null, 1, 1);
                    	break;
                    case 5:
                        if (!this.manager.battle.locked) {
                            this.manager.serverSender.sendPrompt(338, null, 1, 1);
                        }
                    	break;
                }
            	break;
            case 7:
                if (!this.manager.battle.locked) {
                    this.manager.serverSender.sendPrompt(338, null, 1, 1);
                }
            	break;
            // Keys 8, 10, 14, 16 and 17 use slots 0 to 4 through getSlotValue and useSlot, both
            // with flag true; drawPetCommandMenu passes false for the same keys.
            case 8:
            	{
                    int d_e = getSlotValue(0, true);
                    this.manager.battle.useSlot(d_e, true);
            	}
            	break;
            case 9:
            case 19:
            	this.manager.battle.commandIndex = GameView.prevIndex(this.manager.battle.commandIndex, 6, true);
            	break;
            case 10:
            	{
                    int d_e = getSlotValue(1, true);
                    this.manager.battle.useSlot(d_e, true);
            	}
            	break;
            case 14:
            	{
                    int d_e = getSlotValue(2, true);
                    this.manager.battle.useSlot(d_e, true);
            	}
            	break;
            case 15:
            case 20:
            	this.manager.battle.commandIndex = GameView.nextIndex(this.manager.battle.commandIndex, 6, true);
            	break;
            case 16:
            	{
                    int d_e = getSlotValue(3, true);
                    this.manager.battle.useSlot(d_e, true);
            	}
            	break;
            case 17:
            	{
                    int d_e = this.getSlotValue(4, true);
                    this.manager.battle.useSlot(d_e, true);
            	}
            	break;

            // 196946 sends buildDefaultCommand; 197115 sets action 6, sends command 5 and ends the
            // turn without the phase change of command 1.
            case 196946:
            	this.manager.sendBattleCommand(this.manager.battle.buildDefaultCommand(true), true);
            	break;
            case 197115:
            	this.manager.battle.fighters[this.manager.battle.currentIndex].setAction(6);
            	this.manager.sendBattleCommand(this.manager.battle.buildCommand(5, 0, 0, false), true);
            	this.manager.battle.endTurn(true);
            	break;
        }
    }
    
    /**
     * Uses the same layout and slot keys as drawPetChatMenu, but with flag false. Commands act for
     * currentIndex + 5, buildCommand gets true as its last argument and endTurn gets false. Keys
     * 11, 13, 21 and 22 also move the selection.
     */
    private void drawPetCommandMenu(Renderer g) {
        if (this.commandTimer > 0) {
            GameMain.drawShadowText(g, "选择宠物指令", 160, 264, 16777096, 2432572, 17);
            this.commandTimer--;
        }
        g.drawSprite(this.imageBank.getImage(23), 129, 153, 20);
        GameView.drawImageCenter(this.imageBank.getImage(23), 129, 295, 20);
        this.manager.drawFrame(g, 135, 174, 49, 126);
        for (int i = 0; i < 6; i++) {
            if (i == this.manager.battle.commandIndex) {
                g.drawSprite(this.imageBank.getImage(25), 138, i * 20 + 177, 20);
            } else {
                g.drawSprite(this.imageBank.getImage(24), 138, i * 20 + 177, 20);
            }
            GameView.drawRegion(this.imageBank.getImage(26), 143, i * 20 + 179, 0, i * 14, 34, 14);
            this.addButton(35088 + i, 138, i * 20 + 177, 43, 19);
        }
        this.drawSlotRow(g, 70, 418, false);
        if (GameView.inputCode < 35093 && GameView.inputCode >= 35088) {
            int num3 = GameView.inputCode - 35088;
            if (num3 == this.manager.battle.commandIndex) {
                GameView.inputCode = 5;
            } else {
            	this.manager.battle.commandIndex = num3;
            }
        }
        switch (GameView.inputCode) {
            case 5:
            case 12:
            case 23:
                switch (this.manager.battle.commandIndex) {
                    case 0:
                    	this.setPendingScene(221);
                    	this.manager.battle.targetMode = 1;
                    	break;
                    case 1:
                    	// Unlike command 1 of the other menu, no setAction or setPhase call is
                    	// made here.
                    	this.manager.sendBattleCommand(this.manager.battle.buildCommand(4, this.manager.battle.currentIndex + 5, 0, true), true);
                    	this.manager.battle.endTurn(false);
                    	break;
                    case 2:
                    	this.setPendingScene(222);
                    	break;
                    case 3:
                    	this.setPendingScene(223);
                    	break;
                    case 4:
                    	this.manager.serverSender.sendPrompt(507, null, 1, 1);
                    	break;
                }
            	break;
            case 8:
            	{
                    int d_e = this.getSlotValue(0, false);
                    this.manager.battle.useSlot(d_e, false);
            	}
            	break;
            case 9:
            case 11:
            case 19:
            case 21:
            	this.manager.battle.commandIndex = GameView.prevIndex(this.manager.battle.commandIndex, 6, true);
            	break;
            case 10:
            	{
                    int d_e = this.getSlotValue(1, false);
                    this.manager.battle.useSlot(d_e, false);
            	}
            	break;
            case 13:
            case 15:
            case 20:
            case 22:
            	this.manager.battle.commandIndex = GameView.nextIndex(this.manager.battle.commandIndex, 6, true);
            	break;
            case 14:
            	{
                    int d_e = this.getSlotValue(2, false);
                    this.manager.battle.useSlot(d_e, false);
            	}
            	break;
            case 16:
            	{
                    int d_e = this.getSlotValue(3, false);
                    this.manager.battle.useSlot(d_e, false);
            	}
            	break;
            case 17:
            	{
                    int d_e = this.getSlotValue(4, false);
                    this.manager.battle.useSlot(d_e, false);
            	}
            	break;
            case 197115:
            	this.manager.sendBattleCommand(this.manager.battle.buildCommand(5, 0, 0, true), true);
            	this.manager.battle.endTurn(false);
            	break;
        }
    }
    
    /**
     * Selection 0 shows prompt 448 and selection 1 shows prompt 472. Follow-up code 197056 sends
     * client request 0 under 451, and dialog result 0 on 328131 shows prompt 455.
     */
    private void handleConfirmMenu(Renderer g) {
        this.drawSelectionPanel(g);
        switch (GameView.inputCode) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        this.manager.serverSender.sendPrompt(448, null, 1, 1);
                        break;
                    case 1:
                        this.manager.serverSender.sendPrompt(472, null, 1, 0);
                        break;
                }
                break;
            case 197056:
                this.manager.sendRequest(this.manager.client.createRequest(0), 451, -1);
                break;
            case 328131:
                switch (this.manager.dialogResult) {
                    case 0:
                        this.manager.serverSender.sendPrompt(455, null, 1, 0);
                        break;
                    default:
                        this.manager.serverSender.close();
                        break;
                }
                break;
        }
    }
    
    private void handleTurnMenu(Renderer g) {
        this.drawSelectionPanel(g);
        switch (GameView.inputCode) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        // Selection 0 shows prompt 449 with the range text "4~20" as its argument.
                        this.manager.serverSender.sendPrompt(449, "4~20", 1, 1);
                        break;
                    case 1:
                        this.manager.serverSender.sendPrompt(473, null, 1, 0);
                        break;
                }
                break;
            // E.g. round 7 with startRound 3 are both odd, so request 2 goes out under 452; round
            // 8 would send request 3 under 453.
            case 197057:
                //回合奇偶与起始回合相同时发送请求2, 否则发送请求3
                if (this.manager.client.round % 2 == this.startRound % 2) {
                    this.manager.sendRequest(this.manager.client.createRequest(2), 452, -1);
                } else {
                    this.manager.sendRequest(this.manager.client.createRequest(3), 453, 0);
                }
                break;
            case 328132:
                switch (this.manager.dialogResult) {
                    case 0:
                        this.manager.serverSender.sendPrompt(457, null, 1, 0);
                        break;
                    default:
                        this.manager.serverSender.close();
                        break;
                }
                break;
        }
    }
    
    private void handleSideMenu(Renderer g) {
        this.drawSelectionPanel(g);
        switch (GameView.inputCode) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        // isSideB is turned into 0 or 1 and compared with client.side: a match
                        // gives prompts 568 and 571, otherwise 567 and 570.
                        if ((this.manager.client.hero.isSideB() ? 1 : 0) == this.manager.client.side) {
                            this.manager.serverSender.sendPrompt(568, null, 1, 1);
                        } else {
                            this.manager.serverSender.sendPrompt(567, null, 1, 1);
                        }
                        break;
                    case 1:
                        if ((this.manager.client.hero.isSideB() ? 1 : 0) == this.manager.client.side) {
                            this.manager.serverSender.sendPrompt(571, null, 1, 0);
                        } else {
                            this.manager.serverSender.sendPrompt(570, null, 1, 0);
                        }
                        break;
                }
                break;
            // 197175 sends side request 1 and 197176 side request 0, both under code 569.
            case 197175:
                this.manager.sendRequest(RequestBuilder.createSideRequest(1), 569, 0);
                break;
            case 197176:
                this.manager.sendRequest(RequestBuilder.createSideRequest(0), 569, 0);
                break;
        }
    }
    
    private void handleSideSelect(Renderer g) {
        this.drawSelectionPanel(g);
        switch (GameView.inputCode) {
            case 5:
            case 12:
            case 23:
                switch (this.buttonIndex) {
                    case 0:
                        // E.g. isSideB true with side 1 matches and sends side request 0; side 0
                        // would send request 1.
                        if ((this.manager.client.hero.isSideB() ? 1 : 0) == this.manager.client.side) {
                            this.manager.sendRequest(RequestBuilder.createSideRequest(0), 569, 0);
                        } else {
                            this.manager.sendRequest(RequestBuilder.createSideRequest(1), 569, 0);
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
        String s = "num medic" + this.cellItems.count;
        
        this.manager.drawPanel(g, 0, 196, 320, 284);
        this.drawItemGrid(g, this.cellItems, 12, 234, 7, 1, 8);
        int s_th = 476 - 36;
        int ssy_th = 476 + 4;
        
        g.drawSprite(this.imageBank.getImage(20), 6, ssy_th, 36);
        g.drawSprite(this.imageBank.getImage(16), 314, ssy_th, 40);
        
        GameMain.drawTopBar(s_th, 30, true);
        //每行7格
        int itemIdx = (this.selectedRow * 7 + this.selectedCol) + this.cellTotal;
        if (this.cellItems.count != 0 && itemIdx < this.cellItems.count){
            short a3 = this.cellItems.indexList.getShort((short)0, itemIdx);
            this.manager.drawItemDetail(g, 0, 0, this.manager.inventory.bag.items[a3]);
        }
        if (GameView.inputCode + this.cellTotal < 24592 + this.cellItems.count && GameView.inputCode >= 24592){
            // Cell codes start at 24592: e.g. 24602 gives 10, so column 3 and row 1, and tapping
            // the selected cell becomes confirm.
            int n17 = GameView.inputCode - 24592;
            if (n17 == this.selectedRow * 7 + this.selectedCol){
                GameView.inputCode = 5;
            } else {
                this.selectedCol = n17 % 7;
                this.selectedRow = (n17 - this.selectedCol) / 7;
            }
        }
        //选择物品
        switch (GameView.inputCode) {
            case 4:
                if (this.parentScene == 70){
                    this.requestHide();
                } else if(this.parentScene == 223){
                    this.setPendingScene(220);
                } else {
                    this.setPendingScene(200);
                }
                break;
                
            case 12: 
            case 5:
            case 23:
                this.itemIndex = (this.selectedRow * 7 + this.selectedCol) + this.cellTotal;
                // The grid position is range-checked and then replaced through indexList by the
                // bag index; a disabled item makes confirm do nothing.
                if (this.itemIndex >= 0 && this.itemIndex < this.cellItems.count) {
                    this.itemIndex = this.cellItems.indexList.getShort((short)0, this.itemIndex);
                    if (!this.manager.inventory.bag.items[this.itemIndex].isDisabled()) {
                        this.manager.battle.selectedAttr = this.manager.inventory.bag.items[this.itemIndex].getAttr(64);
                        short b5 = this.manager.inventory.bag.items[this.itemIndex].typeId;
                        this.manager.menu.selectedItemId = this.manager.inventory.bag.items[this.itemIndex].id;
                        // typeId indexes ItemInfo.targetModes and levelRequirements; a hero below
                        // the level gets prompt 337. Otherwise parentScene 70 sends a use request
                        // for the bag index under 130, 223 goes to scene 225, and others go to
                        // 211.
                        this.manager.battle.targetMode = ItemInfo.targetModes[b5];
                        if (ItemInfo.levelRequirements[b5] <= this.manager.client.hero.level){
                            if (this.parentScene == 70){
                                this.manager.sendRequest(GameSync.createUseRequest((byte)0, this.itemIndex, 1), 130, -1);
                                
                            } else if (this.parentScene == 223) {
                                this.setPendingScene(225);
                            } else{
                                this.setPendingScene(211);
                            }
                            
                        } else {
                            this.manager.serverSender.sendPrompt(337, null, 1, 0);
                        }
                    }
                }
                break;
                
            case 327810:
                switch (this.manager.dialogResult) {
                    case 0:
                        // On result 0, item id -32609 also refreshes the battle state before
                        // menu.pendingCode is sent.
                        if (this.manager.menu.selectedItemId == -32609) {
                            this.manager.battle.refreshState(false);
                        }
                        this.manager.serverSender.sendCode(this.manager.menu.pendingCode);
                        
                        break;
                    default:
                        this.manager.serverSender.close();
                        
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
        this.manager.rewardView.draw(g, 268435455, 268435455);
        if (this.detailPanel.size == 0) {
            switch (GameView.inputCode) {
                case 4: 
                case 5:
                case 12:
                case 23:
                    this.requestHide();
                	break;
            }
        } else {
            short a3 = this.detailPanel.getShort((short) 2, this.pageIndex);
            if (a3 > 0) {
                GameMain.drawSendButtons("领取", 16751929, 0);
            }
            GameMain.drawCancelButtons("返回", 16751929, 0);
            switch (GameView.inputCode) {
                case 4: 
                    this.requestHide();
                	break;
                case 5: 
                case 12:
                case 23:
                    if (a3 > 0) {
                        int b1 = this.detailPanel.getInt(0, this.pageIndex);
                        byte a4 = this.detailPanel.getByte((byte) 1, this.pageIndex);
                        // The claim packet carries column 0 as an int and then column 1 as a byte,
                        // in that order, and is sent under code 306.
                        PacketBuffer bt = new PacketBuffer(16647);
                        bt.writeInt(b1);
                        bt.writeByte(a4);
                        this.manager.sendRequest(bt, 306, -1);
                    }
                	break;
                case 11: 
                case 21:
                    this.pageIndex = GameView.prevIndex(this.pageIndex, this.detailPanel.size, true);
                    // pageIndex moves within the detailPanel rows and showItemDetail refreshes the
                    // view for the new row.
                    this.showItemDetail(this.pageIndex);
                	break;
                case 13: 
                case 22:
                    this.pageIndex = GameView.nextIndex(this.pageIndex, this.detailPanel.size, true);
                    this.showItemDetail(this.pageIndex);
                	break;
                case 327986:
                    // Success clears column 2 of the current row, which hides the claim button and
                    // stops a second claim, then decrements claimedCount.
                    switch (this.manager.dialogResult) {
                        case 0:
                            this.detailPanel.setShort((short)2, this.pageIndex, 0);
                            this.claimedCount = (byte)(this.claimedCount - 1);
                        	break;
                        default:
                            this.manager.serverSender.close();
                        	break;
                    }
                	break;
            }
        }
    }
    private void drawPlayerEntry(Renderer renderer, int startCol, int startRow, int endCol) {
        if (endCol < this.attributeTable.size) {
            renderer.setColor(8469776);
            byte a5 = this.attributeTable.getByte((byte) 2, endCol);
            byte a6 = this.attributeTable.getByte((byte) 3, endCol);
            byte a7 = this.attributeTable.getByte((byte) 4, endCol);
            
            boolean b1 = this.attributeTable.getShort((short) 8, endCol) > 0;
            short mapId = this.attributeTable.getShort((short) 8, endCol);
            int x = startCol + 6;
            int y = startRow + 4;
            String s2 = this.attributeTable.getString(1, endCol) + " " + this.attributeTable.getByte((byte) 7, endCol) + "级 " + this.getGenderName(a7);
            renderer.drawString(s2, x, y, 20);
            y = y + 24; 
            
            String s3 = this.getRaceName(a5) + " " + this.getClassName(a6, this.isAltRace(a5));
            renderer.drawString(s3, x, y, 20);
            y = y + 24; 
            
            // A map id of 0 or less counts as offline; online players show map plus area name, or
            // the fixed online text when both names are empty.
            if(!b1){
                renderer.drawString("不在线", x, y, 20);	//是否在线
            }
            else{
                String s4 = this.manager.client.getMapName(mapId)+this.manager.client.getAreaName(mapId);
                if(s4.equals("")){
                    renderer.drawString("在线", x, y, 20);	//是否在线
                }
                else{
                    renderer.drawString(s4, x, y, 20);
                }
            }
        }
    }
    
}
