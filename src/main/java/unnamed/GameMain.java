/*
 * Acts as the game's host object. It loads the shared data tables and image archives, owns the
 * stack of five scene layers, paints each frame, supplies common drawing helpers (digit strips,
 * outlined text, soft keys, frames, item tooltips, an on-screen keypad) and queues outgoing
 * packets. While firstRun is true, renderFrame only steps the splash, whose states call
 * loadResources and then loadUi, and loadUi ends in loadGameData. finishLoading then hands over to
 * normal frames. Each later frame applies an injected key, paints the visible layers up to the
 * focused one, packs any filled caches into a packet and drives the connector. updateFocus
 * re-layers the scenes whenever dirtyFlag is set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The data tables, the palette and the music clips are static and shared by every caller. The
 * archives, the scenes and the cache objects are instance fields, so most drawing helpers are
 * instance methods that need this object to be fully loaded first.
 */
public final class GameMain implements WidgetHost, ResultHandler, Listener {
    /**
     * Indexed by pet slot, not by record order, and sized petCount by loadGameData. A slot that
     * has no record in the pet stream stays null here and in petDescriptions.
     */
    static String[] petNames;
    static String[] petDescriptions;
    /**
     * Entry k is skill k's name, taken from the even-numbered strings of the skill text stream.
     * The odd-numbered strings go to textTemplates.
     */
    public static String[] skillNames;
    /**
     * Running start of each skill's run inside skillEffectTypes and skillEffectValues. Skill k's
     * run holds as many entries as byte column 1 of its skillTable row.
     */
    public static short[] skillNameOffsets;
    /**
     * Flattened per-skill effect types, read in one block before all the values. An entry pairs
     * with the skillEffectValues entry at the same index.
     */
    public static short[] skillEffectTypes;
    public static short[] skillEffectValues;
    /**
     * Nine byte columns per skill. Column 1 is the count of per-level entries and column 8 is how
     * many cost values each level holds. loadGameData builds both offset arrays from these two
     * columns.
     */
    public static RecordTable skillTable;
    /**
     * Read from the header of the level-table stream, right after two bytes that are skipped.
     */
    public static short dataRevision;
    public static short dataSubRevision;
    /**
     * Highest valid index of levelExpTable. The array itself is three entries longer, and those
     * trailing entries stay zero.
     */
    public static short levelExpMax;
    public static short tableEMax;
    public static int[] tableB;
    public static int[] tableC;
    /**
     * drawStatusBars uses levelExpTable[level] as the experience bar's total for the player's
     * current level.
     */
    public static int[] levelExpTable;
    public static int[] tableD;
    public static int[] tableE;
    /**
     * Always 16 entries, read last from the level-table stream.
     */
    public static short[] extraValues;
    /**
     * Per-skill format string that skillText fills with that level's cost values.
     */
    private static String[] textTemplates;
    /**
     * Flattened per-skill, per-level cost values. Skill k begins at skillCostOffsets[k] and holds
     * column 1 times column 8 entries in level order.
     */
    private static short[] skillCostTable;
    private static short[] skillCostOffsets;
    private static short tableBMax;
    private static short tableCMax;
    private static short tableDMax;
    public static SoundClip titleMusic;
    static SoundClip[] mapMusic;
    static SoundClip[] battleMusic;
    public static SaveStore saveStore;
    /**
     * Entry 0 is the default text colour, which setTextColor overwrites. Entries 1 to 11 are
     * chosen by the marker characters that drawColoredString reads. The length of 12 limits
     * markers to eleven codes.
     */
    private static int[] colorPalette = {8469776, 255, 98875, 16711680, 7352480, 6497315, 87847, 216166, 4267356,
            3891340, 0, 8469776};
    /**
     * The palette slot in use. It persists across drawColoredString calls, so a colour opened and
     * not closed in one string carries into the next string until setTextColor or
     * restoreColorIndex resets it.
     */
    private static byte colorIndex = 0;
    private static byte savedColorIndex = 0;
    short[] petImageIds;
    byte[] effectFlags;
    /**
     * The four caches are filled by readPackets according to a record tag. getPendingPacket writes
     * them back in the order A, B, C, D.
     */
    public IndexedCache buffSlotA;
    public IndexedCache buffSlotB;
    public IndexedCache buffSlotC;
    public IndexedCache buffSlotD;
    /**
     * Nineteen byte columns. findStatIndex matches columns 0 to 2, and columns 11 to 18 hold the
     * per-slot weights that calcStatValue and calcStatDelta multiply by statMultipliers.
     */
    public RecordTable statTable;
    /**
     * One TileData per animation, 103 in all, loaded in stream order by loadResources.
     */
    TileData[] animationSet;
    StringUtil shopDescriptions;
    public short[] configValues;
    StringUtil textIndex;
    private Bitmapper splashSecond;
    /**
     * Splash step: 0, then 10, then 1, then 20, then 2, then -100 once done. splashTimer and
     * splashCounter time the two images.
     */
    private int splashState;
    private int splashTimer;
    private int splashCounter;
    /**
     * Every scene in a fixed order. updateFocus walks it front to back, so an earlier scene that
     * claims a layer can be replaced by a later one of the same kind.
     */
    private Scene[] panelArray;
    private int frameCounter;
    private long lastFpsTime;
    /**
     * Layers below this index are painted only if they are marked alwaysDraw, and they are flagged
     * inactive.
     */
    private int activePanelIndex;
    private TunnelListener packetDispatcher;
    private PollTask commandQueue;
    /**
     * Five layers, indexed by each scene's kind. Index 4 is the topmost. renderFrame paints from 0
     * upward to the focused layer.
     */
    public Scene[] panels;
    public Scene topPanel;
    /**
     * The highest visible layer. It is the only one whose paint sees the pressed key, and painting
     * stops at its kind.
     */
    public Scene focusPanel;
    public TunnelConnector connector;
    /**
     * Set to -1 each time a packet that waits for a reply is sent through sendPacketToPanelAt.
     */
    public byte pendingCommand;
    private MapActor buttonA;
    private MapActor buttonB;
    private MapActor buttonC;
    private BinArchive backgroundImage;
    /**
     * One more than the highest pet slot stated in the pet stream, so a slot number indexes the
     * pet arrays directly.
     */
    private short petCount;
    /**
     * 256 entries, indexed by (tier << 4) + slot. Entries that are absent from the sparse list in
     * the stat stream stay zero, and a zero entry adds nothing to a stat.
     */
    private int[] statMultipliers;
    private short animationCount;
    /**
     * Texts that effect type 32 looks up by value in drawEffectLine.
     */
    private StringUtil skillDescriptions;
    private Bitmapper splashFirst;
    MapActor[] smallButtons;
    public GameState mainPanel;
    public LoginScreen battlePanel;
    public FightScene chatPanel;
    public TableScreen inventoryPanel;
    public ChatScreen shopPanel;
    public CharacterMenuPanel guildPanel;
    public RechargePanel petPanel;
    public GameMenuScreen friendPanel;
    public MenuScreen messagePanel;
    public ListWidget primaryList;
    public ListWidget secondaryList;
    public ListWidget tertiaryList;
    public BinArchive fontLarge;
    public BinArchive fontSmall;
    public BinArchive fontMedium;
    public BinArchive fontTiny;
    public BinArchive extraArchive;
    InputDialog widgetRoot;
    public GameSync worldPanel;
    short[] petAnimIds;
    /**
     * Recipient id used by the text-input result for field 18.
     */
    int selectedIndex = 0;
    /**
     * Which stats page an identified item's tooltip shows: base stats (true) or the flags view.
     * Key 7 or 16 in drawItemTooltip flips it.
     */
    boolean showBase;
    /**
     * Set by other code to ask updateFocus to re-layer the scenes on its next call. updateFocus
     * clears it.
     */
    public boolean dirtyFlag = false;
    /**
     * True until finishLoading. While it is set, renderFrame only runs the splash and updateFocus
     * does nothing.
     */
    private boolean firstRun = true;

    static {
        int[] slotOrder = {8, 9, 10, 17, 11, 12, 13, 18, 14, 15, 16, 7};
    }

    /**
     * Fills Widget.glyphs with eleven int values before any widget is drawn.
     */
    public GameMain() {
        Widget.glyphs = new int[]{255, 98875, 12582912, 16711680, 6497315, 87847, 216166, 4267356, 3891340, 7352480,
                8469776};
        new StringBuffer();
    }

    /**
     * Draws value as a row of glyph cells from a vertical strip in which glyph n sits n *
     * digitHeight down. Each cell is clipped to one glyph, and the strip is shifted up so the
     * wanted glyph shows. The return is the width drawn. Example: value 42 with minDigits 4 and
     * zeroPad gives "0042" and returns 4 * digitWidth.
     */
    public static int drawDigits(Renderer g, Bitmapper digits, int x, int y, int value, int minDigits, boolean zeroPad,
            int anchor, int digitWidth, int digitHeight) {
        String text = Long.toString(value);
        int length = text.length();
        if (minDigits > length) {
            // '@' padding selects the glyph row past the digits in the strip
            text = new StringBuilder().append((zeroPad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0,
                    minDigits - length)).append(text).toString();
        } else {
            // When the number is already long enough, minDigits becomes the real length, so the
            // width and the loop below use the digit count.
            minDigits = length;
        }
        // Only bits 1, 4 and 8 of the anchor matter. Anchor 17 masks to 1 and centres the row, 24
        // masks to 8 and right-aligns it, while 20 and 36 mask to 4 and leave x as the left edge.
        switch (anchor & 0xd) {
            case 1:
                x -= digitWidth * minDigits >> 1;
                break;
            case 8:
                x -= digitWidth * minDigits;
                break;
            default:
                break;
        }
        g.clipRect(x, y, digitWidth * minDigits, digitHeight);
        for (int k = 0; k < minDigits; k++) {
            g.drawSprite(digits, x, y - (text.charAt(k) - 48) * digitHeight, 20);
            x += digitWidth;
        }
        // The clip is reset to the full 320x480 screen rather than to any earlier clip, so a
        // caller's own clip is lost.
        g.clipRect(0, 0, 320, 480);
        return digitWidth * minDigits;
    }

    /**
     * Returns skill's description for a level, filled with that level's cost values. A level of 0
     * or less is treated as level 1. Example: with two values per level and a cost offset of 10,
     * level 3 starts at 10 + 2 * 2 = 14 and reads entries 14 and 15.
     */
    public static String skillText(int skill, int level) {
        int lv = level <= 0 ? 1 : level;
        byte valueCount = skillTable.getByte((byte) 8, skill);
        int start = (lv - 1) * valueCount + skillCostOffsets[skill];
        short[] values = new short[valueCount];
        for (int k = 0; k < valueCount; k++) {
            values[k] = skillCostTable[start + k];
        }
        return StringUtil.formatValues(textTemplates[skill], values);
    }

    /**
     * Both indices are reset so the next drawColoredString starts in slot 0, which now holds the
     * given colour. The palette is shared, so the change lasts for all later text.
     */
    public static void setTextColor(int color) {
        colorIndex = 0;
        savedColorIndex = 0;
        colorPalette[0] = color;
    }

    /**
     * Registers touch zones on Scene.current, so it must be called while the scene being painted
     * is current. The left zone, id 5, is 60 pixels wide at x 0, and the optional right zone, id
     * 4, sits at x 260.
     */
    public static void addSoftKeyZones(int y, int height, boolean withRight) {
        Scene.current.addButton(5, 0, y, 60, height);
        if (withRight) {
            Scene.current.addButton(4, 320 - 60, y, 60, height);
        }
    }

    /**
     * The zones run from y down to the bottom of the 480-pixel screen.
     */
    public static void addBottomSoftKeyZones(int y, boolean withRight) {
        addSoftKeyZones(y, 480 - y, withRight);
    }

    /**
     * The centre zone uses id 23, the same id that drawCenterSoftKey registers, and is placed at x
     * 130 so its 60 pixels are centred on the 320-pixel screen.
     */
    public static void addAllSoftKeyZones(int y, boolean withRight, boolean withCenter) {
        addBottomSoftKeyZones(y, withRight);
        if (withCenter) {
            Scene.current.addButton(23, 320 - 60 >> 1, y, 60, 480 - y);
        }
    }

    /**
     * Two nested rounded outlines one pixel apart give a two-pixel highlight border.
     */
    public static void drawHighlightBox(Renderer g, int x, int y, int w, int h) {
        g.setColor(15966756);
        g.strokeRoundRect(x, y, w, h, 4, 4);
        g.strokeRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
    }

    /**
     * A thickness of 1 or less draws a one-pixel outline that covers exactly w by h. Thicker
     * borders are four filled bands that stay inside the rectangle.
     */
    public static void drawBorderRect(Renderer g, int x, int y, int w, int h, int thickness, int color) {
        g.setColor(color);
        if (thickness <= 1) {
            g.strokeRect(x, y, w - 1, h - 1);
        } else {
            g.fillRect(x, y, thickness, h);
            g.fillRect(x, y, w, thickness);
            g.fillRect(x + w - thickness, y, thickness, h);
            g.fillRect(x, y + h - thickness, w, thickness);
        }
    }

