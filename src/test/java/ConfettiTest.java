import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the special item 38, the confetti cannon: locked until its goal, its burst, its cost in funds and reaction rating. */
public class ConfettiTest
{
  @Test
  public void theConfettiCannonBurstsAndCostsReactionRating() throws Exception
  {
    final TycoonSim sim = PartyHarness.club();
    final Party p = PartyHarness.party();
    // locked: the message that tells where it is won
    PartyHarness.action(3);
    // While item 38 is locked, the action shows string 107 and no burst happens.
    PartyHarness.awaitMessage(ResourceLoader.getString(107), 3000);
    PartyHarness.confirm();
    // unlocked: its hint once, then each FIRE a burst of 6 more pieces for 250 and 8 reaction points
    sim.setUnitEnabled(38, true);
    PartyHarness.action(3);
    PartyHarness.awaitMessage(ResourceLoader.getString(106) + " " + ResourceLoader.getString(146), 3000);
    PartyHarness.confirm();
    int funds = sim.getFunds();
    PartyHarness.action(3);
    PartyHarness.waitFor(2000, () -> PartyHarness.intOf("particleCount") == 6);
    assertTrue(sim.isSlotOccupiedBy(38));
    // This allows up to 3 in funds above the bare 250 cost.
    assertTrue(sim.getFunds() <= funds - 250 + 3);
    // One burst takes 8 rating points: 100 - 8 = 92, and a second burst gives 84.
    assertEquals(92, sim.reactionRating);
    assertTrue(((Boolean)PartyHarness.get(p, "confettiFlying")).booleanValue());
    assertTrue(PartyHarness.intOf("confettiBounce") > 0);
    int[] y = (int[])((int[])PartyHarness.get(p, "particleY")).clone();
    // 200 ms later the particles must have moved.
    Thread.sleep(200);
    assertFalse(java.util.Arrays.equals(y, (int[])PartyHarness.get(p, "particleY")));
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(2000, () -> PartyHarness.intOf("particleCount") == 12);
    assertEquals(84, sim.reactionRating);
    // without the money: nothing
    sim.addFunds(100 - sim.getFunds());
    // After 500 ms with only 100 funds, no piece has been added.
    PartyHarness.key(PartyHarness.FIRE, 500);
    assertEquals(12, PartyHarness.intOf("particleCount"));
    assertTrue(sim.reactionRating >= 84);
  }
}
