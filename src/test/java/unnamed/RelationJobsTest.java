package unnamed;

import static org.junit.Assert.assertEquals;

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

/**
 * Masters and apprentices (job 48), the wedding and the divorce (49) and a team member's status (53)
 * between the game and OtherPlayer. The stand-in keeps Elder (account elder) at level 45, the level
 * from which the code lets a character take apprentices; its new characters are level 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class RelationJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** From the launch: logs in as elder, the first server, Elder on the character list; the map. */
    private static GameState elder(GameHost host) {
        LoginScreen login = host.loginMenu();
        host.menuEntry(login, 1);
        host.formField(0, "elder");
        host.formField(1, "elder");
        host.tap(160, 148);
        host.tap(160, 148);
        host.until("server list", () -> login.sceneId == 6, 200);
        host.tap(160, 112);
        host.tap(160, 112);
        host.until("character list", () -> login.sceneId == 7, 200);
        host.tap(80, 220);
        host.tap(80, 220);
        GameState map = login.manager.mainPanel;
        host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 300);
        return map;
    }

    /** Waits for dialog id to show. */
    private static void until(GameHost host, GameState map, int dialog) {
        MenuScreen box = map.manager.messagePanel;
        host.until("dialog " + dialog, () -> box.dialogId == dialog && box.visible, 200);
        host.frames(2);
    }

    /**
     * Job 48: Elder's popup on Pupil's line offers 收为弟子 (its row 6; dialog 392, 16687); Pupil hears the
     * invitation and accepts (16686); Elder's table lists Pupil as apprentice; 解除关系 (dialog 431,
     * 16683, dialog 432) ends it, and Pupil's table drops it too.
     */
    @Test
    public void elderTakesAnApprenticeFromAChatLineAndDismissesHim() throws Exception {
        try (OtherPlayer pupil = new OtherPlayer("Pupil")) {
            GameHost host = new GameHost();
            GameState map = elder(host);
            host.chatPopup(map, pupil, "hello");
            host.confirmRow(6);
            until(host, map, 392);
            host.key(23);
            host.until("the invitation at Pupil", () -> pupil.heard(16687) != null, 600);
            pupil.send(GameSync.buildApprenticeAnswer(pupil.heard(16687).openStream().readInt(), true));
            host.back(map);
            CharacterMenuPanel menu = host.socialPage(map, 6, 85);      // 师徒: the relation table
            int row = menu.friendTable.indexOfInt(0, pupil.charId);
            assertEquals("Pupil", menu.friendTable.getString(1, row));
            assertEquals(1, menu.friendTable.getByte((byte) 9, row));
            for (int k = 0; k < row; k++) {
                host.key(20);
            }
            host.key(5);
            host.until("the relation menu", () -> map.manager.friendPanel.sceneId == 70 && map.manager.friendPanel.visible, 50);
            host.key(20);
            host.key(23);
            until(host, map, 431);
            host.key(23);
            until(host, map, 432);
            assertEquals(0, menu.friendTable.getByte((byte) 9, row) & 3);
            host.until("Pupil told", () -> pupil.heard(16686) != null, 600);
            assertEquals(0, pupil.send(CharacterMenuPanel.makeCloseRequest()).openStream().readShort());
        }
    }

    /** Job 48: Elder (OtherPlayer) asks the game's character; dialog 394 accepted (16686, dialog 397): its table lists its master. */
    @Test
    public void aNewCharacterAcceptsElderAsMaster() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        try (OtherPlayer elder = new OtherPlayer("elder", "elder")) {
            elder.send(GameSync.buildApprenticeInvite(map.playerPet.timer));
            until(host, map, 394);
            host.key(23);
            until(host, map, 397);
            host.key(23);
            host.back(map);
            CharacterMenuPanel menu = host.socialPage(map, 6, 85);      // 师徒: the relation table
            assertEquals(1, menu.friendTable.rowCount);
            assertEquals("Elder", menu.friendTable.getString(1, 0));
            assertEquals(2, menu.friendTable.getByte((byte) 9, 0));
        }
    }

    /** Job 48's rule: below level 45 the popup on a local line has no 收为弟子: its last row is 申请入队 (row 5, not 6). */
    @Test
    public void belowLevel45ThePopupOffersNoApprentice() throws Exception {
        try (OtherPlayer other = new OtherPlayer("NotPupil")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            host.chatPopup(map, other, "hello");
            for (int k = 0; k < 8; k++) {
                host.key(20);
            }
            assertEquals(5, map.manager.friendPanel.cursor);
        }
    }

    /** The other player makes a team and invites the game's character, which accepts (dialog 35): a team of two. */
    private static void team(GameHost host, GameState map, OtherPlayer other) throws IOException {
        other.send(map.manager.worldPanel.buildCreateTeamRequest());
        other.send(map.manager.worldPanel.buildTeamRequest(1, map.playerPet.timer));
        until(host, map, 35);
        host.tap(20, 465);
        host.until("the team", () -> map.manager.worldPanel.activeIndex > 0, 600);
        host.frames(5);
        if (map.manager.messagePanel.visible) {
            host.key(23);                   // OK on the team's notice
        }
    }

    /** Walks to the matchmaker (first from the start point, later from beside her), talks and picks option k (0 结婚, 1 离婚). */
    private static void matchmaker(GameHost host, GameState map, int k, boolean first) {
        CharacterMenuPanel menu = map.manager.guildPanel;
        int[] walk = first ? new int[]{21, 21, 20, 20, 20, 20, 20, 20, 20, 20, 21, 21, 21, 21, 21, 21, 21, 19, 19}
                : new int[]{20, 20, 20, 19, 19, 19, 19};
        for (int key : walk) {
            host.key(key);
            host.frames(first ? 0 : 10);
        }
        host.until("the matchmaker's talk", () -> menu.sceneId == 32 && menu.visible, 50);
        for (int n = 0; n < 5 && menu.sceneId != 40; n++) {
            host.key(23);
        }
        host.confirmRow(k);
        host.until("her page", () -> menu.sceneId == 95 + k && menu.visible, 100);
    }

    /** On her page: OK, her question (dialog asked) confirmed, her answer (dialog done) closed, back to the map. */
    private static void confirmAtMatchmaker(GameHost host, GameState map, int asked, int done) {
        host.key(23);
        until(host, map, asked);
        host.key(23);
        until(host, map, done);
        host.key(23);
        host.back(map);
    }

    /**
     * Job 49: alone, the matchmaker's 豪华型婚礼 (dialog 433, 16788) is refused; in a team of two with
     * Bride it is held (dialog 437), and 社交 → 结婚 shows Bride on the spouse page (CMP 99), whose 夫妻相会 goes to her;
     * once she has logged out it is refused with the stand-in's text.
     */
    @Test
    public void aTeamOfTwoMarriesAtTheMatchmaker() throws Exception {
        try (OtherPlayer bride = new OtherPlayer("Bride")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            matchmaker(host, map, 0, true);
            host.key(23);
            until(host, map, 433);
            host.key(23);
            host.until("refused", () -> map.manager.messagePanel.dialogId == -1 && map.manager.messagePanel.visible, 200);
            assertEquals("\u8bf7\u4e24\u4eba\u7ec4\u961f\u524d\u6765\u7ed3\u5a5a", map.manager.messagePanel.replyText);
            host.key(23);
            host.back(map);
            team(host, map, bride);
            matchmaker(host, map, 0, false);
            confirmAtMatchmaker(host, map, 433, 437);
            CharacterMenuPanel menu = host.socialPage(map, 7, 99);      // 结婚: the spouse page
            assertEquals(1, menu.friendTable.rowCount);
            assertEquals("Bride", menu.friendTable.getString(1, 0));
            host.key(23);                                               // 夫妻相会 (dialog 446, type 4): two steps below Bride
            host.until("dialog 446", () -> map.manager.messagePanel.dialogId == 446 && map.manager.messagePanel.visible, 50);
            host.key(23);
            int[] at = StubServer.position("Bride");
            host.until("beside Bride", () -> map.isCurrent() && map.playerPet.posX == at[0] && map.playerPet.posY == at[1] + 32, 200);
            bride.send(new PacketBuffer(16644));                        // she logs out: 夫妻相会 is refused with the stand-in's text
            host.until("the map", () -> map.sceneId == 1 && map.isCurrent(), 100);
            host.socialPage(map, 7, 99);
            host.key(23);
            host.until("dialog 446", () -> map.manager.messagePanel.dialogId == 446 && map.manager.messagePanel.visible, 50);
            host.key(23);
            host.until("refused", () -> map.manager.messagePanel.dialogId == -1 && map.manager.messagePanel.visible, 200);
            assertEquals("\u4f60\u7684\u914d\u5076\u4e0d\u5728\u7ebf", map.manager.messagePanel.replyText);
        }
    }

    /**
     * Job 49: married to Groom (his wedding, 16788, in a team of two), the matchmaker's 离婚 page
     * (CMP 96): 强行离婚 (dialog 439, 16788, dialog 441); the spouse page is empty again for both.
     */
    @Test
    public void aForcedDivorceAtTheMatchmaker() throws Exception {
        try (OtherPlayer groom = new OtherPlayer("Groom")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            team(host, map, groom);
            groom.send(GameSync.buildOptionRequest(2));
            host.frames(5);
            if (map.manager.messagePanel.visible) {
                host.key(23);               // OK on his wedding's notice (dialog 346)
            }
            matchmaker(host, map, 1, true);
            confirmAtMatchmaker(host, map, 439, 441);
            CharacterMenuPanel menu = host.socialPage(map, 7, 99);      // 结婚: the spouse page
            assertEquals(0, menu.friendTable.rowCount);
            assertEquals(0, groom.send(CharacterMenuPanel.makeDropRequest(4)).openStream().readShort());
        }
    }

    /** Job 53: in a team with Mate, 队伍, his row, 菜单 → 查看状态 asks for him (16681): his status (GMS 29), attributes (54) and equipment (30). */
    @Test
    public void theTeamMenuShowsAMembersStatus() throws Exception {
        try (OtherPlayer mate = new OtherPlayer("Mate")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            team(host, map, mate);
            CharacterMenuPanel menu = map.manager.guildPanel;
            GameMenuScreen menus = map.manager.friendPanel;
            host.key(5);
            host.choose(3);
            host.until("the team list", () -> menu.sceneId == 20 && menu.isCurrent(), 50);
            assertEquals(mate.charId, map.manager.worldPanel.scoreTable.getIntValue(0, menu.teamIndex));
            host.key(23);
            host.until("the member menu", () -> menus.sceneId == 8 && menus.visible, 50);
            host.key(20);
            host.key(23);
            host.until("his status", () -> menus.sceneId == 29 && menus.isCurrent(), 100);
            assertEquals("Mate", menu.labelText);
            assertEquals(1, menu.attributes[menu.attributeOffsets[3] + 1]);
            assertEquals(100, menu.attributes[menu.attributeOffsets[1]]);          // his most health (40 + 10 x 耐力 6), then his health (a new character's 60)
            assertEquals(60, menu.attributes[menu.attributeOffsets[1] + 11]);
            host.key(5);
            host.until("his attributes", () -> menus.sceneId == 54 && menus.isCurrent(), 50);
            host.key(23);
            host.until("his equipment", () -> menus.sceneId == 30 && menus.isCurrent(), 50);
        }
    }
}
