/*
 * Draws the character panel's pages and handles their input in the same call: a stat-point page,
 * an attribute page, and an equipment page with a bag grid. Each page shows either the current
 * player (drawable true) or read-only data taken from attrValues through the block offsets in
 * attrIndex2, with equipItems supplying the equipment. Every draw method registers touch areas,
 * turns touches into GameView.pressedKey codes, and then switches on that key, so a key rewritten
 * earlier in the same call reaches the later switches. slotCounts holds the points not yet
 * confirmed, and both the point page and the attribute page preview them. Static helpers build
 * fixed-type PacketBuffer requests, and the setup methods turn manager.panels or manager.menus
 * results into requests or scene changes.
 */
package unnamed;

public final class CharacterMenuPanel extends Scene
{
  /**
   * Bag-grid cell row; combined as selectedRow * 3 + selectedCol + pendingIndex2 to index
   * manager.uiState.itemList.
   */
  int selectedRow;
  int selectedCol;
  /**
   * Read-only source data; each block starts at an offset from attrIndex2, e.g. block 1 holds 11
   * attributes with HP and MP at +11 and +12.
   */
  public short[] attrValues;
  public short[] attrIndex2;
  /**
   * Only in read-only equipment mode: while set, the item popup for ItemPopup.shownItem is drawn,
   * and only keys 4, 5 and 23 are handled, each closing it.
   */
  private boolean showingMenu;
  private int bagSlot;
  private int pageIndex;
  /**
   * Equipment shown in read-only mode; a size of 0 makes every slot draw as empty (item id -1).
   */
  private Inventory equipItems;
  public BinArchive imageBank;
  int cellTotal;
  int listTotal;
  public int pageState = 0;
  /**
   * Pending points per stat row; only indices 0..7 are changed by the point page, yet all 11 are
   * passed to computeTotalBonus.
   */
  public short[] slotCounts = new short[11];
  /**
   * Highlighted stat row on the point page, kept in 0..7 by wrap-around navigation.
   */
  private short selectedIndex = 0;
  /**
   * Two characters per equipment slot, read at flagByte * 2; its 20 characters cover the 10 slots.
   */
  private String partNames = "\u9879\u94fe\u5e3d\u5b50\u526f\u624b\u80a9\u8180\u978b\u5b50\u5750\u9a91\u8863\u670d\u62a4\u8155\u4e3b\u624b\u6212\u6307";
  /**
   * Selected equipment slot, 0..9, used both as the highlight and as the index into partNames and
   * the slot arrays.
   */
  byte flagByte;
  int equipId;
  private String titleText;
  /**
   * When set, the next close also schedules scene 77, and the flag is cleared so this happens
   * once.
   */
  boolean confirmPending;
  /**
   * True while focus is in the bag grid rather than on the equipment slots; it decides which input
   * switch runs.
   */
  boolean inBag;
  /**
   * Advanced on every odd frame, so the scrolling name moves one step per two frames.
   */
  public int scrollOffset;
  /**
   * List position of the first visible bag cell; added to grid cell indices to get item-list
   * positions.
   */
  int pendingIndex2;
  private int selectedEntry;
  private int entryCount;
  public String labelText;
  private DataTable giftList;
  private DataTable activityList;

