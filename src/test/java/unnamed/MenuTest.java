package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.junit.Test;

/** The main menu, new game, option panel, continue, victory and purchase screen. */
public class MenuTest {
  /** Opens the option panel with the right soft key and selects a row. */
  private static void option(Phone p, int row) {
    p.press(Phone.SOFT_RIGHT);
    // Waits for the panel to open before popupIndex is read. At most 5 presses, so a row that
    // never comes fails at a later assertion rather than looping.
    p.ready();
    for (int i = 0; i < 5 && p.get("popupIndex") != row; i++) {
      p.press(Phone.DOWN);
    }
    p.press(Phone.SELECT);
  }

  /** Every field the save holds, in one string. */
  private static String saved(Phone p) {
    String s = "";
    for (String f : ("bailoutUsed stage cash year month day population shopTraffic buildingGroups"
        + " shelfCount purchaseAmount shelfGoods shelfStock costRate sellRate goodsUnlocked"
        + " staffCostRate staffTimeRate staffTimers promotionTimeRate shopPromotion promotionLocked"
        + " researchTimeRate planResearch techResearch trainingResearch monthlyReport shopReport"
        + " eventTimers storyTicks").split(" ")) {
      // Wrapping each value in a one-element array lets deepToString print int fields and nested
      // arrays alike.
      s += f + Arrays.deepToString(new Object[] {Phone.value(p.game(), f)});
    }
    return s;
  }

  /** The MIDlet shows its main menu; its new game starts a CityGame in loading (state 1). */
  @Test
  public void startShowsMenu() {
    Phone p = new Phone();
    assertNull(p.game());
    // The first row, new game, is highlighted when the menu opens.
    p.press(Phone.SELECT);
    assertEquals(1, p.get("state"));
  }

  /** Loading counts 5 a paint to 100, then story page 0; the right soft key starts the tour. */
  @Test
  public void newGameLoadsThenStory() {
    Phone p = new Phone();
    p.press(Phone.SELECT);
    // loadFrame is read after each paint and grows by 5, so loading takes 20 frames.
    for (int percent = 5; p.get("state") == 1; percent += 5) {
      assertEquals(percent, p.get("loadFrame"));
      p.frames(1);
    }
    assertEquals(100, p.get("loadFrame"));
    assertEquals(12, p.get("state"));
    assertEquals(0, p.get("endingPage"));
    p.press(Phone.SOFT_RIGHT);
    assertEquals(0, p.get("state"));
    assertEquals(0, p.get("stage"));
    // Ten frames of the tour move the view off its starting x of 0.
    p.frames(10);
    assertTrue(((Camera) Phone.value(p.game(), "camera")).x > 0);
  }

  /** The option panel's continue, save, settings, help and exit with its confirmation. */
  @Test
  public void optionPanel() {
    Phone p = Phone.freePlay();
    p.game().tick = 0; // no day ends, so no daily event message, during the test
    option(p, 0);
    p.until("state", 0);
    option(p, 1);
    p.until("state", 0);
    // Saving shows message 22 and writes record 1.
    assertEquals(22, p.get("messageIndex"));
    assertNotNull(Main.game.saveStore.read(1));
    p.dismiss();
    option(p, 2);
    p.until("state", 3);
    // Volume 60 steps by 20 and stops at 100; the second row toggles the info panel.
    p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    assertEquals(100, Main.game.sound.frame);
    p.press(Phone.LEFT);
    assertEquals(80, Main.game.sound.frame);
    p.press(Phone.DOWN, Phone.RIGHT);
    assertEquals(0, Main.game.viewMode);
    p.press(Phone.LEFT);
    assertEquals(1, Main.game.viewMode);
    p.press(Phone.SOFT_RIGHT);
    // The right soft key leaves the settings back to the option panel, state 2.
    p.until("state", 2);
    p.ready();
    // The panel reopens on the row last chosen, so one DOWN moves from settings to help.
    p.press(Phone.DOWN, Phone.SELECT);
    p.until("state", 4);
    p.ready();
    // Up from the first help topic wraps to the sixth, message 15 + 5.
    p.press(Phone.UP, Phone.SELECT);
    assertEquals(20, p.get("messageIndex"));
    p.dismiss();
    p.press(Phone.SOFT_RIGHT);
    p.until("state", 2);
    p.ready();
    // From help, one DOWN reaches exit.
    p.press(Phone.DOWN, Phone.SELECT);
    p.frames(20);
    // Exit asks first: the right soft key cancels, the left one leaves to the main menu.
    assertTrue(p.is("exitConfirm"));
    p.press(Phone.SOFT_RIGHT);
    assertEquals(2, p.get("state"));
    p.ready();
    p.press(Phone.SELECT);
    p.frames(20);
    p.press(Phone.SOFT_LEFT);
    assertNull(p.game());
  }

