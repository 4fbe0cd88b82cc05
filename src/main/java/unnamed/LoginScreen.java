/*
 * Runs the whole pre-game flow as one scene object whose paint switches on sceneId: splash and
 * title animation, main menu, sound prompt, login and register forms, server list, character grid,
 * character creation and an about page. resolveScene prepares each scene's fields before paint
 * draws it, above all the shared selected row, so paint assumes that reset has run. Each frame a
 * screen registers touch zones with addButton and then reads GameView.pressedKey; on most screens
 * a tap on an unselected zone selects it and a tap on the selected zone is rewritten to code 5,
 * the confirm case. readCharacterList, handleLoginResponse and loadGameData parse server data from
 * a DataInputStream into Loader, PollTask and manager panels, which later frames read.
 */
package unnamed;

import android.content.pm.PackageManager;
import g.Gamelet;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Touch zones for list rows use ids 34832 plus the row index, so each screen recovers the row by
 * subtracting 34832 from pressedKey after checking the id range.
 */
public final class LoginScreen extends Scene implements Listener {

    /**
     * Character count from readCharacterList, and the number of filled slots the grid shows. A
     * negative value means the server reported a character still in the world: readCharacterList
     * turns each such case into -1, and drawCharacterSelect moves it to -2 after acting once.
     */
    private int loadMode;
    /**
     * Creation choices: race 0-3, gender 0-1, face 0-2 and hair 0-1, kept in range by the touch
     * range checks and the index helpers. applyAppearance copies them onto the preview pet.
     */
    private byte newMage_raceIndex;
    private byte newMage_genderIndex;
    private byte newMage_hairIndex;
    private byte newMage_faceIndex;
    public BinArchive images;

    /**
     * Highlighted row or slot of whichever scene is showing. resolveScene resets it on each scene
     * change, and setUsername, setPassword and setCharName move it to the next row that still
     * needs input.
     */
    public int selected;
    /**
     * Creation-screen descriptions: entry race%2*2+hair is used while the hair row is selected,
     * entry race+4 otherwise.
     */
    public StringUtil appearanceTexts;
    /**
     * Frame counter of the title animation. Each drawBackground call advances it by one;
     * resolveScene(1) and the constructor reset it to 0.
     */
    private int opening_state;
    /**
     * Offsets from the moving sprite's position to the text sprite drawn at state 4 and to the
     * logo drawn from state 5 on.
     */
    private int opening_txt_x = 35;
    private int opening_txt_y = 140 + 20;
    private int opening_logo_dx = 20;
    private int opening_logo_dy = 140;
    /**
     * Position of the moving sprite for opening states 0-5. An x of 0 skips drawing for that
     * state, and index 5 is the resting position drawn for every later state.
     */
    private int[] opening_x = {
            0, -58, -41, 0, 1, 1
    };
    private int[] opening_y = {
            140 + 40, 38, 94, 140 + 40, 285, 286
    };
    /**
     * Set by the quick-login action and cleared by the login and register actions. While set,
     * confirming a server sends a quick-start request instead of asking for the character list.
     */
    private boolean login_fail;
    private String username;
    private String password;
    private String charName;
    /**
     * Cleared together with the credentials when a reply with pendingCommand 32, 33, 35 or 36
     * arrives.
     */
    String token;
    /**
     * Set by login replies 49 and 50 and cleared by a successful one. While set, confirming the
     * login row opens friendPanel scene 74 instead of sending a login.
     */
    boolean detected;
    /**
     * Error text copied from the last connector task on replies 49 and 50. drawGlyphs renders it
     * as a bitmap and skips drawing while it is empty.
     */
    String bmpData;
    /**
     * First character shown in the 2x2 grid, either 0 or 4. Slot s shows manager.mainPanel.units[s
     * + 1 + scrollOffset].
     */
    public int scrollOffset;
    /**
     * Scroll counter of drawWrappedText. applyAppearance resets it to 0, so a changed description
     * starts again from the top.
     */
    public int mOffsetY;
    /**
     * Pipe-separated pairs for the about page: row r shows fields 2r and 2r+1, so three rows read
     * fields 0 to 5.
     */
    private String versionText;
    /**
     * Blink counter that cycles 0-7. The splash prompt is drawn while it is below 4.
     */
    private int tick;
    /**
     * Marquee offset for the selected name. It grows every other frame and goes back to 0 when the
     * selection moves.
     */
    private int scrollTick;

    /**
     * Copies the form fields into Loader first, so the requests built next from Loader.instance
     * carry them. The connect request is queued before the login request. The login form's row 2
     * calls this as login(0, 1).
     */
    public void login(int requestType, int command) {
        Loader.instance.username = username;
        Loader.instance.password = password;
        manager.sendPacket(Loader.createConnectRequest());
        manager.sendPacketWithArg(Loader.instance.createLoginRequest(requestType), command, -1);
    }

    /**
     * Draws a vertical menu of select rows and returns the chosen action: -1 while nothing is
     * chosen, -2 for code 4. nameSet packs one 4-bit label per row, row i in bits 4i to 4i+3. The
     * label is both the value returned and the row of the font strip that is drawn (y = label*17).
     * Example: nameSet 0x321 gives labels 1, 2 and 3 for rows 0-2, so confirming row 1 returns 2.
     */
    private int drawItemList(Renderer g, int select, int nameSet) {
        for (int index = 0; index < select; index++) {
            // Rows are 40px apart from y 198, with ids 34832+index.
            addButton(34832 + index, 206, index * 40 + 158 + 40, 70, 40);
        }
        int event = GameView.pressedKey;
        int result;
        // Unlike the other screens, a second tap on the selected row returns its label at once
        // instead of rewriting pressedKey to 5.
        if (event < 34832 + select && event >= 34832) {
            int index = event - 34832;
            if (index == selected) {
                result = nameSet >> selected * 4 & 0xf;
            } else {
                selected = index;
                result = -1;
            }
        } else {
            result = -1;
        }
        // Runs after the tap check, so code 4 replaces any tap result with -2, and codes 5, 12 and
        // 23 return the selected row's label.
        switch (GameView.pressedKey) {
            case 4:
                result = -2;
                break;
            case 5:
            case 12:
            case 23:
                result = nameSet >> selected * 4 & 0xf;
                break;
            case 9:
            case 19:
                selected = GameView.prevIndex(selected, select, true);
                break;
            case 15:
            case 20:
                selected = GameView.nextIndex(selected, select, true);
                break;
            default:
                break;
        }
        for (int index = 0; index < select; index++) {
            int label = nameSet >> index * 4 & 0xf;
            if (index != selected) {
                GameView.drawRegion(manager.fontMedium.getEntry(10), 210, index * 40 + 158 + 42, 0, label * 17, 70, 17);
            } else {
                // Pulses the selected row: for 3 of every 8 frames (frameCount%8 of 0 to 2) the
                // two arrows move 2px outward.
                int shift = (GameView.frameCount % 8 < 3) ? 2 : 0;
                g.drawSprite(images.getEntry(47), 210 - shift, index * 40 + 158 + 42 + 3, 24);
                GameView.drawImageAnchored(images.getEntry(47), 280 + shift, index * 40 + 158 + 42 + 3, 20);
                GameView.drawRegion(manager.fontMedium.getEntry(11), 210, index * 40 + 158 + 42, 0, label * 17, 70, 17);
            }
        }
        return result;
    }

