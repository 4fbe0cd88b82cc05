/*
 * Wraps one looping MediaPlayer for a raw resource chosen by number. prepare creates the player,
 * play starts it looping, and release stops and frees it; GameView.playMusic calls them in that
 * order.
 */
package unnamed;

import android.media.MediaPlayer;

import g.Gamelet;

public final class SoundClip implements MediaPlayer.OnCompletionListener
{

    private int resourceId;
    private MediaPlayer player;

    public SoundClip(int soundId)
    {
        // getIdentifier returns 0 when no resource has that name.
        resourceId = Gamelet.instance.getResources().getIdentifier("ww.mmowow_:raw/a" + soundId, null, null);
        player = null;
    }

    /**
     * Reports success whenever create throws nothing. MediaPlayer.create returns null on failure,
     * and in that case play returns false.
     */
    public boolean prepare()
    {
        boolean success = false;
        try
        {
            player = MediaPlayer.create(Gamelet.instance, resourceId);
            success = true;
        }
        catch (Exception e)
        {
        }
        return success;
    }

    public void release()
    {
        if (player != null)
        {
            player.stop();
            player.release();
        }
        player = null;
    }

    public boolean play()
    {
        if (player != null)
        {
            player.setLooping(true);
            player.start();
            return true;
        }
        return false;
    }

    /**
     * Stops and frees the player when playback ends, the same way release does.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
    }
}
