package unnamed;

/** Marks the objects handed to SmsSender as the owner of an SMS request. */
public interface Listener {
}
