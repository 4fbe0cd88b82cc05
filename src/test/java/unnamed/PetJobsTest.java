/*
 * Drives the client's pet screens with key codes and screen taps through GameHost, against a
 * server that the whole class shares. The helpers are meant to run in order: petList opens the
 * list, menu selects a slot and opens its menu, row taps a menu row, and ask confirms a question
 * and then its answer dialog. The tests read the outcome from client state: worldPanel.pieces for
 * the pet slots, worldPanel.currentPiece for the fighting slot (-1 when none), and
 * mainPanel.playerPet for the pet that follows the character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
 * Pets against the stand-in (job 31): a new character has two wolves, 野狼 (loyalty 80) and 灰狼
 * (loyalty 100), in pet slots 0 and 1 of three. The main menu's 宠物 lists them (CMP 26); 菜单 opens
 * the pet menu (GMS 27), whose rows are tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class PetJobsTest {

    /** The pet menu's rows: 查看成长, 查看技能, 吞噬融合, 绑定宠物, 指定出战, 取消出战, 丢弃宠物. */
    private static final int GROWTH = 0, SKILLS = 1, DEVOUR = 2, BIND = 3, FIGHT = 4, RECALL = 5, RELEASE = 6;

    /**
     * Started once in startServer and closed in stopServer, so state the server keeps is shared by
     * every test in the class; each test still builds its own GameHost.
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

    /** The main menu's 宠物: the pet list. */
    private static void petList(GameHost host, GameMain game) {
        host.key(5);
        host.frames(2);
        host.tap(160, 199);
        host.tap(160, 199);
        // Also waits for the message panel to be hidden, so that the next keys do not go to a
        // dialog.
        host.until("the pet list", () -> game.guildPanel.sceneId == 26 && game.guildPanel.visible
                && !game.messagePanel.visible, 100);
    }

    /** Selects pet slot k on the list, opens its menu and taps the row. */
    private static void menu(GameHost host, GameMain game, int k, int row) {
        // Requires the pet menu to be closed, so after a row's dialogs the caller must be back on
        // the list.
        host.until("the pet list", () -> game.guildPanel.sceneId == 26 && !game.friendPanel.visible
                && !game.messagePanel.visible, 100);
        // Key 20 moves the list cursor one slot at a time; the loop has no bound, so k must be a
        // slot that the cursor can reach.
        while (game.guildPanel.petIndex != k) {
            host.key(20);
        }
        host.key(5);
        row(host, game, row);
    }

    /** Taps the row of the open pet menu. */
    private static void row(GameHost host, GameMain game, int row) {
        host.until("the pet menu", () -> game.friendPanel.sceneId == 27 && game.friendPanel.visible, 20);
        // Rows lie 48 pixels apart starting at y 143, so GROWTH is tapped at y 143, BIND at 143 +
        // 3 × 48 = 287 and RELEASE at 143 + 6 × 48 = 431.
        host.tap(50, 143 + row * 48);
        host.tap(50, 143 + row * 48);
        host.frames(3);
    }

    /** Whether the client holds a pet in slot k. */
    private static boolean has(GameMain game, int k) {
        // A slot counts as held only if it is non-null and has a positive id, so a slot that is
        // null after a release reads as empty.
        return game.worldPanel.pieces[k] != null && game.worldPanel.pieces[k].id > 0;
    }

    /** Waits for dialog id, OK, then for the answer's dialog; OK again. */
    private static void ask(GameHost host, GameMain game, int id, int answer) {
        // The answer dialog appears only after key 5 confirms the question, so its wait is
        // separate and allowed to run longer.
        host.until("dialog " + id, () -> game.messagePanel.dialogId == id && game.messagePanel.visible, 20);
        host.key(5);
        host.until("dialog " + answer, () -> game.messagePanel.dialogId == answer && game.messagePanel.visible, 100);
        host.key(5);
        host.frames(3);
    }

    @Test
    public void listThePetsTheirGrowthAndSkills() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        petList(host, game);
        // Three slots, with the third empty, and no pet fighting at the start.
        assertEquals(3, game.worldPanel.pieces.length);
        assertEquals("\u91ce\u72fc", game.worldPanel.pieces[0].name);
        assertEquals("\u7070\u72fc", game.worldPanel.pieces[1].name);
        assertFalse(has(game, 2));
        assertEquals(-1, game.worldPanel.currentPiece);
        menu(host, game, 0, GROWTH);
        host.until("the growth page", () -> game.friendPanel.sceneId == 56, 20);
        assertEquals(12, game.worldPanel.pieces[0].statTypes[0]);
        // Key 4 leaves the growth page and returns to the still-open pet menu, so row() taps
        // SKILLS without selecting the slot again.
        host.key(4);
        row(host, game, SKILLS);
        host.until("the pet's skills", () -> game.friendPanel.sceneId == 57, 20);
        assertEquals(1, game.worldPanel.pieces[0].sequencer.rowCount);
    }

    @Test
    public void aFightingPetFollowsUntilRecalled() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        petList(host, game);
        menu(host, game, 0, FIGHT);
        // Dialog 207 asks and 210 answers; afterwards slot 0 is the fighting pet and playerPet has
        // a childId and a shadow, which the recall clears again.
        ask(host, game, 207, 210);
        assertEquals(0, game.worldPanel.currentPiece);
        assertEquals(1, game.mainPanel.playerPet.childId);
        assertNotNull(game.mainPanel.playerPet.shadow);
        menu(host, game, 0, RECALL);
        ask(host, game, 214, 217);
        assertEquals(-1, game.worldPanel.currentPiece);
        assertEquals(0, game.mainPanel.playerPet.childId);
        assertNull(game.mainPanel.playerPet.shadow);
    }

    @Test
    public void bindDevourAndReleaseAGrownPetWithItsCode() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        petList(host, game);
        menu(host, game, 1, BIND);                          // level 1: 10 gold
        ask(host, game, 464, 466);
        assertEquals(1, game.worldPanel.pieces[1].flagC & 1);
        // 990 is what is left after the bind's 10 gold.
        assertEquals(990, game.worldPanel.scoreA);
        menu(host, game, 1, DEVOUR);                        // only the fighting pet devours
        // The pet in slot 1 is not fighting, so the server replies with dialog 463 and not the
        // victim page; key 5 closes the dialog and key 4 returns to the list for the next menu()
        // call.
        host.until("not fighting", () -> game.messagePanel.dialogId == 463 && game.messagePanel.visible, 20);
        host.key(5);
        host.key(4);
        menu(host, game, 0, FIGHT);
        ask(host, game, 207, 210);
        menu(host, game, 0, DEVOUR);
        // The victim page opens with slot 1 already chosen, so key 23 confirms devouring it
        // straight away.
        host.until("the victim's page", () -> game.friendPanel.sceneId == 73 && game.friendPanel.devourIndex == 1, 20);
        host.key(23);
        ask(host, game, 458, 460);
        host.until("the list", () -> !has(game, 1), 50);
        host.until("the stage notice", () -> game.messagePanel.dialogId == 462 && game.messagePanel.visible, 20);
        host.key(5);
        // After the devour, flagB on the fighting pet is 1, the grown state that makes its release
        // ask for the code.
        assertEquals(1, game.worldPanel.pieces[0].flagB);
        menu(host, game, 0, RELEASE);                       // grown: the code is asked
        host.until("the release question", () -> game.messagePanel.dialogId == 211 && game.messagePanel.visible, 20);
        host.key(5);
        host.frames(3);
        host.type("123456");
        // The code 123456 gets dialog 26 and the pet stays; the pet menu is still open, so row()
        // taps RELEASE again without going through menu().
        host.until("a wrong code", () -> game.messagePanel.dialogId == 26 && game.messagePanel.visible, 20);
        assertTrue(has(game, 0));
        host.key(5);
        row(host, game, RELEASE);
        host.until("the release question", () -> game.messagePanel.dialogId == 211 && game.messagePanel.visible, 20);
        host.key(5);
        host.frames(3);
        host.type("654321");
        host.until("released", () -> !has(game, 0) && !game.friendPanel.visible, 100);
        assertEquals(-1, game.worldPanel.currentPiece);
        assertEquals(0, game.mainPanel.playerPet.childId);
    }

    /**
     * A third wolf hatched from the mall's pet egg (key 4, 宠物; used from the bag) and released:
     * the fighting pet's 吞噬融合 on its empty slot, chosen and confirmed, asks nothing.
     */
    @Test
    public void devourOnAReleasedSlotAsksNothing() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        // Key 4 opens the service chooser; two presses of key 20 and key 23 pick its third entry,
        // which leads to the pet eggs.
        host.key(4);
        host.until("the service chooser", () -> game.guildPanel.sceneId == 90 && game.guildPanel.visible, 20);
        host.key(20);
        host.key(20);
        host.key(23);
        host.until("the pet eggs", () -> game.guildPanel.sceneId == 74 && game.guildPanel.isCurrent(), 100);
        host.key(5);
        ask(host, game, 43, 44);
        // Two presses of key 4 back out of the mall, and key 16 opens the bag.
        host.key(4);
        host.key(4);
        host.key(16);
        host.until("the bag", () -> game.guildPanel.sceneId == 115 && game.guildPanel.visible, 20);
        // Six presses of key 22 move the bag cursor to the egg before key 5 opens its item menu.
        for (int k = 0; k < 6; k++) {
            host.key(22);
        }
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
        host.key(5);
        host.until("the question", () -> game.messagePanel.dialogId == 129 && game.messagePanel.visible, 20);
        host.key(5);
        // pieces is tested for null because the pet slots may not have been received yet when the
        // hatch finishes.
        host.until("the third wolf", () -> game.worldPanel.pieces != null && has(game, 2) && game.messagePanel.visible, 100);
        host.key(5);
        host.back(game.mainPanel);
        petList(host, game);
        menu(host, game, 0, FIGHT);
        ask(host, game, 207, 210);
        // The third wolf is not grown, so its release question needs only OK and no code.
        menu(host, game, 2, RELEASE);
        host.until("the release question", () -> game.messagePanel.dialogId == 211 && game.messagePanel.visible, 20);
        host.key(5);
        host.until("released", () -> game.worldPanel.pieces[2] == null && !game.friendPanel.visible, 100);
        menu(host, game, 0, DEVOUR);
        host.until("the victim's page", () -> game.friendPanel.sceneId == 73 && game.friendPanel.devourIndex == 1, 20);
        // Key 20 moves the victim from slot 1 to slot 2, which the release emptied; choosing it
        // leaves devourIndex at 2 and shows no dialog.
        host.key(20);
        host.key(23);
        host.frames(3);
        assertEquals(2, game.friendPanel.devourIndex);
        assertFalse(game.messagePanel.visible);
    }

    /**
     * Job 39, pets: 社交 → 卖宠 lists the pets; the fighting one cannot go on sale (dialog 421); the
     * other is put on sale (上架), the stall opens (the marker) and closes from the stall menu.
     */
    @Test
    public void thePetStallSellsAPetThatIsNotFighting() {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain game = map.manager;
        CharacterMenuPanel menu = game.guildPanel;
        petList(host, game);
        menu(host, game, 0, FIGHT);
        ask(host, game, 207, 210);
        // Two presses of key 4 close the pet menu and the list, and the wait below confirms the
        // map is current.
        host.key(4);
        host.key(4);
        host.until("the map", () -> map.isCurrent() && !menu.visible && !game.friendPanel.visible, 50);
        host.key(5);
        host.choose(4);
        host.choose(4);
        host.until("the pet stall", () -> menu.sceneId == 91 && menu.visible && !game.messagePanel.visible, 100);
        // Key 23 on the first row tries to sell slot 0, the fighting pet, which dialog 421
        // refuses.
        host.key(23);
        host.until("the fighting pet refused", () -> game.messagePanel.dialogId == 421 && game.messagePanel.visible, 20);
        host.key(5);
        // Key 20 moves to slot 1, the pet that is not fighting, and key 23 opens its sale form.
        host.key(20);
        host.key(23);
        host.until("the sale form", () -> game.friendPanel.sceneId == 68 && game.friendPanel.visible, 50);
        host.tap(20, 468);
        // Once the sale is accepted, slot 1's gold or copper price becomes positive.
        host.until("on sale", () -> game.worldPanel.goldPrices[1] > 0 || game.worldPanel.copperPrices[1] > 0, 100);
        host.until("the pet stall", () -> menu.sceneId == 91 && menu.visible && !game.friendPanel.visible, 50);
        host.openAndCloseStall(map);
    }
}
