import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the hints while they are on, free look with the arrows, the cheat code and its keys. */
public class HintsTest
{
  /** Presses key once the shown screen takes it and waits for the next state. */
  static void press(int key, int now, int next) throws Exception
  {
    // The key goes out only once mode now is shown, so it reaches that screen.
    PartyHarness.waitForMode(now);
    PartyHarness.key(key, 0);
    PartyHarness.waitForMode(next);
  }

  @Test
  public void hintsFreeLookAndCheat() throws Exception
  {
    PartyHarness.start();
    PartyHarness.toMenu();
    Party p = PartyHarness.enterClub(0);
    TycoonSim sim = (TycoonSim)PartyHarness.get(p, "gameState");
    // the tutorial's first message, then the Shop's hint before its list (hints on)
    PartyHarness.waitForMode(8);
    assertEquals(ResourceLoader.getString(93), PartyHarness.message());
    press(PartyHarness.FIRE, 8, 1);
    // Action 0 opens the Shop; with hints on, its hint (mode 8) comes first.
    PartyHarness.action(0);
    PartyHarness.waitForMode(8);
    assertEquals(ResourceLoader.getString(94), PartyHarness.message());
    press(PartyHarness.FIRE, 8, 2);
    press(PartyHarness.SOFT1, 2, 1);

    // hints off in the options: the Shop opens at once
    PartyHarness.key(PartyHarness.SOFT1, 300);
    press(PartyHarness.SOFT1, 1, 6);
    // Three rows down is the hints entry; FIRE turns it off.
    for (int i = 0; i < 3; i++)
      PartyHarness.key(PartyHarness.DOWN, 150);
    PartyHarness.key(PartyHarness.FIRE, 200);
    assertEquals(Boolean.FALSE, PartyHarness.get(p, "hintsOn"));
    press(PartyHarness.SOFT1, 6, 1);
    PartyHarness.action(0);
    PartyHarness.waitForMode(2);
    press(PartyHarness.SOFT1, 2, 1);

    // free look: the arrows move the view while held (UP: the scene is drawn lower)
    PartyHarness.key(PartyHarness.SOFT1, 300);
    assertEquals(Boolean.TRUE, PartyHarness.get(p, "freeLook"));
    int y = PartyHarness.intOf("originY");
    // Held for 500 ms; originY must grow while UP is down.
    PartyHarness.press(PartyHarness.UP);
    Thread.sleep(500);
    PartyHarness.release(PartyHarness.UP);
    Thread.sleep(200);
    assertTrue(PartyHarness.intOf("originY") > y);
    // After release the look speed is back to 0.
    assertEquals(0, PartyHarness.intOf("lookSpeedY"));

    // the cheat 72789626, then its keys: 7 and 9 add and take 10000, 1 raises the income factor
    for (char c : "72789626".toCharArray())
      PartyHarness.key(c, 100);
    PartyHarness.waitForMode(8);
    assertEquals(Boolean.TRUE, PartyHarness.get(p, "cheatUnlocked"));
    assertEquals(ResourceLoader.getString(126), PartyHarness.message());
    press(PartyHarness.FIRE, 8, 1);
    int funds = sim.getFunds();
    PartyHarness.key('7', 200);
    // Up to 99 above the 10000 is allowed for income earned during the 200 ms wait.
    assertTrue(sim.getFunds() - funds >= 10000 && sim.getFunds() - funds < 10100);
    PartyHarness.key('9', 200);
    assertTrue(sim.getFunds() - funds >= 0 && sim.getFunds() - funds < 100);
    PartyHarness.key('1', 200);
    assertEquals(11, ((Integer)PartyHarness.get(sim, "incomeModifier")).intValue());
  }
}
