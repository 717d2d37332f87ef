package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The story and tutorial dialog of CityGame. show(id) opens one of the texts below; the player
 * pages through it with the select key (isClosed), and done turns true after the last page.
 */
public class MessageBox {
  private static final int BOX_X = 4;
  private static final int BOX_Y = 204;
  private static final int BOX_W = 232;
  private static final int BOX_H = 112;
  private static final int PAD_X = 8;
  private static final int PAD_TOP = 7;
  // Space kept under the text for the more-pages marker.
  private static final int PAD_BOTTOM = 11;

  // Indexed by id - 1; "~" breaks a line.
  private static final String[] TEXTS = {
    // 1: end of the camera tour in the dream.
    "哇！这就是我梦想中的社区吗？高楼一座挨着一座，商店里热热闹闹，居民们都过得那么幸福。"
        + "~？？？：没错，这就是你将来要亲手建造的梦幻社区。"
        + "~？？？：只要用心去经营，它总有一天会变成现实的。",
    // 2: after waking up.
    "原来刚才是在做梦啊。眼前这片空地就是我要开发的地方，虽然现在什么都没有，但我一定要把梦里的社区建起来！"
        + "~助理：经理，您终于到了！我们先从建造开始吧。"
        + "~助理：请打开“区域建造”，先建一座“住宅楼”，让居民们住进来。",
    // 3: first house built.
    "助理：住宅楼建好了，已经有居民搬进来了！"
        + "~助理：居民们每天都要买东西，我们接着建一座“超级市场”吧。",
    // 4: supermarket built.
    "助理：超级市场建好了！不过光有建筑可不行，还要好好经营才会有收益。"
        + "~助理：请打开“社区管理”，选择超级市场进行管理。",
    // 5: supermarket management menu.
    "助理：这就是超级市场的管理菜单。现在货架上还空着呢。"
        + "~助理：先去“采购商品”吧，商品上架后才会有收益。商品不足时要记得及时补充哦。",
    // 6: goods bought.
    "助理：商品已经上架了！"
        + "~助理：接下来还需要有人来工作。请选择“雇佣人员”，雇佣人员可以增加设施的收益率。",
    // 7: staff hired.
    "助理：店员已经到岗了！"
        + "~助理：现在要让更多的人知道我们的超市。选择“宣传活动”做一次宣传，顾客会越来越多。",
    // 8: promotion running.
    "助理：宣传活动开始了，超市里的顾客明显多起来了！"
        + "~助理：想建造更多种类的建筑，就需要设计图纸。我们去建一座“规划设计院”吧。",
    // 9: planning institute built.
    "助理：规划设计院建好了！在这里可以研究开发各种建筑图纸。"
        + "~助理：请通过“社区管理”打开规划设计院，先研究“购物广场”的图纸吧。",
    // 10: research centre built.
    "助理：科研中心建好了！"
        + "~助理：在这里可以研发新的商品、新的宣传活动和各种科研技术，让社区的收益更上一层楼。",
    // 11: a building plan finished.
    "助理：经理，规划设计院的图纸研究成功了！"
        + "~助理：现在可以到“区域建造”中建造新的建筑物了。",
    // 12: shopping plaza built.
    "助理：购物广场建好了！这里的商铺比超级市场更多，收益也会更高。"
        + "~助理：别忘了给它采购商品、雇佣人员哦。",
    // 13: hospital built.
    "助理：中心医院建好了！居民们看病方便多了。"
        + "~助理：医院里还可以销售各种药品，也是一笔不错的收入。",
    // 14: food city built.
    "助理：美食城建好了！各种口味的美食一定会吸引很多顾客。"
        + "~助理：快去准备食品吧，大家都等着开吃呢！",
    // 15: car dealer built.
    "助理：汽车4S店建好了！"
        + "~助理：贩卖的汽车越高级，收入就越高。多去科研中心研发新车型吧。",
    // 16: training academy built.
    "助理：培训学院建好了！"
        + "~助理：在这里可以培训设施中的各种人员、升级人事制度，让大家工作更有效率。",
    // 17: shopping plaza plan finished; the story begins.
    "助理：经理，“购物广场”的图纸研究成功了！现在可以到“区域建造”中建造购物广场了。"
        + "~……"
        + "~？？？：你做得很好，梦想正在一点一点变成现实。"
        + "~咦？这个声音……难道是梦里的那个人？你到底是谁？"
        + "~？？？：不要着急，到时候你自然会知道的。",
    // 18: 20 game hours later.
    "？？？：你还记得梦里的那个社区吗？"
        + "~又是那个声音！你在哪里？"
        + "~？？？：我一直都在看着你。只有把所有的建筑都建好，梦里的社区才会真正出现。"
        + "~所有的建筑？看来我还要更加努力才行。",
    // 19: 40 game hours later.
    "？？？：一个好的经理人，不但要会建造，还要懂得经营。"
        + "~这是什么意思？"
        + "~？？？：多研发新商品，多培训人员，多做宣传活动，社区的收益自然会越来越高。"
        + "~原来你是在提醒我啊。谢谢你！",
    // 20: 60 game hours later; the arc ends with the victory goal.
    "？？？：我就是你梦中那个理想社区的守护者，我相信你一定能让它变成现实。"
        + "~？？？：当你的金钱达到80000，并且建好全部十二种建筑的时候，梦幻社区就完成了。"
        + "~我明白了！我一定会把梦想中的社区建设出来的！"
        + "~？？？：加油吧，我会一直在你身边。"
  };

