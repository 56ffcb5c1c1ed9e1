import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 1: the start, the intro and its skipping, the menu music, the main menu. */
public class IntroTest
{
  static int introState(Party p) throws Exception
  {
    return ((Integer)PartyHarness.get(p, "introState")).intValue();
  }

  /**
   * Compares pixel by pixel over a's size, so b must be at least as large as a.
   */
  static boolean differ(BufferedImage a, BufferedImage b)
  {
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        if (a.getRGB(x, y) != b.getRGB(x, y))
          return true;
    return false;
  }

  @Test
  public void introRunsIsSkippedAndTheMenuShowsWithMusic() throws Exception
  {
    final Party p = PartyHarness.start();
    // settings and resources loaded before Party's constructor: properties, strings, the screen
    assertEquals(176, GameMIDlet.screenWidth);
    assertEquals(208, GameMIDlet.screenHeight);
    assertNotNull(RecordStorage.appUrl);
    assertEquals("Party", ResourceLoader.getString(0));

    // the splash: the intro image on white
    PartyHarness.waitFor(3000, () -> introState(p) == 0);
    assertNotNull(PartyHarness.get(p, "introImage"));
    Thread.sleep(200);
    BufferedImage splash = PartyHarness.screenshot(null);
    // Masked to RGB so alpha is ignored.
    assertEquals(0xffffff, splash.getRGB(2, 2) & 0xffffff);
    int nonWhite = 0;
    for (int y = 0; y < 208; y++)
      for (int x = 0; x < 176; x++)
        nonWhite += ((splash.getRGB(x, y) & 0xffffff) != 0xffffff) ? 1 : 0;
    // More than 500 non-white pixels shows the intro image was drawn.
    assertTrue(nonWhite > 500);

    // the title and story pages, 4 s each
    PartyHarness.waitFor(3000, () -> introState(p) == 1);
    long pageStart = System.currentTimeMillis();
    assertEquals(ResourceLoader.getString(130), ((String[])PartyHarness.get(p, "introTitleLines"))[0]);
    int pages = ((String[][])PartyHarness.get(p, "introPages")).length;
    PartyHarness.waitFor(4000 * pages + 2000, () -> introState(p) == 2);
    long shown = System.currentTimeMillis() - pageStart;
    // Allows 500 ms early to 1000 ms late; with 3 pages that is 11500 to 13000 ms.
    assertTrue("pages shown " + shown + " ms", (shown > 4000 * pages - 500) && (shown < 4000 * pages + 1000));

    // the logo morph with the orbiting stars: the orbit turns and the frames change; OK to skip
    assertNotNull(PartyHarness.get(p, "morphFrames"));
    PartyHarness.waitFor(2000, () -> ((Integer)PartyHarness.get(p, "animTime")).intValue() > 0);
    // The first star's value must change within 300 ms.
    int angle = ((int[])PartyHarness.get(p, "starDepth"))[0];
    BufferedImage a = PartyHarness.screenshot(null);
    Thread.sleep(300);
    assertTrue(angle != ((int[])PartyHarness.get(p, "starDepth"))[0]);
    assertTrue(differ(a, PartyHarness.screenshot(null)));
    assertNotNull(PartyHarness.command(null, Command.OK));
    PartyHarness.fire(null, Command.OK);
    PartyHarness.waitFor(2000, () -> PartyHarness.menuShown());
    // The skip command is gone once the menu shows.
    assertFalse(PartyHarness.commands().contains(PartyHarness.get(p, "cmdSkipIntro")));

    // the menu music (track 6, endless) and the main menu (script screen 4)
    assertEquals(Boolean.TRUE, PartyHarness.get(p.music, "playing"));
    assertNotNull(PartyHarness.get(p.music, "player"));
    // -1 repeats left means the track loops endlessly.
    assertEquals(-1, ((Integer)PartyHarness.get(p.music, "repeatsLeft")).intValue());
    PartyHarness.waitFor(2000, () -> PartyHarness.item(15) == 0);
    assertEquals(4, RecordStorage.getScreen());

    // again, with keys: one skips the page, one ends the morph
    final Party q = PartyHarness.restart();
    PartyHarness.waitFor(5000, () -> introState(q) == 1);
    // '5' skips the pages during state 1; FIRE then ends the morph.
    PartyHarness.key('5', 0);
    PartyHarness.waitFor(1000, () -> introState(q) == 2);
    PartyHarness.key(PartyHarness.FIRE, 0);
    PartyHarness.waitFor(1000, () -> PartyHarness.menuShown());
    // restart builds a new Party.
    assertFalse(q == p);
  }
}
