package unnamed;

/** One SMS made by SmsConnection.createMessage, sent with send(). */
public interface Message2 {

    void send();
}
