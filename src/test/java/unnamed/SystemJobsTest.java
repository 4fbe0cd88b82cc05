package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Account and system jobs, from the login menu and the game's system menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class SystemJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** Registers user/password and goes back from the server list to the filled login form. */
    private static LoginScreen loginForm(GameHost host, String user, String password) {
        LoginScreen login = host.register(user, password);
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(300, 465);
        host.frames(3);
        return login;
    }

    /** The login form's 登录 row, selected and confirmed. */
    private static void logIn(GameHost host) {
        host.tap(160, 148);
        host.tap(160, 148);
    }

    @Test
    public void afterAWrongPasswordTheCodeShownIsAskedForAndAWrongCodeGetsItsMessage() {
        GameHost host = new GameHost();
        LoginScreen login = loginForm(host, "cap1", "right");
        host.formField(1, "wrong");
        logIn(host);
        host.until("refusal", () -> login.manager.replyCode == 49, 200);
        host.frames(3);
        host.tap(30, 460);
        host.formField(1, "right");
        logIn(host);
        GameMenuScreen page = login.manager.friendPanel;
        host.until("code page", () -> page.sceneId == 74 && page.visible, 20);
        assertEquals(320, login.bmpData.length());

        host.key(23);
        host.type("1111");
        host.key(23);
        host.until("wrong code", () -> login.manager.replyCode == 50, 200);
        host.frames(3);
        assertTrue(login.manager.messagePanel.visible);
        host.tap(30, 460);
        host.key(4);
        logIn(host);
        host.key(23);
        host.type(String.valueOf(StubServer.captcha("cap1")));
        host.key(23);
        host.until("server list", () -> login.sceneId == 6, 200);
    }

    @Test
    public void networkSettingsSwitchTheModeHelpTurnsItsPagesAndAboutShowsTheVersion() {
        GameHost host = new GameHost();
        LoginScreen login = host.loginMenu();
        host.menuEntry(login, 1);
        host.tap(160, 256);
        host.tap(160, 256);
        host.frames(2);
        CharacterMenuPanel page = login.manager.guildPanel;
        assertEquals(69, page.sceneId);
        int mode = PollTask.getMode(true);
        host.tap(20, 465);
        assertNotEquals(mode, PollTask.getMode(true));
        host.tap(20, 465);
        assertEquals(mode, PollTask.getMode(true));
        host.key(4);
        host.key(4);
        host.key(4);
        assertEquals(2, login.sceneId);

        host.menuEntry(login, 4);
        assertEquals(1, page.sceneId);
        assertTrue(page.visible);
        host.key(22);
        assertEquals(2, login.manager.primaryList.currentPage());
        host.key(4);
        assertFalse(page.visible);

        host.menuEntry(login, 3);
        assertEquals(10, login.sceneId);
    }
}
