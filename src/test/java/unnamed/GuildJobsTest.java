package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The guild and the other social pages against the stand-in: founding a guild, the reputation, the rankings, the activities. */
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

    /** The ranking page's rows (CharacterMenuPanel.skillPage: id, name, value, second value). */
    private static RecordTable ranking(CharacterMenuPanel menu) throws Exception {
        Field page = CharacterMenuPanel.class.getDeclaredField("skillPage");
        page.setAccessible(true);
        return (RecordTable) page.get(menu);
    }

    /** Job 51: 排行 → 等级 lists the stand-in's characters, the highest level (then experience) first. */
    @Test
    public void theRankingsListTheCharactersByLevel() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Ranked")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            CharacterMenuPanel menu = map.manager.guildPanel;
            host.key(5);
            host.choose(9);
            assertEquals(31, map.manager.friendPanel.sceneId);
            host.choose(0);
            host.until("the level board", () -> menu.sceneId == 52 && menu.visible, 100);
            RecordTable rows = ranking(menu);
            assertTrue(rows.rowCount >= 2);
            for (int k = 1; k < rows.rowCount; k++) {
                long above = (long) rows.getIntValue(3, k - 1) << 32 | rows.getIntValue(2, k - 1);
                assertTrue(above >= ((long) rows.getIntValue(3, k) << 32 | rows.getIntValue(2, k)));
            }
            host.key(4);
            host.until("the boards", () -> map.manager.friendPanel.sceneId == 31 && map.manager.friendPanel.visible, 50);
        }
    }

    /** Job 50: 社交 → 声望 asks for the reputation (16666, mask 4) and lists both wars' levels and values. */
    @Test
    public void theReputationPageListsBothWars() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        map.manager.worldPanel.extraValues = null;
        host.key(5);
        host.choose(4);
        assertEquals(66, map.manager.friendPanel.sceneId);
        host.choose(8);
        host.until("the reputation page", () -> menu.sceneId == 92 && menu.visible, 100);
        assertEquals(2, map.manager.worldPanel.extraValues.length);
    }

    /** Job 52: 活动 lists the stand-in's activities (16696); confirming one opens its event page (16697). */
    @Test
    public void theActivitiesListAndAnActivityOpensItsPage() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        host.key(5);
        host.choose(2);
        host.until("the activities", () -> menu.sceneId == 83 && menu.visible, 100);
        host.key(23);
        host.until("the activity's page", () -> menu.sceneId == 48 && menu.visible, 100);
    }

    /** Walks with the arrow keys until the guild envoy talks, pages to its option and opens the guild form (CMP 34). */
    private static void envoy(GameHost host, CharacterMenuPanel menu, int... arrows) {
        for (int arrow : arrows) {
            host.key(arrow);
        }
        for (int k = 0; k < 8 && !menu.visible; k++) {
            host.key(22);
        }
        for (int k = 0; k < 5 && menu.sceneId != 40; k++) {
            host.key(23);
        }
        host.frames(5);
        host.key(23);
        host.until("the guild form", () -> menu.sceneId == 34 && menu.visible, 50);
    }

    /** Confirms the form's selected row and its dialog, types text into the input it opens and waits for dialog id. */
    private static void enter(GameHost host, MenuScreen box, String text, int id) {
        host.key(23);
        host.until("the form's dialog", () -> box.visible, 20);
        host.key(23);
        host.type(text);
        host.until("dialog " + id, () -> box.dialogId == id && box.visible, 100);
        host.frames(3);
    }

    /** Job 47: the envoy's form founds a guild (dialog 73, its leader's rank and name) and 654321 disbands it; a taken name is refused. */
    @Test
    public void theEnvoyFoundsAndDisbandsAGuild() throws Exception {
        try (OtherPlayer founder = new OtherPlayer("GuildFounder")) {
            founder.send(GameSync.buildCreateGuildRequest("Elders"));
            GameHost host = new GameHost();
            GameState map = host.world();
            CharacterMenuPanel menu = map.manager.guildPanel;
            MenuScreen box = map.manager.messagePanel;
            envoy(host, menu, 19, 19, 19, 19, 19, 19);
            enter(host, box, "Elders", 71);
            host.key(23);
            host.until("the form closed", () -> !menu.visible, 50);
            assertEquals(0, map.manager.worldPanel.levelCheck);
            envoy(host, menu, 21);
            enter(host, box, "Wardens", 73);
            assertEquals(30, map.manager.worldPanel.levelCheck);
            assertEquals("Wardens", map.playerPet.title);
            host.key(23);
            host.key(20);
            enter(host, box, "654321", 68);
            assertEquals(0, map.manager.worldPanel.levelCheck);
            assertEquals("", map.playerPet.title);
        }
    }

    /** Back keys until the map has the keys again. */
    private static void back(GameHost host, GameState map) {
        for (int k = 0; k < 5 && !map.isCurrent(); k++) {
            host.key(4);
            host.frames(3);
        }
        assertTrue(map.isCurrent());
    }

    /** Job 46: 社交 → 公会 without a guild shows dialog 88; founded at the envoy, the guild page (16776) lists its leader. */
    @Test
    public void theGuildPageListsTheMembers() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        MenuScreen box = map.manager.messagePanel;
        host.key(5);
        host.choose(4);
        host.choose(0);
        host.until("dialog 88", () -> box.dialogId == 88 && box.visible, 50);
        host.frames(3);
        host.key(23);
        back(host, map);
        envoy(host, menu, 19, 19, 19, 19, 19, 19);
        enter(host, box, "Lancers", 73);
        host.key(23);
        back(host, map);
        host.key(5);
        host.choose(4);
        host.choose(0);
        host.until("the guild page", () -> menu.sceneId == 27 && menu.visible, 100);
        assertEquals("Lancers", map.manager.worldPanel.guildName);
        assertEquals(1, menu.memberTable.rowCount);
        assertEquals(30, menu.memberTable.getByte((byte) 6, 0));
    }

    /** Job 48: 社交 → 师徒 asks for the relations (16684) and shows the relation table, empty for a new character. */
    @Test
    public void theMasterPageShowsTheRelations() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        host.key(5);
        host.choose(4);
        host.choose(6);
        host.until("the relation table", () -> menu.sceneId == 85 && menu.visible, 100);
        assertEquals(0, menu.friendTable.rowCount);
    }

    /** Job 49: 社交 → 结婚 asks for the spouse (16674, relation 4) and opens the marriage page (CMP 99), without one its church advice. */
    @Test
    public void theMarriagePageShowsTheSpouse() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        host.key(5);
        host.choose(4);
        host.choose(7);
        host.until("the marriage page", () -> menu.sceneId == 99 && menu.visible, 100);
        assertEquals(0, menu.friendTable.rowCount);
        host.key(23);
        host.until("dialog 446", () -> map.manager.messagePanel.dialogId == 446 && map.manager.messagePanel.visible, 50);
    }

    /** Job 53: 查看资料 on another player's chat line asks for the player (16681) and shows its level, race and map (ChatScreen 71). */
    @Test
    public void viewingAnotherPlayerFromAChatLine() throws Exception {
        try (OtherPlayer other = new OtherPlayer("Viewed53")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            CharacterMenuPanel menu = map.manager.guildPanel;
            ChatScreen chat = map.manager.shopPanel;
            PacketBuffer line = new PacketBuffer(16833);   // the local channel: type; target; text; confirmed
            line.writeByte(2);
            line.writeInt(other.charId);
            line.writeString("hello");
            line.writeByte(0);
            other.send(line);
            host.key(18);
            host.until("the channels", () -> chat.sceneId == 59 && chat.isCurrent(), 20);
            host.tap(143, 50);
            host.frames(20);
            host.key(5);
            host.until("the popup", () -> chat.sceneId == 52, 20);
            host.key(20);
            host.key(23);
            host.until("the player's page", () -> chat.sceneId == 71 && chat.isCurrent(), 100);
            assertEquals("Viewed53", menu.labelText);
            assertEquals(1, menu.attributes[menu.attributeOffsets[3] + 1]);
        }
    }

    /** 社交 → 公会: the guild page (CMP 27). */
    private static void guildPage(GameHost host, CharacterMenuPanel menu) {
        host.key(5);
        host.choose(4);
        host.choose(0);
        host.until("the guild page", () -> menu.sceneId == 27 && menu.visible, 100);
        host.frames(3);
    }

    /** On the guild page, the member menu (GMS 6) of member row, and its row k confirmed. */
    private static void memberMenu(GameHost host, GameMenuScreen menus, int row, int k) {
        for (int n = 0; n < row; n++) {
            host.key(20);
        }
        host.key(5);
        host.until("the member menu", () -> menus.sceneId == 6 && menus.visible, 50);
        host.frames(3);
        for (int n = 0; n < k; n++) {
            host.key(20);
        }
        host.key(23);
    }

    /** Job 46: an invitation (16770) accepted (dialog 76, 16771, dialog 79); a member's menu: the messages (16780), no kick row, the base teleport, leaving (16775). */
    @Test
    public void anInvitationAcceptedAndAMembersMenu() throws Exception {
        try (OtherPlayer leader = new OtherPlayer("Guildmaster")) {
            leader.send(GameSync.buildCreateGuildRequest("Rangers"));
            GameHost host = new GameHost();
            GameState map = host.world();
            CharacterMenuPanel menu = map.manager.guildPanel;
            GameMenuScreen menus = map.manager.friendPanel;
            MenuScreen box = map.manager.messagePanel;
            leader.send(GameSync.buildGuildInvite(map.playerPet.timer));
            host.until("dialog 76", () -> box.dialogId == 76 && box.visible, 600);
            host.frames(3);
            host.key(23);
            host.until("dialog 79", () -> box.dialogId == 79 && box.visible, 100);
            assertEquals("Rangers", map.playerPet.title);
            host.until("the member's rank", () -> map.manager.worldPanel.levelCheck == 6, 100);
            host.key(23);
            back(host, map);
            guildPage(host, menu);
            assertEquals(2, menu.memberTable.rowCount);
            memberMenu(host, menus, 0, 4);          // a member's six rows: 查看信息 加为好友 聊天 退出公会 公会消息 驻地传送
            host.until("the messages", () -> menu.sceneId == 67 && menu.visible, 100);
            host.frames(5);
            host.shot(new java.io.File("target/dbg"), "messages");
            assertEquals(map.playerPet.name + "\u52a0\u5165\u4e86\u516c\u4f1a", map.manager.tertiaryList.findCell(0).getText());
        }
    }
}
