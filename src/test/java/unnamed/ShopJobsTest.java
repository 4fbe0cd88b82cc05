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

/** Shops and money against the stand-in server: the mall, the recharge page and its gifts. */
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

    /** Quick play, then the first server: the game quick-starts a character into the world. */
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

    /** Waits for message box id and answers it with its first (left) button. */
    private static void answer(GameHost host, GameMain game, int id) {
        host.until("message " + id, () -> game.messagePanel.visible && game.messagePanel.dialogId == id, 100);
        host.tap(20, 465);
        host.frames(3);
    }

    @Test
    public void buyInTheMallThenTooLittleGoldLeadsToTheUnpaidRechargePage() {
        GameHost host = new GameHost();
        GameMain game = world(host).manager;
        CharacterMenuPanel menu = game.guildPanel;
        host.key(4);
        host.until("the service chooser", () -> menu.sceneId == 90 && menu.visible, 20);
        host.key(23);
        host.until("the mall", () -> menu.sceneId == 74 && menu.isCurrent(), 100);
        assertEquals(3, menu.shopTable.rowCount);
        int gold = game.worldPanel.scoreA;
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 44);
        assertEquals(gold - 10, game.worldPanel.scoreA);
        assertEquals(-1, game.worldPanel.bagB.slots[0].index);
        assertEquals(1, game.worldPanel.bagB.slots[0].packed);
        host.key(22);
        host.key(22);
        host.key(5);
        answer(host, game, 43);
        answer(host, game, 40);
        host.until("the recharge page", () -> menu.sceneId == 75 && menu.isCurrent(), 100);
        assertEquals(gold - 10, game.worldPanel.scoreA);
        assertEquals("\u9886\u53d6\u5956\u52b1(\u6570\u91cf2)", game.primaryList.findCell(2).getText());
    }

    @Test
    public void claimAGiftFromTheRechargePage() {
        GameHost host = new GameHost();
        GameMain game = world(host).manager;
        CharacterMenuPanel menu = game.guildPanel;
        host.key(5);
        host.until("the main menu", () -> menu.sceneId == 77 && menu.visible, 20);
        for (int k = 0; k < 2; k++) {
            host.tap(165, 295);
        }
        host.until("the recharge page", () -> menu.sceneId == 75 && menu.isCurrent(), 100);
        host.tap(160, 54);
        host.tap(160, 54);
        host.until("the gift list", () -> menu.sceneId == 82 && menu.isCurrent(), 100);
        int gold = game.worldPanel.scoreA;
        host.key(22);
        host.key(5);
        answer(host, game, 319);
        assertEquals(gold + 50, game.worldPanel.scoreA);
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
        host.key(22);
        assertEquals("\u5df2\u9886\u53d6", game.primaryList.findCell(3).getText());
    }
}
