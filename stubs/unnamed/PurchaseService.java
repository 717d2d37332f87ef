package unnamed;

import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone platform's purchase service, which cannot be had here; Main extends it.
 * It always answers unpaid: isReady() is false and nothing unlocks. Its screen (the game's state
 * 13) says plainly that purchases are not available; up and down move its cursor and select is
 * refused.
 */
abstract class PurchaseService extends MIDlet {
  /** The panel the game asks for. */
  int panelMode;
  /** What has been bought; above 2 is unlocked. Nothing is, here. */
  int[] unlocks = new int[4];
  /** Events the game hands the service. */
  Stack eventQueue = new Stack();
  /** Unpaid; only a test's own call may set it. */
  boolean paid;
  private int cursor;
  private boolean refused;

  boolean isReady() {
    return paid;
  }

  void select() {
    refused = true;
  }

  void moveUp() {
    cursor = cursor > 0 ? cursor - 1 : unlocks.length - 1;
    refused = false;
  }

  void moveDown() {
    cursor = cursor < unlocks.length - 1 ? cursor + 1 : 0;
    refused = false;
  }

  void drawScreen(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0x202020);
    g.fillRect(20, 60, 200, 200);
    g.setColor(0xffffff);
    g.drawString("购买服务不可用", 120, 70, Graphics.TOP | Graphics.HCENTER);
    for (int i = 0; i < unlocks.length; i++) {
      g.setColor(i == cursor ? 0xffc516 : 0xa0a0a0);
      g.drawString("项目" + (i + 1) + "：未购买", 120, 110 + i * 24, Graphics.TOP | Graphics.HCENTER);
    }
    if (refused) {
      g.setColor(0xff5050);
      g.drawString("无法购买！", 120, 215, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
