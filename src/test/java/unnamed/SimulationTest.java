package unnamed;

import static org.junit.Assert.*;
import static unnamed.ResearchTest.*;

import java.util.Random;
import org.junit.Test;

/** The simulation, the daily events and the bailout, the financial report. */
public class SimulationTest {
  /** Free play with the supermarket built, at the start of a day (no day change for a while). */
  static Phone shop() {
    Phone p = Phone.freePlay();
    p.build(4);
    p.game().tick = 0;
    return p;
  }

  /** Runs the game to the next day. */
  static void day(Phone p) {
    // A day is 240 ticks (24 hours of 10), so one frame starts the next day.
    p.game().tick = 240;
    p.frames(1);
  }

  /** The hour's sale from a stocked shelf, the cash counter and the books. */
  @Test
  public void hourlySales() {
    Phone p = shop();
    CityGame g = p.game();
    // Column 6 holds the month's income and column 7 its net.
    int[] books = g.monthlyReport[g.month - 1];
    int cash = g.cash;
    int income = books[6];
    int net = books[7];
    g.shelfStock[0][0] = 15; // stocked and staffed as buying, hiring and a promotion do
    g.shopTraffic[0] = 10;
    // Only the shop in the profit slot sells this hour.
    p.set("profitSlot", 0); // the supermarket's hour
    hour(p);
    assertEquals(5, g.shelfStock[0][0]);
    // The traffic of 10 sells 10 of the 15, at 26 each: 260.
    assertEquals(260, g.shopReport[0][0]);
    assertEquals(income + 260, books[6]);
    assertEquals(net + 260, books[7]);
    // The sale waits in pendingCash and is not yet in cash.
    assertEquals(cash, g.cash);
    // the gain pops up, then the counter feeds it in by 100, 10 and 1 a tick
    for (int i = 0; i < 100 && g.cash < cash + 260; i++) {
      int pending = g.pendingCash;
      int before = g.cash;
      p.frames(1);
      assertEquals(pending > 100 ? 100 : pending > 10 ? 10 : pending > 0 ? 1 : 0,
          g.cash - before);
    }
    assertEquals(cash + 260, g.cash);
    // 5 left for a traffic of 10: the 5 are sold and the shelf is empty
    p.set("profitSlot", 0);
    hour(p);
    assertEquals(0, g.shelfStock[0][0]);
    assertEquals(390, g.shopReport[0][0]);
  }

  /** A hire and a promotion end by the hour, take their traffic off and say so. */
  @Test
  public void countdowns() {
    Phone p = shop();
    CityGame g = p.game();
    p.manage(4);
    p.press(Phone.DOWN, S);
    p.ready();
    p.press(S, Phone.SOFT_RIGHT);
    p.until("state", 5);
    p.press(Phone.DOWN, S);
    p.ready();
    p.press(S);
    // The staff add 1 and the promotion adds 2.
    assertEquals(3, g.shopTraffic[0]);
    g.staffTimers[0][0] = 3; // countdowns fast-forwarded to their last hour
    hour(p);
    assertEquals(0, g.staffTimers[0][0]);
    assertEquals(2, g.shopTraffic[0]);
    assertTrue(toast(p).endsWith("的人员到期结束！"));
    g.shopPromotion[0][1] = 1;
    hour(p);
    assertEquals(-1, g.shopPromotion[0][0]);
    assertEquals(0, g.shopTraffic[0]);
    assertTrue(toast(p).endsWith("的宣传活动结束！"));
  }

  /** Day, month (February 28 days) and year roll over; each opens its books. */
  @Test
  public void calendar() {
    Phone p = shop();
    CityGame g = p.game();
    int total = g.shopReport[0][3];
    g.month = 1; // dates fast-forwarded
    // Every month has 30 days except February (28): day 30 of month 1 is followed by day 1 of
    // month 2.
    g.day = 29;
    day(p);
    assertEquals(30, g.day);
    day(p);
    assertEquals(1, g.day);
    assertEquals(2, g.month);
    // Each new month opens this shop's row with 1000 in column 1 and lowers column 3 by the same
    // 1000.
    assertArrayEquals(new int[] {0, 1000, 0, total - 1000}, g.shopReport[0]);
    assertArrayEquals(new int[4], g.shopReport[1]);
    g.day = 28;
    day(p);
    assertEquals(3, g.month);
    g.month = 12;
    g.day = 30;
    int year = g.year;
    day(p);
    assertEquals(year + 1, g.year);
    assertEquals(1, g.month);
    for (int m = 0; m < 12; m++) {
      for (int c = 0; c < 8; c++) {
        // A new year clears the books, except for the 1000 in January's column 5.
        assertEquals(m == 0 && c == 5 ? 1000 : 0, g.monthlyReport[m][c]);
      }
    }
  }

