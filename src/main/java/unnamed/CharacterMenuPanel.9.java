/*
 * Draws the pieces of a character and item management screen and turns key and touch presses into
 * server requests. Each method paints onto a Renderer through helpers on manager, and most share
 * the scratch Piece.EMPTY, which each one re-initialises just before drawing an icon. Cursor and
 * scroll fields (selectedRow/selectedCol with baseIndex2, gridRow/cellTotal with baseIndex)
 * persist between frames, so the same call that draws a grid also reads GameView.pressedKey and
 * moves the cursor for the next frame. drawMainScreen has a two-step flow: a confirm on a slot
 * stores the slot in apprenticeCount and sends a request chosen by buttonCode, and later codes
 * reuse that stored slot to build a packet or answer a prompt.
 */
package unnamed;

/**
 * Relies on Scene members such as addButton, sceneId, isCurrent and requestHide, and on the shared
 * manager for drawing and networking.
 */
public final class CharacterMenuPanel extends Scene {

    /**
     * Indexed by the slot's getKind() in drawMainScreen and passed as the quality argument of
     * Piece.EMPTY.setType, so kind must stay within 0..9.
     */
    private static int[] tierRanks = {
        (0), (1), (2), (4),
        (8), (20), (20), (20),
        (20), (20)
    };

    /**
     * Indexed by skillTpl / 10 in drawMainScreen; with seven entries a tradeable value must be
     * below 70, e.g. skillTpl 35 gives index 3.
     */
    private static int[] iconIds = {
        0x82AE, 0x832E, 0x83AE, 0x842E,
        0x84AE, 0x84AE, 0x84AE
    };

    /**
     * Indexed by selectedLevel when the enhance request (case 29) is built; the low byte and the
     * second byte are each sent as a percent field. Level 9 takes the 575 branch instead, so only
     * levels 0..8 are read here.
     */
    private static int[] statPercents = {
        655450, 658000, 1314625, 1971250,
        1973800, 1976350, 1326100, 1328650,
        1003525, 1003525, 1003525, 1003525
    };

    /**
     * Read at lvl + 1 in drawItemListFull and written into cell 4 only when positive, so levels
     * whose next entry is 0 leave cells 4 and 5 at their default; e.g. lvl 5 reads index 6, value
     * 5.
     */
    private static int[] bonusLowLevels = {
            (0),
            (0), (0), (0),
            (0), (0), (5), (10),
            (15), (30), (30), (30),
            (30)
    };

    /**
     * Read at lvl + 1 and always written into cell 6 once the accumulated value reaches the
     * threshold; e.g. lvl 2 reads index 3, value 450.
     */
    private static int[] bonusHighLevels = {
            (0),
            (100), (200), (450),
            (900), (1250), (1600), (1950),
            (2300), (2650), (2650), (2650),
            (2650)
    };

    /**
     * First item index shown by drawInventoryGrid; it moves in steps of one row (columns) and is
     * clamped at 0 when scrolling up.
     */
    int baseIndex;

    /**
     * Cursor row in drawMainScreen's 8-column grid; the selected entry is selectedRow * 8 +
     * selectedCol + baseIndex2.
     */
    int selectedRow;

    int selectedCol;

    /**
     * Chooses which request (27..31) a confirm in drawMainScreen sends and which action label is
     * drawn.
     */
    short buttonCode;

    /**
     * drawInventoryGrid reads item index (column 2) and quality (column 3) from here, while it
     * takes the row count from its itemTab argument, so both tables must describe the same rows.
     */
    RecordTable itemList;
    /**
     * Number of line segments held in pointCoords.
     */
    private short pointCount;

    /**
     * Four shorts per segment, x1, y1, x2, y2, so segment i starts at i << 2.
     */
    private short[] pointCoords;

    /**
     * Selects the marker drawn at the current position: 20 draws an X, 21 a plus, and any other
     * value draws none.
     */
    private byte eventType;

    private byte craftState;
    /**
     * Sprite source used throughout; entries are picked by fixed numbers at each call.
     */
    public BinArchive imageBank;
    /**
     * Row of the highlighted cell within the visible grid rows.
     */
    int gridRow;

    /**
     * Column of the highlighted cell in drawInventoryGrid.
     */
    int cellTotal;
    private String glyphTable = "\u5b66\u5f92\u5e08\u5085\u59bb"
            + "\u5b50\u4e08\u592b\u5144"
            + "\u5f1f\u597d\u53cb";
    byte flags3;

    private String lastText;

    /**
     * When set, key 4 also schedules scene 77 after hiding, and the flag is cleared so this
     * happens once.
     */
    boolean confirmPending;
    /**
     * Built by the case 30 request and sent again by the 328209 confirmation, so that confirmation
     * depends on an earlier case 30.
     */
    private String selectedInfo;

    /**
     * Level of the slot chosen on confirm; it feeds the case 29 fee and the 328212 amount.
     */
    private int selectedLevel;
    /**
     * While true, drawInventoryGrid skips the green cursor frame and ignores keys; it is set when
     * scrolling down past the last page in scene 35.
     */
    boolean inBag;
    int lastKey;

