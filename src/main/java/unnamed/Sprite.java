package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation cut from one strip image. The data file is plain text: integers separated by
 * white space, '#' starting a comment to the end of the line. The first integer is the frame
 * count, then six per frame: sx sy w h dx dy, the frame's source rectangle in the strip and the
 * offset of its top-left corner from the sprite's reference point.
 */
public final class Sprite {
  private Image image;
  /** frames[i] = {sx, sy, w, h, dx, dy}. */
  private int[][] frames;
  private int x;
  private int y;
  private int frame;
  private int speed = 1;
  private int ticks;

  Sprite(String dataPath, String imagePath) throws IOException {
    // A null stream means the resource is missing; the path is given in the exception.
    InputStream in = getClass().getResourceAsStream(dataPath);
    if (in == null) {
      throw new IOException(dataPath);
    }
    try {
      int count = readInt(in);
      frames = new int[count][6];
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < 6; j++) {
          frames[i][j] = readInt(in);
        }
      }
    } finally {
      // The stream is closed even when the data is malformed.
      in.close();
    }
    image = Image.createImage(imagePath);
  }

  /** Shares other's image and frames, with its own position, frame and speed. */
  Sprite(Sprite other) {
    // The image and frame arrays are shared, not copied. The new sprite starts at frame 0 with
    // speed 1, and release on either sprite clears only its own fields.
    image = other.image;
    frames = other.frames;
  }

  /** Reads the next integer, skipping white space and '#' comments. */
  private static int readInt(InputStream in) throws IOException {
    int c = in.read();
    // Only space, tab, CR and LF count as white space; any other character ends the skipping.
    while (c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
      if (c == '#') {
        // A comment runs to the end of the line or of the stream. Its '\n' is then skipped by the
        // outer loop.
        while (c != '\n' && c != -1) {
          c = in.read();
        }
      } else {
        c = in.read();
      }
    }
    // One leading minus is allowed; a minus followed by a non-digit throws.
    boolean negative = c == '-';
    if (negative) {
      c = in.read();
    }
    // End of stream (-1) also lands here, so a file with too few numbers fails to load.
    if (c < '0' || c > '9') {
      throw new IOException("bad sprite data");
    }
    int value = 0;
    // The character after the digits is read and dropped. A '#' written right after a number is
    // therefore lost and its comment read as data, so keep white space between them.
    while (c >= '0' && c <= '9') {
      value = value * 10 + (c - '0');
      c = in.read();
    }
    return negative ? -value : value;
  }

  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  void paint(Graphics g) {
    paint(g, x, y);
  }

  /** Draws the current frame with its reference point at (x, y); the position is unchanged. */
  void paint(Graphics g, int x, int y) {
    // frame must be in 0..getFrameCount() - 1; setFrame does not check it.
    int[] f = frames[frame];
    // 0 is TRANS_NONE (no rotation or mirroring).
    g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5],
        Graphics.TOP | Graphics.LEFT);
  }

  /** Advances one frame every speed calls, wrapping to 0 after the last. */
  void update() {
    ticks++;
    // With speed 3 the frame advances on every third call; a speed of 0 or less advances it on
    // every call.
    if (ticks >= speed) {
      ticks = 0;
      frame = frame < frames.length - 1 ? frame + 1 : 0;
    }
  }

  void setSpeed(int speed) {
    this.speed = speed;
  }

  int getFrame() {
    return frame;
  }

  int getFrameCount() {
    return frames.length;
  }

  void setFrame(int frame) {
    this.frame = frame;
  }

  /** Drops this sprite's image and frames; the sprite must not be used afterwards. */
  void release() {
    image = null;
    frames = null;
  }
}
