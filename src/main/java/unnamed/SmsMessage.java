package unnamed;

/** One SMS made by SmsConnection.createMessage, sent with send(). */
public interface SmsMessage {

    void send();
}
