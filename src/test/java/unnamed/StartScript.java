package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the game under Robolectric and plays the script named by
 * -Dscript, one command a line: "tap X Y", "key CODE", "text STRING", "wait FRAMES", "shot NAME"
 * (a PNG in the folder named by -Dout), "launch" (the app started again after it closed; its saved
 * data stays). Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class StartScript {

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("out", "target/shots"));
        GameHost host = new GameHost();
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath(), StandardCharsets.UTF_8)) {
            String[] word = line.trim().split(" ", 2);
            switch (word[0]) {
                case "tap":
                    String[] xy = word[1].trim().split("\\s+");
                    host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                case "key":
                    host.key(Integer.parseInt(word[1].trim()));
                    break;
                case "text":
                    host.type(word.length > 1 ? word[1] : "");
                    break;
                case "wait":
                    host.frames(Integer.parseInt(word[1].trim()));
                    break;
                case "launch":
                    host = new GameHost();
                    break;
                case "shot":
                    System.out.println("shot: " + host.shot(out, word[1].trim()).getPath());
                    break;
                default:
                    break;
            }
        }
    }
}
