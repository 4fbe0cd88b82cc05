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
import stub.StubServer;

/** A battle against the monster beside the start of the stand-in's map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BattleJobsTest {

    private static ServerSocket server;

    @BeforeClass
    public static void startServer() {
        server = GameHost.startServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    /** From the map, right onto the monster: the battle waits for the hero's command (menu 200). */
    private static FightScene battle(GameHost host, GameState map) {
        for (int k = 0; k < 3; k++) {
            host.key(22);
        }
        FightScene fight = map.manager.chatPanel;
        host.until("the battle", () -> fight.sceneId == 2, 100);
        host.until("the hero's menu", () -> map.manager.guildPanel.sceneId == 200 && map.manager.guildPanel.visible, 100);
        return fight;
    }

    /** Taps hero command k (0 attack, 1 defend, 2 skill, 3 item, 4 escape, 5 auto): to pick it, then to confirm it. */
    private static void command(GameHost host, FightScene fight, int k) {
        if (fight.pendingSlot != k) {
            host.tap(160, k * 20 + 186);
        }
        host.tap(160, k * 20 + 186);
    }

    /** Attacks (with the pet, if one fights) each round from the given one on, until the battle is over (the result panel or the map). */
    private static void attackUntilOver(GameHost host, FightScene fight, GameMain game, int first) {
        for (int round = first; fight.sceneId == 2; round++) {
            command(host, fight, 0);
            host.key(23);
            if (game.guildPanel.sceneId == 220) {              // a fighting pet attacks too
                command(host, fight, 0);
                host.key(23);
            }
            int played = round;
            host.until("round " + round, () -> fight.round == played && (fight.sceneId == 5
                    || game.guildPanel.sceneId == 200 && game.guildPanel.visible), 400);
        }
    }

    /** Waits until the round has played and the hero's menu is back. */
    private static void nextRound(GameHost host, FightScene fight, int round) {
        host.until("round " + round, () -> fight.round == round && fight.manager.guildPanel.sceneId == 200
                && fight.manager.guildPanel.visible, 400);
    }

    /** The skill command, the first skill of its list (menu list) refused for want of mana (270), OK, back keys to the commands (menu commands). */
    private static void refusedForMana(GameHost host, FightScene fight, int list, int commands) {
        GameMain game = fight.manager;
        command(host, fight, 2);
        host.until("the skill list " + list, () -> game.guildPanel.sceneId == list, 20);
        host.key(23);
        host.until("too little mana", () -> game.messagePanel.visible && game.messagePanel.dialogId == 270, 20);
        host.tap(20, 465);
        for (int k = 0; k < 3 && game.guildPanel.sceneId != commands; k++) {
            host.key(4);
        }
    }

    /** The skill, then an attack (the hero's blow after its cast plays to its end), auto to the result; a tap on the lock page locks the medicine; the experience won shows on the attribute page. */
    @Test
    public void theSkillAndAnAttackBeatTheMonsterAndTheResultKeepsTheGoldAndExperience() {
        GameHost host = new GameHost();
        FightScene fight = battle(host, host.world());
        GameMain game = fight.manager;
        String name = game.mainPanel.playerPet.name;
        command(host, fight, 2);
        host.until("the skill list", () -> game.guildPanel.sceneId == 204, 20);
        host.key(23);
        host.until("the skill's target screen", () -> game.guildPanel.sceneId == 210, 20);
        host.key(23);
        nextRound(host, fight, 1);
        assertEquals(16, fight.units[10].hp);
        assertEquals(52, fight.units[0].hp);
        assertEquals(0, fight.units[0].energy);
        refusedForMana(host, fight, 204, 200);                 // too little mana: the game refuses (270), sends nothing
        assertEquals(200, game.guildPanel.sceneId);
        assertEquals(1, fight.round);
        command(host, fight, 0);
        host.until("the target screen", () -> game.guildPanel.sceneId == 201, 20);
        host.key(23);
        nextRound(host, fight, 2);
        assertEquals(4, fight.units[10].hp);
        assertEquals(44, fight.units[0].hp);
        command(host, fight, 5);
        host.until("the auto prompt", () -> game.messagePanel.visible, 20);
        host.tap(20, 465);
        host.until("the result", () -> fight.sceneId == 5, 400);
        assertTrue(fight.autoMode);
        assertEquals(1020, game.worldPanel.scoreA);
        assertEquals(1020, StubServer.gold(name));
        host.tap(160, 240);
        host.until("the lock page of the picked-up sword", () -> game.guildPanel.sceneId == 50 && game.guildPanel.visible, 100);
        host.frames(2);
        host.tap(30, 58);                                      // the bag's first cell, the medicine, marked
        host.key(4);
        host.until("the question", () -> game.messagePanel.dialogId == 243 && game.messagePanel.visible, 20);
        host.key(5);
        host.until("the answer", () -> game.messagePanel.dialogId == 248 && game.messagePanel.visible, 100);
        assertTrue(game.worldPanel.bagB.slots[0].hasFlag(1));
        host.key(5);
        host.until("the map", () -> game.mainPanel.isCurrent() && !game.guildPanel.visible, 20);
        host.key(5);                                           // 人物 → 状态 (16666), key 5: the attribute page
        host.frames(2);
        host.key(5);
        host.until("the character tabs", () -> game.friendPanel.sceneId == 39 && game.friendPanel.visible, 20);
        host.key(5);
        host.until("the status page", () -> game.guildPanel.sceneId == 22 && game.guildPanel.visible, 100);
        host.key(5);
        host.until("the attribute page", () -> game.guildPanel.sceneId == 71, 20);
        assertEquals(30, game.worldPanel.flagsValue);
    }

    @Test
    public void defendTheMedicineAndTheSecondEscapeSucceeds() {
        GameHost host = new GameHost();
        FightScene fight = battle(host, host.world());
        GameMain game = fight.manager;
        String name = game.mainPanel.playerPet.name;
        command(host, fight, 1);
        nextRound(host, fight, 1);
        assertEquals(56, fight.units[0].hp);
        command(host, fight, 3);
        host.until("the medicine list", () -> game.guildPanel.sceneId == 206, 20);
        host.key(23);
        host.until("the medicine's target screen", () -> game.guildPanel.sceneId == 211, 20);
        host.key(23);
        nextRound(host, fight, 2);
        assertEquals(92, fight.units[0].hp);
        assertEquals(4, game.worldPanel.bagB.slots[0].packed);
        command(host, fight, 4);
        host.until("the escape prompt", () -> game.messagePanel.visible, 20);
        host.tap(20, 465);
        host.until("round 3", () -> fight.round == 3, 400);
        host.until("the refusal's tip", () -> game.messagePanel.visible, 100);
        host.tap(20, 465);
        nextRound(host, fight, 3);
        assertEquals(84, fight.units[0].hp);
        assertEquals(40, fight.units[10].hp);
        command(host, fight, 4);
        host.until("the escape prompt", () -> game.messagePanel.visible, 20);
        host.tap(20, 465);
        host.until("the result", () -> fight.sceneId == 5, 400);
        assertEquals(1000, StubServer.gold(name));
        host.until("the map", () -> game.mainPanel.isCurrent(), 100);
    }

    /** The battle with the other player (in the enemy's slot 10), who sets it on auto (16883; he was told of it, 16887), attacked until it is over. */
    private static void fightOnAutoUntilOver(GameHost host, FightScene fight, GameMain game, OtherPlayer rival) throws IOException {
        host.until("the battle", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200, 200);
        assertEquals(rival.charId, fight.units[10].width);
        PacketBuffer auto = new PacketBuffer(16883);
        auto.writeByte(1);
        rival.send(auto);
        assertTrue(rival.pushed.stream().anyMatch(r -> r.absType() == 16887));
        attackUntilOver(host, fight, game, 1);
    }

    @Test
    public void aPkOnTheOtherPlayerIsWonAndAddsSin() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Rival")) {
            GameHost host = new GameHost();
            GameMain game = host.world().manager;
            FightScene fight = game.chatPanel;
            host.playerMenu(game, "Rival");
            host.confirmRow(5);
            fightOnAutoUntilOver(host, fight, game, rival);
            assertEquals(5, fight.round);
            assertEquals(12, fight.units[0].hp);
            assertEquals(10, game.worldPanel.sin);
        }
    }

    /** The other player's PK on the hero, who falls: back on the map (16853), the winner stands there again. */
    @Test
    public void thePkLoserIsBackOnTheMapWithTheWinner() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Raider")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            GameMain game = map.manager;
            FightScene fight = game.chatPanel;
            rival.send(GameSync.buildCommandRequest(map.playerPet.timer, (byte) 2));
            host.until("the battle", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200, 200);
            PacketBuffer auto = new PacketBuffer(16883);
            auto.writeByte(1);
            rival.send(auto);
            attackUntilOver(host, fight, game, 1);
            host.until("the map with the winner", () -> map.isCurrent() && map.findPet(rival.charId) != null, 400);
            assertEquals(0, game.worldPanel.sin);
        }
    }

    @Test
    public void aDuelStartsWhenTheOtherPlayerAccepts() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Duelist")) {
            GameHost host = new GameHost();
            GameMain game = host.world().manager;
            FightScene fight = game.chatPanel;
            host.playerMenu(game, "Duelist");
            host.confirmRow(6);
            host.frames(20);
            rival.send(new PacketBuffer(16848));
            PacketRecord asked = rival.pushed.stream().filter(r -> r.absType() == 16749).findFirst().get();
            int from = asked.openStream().readInt();
            PacketBuffer accept = GameSync.buildCommandRequest(from, (byte) 3);
            PacketRecord answer = rival.send(accept);
            assertEquals(0, answer.code);
            assertTrue(rival.pushed.stream().anyMatch(r -> r.absType() == 16887));
            host.until("the duel", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200, 400);
            assertEquals(rival.charId, fight.units[10].width);
            assertEquals(0, fight.ownSlot);
        }
    }

    /**
     * Job 18 with a pet: 野狼 set fighting (宠物, 指定出战) fights in slot 5; after the hero's attack
     * its menu (220) offers the pet's commands: its fire ball is refused for want of mana (270),
     * its attacks add to the hero's and win in two rounds.
     */
    @Test
    public void theFightingPetGetsItsMenuAndAttacksWithTheHero() {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain game = map.manager;
        host.key(5);                                           // 宠物: the list, 菜单, 指定出战, OK twice
        host.frames(2);
        host.tap(160, 199);
        host.tap(160, 199);
        host.until("the pet list", () -> game.guildPanel.sceneId == 26 && !game.messagePanel.visible, 100);
        host.key(5);
        host.until("the pet menu", () -> game.friendPanel.sceneId == 27 && game.friendPanel.visible, 20);
        host.tap(50, 143 + 4 * 48);
        host.tap(50, 143 + 4 * 48);
        host.until("the question", () -> game.messagePanel.dialogId == 207 && game.messagePanel.visible, 20);
        host.key(5);
        host.until("fighting", () -> game.messagePanel.dialogId == 210 && game.messagePanel.visible, 100);
        host.key(5);
        for (int k = 0; k < 4 && !map.isCurrent(); k++) {
            host.key(4);
        }
        host.until("the map", () -> map.isCurrent(), 20);
        FightScene fight = battle(host, map);
        assertEquals(1, fight.units[5].width);
        assertEquals(48, fight.units[5].hp);
        command(host, fight, 0);
        host.key(23);
        host.until("the pet's menu", () -> game.guildPanel.sceneId == 220 && game.guildPanel.visible, 20);
        refusedForMana(host, fight, 222, 220);
        host.until("the pet's menu", () -> game.guildPanel.sceneId == 220, 20);
        assertEquals(0, fight.round);
        command(host, fight, 0);
        host.until("the pet's target screen", () -> game.guildPanel.sceneId == 221, 20);
        host.key(23);
        nextRound(host, fight, 1);
        assertEquals(40 - 12 - 12, fight.units[10].hp);
        attackUntilOver(host, fight, game, 2);
        assertEquals(2, fight.round);
        assertEquals(1020, game.worldPanel.scoreA);
    }

    /**
     * Job 19, 挑战: with the own stall open the player list gives popup 36 (挑战/查看状态); the
     * challenge starts a battle with the other player at once, won without sin.
     */
    @Test
    public void aChallengeFromTheStallIsFoughtWithoutSin() throws Exception {
        try (OtherPlayer rival = new OtherPlayer("Challenged")) {
            GameHost host = new GameHost();
            GameState map = host.world();
            GameMain game = map.manager;
            FightScene fight = game.chatPanel;
            host.socialPage(map, 3, 86);                       // 社交 → 摆摊: the medicine on sale, the stall opened
            host.key(23);
            host.until("the sale form", () -> game.friendPanel.sceneId == 65 && game.friendPanel.visible, 50);
            host.tap(20, 468);
            host.until("the stall page", () -> game.worldPanel.bagB.codec.getByte((byte) 1, 0) == 1
                    && game.guildPanel.sceneId == 86 && game.guildPanel.visible, 100);
            host.key(5);
            host.until("the stall open", () -> (map.playerPet.flags & 2) != 0 && map.isCurrent(), 100);
            host.playerMenu(game, "Challenged");
            assertEquals(36, game.friendPanel.sceneId);
            host.key(23);
            fightOnAutoUntilOver(host, fight, game, rival);
            assertEquals(0, fight.units[10].hp);
            assertEquals(0, game.worldPanel.sin);
        }
    }

    /** A private field of the map (the war's state: GameState keeps it to itself). */
    private static Object field(GameState map, String name) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(map);
    }

    /** The other guild's morale on the war's HUD. */
    private static int morale(GameState map) {
        try {
            return (Short) field(map, "bossScoreB");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The cannon's clock put back 23 s, as if the war had gone on that long: it fires on the next frames. */
    private static void cannonDue(GameState map) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField("lastCannonTime");
        f.setAccessible(true);
        f.setLong(map, System.currentTimeMillis() - 23000);
    }

    /** A step left, then right into the war host (up x3, right x6 from the start), its talk paged to the options, option k picked (0 夺炮战, 1 签订生死状, 2 攻塔战). */
    private static void warHost(GameHost host, GameMain game, int option) {
        host.key(21);
        for (int k = 0; k < 8 && !game.guildPanel.visible; k++) {
            host.key(22);
        }
        for (int k = 0; k < 5 && game.guildPanel.sceneId != 40; k++) {
            host.key(23);
        }
        host.confirmRow(option);
    }

    /**
     * Job 20: the cannon's guard beaten, the pact signed (menu 100), the guild war won by the
     * cannon; then the camp war: the tower (menu 116), then the other camp's leader (menu 117);
     * with no guard left, 攻塔战 gives prompt 572; 社交 → 声望 (job 50) shows both wars' reputation.
     */
    @Test
    public void theGuildWarIsWonWithTheCannonThenTheTowerAndTheLeaderAreTaken() throws Exception {
        GameHost host = new GameHost();
        GameState map = host.world();
        GameMain game = map.manager;
        FightScene fight = game.chatPanel;
        for (int k = 0; k < 3; k++) {
            host.key(19);
        }
        warHost(host, game, 0);
        host.until("the cannon's menu", () -> game.guildPanel.sceneId == 101, 20);
        host.key(23);
        host.until("the prompt", () -> game.messagePanel.visible, 20);
        host.tap(20, 465);
        host.until("the war battle", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200, 400);
        assertEquals(1, map.sizeBVal);
        attackUntilOver(host, fight, game, 1);
        host.until("the map", () -> map.isCurrent(), 200);
        assertEquals(true, field(map, "pendingFlag"));      // the guard beaten: the cannon is ours
        warHost(host, game, 1);
        host.until("the pact's menu", () -> game.guildPanel.sceneId == 100, 20);
        host.key(23);
        host.until("the pact's prompt", () -> game.messagePanel.visible && game.messagePanel.dialogId == 448, 20);
        host.tap(20, 465);
        host.until("the pact signed", () -> game.messagePanel.visible && game.messagePanel.dialogId == 455, 100);
        host.tap(20, 465);
        host.frames(2);
        host.key(4);
        host.until("the map", () -> map.isCurrent() && !game.guildPanel.visible, 20);
        cannonDue(map);
        host.until("the shot", () -> morale(map) == 50, 200);
        cannonDue(map);
        host.until("the war won", () -> morale(map) == 0, 200);
        assertEquals(false, field(map, "bossFight"));
        assertTrue(map.isTowerMap());                          // the camp war opens
        warHost(host, game, 2);
        host.until("the tower's menu", () -> game.guildPanel.sceneId == 116, 20);
        host.key(23);
        host.until("the prompt", () -> game.messagePanel.visible, 20);
        host.tap(20, 465);
        host.until("the tower battle", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200, 400);
        attackUntilOver(host, fight, game, fight.round + 1);
        host.until("the tower taken", () -> map.statusFlags[0] == 0 && map.currentIndex == 10, 200);
        host.until("the map", () -> map.isCurrent() && !game.messagePanel.visible, 100);
        host.key(10);                                          // digit 3: a medicine for the third battle
        host.until("the quick medicine list", () -> game.guildPanel.sceneId == 70 && game.guildPanel.visible, 20);
        host.key(5);
        host.until("the medicine taken", () -> game.worldPanel.bagB.slots[0].packed == 4
                && game.messagePanel.visible && game.messagePanel.dialogId == -1, 100);
        host.key(4);
        host.key(4);
        host.until("the map", () -> map.isCurrent() && !game.guildPanel.visible, 20);
        warHost(host, game, 2);
        host.until("the leader's menu", () -> game.guildPanel.sceneId == 117, 20);
        host.key(23);
        host.until("the leader's battle", () -> fight.sceneId == 2 && game.guildPanel.sceneId == 200, 400);
        attackUntilOver(host, fight, game, fight.round + 1);
        host.until("the leader beaten", () -> map.statusFlags[10] == 0 && map.counts[10] == 0, 200);
        warHost(host, game, 2);
        host.until("no guard left", () -> game.messagePanel.visible && game.messagePanel.dialogId == 572, 20);
        host.key(23);
        host.back(map);
        host.socialPage(map, 8, 92);                           // 社交 → 声望: both wars' fame kept (10 of level 1's 20)
        assertEquals(10, game.worldPanel.extraValues[0]);
        assertEquals(10, game.worldPanel.extraValues[1]);
    }
}
