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

/** The character's pages against the stand-in: bag, status, equipment, items, warehouse, hotkeys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class CharacterJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** Quick play, then the first server: a new character on the map. */
    private static GameMain world(GameHost host) {
        LoginScreen login = host.loginMenu();
        host.menuEntry(login, 0);
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        return login.manager;
    }

    @Test
    public void theBagOpensWithTheStartingItems() {
        GameHost host = new GameHost();
        GameMain game = world(host);
        host.key(16);
        host.frames(2);
        assertEquals(115, game.guildPanel.sceneId);
        assertTrue(game.guildPanel.visible);
        assertEquals(24, game.worldPanel.bagB.size);
        assertEquals("\u5c0f\u7ea2\u836f", Inventory.nameOf(game.worldPanel.bagB.slots[0].index));
    }

    /** Opens the bag (digit 9), moves right to slot k of the first row and opens its item menu. */
    private static void itemMenu(GameHost host, GameMain game, int k) {
        if (!(game.guildPanel.sceneId == 115 && game.guildPanel.visible)) {
            host.key(16);
        }
        for (int n = 0; n < k; n++) {
            host.key(22);
        }
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
    }

    /** Answers the open box with OK, then waits until the condition holds and the box it brings is up. */
    private static void confirm(GameHost host, GameMain game, String what, java.util.function.BooleanSupplier then) {
        host.key(5);
        host.until(what, then, 100);
        host.frames(3);
        assertTrue(what, game.messagePanel.visible);
    }

    @Test
    public void useTheMedicineAndTheRenameCardThenTheQuickMedicine() {
        GameHost host = new GameHost();
        GameMain game = world(host);
        int health = game.worldPanel.timeA;
        itemMenu(host, game, 0);
        confirm(host, game, "the use question", () -> game.messagePanel.dialogId == 129);
        confirm(host, game, "the result", () -> game.friendPanel.useResultText != null);
        assertEquals("\u751f\u547d +40", game.friendPanel.useResultText);
        assertEquals(4, game.worldPanel.bagB.slots[0].packed);
        assertEquals(health + 40, game.worldPanel.timeA);
        host.key(5);
        host.frames(3);

        itemMenu(host, game, 1);
        confirm(host, game, "the use question", () -> game.messagePanel.dialogId == 129);
        host.key(5);
        host.frames(2);
        host.type("Rider");
        host.until("the rename question", () -> game.messagePanel.dialogId == 511, 20);
        confirm(host, game, "the new name", () -> game.messagePanel.dialogId == 513);
        assertEquals("Rider", game.mainPanel.playerPet.name);
        assertTrue(game.worldPanel.bagB.slots[1].isZeroIndex());
        host.key(5);
        host.key(4);
        host.frames(3);

        host.key(10);
        host.until("the quick medicine list", () -> game.guildPanel.sceneId == 70 && game.guildPanel.visible, 20);
        host.key(5);
        host.until("the second medicine", () -> game.worldPanel.bagB.slots[0].packed == 3, 100);
    }
}
