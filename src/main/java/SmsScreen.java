/*
 * Walks the player through sending a text message: a prompt, a phone-number form, a success or
 * failure notice, and finally back to a script screen. state holds the step to show next; update
 * hands it to showState, which draws it through ScriptScreen and MenuScreen (or opens the form)
 * and records it in shownState. Confirm keys and the OK command set confirmRequested, which update
 * turns into the next step based on shownState, while form commands arrive in commandAction and
 * set state directly. Leaving goes through pendingAction, which applyPending turns into a
 * ScriptScreen.selectOption call toward returnMode.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsScreen
  implements GameScreen, CommandListener
{
  private GameMIDlet midlet;
  private ScriptScreen scriptScreen;
  /**
   * The screen loaded on leaving; it goes back to 4 after each use.
   */
  public int returnMode = 4;
  private CommandRegistry commandRegistry;
  /**
   * Non-zero when leaving is queued; the value 2 also stops paint from drawing.
   */
  private int pendingAction = 0;
  private boolean confirmRequested;
  private int state;
  private int shownState;
  /**
   * The step a BACK command leads to from the step shown.
   */
  private int backState;
  private Command[] menuCommands;
  private Form form;
  private TextField phoneField;
  public String messageBody;
  private Command cancelCommand;
  private Command sendCommand;
  private boolean sent;
  private String displayText = "";

  public final void bind(GameMIDlet gameMidlet, ScriptScreen script, CommandRegistry registry)
  {
    midlet = gameMidlet;
    scriptScreen = script;
    commandRegistry = registry;
  }

  /**
   * Returns true once per successful send and clears the flag.
   */
  public final boolean consumeSent()
  {
    if (sent)
    {
      sent = false;
      return true;
    }
    return false;
  }

  /**
   * Removes the previous step's commands, then builds the step in state. State 4 swaps the display
   * to the form and returns early, so shownState keeps the step shown before it.
   */
  private void showState()
  {
    if (menuCommands != null)
      for (int i = 0; i < menuCommands.length; i++)
        commandRegistry.removeCommand(menuCommands[i]);
    menuCommands = null;
    backState = 2;
    int titleId = 0;
    switch (state)
    {
    case 2:
      // Step 2 queues leaving through option 2 and shows a bare screen until applyPending acts.
      pendingAction = 2;
      break;
    case 3:
      titleId = 147;
      displayText = ResourceLoader.getString(148);
      menuCommands = new Command[] { new Command(ResourceLoader.getString(5), Command.OK, 1), new Command(ResourceLoader.getString(7), Command.BACK, 1) };
      break;
    case 4:
      commandRegistry.setBusy(false);
      // A phone-number field holding up to 15 characters; the form replaces the
      // game canvas until a command is chosen.
      phoneField = new TextField(ResourceLoader.getString(154), "", 15, TextField.PHONENUMBER);
      form = new Form(ResourceLoader.getString(155));
      form.append(phoneField);
      form.append(messageBody);
      sendCommand = new Command(ResourceLoader.getString(156), Command.SCREEN, 1);
      form.addCommand(sendCommand);
      cancelCommand = new Command(ResourceLoader.getString(8), Command.BACK, 1);
      form.addCommand(cancelCommand);
      form.setCommandListener(this);
      Display.getDisplay(midlet).setCurrent(form);
      return;
    case 5:
      titleId = 149;
      displayText = ResourceLoader.getString(150);
      menuCommands = new Command[] { new Command(ResourceLoader.getString(5), Command.OK, 1) };
      break;
    case 6:
      titleId = 151;
      // The failure step puts its own text before any text left by commandAction, and BACK returns
      // to the form.
      displayText = (ResourceLoader.getString(152) + "\\n\\n" + displayText);
      backState = 4;
      menuCommands = new Command[] { new Command(ResourceLoader.getString(7), Command.BACK, 1) };
    }
    // setup in mode 1 binds this step's commands through ScriptScreen's host.
    scriptScreen.setup(1, 1, menuCommands);
    MenuScreen.showScreen(null, ResourceLoader.getString(titleId), 0, 0, 0, -1, -1, null);
    MenuScreen.showMessage(displayText);
    displayText = "";
    shownState = state;
  }

  public final void applyPending()
  {
    if (pendingAction != 0)
    {
      if (menuCommands != null)
        for (int i = 0; i < menuCommands.length; i++)
          commandRegistry.removeCommand(menuCommands[i]);
      // The secondary target is set to returnMode and selectOption(2) loads it, then the queued
      // screen state is applied.
      scriptScreen.setTarget(2, returnMode);
      scriptScreen.selectOption(pendingAction);
      scriptScreen.applyPending();
      returnMode = 4;
      pendingAction = 0;
    }
  }

  public final void onEnter()
  {
    state = 3;
  }

  public final void update(int elapsed, int time)
  {
    // Steps set by the key or command handlers are shown on the next update; while a confirm is
    // handled, ScriptScreen gets no update that round.
    if (state != 0)
    {
      showState();
      state = 0;
    }
    if (confirmRequested)
    {
      // Confirm moves from the prompt to the form, and from the success notice to leaving.
      if (shownState == 3)
        state = 4;
      else if (shownState == 5)
        state = 2;
      confirmRequested = false;
      return;
    }
    scriptScreen.update(elapsed, time);
  }

  public final void paint(Graphics graphics, boolean force)
  {
    if (pendingAction != 2)
      MenuScreen.render(graphics);
  }

  public final void onKeyPressed(int keyCode, int gameAction)
  {
    if ((keyCode == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE))
      confirmRequested = true;
    else
      scriptScreen.onKeyPressed(keyCode, gameAction);
  }

  public final void onKeyReleased(int keyCode, int gameAction)
  {
  }

  public final void onCommand(Command command)
  {
    switch (command.getCommandType())
    {
    case Command.OK:
      confirmRequested = true;
      break;
    case Command.BACK:
      state = backState;
    }
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // The address is built before the cancel check; with an empty field it is just the scheme,
    // which the send branch treats as no number.
    String address = "sms://" + phoneField.getString();
    if (command == cancelCommand)
    {
      // When any of these conditions holds, the form is dropped and the flow ends through step 2;
      // otherwise step 4 rebuilds the form.
      if ((phoneField == null) || (!phoneField.getString().equals("")) || (cancelCommand.getLabel() != ResourceLoader.getString(7)))
      {
        form = null;
        phoneField = null;
        state = 2;
        commandRegistry.setBusy(true);
        return;
      }
      state = 4;
    }
    else if (command == sendCommand)
    {
      // The form is emptied before sending, and a progress text is then shown in it.
      try
      {
        form.removeCommand(sendCommand);
        form.removeCommand(cancelCommand);
        form.deleteAll();
      }
      catch (Exception ignored)
      {
      }
      if (address.equals("sms://"))
      {
        displayText = ResourceLoader.getString(157);
        state = 6;
        commandRegistry.setBusy(true);
      }
      else
      {
        MessageConnection connection = null;
        try
        {
          form.append(ResourceLoader.getString(158));
          // Any error while opening or sending leads to state 6, and an opened connection is
          // closed either way.
          connection = (MessageConnection)Connector.open(address);
          TextMessage message = (TextMessage)connection.newMessage("text");
          message.setAddress(address);
          message.setPayloadText(messageBody);
          connection.send(message);
          connection.close();
          // A success sets sent, moves to the success notice and makes the menu busy again, as
          // every path that leaves the form does.
          sent = true;
          state = 5;
          commandRegistry.setBusy(true);
        }
        catch (Exception e)
        {
          try
          {
            if (connection != null)
              connection.close();
          }
          catch (Exception ignored)
          {
          }
          state = 6;
          commandRegistry.setBusy(true);
        }
      }
      form = null;
      phoneField = null;
    }
  }
}
