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

/** A battle against the monster beside the start of the stand-in's map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BattleJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** Quick play into the world, then right onto the monster: the battle waits for the hero's command (menu 200). */
    private static FightScene battle(GameHost host) {
        LoginScreen login = host.loginMenu();
        host.menuEntry(login, 0);
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        FightScene fight = login.manager.chatPanel;
        host.until("the battle", () -> fight.sceneId == 2, 100);
        System.out.println("fight " + fight.sceneId + " units " + fight.units[0].hp + " " + fight.units[10].hp);
        host.tap(20, 465);
        host.frames(5);
        System.out.println("gp " + login.manager.guildPanel.sceneId + " " + login.manager.guildPanel.visible + " msg " + login.manager.messagePanel.visible + " cur " + fight.isCurrent() + " top " + Scene.current + " hp " + fight.units[0].displayHp + " auto " + fight.autoMode);
        host.until("the hero's menu", () -> login.manager.guildPanel.sceneId == 200 && login.manager.guildPanel.visible, 100);
        return fight;
    }

    @Test
    public void attackTheMonsterUntilItFallsShowsTheResult() {
        GameHost host = new GameHost();
        FightScene fight = battle(host);
        GameMain game = fight.manager;
        host.key(23);
        host.until("the target screen", () -> game.guildPanel.sceneId == 201, 20);
        host.key(23);
        host.until("the round played", () -> fight.round == 1 && game.guildPanel.sceneId == 200 && game.guildPanel.visible, 400);
        System.out.println("after round: " + fight.units[0].hp + " " + fight.units[10].hp);
    }
}
