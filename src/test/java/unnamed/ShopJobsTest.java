package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Shops and money against the stand-in server: the mall, the recharge page and its gifts, and the
 * shop and tavern pages as the NPC function (issue 19 puts its NPCs on the map) opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ShopJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** Waits for message box id (a notice pushed with the next poll: up to 2 idle seconds) and answers it with its first (left) button. */
    private static void answer(GameHost host, GameMain game, int id) {
        host.until("message " + id, () -> game.messagePanel.visible && game.messagePanel.dialogId == id, 400);
        host.tap(20, 465);
        host.frames(3);
    }

    @Test
    public void buyInTheMallThenTooLittleGoldLeadsToTheUnpaidRechargePage() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.visible, 20);
        host.key(23);
        host.until("the mall", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        assertEquals(4, menu.shopTable.rowCount);
        int gold = game.worldPanel.scoreA;
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 44);
        assertEquals(gold - 10, game.worldPanel.scoreA);
        assertEquals(-1, game.worldPanel.bagB.slots[6].index);
        assertEquals(1, game.worldPanel.bagB.slots[6].packed);
        host.key(22);
        host.key(22);
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 40);
        host.until("the recharge page", () -> menu.sceneId == 75 && menu.isCurrent(), 100);
        assertEquals(gold - 10, game.worldPanel.scoreA);
        assertEquals("\u9886\u53d6\u5956\u52b1(\u6570\u91cf2)", game.primaryList.findCell(2).getText());
        host.tap(160, 115);
        host.tap(160, 115);
        host.until("the payment page", () -> game.petPanel.isCurrent(), 100);
        host.frames(5);
        assertEquals(gold - 10, game.worldPanel.scoreA);
    }

    /**
     * The chooser's other pages (CMP 74, each the goods of its label): 药品 lists the medicines;
     * back at the chooser, 特惠 sells the revival pill below its price (1000 gold); 杂货 lists the
     * forge stone and the blueprint.
     */
    @Test
    public void theChoosersPagesOpenAndSell() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.visible, 20);
        host.key(22);
        host.key(22);
        host.key(23);
        host.until("the medicines", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        assertEquals(3, menu.shopTable.rowCount);
        assertEquals(-3, menu.shopTable.getShort((short) 2, 2));
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.isCurrent(), 20);
        host.key(20);
        host.key(21);
        host.key(23);
        host.until("the special offers", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        int gold = game.worldPanel.scoreA;
        host.key(22);
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 44);
        assertEquals(gold - 1000, game.worldPanel.scoreA);
        assertEquals(-3, game.worldPanel.bagB.slots[6].index);
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.isCurrent(), 20);
        host.key(19);
        host.key(23);
        host.until("the sundries", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        assertEquals(2, menu.shopTable.rowCount);
    }

    /**
     * 礼包 sells the gift pack and 宠物 the pet egg; used from the bag (digit 9, 使用物品), the pack
     * gives five red potions and the egg a wolf in the free pet slot, each used up.
     */
    @Test
    public void theGiftPackAndThePetEggGiveWhatTheyNameWhenUsed() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.visible, 20);
        host.key(20);
        host.key(22);
        host.key(22);
        host.key(23);
        host.until("the gift packs", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 44);
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.isCurrent(), 20);
        host.key(20);
        host.key(21);
        host.key(23);
        host.until("the pet eggs", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 44);
        host.key(4);
        host.key(4);
        host.until("the map", () -> game.mainPanel.isCurrent(), 50);
        Piece[] bag = game.worldPanel.bagB.slots;
        use(host, game, 6);
        assertEquals("\u7ea2\u836f\u6c34 +5", game.friendPanel.useResultText);
        assertEquals(-1, bag[9].index);
        assertEquals(5, bag[9].packed);
        use(host, game, 1);
        assertEquals("\u91ce\u72fc +1", game.friendPanel.useResultText);
        assertEquals("\u91ce\u72fc", game.worldPanel.pieces[2].name);
    }

    /** From the bag (opened with digit 9 if it is not), slot k cells on: 使用物品, the question (129) confirmed; the slot used up, the result's box. */
    private static void use(GameHost host, GameMain game, int k) {
        if (!(game.guildPanel.sceneId == 115 && game.guildPanel.visible)) {
            host.key(16);
            host.until("the bag", () -> game.guildPanel.sceneId == 115 && game.guildPanel.visible, 20);
        }
        for (int n = 0; n < k; n++) {
            host.key(22);
        }
        int slot = game.guildPanel.gridCol;
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
        host.key(5);
        answer(host, game, 129);
        host.until("used up", () -> game.worldPanel.bagB.slots[slot].isZeroIndex() && game.messagePanel.visible, 100);
        host.key(5);
        host.frames(3);
    }

    @Test
    public void claimAGiftFromTheRechargePage() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        host.key(5);
        host.until("the main menu", () -> menu.sceneId == 77 && menu.visible, 20);
        host.tap(165, 295);
        host.tap(165, 295);
        host.until("the recharge page", () -> menu.sceneId == 75 && menu.isCurrent(), 100);
        host.tap(160, 54);
        host.tap(160, 54);
        host.until("the gift list", () -> menu.sceneId == 82 && menu.isCurrent(), 100);
        int gold = game.worldPanel.scoreA;
        host.key(5);
        answer(host, game, 319);
        assertEquals(gold + 100, game.worldPanel.scoreA);
        host.key(4);
        host.until("the map", () -> game.mainPanel.isCurrent(), 50);
        host.key(5);
        host.until("the main menu", () -> menu.sceneId == 77 && menu.visible, 20);
        host.tap(165, 295);
        host.tap(165, 295);
        host.until("the recharge page", () -> menu.sceneId == 75 && menu.isCurrent(), 100);
        assertEquals("\u9886\u53d6\u5956\u52b1(\u6570\u91cf1)", game.primaryList.findCell(2).getText());
        host.tap(160, 54);
        host.tap(160, 54);
        host.until("the gift list", () -> menu.sceneId == 82 && menu.isCurrent(), 100);
        assertEquals("\u5df2\u9886\u53d6", game.primaryList.findCell(3).getText());
    }

    /**
     * What an NPC's option does (QuestLog runs onButton with the NPC's target and command); the
     * stand-in's targets are 1000 + NPC + 100 x option: its merchant is NPC 1, its innkeeper (the tavern) NPC 2.
     */
    private static void npcFunction(GameHost host, GameMain game, int target, int command) {
        game.guildPanel.onButton((short) target, (short) command);
        host.frames(1);
    }

    /** On the shop page: goods k cells on, its buy menu, and row 1 (买一个) or row 2 (买任意, whose quantity form is confirmed as it stands). */
    private static void buy(GameHost host, GameMain game, int k, int row) {
        for (int n = 0; n < k; n++) {
            host.key(22);
        }
        host.key(5);
        host.until("the buy menu", () -> game.friendPanel.sceneId == 13 && game.friendPanel.visible, 20);
        for (int n = 0; n < row; n++) {
            host.key(20);
        }
        host.key(5);
        if (row == 2) {
            host.until("the quantity form", () -> game.friendPanel.sceneId == 17 && game.friendPanel.visible, 20);
            host.key(5);
        }
    }

    private static CharacterMenuPanel shop(GameHost host, GameMain game) {
        CharacterMenuPanel menu = game.guildPanel;
        npcFunction(host, game, 1001, 2);
        host.until("the shop", () -> menu.sceneId == 35 && menu.isCurrent(), 100);
        return menu;
    }

    @Test
    public void buyFromTheShopThenTooLittleGoldForThePill() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = shop(host, game);
        int gold = game.worldPanel.scoreA;
        buy(host, game, 0, 1);
        answer(host, game, 44);
        assertEquals(gold - 10, game.worldPanel.scoreA);
        assertEquals(-1, game.worldPanel.bagB.slots[6].index);
        assertEquals(1, game.worldPanel.bagB.slots[6].packed);
        // 买任意 on the pill: the quantity form's count goes to buyItem, which finds too little gold.
        buy(host, game, 2, 2);
        answer(host, game, 40);
        assertEquals(gold - 10, game.worldPanel.scoreA);
        assertTrue(game.worldPanel.bagB.slots[7].isZeroIndex());
        assertEquals(35, menu.sceneId);
    }

    /** Empty slots of the bag the shop page shows. */
    private static long empty(GameMain game) {
        return java.util.Arrays.stream(game.worldPanel.bagB.slots).filter(Piece::isZeroIndex).count();
    }

    @Test
    public void aFullBagRefusesThePurchase() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = shop(host, game);
        // The iron sword (goods 3) takes a slot of its own: bought as the quantity form buys (buyItem), until no slot is left.
        while (empty(game) > 0) {
            long left = empty(game);
            menu.buyItem(1, 3);
            host.until("a sword bought", () -> empty(game) < left, 100);
        }
        host.frames(3);
        int gold = game.worldPanel.scoreA;
        // 买一个: refused (code 34), the buy menu's box for a refused purchase (41) tells the stand-in's text; confirmed, the menu closes.
        buy(host, game, 3, 1);
        answer(host, game, 41);
        host.until("the buy menu closed", () -> !game.friendPanel.visible, 20);
        assertEquals(34, game.pendingCommand);
        assertEquals(gold, game.worldPanel.scoreA);
        assertEquals(0, empty(game));
        assertEquals(35, menu.sceneId);
    }

    @Test
    public void sellToTheShop() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        shop(host, game);
        // 买任意 on the potion: the quantity form's count goes to buyItem, which sends the purchase.
        buy(host, game, 0, 2);
        answer(host, game, 44);
        assertEquals(-1, game.worldPanel.bagB.slots[6].index);
        int gold = game.worldPanel.scoreA;
        host.tap(246, 237);
        host.tap(246, 237);
        host.until("the sell menu", () -> game.friendPanel.sceneId == 12 && game.friendPanel.visible, 20);
        host.key(20);
        host.key(5);
        host.until("sold: the sell menu closes", () -> !game.friendPanel.visible, 100);
        assertEquals(gold + 5, game.worldPanel.scoreA);
        assertTrue(game.worldPanel.bagB.slots[6].isZeroIndex());
    }

    /**
     * Job 32, special goods: the war host's 购买物品 (NPC 9's option 3, function 2) opens the shop
     * page titled 公会战特供商品 (special-goods kind 0) with the revival pill priced in copper; 买任意
     * without copper is refused by buyItem (dialog 40); one gold changed at the tavern gives 10000
     * copper, and 买一个 buys the pill for 5000 of it, the gold as it was.
     */
    @Test
    public void buyTheWarHostsSpecialGoodsWithCopper() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        npcFunction(host, game, 1309, 2);
        host.until("the special goods", () -> menu.sceneId == 35 && menu.isCurrent(), 100);
        assertEquals(1, Inventory.decodeField(menu.shopTable.getLong(0L, 0), 2));
        assertEquals(5000, Inventory.decodeField(menu.shopTable.getLong(0L, 0), 1));
        buy(host, game, 0, 2);
        answer(host, game, 40);
        assertEquals(0, game.worldPanel.pageLimit);
        host.key(4);
        host.until("the map", () -> game.mainPanel.isCurrent(), 50);
        npcFunction(host, game, 1002, 0);
        host.until("the tavern", () -> menu.sceneId == 36 && menu.isCurrent(), 100);
        host.key(20);
        host.key(20);
        host.key(5);
        host.until("the amount form", () -> game.friendPanel.sceneId == 14 && game.friendPanel.visible, 20);
        host.key(5);
        answer(host, game, 265);
        answer(host, game, 268);
        int gold = game.worldPanel.scoreA;
        host.key(4);
        host.until("the map", () -> game.mainPanel.isCurrent(), 50);
        npcFunction(host, game, 1309, 2);
        host.until("the special goods", () -> menu.sceneId == 35 && menu.isCurrent(), 100);
        buy(host, game, 0, 1);
        answer(host, game, 44);
        assertEquals(10000 - 5000, game.worldPanel.pageLimit);
        assertEquals(gold, game.worldPanel.scoreA);
        assertEquals(-3, game.worldPanel.bagB.slots[6].index);
    }

    @Test
    public void restHealAndExchangeGoldAtTheTavern() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        npcFunction(host, game, 1002, 0);
        host.until("the tavern", () -> menu.sceneId == 36 && menu.isCurrent(), 100);
        host.key(5);
        answer(host, game, 132);
        answer(host, game, 133);
        int gold = game.worldPanel.scoreA;
        host.key(20);
        host.key(5);
        answer(host, game, 136);
        answer(host, game, 137);
        assertEquals(gold, game.worldPanel.scoreA);
        host.key(20);
        host.key(5);
        host.until("the amount form", () -> game.friendPanel.sceneId == 14 && game.friendPanel.visible, 20);
        host.key(5);
        answer(host, game, 265);
        answer(host, game, 268);
        assertEquals(gold - 1, game.worldPanel.scoreA);
        assertEquals(10000, game.worldPanel.pageLimit);
    }
}
