/*
 * Draws text, shapes and sprites onto an Android Canvas through one shared Paint, using integer
 * coordinates. The text and sprite methods share one anchor code. translate shifts the canvas and
 * records the total, so resetOrigin and resetClip can undo it. The transformed sprite methods use
 * eight static matrices, so initMatrices must run first, and two bit masks mark the transforms
 * whose flip or rotation needs the position shifted back. Each shape method sets the paint style
 * it needs before drawing, because the Paint is shared.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class Renderer {
    private int offsetX;
    private int offsetY;
    private Canvas canvas;
    private Paint paint;
    private TextMetrics font;
    private static Matrix[] rotationMatrices;
    private static int flipXMask;
    private static int flipYMask;

    public Renderer(final Bitmap target) {
        this.canvas = new Canvas(target);
        this.paint = new Paint();
        this.font = TextMetrics.createDefault();
        this.paint.setTextSize((float)this.font.getTextSize());
    }

    /**
     * Here the Paint text size starts at 10, while applyAlignment takes baseline offsets from the
     * default font's size until setFont is called.
     */
    public Renderer(final Canvas target) {
        this.canvas = target;
        this.paint = new Paint();
        this.paint.setTextSize(10.0f);
        this.font = TextMetrics.createDefault();
    }

    // Sets the horizontal text alignment and returns the vertical offset for the baseline.
    private int applyAlignment(final int align) {
        Paint.Align a;
        // Bit 1 centers, bit 8 right-aligns, and anything else is left; because of the 0xD mask, a
        // code with both 1 and 8 set also falls to left.
        switch (align & 0xD) {
            case 1: {
                a = Paint.Align.CENTER;
                break;
            }
            case 8: {
                a = Paint.Align.RIGHT;
                break;
            }
            default: {
                a = Paint.Align.LEFT;
                break;
            }
        }
        this.paint.setTextAlign(a);
        // 32 returns 0, putting the baseline at y; 2 returns textSize/2+1; any other code returns
        // textSize+2. For example, size 20 gives 11 for code 2 and 22 otherwise.
        switch (align & 0x32) {
            case 32: {
                return 0;
            }
            case 2: {
                return (this.font.textSize >> 1) + 1;
            }
            default: {
                return this.font.textSize + 2;
            }
        }
    }

    /**
     * Builds the eight matrices indexed by transform code. 0 is the identity; 3, 5 and 6 rotate by
     * 180, 90 and 270 degrees; 1, 2, 4 and 7 mirror horizontally (the -1 x scale in buf) and then
     * rotate by 180, 0, 270 or 90 degrees. Must run before drawSpriteTransformed or
     * drawSpriteClipped.
     */
    public static void initMatrices() {
        Renderer.rotationMatrices = new Matrix[] { new Matrix(), new Matrix(), new Matrix(), new Matrix(), new Matrix(), new Matrix(), new Matrix(), new Matrix() };
        final float[] buf = { -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f };
        Renderer.rotationMatrices[1].setValues(buf);
        Renderer.rotationMatrices[1].postRotate(180.0f);
        Renderer.rotationMatrices[2].setValues(buf);
        Renderer.rotationMatrices[3].setRotate(180.0f);
        Renderer.rotationMatrices[4].setValues(buf);
        Renderer.rotationMatrices[4].postRotate(270.0f);
        Renderer.rotationMatrices[5].setRotate(90.0f);
        Renderer.rotationMatrices[6].setRotate(270.0f);
        Renderer.rotationMatrices[7].setValues(buf);
        Renderer.rotationMatrices[7].postRotate(90.0f);
        for (int i = 0; i < 8; ++i) {
            Renderer.rotationMatrices[i].getValues(buf);
            final String tag = "" + i;
            final String msg = buf[0] + "," + buf[1] + "," + buf[2] + "," + buf[3] + "," + buf[4] + "," + buf[5] + "," + buf[6] + "," + buf[7] + "," + buf[8];
        }
    }

    /**
     * Height of the current clip, not of the target.
     */
    public int getHeight() {
        return this.canvas.getClipBounds().height();
    }

    public void drawChar(final char ch, final int x, final int y, final int align) {
        final int yAdj = this.applyAlignment(align);
        this.canvas.drawText(Character.toString(ch), (float)x, (float)(yAdj + y), this.paint);
    }

    public void setColor(final int rgb) {
        // Adding 0xFF000000 makes the 24-bit rgb fully opaque; rgb should stay within 0..0xFFFFFF.
        this.paint.setColor(-16777216 + rgb);
    }

    public void translate(final int dx, final int dy) {
        // The offsets accumulate so resetOrigin and resetClip can work back to the untranslated
        // origin.
        this.offsetX += dx;
        this.offsetY += dy;
        this.canvas.translate((float)dx, (float)dy);
    }

    public void setRgb(final int r, final int g, final int b) {
        this.paint.setColor(Color.rgb(r, g, b));
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, this.paint);
    }

    public void strokeArc(final int x, final int y, final int w, final int h, final int startAngle, final int sweepAngle) {
        this.paint.setStyle(Paint.Style.STROKE);
        // Angles are negated because Canvas measures them clockwise, so positive values here run
        // counterclockwise; useCenter true also draws the two radii.
        this.canvas.drawArc(new RectF((float)x, (float)y, (float)(x + w), (float)(y + h)), (float)(-startAngle), (float)(-sweepAngle), true, this.paint);
    }

    public void setFont(final TextMetrics font) {
        this.paint.setTextSize((float)(this.font = font).textSize);
    }

    /**
     * Subtracts the anchor point inside the bitmap from x and y: 1 centers horizontally, 8 puts
     * the right edge at x, 2 centers vertically, and 32 puts the bottom at y.
     */
    public void drawSprite(final Bitmapper sprite, final int x, final int y, final int align) {
        final Point anchor = new Point();
        final int width = sprite.bitmap.getWidth();
        final int height = sprite.bitmap.getHeight();
        switch (align & 0xD) {
            case 1: {
                anchor.x = width >> 1;
                break;
            }
            case 8: {
                anchor.x = width;
                break;
            }
        }
        switch (align & 0x32) {
            case 2: {
                anchor.y = height >> 1;
                break;
            }
            case 32: {
                anchor.y = height;
                break;
            }
        }
        this.canvas.drawBitmap(sprite.bitmap, (float)(x - anchor.x), (float)(y - anchor.y), this.paint);
    }

    /**
     * For transforms below 4 the width and height are swapped, so afterwards height is the extent
     * along screen x and width the extent along screen y, as the anchoring uses them. A mirroring
     * or rotating matrix moves the bitmap into negative coordinates, so the flip masks add the
     * size back.
     */
    public void drawSpriteTransformed(final Bitmapper sprite, final int x, final int y, final int align, final int transform) {
        int width = sprite.bitmap.getWidth();
        int height = sprite.bitmap.getHeight();
        if (transform < 4) {
            final int tmp = height;
            height = width;
            width = tmp;
        }
        int xAdj = x;
        int yAdj = y;
        switch (align & 0xD) {
            case 1: {
                xAdj = x - (height >> 1);
                break;
            }
            case 8: {
                xAdj = x - height;
                break;
            }
        }
        switch (align & 0x32) {
            case 2: {
                yAdj = y - (width >> 1);
                break;
            }
            case 32: {
                yAdj = y - width;
                break;
            }
        }
        if ((Renderer.flipXMask & 1 << transform) != 0x0) {
            xAdj += height;
        }
        if ((Renderer.flipYMask & 1 << transform) != 0x0) {
            yAdj += width;
        }
        Renderer.rotationMatrices[transform].postTranslate((float)xAdj, (float)yAdj);
        this.canvas.drawBitmap(sprite.bitmap, Renderer.rotationMatrices[transform], this.paint);
        // The translation is undone after drawing because the matrices are static and shared by
        // every Renderer.
        Renderer.rotationMatrices[transform].postTranslate((float)(-xAdj), (float)(-yAdj));
    }

    /**
     * Draws the sizeU by sizeV region at srcU, srcV of the bitmap. It clips the canvas to the
     * on-screen rectangle, shifts the matrix so the region's corner lands at that rectangle's
     * top-left, and then restores the matrix and the earlier clip.
     */
    public void drawSpriteClipped(final Bitmapper sprite, final int srcU, final int srcV, final int sizeU, final int sizeV, final int transform, final int x, final int y, final int align) {
        int cw;
        int cx;
        int ch;
        int cy;
        // ch and cx run along the screen x axis, cw and cy along the y axis
        if (transform >= 4) {
            cw = sizeU;
            ch = sizeV;
            cx = srcV;
            cy = srcU;
        }
        else {
            ch = sizeU;
            cw = sizeV;
            cx = srcU;
            cy = srcV;
        }
        int adjX = x;
        int adjY = y;
        switch (align & 0xD) {
            case 1: {
                adjX = x - (ch >> 1);
                break;
            }
            case 8: {
                adjX = x - ch;
                break;
            }
        }
        switch (align & 0x32) {
            case 2: {
                adjY = y - (cw >> 1);
                break;
            }
            case 32: {
                adjY = y - cw;
                break;
            }
        }
        if ((Renderer.flipXMask & 1 << transform) != 0x0) {
            // On a mirrored axis the source offset counts from the far edge, so it is negated and
            // the region size subtracted: cx 16 with ch 8 becomes -24.
            cx = -cx - ch;
        }
        if ((Renderer.flipYMask & 1 << transform) != 0x0) {
            cy = -cy - cw;
        }
        final Rect clip = this.canvas.getClipBounds();
        this.canvas.clipRect((float)adjX, (float)adjY, (float)(adjX + ch), (float)(adjY + cw), Region.Op.INTERSECT);
        Renderer.rotationMatrices[transform].postTranslate((float)(adjX - cx), (float)(adjY - cy));
        this.canvas.drawBitmap(sprite.bitmap, Renderer.rotationMatrices[transform], this.paint);
        Renderer.rotationMatrices[transform].postTranslate((float)(cx - adjX), (float)(cy - adjY));
        // REPLACE restores the clip saved before the intersect.
        this.canvas.clipRect(clip, Region.Op.REPLACE);
    }

    public void drawString(final String text, final int x, final int y, final int align) {
        final int yAdj = this.applyAlignment(align);
        this.canvas.drawText(text, (float)x, (float)(yAdj + y), this.paint);
    }

    public void drawStringAt(final String text, final int start, final int len, final int x, final int y, final int align) {
        final int yAdj = this.applyAlignment(align);
        this.canvas.drawText(text, start, start + len, (float)x, (float)(yAdj + y), this.paint);
    }

    public int getWidth() {
        return this.canvas.getClipBounds().width();
    }

    public void strokeRect(final int x, final int y, final int w, final int h) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.canvas.drawRect((float)x, (float)y, (float)(x + w), (float)(y + h), this.paint);
    }

    public void strokeRoundRect(final int x, final int y, final int w, final int h, final int rx, final int ry) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.canvas.drawRoundRect(new RectF((float)x, (float)y, (float)(x + w), (float)(y + h)), (float)rx, (float)ry, this.paint);
    }

    public int getClipLeft() {
        return this.canvas.getClipBounds().left;
    }

    public void fillRect(final int x, final int y, final int w, final int h) {
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawRect((float)x, (float)y, (float)(x + w), (float)(y + h), this.paint);
    }

    public void fillArc(final int x, final int y, final int w, final int h, final int startAngle, final int sweepAngle) {
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawArc(new RectF((float)x, (float)y, (float)(x + w), (float)(y + h)), (float)(-startAngle), (float)(-sweepAngle), true, this.paint);
    }

    public int getClipTop() {
        return this.canvas.getClipBounds().top;
    }

    public void clipRect(final int x, final int y, final int w, final int h) {
        this.canvas.clipRect((float)x, (float)y, (float)(x + w), (float)(y + h), Region.Op.REPLACE);
    }

    public void fillRoundRect(final int x, final int y, final int w, final int h, final int rx, final int ry) {
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawRoundRect(new RectF((float)x, (float)y, (float)(x + w), (float)(y + h)), (float)rx, (float)ry, this.paint);
    }

    /** Clips to the whole target again. */
    public void resetClip() {
        // Uses negative offsets because clipRect works in translated coordinates.
        this.clipRect(-this.offsetX, -this.offsetY, this.canvas.getWidth(), this.canvas.getHeight());
    }

    /** Undoes every translate made so far. */
    public void resetOrigin() {
        this.translate(-this.offsetX, -this.offsetY);
    }

    public void resetColor() {
        // Color 0 gives opaque black.
        this.setColor(0);
    }

    public void resetAlpha() {
        this.paint.setAlpha(255);
    }

    static {
        // flipXMask marks transforms 2, 3, 5 and 7, and flipYMask marks transforms 1, 3, 6 and 7:
        // those whose matrix sends x or y negative.
        Renderer.flipXMask = 172;
        Renderer.flipYMask = 202;
    }
}
