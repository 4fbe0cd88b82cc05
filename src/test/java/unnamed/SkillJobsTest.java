package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * Skills, forging, rebirth and pets against the stand-in: the skill page (a new character knows the
 * fire ball and sword mastery, the latter with proficiency for its second level), the trainer (up
 * x6, left x6 from the start point), the smith's forge (up x8, left x9, down x2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class SkillJobsTest {

    private static final short FIRE_BALL = 1, SWORDS = 2, HEAL = 3;
    /** The stand-in's swords, forge stone and the iron sword's blueprint. */
    private static final int WOOD_SWORD = 0x18, IRON_SWORD = 0x28, STONE = (short) 0x80AC, BLUEPRINT = (short) 0x80B4;

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** The main menu's 人物, then its 技能 tab: the skill grid. */
    private static void skillPage(GameHost host, GameMain game) {
        host.key(5);
        host.frames(2);
        host.key(5);
        host.until("the character tabs", () -> game.friendPanel.sceneId == 39 && game.friendPanel.visible, 20);
        host.key(20);
        host.key(5);
        host.until("the skill grid", () -> game.guildPanel.sceneId == 25 && game.guildPanel.visible
                && !game.messagePanel.visible, 100);
    }

    /** The level the client holds for a skill, 0 when it does not know it. */
    private static int level(GameMain game, short skill) {
        int row = game.worldPanel.rowTable.indexOfShort((short) 0, skill);
        return row < 0 ? 0 : game.worldPanel.rowTable.getByte((byte) 2, row);
    }

    @Test
    public void upgradeASkillOnTheSkillPage() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        skillPage(host, game);
        assertEquals(1, level(game, FIRE_BALL));
        host.key(23);                       // the fire ball lacks proficiency: no upgrade is offered
        host.frames(2);
        assertFalse(game.messagePanel.visible);
        host.key(22);
        host.key(23);
        host.until("the upgrade question", () -> game.messagePanel.dialogId == 563, 20);
        host.key(5);
        host.until("the second level", () -> level(game, SWORDS) == 2, 100);
        assertEquals(800, game.worldPanel.scoreA);
    }

    /** Jobs 27 and 18: 治疗术 learnt from the trainer; home by the hearthstone, onto the monster, cast from the skill list on the hero: health for its mana. */
    @Test
    public void learnHealingFromTheTrainerAndCastItInABattle() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        for (int k = 0; k < 6; k++) {
            host.key(19);
        }
        for (int k = 0; k < 8 && !menu.visible; k++) {
            host.key(21);
        }
        for (int k = 0; k < 5 && menu.sceneId != 40; k++) {
            host.key(23);
        }
        host.key(23);
        host.until("the trainer's page", () -> menu.sceneId == 38 && menu.visible && !game.messagePanel.visible, 100);
        assertEquals(0, level(game, HEAL));
        host.key(5);
        host.until("the skill learnt", () -> level(game, HEAL) == 1, 100);
        host.frames(2);
        assertTrue(game.messagePanel.visible);
        assertEquals(900, game.worldPanel.scoreA);
        host.key(5);
        host.key(4);
        host.frames(3);
        host.key(5);                        // 人物 → 炉石: home
        host.frames(2);
        host.key(5);
        host.until("the character tabs", () -> game.friendPanel.sceneId == 39 && game.friendPanel.visible, 20);
        host.choose(6);
        host.key(5);
        host.until("home", () -> game.mainPanel.playerPet.posX == 320 && game.mainPanel.isCurrent(), 300);
        FightScene fight = game.chatPanel;
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        host.until("the hero's menu", () -> fight.sceneId == 2 && menu.sceneId == 200 && menu.visible, 200);
        host.tap(160, 226);                 // 技能, the third skill, the hero as its target
        host.tap(160, 226);
        host.until("the skill list", () -> menu.sceneId == 204, 20);
        host.key(22);
        host.key(22);
        host.key(23);
        host.until("the own side's target screen", () -> menu.sceneId == 208, 20);
        host.key(23);
        host.until("the round", () -> fight.round == 1 && menu.sceneId == 200 && menu.visible, 400);
        assertEquals(60 + 24 - 8, fight.units[0].hp);      // twice the hero's attack given, then the monster's blow
        assertEquals(0, fight.units[0].energy);
    }

    /** Walks to the smith (first from the start point, later from beside it), talks and picks its option k: the forge page. */
    private static CharacterMenuPanel smith(GameHost host, GameMain game, int k, boolean first) {
        return smith(host, game, k, first, 110);
    }

    /** The same, waiting for the page of scene. */
    private static CharacterMenuPanel smith(GameHost host, GameMain game, int k, boolean first, int scene) {
        CharacterMenuPanel menu = game.guildPanel;
        int[] walk = first ? new int[]{19, 19, 19, 19, 19, 19, 19, 19, 21, 21, 21, 21, 21, 21, 21, 21, 21, 20, 20}
                : new int[]{19, 19, 19, 20, 20, 20, 20};
        for (int key : walk) {
            host.key(key);
            host.frames(first ? 0 : 10);
        }
        host.until("the smith's talk", () -> menu.sceneId == 32 && menu.visible, 50);
        for (int n = 0; n < 5 && menu.sceneId != 40; n++) {
            host.key(23);
        }
        for (int n = 0; n < k; n++) {
            host.key(20);
        }
        host.key(23);
        host.until("the smith's page", () -> menu.sceneId == scene && menu.visible && !game.messagePanel.visible, 100);
        return menu;
    }

    /** At the smith's goods (option 5): buys n of goods k (0 the forge stone, 1 the blueprint) with 买一个, then leaves. */
    private static void buyAtTheSmith(GameHost host, GameMain game, int k, int n, boolean first) {
        smith(host, game, 5, first, 35);
        for (int m = 0; m < k; m++) {
            host.key(22);
        }
        for (int m = 0; m < n; m++) {
            host.key(5);
            host.until("the buy menu", () -> game.friendPanel.sceneId == 13 && game.friendPanel.visible, 20);
            host.key(20);
            host.key(5);
            host.until("bought", () -> game.messagePanel.visible && game.messagePanel.dialogId == 44, 100);
            host.key(5);
            host.frames(3);
        }
        host.key(4);
        host.frames(3);
    }

    /** How many pieces of that id the client's bag holds (items by their count). */
    private static int count(GameMain game, int id) {
        int n = 0;
        for (Piece p : game.worldPanel.bagB.slots) {
            n += p.index != id ? 0 : p.index < 0 ? p.packed : 1;
        }
        return n;
    }

    /** From the stone picker (114): the stone, the synthesis page (112), its question (539) and the result (541). */
    private static void synthesize(GameHost host, GameMain game) {
        CharacterMenuPanel menu = game.guildPanel;
        host.until("the stone picker", () -> menu.sceneId == 114 && menu.isCurrent(), 20);
        host.key(5);
        host.until("the synthesis page", () -> menu.sceneId == 112 && menu.isCurrent(), 20);
        host.key(5);
        host.until("the question", () -> game.messagePanel.dialogId == 539, 20);
        host.key(5);
        host.until("the result", () -> game.messagePanel.dialogId == 541, 100);
        host.key(5);
        host.frames(2);
    }

    @Test
    public void synthesizeTheWoodenSwordAtTheSmith() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        buyAtTheSmith(host, game, 0, 5, true);
        assertEquals(5, count(game, STONE));
        smith(host, game, 4, false);
        host.key(5);                                        // 合成 on the wooden sword: a second one from five stones
        synthesize(host, game);
        assertEquals(2, count(game, WOOD_SWORD));
        assertEquals(0, count(game, STONE));
        assertEquals(900, game.worldPanel.scoreA);
    }

    @Test
    public void craftTheIronSwordFromItsBlueprintFirstWithoutStones() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        CharacterMenuPanel menu = game.guildPanel;
        buyAtTheSmith(host, game, 1, 1, true);
        useTheBlueprint(host, game);
        host.key(5);                                        // the iron sword: no stones to pick
        host.until("the stone picker", () -> menu.sceneId == 114 && menu.isCurrent(), 20);
        host.key(5);
        host.frames(3);
        assertEquals(114, menu.sceneId);
        assertFalse(game.messagePanel.visible);
        host.key(4);
        host.until("the blueprint's page", () -> menu.sceneId == 111 && menu.isCurrent(), 20);
        host.key(4);
        host.key(4);
        buyAtTheSmith(host, game, 0, 5, false);
        useTheBlueprint(host, game);
        host.key(5);
        synthesize(host, game);
        assertEquals(2, count(game, IRON_SWORD));
        assertEquals(1, count(game, BLUEPRINT));
        assertEquals(0, count(game, STONE));
    }

    /** The bag (digit 9), the blueprint bought into slot 6, 使用物品 and OK: its page of what it makes (111). */
    private static void useTheBlueprint(GameHost host, GameMain game) {
        host.key(16);
        host.until("the bag", () -> game.guildPanel.sceneId == 115 && game.guildPanel.visible, 20);
        for (int n = 0; n < 6; n++) {
            host.key(22);
        }
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
        host.key(5);
        host.until("the use question", () -> game.messagePanel.dialogId == 129, 20);
        host.key(5);
        host.until("the blueprint's page", () -> game.guildPanel.sceneId == 111 && game.guildPanel.isCurrent(), 20);
    }

    /** Confirms the selected piece, answers the question with OK and waits for the result box. */
    private static void forge(GameHost host, GameMain game, int ask, int result) {
        host.key(5);
        host.until("the question", () -> game.messagePanel.dialogId == ask, 20);
        host.key(5);
        host.until("the result", () -> game.messagePanel.dialogId == result, 100);
        host.key(5);
        host.frames(2);
    }

    @Test
    public void identifyEnhanceDismantlePunchAndInlayAtTheSmith() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        Piece sword = game.worldPanel.bagB.slots[2];
        smith(host, game, 0, true);
        forge(host, game, 521, 523);                        // identify the wooden sword
        assertTrue(sword.extra > 0);
        assertEquals(950, game.worldPanel.scoreA);
        host.key(4);
        smith(host, game, 1, false);
        forge(host, game, 531, 534);                        // enhance: +1, +2, then it fails
        forge(host, game, 531, 534);
        assertEquals(2, sword.getLevel());
        forge(host, game, 531, 533);
        assertEquals(2, sword.getLevel());
        assertEquals(650, game.worldPanel.scoreA);
        host.key(4);
        smith(host, game, 2, false);
        host.key(22);
        forge(host, game, 528, 530);                        // dismantle the iron sword into iron
        assertEquals("\u7cbe\u94c1", Inventory.nameOf(game.worldPanel.bagB.slots[3].index));
        host.key(4);
        smith(host, game, 3, false);
        host.key(22);
        host.key(5);                                        // the amulet has no holes to punch
        host.until("no holes", () -> game.messagePanel.dialogId == 559, 20);
        host.key(5);
        host.key(21);
        forge(host, game, 524, 527);                        // punch the wooden sword
        assertEquals(1, sword.mask);
        assertEquals(1, sword.modA);
        host.key(4);
        host.key(16);                                       // the ruby (bag slot 8): use, then inlay it in the sword
        host.key(20);
        host.key(5);
        host.until("the item menu", () -> game.friendPanel.sceneId == 5 && game.friendPanel.visible, 20);
        host.key(5);
        host.until("the use question", () -> game.messagePanel.dialogId == 129, 20);
        host.key(5);
        host.until("the inlay page", () -> game.guildPanel.sceneId == 47 && game.guildPanel.visible, 20);
        forge(host, game, 177, 178);
        assertEquals(2, sword.modA);
        assertTrue(game.worldPanel.bagB.slots[8].isZeroIndex());
    }

    /** Walks from the start point to Meng Po, talks and picks option k (0 profession, 1 rebirth): its question box. */
    private static void mengPo(GameHost host, GameMain game, int k) {
        CharacterMenuPanel menu = game.guildPanel;
        for (int key : new int[]{21, 21, 20, 20, 20, 20, 20, 20, 20, 20, 21, 21, 21, 21, 19, 19}) {
            host.key(key);
        }
        host.until("Meng Po's talk", () -> menu.sceneId == 32 && menu.visible, 50);
        for (int n = 0; n < 5 && menu.sceneId != 40; n++) {
            host.key(23);
        }
        for (int n = 0; n < k; n++) {
            host.key(20);
        }
        host.key(23);
        host.frames(2);
    }

    @Test
    public void changeProfessionAtMengPo() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        mengPo(host, game, 0);
        assertEquals(442, game.messagePanel.dialogId);
        host.key(5);
        host.until("the professions", () -> game.guildPanel.sceneId == 97 && game.guildPanel.visible, 20);
        host.key(20);
        host.key(5);
        host.until("the question", () -> game.messagePanel.dialogId == 444, 20);
        host.key(5);
        host.until("the new profession", () -> game.mainPanel.playerPet.stance == 3, 100);
        assertEquals(1000, game.worldPanel.scoreA);
    }

    @Test
    public void rebirthIntoAnotherRaceAtMengPo() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        int race = game.mainPanel.playerPet.tier;
        mengPo(host, game, 1);
        assertEquals(514, game.messagePanel.dialogId);
        host.key(5);
        host.until("the races", () -> game.guildPanel.sceneId == 107 && game.guildPanel.visible, 20);
        host.key(5);                        // the first row: another race than the new character's
        host.key(5);
        host.key(5);
        host.until("the summary", () -> game.messagePanel.dialogId == 515, 20);
        host.key(5);
        host.until("the new race", () -> game.mainPanel.playerPet.tier != race, 100);
        host.until("the fee", () -> game.worldPanel.scoreA == 1000 - 888, 20);
    }

    /** Onto the monster, auto battle to its end, and the result closed: the map again. */
    private static void beatTheMonster(GameHost host, GameMain game) {
        FightScene fight = game.chatPanel;
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        host.until("the hero's menu", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200 && game.guildPanel.visible, 200);
        host.tap(160, 286);
        host.tap(160, 286);
        host.until("the auto prompt", () -> game.messagePanel.visible, 20);
        host.tap(20, 465);
        host.until("the result", () -> fight.sceneId == 5, 400);
        host.tap(160, 240);
    }

    @Test
    public void thePickedUpSwordOpensTheLockPageAndItsSlotIsLocked() {
        GameHost host = new GameHost();
        GameMain game = host.world().manager;
        beatTheMonster(host, game);
        host.until("the lock page", () -> game.guildPanel.sceneId == 50 && game.guildPanel.visible, 100);
        assertEquals(IRON_SWORD, game.worldPanel.bagE.slots[0].index);
        Piece sword = game.worldPanel.bagB.slots[6];
        assertEquals(IRON_SWORD, sword.index);
        assertFalse(sword.hasFlag(1));
        for (int k = 0; k < 6; k++) {
            host.key(22);
        }
        host.key(5);                        // lock the sword's slot, then 提交
        host.key(4);
        host.until("the question", () -> game.messagePanel.dialogId == 243, 20);
        host.key(5);
        host.until("locked", () -> game.messagePanel.dialogId == 248, 100);
        assertTrue(sword.hasFlag(1));
    }
}
