import javax.microedition.lcdui.Font;

/**
 * Splits a text into pages of wrapped lines.
 */
public final class TextWrapper
{
  private TextWrapper()
  {
  }

  /**
   * Wraps text as MenuScreen.wrapText does and cuts the lines into pages of at most
   * pageHeight / font height lines (at least one).
   */
  public static String[][] paginate(String text, int pageHeight, int width, Font font)
  {
    String[] lines = MenuScreen.wrapText(text, width, font);
    int perPage = Math.max(1, pageHeight / font.getHeight());
    // This is ceiling division. For example, 23 lines at 10 per page make 3 pages, the last
    // holding 3 lines. Null or empty-result text gives no pages.
    String[][] pages = new String[(lines.length + perPage - 1) / perPage][];
    for (int page = 0; page < pages.length; page++)
    {
      pages[page] = new String[Math.min(perPage, lines.length - page * perPage)];
      System.arraycopy(lines, page * perPage, pages[page], 0, pages[page].length);
    }
    return pages;
  }
}
