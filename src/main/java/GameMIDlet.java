/*
 * Startup, the game thread and shutdown share one set of objects. The constructor restores the
 * saved slots and resources, then builds the canvas and the screens. startApp makes the canvas
 * current and starts one game thread. Each tick, loop reads the state, hands queued input to that
 * state's screen, updates it and paints into the canvas's off-screen frame. The MIDlet lifecycle
 * thread only sets paused and running, which the loop reads each pass, and destroyApp writes the
 * slots back to the store.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the settings and resources, makes the canvas (menu) and the screens, runs the
 * intro and then, on one game thread, the screen of the state kept in RecordStorage.getState():
 * 0 the script menu, 1 the game (the subclass), 2 the scores, 6 the SMS flow, 4 exit (5 is the
 * intro's, before the menu).
 */
public abstract class GameMIDlet extends MIDlet
{
  public static int screenWidth;
  public static int screenHeight;
  private static GameMIDlet instance;
  public CommandRegistry menu;
  public MidiPlayer music;
  public GameScoreController records;
  public SmsScreen sms;
  public ScriptScreen script;
  public Saver saver;
  private Thread thread;
  /**
   * Volatile because the lifecycle calls write these while the game thread reads them on every
   * pass.
   */
  private volatile boolean paused;
  private volatile boolean running = true;
  /**
   * The locale loaded last; each menu tick compares it with int slot 2 to notice a new choice.
   */
  private int locale;

  protected GameMIDlet()
  {
    // Set first so that getInstance already returns this MIDlet during the calls below.
    instance = this;
    saver = new Saver();
    // The slots are loaded from the store before slot 2 is read as the locale.
    saver.load();
    ResourceLoader.load();
    locale = RecordStorage.getIntSlot(2);
    menu = ComponentFactory.createCommandRegistry();
    // The size of the full-screen canvas, which MenuScreen's frames and the black clear in loop
    // use.
    screenWidth = menu.getWidth();
    screenHeight = menu.getHeight();
    music = ComponentFactory.createMidiPlayer();
    // made after ResourceLoader.load(): its static init reads the properties
    records = ComponentFactory.createGameScoreController();
    // The script screen is built before the score and SMS screens because both are bound to it.
    script = new ScriptScreen(menu);
    records.init(this, script, menu);
    sms = new SmsScreen();
    sms.bind(this, script, menu);
  }

  public static GameMIDlet getInstance()
  {
    return instance;
  }

  protected abstract void onHide();
  protected abstract void onShow();
  protected abstract void onStop();
  protected abstract void loadIntro();
  protected abstract boolean updateIntro(int deltaMs, int nowMs);
  protected abstract void unloadIntro();
  protected abstract void paintScreen(Graphics g);
  protected abstract void applySoundSettings();
  protected abstract void addScroll(int deltaMs, int nowMs);
  protected abstract void paintBackground(Graphics g);
  protected abstract void skipIntro();
  public abstract int[][] getEntries();
  public abstract String formatScore(int table, int column, int value);

  protected void startApp()
  {
    Display.getDisplay(this).setCurrent(menu);
    paused = false;
    // Only the first start makes a thread, so resuming after pauseApp does not start a second
    // loop.
    if (thread == null)
    {
      thread = new Thread()
      {
        public void run()
        {
          loop();
        }
      };
      thread.start();
    }
  }

  protected void pauseApp()
  {
    paused = true;
  }

  protected void destroyApp(boolean unconditional)
  {
    running = false;
    onStop();
    saver.flush();
  }

  /**
   * States 4, 5 and any other value give null: dispatch then drops the queued events, and nothing
   * is updated or painted.
   */
  private GameScreen screen(int state)
  {
    switch (state)
    {
    case 0:
      return script;
    case 1:
      return (GameScreen)this;
    case 2:
      return records;
    case 6:
      return sms;
    }
    return null;
  }

