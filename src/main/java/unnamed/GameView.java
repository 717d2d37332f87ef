/*
 * Holds the game's economy state (cash, date, population and tables of goods, staff, promotions
 * and research) and draws shared interface widgets: image-digit numbers, an animated bordered
 * frame, sliding soft-key buttons, options and help popups, a wrapped message box and queued cash
 * popups. The tables are parallel arrays whose rows and columns line up across related tables.
 * Each draw method expects one call per painted frame and advances its own animation counters as
 * it draws, so the call rate sets the speed. Key handlers only change flags and cursors that the
 * next draw reads. Most images load on first draw, and the frame and help images are released
 * again after a close.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView {
  int monthlyUpkeep;
  int firstShopIndex;
  /**
   * changeCash only ever subtracts from cash; a positive amount goes to cashPopups instead and
   * leaves cash unchanged in this class.
   */
  int cash;
  int year;
  int month;
  int day;
  int hourTicks;
  int populationMax;
  int population;
  int pendingCash;
  int tick;
  
  String[] buildingNames;
  String[] buildingDescriptions;
  int carouselSize;
  int[] buildingGroups;
  int[] buildingCosts;
  
  /**
   * Five entries, the same count as the rows of the goods, staff and promotion-state tables.
   */
  int[] shopTraffic;
  
  /**
   * Starts at 1 although each shelfGoods and shelfStock row has room for three entries.
   */
  int shelfCount;
  int purchaseAmount;
  /**
   * 5x3: the five rows match the rows of goodsNames, and each row holds three slots; shelfStock
   * has the same shape.
   */
  int[][] shelfGoods;
  int[][] shelfStock;
  int[] goodsUnlocked;
  
  int costRate;
  /**
   * 5x5, indexed like goodsNames; every sellPrices entry is above the goodsCosts entry at the same
   * position, e.g. [0][0] costs 16 and sells for 26, a margin of 10.
   */
  int[][] goodsCosts;
  
  int sellRate;
  int[][] sellPrices;
  
  String[][] goodsNames;
  String[][] goodsDescriptions;
  int[][] staffTimers;
  
  int staffCostRate;
  /**
   * Each row's three tiers are one, two and three times its first price, e.g. 500, 1000 and 1500
   * for row 1; staffDurations and staffBonus use the same row-by-tier shape.
   */
  int[][] staffPrices;
  
  int staffTimeRate;
  int[][] staffDurations;
  
  String[][] staffNames;
  String[][] staffDescriptions;
  int[][] staffBonus;
  /**
   * One pair per row; the first value starts at -1, which is not a valid index into the ten-entry
   * promotion arrays below.
   */
  int[][] shopPromotion;
  
  /**
   * Ten entries in pairs: each odd index costs three times the even one before it (480 and 1440),
   * and promotionDurations alternates 300 and 500 to match.
   */
  int[] promotionPrices;
  int[] promotionDurations;
  int promotionTimeRate;
  int[] promotionLocked;
  /**
   * Ten rows of five columns; each row has the value 2 in at most one column and 1 elsewhere, and
   * row 4 has no 2 at all.
   */
  int[][] promotionBonus;
  String[] promotionDescriptions;
  
  int researchTimeRate;
  /**
   * Nine entries, aligned with planPrices, planDurations, planDescriptions, planRequirementTexts
   * and planPrereqs.
   */
  int[] planResearch;
  int[] planPrices;
  int[] planDurations;
  String[] planDescriptions;
  String[] planRequirementTexts;
  /**
   * Values lie in 0..11, the index range of the building arrays; the first entry's -1 sits beside
   * an empty requirement text, and the last entry lists every index except 3.
   */
  int[][] planPrereqs;
  /**
   * Three rows of 5, 5 and 6 entries, the same shape as techPrices, techDurations and
   * techDescriptions.
   */
  int[][] techResearch;
  int[][] techPrices;
  int[][] techDurations;
  String[][] techDescriptions;
  /**
   * Four entries aligned with trainingPrices, trainingDurations and trainingDescriptions; entry 1
   * starts at 1 while the others start at 0.
   */
  int[] trainingResearch;
  int[] trainingPrices;
  int[] trainingDurations;
  String[] trainingDescriptions;
  
  /**
   * Three styles of 13 glyphs each: slots 0..9 are the digits, and 10..12 are extra symbols that
   * callers reach by passing negative numbers.
   */
  private Image[][] numberImages;
  int[][] monthlyReport;
  int[][] shopReport;
  int selectedIndex;
  int fontSize;
  private Image[] boxImages;
  private Image[] buttonImages;
  /**
   * Nine border pieces: 0, 2, 5 and 7 are drawn at the corners, 1 and 6 are tiled along the top
   * and bottom, 3 and 4 are tiled down the sides, and 8 is drawn centred above the top edge by the
   * popups.
   */
  Image[] frameImages;
  /**
   * Set by the key handlers to start shrinking the frame; because drawExpandingFrame then sets
   * frameReady once the height is gone, frameReady together with frameCloseRequested means fully
   * closed.
   */
  boolean frameCloseRequested;
  boolean frameReady;
  /**
   * Vertical centre of every frame; the popups place their contents relative to frameY -
   * frameHeight / 2, the frame's current top.
   */
  int frameY;
  int frameHeight;
  /**
   * Ranges 0..18 in steps of 3; at 0 the buttons sit 18 pixels lower than when fully shown.
   */
  private int slideOffset;
  private int slideDirection;
  private int leftButton;
  private int rightButton;
  /**
   * Row 0 is the volume row and row 1 the viewMode row.
   */
  private int optionCursor;
  private Image[] optionImages;
  /**
   * One value per help row, 0..5.
   */
  private int helpCursor;
  boolean helpOpen;
  private Image[] helpImages;
  Image[] iconImages;
  Vector messages;
  int pageIndex;
  int scrollIndex;
  Image[] bannerImages;
  
  /**
   * Indexed by the id passed to showMessage; handleHelpKey shows ids 15 to 20 for the six help
   * rows.
   */
  private String[] messageTexts;
  /**
   * Null until drawMessage wraps the current text, and set back to null when the message is
   * dismissed.
   */
  private Vector wrappedLines;
  boolean messageVisible;
  boolean messagePersistent;
  private int messageIndex;
  private int lineCount;
  int messageTimer;
  /**
   * Current opened width of the message box, growing from 0 to 240.
   */
  private int messageOffset;
  /**
   * A ring of ten [amount, 0] pairs written by changeCash; cashPopupIndex is the next slot to
   * overwrite.
   */
  int[][] cashPopups;
  private int cashPopupIndex;
  int extraCounter;
  
  /**
   * Fills the tables with their starting values, loads the soft-key images and then takes year,
   * month and day from the device clock.
   */
  GameView() {
    this.monthlyUpkeep = 1000;
    this.firstShopIndex = 4;
    this.cash = 10;
    this.year = 2011;
    this.month = 11;
    this.day = 11;
    this.hourTicks = 10;
    this.populationMax = 99;
    this.buildingNames = new String[] {
      "住宅楼", "公寓", "跃层复式", "花园洋房", "超级市场", "购物广场",
      "中心医院", "美食城", "汽车4S店", "规划设计院", "科研中心", "培训学院"
    };
    this.buildingDescriptions = new String[] {
      "普通单元式住宅楼，户型相对较小，造价经济合理。是社区内的基础设施。",
      "相对更高级的住宅楼，拥有独立的大空间，完善的配套设施。可以增加最大人口上限。",
      "拥有立体式的居住空间，布局紧凑，功能明确，有很好的采光性。可以增加最大人口上限。",
      "带有花园平台的高级住宅，装修豪华并富有变化，绝对舒适的居住环境。可以增加最大人口上限。",
      "以顾客自选方式经营的大型综合性零售商场，主要经营生活日用品和副食产品。通过商品的买卖提高收益。",
      "由多种商铺组合在一起以零售业为主体的商业设施。比超级市场可更高的获得经济收益。",
      "以向人提供医疗护理服务为主要目的的大型医疗机构，有完善的医疗设备和医护人员。可销售各种药品。",
      "集合多种口味美食给宾客提供饮食，及综合服务的大型设施。可通过售卖各种食品增加收益。",
      "以售卖汽车为主要盈利方式的一种消费设施。贩卖更高级的汽车可提高收入。",
      "为城市建设服务、以城市规划、市政工程、勘测、工程设计与咨询为主体的综合性单位设施。在这里可以研究开发各种建筑图纸，从而可以建造各种建筑物。",
      "从事自然科学、人文科学和社会科学等各个领域的基础研究和应用研究的大型设施。在这里可以研究和升级各种商品和技术用来提高经济效益。",
      "从事各行各业的在职人员培训的中心机构。这里可以研究升级设施中的各种人员和人事制度。使工作更有效率。"
    };
    this.carouselSize = 12;
    // Each entry pairs with the building at the same index in buildingNames and buildingCosts, so
    // all three arrays must stay length carouselSize (12).
    this.buildingGroups = new int[] {0, 2, 1, 1, 2, 2, 1, 1, 2, 2, 1, 0};
    this.buildingCosts = new int[] {
      1000, 4000, 8500, 15000, 1200, 2500, 5000, 8000, 11000, 1800, 2500, 3000
    };
    this.shopTraffic = new int[] {0, 0, 0, 0, 0};
    this.shelfCount = 1;
    this.purchaseAmount = 100;
    this.shelfGoods = new int[][] {
      {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}
    };
    this.shelfStock = new int[][] {
      {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}
    };
    this.goodsUnlocked = new int[] {1, 1, 1, 1, 1};
    this.costRate = 100;
    this.goodsCosts = new int[][] {
      {16, 31, 46, 61, 76}, {70, 90, 110, 130, 150}, {140, 165, 190, 220, 250},
      {230, 250, 275, 300, 330}, {300, 345, 400, 455, 515}
    };
    this.sellRate = 100;
    this.sellPrices = new int[][] {
      {26, 44, 62, 80, 98}, {84, 108, 132, 156, 180}, {168, 189, 228, 264, 300},
      {276, 300, 320, 360, 396}, {350, 405, 460, 510, 580}
    };
    this.goodsNames = new String[][] {
      {"日化用品", "绿色蔬果", "鲜活海鲜", "文体用品", "名贵烟酒"},
      {"精品鞋帽", "炫彩服饰", "照相器材", "家用电器", "黄金首饰"},
      {"日常药品", "医疗针剂", "中成药品", "复方药剂", "生物医药"},
      {"各色小吃", "中式菜品", "西式餐点", "铁板烧烤", "滋补药膳"},
      {"汽车装潢", "汽车配件", "家庭轿车", "越野一族", "炫酷跑车"}
    };
    this.goodsDescriptions = new String[][] {
      {
        "人们平日常用的科技化学制品包括洗发水，沐浴露，护肤，护发，清洁等等。",
        "无污染的安全、优质、营养类蔬菜瓜果。",
        "可供食用的供新鲜的海生动物，包括虾蟹，扇贝等多种产品。",
        "面向体育和日常生活办公的用品，包括球类，文具，球拍等商品。",
        "各种高级的香烟和酒水。"
      },
      {
        "各式各样的休闲鞋，皮鞋和格式帽子。",
        "各种男女服饰，颜色多样。",
        "包括各种品牌相机和陪套用具。",
        "在家庭及类似场所中使用的各种电气和电子器具。",
        "指以黄金为主要原料制作的各式各样的首饰。"
      },
      {
        "一般普通病例使用的常规药品。",
        "供皮下、肌肉、静脉注射使用的医疗药品。更有效治疗病症。",
        "以中草药为原料，经制剂加工的各种药品。",
        "以两种或两种以上的药物混合制剂，副作用更小。",
        "通过现代医学技术制成的药品，能更好的针对病理治疗。"
      },
      {
        "天南地北的各色小吃，风味独特。",
        "中国风味的餐食菜肴。包含有粤菜、川菜、鲁菜、淮扬菜、浙菜、闽菜、湘菜、徽菜“八大菜系”。",
        "西方各国特色餐饮，包括奶酪，鱼子酱，沙拉等食品。",
        "十五、六世纪时西班牙所发明的一种特殊的烹饪手法做成的食物。",
        "将传统的饮食和中医食疗文化相结合制作而成的具有一定色、香、味、形的美味食品。"
      },
      {
        "提高汽车表面和内室的美观性，舒适性的附属物品。",
        "专供服务于各式汽车的零件。",
        "一般家用的四座小型轿车。",
        "四轮驱动系统的越野型汽车。",
        "追求最大速度的高级轿车，有很好的稳定性。"
      }
    };
    this.staffTimers = new int[][] {
      {0, 1, 1}, {0, 1, 1}, {0, 1, 1}, {0, 1, 1}, {0, 1, 1}
    };
    this.staffCostRate = 100;
    this.staffPrices = new int[][] {
      {240, 480, 720}, {500, 1000, 1500}, {1000, 2000, 3000},
      {1600, 3200, 4800}, {2200, 4400, 6600}
    };
    this.staffTimeRate = 100;
    this.staffDurations = new int[][] {
      {150, 200, 250}, {150, 200, 250}, {150, 200, 250},
      {150, 200, 250}, {150, 200, 250}
    };
    this.staffNames = new String[][] {
      {"售货员", "促销员", "专业导购员"},
      {"售货员", "促销员", "专业导购员"},
      {"诊疗师", "专科医师", "医学院博士"},
      {"厨师", "烹调师", "特级厨神"},
      {"销售员", "销售经理", "汽车顾问"}
    };
    this.staffDescriptions = new String[][] {
      {
        "在商场中的普通销售人员，提高商场的销售额",
        "商场中的职业销售人员，能更好服务于顾客。",
        "经过专业培训的销售人员，用优质的服务来打动顾客的心，并服务与顾客。"
      },
      {
        "在商场中的普通销售人员，提高商场的销售额",
        "商场中的职业销售人员，能更好服务于顾客。",
        "经过专业培训的销售人员，用优质的服务来打动顾客的心，并服务与顾客。"
      },
      {
        "医院中负责医疗患者的一般医务工作者。",
        "医院中负责专项疾病治疗的医务工作者。",
        "医院中承担承担一定的科研与教学任务的医务工作者。"
      },
      {
        "美食城中专门负责烹饪食物的工作者，能提高美食城的收益。",
        "精通南北各色菜肴，善于烹饪。是厨房中的领导者。",
        "拥有着梦幻般的烹饪技巧，精通中外各种饮食。拥有他你的生意将会蒸蒸日上。"
      },
      {
        "4S店中专门负责向客户介绍各种汽车的销售人员。",
        "4S店中专门负责销售和售后服务的负责人，能更好的提高工作效率。",
        "4S店中针对各种客户的需求而制定销售策略的专业销售人员。"
      }
    };
    this.staffBonus = new int[][] {
      {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}
    };
    this.shopPromotion = new int[][] {
      {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}
    };
    this.promotionPrices = new int[] {
      480, 1440, 1000, 3000, 2000, 6000, 3200, 9600, 4400, 13200
    };
    this.promotionDurations = new int[] {300, 500, 300, 500, 300, 500, 300, 500, 300, 500};
    this.promotionTimeRate = 100;
    this.promotionLocked = new int[] {0, 0, 1, 1, 1, 0, 0, 1, 1, 0};
    this.promotionBonus = new int[][] {
      {2, 1, 1, 1, 1}, {1, 2, 1, 1, 1}, {2, 1, 1, 1, 1}, {1, 2, 1, 1, 1},
      {1, 1, 1, 1, 1}, {1, 1, 2, 1, 1}, {1, 1, 1, 2, 1}, {1, 1, 1, 2, 1},
      {1, 1, 1, 1, 2}, {1, 1, 1, 1, 2}
    };
    this.promotionDescriptions = new String[] {
      "利用派发传单的方式进行宣传的活动。",
      "能让不相识的消费者共同享受物美价廉的服务。",
      "通过电视媒体进行广告宣传。",
      "通过聚集各式菜点的厨艺比拼，来推广美食文化。提高企业知名度和人气。",
      "面向会员的参加特定的活动，所积累的消费点数进行兑换，可更好的提高销售额。",
      "免费向患者进行医疗诊断，能提高医院的知名度。",
      "通过电台广播进行宣传活动。",
      "通过互联网进行宣传的活动。",
      "汇集各式名车进行的展出活动，能吸引更多的顾客前来观赏。",
      "顾客在经销商指定人员的陪同下，沿着指定的路线驾驶指定的车辆，从而了解这款汽车的行驶性能和操控性能。"
    };
    this.researchTimeRate = 100;
    this.planResearch = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
    this.planPrices = new int[] {800, 1600, 2000, 2400, 1000, 1500, 2500, 3500, 5000};
    this.planDurations = new int[] {60, 120, 90, 120, 60, 60, 60, 120, 150};
    this.planDescriptions = new String[] {
      "研发购物广场~可以建造购物广场！",
      "研发中心医院~可以建造中心医院！",
      "研发美食城~可以建造美食城！",
      "研发汽车4S店~可以建造汽车4S店！",
      "研发科研中心~可以建造科研中心！",
      "研发培训学院~可以建造培训学院！",
      "研发公寓~可以建造公寓！",
      "研发跃层复式~可以建造跃层复式！",
      "研发花园洋房~可以建造花园洋房！"
    };
    this.planRequirementTexts = new String[] {
      "",
      "~研发条件：建成科研中心后！",
      "~研发条件：建成培训学院后！",
      "~研发条件：建成美食城后！",
      "~研发条件：建成购物广场后！",
      "~研发条件：建成中心医院后！",
      "~研发条件：建成住宅楼、中心医院、超级市场后！",
      "~研发条件：建成住宅楼、中心医院、超级市场、科研中心、培训学院后！",
      "~研发条件：建成全部建筑后！"
    };
    this.planPrereqs = new int[][] {
      {-1}, {10}, {11}, {7}, {5},
      {6}, {0, 6, 4}, {0, 6, 4, 10, 11}, {0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11}
    };
    this.techResearch = new int[][] {
      {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}
    };
    this.techPrices = new int[][] {
      {800, 1500, 2000, 2500, 3500},
      {800, 1200, 1500, 1700, 2000},
      {2500, 5000, 8000, 3500, 4000, 7000}
    };
    this.techDurations = new int[][] {
      {120, 120, 120, 120, 120},
      {150, 150, 150, 150, 150},
      {180, 180, 180, 180, 180, 180}
    };
    this.techDescriptions = new String[][] {
      {
        "研发日用商品~开启超级市场中剩余的所有商品种类！",
        "研发选购商品~开启购物广场中剩余的所有商品种类！",
        "研发生物药品~开启中心医院中剩余的所有商品种类！",
        "研发中外美食~开启美食城中剩余的所有商品种类！",
        "研发世界名车~开启汽车4S店中剩余的所有商品种类！"
      },
      {
        "研发积分兑换~开启宣传活动中积分兑换活动！",
        "研发电视广告~开启宣传活动中电视广告活动！",
        "研发烹饪大赛~开启宣传活动中烹饪大赛活动！",
        "研发网络宣传~开启宣传活动中网络宣传活动！",
        "研发车展秀~开启宣传活动中车展秀活动！"
      },
      {
        "研究统计学~研发时间减30%！",
        "研发经济学~~降低5%商品成本！",
        "研发商品营销学~提高商品8%售价！",
        "研发立体仓储设计~增加货物100%存放量！",
        "研发立体式展柜~商品摆放类别增加为2个！",
        "研发旋转式展柜~商品摆放类别增加为3个！"
      }
    };
    this.trainingResearch = new int[] {0, 1, 0, 0};
    this.trainingPrices = new int[] {1500, 3000, 2500, 2000};
    this.trainingDurations = new int[] {100, 150, 200, 150};
    this.trainingDescriptions = new String[] {
      "专业人才培训~开启第二种雇用人员！",
      "职业经理人培训~开启第三种雇用人员！",
      "人员调配制度~增加雇佣人员50%时间！",
      "阳光劳保计划~降低雇佣人员20%费用！"
    };
    this.monthlyReport = new int[12][8];
    this.shopReport = new int[5][4];
    this.fontSize = 20;
    this.frameY = 160;
    this.messageTexts = new String[] {
      "正在施工,请稍后！",
      "未开启，不能选择！",
      "已经雇佣！",
      "金钱不足！",
      "该活动已经在进行中！",
      "已经达到上限数量！",
      "已经研发成功！",
      "正在研发中,请稍后！",
      "已经建造，不能重复建造！",
      "是否真的要拆除？",
      "未开启，不能选择,请到《规划设计院》选择对应项目研发成功后，方可开启！",
      "未开启，不能选择,请到《科研中心》->《宣传研发》选择对应项目研发成功后，方可开启！",
      "未开启，不能选择,请到《科研中心》->《科研技术》选择对应项目研发成功后，方可开启！",
      "未开启，不能选择,请到《科研中心》->《商品研发》选择对应项目研发成功后，方可开启！",
      "未开启，不能选择,请到《培训学院》选择对应项目研发成功后，方可开启！",
      "通过使用2，4，6，8键进行上左右下的对应操作，5键和导航键为确认，左软键为商店菜单,右软键为快捷菜单。",
      "游戏中进入区域建造后，在金钱条件满足的情况下，点击相应的建筑物后就可以建造该建筑物了。部分建筑物的开启需要在规划设计院中进行研究后才可以开启该选项。",
      "点击进入社区管理选项后，点击相应的建筑物后出现选择菜单。选择拆除选项后可以拆除该建筑物。",
      "游戏中点击社区管理选项后，会在屏幕中出现一个指向标。玩家可以2，4，6，8键来移动指向标。将指向标移动在某个建筑物后点击5键可以开启管理选项菜单。在住宅楼建筑物上没有管理选项。",
      "游戏中每个月末会有财务状况统计，玩家可以点击财务报表统计才看当前的财务状况。",
      "游戏中，在屏幕最右上角上会有人气的显示。前一个数字表示当前人气，后一个数字表示最大人气数值上限。我们可以建造住宅式设施来增加人气，人气的提高可以增加社区内消费量",
      "无记录！",
      "保存成功！",
      "请在主菜单中点击方向键移动光标点击“区域建造”选项，点击5键或左软件确定！",
      "请点击方向键将光标移动到“住宅楼”选项，点击5键或左软件确定！",
      "请建造超级市场！",
      "请点击“社区管理”选项，进行设施管理！",
      "通过2， 4，6，8或上下左右来移动光标到“超级市场”建筑上，点击确定键进入设施管理菜单。",
      "请点击“采购商品”选项！",
      "请点击确定键添加商品。",
      "请点击“雇佣人员”选项！",
      "请点击雇佣一个人。",
      "请点击“宣传活动”选项！",
      "请点击一个宣传活动。",
      "该商品已经上架，请选择其他商品！",
      "该院已经有其他项目在研发,请稍后！",
      "请点击发传单选项！",
      "未达到研发条件！",
      "研发完跃层复式后才可研发此项！",
      "建造完公寓后才可研发此项！",
      "建造完跃层复式后才可研发此项！",
      "研发完立体式展柜后才可研发此项！",
      "",
      "外星人登陆地球，城市人气消费水平急剧上升！",
      "H Y N Q型禽流感爆发，居民疯抢医药！",
      "市长与秘书莫妮卡私会被抓，城市人气直线下降！",
      "美食城爆发“瘦肉精”事件，美食城出现生存危机！",
      "购物广场突然电线短路，近期将会停业整顿。",
      "近期发现车辆轮胎存在严重质量问题，人们已经逐渐开始持币待购！",
      "超级市场促销活动开始，市民纷纷前来抢购！",
      "该宣传不能在该建筑物使用！",
      "城市被评为“最舒适的城市”荣誉称号，政府拨款大力支持市长！",
      "请建造规划设计院！",
      "通过2， 4，6，8或上下左右来移动光标到“规划设计院”建筑上，点击确定键进入设施管理菜单。",
      "请选择规划设计院！",
      "请研发购物广场！",
      "已开启！",
      "请选择第一种商品！"
    };
    this.messagePersistent = false;
    this.cashPopups = new int[10][2];
    try {
      // Load failures are caught silently, leaving unloaded slots null; the four buttonImages
      // slots are the indices setButtons accepts, with a negative index meaning no button.
      this.boxImages = new Image[1];
      this.boxImages[0] = Image.createImage("/menu/ruanjiankuang.png");
      this.buttonImages = new Image[4];
      this.buttonImages[0] = Image.createImage("/wenzi/queren.png");
      this.buttonImages[1] = Image.createImage("/wenzi/fanhui.png");
      this.buttonImages[2] = Image.createImage("/wenzi/guanbi.png");
      this.buttonImages[3] = Image.createImage("/wenzi/guyong.png");
    }
    catch (Exception e) { }
    
    // The hard-coded date fields are overwritten by the device clock; hourTicks keeps its value of 10.
    Calendar cal = Calendar.getInstance();
    year = cal.get(Calendar.YEAR);
    // Calendar.MONTH counts from 0, so 1 is added to get 1..12.
    month = (cal.get(Calendar.MONTH) + 1);
    day = cal.get(Calendar.DAY_OF_MONTH);
  }
  
  /**
   * Fills three rows of 13 glyphs and reuses an existing array; a failed load skips the remaining
   * loads and only prints the stack trace.
   */
  private void loadNumberImages()
  {
    try
    {
      if (this.numberImages == null) {
        this.numberImages = new Image[3][13];
      }
      // Digits 0..9 use a zero-padded two-digit suffix, so glyph 3 of the first style comes from
      // /num/sz03.png.
      for (int i = 0; i < 10; i++)
      {
        this.numberImages[0][i] = Image.createImage(new StringBuffer().append("/num/sz0").append(i).append(".png").toString());
        this.numberImages[1][i] = Image.createImage(new StringBuffer().append("/num/szl0").append(i).append(".png").toString());
        this.numberImages[2][i] = Image.createImage(new StringBuffer().append("/num/szh0").append(i).append(".png").toString());
      }
      // Slots 10..12 use the number as it is, giving /num/sz10.png through /num/sz12.png.
      for (int i = 10; i < 13; i++)
      {
        this.numberImages[0][i] = Image.createImage(new StringBuffer().append("/num/sz").append(i).append(".png").toString());
        this.numberImages[1][i] = Image.createImage(new StringBuffer().append("/num/szl").append(i).append(".png").toString());
        this.numberImages[2][i] = Image.createImage(new StringBuffer().append("/num/szh").append(i).append(".png").toString());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Draws left to right from x with anchor 20 (TOP|LEFT), advancing 5 pixels per digit; for 305 it
   * draws 3 at x, 0 at x+5 and 5 at x+10.
   */
  public final void drawNumber(Graphics g, int x, int y, int number, int type)
  {
    if (this.numberImages == null) {
      loadNumberImages();
    }
    // negative values select a symbol glyph instead of a digit
    if (number < 0)
    {
      // -n draws glyph n, so only -1 to -12 have a glyph in the 13-slot row.
      g.drawImage(this.numberImages[type][Math.abs(number)], x, y, 20);
      return;
    }
    // Digits come from the decimal string one character at a time, which is why negative values
    // must be handled above.
    String s = String.valueOf(number);
    for (int i = 0; i < s.length(); i++)
    {
      g.drawImage(this.numberImages[type][Integer.parseInt(s.substring(i, i + 1))], x, y, 20);
      x += 5;
    }
  }
  
  /**
   * Draws a ending at x, glyph 12 starting at x, then b from x+6; for a=12 and b=99 at x=100, the
   * digits of 12 end at 100 and 95, the separator starts at 100, and 99 is drawn at 106 and 111.
   */
  public final void drawNumberWithLabel(Graphics g, int a, int b, int x, int y)
  {
    drawNumberRightAligned(g, x, y, a, 0);
    drawNumber(g, x, y, -12, 0);
    drawNumber(g, x + 6, y, b, 0);
  }
  
  /**
   * Mirrors drawNumber with anchor 24 (TOP|RIGHT), drawing the lowest digit first at x and moving
   * 5 pixels left per digit.
   */
  public final void drawNumberRightAligned(Graphics g, int x, int y, int number, int type)
  {
    if (this.numberImages == null) {
      loadNumberImages();
    }
    if (number < 0)
    {
      g.drawImage(this.numberImages[type][Math.abs(number)], x, y, 24);
      return;
    }
    int divisor = 1;
    String s = String.valueOf(number);
    // The string only supplies the digit count; each digit is computed as number / divisor % 10,
    // so for 305 at x=100 the loop draws 5 at 100, 0 at 95 and 3 at 90.
    for (int length = s.length(); length > 0; length--)
    {
      g.drawImage(this.numberImages[type][(number / divisor % 10)], x, y, 24);
      x -= 5;
      divisor *= 10;
    }
  }
  
  /**
   * A failed load prints a message and leaves the remaining slots null.
   */
  private void loadFrameImages()
  {
    try
    {
      this.frameImages = new Image[9];
      for (int i = 0; i < 8; i++) {
        this.frameImages[i] = Image.createImage(new StringBuffer().append("/menu/kuang").append(i + 1).append(".png").toString());
      }
      this.frameImages[8] = Image.createImage("/menu/biaokuang.png");
    }
    catch (Exception e)
    {
      System.out.println("Load BGImage ERR!");
    }
  }
  
  /**
   * Animates a frame centred at x=120 and frameY, growing or shrinking by 16 pixels a call, so it
   * must be called once per painted frame. While closing it releases frameImages at zero height,
   * and the next call reloads them.
   */
  public final void drawExpandingFrame(Graphics g, int width, int height)
  {
    if (this.frameImages == null) {
      loadFrameImages();
    }
    // Closing shrinks by 16 per call, and frameReady is set and the images dropped only on the
    // call after the height reaches 0, so the close shows as finished one call later.
    if (this.frameCloseRequested)
    {
      if (this.frameHeight > 0) {
        this.frameHeight -= 16;
      } else {
        this.frameHeight = 0;
        this.frameImages = null;
        this.frameReady = true;
      }
    }
    else if (this.frameHeight < height - 16) {
      this.frameHeight += 16;
    } else {
      this.frameHeight = height - 16;
      // frameReady is only ever set in this method; handleOptionKey and handleHelpKey clear it
      // when they request a close.
      this.frameReady = true;
    }
    if (this.frameHeight != 0)
    {
      g.setColor(255, 184, 47);
      // The clip limits the tiled edges to the frame width, so the last of the width / 24 + 1
      // tiles is cut off at the right edge.
      g.setClip(120 - width / 2, this.frameY - height / 2 - 8, width, height + 16);
      g.fillRect(120 - width / 2, this.frameY - this.frameHeight / 2, width, this.frameHeight);
      for (int i = 0; i < width / 24 + 1; i++)
      {
        // Anchor 36 is BOTTOM|LEFT, so top tiles sit just above the fill; bottom tiles use anchor
        // 20 to sit just below it.
        g.drawImage(this.frameImages[1], 120 - width / 2 + i * 24, this.frameY - this.frameHeight / 2, 36);
        g.drawImage(this.frameImages[6], 120 - width / 2 + i * 24, this.frameY + this.frameHeight / 2, 20);
      }
      for (int i = 0; i < this.frameHeight / 8 + 1; i++)
      {
        g.drawImage(this.frameImages[3], 120 - width / 2, this.frameY - this.frameHeight / 2 + i * 8, 20);
        g.drawImage(this.frameImages[4], 120 + width / 2, this.frameY - this.frameHeight / 2 + i * 8, 24);
      }
      // The clip is reset before the corners are drawn so that they can extend past the clipped
      // area.
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.frameImages[0], 120 - width / 2, this.frameY - this.frameHeight / 2, 36);
      g.drawImage(this.frameImages[2], 120 + width / 2, this.frameY - this.frameHeight / 2, 40);
      g.drawImage(this.frameImages[5], 120 - width / 2, this.frameY + this.frameHeight / 2, 20);
      g.drawImage(this.frameImages[7], 120 + width / 2, this.frameY + this.frameHeight / 2, 24);
    }
  }
  
  /**
   * left true sets slideDirection 0, which slides the buttons down out of view, and false slides
   * them up into view; b1 and b2 index buttonImages, and a negative value omits that side.
   */
  public final void setButtons(boolean left, int b1, int b2)
  {
    if (left) {
      this.slideDirection = 0;
    } else {
      this.slideDirection = 1;
    }
    this.leftButton = b1;
    this.rightButton = b2;
  }
  
  /**
   * Boxes are anchored by their bottom at y 338 - slideOffset, so at offset 0 they sit below the
   * 320-pixel screen and at 18 their bottom meets its edge; at 3 pixels per call a full slide
   * takes six calls. Anchors 36 and 40 pin the boxes to the left and right corners, and 33 centres
   * each label at x 20 or 220.
   */
  public final void drawButtons(Graphics g)
  {
    int b1 = this.leftButton;
    int b2 = this.rightButton;
    int slide = this.slideOffset;
    if (b1 >= 0)
    {
      g.drawImage(this.boxImages[0], 0, 338 - slide, 36);
      g.drawImage(this.buttonImages[b1], 20, 338 - slide, 33);
    }
    g.setClip(0, 0, 240, 320);
    if (b2 >= 0)
    {
      g.drawImage(this.boxImages[0], 240, 338 - slide, 40);
      g.drawImage(this.buttonImages[b2], 220, 338 - slide, 33);
    }
    g.setClip(0, 0, 240, 320);
    // The offset moves after drawing, so the change shows on the next call.
    if (this.slideDirection == 1)
    {
      if (this.slideOffset < 18)
      {
        this.slideOffset += 3;
        if (this.slideOffset > 18) {
          this.slideOffset = 18;
        }
      }
    }
    else if (this.slideOffset > 0)
    {
      this.slideOffset -= 3;
      if (this.slideOffset < 0) {
        this.slideOffset = 0;
      }
    }
  }
  
  /**
   * Two-row options menu. Keys are matched as both the digit key code (50/52/54/56 for 2/4/6/8)
   * and the negative directional code. Row 0 steps the music volume (sound.frame) in units of 20
   * between 0 and 100, and row 1 toggles viewMode between 0 and 1.
   */
  public final void handleOptionKey(int keyCode)
  {
    switch (keyCode)
    {
    case -6: 
    case -7: 
      // Both soft keys close the menu; the frame then shrinks through drawExpandingFrame until
      // frameReady is set again.
      this.frameCloseRequested = true;
      this.frameReady = false;
      setButtons(true, 0, 1);
      break;
    case 54: 
    case -4: 
      if (this.optionCursor == 0)
      {
        if (Main.game.sound.frame >= 100) {
          break;
        }
        Main.game.sound.frame += 20;
        // Reaching 20 means the value just left 0, so the music is started rather than only
        // updated.
        if (Main.game.sound.frame == 20) {
          Main.game.sound.play(Main.game.sound.startFrame);
        }
        Main.game.sound.update();
      }
      else
      {
        // On row 1 the right and left keys both flip viewMode in the same way.
        if (Main.game.viewMode == 1) {
          Main.game.viewMode = 0;
        } else {
          Main.game.viewMode = 1;
        }
        break;
      }
      break;
    case 52: 
    case -3: 
      if (this.optionCursor == 0)
      {
        if (Main.game.sound.frame <= 0) {
          break;
        }
        Main.game.sound.frame -= 20;
        // Back at 0 the music is stopped instead of updated, mirroring the start at 20.
        if (Main.game.sound.frame == 0) {
          Main.game.sound.reset();
        } else {
          Main.game.sound.update();
        }
      }
      else
      {
        if (Main.game.viewMode == 1) {
          Main.game.viewMode = 0;
        } else {
          Main.game.viewMode = 1;
        }
        break;
      }
      break;
    case 50: 
    case -1: 
      // Up from row 0 wraps to row 1 and down from row 1 wraps to row 0, so with two rows both
      // keys just swap the row.
      this.optionCursor = (this.optionCursor > 0 ? this.optionCursor - 1 : 1);
      break;
    case 56: 
    case -2: 
      this.optionCursor = (this.optionCursor < 1 ? this.optionCursor + 1 : 0);
    }
  }
  
  /**
   * Loads the 14 option images once, then opens a 120x128 frame and draws the contents only once
   * the frame has finished opening; after a finished close it draws nothing more.
   */
  public final void drawOptionPopup(Graphics g)
  {
    if (this.optionImages == null)
    {
      try
      {
        this.optionImages = new Image[14];
        this.optionImages[0] = Image.createImage("/wenzi/pop4.png");
        for (int i = 1; i < 6; i++) {
          this.optionImages[i] = Image.createImage(new StringBuffer().append("/menu/op").append(i).append(".png").toString());
        }
        this.optionImages[6] = Image.createImage("/all/dui.png");
        this.optionImages[7] = Image.createImage("/all/dui2.png");
        this.optionImages[8] = Image.createImage("/all/cuo.png");
        this.optionImages[9] = Image.createImage("/all/cuo2.png");
        this.optionImages[10] = Image.createImage("/wenzi/kuaijie_02.png");
        this.optionImages[11] = Image.createImage("/wenzi/kuaijie_24.png");
        this.optionImages[12] = Image.createImage("/all/jiantou.png");
        this.optionImages[13] = Image.createImage("/all/jiantou2.png");
      }
      catch (Exception e)
      {
        System.out.println("Load OPTIONImage ERR!");
      }
    }
    drawExpandingFrame(g, 120, 128);
    if (this.frameReady && this.frameCloseRequested) {
      return;
    }
    if (this.frameReady)
    {
      g.drawImage(this.frameImages[8], 120, this.frameY - this.frameHeight / 2 - 5, 17);
      g.drawImage(this.optionImages[0], 120, this.frameY - this.frameHeight / 2, 17);
      g.setColor(0xffffff);
      // The white highlight bar moves 30 pixels per row, so row 0 sits 50 and row 1 sits 80 pixels
      // below the frame top, matching the two label images.
      g.fillRect(64, this.frameY - this.frameHeight / 2 + 50 + 30 * this.optionCursor, 112, 13);
      g.drawImage(this.optionImages[10], 93, this.frameY - this.frameHeight / 2 + 50, 17);
      // One marker per 20 units of sound.frame, giving 0 to 5 markers from op1..op5.
      for (int i = 0; i < Main.game.sound.frame / 20; i++) {
        g.drawImage(this.optionImages[(i + 1)], 132 + i * 6, this.frameY - this.frameHeight / 2 + 50 + 13, 33);
      }
      // The arrows flank the volume markers only while row 0 is selected.
      if (this.optionCursor == 0)
      {
        g.drawImage(this.optionImages[12], 128, this.frameY - this.frameHeight / 2 + 54 + 30 * this.optionCursor, 24);
        g.drawImage(this.optionImages[13], 162, this.frameY - this.frameHeight / 2 + 54 + 30 * this.optionCursor, 20);
      }
      g.drawImage(this.optionImages[11], 93, this.frameY - this.frameHeight / 2 + 80, 17);
      // viewMode 0 or 1 picks the highlighted image in each pair: 7 and 8 for 0, 6 and 9 for 1.
      g.drawImage(this.optionImages[(7 - Main.game.viewMode)], 135, this.frameY - this.frameHeight / 2 + 80 + 13, 33);
      g.drawImage(this.optionImages[(8 + Main.game.viewMode)], 155, this.frameY - this.frameHeight / 2 + 80 + 13, 33);
    }
  }
  
  /**
   * While a help message is open, keys -5, 53, -6 and -7 zero messageTimer so that the next
   * completed drawMessage dismisses it, and every other key is ignored. Otherwise -5, 53 or -6
   * shows help text 15 + helpCursor, -7 starts closing the popup, and the up and down keys move
   * helpCursor through 0..5 with wrap-around.
   */
  public final void handleHelpKey(int keyCode)
  {
    if (this.helpOpen)
    {
      if ((keyCode == -5) || (keyCode == 53) || (keyCode == -6) || 
        (keyCode == -7))
      {
        this.messageTimer = 0;
        this.helpOpen = false;
      }
      return;
    }
    switch (keyCode)
    {
    case -5: 
    case -6: 
    case 53: 
      showMessage(15 + this.helpCursor);
      this.helpOpen = true;
      break;
    case -7: 
      this.frameCloseRequested = true;
      this.frameReady = false;
      setButtons(true, 0, 1);
      break;
    case -1: 
    case 50: 
      this.helpCursor = (this.helpCursor > 0 ? this.helpCursor - 1 : 5);
      break;
    case -2: 
    case 56: 
      this.helpCursor = (this.helpCursor < 5 ? this.helpCursor + 1 : 0);
    }
  }
  
  /**
   * Opens a 120x148 frame and loads the seven help images on first use; rows are 18 pixels apart
   * starting 22 below the frame top, and the white bar follows helpCursor with the same spacing.
   */
  public final void drawHelpPopup(Graphics g)
  {
    drawExpandingFrame(g, 120, 148);
    if (this.helpImages == null)
    {
      try
      {
        this.helpImages = new Image[7];
        this.helpImages[0] = Image.createImage("/zcd/x5.png");
        for (int i = 0; i < 6; i++) {
          this.helpImages[(i + 1)] = Image.createImage(new StringBuffer().append("/wenzi/bz").append(i).append(".png").toString());
        }
      }
      catch (Exception e)
      {
        System.out.println("Load BGImage ERR!");
      }
    }
    // helpImages is released when the close finishes and reloaded on the next open.
    if (this.frameReady && this.frameCloseRequested) {
      this.helpImages = null;
      return;
    }
    if (this.frameReady)
    {
      g.drawImage(this.frameImages[8], 120, this.frameY - this.frameHeight / 2 - 5, 17);
      g.drawImage(this.helpImages[0], 120, this.frameY - this.frameHeight / 2, 17);
      g.setColor(0xffffff);
      g.fillRect(64, this.frameY - this.frameHeight / 2 + 22 + 18 * this.helpCursor, 112, 13);
      for (int i = 0; i < 6; i++) {
        g.drawImage(this.helpImages[(i + 1)], 120, this.frameY - this.frameHeight / 2 + 22 + i * 18, 17);
      }
    }
  }
  
  /**
   * Restarts the box opening from zero width. The text is laid out by drawMessage only while
   * wrappedLines is null, so a new id takes effect once any message already on screen has been
   * dismissed.
   */
  public final void showMessage(int messageId)
  {
    this.messageOffset = 0;
    this.messageIndex = messageId;
    this.messageVisible = true;
  }
  
  /**
   * Each call either widens the box by 32 pixels or, once it is fully open, draws the text and
   * counts down. From 0 the width goes 32, 64 up to 224, then 256 is clamped to 240, so the text
   * first appears on the ninth call.
   */
  public final void drawMessage(Graphics g)
  {
    if (this.wrappedLines == null)
    {
      // Lines wrap at 220 pixels, leaving 10-pixel margins in the 240-wide box, since text is
      // drawn from x = 10.
      this.wrappedLines = TextWrapper.wrap(this.messageTexts[this.messageIndex], GameFont.font, 220, "");
      this.lineCount = this.wrappedLines.size();
      // a single line still gets a two-line box
      if (this.lineCount == 1) {
        this.lineCount = 2;
      }
      // A non-persistent message stays about 200 frames after its box has fully opened; a
      // persistent one waits for handleHelpKey to zero the timer.
      this.messageTimer = 200;
      if (this.messagePersistent) {
        setButtons(false, 0, 1);
      }
    }
    // The box is lineHeight * lineCount + 10 tall, and lines are stacked from 160 - lineHeight *
    // lineCount / 2; with lineHeight 20 and three lines the box is 70 tall and the lines start at
    // y 130, 150 and 170.
    if (drawSizedFrame(g, 240, GameFont.lineHeight * this.lineCount + 10, this.messageOffset))
    {
      g.setColor(149, 84, 98);
      for (int i = 0; i < this.wrappedLines.size(); i++) {
        g.drawString((String)this.wrappedLines.elementAt(i), 10, 160 - GameFont.lineHeight * this.lineCount / 2 + GameFont.lineHeight * i, 20);
      }
      if (!this.messagePersistent) {
        this.messageTimer -= 1;
      }
      if (this.messageTimer <= 0)
      {
        // Dismissal also clears helpOpen and messagePersistent, so the next message is
        // non-persistent unless the caller sets the flag again.
        this.helpOpen = false;
        this.messagePersistent = false;
        this.messageVisible = false;
        this.wrappedLines = null;
      }
    }
    else if (this.messageOffset < 240)
    {
      this.messageOffset += 32;
      if (this.messageOffset > 240) {
        this.messageOffset = 240;
      }
    }
  }
  
  /**
   * Draws the same bordered box as drawExpandingFrame, but at a fixed height and opened sideways:
   * clipWidth is the visible width centred on x 120, and the result is true once it reaches width.
   * It keeps no state of its own, so the caller steps clipWidth, as drawMessage does with
   * messageOffset.
   */
  public final boolean drawSizedFrame(Graphics g, int width, int height, int clipWidth)
  {
    if (this.frameImages == null) {
      loadFrameImages();
    }
    g.setColor(255, 184, 47);
    g.setClip(120 - clipWidth / 2, this.frameY - height / 2 - 8, clipWidth, height + 16);
    g.fillRect(120 - clipWidth / 2, this.frameY - height / 2, clipWidth, height);
    // The tile count comes from the full width while the positions start at the clipped left edge,
    // so the tiles cover the box at any opened width.
    for (int i = 0; i < width / 24 + 1; i++)
    {
      g.drawImage(this.frameImages[1], 120 - clipWidth / 2 + i * 24, this.frameY - height / 2, 36);
      g.drawImage(this.frameImages[6], 120 - clipWidth / 2 + i * 24, this.frameY + height / 2, 20);
    }
    for (int i = 0; i < height / 8 + 1; i++)
    {
      g.drawImage(this.frameImages[3], 120 - clipWidth / 2, this.frameY - height / 2 + i * 8, 20);
      g.drawImage(this.frameImages[4], 120 + clipWidth / 2, this.frameY - height / 2 + i * 8, 24);
    }
    g.setClip(0, 0, 240, 320);
    g.drawImage(this.frameImages[0], 120 - clipWidth / 2, this.frameY - height / 2, 36);
    g.drawImage(this.frameImages[2], 120 + clipWidth / 2, this.frameY - height / 2, 40);
    g.drawImage(this.frameImages[5], 120 - clipWidth / 2, this.frameY + height / 2, 20);
    g.drawImage(this.frameImages[7], 120 + clipWidth / 2, this.frameY + height / 2, 24);
    if (clipWidth >= width) {
      return true;
    }
    return false;
  }
  
  /**
   * Positive events go into a ring of 10 slots, with the oldest overwritten after the tenth.
   * Otherwise the amount is taken off cash, with no lower bound applied.
   */
  public final void changeCash(boolean isPositive, int amount)
  {
    // A positive amount only records a popup and leaves cash unchanged here.
    if (isPositive)
    {
      this.cashPopups[this.cashPopupIndex][0] = amount;
      this.cashPopups[this.cashPopupIndex][1] = 0;
      // After slot 9 the index wraps to 0, so an eleventh positive event overwrites the first.
      this.cashPopupIndex += 1;
      if (this.cashPopupIndex > this.cashPopups.length - 1) {
        this.cashPopupIndex = 0;
      }
    }
    else
    {
      this.cash -= amount;
    }
  }
}
