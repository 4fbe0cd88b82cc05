package unnamed;

import static org.junit.Assert.assertEquals;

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
}
