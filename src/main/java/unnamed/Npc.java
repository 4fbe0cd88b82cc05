package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A non-player figure from the map contents (state 4). It stands at its home point and is drawn
 * from the map's icon set by Sprite.paint, without the missing-image placeholder.
 */
public final class Npc extends Sprite {
    short homeX;
    short homeY;

    public Npc(GameState scene, short slot) {
        super(scene, slot);
        this.step = 4;
        this.state = 4;
    }

    /**
     * One record: image id, then x and y in map coordinates (three shorts).
     */
    public void read(DataInputStream stream) throws IOException {
        this.timer = stream.readShort();
        this.homeX = (short) (stream.readShort() - stage.tileMap.originPixelX);
        this.homeY = (short) (stream.readShort() - stage.tileMap.originPixelY);
    }
}
