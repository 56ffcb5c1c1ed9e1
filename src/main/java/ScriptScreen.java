/*
 * Runs a menu system whose screens are described by a packed byte script, read once from the
 * resource "m". The constructor parses a header (an offset table, nine ints and the letters for
 * each digit key) and then opens screen 4. loadScreen seeks to a screen's record and reads its
 * mode and two targets, leaving the stream open so that the next update can call buildScreen to
 * read the rest into itemRows, optionLabels and pairs. Key presses and commands only set pending
 * flags, which update acts on, and selections run bit-coded actions through runActions. Mode 3
 * screens collect text by multi-tap and save it to a string slot.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScreen implements GameScreen
{
  /**
   * Nine ints read from the script header after the offset table; getValues exposes them.
   */
  private static int[] values;
  /**
   * One row per shown item, indexed like RecordStorage.selectedIndex: column 0 is the slot holding
   * the item's value or chosen option, 1 the target screen, 2 the action bits for runActions, 3
   * the option count, 4 the first index in optionLabels, 5 the number of values in pairs, 6 the
   * first index in pairs, and 7 the lock state.
   */
  private static int[][] itemRows;
  private static String[] optionLabels;
  /**
   * A flat pool of slot/value pairs; an item's values start at its column 6, and action bit 5
   * consumes them two at a time.
   */
  private static int[] pairs;
  /**
   * The number of rows the cursor may move over on a list screen.
   */
  private static int itemCount;
  /**
   * -1 means no letter is being cycled, so the next digit key appends a new character.
   */
  private int lastDigit = -1;
  private static String[] digitLetters = new String[10];
  private int cycleIndex;
  private StringBuffer inputBuffer;
  /**
   * Counts down by update's elapsed value; while it is above zero, pressing the same digit again
   * changes the last letter instead of adding one.
   */
  private int timeout;
  /**
   * False while a letter is still open or the input display needs refreshing.
   */
  private boolean idle = true;
  private int inputSlot;
  /**
   * 1 makes digit keys enter the digits themselves; 0 also shows an underscore after the committed
   * text.
   */
  private int inputMode;
  private static byte[] scriptBytes;
  private static int primaryTarget;
  private static int secondaryTarget;
  /**
   * The current screen's mode: 0 list, 1 message, 2 boxed message, 3 text input; 4 to 6 only
   * choose a state, and 7 redirects.
   */
  private static int mode;
  private static DataInputStream reader;
  /**
   * Set by loadScreen when the screen needs buildScreen, which reads on from where loadScreen
   * stopped.
   */
  private static boolean pendingInit;
  /**
   * This and the next three fields are intents set by the key and command handlers and consumed in
   * update.
   */
  private static boolean selectPending;
  private static boolean backPending;
  private static int scrollDelta;
  private static int horizontalDelta;
  private static CommandRegistry host;
  private static Command[] commands;
  private Command eraseCommand;
  private static boolean refreshNeeded;
  /**
   * The RecordStorage state that applyPending sets after resetting MenuScreen.
   */
  private static int pendingState;
  /**
   * Sent as the clk parameter of the URL, and reset when moving from screen 4 to screen 6.
   */
  private int clickId;

  public ScriptScreen(CommandRegistry registry)
  {
    // Any parsing error is swallowed, so a bad or short script leaves the fields filled only as
    // far as reading got.
    try
    {
      host = registry;
      // The resource is read whole into a fixed 550-byte buffer, in as many reads as the stream
      // takes, and then parsed from memory, so a script longer than 550 bytes is cut off.
      reader = new DataInputStream(getClass().getResourceAsStream("m"));
      scriptBytes = new byte[550];
      int filled = 0;
      int got;
      while ((filled < scriptBytes.length) && ((got = reader.read(scriptBytes, filled, scriptBytes.length - filled)) > 0))
        filled += got;
      reader.close();
      reader = new DataInputStream(new ByteArrayInputStream(scriptBytes));
      values = new int[9];
      // The first byte counts the screens; two bytes per screen of offset table follow, which are
      // skipped here and read later by loadScreen.
      int totalSlots = readValue(2);
      readValue(-(2 * totalSlots));
      for (int i = 0; i < 9; i++)
        values[i] = readValue(4);
      // A short length and that many bytes are skipped before the digit letters.
      int skip = readValue(3);
      readValue(-skip);
      // letters cycled through by each digit key
      for (int digit = 0; digit < 10; digit++)
      {
        StringBuffer letters = new StringBuffer();
        int length = readValue(2);
        for (int n = 0; n < length; n++)
          letters.append((char)readValue(2));
        digitLetters[digit] = letters.toString();
      }
      reader.close();
      reader = null;
      // Holds one saved cursor per screen, indexed by screen number minus one.
      RecordStorage.screenCursors = new int[totalSlots];
      loadScreen(4);
    }
    catch (Exception ignored)
    {
    }
  }

  public final int[] getValues()
  {
    return values;
  }

  /**
   * Configures a screen driven from outside the script (SmsScreen uses mode 1) and binds the given
   * commands at once. In mode 3, count becomes the input mode and text is edited in string slot 0.
   */
  public final void setup(int newMode, int count, Command[] newCommands)
  {
    mode = newMode;
    itemCount = count;
    RecordStorage.selectedIndex = 0;
    if (mode == 3)
    {
      // an input that follows an input: the previous erase command must not stay bound
      host.removeCommand(eraseCommand);
      eraseCommand = new Command(ResourceLoader.getString(191), Command.CANCEL, 1);
      inputMode = count;
      inputSlot = 0;
      String stored = RecordStorage.getStringSlot(0);
      inputBuffer = new StringBuffer();
      if (stored != null)
        inputBuffer.append(stored);
      MenuScreen.showMessage(inputBuffer.toString() + "_");
    }
    commands = newCommands;
    if (newCommands != null)
      addCommands();
  }

  public final void loadScreen(int screen)
  {
    // Screen 5 has no script record: it runs the exit action, bit 1 of runActions.
    if (screen == 5)
    {
      runActions(2);
    }
    else
    {
      reader = new DataInputStream(new ByteArrayInputStream(scriptBytes));
      // The table entry for screen s sits at byte 2s-1, just after the screen-count byte. For
      // screen 4, seven bytes are skipped, the short at bytes 7 and 8 is read, and the record
      // starts that many bytes past byte 9.
      readValue(-(2 * screen - 1));
      readValue(-readValue(3));
      mode = readValue(2);
      // A redirect: the int in the named slot picks which following byte holds the next screen, so
      // a stored 2 skips two bytes and reads the third. The recursive call opens a fresh stream.
      if (mode == 7)
      {
        readValue(2);
        int slotId = readValue(2);
        readValue(-RecordStorage.getIntSlot(slotId));
        loadScreen(readValue(2));
      }
      else
      {
        primaryTarget = readValue(2);
        secondaryTarget = readValue(2);
        // Modes 4 to 6 only ask for a RecordStorage state; any other mode leaves the stream at the
        // screen's body for buildScreen.
        switch (mode)
        {
        case 4:
          pendingState = 1;
          break;
        case 5:
          pendingState = 2;
          break;
        case 6:
          pendingState = 3;
          break;
        default:
          pendingState = 0;
          pendingInit = true;
        }
        // The state change is not applied here: applyPending resets MenuScreen and sets the new
        // state later.
        if (RecordStorage.getState() != pendingState)
        {
          RecordStorage.enabled = false;
          refreshNeeded = true;
        }
        RecordStorage.setScreen(screen);
      }
      // The old screen's commands are unbound here; the new screen adds its own in buildScreen or
      // setup.
      if (commands != null)
        for (int j = 0; j < commands.length; j++)
          if (commands[j] != null)
            host.removeCommand(commands[j]);
      host.removeCommand(eraseCommand);
      commands = null;
      eraseCommand = null;
    }
  }

  /**
   * Reads the body of the record that loadScreen left the stream at, so it must run after
   * loadScreen with no other read in between. A one-row itemRows is made first so that non-list
   * screens have a row 0.
   */
  private void buildScreen()
  {
    int style = readValue(2);
    int titleId = readValue(3);
    itemRows = new int[1][8];
    if (mode == 2)
    {
      MenuScreen.drawBox(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, style, new int[] { -1, -1, -1 });
      MenuScreen.showMessage(ResourceLoader.getString(titleId));
    }
    else
    {
      Image image = ResourceLoader.getImage(readValue(4));
      String title = ResourceLoader.getString(titleId);
      // A non-zero signed byte hides the title.
      if (readValue(1) != 0)
        title = null;
      commands = new Command[readValue(2)];
      for (int i = 0; i < commands.length; i++)
        commands[i] = new Command(ResourceLoader.getString(readValue(3)), readValue(2), 1);
      int lockState = 0;
      String message = null;
      if (mode == 0)
      {
        itemCount = 0;
        // Screen 21 lists the locales from ResourceLoader instead of script items, and its cursor
        // starts at the locale index stored in slot 2.
        if (RecordStorage.getScreen() == 21)
        {
          String[] localeNames = ResourceLoader.getLocaleNames();
          MenuScreen.showList(localeNames.length, image, ResourceLoader.getString(titleId), style, 0, 0, -1, -1, null);
          for (int i = 0; i < localeNames.length; i++)
          {
            MenuScreen.setItem(i, null, localeNames[i], 0);
            itemCount += 1;
          }
          RecordStorage.screenCursors[RecordStorage.getScreen() - 1] = RecordStorage.getIntSlot(2);
          MenuScreen.moveCursor(0);
        }
        else
        {
          int count = readValue(2);
          MenuScreen.showList(count, image, title, style, 0, 0, -1, -1, null);
          // itemRows and the optionLabels and pairs pools are sized by counts stored in the script;
          // the script must keep these counts in agreement with the items.
          itemRows = new int[count][8];
          optionLabels = new String[readValue(2)];
          pairs = new int[readValue(2)];
          int labelIndex = 0;
          int pairIndex = 0;
          for (int n = 0; n < count; n++)
          {
            int slotId = readValue(2);
            lockState = readValue(2);
            // A non-zero lock byte means the real state comes from RecordStorage; state 1 hides
            // the item entirely.
            if (lockState != 0)
              lockState = RecordStorage.getLockState(slotId);
            // Rows are indexed by itemCount rather than n, so hidden items take no row and the
            // rows line up with the shown items. A hidden item's lock value written here is
            // overwritten by the next visible item.
            itemRows[itemCount][7] = lockState;
            if (lockState != 1)
            {
              itemRows[itemCount][0] = slotId;
              String label = ResourceLoader.getString(readValue(3));
              Image icon = ResourceLoader.getImage(readValue(4));
              itemRows[itemCount][1] = readValue(2);
              itemRows[itemCount][2] = readValue(2);
              itemRows[itemCount][3] = readValue(2);
              itemRows[itemCount][4] = labelIndex;
              // With options, column 0 is re-read as the slot storing the chosen option index, and
              // each option gets a label of the form "Label [Option]". The shown label is the
              // stored choice: labelIndex 3 with a stored 1 shows optionLabels[4].
              if (itemRows[itemCount][3] > 0)
              {
                itemRows[itemCount][0] = readValue(2);
                int chosen = labelIndex + RecordStorage.getIntSlot(itemRows[itemCount][0]);
                for (int k = 0; k < itemRows[itemCount][3]; k++)
                {
                  optionLabels[labelIndex] = (label + " [" + ResourceLoader.getString(readValue(3)) + "]");
                  labelIndex++;
                }
                label = optionLabels[chosen];
              }
              // Column 5 counts single values, so a count of 4 stores two slot/value pairs.
              itemRows[itemCount][5] = readValue(2);
              itemRows[itemCount][6] = pairIndex;
              if (itemRows[itemCount][5] > 0)
              {
                for (int k = 0; k < itemRows[itemCount][5]; k++)
                {
                  pairs[pairIndex] = readValue(2);
                  pairIndex++;
                }
              }
              MenuScreen.setItem(itemCount, icon, label, lockState);
              itemCount += 1;
            }
            else
            {
              // hidden entry: skip its remaining bytes
              readValue(-8);
              int optionCount = readValue(2);
              readValue(-(2 * optionCount + Math.min(1, optionCount)));
              readValue(-readValue(2));
            }
          }
        }
      }
      else
      {
        if (mode == 3)
        {
          eraseCommand = new Command(ResourceLoader.getString(191), Command.CANCEL, 1);
          inputSlot = readValue(2);
          inputMode = readValue(2);
          String stored = RecordStorage.getStringSlot(inputSlot);
          inputBuffer = new StringBuffer();
          if (stored != null)
            inputBuffer.append(stored);
          message = inputBuffer.toString();
          idle = false;
        }
        else if (mode == 1)
        {
          message = ResourceLoader.getString(readValue(3));
        }
        // Non-list screens use row 0, so selecting runs its action bits with primaryTarget as the
        // target screen.
        itemRows[0][7] = lockState;
        itemRows[0][1] = primaryTarget;
        itemRows[0][2] = readValue(2);
        itemRows[0][5] = readValue(2);
        // The array is sized for pairs but only the first itemRows[0][5] values are filled.
        pairs = new int[itemRows[0][5] * 2];
        for (int i = 0; i < itemRows[0][5]; i++)
          pairs[i] = readValue(2);
        MenuScreen.showScreen(image, title, style, 0, 0, -1, -1, null);
        MenuScreen.showMessage(message);
      }
      try
      {
        reader.close();
      }
      catch (Exception ignored)
      {
      }
      reader = null;
      // Restores the cursor this screen had when it was last left.
      RecordStorage.selectedIndex = RecordStorage.screenCursors[RecordStorage.getScreen() - 1];
      addCommands();
      MenuScreen.moveCursor(0);
    }
  }

  /**
   * Rebinds the screen's commands. In input mode with text present, the BACK command is left off
   * and the erase command is bound instead, so the soft key deletes characters until the text is
   * empty.
   */
  private void addCommands()
  {
    if (eraseCommand != null)
      host.removeCommand(eraseCommand);
    for (int i = 0; i < commands.length; i++)
    {
      host.removeCommand(commands[i]);
      if ((mode != 3) || (inputBuffer.length() == 0) || (commands[i].getCommandType() != Command.BACK))
        host.addCommand(commands[i], null);
    }
    if ((mode == 3) && (inputBuffer.length() != 0))
      host.addCommand(eraseCommand, null);
  }

  /**
   * Bits are tested from the highest down by comparing with the mask and then subtracting it,
   * which matches a bit test while flags is under 256. Flags 33 first applies the pairs (bit 5,
   * leaving 1) and then navigates (bit 0), so slot writes happen before the next screen loads. Set
   * bits without a case are just cleared.
   */
  private void runActions(int flags)
  {
    // each set bit, from the highest down, triggers one action
    for (int bit = 7; bit >= 0; bit--)
    {
      int mask = 1;
      for (int k = 0; k < bit; k++)
        mask <<= 1;
      if (flags >= mask)
      {
        // The row's target is read for every set bit, so itemRows must hold the selected row even
        // for actions that ignore the target.
        int target = itemRows[RecordStorage.selectedIndex][1];
        switch (bit)
        {
        case 0:
          if ((RecordStorage.getScreen() == 4) && (target == 6))
            clickId = 0;
          // Entering a screen through an item resets that screen's saved cursor to the top.
          RecordStorage.screenCursors[target - 1] = 0;
          loadScreen(target);
          break;
        case 5:
          int pairCount = itemRows[RecordStorage.selectedIndex][5];
          int pairStart = itemRows[RecordStorage.selectedIndex][6];
          for (int n = 0; n < pairCount;)
          {
            RecordStorage.setIntSlot(pairs[(pairStart + n)], pairs[(pairStart + n + 1)]);
            n += 2;
          }
          break;
        case 1:
          // Only on screen 6 does the exit action open a URL. Query parameters are appended to the
          // stored URL, and the menu is made not busy and saved data flushed before
          // platformRequest.
          if (RecordStorage.getScreen() == 6)
          {
            GameMIDlet midlet = GameMIDlet.getInstance();
            String url = RecordStorage.appUrl;
            if (url != null)
            {
              if (url.charAt(url.length() - 1) != '?')
                url += "&";
              url += "aid=73";
              url = url + "&clk=" + clickId;
              String carrier = RecordStorage.appVersion;
              if (carrier != null)
                url += "&car=" + carrier;
              String[] localeCodes = ResourceLoader.getLocaleCodes();
              url = url + "&lng=" + localeCodes[RecordStorage.getIntSlot(2)];
              midlet.menu.setBusy(false);
              midlet.saver.flush();
              try
              {
                midlet.platformRequest(url);
              }
              catch (Exception ignored)
              {
              }
            }
          }
          // Every exit action then queues state 4 for applyPending.
          pendingState = 4;
          refreshNeeded = true;
          break;
        case 2:
          // Cycles the stored option index by horizontalDelta. With 3 options, 2 + 1 gives 0, and
          // 0 - 1 gives -1 % 3 = -1, which becomes 2, so the choice wraps both ways.
          int choice = (RecordStorage.getIntSlot(itemRows[RecordStorage.selectedIndex][0]) + horizontalDelta) % itemRows[RecordStorage.selectedIndex][3];
          if (choice < 0)
            choice = itemRows[RecordStorage.selectedIndex][3] - 1;
          RecordStorage.setIntSlot(itemRows[RecordStorage.selectedIndex][0], choice);
          MenuScreen.setItem(RecordStorage.selectedIndex, null, optionLabels[(itemRows[RecordStorage.selectedIndex][4] + choice)], 0);
          MenuScreen.moveCursor(0);
        }
        flags -= mask;
      }
    }
  }

  /**
   * Clears the RecordStorage state, then loads the primary (1) or secondary (2) target; any other
   * value only clears the state.
   */
  public final void selectOption(int option)
  {
    RecordStorage.setState(0);
    switch (option)
    {
    case 1:
      loadScreen(primaryTarget);
      break;
    case 2:
      loadScreen(secondaryTarget);
    }
  }

  /**
   * Applies a state change queued by loadScreen or runActions, resetting MenuScreen first.
   */
  public final void applyPending()
  {
    if (refreshNeeded)
    {
      MenuScreen.reset();
      RecordStorage.setState(pendingState);
      refreshNeeded = false;
    }
  }

  public final void onEnter()
  {
  }

  /**
   * Does the work queued by the key and command handlers in a fixed order: the multi-tap
   * countdown, a pending screen build, then the scroll, horizontal, select and back intents.
   */
  public final void update(int elapsed, int time)
  {
    timeout -= elapsed;
    timeout = Math.max(0, timeout);
    // multi-tap timeout expired: commit the current letter
    if ((timeout == 0) && (!idle))
      if ((mode == 3) && (inputBuffer.length() < 20))
      {
        lastDigit = -1;
        if (inputMode == 0)
          MenuScreen.showMessage(inputBuffer.toString() + "_");
        else
          MenuScreen.showMessage(inputBuffer.toString());
        MenuScreen.moveCursor(0);
        idle = true;
      }
    if (pendingInit)
    {
      buildScreen();
      pendingInit = false;
      scrollDelta = 0;
      horizontalDelta = 0;
      selectPending = false;
    }
    if (scrollDelta != 0)
    {
      if (mode == 0)
      {
        // The cursor stays within the shown items, and its position is saved for this screen.
        if ((RecordStorage.selectedIndex + scrollDelta >= 0) && (RecordStorage.selectedIndex + scrollDelta < itemCount))
        {
          RecordStorage.selectedIndex += scrollDelta;
          MenuScreen.moveCursor(scrollDelta);
          RecordStorage.screenCursors[(RecordStorage.getScreen() - 1)] = RecordStorage.selectedIndex;
        }
      }
      else if ((mode == 2) && (scrollDelta == 1) && (MenuScreen.canAdvance()))
      {
        MenuScreen.reset();
        loadScreen(secondaryTarget);
      }
      else
      {
        MenuScreen.moveCursor(scrollDelta);
      }
      scrollDelta = 0;
    }
    if (horizontalDelta != 0)
    {
      // Left and right act only on an unlocked list row whose action bits are exactly 4, the
      // option-cycle action.
      if ((mode == 0) && (RecordStorage.selectedIndex < itemRows.length) && (itemRows[RecordStorage.selectedIndex][2] == 4) && (itemRows[RecordStorage.selectedIndex][7] == 0))
        runActions(4);
      horizontalDelta = 0;
    }
    if (selectPending)
    {
      selectPending = false;
      if (mode == 2)
      {
        MenuScreen.reset();
        loadScreen(secondaryTarget);
      }
      else if (RecordStorage.getScreen() == 21)
      {
        // On the locale screen, the selection is stored as the locale index in slot 2 before
        // moving on.
        RecordStorage.setIntSlot(2, RecordStorage.selectedIndex);
        MenuScreen.reset();
        loadScreen(primaryTarget);
      }
      else if (itemRows[RecordStorage.selectedIndex][7] == 0)
      {
        if (itemRows[RecordStorage.selectedIndex][2] == 4)
        {
          // Selecting an option row acts like pressing right, because case 2 of runActions reads
          // horizontalDelta.
          horizontalDelta = 1;
          runActions(itemRows[RecordStorage.selectedIndex][2]);
          horizontalDelta = 0;
        }
        else
        {
          runActions(itemRows[RecordStorage.selectedIndex][2]);
        }
      }
    }
    if (backPending)
    {
      loadScreen(secondaryTarget);
      backPending = false;
    }
  }

  public final void paint(Graphics graphics, boolean force)
  {
    MenuScreen.render(graphics);
  }

  public final void onKeyPressed(int keyCode, int gameAction)
  {
    // In input mode text is edited at once; otherwise keys only record intents for update.
    if (mode == 3)
    {
      if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
      {
        int digit = keyCode - Canvas.KEY_NUM0;
        if (inputMode == 1)
        {
          editInput((char)(digit + 48));
        }
        else if (digit == lastDigit)
        {
          cycleIndex = ((cycleIndex + 1) % digitLetters[digit].length());
          inputBuffer.setCharAt(inputBuffer.length() - 1, digitLetters[digit].charAt(cycleIndex));
          RecordStorage.setStringSlot(inputSlot, inputBuffer.toString());
        }
        else
        {
          cycleIndex = 0;
          editInput(digitLetters[digit].charAt(cycleIndex));
        }
        // The first character swaps the BACK command for the erase command.
        if (inputBuffer.length() == 1)
          addCommands();
        lastDigit = digit;
        // This restarts the countdown after which update commits the letter.
        timeout = 1200;
        MenuScreen.showMessage(inputBuffer.toString());
        MenuScreen.moveCursor(0);
      }
      else if ((keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_NUM8) || (gameAction == Canvas.DOWN))
      {
        timeout = 0;
        lastDigit = -1;
      }
      idle = false;
    }
    else
    {
      if (keyCode == Canvas.KEY_NUM2)
      {
        scrollDelta = -1;
        return;
      }
      if (keyCode == Canvas.KEY_NUM8)
      {
        scrollDelta = 1;
        return;
      }
      if (keyCode == Canvas.KEY_NUM5)
      {
        selectPending = true;
        return;
      }
      if (keyCode == Canvas.KEY_NUM4)
      {
        horizontalDelta = -1;
        return;
      }
      if (keyCode == Canvas.KEY_NUM6)
      {
        horizontalDelta = 1;
        return;
      }
      // Keypad keys with no meaning here return before the game-action checks, so a direction the
      // device assigns to them is not acted on.
      if (((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))
        return;
      if (gameAction == Canvas.UP)
      {
        scrollDelta = -1;
        return;
      }
      if (gameAction == Canvas.DOWN)
      {
        scrollDelta = 1;
        return;
      }
      if (gameAction == Canvas.FIRE)
      {
        selectPending = true;
        return;
      }
      if (gameAction == Canvas.LEFT)
      {
        horizontalDelta = -1;
        return;
      }
      if (gameAction == Canvas.RIGHT)
      {
        horizontalDelta = 1;
        return;
      }
    }
    if ((keyCode == -8) && (mode == 3) && (inputBuffer.length() != 0))
      editInput('\000');
  }

  public final void onKeyReleased(int keyCode, int gameAction)
  {
  }

  public final void onCommand(Command command)
  {
    switch (command.getCommandType())
    {
    case Command.BACK:
      // BACK leaves through the secondary target only in list, message and input modes; EXIT runs
      // the exit action directly.
      if ((mode == 0) || (mode == 1) || (mode == 3))
      {
        backPending = true;
        return;
      }
      break;
    case Command.OK:
      selectPending = true;
      return;
    case Command.CANCEL:
      if ((mode == 3) && (inputBuffer.length() != 0))
      {
        editInput('\000');
        return;
      }
      break;
    case Command.EXIT:
      runActions(2);
    }
  }

  // '\0' deletes the last character
  private void editInput(char c)
  {
    if (c == 0)
    {
      inputBuffer.deleteCharAt(inputBuffer.length() - 1);
      idle = false;
      lastDigit = -1;
      if (inputBuffer.length() == 0)
        addCommands();
    } else if (inputBuffer.length() < 20)
    {
      inputBuffer.append(c);
    }
    else
    {
      inputBuffer.setCharAt(inputBuffer.length() - 1, c);
    }
    // Every edit is saved at once to the input's string slot.
    RecordStorage.setStringSlot(inputSlot, inputBuffer.toString());
  }

  // kind 1 reads a signed byte, 2 an unsigned byte, 3 a short, 4 an int; a negative kind skips
  // that many bytes
  private static int readValue(int kind)
  {
    int value = 0;
    try
    {
      switch (kind)
      {
      case 1:
        value = reader.readByte();
        break;
      case 2:
        value = reader.readUnsignedByte();
        break;
      case 3:
        value = reader.readShort();
        break;
      case 4:
        value = reader.readInt();
        break;
      default:
        reader.skipBytes(-kind);
      }
    }
    catch (Exception ignored)
    {
    }
    // A failed read, for example past the end of the script, returns 0, so parsing carries on with
    // zeros.
    return value;
  }

  /**
   * which 1 sets the primary target and any other value sets the secondary one, which SmsScreen
   * uses as its return screen.
   */
  public final void setTarget(int which, int target)
  {
    switch (which)
    {
    case 1:
      primaryTarget = target;
      break;
    default:
      secondaryTarget = target;
    }
  }
}
