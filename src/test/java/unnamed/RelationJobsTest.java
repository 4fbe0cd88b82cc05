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

    /** The other player says a line on the local channel; the game's #, its 地 tab, 菜单 on the line: the popup. */
    private static ChatScreen popup(GameHost host, GameState map, OtherPlayer other) throws IOException {
        ChatScreen chat = map.manager.shopPanel;
        PacketBuffer line = new PacketBuffer(16833);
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
        return chat;
    }

    /** Back keys until the map has the keys again. */
    private static void back(GameHost host, GameState map) {
        for (int k = 0; k < 6 && !map.isCurrent(); k++) {
            host.key(4);
            host.frames(3);
        }
        assertTrue(map.isCurrent());
    }

    /** 社交 → 师徒: the relation table (CMP 85). */
    private static CharacterMenuPanel relations(GameHost host, GameState map) {
        CharacterMenuPanel menu = map.manager.guildPanel;
        host.key(5);
        host.choose(4);
        host.choose(6);
        host.until("the relation table", () -> menu.sceneId == 85 && menu.visible, 100);
        return menu;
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
            popup(host, map, pupil);
            for (int k = 0; k < 6; k++) {
                host.key(20);
            }
            host.key(23);
            until(host, map, 392);
            host.key(23);
            host.until("the invitation at Pupil", () -> pupil.heard(16687) != null, 600);
            PacketBuffer yes = new PacketBuffer(16686);
            yes.writeInt(pupil.heard(16687).openStream().readInt());
            yes.writeByte(1);
            pupil.send(yes);
            back(host, map);
            CharacterMenuPanel menu = relations(host, map);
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
            assertEquals(0, pupil.send(new PacketBuffer(16684)).openStream().readShort());
        }
    }

    /** Job 48: Elder (OtherPlayer) asks the game's character; dialog 394 accepted (16686, dialog 397): its table lists its master. */
    @Test
    public void aNewCharacterAcceptsElderAsMaster() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        try (OtherPlayer elder = new OtherPlayer("elder", "elder")) {
            PacketBuffer ask = new PacketBuffer(16687);
            ask.writeInt(map.playerPet.timer);
            elder.send(ask);
            until(host, map, 394);
            host.key(23);
            until(host, map, 397);
            host.key(23);
            back(host, map);
            CharacterMenuPanel menu = relations(host, map);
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
            popup(host, map, other);
            for (int k = 0; k < 8; k++) {
                host.key(20);
            }
            assertEquals(5, map.manager.friendPanel.cursor);
        }
    }
}
