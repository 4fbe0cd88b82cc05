/*
 * Base for screen layers. Each scene keeps its own table of rectangular touch buttons and a
 * pending show, hide or change request that changeScene applies later. While the scene paints,
 * addButton registers or moves a button by id; buttonAt hit-tests touches coming from GameView.
 * requestShow, requestHide and setPendingScene record the request and set manager.dirtyFlag.
 * changeScene then clears the buttons and GameView's input, and either hides the layer, shows it,
 * or switches sceneId to what resolveScene returns.
 */
package unnamed;

public abstract class Scene {

    public GameMain manager;
    public int previousId;
    public boolean needsRedraw;
    /**
     * Button slots indexed by slot number; an id of 268435455 marks a free slot.
     */
    private int[] buttonIds;
    private short[] buttonX;
    private short[] buttonY;
    private short[] buttonWidth;
    private short[] buttonHeight;
    /**
     * Slot numbers in the order buttons were added; hit tests walk it backwards, so where buttons
     * overlap the newest one wins.
     */
    private short[] buttonOrder;
    private short buttonCount;
    public int scrollX = 0;
    public int scrollY = 0;
    private int maxButtons;
    /**
     * Last touch status passed to buttonAt: 1 on touch-down and 2 on touch-up from GameView.
     */
    public byte touchState;
    /**
     * Scene that GameView sends touches to and that the static bar helpers add buttons to.
     */
    public static Scene current;
    public byte kind;
    public boolean active;
    public boolean visible;
    public boolean transitioning;
    /**
     * focused marks the layer that gets the key, set by GameMain.updateFocus. A layer with
     * alwaysDraw is painted even below an opaque one (transitioning), forceVisible shows it again
     * whenever the layers are reordered, and fullScreen is copied to GameView.fullScreen.
     */
    public boolean focused, alwaysDraw, fullScreen, forceVisible;
    public int tag;
    /**
     * -2 means nothing is pending, -1 a hide, 0 a show, and a positive value a scene request for
     * resolveScene.
     */
    private int pendingScene;
    public int sceneId;

    public Scene(byte type, int id, GameMain manager) {
        touchState = 0;
        maxButtons = 128;
        this.manager = manager;
        kind = type;
        tag = id;
        active = false;
        visible = false;
        focused = false;
        pendingScene = -2;
        setCapacity(128);
    }

    /**
     * Returns -1 unless the bits of pressedKey under mask b equal a; otherwise returns the bits
     * under mask c. With pressedKey 0x1A5, a 0x100, b 0xF00 and c 0xFF it returns 0xA5.
     */
    public static int matchFlags(int a, int b, int c) {
        return (GameView.pressedKey & b) != a ? -1 : GameView.pressedKey & c;
    }

    /**
     * Draws the text at the lower left at y 455 and registers button id 5 over it: from x 0 and y
     * 443, 6 pixels wider than the text and 37 tall, reaching the bottom edge at 480.
     */
    public static void drawTitle(String str, int color) {
        int w;
        GameView.graphics.setColor(color);
        GameView.graphics.drawString(str, 6, 455, 20);
        w = GameView.font.measureText(str);
        current.addButton(5, 0, 443, w + 6, 37);
    }

    public static void drawBottomBar(String str, int color) {
        int w;
        GameView.graphics.setColor(color);
        GameView.graphics.drawString(str, 314, 455, 24);
        w = GameView.font.measureText(str);
        // Button id 4 is right-aligned to the 320 width: text 50 wide gives x 264 and width 56.
        current.addButton(4, 320 - (w + 6), 443, w + 6, 37);
    }

    /**
     * Bounds are inclusive on every side, so a point exactly on x + w still hits. Returns the id
     * of the newest matching button, or 268435455 when none matches.
     */
    public int buttonAt(int x, int y, byte status) {
        touchState = status;
        for (int i = buttonCount - 1; i >= 0; i--) {
            int idx = buttonOrder[i];
            if (buttonIds[idx] != 268435455) {
                if (x >= buttonX[idx] && y >= buttonY[idx] && x <= (buttonX[idx] + buttonWidth[idx])
                        && y <= (buttonY[idx] + buttonHeight[idx])) {
                    return buttonIds[idx];
                }
            }
        }
        return 268435455;
    }