  /**
   * 绘制属性加点页。drawable 为 true 时显示当前角色并允许加点，否则只读显示 attrValues 中的数据。
   */
  private void drawPointPage(Renderer session, boolean drawable)
  {
    GameView.beginDraw(0);
    manager.drawBackground(session, 0, 480);
    session.drawImage(manager.sprites.getImage(0), 48, 58, 3);
    drawMemberSlot(session, equipId, 48, 73, drawable);
    if (drawable) {
      manager.drawFrameBox(manager.player.frameX, manager.player.frameY, 310, 2, 2, false);
    }
    session.drawImage(imageBank.getImage(133), 81, 38, 20);
    // Level comes from charData in editable mode, otherwise from the second entry of block 3 of
    // attrValues.
    GameMain.drawNumber(session, imageBank.getImage(124), 114, 38, drawable ? (int) manager.session.charData.level : (int) attrValues[attrIndex2[3] + 1], 0, false, 20, 11, 12);
    if (drawable) {
      drawStatRows(session, 85, 62, manager.player.currentHp, manager.player.currentMp, manager.player.stats[0], manager.player.stats[1], true, true);
    } else {
      // Read-only HP and MP sit at offsets +11 and +12 of block 1, and the two stats after them at
      // +0 and +1.
      drawStatRows(session, 85, 62, attrValues[attrIndex2[1] + 11], attrValues[attrIndex2[1] + 12], attrValues[attrIndex2[1]], attrValues[attrIndex2[1] + 1], true, true);
    }
    // A faction value below 2 selects index 0 (image 22, first label); e.g. faction 3 keeps 1 and
    // draws image 21 with the other label.
    int empire = 1;
    short faction = manager.session.charData.faction;
    if ((!drawable ? attrValues[attrIndex2[7] + 1] : faction) < 2) {
      empire = 0;
    }

    session.drawImage(imageBank.getImage(empire != 0 ? 21 : 22), 230, 62, 17);
    session.setColor(8469776);
    session.drawString(empire == 0 ? "联邦" : "帝国", 242, 60, 20);
    manager.drawGradientBox(session, 143, 30, 93, 28, 6960660, 14534278, 6960660);
    session.setColor(16777215);
    int scroll = scrollOffset;
    drawScrollingText(session, drawable ? manager.session.charData.name : labelText, scroll, 1, 147, 30, 85, 16777215, 20);
    if (GameView.frameCount % 2 == 1) {
      scrollOffset++;
    }
    manager.drawPanelBox(session, 10, 99, 300, 236, 16502951, 6965302);
    int topY;
    if (drawable) {
      // Remaining points are statPoints minus sumStats(); the rows start one 24-pixel line lower
      // to leave room for this line.
      GameMain.drawShadowText(session, "剩余点数" + (manager.player.statPoints - sumStats()), 74, 109, 16759296, 4000015, 20);
      topY = 109 + 24;
    } else {
      topY = 109;
    }
    int row = 0;
    // Eight rows, 24 pixels apart; e.g. in editable mode row 2 starts at y 109 + 24 + 48 = 181.
    while (row < 8) {
      if (selectedIndex == row) {
        session.setColor(13536332);
        session.fillRect(11, topY, 298, 24);
      }
      GameMain.drawShadowText(session, Inventory.slotNames.substring(row * 2, row * 2 + 2), 14, topY, 16745472, 4000015, 20);
      GameMain.drawShadowText(session, (drawable ? (int) manager.player.baseStats[row] : (int) attrValues[attrIndex2[0] + row]) + "", 74, topY, 16745472, 4000015, 20);
      if (drawable) {
        // touch areas 34832..34839 select the stat rows
        addTouchArea(34832 + row, 0, topY, 320, 24);
        if (selectedIndex == row) {
          manager.drawIconPair(session, 134, topY + 12, 5, 4);
          manager.drawIconPair(session, 237, topY + 12, 5, 6);
          session.drawImage(imageBank.getImage(46), 146, topY + 12, 6);
          session.drawImage(imageBank.getImage(0), 210, topY + 12, 6);
          GameMain.drawShadowText(session, "" + (int) slotCounts[row], 180, topY, 16745472, 4000015, 17);
          if (slotCounts[row] > 0) {
            session.setColor(32768);
            // Preview of what the pending points in this row would add, one line per attribute
            // with a positive bonus.
            int statBase = manager.computeStatBase(manager.session.charData.faction, manager.session.charData.profession, manager.session.charData.gender);
            // the last two rows list their bonuses upwards
            boolean upward = row >= 6;
            // Listing upward keeps the preview of rows 6 and 7 inside the panel.
            int bonusY = upward ? topY - 24 : topY + 24;
            for (int attr = 0; attr < 11; attr++) {
              int bonus = manager.computeBonus(statBase, slotCounts[row], attr, row);
              if (bonus > 0) {
                session.drawString(Inventory.attrNames.substring(attr << 1, (attr << 1) + 2) + "+" + bonus, 180, bonusY, 17);
                if (upward) {
                  bonusY -= 24;
                } else {
                  bonusY += 24;
                }
              }
            }
          }
        }
      }
      row++;
      topY += 24;
    }

    session.drawImage(manager.icons.getImage(8), 0, 480, 36);
    if (drawable && sumStats() > 0) {
      session.drawImage(manager.icons.getImage(7), 160, 480, 33);
    }
    session.drawImage(manager.icons.getImage(4), 320, 480, 40);
    if (drawable) {
      int key = GameView.pressedKey;
      // Any key in 34832..34839 comes from a row touch area; the first tap selects the row, and
      // the next tap is rewritten to key 21 or 22.
      if (key < 34840 && key >= 34832) {
        int clicked = key - 34832;
        if (clicked == selectedIndex) {
          // a second tap on the row acts as minus on the left side, plus on the right side
          if (GameView.touchX < 110) {
            GameView.pressedKey = 21;
          } else {
            GameView.pressedKey = 22;
          }
        } else {
          selectedIndex = (short) clicked;
        }
      }
    }

    GameMain.drawSideBars(455, true, true);
    // This switch handles navigation, closing and requests; the switch after it adjusts counts, so
    // a key rewritten to 21 or 22 above still changes the count in this frame.
    switch (GameView.pressedKey) {
      case 4:
        if (drawable) {
          // With points still pending, key 4 sends request 124 instead of closing the page.
          if (sumStats() > 0) {
            manager.serverSender.sendRequest(124, null, 1, 1);
            break;
          }
          requestHide();
          if (confirmPending) {
            confirmPending = false;
            setPendingScene(77);
          }
          break;
        }
        requestHide();
        if (confirmPending) {
          confirmPending = false;
          setPendingScene(77);
        }
        break;
      case 5:
        if (drawable) {
          setPendingScene(71);
          break;
        }
        manager.uiState.showPanel(54);
        break;
      case 9:
      case 19:
        if (drawable) {
          // Navigation wraps over the eight rows and only works in editable mode.
          selectedIndex = (short) GameView.prevIndex(selectedIndex, 8, true);
        }
        break;
      case 15:
      case 20:
        if (drawable) {
          selectedIndex = (short) GameView.nextIndex(selectedIndex, 8, true);
        }
        break;
      case 23:
        if (drawable && sumStats() > 0) {
          manager.serverSender.sendRequest(124, null, 1, 1);
        }
        break;
      case 196732:
        // Sends the packet built by makeStatPacket as request 125.
        manager.sendItemRequest(manager.player.makeStatPacket(), 125, -1);
        break;
      case 196735:
        requestHide();
        if (confirmPending) {
          confirmPending = false;
          setPendingScene(77);
        }
        break;
      case 262268:
        requestHide();
        break;
      case 327805:
        // Mode 0 sends request 127; any other mode cancels through serverSender.
        switch (manager.mode) {
          case 0:
            manager.serverSender.sendRequest(127, null, 1, 0);
            break;
          default:
            manager.serverSender.sendCancel();
            break;
        }
        break;
      default:
        break;
    }
    switch (GameView.pressedKey) {
      case 11:
      case 21:
        // The count never goes below 0.
        if (drawable && slotCounts[selectedIndex] > 0) {
          slotCounts[selectedIndex]--;
        }
        break;
      case 13:
      case 22:
        // A row can only grow while the pending total stays below statPoints, so the total never
        // exceeds the available points.
        if (drawable && sumStats() < manager.player.statPoints) {
          slotCounts[selectedIndex]++;
        }
        break;
      default:
        break;
    }
  }