  /** A message that comes while the exit confirmation is up closes; then 否 goes back. */
  @Test
  public void messageDuringExitConfirm() {
    Phone p = Phone.freePlay();
    option(p, 4);
    p.frames(20);
    assertTrue(p.is("exitConfirm"));
    p.game().cash = 500; // the bailout comes at the day's end
    SimulationTest.day(p);
    // 51 is the bailout's message, shown over the confirmation.
    assertEquals(51, p.get("messageIndex"));
    p.dismiss();
    assertFalse(p.is("messageVisible"));
    p.press(Phone.SOFT_RIGHT);
    assertEquals(2, p.get("state"));
    assertFalse(p.is("exitConfirm"));
  }

  /** Continue with no save says 无记录！; after a save it brings back every saved field. */
  @Test
  public void continueLoadsTheSave() {
    Phone menu = new Phone();
    try {
      // Deleted so continue finds no save; the exception only means there was no store.
      RecordStore.deleteRecordStore("citygame");
    } catch (RecordStoreException e) {
      // no save yet
    }
    menu.press(Phone.DOWN, Phone.SELECT);
    assertNull(menu.game());
    // No game starts; the menu shows the notice instead.
    assertEquals("无记录！", Phone.value(menu.main, "notice"));
    Phone p = Phone.freePlay();
    GameView g = p.game();
    g.tick = 0; // no day ends, so no daily event, during the test
    g.cash = 23456;
    // Values moved off their defaults, so a load that skipped them would show in the comparison.
    g.shelfGoods[3][1] = 2;
    g.shelfStock[3][1] = 17;
    g.staffTimers[0][1] = 0;
    g.planResearch[3] = 2;
    g.monthlyReport[5][2] = -321;
    ((int[]) Phone.value(g, "eventTimers"))[4] = 6;
    option(p, 1);
    p.until("state", 0);
    String saved = saved(p);
    p.dismiss();
    option(p, 4);
    p.frames(20);
    // The left soft key confirms the exit to the main menu; DOWN then SELECT picks continue, which
    // loads the save.
    p.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT);
    p.until("state", 0);
    // Compares every saved field, as saved just after the save.
    assertEquals(saved, saved(p));
  }

  /** 80000 cash with all twelve buildings shows the victory page, then the main menu. */
  @Test
  public void victory() {
    Phone p = Phone.freePlay();
    Arrays.fill(p.game().buildingGroups, 2);
    p.game().cash = 80000;
    p.frames(1);
    assertEquals(12, p.get("state"));
    // Victory opens the story state on page 2.
    assertEquals(2, p.get("endingPage"));
    p.press(Phone.SOFT_RIGHT);
    assertNull(p.game());
  }

  /** No victory with a building missing or with cash under 80000. */
  @Test
  public void noVictoryShort() {
    Phone p = Phone.freePlay();
    Arrays.fill(p.game().buildingGroups, 2);
    p.game().buildingGroups[11] = 0;
    p.game().cash = 80000;
    // Two frames give the victory check time to run.
    p.frames(2);
    assertEquals(0, p.get("state"));
    p.game().buildingGroups[11] = 2;
    p.game().cash = 79999;
    p.frames(2);
    assertEquals(0, p.get("state"));
  }

  /** After the tutorial the left soft key opens the purchase screen; right goes back. */
  @Test
  public void purchaseScreen() {
    Phone p = Phone.freePlay();
    p.press(Phone.SOFT_LEFT);
    assertEquals(13, p.get("state"));
    p.press(Phone.SOFT_RIGHT);
    assertEquals(0, p.get("state"));
  }

  /** In the tutorial, or when paid, the left soft key selects on the menu instead. */
  @Test
  public void purchaseScreenRefused() {
    Phone p = TutorialTest.toFirstBuild();
    p.press(Phone.SOFT_LEFT);
    p.until("menuMode", 1);
    assertEquals(0, p.get("state"));
    p = Phone.freePlay();
    // With paid set, the purchase screen is no longer offered.
    Main.game.paid = true;
    p.press(Phone.SOFT_LEFT);
    p.until("menuMode", 0);
    assertEquals(0, p.get("state"));
  }
}
