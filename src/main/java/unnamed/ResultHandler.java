package unnamed;

/** Receives the text typed into the text-entry dialog opened with the given field id. */
public interface ResultHandler {

    void onInputResult(int fieldId, String text);
}