  /**
   * Starts true, so no box counts as open before the first show.
   */
  boolean done = true;
  private String text = "";
  private Vector lines;
  private int page;
  private int frame;

  void show(int id) {
    // An id outside 1..20 gives an empty text. It wraps to no lines, so the first select closes
    // the box.
    text = id >= 1 && id <= TEXTS.length ? TEXTS[id - 1] : "";
    // The text is wrapped on the next paint or key press, once the font is known to be ready.
    lines = null;
    page = 0;
    frame = 0;
    done = false;
  }

  void paint(Graphics g) {
    wrapText();
    // For example, (112 - 7 - 11) = 94 pixels with a 16-pixel line gives 5 lines a page.
    int perPage = linesPerPage();
    g.setColor(16, 24, 48);
    g.fillRect(BOX_X, BOX_Y, BOX_W, BOX_H);
    g.setColor(224, 214, 170);
    // drawRect covers width + 1 pixels, so BOX_W - 1 matches the filled box. The inner frame is
    // inset 2 pixels on every side.
    g.drawRect(BOX_X, BOX_Y, BOX_W - 1, BOX_H - 1);
    g.setColor(110, 104, 80);
    g.drawRect(BOX_X + 2, BOX_Y + 2, BOX_W - 5, BOX_H - 5);

    g.setColor(255, 255, 255);
    int first = page * perPage;
    for (int i = 0; i < perPage && first + i < lines.size(); i++) {
      g.drawString((String) lines.elementAt(first + i), BOX_X + PAD_X,
          BOX_Y + PAD_TOP + GameFont.lineHeight * i, Graphics.TOP | Graphics.LEFT);
    }

    // A blinking down arrow while more pages follow; a small square on the last page.
    frame++;
    int mx = BOX_X + BOX_W - 14;
    int my = BOX_Y + BOX_H - 10;
    g.setColor(242, 182, 68);
    if (first + perPage < lines.size()) {
      // The arrow shows for 6 paints and hides for 6. frame restarts at each page turn, so a new
      // page opens with the arrow showing.
      if ((frame / 6) % 2 == 0) {
        g.fillTriangle(mx, my, mx + 8, my, mx + 4, my + 5);
      }
    } else {
      g.fillRect(mx + 2, my, 4, 4);
    }
  }

  boolean isClosed() {
    wrapText();
    // Pages on while lines remain past this page. With 12 lines at 5 a page, select turns to pages
    // 1 and 2, and on page 2 closes (15 is not under 12).
    if ((page + 1) * linesPerPage() < lines.size()) {
      page++;
      frame = 0;
      return false;
    }
    done = true;
    return true;
  }

  private void wrapText() {
    if (lines == null) {
      // Wrap width 232 - 2 * 8 = 216 pixels. "~" marks are dropped from the lines.
      lines = TextWrapper.wrap(text, GameFont.font, BOX_W - 2 * PAD_X, "~");
    }
  }

  private int linesPerPage() {
    return (BOX_H - PAD_TOP - PAD_BOTTOM) / GameFont.lineHeight;
  }
}
