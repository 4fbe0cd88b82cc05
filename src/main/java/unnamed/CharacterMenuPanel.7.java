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
package unnamed;

// Menu screen: master/disciple and lover pages, side menus and option dialogs.
public final class CharacterMenuPanel extends BaseScreen {

    /**
     * Written as the second short of every packet built by newPlayerInfoPacket; starts at -1.
     */
    private static short pendingSelect = (short)-1;
    int baseIndex;
    int gridRow;
    int cellTotal;
    byte[] dataBuffer;
    ItemList attributeTable;
    short buttonCode;
    ItemList itemList;
    int buttonArg;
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
    private ItemInfo cellItems;
    private byte craftState;
    private int itemCategory;
    public Guild imageBank;
    int pendingIndex2;
    int selectedCol;
    int selectedRow;
    // Two-character relation labels, one per bit of the relation flags.
    private String glyphTable = "\u5b66\u5f92\u5e08\u5085\u59bb\u5b50\u4e08\u592b\u5144\u5f1f\u597d\u53cb";
    /**
     * In-memory copy of the int stored at offset 708, reloaded from storage by setFlagBit before
     * each change.
     */
    public int flags2 = 0;
    public short[] slotCounts = new short[11];
    byte flags3;
    private String lastText;
    /**
     * Set when a menu action leaves for another scene; drawTreePanel clears it and goes to scene
     * 77 on Back instead of hiding.
     */
    boolean confirmPending;
    /**
     * Option confirmed in the latest choice dialog frame, or -999 when none was, which makes the
     * callers' switch on it do nothing.
     */
    public int cursor;
    /**
     * Side-menu labels, four characters per entry, so ten entries need at least 40 characters.
     */
    private String nameTable;
    private String pendingOptions;
    boolean inBag;
    /**
     * Index of the highlighted row in attributeTable, drawn in its own colour and passed to
     * drawPlayerEntry by the master table.
     */
    int itemCount;
    /**
     * Index of the first row shown in the ten-row table window.
     */
    private int listStart;
    private int activeItem;
    private short optionCount;
    /**
     * itemFilter and itemCategory keep the query and the mask of the last packet built by
     * newQueryPacket.
     */
    private String itemFilter;
    private int equipValue;
    public byte actionState;
    int apprenticeCount;
    private String[] buttonLabels;
    private int[] buttonIds2;