  /**
   * The game thread: the intro, then one tick every 40 ms or so. Screens update and paint here
   * only; paint goes into menu.frame, which the canvas copies to the display.
   */
  private void loop()
  {
    long start = System.currentTimeMillis();
    int last = 0;
    boolean intro = true;
    // The first paint and the paint after each state change use force, which is cleared once it
    // has been used.
    boolean force = true;
    loadIntro();
    while (running)
    {
      int now = (int)(System.currentTimeMillis() - start);
      int elapsed = now - last;
      last = now;
      // last is updated before this check, so the first tick after a resume sees about 100 ms, not
      // the whole pause.
      if (paused)
      {
        sleep(100);
        continue;
      }
      int state = RecordStorage.getState();
      GameScreen screen = screen(state);
      menu.dispatch(screen, intro);
      if (intro)
      {
        // When the intro ends, continue skips this pass's paint and sleep, so the menu's first
        // tick follows at once.
        intro = updateIntro(elapsed, now);
        if (!intro)
        {
          unloadIntro();
          script.applyPending();
          applySoundSettings();
          continue;
        }
      }
      else if (state == 4)
      {
        destroyApp(true);
        notifyDestroyed();
        return;
      }
      else if (screen != null)
      {
        screen.update(elapsed, now);
        screen.applyPending();
        if (state == 0)
        {
          addScroll(elapsed, now);
          applySoundSettings();
          // a locale chosen from the list (int slot 2) takes effect at once
          if (RecordStorage.getIntSlot(2) != locale)
          {
            locale = RecordStorage.getIntSlot(2);
            ResourceLoader.loadLocale(locale);
          }
        }
        // State changes made by input or update are picked up in the same tick: the new screen
        // gets onEnter and is painted at once, with force.
        if (RecordStorage.getState() != state)
        {
          state = RecordStorage.getState();
          screen = screen(state);
          if (screen != null)
            screen.onEnter();
          force = true;
        }
      }
      // paint() takes the same lock, so the canvas never copies a half-drawn frame.
      synchronized (menu.frame)
      {
        Graphics g = menu.frame.getGraphics();
        if (intro)
        {
          paintScreen(g);
        }
        else if (screen != null)
        {
          // The menu draws its own background and the game (state 1) draws everything itself;
          // other screens get a black clear.
          if (state == 0)
          {
            paintBackground(g);
          }
          else if (state != 1)
          {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
          }
          screen.paint(g, force);
          force = false;
        }
      }
      menu.repaintFrame();
      // Aims at 40 ms per tick: a pass that took 15 ms since now sleeps 25 ms, and one that took
      // 35 ms or more still sleeps 10 ms.
      sleep(Math.max(10, 40 - (int)(System.currentTimeMillis() - start - now)));
    }
  }

  private static void sleep(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException ignored)
    {
    }
  }

  /**
   * Keeps the settings slots of RecordStorage (int slots, alt slots, string slot 0) in the record
   * store "settings".
   */
  public static final class Saver
  {
    private static final String STORE = "settings";

    public void flush()
    {
      DataOutputStream out = RecordStorage.openWriteStore(STORE);
      try
      {
        // Layout: 12 int slots, 12 lock states, then one UTF string, with null written as empty;
        // load reads them back in the same order.
        for (int i = 0; i < 12; i++)
          out.writeInt(RecordStorage.getIntSlot(i));
        for (int i = 0; i < 12; i++)
          out.writeInt(RecordStorage.getLockState(i));
        String text = RecordStorage.getStringSlot(0);
        out.writeUTF((text == null) ? "" : text);
      }
      catch (IOException ignored)
      {
      }
      // Reached even after a failed write, so the stores are always closed.
      RecordStorage.closeStores();
    }

    void load()
    {
      DataInputStream in = RecordStorage.openReadStore(STORE);
      // With no store the slots keep their current values; a short store stops at the first failed
      // read and leaves the rest unchanged.
      if (in != null)
        try
        {
          for (int i = 0; i < 12; i++)
            RecordStorage.setIntSlot(i, in.readInt());
          for (int i = 0; i < 12; i++)
            RecordStorage.setLockState(i, in.readInt());
          RecordStorage.setStringSlot(0, in.readUTF());
        }
        catch (IOException ignored)
        {
        }
      RecordStorage.closeStores();
    }
  }
}
