/*
 * Tests chat, friends, team and mail between the player's GameHost and OtherPlayer clients, which
 * send packets and record what is pushed to them. heard() asks the server with a 16848 packet and
 * then picks the 16832 records out of an other player's pushed list; lines() reads the chat
 * screen's line array through reflection. The static server socket opens before the first test and
 * closes after the last. Each other player lives in a try-with-resources block, so it is closed
 * when its test leaves the block, even on failure.
 */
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

    /**
     * Kept only so that stopServer can close the socket after the last test of the class.
     */
    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** The main menu's entry in column col, row row (3 x 4 buttons), tapped to select and again to confirm. */
    private static void mainMenu(GameHost host, int col, int row) {
        host.key(5);
        host.frames(2);
        // Buttons are 90 pixels apart across and 33 down from (70, 197), so column 2, row 1 is
        // tapped at (250, 230).
        host.tap(70 + col * 90, 197 + row * 33);
        host.tap(70 + col * 90, 197 + row * 33);
    }

    /** The chat lines the channel screen holds, oldest first. */
    private static List<String> lines(ChatScreen chat) throws ReflectiveOperationException {
        // messageTexts is private, so it is read through reflection; null entries are skipped, so
        // the list holds only the lines actually stored.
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
        // A 16848 packet goes out before the pushed records are scanned. For each 16832 record,
        // the first 10 bytes of its stream are skipped before its string is read.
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

    /** Types text into the chat input (key 23 opens it) and sends it (key 23). */
    private static void write(GameHost host, String text) {
        host.key(23);
        host.type(text);
        host.key(23);
    }

    @Test
    public void chatOnTheChannelsReachesTheOtherPlayerAndPrivateChatOnlyItsTarget() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        ChatScreen chat = map.manager.shopPanel;
        String me = map.playerPet.name;
        // Two other players, so a test can show that a line reaches one of them and not the other.
        try (OtherPlayer bob = new OtherPlayer("Bob"); OtherPlayer cal = new OtherPlayer("Cal")) {
            // Key 18 opens the channels (scene 59), and the two taps at (143, 50) select and
            // confirm the local channel.
            host.key(18);
            host.until("the channels", () -> chat.sceneId == 59 && chat.isCurrent(), 20);
            host.tap(143, 50);                      // 地: the local channel
            host.tap(143, 50);
            host.until("the input scene", () -> chat.sceneId == 50, 20);
            write(host, "hi here");
            assertTrue(lines(chat).contains(me + ": hi here"));
            host.key(23);                           // an empty message is not sent: the input opens again
            host.type("");
            // The count is taken before the empty send, so a line added by it would show up as a
            // difference; the dialog showing again is the reopened input.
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
            // Bob must have heard exactly one line, so the empty attempt reached nobody.
            assertEquals(heard(bob).toString(), 1, heard(bob).size());

            // Bob sends on channel 1 to the player's timer, which these tests use as the player's
            // id; Cal must not hear it.
            bob.send(GameHost.say(1, map.playerPet.timer, "psst"));
            host.until("the private line", () -> {
                try {
                    return lines(chat).contains("Bob: psst");
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            assertFalse(heard(cal).contains("Bob: psst"));

            host.key(4);                            // 私: Bob's line, confirmed: a reply to him alone
            host.frames(3);
            host.tap(175, 50);
            host.key(23);
            host.until("the reply scene", () -> chat.sceneId == 50, 20);
            write(host, "yes bob");
            // The reply must reach Bob and not Cal, while the emote further down goes to the local
            // channel and so reaches both.
            host.until("the reply at Bob", () -> {
                try {
                    return heard(bob).contains(me + ": yes bob");
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            assertFalse(heard(cal).contains(me + ": yes bob"));

            host.key(22);                           // 地, second in the chat list: an emote (表情) goes there, not to Bob
            host.key(5);
            host.until("the emotes", () -> chat.sceneId == 35, 20);
            host.key(5);
            host.until("the input scene", () -> chat.sceneId == 50, 20);
            host.key(23);
            host.until("the emote at Bob", () -> {
                try {
                    return heard(bob).contains(me + ": \u2460");
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            assertTrue(heard(cal).contains(me + ": \u2460"));

            host.key(4);                            // 私, 菜单 on Bob's line (below the reply): 加为好友, confirmed
            host.frames(3);
            host.tap(175, 50);
            host.key(20);
            host.key(5);
            host.until("the popup", () -> chat.sceneId == 52, 20);
            // Row 3 of the popup adds Bob as a friend, and the tap at (20, 465) is the OK these
            // tests use on every confirmation; the result is 351.
            host.confirmRow(3);
            host.tap(20, 465);
            host.until("the friend added", () -> map.manager.messagePanel.dialogId == 351 && map.manager.messagePanel.visible, 60);

            bob.send(new PacketBuffer(16644));      // Bob logs out: a private line to him is refused with a notice
            host.tap(20, 465);
            host.frames(3);
            host.key(4);
            host.frames(3);
            host.tap(175, 50);
            host.key(20);
            host.key(23);
            host.until("the reply scene", () -> chat.sceneId == 50, 20);
            write(host, "still there?");
            // The refusal shows as a visible box with dialog id -1.
            host.until("the notice", () -> map.manager.messagePanel.visible && map.manager.messagePanel.dialogId == -1, 600);
        }
    }

    @Test
    public void theWorldChannelIsFreeOnceThenAsksToPay() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        ChatScreen chat = map.manager.shopPanel;
        String me = map.playerPet.name;
        host.key(18);
        host.until("the channels", () -> chat.sceneId == 59 && chat.isCurrent(), 20);
        // The taps at (111, 50) select the world channel. The first line appears at once; the
        // second brings up 372 and is held until its OK, after which it shows.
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
        GameState map = host.world();
        CharacterMenuPanel menus = map.manager.guildPanel;
        mainMenu(host, 0, 2);                       // 好友
        host.until("the friends page", () -> menus.sceneId == 49 && menus.isCurrent(), 60);
        // A new player's friend table has no rows; the 队伍 entry without a team brings up 324.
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
        // Rows are 48 pixels apart from y 272, so row 2 (删除好友 or 删除已读) is tapped at y 368.
        host.tap(50, 272 + k * 48);
        host.tap(50, 272 + k * 48);
        host.frames(2);
    }

    @Test
    public void friendsAddByNameChatAndDelete() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menus = map.manager.guildPanel;
        try (OtherPlayer eve = new OtherPlayer("Eve")) {
            mainMenu(host, 0, 2);                   // 好友
            host.until("the friends page", () -> menus.sceneId == 49 && menus.isCurrent(), 60);
            friendMenu(host, 1);                    // 添加好友: a name nobody has is refused
            host.type("Nobody");
            host.tap(20, 465);
            // A name no player has is refused with 222, and the friend table stays empty.
            host.until("the refusal", () -> map.manager.messagePanel.dialogId == 222 && map.manager.messagePanel.visible, 60);
            assertEquals(0, menus.friendTable.rowCount);
            host.tap(20, 465);                      // OK on the refusal closes the menu (196830)
            host.until("the menu closed", () -> !map.manager.friendPanel.visible, 20);
            friendMenu(host, 1);
            host.type("Eve");
            host.tap(20, 465);
            // The new friend's name is in column 1 of row 0; the list is rebuilt when the page is
            // opened again, and she is still there.
            host.until("the new friend", () -> menus.friendTable.rowCount == 1, 60);
            assertEquals("Eve", menus.friendTable.getString(1, 0));
            host.frames(5);
            host.key(4);                            // the page again: the full list (16674)
            host.frames(3);
            assertFalse(menus.visible);
            mainMenu(host, 0, 2);
            host.until("the full list", () -> menus.sceneId == 49 && menus.isCurrent() && menus.friendTable.rowCount == 1, 60);
            assertEquals("Eve", menus.friendTable.getString(1, 0));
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
            eve.send(new PacketBuffer(16644));      // Eve logs out: the list shows her offline, and chat with her is refused (326)
            host.key(4);
            host.frames(3);
            mainMenu(host, 0, 2);
            // Column 8 of Eve's row drops to 0 once she logs out. Right after that, 好友聊天 is
            // refused with 326 within friendMenu's own frames, without any wait.
            host.until("Eve offline", () -> menus.isCurrent() && menus.friendTable.getShort((short) 8, 0) == 0, 60);
            friendMenu(host, 0);
            assertEquals(326, map.manager.messagePanel.dialogId);
            host.tap(20, 465);
            host.frames(3);
            host.key(4);
            friendMenu(host, 2);                    // 删除好友, confirmed
            host.tap(20, 465);
            // Deleting clears bit 0x20 of column 9 in the first row.
            host.until("the friend deleted", () -> (menus.friendTable.getByte((byte) 9, 0) & 0x20) == 0, 60);
        }
    }

    @Test
    public void mailFromTheOtherPlayerInPagesAndTheGiftIsReadTakenAndDeleted() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menus = map.manager.guildPanel;
        try (OtherPlayer fay = new OtherPlayer("Fay")) {
            for (int k = 0; k < 8; k++) {           // Fay adds the player as a friend (a mail tells of it) and deletes it, 8 times
                fay.send(CharacterMenuPanel.makeRequestWithArgs(map.playerPet.timer, false));
                fay.send(CharacterMenuPanel.makeUseRequest(map.playerPet.timer));
            }
        }
        // Fay's block has already closed here, yet her eight mails still show on the first page.
        mainMenu(host, 2, 1);                       // 邮件: Fay's eight on the first page, the gift on the second
        host.until("the mail list", () -> menus.sceneId == 28 && menus.isCurrent(), 60);
        assertEquals(8, menus.mailTable.rowCount);
        assertEquals("Fay", menus.mailTable.getString(2, 0));
        // Key 22 turns to page 1, which holds just the gift.
        host.key(22);
        host.until("the second page", () -> menus.mailPage == 1 && menus.mailTable.rowCount == 1, 60);
        friendMenu(host, 0);                        // the gift, 查看
        host.until("the gift", () -> menus.sceneId == 29, 60);
        // The gold is read before 取附件, so the +100 from the gift can be checked exactly; the
        // notice 120 follows.
        int gold = map.manager.worldPanel.scoreA;
        host.key(5);                                // 取附件
        host.until("the gold", () -> map.manager.worldPanel.scoreA == gold + 100, 60);
        host.until("its notice", () -> map.manager.messagePanel.dialogId == 120 && map.manager.messagePanel.visible, 20);
        host.tap(20, 465);
        host.frames(3);
        host.key(4);
        host.until("the list", () -> menus.sceneId == 28, 20);
        assertEquals(8, menus.mailTable.getByte((byte) 6, 0));
        friendMenu(host, 2);                        // 删除已读, confirmed: Fay's stay, on the first page
        host.tap(20, 465);
        // Deleting the read mail leaves Fay's eight and turns the list back to page 0.
        host.until("the read one deleted", () -> menus.mailPage == 0 && menus.mailTable.rowCount == 8, 60);
        friendMenu(host, 3);                        // 删除全部, confirmed
        host.tap(20, 465);
        host.until("all deleted", () -> menus.mailTable.rowCount == 0, 60);
        host.key(5);                                // an empty list has no menu
        assertFalse(map.manager.friendPanel.visible);
    }

    @Test
    public void aTeamFromAChatLineItsListPromoteLeaveAnInvitationAKickAndAnApplication() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameSync me = map.manager.worldPanel;
        CharacterMenuPanel menus = map.manager.guildPanel;
        ChatScreen chat = map.manager.shopPanel;
        try (OtherPlayer gus = new OtherPlayer("Gus")) {
            host.chatPopup(map, gus, "team?");      // 菜单 on his line: 邀请入队
            assertTrue(lines(chat).contains("Gus: team?"));
            // Row 4 of the popup is 邀请入队. The wait ends when Gus has a 16753 packet, and his
            // answer with 1 makes the team.
            host.confirmRow(4);
            host.until("the invitation at Gus", () -> gus.heard(16753) != null, 600);
            gus.send(map.manager.worldPanel.buildTeamAnswer(1, map.playerPet.timer, 1));
            // Row 1, column 0 of the team table holds Gus's id while the player leads; once Gus
            // leads, row 0 holds his id.
            host.until("the team", () -> me.activeIndex > 0 && me.scoreTable.getIntValue(0, 1) == gus.charId, 600);
            gus.send(GameHost.say(5, gus.charId, "go"));     // the team channel reaches the team
            host.until("his team line", () -> {
                try {
                    return lines(chat).contains("Gus: go");
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }, 600);
            host.key(4);                            // the popup, then the channels closed
            host.frames(3);
            host.key(4);
            host.frames(3);
            mainMenu(host, 0, 1);                   // 队伍: the player leads, Gus second
            host.until("the team list", () -> menus.sceneId == 20 && menus.isCurrent(), 20);
            assertEquals(map.playerPet.name, me.scoreTable.getString(4, 0));
            // Taps select and confirm Gus's row, then 提升队长 at (208, 312), then OK; afterwards the
            // player's party role is 1.
            host.tap(160, 183);                     // Gus's row, 菜单: 提升队长, confirmed
            host.tap(160, 183);
            host.tap(208, 312);
            host.tap(208, 312);
            host.tap(20, 465);
            host.until("Gus leads", () -> map.playerPet.partyRole == 1 && me.scoreTable.getIntValue(0, 0) == gus.charId, 60);
            host.frames(3);
            host.tap(20, 465);                      // OK on the notice, then 菜单: 退出队伍, confirmed
            host.frames(3);
            host.key(5);
            host.frames(2);
            // (208, 264) is 退出队伍 in the menu, and activeIndex 0 means no team.
            host.tap(208, 264);
            host.tap(208, 264);
            host.tap(20, 465);
            host.until("no team", () -> me.activeIndex == 0, 60);

            PacketBuffer make = map.manager.worldPanel.buildCreateTeamRequest(); // Gus alone again: a team of his own, and the player invited
            gus.send(make);
            // Gus invites the player, who sees 35; OK joins Gus's team, and a 16757 packet
            // carrying the player's id kicks the player out again.
            gus.send(map.manager.worldPanel.buildTeamRequest(1, map.playerPet.timer));
            host.until("the invitation", () -> map.manager.messagePanel.dialogId == 35 && map.manager.messagePanel.visible, 600);
            host.tap(20, 465);
            host.until("in Gus's team", () -> me.activeIndex > 0 && me.scoreTable.getIntValue(0, 0) == gus.charId, 600);
            PacketBuffer kick = new PacketBuffer(16757);
            kick.writeInt(map.playerPet.timer);
            gus.send(kick);
            host.until("kicked", () -> me.activeIndex == 0, 600);
            gus.send(make);                         // Gus alone has no team left: a new one
            host.frames(3);
            host.tap(20, 465);                      // OK on the notice; #, 地, 菜单 on Gus's line: 申请入队
            host.frames(3);
            host.chatPopup(map);
            // Row 5 of the popup is 申请入队. Once Gus accepts, the player is in row 1, under Gus.
            host.confirmRow(5);
            host.until("the application at Gus", () -> gus.heard(16753) != null, 600);
            gus.send(map.manager.worldPanel.buildTeamAnswer(0, map.playerPet.timer, 1));
            host.until("in Gus's team again", () -> me.activeIndex > 0 && me.scoreTable.getIntValue(0, 1) == map.playerPet.timer, 600);
        }
    }
}
