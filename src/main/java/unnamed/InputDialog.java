package unnamed;

/** The text-entry dialog: on OK the text goes to ResultHandler.onInputResult(fieldId, text). */
public interface InputDialog {

    void show(String title, String text, int maxLength, int fieldId);

    /** The line shown under the title of the dialog opened in the same frame. */
    void setHint(String hint);
}