    /**
     * An existing id only has its rectangle replaced and keeps its place in the hit order. A new
     * id takes the first free slot and goes last in the order, so it is tested first. Returns the
     * slot, -2 when no slot is free, or -1 when the order list is full; coordinates are narrowed
     * to short.
     */
    public int addButton(int id, int x, int y, int w, int h) {
        short i;
        // Adding id 4, the button that drawBottomBar registers, clears needsRedraw.
        if (id == 4) {
            needsRedraw = false;
        }
        for (i = 0; i < maxButtons; i = (short) (i + 1)) {
            if (buttonIds[i] == id) {
                buttonX[i] = (short) x;
                buttonY[i] = (short) y;
                buttonWidth[i] = (short) w;
                buttonHeight[i] = (short) h;
                return i;
            }
        }
        if (buttonCount < maxButtons * 2) {
            for (i = 0; i < maxButtons; i = (short) (i + 1)) {
                if (buttonIds[i] == 268435455) {
                    buttonIds[i] = id;
                    buttonX[i] = (short) x;
                    buttonY[i] = (short) y;
                    buttonWidth[i] = (short) w;
                    buttonHeight[i] = (short) h;
                    buttonOrder[buttonCount] = i;
                    buttonCount++;
                    return i;
                }
            }
            return -2;
        }
        return -1;
    }

    public void setPendingScene(int scene) {
        pendingScene = scene;
        String s = "ShowMode L" + kind;
        manager.dirtyFlag = true;
    }

    public abstract void paint(Renderer renderer);

    /**
     * Returns false when nothing is pending. Otherwise the buttons and GameView's key and touch
     * state are reset before the request is applied, so input from the old screen does not carry
     * over.
     */
    public boolean changeScene() {
        int value;
        if (pendingScene < -1) {
            return false;
        }
        String s = "ChangeMode L" + kind;
        clearButtons();
        GameView.actionKey = 268435455;
        GameView.pressedKey = 268435455;
        GameView.touchX = -1;
        GameView.touchY = -1;
        GameView.touched = false;
        transitioning = false;
        needsRedraw = true;
        if (pendingScene == -1) {
            active = false;
            visible = false;
            focused = false;
            pendingScene = -2;
            return true;
        } else {
            visible = true;
            if (pendingScene == 0) {
                pendingScene = -2;
                return true;
            } else {
                // A positive result switches the layer: previousId keeps the old sceneId, scroll
                // resets and focus is dropped. A result of zero or below leaves the current scene
                // visible.
                value = resolveScene(pendingScene);
                pendingScene = -2;
                if (value <= 0) {
                    return true;
                } else {
                    scrollX = 0;
                    scrollY = 0;
                    focused = false;
                    previousId = sceneId;
                    sceneId = value;
                    return true;
                }
            }
        }
    }

    protected abstract int resolveScene(int arg1);

    public void requestShow() {
        String s = "ShowMode L" + kind;
        pendingScene = 0;
        manager.dirtyFlag = true;
    }

    public void requestHide() {
        pendingScene = -1;
        String s = "ShowMode L" + kind;
        manager.dirtyFlag = true;
    }

    /**
     * Reallocates every button array, which drops all registered buttons; the order list gets
     * twice the slot count.
     */
    public void setCapacity(int capacity) {
        maxButtons = capacity;
        buttonIds = new int[maxButtons];
        buttonX = new short[maxButtons];
        buttonY = new short[maxButtons];
        buttonWidth = new short[maxButtons];
        buttonHeight = new short[maxButtons];
        buttonOrder = new short[maxButtons * 2];
        clearButtons();
    }

    public boolean isCurrent() {
        return manager.focusPanel.tag == tag;
    }

    public boolean isPreviousScene() {
        return manager.topPanel.tag == tag;
    }

    public boolean isVisible() {
        // True only for an active scene that is the panel stored for its kind, with a kind not
        // above the focused panel's kind.
        return active && kind <= manager.focusPanel.kind && manager.panels[kind].tag == tag;
    }

    public void clearButtons() {
        buttonCount = 0;
        for (int i = 0; i < maxButtons; i++) {
            buttonIds[i] = 268435455;
        }
    }
}
