package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging), which the emulator host does not provide: a message
 * with the members the program calls.
 */
public interface Message {
    void setAddress(String address);

    String getAddress();
}
