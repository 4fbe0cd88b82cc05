/*
 * Holds the client's quest tables and runs the command lists that drive NPC dialogue and quest
 * prompts. The read methods replace the text and speaker tables, the scene tables, the script
 * segments and commands, the current map's quest list and up to ten accepted quests from server
 * packets. startSegment begins a segment and runScript executes one command. That command either
 * returns to wait for input or falls through to advanceScript, which steps pc, returns from a
 * call, or ends the run through resetScript. startTalk, showText, updateTalk and drawTextLines
 * page dialogue through shared state: currentText, lineWidths, textPos, textTick and atPageEnd.
 * The draw methods render the quest list, detail, task and objective screens and act on
 * GameView.pressedKey in the same call, sending quest packets through the GameMain screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class QuestLog {

    /**
     * Taken from game.manager in the constructor; every panel, packet send and drawing helper goes
     * through it.
     */
    private GameMain screen;
    private GameState game;
    /**
     * True from startSegment until resetScript; while false, advanceScript only calls game.advance
     * instead of stepping commands.
     */
    private boolean scripting = false;
    /**
     * Grown on demand by ensureVar. A variable never written reads as 0 through isVarIndex.
     * resetScript does not clear it, so values carry over from one script run to the next.
     */
    private byte[] scriptVars;       // dynamic quest variables
    /**
     * Set by command 13 when its condition holds and consumed by command 14, which then skips the
     * next command; together they form a one-command if/else.
     */
    private boolean condFlag = false;
    /**
     * Entry within the current scene, counted against sceneEntryCounts[questIndex] and added to
     * sceneStart to index charTable and textBlock.
     */
    private int subIndex;
    /**
     * Speaker names, indexed by the byte that charTable holds for each dialogue line.
     */
    StringUtil nameText;
    public StringUtil textBlock;
    /**
     * Number of dialogue lines in each scene, read as one block by readQuestFlags.
     */
    private byte[] sceneEntryCounts;
    /**
     * Index of each scene's first line in charTable and textBlock.
     */
    short[] sceneStart;
    private int charCount;
    /**
     * Speaker index for every dialogue line, addressed as sceneStart[scene] + subIndex.
     */
    byte[] charTable;
    private int charTableSize;
    public int questCount;
    QuestData[] questList;
    /**
     * Fixed ten slots, with null marking a free slot. activeCount comes from packets or
     * addActiveQuest and can exceed the number of filled slots.
     */
    public QuestData[] activeQuests;
    public int activeCount;
    private int sceneCount;

    // --- Script data ---
    private int scriptCount;
    /**
     * Length of segStarts, segX and segY; startSegment uses it to spot the last segment.
     */
    int segCount;
    public int segTotal;
    /**
     * segStart..segEnd is the half-open command range of the running segment; segEnd is the next
     * segment's start, or scriptCount for the last one.
     */
    private int segStart;
    private int segEnd;

    // --- Positions ---
    private int questRow = 0;
    /**
     * Index of the command being run; commands 13, 14, 58 and 61 add one to it to skip the
     * following command.
     */
    private int pc;
    /**
     * Per-segment coordinates, already shifted by the tile map origin when read.
     */
    public short[] segX, segY;
    /**
     * First command index of each segment.
     */
    private short[] segStarts;
    /**
     * Parameter count per command; the command's opcode is stored just before its parameters in
     * scriptData.
     */
    private byte[] paramCounts;
    /**
     * Start of each command in scriptData, the running sum of paramCounts + 1.
     */
    private short[] scriptOffsets;
    /**
     * Flat command stream: opcode, then paramCounts[i] parameters, for each command in order.
     */
    private short[] scriptData;

    // --- State ---
    private boolean hasReturn = false;
    /**
     * When hasReturn is set by command 44, this is the last entry of its jump table, and
     * advanceScript resumes just after it.
     */
    private int savedPc = 0;
    /**
     * returnPc, inCall and savedEnd hold one level of call state for command 12; a call made
     * inside a called segment overwrites them.
     */
    private int returnPc = 0;
    private boolean inCall = false;
    private int savedEnd = 0;
    /**
     * Set by command 46 and cleared to -1 by startSegment; updateTalk draws it beside the text
     * when it is 0 or more, looked up as iconId + 9000.
     */
    public int iconId = -1;
    /**
     * Set by selectQuestIndex. curQuestId is matched against questStep through findQuestIndex, and
     * curNpcId is the player's map id at the moment of selection.
     */
    private int curQuestId = 0;
    private int curNpcId = 0;
    private String currentText;
    private int currentChar;
    private int textLen = 0;
    /**
     * Counts drawTextLines calls since the text was set; the animated reveal shows this many
     * characters across the page.
     */
    private int textTick = 0;
    /**
     * Set by drawTextLines once the page's last visible row (row 2 or the text's final line) is
     * fully shown; updateTalk turns the page only then.
     */
    private boolean atPageEnd = false;
    /**
     * When false, updateTalk draws the page at once instead of animating it, so the first key
     * press completes the page and the next one turns it.
     */
    private boolean canAdvance = true;
    /**
     * Scene being talked, used as an index into sceneStart and sceneEntryCounts.
     */
    private int questIndex;
    /**
     * Result of StringUtil.wrapLines: element 0 is the line count and element k + 1 is the
     * character count of line k, as drawTextLines reads it.
     */
    private byte[] lineWidths;
    /**
     * First wrapped line of the visible page; updateTalk moves it by three lines per page.
     */
    private int textPos;
    /**
     * Index of the selected item reward among the item rewards only (types 2 and 7) on the detail
     * screen.
     */
    public short scrollPos = 0;
    /**
     * Selected row on the task and objective screens; the row equal to the target count is the
     * extra return-point row.
     */
    short subCursor;
    private String menuText = "返回查看放弃";
    /**
     * Saved when the abandon request is sent, so the later 327833 case clears that quest even
     * after selectedSlot has been reset.
     */
    private int targetId = 0;
    private int targetSub = 0;
    private String selectedName = "";
    /**
     * selectedRow is the highlighted list row; selectedSlot copies it when the menu opens and
     * indexes activeQuests on the menu and objective screens.
     */
    private int selectedSlot = 0;
    int selectedRow = 0;

    public static PacketBuffer newQuestListRequest() {
        // A packet made of the opcode alone; drawQuestTask also sends it when a type 8 target
        // names this same code.
        return new PacketBuffer(16866);
    }

    /**
     * Draws a centred label (x 160, anchor 17) for a type 8 target code. Unlisted codes draw
     * nothing, but both callers still move y down a row.
     */
    private void drawActionLabel(Renderer graphics, int action, int y) {
        switch (action) {
            case 16656:
                graphics.drawString("给一件装备打孔", 160, y, 17);
                break;
            case 16659:
                graphics.drawString("穿上一件新装备", 160, y, 17);
                break;
            case 16661:
                graphics.drawString("使用背包中的药品", 160, y, 17);
                break;
            case 16667:
                graphics.drawString("分配升级属性点", 160, y, 17);
                break;
            case 16754:
                graphics.drawString("与玩家组队", 160, y, 17);
                break;
            case 16794:
                graphics.drawString("强化一件装备", 160, y, 17);
                break;
            case 16795:
                graphics.drawString("鉴定一件装备", 160, y, 17);
                break;
            case 16798:
                graphics.drawString("分解一件装备", 160, y, 17);
                break;
            case 16799:
                graphics.drawString("合成一件装备", 160, y, 17);
                break;
            case 16819:
                graphics.drawString("在酒馆进行恢复", 160, y, 17);
                break;
            case 16827:
                graphics.drawString("在商店购买物品", 160, y, 17);
                break;
            case 16833:
                graphics.drawString("发送一句聊天", 160, y, 17);
                break;
            case 16843:
                graphics.drawString("查看信件", 160, y, 17);
                break;
            case 16849:
                graphics.drawString("使用任务寻路", 160, y, 17);
                break;
            case 16866:
                graphics.drawString("查看任务列表", 160, y, 17);
                break;
            default:
                break;
        }
    }

    public QuestLog(GameState gameState) {
        game = gameState;
        screen = game.manager;
        // Ten slots, matching the fixed loop bounds in findSlot, readQuestSlots and drawQuestList.
        activeQuests = new QuestData[10];
    }

    /** Draws a title and a box with up to five wrapped lines of the current text; returns the y below it. */
    public int drawInfoBox(String title, Renderer graphics, int y) {
        int lines;
        // Box rows are lineWidths[0] + 1, capped at 5. Example: two wrapped lines give 3 rows and
        // a height of 3 * 24 + 6 = 78; nine lines give 5 rows and 126.
        if (lineWidths[0] + 1 < 5) {
            lines = lineWidths[0] + 1;
        } else {
            lines = 5;
        }
        int boxHeight = lines * 24 + 6;
        graphics.setColor(8469776);
        GameMain.drawOutlinedText(graphics, title, 10, y, 16777215, 4000015, 20);
        int boxY = y + 28;
        screen.drawFilledRect(graphics, 10, boxY, 300, boxHeight, 16502951, 6965302);
        int textY = boxY + 3;
        graphics.setColor(8469776);
        // Draws without animation from textPos, so atPageEnd is updated as a side effect;
        // lineWidths must already belong to currentText.
        drawTextLines(graphics, currentText, 10, textY, 8469776, false, lines);
        // y + 31 + boxHeight, the first free y under the box, where callers start the next
        // section.
        return textY + boxHeight;
    }

    public void markQuestReturned() {
        // curNpcId is passed to findSlot as the questId and curQuestId as the step. The slot is
        // marked 20 only when the player has since left the map recorded at selection.
        if (curNpcId != game.playerPet.mapId) {
            int slot = findSlot(curNpcId, curQuestId);
            if (slot >= 0) {
                activeQuests[slot].mode = 20;
            }
        }
        screen.guildPanel.setPendingScene(41);
    }

    /** Starts a talk: speaker name plus the first line of the scene. */
    public void startTalk(int index) {
        // Restarts paging and the reveal counter, so the first line of the scene animates from its
        // first character.
        subIndex = 0;
        textTick = 0;
        atPageEnd = false;
        GameMain.setTextColor(8469776);
        questIndex = index;
        subIndex = 0;
        // The first line of a scene sits at sceneStart[index]; its charTable byte picks the
        // speaker's name.
        currentChar = charTable[sceneStart[index]];
        // With subIndex just set to 0, the OR yields sceneStart[questIndex] itself, the scene's
        // first text line.
        currentText = nameText.get(currentChar) + "：" + textBlock.get(sceneStart[questIndex] | subIndex);
        // Wrapped at width 220 for the talk panel, which shows three rows per page.
        lineWidths = StringUtil.wrapLines(currentText, 220, 7);
        textPos = 0;
        atPageEnd = false;
        GameMain.setTextColor(8469776);
        screen.guildPanel.setPendingScene(32);
    }

    /**
     * Send a quest action to the server.
     */
    public void sendQuestAction(int actionType, int param) {
        // The game is advanced before the request is sent.
        game.advance();
        PacketBuffer packet = new PacketBuffer(16867);
        // Payload: the action type as a short, then the parameter as a byte, both taken from
        // command 64's parameters.
        packet.writeShort(actionType);
        packet.writeByte(param);
        screen.sendPacketWithArg(packet, 17, 0);
    }

    public void updateTalk(Renderer graphics) {
        switch (GameView.pressedKey) {
            case 4:
            case 5:
            case 12:
            case 23:
                // A page is turned only after drawTextLines reported it fully shown; otherwise the
                // press just disables animation below.
                if (atPageEnd) {
                    canAdvance = true;
                    // Three rows per page, matching the maxLines of 3 passed to drawTextLines
                    // below.
                    textPos += 3;
                    textTick = 0;
                    GameMain.saveColorIndex();
                    // Past the last wrapped line: move to the scene's next entry, or leave the
                    // talk when the scene is out of entries.
                    if (textPos >= lineWidths[0]) {
                        subIndex++;
                        atPageEnd = false;
                        if (subIndex < sceneEntryCounts[questIndex]) {
                            currentChar = charTable[sceneStart[questIndex] + subIndex];
                            currentText = null;
                            lineWidths = null;
                            // Later entries are indexed as sceneStart + subIndex, in both
                            // charTable and textBlock.
                            currentText = nameText.get(currentChar) + "：" + textBlock.get(sceneStart[questIndex] + subIndex);
                            lineWidths = StringUtil.wrapLines(currentText, 220, 7);
                            textPos = 0;
                            atPageEnd = false;
                            break;
                        }
                        // Command 1 returned without advancing while the talk ran, so the script
                        // continues here once the scene's last line is dismissed.
                        advanceScript();
                        atPageEnd = false;
                        return;
                    }
                    break;
                }
                // Pressing mid-reveal makes the next draw show the whole page and set atPageEnd,
                // so a second press is needed to turn it.
                canAdvance = false;
                break;
            default:
                break;
        }
        screen.drawScreenPanel(graphics, 319 - 12, 109);
        if (iconId >= 0) {
            // Icon row sits 429 down, below the 97-high text region that starts at 319.
            int iconY = 319 + 97 + 13;
            graphics.drawSprite(game.mainArchive.getEntry(103), 320, iconY, 40);
            graphics.drawSprite(screen.buffSlotC.getOrLoad(iconId + 9000, screen.fontLarge.getEntry(9)), 320, iconY - 8, 40);
        }
        // The button list is rebuilt on every call; the text area is registered as id 12, one of
        // the keys that turn the page above.
        Scene.current.clearButtons();
        Scene.current.addButton(12, 0, 319, 320, 97);
        drawTextLines(graphics, currentText, 10, 319 + 12, 8469776, canAdvance, 3);
    }

    /** Draws the current page of wrapped text, revealing it character by character when animated. */
    public void drawTextLines(Renderer graphics, String text, int x, int y, int color, boolean animate, int maxLines) {
        // Incremented on every draw, so the reveal speed is one character per call.
        textTick++;
        atPageEnd = false;
        graphics.setColor(color);
        GameMain.restoreColorIndex();
        int start = 0;
        int row = 0;
        int line = 0;
        int shown = 0;
        // Draws rows from textPos until maxLines rows are drawn or the wrapped lines run out.
        while (row < maxLines && line < lineWidths[0]) {
            // Lines above textPos are not drawn, but the loop still walks them so that start
            // reaches the right character offset.
            if (line >= textPos) {
                int len;
                if (animate) {
                    if (textTick - shown < lineWidths[line + 1]) {
                        len = textTick - shown;
                    } else {
                        len = lineWidths[line + 1];
                        // Row 2 is the third row, the page end for the talk panel; the text's
                        // final line also ends the page.
                        if (row == 2 || line == lineWidths[0] - 1) {
                            atPageEnd = true;
                        }
                    }
                } else {
                    len = lineWidths[line + 1];
                    if (row == 2 || line == lineWidths[0] - 1) {
                        atPageEnd = true;
                    }
                }
                if (len < 0) {
                    len = 0;
                }
                // If the offsets ran past the text, an empty string is drawn instead of calling
                // substring out of range.
                GameMain.drawColoredString(graphics, start <= text.length() && start + len <= text.length() ? text.substring(start, len + start) : "", x,
                        row * 24 + y, 20);
                // shown adds up full line widths, not drawn lengths, so each later line waits
                // until the earlier ones are complete.
                shown += lineWidths[line + 1];
                row++;
            }
            line++;
            // After line++, lineWidths[line] is the width of the line just passed, so start
            // becomes the next line's first character.
            start += lineWidths[line];
        }
    }

    /** Read quest status records from server packet. */
    public void readQuestSlots(PacketRecord def, DataInputStream dis) throws IOException {
        for (int i = 0; i < 10; i++) {
            // All ten slots are emptied first, so slots the packet does not fill stay null.
            activeQuests[i] = null;
        }
        // activeCount keeps the packet's count even when it exceeds ten; records past the tenth
        // are read to stay aligned but dropped.
        activeCount = dis.readByte();
        for (int i = 0; i < activeCount; i++) {
            QuestData entry = new QuestData();
            entry.mode = dis.readByte();
            entry.questId = dis.readShort();
            entry.questStep = dis.readByte();
            // The title comes from the record reader rather than dis, so both must read the same
            // packet in step.
            entry.title = def.readString();
            if (i < 10) {
                activeQuests[i] = entry;
            }
        }
        // A list of status and quest-step pairs for the map's quests follows the active records.
        byte count = dis.readByte();
        for (int i = 0; i < count; i++) {
            byte status = dis.readByte();
            int slotIdx = dis.readUnsignedByte();
            // Bounds the pair's position, not the looked-up index; findQuestIndex returns -1 for
            // unknown steps, and such pairs are skipped.
            if (i < questList.length) {
                int qi = findQuestIndex(slotIdx);
                if (qi >= 0) {
                    questList[qi].mode = status;
                }
            }
        }
    }

    /** Read NPC script data from server packet. */
    public void readScripts(DataInputStream dis) {
        // Any exception ends the read silently and leaves the arrays allocated so far, possibly
        // partly filled.
        try {
            scriptCount = dis.readShort();
            String scriptInfo = "numScript " + scriptCount;

            segCount = dis.readShort();
            segTotal = dis.readShort();
            String segmentInfo = "numSeg " + segCount;

            // Old tables are released before the new sizes are allocated.
            segStarts = null;
            segX = null;
            segY = null;
            paramCounts = null;
            scriptOffsets = null;
            scriptData = null;

            segStarts = new short[segCount];
            segX = new short[segCount];
            segY = new short[segCount];
            paramCounts = new byte[scriptCount];
            scriptOffsets = new short[scriptCount];

            for (int i = 0; i < segCount; i++) {
                segStarts[i] = dis.readShort();
                segX[i] = dis.readShort();
                segY[i] = dis.readShort();
                // Stored relative to the tile map origin, the same shift command 3 applies to
                // player positions.
                segX[i] -= game.tileMap.originPixelX;
                segY[i] -= game.tileMap.originPixelY;
            }

            // Offsets are a running sum of paramCounts + 1. Example: counts 2, 0, 3 give offsets
            // 0, 3, 4 and a data length of 8 shorts.
            short offset = 0;
            for (int i = 0; i < scriptCount; i++) {
                paramCounts[i] = dis.readByte();
                scriptOffsets[i] = offset;
                offset += paramCounts[i] + 1;
            }

            String dataInfo = "script data len" + (int) offset;
            // The command stream length is the final offset, which makes every scriptOffsets entry
            // point inside it.
            scriptData = new short[offset];
            for (int i = 0; i < offset; i++) {
                scriptData[i] = dis.readShort();
            }
        } catch (Exception ex) {
        }
    }

    public void readQuests(DataInputStream dis, PacketRecord defReader) throws IOException {
        for (int i = 0; i < questCount; i++) {
            // Releases the old entries using the old questCount before the count is replaced.
            questList[i].release();
        }
        questCount = dis.readShort();
        questList = new QuestData[questCount];
        for (int i = 0; i < questCount; i++) {
            questList[i] = new QuestData();
            // Each entry is parsed with readLegacy and then reset before use.
            questList[i].readLegacy(dis, defReader);
            questList[i].reset();
        }
    }

    /** Display quest/NPC text with optional script continuation. */
    public void showText(String text, boolean scripted) {
        // Replaces the talk text and restarts paging from the first line.
        currentText = text;
        textTick = 0;
        textLen = currentText.length();
        textLen = currentText.length() + 6;
        lineWidths = null;
        textPos = 0;
        // Wrapped at width 300 for the full-width boxes that drawInfoBox draws.
        lineWidths = StringUtil.wrapLines(currentText, 300, 14);
        // The scene chosen depends on whether the text was opened from the quest menu (true) or
        // from selectQuestIndex (false).
        if (scripted) {
            screen.guildPanel.setPendingScene(30);
        } else {
            screen.guildPanel.setPendingScene(33);
        }
    }

    public boolean applyQuestItem(int questId, int index, boolean isProjectile) {
        // questId is matched against questStep through findQuestIndex. The method returns false
        // when the quest is not in the map's list.
        int questIndex = findQuestIndex(questId);

        if (questIndex < 0) {
            return false;
        }

        short itemType;
        short segX;
        short segY;

        // A valid target row sends the player to that target; any other index, including the
        // return-point row, uses the quest's kind and start point.
        if (index < questList[questIndex].count && questList[questIndex].count != 0) {
            itemType = questList[questIndex].types[index];
            // These locals shadow the segX and segY fields; they carry the target's two
            // coordinates to travelRequest.
            segX = questList[questIndex].secondary[index];
            segY = questList[questIndex].durations[index];
        } else {
            itemType = questList[questIndex].kind;
            segX = questList[questIndex].startX;
            segY = questList[questIndex].startY;
        }

        // A type of zero or below has nothing to travel to, so callers fall back to advancing or
        // closing.
        if (itemType <= 0) {
            return false;
        }

        // A non-projectile request is sent with 290 and waits for a reply; a projectile request is
        // only queued.
        if (!isProjectile) {
            screen.sendPacketWithArg(game.travelRequest(itemType, segX, segY, isProjectile), 290, -1);
        } else {
            screen.queuePacket(game.travelRequest(itemType, segX, segY, isProjectile), true);
        }
        return true;
    }

    public void advanceScript() {
        // Outside a script, advancing just moves the game on.
        if (!scripting) {
            game.advance();
            return;
        }

        // After a command 44 table entry has run, execution resumes from the table's end instead
        // of the next entry; inside a call, this is skipped.
        if (!inCall && hasReturn) {
            pc = savedPc;
        }

        pc++;

        // Running past the segment's end either returns to the caller, with the caller's segEnd
        // restored, or finishes the script.
        if (pc >= segEnd) {
            if (inCall) {
                inCall = false;
                segEnd = savedEnd;
                pc = returnPc;
                runScript(pc);
            } else {
                resetScript();
            }
        } else {
            runScript(pc);
        }
    }

    public void selectQuestIndex(int index) {
        // curQuestId holds the step number that findQuestIndex matches, and the player's map is
        // recorded for markQuestReturned.
        curQuestId = index;
        int questPos = findQuestIndex(index);
        curNpcId = game.playerPet.mapId;
        if (questPos >= 0) {
            int questIdx = findQuestIndex(curQuestId);
            // Shows the quest's subtitle without the script flag.
            showText(questList[questIdx].subtitle, false);
        }
    }

    public void clearQuestStatus(int questId, int slot) {
        // Clears every entry matching both fields, not just the first.
        for (int i = 0; i < questList.length; i++) {
            if (questList[i].questId == questId && questList[i].questStep == slot) {
                questList[i].mode = 0;
            }
        }
    }

    public void drawQuestDetail(Renderer graphics) {
        // Reads curQuestId through findQuestIndex, so selectQuestIndex must have run first; the
        // reward list is drawn and keys are handled in the same call.
        screen.drawScreenPanel(graphics, 0, 480);

        GameMain.drawOutlinedText(graphics, "任务信息", 160, 16, 16767668, 2958362, 17);

        // Stored so that readQuestStates later updates this same quest.
        questRow = findQuestIndex(curQuestId);
        graphics.setColor(8469776);
        // The title box starts at y 50 and returns the y where the reward section begins.
        int yPos = drawInfoBox(questList[questRow].title, graphics, 16 + 24 + 10);

        graphics.setColor(8469776);
        graphics.drawString("任务奖励", 10, yPos, 20);
        // j counts only item rewards (types 2 and 7), so scrollPos moves among items and skips
        // text-only rewards.
        short j = 0;
        yPos += 24;
        byte selectedType = -1;
        for (int i = 0; i < questList[questRow].pointCount; i++) {
            int x = questList[questRow].pointX[i];
            // The amount is drawn as an absolute value, so negative stored amounts appear
            // positive.
            int y = Math.abs(questList[questRow].pointY[i]);
            byte rewardType = questList[questRow].pointTypes[i];
            // Keeps the type of the last entry seen while j equalled scrollPos. An item entry then
            // increments j, so when an item sits at scrollPos, later entries stop overwriting it.
            selectedType = (j == scrollPos) ? rewardType : selectedType;
            switch (rewardType) {
                case 0:
                    break;
                case 1:
                case 10:
                    int panX;
                    // Type 10 draws a label and moves the numbers 82 pixels right; type 1 draws
                    // the number alone at the margin.
                    if (rewardType == 10) {
                        graphics.setColor(8469776);
                        graphics.drawString("公会资金", 10, yPos, 20);
                        panX = 10 + 82;
                    } else {
                        panX = 10;
                    }
                    screen.drawNumberPair(0, y, panX, yPos + 5, 2, true);
                    yPos += 24;
                    break;
                case 2:
                case 7:
                    if (j == scrollPos) {
                        screen.drawFlashBox(graphics, 9, yPos - 1, 16, 16, 16777215);
                    }
                    // The shared EMPTY piece is re-typed for each icon; only the selected item
                    // gets its own Piece for the view screen.
                    Piece.EMPTY.setType(x, y);
                    screen.drawItemIcon(graphics, 10, yPos, Piece.EMPTY);
                    if (j == scrollPos) {
                        screen.friendPanel.selected = new Piece(x, y);
                    }
                    yPos += 24;
                    j++;
                    break;
                case 3:
                    graphics.setColor(8469776);
                    graphics.drawString("经验" + y, 10, yPos, 20);
                    yPos += 24;
                    break;
                case 4:
                    graphics.setColor(8469776);
                    graphics.drawString(GameMain.petNames[x] + "熟练度+" + y, 10, yPos, 20);
                    yPos += 24;
                    break;
                case 8:
                    graphics.setColor(8469776);
                    graphics.drawString("公会贡献" + y + "点", 10, yPos, 20);
                    yPos += 24;
                    break;
                case 9:
                    graphics.setColor(8469776);
                    graphics.drawString("公会建设度" + y + "点", 10, yPos, 20);
                    yPos += 24;
                    break;
                case 12:
                    // high byte: reputation level, low byte: contribution kind
                    int rankVal = x >> 8;
                    // Example: x = 0x0301 gives level 3 and kind 1. That entry draws the second
                    // token and a limit of level 4.
                    int rankType = x & 0xFF;
                    // Only kinds 0 and 1, with a nonzero amount, are drawn; any other value draws
                    // nothing and takes no row.
                    if (rankType >= 0 && rankType < 2 && y != 0) {
                        String rankName = "公会战|阵营战|";
                        rankName = StringUtil.token(rankName, '|', rankType);
                        graphics.drawString(rankName + "贡献度+" + y, 10, yPos - 0, 20);
                        yPos += 24;
                        rankVal += 1;
                        graphics.drawString("声望等级小于" + rankVal + "级有效", 10, yPos - 0, 20);
                    }
                    break;
                case 13:
                    graphics.setColor(8469776);
                    if (x == 2) {
                        graphics.drawString("战争资源+" + y, 10, yPos, 20);
                    } else {
                        graphics.drawString("战争能源+" + y, 10, yPos, 20);
                    }
                    yPos += 24;
                    break;
                default:
                    break;
            }
        }

        GameMain.drawCenterSoftKey("接受", 16751929, 0);
        // The view key is offered only when the selected entry is an item.
        if (selectedType == 2 || selectedType == 7) {
            GameMain.drawLeftSoftKey("查看", 16751929, 0);
        }
        GameMain.drawRightSoftKey("返回", 16751929, 0);

        switch (GameView.pressedKey) {
            case 4:
                // Leaving the detail screen also ends the running script.
                game.advance();
                resetScript();
                break;

            case 5: {
                int questId = curQuestId;
                // Accept request: the quest step as one byte. The quest is added to the list only
                // by the reply case below.
                PacketBuffer packet = new PacketBuffer(16864);
                packet.writeByte(questId);
                screen.sendPacketWithArg(packet, 325, 0);
                break;
            }

            case 9:
            case 19:
                // prevIndex and nextIndex wrap within the j item rewards counted during this
                // frame's draw.
                scrollPos = (short) GameView.prevIndex(scrollPos, j, true);
                break;

            case 12:
            case 23:
                // Only item rewards open the view scene; other selections ignore the key.
                if (selectedType != 2 && selectedType != 7) {
                    break;
                }
                screen.friendPanel.setPendingScene(83);
                break;

            case 15:
            case 20:
                scrollPos = (short) GameView.nextIndex(scrollPos, j, true);
                break;

            case 328005:
                // A refused accept shows dialog 20, as the map's answer to this reply does.
                if (screen.pendingCommand != 0) {
                    // With no pending command, the quest detail is copied into a free active slot
                    // and the accepted scene is shown.
                    screen.messagePanel.show(20, null, 1, 0);
                    break;
                }
                addActiveQuest(questRow);
                screen.guildPanel.setPendingScene(39);
                break;

            default:
                break;
        }
    }

    /** Read a finished-quest notice and mark the quest as done. */
    public void readQuestDone(PacketRecord def, DataInputStream dis) throws IOException {
        // Reads step and a string only to keep the stream aligned; the text built below is not
        // used.
        int questId = dis.readUnsignedShort();
        int questL = dis.readUnsignedByte();
        def.readString();
        String text = "" + questId;
        text = "" + questL;
        // Mark matching quest as done (status = 2)
        for (int i = 0; i < questList.length; i++) {
            // List entries are marked done only when questId equals the player's current map as
            // well as the given id, and the step matches.
            if (questList[i].questId == game.playerPet.mapId && questList[i].questId == questId && questList[i].questStep == questL) {
                questList[i].mode = 2;
            }
        }
        // The accepted copy is also marked done, found by id and step.
        int x = findSlot(questId, questL);
        if (x >= 0) {
            activeQuests[x].mode = 2;
        }
    }

    /** Read quest text string table from server packet. */
    public void readTextTable(DataInputStream dis) throws IOException {
        // The old table is closed before a new one is read from the same stream position.
        if (textBlock != null) {
            textBlock.close();
        }
        textBlock = new StringUtil(dis);
    }

    public int findSlot(int questId, int slot) {
        // Returns the first occupied slot matching both id and step, or -1.
        for (int i = 0; i < 10; i++) {
            if (activeQuests[i] != null) {
                if (activeQuests[i].questId == questId && activeQuests[i].questStep == slot) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Reset script execution state. */
    public void resetScript() {
        // Clears all flow-control state. scriptVars are kept.
        condFlag = false;
        hasReturn = false;
        savedPc = 0;
        returnPc = 0;
        inCall = false;
        savedEnd = 0;
        segEnd = 0;
        segStart = 0;
        pc = 0;
        // Ending a script also advances the game, so callers of resetScript need not do it
        // themselves.
        game.advance();
        scripting = false;
    }

    public void addActiveQuest(int slotIndex) {
        // Copies the identity, position and text fields into the first free slot; target and
        // reward arrays are not copied. With all ten slots full, nothing is added and activeCount
        // is unchanged.
        for (int i = 0; i < 10; i++) {
            if (activeQuests[i] == null) {
                activeQuests[i] = new QuestData();
                activeQuests[i].mode = questList[slotIndex].mode;
                activeQuests[i].langIndex = questList[slotIndex].langIndex;
                activeQuests[i].questId = questList[slotIndex].questId;
                activeQuests[i].questStep = questList[slotIndex].questStep;
                activeQuests[i].kind = questList[slotIndex].kind;
                activeQuests[i].startX = questList[slotIndex].startX;
                activeQuests[i].startY = questList[slotIndex].startY;
                activeQuests[i].title = questList[slotIndex].title;
                activeQuests[i].subtitle = questList[slotIndex].subtitle;
                String info = "cur quest" + activeQuests[i].title;
                info = "cur QuestStatus" + (int) activeQuests[i].mode;
                // Kept in step with the slot just filled.
                activeCount++;
                return;
            }
        }
    }

    public void drawQuestTask(Renderer graphics) {
        // Draws the accept prompt for the quest chosen by selectQuestIndex and handles its keys in
        // the same call.
        int qi = findQuestIndex(curQuestId);
        int intHeight = 116;
        if (questList[qi].kind != 0) {
            // One row per target plus the return-point row. Example: 2 targets give 116 + 72 =
            // 188, so the panel starts at y 292.
            intHeight = 116 + (questList[qi].count + 1) * 24;
        }
        int y = 480 - intHeight;
        screen.drawScreenPanel(graphics, y, intHeight);

        graphics.setColor(8469776);
        y += 22;
        if (questList[qi].kind != 0) {
            graphics.drawString("接受任务" + questList[qi].title, 160, y, 17);
            y += 24;
            for (int i = 0; i < questList[qi].count; i++) {
                short id1 = questList[qi].frameA[i];
                short count = questList[qi].cooldowns[i];
                // The highlight uses the row index, the same space as the touch ids 34832 + i.
                if (i == subCursor) {
                    graphics.setColor(4090388);
                    graphics.fillRect(10, y, 300, 24);
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(8469776);
                }

                // touch ids 34832 + row select the list rows
                Scene.current.addButton(34832 + i, 0, y, 320, 24);

                // Types 1, 2, 4 and 6 show the name and the two counts. Type 8 shows the action
                // label for frameA; unlisted types draw nothing, but the row is still registered.
                switch (questList[qi].types[i]) {
                    case 1:
                    case 6:
                        graphics.drawString(questList[qi].names[i] + "X" + count + "/" + id1, 160, y, 17);
                        y += 24;
                        break;
                    case 2:
                        graphics.drawString(questList[qi].names[i] + "X" + count + "/" + id1, 160, y, 17);
                        y += 24;
                        break;
                    case 4:
                        graphics.drawString(questList[qi].names[i] + "X" + count + "/" + id1, 160, y, 17);
                        y += 24;
                        break;
                    case 8:
                        drawActionLabel(graphics, id1, y);
                        y += 24;
                        break;
                    case 9:
                        graphics.drawString("捕捉一只宠物", 160, y, 17);
                        y += 24;
                        break;
                    case 10:
                        graphics.drawString("完成帐户充值", 160, y, 17);
                        y += 24;
                        break;
                    default:
                        break;
                }
            }
            // The return-point row is highlighted when selected, or whenever the quest has no
            // targets.
            if (questList[qi].count != subCursor && questList[qi].count != 0) {
                graphics.setColor(8469776);
            } else {
                graphics.setColor(4090388);
                graphics.fillRect(10, y, 300, 24);
                graphics.setColor(16777215);
            }
            Scene.current.addButton(questList[qi].count + 34832, 0, y, 320, 24);
            graphics.drawString("交还任务点" + game.formatTile(questList[qi].startX, questList[qi].startY), 160, y, 17);
            // The centre key is hidden for types 8, 9 and 10; the return-point row always shows
            // it.
            if (subCursor < questList[qi].count) {
                switch (questList[qi].types[subCursor]) {
                    case 8:
                    case 9:
                    case 10:
                        break;
                    default:
                        GameMain.drawCenterSoftKey("寻路", 16751929, 0);
                        break;
                }
            } else {
                GameMain.drawCenterSoftKey("寻路", 16751929, 0);
            }
            GameMain.drawRightSoftKey("返回", 16751929, 0);
        } else {
            y += 24;
            graphics.drawString("接受任务" + questList[qi].title, 160, y, 17);
            graphics.drawSprite(screen.fontLarge.getEntry(7), 4, 476, 36);
            GameMain.addBottomSoftKeyZones(440, true);
        }

        int clickID = GameView.pressedKey;
        // Ids up to 34832 + count are accepted, which includes the return-point row.
        if (clickID < questList[qi].count + 34832 + 1 && clickID >= 34832) {
            int row = clickID - 34832;
            if (row == subCursor) {
                // Touching the highlighted row again acts like key 5, confirming the row.
                GameView.pressedKey = 5;
            } else {
                subCursor = (short) row;
            }
        }

        switch (GameView.pressedKey) {
            case 4:
                // Inside a script, leaving continues the script rather than just advancing the
                // game.
                if (scripting) {
                    advanceScript();
                    break;
                }
                game.advance();
                currentText = null;
                break;
            case 5:
            case 12:
            case 23:
                // A type 8 target opens the screen for the action named by frameA. The travel
                // attempt below still runs and falls back when the target has no place.
                if (subCursor < questList[qi].types.length && questList[qi].types[subCursor] == 8) {
                    switch (questList[qi].frameA[subCursor]) {
                        case 16659:
                            screen.guildPanel.setPendingScene(23);
                            break;
                        case 16661:
                            screen.guildPanel.setPendingScene(70);
                            break;
                        case 16667:
                            screen.sendPacketToPanelAt(GameSync.buildStatusRequest(127), 21, screen.guildPanel, 22, -1);
                            break;
                        case 16754:
                            screen.guildPanel.clearButtons();
                            // With 32 or more nearby players, the list is requested from the
                            // server before scene 31 opens; otherwise the scene opens at once.
                            if (screen.guildPanel.nearbyPlayerCount >= 32) {
                                screen.sendPacketToPanelAt(GameState.itemListRequest(), 8, screen.guildPanel, 31, -1);
                                break;
                            }
                            screen.guildPanel.setPendingScene(31);
                            break;
                        case 16833:
                            screen.shopPanel.setPendingScene(59);
                            break;
                        case 16843:
                            screen.sendPacketToPanelAt(GameSync.buildMailPageRequest(0), 96, screen.guildPanel, 28, -1);
                            break;
                        case 16866:
                            screen.sendPacketToPanelAt(newQuestListRequest(), 19, screen.guildPanel, 21, -1);
                            break;
                        default:
                            break;
                    }
                }
                // Travel is tried for the selected row; when there is nothing to travel to, the
                // task view closes or the script continues.
                if (!applyQuestItem(curQuestId, subCursor, false)) {
                    if (scripting) {
                        advanceScript();
                        break;
                    }
                    game.advance();
                    currentText = null;
                }
                break;
            case 9:
            case 19:
                // Row count is targets plus one, so the cursor can reach the return-point row.
                subCursor = (short) GameView.prevIndex(subCursor, questList[qi].count + 1, false);
                break;
            case 15:
            case 20:
                subCursor = (short) GameView.nextIndex(subCursor, questList[qi].count + 1, false);
                break;
            case 196899:
                // Packs cursor, quest id and step into one int. Example: id 3, step 2, cursor 1
                // give (1 << 24) + (3 << 8) + 2 = 16777986.
                game.requestTransfer(11, (questList[qi].questId << 8) + questList[qi].questStep + (subCursor << 24));
                break;
            case 262435:
                game.advance();
                break;
            case 327970:
                // Case 0 advances, case 96 opens dialog 291, and anything else dismisses the
                // message panel.
                switch (screen.pendingCommand) {
                    case 0:
                        game.advance();
                        return;
                    case 96:
                        screen.messagePanel.show(291, null, 1, 1);
                        return;
                    default:
                        screen.messagePanel.dismiss();
                        return;
                }
            default:
                break;
        }
    }

    /** Read the currently accepted active quest list. */
    public void readActiveQuests(PacketRecord questDefinitions, DataInputStream in) throws IOException {
        // The count is read before the old slots are released; at most ten records are then read
        // in order, while activeCount keeps the full count.
        activeCount = in.readByte();
        for (int i = 0; i < 10; i++) {
            if (activeQuests[i] != null) {
                activeQuests[i].release();
                activeQuests[i] = null;
            }
        }

        int count = 0;
        for (int slotIndex = 0; count < activeCount && slotIndex < 10; slotIndex++) {
            activeQuests[slotIndex] = new QuestData();
            // Parsed with readVersioned, unlike the map list, which uses readLegacy.
            activeQuests[slotIndex].readVersioned(questDefinitions, in);
            count++;
        }
    }

    public void readNameTable(DataInputStream dis) throws IOException {
        // The previous name table is closed before the new one replaces it.
        if (nameText != null) {
            nameText.close();
        }
        nameText = new StringUtil(dis);
        String info = "name line:" + nameText.lineCount;
    }

    public void startSegment(int index) {
        // An out-of-range segment ends the script instead of running it.
        if (segStarts == null || index < 0 || index >= segStarts.length) {
            resetScript();
            return;
        }
        // A new segment starts without an icon until command 46 sets one.
        iconId = -1;
        scripting = true;
        segStart = segStarts[index];
        pc = segStart;
        // The last segment runs to the end of all commands.
        if (index == segCount - 1) {
            segEnd = scriptCount;
        } else {
            segEnd = segStarts[index + 1];
        }
        runScript(pc);
    }

    /** Draw quest list and handle selection. */
    public void updateQuestList(Renderer graphics) {
        // Drawing registers the row buttons before the touch check below reads pressedKey.
        drawQuestList(graphics);

        int clickID = GameView.pressedKey;
        // Only ids below activeCount are taken as rows, matching the slots filled from zero.
        if (clickID < activeCount + 34832 && clickID >= 34832) {
            int row = clickID - 34832;
            if (row == selectedRow) {
                GameView.pressedKey = 5;
            } else {
                selectedRow = row;
            }
        }

        switch (GameView.pressedKey) {
            case 4:
                screen.guildPanel.requestHide();
                // When opened from the main menu, closing the list returns to scene 77 and clears
                // the flag.
                if (screen.guildPanel.fromMainMenu) {
                    screen.guildPanel.fromMainMenu = false;
                    screen.guildPanel.setPendingScene(77);
                }
                break;

            case 5:
            case 12:
            case 23:
                if (activeCount > 0) {
                    // Copied so the menu and objective screens keep their slot even if the row
                    // changes later.
                    selectedSlot = selectedRow;
                    screen.friendPanel.setPendingScene(20);
                }
                break;

            case 9:
            case 19:
                selectedRow = GameView.prevIndex(selectedRow, activeCount, true);
                break;

            case 15:
            case 20:
                selectedRow = GameView.nextIndex(selectedRow, activeCount, true);
                break;

            default:
                break;
        }
    }

    public void readCharStates(PacketRecord questDefinitions, DataInputStream in) throws IOException {
        // The reads here must follow the packet's field order exactly, since each call consumes
        // part of the stream.
        int count = Math.abs(in.readByte());
        screen.guildPanel.footerBox.resize(count);
        screen.guildPanel.footerBox.read(questDefinitions, in);
        screen.worldPanel.scoreA = in.readInt();
        screen.worldPanel.pageLimit = in.readInt();
        int stats = screen.worldPanel.readBags(questDefinitions, in);
        // Bit flag 4 of the returned stats sets active2.
        screen.guildPanel.active2 = GameView.hasFlags(stats, 4);

        // Status and quest-step pairs for the map's quests, the same layout as
        // readQuestStatusBlock.
        byte len = in.readByte();
        for (int i = 0; i < len; i++) {
            byte status = in.readByte();
            int index = findQuestIndex(in.readUnsignedByte());
            if (index < questList.length && index >= 0) {
                questList[index].mode = status;
            }
        }

        // The packet ends with one quest's id and step; the first matching active quest is marked
        // 20, as markQuestReturned also does.
        short questId = in.readShort();
        byte slot = in.readByte();

        for (int i = 0; i < activeQuests.length; ++i) {
            if (activeQuests[i] != null && activeQuests[i].questId == questId
                    && activeQuests[i].questStep == slot) {
                activeQuests[i].mode = 20;
                break;
            }
        }
    }

    /** Read the scene and speaker tables. */
    public void readQuestFlags(DataInputStream dis) throws IOException {
        // sceneCount is stored but not used for sizing; charCount sizes the scene arrays and
        // charTableSize the speaker table.
        sceneCount = dis.readByte();
        String sceneInfo = "numChar" + sceneCount;
        charCount = dis.readShort();
        String charInfo = "numScene " + charCount;
        charTableSize = dis.readShort();
        charTable = null;
        sceneStart = null;
        sceneEntryCounts = null;

        charTable = new byte[charTableSize];
        sceneStart = new short[charCount];
        sceneEntryCounts = new byte[charCount];

        for (int i = 0; i < charCount; i++) {
            sceneStart[i] = dis.readShort();
        }
        // One byte per scene, read in a single call.
        dis.readFully(sceneEntryCounts);
        for (int i = 0; i < charTableSize; i++) {
            charTable[i] = dis.readByte();
        }
    }

    public void jumpToLabel(int labelId) {
        // Scans only the running segment for opcode 22 whose first parameter equals labelId.
        // Commands whose data falls outside the stream are skipped.
        for (int i = segStart; i < segEnd; i++) {
            if (!hasCommand(i) || scriptOffsets[i] + 1 >= scriptData.length) {
                continue;
            }
            short opcode = scriptData[scriptOffsets[i]];
            short labelIndex = scriptData[scriptOffsets[i] + 1];
            // command 22 marks a label
            if (opcode == 22 && labelIndex == labelId) {
                // Every match runs from that label; the scan continues afterwards with the
                // remaining commands.
                pc = i;
                runScript(pc);
            }
        }
    }

    /** Quest menu bar selection. */
    public void drawQuestMenu(Renderer graphics) {
        switch (screen.friendPanel.drawMenu(graphics, menuText, 2, 3, 160, 240)) {
            case -2:
            case 0:
                screen.friendPanel.requestHide();
                break;
            case 1:
                // Opens the accepted quest's subtitle in scripted mode; scene 30 is set again
                // right after.
                showText(activeQuests[selectedSlot].subtitle, true);
                screen.guildPanel.setPendingScene(30);
                break;
            case 2:
                selectedName = activeQuests[selectedSlot].title;
                // The title is kept in selectedName for the follow-up dialog 154.
                screen.messagePanel.show(152, selectedName, 1, 1);
                break;
            default:
                break;
        }

        switch (GameView.pressedKey) {
            case 196760: {
                targetId = activeQuests[selectedSlot].questId;
                targetSub = activeQuests[selectedSlot].questStep;
                // Abandon request: quest id as a short, then step as a byte.
                PacketBuffer packet = new PacketBuffer(16870);
                packet.writeShort(activeQuests[selectedSlot].questId);
                packet.writeByte(activeQuests[selectedSlot].questStep);
                screen.sendPacketWithArg(packet, 153, 155);
                break;
            }
            case 196762:
            case 196763:
                // Both cases reset the list position to the first row and hide the menu.
                selectedSlot = 0;
                selectedRow = 0;
                screen.friendPanel.requestHide();
                break;
            case 327833:
                screen.messagePanel.show(154, selectedName, 1, 0);
                // Marks the remembered quest as not taken in the map list.
                clearQuestStatus(targetId, targetSub);
                break;
            default:
                break;
        }
    }

    /** Read quest status block from server packet. */
    public void readQuestStates(DataInputStream dis) throws IOException {
        // Applies to the quest last shown by drawQuestDetail, through questRow. A done quest (2)
        // is not set back to 1, and langIndex 5 or 4 overrides the result.
        if (questRow >= 0) {
            if (questList[questRow].mode != 2) {
                questList[questRow].mode = 1;
            }
            if (questList[questRow].langIndex == 5) {
                questList[questRow].mode = 2;
            }
            if (questList[questRow].langIndex == 4) {
                questList[questRow].mode = 16;
            }
        }
        // The rest of the packet goes to the worldPanel's second bag.
        screen.worldPanel.bagB.readSlotsSized(dis);
    }

    private boolean hasCommand(int index) {
        // False for any missing table or out-of-range index, which runScript and jumpToLabel treat
        // as no command.
        if (scriptOffsets == null || paramCounts == null || scriptData == null
                || index < 0 || index >= scriptOffsets.length || index >= paramCounts.length) {
            return false;
        }
        int start = scriptOffsets[index];
        // The opcode and every parameter must lie inside scriptData. Example: offset 6 with 2
        // parameters needs at least 9 entries.
        return start >= 0 && start + Math.max(paramCounts[index], 0) < scriptData.length;
    }

    private boolean isVarIndex(int var) {
        // Rejects negative indexes and any index not yet grown into the array.
        return scriptVars != null && var >= 0 && var < scriptVars.length;
    }

    private void ensureVar(int var) {
        // Grows to exactly var + 1 entries and keeps the old values; negative indexes leave the
        // array unchanged.
        if (var >= 0 && (scriptVars == null || var >= scriptVars.length)) {
            byte[] grown = new byte[var + 1];
            if (scriptVars != null) {
                System.arraycopy(scriptVars, 0, grown, 0, scriptVars.length);
            }
            scriptVars = grown;
        }
    }

    public void runScript(int index) {
        String info = "run script " + index;
        // A missing command ends the script, as running off the end does.
        if (!hasCommand(index)) {
            resetScript();
            return;
        }
        short commandId = scriptData[scriptOffsets[index]];
        String info2 = "command " + commandId;
        byte paramCount = paramCounts[index];
        String info3 = "numPara " + paramCount;

        short[] params = null;
        // Parameters are copied out, so commands read params[0] and onward. params stays null for
        // commands without parameters.
        if (paramCount > 0) {
            params = new short[paramCount];
            System.arraycopy(scriptData, scriptOffsets[index] + 1, params, 0, paramCount);
        }

        // These commands take no action here and return without advancing. The script waits until
        // something else calls advanceScript, as updateTalk and drawQuestTask do.
        switch (commandId) {
            case 0:
            case 4:
            case 6:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 25:
            case 27:
            case 29:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 47:
            case 49:
            case 50:
            case 51:
            case 52:
            case 54:
            case 55:
            case 57:
            case 62:
                return;

            case 1: {
                String talkInfo = "talk" + params[0];
                // Starts the talk and waits; updateTalk advances once the scene's last line is
                // dismissed.
                startTalk(params[0]);
                return;
            }

            case 2: {
                String fightInfo = "fight" + params[0];
                return;
            }

            case 3:
                // Moves the player, then places the pet at the given pixel position, shifted by
                // the tile map origin.
                game.requestTransfer(0, params[0]);
                game.playerPet.posX = (short) (params[1] - game.tileMap.originPixelX);
                game.playerPet.posY = (short) (params[2] - game.tileMap.originPixelY);
                return;

            case 7:
                // Coordinates are scaled by 16. Example: 5, 3 become 80, 48.
                game.tileMap.centerView(params[0] << 4, params[1] << 4);
                return;

            case 8:
                // The view is set 10 and 15 units before the given point, and the script then
                // continues.
                game.tileMap.setView(params[0] - 10, params[1] - 15);
                break;

            case 12:
                // With two parameters, this is a jump: the current run ends and the target segment
                // starts with no return.
                if (paramCount == 2) {
                    resetScript();
                    startSegment(params[0]);
                    inCall = false;
                    return;
                }

                // Otherwise this is a call. It saves the caller's end and the command to resume
                // at; inside a command 44 table entry, that command follows the table.
                inCall = true;
                savedEnd = segEnd;
                if (hasReturn) {
                    returnPc = savedPc + 1;
                } else {
                    returnPc = pc + 1;
                }
                startSegment(params[0]);
                return;

            case 13: {
                short var = params[0];
                // Unset variables compare as 0. Mode 0 tests greater, 1 equal, 2 less; any other
                // mode counts as true.
                byte value = isVarIndex(var) ? scriptVars[var] : 0;
                short condValue = params[2];
                boolean condResult;
                switch (params[1]) {
                    case 0:
                        condResult = value > condValue;
                        break;

                    case 1:
                        condResult = value == condValue;
                        break;

                    case 2:
                        condResult = value < condValue;
                        break;

                    default:
                        condResult = true;
                        break;
                }

                if (condResult) {
                    condFlag = true;
                } else {
                    // A false test skips one command. Example: at pc 5, pc becomes 6 here and
                    // advanceScript moves on to 7.
                    pc++;
                }
                advanceScript();
                return;
            }

            case 14:
                // After a true command 13, this skips the else command that follows; after a false
                // one, it just continues.
                if (condFlag) {
                    condFlag = false;
                    pc++;
                }
                advanceScript();
                return;

            case 22:
                // Labels are markers for jumpToLabel and run as no-ops.
                advanceScript();
                return;

            case 24:
                ensureVar(params[0]);
                if (isVarIndex(params[0])) {
                    // Adds to the variable with byte wraparound; the variable is created first if
                    // needed.
                    scriptVars[params[0]] = (byte) (params[1] + scriptVars[params[0]]);
                }
                break;

            case 28:
                resetScript();
                return;

            case 32:
                screen.guildPanel.addOption(params[0], params[1], params[2]);
                break;

            case 35:
                // Buttons 0 to 4 let the script continue at once; higher values wait.
                screen.guildPanel.onButton(params[1], params[0]);
                if (params[0] < 5) {
                    break;
                }
                return;

            case 44: {
                // Jump table. Example: pc 10, count 3, variable 1 sets savedPc to 13 and runs
                // command 12. advanceScript then resumes at 14.
                int questStatus = isVarIndex(params[0]) ? scriptVars[params[0]] : 0;
                savedPc = pc + params[1];
                if (questStatus < params[1]) {
                    String statusInfo = "quest now" + questStatus;
                    pc = questStatus + 1 + pc;
                    hasReturn = true;
                    runScript(pc);
                    return;
                }
                // A value at or past the table size skips the whole table.
                pc = savedPc;
                break;
            }

            case 45:
                // Clears the jump-table return, so later commands advance one by one again.
                savedPc = 0;
                hasReturn = false;
                break;

            case 46:
                iconId = params[0];
                break;

            case 48:
                screen.messagePanel.show(params[0], null, 1, 0);
                break;

            case 53:
                screen.guildPanel.setPendingScene(40);
                return;

            case 56:
                selectQuestIndex(params[0]);
                return;

            case 58: {
                byte status;
                // On the current map, the status comes from the quest list by step number; on
                // another map, from the accepted slot found by map id and step. -1 means the quest
                // was not found.
                if (params[2] == game.playerPet.mapId) {
                    String questInfo = " quest" + params[0];
                    int questIdx = findQuestIndex(params[0]);
                    String idxInfo = "map quest idx" + questIdx;
                    if (questIdx >= 0) {
                        status = questList[questIdx].mode;
                    } else {
                        status = -1;
                    }
                } else {
                    String mapInfo = "map" + params[2];
                    String idxInfo = "idx" + params[0];
                    int slot = findSlot(params[2], params[0]);
                    if (slot >= 0) {
                        status = activeQuests[slot].mode;
                    } else {
                        status = -1;
                    }
                }
                String statusInfo = "sts" + status;
                String paramInfo = "para[1]" + params[1];

                // A nonzero fourth parameter selects a comparison. Mode 1 continues when status is
                // greater, mode 2 when it is less; any other mode returns without advancing.
                if (paramCount > 3 && params[3] != 0) {
                    switch (params[3]) {
                        case 1:
                            if (status > params[1]) {
                                advanceScript();
                                return;
                            }
                            pc++;
                            advanceScript();
                            return;

                        case 2:
                            if (status < params[1]) {
                                advanceScript();
                                return;
                            }
                            pc++;
                            advanceScript();
                            return;

                        default:
                            return;
                    }
                }

                // Without a comparison mode, the next command is skipped unless the status equals
                // params[1].
                if (status != params[1]) {
                    pc++;
                }
                break;
            }

            case 59:
                // 0 clears the menu and continues; 1 opens scene 40 and waits; other values wait
                // with no action.
                if (params[0] == 0) {
                    screen.guildPanel.clearMenu();
                    advanceScript();
                }
                if (params[0] == 1) {
                    screen.guildPanel.setPendingScene(40);
                }
                return;

            case 60:
                ensureVar(params[0]);
                if (isVarIndex(params[0])) {
                    // Stores the low byte of the value.
                    scriptVars[params[0]] = (byte) params[1];
                }
                break;

            case 61:
                // The next command runs only when the player's level equals params[0].
                if (game.playerPet.level != params[0]) {
                    pc++;
                }
                break;

            case 63:
                resetScript();
                return;

            case 64: {
                String doneInfo = "quest done" + params[0] + "," + params[1];
                // Sends the action and waits; no advance follows.
                sendQuestAction(params[0], params[1]);
                return;
            }

            default:
                break;
        }
        // Commands that break out of the switch continue straight to the next command.
        advanceScript();
    }

    public void drawQuestList(Renderer graphics) {
        screen.drawScreenPanel(graphics, 0, 480);
        GameMain.drawOutlinedText(graphics, "任务列表", 160, 16, 16767668, 2958362, 17);

        int y = 16 + 44;
        screen.drawFilledRect(graphics, 10, y, 300, 260, 16502951, 6965302);
        y += 4;

        // All ten slots are walked. y advances only for filled slots, so with slots packed from
        // zero, the highlight at selectedRow matches the title drawn there.
        for (int i = 0; i < 10; i++) {
            graphics.setColor(8469776);
            if (i == selectedRow && activeCount > 0) {
                graphics.setColor(4090388);
                graphics.fillRect(12, y, 296, 24);
                graphics.setColor(8469776);
                graphics.setColor(16777215);
            }

            if (activeQuests[i] != null) {
                if (activeQuests[i].mode == 2) {
                    graphics.drawString(activeQuests[i].title + "(" + (int) activeQuests[i].lifetime + ")(完成)", 160, y, 17);
                } else {
                    graphics.drawString(activeQuests[i].title + "(" + (int) activeQuests[i].lifetime + ")", 160, y, 17);
                }
                // Each row gets touch id 34832 + slot, which updateQuestList reads back.
                Scene.current.addButton(34832 + i, 0, y, 320, 24);
                y += 24;
            }
        }

        if (activeCount == 0) {
            graphics.setColor(8469776);
            graphics.drawString("无任务", 160, y, 17);
        }

        GameMain.drawCenterSoftKey("菜单", 16751929, 0);
        GameMain.drawRightSoftKey("返回", 16751929, 0);
    }

    /** Read quest status records. */
    public void readQuestStatusBlock(DataInputStream dis) throws IOException {
        byte count = dis.readByte();
        String info = "q num" + count;

        // Each record is a status byte and a quest step; unknown steps are ignored.
        for (int i = 0; i < count; i++) {
            byte status = dis.readByte();
            int slot = dis.readUnsignedByte();
            if (i < questList.length) {
                int index = findQuestIndex(slot);
                if (index >= 0) {
                    questList[index].mode = status;
                    // The formatted text is built and not used.
                    StringUtil.format("Cur Map Q[[0]] st=[1]", new String[]{"" + index, "" + status});
                }
            }
        }
    }

    public int findQuestIndex(int slot) {
        // Matches on questStep, not questId, and returns the first match; with no list loaded, it
        // returns -1.
        if (questList != null) {
            for (int i = 0; i < questList.length; i++) {
                if (questList[i].questStep == slot) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /** Draw quest objectives list. */
    public void drawQuestObjective(Renderer graphics) {
        // Works on activeQuests[selectedSlot], so that slot must be filled before this screen
        // opens.
        screen.drawScreenPanel(graphics, 0, 480);

        GameMain.drawOutlinedText(graphics, "任务信息", 160, 16, 16767668, 2958362, 17);
        // Title box
        int y = drawInfoBox(activeQuests[selectedSlot].title, graphics, 16 + 24);

        // Target list
        int rowCount = activeQuests[selectedSlot].count;
        // Quests with a nonzero kind get an extra return-point row after their targets.
        if (activeQuests[selectedSlot].kind > 0) {
            rowCount++;
        }

        GameMain.drawOutlinedText(graphics, "任务目标", 160, y, 16777215, 4000015, 17);
        byte targetCount = activeQuests[selectedSlot].count;
        int i = 0;
        int row = 0;
        // Leaves room for the section heading drawn just above.
        y += 48;

        while (i < activeQuests[selectedSlot].count) {
            if (row == subCursor) {
                graphics.setColor(4090388);
                graphics.fillRect(10, y, 300, 24);
                graphics.setColor(16777215);
            } else {
                graphics.setColor(8469776);
            }

            short id = activeQuests[selectedSlot].frameA[i];
            short count = activeQuests[selectedSlot].cooldowns[i];
            Scene.current.addButton(34832 + i, 0, y, 320, 24);

            switch (activeQuests[selectedSlot].types[i]) {
                case 1:
                case 6:
                    graphics.drawString(activeQuests[selectedSlot].names[i] + "X" + count + "/" + id + game.formatTile(activeQuests[selectedSlot].secondary[i], activeQuests[selectedSlot].durations[i]), 160, y, 17);
                    break;
                case 2:
                    graphics.drawString(activeQuests[selectedSlot].names[i] + "X" + count + "/" + id + game.formatTile(activeQuests[selectedSlot].secondary[i], activeQuests[selectedSlot].durations[i]), 160, y, 17);
                    break;
                case 8:
                    drawActionLabel(graphics, id, y);
                    break;
                case 9:
                    graphics.drawString("捕捉一只宠物", 160, y, 17);
                    break;
                case 10:
                    graphics.drawString("完成帐户充值", 160, y, 17);
                    break;
                default:
                    break;
            }
            i++;
            row++;
            y += 24;
        }

        if (activeQuests[selectedSlot].kind > 0) {
            // The return-point row is highlighted when selected, or whenever there are no targets.
            if (row != subCursor && activeQuests[selectedSlot].count != 0) {
                graphics.setColor(8469776);
            } else {
                graphics.setColor(4090388);
                graphics.fillRect(10, y, 300, 24);
                graphics.setColor(16777215);
            }

            graphics.drawString("完成人 " + game.formatTile(activeQuests[selectedSlot].startX, activeQuests[selectedSlot].startY), 160, y, 17);
            Scene.current.addButton(34832 + activeQuests[selectedSlot].count, 0, y, 320, 24);
        }

        short kind;
        short width;
        short height;
        // The return-point row, or any cursor past the targets, travels to the quest's own point;
        // a target row uses that target's type and coordinates.
        if (subCursor >= targetCount) {
            kind = activeQuests[selectedSlot].kind;
            width = activeQuests[selectedSlot].startX;
            height = activeQuests[selectedSlot].startY;
        } else {
            kind = activeQuests[selectedSlot].types[subCursor];
            width = activeQuests[selectedSlot].secondary[subCursor];
            height = activeQuests[selectedSlot].durations[subCursor];
        }

        int clickID = GameView.pressedKey;
        // Accepts ids for every row, the return-point row included. Touching the highlighted row
        // again acts like key 5.
        if (clickID < 34832 + rowCount && clickID >= 34832) {
            int clickedRow = clickID - 34832;
            if (clickedRow == subCursor) {
                GameView.pressedKey = 5;
            } else {
                subCursor = (short) clickedRow;
            }
        }

        switch (GameView.pressedKey) {
            case 4:
                screen.guildPanel.setPendingScene(21);
                break;
            case 5:
            case 12:
            case 23:
                // A zero kind has no place to travel to, so the key is ignored.
                if (kind != 0) {
                    screen.sendPacketWithArg(game.travelRequest(kind, width, height, false), 290, -1);
                }
                break;
            case 9:
            case 19:
                // Navigation wraps within rowCount and is skipped when there are no rows.
                if (rowCount != 0) {
                    subCursor = (short) GameView.prevIndex(subCursor, rowCount, false);
                }
                break;
            case 15:
            case 20:
                if (rowCount != 0) {
                    subCursor = (short) GameView.nextIndex(subCursor, rowCount, false);
                }
                break;
            case 196899:
                // Same packing as in drawQuestTask: cursor in the top byte, quest id shifted by 8,
                // step in the low byte.
                game.requestTransfer(11, (activeQuests[selectedSlot].questId << 8) + activeQuests[selectedSlot].questStep + (subCursor << 24));
                break;
            case 262435:
                game.advance();
                break;
            case 327970:
                switch (screen.pendingCommand) {
                    case 0:
                        game.advance();
                        break;
                    case 96:
                        screen.messagePanel.show(291, null, 1, 1);
                        break;
                    default:
                        screen.messagePanel.dismiss();
                        break;
                }
                break;
            default:
                break;
        }

        // The centre key is hidden for types 8, 9 and 10; a cursor past the type table always
        // shows it.
        if (subCursor < activeQuests[selectedSlot].types.length) {
            switch (activeQuests[selectedSlot].types[subCursor]) {
                case 8:
                case 9:
                case 10:
                    break;
                default:
                    GameMain.drawCenterSoftKey("寻路", 16751929, 0);
                    break;
            }
        } else {
            GameMain.drawCenterSoftKey("寻路", 16751929, 0);
        }
        GameMain.drawRightSoftKey("返回", 16751929, 0);
    }
}
