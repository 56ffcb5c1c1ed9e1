import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the bonus wheel after 40 days: drop, countdown, 18 s of play with FIRE, the result paid out. */
public class MinigameTest
{
  static int[][] ints(String name) throws Exception
  {
    return (int[][])PartyHarness.get(PartyHarness.party(), name);
  }

  /**
   * Presses FIRE when the pointer is about to reach a resting piece of this kind (pieces sit on
   * 12 slots, slot n at angle n*256/12; the pointer angle is rotation >> 16).
   */
  static void hit(int kind) throws Exception
  {
    PartyHarness.waitFor(8000, () -> {
      // The top 8 bits of rotation >> 16 give 0 to 255, one full turn in 256 steps.
      int angle = PartyHarness.intOf("rotation") >> 16 & 0xff;
      int dir = (PartyHarness.intOf("spinSpeed") > 0) ? 1 : -1;
      for (int i = 0; i < ((int[])PartyHarness.get(PartyHarness.party(), "pieceCounts"))[kind]; i++)
      {
        // Slot n sits at n * 256 / 12, so slot 3 is 64; ahead is the distance in the spin
        // direction, mod 256.
        int ahead = (((ints("spriteSlot")[kind][i] << 8) / 12 - angle) * dir) & 0xff;
        // Only resting pieces count, and FIRE goes 1 to 5 steps before the pointer reaches them.
        if ((ints("spriteVelX")[kind][i] == 0) && (ints("spriteVelY")[kind][i] == 0) && (ahead >= 1) && (ahead <= 5))
        {
          PartyHarness.key(PartyHarness.FIRE, 300);
          return true;
        }
      }
      return false;
    });
  }

  @Test
  public void wheelIsOfferedAfter40DaysPlayedAndPaidOut() throws Exception
  {
    // the tutorial done (club()) and 40 days played; the bonus game's entry
    PartyHarness.club();
    Party p = PartyHarness.party();
    // Set directly to 40 days played.
    PartyHarness.set(p, "dayCount", Integer.valueOf(40));
    PartyHarness.action(5);
    PartyHarness.waitForMode(10);
    assertEquals(ResourceLoader.getString(111), PartyHarness.message());
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("subState") == 1);

    // the machine drops in, the countdown (2.4 s), then play
    int drop = PartyHarness.intOf("dropY");
    Thread.sleep(200);
    assertTrue(PartyHarness.intOf("dropY") > drop);
    PartyHarness.waitFor(5000, () -> PartyHarness.intOf("phase") == 1);
    long countdown = System.currentTimeMillis();
    PartyHarness.waitFor(4000, () -> PartyHarness.intOf("phase") == 2);
    long play = System.currentTimeMillis();
    // The countdown must last more than 2000 ms.
    assertTrue(play - countdown > 2000);
    TycoonSim sim = (TycoonSim)PartyHarness.get(p, "gameState");
    int funds = sim.getFunds();

    // FIRE on a gold piece pays 50 << multiplier; on a blue one the multiplier grows; red costs 500
    hit(2);
    assertEquals(50, PartyHarness.intOf("bonusWinnings"));
    hit(1);
    assertEquals(1, PartyHarness.intOf("multiplierLevel"));
    hit(2);
    // At multiplier 1 gold pays 50 << 1 = 100; 50 + 100 = 150.
    assertEquals(150, PartyHarness.intOf("bonusWinnings"));
    hit(0);
    // After the red hit winnings are 0, not 150 - 500, and the multiplier is back to 0.
    assertEquals(0, PartyHarness.intOf("bonusWinnings"));
    assertEquals(0, PartyHarness.intOf("multiplierLevel"));
    hit(2);
    int score = PartyHarness.intOf("bonusWinnings");
    assertEquals(50, score);

    // 18 s of play, then the result, paid out
    PartyHarness.waitFor(19000, () -> PartyHarness.intOf("phase") != 2);
    long played = System.currentTimeMillis() - play;
    // 18 s of play, with 500 ms early to 1000 ms late allowed.
    assertTrue("played " + played, (played > 17500) && (played < 19000));
    PartyHarness.waitFor(3000, () -> PartyHarness.intOf("subState") == 2);
    // Only the final winnings, 50, are added to funds.
    assertEquals(funds + score, sim.getFunds());
    assertEquals(ResourceLoader.getFormattedString(142, new String[] { "50" }), PartyHarness.get(p, "bonusResultText"));
    PartyHarness.waitForMode(10);
    assertEquals(PartyHarness.get(p, "bonusResultText"), PartyHarness.message());
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitForMode(1);
  }
}
