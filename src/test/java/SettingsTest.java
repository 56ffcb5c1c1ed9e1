/*
 * Drives the running Party through PartyHarness to check the options screen, the "more games"
 * entry and the Exit item, reading RecordStorage's int slots and the MidiPlayer's fields by
 * reflection. Every test begins at mainMenu(), so it reuses the running MIDlet or restarts it.
 * Statics outlive a restart in the same JVM, so the first test overwrites them before restart() to
 * show that the values come back from the "settings" store. Tests that change shared slots set
 * them back at the end so later tests start from the same values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

/** Jobs 3, 6 and 7: the options (kept in the store "settings"), the "more games" link, exit. */
public class SettingsTest
{
  /**
   * All three must hold at once (disabled, not playing and no player), so a player left open while
   * the flags read off does not count as silent.
   */
  static boolean silent(Party p) throws Exception
  {
    return !((Boolean)PartyHarness.get(p.music, "enabled")).booleanValue()
        && !((Boolean)PartyHarness.get(p.music, "playing")).booleanValue() && (PartyHarness.get(p.music, "player") == null);
  }

  /**
   * The opening assert keeps a key that did nothing from passing when the slot already held the
   * expected value.
   */
  static void cycle(int key, final int slot, final int value) throws Exception
  {
    assertTrue(RecordStorage.getIntSlot(slot) != value);
    PartyHarness.key(key, 0);
    PartyHarness.waitFor(2000, () -> RecordStorage.getIntSlot(slot) == value);
  }

  /** Whether list row i shows option name (a string id) with the value on (13) or off (14). */
  static boolean shows(int i, int name, int value) throws Exception
  {
    // Matches the label form "name [value]", for example "Sound [off]" when value is 14.
    String label = ResourceLoader.getString(name) + " [" + ResourceLoader.getString(value) + "]";
    return label.equals(((String[])PartyHarness.get(MenuScreen.class, "items"))[i]);
  }

  /** Ends Party with the main menu's Exit item and waits until it is destroyed. */
  static void exit() throws Exception
  {
    // Party counts as ended only once party() is null, that is, once the emulator no longer has it
    // as the current MIDlet.
    PartyHarness.choose(PartyHarness.item(21));
    PartyHarness.waitFor(3000, () -> PartyHarness.party() == null);
  }

  @Test
  public void optionsCycleAreAppliedAndKeptAcrossARestart() throws Exception
  {
    final Party p = PartyHarness.mainMenu();
    // Both options start at 0, which shows as on (13), so each cycle below has a known value to
    // move away from.
    RecordStorage.setIntSlot(3, 0);
    RecordStorage.setIntSlot(11, 0);
    PartyHarness.waitFor(2000, () -> ((Boolean)PartyHarness.get(p.music, "playing")).booleanValue());
    PartyHarness.choose(PartyHarness.item(41));
    PartyHarness.waitForScreen(9);
    assertTrue(shows(0, 22, 13));
    // sound (int slot 3): right, left and select cycle it; off silences the MidiPlayer, on plays again
    cycle(PartyHarness.RIGHT, 3, 1);
    PartyHarness.waitFor(2000, () -> silent(p));
    assertTrue(shows(0, 22, 14));
    cycle(PartyHarness.LEFT, 3, 0);
    PartyHarness.waitFor(2000, () -> !silent(p) && ((Boolean)PartyHarness.get(p.music, "playing")).booleanValue());
    // The digit keys '5', '6' and '4' are sent as their character codes and toggle the value just
    // as the arrows and FIRE do.
    cycle('5', 3, 1);
    PartyHarness.waitFor(2000, () -> silent(p));
    // hints (int slot 11)
    PartyHarness.key(PartyHarness.DOWN, 100);
    cycle('6', 11, 1);
    cycle(PartyHarness.FIRE, 11, 0);
    cycle('4', 11, 1);
    assertTrue(shows(1, 44, 14));

    // kept across a restart: the statics are overwritten, so the values come from the store
    PartyHarness.fire(null, javax.microedition.lcdui.Command.BACK);
    PartyHarness.waitForScreen(4);
    exit();
    // Both slots are overwritten with 0 while Party is ended, so the 1s read after restart() can
    // only come from the stored settings.
    RecordStorage.setIntSlot(3, 0);
    RecordStorage.setIntSlot(11, 0);
    final Party q = PartyHarness.restart();
    PartyHarness.toMenu();
    assertEquals(1, RecordStorage.getIntSlot(3));
    assertEquals(1, RecordStorage.getIntSlot(11));
    PartyHarness.waitFor(2000, () -> silent(q));
    PartyHarness.choose(PartyHarness.item(41));
    PartyHarness.waitForScreen(9);
    assertTrue(shows(0, 22, 14));
    assertTrue(shows(1, 44, 14));
  }

  @Test
  public void moreGamesHandsTheUrlToPlatformRequest() throws Exception
  {
    final Vector urls = new Vector();
    org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));
    PartyHarness.mainMenu();
    RecordStorage.setIntSlot(2, 1);
    PartyHarness.choose(PartyHarness.item(20));
    PartyHarness.waitForScreen(6);
    PartyHarness.choose(0);
    // With the "more games" link, the MIDlet both ends and hands the URL to the emulator, whose
    // message the listener records.
    PartyHarness.waitFor(3000, () -> (PartyHarness.party() == null) && (urls.size() > 0));
    assertTrue(RecordStorage.appUrl.endsWith("?"));
    assertEquals("MIDlet requests that the device handle the following URL: " + RecordStorage.appUrl
        + "aid=73&clk=0&car=" + RecordStorage.appVersion + "&lng=de", urls.elementAt(0));
    RecordStorage.setIntSlot(2, 0);
  }

  @Test
  public void exitSavesTheSettingsAndDestroysTheMidlet() throws Exception
  {
    Party p = PartyHarness.mainMenu();
    Thread thread = (Thread)PartyHarness.get(p, "thread");
    RecordStorage.setIntSlot(11, 1);
    RecordStorage.setLockState(4, 7);
    exit();
    thread.join(2000);
    assertFalse(thread.isAlive());
    DataInputStream in = RecordStorage.openReadStore("settings");
    // The "settings" record holds the 12 int slots first, then the 12 lock states, each as a
    // readInt.
    for (int i = 0; i < 12; i++)
      assertEquals(RecordStorage.getIntSlot(i), in.readInt());
    for (int i = 0; i < 12; i++)
      assertEquals(RecordStorage.getLockState(i), in.readInt());
    RecordStorage.closeStores();
    // Slot 11 and lock state 4 are reset because the statics are shared with every later test in
    // this JVM.
    RecordStorage.setIntSlot(11, 0);
    RecordStorage.setLockState(4, 0);
    assertNull(PartyHarness.party());
  }
}
