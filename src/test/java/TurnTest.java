import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 2: a turn a second; funds, income and morale move; events show their messages; the HUD and the dancers follow. */
public class TurnTest
{
  /**
   * Only rows 0 to height - 1 are compared, across a's width; b must be at least as wide.
   */
  static boolean differ(BufferedImage a, BufferedImage b, int height)
  {
    for (int y = 0; y < height; y++)
      for (int x = 0; x < a.getWidth(); x++)
        if (a.getRGB(x, y) != b.getRGB(x, y))
          return true;
    return false;
  }

  @Test
  public void theClubRunsATurnASecondWithItsEventsHudAndDancers() throws Exception
  {
    final TycoonSim sim = PartyHarness.club();
    final Party p = PartyHarness.party();
    // a breakdown of the lights, then the club as the tutorial leaves it (lights, speakers, a dance
    // floor, a DJ) and spotlights; the morale stays below 51, where no random rule runs
    sim.purchaseUnit(0);
    // Event 2 with argument 0 breaks the lights; string 56 is their name in the message.
    sim.enqueueEvent(2, 0);
    PartyHarness.awaitMessage(ResourceLoader.getFormattedString(114, new String[] { ResourceLoader.getString(56) }), 3000);
    PartyHarness.confirm();
    // Unit 0 is bought again because the breakdown took it out.
    int[] units = { 0, 16, 12, 9, 29 };
    for (int i = 0; i < units.length; i++)
      sim.purchaseUnit(units[i]);
    final int day = PartyHarness.intOf("dayCount");
    int funds = sim.getFunds();
    long start = System.currentTimeMillis();
    PartyHarness.waitFor(5000, () -> PartyHarness.intOf("dayCount") == day + 3);
    long took = System.currentTimeMillis() - start;
    // The first tick may come just after start, so three turns take 2 to 3 s; the bounds add slack
    // either side.
    assertTrue(took + " ms", (took > 1900) && (took < 3300));
    assertTrue(sim.getIncomeRate() > 0);
    assertTrue(sim.getFunds() > funds);
    // The raw field is in 1/256 units, so any gain shows before getMorale rises.
    PartyHarness.waitFor(10000, () -> ((Integer)PartyHarness.get(sim, "morale")).intValue() > 0);
    // the dancers: as many as the crowd's tier; the HUD: the funds
    int dancers = 0;
    int[] cells = (int[])PartyHarness.get(p, "cellStates");
    for (int i = 0; i < cells.length; i++)
      dancers += (cells[i] != -1) ? 1 : 0;
    assertEquals(((Integer)PartyHarness.call(p, "crowdSize")).intValue(), dancers);
    assertTrue(dancers > 0);
    BufferedImage before = PartyHarness.screenshot(null);
    sim.addFunds(5000);
    // Lets the HUD repaint the new funds in rows 0 to 12.
    Thread.sleep(200);
    assertTrue(differ(before, PartyHarness.screenshot(null), 13));

    // events: the DJ's set ends, a troublemaker gets in, the storm
    sim.enqueueEvent(0, 29);
    PartyHarness.awaitMessage(ResourceLoader.getFormattedString(109, new String[] { ResourceLoader.getString(76) }), 3000);
    PartyHarness.confirm();
    sim.enqueueEvent(1, 0);
    PartyHarness.awaitMessage(ResourceLoader.getString(113) + " " + ResourceLoader.getString(146), 3000);
    assertTrue(sim.isSlotOccupiedBy(45));
    PartyHarness.confirm();
    // A DJ for the storm to send away.
    sim.purchaseUnit(30);
    sim.enqueueEvent(9, 0);
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("shakeTimer") > 0);
    assertFalse(((Boolean)PartyHarness.get(p, "strongShake")).booleanValue());
    assertFalse(sim.isSlotOccupiedBy(30));
    PartyHarness.awaitMessage(ResourceLoader.getString(117), 7000);
  }
}
