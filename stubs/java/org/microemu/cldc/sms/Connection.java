package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone operator's SMS service (JSR-120), which the emulator host does not
 * provide. MicroEmulator's Connector looks up the "sms:" protocol as this class. Sending a text
 * message appends one line, "address TAB text" (line breaks in the text written as \n), to the
 * outbox file named by the system property sms.outbox (default: ~/sms-outbox.txt).
 */
public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here; JSR-120's MessageConnection also gives a BinaryMessage for
        // "binary".
        if (!"text".equals(type))
            throw new IllegalArgumentException(type);
        Text m = new Text();
        m.setAddress(address);
        return m;
    }

    public void send(Message message) throws IOException {
        if (address == null)
            throw new IOException("connection closed");
        String to = message.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == 6)
            throw new IllegalArgumentException("no address");
        String text = ((TextMessage) message).getPayloadText();
        String file = System.getProperty("sms.outbox", System.getProperty("user.home") + "/sms-outbox.txt");
        Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            w.write(to.substring(6) + "\t" + (text == null ? "" : text.replace("\n", "\\n")) + "\n");
        } finally {
            w.close();
        }
    }

    public void close() {
        address = null;
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
