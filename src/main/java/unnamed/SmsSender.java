package unnamed;

import android.content.Intent;
import android.net.Uri;
import g.Gamelet;

/** Sends an SMS through SmsConnection, or opens a web address in the system's browser. */
public final class SmsSender {

    /** Type 1 sends text as a text message; the listener is the screen that asked for it. */
    public static void send(String number, String text, int type, Listener listener) {
        SmsConnection connection = new SmsConnection(number);
        SmsMessage message = connection.createMessage(type);
        if (message instanceof TextSmsSender) {
            ((TextSmsSender) message).setText(text);
        }
        connection.send(message);
        connection.close();
    }

    public static void send(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Gamelet.instance.startActivity(intent);
    }
}