  /**
   * 绘制角色属性明细页。drawable 为 true 时显示当前角色，否则只读显示 attrValues 中的数据。
   */
  private void drawUpgradePage(Renderer session, boolean drawable)
  {
    GameView.beginDraw(0);
    manager.drawBackground(session, 0, 480);
    if (drawable) {
      drawSkillDetail(session, manager.session.charData, 14, 22, false, false);
    } else {
      // Read-only header values come from the first three entries of block 7 and the level in
      // block 3.
      drawSkillInfo(session, attrValues[attrIndex2[7] + 1], attrValues[attrIndex2[7] + 2], attrValues[attrIndex2[7] + 0], 0, attrValues[attrIndex2[3] + 1], labelText, 14, 22, false, false);
    }
    // Header baseline at y 94; the attribute table starts 48 pixels lower at 142.
    int btnY3 = 22 + 72;
    GameMain.drawHeaderBar(455, 25, true);
    if (drawable) {
      // Only the current player's experience is known, so the requirement line appears only in
      // editable mode.
      GameMain.drawShadowText(session, "升级需经验" + manager.computeExpNeeded(GameMain.levelThresholds, GameMain.levelCount, manager.session.charData.level, manager.player.experience), 14, btnY3, 16767668, 2958362, 20);
    }
    int spring12 = btnY3 + 48;
    manager.drawPanelBox(session, 10, spring12 - 10, 300, 164, 16502951, 6965302);
    int calcL = manager.computeStatBase(manager.session.charData.faction, manager.session.charData.profession, manager.session.charData.gender);
    // Two columns: even k at x 14, odd k at x 174, and y advances after each odd k; e.g. k 0 at
    // (14,142), k 1 at (174,142), k 2 at (14,166), leaving attribute 10 alone on the sixth line.
    for (int k = 0; k < 11; k++) {
      int label5;
      if (k % 2 == 0) {
        label5 = 14;
      } else {
        label5 = 174;
      }
      GameMain.drawShadowText(session, Inventory.attrNames.substring(k << 1, (k << 1) + 2), label5, spring12, 16759296, 4000015, 20);
      // Editable values add computeTotalBonus over the pending slotCounts to stats[k], so
      // allocated points appear before they are confirmed.
      GameMain.drawShadowText(session, (drawable ? manager.player.stats[k] + manager.computeTotalBonus(calcL, manager.player.baseStats, slotCounts, k) : (int) attrValues[attrIndex2[1] + k]) + "", label5 + 40 + 3, spring12, 16759296, 4000015, 20);
      spring12 = k % 2 == 1 ? spring12 + 24 : spring12;
    }

    session.drawImage(manager.icons.getImage(9), 0, 480, 36);
    session.drawImage(manager.icons.getImage(4), 320, 480, 40);
    if (!drawable) {
      GameMain.drawConfirmButtons("查看装备", 16751929, 0);
    }
    switch (GameView.pressedKey) {
      case 4:
        // As on the point page, pending points turn key 4 into request 124 instead of a close.
        if (sumStats() > 0) {
          manager.serverSender.sendRequest(124, null, 1, 1);
          break;
        }
        requestHide();
        if (confirmPending) {
          confirmPending = false;
          setPendingScene(77);
        }
        break;
      case 5:
        if (!drawable) {
          manager.uiState.showPanel(29);
          break;
        }
        setPendingScene(22);
        break;
      case 12:
      case 23:
        if (!drawable) {
          manager.uiState.showPanel(30);
        }
        break;
      case 196732:
        manager.sendItemRequest(manager.player.makeStatPacket(), 125, -1);
        break;
      case 196735:
        requestHide();
        if (confirmPending) {
          confirmPending = false;
          setPendingScene(77);
        }
        break;
      case 327805:
        switch (manager.mode) {
          case 0:
            manager.serverSender.sendRequest(127, null, 1, 0);
            // Returns rather than breaks; nothing follows the switch, so the effect is the same.
            return;
          default:
            manager.serverSender.sendCancel();
            return;
        }
      default:
        break;
    }
  }

