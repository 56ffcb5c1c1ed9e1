import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Jobs 2, 4 and 5: the main menu, the language list, help and about (the menu script m). */
public class MenuTest
{
  static void key(int code, final int level, final int row) throws Exception
  {
    PartyHarness.key(code, 0);
    PartyHarness.waitForScreen(level);
    PartyHarness.waitFor(2000, () -> RecordStorage.selectedIndex == row);
  }

  static void command(int type, final int level, final int row) throws Exception
  {
    PartyHarness.fire(null, type);
    PartyHarness.waitForScreen(level);
    PartyHarness.waitFor(2000, () -> RecordStorage.selectedIndex == row);
  }

  @Test
  public void mainMenuMovesSelectsGoesBackOverAMovingBackground() throws Exception
  {
    Party p = PartyHarness.mainMenu();
    // The Options row is looked up from item 41, not fixed.
    int options = PartyHarness.item(41);
    key(PartyHarness.UP, 4, 0);
    // '8' moves down and '2' moves up, like the arrows.
    key('8', 4, 1);
    key(PartyHarness.DOWN, 4, 2);
    key('2', 4, 1);
    key(PartyHarness.UP, 4, 0);
    key(PartyHarness.DOWN, 4, 1);
    // DOWN from row 1 reached row 2 earlier, so item 41 must be row 2 here.
    key(PartyHarness.DOWN, 4, options);
    // select: 5, FIRE and the OK command open Options; back: the BACK command and its soft key
    key('5', 9, 0);
    command(Command.BACK, 4, options);
    key(PartyHarness.FIRE, 9, 0);
    key(PartyHarness.SOFT1, 4, options);
    command(Command.OK, 9, 0);
    command(Command.BACK, 4, options);

    // the background moves behind the list
    int z = ((Integer)PartyHarness.get(p, "backdropClock")).intValue();
    BufferedImage a = PartyHarness.screenshot(null);
    Thread.sleep(500);
    assertTrue(((Integer)PartyHarness.get(p, "backdropClock")).intValue() > z);
    assertTrue(IntroTest.differ(a, PartyHarness.screenshot(null)));
  }

  @Test
  public void languageListSetsSlot2AndTheStrings() throws Exception
  {
    PartyHarness.mainMenu();
    PartyHarness.choose(PartyHarness.item(17));
    PartyHarness.waitForScreen(21);
    // the locale files: l0 (the game's) and l1 (test data, src/test/resources)
    assertArrayEquals(new String[] { "English", "Deutsch" }, PartyHarness.items());
    // The list opens on the language stored in int slot 2.
    assertEquals(RecordStorage.getIntSlot(2), RecordStorage.selectedIndex);
    PartyHarness.choose(1);
    PartyHarness.waitForScreen(4);
    // The menu is rebuilt in German and slot 2 now stores 1.
    assertEquals("Spielen", PartyHarness.items()[0]);
    assertEquals(1, RecordStorage.getIntSlot(2));
    assertEquals("Sprache", ResourceLoader.getString(17));
    assertEquals("Ende", PartyHarness.command(null, Command.EXIT).getLabel());

    PartyHarness.choose(PartyHarness.item(17));
    PartyHarness.waitForScreen(21);
    // Reopening the list selects the stored language.
    assertEquals(1, RecordStorage.selectedIndex);
    PartyHarness.choose(0);
    PartyHarness.waitForScreen(4);
    assertEquals("Play", PartyHarness.items()[0]);
    assertEquals(0, RecordStorage.getIntSlot(2));
  }

  @Test
  public void helpAndAboutPageThroughAndReturn() throws Exception
  {
    PartyHarness.mainMenu();
    int help = PartyHarness.item(18);
    int about = PartyHarness.item(19);
    // help: a message paged with down and up; BACK returns
    PartyHarness.choose(help);
    PartyHarness.waitForScreen(10);
    // The first page is not yet the last, so canAdvance is false.
    assertTrue(!MenuScreen.canAdvance());
    PartyHarness.key(PartyHarness.DOWN, 0);
    PartyHarness.waitFor(2000, () -> MenuScreen.canAdvance());
    assertTrue(((Integer)PartyHarness.get(MenuScreen.class, "firstLine")).intValue() > 0);
    PartyHarness.key('2', 0);
    PartyHarness.waitFor(2000, () -> ((Integer)PartyHarness.get(MenuScreen.class, "firstLine")).intValue() == 0);
    command(Command.BACK, 4, help);

    // about: a boxed page; 5 leaves it, and so does down on its last page
    PartyHarness.choose(about);
    PartyHarness.waitForScreen(11);
    key('5', 4, about);
    PartyHarness.choose(about);
    PartyHarness.waitForScreen(11);
    // DOWN on the about page's last page leaves it too.
    key(PartyHarness.DOWN, 4, about);
  }
}
