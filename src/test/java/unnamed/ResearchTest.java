package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The planning institute, the research centre and the training academy. */
public class ResearchTest {
  static final int S = Phone.SELECT;

  /**
   * Free play with the tile built from the carousel and its screen opened by management. Tiles 10
   * and 11 need plans 4 and 5, whose prerequisites are the plaza and the hospital: they are made
   * buildable directly, as is the cash, which play would take long to earn.
   */
  static Phone open(int tile) {
    Phone p = Phone.freePlay();
    p.game().cash = 60000;
    // 0 makes the tile buildable, as a finished plan does (see planningInstitute), so its plan and
    // that plan's prerequisite are skipped.
    p.game().buildingGroups[tile] = 0;
    p.build(tile);
    // Building can leave a dialog box open, and it would take the keys meant for the management
    // screen.
    close(p);
    p.manage(tile);
    p.ready();
    p.game().tick = 0; // a day has just begun: no day change (and event message) for a while
    return p;
  }

  /** Closes the dialog box as the player does. */
  static void close(Phone p) {
    // At most 20 presses, so a box that never closes fails an assertion instead of hanging the
    // test.
    for (int i = 0; i < 20 && p.is("messagePending"); i++) {
      p.press(S);
    }
  }

  /** Runs the game to just past the next game hour. */
  static void hour(Phone p) {
    // This sets tick to the last tick of its block of 10, so one frame crosses into the next hour:
    // tick 23 becomes 29, then 30.
    p.game().tick = p.game().tick / 10 * 10 + 9;
    p.frames(1);
  }

  /** The text of the dialog box now open, and that of box id. */
  static void assertBox(Phone p, int id) {
    Object box = Phone.value(p.game(), "messageBox");
    assertTrue(p.is("messagePending"));
    // Box ids start at 1 and TEXTS at 0, so box id is entry id - 1.
    assertEquals(((String[]) Phone.value(box, "TEXTS"))[id - 1], Phone.value(box, "text"));
  }

  static String toast(Phone p) {
    return (String) Phone.value(p.game(), "toastText");
  }