  /**
   * 绘制装备页：上方为各部位装备，下方为所选物品详情；drawable 为 true 时还显示背包物品网格。
   */
  private void drawEquipGrid(Renderer panel, boolean drawable)
  {
    if (drawable) {
      // Editable mode passes 0 where read-only mode passes equipId.
      drawEquipSlots(panel, 0, drawable);
    } else {
      drawEquipSlots(panel, equipId, drawable);
    }
    for (int i = 0; i < 10; i++) {
      int l4 = getSlotX(i);
      int u6 = getSlotY(i);
      short v8;
      if (drawable) {
        v8 = manager.player.equipment.slots[i].itemId;
      } else if (equipItems.size != 0) {
        v8 = equipItems.slots[i].itemId;
      } else {
        v8 = -1;
      }
      // The slot label and marker follow flagByte unless focus is in the bag of the editable page.
      if ((!inBag || !drawable) && i == flagByte) {
        GameMain.drawShadowText(panel, "部位:" + partNames.substring(flagByte * 2, flagByte * 2 + 2), 178, 35, 16767668, 2958362, 20);
        // The marker blinks: it is drawn while frameCount % 8 is above 2 (five of every eight
        // frames), and steadily when the scene is not current.
        if (GameView.frameCount % 8 > 2 || !isCurrent()) {
          panel.drawImage(imageBank.getImage(35), l4 + 16, u6 + 16, 3);
        }
      }
      if (v8 > 0) {
        // The high bits choose the image (value >> 4 plus 10) and the low four bits the 16-pixel
        // column; e.g. 0x23 gives image 12 at x offset 48.
        short i9 = Inventory.extras[v8];
        GameView.drawSpriteRegion(manager.images.getImage((i9 >> 4) + 10), l4 + 7, u6 + 7, (i9 & 0xf) * 16, 0, 16, 16);
      }
    }
    manager.drawDetailBackground(panel, 0, 253, 320, 196);
    if (drawable) {
      // The slot detail is drawn only while focus is on the slots; bag focus draws a comparison
      // further down.
      if (!inBag && !manager.player.equipment.slots[flagByte].isEmpty()) {
        manager.drawItemIcon(panel, 0, 253, manager.player.equipment.slots[flagByte]);
      }
    } else if (!equipItems.slots[flagByte].isEmpty()) {
      manager.drawItemIcon(panel, 0, 253, equipItems.slots[flagByte]);
    }
    if (drawable) {
      drawItemGrid(panel, manager.uiState.itemList, 186, 63, 3, 3, 10);
    } else if (showingMenu) {
      manager.drawItemIcon(panel, 0, 0, ItemPopup.shownItem);
    }
    int selIndex = 0;
    short itemIndex;
    if (drawable) {
      manager.drawFrameBox(manager.player.frameX, manager.player.frameY, 320, 10, 2, false);
      // List position of the selected cell; e.g. row 1, column 2 with offset 0 gives 5.
      selIndex = selectedRow * 3 + selectedCol + pendingIndex2;
      if (selIndex < manager.uiState.itemList.size) {
        // Column 0 of the item-list table holds the bag slot index, so list positions map to bag
        // entries.
        itemIndex = manager.uiState.itemList.table.getShort((short) 0, selIndex);
        if (inBag) {
          // The bag item is drawn beside the equipped item in the slot given by its getKind().
          manager.drawItemSlot(panel, 0, 253, manager.player.bag.slots[itemIndex], manager.player.equipment.slots[manager.player.bag.slots[itemIndex].getKind()]);
        }
        if (manager.player.bag.slots[itemIndex].isInspectable()) {
          GameMain.drawSendButtons("菜单", 16751929, 0);
        }
      } else {
        // Out-of-range selections fall back to index 0, and the inspect and menu handling checks
        // selIndex before using it.
        itemIndex = 0;
      }
    } else {
      itemIndex = 0;
    }
    GameMain.drawCancelButtons("返回", 16751929, 0);
    // While the read-only popup is open it takes all input, so slot and grid touches are ignored.
    if (showingMenu && !drawable) {
      switch (GameView.pressedKey) {
        case 4:
        case 5:
        case 23:
          showingMenu = false;
          break;
        default:
          break;
      }
    } else {
      int key = GameView.pressedKey;
      // touch areas 30736..30745 select the equipment slots
      if (key < 30746 && key >= 30736) {
        int btnY4 = key - 30736;
        if (btnY4 == flagByte) {
          GameView.pressedKey = 5;
        } else {
          flagByte = (byte) btnY4;
          manager.uiState.itemList = manager.player.getItemList(flagByte);
          inBag = false;
        }
      }
      // touch areas from 24592 select the cells of the bag grid
      if (drawable && pendingIndex2 + key < manager.uiState.itemList.size + 24592 && key >= 24592) {
        int btnY4 = key - 24592;
        if (pendingIndex2 + btnY4 == manager.uiState.selectedItem) {
          GameView.pressedKey = 5;
        } else {
          selectedCol = btnY4 % 3;
          selectedRow = (btnY4 - manager.store.tailCount) / 3;
          manager.uiState.selectedItem = selectedRow * 3 + selectedCol + pendingIndex2;
          inBag = true;
        }
      }
      switch (GameView.pressedKey) {
        case 4:
          if (drawable) {
            // After an equipment change, key 4 sends the equip packet as request 206 instead of
            // closing; read-only mode shows panel 29.
            if (manager.uiState.equipChanged) {
              manager.sendItemRequest(manager.player.makeEquipPacket(-1), 206, -1);
              break;
            }
            requestHide();
            if (confirmPending) {
              confirmPending = false;
              setPendingScene(77);
            }
            break;
          }
          manager.uiState.showPanel(29);
          break;
        case 327886:
          switch (manager.mode) {
            // Mode 0 closes as usual; other modes also drop confirmPending without scheduling a
            // scene and cancel through serverSender.
            case 0:
              requestHide();
              if (confirmPending) {
                confirmPending = false;
                setPendingScene(77);
              }
              break;
            default:
              requestHide();
              confirmPending = false;
              manager.serverSender.sendCancel();
              break;
          }
          break;
        default:
          break;
      }
      if (inBag && drawable) {
        switch (GameView.pressedKey) {
          case 5:
          case 12:
          case 23:
            // Panel 21 opens only for an in-range item whose bag entry is inspectable.
            if (selIndex < manager.uiState.itemList.size && drawable && manager.player.bag.slots[itemIndex].isInspectable()) {
              manager.uiState.showPanel(21);
            }
            break;
          default:
            break;
        }
      } else {
        switch (GameView.pressedKey) {
          case 5:
          case 12:
          case 23:
            // Editable mode reloads the list for the selected slot and shows panel 2; read-only
            // mode toggles the popup for an inspectable item.
            if (drawable) {
              manager.uiState.itemList = manager.player.getItemList(flagByte);
              manager.uiState.showPanel(2);
              break;
            }
            if (equipItems.slots[flagByte].isInspectable()) {
              ItemPopup.shownItem = equipItems.slots[flagByte];
              showingMenu = !showingMenu;
            }
            break;
          case 9:
          case 19:
            // Each direction moves flagByte only from certain slots, using wrap-around over 10, so
            // keys follow the slot layout; for this key slots 0, 1, 5 and 6 stay put, and every
            // move rebuilds the item list.
            if (flagByte >= 2 && flagByte <= 4) {
              flagByte = (byte) GameView.prevIndex(flagByte, 10, true);
            }
            if (flagByte >= 7) {
              flagByte = (byte) GameView.nextIndex(flagByte, 10, true);
            }
            manager.uiState.itemList = buildItemList(true, 0);
            break;
          case 11:
          case 21:
            if (flagByte == 1) {
              flagByte = (byte) GameView.prevIndex(flagByte, 10, true);
            }
            if (flagByte >= 4 && flagByte < 7) {
              flagByte = (byte) GameView.nextIndex(flagByte, 10, true);
            }
            manager.uiState.itemList = buildItemList(true, 0);
            break;
          case 13:
          case 22:
            // From slots 1..4 this key moves focus into the bag grid (editable only) instead of
            // changing the slot.
            if (flagByte >= 1 && flagByte <= 4) {
              if (drawable) {
                inBag = true;
              }
            } else {
              if (flagByte == 0) {
                flagByte = (byte) GameView.nextIndex(flagByte, 10, true);
              }
              if (flagByte > 4 && flagByte <= 7) {
                flagByte = (byte) GameView.prevIndex(flagByte, 10, true);
              }
            }
            manager.uiState.itemList = buildItemList(true, 0);
            break;
          case 15:
          case 20:
            // This key acts only outside slots 4..7; the two tests run in order, so slot 3 moves
            // once and is not moved again by the second test.
            if (flagByte < 4 || flagByte > 7) {
              if (flagByte >= 1 && flagByte <= 3) {
                flagByte = (byte) GameView.nextIndex(flagByte, 10, true);
              }
              if (flagByte > 7 || flagByte == 0) {
                flagByte = (byte) GameView.prevIndex(flagByte, 10, true);
              }
            }
            manager.uiState.itemList = buildItemList(true, 0);
            break;
          default:
            break;
        }
      }
    }
  }

