import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 6: the pause/options menu in the club (and on hide/show): resume, sound, hints, restart, quit. */
public class PauseTest
{
  static TycoonSim sim(Party p) throws Exception
  {
    return (TycoonSim)PartyHarness.get(p, "gameState");
  }

  static String row(Party p, int i) throws Exception
  {
    return ((String[][])PartyHarness.get(p, "listRowLines"))[i][0];
  }

  static void mode(final int screenMode) throws Exception
  {
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("screenMode") == screenMode);
  }

  @Test
  public void pauseMenuResumesTogglesRestartsAndQuits() throws Exception
  {
    PartyHarness.start();
    PartyHarness.toMenu();
    Party p = PartyHarness.enterClub(0);
    // The club's funds before any purchase, which a restart must bring back.
    int defaultFunds = ((int[])PartyHarness.get(p, "stageMoney"))[0];
    PartyHarness.confirm();
    // buy the disco lights (unit 0) in the Shop
    PartyHarness.list(0, 2);
    // FIRE buys the Shop's first row, unit 0.
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(3000, () -> sim(p).isSlotOccupiedBy(0));
    PartyHarness.confirm();
    PartyHarness.waitForMode(1);

    // the left soft key (Options, in the free look after a purchase) opens the menu
    assertEquals(Boolean.TRUE, PartyHarness.get(p, "freeLook"));
    PartyHarness.key(PartyHarness.SOFT1, 0);
    mode(6);
    assertEquals(ResourceLoader.getString(42), row(p, 0));
    assertEquals(ResourceLoader.getString(47), row(p, 1));
    assertEquals(ResourceLoader.getString(22) + " [" + ResourceLoader.getString(13) + "]", row(p, 2));
    assertEquals(ResourceLoader.getString(44) + " [" + ResourceLoader.getString(13) + "]", row(p, 3));
    // Two commands on the menu, one of them Resume.
    assertEquals(2, PartyHarness.commands().size());
    assertTrue(PartyHarness.commands().contains(PartyHarness.get(p, "cmdResume")));

    // sound off and hints off (FIRE, or left/right on those rows)
    PartyHarness.key(PartyHarness.DOWN, 150);
    PartyHarness.key(PartyHarness.DOWN, 150);
    PartyHarness.key(PartyHarness.FIRE, 200);
    // Int slot 3 at 1 means sound off.
    assertEquals(1, RecordStorage.getIntSlot(3));
    assertEquals(ResourceLoader.getString(22) + " [" + ResourceLoader.getString(14) + "]", row(p, 2));
    assertEquals(Boolean.FALSE, PartyHarness.get(p.music, "enabled"));
    PartyHarness.key(PartyHarness.DOWN, 150);
    PartyHarness.key(PartyHarness.RIGHT, 200);
    assertEquals(1, RecordStorage.getIntSlot(11));
    assertEquals(Boolean.FALSE, PartyHarness.get(p, "hintsOn"));

    // resume: the club runs on (a turn a second)
    PartyHarness.key(PartyHarness.SOFT1, 0);
    mode(1);
    final int day = PartyHarness.intOf("dayCount");
    PartyHarness.waitFor(2500, () -> PartyHarness.intOf("dayCount") > day);

    // hidden and shown: the menu again, no turns meanwhile
    Display.getDisplay(p).setCurrent(new Form("call"));
    mode(6);
    int paused = PartyHarness.intOf("dayCount");
    Thread.sleep(1200);
    assertEquals(paused, PartyHarness.intOf("dayCount"));
    Display.getDisplay(p).setCurrent(p.menu);
    // Showing the game again keeps the menu; it does not resume play.
    Thread.sleep(300);
    assertEquals(6, PartyHarness.intOf("screenMode"));

    // restart after confirming: the club is back to the defaults of 597
    PartyHarness.key(PartyHarness.DOWN, 150);
    PartyHarness.key(PartyHarness.FIRE, 200);
    assertEquals(1, PartyHarness.intOf("innerMode"));
    assertEquals(2, PartyHarness.commands().size());
    // SOFT2 confirms the restart; innerMode goes back to 0.
    PartyHarness.key(PartyHarness.SOFT2, 0);
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("innerMode") == 0);
    assertFalse(sim(p).isSlotOccupiedBy(0));
    assertEquals(defaultFunds, sim(p).getFunds());

    // quit to the title
    PartyHarness.key(PartyHarness.UP, 150);
    PartyHarness.key(PartyHarness.FIRE, 0);
    // Quitting leaves state 1, the club.
    PartyHarness.waitFor(3000, () -> RecordStorage.getState() != 1);
    assertEquals(Boolean.FALSE, PartyHarness.get(p, "playing"));
  }
}
