import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the missions list with its morale goals; reaching one unlocks its unit, the top one the next club. */
public class MissionsTest
{
  static String fmt(int id, String a, String b, String c)
  {
    // With c null the string takes two arguments, otherwise three.
    return ResourceLoader.getFormattedString(id, (c == null) ? new String[] { a, b } : new String[] { a, b, c });
  }

  @Test
  public void missionsListTheirGoalsAndUnlockWhatTheyName() throws Exception
  {
    final TycoonSim sim = PartyHarness.club();
    final Party p = PartyHarness.party();
    String spot = ResourceLoader.getString(65), smoke = ResourceLoader.getString(62);
    PartyHarness.list(6, 12);
    String[][] rows = (String[][])PartyHarness.get(p, "listRowLines");
    assertEquals(4, rows.length);
    assertEquals(spot, rows[0][0]);
    assertEquals(ResourceLoader.getString(127), rows[3][0]);
    assertArrayEquals(new String[] { "100", "200", "400", "800" }, (String[])PartyHarness.get(p, "listValues"));
    // a goal's page, and back
    PartyHarness.key(PartyHarness.DOWN, 100);
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitForMode(13);
    assertEquals(fmt(120, "200", smoke, null), PartyHarness.message());
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitForMode(12);
    PartyHarness.fire(ResourceLoader.getString(7), 0);
    PartyHarness.waitForMode(1);

    // 100 morale: the spotlights are unlocked, the next goal named
    assertTrue(!sim.isUnitEnabled(9) && !sim.isUnitEnabled(6) && !sim.isUnitEnabled(5));
    sim.moraleUncapped = true;
    // Morale is kept shifted left by 8: 150 << 8 = 38400 stands for 150, past the first goal of
    // 100 but short of the second of 200.
    PartyHarness.set(sim, "morale", Integer.valueOf(150 << 8));
    PartyHarness.awaitMessage(fmt(121, spot, "200", smoke), 15000);
    assertTrue(sim.isUnitEnabled(9) && !sim.isUnitEnabled(6));
    assertEquals(0, PartyHarness.intOf("markedGoal"));
    PartyHarness.confirm();
    // the top goal: everything of the club, and the City Disco can be bought
    PartyHarness.set(sim, "morale", Integer.valueOf(900 << 8));
    PartyHarness.awaitMessage(ResourceLoader.getFormattedString(123, new String[] { ResourceLoader.getString(127) }), 15000);
    PartyHarness.set(sim, "morale", Integer.valueOf(0));
    assertTrue(sim.isUnitEnabled(6) && sim.isUnitEnabled(5));
    assertEquals(1, PartyHarness.intOf("clubsUnlocked"));
    assertTrue(((boolean[][])PartyHarness.get(p, "missionDone"))[0][3]);
  }
}
