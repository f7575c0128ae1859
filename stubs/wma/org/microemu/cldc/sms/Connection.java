/*
 * Stand-in (stubs/wma): the "sms://" connection for MicroEmulator, which loads
 * org.microemu.cldc.<scheme>.Connection for Connector.open. It sends nothing: it records each
 * text message it is given (number and text) in the static list {@link #sent} and, when the
 * system property "wma.sms.log" names a file, appends a line "number<TAB>text" to that file.
 * Not shipped in the app jar.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Every message sent in this JVM, as String[] {number, text}. */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection conn = new Connection();
        conn.address = name;
        return conn;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress();
        if (number.startsWith("sms://")) {
            number = number.substring("sms://".length());
        }
        String text = ((TextMessage) message).getPayloadText();
        sent.addElement(new String[] {number, text});
        String log = System.getProperty("wma.sms.log");
        if (log != null && log.length() > 0) {
            OutputStream out = new FileOutputStream(log, true);
            try {
                out.write((number + "\t" + text + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