    /**
     * Offset added to the main screen grid position to get the inventory index.
     */
    int baseIndex2;
    private int activeItem;

    /**
     * Inventory slot index stored on confirm and reused by the 197129..197139 packet builders, so
     * those codes only act on a slot chosen earlier.
     */
    int apprenticeCount;

    /**
     * Fits every segment into the screen with a 10-bit fixed-point scale, centres it, and marks
     * the current position in red. The position comes from the "x,y" text of info cell 2 and is
     * multiplied by 16 to match the segment units.
     */
    public void drawPathWithMarker(Renderer renderer, int screenWidth, int screenHeight) {
        // current position is stored as "x,y"
        String text = manager.infoList.findCell(2).getText();
        // 44 is the character code of ','; if the text has no comma, indexOf returns -1 and
        // substring throws.
        int commaIndex = text.indexOf(44);
        int currentSubTableX = Integer.parseInt(text.substring(0, commaIndex));
        int currentSubTableY = Integer.parseInt(text.substring(commaIndex + 1));

        // The extremes start at opposite limits so the first segment sets both bounds; each
        // segment contributes both of its endpoints.
        int spanMinX = Integer.MAX_VALUE;
        int spanMinY = Integer.MAX_VALUE;
        int spanMaxX = -1;
        int spanMaxY = -1;

        for (int i = 0; i < pointCount; i++) {
            spanMinX = Math.min(pointCoords[(i << 2) + 0], Math.min(pointCoords[(i << 2) + 2], spanMinX));
            spanMinY = Math.min(pointCoords[(i << 2) + 1], Math.min(pointCoords[(i << 2) + 3], spanMinY));
            spanMaxX = Math.max(pointCoords[(i << 2) + 0], Math.max(pointCoords[(i << 2) + 2], spanMaxX));
            spanMaxY = Math.max(pointCoords[(i << 2) + 1], Math.max(pointCoords[(i << 2) + 3], spanMaxY));
        }
        int spanWidth = spanMaxX - spanMinX;
        int spanHeight = spanMaxY - spanMinY;

        // Scales carry 10 fractional bits. Example: screen 320x480 and span 640x320 give
        // 327680/640 = 512 and 491520/320 = 1536; the minimum, 512, fits the width exactly. The X
        // offset is 0 and the Y offset is (491520 - 163840) >> 1 = 163840, i.e. 160 pixels once
        // shifted down by 10.
        int scaledToScreenWidth = (screenWidth << 10) / (spanWidth);
        int scaledToScreenHeight = (screenHeight << 10) / (spanHeight);

        // pick the scale that keeps map fully visible
        int mapScaleFactor = Math.min(scaledToScreenWidth, scaledToScreenHeight);

        // offset so the map is centred on screen
        int pageOffsetX = ((screenWidth << 10) - mapScaleFactor * spanWidth) >> 1;
        int pageOffsetY = ((screenHeight << 10) - mapScaleFactor * spanHeight) >> 1;

        renderer.setColor(0x000000);
        for (int i = 0; i < pointCount; i++) {
            // Each endpoint is shifted by the span minimum, scaled, offset, and then brought back
            // to pixels with >> 10.
            renderer.drawLine(
                    (((pointCoords[(i << 2) + 0] - spanMinX) * mapScaleFactor + pageOffsetX) >> 10),
                    (((pointCoords[(i << 2) + 1] - spanMinY) * mapScaleFactor + pageOffsetY) >> 10),
                    (((pointCoords[(i << 2) + 2] - spanMinX) * mapScaleFactor + pageOffsetX) >> 10),
                    (((pointCoords[(i << 2) + 3] - spanMinY) * mapScaleFactor + pageOffsetY) >> 10)
            );
        }

        renderer.setColor(0xFF0000);
        // Same transform as the segments, after converting the grid position to segment units with
        // << 4.
        int stX = (pageOffsetX + ((((currentSubTableX << 4) - spanMinX) * mapScaleFactor))) >> 10;
        int stY = ((((currentSubTableY << 4) - spanMinY) * mapScaleFactor) + pageOffsetY) >> 10;
        // The X has 6-pixel arms and is drawn three times, shifted horizontally by -1, 0 and 1, to
        // make it three pixels thick.
        if (eventType == (20)) {
            for (int i = -1; i <= 1; i++) {
                renderer.drawLine(
                        (stX - 6) - i,
                        (stY - 6),
                        (stX + 6) - i,
                        (stY + 6)
                );
                renderer.drawLine(
                        (stX + 6) - i,
                        (stY - 6),
                        (stX - 6) - i,
                        (stY + 6)
                );
            }
        }
        // The plus has 9-pixel arms; each bar is repeated with a perpendicular offset of -1..1 for
        // a three-pixel thickness.
        if (eventType == (21)) {
            for (int i = -1; i <= 1; i++) {
                renderer.drawLine(
                        (stX - 9),
                        (stY - i),
                        (stX + 9),
                        (stY - i)
                );
                renderer.drawLine(
                        (stX - i),
                        (stY - 9),
                        (stX - i),
                        (stY + 9)
                );
            }
        }

    }

