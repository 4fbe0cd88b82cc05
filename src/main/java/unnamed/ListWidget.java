/*
 * Lays out, paints and drives a scrollable list of rows of widgets read from a binary stream.
 * readFrom loads the size specs and the linked rows. Any later paint with layoutDirty set runs
 * reset, which calls computeSizes for passes 0 to 3 and then layout to give each widget its
 * offset. paintAt draws the visible widgets under the scroll offset, records their clipped
 * rectangles as hit entries, and reports soft keys to the WidgetHost. It then routes the frame's
 * key and touch input to focus changes, actions and scrolling. Focus, the action code and the hit
 * grid are state shared between painting and input handling.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Scrollable container of {@link Layer} rows holding {@link Widget}s.
 *
 * <p>Handles sizing and layout, painting, focus navigation, key-driven
 * scrolling, touch hit-testing and event reporting to its {@link WidgetHost}.
 */
public final class ListWidget {

    /** Bit mask of the listener notifications already sent. */
    private int dirtyMask = 0;

    public byte defaultA = (byte) 0;
    public byte defaultB = (byte) 6;
    public byte modeOne;
    public byte modeTwo;
    public byte modeThree;

    /**
     * Packed extent specs decoded by decodeDimension; -1 in widthSpec or heightSpec means the size
     * is taken from the rows' content. paddingSpec holds four 4-bit paddings: nibbles 0 and 1 are
     * summed for height, nibbles 2 and 3 for width, and nibbles 0 and 2 offset the content top and
     * left.
     */
    private short          widthSpec, heightSpec, paddingSpec;
    private byte           renderType;
    private int            imageId;

    /** Hit-test grid: each cell holds either an encoded handle or {@code 0x0FFF_FFFF} (empty). */
    private int[]          keys;
    /**
     * Parallel per-slot arrays holding the hit rectangle for keys[i]; each has capacity entries.
     */
    private short[]        offsetsX, offsetsY;
    private short[]        widths, heights;
    /**
     * Slot indices in the order putEntry first filled them; only the first usedCount entries are
     * valid, and the array is sized twice capacity.
     */
    private short[]        order;
    /**
     * Head of a singly linked list of rows; most loops are bounded by rowCount, while focusNext
     * and focusPrevious stop at a null next instead.
     */
    public Layer          rows;
    private int            capacity    = 128;
    private short          usedCount;

    public boolean          layoutDirty;
    public Scene         context;
    public Widget             focusedCell    = null;
    public Widget             pressedCell;
    public byte            action;
    public byte            gravity;
    public byte            layoutMode;
    public byte            alignMode;
    public boolean         autoFocus;
    public int             activeIndex;
    protected String           label;

    public int             extraCount;
    /**
     * Outer size in pixels; -32768 marks a value still unresolved during computeSizes.
     */
    public int       widthLimit, heightLimit;
    /**
     * Width left inside the horizontal padding, set alongside widthLimit.
     */
    public int       originX;
    /**
     * viewportHeight is the height inside the vertical padding; contentHeight is the summed row
     * heights.
     */
    public int       viewportHeight, contentHeight;
    /**
     * Added to each widget's extraY; 0 shows the top, and the value goes negative as content
     * scrolls up. After a relayout, paintAt clamps it to the range from viewportHeight -
     * contentHeight to 0.
     */
    public int       scrollY;
    /**
     * Scroll distance per key step, set by computeSizes from the layout mode.
     */
    private int      pageStep, lineHeight;
    public int             fontSize;
    protected StringUtil    scrollBar;
    protected WidgetHost   listener;
    public int             rowCount    = 0;
    public int       posX, posY;
    public boolean         busy;

    public ListWidget(Scene context, WidgetHost listener) {
        this.context = context;
        this.busy = false;
        this.listener = listener;
        this.action = 0;
        this.autoFocus = true;
        // The hit grid arrays must exist before the first paint, since clearKeys and putEntry
        // index them directly.
        this.allocate(128);
    }

    /* ===================================================================
     * Small static helpers.
     * =================================================================== */

    /** {@code (value >>> shift*index) & mask}. */
    protected static int extractBits(long value, int index, int shift, int mask) {
        // Example: value 0x4321 with index 2, shift 4 and mask 15 gives 3, the third nibble.
        return (int) (value >>> (shift * index) & mask);
    }

