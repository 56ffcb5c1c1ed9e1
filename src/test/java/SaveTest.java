import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 7: the club is saved in disco1..disco3 and missions, and continues after a restart. */
public class SaveTest
{
  static byte[] store(String name) throws Exception
  {
    RecordStore rs = RecordStore.openRecordStore(name, false);
    byte[] b = rs.getRecord(1);
    rs.closeRecordStore();
    return b;
  }

  @Test
  public void clubIsSavedAndContinuesAfterARestart() throws Exception
  {
    PartyHarness.start();
    PartyHarness.toMenu();
    Party p = PartyHarness.enterClub(0);
    final TycoonSim sim = (TycoonSim)PartyHarness.get(p, "gameState");
    // let some days pass
    PartyHarness.confirm();
    PartyHarness.waitFor(6000, () -> PartyHarness.intOf("dayCount") >= 4);
    // options, quit to the title: the club is written
    PartyHarness.key(PartyHarness.SOFT1, 300);
    PartyHarness.key(PartyHarness.SOFT1, 0);
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("screenMode") == 6);
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(3000, () -> RecordStorage.getState() != 1);
    int funds = ((Integer)PartyHarness.get(sim, "funds")).intValue();
    int morale = ((Integer)PartyHarness.get(sim, "morale")).intValue();
    int days = PartyHarness.intOf("dayCount");
    int rating = sim.reactionRating;

    // disco1: units 48x12 shorts, enabled flags 48 shorts, funds, income, reserve, morale,
    // slots 22x8 shorts, then the reaction rating and the day count
    byte[] b = store("disco1");
    // 1624 = 48*12*2 (1152) + 48*2 (96) + 4 funds + 8 income and reserve + 4 morale + 22*8*2 (352)
    // + 4 rating + 4 days.
    assertEquals(1624, b.length);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(48 * 12 * 2 + 48 * 2);
    assertEquals(funds, in.readInt());
    in.skipBytes(8);
    assertEquals(morale, in.readInt());
    in.skipBytes(22 * 8 * 2);
    assertEquals(rating, in.readInt());
    assertEquals(days, in.readInt());
    // missions: 3x4 flags, tutorialStep, hints, bonus clubs bought
    b = store("missions");
    // 15 = 12 mission flags + tutorialStep + hints + bonus clubs bought.
    assertEquals(15, b.length);
    assertEquals(PartyHarness.intOf("tutorialStep"), b[12]);
    // The hints byte is 1.
    assertEquals(1, b[13]);

    // a new start of the MIDlet: the club select shows the saved club, which continues
    PartyHarness.restart();
    PartyHarness.toMenu();
    p = PartyHarness.enterClub(0);
    // The club select shows whole values: funds >> 8, for example 25600 >> 8 = 100.
    assertEquals(funds >> 8, ((int[])PartyHarness.get(p, "stageMoney"))[0]);
    assertEquals(morale >> 8, ((int[])PartyHarness.get(p, "stageScore"))[0]);
    int continued = PartyHarness.intOf("dayCount");
    // Days can pass while the club loads again, so up to two more are allowed.
    assertTrue("day " + continued, (continued >= days) && (continued <= days + 2));
    assertEquals(2, PartyHarness.intOf("tutorialStep"));
  }
}
