import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements MessageListener
{
    private MessageConnection connection;
    private TextMessage message;
    
    public SmsSender() {
        this.connection = null;
        this.message = null;
    }
    
    public final void notifyIncomingMessage(final MessageConnection messageConnection) {
    }
    
    /**
     * Opens the connection and builds the message without sending it. On any failure returns false
     * and closes the connection.
     */
    public final boolean prepareSms(final String address, final String text) {
        try {
            // The third argument asks the connection for timeout exceptions.
            this.connection = (MessageConnection)Connector.open("sms://" + address, Connector.READ_WRITE, true);
            if (this.connection == null) {
                return false;
            }
            (this.message = (TextMessage)this.connection.newMessage("text")).setAddress("sms://" + address);
            this.message.setPayloadText(text);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (this.connection != null) {
                try {
                    this.connection.close();
                }
                catch (Exception ex2) {
                }
                this.connection = null;
            }
            return false;
        }
    }
    
    public final boolean sendPreparedSms() {
        // Without a successful prepareSms, nothing is sent and the result is false.
        if (this.connection != null && this.message != null) {
            try {
                this.connection.send(this.message);
                this.connection.close();
                this.connection = null;
                this.message = null;
                return true;
            }
            catch (Exception ex) {
                // After a failed send, the connection and message stay set, so sendPreparedSms can
                // be called again.
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
