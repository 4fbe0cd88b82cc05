/*
 * Android Handler that ticks the game view: each delayed message updates the scene, then requests
 * a redraw.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

final class FrameTimer extends Handler
{

	@Override
	public void handleMessage(Message msg)
	{
		view.updateScene();
		view.invalidate();
	}
	private GameView view;
	
	FrameTimer(GameView v)
	{
		view = v;	
	}
	public void schedule(long delay)
	{
		// Clears any queued tick, so only one is ever pending.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);		
	}
}
