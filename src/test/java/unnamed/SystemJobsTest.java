/*
 * Runs account and system-menu jobs end to end. Each test builds a GameHost, reaches the login
 * form or the map through the helper methods, then taps and keys through the game's pages. It
 * asserts on scene and dialog ids, on what StubServer records and on the text messages sent. Every
 * test in the class shares one server socket from GameHost.startServer, opened before them and
 * closed after them, and its port also goes into the unnamed.proxy property. Waits use host.until
 * with a label, a condition and a limit, so checks wait for replies, and a second GameHost in one
 * test is the app launched again.
 */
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
import org.robolectric.Shadows;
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
        // the network page's HTTP proxy (mode 0): the stand-in, which answers HTTP on its port too
        System.setProperty("unnamed.proxy", "127.0.0.1:" + server.getLocalPort());
    }

    @AfterClass
    public static void stopServer() throws IOException {
        // Closed once, after every test of the class has run.
        server.close();
    }

    /** Registers user/password and goes back from the server list to the filled login form. */
    private static LoginScreen loginForm(GameHost host, String user, String password) {
        LoginScreen login = host.register(user, password);
        // Waits for scene 6, the server list, before the back tap; tapping earlier would land on
        // whatever page is still showing.
        host.until("server list", () -> login.sceneId == 6, 200);
        // The back tap; the three frames let the form appear before the caller types into its
        // fields.
        host.tap(300, 465);
        host.frames(3);
        return login;
    }

    /** The login form's 登录 row, selected and confirmed. */
    private static void logIn(GameHost host) {
        // The same row tapped twice: the first tap selects it, the second confirms it, as with the
        // other list rows in these tests.
        host.tap(160, 148);
        host.tap(160, 148);
    }

    /** From the map: the main menu (left soft key), 系统 (its last option), then the system menu's option k. */
    private static void systemMenu(GameHost host, int k) {
        // Key 5 opens the main menu, and the two frames let it draw before choose picks option 11
        // and then option k.
        host.key(5);
        host.frames(2);
        host.choose(11);
        host.choose(k);
    }

    /** Taps digits on the form's keypad (rows of 1 2 3, 4 5 6, 7 8 9, then 0 in the middle). */
    private static void keypad(GameHost host, String digits) {
        for (char d : digits.toCharArray()) {
            // Maps a digit to a keypad cell: '1' to '9' give 0 to 8, and '0' gives 10, the middle
            // cell of the fourth row.
            int k = d == '0' ? 10 : d - '1';
            // Three columns 90 px apart from x 45 and rows 38 px apart from y 270; for example '5'
            // is k 4, giving (135, 308), and '0' is k 10, giving (135, 384).
            host.tap(45 + k % 3 * 90, 270 + k / 3 * 38);
        }
    }

    /** The login form's 修改密码: the form, its three fields typed on its keypad, then its Change row. */
    private static void changePassword(GameHost host, String old, String pass, String again) {
        // The form's row at y 184, selected and confirmed, opens the password form; three frames
        // let it draw.
        host.tap(160, 184);
        host.tap(160, 184);
        host.frames(3);
        // Each field is focused by a tap at x 230 before its digits go in; the fields sit 30 px
        // apart, at y 55, 85 and 115.
        host.tap(230, 55);
        keypad(host, old);
        host.tap(230, 85);
        keypad(host, pass);
        host.tap(230, 115);
        keypad(host, again);
        // The Change row, selected and confirmed; the two frames give the reply dialog time to
        // show.
        host.tap(160, 145);
        host.tap(160, 145);
        host.frames(2);
    }

    /** The last text message the game sent, as the host recorded it: number, then text. */
    private static String lastSms() {
        // Robolectric's SmsManager shadow keeps the parameters of the last text message sent; it
        // gives null when none was sent.
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms =
                Shadows.shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        // Joined with one space, so tests compare one string: the number, a space, then the text.
        return sms == null ? null : sms.getDestinationAddress() + " " + sms.getText();
    }

    @Test
    public void afterAWrongPasswordTheCodeShownIsAskedForAndAWrongCodeGetsItsMessage() {
        GameHost host = new GameHost();
        LoginScreen login = loginForm(host, "cap1", "right");
        // Field 1 of the form gets the wrong password before logging in.
        host.formField(1, "wrong");
        logIn(host);
        // Command 49 marks the refusal; the three frames let its dialog draw before the tap at
        // (30, 460) closes it.
        host.until("refusal", () -> login.manager.pendingCommand == 49, 200);
        host.frames(3);
        host.tap(30, 460);
        host.formField(1, "right");
        logIn(host);
        // Held in a local because the lambda below can read only effectively final variables.
        GameMenuScreen page = login.manager.friendPanel;
        host.until("code page", () -> page.sceneId == 74 && page.visible, 20);
        // After the refusal, the second login brings the code page, and bmpData then holds 320
        // characters.
        assertEquals(320, login.bmpData.length());

        // The code is typed between two presses of key 23; 1111 is the wrong code, and command 50
        // marks its refusal.
        host.key(23);
        host.type("1111");
        host.key(23);
        host.until("wrong code", () -> login.manager.pendingCommand == 50, 200);
        host.frames(3);
        assertTrue(login.manager.messagePanel.visible);
        host.tap(30, 460);
        // Key 4 leaves the code page, and logging in again brings the code prompt once more.
        host.key(4);
        logIn(host);
        host.key(23);
        // StubServer.captcha gives the code the server holds for cap1, so this entry is accepted
        // and the server list comes up.
        host.type(String.valueOf(StubServer.captcha("cap1")));
        host.key(23);
        host.until("server list", () -> login.sceneId == 6, 200);
    }

    @Test
    public void networkSettingsSwitchTheModeHelpTurnsItsPagesAndAboutShowsTheVersion() {
        GameHost host = new GameHost();
        LoginScreen login = host.loginMenu();
        // Entry 1 opens the login form; its row at y 256, selected and confirmed, opens guildPanel
        // at scene 69.
        host.menuEntry(login, 1);
        host.tap(160, 256);
        host.tap(160, 256);
        host.frames(2);
        CharacterMenuPanel page = login.manager.guildPanel;
        assertEquals(69, page.sceneId);
        // Each tap at (20, 465) changes the static PollTask.mode: the first tap sets 0, the second
        // sets 2.
        host.tap(20, 465);
        assertEquals(0, PollTask.mode);
        host.tap(20, 465);
        assertEquals(2, PollTask.mode);
        // Three presses of key 4 back out to the login menu, scene 2.
        host.key(4);
        host.key(4);
        host.key(4);
        assertEquals(2, login.sceneId);

        // Entry 4 shows guildPanel at scene 1; key 22 turns primaryList to page 2, and key 4 hides
        // the panel.
        host.menuEntry(login, 4);
        assertEquals(1, page.sceneId);
        assertTrue(page.visible);
        host.key(22);
        assertEquals(2, login.manager.primaryList.currentPage());
        host.key(4);
        assertFalse(page.visible);

        // Entry 3 moves the login screen itself to scene 10 rather than opening a panel.
        host.menuEntry(login, 3);
        assertEquals(10, login.sceneId);
    }

    @Test
    public void inTheProxyModeTheNetworkPageChoosesTheGameLogsInAndEntersTheWorldOverHttp() {
        GameHost host = new GameHost();
        LoginScreen login = host.loginMenu();
        // The tap at (245, 218), made twice, opens the network page, scene 69, straight from the
        // login menu.
        host.tap(245, 218);
        host.tap(245, 218);
        host.frames(3);
        assertEquals(69, login.manager.guildPanel.sceneId);
        // Mode 0 is the proxy mode, whose address is the unnamed.proxy property set in
        // startServer.
        host.tap(20, 465);
        assertEquals(0, PollTask.mode);
        host.menuEntry(login, 0);
        host.until("server list", () -> login.sceneId == 6, 200);
        // The server list's row at y 112, selected and confirmed, enters the world; the map can
        // take up to 300 to appear.
        host.tap(160, 112);
        host.tap(160, 112);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        assertEquals(1, PollTask.currentUrl.protocol);
    }

    @Test
    public void thePickupFilterIsSentAndConfirmed() {
        GameHost host = new GameHost();
        GameState map = host.world();
        // System menu option 2 opens friendPanel at scene 82; its option 2 asks with dialog 504,
        // and confirming it leads to 506.
        systemMenu(host, 2);
        assertEquals(82, map.manager.friendPanel.sceneId);
        host.choose(2);
        assertEquals(504, map.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.until("dialog 506", () -> map.manager.messagePanel.dialogId == 506, 100);
        // GameSync.lastQuality records the value sent, which matches the number of the option
        // chosen.
        assertEquals(2, GameSync.lastQuality);
    }

    @Test
    public void unstuckPutsTheCharacterBackAtTheStartQuitReturnsToLoginAndExitEndsTheApp() {
        GameHost host = new GameHost();
        GameState map = host.world();
        // The character and its start y are read before moving, so later checks can compare
        // against them.
        Pet me = map.playerPet;
        int y = me.posY;
        // Four presses of key 19 move the character; only a smaller posY is checked, not the
        // distance moved.
        for (int k = 0; k < 4; k++) {
            host.key(19);
        }
        assertTrue(me.posY < y);
        // Option 1, ten frames and two presses of key 4; the map must come back with posY equal to
        // the start y.
        systemMenu(host, 1);
        host.frames(10);
        host.key(4);
        host.key(4);
        host.until("the map again at the start", () -> map.isCurrent() && me.posY == y, 200);
        // Index 1 of the array that StubServer.position returns must also equal y, so the server
        // agrees with the client.
        assertEquals(y, StubServer.position(me.name)[1]);
        host.frames(10);

        systemMenu(host, 4);
        host.tap(30, 460);
        // The manager's battlePanel field holds the LoginScreen; option 4 and the confirm tap
        // bring it back to scene 2.
        LoginScreen login = map.manager.battlePanel;
        host.until("the login menu", () -> login.sceneId == 2 && login.isCurrent(), 200);
        // Entry 6 of the login menu finishes the activity, which is checked through isFinishing.
        host.menuEntry(login, 6);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void hostingClosesTheGameAndTheNextLoginFetchesItsResult() {
        GameHost host = new GameHost();
        String name = host.world().playerPet.name;
        // Option 3 plus the confirm tap finishes the activity, and StubServer.hosting then reports
        // a non-zero value for the name.
        systemMenu(host, 3);
        host.tap(30, 460);
        host.until("the game closed", () -> host.activity.isFinishing(), 100);
        assertNotEquals(0, StubServer.hosting(name));

        // A second GameHost is the app launched again; logging in and entering the world must
        // bring hosting for the name back to 0.
        GameHost again = new GameHost();
        LoginScreen login = again.loginMenu();
        again.menuEntry(login, 1);
        logIn(again);
        again.until("server list", () -> login.sceneId == 6, 200);
        again.tap(160, 112);
        again.tap(160, 112);
        GameState map = login.manager.mainPanel;
        again.until("the hosting ended", () -> StubServer.hosting(name) == 0, 300);
        assertEquals(name, map.playerPet.name);
        // How long it was hosted comes as a text box with the map's next poll.
        again.until("its result", () -> login.manager.messagePanel.visible && login.manager.messagePanel.dialogId == -1, 300);
    }

    @Test
    public void bindAndUnbindSendTheirTextMessages() {
        GameHost host = new GameHost();
        GameState map = host.world();
        systemMenu(host, 0);
        // Option 0 asks with dialog 168; confirming it gives 169 and a message whose end the test
        // does not fix, so only its start is compared.
        assertEquals(168, map.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.frames(2);
        assertEquals(169, map.manager.messagePanel.dialogId);
        assertTrue(lastSms().startsWith("12114 \u5929\u5730\u6e38 3 "));
        host.tap(30, 460);
        // After that dialog closes, choose(6) asks with 544 and then 545, and the message sent
        // ends with the username held by Loader.instance.
        host.choose(6);
        assertEquals(544, map.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.frames(2);
        assertEquals(545, map.manager.messagePanel.dialogId);
        assertEquals("12114 \u5929\u5730\u6e38 5 " + Loader.instance.username, lastSms());
    }

    @Test
    public void settingsAreSentSavedAndStandAfterARestart() {
        GameHost host = new GameHost();
        GameState map = host.world();
        systemMenu(host, 5);
        CharacterMenuPanel page = map.manager.guildPanel;
        assertEquals(2, page.sceneId);
        // The row at y 120, selected and confirmed, sets setting 3; the wait for StubServer to
        // record 1 comes before any further taps.
        host.tap(240, 120);
        host.tap(240, 120);
        host.until("the switch at the server", () -> StubServer.setting(map.playerPet.name, 3) == 1, 100);
        host.frames(5);
        // The row at y 172 sets bit 3, value 8, of the page's flags2 on the client.
        host.tap(240, 172);
        host.tap(240, 172);
        assertTrue((page.flags2 & 1 << 3) != 0);
        host.key(4);
        assertFalse(page.visible);

        // 角色血条 and 缩略地图 (the last rows) are on: the map shows the character's picture in
        // its status bars and the minimap's frame; switched off, neither.
        host.frames(3);
        // The picture is fontSmall's entry at stats[0] + 80, and its centre pixel must appear at
        // (14, 12) on the screen.
        android.graphics.Bitmap looks = map.manager.fontSmall.getEntry(map.playerPet.stats[0] + 80).getBitmap();
        int face = looks.getPixel(looks.getWidth() / 2, looks.getHeight() / 2);
        assertEquals(face, host.screen.getPixel(14, 12));
        // mainArchive entry 123 is drawn at x 259, y 1, so its centre lands at 259 + width / 2, 1
        // + height / 2.
        android.graphics.Bitmap minimap = map.mainArchive.getEntry(123).getBitmap();
        int frame = minimap.getPixel(minimap.getWidth() / 2, minimap.getHeight() / 2);
        assertEquals(frame, host.screen.getPixel(259 + minimap.getWidth() / 2, 1 + minimap.getHeight() / 2));
        systemMenu(host, 5);
        // The row at y 328 is opened, keys 20 and 22 change it, and key 4 closes the page; both
        // pixels must then differ.
        host.tap(240, 328);
        host.tap(240, 328);
        host.key(20);
        host.key(22);
        host.key(4);
        host.frames(3);
        assertNotEquals(face, host.screen.getPixel(14, 12));
        assertNotEquals(frame, host.screen.getPixel(259 + minimap.getWidth() / 2, 1 + minimap.getHeight() / 2));

        // A new GameHost reads the saved settings: entry 5 shows the same page with bit 3 still
        // set.
        GameHost again = new GameHost();
        LoginScreen login = again.loginMenu();
        again.menuEntry(login, 5);
        assertEquals(2, login.manager.guildPanel.sceneId);
        assertTrue((login.manager.guildPanel.flags2 & 1 << 3) != 0);

        // After the settings page the way in still works: the saved login, the character, the map.
        again.key(4);
        // The saved login is still there: the form logs in with no typing, and the character row
        // at (100, 180) enters the map.
        again.menuEntry(login, 1);
        logIn(again);
        again.until("server list", () -> login.sceneId == 6, 200);
        again.tap(160, 112);
        again.tap(160, 112);
        again.until("character list", () -> login.sceneId == 7, 200);
        again.tap(100, 180);
        again.tap(100, 180);
        GameState world = login.manager.mainPanel;
        again.until("the map", () -> world.sceneId == 1 && world.isCurrent(), 300);
    }

    @Test
    public void retrieveSendsItsTextMessageAndAChangedPasswordReplacesTheOldOne() {
        GameHost host = new GameHost();
        LoginScreen login = loginForm(host, "pw1", "123");
        // The row at y 220 opens retrieval; typing the account name shows dialog 547 and sends the
        // message.
        host.tap(160, 220);
        host.tap(160, 220);
        host.frames(2);
        host.type("pw1");
        assertEquals(547, login.manager.messagePanel.dialogId);
        assertEquals("12114 \u5929\u5730\u6e38 4 pw1", lastSms());
        host.tap(30, 460);

        // Changing 123 to 456 asks with 161, then gives 162, and leaves 456 in
        // Loader.instance.password.
        changePassword(host, "123", "456", "456");
        assertEquals(161, login.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.until("dialog 162", () -> login.manager.messagePanel.dialogId == 162, 100);
        assertEquals("456", Loader.instance.password);

        host.tap(30, 460);
        host.frames(5);
        logIn(host);
        host.until("the old password refused", () -> login.manager.pendingCommand == 49, 200);
        host.frames(3);
        host.tap(30, 460);
        // The new entry 789 and its repeat 78 differ, and that leaves guildPanel at scene 11 with
        // dialog 165.
        changePassword(host, "456", "789", "78");
        assertEquals(11, login.manager.guildPanel.sceneId);
        assertEquals(165, login.manager.messagePanel.dialogId);
    }

    @Test
    public void theMailOrPhoneFormBindsTheNumberTypedTwice() {
        GameHost host = new GameHost();
        LoginScreen login = loginForm(host, "mail1", "123");
        // From the form, the row at y 184 and then the row at y 175 open guildPanel at scene 12,
        // and the row at y 85 opens scene 14.
        host.tap(160, 184);
        host.tap(160, 184);
        host.frames(3);
        host.tap(160, 175);
        host.tap(160, 175);
        host.frames(3);
        CharacterMenuPanel page = login.manager.guildPanel;
        assertEquals(12, page.sceneId);
        host.tap(160, 85);
        host.tap(160, 85);
        host.frames(3);
        assertEquals(14, page.sceneId);
        assertEquals("\u624b\u673a\u53f7\u7801:", login.manager.secondaryList.findCell(0).getText());
        host.tap(230, 22);
        // The first entry of the number; confirming it gives dialog 172, and then the field at y
        // 52 takes the number a second time.
        keypad(host, "13800138000");
        host.tap(160, 85);
        host.tap(160, 85);
        host.frames(2);
        assertEquals(172, login.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.frames(3);
        host.tap(230, 52);
        host.tap(230, 52);
        keypad(host, "13800138000");
        host.tap(160, 85);
        host.tap(160, 85);
        host.frames(2);
        // With both entries equal, the bind asks with 168 and ends with 169, after which
        // StubServer.address holds the number for mail1.
        assertEquals(168, login.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.until("dialog 169", () -> login.manager.messagePanel.dialogId == 169, 100);
        assertEquals("13800138000", StubServer.address("mail1"));
    }

    @Test
    public void deleteACharacterAsksForTheCodeAndEmptiesItsSlot() {
        GameHost host = new GameHost();
        // creationPage opens a new account's creation page; the row at y 281 takes the name, and
        // the row at y 317 creates the character and enters the map.
        LoginScreen login = host.creationPage("del1");
        host.tap(100, 281);
        host.tap(100, 281);
        host.type("Doomed");
        host.tap(100, 317);
        host.tap(100, 317);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        host.frames(10);
        // Quitting to the login menu and logging back in reaches the character list, scene 7.
        systemMenu(host, 4);
        host.tap(30, 460);
        host.until("the login menu", () -> login.sceneId == 2 && login.isCurrent(), 200);
        host.menuEntry(login, 1);
        logIn(host);
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        host.until("character list", () -> login.sceneId == 7, 200);
        host.frames(3);

        // The tap at (250, 383) starts the delete with dialog 173; the code 111111 gets dialog 26,
        // and 654321 gets 174.
        host.tap(250, 383);
        assertEquals(173, login.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.frames(3);
        host.type("111111");
        assertEquals(26, login.manager.messagePanel.dialogId);
        host.tap(30, 460);
        host.frames(3);
        host.tap(250, 383);
        host.tap(30, 460);
        host.frames(3);
        host.type("654321");
        host.until("dialog 174", () -> login.manager.messagePanel.dialogId == 174, 100);
        // StubServer.position gives null for a name that was deleted.
        assertEquals(null, StubServer.position("Doomed"));
        host.tap(30, 460);
        host.frames(2);
        // Index 1 of map.units has state 0 once the slot is emptied.
        assertEquals(0, map.units[1].state);
    }
}
