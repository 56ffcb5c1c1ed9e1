import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data files made by tools/gen_data.py (p, l0, m, r0 at the jar root), loaded through the
 * game's own classes as the game loads them.
 */
public class DataFilesTest
{
  /** A MIDlet that does nothing: MicroEmulator must run one before images can be made. */
  public static class Host extends MIDlet
  {
    protected void startApp() { }
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) { }
  }

  /** String ids the code uses (directly and through its tables) and the menu script uses. */
  static final int[] USED_STRINGS = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
      25, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64,
      65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91,
      92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114,
      115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135,
      136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152, 154, 155, 156, 157,
      158, 159, 160, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 174, 175, 176, 177, 178, 179, 180,
      181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194, 197, 207, 208, 212, 214 };

  /** Strings the code formats with one argument (%U) and with several (%0U, %1U...). */
  static final int[] ONE_ARGUMENT = { 91, 109, 110, 114, 119, 123, 142, 143, 144, 164, 174, 207, 208 };
  static final int[][] SEVERAL_ARGUMENTS = { { 101, 2 }, { 120, 2 }, { 121, 3 }, { 122, 3 }, { 183, 2 } };

  /** Sprites the code builds, format 0 and format 1. */
  static final int[] SPRITES_0 = { 19, 23, 24, 26, 28, 30, 32, 34, 36, 40, 42, 45, 47, 51, 54, 57, 60, 62, 64, 66,
      67, 70, 73, 76, 79, 81, 84, 87, 90, 92, 95, 98, 101, 105, 108, 111, 114, 117, 121, 124, 126, 129, 132, 135,
      138, 141, 144, 146, 153, 154, 157, 162, 165, 168, 171, 174, 177, 180, 183, 187, 189, 194, 203, 209, 215, 226,
      227, 234, 238, 239, 243, 244, 245, 249, 250, 251, 253, 256, 258, 265, 267 };
  static final int[] SPRITES_1 = { 516, 519, 522, 525, 526, 529, 531, 533, 535, 537, 539, 541, 543, 544, 547, 551,
      553, 557, 560, 563, 565, 566, 570, 574, 576, 579, 581, 583, 585, 587, 589, 591, 593, 594, 595, 596 };

  @BeforeClass
  public static void load() throws Exception
  {
    // MicroEmulator must run a MIDlet before images can be made, so the Host runs first.
    org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quiet", "DataFilesTest$Host" });
    // No GameMIDlet constructor runs here, so the screen size the layout code reads is set by
    // hand.
    GameMIDlet.screenWidth = 176;
    GameMIDlet.screenHeight = 208;
    ResourceLoader.load();
  }

  @Test
  public void propertiesPointAtALocalScoreServiceWithSmsOn() throws Exception
  {
    // tag 4: the base "services/hybrid/<action>" is appended to, served by the stand-in on this machine
    assertTrue(RecordStorage.scoreServerUrl.endsWith("/"));
    java.net.URL score = new java.net.URL(RecordStorage.scoreServerUrl);
    assertEquals("http", score.getProtocol());
    assertTrue(java.net.InetAddress.getByName(score.getHost()).isLoopbackAddress());
    // tag 6: "send to a friend" on by default
    assertTrue(RecordStorage.smsEnabled);
  }

  @Test
  public void theEnglishLocaleHasEveryUsedString()
  {
    assertEquals("en", ResourceLoader.getLocaleCodes()[0]);
    // Every string id must load, and every used id must be nonempty.
    for (int i = 0; i < ResourceLoader.STRING_COUNT; i++)
      assertNotNull("string " + i, ResourceLoader.getString(i));
    for (int i = 0; i < USED_STRINGS.length; i++)
      assertTrue("string " + USED_STRINGS[i], ResourceLoader.getString(USED_STRINGS[i]).length() > 0);
    for (int i = 0; i < ONE_ARGUMENT.length; i++)
      assertFalse("string " + ONE_ARGUMENT[i],
          ResourceLoader.getFormattedString(ONE_ARGUMENT[i], new String[] { "7" }).indexOf('%') >= 0);
    for (int i = 0; i < SEVERAL_ARGUMENTS.length; i++)
    {
      String[] args = new String[SEVERAL_ARGUMENTS[i][1]];
      for (int j = 0; j < args.length; j++)
        args[j] = "a" + j;
      String s = ResourceLoader.getFormattedString(SEVERAL_ARGUMENTS[i][0], args);
      assertFalse("string " + SEVERAL_ARGUMENTS[i][0], s.indexOf('%') >= 0);
      // The last argument appearing shows that the highest placeholder was filled.
      assertTrue("string " + SEVERAL_ARGUMENTS[i][0], s.indexOf("a" + (args.length - 1)) >= 0);
    }
  }

  @Test
  public void packedFilesStayWholeInACompressedJar() throws Exception
  {
    // the generator keeps each packed file within 64 KB
    int n = 0;
    // This reads r0, r1 and so on up to the first file that is missing.
    for (InputStream in; (in = getClass().getResourceAsStream("/r" + n)) != null; n++)
    {
      int size = 0;
      byte[] buffer = new byte[4096];
      for (int got; (got = in.read(buffer)) != -1;)
        size += got;
      // Each packed file must be at most 65536 bytes.
      assertTrue("r" + n, size <= 65536);
    }
    assertTrue(n > 0);
  }

  @Test
  public void theLastResourceOfEveryPackedFileLoadsWhole() throws Exception
  {
    // r0's header: an offset per resource (0 starts the next packed file, negative: a file of its
    // own), then each packed file's end offset
    DataInputStream header = new DataInputStream(getClass().getResourceAsStream("/r0"));
    int[] offsets = new int[ResourceLoader.RESOURCE_COUNT + ResourceLoader.FILE_COUNT];
    for (int i = 0; i < offsets.length; i++)
      offsets[i] = header.readInt();
    int file = 0;
    int last = -1;
    // The loop runs one index past the end so the last packed file is also checked.
    for (int i = 0; i <= ResourceLoader.RESOURCE_COUNT; i++)
    {
      // A 0 offset starts the next packed file, so last is the final resource of the file before
      // it.
      if ((i == ResourceLoader.RESOURCE_COUNT) || (offsets[i] == 0))
      {
        // A resource id is its index ORed with the file number shifted left by FILE_SHIFT.
        byte[] b = ResourceLoader.readResource(last | (file << ResourceLoader.FILE_SHIFT));
        // The last resource runs from its offset to its file's end offset.
        assertEquals("r" + file, offsets[ResourceLoader.RESOURCE_COUNT + file] - offsets[last], b.length);
        file++;
      }
      // A resource with a negative offset is a file of its own and is never taken as last.
      if ((i < ResourceLoader.RESOURCE_COUNT) && (offsets[i] >= 0))
        last = i;
    }
    assertEquals(ResourceLoader.FILE_COUNT, file);
  }

  @Test
  public void everyImageSpriteAndTuneLoads() throws Exception
  {
    assertNotNull(ResourceLoader.getImage(2));
    assertNotNull(ResourceLoader.getImage(3));
    for (int i = 5; i <= 12; i++)
      assertTrue("tune " + i, MidiSystem.getSequence(new ByteArrayInputStream(ResourceLoader.readResource(i)))
          .getMicrosecondLength() > 0);
    AnimatedSprite.loadPalettes();
    for (int i = 0; i < SPRITES_0.length; i++)
      assertTrue("sprite " + SPRITES_0[i], new AnimatedSprite(0, SPRITES_0[i]).getTotalDuration() > 0);
    for (int i = 0; i < SPRITES_1.length; i++)
      new AnimatedSprite(1, SPRITES_1[i]);
    for (int id = 269; id <= 514; id++)
      if (isImageReference(id))
        assertNotNull("image " + id, AnimatedSprite.getImage(id));

    // the intro logo: at least 69 points in frame 0, no more in frame 1, inside the morph's screen
    AnimatedSprite logo = new AnimatedSprite(0, 258);
    logo.setFrame(0);
    int[][] start = logo.getFrameBoxes();
    logo.setFrame(1);
    int[][] end = logo.getFrameBoxes();
    assertTrue(start.length >= 69 && end.length <= start.length);
    for (int i = 0; i < start.length; i++)
      assertTrue(start[i][1] >= -150 && start[i][1] < 202 && start[i][2] >= -201 && start[i][2] < 215);

    // HUD digits: ten frames, each advancing by its first box's width
    AnimatedSprite digits = new AnimatedSprite(0, 226);
    for (int d = 0; d < 10; d++)
    {
      digits.setFrame(d);
      assertTrue(digits.getFrameBoxes()[0][3] > 0);
    }
  }

  @Test
  public void theMainMenuLeadsToEveryPart() throws Exception
  {
    InputStream in = getClass().getResourceAsStream("/m");
    ByteArrayOutputStream m = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;)
      m.write(b);
    // The menu script must fit in 550 bytes.
    assertTrue(m.size() <= 550);

    // play, high scores, options, language, help, about, [send to a friend,] more games, exit
    int sms = RecordStorage.smsEnabled ? 1 : 0;
    assertEquals(9, screenAfter(2));
    assertEquals(21, screenAfter(3));
    assertEquals(10, screenAfter(4));
    assertEquals(11, screenAfter(5));
    assertEquals(6, screenAfter(6 + sms));
    if (sms == 1)
      assertEquals(14, screenAfter(6));
    assertEquals(1, stateAfter(0));
    assertEquals(2, stateAfter(1));
    assertEquals(1, RecordStorage.getIntSlot(10));
    // Item 1 left int slot 10 at 1, so it is cleared before the exit check.
    RecordStorage.setIntSlot(10, 0);
    assertEquals(4, stateAfter(7 + sms));
  }

  @Test
  public void resource597GivesThreePlayableClubs() throws Exception
  {
    TycoonSim sim = new TycoonSim(1, new int[] { 29, 30, 31, 32, 33, 34 });
    DataInputStream in = ResourceLoader.openResourceStream(597);
    int offset = sim.readTurnState(in);
    // restoreState consumes the stream, so it is reopened and skipped to the club data for each
    // club.
    for (int club = 2; club >= 0; club--)
    {
      in = ResourceLoader.openResourceStream(597);
      in.skip(offset);
      sim.restoreState(club, in);
      assertEquals(0, sim.getMorale());
      assertTrue(sim.isUnitEnabled(0) && sim.isUnitEnabled(29));
    }
    // the first club's tutorial: lights, speakers, a dance floor and a DJ
    int[] first = { 0, 16, 12, 29 };
    sim.setUnitEnabled(12, true);
    sim.setUnitEnabled(16, true);
    for (int i = 0; i < first.length; i++)
    {
      assertTrue("unit " + first[i], sim.canAfford(first[i]));
      sim.purchaseUnit(first[i]);
    }
    // Morale is uncapped so it can rise freely over the 90 turns.
    sim.moraleUncapped = true;
    int funds = sim.getFunds();
    for (int turn = 0; turn < 90; turn++)
      sim.advanceTurn();
    assertTrue(sim.getIncomeRate() > 0);
    assertTrue(sim.getFunds() > funds);
    assertTrue(sim.getMorale() > 0);
    // the dance floors set the tier cost, the DJs leave with an event
    assertEquals(6, sim.getUnitStat(12, 1));
    assertEquals(11, sim.getUnitStat(34, 1));
    assertEquals(0, sim.getUnitStat(34, 11));
  }

  /** The images the code names with AnimatedSprite.getImage (their resources name the image data). */
  static boolean isImageReference(int id)
  {
    // The referenced ids are the odd or even ids of each range, as the parity tests select.
    return (id >= 269 && id <= 335 && id % 2 == 1) || (id >= 336 && id <= 340) || (id >= 342 && id <= 386 && id % 2 == 0)
        || (id >= 387 && id <= 391) || (id >= 393 && id <= 453 && id % 2 == 1) || (id >= 466 && id <= 514 && id % 2 == 0);
  }

  static final int DOWN = 56, SELECT = 53;

  private static ScriptScreen mainMenu()
  {
    RecordStorage.setState(0);
    ScriptScreen script = new ScriptScreen(new CommandRegistry());
    script.update(10, 0);
    // After one tick the main menu is script screen 4.
    assertEquals(4, RecordStorage.getScreen());
    return script;
  }

  /** The script screen main menu item 'item' leads to. */
  private static int screenAfter(int item)
  {
    ScriptScreen script = mainMenu();
    press(script, item, DOWN);
    // A single SELECT follows the DOWN presses.
    press(script, 1, SELECT);
    return RecordStorage.getScreen();
  }

  /** The state (RecordStorage.getState) main menu item 'item' asks for. */
  private static int stateAfter(int item)
  {
    ScriptScreen script = mainMenu();
    press(script, item, DOWN);
    press(script, 1, SELECT);
    script.applyPending();
    return RecordStorage.getState();
  }

  private static void press(ScriptScreen script, int times, int key)
  {
    // one game tick before each key: a screen is built on the tick after it is entered
    for (int i = 0; i < times; i++)
    {
      script.update(10, 0);
      script.onKeyPressed(key, 0);
      script.update(10, 0);
    }
  }
}
