import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Drives Party in MicroEmulator in-process (headless, system class loader: tests see the game's
 * statics). One MIDlet per JVM; restart() starts it again in the same JVM, record stores kept.
 */
public final class PartyHarness
{
  /**
   * Key codes as the device sends them. Digit keys are sent as their char codes, such as '5'.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
  /** The project's 176x208 device; MicroEmulator loads it as a resource of the project folder. */
  public static final String DEVICE = "device/party/device.xml";
  /**
   * A jad file whose MIDlet-* lines getAppProperty returns (MicroEmulator's --propertiesjad), as a
   * phone has them from the suite's jad; null: none (getAppProperty("MIDlet-Version") is null).
   */
  public static String propertiesJad;

  public interface Condition
  {
    boolean holds() throws Exception;
  }

  /** Starts Party on the project's device and waits until its game thread runs. */
  public static Party start() throws Exception
  {
    return start(DEVICE);
  }

  /** Starts Party on the given device descriptor (null: MicroEmulator's default device). */
  public static Party start(String device) throws Exception
  {
    Vector args = new Vector();
    // The system class loader gives the tests and the MIDlet one copy of the game's classes, and
    // so one set of statics.
    args.addElement("--usesystemclassloader");
    args.addElement("--quiet");
    if (device != null)
    {
      args.addElement("--classpath");
      // The project folder is on the classpath so DEVICE is found as a resource.
      args.addElement(new File("").getAbsoluteFile().toURI().toString());
      args.addElement("--device");
      args.addElement(device);
    }
    args.addElement("Party");
    if (propertiesJad != null)
    {
      args.addElement("--propertiesjad");
      args.addElement(propertiesJad);
    }
    String[] a = new String[args.size()];
    args.copyInto(a);
    // main can return before Party is the current MIDlet, hence the wait.
    org.microemu.app.Headless.main(a);
    waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() instanceof Party);
    return party();
  }

  /** The intro is over (its last state reached, unloadIntro run) and state 0 (the menu) is on. */
  public static boolean menuShown() throws Exception
  {
    Party p = party();
    return (p != null) && (get(p, "cmdSkipIntro") != null) && (get(p, "morphFrames") == null)
        && (RecordStorage.getState() == 0);
  }

  /** Waits (up to 40 s, the whole intro) until the main menu shows. */
  public static void waitForMenu() throws Exception
  {
    waitFor(40000, () -> menuShown());
  }

  /** Skips the intro with FIRE presses (a page at a time) and waits until the main menu shows. */
  public static void toMenu() throws Exception
  {
    waitFor(20000, new Condition()
    {
      public boolean holds() throws Exception
      {
        if (menuShown())
          return true;
        int s = ((Integer)get(party(), "introState")).intValue();
        // FIRE is sent only in intro states 1 and 2. The other intro states run on by themselves;
        // the 250 ms lets a page change before the next poll.
        if ((s == 1) || (s == 2))
          key(FIRE, 250);
        return false;
      }
    });
  }

  /** Party at the main menu (script screen 4): started, or restarted if it ended or is elsewhere. */
  public static Party mainMenu() throws Exception
  {
    if (MIDletBridge.getCurrentMIDlet() == null)
      start();
    else if (!menuShown() || (RecordStorage.getScreen() != 4))
      restart();
    toMenu();
    return party();
  }

  /** The labels of the shown list (MenuScreen's items; null while a screen is rebuilt). */
  public static String[] items() throws Exception
  {
    return (String[])get(MenuScreen.class, "items");
  }

  /** The row of the shown list whose label starts with string id's text (-1: none). */
  public static int item(int id) throws Exception
  {
    String[] items = items();
    // While items is null, as during a rebuild, the result is -1.
    for (int i = 0; (items != null) && (i < items.length); i++)
      if ((items[i] != null) && items[i].startsWith(ResourceLoader.getString(id)))
        return i;
    return -1;
  }

  /** Waits until script screen level (state 0) is built: keys sent before that are dropped. */
  public static void waitForScreen(final int level) throws Exception
  {
    waitFor(3000, () -> (RecordStorage.getState() == 0) && (RecordStorage.getScreen() == level)
        && !((Boolean)get(ScriptScreen.class, "pendingInit")).booleanValue());
  }

  /** On the shown script screen, moves the list cursor to item with DOWN/UP, then presses FIRE. */
  public static void choose(int item) throws Exception
  {
    // Keys sent before the screen is built are dropped, so wait for it first.
    waitForScreen(RecordStorage.getScreen());
    while (RecordStorage.selectedIndex != item)
    {
      final int at = RecordStorage.selectedIndex;
      key((item > at) ? DOWN : UP, 0);
      // Each move must land before the next key, so the loop always counts from the real cursor.
      waitFor(2000, () -> RecordStorage.selectedIndex != at);
    }
    key(FIRE, 200);
  }

  /** An int field of Party (any access). */
  public static int intOf(String name) throws Exception
  {
    return ((Integer)get(party(), name)).intValue();
  }

  /**
   * From the main menu: Play, the club select (its first-visit page paged through with FIRE),
   * RIGHT to the club-th club (0-2, it must be open), FIRE; waits until the club is loaded.
   */
  public static Party enterClub(int club) throws Exception
  {
    key(FIRE, 0);
    waitFor(5000, () -> intOf("screenMode") == 7);
    clubSelect();
    for (int i = 0; i < club; i++)
    {
      key(RIGHT, 0);
      // The next RIGHT is sent only once the slide has ended.
      waitFor(3000, () -> intOf("clubSlideTimer") == 0);
    }
    key(FIRE, 0);
    waitFor(20000, () -> Boolean.TRUE.equals(get(party(), "playing")));
    return party();
  }

  /** On the club select: pages through its first-visit page with FIRE and waits until it takes keys. */
  public static void clubSelect() throws Exception
  {
    waitFor(15000, new Condition()
    {
      public boolean holds() throws Exception
      {
        if (intOf("tutorialStep") == 0)
          key(FIRE, 300);
        // It takes keys once the first-visit page is over, more than 500 ms away from the main
        // menu, and no slide is running.
        return (intOf("tutorialStep") != 0) && (intOf("awayFromMainTime") > 500) && (intOf("clubSlideTimer") == 0);
      }
    });
  }

  /**
   * Starts Party and enters the first club: its welcome page confirmed, the tutorial skipped
   * (tutorialStep 10); returns the club's TycoonSim (Party's gameState).
   */
  public static TycoonSim club() throws Exception
  {
    start();
    toMenu();
    enterClub(0);
    confirm();
    set(party(), "tutorialStep", Integer.valueOf(10));
    return (TycoonSim)get(party(), "gameState");
  }

  /**
   * In the club: waits (5 s) until Party's screenMode is mode (1 club view, 2-5 and 12 the lists,
   * 6 pause menu, 7 club select, 8 a message, 11 loading) and it takes keys (stateTime 500).
   */
  public static void waitForMode(final int mode) throws Exception
  {
    // Modes 1 and 7 are not held to stateTime; every other mode waits until stateTime reaches 500.
    waitFor(5000, () -> (intOf("screenMode") == mode) && ((mode == 1) || (mode == 7) || (intOf("stateTime") >= 500)));
  }

  /** In the club: confirms the message shown (state 8) and waits until it is gone. */
  public static void confirm() throws Exception
  {
    waitForMode(8);
    key(FIRE, 0);
    waitFor(3000, () -> intOf("screenMode") != 8);
  }

  /**
   * In the club view: turns the action bar to the entry of code (Party.menuSlots column 0: 0 shop,
   * 4 DJs, 2 staff, 1 promote, 3 confetti, 5 bonus game, 6 missions) and presses FIRE.
   */
  public static void action(int code) throws Exception
  {
    waitForMode(1);
    // In free look, FIRE first leaves it before the bar is turned.
    if (Boolean.TRUE.equals(get(party(), "freeLook")))
    {
      key(FIRE, 0);
      waitFor(2000, () -> Boolean.FALSE.equals(get(party(), "freeLook")));
    }
    int[][] slots = (int[][])get(Party.class, "menuSlots");
    while (slots[intOf("menuIndex")][0] != code)
    {
      final int from = intOf("menuIndex");
      // A RIGHT is sent only after the bar has slid for 400 ms.
      waitFor(2000, () -> intOf("barSlideTime") >= 400);
      key(RIGHT, 0);
      // A turn can open another mode, such as a message, so wait for either the move or the
      // change, then for the club view again.
      waitFor(2000, () -> (intOf("menuIndex") != from) || (intOf("screenMode") != 1));
      waitForMode(1);
    }
    key(FIRE, 0);
  }

  /** In the club view: opens the list of action code (confirming its hint) and waits until it takes keys. */
  public static void list(int code, int mode) throws Exception
  {
    action(code);
    // A list can first show a hint (mode 8), which is confirmed before the list itself.
    waitFor(3000, () -> (intOf("screenMode") == 8) || (intOf("screenMode") == mode));
    if (intOf("screenMode") == 8)
      confirm();
    waitForMode(mode);
  }

  /** The text of the message MenuScreen shows (its wrapped lines joined by spaces). */
  public static String message() throws Exception
  {
    String[] lines = (String[])get(MenuScreen.class, "lines");
    StringBuffer b = new StringBuffer();
    for (int i = 0; (lines != null) && (i < lines.length); i++)
      b.append((i == 0) ? "" : " ").append(lines[i].trim());
    return b.toString();
  }

  /**
   * In the club: waits until the message text shows (state 8), confirming any other message shown
   * meanwhile. Above 50 morale a turn's random event can come first and hold messages for 5 s.
   */
  public static void awaitMessage(final String text, long ms) throws Exception
  {
    waitFor(ms, () -> {
      if ((intOf("screenMode") != 8) || (intOf("stateTime") < 500))
        return false;
      if (text.equals(message()))
        return true;
      // FIRE confirms any other message; 100 ms lets the next one come.
      key(FIRE, 100);
      return false;
    });
  }

  /** Polls c every 20 ms; fails with an AssertionError after timeoutMs. */
  public static void waitFor(long timeoutMs, Condition c) throws Exception
  {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!c.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        // where the game is, and what its thread does
        Thread t = (party() == null) ? null : (Thread)get(party(), "thread");
        throw new AssertionError("condition not met in " + timeoutMs + " ms (state " + RecordStorage.getState()
            + ", screen " + RecordStorage.getScreen() + ((t == null) ? ")" : ", game thread " + t.getState() + " at "
            + java.util.Arrays.asList(t.getStackTrace()).subList(0, Math.min(8, t.getStackTrace().length)) + ")"));
      }
      Thread.sleep(20);
    }
  }

  /** The running Party (null once it is destroyed). */
  public static Party party()
  {
    Object m = MIDletBridge.getCurrentMIDlet();
    return (m instanceof Party) ? (Party)m : null;
  }

  public static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public static Displayable current()
  {
    return display().getCurrent();
  }

  public static void press(int keyCode)
  {
    display().keyPressed(keyCode);
  }

  public static void release(int keyCode)
  {
    display().keyReleased(keyCode);
  }

  /** Presses and releases a key, then gives the game thread ms to handle it. */
  public static void key(int keyCode, long ms) throws InterruptedException
  {
    press(keyCode);
    release(keyCode);
    Thread.sleep(ms);
  }

  /** The commands on the current Displayable. */
  public static Vector commands() throws Exception
  {
    // getCommands is not public, so it is called by reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return (Vector)m.invoke(current());
  }

  /** The command on the current Displayable with this label (or, label null, this type); null if none. */
  public static Command command(String label, int type) throws Exception
  {
    Vector v = commands();
    for (int i = 0; i < v.size(); i++)
    {
      Command c = (Command)v.elementAt(i);
      // A label match when label is given, otherwise a match on the command type.
      if ((label != null) ? label.equals(c.getLabel()) : (c.getCommandType() == type))
        return c;
    }
    return null;
  }

  /** Fires the command found by command(label, type) on the current Displayable. */
  public static void fire(String label, int type) throws Exception
  {
    Command c = command(label, type);
    if (c == null)
      throw new AssertionError("no command " + label + "/" + type + " on " + current());
    // The command goes straight to the listener, with no key press.
    display().commandAction(c, current());
  }

  /** A field (any access, superclasses too) of o, or static when o is a Class. */
  public static Object get(Object o, String name) throws Exception
  {
    return field(o, name).get((o instanceof Class) ? null : o);
  }

  public static void set(Object o, String name, Object value) throws Exception
  {
    field(o, name).set((o instanceof Class) ? null : o, value);
  }

  private static Field field(Object o, String name) throws NoSuchFieldException
  {
    // Superclasses are searched too; the first declaration found, the subclass's, wins.
    for (Class c = (o instanceof Class) ? (Class)o : o.getClass(); c != null; c = c.getSuperclass())
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
      }
    throw new NoSuchFieldException(name);
  }

  /** Calls a method without arguments (any access) of o, or static when o is a Class. */
  public static Object call(Object o, String name) throws Exception
  {
    for (Class c = (o instanceof Class) ? (Class)o : o.getClass(); c != null; c = c.getSuperclass())
      try
      {
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        // Only methods without parameters are found.
        return m.invoke((o instanceof Class) ? null : o);
      }
      catch (NoSuchMethodException e)
      {
      }
    throw new NoSuchMethodException(name);
  }

  /** Paints the current screen as the device shows it; saves it as PNG when file is not null. */
  public static BufferedImage screenshot(String file) throws Exception
  {
    J2SEDeviceDisplay d = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
    BufferedImage img = new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = img.getGraphics();
    d.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
    g.dispose();
    if (file != null)
      javax.imageio.ImageIO.write(img, "png", new File(file));
    return img;
  }

  /**
   * Ends Party as the phone's manager would (destroyApp(true): the saver writes the settings)
   * and waits until MicroEmulator's launcher took its place.
   */
  public static void destroy() throws Exception
  {
    MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(party()));
    waitFor(5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Party));
  }

  /**
   * Starts Party again in the same JVM and emulator (destroy() first if it still runs). Record
   * stores are kept, and so are the classes' statics: to show a value comes back from a store,
   * end Party (destroy() or the game's own exit), overwrite the static, then restart().
   */
  public static Party restart() throws Exception
  {
    if (MIDletBridge.getCurrentMIDlet() instanceof Party)
      destroy();
    // Common's instance starts the MIDlet again in the running emulator, keeping its record
    // stores.
    Field f = org.microemu.app.Common.class.getDeclaredField("instance");
    f.setAccessible(true);
    Method m = org.microemu.app.Common.class.getDeclaredMethod("initMIDlet", boolean.class);
    m.invoke(f.get(null), Boolean.TRUE);
    waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() instanceof Party);
    return party();
  }
}
