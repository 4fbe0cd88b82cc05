/*
 * Callbacks for showing text: a titled dialog anchored at a point, or a plain message.
 */
package unnamed;

public interface TextListener {

    void showDialog(String title, String message, int anchorX, int anchorY);

    void showText(String message);
}
