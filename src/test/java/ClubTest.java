import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Job 1: the club select (the clubs' saved or default morale and funds, locks, left/right), the loading bar, the club view. */
public class ClubTest
{
  /** Pixels of the lock icon's gold around the screen's centre (the club select draws the lock there). */
  static int lockPixels() throws Exception
  {
    BufferedImage img = PartyHarness.screenshot(null);
    int n = 0;
    // This scans a 12 x 12 square centred on 88, 104, the middle of the 176 x 208 screen.
    for (int y = 104 - 6; y < 104 + 6; y++)
      for (int x = 88 - 6; x < 88 + 6; x++)
        n += ((img.getRGB(x, y) & 0xffffff) == 0xd0a020) ? 1 : 0;
    return n;
  }

  @Test
  public void theClubSelectShowsTheSavesLocksTheNextClubsAndLoadsTheClub() throws Exception
  {
    final Party p = PartyHarness.start();
    PartyHarness.toMenu();
    // a save of the City Disco (store disco2): 345 morale, 3000 funds
    TycoonSim saved = new TycoonSim(1, new int[] { 29, 30, 31, 32, 33, 34 });
    DataInputStream in = ResourceLoader.openResourceStream(597);
    // The first stream is read only to learn how many bytes to skip in the second, which
    // restoreState then reads from the club data.
    in.skip(saved.readTurnState(ResourceLoader.openResourceStream(597)));
    saved.restoreState(1, in);
    saved.addFunds(3000 - saved.getFunds());
    // Morale is held shifted left by 8, so 345 morale is stored as 345 << 8.
    PartyHarness.set(saved, "morale", Integer.valueOf(345 << 8));
    DataOutputStream out = RecordStorage.openWriteStore("disco2");
    saved.saveState(out);
    out.writeInt(100);
    out.writeInt(7);
    RecordStorage.closeStores();

    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitForMode(7);
    // Only club 1, which has the saved store, reports its morale. Clubs 0 and 2 show 0.
    assertArrayEquals(new int[] { 0, 345, 0 }, (int[])PartyHarness.get(p, "stageScore"));
    assertArrayEquals(new int[] { 1200, 3000, 4000 }, (int[])PartyHarness.get(p, "stageMoney"));
    // the first visit's page, then right to the City Disco: locked (no club bought yet), FIRE does nothing
    PartyHarness.clubSelect();
    assertEquals(0, lockPixels());
    PartyHarness.key(PartyHarness.RIGHT, 0);
    PartyHarness.waitFor(3000, () -> (PartyHarness.intOf("club") == 1) && (PartyHarness.intOf("clubSlideTimer") == 0));
    // This gives the game thread time to paint the settled club before its pixels are read.
    Thread.sleep(100);
    assertTrue(lockPixels() > 0);
    // The 500 ms wait lets FIRE take effect if it were going to. Mode 7 shows that the locked club
    // was not entered.
    PartyHarness.key(PartyHarness.FIRE, 500);
    assertEquals(7, PartyHarness.intOf("screenMode"));
    PartyHarness.key(PartyHarness.RIGHT, 0);
    PartyHarness.waitFor(3000, () -> (PartyHarness.intOf("club") == 2) && (PartyHarness.intOf("clubSlideTimer") == 0));
    // Right on the last club leaves the selection unchanged.
    PartyHarness.key(PartyHarness.RIGHT, 1000);
    assertEquals(2, PartyHarness.intOf("club"));

    // back to the Basement Club: the loading bar, then the club view with the defaults of 597
    PartyHarness.key(PartyHarness.LEFT, 0);
    PartyHarness.waitFor(3000, () -> (PartyHarness.intOf("club") == 1) && (PartyHarness.intOf("clubSlideTimer") == 0));
    PartyHarness.key(PartyHarness.LEFT, 0);
    PartyHarness.waitFor(3000, () -> (PartyHarness.intOf("club") == 0) && (PartyHarness.intOf("clubSlideTimer") == 0));
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(3000, () -> (PartyHarness.intOf("screenMode") == 11) && (PartyHarness.intOf("loadProgress") > 0));
    // Progress is checked while loading is still in progress, between 0 and 100.
    assertTrue(PartyHarness.intOf("loadProgress") < 100);
    PartyHarness.waitFor(20000, () -> Boolean.TRUE.equals(PartyHarness.get(p, "playing")));
    assertEquals(100, PartyHarness.intOf("loadProgress"));
    TycoonSim sim = (TycoonSim)PartyHarness.get(p, "gameState");
    assertTrue(sim.getFunds() >= 1200);
    assertEquals(0, sim.getMorale());
    assertFalse(sim.isSlotOccupiedBy(0));
    // the welcome page over the club, then the club view: the HUD's funds icon, the Shop selected on the action bar
    PartyHarness.confirm();
    PartyHarness.waitFor(2000, () -> PartyHarness.intOf("barSlideTime") >= 400);
    BufferedImage view = PartyHarness.screenshot(null);
    // These are gold pixels of the HUD's funds icon and of the selected Shop item on the action
    // bar.
    assertEquals(0xd0a020, view.getRGB(3, 5) & 0xffffff);
    assertEquals(0xd0a020, view.getRGB(78, 142) & 0xffffff);
  }
}
