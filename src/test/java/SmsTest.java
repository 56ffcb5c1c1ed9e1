import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 19: send to a friend from the club (item 43, "Tell a pal"): ask, form, send, sent, back, the reward. */
public class SmsTest
{
  static String title() throws Exception
  {
    return (String)PartyHarness.get(MenuScreen.class, "title");
  }

  /** Waits for the SMS screen with the title of string id, on the game canvas. */
  static void waitForTitle(final int id) throws Exception
  {
    PartyHarness.waitFor(3000, () -> (RecordStorage.getState() == 6) && ResourceLoader.getString(id).equals(title())
        && (PartyHarness.current() == PartyHarness.party().menu));
  }

  static Form waitForForm() throws Exception
  {
    // and SmsScreen's game-thread step that showed it is over (state 0), so a command is not lost
    PartyHarness.waitFor(3000, () -> (PartyHarness.current() instanceof Form)
        && (((Integer)PartyHarness.get(PartyHarness.party().sms, "state")).intValue() == 0));
    // waitFor returned only once the current screen is a Form, so the cast holds.
    return (Form)PartyHarness.current();
  }

  /** Types number into the form's field and chooses Send. */
  static void send(Form form, String number) throws Exception
  {
    ((TextField)form.get(0)).setString(number);
    PartyHarness.fire(ResourceLoader.getString(156), Command.SCREEN);
  }

  /** For waitFor: true once done, else presses key. */
  static boolean step(boolean done, int key) throws Exception
  {
    // Used as a waitFor condition: each false poll presses key once more, 200 ms a press, until
    // done holds.
    if (!done)
      PartyHarness.key(key, 200);
    return done;
  }

  /** The lines the SMS stand-in recorded. */
  static String log(File f) throws Exception
  {
    return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
  }

  @Test
  public void tellAPalSendsAndRewardsTheClub() throws Exception
  {
    File log = File.createTempFile("sms", ".log");
    log.delete();
    System.setProperty("party.sms.log", log.getPath());
    Party p = PartyHarness.mainMenu();
    RecordStorage.setIntSlot(11, 1);   // hints off
    PartyHarness.enterClub(0);
    TycoonSim club = (TycoonSim)PartyHarness.get(p, "gameState");
    // Neither the reward slot 43 nor unit 35 is there before the send.
    assertFalse(club.isSlotOccupiedBy(43));
    assertFalse(club.isUnitEnabled(35));
    // the tutorial opens Promote at tutorialStep 10: skip it (and close a page that came before)
    PartyHarness.set(p, "tutorialStep", 10);
    PartyHarness.waitFor(5000, () -> step(PartyHarness.intOf("screenMode") == 1, PartyHarness.FIRE));
    // RIGHT until menu entry 3 is selected.
    PartyHarness.waitFor(5000, () -> step(PartyHarness.intOf("menuIndex") == 3, PartyHarness.RIGHT));
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("screenMode") == 5);
    // DOWN until the selected row of actionTable has code 43.
    PartyHarness.waitFor(5000, () -> step(((int[][])PartyHarness.get(p, "actionTable"))[PartyHarness.intOf("selectedIndex")][0] == 43, PartyHarness.DOWN));
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("stateTime") >= 500);
    PartyHarness.key(PartyHarness.FIRE, 0);

    // ask: OK goes on to the form
    waitForTitle(147);
    // The body is string 91 with the first value of score row 3, column 0.
    String body = ResourceLoader.getFormattedString(91, new String[] { "" + p.records.getScoreRow(3, 0)[0] });
    assertEquals(body, p.sms.messageBody);
    PartyHarness.key(PartyHarness.SOFT2, 0);
    Form form = waitForForm();
    assertEquals(ResourceLoader.getString(155), form.getTitle());
    TextField number = (TextField)form.get(0);
    assertEquals(ResourceLoader.getString(154), number.getLabel());
    // The field takes phone numbers only, at most 15 characters.
    assertEquals(TextField.PHONENUMBER, number.getConstraints());
    assertEquals(15, number.getMaxSize());
    assertEquals(body, ((StringItem)form.get(1)).getText());
    assertEquals(Command.BACK, PartyHarness.command(ResourceLoader.getString(8), 0).getCommandType());

    // send: the stand-in records number and text; the sent screen on the game canvas
    send(form, "5550100");
    waitForTitle(149);
    // One line per SMS: "SMS to ", the number, ": ", the body, a newline.
    assertEquals("SMS to 5550100: " + body + "\n", log(log));

    // OK: back in the club, with the reward saved
    PartyHarness.key(PartyHarness.SOFT2, 0);
    PartyHarness.waitFor(3000, () -> (RecordStorage.getState() == 1) && (PartyHarness.intOf("screenMode") == 1));
    assertSame(p.menu, PartyHarness.current());
    assertTrue(club.isSlotOccupiedBy(43));
    assertTrue(club.isUnitEnabled(35));
    // A second sim read from the store "disco1" shows the reward reached storage, not only the
    // running club.
    TycoonSim saved = new TycoonSim(0, new int[] { 29, 30, 31, 32, 33, 34 });
    saved.loadState(RecordStorage.openReadStore("disco1"));
    RecordStorage.closeStores();
    assertTrue(saved.isSlotOccupiedBy(43));
    assertTrue(saved.isUnitEnabled(35));
  }
}
