/*
 * A GameMIDlet subclass that acts as its own game screen for framework tests. start launches
 * MicroEmulator headless when no instance exists, then polls until applySoundSettings sets
 * started. Key presses and commands are appended as text to the shared received vector, while the
 * other hooks do nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A GameMIDlet for the framework tests: no intro, and as the game screen (state 1) it records
 * what reaches it.
 */
public class TestMIDlet extends GameMIDlet implements GameScreen
{
  /**
   * Shared across the test JVM; entries read "key <keyCode> <gameAction>" or "command <label>".
   */
  static final Vector received = new Vector();
  /**
   * Volatile because the emulator's thread sets it while start polls from the test thread.
   */
  static volatile boolean started;

  /** Starts the MIDlet in MicroEmulator once per test JVM. */
  static synchronized TestMIDlet start() throws Exception
  {
    if (getInstance() == null)
      org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quiet", "TestMIDlet" });
    // Waits at most 200 × 20 ms = 4 s, then returns getInstance whether or not started became
    // true.
    for (int i = 0; (i < 200) && !started; i++)
      Thread.sleep(20);
    return (TestMIDlet)getInstance();
  }

  public void update(int elapsedMs, int nowMs) { }
  public void paint(Graphics g, boolean force) { }
  public void onKeyPressed(int keyCode, int gameAction) { received.addElement("key " + keyCode + " " + gameAction); }
  public void onKeyReleased(int keyCode, int gameAction) { }
  public void onCommand(Command c) { received.addElement("command " + c.getLabel()); }
  public void applyPending() { }
  public void onEnter() { }

  protected void onHide() { }
  protected void onShow() { }
  protected void onStop() { }
  protected void loadIntro() { }
  protected boolean updateIntro(int deltaMs, int nowMs) { return false; }
  protected void unloadIntro() { }
  protected void paintScreen(Graphics g) { }
  /**
   * Serves only as the signal that start waits for.
   */
  protected void applySoundSettings() { started = true; }
  protected void addScroll(int deltaMs, int nowMs) { }
  protected void paintBackground(Graphics g) { }
  protected void skipIntro() { }
  public int[][] getEntries() { return new int[][] { { 0, 0 } }; }
  public String formatScore(int table, int column, int value) { return "" + value; }
}
