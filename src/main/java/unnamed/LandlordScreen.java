/*
 * Runs the screen for a card game with bidding. resolveScene resets the per-scene counters when
 * the scene changes, and paint picks a drawing routine by sceneId. Each routine also reads
 * GameView.pressedKey in the same call and sends packets through manager. Bidding, turn play and
 * settlement read and change the shared game object (cursor, tileCounts, seats), while
 * frameCounter, idleTicks and finished carry timing from frame to frame. In play, startAnimation
 * sets screenState and resets row, offsetCount and the step counters. drawPlayPhase then plays
 * that animation to its end, ignoring input, before it goes back to the waiting or own-turn logic.
 */
package unnamed;

/**
 * 斗地主游戏界面。
 * <p>
 * 该类处理斗地主牌局的叫地主、打牌、结算等阶段，
 * 包含叫地主面板、牌局动画、出牌面板、积分板显示等场景。
 */
public final class LandlordScreen extends Scene {

    /** 牌桌数据 */
    TableScreen game;

    /** 当前场景是否已完成（用于控制转场） */
    boolean finished;

    /** 当前选中的菜单项索引 */
    private int selectedIndex;

    /** 动画帧计数器 */
    private int frameCounter  = 0;

    /** 菜单列表各项文字拼接而成的字符串 */
    private String   hintText       = "查看已出聊  天查看规则强行退出";

    /** 选中的叫分值（相对当前叫分的偏移） */
    public int selectedBid = 0;

    /** 出牌时手牌中的光标位置 */
    public int cursor = 0;

    /**
     * 动画帧序号
     */
    private int row;

    /** 座位角色动画的节拍计数 */
    private int animTick;

    /**
     * 座位角色动画中小图标的 X 偏移（每帧5个元素，-1 表示不绘制）
     */
    private byte[]    offsetX      = {16, -1, -1, -1, -1, 0,
                                        13, -1, -1, -1, 14, 4,
                                        0, 16, -1, 15, 1, 15,
                                        2, -1, 0, 14, 0, 6,
                                        16, 4, 12, 0, 7, 16};

    /**
     * 座位角色动画中小图标的 Y 偏移（每帧5个元素）
     */
    private byte[]    offsetY      = {1, -1, -1, -1, -1, 1,
                                        11, -1, -1, -1, 0, 2,
                                        17, 14, -1, 11, 16, 21,
                                        28, -1, 23, 21, 32, 29,
                                        30, 29, 29, 33, 34, 33};

    /** 当前播放的动画类型，-1 表示无动画 */
    private int screenState = -1;

    /** 动画子步骤计数器 */
    private int    subStep  = 0;

    /** 动画速度 */
    private int    stepSpeed   = 0;

    /**
     * 过牌玩家在座位数组中的索引
     */
    public int lastIndex = 0;

    /**
     * 空闲计时器：每 tick +1，达到 420 时自动操作
     */
    public int idleTicks = 0;

    /**
     * 创建斗地主场景。
     *
     * @param owner 游戏主控实例
     */
    public LandlordScreen(GameMain owner) {
        // Only the field initialisers set state here: row, animTick and all counters start at zero
        // and screenState at -1, so no play animation runs until startAnimation is called.
        super((byte) 1, 1179648, owner);
    }

    /**
     * 绘制发牌动画。
     *
     * @param g   图形上下文
     * @param advance 动画是否前进到下一步
     * @param dx  X 偏移量
     * @param dy  Y 偏移量
     * @return 是否动画已结束
     */
    private boolean drawDealAnimation(Renderer g, boolean advance, int dx, int dy) {
        // x and y start at the offset base; only the rows 6..8 branch overwrites them, while rows
        // 0..5 draw straight from dx and dy.
        int x = dx + 160;
        int y = dy + 10;
        if (row < 6) {
            // Rows 0..5 cycle sprites 23, 24 and 25 (row % 3) and slide down 56px per row, e.g.
            // row 4 draws sprite 24 at dy + 234.
            g.drawSprite(this.game.imageBank.getEntry(23 + row % 3), dx + 160, dy + 10 + row * 56, 17);
        } else if (row < 9) {
            // Each of rows 6..8 has its own fixed point that replaces the base before dx and dy
            // are added back, e.g. row 7 draws sprite 30 at (164 + dx, 113 + dy).
            switch (row - 6) {
                case 0:
                    x = 160;
                    y = 117;
                    break;
                case 1:
                    x = 164;
                    y = 113;
                    break;
                case 2:
                    x = 163;
                    y = 113;
            }
            x += dx;
            y += dy;
            g.drawSprite(this.game.imageBank.getEntry(29 + row - 6), x, y, 3);
        }
        // row is shared by every call in the same frame. Only the call given advance=true advances it,
        // and the animation ends once row reaches 9: rows 0..5 move the card down 56px per step,
        // and rows 6..8 show sprites 29..31.
        return advance && ++row >= 9;
    }

