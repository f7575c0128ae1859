package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Receives the operator's push messages while the program runs: datagrams on the connection the
 * JAD's MIDlet-Push-1 entry names ("datagram://:2948, com.jalnovia.main.PEMidlet, *"). Each is
 * handed to a ServerMessageHandler and run. stop(), at exit, closes the port and ends the loop, so
 * that the next start in the same host can open it again.
 */
public final class PushListener implements Runnable {
   private static DatagramConnection connection = null;
   private String url = null;

   public PushListener (String pushEntry) {
      if (pushEntry != null) {
         int comma = pushEntry.indexOf(',');
         this.url = (comma >= 0 ? pushEntry.substring(0, comma) : pushEntry).trim();
      }
   }

   public final void start () {
      if (this.url != null) {
         new Thread(this).start();
      }
   }

   public static void stop () {
      try {
         if (connection != null) {
            connection.close();
         }
      } catch (Exception e) {
      }
   }

   public final void run () {
      try {
         connection = (DatagramConnection)Connector.open(this.url);
         Datagram datagram = connection.newDatagram(256);
         while (Engine.state != 0) {
            datagram.reset();
            datagram.setLength(256);
            connection.receive(datagram);
            if (Engine.state == 0) {
               break;
            }
            new ServerMessageHandler(new ByteArrayInputStream(datagram.getData(), 0, datagram.getLength())).run();
         }
      } catch (Exception e) {
         if (Engine.state != 0) {
            e.printStackTrace();
         }
      }
      stop();
   }
}
