import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 19 from the main menu's "Send to a friend": Back leaves, the failed screens, Back to the form, back to the menu. */
public class SmsMenuTest
{
  static File log;

  /** From the main menu to the SMS ask screen (the menu script's entry, screen 14). */
  static Party ask() throws Exception
  {
    // Done once per JVM. The temp file is deleted so that its name is free; until a send creates
    // it, log() reads "".
    if (log == null)
    {
      log = File.createTempFile("sms", ".log");
      log.delete();
      System.setProperty("party.sms.log", log.getPath());
    }
    Party p = PartyHarness.mainMenu();
    PartyHarness.choose(PartyHarness.item(147));
    SmsTest.waitForTitle(147);
    return p;
  }

  static void waitForMenu(Party p) throws Exception
  {
    // The menu counts as back only when the script has no init pending, so the next choice is not
    // lost.
    PartyHarness.waitFor(3000, () -> (RecordStorage.getState() == 0) && (RecordStorage.getScreen() == 4)
        && !((Boolean)PartyHarness.get(p.script, "pendingInit")));
    assertSame(p.menu, PartyHarness.current());
  }

  /** Failed screen: title 151, text 152, a blank line and, when notice is not 0, that string. */
  static void waitForFailed(int notice) throws Exception
  {
    SmsTest.waitForTitle(151);
    // Two spaces: with notice 0 the message ends in them.
    assertEquals((ResourceLoader.getString(152) + "  " + ((notice != 0) ? ResourceLoader.getString(notice) : "")), PartyHarness.message());
  }

  @Test
  public void emptyNumberShowsTheNoticeAndBackReopensTheForm() throws Exception
  {
    Party p = ask();
    // Taken before the test so that it can show no SMS was sent on an empty number.
    String sent = SmsTest.log(log);
    PartyHarness.key(PartyHarness.SOFT1, 0);   // Back leaves
    waitForMenu(p);
    PartyHarness.choose(PartyHarness.item(147));
    SmsTest.waitForTitle(147);
    PartyHarness.key(PartyHarness.FIRE, 0);
    SmsTest.send(SmsTest.waitForForm(), "");
    waitForFailed(157);
    PartyHarness.key(PartyHarness.SOFT1, 0);
    Form form = SmsTest.waitForForm();
    // Back returns to the form with the field still empty.
    assertEquals("", ((javax.microedition.lcdui.TextField)form.get(0)).getString());
    PartyHarness.fire(ResourceLoader.getString(8), 0);   // Cancel
    waitForMenu(p);
    assertEquals(sent, SmsTest.log(log));
  }

  @Test
  public void aSendThatThrowsShowsTheFailedScreenThenASendGoesBackToTheMenu() throws Exception
  {
    Party p = ask();
    String sent = SmsTest.log(log);
    PartyHarness.key('5', 0);
    // the SMS stand-in refuses an address that is not a phone number: Connector.open throws
    SmsTest.send(SmsTest.waitForForm(), "12*34");
    waitForFailed(0);
    // A send that throws leaves sent false.
    assertFalse((Boolean)PartyHarness.get(p.sms, "sent"));
    PartyHarness.key(PartyHarness.SOFT1, 0);
    SmsTest.send(SmsTest.waitForForm(), "+4412345");
    SmsTest.waitForTitle(149);
    // Only the second, valid number reaches the log.
    assertEquals(sent + "SMS to +4412345: " + p.sms.messageBody + "\n", SmsTest.log(log));
    assertTrue((Boolean)PartyHarness.get(p.sms, "sent"));
    PartyHarness.key(PartyHarness.FIRE, 0);
    waitForMenu(p);
  }
}
