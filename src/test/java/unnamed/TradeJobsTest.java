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
import stub.StubServer;

/** The auction, stalls and trade (jobs 37 to 41) against the stand-in, the other player played by OtherPlayer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class TradeJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** The other player puts up bag slot 3 (its iron sword): starting price 50, buyout 200, in gold, 12 hours. */
    private static void putUpSword(OtherPlayer seller) throws IOException {
        seller.send(GameSync.buildAuctionListRequest(3, 1, 200, 50, 0, 12, false));
    }

    /** 社交 → 拍卖: the auction list. */
    private static CharacterMenuPanel auction(GameHost host, GameState map) {
        host.key(5);
        host.choose(4);
        host.choose(2);
        CharacterMenuPanel menu = map.manager.guildPanel;
        host.until("the auction list", () -> menu.sceneId == 37 && menu.visible, 100);
        host.frames(5);
        return menu;
    }

    /** Chooses the list's row of that seller's lot. */
    private static void select(CharacterMenuPanel menu, String seller) {
        for (int k = 0; k < menu.auctionTable.rowCount; k++) {
            if (menu.auctionTable.getString(6, k).equals(seller)) {
                menu.auctionIndex = k;
            }
        }
        assertEquals(seller, menu.auctionTable.getString(6, menu.auctionIndex));
    }

    /** Opens the auction menu (GMS 16) and taps its entry k twice: once to select it, once to confirm it. */
    private static void auctionMenu(GameHost host, int k) {
        host.key(5);
        host.frames(2);
        host.tap(50, 32 + 48 * k);
        host.tap(50, 32 + 48 * k);
        host.frames(3);
    }

    /** Job 37: the list, a bid at the lowest price the form offers, then the buyout: the gold, the bag and the seller's mail. */
    @Test
    public void aBidAndABuyoutMoveTheGoldAndTheItem() throws Exception {
        try (OtherPlayer seller = new OtherPlayer("Seller25")) {
            putUpSword(seller);
            GameHost host = new GameHost();
            GameState map = host.world();
            String name = map.manager.mainPanel.playerPet.name;
            CharacterMenuPanel menu = auction(host, map);
            select(menu, "Seller25");
            auctionMenu(host, 3);
            host.key(5);
            host.frames(3);
            host.key(5);
            host.until("the bid", () -> StubServer.gold(name) == 1000 - 51, 100);
            host.until("dialog 114", () -> map.manager.messagePanel.dialogId == 114, 50);
            host.key(5);
            host.until("the list", () -> menu.sceneId == 37 && menu.visible, 50);
            host.frames(5);
            select(menu, "Seller25");
            auctionMenu(host, 4);
            assertEquals(105, map.manager.messagePanel.dialogId);
            host.key(5);
            host.until("dialog 108", () -> map.manager.messagePanel.dialogId == 108, 100);
            assertEquals(1000 - 200, StubServer.gold(name));
            assertEquals(1000 - 200, map.manager.worldPanel.scoreA);
            int swords = 0;
            for (Piece p : map.manager.worldPanel.bagB.slots) {
                swords += p.index == 0x28 ? 1 : 0;
            }
            assertEquals(2, swords);
            assertEquals(1000 - 5, StubServer.gold("Seller25"));
        }
    }

    /** Job 37, a lot put up in copper: its buyout (dialog 105) takes the buyer's copper, not its gold, and pays the seller in copper. */
    @Test
    public void aLotInCopperIsBoughtWithCopper() throws Exception {
        try (OtherPlayer seller = new OtherPlayer("Seller37")) {
            seller.send(GameSync.buildAuctionListRequest(3, 1, 200, 50, 1, 12, false));
            GameHost host = new GameHost();
            GameState map = host.world();
            String name = map.manager.mainPanel.playerPet.name;
            map.manager.queuePacket(GameSync.buildGoldExchangeRequest(0, 1), true);
            host.until("copper", () -> map.manager.worldPanel.pageLimit == 10000, 100);
            CharacterMenuPanel menu = auction(host, map);
            select(menu, "Seller37");
            auctionMenu(host, 4);
            assertEquals(105, map.manager.messagePanel.dialogId);
            host.key(5);
            host.until("dialog 108", () -> map.manager.messagePanel.dialogId == 108, 100);
            assertEquals(10000 - 200, map.manager.worldPanel.pageLimit);
            assertEquals(1000 - 1, StubServer.gold(name));
            seller.send(GameSync.buildGoldExchangeRequest(0, 1));
            java.io.DataInputStream money = seller.heard(16773).openStream();
            money.skipBytes(4);
            assertEquals(10000 + 200, money.readInt());
        }
    }

    /**
     * Job 38: 拍卖物品 puts up the bag's medicines with no starting price (dialog 377 warns, the fee
     * is asked with dialog 577), 寄卖列表 shows the lot, 物品下架 takes it back into the bag.
     */
    @Test
    public void aLotPutUpShowsUnderMyLotsAndComesBack() {
        GameHost host = new GameHost();
        GameState map = host.world();
        String name = map.manager.mainPanel.playerPet.name;
        CharacterMenuPanel menu = auction(host, map);
        auctionMenu(host, 2);
        host.until("the bag", () -> menu.sceneId == 46 && menu.visible, 50);
        host.key(5);
        host.until("the form", () -> menu.sceneId == 45 && menu.visible, 50);
        map.manager.primaryList.findCell(9).writeValue(244, 0);
        map.manager.primaryList.findCell(6).writeValue(244, 30);
        map.manager.primaryList.findCell(12).writeValue(244, 5);
        host.tap(20, 468);
        host.until("dialog 377", () -> map.manager.messagePanel.dialogId == 377, 50);
        host.key(5);
        host.until("the fee, dialog 577", () -> map.manager.messagePanel.dialogId == 577, 100);
        host.key(5);
        host.until("dialog 103", () -> map.manager.messagePanel.dialogId == 103, 100);
        assertEquals(1000 - 1, StubServer.gold(name));
        assertTrue(map.manager.worldPanel.bagB.slots[0].isZeroIndex());
        host.key(5);
        host.frames(3);
        auctionMenu(host, 6);
        host.until("my lots", () -> menu.sceneId == 37 && menu.visible && menu.auctionTable.rowCount == 1, 100);
        assertEquals(name, menu.auctionTable.getString(6, 0));
        assertEquals(0, menu.auctionTable.getIntValue(1, 0));
        assertEquals(30, menu.auctionTable.getIntValue(3, 0));
        auctionMenu(host, 7);
        assertEquals(115, map.manager.messagePanel.dialogId);
        host.key(5);
        host.until("dialog 118", () -> map.manager.messagePanel.dialogId == 118, 100);
        assertEquals(5, map.manager.worldPanel.bagB.slots[0].packed);
    }

    /**
     * Job 39: 社交 → 摆摊 lists the bag; opening the stall with nothing on sale is refused; the
     * medicine put on sale (上架), then taken off (下架); two put on sale for 25 gold each; the stall
     * opens (the marker), 查看摊位 shows the goods on sale; the other player buys one: the owner's
     * bag, listing and gold change; the stall menu (CMP 87) closes it.
     */
    @Test
    public void theStallOpensWithAnItemOnSaleAndCloses() throws Exception {
        try (OtherPlayer buyer = new OtherPlayer("Buyer39")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            GameMain game = map.manager;
            CharacterMenuPanel menu = game.guildPanel;
            host.key(5);
            host.choose(4);
            host.choose(3);
            host.until("the stall page", () -> menu.sceneId == 86 && menu.visible, 100);
            host.key(5);
            host.frames(10);
            assertTrue((map.playerPet.flags & 2) == 0);
            host.key(23);
            host.until("the sale form", () -> game.friendPanel.sceneId == 65 && game.friendPanel.visible, 50);
            host.tap(20, 468);
            host.until("on sale", () -> game.worldPanel.bagB.codec.getByte((byte) 1, 0) == 1, 100);
            host.until("the stall page", () -> menu.sceneId == 86 && menu.visible && !game.friendPanel.visible, 50);
            host.frames(3);
            host.key(23);
            host.until("taken off", () -> game.worldPanel.bagB.codec.getByte((byte) 1, 0) == 0, 100);
            host.frames(5);
            host.key(23);
            host.until("the sale form", () -> game.friendPanel.sceneId == 65 && game.friendPanel.visible, 50);
            game.primaryList.findCell(1).writeValue(305, 1);
            game.primaryList.findCell(3).writeValue(244, 25);
            game.primaryList.findCell(6).writeValue(244, 2);
            host.tap(20, 468);
            host.until("on sale", () -> game.worldPanel.bagB.codec.getByte((byte) 1, 0) == 2, 100);
            assertEquals(25, Inventory.decodeField(game.worldPanel.bagB.codec.getLong(0L, 0), 0));
            host.until("the stall page", () -> menu.sceneId == 86 && menu.visible && !game.friendPanel.visible, 50);
            host.frames(3);
            host.key(5);
            host.until("the stall marker", () -> (map.playerPet.flags & 2) != 0 && map.isCurrent() && !menu.visible, 100);
            host.key(5);
            host.until("the stall menu", () -> menu.sceneId == 87 && menu.visible, 50);
            host.key(5);
            host.until("the goods on sale", () -> menu.sceneId == 86 && menu.visible, 100);
            buyer.send(GameSync.buildViewStallRequest(Loader.instance.charId));
            buyer.send(GameSync.buildBuyBackRequest(0, 0));
            assertEquals(1000 - 25, StubServer.gold("Buyer39"));
            host.until("sold", () -> game.worldPanel.scoreA == 1000 + 25, 200);
            assertEquals(4, game.worldPanel.bagB.slots[0].packed);
            assertEquals(1, game.worldPanel.bagB.codec.getByte((byte) 1, 0));
            host.key(4);
            host.until("the map", () -> map.isCurrent() && !menu.visible, 50);
            host.key(5);
            host.until("the stall menu", () -> menu.sceneId == 87 && menu.visible, 50);
            host.key(20);
            host.key(5);
            host.until("closed", () -> (map.playerPet.flags & 2) == 0, 100);
        }
    }

    /**
     * Job 37: a bid below the one another player has made since the list came is refused (dialog
     * 113 with the stand-in's text); 搜索物品 with the category 道具 lists only items.
     */
    @Test
    public void aLowBidIsRefusedAndTheSearchNarrowsTheList() throws Exception {
        try (OtherPlayer seller = new OtherPlayer("Seller25b"); OtherPlayer bidder = new OtherPlayer("Bidder25")) {
            putUpSword(seller);
            GameHost host = new GameHost();
            GameState map = host.world();
            String name = map.manager.mainPanel.playerPet.name;
            CharacterMenuPanel menu = auction(host, map);
            select(menu, "Seller25b");
            bidder.send(GameSync.buildAuctionRequest(menu.auctionTable.getIntValue(0, menu.auctionIndex), 60));
            auctionMenu(host, 3);
            host.key(5);
            host.frames(3);
            host.key(5);
            host.until("dialog 113", () -> map.manager.messagePanel.dialogId == 113, 100);
            host.frames(3);
            assertEquals(113, map.manager.messagePanel.dialogId);
            assertEquals(1000, StubServer.gold(name));
            assertEquals(1000 - 5 - 0, StubServer.gold("Seller25b"));
            assertEquals(1000 - 60, StubServer.gold("Bidder25"));
            host.key(5);
            host.until("the list", () -> menu.sceneId == 37 && menu.visible, 50);
            host.frames(5);
            auctionMenu(host, 0);
            host.choose(8);
            host.tap(20, 468);
            host.until("only items", () -> menu.sceneId == 37 && menu.visible && menu.auctionTable.rowCount > 0
                    && java.util.Arrays.stream(menu.auctionItems.slots).allMatch(Piece::isNegativeIndex), 100);
            host.frames(5);
            auctionMenu(host, 0);                           // 武器, 剑, 优秀, any level: the swords (铁剑(优秀))
            filter(host, menu, 0);
            filter(host, menu, 0);
            filter(host, menu, 1);
            filter(host, menu, 5);
            host.tap(20, 468);
            host.until("the swords", () -> menu.sceneId == 37 && menu.visible && menu.auctionTable.rowCount == 2
                    && java.util.Arrays.stream(menu.auctionItems.slots).allMatch(p -> p.index == 0x28 && p.getKind() == 1), 100);
        }
    }

    /** Picks option k of the search filter's stage: a tap selects it, a second confirms it (one, when it was the selected one). */
    private static void filter(GameHost host, CharacterMenuPanel menu, int k) {
        int stage = menu.scrollY;
        for (int n = 0; n < 2 && menu.scrollY == stage; n++) {
            host.tap(160 + (k % 3 - 1) * 90, 199 + k / 3 * 34);
        }
        host.frames(3);
    }

    /**
     * Job 40: the other player's open stall (listed as 店, in no team), seen from its player menu (查看店铺),
     * has two medicines for 20 gold each; the page shows one at 20, and buying takes one for 20: the goods and the gold move, the page's count goes down.
     */
    @Test
    public void aVisitorBuysFromTheOtherPlayersStall() throws Exception {
        try (OtherPlayer owner = new OtherPlayer("Stall25")) {
            GameHost host = new GameHost();
            GameMain game = visitStall(host, owner, false, 2, 20).manager;
            String name = game.mainPanel.playerPet.name;
            int row = 0;
            while (!owner.name.equals(game.guildPanel.playerTable.getString(1, row))) {
                row++;
            }
            assertEquals(-1, game.guildPanel.playerTable.getByte((byte) 5, row));      // the list's tag: no team, a stall (店)
            assertEquals(2, game.guildPanel.playerTable.getByte((byte) 6, row) & 2);
            assertEquals(1, game.guildPanel.shopTable.rowCount);
            assertEquals(2, game.guildPanel.shopTable.getByte((byte) 3, 0));
            assertEquals(20, Inventory.decodeField(game.guildPanel.shopTable.getLong(0L, 0), 0));
            host.key(5);
            host.until("the goods' page", () -> game.friendPanel.sceneId == 67 && game.friendPanel.visible, 50);
            host.key(20);
            host.key(23);
            host.until("dialog 44", () -> game.messagePanel.dialogId == 44, 100);
            assertEquals(1000 - 20, StubServer.gold(name));
            assertEquals(1000 + 20, StubServer.gold("Stall25"));
            assertEquals(1000 - 20, game.worldPanel.scoreA);
            assertEquals(game.worldPanel.bagB.slots[0].index, game.worldPanel.bagB.slots[6].index);
            assertEquals(1, game.worldPanel.bagB.slots[6].packed);
            assertEquals(1, game.guildPanel.shopTable.getByte((byte) 3, 0));
        }
    }

    /**
     * Job 40, pets: the other player's pet stall (卖宠, its first wolf for 300 gold), seen from its
     * player menu (查看店铺, CMP 94); 购买 on a slot not for sale does nothing; on the wolf it asks
     * (dialog 447) and buys (dialog 44): the wolf and the
     * gold move, the stall page shows it gone, the buyer's pet list holds it in its free slot.
     */
    @Test
    public void aVisitorBuysAPetFromTheOtherPlayersPetStall() throws Exception {
        try (OtherPlayer owner = new OtherPlayer("PetStall40")) {
            GameHost host = new GameHost();
            GameState map = visitStall(host, owner, true, 1, 300);
            GameMain game = map.manager;
            String name = game.mainPanel.playerPet.name;
            assertEquals(300, game.worldPanel.goldPrices[0]);
            game.guildPanel.petIndex = 1;
            host.key(5);
            host.frames(3);
            assertTrue(!game.messagePanel.visible);
            game.guildPanel.petIndex = 0;
            host.key(5);
            host.until("dialog 447", () -> game.messagePanel.dialogId == 447 && game.messagePanel.visible, 20);
            host.key(5);
            host.until("dialog 44", () -> game.messagePanel.dialogId == 44, 100);
            assertEquals(1000 - 300, StubServer.gold(name));
            assertEquals(1000 + 300, StubServer.gold("PetStall40"));
            assertEquals(1000 - 300, game.worldPanel.scoreA);
            assertEquals(-1, game.worldPanel.pieces[0].id);
            java.io.DataInputStream left = owner.send(GameSync.buildPetListRequest()).openStream();
            left.skipBytes(2);
            assertEquals(1, left.readByte());
            host.key(5);
            host.key(4);
            host.until("the map", () -> map.isCurrent() && !game.guildPanel.visible, 50);
            host.key(5);
            host.frames(2);
            host.tap(160, 199);
            host.tap(160, 199);
            host.until("the pet list", () -> game.guildPanel.sceneId == 26 && game.guildPanel.visible, 100);
            assertEquals("\u91ce\u72fc", game.worldPanel.pieces[2].name);
        }
    }

    /**
     * Job 40, pets, the owner's side: the game's second wolf on sale for 300 gold in its open stall,
     * bought by the other player: the owner's pets (the wolf gone) and gold change at once.
     */
    @Test
    public void aPetSoldFromTheStallLeavesTheOwnersPetsAndPaysHim() throws Exception {
        try (OtherPlayer buyer = new OtherPlayer("PetBuyer40")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            GameMain game = map.manager;
            game.queuePacket(GameSync.buildListItemRequest(true, 1, 1, (byte) 0, 300), true);
            game.queuePacket(GameSync.buildStallRequest((byte) 1, false), true);
            host.until("the stall open", () -> (map.playerPet.flags & 2) != 0, 100);
            buyer.send(GameSync.buildViewStallRequest(Loader.instance.charId));
            buyer.send(GameSync.buildStallBuyRequest(0, 1));
            host.until("paid", () -> game.worldPanel.scoreA == 1000 + 300, 200);
            assertEquals("\u91ce\u72fc", game.worldPanel.pieces[0].name);
            assertTrue(game.worldPanel.pieces[1] == null || game.worldPanel.pieces[1].id <= 0);
        }
    }

    /**
     * The owner puts count of its first item (or its first pet) on sale at that price each, in gold, and
     * opens its stall; the game's player menu, 查看店铺 on the owner: the stall's page (CMP 88 for items, 94 for pets).
     */
    private static GameState visitStall(GameHost host, OtherPlayer owner, boolean pets, int count, int price) throws IOException {
        owner.send(GameSync.buildListItemRequest(pets, 0, count, (byte) 0, count * price));
        owner.send(GameSync.buildStallRequest((byte) 1, false));
        GameState map = host.world();
        GameMain game = map.manager;
        host.playerMenu(game, owner.name);
        host.confirmRow(3);
        int page = pets ? 94 : 88;
        host.until("the stall's page", () -> game.guildPanel.sceneId == page && game.guildPanel.visible, 100);
        return map;
    }

    /** The other player's trade request of that state (GameSync.buildStateRequest: 1 accept, 4 cancel, 6 confirm) for the trade of those two ids. */
    private static PacketRecord tradeState(OtherPlayer other, int state, int asker, int asked) throws IOException {
        PacketBuffer request = new PacketBuffer(16812);
        request.writeByte(state);
        request.writeInt(asker);
        request.writeInt(asked);
        return other.send(request);
    }

    /** In the offer page (CMP 53), taps 开始交易 twice: the marks and the gold go as the offer (16813). */
    private static void offer(GameHost host) {
        host.tap(160, 246);
        host.tap(160, 246);
    }

    /**
     * Job 41: 交易 from the player menu asks the other player, who accepts; the iron sword is
     * marked and offered, the other player offers 100 gold; both confirm (dialog 281), the sword
     * and the gold change hands.
     */
    @Test
    public void aTradeAskedAndConfirmedByBothSwapsTheGoods() throws Exception {
        try (OtherPlayer trader = new OtherPlayer("Trader25")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            String name = map.manager.mainPanel.playerPet.name;
            GameMain game = map.manager;
            CharacterMenuPanel menu = game.guildPanel;
            host.playerMenu(game, "Trader25");
            host.confirmRow(3);
            assertEquals(272, game.messagePanel.dialogId);
            host.key(5);
            host.frames(10);
            java.io.DataInputStream asked = trader.heard(16810).openStream();
            int asker = asked.readInt(), me = asked.readInt();
            assertEquals(trader.charId, me);
            assertEquals(0, tradeState(trader, 1, asker, me).code);
            host.until("the offer page", () -> menu.sceneId == 53 && menu.visible, 200);
            menu.gridCol = 3;
            host.key(5);
            host.until("the count", () -> game.friendPanel.sceneId == 33 && game.friendPanel.visible, 50);
            host.key(5);
            host.frames(3);
            offer(host);
            host.until("the trade page", () -> menu.sceneId == 54 && menu.visible, 100);
            PacketBuffer gold = new PacketBuffer(16813);
            gold.writeInt(asker);
            gold.writeInt(me);
            gold.writeByte(0);
            gold.writeInt(100);
            gold.writeInt(0);
            trader.send(gold);
            host.until("the other's offer", () -> game.worldPanel.stateB == 2 && game.worldPanel.pageC == 100, 200);
            assertEquals(0x28, game.worldPanel.slotPrimary.slots[0].index);
            host.key(5);
            host.until("confirmed", () -> game.worldPanel.stateA == 6, 100);
            assertEquals(0, tradeState(trader, 6, asker, me).code);
            host.until("dialog 281", () -> game.messagePanel.dialogId == 281, 200);
            assertEquals(1000 + 100, StubServer.gold(name));
            assertEquals(1000 - 100, StubServer.gold("Trader25"));
            assertEquals(1000 + 100, game.worldPanel.scoreA);
            assertTrue(game.worldPanel.bagB.slots[3].isZeroIndex());
        }
    }

    /**
     * Job 41, asked: the other player's request shows dialog 273, accepting opens the offer page;
     * an offer of more gold than the character has is refused; 退出 (dialog 278) ends the trade for
     * both: nothing moved, and the other player's confirm finds no trade.
     */
    @Test
    public void anAskedTradeRefusesTooMuchGoldAndACancelEndsItForBoth() throws Exception {
        try (OtherPlayer trader = new OtherPlayer("Trader25b")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            String name = map.manager.mainPanel.playerPet.name;
            GameMain game = map.manager;
            CharacterMenuPanel menu = game.guildPanel;
            host.until("Trader25b on the map", () -> java.util.Arrays.stream(game.mainPanel.units)
                    .anyMatch(u -> u.state == 1 && "Trader25b".equals(((Pet) u).name)), 200);
            int me = Loader.instance.charId;
            PacketBuffer ask = new PacketBuffer(16810);
            ask.writeInt(me);
            trader.send(ask);
            host.until("dialog 273", () -> game.messagePanel.dialogId == 273, 200);
            host.key(5);
            host.until("the offer page", () -> menu.sceneId == 53 && menu.visible, 200);
            game.worldPanel.pageA = 5000;
            offer(host);
            host.until("refused", () -> game.messagePanel.dialogId == -1 && game.messagePanel.visible, 100);
            assertEquals("\u91d1\u94b1\u4e0d\u8db3", game.messagePanel.replyText);
            host.key(5);
            host.until("the offer page", () -> menu.isCurrent(), 50);
            host.key(4);
            assertEquals(278, game.messagePanel.dialogId);
            host.key(5);
            host.until("closed", () -> !menu.visible, 100);
            trader.send(new PacketBuffer(16848));
            assertTrue(trader.pushed.stream().anyMatch(r -> r.chunkType == 16811));
            try {
                tradeState(trader, 6, trader.charId, me);
                throw new AssertionError("a confirm after the cancel");
            } catch (IOException refused) {
                assertTrue(refused.getMessage().startsWith("16812 refused"));
            }
            assertEquals(1000, StubServer.gold(name));
            assertEquals(1000, StubServer.gold("Trader25b"));
        }
    }
}
