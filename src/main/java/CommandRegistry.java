import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas (full screen): holds the bound commands, queues keys, commands and hide/show
 * from the event thread, and hands them to the active screen on the game thread (dispatch). The
 * game thread paints into frame; paint only copies it to the screen.
 */
public final class CommandRegistry extends Canvas implements CommandListener
{
  /**
   * Event types. PRESS and RELEASE carry { type, key code, game action }; HIDE and SHOW carry only
   * { type }.
   */
  private static final int PRESS = 0, RELEASE = 1, HIDE = 2, SHOW = 3;

  Image frame;
  Vector commands = new Vector();
  /**
   * The event thread fills this and the game thread drains it. Every access holds its lock.
   */
  private Vector queue = new Vector();

  public CommandRegistry()
  {
    setFullScreenMode(true);
    setCommandListener(this);
    // This comes after setFullScreenMode(true), so getWidth and getHeight give the full-screen
    // size and the frame covers the whole display.
    frame = Image.createImage(getWidth(), getHeight());
  }

  /**
   * Binds c to the canvas once; the listener is always null at the call sites, commands go to
   * the active screen.
   */
  public void addCommand(Command c, Object listener)
  {
    // A command already in the list is not bound again, so commands never holds a duplicate.
    if (!commands.contains(c))
    {
      commands.addElement(c);
      try
      {
        addCommand(c);
      }
      catch (NullPointerException e)
      {
        // bound; only the repaint that follows met the race (see repaintFrame)
      }
    }
  }

  public void removeCommand(Command c)
  {
    // Only a command that was in the list is unbound from the canvas.
    if (commands.removeElement(c))
    {
      try
      {
        super.removeCommand(c);
      }
      catch (NullPointerException e)
      {
        // unbound; only the repaint that follows met the race (see repaintFrame)
      }
    }
  }

  /**
   * repaint() for the game thread. MicroEmulator's event thread clears the pending paint outside
   * the lock under which a new request merges into it, so the request can throw a
   * NullPointerException; the paint it met is already taken and still copies the frame.
   */
  void repaintFrame()
  {
    try
    {
      repaint();
    }
    catch (NullPointerException e)
    {
    }
  }

  /**
   * false: another Displayable, the browser or the network takes over; true: that is over and the
   * canvas becomes current again.
   */
  public void setBusy(boolean busy)
  {
    if (busy)
      Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this);
  }

  /**
   * Sends the queued events to the active screen (none: they are dropped). While the intro runs a
   * key press or a command skips it, and hide and show are left out.
   */
  void dispatch(GameScreen screen, boolean intro)
  {
    GameMIDlet midlet = GameMIDlet.getInstance();
    while (true)
    {
      Object event;
      synchronized (queue)
      {
        // The lock is held only to take one event, so the event thread can keep posting while a
        // screen handles it.
        if (queue.isEmpty())
          return;
        event = queue.elementAt(0);
        queue.removeElementAt(0);
      }
      // a command, or { type, key code, game action } (hide and show: { type })
      int[] keyEvent = (event instanceof Command) ? null : (int[])event;
      if (intro)
      {
        // During the intro a key release does nothing.
        if ((keyEvent == null) || (keyEvent[0] == PRESS))
          midlet.skipIntro();
      }
      else if (keyEvent == null)
      {
        if (screen != null)
          screen.onCommand((Command)event);
      }
      else if (keyEvent[0] == HIDE)
        midlet.onHide();
      else if (keyEvent[0] == SHOW)
        midlet.onShow();
      else if (screen != null)
      {
        if (keyEvent[0] == PRESS)
          screen.onKeyPressed(keyEvent[1], keyEvent[2]);
        else
          screen.onKeyReleased(keyEvent[1], keyEvent[2]);
      }
    }
  }

  private void post(Object event)
  {
    synchronized (queue)
    {
      queue.addElement(event);
    }
  }

  private void postKey(int type, int keyCode)
  {
    // A key with no game action keeps 0.
    int action = 0;
    try
    {
      // soft keys and other keys without a game action may throw
      action = getGameAction(keyCode);
    }
    catch (Exception ignored)
    {
    }
    post(new int[] { type, keyCode, action });
  }

  /**
   * On the full-screen canvas the device's soft keys come as keys (-6 left, -7 right): each
   * chooses the bound command whose label MenuScreen shows on its side, else it stays a key.
   */
  private Command softCommand(int keyCode)
  {
    for (int i = 0; i < commands.size(); i++)
    {
      Command c = (Command)commands.elementAt(i);
      // -6 takes the first left command and -7 the first right one. No other key code ever
      // matches.
      if ((keyCode == -6) ? isLeft(c) : ((keyCode == -7) && !isLeft(c)))
        return c;
    }
    return null;
  }

  /**
   * The commands that leave (back, cancel, exit, stop) sit on the left soft key, the rest on the
   * right.
   */
  static boolean isLeft(Command c)
  {
    int type = c.getCommandType();
    return (type == Command.BACK) || (type == Command.CANCEL) || (type == Command.EXIT) || (type == Command.STOP);
  }

  protected void keyPressed(int keyCode)
  {
    // A soft key bound to a command posts only the command. Its release posts nothing, so screens
    // never see a lone release.
    Command c = softCommand(keyCode);
    if (c != null)
      post(c);
    else
      postKey(PRESS, keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    if (softCommand(keyCode) == null)
      postKey(RELEASE, keyCode);
  }

  public void commandAction(Command c, Displayable d)
  {
    post(c);
  }

  protected void hideNotify()
  {
    post(new int[] { HIDE });
  }

  protected void showNotify()
  {
    post(new int[] { SHOW });
  }

  protected void paint(Graphics g)
  {
    // The game thread draws under the same lock, so a half-drawn frame is never copied to the
    // screen.
    synchronized (frame)
    {
      g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }
}
