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
package unnamed;

/**
 * A Scene subclass whose fields keep per-screen selection, scroll and flag state between frames,
 * because paint runs again every frame and reads that state back.
 */
public final class CharacterMenuPanel extends Scene {

    int baseIndex;
    int baseIndex2;
    int cellTotal;
    byte[] dataBuffer;
    /**
     * A non-zero row count makes scene 49 draw the player entry under the form.
     */
    RecordTable auxTable;
    short buttonCode;
    byte flagByte;
    /**
     * Shop rows for scene 74: column 0 holds a long whose decoded field 0 is the price, column 2 a
     * short goods id that is negative for a free-choice item, and column 3 a byte used both as the
     * level and as the buy count.
     */
    RecordTable itemList;
    /**
     * Passed as the first argument of the buy request in scene 74.
     */
    int buttonArg;
    StringUtil itemInfo;
    /**
     * Sent with the take-attachment request in scene 29; moving cursorSlot there does not change
     * it.
     */
    private int attachIndex;
    /**
     * Picks message 121 when positive, or 120 otherwise, when the attachment reply arrives with
     * netState 0.
     */
    private byte pendingCount;
    public short[] attrIndex2;
    /**
     * Reset to 0 whenever scene 74 is left with the back key.
     */
    private byte craftState;
    /**
     * A negative value makes the login scene draw the auto-check menu first; otherwise the value
     * is passed to selectServer.
     */
    private int serverIndex;
    public BinArchive imageBank;
    int lastKey;
    /**
     * Together with selectedCol and baseIndex, gives the shop grid index row*8+col+baseIndex.
     */
    int selectedRow;
    int selectedCol;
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
    /**
     * Option bitmask for the settings list, one bit for each option id taken from the packed
     * rowItems; it is saved under setting key 708 when the list closes.
     */
    public int flags2 = 0;
    public short[] slotCounts = new short[11];
    byte flags3;
    int itemIndex;
    private String lastText;
    /**
     * When set, closing the settings list queues scene 77; cancelling scene 27 clears it.
     */
    boolean confirmPending;
    public int resultValue;
    boolean inBag;
    public boolean active2;
    boolean confirmed;
    int gridRow;
    public byte mainMode;
    /**
     * Current page of the paged list in scene 67; page requests pass the neighbouring page number
     * and 10.
     */
    private int listPage;
    public short attrIndex;
    public short detailLevel;
    /**
     * Highlighted attachment slot in scene 29, from 0 to 6.
     */
    private short cursorSlot;
    /**
     * Set in scene 49 to the chosen selection id, or to -1 when nothing can be chosen.
     */
    int itemCount;
    int apprenticeCount;
    public int cursor;
    int rowTotal;
    int activeIndex;
    int equipId;
    /**
     * Shop category page; it picks which categoryCounts are summed to offset into the
     * descriptions, and values above 9 change where back and free-choice buying lead.
     */
    private int pageIndex;
    /**
     * Selected option in scenes 64 and 95.
     */
    private int buttonIndex;
    /**
     * Once the reply in scene 64 sets it, that scene draws the bag page in place of the option
     * list.
     */
    private boolean detailMode;
    public int blinkTick;
    int actionCount;
    public String labelText;
    public byte actionState;
    int filterIndex;
    int markIndex;
    /**
     * In scene 27, result 1 closes the screen only when this table has no rows.
     */
    RecordTable contentBox;
    RecordTable footerBox;
    RecordTable attributeTable;
    RecordTable guildPanel;

