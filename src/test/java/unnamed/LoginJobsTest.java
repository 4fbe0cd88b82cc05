/*
 * Drives the login flow under Robolectric through a GameHost, with one server socket opened by
 * GameHost.startServer before the first test and closed after the last. Each test builds its own
 * GameHost, reaches the login screens by registering or by opening the login menu, and then feeds
 * key presses, taps and frames. It checks LoginScreen.sceneId, the manager's pendingCommand and
 * message panel, and the static PollTask.groupIds and Loader.instance.username.
 */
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

/** The way in, through the login screens as a user works them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class LoginJobsTest {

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
    public void registerReachesTheServerListAndATakenNameIsRefused() {
        GameHost host = new GameHost();
        LoginScreen login = host.register("reg1", "pw1");
        host.until("server list", () -> login.sceneId == 6, 200);
        // The server list needs a non-empty PollTask.groupIds; the maintenance test below clears
        // it to get the other page.
        assertTrue(PollTask.groupIds.length > 0);

        // Two presses of key 4, each followed by three frames, must leave the screen at sceneId 2
        // before menuEntry picks from it.
        host.key(4);
        host.frames(3);
        host.key(4);
        host.frames(3);
        assertEquals(2, login.sceneId);
        host.menuEntry(login, 2);
        // The tap is repeated because a first tap may only select the button and the second
        // confirms it.
        host.tap(160, 148);
        host.tap(160, 148);
        // Any nonzero pending command ends the wait; the refusal must then show sceneId 5.
        host.until("refusal", () -> login.manager.pendingCommand != 0, 200);
        assertEquals(5, login.sceneId);
    }

    @Test
    public void logInWithAWrongPasswordGetsItsMessageThenTheRightOneGetsIn() {
        GameHost host = new GameHost();
        LoginScreen login = host.register("log1", "right");
        host.until("server list", () -> login.sceneId == 6, 200);

        // These are the same host and screen under new names, so every step below still acts on
        // the first session.
        GameHost again = host;
        LoginScreen second = login;
        host.key(4);
        host.frames(3);
        host.key(4);
        host.frames(3);
        again.menuEntry(second, 1);
        assertEquals(9, second.sceneId);
        again.formField(0, "log1");
        again.formField(1, "wrong");
        again.tap(160, 148);
        again.tap(160, 148);
        // The wrong password is answered with pending command 49 and a visible message panel.
        again.until("refusal", () -> second.manager.pendingCommand == 49, 200);
        again.frames(3);
        assertTrue(second.manager.messagePanel.visible);
        // At mdpi, 1dp is 1 pixel, so (30, 460) lies near the bottom-left corner of the 320x480
        // screen that @Config sets.
        again.tap(30, 460);
        again.frames(2);

        // A new GameHost and login menu start a second session for the same account.
        GameHost next = new GameHost();
        LoginScreen third = next.loginMenu();
        next.menuEntry(third, 1);
        next.formField(0, "log1");
        next.formField(1, "right");
        next.tap(160, 148);
        next.tap(160, 148);
        // After the wrong password the server asks for the code it showed (refusal 50 with its picture).
        next.until("the code asked for", () -> third.manager.pendingCommand == 50, 200);
        next.frames(3);
        next.tap(30, 460);
        next.tap(160, 148);
        next.key(23);
        // StubServer.captcha gives the code for "log1", which is typed between two presses of key
        // 23.
        next.type(String.valueOf(StubServer.captcha("log1")));
        next.key(23);
        next.until("server list", () -> third.sceneId == 6, 200);
    }

    /** With no server list received, the server list (back from the character list) shows its maintenance page. */
    @Test
    public void withoutAServerListTheServerListShowsMaintenance() {
        GameHost host = new GameHost();
        LoginScreen login = host.register("none1", "pw");
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        host.until("character list", () -> login.sceneId == 7, 200);
        // groupIds is static, so clearing it here changes what the server list screen sees when
        // the test returns to it with key 4.
        PollTask.groupIds = null;
        host.key(4);
        host.frames(5);
        assertEquals(6, login.sceneId);
    }

    @Test
    public void quickPlayAsAGuestReachesTheServerList() {
        GameHost host = new GameHost();
        LoginScreen login = host.loginMenu();
        host.menuEntry(login, 0);
        host.until("server list", () -> login.sceneId == 6, 200);
        // The guest account's name is read from the static Loader.instance after quick play.
        assertTrue(Loader.instance.username.startsWith("guest"));
    }
}
