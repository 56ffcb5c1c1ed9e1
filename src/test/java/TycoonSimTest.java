import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules the club rests on: TycoonSim's turn, its costs, its events and the DJs' weights. */
public class TycoonSimTest
{
  /**
   * The DJ unit ids, in the order of their weights.
   */
  static final int[] DJS = { 29, 30, 31, 32, 33, 34 };
  /** incomeScale 1, reserve growth 1 and decay 10/256, funds 12/256 a guest, morale 24/256 over 10 income. */
  static final int[] RATES = { 256, 256, 10, 12, 24, 2560 };
  /** Units {id, cost, slot, draw start/end, guests start/end, running start/end, ramp, hold, extra, expiry}. */
  static final int[][] UNITS = {
      { 0, 150, 0, 40, 40, 0, 0, 0, 0, 0, 0, -1, -1 },      // lights: a steady draw of 40, never expire
      { 1, 600, 0, 8, 8, 0, 0, 0, 0, 0, 0, -1, -1 },        // the next lights in slot 0
      { 16, 200, 7, 4, 4, 0, 0, 0, 0, 0, 0, -1, -1 },
      { 29, 150, 11, 40, 40, 0, 0, -1, -1, 1, 1, 0, 0 },    // a DJ: plays 3 turns, then leaves (event 0)
      { 38, 250, 21, 20, 0, 200, 0, 0, 0, 2, 20, 0, -1 },   // confetti
      { 39, 300, 12, 0, 0, 0, 0, 0, 0, 1, 120, 60, 0 },     // bouncer
      { 45, 0, 18, -4, -2, -50, -30, 0, 0, 2, 60, 60, -1 } }; // a troublemaker

