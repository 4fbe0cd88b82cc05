/*
 * Shows a text-entry dialog for a caller-chosen field id and reports the typed text back through a
 * ResultHandler. show posts work to the main looper, which builds an EditText with a length cap
 * inside an AlertDialog whose message is the hint stored by setHint. OK sends fieldId and the
 * text; cancel sends nothing.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import g.Gamelet;

/**
 * The system's text-entry dialog, built on the activity's UI thread once the current frame is
 * done, so that a hint set in the same frame shows under its title.
 */
public final class SysInputDialog implements InputDialog {

    private final ResultHandler handler;
    private String hint = "";

    public SysInputDialog(ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void show(final String title, final String text, final int maxLength, final int fieldId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                final EditText field = new EditText(Gamelet.instance);
                field.setText(text);
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                new AlertDialog.Builder(Gamelet.instance).setTitle(title).setMessage(hint).setView(field)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The field is read when OK is pressed, so the handler gets the
                                // edited text rather than the initial text.
                                handler.onInputResult(fieldId, field.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
                // The hint is cleared once this dialog is shown, so a later show with no new
                // setHint gets an empty message.
                hint = "";
            }
        });
    }

    @Override
    public void setHint(String hint) {
        this.hint = hint;
    }
}
