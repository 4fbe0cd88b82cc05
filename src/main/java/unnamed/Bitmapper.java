/*
 * Wraps an Android Bitmap, either a new blank ARGB_4444 image or one decoded from a byte range,
 * and hands it to a Renderer for drawing or reports its size.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Bitmapper 
{
    Bitmap bitmap;

    private Bitmapper(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public static Bitmapper create(int width, int height)
    {
        // ARGB_4444 stores each pixel in 16 bits, four per channel.
        return new Bitmapper(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444));
    }

    public static Bitmapper decode(byte[] data, int offset, int length)
    {
       // BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded, and the
       // wrapper then holds that null.
       return new Bitmapper(BitmapFactory.decodeByteArray(data, offset, length));
    }

    public Bitmap getBitmap()
    {
        return this.bitmap;
    }

    public Renderer createCanvas()
    {
        return new Renderer(bitmap);
    }

    public int getHeight()
    {
        return this.bitmap.getHeight();
    }

    public int getWidth()
    {
        return this.bitmap.getWidth();
    }
}
