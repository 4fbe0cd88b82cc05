/*
 * Drives the character's pages end to end. Each test builds a fresh GameHost, takes the GameMain
 * from its world, presses keys or taps, and waits with until() for panel scene ids, dialog ids or
 * inventory contents to change. The server socket is static: it opens once before the first test
 * and closes after the last, so every test in the class shares it. The private helpers chain in a
 * fixed order (open a page, walk the cursor, open a menu, pick a row, answer the box), and later
 * steps of a test assume the cursor and panels where the earlier steps left them.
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

/** The character's pages against the stand-in: bag, status, equipment, items, warehouse, hotkeys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class CharacterJobsTest {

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

    @Test
    public void theBagOpensWithTheStartingItemsAndDrawsFullAndEmpty() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        // Key 16 opens the bag, the digit 9 named in itemMenu's comment; scene 115 with the panel
        // visible is the same open-bag check itemMenu uses.
        host.key(16);
        host.frames(2);
        assertEquals(115, game.guildPanel.sceneId);
        assertTrue(game.guildPanel.visible);
        // bagB is the bag and holds 24 slots, so the loops below walk every slot of it.
        assertEquals(24, game.worldPanel.bagB.size);
        assertEquals("\u5c0f\u7ea2\u836f", Inventory.nameOf(game.worldPanel.bagB.slots[0].index));
        Inventory bag = game.worldPanel.bagB;
        // The clone is a separate array, so start keeps the first six pieces while bag.slots is
        // overwritten; slot 13, for example, gets start[1] because 13 % 6 = 1.
        Piece[] start = bag.slots.clone();
        for (int k = 6; k < bag.size; k++) {
            bag.slots[k] = start[k % 6];
        }
        // One right press per slot moves the cursor across a completely filled bag, so each filled
        // cell is drawn under the cursor.
        for (int k = 0; k < bag.size; k++) {
            host.key(22);
        }
        // Every slot is replaced by a fresh Piece, and one more move redraws the bag as fully
        // empty; the test passes if the bag is still open and nothing threw.
        for (int k = 0; k < bag.size; k++) {
            bag.slots[k] = new Piece();
        }
        host.key(22);
        assertEquals(115, game.guildPanel.sceneId);
        assertTrue(game.guildPanel.visible);
    }

    /** Opens the bag (digit 9), moves right to slot k of the first row and opens its item menu. */
    private static void itemMenu(GameHost host, GameMain game, int k) {
        // Key 16 is pressed only when the bag is not already open, so a caller can reuse a bag
        // left open by an earlier step and keep its cursor where it was.
        if (!(game.guildPanel.sceneId == 115 && game.guildPanel.visible)) {
            host.key(16);
        }
        // k right presses reach slot k only if the cursor starts on slot 0, which holds for a
        // freshly opened bag.
        for (int n = 0; n < k; n++) {
            host.key(22);
        }
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
    }

    /** Answers the open box with OK, then waits until the condition holds and the box it brings is up. */
    private static void confirm(GameHost host, GameMain game, String what, java.util.function.BooleanSupplier then) {
        // Key 5 answers OK; the wait allows up to 100, and the three extra frames give the
        // follow-up box time to appear before its visibility is asserted.
        host.key(5);
        host.until(what, then, 100);
        host.frames(3);
        assertTrue(what, game.messagePanel.visible);
    }

    @Test
    public void useTheMedicineAndTheRenameCardThenTheQuickMedicine() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        // timeA is read before the use, so the +40 shown in the result text can be checked against
        // the stat itself.
        int health = game.worldPanel.timeA;
        itemMenu(host, game, 0);
        confirm(host, game, "the use question", () -> game.messagePanel.dialogId == 129);
        confirm(host, game, "the result", () -> game.friendPanel.useResultText != null);
        assertEquals("\u751f\u547d +40", game.friendPanel.useResultText);
        // The starting stack holds 5 (the warehouse test asserts 5), so one use leaves 4 and the
        // quick medicine at the end leaves 3.
        assertEquals(4, game.worldPanel.bagB.slots[0].packed);
        assertEquals(health + 40, game.worldPanel.timeA);
        host.key(5);
        host.frames(3);

        itemMenu(host, game, 1);
        confirm(host, game, "the use question", () -> game.messagePanel.dialogId == 129);
        // OK on the use question opens a name input, and the typed name then brings up the rename
        // question (511), whose OK leads to 513.
        host.key(5);
        host.frames(2);
        host.type("Rider");
        host.until("the rename question", () -> game.messagePanel.dialogId == 511, 20);
        confirm(host, game, "the new name", () -> game.messagePanel.dialogId == 513);
        assertEquals("Rider", game.mainPanel.playerPet.name);
        // The rename card in slot 1 is used up, so its slot is empty afterwards.
        assertTrue(game.worldPanel.bagB.slots[1].isZeroIndex());
        // Key 5 closes the result box, and key 4 leaves the bag so that the next key reaches the
        // map.
        host.key(5);
        host.key(4);
        host.frames(3);

        // Key 10 opens the quick medicine list (scene 70); OK on its first entry uses slot 0
        // again, taking the count from 4 to 3.
        host.key(10);
        host.until("the quick medicine list", () -> game.guildPanel.sceneId == 70 && game.guildPanel.visible, 20);
        host.key(5);
        host.until("the second medicine", () -> game.worldPanel.bagB.slots[0].packed == 3, 100);
    }

    /** In the open item menu, moves down to row k and confirms it. */
    private static void menuRow(GameHost host, int k) {
        // Row 0 is the top entry, so k down presses land on row k before it is confirmed.
        for (int n = 0; n < k; n++) {
            host.key(20);
        }
        host.key(5);
        host.frames(2);
    }

    @Test
    public void dropTheMedicineAndTheMountThenSortTheBag() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        Inventory bag = game.worldPanel.bagB;
        itemMenu(host, game, 0);
        // Row 1 asks the drop question (147); confirming it drops, and 146 is the box that
        // follows.
        menuRow(host, 1);
        assertEquals(147, game.messagePanel.dialogId);
        confirm(host, game, "the drop", () -> game.messagePanel.dialogId == 146);
        assertTrue(bag.slots[0].isZeroIndex());
        host.key(5);
        host.frames(3);

        // Slot 4 holds the piece with small index 5, the mount in this test's name.
        itemMenu(host, game, 4);
        assertEquals(5, bag.slots[4].getSmallIndex());
        // Row 2 asks for a code. The wrong code "111" brings up 26 and leaves the mount in place,
        // as the assertion after it shows.
        menuRow(host, 2);
        host.key(5);
        host.frames(2);
        host.type("111");
        host.until("the wrong code", () -> game.messagePanel.dialogId == 26, 20);
        assertEquals(5, bag.slots[4].getSmallIndex());
        host.key(5);
        host.frames(3);
        // The bag is still open here, so itemMenu presses nothing before key 5, and the cursor
        // stays on slot 4; that is why slot 4, not slot 0, is empty after the correct code.
        itemMenu(host, game, 0);
        menuRow(host, 2);
        host.key(5);
        host.frames(2);
        host.type("654321");
        host.until("the drop", () -> game.messagePanel.dialogId == 146, 100);
        assertTrue(bag.slots[4].isZeroIndex());
        host.key(5);
        host.frames(3);

        // Key 21 moves left once, from slot 4 to slot 3. itemMenu(host, game, 0) then opens the
        // menu on slot 3, and row 3 asks the sort question (303).
        host.key(21);
        itemMenu(host, game, 0);
        menuRow(host, 3);
        assertEquals(303, game.messagePanel.dialogId);
        host.key(5);
        // After the sort the test expects slot 4 filled, slots 5 and 6 empty and a negative index
        // in slot 0.
        host.until("the sorted bag", () -> bag.slots[5].isZeroIndex() && !bag.slots[4].isZeroIndex() && bag.slots[0].isNegativeIndex(), 100);
        assertTrue(bag.slots[5].isZeroIndex() && bag.slots[6].isZeroIndex());
    }

    @Test
    public void equipTheAmuletAndTheMountThenCompareASword() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        // bagA holds the equipment, slot 0 the necklace and slot 5 the mount, as the assertions
        // below read it.
        Inventory equipment = game.worldPanel.bagA;
        // Key 8 on the map opens the equipment page (scene 23). One down press and two OKs try a
        // slot for which the bag has nothing, which brings up 322.
        host.key(8);
        host.until("the equipment page", () -> game.guildPanel.sceneId == 23 && game.guildPanel.visible, 20);
        host.key(20);
        host.key(5);
        host.frames(2);
        host.key(5);
        host.until("no ring to put on", () -> game.messagePanel.dialogId == 322, 20);
        // Key 5 closes the box and key 4 backs out of the menu; the equipment page itself must
        // still be showing.
        host.key(5);
        host.key(4);
        assertTrue(game.guildPanel.visible);
        // Key 19 moves up to equipment slot 0. Two OKs open that slot's list of necklaces (scene
        // 3), and a third OK puts on its first entry.
        host.key(19);
        host.frames(2);
        assertEquals(0, game.guildPanel.equipSlot);
        host.key(5);
        host.frames(2);
        host.key(5);
        host.until("the necklaces", () -> game.friendPanel.sceneId == 3 && game.friendPanel.visible, 20);
        host.key(5);
        host.frames(2);
        assertEquals("\u62a4\u8eab\u7b26", Inventory.nameOf(equipment.slots[0].index));
        // Key 4 closes the page, and the change counts as made at the server only once the page is
        // gone; the piece taken from bag slot 5 leaves that slot empty.
        host.key(4);
        host.until("the change at the server", () -> !game.guildPanel.visible, 100);
        assertEquals("\u62a4\u8eab\u7b26", Inventory.nameOf(equipment.slots[0].index));
        assertTrue(game.worldPanel.bagB.slots[5].isZeroIndex());

        itemMenu(host, game, 4);
        // Row 0 of the mount's menu puts it on (205). It then sits in equipment slot 5, and the
        // pet's sprite timer equals the mount's index.
        menuRow(host, 0);
        host.until("the mount on", () -> game.messagePanel.dialogId == 205, 100);
        assertEquals(5, equipment.slots[5].getSmallIndex());
        assertEquals(equipment.slots[5].index, game.mainPanel.playerPet.sprite.timer);
        host.key(5);
        host.key(4);
        host.frames(3);

        host.key(8);
        host.until("the equipment page", () -> game.guildPanel.sceneId == 23 && game.guildPanel.visible, 20);
        // Three down presses and two right presses reach equipment slot 5, which the next
        // assertion checks.
        for (int k : new int[]{20, 20, 20, 22, 22}) {
            host.key(k);
        }
        assertEquals(5, game.guildPanel.equipSlot);
        // OK, down and OK take the mount off: the slot empties, the pet's sprite becomes null, and
        // after the page closes the mount is back in bag slot 4.
        host.key(5);
        host.frames(2);
        host.key(20);
        host.key(5);
        host.frames(2);
        assertTrue(equipment.slots[5].isZeroIndex());
        assertEquals(null, game.mainPanel.playerPet.sprite);
        host.key(4);
        host.until("the change at the server", () -> !game.guildPanel.visible, 100);
        assertEquals(5, game.worldPanel.bagB.slots[4].getSmallIndex());

        itemMenu(host, game, 3);
        // Row 1 of slot 3's menu opens the comparison (scene 22) for the piece with small index 8,
        // the sword in this test's name.
        menuRow(host, 1);
        host.until("the comparison", () -> game.friendPanel.sceneId == 22 && game.friendPanel.visible, 20);
        assertEquals(8, game.friendPanel.selected.getSmallIndex());
    }

    /** The main menu (key 5 on the map), its first entry 人物, then the tab at row and column of its 3-column grid. */
    private static void characterTab(GameHost host, GameMain game, int row, int column) {
        // The first OK opens the main menu and the second picks its first entry. For example, row
        // 1 and column 2 give the warehouse, row 0 and column 0 the status page, and row 1 and
        // column 0 the skill grid, as the tests use them.
        host.key(5);
        host.frames(2);
        host.key(5);
        host.until("the character tabs", () -> game.friendPanel.sceneId == 39 && game.friendPanel.visible, 20);
        for (int n = 0; n < row; n++) {
            host.key(20);
        }
        for (int n = 0; n < column; n++) {
            host.key(22);
        }
        host.key(5);
        host.frames(3);
    }

    @Test
    public void putTheMedicineInTheWarehouseAndTakeItBack() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        Inventory bag = game.worldPanel.bagB;
        Inventory store = game.worldPanel.bagD;
        // The warehouse opens as scene 24, and key 5 opens the item menu on the first bag slot,
        // whose row 2 puts the item in.
        characterTab(host, game, 1, 2);
        host.until("the warehouse", () -> game.guildPanel.sceneId == 24 && game.guildPanel.visible, 20);
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
        menuRow(host, 2);
        // The whole stack moves: the bag slot empties and the warehouse slot shows a count of 5.
        host.until("the medicine in the warehouse", () -> bag.slots[0].isZeroIndex(), 100);
        assertEquals("\u5c0f\u7ea2\u836f", Inventory.nameOf(store.slots[0].index));
        assertEquals(5, store.slots[0].packed);
        host.frames(3);
        // Three down presses and OK take the stack back from the warehouse, which empties its slot
        // again.
        for (int n = 0; n < 3; n++) {
            host.key(20);
        }
        host.key(5);
        host.until("the medicine in the bag", () -> store.slots[0].isZeroIndex(), 100);
        assertEquals("\u5c0f\u7ea2\u836f", Inventory.nameOf(bag.slots[0].index));
    }

    /** Up-left into the warehouse keeper: 仓库, 查看公会仓库 (16777) shows the warehouse; the medicine goes in and comes back. */
    @Test
    public void theWarehouseKeepersPageTakesTheMedicineAndGivesItBack() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        Inventory store = game.worldPanel.bagD;
        // A fixed walk of two steps up and three steps left, then up to 8 more up presses until a
        // panel shows and up to 6 presses of key 23 until the keeper's options (scene 64) show;
        // the bounds keep a missed step from looping forever.
        for (int k : new int[]{19, 19, 21, 21, 21}) {
            host.key(k);
        }
        for (int k = 0; k < 8 && !game.guildPanel.visible; k++) {
            host.key(19);
        }
        for (int k = 0; k < 6 && game.guildPanel.sceneId != 64; k++) {
            host.key(23);
        }
        host.until("the keeper's options", () -> game.guildPanel.sceneId == 64 && game.guildPanel.visible, 100);
        host.key(5);
        // The warehouse page installs a new Inventory in bagD, so the wait compares references,
        // and the code after it rereads game.worldPanel.bagD each time instead of using store.
        host.until("the warehouse page", () -> game.worldPanel.bagD != store, 100);
        // scoreA is the gold, which the mail test watches grow by 100, read here at 1000.
        assertEquals(1000, game.worldPanel.scoreA);
        host.frames(3);
        host.key(5);
        // From the keeper the item menu opens as scene 42, not 5, and the medicine goes in from
        // its row 3.
        host.until("the item menu", () -> game.friendPanel.sceneId == 42 && game.friendPanel.visible, 20);
        menuRow(host, 3);
        host.until("the medicine in the warehouse", () -> game.worldPanel.bagB.slots[0].isZeroIndex(), 100);
        assertEquals("\u5c0f\u7ea2\u836f", Inventory.nameOf(game.worldPanel.bagD.slots[0].index));
        host.frames(3);
        for (int n = 0; n < 3; n++) {
            host.key(20);
        }
        host.key(5);
        host.until("the medicine in the bag", () -> game.worldPanel.bagD.slots[0].isZeroIndex(), 100);
        assertEquals(5, game.worldPanel.bagB.slots[0].packed);
    }

    @Test
    public void spendStatPointsOnTheStatusPage() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        characterTab(host, game, 0, 0);
        host.until("the status page", () -> game.guildPanel.sceneId == 22 && game.guildPanel.visible, 100);
        // The page opens with 5 points to spend and the first stat at 6.
        assertEquals(5, game.worldPanel.scoreB);
        assertEquals(6, game.worldPanel.shortsEight[0]);
        // Seven right presses add only 5 to the first stat, because only 5 points are free; three
        // left presses then take it down to 5 − 3 = 2.
        for (int n = 0; n < 7; n++) {
            host.key(22);
        }
        assertEquals(5, game.guildPanel.slotCounts[0]);
        for (int n = 0; n < 3; n++) {
            host.key(21);
        }
        assertEquals(2, game.guildPanel.slotCounts[0]);
        // Key 4 asks the question (124), and confirming it spends the 2 points: the stat goes from
        // 6 to 8, the points from 5 to 3, and the pending count back to 0.
        host.key(4);
        host.until("the question", () -> game.messagePanel.dialogId == 124, 20);
        confirm(host, game, "the points spent", () -> game.messagePanel.dialogId == 127);
        assertEquals(8, game.worldPanel.shortsEight[0]);
        assertEquals(3, game.worldPanel.scoreB);
        assertEquals(0, game.guildPanel.slotCounts[0]);
    }

    /** The strips numbers are cut from (health and mana, a slot's count, a battle's round, a level), at their callers' sizes: ten digits, each its own;
     *  the / between a value and its maximum (entry 49 at y 70) shows, and a hotkey's key labels (entry 30: 1, 3, 7, 9, *) differ and leave the count beside them showing. */
    @Test
    public void eachDigitStripDrawsTenDifferentDigits() {
        GameMain game = new GameHost().world().manager;
        java.util.Set<String> drawn = new java.util.HashSet<>();
        // Each row is {font entry, cell width, cell height}. Each digit 0 to 9 is drawn into its
        // own fresh cell, and the set of pixel dumps must reach 10, so no two digits draw alike.
        for (int[] strip : new int[][]{{49, 5, 7}, {50, 4, 5}, {68, 18, 24}, {124, 11, 12}}) {
            drawn.clear();
            for (int d = 0; d < 10; d++) {
                Bitmapper cell = Bitmapper.create(strip[1], strip[2]);
                GameMain.drawDigits(cell.createCanvas(), game.fontLarge.getEntry(strip[0]), 0, 0, d, 0, false, 20, strip[1], strip[2]);
                drawn.add(java.util.Arrays.toString(pixels(cell, strip[1], strip[2])));
            }
            assertEquals("entry " + strip[0], 10, drawn.size());
        }
        // GameView.graphics is static, so the screen canvas is saved here and put back before the
        // last assertion; drawRegion draws into whatever canvas it holds.
        Renderer screen = GameView.graphics;
        Bitmapper slash = Bitmapper.create(5, 7);
        GameView.graphics = slash.createCanvas();
        // The / is read at y 10 * 7 = 70, the row after ten 7-pixel-high digit cells of entry 49,
        // and at least one of its pixels must have a red channel above 0x80.
        GameView.drawRegion(game.fontLarge.getEntry(49), 0, 0, 0, 10 * 7, 5, 7);
        assertTrue("the /", java.util.Arrays.stream(pixels(slash, 5, 7)).anyMatch(p -> (p & 0xff0000) > 0x800000));
        drawn.clear();
        Bitmapper slot = Bitmapper.create(16, 16);
        // Digit 5 is drawn at (2, 2) in a 16 by 16 slot with entry 50's 4 by 5 cells; this is the
        // count that each key label is laid over.
        GameMain.drawDigits(slot.createCanvas(), game.fontLarge.getEntry(50), 2, 2, 5, 0, false, 20, 4, 5);
        int[] count = pixels(slot, 16, 16);
        for (int v : new int[]{0, 1, 2, 3, 5}) {
            Bitmapper label = Bitmapper.create(16, 16);
            label.getBitmap().setPixels(count, 0, 16, 0, 0, 16, 16);
            GameView.graphics = label.createCanvas();
            // Label v is cut from x v << 2, in 4 by 6 pieces, so label 3 starts at x 12; each is
            // drawn over a copy of the count image.
            GameView.drawRegion(game.fontLarge.getEntry(30), 0, 0, v << 2, 0, 4, 6);
            int[] both = pixels(label, 16, 16);
            drawn.add(java.util.Arrays.toString(both));
            for (int k = 0; k < count.length; k++) {
                // Every strongly red pixel of the count must survive each label unchanged, so no
                // label covers the digit beside it.
                assertTrue("the count beside label " + v, (count[k] & 0xff0000) <= 0x800000 || both[k] == count[k]);
            }
        }
        GameView.graphics = screen;
        assertEquals("key labels", 5, drawn.size());
    }

    /**
     * Reads a w by h area, row after row with a stride of w, as packed ARGB ints.
     */
    private static int[] pixels(Bitmapper image, int w, int h) {
        int[] pixels = new int[w * h];
        image.getBitmap().getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    @Test
    public void bindTheMedicineToDigit3AndUseItInABattle() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        itemMenu(host, game, 0);
        // Row 4 opens the hotkeys (scene 46). One down press picks the second hotkey, whose saved
        // value afterwards is the medicine's index.
        menuRow(host, 4);
        host.until("the hotkeys", () -> game.friendPanel.sceneId == 46 && game.friendPanel.visible, 20);
        host.key(20);
        confirm(host, game, "the binding sent", () -> game.messagePanel.dialogId == 328);
        assertEquals(game.worldPanel.bagB.slots[0].index, game.guildPanel.getSavedHotkey(1, true));
        host.key(5);
        host.key(4);
        host.frames(3);

        FightScene fight = game.chatPanel;
        // Three right presses on the map lead into a battle; the wait of up to 200 ends at the
        // hero's menu (panel scene 200, fight scene 2).
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        host.until("the hero's menu", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200 && game.guildPanel.visible, 200);
        int hp = fight.units[0].hp;
        // Key 10 uses hotkey 1, the digit 3 in the test's name, and opens the medicine's target
        // screen (211); key 23 confirms the target.
        host.key(10);
        host.until("the medicine's target screen", () -> game.guildPanel.sceneId == 211, 20);
        host.key(23);
        // After round 1 the stack is down from 5 to 4, and the hero's hp is above the value read
        // before the round.
        host.until("round 1", () -> fight.round == 1 && game.guildPanel.sceneId == 200 && game.guildPanel.visible, 400);
        assertEquals(4, game.worldPanel.bagB.slots[0].packed);
        assertTrue(fight.units[0].hp > hp);
    }

    /** On the pet list, opens the selected pet's menu and taps its row. */
    private static void petRow(GameHost host, GameMain game, int row) {
        host.key(5);
        host.until("the pet menu", () -> game.friendPanel.sceneId == 27 && game.friendPanel.visible, 20);
        // Pet rows are 48 pixels apart from y 143, so row 4 is tapped at y 335; the first tap
        // selects the row and the second confirms it.
        host.tap(50, 143 + row * 48);
        host.tap(50, 143 + row * 48);
        host.frames(3);
    }

    /**
     * Sword mastery, passive, takes no hotkey (330); the fire ball goes on digit 1, and the fighting
     * 野狼's on its digit 1. In a battle digit 1 casts the fire ball; the pet's is refused for mana (270).
     */
    @Test
    public void bindTheFireBallToDigit1AndCastItInABattle() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        characterTab(host, game, 1, 0);
        host.until("the skill grid", () -> game.guildPanel.sceneId == 25 && game.guildPanel.visible && !game.messagePanel.visible, 100);
        // Right from the first skill gives the passive sword mastery, whose OK is refused with
        // 330. Left and OK on the fire ball then open its hotkeys (scene 45).
        host.key(22);
        host.key(5);
        host.until("no hotkey for the passive sword mastery", () -> game.messagePanel.dialogId == 330 && game.messagePanel.visible, 20);
        host.key(5);
        host.key(21);
        host.key(5);
        host.until("the hotkeys", () -> game.friendPanel.sceneId == 45 && game.friendPanel.visible, 20);
        confirm(host, game, "the binding sent", () -> game.messagePanel.dialogId == 328);
        // Hotkey 0 of the hero (true) now holds 1, the value saved for the fire ball.
        assertEquals(1, game.guildPanel.getSavedHotkey(0, true));
        host.key(5);
        host.key(4);
        host.frames(3);

        host.key(5);                                           // 宠物: 野狼's menu, 指定出战, then 查看技能
        host.frames(2);
        // (160, 199) falls on column 1, row 0 of the main menu grid that ChatJobsTest.mainMenu
        // computes (70 + 90, about 197).
        host.tap(160, 199);
        host.tap(160, 199);
        host.until("the pet list", () -> game.guildPanel.sceneId == 26 && !game.messagePanel.visible, 100);
        // Row 4 of the pet menu makes the pet fight (210); row 1 opens its skills (scene 57), and
        // OK there opens the pet's hotkeys (scene 58).
        petRow(host, game, 4);
        confirm(host, game, "fighting", () -> game.messagePanel.dialogId == 210);
        host.key(5);
        host.frames(3);
        petRow(host, game, 1);
        host.until("the pet's skills", () -> game.friendPanel.sceneId == 57, 20);
        host.key(5);
        host.until("the pet's hotkeys", () -> game.friendPanel.sceneId == 58 && game.friendPanel.visible, 20);
        confirm(host, game, "the pet's binding sent", () -> game.messagePanel.dialogId == 328);
        // Hotkey 0 of the pet (false) now holds 1 as well, so key 8 casts for whichever of the two
        // is acting.
        assertEquals(1, game.guildPanel.getSavedHotkey(0, false));
        host.key(5);
        // Up to four back presses, stopping as soon as the map's panel is current, so that the
        // right presses that follow walk on the map.
        for (int k = 0; k < 4 && !game.mainPanel.isCurrent(); k++) {
            host.key(4);
        }

        FightScene fight = game.chatPanel;
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        host.until("the hero's menu", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200 && game.guildPanel.visible, 200);
        // Key 8 (digit 1) on the hero's menu opens the fire ball's target screen (210), and key 23
        // confirms it; the turn then moves to the pet's menu (220).
        host.key(8);
        host.until("the fire ball's target screen", () -> game.guildPanel.sceneId == 210, 20);
        host.key(23);
        host.until("the pet's menu", () -> game.guildPanel.sceneId == 220 && game.guildPanel.visible, 20);
        // The same key for the pet is refused for mana (270). After OK, the tap at (160, 186)
        // picks another action, whose target screen is 221.
        host.key(8);
        host.until("the pet's fire ball refused for mana", () -> game.messagePanel.dialogId == 270 && game.messagePanel.visible, 20);
        host.key(5);
        host.tap(160, 186);
        host.until("the pet's target screen", () -> game.guildPanel.sceneId == 221, 20);
        host.key(23);
        host.until("round 1", () -> fight.round == 1 && game.guildPanel.sceneId == 200 && game.guildPanel.visible, 400);
        // Unit 10 ends round 1 at 40 − 24 − 12 = 4, and the hero's energy is at 0.
        assertEquals(40 - 24 - 12, fight.units[10].hp);
        assertEquals(0, fight.units[0].energy);
    }
}
