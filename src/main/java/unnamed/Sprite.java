package unnamed;

/**
 * A figure in one of the map's unit slots. The state byte says what it is (1 pet, 2 prop,
 * 3 object, 4 npc, 5 spawn, 6 effect, ...) and 0 marks a free slot. step above 0 lets
 * TileMap.drawActors paint it. A plain Sprite is the placeholder of an empty slot.
 */
public class Sprite {
    public GameState stage;
    public short slot;
    public byte state;
    public int step;
    // Kind-specific number: pet or player id, table index of an actor, image of an object.
    public int timer;
    public int index;
    public short posX;
    public short posY;
    public short goalX;
    public short goalY;
    public short[] pathX;
    public short[] pathY;
    public int pathIndex;
    // Points of the path set by findPath; above 0 the sprite follows it in update.
    public int pathLength;
    // Last navigation triangle the sprite stood in, -1 for none.
    public short triangle;
    public byte alpha;
    public boolean visible = true;
    public boolean active;
    int moveSpeed = 8;
    // Paint box around the position: posX - width .. posX + frameWidth, likewise vertically.
    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    // Next index in TileMap's per-row paint list.
    public short nextInRow;
    // Drawn image extent around the position, written when the image is drawn.
    public short leftExtent;
    public short topExtent;
    public short rightExtent;
    public short bottomExtent;

    public Sprite(GameState stage, short slot) {
        this.stage = stage;
        this.slot = slot;
    }

    /**
     * Follows the path findPath left, one stage.stepAlongPath per tick, until it runs out.
     */
    public void update() {
        if (pathLength > 0 && !stage.stepAlongPath(this)) {
            pathLength = 0;
        }
    }

    public void onMove(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public void paint(Renderer renderer, int offsetX, int offsetY) {
        stage.drawUnitImage(renderer, this, timer, posX + offsetX, posY + offsetY, 0, false);
    }

    /**
     * Retries loading what the sprite draws; a plain sprite has nothing to load, so it is ready.
     */
    protected void onHit() {
        active = true;
    }

    /**
     * Frees the slot: the sprite is neither updated nor painted, and freeSlot may hand it out.
     */
    public void reset() {
        state = 0;
        step = 0;
        pathLength = 0;
    }

    // Pixels moved per tick along a path.
    public int getMoveSpeed() {
        return moveSpeed;
    }

    /**
     * A ring under the feet whose size steps from level from to level to, one step every 4 frames.
     */
    public void drawAura(int dx, int dy, int from, int to) {
        int w = 24 + (from + (GameView.frameCount >> 2) % (to - from + 1)) * 6;
        GameView.graphics.setColor(16746752);
        GameView.graphics.strokeArc(posX + dx - (w >> 1), posY + dy - (w >> 2), w, w >> 1, 0, 360);
    }
}
