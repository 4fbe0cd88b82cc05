/*
 * Draws and runs the in-game menu screens of one Scene. Each frame, paint picks a painter by
 * sceneId, and resolveScene prepares cursors and forms for a scene number when it is entered. A
 * painter draws its frame and list, then reads GameView.pressedKey once. Raw codes move the
 * highlight, confirm or go back. A chosen row often only opens a confirmation dialog, whose answer
 * sends a request in a later frame, and the reply code then shows a result or hides the scene. The
 * cursor, pickedIndex and manager's shared list widgets are reused by every state, so resolveScene
 * resets or rebuilds them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameMenuScreen extends Scene {
    /**
     * Bag item index saved when using a consumable is chosen in the item menu. The 327810 reply
     * handler puts its name before useResultText, and the value -32609 also makes chatPanel reset
     * its shortcuts.
     */
    int usedItemId;
    /**
     * Result text read first by readItemUpdate from the packet record. The item menu shows it
     * after the item name when the use reply 327810 is handled.
     */
    public String useResultText;
    /**
     * Row of guildPanel.memberTable that paintMemberInfo describes. The city menu (state 6) copies
     * the focused list row into it before switching to state 71.
     */
    public int memberIndex;
    /**
     * Index of the first label that drawMenu and drawPresetMenu draw, which is the scroll
     * position. It only moves when the cursor leaves the visible window. resolveScene sets it to
     * 0, together with cursor, for most menu states.
     */
    private int pickedIndex;
    /**
     * Counted up every frame while states 39, 66 and 75 are shown. resolveScene 31 sets it back to
     * 0.
     */
    private int frameCount;
    /**
     * Currency of the auction row being bid on, copied from byte column 4 of auctionTable when the
     * bid starts. In paintBidForm, 0 picks the first unit suffix for dialog 111, and any other
     * value picks the second.
     */
    private int bidCurrency;
    /**
     * Bid amount. The auction menu seeds it from column 1 plus one. paintBidForm overwrites it
     * with the typed value on action 15, and the send on 196719 uses that value.
     */
    private int bidAmount;
    /**
     * Image archive that supplies the buff icons (entries 39 to 44) in paintBuffList and the digit
     * strip (entry 124) in paintSplitDialog, so states 33 and 62 read it.
     */
    BinArchive images;
    /**
     * Highlighted row shared by every list and tab list in this class. All menu states read and
     * write this one field, so resolveScene resets it on entry and one menu's position does not
     * leak into the next.
     */
    int cursor;
    /**
     * Packed with Inventory.packBits and read back part by part with decodeField 0 and 1.
     */
    public long unitPrice;
    /**
     * Equipment candidates for guildPanel.equipSlot. Short column 0 of its codec holds the bagB
     * index of each candidate. Its slots entry is replaced after a swap so the grid shows the
     * piece that is now in the bag.
     */
    public Inventory slotItems;
    /**
     * Absolute index into slotItems for the equip grid, gridRow * 3 + gridCol + gridOffset. With
     * row 1, column 2 and offset 3 it is 8.
     */
    public int slotCursor;
    /**
     * The bag item shown by the compare view (state 22) and the item view (state 83).
     */
    Piece selected;
    /**
     * Frames since the effect of state 72 began. paint counts it up, and resolveScene 72 sets it
     * to 0 when the effect sprite is placed.
     */
    private int effectTicks = 0;
    /**
     * Amount chosen in the split dialog of state 33. It is kept between 0 and the slot's stack
     * count, and resolveScene 33 starts it at 1.
     */
    private int quantity = 0;
    /**
     * bagB slot whose stack paintSplitDialog divides. The confirmed quantity is written to
     * guildPanel.offerFlags at this same index.
     */
    int splitSlot = 0;
    /**
     * '|' separated tab labels for drawChoiceList.
     */
    private String mainMenuLabels = "\u72b6\u6001|\u88c5\u5907|\u80cc\u5305|\u6280\u80fd|\u526f\u672c|\u4ed3\u5e93|\u7089\u77f3";
    /**
     * Social tab labels, '|' separated, for state 66. The switch on guildPanel.tabChoice in paint
     * must list its cases in this label order.
     */
    private String socialMenuLabels = "\u516c\u4f1a|\u804a\u5929|\u62cd\u5356|\u6446\u644a|\u5356\u5ba0|\u5730\u56fe|\u5e08\u5f92|\u7ed3\u5a5a|\u58f0\u671b";
    /**
     * Ranking tab labels, '|' separated, drawn by state 31. paint turns each tabChoice into a
     * ranking query with its own code byte.
     */
    private String rankMenuLabels = "\u7b49\u7ea7|\u88c5\u5907|\u8d44\u4ea7|\u516c\u4f1a|\u5ba0\u7269";
    /**
     * Ten fixed-width labels of five characters each, read by drawMenu in state 75 as
     * substring(n*5, n*5+5). Every entry must stay exactly five characters long, or all later
     * labels shift.
     */
    public String raceRankingLabels = "\u9f99\u65cf\u9ad8\u624b\u699c\u4eba\u65cf\u9ad8\u624b\u699c\u7334\u65cf\u9ad8\u624b\u699c\u9b3c\u65cf\u9ad8\u624b\u699c\u4ed9\u65cf\u9ad8\u624b\u699c\u6218\u58eb\u9ad8\u624b\u699c\u6cd5\u5e08\u9ad8\u624b\u699c\u9634\u9633\u9ad8\u624b\u699c\u7f57\u5239\u9ad8\u624b\u699c\u796d\u7b26\u9ad8\u624b\u699c";
    /**
     * '|' separated labels for paintSystemMenu. The order must match the cases of the tabChoice
     * switch there, cases 0 to 8.
     */
    private String systemMenuLabels = "\u7ed1\u5b9a|\u8131\u5361|\u62fe\u53d6|\u6258\u7ba1|\u9000\u51fa|\u8bbe\u7f6e|\u89e3\u7ed1|\u5468\u56f4|\u5750\u9a91";
    /**
     * '|' separated quality labels. paintQualityMenu also passes the chosen entry's text to dialog
     * 504 through StringUtil.token.
     */
    public String qualityLabels = "\u666e\u901a|\u4f18\u79c0|\u7cbe\u826f|\u5353\u8d8a|\u795e\u5668";
    /**
     * Quality chosen in paintQualityMenu. It is kept until dialog 504 is answered, so the setting
     * request sends the value that was picked.
     */
    private int qualityIndex = 0;
    /**
     * Quantity read from field 1 of the price dialog on every frame. Cancel sets it to 0, and the
     * confirm and answer handlers send it.
     */
    private int buyCount = 0;
    /**
     * Shop table row that the price dialog passes to guildPanel.buyItem. The buy screen sets it
     * from its grid index before it opens state 17.
     */
    public int shopSlot = 0;
    /**
     * Upper bound that resolveScene writes into the price dialog's prompt and field 1. It holds
     * the player's gold for state 14 and 99 for states 17 and 79. For state 18 it keeps the stack
     * count that the sell screen stored.
     */
    private int maxQuantity = 99;
    /**
     * Two labels of two characters each, used by the equip slot menu of state 2 (drawMenu width 2,
     * two rows).
     */
    private String exchangeHintLabels = "\u66f4\u6362\u53d6\u4e0b";
    /**
     * Three labels of two characters each, used by the compare menu of state 21 (drawMenu width 2,
     * three rows).
     */
    private String equipCompareLabels = "\u88c5\u5907\u6bd4\u8f83\u8fd4\u56de";
    /**
     * Set to true after every equip or unequip carried out here: in state 2, state 3 and state 21.
     */
    public boolean tradeConfirmed = false;
    /**
     * Entry n here is returned as choice n + 1. paintItemMenu handles choice 1 as drop dialog 147,
     * 2 as sort dialog 303, 3 as the 321 request, 4 and 5 as hotkey states 46 and 59, and 6 as the
     * compare view.
     */
    private String discardLabels = "\u4e22\u5f03\u7269\u54c1|\u6574\u7406\u80cc\u5305|\u653e\u5165\u4ed3\u5e93|\u4eba\u7269\u5feb\u952e|\u5ba0\u7269\u5feb\u952e|\u6bd4\u8f83\u88c5\u5907";
    /**
     * Read as an index into worldPanel.bagB.slots by paintItemMenu, by the stall form of state 65,
     * and by hotkey states 46 and 59 when they bind an item.
     */
    int currentPetIndex = 0;
    /**
     * Text sent with the rename request on 197119. Success dialog 513 shows it again.
     */
    public String chatText = "";
    /**
     * Ten '|' separated labels for the member menu of state 6. The preset masks in paint decide
     * which of them appear and in which order.
     */
    private String cityMenuLabels = "\u67e5\u770b\u4fe1\u606f|\u804a\u5929|\u52a0\u4e3a\u597d\u53cb|\u6539\u53d8\u804c\u52a1|\u5c4f\u853d\u53d1\u8a00|\u8e22\u51fa\u516c\u4f1a|\u9000\u51fa\u516c\u4f1a|\u66f4\u6362\u4f1a\u957f|\u516c\u4f1a\u6d88\u606f|\u9a7b\u5730\u4f20\u9001";
    /**
     * Six fixed-width labels of three characters each for paintPositionMenu. positionCount decides
     * how many rows are shown.
     */
    private String sectLabels = "\u89c1 \u4e60\u4f1a \u5458\u5e72 \u90e8\u5b98 \u5458\u526f\u4f1a\u957f\u4f1a \u957f";
    /**
     * Frame counter for paintPositionMenu. resolveScene 7 zeroes it, and choices are ignored until
     * it has reached 2.
     */
    private short sliderStepA = 0;
    /**
     * Rank value chosen in paintPositionMenu (6, 10, 15, 20, 25 or 30). It is sent with the
     * member's id and name when dialog 84 is answered.
     */
    private short sliderStepB = 0;
    /**
     * Fixed-width labels of four characters each for state 8. Rows 0 to 2 always show, rows 3 and
     * 4 only in the five-row case.
     */
    private String dungeonMenuLabels = "\u8fd4  \u56de\u67e5\u770b\u72b6\u6001\u9000\u51fa\u961f\u4f0d\u63d0\u5347\u961f\u957f\u8e22\u51fa\u961f\u4f0d";
    /**
     * Seven '|' separated labels for paintPetMenu. Its preset masks map the screen rows to these
     * indices.
     */
    private String petMenuLabels = "\u67e5\u770b\u6210\u957f|\u67e5\u770b\u6280\u80fd|\u541e\u566c\u878d\u5408|\u7ed1\u5b9a\u5ba0\u7269|\u6307\u5b9a\u51fa\u6218|\u53d6\u6d88\u51fa\u6218|\u4e22\u5f03\u5ba0\u7269";
    /**
     * Chooses where the pet growth view (56) and the skill view (57) go back to: state 69 when
     * true, state 27 otherwise.
     */
    boolean chatOpened = false;
    /**
     * Pet slot offered as the devour target. resolveScene 73 starts it at the first other pet with
     * an id above 0, and touch or up/down keys move it.
     */
    public int devourIndex = 0;
    /**
     * '|' separated labels for paintPlayerMenu when the target has no stall open. The B variant
     * below differs from it only in entry 4.
     */
    private String friendMenuLabelsA = "\u8fd4\u56de|\u67e5\u770b\u72b6\u6001|\u9080\u8bf7\u5165\u961f|\u7533\u8bf7\u5165\u961f|\u4ea4\u6613|\u804a\u5929|\u6076\u610fPK|\u6bd4\u6b66\u5207\u78cb|\u52a0\u4e3a\u597d\u53cb|\u9080\u8bf7\u5165\u4f1a";
    /**
     * Used instead of the A list when bit 1 of byte column 6 of the player's row is set.
     */
    private String friendMenuLabelsB = "\u8fd4\u56de|\u67e5\u770b\u72b6\u6001|\u9080\u8bf7\u5165\u961f|\u7533\u8bf7\u5165\u961f|\u67e5\u770b\u5e97\u94fa|\u804a\u5929|\u6076\u610fPK|\u6bd4\u6b66\u5207\u78cb|\u52a0\u4e3a\u597d\u53cb|\u9080\u8bf7\u5165\u4f1a";
    /**
     * Two labels of four characters each for paintChallengeMenu.
     */
    private String challengeLabels = "\u6311  \u6218\u67e5\u770b\u72b6\u6001";
    /**
     * Four labels of four characters each for paintNearbyMenu.
     */
    private String inviteLabels = "\u9080\u8bf7\u5165\u961f\u67e5\u770b\u72b6\u6001\u4ea4  \u6613\u804a  \u5929";
    /**
     * Five labels of four characters each, one per hotkey slot. paintHotkeySetup draws them with
     * drawStringAt at offset slot * 4.
     */
    private String digitHotkeyLabels = "\u6570\u5b57\u952e1\u6570\u5b57\u952e3\u6570\u5b57\u952e7\u6570\u5b57\u952e9\u661f\u53f7 \u952e\u4e95\u53f7 \u952e";
    /**
     * Selected hotkey slot, 0 to 4. resolveScene resets it for states 45, 46, 58 and 59.
     */
    private int hotkeyCursor = 0;
    /**
     * Four labels of four characters each. Rows 0 to 3 lead to the read request and to dialogs
     * 294, 295 and 296.
     */
    private String mailLabels = "\u67e5  \u770b\u5220  \u9664\u5220\u9664\u5df2\u8bfb\u5220\u9664\u5168\u90e8";
    /**
     * Three labels of three characters each. paintShopBuy draws only the first two rows for items
     * whose index is not negative.
     */
    private String buyLabels = "\u8fd4 \u56de\u4e70\u4e00\u4e2a\u4e70\u4efb\u610f";
    /**
     * Two labels of two characters each for paintBuyBack.
     */
    private String buyBackLabels = "\u8fd4\u56de\u8d2d\u4e70";
    /**
     * Four labels of three characters each. paintShopSell shows all four only for negative-index
     * items.
     */
    private String sellLabels = "\u8fd4 \u56de\u5356\u4e00\u4e2a\u5356\u5168\u90e8\u5356\u4efb\u610f";
    /**
     * Nine labels of four characters each for paintAuctionMenu.
     */
    private String auctionLabels = "\u641c\u7d22\u7269\u54c1\u67e5\u770b\u7269\u54c1\u62cd\u5356\u7269\u54c1\u7ade\u4ef7\u7269\u54c1\u4e00\u53e3\u62cd\u4e0b\u7ade\u4ef7\u5217\u8868\u5bc4\u5356\u5217\u8868\u7269\u54c1\u4e0b\u67b6\u6240\u6709\u7269\u54c1";
    /**
     * Five labels of four characters each for paintFriendMenu. The fifth row appears only while
     * worldPanel flag 1108377600 is set.
     */
    private String friendLabels = "\u597d\u53cb\u804a\u5929\u6dfb\u52a0\u597d\u53cb\u5220\u9664\u597d\u53cb\u6536\u4e3a\u5f1f\u5b50\u9080\u8bf7\u5165\u4f1a";
    String emptyText = "";
    /**
     * Two labels of four characters each for paintMasterMenu.
     */
    private String apprenticeLabels = "\u6536\u5f92\u8bf4\u660e\u89e3\u9664\u5173\u7cfb";

    public GameMenuScreen(GameMain gameMain) {
        super((byte) 3, 0x4000, gameMain);
        byte[] xSteps = {0, 4, 10, 16};
        byte[] ySteps = {0, 5, 10, 15, 19, 26, 33};
    }

    /**
     * Quantity dialog for states 14, 17, 18 and 79, built in resolveScene from form 25. The quantity
     * is re-read from field 1 every frame, so the total follows typing.
     */
    private void paintPriceDialog(Renderer g, int x, int y) {
        // The frame is 320 by 188 from (x, y). paint passes y 292, which leaves exactly 480 - 292
        // = 188 pixels down to the screen bottom.
        this.manager.drawDefaultFrame(g, x, y, 320, 188);
        this.manager.tertiaryList.posY = y + 5;
        this.manager.tertiaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        // The asset, unit price and total rows start just below the form, at its posY plus
        // heightLimit.
        int top = this.manager.tertiaryList.posY + this.manager.tertiaryList.heightLimit;
        int labelX = x + 10;
        g.setColor(8469776);
        int rowY = top + 4;
        g.drawString("\u8d44\u4ea7:", labelX, rowY, 20);
        int moneyFormat;
        // The money format follows field 0 of the unit price: 0 gives format 0, anything else
        // format 1. The assets row and the unit price row both use it.
        if (Inventory.decodeField(this.unitPrice, 0) == 0) {
            moneyFormat = 0;
        } else {
            moneyFormat = 1;
        }
        // The assets row shows worldPanel.scoreA and pageLimit as one number pair.
        this.manager.drawNumberPair(this.manager.worldPanel.scoreA, this.manager.worldPanel.pageLimit, labelX + 60, rowY, moneyFormat, true);
        rowY += 4 + 24;
        g.setColor(8469776);
        g.drawString("\u5355\u4ef7:", labelX, rowY, 20);
        this.manager.drawNumberPair(Inventory.decodeField(this.unitPrice, 0), Inventory.decodeField(this.unitPrice, 1), labelX + 60, rowY, moneyFormat, true);
        rowY += 4 + 24;
        g.setColor(8469776);
        g.drawString("\u603b\u4ef7:", labelX, rowY, 20);
        // Reading the count on every frame, not only on confirm, keeps buyCount equal to what is
        // shown. The 196873 handler, which runs a few frames later, therefore sends the last typed
        // amount.
        this.buyCount = this.manager.tertiaryList.findCell(1).readValue(244);
        // Each packed part is multiplied by buyCount on its own, so a quantity of 3 triples both
        // parts. The total always uses format 2, whatever moneyFormat is.
        this.manager.drawNumberPair(Inventory.decodeField(this.unitPrice, 0) * this.buyCount, Inventory.decodeField(this.unitPrice, 1) * this.buyCount, labelX + 60, rowY, 2, true);
        g.drawSprite(this.manager.fontLarge.getEntry(7), 4, 476, 36);
        g.drawSprite(this.manager.fontLarge.getEntry(3), 316, 476, 40);
        GameMain.addBottomSoftKeyZones(440, true);
        // Besides raw keys, pressedKey carries two derived codes. 196608 + id arrives when the
        // dialog opened with messagePanel.show(id, ...) is answered. 327680 + id arrives with
        // manager.pendingCommand when the reply to send(..., id, ...) comes in. Every handler here
        // treats pendingCommand 0 as success.
        switch (GameView.pressedKey) {
            case 4:
                // Cancel clears the count first. States 17 and 79 then call buyItem, and state 18
                // calls sendExchangeRequest, with -1 in place of a quantity before hiding.
                this.buyCount = 0;
                switch (this.sceneId) {
                    case 17:
                    case 79:
                        this.manager.guildPanel.buyItem(-1, this.shopSlot);
                        break;
                    case 18:
                        this.manager.guildPanel.sendExchangeRequest(-1);
                        break;
                    default:
                        break;
                }
                this.requestHide();
                break;
            case 5:
                // State 14 only asks for confirmation with dialog 265, answered as 196873. States
                // 17 and 79 buy at once and wait for reply 42. State 18 sends the exchange and
                // hides in the same frame.
                switch (this.sceneId) {
                    case 14:
                        this.manager.messagePanel.show(265, this.buyCount + "\u91d1\u5e01", 1, 1);
                        break;
                    case 17:
                    case 79:
                        this.manager.guildPanel.buyItem(this.buyCount, this.shopSlot);
                        break;
                    case 18:
                        this.manager.guildPanel.sendExchangeRequest(this.buyCount);
                        this.requestHide();
                        break;
                    default:
                        break;
                }
                break;
            case 196873:
                // 196873 = 196608 + 265, the answer to state 14's dialog. It sends the exchange
                // for the shop NPC with the typed amount, and its reply comes back as 327946 =
                // 327680 + 266.
                this.manager.sendPacketWithArg(GameSync.buildGoldExchangeRequest(this.manager.guildPanel.shopNpcId, this.buyCount), 266, 0);
                break;
            // 327722 = 327680 + 42. Success hides the dialog and shows message 44. Any other code
            // only dismisses the message panel, so the form stays open for a retry.
            case 327722:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        this.manager.messagePanel.show(44, null, 1, 1);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            // Only success is handled here. A failing 266 reply leaves the dialog and its message
            // as they are.
            case 327946:
                if (this.manager.pendingCommand == 0) {
                    this.requestHide();
                    this.manager.messagePanel.show(268, null, 1, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * forPlayer true edits character hotkeys, false edits pet hotkeys. There are five slots, each read
     * through getSavedHotkey.
     */
    private void paintHotkeySetup(Renderer g, boolean forPlayer) {
        // Full-screen frame. The first row sits 48 px below the title, at y 78, and rows are 24 px
        // apart, so slot 4 is drawn at y 78 + 4 * 24 = 174.
        this.manager.drawDefaultFrame(g, 0, 0, 320, 480); // Title
        if (forPlayer) GameMain.drawOutlinedText(g, "\u89d2\u8272\u5feb\u6377\u952e\u8bbe\u7f6e", 160, 30, 16777096, 2432572, 17);
        else GameMain.drawOutlinedText(g, "\u5ba0\u7269\u5feb\u6377\u952e\u8bbe\u7f6e", 160, 30, 16777096, 2432572, 17);
        int rowY = 30 + 48;
        for (int slot = 0; slot < 5; slot++) {
            // Each row registers touch code 34832 + slot. The block after the loop turns that code
            // into a cursor move or a confirm.
            this.addButton(34832 + slot, 0, rowY, 320, 24);
            // A value of 0 marks an empty slot: only the label is drawn for it.
            int hotkeyValue = this.manager.guildPanel.getSavedHotkey(slot, forPlayer);
            if (slot == this.hotkeyCursor) {
                g.setColor(4090388);
                g.fillRect(10, rowY, 300, 24);
                g.setColor(16777215);
            } else {
                g.setColor(8469776);
            }
            g.drawStringAt(this.digitHotkeyLabels, slot * 4, 4, 10, rowY, 20);
            if (hotkeyValue != 0) {
                g.setColor(10975823);
                // The two fills, 18 px then 16 px, leave a one-pixel border around the icon box
                // that starts at x 91.
                g.fillRect(90 + 1, rowY + 1, 18, 18);
                g.setColor(0);
                g.fillRect(90 + 2, rowY + 2, 16, 16);
                if (slot == this.hotkeyCursor) g.setColor(16777215);
                else g.setColor(8469776);
                // Negative hotkey values are items, positive ones are skills
                if (hotkeyValue < 0) {
                    // Piece.EMPTY is a shared scratch piece. setType reloads it from this row's
                    // hotkey value before the icon is drawn.
                    Piece.EMPTY.setType(hotkeyValue, 1);
                    // The icon and item name are drawn only when the rebuilt piece still has a
                    // negative index. Otherwise the row keeps just its label.
                    if (Piece.EMPTY.isNegativeIndex()) {
                        this.manager.drawItemIcon(g, 90, rowY, Piece.EMPTY);
                        short itemIndex = Piece.EMPTY.tableIndex;
                        g.drawString(Inventory.itemNames[itemIndex], 90 + 16 + 10, rowY, 20);
                    }
                } else {
                    // Byte column 5 of the skill table packs the icon. The high nibble plus 46
                    // picks the fontTiny sheet and the low nibble times 16 gives the x offset, so
                    // 0x23 draws sheet 48 from x 48.
                    byte iconCode = GameMain.skillTable.getByte((byte) 5, hotkeyValue);
                    GameView.drawRegion(this.manager.fontTiny.getEntry((iconCode >> 4) + 46), 90 + 8 - 8, rowY + 8 - 8, (iconCode & 0xf) * 16, 0, 16, 16);
                    g.drawString(GameMain.skillNames[hotkeyValue], 90 + 16 + 10, rowY, 20);
                }
            }
            rowY += 24;
        }
        // Touch codes 34832 to 34836 stand for slots 0 to 4. Any other code falls through to the
        // key switch unchanged.
        int keyType = GameView.pressedKey;
        if (keyType < 34837 && keyType >= 34832) {
            int key = keyType - 34832;
            if (key == this.hotkeyCursor) GameView.pressedKey = 5; // tapping the selected row confirms it
            else this.hotkeyCursor = key;
        }
        GameMain.addBottomSoftKeyZones(440, true);
        switch (GameView.pressedKey) {
            case 4:
                if (forPlayer) {
                    this.requestHide();
                    break;
                }
                this.requestHide();
                break;
            case 5:
            case 12:
            case 23: {
                short boundId;
                // States 45 and 58 bind the entry under chatPanel.cursorIndex: from
                // worldPanel.rowTable for the character, or from the current pet's sequencer.
                // States 46 and 59 are opened from the item menu and bind the bag item at
                // currentPetIndex.
                if (this.sceneId != 45 && this.sceneId != 58) {
                    boundId = this.manager.worldPanel.bagB.slots[this.currentPetIndex].index;
                } else {
                    boundId = forPlayer ? this.manager.worldPanel.rowTable.getShort((short) 0, this.manager.chatPanel.cursorIndex) : this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer.getShort((short) 0, this.manager.chatPanel.cursorIndex);
                }
                // The local hotkey table is updated first, then request 364 is sent. Its reply
                // arrives as 328044 = 327680 + 364.
                this.manager.guildPanel.assignHotkey(boundId, this.hotkeyCursor, forPlayer);
                this.manager.sendPacketWithArg(GameSync.buildHotkeyRequest(forPlayer, (byte) 0), 364, -1);
                break;
            }
            case 9:
            case 19:
                // Up and down move within the five slots, with false passed as the wrap argument.
                this.hotkeyCursor = GameView.prevIndex(this.hotkeyCursor, 5, false);
                break;
            case 15:
            case 20:
                this.hotkeyCursor = GameView.nextIndex(this.hotkeyCursor, 5, false);
                break;
            case 196936:
                this.requestHide();
                break;
            case 328044:
                // Success re-reads the saved hotkeys with false and shows 328, whose answer 196936
                // (196608 + 328) closes the screen. Both branches draw the soft keys before
                // returning, because the method exits early.
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.guildPanel.syncHotkeys(false);
                        this.manager.messagePanel.show(328, null, 1, 0);
                        GameMain.drawLeftSoftKey("确定", 16751929, 0);
                        GameMain.drawRightSoftKey("取消", 16751929, 0);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        GameMain.drawLeftSoftKey("确定", 16751929, 0);
                        GameMain.drawRightSoftKey("取消", 16751929, 0);
                        return;
                }
            default:
                break;
        }
        GameMain.drawLeftSoftKey("确定", 16751929, 0);
        GameMain.drawRightSoftKey("取消", 16751929, 0);
    }

    /**
     * Form 39 from resolveScene 32: field 5 holds the gold limit, field 1 the copper limit. Action
     * 15 stores both, and action 16 clears both to zero.
     */
    private void paintThresholdForm(Renderer g) {
        // The form is pinned to the bottom edge: 480 minus its height and one font size.
        this.manager.tertiaryList.posY = 480 - this.manager.tertiaryList.heightLimit - this.manager.tertiaryList.fontSize;
        this.manager.tertiaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        this.manager.tertiaryList.notifyWithText(1, 1);
        this.manager.tertiaryList.notifyWithText(2, 2);
        // action is the form's own result for this frame, read separately from
        // GameView.pressedKey.
        switch (this.manager.tertiaryList.action) {
            case 15:
                this.manager.worldPanel.pageA = this.manager.tertiaryList.findCell(5).readValue(244);
                this.manager.worldPanel.pageB = this.manager.tertiaryList.findCell(1).readValue(244);
                this.requestHide();
                break;
            case 16:
                this.manager.worldPanel.pageA = 0;
                this.manager.worldPanel.pageB = 0;
                this.requestHide();
                break;
            default:
                break;
        }
    }

    /**
     * Tab list built from systemMenuLabels. Some tabs act at once and others open dialogs. The
     * last switch handles the dialog answers (196608 + dialog id) and the server replies (327680 +
     * request id).
     */
    private void paintSystemMenu(Renderer g) {
        this.cursor = this.manager.guildPanel.drawChoiceList(g, this.systemMenuLabels, this.cursor);
        switch (GameView.pressedKey) {
            case 4:
                this.requestHide();
                // When the menu was opened from the main menu, back returns to guildPanel state
                // 77. The flag is cleared first, so this return happens only once.
                if (this.manager.guildPanel.fromMainMenu) {
                    this.manager.guildPanel.fromMainMenu = false;
                    this.manager.guildPanel.setPendingScene(77);
                }
                break;
            default:
                break;
        }
        switch (this.manager.guildPanel.tabChoice) {
            case 0:
                this.manager.messagePanel.show(168, null, 1, 1);
                break;
            case 1:
                // Tab 1 sends its request without asking first. The reply 328036 = 327680 + 356
                // sets mainPanel.exitRequested on success.
                this.manager.sendPacketWithArg(GameSync.buildUnstuckRequest(), 356, -1);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            case 2:
                // Tab 2 opens the quality menu, state 82, in this same scene.
                this.setPendingScene(82);
                break;
            case 3:
                // Bit 1 of playerPet's flags chooses dialog 424 over 390. Their confirmations
                // send bindPacket(2) or bindPacket(1).
                if ((this.manager.mainPanel.playerPet.flags & 0x2) > 0) this.manager.messagePanel.show(424, null, 1, 1);
                else this.manager.messagePanel.show(390, null, 1, 1);
                break;
            case 4:
                this.manager.messagePanel.show(148, null, 1, 1);
                break;
            case 5:
                this.manager.guildPanel.setPendingScene(2);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            case 6:
                this.manager.messagePanel.show(544, null, 1, 1);
                break;
            case 7:
                // Dialog 412 is shown with one of two texts, chosen by the current optionToggle.
                // Its answer 197020 flips the toggle locally and sends nothing.
                if (this.manager.mainPanel.optionToggle) this.manager.messagePanel.show(412, "关", 1, 1);
                else this.manager.messagePanel.show(412, "开", 1, 1);
                break;
            case 8:
                // GameSync.mounted chooses dialog 359 or 358, whose confirmations send setting
                // 0 with value 0 or 1.
                if (GameSync.mounted) this.manager.messagePanel.show(359, null, 1, 1);
                else this.manager.messagePanel.show(358, null, 1, 1);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196756 = 196608 + 148, the answer to tab 4's dialog. It opens guildPanel state 4.
            case 196756:
                this.manager.guildPanel.setPendingScene(4);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            // 196776 = 196608 + 168, the answer to tab 0's dialog. It sends a text message through
            // SmsSender, shows 169 and clears fromMainMenu.
            case 196776:
                SmsSender.send("12114", "天地游 3 " + Crc32Util.toLetterPairs(Loader.instance.username + "=" + Loader.instance.password), 1, this.manager.battlePanel);
                this.manager.messagePanel.show(169, null, 1, 0);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            // 196966 and 196967 answer dialogs 358 and 359 from tab 8. Their replies come back as
            // 328040 and 328041, which show 362 and 363 on success.
            case 196966:
                this.manager.sendPacketWithArg(GameSync.buildSettingRequest(0, (byte) 1), 360, -1);
                break;
            case 196967:
                this.manager.sendPacketWithArg(GameSync.buildSettingRequest(0, (byte) 0), 361, -1);
                break;
            // 196998 and 197032 answer dialogs 390 and 424 from tab 3. Both send request 391, so
            // the single reply case 328071 serves both.
            case 196998:
                this.manager.sendPacketWithArg(GameSync.buildHostingRequest((byte) 1), 391, -1);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            case 197020:
                this.manager.mainPanel.optionToggle = !this.manager.mainPanel.optionToggle;
                break;
            case 197032:
                this.manager.sendPacketWithArg(GameSync.buildHostingRequest((byte) 2), 391, -1);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            // 197152 = 196608 + 544, the answer to tab 6's dialog. It sends a text message, shows
            // 545 and clears fromMainMenu.
            case 197152:
                SmsSender.send("12114", "天地游 5 " + Loader.instance.username, 1, this.manager.battlePanel);
                this.manager.messagePanel.show(545, null, 1, 0);
                this.manager.guildPanel.fromMainMenu = false;
                break;
            case 328036:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.mainPanel.exitRequested = true;
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328040:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(362, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328041:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(363, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328071:
                switch (this.manager.pendingCommand) {
                    case 0:
                        // Success of request 391 moves battlePanel to state 2 and then calls
                        // GameView.requestExit.
                        this.manager.battlePanel.setPendingScene(2);
                        GameView.requestExit();
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tab list of qualities. resolveScene 82 starts the cursor at GameSync.lastQuality when that
     * value is between 0 and 5.
     */
    private void paintQualityMenu(Renderer g) {
        this.cursor = this.manager.guildPanel.drawChoiceList(g, this.qualityLabels, this.cursor);
        switch (GameView.pressedKey) {
            case 4:
                this.requestHide();
                break;
            default:
                break;
        }
        // Any tab from 0 to 5 is stored in qualityIndex and confirmed with dialog 504. Its answer
        // 197112 sends setting 1 with that value as request 505.
        if (this.manager.guildPanel.tabChoice <= 5 && this.manager.guildPanel.tabChoice >= 0) {
            this.qualityIndex = this.manager.guildPanel.tabChoice;
            this.manager.messagePanel.show(504, StringUtil.token(this.qualityLabels, '|', this.manager.guildPanel.tabChoice), 1, 1);
        }
        switch (GameView.pressedKey) {
            case 197112:
                this.manager.sendPacketWithArg(GameSync.buildSettingRequest(1, (byte) this.qualityIndex), 505, -1);
                break;
            // 328185 = 327680 + 505. Success hides the menu and shows 506, and failure dismisses
            // the message.
            case 328185:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        this.manager.messagePanel.show(506, null, 1, 0);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * State 65 lists a bag item and state 68 lists the pet at guildPanel.petIndex. Both use form
     * 38 from resolveScene.
     */
    private void paintStallForm(Renderer g) {
        // Item details are drawn only for state 65. State 68 lists a pet and draws no item card.
        if (this.sceneId != 68) {
            Piece piece = this.manager.worldPanel.bagB.slots[this.currentPetIndex];
            this.manager.drawItemEffectsSimple(g, 0, 0, piece);
        }
        // The form sits at the bottom edge, at 480 minus its font size and its height.
        this.manager.primaryList.posY = 480 - this.manager.primaryList.fontSize - this.manager.primaryList.heightLimit;
        this.manager.primaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        this.manager.primaryList.notifyWithText(2, 3);
        this.manager.primaryList.notifyAction(1, "\u4e0a\u67b6");
        int price;
        int currency;
        int count;
        // Choice 1 in field 1 gives currency 0, anything else gives currency 1. The reply below
        // records the same values.
        if (this.manager.primaryList.findCell(1).readValue(305) == 1) {
            currency = 0;
        } else {
            currency = 1;
        }
        // Field 3 is the price and field 6 the count. Both are read every frame, so the send below
        // uses whatever is typed now.
        price = this.manager.primaryList.findCell(3).readValue(244);
        count = this.manager.primaryList.findCell(6).readValue(244);
        // Action 15 submits the listing. A pet is always listed as one with the typed price. A bag
        // item sends its count and count * price, so 5 items at 20 send 100.
        switch (this.manager.primaryList.action) {
            case 15:
                if (this.sceneId == 68) {
                    this.manager.sendPacketWithArg(GameSync.buildListItemRequest(true, this.manager.guildPanel.petIndex, 1, (byte) currency, price), 410, -1);
                    break;
                }
                this.manager.sendPacketWithArg(GameSync.buildListItemRequest(false, this.currentPetIndex, count, (byte) currency, count * price), 410, -1);
                break;
            case 16:
                this.requestHide();
                break;
        }
        switch (GameView.pressedKey) {
            // 328090 = 327680 + 410. On success a pet's price goes to goldPrices or copperPrices,
            // depending on the currency, and the other array gets 0. For a bag item, the count and
            // packBits(currency, price) are written into bagB's codec row.
            case 328090:
                switch (this.manager.pendingCommand) {
                    case 0:
                        if (this.sceneId == 68) {
                            int petCurrency = this.manager.primaryList.findCell(1).readValue(305) == 1 ? 0 : 1;
                            int petPrice = this.manager.primaryList.findCell(3).readValue(244);
                            if (petCurrency == 0) {
                                this.manager.worldPanel.goldPrices[this.manager.guildPanel.petIndex] = petPrice;
                                this.manager.worldPanel.copperPrices[this.manager.guildPanel.petIndex] = 0;
                            } else {
                                this.manager.worldPanel.copperPrices[this.manager.guildPanel.petIndex] = petPrice;
                                this.manager.worldPanel.goldPrices[this.manager.guildPanel.petIndex] = 0;
                            }
                        } else {
                            this.manager.worldPanel.bagB.codec.setByteValue((byte) 1, this.currentPetIndex, count);
                            this.manager.worldPanel.bagB.codec.setLong(0L, this.currentPetIndex, Inventory.packBits(currency, price));
                        }
                        this.requestHide();
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Preset menu for the pet at guildPanel.petIndex. Its rows open the growth and skill views
     * (56, 57), devour (73), or dialogs whose answers and replies are handled by the switch on
     * pressedKey.
     */
    private void paintPetMenu(Renderer g) {
        int visibleRows;
        long presetMask;
        // State 69 shows two rows with mask 0x10 (labels 0 and 1). Any other state shows seven
        // rows with mask 0x6543210, so row n shows label n.
        if (this.sceneId == 69) {
            visibleRows = 2;
            presetMask = 16L;
        } else {
            visibleRows = 7;
            presetMask = 106181136L;
        }
        // y is 480 minus the rows, a 4 px gap and 20 px of padding. For seven rows that is 480 -
        // 336 - 24 = 120, and for two rows 360.
        int row = this.drawPresetMenu(g, this.petMenuLabels, 4, visibleRows, presetMask, 0, 480 - visibleRows * 48 - 4 - 20, visibleRows);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        switch (GameView.pressedKey) {
            // 196815 = 196608 + 207, the answer to label 4's dialog. It sends the fight request
            // for this pet as request 208, and reply 327888 shows 210 with the pet name.
            case 196815:
                this.manager.sendPacketWithArg(GameSync.buildPetFightRequest(this.manager.guildPanel.petIndex), 208, -1);
                break;
            // 196818 answers dialog 210. The fighting pet's id and flagB are copied onto
            // playerPet, and spawnChild shows it.
            case 196818:
                if (this.manager.worldPanel.currentPiece >= 0) {
                    this.manager.mainPanel.playerPet.childId = this.manager.worldPanel.pieces[this.manager.worldPanel.currentPiece].id;
                    this.manager.mainPanel.playerPet.titleLevel = this.manager.worldPanel.pieces[this.manager.worldPanel.currentPiece].flagB;
                    this.manager.mainPanel.playerPet.spawnChild();
                }
                this.requestHide();
                break;
            // 196819 answers dialog 211 from label 6. A pet with flagB above 0 first opens text
            // input. Any other pet is released with request 212 through sendPacketWithId.
            case 196819:
                if (this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].flagB > 0) {
                    this.manager.widgetRoot.show("\u8bf7\u8f93654321", "", 8, 21);
                    break;
                }
                this.manager.sendPacketWithId(GameSync.buildPetReleaseRequest(this.manager.guildPanel.petIndex), 212);
                break;
            // 196822 answers dialog 214 from label 5. It sends the fight request with -1, and
            // reply 327895 shows 217.
            case 196822:
                this.manager.sendPacketWithArg(GameSync.buildPetFightRequest(-1), 215, -1);
                break;
            // 196825 answers dialog 217. The child is released from playerPet, its childId is
            // cleared and the menu hides.
            case 196825:
                this.manager.mainPanel.playerPet.releaseChild();
                this.manager.mainPanel.playerPet.childId = 0;
                this.requestHide();
                break;
            // 197072 answers dialog 464 from label 3. It sends the fuse request 465, whose reply
            // is 328145.
            case 197072:
                this.manager.sendPacketWithArg(GameSync.buildPetFuseRequest(this.manager.guildPanel.petIndex), 465, -1);
                break;
            case 197074:
                this.requestHide();
                break;
            case 327888:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(210, this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].name, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 327892:
                switch (this.manager.pendingCommand) {
                    case 0:
                        // 327892 = 327680 + 212. The released slot is set to null. playerPet then
                        // shows the current fighting pet if currentPiece is 0 or more, or else
                        // drops its child.
                        this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex] = null;
                        if (this.manager.worldPanel.currentPiece >= 0) {
                            this.manager.mainPanel.playerPet.childId = this.manager.worldPanel.pieces[this.manager.worldPanel.currentPiece].id;
                            this.manager.mainPanel.playerPet.titleLevel = this.manager.worldPanel.pieces[this.manager.worldPanel.currentPiece].flagB;
                            this.manager.mainPanel.playerPet.spawnChild();
                        } else {
                            this.manager.mainPanel.playerPet.releaseChild();
                            this.manager.mainPanel.playerPet.childId = 0;
                        }
                        this.requestHide();
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 327895:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(217, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328145:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(466, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
        // row holds the label index taken from the preset nibble, not the screen row, so the cases
        // below are label numbers.
        switch (row) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.setPendingScene(56);
                break;
            case 1:
                this.setPendingScene(57);
                break;
            case 2:
                // Devour works only from guildPanel state 26, and only for the fighting pet.
                // Another pet with an id above 0 must exist, else dialog 461 is shown. A pet that
                // is not fighting gets 463.
                if (this.manager.guildPanel.sceneId == 26) {
                    if (this.manager.worldPanel.currentPiece == this.manager.guildPanel.petIndex) {
                        int otherPetFound = 0;
                        for (int petSlot = 0; petSlot < this.manager.worldPanel.pieces.length; petSlot++) {
                            if (petSlot != this.manager.guildPanel.petIndex && this.manager.worldPanel.pieces[petSlot] != null && this.manager.worldPanel.pieces[petSlot].id > 0) otherPetFound = 1;
                        }
                        if (otherPetFound != 0) {
                            this.setPendingScene(73);
                            break;
                        }
                        this.manager.messagePanel.show(461, null, 1, 0);
                        break;
                    }
                    this.manager.messagePanel.show(463, null, 1, 0);
                }
                break;
            case 3:
                if (this.manager.guildPanel.sceneId == 26) {
                    // The cost is pet type * 10 * (titleLevel + 1). Type 3 at titleLevel 4 gives 3
                    // * 10 * 5 = 150, passed as text to dialog 464.
                    int fuseCost = this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].type * 10 * (this.manager.mainPanel.playerPet.titleLevel + 1);
                    this.manager.messagePanel.show(464, "" + fuseCost, 1, 1);
                }
                break;
            case 4:
                this.manager.messagePanel.show(207, this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].name, 1, 1);
                break;
            case 5:
                this.manager.messagePanel.show(214, null, 1, 1);
                break;
            case 6:
                this.manager.messagePanel.show(211, this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].name, 1, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Four-row menu at y 248 that acts on the mail row guildPanel.mailIndex.
     */
    private void paintMailMenu(Renderer g) {
        int row = this.drawMenu(g, this.mailLabels, 4, 4, 0, 248);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        switch (row) {
            case -2:
                this.requestHide();
                break;
            case 0: {
                // Int column 0 of mailTable is the id sent with read request 98. Reply 327778
                // writes 8 into byte column 6 and opens guildPanel state 29.
                int mailId = this.manager.guildPanel.mailTable.getIntValue(0, this.manager.guildPanel.mailIndex);
                this.manager.sendPacketWithArg(GameSync.buildReadMailRequest(mailId), 98, -1);
                break;
            }
            case 1:
                this.manager.messagePanel.show(294, null, 1, 1);
                break;
            case 2:
                this.manager.messagePanel.show(295, null, 1, 1);
                break;
            case 3:
                this.manager.messagePanel.show(296, null, 1, 1);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196902 = 196608 + 294. It deletes this mail, passing the current page, as request
            // 297. 196903 and 196904 answer 295 and 296, sending ids 0 and -1 with page 0 as
            // request 298.
            case 196902: {
                int id = this.manager.guildPanel.mailTable.getIntValue(0, this.manager.guildPanel.mailIndex);
                this.manager.sendPacketWithArg(GameSync.buildDeleteMailRequest(id, this.manager.guildPanel.mailPage), 297, -1);
                break;
            }
            case 196903:
                this.manager.sendPacketWithArg(GameSync.buildDeleteMailRequest(0, 0), 298, -1);
                break;
            case 196904:
                this.manager.sendPacketWithArg(GameSync.buildDeleteMailRequest(-1, 0), 298, -1);
                break;
            case 327778:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.guildPanel.mailTable.setByteValue((byte) 6, this.manager.guildPanel.mailIndex, 8);
                        this.manager.guildPanel.setPendingScene(29);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            // 327977 = 327680 + 297. The menu hides before the code is checked. Success steps
            // mailIndex back by one, stopping at 0, so it stays inside the shorter list.
            case 327977:
                this.requestHide();
                switch (this.manager.pendingCommand) {
                    case 0:
                        if (this.manager.guildPanel.mailIndex > 0) {
                            this.manager.guildPanel.mailIndex--;
                            break;
                        }
                        this.manager.guildPanel.mailIndex = 0;
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            // 327978 = 327680 + 298. After a bulk delete, success puts mailIndex back to 0.
            case 327978:
                this.requestHide();
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.guildPanel.mailIndex = 0;
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void paintShopBuy(Renderer g) {
        // The shop grid has 8 columns: row 2, column 3 with offset 0 is entry 2 * 8 + 3 = 19.
        int slotIndex = this.manager.guildPanel.shopRow * 8 + this.manager.guildPanel.shopCol + this.manager.guildPanel.shopOffset;
        short itemId = this.manager.guildPanel.shopTable.getShort((short) 2, slotIndex);
        short itemLevel = (short) this.manager.guildPanel.shopTable.getByte((byte) 3, slotIndex);
        // Piece.EMPTY is a shared scratch piece. init rebuilds it from this table row every frame
        // before the details are drawn.
        Piece.EMPTY.init(itemId, (byte) itemLevel, (byte) 0);
        // A negative index forces packed to 1 and adds the third menu row, which buys any amount
        // through state 17.
        boolean consumable = Piece.EMPTY.isNegativeIndex();
        if (consumable) Piece.EMPTY.packed = 1;
        this.manager.drawItemDetail(g, 0, 0, Piece.EMPTY, this.manager.guildPanel.shopTable.getLong(0L, slotIndex), 0, null, false);
        // 320 - 100 >> 1 parses as (320 - 100) >> 1 = 110, which centres a menu of three-character
        // labels (80 px).
        switch (this.drawMenu(g, this.buyLabels, 3, consumable ? 3 : 2, 320 - 100 >> 1, 196)) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.requestHide();
                break;
            case 1:
                // Row 1 buys one: quantity 1 for negative-index items, the item level for all
                // others, sent as request 42.
                this.manager.sendPacketWithArg(
                        GameSync.buildPurchase(
                                this.manager.guildPanel.shopNpcId,
                                this.manager.guildPanel.shopTable.getShort((short) 2, slotIndex),
                                consumable ? 1 : (int) itemLevel,
                                false
                        ),
                        42,
                        41
                );
                break;
            case 2:
                // Row 2 stores the grid index in shopSlot, so the price dialog of state 17 buys
                // from that row.
                this.shopSlot = slotIndex;
                this.setPendingScene(17);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // These are the answers to dialogs 38, 39, 40, 41 and 44 (196608 + id). Each closes
            // the screen.
            case 196646:
            case 196647:
            case 196648:
            case 196649:
            case 196652:
                this.requestHide();
                break;
            // pendingCommand 21 shows 40 and 34 shows 39.
            case 327722:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(44, null, 1, 0);
                        return;
                    case 21:
                        this.manager.messagePanel.show(40, null, 1, 0);
                        return;
                    case 34:
                        this.manager.messagePanel.show(39, null, 1, 0);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void paintBuyBack(Renderer g) {
        // Same 8-column index as the buy screen, taken from guildPanel's shop grid.
        int slotIndex = this.manager.guildPanel.shopRow * 8 + this.manager.guildPanel.shopCol + this.manager.guildPanel.shopOffset;
        short itemId = this.manager.guildPanel.shopTable.getShort((short) 2, slotIndex);
        short itemLevel = (short) this.manager.guildPanel.shopTable.getByte((byte) 3, slotIndex);
        Piece.EMPTY.init(itemId, (byte) itemLevel, (byte) 0);
        // Int columns 7 and 8 and byte columns 4 to 6 restore the item's mask, packed data and
        // mods, so the detail view shows the sold piece as it was.
        Piece.EMPTY.mask = this.manager.guildPanel.shopTable.getIntValue(7, slotIndex);
        Piece.EMPTY.packedData = this.manager.guildPanel.shopTable.getIntValue(8, slotIndex);
        Piece.EMPTY.modA = this.manager.guildPanel.shopTable.getByte((byte) 4, slotIndex);
        Piece.EMPTY.modB = this.manager.guildPanel.shopTable.getByte((byte) 5, slotIndex);
        Piece.EMPTY.modC = this.manager.guildPanel.shopTable.getByte((byte) 6, slotIndex);
        if (Piece.EMPTY.isNegativeIndex()) Piece.EMPTY.packed = 1;
        this.manager.drawItemDetail(g, 0, 0, Piece.EMPTY, this.manager.guildPanel.shopTable.getLong(0L, slotIndex), 0, null, false);
        switch (this.drawMenu(g, this.buyBackLabels, 2, 2, 320 - 100 >> 1, 196)) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.requestHide();
                break;
            case 1:
                // The grid can point past the list, so only indices below shopTable.rowCount are sent.
                // Byte column 1 identifies the entry.
                if (slotIndex < this.manager.guildPanel.shopTable.rowCount) this.manager.sendPacketWithArg(GameSync.buildBuyBackRequest(this.manager.guildPanel.shopNpcId, this.manager.guildPanel.shopTable.getByte((byte) 1, slotIndex)), 42, -1);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            case 327722:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(44, null, 1, 0);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    private void paintShopSell(Renderer g) {
        // Uses the bag grid position, also 8 columns wide: gridRow * 8 + gridCol + gridOffset
        // indexes worldPanel.bagB.
        int slotIndex = this.manager.guildPanel.gridRow * 8 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
        boolean consumable = this.manager.worldPanel.bagB.slots[slotIndex].isNegativeIndex();
        this.manager.drawItemDetail(g, 0, 0, this.manager.worldPanel.bagB.slots[slotIndex], this.manager.worldPanel.bagB.codec.getLong(0L, slotIndex), 0, null, false);
        // Negative-index items get all four rows; other items get only the first two.
        switch (this.drawMenu(g, this.sellLabels, 3, consumable ? 4 : 2, 320 - 100 >> 1, 196)) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.requestHide();
                break;
            case 1:
                // A slot at or past bagB.size sends nothing. Otherwise one piece is sold as
                // request 42.
                if (slotIndex < this.manager.worldPanel.bagB.size) this.manager.sendPacketWithArg(GameSync.buildSellRequest(this.manager.guildPanel.shopNpcId, slotIndex, 1), 42, 49);
                break;
            case 2:
                if (slotIndex < this.manager.worldPanel.bagB.size) {
                    // Selling everything sends the count stored in the slot's packed byte.
                    byte stackCount = this.manager.worldPanel.bagB.slots[slotIndex].packed;
                    this.manager.sendPacketWithArg(GameSync.buildSellRequest(this.manager.guildPanel.shopNpcId, slotIndex, stackCount), 42, 49);
                }
                break;
            case 3:
                // The stack count becomes maxQuantity, which resolveScene 18 writes as the limit
                // of the quantity form.
                this.setPendingScene(18);
                this.maxQuantity = this.manager.worldPanel.bagB.slots[slotIndex].packed;
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196654, 196655 and 196657 answer the result dialogs 46, 47 and 49. Each closes the
            // screen.
            case 196654:
            case 196655:
            case 196657:
                this.requestHide();
                break;
            case 327722:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        return;
                    // pendingCommand 49 shows 46 and 51 shows 47.
                    case 49:
                        this.manager.messagePanel.show(46, null, 1, 0);
                        return;
                    case 51:
                        this.manager.messagePanel.show(47, null, 1, 0);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * A fixed-width menu of 9 four-character labels at y 8. Entries 1, 3 and 4 need auctionIndex
     * below auctionTable.rowCount, and show 357 otherwise.
     */
    private void paintAuctionMenu(Renderer g) {
        switch (this.drawMenu(g, this.auctionLabels, 4, 9, 0, 8)) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.manager.guildPanel.setPendingScene(43);
                break;
            case 1:
                if (this.manager.guildPanel.auctionTable.rowCount > this.manager.guildPanel.auctionIndex) this.setPendingScene(53);
                else this.manager.messagePanel.show(357, null, 1, 0);
                break;
            case 2:
                this.manager.guildPanel.setPendingScene(46);
                break;
            case 3:
                if (this.manager.guildPanel.auctionTable.rowCount > this.manager.guildPanel.auctionIndex) {
                    // The first bid offered is one above int column 1, in the unit held by byte
                    // column 4.
                    this.bidAmount = this.manager.guildPanel.auctionTable.getIntValue(1, this.manager.guildPanel.auctionIndex) + 1;
                    this.bidCurrency = this.manager.guildPanel.auctionTable.getByte((byte) 4, this.manager.guildPanel.auctionIndex);
                    this.setPendingScene(60);
                } else this.manager.messagePanel.show(357, null, 1, 0);
                break;
            case 4:
                if (this.manager.guildPanel.auctionTable.rowCount > this.manager.guildPanel.auctionIndex) {
                    // Buyout needs a fixed price in int column 3. 0 means there is none and shows
                    // 378. Otherwise dialog 105 shows the item name, the price and one of two unit
                    // words.
                    short itemId = this.manager.guildPanel.auctionItems.slots[this.manager.guildPanel.auctionIndex].index;
                    int fixedPrice = this.manager.guildPanel.auctionTable.getIntValue(3, this.manager.guildPanel.auctionIndex);
                    byte priceUnit = this.manager.guildPanel.auctionTable.getByte((byte) 4, this.manager.guildPanel.auctionIndex);
                    if (fixedPrice != 0) this.manager.messagePanel.show(105, Inventory.nameOf(itemId) + "|" + fixedPrice + (priceUnit == 0 ? "\u91d1" : "\u94dc"), 1, 1);
                    else this.manager.messagePanel.show(378, null, 1, 0);
                } else this.manager.messagePanel.show(357, null, 1, 0);
                break;
            case 5:
                // Entries 5, 6 and 8 query the list with -2, -1 and 0 as the second argument. Each
                // opens guildPanel state 37 when its reply arrives.
                this.manager.sendPacketToPanelAt(this.manager.guildPanel.newQueryPacket(0, -2, ""), 109, this.manager.guildPanel, 37, 0);
                break;
            case 6:
                this.manager.sendPacketToPanelAt(this.manager.guildPanel.newQueryPacket(0, -1, ""), 109, this.manager.guildPanel, 37, 0);
                break;
            case 7:
                this.manager.guildPanel.showMemberDetail2();
                break;
            case 8:
                this.manager.sendPacketToPanelAt(this.manager.guildPanel.newQueryPacket(0, 0, ""), 109, this.manager.guildPanel, 37, 0);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196713 = 196608 + 105. It sends the row's id (int column 0) with the fixed price as
            // request 106, and reply 327786 shows 108.
            case 196713: {
                int bidPrice = this.manager.guildPanel.auctionTable.getIntValue(3, this.manager.guildPanel.auctionIndex);
                this.manager.sendPacketWithArg(GameSync.buildAuctionRequest(this.manager.guildPanel.auctionTable.getIntValue(0, this.manager.guildPanel.auctionIndex), bidPrice), 106, -1);
                break;
            }
            // 196723 sends the same row id with 0 as request 116, and reply 327796 shows 118.
            case 196723:
                this.manager.sendPacketWithArg(GameSync.buildAuctionRequest(this.manager.guildPanel.auctionTable.getIntValue(0, this.manager.guildPanel.auctionIndex), 0), 116, -1);
                break;
            case 327786:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(108, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            // 327789 = 327680 + 109, the id of the list queries above. Success hides this menu.
            case 327789:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 327796:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(118, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bid entry form set up by resolveScene 60. Action 15 reads the amount, and action 16 or a
     * follow-up dialog returns guildPanel to state 37.
     */
    private void paintBidForm(Renderer g) {
        // Frame from y 260 down to the screen bottom, with the form starting 15 px lower at y 275.
        this.manager.drawDefaultFrame(g, 0, 260, 320, 220);
        this.manager.tertiaryList.posY = 275;
        this.manager.tertiaryList.paintAt(g, GameView.pressedKey, GameView.actionKey);
        GameMain.drawLeftSoftKey("出价", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        switch (this.manager.tertiaryList.action) {
            case 15:
                this.bidAmount = this.manager.tertiaryList.findCell(1).readValue(244);
                // Action 15 does not send anything. It asks for confirmation with dialog 111,
                // showing the amount and the unit picked by bidCurrency.
                this.manager.messagePanel.show(111, this.bidAmount + (this.bidCurrency == 0 ? "\u91d1" : "\u94dc"), 1, 1);
                break;
            case 16:
                this.manager.guildPanel.setPendingScene(37);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196719 = 196608 + 111. It sends the row id with bidAmount as request 112, and reply
            // 327792 records the bid.
            case 196719:
                this.manager.sendPacketWithArg(GameSync.buildAuctionRequest(this.manager.guildPanel.auctionTable.getIntValue(0, this.manager.guildPanel.auctionIndex), this.bidAmount), 112, 113);
                break;
            // 196721 and 196722 answer dialogs 113 and 114 and return guildPanel to the auction
            // list in state 37.
            case 196721:
            case 196722:
                this.manager.guildPanel.setPendingScene(37);
                break;
            // 327792 = 327680 + 112. The entered amount is written into column 2, which the next
            // minimum bid in resolveScene is built from.
            case 327792:
                this.manager.guildPanel.auctionTable.setInt(2, this.manager.guildPanel.auctionIndex, this.manager.tertiaryList.findCell(1).readValue(244));
                this.manager.messagePanel.show(114, null, 1, 0);
                break;
            default:
                break;
        }
    }

    private void paintFriendMenu(Renderer g) {
        // The fifth row, which sends a guild invite, appears only while flag 1108377600 is set.
        int visibleRows = this.manager.worldPanel.isFlagSet(1108377600) ? 5 : 4;
        int row = this.drawMenu(g, this.friendLabels, 4, visibleRows, 0, 248);
        boolean contactable;
        int friendId;
        // The index is range-checked. Outside the table, contactable is false and friendId is -1,
        // so rows 0 and 4 show 326 instead of acting.
        if (this.manager.guildPanel.friendIndex >= 0 && this.manager.guildPanel.friendIndex < this.manager.guildPanel.friendTable.rowCount) {
            // Short column 8 above 0 makes the friend reachable for chat (input 13) and for the
            // guild invite.
            contactable = this.manager.guildPanel.friendTable.getShort((short) 8, this.manager.guildPanel.friendIndex) > 0;
            friendId = this.manager.guildPanel.friendTable.getIntValue(0, this.manager.guildPanel.friendIndex);
        } else {
            contactable = false;
            friendId = -1;
        }
        switch (row) {
            case -2:
                this.requestHide();
                break;
            case 0:
                if (contactable) this.manager.openChatInput(13);
                else this.manager.messagePanel.show(326, null, 1, 0);
                break;
            case 1:
                this.manager.widgetRoot.show("\u8f93\u5165\u89d2\u8272\u540d\u5b57", "", 20, 12);
                break;
            case 2:
                if (this.manager.guildPanel.friendTable.rowCount > 0) this.manager.messagePanel.show(224, this.manager.guildPanel.friendTable.getString(1, this.manager.guildPanel.friendIndex), 1, 1);
                else this.manager.messagePanel.show(327, null, 1, 0);
                break;
            case 3:
                if (this.manager.guildPanel.friendTable.rowCount > 0) this.manager.messagePanel.show(392, this.manager.guildPanel.friendTable.getString(1, this.manager.guildPanel.friendIndex), 1, 1);
                break;
            case 4:
                if (contactable) this.manager.sendPacketToPanelAt(GameSync.buildGuildInvite(friendId), 352, this, 0, 0);
                else this.manager.messagePanel.show(326, null, 1, 0);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            case 196828:
                if (!this.emptyText.equals("")) this.manager.sendPacketWithArg(CharacterMenuPanel.buildBoolStringPacket(this.emptyText, true), 221, 222);
                break;
            case 196830:
            case 196834:
            case 196835:
                this.requestHide();
                break;
            // 196832 = 196608 + 224, the answer to row 2's dialog. It sends the removal with
            // friendId as request 225, and reply 327905 shows 227.
            case 196832:
                this.manager.sendPacketWithArg(CharacterMenuPanel.makeUseRequest(friendId), 225, 226);
                break;
            // 197000 = 196608 + 392, the answer to row 3's dialog. It sends the apprentice invite
            // as request 393, whose reply is 328073.
            case 197000:
                this.manager.sendPacketWithArg(GameSync.buildApprenticeInvite(friendId), 393, -1);
                break;
            case 327714:
                switch (this.manager.pendingCommand) {
                    case 0:
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            case 327901:
                this.requestHide();
                break;
            case 327905:
                this.manager.messagePanel.show(227, null, 1, 0);
                break;
            case 328073:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    private void paintMasterMenu(Renderer g) {
        // Two-row menu at y 380. The friend row selected in guildPanel supplies the id and the
        // name.
        int row = this.drawMenu(g, this.apprenticeLabels, 4, 2, 0, 380);
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        int friendId;
        String friendName;
        // With no friends, or an index past the end, the id is -1 and the name empty, so row 1
        // does nothing.
        if (this.manager.guildPanel.friendTable.rowCount != 0 && this.manager.guildPanel.friendIndex < this.manager.guildPanel.friendTable.rowCount) {
            friendId = this.manager.guildPanel.friendTable.getIntValue(0, this.manager.guildPanel.friendIndex);
            friendName = this.manager.guildPanel.friendTable.getString(1, this.manager.guildPanel.friendIndex);
        } else {
            friendId = -1;
            friendName = "";
        }
        switch (row) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.manager.messagePanel.show(430, null, 1, 0);
                break;
            case 1:
                if (friendId >= 0) this.manager.messagePanel.show(431, friendName, 1, 1);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 197039 = 196608 + 431. It sends request 425, which opens guildPanel state 85 on
            // reply. 328105 is that same reply, and on success it shows 432.
            case 197039:
                this.manager.sendPacketToPanelAt(CharacterMenuPanel.makeSelectRequest(friendId), 425, this.manager.guildPanel, 85, 0);
                break;
            case 328105:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(432, friendName, 1, 0);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Lists the active buffs of worldPanel.buffs in 24 px rows from y 312. Only types 1, 3, 4, 5,
     * 7 and 8 are drawn, and types 1 and 4 only when their int column 1 is 100.
     */
    private void paintBuffList(Renderer g) {
        this.manager.drawDefaultFrame(g, 0, 312, 320, 480 - 312);
        g.setColor(8469776);
        int rowY = 312;
        for (int buffRow = 0; buffRow < this.manager.worldPanel.buffs.rowCount; buffRow++) {
            byte buffType = this.manager.worldPanel.buffs.getByte((byte) 0, buffRow);
            int buffValue = this.manager.worldPanel.buffs.getIntValue(1, buffRow);
            // Byte columns 3 to 6 hold the months, days, hours and minutes that drawDuration shows
            // after the icon.
            byte months = this.manager.worldPanel.buffs.getByte((byte) 3, buffRow);
            byte days = this.manager.worldPanel.buffs.getByte((byte) 4, buffRow);
            byte hours = this.manager.worldPanel.buffs.getByte((byte) 5, buffRow);
            byte minutes = this.manager.worldPanel.buffs.getByte((byte) 6, buffRow);
            // Icon entries by type: 1 uses 40, 3 uses 44, 4 uses 39, 5 uses 43, 7 uses 42 and 8
            // uses 41. A skipped buff does not advance rowY.
            switch (buffType) {
                case 1:
                    if (buffValue == 100) {
                        g.drawSprite(this.images.getEntry(40), 40, rowY, 24);
                        this.drawDuration(g, 40, rowY, months, days, hours, minutes);
                        rowY += 24;
                    }
                    break;
                case 3:
                    g.drawSprite(this.images.getEntry(44), 40, rowY, 24);
                    this.drawDuration(g, 40, rowY, months, days, hours, minutes);
                    rowY += 24;
                    break;
                case 4:
                    if (buffValue == 100) {
                        g.drawSprite(this.images.getEntry(39), 40, rowY, 24);
                        this.drawDuration(g, 40, rowY, months, days, hours, minutes);
                        rowY += 24;
                    }
                    break;
                case 5:
                    g.drawSprite(this.images.getEntry(43), 40, rowY, 24);
                    this.drawDuration(g, 40, rowY, months, days, hours, minutes);
                    rowY += 24;
                    break;
                case 7:
                    g.drawSprite(this.images.getEntry(42), 40, rowY, 24);
                    this.drawDuration(g, 40, rowY, months, days, hours, minutes);
                    rowY += 24;
                    break;
                case 8:
                    g.drawSprite(this.images.getEntry(41), 40, rowY, 24);
                    this.drawDuration(g, 40, rowY, months, days, hours, minutes);
                    rowY += 24;
                    break;
                default:
                    break;
            }
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        switch (GameView.pressedKey) {
            case 4:
                this.requestHide();
                break;
            default:
                break;
        }
    }

    /**
     * Short form in which every row is visible at once.
     */
    public int drawMenu(Renderer g, String labels, int labelWidth, int visibleRows, int x, int y) {
        return this.drawMenu(g, labels, labelWidth, visibleRows, x, y, visibleRows);
    }

    /*
        Displays a menu whose row labels are fixed-width substrings of the label string.
        Returns the chosen row, -2 when cancelled, or -999 when nothing was chosen.
     */
    public int drawMenu(Renderer g, String labels, int labelWidth, int rows, int x, int y, int visibleRows) {
        // Labels form one fixed-width string: label n is labels.substring(n*labelWidth, n*labelWidth + labelWidth). Shorter labels
        // must be padded with spaces to keep offsets aligned. Width is labelWidth*20 + 20 px (4 characters
        // give 100) and height is rows*48 + 20, counting every row even when only visibleRows are
        // drawn.
        int width = labelWidth * 20 + 20;
        int height = rows * 48 + 20;
        // Clamping keeps the whole frame on the 320 by 480 screen: a 100 px menu asked for at x
        // 250 is drawn at x 220.
        int left = GameView.clamp(x, 0, 320 - width);
        int top = GameView.clamp(y, 0, 480 - height);
        this.manager.drawDefaultFrame(g, left, top, width, height);
        int firstRowY = top + 10;
        // Code 4 is registered over the whole screen before the row buttons are added.
        this.addButton(4, 0, 0, 320, 480);
        int labelRow = this.pickedIndex;
        int rowY = firstRowY;
        int shown = 0;
        // Drawing starts at the scroll position pickedIndex and stops when the labels run out or
        // visibleRows rows are drawn.
        while (labelRow < rows && shown < visibleRows) {
            this.addButton(shown + 34832, left, rowY, width, 48);
            // Active draw
            if (labelRow == this.cursor) {
                GameMain.drawOutlinedText(g, labels.substring(labelRow * labelWidth, labelRow * labelWidth + labelWidth), left + (width >> 1), rowY, 1828863, 3541767, 17);
            } else {
                GameMain.drawOutlinedText(g, labels.substring(labelRow * labelWidth, labelRow * labelWidth + labelWidth), left + (width >> 1), rowY, 16767668, 2958362, 17);
            }
            labelRow++;
            shown++;
            rowY += 48;
        }
        // The scroll bar is drawn only when some rows are hidden.
        if (rows > visibleRows) this.manager.drawProgressBar(g, this.cursor, rows, left + width - 4 - 10, firstRowY, 4, height - 20);
        // -999 means no choice this frame. Every caller's switch lets it fall into its default
        // branch.
        int result = -999;
        switch (GameView.pressedKey) {
            case 4:
                result = -2;
                break;
            case 5:
            case 12:
            case 23:
                result = this.cursor;
                break;
            case 9:
            case 19:
                this.cursor = GameView.prevIndex(this.cursor, rows, false);
                // Moving above the window scrolls it up to the cursor. Moving below the window
                // scrolls it down by one row.
                if (this.cursor < this.pickedIndex) this.pickedIndex = this.cursor;
                break;
            case 15:
            case 20:
                this.cursor = GameView.nextIndex(this.cursor, rows, false);
                if (this.cursor >= this.pickedIndex + visibleRows) this.pickedIndex++;
                break;
            default:
                break;
        }
        int pointerValue = GameView.pressedKey;
        if (pointerValue < 34832 + visibleRows && pointerValue >= 34832) {
            int visibleRow = pointerValue - 34832;
            if (this.pickedIndex + visibleRow == this.cursor) result = visibleRow;
            else this.cursor = visibleRow;
        }
        return result;
    }

    /*
     * label: '|' separated labels; each 4-bit nibble of cellPresets picks the label shown in a row
     * and is returned when that row is chosen.
     * */
    public int drawPresetMenu(Renderer renderer, String label, int col, int row, long cellPresets, int x, int y, int visibleRows) {
        // Width is computed as in drawMenu, but here the height counts only visibleRows.
        int itemWidth = col * 20 + 20;
        int panelHeight = visibleRows * 48 + 20;
        int left = GameView.clamp(x, 0, 320 - itemWidth);
        int top = GameView.clamp(y, 0, 480 - panelHeight);
        // Four more pixels of width are added for the scroll bar when the list is longer than the
        // window.
        int panelWidth = itemWidth + (row > visibleRows ? 4 : 0);
        this.manager.drawDefaultFrame(renderer, left, top, panelWidth, panelHeight);
        int itemPresetStartY = top + 10;
        this.addButton(4, 0, 0, 320, 480);
        int trueRow = this.pickedIndex;
        int realDrawRow = itemPresetStartY;
        int shown = 0;
        while (trueRow < row && shown < visibleRows) {
            // This row's label is nibble trueRow of cellPresets. With 0x32160, row 1 reads
            // (0x32160 >> 4) & 0xF = 6.
            int cellPtr = (int) (cellPresets >> trueRow * 4 & 0xfL);
            this.addButton(34832 + shown, left, realDrawRow, panelWidth, 48);
            if (trueRow == this.cursor) GameMain.drawOutlinedText(renderer, StringUtil.token(label, '|', cellPtr), left + (panelWidth >> 1), realDrawRow, 1828863, 3541767, 17);
            else GameMain.drawOutlinedText(renderer, StringUtil.token(label, '|', cellPtr), left + (panelWidth >> 1), realDrawRow, 16767668, 2958362, 17);
            trueRow++;
            shown++;
            realDrawRow += 48;
        }
        if (row > visibleRows) this.manager.drawProgressBar(renderer, this.cursor, row, left + panelWidth - 4 - 10, itemPresetStartY, 4, panelHeight - 20);
        int result = -999;
        switch (GameView.pressedKey) {
            case 4:
                result = -2;
                break;
            case 5:
            case 12:
            case 23:
                // Confirm returns the label index stored in the cursor's nibble, not the row
                // number.
                result = (int) (cellPresets >> this.cursor * 4 & 0xfL);
                break;
            case 9:
            case 19:
                this.cursor = GameView.prevIndex(this.cursor, row, false);
                if (this.cursor < this.pickedIndex) this.pickedIndex = this.cursor;
                break;
            case 15:
            case 20:
                this.cursor = GameView.nextIndex(this.cursor, row, false);
                if (this.cursor >= this.pickedIndex + visibleRows) this.pickedIndex++;
                break;
            default:
                break;
        }
        int pointerValue = GameView.pressedKey;
        if (pointerValue < 34832 + visibleRows && pointerValue >= 34832) {
            int targetLabelId = pointerValue - 34832;
            // Tapping the row that is already selected confirms it
            if (this.pickedIndex + targetLabelId == this.cursor) result = (int) (cellPresets >> this.cursor * 4 & 0xfL);
            else this.cursor = targetLabelId + this.pickedIndex;
        }
        return result;
    }

    /**
     * Called every frame. It draws the screen for sceneId and handles this frame's key in the same
     * pass.
     */
    @Override
    public void paint(Renderer renderer) {
        switch (this.sceneId) {
            case 2: {
                // Equip slot menu for the piece bagA holds at guildPanel.equipSlot.
                Piece piece = this.manager.worldPanel.bagA.slots[this.manager.guildPanel.equipSlot];
                int menuY;
                int menuX;
                // An occupied slot centres the 60 px menu at x (320 - 60) >> 1 = 130, y 240. An
                // empty slot puts it 34 px below the slot, clamped to x 0..260 and y 0..412.
                if (!piece.isZeroIndex()) {
                    menuY = 240;
                    menuX = 320 - 60 >> 1;
                } else {
                    int slotX = this.manager.guildPanel.getSlotX(this.manager.guildPanel.equipSlot);
                    int belowSlotY = this.manager.guildPanel.getSlotY(this.manager.guildPanel.equipSlot) + 24 + 10;
                    menuX = GameView.clamp(slotX, 0, 260);
                    menuY = GameView.clamp(belowSlotY, 0, 412);
                }
                switch (this.drawMenu(renderer, this.exchangeHintLabels, 2, 2, menuX, menuY)) {
                    case -2:
                        this.requestHide();
                        // Back also rebuilds slotItems with buildEquipList(true, 0).
                        this.slotItems = this.manager.guildPanel.buildEquipList(true, 0);
                        break;
                    case 0:
                        // The grid opens only when candidates exist, otherwise 322 is shown.
                        // slotItems is reloaded for this slot before the switch to state 3.
                        if (this.slotItems.size > 0) {
                            this.slotItems = this.manager.worldPanel.findItemGroup(this.manager.guildPanel.equipSlot);
                            this.setPendingScene(3);
                            break;
                        }
                        this.manager.messagePanel.show(322, null, 1, 0);
                        break;
                    case 1:
                        if (!piece.isZeroIndex()) {
                            // Unequipping needs a free bag slot, otherwise message 39 is shown.
                            // Slot 5 also resets playerPet's sprite, nulls it and stops following
                            // before the swap.
                            int freeSlot = this.manager.worldPanel.bagB.findEmptySlot();
                            if (freeSlot >= 0) {
                                if (this.manager.guildPanel.equipSlot == 5) {
                                    this.manager.mainPanel.playerPet.sprite.reset();
                                    this.manager.mainPanel.playerPet.sprite = null;
                                    this.manager.mainPanel.playerPet.setFollowing(false);
                                }
                                this.manager.worldPanel.bagA.swapSlot(this.manager.guildPanel.equipSlot, this.manager.worldPanel.bagB, freeSlot);
                            } else {
                                this.manager.messagePanel.show(39, null, 1, 0);
                            }
                            this.tradeConfirmed = true;
                            this.slotItems = this.manager.worldPanel.findItemGroup(this.manager.guildPanel.equipSlot);
                        }
                        this.requestHide();
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    case 328001:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.requestHide();
                                break;
                            default:
                                this.requestHide();
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3: {
                int pointerValue = GameView.pressedKey;
                // Equipment grid cells use touch codes from 34576. A tap counts only when
                // gridOffset plus the cell number is below slotItems.size, and tapping the
                // selected cell confirms it.
                if (this.manager.guildPanel.gridOffset + pointerValue < 34576 + this.slotItems.size && pointerValue >= 34576) {
                    // Cell 7 gives column 7 % 3 = 1 and row (7 - 1) / 3 = 2.
                    int cell = pointerValue - 34576;
                    if (this.manager.guildPanel.gridOffset + cell == this.slotCursor) GameView.pressedKey = 5;
                    else {
                        this.manager.guildPanel.gridCol = cell % 3;
                        this.manager.guildPanel.gridRow = (cell - this.manager.guildPanel.gridCol) / 3;
                        this.slotCursor = this.manager.guildPanel.gridRow * 3 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
                        this.manager.guildPanel.gridActive = true;
                    }
                }
                switch (GameView.pressedKey) {
                    case 4:
                        this.requestHide();
                        this.manager.guildPanel.gridActive = false;
                        this.slotItems = this.manager.guildPanel.buildEquipList(true, 0);
                        break;
                    case 5:
                    case 12:
                    case 23:
                        // Confirm recomputes the index from the grid and checks it against
                        // slotItems.size before reading the bag index.
                        if (this.slotItems.size > 0) {
                            this.slotCursor = this.manager.guildPanel.gridRow * 3 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
                            if (this.slotCursor < this.slotItems.size) {
                                short bagIndex = this.slotItems.codec.getShort((short) 0, this.slotCursor);
                                byte slot = this.manager.guildPanel.equipSlot;
                                // Equipping needs flag 1 and a requirement result of 0 for this
                                // slot. Slot 5 also makes playerPet follow the new piece's index
                                // and sync its effect before the swap.
                                if (this.manager.worldPanel.bagB.slots[bagIndex].hasFlag(1) && this.manager.worldPanel.checkPieceRequirement(this.manager.worldPanel.bagB.slots[bagIndex], slot) == 0) {
                                    if (this.manager.guildPanel.equipSlot == 5) {
                                        short mountIndex = this.manager.worldPanel.bagB.slots[bagIndex].index;
                                        this.manager.mainPanel.playerPet.followTarget(mountIndex);
                                        this.manager.mainPanel.playerPet.setFollowing(true);
                                        this.manager.mainPanel.playerPet.syncEffect();
                                    }
                                    this.manager.worldPanel.bagA.swapSlot(this.manager.guildPanel.equipSlot, this.manager.worldPanel.bagB, bagIndex);
                                    this.slotItems.slots[this.slotCursor] = this.manager.worldPanel.bagB.slots[bagIndex];
                                    this.tradeConfirmed = true;
                                    this.requestHide();
                                    this.manager.guildPanel.gridActive = false;
                                    break;
                                }
                                // When the direct check fails, the requirement is checked against
                                // the piece's own slot. A result of 0 asks for confirmation
                                // through 549; any other result shows message 550 + result - 1, so
                                // result 3 shows 552.
                                int result = this.manager.worldPanel.checkPieceRequirement(this.manager.worldPanel.bagB.slots[bagIndex], this.manager.worldPanel.bagB.slots[bagIndex].getSmallIndex());
                                if (result == 0) {
                                    this.manager.messagePanel.show(549, null, 1, 1);
                                    break;
                                }
                                this.manager.messagePanel.show(result + 550 - 1, null, 1, 0);
                            }
                        }
                        break;
                    // 197157 = 196608 + 549. It swaps the piece in without checking again.
                    case 197157: {
                        short bagIndex = this.slotItems.codec.getShort((short) 0, this.slotCursor);
                        if (this.manager.guildPanel.equipSlot == 5) {
                            short mountIndex = this.manager.worldPanel.bagB.slots[bagIndex].index;
                            this.manager.mainPanel.playerPet.followTarget(mountIndex);
                            this.manager.mainPanel.playerPet.setFollowing(true);
                            this.manager.mainPanel.playerPet.syncEffect();
                        }
                        this.manager.worldPanel.bagA.swapSlot(this.manager.guildPanel.equipSlot, this.manager.worldPanel.bagB, bagIndex);
                        this.slotItems.slots[this.slotCursor] = this.manager.worldPanel.bagB.slots[bagIndex];
                        this.tradeConfirmed = true;
                        this.requestHide();
                        this.manager.guildPanel.gridActive = false;
                        break;
                    }
                    default:
                        break;
                }
                // The grid and the comparison are drawn after the key handling, so they show this
                // frame's cursor.
                this.paintEquipList(renderer);
                break;
            }
            case 5:
            case 42:
                this.paintItemMenu(renderer);
                break;
            case 6: {
                // levelCheck 30 first, then flag 1108344832, choose which member menu rows appear.
                boolean topRank = this.manager.worldPanel.levelCheck == 30;
                boolean b_31_ = this.manager.worldPanel.isFlagSet(1108344832);
                long presetMask;
                int visibleRows;
                if (topRank) {
                    // 0x987543210 gives nine rows showing labels 0 to 5 and 7 to 9.
                    presetMask = 40925147664L;
                    visibleRows = 9;
                } else if (b_31_) {
                    // Written as a negative long, its low 32 bits are 0x98643210, giving eight
                    // rows with labels 0 to 4, 6, 8 and 9. Shifts reach at most bit 28, so the
                    // sign bits above are never read.
                    presetMask = -1738264048L;
                    visibleRows = 8;
                } else {
                    // 0x986120 gives six rows showing labels 0, 2, 1, 6, 8 and 9, in that order.
                    presetMask = 9986336L;
                    visibleRows = 6;
                }
                // The menu ends 24 px above the bottom edge: nine rows start at 480 - 432 - 24 =
                // 24.
                int label = this.drawPresetMenu(renderer, this.cityMenuLabels, 4, visibleRows, presetMask, 0, 480 - visibleRows * 48 - 24, visibleRows);
                // The member row comes from the current row of primaryList's table. When that row is
                // past the end of memberTable the id stays 0, and the id-based choices 0, 1, 2 and
                // 7 do nothing.
                byte memberRow = this.manager.primaryList.focusedCell.parent.context.index;
                int memberId = 0;
                if (memberRow < this.manager.guildPanel.memberTable.rowCount) memberId = this.manager.guildPanel.memberTable.getIntValue(0, memberRow);
                switch (label) {
                    case -2:
                        this.requestHide();
                        break;
                    case 0:
                        if (memberId > 0) {
                            this.memberIndex = memberRow;
                            this.setPendingScene(71);
                        }
                        break;
                    case 1:
                        if (memberId > 0) {
                            this.manager.openChatInput(18);
                            // selectedIndex carries the member id to the chat input opened with
                            // 18.
                            this.manager.selectedIndex = memberId;
                        }
                        break;
                    case 2:
                        if (memberId > 0) this.manager.sendPacketWithArg(CharacterMenuPanel.makeRequestWithArgs(memberId, false), 221, -1);
                        break;
                    case 3:
                        this.setPendingScene(7);
                        break;
                    case 4:
                        // Labels 4 and 5 pass the member's string column 7 to dialogs 333 and 80.
                        this.manager.messagePanel.show(333, this.manager.guildPanel.memberTable.getString(7, memberRow), 1, 1);
                        break;
                    case 5:
                        this.manager.messagePanel.show(80, this.manager.guildPanel.memberTable.getString(7, memberRow), 1, 1);
                        break;
                    case 6:
                        this.manager.messagePanel.show(91, null, 1, 1);
                        break;
                    case 7:
                        if (memberId > 0) {
                            this.manager.messagePanel.show(503, null, 1, 1);
                            this.manager.selectedIndex = memberId;
                        }
                        break;
                    case 8:
                        // Label 8 sends request 573, which opens guildPanel state 67.
                        this.manager.sendPacketToPanel(CharacterMenuPanel.buildIntPairPacket(0, 10), 573, this.manager.guildPanel, 67);
                        break;
                    case 9:
                        this.manager.messagePanel.show(446, null, 1, 1);
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    // 196688 = 196608 + 80, the answer to label 5's dialog. It sends the member's
                    // id and name with 0 as request 83, and reply 327763 shows 82.
                    case 196688:
                        this.manager.sendPacketWithId(CharacterMenuPanel.buildStringPacket(this.manager.guildPanel.memberTable.getIntValue(0, memberRow), this.manager.guildPanel.memberTable.getString(7, memberRow), 0), 83);
                        break;
                    // 196699 answers dialog 91 from label 6. It sends request 92, and a successful
                    // reply 327772 clears playerPet.title and shows 90.
                    case 196699:
                        this.manager.sendPacketWithArg(GameSync.buildLeaveGuildRequest(), 92, -1);
                        break;
                    // 196941 answers dialog 333 from label 4. It sends the same packet with 3 as
                    // request 334, and reply 328014 shows 335.
                    case 196941:
                        this.manager.sendPacketWithArg(CharacterMenuPanel.buildStringPacket(this.manager.guildPanel.memberTable.getIntValue(0, memberRow), this.manager.guildPanel.memberTable.getString(7, memberRow), 3), 334, -1);
                        break;
                    // 197054 answers dialog 446 from label 9 and asks mainPanel for transfer 6.
                    case 197054:
                        this.manager.mainPanel.requestTransfer(6, 0);
                        break;
                    // 197111 answers dialog 503 from label 7 by opening text input with 8 and 26.
                    case 197111:
                        this.manager.widgetRoot.show("\u8bf7\u8f93654321", "", 8, 26);
                        break;
                    case 327701:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.setPendingScene(71);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    case 327763:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.manager.messagePanel.show(82, null, 1, 0);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    case 327772:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.manager.mainPanel.playerPet.title = "";
                                this.manager.messagePanel.show(90, null, 1, 0);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    case 327901:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.manager.messagePanel.show(223, null, 1, 0);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    case 328014:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.manager.messagePanel.show(335, null, 1, 0);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 7:
                this.paintPositionMenu(renderer);
                break;
            case 8: {
                // Five rows appear only when partyRole is 0 and the selected member is not index 0;
                // otherwise three. The menu is placed in a 2x2 layout: column teamIndex % 2 at x 0
                // or 158, and indices 2 and up at y 252, others at 134.
                int row = this.drawMenu(renderer, this.dungeonMenuLabels, 4, this.manager.mainPanel.playerPet.partyRole == 0 && this.manager.guildPanel.teamIndex != 0 ? 5 : 3, this.manager.guildPanel.teamIndex % 2 * 158,
                        this.manager.guildPanel.teamIndex >= 2 ? 252 : 134);
                // Int column 0 of scoreTable is the teammate id and string column 4 the name, both
                // at teamIndex.
                int teammateId = this.manager.worldPanel.scoreTable.getIntValue(0, this.manager.guildPanel.teamIndex);
                String teammateName = this.manager.worldPanel.scoreTable.getString(4, this.manager.guildPanel.teamIndex);
                this.manager.shopPanel.drawHeaderBar(renderer, 342);
                switch (row) {
                    case -2:
                    case 0:
                        this.requestHide();
                        break;
                    case 1:
                        // Row 1 asks for the teammate's status as request 21. Reply 327701 stores
                        // the name and id on guildPanel and opens state 29.
                        this.manager.sendPacketWithArg(CharacterMenuPanel.makeTargetRequest(teammateId, 268435595), 21, -1);
                        break;
                    case 2:
                        this.manager.messagePanel.show(235, teammateName, 1, 1);
                        break;
                    case 3:
                        this.manager.messagePanel.show(231, teammateName, 1, 1);
                        break;
                    case 4:
                        this.manager.messagePanel.show(228, teammateName, 1, 1);
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    // 196836, 196839 and 196843 answer dialogs 228, 231 and 235, shown by rows 4,
                    // 3 and 2.
                    case 196836:
                        this.manager.sendPacketWithArg(this.manager.worldPanel.buildKickRequest(this.manager.guildPanel.teamIndex), 229, -1);
                        break;
                    case 196839:
                        this.manager.sendPacketWithArg(this.manager.worldPanel.buildPromoteRequest(this.manager.guildPanel.teamIndex), 232, -1);
                        break;
                    case 196843:
                        this.manager.sendPacketWithArg(GameSync.buildLeaveTeamRequest(), 236, -1);
                        break;
                    case 327701:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.manager.guildPanel.labelText = teammateName;
                                this.manager.guildPanel.equipId = teammateId;
                                this.setPendingScene(29);
                                this.manager.guildPanel.blinkTick = 0;
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    // 327909 = 327680 + 229. After success, an activeIndex of 0 or less also shows
                    // 240 and hides guildPanel.
                    case 327909:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.requestHide();
                                if (this.manager.worldPanel.activeIndex <= 0) {
                                    this.manager.messagePanel.show(240, null, 1, 0);
                                    this.manager.guildPanel.requestHide();
                                }
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    case 327912:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.requestHide();
                                this.manager.messagePanel.show(234, this.manager.worldPanel.scoreTable.getString(4, 0), 1, 0);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    case 327916:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.requestHide();
                                this.manager.guildPanel.requestHide();
                                this.manager.messagePanel.show(238, null, 1, 0);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9:
                this.paintPlayerMenu(renderer);
                break;
            case 12:
                this.paintShopSell(renderer);
                break;
            case 13:
                this.paintShopBuy(renderer);
                break;
            case 14:
            case 17:
            case 18:
            case 79:
                this.paintPriceDialog(renderer, 0, 292);
                break;
            case 16:
                this.paintAuctionMenu(renderer);
                break;
            case 20:
                this.manager.mainPanel.script.drawQuestMenu(renderer);
                break;
            case 21: {
                // Cell index as in state 3. The bag index comes from short column 0 of slotItems.
                int cellIndex = this.manager.guildPanel.gridRow * 3 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
                short bagIndex = this.slotItems.codec.getShort((short) 0, cellIndex);
                Piece piece = this.manager.worldPanel.bagB.slots[bagIndex];
                int menuY;
                int menuX;
                // An occupied slot puts the 60 px menu at (130, 196); otherwise it goes to the
                // origin.
                if (!piece.isZeroIndex()) {
                    menuY = 196;
                    menuX = 320 - 60 >> 1;
                } else {
                    menuY = 0;
                    menuX = 0;
                }
                switch (this.drawMenu(renderer, this.equipCompareLabels, 2, 3, menuX, menuY)) {
                    case -2:
                        this.requestHide();
                        break;
                    case 0:
                        // Only positive-index pieces can be equipped, and the target slot is the
                        // piece's own getSmallIndex.
                        if (piece.isPositiveIndex()) {
                            int slotNo = piece.getSmallIndex();
                            if (piece.hasFlag(1) && this.manager.worldPanel.checkPieceRequirement(piece, slotNo) == 0) {
                                if (piece.getSmallIndex() == 5) {
                                    short mountIndex = this.manager.worldPanel.bagB.slots[bagIndex].index;
                                    this.manager.mainPanel.playerPet.followTarget(mountIndex);
                                    this.manager.mainPanel.playerPet.setFollowing(true);
                                    this.manager.mainPanel.playerPet.syncEffect();
                                }
                                this.manager.worldPanel.bagA.swapSlot(this.manager.worldPanel.bagB.slots[bagIndex].getSmallIndex(), this.manager.worldPanel.bagB, bagIndex);
                                this.slotItems.slots[cellIndex] = this.manager.worldPanel.bagB.slots[bagIndex];
                                this.tradeConfirmed = true;
                                this.requestHide();
                            } else {
                                int result = this.manager.worldPanel.checkPieceRequirement(piece, piece.getSmallIndex());
                                if (result == 0) this.manager.messagePanel.show(549, null, 1, 1);
                                else this.manager.messagePanel.show(result + 550 - 1, null, 1, 0);
                            }
                        }
                        break;
                    case 1: {
                        int gridIndex = this.manager.guildPanel.gridRow * 3 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
                        // Row 1 recomputes the bag index and stores that piece in selected for the
                        // compare view of state 22.
                        bagIndex = this.slotItems.codec.getShort((short) 0, gridIndex);
                        this.selected = this.manager.worldPanel.bagB.slots[bagIndex];
                        this.setPendingScene(22);
                        break;
                    }
                    case 2:
                        this.requestHide();
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    // 197157 = 196608 + 549, the confirmation shown when the checks fail with
                    // result 0.
                    case 197157:
                        if (piece.getSmallIndex() == 5) {
                            short mountIndex = this.manager.worldPanel.bagB.slots[bagIndex].index;
                            this.manager.mainPanel.playerPet.followTarget(mountIndex);
                            this.manager.mainPanel.playerPet.setFollowing(true);
                            this.manager.mainPanel.playerPet.syncEffect();
                        }
                        this.manager.worldPanel.bagA.swapSlot(this.manager.worldPanel.bagB.slots[bagIndex].getSmallIndex(), this.manager.worldPanel.bagB, bagIndex);
                        this.slotItems.slots[cellIndex] = this.manager.worldPanel.bagB.slots[bagIndex];
                        this.tradeConfirmed = true;
                        this.requestHide();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 22:
                // Compares selected with the bagA piece in selected's own slot.
                this.manager.drawCompareStats(renderer, this.selected, this.manager.worldPanel.bagA.slots[this.selected.getSmallIndex()]);
                GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
                switch (GameView.pressedKey) {
                    case 4:
                        this.requestHide();
                        break;
                    default:
                        break;
                }
                break;
            case 27:
            case 69:
                this.paintPetMenu(renderer);
                break;
            case 28:
                this.paintFriendMenu(renderer);
                break;
            case 29:
                this.manager.guildPanel.refreshListPanel(renderer);
                break;
            case 30:
                this.manager.guildPanel.refreshGridPanel(renderer);
                break;
            case 31:
                this.cursor = this.manager.guildPanel.drawChoiceList(renderer, this.rankMenuLabels, this.cursor);
                switch (GameView.pressedKey) {
                    case 4:
                        this.requestHide();
                        if (this.manager.guildPanel.fromMainMenu) {
                            this.manager.guildPanel.fromMainMenu = false;
                            this.manager.guildPanel.setPendingScene(77);
                        }
                        break;
                    default:
                        break;
                }
                switch (this.manager.guildPanel.tabChoice) {
                    case 0:
                        // Each tab stores its number as rankType and sends a char packet with one
                        // code. Tabs 0, 1, 2, 3, 4, 6 and 7 send 0, 2, 1, 3, 6, 7 and 8. Tab 8
                        // opens the list of state 75.
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 0, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 1:
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 2, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 2:
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 1, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 3:
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 3, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 4:
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 6, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 6:
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 7, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 7:
                        this.manager.guildPanel.rankType = this.manager.guildPanel.tabChoice;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 8, '0', 0), 259, this.manager.guildPanel, 52, 0);
                        break;
                    case 8:
                        this.setPendingScene(75);
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    // 327939 = 327680 + 259. Success opens guildPanel state 52.
                    case 327939:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                this.manager.guildPanel.setPendingScene(52);
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                this.paintThresholdForm(renderer);
                break;
            case 33:
                this.paintSplitDialog(renderer);
                break;
            case 36:
                this.paintChallengeMenu(renderer);
                break;
            case 37:
                this.paintMailMenu(renderer);
                break;
            case 39:
                this.frameCount++;
                // Main tab list. Every tab case clears fromMainMenu before it acts.
                this.cursor = this.manager.guildPanel.drawChoiceList(renderer, this.mainMenuLabels, this.cursor);
                switch (this.manager.guildPanel.tabChoice) {
                    case 0:
                        this.manager.guildPanel.fromMainMenu = false;
                        // Tab 0 asks for status 127 and opens guildPanel state 22 on reply.
                        this.manager.sendPacketToPanelAt(GameSync.buildStatusRequest(127), 21, this.manager.guildPanel, 22, -1);
                        break;
                    case 1:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.guildPanel.setPendingScene(23);
                        break;
                    case 2:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.guildPanel.setPendingScene(115);
                        break;
                    case 3:
                        this.manager.guildPanel.fromMainMenu = false;
                        // Tab 3 resets the skill scroll before sending the skill list request.
                        this.manager.guildPanel.scroll = 0;
                        this.manager.sendPacketToPanel(GameSync.buildSkillListRequest(), 50, this.manager.guildPanel, 25);
                        break;
                    case 4:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.sendPacketToPanel(CharacterMenuPanel.createHighlightStyle(), 516, this.manager.guildPanel, 108);
                        break;
                    case 5:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.guildPanel.setPendingScene(24);
                        break;
                    case 6:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.messagePanel.show(566, null, 1, 1);
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    case 4:
                        this.requestHide();
                        if (this.manager.guildPanel.fromMainMenu) {
                            this.manager.guildPanel.fromMainMenu = false;
                            this.manager.guildPanel.setPendingScene(77);
                        }
                        break;
                    // 197094 and 197174 answer dialogs 486 and 566. Dialog 566 is the one tab 6
                    // shows.
                    case 197094:
                        this.manager.sendPacketWithArg(new PacketBuffer(16751), 487, -1);
                        break;
                    case 197174:
                        this.manager.mainPanel.requestTransfer(9, 10);
                        break;
                    // 328196 = 327680 + 516, the reply to tab 4's request. Only failure is acted
                    // on.
                    case 328196:
                        switch (this.manager.pendingCommand) {
                            case 0:
                                break;
                            default:
                                this.manager.messagePanel.dismiss();
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                this.paintNearbyMenu(renderer);
                break;
            case 45:
            case 46:
                this.paintHotkeySetup(renderer, true);
                break;
            case 53:
                this.addButton(4, 0, 0, 320, 480);
                this.manager.drawItemEffectsSimple(renderer, 0, 0, this.manager.guildPanel.auctionItems.slots[this.manager.guildPanel.auctionIndex]);
                // Back or any of the three confirm codes closes the auction item view.
                if (GameView.pressedKey == 5 || GameView.pressedKey == 12 || GameView.pressedKey == 4 || GameView.pressedKey == 23) this.requestHide();
                break;
            case 54:
                this.manager.guildPanel.refreshDetailPanel(renderer);
                break;
            case 56: {
                byte petIndex = this.manager.guildPanel.petIndex;
                this.manager.drawDefaultFrame(renderer, 0, 100, 320, 480 - 100);
                int rowY = 100 + 10;
                // The list is drawn only for an existing pet with an id above 0. Otherwise the
                // frame stays empty.
                if (this.manager.worldPanel.pieces[petIndex] != null && this.manager.worldPanel.pieces[petIndex].id > 0) {
                    renderer.setColor(8469776);
                    renderer.drawString("\u57fa\u672c\u6210\u957f\u7387", 10, rowY, 20);
                    rowY += 24;
                    for (int i = 0; i < 11; i++) {
                        // Each stat takes two characters of Inventory.attrChars, so stat 3 uses
                        // characters 6 and 7, followed by its stat type in brackets.
                        GameMain.drawOutlinedText(renderer, Inventory.attrChars.substring(i << 1, (i << 1) + 2) + "(" + (int) this.manager.worldPanel.pieces[petIndex].statTypes[i] + ")",
                                10, rowY, 16745472, 4000015, 20);
                        rowY += 30;
                    }
                }
                GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
                switch (GameView.pressedKey) {
                    case 4:
                        if (this.chatOpened) this.setPendingScene(69);
                        else this.setPendingScene(27);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 57: {
                int skillCount = this.manager.chatPanel.drawItemGrid(renderer);
                int key = GameView.pressedKey;
                // Touch code 24592 + cell. In the 8-column grid, cell 11 is column 3, row 1.
                if (key < skillCount + 24592 && key >= 24592) {
                    int cell = key - 24592;
                    if (cell == this.manager.chatPanel.cursorIndex) GameView.pressedKey = 5;
                    else {
                        this.manager.chatPanel.cursorCol = (short) (cell % 8);
                        this.manager.chatPanel.cursorRow = (short) ((cell - this.manager.chatPanel.cursorCol) / 8);
                    }
                }
                switch (GameView.pressedKey) {
                    case 4:
                        if (this.chatOpened) this.setPendingScene(69);
                        else this.setPendingScene(27);
                        break;
                    case 5:
                    case 12:
                    case 23:
                        // Only the fighting pet's skills can be bound, and only for a cursor
                        // inside its sequencer whose byte column 2 is above 0.
                        if (this.manager.guildPanel.petIndex == this.manager.worldPanel.currentPiece && this.manager.chatPanel.cursorIndex < this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer.rowCount
                                && this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer.getByte((byte) 2, this.manager.chatPanel.cursorIndex) > 0) {
                            // Bits 12 to 14 of skill column 0 must equal 1, 2 or 3 (0x1000,
                            // 0x2000, 0x3000) to open hotkey state 58. Any other type shows 330.
                            int skillType = GameMain.skillTable.getShort((short) 0, this.manager.chatPanel.pendingPetItem) & 0x7000;
                            if (skillType != 8192 && skillType != 12288 && skillType != 4096) this.manager.messagePanel.show(330, null, 1, 0);
                            else this.setPendingScene(58);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 58:
            case 59:
                this.paintHotkeySetup(renderer, false);
                break;
            case 60:
                this.paintBidForm(renderer);
                break;
            case 62:
                this.paintBuffList(renderer);
                break;
            case 63:
                this.paintSystemMenu(renderer);
                break;
            case 65:
            case 68:
                this.paintStallForm(renderer);
                break;
            case 66:
                this.frameCount++;
                this.cursor = this.manager.guildPanel.drawChoiceList(renderer, this.socialMenuLabels, this.cursor);
                switch (this.manager.guildPanel.tabChoice) {
                    case 0:
                        this.manager.guildPanel.fromMainMenu = false;
                        // A levelCheck of 0 shows 88. Tab 0 is the only tab that sets fromMainMenu
                        // to true before its request.
                        if (this.manager.worldPanel.levelCheck == 0) {
                            this.manager.messagePanel.show(88, null, 1, 0);
                            break;
                        }
                        this.manager.guildPanel.fromMainMenu = true;
                        this.manager.sendPacketToPanel(GameSync.buildGuildInfoRequest(), 74, this.manager.guildPanel, 27);
                        break;
                    case 1:
                        this.manager.shopPanel.setPendingScene(59);
                        this.manager.guildPanel.fromMainMenu = false;
                        break;
                    case 2:
                        this.manager.sendPacketToPanelAt(this.manager.guildPanel.newQueryPacket(0, 0, ""), 100, this.manager.guildPanel, 37, 0);
                        this.manager.guildPanel.fromMainMenu = false;
                        break;
                    case 3:
                        this.manager.sendPacketToPanelAt(GameSync.buildStallRequest((byte) 0, false), 406, this.manager.guildPanel, 86, 0);
                        this.manager.guildPanel.fromMainMenu = false;
                        break;
                    case 4:
                        this.manager.sendPacketToPanelAt(GameSync.buildStallRequest((byte) 0, true), 55, this.manager.guildPanel, 91, 0);
                        this.manager.guildPanel.fromMainMenu = false;
                        break;
                    case 5:
                        this.manager.guildPanel.collectNearbyPlayers();
                        this.manager.guildPanel.fromMainMenu = false;
                        // With 32 or more nearby players, an item list is requested first and
                        // state 31 opens on reply. With fewer, state 31 opens at once.
                        if (this.manager.guildPanel.nearbyPlayerCount >= 32) {
                            this.manager.sendPacketToPanelAt(GameState.itemListRequest(), 8, this.manager.guildPanel, 31, -1);
                            break;
                        }
                        this.manager.guildPanel.setPendingScene(31);
                        break;
                    case 6:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.sendPacketToPanel(CharacterMenuPanel.makeCloseRequest(), 425, this.manager.guildPanel, 85);
                        break;
                    case 7:
                        this.manager.guildPanel.fromMainMenu = false;
                        this.manager.sendPacketToPanelAt(CharacterMenuPanel.makeDropRequest(4), 218, this.manager.guildPanel, 99, 0);
                        break;
                    case 8:
                        this.manager.sendPacketToPanelAt(GameSync.buildStatusRequest(4), 420, this.manager.guildPanel, 92, -1);
                        this.manager.guildPanel.fromMainMenu = false;
                        break;
                    default:
                        break;
                }
                switch (GameView.pressedKey) {
                    case 4:
                        this.requestHide();
                        if (this.manager.guildPanel.fromMainMenu) {
                            this.manager.guildPanel.fromMainMenu = false;
                            this.manager.guildPanel.setPendingScene(77);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 67:
                this.paintBuyBack(renderer);
                break;
            case 70:
                this.paintMasterMenu(renderer);
                break;
            case 71:
                this.paintMemberInfo(renderer, this);
                break;
            case 72:
                // The effect lasts 20 frames, counted from the reset in resolveScene 72.
                this.effectTicks++;
                if (this.effectTicks >= 20) {
                    this.requestHide();
                    this.manager.guildPanel.sendOrder();
                }
                break;
            case 73:
                this.paintDevour(renderer);
                break;
            case 74:
                this.paintCaptcha(renderer);
                break;
            case 75: {
                this.frameCount++;
                // Ten rows of five characters each. y -30 is clamped to 0 by drawMenu.
                int choice = this.drawMenu(renderer, this.raceRankingLabels, 5, 10, 0, -30);
                switch (choice) {
                    case -2:
                        this.setPendingScene(31);
                        break;
                    default:
                        if (choice < 10 && choice >= 0) {
                            // rankType is choice + 8. Choices 0 to 4 send 'r' with the choice, and
                            // 5 to 9 send 'j' with choice - 5, so choice 7 sends 'j' and 2 with
                            // rankType 15.
                            this.manager.guildPanel.rankType = choice + 8;
                            if (choice < 5) this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 5, 'r', choice + 0), 259, this.manager.guildPanel, 52, 0);
                            else this.manager.sendPacketToPanelAt(CharacterMenuPanel.buildCharPacket((byte) 5, 'j', choice - 5 + 0), 259, this.manager.guildPanel, 52, 0);
                        }
                        break;
                }
                break;
            }
            case 81:
                this.manager.guildPanel.handleInput(renderer);
                break;
            case 82:
                this.paintQualityMenu(renderer);
                break;
            case 83:
                this.paintSelectedItem(renderer);
                break;
            case 84:
                this.paintStorageItem(renderer);
                break;
            default:
                break;
        }
    }

    /**
     * Draws only the non-zero parts, moving 60 px right after each one. With 2 days and 5 hours,
     * the day text goes at x and the hour text at x + 60.
     */
    public void drawDuration(Renderer g, int x, int y, int months, int days, int hours, int minutes) {
        g.setColor(8469776);
        if (months != 0) {
            g.drawString(months + "\u6708", x, y, 20);
            x += 60;
        }
        if (days != 0) {
            g.drawString(days + "\u5929", x, y, 20);
            x += 60;
        }
        if (hours != 0) {
            g.drawString(hours + "\u5c0f\u65f6", x, y, 20);
            x += 60;
        }
        if (minutes != 0) {
            g.drawString(minutes + "\u5206\u949f", x, y, 20);
        }
    }

    /**
     * Any key other than 268435455 closes the panel: the same scene hides itself, otherwise the
     * caller moves to state 52. paint passes this, so state 71 always hides.
     */
    public void paintMemberInfo(Renderer g, Scene caller) {
        int rowY = 480 - 140;
        this.manager.drawDefaultFrame(g, 0, rowY, 320, 140); // Visible Page Area
        // Button 5 covers the panel, so a tap on it produces a key and closes the panel.
        this.addButton(5, 0, rowY, 320, 140);
        rowY += 10;
        g.setColor(8469776);
        short gender;
        short race;
        short mapId;
        short level;
        short classId;
        // A negative member index shows the player's own attributes
        if (this.memberIndex < 0) {
            // Own values come from guildPanel.attributes: a group start from attributeOffsets plus
            // a position. Group 7 gives gender, race and class, group 3 the level and group 9 the
            // map.
            race = this.manager.guildPanel.attributes[this.manager.guildPanel.attributeOffsets[7] + 1];
            classId = this.manager.guildPanel.attributes[this.manager.guildPanel.attributeOffsets[7] + 2];
            gender = this.manager.guildPanel.attributes[this.manager.guildPanel.attributeOffsets[7] + 0];
            level = this.manager.guildPanel.attributes[this.manager.guildPanel.attributeOffsets[3] + 1];
            mapId = this.manager.guildPanel.attributes[this.manager.guildPanel.attributeOffsets[9] + 0];
        } else {
            race = this.manager.guildPanel.memberTable.getByte((byte) 2, this.memberIndex);
            classId = this.manager.guildPanel.memberTable.getByte((byte) 3, this.memberIndex);
            gender = this.manager.guildPanel.memberTable.getByte((byte) 1, this.memberIndex);
            level = this.manager.guildPanel.memberTable.getByte((byte) 5, this.memberIndex);
            mapId = this.manager.guildPanel.memberTable.getShort((short) 8, this.memberIndex);
        }
        g.drawString((int) level + "\u7ea7 " + this.manager.guildPanel.getGenderName(gender), 10, rowY, 20);
        rowY += 24;
        g.drawString(this.manager.guildPanel.getRaceName(race) + " " + this.manager.guildPanel.getClassName(classId, this.manager.guildPanel.isSmallIndex(race)), 10, rowY, 20);
        rowY += 24;
        // A map id of 0 or less shows one fixed text. A location that resolves to an empty string
        // shows a second fixed text, and anything else shows the location.
        if (mapId <= 0) g.drawString("\u4e0d\u5728\u7ebf", 10, rowY, 20);
        else {
            String location = this.manager.mainPanel.mapRegion(mapId) + this.manager.mainPanel.mapName(mapId);
            if (location.equals("")) g.drawString("\u5728\u7ebf", 10, rowY, 20);
            else g.drawString(location, 10, rowY, 20);
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
        if (GameView.pressedKey != 268435455) {
            if (this.sceneId == caller.sceneId) this.requestHide();
            else caller.setPendingScene(52);
        }
    }

    /**
     * Reads the result string from the record, then two bytes from the stream: the target (3 means
     * bagD, any other value bagB) and a flag. A flag above 0 reloads slots with readSlotsSized,
     * otherwise readSlotFlags reads. The reads must stay in this order.
     */
    public void readItemUpdate(PacketRecord record, DataInputStream stream) throws IOException {
        this.useResultText = record.readString();
        byte target = stream.readByte();
        boolean fullUpdate = stream.readByte() > 0;
        if (fullUpdate) {
            if (target == 3) this.manager.worldPanel.bagD.readSlotsSized(stream);
            else this.manager.worldPanel.bagB.readSlotsSized(stream);
        } else if (target == 3) this.manager.worldPanel.bagD.readSlotFlags(stream);
        else this.manager.worldPanel.bagB.readSlotFlags(stream);
    }

    /**
     * Called with a scene number and returns it unchanged. It resets cursors and builds input
     * forms so each menu starts fresh.
     */
    @Override
    protected int resolveScene(int scene) {
        switch (scene) {
            case 2:
            case 21:
                this.cursor = 0;
                this.pickedIndex = 0;
                break;
            case 3:
                // Entering the equip grid resets the cursor, the grid position and the scroll, and
                // marks the grid active on guildPanel.
                this.slotCursor = 0;
                this.manager.guildPanel.gridCol = 0;
                this.manager.guildPanel.gridRow = 0;
                this.manager.guildPanel.gridOffset = 0;
                this.manager.guildPanel.gridActive = true;
                break;
            case 5:
            case 42:
                this.cursor = 0;
                this.pickedIndex = 0;
                break;
            case 6:
            case 8:
            case 9:
            case 12:
            case 13:
            case 16:
            case 27:
            case 28:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 43:
            case 63:
            case 66:
            case 67:
            case 69:
            case 70:
            case 75:
            case 76:
            case 77:
            case 80:
                this.cursor = 0;
                this.pickedIndex = 0;
                break;
            case 7:
                // Zeroing sliderStepA makes the position menu ignore its first two frames.
                this.sliderStepA = 0;
                this.cursor = 0;
                this.pickedIndex = 0;
                break;
            case 14:
            case 17:
            case 18:
            case 79:
                // State 14 caps the quantity at the player's gold and uses packBits(1, 10000) as
                // unit price. States 17 and 79 cap at 99. State 18 keeps whatever maxQuantity
                // already holds.
                if (scene == 14) {
                    this.maxQuantity = this.manager.worldPanel.scoreA;
                    this.unitPrice = Inventory.packBits(1, 10000);
                }
                if (scene == 17 || scene == 79) {
                    this.maxQuantity = 99;
                }
                // A fresh form from template 25 replaces manager.tertiaryList, so values typed in
                // an earlier dialog do not carry over.
                this.manager.tertiaryList = new ListWidget(this, this.manager);
                // Form template 25 from extraArchive. Field 0 gets the prompt ending in
                // maxQuantity, and field 1 gets the same limit under key 180.
                this.manager.tertiaryList.open(this.manager.extraArchive, 25);
                this.manager.tertiaryList.findCell(0).setText("\u8f93\u5165\u6570\u91cf(\u6700\u5927" + this.maxQuantity + ")");
                this.manager.tertiaryList.findCell(1).writeValue(180, this.maxQuantity);
                this.manager.tertiaryList.busy = true;
                this.manager.tertiaryList.layout();
                break;
            case 20:
                // The quest menu starts on row 1.
                this.cursor = 1;
                break;
            case 31:
                this.cursor = 0;
                this.pickedIndex = 0;
                this.frameCount = 0;
                break;
            case 32:
                this.manager.tertiaryList = new ListWidget(this, this.manager);
                this.manager.tertiaryList.open(this.manager.extraArchive, 39);
                // Fields 0 and 4 show pageLimit and scoreA as text. Fields 1 and 5 get them as
                // limits under key 180, read back under 244 by paintThresholdForm.
                this.manager.tertiaryList.findCell(0).setText("" + this.manager.worldPanel.pageLimit);
                this.manager.tertiaryList.findCell(4).setText("" + this.manager.worldPanel.scoreA);
                this.manager.tertiaryList.findCell(5).writeValue(180, this.manager.worldPanel.scoreA);
                this.manager.tertiaryList.findCell(1).writeValue(180, this.manager.worldPanel.pageLimit);
                this.manager.tertiaryList.layout();
                break;
            case 33:
                this.quantity = 1;
                break;
            case 45:
            case 46:
            case 58:
            case 59:
                this.hotkeyCursor = 0;
                // Hotkey screens call syncHotkeys(true) on entry. The 364 reply later calls it
                // with false.
                this.manager.guildPanel.syncHotkeys(true);
                break;
            case 57:
                this.manager.chatPanel.cursorIndex = 0;
                break;
            case 60: {
                // Int columns 1, 3 and 2 are the minimum, cap and last bid. The minimum becomes
                // one above the higher of minimum and last, then capped by a non-zero cap: min
                // 100, last 150, cap 0 gives 151; cap 120 gives 120. A cap of 0 shows as 99999999.
                int minBid = this.manager.guildPanel.auctionTable.getIntValue(1, this.manager.guildPanel.auctionIndex);
                int maxBid = this.manager.guildPanel.auctionTable.getIntValue(3, this.manager.guildPanel.auctionIndex);
                int lastBid = this.manager.guildPanel.auctionTable.getIntValue(2, this.manager.guildPanel.auctionIndex);
                if (maxBid == 0) {
                    if (lastBid >= minBid) minBid = lastBid;
                    minBid++;
                } else {
                    if (lastBid >= minBid) minBid = lastBid;
                    minBid++;
                    minBid = Math.min(maxBid, minBid);
                }
                if (maxBid == 0) maxBid = 99999999;
                byte priceUnit = this.manager.guildPanel.auctionTable.getByte((byte) 4, this.manager.guildPanel.auctionIndex);
                this.manager.tertiaryList = new ListWidget(this, this.manager);
                this.manager.tertiaryList.open(this.manager.extraArchive, 25);
                // Field 1 gets the minimum under 116, the maximum under 180 and the minimum again
                // under 244. paintBidForm reads 244 back as the amount.
                this.manager.tertiaryList.findCell(1).writeValue(116, minBid);
                this.manager.tertiaryList.findCell(1).writeValue(180, maxBid);
                this.manager.tertiaryList.findCell(1).writeValue(244, minBid);
                this.manager.tertiaryList.findCell(0).setText(new StringBuilder().append("\u8f93\u5165\u7ade\u4ef7\u91d1\u989d(").append(minBid).append("-").append(maxBid).append(priceUnit == 0 ? "\u91d1" : "\u94dc").append(")").toString());
                this.manager.tertiaryList.busy = true;
                this.manager.tertiaryList.layout();
                break;
            }
            case 65:
                this.manager.primaryList = new ListWidget(this, this.manager);
                this.manager.primaryList.open(this.manager.extraArchive, 38);
                // For positive-index items, field 6 gets 2 under key 113, as the pet form does.
                // Other items get their stack count under 180.
                if (this.manager.worldPanel.bagB.slots[this.currentPetIndex].isPositiveIndex()) this.manager.primaryList.findCell(6).writeValue(113, 2);
                else this.manager.primaryList.findCell(6).writeValue(180, this.manager.worldPanel.bagB.slots[this.currentPetIndex].packed);
                this.manager.primaryList.layout();
                this.manager.primaryList.busy = true;
                break;
            case 68:
                this.manager.primaryList = new ListWidget(this, this.manager);
                this.manager.primaryList.open(this.manager.extraArchive, 38);
                this.manager.primaryList.findCell(6).writeValue(113, 2);
                this.manager.primaryList.layout();
                break;
            case 72: {
                // A free unit slot gets a MapActor at the player's position, 4 px lower, with
                // facingLeft the opposite of playerPet.flipped.
                short spriteSlot = this.manager.mainPanel.freeSlot();
                MapActor grassSprite = new MapActor(this.manager.mainPanel, spriteSlot, 4, (byte) 6);
                grassSprite.setPosition(this.manager.mainPanel.playerPet.posX, this.manager.mainPanel.playerPet.posY + 4, 0);
                grassSprite.facingLeft = !this.manager.mainPanel.playerPet.flipped;
                this.manager.mainPanel.units[spriteSlot] = grassSprite;
                this.effectTicks = 0;
                break;
            }
            case 73:
                this.devourIndex = 0;
                // Picks the first slot other than petIndex with a non-null piece whose id is above
                // 0. It stays 0 when there is none.
                for (int petSlot = 0; petSlot < this.manager.worldPanel.pieces.length; petSlot++) {
                    if (petSlot != this.manager.guildPanel.petIndex && this.manager.worldPanel.pieces[petSlot] != null && this.manager.worldPanel.pieces[petSlot].id > 0) {
                        this.devourIndex = petSlot;
                        break;
                    }
                }
                break;
            case 74:
                // Clearing the token makes the first confirm on the captcha screen open the input.
                this.manager.battlePanel.token = "";
                break;
            case 82:
                // The last quality becomes the cursor only when it is between 0 and 5.
                if (GameSync.lastQuality >= 0 && GameSync.lastQuality <= 5) {
                    this.cursor = GameSync.lastQuality;
                    break;
                }
                this.cursor = 0;
                break;
            default:
                break;
        }
        return scene;
    }

    /**
     * Captcha screen. Confirm either opens a four-digit input or logs in with the typed code, and
     * the login reply is handled as 327681.
     */
    public void paintCaptcha(Renderer renderer) {
        this.manager.drawDefaultFrame(renderer, 0, 336, 320, 144);
        int rowY = 336 + 10;
        renderer.setColor(8469776);
        renderer.drawString("\u5bc6\u7801\u8f93\u9519\u6b21\u6570\u592a\u591a", 10, rowY, 20);
        rowY += 30;
        renderer.drawString("\u8bf7\u8f93\u9a8c\u8bc1\u7801", 10, rowY, 20);
        this.manager.battlePanel.drawGlyphs(renderer, 16711680, 110, rowY - 6);
        rowY += 30;
        renderer.setColor(16777215);
        renderer.strokeRect(10, rowY - 3, 160, 28);
        renderer.setColor(0);
        renderer.strokeRect(10, rowY - 2, 160, 28);
        GameMain.drawOutlinedText(renderer, this.manager.battlePanel.token, 100 + 2, rowY, 16770915, 4721923, 20);
        renderer.drawSprite(this.manager.fontLarge.getEntry(7), 4, 476, 36);
        renderer.drawSprite(this.manager.fontLarge.getEntry(3), 316, 476, 40);
        GameMain.addBottomSoftKeyZones(440, true);
        switch (GameView.pressedKey) {
            case 4:
                this.requestHide();
                break;
            case 5:
            case 12:
            case 23:
                // An empty token opens text input with 4 and 19. Otherwise the token is parsed
                // with Integer.parseInt and sent with login(code, 1).
                if (this.manager.battlePanel.token.equals("")) {
                    this.manager.widgetRoot.show("\u9a8c\u8bc1\u7801", "", 4, 19);
                    this.manager.widgetRoot.setHint("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801\uff0c\u9a8c\u8bc1\u7801\u4e3a\u56db\u4f4d\u6570\u5b57");
                } else {
                    int code = Integer.parseInt(this.manager.battlePanel.token);
                    this.manager.battlePanel.login(code, 1);
                }
                break;
            case 196608:
                this.requestHide();
                break;
            // 327681 = 327680 + 1. Success sets session state 6, then goes to guildPanel state 59
            // when Loader.updateFlag is above 0, else enters the game. Codes 49 and 50 turn retry on
            // and keep the password for the next attempt.
            case 327681:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.battlePanel.detected = false;
                        this.manager.battlePanel.setPendingScene(6);
                        if (Loader.updateFlag > 0) {
                            this.manager.guildPanel.setPendingScene(59);
                            break;
                        }
                        this.manager.connector.closeConnection();
                        break;
                    case 49:
                        this.manager.battlePanel.detected = true;
                        this.manager.battlePanel.setPassword(Loader.instance.password);
                        this.manager.messagePanel.showText("\u5bc6\u7801\u8f93\u5165\u9519\u8bef");
                        break;
                    case 50:
                        this.manager.battlePanel.detected = true;
                        this.manager.messagePanel.showText("\u9a8c\u8bc1\u7801\u8f93\u5165\u9519\u8bef");
                        this.manager.battlePanel.setPassword(Loader.instance.password);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Devour target picker over all pet slots. Confirm shows dialog 458 with the target name and
     * its chance, and the answers and the 459 reply are handled below.
     */
    public void paintDevour(Renderer g) {
        this.manager.guildPanel.drawPetDetail(g);
        int pointerValue = GameView.pressedKey;
        // Touch code 34832 + pet slot. Tapping the current target confirms as key 23.
        if (pointerValue < this.manager.worldPanel.pieces.length + 34832 && pointerValue >= 34832) {
            int petSlot = pointerValue - 34832;
            if (petSlot == this.devourIndex) GameView.pressedKey = 23;
            else this.devourIndex = (byte) petSlot;
        }
        GameMain.drawLeftSoftKey("\u541e\u566c", 16751929, 0);
        switch (GameView.pressedKey) {
            case 4:
                this.setPendingScene(27);
                break;
            case 5:
            case 12:
            case 23: {
                // An empty slot ignores confirm.
                if (this.manager.worldPanel.pieces[this.devourIndex] == null) break;
                // The chance digit is 10 for loyalty 100, else 9 - titleLevel % 9, and "0%" is
                // appended. titleLevel 11 gives 9 - 2 = 7, shown as 70%; loyalty 100 gives 100%.
                int stageDigit = this.manager.mainPanel.playerPet.titleLevel % 9;
                int chanceDigit = this.manager.worldPanel.pieces[this.devourIndex].loyalty == 100 ? 10 : 9 - stageDigit;
                this.manager.messagePanel.show(458, this.manager.worldPanel.pieces[this.devourIndex].name + "|" + chanceDigit + "0%", 1, 1);
                break;
            }
            case 9:
            case 19:
                // Up and down wrap (true) over all pet slots.
                this.devourIndex = GameView.prevIndex(this.devourIndex, this.manager.worldPanel.pieces.length, true);
                break;
            case 15:
            case 20:
                this.devourIndex = GameView.nextIndex(this.devourIndex, this.manager.worldPanel.pieces.length, true);
                break;
            // 197066 = 196608 + 458. It sends devour request 459, whose reply is 328139.
            case 197066:
                this.manager.sendPacketWithArg(GameSync.buildPetDevourRequest(this.devourIndex), 459, -1);
                break;
            // 197068 answers success dialog 460. When titleLevel % 9 is 0, dialog 462 is shown
            // first, and its answer 197070 does the same as this branch: sceneId is set to 27
            // directly and guildPanel goes to 26.
            case 197068:
                if (this.manager.mainPanel.playerPet.titleLevel % 9 == 0) {
                    this.manager.messagePanel.show(462, null, 1, 0);
                    break;
                }
                this.sceneId = 27;
                this.manager.guildPanel.setPendingScene(26);
                break;
            case 197070:
                this.sceneId = 27;
                this.manager.guildPanel.setPendingScene(26);
                break;
            case 328139:
                switch (this.manager.pendingCommand) {
                    case 0:
                        // A devourResult of 0 shows 460. Anything else shows a fixed failure text.
                        if (this.manager.worldPanel.devourResult == 0) {
                            this.manager.messagePanel.show(460, null, 1, 0);
                            return;
                        }
                        this.manager.messagePanel.showText("\u541e\u566c\u5931\u8d25\u51fa\u6218\u4e0d\u80fd|\u5546\u57ce\u7684\u5ba0\u7269\u80c3\u5eb7\u5b81|\u4f1a\u6709\u5e2e\u52a9");
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Number of rows in the position menu for a levelCheck value: 6, 10, 15, 20, 25 and 30 give 1
     * to 6, and any other value gives 0.
     */
    public int positionCount(int rank) {
        int rows = 0;
        switch (rank) {
            case 6:
                rows = 1;
                break;
            case 10:
                rows = 2;
                break;
            case 15:
                rows = 3;
                break;
            case 20:
                rows = 4;
                break;
            case 25:
                rows = 5;
                break;
            case 30:
                rows = 6;
                break;
            default:
                break;
        }
        return rows;
    }

    public void paintSplitDialog(Renderer g) {
        // The box sits near the grid cell, 36 px per cell. x is clamped to 0..150 and y to 0..384,
        // so column 5, at 5 * 36 + 4 = 184, is drawn at 150.
        int boxX = this.manager.guildPanel.gridCol * 36 + 4;
        int rowY = this.manager.guildPanel.gridRow * 36 + 5;
        boxX = GameView.clamp(boxX, 0, 320 - 160 - 10);
        rowY = GameView.clamp(rowY, 0, 480 - 72 - 24);
        this.manager.drawRoundPanel(g, boxX, rowY, 160, 72, 6960660, 14534278, 6960660);
        g.setColor(16777215);
        rowY += 6;
        byte maxCount;
        // Only negative-index pieces can be split up to their stack count. Any other piece allows
        // 1.
        if (this.manager.worldPanel.bagB.slots[this.splitSlot].isNegativeIndex()) maxCount = this.manager.worldPanel.bagB.slots[this.splitSlot].packed;
        else maxCount = 1;
        int halfWidth = 80;
        String label = "\u6570\u91cf(\u6700\u5927" + (int) maxCount + ")";
        g.drawString(label, boxX + halfWidth, rowY, 17);
        rowY += 28;
        this.manager.drawArrowButton(g, boxX + halfWidth - 33, rowY + 6, 5, 4);
        this.manager.drawArrowButton(g, boxX + halfWidth + 33, rowY + 6, 5, 6);
        // The left 47 px give code 21 and the right 47 px give 22. The middle 66 px give 12, which
        // confirms.
        this.addButton(21, boxX, rowY, (160 >> 1) - 33, 72);
        this.addButton(22, boxX + halfWidth + 33, rowY, (160 >> 1) - 33, 72);
        this.addButton(12, boxX + halfWidth - 33, rowY, 66, 72);
        Bitmapper digitImage = this.images.getEntry(124);
        GameMain.drawDigits(g, digitImage, boxX + halfWidth, rowY, this.quantity, 0, false, 17, 11, 12);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
        // actionKey is overwritten with this frame's key, so the step below reacts only to what was
        // pressed now.
        GameView.actionKey = GameView.pressedKey;
        switch (GameView.pressedKey) {
            case 5:
            case 12:
            case 23:
                // Confirm has no break and falls through into case 4, so the amount is stored and
                // then the dialog hides.
                this.manager.guildPanel.offerFlags[this.splitSlot] = (byte) this.quantity;
            case 4:
                this.requestHide();
                break;
            default:
                break;
        }
        switch (GameView.actionKey) {
            case 11:
            case 21:
                // The quantity stays within 0 and maxCount.
                this.quantity--;
                if (this.quantity < 0) this.quantity = 0;
                break;
            case 13:
            case 22:
                this.quantity++;
                if (this.quantity > maxCount) this.quantity = maxCount;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the candidate grid of state 3 and, under it, a comparison with the currently worn
     * piece.
     */
    public void paintEquipList(Renderer g) {
        int cellIndex = this.manager.guildPanel.gridRow * 3 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
        // The comparison is drawn only for a valid index: the candidate against the bagA piece in
        // the candidate's own slot.
        if (this.slotItems.size != 0 && cellIndex < this.slotItems.size) {
            short bagIndex = this.slotItems.codec.getShort((short) 0, cellIndex);
            this.manager.drawEquipCompare(g, 0, 253, this.manager.worldPanel.bagB.slots[bagIndex], this.manager.worldPanel.bagA.slots[this.manager.worldPanel.bagB.slots[bagIndex].getSmallIndex()]);
        }
        // 3 by 3 candidate grid drawn at (186, 63).
        this.manager.guildPanel.updateCursor(g, this.slotItems, 186, 63, 3, 3, 14);
        if (this.sceneId == 3 && this.isCurrent()) GameMain.drawLeftSoftKey("\u66f4\u6362", 16751929, 0);
        if (this.sceneId == 3 && this.isCurrent()) GameMain.drawRightSoftKey("返回", 16751929, 0);
    }

    /**
     * Action menu for the bag slot currentPetIndex. The first row's word and the preset mask
     * depend on whether the piece has a negative index.
     */
    void paintItemMenu(Renderer g) {
        int bagSlot = this.currentPetIndex;
        Piece piece = this.manager.worldPanel.bagB.slots[bagSlot];
        boolean consumable = piece.isNegativeIndex();
        boolean usable = true;
        int equipType;
        String actionLabel;
        if (consumable) {
            // Kind 47 gets its own action word. Other consumables are usable only with trait 1,
            // except kind 52, which is always usable.
            int itemKind = piece.getIndexBits();
            if (itemKind == 47) {
                actionLabel = "\u9576  \u5d4c";
            } else {
                usable = this.manager.worldPanel.bagB.slots[bagSlot].hasTrait(1);
                if (itemKind == 52) {
                    usable = true;
                    actionLabel = "\u4f7f\u7528\u7269\u54c1";
                } else {
                    actionLabel = "\u4f7f\u7528\u7269\u54c1";
                }
            }
            equipType = 0;
        } else {
            // An equip type of 0 is turned into 1 here. equipType is read again when dropping: a value
            // of 4 asks for text input first.
            equipType = piece.getKind();
            if (equipType == 0) {
                equipType = 1;
                usable = true;
                actionLabel = "\u88c5\u5907\u7269\u54c1";
            } else {
                usable = true;
                actionLabel = "\u88c5\u5907\u7269\u54c1";
            }
        }
        // From guildPanel state 24, a negative-index item shows only labels 1 to 3. Equipment
        // keeps its full menu, because its mask does not depend on usable.
        if (this.manager.guildPanel.sceneId == 24) usable = false;
        // The masks are 0x543210 for usable consumables (labels 0 to 5), 0x321 for other
        // consumables (labels 1 to 3) and 0x32160 for equipment (labels 0, 6, 1, 2, 3).
        int presetMask = consumable ? usable ? 5517840 : 801 : 205152;
        int visibleRows = consumable ? usable ? 6 : 3 : 5;
        // Six, three or five rows are passed with four visible, so the six- and five-row menus
        // scroll and get the wider frame.
        int menuX = 320 - 100 >> 1;
        // Label 0 is the action word actionLabel, and discardLabels follow it. Its six entries therefore
        // become labels 1 to 6, which is what the nibbles index.
        switch (this.drawPresetMenu(g, actionLabel + "|" + this.discardLabels, 4, visibleRows, presetMask, menuX, 196, 4)) {
            case -2:
                this.requestHide();
                break;
            case 0: {
                if (consumable) {
                    this.usedItemId = this.manager.worldPanel.bagB.slots[bagSlot].index;
                    // Short param 16 (default -1) is compared with int column 1 of the first
                    // type-1 buff. An item below that value, such as 50 against 100, shows 548
                    // instead of use dialog 129, and -1 is never blocked.
                    short itemAttribute = this.manager.worldPanel.bagB.slots[bagSlot].getShortParam(16, (short) -1);
                    int buffRow = this.manager.worldPanel.buffs.indexOfByte((byte) 0, 1);
                    if (itemAttribute < (buffRow >= 0 ? this.manager.worldPanel.buffs.getIntValue(1, buffRow) : 0) && itemAttribute != -1) {
                        this.manager.messagePanel.show(548, null, 1, 0);
                        break;
                    }
                    this.manager.messagePanel.show(129, Inventory.nameOf(this.usedItemId), 1, 1);
                    break;
                }
                // Equipment goes through the same requirement check as the equip grid, but sends
                // request 206 instead of swapping locally.
                int slot = piece.getSmallIndex();
                if (piece.hasFlag(1) && this.manager.worldPanel.checkPieceRequirement(piece, slot) == 0) {
                    this.manager.sendPacketWithArg(this.manager.worldPanel.buildEquipRequest(bagSlot), 206, -1);
                    break;
                }
                int result = this.manager.worldPanel.checkPieceRequirement(piece, slot);
                String posText = "pos" + piece.getSmallIndex();
                String resultText = "result" + result;
                if (result == 0) {
                    this.manager.messagePanel.show(549, null, 1, 1);
                    break;
                }
                this.manager.messagePanel.show(result + 550 - 1, null, 1, 0);
                break;
            }
            case 1:
                this.manager.messagePanel.show(147, null, 1, 1);
                break;
            case 2:
                this.manager.messagePanel.show(303, null, 1, 1);
                break;
            case 3:
                if (this.sceneId == 42) {
                    this.manager.sendPacketWithArg(CharacterMenuPanel.buildBoolIntPacket(false, bagSlot), 321, -1);
                    break;
                }
                this.manager.sendPacketWithArg(CharacterMenuPanel.buildBoolIntPacket(false, bagSlot), 321, -1);
                break;
            case 4:
                this.setPendingScene(46);
                break;
            case 5:
                this.setPendingScene(59);
                break;
            case 6: {
                // Compare uses the 8-column bag grid position, not currentPetIndex.
                int gridIndex = this.manager.guildPanel.gridRow * 8 + this.manager.guildPanel.gridCol + this.manager.guildPanel.gridOffset;
                this.selected = this.manager.worldPanel.bagB.slots[gridIndex];
                this.setPendingScene(22);
                break;
            }
            default:
                break;
        }
        switch (GameView.pressedKey) {
            case 196667:
            case 196669:
            case 196736:
            case 196739:
            case 196753:
            case 196754:
                this.requestHide();
                break;
            case 196668:
                this.requestHide();
                break;
            // 196737 answers dialog 129. Kinds 47 and 52 open guildPanel states 47 and 111 with
            // the slot, item index -29855 asks for a name, and any other item sends use request
            // 130, whose reply is 327810.
            case 196737:
                switch (piece.getIndexBits()) {
                    case 47:
                        this.manager.guildPanel.setPendingScene(47);
                        this.manager.guildPanel.itemIndex = this.currentPetIndex;
                        break;
                    case 52:
                        this.manager.guildPanel.setPendingScene(111);
                        this.manager.guildPanel.itemIndex = this.currentPetIndex;
                        break;
                    default:
                        switch (piece.index) {
                            case -29855:
                                this.manager.widgetRoot.show("\u8f93\u5165\u5e0c\u671b\u6210\u4e3a\u7684\u89d2\u8272\u540d", "", 8, 20);
                                break;
                            default:
                                this.manager.sendPacketWithArg(GameSync.buildUseRequest((byte) 0, bagSlot, 1), 130, 131);
                                break;
                        }
                        break;
                }
                break;
            case 196755:
                // 196755 answers drop dialog 147. Slot 5 pieces and equip type 4 ask for text
                // input; others send drop request 144, whose reply 327824 shows 146 and empties
                // the slot.
                if (piece.getSmallIndex() != 5 && equipType != 4) {
                    this.manager.sendPacketWithArg(this.manager.worldPanel.buildDropRequest(0, bagSlot, 0), 144, 145);
                    break;
                }
                this.manager.widgetRoot.show("\u8bf7\u8f93654321", "", 8, 22);
                break;
            // 196911 answers dialog 303 with sort request 304. Its reply 327984 hides the menu
            // before checking.
            case 196911:
                this.manager.sendPacketWithArg(GameSync.buildSortBagRequest(), 304, -1);
                break;
            // 197119 = 196608 + 511. It sends the rename with chatText as request 512, and reply
            // 328192 shows 513.
            case 197119:
                this.manager.sendPacketWithArg(GameSync.buildRenameRequest(this.chatText), 512, -1);
                break;
            // 197157 answers dialog 549 and sends equip request 206 without checking again.
            case 197157:
                this.manager.sendPacketWithArg(this.manager.worldPanel.buildEquipRequest(bagSlot), 206, -1);
                break;
            case 327810:
                this.manager.messagePanel.showText(Inventory.nameOf(this.usedItemId) + "|" + this.useResultText);
                // Item -32609 also resets chatPanel's shortcuts after its result is shown.
                if (this.usedItemId == -32609) {
                    this.manager.chatPanel.resetShortcuts(false);
                }
                this.requestHide();
                break;
            case 327824:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(146, null, 1, 0);
                        this.manager.worldPanel.bagB.emptySlot(bagSlot);
                        break;
                    default:
                        break;
                }
                break;
            case 327886:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        this.manager.messagePanel.show(205, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 327984:
                this.requestHide();
                switch (this.manager.pendingCommand) {
                    case 0:
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328001:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        break;
                    default:
                        this.requestHide();
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328192:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        this.manager.messagePanel.show(513, this.chatText, 1, 0);
                        break;
                    default:
                        this.requestHide();
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
        GameMain.drawRightSoftKey("\u8fd4\u56de", 16751929, 0);
    }

    /**
     * Full-screen detail view of selected. Button 4 covers the screen, so any tap goes back.
     */
    public void paintSelectedItem(Renderer g) {
        this.addButton(4, 0, 0, 320, 480);
        this.manager.drawItemEffectsSimple(g, 0, 0, this.selected);
        switch (GameView.pressedKey) {
            case 4:
                this.requestHide();
                break;
            default:
                break;
        }
    }

    /**
     * Columns 0 to 3 show ownOffer at row*4 + col. Columns 4 to 7 show otherOffer at row*4 +
     * col - 4, only from otherTradeState 2. Row 1, column 5 gives extra index 5.
     */
    public void paintStorageItem(Renderer g) {
        if (this.manager.guildPanel.gridCol < 4) {
            if (this.manager.worldPanel.slotPrimary != null) {
                int ownIndex = this.manager.guildPanel.gridRow * 4 + this.manager.guildPanel.gridCol;
                if (ownIndex < this.manager.worldPanel.slotPrimary.size && !this.manager.worldPanel.slotPrimary.slots[ownIndex].isZeroIndex()) this.manager.drawItemEffectsSimple(g, 0, 0, this.manager.worldPanel.slotPrimary.slots[ownIndex]);
            }
        } else if (this.manager.worldPanel.stateB >= 2 && this.manager.worldPanel.slotSecondary != null) {
            int otherIndex = this.manager.guildPanel.gridRow * 4 + this.manager.guildPanel.gridCol - 4;
            if (otherIndex < this.manager.worldPanel.slotSecondary.size && !this.manager.worldPanel.slotSecondary.slots[otherIndex].isZeroIndex()) this.manager.drawItemEffectsSimple(g, 0, 0, this.manager.worldPanel.slotSecondary.slots[otherIndex]);
        }
        // Any key other than 268435455 closes the view.
        if (GameView.pressedKey != 268435455) this.requestHide();
    }

    public void paintPositionMenu(Renderer g) {
        // How many rows are offered depends on worldPanel.levelCheck, through positionCount.
        int rows = this.positionCount(this.manager.worldPanel.levelCheck);
        int row = this.drawMenu(g, this.sectLabels, 3, rows, 0, 216);
        // The first frames are skipped so the key that opened the menu is not taken as a choice
        if (this.sliderStepA < 2) this.sliderStepA++;
        else {
            switch (row) {
                case -2:
                    this.requestHide();
                    break;
                case 0:
                    // Row r maps back to the value positionCount tests: row 0 gives 6, up to row
                    // 5, which gives 30.
                    this.sliderStepB = 6;
                    break;
                case 1:
                    this.sliderStepB = 10;
                    break;
                case 2:
                    this.sliderStepB = 15;
                    break;
                case 3:
                    this.sliderStepB = 20;
                    break;
                case 4:
                    this.sliderStepB = 25;
                    break;
                case 5:
                    this.sliderStepB = 30;
                    break;
                default:
                    break;
            }
            // The target member is the current row of primaryList's table, the same row the city menu
            // used.
            byte memberRow = this.manager.primaryList.focusedCell.parent.context.index;
            // Every choice shows dialog 84 with the member's name. Its answer 196692 sends id,
            // name and sliderStepB as request 85, and reply 327765 shows 86.
            if (row >= 0) this.manager.messagePanel.show(84, this.manager.guildPanel.memberTable.getString(7, memberRow), 1, 1);
            switch (GameView.pressedKey) {
                case 196692:
                    this.manager.sendPacketWithArg(CharacterMenuPanel.buildStringPacket(this.manager.guildPanel.memberTable.getIntValue(0, memberRow), this.manager.guildPanel.memberTable.getString(7, memberRow), this.sliderStepB), 85, 87);
                    break;
                case 196694:
                case 196695:
                    this.requestHide();
                    break;
                case 327765:
                    this.manager.messagePanel.show(86, null, 1, 0);
                    break;
                default:
                    break;
            }
        }
    }

    void paintPlayerMenu(Renderer g) {
        boolean guildInviteShown = this.manager.worldPanel.isFlagSet(1108377600);
        int visibleRows;
        if (guildInviteShown) visibleRows = 10;
        else visibleRows = 9;
        long upperPresets;
        if (guildInviteShown) upperPresets = 9991764L;
        else upperPresets = 554580L;
        // playerTable rows are read at playerIndex - 1.
        int playerId = this.manager.guildPanel.playerTable.getIntValue(0, this.manager.guildPanel.playerIndex - 1);
        // Label 3 appears only when activeIndex is 0 or less and byte column 5 of the player's row
        // is 0.
        boolean withLabel3 = this.manager.worldPanel.activeIndex <= 0 && this.manager.guildPanel.playerTable.getByte((byte) 5, this.manager.guildPanel.playerIndex - 1) == 0;
        long cells;
        if (withLabel3) {
            // The low nibbles 0x3210 or 0x210 are placed under the upper labels. With the flag,
            // 0x987654 becomes 0x9876543210 (ten rows), or 0x987654210 (nine rows, visibleRows
            // reduced).
            cells = upperPresets << 16 | 0x3210L;
        } else {
            cells = upperPresets << 12 | 0x210L;
            visibleRows--;
        }
        boolean stallOpen = (this.manager.guildPanel.playerTable.getByte((byte) 6, this.manager.guildPanel.playerIndex - 1) & 0x2) > 0;
        // y is (480 - (rows * 48 + 24)) >> 1, so nine rows give 12 and eight rows give 36.
        switch (this.drawPresetMenu(g, stallOpen ? this.friendMenuLabelsB : this.friendMenuLabelsA, 4, visibleRows, cells, 0, 480 - (visibleRows * 48 + 4 + 20) >> 1, visibleRows)) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.requestHide();
                break;
            case 1:
                this.manager.sendPacketWithArg(CharacterMenuPanel.makeTargetRequest(playerId, 268435595), 21, -1);
                break;
            case 2:
                // Inviting while activeIndex is 0 or less first queues a create-team request, then
                // sends team request 1.
                if (this.manager.worldPanel.activeIndex <= 0) this.manager.queuePacket(this.manager.worldPanel.buildCreateTeamRequest(), true);
                this.manager.chatPanel.resetBattleHud();
                this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamRequest(1, playerId), 34, -1);
                break;
            case 3:
                this.manager.chatPanel.resetBattleHud();
                this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamRequest(0, playerId), 34, -1);
                break;
            case 4:
                // With a stall (bit 1 of byte column 6), label 4 views it with 408, and reply
                // 328088 opens guildPanel 94 or 88 depending on buttonCode. Without one, label 4
                // shows dialog 272, answered as 196880 with a trade invite.
                if ((this.manager.guildPanel.playerTable.getByte((byte) 6, this.manager.guildPanel.playerIndex - 1) & 2) > 0) {
                    this.manager.sendPacketWithArg(GameSync.buildViewStallRequest(playerId), 408, -1);
                    break;
                }
                this.manager.messagePanel.show(272, this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1), 1, 1);
                break;
            case 5:
                this.manager.openChatInput(14);
                break;
            case 6:
                this.manager.chatPanel.resetBattleHud();
                this.manager.sendPacketToPanelAt(GameSync.buildCommandRequest(playerId, (byte) 2), 62, this.manager.chatPanel, 0, 0);
                break;
            case 7:
                this.manager.chatPanel.resetBattleHud();
                this.manager.sendPacketToPanelAt(GameSync.buildPkRequest(playerId), 261, this, 0, 0);
                break;
            case 8:
                this.manager.messagePanel.show(220, this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1), 1, 1);
                break;
            case 9:
                this.manager.sendPacketToPanelAt(GameSync.buildGuildInvite(playerId), 352, this, 0, 0);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196828 = 196608 + 220, the answer to label 8's dialog. It is sent only when the
            // player's name column is not empty.
            case 196828:
                if (!this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1).equals("")) {
                    this.manager.sendPacketWithArg(CharacterMenuPanel.makeRequestWithArgs(playerId, false), 221, 222);
                }
                break;
            case 196880:
                this.manager.queuePacket(this.manager.worldPanel.buildTradeInvite(playerId), true);
                this.manager.guildPanel.requestHide();
                break;
            case 327701:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.guildPanel.labelText = this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1);
                        this.manager.guildPanel.equipId = playerId;
                        this.setPendingScene(29);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 327901:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.messagePanel.show(223, null, 1, 0);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            // 328032 = 327680 + 352, the reply to label 9's guild invite.
            case 328032:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.requestHide();
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328088:
                switch (this.manager.pendingCommand) {
                    case 0:
                        if (this.manager.guildPanel.buttonCode == 4) {
                            this.manager.guildPanel.setPendingScene(94);
                            break;
                        }
                        this.manager.guildPanel.setPendingScene(88);
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 328165:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.mainPanel.requestShow();
                        break;
                    default:
                        this.manager.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }
    }

    void paintChallengeMenu(Renderer g) {
        // Two rows centred vertically: (480 - 120) >> 1 = 180.
        int row = this.drawMenu(g, this.challengeLabels, 4, 2, 0, 480 - (2 * 48 + 4 + 20) >> 1);
        int playerId = this.manager.guildPanel.playerTable.getIntValue(0, this.manager.guildPanel.playerIndex - 1);
        switch (row) {
            case -2:
                this.requestHide();
                break;
            case 0:
                this.manager.chatPanel.resetBattleHud();
                // Row 0 sends command 4 as request 292, which is routed to chatPanel.
                this.manager.sendPacketToPanelAt(GameSync.buildCommandRequest(playerId, (byte) 4), 292, this.manager.chatPanel, 0, 0);
                break;
            case 1:
                this.manager.sendPacketWithArg(CharacterMenuPanel.makeTargetRequest(playerId, 268435595), 21, -1);
                break;
            case 2:
                this.manager.openChatInput(14);
                break;
            case 3:
                this.manager.sendPacketToPanelAt(GameState.requestBoard(), 405, this, 0, 0);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            case 196880:
                this.manager.queuePacket(this.manager.worldPanel.buildTradeInvite(playerId), true);
                this.manager.guildPanel.requestHide();
                break;
            case 327701:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.guildPanel.labelText = this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1);
                        this.manager.guildPanel.equipId = playerId;
                        this.setPendingScene(29);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    void paintNearbyMenu(Renderer g) {
        // Four rows centred vertically: (480 - 216) >> 1 = 132.
        int row = this.drawMenu(g, this.inviteLabels, 4, 4, 0, 480 - (4 * 48 + 4 + 20) >> 1);
        int playerId = this.manager.guildPanel.playerTable.getIntValue(0, this.manager.guildPanel.playerIndex - 1);
        switch (row) {
            case -2:
                this.requestHide();
                break;
            case 0:
                if (this.manager.worldPanel.activeIndex <= 0) this.manager.queuePacket(this.manager.worldPanel.buildCreateTeamRequest(), true);
                this.manager.chatPanel.resetBattleHud();
                this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamRequest(1, playerId), 34, -1);
                break;
            case 1:
                this.manager.sendPacketWithArg(CharacterMenuPanel.makeTargetRequest(playerId, 268435595), 21, -1);
                break;
            case 2:
                this.manager.messagePanel.show(272, this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1), 1, 1);
                break;
            case 3:
                this.manager.openChatInput(14);
                break;
            default:
                break;
        }
        switch (GameView.pressedKey) {
            // 196880 = 196608 + 272, the answer to row 2's dialog. It queues a trade invite and
            // hides guildPanel.
            case 196880:
                this.manager.queuePacket(this.manager.worldPanel.buildTradeInvite(playerId), true);
                this.manager.guildPanel.requestHide();
                break;
            case 327701:
                switch (this.manager.pendingCommand) {
                    case 0:
                        this.manager.guildPanel.labelText = this.manager.guildPanel.playerTable.getString(1, this.manager.guildPanel.playerIndex - 1);
                        this.manager.guildPanel.equipId = playerId;
                        this.setPendingScene(29);
                        return;
                    default:
                        this.manager.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }
}