  public static PacketBuffer makeTargetRequest(int first, int second) {
    // Two ints in call order, first then second.
    PacketBuffer pkt = new PacketBuffer(16681);
    pkt.writeInt(first);
    pkt.writeInt(second);
    return pkt;
  }

  public static PacketBuffer makeOrderRequest(int id, int amount, int price) {
    PacketBuffer pkt = new PacketBuffer(16691);
    // Marked non-blocking, unlike the other requests here.
    pkt.blocking = false;
    pkt.writeInt(id);
    // The amount is written with writeByte and the price with writeShort, so the payload is int,
    // byte, short.
    pkt.writeByte(amount);
    pkt.writeShort(price);
    return pkt;
  }

  public static PacketBuffer makeRequestWithArgs(int a, boolean flag) {
    PacketBuffer pkt = new PacketBuffer(16672);
    // The flag goes first as byte 1 or 0, then the int.
    pkt.writeByte(flag ? 1 : 0);
    pkt.writeInt(a);
    return pkt;
  }

  public static PacketBuffer makeCloseRequest() {
    // No payload: the type code alone forms the request.
    PacketBuffer b = new PacketBuffer(16684);
    return b;
  }

  public static PacketBuffer makeSelectRequest(int a) {
    PacketBuffer b = new PacketBuffer(16683);
    b.writeInt(a);
    return b;
  }

