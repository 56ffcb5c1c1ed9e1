import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuScreenTest
{
  @Test
  public void wrapsOnSpacesAndAtBackslashNPairs() throws Exception
  {
    TestMIDlet.start();
    Font font = Font.getDefaultFont();
    // "\\n" in the source is a backslash and n; two such pairs leave an empty line. Width 1000
    // keeps the rest on one line.
    assertArrayEquals(new String[] { "a b", "", "c" }, MenuScreen.wrapText("a b\\n\\nc", 1000, font));
    // The width fits exactly "aaa bbb", so "ccc" wraps.
    assertArrayEquals(new String[] { "aaa bbb", "ccc" }, MenuScreen.wrapText("aaa bbb ccc", font.stringWidth("aaa bbb"), font));
  }

  @Test
  public void pagesThroughAMessageToItsLastPage() throws Exception
  {
    TestMIDlet.start();
    // state 1 (once the tick under way ends): the MIDlet's own screen, so the game thread
    // leaves MenuScreen to this test
    RecordStorage.setState(1);
    Thread.sleep(200);
    int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    // a frame of three lines: seven lines make pages 1-3, 4-6 and 7
    MenuScreen.showScreen(null, null, 0, 0, 0, 160, 4 + 3 * lineHeight, null);
    MenuScreen.showMessage("1\\n2\\n3\\n4\\n5\\n6\\n7");
    // canAdvance stays false until the last page (7) shows.
    assertFalse(MenuScreen.canAdvance());
    MenuScreen.moveCursor(1);
    assertFalse(MenuScreen.canAdvance());
    MenuScreen.moveCursor(1);
    assertTrue(MenuScreen.canAdvance());
    MenuScreen.moveCursor(1);
    // Moving past the last page stays on it.
    assertTrue(MenuScreen.canAdvance());
    MenuScreen.moveCursor(-1);
    assertFalse(MenuScreen.canAdvance());
    // Renders on an image of the 176 x 208 screen size.
    MenuScreen.render(Image.createImage(176, 208).getGraphics());
  }
}
