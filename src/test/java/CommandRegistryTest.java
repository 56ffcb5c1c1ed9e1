/*
 * Starts a TestMIDlet in the emulator and checks two paths through CommandRegistry. Keys and
 * commands sent through the display's event methods reach the active screen, here the MIDlet
 * itself, in the order they were sent. setBusy(true) makes the canvas current again after a Form
 * has taken over. Delivery happens on the game thread, so each check polls before it asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class CommandRegistryTest
{
  private static void waitFor(int received) throws InterruptedException
  {
    // Polls for up to about 2 s (100 × 20 ms) and returns without failing, leaving the report to
    // the assertions.
    for (int i = 0; (i < 100) && (TestMIDlet.received.size() < received); i++)
      Thread.sleep(20);
  }

  private static void waitFor(Display display, Displayable current) throws InterruptedException
  {
    for (int i = 0; (i < 100) && (display.getCurrent() != current); i++)
      Thread.sleep(20);
  }

  @Test
  public void keysAndCommandsReachTheActiveScreen() throws Exception
  {
    TestMIDlet midlet = TestMIDlet.start();
    org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
    // state 1: the MIDlet itself is the active screen
    RecordStorage.setState(1);
    Command ok = new Command("OK", Command.OK, 1);
    midlet.menu.addCommand(ok, null);
    // -5 is not a soft key, so it is queued as a key press along with its game action.
    display.keyPressed(-5);
    waitFor(1);
    display.commandAction(ok, midlet.menu);
    waitFor(2);
    assertEquals("key -5 " + Canvas.FIRE, TestMIDlet.received.elementAt(0));
    assertEquals("command OK", TestMIDlet.received.elementAt(1));
  }

  @Test
  public void setBusyTrueMakesTheCanvasCurrentAgain() throws Exception
  {
    TestMIDlet midlet = TestMIDlet.start();
    Display display = Display.getDisplay(midlet);
    Form form = new Form("SMS");
    // false leaves the display alone; the test makes the form current itself.
    midlet.menu.setBusy(false);
    display.setCurrent(form);
    waitFor(display, form);
    assertSame(form, display.getCurrent());
    midlet.menu.setBusy(true);
    waitFor(display, midlet.menu);
    assertSame(midlet.menu, display.getCurrent());
  }
}
