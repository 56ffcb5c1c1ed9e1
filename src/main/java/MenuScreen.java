import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists and message pages drawn into the game canvas. A frame is set up first (showScreen,
 * showList or drawBox), then filled (setItem, showMessage) and painted by render. The cursor row
 * of a list is RecordStorage.selectedIndex; a message is wrapped on spaces, with the two
 * characters \ and n as a line break, and pages through with moveCursor. The style arguments
 * are not used.
 */
public final class MenuScreen
{
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  // fill, border and text; -1 in a drawBox colour picks the default
  private static final int[] defaultColours = { 0x202048, 0xffffff, 0xffffff };

  private static boolean shown;
  // frame; a negative width means the whole screen, which is boxed like a drawBox frame
  private static int frameX, frameY, frameWidth, frameHeight;
  private static boolean boxed;
  private static int[] colours = defaultColours;
  private static Image icon;
  private static String title;
  private static String footer;
  // list
  private static Image[] itemIcons;
  private static String[] items;
  private static int[] locks;
  private static int topRow;
  // message
  private static String[] lines;
  private static int firstLine;

  private MenuScreen()
  {
  }

  public static void showScreen(Image image, String titleText, int style, int x, int y, int w, int h, String footerText)
  {
    reset();
    shown = true;
    frameX = x;
    frameY = y;
    frameWidth = w;
    frameHeight = h;
    // A negative width selects the default box around the whole screen.
    boxed = w < 0;
    icon = image;
    title = titleText;
    footer = footerText;
  }

  public static void showList(int count, Image image, String titleText, int style, int x, int y, int w, int h, String footerText)
  {
    showScreen(image, titleText, style, x, y, w, h, footerText);
    // The arrays are sized by count, so setItem indexes must lie in 0..count-1.
    itemIcons = new Image[count];
    items = new String[count];
    locks = new int[count];
  }

  /**
   * A lock state other than 0 greys the item out.
   */
  public static void setItem(int index, Image image, String label, int lock)
  {
    itemIcons[index] = image;
    items[index] = label;
    locks[index] = lock;
  }

  /**
   * Replaces the list or text of the current frame and shows the first page; null shows nothing.
   */
  public static void showMessage(String text)
  {
    items = null;
    // The width comes from the current frame, so the frame must be set up before showMessage is
    // called.
    lines = wrapText(text, area()[2], font);
    firstLine = 0;
  }

  /**
   * Turns delta pages of a message. A list's cursor is RecordStorage.selectedIndex, which the
   * caller moves itself, so for a list (and for 0) this only refreshes.
   */
  public static void moveCursor(int delta)
  {
    if ((items == null) && (lines != null))
    {
      int perPage = pageLines();
      // The first line is clamped between 0 and the start of the last page. For example, 23 lines
      // at 10 per page allow at most (22 / 10) * 10 = 20.
      firstLine = Math.max(0, Math.min(firstLine + delta * perPage, (lines.length - 1) / perPage * perPage));
    }
  }

  /**
   * True when the last page of the message is visible.
   */
  public static boolean canAdvance()
  {
    // With no message this is always true.
    return (lines == null) || (firstLine + pageLines() >= lines.length);
  }

  /**
   * Mode 0 is the only one the callers use: the frame as set up.
   */
  public static void setMode(int mode)
  {
  }

  /**
   * Clears everything; render draws nothing until the next frame is set up.
   */
  public static void reset()
  {
    shown = false;
    // A width of -1 makes frame() return the full-screen box.
    frameWidth = -1;
    boxed = false;
    colours = defaultColours;
    icon = null;
    title = null;
    footer = null;
    itemIcons = null;
    items = null;
    locks = null;
    topRow = 0;
    lines = null;
    firstLine = 0;
  }

  /**
   * Sets up a boxed page at x, y, w, h for the text that follows; colours are fill, border and
   * text, -1 for the default. Alpha and style are not used: the box is drawn opaque.
   */
  public static void drawBox(int x, int y, int w, int h, int alpha, int style, int[] boxColours)
  {
    showScreen(null, null, style, x, y, w, h, null);
    boxed = true;
    colours = new int[3];
    for (int i = 0; i < 3; i++)
      colours[i] = (boxColours[i] == -1) ? defaultColours[i] : boxColours[i];
  }

  /**
   * Splits text into lines no wider than width, on spaces and at each \ n pair; a word wider
   * than width gets a line of its own.
   */
  public static String[] wrapText(String text, int width, Font f)
  {
    Vector out = new Vector();
    int start = 0;
    while (text != null)
    {
      // This searches for the two characters \ and n, not a newline character.
      int end = text.indexOf("\\n", start);
      String paragraph = text.substring(start, (end < 0) ? text.length() : end);
      StringBuffer line = new StringBuffer();
      int pos = 0;
      // The <= makes the text after the last space count as a word, so an empty paragraph still
      // gives one empty line.
      while (pos <= paragraph.length())
      {
        int space = paragraph.indexOf(' ', pos);
        if (space < 0)
          space = paragraph.length();
        String word = paragraph.substring(pos, space);
        // A word is never split. The first word of a line is added even when it alone is wider
        // than width.
        if ((line.length() > 0) && (f.stringWidth(line.toString() + " " + word) > width))
        {
          out.addElement(line.toString());
          line.setLength(0);
        }
        else if (line.length() > 0)
        {
          line.append(' ');
        }
        line.append(word);
        pos = space + 1;
      }
      out.addElement(line.toString());
      if (end < 0)
        break;
      // This steps past the two-character break.
      start = end + 2;
    }
    String[] result = new String[out.size()];
    out.copyInto(result);
    return result;
  }

