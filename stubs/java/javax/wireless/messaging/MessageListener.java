package javax.wireless.messaging;

/** Stand-in for JSR-120: told of incoming messages. */
public interface MessageListener {
    void notifyIncomingMessage(MessageConnection connection);
}