  /** A plan is bought, counts down by the hour and makes its building buildable. */
  @Test
  public void planningInstitute() {
    Phone p = open(9);
    int[] plans = p.game().planResearch;
    int cash = p.game().cash;
    p.press(S);
    // Plan 0 costs 800 and starts at 60 hours.
    assertEquals(60, plans[0]);
    assertEquals(cash - 800, p.game().cash);
    plans[0] = 4; // the countdown fast-forwarded to its last two hours
    hour(p);
    // A plan is done at 2, not 0: at 3 the plaza (tile 5) is still locked, at 2 it is buildable.
    assertEquals(3, plans[0]);
    assertEquals(1, p.game().buildingGroups[5]);
    hour(p);
    assertEquals(2, plans[0]);
    assertEquals(0, p.game().buildingGroups[5]);
    assertBox(p, 17);
    // This starts the count to story messages 18 to 20 (see SimulationTest.storyMessages).
    assertTrue(p.get("storyTicks") > 0);
    close(p);
    // with the plaza built (plan 4's prerequisite), plan 4 opens the research centre and box 11
    p.press(Phone.SOFT_RIGHT);
    p.until("state", 0);
    p.press(Phone.SOFT_RIGHT);
    p.build(5);
    close(p);
    p.manage(9);
    p.ready();
    // Four presses right move from plan 0 to plan 4.
    p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, S);
    plans[4] = 3; // its last hour
    hour(p);
    assertEquals(0, p.game().buildingGroups[10]);
    assertBox(p, 11);
  }

  /** Refusals: cash, in progress, one plan at a time, done, prerequisites. */
  @Test
  public void planRefusals() {
    Phone p = open(9);
    int[] plans = p.game().planResearch;
    p.game().cash = 700;
    p.press(S);
    // 700 is short of plan 0's 800.
    assertEquals(3, p.get("messageIndex"));
    assertEquals(0, plans[0]);
    p.dismiss();
    p.game().cash = 10000;
    p.press(S);
    p.press(S);
    // Plan 0 is already counting down.
    assertEquals(7, p.get("messageIndex"));
    p.dismiss();
    p.press(Phone.RIGHT, S);
    // Plan 1 is refused while plan 0 runs.
    assertEquals(35, p.get("messageIndex"));
    p.dismiss();
    plans[0] = 3; // its last hour
    hour(p);
    close(p);
    p.press(S);
    // Plan 1 is refused with plan 0 done: its prerequisite is not met.
    assertEquals(37, p.get("messageIndex"));
    assertEquals(0, plans[1]);
    p.dismiss();
    p.press(Phone.LEFT, S);
    assertEquals(6, p.get("messageIndex"));
    // Only the one start was charged: 10000 - 800.
    assertEquals(9200, p.game().cash);
  }

  /** Each row's research unlocks goods, a promotion or changes a rate. */
  @Test
  public void researchCentre() {
    Phone p = open(10);
    int[][] tech = p.game().techResearch;
    p.press(S, S);
    assertEquals(120, tech[0][0]);
    tech[0][0] = 3; // each countdown fast-forwarded to its last hour
    hour(p);
    assertEquals(5, p.game().goodsUnlocked[0]);
    assertTrue(toast(p).endsWith("所有商品开启！"));
    p.press(Phone.SOFT_RIGHT, Phone.RIGHT, S, S);
    tech[1][0] = 3;
    hour(p);
    assertEquals(0, p.game().promotionLocked[4]);
    p.press(Phone.SOFT_RIGHT, Phone.RIGHT, S);
    String[] rates = {"researchTimeRate", "costRate", "sellRate", "purchaseAmount", "shelfCount",
        "shelfCount"};
    int[] want = {70, 95, 108, 200, 2, 3};
    for (int col = 0; col < 6; col++) {
      p.press(S);
      // Column 0 takes 180 hours and the others 126.
      assertEquals(col == 0 ? 180 : 126, tech[2][col]);
      tech[2][col] = 3;
      hour(p);
      assertEquals(want[col], p.get(rates[col]));
      p.press(Phone.RIGHT);
    }
  }

  /** Up is the reverse of down in the techniques grid; the third shelf needs the second. */
  @Test
  public void researchGridAndThirdShelf() {
    Phone p = open(10);
    // Down adds 4 (0 to 4) and up takes it off; left from 0 wraps to 5, and up from 5 gives 1.
    p.press(Phone.LEFT, S, Phone.DOWN);
    assertEquals(4, p.get("techCol"));
    p.press(Phone.UP);
    assertEquals(0, p.get("techCol"));
    p.press(Phone.LEFT, Phone.UP);
    assertEquals(1, p.get("techCol"));
    p.press(Phone.DOWN);
    assertEquals(5, p.get("techCol"));
    p.press(S);
    // The third shelf is refused while the second shelf's research is not done.
    assertEquals(41, p.get("messageIndex"));
    assertEquals(0, p.game().techResearch[2][5]);
    p.dismiss();
    // the goods row has five entries: no entry below entry 1
    p.press(Phone.SOFT_RIGHT, Phone.RIGHT, S, Phone.RIGHT, Phone.DOWN);
    assertEquals(1, p.get("techCol"));
  }

  /** Trainings unlock the second and third staff, longer and cheaper hires. */
  @Test
  public void trainingAcademy() {
    Phone p = open(11);
    int[] training = p.game().trainingResearch;
    for (int i = 0; i < 4; i++) {
      p.press(S);
      assertTrue(training[i] > 2);
      training[i] = 3; // its last hour
      hour(p);
      assertEquals(2, training[i]);
      for (int shop = 0; shop < 5 && i < 2; shop++) {
        // Trainings 0 and 1 free staff 1 and 2 in all five shops (0 is free to hire).
        assertEquals(0, p.game().staffTimers[shop][i + 1]);
      }
      p.press(Phone.RIGHT);
    }
    assertEquals(150, p.game().staffTimeRate);
    assertEquals(80, p.game().staffCostRate);
  }

  /** Refusal: a locked training cannot be started. */
  @Test
  public void lockedTraining() {
    Phone p = open(11);
    p.press(Phone.RIGHT, S);
    // 1 marks a locked training; the refusal changes neither it nor the cash.
    assertEquals(1, p.get("messageIndex"));
    assertEquals(1, p.game().trainingResearch[1]);
    assertEquals(60000 - 3000, p.game().cash);
  }
}