  public static PacketBuffer makeUseRequest(int a) {
    PacketBuffer b = new PacketBuffer(16673);
    b.writeInt(a);
    return b;
  }

  public static PacketBuffer makeDropRequest(int a) {
    PacketBuffer b = new PacketBuffer(16674);
    b.writeInt(a);
    return b;
  }

  /**
   * 把 giftList 中第 row 条记录填入面板控件；没有记录时隐藏相应控件。
   */
  private void showGiftEntry(int row) {
    if (giftList.rowCount > 0) {
      // Page numbers are shown two digits wide: pageIndex 0 gives 01, 8 gives 09, 9 gives 10.
      manager.panels.getWidget(7).setText((pageIndex < 9 ? "0" : "") + (pageIndex + 1));
      manager.panels.getWidget(1).setText("编号:" + TextUtil.pad(giftList.getIntValue(0, row), 10));
      manager.panels.getWidget(2).setText(giftList.getString(5, row));
      manager.panels.getWidget(4).setText(giftList.getString(6, row));
      Widget status = manager.panels.getWidget(3);
      // Column 2 holds the year: a negative value marks the entry as claimed, above 9000 means no
      // limit, otherwise columns 3 and 4 give month and day.
      short year = giftList.getShort((short) 2, row);
      if (year < 0) {
        status.setText("已领取");
        status.setAttribute(148, 65280);
      } else {
        status.setAttribute(148, 0);
        if (year > 9000) {
          status.setText("有效期：无限制");
        } else {
          status.setText("有效期：" + (int) year + "-" + (int) giftList.getByte((byte) 3, row) + "-"
              + (int) giftList.getByte((byte) 4, row));
        }
      }
    } else {
      // With no rows the entry widgets are hidden through row state 2, and widget 5 gets attribute
      // 97 set to 0.
      manager.panels.getRow(2).state = 2;
      manager.panels.getRow(3).state = 2;
      manager.panels.getRow(3).state = 2;
      manager.panels.getWidget(5).setAttribute(97, 0);
    }
  }

