package g;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import unnamed.GameView;

/**
 * The launcher activity: loads the save area, shows the game's 320x480 view scaled to the screen,
 * gives it the keys and starts its frame loop.
 */
public class Gamelet extends Activity {

    public static Gamelet instance;
    /** Above 0, the login page draws the version in red. */
    public static int counter;
    private static float density = 1.0f;
    private GameView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The whole buffer fits the screen: the larger ratio of buffer to screen pixels wins.
        density = Math.max(320f / metrics.widthPixels, 480f / metrics.heightPixels);
        GameView.loadData();
        view = new GameView(this);
        setContentView(view);
        // Keys go to the focused view, and a touch screen keeps the focus only on a view that
        // takes it in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.updateScene();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameView.saveData();
        GameView.stopMusic();
    }

    /** Buffer pixels per screen pixel. */
    public static float getScreenDensity() {
        return density;
    }

    /** The Back key's exit: the next frame stops the music and finishes the activity. */
    public static void stepEngine() {
        GameView.requestExit();
    }
}
