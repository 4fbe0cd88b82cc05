/*
 * Runs the client side of a turn-based battle between up to twenty units. It reads the server's
 * battle packets into the units array and the action list, and steps a per-paint scene machine
 * through waiting, command input, action playback and the result panel. It also builds the command
 * packets that the player's choices produce. Slots 0–9 form the player's side, with the hero at
 * ownSlot and its pet at ownSlot + 5, and slots 10–19 form the other side. Each HUD paint draws
 * units and pooled effects through a depth-sorted draw queue. readBattleInit must come first: it
 * sets battleKey, which readBattleResult checks, and battleStarted, which paint consumes to begin;
 * readBattleStart then loads each round's actions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FightScene extends Scene {

    /**
     * backSlotMap gives each slot 0–9 its rank in top-to-bottom screen order, and frontSlotMap
     * turns a rank back into a slot; the two are inverse, e.g. slot 3 has rank 0 and
     * frontSlotMap[0] is 3. They match the first ten entries of leftNeighbors and rightNeighbors,
     * and drawTargetMarkers adds 10 for slots 10–19.
     */
    private static byte[] frontSlotMap = {3, 1, 0, 2, 4, 8, 6, 5, 7, 9};
    private static byte[] backSlotMap = {2, 1, 3, 0, 4, 7, 6, 8, 5, 9};
    public static byte[] tierTable = {0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0};
    /**
     * Shared by every instance. While set, readBattleInit and readBattleResult drop their packets
     * unread, and scene 1 keeps its waiting screen instead of handing back to the main panel;
     * buildCancelPacket clears it.
     */
    public static boolean busy = false;
    int targetIndex;
    /**
     * units[ownSlot] is the player's hero and units[ownSlot + 5] its pet. The HUD bars read these
     * two slots, and failure messages are shown only when one of them acted.
     */
    public int ownSlot;
    /**
     * Taken from each round packet; cleared on battle init and whenever resolveScene sees state 4.
     */
    public int rewardSeed;
    public int[] dropItemIds;
    public int[] dropItemCounts;
    /**
     * Identifies the battle from readBattleInit; readBattleResult ignores a result whose leading
     * int differs.
     */
    private int battleKey;
    /**
     * Set from the init packet and raised by one each time readBattleStart brings a batch of
     * actions; drawHud shows round + 1, minus one while those actions are pending or playing.
     */
    int round;
    /**
     * True when the round total read by readBattleStart exceeds round. Playback then ends in scene
     * 3, which waits for the next batch, rather than in scene 2, which takes commands.
     */
    private boolean hasMoreRounds;
    /**
     * Index of the next entry of actions for scene 4 to start; it only advances once that action's
     * isAreaFree check passes.
     */
    private int actionIndex;
    /**
     * Wall-clock time at which the round's countdown ends; each paint recomputes countdownMs from
     * it, so countdownMs goes negative once the time has passed.
     */
    private long deadline;
    private int countdownMs;
    /**
     * Outcome code from the result packet: 1 to 5 pick the panel title, and 2 also makes the main
     * panel leave the map when the panel closes.
     */
    private int outcome;
    /**
     * Set from battleType in readBattleResult. When false, drawResultPanel hands control back on
     * the first paint that takes its frame-counting branch, before drawing anything.
     */
    private boolean resultPending;
    private byte battleType;
    private short sinGained;
    private short skillPoints;
    public BinArchive tileArchive;
    public BinArchive images;
    /**
     * Slot 10–19 chosen in drawSelectionScreen, used as the target of the commands sent from that
     * screen.
     */
    int selectedSlot;
    boolean autoMode = false;
    boolean reviveTarget = false;
    /**
     * While true, the cursor keys in drawSkillTargetSelect and drawItemTargetSelect leave
     * targetIndex unchanged. startCommand sets it for range types 10, 11 and 15, and the confirm
     * paths clear it.
     */
    boolean fixedTarget = false;
    int pendingSlot = 0;
    /**
     * Range type of the chosen skill, the low four bits of its skill flags; drawTargetMarkers uses
     * it to decide which slots get a marker.
     */
    int selectedActionType = 0;
    public short attackBonus = 0;
    public short defenseBonus = 0;
    public int speedBonus = 0;
    /**
     * Cursor cell in drawItemGrid's 8-column, 4-row grid; cursorIndex is recomputed from them as
     * row * 8 + column on each draw.
     */
    public short cursorCol = 0;
    public short cursorRow = 0;
    public int cursorIndex = 0;
    /**
     * Skill id and level chosen for the hero (pendingHeroItem, pendingItemCount), and the skill id
     * chosen for the pet (pendingPetItem, with its level in pendingCount); these are what the
     * confirm paths put into command 2 packets.
     */
    public int pendingHeroItem = 0;
    public int pendingItemCount = 0;
    public int pendingPetItem = 0;
    public int requiredLevel = 0;
    public int timer = 0;
    private int pendingCount = 0;
    private boolean heroActionPending = false;
    private boolean petActionPending = false;
    /**
     * leftNeighbors maps each of the 20 slots to its screen rank, top to bottom within each column
     * (ranks 0–4 and 5–9 on one side, 10–14 and 15–19 on the other), and rightNeighbors maps a
     * rank back to its slot. The findNextSlot methods step in rank space through these; e.g. slot
     * 13 has rank 10, and rightNeighbors[10] is 13.
     */
    private int[] leftNeighbors = {2, 1, 3, 0, 4, 7, 6, 8, 5, 9, 12, 11, 13, 10, 14, 17, 16, 18, 15, 19};
    private int[] rightNeighbors = {3, 1, 0, 2, 4, 8, 6, 5, 7, 9, 13, 11, 10, 12, 14, 18, 16, 15, 17, 19};
    private int frameCount = 0;
    private int fadeCount = 0;
    /**
     * -1 from init until scene 4 meets an action whose isSpecial is true (then 0) or a matching
     * result arrives (then 1); scene 7 waits for a positive value before showing the result panel.
     */
    private byte phase = -1;
    /**
     * Slots 0–4 are placed at enemyFrontX/Y and slots 10–14 at enemyBackX/Y by index.
     * drawSlotMarker puts slots 5–9 50 px left of the first set and slots 15–19 50 px right of the
     * second.
     */
    public short[] enemyBackX = {57, 57, 57, 57, 57};
    public short[] enemyBackY = {244, 172, 316, 100, 388};
    public short[] enemyFrontX = {263, 263, 263, 263, 263};
    public short[] enemyFrontY = {244, 172, 316, 100, 388};
    private int expGained = 0;
    private int coinGained = 0;
    private int copperGained = 0;
    private int levelsGained = 0;
    private int newLevel = 0;
    private int oldLevel = 0;
    /**
     * Signed drop count from the result packet: positive lists items gained, negative lists items
     * lost, and 0 means none. dropTotal holds its absolute value and sizes dropItemIds and
     * dropItemCounts.
     */
    public int dropSign = 0;
    private int dropTotal = 0;
    private short capturedId = 0;
    private int petLevelsGained = 0;
    private int petNewLevel = 0;
    private int petOldLevel = 0;
    private int petExpGained = 0;
    private byte resultType = 0;
    private boolean battleStarted = false;
    /**
     * Draw list rebuilt on each HUD paint, three chars per entry: a type code (0, 1, 3 or 4 for a
     * unit group, 5 for an effect), the index within that group or the effect pool, and the screen
     * y cast to char as the depth.
     */
    private StringBuffer drawQueue = new StringBuffer();
    /**
     * One Fighter per battle slot 0–19. A width of 0 marks an empty slot for canTarget, isDownUnit
     * and isUnitActive, and readUnitStates clears and reloads them all.
     */
    public Fighter[] units = new Fighter[20];
    /**
     * Fixed pool of 32 effects whose width field is their state: 0 is free, 2 is reserved by an
     * allocate method, and 1 is queued for drawing by queueEffects.
     */
    public DamageNumber[] effects;
    /**
     * The current round's actions from readBattleStart; only the first actionCount entries are
     * played.
     */
    private MapRecord[] actions;
    private int actionCount;
    private RecordTable petSkills;

    /**
     * Each unit gets unitType equal to its slot index and each effect its pool index, so targets
     * and draw-queue entries can refer to them by number; every effect starts free.
     */
    public FightScene(GameMain gameMain) {
        super((byte) 0, 61440, gameMain);
        for (byte i = 0; i < 20; i = (byte) (i + 1)) {
            this.units[i] = new Fighter(this);
            this.units[i].unitType = i;
        }
        this.effects = new DamageNumber[32];
        for (byte i = 0; i < 32; i = (byte) (i + 1)) {
            this.effects[i] = new DamageNumber(this);
            this.effects[i].unitType = i;
            this.effects[i].width = 0;
        }
        this.actions = new MapRecord[0];
        this.actionCount = 0;
        this.petSkills = new RecordTable(90L, 3);
    }

    /**
     * Packet holding an int action followed by a one-byte mode.
     */
    public static PacketBuffer buildActionPacket(int action, byte mode) {
        PacketBuffer buffer = new PacketBuffer(16894);
        buffer.writeInt(action);
        buffer.writeByte(mode);
        return buffer;
    }

    /**
     * Applies entry index of an action record. offsets gives the amount, flags the option bits,
     * weights an extra value passed to the projectile calls, and targets the slot hit; anchor is
     * the acting slot. The low four bits of xs pick hp (1), energy (2) or status (3) handling, and
     * any other value does nothing.
     */
    private void applyEffect(MapRecord action, int index) {
        int amount = action.offsets[index];
        int flags = action.flags[index] & 0xff;
        byte extra = action.weights[index];
        Fighter myUnit = this.units[action.anchor];
        Fighter aimUnit = this.units[action.targets[index]];
        switch (action.xs[index] & 0xf) {
            case 1: {
                // The low four bits of flags select how the hp change is shown. 0x10 is passed on
                // as critical and 0x40 marks an effect aimed at oneself. 0x20 switches the target
                // to attackMode 2 and 0x80 marks it dead; both are checked again after the switch,
                // for every mode.
                int mode = flags & 0xf;
                int critical = flags & 0x10;
                int selfTarget = (flags & 0x40) != 0 ? 1 : 0;
                aimUnit.adjustHp(amount);
                switch (mode) {
                    // Mode 0 also adds the amount to the acting unit's own hp and keeps it at 1 or
                    // more; e.g. hp 5 with amount -9 ends at 1.
                    case 0:
                        myUnit.hp = amount + myUnit.hp;
                        if (myUnit.hp <= 0) {
                            myUnit.hp = 1;
                        }
                        break;
                    case 1:
                        if ((flags & 0x20) > 0) {
                            aimUnit.attackMode = 2;
                            myUnit.addTarget(aimUnit.unitType);
                        } else {
                            myUnit.shootProjectile(amount, aimUnit.unitType, extra, critical, (byte) 4);
                            aimUnit.attackMode = 4;
                            myUnit.addTarget(aimUnit.unitType);
                        }
                        // An actor whose spellIndex is 12 does not mark the target active.
                        if (myUnit.spellIndex != 12) {
                            aimUnit.markActive();
                        }
                        break;
                    case 2:
                        myUnit.shootProjectile(amount, aimUnit.unitType, extra, critical, (byte) 4);
                        // A unit hitting itself with the 0x40 bit set is revived and its
                        // actionState reset, skipping the target bookkeeping below.
                        if (myUnit.unitType == aimUnit.unitType && selfTarget != 0) {
                            aimUnit.revive();
                            aimUnit.actionState = 0;
                            break;
                        }
                        if (myUnit.unitType != aimUnit.unitType) {
                            aimUnit.attackMode = 4;
                        }
                        aimUnit.markActive();
                        myUnit.addTarget(aimUnit.unitType);
                        break;
                    case 3:
                        myUnit.shootProjectile(amount, aimUnit.unitType, 0, critical, (byte) 8);
                        break;
                    case 4:
                        // Mode 4 draws projectile kind 8 when the actor hits itself, or kind 4
                        // with extra -1 on another unit, then passes the actor to the target's
                        // onTargetDied.
                        if (aimUnit.unitType == myUnit.unitType) {
                            myUnit.shootProjectile(amount, aimUnit.unitType, 0, critical, (byte) 8);
                        } else {
                            myUnit.shootProjectile(amount, aimUnit.unitType, -1, critical, (byte) 4);
                        }
                        if ((flags & 0x80) > 0) {
                            aimUnit.dead = true;
                        }
                        aimUnit.onTargetDied(myUnit.unitType);
                        break;
                    case 5:
                        myUnit.shootProjectile(amount, aimUnit.unitType, 0, critical, (byte) 9);
                        myUnit.addTarget(aimUnit.unitType);
                        break;
                    default:
                        break;
                }
                if ((flags & 0x80) > 0) {
                    aimUnit.dead = true;
                }
                if ((flags & 0x20) > 0) {
                    aimUnit.attackMode = 2;
                    myUnit.addTarget(aimUnit.unitType);
                }
                break;
            }
            case 2: {
                int critical = flags & 0x10;
                // Energy changes follow the hp modes. adjustEnergy runs first, mode 0 also adds
                // the amount straight to the target's energy with a floor of 0, and modes 1, 2, 4
                // and 5 go through shootAt.
                aimUnit.adjustEnergy(amount);
                switch (flags & 0xf) {
                    case 0:
                        aimUnit.energy += amount;
                        if (aimUnit.energy < 0) {
                            aimUnit.energy = 0;
                        }
                        break;
                    case 1:
                        myUnit.shootAt(amount, aimUnit.unitType, extra, critical);
                        aimUnit.attackMode = 1;
                        myUnit.addTarget(aimUnit.unitType);
                        aimUnit.markActive();
                        break;
                    case 2:
                        myUnit.shootAt(amount, aimUnit.unitType, extra, critical);
                        if (myUnit.unitType != aimUnit.unitType) {
                            aimUnit.attackMode = 1;
                            aimUnit.markActive();
                        }
                        myUnit.addTarget(aimUnit.unitType);
                        break;
                    case 4:
                        myUnit.shootAt(amount, aimUnit.unitType, -1, critical);
                        break;
                    case 5:
                        myUnit.shootAt(amount, aimUnit.unitType, extra, critical);
                        myUnit.addTarget(aimUnit.unitType);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3:
                // Status entries compare the whole flags byte rather than its low nibble. Codes 5
                // to 8 show their text only when the acting unit is the player's hero or pet,
                // saying in turn that the target is immune, that the pet-catch skill level is too
                // low, that the character level is too low, or that the target cannot be caught.
                switch (flags) {
                    case 1:
                        myUnit.addTarget(aimUnit.unitType);
                        aimUnit.setFlagBit(amount);
                        break;
                    case 2:
                        aimUnit.setFlags32(amount);
                        break;
                    case 3:
                        aimUnit.setFlags32(amount);
                        break;
                    case 4:
                        myUnit.addTarget(aimUnit.unitType);
                        aimUnit.attackMode = 2;
                        aimUnit.markActive();
                        break;
                    case 5:
                        if (myUnit.unitType != this.ownSlot && myUnit.unitType != this.ownSlot + 5) {
                            break;
                        }
                        this.manager.messagePanel.showText("目标免疫此技能");
                        break;
                    case 6:
                        if (myUnit.unitType != this.ownSlot && myUnit.unitType != this.ownSlot + 5) {
                            break;
                        }
                        this.manager.messagePanel.showText("捉宠技能等级不够");
                        break;
                    case 7:
                        if (myUnit.unitType != this.ownSlot && myUnit.unitType != this.ownSlot + 5) {
                            break;
                        }
                        this.manager.messagePanel.showText("人物等级不够");
                        break;
                    case 8:
                        if (myUnit.unitType != this.ownSlot && myUnit.unitType != this.ownSlot + 5) {
                            break;
                        }
                        this.manager.messagePanel.showText("目标无法被捕捉");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Packet of two shorts, target id then skill id; its done flag is cleared before it is
     * returned.
     */
    public static PacketBuffer buildTargetPacket(int targetId, int skillId) {
        PacketBuffer buffer = new PacketBuffer(16892);
        buffer.writeShort(targetId);
        buffer.writeShort(skillId);
        buffer.done = false;
        return buffer;
    }

    /**
     * Draws the battle view for scenes 2, 3, 4 and 7: the auto-mode buttons, all units and effects
     * through the draw queue, the round number, the countdown and the status bars.
     */
    private void drawHud(Renderer g) {
        resetBattleHud();
        // In auto mode, two full-width touch areas are added: 7 over the cancel-auto label and 18
        // over the chat label just below it.
        if (this.autoMode) {
            this.manager.drawDefaultFrame(g, 0, 240, 320, 96);
            GameMain.drawOutlinedText(g, "点击取消托管", 160, 240, 16777096, 2432572, 17);
            addButton(7, 0, 240, 320, 48);
            int chatY = 240 + 48;
            GameMain.drawOutlinedText(g, "点击聊天", 160, chatY, 16777096, 2432572, 17);
            addButton(18, 0, chatY, 320, 24);
        }
        //核心渲染方法，按照自定义顺序执行
        clearDrawQueue();
        // The enqueue order matters for ties: sortDrawQueue swaps only on a strictly greater
        // depth, so entries with equal depth are drawn in this order.
        queueBackUnits();
        queueReserveUnits();
        queueEnemyUnits();
        queueFrontUnits();
        queueEffects();
        sortDrawQueue();
        drawQueuedSprites(g);

        // readBattleStart raises round as soon as actions arrive, so one is taken back in scene 4,
        // and in scene 3 once actions are loaded, keeping the shown number on the round being
        // played.
        int currentRound = this.round + 1;
        switch (this.sceneId) {
            case 2:
                break;
            case 3:
                if (this.actionCount > 0) {
                    currentRound--;
                }
                break;
            case 4:
                currentRound--;
                break;
            default:
                break;
        }
        // Centers a prefix sprite, the digits at 20 px each and a suffix sprite. For round 12 the
        // width is 40, left is (320 - 110) >> 1 = 105, the digits start at 128 and the suffix at
        // 168.
        int roundNumberWidth = ("" + currentRound).length() * 20;
        int left = 320 - (roundNumberWidth + 70) >> 1;
        g.drawSprite(this.images.getEntry(66), left, 6, 20);
        int numberX = left + 23;
        GameMain.drawDigits(g, this.images.getEntry(68), numberX, 6, currentRound, 0, false, 20, 18, 24);
        g.drawSprite(this.images.getEntry(67), numberX + roundNumberWidth, 6, 20);

        //倒计时提示
        int seconds = this.countdownMs / 1000;
        // Shown only while countdownMs is non-negative and under 20 seconds; e.g. 19999 ms shows
        // 19, and a negative value shows nothing.
        if (seconds < 20 && this.countdownMs >= 0) {
            GameMain.drawDigits(g, this.images.getEntry(68), 160, 34, seconds, 0, false, 17, 18, 24);
        }

        // The pet's bars come from slot ownSlot + 5, and hasSummon tells drawStatusBars whether
        // that slot is occupied; the rage value comes from worldPanel, with its maximum fixed at
        // 1000.
        boolean hasSummon = this.units[this.ownSlot + 5].width > 0;
        int hp = this.units[this.ownSlot].hp;
        int maxHp = this.units[this.ownSlot].maxHp;
        int mp = this.units[this.ownSlot].energy;
        int maxMp = this.units[this.ownSlot].maxEnergy;
        int petHp = this.units[this.ownSlot + 5].hp;
        int petMaxHp = this.units[this.ownSlot + 5].maxHp;
        int petMp = this.units[this.ownSlot + 5].energy;
        int petMaxMp = this.units[this.ownSlot + 5].maxEnergy;
        this.manager.drawStatusBars(g, 72, 455, hp, mp, maxHp, maxMp, petHp, petMp, this.manager.worldPanel.rage, petMaxHp, petMaxMp, 1000, true, true, hasSummon);
        this.manager.shopPanel.drawRecentMessages(GameView.graphics, 40);
    }

    /**
     * Runs the result screen on each paint; the full-screen button makes any touch act as key 5.
     */
    private void drawResultPanel(Renderer g) {
        addButton(5, 0, 0, 320, 480);
        // While pressedKey holds 268435455, the panel can stay up for at most 48 paints, counted
        // in fadeCount. Any other paint, or the 49th, goes to the frame-counting branch.
        if (GameView.pressedKey == 268435455 && this.fadeCount < 48) {
            this.fadeCount++;
        } else {
            this.frameCount++;
            // Without a pending result, the battle closes here at once. The main panel gets scene
            // 1, and resultType picks a redraw (1 or 3) or a refresh request (2). The map's music
            // resumes, the connector state changes, outcome 2 leaves the map, and no panel is
            // drawn.
            if (!this.resultPending) {
                this.manager.mainPanel.setPendingScene(1);
                switch (this.resultType) {
                    case 1:
                    case 3:
                        this.manager.mainPanel.needsRedraw = true;
                        break;
                    case 2:
                        this.manager.sendPacketWithArg(GameState.refreshRequest(), 332, -1);
                        break;
                    default:
                        break;
                }
                GameView.playMusic(GameMain.mapMusic[this.manager.mainPanel.rowCount]);
                this.manager.connector.setState(16640);
                switch (this.outcome) {
                    case 2:
                        this.manager.mainPanel.leaveMap(false);
                        break;
                    default:
                        break;
                }
                this.manager.mainPanel.battleStarted = false;
                return;
            }
            // With a pending result, the same resultType handling runs, but drawing continues and
            // the battle closes at the end of the method.
            switch (this.resultType) {
                case 1:
                case 3:
                    this.manager.mainPanel.needsRedraw = true;
                    break;
                case 2:
                    this.manager.mainPanel.setPendingScene(1);
                    this.manager.sendPacketWithArg(GameState.refreshRequest(), 332, -1);
                    break;
                default:
                    break;
            }
        }
        //战斗结束面板
        int panelHeight = 58;
        if (isMaxLevel()) {
            panelHeight = 58 + 48;
        }
        if (this.skillPoints != 0) {
            panelHeight += 24;
        }
        if (this.levelsGained != 0) {
            panelHeight += 24;
        }
        if (this.petExpGained != 0) {
            panelHeight += 24;
        }
        if (this.petLevelsGained != 0) {
            panelHeight += 24;
        }
        if (this.coinGained != 0) {
            panelHeight += 24;
        }
        if (this.copperGained != 0) {
            panelHeight += 24;
        }
        if (this.capturedId != 0) {
            panelHeight += 24;
        }
        if (this.dropTotal == 0) {
            panelHeight += 24;
        } else {
            panelHeight += this.dropTotal * 24;
        }
        if (this.sinGained != 0) {
            panelHeight += 24;
        }
        // Height is 58 px plus 24 per optional line (48 more at max level), with at least one drop
        // line. E.g. coins plus two drops give 58 + 24 + 48 = 130, so panelY is (480 - 130) >> 1 =
        // 175.
        int panelY = 480 - panelHeight >> 1;
        this.manager.drawDefaultFrame(g, 0, panelY, 320, panelHeight);
        g.setColor(8469776);
        int shownFrames;
        // Text is drawn only while frameCount is still 0, that is, during the fade paints. The
        // first frame-counting paint sets it to 1, draws just the frame, and closes the battle
        // below, since 1 > 0.
        if (this.frameCount == 0) {
            int lineY = panelY + 5;
            switch (this.outcome) {
                case 1:
                    g.drawString("战斗胜利！", 160, lineY, 17);
                    break;
                case 2:
                    g.drawString("含恨败北...", 160, lineY, 17);
                    break;
                case 3:
                    g.drawString("逃跑成功", 160, lineY, 17);
                    break;
                case 4:
                    g.drawString("敌人已逃跑", 160, lineY, 17);
                    break;
                case 5:
                    g.drawString("双方打平", 160, lineY, 17);
                    break;
                default:
                    break;
            }
            shownFrames = 0 + 1;
            lineY += 24;
            g.setColor(8469776);
            if (this.expGained >= 0) {
                if (isMaxLevel()) {
                    g.drawString("恭喜！您已满级", 160, lineY, 17);
                } else {
                    g.drawString("获得" + this.expGained + "经验", 160, lineY, 17);
                }
            } else {
                g.drawString("损失了" + Math.abs(this.expGained) + "经验", 160, lineY, 17);
            }
            lineY += 24;
            if (this.levelsGained != 0) {
                g.drawString(this.oldLevel + "级-->" + this.newLevel + "级", 160, lineY, 17);
                lineY += 24;
            }
            if (this.skillPoints > 0) {
                g.drawString("您有技能可提升", 160, lineY, 17);
                lineY += 24;
            }
            // Positive coin values show as a gain and negative ones as a loss; copper is shown as
            // a gain of its absolute value.
            if (this.coinGained != 0) {
                if (this.coinGained > 0) {
                    g.drawString("报仇雪恨获得" + this.coinGained + "金币！", 160, lineY, 17);
                } else {
                    g.drawString("损失了" + Math.abs(this.coinGained) + "金币", 160, lineY, 17);
                }
                lineY += 24;
            }
            if (this.copperGained != 0) {
                g.drawString("获得" + Math.abs(this.copperGained) + "铜币", 160, lineY, 17);
                lineY += 24;
            }
            if (this.capturedId > 0) {
                g.drawString("成功捕捉:" + GameMain.petNames[this.capturedId], 160, lineY, 17);
                lineY += 24;
            }
            // Pet lines appear only when petExpGained is above 0; a pet whose new level is 50
            // shows a max-level text instead of the amount.
            if (this.petExpGained > 0) {
                g.setColor(8469776);
                if (this.petNewLevel == 50) {
                    g.drawString("宠物已满级", 160, lineY, 17);
                } else if (this.petExpGained >= 0) {
                    g.drawString("宠物获得" + this.petExpGained + "经验", 160, lineY, 17);
                } else {
                    g.drawString("损失了" + Math.abs(this.petExpGained) + "经验", 160, lineY, 17);
                }
                lineY += 24;
                if (this.petLevelsGained != 0) {
                    g.drawString(this.petOldLevel + "级-->" + this.petNewLevel + "级", 160, lineY, 17);
                    lineY += 24;
                }
            }
            // Drops use dropSign here and dropTotal in the height sum; since dropTotal is the
            // absolute value, both agree on the empty case.
            if (this.dropSign == 0) {
                g.setColor(8469776);
                g.drawString("没有获得物品", 160, lineY, 17);
                lineY += 24;
            } else {
                for (int i = 0; i < this.dropTotal; i++) {
                    g.setColor(8469776);
                    int itemId = this.dropItemIds[i];
                    int itemCount = this.dropItemCounts[i];
                    // Piece.EMPTY is a shared piece, reset with each drop's id and count so the
                    // icon and name helpers can draw it. Entries whose index is zero are skipped
                    // but still take a line.
                    Piece.EMPTY.setType(itemId, itemCount);
                    boolean isPet = Piece.EMPTY.isNegativeIndex();
                    if (!Piece.EMPTY.isZeroIndex()) {
                        this.manager.drawItemIcon(g, 70, lineY, Piece.EMPTY);
                        g.drawString(this.dropSign > 0 ? "获得" : "失去", 10, lineY, 20);
                        // Items with a negative index take their name from Inventory.itemNames by
                        // tableIndex; the rest go through drawItemName.
                        if (isPet) {
                            g.setColor(8469776);
                            g.drawString(Inventory.itemNames[Piece.EMPTY.tableIndex], 90, lineY, 20);
                        } else {
                            this.manager.drawItemName(g, 90, lineY, Piece.EMPTY, 20);
                        }
                    }
                    lineY += 24;
                }
            }
            if (this.sinGained > 0) {
                g.setColor(8469776);
                g.drawString("罪恶值增加" + (int) this.sinGained, 160, lineY, 17);
            }
        } else {
            shownFrames = 0;
        }
        // Once a frame-counting paint has happened, the battle closes: outcome 2 leaves the map,
        // the main panel gets scene 1, and the connector state is set back.
        if (this.frameCount > shownFrames) {
            switch (this.outcome) {
                case 2:
                    this.manager.mainPanel.leaveMap(false);
                    break;
                default:
                    break;
            }
            this.manager.mainPanel.setPendingScene(1);
            this.manager.connector.setState(16640);
            this.manager.mainPanel.battleStarted = false;
        }
    }

    /**
     * Packet holding one int skill id.
     */
    public static PacketBuffer buildSkillUsePacket(int skillId) {
        PacketBuffer buffer = new PacketBuffer(16893);
        buffer.writeInt(skillId);
        return buffer;
    }

    /**
     * Packet holding one short.
     */
    public static PacketBuffer buildEscapePacket(int myTargetId) {
        PacketBuffer buffer = new PacketBuffer(16891);
        buffer.writeShort(myTargetId);
        return buffer;
    }

    /**
     * Clears attacking and actionState on all 20 units. This runs at battle init, when a batch of
     * actions arrives or begins playing, and for action kind 6.
     */
    private void resetUnits() {
        for (int i = 0; i < 20; i++) {
            this.units[i].attacking = false;
            this.units[i].actionState = 0;
        }
    }

    /**
     * True when no unit reports isAttackReady or isCastReady; scene 4 waits on it before ending
     * playback, and scene 7 before showing the result.
     */
    private boolean allUnitsIdle() {
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i].isAttackReady() || this.units[i].isCastReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a playerPet whose highlight is 0 at level 50, or 1 at level 60; any other highlight
     * value never counts as max level.
     */
    private boolean isMaxLevel() {
        if (this.manager.mainPanel.playerPet.highlight == 0 && this.manager.mainPanel.playerPet.level == 50) {
            return true;
        }
        return this.manager.mainPanel.playerPet.highlight == 1 && this.manager.mainPanel.playerPet.level == 60;
    }

    /**
     * Reserves a free effect, storing amount as its offset, and sets it up 20 px left of x.
     * allocateEffect leaves it in state 2, which activateEffects and sumDamage look for. Returns
     * the pool index.
     */
    public int addDamageEffect(int myTargetId, int drawSlot, int interval, int x, int y, int amount, int srcSlot, byte dir) {
        int offset = allocateEffect(amount);
        this.effects[offset].setup(myTargetId, drawSlot, interval, x - 20, y, amount, srcSlot, dir);
        return offset;
    }

    /**
     * Moves a selection to the previous rank (rank minus step) and returns the first targetable
     * slot found, or slot unchanged if none. range picks the allowed block: 16 added means downed
     * units are allowed, 2 means slots 10–19, 4 means 0–9, and 0, 1 and 3 a block of 5 starting at
     * range * 5.
     */
    public int findNextSlot(int slot, int range, boolean wrap, int step) {
        boolean deadAllowed;
        if (range >= 16) {
            deadAllowed = true;
        } else {
            deadAllowed = false;
        }
        if (range >= 16) {
            range -= 16;
        }
        int lowest = range * 5;
        int span;
        if (range >= 4) {
            lowest = (range - 4) * 5 * 2;
            span = 10;
        } else {
            span = 5;
        }
        if (range == 2) {
            lowest = 10;
            span = 10;
        }
        int next = slot;
        // Each pass maps the current slot to its rank, subtracts step and maps back; a negative
        // rank is left unmapped. Without wrap, leaving the block returns the starting slot, and an
        // untargetable slot inside it is stepped past on the next pass. The loop ends when it
        // comes back to slot.
        do {
            next = this.leftNeighbors[next] - step;
            if (next >= 0) {
                next = this.rightNeighbors[next];
            }
            if (!wrap) {
                if (next < lowest) {
                    return slot;
                }
                if (canTarget(next, deadAllowed)) {
                    slot = next;
                    return slot;
                }
            } else {
                // With wrap, falling below the block adds span, and a rank that was negative is
                // mapped only now. Example: range 4 (block 0–9, span 10), slot 3 has rank 0; step
                // 1 gives -1, then 9, and rightNeighbors[9] is slot 9.
                if (next < lowest) {
                    next += span;
                    if (next - span < 0) {
                        next = this.rightNeighbors[next];
                    }
                }
                if (canTarget(next, deadAllowed)) {
                    slot = next;
                    return slot;
                }
            }
        } while (slot != next);
        return slot;
    }

    /**
     * Moves every reserved (state 2) effect of blendMode 6 with the given fromSlot and toSlot to
     * state 1, so queueEffects starts drawing it.
     */
    public void activateEffects(int subType, int petId) {
        for (int i = 0; i < 32; i++) {
            if (this.effects[i] != null && this.effects[i].fromSlot == subType && this.effects[i].toSlot == petId && this.effects[i].blendMode == 6 && this.effects[i].width == 2) {
                this.effects[i].width = 1;
            }
        }
    }

    /**
     * Fills unit actorSlot's target list for a skill or item aimed at target. Items always act as range
     * type 1 (a single target). For skills, bit 0x800 of the skill flags lets downed units be
     * picked instead of standing ones.
     */
    public void selectTargets(int actorSlot, int target, int skillId, boolean isItem) {
        int type;
        int deadFlag;
        if (!isItem) {
            short skillFlags = GameMain.skillTable.getShort((short) 0, skillId);
            type = skillFlags & 0xf;
            deadFlag = skillFlags & 0x800;
        } else {
            deadFlag = 0;
            type = 1;
        }
        switch (type) {
            case 1:
            case 10:
                this.units[actorSlot].addTarget(target);
                break;
            case 2:
            case 11: {
                // Example: target 12 tries slots 11, 12 and 13 within its group 10–14, then the
                // slot 5 away in the paired group, 17. A target of 10 tries 9, which the group
                // check rejects.
                int startSlot = groupStart(target);
                for (int slot = target - 1; slot < target + 2; slot++) {
                    if (canTarget(slot, deadFlag != 0) && slot >= startSlot && slot < startSlot + 5) {
                        this.units[actorSlot].addTarget(slot);
                    }
                }
                int opposite;
                // Slots whose last digit is 5–9 pair with the slot 5 below; the others pair with
                // the slot 5 above.
                if (target % 10 >= 5) {
                    opposite = target - 5;
                } else {
                    opposite = target + 5;
                }
                if (canTarget(opposite, deadFlag != 0)) {
                    this.units[actorSlot].addTarget(opposite);
                }
                break;
            }
            case 3: {
                int startSlot = groupStart(target);
                for (int slot = startSlot; slot < startSlot + 5; slot++) {
                    if (canTarget(slot, deadFlag != 0)) {
                        this.units[actorSlot].addTarget(slot);
                    }
                }
                break;
            }
            // Type 14 covers the whole side of 10 from rowStart, and type 15 covers all 20 slots;
            // each slot must still pass canTarget.
            case 14: {
                int startSlot = rowStart(target);
                for (int slot = startSlot; slot < startSlot + 10; slot++) {
                    if (canTarget(slot, deadFlag != 0)) {
                        this.units[actorSlot].addTarget(slot);
                    }
                }
                break;
            }
            case 15:
                for (int slot = 0; slot < 0 + 20; slot++) {
                    if (canTarget(slot, deadFlag != 0)) {
                        this.units[actorSlot].addTarget(slot);
                    }
                }
                break;
            default:
                this.units[actorSlot].addTarget(target);
                break;
        }
    }

    /**
     * Places slot's marker and registers its touch area 36880 + slot, a 40 px square centered 20
     * px above the unit's point. Occupied slots also get two pulsing circles.
     */
    public void drawSlotMarker(int slot, Renderer g) {
        short y;
        int x;
        if (slot < 5) {
            short column = this.enemyFrontX[slot];
            y = this.enemyFrontY[slot];
            x = column;
        } else {
            y = 0;
            x = 0;
        }
        if (slot < 15 && slot >= 10) {
            short column = this.enemyBackX[slot - 10];
            y = this.enemyBackY[slot - 10];
            x = column;
        }
        if (slot >= 5 && slot < 10) {
            x = this.enemyFrontX[slot - 5] - 50;
            y = this.enemyFrontY[slot - 5];
        }
        if (slot >= 15 && slot < 20) {
            x = this.enemyBackX[slot - 15] + 50;
            y = this.enemyBackY[slot - 15];
        }
        // 每个战斗位的触摸编号为 36880 + 位置
        this.manager.guildPanel.addButton(36880 + slot, x - 20, y - 20 - 20, 20 * 2, 20 * 2);
        if (slot >= 0 && slot < 20 && this.units[slot].width != 0) {
            g.setColor(15966756);
            // pulse runs 0–3, changing every two frames, with 0 raised to 1, so the outer radius
            // cycles 20, 20, 10, 6 and the inner 10, 10, 5, 3.
            int pulse = (GameView.frameCount >> 1) % 4;
            if (pulse == 0) {
                pulse = 1;
            }
            int outer = 20 / pulse;
            int inner = 20 / (pulse * 2);
            g.strokeArc(x - outer, y - outer - 20, outer * 2, outer * 2, 0, 360);
            g.strokeArc(x - inner, y - inner - 20, inner * 2, inner * 2, 0, 360);
        }
    }

    /**
     * Starts the command given by skill for the hero (choseHero) or the pet: negative values are
     * bag items, positive ones are skills, and 0 does nothing. Items must be in the bag and within
     * the playerPet's level; skills must be learned and affordable. On success, that unit's
     * pending flag is set and the guild panel moves on.
     */
    public void handleTargetChoice(int skill, boolean choseHero) {
        if (skill != 0) {
            if (skill < 0) {
                // Bit 0x40 of the item's attrMap2 entry is the same bit that drawItemTargetSelect
                // uses to allow downed targets.
                int itemFlags = Inventory.attrMap2[skill & 0x7f] & 0xff;
                this.reviveTarget = (itemFlags & 0x40) != 0;
                short itemType = Inventory.indexOfItem(skill);
                this.requiredLevel = Inventory.itemLevels[itemType];
                int bagIndex = findBagItem(skill);
                if (Inventory.itemLevels[itemType] <= this.manager.mainPanel.playerPet.level) {
                    // Message 329 is shown when the item is not in the bag, and 337 when its level
                    // requirement is above the playerPet's level.
                    if (bagIndex >= 0) {
                        this.manager.guildPanel.itemIndex = bagIndex;
                        if (choseHero) {
                            this.heroActionPending = true;
                            this.manager.guildPanel.setPendingScene(211);
                        } else {
                            this.petActionPending = true;
                            this.manager.guildPanel.setPendingScene(225);
                        }
                    } else {
                        this.manager.messagePanel.show(329, null, 1, 0);
                    }
                } else {
                    this.manager.messagePanel.show(337, null, 1, 0);
                }
            } else {
                int level;
                if (choseHero) {
                    this.pendingHeroItem = skill;
                    // The skill's level is looked up by id in column 2 of the hero's rowTable or
                    // of the pet's petSkills; a level of 0 or less stops here silently.
                    this.pendingItemCount = this.manager.worldPanel.rowTable.getByte((byte) 2, this.manager.worldPanel.rowTable.indexOfShort((short) 0, this.pendingHeroItem));
                    level = this.pendingItemCount;
                } else {
                    this.pendingPetItem = skill;
                    this.pendingCount = this.petSkills.getByte((byte) 2, this.petSkills.indexOfShort((short) 0, this.pendingPetItem));
                    level = this.pendingCount;
                }
                if (level > 0) {
                    // Either branch checks the hero's skill against ownSlot or the pet's against
                    // ownSlot + 5. Result 0 starts the command; 1 (energy short), 2 (hp short) and
                    // 3 show messages 270, 269 and 271.
                    switch (choseHero ? checkRequirement(this.pendingHeroItem, this.pendingItemCount, this.ownSlot + (choseHero ? 0 : 5)) : checkRequirement(this.pendingPetItem, this.pendingCount, this.ownSlot + 5)) {
                        case 0:
                            if (choseHero) {
                                this.heroActionPending = true;
                                startCommand(this.pendingHeroItem);
                                break;
                            }
                            this.petActionPending = true;
                            startCommand(this.pendingPetItem);
                            break;
                        case 1:
                            this.manager.messagePanel.show(270, null, 1, 0);
                            break;
                        case 2:
                            this.manager.messagePanel.show(269, null, 1, 0);
                            break;
                        case 3:
                            this.manager.messagePanel.show(271, null, 1, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs once per frame: draws the world underneath, refreshes the countdown, then acts on the
     * current scene. On the paint that consumes battleStarted, nothing else runs.
     */
    @Override
    public void paint(Renderer g) {
        this.manager.mainPanel.visible = false;
        this.manager.mainPanel.drawWorld(g);
        this.countdownMs = (int) (this.deadline - System.currentTimeMillis());
        if (!consumeStart()) {
            switch (this.sceneId) {
                // Scene 1 shows a waiting text and returns the main panel to scene 1 once busy is
                // cleared. Meanwhile, key 4 shows message 148 and key 196756 opens guild scene 4.
                case 1:
                    PacketDispatcher.enabledFeatures = 0;
                    GameMain.drawOutlinedText(g, "等待返回战斗", 160, 240, 16777096, 2432572, 33);
                    GameMain.drawRightSoftKey("退出游戏", 16751929, 0);
                    if (!busy) {
                        this.manager.mainPanel.setPendingScene(1);
                        break;
                    }
                    switch (GameView.pressedKey) {
                        case 4:
                            this.manager.messagePanel.show(148, null, 1, 1);
                            break;
                        case 196756:
                            this.manager.guildPanel.setPendingScene(4);
                            this.manager.guildPanel.visible = false;
                            break;
                        default:
                            break;
                    }
                    break;
                // Scene 2 takes commands. With the hero standing and auto mode off, the command
                // menu opens as described below; auto mode ends the turn at once, and a downed
                // hero passes control to the pet.
                case 2:
                    PacketDispatcher.enabledFeatures = 16;
                    drawHud(g);
                    if (this.units[this.ownSlot].displayHp > 0) {
                        if (!this.autoMode) {
                            if (isCurrent()) {
                                // Menu 200 opens only if the scan passes all 20 slots. A slot is
                                // passed when its liveState is 0, it is stunned, or it stands in
                                // motion 2 (idle). The first slot that is none of these stops the
                                // scan with no menu.
                                int i = 0;
                                while (true) {
                                    int allDone;
                                    if (i < 20) {
                                        if (this.units[i].displayHp == 0 || isStunned(i) || this.units[i].animation == 2) {
                                            i++;
                                            continue;
                                        }
                                        allDone = 0;
                                    } else {
                                        allDone = 1;
                                    }
                                    if (allDone != 0) {
                                        this.manager.guildPanel.setPendingScene(200);
                                    }
                                    break;
                                }
                            }
                        } else {
                            finishTurn(3);
                        }
                    } else if ((this.manager.guildPanel.sceneId >= 220 ? 1 : 0) == 0) {
                        queueDefaultAction(true);
                    }
                    // Actions may arrive while commands are still being chosen; they switch
                    // straight to playback.
                    if (this.actionCount > 0) {
                        resetUnits();
                        finishTurn(4);
                    }
                    break;
                case 3:
                    PacketDispatcher.enabledFeatures = 16;
                    drawHud(g);
                    if (this.actionCount > 0) {
                        resetUnits();
                        finishTurn(4);
                    }
                    break;
                // Scene 4 starts at most one action per paint. It ends playback once all actions
                // have started and every unit is idle, and zeroes actionCount so scenes 2 and 3 do
                // not restart playback.
                case 4:
                    PacketDispatcher.enabledFeatures = 0;
                    drawHud(g);
                    if (this.actionIndex >= this.actionCount) {
                        if (allUnitsIdle()) {
                            finishTurn(this.hasMoreRounds ? 3 : 2);
                            this.actionCount = 0;
                        }
                        break;
                    }
                    // The first action with isSpecial true sends packet 16884 once, since phase
                    // stays non-negative afterwards until the next init.
                    if (this.phase < 0 && this.actions[this.actionIndex].isSpecial()) {
                        this.phase = 0;
                        this.manager.queuePacket(new PacketBuffer(16884), true);
                    }
                    // An action waits, repeating this check each paint, until isAreaFree reports
                    // the units it needs are free; actionIndex only advances after it starts.
                    if (this.actions[this.actionIndex].isAreaFree(this.units)) {
                        MapRecord action = this.actions[this.actionIndex];
                        int param = action.threshold;
                        byte result = action.extra;
                        Fighter user = this.units[action.anchor];
                        Fighter aim = this.units[action.variant];
                        // A non-zero extra is a failure code. The actor plays animation 2 (except
                        // for kind 6), a message is shown when the player's own hero or pet acted,
                        // and the action's effect entries are still applied.
                        if (result != 0) {
                            if (action.kind != 6) {
                                user.setAnimation(2);
                            }
                            switch (action.kind) {
                                case 2:
                                    if (user.unitType != this.ownSlot && user.unitType != this.ownSlot + 5) {
                                        break;
                                    }
                                    // Skill failure codes: 2 not enough mana, 3 not enough
                                    // stamina, 4 magic sealed, 5 out of range, 6 not learned, 7 on
                                    // cooldown, 8 pet slots full, 9 required equipment not worn.
                                    switch (result) {
                                        case 2:
                                            this.manager.messagePanel.showText("魔力不足");
                                            break;
                                        case 3:
                                            this.manager.messagePanel.showText("体力不足");
                                            break;
                                        case 4:
                                            this.manager.messagePanel.showText("被封魔中");
                                            break;
                                        case 5:
                                            this.manager.messagePanel.showText("不在技能范围内");
                                            break;
                                        case 6:
                                            this.manager.messagePanel.showText("还未学习该技能");
                                            break;
                                        case 7:
                                            this.manager.messagePanel.showText("技能冷却中");
                                            break;
                                        case 8:
                                            this.manager.messagePanel.showText("宠物位已满");
                                            break;
                                        case 9:
                                            this.manager.messagePanel.showText("没装备必要的装备");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    if (user.unitType != this.ownSlot && user.unitType != this.ownSlot + 5) {
                                        break;
                                    }
                                    switch (result) {
                                        case 1:
                                            this.manager.messagePanel.showText("无法使用此物品");
                                            break;
                                        case 2:
                                            this.manager.messagePanel.showText("无此物品");
                                            break;
                                        case 3:
                                            this.manager.messagePanel.showText("目标不在使用范围");
                                            break;
                                        case 4:
                                            this.manager.messagePanel.showText("物品没有任何效果");
                                            break;
                                        case 5:
                                            this.manager.messagePanel.showText("等级不够无法使用");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    // A failed escape clears hitFlags[2]. For the player's hero,
                                    // the text tells apart battle type 4, which allows no escape,
                                    // a team member not at slot 0, and a plain failure.
                                    if (result == 1) {
                                        user.hitFlags[2] = 0;
                                        if (user.unitType == this.ownSlot) {
                                            if (this.battleType == 4) {
                                                this.manager.messagePanel.showText("战斗没有退路");
                                                break;
                                            }
                                            if (this.ownSlot != 0) {
                                                this.manager.messagePanel.showText("组队时只有|队长才能逃跑");
                                                break;
                                            }
                                            this.manager.messagePanel.showText("逃跑失败");
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < action.count; i++) {
                                applyEffect(action, i);
                            }
                        } else {
                            // On success the action plays by kind: 0 a plain hit, 1 a move toward
                            // the target, 2 a skill cast, 3 an item use, 4 and 5 a hit on one
                            // target with effect 20 or 19, and 6 resets the units.
                            user.requestAttack();
                            switch (action.kind) {
                                case 0:
                                    user.setAnimation(2);
                                    user.finishHit();
                                    break;
                                case 1: {
                                    addUnitEffect(21, user.unitType, user.unitType);
                                    user.clearTargets();
                                    // For a move, threshold 1 sets attackPhase 1 and speaks the
                                    // first '|' token of the unit's description; other values
                                    // speak the second. Units with blendMode 1 or 10 say nothing.
                                    if (param == 1) {
                                        if (user.blendMode != 1 && user.blendMode != 10) {
                                            user.attackPhase = 1;
                                            user.setSpeech(StringUtil.token(GameMain.petDescriptions[user.width], '|', 0));
                                        }
                                    } else {
                                        if (user.blendMode != 1 && user.blendMode != 10) {
                                            user.setSpeech(StringUtil.token(GameMain.petDescriptions[user.width], '|', 1));
                                        }
                                        user.attackPhase = 0;
                                    }
                                    user.targetIndex = action.variant;
                                    user.spellIndex = action.variant;
                                    user.startMove(user.screenX, user.screenY, aim.screenX, aim.screenY);
                                    user.addTarget(aim.unitType);
                                    break;
                                }
                                case 2:
                                    user.clearTargets();
                                    addUnitEffect(18, user.unitType, user.unitType);
                                    // For a skill, the threshold is the skill id: its flags'
                                    // 0x7000 bits go to spellFlags, and selectTargets fills the
                                    // hit list. animFrame comes from the action's height. Units
                                    // with blendMode 1, 2 or 10 shout the skill name and take
                                    // animFrame from skill column 4; others speak a description
                                    // token chosen by the action's width.
                                    user.targetSlot = param;
                                    user.spellFlags = GameMain.skillTable.getShort((short) 0, param) & 0x7000;
                                    user.targetIndex = aim.unitType;
                                    user.spellIndex = aim.unitType;
                                    selectTargets(action.anchor, action.variant, param, false);
                                    user.animFrame = action.getHeight();
                                    if (user.blendMode == 10) {
                                        user.animFrame = 0;
                                    }
                                    if (user.blendMode != 1 && user.blendMode != 2 && user.blendMode != 10) {
                                        user.setSpeech(StringUtil.token(GameMain.petDescriptions[user.width], '|', action.getWidth()));
                                    } else {
                                        user.setSpeech(GameMain.skillNames[user.targetSlot] + "!");
                                        user.animFrame = GameMain.skillTable.getByte((byte) 4, param);
                                    }
                                    user.startCast(user.screenX, user.screenY, aim.screenX, aim.screenY);
                                    break;
                                case 3:
                                    user.clearTargets();
                                    // Item use casts as fixed skill slot 49 with spellFlags 0x1000
                                    // and single-target selection; for the player's own units, the
                                    // threshold is passed to bagB.reuseSlot.
                                    user.targetSlot = 49;
                                    user.spellFlags = 4096;
                                    user.targetIndex = aim.unitType;
                                    user.spellIndex = aim.unitType;
                                    selectTargets(action.anchor, action.variant, param, true);
                                    if (user.unitType == this.ownSlot || user.unitType == this.ownSlot + 5) {
                                        this.manager.worldPanel.bagB.reuseSlot(param);
                                    }
                                    user.animFrame = 0;
                                    user.startCast(user.screenX, user.screenY, aim.screenX, aim.screenY);
                                    break;
                                case 4:
                                    addUnitEffect(20, user.unitType, user.unitType);
                                    user.clearTargets();
                                    user.addTarget(action.variant);
                                    user.setAnimation(2);
                                    user.finishHit();
                                    break;
                                case 5:
                                    addUnitEffect(19, user.unitType, user.unitType);
                                    user.clearTargets();
                                    user.addTarget(aim.unitType);
                                    user.setAnimation(2);
                                    user.finishHit();
                                    break;
                                // Kind 6 with a threshold of 16 or more jumps straight to scene 7
                                // by assigning sceneId, rather than going through setPendingScene.
                                case 6:
                                    resetUnits();
                                    if (param >= 16) {
                                        this.sceneId = 7;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < action.count; i++) {
                                applyEffect(action, i);
                            }
                            // Kind 4 stops the attack only after its effect entries have been
                            // applied.
                            switch (action.kind) {
                                case 4:
                                    user.stopAttack();
                                    break;
                                default:
                                    break;
                            }
                        }
                        this.actionIndex++;
                    }
                    break;
                case 5:
                    drawResultPanel(g);
                    break;
                // Scene 7 waits for a result (phase above 0). Players at slot 0 or 10 go to the
                // result panel at once; others first wait for all units to be idle.
                case 7:
                    if (this.phase > 0) {
                        if (this.ownSlot != 0 && this.ownSlot != 10) {
                            drawHud(g);
                            if (allUnitsIdle()) {
                                setPendingScene(5);
                            }
                            break;
                        }
                        setPendingScene(5);
                        break;
                    }
                    drawHud(g);
                    break;
                // Scene 8 lasts one paint: it shows a waiting text, lets key 196636 return the
                // main panel to scene 1, then moves to scene 2 with no actions.
                case 8:
                    PacketDispatcher.enabledFeatures = 0;
                    GameMain.drawOutlinedText(g, "等待开始", 160, 240, 16777096, 2432572, 33);
                    switch (GameView.pressedKey) {
                        case 196636:
                            this.manager.mainPanel.setPendingScene(1);
                            break;
                        default:
                            break;
                    }
                    setPendingScene(2);
                    this.actionCount = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * indexInGroup 0–4 draws slots 10–14.
     */
    public void drawBackRowUnit(Renderer g, int indexInGroup) {
        this.units[indexInGroup + 10].render(g);
    }

    /**
     * Draws target markers for rangeType around slot. Each sprite sits 30 px above its unit and
     * drops 4 px for half of each 8-frame cycle.
     */
    public void drawTargetMarkers(Renderer g, int slot, int rangeType, boolean selected, boolean deadAllowed) {
        int dy = 0;
        if (GameView.frameCount % 8 < 4) {
            dy = 4;
        }
        // getEntry is called for its effect on images.current, which every draw below uses: entry
        // 71 when selected is set or downed units are allowed, else 70.
        if (selected | deadAllowed) {
            this.images.getEntry(71);
        } else {
            this.images.getEntry(70);
        }
        switch (rangeType) {
            case 1:
            case 10:
                g.drawSprite(this.images.current, this.units[slot].screenX, dy + (this.units[slot].screenY - 30), 33);
                break;
            case 2:
            case 11: {
                int startSlot = groupStart(slot);
                // Area markers work in rank order. Example: backSlotMap gives slot 12 the value 3,
                // so column is 13; ranks 12–14 map back to slots 10, 12 and 14, plus slot 17
                // across.
                int column = backSlotMap[slot % 10] + (slot >= 10 ? 10 : 0);
                for (int rank = column - 1; rank < column + 2; rank++) {
                    if (rank >= startSlot && rank < startSlot + 5) {
                        int neighbor = frontSlotMap[rank % 10] + (rank >= 10 ? 10 : 0);
                        if (canTarget(neighbor, deadAllowed)) {
                            g.drawSprite(this.images.current, this.units[neighbor].screenX, this.units[neighbor].screenY - 30 + dy, 33);
                        }
                    }
                }
                int opposite;
                if (slot % 10 >= 5) {
                    opposite = slot - 5;
                } else {
                    opposite = slot + 5;
                }
                if (canTarget(opposite, deadAllowed)) {
                    g.drawSprite(this.images.current, this.units[opposite].screenX, dy + (this.units[opposite].screenY - 30), 33);
                }
                break;
            }
            case 3: {
                int startSlot = groupStart(slot);
                for (int j = startSlot; j < startSlot + 5; j++) {
                    if (canTarget(j, deadAllowed)) {
                        g.drawSprite(this.images.current, this.units[j].screenX, this.units[j].screenY - 30 + dy, 33);
                    }
                }
                break;
            }
            case 14: {
                int startSlot = rowStart(slot);
                for (int j = startSlot; j < startSlot + 10; j++) {
                    if (canTarget(j, deadAllowed)) {
                        g.drawSprite(this.images.current, this.units[j].screenX, this.units[j].screenY - 30 + dy, 33);
                    }
                }
                break;
            }
            case 15:
                for (int j = 0; j < 0 + 20; j++) {
                    if (canTarget(j, deadAllowed)) {
                        g.drawSprite(this.images.current, this.units[j].screenX, this.units[j].screenY - 30 + dy, 33);
                    }
                }
                break;
            default:
                g.drawSprite(this.images.current, this.units[slot].screenX, dy + (this.units[slot].screenY - 30), 33);
                break;
        }
    }

    /**
     * A positive byte turns auto mode on, and only then do two strings follow in the record; they
     * are read and dropped.
     */
    public void readAutoFlag(PacketRecord rec, DataInputStream in) throws IOException {
        if (in.readByte() > 0) {
            this.autoMode = true;
        } else {
            this.autoMode = false;
        }
        if (this.autoMode) {
            rec.readString();
            rec.readString();
        }
    }

    /**
     * Round packet: the action count, the countdown in ms and a reward seed always come first; the
     * round total and the action records follow only when the count is non-zero.
     */
    public void readBattleStart(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        this.countdownMs = in.readInt();
        this.deadline = System.currentTimeMillis() + ((long) this.countdownMs);
        this.rewardSeed = in.readInt();
        if (count != 0) {
            this.actionIndex = 0;
            this.actionCount = count;
            // Example: round 2 becomes 3, and a total of 5 sets hasMoreRounds, so playback ends in
            // scene 3; a total of 3 ends it in scene 2.
            this.round++;
            int totalRounds = in.readUnsignedShort();
            this.hasMoreRounds = false;
            if (totalRounds > this.round) {
                this.hasMoreRounds = true;
            }
            resetUnits();
            this.actions = new MapRecord[this.actionCount];
            for (int i = 0; i < this.actionCount; i++) {
                this.actions[i] = new MapRecord(in);
            }
            PacketDispatcher.enabledFeatures = 0;
        }
    }

    /**
     * After the hero's command, a living pet gets scene 220 unless auto mode is on; in every other
     * case the turn ends in scene 3. With player false, the turn always ends.
     */
    public void queueDefaultAction(boolean player) {
        if (player) {
            if (this.units[this.ownSlot + 5].displayHp > 0) {
                if (!this.autoMode) {
                    this.manager.guildPanel.setPendingScene(220);
                } else {
                    finishTurn(3);
                }
            } else {
                finishTurn(3);
            }
        } else {
            finishTurn(3);
        }
    }

    /**
     * State 4 clears rewardSeed; every state is returned unchanged.
     */
    @Override
    protected int resolveScene(int state) {
        switch (state) {
            case 4:
                this.rewardSeed = 0;
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * Returns 0 when the unit in slot can pay for skill itemId at level action, 1 when its energy
     * is short and 2 when its hp is; negative ids always give 1.
     */
    public int checkRequirement(int itemId, int action, int slot) {
        int result;
        if (itemId < 0) {
            result = 1;
        } else {
            // Costs for level action sit at skillNameOffsets[itemId] + action - 1, so level 1
            // reads the skill's first entry.
            short mpCost = GameMain.skillEffectTypes[GameMain.skillNameOffsets[itemId] + action - 1];
            short hpCost = GameMain.skillEffectValues[GameMain.skillNameOffsets[itemId] + action - 1];
            byte costMode = GameMain.skillTable.getByte((byte) 2, itemId);
            if (mpCost > 0) {
                // costMode 0 is a flat cost, 1 a percent of the maximum and 2 a percent of the
                // current value. Example: cost 10 in mode 1 with maxEnergy 250 needs at least 25
                // energy.
                switch (costMode) {
                    case 0:
                        if (this.units[slot].energy < mpCost) {
                            return 1;
                        }
                        break;
                    case 1:
                        if (this.units[slot].energy < mpCost * this.units[slot].maxEnergy / 100) {
                            return 1;
                        }
                        break;
                    case 2:
                        if (this.units[slot].energy < mpCost * this.units[slot].energy / 100) {
                            return 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // The hp test uses <=, so hp must stay above the cost: hp 30 against a flat cost of 30
            // returns 2.
            if (hpCost > 0) {
                switch (costMode) {
                    case 0:
                        if (this.units[slot].hp <= hpCost) {
                            return 2;
                        }
                        break;
                    case 1:
                        if (this.units[slot].hp <= hpCost * this.units[slot].maxHp / 100) {
                            return 2;
                        }
                        break;
                    case 2:
                        if (this.units[slot].hp <= hpCost * this.units[slot].hp / 100) {
                            return 2;
                        }
                        break;
                    default:
                        break;
                }
            }
            result = 0;
        }
        return result;
    }

    /**
     * Starts a free effect of type 24 plus the skill's column-3 value between attacker and target,
     * marks it drawable, and returns start's result rather than the pool index.
     */
    public int addSkillEffect(int skillId, int attacker, int target, int x, int y) {
        int index = allocateFreeEffect();
        byte effectType = GameMain.skillTable.getByte((byte) 3, skillId);
        int result = this.effects[index].start(effectType + 24, attacker, target, x, y);
        this.effects[index].width = 1;
        return result;
    }

    /**
     * Counterpart of findNextSlot that steps to the next rank (rank plus step) under the same
     * range rules; limit is the first slot past the block.
     */
    public int findNextSlotWrapped(int slot, int range, boolean wrap, int step) {
        boolean deadAllowed;
        if (range >= 16) {
            deadAllowed = true;
        } else {
            deadAllowed = false;
        }
        if (range >= 16) {
            range -= 16;
        }
        int lowest = range * 5;
        int span;
        if (range >= 4) {
            lowest = (range - 4) * 5 * 2;
            span = 10;
        } else {
            span = 5;
        }
        if (range == 2) {
            lowest = 10;
            span = 10;
        }
        int limit = lowest + span;
        int next = slot;
        do {
            next = this.leftNeighbors[next] + step;
            if (next < this.rightNeighbors.length) {
                next = this.rightNeighbors[next];
            }
            if (!wrap) {
                if (next >= limit) {
                    return slot;
                }
                if (canTarget(next, deadAllowed)) {
                    slot = next;
                    return slot;
                }
            } else {
                // With wrap, passing the block subtracts span, and a rank of 20 or more is mapped
                // back to a slot only now. Example: range 2 (block 10–19), slot 19 has rank 19;
                // step 1 gives 20, minus 10 is rank 10, and rightNeighbors[10] is slot 13.
                if (next >= limit) {
                    next -= span;
                    if (next + span >= this.rightNeighbors.length) {
                        next = this.rightNeighbors[next];
                    }
                }
                if (canTarget(next, deadAllowed)) {
                    slot = next;
                    return slot;
                }
            }
        } while (slot != next);
        return slot;
    }

    /**
     * Layout: command byte, target slot byte, an int (0, a skill id or a bag index in the shown
     * calls), then 1 for the pet or 0 for the hero.
     */
    public PacketBuffer buildFightCmdPacket(int cmd, int targetSlot, int count, boolean summon) {
        String debugInfo = (summon ? "Dog" : "Rol") + "SendFightCmd" + cmd + " to " + targetSlot + " (" + count + ")";
        PacketBuffer buffer = new PacketBuffer(16881);
        buffer.writeByte(cmd);
        buffer.writeByte(targetSlot);
        buffer.writeInt(count);
        buffer.writeByte(summon ? 1 : 0);
        return buffer;
    }

    /**
     * Chooses a target among slots 10–19 for the hero or pet and sends the command; only taps on
     * areas 36890–36899 count here.
     */
    public void drawSelectionScreen(Renderer g) {
        this.manager.guildPanel.addButton(4, 0, 0, 320, 400);
        for (int i = 10; i < 20; i++) {
            drawSlotMarker(i, g);
        }
        drawTargetMarkers(g, this.selectedSlot, this.selectedActionType, false, false);
        int result = GameView.pressedKey;
        if (result < 36900 && result >= 36890) {
            int slot = result - 36880;
            // Tapping the slot already selected is turned into key 5, so a second tap confirms.
            if (slot == this.selectedSlot) {
                GameView.pressedKey = 5;
            } else if (canTarget(slot, false)) {
                this.selectedSlot = slot;
            }
        }
        // Key 4 goes back to scene 220 when the guild panel is at 220 or above, and to scene 200
        // otherwise, clearing that unit's pending flag.
        switch (GameView.pressedKey) {
            case 4:
                if (this.manager.guildPanel.sceneId >= 220) {
                    this.manager.guildPanel.setPendingScene(220);
                    this.petActionPending = false;
                    break;
                }
                this.manager.guildPanel.setPendingScene(200);
                this.heroActionPending = false;
                break;
            case 5:
            case 12:
            case 23:
                // Guild scenes 201 and 221 send command 1 without a skill, and 210 and 224 send
                // command 2 with the pending skill. Hero commands then call
                // queueDefaultAction(true), which can open scene 220; pet commands zero the guild
                // scene first and end the turn.
                if (this.manager.guildPanel.sceneId == 201) {
                    this.units[this.ownSlot].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(1, this.selectedSlot, 0, false), true);
                    queueDefaultAction(true);
                } else if (this.manager.guildPanel.sceneId == 210) {
                    this.units[this.ownSlot].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.selectedSlot, this.pendingHeroItem, false), true);
                    queueDefaultAction(true);
                } else if (this.manager.guildPanel.sceneId == 221) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(1, this.selectedSlot, 0, true), true);
                    this.manager.guildPanel.sceneId = 0;
                    queueDefaultAction(false);
                } else if (this.manager.guildPanel.sceneId == 224) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.selectedSlot, this.pendingPetItem, true), true);
                    this.manager.guildPanel.sceneId = 0;
                    queueDefaultAction(false);
                }
                this.reviveTarget = false;
                this.fixedTarget = false;
                this.petActionPending = false;
                this.heroActionPending = false;
                break;
            // Keys 8, 10, 14, 16 and 17 send the pending hero and/or pet skill at selectedSlot,
            // with effect 21 on the sender.
            case 8:
            case 10:
            case 14:
            case 16:
            case 17:
                if (this.heroActionPending) {
                    this.units[this.ownSlot].setAnimation(4);
                    addUnitEffect(21, this.ownSlot, this.ownSlot);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.selectedSlot, this.pendingHeroItem, false), true);
                    queueDefaultAction(true);
                    this.heroActionPending = false;
                    this.petActionPending = false;
                    this.reviveTarget = false;
                    this.fixedTarget = false;
                }
                if (this.petActionPending) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    addUnitEffect(21, this.ownSlot + 5, this.ownSlot + 5);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.selectedSlot, this.pendingPetItem, true), true);
                    queueDefaultAction(false);
                    this.heroActionPending = false;
                    this.petActionPending = false;
                    this.reviveTarget = false;
                    this.fixedTarget = false;
                }
                break;
            // Rank steps stay inside slots 10–19 without wrapping. Keys 9/19 and 15/20 move one
            // rank back or forward, and 11/21 and 13/22 move 5 ranks, between the two columns on
            // that side.
            case 9:
            case 19:
                this.selectedSlot = findNextSlot(this.selectedSlot, 2, false, 1);
                break;
            case 11:
            case 21:
                this.selectedSlot = findNextSlot(this.selectedSlot, 2, false, 5);
                break;
            case 13:
            case 22:
                this.selectedSlot = findNextSlotWrapped(this.selectedSlot, 2, false, 5);
                break;
            case 15:
            case 20:
                this.selectedSlot = findNextSlotWrapped(this.selectedSlot, 2, false, 1);
                break;
            default:
                break;
        }
    }

    /**
     * indexInGroup 0–4 draws slots 5–9.
     */
    public void drawPetUnit(Renderer g, int indexInGroup) {
        this.units[indexInGroup + 5].render(g);
    }

    /**
     * The pet skill count is read first so the table is sized before its rows arrive (allocate,
     * as for the hero's skills: the table starts with no columns for resize to copy).
     */
    void readBattleState(PacketRecord rec, DataInputStream in) throws IOException {
        // The three reads consume consecutive parts of the same stream, so their order has to
        // match the packet.
        this.manager.worldPanel.readPieceDetail(rec, in);
        this.manager.worldPanel.bagB.readSlotsSized(in);
        byte petBagSize = in.readByte();
        this.petSkills.allocate(petBagSize);
        this.petSkills.read(rec, in);
    }

    /**
     * A leading 1 carries a hero id; only when it matches playerPet.timer are the two position
     * shorts read and used as the spawn point.
     */
    public void readPositionUpdate(DataInputStream in) throws IOException {
        if (in.readByte() == 1) {
            short heroId = in.readShort();
            if (this.manager.mainPanel.playerPet.timer == heroId) {
                short x = in.readShort();
                short y = in.readShort();
                this.manager.mainPanel.setSpawn(-1, false, x, y);
            }
        }
    }

    /**
     * Clears each of the 5 hotkeys that holds a positive saved value, for the pet or the hero.
     */
    public void resetShortcuts(boolean pet) {
        for (int i = 0; i < 5; i++) {
            if (this.manager.guildPanel.getSavedHotkey(i, pet) > 0) {
                this.manager.guildPanel.assignHotkey(0, i, pet);
            }
        }
    }

    /**
     * Stunned slots are never targetable. When downed units are wanted, the test is isDownUnit;
     * otherwise the slot must be in 0–19, occupied and not dead.
     */
    public boolean canTarget(int slot, boolean deadAllowed) {
        return isStunned(slot) ? false : deadAllowed ? isDownUnit(slot) : slot >= 0 && slot < 20 ? this.units[slot].width == 0 ? false : !this.units[slot].dead : false;
    }

    /**
     * Sets autoMode locally before the packet is sent, so drawHud reflects it on the next paint.
     */
    public PacketBuffer buildAutoPacket(boolean auto) {
        this.autoMode = auto;
        PacketBuffer buffer = new PacketBuffer(16883);
        buffer.writeByte(auto ? 1 : 0);
        return buffer;
    }

    /**
     * Starts effect effectId 30 px above the attacker's slot position and makes it drawable at
     * once, with period 1 and blendMode 6.
     */
    public void addUnitEffect(int effectId, int attacker, int target) {
        int index = allocateFreeEffect();
        this.effects[index].start(effectId, attacker, target, this.units[attacker].getSlotX(attacker), this.units[attacker].getSlotY(attacker) - 30);
        this.effects[index].width = 1;
        this.effects[index].period = 1;
        this.effects[index].blendMode = 6;
    }

    /**
     * Chooses a target among slots 0–9 for a skill; guild scene 226 means the pet's skill, any
     * other scene the hero's. Bit 0x800 of the skill flags allows downed targets, both for the
     * markers and for cursor stepping, which then uses range 20 instead of 4.
     */
    public void drawSkillTargetSelect(Renderer g) {
        int heroSkill = this.pendingHeroItem;
        int skillId = this.manager.guildPanel.sceneId == 226 ? this.pendingPetItem : heroSkill;
        short skillFlags = GameMain.skillTable.getShort((short) 0, skillId);
        boolean deadTarget;
        if ((skillFlags & 0x800) != 0) {
            deadTarget = true;
        } else {
            deadTarget = false;
        }
        drawTargetMarkers(g, this.targetIndex, this.selectedActionType, true, deadTarget);
        this.manager.guildPanel.addButton(4, 0, 0, 320, 400);
        for (int i = 0; i < 10; i++) {
            drawSlotMarker(i, g);
        }
        int result = GameView.pressedKey;
        // Only touch areas 36880–36889 (slots 0–9) count here; a second tap on the current target
        // confirms.
        if (result < 36890 && result >= 36880) {
            int slot = result - 36880;
            if (slot == this.targetIndex) {
                GameView.pressedKey = 5;
            } else if (canTarget(slot, deadTarget)) {
                this.targetIndex = slot;
            }
        }
        // Key 4 returns to scene 222 for the pet or 204 for the hero.
        switch (GameView.pressedKey) {
            case 4:
                if (this.manager.guildPanel.sceneId == 226) {
                    this.manager.guildPanel.setPendingScene(222);
                    break;
                }
                this.manager.guildPanel.setPendingScene(204);
                break;
            case 5:
            case 12:
            case 23:
                if (this.manager.guildPanel.sceneId == 226) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.targetIndex, this.pendingPetItem, true), true);
                    queueDefaultAction(false);
                } else {
                    this.units[this.ownSlot].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.targetIndex, this.pendingHeroItem, false), true);
                    queueDefaultAction(true);
                }
                this.fixedTarget = false;
                this.petActionPending = false;
                this.heroActionPending = false;
                break;
            case 8:
            case 10:
            case 14:
            case 16:
            case 17:
                if (this.heroActionPending) {
                    this.units[this.ownSlot].setAnimation(4);
                    addUnitEffect(21, this.ownSlot, this.ownSlot);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.targetIndex, this.pendingHeroItem, false), true);
                    queueDefaultAction(true);
                    this.heroActionPending = false;
                    this.petActionPending = false;
                    this.reviveTarget = false;
                    this.fixedTarget = false;
                }
                if (this.petActionPending) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    addUnitEffect(21, this.ownSlot + 5, this.ownSlot + 5);
                    this.manager.queuePacket(buildFightCmdPacket(2, this.targetIndex, this.pendingPetItem, true), true);
                    queueDefaultAction(false);
                    this.heroActionPending = false;
                    this.petActionPending = false;
                    this.reviveTarget = false;
                    this.fixedTarget = false;
                }
                break;
            // Cursor keys are ignored while fixedTarget is set. Keys 11/21 step forward 5 ranks
            // and 13/22 back 5, moving between heroes and pets, since pets stand 50 px left of
            // heroes.
            case 9:
            case 19:
                if (!this.fixedTarget) {
                    if ((skillFlags & 0x800) != 0) {
                        this.targetIndex = findNextSlot(this.targetIndex, 20, true, 1);
                        break;
                    }
                    this.targetIndex = findNextSlot(this.targetIndex, 4, true, 1);
                }
                break;
            case 11:
            case 21:
                if (!this.fixedTarget) {
                    if ((skillFlags & 0x800) != 0) {
                        this.targetIndex = findNextSlotWrapped(this.targetIndex, 20, true, 5);
                        break;
                    }
                    this.targetIndex = findNextSlotWrapped(this.targetIndex, 4, true, 5);
                }
                break;
            case 13:
            case 22:
                if (!this.fixedTarget) {
                    if ((skillFlags & 0x800) != 0) {
                        this.targetIndex = findNextSlot(this.targetIndex, 20, true, 5);
                        break;
                    }
                    this.targetIndex = findNextSlot(this.targetIndex, 4, true, 5);
                }
                break;
            case 15:
            case 20:
                if (!this.fixedTarget) {
                    if ((skillFlags & 0x800) != 0) {
                        this.targetIndex = findNextSlotWrapped(this.targetIndex, 20, true, 1);
                        break;
                    }
                    this.targetIndex = findNextSlotWrapped(this.targetIndex, 4, true, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * indexInGroup 0–4 draws slots 15–19.
     */
    public void drawReserveUnit(Renderer g, int indexInGroup) {
        this.units[15 + indexInGroup].render(g);
    }

    /**
     * Clears all 20 slots, then loads the units listed by two 10-bit masks: bit b of the first
     * loads slot b, and bit b of the second loads slot 10 + b. Example: a first mask of 0x21 loads
     * slots 0 and 5.
     */
    void readUnitStates(PacketRecord rec, DataInputStream in) throws IOException {
        for (int i = 0; i < 20; i++) {
            this.units[i].mirrored = false;
            this.units[i].width = 0;
            this.units[i].hp = 0;
            this.units[i].displayHp = 0;
        }
        short ownMask = in.readShort();
        int bit = 0;
        int slot = 0;
        while (bit < 10) {
            if ((1 << bit & ownMask) != 0) {
                this.units[slot].load(rec, in);
            }
            bit++;
            slot++;
        }
        short enemyMask = in.readShort();
        int enemyBit = 0;
        int enemySlot = 10;
        while (enemyBit < 10) {
            if ((1 << enemyBit & enemyMask) != 0) {
                this.units[enemySlot].load(rec, in);
            }
            enemyBit++;
            enemySlot++;
        }
        // Every effect in the pool is freed along with the unit reload.
        for (int j = 0; j < 32; j++) {
            this.effects[j].width = 0;
        }
    }

    /**
     * Collects reserved (state 2) effects whose blendMode equals times and whose fromSlot equals
     * toId, with toSlot equal to damageType unless blendMode is 8 or 9. Each is made drawable and
     * its value summed: two effects worth 30 and 45 return 75, and a second call finds none and
     * returns 0.
     */
    public int sumDamage(int toId, int damageType, int times) {
        int totalDamage = 0;
        for (int i = 0; i < 32; i++) {
            if (this.effects[i] != null && this.effects[i].blendMode == times && this.effects[i].fromSlot == toId && (this.effects[i].toSlot == damageType || this.effects[i].blendMode == 9 || this.effects[i].blendMode == 8) && this.effects[i].width == 2) {
                this.effects[i].width = 1;
                totalDamage += this.effects[i].value;
            }
        }
        return totalDamage;
    }

    /**
     * Also zeroes the guild panel's scene, so no command menu stays open.
     */
    public void finishTurn(int result) {
        setPendingScene(result);
        this.manager.guildPanel.sceneId = 0;
    }

    /**
     * Chooses a target among slots 0–9 for the bag item at guildPanel.itemIndex; guild scene 225
     * means the pet uses it. The item's attrMap2 bit 0x40 allows downed targets, and the commands
     * sent are type 3 with the bag index.
     */
    public void drawItemTargetSelect(Renderer g) {
        short itemId = this.manager.worldPanel.bagB.slots[this.manager.guildPanel.itemIndex].index;
        boolean deadTarget;
        if ((Inventory.attrMap2[itemId & 0x7f] & 0xff & 0x40) != 0) {
            deadTarget = true;
        } else {
            deadTarget = false;
        }
        drawTargetMarkers(g, this.targetIndex, this.selectedActionType, true, deadTarget);
        this.manager.guildPanel.addButton(4, 0, 0, 320, 400);
        for (int i = 0; i < 10; i++) {
            drawSlotMarker(i, g);
        }
        int result = GameView.pressedKey;
        if (result < 36890 && result >= 36880) {
            int slot = result - 36880;
            if (slot == this.targetIndex) {
                GameView.pressedKey = 5;
            } else if (canTarget(slot, deadTarget)) {
                this.targetIndex = slot;
            }
        }
        switch (GameView.pressedKey) {
            // Key 4 returns to scene 223 for the pet or 206 for the hero, clearing both pending
            // flags.
            case 4:
                if (this.manager.guildPanel.sceneId == 225) {
                    this.manager.guildPanel.setPendingScene(223);
                    this.heroActionPending = false;
                    this.petActionPending = false;
                    break;
                }
                this.manager.guildPanel.setPendingScene(206);
                this.heroActionPending = false;
                this.petActionPending = false;
                break;
            case 5:
            case 12:
            // Confirm sends command 3 with the bag index as its int, for the pet in scene 225 and
            // for the hero otherwise.
            case 23: {
                int itemIndex = this.manager.guildPanel.itemIndex;
                if (this.manager.guildPanel.sceneId == 225) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(3, this.targetIndex, itemIndex, true), true);
                    queueDefaultAction(false);
                } else {
                    this.units[this.ownSlot].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(3, this.targetIndex, itemIndex, false), true);
                    queueDefaultAction(true);
                }
                this.reviveTarget = false;
                this.fixedTarget = false;
                this.petActionPending = false;
                this.heroActionPending = false;
                break;
            }
            case 8:
            case 10:
            case 14:
            case 16:
            case 17:
                if (this.heroActionPending) {
                    this.units[this.ownSlot].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(3, this.targetIndex, this.manager.guildPanel.itemIndex, false), true);
                    queueDefaultAction(true);
                    this.fixedTarget = false;
                    this.reviveTarget = false;
                    this.heroActionPending = false;
                    this.petActionPending = false;
                }
                if (this.petActionPending) {
                    this.units[this.ownSlot + 5].setAnimation(4);
                    this.manager.queuePacket(buildFightCmdPacket(3, this.targetIndex, this.manager.guildPanel.itemIndex, true), true);
                    queueDefaultAction(false);
                    this.fixedTarget = false;
                    this.reviveTarget = false;
                    this.petActionPending = false;
                    this.heroActionPending = false;
                }
                break;
            case 9:
            case 19:
                if (!this.fixedTarget) {
                    short selectedItem = this.manager.worldPanel.bagB.slots[this.manager.guildPanel.itemIndex].index;
                    if (((Inventory.attrMap2[selectedItem & 0x7f] & 0xff & 0x40) != 0 ? 1 : 0) != 0) {
                        this.targetIndex = findNextSlot(this.targetIndex, 20, true, 1);
                        break;
                    }
                    this.targetIndex = findNextSlot(this.targetIndex, 4, true, 1);
                }
                break;
            case 11:
            case 21:
                if (!this.fixedTarget) {
                    short selectedItem = this.manager.worldPanel.bagB.slots[this.manager.guildPanel.itemIndex].index;
                    if (((Inventory.attrMap2[selectedItem & 0x7f] & 0xff & 0x40) != 0 ? 1 : 0) != 0) {
                        this.targetIndex = findNextSlotWrapped(this.targetIndex, 20, true, 5);
                        break;
                    }
                    this.targetIndex = findNextSlotWrapped(this.targetIndex, 4, true, 5);
                }
                break;
            case 13:
            case 22:
                if (!this.fixedTarget) {
                    short selectedItem = this.manager.worldPanel.bagB.slots[this.manager.guildPanel.itemIndex].index;
                    if (((Inventory.attrMap2[selectedItem & 0x7f] & 0xff & 0x40) != 0 ? 1 : 0) != 0) {
                        this.targetIndex = findNextSlot(this.targetIndex, 20, true, 5);
                        break;
                    }
                    this.targetIndex = findNextSlot(this.targetIndex, 4, true, 5);
                }
                break;
            case 15:
            case 20:
                if (!this.fixedTarget) {
                    short selectedItem = this.manager.worldPanel.bagB.slots[this.manager.guildPanel.itemIndex].index;
                    if (((Inventory.attrMap2[selectedItem & 0x7f] & 0xff & 0x40) != 0 ? 1 : 0) != 0) {
                        this.targetIndex = findNextSlotWrapped(this.targetIndex, 20, true, 1);
                        break;
                    }
                    this.targetIndex = findNextSlotWrapped(this.targetIndex, 4, true, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the end-of-battle packet in a fixed field order; error records, a set busy flag, or
     * another battle's key leave everything unchanged. Gains are added to worldPanel's totals
     * here, before the panel shows them.
     */
    public void readBattleResult(PacketRecord rec, DataInputStream in) throws IOException {
        if (!rec.isError() && !busy) {
            PacketDispatcher.enabledFeatures = 0;
            if (in.readInt() == this.battleKey) {
                this.battleType = in.readByte();
                this.outcome = in.readByte();
                this.phase = 1;
                this.resultType = in.readByte();
                this.coinGained = in.readInt();
                this.copperGained = in.readInt();
                this.manager.worldPanel.scoreA += this.coinGained;
                this.manager.worldPanel.pageLimit += this.copperGained;
                this.oldLevel = in.readByte();
                this.expGained = in.readInt();
                this.newLevel = in.readByte();
                // levelsGained is the difference of the two level bytes; e.g. 12 to 14 gives 2 and
                // adds a panel line.
                this.levelsGained = this.newLevel - this.oldLevel;
                this.manager.worldPanel.nextLevelExp = in.readInt();
                this.manager.worldPanel.levelExp = in.readInt();
                this.manager.worldPanel.flagsValue += this.expGained;
                this.petOldLevel = in.readByte();
                this.petExpGained = in.readInt();
                this.petNewLevel = in.readByte();
                this.petLevelsGained = this.petNewLevel - this.petOldLevel;
                this.manager.worldPanel.stamina = in.readShort();
                this.manager.worldPanel.spirit = in.readShort();
                this.manager.worldPanel.rage = in.readShort();
                this.sinGained = in.readShort();
                this.manager.worldPanel.sin += this.sinGained;
                this.skillPoints = in.readShort();
                this.capturedId = in.readShort();
                // The drop count's sign tells gain from loss, and its absolute value tells how
                // many id/count pairs follow: -2 means two items lost.
                this.dropSign = in.readByte();
                this.dropTotal = Math.abs(this.dropSign);
                this.dropItemIds = new int[this.dropTotal];
                this.dropItemCounts = new int[this.dropTotal];
                for (int i = 0; i < this.dropTotal; i++) {
                    this.dropItemIds[i] = in.readInt();
                    this.dropItemCounts[i] = in.readByte();
                }
                // Bag data follows the drops; flag 4 of the value returned sets
                // guildPanel.active2.
                int rewardIndex = this.manager.worldPanel.readBags(rec, in);
                this.manager.guildPanel.active2 = GameView.hasFlags(rewardIndex, 4);
                // nextLevelExp is kept at 1 or more.
                if (this.manager.worldPanel.nextLevelExp <= 0) {
                    this.manager.worldPanel.nextLevelExp = 1;
                }
                // resultPending by battle type: 3 never shows the panel and 1 always does; 2 shows
                // it only when drops, exp, coins or sin changed. Other types keep the previous
                // value.
                if (this.battleType == 3) {
                    this.resultPending = false;
                }
                if (this.battleType == 2) {
                    if (this.dropTotal == 0 && this.expGained == 0 && this.coinGained == 0 && this.sinGained == 0) {
                        this.resultPending = false;
                    } else {
                        this.resultPending = true;
                    }
                }
                if (this.battleType == 1) {
                    this.resultPending = true;
                }
            }
        }
    }

    /**
     * Draws slots 0–4 on GameView.graphics, as no renderer is passed.
     */
    public void drawFrontUnit(int indexInGroup) {
        this.units[indexInGroup + 0].render(GameView.graphics);
    }

    /**
     * Hero skill menu. Key 4 goes back to 220 or 200 as in drawSelectionScreen; a confirm with the
     * cursor inside the hero's rowTable checks the cost against the hero and starts the pending
     * hero skill.
     */
    public void updateSkillMenu(Renderer g) {
        this.manager.guildPanel.drawSkillList(g);
        switch (GameView.pressedKey) {
            case 4:
                if (this.manager.guildPanel.sceneId >= 220) {
                    this.manager.guildPanel.setPendingScene(220);
                    break;
                }
                this.manager.guildPanel.setPendingScene(200);
                break;
            case 5:
            case 12:
            case 23:
                if (this.cursorIndex < this.manager.worldPanel.rowTable.rowCount) {
                    switch (checkRequirement(this.pendingHeroItem, this.pendingItemCount, this.ownSlot)) {
                        case 0:
                            startCommand(this.pendingHeroItem);
                            break;
                        case 1:
                            this.manager.messagePanel.show(270, null, 1, 0);
                            break;
                        case 2:
                            this.manager.messagePanel.show(269, null, 1, 0);
                            break;
                        case 3:
                            this.manager.messagePanel.show(271, null, 1, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new battle unless busy. It reads the key, round, own slot and auto flag, then the
     * state and unit blocks in that order, plays one of the battle tracks and resets every
     * per-battle field. countdownMs stays -1 until the first paint recomputes it from a deadline
     * 40 ms ahead.
     */
    public void readBattleInit(PacketRecord rec, DataInputStream in) throws IOException {
        if (!busy) {
            this.battleKey = in.readInt();
            this.round = in.readUnsignedShort();
            this.hasMoreRounds = false;
            this.ownSlot = in.readByte();
            this.autoMode = in.readByte() > 0;
            readBattleState(rec, in);
            readUnitStates(rec, in);
            int index = GameView.randomRange(0, 2);
            GameView.playMusic(GameMain.battleMusic[index]);
            this.phase = -1;
            this.frameCount = 0;
            this.dropSign = 0;
            this.dropItemIds = null;
            this.dropItemCounts = null;
            this.reviveTarget = false;
            this.fixedTarget = false;
            this.heroActionPending = false;
            this.petActionPending = false;
            this.manager.guildPanel.countdown = 80;
            this.actionCount = 0;
            this.actionIndex = 0;
            resetUnits();
            this.fadeCount = 0;
            this.countdownMs = -1;
            this.deadline = System.currentTimeMillis() + 40L;
            // Picked up once by consumeStart on the next paint, which moves to scene 8; the battle
            // takes its layer for that paint.
            this.battleStarted = true;
            requestShow();
            this.rewardSeed = 0;
        }
    }

    /**
     * First slot of slot's side of 10; e.g. 17 gives 10.
     */
    public int rowStart(int slot) {
        return slot - slot % 10;
    }

    /**
     * Draws the 4 by 8 skill grid, either for the pet (guild scene 222, from petSkills) or for the
     * selected piece's sequencer, moves the cursor with the cursor keys, and returns the number of
     * entries.
     */
    public int drawItemGrid(Renderer g) {
        this.manager.drawScreenPanel(g, 88, 392);
        g.drawSprite(this.images.getEntry(18), 15, 82, 20);
        this.manager.drawDarkBox(g, 12, 108, 296, 154);
        int left = 12 + 4;
        int top = 108 + 5;
        // Cells are 36 px apart starting at (16, 113); each filled cell registers touch area 24592
        // + index on its top-left 16 px.
        this.cursorIndex = this.cursorRow * 8 + this.cursorCol;
        int count;
        if (this.manager.guildPanel.sceneId == 222) {
            count = this.petSkills.rowCount;
        } else {
            count = this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer.rowCount;
        }
        for (int r = 0; r < 4; r++) {
            for (int col = 0; col < 8; col++) {
                int index = r * 8 + col;
                int x = col * 36 + 16;
                int y = r * 36 + 113;
                g.setColor(10975823);
                g.fillRect(x + 1, y + 1, 34, 34);
                g.setColor(0);
                g.fillRect(x + 2, y + 2, 32, 32);
                if (index < count) {
                    addButton(index + 24592, x + 2, y + 2, 16, 16);
                    if (this.manager.guildPanel.sceneId == 222) {
                        short skillId = this.petSkills.getShort((short) 0, index);
                        byte level = this.petSkills.getByte((byte) 2, index);
                        byte icon = GameMain.skillTable.getByte((byte) 5, skillId);
                        // When the cursor rests on an entry of level above 0, that entry also
                        // becomes the pending pet skill and level, in both branches, so a confirm
                        // uses what is highlighted.
                        if (level > 0 && index == this.cursorIndex) {
                            g.setColor(16777215);
                            this.pendingPetItem = skillId;
                            this.pendingCount = level;
                        }
                        // The icon byte splits into a sheet (high four bits, counted from entry
                        // 46) and a 16 px frame (low four bits); e.g. 0x23 draws frame 3 of entry
                        // 48.
                        int frame = icon & 0xf;
                        GameView.drawRegion(this.manager.fontTiny.getEntry((icon >> 4) + 46), x + 16 - 8, y + 16 - 8, frame * 16, 0, 16, 16);
                    } else {
                        short skillId = this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer.getShort((short) 0, index);
                        byte level = this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer.getByte((byte) 2, index);
                        byte icon = GameMain.skillTable.getByte((byte) 5, skillId);
                        if (level > 0 && index == this.cursorIndex) {
                            g.setColor(16777215);
                            this.pendingPetItem = skillId;
                            this.pendingCount = level;
                        }
                        int frame = icon & 0xf;
                        GameView.drawRegion(this.manager.fontTiny.getEntry((icon >> 4) + 46), x + 16 - 8, y + 16 - 8, frame * 16, 0, 16, 16);
                    }
                }
            }
        }
        int cursorX = this.cursorCol * 36 + 16;
        int cursorY = this.cursorRow * 36 + 113;
        this.manager.drawFlashBox(g, cursorX, cursorY, 32, 32, 16777215);
        if (this.cursorIndex < count) {
            if (this.manager.guildPanel.sceneId == 222) {
                this.manager.guildPanel.drawItemListWithStats(g, 288, this.petSkills, this.cursorIndex, false, this.units[this.ownSlot + 5]);
            } else {
                this.manager.guildPanel.drawItemList(g, 288, this.manager.worldPanel.pieces[this.manager.guildPanel.petIndex].sequencer, this.cursorIndex, false);
            }
        }
        // Scene 222 gets sprite soft keys and touch zones; otherwise the left soft key appears
        // only for the current piece.
        if (this.manager.guildPanel.sceneId == 222) {
            g.drawSprite(this.images.getEntry(20), 6, 480 - 6, 36);
            g.drawSprite(this.images.getEntry(16), 314, 480 - 6, 40);
            GameMain.addSoftKeyZones(480 - 36, 30, true);
        } else {
            if (this.manager.guildPanel.petIndex == this.manager.worldPanel.currentPiece) {
                GameMain.drawLeftSoftKey("战斗快键", 16751929, 0);
            }
            GameMain.drawRightSoftKey("返回", 16751929, 0);
        }
        // Rows wrap over 4 and columns over 8 through prevIndex and nextIndex.
        switch (GameView.pressedKey) {
            case 9:
            case 19:
                this.cursorRow = (short) GameView.prevIndex(this.cursorRow, 4, true);
                break;
            case 11:
            case 21:
                this.cursorCol = (short) GameView.prevIndex(this.cursorCol, 8, true);
                break;
            case 13:
            case 22:
                this.cursorCol = (short) GameView.nextIndex(this.cursorCol, 8, true);
                break;
            case 15:
            case 20:
                this.cursorRow = (short) GameView.nextIndex(this.cursorRow, 4, true);
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * First slot of slot's group of 5; e.g. 17 gives 15.
     */
    public int groupStart(int slot) {
        return slot - slot % 5;
    }

    /**
     * A tap on a cell moves the cursor there, and a tap on the cell already under the cursor
     * confirms; e.g. index 19 puts the cursor at column 3, row 2.
     */
    public void updateItemSelection(Renderer g) {
        int count = drawItemGrid(g);
        int key = GameView.pressedKey;
        if (key < count + 24592 && key >= 24592) {
            int cursorIndex = key - 24592;
            if (cursorIndex == this.cursorIndex) {
                GameView.pressedKey = 5;
            } else {
                this.cursorCol = (short) (cursorIndex % 8);
                this.cursorRow = (short) ((cursorIndex - this.cursorCol) / 8);
            }
        }
        switch (GameView.pressedKey) {
            case 4:
                this.manager.guildPanel.setPendingScene(220);
                break;
            case 5:
            case 12:
            case 23:
                // Confirm needs a learned petSkills entry under the cursor, then checks the cost
                // against the pet at ownSlot + 5.
                if (this.cursorIndex < this.petSkills.rowCount && this.petSkills.getByte((byte) 2, this.cursorIndex) > 0) {
                    switch (checkRequirement(this.pendingPetItem, this.pendingCount, this.ownSlot + 5)) {
                        case 0:
                            startCommand(this.pendingPetItem);
                            break;
                        case 1:
                            this.manager.messagePanel.show(270, null, 1, 0);
                            break;
                        case 2:
                            this.manager.messagePanel.show(269, null, 1, 0);
                            break;
                        case 3:
                            this.manager.messagePanel.show(271, null, 1, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Index of the first bag slot holding itemId with a non-zero count, or -1.
     */
    public int findBagItem(int itemId) {
        for (int i = 0; i < this.manager.worldPanel.bagB.size; i++) {
            short id = this.manager.worldPanel.bagB.slots[i].index;
            byte count = this.manager.worldPanel.bagB.slots[i].packed;
            if (id == itemId && count != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops the main panel's path before each HUD draw.
     */
    void resetBattleHud() {
        this.manager.mainPanel.stopPath();
    }

    /**
     * Decodes each triple's type and index; the depth char is used only for sorting. The first
     * pass skips effects of blendMode 4, 7, 8 and 9, which the second pass draws.
     */
    public void drawQueuedSprites(Renderer g) {
        int count = this.drawQueue.length() / 3;
        for (int i = 0; i < count; i++) {
            char type = this.drawQueue.charAt(i * 3);
            char index = this.drawQueue.charAt((i * 3) + 1);
            switch (type) {
                case 0:
                    drawFrontUnit(index);
                    break;
                case 1:
                    drawPetUnit(g, index);
                    break;
                case 3:
                    drawReserveUnit(g, index);
                    break;
                case 4:
                    drawBackRowUnit(g, index);
                    break;
                case 5:
                    if (this.effects[index].blendMode != 4 && this.effects[index].blendMode != 7 && this.effects[index].blendMode != 8 && this.effects[index].blendMode != 9) {
                        this.effects[index].update(g);
                    }
                    break;
                default:
                    break;
            }
        }
        // 特定类型的特效最后绘制，显示在最上层
        for (int i = 0; i < count; i++) {
            char type = this.drawQueue.charAt(i * 3);
            char index = this.drawQueue.charAt((i * 3) + 1);
            switch (type) {
                case 5:
                    if (this.effects[index].blendMode != 4 && this.effects[index].blendMode != 7 && this.effects[index].blendMode != 8 && this.effects[index].blendMode != 9) {
                        break;
                    }
                    this.effects[index].update(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds slots 0–4 as type 0. isUnitActive may update a unit as a side effect, and only units
     * that pass it are drawn this paint.
     */
    public void queueFrontUnits() {
        for (int i = 0; i < 5; i++) {
            if (isUnitActive(i + 0)) {
                this.drawQueue.append((char) 0);
                this.drawQueue.append((char) i);
                int depth = this.units[i + 0].screenY;
                // Depth is screenY cast to char, so a negative y wraps to a large char and sorts
                // to the end.
                this.drawQueue.append((char) depth);
            }
        }
    }

    /**
     * Prepares target selection for skill param: its range type goes to selectedActionType, flag
     * 0x800 sets reviveTarget, and range types 10, 11 and 15 fix the target. Without flag 0x400
     * the next guild scene is 226 (pet) or 208 (hero); with it, 224 or 210, which
     * drawSelectionScreen sends on confirm.
     */
    public void startCommand(int param) {
        short skillFlags = GameMain.skillTable.getShort((short) 0, param);
        int rangeType = skillFlags & 15;
        int isSelfCommand = skillFlags & 1024;
        this.selectedActionType = rangeType;
        if ((skillFlags & 2048) != 0) {
            this.reviveTarget = true;
        }
        if (rangeType != 10 && rangeType != 11 && rangeType != 15) {
            this.fixedTarget = false;
        } else {
            this.fixedTarget = true;
        }
        if (isSelfCommand == 0) {
            // The condition reduces to the guild panel being at scene 222 or 220.
            if ((this.manager.guildPanel.sceneId == 222 && this.manager.guildPanel.sceneId != 200) || this.manager.guildPanel.sceneId == 220) {
                this.manager.guildPanel.setPendingScene(226);
            } else {
                this.manager.guildPanel.setPendingScene(208);
            }
        } else if ((this.manager.guildPanel.sceneId == 222 && this.manager.guildPanel.sceneId != 200) || this.manager.guildPanel.sceneId == 220) {
            this.manager.guildPanel.setPendingScene(224);
        } else {
            this.manager.guildPanel.setPendingScene(210);
        }
    }

    /**
     * Adds slots 5–9 as type 1.
     */
    public void queueBackUnits() {
        for (int i = 0; i < 5; i++) {
            if (isUnitActive(i + 5)) {
                this.drawQueue.append((char) 1);
                this.drawQueue.append((char) i);
                int depth = this.units[i + 5].screenY;
                this.drawQueue.append((char) depth);
            }
        }
    }

    /**
     * True for stunned slots and for occupied slots whose displayHp is 0 or less; empty or
     * out-of-range slots give false.
     */
    public boolean isDownUnit(int slot) {
        if (slot < 0 || slot >= 20) {
            return false;
        }
        if (isStunned(slot)) {
            return true;
        }
        if (this.units[slot].width == 0) {
            return false;
        }
        return this.units[slot].displayHp <= 0;
    }

    /**
     * Adds slots 15–19 as type 3.
     */
    public void queueReserveUnits() {
        for (int i = 0; i < 5; i++) {
            if (isUnitActive(i + 15)) {
                this.drawQueue.append((char) 3);
                this.drawQueue.append((char) i);
                int depth = this.units[i + 15].screenY;
                this.drawQueue.append((char) depth);
            }
        }
    }

    /**
     * A slot counts as stunned when hitFlags[80] is non-zero; out-of-range slots never do.
     */
    public boolean isStunned(int slot) {
        if (slot < 0 || slot >= 20) {
            return false;
        }
        return this.units[slot].hitFlags[80] != 0;
    }

    /**
     * Adds slots 10–14 as type 4.
     */
    public void queueEnemyUnits() {
        for (int i = 0; i < 5; i++) {
            if (isUnitActive(i + 10)) {
                this.drawQueue.append((char) 4);
                this.drawQueue.append((char) i);
                int depth = this.units[i + 10].screenY;
                this.drawQueue.append((char) depth);
            }
        }
    }

    /**
     * False for out-of-range, stunned or empty slots. An unmirrored unit is updated once here and
     * counts only if that update sets mirrored.
     */
    public boolean isUnitActive(int slot) {
        if (slot < 0 || slot >= 20) {
            return false;
        }
        if (isStunned(slot)) {
            return false;
        }
        if (this.units[slot].width == 0) {
            return false;
        }
        if (this.units[slot].mirrored) {
            return true;
        }
        this.units[slot].update();
        return this.units[slot].mirrored;
    }

    /**
     * Only effects in state 1 are queued; reserved ones stay hidden until they are activated.
     */
    public void queueEffects() {
        for (int i = 0; i < 32; i++) {
            if (this.effects[i].width == 1) {
                this.drawQueue.append((char) 5);
                this.drawQueue.append((char) i);
                this.drawQueue.append((char) this.effects[i].screenY);
            }
        }
    }

    public void finishUnitAction(int slot) {
        this.units[slot].stopAttack();
    }

    /**
     * Reserves the first free effect and stores delay in its offset. When all 32 are busy it
     * returns 0 without changing slot 0, and addDamageEffect then sets up slot 0 over whatever it
     * held.
     */
    public int allocateEffect(int delay) {
        for (int i = 0; i < 32; i++) {
            if (this.effects[i].width == 0) {
                this.effects[i].width = 2;
                this.effects[i].offset = delay;
                return i;
            }
        }
        return 0;
    }

    public void clearDrawQueue() {
        this.drawQueue.delete(0, this.drawQueue.length());
    }

    // 每三个字符一组（类型、索引、深度），按深度排序
    public void sortDrawQueue() {
        int count = this.drawQueue.length() / 3;
        if (count >= 2) {
            for (int i = count - 1; i >= 1; i--) {
                for (int j = count - 2; j >= count - 1 - i; j--) {
                    if (this.drawQueue.charAt(j * 3 + 2) > this.drawQueue.charAt((j + 1) * 3 + 2)) {
                        char type = this.drawQueue.charAt(j * 3);
                        char index = this.drawQueue.charAt(j * 3 + 1);
                        char depth = this.drawQueue.charAt(j * 3 + 2);
                        // A swap removes the triple at j, which pulls the next one down to j, and
                        // inserts the removed chars after it; e.g. depths 9 then 3 become 3 then
                        // 9.
                        this.drawQueue.delete(j * 3, j * 3 + 3);
                        this.drawQueue.insert(j * 3 + 3, type);
                        this.drawQueue.insert(j * 3 + 4, index);
                        this.drawQueue.insert(j * 3 + 5, depth);
                    }
                }
            }
        }
    }

    /**
     * Works like allocateEffect but leaves offset untouched; it also returns 0 when the pool is
     * full.
     */
    public int allocateFreeEffect() {
        for (int i = 0; i < 32; i++) {
            if (this.effects[i].width == 0) {
                this.effects[i].width = 2;
                return i;
            }
        }
        return 0;
    }

    /**
     * Carries the next round number, one above round.
     */
    public PacketBuffer buildRoundPacket() {
        PacketBuffer buffer = new PacketBuffer(16882);
        buffer.writeShort(this.round + 1);
        return buffer;
    }

    /**
     * One-shot: the first paint after readBattleInit sends the scene to 8, zeroes the guild
     * panel's scene and returns true, which makes paint skip the rest of that frame.
     */
    public boolean consumeStart() {
        boolean started;
        if (this.battleStarted) {
            setPendingScene(8);
            this.manager.guildPanel.sceneId = 0;
            this.battleStarted = false;
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Also clears the static busy flag before building the packet.
     */
    public PacketBuffer buildCancelPacket() {
        busy = false;
        return new PacketBuffer(16886);
    }
}
