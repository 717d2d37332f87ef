package unnamed;

import javax.microedition.lcdui.Graphics;

/** A walker drawn with its sprite; the frame is its walking direction. */
final class WorkerActor extends Actor {
  /**
   * Directions by frame, into the map from the start points CityGame uses: 0 from the top-left
   * corner down-right, 1 from the left edge right, 2 from the top-right corner down-left, 3 from
   * the bottom edge up, 4 from the right edge left.
   */
  private static final int[][] STEPS = {{1, 1}, {1, 0}, {-1, 1}, {0, -1}, {-1, 0}};

  void setFrame(int frame) {
    // frame must be 0..4; any other value throws ArrayIndexOutOfBoundsException.
    stepX = STEPS[frame][0];
    stepY = STEPS[frame][1];
  }

  void paint(Graphics g, int x, int y) {
    // sprite must be set before drawing; the sprite's own stored position is not used.
    sprite.paint(g, x, y);
  }
}
