package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial, played with the keys from a new game. */
public class TutorialTest {
  /** Waits for the tutorial's dialog, then pages through it with select until it closes. */
  static void talk(Phone p) {
    // Up to 3000 frames for the dialog, then up to 50 pages, so that a stall fails instead of
    // hanging.
    for (int i = 0; i < 3000 && !p.is("messagePending"); i++) {
      p.frames(1);
    }
    assertTrue("no dialog at stage " + p.get("stage"), p.is("messagePending"));
    for (int i = 0; i < 50 && p.is("messagePending"); i++) {
      p.press(Phone.SELECT);
    }
  }

  /** A new game to the first guided step (stage 9): story page 0, tour, dialog, page 1, dialog. */
  static Phone toFirstBuild() {
    Phone p = Phone.newGame();
    p.press(Phone.SOFT_RIGHT);
    talk(p);
    p.until("state", 12);
    // State 12 shows the story page, now page 1.
    assertEquals(1, p.get("endingPage"));
    p.press(Phone.SOFT_RIGHT);
    talk(p);
    p.until("stage", 9);
    return p;
  }

  /** Every guided step in order, from the story page to free play. */
  @Test
  public void tutorialEndsInFreePlay() {
    Phone p = toFirstBuild();
    p.build(0);
    talk(p);
    p.until("stage", 12);
    p.build(4);
    talk(p);
    p.until("stage", 15);
    p.press(Phone.SELECT);
    p.until("menuMode", 0);
    p.dismiss();
    // The pointer starts on the new supermarket.
    p.press(Phone.SELECT);
    assertEquals(5, p.get("state"));
    talk(p);
    p.until("stage", 18);
    // Buy: shelf 0, goods 0, the full quantity.
    p.press(Phone.SELECT);
    p.ready();
    p.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
    assertEquals(100, p.game().shelfStock[0][0]);
    talk(p);
    p.until("stage", 21);
    p.until("state", 5);
    // Hire the first kind of staff.
    p.press(Phone.DOWN, Phone.SELECT);
    p.ready();
    p.press(Phone.SELECT);
    assertTrue(p.game().staffTimers[0][0] > 2);
    talk(p);
    p.until("stage", 24);
    p.until("state", 5);
    // Promote with the flyers, promotion 0.
    p.press(Phone.DOWN, Phone.SELECT);
    p.ready();
    p.press(Phone.SELECT);
    assertEquals(0, p.game().shopPromotion[0][0]);
    talk(p);
    p.until("stage", 27);
    p.build(9);
    talk(p);
    p.until("stage", 29);
    p.press(Phone.SELECT);
    p.until("menuMode", 0);
    p.dismiss();
    p.manage(9);
    // The planning institute's screen is state 9.
    assertEquals(9, p.get("state"));
    // Research plan 0, the shopping plaza: the tutorial ends.
    p.press(Phone.SELECT);
    assertTrue(p.game().planResearch[0] > 2);
    // Stage 32 ends the tutorial and starts free play (see SimulationTest.bailout).
    assertEquals(32, p.get("stage"));
  }

  /** At stage 9 a wrong menu entry, the right soft key or a wrong tile only hint. */
  @Test
  public void wrongChoiceRepeatsHint() {
    Phone p = toFirstBuild();
    // Menu entry 2 (report) instead of 1 (build).
    p.press(Phone.RIGHT, Phone.SELECT);
    assertEquals(23, p.get("messageIndex"));
    // A wrong entry only gives hint 23; the menu stays closed (-1).
    assertEquals(-1, p.get("menuMode"));
    p.dismiss();
    p.press(Phone.SOFT_RIGHT);
    assertEquals(24, p.get("messageIndex"));
    assertEquals(0, p.get("state"));
    p.dismiss();
    p.press(Phone.LEFT, Phone.SELECT);
    p.until("menuMode", 1);
    p.press(Phone.RIGHT);
    p.until("scrollDirection", -1);
    // Tile 1 instead of the house (tile 0).
    p.press(Phone.SELECT);
    assertTrue(p.is("messageVisible"));
    assertEquals(24, p.get("messageIndex"));
    // The wrong tile queues no building (-1) and leaves the stage at 9.
    assertEquals(-1, p.get("buildingPending"));
    assertEquals(9, p.get("stage"));
  }
}
