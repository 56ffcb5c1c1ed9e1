import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import party.stub.ScoreServer;

/**
 * Job 18: the online leaderboard (p tag 3 on) against the stand-in score server, on the port the
 * build's p tag 4 names. Tag 3 is read once into RecordStorage.onlineScores
 * (GameMIDlet's constructor, ResourceLoader.load()), and GameScoreController takes its mode from it
 * when it is made, right after; Party reads the flag each time. The build's p has it off, so the
 * test sets the flag as a p with tag 3 on does and makes the controller again as the constructor
 * does. MIDlet-Version (sent with every request) comes from the test's jad, as a phone has it.
 */
public class OnlineScoreTest
{
  private static ScoreServer server;
  /**
   * Set once the first controller's offline "ml" is deleted. Later calls keep "ml", since it then
   * holds the online records that the tests read back.
   */
  private static boolean online;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Set before the first start, because start() hands the jad to MicroEmulator only when it
    // launches Party.
    PartyHarness.propertiesJad = new File(OnlineScoreTest.class.getResource("party.jad").toURI()).getPath();
    // tag 4 is read (ResourceLoader.load()) when Party is made
    PartyHarness.mainMenu();
    // The server listens on the port of the URL the build names, so the game's requests reach it.
    server = new ScoreServer().start(new java.net.URL(RecordStorage.scoreServerUrl).getPort());
  }

  @AfterClass
  public static void stopServer()
  {
    server.stop();
  }

  /** Party at the main menu, its score controller in online mode. */
  static Party online() throws Exception
  {
    Party p = PartyHarness.mainMenu();
    if (((Boolean)PartyHarness.get(p.records, "offlineMode")).booleanValue())
    {
      if (!online)
        RecordStore.deleteRecordStore("ml");   // the offline layout the first controller wrote
      online = true;
      // The flag must be set before the controller is made, since the controller takes its mode
      // only at creation.
      RecordStorage.onlineScores = true;
      p.records = ComponentFactory.createGameScoreController();
      p.records.init(p, p.script, p.menu);
    }
    return p;
  }

  static void waitScreen(int s, int id) throws Exception
  {
    HighScoreTest.waitScreen(s, id);
  }

  static void ok() throws Exception
  {
    PartyHarness.fire(null, Command.OK);
  }

  /** From the online menu without a session: Submit, the notice, Log in, the notice, name, password. */
  static void logIn(String name, String password) throws Exception
  {
    HighScoreTest.select(1);
    waitScreen(8, 175);
    ok();
    waitScreen(-2, 159);
    HighScoreTest.select(1);
    waitScreen(8, 175);
    ok();
    waitScreen(-4, 170);
    HighScoreTest.clear();
    HighScoreTest.type(name);
    ok();
    waitScreen(-4, 172);
    HighScoreTest.type(password);
    ok();
  }

  @Test
  public void registerLogInReportAndTheLeaderboard() throws Exception
  {
    Party p = online();
    // Party's score calls: club 0 at morale 66, with the play-time report (more than 120 s)
    PartyHarness.set(p, "playTime", Integer.valueOf(130000));
    HighScoreTest.playAndSave(66);
    assertEquals(1, HighScoreTest.state()[7]);
    int points = HighScoreTest.state()[8];
    assertTrue(points > 0);
    HighScoreTest.leaveGame();
    // no account: register (name, then the phone number field prefilled "+")
    waitScreen(8, 175);
    assertEquals(ResourceLoader.getString(176), PartyHarness.message());
    ok();
    waitScreen(-2, 159);
    HighScoreTest.select(0);
    waitScreen(8, 175);
    ok();
    waitScreen(-4, 171);
    HighScoreTest.type("ANN");
    ok();
    waitScreen(-4, 193);
    // String slot 0 holds the phone number field's prefill.
    assertEquals("+", RecordStorage.getStringSlot(0));
    HighScoreTest.type("123");
    ok();
    waitScreen(8, 175);
    assertEquals(ResourceLoader.getFormattedString(174, new String[] { "ANN" }), PartyHarness.message());
    ok();
    // log in: then the report and the leaderboard (the tables, the overall one, the account)
    waitScreen(-1, 159);
    logIn("ANN", "123");
    waitScreen(-3, 159);
    assertEquals(6, PartyHarness.items().length);
    assertEquals(2, PartyHarness.commands().size());   // Select, Back: no erase left from the inputs
    HighScoreTest.select(0);
    waitScreen(4, 129);
    assertTrue(PartyHarness.message().startsWith("1. ANN: 66 "));
    // Each OK goes to the next leaderboard page. The last page, 186, shows the overall table,
    // which is checked for the points.
    int[] next = { 127, 128, 3, 186 };
    for (int i = 0; i < next.length; i++)
    {
      ok();
      waitScreen(4, next[i]);
    }
    assertTrue(PartyHarness.message().startsWith("1. ANN: " + points + " "));
    // "ml": upload counter (1 at login, +1 per report), nothing waiting, the login, the token
    DataInputStream in = RecordStorage.openReadStore("ml");
    // The counter is 2: 1 at login plus 1 for the report.
    assertEquals("2 0 0 ANN", in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readUTF());
    assertTrue(in.readUTF().startsWith("s"));
    RecordStorage.closeStores();

    // kept across a restart: the online menu offers to log out; log out
    PartyHarness.destroy();
    PartyHarness.restart();
    PartyHarness.toMenu();
    online();
    PartyHarness.choose(PartyHarness.item(16));
    waitScreen(-1, 159);
    assertEquals(ResourceLoader.getString(165) + " (ANN)", PartyHarness.items()[2]);
    HighScoreTest.select(2);
    waitScreen(5, 184);
    ok();
    waitScreen(-1, 159);
    assertEquals(3, PartyHarness.items().length);
    // strings[3] holds the session token; logging out empties it.
    assertEquals("", ((String[])PartyHarness.get(GameScoreController.class, "strings"))[3]);
  }

  @Test
  public void anErrorReplyShowsItsMessageAndACancelledRequestIsDropped() throws Exception
  {
    online();
    PartyHarness.choose(PartyHarness.item(16));
    waitScreen(-1, 159);
    logIn("NOBODY", "1");
    waitScreen(7, 168);
    assertTrue(PartyHarness.message().startsWith(ResourceLoader.getString(169) + "  Unknown name."));
    PartyHarness.fire(null, Command.BACK);
    waitScreen(-1, 159);
    // Cancel while the (slow) reply is on its way: back at once, and the reply is dropped
    server.setDelay(1500);
    logIn("NOBODY", "1");
    waitScreen(3, 166);
    PartyHarness.fire(null, Command.CANCEL);
    waitScreen(-1, 159);
    Thread.sleep(2000);
    assertEquals("-1 0", HighScoreTest.state()[18] + " " + HighScoreTest.state()[19]);
    // ... and so is it when another request has been made and answered before it comes
    server.setDelay(4000);
    logIn("NOBODY", "1");
    waitScreen(3, 166);
    PartyHarness.fire(null, Command.CANCEL);
    waitScreen(-1, 159);
    server.setDelay(0);
    logIn("NOBODY", "1");
    waitScreen(7, 168);
    PartyHarness.fire(null, Command.BACK);
    waitScreen(-1, 159);
    Thread.sleep(4500);
    assertEquals("-1 0", HighScoreTest.state()[18] + " " + HighScoreTest.state()[19]);
  }

  @Test
  public void aSessionTheServerNoLongerKnowsIsForgotten() throws Exception
  {
    online();
    PartyHarness.choose(PartyHarness.item(16));
    waitScreen(-1, 159);
    // a session from before the server's restart: Submit reports, which the server refuses (100)
    String[] strings = (String[])PartyHarness.get(GameScoreController.class, "strings");
    // This is a token the server does not know, so Submit gets the session-ended reply.
    strings[3] = "s0-from-before-a-restart";
    HighScoreTest.select(1);
    waitScreen(7, 168);
    assertTrue(PartyHarness.message().startsWith(ResourceLoader.getString(169) + "  Your session has ended."));
    assertEquals("", strings[3]);
    DataInputStream in = RecordStorage.openReadStore("ml");
    // 12 bytes are the three ints; the UTF after them is the login, then the stored token, which
    // must now be empty.
    in.skipBytes(12);
    in.readUTF();
    assertEquals("", in.readUTF());
    RecordStorage.closeStores();
  }
}