    /**
     * Draws and handles the mode column to the right of x 270. paintTextInput handles touches left
     * of 270, so the two never act on the same touch. Rows are 38 pixels tall, counted from top. A
     * handled touch clears GameView.touched so it is not acted on again.
     */
    private void drawKeypadButtons(Renderer g, TextInput input, int top, String modeA, String modeB, String modeC) {
        g.setColor(16777215);
        g.drawString("\u5220\u9664", 295, top + 45, 17);
        g.drawString(modeA, 295, top + 83, 17);
        g.drawString(modeB, 295, top + 121, 17);
        g.drawString(modeC, 295, top + 159, 17);
        if (GameView.touched) {
            int touchX = GameView.touchX;
            if (touchX >= 270 && GameView.touchY >= top) {
                // Row 0 is split at x 295 into keys 21 and 22, under the two arrows that
                // paintTextInput draws. Row 1 sends key 67 for the delete label. Rows of 5 or more
                // fall to the default case and do nothing.
                int row = (GameView.touchY - top) / 38;
                switch (row) {
                    case 0:
                        GameView.touched = false;
                        if (touchX < 295) {
                            input.onKeyRelease(21);
                            break;
                        }
                        input.onKeyRelease(22);
                        break;
                    case 1:
                        input.onKeyRelease(67);
                        GameView.touched = false;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        {
                            GameView.touched = false;
                            int mode;
                            // The first character of the label picks the mode ('*' 8, '0' 1, 'A'
                            // 4, 'a' 2). These are the same values that paintTextInput switches on.
                            // The mode changes only if the input supports it.
                            switch ((row == 2 ? modeA : row == 3 ? modeB : modeC).charAt(0)) {
                                case '*':
                                    mode = 8;
                                    break;
                                case '0':
                                    mode = 1;
                                    break;
                                case 'A':
                                    mode = 4;
                                    break;
                                case 'a':
                                    mode = 2;
                                    break;
                                default:
                                    mode = 0;
                                    break;
                            }
                            if (input.isModeActive((byte) mode)) {
                                TextInput.inputMode = (byte) mode;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Measures the whole string for anchors 17 (centre) and 24 (right), then draws it one
     * character at a time so the marker characters can switch colours on the way.
     */
    public static void drawColoredString(Renderer g, String text, int x, int y, int anchor) {
        if (text.length() != 0) {
            switch (anchor) {
                case 17:
                    x -= GameView.font.measureText(text) >> 1;
                    break;
                case 24:
                    x -= GameView.font.measureText(text);
                    break;
                default:
                    break;
            }
            for (int k = 0; k < text.length(); k++) {
                char ch = text.charAt(k);
                // characters from U+2460 switch the palette color on and off
                int code = ch - 9312;
                // A marker opens palette slot code + 1 when no colour is open, and any marker
                // closes an open colour back to slot 0. Example: marker 1, then "abc", then marker
                // 1 again, then "d" draws "abc" in slot 2 and "d" in slot 0. Markers are not drawn
                // and take no width.
                if (code >= 0 && code < colorPalette.length - 1) {
                    if (colorIndex == 0) {
                        colorIndex = (byte) (code + 1);
                    } else {
                        colorIndex = 0;
                    }
                } else {
                    g.setColor(colorPalette[colorIndex]);
                    g.drawChar(ch, x, y, 20);
                    x += GameView.font.measureChar(ch);
                }
            }
        }
    }

    /**
     * The outline colour is drawn at the four one-pixel neighbours first and the fill last, so the
     * fill stays on top.
     */
    public static void drawBorderedString(Renderer g, String text, int x, int y, int anchor, int outline, int fill) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reads, in order: two skipped bytes, two revision shorts, then five tables, each led by an
     * unsigned byte max index and followed by max + 1 ints, and finally 16 shorts. Each array has
     * max + 4 entries, so indexes up to max + 3 read as zero. Example: a max of 50 reads 51 ints
     * into an array of 54.
     */
    public static void loadLevelTables(DataInputStream stream) throws IOException {
        stream.readByte();
        stream.readByte();
        dataRevision = stream.readShort();
        dataSubRevision = stream.readShort();
        levelExpMax = (short) stream.readUnsignedByte();
        levelExpTable = new int[levelExpMax + 4];
        for (int k = 0; k <= levelExpMax; k++) {
            levelExpTable[k] = stream.readInt();
        }
        tableBMax = (short) stream.readUnsignedByte();
        tableB = new int[tableBMax + 4];
        for (int k = 0; k <= tableBMax; k++) {
            tableB[k] = stream.readInt();
        }
        tableCMax = (short) stream.readUnsignedByte();
        tableC = new int[tableCMax + 4];
        for (int k = 0; k <= tableCMax; k++) {
            tableC[k] = stream.readInt();
        }
        tableDMax = (short) stream.readUnsignedByte();
        tableD = new int[tableDMax + 4];
        for (int k = 0; k <= tableDMax; k++) {
            tableD[k] = stream.readInt();
        }
        tableEMax = (short) stream.readUnsignedByte();
        tableE = new int[tableEMax + 4];
        for (int k = 0; k <= tableEMax; k++) {
            tableE[k] = stream.readInt();
        }
        extraValues = new short[16];
        for (int k = 0; k < 16; k++) {
            extraValues[k] = stream.readShort();
        }
    }

    /**
     * Only the outline is drawn here. The text and its fill colour go to Scene.drawTitle.
     */
    public static void drawLeftSoftKey(String text, int color, int outline) {
        GameView.graphics.setColor(outline);
        GameView.graphics.drawString(text, 7, 455, 20);
        GameView.graphics.drawString(text, 5, 455, 20);
        GameView.graphics.drawString(text, 6, 456, 20);
        GameView.graphics.drawString(text, 6, 454, 20);
        // Scene.drawTitle receives the text and its colour, so the outline drawn above sits under
        // whatever drawTitle draws at that spot.
        Scene.drawTitle(text, color);
    }

    /**
     * The outline goes at four one-pixel offsets before the fill, so the fill is not painted over.
     * Anchor is passed straight to drawString.
     */
    public static void drawOutlinedText(Renderer g, String text, int x, int y, int fill, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(text, x + 1, y - 0, anchor);
        g.drawString(text, x - 1, y - 0, anchor);
        g.drawString(text, x, y + 1 - 0, anchor);
        g.drawString(text, x, y - 1 - 0, anchor);
        g.setColor(fill);
        g.drawString(text, x, y - 0, anchor);
    }

    /**
     * Right-aligned (anchor 24) around x 314. The fill and the colour are handed to
     * Scene.drawBottomBar, as the left key hands them to drawTitle.
     */
    public static void drawRightSoftKey(String text, int color, int outline) {
        GameView.graphics.setColor(outline);
        GameView.graphics.drawString(text, 315, 455, 24);
        GameView.graphics.drawString(text, 313, 455, 24);
        GameView.graphics.drawString(text, 314, 456, 24);
        GameView.graphics.drawString(text, 314, 454, 24);
        Scene.drawBottomBar(text, color);
    }

    /**
     * Like drawOutlinedText, but the outline also extends two more pixels below, so the text
     * appears to stand on a three-pixel base.
     */
    public static void drawThickOutlinedText(Renderer g, String text, int x, int y, int fill, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(text, x + 1, y - 0, anchor);
        g.drawString(text, x - 1, y - 0, anchor);
        g.drawString(text, x, y + 1 - 0, anchor);
        g.drawString(text, x, y + 2 - 0, anchor);
        g.drawString(text, x, y + 3 - 0, anchor);
        g.drawString(text, x, y - 1 - 0, anchor);
        g.setColor(fill);
        g.drawString(text, x, y - 0, anchor);
    }

    /**
     * Centred at x 160 and drawn fully here, fill included. It then registers a touch zone with id
     * 23 as wide as the text, from y 443 to the bottom. Example: text 40 pixels wide gives a zone
     * at x 140.
     */
    public static void drawCenterSoftKey(String text, int color, int outline) {
        GameView.graphics.setColor(outline);
        GameView.graphics.drawString(text, 160 + 1, 455, 17);
        GameView.graphics.drawString(text, 160 - 1, 455, 17);
        GameView.graphics.drawString(text, 160, 454, 17);
        GameView.graphics.drawString(text, 160, 456, 17);
        GameView.graphics.setColor(color);
        GameView.graphics.drawString(text, 160, 455, 17);
        int width = GameView.font.measureText(text);
        Scene.current.addButton(23, 320 - width >> 1, 443, width, 37);
    }

    /**
     * Lets a caller draw text that opens or closes colours and then return to the previous slot
     * through restoreColorIndex.
     */
    public static void saveColorIndex() {
        savedColorIndex = colorIndex;
    }

    public static void restoreColorIndex() {
        colorIndex = savedColorIndex;
    }

    /**
     * Linear scan that returns the first row whose columns 0, 1 and 2 equal the three keys, or -1.
     * The columns are read as signed bytes, so keys outside -128 to 127 never match.
     */
    public int findStatIndex(int first, int second, int third) {
        for (int index = 0; index < statTable.rowCount; index++) {
            if (statTable.getByte((byte) 0, index) == first && statTable.getByte((byte) 1, index) == second
                    && statTable.getByte((byte) 2, index) == third) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Multiplier for (tier, slot) times the unsigned weight in column slot + 11 times amount,
     * divided by 100000, worked in long so the product cannot overflow an int. Example: multiplier
     * 50000, weight 4, amount 10 gives 2000000 / 100000 = 20. Slot must be 0 to 7 to stay within
     * the 19 columns.
     */
    public int calcStatValue(int index, short amount, int tier, int slot) {
        return (int) ((0L + (long) statMultipliers[(tier << 4) + slot]
                * (statTable.getByte((byte) (slot + 11), index) & 0xff) * amount) / 100000L);
    }

    /**
     * Sums the weighted base values and the weighted base-plus-added values over slots 0 to 7,
     * then divides their difference once. Rounding happens once on the total rather than per slot,
     * so small per-slot gains are not lost. Both arrays need at least eight entries.
     */
    public int calcStatDelta(int index, short[] baseValues, short[] addedValues, int tier) {
        long total = 0L;
        long base = 0L;
        for (int slot = 0; slot < 8; slot++) {
            int k = (tier << 4) + slot;
            base += (long) statMultipliers[k] * (statTable.getByte((byte) (slot + 11), index) & 0xff) * baseValues[slot];
            total += (long) statMultipliers[k] * (statTable.getByte((byte) (slot + 11), index) & 0xff)
                    * (baseValues[slot] + addedValues[slot]);
        }
        return (int) ((total - base) / 100000L);
    }

    /**
     * Proportional share of maxVal, with zero for an empty total. Example: total 200, part 50,
     * maxVal 56 gives 14. The multiplication is done in long before dividing.
     */
    public int scaleByRatio(long total, long part, int maxVal) {
        return total == 0L ? 0 : (int) (maxVal * part / total);
    }

    /**
     * Packs the four slot bytes with modD in the top byte and modA in the low byte.
     * drawBindStatus reads all four bytes starting from the low byte. drawEquipSlots reads only
     * the low three.
     */
    public int packEquipFlags(Piece item) {
        return (((item.modD & 0xff) << 8 | item.modC & 0xff) << 8 | item.modB & 0xff) << 8 | item.modA & 0xff;
    }

    /**
     * Draws two rows for equipment entry index and returns the y below them, or 0 for a negative
     * index. Row one shows four flag characters from Inventory.equipFlags and the level
     * requirement. Row two shows four class characters from Inventory.durability and a label from
     * Inventory.classFlags. Each part is lit when the bit or level test passes and dimmed when it
     * fails.
     */
    public int drawNpcInfo(Renderer g, int index, int x, int y) {
        int bottom;
        if (index < 0) {
            bottom = 0;
        } else {
            byte races = Inventory.equipFlags[index];
            g.setColor((races >> 0 & 1) > 0 ? 16777215 : 8947848);
            g.drawString("\u4eba", x, y, 20);
            g.setColor((races >> 1 & 1) > 0 ? 16777215 : 8947848);
            g.drawString("\u6697", x + 20, y, 20);
            g.setColor((races >> 2 & 1) > 0 ? 16777215 : 8947848);
            g.drawString("\u725b", x + 40, y, 20);
            g.setColor((races >> 3 & 1) > 0 ? 16777215 : 8947848);
            g.drawString("\u8840", x + 60, y, 20);
            g.setColor(mainPanel.playerPet.level >= Inventory.levelReq[index] ? 8469776 : 8947848);
            g.drawString((int) Inventory.levelReq[index] + "\u7ea7", x + 100, y, 20);
            bottom = y + 24;
            byte classes = Inventory.durability[index];
            g.setColor((classes >> 0 & 1) > 0 ? 16777215 : 8947848);
            // The stance picks which set of four class characters is shown. Stances below 2 use
            // the first set.
            boolean firstFaction = mainPanel.playerPet.stance < 2;
            g.drawString(firstFaction ? "\u6218" : "\u86ee", x, bottom, 20);
            g.setColor((classes >> 1 & 1) > 0 ? 16777215 : 8947848);
            g.drawString(firstFaction ? "\u523a" : "\u6740", x + 20, bottom, 20);
            g.setColor((classes >> 2 & 1) > 0 ? 16777215 : 8947848);
            g.drawString(firstFaction ? "\u6cd5" : "\u90aa", x + 40, bottom, 20);
            g.setColor((classes >> 3 & 1) > 0 ? 16777215 : 8947848);
            g.drawString(firstFaction ? "\u4f20" : "\u5deb", x + 60, bottom, 20);
            byte genders = Inventory.classFlags[index];
            // The label is drawn in the alert colour when the player's subType bit is missing from
            // the mask. A mask of 3 draws an empty string, 1 draws one label, and any other value
            // draws the other label.
            g.setColor((1 << mainPanel.playerPet.subType & genders) > 0 ? 16777215 : 16711680);
            g.drawString(genders == 3 ? "" : genders == 1 ? "\u7537\u88c5" : "\u5973\u88c5", x + 100, bottom, 20);
            bottom += 24;
        }
        return bottom;
    }

    /**
     * Draws a fixed 320x196 box and then stacks 24-pixel lines for a stackable item: name with
     * count, optional tag lines, level, price pair, scope and effects. It returns the height used,
     * line - top + 4. Example: name, level and two effects end at top + 96 and return 100. Text
     * sits at x 10 whatever x is passed.
     */
    public int drawItemInfo(Renderer g, int x, int y, Piece item, long extra) {
        drawRaisedBox(g, x, y, 320, 196);
        short id = item.tableIndex;
        byte count = item.packed;
        byte useType = Inventory.itemKinds[id];
        int top = y + 2;
        short effectStart = Inventory.itemOffsets[id];
        g.setColor(16777215);
        if (count == 1) {
            g.drawString(Inventory.itemNames[id], 0 + 10, top, 20);
        } else {
            g.drawString(Inventory.itemNames[id] + "X" + (int) count, 0 + 10, top, 20);
        }
        int line = top + 24;
        // Index bits 10 to 12 mark the kind that gets the extra label line. Bits 32 to 34 switch
        // the level line to its other label.
        if (item.getIndexBits() >= 10 && item.getIndexBits() <= 12) {
            g.drawString("\u4efb\u52a1\u7269\u54c1", 10, line, 20);
            line += 24;
        }
        if (item.hasFlag(1)) {
            g.drawString("\u4e0d\u53ef\u4ea4\u6613", 10, line, 20);
            line += 24;
        }
        if (Inventory.itemLevels[id] > 0) {
            g.setColor(mainPanel.playerPet.level >= Inventory.itemLevels[id] ? 16777215 : 8947848);
            if (item.getIndexBits() != 32 && item.getIndexBits() != 33 && item.getIndexBits() != 34) {
                g.drawString((int) Inventory.itemLevels[id] + "\u7ea7", 10, line, 20);
            } else {
                g.drawString("\u6750\u6599\u7b49\u7ea7" + (int) Inventory.itemLevels[id] + "\u7ea7", 10, line, 20);
            }
            line += 24;
        }
        // Field 3 of extra decides whether a price pair is shown. Fields 0 and 1 are the two
        // amounts, and 1 - field 2 picks mode 1 or mode 0 in drawNumberPair.
        if (Inventory.decodeField(extra, 3) != 0) {
            drawNumberPair(Inventory.decodeField(extra, 0), Inventory.decodeField(extra, 1), 10, line,
                    1 - Inventory.decodeField(extra, 2), true);
            line += 24;
        }
        // A nonzero field 4 reserves one empty line without drawing anything on it.
        if (Inventory.decodeField(extra, 4) != 0) {
            line += 24;
        }
        if (useType == 14) {
            g.setColor(8469776);
            g.drawString("\u4f5c\u7528\u8303\u56f4\u5168\u4f53", 10, line, 20);
            line += 24;
        }
        // The item's effects start at itemOffsets[id] and run for itemSizes[id] entries. Only an
        // effect that formatEffect can render takes a line, so hidden effects leave no gap.
        for (int k = 0; k < Inventory.itemSizes[id]; k++) {
            int effect = effectStart + k;
            if (Inventory.formatEffect(Inventory.attrA[effect], Inventory.attrB[effect],
                    Inventory.attrS[effect], 0, 0, 0, false, false) != null) {
                drawEffectLine(g, 10, line, item, null, effect, 0);
                line += 24;
            }
        }
        return line - top + 4;
    }

    /**
     * A zero index draws nothing and reports height 0. A negative index is a stackable item and
     * goes to drawItemInfo. Any other index is equipment and goes to the tooltip with the compare
     * piece.
     */
    public int drawItemDetail(Renderer g, int x, int y, Piece item, long extra, int mode, Piece other,
            boolean compare) {
        return item.isZeroIndex() ? 0
                : item.isNegativeIndex() ? drawItemInfo(g, x, y, item, extra)
                : drawItemTooltip(g, x, y, item, other, compare, extra);
    }

    public int drawEquipCompare(Renderer g, int x, int y, Piece item, Piece other) {
        return drawItemTooltip(g, x, y, item, other, false, 0L);
    }

    /**
     * Draws one effect line from the Inventory attribute arrays at effect and always returns y +
     * 24, even for a type it does not draw. For equipment, quality and enhancement come from the
     * piece and scale the value, and the other piece supplies the comparison. For stackable items
     * both are zero.
     */
    public int drawEffectLine(Renderer g, int x, int y, Piece item, Piece other, int effect, int otherEffect) {
        int next = y + 24;
        short otherValue;
        int otherQuality;
        int enhance;
        short value;
        byte param;
        int otherEnhance;
        int quality;
        byte type;
        byte otherParam;
        if (!item.isNegativeIndex()) {
            type = Inventory.attrA[effect];
            param = Inventory.attrB[effect];
            value = Inventory.attrS[effect];
            quality = item.getKind();
            enhance = item.getLevel();
            if (other != null && !other.isZeroIndex()) {
                otherValue = Inventory.attrS[otherEffect];
                otherParam = Inventory.attrB[otherEffect];
                otherQuality = other.getKind();
                otherEnhance = other.getLevel();
            } else {
                otherParam = 0;
                otherQuality = 0;
                otherValue = 0;
                otherEnhance = 0;
            }
        } else {
            type = Inventory.attrA[effect];
            param = Inventory.attrB[effect];
            value = Inventory.attrS[effect];
            quality = 0;
            otherParam = 0;
            otherValue = 0;
            otherQuality = 0;
            otherEnhance = 0;
            enhance = 0;
        }
        g.setColor(16777215);
        // In the duration cases below, param packs a count in its low 5 bits and a unit in its top
        // 3 bits. The unit picks a two-character slot in the label string, which has five slots,
        // so the unit must be 0 to 4. Example: param 69 is unit 2 with count 5.
        switch (type) {
            case 0:
                {
                    int amount = Piece.scaleByLevel(value, enhance, quality);
                    g.drawString(Inventory.levelChars.substring(param * 2, param * 2 + 2) + ":" + amount, x, y, 20);
                    break;
                }
            // The difference is shown only when the compared piece has an effect with the same
            // param in the same position. Equal or greater values are shown with a plus sign,
            // smaller ones with a minus sign in the alert colour.
            case 1:
                {
                    int amount = Piece.scaleByLevel(value, enhance, quality);
                    g.drawString(Inventory.attrChars.substring(param << 1, (param << 1) + 2) + ":" + amount, x,
                            y, 20);
                    if (other != null && otherParam == param) {
                        int otherAmount = Piece.scaleByLevel(otherValue, otherEnhance, otherQuality);
                        int labelWidth = GameView.font.measureText(
                                Inventory.attrChars.substring(param << 1, (param << 1) + 2) + ":" + amount);
                        int diff = amount - otherAmount;
                        if (diff >= 0) {
                            g.setColor(7602024);
                            g.drawString("(+" + Math.abs(diff) + ")", labelWidth + x, y, 20);
                            break;
                        }
                        g.setColor(16711680);
                        g.drawString("(-" + Math.abs(diff) + ")", labelWidth + x, y, 20);
                    }
                    break;
                }
            case 2:
                g.drawString(Inventory.attrChars.substring(param << 1, (param << 1) + 2) + "+" + (int) value
                        + "%", x, y, 20);
                break;
            case 3:
                g.drawString(Inventory.attrChars.substring(0, 2) + ":" + (int) value, x, y, 20);
                break;
            case 4:
                g.drawString(Inventory.attrChars.substring(2, 4) + ":" + (int) value, x, y, 20);
                break;
            case 5:
                g.drawString((int) value + "\u8840\u91cf\u590d\u6d3b", x, y, 20);
                break;
            case 6:
                {
                    byte useType = Inventory.itemKinds[item.tableIndex];
                    g.drawString(new StringBuilder().append(useType == 3 ? "\u4e00\u5217" : "").append("\u56de\u590d")
                            .append(value).append("%\u751f\u547d").toString(), x, y, 20);
                    break;
                }
            case 7:
                {
                    byte useType = Inventory.itemKinds[item.tableIndex];
                    g.drawString(new StringBuilder().append(useType == 3 ? "\u4e00\u5217" : "").append("\u56de\u590d")
                            .append(value).append("%\u9b54\u6cd5").toString(), x, y, 20);
                    break;
                }
            case 8:
                g.drawString((int) value + "%\u8840\u91cf\u590d\u6d3b", x, y, 20);
                break;
            case 9:
                g.drawString("\u89e3\u9664\u72b6\u6001", x, y, 20);
                if (param == 5) {
                    g.drawString("\u5c01\u9b54", x + 80, y, 20);
                }
                if (param == 84) {
                    g.drawString("\u7761\u7720", x + 80, y, 20);
                }
                if (param == 98) {
                    g.drawString("\u4e2d\u6bd2", x + 80, y, 20);
                }
                break;
            case 12:
                g.drawString((int) value + (param == 83 ? "\u9632\u77f3\u5316"
                        : param == 81 ? "\u9632\u6655" : param == 84 ? "\u9632\u7761" : param == 85 ? "\u9632\u5c01" : "")
                        + "\u7b49\u7ea7", x, y, 20);
                break;
            case 13:
                {
                    // param is mapped through FightScene.tierTable to pick one character from
                    // Inventory.elementChars.
                    String element = "" + Inventory.elementChars.charAt(FightScene.tierTable[param]);
                    g.drawString(element + "\u62b5\u6297%" + (int) value, x, y, 20);
                    break;
                }
            case 16:
            case 17:
            case 18:
            case 19:
            case 46:
                {
                    int unit = param >> 5;
                    String duration = (param & 0x1f)
                            + "\u5c0f\u65f6 \u5929 \u5468 \u6708 \u5e74".substring(unit * 2, unit * 2 + 2);
                    g.drawString(StringUtil.format(Inventory.descriptionTemplates[type],
                            new String[]{"" + (int) value, duration}), x, y, 20);
                    break;
                }
            case 21:
                g.drawString("\u5b75\u5316\u5ba0\u7269" + petNames[value], x, y, 20);
                break;
            case 22:
                g.drawString("\u5b66\u4f1a" + skillNames[value], x, y, 20);
                break;
            case 26:
                g.drawString((int) value + "\u683c\u5305", x, y, 20);
                break;
            case 27:
                g.drawString((int) param + "\u7ea7\u9576\u5d4c\u5b9d\u77f3", x, y, 20);
                break;
            case 29:
                if (value == 12) {
                    g.drawString("\u79fb\u52a8\u901f\u5ea6+50%", x, y, 20);
                    break;
                }
                g.drawString("\u79fb\u52a8\u901f\u5ea6+100%", x, y, 20);
                break;
            case 30:
                g.drawString("\u53ef\u6309*\u952e\u5207\u9047\u654c", x, y, 20);
                break;
            case 32:
                g.drawString(skillDescriptions.get(value), x, y, 20);
                break;
            case 33:
                g.drawString("\u7f6a\u6076\u503c\u51cf\u5c11" + (int) value, x, y, 20);
                break;
            case 34:
                {
                    int unit = param >> 5;
                    String duration = (param & 0x1f)
                            + "\u5c0f\u65f6 \u5929 \u5468 \u6708 \u5e74".substring(unit * 2, unit * 2 + 2);
                    g.drawString(duration + "\u5185\u65e0\u6cd5\u88abPK", x, y, 20);
                    break;
                }
            case 35:
                g.drawString("\u968f\u673a\u83b7\u53d6" + (int) value
                        + "\u7ea7\u5185\u4f18\u79c0\u6216\u4ee5\u4e0a\u88c5\u5907", x, y, 20);
                break;
            case 37:
                {
                    int unit = param >> 5;
                    String duration = (param & 0x1f)
                            + "\u5c0f\u65f6 \u5929 \u5468 \u6708 \u5e74".substring(unit * 2, unit * 2 + 2);
                    g.drawString(duration + "\u6218\u6597\u540e\u6ee1\u8840", x, y, 20);
                    break;
                }
            case 38:
                {
                    int unit = param >> 5;
                    String duration = (param & 0x1f)
                            + "\u5c0f\u65f6 \u5929 \u5468 \u6708 \u5e74".substring(unit * 2, unit * 2 + 2);
                    g.drawString(duration + "\u5185\u6218\u6597\u540e\u6ee1\u84dd", x, y, 20);
                    break;
                }
            case 43:
                g.drawString("\u516c\u4f1a\u8d21\u732e\u589e\u52a0" + (int) value, x, y, 20);
                break;
            case 44:
                g.drawString("\u516c\u4f1a\u5efa\u8bbe\u5ea6" + (int) value, x, y, 20);
                break;
            case 45:
                g.drawString("\u5f53\u524d\u5ba0\u7269\u4eb2\u5bc6" + (int) value, x, y, 20);
                break;
            case 47:
                if (param == 0) {
                    g.drawString("\u589e\u52a0\u89d2\u8272\u7ecf\u9a8c:" + (int) value, x, y, 20);
                }
                if (param == 1) {
                    g.drawString("\u89d2\u8272\u7ecf\u9a8c+" + (int) value + "*\u7b49\u7ea7\u7684\u5e73\u65b9", x, y,
                            20);
                }
                break;
            case 48:
                g.drawString("\u5f3a\u5316" + (int) value + "\u7ea7\u53ca\u4ee5\u4e0a\u88c5\u5907", x, y, 20);
                break;
            case 49:
                g.drawString(StringUtil.token("\u516c\u4f1a\u6218|\u9635\u8425\u6218|", '|', param) + "\u58f0\u671b+"
                        + (int) value, x, y, 20);
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                {
                    // Types 50 to 60 map to combat stats 0 to 10, using the same two-character
                    // labels as attrChars.
                    int stat = type - 50;
                    int unit = param >> 5;
                    String duration = (param & 0x1f)
                            + "\u5c0f\u65f6 \u5929 \u5468 \u6708 \u5e74".substring(unit * 2, unit * 2 + 2);
                    g.drawString(duration + Inventory.attrChars.substring(stat << 1, (stat << 1) + 2) + "+"
                            + (int) value, x, y, 20);
                    break;
                }
            case 61:
                g.drawString("\u804c\u4e1a:" + guildPanel.getClassName(param, guildPanel.isSmallIndex(mainPanel.playerPet.stance)),
                        x, y, 20);
                break;
            case 73:
                g.drawString("\u6709\u6548\u671f\u622a\u6b62" + (int) param + "\u6708" + (int) value + "\u65e5", x, y,
                        20);
                break;
            case 74:
                g.drawString("\u53d8\u8eab\u4e3a" + petNames[param & 0xff] + "\u6301\u7eed" + (int) value
                        + "\u5c0f\u65f6", x, y, 20);
                break;
            case 75:
                // Piece.BASIC is shared scratch state. A stackable result shows its name with
                // param as the count. Otherwise the piece is set again with param as its second
                // field so drawItemName can show it. Callers must not expect BASIC to keep a value
                // across this call.
                Piece.BASIC.init(value, (byte) 0, (byte) 0);
                if (Piece.BASIC.isNegativeIndex()) {
                    g.drawString("\u83b7\u5f97" + Inventory.itemNames[Piece.BASIC.tableIndex] + "X" + (int) param, x, y, 20);
                    break;
                }
                Piece.BASIC.init(value, (byte) param, (byte) 0);
                drawItemName(g, x, y, Piece.BASIC, 20);
                break;
            case 76:
                if (value != 0) {
                    Piece.BASIC.init(value, (byte) 0, (byte) 0);
                    g.drawString("\u5408\u6210:" + (Piece.BASIC.isNegativeIndex() ? Inventory.itemNames[Piece.BASIC.tableIndex]
                            : Inventory.equipNames[Piece.BASIC.tableIndex]), x, y, 20);
                }
                break;
            case 77:
                g.drawString("\u5408\u6210" + StringUtil.token(friendPanel.qualityLabels, '|', param) + "\u51e0\u7387"
                        + (int) value + "%", x, y, 20);
                break;
            case 78:
                if (value == 0) {
                    g.drawString((int) param + "\u7ea7\u56fe\u7eb8", x, y, 20);
                    break;
                }
                Piece.BASIC.init(value, (byte) 0, (byte) 0);
                g.drawString("\u7279\u6b8a\u6750\u6599:" + (Piece.BASIC.isNegativeIndex()
                        ? Inventory.itemNames[Piece.BASIC.tableIndex] : Inventory.equipNames[Piece.BASIC.tableIndex]), x, y, 20);
                break;
            case 79:
                // Piece.BLOCK is shared scratch, set to the item type so that its table index
                // names the exchanged item.
                Piece.BLOCK.setType(value, 1);
                g.drawString((int) param + "\u4e2a\u6362\u53d6" + Inventory.itemNames[Piece.BLOCK.tableIndex], x, y, 20);
                break;
            case 81:
                g.drawString("\u968f\u673a\u83b7\u53d6" + (int) value + "\u7ea7\u5b9d\u77f3", x, y, 20);
                break;
            default:
                break;
        }
        return next;
    }

    /**
     * Equipment tooltip. It draws the box and the name, then either the identified item's base
     * stats page or the flags and effects page, and returns the bottom y, or 0 for a negative
     * index. The name is indented 10 pixels past the other lines.
     */
    public int drawItemTooltip(Renderer g, int x, int y, Piece item, Piece other, boolean compare, long extra) {
        int bottom;
        if (item.tableIndex < 0) {
            bottom = 0;
        } else {
            drawRaisedBox(g, x, y, 320, 196);
            g.setColor(16777215);
            int top = y + 2;
            int left = x + 10;
            drawItemName(g, left + 10, top, item, 20);
            int line = top + 24;
            boolean identified = item.extra > 0;
            if (identified && showBase) {
                bottom = drawItemSummary(g, left, line, item);
            } else {
                bottom = drawItemWithFlags(g, left, line, item, other, compare, extra);
            }
            String label = showBase ? "\u57fa\u672c\u5c5e\u6027" : "\u8ffd\u52a0\u5c5e\u6027";
            if (identified) {
                // Registers touch zone 7, the same key that flips showBase below, so tapping the
                // label switches pages.
                CharacterMenuPanel.current.addButton(7, left, bottom, 320, 24);
                drawOutlinedText(g, "\u70b9\u51fb\u67e5\u770b" + label, left, bottom, 16745472, 4000015, 20);
                bottom += 24;
            }
            // The key is read after drawing, so a flip shows on the next frame's tooltip.
            switch (GameView.pressedKey) {
                case 7:
                    showBase = !showBase;
                    break;
                case 16:
                    showBase = !showBase;
                    break;
                default:
                    break;
            }
        }
        return bottom;
    }

    /**
     * One line: bind status and, for items with a nonzero quality, an identified suffix, followed
     * by up to four socket icons placed after the measured text. It returns y + 24.
     */
    public int drawBindStatus(Renderer g, Piece item, int x, int y) {
        boolean bound = item.hasFlag(1);
        boolean identified = item.extra > 0;
        int quality = item.getKind();
        String bindText;
        if (bound) {
            g.setColor(16766720);
            bindText = "\u5df2\u7ed1\u5b9a";
        } else {
            g.setColor(16711680);
            bindText = "\u672a\u7ed1\u5b9a";
        }
        String identifyText;
        if (quality != 0) {
            if (identified) {
                identifyText = "\uff08\u5df2\u9274\u5b9a\uff09";
            } else {
                identifyText = "\uff08\u672a\u9274\u5b9a\uff09";
            }
        } else {
            identifyText = "";
        }
        g.drawString(bindText + identifyText, x, y, 20);
        int iconX = GameView.font.measureText(bindText + identifyText) + x;
        int sockets = packEquipFlags(item);
        for (int k = 0; k < 4; k++) {
            // A socket value of 1 gets icon entry 29. Any other nonzero value is a gem type,
            // packed with category 47. A gem that indexOfItem cannot find is skipped, and no space
            // is taken for it.
            int socket = sockets >>> k * 8 & 0xff;
            if (socket != 0) {
                if (socket == 1) {
                    g.drawSprite(fontLarge.getEntry(29), iconX, y, 20);
                    iconX += 20;
                } else {
                    short gemIndex = Inventory.indexOfItem(Piece.pack(47, socket));
                    if (gemIndex >= 0) {
                        short icon = Inventory.itemExtras[gemIndex];
                        GameView.drawRegion(fontTiny.getEntry((icon >> 4) + 22), iconX, y, (icon & 0xf) * 16, 0, 16,
                                16);
                        iconX += 20;
                    }
                }
            }
        }
        return y + 24;
    }

    /**
     * position packs a segment index in its top 8 bits and an offset in its low 24 bits. The step
     * is added and whole segments are carried forward. Example: lengths {5, 3}, count 2, offset 4,
     * step 3 gives 7, which passes segment 0 and leaves 2, so the result is (1 << 24) + 2. Running
     * past the end gives count << 24 with offset 0.
     */
    public int advancePosition(int[] lengths, int step, int count, int position) {
        int index = position >> 24;
        int offset = 0xffffff & position;
        int result;
        if (index >= count) {
            result = (count << 24) + 0;
        } else {
            int remaining;
            for (remaining = offset + step; index < count && lengths[index] <= remaining; remaining -= lengths[index],
                    index++) {}
            if (index >= count) {
                index = count;
                remaining = 0;
            }
            result = (index << 24) + remaining;
        }
        return result;
    }

    /**
     * 268435455 is the empty marker for pendingKey and pressedKey. An injected key is moved into
     * pressedKey once and cleared, so it is handled in exactly one frame.
     */
    protected void applyPendingKey() {
        if (messagePanel.pendingKey != 268435455) {
            GameView.pressedKey = messagePanel.pendingKey;
            messagePanel.pendingKey = 268435455;
        }
    }

    /**
     * Draws up to two labelled numbers: sprite 119 before first and sprite 117 before second, each
     * followed by 11-pixel digits from strip 124. Mode 0 shows second only, 1 shows first only,
     * and 2 shows both. When leftAligned is false, x is the right edge and the widths are
     * subtracted from it.
     */
    public void drawNumberPair(int first, int second, int x, int y, int mode, boolean leftAligned) {
        String firstText = "" + first;
        String secondText = "" + second;
        int firstWidth = fontLarge.imageWidth(119) + firstText.length() * 11;
        int labelWidth = fontLarge.imageWidth(117);
        int secondWidth = secondText.length() * 11 + labelWidth;
        // The data overrides the requested mode whenever either value is nonzero. A zero second
        // forces mode 1, and a zero first forces mode 0. Example: first 120, second 0 shows only
        // first. When both are zero the passed mode stands.
        if (second != 0 || first != 0) {
            mode = second == 0 ? 1 : mode;
            if (first == 0) {
                mode = 0;
            }
        }
        switch (mode) {
            case 0:
                {
                    if (!leftAligned) {
                        x -= secondWidth;
                    }
                    GameView.graphics.drawSprite(fontLarge.getEntry(117), x, y, 20);
                    // The label's width must be read from fontLarge.current before getEntry(124)
                    // in the call below replaces current with the digit strip.
                    int digitsX = x + fontLarge.current.getWidth();
                    drawDigits(GameView.graphics, fontLarge.getEntry(124), digitsX, y, second, 0, false, 20, 11, 12);
                    break;
                }
            case 1:
                {
                    if (!leftAligned) {
                        x -= firstWidth;
                    }
                    GameView.graphics.drawSprite(fontLarge.getEntry(119), x, y, 20);
                    int digitsX = x + fontLarge.current.getWidth();
                    drawDigits(GameView.graphics, fontLarge.getEntry(124), digitsX, y, first, 0, false, 20, 11, 12);
                    break;
                }
            case 2:
                {
                    if (!leftAligned) {
                        x = x - secondWidth - firstWidth;
                    }
                    GameView.graphics.drawSprite(fontLarge.getEntry(119), x, y, 20);
                    int digitsX = x + fontLarge.current.getWidth();
                    drawDigits(GameView.graphics, fontLarge.getEntry(124), digitsX, y, first, 0, false, 36, 11, 12);
                    // The second label starts after the first number's digits, at 11 pixels per
                    // character of firstText.
                    int secondX = firstText.length() * 11 + digitsX;
                    GameView.graphics.drawSprite(fontLarge.getEntry(117), secondX, y, 20);
                    int secondDigitsX = secondX + fontLarge.current.getWidth();
                    drawDigits(GameView.graphics, fontLarge.getEntry(124), secondDigitsX, y, second, 0, false, 20, 11,
                            12);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Shows messagePanel's waiting state with the given message id, scene and two values. Every
     * sendPacket variant that waits for a reply ends here.
     */
    protected void dispatchToPanel(int id, Scene scene, int first, int second) {
        messagePanel.showWaiting(id, scene, first, second);
    }

    @Override
    public void onInputResult(int field, String text) {
        switch (field) {
            case 0:
                battlePanel.setUsername(text);
                break;
            case 1:
                battlePanel.setPassword(text);
                break;
            case 2:
                battlePanel.setCharName(text);
                break;
            case 3:
                shopPanel.appendInput(text);
                break;
            case 4:
                guildPanel.setTitle(text);
                break;
            case 12:
                friendPanel.emptyText = text;
                // An empty entry is stored but shows no message.
                if (!friendPanel.emptyText.equals("")) {
                    messagePanel.show(220, friendPanel.emptyText, 1, 1);
                }
                break;
            case 13:
                // The recipient is column 0 of friendTable at the row given by the focused cell's
                // context index.
                queuePacket(shopPanel.buildMessagePacket((byte) 1,
                        guildPanel.friendTable.getIntValue(0, primaryList.focusedCell.parent.context.index), text, false), true);
                friendPanel.requestHide();
                break;
            case 14:
                // Uses the selected player of the player list, entry playerIndex - 1.
                queuePacket(shopPanel.buildMessagePacket((byte) 1,
                        guildPanel.playerTable.getIntValue(0, guildPanel.playerIndex - 1), text, false), true);
                friendPanel.requestHide();
                break;
            case 15:
                queuePacket(shopPanel.buildMessagePacket((byte) 1,
                        guildPanel.playerTable.getIntValue(0, guildPanel.playerIndex - 1), text, false), true);
                friendPanel.requestHide();
                break;
            case 16:
                {
                    shopPanel.inputBuffer.append(text);
                    break;
                }
            case 17:
                // Type 2 messages go to the id held in the player pet's timer field rather than to
                // a selected row.
                queuePacket(shopPanel.buildMessagePacket((byte) 2, mainPanel.playerPet.timer, text, false), true);
                break;
            case 18:
                queuePacket(shopPanel.buildMessagePacket((byte) 1, selectedIndex, text, false), true);
                friendPanel.requestHide();
                break;
            case 19:
                battlePanel.setToken(text);
                break;
            case 20:
                friendPanel.chatText = text;
                messagePanel.show(511, text, 1, 1);
                break;
            case 21:
                // The request is sent only when the text equals the fixed code "654321". Any other
                // text shows message 26 and sends nothing. Fields 22, 23, 25 and 26 follow the
                // same rule.
                if (text.equals("654321")) {
                    sendPacketWithId(GameSync.buildPetReleaseRequest(guildPanel.petIndex), 212);
                    break;
                }
                messagePanel.show(26, null, 1, 0);
                break;
            case 22:
                if (text.equals("654321")) {
                    sendPacketWithArg(worldPanel.buildDropRequest(0, friendPanel.currentPetIndex, 0), 144, 145);
                    break;
                }
                messagePanel.show(26, null, 1, 0);
                break;
            case 23:
                if (text.equals("654321")) {
                    // enabledFeatures is cleared before the request goes out.
                    PacketDispatcher.enabledFeatures = 0;
                    // The member list is offset by one, so the row index is selected + 1 +
                    // scrollOffset.
                    sendPacketWithId(Loader.instance.buildRequest(PollTask.selectedServer,
                            mainPanel.units[battlePanel.selected + 1 + battlePanel.scrollOffset].timer), 176);
                    break;
                }
                messagePanel.show(26, null, 1, 0);
                break;
            case 24:
                // The text is passed to SmsSender together with battlePanel, and message 547 is
                // shown at once.
                SmsSender.send("12114", "\u5929\u5730\u6e38 4 " + text, 1, battlePanel);
                messagePanel.show(547, null, 1, 0);
                break;
            case 25:
                if (text.equals("654321")) {
                    sendPacketWithArg(GameSync.buildDisbandGuildRequest(), 66, 67);
                    break;
                }
                messagePanel.show(26, null, 1, 0);
                break;
            case 26:
                if (text.equals("654321")) {
                    byte index = primaryList.focusedCell.parent.context.index;
                    // Sends column 0 and column 7 of memberTable at the focused cell's row, the
                    // latter limited to 30.
                    sendPacketWithArg(CharacterMenuPanel.buildStringPacket(guildPanel.memberTable.getIntValue(0, index),
                            guildPanel.memberTable.getString(7, index), 30), 85, 87);
                    break;
                }
                messagePanel.show(26, null, 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Splash state machine. State 0 only puts the first image up, so the slow loadResources in
     * state 10 runs one frame later with that image visible. State 1 keeps it for about 21 frames.
     * State 20 shows the second image while loadUi runs. State 2 holds it for 20 frames and then
     * calls finishLoading.
     */
    protected void drawSplash(Renderer g) throws IOException {
        // Both images are loaded once from archive 'l'. They are dropped again as each one is
        // finished with.
        if (splashSecond == null) {
            BinArchive archive = new BinArchive('l', 0, 0);
            splashFirst = archive.nextImage();
            splashSecond = archive.nextImage();
            archive.close();
        }
        GameView.clearScreen(16777215);
        switch (splashState) {
            case 0:
                g.drawSprite(splashFirst, 160, 240, 3);
                splashState = 10;
                break;
            case 1:
                splashTimer--;
                if (splashTimer < 0) {
                    splashFirst = null;
                    g.drawSprite(splashSecond, 160, 240, 3);
                    splashState = 20;
                    break;
                }
                g.drawSprite(splashFirst, 160, 240, 3);
                break;
            case 2:
                g.drawSprite(splashSecond, 160, 240, 3);
                splashCounter++;
                if (splashCounter == 20) {
                    System.gc();
                    // finishLoading clears firstRun, so drawSplash is not called again after this
                    // point.
                    finishLoading();
                    splashSecond = null;
                    splashState = -100;
                }
                break;
            case 10:
                g.drawSprite(splashFirst, 160, 240, 3);
                splashTimer = 20;
                // If loadResources throws, splashState stays 10, and renderFrame discards the
                // exception, so the load is tried again on the next frame.
                loadResources();
                splashState = 1;
                break;
            case 20:
                g.drawSprite(splashSecond, 160, 240, 3);
                loadUi();
                splashState = 2;
                break;
            default:
                break;
        }
    }

    /**
     * A 12-pixel raised strip across the top with the default frame filling the rest of the
     * height.
     */
    public void drawScreenPanel(Renderer g, int y, int height) {
        drawRaisedBox(g, 0, y, 320, 12);
        drawDefaultFrame(g, 0, y + 12, 320, height - 12);
    }

    /**
     * Nine-slice frame from fontLarge entries 108 (corner), 109 (side) and 110 (top and bottom
     * edge). Each getEntry sets fontLarge.current, which the size reads and draws that follow use.
     * The fill is inset 4 pixels. Sides and edges are tiled under clips so the last tile is cut,
     * and the corners go last, on top.
     */
    public void drawFrame(Renderer g, int x, int y, int w, int h, int fill) {
        fontLarge.getEntry(108);
        int cornerWidth = fontLarge.current.getWidth();
        int cornerHeight = fontLarge.current.getHeight();
        g.setColor(fill);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        fontLarge.getEntry(109);
        int sideWidth = fontLarge.current.getWidth();
        int sideHeight = fontLarge.current.getHeight();
        int row = y + cornerHeight;
        g.clipRect(x, row, w, h - cornerHeight * 2);
        for (; row < y + h - cornerHeight; row += sideHeight) {
            g.drawSprite(fontLarge.current, x, row, 20);
            // drawImage with transform 2 places the side tile on the right-hand edge. The edges
            // below use 3 and the corners use 2, 1 and 3 in the same way.
            GameView.drawImage(fontLarge.current, x + w - sideWidth, row, 2);
        }
        fontLarge.getEntry(110);
        int edgeWidth = fontLarge.current.getWidth();
        int edgeHeight = fontLarge.current.getHeight();
        int column = x + cornerWidth;
        g.clipRect(column, y, w - cornerWidth * 2, h);
        for (; column < x + w - cornerWidth; column += edgeWidth) {
            g.drawSprite(fontLarge.current, column, y, 20);
            GameView.drawImage(fontLarge.current, column, y + h - edgeHeight, 3);
        }
        // The clip is reset to the full screen before the corners, which lie outside the side and
        // edge clips.
        g.clipRect(0, 0, 320, 480);
        fontLarge.getEntry(108);
        g.drawSprite(fontLarge.current, x, y, 20);
        GameView.drawImage(fontLarge.current, x + w - cornerWidth, y, 2);
        GameView.drawImage(fontLarge.current, x, y + h - cornerHeight, 1);
        GameView.drawImage(fontLarge.current, x + w - cornerWidth, y + h - cornerHeight, 3);
    }

    /**
     * Shadow fill first, then an inner outline in the fill colour and an outer outline in the
     * border colour, both rounded with radius 2.
     */
    public void drawRoundPanel(Renderer g, int x, int y, int w, int h, int shadow, int fill, int border) {
        g.setColor(shadow);
        g.fillRoundRect(x - 2, y - 3, w + 4, h, 2, 2);
        g.setColor(fill);
        g.strokeRoundRect(x - 1, y - 2, w + 2, h - 2, 2, 2);
        g.setColor(border);
        g.strokeRoundRect(x - 2, y - 3, w + 4, h, 2, 2);
    }

    /**
     * Draws the player's (and optionally the pet's) bars over background sprite 87, then the buff
     * icons. drawBarFill paints over the empty part of each bar, so the bar graphic underneath
     * shows the filled part. Numbers are optional and use the 5x7 digit strip 49.
     */
    public void drawStatusBars(Renderer g, int x, int y, int hp, int mp, int maxHp, int maxMp, int petHp, int petMp,
            int petExp, int petMaxHp, int petMaxMp, int petMaxExp, boolean showNumbers, boolean showExp,
            boolean showPet) {
        // Without a pet, the background is clipped to its left 98x24, so only the player half
        // shows. The clip is replaced by the portrait clip right after.
        if (!showPet) {
            g.clipRect(x, y, 98, 24);
        }
        g.drawSprite(fontLarge.getEntry(87), x, y, 20);
        g.clipRect(x + 2, y + 2, 24, 20);
        short looks = mainPanel.playerPet.stats[0];
        // The portrait frame comes from fontSmall at stats[0] + 80, centred in a 24x20 clip.
        g.drawSprite(fontSmall.getEntry(looks + 80), x + 2 + 12, y + 2 + 10, 3);
        g.clipRect(0, 0, 320, 480);
        drawBarFill(g, x + 39, y + 3, 56, 5, maxHp, hp, 0);
        if (showNumbers) {
            drawDigits(g, fontLarge.getEntry(49), x + 39 + 4, y + 3, hp, 0, false, 20, 5, 7);
        }
        drawBarFill(g, x + 39, y + 10, 56, 5, maxMp, mp, 0);
        if (showNumbers) {
            drawDigits(g, fontLarge.getEntry(49), x + 39 + 4, y + 10, mp, 0, false, 20, 5, 7);
        }
        if (showExp) {
            // At level 50 the value passed is 0, so the whole experience bar is covered.
            drawBarFill(g, x + 40, y + 16, 55, 4, levelExpTable[mainPanel.playerPet.level],
                    mainPanel.playerPet.level == 50 ? 0 : worldPanel.flagsValue, 0);
        }
        if (showPet) {
            drawBarFill(g, x + 136, y + 4, 30, 3, petMaxHp, petHp, 0);
            if (showNumbers) {
                drawDigits(g, fontLarge.getEntry(49), x + 136 + 10, y + 4 - 2, petHp, 0, false, 20, 5, 7);
            }
            drawBarFill(g, x + 136, y + 11, 30, 3, petMaxMp, petMp, 0);
            if (showNumbers) {
                drawDigits(g, fontLarge.getEntry(49), x + 136 + 10, y + 11 - 2, petMp, 0, false, 20, 5, 7);
            }
            if (showExp) {
                drawBarFill(g, x + 138, y + 17, 28, 2, petMaxExp, petExp, 0);
            }
        }
        // Buff icons stack right-aligned at x 320 from y 92, 18 pixels apart. shownKinds keeps one
        // icon per kind even when several rows share a kind. Kinds 1 and 4 appear only while their
        // amount is positive, and kinds without a case draw nothing.
        if (mainPanel.isVisible()) {
            int shownKinds = 0;
            int iconY = 92;
            for (int k = 0; k < worldPanel.buffs.rowCount; k++) {
                byte kind = worldPanel.buffs.getByte((byte) 0, k);
                int amount = worldPanel.buffs.getIntValue(1, k);
                if ((1 << kind & shownKinds) == 0) {
                    shownKinds |= 1 << kind;
                    switch (kind) {
                        case 1:
                            if (amount > 0) {
                                g.drawSprite(fontLarge.getEntry(40), 320, iconY, 24);
                                iconY += 18;
                            }
                            break;
                        case 3:
                            g.drawSprite(fontLarge.getEntry(44), 320, iconY, 24);
                            iconY += 18;
                            break;
                        case 4:
                            if (amount > 0) {
                                g.drawSprite(fontLarge.getEntry(39), 320, iconY, 24);
                                iconY += 18;
                            }
                            break;
                        case 6:
                            g.drawSprite(fontLarge.getEntry(43), 320, iconY, 24);
                            iconY += 18;
                            break;
                        case 7:
                            g.drawSprite(fontLarge.getEntry(42), 320, iconY, 24);
                            iconY += 18;
                            break;
                        case 8:
                            g.drawSprite(fontLarge.getEntry(41), 320, iconY, 24);
                            iconY += 18;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws a 16x16 icon with a 19x19 frame, and nothing for a negative table index. The icon
     * value's high bits pick the sheet, offset 22 for stackable items and 10 for equipment, and
     * its low 4 bits pick the 16-pixel column. Example: icon 53 on a stackable item reads entry 25
     * at x offset 80.
     */
    public void drawItemIcon(Renderer g, int x, int y, Piece item) {
        byte count = item.packed;
        short id = item.tableIndex;
        if (id >= 0) {
            if (item.isNegativeIndex()) {
                short icon = Inventory.itemExtras[id];
                GameView.drawRegion(fontTiny.getEntry((icon >> 4) + 22), x, y, (icon & 0xf) * 16, 0, 16, 16);
                // Only stackable items with a positive count get the small count digits, using 4x5
                // strip 50.
                if (count > 0) {
                    drawDigits(g, fontLarge.getEntry(50), x + 2, y + 2, count, 0, false, 20, 4, 5);
                }
            } else {
                short icon = Inventory.extras[id];
                GameView.drawRegion(fontTiny.getEntry((icon >> 4) + 10), x, y, (icon & 0xf) * 16, 0, 16, 16);
            }
            g.setColor(16776960);
            g.strokeRect(x - 1, y - 1, 19, 19);
        }
    }

    /**
     * Name, quality label and an enhancement suffix of "  +n" when n is nonzero, outlined in
     * colours chosen by quality. Quality 3 keeps the default outline. Quality 0 and values above 6
     * use the default text colour. Nothing is drawn for a negative index.
     */
    public void drawItemName(Renderer g, int x, int y, Piece item, int anchor) {
        int outline = 3355158;
        if (item.tableIndex >= 0) {
            int quality = item.getKind();
            int enhance = item.getLevel();
            String enhanceText = enhance != 0 ? "  +" + enhance : "";
            String qualityText = qualityName(quality);
            int color;
            switch (quality) {
                case 1:
                    outline = 2432572;
                    color = 7602024;
                    break;
                case 2:
                    outline = 1782066;
                    color = 61183;
                    break;
                case 3:
                    color = 12345343;
                    break;
                case 4:
                    outline = 1782066;
                    color = 16746752;
                    break;
                case 5:
                case 6:
                    outline = 1782066;
                    color = 16746752;
                    break;
                default:
                    color = 16777215;
                    break;
            }
            drawOutlinedText(g, Inventory.equipNames[item.tableIndex] + qualityText + enhanceText, x, y, color, outline,
                    anchor);
        }
    }

    /**
     * Full-screen comparison of item against other: 8 base stats, then 11 combat stats, two per
     * row at x 10 and x 160, each value 40 pixels right of its label. Each value reads like
     * "12(+3)", coloured by whether it is equal, higher or lower. "--" means both values are zero.
     */
    public void drawCompareStats(Renderer g, Piece item, Piece other) {
        drawDefaultFrame(g, 0, 0, 320, 480);
        int[] base = item.computeSums(true);
        int[] combat = item.computeRates(true);
        int[] otherBase = other.computeSums(false);
        int[] otherCombat = other.computeRates(false);
        g.setColor(8469776);
        g.drawString("\u57fa\u7840\u5c5e\u6027", 160, 10, 17);
        int py = 34;
        for (int k = 0; k < 8; k++) {
            int px = k % 2 == 0 ? 10 : 160;
            g.setColor(8469776);
            g.drawStringAt(Inventory.levelChars, k << 1, 2, px, py, 20);
            int color = base[k] == otherBase[k] ? 8421504 : base[k] > otherBase[k] ? 7602024 : 16711680;
            int diff = Math.abs(base[k] - otherBase[k]);
            String text = diff == 0 && base[k] == 0 ? "--"
                    : new StringBuilder().append(base[k]).append("(").append(base[k] >= otherBase[k] ? "+" : "-")
                    .append(diff).append(")").toString();
            px += 40;
            drawOutlinedText(g, text, px, py, color, 0, 20);
            // The row advances only after the right-hand column (odd k), so pairs share a line.
            py += k % 2 == 1 ? 24 : 0;
        }
        py += 24;
        g.setColor(8469776);
        g.drawString("\u6218\u6597\u5c5e\u6027", 160, py, 17);
        py += 24;
        for (int k = 0; k < 11; k++) {
            g.setColor(8469776);
            int px = k % 2 == 0 ? 10 : 160;
            g.drawStringAt(Inventory.attrChars, k << 1, 2, px, py, 20);
            int diff = Math.abs(combat[k] - otherCombat[k]);
            int color = combat[k] == otherCombat[k] ? 8421504 : combat[k] > otherCombat[k] ? 65280 : 16711680;
            String text = diff == 0 && combat[k] == 0 ? "--"
                    : new StringBuilder().append(combat[k]).append("(")
                    .append(combat[k] >= otherCombat[k] ? "+" : "-").append(diff).append(")").toString();
            px += 40;
            drawOutlinedText(g, text, px, py, color, 0, 20);
            py += k % 2 == 1 ? 24 : 0;
        }
    }

    @Override
    public void paintOverlay(Renderer g, ListWidget list) {
        switch (list.gravity) {
            case 0:
                g.setColor(13870457);
                g.fillRect(0, 480 - list.fontSize, 320, list.fontSize);
                break;
            default:
                break;
        }
    }

    @Override
    public void paintContent(Renderer g, ListWidget list, int x, int y) {
        if (list.rowCount > 0) {
            switch (list.alignMode) {
                case -1:
                    list.extraCount = 0;
                    break;
                case 0:
                    {
                        // The arrows sit extraCount pixels left of originX, in the 20 pixels that
                        // onLoaded reserves for this mode.
                        int px = list.originX + x - list.extraCount;
                        int center = px + 9;
                        int bottom = y + list.viewportHeight;
                        if (list.scrollY != 0) {
                            g.setColor(0);
                            g.fillRect(px, y, 19, 19);
                            Widget.drawGradientLine(g, center, y + 8 - 1, 5, 2, 16777215, 16711680);
                            list.context.addButton(19, px, y, 19, 19);
                        }
                        if (list.viewportHeight - list.scrollY < list.contentHeight) {
                            g.setColor(0);
                            g.fillRect(px, bottom - 19, 19, 19);
                            Widget.drawGradientLine(g, center, bottom - 8, 5, 8, 16777215, 16711680);
                            list.context.addButton(20, px, bottom - 19, 19, 19);
                        }
                        break;
                    }
                case 1:
                    drawProgressBar(g, -list.scrollY, list.contentHeight - list.viewportHeight, x + list.originX, y, 4,
                            list.viewportHeight);
                    if (list.contentHeight - list.viewportHeight > 0) {
                        // Example: content 400, viewport 200, scrollY -100 gives thumb 100 * 200 /
                        // 200 = 100. Touches above that scroll up (id 19) and below it scroll down
                        // (id 20).
                        int thumb = -list.scrollY * list.viewportHeight / (list.contentHeight - list.viewportHeight);
                        list.context.addButton(19, list.originX + x - 10, y, 16, thumb);
                        list.context.addButton(20, list.originX + x - 10, y + thumb, 16, list.viewportHeight - thumb);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void paintWidget(Renderer g, ListWidget list, Widget widget, int x, int y) {
        switch (list.activeIndex) {
            case 5:
                if (widget.spec == 3) {
                    guildPanel.drawPathWithMarker(g, x, y);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The keypad is 191 pixels tall. It sits low, at 289 - fontSize, when the input content ends
     * above y = 240, and at the top of the screen otherwise. There are 5 rows of 38 pixels. The
     * character grid covers x < 270, and the column of mode buttons is to the right of it.
     */
    @Override
    public void paintTextInput(Renderer g, ListWidget list, TextInput input) {
        // 289 + 191 = 480, so the low placement ends exactly at the screen bottom with the list's
        // bottom bar height subtracted.
        int top = (input.extraY + input.sizeH + list.posY + list.scrollY < 240 ? 289 - list.fontSize : 0) + 0;
        g.setColor(0);
        g.fillRect(0, top, 320, 191);
        g.setColor(3355443);
        // Each 38-pixel row gets a 19-pixel stripe along its upper half. Characters are drawn 7
        // pixels below a row's top, inside that stripe.
        for (int k = 0; k < 5; k++) {
            g.fillRect(0, k * 38 + top, 320, 19);
        }
        Widget.drawGradientLine(g, 277, top + 19, 10, 4, 16777215, 16777215);
        Widget.drawGradientLine(g, 313, top + 19, 10, 6, 16777215, 16777215);
        int cellWidth = 0;
        int columns = 0;
        int row;
        // A touch in the character grid (x < 270, within 5 rows) becomes a row and is consumed.
        // Any other touch leaves row at -1 for drawKeypadButtons to handle.
        if (GameView.touched && GameView.touchX < 270) {
            row = (GameView.touchY - top) / 38;
            if (GameView.touchY >= top && row < 5) {
                GameView.touched = false;
            } else {
                row = -1;
            }
        } else {
            row = -1;
        }
        int column;
        switch (TextInput.inputMode) {
            case 1:
                {
                    // Digit mode: 1 to 9 in a 3x3 grid of 90-pixel cells, with 0 alone in the
                    // middle of the fourth row. Key row * 3 + column maps 0 to 8 to '1' to '9' and
                    // key 10 to '0'. Example: a touch on row 3 at x 100 is column 1, key 10, and
                    // inserts '0'.
                    drawKeypadButtons(g, input, top, "*#@", "abc", "ABC");
                    cellWidth = 90;
                    columns = 3;
                    int ch = 49;
                    for (int r = 0; r < 3; r++) {
                        int c = 0;
                        while (c < 3) {
                            g.setColor(16777215);
                            g.drawChar((char) ch, c * 90 + 45, top + 7 + r * 38, 17);
                            c++;
                            ch++;
                        }
                    }
                    g.setColor(16777215);
                    g.drawChar('0', 135, top + 7 + 114, 17);
                    if (row >= 0) {
                        column = (GameView.touchX - 0) / 90;
                        if (column < 3) {
                            int key = row * 3 + column;
                            if (key < 9) {
                                input.insertChar(key + 49);
                            }
                            if (key == 10) {
                                input.insertChar(48);
                            }
                        }
                        break;
                    }
                    column = -1;
                    break;
                }
            case 2:
                {
                    // Lowercase mode: 26 letters, six to a 45-pixel row. Cells past 'z' in the
                    // fifth row insert nothing but are still highlighted.
                    drawKeypadButtons(g, input, top, "012", "ABC", "*#@");
                    cellWidth = 45;
                    columns = 6;
                    int ch = 97;
                    for (int r = 0; r < 5; r++) {
                        for (int c = 0; ((c < 6 ? 1 : 0) & (ch <= 122 ? 1 : 0)) != 0; c++, ch++) {
                            g.setColor(16777215);
                            g.drawChar((char) ch, c * 45 + 22, top + 7 + r * 38, 17);
                        }
                    }
                    if (row >= 0) {
                        column = (GameView.touchX - 0) / 45;
                        if (column < 6) {
                            int key = row * 6 + column;
                            if (key < 26) {
                                key += 97;
                                input.insertChar(key);
                            }
                            cellWidth = 45;
                        }
                        break;
                    }
                    column = -1;
                    break;
                }
            case 4:
                {
                    // Uppercase mode, laid out the same way as lowercase.
                    drawKeypadButtons(g, input, top, "012", "abc", "*#@");
                    cellWidth = 45;
                    columns = 6;
                    int ch = 65;
                    for (int r = 0; r < 5; r++) {
                        for (int c = 0; ((c < 6 ? 1 : 0) & (ch <= 90 ? 1 : 0)) != 0; c++, ch++) {
                            g.setColor(16777215);
                            g.drawChar((char) ch, c * 45 + 22, top + 7 + r * 38, 17);
                        }
                    }
                    if (row >= 0) {
                        column = (GameView.touchX - 0) / 45;
                        if (column < 6) {
                            int key = row * 6 + column;
                            if (key < 26) {
                                key += 65;
                                input.insertChar(key);
                            }
                            cellWidth = 45;
                        }
                        break;
                    }
                    column = -1;
                    break;
                }
            case 8:
                {
                    // Symbol mode: the first 34 characters of the symbol string, seven to a
                    // 38-pixel row. The fifth row's last cell is blank.
                    drawKeypadButtons(g, input, top, "012", "abc", "ABC");
                    cellWidth = 38;
                    columns = 7;
                    int symbol = 0;
                    for (int r = 0; r < 5; r++) {
                        for (int c = 0; ((c < 7 ? 1 : 0) & (symbol < 34 ? 1 : 0)) != 0; c++, symbol++) {
                            g.setColor(16777215);
                            g.drawChar("@./:&=?#*-_%+!()[]{}<>$\\\"';,|~`^            ".charAt(symbol), c * 38 + 19,
                                    top + 7 + r * 38, 17);
                        }
                    }
                    if (row >= 0) {
                        column = (GameView.touchX - 0) / 38;
                        if (column < 7) {
                            int key = row * 7 + column;
                            if (key < 34) {
                                input.insertChar("@./:&=?#*-_%+!()[]{}<>$\\\"';,|~`^            ".charAt(key));
                            }
                            cellWidth = 38;
                        }
                        break;
                    }
                    column = -1;
                    break;
                }
            default:
                column = -1;
                break;
        }
        // The touched cell is highlighted in the same frame even when it inserts nothing.
        if (row >= 0) {
            g.setColor(13882323);
            g.fillRect(column * cellWidth + 0, row * 38 + top, cellWidth, 19);
        }
        g.setColor(1118481);
        for (int k = 1; k < columns; k++) {
            g.drawLine(cellWidth * k + 0, top, cellWidth * k + 0, top + 191 - 1);
        }
        g.strokeRect(0, top, 319, 190);
        // Divider between the character grid and the mode column. The short line at x 295 splits
        // the first row under the two arrow keys.
        g.drawLine(270, top, 270, top + 191);
        for (int k = 1; k < 5; k++) {
            g.drawLine(0, k * 38 + top, 320, k * 38 + top);
        }
        g.drawLine(295, top, 295, top + 38);
    }

    /**
     * fontSize (the bottom bar height) depends on the style. extraCount reserves room for the
     * scrollbar, and only lists that have items get it.
     */
    @Override
    public void onLoaded(ListWidget list) {
        switch (list.gravity) {
            case 0:
                list.fontSize = 37;
                break;
            case 1:
                list.fontSize = 18;
                break;
            case 2:
                list.fontSize = 37;
                break;
            default:
                break;
        }
        if (list.rowCount > 0) {
            switch (list.alignMode) {
                case -1:
                    list.extraCount = 0;
                    break;
                case 0:
                    list.extraCount = 20;
                    break;
                case 1:
                    list.extraCount = 10;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void updateSoftKey(ListWidget list, int position, int textId, String text) {
        switch (list.gravity) {
            case 0:
            case 2:
                {
                    String label;
                    if (textId > 0) {
                        label = StringUtil.token(
                                "|\u786e\u5b9a|\u53d6\u6d88|\u8fd4\u56de|\u8f93\u5165|\u70b9\u51fb|\u9009\u62e9|\u6570\u5b57|\u5c0f\u5199|\u5927\u5199|\u7b26\u53f7|\u5220\u9664|\u83dc\u5355| |||",
                                '|', textId);
                    } else {
                        if (text.length() == 0) {
                            break;
                        }
                        label = text;
                    }
                    switch (position) {
                        case 1:
                            drawLeftSoftKey(label, 16751929, 0);
                            return;
                        case 2:
                            drawRightSoftKey(label, 16751929, 0);
                            return;
                        case 3:
                            drawCenterSoftKey(label, 16751929, 0);
                            return;
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Reads records until a length byte of 0 or less. Each record carries an int tag that picks
     * the cache that loads the next length bytes. An unknown tag ends the loop with the rest
     * unread. A length byte of 128 or more reads as negative and also ends it.
     */
    void readPackets(PacketRecord record, DataInputStream stream) throws IOException {
        while (true) {
            byte length = stream.readByte();
            if (length <= 0) {
                return;
            }
            switch (stream.readInt()) {
                case 536870912:
                    buffSlotA.load(record, stream, length);
                    continue;
                case 805306368:
                    buffSlotD.load(record, stream, length);
                    continue;
                case 1073741824:
                    buffSlotB.load(record, stream, length);
                    continue;
                case 1342177280:
                    buffSlotC.load(record, stream, length);
                    continue;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Queued as a normal chunk with no duplicate check and no waiting message.
     */
    public void sendPacket(PacketBuffer packet) {
        queuePacketOpt(packet, false, false);
    }

    /**
     * Waits with no scene, value -2 and arg 0.
     */
    public void sendPacketWithId(PacketBuffer packet, int id) {
        sendPacketToPanelAt(packet, id, null, -2, 0);
    }

    public void sendPacketWithArg(PacketBuffer packet, int id, int arg) {
        sendPacketToPanelAt(packet, id, null, -2, arg);
    }

    public void sendPacketToPanel(PacketBuffer packet, int id, Scene scene, int value) {
        sendPacketToPanelAt(packet, id, scene, value, 0);
    }

    /**
     * The command queue is created from packetDispatcher the first time it is needed and attached to
     * connector. It is then reused for as long as connector keeps that poller.
     */
    public void sendPacketToPanelAt(PacketBuffer packet, int id, Scene scene, int value, int arg) {
        if (connector.nextTask == null) {
            commandQueue = (PollTask) packetDispatcher.nextTask();
            connector.nextTask = commandQueue;
        }
        // A waited-for packet goes in through setPending, not appendChunk, and then sequence and
        // the waiting message follow.
        pendingCommand = -1;
        commandQueue.setPending(packet);
        // The sequence number is set after enqueueing and before the waiting message is shown.
        packet.sequence = TunnelConnector.nextSequence();
        dispatchToPanel(id, scene, value, arg);
    }

    public void queuePacket(PacketBuffer packet, boolean urgent) {
        queuePacketOpt(packet, urgent, false);
    }

    /**
     * The queue is created the same lazy way as for sendPacketToPanelAt, whenever connector has no
     * task. With skipDuplicate set, a packet is dropped if a chunk of the same type is already
     * queued, which stops repeated key presses from stacking copies.
     */
    public void queuePacketOpt(PacketBuffer packet, boolean urgent, boolean skipDuplicate) {
        if (connector.nextTask == null) {
            commandQueue = (PollTask) packetDispatcher.nextTask();
            connector.nextTask = commandQueue;
        }
        if (!skipDuplicate || !commandQueue.containsId(packet.chunkType)) {
            commandQueue.appendChunk(packet, urgent);
        }
    }

    /**
     * The random stats are drawn first, and the y after them is where the socket lines begin.
     */
    public int drawItemSummary(Renderer g, int x, int y, Piece item) {
        return drawEquipSlots(g, x, drawRandomStats(g, x, y, item), item);
    }

    /**
     * Draws one line per slot effect, from slotOffsets[id] for slotLengths[id] entries, and
     * returns the y after the last one, or -1 for a negative index. The other piece's effects are
     * paired by position k, so a comparison only lines up when both pieces list matching effects
     * in the same order.
     */
    public int drawEffectLines(Renderer g, int x, int y, Piece item, Piece other) {
        short id = item.tableIndex;
        if (id < 0) {
            y = -1;
        } else {
            short start = Inventory.slotOffsets[id];
            short otherStart;
            if (other != null && !other.isZeroIndex()) {
                short otherId = other.tableIndex;
                otherStart = Inventory.slotOffsets[otherId];
            } else {
                otherStart = 0;
            }
            int k = 0;
            while (k < Inventory.slotLengths[id]) {
                drawEffectLine(g, x, y, item, other, start + k, other != null && !other.isZeroIndex() ? otherStart + k : 0);
                k++;
                y += 24;
            }
        }
        return y;
    }

    public int drawItemWithFlags(Renderer g, int x, int y, Piece item, Piece other, boolean compare, long extra) {
        // The two info rows are drawn first, and their bottom y becomes the y of the bind and
        // socket line.
        int line = drawBindStatus(g, item, x + 10, drawNpcInfo(g, item.tableIndex, x + 10, y));
        if (Inventory.decodeField(extra, 3) != 0) {
            drawNumberPair(Inventory.decodeField(extra, 0), Inventory.decodeField(extra, 1), x, line,
                    1 - Inventory.decodeField(extra, 2), true);
            line += 24;
        }
        return drawEffectLines(g, x, line, item, other);
    }

    /**
     * Offset of values[index] from base, or 0 once index reaches count.
     */
    public int diffOffset(int[] values, int count, int index, int base) {
        return index >= count ? 0 : values[index] - base;
    }

    /**
     * Labels for quality 0 to 5. Any other value, including 6, which drawItemName still colours,
     * gets an empty string.
     */
    public String qualityName(int quality) {
        String name = "";
        switch (quality) {
            case 0:
                name = "(\u666e\u901a)";
                break;
            case 1:
                name = "(\u4f18\u79c0)";
                break;
            case 2:
                name = "(\u7cbe\u826f)";
                break;
            case 3:
                name = "(\u5353\u8d8a)";
                break;
            case 4:
                name = "(\u795e\u5668)";
                break;
            case 5:
                name = "(\u9006\u5929)";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Sets the flag even when getPendingPacket returned null, so only one attempt is made until
     * something clears IndexedCache.clean.
     */
    protected void flushBuffers() {
        if (!IndexedCache.clean) {
            // getPendingPacket returns a packet only when the connector state is 16640 and at
            // least one cache holds entries.
            queuePacket(getPendingPacket(), true);
            IndexedCache.clean = true;
        }
    }

    /**
     * Frame entry point. While loading it only steps the splash and discards any exception.
     * Afterwards it times frames, applies an injected key, paints the layers from 0 up to the
     * focused layer's kind, then flushes the caches and lets the connector work.
     */
    public void renderFrame(Renderer g) {
        if (firstRun) {
            try {
                drawSplash(g);
            } catch (Exception e) {}
        } else {
            frameCounter++;
            // checks the average frame time every 300 frames
            if (frameCounter > 300) {
                long time = Calendar.getInstance().getTime().getTime();
                // After 301 frames the average frame time in milliseconds is compared with 70. An
                // average of 60 ms or less calls slowDown. Example: 301 frames in 15050 ms
                // averages 50, and 70 - 50 = 20, which is at least 10. On the first check
                // lastFpsTime is still 0, so the average is huge and nothing happens.
                if (70L - (time - lastFpsTime) / frameCounter >= 10L) {
                    slowDown();
                }
                lastFpsTime = time;
                frameCounter = 0;
            }
            applyPendingKey();
            int key = GameView.pressedKey;
            if (handleFightKeys()) {
                key = 268435455;
            }
            // The key is hidden from every layer except the focused one, which gets it only during
            // its own paint. The key is restored after the loop for code that runs later.
            GameView.pressedKey = 268435455;
            for (int k = 0; k <= focusPanel.kind; k++) {
                if (panels[k].visible) {
                    // A layer below activePanelIndex is flagged inactive and painted only if
                    // alwaysDraw is set. Scene.current is set before paint so the static helpers
                    // register touch zones on that scene.
                    panels[k].active = k >= activePanelIndex;
                    if (panels[k].focused) {
                        GameView.pressedKey = key;
                    }
                    if (panels[k].active || panels[k].alwaysDraw) {
                        Scene.current = panels[k];
                        panels[k].paint(g);
                        panels[k].touchState = 0;
                    }
                    GameView.pressedKey = 268435455;
                }
            }
            GameView.pressedKey = key;
            GameView.fullScreen = focusPanel.fullScreen;
            flushBuffers();
            connector.process();
        }
    }

    public void drawBottomPanel(Renderer g, int y, int height) {
        drawScreenPanel(g, y, height);
    }

    /**
     * A height of 0 draws nothing. Otherwise it draws a fill and four nested one-pixel outlines,
     * each inset by one more pixel.
     */
    public void drawRaisedBox(Renderer g, int x, int y, int w, int h) {
        if (h != 0) {
            g.setColor(2958362);
            g.fillRect(x, y, w, h);
            g.setColor(1314828);
            g.strokeRect(x, y, w - 1, h - 1);
            g.setColor(9008995);
            g.strokeRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(3684408);
            g.strokeRect(x + 2, y + 2, w - 5, h - 5);
            g.setColor(1314828);
            g.strokeRect(x + 3, y + 3, w - 7, h - 7);
        }
    }

    public void drawFlashBox(Renderer g, int x, int y, int w, int h, int color) {
        // The frame is shown on 7 of every 8 frames, giving a short blink.
        if (GameView.frameCount % 8 <= 6) {
            g.setColor(color);
            g.strokeRect(x + 1, y + 1, w + 2, h + 2);
            g.strokeRect(x + 2, y + 2, w, h);
        }
    }

    public void drawFrameLayer(Renderer g, int x, int y, int w, int shadow, int fill, int border) {
        drawRoundPanel(g, x, y, w, 32, shadow, fill, border);
    }

    /**
     * Covers the unfilled right-hand part with color, leaving the bar graphic beneath visible for
     * the filled share. Example: w 56, total 200, value 50 fills 14, so the cover starts at x + 14
     * and is 42 wide. Nothing is drawn for a total of 0 or less or for a negative value.
     */
    public void drawBarFill(Renderer g, int x, int y, int w, int h, int total, int value, int color) {
        if (total > 0 && value >= 0) {
            int filled = scaleByRatio((long) total, (long) value, w);
            g.setColor(color);
            g.fillRect(filled + x, y, w - filled, h);
        }
    }

    /**
     * Reads in a fixed order: battlePanel's game data, the session id, a state byte (1 sets busy,
     * 2 sets ready, anything else clears both), the active index, and member records only when
     * that index is positive.
     */
    public void readPanelState(PacketRecord record, DataInputStream stream) throws IOException {
        battlePanel.loadGameData(record, stream);
        TunnelConnector.sessionId = stream.readInt();
        byte state = stream.readByte();
        FightScene.busy = state == 1;
        TableScreen.readyFlag = state == 2;
        worldPanel.activeIndex = stream.readInt();
        if (worldPanel.activeIndex > 0) {
            worldPanel.readMembers(record, stream);
        }
    }

    /**
     * True when any of the three low socket bytes holds the value 1. modD is not checked.
     */
    public boolean hasEquipFlags(Piece item) {
        return item.modC == 1 || item.modB == 1 || item.modA == 1;
    }

    /**
     * Two stat columns: nonzero base bytes scaled by rates8 / 100, then nonzero combat bytes
     * scaled by rates11 / 10. The second column starts halfway across the remaining width, for
     * example x 20 gives 170. It returns the y below the last row, adding a row when the count is
     * odd.
     */
    public int drawRandomStats(Renderer g, int x, int y, Piece item) {
        int bottom;
        if (item.tableIndex < 0) {
            bottom = -1;
        } else {
            byte[] combat = item.unpackBytesB();
            byte[] base = item.unpackBytesA();
            int shown = 0;
            for (int k = 0; k < base.length; k++) {
                if (base[k] != 0) {
                    int px = shown % 2 == 0 ? x : (320 - x >> 1) + x;
                    int value = base[k] * Piece.rates8[k] / 100;
                    if (base[k] == 0) {
                        value = 0;
                    } else if (value == 0) {
                        value = 1;
                    }
                    g.drawString(Inventory.levelChars.substring(k << 1, (k << 1) + 2) + ":" + value, px, y, 20);
                    shown++;
                    if (shown % 2 == 0) {
                        y += 24;
                    }
                }
            }
            for (int k = 0; k < combat.length; k++) {
                if (combat[k] != 0) {
                    int px = shown % 2 == 0 ? x : (320 - x >> 1) + x;
                    int value = combat[k] * Piece.rates11[k] / 10;
                    if (combat[k] == 0) {
                        value = 0;
                    } else if (value == 0) {
                        value = 1;
                    }
                    g.drawString(Inventory.attrChars.substring(k << 1, (k << 1) + 2) + ":" + value, px, y, 20);
                    shown++;
                    if (shown % 2 == 0) {
                        y += 24;
                    }
                }
            }
            bottom = shown % 2 == 1 ? y + 24 : y;
        }
        return bottom;
    }

    /**
     * Same dispatch as drawItemDetail but without extra: a zero index gives 0, a stackable item
     * goes to drawItemInfo with no price, and equipment goes to the non-compare tooltip.
     */
    public int drawItemSlotsCompare(Renderer g, int x, int y, Piece item, Piece other) {
        return item.isZeroIndex() ? 0 : item.isNegativeIndex() ? drawConsumableInfo(g, x, y, item)
                : drawEquipCompare(g, x, y, item, other);
    }

    /**
     * Ends the splash phase, so renderFrame and updateFocus start their normal work, and asks the
     * login scene to move to scene 4.
     */
    public void finishLoading() {
        firstRun = false;
        battlePanel.setPendingScene(4);
    }

    public void openChatInput(int id) {
        widgetRoot.show("\u8f93\u5165\u804a\u5929\u5185\u5bb9", "", 40, id);
    }

    /**
     * Three nested squares on a 32x32 cell, with a black centre of 28x28.
     */
    public void drawSlotBox(Renderer g, int x, int y) {
        g.setColor(8943715);
        g.fillRect(x, y, 32, 32);
        g.setColor(10975823);
        g.fillRect(x + 1, y + 1, 30, 30);
        g.setColor(0);
        g.fillRect(x + 2, y + 2, 28, 28);
    }

    public void drawDefaultFrame(Renderer g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h, 13870457);
    }

    @Override
    public void paintBackground(Renderer g, int kind, int x, int y, int w, int h) {
        switch (kind) {
            case 1:
                drawDefaultFrame(g, x, y, w, h);
                break;
            case 2:
                GameView.clearScreen(0);
                g.drawSprite(fontMedium.getEntry(12), 0, 0, 20);
                break;
            case 3:
                drawScreenPanel(g, 0, h);
                break;
            default:
                break;
        }
    }

    /**
     * Fill and a one-pixel border that covers exactly w by h. A height of 0 draws nothing.
     */
    public void drawFilledRect(Renderer g, int x, int y, int w, int h, int fill, int border) {
        if (h != 0) {
            g.setColor(fill);
            g.fillRect(x, y, w, h);
            g.setColor(border);
            g.strokeRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Vertical version of drawBarFill. It covers the top, so the bar graphic shows from the bottom
     * up. Example: h 40 at a quarter full covers the top 30 pixels.
     */
    public void drawVerticalBarFill(Renderer g, int x, int y, int w, int h, int total, int value, int color) {
        if (total > 0 && value >= 0) {
            int empty = h - scaleByRatio((long) total, (long) value, h);
            g.setColor(color);
            g.fillRect(x, y, w, empty);
        }
    }

    public int drawItemEffectsSimple(Renderer g, int x, int y, Piece item) {
        return drawItemSlotsCompare(g, x, y, item, null);
    }

    @Override
    public BinArchive openArchive(int key) {
        BinArchive archive;
        switch (key) {
            case 98:
                archive = fontMedium;
                break;
            case 100:
                archive = fontSmall;
                break;
            case 105:
                archive = fontTiny;
                break;
            case 112:
                archive = fontLarge;
                break;
            case 117:
                archive = backgroundImage;
                break;
            default:
                archive = null;
                break;
        }
        return archive;
    }

    /**
     * Makes throttle negative while keeping its size. Repeated calls leave it unchanged.
     */
    public void slowDown() {
        Loader.instance.throttle = -Math.abs(Loader.instance.throttle);
    }

    /**
     * Same nested outlines as drawRaisedBox with a different fill, and it draws even when h is 0.
     */
    public void drawDarkBox(Renderer g, int x, int y, int w, int h) {
        g.setColor(6960660);
        g.fillRect(x, y, w, h);
        g.setColor(1314828);
        g.strokeRect(x, y, w - 1, h - 1);
        g.setColor(9008995);
        g.strokeRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(3684408);
        g.strokeRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(1314828);
        g.strokeRect(x + 3, y + 3, w - 7, h - 7);
    }

    /**
     * Maps position within range onto height and draws thumb sprite 130 there, clamped so it stays
     * at least 9 pixels above the bottom. Nothing is drawn for a range of 0 or a width under 4.
     * paintContent passes -scrollY as the position.
     */
    public void drawProgressBar(Renderer g, int position, int range, int x, int y, int width, int height) {
        if (range != 0 && width >= 4) {
            int offset = position * height / range;
            g.setColor(0);
            g.fillRect(x, y, width, height);
            g.setColor(16645688);
            g.drawLine(x + 1, y + 1, x + 2, y + 1);
            g.drawLine(x + 1, y + height - 2, x + 2, y + height - 2);
            int thumbY = GameView.clamp(offset + y, y, y + height - 9);
            g.drawSprite(fontLarge.getEntry(130), x - 2, thumbY, 20);
        }
    }

    /**
     * Lists the three low socket bytes, one line each. A value of 1 draws sprite 29. A gem draws
     * its icon and, 20 pixels to the right, its first effect line through the shared Piece.EMPTY
     * scratch piece. A gem that indexOfItem cannot find adds no line.
     */
    public int drawEquipSlots(Renderer g, int x, int y, Piece item) {
        g.setColor(8469776);
        int sockets = packEquipFlags(item);
        for (int k = 0; k < 3; k++) {
            int socket = sockets >>> k * 8 & 0xff;
            if (socket != 0) {
                if (socket == 1) {
                    g.drawSprite(fontLarge.getEntry(29), x, y, 20);
                    y += 24;
                } else {
                    short gemId = Piece.pack(47, socket);
                    short gemIndex = Inventory.indexOfItem(gemId);
                    if (gemIndex >= 0) {
                        short icon = Inventory.itemExtras[gemIndex];
                        GameView.drawRegion(fontTiny.getEntry((icon >> 4) + 22), x, y, (icon & 0xf) * 16, 0, 16, 16);
                        Piece.EMPTY.setType(gemId, 1);
                        drawEffectLine(g, x + 20, y, Piece.EMPTY, null, Inventory.itemOffsets[gemIndex], 0);
                        y += 24;
                    }
                }
            }
        }
        return y;
    }

    public void drawDimBox(Renderer g, int x, int y, int w, int fill) {
        drawFrameLayer(g, x, y, w, 0, fill, 6960660);
    }

    /**
     * Info for a stackable item with no price pair.
     */
    public int drawConsumableInfo(Renderer g, int x, int y, Piece item) {
        return drawItemInfo(g, x, y, item, 0L);
    }

    public void drawHighlightPanel(Renderer g, int x, int y, int w, int h) {
        if (h != 0) {
            drawFilledRect(g, x, y, w, h, 14599819, 6965302);
        }
    }

    /**
     * Runs once behind the first splash image. The order matters: stored settings and Loader come
     * first, then every scene (each built with this), then the layer and scene orders, then the
     * save store check, and finally archive 'r', whose streams must be read in exactly the order
     * they were written, followed by the image archives and animations.
     */
    public void loadResources() throws IOException {
        GameView.loadData();
        Loader.instance = new Loader();
        Loader.instance.seed = GameView.randomInt();
        Loader.instance.throttle = GameView.randomInt();
        Loader.instance.username = GameView.readString(1, 0, 20);
        Loader.instance.password = GameView.readString(321, 0, 20);
        Loader.reset();
        widgetRoot = new SysInputDialog(this);
        mainPanel = new GameState(this);
        battlePanel = new LoginScreen(this);
        shopPanel = new ChatScreen(this);
        guildPanel = new CharacterMenuPanel(this);
        petPanel = new RechargePanel(this);
        friendPanel = new GameMenuScreen(this);
        inventoryPanel = new TableScreen(this);
        messagePanel = new MenuScreen(this);
        chatPanel = new FightScene(this);
        Scene.current = battlePanel;
        // Initial layer contents by kind. updateFocus later swaps in whichever scene claims each
        // layer.
        panels = new Scene[5];
        panels[0] = battlePanel;
        panels[1] = guildPanel;
        panels[2] = shopPanel;
        panels[3] = friendPanel;
        panels[4] = messagePanel;
        panelArray = new Scene[10];
        int index = 0;
        panelArray[index++] = mainPanel;
        panelArray[index++] = battlePanel;
        panelArray[index++] = chatPanel;
        panelArray[index++] = inventoryPanel;
        panelArray[index++] = inventoryPanel.board;
        panelArray[index++] = guildPanel;
        panelArray[index++] = petPanel;
        panelArray[index++] = shopPanel;
        panelArray[index++] = friendPanel;
        panelArray[index++] = messagePanel;
        saveStore = new SaveStore();
        // A stored int below the fixed mark wipes a range of the save store, and the mark is then
        // written and saved, so the wipe happens only once per store.
        if (278927087 > GameView.readIntBytes(4964, 0)) {
            saveStore.deleteRange(268435456, 1610612735);
            GameView.writeIntBytes(278927087, 4964, 0);
            GameView.saveData();
        }
        BinArchive archive = new BinArchive('r', 0, 0);
        GameView.loadAngleTables(archive.nextStream());
        mainPanel.readMapNames(archive.nextStream());
        mainPanel.textTable = new StringUtil(archive.nextStream());
        DataInputStream tileStream = archive.nextStream();
        TileMap.tileLookup = new short[256];
        for (int k = 0; k < 256; k++) {
            TileMap.tileLookup[k] = tileStream.readShort();
        }
        TileMap.tileImage = Bitmapper.create(336, 480);
        TileMap.graphics = TileMap.tileImage.createCanvas();
        new StringUtil(archive.nextStream());
        mainPanel.readIconOffsets(archive.nextStream());
        DataInputStream statStream = archive.nextStream();
        // The stat stream gives a row count byte and the rows, then a sparse list of (slot,
        // multiplier) pairs for statMultipliers.
        statTable = new RecordTable(20587886160716873L, 19);
        byte rows = statStream.readByte();
        statTable.allocate(rows);
        statTable.read(null, statStream);
        statMultipliers = new int[256];
        int entries = statStream.readUnsignedByte();
        for (int k = 0; k < entries; k++) {
            int slot = statStream.readUnsignedByte();
            statMultipliers[slot] = statStream.readInt();
        }
        messagePanel.messageTexts = new StringUtil(archive.nextStream());
        textIndex = new StringUtil(archive.nextStream());
        battlePanel.appearanceTexts = new StringUtil(archive.nextStream());
        archive.close();
        // Each image archive is closed right after opening and then handed to the scenes that draw
        // from it, so several scenes share one archive object.
        fontLarge = new BinArchive('p', 137, 48);
        fontLarge.close();
        mainPanel.mainArchive = fontLarge;
        battlePanel.images = fontLarge;
        guildPanel.images = fontLarge;
        friendPanel.images = fontLarge;
        chatPanel.images = fontLarge;
        fontMedium = new BinArchive('b', 13, 13);
        fontMedium.close();
        backgroundImage = new BinArchive('u', 95, 95);
        backgroundImage.close();
        mainPanel.tileArchive = backgroundImage;
        chatPanel.tileArchive = backgroundImage;
        fontTiny = new BinArchive('i', 54, 54);
        fontTiny.close();
        fontSmall = new BinArchive('d', 333, 333);
        fontSmall.close();
        mainPanel.spriteArchive = fontSmall;
        BinArchive modelArchive = new BinArchive('s', 0, 0);
        animationCount = 103;
        animationSet = new TileData[animationCount];
        // Animation k is read from the k-th stream of archive 's', so the count of 103 must match
        // the archive.
        for (int k = 0; k < animationCount; k++) {
            animationSet[k] = new TileData();
            animationSet[k].load(modelArchive.nextStream(), k);
        }
        modelArchive.close();
    }

    /**
     * Blinks like drawFlashBox, with two one-pixel outlines in two colours.
     */
    public void drawGreenFrame(Renderer g, int x, int y, int w, int h) {
        if (GameView.frameCount % 8 <= 6) {
            g.setColor(26367);
            g.strokeRect(x, y, w - 1, h - 1);
            g.setColor(63999);
            g.strokeRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    /**
     * Runs behind the second splash image. packetDispatcher must exist before connector is built on
     * it.
     */
    public void loadUi() throws IOException {
        inventoryPanel.imageBank = new BinArchive('m', 71, 71);
        guildPanel.refreshFlags(true);
        titleMusic = new SoundClip(0);
        mapMusic = new SoundClip[4];
        battleMusic = new SoundClip[3];
        for (int k = 0; k < mapMusic.length; k++) {
            mapMusic[k] = new SoundClip(k + 1);
        }
        for (int k = 0; k < battleMusic.length; k++) {
            // Clip ids run in order: 0 for titleMusic, 1–4 for mapMusic, then 5–7 for battleMusic.
            battleMusic[k] = new SoundClip(mapMusic.length + 1 + k);
        }
        // The connector is built on packetDispatcher, and the send methods later ask it for a
        // command queue. worldPanel and the caches are created after the connector.
        packetDispatcher = new PacketDispatcher(this);
        connector = new TunnelConnector(packetDispatcher);
        worldPanel = new GameSync(this);
        buffSlotA = new IndexedCache(536873493, false);
        buffSlotB = new IndexedCache(1073744405, false);
        buffSlotC = new IndexedCache(1342182421, false);
        buffSlotD = new IndexedCache(805338901, false);
        new MapActor(mainPanel, (short) -1, 0, (byte) 12);
        buttonA = new MapActor(mainPanel, (short) -1, 6, (byte) 6);
        buttonA.setPhase(4);
        buttonB = new MapActor(mainPanel, (short) -1, 7, (byte) 6);
        buttonB.setPhase(5);
        buttonC = new MapActor(mainPanel, (short) -1, 8, (byte) 6);
        buttonC.setPhase(6);
        smallButtons = new MapActor[5];
        for (int k = 0; k < 5; k++) {
            smallButtons[k] = new MapActor(mainPanel, (short) -1, k + 9, (byte) 6);
        }
        extraArchive = new BinArchive('j', 0, 0);
        extraArchive.close();
        // Reads the game data tables once, and only if Loader marks them pending.
        loadGameData();
    }

    /**
     * Centres sprite 34 in the box, 2 pixels down and to the right. drawLogoAlt does the same with
     * sprite 36.
     */
    public void drawLogo(Renderer g, int x, int y, int w, int h) {
        g.drawSprite(fontLarge.getEntry(34), (w >> 1) + x + 2, (h >> 1) + y + 2, 3);
    }

    public void drawLogoAlt(Renderer g, int x, int y, int w, int h) {
        g.drawSprite(fontLarge.getEntry(36), (w >> 1) + x + 2, (h >> 1) + y + 2, 3);
    }

    /**
     * Fight keys, checked only while the fight scene is visible. Key 7 in auto mode queues an
     * auto-off packet, with duplicates suppressed. Key 18 sends the chat screen to scene 59. It
     * returns false, so renderFrame still passes the key to the layers.
     */
    protected boolean handleFightKeys() {
        if (chatPanel.isVisible()) {
            switch (GameView.pressedKey) {
                case 7:
                    if (chatPanel.autoMode) {
                        queuePacketOpt(chatPanel.buildAutoPacket(false), false, true);
                    }
                    break;
                case 18:
                    shopPanel.setPendingScene(59);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Each table comes from its own save store entry. Pet records are sparse: each names its slot,
     * but its name and description are the k-th strings, in record order. Skills give a count,
     * then rows, then every effect type, every effect value and every cost. dataPending is cleared
     * even if reading stops on an exception, so a failed load is not retried.
     */
    public void loadGameData() {
        if (Loader.dataPending) {
            try {
                StringUtil nameTexts = new StringUtil(saveStore.openStream(1879048193, 0));
                StringUtil descriptionTexts = new StringUtil(saveStore.openStream(1879048194, 0));
                DataInputStream petStream = saveStore.openStream(1879048195, 0);
                int entries = petStream.readUnsignedShort();
                petCount = (short) (petStream.readUnsignedShort() + 1);
                petAnimIds = new short[petCount];
                petImageIds = new short[petCount];
                effectFlags = new byte[petCount];
                petNames = new String[petCount];
                petDescriptions = new String[petCount];
                for (int k = 0; k < entries; k++) {
                    int slot = petStream.readUnsignedShort();
                    petImageIds[slot] = petStream.readShort();
                    petAnimIds[slot] = petStream.readShort();
                    effectFlags[slot] = petStream.readByte();
                    petNames[slot] = nameTexts.get(k);
                    petDescriptions[slot] = descriptionTexts.get(k);
                }
                nameTexts.close();
                descriptionTexts.close();
                StringUtil itemTexts = new StringUtil(saveStore.openStream(1879048196, 0));
                Inventory.loadItems(saveStore.openStream(1879048197, 0), itemTexts);
                itemTexts.close();
                StringUtil extraTexts = new StringUtil(saveStore.openStream(1879048198, 0));
                Inventory.loadItemsExtra(saveStore.openStream(1879048199, 0), extraTexts);
                extraTexts.close();
                mainPanel.labelTable = new StringUtil(saveStore.openStream(1879048202, 0));
                mainPanel.readWorldPoints(saveStore.openStream(1879048203, 0));
                guildPanel.itemInfo = new StringUtil(saveStore.openStream(1879048204, 0));
                mainPanel.readUnlockGroups(saveStore.openStream(1879048205, 0));
                StringUtil skillTexts = new StringUtil(saveStore.openStream(1879048206, 0));
                DataInputStream skillStream = saveStore.openStream(1879048207, 0);
                skillTable = new RecordTable(19173962L, 9);
                int skillCount = skillStream.readUnsignedShort();
                skillNames = new String[skillCount];
                textTemplates = new String[skillCount];
                skillCostOffsets = new short[skillCount];
                skillNameOffsets = new short[skillCount];
                skillTable.allocate(skillCount);
                // Running totals are kept in shorts, so the summed effect and cost counts must
                // stay below 32768 or the offsets and array sizes go wrong.
                short effectTotal = 0;
                short costTotal = 0;
                for (int k = 0; k < skillCount; k++) {
                    skillNames[k] = skillTexts.get(k << 1);
                    textTemplates[k] = skillTexts.get((k << 1) + 1);
                    skillCostOffsets[k] = costTotal;
                    skillNameOffsets[k] = effectTotal;
                    skillTable.readRow(null, skillStream, k);
                    costTotal += skillTable.getByte((byte) 1, k) * skillTable.getByte((byte) 8, k);
                    effectTotal += skillTable.getByte((byte) 1, k);
                }
                skillEffectTypes = new short[effectTotal];
                skillEffectValues = new short[effectTotal];
                for (int k = 0; k < effectTotal; k++) {
                    skillEffectTypes[k] = skillStream.readShort();
                }
                for (int k = 0; k < effectTotal; k++) {
                    skillEffectValues[k] = skillStream.readShort();
                }
                skillCostTable = new short[costTotal];
                for (int k = 0; k < costTotal; k++) {
                    skillCostTable[k] = skillStream.readShort();
                }
                skillTexts.close();
                skillDescriptions = new StringUtil(saveStore.openStream(1879048200, 0));
                DataInputStream configStream = saveStore.openStream(1879048201, 0);
                configValues = new short[5];
                for (int k = 0; k < configValues.length; k++) {
                    configValues[k] = configStream.readShort();
                }
                // The shop texts are read from the same stream, after the five config shorts.
                shopDescriptions = new StringUtil(configStream);
                DataInputStream tileStream = saveStore.openStream(1879048208, 0);
                // 16 groups of 9 tiles, each tile built with its kind 0 to 8 and read in that
                // order.
                Tile.tiles = new Tile[144];
                int cell = 0;
                for (int group = 0; group < 16; group++) {
                    for (int kind = 0; kind < 9; kind++) {
                        Tile.tiles[cell] = new Tile((byte) kind, this);
                        Tile.tiles[cell].readFrom(tileStream);
                        cell++;
                    }
                }
                mainPanel.readBlob(saveStore.openStream(1879048209, 0));
            } catch (Exception e) {}
            Loader.dataPending = false;
        }
    }

    /**
     * The shadow arrow is drawn two pixels larger in colour 0 and shifted one pixel: up for
     * direction 2, left for 4, right for 6, down for 8. The coloured arrow is drawn on top of it.
     */
    public void drawArrowButton(Renderer g, int x, int y, int size, int direction) {
        int shadowY;
        int shadowX;
        switch (direction) {
            case 2:
                shadowY = y - 1;
                shadowX = x;
                break;
            case 4:
                shadowY = y;
                shadowX = x - 1;
                break;
            case 6:
                shadowY = y;
                shadowX = x + 1;
                break;
            case 8:
                shadowY = y + 1;
                shadowX = x;
                break;
            default:
                shadowY = y;
                shadowX = x;
                break;
        }
        Widget.drawGradientLine(g, shadowX, shadowY, size + 2, direction, 0, 0);
        Widget.drawGradientLine(g, x, y, size, direction, 16777215, 16744272);
    }

    /**
     * Packs all four caches, in the order A, B, C, D, into one packet ending with a 0 byte, the
     * same terminator readPackets stops on. It returns null unless the connector state is 16640
     * and at least one cache has entries.
     */
    public PacketBuffer getPendingPacket() {
        PacketBuffer packet;
        if (connector.state == 16640
                && (buffSlotA.count > 0 || buffSlotB.count > 0 || buffSlotC.count > 0 || buffSlotD.count > 0)) {
            packet = new PacketBuffer(16850);
            buffSlotA.save(packet);
            buffSlotB.save(packet);
            buffSlotC.save(packet);
            buffSlotD.save(packet);
            packet.writeByte(0);
            packet.flags = 60;
        } else {
            packet = null;
        }
        return packet;
    }

    /**
     * True while the table screen is visible.
     */
    public boolean isInventoryReady() {
        return inventoryPanel.isVisible();
    }

    /**
     * Runs only after the splash has finished and something set dirtyFlag. Each scene's changeScene()
     * returning true means the scene claims its layer and is installed in panels at that layer.
     * Scenes are visited in panelArray order, so that order decides which scene wins a layer.
     */
    public void updateFocus() {
        if (!firstRun && dirtyFlag) {
            dirtyFlag = false;
            boolean changed = false;
            for (int k = 0; k < panelArray.length; k++) {
                // Once any scene has changed, each later scene in the order that did not change is
                // hidden. Scenes before the first change keep their visibility.
                boolean updated = panelArray[k].changeScene();
                changed |= updated;
                if (updated) {
                    panels[panelArray[k].kind] = panelArray[k];
                    if (panelArray[k].kind == 0) {
                        topPanel = panelArray[k];
                    }
                } else if (changed) {
                    panelArray[k].visible = false;
                }
            }
            if (changed) {
                activePanelIndex = 0;
                // After re-layering, forceVisible layers are shown again and activePanelIndex
                // moves to the highest visible layer that is transitioning, or 0 if there is none.
                // Focus then goes to the highest visible layer.
                for (int k = 0; k < 5; k++) {
                    panels[k].focused = false;
                    if (panels[k].forceVisible) {
                        panels[k].visible = true;
                    }
                    if (panels[k].visible && panels[k].transitioning) {
                        activePanelIndex = k;
                    }
                }
                for (int k = 4; k >= 0; k--) {
                    if (panels[k].visible) {
                        focusPanel = panels[k];
                        break;
                    }
                }
                focusPanel.focused = true;
            }
        }
    }

    /**
     * Clears the touch zones of all five layers. Paint registers them again each frame, so only
     * zones drawn this frame stay live.
     */
    public void tickPanels() {
        for (int k = 0; k < 5; k++) {
            panels[k].clearButtons();
        }
    }

    /** The soft key selected on the map. */
    public SoftKeys softKeys = new SoftKeys();
}