  /** A sim read from a 597 of its own (rules: type, weight, chance, parameter, event, argument), one club. */
  static TycoonSim sim(int[][] rules, int funds, int reserve, int morale) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Byte count of the rules block: 6 rates and the count make 14, each rule 6 shorts, 12; e.g. 2
    // rules give 38.
    out.writeShort(14 + 12 * rules.length);
    for (int i = 0; i < 6; i++)
      out.writeShort(RATES[i]);
    out.writeShort(rules.length);
    for (int i = 0; i < rules.length; i++)
      for (int j = 0; j < 6; j++)
        out.writeShort(rules[i][j]);
    out.writeShort(0);
    // A unit table of 48 rows by id; UNITS rows drop their id column, and ids not listed stay all
    // zero.
    int[][] units = new int[48][12];
    for (int i = 0; i < UNITS.length; i++)
      System.arraycopy(UNITS[i], 1, units[UNITS[i][0]], 0, 12);
    for (int i = 0; i < 48; i++)
      for (int j = 0; j < 12; j++)
        out.writeShort(units[i][j]);
    // 112 bytes follow: 48 shorts (96) and four ints (16). Unit 1 alone gets 0, so it starts
    // disabled.
    out.writeShort(112);
    for (int i = 0; i < 48; i++)
      out.writeShort(i == 1 ? 0 : 1);
    // Funds, reserve and morale are written in 1/256 units: 1000 becomes 256000.
    out.writeInt(funds << 8);
    out.writeInt(0);
    out.writeInt(reserve << 8);
    out.writeInt(morale << 8);
    TycoonSim sim = new TycoonSim(7, DJS);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // readTurnState counts its length short too: 16 + 12 per rule.
    assertEquals(16 + 12 * rules.length, sim.readTurnState(in));
    sim.restoreState(0, in);
    return sim;
  }

  static TycoonSim sim(int funds) throws IOException
  {
    return sim(new int[0][], funds, 100, 0);
  }

  @Test
  public void aTurnMovesIncomeCrowdFundsAndMoraleAndAgesTheUnits() throws IOException
  {
    TycoonSim sim = sim(1000);
    assertFalse(sim.isUnitEnabled(1));
    sim.purchaseUnit(0);
    assertEquals(850, sim.getFunds());
    // {-1, 0}: no event this turn.
    assertArrayEquals(new int[] { -1, 0 }, sim.advanceTurn());
    // income 40; crowd 100 + 40 - 100 * 10/256; funds + crowd * 12/256; morale + (40 - 10) * 24/256
    assertEquals(40, sim.getIncomeRate());
    // 100 * 10/256 is 3.9, so 136; 136 * 12/256 is 6.4, so 856; 30 * 24/256 is 2.8, so 2.
    // Fractions stay inside and only the reads truncate.
    assertEquals(136, sim.getReserveTotal());
    assertEquals(856, sim.getFunds());
    assertEquals(2, sim.getMorale());
    // Field 1 of slot 0 counts the unit's turns: 1 after one.
    assertEquals(1, sim.getSlot(0, 1));
    // the morale stops at 50 until the tutorial lifts the cap (moraleUncapped)
    for (int i = 0; i < 30; i++)
      sim.advanceTurn();
    assertEquals(50, sim.getMorale());
    sim.moraleUncapped = true;
    sim.advanceTurn();
    assertEquals(52, sim.getMorale());
    // the crowd is capped at twice the tier cost (400 without a dance floor)
    for (int i = 0; i < 200; i++)
      sim.advanceTurn();
    // Twice the tier cost of 400.
    assertEquals(800, sim.getReserveTotal());

    // a DJ ramps up, plays and leaves with its expiry event (type 0, the unit)
    sim.purchaseUnit(29);
    // Slot 11 draws nothing until the DJ has played a turn.
    assertEquals(0, sim.computeCost(11));
    assertEquals(-1, sim.advanceTurn()[0]);
    assertEquals(-1, sim.advanceTurn()[0]);
    assertArrayEquals(new int[] { 0, 29 }, sim.advanceTurn());
    assertFalse(sim.isSlotOccupiedBy(29));
  }

  @Test
  public void purchasesCostTheirPriceAndTheNextClubsCost20000And30000() throws IOException
  {
    TycoonSim sim = sim(20000);
    // Id 1000 is the next club at 20000: affordable with exactly 20000, not with one short.
    assertTrue(sim.canAfford(1000));
    assertFalse(sim.canAfford(1001));
    assertEquals(20000, sim.purchaseUnit(1000));
    assertEquals(0, sim.getFunds());
    // Even unit 0 (150) is out of reach at 0 funds.
    assertFalse(sim.canAfford(0));
    sim.addFunds(30000);
    assertTrue(sim.canAfford(1001));
    sim.purchaseUnit(1001);
    sim.addFunds(1000);
    // an upgrade takes the slot of the unit before it
    sim.purchaseUnit(0);
    sim.purchaseUnit(1);
    assertTrue(sim.isSlotOccupiedBy(1));
    assertFalse(sim.isSlotOccupiedBy(0));
    // 1000 - 150 - 600 = 250.
    assertEquals(250, sim.getFunds());
    // confetti bought again while it ramps up stretches the burst; each use costs 8 reaction points
    sim.purchaseUnit(38);
    sim.purchaseUnit(38);
    // The 2, 20 and 200 of the confetti row come out doubled: 4, 40, 400.
    assertEquals(4, sim.getSlot(21, 3));
    assertEquals(40, sim.getSlot(21, 4));
    assertEquals(400, sim.getSlot(21, 6));
    assertTrue(sim.applyDamage(8));
    assertEquals(92, sim.reactionRating);
    sim.advanceTurn();
    // The rating is unchanged the next turn and back to 97 the one after.
    assertEquals(92, sim.reactionRating);
    sim.advanceTurn();
    assertEquals(97, sim.reactionRating);
  }

  @Test
  public void eventsComeOutOneATurnAndChangeTheClub() throws IOException
  {
    // one rule, type 10 with a sure chance: a storm (event 9) every turn, but only above 50 morale
    TycoonSim sim = sim(new int[][] { { 10, 1, 65535, 0, 9, 0 } }, 5000, 300, 40);
    sim.purchaseUnit(0);
    sim.purchaseUnit(16);
    sim.purchaseUnit(39);
    sim.enqueueEvent(5, 100);
    sim.enqueueEvent(2, 0);
    int funds = sim.getFunds();
    // Queued events come out in order, one a turn; event 5 pays its argument of 100.
    assertArrayEquals(new int[] { 5, 100 }, sim.advanceTurn());
    assertTrue(sim.getFunds() >= funds + 100);
    int[] breakdown = sim.advanceTurn();
    assertEquals(2, breakdown[0]);
    assertTrue((breakdown[1] == 0) || (breakdown[1] == 16));
    assertFalse(sim.isSlotOccupiedBy(breakdown[1]));
    // Bought back so that the club is whole again.
    sim.purchaseUnit(breakdown[1]);
    // no troublemaker gets in while a bouncer is in slot 12
    sim.enqueueEvent(1, 0);
    assertEquals(-1, sim.advanceTurn()[0]);
    // the storm: the crowd leaves, and so do the DJ and the staff (slots 11 to 13)
    sim.purchaseUnit(29);
    sim.enqueueEvent(9, 0);
    assertEquals(9, sim.advanceTurn()[0]);
    assertEquals(-1, sim.getSlot(11, 0));
    assertEquals(-1, sim.getSlot(12, 0));
    // The storm leaves a crowd of 1.
    assertEquals(1, sim.getReserveTotal());
    sim.enqueueEvent(1, 0);
    assertArrayEquals(new int[] { 1, 0 }, sim.advanceTurn());
    assertTrue(sim.isSlotOccupiedBy(45));
    sim.enqueueEvent(10, 0);
    assertEquals(10, sim.advanceTurn()[0]);
    assertFalse(sim.isSlotOccupiedBy(45));
    // the rules run only above 50 morale
    sim.moraleUncapped = true;
    int[] event;
    do
      event = sim.advanceTurn();
    while ((event[0] == -1) && (sim.getMorale() <= 50));
    assertTrue(sim.getMorale() > 50);
    assertEquals(9, event[0]);
  }

  @Test
  public void aRisingIncomeSetsTheCrowdAndTheStaffGoingForATurn() throws IOException
  {
    // Two type-2 rules with sure chance, events 16 and 15; buying the lights raises the income
    // that sets them off.
    TycoonSim sim = sim(new int[][] { { 2, 1, 65535, 1, 16, 0 }, { 2, 1, 65535, 1, 15, 0 } }, 1000, 100, 60);
    sim.moraleUncapped = true;
    sim.purchaseUnit(0);
    sim.advanceTurn();
    assertTrue(sim.crowdExcited && sim.useAltSprites);
    sim.advanceTurn();
    assertFalse(sim.crowdExcited || sim.useAltSprites);
  }

  @Test
  public void theDjsWeightsShare256AndBlendOver45Turns() throws IOException
  {
    TycoonSim sim = sim(5000);
    sim.advanceTurn();
    // A copy, so that the next turn's values are compared with these and not with themselves.
    int[] last = (int[])sim.weights.clone();
    int[] first = last;
    sim.purchaseUnit(29);
    for (int turn = 0; turn < 200; turn++)
    {
      sim.advanceTurn();
      int sum = 0;
      for (int i = 0; i < sim.weights.length; i++)
      {
        sum += sim.weights[i];
        // One turn moves a weight by at most 256/45 + 1, that is 6.
        assertTrue(Math.abs(sim.weights[i] - last[i]) <= 256 / 45 + 1);
      }
      // Rounding may leave the sum off 256 by less than the number of DJs.
      assertTrue("turn " + turn + ": " + sum, Math.abs(sum - 256) < sim.weights.length);
      // a DJ's draw follows the share of its music
      if (sim.isSlotOccupiedBy(29) && (sim.getSlot(11, 1) >= 1))
        assertEquals(40 * sim.weights[1], sim.computeCost(11));
      last = (int[])sim.weights.clone();
    }
    assertFalse(java.util.Arrays.equals(first, last));
  }

  /** A 597 cut short before the club asked for: the restore ends in an error instead of hanging. */
  @Test(timeout = 10000, expected = java.io.EOFException.class)
  public void aTruncatedClubTableEndsTheRestore() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(0);
    // No rules, and the 48 × 12 shorts of the unit table, 1152 zero bytes.
    out.write(new byte[48 * 12 * 2]);
    out.writeShort(112);
    out.write(new byte[112]);
    // Club 2 is asked for, but only one club's 112 bytes follow, so the read runs off the end.
    new TycoonSim(7, DJS).restoreState(2, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }
}