    /**
     * Lists servers from PollTask in group order. PollTask.groupSizes gives each group's item
     * count, and a running serverIndex indexes itemNames and itemBusy across all groups.
     * Confirming stores the chosen server id and then asks for quick start or for the character
     * list. With no groupIds only a notice and a back key to scene 9 are shown.
     */
    private void drawServerList(Renderer g) {
        drawBackground(g, -1);
        g.setColor(0);
        int buttonCount = 0;
        if (PollTask.groupIds == null) {
            g.drawString("服务器维护中", 160, 240, 17);
            GameMain.drawLeftSoftKey("返回", 16751929, 0);
            switch (GameView.pressedKey) {
                case 4:
                    setPendingScene(9);
                    break;
                default:
                    break;
            }
        } else {
            int y = 60;
            int serverIndex = 0;
            //绘制服务器列表
            for (int group = 0; group < PollTask.groupIds.length; group++) {
                // Each group starts 36px below where the previous one ended, leaving a gap between
                // groups.
                y += 40 - 4;
                for (int k = 0; k < PollTask.groupSizes[group]; k++) {
                    String[] strings = StringUtil.split(PollTask.itemNames[serverIndex], '|');
                    //判断是否选中
                    if (selected == buttonCount) {
                        GameMain.drawBorderRect(g, 20, y - 2, 297, strings.length * 36 + 2, 2, 15966756);
                    }
                    // Entries with more than one line get a bracket: a short tick per line and a
                    // vertical line joining the first and last ticks.
                    if (strings.length > 1) {
                        g.setColor(65280);
                        //左侧显示线
                        for (int line = 0; line < strings.length; line++) {
                            g.drawLine(25, y + 12 + line * 36, 27, y + 12 + line * 36);
                        }
                        g.drawLine(25, y + 12, 25, y + 12 + strings.length * 36 - 36);
                    }
                    //添加按钮
                    addButton(34832 + buttonCount, 0, y, 320, strings.length * 36);
                    boolean isNew = false;
                    boolean isMobile = false;
                    int statusColor = 0;
                    String status = "";
                    // itemBusy is read as flags. A negative value means maintenance. Otherwise bit
                    // 0x10 adds the "新服" prefix, bit 0x20 appends "|手机", and the low nibble is the
                    // load. The load checks run in order and later ones win: 0-4 "推荐", 5-8 "火爆", 9
                    // "繁忙", 10-15 "爆满". Example: itemBusy 0x36 has both flags and load 6, so it
                    // shows (新服火爆|手机).
                    if (PollTask.itemBusy[serverIndex] < 0) {
                        statusColor = 65535;
                        status = "维护中";
                    } else {
                        isNew = (PollTask.itemBusy[serverIndex] & 0x10) == 16 && PollTask.itemBusy[serverIndex] >= 0;
                        isMobile = (PollTask.itemBusy[serverIndex] & 0x20) == 32 && PollTask.itemBusy[serverIndex] >= 0;
                        int load = PollTask.itemBusy[serverIndex] & 0xF;
                        if (load >= 0) {
                            statusColor = 65280;
                            status = "推荐";
                        } else {
                            status = "";
                            statusColor = 65535;
                        }
                        if (load > 8) {
                            statusColor = 16229654;
                            status = "繁忙";
                        }
                        if (load > 4 && load <= 8) {
                            statusColor = 16744448;
                            status = "火爆";
                        }
                        if (load >= 10) {
                            statusColor = 16711680;
                            status = "爆满";
                        }
                        if (isNew) {
                            status = "新服" + status;
                        }
                        if (isMobile) {
                            status += "|手机";
                        }
                    }

                    // 服务器名称，右侧状态
                    for (int line = 0; line < strings.length; line++) {
                        GameMain.drawOutlinedText(g, strings[line], 30, y + line * 36, 16770915, 4721923, 20);
                    }
                    // The status sits right-aligned at x 312 on the entry's first line, in the
                    // color the load chose.
                    GameMain.drawOutlinedText(g, "(" + status + ")", 320 - 8, y, statusColor, 0, 24);
                    y += strings.length * 36;
                    serverIndex++;
                    buttonCount++;
                }
            }
            // Corner sprites over the soft-key zones that addBottomSoftKeyZones registers below.
            g.drawSprite(images.getEntry(7), 4, (495 - 15) - 4, 36);
            g.drawSprite(images.getEntry(3), 316, (495 - 15) - 4, 40);
            int event = GameView.pressedKey;
            // A second tap on the selected server becomes code 5, which the switch below handles
            // in the same frame.
            if (event < 34832 + buttonCount && event >= 34832) {
                int index = event - 34832;
                if (index == selected) {
                    GameView.pressedKey = 5;
                } else {
                    selected = index;
                }
            }
            GameMain.addBottomSoftKeyZones(440, true);
            //服务器选择按钮操作
            switch (GameView.pressedKey) {
                case 4:
                    setPendingScene(9);
                    break;
                case 5:
                case 12:
                case 23: {
                    // Walks the same group and item order as the drawing loop, so counting up to
                    // selected lands on the same flat index into PollTask.itemIds.
                    int index = 0;
                    //登录选择的服务器
                    search:
                    for (int group = 0; group < PollTask.groupIds.length; group++) {
                        for (int k = 0; k < PollTask.groupSizes[group]; k++) {
                            if (index == selected) {
                                PollTask.selectedServer = PollTask.itemIds[index];
                                // Saved at offset 4882 so that resolveScene(6) can highlight this
                                // server on the next visit.
                                GameView.writeIntBytes(PollTask.selectedServer, 4882, 0);
                                GameView.saveData();
                                // After the quick-login action, the chosen server gets a
                                // quick-start request (id 12) instead of the character list.
                                if (login_fail) {
                                    manager.sendPacketWithId(Loader.instance.createQuickStartRequest(PollTask.selectedServer), 12);
                                    break search;
                                }
                                PacketDispatcher.enabledFeatures = 0;
                                // Features are cleared first; the character-list request is then
                                // sent with this screen and 7 as extra arguments.
                                manager.sendPacketToPanel(Loader.instance.createCharacterListRequest(PollTask.selectedServer), 8, this, 7);
                                break search;
                            }
                            index++;
                        }
                    }
                    break;
                }
                case 9:
                case 19:
                    selected = GameView.prevIndex(selected, buttonCount, false);
                    break;
                case 15:
                case 20:
                    selected = GameView.nextIndex(selected, buttonCount, false);
                    break;
                // 327690 leaves the map. 327692 enters with manager.mainPanel.playerPet.timer,
                // which loadGameData sets to the character id, but only while pendingCommand is 0.
                case 327690:
                    manager.mainPanel.leaveMap(true);
                    break;
                case 327692:
                    if (manager.pendingCommand == 0) {
                        selectCharacter(manager.mainPanel.playerPet.timer);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows up to four character slots from manager.mainPanel.units, or, while loadMode is
     * negative, acts once on the server's report of a character still in the world. Empty slots
     * lead to creation (scene 8), filled slots enter the game through selectCharacter, and a
     * selected filled slot also gets a detail panel and a delete zone.
     */
    private void drawCharacterSelect(Renderer g) {
        manager.drawDefaultFrame(g, 0, 0, 320, 480);
        if (loadMode < 0) {
            // The -1 case runs once, because it becomes -2 at once; later frames only handle event
            // 328157. If TableScreen.readyFlag is set (readCharacterList's -2 case), a start
            // packet goes out and the frame ends early; otherwise the map is left.
            if (loadMode == -1) {
                loadMode = -2;
                manager.connector.setState(16640);
                if (TableScreen.readyFlag) {
                    manager.sendPacketWithArg(TableScreen.makeStartPacket(), 477, -1);
                    return;
                }
                manager.mainPanel.leaveMap(true);
            }
            switch (GameView.pressedKey) {
                case 328157:
                    if (manager.pendingCommand != 0) {
                        manager.mainPanel.leaveMap(true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            //顶部 创建按钮
            g.drawSprite(images.getEntry(115), 15, 65, 36);
            //2排
            for (int row = 1; row >= 0; row--) {
                //2列
                for (int col = 0; col < 2; col++) {
                    // Cells are 158x118, starting at (2, 102). Example: row 1, col 0 gives slot 2,
                    // left 2, top 220.
                    int slot = row * 2 + col;
                    int left = col * 158 + 2;
                    int top = row * 118 + 100 + 2;
                    if (row * 2 + col == selected) {
                        g.drawSprite(manager.fontMedium.getEntry(1), left + 79, top + 59, 3);
                    } else {
                        g.drawSprite(manager.fontMedium.getEntry(0), left + 79, top + 59, 3);
                    }
                    // The touch zone is offset 39px up and left from the cell center, so it does
                    // not line up with the cell.
                    addButton(slot + 34832, left + 79 - 39, top + 59 - 39, 158, 118);
                    if (slot == selected) {
                        manager.drawFrameLayer(g, left + 4, top + 118 + 10 - 24, 150, 13997886, 16777215, 6960660);
                    } else {
                        manager.drawFrameLayer(g, left + 4, top + 118 + 10 - 24, 150, 6960660, 14534278, 6960660);
                    }
                    // A slot is filled when its index is below loadMode and its unit's state is
                    // not 0; only state 1 is drawn, as a Pet with its name.
                    if (scrollOffset + slot < loadMode && manager.mainPanel.units[slot + 1 + scrollOffset].state != 0) {
                        if (manager.mainPanel.units[slot + 1 + scrollOffset].state == 1) {
                            Pet pet = (Pet) manager.mainPanel.units[slot + 1 + scrollOffset];
                            pet.update();
                            pet.paint2(g, col * 158 + 79, row * 118 + 100 + 59 + 20);
                            // Only the selected slot's name scrolls; the other names are drawn at
                            // offset 0.
                            int offset = slot == selected ? scrollTick : 0;
                            manager.guildPanel.drawScrollingText(g, pet.name, offset, 1, left + 8, top + 118 + 10 - 24, 142,
                                    slot == selected ? 0 : 16777215, 20);
                            if (slot == selected && GameView.frameCount % 2 == 1) {
                                scrollTick++;
                            }
                        }
                    } else {
                        g.setColor(slot == selected ? 0 : 16777215);
                        g.drawString("创建", col * 158 + 79, top + 118 + 10, 33);
                    }
                }
            }
            g.setColor(8469776);
            //当前选中 删除按钮
            if (selected + scrollOffset < loadMode && manager.mainPanel.units[selected + 1 + scrollOffset].state != 0) {
                manager.guildPanel.drawSkillDetail(g, (Pet) manager.mainPanel.units[selected + 1 + scrollOffset], 10, 367, true, true);
                g.setColor(16711680);
                addButton(17, 158 + 32, 367 + 4, 120, 24);
                g.drawString("点击删除", 320 - 10, 367 + 4, 24);
            }
            int event = GameView.pressedKey;
            // Only four ids are checked, one per grid cell.
            if (event < 34836 && event >= 34832) {
                int index = event - 34832;
                if (index == selected) {
                    GameView.pressedKey = 5;
                } else {
                    selected = index;
                }
            }
            GameMain.addAllSoftKeyZones(440, true, true);
            switch (GameView.pressedKey) {
                case 4:
                    setPendingScene(6);
                    break;
                case 5:
                    // Enters with the unit's timer when the slot holds a state-1 character;
                    // otherwise opens creation.
                    if (selected + scrollOffset < loadMode && manager.mainPanel.units[selected + 1 + scrollOffset].state == 1) {
                        selectCharacter(manager.mainPanel.units[selected + 1 + scrollOffset].timer);
                        break;
                    }
                    setPendingScene(8);
                    break;
                case 9:
                case 19:
                    // Up moves one row by subtracting 2 and restores the value if it would go
                    // negative, so the top row stays put. scrollTick is reset only when the
                    // selection really moved.
                    selected -= 2;
                    if (selected < 0) {
                        selected += 2;
                        break;
                    }
                    scrollTick = 0;
                    break;
                case 11:
                case 21: {
                    int previous = selected;
                    selected = GameView.prevIndex(selected, 4, false);
                    if (previous != selected) {
                        scrollTick = 0;
                    }
                    break;
                }
                case 12:
                case 23:
                    // With more than four characters, 12 and 23 flip scrollOffset between 0 and 4
                    // instead of confirming. With four or fewer they act like confirm.
                    if (loadMode > 4) {
                        if (scrollOffset == 0) {
                            scrollOffset += 4;
                            break;
                        }
                        scrollOffset -= 4;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    }
                    if (selected + scrollOffset < loadMode && manager.mainPanel.units[selected + 1 + scrollOffset].state == 1) {
                        selectCharacter(manager.mainPanel.units[selected + 1 + scrollOffset].timer);
                        break;
                    }
                    setPendingScene(8);
                    break;
                case 13:
                case 22: {
                    int previous = selected;
                    selected = GameView.nextIndex(selected, 4, false);
                    if (previous != selected) {
                        scrollTick = 0;
                    }
                    break;
                }
                case 15:
                case 20:
                    selected += 2;
                    if (selected >= 4) {
                        selected -= 2;
                        break;
                    }
                    scrollTick = 0;
                    break;
                // Delete flow: 17 shows message 173, 196781 opens an input widget, and 196782
                // resets the unit in the selected slot.
                case 17:
                    manager.messagePanel.show(173, null, 1, 1);
                    break;
                case 196781:
                    manager.widgetRoot.show("请输654321", "", 8, 23);
                    break;
                case 196782:
                    manager.mainPanel.units[selected + 1 + scrollOffset].reset();
                    break;
                //强制重连
                case 327690:
                    manager.mainPanel.leaveMap(true);
                    break;
                // Shows message 174 only when pendingCommand is 0.
                case 327856:
                    if (manager.pendingCommand == 0) {
                        manager.messagePanel.show(174, null, 1, 0);
                    }
                    break;
                default:
                    break;
            }
            g.drawSprite(images.getEntry(7), 4, 476, 36);
            g.drawSprite(images.getEntry(3), 316, 476, 40);
            // The page indicator shows sprite 8 on the first page and sprite 9 on the second, and
            // only when there are more than four characters.
            if (loadMode > 4) {
                if (scrollOffset == 0) {
                    g.drawSprite(images.getEntry(8), 160, 476, 33);
                } else {
                    g.drawSprite(images.getEntry(9), 160, 476, 33);
                }
            }
        }
    }

    /**
     * The id goes into Loader before the enter request (sent with id 10) is built for the saved
     * server.
     */
    private void selectCharacter(int charId) {
        Loader.instance.charId = charId;
        manager.sendPacketWithId(Loader.instance.createEnterRequest(PollTask.selectedServer, charId), 10);
    }

    /**
     * Creation screen with six rows: race (4 choices), gender (2), face (3), hair (2), name and
     * confirm. Each change updates the newMage_* fields and calls applyAppearance, so the preview
     * pet at (68, 102) and the description follow the choices. Confirm sends a create request with
     * the preview pet's subType, tier, first stat and stance.
     */
    private void drawAppearance(Renderer g) {
        //上半部
        GameView.clearScreen(0);
        g.drawSprite(manager.fontMedium.getEntry(12), 160, 0, 17);
        g.drawSprite(images.getEntry(113), 15, 0, 20);
        g.setColor(0);
        // The preview pet advances one animation frame every other paint.
        manager.mainPanel.playerPet.moveCount++;
        if (manager.mainPanel.playerPet.moveCount % 2 == 0) {
            manager.mainPanel.playerPet.advanceFrame();
        }
        g.drawSprite(manager.fontMedium.getEntry(0), 68, 82, 3);
        manager.mainPanel.playerPet.paint2(g, 68, 82 + 20);
        g.setColor(8469776);
        for (int row = 0; row < 6; row++) {
            // The tap check sits inside the row loop, so it runs on every pass. A tap on an
            // unselected row sets selected on one pass, then on the next pass matches it and
            // applies the option under the finger before becoming code 5. Once pressedKey is 5, no
            // later pass matches.
            addButton(34832 + row, 2, row * 36 + 127, 160, 20);
            int event = GameView.pressedKey;
            if (event < 34838 && event >= 34832) {
                int index = event - 34832;
                if (index == selected) {
                    // Option columns are 20px wide from x 46: touchX 90 gives (90-46)/20 = 2. A
                    // column outside the row's range keeps the current choice.
                    byte option = (byte) ((GameView.touchX - 46) / 20);
                    switch (selected) {
                        case 0:
                            if (option < 0 || option >= 4) {
                                option = newMage_raceIndex;
                            }
                            newMage_raceIndex = option;
                            applyAppearance();
                            break;
                        case 1:
                            if (option < 0 || option >= 2) {
                                option = newMage_genderIndex;
                            }
                            newMage_genderIndex = option;
                            // Gender also goes straight to the pet's subType, which the gender
                            // icons and the create request read.
                            manager.mainPanel.playerPet.subType = newMage_genderIndex;
                            applyAppearance();
                            break;
                        case 2:
                            if (option < 0 || option >= 3) {
                                option = newMage_faceIndex;
                            }
                            newMage_faceIndex = option;
                            applyAppearance();
                            break;
                        case 3:
                            if (option < 0 || option >= 2) {
                                option = newMage_hairIndex;
                            }
                            newMage_hairIndex = option;
                            applyAppearance();
                            break;
                        default:
                            break;
                    }
                    // Code 5 does nothing for rows 0-3; for rows 4 and 5 it opens the name input
                    // or sends the request.
                    GameView.pressedKey = 5;
                } else {
                    selected = index;
                }
            }
        }
        //选择信息框
        for (int row = 0; row < 5; row++) {
            int fillColor = row == selected ? 6960660 : 10647131;
            int borderColor = row == selected ? 16746496 : 6960660;
            manager.drawRoundPanel(g, 45, row * 36 + 126, 78, 30, fillColor, borderColor, 8740164);
            GameView.drawRegion(images.getEntry(129), 9, row * 36 + 129, 0, row * 20, 34, 20);
        }
        // The selected row shows every option side by side; any other row shows only its current
        // choice at x 46.
        for (int option = 0; option < 4; option++) {
            if (selected == 0) {
                g.drawSprite(manager.fontTiny.getEntry(option + 6), option * 20 + 46, 129 - 3, 20);
            } else {
                g.drawSprite(manager.fontTiny.getEntry(newMage_raceIndex + 6), 46, 129 - 3, 20);
            }
        }
        int y = 129 + 36;
        for (int option = 0; option < 2; option++) {
            if (selected == 1) {
                g.drawSprite(manager.fontTiny.getEntry(option + 4), option * 20 + 46, y - 3, 20);
            } else {
                g.drawSprite(manager.fontTiny.getEntry(manager.mainPanel.playerPet.subType + 4), 46, y - 3, 20);
            }
        }
        y += 36;
        for (int option = 0; option < 3; option++) {
            // Face sprites are fontSmall entries 80 + race*6 + gender*3 + face, six per race.
            // Example: race 2, gender 1, face 0 gives entry 95. Each is drawn in an 18px black box
            // clipped to 16x16, and the clip goes back to full screen afterwards.
            int base = newMage_raceIndex * 6 + newMage_genderIndex * 3;
            int x;
            int part;
            if (selected == 2) {
                x = 46 + option * 20;
                part = base + option;
            } else {
                part = base + newMage_faceIndex;
                x = 46;
            }
            g.setColor(0);
            g.fillRect(x, y - 3, 18, 18);
            g.clipRect(x + 1, y - 3 + 1, 16, 16);
            if (selected == 2) {
                Bitmapper sprite = manager.fontSmall.getEntry(part + 80);
                g.drawSprite(sprite, x + 9, 9 + 198, 3);
            } else {
                Bitmapper sprite = manager.fontSmall.getEntry(part + 80);
                g.drawSprite(sprite, 9 + 46, 9 + 198, 3);
            }
            g.clipRect(0, 0, 320, 480);
        }
        y += 36;
        for (int option = 0; option < 2; option++) {
            if (selected == 3) {
                // Hair sprites are fontTiny entries race%2*2 + hair, so races 0 and 2 share
                // entries 0-1 and races 1 and 3 share entries 2-3.
                g.drawSprite(manager.fontTiny.getEntry(newMage_raceIndex % 2 * 2 + 0 + option), option * 20 + 46, y - 3, 20);
            } else {
                g.drawSprite(manager.fontTiny.getEntry(newMage_raceIndex % 2 * 2 + 0 + newMage_hairIndex), 46, y - 3, 20);
            }
        }
        //选中框
        byte mark;
        // Picks the column of the current choice for the highlight box. Rows 4 and 5 fall through
        // to hair, but the box is drawn only for rows below 4.
        if (selected == 1) {
            mark = manager.mainPanel.playerPet.subType;
        } else if (selected == 0) {
            mark = newMage_raceIndex;
        } else if (selected == 3 || selected != 2) {
            mark = newMage_hairIndex;
        } else {
            mark = newMage_faceIndex;
        }
        if (selected < 4) {
            g.setColor(29116);
            g.strokeRect(mark * 20 + 46 - 1, (selected >= 3 ? 3 : selected) * 36 + 125, 20, 20);
            g.setColor(65535);
            g.strokeRect(mark * 20 + 46, (selected >= 3 ? 3 : selected) * 36 + 126, 18, 18);
        }
        //角色名称
        int nameY = y + 33;
        g.setColor(16767488);
        int offset = scrollTick;
        manager.guildPanel.drawScrollingText(g, charName, offset, 1, 49, nameY - 3, 70, 16767488, 20);
        if (GameView.frameCount % 2 == 1) {
            scrollTick++;
        }
        g.setColor(8469776);
        int confirmY = nameY + 36;
        if (selected == 5) {
            g.drawSprite(images.getEntry(69), 9, confirmY + 9, 6);
        }
        g.drawSprite(images.getEntry(116), 46, confirmY, 20);
        g.drawSprite(images.getEntry(3), 316, 476, 40);
        addButton(4, 260, 450, 60, 30);
        switch (GameView.pressedKey) {
            case 4:
                setPendingScene(7);
                break;
            case 5:
            case 12:
            case 23:
                //输入姓名
                if (selected == 4) {
                    manager.widgetRoot.show("输入角色名", "", 8, 2);
                }
                if (selected == 5) {
                    PacketDispatcher.enabledFeatures = 0;
                    // The byte array holds the values applyAppearance derived from the four
                    // choices; the reply comes back as event 327692.
                    manager.sendPacketWithId(Loader.instance.createCharacterRequest(PollTask.selectedServer, charName,
                            new byte[]{manager.mainPanel.playerPet.subType, manager.mainPanel.playerPet.tier,
                                    (byte) manager.mainPanel.playerPet.stats[0], manager.mainPanel.playerPet.stance}), 12);
                }
                break;
            case 9:
            case 19:
                selected = GameView.prevIndex(selected, 6, false);
                break;
            case 11:
            case 21:
                // Left steps the selected row's choice within its range. applyAppearance then runs
                // for every row, rows 4 and 5 included.
                switch (selected) {
                    case 0:
                        newMage_raceIndex = (byte) GameView.prevIndex(newMage_raceIndex, 4, true);
                        break;
                    case 1:
                        newMage_genderIndex = (byte) GameView.prevIndex(newMage_genderIndex, 2, true);
                        manager.mainPanel.playerPet.subType = newMage_genderIndex;
                        break;
                    case 2:
                        newMage_faceIndex = (byte) GameView.prevIndex(newMage_faceIndex, 3, true);
                        break;
                    case 3:
                        newMage_hairIndex = (byte) GameView.prevIndex(newMage_hairIndex, 2, true);
                        break;
                    default:
                        break;
                }
                applyAppearance();
                break;
            case 13:
            case 22:
                switch (selected) {
                    case 0:
                        newMage_raceIndex = (byte) GameView.nextIndex(newMage_raceIndex, 4, true);
                        break;
                    case 1:
                        newMage_genderIndex = (byte) GameView.nextIndex(newMage_genderIndex, 2, true);
                        manager.mainPanel.playerPet.subType = newMage_genderIndex;
                        break;
                    case 2:
                        newMage_faceIndex = (byte) GameView.nextIndex(newMage_faceIndex, 3, true);
                        break;
                    case 3:
                        newMage_hairIndex = (byte) GameView.prevIndex(newMage_hairIndex, 2, true);
                        break;
                    default:
                        break;
                }
                applyAppearance();
                break;
            case 15:
            case 20:
                selected = GameView.nextIndex(selected, 6, false);
                break;
            case 327692:
                // A refused character (an empty or taken name) stays on this screen with the
                // server's text.
                if (manager.pendingCommand == 0) {
                    manager.mainPanel.leaveMap(true);
                } else {
                    manager.messagePanel.showError();
                }
                break;
            default:
                break;
        }
        //人物描述
        String description = selected == 3
                ? appearanceTexts.get(newMage_raceIndex % 2 * 2 + newMage_hairIndex)
                : appearanceTexts.get(newMage_raceIndex + 4);
        g.strokeRect(160, 90, 98, 260);
        drawWrappedText(g, description, 160, 90, 98, 260);
        // The header shows a faction label chosen by isHighTier, the class name from stance and
        // tier, and emblem 21 or 22 to match.
        boolean empire = manager.mainPanel.playerPet.isHighTier();
        g.drawString(empire ? "帝国" : "联邦", 160, 38, 20);
        g.drawString(manager.guildPanel.getClassName(manager.mainPanel.playerPet.stance,
                manager.guildPanel.isSmallIndex(manager.mainPanel.playerPet.tier)), 160, 62, 20);
        g.drawSprite(images.getEntry(empire ? 21 : 22), 160 + 60, 62 + 24, 36);
    }

    /**
     * Shows three rows, each two fields of versionText. Confirming row 1 or 2 passes a fixed
     * address to SmsSender.send, and row 0 does nothing. Events 196659 and 196664 send
     * Loader.getHomepage(). Event 327710 compares Loader.version with the client version and shows
     * either the newer version or message 56.
     */
    private void drawAboutPage(Renderer g) {
        drawBackground(g, -1);
        //选中框
        GameMain.drawHighlightBox(g, 5, selected * 66 + 5, 310, 68);
        for (int row = 0; row < 3; row++) {
            addButton(34832 + row, 0, row * 66 + 5, 320, 68);
        }
        int event = GameView.pressedKey;
        if (event < 34835 && event >= 34832) {
            int index = event - 34832;
            if (index == selected) {
                GameView.pressedKey = 5;
            } else {
                selected = index;
            }
        }
        g.drawSprite(images.getEntry(69), 10, selected * 66 + 10 + 24, 36);
        String[] strings = StringUtil.split(versionText, '|');
        int row = 0;
        int y = 10;
        while (row < 3) {
            int color;
            if (row == selected) {
                color = 16777215;
            } else {
                color = 16770915;
            }
            GameMain.drawOutlinedText(g, strings[row * 2], 10 + 30, y, color, 4721923, 20);
            GameMain.drawOutlinedText(g, strings[row * 2 + 1], 10 + 30, y + 29, color, 4721923, 20);
            row++;
            y += 66;
        }
        g.drawSprite(images.getEntry(7), 4, (495 - 15) - 4, 36);
        g.drawSprite(images.getEntry(3), 316, (495 - 15) - 4, 40);
        GameMain.addBottomSoftKeyZones(440, true);
        switch (GameView.pressedKey) {
            case 4:
                setPendingScene(2);
                break;
            case 5:
            case 23:
                switch (selected) {
                    case 1:
                        SmsSender.send("http://a.9game.cn");
                        // Returning here ends paint for the frame; nothing in this method follows
                        // the switch.
                        return;
                    case 2:
                        SmsSender.send("http://a.9game.cn");
                        return;
                    default:
                        return;
                }
            case 9:
            case 19:
                selected = GameView.prevIndex(selected, 3, true);
                break;
            case 15:
            case 20:
                selected = GameView.nextIndex(selected, 3, true);
                break;
            case 196659:
            case 196664:
                SmsSender.send(Loader.getHomepage());
                break;
            case 327710:
                if (Loader.version > Loader.CLIENT_VERSION) {
                    // The version is shown as major = bits 28-31, minor = bits 20-27, build = bits
                    // 0-15. Example: 0x10200003 shows "1.2.3"; bits 16-19 are not shown.
                    manager.messagePanel.show(51, (Loader.version >> 28) + "." + (Loader.version >> 20 & 0xff) + "." + (Loader.version & 0xffff), 1, 1);
                    break;
                }
                manager.messagePanel.show(56, null, 1, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public void paint(Renderer g) {
        // Runs every frame, so the idle timeout stays at -1 for as long as any login scene shows.
        manager.connector.idleTimeout = -1;
        switch (sceneId) {
            case 1:
                //启动页，点屏幕
                if (GameView.pressedKey != 268435455) {
                    setPendingScene(2);
                }
                drawBackground(g, GameView.frameCount);
                if (tick < 4) {
                    GameMain.drawBorderedString(GameView.graphics, "点击屏幕开始", 160, 432, 17, 0, 16777215);
                }
                tick++;
                tick &= 7;
                break;
            case 2: {
                // 主页面
                drawBackground(g, GameView.frameCount);
                // Menu size comes from the setting at 4945, which handleLoginResponse writes: 0
                // gives seven entries, 3 gives five, anything else six. Example: a default-type
                // login response turns 0 into 2, so the next visit shows six entries.
                int menuMode = GameView.readIntBytes(4945, 0);
                int action;
                if (menuMode == 0) {
                    action = drawItemList(g, 7, 106181136);
                } else if (menuMode == 3) {
                    action = drawItemList(g, 5, 414769);
                } else {
                    action = drawItemList(g, 6, 6636321);
                }
                // When setting 4914 is 0, the chosen action goes to openMenu instead of
                // being handled here.
                boolean useMenu = GameView.readIntBytes(4914, 0) == 0;
                //选择对应的按钮
                switch (action) {
                    case 0:
                    case 1://登录
                    case 2://注册
                        handleAction(useMenu, action);
                        break;
                    // Action 3 opens the about page (scene 10), actions 4 and 5 hand over to
                    // guildPanel scenes 1 and 2, and action 6 requests exit.
                    case 3:
                        setPendingScene(10);
                        break;
                    case 4:
                        manager.guildPanel.setPendingScene(1);
                        break;
                    case 5:
                        manager.guildPanel.setPendingScene(2);
                        break;
                    case 6://退出
                        GameView.requestExit();
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    // After a login reply: with Loader.updateFlag set, guildPanel scene 59 opens;
                    // otherwise the server list opens and the connection is closed. The login form
                    // repeats this path.
                    case 328150:
                        if (Loader.updateFlag > 0) {
                            manager.guildPanel.setPendingScene(59);
                            break;
                        }
                        setPendingScene(6);
                        manager.connector.closeConnection();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 4: {
                //音效
                addButton(34832, 0, 226 + 48 - 3, 320, 30);
                addButton(34833, 0, 226 + 72 + 3, 320, 30);
                int event = GameView.pressedKey;
                if (event < 34834 && event >= 34832) {
                    int index = event - 34832;
                    if (index == selected) {
                        GameView.pressedKey = 5;
                    } else {
                        selected = index;
                    }
                }
                switch (GameView.pressedKey) {
                    case 5:
                    case 12:
                    case 23:
                        // Off stops the music, stores level 0 at 4865 and clears flag bit 0; on
                        // stores level 100 and sets the bit. Both then go to the splash, scene 1.
                        if (selected == 0) {
                            GameView.stopMusic();
                            GameView.soundLevel = 0;
                            GameView.writeIntBytes(GameView.soundLevel, 4865, 0);
                            manager.guildPanel.setFlagBit(0, false);
                        } else {
                            GameView.soundLevel = 100;
                            GameView.writeIntBytes(GameView.soundLevel, 4865, 0);
                            manager.guildPanel.setFlagBit(0, true);
                        }
                        setPendingScene(1);
                        break;
                    case 9:
                    case 19:
                        selected = 0;
                        break;
                    case 15:
                    case 20:
                        selected = 1;
                        break;
                    default:
                        break;
                }
                GameView.clearScreen(0);
                g.drawSprite(manager.fontMedium.getEntry(12), 160, 0, 17);
                GameMain.drawThickOutlinedText(g, "要打开音效吗", 160, 226, 3545093, 16768396, 17);
                g.setColor(0);
                int optionTop = 226 + 48;
                // The bar at y 271 or 299 lines up with the two touch zones above.
                g.fillRect(0, selected * 28 + 274 - 3, 320, 30);
                GameMain.drawThickOutlinedText(g, "关闭", 160, 226 + 48 - 0, 3545093, 16768396, 17);
                GameMain.drawThickOutlinedText(g, "开启", 160, 226 + 72 - 0 + 6, 3545093, 16768396, 17);
                break;
            }
            case 5://注册
            case 9://登录
            {
                GameView.clearScreen(0);
                g.drawSprite(manager.fontMedium.getEntry(12), 160, 0, 17);
                g.setColor(0);
                // The form top is fixed at 60; each row below it is 36px tall.
                int top = 60 < 0 ? 0 : 60;
                // Rows 2-5 get a highlight box; rows 0 and 1 show the choice through the colored
                // border of their input boxes instead.
                if (selected > 1) {
                    GameMain.drawHighlightBox(g, 2, top - 2 + selected * 36, 310, 36);
                }
                // Touch zones for the six rows and soft keys exist only when hasTouch reports a
                // touch screen; key codes work either way.
                if (hasTouch()) {
                    for (int row = 0; row < 6; row++) {
                        addButton(34832 + row, 46, row * 36 + (top - 2), 320, 36);
                    }
                    GameMain.addBottomSoftKeyZones(440, true);
                }
                int event = GameView.pressedKey;
                if (event < 34838 && event >= 34832) {
                    int index = event - 34832;
                    if (index == selected) {
                        GameView.pressedKey = 5;
                    } else {
                        selected = index;
                    }
                }
                GameMain.drawOutlinedText(g, "用户", 50, top, 16770915, 4721923, 20);
                int userColor = selected == 0 ? 15966756 : 6960660;
                manager.drawDimBox(g, 100, top, 160, userColor);
                GameMain.drawThickOutlinedText(g, username, 100 + 2, top, 16770915, 4721923, 20);
                int y = top + 36;
                GameMain.drawOutlinedText(g, "密码", 50, y, 16770915, 4721923, 20);
                int passwordColor = selected == 1 ? 15966756 : 6960660;
                manager.drawDimBox(g, 100, y, 160, passwordColor);
                GameMain.drawThickOutlinedText(g, password, 100 + 2, y, 16770915, 4721923, 20);
                g.drawSprite(images.getEntry(69), 10, top + 14 + selected * 36, 6);
                y += 36;
                if (sceneId == 9) {
                    GameMain.drawOutlinedText(g, "登录", 50, y, 16770915, 4721923, 20);
                } else {
                    GameMain.drawOutlinedText(g, "注册", 50, y, 16770915, 4721923, 20);
                }
                y += 36;
                GameMain.drawOutlinedText(g, "修改密码", 50, y, 4845151, 4721923, 20);
                y += 36;
                GameMain.drawOutlinedText(g, "找回密码", 50, y, 14458623, 4721923, 20);
                y += 36;
                GameMain.drawOutlinedText(g, "网络设定", 50, y, 16744492, 4721923, 20);
                y += 41;
                manager.drawHighlightPanel(g, 10, y, 300, 92);
                y += 10;
                g.setColor(8469776);
                switch (selected) {
                    case 0:
                        g.drawString("按数字键5或中键", 320 / 2, y, 17);
                        y += 24;
                        g.drawString("输入字母数字组合", 320 / 2, y, 17);
                        break;
                    case 1:
                        g.drawString("按数字键5或中键", 320 / 2, y, 17);
                        y += 24;
                        g.drawString("输入字母或数字组合", 320 / 2, y, 17);
                        g.drawString("请自己记牢哦", 320 / 2, y + 24, 17);
                        break;
                    case 2:
                        g.drawString("开始游戏之旅吧～", 320 / 2, y, 17);
                        break;
                    case 3:
                        g.drawString("如果想修改密码，", 320 / 2, y, 17);
                        y += 24;
                        g.drawString("请按中键，不要改完", 320 / 2, y, 17);
                        g.drawString("却忘记哦", 320 / 2, y + 24, 17);
                        break;
                    case 4:
                        g.drawString("如果绑定过手机，", 320 / 2, y, 17);
                        y += 24;
                        g.drawString("可从此取回密码，", 320 / 2, y, 17);
                        break;
                    case 5:
                        g.drawString("连接有问题时", 320 / 2, y, 17);
                        y += 24;
                        g.drawString("在这里进行调整。", 320 / 2, y, 17);
                        break;
                    default:
                        break;
                }
                g.drawSprite(images.getEntry(7), 4, (495 - 15) - 4, 36);
                g.drawSprite(images.getEntry(3), 316, (495 - 15) - 4, 40);
                switch (GameView.pressedKey) {
                    case 4:
                        setPendingScene(2);
                        break;
                    case 5:
                    case 12:
                    case 23:
                        // Rows 0 and 1 open a 20-character text widget (ids 0 and 1). Row 2
                        // registers or logs in. Rows 3 and 5 hand over to guildPanel scenes 11 and
                        // 69, and row 4 asks for an id with widget id 24.
                        switch (selected) {
                            case 0:
                                manager.widgetRoot.show("星河ID", "", 20, 0);
                                manager.widgetRoot.setHint("请输入星河ID(1—20位字母和数字组合)，ID可直接登录portal.example官方网站");
                                break;
                            case 1:
                                manager.widgetRoot.show("输入密码", "", 20, 1);
                                manager.widgetRoot.setHint("请输入密码，密码只能使用字母和数字组合");
                                break;
                            case 2:
                                // On the register form (scene 5), row 2 sends a connect request
                                // and then a register request with the typed name and password, id
                                // 470.
                                if (sceneId != 9) {
                                    manager.sendPacket(Loader.createConnectRequest());
                                    manager.sendPacketWithArg(Loader.instance.createRegisterRequest(username, password), 470, -1);
                                    break;
                                }
                                // After error 49 or 50, the login row opens friendPanel scene 74
                                // until a successful reply clears detected.
                                if (detected) {
                                    manager.friendPanel.setPendingScene(74);
                                    break;
                                }
                                login(0, 1);
                                break;
                            case 3:
                                manager.guildPanel.setPendingScene(11);
                                break;
                            case 4:
                                manager.widgetRoot.show("星河ID", "", 20, 24);
                                manager.widgetRoot.setHint("请输入希望取回密码的星河ID");
                                break;
                            case 5:
                                manager.guildPanel.setPendingScene(69);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                    case 19: {
                        selected = GameView.prevIndex(selected, 6, false);
                        String trace = "reg up " + selected;
                        break;
                    }
                    case 15:
                    case 20: {
                        selected = GameView.nextIndex(selected, 6, false);
                        String trace = "reg down " + selected;
                        break;
                    }
                    case 196634://发送短信
                        manager.friendPanel.setPendingScene(74);
                        break;
                    // Result of a request: pendingCommand 0 moves on as in the main menu; 49 and
                    // 50 set detected and keep the error text for drawGlyphs; any other value only
                    // dismisses the message.
                    case 327681:
                        switch (manager.pendingCommand) {
                            case 0:
                                detected = false;
                                if (Loader.updateFlag > 0) {
                                    manager.guildPanel.setPendingScene(59);
                                    break;
                                }
                                setPendingScene(6);
                                manager.connector.closeConnection();
                                break;
                            case 49://密码输入错误
                                detected = true;
                                bmpData = manager.connector.lastTask.errorText;
                                manager.messagePanel.showText("密码输入错误");
                                break;
                            case 50:
                                detected = true;
                                manager.messagePanel.show(26, null, 1, 0);
                                bmpData = manager.connector.lastTask.errorText;
                                break;
                            default:
                                manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    // With no username in Loader, pendingCommand picks the recovery: 19, 21 and 22
                    // clear the password and select row 1; 32, 33, 35 and 36 clear every field and
                    // select row 0.
                    case 328150:
                        if (Loader.instance.username.length() == 0) {
                            switch (manager.pendingCommand) {
                                case 0:
                                    if (Loader.updateFlag > 0) {
                                        manager.guildPanel.setPendingScene(59);
                                        break;
                                    }
                                    setPendingScene(6);
                                    manager.connector.closeConnection();
                                    break;
                                case 19:
                                case 21:
                                case 22:
                                    manager.messagePanel.dismiss();
                                    password = "";
                                    selected = 1;
                                    break;
                                case 32:
                                case 33:
                                case 35:
                                case 36:
                                    manager.messagePanel.dismiss();
                                    username = "";
                                    password = "";
                                    token = "";
                                    selected = 0;
                                    break;
                                default:
                                    manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        }
                        // With a username, any positive pendingCommand just dismisses the message;
                        // 0 or a negative value moves on.
                        if (manager.pendingCommand > 0) {
                            manager.messagePanel.dismiss();
                            break;
                        }
                        //开始加载游戏
                        if (Loader.updateFlag > 0) {
                            manager.guildPanel.setPendingScene(59);
                            break;
                        }
                        setPendingScene(6);
                        manager.connector.closeConnection();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6://服务器列表
                drawServerList(g);
                break;
            case 7://选择角色
                drawCharacterSelect(g);
                break;
            case 8://创建角色
                drawAppearance(g);
                break;
            case 10:
                drawAboutPage(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the title backdrop and advances opening_state once per call, so the animation moves
     * one step per frame of whichever scene calls it. A negative frameCounter hides the dropping
     * title sprite; the server list and about page pass -1.
     */
    public void drawBackground(Renderer g, int frameCounter) {
        //背景
        if (opening_state == 5) {
            g.setColor(12712703);
        } else {
            g.setColor(5067191);
        }
        g.fillRect(0, 0, 320, 480);
        if (opening_state == 4) {
            g.drawSprite(manager.fontMedium.getEntry(4), 0, 150, 20);
        } else {
            g.drawSprite(manager.fontMedium.getEntry(3), 0, 102 + 20, 20);
        }
        int shift = (opening_state == 5 ? 2 : 0);
        g.drawSprite(manager.fontMedium.getEntry(5), 0, 270 + shift, 20);
        // States 0-5 read the tables; from state 6 on, the sprite and logo stay at the index-5
        // position.
        if (opening_state < opening_x.length) {
            if (opening_x[opening_state] != 0) {
                g.drawSprite(manager.fontMedium.getEntry(8), opening_x[opening_state], opening_y[opening_state], 20);
                if (opening_state == 4) {
                    g.drawSprite(manager.fontMedium.getEntry(6), opening_x[opening_state] + opening_txt_x, opening_y[opening_state] + opening_txt_y, 20);
                }
                if (opening_state == 5) {
                    g.drawSprite(manager.fontMedium.getEntry(7), opening_x[opening_state] + opening_logo_dx, opening_y[opening_state] + opening_logo_dy, 20);
                }
            }
        } else {
            g.drawSprite(manager.fontMedium.getEntry(8), opening_x[5], opening_y[5], 20);
            g.drawSprite(manager.fontMedium.getEntry(7), opening_x[5] + opening_logo_dx, opening_y[5] + opening_logo_dy, 20);
        }
        if (frameCounter >= 0) {
            // The title falls 24px per state: state 0 draws it at y 4-240 = -236, state 10 at y 4,
            // then y -1 at state 11 and y 9 at state 12 before it rests at y 4, giving a small
            // bounce.
            int drop = opening_state < 10 ? 24 * (10 - opening_state) : 0;
            drop = opening_state == 11 ? 5 : drop;
            drop = opening_state == 12 ? -5 : drop;
            g.drawSprite(manager.fontMedium.getEntry(2), 160, 4 - drop, 17);
        }
        opening_state++;
        // The corner labels appear only on the splash and the main menu; the version color changes
        // while Gamelet.counter is above 0.
        if (sceneId == 1 || sceneId == 2) {
            GameMain.drawThickOutlinedText(g, "永久免费", 320, 0, 16777215, 16711680, 24);
            GameMain.drawThickOutlinedText(g, "V1." + StringUtil.zeroPad(11, 2), 320, 480 - 24, Gamelet.counter > 0 ? 16711680 : 16777096, 2432572, 24);
        }
        // Weather is drawn over the backdrop only in mode 3; resolveScene(1) calls setWeather(3).
        if (manager.mainPanel.weatherMode == 3) {
            manager.mainPanel.drawWeather(g);
        }
    }

    /**
     * Draws bmpData as a 40x30 bitmap on a black box: four parts of 80 hex characters, each part
     * ten pixel columns, placed 10px apart. Non-empty text shorter than 320 characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    void drawGlyphs(Renderer g, int color, int x, int y) {
        if (bmpData.length() != 0) {
            g.setColor(0);
            g.fillRect(x, y, 40, 30);
            g.setColor(color);
            for (int part = 0; part < 4; part++) {
                drawBitmapString(g, bmpData.substring(part * 10 * 8, (part + 1) * 10 * 8), x, y);
                x += 10;
            }
        }
    }

    // 每8个十六进制字符为一列像素，按位画竖线
    void drawBitmapString(Renderer g, String s, int x, int y) {
        // Eight hex digits are parsed as a long, so values with the top bit set stay positive;
        // only bits 0-29 are used, and bit n is the pixel at y+n.
        for (int column = 0, offset = 0; column < 10; column++, offset += 8) {
            long val = Long.parseLong(s.substring(offset, offset + 8), 16);
            int y1 = -1;
            for (int bit = 0; bit < 30; bit++) {
                // Vertical runs of set bits are drawn as one line each. Example: "0000000F" sets
                // bits 0-3; the run starts at bit 0 and is drawn from y to y+4 when bit 4 is found
                // clear.
                if ((1 << bit & val) > 0) {
                    if (y1 < 0) {
                        y1 = bit;
                    }
                } else if (y1 >= 0) {
                    g.drawLine(x, y1 + y, x, bit + y);
                    y1 = -1;
                }
            }
            // A run still open at bit 29 is closed at y+30.
            if (y1 >= 0) {
                g.drawLine(x, y1 + y, x, y + 30);
            }
            x++;
        }
    }

    /**
     * Lays out text in fixed cells: 20px per character, 24px per line, with a 2px inset inside a
     * clip of width by height. Example: width 98 and height 260 give 94/20 = 4 characters per line
     * and 256/24 = 10 lines. Empty text gives 0 lines and draws nothing.
     */
    void drawWrappedText(Renderer g, String text, int x, int y, int width, int height) {
        int x1 = x, y1 = y;
        int h;
        g.clipRect(x1, y1, width, height);
        x1 += 2;
        y1 += 2;
        int perLine = (width - 4) / 20;
        int lineCount = text.length() / perLine;
        h = (height - 4) / 24;

        // A partial last line counts: 45 characters at 4 per line give 11 + 1 = 12 lines.
        if (text.length() % perLine > 0) {
            lineCount++;
        }
        // Scrolls only when the text needs more than h-1 lines. mOffsetY grows every other frame;
        // for its first 8 steps the text stays put, and then it moves up 1px per 2 steps. Once the
        // shift passes the full text height, mOffsetY becomes -(h-1)*24, so the text restarts that
        // far down and rises back into place.
        if (lineCount > h - 1) {
            if ((mOffsetY - 8) / 2 < lineCount * 24) {
                if (GameView.frameCount % 2 == 1) {
                    mOffsetY++;
                }
            } else {
                mOffsetY = (h - 1) * -24;
            }
            if (mOffsetY > 8) {
                y1 -= (mOffsetY - 8) / 2;
            } else if (mOffsetY < 0) {
                y1 -= mOffsetY;
            }
        }
        GameMain.setTextColor(8469776);
        int start = 0;
        for (int line = 0; line < lineCount; line++) {
            // Every line takes perLine characters except the last, which takes whatever remains.
            GameMain.drawColoredString(g, text.substring(start, (line == lineCount - 1 ? text.length() - start : perLine) + start), x1, y1, 20);
            y1 += 24;
            start += perLine;
        }
        // The clip goes back to the full 320x480 screen for the caller.
        g.clipRect(0, 0, 320, 480);
    }

    /**
     * Draws a price label at y. In compact mode the number pair goes at x 70 on the same row when
     * either price is non-zero, and y moves down for each step; no description is drawn. Otherwise
     * the pair is right-aligned at x 310 and the description is wrapped below, over lines rows of
     * 24px.
     */
    void drawPriceRow(Renderer g, String string, int y, int lines, int pricePoints, int priceYuan,
                      boolean compact) {
        g.setColor(8469776);
        g.drawString("价格: ", 10, y, 20);
        if (compact) {
            if (priceYuan != 0 || pricePoints != 0) {
                manager.drawNumberPair(priceYuan, pricePoints, 10 + 60, y, 2, true);
                y += 24;
            }
        }
        if (compact) {
            y += 24;
        }
        if (priceYuan != 0 || pricePoints != 0) {
            if (!compact) {
                // 绘制钱
                manager.drawNumberPair(priceYuan, pricePoints, 320 - 10, y, 2, false);
            }
        }
        if (!compact) {
            drawWrappedTextLine(g, string, y + 24, lines);
        }
    }

    public void readCharacterList(PacketRecord reader, DataInputStream stream) throws IOException {
        // The first two ints are read and dropped, keeping the stream aligned with the count byte
        // that follows.
        stream.readInt();
        stream.readInt();
        loadMode = stream.readByte();
        // A negative count carries, in order, the server byte, the character id and the address
        // string instead of character records.
        if (loadMode < 0) {
            PollTask.selectedServer = stream.readByte();
            Loader.instance.charId = stream.readInt();
            Loader.instance.address = reader.readString();
            // -100 leaves the session status and readyFlag untouched. Any other negative value
            // forces the status negative, and -2 also sets TableScreen.readyFlag; the others name
            // a character left in the world by offline hosting, whose result is fetched on entry.
            if (loadMode != -100) {
                Loader.instance.status = -Math.abs(Loader.instance.status);
                manager.mainPanel.offline = loadMode != -2;
                if (loadMode == -2) {
                    TableScreen.readyFlag = true;
                }
            }
            // Every negative case becomes -1, which drawCharacterSelect handles once.
            loadMode = -1;
        } else {
            // Each record becomes units[index+1]; the old unit is reset before the new Pet
            // replaces it, and units[0] is never touched here.
            for (short index = 0; index < loadMode; index++) {
                manager.mainPanel.units[index + 1].reset();
                Pet pet = new Pet(manager.mainPanel, (byte) 1, index, stream.readInt());
                pet.load(reader, stream, false, true);
                manager.mainPanel.units[index + 1] = pet;
            }
        }
    }

    /**
     * Reads the login reply in stream order: Loader data, send and receive window bytes, the
     * server table for PollTask and the notice string. It then stores the credentials and the menu
     * mode (offset 4945) according to type and saves. A connector that is not available after the
     * windows are set gets them reset and shows message 1.
     */
    public void handleLoginResponse(PacketRecord reader, DataInputStream stream, int type) throws IOException {
        Loader.instance.read(reader, stream, type);
        manager.connector.sendWindow = (short) stream.readUnsignedByte();
        manager.connector.recvWindow = (short) stream.readUnsignedByte();
        if (!manager.connector.isAvailable()) {
            manager.connector.resetWindows();
            manager.messagePanel.show(1, null, 1, 0);
        }
        PollTask.readTable(reader, stream);
        Loader.notice = reader.readString();
        // The saved name is read before any write, so type 16899 stores credentials only when none
        // were saved yet.
        String savedName = GameView.readString(1, 0, 20);
        int menuMode = GameView.readIntBytes(4945, 0);
        switch (type) {
            // 16898 stores the credentials and menu mode 2; 16899 sets mode 3, the five-entry
            // menu; other types turn mode 0 into 2 and store the credentials. Name and password
            // sit at offsets 1 and 321, 20 characters each.
            case 16898:
                GameView.writeString(Loader.instance.username, 1, 0, 20);
                GameView.writeString(Loader.instance.password, 321, 0, 20);
                GameView.writeIntBytes(2, 4945, 0);
                break;
            case 16899:
                if (savedName.equals("")) {
                    GameView.writeString(Loader.instance.username, 1, 0, 20);
                    GameView.writeString(Loader.instance.password, 321, 0, 20);
                }
                GameView.writeIntBytes(3, 4945, 0);
                break;
            default:
                if (menuMode == 0) {
                    GameView.writeIntBytes(2, 4945, 0);
                }
                GameView.writeString(Loader.instance.username, 1, 0, 20);
                GameView.writeString(Loader.instance.password, 321, 0, 20);
                break;
        }
        GameView.saveData();
    }

    /**
     * Stores the typed name and moves the cursor to the password row when no password is set yet,
     * otherwise to the login row.
     */
    public void setUsername(String string) {
        username = string;
        if (username != "") {
            String key = "user" + username;
            if (password == "") {
                selected = 1;
            } else {
                selected = 2;
            }
        }
    }

    public void handleAction(boolean useMenu, int action) {
        // When useMenu is set, every action goes to openMenu instead.
        if (useMenu) {
            openMenu();
        } else {
            switch (action) {
                // Action 0 is the quick login: it sets login_fail so the server list later sends
                // quick start, then sends a connect request and a quick-login request with id 470.
                // Actions 1 and 2 open the login and register forms with login_fail cleared.
                case -1:
                    manager.guildPanel.setPendingScene(69);
                    break;
                case 0:
                    login_fail = true;
                    manager.sendPacket(Loader.createConnectRequest());
                    manager.sendPacketWithId(Loader.instance.createQuickLoginRequest(), 470);
                    break;
                case 1:
                    setPendingScene(9);
                    login_fail = false;
                    break;
                case 2:
                    setPendingScene(5);
                    login_fail = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares state for the scene being entered and returns next unchanged, so the switch decides
     * only the side effects.
     */
    @Override
    protected int resolveScene(int next) {
        switch (next) {
            case 1:
                // Splash: loads guild flags from offset 708, starts the title music, restarts the
                // animation, and covers the screen with zone 346740 so any tap leaves.
                manager.guildPanel.flags2 = GameView.readIntBytes(708, 0);
                GameView.playMusic(GameMain.titleMusic);
                opening_state = 0;
                addButton(346740, 0, 0, 320, 480);
                manager.mainPanel.setWeather(3);
                break;
            case 2:
                // Main menu: resets the connector and its poll count and clears the busy flag and
                // message counters; with no saved username the third entry starts selected.
                manager.connector.setState(16896);
                PollTask.pollCount = 0;
                manager.connector.reset();
                FightScene.busy = false;
                selected = 0;
                if (GameView.readString(1, 0, 20) == "") {
                    selected = 2;
                }
                manager.messagePanel.retryCount = 0;
                manager.messagePanel.errorCount = 0;
                break;
            case 4:
                selected = 0;
                break;
            case 5:
            case 9:
                selected = 0;
                // 获取保存的ID和密码
                if (next != 5) {
                    Loader.instance.username = GameView.readString(1, 0, 20);
                    Loader.instance.password = GameView.readString(321, 0, 20);
                } else {
                    Loader.instance.username = "";
                    Loader.instance.password = "";
                    username = Loader.instance.username;
                    password = Loader.instance.password;
                    selected = 2;
                }
                // 判断帐号密码是否为空
                if (Loader.instance.username != "" && Loader.instance.password != "") {
                    username = Loader.instance.username;
                    password = Loader.instance.password;
                    selected = 2;
                    break;
                }
                selected = 0;
                break;
            case 6: {
                // Finds the saved server's position in list order: groups in order, and within
                // each group the items whose id/10 matches the group id/10. Example: groups {10,
                // 20} and items {11, 12, 21} give positions 0, 1 and 2, so a saved 21 selects 2.
                // With no match, row 0 stays selected.
                selected = 0;
                int savedServer = GameView.readIntBytes(4882, 0);
                int position = 0;
                for (int group = 0; PollTask.groupIds != null && group < PollTask.groupIds.length; group++) {
                    for (int index = 0; index < PollTask.itemIds.length; index++) {
                        if (PollTask.itemIds[index] / 10 == PollTask.groupIds[group] / 10) {
                            if (savedServer == PollTask.itemIds[index]) {
                                selected = position;
                                return next;
                            }
                            position++;
                        }
                    }
                }
                break;
            }
            case 7:
                selected = 0;
                scrollOffset = 0;
                scrollTick = 0;
                break;
            case 8:
                selected = 0;
                newMage_raceIndex = 0;
                newMage_hairIndex = 0;
                newMage_faceIndex = 0;
                newMage_genderIndex = 0;
                charName = "";
                // Resets every choice to 0 and builds the default preview before the first frame.
                applyAppearance();
                scrollTick = 0;
                break;
            case 10:
                selected = 0;
                break;
            default:
                break;
        }
        return next;
    }

    /**
     * A full-width box from x 10 to 310 that is lines*24 tall.
     */
    void drawWrappedTextLine(Renderer g, String string, int y, int lines) {
        drawWrappedText(g, string, 10, y, 310 - 10, lines * 24);
    }

    /**
     * Reads the character the server entered, in the fixed order the stream uses, into Loader,
     * playerPet and worldPanel; each read must stay in that order. playerPet.timer takes the
     * character id, which the server list's event 327692 passes back to selectCharacter.
     */
    public void loadGameData(PacketRecord reader, DataInputStream stream)
            throws IOException {
        Loader.instance.address = "";
        manager.worldPanel.lastAction = 0;
        Loader.instance.charId = stream.readInt();
        manager.mainPanel.playerPet.timer = Loader.instance.charId;
        manager.mainPanel.playerPet.load(reader, stream, true, false);
        manager.mainPanel.playerPet.posX = stream.readShort();
        manager.mainPanel.playerPet.posY = stream.readShort();
        manager.mainPanel.playerPet.syncPosition();
        manager.mainPanel.playerPet.mapId = stream.readShort();
        manager.worldPanel.readBase(stream);
        manager.mainPanel.playerPet.level = (byte) stream.readShort();
        manager.worldPanel.timeA = stream.readShort();
        manager.worldPanel.timeB = stream.readShort();
        manager.worldPanel.scoreA = stream.readInt();
        manager.worldPanel.flagsValue = stream.readInt();
        stream.readInt();
        stream.readInt();
        manager.worldPanel.avatarId = stream.readShort();
        manager.worldPanel.flags = stream.readLong();
        manager.worldPanel.bagB.readSlotsSized(stream);
        manager.worldPanel.bagA.readSlotsSized(stream);
        manager.worldPanel.bagD.readSlotsSized(stream);
        manager.worldPanel.readQuests(stream);
        manager.worldPanel.readExtra(reader, stream);
        GameMain.loadLevelTables(stream);
        // Leaves the world panel at state 0, the main panel inactive, features cleared, and the
        // player pet at state 1, step 1.
        manager.worldPanel.state = 0;
        manager.mainPanel.active = false;
        PacketDispatcher.enabledFeatures = 0;
        manager.mainPanel.playerPet.state = 1;
        manager.mainPanel.playerPet.step = 1;
    }

    /**
     * Stores the typed password and moves the cursor to the username row when no name is set yet,
     * otherwise to the login row.
     */
    public void setPassword(String string) {
        password = string;
        if (password != "") {
            if (username == "") {
                selected = 0;
            } else {
                selected = 2;
            }
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * A non-empty name moves the cursor to the confirm row, 5.
     */
    public void setCharName(String string) {
        charName = string;
        if (charName != "") {
            selected = 5;
        }
    }

    /**
     * Rebuilds the preview pet from the four choices: a fresh nine-entry stats array, then tier,
     * stance, subType and base stat; the stat and body tables load after these setters.
     */
    public void applyAppearance() {
        manager.mainPanel.playerPet.stats = new short[9];
        manager.mainPanel.playerPet.setTier(newMage_raceIndex);
        manager.mainPanel.playerPet.setStance(newMage_hairIndex);
        manager.mainPanel.playerPet.subType = newMage_genderIndex;
        manager.mainPanel.playerPet.setBaseStat(newMage_faceIndex);
        manager.mainPanel.playerPet.loadStatTable();
        manager.mainPanel.playerPet.loadBodyData();
        manager.mainPanel.playerPet.setDirection(1);
        // Restarts the description scroll of drawWrappedText for the new choice.
        mOffsetY = 0;
    }

    /**
     * First run (setting 4914 still 0): before any main-menu action the network settings
     * (CharacterMenuPanel scene 69) are shown once. The first run is then marked done, so the
     * action chosen next is handled directly.
     */
    private void openMenu() {
        // Setting 4914 becomes 1 and is saved at once, so paint's useMenu check is false from then
        // on.
        GameView.setMemoryByte((byte) 1, 4914);
        GameView.saveData();
        manager.guildPanel.setPendingScene(69);
    }

    /**
     * The form rows get touch buttons only on a device with a touch screen.
     */
    private boolean hasTouch() {
        return Gamelet.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public LoginScreen(GameMain host) {
        // Every text field starts as an empty string, so the length() calls and the drawing code
        // get a non-null value before any input or reply arrives.
        super((byte) 0, 48 * 1024, host);
        byte[] offsets = {20, 17, 24, 6, 3, 10, 36, 33, 40};
        opening_state = 0;
        login_fail = false;
        username = "";
        password = "";
        charName = "";
        token = "";
        detected = false;
        bmpData = "";
        scrollOffset = 0;
        mOffsetY = 0;
        // Six pipe-separated fields, two per about-page row.
        versionText = "当前版本:|1.11.5885|九游专区||九游论坛|";
    }
}
