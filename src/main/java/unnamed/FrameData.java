package unnamed;

/** Data record with an index, a mode and two byte buffers that {@link #reset} reinitializes. */
public final class FrameData {
    /** Set to 0 by reset(). */
    public int length;
    /** Index given at construction. */
    public int index;
    /** Mode, 0 after construction and reset(). */
    public int mode;
    public int flags;
    public int offsetX;
    public int offsetY;
    /** Buffer of 64 bytes after reset(). */
    public byte[] pixels;
    /** Empty after reset(). */
    public byte[] palette;
    public int position = 0;
    public int sourceId;
    public int nextDuration;
    public int delay;
    public short hotX;
    public short hotY;
    public String label;
    public short count;

    /**
     * pixels and palette stay null until reset() is called.
     */
    public FrameData(int index) {
        this.index = index;
        this.mode = 0;
    }

    public void reset() {
        this.length = 0;
        // New arrays are assigned rather than cleared, so code holding the old arrays keeps their
        // contents.
        this.pixels = new byte[64];
        this.palette = new byte[0];
        this.mode = 0;
    }
}
