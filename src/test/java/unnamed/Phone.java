package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The game's MIDlet on MicroEmulator's headless 240x320 device, driven the way its loop and canvas
 * drive it: keys into Main.key, frames through Main.frame (one tick, then one paint).
 */
final class Phone {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  static {
    try {
      // Headless keeps its emulator private; reflection reaches it to set up the device without a
      // window.
      Field emulator = Headless.class.getDeclaredField("emulator");
      emulator.setAccessible(true);
      Common common = (Common) emulator.get(new Headless());
      // --rms memory keeps record stores in memory, so saves last only for this test run.
      common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
          new DeviceEntry("Default device", null, "org/microemu/device/resizable/device.xml",
              true, false), J2SEDevice.class);
      // Each run starts with no save; the exception when no store exists is ignored.
      RecordStore.deleteRecordStore("citygame");
    } catch (Exception e) {
      // no save yet
    }
  }

  final Main main = new Main();
  /**
   * Paints go to an off-screen image the size of the screen.
   */
  private final Graphics g = Image.createImage(240, 320).getGraphics();

  /** A fresh MIDlet at its main menu, with no save. */
  Phone() {
    // Main.game is static, so each new Phone takes it over. startApp is never called, so no loop
    // thread or music runs and frames happen only when a test asks for them.
    Main.game = main;
    main.openScreen(3);
    // The same font that Screen.run sets on the canvas.
    g.setFont(GameFont.font);
  }

  /** The game from the menu's new game, through loading to the opening story page. */
  static Phone newGame() {
    Phone phone = new Phone();
    phone.press(SELECT);
    phone.until("state", 12);
    return phone;
  }

  /**
   * A new game whose tutorial is skipped: the real start map (only the house, the supermarket and
   * the planning institute buildable, 10000 cash), in free play.
   */
  static Phone freePlay() {
    Phone phone = newGame();
    phone.press(SOFT_RIGHT);
    // The stage is forced twice. Each time the game opens a story page, which the right soft key
    // closes.
    phone.set("stage", 6);
    phone.until("state", 12);
    phone.press(SOFT_RIGHT);
    phone.set("stage", 32);
    // Forty frames let the map settle before the test starts.
    phone.frames(40);
    return phone;
  }

  /**
   * Builds a tile from the build carousel (menu entry 1) and runs its construction to the end. A
   * refused build returns at once with the carousel still open and the refusal's message shown.
   */
  void build(int tile) {
    if (get("menuMode") != 1) {
      openMenu(1);
    }
    while (get("selectedTile") != tile) {
      press(RIGHT);
      // One tile per press. The carousel must settle before selectedTile is read again.
      until("scrollDirection", -1);
    }
    press(SELECT);
    // A refused build never sets buildingPending, so this returns at once.
    until("buildingPending", -1);
  }

  /** Opens entry 0 (community management), 1 (build) or 2 (report) of the map's menu bar. */
  void openMenu(int entry) {
    while (get("menuIndex") != entry) {
      press(RIGHT);
    }
    press(SELECT);
    until("menuMode", entry);
  }

  /** Community management: moves the pointer onto a built tile and selects it. */
  void manage(int tile) {
    openMenu(0);
    int[] position = ((int[][]) value(game(), "tilePositions"))[tile];
    Camera camera = (Camera) value(game(), "camera");
    hold(camera.cursorX < position[0] ? RIGHT : LEFT, camera, true, position[0]);
    hold(camera.cursorY < position[1] - 30 ? DOWN : UP, camera, false, position[1] - 30);
    press(SELECT);
  }

  private void hold(int key, Camera camera, boolean across, int target) {
    main.key(key);
    // The pointer moves 4 pixels a frame and may never hit the target exactly, so within 3 is
    // enough. At most 200 frames.
    for (int i = 0; i < 200 && Math.abs((across ? camera.cursorX : camera.cursorY) - target) > 3;
        i++) {
      frames(1);
    }
    // 1000 releases the held direction.
    main.key(1000);
  }

  /** Waits for the game's expanding frame to finish opening. */
  void ready() {
    for (int i = 0; i < 100 && !is("frameReady"); i++) {
      frames(1);
    }
  }

  /** Dismisses the message on screen with select, as the player does. */
  void dismiss() {
    for (int i = 0; i < 50 && is("messageVisible"); i++) {
      main.key(SELECT);
      frames(1);
    }
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      main.frame(g);
    }
  }

  /** Each key pressed and released, with a frame after each. */
  void press(int... keys) {
    for (int i = 0; i < keys.length; i++) {
      main.key(keys[i]);
      // Every press is released at once, so no direction stays held between presses.
      main.key(1000);
      frames(1);
    }
  }

  /** Runs frames until the game's field has the value; fails after 20000. */
  void until(String name, int value) {
    // At most 20000 frames, then the error names the field and both values.
    for (int i = 0; i < 20000 && get(name) != value; i++) {
      frames(1);
    }
    if (get(name) != value) {
      throw new AssertionError(name + " is " + get(name) + ", not " + value);
    }
  }

  CityGame game() {
    return (CityGame) value(main, "city");
  }

  int get(String name) {
    // The field must hold an int; a field of any other type fails the cast.
    return ((Integer) value(game(), name)).intValue();
  }

  boolean is(String name) {
    return ((Boolean) value(game(), name)).booleanValue();
  }

  void set(String name, Object value) {
    try {
      field(game().getClass(), name).set(game(), value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static Object value(Object owner, String name) {
    try {
      return field(owner.getClass(), name).get(owner);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class type, String name) {
    // Walks up the superclasses, so fields declared above CityGame are found too.
    for (Class c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + name);
  }
}
