/*
 * Tests NPC talk, NPC services and quests by walking a character on the map and reading the shared
 * guildPanel. talkTo walks until an NPC talks and pages on to the option list. options reads that
 * list's labels through reflection. choose moves the highlight to an option and confirms it. The
 * tests check the panel's sceneId, the message panel's dialogId and the quest and gold records
 * kept by StubServer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stub.StubServer;

/**
 * NPCs and quests on the stand-in's map (from the start point: the merchant three steps left, the
 * village head three steps down, the warehouse keeper and the innkeeper up-left): talk and the
 * services, accepting a quest, the quest log, handing a quest in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class NpcJobsTest {

    /**
     * Compared for exact equality with an option label, so it must match the label's text
     * character for character.
     */
    private static final String LETTER = "\u4efb\u52a1:\u6751\u957f\u7684\u4fe1(\u9001\u4fe1)"; // quest: the head's letter

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** Walks with the arrow key until the NPC there talks, then pages the talk to its option list. */
    private static CharacterMenuPanel talkTo(GameHost host, GameState map, int arrow) {
        // The same guildPanel serves the talk (32), the option list (40), the detail page (33),
        // the quest page (39) and the shops (35, 36, 64).
        CharacterMenuPanel menu = map.manager.guildPanel;
        // Makes at most eight steps and stops once the panel is visible; if no NPC talks, the
        // assert on 32 fails.
        for (int k = 0; k < 8 && !menu.visible; k++) {
            host.key(arrow);
        }
        assertEquals(32, menu.sceneId);
        // Presses key 23 at most five times, stopping as soon as sceneId reaches 40.
        for (int k = 0; k < 5 && menu.sceneId != 40; k++) {
            host.key(23);
        }
        assertEquals(40, menu.sceneId);
        return menu;
    }

    /** The option list's labels (CharacterMenuPanel.buttonLabels, filled by addOption). */
    private static List<String> options(CharacterMenuPanel menu) throws Exception {
        Field labels = CharacterMenuPanel.class.getDeclaredField("buttonLabels");
        labels.setAccessible(true);
        Field count = CharacterMenuPanel.class.getDeclaredField("optionCount");
        count.setAccessible(true);
        // optionCount is a Short, unboxed for subList, so array slots past the count are left out;
        // Arrays.asList gives a view of the array, not a copy.
        return Arrays.asList((String[]) labels.get(menu)).subList(0, (Short) count.get(menu));
    }

    /** Picks option k of the open list: down until it is highlighted, then confirm. */
    private static void choose(GameHost host, int k) throws Exception {
        Field index = CharacterMenuPanel.class.getDeclaredField("buttonIndex");
        index.setAccessible(true);
        // The current scene must be a CharacterMenuPanel, or the cast throws.
        CharacterMenuPanel menu = (CharacterMenuPanel) Scene.current;
        for (int n = 0; n < 8 && (Integer) index.get(menu) != k; n++) {
            host.key(20);
        }
        // Compares boxed Integers, so it passes only when buttonIndex holds exactly k.
        assertEquals(k, index.get(menu));
        host.key(23);
    }

    /** The village head's first quest, accepted from its detail page. */
    private static void acceptLetter(GameHost host, GameState map) throws Exception {
        // Key 20 is the direction that reaches the village head, whose first option must be the
        // letter quest.
        CharacterMenuPanel menu = talkTo(host, map, 20);
        assertEquals(LETTER, options(menu).get(0));
        choose(host, 0);
        assertEquals(33, menu.sceneId);
        host.key(5);
        // Waits for the quest page (39) with the message panel closed after key 5 accepts.
        host.until("the quest's page", () -> menu.sceneId == 39 && !map.manager.messagePanel.visible, 100);
    }

    @Test
    public void talkToNpcsAndOpenTheirServices() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        // The merchant offers exactly two labels; option 1 closes the panel.
        CharacterMenuPanel menu = talkTo(host, map, 21);
        assertEquals(Arrays.asList("\u8d2d\u4e70\u7269\u54c1", "\u79bb\u5f00"), options(menu)); // buy, leave
        choose(host, 1);
        host.frames(3);
        assertFalse(menu.visible);
        host.key(22);
        talkTo(host, map, 21);
        choose(host, 0);
        host.until("the shop", () -> menu.sceneId == 35 && menu.visible, 100);
        host.key(4);
        host.until("the map", () -> map.isCurrent(), 50);
        // Two key-19 and four key-21 presses place the character for talkTo with key 19 to reach
        // the innkeeper.
        host.key(19);
        host.key(19);
        for (int k = 0; k < 4; k++) {
            host.key(21);
        }
        talkTo(host, map, 19);
        choose(host, 0);
        host.until("the tavern", () -> menu.sceneId == 36 && menu.visible, 100);
        host.key(4);
        host.until("the map", () -> map.isCurrent(), 50);
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        talkTo(host, map, 19);
        choose(host, 0);
        host.until("the warehouse", () -> menu.sceneId == 64 && menu.visible, 100);
    }

    @Test
    public void acceptAQuestAndARefusedOne() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        String me = map.playerPet.name;
        acceptLetter(host, map);
        // StubServer.quests maps quest id to its state; right after accepting, quest 1 holds state
        // 1.
        assertEquals(Collections.singletonMap(1, 1), StubServer.quests(me));
        assertEquals(1, map.script.activeCount);
        host.key(4);
        host.until("the map", () -> map.isCurrent(), 50);
        host.key(19);
        CharacterMenuPanel menu = talkTo(host, map, 20);
        // the letter is taken: no longer offered; the trial is for level 5
        assertEquals("", options(menu).get(0));
        // Option 1 leads to the detail page, but accepting gets dialog 20, and both the server
        // record and activeCount stay as they were.
        choose(host, 1);
        assertEquals(33, menu.sceneId);
        host.key(5);
        host.until("the refusal", () -> map.manager.messagePanel.dialogId == 20 && map.manager.messagePanel.visible, 100);
        assertEquals(Collections.singletonMap(1, 1), StubServer.quests(me));
        assertEquals(1, map.script.activeCount);
    }

    @Test
    public void questLogPathfindAndAbandon() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        CharacterMenuPanel menu = map.manager.guildPanel;
        acceptLetter(host, map);
        host.key(4);
        host.until("the map", () -> map.isCurrent(), 50);
        // Key 14 opens the quest list (21); two presses of key 23 reach page 30, and the third
        // starts the walk.
        host.key(14);
        host.until("the quest list", () -> menu.sceneId == 21 && menu.visible, 100);
        host.key(23);
        host.key(23);
        assertEquals(30, menu.sceneId);
        int y = map.playerPet.posY;
        host.key(23);
        // The character must move up by more than 32; starting at posY 200, it must go below 168.
        host.until("walking to the warehouse keeper", () -> map.playerPet.posY < y - 32, 100);
        host.until("the keeper's talk", () -> menu.sceneId == 32 && menu.visible, 100);
        for (int k = 0; k < 5 && menu.sceneId != 40; k++) {
            host.key(23);
        }
        choose(host, 2);
        host.until("the map", () -> map.isCurrent(), 50);
        host.key(14);
        host.until("the quest list", () -> menu.sceneId == 21 && menu.visible, 100);
        host.key(23);
        host.key(20);
        host.key(23);
        assertEquals(152, map.manager.messagePanel.dialogId);
        // Cancelling dialog 152 with key 4 must leave the server record unchanged even after ten
        // frames; the second key 23 then confirms the abandon.
        host.key(4);
        host.frames(10);
        assertEquals(Collections.singletonMap(1, 1), StubServer.quests(map.playerPet.name));
        host.key(23);
        assertEquals(152, map.manager.messagePanel.dialogId);
        host.key(23);
        host.until("abandoned", () -> StubServer.quests(map.playerPet.name).isEmpty(), 100);
        host.until("the list", () -> map.script.activeCount == 0, 50);
    }

    @Test
    public void handInAQuestAndGetTheRewards() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        String me = map.playerPet.name;
        CharacterMenuPanel menu = map.manager.guildPanel;
        acceptLetter(host, map);
        host.key(4);
        host.until("the map", () -> map.isCurrent(), 50);
        for (int k = 0; k < 4; k++) {
            host.key(19);
        }
        for (int k = 0; k < 3; k++) {
            host.key(21);
        }
        talkTo(host, map, 19);
        // At the village head the letter is now option 1; handing it in sets quest 1 to state 20
        // and both scoreA and the server's gold to 1200.
        assertEquals(LETTER, options(menu).get(1));
        choose(host, 1);
        host.until("the reward popup", () -> menu.sceneId == 41 && menu.visible, 100);
        assertEquals(1200, map.manager.worldPanel.scoreA);
        assertEquals(Collections.singletonMap(1, 20), StubServer.quests(me));
        assertEquals(1200, StubServer.gold(me));
        host.key(23);
        host.key(23);
        host.until("the map", () -> map.isCurrent(), 50);
        talkTo(host, map, 19);
        // After the hand-in, slot 1 of the list holds an empty label.
        assertEquals("", options(menu).get(1));
    }
}
