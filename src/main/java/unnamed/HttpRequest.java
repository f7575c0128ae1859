/*
 * Builds the sms URL from the number and an optional port, opens a WMA message connection and
 * sends the text as one text message. The connection is closed in every case, and a failure comes
 * back as -1 rather than as an exception.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message to a service number through WMA ("sms://number[:port]").
 */
public final class HttpRequest {
    private String number;
    private int port;
    private String text;

    public HttpRequest(String number, int port, String text) {
        this.number = number;
        this.port = port;
        this.text = text;
    }

    /**
     * Returns 0 when the message was sent, -1 otherwise.
     */
    public final int send() {
        MessageConnection conn = null;
        try {
            StringBuffer url = new StringBuffer().append("sms://").append(number);
            if (port > 0) {
                url.append(":").append(port);
            }
            conn = (MessageConnection) Connector.open(url.toString());
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            conn.send(message);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Errors from close are ignored, so the result reflects only the send.
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
