import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game; GameMIDlet drives the active one each tick.
 */
public interface GameScreen
{
  void update(int elapsedMs, int nowMs);

  /**
   * force is true on the first paint of the game loop and on the first paint after each state
   * change.
   */
  void paint(Graphics g, boolean force);

  void onKeyPressed(int keyCode, int gameAction);

  void onKeyReleased(int keyCode, int gameAction);

  void onCommand(Command c);

  void applyPending();

  void onEnter();
}
