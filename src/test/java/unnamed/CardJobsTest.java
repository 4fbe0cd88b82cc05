package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

/** Dou Di Zhu (job 54) against the stand-in, which plays the two other seats itself. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class CardJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** A new account, the card hall (the second server): the stand-in seats its character at a table. */
    private static TableScreen table(GameHost host, String user) {
        LoginScreen login = host.register(user, "pw");
        host.until("server list", () -> login.sceneId == 6, 200);
        host.key(20);
        host.key(23);
        TableScreen table = login.manager.inventoryPanel;
        host.until("the table", () -> table.sceneId == 5 && table.isVisible(), 300);
        return table;
    }

    /** The deal comes with a table poll; three points make us the landlord, and the landlord leads. */
    private static void bidThree(GameHost host, TableScreen table) {
        LandlordScreen board = table.board;
        host.until("our bid", () -> board.sceneId == 12545 && table.isActiveTurn(), 900);
        host.key(22);
        host.key(22);
        host.key(22);
        host.key(23);
        host.until("the landlord", () -> board.sceneId == 13057, 100);
        assertEquals(table.mySeat.index, table.selectedIndex);
        assertEquals(3, table.cursor);
        host.until("our lead", () -> board.sceneId == 16384 && table.isActiveTurn(), 900);
        assertEquals(20, table.mySeat.length);
    }

    private static int cards(TableScreen table) {
        return TableScreen.expandCounts(table.mySeat.pixels).length;
    }

    @Test
    public void bidPlayByTheRulesToTheScoreboardThenTheRooms() {
        GameHost host = new GameHost();
        TableScreen table = table(host, "cards1");
        LandlordScreen board = table.board;
        assertEquals("cards1", table.mySeat.label);
        bidThree(host, table);
        // Not a pattern (the smallest and the largest card together): refused, the turn stays ours.
        host.key(19);
        host.key(21);
        host.key(19);
        host.key(23);
        host.until("the refusal", () -> table.manager.pendingCommand == 16, 100);
        host.frames(2);
        assertTrue(table.isActiveTurn());
        assertEquals(20, cards(table));
        host.key(4);
        assertEquals(0, TableScreen.expandCounts(table.tileCounts).length);
        // Lead the smallest card, pass on the others' plays, until one side has played out.
        for (int step = 0; board.sceneId != 0x6000; step++) {
            assertTrue("the hand ends", step < 4000);
            if (board.sceneId == 16384 && table.isActiveTurn()) {
                boolean lead = true;
                for (FrameData seat : table.seats) {
                    lead &= seat.palette.length == 0;
                }
                int before = cards(table);
                if (lead) {
                    host.key(19);
                    host.key(23);
                } else {
                    host.key(23);
                    host.frames(2);
                    host.key(5);
                }
                host.frames(10);
                if (lead && !table.isActiveTurn()) {
                    assertEquals(before - 1, cards(table));
                }
            } else {
                host.frames(1);
            }
        }
        host.until("the result", () -> table.manager.messagePanel.dialogId == 194, 100);
        int won = table.mySeat.offsetX;
        assertNotEquals(0, won);
        assertEquals(table.mySeat.position > 0, won > 0);
        // Its second answer goes back to the rooms; the status page shows the gold the character kept.
        host.key(4);
        host.until("the rooms", () -> table.sceneId == 2 && table.isCurrent(), 100);
        host.key(23);
        host.until("the status", () -> table.sceneId == 6, 100);
        assertEquals(1000 + won, table.mySeat.delay);
        host.key(4);
        host.until("the rooms", () -> table.sceneId == 2, 20);
        // The third room asks more gold than the character has: refused, the rooms stay.
        host.key(20);
        host.key(20);
        host.key(5);
        host.until("the refusal", () -> table.manager.pendingCommand == 17, 100);
        host.frames(2);
        assertEquals(2, table.sceneId);
        // The first room: the waiting screen with one player, then the stand-in's players sit.
        host.key(19);
        host.key(19);
        host.key(5);
        host.until("the waiting table", () -> table.sceneId == 3, 100);
        assertEquals(1, waiting(table));
        // 离开 goes back to the rooms (even when the table has just filled); the join again.
        host.key(4);
        host.until("the rooms", () -> table.sceneId == 2 && table.isCurrent(), 100);
        host.key(5);
        host.until("the seats", () -> table.sceneId == 5 && board.sceneId == 4096, 300);
    }

    /** The table's waiting count (drawWaitingScreen shows it). */
    private static int waiting(TableScreen table) {
        try {
            java.lang.reflect.Field f = TableScreen.class.getDeclaredField("waitingCount");
            f.setAccessible(true);
            return f.getByte(table);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Our play (the smallest card when we lead, else a pass); then it is the stand-in's players' turn. */
    private static void playOrPass(GameHost host, TableScreen table) {
        host.until("our turn", () -> table.board.sceneId == 16384 && table.isActiveTurn(), 300);
        boolean lead = true;
        for (FrameData seat : table.seats) {
            lead &= seat.palette.length == 0;
        }
        if (lead) {
            host.key(19);
            host.key(23);
        } else {
            host.key(23);
            host.frames(2);
            host.key(5);
        }
        host.until("their turn", () -> !table.isActiveTurn(), 50);
    }

    /** The in-game menu (its key is read once a play's animation is over). */
    private static void menu(GameHost host, LandlordScreen board) {
        for (int k = 0; k < 30 && board.sceneId != 22; k++) {
            host.key(5);
        }
        assertEquals(22, board.sceneId);
    }

    @Test
    public void theMenuShowsThePlayedCardsAndAForcedQuitAsksThenCosts() {
        GameHost host = new GameHost();
        TableScreen table = table(host, "cards2");
        LandlordScreen board = table.board;
        bidThree(host, table);
        playOrPass(host, table);
        // While the others play: the menu, the played cards (ours among them), back.
        menu(host, board);
        host.key(5);
        host.until("the played cards", () -> board.sceneId == 25, 100);
        assertEquals(1, table.decodedBytes.length);
        host.key(4);
        playOrPass(host, table);
        // Force quit: asked (475), the stand-in names the cost (476, code 49), confirmed: the rooms.
        menu(host, board);
        host.key(20);
        host.key(20);
        host.key(20);
        host.key(5);
        MenuScreen dialog = table.manager.messagePanel;
        host.until("the question", () -> dialog.dialogId == 475 && dialog.visible, 20);
        host.key(5);
        host.until("the cost", () -> dialog.dialogId == 476 && dialog.visible, 100);
        assertEquals(49, table.manager.pendingCommand);
        host.key(5);
        host.until("the rooms", () -> table.sceneId == 2 && table.isCurrent(), 100);
        host.key(23);
        host.until("the status", () -> table.sceneId == 6, 100);
        assertEquals(1000 - 3 * 10, table.mySeat.delay);
        // 退出 leaves the rooms for the map.
        host.key(4);
        host.until("the rooms", () -> table.sceneId == 2, 20);
        host.key(4);
        GameState map = table.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
    }
}
