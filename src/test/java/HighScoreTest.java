import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 17: the offline high scores (p tag 3 off): table list, table view, name entry, store "ml". */
public class HighScoreTest
{
  /** GameScoreController's state slots: 18 the screen shown, 19 the screen waiting to be built. */
  static int[] state() throws Exception
  {
    return (int[])PartyHarness.get(GameScoreController.class, "state");
  }

  /** Waits until score screen s (title: string id) is built. */
  static void waitScreen(final int s, final int id) throws Exception
  {
    // The screen counts as built only when slot 18 shows s, slot 19 has nothing pending and the
    // title matches, not just when it is requested.
    PartyHarness.waitFor(5000, () -> (RecordStorage.getState() == 2) && (state()[18] == s) && (state()[19] == 0)
        && ResourceLoader.getString(id).equals(PartyHarness.get(MenuScreen.class, "title")));
  }

  /** Moves a score list's cursor to row and selects it. */
  static void select(int row) throws Exception
  {
    // Steps one row per key toward the target, with 150 ms after each key before the index is read
    // again.
    while (RecordStorage.selectedIndex != row)
      PartyHarness.key((row > RecordStorage.selectedIndex) ? PartyHarness.DOWN : PartyHarness.UP, 150);
    PartyHarness.key(PartyHarness.FIRE, 150);
  }

  /** Empties the text entry with its erase command. */
  static void clear() throws Exception
  {
    Command c;
    // At most 25 erases, 100 ms apart, stopping as soon as no CANCEL command is offered.
    for (int i = 0; (i < 25) && ((c = PartyHarness.command(null, Command.CANCEL)) != null); i++, Thread.sleep(100))
      PartyHarness.display().commandAction(c, PartyHarness.current());
  }

  /** Types s into the text entry: letters by multi-tap from the menu script's key tables, digits (a digits entry) as they are. */
  static void type(String s) throws Exception
  {
    String[] keys = (String[])PartyHarness.get(ScriptScreen.class, "digitLetters");
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      int k = 0;
      // k ends as the key whose table holds c; digits skip the search and are keyed directly.
      while (!Character.isDigit(c) && (keys[k].indexOf(c) < 0))
        k++;
      if (Character.isDigit(c))
        PartyHarness.key(c, 100);
      else
        for (int n = keys[k].indexOf(c); n >= 0; n--)
          PartyHarness.key('0' + k, 40);
      // '#' follows every character, digits included, and closes it before the next one is keyed.
      PartyHarness.key('#', 100);
    }
    // Typing counts as done only once slot 0 ends with the whole string.
    PartyHarness.waitFor(2000, () -> RecordStorage.getStringSlot(0).endsWith(s));
  }

  /** From the main menu: Play, the club select; then Party's score call for club 0 at this morale. */
  static Party playAndSave(int morale) throws Exception
  {
    Party p = PartyHarness.party();
    PartyHarness.choose(PartyHarness.item(15));
    PartyHarness.waitFor(5000, () -> (RecordStorage.getState() == 1) && (PartyHarness.get(p, "gameState") != null));
    // Morale is stored shifted left by 8, so 77 is written as 19712.
    PartyHarness.set(PartyHarness.get(p, "gameState"), "morale", Integer.valueOf(morale << 8));
    java.lang.reflect.Method save = Party.class.getDeclaredMethod("saveScore", boolean.class);
    save.setAccessible(true);
    save.invoke(p, Boolean.FALSE);
    return p;
  }

  /** Leaves the club select (its page first) with Back: the game's way out, to the scores screen. */
  static void leaveGame() throws Exception
  {
    PartyHarness.waitFor(10000, new PartyHarness.Condition()
    {
      public boolean holds() throws Exception
      {
        if (PartyHarness.command(null, Command.BACK) != null)
          return true;
        PartyHarness.key(PartyHarness.FIRE, 300);
        return false;
      }
    });
    PartyHarness.fire(null, Command.BACK);
  }

  @Test
  public void aNewBestAsksForTheNameThatTheTableShowsAfterARestart() throws Exception
  {
    PartyHarness.mainMenu();
    Party p = playAndSave(77);
    // the total: the three clubs' best rows (another test may have stored one)
    final int total = p.records.getScoreRow(3, 0)[0];
    leaveGame();
    waitScreen(46, 214);
    // Name entry opens with "ACME" in slot 0, so it is erased before typing.
    assertEquals("ACME", RecordStorage.getStringSlot(0));
    clear();
    type("BOB");
    PartyHarness.fire(null, Command.OK);
    // the club's total, the last score Party sent: first place, under the name
    waitScreen(44, 3);
    assertEquals(ResourceLoader.getFormattedString(207, new String[] { "1" }) + " BOB  " + total, PartyHarness.message());
    PartyHarness.fire(null, Command.BACK);
    // State 0 with screen 4 means the main menu is back.
    PartyHarness.waitFor(3000, () -> (RecordStorage.getState() == 0) && (RecordStorage.getScreen() == 4));

    // Destroy and restart so the tables are read back from storage, not from the running game.
    PartyHarness.destroy();
    PartyHarness.restart();
    PartyHarness.toMenu();
    PartyHarness.choose(PartyHarness.item(16));
    waitScreen(45, 212);
    // Four tables: one per club and the total, which is index 3.
    assertEquals(4, PartyHarness.items().length);
    select(3);
    waitScreen(42, 3);
    assertEquals("BOB  " + total, PartyHarness.message());
    PartyHarness.fire(null, Command.BACK);
    waitScreen(45, 212);
    select(0);
    waitScreen(42, 129);
    // Club 0's row keeps the name it was saved under and the morale from playAndSave.
    assertEquals("ACME  77", PartyHarness.message());
  }

  @Test
  public void onlyABetterScoreTakesTheTopRowThatStoreMlKeeps() throws Exception
  {
    Party p = PartyHarness.mainMenu();
    // submitScore returns the rank: 500 ranks 1, then 400 ranks 2 and leaves 500 on top.
    assertEquals(1, p.records.submitScore(2, new int[] { 500 }, null));
    assertEquals(2, p.records.submitScore(2, new int[] { 400 }, null));
    assertEquals(500, p.records.getScoreRow(2, 0)[0]);
    // "ml": the player's name, then per table its top row's name and values
    DataInputStream in = RecordStorage.openReadStore("ml");
    String player = in.readUTF();
    // Each of the four tables holds one UTF name and one int; the reads must follow that order.
    for (int t = 0; t < 4; t++)
    {
      String name = in.readUTF();
      int best = in.readInt();
      if (t == 2)
        assertEquals(player + " 500", name + " " + best);
    }
    // Nothing follows the four tables.
    assertEquals(-1, in.read());
    RecordStorage.closeStores();
  }
}
