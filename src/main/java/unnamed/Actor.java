package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Something that moves across the 400x400 map in a straight line from a start point, and starts
 * again from there once it leaves the map. setFrame picks the direction.
 */
abstract class Actor {
  Sprite sprite;
  Image image;
  boolean visible;
  int x;
  int y;
  private int startX;
  private int startY;
  /** Movement per update, set by setFrame. */
  int stepX;
  int stepY;
  private int delay;

  void setX(int x) {
    this.x = x;
    // Also records the restart point. Assigning x directly would move the actor without changing
    // where it returns to after leaving the map.
    startX = x;
  }

  void setY(int y) {
    this.y = y;
    startY = y;
  }

  /** Chooses the route by setting stepX and stepY. */
  abstract void setFrame(int frame);

  /** Draws the actor with its reference point at screen position (x, y). */
  abstract void paint(Graphics g, int x, int y);

  /** Number of updates before the actor starts moving and is drawn. */
  void setDelay(int delay) {
    this.delay = delay;
  }

  /**
   * Draws the actor if it is visible, its delay is over and its base y falls in the 24-pixel
   * screen band row, the same band rule as the buildings.
   */
  void draw(Graphics g, int camX, int camY, int row) {
    // Integer division truncates toward zero. A base y 30 below camY is in row 1 (30 / 24 = 1),
    // but anything from 23 above to 23 below camY counts as row 0.
    if (!visible || delay > 0 || (y - camY) / 24 != row) {
      return;
    }
    paint(g, x - camX, y - camY);
  }

  /** One step; while the delay lasts it only counts down. */
  void update() {
    if (delay > 0) {
      delay--;
      return;
    }
    x += stepX;
    y += stepY;
    // The bounds are inclusive: 0 and 400 stay on the map. The step that passes them sends the
    // actor back to its start in the same update.
    if (x < 0 || x > 400 || y < 0 || y > 400) {
      x = startX;
      y = startY;
    }
  }
}
