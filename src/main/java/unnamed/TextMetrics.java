/*
 * Measures text widths with its own Paint set to the given size; Renderer reads textSize directly
 * for baseline offsets and for sizing its own Paint.
 */
package unnamed;

import android.graphics.Paint;

public final class TextMetrics {
    int textSize;
    private Paint paint;

    public TextMetrics(final int size) {
        this.textSize = size;
        this.paint = new Paint();
        this.paint.setTextSize((float)size);
    }

    public static TextMetrics createDefault() {
        // The default size is 20.
        return new TextMetrics(20);
    }

    public int measureChar(final char ch) {
        // Widths are truncated to whole pixels.
        return (int)this.paint.measureText(Character.toString(ch));
    }

    public int measureText(final String text) {
        return (int)this.paint.measureText(text);
    }

    public int measureRange(final String text, final int start, final int len) {
        return (int)this.paint.measureText(text, start, start + len);
    }

    public int getTextSize() {
        return this.textSize;
    }
}
