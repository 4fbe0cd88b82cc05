/*
 * Drives one fresh GameHost from launch: it waits for the LoginScreen to reach scene 4, then two
 * taps, each followed by three frames so the screen can react, step the scene to 1 and then to 2.
 * It ends by checking that the login screen is the current one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The first job: the splash loads every archive, asks about sound, and a tap reaches the login menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class StartTest {

    @Test
    public void splashLoadsThenSoundPromptThenLoginMenu() {
        GameHost host = new GameHost();
        LoginScreen login = host.waitFor(LoginScreen.class, 4, 200);
        assertEquals(4, login.sceneId);
        host.tap(160, 285);
        host.frames(3);
        assertEquals(1, login.sceneId);
        host.tap(160, 240);
        host.frames(3);
        assertEquals(2, login.sceneId);
        assertTrue(login.isCurrent());
    }
}
