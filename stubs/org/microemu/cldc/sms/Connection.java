/*
 * Stands in for the phone's SMS service behind JSR 120: MicroEmulator's "sms" protocol, which
 * MicroEmulator itself lacks. A plain stand-in for running the game in MicroEmulator.
 * MicroEmulator's Connector.open("sms://<number>") loads org.microemu.cldc.<scheme>.Connection;
 * this one sends nothing but records each text message it is given: one line
 * "SMS to <number>: <text>" on standard output and, when the system property party.sms.log names
 * a file, the same line appended to that file (UTF-8). Line breaks and backslashes in the text are
 * written as \n, \r and \\ so that each message stays on one line.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection
  implements MessageConnection, ConnectionImplementation
{
  private String address;

  /**
   * Opens a connection to name, "sms://" and a phone number (digits, with an optional leading
   * '+'); any other name throws IllegalArgumentException, as Connector.open does for a bad URL.
   */
  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
    throws IOException
  {
    number(name);
    address = name;
    return this;
  }

  public Message newMessage(String type)
  {
    // Only "text" is accepted here. JSR 120 also makes a BinaryMessage for "binary".
    if (!"text".equals(type))
    {
      throw new IllegalArgumentException("message type: " + type);
    }
    Text message = new Text();
    message.setAddress(address);
    return message;
  }

  public void send(Message message)
    throws IOException
  {
    if (!(message instanceof TextMessage))
    {
      throw new IllegalArgumentException("not a text message");
    }
    String line = "SMS to " + number(message.getAddress()) + ": " + escape(((TextMessage)message).getPayloadText());
    System.out.println(line);
    String log = System.getProperty("party.sms.log");
    if (log != null)
    {
      Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
      try
      {
        out.write(line + "\n");
      }
      finally
      {
        out.close();
      }
    }
  }

  /**
   * Does nothing, so send still works after close. In JSR 120, sending on a closed connection
   * throws IOException.
   */
  public void close()
  {
  }

  /**
   * Returns the phone number of an "sms://<number>" address, or throws IllegalArgumentException.
   */
  private static String number(String address)
  {
    String number = address == null || !address.startsWith("sms://") ? "" : address.substring(6);
    int first = number.startsWith("+") ? 1 : 0;
    boolean valid = number.length() > first;
    for (int i = first; i < number.length(); i++)
    {
      valid = valid && number.charAt(i) >= '0' && number.charAt(i) <= '9';
    }
    if (!valid)
    {
      throw new IllegalArgumentException("not an sms://<phone number> address: " + address);
    }
    return number;
  }

  private static String escape(String text)
  {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; text != null && i < text.length(); i++)
    {
      char c = text.charAt(i);
      buffer.append(c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\\' ? "\\\\" : String.valueOf(c));
    }
    return buffer.toString();
  }

  static final class Text
    implements TextMessage
  {
    private String address;
    private String text;

    public String getAddress()
    {
      return address;
    }

    public void setAddress(String address)
    {
      this.address = address;
    }

    public String getPayloadText()
    {
      return text;
    }

    public void setPayloadText(String data)
    {
      text = data;
    }
  }
}
