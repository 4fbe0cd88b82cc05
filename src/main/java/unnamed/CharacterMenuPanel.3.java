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
package unnamed;

public final class CharacterMenuPanel extends Scene {

    /**
     * Row of the highlighted cell: 0 to 3 in the trade grid, or a visible bag row in the offer
     * panel.
     */
    int selectedRow;

    /**
     * Column of the highlighted cell. In the trade grid it runs from 0 to 7, and 4 to 7 address
     * the right-hand grid, so one row and column pair covers both sides.
     */
    int selectedCol;

    /**
     * Holds one flag byte per bag slot, toggled from the offer panel and sent whole with
     * createOfferRequest.
     */
    byte[] dataBuffer;

    RecordTable attributeTable;

    /**
     * Chooses the next state in handleMainMenu when reply 327716 arrives.
     */
    short buttonCode;

    /**
     * Rows read by the build and transfer menus: column 0 holds a long whose fields are unpacked
     * with Inventory.decodeField, and column 2 holds a short code.
     */
    RecordTable itemList;

    /**
     * Passed unchanged to the service, heal and site requests.
     */
    int buttonArg;

    StringUtil itemInfo;

    private int listSelection;

    private byte craftState;

    /**
     * Source of the cursor, icon and portrait frame sprites.
     */
    public BinArchive imageBank;

    int pendingIndex2;

    int menuIndex;

    private String lastText;

    public short attrIndex;

    public short detailLevel;

    int itemCount;

    int activeIndex;

    public int blinkTick;

    int scrollRow;

    int filterIndex;

    /**
     * Bag index of the first visible slot; the highlighted slot is baseIndex2 + selectedRow * 8 +
     * selectedCol.
     */
    int baseIndex2;

    /**
     * Focused row of the offer panel: 0 is the bag grid, 1 the money input row and 2 the start
     * row. The cursor sprite is drawn only for 1 and 2.
     */
    private int actionIndex;

    /**
     * Highlighted option, used as an index into buttonLabels and buttonIds2.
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

    private int chosenValue;

    /**
     * Race value stored by the race and rebirth handlers; drawOptionList also reads it to pick
     * face frames.
     */
    private int choice;

    private int chosenClass;

    private int equipValue;

    /**
     * Option texts. An empty string hides the entry, and moving the highlight skips it.
     */
    private String[] buttonLabels;

    /**
     * Option ids. The values 0, 1 and 2 pick an icon in the list, and the race and rebirth
     * handlers subtract 100 from an id to get the chosen value.
     */
    private int[] buttonIds2;

    RecordTable guildPanel;

    RecordTable contentBox;