    /**
     * Draws up to ten rows of attributeTable starting at listStart, 24 pixels apart from y 52,
     * each tagged with touch code 34832 plus its visible slot, and handles selection, paging and
     * confirm for the frame. The highlighted row gets its own colour; otherwise column 8 above
     * zero picks one colour and zero or below another. For an empty table only a message is drawn,
     * and the scroll bar and detail frame are skipped.
     */
    private void drawMasterTable(Graphics g) {
        manager.drawFrame(g, 0, 0, 320, 480);
        g.setColor(8469776);
        manager.drawBackground(g, 0, 480);
        GameHost.drawShadowText(g, "\u5e08\u5f92\u5173\u7cfb\u8868", 20, 0, 16751929, 0, 20);
        g.setColor(8469776);
        
        int btnY = 28+24;
        int arrCount = attributeTable.rowCount;
        
        if (arrCount == 0) {
            g.drawString("\u8fd8\u6ca1\u6709\u5e08\u5085\u6216\u5b66\u5f92", 10, btnY, 20);
        } else {
            for (int j = listStart, j1 = 0; j < arrCount && j1 < 10; j++, j1++, btnY += 24) {
                addButton(34832+j1, 0, btnY, 290, 24);
                
                // Column 8 drives both the row colour here and whether the send button is drawn
                // below; column 9 holds the relation bits.
                boolean flag1 = attributeTable.getShort((short)8, j) > 0;
                byte b = attributeTable.getByte((byte)9, j);
                if (j == itemCount) {
                    g.setColor(16777215);
                } else if (flag1) {
                    g.setColor(8469776);
                } else {
                    g.setColor(8947848);
                }
                
                // Append one label per relation bit; bit 0 only shows once the level reaches 45.
                String s = "";
                for(int k = 0; k < 31; k++){
                    if((1 << k & b) != 0){
                        if(k == 0) {
                            if(attributeTable.getByte((byte)7, j) >= 45){
                                s = s+"(\u51fa\u5e08)";
                            }
                        } else {
                            // Bit k selects characters 2k and 2k+1, so bit 2 appends characters 4
                            // and 5 of glyphTable.
                            s = s+"("+ glyphTable.substring(k*2, k*2+2)+")";
                        }
                    }
                }
                g.drawString(attributeTable.getString(1, j) + s, 10, btnY, 20);
            }
            manager.drawScrollBar(g, listStart, arrCount, 314, 44, 4, 240);
            // The 80-pixel detail frame ends at y 432, just above the arrow row near the bottom.
            int i2 = 432-80;
            manager.drawFrame(g, 0, i2, 320, 80);
            g.setColor(8469776);
            drawPlayerEntry(g, 0, i2, itemCount);
        }
        
        if( arrCount != 0 && (itemCount < attributeTable.rowCount ? attributeTable.getShort((short)8, itemCount) > 0 : true)){
            GameHost.drawSendButtons("\u83dc\u5355", 16751929, 0);
        }
                
        manager.drawArrow(g, 91, 480-12, 10, 4);
        manager.drawArrow(g, 229, 480-12, 10, 6);
        // Touch areas over the two arrows reuse codes 11 and 13, so tapping an arrow pages exactly
        // like the page keys handled below.
        addButton(11, 69, 452, 32, 32);
        addButton(13, 219, 452, 32, 32);
        
        GameHost.drawSendButtons("\u83dc\u5355", 16751929, 0);
        GameHost.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
        
        // A tap on the selected row acts like the confirm key.
        int i = InputState.pressedKey;
        if (i < 34832+arrCount && i >= 34832) {
            // The code minus 34832 is the visible slot; adding listStart gives the table row, e.g.
            // slot 3 with listStart 10 selects row 13.
            i = i-34832;
            if ((i+listStart) == itemCount) {
                InputState.pressedKey = 5;
            } else {
                i += listStart;
                itemCount = i;
            }
        }
        switch (InputState.pressedKey) {
            default: break;
            
            case 4:
                requestHide();
            break;
            
            // Confirm, whether from key 5, 12, 23 or from a repeated tap rewritten to 5 above,
            // opens menu 70.
            case 5:
            case 12:
            case 23:
                manager.menus.open(70);
            break;
                        
            case 9:
            case 19:
                // Moving up does not wrap; if the selection passes above the window, the window
                // now starts at it.
                itemCount = InputState.prevIndex(itemCount, arrCount, false);
                if(itemCount < listStart) listStart = itemCount;
            break;
            
            case 11:
            case 21:
                // Paging back moves both the window and the selection by ten, or to row 0 when
                // fewer than ten rows lie above; at row 0 nothing changes. E.g. listStart 5
                // becomes 0.
                if((listStart-10)>=0) {
                    listStart -= 10;
                    itemCount = listStart;
                } else if(listStart>0) {
                    listStart = 0;
                    itemCount = (short)listStart;
                }
            break;
            
            case 13:
            case 22:
                // Paging forward only happens when a row exists ten further on, so with 25 rows
                // listStart goes 0, 10, 20 and then stops.
                if((listStart+10)<arrCount) {
                    listStart += 10;
                    itemCount = listStart;
                }
            break;
            
            case 15:
            case 20:
                itemCount = InputState.nextIndex(itemCount, arrCount, false);
                // Moving down past the tenth visible row shifts the window by one so the selection
                // stays in view.
                if(itemCount>=(listStart+10)) {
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
    private void drawLoverPage(Graphics g) {
        manager.drawFrame(g, 0, 0, 320, 480);
        g.setColor(8469776);
        manager.drawBackground(g, 0, 480);
        g.setColor(8469776);
        
        int btnY = 28+24;
        int arrCount = attributeTable.rowCount;
        
        if (arrCount == 0) {
            g.drawString("\u60f3\u8981\u7ed3\u5a5a\uff0c\u8bf7\u7ec4\u961f\u5230", 10, btnY, 20);
            btnY = btnY+48;
            g.drawString("\u6559\u5802\u7533\u8bf7", 10, btnY, 20);
        } else {
            GameHost.drawShadowText(g, "\u7231\u4eba\u4fe1\u606f", 20, 0, 16751929, 0, 20);
            for (int i2 = listStart, j1 = 0; i2 < arrCount && j1 < 10; i2++, j1++, btnY += 24) {
                boolean flag1 = attributeTable.getShort((short) 8, i2) > 0;
                byte b = attributeTable.getByte((byte) 9, i2);

                if (i2 == itemCount) {
                    g.setColor(16777215);
                } else if (flag1) {
                    g.setColor(8469776);
                } else {
                    g.setColor(8947848);
                }

                String s = "";
                for(int k = 0; k < 31; k++){
                    if((1 << k & b) != 0){
                        // Every set bit appends its label here, bit 0 included, unlike the master
                        // table.
                        s = s+"("+ glyphTable.substring(k*2, k*2+2)+")";
                    }
                }
                g.drawString(attributeTable.getString(1, i2) + s, 10, btnY, 20);
            }
            // This detail frame is 92 high and again ends at y 432.
            int i2 = 432-92;
            manager.drawFrame(g, 0, i2, 320, 92);
            g.setColor(8469776);
            drawPlayerEntry(g, 0, i2, 0);
        }
        
        boolean flag1 = true;
        if(arrCount != 0){
            // When itemCount is past the last row the test falls back to true, so the button is
            // drawn.
            if(itemCount < attributeTable.rowCount ? attributeTable.getShort((short)8, itemCount) > 0 : flag1){
                GameHost.drawSendButtons("\u592b\u59bb\u76f8\u4f1a", 16751929, 0);
            }
        }else{
            GameHost.drawSendButtons("\u4f20\u9001\u6559\u5802", 16751929, 0);
        }
        GameHost.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
        
        switch (InputState.pressedKey) {
            default: break;
            case 4:
                requestHide();
                break;
            case 5:
            case 12:
            case 23:
                // Confirm only shows message 446; the travel itself happens on the later 197054
                // event.
                manager.ServerSender.showMessage(446, null, 1, 1);
            break;
            // 197054 equals 196608 plus 446, the message id shown on confirm; the travel target is
            // 4 when there are rows and 7 otherwise.
            case 197054:
              if(arrCount != 0) {
                manager.world.travelTo(4, 0);
              } else {
                manager.world.travelTo(7, 0);
              }
            break;
        }
    }

        /**
         * Builds packet type 16696 carrying the constant 320 and then pendingSelect as two shorts;
         * drawTeacherList and handleMainMenu2 send it under request code 399.
         */
        public static Packet newPlayerInfoPacket() {
          Packet packet;
          packet = new Packet(16696);
          packet.writeShort(320);
          packet.writeShort(pendingSelect);
          return packet;
        }

        /**
         * Paints headerForm and the treeForm list beneath it, so initTreeNodes must have built
         * both forms first. The tree is placed on every frame from header item 1: it takes that
         * item's left edge, and its y is the item's bottom plus the header's y and offsetY, so it
         * follows the header when the header moves or scrolls. When the tree reports state 3 with
         * a node selected, header item 3 shows that node's name from manager.names.
         */
        private void drawTreePanel(Graphics g){
          manager.headerForm.paint(g, 268435455, 268435455);
          manager.treeForm.setLeft(manager.headerForm.getItem(1).left);
          manager.treeForm.y = (manager.headerForm.getItem(1).bottom + manager.headerForm.y) + manager.headerForm.offsetY;
          manager.treeForm.paint(g, InputState.pressedKey, InputState.actionKey);
          manager.treeForm.setColumns(2, 3);
          switch(manager.treeForm.state){
            case 3:
              if(manager.treeForm.selectedNode != null)
                manager.headerForm.getItem(3).setText(manager.names.get(manager.treeForm.selectedNode.getEntry().id));
              break;
          }
          switch (InputState.pressedKey) {
            case 4:
              // Back returns to scene 77 when an earlier menu action set confirmPending, clearing
              // the flag so that a second Back hides the screen.
              if(confirmPending){
                confirmPending = false;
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
        private void handleMainMenu2(Graphics g){
          if(isCurrent() || manager.ServerSender.isShowing()){
            listSelection = drawChoiceList(g, lastText, listSelection);
          }else{
            cursor = -999;
          }
          switch (InputState.pressedKey) {
            case 4:
              requestHide();
              break;
          }
          switch (cursor) {
            case 0:
              manager.menus.open(39);
              confirmPending = true;
              break;
            case 1:
              manager.send(PacketFactory.infoRequest(), 55, -1);
              break;
            case 2:
              manager.send(newPlayerInfoPacket(), 399, -1);
              break;
            case 3:
              // Option 3 needs at least one team member; otherwise message 324 is shown instead.
              if(manager.team.memberCount > 0){
                setPendingScene(20);
                confirmPending = true;
              }else{
                manager.ServerSender.showMessage(324, null, 1, 0);
              }
              break;
            case 4:
              manager.menus.open(66);
              confirmPending = true;
              break;
            case 5:
              manager.send(PacketFactory.pageRequest(0), 96, -1);
              break;
            case 6:
              manager.send(makeDropRequest(32), 218, 0);
              break;
            case 7:
              manager.send(RequestBuilder.create(), 19, -1);
              break;
            case 8:
              manager.world.startTravel();
              break;
            case 9:
              manager.menus.open(31);
              confirmPending = true;
              break;
            case 10:
              manager.sendWithCallback(createSkillPacket(), 389, this, 75, 0);
              break;
            case 11:
              manager.menus.open(63);
              confirmPending = true;
              break;
          }
          // Replies from the server: 0 in dialogResult means success.
          switch (InputState.pressedKey) {
            // Each reply value is 327680 plus a request code sent in this file, e.g. 327735 is
            // 327680 + 55 for infoRequest and 328079 is 327680 + 399 for newPlayerInfoPacket.
            case 327699:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  setPendingScene(21);
                  confirmPending = true;
                  break;
              }
              break;
            case 327716:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  // Only buttonCode 13 acts on this reply; it keeps GameHost.headerFieldB in
                  // buttonArg before switching to scene 74.
                  switch (buttonCode) {
                    case 13:
                      buttonArg = GameHost.headerFieldB;
                      setPendingScene(74);
                      confirmPending = true;
                      break;
                  }
                  break;
              }
              break;
            case 327735:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  setPendingScene(26);
                  confirmPending = true;
                  break;
              }
              break;
            case 327776:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  setPendingScene(28);
                  confirmPending = true;
                  break;
              }
              break;
            case 327780:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  // Unlike the other successful replies here, this one leaves confirmPending
                  // unchanged.
                  setPendingScene(37);
                  break;
              }
              break;
            // This reply switches scene without checking dialogResult.
            case 327898:
              setPendingScene(49);
              confirmPending = true;
              break;
            case 328079:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  setPendingScene(83);
                  confirmPending = true;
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
        private void drawTeacherList(Graphics g){
          int j;
          int k;
          int i = 480 - 264;
          manager.drawFrame(g, 0, i, 100, 264);
          addButton(4, 0, 0, 320, 480);
          // The first label sits 12 pixels below the frame top, and each next one 24 pixels lower.
          i += 12;
          for (int i1 = 0; i1 < 10; i1++) {
            if (i1 == menuState) {
              String s = nameTable.substring(i1 * 4, i1 * 4 + 4);
              GameHost.drawShadowText(g, s, 0 + (100 >> 1), i, 1828863, 3541767, 17);
            } else {
              String s = nameTable.substring(i1 * 4, i1 * 4 + 4);
              GameHost.drawShadowText(g, s, 0 + (100 >> 1), i, 16767668, 2958362, 17);
            }
            addButton(34832 + i1, 0, i, 100, 24);
            i += 24;
          }

          // A tap on the selected entry acts like the confirm key.
          k = InputState.pressedKey;
          if(k < 34832 + 10 && k >= 34832){
            j = k - 34832;
            if(j==menuState){
              InputState.pressedKey = 5;
            }else{
              menuState = j;
            }
          }
          switch (InputState.pressedKey) {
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
                  manager.send(PacketFactory.relationRequest((byte)4, manager.world.hero.isActive()), 406, -1);
                  break;
                case 1:
                  manager.send(PacketFactory.relationRequest((byte)2, manager.world.hero.isActive()), 409, -1);
                  break;
                case 2:
                  manager.menus.open(66);
                  break;
                case 3:
                  manager.sendWithCallback(PacketFactory.pageRequest(0), 96, this, 28, 0);
                  break;
                case 4:
                  manager.send(PacketFactory.infoRequest(), 55, -1);
                  break;
                case 5:
                  manager.sendWithCallback(PacketFactory.filterRequest(127), 21, this, 22, -1);
                  break;
                case 6:
                  manager.sendWithCallback(newPlayerInfoPacket(), 399, this, 83, 0);
                  break;
                case 7:
                  manager.sendWithCallback(createSkillPacket(), 389, this, 75, 0);
                  break;
                case 8:
                  manager.menus.open(31);
                  break;
                case 9:
                  manager.menus.open(63);
                  break;
              }
              break;
            case 9:
            case 19:
              menuState = InputState.prevIndex(menuState, 10, true);
              break;

            case 15:
            case 20:
              menuState = InputState.nextIndex(menuState, 10, true);
              break;
          }
          switch (InputState.pressedKey) {
            case 327735:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  setPendingScene(26);
                  break;
              }
              break;
            case 328086:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
                  break;
                case 0:
                  // The follow-up scene depends on the hero's isActive state at reply time: 93 if
                  // active, 86 if not.
                  if(manager.world.hero.isActive()) {
                    setPendingScene(93);
                  } else {
                    setPendingScene(86);
                  }
                  break;
              }
              break;
            case 328089:
              switch (manager.dialogResult) {
                default:
                  manager.ServerSender.close();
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
        private void handleTitleChoice(Graphics g){
          listSelection = drawChoiceList(g, pendingOptions, listSelection);
          switch (InputState.pressedKey) {
            case 4:
              requestHide();
              break;

            default:
              break;
          }
          // Each option sends its own value; activeItem keeps the chosen option.
          switch (cursor) {
            case 0:
              activeItem = 0;
              buttonArg = 1;
              manager.send(PacketFactory.selectRequest(1), 36, -1);
            break;

            case 1:
              activeItem = 1;
              buttonArg = 0;
              manager.send(PacketFactory.selectRequest(0), 36, -1);
            break;

            case 2:
              activeItem = 2;
              buttonArg = 2;
              manager.send(PacketFactory.selectRequest(2), 36, -1);
            break;

            case 3:
              activeItem = 3;
              buttonArg = 109;
              manager.send(PacketFactory.selectRequest(109), 36, -1);
            break;

            case 4:
              activeItem = 4;
              buttonArg = 3;
              manager.send(PacketFactory.selectRequest(3), 36, -1);
            break;

            case 5:
              activeItem = 5;
              buttonArg = 514;
              manager.send(PacketFactory.selectRequest(514), 36, -1);
            break;

            case 6:
              activeItem = 6;
              buttonArg = 4;
              manager.send(PacketFactory.selectRequest(4), 36, -1);
            break;

            case 7:
              activeItem = 7;
              buttonArg = 516;
              manager.send(PacketFactory.selectRequest(516), 36, -1);
            break;
          }

          switch (InputState.pressedKey) {
              case 327716:
            switch (manager.dialogResult) {
              default:
                manager.ServerSender.close();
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
         * campFlag, taken as 1 or 0, equals world.defenderCamp: one label when they match, the
         * other when they don't.
         */
        public void setupGuardMenu(){
          clearMenu();
          buttonIds2[0] = -1;
          buttonIds2[1] = -1;
          if((manager.world.hero.campFlag() ? 1 : 0)==manager.world.defenderCamp) {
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
          if((manager.world.hero.campFlag() ? 1 : 0)==manager.world.defenderCamp) {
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
         * sets flow state 2. The reply 327694, which is 327680 + 14, either finishes loading and
         * sets flow state 6 or, on a non-zero result, stops at -1 with message 16.
         */
        public void updateLoadingState(){
          if(loadStep==0){
            manager.send(Clock.loadRequest(), 14, -2);
            loadStep = 1;
          }else{
            if(loadStep==1){
              if(manager.network.download!=null){
                // Download state 3 shows a parsing message instead of a progress stage.
                if(manager.network.download.state==3) {
                  manager.ServerSender.showStatus(0, "\u89e3\u6790\u6570\u636e\u4e2d...");
                }else{
                  int z = manager.network.download.total;
                  // total must be positive before dividing; until then no status is shown.
                  if(z>0){
                    int y = manager.network.download.received;
                    // Progress picks one of the two-character stage names.
                    int idx = (y*5)/z;
                    // idx runs 0 to 5 while received stays within total: 300 of 1000 gives 1500 /
                    // 1000 = 1, so characters 2 and 3; completion gives 5, so characters 10 and 11
                    // of the 16.
                    manager.ServerSender.showStatus(0, "\u4e0b\u8f7d"+ "\u654c\u4eba\u88c5\u5907\u7269\u54c1\u5730\u56fe\u6280\u80fd\u5176\u4ed6\u5176\u4ed6\u5176\u4ed6".substring(idx*2, idx*2+2)+"\u6570\u636e\u4e2d");
                  }
                }
              }
            }
          }
          switch(InputState.pressedKey){
            case 196624:
              loadStep = 0;
              break;
            case 262160:
              manager.flow.setState(2);
              break;
            case 327694:
              if(manager.dialogResult==0){
                manager.finishLoading();
                manager.flow.setState(6);
              }else{
                loadStep = -1;
                manager.ServerSender.showMessage(16, null, 1, 1);
              }
              break;
          }
        }

        /**
         * Shorthand for drawChoiceDialog with no tips text, so the title shows sprite 118.
         */
        public int drawChoiceList(Graphics graphics, String text, int preSelected) {
          return drawChoiceDialog(graphics, text, preSelected, "", false);
        }
        
        /**
         * Draws a centred 288 by 176 dialog, with h = 4*34 + 40, lays the options out three per
         * row, and returns the option to highlight next frame. Key 5 or 23 confirms preSelected;
         * keys 7 to 18 jump through mapTypeIndex and confirm at once; keys 19 to 22 move by row or
         * column inside the grid. The confirmed option is left in cursor, otherwise -999.
         */
        public int drawChoiceDialog(Graphics graphics, String text, int preSelected, String tips, boolean mutitle) {
          // Options are '|'-separated and laid out three per row.
          cursor = -999;
          int totalNum = ScrollView.countChar(text, '|') + 1;
          // Rows round up: 8 options give 8/3 = 2 plus 1 for the remainder, so 3 rows.
          int totalRow = (totalNum / 3) + (((totalNum % 3) > 0) ? 1 : 0);
          int h = 4*34 + 20 + 20;
          // With h 176 the frame starts at y 152 and x 16; after the 20-pixel title and a 10-pixel
          // gap the rows start at 182, the same value used for y below.
          int btnY = (480 - h) >> 1;
          int btnX = (320 - 288) >> 1;
          manager.drawFrame(graphics, btnX, btnY, 288, h);
          manager.drawTitleBar(graphics, btnX, btnY, 288, 20);
          if(mutitle) {
            btnX = btnX + 15;
            GameHost.drawShadowText(graphics, tips, btnX, btnY, 16776960, 0, 20);
          }else{
            graphics.drawSprite(imageBank.getImage(118), btnX+6, btnY+15, 36);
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
                manager.drawButton(graphics, x - 40, y, 80, 13997886, 16777215, 6960660);
              } else {
                manager.drawButton(graphics, x - 40, y, 80, 6960660,
                                16777215 - 2242937, 6960660);
              }
              // Buttons are drawn for every cell of the last row, but labels and touch areas only
              // for cells below totalNum.
              if (option < totalNum) {
                // The touch area starts 4 pixels right of the button and is 102 wide and 34 high.
                TouchLayer.addButton(34832 + option, (x - 40) + 4, y,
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
                  GameHost.drawShadowText(graphics,
                    ScrollView.token(text, '|', option) + "", x, y, bH, tH, 17);
                } else {
                  graphics.setColor(tH);
                  graphics.drawString(ScrollView.token(text, '|', option)+"", x, y + 1, 17);
                  graphics.setColor(bH);
                  graphics.drawString(ScrollView.token(text, '|', option)+"", x, y, 17);
                }
              }
            }
          }
          cursor = -999;
          graphics.drawSprite(manager.sprites.getSprite(7), 0, 480, 36);
          graphics.drawSprite(manager.sprites.getSprite(3), 320, 480, 40);
                        
          GameHost.drawBottomBar(440, true);
          // Grid position of preSelected: option 7 is column 1, row 2.
          int navColIndex = preSelected % 3;
          int navRowIndex = (preSelected - navColIndex) / 3;
          switch (InputState.pressedKey) {
            case 5:
            case 23:
              cursor = preSelected;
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
              preSelected = mapTypeIndex(InputState.pressedKey);
              cursor = preSelected;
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
          int key = InputState.pressedKey;
          if (key < 34832 + totalNum && key >= 34832) {
            int j = key - 34832;
            // The comparison is with the listSelection field, which the callers overwrite with
            // this method's return value each frame.
            if (j == listSelection) {
              cursor = j;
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
        public Packet newQueryPacket(int requestType, int infoMask, String query) {
          Packet packet = new Packet(16802);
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
            PacketFactory.mirrorSlots[scene] = mask;
          } else {
            PacketFactory.slots[scene] = mask;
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
          manager.treeForm = new FormPanel(this, manager);
          manager.treeForm.load(manager.resources, 21);
          manager.treeForm.focus = 0;
          
          manager.headerForm = new FormPanel(this, manager);
          manager.headerForm.load(manager.resources, 22);
          manager.headerForm.getItem(1).setText("\u5f53\u524d\u8282\u70b9:"+ScrollView.token(label, '|', selectedIndex));
          
          FormItem gc = manager.treeForm.getRow(0);
          gc.setRowCount(itemList.rowCount);
          // Rows are walked as a linked list through next, so setRowCount must run before the loop
          // creates enough of them.
          for (int i = 0; i < itemList.rowCount; i++) {
            gc.cell(0).setValue(ScrollView.token(label, '|', i));
            long sLong = itemList.getLong(0L, i);
            gc.cell(1).setValue(ItemInfo.decodeField(sLong, 1)+"铜");
            gc = gc.next;
          }
          
          manager.treeForm.layout();
        }
        
        /**
         * Reloads the persisted int at offset 708, sets or clears one bit, writes it back and
         * saves. Clearing first ORs the bit in and then subtracts it, so the bit ends clear
         * whatever it was before: 5 with bit 2 gives 5 | 4 = 5, then 5 - 4 = 1.
         */
        public void setFlagBit(int bit, boolean clear) {
          flags2 = InputState.readIntBytes(708, 0);
          flags2 |= 1 << bit;
          if (clear) {
            flags2 -= 1 << bit;
          }
          InputState.writeIntBytes(flags2, 708, 0);
          InputState.saveData();
        }

        /**
         * Resets the grid cursor and counters, then builds cellItems from the attributes of
         * myItems' table entry. That entry's attributes occupy itemSizes[tableIndex] places
         * starting at itemOffsets[tableIndex], and only those whose attrA is 76 are used. Each
         * matching attrS value becomes an ItemIcons placed in slots at that attribute's position
         * within the entry.
         */
        public void initCells(ItemIcons myItems) {
          selectedRow = 0;
          selectedCol = 0;
          baseIndex = 0;
          apprenticeCount = 0;
          byte cellLogical = ItemInfo.itemSizes[myItems.tableIndex];
          short cellOffset = ItemInfo.itemOffsets[myItems.tableIndex];
          // Count the attributes of type 76 first, then fill the cells with them.
          int neededSize = 0;
          for (int i = 0; i < cellLogical; i++) {
            if (ItemInfo.attrA[cellOffset+i] != 76) {
              continue;
            }
            neededSize++;
          }

          cellItems = new ItemInfo(neededSize, false);
          for (int i = 0; i < cellLogical; i++) {
            if (ItemInfo.attrA[cellOffset + i] != 76) {
              continue;
            }
            short cellValue = ItemInfo.attrS[cellOffset + i];
            cellItems.slots[i] = new ItemIcons(cellValue, 1);
          }
        }

}
