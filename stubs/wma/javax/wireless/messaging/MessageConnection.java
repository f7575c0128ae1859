/*
 * Stand-in (stubs/wma): the part of the WMA (JSR-120) API that the program calls. WMA is not
 * served for MicroEmulator; this lets the program build and run. Not shipped in the app jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