    /**
     * 绘制翻牌动画。
     *
     * @param g    图形上下文
     * @param advance 动画是否前进到下一步
     * @param dx   X 偏移量
     * @param dy   Y 偏移量
     * @param step 动画延迟步数（错开出现时机）
     * @return 是否动画已结束
     */
    private boolean drawRevealAnimation(Renderer g, boolean advance, int dx, int dy, int step) {
        // Each call waits step rows before it appears, so callers with step 0, 2 and 4 make three
        // sprites start two rows apart along the same path.
        if (row - step >= 0) {
            int x = 0, y = 0;
            // Relative rows 0 and 1 use two fixed points and every later row stays at the third,
            // e.g. with step 2 and row 5 the sprite sits at (173 + dx, 79 + dy).
            switch (row - step) {
                case 0:
                    x = 218;
                    y = -1;
                    break;
                case 1:
                    x = 189;
                    y = 50;
                    break;
                default:
                    x = 173;
                    y = 79;
            }
            x += dx;
            y += dy;
            // Sprite 21 is shown for the first two relative rows and sprite 22 after that;
            // offsetCount adds a diagonal shake of 0 or 3px.
            g.drawSprite(
                    this.game.imageBank.getEntry(21 + (row - step > 1 ? 1 : 0)),
                    x + offsetCount * 3, y + offsetCount * 3, 20);
        }
        // Ends once row passes 24, so the animation takes 25 advancing calls no matter how many
        // delayed copies are drawn.
        return advance && ++row > 24;
    }

    /**
     * 绘制洗牌动画。
     *
     * @param g  图形上下文
     * @param advance 动画是否前进到下一步
     * @param dx X 偏移量
     * @param dy Y 偏移量
     * @return 是否动画已结束
     */
    private boolean drawShuffleAnimation(Renderer g, boolean advance, int dx, int dy) {
        // Uses the same three-sprite cycle as the first deal rows, but held at height 90 and
        // shaken by offsetCount instead of sliding; it ends when row reaches 9.
        g.drawSprite(this.game.imageBank.getEntry(23 + row % 3), dx + 160 + offsetCount * 3, dy + 90 + offsetCount * 3, 17);
        return advance && ++row >= 9;
    }

    /**
     * 绘制叫分数字徽章。
     *
     * @param x     X 坐标
     * @param y     顶部 Y 坐标
     * @param level 叫分值（-1 到 3）
     */
    private void drawRankBadge(int x, int y, int level) {
        // off moves the first piece left of x. Levels 0 to 2 also draw the same 16px piece (source
        // x 25) at x itself, while -1 and 3 draw one 31px piece only. Any other level draws
        // nothing.
        int off = 0;
        switch (level) {
            case -1:
            case 3:
                off = -14;
                GameView.drawRegion(game.imageBank.getEntry(65), x + off, y, 41, 0, 31, 16);
                break;
            case 0:
                off = 7 - 15;
                GameView.drawRegion(game.imageBank.getEntry(65), x + off, y, 0, 0, 7, 16);
                GameView.drawRegion(game.imageBank.getEntry(65), x, y, 25, 0, 16, 16);
                break;
            case 1:
                off = 7 - 17;
                GameView.drawRegion(game.imageBank.getEntry(65), x + off, y, 7, 0, 9, 16);
                GameView.drawRegion(game.imageBank.getEntry(65), x, y, 25, 0, 16, 16);
                break;
            case 2:
                off = -10;
                GameView.drawRegion(game.imageBank.getEntry(65), x + off, y, 16, 0, 9, 16);
                GameView.drawRegion(game.imageBank.getEntry(65), x, y, 25, 0, 16, 16);
        }
    }

    @Override
    protected int resolveScene(int newScene) {
        // Every scene change clears finished and frameCounter, so timed views such as the 28-frame
        // notice and the 40-frame scoreboard count again from zero.
        finished  = false;
        frameCounter = 0;
        switch (newScene) {
            // Menu scenes open with the first item highlighted. 8192 hides the top bar, 12545
            // shows the three-sprite top bar and restarts the bid countdown, and 16384 resets the
            // hand cursor and the play countdown.
            case 22:
            case 23:
                selectedIndex = 0;
                break;
            case 8192:
                seatTarget = -1;
                break;
            case 12545:
                seatTarget = 0;
                idleTicks        = 0;
                break;
            case 16384:
                cursor = 0;
                idleTicks        = 0;
                break;
        }
        // The scene id is returned unchanged; only the side effects depend on it.
        return newScene;
    }

    @Override
    public void paint(Renderer g) {
        // Each frame runs one routine chosen by sceneId, and most routines handle
        // GameView.pressedKey in the same call, so drawing and input happen together.
        switch (sceneId) {
            case 22:
                drawMainMenu(g);
                break;
            case 24576:
                drawWaitingPhase(g);
                break;
            case 61440:
                // The panel grows by 24px per name plus 240px and is pinned to the bottom edge;
                // with 2 names h is 288 and the panel starts at y 192.
                int count = game.names.length;
                int h = count * 24 + 240;
                int y = 480 - h;
                drawFrame(g, 0, y, 320, h);
                g.setColor(16777215);
                y += 10;
                for (int i = 0; i < count; i++) {
                    g.drawString(game.names[i], 160, y, 17);
                    y += 24;
                }
                // Code 5 leaves through game.setPendingScene(2), not through this screen's own
                // pending scene.
                GameMain.drawLeftSoftKey("返回大厅", 16170857, 9062144);
                switch (GameView.pressedKey) {
                    case 5:
                        game.setPendingScene(2);
                        break;
                }
                break;
            case 25:
                drawFrame(g, 0, 240, 320, 240);
                // Shows game.decodedBytes as a tile row on the lower half; code 4 goes back to
                // scene 16384.
                TableScreen.drawTileRow(game.decodedBytes, 160, 250, TableScreen.rowHeight + 4, 300, 17);
                GameMain.drawRightSoftKey("返回", 16170857, 9062144);
                switch (GameView.pressedKey) {
                    case 4:
                        setPendingScene(16384);
                        break;
                }
                break;
            case 4096:
                drawScoreboard(g);
                break;
            case 8192:
                // frameCounter is passed in before it is incremented, so drawHandIcons sees 0 on
                // the first frame after the scene change.
                game.drawHandIcons(g, frameCounter);
                frameCounter++;
                break;
            case 16384:
                // Play input and animations run only while game.stage is 1; in any other stage
                // this scene draws nothing.
                switch (game.stage) {
                    case 1:
                        drawPlayPhase(g);
                        break;
                }
                break;
            case 12545:
                drawBidPhase(g);
                break;
            case 12801:
                // The notice stays for 28 frames counted from the scene change, then finished is
                // set.
                GameMain.drawOutlinedText(g, "无人叫牌，此局作废", 160, 220, 16777215, 0, 17);
                frameCounter++;
                if (frameCounter >= 28) finished = true;
                break;
            case 13057:
                drawLandlordResult(g);
        }
    }

