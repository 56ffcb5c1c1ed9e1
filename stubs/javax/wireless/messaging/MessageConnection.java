/*
 * Stands in for MessageConnection of JSR 120 (javax.wireless.messaging), the phone's SMS service,
 * which no package registry serves: a plain stand-in for running the game in MicroEmulator. Only
 * the members the game calls. Connector.open("sms://<number>") returns one.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection
  extends Connection
{
  /**
   * Makes an empty message of the given type to the connection's address; "text" makes a
   * TextMessage.
   */
  Message newMessage(String type);

  void send(Message message) throws IOException;
}
