package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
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
import org.robolectric.shadows.ShadowDialog;

/** Chat, friends, team and mail (jobs 42 to 45) against the stand-in, the other player played by OtherPlayer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ChatJobsTest {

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

    /** The main menu's entry in column col, row row (3 x 4 buttons), tapped to select and again to confirm. */
    private static void mainMenu(GameHost host, int col, int row) {
        host.key(5);
        host.frames(2);
        host.tap(70 + col * 90, 197 + row * 33);
        host.tap(70 + col * 90, 197 + row * 33);
    }

    /** The chat lines the channel screen holds, oldest first. */
    private static List<String> lines(ChatScreen chat) throws ReflectiveOperationException {
        Field f = ChatScreen.class.getDeclaredField("messageTexts");
        f.setAccessible(true);
        List<String> lines = new ArrayList<>();
        for (String line : (String[]) f.get(chat)) {
            if (line != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The texts of the chat lines the server relayed to the other player. */
    private static List<String> heard(OtherPlayer other) throws IOException {
        other.send(new PacketBuffer(16848));
        List<String> texts = new ArrayList<>();
        for (PacketRecord r : other.pushed) {
            if (r.chunkType == 16832) {
                DataInputStream in = r.openStream();
                in.skipBytes(10);
                texts.add(r.readString());
            }
        }
        return texts;
    }

    /** A chat line from the other player: type; target; text; confirmed. */
    private static PacketBuffer say(int type, int target, String text) {
        PacketBuffer p = new PacketBuffer(16833);
        p.writeByte(type);
        p.writeInt(target);
        p.writeString(text);
        p.writeByte(0);
        return p;
    }

    /** Types text into the chat input (key 23 opens it) and sends it (key 23). */
    private static void write(GameHost host, String text) {
        host.key(23);
        host.type(text);
        host.key(23);
    }

    @Test
    public void chatOnTheChannelsReachesTheOtherPlayerAndPrivateChatOnlyItsTarget() throws Exception {
        GameHost host = new GameHost();
        GameState map = world(host);
        ChatScreen chat = map.manager.shopPanel;
        String me = map.playerPet.name;
        try (OtherPlayer bob = new OtherPlayer("Bob"); OtherPlayer cal = new OtherPlayer("Cal")) {
            host.key(18);
            host.until("the channels", () -> chat.sceneId == 59 && chat.isCurrent(), 20);
            host.tap(143, 50);                      // 地: the local channel
            host.tap(143, 50);
            host.until("the input scene", () -> chat.sceneId == 50, 20);
            write(host, "hi here");
            assertTrue(lines(chat).contains(me + ": hi here"));
            host.key(23);                           // an empty message is not sent: the input opens again
            host.type("");
            int shown = lines(chat).size();
            host.key(23);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            host.type("");
            assertEquals(shown, lines(chat).size());
            host.until("the line at the other player", () -> {
                try {
                    return heard(bob).contains(me + ": hi here");
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            assertEquals(heard(bob).toString(), 1, heard(bob).size());

            bob.send(say(1, map.playerPet.timer, "psst"));
            host.until("the private line", () -> {
                try {
                    return lines(chat).contains("Bob: psst");
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            assertFalse(heard(cal).contains("Bob: psst"));
        }
    }

    @Test
    public void theWorldChannelIsFreeOnceThenAsksToPay() throws Exception {
        GameHost host = new GameHost();
        GameState map = world(host);
        ChatScreen chat = map.manager.shopPanel;
        String me = map.playerPet.name;
        host.key(18);
        host.until("the channels", () -> chat.sceneId == 59 && chat.isCurrent(), 20);
        host.tap(111, 50);                          // 世: the world channel
        host.tap(111, 50);
        host.until("the input scene", () -> chat.sceneId == 50, 20);
        write(host, "hello world");
        host.until("the free line", () -> {
            try {
                return lines(chat).contains(me + ": hello world");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 60);
        write(host, "again");
        host.until("the paid notice", () -> map.manager.messagePanel.dialogId == 372 && map.manager.messagePanel.visible, 60);
        assertFalse(lines(chat).contains(me + ": again"));
        host.tap(20, 465);
        host.frames(2);
        assertTrue(lines(chat).contains(me + ": again"));
    }

    @Test
    public void friendsOpenOnAnEmptyListAndTheTeamNeedsATeam() {
        GameHost host = new GameHost();
        GameState map = world(host);
        CharacterMenuPanel menus = map.manager.guildPanel;
        mainMenu(host, 0, 2);                       // 好友
        host.until("the friends page", () -> menus.sceneId == 49 && menus.isCurrent(), 60);
        assertEquals(0, menus.friendTable.rowCount);
        host.key(4);
        mainMenu(host, 0, 1);                       // 队伍
        host.until("no team", () -> map.manager.messagePanel.dialogId == 324 && map.manager.messagePanel.visible, 20);
    }

    /** The page's menu (5: the friends' or the mail's) and its row k, tapped to select and again to confirm. */
    private static void friendMenu(GameHost host, int k) {
        host.frames(3);
        host.key(5);
        host.frames(2);
        host.tap(50, 272 + k * 48);
        host.tap(50, 272 + k * 48);
        host.frames(2);
    }

    @Test
    public void friendsAddByNameChatAndDelete() throws Exception {
        GameHost host = new GameHost();
        GameState map = world(host);
        CharacterMenuPanel menus = map.manager.guildPanel;
        try (OtherPlayer eve = new OtherPlayer("Eve")) {
            mainMenu(host, 0, 2);                   // 好友
            host.until("the friends page", () -> menus.sceneId == 49 && menus.isCurrent(), 60);
            friendMenu(host, 1);                    // 添加好友: a name nobody has is refused
            host.type("Nobody");
            host.tap(20, 465);
            host.until("the refusal", () -> !map.manager.friendPanel.visible, 60);
            assertEquals(0, menus.friendTable.rowCount);
            friendMenu(host, 1);
            host.type("Eve");
            host.tap(20, 465);
            host.until("the new friend", () -> menus.friendTable.rowCount == 1, 60);
            assertEquals("Eve", menus.friendTable.getString(1, 0));
            host.tap(20, 465);                      // OK on the notice of the new friend
            host.frames(5);
            friendMenu(host, 0);                    // 好友聊天: Eve is online
            host.type("hi eve");
            String me = map.playerPet.name;
            host.until("the line at Eve", () -> {
                try {
                    return heard(eve).contains(me + ": hi eve");
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            friendMenu(host, 2);                    // 删除好友, confirmed
            host.tap(20, 465);
            host.until("the friend deleted", () -> (menus.friendTable.getByte((byte) 9, 0) & 0x20) == 0, 60);
        }
    }

    @Test
    public void mailFromTheOtherPlayerAndTheGiftIsReadTakenAndDeleted() throws Exception {
        GameHost host = new GameHost();
        GameState map = world(host);
        CharacterMenuPanel menus = map.manager.guildPanel;
        try (OtherPlayer fay = new OtherPlayer("Fay")) {
            PacketBuffer add = new PacketBuffer(16672); // Fay adds the player as a friend: a mail tells of it
            add.writeByte(0);
            add.writeInt(map.playerPet.timer);
            fay.send(add);
        }
        mainMenu(host, 2, 1);                       // 邮件
        host.until("the mail list", () -> menus.sceneId == 28 && menus.isCurrent(), 60);
        assertEquals(2, menus.mailTable.rowCount);
        assertEquals("Fay", menus.mailTable.getString(2, 0));
        host.key(20);                               // the gift, 查看
        friendMenu(host, 0);
        host.until("the gift", () -> menus.sceneId == 29, 60);
        int gold = map.manager.worldPanel.scoreA;
        host.key(5);                                // 取附件
        host.until("the gold", () -> map.manager.worldPanel.scoreA == gold + 100, 60);
        host.until("its notice", () -> map.manager.messagePanel.dialogId == 120 && map.manager.messagePanel.visible, 20);
        host.tap(20, 465);
        host.frames(3);
        host.key(4);
        host.until("the list", () -> menus.sceneId == 28, 20);
        assertEquals(8, menus.mailTable.getByte((byte) 6, 1));
        friendMenu(host, 2);                        // 删除已读, confirmed: Fay's stays
        host.tap(20, 465);
        host.until("the read one deleted", () -> menus.mailTable.rowCount == 1, 60);
        friendMenu(host, 3);                        // 删除全部, confirmed
        host.tap(20, 465);
        host.until("all deleted", () -> menus.mailTable.rowCount == 0, 60);
        host.key(5);                                // an empty list has no menu
        assertFalse(map.manager.friendPanel.visible);
    }
}