    /**
     * Draws a fixed label at x 10, the item's icon at x 70 and its name at x 90, all on row y.
     */
    public void drawObtainInfo(Renderer renderer, int itemId, int quality, int y) {
        Piece.EMPTY.setType(itemId, quality);
        renderer.setColor(0x813D10);
        renderer.drawString("\u83b7\u5f97", 10, 0 + y, (16) | (4));
        manager.drawItemIcon(renderer, 70, y, Piece.EMPTY);
        // The name comes from itemNames when the piece reports a negative index, otherwise from
        // equipNames, both at tableIndex.
        renderer.drawString((Piece.EMPTY.isNegativeIndex() ? Inventory.itemNames[Piece.EMPTY.tableIndex] : Inventory.equipNames[Piece.EMPTY.tableIndex]), (70 + 20), 0 + y, (16) | (4));
    }

    /**
     * Draws nothing for a negative skillIndex; otherwise it builds the piece from qualityLevel and
     * skillLevel and draws the label, the sized icon at x 90 and the plain icon at x 70.
     */
    public void drawObtainDetail(Renderer renderer, int skillIndex, int qualityLevel, int skillLevel, int y) {
        if (skillIndex < 0) {
        } else {
            renderer.setColor(0x813D10);
            Piece.EMPTY.init(qualityLevel, (byte) skillLevel, (byte) 0);
            renderer.setColor(0x813D10);
            renderer.drawString("\u83b7\u5f97", (10), (0) + y, (16) | (4));
            manager.drawItemIconSized(renderer, (70 + 20), (0) + y, Piece.EMPTY, (16) | (4));
            manager.drawItemIcon(renderer, (70), y, Piece.EMPTY);

        }
    }

    /**
     * Draws the frame sprite and two 56-pixel bars at y + 2 and y + 14, each with an optional
     * "current / max" readout, plus an optional level bar at y + 26. The current/max pairs are
     * (currExp, currVal) and (maxExp, maxVal).
     */
    public void drawStatRows(Renderer renderer, int x, int y, int currVal, int maxVal, int currExp, int maxExp, boolean showExp, boolean showLevel) {
        renderer.drawSprite(imageBank.getEntry(102), (x), (y), (16) | (4));
        manager.drawBarFill(renderer, (x) + (2 + 15), (y) + (2), 56, (5), currExp, currVal, (0));
        if (showExp) {
            // The first number is drawn just left of x + 42 and the second just right of it, with
            // a 5x7 glyph from offset 70 of the same digit strip between them.
            GameMain.drawNumber(renderer, imageBank.getEntry(49), ((x + 17) + 28 - 3), ((y + 2 - 2)), currVal, 0, false, 3 * 8, (5), (7));
            GameView.drawRegion(imageBank.getEntry(49), ((x + 17) + 28 - 2), ((y + 2 - 2)), 0, 10 * 7, 5, 7);
            GameMain.drawNumber(renderer, imageBank.getEntry(49), ((x + 17) + 28 + 3), ((y + 2 - 2)), currExp, 0, false, 2 * 10, (5), (7));
        }
        manager.drawBarFill(renderer, (x) + (2 + 15), (y) + (12 + 2), 56, (5), maxExp, maxVal, (0));
        if (showExp) {
            GameMain.drawNumber(renderer, imageBank.getEntry(49), ((x + 17) + 28 - 3), ((y + 12 + 2 - 2)), maxVal, 0, false, 3 * 8, (5), (7));
            GameView.drawRegion(imageBank.getEntry(49), ((x + 17) + 28 - 2), ((y + 12 + 2 - 2)), 0, 10 * 7, 5, 7);
            GameMain.drawNumber(renderer, imageBank.getEntry(49), ((x + 17) + 28 + 3), ((y + 12 + 2 - 2)), maxExp, 0, false, 2 * 10, (5), (7));
        }

        if (showLevel) {
            // The level bar reads the owner's pet rather than the arguments: its maximum is the
            // threshold for the pet's level, and at level 50 the current value passed is 0.
            manager.drawBarFill(renderer, (x) + (2 + 15), (y) + (24 + 2), 56, (4), GameMain.levelThresholds[manager.owner.pet.level], (manager.owner.pet.level == 50 ? 0 : manager.player.playerCount), (0));
        }
    }

    public void drawSkillInfo(Renderer renderer, int children, int parents, int height, int type, int playerLevel, String value, int x, int y, boolean lvFlag, boolean conFlag) {
        String cn = getRaceName(children);
        // The class name lookup also depends on whether the race index is small, so the same
        // parents value can give different names.
        String pn = getClassName(parents, isSmallIndex(children));
        String gn = getGenderName(height);
        GameMain.drawShadowText(renderer, (conFlag ? (value + " " + gn) : (gn)), (x), (y), 16767668, 2958362, (16) | (4));
        y += 24;
        GameMain.drawShadowText(renderer, (cn + pn + (lvFlag ? (playerLevel + "\u7ea7") : (""))), (x), (y), 16767668, 2958362, (16) | (4));

        y += 24;
        if (isCurrent() && type != 0) {
            GameMain.drawShadowText(renderer, (("\u7f6a\u6076\u503c:" + type)), (x), (y), 16767668, 2958362, (16) | (4));
        }
    }

