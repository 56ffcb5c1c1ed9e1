/*
 * Stands in for DirectUtils of the Nokia UI API, a device API that no package registry serves:
 * a plain stand-in for running the game in MicroEmulator. Only the members the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
  private DirectUtils()
  {
  }

  /**
   * Returns a DirectGraphics that draws on g.
   */
  public static DirectGraphics getDirectGraphics(Graphics g)
  {
    return new Painter(g);
  }

  /**
   * Fills a polygon row by row (a pixel is inside when its centre is, even-odd rule) into an
   * ARGB image the size of the polygon's bounds within the clip, then draws that image on the
   * Graphics, so that the alpha blends with what is already there. (MicroEmulator's drawRGB
   * writes pixels without blending, so an image is used.)
   */
  private static final class Painter
    implements DirectGraphics
  {
    private final Graphics g;

    Painter(Graphics g)
    {
      this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor)
    {
      fillPolygon(new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3, argbColor);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
    {
      int left = g.getClipX();
      int top = g.getClipY();
      int right = left + g.getClipWidth();
      int bottom = top + g.getClipHeight();
      int minX = right;
      int minY = bottom;
      int maxX = left;
      int maxY = top;
      for (int i = 0; i < nPoints; i++)
      {
        minX = Math.min(minX, xPoints[xOffset + i]);
        maxX = Math.max(maxX, xPoints[xOffset + i]);
        minY = Math.min(minY, yPoints[yOffset + i]);
        maxY = Math.max(maxY, yPoints[yOffset + i]);
      }
      int x0 = Math.max(minX, left);
      int y0 = Math.max(minY, top);
      int w = Math.min(maxX, right) - x0;
      int h = Math.min(maxY, bottom) - y0;
      if (w <= 0 || h <= 0)
      {
        return;
      }
      int[] pixels = new int[w * h];
      double[] crossings = new double[nPoints];
      boolean filled = false;
      for (int row = 0; row < h; row++)
      {
        double y = y0 + row + 0.5;
        // where the row's centre line crosses the edges, sorted from left to right
        int count = 0;
        for (int i = 0; i < nPoints; i++)
        {
          int j = (i + 1) % nPoints;
          double ax = xPoints[xOffset + i];
          double ay = yPoints[yOffset + i];
          double bx = xPoints[xOffset + j];
          double by = yPoints[yOffset + j];
          if ((ay <= y) != (by <= y))
          {
            double x = ax + (bx - ax) * (y - ay) / (by - ay);
            int k = count++;
            for (; k > 0 && crossings[k - 1] > x; k--)
            {
              crossings[k] = crossings[k - 1];
            }
            crossings[k] = x;
          }
        }
        for (int k = 0; k + 1 < count; k += 2)
        {
          int from = Math.max((int)Math.ceil(crossings[k] - 0.5) - x0, 0);
          int to = Math.min((int)Math.ceil(crossings[k + 1] - 0.5) - x0, w);
          for (int col = from; col < to; col++)
          {
            pixels[row * w + col] = argbColor;
            filled = true;
          }
        }
      }
      if (filled)
      {
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
