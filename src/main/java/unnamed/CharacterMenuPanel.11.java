/*
 * Sets up and drives a group of character menu screens. resolveScene takes a state number, resets
 * the cursors and scroll offsets that state uses, and often opens fresh ListWidgets into the
 * game's shared mainList, subList or popupList slots. The read methods decode server data from a
 * DataInputStream straight into player fields, RecordTables and newly opened lists, so the read
 * order must match the stream exactly. Helper methods build filtered Inventory index lists over
 * the bag, fill the parallel option arrays, and keep the five skill and item hotkeys in
 * ClientState in step with their saved copies. Many fields are cursors shared with the class's
 * other methods, so a state's reset has to run before those methods read them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterMenuPanel extends Scene {
  int       baseIndex;
  int       selectedRow;
  int       selectedCol;
  byte[]    itemMarks;
  short     shopType;
  /**
   * Shop rows hold a packed long in column 0, a goods id short in column 2 and a byte in column 3,
   * which becomes the quantity sent for shop types 3 and 19.
   */
  RecordTable     shopTable;
  int       shopId;
  StringUtil   nameTable;
  private int       otherRow;
  private int       otherCol;
  private int       otherOffset;
  private byte      bagFlag;
  private int       craftStep;
  private int       listCursor;
  private Inventory equipList;
  private byte      pendingCount;
  private byte      modeFlag;
  private int       detailIndex;
  private int       craftIndex;
  public Controller controller;
  int       pageIndex;
  int       gridRow;
  int       cellTotal;
  private int       selectedRow2  = 0;
  private int       scrollTop     = 0;
  /**
   * Bit 0x200 is set or cleared by applyChoice, and the whole value is then written out through
   * GameCanvas.
   */
  public int       flags         = 0;
  public short[]     counters     = new short[11];
  private String    pendingText;
  boolean   compact;
  public int       cursorIndex;
  boolean   inBag;
  private int       pageScroll;
  boolean   busyFlag;
  private short     listOffset;
  private int       rankTab;
  private int       selectedTab;
  private int       messageTotal;
  public short     requestCount;
  int       itemCount;
  private int       listStart;
  int       lineCount;
  public int       menuCursor;
  int       rowIndex;
  int       filterIndex;
  private int       filterValue;
  int       baseIndex2;
  private int       bagScroll;
  private int       buttonIndex;
  private short     optionCount;
  private int       optionPage;
  private short     pageOffset;
  private int       itemIndex;
  int       actionCount;
  private int       actionIndex2;
  private byte      countdown;
  int       equipScroll;
  int       equipIndex;
  /**
   * Parallel to buttonValues and filled up to optionCount. A label set to "" hides that option,
   * and the state 40, 51 and 73 setups skip such options when they pick the starting button.
   */
  private String[]  buttonLabels;
  private int[]     buttonValues;
  /**
   * Member rows hold the level in column 5, the rank byte in column 6, the name in column 7 and a
   * short in column 8, where a value of zero or less tints the name.
   */
  RecordTable     guildMembers;
  RecordTable     requests;
  RecordTable     extraTable;
  private RecordTable detailTable;

  /**
   * Always calls prepareScene first, then resets whatever the given state needs and returns the
   * state unchanged. States that build lists replace the shared widgets, so anything still holding
   * an earlier mainList or subList sees the old widget.
   */
  @Override
  protected int resolveScene(final int state) {
    prepareScene();
    switch (state) {
      case 1: {
        (this.game.mainList = new ListWidget(this, this.game)).open(this.game.layouts, 18);
        this.game.mainList.autoFocus = false;
        this.game.mainList.reset();
        this.game.mainList.posY = 33;
        (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 26);
        this.game.subList.posY = 456;
        this.game.subList.autoFocus = true;
        // The footer shows the total page count padded to two digits, so 7 becomes "07" and 12
        // stays "12". The current page starts at "01".
        int pages = this.game.mainList.pageCount();
        this.game.subList.findCell(2).setText((((pages < 10) ? "0" : "") + pages));
        this.game.subList.findCell(1).setText("01");
        break;
      }
      case 2: {
        this.selectedRow2 = 0;
        this.scrollTop = 0;
        this.refreshFlags(false);
        break;
      }
      case 4:
        this.game.send(new PacketBuffer(16644), 37, -2);
        break;
      case 11: {
        (this.game.mainList = new ListWidget(this, this.game)).openWithLabel(this.game.layouts, 36, ",47");
        this.game.mainList.busy = true;
        this.game.mainList.focusFirst();
        break;
      }
      case 12: {
        (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 17);
        this.game.subList.busy = true;
        this.game.subList.focusFirst();
        break;
      }
      case 14: {
        (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 13);
        // The label depends on which main list cell has focus. Index 0 gets the email-address
        // label. Any other index gets the phone-number label and sets attributes 113 and 193 on
        // cells 1 and 2.
        if (this.game.mainList.focusedCell.index == 0) {
          this.game.subList.findCell(0).setLabel("邮箱地址:");
        }
       else {
          this.game.subList.findCell(0).setLabel("手机号码:");
          this.game.subList.findCell(1).setAttribute(113, 1);
          this.game.subList.findCell(1).setAttribute(193, 11);
          this.game.subList.findCell(2).setAttribute(113, 1);
          this.game.subList.findCell(2).setAttribute(193, 11);
        }
        this.game.subList.busy = true;
        this.game.subList.focusFirst();
        break;
      }
      case 20: {
        this.menuCursor = 0;
        break;
      }
      case 21: {
        this.game.taskPanel.cursor = 0;
        break;
      }
      case 22: {
        this.menuCursor = 0;
        break;
      }
      case 23: {
        this.game.tradePanel.locked = false;
        this.inBag = false;
        // Lists every equippable bag item (slot 5 included, minimum level 0). buildEquipList also
        // zeroes the grid cursors as a side effect.
        this.game.tradePanel.items = this.buildEquipList(true, 0);
        break;
      }
      case 24:
      case 46:
      case 86:
      case 115: {
        // States 24, 46, 86 and 115 zero every grid cursor, including the other* set, and mark the
        // view as inside the bag.
        this.gridRow = 0;
        this.cellTotal = 0;
        this.baseIndex = 0;
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.baseIndex2 = 0;
        this.otherCol = 0;
        this.otherRow = 0;
        this.otherOffset = 0;
        this.inBag = true;
        break;
      }
      case 25: {
        this.game.battle.actionIndex = 0;
        this.game.battle.skillIndex = 0;
        this.game.battle.itemIndex = 0;
        break;
      }
      case 30:
      case 39: {
        this.game.taskPanel.tasks.acceptedTop = 0;
        this.game.scrollBar.position = 0;
        break;
      }
      case 31: {
        this.filterIndex = 0;
        this.filterValue = 0;
        break;
      }
      case 33: {
        this.game.taskPanel.tasks.availableTop = 0;
        this.game.scrollBar.position = 0;
        break;
      }
      case 34: {
        this.selectedTab = 0;
        break;
      }
      case 35:
      case 74:
      case 88: {
        // The same reset as states 24, 46, 86 and 115, except the other* cursors are left alone
        // and inBag is cleared.
        this.gridRow = 0;
        this.cellTotal = 0;
        this.baseIndex = 0;
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.baseIndex2 = 0;
        this.inBag = false;
        break;
      }
      case 36: {
        this.setupRecoveryMenu();
        this.buttonIndex = 0;
        break;
      }
      case 37: {
        this.actionCount = 0;
        this.actionIndex2 = 0;
        break;
      }
      case 38:
      case 79:
      case 80:
      case 81: {
        this.listOffset = 0;
        this.game.scrollBar.position = 0;
        break;
      }
      case 40: {
        // Starts on the first option whose label is not the "" blank left by addOption. If every
        // option is blank, buttonIndex keeps its previous value.
        for (int n = 0; n < this.optionCount; ++n) {
          if (this.buttonLabels[n] != "") {
            this.buttonIndex = n;
            break;
          }
        }
        break;
      }
      case 41: {
        this.pageOffset = 0;
        break;
      }
      case 43: {
        this.craftIndex = 0;
        this.craftStep = 0;
        (this.game.mainList = new ListWidget(this, this.game)).open(this.game.layouts, 12);
        this.game.mainList.focusFirst();
        this.game.mainList.reset();
        break;
      }
      case 45: {
        (this.game.mainList = new ListWidget(this, this.game)).open(this.game.layouts, 11);
        // itemIndex must already point at a valid bag slot. Equippable items get cell 12 put into
        // layout state 2 with attribute 97. Other items show their price through attribute 180.
        if (this.game.player.bag.items[this.itemIndex].isEquippable()) {
          this.game.mainList.findCell(12).layout().state = 2;
          this.game.mainList.findCell(12).setAttribute(97, 2);
        }
       else {
          this.game.mainList.findCell(12).setAttribute(180, this.game.player.bag.items[this.itemIndex].price);
        }
        this.game.mainList.focusFirst();
        break;
      }
      case 47: {
        this.equipList = this.buildEquipList(false, 0);
        break;
      }
      case 50: {
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.baseIndex2 = 0;
        this.pageScroll = 0;
        break;
      }
      case 51: {
        this.setupTaskOptions();
        for (int n = 0; n < this.optionCount; ++n) {
          if (this.buttonLabels[n] != "") {
            this.buttonIndex = n;
            break;
          }
        }
        break;
      }
      case 53: {
        this.selectedCol = 0;
        this.selectedRow = 0;
        this.baseIndex2 = 0;
        this.bagScroll = 0;
        this.clearSelection();
        this.game.player.refresh();
        break;
      }
      case 64: {
        this.setupWarehouseOptions();
        this.buttonIndex = 0;
        break;
      }
      case 69: {
        (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 35);
        // Focus goes to cell 0 when getMode(true) is non-zero, otherwise to cell 1.
        this.game.subList.findCell((SettingsState.getMode(true) != 0) ? 0 : 1).focus();
        break;
      }
      case 70:
      case 206:
      case 223: {
        this.equipList = this.buildMemberTable();
        break;
      }
      case 72: {
        (this.game.mainList = new ListWidget(this, this.game)).open(this.game.layouts, 31);
        this.game.mainList.findCell(0).setLabel(this.game.player.guildName);
        this.game.mainList.findCell(2).setLabel("" + this.game.player.guildLevel);
        this.game.mainList.findCell(1).setLabel("" + this.game.player.points[1]);
        this.game.mainList.autoFocus = false;
        this.game.mainList.reset();
        (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 32);
        this.game.subList.posY = this.game.mainList.findCell(3).bottomY;
        this.game.subList.defaultB = 0;
        // The goods list and first-entry detail cells are filled only when the shop has rows. With
        // an empty table those cells keep their layout defaults.
        if (this.shopTable.rowCount > 0) {
          Layer layer = this.game.subList.rowAt(0);
          // cloneChain makes one row per shop entry, and the loop walks them through next in step
          // with the table index.
          layer.cloneChain(this.shopTable.rowCount);
          for (int n = 0; n < this.shopTable.rowCount; ++n, layer = layer.next) {
            final short goodsId = this.shopTable.getShort((short)2, n);
            layer.findWidget(0).setText(CharacterMenuPanel.itemNames[goodsId]);
          }
          this.game.subList.focusFirst();
          final long entry = this.shopTable.getLong(0L, 0); // 取第一条
          final short firstId = this.shopTable.getShort((short)2, 0); // 取第一条
          // The first entry's packed long supplies field 3, the same field buyItem compares
          // against the player's money, and field 5. The name comes from nameTable using the first
          // goods id.
          this.game.mainList.findCell(5).setLabel("" + Inventory.decodeField(entry, 3));
          this.game.mainList.findCell(4).setLabel("" + Inventory.decodeField(entry, 5));
          this.game.mainList.findCell(6).setLabel(this.nameTable.lookup(firstId));
        }
        break;
      }
      case 73: {
        this.buttonIndex = 0;
        // Defaults to option 0 but falls back to option 1 when option 0 is hidden. Nothing beyond
        // index 1 is checked.
        if (this.buttonLabels[this.buttonIndex] == "") {
          this.buttonIndex = 1;
        }
        break;
      }
      case 75: {
        (this.game.mainList = new ListWidget(this, this.game)).openWithLabel(this.game.layouts, 29, ",124,119");
        // With nothing pending, cell 2 is put into layout state 2. Otherwise its label carries the
        // pending count, so 3 shows as "(数量3)".
        if (this.pendingCount == 0) {
          this.game.mainList.findCell(2).layout().state = 2;
        }
       else {
          this.game.mainList.findCell(2).setLabel("领取奖励(数量" + (int) this.pendingCount + ")");
        }
        // Attribute 180 here carries the player's gold, the same attribute state 45 uses for an
        // item's price.
        this.game.mainList.findCell(0).setAttribute(180, this.game.player.gold);
        this.game.mainList.focusFirst();
        break;
      }
      case 76: {
        this.setupInfoOptions();
        break;
      }
      case 82: {
        this.detailIndex = 0;
        (this.game.mainList = new ListWidget(this, this.game)).openWithLabel(this.game.layouts, 14, ",37");
        // Always opens on detail entry 0. Cell 8 shows detailTable.rowCount padded to two digits.
        this.showItemDetail(this.detailIndex);
        this.game.mainList.findCell(8).setLabel((((this.detailTable.rowCount < 10) ? "0" : "") + this.detailTable.rowCount));
        break;
      }
      case 85:
      case 99: {
        this.listStart = 0;
        this.itemCount = 0;
        break;
      }
      case 87: {
        this.listCursor = 0;
        break;
      }
      case 90: {
        this.game.tradePanel.cursor = 0;
        break;
      }
      case 92: {
        (this.game.mainList = new ListWidget(this, this.game)).open(this.game.layouts, 21);
        this.game.mainList.defaultA = 0;
        this.game.mainList.defaultB = 0;
        (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 16);
        this.game.subList.findCell(0).setText("声望列表");
        this.game.subList.findCell(3).setLabel(this.game.strings.get(0));
        Layer layer = this.game.mainList.rowAt(0);
        layer.cloneChain(2);
        for (int n = 0; n < 2; ++n, layer = layer.next) {
          // Each reputation int packs the level in the top 8 bits and the value in the low 24
          // bits. For example, 0x03000064 gives level 3 and value 100. Level 0 is shown as 1 and
          // also indexes reputationCaps as 1.
          int level = this.game.player.reputation[n] >> 24; // 级别
          if (level == 0) {
            level = 1;
          }
          final int current = this.game.player.reputation[n] & 0xFFFFFF; // 当前声望
          final int cap = GameMain.reputationCaps[level]; // 最大声望
          // token returns the n-th '|'-separated name, and n only reaches 0 or 1 here.
          layer.findWidget(0).setColoredText(StringUtil.token("公会战|阵营战|", '|', n) + ":" + level + "级", -1);
          layer.findWidget(1).setColoredText("(" + current + "/" + cap + ")", -1);
        }
        this.game.mainList.focusFirst();
        break;
      }
      case 95: {
        this.setupBasicMenu();
        this.buttonIndex = 0;
        break;
      }
      case 96: {
        this.setupDivorceOptions();
        this.buttonIndex = 0;
        break;
      }
      case 97: {
        this.setupRebirthMenu();
        this.buttonIndex = 0;
        break;
      }
      case 100: {
        this.setupExtraMenu();
        this.buttonIndex = 0;
        break;
      }
      case 101: {
        this.setupMoreMenu();
        this.buttonIndex = 0;
        break;
      }
      case 107: {
        this.optionPage = 0;
        this.initOptions();
        this.buttonIndex = 0;
        break;
      }
      case 108: {
        this.rankTab = 0;
        break;
      }
      case 110: {
        this.inBag = true;
        break;
      }
      case 111: {
        this.initCells(this.game.player.bag.items[this.equipIndex]);
        break;
      }
      case 114: {
        this.buildFilteredList(this.game.player.bag);
        break;
      }
      case 116: {
        this.setupGuardMenu();
        this.buttonIndex = 0;
        break;
      }
      case 117: {
        this.setupLeaderMenu();
        this.buttonIndex = 0;
        break;
      }
      case 200: {
        this.game.battle.timer = 0;
        // State 200 clears the action of the player's own unit at selfIndex. State 220 clears the
        // unit at selfIndex + 5 and also starts a countdown of 20.
        this.game.battle.units[this.game.battle.selfIndex].clearAction();
        break;
      }
      case 201:
      case 210:
      case 221:
      case 224: {
        // Enemies occupy battle indices 10 to 19. The first one canTarget accepts becomes the
        // target. If none qualify, enemyTarget keeps its old value.
        for (int n = 10; n < 20; ++n) {
          if (this.game.battle.canTarget(n, false)) {
            this.game.battle.enemyTarget = n;
            this.game.battle.targetDead = false;
            String label = "iSelEnemy:" + this.game.battle.enemyTarget;
            break;
          }
        }
        break;
      }
      case 204:
      case 222: {
        this.game.battle.itemIndex = 0;
        this.game.battle.itemScroll = 0;
        break;
      }
      case 208:
      case 211:
      case 225:
      case 226: {
        // A self-only action always targets the player's own unit. Otherwise allies 0 to 9 are
        // scanned, and the current targetDead flag is passed to canTarget.
        if (this.game.battle.selfOnly) {
          this.game.battle.allyTarget = this.game.battle.selfIndex;
          this.game.battle.targetDead = false;
        }
       else {
          for (int n = 0; n < 10; ++n) {
            if (this.game.battle.canTarget(n, this.game.battle.targetDead)) {
              this.game.battle.allyTarget = n;
              String label = "iSelHero:" + this.game.battle.allyTarget;
              break;
            }
          }
        }
        break;
      }
      case 220: {
        this.game.battle.timer = 0;
        this.game.battle.units[this.game.battle.selfIndex + 5].clearAction();
        this.countdown = 20;
        break;
      }
      default:
        break;
    }
    return state;
  }

  /**
   * Types 0 to 3 each map to a pair of names, and human picks the first of the pair. Any other
   * type returns "".
   */
  public String getClassName(final int type, final boolean human) {
    String s = "";
    switch (type) {
      case 0:
        s = (human ? "战士" : "野蛮人");
        break;
      case 1:
        s = (human ? "刺客" : "猎杀者");
        break;
      case 2:
        s = (human ? "魔法师" : "邪术师");
        break;
      case 3:
        s = (human ? "传教士" : "巫医");
        break;
      default:
        break;
    }
    return s;
  }

  // 收集可装备且等级不低于 minLevel 的物品; includeSlot5 为 false 时跳过第 5 类
  public Inventory buildEquipList(final boolean includeSlot5, final int minLevel) {
    // Resets the grid and scroll cursors on every call, so callers always get the list positioned
    // at its start.
    this.selectedCol = 0;
    this.selectedRow = 0;
    this.baseIndex2 = 0;
    this.equipScroll = 0;
    int total = 0;
    // The first pass only counts matches so the index array can be sized exactly. The second pass
    // must use the same test, or it would overrun the array or leave trailing zero indices.
    for (int n = 0; n < this.game.player.bag.count; n++) {
      if (this.game.player.bag.items[n].isEquippable() && this.game.player.bag.items[n].getLevel() >= minLevel) {
        int slot = this.game.player.bag.items[n].getSlot();
        if (includeSlot5) {
          total++;
        } else if (slot != 5) {
          total++;
        }
      }
    }
    short[] indices = new short[total];
    int filled = 0;
    // Stores bag positions in bag order. For example, equippable items at 0, 2 and 5, with item 5
    // in slot 5 and includeSlot5 false, give {0, 2}.
    for (short n = 0; n < this.game.player.bag.count; n++) {
      if (this.game.player.bag.items[n].isEquippable() && this.game.player.bag.items[n].getLevel() >= minLevel) {
        int slot = this.game.player.bag.items[n].getSlot();
        if (includeSlot5) {
          indices[filled] = n;
          filled++;
        } else if (slot != 5) {
          indices[filled] = n;
          filled++;
        }
      }
    }
    return new Inventory(this.game.player.bag, indices);
  }

  /**
   * A count of zero or less backs out of the screen without buying. An index at or past rowCount
   * does nothing.
   */
  public void buyItem(final int count, final int index) {
    if (count <= 0) {
      goBack();
    } else if (index < this.shopTable.rowCount) {
      long entry = this.shopTable.getLong(0L, index);
      // 第 2 项为 0 时按金币计价, 否则按第二种货币
      if ((Inventory.decodeField(entry, 2) == 0 ? this.game.player.gold : this.game.player.gems) < Inventory.decodeField(entry, 3)) {
        this.game.messages.show(40, null, 1, 0);
      } else if (index < this.shopTable.rowCount) {
        // For shop types 3 and 19 the quantity sent comes from the row's byte column 3, and the
        // count argument is ignored.
        if (this.shopType != 3 && this.shopType != 19) {
          this.game.send(ClientState.buildPurchase(this.shopId, this.shopTable.getShort((short) 2, index), count, false), 42, -1);
        } else {
          this.game.send(ClientState.buildPurchase(this.shopId, this.shopTable.getShort((short) 2, index),
              this.shopTable.getByteAsInt((byte) 3, index), false), 42, -1);
        }
      }
    }
  }

  /**
   * Appends one option at optionCount and increments optionCount even for an unknown type, which
   * leaves that slot's previous contents in place. The arrays must have room for the new entry.
   */
  public void addOption(final int type, final int npcId, final int taskId) {
    switch (type) {
      case 0:
        this.buttonLabels[this.optionCount] = this.game.taskPanel.tasks.names.get(this.game.taskPanel.tasks.talkIds[npcId]);
        this.buttonValues[this.optionCount] = -1;
        break;
      case 1:
      case 2:
      case 3: {
        byte kind;
        String title;
        // When the NPC is the task panel's owner, the task is looked up among accepted tasks.
        // Otherwise it comes from the available list, and a miss there yields an empty title with
        // kind 3.
        if (npcId == this.game.taskPanel.owner.id) {
          int accepted = this.game.taskPanel.tasks.findAccepted(taskId);
          kind = this.game.taskPanel.tasks.accepted[accepted].kind;
          title = this.game.taskPanel.tasks.accepted[accepted].title;
        } else {
          int available = this.game.taskPanel.tasks.findAvailable(npcId, taskId);
          if (available >= 0) {
            kind = this.game.taskPanel.tasks.available[available].kind;
            title = this.game.taskPanel.tasks.available[available].title;
          } else {
            title = "";
            kind = 3;
          }
        }
        this.buttonLabels[this.optionCount] = "\u4efb\u52a1:" + title;
        // Kind 3 and kinds 16 and above are hidden for every type. Type 2 also hides kinds 1 and
        // 2, and type 3 also hides kind 0. The kind is always stored in buttonValues, even for
        // hidden labels.
        if (type == 1 && (kind == 3 || kind >= 16)) {
          this.buttonLabels[this.optionCount] = "";
        }
        if (type == 2 && (kind == 3 || kind == 1 || kind == 2 || kind >= 16)) {
          this.buttonLabels[this.optionCount] = "";
        }
        if (type == 3 && (kind == 3 || kind == 0 || kind >= 16)) {
          this.buttonLabels[this.optionCount] = "";
        }
        this.buttonValues[this.optionCount] = kind;
        break;
      }
      default:
        break;
    }
    this.optionCount++;
  }

  public void assignHotkey(final int value, final int slot, final boolean skill) {
    // Restoring from the saved copies first discards any unsaved edits to the live keys before the
    // new binding is applied.
    syncHotkeys(true);
    if (skill) {
      // Clears the value from every slot before placing it, so each value appears at most once
      // among the five. For example, {7,0,0,0,0} with 7 assigned to slot 3 becomes {0,0,0,7,0}.
      // slot must be 0 to 4.
      for (int n = 0; n < 5; n++) {
        if (ClientState.skillKeys[n] == value) {
          ClientState.skillKeys[n] = 0;
        }
      }
      ClientState.skillKeys[slot] = value;
    } else {
      for (int n = 0; n < 5; n++) {
        if (ClientState.itemKeys[n] == value) {
          ClientState.itemKeys[n] = 0;
        }
      }
      ClientState.itemKeys[slot] = value;
    }
  }

  public void updatePagedList(final Renderer renderer) {
    this.game.mainList.drawMode = 3;
    this.game.mainList.paintAt(renderer, GameCanvas.pointerX, GameCanvas.pointerY);
    // Action 14 refreshes the page label. Action 16 in pointer mode only clears key bit 16384 and
    // keeps the screen open. In any other mode, action 16 calls finish().
    switch (this.game.mainList.action) {
      case 14: {
        int page = this.game.mainList.currentPage();
        this.game.subList.findCell(1).setText((((page < 10) ? "0" : "") + page));
        break;
      }
      case 16:
        if (this.game.device.isPointerMode()) {
          this.game.device.keys.clear(16384);
          break;
        }
        finish();
        break;
      default:
        break;
    }
    this.game.subList.paintAt(renderer, 268435455, 268435455);
    switch (this.game.subList.action) {
      case 1:
        // Footer cell 0 sends key 21 and cell 3 sends key 22 to the main list. The page label is
        // then re-read so it matches the new page.
        switch (this.game.subList.selectedCell.index) {
          case 0: {
            this.game.mainList.pressKey(21, 268435455);
            int page = this.game.mainList.currentPage();
            this.game.subList.findCell(1).setText((((page < 10) ? "0" : "") + page));
            return;
          }
          case 3: {
            this.game.mainList.pressKey(22, 268435455);
            int page = this.game.mainList.currentPage();
            this.game.subList.findCell(1).setText((((page < 10) ? "0" : "") + page));
            return;
          }
          default:
            return;
        }
      default:
        break;
    }
  }

  public void readMessageList(final TextDecoder decoder, final DataInputStream stream) throws IOException {
    // Reads the total first, then a signed byte giving how many entries follow in this message.
    this.messageTotal = stream.readUnsignedShort();
    byte count = stream.readByte();
    (this.game.popupList = new ListWidget(this, this.game)).open(this.game.layouts, 28);
    if (count == 0) {
      this.game.popupList.findCell(0).setColoredText("\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u6d88\u606f", -1);
    } else {
      Layer layer = this.game.popupList.findCell(0).layout();
      layer.cloneChain(count);
      for (int n = 0; n < count; ++n, layer = layer.next) {
        // Each entry is a short year, four bytes for month, day, hour and minute, then the sender
        // string. Only the minute is zero-padded, so minute 5 shows as ":05" while the other parts
        // have no leading zero.
        short year = stream.readShort();
        byte month = stream.readByte();
        byte day = stream.readByte();
        byte hour = stream.readByte();
        byte minute = stream.readByte();
        String sender = decoder.readString();
        layer.findWidget(0).setLabel(sender);
        layer.findWidget(1).setLabel(year + "-" + month + "-" + day + " " + hour + (minute < 10 ? ":0" : ":") + minute);
      }
    }
    this.game.popupList.autoFocus = false;
  }

  public void readItemMove(final DataInputStream stream) throws IOException {
    // A positive first byte calls moveTo on storage with the storage slot, the bag and the bag
    // slot. Otherwise moveTo is called on the bag with the arguments the other way round. Both
    // slots are always read, bag slot first.
    boolean toStorage = stream.readByte() > 0;
    short bagSlot = stream.readShort();
    short storageSlot = stream.readShort();
    if (toStorage) {
      this.game.player.storage.moveTo(storageSlot, this.game.player.bag, bagSlot);
    } else {
      this.game.player.bag.moveTo(bagSlot, this.game.player.storage, storageSlot);
    }
  }

  // restore 为 true 时从保存值恢复快捷键, 否则保存当前快捷键
  public void syncHotkeys(final boolean restore) {
    // Copies all five entries of both the skill and the item arrays in the chosen direction.
    for (int n = 0; n < 5; n++) {
      if (restore) {
        ClientState.skillKeys[n] = ClientState.savedSkillKeys[n];
        ClientState.itemKeys[n] = ClientState.savedItemKeys[n];
      } else {
        ClientState.savedSkillKeys[n] = ClientState.skillKeys[n];
        ClientState.savedItemKeys[n] = ClientState.itemKeys[n];
      }
    }
  }

  public void refreshListPanel(final Renderer renderer) {
    updateListPanel(renderer, false);
  }

  public void readGuildMembers(final TextDecoder decoder, final DataInputStream stream) throws IOException {
    // The table must be resized to the member count before it reads its rows. The guild name, rank
    // byte and contribution int follow the rows in that fixed order.
    short count = stream.readShort();
    this.guildMembers.resize(count);
    this.guildMembers.read(decoder, stream);
    this.game.player.guildName = decoder.readString();
    this.game.player.guildRank = stream.readByte();
    this.game.player.points[1] = stream.readInt();
    (this.game.mainList = new ListWidget(this, this.game)).open(this.game.layouts, 27);
    this.game.mainList.defaultB = 0;
    (this.game.subList = new ListWidget(this, this.game)).open(this.game.layouts, 22);
    this.game.subList.findCell(1).setLabel(this.game.player.guildName);
    this.game.subList.findCell(4).setLabel("\u5f53\u524d\u516c\u4f1a\u8d21\u732e:" + this.game.player.points[1]);
    // With no members, the list shows a placeholder and gets no automatic focus.
    if (this.guildMembers.rowCount == 0) {
      this.game.mainList.findCell(0).setColoredText("\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u5e2e\u4f1a", -1);
      this.game.mainList.autoFocus = false;
    } else {
      Layer layer = this.game.mainList.rowAt(0);
      layer.cloneChain(this.guildMembers.rowCount);
      for (int n = 0; n < this.guildMembers.rowCount; ++n, layer = layer.next) {
        layer.findWidget(0).setColoredText(this.guildMembers.getString(7, n), -1);
        // 不在线的成员显示为灰色
        if (this.guildMembers.getShort((short) 8, n) <= 0) {
          layer.findWidget(0).tint(148, 8421504, 1);
        }
        layer.findWidget(2).setColoredText((int) this.guildMembers.getByte((byte) 5, n) + "\u7ea7", -1);
        // The rank byte picks the n-th '|'-separated token. Many tokens are empty, so only some
        // rank values produce a title.
        layer.findWidget(3).setColoredText(StringUtil.token("|||\u5c0f\u9ed1\u5c4b|||\u89c1\u4e60||||\u4f1a\u5458|||||\u5e72\u90e8|||||\u5b98\u5458|||||\u526f\u4f1a\u957f|||||\u4f1a\u957f||",
            '|', this.guildMembers.getByte((byte) 6, n)), -1);
      }
      this.game.mainList.focusFirst();
    }
  }

  public void readMoney(final DataInputStream stream) throws IOException {
    // Gold is read before gems, both as 4-byte ints.
    this.game.player.gold = stream.readInt();
    this.game.player.gems = stream.readInt();
  }

  public int getSavedHotkey(final int index, final boolean skill) {
    // Both arrays are bounds-checked against savedSkillKeys.length. An index outside that range,
    // such as -1 or 5 when the length is 5, returns 0.
    return index < ClientState.savedSkillKeys.length && index >= 0
        ? (skill ? ClientState.savedSkillKeys[index] : ClientState.savedItemKeys[index])
        : 0;
  }

  /**
   * The index is stored before the state change so the detail state can read it.
   */
  public void showDetail(final int detailIndex) {
    this.detailIndex = detailIndex;
    changeState(3);
  }

  public void refreshGridPanel(final Renderer renderer) {
    updateGridPanel(renderer, false);
  }

  public void readRequests(final TextDecoder decoder, final DataInputStream stream) throws IOException {
    // A non-zero count resizes the table, then reads requestCount before the rows. A zero count
    // empties the table and shows message 123 only if requestCount was non-zero, without resetting
    // requestCount.
    byte count = stream.readByte();
    if (count != 0) {
      this.requests.resize(count);
      this.requestCount = stream.readShort();
      this.requests.read(decoder, stream);
    } else {
      this.requests.resize(0);
      if (this.requestCount != 0) {
        this.game.messages.show(123, null, 1, 0);
      }
    }
  }

  public void readBagState(final DataInputStream stream) throws IOException {
    // Reads a flag byte, gold, gems and then the bag contents, in that order.
    this.bagFlag = stream.readByte();
    this.game.player.gold = stream.readInt();
    this.game.player.gems = stream.readInt();
    this.game.player.bag.read(stream);
  }

  public void applyChoice(final int option) {
    int choice = SettingsState.getChoice(option, this.game.optionBox.selectedIndex());
    // 选择非 0 时清除 0x200 位
    this.flags |= 0x200;
    if (choice != 0) {
      this.flags -= 512;
    }
    // The flags and a marker byte are written and then committed together. The option box
    // selection is cleared afterwards.
    GameCanvas.writeInt(this.flags, 708, 0);
    GameCanvas.writeByte((byte) 1, 4914);
    GameCanvas.commit();
    this.game.optionBox.select(-1);
  }

  public void refreshDetailPanel(final Renderer renderer) {
    updateDetailPanel(renderer, false);
  }
}
