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
import stub.StubServer;

/** From the server list into the world and walking on it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class WorldJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    @Test
    public void chooseAServerShowsTheCharacterList() {
        GameHost host = new GameHost();
        LoginScreen login = host.register("srv1", "pw");
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        host.until("character list", () -> login.sceneId == 7, 200);
    }

    @Test
    public void createACharacterRefusesAnEmptyNameThenEntersTheWorld() {
        GameHost host = new GameHost();
        LoginScreen login = host.creationPage("maker");
        host.tap(56, 141);
        host.tap(116, 141);
        host.tap(100, 317);
        host.tap(100, 317);
        host.until("refusal", () -> login.manager.pendingCommand != 0, 200);
        host.frames(3);
        assertEquals(8, login.sceneId);
        assertTrue(login.manager.messagePanel.visible);
        host.tap(20, 465);
        host.tap(100, 281);
        host.tap(100, 281);
        host.type("Hero");
        host.tap(100, 317);
        host.tap(100, 317);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        assertEquals("Hero", map.playerPet.name);
    }

    @Test
    public void enterTheWorldShowsTheMap() {
        GameHost host = new GameHost();
        GameState map = host.world();
        assertTrue(map.tileMap.tileSet != null);
        assertTrue(Loader.instance.username.startsWith("guest"));
    }

    @Test
    public void walkWithKeysAndATapAndTheServerHearsThePosition() {
        GameHost host = new GameHost();
        GameState map = host.world();
        Pet me = map.playerPet;
        int x = me.posX;
        int y = me.posY;
        for (int k = 0; k < 4; k++) {
            host.key(19);
        }
        assertTrue(me.posY < y);
        for (int k = 0; k < 2; k++) {
            host.key(22);
        }
        assertTrue(me.posX > x);
        int keyX = me.posX;
        host.tap(60, 100);
        host.frames(20);
        assertTrue(me.posX < keyX);
        String name = me.name;
        host.until("the position at the server", () -> {
            int[] at = StubServer.position(name);
            return at != null && at[0] == me.posX && at[1] == me.posY;
        }, 600);
        assertNotEquals(x, me.posX);
    }

    /** The map's other players: Arrival enters the map after the game's character, which is told (16746) and lists him on digit 5. */
    @Test
    public void aPlayerArrivingAfterTheCharacterIsOnItsMapAndPlayerList() throws Exception {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        try (OtherPlayer other = new OtherPlayer("Arrival")) {
            host.playerMenu(game, "Arrival");
        }
    }
}
