/*
 * Describes one widget as a header plus up to three byte blocks (normal, hover and active) that
 * read loads from a stream; state 2 selects hover, 3 selects active and anything else selects
 * normal. readValue and writeBytes decode descriptors whose low four bits give a byte count and
 * whose higher bits give a position in the current block, and most layout and drawing code gets
 * its parameters through them. layout measures content by kind, or resolves coordinate specs
 * through resolveCoord and resolveSize, which walk the parent Stat's Layer chain and cells. draw
 * then renders each kind using the resulting sizes. Static helpers draw padded numbers from a
 * glyph strip and draw text whose ①-⑩ markers switch colours from glyphs. read must come before
 * loadTexts, loadTexts before any text access or copyFor, and layout before draw.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Widget
{
	/**
	 * Colour table read by drawText: the initial colour argument selects glyphs[color], and each
	 * marker ① to ⑩ switches to glyphs[0] to glyphs[9], so the table needs at least ten entries
	 * once markers are used.
	 */
	public static int[] glyphs;

	// seven-segment masks for the digits 0 to 9
	private static byte[] segmentMasks = { 63, 6, 91, 79, 102, 109, 125, 7, 127, 111 };
    /**
     * Filled from one signed byte in read, so it holds -128 to 127; copyFor carries it across
     * unchanged.
     */
    public short spec;
    public byte alignX;
    public byte alignY;
    /**
     * Number of Layer links that resolveSize walks for selectors 0x600 and 0x800, starting from
     * the parent's context.
     */
    public byte span;
    /**
     * Number of consecutive cells, starting at parent.type, that resolveSize sums for selectors
     * 0x700 and 0x900.
     */
    public byte count;
    /**
     * Its low byte picks the case in defaultHeight and in computeY.
     */
    public byte typeFlags;
    /**
     * Packed small fields read through ListWidget.extractBits and extractBitsPair; layout adds the
     * pair at index 0 to the width and the pair at index 1 to the height to get posX and posY, and
     * computeX and computeY start from fields 0 and 2.
     */
    short attr;
    /**
     * Bit 4 means a separate hover block and text exist, and bit 8 a separate active block; with a
     * bit clear, that state's arrays alias the previous state's arrays.
     */
    private byte flags;
    /**
     * Byte block used for state 1 and for any state other than 2 or 3; its first byte is also the
     * text index used by loadTexts.
     */
    private byte[] normalData;
    /**
     * Same array object as normalData unless flags bit 4 is set, so a write through one is then
     * visible through the other.
     */
    private byte[] hoverData;
    /**
     * Same array as hoverData unless flags bit 8 is set, and so possibly the same array as
     * normalData as well.
     */
    private byte[] activeData;
    /**
     * posX and posY hold -32768 while unresolved; once set, they equal the size plus the attr
     * pair, so sizeW and sizeH are recovered by subtracting it.
     */
    public int posX;
    public int posY;
    public int sizeW;
    public int sizeH;
    public int extraX;
    public int extraY;
    /**
     * One-element arrays built by loadTexts with the same aliasing as the data, so setting
     * hoverText[0] also changes normalText[0] when the two share an array.
     */
    private String[] normalText;
    private String[] hoverText;
    private String[] activeText;
    /**
     * Selects the branch in layout, draw and resetFocus, and is passed to createModifier by
     * copyFor.
     */
    public byte kind;
    Stat parent;
    /**
     * 2 selects the hover block and text, 3 the active ones, and anything else the normal ones.
     */
    public byte state;

	/**
	 * Starting in state 1 makes readValue, writeValue and getText use the normal block until the
	 * owner changes the state.
	 */
	protected Widget(byte kind, Stat owner)
    {
		this.kind = kind;
        parent = owner;
        state = 1;
	}

	/**
	 * Draws n left-padded to digits characters from a vertical strip of ten glyphs and returns the
	 * width drawn. The padding comes from a sixteen-character string, so digits minus the length
	 * of n must not exceed 16 or substring throws; when n already has at least digits characters,
	 * digits is raised to that length.
	 */
	public static int drawNumber(Renderer g, Bitmapper img, int x, int y, int n, int digits, boolean pad, int anchor, int glyphW, int glyphH)
    {
        String str = Long.toString(n);
        int len = str.length();

        if (digits > len)
        {
            String filler = (pad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, digits - len);
            str = filler + str;
        } else {
            digits = len;
        }

        // Only bits 1, 4 and 8 of anchor are kept: 1 centres the number on x, 8 ends it at x, and
        // anything else leaves x as the left edge. With glyphW 8 and three digits, anchor 1 moves
        // x left by 12 and anchor 8 moves it left by 24.
        switch (anchor & 13)

        {
            case 1:
                x -= glyphW * digits >> 1;
                break;

            case 8:
                x -= glyphW * digits;
        }

        // The clip is one glyph wide and high, so shifting the strip up by the digit times glyphH
        // shows only that digit: with glyphH 12, a '7' draws the strip at y - 84.
        g.clipRect(x, y, glyphW * digits, glyphH);

        for (int i = 0; i < digits; i++) {
            char c = str.charAt(i);
            g.drawSprite(img, x, y - (c - '0') * glyphH, 20);
            x += glyphW;
        }

        // Resets the clip to the fixed full area, not to whatever clip the caller had set.
        g.clipRect(0, 0, 320, 480);
        return digits * glyphW;
	}

    // the characters ① to ⑩ switch to the colours glyphs[0] to glyphs[9]
    public static int drawText(Renderer g, String str, int x, int y, int color)
    {
        // Draws each run of text between markers in the current colour, measuring each run with
        // GameView.font to advance x, and returns the last colour so a following call can continue
        // with it. For "ab②cd" starting at colour 0, "ab" is drawn in glyphs[0], x moves past it,
        // "cd" is drawn in glyphs[1], and 1 is returned. An empty string returns color without
        // touching the renderer.
        if (str.length() == 0) {
            return color;
        }
        g.setColor(glyphs[color]);

        int start = 0;

        int end;
        for (end = 0; end < str.length(); end++)
        {
            char ch = str.charAt(end);
            int metric;
            // The markers are consecutive characters, so subtracting '①' maps them to 0 to 9.
            if ((ch >= '①') && (ch <= '⑩'))
            {
                if (start != end) {
                    g.drawStringAt(str, start, end - start, x, y, 20);
                    metric = GameView.font.measureRange(str, start, end - start);
                    x += metric;
                }
                start = end + 1;
                color = ch - '①';
                g.setColor(glyphs[color]);
            }
        }
        // The final run is drawn without being measured because x is not needed afterwards.
        if (start < end) {
            g.drawStringAt(str, start, end - start, x, y, 20);
        }
        return color;
	}

    /**
     * Fills a triangle with len lines, where step i is a segment of half-length i around the apex
     * (x, y) and each colour channel is interpolated linearly from rgbStart toward rgbEnd. Anchor
     * 2 stacks horizontal segments downward, 4 stacks vertical ones rightward, 6 vertical ones
     * leftward and 8 horizontal ones upward; any other value draws diagonals.
     */
    public static void drawGradientLine(Renderer g, int x, int y, int len, int anchor, int rgbStart, int rgbEnd)
    {
        int r0 = rgbStart >> 16 & 0xFF;
        int g0 = rgbStart >> 8 & 0xFF;
        int b0 = rgbStart & 0xFF;
        int r1 = rgbEnd >> 16 & 0xFF;
        int g1 = rgbEnd >> 8 & 0xFF;
        int b1 = rgbEnd & 0xFF;
        int cy0 = anchor == 4 ? 1 : -1;
        int cx0 = anchor == 2 ? 1 : -1;
        int cy1 = anchor == 4 ? 1 : anchor == 6 ? -1 : 1;
        int cx1 = anchor == 2 ? 1 : anchor == 8 ? -1 : 1;

        for (int i = 0; i < len; i++) {
            // Integer division means the last line stops one step short of rgbEnd: with len 4 and
            // red running from 0 to 255, the lines get 0, 63, 127 and 191.
            g.setRgb((r1 - r0) * i / len + r0, (g1 - g0) * i / len + g0, (b1 - b0) * i / len + b0);
            g.drawLine(i * cy0 + x, i * cx0 + y, i * cy1 + x, i * cx1 + y);
        }
    }

    /**
     * Scans backwards from start, inclusive, for the nearest marker and returns its colour index 0
     * to 9, or 9 when none is found; start must be less than the string's length.
     */
    protected static int findLastNumberMarker(String s, int start)
    {
        int i = start;
        while (i >= 0)
        {
            char ch = s.charAt(i);
            if ((ch >= '①') && (ch <= '⑩')) {
                return ch - '①';
            }
            i--;
        }
        return 9;
    }

    public static String stripNumberMarkers(String str)
    {
        StringBuffer buf = new StringBuffer(str);
        // Walking from the end keeps the indices of characters not yet visited valid after each
        // delete, since a deletion only shifts the characters after it.
        for (int i = str.length() - 1; i >= 0; i--)
        {
            char ch = str.charAt(i);
            if ((ch >= '①') && (ch <= '⑩')) {
                buf.delete(i, i + 1);
            }
        }
        return buf.toString();
    }

    /**
     * Tiles the image over the widget from the top-left corner, taking the row count from byte 12,
     * the column count from byte 11 and a pattern from byte 10 of the current block.
     */
    private void drawTiled()
    {
        Bitmapper img = loadImage(113, 130);
        if (img == null)
            return;

        int vCount = readValue(193);
        int hCount = readValue(177);
        int flags = readValue(161);

        int w = img.getWidth();
        int h = img.getHeight();

        // A zero count fills the widget with whole tiles only: sizeW 100 with 30-pixel tiles gives
        // 3 columns and leaves 10 pixels uncovered.
        if (hCount == 0) hCount = this.sizeW / w;
        if (vCount == 0) vCount = this.sizeH / h;

        int modifier = 0;
        for (int v = 0; v < vCount; v++) {
            for (int h2 = 0; h2 < hCount; h2++) {
                // Pattern 1 sets bit 1 of the drawImage modifier on odd rows, 2 sets bit 2 on odd
                // columns, and 3 does both; with pattern 0 the modifier stays 0.
                if (flags > 0)
                {
                    modifier = 0;
                    if (((v & 0x1) == 1) && ((flags == 1) || (flags == 3))) {
                        modifier = 1;
                    }
                    if (((h2 & 0x1) == 1) && ((flags == 2) || (flags == 3))) {
                        modifier |= 2;
                    }
                }
                GameView.drawImage(img, h2 * w, v * h, modifier);
            }
        }
    }

    // -32768 marks a coordinate that could not be resolved
    protected int resolveCoord(short spec, int axis)
	{
        // Turns a coordinate spec into a pixel value. -1 means the full extent: resolveSize(2048)
        // for axis 1 and resolveSize(2304) otherwise. Otherwise bits 0x7000 choose the mode: 0
        // takes the low 12 bits, 0x1000 their negation and 0x2000 the full extent. 0x4000, 0x5000,
        // 0x6000 and 0x7000 take resolveSize of the spec's 0xF00 selector and then add the low
        // byte, subtract it, multiply by it in tenths or take it as a percent. For 0x7232,
        // selector 0x200 gives 320 and 50 percent of that is 160; mode 0x3000 is unresolved.
        if (spec == -1) {
            return axis == 1 ? resolveSize(2048) : resolveSize(2304);
        }
        int val;
        switch (spec & 0x7000) {
            case 0:
                val = spec & 0xFFF;
                break;
            case 16384:
                // An unresolved base stays -32768 instead of being offset, so callers can still
                // recognise it.
                val = resolveSize(spec);
                if (val == -32768)
                    val = -32768;
                else
                    val += (spec & 0xFF);
                break;
            case 20480:
                val = resolveSize(spec);
                if (val == -32768)
                    val = -32768;
                else
                    val -= (spec & 0xFF);
                break;
            case 28672:
                val = resolveSize(spec);
                if (val == -32768)
                    val = -32768;
                else
                    val = val * (spec & 0xFF) / 100;
                break;
            case 24576:
                val = resolveSize(spec);
                if (val == -32768)
                    val = -32768;
                else
                    val = val * (spec & 0xFF) / 10;
                break;
            case 4096:
                val = -(spec & 0xFFF);
                break;
            case 8192:
                if (axis == 1)
                    val = resolveSize(2048);
                else
                    val = resolveSize(2304);
                break;
            default:
                val = -32768;
        }
        return val;
	}

    /**
     * Builds an equivalent widget under target through createModifier, copying the header fields
     * and giving the copy its own data and text arrays. Aliasing is rebuilt on the copy's side, so
     * where the original shares hover or active arrays, the copy shares its own arrays the same
     * way. normalText must already exist, which means loadTexts must have run; posX, posY, sizeW
     * and sizeH stay as createModifier set them.
     */
    public Widget copyFor(Stat target)
    {
        Widget copy = target.createModifier(kind);
        copy.spec = spec;
        copy.alignX = alignX;
        copy.alignY = alignY;
        copy.span = span;
        copy.count = count;
        copy.typeFlags = typeFlags;
        copy.attr = attr;

        copy.flags = flags;

        copy.normalData = new byte[normalData.length];
        copy.normalText = new String[] { this.normalText[0] };
        System.arraycopy(normalData, 0, copy.normalData, 0, normalData.length);

        if ((flags & 4) == 0) {
            copy.hoverData = copy.normalData;
            copy.hoverText = copy.normalText;
        } else {
            // The separate blocks were read with the same length as normalData, which is why that
            // length is used here.
            copy.hoverData = new byte[normalData.length];
            System.arraycopy(hoverData, 0, copy.hoverData, 0, normalData.length);
            copy.hoverText = new String[] { this.hoverText[0] };
        }
        if ((flags & 8) == 0) {
            copy.activeData = copy.hoverData;
            copy.activeText = copy.hoverText;
        } else {
            copy.activeData = new byte[normalData.length];
            System.arraycopy(activeData, 0, copy.activeData, 0, normalData.length);
            copy.activeText = new String[] { this.activeText[0] };
        }
        return copy;
	}

    /**
     * Resolves the first byte of each distinct block as an index into the owner's scrollBar
     * strings; a negative byte gives an empty string, so usable indices are 0 to 127. Must run
     * after read and before getText, setText or copyFor, which all index into the text arrays.
     */
    public void loadTexts()
    {
        this.normalText = new String[1];
        if (this.normalData[0] < 0)
            this.normalText[0] = "";
        else {
            this.normalText[0] = this.parent.context.owner.scrollBar.get(this.normalData[0]);
        }
        // Sharing the array, not just the string, makes setTextAt on one state write through to
        // the states that alias it.
        if ((flags & 4) == 0) {
            hoverText = normalText;
        } else {
            hoverText = new String[1];
            if (this.hoverData[0] < 0)
                this.hoverText[0] = "";
            else {
                this.hoverText[0] = this.parent.context.owner.scrollBar.get(this.hoverData[0]);
            }
        }
        if ((flags & 8) == 0) {
            activeText = hoverText;
        } else {
            activeText = new String[1];
            if (this.activeData[0] < 0)
                this.activeText[0] = "";
            else
                this.activeText[0] = this.parent.context.owner.scrollBar.get(this.activeData[0]);
        }
    }

    protected void notifyState(byte newState)
	{
        this.parent.context.owner.setAction(this, newState);
	}

    /**
     * Computes position and size. Mode 0 sets both to the -32768 sentinel and measures content by
     * kind; any coordinate still unresolved is then taken from the spec in bytes 1-2 for X or
     * bytes 3-4 for Y. Other modes keep earlier values and only resolve those still at the
     * sentinel. The hook onLayout runs with true to measure kinds not handled here, and with false
     * at the end.
     */
    protected void layout(int mode)
    {
        // Descriptor 18 reads two bytes from position 1 and descriptor 50 two bytes from position
        // 3; the cast to short turns 0xFFFF into -1, the full-extent spec.
        short specX = (short) readValue(18);
        short specY = (short) readValue(50);

        if (mode == 0) {
            this.posX = -32768;
            this.posY = -32768;
            this.sizeW = -32768;
            this.sizeH = -32768;

            switch (this.kind) {
                case 0:
                    int r = readValue(113);
                    int a = readValue(145);
                    int k = readValue(129);

                    // A triangle whose base runs horizontally for directions 2 and 8: with r 5,
                    // border k 1 and a 2, the size is 11 by 7.
                    if ((a == 2) || (a == 8))
                    {
                        this.sizeW = ((r << 1) - 1);
                        this.sizeH = r;
                    } else {
                        this.sizeW = r;
                        this.sizeH = ((r << 1) - 1);
                    }
                    this.sizeW += (k << 1);
                    this.sizeH += (k << 1);

                    this.posX = (this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15));
                    this.posY = (this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15));
                    break;

                case 11:
                    // A negative image id is a token number in the owner's comma-separated label;
                    // the parsed id is written back so later layouts read it directly, and
                    // writeValue also marks the owner's layout dirty.
                    short id = (short) readValue(130);
                    if (id < 0) {
                        id = (short) Integer.parseInt(StringUtil.token(this.parent.context.owner.label, ',', -id));
                        writeValue(130, id);
                    }
                    break;

                case 12:
                    short id2 = (short) readValue(130);
                    if (id2 < 0) {
                        id2 = (short) Integer.parseInt(StringUtil.token(this.parent.context.owner.label, ',', -id2));
                        writeValue(130, id2);
                    }
                    // A -1 spec asks for the full extent, so the size starts at 0 and is measured;
                    // otherwise it stays at the sentinel and is resolved from the spec below,
                    // unless a repeat count replaces it.
                    if (specX == -1)
                        this.sizeW = 0;
                    if (specY == -1) {
                        this.sizeH = 0;
                    }
                    if (id2 > 0)
                    {
                        int m = readValue(177);
                        if (m > 0) {
                            BinArchive ls = this.parent.context.owner.listener.openArchive(readValue(113));
                            if (ls != null) {
                                // Width is the column count times the image width, and height is
                                // the row count times the image's getWordA value, matching the
                                // counts drawTiled reads.
                                this.sizeW = (m * ls.imageWidth(id2));
                            }
                        }
                        int n = readValue(193);
                        if (n > 0) {
                            BinArchive ls = this.parent.context.owner.listener.openArchive(readValue(113));
                            if (ls != null) {
                                this.sizeH = (ls.getWordA(id2) * n);
                            }
                        }
                    }
                    // Only measured sizes set the position here; a negative size leaves the
                    // position for the spec-based pass below.
                    if (this.sizeW >= 0) this.posX = (this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15));
                    if (this.sizeH >= 0) this.posY = (this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15)); break;
                case 3:
                    this.sizeW = (this.sizeH = 0);
                    short imgId = (short) readValue(130);
                    if (imgId < 0) {
                        imgId = (short) Integer.parseInt(StringUtil.token(this.parent.context.owner.label, ',', -imgId));
                        writeValue(130, imgId);
                    }
                    if (imgId > 0) {
                        BinArchive ls = this.parent.context.owner.listener.openArchive(readValue(113));
                        if (ls != null)
                        {
                            // Transform values of 4 and above swap width and height, the same
                            // threshold draw uses for kind 11.
                            if (readValue(161) < 4) {
                                this.sizeW = ls.imageWidth(imgId);
                                this.sizeH = ls.getWordA(imgId);
                            } else {
                                this.sizeW = ls.getWordA(imgId);
                                this.sizeH = ls.imageWidth(imgId);
                            }
                        }
                    }
                    this.posX = (this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15));
                    this.posY = (this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15));
                    break;

                case 15:
                    int digits = readValue(209);
                    int prefix = readValue(148);
                    int size = readValue(113);
                    int spacing = readValue(129);
                    // Matches the seven-segment drawing: each digit takes size plus spacing, less
                    // the trailing gap, and the height is two segments. With 3 digits, value 42,
                    // size 6 and spacing 2, the box is 22 by 10.
                    int gapX = size + spacing;
                    this.sizeW = (Math.max(digits, ("" + prefix).length()) * gapX - spacing);
                    this.sizeH = (size * 2 - spacing);
                    this.posX = (this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15));
                    this.posY = (this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15));
                    break;

                case 13:
                    short imgId3 = (short) readValue(130);
                    if (imgId3 < 0) {
                        imgId3 = (short) Integer.parseInt(StringUtil.token(this.parent.context.owner.label, ',', -imgId3));
                        writeValue(130, imgId3);
                    }
                    this.sizeW = (this.sizeH = 0);
                    if (imgId3 > 0) {
                        BinArchive ls = this.parent.context.owner.listener.openArchive(readValue(113));
                        if (ls != null) {
                            int glyphs = readValue(241);
                            int value = readValue(180);
                            int segs = readValue(161);
                            if (segs == 0) segs = ls.imageWidth(imgId3);
                            this.sizeW = (Math.max(glyphs, ("" + value).length()) * segs);
                            // The image is a strip of ten stacked glyphs, so one glyph is a tenth
                            // of its height; the width uses the glyph width from byte 10, or the
                            // image width when that is zero, matching draw.
                            this.sizeH =  (ls.getWordA(imgId3) / 10);
                        }
                    }
                    this.posX = (this.sizeW + ListWidget.extractBitsPair(this.attr, 0, 4, 15));
                    this.posY = (this.sizeH + ListWidget.extractBitsPair(this.attr, 1, 4, 15));
                    break;

                default:
                    onLayout(true, specX, specY);
            }
        }

        // posY is resolved before posX, and a resolved position gives the size by removing the
        // attr pair; a position still at -32768 leaves the size untouched.
        if (this.posY == -32768) {
            this.posY = resolveCoord(specY, 1);
            if (this.posY != -32768) this.sizeH = (this.posY - ListWidget.extractBitsPair(this.attr, 1, 4, 15));
        }
        if (this.posX == -32768) {
            this.posX = resolveCoord(specX, 0);
            if (this.posX != -32768) this.sizeW = (this.posX - ListWidget.extractBitsPair(this.attr, 0, 4, 15));
        }
        onLayout(false, specX, specY);
    }

    protected void onLayout(boolean measure, short anchorX, short anchorY) {
    }

    protected boolean onDrop(Widget source, byte state) { return false; }

    /**
     * Writes into the block of the current state, which is the normal block in state 1.
     */
    public void writeValue(int descriptor, int value)
	{
        writeBytes(descriptor, value, this.state);
        this.parent.context.owner.layoutDirty = true;
	}

    /**
     * Stores value big-endian across count bytes starting at position, taking offset 2 as hover, 3
     * as active and anything else as normal. Descriptor 130 with 0x0102 sets byte 9 to 0x02 and
     * byte 8 to 0x01, and higher bytes of value beyond count are dropped. If the last byte falls
     * past the block end, nothing is written.
     */
    public void writeBytes(int descriptor, int value, int offset)
    {
        int count = descriptor & 0xF;
        int position = descriptor >> 4;
        byte[] data;
        if (offset == 2) {
            data = this.hoverData;
        } else if (offset == 3)
            data = this.activeData;
        else
            data = this.normalData;
        position += count - 1;
        for (int i = 0; (position < data.length) && (i < count); i++) {
            data[(position--)] = (byte)(value & 0xFF);
            value >>= 8;
        }
        this.parent.context.owner.layoutDirty = true;
    }

    /**
     * Renders by kind at the widget's origin using the sizes from layout, so layout must run
     * first; kinds without a case draw nothing.
     */
    public void draw(Renderer g)
    {
        switch (this.kind) {
            case 0: {
                int size = readValue(113);
                int border = readValue(129);
                int dir = readValue(145);
                int colorFrom = readColor(164);
                int colorTo = readColor(228);
                int borderColor = readColor(292);
                // outer is the length of the border triangle, which is drawn first in the border
                // colour so the gradient triangle at (x, y) is painted over it.
                int outer = size + (border << 1);
                int y;
                int x;
                switch (dir) {
                    case 2:
                        x = border + size - 1;
                        if (border > 0) {
                            drawGradientLine(g, x, 0, outer, dir, borderColor, borderColor);
                        }
                        y = border;
                        break;
                    case 4:
                        y = border + size - 1;
                        if (border > 0) {
                            drawGradientLine(g, 0, y, outer, dir, borderColor, borderColor);
                        }
                        x = border;
                        break;
                    case 6:
                        x = border + size - 1;
                        y = border + size - 1;
                        if (border > 0) {
                            drawGradientLine(g, x + border, y, outer, dir, borderColor, borderColor);
                        }
                        break;
                    case 8:
                        x = border + size - 1;
                        y = border + size - 1;
                        if (border > 0) {
                            drawGradientLine(g, x, y + border, outer, dir, borderColor, borderColor);
                        }
                        break;
                    // Any direction other than 2, 4, 6 or 8 draws no border and puts the apex at
                    // 0, 0.
                    default:
                        y = 0;
                        x = 0;
                }
                drawGradientLine(g, x, y, size, dir, colorFrom, colorTo);
                break;
            }
            case 2: {
                int startAngle = readValue(114);
                int endAngle = readValue(146);
                int fill = readColor(180);
                int stroke = readColor(244);
                // A colour of -1 (all four bytes 0xFF) skips that pass; the arc starts at
                // startAngle and spans endAngle minus startAngle.
                if (fill != -1) {
                    g.setColor(fill);
                    g.fillArc(0, 0, this.sizeW, this.sizeH, startAngle, endAngle - startAngle);
                }
                if (stroke != -1) {
                    g.setColor(stroke);
                    g.strokeArc(0, 0, this.sizeW, this.sizeH, startAngle, endAngle - startAngle);
                }
                break;
            }
            case 3: {
                Bitmapper img = loadImage(113, 130);
                if (img != null) {
                    GameView.drawImage(img, 0, 0, readValue(161));
                }
                break;
            }
            case 7: {
                int fill = readColor(132);
                int stroke = readColor(196);
                int borders = readValue(258);
                // 4369 (one pixel on every side) is drawn as a plain outline below
                if (stroke != -1 && borders > 0 && borders != 4369) {
                    // With a fill, the whole area is painted in the stroke colour and the fill
                    // then covers the inset interior, leaving the border visible; without a fill,
                    // four strips are drawn instead. Field 0 of borders is the top strip, 1 the
                    // bottom, 2 the left and 3 the right.
                    g.setColor(stroke);
                    if (fill != -1) {
                        g.fillRect(0, 0, this.sizeW, this.sizeH);
                    } else {
                        g.fillRect(0, 0, this.sizeW, ListWidget.extractBits(borders, 0, 4, 15));
                        g.fillRect(0, this.sizeH - ListWidget.extractBits(borders, 1, 4, 15), this.sizeW, ListWidget.extractBits(borders, 1, 4, 15));
                        g.fillRect(0, ListWidget.extractBits(borders, 0, 4, 15), ListWidget.extractBits(borders, 2, 4, 15), this.sizeH - ListWidget.extractBitsPair(borders, 1, 4, 15));
                        g.fillRect(this.sizeW - ListWidget.extractBits(borders, 3, 4, 15), ListWidget.extractBits(borders, 0, 4, 15), ListWidget.extractBits(borders, 3, 4, 15), this.sizeH - ListWidget.extractBitsPair(borders, 1, 4, 15));
                    }
                }
                if (fill != -1) {
                    g.setColor(fill);
                    g.fillRect(ListWidget.extractBits(borders, 2, 4, 15), ListWidget.extractBits(borders, 0, 4, 15), this.sizeW - ListWidget.extractBitsPair(borders, 0, 4, 15), this.sizeH - ListWidget.extractBitsPair(borders, 1, 4, 15));
                }
                if (stroke != -1 && borders == 4369) {
                    g.setColor(stroke);
                    g.strokeRect(0, 0, this.sizeW - 1, this.sizeH - 1);
                }
                break;
            }
            case 11: {
                Bitmapper img = loadImage(113, 130);
                if (img != null) {
                    int transform = readValue(161);
                    int srcX = readValue(178);
                    int srcY = readValue(210);
                    GameView.drawRegion(img, 0, 0, srcX, srcY, this.sizeW, this.sizeH);
                    // For transform 4 and above, the width and height passed are swapped.
                    if (transform < 4) {
                        g.drawSpriteClipped(img, srcX, srcY, this.sizeW, this.sizeH, transform, 0, 0, 20);
                    } else {
                        g.drawSpriteClipped(img, srcX, srcY, this.sizeH, this.sizeW, transform, 0, 0, 20);
                    }
                }
                break;
            }
            case 12:
                drawTiled();
                break;
            case 13: {
                Bitmapper img = loadImage(113, 130);
                if (img != null) {
                    int digits = readValue(241);
                    int pad = readValue(257);
                    int glyphW = readValue(161);
                    if (glyphW == 0) glyphW = img.getWidth();
                    // Anchor 20 keeps only 4 after masking with 13, so the number is left-aligned
                    // at 0, and each glyph is one tenth of the strip height.
                    drawNumber(g, img, 0, 0, readValue(180), digits, pad > 0, 20, glyphW, img.getHeight() / 10);
                }
                break;
            }
            case 15: {
                // number drawn as seven-segment digits
                int digits = readValue(209);
                int value = readValue(148);
                int size = readValue(113);
                int thickness = readValue(129);
                int color = readColor(244);
                boolean pad = readValue(225) > 0;
                g.setColor(color);
                String str = Long.toString(value);
                int len = str.length();
                if (digits > len) {
                    String filler = (pad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, digits - len);
                    str = filler + str;
                } else {
                    digits = len;
                }
                int width = (size + thickness) * digits - thickness;
                int x;
                // the anchor is fixed here, so x always starts at 0
                switch (20 & 13) {
                    case 1:
                    case 8:
                        x = 0 - (width >> 1);
                        break;
                    case 4:
                        x = 0;
                        break;
                    default:
                        x = 0;
                }
                // Segment bits follow the drawn positions: 1 top, 2 upper right, 4 lower right, 8
                // bottom, 0x10 lower left, 0x20 upper left and 0x40 middle. The digit 1 has mask 6
                // and lights only the two right segments. half is the middle row and full the
                // bottom row.
                int segLen = size - thickness;
                int half = size - thickness;
                int full = size + size - thickness;
                int i = 0;
                while (i < digits) {
                    int ch = str.charAt(i);
                    // A '@' filler leaves an empty cell but x still advances below.
                    if (ch != '@') {
                        byte mask = segmentMasks[ch - '0'];
                        // Thicknesses of 0 or 1 draw one-pixel lines; thicker ones draw filled
                        // bars of length size.
                        if (thickness <= 1) {
                            if ((mask & 1) > 0) g.drawLine(x, 0, x + segLen, 0);
                            if ((mask & 2) > 0) g.drawLine(x + segLen, 0, x + segLen, half);
                            if ((mask & 4) > 0) g.drawLine(x + segLen, half, x + segLen, full);
                            if ((mask & 8) > 0) g.drawLine(x, full, x + segLen, full);
                            if ((mask & 0x10) > 0) g.drawLine(x, half, x, full);
                            if ((mask & 0x20) > 0) g.drawLine(x, 0, x, half);
                            if ((mask & 0x40) > 0) g.drawLine(x, half, x + segLen, half);
                        } else {
                            if ((mask & 1) > 0) g.fillRect(x, 0, size, thickness);
                            if ((mask & 2) > 0) g.fillRect(x + segLen, 0, thickness, size);
                            if ((mask & 4) > 0) g.fillRect(x + segLen, half, thickness, size);
                            if ((mask & 8) > 0) g.fillRect(x, full, size, thickness);
                            if ((mask & 0x10) > 0) g.fillRect(x, half, thickness, size);
                            if ((mask & 0x20) > 0) g.fillRect(x, 0, thickness, size);
                            if ((mask & 0x40) > 0) g.fillRect(x, half, size, thickness);
                        }
                    }
                    i++;
                    x += size + thickness;
                }
                break;
            }
            case 16:
                // Drawing for this kind is left entirely to the owner's listener.
                this.parent.context.owner.listener.paintWidget(g, this.parent.context.owner, this, this.sizeW, this.sizeH);
                break;
        }
    }

    /**
     * Maps the 0xF00 selector of a spec to a base size: some selectors return fixed values or
     * subtract the owner's fontSize, and the others sum sizes along the parent's layers or cells.
     * Any unknown selector gives 0.
     */
    protected int resolveSize(int spec)
	{
        switch (spec & 0xF00) {
            case 0:
                return 24;
            case 512:
                return 320;
            case 256:
                return 20;
            case 1024:
                return 480 - this.parent.context.owner.fontSize;
            case 1536:
                // Sums minY over span layers, following next from the parent's context; a layer
                // with minY of 0 or below makes the result unresolved. With span 2 and minY values
                // 30 then 40, the result is 70.
                int sum1 = 0;
                Layer g = this.parent.context;
                for (int i = 0; i < this.span; i++) {
                    if (g.minY > 0) { sum1 += g.minY; g = g.next; } else {
                        return -32768;
                    }
                }
                return sum1;
            case 768:
                return 480;
            case 1792:
                int sum2 = 0;
                // Sums valueBonus over count cells starting at parent.type; any cell at 0 or below
                // makes the result unresolved.
                int idx2 = this.parent.type;
                while (idx2 < this.parent.type + this.count) {
                    if (this.parent.context.cells[idx2].valueBonus > 0) { sum2 += this.parent.context.cells[idx2].valueBonus; idx2++; } else {
                        return -32768;
                    }
                }
                return sum2;
            case 2048:
                // A span of 1 uses the parent's scaledBase directly. Longer spans add the last
                // layer's minY without checking it, then subtract field 0 of the first layer's
                // attr and field 1 of the last layer's attr.
                if (this.span == 1) return parent.scaledBase;
                int sum3 = 0;
                g = this.parent.context;
                int idx3 = 0;
                while (idx3 < this.span - 1) {
                    if (g.minY > 0) { sum3 += g.minY; idx3++; g = g.next; } else {
                        return -32768;
                    }
                }
                return sum3 + g.minY - ListWidget.extractBits(this.parent.context.attr, 0, 4, 15) - ListWidget.extractBits(g.attr, 1, 4, 15);
            case 2304:
                // A count of 1 uses the parent's valueBonus directly; otherwise the cell sum is
                // reduced by field 2 of the parent's statId and field 3 of the last cell's statId.
                if (this.count == 1) return parent.valueBonus;
                int sum4 = 0;
                int idx4 = this.parent.type;
                while (idx4 < this.parent.type + this.count) {
                    if (this.parent.context.cells[idx4].valueBonus > 0) { sum4 += this.parent.context.cells[idx4].valueBonus; idx4++; } else {
                        return -32768;
                    }
                }

                return sum4 - ListWidget.extractBits(this.parent.statId, 2, 4, 15) - ListWidget.extractBits(this.parent.context.cells[(this.parent.type + this.count - 1)].statId, 3, 4, 15);
        }

        return 0;
	}

	public Layer getCell() {
        return this.parent.context;
	}

    /**
     * Writes the same bytes to all three blocks; aliased blocks simply receive them more than
     * once.
     */
    public void writeAll(int offset, int value)
	{
        writeBytes(offset, value, 1);
        writeBytes(offset, value, 2);
        writeBytes(offset, value, 3);
	}

    /**
     * 4 - state converts the state into setTextAt's numbering: state 1 gives 3 (normal), 2 stays 2
     * (hover) and 3 gives 1 (active).
     */
    public void setText(String text) {
        setTextAt(text, 4 - state);
	}

	protected int defaultHeight()
    {
        switch (this.typeFlags & 0xFF) {
            case 1:
                return 17;
            case 8:
            case 64:
                return 24;
        }

        return 20; } 
    
    /**
     * Combines count bytes from position into an int, big-endian and unsigned, choosing the block
     * by state; reading stops at the block end, so a descriptor running past it returns only the
     * bytes present. Descriptor 130 gives data[8] << 8 | data[9]; only a four-byte count can
     * produce a negative result.
     */
    public int readValue(int descriptor)
    {
        int count = descriptor & 0xF;
        int position = descriptor >> 4;
        byte[] data;
        if (this.state == 2) {
            data = this.hoverData;
        } else if (this.state == 3)
            data = this.activeData;
        else
            data = this.normalData;
        int result = 0;
        for (int i = 0; (position < data.length) && (i < count); i++) {
            result <<= 8; result |= data[(position++)] & 0xFF;
        }
        return result;
	}

    /**
     * Returns null when the signed id at idOffset is 0 or negative, or when the owner's listener
     * has no archive for the bank number at bankOffset.
     */
    protected Bitmapper loadImage(int bankOffset, int idOffset)
    {
        short id = (short)readValue(idOffset);
        if (id <= 0) {
            return null;
        }
        BinArchive ls = this.parent.context.owner.listener.openArchive(readValue(bankOffset));
        return ls == null ? null : ls.getEntry(id);
    }

    public int readColor(int descriptor)
    {
        int value = readValue(descriptor);
        // Only a four-byte descriptor whose bytes are all 0xFF reads as -1, which is kept as the
        // no-colour value; any other value keeps only its low 24 bits.
        return value == -1 ? -1 : value & 0xFFFFFF;
	}

    public String getText()
	{
        // Needs loadTexts to have run; states with aliased arrays return the same string.
        String[] rows = state == 2 ? hoverText : state == 3 ? activeText : normalText;
        return rows[0];
	}

	public int getIndex() {
        return 0;
	}

	protected void onEvent(int what)
    {
	}

	public void activate()
    {
        // Already in state 3, the widget is moved to state 2 through the owner. Otherwise it goes
        // to 3 if the owner is busy (then calling onEnter) or to 2 if not, and notifyState(3) is
        // sent in both of those cases.
        if (state == 3) {
            parent.context.owner.updateStates(this, (byte) 2);
		}
		else {
            parent.context.owner.updateStates(this, this.parent.context.owner.busy ? (byte) 3 : 2);
            if (parent.context.owner.busy) onEnter();
            notifyState((byte) 3);
		}
	}

	/**
	 * Acts only in state 3, where activate moves the widget to state 2.
	 */
	public void onSelect(int key) {
        if (state == 3) activate();
	}

	public void deactivate()
    {
        // From any state other than 3, the owner moves the widget to 3 and then onEnter runs.
        if (state != 3) {
            parent.context.owner.updateStates(this, (byte) 3);
			onEnter();
		}
	}

	protected void onEnter() {
	}

	protected void onExit() {
	}

    protected void resetFocus()
    {
        // Clears all three owner modes, then refills them only in state 2: kinds 1 and 14 copy the
        // owner's defaults into modeOne and modeThree, and kinds 5, 6 and 10 set modeThree to 4.
        parent.context.owner.modeOne = (parent.context.owner.modeTwo = parent.context.owner.modeThree = 0);
        if (state == 2)
            switch (kind) {
                case 1:
                    parent.context.owner.modeThree = parent.context.owner.defaultB;
                    parent.context.owner.modeOne = parent.context.owner.defaultA;
                    break;
                case 14:
                    parent.context.owner.modeThree = parent.context.owner.defaultB;
                    parent.context.owner.modeOne = parent.context.owner.defaultA; break;
                case 5: case 6: case 10:
                    parent.context.owner.modeThree = 4;
            }
	}

    /**
     * The offset starts at attr field 0; byte 5 chooses 2 to add half of resolveSize(2048) minus
     * posY, 32 to add all of it, 16 to keep the field alone, and any other value returns 0. With a
     * size of 100, posY 40 and field 3, choice 2 gives 33.
     */
    protected int computeX()
    {
        int x = ListWidget.extractBits(this.attr, 0, 4, 15);
        int size;
        switch (readValue(81)) {
            case 2:
                size = resolveSize(2048) - this.posY;
                x += (size >> 1);
                break;
            case 16:
                break;
            case 32:
                size = resolveSize(2048);
                x += (size - this.posY);
                break;
            default:
                x = 0;
		}

        return x;
	}

    /**
     * Same scheme against resolveSize(2304) minus posX, chosen by typeFlags: 1 adds half, 8 adds
     * all, 4 keeps field 2, 128 adds the full size, 64 subtracts the 0x700 cell sum, and anything
     * else gives 0. An unresolved -32768 from resolveSize enters these sums unchanged.
     */
    protected int computeY()
    {
        int y = ListWidget.extractBits(this.attr, 2, 4, 15);
        int size;
        switch (this.typeFlags & 0xFF) {
            case 1:
                size = resolveSize(2304) - this.posX;
                y += (size >> 1);
                break;
            case 4:
                break;
            case 8:
                size = resolveSize(2304);
                y += (size - this.posX);
                break;
            case 128:
                y += resolveSize(2304);
                break;
            case 64:
                y -= resolveSize(1792);
                break;
            default:
                y = 0;
		}

        return y;
	}

	/**
	 * Reads the header in fixed order, then the normal block, then the hover and active blocks of
	 * the same length, each only when flags bit 4 or bit 8 is set. The block length is an unsigned
	 * byte plus 7, so 7 to 262 bytes; readFully throws if the stream ends early.
	 */
	public void read(DataInputStream r) throws IOException {
		spec = (short) r.readByte();
		alignX =r.readByte();
		alignY = r.readByte();
		span = r.readByte();
		count = r.readByte();
		typeFlags = r.readByte();

		attr = r.readShort();
		flags = r.readByte();

        int len = r.readUnsignedByte() + 7;
		normalData = new byte[len];
        r.readFully(normalData, 0, len);

		// Without a separate block the array is shared; loadTexts and copyFor reproduce this
		// sharing.
		if ((flags & 4) == 0) {
            hoverData = normalData;
		} else {
            hoverData = new byte[len];
            r.readFully(hoverData, 0, len);
		};

		if ((flags & 8) == 0) {
            activeData = hoverData;
		} else {
            activeData = new byte[len];
            r.readFully(activeData, 0, len);
		}
	}

    /**
     * Assigns into the existing text arrays, so loadTexts must have run first; aliased arrays
     * receive the same text more than once.
     */
    public void setAllText(String text)
    {
        normalText[0] = text;
        hoverText[0] = text;
        activeText[0] = text;
        this.parent.context.owner.layoutDirty = true;
	}

    public void setTextAt(String text, int which)
    {
        // which 3 sets normal, 2 hover, 1 active, -1 all three, and 0 the current state's slot;
        // other values change nothing but still mark layout dirty. Writing a slot whose array is
        // aliased changes the aliased states too.
        switch (which) {
            case 0:
                setTextAt(text, 4 - this.state); break;
            case 3: this.normalText[0] = text; break;
            case 2: this.hoverText[0] = text; break;
            case 1: this.activeText[0] = text; break;
            case -1: this.normalText[0] = (hoverText[0] = activeText[0] = text); break;
        }

        this.parent.context.owner.layoutDirty = true;
	}

}