  private void setupRecoveryMenu(Renderer session) {
    // Input goes to the panels first, and the result they set is read only afterwards.
    manager.panels.handleInput(session, GameView.pressedKey, GameView.pressedKeyParam);
    manager.panels.setButtons(2, 3);
    switch (manager.panels.result) {
      case 1:
      case 15:
        // The selected widget id picks the request: id 1 sends a bare 16646 packet answered to
        // this scene with 82, id 3 sends a built 16651 request to mainHandler.
        switch (manager.panels.selected.id) {
          case 1:
            manager.sendPacketToPanel(new PacketBuffer(16646), 306, this, 82);
            return;
          case 3:
            manager.sendPacketToPanel(ResultHandler.buildRequest(16651, 1, 0), 306, manager.mainHandler, 1);
            return;
          default:
            return;
        }
      case 16:
        requestHide();
        break;
      default:
        break;
    }
  }

  private void setupGuardMenu(Renderer renderer) {
    // The panel fills the 480-pixel height between its top and bottom margins.
    this.manager.panels.height = 480 - this.manager.panels.top - this.manager.panels.bottom;
    this.manager.panels.handleInput(renderer, GameView.pressedKey, GameView.pressedKeyParam);
    this.manager.panels.setButtons(2, 3);
    switch (this.manager.panels.result) {
      case 1:
      case 15:
        if (this.activityList.rowCount > 0) {
          // The selected widget's data slot indexes activityList, whose column 0 holds the action
          // and column 1 its value.
          byte rowCode = this.manager.panels.selected.getData().slot;
          byte action = this.activityList.getByte((byte) 0, rowCode);
          switch (action) {
            case 1:
              // Action 1 sends an order request for the row's value with amount and price 0;
              // action 8 does nothing; any other sends the action byte and the value as packet
              // 16697.
              this.manager.sendPacketToPanelAt(makeOrderRequest(this.activityList.getIntValue(1, rowCode), 0, 0), 400, this, 84, 0);
              return;
            case 8:
              return;
            default:
              {
                int value = this.activityList.getIntValue(1, rowCode);
                PacketBuffer pkt = new PacketBuffer(16697);
                pkt.writeByte(action);
                pkt.writeInt(value);
                this.manager.sendPacketToPanelAt(pkt, 2, this, 48, 0);
                return;
              }
          }
        }
        // Reached only when the list is empty: confirming then closes the action bar.
        this.manager.actionBar.close();
        break;
      case 16:
        // Cancel schedules scene 77 when confirmPending is set; otherwise it hides the panel.
        if (this.confirmPending) {
          this.confirmPending = false;
          this.setPendingScene(77);
          break;
        }
        this.requestHide();
        break;
      default:
        break;
    }
  }