    /**
     * Runs once per frame and draws the screen for sceneId while also using up Device.keyCode in
     * the same pass, so a key code rewritten by a touch check earlier in a case is handled by that
     * case's switch further down. Scene ids not listed fall to default and draw nothing.
     */
    @Override
    public void paint(Renderer arg) {
        switch (sceneId) {
            default: {
                break;
            }
            case 1: {
                handleClick(arg);
                break;
            }
            // Settings list: ten or twelve rows, ten of them visible at a time, 26 pixels apart.
            // Each row's option id is read from the packed rowItems.
            case 2: {
                // every settings row holds its option id as one 4-bit nibble
                long rowItems;
                int rowCount;
                // The controller's isLimited result picks both the packed option list and its
                // length, so limited mode offers only the first ten packed entries.
                if (!manager.controller.isLimited()) {
                    rowItems = 213410320235424L;
                    rowCount = 10 + 2;
                } else {
                    rowItems = 144291812400L;
                    rowCount = 10;
                }
                Device.begin(0);
                arg.drawImage(manager.uiImages.getImage(12), 160, 0, 17);
                // The highlight sits at the selected row's on-screen slot: with selectedRow2 5 and
                // scrollTop 2 it is drawn at y (5-2)*26+79 = 157.
                GameManager.drawHighlight(arg, 0, (selectedRow2 - scrollTop) * 26 + 79, 320, 26);
                // Touch ids 34832 to 34841 stand for the ten visible slots, not for absolute rows;
                // the slot is added to scrollTop below.
                for (int i = 0; i < 10; i++) {
                    addTouchRegion(34832 + i, 0, i * 26 + 81, 320, 26);
                }

                int key = Device.keyCode;
                // A touched slot i2 maps to absolute row scrollTop+i2, so slot 3 with scrollTop 2
                // selects row 5, and a tap on the row already selected is handed on as a left or
                // right key.
                if (key < 34832 + rowCount && key >= 34832) {
                    int i2 = key - 34832;
                    if (scrollTop + i2 == selectedRow2) {
                        // tapping the selected row acts as left or right, by screen half
                        if (Device.pointerX < 160) {
                            Device.keyCode = 21;
                        } else {
                            Device.keyCode = 22;
                        }
                    } else {
                        selectedRow2 = i2 + scrollTop;
                    }
                }
                switch (Device.keyCode) {
                    case 4:
                        // Back writes the option mask and the volume into the settings store and
                        // flushes it before the screen is hidden.
                        Device.saveSetting(flags2, 708, 0);
                        Device.saveSetting(Device.volume, 4865, 0);
                        Device.saveSettings();
                        requestHide();
                        // confirmPending is used up here, so the deferred scene 77 is queued only
                        // on the first close after it was set.
                        if (confirmPending) {
                            confirmPending = false;
                            setPendingScene(77);
                        }
                        break;
                    case 9:
                    case 19:
                        // Moving up above the window pulls scrollTop to the new row.
                        selectedRow2 = Device.previous(selectedRow2, rowCount, false);
                        if (selectedRow2 < scrollTop) {
                            scrollTop = selectedRow2;
                        }
                        break;
                    case 15:
                    case 20:
                        selectedRow2 = Device.next(selectedRow2, rowCount, false);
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
                        int i2 = (int) (rowItems >> selectedRow2 * 4 & 0xfL);
                        switch (i2) {
                            // Option 9 has no on/off state: confirming it only shows message 413.
                            case 9:
                                manager.dialog.showMessage(413, null, 1, 1);
                                break;
                            case 0:
                                // Volume rises in steps of 20, capped at 100, so 90 becomes 100;
                                // bit 0 of flags2 is set as well.
                                Device.volume += 20;
                                if (Device.volume > 100) {
                                    Device.volume = 100;
                                }
                                flags2 = 1 << i2 | flags2;
                                break;
                            case 10: {
                                // Options 10, 11 and 12 flip their bit and also send the new state
                                // to the server, as option codes 3, 2 and 4, with 1 when the bit
                                // is now set and 0 when it is clear.
                                flags2 ^= 1 << i2;
                                int enabled = (1 << i2 & flags2) != 0 ? 1 : 0;
                                manager.sendRequest(Requests.toggleOption(3, (byte) enabled), 98, 0);
                                break;
                            }
                            case 11: {
                                flags2 ^= 1 << i2;
                                int enabled = (1 << i2 & flags2) != 0 ? 1 : 0;
                                manager.sendRequest(Requests.toggleOption(2, (byte) enabled), 98, 0);
                                break;
                            }
                            case 12: {
                                flags2 ^= 1 << i2;
                                int enabled = (1 << i2 & flags2) != 0 ? 1 : 0;
                                manager.sendRequest(Requests.toggleOption(4, (byte) enabled), 98, 0);
                                break;
                            }
                            default:
                                // Every other option just flips its own bit, so the right and left
                                // keys both toggle it.
                                flags2 = 1 << i2 ^ flags2;
                                break;
                        }
                        break;
                    }
                    case 197021: {
                        // Clears the data cache over the given id range and the loader cache, then
                        // reports the result with message 414.
                        GameManager.dataCache.clearRange(268435456, 1610612735);
                        Loader.clearCache();
                        manager.dialog.showMessage(414, null, 1, 0);
                        break;
                    }
                    case 11:
                    case 21: {
                        int i2 = (int) (rowItems >> selectedRow2 * 4 & 0xfL);
                        switch (i2) {
                            case 0:
                                // Volume falls by 20; at 0 sound stops, and the set-then-subtract
                                // pair always leaves bit 0 clear, whatever its earlier value.
                                Device.volume -= 20;
                                if (Device.volume <= 0) {
                                    Device.volume = 0;
                                    Device.stopSound();
                                    flags2 |= 1 << i2;
                                    flags2 -= 1 << i2;
                                }
                                break;
                            case 10: {
                                flags2 ^= 1 << i2;
                                int enabled = (1 << i2 & flags2) != 0 ? 1 : 0;
                                manager.sendRequest(Requests.toggleOption(3, (byte) enabled), 98, 0);
                                break;
                            }
                            case 11: {
                                flags2 ^= 1 << i2;
                                int enabled = (1 << i2 & flags2) != 0 ? 1 : 0;
                                manager.sendRequest(Requests.toggleOption(2, (byte) enabled), 98, 0);
                                break;
                            }
                            case 12: {
                                flags2 ^= 1 << i2;
                                int enabled = (1 << i2 & flags2) != 0 ? 1 : 0;
                                manager.sendRequest(Requests.toggleOption(4, (byte) enabled), 98, 0);
                                break;
                            }
                            // Option 9 ignores the left keys.
                            case 9:
                                break;
                            default:
                                flags2 = 1 << i2 ^ flags2;
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                arg.setColor(8469776);
                // The title reads "game settings".
                arg.drawString("游戏设置", 160, 33, 17);
                int itemY = 33 + 48;
                // The touch areas above and below the list reuse key codes 9 and 15, which the
                // switch above treats as up and down; the arrows drawn next mark those areas.
                addTouchRegion(9, 144, itemY - 32 - 2, 32, 32);
                addTouchRegion(15, 144, itemY + 260, 32, 32);
                manager.drawArrow(arg, 160, itemY - 10 - 2, 10, 2);
                manager.drawArrow(arg, 160, itemY + 260 + 10, 10, 8);
                manager.drawScrollBar(arg, selectedRow2 + scrollTop, rowCount, 314, itemY, 4, 26 * 10);

                // Draws at most ten rows starting from scrollTop. Each label is a four-character
                // slice of encodedTitleB at n*4, so option 3 takes characters 12 to 15; the
                // selected row gets side arrows and other colours.
                int row = scrollTop;
                int count = 0;
                while (row < rowCount && count < 10) {
                    int n = (int) (rowItems >> row * 4 & 0xfL);
                    if (row == selectedRow2) {
                        manager.drawArrow(arg, 0, itemY + 12, 10, 4);
                        manager.drawArrow(arg, 320, itemY + 12, 10, 6);
                        GameManager.drawOutlinedText(arg, encodedTitleB.substring(n * 4, n * 4 + 4), 80, itemY, 1828863, 3541767, 17);
                    } else {
                        GameManager.drawOutlinedText(arg, encodedTitleB.substring(n * 4, n * 4 + 4), 80, itemY, 3545093, 16768396, 17);
                    }
                    // The volume row draws a bar region whose offset is volume/20*15, so volume 60
                    // gives 45. Option 9 shows a tap-to-clear label instead of a state.
                    if (n == 0) {
                        Device.drawRegion(imageBank.getImage(72), 230, itemY, 0, Device.volume / 20 * 15, 29, 15);
                    } else if (n != 9) {
                        // A clear bit is shown as on (开) and a set bit as off (关), so flags2 bits
                        // mark disabled options.
                        if ((flags2 & 1 << n) == 0) {
                            GameManager.drawOutlinedText(arg, "开", 240, itemY, 255, 16777096, 17);
                        } else {
                            GameManager.drawOutlinedText(arg, "关", 240, itemY, 16711680, 0, 17);
                        }
                    } else {
                        GameManager.drawOutlinedText(arg, "点击清除", 240, itemY, 32768, 16777096, 17);
                    }
                    count++;
                    row++;
                    itemY += 26;
                }

                // The right soft key is labelled back.
                GameManager.setRightSoftKey("返回", 3545093, 16768396);

                break;
            }
            // Login scene: on a frame with requestState 0 it sends the login request and skips key
            // handling, and requestState 1 stops the request from being sent again until a key
            // handler resets it to 0.
            case 3:
                if (serverIndex < 0) {
                    drawAutoCheckMenu(arg, false);
                }
                if (requestState == 0) {
                    requestState = 1;
                    // Stage 0 passes 2 to updateFlag and later stages pass 1.
                    updateFlag(stage == 0 ? 2 : 1);
                    manager.sendRequest(Loader.createLoginRequest(), 9, -2);
                    break;
                }
                switch (Device.keyCode) {
                    case 196619:
                    case 196632:
                        manager.controller.selectServer(false, serverIndex);
                        break;

                    case 327689:
                        // With netState 0 it calls updateFlag(2) and shows message 24. Otherwise
                        // stage 0 disables the login panel, moves to stage 1 and clears
                        // requestState, so the next frame sends a fresh login request. Any later
                        // stage shows message 11.
                        if (manager.netState == 0) {
                            updateFlag(2);
                            manager.dialog.showMessage(24, null, 1, 0);
                            break;
                        }
                        if (stage == 0) {
                            manager.loginPanel.enabled = false;
                            stage = 1;
                            requestState = 0;
                            break;
                        }
                        manager.dialog.showMessage(11, null, 1, 0);
                        break;

                    case 328150:
                        // A user id above 0 goes to scene 59; otherwise the controller switches to
                        // mode 6 and the manager resets.
                        if (Loader.userId > 0) {
                            setPendingScene(59);
                            break;
                        }
                        manager.controller.setMode(6);
                        manager.reset();
                        break;
                }
                break;

            case 4:
                switch (Device.keyCode) {
                    default:
                        break;
                    case 327717:
                        // Key 327717 switches the controller to mode 2.
                        manager.controller.setMode(2);
                        break;
                }

                break;

            case 11:
                // Account form: the form handles the key first, and its result and its focused row
                // then decide the action.
                manager.form.handle(arg, Device.keyCode, Device.keyState);

                manager.form.setButton(2, 3);

                switch (manager.form.result) {
                    case 1:
                    case 15:
                        switch (manager.form.focus.index) {
                            default:
                                break;
                            case 3:
                                // Focus 3 compares fields 1 and 2 as two entries of the same text:
                                // equal texts show message 161, different ones show message 165.
                                if (manager.form.getField(1).getText().equals(manager.form.getField(2).getText())) {
                                    manager.dialog.showMessage(161, null, 1, 1);
                                    break;
                                }
                                manager.dialog.showMessage(165, null, 1, 0);
                                break;
                            case 4:
                                setPendingScene(12);
                                break;

                            case 5:
                                // Focus 5 shows a fixed support text in a dialog.
                                manager.dialog.showText("请用绑定手机拨打|客服电话|010-55501234");
                                break;
                        }
                        break;

                    case 16:
                        requestHide();
                        break;
                }

                switch (Device.keyCode) {
                    default:
                        break;
                    case 196769:
                        // Clears PacketDispatcher.enabledFeatures before sending the bind request,
                        // which is built from the profile id and the texts of fields 0 and 1.
                        PacketDispatcher.enabledFeatures = 0;
                        manager.sendRequest(Loader.createBindRequest(Loader.profile.id, manager.form.getField(0).getText(), manager.form.getField(1).getText()), 164, 0);
                        break;
                    case 196770:
                        requestHide();
                        break;

                    case 327844:
                        manager.dialog.showMessage(162, null, 1, 0);
                        break;
                }
                break;

            case 14:
                // Second form: on focus 3, matching fields 1 and 2 show message 168 and different
                // ones show message 172; key 196776 then sends the profile request carrying field
                // 1's text.
                manager.form2.handle(arg, Device.keyCode, Device.keyState);
                manager.form2.setButton(2, 3);
                switch (manager.form2.result) {
                    case 1:
                    case 15:
                        if (manager.form2.focus.index == 3) {
                            if (manager.form2.getField(1).getText().equals(manager.form2.getField(2).getText())) {
                                manager.dialog.showMessage(168, null, 1, 1);
                            } else {
                                manager.dialog.showMessage(172, null, 1, 0);
                            }
                        }
                        break;

                    case 16:
                        requestHide();
                        break;
                }
                switch (Device.keyCode) {
                    default:
                        break;

                    case 196776:
                        manager.sendRequest(Loader.profile.createRequest(0, (byte) 1, manager.form2.getField(1).getText()), 171, 0);
                        break;

                    case 196777:
                        requestHide();
                        break;

                    case 327851:
                        manager.dialog.showMessage(169, null, 1, 0);
                        break;
                }
                break;

            // From here most scenes hand off to a helper method or a manager view, and several ids
            // share one helper; for example 26, 91, 93 and 94 all use handleInput.
            case 20:
                drawTeamList(arg);
                break;

            case 21:
                manager.world.hud.drawList(arg);
                break;

            case 22:
                handleClickPanel(arg, true);
                break;

            case 23:
                drawEquipGrid(arg, true);
                break;

            case 24:
                drawBagPage(arg);
                break;

            case 25:
                handleSkillPanel(arg);
                break;

            case 26:
            case 91:
            case 93:
            case 94:
                handleInput(arg);
                break;

            case 27:
                // form2 gets 268435455 in place of the device key and state, while form gets the
                // real ones. form takes its height and top from form2's field 6, including form2's
                // scroll, so it lies over that field.
                manager.form2.handle(arg, 268435455, 268435455);
                manager.form.setHeight(manager.form2.getField(6).height);
                manager.form.top = manager.form2.getField(6).offsetY + manager.form2.top + manager.form2.scrollY;
                manager.form.handle(arg, Device.keyCode, Device.keyState);

                manager.form.setButton(1, 12);
                manager.form.setButton(2, 3);
                switch (manager.form.result) {
                    case 1:
                        // Result 1 closes the screen only when contentBox has no rows.
                        if (contentBox.rowCount <= 0) {
                            requestHide();
                        }
                        break;

                    case 15:
                        manager.activeScene.setPendingScene(6);
                        break;

                    case 16:
                        // Cancelling also drops confirmPending, so closing the settings list later
                        // will not queue scene 77.
                        confirmPending = false;
                        requestHide();
                        break;
                }

                break;

            case 28:
                drawMailList(arg);
                break;

            case 29:
                // Attachment scene: the left soft key is labelled take attachment and the right
                // one back.
                manager.form2.handle(arg, 268435455, 268435455);
                drawEquipSlots(arg);
                GameManager.setLeftSoftKey("取附件", 16751929, 0);
                GameManager.setRightSoftKey("返回", 16751929, 0);

                {
                    int key = Device.keyCode;

                    // attachment slots are hit regions 30480..30486
                    if (key < 30487 && key >= 30480) {
                        // A tap on the highlighted slot becomes key 5 and takes the attachment; a
                        // tap on another slot only moves the cursor.
                        int slot = key - 30480;
                        if (slot == cursorSlot)
                            Device.keyCode = 5;
                        else
                            cursorSlot = (short) slot;
                    }

                    switch (Device.keyCode) {
                        case 4:
                            setPendingScene(28);
                            break;

                        case 5:
                        case 12:
                        case 23:
                            // The request carries attachIndex, not the highlighted cursorSlot.
                            manager.sendRequest(Requests.takeAttachment(attachIndex), 119, -1);
                            break;

                        case 11:
                        case 21:
                            // Left and right step through the seven slots, passing true where the
                            // settings list passes false.
                            cursorSlot = (short) Device.previous(cursorSlot, 7, true);
                            break;

                        case 13:
                        case 22:
                            cursorSlot = (short) Device.next(cursorSlot, 7, true);
                            break;

                        default:
                            break;

                        case 327799:
                            // Reply: netState 0 shows message 121 when pendingCount is positive
                            // and 120 otherwise; any other state shows the pending notice.
                            switch (manager.netState) {
                                default:
                                    manager.dialog.showPending();
                                    break;

                                case 0:
                                    if (pendingCount > 0)
                                        manager.dialog.showMessage(121, null, 1, 0);
                                    else
                                        manager.dialog.showMessage(120, null, 1, 0);
                                    break;
                            }
                            break;
                    }
                }
                break;

            case 30:
                manager.world.hud.drawDetail(arg);
                break;

            case 31:
                handleHeroMenu(arg);
                break;

            case 32:
                manager.world.hud.drawMain(arg);
                break;

            case 33:
                manager.world.hud.drawInfo(arg);
                break;

            case 34:
                drawGuildForm(arg);
                break;

            case 35:
            case 88:
                drawTradePanel(arg);
                break;

            case 36:
                handleItemMenu(arg);
                break;

            case 37:
                drawItemList(arg);
                break;

            case 114:
                drawForgePanel(arg);
                break;

            case 38:
            case 79:
            case 80:
            case 81:
                drawCraftPanel(arg);
                break;

            case 69:
                drawAutoCheckMenu(arg, true);
                break;

            case 39:
                manager.world.hud.drawExtra(arg);
                break;

            case 40:
                handleMainMenu(arg);
                break;

            case 41:
                drawRewardPopup(arg);
                break;

            case 82:
                drawRewardList2(arg);
                break;

            case 51:
                handleRewardInput(arg);
                break;

            case 42:
                drawRewardList(arg);
                break;

            case 43:
                drawSelectionMenu(arg);
                break;

            case 45:
                drawActionMenu(arg);
                break;

            case 46:
                drawTradeGrid(arg);
                break;

            case 47:
                drawItemPage(arg);
                break;

            case 48:
                handleChatInput(arg);
                break;

            case 49:
                manager.form2.handle(arg, 268435455, 268435455);
                // An overlay like scene 27's, but laid over form2's field 1; form.choice is reset
                // to 0 on every frame.
                manager.form.choice = 0;
                manager.form.setHeight(manager.form2.getField(1).height);
                manager.form.top = manager.form2.getField(1).offsetY + manager.form2.top + manager.form2.scrollY;
                manager.form.handle(arg, Device.keyCode, Device.keyState);

                manager.form.setButton(1, 12);
                manager.form.setButton(2, 3);
                // When auxTable has rows, the current selection's id is drawn as a player entry at
                // field 2's screen position, shifted 2 pixels right of form2's left edge plus the
                // field offset.
                if (auxTable.rowCount > 0) {
                    FormField field = manager.form2.getField(2);
                    int fieldY = field.offsetY + manager.form2.top + manager.form2.scrollY;
                    drawPlayerEntry(arg, field.offsetX + manager.form2.left + 2, fieldY, manager.form.selection.current().id);
                }
                switch (Device.keyCode) {
                    case 4:
                        requestHide();
                        break;

                    case 5:
                        // itemCount defaults to -1 and takes the selection id only when the
                        // player's auxTable has rows and a selection exists; scene 28 is queued
                        // either way.
                        itemCount = -1;
                        if (manager.player.auxTable.rowCount != 0 && manager.form.selection != null)
                            itemCount = manager.form.selection.current().id;
                        manager.activeScene.setPendingScene(28);
                        break;

                    default:
                        break;
                }
                break;

            case 50:
                drawEquipPage(arg);
                break;

            case 52:
                drawStatsPanel(arg);
                break;

            case 53:
                drawAmountPanel(arg);
                break;

            case 54:
                drawTradePanel2(arg);
                break;

            case 59:
                updateLoadingState();
                break;

            case 64:
                // Once detailMode is set, this scene draws the bag page and no longer reads the
                // option keys.
                if (detailMode) {
                    drawBagPage(arg);
                    break;
                }
                drawOptionList(arg);
                switch (Device.keyCode) {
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
                                manager.sendRequest(Requests.openDetail(), 318, -1);
                                break;
                        }
                        break;

                    case 327998:
                        switch (manager.netState) {
                            default:
                                manager.dialog.showPending();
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
                manager.pager.top = 33;
                manager.pager.handle(arg, Device.keyCode, Device.keyState);
                manager.pager.setLabel(1, "上一页");
                manager.pager.setLabel(2, "返回");
                manager.pager.setLabel(3, "下一页");
                switch (Device.keyCode) {
                    default:
                        break;

                    case 4:
                        requestHide();
                        break;

                    case 5:
                        // Left asks for the previous page only when listPage is above 0; right
                        // asks for the page after listPage.
                        if (listPage > 0) {
                            manager.postRequest(createPageRequest(listPage - 1, 10), 0);
                        }
                        break;

                    case 23:
                        manager.postRequest(createPageRequest(listPage + 1, 10), 0);
                        break;
                }
                break;

            case 70:
                drawMedicineList(arg);
                break;

            case 71:
                drawUpgradePage(arg, true);
                break;

            case 72:
                drawRecordPage(arg);
                break;

            case 73:
                drawRecordDetail(arg);
                break;

            case 74: {
                // Shop grid: 8 columns of items from itemList, with the selected item's name,
                // price and description below, and key handling for buying.
                manager.drawFrame(arg, 40, 440);
                arg.drawImage(imageBank.getImage(103), 0, 104, 36);
                Device.drawImage(manager.imageCache.get(9009, manager.uiImages.getImage(9)), 15, 99, 36);
                drawItemGrid(arg, itemList, 12, 108, 8, 4);
                int itemY = 40 + 266;
                // Index of the highlighted cell: with 8 columns, row 2, column 3 and baseIndex 16
                // give 35.
                int selectedIndex = selectedRow * 8 + selectedCol + baseIndex;

                boolean productCond;
                String itemName;
                // An index past the last row leaves the name empty and productCond false, so the
                // buy-any key is not shown.
                if (selectedIndex < itemList.rowCount) {
                    short goodsId = itemList.getShort((short) 2, selectedIndex);
                    byte level = itemList.getByte((byte) 3, selectedIndex);
                    int price = Inventory.decodeField(itemList.getLong(0L, selectedIndex), 0);
                    // a negative goods id marks an item of free choice
                    productCond = goodsId < 0;
                    // Free-choice items are set up at level 1 and others at their row's level.
                    // Piece.EMPTY is re-initialised here, and its tableIndex then picks the name
                    // from the special or the normal name table.
                    byte pieceLevel = productCond ? (byte) 1 : level;
                    Piece.EMPTY.init(goodsId, pieceLevel, (byte) 0);
                    if (productCond) {
                        itemName = Inventory.specialNames[Piece.EMPTY.tableIndex];
                    } else {
                        itemName = Inventory.itemNames[Piece.EMPTY.tableIndex];
                    }

                    GameManager.drawOutlinedText(arg, itemName, 10, itemY, 16767668, 2958362, 20);
                    GameManager.drawOutlinedText(arg, price + "金币", 310, itemY, 16767668, 2958362, 24);
                } else {
                    itemName = "";
                    productCond = false;
                }

                itemY += 26;
                manager.drawBox(arg, 10, itemY, 300, 76, 16502951, 6965302);
                int textY = itemY + 2;
                // Descriptions for all pages share one list. Page p starts after the summed
                // categoryCounts of pages 0 to p-1, so page 2 with counts 5 and 7 reads entry
                // selectedIndex+12. Pages above 5 show no description.
                switch (pageIndex) {
                    case 0:
                        if (selectedIndex < itemList.rowCount) {
                            manager.controller.drawWrappedText(arg, manager.descriptions.get(selectedIndex), textY, 3);
                        }
                        break;

                    case 1:
                        if (selectedIndex < itemList.rowCount) {
                            manager.controller.drawWrappedText(arg, manager.descriptions.get(selectedIndex + manager.categoryCounts[0]), textY, 3);
                        }
                        break;

                    case 2:
                        if (selectedIndex < itemList.rowCount) {
                            manager.controller.drawWrappedText(arg, manager.descriptions.get(selectedIndex + manager.categoryCounts[0] + manager.categoryCounts[1]), textY, 3);
                        }
                        break;

                    case 3:
                        if (selectedIndex < itemList.rowCount) {
                            manager.controller.drawWrappedText(arg, manager.descriptions.get(selectedIndex + manager.categoryCounts[0] + manager.categoryCounts[1] + manager.categoryCounts[2]), textY, 3);
                        }
                        break;

                    case 4:
                        if (selectedIndex < itemList.rowCount) {
                            manager.controller.drawWrappedText(arg, manager.descriptions.get(selectedIndex + manager.categoryCounts[0] + manager.categoryCounts[1] + manager.categoryCounts[2] + manager.categoryCounts[3]), textY, 3);
                        }
                        break;

                    case 5:
                        if (selectedIndex < itemList.rowCount) {
                            manager.controller.drawWrappedText(arg, manager.descriptions.get(selectedIndex + manager.categoryCounts[0] + manager.categoryCounts[1] + manager.categoryCounts[2] + manager.categoryCounts[3] + manager.categoryCounts[4]), textY, 3);
                        }
                        break;

                    default:
                        break;
                }

                // The ticker text scrolls across the full 320-pixel width.
                manager.drawTicker(manager.ticker.text, manager.ticker.offset, 320, 0, 2, false);
                int key = Device.keyCode;
                int listIndex = selectedRow * 8 + selectedCol + baseIndex;
                // grid cells are hit regions starting at 25104
                if (baseIndex + key < itemList.rowCount + 25104 && key >= 25104) {
                    int cell = key - 25104;
                    if (baseIndex + cell == listIndex)
                        Device.keyCode = 5;
                    else {
                        inBag = false;
                        selectedCol = cell % 8;
                        selectedRow = (cell - selectedCol) / 8;
                    }
                }
                // Soft keys are buy and back, plus buy-any only while the highlighted item is a
                // free-choice one.
                GameManager.setLeftSoftKey("购买", 16751929, 0);

                if (productCond)
                    GameManager.setMiddleSoftKey("买任意", 16751929, 0);
                GameManager.setRightSoftKey("返回", 16751929, 0);

                switch (Device.keyCode) {
                    case 4:
                        // Pages above 9 go back by hiding and queuing scene 76 on the active
                        // scene; other pages queue scene 90. craftState resets in both cases.
                        if (pageIndex > 9) {
                            requestHide();
                            manager.activeScene.setPendingScene(76);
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
                        // Every move key resets controller.scrollOffset.
                        manager.controller.scrollOffset = 0;
                        break;

                    case 5:
                    case 12:
                        if (selectedIndex < itemList.rowCount) {
                            // Confirm shows message 43 with the name and the decoded price joined
                            // by "|".
                            manager.dialog.showMessage(43, itemName + "|" + Inventory.decodeField(itemList.getLong(0L, selectedIndex), 0), 1, 1);
                        }
                        break;

                    case 23:
                        // The middle key acts only on free-choice items. It stores the grid index
                        // and the raw long from column 0 on the active scene, then queues scene 79
                        // for pages above 9 or scene 17 otherwise.
                        if (productCond) {
                            manager.activeScene.itemIndex = selectedIndex;
                            manager.activeScene.goodsId = itemList.getLong(0L, selectedIndex);

                            if (pageIndex > 9) {
                                manager.activeScene.setPendingScene(79);
                            } else {
                                manager.activeScene.setPendingScene(17);
                            }
                        }
                        break;

                    case 327722:
                        // Reply: netState 0 shows message 44, netState 21 shows message 40, and
                        // other states show the pending notice.
                        switch (manager.netState) {
                            case 0:
                                manager.dialog.showMessage(44, null, 1, 0);
                                break;

                            case 21:
                                manager.dialog.showMessage(40, null, 1, 0);
                                break;

                            default:
                                manager.dialog.showPending();
                                break;
                        }

                        break;

                    case 196648:
                        // Key 196648 sends the skill packet through sendRequestFor, passing this
                        // scene and 75 along with the request.
                        manager.sendRequestFor(createSkillPacket(), 389, this, 75, 0);
                        break;

                    case 196651:
                    case 197109: {
                        int count2;
                        // The buy count is 1 for free-choice items; otherwise column 3 is read
                        // unsigned, so a stored byte of -1 counts as 255.
                        if (itemList.getShort((short) 2, selectedIndex) < 0) {
                            count2 = 1;
                        } else {
                            count2 = itemList.getUnsignedByte((byte) 3, selectedIndex);
                        }
                        manager.sendRequest(Requests.buyItem(buttonArg, itemList.getShort((short) 2, selectedIndex), count2, false), 42, -1);
                        break;
                    }

                    default:
                        break;
                }
                break;
            }

            case 75:
                drawSkillPage(arg);
                break;

            case 76:
                drawLoverPage(arg);
                break;

            case 99:
                drawFriendPage(arg);
                break;

            case 77:
                handleMainMenu2(arg);
                break;

            case 78:
                drawGuildInfo(arg);
                break;

            case 83:
                handleTransferMenu(arg);
                break;

            case 84:
                drawBagPage2(arg);
                break;

            case 108:
                drawCopyList(arg);
                break;

            case 85:
                drawMasterTable(arg);
                break;

            case 86:
                drawSellPage(arg);
                break;

            case 87:
                drawTeacherList(arg);
                break;

            case 90:
                handleTitleChoice(arg);
                break;

            case 92:
                drawTreePanel(arg);
                break;

            case 95:
                drawOptionList(arg);
                switch (Device.keyCode) {
                    default:
                        break;

                    case 5:
                    case 12:
                    case 23:
                        // Confirm shows the message numbered buttonIndex+433, so option 2 gives
                        // message 435.
                        manager.dialog.showMessage(buttonIndex + 433, null, 1, 1);
                        break;

                    case 197041:
                    case 197042:
                    case 197043:
                        // Any of the three keys 197041 to 197043 sends selectOption with the
                        // current buttonIndex.
                        manager.sendRequest(Requests.selectOption(buttonIndex), 436, -1);
                        break;

                    case 328116:
                        // A reply with netState 0 shows confirm dialog 437; other states show the
                        // pending notice.
                        switch (manager.netState) {
                            default:
                                manager.dialog.showPending();
                                break;

                            case 0:
                                manager.dialog.showConfirm(437, null, 1, 0);
                                break;
                        }
                        break;
                }
                break;

            case 96:
                handleBagMenu(arg);
                break;

            case 97:
                handleRaceSelect(arg);
                break;

            case 200:
                drawPetCard(arg);
                break;
            case 201:
            // Pet scenes 201, 210, 221 and 224 share one list view, and the cases below group
            // other pet ids in the same way.
            case 210:
            case 221:
            case 224:
                manager.petView.drawList(arg);
                break;
            case 226:
            case 208:
            case 203:
                manager.petView.drawDetail(arg);
                break;
            case 204:
                manager.petView.drawSkills(arg);
                break;
            case 223:
            case 206:
                drawMedicineList(arg);
                break;
            case 225:
            case 211:
                manager.petView.drawItems(arg);
                break;
            case 220:
                drawPetStatusMenu(arg);
                break;
            case 222:
                manager.petView.drawStatus(arg);
                break;
            case 100:
                drawPetChatMenu(arg);
                break;
            case 101:
                drawPetCommandMenu(arg);
                break;

            case 106:
                drawRadialMenu();
                break;

            case 107:
                handleReincarnateConfirm(arg);
                break;

            case 110:
                // The panel index comes from the active scene's resultValue, not from this
                // scene's.
                drawIndexedPanel(arg, manager.activeScene.resultValue);
                break;

            case 111:
                drawTargetPanel(arg);
                break;

            case 112:
                drawSynthesis(arg);
                break;

            case 115:
                drawMenuPage(arg);
                break;

            case 116:
                handleGuildMenu(arg);
                break;

            case 117:
                handleFriendMenu(arg);
                break;
        }
    }
}
