package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Art arrives as PNG bytes; Bitmapper decodes them and Renderer places them by their anchor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    @Test
    public void decodedPngIsDrawnCentredOnItsAnchor() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();

        Bitmapper sprite = Bitmapper.decode(bytes, 0, bytes.length);
        assertEquals(4, sprite.getWidth());
        assertEquals(2, sprite.getHeight());

        Bitmapper target = Bitmapper.create(10, 10);
        Renderer g = target.createCanvas();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 10, 10);
        g.drawSprite(sprite, 5, 5, 1 | 2);

        Bitmap out = target.getBitmap();
        assertEquals(Color.RED, out.getPixel(3, 4));
        assertEquals(Color.RED, out.getPixel(6, 5));
        assertEquals(Color.BLUE, out.getPixel(2, 4));
        assertEquals(Color.BLUE, out.getPixel(3, 6));

        // A clip replaces the one before it, so a small clip followed by the full screen's draws everywhere.
        g.clipRect(0, 0, 1, 1);
        g.clipRect(0, 0, 10, 10);
        g.setColor(0x00ff00);
        g.fillRect(0, 0, 10, 10);
        assertEquals(Color.GREEN, out.getPixel(9, 9));
    }

    @Test
    public void anEmptyCacheSlotDoesNotAnswerForKeyZero() {
        // Empty slots hold key 0 and no value. These are buffSlotC's settings, made lazy so that a miss is only noted.
        IndexedCache c = new IndexedCache(0x50001415, true);
        assertNull(c.get(0));
        assertEquals(1, c.count);
        Bitmapper df = Bitmapper.create(2, 2);
        assertSame(df, c.getOrLoad(0, df));
        assertFalse(c.contains(0));
    }

    /** Whether a white pixel lies in columns x0 to x1 - 1. */
    private static boolean whiteIn(Bitmap out, int x0, int x1) {
        for (int x = x0; x < x1; x++) {
            for (int y = 0; y < out.getHeight(); y++) {
                if (out.getPixel(x, y) == Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theLastColourMarkerIsDrawnAsACharacter() {
        // U+246B, the last marker, has no palette entry after it: it is drawn as text, and the colour stays entry 0.
        Bitmapper target = Bitmapper.create(60, 30);
        GameMain.setTextColor(0xffffff);
        GameMain.drawColoredString(target.createCanvas(), "\u246Ba", 0, 0, 20);
        int w = GameView.font.measureChar('\u246B');
        assertTrue(whiteIn(target.getBitmap(), 0, w));
        assertTrue(whiteIn(target.getBitmap(), w, w + GameView.font.measureChar('a')));
    }
}