  private void setupWeddingOptions(Renderer renderer) {
    manager.menus.handleInput(renderer, GameView.pressedKey, GameView.pressedKeyParam);
    switch (manager.menus.result) {
      case 1:
        if (manager.menus.selected.id == 8) {
          // The price from widget 5 is sent with request 401 as the text price|price followed by
          // 金.
          int price = manager.menus.getWidget(5).getAttribute(244);
          manager.serverSender.sendRequest(401, price + "|" + price + "金", 1, 1);
        }
        break;
      case 16:
        this.setPendingScene(83);
        break;
      default:
        break;
    }
    // Keys are checked after the menus consume input; 197009 sends the order for bagSlot with the
    // amount from widget 3 and the price from widget 5 as request 402.
    switch (GameView.pressedKey) {
      case 197009:
        manager.sendItemRequest(makeOrderRequest(this.bagSlot, manager.menus.getWidget(3).getAttribute(305), manager.menus.getWidget(5).getAttribute(244)), 402, -1);
        break;
      case 328082:
        // Mode 0 sends request 403; any other mode cancels through serverSender.
        switch (manager.mode) {
          case 0:
            manager.serverSender.sendRequest(403, null, 1, 0);
            return;
          default:
            manager.serverSender.sendCancel();
            return;
        }
      default:
        break;
    }
  }
}
