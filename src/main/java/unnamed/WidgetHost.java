package unnamed;

/**
 * Callback surface that hosts a {@link ListWidget} must implement.
 */
public interface WidgetHost {

    /** Paints on top of the widget after its content. */
    void paintOverlay(Renderer renderer, ListWidget widget);

    /** Paints host content at the widget's padded origin. */
    void paintContent(Renderer renderer, ListWidget widget, int x, int y);

    /**
     * ListWidget draws its widgets through Widget.draw in paintAt, not through this callback.
     */
    void paintWidget(Renderer renderer, ListWidget widget, Widget subWidget, int x, int y);

    /** Paints the active text input of the widget. */
    void paintTextInput(Renderer renderer, ListWidget widget, TextInput input);

    /** Called once the widget has been read from its stream. */
    void onLoaded(ListWidget widget);

    /** Reports a soft-key slot update raised by the widget. */
    void updateSoftKey(ListWidget widget, int slot, int value, String label);

    /** Paints the widget background of the given type. */
    void paintBackground(Renderer renderer, int type, int x, int y, int width, int height);

    /**
     * An archive read through ListWidget.open is closed by the widget after a successful read.
     */
    BinArchive openArchive(int archiveID);
}
