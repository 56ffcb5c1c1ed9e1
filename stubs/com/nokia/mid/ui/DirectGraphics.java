/*
 * Stands in for DirectGraphics of the Nokia UI API, a device API that no package registry serves:
 * a plain stand-in for running the game in MicroEmulator. Only the members the game calls.
 */
package com.nokia.mid.ui;

/**
 * Filled shapes in an ARGB colour (alpha in the top byte) on a MIDP Graphics; the Graphics' own
 * colour is left as it was.
 */
public interface DirectGraphics
{
  /**
   * Fills the polygon of nPoints corners xPoints[xOffset + i], yPoints[yOffset + i].
   */
  void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

  void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