    /**
     * Draws nothing while seatTarget is negative. Otherwise it draws the button, then either
     * bonusCounts as a tile row (seatTarget 1) or three copies of sprite 4 spaced rowHeight + 4
     * apart, starting one step left of 160 so the middle copy sits at 160.
     */
    public void drawTopBar(Renderer g) {
        if (seatTarget >= 0) {
            game.drawButton(true);
            int size = TableScreen.rowHeight + 4, x = 160 - size;
            if (seatTarget == 1) {
                TableScreen.drawTileRow(game.bonusCounts, 160, 10, TableScreen.rowHeight + 4, 320, 17);
            } else {
                for (int i = 0; i < 3; i++) {
                    g.drawSprite(this.game.imageBank.getEntry(4), x + i * (TableScreen.rowHeight + 4), 10, 17);
                }
            }
        }
    }

    /**
     * 绘制叫地主面板。
     * <p>
     * 轮到自己时显示叫分选择与倒计时，否则显示等待提示。
     * 空闲超时后自动发送叫分操作。
     *
     * @param g 图形上下文
     */
    public void drawBidPhase(Renderer g) {
        // The acting seat sees the choice arrows, the bid badge and the countdown; any other seat
        // sees only the current bid and a waiting line.
        if (game.isActiveTurn()) {
            // The arrows move 3px outward for 4 of every 8 frames.
            int off = GameView.frameCount % 8 < 4 ? 3 : 0;
            g.drawSprite(this.game.imageBank.getEntry(54), 160, 120, 17);
            GameView.drawRegion(this.game.imageBank.getEntry(55), 121 - off, 126, 0, 0, 11, 19);
            GameView.drawRegion(this.game.imageBank.getEntry(55),     188 + off, 126, 11, 0, 11, 19);
            // Touch regions 23, 21 and 22 use the same ids that the key switch below handles as
            // confirm, previous and next.
            addButton(23, 137, 120, 46, 28);
            addButton(21, 106, 120, 30, 30);
            addButton(22, 188, 120, 30, 30);
            // selectedBid is an offset from game.cursor, so the badge shows their sum; once the
            // sum would pass 3 no badge is drawn and confirming is ignored.
            if (selectedBid + game.cursor <= 3) {
                drawRankBadge(158, 126, selectedBid + game.cursor);
            }
            // The countdown sits 62px from the left edge for seats left of centre, otherwise 30px
            // left of the seat's x.
            int seatIdx = game.seats[game.mySeat.index].sourceId;
            drawLandlordBadge(g, game.xPositions[seatIdx] < 160 ? 62 : game.xPositions[seatIdx] - 10 - 20, game.yPositions[seatIdx]);
            GameMain.drawLeftSoftKey("叫牌", 16170857, 9062144);
        } else {
            // While waiting, the badge shows game.cursor - 1 when it is non-zero, undoing the +1
            // that a confirmed bid adds below; at 0 it shows 0.
            if (game.cursor == 0)
                drawRankBadge(158, 126, game.cursor);
            else
                drawRankBadge(158, 126, game.cursor - 1);
            GameMain.drawOutlinedText(g, "等待" + game.seats[game.activeIndex].label + "叫牌", 160, 150, 16777215, 0, 17);
        }
        // choiceCount is 4 - game.cursor; e.g. with game.cursor 1, selectedBid cycles 0..2, the
        // badge shows 1..3, and confirming sends and stores 2..4.
        int choiceCount = 3 - game.cursor + 1;
        // idleTicks counts frames since resolveScene. At 420 the acting seat sends
        // makeActionPacket(4) by itself and the count restarts, and key handling is skipped on
        // that frame.
        idleTicks++;
        if (idleTicks >= 420 && game.isActiveTurn()) {
            manager.sendPacketWithArg(TableScreen.makeActionPacket(4), 188, 0);
            idleTicks = 0;
        } else {
            // Any exception thrown inside this block is swallowed, and painting goes on with the
            // next frame.
            try {
                switch (GameView.pressedKey) {
                    case 5:
                    case 12:
                    case 23:
                        // The sent value is written back to game.cursor straight after sending, so
                        // this seat's view updates without waiting for a reply.
                        if (game.isActiveTurn() && selectedBid + game.cursor <= 3) {
                            manager.sendPacketWithArg(
                                    TableScreen.makeActionPacket(selectedBid + game.cursor + 1), 188, 0);
                            game.cursor = (byte) (selectedBid + game.cursor + 1);
                        }
                        break;
                    case 11:
                    case 21:
                        if (game.isActiveTurn())
                            selectedBid = GameView.prevIndex(selectedBid, choiceCount, false);
                        break;
                    case 13:
                    case 22:
                        if (game.isActiveTurn())
                            selectedBid = GameView.nextIndex(selectedBid, choiceCount, false);
                        break;
                    // Code 327868 stores the same sum without sending a packet.
                    case 327868:
                        game.cursor = (byte) (selectedBid + game.cursor + 1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 绘制地主结果信息。
     * <p>
     * 显示谁成为地主以及番数，
     * 随后标记场景完成。
     *
     * @param g 图形上下文
     */
    public void drawLandlordResult(Renderer g) {
        // name stays empty if no seat's index equals game.selectedIndex; if several match, the
        // last one wins.
        String name = "";
        for (int i = 0; i < game.seats.length; i++)
            if (game.seats[i].index == game.selectedIndex) name = game.seats[i].label;
        GameMain.drawOutlinedText(g, name + "成为地主", 160, 200, 16777215, 0, 17);
        // game.cursor, which holds the last bid value stored by drawBidPhase, is shown as the
        // multiplier.
        GameMain.drawOutlinedText(g, "番数为" + (int) game.cursor + "倍！", 160, 228, 16777215, 0, 17);
        frameCounter++;
        // frameCounter starts at 0, so finished is set on the very first frame.
        if (frameCounter >= 1) finished = true;
    }

    /**
     * 开始播放指定类型的动画，并重置动画状态。
     *
     * @param type 动画类型
     */
    public void startAnimation(int type) {
        // row, offsetCount, subStep and stepSpeed are shared by every animation type, so each
        // animation must start here or it would pick up the previous one's leftover row.
        screenState = type;
        subStep = 0;
        stepSpeed = 0;
        offsetCount = 0;
        row = 0;
    }

    /**
     * 绘制倒计时图标及剩余时间数字。
     *
     * @param g 图形上下文
     * @param x 左上角 X 坐标
     * @param y 左上角 Y 坐标
     */
    public void drawLandlordBadge(Renderer g, int x, int y) {
        // Seconds left are (420 - idleTicks) / 14 in integer division: 30 at idleTicks 0, 1 at
        // 406, and held at 0 past 420.
        int secondsLeft = (420 - idleTicks) / 14;
        if (secondsLeft < 0) secondsLeft = 0;
        // 62 - 62 + 69 evaluates to entry 69; the digits are drawn from entry 62.
        g.drawSprite(this.game.imageBank.getEntry(62 - 62 + 69), x, y, 20);
        GameMain.drawDigits(g, game.imageBank.getEntry(62), x + 12, y + 9, secondsLeft, 2, true, 17, 7, 10);
    }

    /**
     * 绘制结算时座位旁的角色动画，pose 取 0~3，由是否地主及输赢决定。
     */
    void drawSeatCard(Renderer g, int x, int y, int pose) {
        // animTick runs 0..23, so index runs 0..11. rot then cycles 0,0,1,1,2,2 twice, the
        // vertical offset is 2 when index % 4 is 2 or 3, and frame picks 0..5.
        int index = animTick >> 1;
        int rot = (index >> 1) % 3;
        int boobOff = index % 4 > 1 ? 2 : 0;
        int frame = index >> 1;
        switch (pose) {
            case 0:
                g.drawSprite(this.game.imageBank.getEntry(57), x + 3, y + 18, 20);
                GameView.drawRegion(this.game.imageBank.getEntry(58), x, y + boobOff, 72, 0, 24, 27);
                // rot picks sprite 66, 67 or 68 here and, in pose 1, which 24px column of sheet 58
                // is drawn.
                g.drawSprite(game.imageBank.getEntry(66 + rot), x + 12, y + 14, 17);
                break;
            case 1:
                g.drawSprite(this.game.imageBank.getEntry(57), x + 3, y + 18, 20);
                GameView.drawRegion(this.game.imageBank.getEntry(58), x, y + boobOff, rot * 24, 0, 24, 27);
                // frame * 5 + i reaches at most 29, the last index of the 30-entry offsetX and
                // offsetY tables; an offsetX of -1 skips that icon.
                for (int i = 0; i < 5; i++) {
                    if (offsetX[frame * 5 + i] >= 0) {
                        g.drawSprite(this.game.imageBank.getEntry(70), offsetX[frame * 5 + i] + x, offsetY[frame * 5 + i] + y, 20);
                    }
                }
                break;
            case 2:
                // Pose 2 switches between two 25px columns of sheet 60 as the vertical offset
                // moves between 0 and 2.
                GameView.drawRegion(this.game.imageBank.getEntry(60), x, y, boobOff / 2 * 25, 0, 25, 37);
                g.drawSprite(game.imageBank.getEntry(66 + rot), x + 12, y + 14, 17);
                break;
            case 3:
                g.drawSprite(this.game.imageBank.getEntry(59), x - 1, y + 7, 20);
                g.drawSprite(this.game.imageBank.getEntry(61), x + 2, boobOff + y, 20);
                for (int i = 0; i < 5; i++) {
                    if (offsetX[frame * 5 + i] >= 0) {
                        g.drawSprite(this.game.imageBank.getEntry(70), offsetX[frame * 5 + i] + x, offsetY[frame * 5 + i] + y, 20);
                    }
                }
                break;
        }
        // animTick advances on each call, not once per frame, so drawing several seats in one
        // frame moves the cycle on once per seat.
        animTick++;
        if (animTick >= 24) animTick = 0;
    }

    /** 绘制带边框的面板背景。 */
    void drawFrame(Renderer g, int x, int y, int w, int h) {
        // The fill is drawn first and the outline second, so the border stays visible on top.
        g.setColor(8204609);
        g.fillRect(x, y, w, h);
        g.setColor(16687772);
        g.strokeRect(x, y, w, h);
    }

    /**
     * 从图集 0 中截取一段区域绘制。
     */
    public void drawBidButton(int x, int y, int part) {
        // part picks an 11px-high slice of entry 0: 0 is x 0 w 7, 1 is x 7 w 7, 2 is x 14 w 11, 3
        // is x 25 w 11, 4 is x 36 w 11; any other part leaves the width at 0.
        int w = 0, off = 0;
        switch (part) {
            case 0:
                w   = 7;
                off = 0;
                break;
            case 1:
                w   = 7;
                off = 0 + 7;
                break;
            case 2:
                w   = 11;
                off = 22 - 8;
                break;
            case 3:
                w   = 10 + 1;
                off = 25;
                break;
            case 4:
                w   = 10 + 1;
                off = 36;
                break;
        }
        GameView.drawRegion(game.imageBank.getEntry(0), x, y, off, 0, w, 11);
    }

    /** 顶栏显示模式，-1 表示不显示 */
    byte seatTarget = -1;

    /** 动画抖动偏移（0 或 1） */
    private int offsetCount = 0;

    /**
     * 通用菜单列表绘制。
     * <p>
     * 关键逻辑：
     * <pre>
     * 1. 绘制面板背景
     * 2. 逐项绘制菜单文字，高亮当前选中项
     * 3. 根据按键或触摸区域确认、取消或移动高亮
     * </pre>
     *
     * @param g    图形上下文
     * @param text 各菜单项文字拼接而成的字符串
     * @param cols 每项文字的长度
     * @param rows 菜单项数
     * @param x    左上角 X 坐标
     * @param y    左上角 Y 坐标
     * @return 选中的索引，-999=无操作, -2=取消
     */
    public int drawMenuList(Renderer g, String text, int cols, int rows, int x, int y) {
        // Width is 20px per text column plus one more; with cols 4 the panel is 100px wide.
        int w = 20 * (cols + 1);
        // Id 4 covers the whole screen, the same value the key switch maps to -2; the per-row ids
        // 51712 + i are registered after it.
        addButton(4, 0, 0, 320, 480);
        drawFrame(g, x, y, w, 48 * rows + 20);
        for (int i = 0; i < rows; i++) {
            addButton(51712 + i, x, y, w, 24);
            g.setColor(16777215);
            if (i == selectedIndex) g.setColor(15485982);
            // Item i is the piece of text of length cols starting at cols * i; with hintText and
            // cols 4, item 2 is the third group of four characters.
            g.drawStringAt(text, cols * i, cols, x + (w >> 1), y, 17);
            y += 24;
        }
        int result = -999;
        // Each frame gives one result: -999 when nothing happened, -2 for code 4, the highlighted
        // index for the confirm codes, and wrapping moves for the step codes.
        switch (GameView.pressedKey) {
            case 4:
                result = -2;
                break;
            case 5:
            case 12:
            case 23:
                result = selectedIndex;
                break;
            case 9:
            case 19:
                selectedIndex = GameView.prevIndex(selectedIndex, rows, true);
                break;
            case 15:
            case 20:
                selectedIndex = GameView.nextIndex(selectedIndex, rows, true);
                break;
            default:
                // A non-negative match counts as a tapped row: tapping the highlighted row
                // confirms it, and tapping another row only moves the highlight.
                int idx = matchFlags(51712, 65280, 255);
                if (idx >= 0) {
                    if (idx == selectedIndex) result = selectedIndex;
                    else selectedIndex = idx;
                }
                break;
        }
        return result;
    }

    void drawMainMenu(Renderer g) {
        // The menu is drawn and its key read first, then the extra codes below are checked, so one
        // frame can act on both switches.
        int choice = drawMenuList(g, hintText, 4, 4, 0, 268);
        switch (GameView.pressedKey) {
            // Codes 197083 and 197084 send room packet 3 with the flag false and true, both tagged
            // 202.
            case 197083:
                manager.sendPacketWithArg(TableScreen.makeRoomPacket(3, false), 202, -1);
                break;
            case 197084:
                manager.sendPacketWithArg(TableScreen.makeRoomPacket(3, true), 202, -1);
                break;
            case 262620:
                setPendingScene(22);
                break;
            case 328162:
                // With pendingCommand 0 this opens scene 25; any other state cancels the pending
                // send.
                switch (manager.pendingCommand) {
                    case 0:
                        setPendingScene(25);
                        break;
                    default:
                        manager.messagePanel.dismiss();
                        break;
                }
                break;
            case 327882:
                // With pendingCommand 0, code 327882 leaves through game.setPendingScene(2); 49
                // shows message 476 with the panel's replyText, and any other value dismisses the
                // panel.
                switch (manager.pendingCommand) {
                    case 0:
                        game.setPendingScene(2);
                        break;
                    case 49:
                        manager.messagePanel.show(476, manager.messagePanel.replyText, 1, 1);
                        break;
                    default:
                        manager.messagePanel.dismiss();
                        break;
                }
                break;
        }
        // -2 goes back to scene 16384, 0 sends makeDiscardPacket(0), 1 sends the shop panel to
        // scene 59, 2 switches to scene 27, and 3 shows message 475.
        switch (choice) {
            case -2:
                setPendingScene(16384);
                break;
            case 0:
                manager.sendPacketWithArg(
                    TableScreen.makeDiscardPacket(0), 482, -1);
                break;
            case 1:
                manager.shopPanel.setPendingScene(59);
                break;
            case 2:
                setPendingScene(27);
                break;
            case 3:
                manager.messagePanel.show(475, null, 1, 1);
                break;
        }
    }

    void drawPlayPhase(Renderer g) {
        // While screenState is set, each frame only draws the animation and returns, so the idle
        // timer and key handling below are on hold.
        if (screenState != -1) {
            // offsetCount flips between 0 and 1 each frame and gives the 3px shake used by several
            // helpers.
            offsetCount++;
            if (offsetCount > 1) {
                offsetCount = 0;
            }
            boolean done = true;
            switch (screenState) {
                case 0:
                    // Row grows by 0, 5, 5, 10, 10, 15... on successive frames, because stepSpeed
                    // rises by 5 every second frame; the sprites rise until y drops below -155.
                    int y = 77 - row;
                    g.drawSprite(game.imageBank.getEntry(48), 0 + 147, y + 0, 20);
                    g.drawSprite(game.imageBank.getEntry(49), 0 + 145, y + 44 + 0, 20);
                    if (subStep > 0) {
                        // Sprite 50 is drawn only on frames where subStep is 1, so it blinks every
                        // other frame.
                        g.drawSprite(game.imageBank.getEntry(50), 0 + 149, y + 44 + 0, 20);
                    }
                    subStep++;
                    if (subStep > 1) {
                        subStep = 0;
                        stepSpeed += 5;
                    }
                    // y is tested before row grows, so the last frame drawn is the first one with
                    // y below -155.
                    if (y < -155) {
                        done = true;
                        break;
                    }
                    done = false;
                    row += stepSpeed;
                    break;
                case 1:
                    g.drawSprite(game.imageBank.getEntry(9 + row / 2), 0 + 160, 0 + 240, 3);
                    // done is still true at this point, so row always advances. Sprites 9..12 are
                    // shown for two rows each, and the animation ends after row 7.
                    if (done) {
                        row++;
                        if (row > 7) {
                            done = true;
                        } else {
                            done = false;
                        }
                    }
                    break;
                case 2:
                    // In cases 2, 3 and 5 several helper calls share row and only the last call
                    // advances it, so all copies stay in step.
                    done = drawDealAnimation(g, true, 0, 0);
                    break;
                case 3:
                    drawDealAnimation(g, false, 0 - 20, 0);
                    done = drawDealAnimation(g, true, 0 + 20, 0);
                    break;
                case 4:
                    // The three reveal sprites start at rows 0, 2 and 4, each one 20px further
                    // left.
                    drawRevealAnimation(g, false, 0 - 20, 0, 2);
                    drawRevealAnimation(g, false, 0 - 40, 0, 4);
                    done = drawRevealAnimation(g, true, 0, 0, 0);
                    break;
                case 5:
                    drawShuffleAnimation(g, false, 0 - 30, 0 - 10);
                    drawShuffleAnimation(g, false, 0 + 30, 0 - 10);
                    done = drawShuffleAnimation(g, true, 0, 0);
                    break;
                case 6:
                    // Rows 0 and 4 flash white; rows 1..3 and 5..6 fill black and draw sprites
                    // 26..28.
                    switch (row % 4) {
                        case 0:
                            g.setColor(16777215);
                            g.fillRect(0, 0, 320, 480);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            g.setColor(0);
                            g.fillRect(0, 0, 320, 480);
                            g.drawSprite(game.imageBank.getEntry(26 + row % 4 - 1), 0 + 160, 0 + 0, 17);
                            break;
                    }
                    if (done) {
                        row++;
                        if (row >= 7) {
                            done = true;
                            // This break leaves the outer switch with done still true, which ends
                            // the animation.
                            break;
                        }
                    }
                    done = false;
                    break;
                case 7:
                    int baseY = 0 + 4;
                    int baseX = 0 + 160;
                    if (row < 6) {
                        // The sprite is drawn at horizontal 160 and vertical 4 + row*35; the
                        // variable named baseY carries the vertical base.
                        g.drawSprite(game.imageBank.getEntry(13 + row % 3), baseX, baseY + row * 35, 3);
                    }
                    // From row 6 the falling sprite gives way to a shaking pair at (160, 122):
                    // sprites 16 and 17 alternate, and from row 10 sprites 18..20 cycle 3px to
                    // their right, until row reaches 16.
                    int jitterX = 0 + 160 + offsetCount * 3;
                    int jitterY = 0 + 120 + 2 + offsetCount * 3;
                    if (row < 16 && row >= 6) {
                        g.drawSprite(game.imageBank.getEntry(16 + row % 2), jitterX, jitterY, 3);
                        if (row > 9) {
                            g.drawSprite(game.imageBank.getEntry(18 + (row - 10) % 3), jitterX + 3, jitterY, 3);
                        }
                    }
                    if (done) {
                        row++;
                        if (row >= 16) {
                            done = true;
                            break;
                        }
                    }
                    done = false;
                    break;
                case 8:
                    // lastIndex chooses the seat named; the line stays for 8 frames, since done
                    // becomes true once row passes 7.
                    GameMain.drawOutlinedText(g, game.seats[lastIndex].label + "过牌",
                        0 + 160, 0 + 220, 16777215, 0, 17);
                    row++;
                    done = false | (row > 7);
                    break;
                default:
                    done = false;
                    break;
            }
            // Clearing screenState ends the animation, and the next frame goes back to turn
            // handling.
            if (done) screenState = -1;
            return;
        }
        // idleTicks counts only frames with no animation running.
        idleTicks++;
        if (!game.isActiveTurn()) {
            // A negative activeIndex shows no waiting line.
            if (game.activeIndex >= 0) {
                GameMain.drawOutlinedText(g, "等待" + game.seats[game.activeIndex].label + "出牌",
                    160, 200, 16777215, 0, 17);
            }
            GameMain.drawLeftSoftKey("系统", 16170857, 9062144);
            switch (GameView.pressedKey) {
                case 5:
                    setPendingScene(22);
                    break;
                case 18:
                    manager.shopPanel.setPendingScene(59);
                    break;
            }
        } else {
            GameMain.drawOutlinedText(g, "轮到你的回合！", 160, 224, 16777215, 0, 17);
            // The left key reads pass when nothing is selected and play otherwise.
            if (TableScreen.expandCounts(game.tileCounts).length == 0) {
                GameMain.drawLeftSoftKey("过牌", 16170857, 9062144);
            } else {
                GameMain.drawLeftSoftKey("出牌", 16170857, 9062144);
            }
            // hand lists this seat's cards after filtering by game.mask; tileCounts is indexed by
            // card value, not by position in hand.
            byte[] hand = TableScreen.filterCounts(game.mySeat.pixels, game.mask);
            // If the hand has shrunk, the cursor moves to its last entry, or to 0 when the hand is
            // empty.
            if (cursor >= hand.length) cursor = Math.max(0, hand.length - 1);
            if (idleTicks >= 420) {
                // On timeout with actionCount 0, the last card of the filtered hand is marked and
                // sent alone with code 190; otherwise the selection is cleared and an empty play
                // is sent with code 193.
                if (game.actionCount == 0) {
                    byte[] sorted = TableScreen.filterCounts(game.mySeat.pixels, game.mask);
                    byte card = sorted[sorted.length - 1];
                    game.tileCounts[card]++;
                    byte[] cards = new byte[1];
                    cards[0] = card;
                    manager.sendPacketToPanelAt(game.makePlayPacket(cards), 190, this, 0, 0);
                } else {
                    game.clearTileCounts();
                    byte[] cards = new byte[0];
                    manager.sendPacketToPanelAt(game.makePlayPacket(cards), 193, this, 0, 0);
                }
                idleTicks = 0;
            } else {
                // The key hint shows only during the first 40 idle ticks of a turn.
                if (idleTicks < 40) {
                    GameMain.drawOutlinedText(g, "2选牌5出牌46切牌",
                        160, 200, 16777215, 0, 17);
                }
                GameMain.drawRightSoftKey("取消选择", 16170857, 9062144);
                switch (GameView.pressedKey) {
                    case 4:
                        // Code 4 sets every selection count back to 0.
                        for (int i = 0; i < game.tileCounts.length; i++)
                            game.tileCounts[i] = 0;
                        break;
                    case 11:
                    case 21:
                        cursor = GameView.prevIndex(cursor, hand.length, true);
                        break;
                    case 5:
                    case 12:
                    case 23:
                        // Confirming with nothing selected shows message 192 and sends nothing.
                        byte[] cards = TableScreen.expandCounts(game.tileCounts);
                        if (cards.length == 0) {
                            manager.messagePanel.show(192, null, 1, 1);
                        } else {
                            manager.sendPacketToPanelAt(game.makePlayPacket(cards), 190, this, 0, 0);
                        }
                        break;
                    case 13:
                    case 22:
                        cursor = GameView.nextIndex(cursor, hand.length, true);
                        break;
                    // Code 196800 sends an empty play with code 193 whatever is selected.
                    case 196800:
                        byte[] emptyCards = new byte[0];
                        manager.sendPacketToPanelAt(
                            game.makePlayPacket(emptyCards), 193, this, 0, 0);
                        break;
                    case 15:
                    case 20:
                        // Codes 15 and 20 unmark the card under the cursor and codes 9 and 19 mark
                        // it; marking only acts on a count of 0, so it never raises a count above
                        // 1.
                        if (game.tileCounts[hand[cursor]] > 0)
                            game.tileCounts[hand[cursor]]--;
                        break;
                    case 9:
                    case 19:
                        if (game.tileCounts[hand[cursor]] == 0)
                            game.tileCounts[hand[cursor]]++;
                        break;
                    default:
                        // A tapped hand slot switches its card's count between 0 and non-zero.
                        int handIndex = matchFlags(830720, 1048320, 255);
                        if (handIndex >= 0) {
                            if (game.tileCounts[hand[handIndex]] == 0) {
                                game.tileCounts[hand[handIndex]]++;
                            } else {
                                game.tileCounts[hand[handIndex]]--;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 绘制积分板。
     * <p>
     * 显示每个玩家的名称、胜率、掉线率及战绩数字。
     *
     * @param g 图形上下文
     */
    public void drawScoreboard(Renderer g) {
        // Each seat gets a 136px frame placed 146px below the one before, starting at y 40.
        manager.drawScreenPanel(g, 0, 480);
        int offY = 40;
        for (int i = 0; i < game.seats.length; i++) {
            manager.drawDefaultFrame(g, 0, offY, 320, 136);
            g.setColor(16777215);
            g.drawString(game.seats[i].label, 90, offY + 4, 20);
            // hotY and count are printed as hundredths with two decimals: 1234 prints 12.34% and 5
            // prints 0.05%.
            g.drawString("胜率" + game.seats[i].hotY / 100 + "."
                + StringUtil.zeroPad(game.seats[i].hotY % 100, 2) + "%", 90, offY + 30, 20);
            g.drawString("掉线率" + game.seats[i].count / 100
                + "." + StringUtil.zeroPad(game.seats[i].count % 100, 2) + "%", 90, offY + 56, 20);
            manager.drawNumberPair(game.seats[i].delay, game.seats[i].flags,
                90, offY + 82, 2, true);
            offY += 146;
        }
        // The scoreboard closes after 40 frames, or on any frame where pressedKey differs from
        // 268435455.
        frameCounter++;
        if (frameCounter >= 40) finished = true;
        if (GameView.pressedKey != 268435455) finished = true;
    }

    public void drawWaitingPhase(Renderer g) {
        // finished picks the view: false shows results and seat animations, true shows the waiting
        // line, and code 196802 switches from the first to the second.
        boolean savedFinished = finished;
        if (savedFinished) {
            GameMain.drawOutlinedText(g, "等待其他玩家响应", 160, 220, 16777215, 0, 17);
            GameMain.drawRightSoftKey("返回大厅", 16170857, 9062144);
            switch (GameView.pressedKey) {
                case 4:
                    manager.messagePanel.show(
                        484, null, 1, 1);
                    break;
                case 197092:
                    manager.sendPacketToPanelAt(
                        TableScreen.makeRoomPacket(2, false),
                        195, game, 2, 0);
                    break;
            }
        } else {
            // The names are centred as a block and then raised 30px; e.g. 3 names give (480 - 72)
            // / 2 - 30 = 174.
            int nameY = (480 - game.names.length * 24 >> 1) - 20 - 10;
            for (int i = 0; i < game.names.length; i++) {
                GameMain.drawOutlinedText(g, game.names[i], 160, nameY, 16777215, 0, 17);
                nameY += 24;
            }
            for (int i = 0; i < game.seats.length; i++) {
                int id = game.seats[i].sourceId;
                // Seats with sourceId 2 put the figure 40px left of their x; all others put it
                // 62px right.
                int x  = game.seats[i].sourceId == 2
                    ? game.xPositions[id] - 30 - 10
                    : game.xPositions[id] + 52 + 10;
                int y  = game.yPositions[id] + 4;
                // The pose depends on two tests: whether the seat's index equals
                // game.selectedIndex, and whether offsetX or offsetY is negative; e.g. a
                // non-matching seat with offsetY -5 gets pose 2.
                if (game.seats[i].index == game.selectedIndex) {
                    if ((game.seats[i].offsetX < 0) | (game.seats[i].offsetY < 0))
                        drawSeatCard(g, x, y, 0);
                    else
                        drawSeatCard(g, x, y, 1);
                } else if ((game.seats[i].offsetX < 0) | (game.seats[i].offsetY < 0))
                    drawSeatCard(g, x, y, 2);
                else
                    drawSeatCard(g, x, y, 3);
            }
            // The result message is shown once, at frame 20; frameCounter then moves to 21 and
            // stops, so it does not show again.
            if (frameCounter == 20) {
                int win = 0;
                if (game.seats[game.mySeat.index].offsetX > 0) win |= 1;
                if (game.seats[game.mySeat.index].offsetY > 0) win |= 1;
                // Either offset above zero counts as a win, and gold is reported when offsetX is
                // non-zero, otherwise copper; e.g. offsetX -300 and position -15 give
                // 积分减少15|输掉了300金币.
                int jin = Math.abs(game.seats[game.mySeat.index].offsetX);
                int tong = Math.abs(game.seats[game.mySeat.index].offsetY);
                String winStr = win != 0 ? "赚了" : "输掉了";
                String mon = jin > 0 ? jin + "金币" : tong + "铜币";
                int delta = game.seats[game.mySeat.index].position;
                String op = delta >= 0 ? "积分增加" : "积分减少";
                delta = Math.abs(delta);
                manager.messagePanel.show(
                    194, op + delta + "|" + winStr + mon, 1, 1);
                frameCounter++;
            } else if (frameCounter < 20)
                frameCounter++;
            // Codes 197092 and 262338 send the same room packet with code 195.
            switch (GameView.pressedKey) {
                case 4:
                    manager.messagePanel.show(
                        484, null, 1, 1);
                    break;
                case 196802:
                    finished = true;
                    break;
                case 197092:
                    manager.sendPacketToPanelAt(
                        TableScreen.makeRoomPacket(2, false),
                        195, game, 2, 0);
                    break;
                case 262338:
                    manager.sendPacketToPanelAt(
                        TableScreen.makeRoomPacket(2, false),
                        195, game, 2, 0);
                    break;
            }
        }
    }
}
