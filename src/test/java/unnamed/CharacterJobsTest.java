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
}
