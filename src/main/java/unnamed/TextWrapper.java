package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Splits text into lines that fit a pixel width; the text may break between any two characters. */
public final class TextWrapper {
  private TextWrapper() {
  }

  /**
   * Returns a Vector of String lines, each at most width pixels wide in font (a single character
   * wider than width gets a line of its own). Each occurrence of breakMark ends a line and is not
   * shown, so two marks in a row give an empty line; an empty breakMark breaks only by width.
   */
  static Vector wrap(String text, Font font, int width, String breakMark) {
    Vector lines = new Vector();
    // A null mark is treated like an empty one.
    int markLength = breakMark == null ? 0 : breakMark.length();
    int start = 0;
    int lineWidth = 0;
    int i = 0;
    while (i < text.length()) {
      // The mark is checked before any width, so a mark at the start of a line gives an empty
      // line.
      if (markLength > 0 && text.startsWith(breakMark, i)) {
        lines.addElement(text.substring(start, i));
        i += markLength;
        start = i;
        lineWidth = 0;
        continue;
      }
      int charWidth = font.charWidth(text.charAt(i));
      // i > start keeps at least one character on each line, so a character wider than width
      // cannot stall the loop.
      if (lineWidth + charWidth > width && i > start) {
        lines.addElement(text.substring(start, i));
        start = i;
        lineWidth = 0;
      }
      lineWidth += charWidth;
      i++;
    }
    // Text ending in a mark adds no empty last line; empty text gives an empty Vector.
    if (start < text.length()) {
      lines.addElement(text.substring(start));
    }
    return lines;
  }
}
