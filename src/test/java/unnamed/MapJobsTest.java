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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MapJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /**
     * Taps option k of the open choice dialog as a user does: once, which confirms it when it is
     * already selected, and again when the first tap only selected it.
     */
    private static void choose(GameHost host, int k) {
        int x = 160 + (k % 3 - 1) * 90;
        int y = 182 + k / 3 * 34 + 17;
        Scene top = Scene.current;
        int state = top.sceneId;
        host.tap(x, y);
        host.frames(3);
        if (Scene.current == top && top.sceneId == state) {
            host.tap(x, y);
            host.frames(3);
        }
    }

    /** Job 12: the main menu, its tab menus, the radial menu from the HUD and the digit shortcuts. */
    @Test
    public void menusFromTheMapOpenWhatTheyName() {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain m = map.manager;
        host.key(5);
        assertTrue(m.guildPanel.isCurrent());
        assertEquals(77, m.guildPanel.sceneId);
        choose(host, 0);
        assertTrue(m.friendPanel.isCurrent());
        assertEquals(39, m.friendPanel.sceneId);
        choose(host, 2);
        assertEquals(115, m.guildPanel.sceneId);
        assertTrue(m.guildPanel.isCurrent());
        host.key(4);
        host.frames(2);
        assertTrue(map.isCurrent());
        host.key(5);
        choose(host, 3);
        assertEquals(324, m.messagePanel.dialogId);
        assertTrue(m.messagePanel.visible);
        host.key(4);
        host.frames(2);
        choose(host, 11);
        assertEquals(63, m.friendPanel.sceneId);
        assertTrue(m.friendPanel.isCurrent());
        host.key(4);
        host.key(4);
        host.frames(2);
        assertTrue(map.isCurrent());
        host.tap(160, 460);
        host.frames(3);
        assertEquals(106, m.guildPanel.sceneId);
        assertTrue(m.guildPanel.isCurrent());
        host.tap(163, 131);
        host.frames(2);
        assertEquals(59, m.shopPanel.sceneId);
        assertTrue(m.shopPanel.isCurrent());
        host.key(4);
        host.frames(2);
        host.key(16);
        host.frames(2);
        assertEquals(115, m.guildPanel.sceneId);
        assertTrue(m.guildPanel.isCurrent());
        host.key(4);
        host.frames(2);
        assertTrue(map.isCurrent());
    }

    /** Walks up past the NPCs, then right to the door, and confirms it. */
    private static void throughTheDoor(GameHost host, GameState map) {
        for (int k = 0; k < 12; k++) {
            host.key(19);
        }
        rightToTheDoor(host, map.manager);
        host.key(5);
    }

    /** Walks right until the door's dialog (140) asks. */
    private static void rightToTheDoor(GameHost host, GameMain m) {
        for (int k = 0; k < 6 && !(m.messagePanel.visible && m.messagePanel.dialogId == 140); k++) {
            host.key(22);
        }
        assertEquals(140, m.messagePanel.dialogId);
    }

    /** Job 11: a door to the second map, its door back reached (and left), the hearthstone home, the world map (too few points, then a transfer). */
    @Test
    public void travelByDoorHearthstoneAndWorldMap() {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain m = map.manager;
        throughTheDoor(host, map);
        host.until("the second map", () -> map.playerPet.mapId == 2 && map.sceneId == 1 && map.isCurrent(), 300);
        assertEquals("Map 2", map.mapLabel);
        rightToTheDoor(host, m);                               // Map 2's door from the left: no monster on the way
        host.key(4);
        host.frames(2);
        host.key(5);
        choose(host, 0);
        choose(host, 6);
        assertEquals(566, m.messagePanel.dialogId);
        host.key(5);
        host.until("home", () -> map.playerPet.mapId == 1 && map.sceneId == 1 && map.isCurrent(), 300);
        host.key(5);
        choose(host, 8);
        assertEquals(3, map.sceneId);
        host.key(22);
        host.key(5);
        assertEquals(336, m.messagePanel.dialogId);
        host.key(5);
        host.key(21);
        host.key(5);
        assertEquals(375, m.messagePanel.dialogId);
        host.key(5);
        host.until("the transfer", () -> map.sceneId == 1 && map.isCurrent(), 300);
        assertEquals(1, map.playerPet.mapId);
    }

    /** Job 13: `*` asks to get off or on (the game starts riding), OK switches; 系统 → 坐骑 asks the other way, OK switches back. */
    @Test
    public void mountAndDismount() {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain m = map.manager;
        boolean riding = GameSync.mounted;
        host.key(17);
        assertEquals(riding ? 359 : 358, m.messagePanel.dialogId);
        host.key(5);
        host.until("the answer", () -> m.messagePanel.visible && m.messagePanel.dialogId == (riding ? 363 : 362), 100);
        assertEquals(!riding, GameSync.mounted);
        host.key(5);
        host.frames(2);
        host.key(5);
        choose(host, 11);
        choose(host, 8);
        assertEquals(riding ? 358 : 359, m.messagePanel.dialogId);
        host.key(5);
        host.until("the second answer", () -> m.messagePanel.visible && m.messagePanel.dialogId == (riding ? 362 : 363), 100);
        assertEquals(riding, GameSync.mounted);
    }

    /** Job 30: 人物 → 副本 lists the dungeons; the open one takes the character to its map, a second entry the same day is refused (dialog 7). */
    @Test
    public void enterADungeon() {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain m = map.manager;
        host.key(5);
        choose(host, 0);
        choose(host, 4);
        host.until("the dungeon list", () -> m.guildPanel.sceneId == 108 && m.guildPanel.isCurrent(), 100);
        host.key(5);
        host.until("the dungeon", () -> map.playerPet.mapId == 3 && map.sceneId == 1 && map.isCurrent(), 300);
        host.key(5);
        choose(host, 0);
        choose(host, 4);
        host.until("the dungeon list again", () -> m.guildPanel.sceneId == 108 && m.guildPanel.isCurrent(), 100);
        host.key(5);
        host.until("the refusal", () -> m.messagePanel.visible && m.messagePanel.dialogId == 7, 100);
        host.key(4);
        host.until("back on the dungeon's map", () -> map.sceneId == 1 && map.isCurrent(), 50);
        assertEquals(3, map.playerPet.mapId);
    }
}