  /** 20, 40 and 60 game hours after the plaza plan, story messages 18, 19 and 20. */
  @Test
  public void storyMessages() {
    Phone p = open(9);
    p.press(S);
    p.game().planResearch[0] = 3; // its last hour
    hour(p);
    assertBox(p, 17);
    close(p);
    for (int id = 18; id <= 20; id++) {
      // The messages come 200 ticks (20 hours) apart, on the frame after 199, 399 and 599.
      p.until("storyTicks", (id - 17) * 200 - 1);
      assertFalse(p.is("messagePending"));
      p.frames(1);
      assertBox(p, id);
      close(p);
    }
    // -1 marks the story as finished.
    assertEquals(-1, p.get("storyTicks"));
  }

  /** In free play a new day starts an event; it ends with its timer, then a cool-down. */
  @Test
  public void dailyEvent() {
    Phone p = Phone.freePlay();
    CityGame g = p.game();
    int[] events = (int[]) Phone.value(g, "eventTimers");
    g.population = 90; // as houses bring
    p.set("random", new Random(3)); // first roll 28: event 0
    day(p);
    assertEquals(0, events[0]);
    assertEquals(43, p.get("messageIndex"));
    assertTrue(p.is("messageVisible"));
    assertEquals(99, g.population);
    assertEquals(2, g.shopTraffic[4]);
    events[1] = 1; // fast-forwarded to its last day
    day(p);
    assertEquals(0, g.shopTraffic[4]);
    // After the event a cool-down counts down from -3 by one each day.
    assertEquals(-3, events[0]);
    day(p);
    assertEquals(-4, events[0]);
    events[0] = -14;
    day(p);
    assertEquals(-15, events[0]);
    p.set("random", new Random(0)); // first roll 76: no event
    day(p);
    // At -15 the cool-down is over and a new roll is made; a roll with no event leaves -1.
    assertEquals(-1, events[0]);
  }

  /**
   * The bailout (and the events) come in free play, not in the intro (stage 100) nor
   * the tutorial; the bailout comes once.
   */
  @Test
  public void bailout() {
    Phone p = Phone.newGame();
    p.game().cash = 500; // spent, as play would
    day(p);
    // The intro (stage 100) gives no bailout.
    assertEquals(0, p.get("bailoutUsed"));
    p.press(Phone.SOFT_RIGHT);
    p.until("state", 0);
    // The tutorial runs below stage 32, and again there is no bailout.
    assertTrue(p.get("stage") < 32);
    p.game().cash = 500;
    day(p);
    assertEquals(0, p.get("bailoutUsed"));
    p = Phone.freePlay();
    CityGame g = p.game();
    g.cash = 500;
    day(p);
    assertEquals(51, p.get("messageIndex"));
    p.frames(100);
    // The bailout of 3000 reaches cash through the counter: 500 + 3000.
    assertEquals(3500, g.cash);
    g.cash = 500;
    day(p);
    p.frames(100);
    // The bailout comes only once.
    assertEquals(500, g.cash);
  }

  /** The report opens on the current month and scrolls between months; F2 closes it. */
  @Test
  public void financialReport() {
    Phone p = Phone.freePlay();
    p.game().month = 7; // months have passed
    p.openMenu(2);
    p.ready();
    assertEquals(3, p.get("statScroll"));
    p.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
    // Six presses right from 3 stop at 8; left stops at 0.
    assertEquals(8, p.get("statScroll"));
    p.press(Phone.SOFT_RIGHT);
    p.until("menuMode", -1);
    p.game().month = 2;
    p.openMenu(2);
    p.ready();
    assertEquals(1, p.get("statScroll"));
    p.press(Phone.LEFT, Phone.LEFT);
    assertEquals(0, p.get("statScroll"));
  }
}
