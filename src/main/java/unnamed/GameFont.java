package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The one font the game's text is wrapped and drawn with, and the height of one of its lines.
 */
final class GameFont {
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Read once when the class loads; every wrap and page size uses this height.
   */
  static int lineHeight = font.getHeight();
}
