package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The guild and the other social pages against the stand-in: the reputation, the rankings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class GuildJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    private static GameState world(GameHost host) {
        LoginScreen login = host.loginMenu();
        host.menuEntry(login, 0);
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        return map;
    }

    /** Taps option k of the open choice dialog twice: once to select it, once to confirm it. */
    private static void choose(GameHost host, int k) {
        int x = 160 + (k % 3 - 1) * 90;
        int y = 182 + k / 3 * 34 + 17;
        host.tap(x, y);
        host.tap(x, y);
        host.frames(3);
    }

    /** The names the ranking page lists (CharacterMenuPanel.skillPage, column 1). */
    private static List<String> ranked(CharacterMenuPanel menu) throws Exception {
        Field page = CharacterMenuPanel.class.getDeclaredField("skillPage");
        page.setAccessible(true);
        RecordTable table = (RecordTable) page.get(menu);
        List<String> names = new ArrayList<>();
        for (int k = 0; k < table.rowCount; k++) {
            names.add(table.getString(1, k));
        }
        return names;
    }

    /** Job 51: 排行 → 等级 lists the stand-in's characters by level; 资产 by gold. */
    @Test
    public void theRankingsListTheCharacters() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Rival")) {
            GameHost host = new GameHost();
            GameState map = world(host);
            CharacterMenuPanel menu = map.manager.guildPanel;
            host.key(5);
            choose(host, 9);
            assertEquals(31, map.manager.friendPanel.sceneId);
            choose(host, 0);
            host.until("the level board", () -> menu.sceneId == 52 && menu.visible, 100);
            List<String> names = ranked(menu);
            assertTrue(names.contains("Rival"));
            assertTrue(names.contains(map.playerPet.name));
            host.key(4);
            host.until("the boards", () -> map.manager.friendPanel.sceneId == 31 && map.manager.friendPanel.visible, 50);
        }
    }

    /** Job 50: 社交 → 声望 asks for the reputation (16666, mask 4) and lists both wars' levels and values. */
    @Test
    public void theReputationPageListsBothWars() {
        GameHost host = new GameHost();
        GameState map = world(host);
        CharacterMenuPanel menu = map.manager.guildPanel;
        map.manager.worldPanel.extraValues = null;
        host.key(5);
        choose(host, 4);
        assertEquals(66, map.manager.friendPanel.sceneId);
        choose(host, 8);
        host.until("the reputation page", () -> menu.sceneId == 92 && menu.visible, 100);
        assertEquals(2, map.manager.worldPanel.extraValues.length);
    }
}
