package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuildTest {
  /** Free play in an event cool-down with the bailout used, so no daily message interrupts. */
  static Phone play() {
    Phone p = Phone.freePlay();
    ((int[]) Phone.value(p.game(), "eventTimers"))[0] = -2;
    p.set("bailoutUsed", 1);
    return p;
  }

  /** Browse the carousel, build; on completion cost, population, traffic, books, dialog. */
  @Test
  public void buildsAndBooksBuildings() {
    Phone p = play();
    CityGame g = p.game();
    // month counts from 1 and the report rows from 0.
    int m = g.month - 1;
    int spent = g.monthlyReport[m][0];
    p.openMenu(1);
    // Left from tile 0 wraps to 11, the last of the twelve. The wait lets the carousel settle
    // before selectedTile is read.
    p.press(Phone.LEFT);
    p.until("scrollDirection", -1);
    assertEquals(11, p.get("selectedTile"));
    p.press(Phone.RIGHT);
    p.until("scrollDirection", -1);
    assertEquals(0, p.get("selectedTile"));
    p.press(Phone.SELECT);
    // Select only marks the tile pending; the cash is taken when construction ends.
    assertEquals(0, p.get("buildingPending"));
    assertEquals(10000, g.cash);
    p.until("buildingPending", -1);
    // Tile 0 costs 1000: 10000 - 1000 = 9000.
    assertEquals(9000, g.cash);
    assertEquals(2, g.buildingGroups[0]);
    assertEquals(7, g.population);
    for (int shop = 0; shop < 5; shop++) {
      assertEquals(1, g.shopTraffic[shop]);
    }
    assertEquals(spent + 1000, g.monthlyReport[m][0]);
    int upkeep = g.monthlyReport[m][5];
    p.build(4);
    // Tile 4 costs 1200: 9000 - 1200 = 7800.
    assertEquals(7800, g.cash);
    assertEquals(1, g.shopTraffic[0]);
    assertEquals(upkeep + 1000, g.monthlyReport[m][5]);
    assertEquals(1000, g.shopReport[0][1]);
    // the apartment's plan researched: 90 + 14 people is capped at populationMax
    g.buildingGroups[1] = 0;
    g.population = 90;
    p.build(1);
    // 90 + 14 = 104, capped at 99.
    assertEquals(99, g.population);
    assertEquals(2, g.shopTraffic[4]);
    // the research centre's plan researched: its dialog (story box 10) opens
    g.buildingGroups[10] = 0;
    p.build(10);
    assertEquals(1300, g.cash);
    assertTrue(p.is("messagePending"));
    MessageBox expected = new MessageBox();
    expected.show(10);
    Object box = Phone.value(g, "messageBox");
    // Only the text is compared, since the box is a different instance.
    assertEquals(Phone.value(expected, "text"), Phone.value(box, "text"));
  }

  /** Refusals: locked, already built, missing house type before it, too little cash. */
  @Test
  public void refusesBuilds() {
    Phone p = play();
    CityGame g = p.game();
    refused(p, 1, 10);
    p.build(0);
    refused(p, 0, 8);
    // plans for tiles 2 and 3 researched, but the house types before them are not built
    g.buildingGroups[2] = 0;
    g.buildingGroups[3] = 0;
    refused(p, 2, 39);
    refused(p, 3, 40);
    // One short of tile 4's 1200. The refusal must take no cash and build nothing.
    g.cash = 1199;
    refused(p, 4, 3);
    assertEquals(1199, g.cash);
    assertEquals(0, g.buildingGroups[4]);
  }

  private static void refused(Phone p, int tile, int message) {
    p.build(tile);
    assertTrue(p.is("messageVisible"));
    assertEquals(message, p.get("messageIndex"));
    assertEquals(-1, p.get("buildingPending"));
    // Each refusal is dismissed so the next one starts with no message up.
    p.dismiss();
  }
}
