package unnamed;

/**
 * View origin on the 400x400 map and the management pointer. The view is 240x320, so x stays in
 * 0..160 and y in 0..80.
 */
public final class Camera {
  private static final int STEP = 4;
  /** Distance kept between the pointer and the screen edges when the view can still scroll. */
  private static final int MARGIN_X = 24;
  private static final int MARGIN_Y = 32;

  int x;
  int y;
  int cursorX;
  int cursorY;

  /**
   * Moves the pointer one step (dir 0 up, 1 down, 2 left, 3 right), keeps it on the map and
   * scrolls the view to keep it visible. Any other dir, such as -1, changes nothing.
   */
  void update(int dir) {
    switch (dir) {
      case 0:
        cursorY -= STEP;
        break;
      case 1:
        cursorY += STEP;
        break;
      case 2:
        cursorX -= STEP;
        break;
      case 3:
        cursorX += STEP;
        break;
      default:
        return;
    }
    cursorX = clamp(cursorX, 0, 399);
    cursorY = clamp(cursorY, 0, 399);
    // The view scrolls only when the pointer comes within the margin of an edge. For example,
    // cursorX 30 with x 20 moves x to 6.
    if (cursorX < x + MARGIN_X) {
      x = cursorX - MARGIN_X;
    } else if (cursorX > x + 240 - MARGIN_X) {
      x = cursorX - 240 + MARGIN_X;
    }
    if (cursorY < y + MARGIN_Y) {
      y = cursorY - MARGIN_Y;
    } else if (cursorY > y + 320 - MARGIN_Y) {
      y = cursorY - 320 + MARGIN_Y;
    }
    // Clamping after the scroll stops the view at the map edges while the pointer can still reach
    // 0 or 399: 160 = 400 - 240 and 80 = 400 - 320.
    x = clamp(x, 0, 160);
    y = clamp(y, 0, 80);
  }

  private static int clamp(int value, int min, int max) {
    return value < min ? min : (value > max ? max : value);
  }
}
