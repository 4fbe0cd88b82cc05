package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import g.Gamelet;

/** The system's text-entry dialog, shown on the activity's UI thread. */
public final class SysInputDialog implements InputDialog {

    private final ResultHandler handler;

    public SysInputDialog(ResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void show(final String title, final String text, final int maxLength, final int fieldId) {
        Gamelet.instance.runOnUiThread(new Runnable() {
            public void run() {
                final EditText field = new EditText(Gamelet.instance);
                field.setText(text);
                field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                new AlertDialog.Builder(Gamelet.instance).setTitle(title).setView(field)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.onInputResult(fieldId, field.getText().toString());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }
}
