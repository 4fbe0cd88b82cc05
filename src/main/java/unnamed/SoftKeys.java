package unnamed;

/**
 * The soft key the map has selected (GameMain.softKeys): -1 for none. The map selects the
 * default one every frame it is shown, and none while it loads or is left.
 */
public final class SoftKeys {

    public int selected = -1;

    /** The key selected by default: the first one while the keys are shown, else none. */
    public int defaultKey(boolean shown) {
        return shown ? 0 : -1;
    }

    public void clear() {
        selected = -1;
    }
}
