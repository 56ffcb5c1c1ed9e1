import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 3: the shop and its upgrade chains, the DJs (each its own track and tempo), the promotions, the next club. */
public class ShopTest
{
  static Party p;
  static TycoonSim sim;

  /** Pixels of the list icons' colour below the HUD: 0xe03030 can't afford, 0x40c040 owned, 0xd0a020 locked. */
  static int marks(int rgb) throws Exception
  {
    Thread.sleep(100);
    BufferedImage img = PartyHarness.screenshot(null);
    int n = 0;
    // Rows 0 to 12 are the HUD (TurnTest compares only those 13 rows for the funds), so counting
    // starts below it.
    for (int y = 13; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        n += ((img.getRGB(x, y) & 0xffffff) == rgb) ? 1 : 0;
    return n;
  }

  static String[] rows() throws Exception
  {
    String[][] texts = (String[][])PartyHarness.get(p, "listRowLines");
    String[] rows = new String[texts.length];
    for (int i = 0; i < rows.length; i++)
      rows[i] = texts[i][0];
    return rows;
  }

  /** Opens the list of action code, moves to row and presses FIRE. */
  static void buy(int code, int mode, int row) throws Exception
  {
    PartyHarness.list(code, mode);
    for (int i = 0; i < row; i++)
      PartyHarness.key(PartyHarness.DOWN, 100);
    PartyHarness.key(PartyHarness.FIRE, 300);
  }

  @Test
  public void theShopListsSellUpgradeHireAndBuyTheNextClub() throws Exception
  {
    p = PartyHarness.start();
    PartyHarness.toMenu();
    PartyHarness.enterClub(0);
    PartyHarness.confirm();
    sim = (TycoonSim)PartyHarness.get(p, "gameState");
    // the shop: the first of each chain, its price; all but the lights locked (the tutorial)
    PartyHarness.list(0, 2);
    // String ids of the rows in list order; the last, 127, is the next club, whose name also fills
    // the unlock message below.
    int[] names = { 56, 72, 68, 65, 62, 61, 127 };
    for (int i = 0; i < names.length; i++)
      assertEquals(ResourceLoader.getString(names[i]), rows()[i]);
    assertArrayEquals(new String[] { "150", "200", "300", "400", "300", "800", "20000" }, (String[])PartyHarness.get(p, "listValues"));
    assertTrue(marks(0xd0a020) > 0);
    int funds = sim.getFunds();
    // Row 1 is locked in the tutorial, so FIRE there must leave unit 16 unbought.
    PartyHarness.key(PartyHarness.DOWN, 100);
    PartyHarness.key(PartyHarness.FIRE, 300);
    assertFalse(sim.isSlotOccupiedBy(16));
    PartyHarness.key(PartyHarness.UP, 100);
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitForMode(8);
    assertTrue(sim.isSlotOccupiedBy(0));
    // A turn may pay in while waiting for mode 8, hence the slack of 2 over the price of 150.
    assertTrue(sim.getFunds() <= funds - 150 + 2);
    assertEquals(ResourceLoader.getString(95), PartyHarness.message());
    PartyHarness.confirm();

    // the chain goes on with the next lights (600): can't afford them with 100
    sim.addFunds(100 - sim.getFunds());
    PartyHarness.list(0, 2);
    assertEquals(ResourceLoader.getString(57), rows()[0]);
    assertTrue(sim.isUnitEnabled(16));
    assertTrue(marks(0xe03030) > 0);
    // With 100 the 600 lights can't be bought: unit 0 stays in slot 0.
    PartyHarness.key(PartyHarness.FIRE, 300);
    assertTrue(sim.isSlotOccupiedBy(0));
    PartyHarness.fire(ResourceLoader.getString(7), 0);
    sim.addFunds(10000);
    // Each upgrade takes row 0, so two buys there give the 600 lights and then unit 2.
    buy(0, 2, 0);
    buy(0, 2, 0);
    assertTrue(sim.isSlotOccupiedBy(2));
    PartyHarness.list(0, 2);
    assertEquals(ResourceLoader.getString(58), rows()[0]);
    assertEquals(0, marks(0xe03030));
    assertTrue(marks(0x40c040) > 0);
    PartyHarness.fire(ResourceLoader.getString(7), 0);

    // the DJs (after the tutorial): each one its own track and tempo
    PartyHarness.set(p, "tutorialStep", Integer.valueOf(10));
    int[] bpm = { 105, 200, 120, 95, 150, 117 };
    for (int i = 0; i < bpm.length; i++)
    {
      Object player = PartyHarness.get(p.music, "player");
      // The beat in ms, e.g. 120 bpm gives 500 and 200 bpm gives 300.
      final int beat = 60000 / bpm[i];
      buy(4, 4, i);
      // the key's handler starts the DJ's track before it sets the tempo
      PartyHarness.waitFor(2000, () -> (PartyHarness.intOf("screenMode") == 1) && (PartyHarness.intOf("beatLength") == beat));
      // The DJ on row i is unit 29 + i, the ids of TycoonSimTest.DJS.
      assertTrue(sim.isSlotOccupiedBy(29 + i));
      assertEquals(60000 / bpm[i], PartyHarness.intOf("beatLength"));
      assertTrue(player != PartyHarness.get(p.music, "player"));
    }
    // a promotion: the flyers
    buy(1, 5, 0);
    assertTrue(sim.isSlotOccupiedBy(41));

    // the top goal unlocks the City Disco (20000): bought, the club select shows it open
    sim.moraleUncapped = true;
    // Morale is held in 1/256 units: 900 << 8 is 900. Without moraleUncapped it would stop at 50.
    PartyHarness.set(sim, "morale", Integer.valueOf(900 << 8));
    PartyHarness.awaitMessage(ResourceLoader.getFormattedString(123, new String[] { ResourceLoader.getString(127) }), 15000);
    // Back to 0 so that no random rule (they run only above 50) fires an event during the
    // purchase.
    PartyHarness.set(sim, "morale", Integer.valueOf(0));
    PartyHarness.confirm();
    sim.addFunds(20000);
    PartyHarness.list(0, 2);
    // UP from the first row reaches the last one, the club.
    PartyHarness.key(PartyHarness.UP, 100);
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitForMode(8);
    assertEquals(1, PartyHarness.intOf("clubsBought"));
    assertEquals(ResourceLoader.getString(124), PartyHarness.message());
    PartyHarness.confirm();
    PartyHarness.waitForMode(7);
    assertEquals(1, PartyHarness.intOf("club"));
    // The club select's first stage money is the funds left after the 20000.
    assertEquals(sim.getFunds(), ((int[])PartyHarness.get(p, "stageMoney"))[0]);
  }
}