    /** Sums fields 2 and 3 (mode 0) or fields 0 and 1 (other modes) of a packed value. */
    protected static int extractBitsPair(long value, int mode, int shift, int mask) {
        // Example: value 0x4321 with shift 4 and mask 15 gives 3 + 4 = 7 in mode 0 and 1 + 2 = 3
        // in any other mode.
        return mode == 0
            ? (int) (((value >>> (shift * 2)) & mask) + ((value >>> (shift * 3)) & mask))
            : (int) (((value >>> (shift * 0)) & mask) + ((value >>> (shift * 1)) & mask));
    }

    /** Decodes the extent type/value nibbles into a pixel size. */
    protected int decodeDimension(short spec) {
        // -32768 is the unresolved sentinel and is what types 0x2000 and 0x3000 return; bit 15 is
        // ignored by the mask.
        int size = -32768;
        // Bits 12-14 pick the rule: a literal 12-bit size, its negation, the base extent plus or
        // minus the low byte, or the low byte as tenths or hundredths of the base extent. Example:
        // 0x6205 takes base code 0x0200 (320) times 5/10, giving 160.
        switch (spec & 0x7000) {
            case 0x0000: size =  spec & 0xFFF; break;
            case 0x1000: size = -(spec & 0xFFF); break;
            case 0x4000: size = decodeExtent(spec) + (spec & 0xFF); break;
            case 0x5000: size = decodeExtent(spec) - (spec & 0xFF); break;
            case 0x6000: size = decodeExtent(spec) * (spec & 0xFF) / 10;  break;
            case 0x7000: size = decodeExtent(spec) * (spec & 0xFF) / 100; break;
        }
        return size;
    }

    /** Returns the base extent selected by bits 8-11 of the spec. */
    protected int decodeExtent(int spec) {
        int extent = 0;
        // Base codes 0x0400 and 0x0800 subtract fontSize from 480; unlisted codes such as 0x0500
        // give 0.
        switch (spec & 0x0F00) {
            case 0x0000: extent = 24;  break;
            case 0x0100: extent = 20;  break;
            case 0x0200: extent = 320; break;
            case 0x0300: extent = 480; break;
            case 0x0400: extent = 480 - fontSize; break;
            case 0x0600: extent = 480; break;
            case 0x0700: extent = 320; break;
            case 0x0800: extent = 480 - fontSize; break;
            case 0x0900: extent = 320; break;
        }
        return extent;
    }

    /* ===================================================================
     * Lookup / iteration helpers.
     * =================================================================== */

    public Layer rowAt(int target) {
        Layer row = rows;
        int   idx = 0;
        // Follows at most min(target, rowCount) links from the head; a target of zero or less
        // returns the head itself.
        while (idx < rowCount && idx < target) {
            ++idx;
            row = row.next;
        }
        return row;
    }

    /* ===================================================================
     * Layout entrypoints.
     * =================================================================== */

    public void reset() {
        // Passes must run in order 0 to 3, because pass 0 resets the limits to -32768 and later
        // passes keep any limit already resolved; layout comes last because it needs the final row
        // sizes.
        this.computeSizes(0);
        this.computeSizes(1);
        this.computeSizes(2);
        this.computeSizes(3);
        this.layout();
        this.layoutDirty = false;
    }

    public void readFrom(DataInputStream stream) throws IOException {
        // Marks the layout stale so the next paintAt recomputes sizes for the new content. The
        // reads below follow the stream format: three shorts, four bytes, an int, a row-count
        // byte, the rows, then the scroll bar data.
        layoutDirty = true;
        widthSpec   = stream.readShort();
        heightSpec  = stream.readShort();
        paddingSpec = stream.readShort();
        layoutMode  = stream.readByte();
        gravity     = stream.readByte();
        alignMode   = stream.readByte();
        renderType  = stream.readByte();
        imageId     = stream.readInt();
        // Keeps the low 24 bits as the fill color; -1 is left unchanged and means no fill in
        // paintAt.
        if (imageId != -1) imageId &= 0x00FF_FFFF;

        // Read unsigned, so 0 to 255 rows; they are counted on top of whatever rowCount already
        // holds.
        int numRows = stream.readUnsignedByte();
        Layer last = null;
        for (int i = 0; i < numRows; ++i) {
            Layer row = new Layer(this, (byte) -1);
            row.read(stream);
            // The head is set only while the list is empty; last then tracks the tail, so each
            // append takes one step.
            if (rowCount == 0) {
                rows = row;
                last = row;
            } else {
                last.next = row;
                last = row;
            }
            ++rowCount;
        }

        scrollBar = new StringUtil(stream);

        // Texts are loaded only after every row is linked, and for all widgets regardless of row
        // state.
        Layer row = rows;
        for (int r = 0; r < rowCount; ++r) {
            for (int c = 0; c < row.cells.length; ++c) {
                for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                    row.cells[c].modifiers[m].loadTexts();
                }
            }
            row = row.next;
        }