    /**
     * Registers five 32-pixel buttons at a 36-pixel pitch (codes 8, 10, 14, 16, 17), then draws a
     * bordered cell for each of slots 0..4.
     */
    public void drawSlotRow(Renderer renderer, int x, int y, boolean flag) {
        addButton(8, (x) + 0, (y), (32), (32));
        addButton(10, (x) + 36, (y), (32), (32));
        addButton(14, (x) + 72, (y), (32), (32));
        addButton(16, (x) + 108, (y), (32), (32));
        addButton(17, (x) + 144, (y), (32), (32));
        for (int i = 0; i < 6; i++) {
            if ((i) == 5) {
                continue;
            }
            int packedSkillVal = 0;
            if ((i) < 5) {
                packedSkillVal = getSlotValue(i, flag);
            }
            int nx = x + i * (32 + 4);
            renderer.setColor(0xa77a4f);
            renderer.fillRect((nx) + (1), y + (1), (32) + (2), (32) + (2));
            renderer.setColor(0x000000);
            renderer.fillRect((nx) + (2), y + (2), (32), (32));


            if ((i) < 5) {
                if (packedSkillVal != 0) {
                    // Negative values are item types drawn as icons. Positive values index the
                    // skill table, whose column-5 byte packs the icon sheet in the high nibble and
                    // the 16-pixel column in the low nibble; e.g. 0x23 uses entry 48 at source x
                    // 48.
                    if (packedSkillVal < 0) {
                        Piece.EMPTY.setType((packedSkillVal), 1);
                        manager.drawItemIcon(renderer, nx + (7 + 2) + (0), y + (7 + 2) + (0), Piece.EMPTY);
                    } else {
                        byte elt = GameMain.skillTable.getByte((byte) 5, (packedSkillVal));
                        int j = elt >> 4, k = elt & 15;

                        GameView.drawRegion(manager.skillIconBank.getEntry(j + (46)), nx + (7 + 2) + (0), y + (7 + 2) + (0), k << 4, 0, (16), (16));
                    }
                }
                // Slot index 4 and above maps one step higher, so slot 4 uses label 5 at source x
                // 20; label 6 is 5 pixels wide and the others are 4.
                int v = (i) >= 4 ? (i) + 1 : (i);
                if ((i) == 6) {
                    v = 4;
                }
                GameView.drawRegion(imageBank.getEntry(30), nx + (2) + (7), y + (2) + (7), v << 2, 0, v == 6 ? 5 : 4, 6);
            } else if ((i) == 5) {
                renderer.drawSprite(imageBank.getEntry(28), (nx + (2 + 7)), (y + (7 + 2) + (0)), (16) | (4));
            }
        }
    }

