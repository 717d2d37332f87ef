package unnamed;

import javax.microedition.lcdui.Graphics;

/** A car drawn with its image; frames 0-3 drive left and 4-7 drive right. */
final class VehicleActor extends Actor {
  void setFrame(int frame) {
    // Frames under 4, negatives included, drive left 2 pixels per update; all others drive right.
    stepX = frame < 4 ? -2 : 2;
    stepY = 0;
  }

  void paint(Graphics g, int x, int y) {
    // The bottom centre is the reference point, so y is the base that Actor.draw tests against the
    // row.
    g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  }
}