    /**
     * Draws the player's offer on the left and the other side's offer on the right, then handles
     * taps, cursor moves and the trade replies. The other side's items appear only once
     * otherTradeState reaches 2.
     */
    private void drawTradePanel2(Renderer renderer) {
        int leftX = 10;

        int leftY = 42;

        int leftWidth = 152;

        int leftHeight = 171;

        int rightX = 170;

        int rightY = 42;

        int rightWidth = 152;

        int rightHeight = 171;

        manager.drawPanelBackground(renderer, 0, 320);
        GameMain.drawShadowText(renderer, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);

        manager.drawBox(renderer, leftX, leftY, leftWidth, leftHeight, 16502951, 6965302);
        manager.drawBox(renderer, rightX, rightY, rightWidth, rightHeight, 16502951, 6965302);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                int x = j * 36 + leftX + 4;
                int y = i * 36 + leftY + 17;

                manager.drawSlot(renderer, x, y);

                // Touch ids interleave the two grids row by row: left cell (i, j) gets 24592 + i *
                // 8 + j, so row 1, column 2 is 24602, and the right grid takes the next four ids
                // in each row.
                int uiIndex = 24592 + i * 4 * 2 + j;
                addTouchArea(uiIndex, x, y, 32, 32);

                int itemIndex = i * 4 + j;
                // Slots past ownOffer.count, and every slot while ownOffer is null, stay empty.
                if ((manager.player.ownOffer != null) && (itemIndex < manager.player.ownOffer.count)) {
                    if (!manager.player.ownOffer.items[itemIndex].isEmpty()) {
                        manager.drawItem(renderer, x + 7, y + 7, manager.player.ownOffer.items[itemIndex]);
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
                addTouchArea(uiIndex, x, y, 32, 32);

                manager.drawSlot(renderer, x, y);

                int itemIndex = i * 4 + j;
                // The other side's items stay hidden until its state is at least 2, even if
                // otherOffer is already filled.
                if ((manager.player.otherTradeState >= 2) && (manager.player.otherOffer != null) && (itemIndex < manager.player.otherOffer.count)) {
                    if (!manager.player.otherOffer.items[itemIndex].isEmpty()) {
                        manager.drawItem(renderer, x + 7, y + 7, manager.player.otherOffer.items[itemIndex]);
                    }
                }
            }
        }

        // Maps the combined column onto one grid. With selectedCol 5 and selectedRow 2, x is 170 +
        // 4 + 1 * 36 = 210 and y is 42 + 17 + 72 = 131. The outline is drawn 2 pixels up and to
        // the left of that point.
        int selectedX;
        if (selectedCol >= 4) {
            selectedX = rightX;
        } else {
            selectedX = leftX;
        }
        selectedX += 4;
        selectedX += (selectedCol >= 4 ? selectedCol - 4 : selectedCol) * 36;
        int selectedY = leftY + 17 + selectedRow * 36;

        manager.drawOutline(renderer, selectedX - 2, selectedY - 2, 30, 30, 16777215);

        // Gold and silver for each side go on separate lines below the grids, at y 223 and 247;
        // the state labels go at 271.
        int noteY = leftY + leftHeight + 10;
        manager.drawMoney(manager.player.ownGold, 0, leftX, noteY, 1, true);
        manager.drawMoney(manager.player.otherGold, 0, rightX, noteY, 1, true);

        int goldY = noteY + 24;
        manager.drawMoney(0, manager.player.ownSilver, leftX, goldY, 0, true);
        manager.drawMoney(0, manager.player.otherSilver, rightX, goldY, 0, true);

        int infoY = goldY + 24;
        // A tapped cell becomes the selected one
        int slot = InputState.pressedKey;
        // Ids from 24592 to 24791 are accepted. For example, 24602 gives slot 10, which means
        // column 10 % 8 = 2 and row (10 - 2) / 8 = 1.
        if ((slot < 24792) && (slot >= 24592)) {
            slot -= 24592;
            if (slot != (selectedRow * 4 * 2 + selectedCol)) {
                selectedCol = slot % (4 * 2);
                selectedRow = (slot - selectedCol) / (4 * 2);
            }
        }

        String infoText = "";
        // Own states 0 to 2 share one label and state 6 has another. Any other state leaves
        // infoText empty, so no label is drawn.
        switch (manager.player.ownTradeState) {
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
            GameMain.drawShadowText(renderer, infoText, leftX, infoY, 15893260, 1782066, 20);
        }

        infoText = "";
        // The other side has its own label for states 0 and 1, before its offer is shown.
        switch (manager.player.otherTradeState) {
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
            GameMain.drawShadowText(renderer, infoText, rightX, infoY, 15893260, 1782066, 20);
        }

        GameMain.drawSendButtons("\u786e\u8ba4", 16751929, 0);
        GameMain.drawCancelButtons("\u9000\u51fa", 16751929, 0);
        GameMain.drawConfirmButtons("\u67e5\u770b", 16751929, 0);

        // Once both sides reach state 6, the panel closes and show 281 opens, and no key is read
        // in this call.
        if ((manager.player.ownTradeState == 6) && (manager.player.otherTradeState == 6)) {
            close();
            manager.serverSender.show(281, null, 1, 1);
        } else {
            int keyCode = InputState.pressedKey;
            // Key 4 opens show 278, and its answer 196886 sends trade request 4 as id 279. Keys 5
            // and 12 send request 6 as id 282. The directional keys move within 4 rows and 8
            // combined columns.
            switch (keyCode) {
                case 4:
                    manager.serverSender.show(278, null, 1, 1);
                    break;
                case 5:;
                case 12:
                    manager.sendRequest(manager.player.createTradeRequest((byte) 6), 282, -1);
                    break;
                case 19:;
                case 9:
                    selectedRow = InputState.previousIndex(selectedRow, 4, false);
                    break;
                case 21:;
                case 11:
                    selectedCol = InputState.previousIndex(selectedCol, 4 * 2, false);
                    break;
                case 22:;
                case 13:
                    selectedCol = InputState.nextIndex(selectedCol, 4 * 2, false);
                    break;
                case 20:;
                case 15:
                    selectedRow = InputState.nextIndex(selectedRow, 4, false);
                    break;
                case 23:
                    manager.screens.open(84);
                    break;
                case 196886:
                    manager.sendRequest(manager.player.createTradeRequest((byte) 4), 279, -1);
                    break;
                case 327959:
                    // For reply 279, codes 0, 20, 22 and 28 all close the panel; any other code
                    // shows the error.
                    switch (manager.responseCode) {
                        case 0:
                        case 20:
                        case 22:
                        case 28:
                            close();
                            break;
                        default:
                            manager.serverSender.showError();
                            break;
                    }
                    break;
                case 327962:
                    // The own state becomes 6 only after reply 282 succeeds. If the other side is
                    // also at 6, the panel closes on a later call.
                    switch (manager.responseCode) {
                        case 0:
                            manager.player.ownTradeState = 6;
                            break;
                        default:
                            manager.serverSender.showError();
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
        manager.drawPanelBackground(renderer, 0, 320);
        drawInventory(renderer, manager.player.bag, false, 1);

        // Computed before input is read, so the tap test compares against the slot that was
        // highlighted when the call began.
        int currentIndex = baseIndex2 + selectedRow * 8 + selectedCol;

        GameMain.drawShadowText(renderer, "\u3010\u4ea4\u6613\u3011", 15, 0, 15893260, 1782066, 20);

        if (actionIndex != 0) {
            Bitmapper cursor = imageBank.getEntry(69);
            // actionIndex 1 puts the cursor at y 222 and actionIndex 2 at y 246, the centres of
            // the two rows.
            int cursorY = 210 + 12 + (actionIndex - 1) * 24;
            renderer.drawSprite(cursor, 4, cursorY, 6);
        }
        int inputY = 210;
        GameMain.drawShadowText(renderer, "\u8f93\u5165\u94b1\u6570", 30, inputY, 15893260, 1782066, 20);
        addTouchArea(34833, 0, inputY, 320, 24);

        // The amount is shown only once some gold or silver has been set.
        if ((manager.player.ownSilver != 0) || (manager.player.ownGold != 0)) {
            manager.drawMoney(manager.player.ownGold, manager.player.ownSilver, 110, 210, 2, true);
        }


        inputY += 24;
        GameMain.drawShadowText(renderer, "\u5f00\u59cb\u4ea4\u6613", 30, inputY, 15893260, 1782066, 20);
        addTouchArea(34834, 0, inputY, 320, 24);

        // Tapping the already selected entry acts like the select key
        int key = InputState.pressedKey;
        // Tap ids start at 24592 and cover bag.count slots. Any tap there moves focus back to the
        // grid by resetting actionIndex. With baseIndex2 0, key 24605 gives slot 13, which is
        // column 5, row 1.
        if ((key < (24592 + manager.player.bag.count)) && (key >= 24592)) {
            actionIndex = 0;
            key -= 24592;
            if ((baseIndex2 + key) == currentIndex) {
                InputState.pressedKey = 5;
            } else if (8 != 0) {
                selectedCol = key % 8;
                selectedRow = (key - selectedCol) / 8;
            }
        }

        // Ids 34832 to 34834 map to actionIndex 0 to 2, and a second tap on the current row
        // becomes key 5. This must run before the key switch below, so the rewritten key is
        // handled in the same call.
        if ((key < 34835) && (key >= 34832)) {
            key -= 34832;
            if (key == actionIndex) {
                InputState.pressedKey = 5;
            } else {
                actionIndex = key;
            }
        }

        GameMain.drawSendButtons("\u9009\u62e9", 16751929, 0);
        GameMain.drawCancelButtons("\u8fd4\u56de", 16751929, 0);
        GameMain.drawConfirmButtons("\u67e5\u770b", 16751929, 0);

        // Read again after the taps, so it reflects any selection they changed.
        int index = baseIndex2 + selectedRow * 8 + selectedCol;

        switch (InputState.pressedKey) {
            case 4:
                manager.serverSender.show(278, null, 1, 1);
                break;
            case 5:;
            case 12:
                switch (actionIndex) {
                    case 0:
                        if (!manager.player.bag.items[index].isEmpty()) {
                            manager.screens.open(33);
                            manager.screens.selectedSlot = index;
                        } else {
                            dataBuffer[index] ^= 1;
                        }
                        break;
                    case 1:
                        // The highlighted item is put in Piece.BLOCK before screen 32 opens.
                        Piece.BLOCK = manager.player.bag.items[index];
                        manager.screens.open(32);
                        break;
                    case 2:
                        // The offer carries the flag buffer plus the current own gold and silver;
                        // its reply arrives as 327956.
                        manager.sendRequest(manager.player.createOfferRequest(dataBuffer, manager.player.ownGold, manager.player.ownSilver), 276, -1);
                        break;
                    default:
                        break;
                }
                break;
            // Key 23 puts a non-empty highlighted item into Piece.RANDOM and opens screen 0x53; an
            // empty slot does nothing.
            case 23:
                if (!manager.player.bag.items[index].isEmpty()) {
                    Piece.RANDOM = manager.player.bag.items[index];
                    manager.screens.open(0x53);
                }
                break;
            case 196886:
                manager.sendRequest(manager.player.createTradeRequest((byte) 4), 279, -1);
                break;
            case 327956:
                // A successful offer moves the scene to state 54.
                switch (manager.responseCode) {
                    case 0:
                        changeState(54);
                        break;
                    default:
                        manager.serverSender.showError();
                        break;
                }
                break;
            case 327959:
                switch (manager.responseCode) {
                    case 0:
                    case 20:
                    case 22:
                    case 28:
                        close();
                        break;
                    default:
                        manager.serverSender.showError();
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

        manager.drawPanelBackground(renderer, listY - 12, listHeight + 12);

        // A negative portraitId means no portrait. listY is moved down to the panel's bottom edge
        // (429 in the example) to draw the frame and portrait, then moved back.
        if (manager.world.npc.portraitId >= 0) {
            listY += listHeight + 13;
            renderer.drawSprite(imageBank.getEntry(103), 320, listY, 40);

            Bitmapper portrait = manager.portraitCache.load(manager.world.npc.portraitId + 9000, manager.paletteArchive.getEntry(9));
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
            addTouchArea(34832 + i, 0, listY, 320, 24);

            if (i == buttonIndex) {
                // The cursor shifts 3 pixels right for 4 of every 8 frames.
                int blink = 0;
                if ((InputState.frameCount % 8) < 4) {
                    blink = 3;
                }
                renderer.drawSprite(imageBank.getEntry(131), blink, listY + 12, 6);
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
                switch (choice) {
                    case 0:
                        classIndex = 2;
                        break;
                    case 2:
                        classIndex = 0;
                        break;
                    default:
                        classIndex = choice - 1;
                        break;
                }

                int frameIndex = i + manager.world.hero.gender * 3 + classIndex * 6;
                renderer.setColor(0);
                renderer.fillRect(30, listY, 18, 18);
                renderer.clipRect(30, listY, 18, 18);
                renderer.drawSprite(manager.faceArchive.getEntry(80 + frameIndex), 39, listY + 9, 3);
                renderer.clipRect(0, 0, 320, 480);
            } else {
                renderer.drawString(buttonLabels[i], 30, listY, 20);

                Bitmapper icon;
                // Ids 0 to 2 pick an icon drawn to the left of the text; other ids draw none.
                switch (buttonIds2[i]) {
                    case 0:
                        icon = imageBank.getEntry(55);
                        renderer.drawSprite(icon, 15, listY, 20);
                        break;
                    case 1:
                        icon = imageBank.getEntry(59);
                        renderer.drawSprite(icon, 15, listY, 20);
                        break;
                    case 2:
                        icon = imageBank.getEntry(51);
                        renderer.drawSprite(icon, 15, listY, 20);
                        break;
                    default:
                        break;
                }
            }

            listY += itemHeight;
        }

        Bitmapper arrowDown = manager.iconArchive.getEntry(7);
        renderer.drawSprite(arrowDown, 4, 476, 36);
        Bitmapper arrowUp = manager.iconArchive.getEntry(4);
        renderer.drawSprite(arrowUp, 316, 476, 40);

        GameMain.drawBottomBar(460, true);

        switch (InputState.pressedKey) {
            // Key 4 leaves the list by resuming the world and closing the npc.
            case 4:
                manager.world.resume();
                manager.world.npc.close();
                break;
            case 19:;
            case 9: {
                // Empty labels are skipped while moving
                int index = buttonIndex;
                // At least one entry must be non-empty, or this search never ends.
                do {
                    index = InputState.previousIndex(index, optionCount, true);
                } while (buttonLabels[index] == "");
                buttonIndex = index;
                break;
            }
            case 20:;
            case 15: {
                int index = buttonIndex;
                do {
                    index = InputState.nextIndex(index, optionCount, true);
                } while (buttonLabels[index] == "");
                buttonIndex = index;
                break;
            }
        }

        int key = InputState.pressedKey;

        // A second tap on the highlighted entry becomes key 5. The calling handler switches on
        // pressedKey after this returns, so it treats the tap as select in the same call.
        if ((key < (34832 + optionCount)) && (key >= 34832)) {
            key -= 34832;
            if (key == buttonIndex) {
                InputState.pressedKey = 5;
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
        switch (InputState.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                manager.world.resume();
                manager.world.npc.selectOption(buttonIndex);
                break;
            // 197144 answers show 536, which is opened for buttonCode 32. It sends the menu
            // request as id 537, whose reply arrives as 328217.
            case 197144:
                manager.sendRequest(PacketFactory.createMenuRequest(), 537, -1);
                break;
            case 327716:
                switch (manager.responseCode) {
                    case 0:
                        // Codes 1, 15, 16 and 17 reset pendingIndex2 before switching state, and
                        // codes 27 to 31 first fill screens.pendingItems. Codes not listed leave
                        // the state as it is.
                        switch (buttonCode) {
                            case 0:
                                changeState(36);
                                break;
                            case 1:
                                pendingIndex2 = 0;
                                changeState(38);
                                break;
                            case 2:
                            case 3:
                                changeState(35);
                                break;
                            case 9:
                                changeState(51);
                                break;
                            case 11:
                                changeState(64);
                                break;
                            case 12:
                                changeState(72);
                                break;
                            case 14:
                                changeState(73);
                                break;
                            case 15:
                                pendingIndex2 = 0;
                                changeState(80);
                                break;
                            case 16:
                                pendingIndex2 = 0;
                                changeState(79);
                                break;
                            case 17:
                                pendingIndex2 = 0;
                                changeState(81);
                                break;
                            case 27:;
                            case 28:;
                            case 29:;
                            case 30:;
                            case 31:
                                manager.screens.pendingItems = buildItemList(false, 0);
                                changeState(110);
                                break;
                            case 32:
                                manager.serverSender.show(536, null, 1, 1);
                                break;
                        }
                        break;
                    default:
                        manager.serverSender.showError();
                        break;
                }
                break;

            case 328217:
                switch (manager.responseCode) {
                    case 0:
                        manager.serverSender.show(538, null, 1, 0);
                        break;
                    default:
                        manager.serverSender.showError();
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
        switch (InputState.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                // Entry 0 opens show 520 on map 306 and show 132 elsewhere; only 132 leads on to
                // the service request, through key 196740.
                switch (buttonIndex) {
                    case 0:
                        if (manager.world.hero.mapId == 306) {
                            manager.serverSender.show(520, null, 1, 0);
                        } else {
                            manager.serverSender.show(132, null, 1, 1);
                        }
                        break;
                    case 1:
                        // The cost is 5 per level, but free up to level 10: level 12 gives 60,
                        // which is passed as the shown text.
                        int rechargeGold = manager.world.hero.level * 5;
                        if (manager.world.hero.level <= 10) {
                            rechargeGold = 0;
                        }

                        manager.serverSender.show(136, "" + rechargeGold, 1, 1);
                        break;
                    case 2:
                        manager.screens.open(14);
                        break;
                }
                break;
            case 196740:
                manager.sendRequest(PacketFactory.createServiceRequest(buttonArg), 135, -1);
                break;
            case 196744:
                // Its reply, 327819, restores the player; a failed reply shows nothing.
                manager.sendRequest(PacketFactory.createHealRequest(buttonArg), 139, 0);
                break;
            case 327815:
                switch (manager.responseCode) {
                    case 0:
                        manager.serverSender.show(133, null, 1, 0);
                        break;
                    default:
                        manager.serverSender.showError();
                        break;
                }
                break;
            case 327819:
                switch (manager.responseCode) {
                    case 0:
                        // Health and mana go to maxValues[0] and maxValues[1]. Vigor is always set
                        // to 1000, but energy only when it is not negative.
                        manager.player.health = manager.player.maxValues[0];
                        manager.player.mana = manager.player.maxValues[1];
                        manager.serverSender.show(137, null, 1, 0);
                        if (manager.player.energy >= 0) {
                            manager.player.energy = 1000;
                        }
                        manager.player.vigor = 1000;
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
        switch (InputState.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                // At level 60 only a message is shown; the break leaves the outer switch, so
                // nothing below it runs.
                if (manager.world.hero.level == 60) {
                    manager.serverSender.showMessage("\u4e8c\u8f6c\u8bf7\u9009\u62e9\u9b42\u9b44\u91cd\u94f8");
                    break;
                }

                // Ids carry an offset of 100, so id 102 gives 2. The hero's race and attributes[0]
                // are stored alongside it.
                chosenValue = buttonIds2[buttonIndex] - 100;


                choice = manager.world.hero.race;
                chosenClass = manager.world.hero.attributes[0];
                // Keeping the same profession opens show 443, and a change opens 444. Both answers
                // close the scene and open screen 72.
                if (chosenValue == manager.world.hero.profession) {
                    manager.serverSender.show(443, null, 1, 1);
                } else {
                    manager.serverSender.show(444, null, 1, 1);
                }
                break;
            case 197051:
                close();
                manager.screens.open(72);
                break;
            case 197052:
                close();
                manager.screens.open(72);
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
        switch (InputState.pressedKey) {
            case 5:;
            case 12:;
            case 23:
                switch (listOffset) {
                    case 0:
                        listOffset++;
                        choice = buttonIds2[buttonIndex] - 100;
                        initOptions();
                        break;
                    case 1:
                        listOffset++;
                        chosenClass = buttonIds2[buttonIndex] - 100;
                        initOptions();
                        break;
                    case 2:
                        chosenValue = buttonIds2[buttonIndex] - 100;
                        manager.serverSender.show(515, null, 1, 1);
                        // The summary uses '|' as a line break and is split into lines with
                        // StringUtil.split. An extra line is added when the race differs from
                        // hero.race, and the closing lines depend on whether chosenValue differs
                        // from hero.profession.
                        String spawnText = "\u60A8\u5C06\u91CD\u751F\u4E3A|" + getRaceName(choice) + getClassName(chosenValue, isSmallIndex(choice)) + "|";

                        if (choice != manager.world.hero.race) {
                            spawnText += "\u7531\u4E8E\u60A8\u66F4\u6362\u79CD\u65CF|\u5B5F\u5A46\u5C06\u6536\u53D6888G\u624B\u7EED\u8D39|";
                        }

                        if (chosenValue != manager.world.hero.profession) {
                            spawnText += "\u66F4\u6362\u804C\u4E1A\u540e\u6240\u6709\u6280\u80FD|\u5C06\u4F1A\u9057\u5FD8\uFF0C\u4FDD\u7559\u89D2\u8272\u7269\u54C1|\u8BF7\u614E\u91CD\u6289\u62E9\u3002\u5E0C\u671B|\u66F4\u6362\u804C\u4E1A\u5E76\u91CD\u751F\u5417\uFF1F";
                        } else {
                            spawnText += "\u89D2\u8272\u804C\u4E1A\u4E0D\u53D8|\u4FDD\u7559\u7269\u54C1\u548C\u6280\u80FD\uFF0C|\u89D2\u8272\u91CD\u751F\u4E3A1\u7EA7\uFF0C|\u786E\u5B9A\u8F6C\u4E16\u91CD\u751F\u4E48\uFF1F";
                        }

                        manager.serverSender.showLines(StringUtil.split(spawnText, '|'));
                        break;
                }
                break;
            // 197123 answers show 515, which opens at step 2.
            case 197123:
                close();
                manager.screens.open(72);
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
        switch (InputState.pressedKey) {
            case 5:
            case 12:
            case 23:
                if (buttonIndex == 0) {
                    manager.serverSender.show(439, null, 1, 1);
                } else {
                    manager.serverSender.show(438, null, 1, 1);
                }
                break;
            case 197046:

            case 197047:
                manager.sendRequest(PacketFactory.createChoiceRequest(buttonIndex), 440, -1);
                break;
            case 328120:
                switch (manager.responseCode) {
                    case 0:
                        manager.serverSender.show(441, null, 1, 0);
                        break;
                    default:
                        manager.serverSender.showError();
                }
                break;
        }
    }

    /**
     * Shows the building list in panel, with details in subPanel. subPanel is updated first with a
     * fixed value in place of both keys, so only panel receives the real input.
     */
    private void handleBuildMenu(Renderer renderer) {
        manager.subPanel.update(renderer, 268435455, 268435455);
        manager.panel.update(renderer, InputState.pressedKey, InputState.actionKey);
        manager.panel.setButtons(2, 3);
        manager.panel.setTitle(1, "\u5efa\u8bbe");

        byte e = 0;
        // Events 1, 15 and 17 ask to confirm the selected row with show 366. It is built from the
        // name indexed by column 2 and fields 5 and 3 of column 0. Event 3 copies the same values
        // into subPanel children 5, 4 and 6.
        switch (manager.panel.event) {
            case 1:
            case 15:
            case 17:
                if (itemList.rowCount > 0) {
                    e = manager.panel.rows.getSelected().index;
                    long f = itemList.getLong(0L, e);
                    manager.serverSender.show(366, buildingNames[itemList.getShort((short) 2, e)] + "|" + Inventory.decodeField(f, 5) + "|" + Inventory.decodeField(f, 3), 1, 1);
                }

                break;
            case 3:
                if (itemList.rowCount > 0) {
                    e = manager.panel.rows.getSelected().index;
                    long f = itemList.getLong(0L, e);
                    short code = itemList.getShort((short) 2, e);
                    manager.subPanel.getChild(5).setText("" + Inventory.decodeField(f, 3));
                    manager.subPanel.getChild(4).setText("" + Inventory.decodeField(f, 5));
                    manager.subPanel.getChild(6).setText(itemInfo.describe(code));
                }
                break;
            case 16:
                close();
                break;
        }

        switch (InputState.pressedKey) {
            case 196974:
                // The row is read again here because the answer comes in a later call than the
                // confirmation. Column 2's code goes into the site request with flag 1 as id 367;
                // its reply shows 368, whose answer closes the scene.
                e = manager.panel.rows.getSelected().index;
                short code = itemList.getShort((short) 2, e);
                manager.sendRequest(PacketFactory.createSiteRequest(buttonArg, code, 1, false), 367);
                break;
            case 196976:
                close();
                break;
            case 328047:
                manager.serverSender.show(368, null, 1, 0);
                break;
        }
    }

    /**
     * Places subPanel at child 6 of panel and lets the player pick a destination row. Its y adds
     * panel.y and panel.offsetY to the child's y, so subPanel follows the panel's current
     * position.
     */
    private void handleTransferMenu(Renderer renderer) {
        manager.panel.update(renderer, 268435455, 268435455);
        manager.subPanel.setX(manager.panel.getChild(6).x);
        manager.subPanel.y = (manager.panel.getChild(6).y + manager.panel.y) + manager.panel.offsetY;
        manager.subPanel.update(renderer);
        manager.subPanel.setTitle(1, "\u4f20\u9001");
        manager.subPanel.setButtons(2, 3);

        switch (manager.subPanel.event) {
            case 1:
            case 15:
            case 17:
                if (itemList.rowCount > 0) {
                    Layer list = manager.subPanel.rows.getSelected();
                    // Rows whose second cell reads "0" are not offered for confirmation.
                    if (!list.getCell(1).getText().equals("0")) {
                        manager.serverSender.show(369, list.getCell(0).getText() + "|" + list.getCell(1).getText(), 1, 1);
                    }
                }
                break;
            case 16:
                close();
                break;
        }

        switch (InputState.pressedKey) {
            case 196977:
                // The site request sends the selected row's index with flag 0, where the build
                // menu sends 1.
                manager.sendRequest(PacketFactory.createSiteRequest(buttonArg, manager.subPanel.rows.getSelected().index, 0, false), 370, this, -1, 0);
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
            switch (InputState.pressedKey) {
                case 5:
                case 12:
                case 23:
                    switch (buttonIndex) {
                        case 0:
                            // Entry 0 only sends a query. Entry 1 builds a modal ListWidget from
                            // skin entry 0x21 and switches the mode.
                            manager.sendRequest(PacketFactory.createDonationQuery(), 371, this, 0x4e, 0);
                            break;
                        case 1:
                            manager.panel = new ListWidget(this, manager);
                            manager.panel.init(manager.skin, 0x21);
                            manager.panel.modal = true;
                            manager.panel.layout();
                            scrollY = 100;
                            break;
                    }
                    break;
            }
        } else {
            // The panel's bottom sits bottomMargin above the 480-pixel screen edge.
            manager.panel.y = (480 - manager.panel.height) - manager.panel.bottomMargin;
            manager.panel.update(renderer);
            manager.panel.setTitle(1, "\u6350\u6b3e");
            manager.panel.setButtons(2, 3);
            switch (manager.panel.event) {
                case 15:
                    int donateValue = manager.panel.getChild(0).getValue(244);
                    manager.serverSender.show(380, donateValue + "|" + donateValue, 1, 1);
                    break;
                case 16:
                    scrollY = 0;
                    break;
            }
            int eventType = InputState.pressedKey;
            switch (eventType) {
                case 196988:
                    // The value from child 0 is multiplied by 10000, so 5 becomes 50000. Packet
                    // 16773 is sent unencrypted with a zero byte, a zero int and then the amount,
                    // as request 381.
                    int amount = manager.panel.getChild(0).getValue(244) * 10000;
                    Packet packet = new Packet(16773);
                    packet.encrypted = false;
                    packet.writeByte(0 != 0 ? 1 : 0);
                    packet.writeInt(0);
                    packet.writeInt(amount);
                    manager.sendRequest(packet, 381, 0);
                    break;
                // 262524 is 262144 + 380, a second answer to show 380. Like reply 328061, it
                // returns to list mode.
                case 262524:
                    scrollY = 0;
                    break;
                case 328061:
                    scrollY = 0;
                    switch (manager.responseCode) {
                        case 0:
                            // The amount is read again from the panel, which still holds the
                            // entered value; 382 is shown only on success.
                            int dianShu = manager.panel.getChild(0).getValue(244);
                            manager.serverSender.show(382, dianShu + "|" + dianShu, 1, 1);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

}