    /**
     * Draws without fighter stats: flag2 is false and every stat is Integer.MAX_VALUE.
     */
    public void drawItemList(Renderer renderer, int y, RecordTable itemTab, int index, boolean flag) {
        drawItemListFull(renderer, y, itemTab, index, flag, false, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Current energy and displayed HP are compared against the costs, with maxEnergy and maxHp as
     * the bases for percent costs.
     */
    public void drawItemListWithStats(Renderer renderer, int y, RecordTable itemTab, int index, boolean flag, Fighter fighter) {
        drawItemListFull(renderer, y, itemTab, index, flag, true, fighter.energy, fighter.displayHp, fighter.maxEnergy, fighter.maxHp);
    }

    /**
     * Fills list widget layout 37 with a skill's name, level, progress, costs and description,
     * then paints it at y. The cells are rewritten only when the key built from the two flags and
     * the table index differs from lastKey.
     */
    public void drawItemListFull(Renderer renderer, int y, RecordTable itemTab, int index, boolean flag, boolean flag2, int a, int b, int c, int d) {
        // The widget is recreated whenever it is missing or holds another layout, so another panel
        // using listWidget forces a rebuild here.
        if ((manager.listWidget) == null || ((manager.listWidget.activeIndex)) != 37) {
            (manager.listWidget) = new ListWidget(this, manager);
            (manager.listWidget).openWithLabel(manager.archive, 37, ",124,119,117");
        }
        short tableIdx = itemTab.getShort((short) 0, index);
        int flg = (flag ? 1 : 0);
        flg += (flag2 ? 2 : 0);
        // Packs flag in bit 0, flag2 in bit 1 and tableIdx from bit 4; e.g. flag true, flag2 false
        // and tableIdx 3 give 1 + 48 = 49.
        flg += (tableIdx << 4);
        if (flg != lastKey) {

            (manager.listWidget).findCell(7).writeAll(97, 1);
            (manager.listWidget).findCell(5).writeAll(97, 1);
            (manager.listWidget).findCell(6).writeAll(97, 1);
            (manager.listWidget).findCell(4).writeAll(97, 1);
            // Sets attribute 97 to 1 on cells 4..7 as the default for every rebuild; the threshold
            // check below switches it to 0 only on the cells it fills.
            byte lvl = itemTab.getByte((byte) 2, index);
            String str = "";
            // Progress is shown only while lvl does not exceed this skill's column-1 value in the
            // skill table.
            if (lvl <= GameMain.skillTable.getByte((byte) 1, tableIdx)) {
                // The high byte holds a level and the low 24 bits a count. Curve entries from lvl
                // up to that level are added, so (4 << 24) | 100 at lvl 2 becomes 100 +
                // curveTableW[2] + curveTableW[3].
                int i = itemTab.getIntValue(1, index);
                int packedLvl = i >> 24;
                i &= 0xffffff;
                for (int j = (lvl); j < packedLvl; j++) {
                    i += GameMain.curveTableW[j];
                }
                String packedItemIdStr = "(" + i + "/" + GameMain.curveTableW[lvl] + ")";
                str = packedItemIdStr;
                // Bonus cells are revealed only in scene 25, with flag set, once the accumulated
                // value reaches the curve entry for lvl.
                if ((flag) && (sceneId) == 25) {
                    if ((i) >= GameMain.curveTableW[lvl]) {
                        (manager.listWidget).findCell(7).writeAll(97, 0);
                        (manager.listWidget).findCell(6).writeAll(97, 0);
                        (manager.listWidget).findCell(6).writeAll(180, bonusHighLevels[lvl + 1]);
                        if (bonusLowLevels[lvl + 1] > 0) {
                            (manager.listWidget).findCell(4).writeAll(97, 0);
                            (manager.listWidget).findCell(5).writeAll(97, 0);
                            (manager.listWidget).findCell(4).writeAll(180, bonusLowLevels[lvl + 1]);
                        }
                    }
                }
            }
            Widget widget2Display = manager.listWidget.findCell(2);
            String temp;
            // Bits 12..14 of column 0 (mask 28672) at 5 or more mark the skill as passive, which
            // gets a fixed label instead of costs.
            if ((((GameMain.skillTable.getShort((short) 0, tableIdx)) & 28672)) >= (20480)) {
                temp = "\u88ab\u52a8\u6280\u80fd";
            } else {
                // Both cost arrays are indexed at skillNameOffsets[tableIdx] + lvl - 1, so lvl
                // must be at least 1.
                short m = GameMain.skillEffectTypes[GameMain.skillNameOffsets[tableIdx] + (lvl) - 1];
                short n = GameMain.skillEffectValues[GameMain.skillNameOffsets[tableIdx] + (lvl) - 1];
                byte skillTypeStat = GameMain.skillTable.getByte((byte) 2, (tableIdx));
                // Each cost is omitted when it is not positive; a column-2 value of 1 marks both
                // costs as percentages.
                temp = ((m > 0) ? m + "" + (skillTypeStat == 1 ? "%\u6cd5\u529b" : "\u6cd5\u529b") : "") + ((n > 0) ? n + "" + (skillTypeStat == 1 ? "%\u4f53\u529b" : "\u4f53\u529b") : "");
                if (skillTypeStat == 1) {
                    // Percent costs compare against a share of the maximum: m 10 with c 500 needs
                    // a of at least 50. Green means affordable, grey means not.
                    widget2Display.writeAll(148, (a >= (m * c) / (100) && b >= (n * d) / (100) ? 65280 : 0x808080));
                } else {
                    widget2Display.writeAll(148, ((a >= m && b >= n ? 0x813D10 : 0x808080)));
                }
            }

            (manager.listWidget).findCell(0).setText(GameMain.skillNames[tableIdx]);
            (manager.listWidget).findCell(1).setText("(\u7b49\u7ea7" + (lvl) + ")");
            widget2Display.setText(temp);
            (manager.listWidget).findCell(3).setText(str);
            (manager.listWidget).findCell(8).setText(GameMain.getTemplateText(tableIdx, (lvl)));

        }

        (manager.listWidget).y = (y);
        (manager.listWidget).paintAt(renderer, ((268435455)), ((268435455)));



    }

    /**
     * Passes pet fields positionally, so this method's y and rowCount end up in drawSkillInfo's x
     * and y slots.
     */
    public void drawSkillDetail(Renderer renderer, Pet pet, int y, int rowCount, boolean flag, boolean flag2) {
        drawSkillInfo(renderer, pet.tier, pet.stance, pet.subType, pet.rankBonus, pet.level, pet.name, y, rowCount, flag, flag2);

    }

    /**
     * Draws a framed grid of 32-pixel cells at a 36-pixel pitch, starting at item baseIndex, plus
     * scroll arrows and a progress bar. It moves the highlight or scrolls by one row from the
     * pressed key. pages counts item rows rounded up, e.g. 25 items over 8 columns gives 4.
     */
    public void drawInventoryGrid(Renderer renderer, RecordTable itemTab, int x, int y, int columns, int rows) {
        int sidePadding = 4;
        int itemWidth = 32;
        int itemHeight = 32;
        int gap = ((itemWidth + 4) - itemWidth);
        int w = columns * (itemWidth + gap) + sidePadding * 2;
        int h = rows * (itemHeight + gap) + 10;
        manager.drawFrame(renderer, x, y, w, h);
        int startX = x + sidePadding;
        int startY = y + 5;
        int total = itemTab.rowCount;
        int pages = total / columns + (0 < total % columns ? 1 : 0);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                int index = i * columns + j + baseIndex;
                int nx = startX + j * (itemWidth + gap);
                int ny = startY + i * (itemHeight + gap);
                renderer.setColor(0xa77a4f);
                renderer.fillRect(nx, ny, itemWidth, itemHeight);
                renderer.setColor(0x000000);
                renderer.fillRect((nx) + (1), (ny) + (1), ((itemWidth) - 2), ((itemHeight) - 2));
                // Cells past the last item are drawn empty and get no button.
                if (index >= total) {
                    continue;
                }
                // Button codes are relative to the visible window, so code 25104 is always the
                // top-left visible cell.
                addButton(index + 25104 - baseIndex, nx, ny, itemWidth, itemHeight);
                short itemIndex = itemList.getShort((short) 2, index);
                byte qualityLevel = itemList.getByte((byte) 3, index);
                // Non-negative item indices are always drawn at quality 1, ignoring the stored
                // quality.
                qualityLevel = (byte) ((itemIndex >= 0) ? 1 : qualityLevel);

                Piece.EMPTY.init((itemIndex), (qualityLevel), (byte) 0);
                manager.drawItemIcon(renderer, nx + (7), ny + (7), Piece.EMPTY);
            }
        }
        // The highlight is placed from gridRow and cellTotal, and index is the absolute item under
        // it, used for the progress bar position.
        int nx = startX + cellTotal * (itemWidth + gap);
        int ny = startY + gridRow * (itemHeight + gap);
        int index = gridRow * columns + baseIndex + cellTotal;
        if (!inBag) {
            manager.drawGreenFrame(renderer, nx, ny, 32, 32);
        }
        int selectedIndex = Math.min(pages, rows) * columns;
        selectedIndex = Math.min(selectedIndex, total - baseIndex);
        // The scroll bar appears only when there are more items than visible cells.
        if (total > rows * columns) {
            manager.drawProgressBar(renderer, index, total, x + w - sidePadding - 2, startY, 4, Math.min(pages, rows) * (itemHeight + gap));
        }

        manager.drawArrowButton(renderer, 310, startY - itemHeight / 3, itemWidth / 3, 2);
        manager.drawArrowButton(renderer, 310, startY + Math.min(pages, rows) * (itemHeight + gap) + itemHeight / 3, itemWidth / 3, 8);

        // Tap targets above and below the grid use codes 19 and 20, which the key switch treats
        // like up and down.
        addButton(19, 320 - itemWidth, startY - itemHeight, itemWidth, itemHeight);
        addButton(20, 320 - itemWidth, startY + Math.min(pages, rows) * (itemHeight + gap), itemWidth, itemHeight);

        if (!inBag) {
            switch (((GameView.pressedKey))) {
                case 11:
                case 21:
                    cellTotal = GameView.prevIndex(cellTotal, columns, false);
                    break;
                case 13:
                case 22:
                    cellTotal = GameView.nextIndex(cellTotal, columns, false);
                    break;
                case 9:
                case 19:
                    // Moving up from the top row scrolls back one row instead, never below 0.
                    if (gridRow == 0) {
                        if (baseIndex > 0) {
                            baseIndex -= columns;
                        }
                        if (baseIndex <= 0) {
                            baseIndex = 0;
                        }
                    } else {
                        gridRow = GameView.prevIndex(gridRow, rows, false);
                    }
                    break;
                case 15:
                case 20:
                    // Moving down from the bottom row scrolls one row while more rows remain;
                    // otherwise, in scene 35, focus passes to the bag and the key is replaced so
                    // nothing else acts on it.
                    if (gridRow >= rows - 1) {
                        if (baseIndex + columns * rows < pages * columns) {
                            baseIndex += columns;
                        } else {
                            if ((sceneId) == 35) {
                                inBag = true;
                                GameView.pressedKey = (268435455);
                            }
                        }
                    } else {
                        gridRow = GameView.nextIndex(gridRow, rows, false);
                    }
                    // If the new position lies past the last item, the column resets to 0.
                    if (baseIndex + gridRow * columns + cellTotal >= total) {
                        cellTotal = 0;
                    }

                    break;
            }

        }
    }

