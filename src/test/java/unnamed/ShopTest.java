package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
  /** Free play (no daily interruptions, see BuildTest.play) with the supermarket, tile 4, built. */
  static Phone shop() {
    Phone p = BuildTest.play();
    p.build(4);
    return p;
  }

  /** Holds a key down for n frames, then releases it. */
  static void hold(Phone p, int key, int n) {
    // The key counts as held on every one of the n frames; key code 1000 ends the hold.
    p.main.key(key);
    p.frames(n);
    p.main.key(1000);
  }

  /** Opens action 0 (buy), 1 (hire) or 2 (promote) of the supermarket and waits for the frame. */
  static Phone open(int action) {
    Phone p = shop();
    p.manage(4);
    for (int i = 0; i < action; i++) {
      p.press(Phone.DOWN);
    }
    p.press(Phone.SELECT);
    // Buy, hire and promote are states 6, 7 and 8.
    assertEquals(6 + action, p.get("state"));
    p.ready();
    return p;
  }

  static void refused(Phone p, int message) {
    p.press(Phone.SELECT);
    assertTrue(p.is("messageVisible"));
    assertEquals(message, p.get("messageIndex"));
    p.dismiss();
  }

  /** The pointer moves, the info panel (viewMode 1 only) and the shop's action list. */
  @Test
  public void managesCommunity() {
    Phone p = shop();
    p.main.viewMode = 0;
    p.manage(4);
    assertEquals(5, p.get("state"));
    assertEquals(4, p.get("hoverTile"));
    assertEquals(3, p.get("tipState"));
    for (int i = 1; i <= 5; i++) {
      p.press(Phone.DOWN);
      // The action list has five entries and wraps: down from 4 gives 0.
      assertEquals(i % 5, p.get("shopAction"));
    }
    p.press(Phone.UP);
    assertEquals(4, p.get("shopAction"));
    // Entry 4 leaves for state 0.
    p.press(Phone.SELECT);
    assertEquals(0, p.get("state"));
    p.frames(5);
    // With viewMode 0 the info panel stays off screen at -88.
    assertEquals(-88, p.get("tipX"));
    p.main.viewMode = 1;
    p.frames(6);
    assertEquals(4, p.get("tipTarget"));
    assertEquals(1, p.get("tipState"));
    assertEquals(0, p.get("tipX"));
    Camera c = (Camera) Phone.value(p.game(), "camera");
    int x = c.cursorX;
    int y = c.cursorY;
    hold(p, Phone.LEFT, 5);
    hold(p, Phone.UP, 3);
    // The held key moves the cursor 4 a frame: 5 frames give 20 and 3 give 12.
    assertEquals(x - 20, c.cursorX);
    assertEquals(y - 12, c.cursorY);
  }

  /** Buy goods onto an empty shelf, choose the quantity, pay; restock a stocked shelf. */
  @Test
  public void buysGoods() {
    Phone p = shop();
    CityGame g = p.game();
    p.manage(4);
    p.press(Phone.SELECT, Phone.SELECT);
    assertEquals(6, p.get("state"));
    assertEquals(0, p.get("listMode"));
    p.ready();
    p.press(Phone.SELECT);
    assertEquals(1, p.get("listMode"));
    p.press(Phone.SELECT);
    assertEquals(2, p.get("listMode"));
    // The quantity starts at 100, the most a shelf holds.
    assertEquals(100, p.get("purchaseQty"));
    p.frames(8);
    // Held left lowers the quantity by 1 a frame: 100 - 10 = 90.
    hold(p, Phone.LEFT, 10);
    assertEquals(90, p.get("purchaseQty"));
    int cash = g.cash;
    p.press(Phone.SELECT);
    // Goods 0 cost 16 each: 90 * 16 = 1440.
    assertEquals(cash - 90 * 16, g.cash);
    assertEquals(90, g.shelfStock[0][0]);
    assertEquals(0, p.get("listMode"));
    p.press(Phone.SELECT);
    assertEquals(2, p.get("listMode"));
    // A restock is capped at what fits: 100 - 90 = 10.
    assertEquals(10, p.get("purchaseMax"));
    assertEquals(10, p.get("purchaseQty"));
    p.frames(8);
    p.press(Phone.SELECT);
    assertEquals(100, g.shelfStock[0][0]);
  }

  /** Refusals: cash, goods already on another shelf, locked goods; locked shelves. */
  @Test
  public void refusesGoods() {
    Phone p = open(0);
    CityGame g = p.game();
    g.shelfCount = 2;
    p.press(Phone.SELECT, Phone.SELECT);
    g.cash = 1599;
    // 1599 is one short of 100 * 16 = 1600.
    refused(p, 3);
    g.cash = 5000;
    p.press(Phone.SELECT);
    assertEquals(3400, g.cash);
    p.press(Phone.RIGHT, Phone.SELECT);
    assertEquals(1, p.get("listMode"));
    // Goods 0 are already on shelf 0, so shelf 1 cannot take them.
    refused(p, 34);
    p.press(Phone.RIGHT);
    refused(p, 13);
    assertEquals(0, g.shelfStock[0][1]);
    p.press(Phone.SOFT_RIGHT, Phone.RIGHT);
    assertEquals(0, p.get("listCursor"));
  }

  /** Hire, refusals (locked, cash, already hired, one at a time), the hire's end. */
  @Test
  public void hiresStaff() {
    Phone p = open(1);
    CityGame g = p.game();
    p.press(Phone.RIGHT);
    // Staff 1 is locked.
    refused(p, 14);
    p.press(Phone.LEFT);
    g.cash = 239;
    // 239 is one short of the hire's 240.
    refused(p, 3);
    g.cash = 5000;
    p.press(Phone.SELECT);
    assertEquals(4760, g.cash);
    // A hire lasts 150 hours and adds 1 to the shop's traffic.
    assertEquals(150, g.staffTimers[0][0]);
    assertEquals(1, g.shopTraffic[0]);
    refused(p, 2);
    // Staff 1 is unlocked directly, so its refusal can only be the one-hire-at-a-time rule.
    g.staffTimers[0][1] = 0;
    p.press(Phone.RIGHT);
    refused(p, 5);
    assertEquals(0, g.staffTimers[0][1]);
    g.staffTimers[0][0] = 3;
    p.frames(g.hourTicks);
    // A hire ends at 0, which also marks the staff free to hire again.
    assertEquals(0, g.staffTimers[0][0]);
    assertEquals(0, g.shopTraffic[0]);
  }

  /** The 2x5 grid, refusals (not for this shop, cash, running, one at a time, locked), end. */
  @Test
  public void runsPromotions() {
    Phone p = open(2);
    CityGame g = p.game();
    int[] keys = {Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.UP, Phone.UP};
    // In the 2x5 grid, up and down step by 2 and stop at the edges; left and right wrap over all
    // ten (0 to 9 and back).
    int[] expected = {9, 9, 0, 2, 0, 0};
    for (int i = 0; i < keys.length; i++) {
      p.press(keys[i]);
      assertEquals(expected[i], p.get("promotionIndex"));
    }
    p.press(Phone.RIGHT);
    refused(p, 50);
    p.press(Phone.LEFT);
    g.cash = 479;
    // 479 is one short of the promotion's 480.
    refused(p, 3);
    g.cash = 5000;
    p.press(Phone.SELECT);
    assertEquals(4520, g.cash);
    // The shop runs promotion 0 for 300 hours, which adds 2 to its traffic.
    assertArrayEquals(new int[] {0, 300}, g.shopPromotion[0]);
    assertEquals(2, g.shopTraffic[0]);
    refused(p, 4);
    p.press(Phone.RIGHT);
    refused(p, 5);
    p.press(Phone.RIGHT);
    refused(p, 11);
    g.shopPromotion[0][1] = 1;
    p.frames(g.hourTicks);
    assertArrayEquals(new int[] {-1, 0}, g.shopPromotion[0]);
    assertEquals(0, g.shopTraffic[0]);
  }

  /**
   * Demolish asks first; the right soft key cancels, the left one clears the shop with its
   * staff's and promotion's traffic and refunds its own cost, even after the carousel was browsed
   * to another building.
   */
  @Test
  public void demolishesShop() {
    Phone p = shop();
    CityGame g = p.game();
    p.openMenu(1);
    for (int i = 0; i < 4; i++) {
      p.press(Phone.LEFT);
      // Each move must finish scrolling before the next one counts; four moves left reach tile 0.
      p.until("scrollDirection", -1);
    }
    assertEquals(0, p.get("selectedTile"));
    p.press(Phone.SOFT_RIGHT);
    p.until("menuMode", -1);
    // stocked, staffed and promoted, as play would leave it
    g.shelfStock[0][0] = 50;
    g.staffTimers[0][0] = 100;
    g.shopPromotion[0] = new int[] {0, 200};
    p.manage(4);
    // Up twice from action 0 wraps to action 3, demolish.
    p.press(Phone.UP, Phone.UP, Phone.SELECT);
    assertTrue(p.is("demolishAsked"));
    assertEquals(9, p.get("messageIndex"));
    p.press(Phone.SOFT_RIGHT);
    assertEquals(2, g.buildingGroups[4]);
    assertEquals(5, p.get("state"));
    p.press(Phone.SELECT);
    assertTrue(p.is("demolishAsked"));
    int cash = g.cash;
    int traffic = g.shopTraffic[0];
    g.shopTraffic[0] += 3; // the staff's 1 and the promotion's 2
    p.press(Phone.SOFT_LEFT);
    assertEquals(0, g.buildingGroups[4]);
    assertEquals(0, g.shelfStock[0][0]);
    // The first staff is free to hire again, and the other two are locked again.
    assertArrayEquals(new int[] {0, 1, 1}, g.staffTimers[0]);
    assertArrayEquals(new int[] {-1, 0}, g.shopPromotion[0]);
    assertEquals(traffic, g.shopTraffic[0]);
    assertArrayEquals(new int[4], g.shopReport[0]);
    p.frames(100);
    // The 1200 refund goes through the cash counter, hence the frames.
    assertEquals(cash + 1200, g.cash);
  }
}
