/*
 * Stands in for Message of JSR 120 (javax.wireless.messaging), the phone's SMS service, which no
 * package registry serves: a plain stand-in for running the game in MicroEmulator. Only the
 * members the game and the sms Connection stand-in call.
 */
package javax.wireless.messaging;

public interface Message
{
  /**
   * The address the message goes to, as "sms://" and a phone number.
   */
  String getAddress();

  void setAddress(String address);
}
