package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The MIDlet. It opens a full-screen canvas and runs the game loop at about 15 frames a second:
 * each frame one tick of the game, then one paint, then a flush. Screen 3 is the main menu; the
 * game itself is a CityGame, which gets every key press (and 1000 when a key is released).
 */
public class Main extends PurchaseService {
  static Main game;
  private static final String[] MENU = {"开始游戏", "继续游戏", "退出游戏"};

  /** Set by the menu's continue so that the new CityGame loads the save. */
  boolean hasSave;
  boolean soundOn;
  /** 1 shows the building info panel on the map. */
  int viewMode = 1;
  SaveStore saveStore = new SaveStore("citygame");
  MusicPlayer sound = new MusicPlayer();
  private Screen canvas;
  private boolean running;
  private CityGame city;
  private int menuIndex;
  private String notice;

  protected void startApp() {
    // startApp runs again after a pause. Only the first call builds the canvas and starts the loop
    // thread; later calls only show the canvas again.
    if (game == null) {
      game = this;
      canvas = new Screen();
      // soundOn is false only when no player could be made; a volume of 0 still counts as on.
      soundOn = sound.play(1);
      openScreen(3);
      running = true;
      new Thread(canvas).start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    running = false;
    sound.reset();
  }

  /** One frame: the game's tick then its paint, or the main menu. */
  synchronized void frame(Graphics g) {
    // The local keeps this frame's paint on the same game even if its tick clears city.
    CityGame current = city;
    if (current != null) {
      current.handleKeyUpdate();
      current.paintScene(g);
    } else {
      drawMenu(g);
    }
  }

  /**
   * Synchronized with frame, so a key never lands in the middle of a tick or a paint.
   */
  synchronized void key(int keyCode) {
    if (city != null) {
      city.handleKey(keyCode);
      return;
    }
    switch (keyCode) {
      case -1:
      case 50:
        // The menu wraps: up from the first row goes to the third, and down from the third goes to
        // the first.
        menuIndex = menuIndex > 0 ? menuIndex - 1 : 2;
        break;

      case -2:
      case 56:
        menuIndex = menuIndex < 2 ? menuIndex + 1 : 0;
        break;

      case -5:
      case -6:
      case 53:
        notice = null;
        if (menuIndex == 0) {
          city = new CityGame();
        } else if (menuIndex == 1) {
          // read also returns null when the store itself does not exist yet, so continue starts a
          // game only when record 1 has data.
          if (saveStore.read(1) != null) {
            hasSave = true;
            city = new CityGame();
          } else {
            notice = "无记录！";
          }
        } else {
          // destroyApp stops the loop and the music before the MIDlet reports itself destroyed.
          destroyApp(true);
          notifyDestroyed();
        }
        break;

      default:
        break;
    }
  }

  /** Screen 3, the main menu, drops the game that was running. */
  void openScreen(int screen) {
    if (screen == 3) {
      city = null;
      menuIndex = 0;
      notice = null;
    }
  }

  /** Called after the map is rebuilt: frees what the old map held. */
  void refresh() {
    System.gc();
  }

  private void drawMenu(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    for (int i = 0; i < MENU.length; i++) {
      g.setColor(i == menuIndex ? 0xffc516 : 0xffffff);
      g.drawString(MENU[i], 120, 130 + i * 30, Graphics.TOP | Graphics.HCENTER);
    }
    if (notice != null) {
      g.setColor(0xff5050);
      g.drawString(notice, 120, 240, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /** The full-screen canvas: it hands on the keys and runs the loop. */
  private final class Screen extends GameCanvas implements Runnable {
    Screen() {
      // false keeps key events coming to keyPressed and keyReleased.
      super(false);
      setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
      key(keyCode);
    }

    protected void keyReleased(int keyCode) {
      // Every release, of any key, reaches the game as 1000; the released key's code is not passed
      // on.
      key(1000);
    }

    public void run() {
      Graphics g = getGraphics();
      g.setFont(GameFont.font);
      while (running) {
        long start = System.currentTimeMillis();
        frame(g);
        flushGraphics();
        // 66 ms a frame is about 15 frames a second. A frame that ran longer is followed at once,
        // with no sleep.
        long wait = 66 - (System.currentTimeMillis() - start);
        if (wait > 0) {
          try {
            Thread.sleep(wait);
          } catch (InterruptedException e) {
            // An interrupt ends the loop thread for good.
            return;
          }
        }
      }
    }
  }
}
