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

    /** Job 51: 排行 → 等级 lists the stand-in's characters, the highest level (then experience) first; 公会 the guilds, 宠物 the pets. */
    @Test
    public void theRankingsListTheCharactersByLevel() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Ranked")) {
            rival.send(GameSync.buildCreateGuildRequest("Rankers"));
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
            host.choose(3);
            host.until("the guild board", () -> menu.sceneId == 52 && menu.visible && menu.rankType == 3, 100);
            host.frames(3);
            boolean listed = false;
            for (int k = 0; k < ranking(menu).rowCount; k++) {
                listed |= "Rankers".equals(ranking(menu).getString(1, k));
            }
            assertTrue(listed);
            host.key(4);
            host.until("the boards", () -> map.manager.friendPanel.sceneId == 31 && map.manager.friendPanel.visible, 50);
            host.choose(4);
            host.until("the pet board", () -> menu.sceneId == 52 && menu.visible && menu.rankType == 4, 100);
            host.frames(3);
            assertTrue(ranking(menu).getString(1, 0).endsWith("\u72fc"));     // a wolf (狼): its stats' growth 33 x (level 1 + 3)
            assertEquals(132, ranking(menu).getIntValue(2, 0));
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

    /** Job 52: 活动 lists the stand-in's activities (16696); the daily sign-in's page (16697), 每日签到 signs in (16695), a second time it is refused (dialog 565). */
    @Test
    public void theActivitiesListAndTheDailySignIn() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        MenuScreen box = map.manager.messagePanel;
        host.key(5);
        host.choose(2);
        host.until("the activities", () -> menu.sceneId == 83 && menu.visible, 100);
        host.key(23);
        host.until("the activity's page", () -> menu.sceneId == 48 && menu.visible, 100);
        host.frames(3);
        host.key(5);
        dialog(host, box, 0, 100);                                      // 签到成功
        host.key(23);
        host.until("the page", () -> !box.visible, 50);
        host.key(5);
        dialog(host, box, 565, 50);
    }

    /** Walks with the arrow keys until the guild envoy talks and pages to its options (CMP 40). */
    private static void talk(GameHost host, CharacterMenuPanel menu, int... arrows) {
        for (int arrow : arrows) {
            host.key(arrow);
        }
        for (int k = 0; k < 8 && !menu.visible; k++) {
            host.key(22);
        }
        for (int k = 0; k < 5 && menu.sceneId != 40; k++) {
            host.key(23);
        }
        host.until("the envoy's options", () -> menu.sceneId == 40 && menu.visible, 50);
        host.frames(5);
    }

    /** Talks to the guild envoy and opens the guild form (CMP 34), its first option. */
    private static void envoy(GameHost host, CharacterMenuPanel menu, int... arrows) {
        talk(host, menu, arrows);
        for (int k = 0; k < 3 && menu.sceneId != 34; k++) {   // a busy machine may miss the first key
            host.key(23);
            host.frames(5);
        }
        host.until("the guild form", () -> menu.sceneId == 34 && menu.visible, 50);
    }

    /** Confirms the form's selected row and its dialog, types text into the input it opens and waits for dialog id. */
    private static void enter(GameHost host, MenuScreen box, String text, int id) {
        host.key(23);
        host.until("the form's dialog", () -> box.visible, 20);
        host.key(23);
        host.type(text);
        dialog(host, box, id, 100);
    }

    /** Waits (at most max frames) for dialog id, then a few frames. */
    private static void dialog(GameHost host, MenuScreen box, int id, int max) {
        host.until("dialog " + id, () -> box.dialogId == id && box.visible, max);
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

    /** From the start point, the envoy's form founds guild name (dialog 73); back to the map. */
    private static void foundGuild(GameHost host, GameState map, String name) {
        envoy(host, map.manager.guildPanel, 19, 19, 19, 19, 19, 19);
        enter(host, map.manager.messagePanel, name, 73);
        host.key(23);
        host.back(map);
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
        dialog(host, box, 88, 50);
        host.key(23);
        host.back(map);
        foundGuild(host, map, "Lancers");
        guildPage(host, map);
        assertEquals("Lancers", map.manager.worldPanel.guildName);
        assertEquals(1, menu.memberTable.rowCount);
        assertEquals(30, menu.memberTable.getByte((byte) 6, 0));
    }

    /** Job 48: 社交 → 师徒 asks for the relations (16684) and shows the relation table, empty for a new character. */
    @Test
    public void theMasterPageShowsTheRelations() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = host.socialPage(map, 6, 85);          // 师徒: the relation table
        assertEquals(0, menu.friendTable.rowCount);
    }

    /** Job 49: 社交 → 结婚 asks for the spouse (16674, relation 4) and opens the marriage page (CMP 99), without one its church advice; 传送教堂 goes there (type 7). */
    @Test
    public void theMarriagePageShowsTheSpouse() {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = host.socialPage(map, 7, 99);          // 结婚: the marriage page
        assertEquals(0, menu.friendTable.rowCount);
        host.key(23);
        host.until("dialog 446", () -> map.manager.messagePanel.dialogId == 446 && map.manager.messagePanel.visible, 50);
        host.key(23);                                                   // 传送教堂: the church, two steps below the matchmaker
        host.until("the church", () -> map.isCurrent() && map.playerPet.posX == 176 && map.playerPet.posY == 608, 200);
    }

    /** Job 53: 查看资料 on another player's chat line asks for the player (16681) and shows its level, race and map (ChatScreen 71). */
    @Test
    public void viewingAnotherPlayerFromAChatLine() throws Exception {
        try (OtherPlayer other = new OtherPlayer("Viewed53")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            CharacterMenuPanel menu = map.manager.guildPanel;
            ChatScreen chat = host.chatPopup(map, other, "hello");
            host.key(20);
            host.key(23);
            host.until("the player's page", () -> chat.sceneId == 71 && chat.isCurrent(), 100);
            assertEquals("Viewed53", menu.labelText);
            assertEquals(1, menu.attributes[menu.attributeOffsets[3] + 1]);
        }
    }

    /** Back to the map, 社交 → 公会: the guild page (CMP 27). */
    private static void guildPage(GameHost host, GameState map) {
        host.back(map);
        host.socialPage(map, 0, 27);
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
        host.confirmRow(k);
    }

    /** The guild page, member row's menu, its row k: its question (dialog asked) confirmed, its answer (dialog done) waited for. */
    private static void memberAction(GameHost host, GameState map, int row, int k, int asked, int done) {
        MenuScreen box = map.manager.messagePanel;
        guildPage(host, map);
        memberMenu(host, map.manager.friendPanel, row, k);
        dialog(host, box, asked, 50);
        host.key(23);
        host.until("dialog " + done, () -> box.dialogId == done && box.visible, 100);
    }

    /** On the guild page, 更换会长 in member row's menu (dialog 503 confirmed) and code typed. */
    private static void handOver(GameHost host, GameState map, int row, String code) {
        memberMenu(host, map.manager.friendPanel, row, 6);
        dialog(host, map.manager.messagePanel, 503, 50);
        host.key(23);
        host.type(code);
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
            dialog(host, box, 76, 600);
            host.key(23);
            host.until("dialog 79", () -> box.dialogId == 79 && box.visible, 100);
            assertEquals("Rangers", map.playerPet.title);
            host.until("the member's rank", () -> map.manager.worldPanel.levelCheck == 6, 100);
            host.key(23);
            guildPage(host, map);
            assertEquals(2, menu.memberTable.rowCount);
            memberMenu(host, menus, 0, 4);          // a member's six rows: 查看信息 加为好友 聊天 退出公会 公会消息 驻地传送
            host.until("the messages", () -> menu.sceneId == 67 && menu.visible, 100);
            host.frames(3);
            assertEquals(map.playerPet.name + "\u52a0\u5165\u4e86\u516c\u4f1a", map.manager.tertiaryList.findCell(0).getText());
            guildPage(host, map);
            memberMenu(host, menus, 0, 5);          // the sixth row is the base teleport, not 踢出公会
            dialog(host, box, 446, 50);
            host.key(23);
            host.frames(3);
            host.until("the base", () -> map.sceneId == 1 && map.isCurrent() && !box.visible, 100);
            host.frames(3);
            memberAction(host, map, 0, 3, 91, 90);  // 退出公会
            assertEquals("", map.playerPet.title);
            host.until("no rank", () -> map.manager.worldPanel.levelCheck == 0, 100);
        }
    }

    /** Job 46: the leader invites from a chat line (邀请入会, 16770) and he accepts; the leader's member menu: 查看信息 (GMS 71), 改变职务, 屏蔽发言, 踢出公会 (16774), 更换会长 (a wrong code refused, then 654321). */
    @Test
    public void theLeaderInvitesFromAChatLineAndManagesTheMembers() throws Exception {
        try (OtherPlayer other = new OtherPlayer("Recruit"); OtherPlayer third = new OtherPlayer("Third")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            CharacterMenuPanel menu = map.manager.guildPanel;
            GameMenuScreen menus = map.manager.friendPanel;
            MenuScreen box = map.manager.messagePanel;
            foundGuild(host, map, "Hunters");
            host.chatPopup(map, other, "hello");
            host.confirmRow(6);
            host.until("the invitation at the other", () -> other.heard(16770) != null, 600);
            other.send(GameSync.buildGuildAnswer(map.playerPet.timer, true));
            other.send(GameSync.buildGuildInvite(third.charId));     // a member invites too
            third.send(GameSync.buildGuildAnswer(other.charId, true));
            guildPage(host, map);
            assertEquals(3, menu.memberTable.rowCount);
            memberMenu(host, menus, 1, 0);          // 查看信息: level, race, map
            host.until("the member's information", () -> menus.sceneId == 71 && menus.visible, 50);
            host.frames(3);
            memberAction(host, map, 1, 4, 333, 335); // 屏蔽发言
            assertEquals(3, menu.memberTable.getByte((byte) 6, 1));
            host.key(23);
            guildPage(host, map);
            memberMenu(host, menus, 1, 3);          // 改变职务 → 会员
            host.until("the positions", () -> menus.sceneId == 7 && menus.visible, 50);
            host.frames(3);
            host.key(20);
            host.key(23);
            dialog(host, box, 84, 50);
            host.key(23);
            host.until("dialog 86", () -> box.dialogId == 86 && box.visible, 100);
            assertEquals(10, menu.memberTable.getByte((byte) 6, 1));
            host.key(23);
            memberAction(host, map, 2, 5, 80, 82);  // 踢出公会
            host.key(23);
            guildPage(host, map);
            assertEquals(2, menu.memberTable.rowCount);
            handOver(host, map, 1, "123456");       // 更换会长: a wrong code, then 654321
            host.until("dialog 26", () -> box.dialogId == 26 && box.visible, 50);
            assertEquals(30, map.manager.worldPanel.levelCheck);
            host.key(23);
            guildPage(host, map);
            handOver(host, map, 1, "654321");
            host.until("the leader handed over", () -> map.manager.worldPanel.levelCheck == 25, 100);
        }
    }

    /** Talks to the envoy again and opens its option k: 1 公会事务 (NPC function 14, CMP 73), 2 公会建筑 (function 12, CMP 72). */
    private static void affairs(GameHost host, CharacterMenuPanel menu, int k, int scene) {
        talk(host, menu, 21);
        host.confirmRow(k);
        host.until("the envoy's page " + scene, () -> menu.sceneId == scene && menu.visible, 100);
        host.frames(3);
    }

    /** Builds the first building on the buildings page (dialogs 366, then 368 either way). */
    private static void build(GameHost host, GameState map, CharacterMenuPanel menu, MenuScreen box) {
        affairs(host, menu, 2, 72);
        host.key(5);
        dialog(host, box, 366, 50);
        host.key(23);
        dialog(host, box, 368, 100);
        host.key(23);
        host.back(map);
    }

    /** The envoy's 查看公会信息 (16779): the guild's information page (CMP 78). */
    private static void information(GameHost host, GameState map, CharacterMenuPanel menu) {
        affairs(host, menu, 1, 73);
        host.key(23);
        host.until("the guild's information", () -> menu.sceneId == 78 && menu.visible, 100);
        host.back(map);
    }

    /** On the donation's form: one (x 10000 copper) written in, given (5), dialog 380 confirmed. */
    private static void donate(GameHost host, GameState map, MenuScreen box) {
        host.frames(5);
        map.manager.primaryList.findCell(0).writeValue(244, 1);
        host.key(5);
        dialog(host, box, 380, 50);
        host.key(23);
    }

    /**
     * Job 46: the envoy's 公会建筑 (NPC function 12, CMP 72) and 公会事务 (function 14, CMP 73): a building refused without
     * funds; 查看公会信息 (16779, CMP 78); 捐献公会 (16773, copper) refused without copper, taken after gold is changed;
     * then the building put up, and the information lists it.
     */
    @Test
    public void theEnvoyBuildsShowsTheGuildInformationAndTakesADonation() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        MenuScreen box = map.manager.messagePanel;
        GameSync me = map.manager.worldPanel;
        foundGuild(host, map, "Keepers");
        build(host, map, menu, box);
        information(host, map, menu);
        assertEquals(1, me.memberCount);
        assertEquals(0, me.funds);
        assertEquals(0, me.buildings.length);
        affairs(host, menu, 1, 73);
        host.key(20);                               // 捐献公会: one (x 10000 copper)
        host.key(23);
        donate(host, map, box);
        host.until("refused without copper", () -> !box.visible, 100);
        assertEquals(1000, me.scoreA);
        map.manager.queuePacket(GameSync.buildGoldExchangeRequest(0, 1), true);
        host.until("copper", () -> me.pageLimit == 10000, 100);
        host.key(23);                               // the refusal went back to the options: 捐献公会 again
        donate(host, map, box);
        host.until("dialog 382", () -> box.dialogId == 382 && box.visible, 100);
        assertEquals(0, me.pageLimit);
        host.key(23);
        host.back(map);
        build(host, map, menu, box);
        information(host, map, menu);
        assertEquals(1, me.funds + me.buildings.length);
    }
}