    /**
     * Draws the board background, an optional header (omitted in scene 88), ten slot frames and
     * then their sprites, and finally the member slot. Slot x and y come from getUnitCost and
     * getUnitPrice.
     */
    void drawBoardFrame(Renderer renderer, int layoutWidth, boolean showHeader) {
        manager.drawPanelAt(renderer, 10, 470);
        manager.drawFilledRect(renderer, 10, 35, 158, 178, 16502951, 6965302);

        renderer.drawSprite(manager.assets.getEntry(0), 89, 124, (1) | (2));

        if ((sceneId) != 88) {
            renderer.drawSprite(imageBank.getEntry(14), 30, 2, (16) | (4));
        }

        for (int i = 0; i < 10; i++) {
            int nx = getUnitCost(i);
            int ny = getUnitPrice(i);
            manager.drawCursorBox(renderer, nx, ny);
        }

        // A second pass draws the sprites after all frames, so sprites always sit on top of the
        // frames.
        for (int i = 0; i < 10; i++) {
            int nx = getUnitCost(i);
            int ny = getUnitPrice(i);
            SpriteSheet.draw((i + 30736), nx, ny, 32, 32);
        }
        drawMemberSlot(renderer, layoutWidth, 124 - 50 + 15, 124 + 15, showHeader);

    }

