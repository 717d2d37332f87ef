package J2ME;

/**
 * How the canvas hands the game screen its key presses and its ticks.
 */
public interface KeyListener {
  /** One key code; 1000 releases a held direction. */
  void handleKey(int keyCode);

  /** One simulation tick, called once a frame before the screen is painted. */
  void handleKeyUpdate();
}