  public static void render(Graphics g)
  {
    int width = GameMIDlet.screenWidth;
    int height = GameMIDlet.screenHeight;
    // The clip is widened to the whole screen so a clip left by an earlier screen cannot cut the
    // frame.
    g.setClip(0, 0, width, height);
    if (shown)
    {
      int[] frame = frame();
      int[] area = area();
      if (boxed)
      {
        g.setColor(colours[0]);
        g.fillRect(frame[0], frame[1], frame[2], frame[3]);
        g.setColor(colours[1]);
        // The -1 is needed because drawRect covers w + 1 by h + 1 pixels.
        g.drawRect(frame[0], frame[1], frame[2] - 1, frame[3] - 1);
      }
      g.setColor(colours[2]);
      int y = frame[1] + 2;
      if (icon != null)
      {
        g.drawImage(icon, area[0], y, Graphics.TOP | Graphics.LEFT);
      }
      if ((title != null) && (title.length() > 0))
      {
        g.setFont(titleFont);
        g.drawString(title, frame[0] + frame[2] / 2, y, Graphics.TOP | Graphics.HCENTER);
      }
      if ((footer != null) && (footer.length() > 0))
      {
        g.setFont(font);
        g.drawString(footer, frame[0] + frame[2] / 2, area[1] + area[3] + 2, Graphics.TOP | Graphics.HCENTER);
      }
      g.setFont(font);
      if (items != null)
        renderList(g, area);
      else if (lines != null)
        for (int i = firstLine; (i < lines.length) && (i < firstLine + pageLines()); i++)
          g.drawString(lines[i], area[0], area[1] + (i - firstLine) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    renderSoftKeys(g, width, height);
  }

  private static void renderList(Graphics g, int[] area)
  {
    int rowHeight = font.getHeight();
    for (int i = 0; i < itemIcons.length; i++)
      if (itemIcons[i] != null)
        rowHeight = Math.max(rowHeight, itemIcons[i].getHeight());
    rowHeight += 2;
    // At least one row is shown, even when the area is shorter than a row.
    int rows = Math.max(1, area[3] / rowHeight);
    int selected = RecordStorage.selectedIndex;
    // the visible rows follow the cursor
    if (selected < topRow)
      topRow = Math.max(0, selected);
    // After these checks the cursor row is always visible. A negative cursor shows the list from
    // row 0.
    if (selected >= topRow + rows)
      topRow = selected - rows + 1;
    for (int i = topRow; (i < items.length) && (i < topRow + rows); i++)
    {
      int y = area[1] + (i - topRow) * rowHeight;
      if (i == selected)
      {
        g.setColor(0x4060c0);
        g.fillRect(area[0] - 2, y, area[2] + 4, rowHeight);
      }
      int x = area[0];
      if (itemIcons[i] != null)
      {
        g.drawImage(itemIcons[i], x, y + 1, Graphics.TOP | Graphics.LEFT);
        x += itemIcons[i].getWidth() + 2;
      }
      g.setColor((locks[i] != 0) ? 0x808080 : colours[2]);
      if (items[i] != null)
        g.drawString(items[i], x, y + 1, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Labels of the bound commands, as the device's soft keys take them: back, cancel, exit and
   * stop on the left, the others on the right.
   */
  private static void renderSoftKeys(Graphics g, int width, int height)
  {
    Vector commands = GameMIDlet.getInstance().menu.commands;
    String left = null;
    String right = null;
    for (int i = 0; i < commands.size(); i++)
    {
      Command c = (Command)commands.elementAt(i);
      if (CommandRegistry.isLeft(c))
      {
        // The first left command and the first right command win, the same ones softCommand picks
        // for -6 and -7.
        if (left == null)
          left = c.getLabel();
      }
      else if (right == null)
      {
        right = c.getLabel();
      }
    }
    if ((left == null) && (right == null))
      return;
    // The bar is drawn only when a command is bound. The full-screen frame always leaves room for
    // it.
    int barTop = height - softKeyHeight();
    g.setColor(0);
    g.fillRect(0, barTop, width, height - barTop);
    g.setColor(0xffffff);
    g.setFont(font);
    if (left != null)
      g.drawString(left, 2, barTop + 1, Graphics.TOP | Graphics.LEFT);
    if (right != null)
      g.drawString(right, width - 2, barTop + 1, Graphics.TOP | Graphics.RIGHT);
  }

  private static int softKeyHeight()
  {
    return font.getHeight() + 2;
  }

  // x, y, w, h of the frame
  private static int[] frame()
  {
    if (frameWidth < 0)
      return new int[] { 4, 4, GameMIDlet.screenWidth - 8, GameMIDlet.screenHeight - 8 - softKeyHeight() };
    return new int[] { frameX, frameY, frameWidth, frameHeight };
  }

  // x, y, w, h of the list or text inside the frame, below the title and above the footer
  private static int[] area()
  {
    int[] frame = frame();
    int head = 0;
    if ((title != null) && (title.length() > 0))
      head = titleFont.getHeight();
    if (icon != null)
      head = Math.max(head, icon.getHeight());
    if (head > 0)
      head += 4;
    int foot = ((footer != null) && (footer.length() > 0)) ? font.getHeight() + 2 : 0;
    // The area has 4 pixels at each side and 2 at the top. A nonempty head adds 4 more below the
    // title or icon.
    return new int[] { frame[0] + 4, frame[1] + 2 + head, frame[2] - 8, frame[3] - 4 - head - foot };
  }

  private static int pageLines()
  {
    // A page always holds at least one line, even in a very short area.
    return Math.max(1, area()[3] / font.getHeight());
  }
}