    /**
     * Draws text as-is when it fits; otherwise it clips to the box and slides the text according
     * to the frame counter. For anchor 17 the clip's left edge is moved half a box to the left of
     * x.
     */
    public void drawScrollingText(Renderer renderer, String str, int frameCounter, int spaceChars, int x, int y, int boxWidth, int color, int anchorFlags) {
        int textW = GameView.font.measureText(str);

        int scy = ((anchorFlags == 17)) ? (x - (boxWidth >> 1)) : x;

        renderer.setColor(color);
        if (textW <= boxWidth) {
            renderer.drawString(str, x, y, anchorFlags);
            return;
        }
        renderer.clipRect(scy, y, boxWidth, 24);
        // Example: a 200-pixel text in a 100-pixel box with spaceChars 10 gives renderLen 10 and a
        // 30-frame cycle. Frame 0 yields position -20, frame 15 yields 10, and frame 25 holds at
        // 20.
        int renderLen = (textW - boxWidth) / spaceChars;
        if (renderLen < 0) {
            renderLen = 0;
        }
        int delay = 10;
        int totalSpacing = renderLen + delay * 2;
        int position = (int) (frameCounter % totalSpacing) - delay;
        if (position <= renderLen) {
            position *= 2;
        } else {
            position = renderLen * 2;
        }
        String pstr = str + (position);
        renderer.drawString(str, x - position, y, anchorFlags);
        // Clipping is reset to the full 320x480 area so later drawing is not confined to the box.
        renderer.clipRect(0, 0, 320, 480);
    }