        // The host is told only after the whole widget, texts included, has been read.
        listener.onLoaded(this);
    }

    /* ===================================================================
     * Action dispatch.
     * =================================================================== */

    protected void setAction(Widget actor, byte code) {
        // Every call records the actor and code, including calls whose code is not broadcast
        // below.
        pressedCell = actor;
        action  = code;
        // Codes of zero or less are only recorded. Positive codes are offered to each widget's
        // onDrop in row, cell, widget order until one returns true, and later widgets are not
        // asked.
        if (code <= 0) return;

        Layer row = rows;
        for (int r = 0; r < rowCount; ++r, row = row.next) {
            for (int c = 0; c < row.cells.length; ++c) {
                for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                    if (row.cells[c].modifiers[m].onDrop(actor, code)) return;
                }
            }
        }
    }

    /* ===================================================================
     * Frame lifecycle.
     * =================================================================== */

    public void clearKeys() {
        // Restarts the registration order and marks every slot empty with 0x0FFF_FFFF, the value
        // findHitCell skips.
        usedCount = 0;
        for (int i = 0; i < capacity; ++i) keys[i] = 0x0FFF_FFFF;
    }

    public void clearAction() {
        // paintAt calls this first, so action reflects only the current frame's input.
        action      = 0;
        pressedCell = null;
    }

    public void focusFirst() {
        // Picks the first widget, in row, cell, widget order, inside a row with state 0 whose
        // readValue(97) is 0 and whose alignX is 1. The same test defines focus candidates in
        // focusNext and focusPrevious. With no candidate, focus is left unchanged.
        Layer row = rows;
        for (int r = 0; rowCount > 0 && r < rowCount; ++r, row = row.next) {
            if (row.state != 0) continue;
            for (int c = 0; c < row.cells.length; ++c) {
                for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                    if (row.cells[c].modifiers[m].readValue(97) == 0 && row.cells[c].modifiers[m].alignX == 1) {
                        this.setFocus(row.cells[c].modifiers[m]);
                        return;
                    }
                }
            }
        }
    }

    public void focusNext() {
        if (focusedCell == null) {
            this.focusFirst();
            return;
        }
        // Once the focused widget has been passed, the next candidate gets focus. If the focused
        // widget is the last candidate or not a candidate at all, focus stays where it is, with no
        // wrap-around.
        Layer row = rows;
        boolean passed = false;
        for (; row != null; row = row.next) {
            if (row.state != 0) continue;
            for (int c = 0; c < row.cells.length; ++c) {
                for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                    if (row.cells[c].modifiers[m].readValue(97) == 0) {
                        if (passed) {
                            if (row.cells[c].modifiers[m].alignX == 1) {
                                this.setFocus(row.cells[c].modifiers[m]);
                                return;
                            }
                        } else if (row.cells[c].modifiers[m].alignX == 1 && row.cells[c].modifiers[m] == focusedCell) {
                            passed = true;
                        }
                    }
                }
            }
        }
    }

    public void focusPrevious() {
        if (focusedCell == null) {
            this.focusFirst();
            return;
        }
        // prev starts at the current focus, so when the focused widget is the first candidate,
        // setFocus is called with it again and focus does not move.
        Widget prev = this.focusedCell;
        Layer row  = rows;
        for (; row != null; row = row.next) {
            if (row.state != 0) continue;
            for (int c = 0; c < row.cells.length; ++c) {
                for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                    if (row.cells[c].modifiers[m].readValue(97) != 0) continue;
                    if (row.cells[c].modifiers[m].alignX == 1) {
                        if (row.cells[c].modifiers[m] == focusedCell) {
                            this.setFocus(prev);
                            return;
                        }
                        prev = row.cells[c].modifiers[m];
                    }
                }
            }
        }
    }

    public void setFocus(Widget cell) {
        // onExit runs on the old widget even when it is the same as cell; cell must not be null,
        // since activate is called on it.
        if (this.focusedCell != null) this.focusedCell.onExit();
        this.focusedCell = cell;
        cell.activate();
    }

    public void updateStates(Widget anchor, byte state) {
        // A non-negative context index limits the change to the anchor's own layer: every widget
        // is first set to 1, then widgets in that layer whose alignY equals anchor.spec get the
        // new state. Otherwise, matching widgets in every row get it.
        if (anchor.parent.context.index >= 0) {
            Layer row = rows;
            for (int r = 0; r < rowCount; ++r, row = row.next) {
                for (int c = 0; c < row.cells.length; ++c) {
                    for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                        row.cells[c].modifiers[m].state = 1;
                    }
                }
            }
            Layer container = anchor.parent.context;
            for (int c = 0; c < container.cells.length; ++c) {
                for (int m = 0; m < container.cells[c].modifiers.length; ++m) {
                    container.cells[c].modifiers[m].state = 1;
                    if (container.cells[c].modifiers[m].alignY == anchor.spec) {
                        container.cells[c].modifiers[m].state = state;
                    }
                }
            }
        } else {
            Layer row = rows;
            for (int r = 0; r < rowCount; ++r, row = row.next) {
                for (int c = 0; c < row.cells.length; ++c) {
                    for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                        row.cells[c].modifiers[m].state = 1;
                        if (row.cells[c].modifiers[m].alignY == anchor.spec) {
                            row.cells[c].modifiers[m].state = state;
                        }
                    }
                }
            }
        }
        // The anchor gets the state even when its own alignY does not match. layoutDirty makes
        // paintAt relayout and rerun the scroll adjustment for widgets with state 2 or more.
        anchor.state = state;
        layoutDirty  = true;
    }

    /* ===================================================================
     * Key-driven scrolling for the scrollable layout modes.
     * =================================================================== */

    public void handleKey(int key, int viewKey) {
        // Layout mode 0 never scrolls; modes other than 2, 3 and 4 fall through the switch with no
        // change.
        if (layoutMode == 0) return;
        int step = pageStep;

        switch (layoutMode) {
            case 2:
                switch (key) {
                    case 5:
                    case 12:
                    case 23:
                        // Scrolls down only while the content's bottom is still below the
                        // viewport. Example: contentHeight 600, viewportHeight 400 and scrollY 0
                        // give 600 > 400, so scrollY becomes -pageStep. Action 14 reports a scroll
                        // and 13 reports the end.
                        if (scrollY + contentHeight > viewportHeight) {
                            scrollY = scrollY - step;
                            this.setAction(null, (byte) 14);
                        } else {
                            this.setAction(null, (byte) 13);
                        }
                        break;
                }
                break;

            case 3:
                switch (key) {
                    case 13: case 22:
                        if (scrollY + contentHeight > viewportHeight) {
                            scrollY = scrollY - step;
                            this.setAction(null, (byte) 14);
                        } else {
                            this.setAction(null, (byte) 13);
                        }
                        break;
                    case 11: case 21:
                        scrollY = scrollY + step;
                        // Scrolling up stops at 0, the top of the content.
                        if (scrollY >= 0) scrollY = 0;
                        this.setAction(null, (byte) 14);
                        break;
                }
                break;

            case 4:
                // 268435455 means no view key: the pressed key is used with five times pageStep
                // (10 in this mode, so 50 px). Otherwise the view key replaces the key and moves a
                // single step of 10.
                if (viewKey == 268435455) step *= 5;
                else key = viewKey;
                switch (key) {
                    case 15: case 20:
                        if (scrollY + contentHeight > viewportHeight) {
                            scrollY = scrollY - step;
                            this.setAction(null, (byte) 14);
                        } else {
                            this.setAction(null, (byte) 13);
                        }
                        break;
                    case 9: case 19:
                        scrollY = scrollY + step;
                        if (scrollY >= 0) scrollY = 0;
                        this.setAction(null, (byte) 14);
                        break;
                }
                break;
        }
    }

    public void notifyAction(int slot, String parameter) {
        // Each slot is reported at most once per paint, because paintAt clears dirtyMask. Java
        // masks shift distances to 5 bits, so slot 32 shares bit 0.
        if (GameView.hasFlags(dirtyMask, 1 << slot)) return;
        dirtyMask |= 1 << slot;
        listener.updateSoftKey(this, slot, 0, parameter);
    }

    public void notifyWithText(int id, int viewKey) {
        // Uses the same once-per-paint guard as notifyAction; the label is the viewKey-th field of
        // the fixed '|'-separated table.
        if (GameView.hasFlags(dirtyMask, 1 << id)) return;
        dirtyMask |= 1 << id;
        listener.updateSoftKey(this, id, viewKey,
                StringUtil.token("|确定|取消|返回|输入|点击|选择|数字|小写|大写|符号|删除|菜单| |||",
                        '|', viewKey));
    }

    /* ===================================================================
     * Hit-testing against the rectangles registered while painting.
     * The most recently registered rectangle wins.
     * =================================================================== */

    public int findHitCell(int x, int y) {
        // Walks order from newest to oldest, so a rectangle registered later takes the hit over an
        // earlier one it overlaps. Returns the slot index, not the position in order, or -1 on a
        // miss.
        for (short i = (short) (usedCount - 1); i >= 0; --i) {
            short k = order[i];
            if (keys[k] == 268435455) continue;
            // Edges are inclusive: a rectangle at x 0 with width 10 accepts x 0 through 10.
            if (x >= offsetsX[k] && y >= offsetsY[k]
                    && x <= offsetsX[k] + widths[k]
                    && y <= offsetsY[k] + heights[k]) {
                return k;
            }
        }
        return -1;
    }

    public int putEntry(int key, int x, int y, int w, int h) {
        // A key already present only has its rectangle updated; it keeps its place in order and so
        // its hit priority.
        for (short i = 0; i < capacity; ++i) {
            if (keys[i] == key) {
                offsetsX[i] = (short) x;
                offsetsY[i] = (short) y;
                widths[i]   = (short) w;
                heights[i]  = (short) h;
                return i;
            }
        }
        // Returns -1 when order is full and -2 when no slot is empty; otherwise the first empty
        // slot is filled and appended to order.
        if (usedCount >= capacity * 2) return -1;
        for (short i = 0; i < capacity; ++i) {
            if (keys[i] != 0x0FFF_FFFF) continue;
            keys[i]        = key;
            offsetsX[i]    = (short) x;
            offsetsY[i]    = (short) y;
            widths[i]      = (short) w;
            heights[i]     = (short) h;
            order[usedCount] = i;
            ++usedCount;
            return i;
        }
        return -2;
    }

    public void allocate(int size) {
        // Replaces every array, dropping earlier entries; order gets twice the slot count.
        capacity  = size;
        keys      = new int[capacity];
        offsetsX  = new short[capacity];
        offsetsY  = new short[capacity];
        widths    = new short[capacity];
        heights   = new short[capacity];
        order     = new short[capacity * 2];
        this.clearKeys();
    }

    /* ===================================================================
     * Layout & sizing. {@code computeSizes} runs once per pass (0 to 3)
     * and fills the outer and inner sizes and the scrolling parameters.
     * =================================================================== */

    void layout() {
        // The container paddings come from paddingSpec nibbles 0 (top) and 2 (left); row attr and
        // cell statId carry their own paddings in the same nibbles.
        int padTop  = extractBits(paddingSpec, 0, 4, 15);
        int padLeft = extractBits(paddingSpec, 2, 4, 15);

        Layer row = rows;
        int rowY = 0;
        for (int r = 0; r < rowCount; ++r, row = row.next) {
            // Rows with a non-zero state get no positions, but they still advance rowY by their
            // minY.
            if (row.state == 0) {
                int rowPadTop  = extractBits(row.attr, 0, 4, 15);
                int rowPadLeft = extractBits(row.attr, 2, 4, 15);
                int cellX = 0;
                for (int c = 0; c < row.cells.length; ++c) {
                    Stat cell = row.cells[c];
                    int cellPadTop  = extractBits(cell.statId, 0, 4, 15);
                    int cellPadLeft = extractBits(cell.statId, 2, 4, 15);
                    for (int m = 0; m < cell.modifiers.length; ++m) {
                        Widget w = cell.modifiers[m];
                        int wy = w.computeY();
                        // A widget's offset is its own computeX or computeY plus every enclosing
                        // padding and the running cell and row origins. Example: computeX 5,
                        // padLeft 2, rowPadLeft 1 and cellPadLeft 0, in the second cell after a
                        // 100-wide one, gives extraX 108.
                        w.extraX = w.computeX() + (padLeft + cellX + rowPadLeft + cellPadLeft);
                        w.extraY = wy + (padTop + rowY + rowPadTop + cellPadTop);
                    }
                    cellX += cell.currentValue;
                }
            }
            rowY += row.minY;
        }
    }

    void computeSizes(int pass) {
        // Pass 0 resets the limits to -32768; later passes fill only limits that are still
        // negative, so fixed specs are decoded once per reset.
        if (pass == 0) {
            widthLimit = heightLimit = originX = viewportHeight = -32768;
        }
        if (widthLimit < 0 && widthSpec != -1) {
            widthLimit = decodeDimension(widthSpec);
            // originX is the width inside the horizontal padding; for example, width 320 with
            // paddings 3 and 4 gives 313.
            if (widthLimit != -32768) originX  = widthLimit  - extractBitsPair(paddingSpec, 0, 4, 15);
        }
        if (heightLimit < 0 && heightSpec != -1) {
            heightLimit = decodeDimension(heightSpec);
            if (heightLimit != -32768) viewportHeight = heightLimit - extractBitsPair(paddingSpec, 1, 4, 15);
        }

        // Rows lay themselves out for this pass before their minX and minY are read below.
        Layer row = rows;
        for (int r = 0; r < rowCount; ++r, row = row.next) row.layout(pass);

        // For a content-sized width the widest row wins, and the padded width is set only once
        // that row width is positive.
        if (widthLimit < 0 && widthSpec == -1) {
            int widthSum = -32768;
            row = rows;
            for (int r = 0; r < rowCount; ++r, row = row.next) {
                if (widthSum < row.minX) widthSum = row.minX;
            }
            if ((originX = widthSum) > 0) widthLimit = widthSum + extractBitsPair(paddingSpec, 0, 4, 15);
        }

        // A row with negative minY is still unresolved, so the total becomes -32768 and a
        // content-sized height waits for a later pass.
        int heightSum = 0;
        row = rows;
        for (int r = 0; r < rowCount; ++r, row = row.next) {
            if (row.minY < 0) {
                heightSum = -32768;
                break;
            }
            heightSum += row.minY;
        }

        if (heightLimit < 0 && heightSpec == -1) {
            viewportHeight = heightSum;
            if (viewportHeight > 0) heightLimit = viewportHeight + extractBitsPair(paddingSpec, 1, 4, 15);
        }

        // contentHeight is set on every pass, even to -32768 while the rows are unresolved.
        contentHeight = heightSum;
        lineHeight    = viewportHeight;
        pageStep = lineHeight;
        // Modes 2 and 3 page by the viewport height less 48 (400 gives 352), mode 4 steps 10 px,
        // and other modes use the full viewport height.
        switch (layoutMode) {
            case 2: pageStep -= 48; break;
            case 4: pageStep = 10;  break;
            case 3: pageStep -= 48; break;
        }
    }

    public boolean isScrollable() {
        return contentHeight > viewportHeight;
    }

    /** Number of pages needed to show the whole content. */
    public int pageCount() {
        // The overflow divided by pageStep and rounded up, plus the first page. Example: content
        // 1000, viewport 400 and step 352 give (600 + 351) / 352 + 1 = 3.
        return contentHeight <= viewportHeight ? 1 : (contentHeight - viewportHeight + pageStep - 1) / pageStep + 1;
    }

    /** One-based index of the page at the current scroll position. */
    public int currentPage() {
        // scrollY is zero or negative, so -scrollY is the distance scrolled; for example, -352
        // with step 352 gives page 2.
        return -scrollY / pageStep + 1;
    }

    public void setHeightSpec(int spec) {
        // Only an actual change marks the layout dirty, so setting the same spec again causes no
        // relayout.
        if (heightSpec != spec) {
            heightSpec = (short) spec;
            layoutDirty = true;
        }
    }

    /* ===================================================================
     * Paint & key dispatch.
     * =================================================================== */

    public void paint(Renderer renderer) {
        // Uses the key state that GameView holds for the current frame.
        this.paintAt(renderer, GameView.pressedKey, GameView.actionKey);
    }

    public void paintAt(Renderer renderer, int key, int view) {
        // Type 0 fills with imageId as a color unless it is -1; other types are painted by the
        // host.
        if (renderType == 0) {
            if (imageId != -1) {
                renderer.setColor(imageId);
                renderer.fillRect(posX, posY, widthLimit, heightLimit);
            }
        } else {
            listener.paintBackground(renderer, renderType, posX, posY, widthLimit, heightLimit);
        }
        this.clearAction();

        // Relayout happens inside paint, before any widget is drawn or any hit rectangle is
        // recorded.
        if (layoutDirty) {
            this.reset();

            if (this.isScrollable()) {
                // While a widget has focus, the span of widgets with state 2 or more is scrolled
                // to sit between the top padding and viewportHeight plus that padding. Example:
                // padding 4, viewport 400 and a span bottom of 500 at scrollY 0 give scrollY -96.
                if (this.focusedCell != null) {
                    // keep the highlighted widgets inside the viewport
                    int step = extractBits(paddingSpec, 0, 4, 15);
                    Layer row = rows;
                    int visibleMin = 0x7FFFFFFF, visibleMax = -2147483648;
                    for (int r = 0; r < rowCount; ++r, row = row.next) {
                        for (int c = 0; c < row.cells.length; ++c) {
                            Stat cell = row.cells[c];
                            for (int m = 0; m < cell.modifiers.length; ++m) {
                                if (cell.modifiers[m].state >= 2) {
                                    visibleMin = Math.min(cell.modifiers[m].extraY, visibleMin);
                                    visibleMax = Math.max(cell.modifiers[m].extraY + cell.modifiers[m].sizeH, visibleMax);
                                }
                            }
                        }
                    }
                    int offMin = visibleMin + scrollY;
                    int offMax = visibleMax + scrollY;
                    int bound  = viewportHeight + step;
                    if (offMax >= bound) {
                        scrollY -= offMax - bound;
                    } else if (offMin < step) {
                        scrollY = scrollY + (step - offMin);
                        if (scrollY > 0) scrollY = 0;
                    }
                }
                // Snaps to the top when within 10 px of it, and to the bottom (viewportHeight -
                // contentHeight) when within 10 px of that. Example: content 1000, viewport 400
                // and scrollY -595 give -600.
                if (scrollY + 10 > 0) scrollY = 0;
                if (scrollY - 10 - viewportHeight < -contentHeight) {
                    scrollY = viewportHeight - contentHeight;
                }
            }
        }

        // With autoFocus set, the hit rectangles are rebuilt from scratch on each paint.
        if (autoFocus) this.clearKeys();

        int step = extractBits(paddingSpec, 0, 4, 15);
        int side = extractBits(paddingSpec, 2, 4, 15);
        // bot is the bottom edge of the visible band in the same coordinates as cy, and step is
        // its top edge.
        int bot  = viewportHeight + step;
        Layer row = rows;
        for (int r = 0; r < rowCount; ++r, row = row.next) {
            if (row.state != 0) continue;
            for (int c = 0; c < row.cells.length; ++c) {
                Stat cell = row.cells[c];
                for (int m = 0; m < cell.modifiers.length; ++m) {
                    Widget w = cell.modifiers[m];
                    if (w.readValue(97) != 0) continue;
                    int cy = w.extraY + scrollY;
                    // Widgets wholly below the band or above its top padding are neither drawn nor
                    // registered for hits.
                    if (cy >= bot || cy + w.sizeH < step) continue;
                    int cx = posX + w.extraX;
                    // Drawing happens in widget-local coordinates; the clip cuts off the part
                    // above step and below bot. For example, cy -6 with step 4 clips the top 10
                    // px.
                    renderer.translate(cx, posY + cy);
                    renderer.clipRect(0, cy < step ? step - cy : 0, w.sizeW,
                            Math.min(bot - cy, w.sizeH) - (cy < step ? step - cy : 0));
                    w.draw(renderer);
                    // Undoes the translation above exactly.
                    renderer.translate(-cx, -cy - posY);
                    // Widgets with alignX 0 are drawn but never hit-tested. The handle is
                    // 0x0C000000 plus the row, cell and widget indices at 8 bits each, as
                    // handleTouch decodes them, and the rectangle is the clipped visible part.
                    if (autoFocus && w.alignX != 0) {
                        this.putEntry(
                                201326592 + (r << 16) + (c << 8) + m,
                                cx, posY + cy + (cy < step ? step - cy : 0),
                                w.sizeW,
                                Math.min(bot - cy, w.sizeH) - (cy < step ? step - cy : 0));
                    }
                }
            }
        }

        // Restores a full 320 by 480 clip before the host paints.
        renderer.clipRect(0, 0, 320, 480);
        listener.paintContent(renderer, this, posX + side, posY + step);
        listener.paintOverlay(renderer, this);

        // Clearing dirtyMask opens a new once-per-paint window for notifyAction and
        // notifyWithText. Slots 1 to 3 are pre-marked when their mode is positive, so those slots
        // ignore further notifications during this paint.
        dirtyMask = 0;
        dirtyMask |= modeOne > 0 ? 0x02 : 0;
        dirtyMask |= modeTwo > 0 ? 0x04 : 0;
        dirtyMask |= modeThree > 0 ? 0x08 : 0;
        listener.updateSoftKey(this, 1, modeOne, "");
        listener.updateSoftKey(this, 2, modeTwo, "");
        listener.updateSoftKey(this, 3, modeThree, "");

        // When the focused widget is in state 3, it takes the key through onSelect, and kind 10
        // widgets get the host's text input painter. Touch is still handled, but the key switch
        // and scrolling below are skipped.
        if (autoFocus && this.focusedCell != null) {
            this.focusedCell.resetFocus();
            if (this.focusedCell.state == 3) {
                this.focusedCell.onSelect(key);
                if (this.focusedCell.kind == 10) {
                    listener.paintTextInput(renderer, this, (TextInput) this.focusedCell);
                }
                this.handleTouch(GameView.touchX, GameView.touchY);
                return;
            }
        }

        // Keys set the frame's action or move focus, and handleKey runs afterwards and can
        // overwrite the action. For example, in mode 2, key 5 first sets 15 with the focused
        // widget, then scrolling sets 14 or 13 with no widget.
        switch (key) {
            case  4: action = 16; break;
            case  5: pressedCell = this.focusedCell; action = 15; break;
            case  9: case 19:
                if (autoFocus) this.focusPrevious();
                break;
            case 11: case 21:
                if (autoFocus && this.focusedCell != null) this.focusedCell.notifyState((byte) 18);
                break;
            case 12: case 23:
                action = 17;
                if (autoFocus && this.focusedCell != null) {
                    this.focusedCell.deactivate();
                    this.focusedCell.notifyState((byte) 1);
                }
                break;
            case 13: case 22:
                if (autoFocus && this.focusedCell != null) this.focusedCell.notifyState((byte) 19);
                break;
            case 15: case 20:
                if (autoFocus) this.focusNext();
                break;
        }
        // Touch is handled before scrolling, against the rectangles registered during this paint.
        this.handleTouch(GameView.touchX, GameView.touchY);
        this.handleKey(key, view);
    }

    public Widget findCell(int id) {
        // Negative ids always give null; otherwise the result is the first widget, in row, cell,
        // widget order, whose spec equals id.
        if (id >= 0) {
            Layer row = rows;
            int r = 0;
            for (; r < rowCount; ++r, row = row.next) {
                for (int c = 0; c < row.cells.length; ++c) {
                    for (int m = 0; m < row.cells[c].modifiers.length; ++m) {
                        if (row.cells[c].modifiers[m].spec == id) {
                            return row.cells[c].modifiers[m];
                        }
                    }
                }
            }
        }
        return null;
    }

    public void open(BinArchive archive, int index) {
        this.openWithLabel(archive, index, "");
    }

    public void openWithLabel(BinArchive archive, int index, String label) {
        // Any exception from opening, reading or closing is caught and dropped, so the caller
        // cannot tell whether the widget loaded.
        try {
            this.label = label;
            activeIndex = index;
            this.readFrom(archive.openEntry(index));
            archive.close();
        } catch (Exception ex) {
        }
    }

    private void handleTouch(int x, int y) {
        // Acts only for touch state 2 on the current scene when no key was pressed this frame.
        if (context.touchState != 2 || GameView.pressedKey != 268435455 || !context.isCurrent()) return;
        int hit = this.findHitCell(x, y);
        if (hit < 0) return;

        int hi = keys[hit];
        // Only handles registered by paintAt, whose bits 24-27 are 0xC, are handled.
        if ((0x0F000000 & hi) != 201326592) return;

        // handle layout: row in bits 16-23, cell in bits 8-15, widget in bits 0-7
        int row    = hi >> 16 & 0xFF;
        int column = hi >> 8 & 0xFF;
        int sub    = hi >> 0 & 0xFF;
        // Resolves the handle back to a widget by walking the rows to the stored row index.
        Stat cell = this.rowAt(row).cells[column];

        Widget subWidget = cell.modifiers[sub];
        // Touching a widget with alignX 2, or the focused one, deactivates it and sets state 1, as
        // keys 12 and 23 do; any other widget takes focus.
        if (subWidget.alignX == 2 || subWidget == this.focusedCell) {
            subWidget.deactivate();
            subWidget.notifyState((byte) 1);
        } else {
            this.setFocus(subWidget);
        }
        // The widget receives the touch x relative to the left edge of its hit rectangle.
        subWidget.onEvent(x - offsetsX[hit]);
    }
}