    /**
     * Draws the main inventory screen with an 8-column grid and a preview of the selected entry.
     * Touches and keys move the cursor or confirm; a confirm sends the request picked by
     * buttonCode, and later response codes finish or cancel it.
     */
    public void drawMainScreen(Renderer renderer, Inventory inventory) {
        manager.drawPanelAt(renderer, 0, 480);
        manager.drawScrolledBackground(manager.player.bgImage, manager.player.bgOffset, 320, 0, 2, false);
        renderer.drawSprite(imageBank.getEntry(1), 320 >> 1, 4 << 2, (16) | (1));
        renderer.drawSprite(imageBank.getEntry(104), (65) << 1, (5) << 2, (16) | (8));
        GameView.drawImageAnchored(imageBank.getEntry(104), 320 - ((65) << 1), (5) << 2, (16) | (4));

        updateCursor(renderer, inventory, 6 << 1, (6 + 32), 8, 3, 10);

        // Touch codes start at 24592. Tapping the already-selected cell becomes a confirm (key 5);
        // any other cell just moves the cursor, e.g. n 10 gives column 2, row 1.
        if (GameView.pressedKey + (baseIndex2) < 24592 + (inventory.size) && GameView.pressedKey >= 24592) {
            int n = GameView.pressedKey - 24592;
            if (n == (selectedRow) * 8 + (selectedCol)) {
                GameView.pressedKey = ((5));
            } else {
                (selectedCol) = n % 8;
                (selectedRow) = (n - (selectedCol)) / 8;
            }

        }

        // The preview is drawn only for an index within the inventory whose slot is not the zero
        // index.
        int n = ((selectedRow) * 8 + (selectedCol)) + ((baseIndex2));
        if ((n >= 0) && (n < inventory.size)) {
            short itemId = inventory.codec.getShort((short) 0, n);
            if (!manager.player.inventory.slots[itemId].isZeroIndex()) {
                manager.drawItemIconSlot(renderer, 0, (176), manager.player.inventory.slots[itemId]);
            }
        }

        switch ((((GameView.pressedKey)))) {
            case 4: {
                requestHide();
                // Hides the screen; when confirmPending is set, scene 77 is also queued.
                if (confirmPending) {
                    confirmPending = false;
                    setPendingScene(77);
                }
                break;
            }
            case 5:
            case 12:
            case 23: {
                // Confirm keys store the slot and send the request for buttonCode. The icon looked
                // up from iconIds and tierRanks supplies the name used in the messages.
                if ((n >= 0) && (n < inventory.size)) {
                    (apprenticeCount) = inventory.codec.getShort((short) 0, n);
                    if (!(manager.player.inventory.slots[(apprenticeCount)].isZeroIndex())) {
                        short skillIndex = (manager.player.inventory.slots[(apprenticeCount)]).tableIndex;
                        String itemName = Inventory.equipNames[skillIndex];
                        byte skillTpl = Inventory.tradeable[skillIndex];
                        int kind = (manager.player.inventory.slots[(apprenticeCount)]).getKind();
                        selectedLevel = (manager.player.inventory.slots[(apprenticeCount)]).getLevel();
                        int n4 = skillTpl / 10;
                        Piece.EMPTY.setType(iconIds[n4], tierRanks[kind]);
                        String tiplevelName = Inventory.itemNames[Piece.EMPTY.tableIndex];
                        switch ((((buttonCode)))) {
                            case 27: {
                                // Fee grows with the square of the template value: skillTpl 3
                                // gives 3 * 24 + 50 = 122.
                                int fee = skillTpl * (skillTpl * 8) + (50);
                                manager.server.send(521, itemName + "|" + fee, 1, 1);
                                break;
                            }
                            case 29: {
                                // Fee scales with level and the square of the template value:
                                // skillTpl 3 at level 2 gives 18 + 100 = 118. The last field sent,
                                // (level + 1) * 5, is the same amount later sent by 328212 in mode
                                // 1.
                                int fee = skillTpl * (selectedLevel * skillTpl) + (100);
                                if (selectedLevel == 9) {
                                    manager.server.send(575, null, 1, 0);
                                } else {
                                    manager.server.send(531, itemName + "|" + fee + "|" + (tiplevelName + "X" + (selectedLevel + 1)) + "|" + ((statPercents[selectedLevel] & 255)) + "%|"
                                            + ((statPercents[selectedLevel] >> 8 & 255)) + "%|" + ((selectedLevel + 1) * (1 + 4)), 1, 1);
                                }
                                break;
                            }
                            case 30:
                                // Uses the packed field of Piece.EMPTY as set by the setType call
                                // above, so that call must come first.
                                selectedInfo = (tiplevelName + "X" + ((int) Piece.EMPTY.packed));
                                manager.server.send(528, itemName + "|" + selectedInfo, (1), (1));
                                break;

                            case 31: {
                                // A positive mask sends 524 and expects a reply; otherwise 559 is
                                // sent with the last argument 0.
                                boolean skillFightRemaining = manager.player.inventory.slots[(apprenticeCount)].mask > 0;
                                if (skillFightRemaining) {
                                    manager.server.send(524, itemName, (1), (1));
                                } else {
                                    manager.server.send(559, itemName, (1), (0));

                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            break;

            // These codes build a packet for the slot stored at the last confirm.
            case 197129: {
                manager.sendPacketWithArg(GameSync.buildSell((apprenticeCount)), (522), (-1));
                break;
            }
            case 197132: {
                manager.sendPacketWithArg(GameSync.buildRepair(apprenticeCount, -1), (525), (-1));
                break;
            }
            case 197136: {
                manager.sendPacketWithArg(GameSync.buildMerge(apprenticeCount), (529), (-1));
                break;
            }
            case 197139: {
                manager.sendPacketWithArg(GameSync.buildDismantle(apprenticeCount), (532), (-1));
                break;
            }
            // In the 3282xx responses, pendingAction 0 sends the follow-up request and any other
            // value cancels the pending server exchange.
            case 328202:
                switch ((manager.pendingAction)) {
                    case 0:
                        manager.server.send(523, null, (1), (0));
                        break;

                    default:
                        manager.server.cancel();
                        break;
                }
                break;
            case 328205:
                switch ((manager.pendingAction)) {
                    case 0: {
                        // Player mode 0 sends 527; any other mode sends 526.
                        if (manager.player.mode == 0) {
                            manager.server.send(527, null, (1), (0));
                        } else {
                            manager.server.send(526, null, (1), (0));
                        }
                        break;
                    }
                    default:
                        manager.server.cancel();
                        break;
                }
                break;
            case 328209:
                switch ((manager.pendingAction)) {
                    case 0:
                        manager.server.send(530, selectedInfo, (1), (0));
                        break;
                    default:
                        manager.server.cancel();
                        break;
                }
                break;
            case 328212:
                switch ((manager.pendingAction)) {
                    case 0:
                        switch ((manager.player.mode)) {
                            case 0:
                                manager.server.send(534, null, (1), (0));
                                break;
                            case 1:
                                // Sends (selectedLevel + 1) * 5, so level 2 sends 15; modes other
                                // than 0..2 send nothing.
                                manager.server.send(533, "" + ((selectedLevel + 1) * 5), (1), (0));
                                break;
                            case 2:
                                manager.server.send(535, null, (1), (0));
                                break;
                        }
                        break;
                    default:
                        manager.server.cancel();
                        break;
                }
                break;
        }

        // The action label shown follows buttonCode; codes outside 27..31 show none.
        switch ((((buttonCode)))) {
            case 27:
                GameMain.drawSendButtons("\u9274\u5b9a", 0xff9d39, 0);
                break;

            case 28:
                GameMain.drawSendButtons("\u5408\u6210", 0xff9d39, 0);
                break;


            case 29:
                GameMain.drawSendButtons("\u5f3a\u5316", 0xff9d39, 0);
                break;

            case 30:
                GameMain.drawSendButtons("\u5206\u89e3", 0xff9d39, 0);
                break;

            case 31:
                GameMain.drawSendButtons("\u6253\u5b54", 0xff9d39, 0);
                break;
        }


        // The back button is drawn on every frame regardless of buttonCode.
        GameMain.drawCancelButtons("\u8fd4\u56de", 0xff9d39, 0);
    }
}
