import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's tables and the drawing and hit-test helpers every unit shares. The tables read from
 * /res are filled by PlaneCanvas (npcPaths, ammo, playTimes, actionLists, npcItems, npcItemIndex)
 * and by TileMap (tileImageIndex); the rest are constant.
 */
public final class GameData {

   /**
    * [npc] = {sprite id, kind (0 pickup or text, 1 unit, 2 boss), facing (0 faces the player),
    * hit points, hit box width, hit box height, contact damage or pickup code (-1 firepower, -2
    * score 50, -3 support), draw layer, unused, full height, spawn rule, effectLayouts index,
    * carried with the scroll (0) or fixed to the map, drop (levelData entry or -1), score}.
    */
   public static short[][] npcStats = {
         {30, 0, 1, 1, 12, 12, -1, 2, 0, 12, 1, 1, 0, -1, 0},
         {31, 0, 1, 1, 12, 12, -2, 2, 0, 12, 1, 1, 0, -1, 0},
         {32, 0, 1, 1, 12, 12, -3, 2, 0, 12, 1, 1, 0, -1, 0},
         {10, 1, 1, 3, 14, 14, 5, 2, 0, 16, 0, 2, 0, -1, 100},
         {11, 1, 1, 8, 22, 22, 8, 2, 0, 24, 0, 3, 0, 0, 200},
         {12, 1, 0, 15, 30, 30, 0, 0, 0, 32, 0, 3, 1, 2, 300},
         {14, 1, 1, 6, 22, 22, 8, 2, 0, 24, 1, 3, 0, 1, 150},
         {13, 2, 1, 120, 54, 46, 10, 2, 0, 48, 0, 4, 0, -1, 5000},
   };

   /**
    * [npc][row] = {ammo, interval, shots (-1 unlimited), timer}. spawnSprite divides the interval
    * by the difficulty.
    */
   public static short[][][] npcWeapons = {
         {{0, 1, 0, 0}},
         {{0, 1, 0, 0}},
         {{0, 1, 0, 0}},
         {{8, 60, 1, 20}},
         {{7, 50, -1, 0}},
         {{7, 60, -1, 0}},
         {{8, 80, 2, 0}},
         {{9, 60, -1, 0}, {7, 30, -1, 10}},
   };

   /** [npc][row] = {movePaths index, repeat count}, from /res/path.map. */
   public static byte[][][] npcPaths;

   /** [ammo][row] = one bullet, from /res/ammo.map; see PlaneCanvas.fireBullets. */
   public static short[][][] ammo;

   public static byte[][][] playTimes;

   /** [sprite][state][dir] = action; a row of one value serves every dir. */
   public static byte[][][] actionLists;

   /** [sprite][action][frame] = (Midlet.resources row, dx, dy) triples. */
   public static short[][][][] npcItems;

   public static short[][] npcItemIndex;

   /** Loading text of each stage, then the dialogue of each stage ('#' starts a page). */
   public static String[] stageTexts = {
         "第一关 海岸防线#敌军正沿海岸线推进，我方雷达站告急。起飞，击退来犯之敌！",
         "第二关 碧海金沙#敌军舰队在海湾集结，穿过沙洲，摧毁他们的空中掩护。",
         "第三关 云中激战#敌机藏身云层之上，保持警惕，找出它们的指挥机。",
         "第四关 荒漠要塞#深入敌后，沙漠里的防空阵地一座接着一座。",
         "第五关 最后决战#敌军总部就在前方，胜败在此一举！",
         "指挥部:这里是指挥部，敌机正在逼近海岸。#飞行员:收到，马上进入战斗空域。#指挥部:小心地面炮台，击落敌机会掉落补给。#飞行员:明白，交给我吧！",
         "指挥部:敌军舰队的护航机已经起飞。#飞行员:看到它们了，数量不少。#指挥部:火力不足时记得呼叫火力支援。#飞行员:收到！",
         "指挥部:云层很厚，雷达几乎失灵。#飞行员:我会用眼睛找到它们。#指挥部:敌人的指挥机就在云层深处。#飞行员:明白，开始搜索！",
         "指挥部:前方是敌人的沙漠要塞。#飞行员:防空火力很猛烈。#指挥部:蓄满能量再释放，可以一举突破。#飞行员:收到，准备突击！",
         "指挥部:这是最后的战斗，敌军总部就在前方。#飞行员:为了胜利，冲啊！#指挥部:全体飞行员，祝你好运！#飞行员:一定完成任务！",
   };

   /** Byte offsets of the PNG sheets in /res/mapdata.spg; sheet i ends where i + 1 starts. */
   public static int[] resOffsets = {0, 79, 158, 237, 316, 424, 576, 654, 731, 814, 912, 1014, 1112};

   /** Id of each sheet, as the first column of Midlet.resources names it. */
   public static short[] resIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

   /** [stage] = the sheets that stage loads: its two tile sheets and every sprite sheet. */
   public static short[][] stageResources = {
         {0, 1, 4, 5, 6, 7, 8, 9, 10, 11},
         {2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
         {0, 2, 4, 5, 6, 7, 8, 9, 10, 11},
         {3, 1, 4, 5, 6, 7, 8, 9, 10, 11},
         {2, 1, 4, 5, 6, 7, 8, 9, 10, 11},
   };

   /** [path] = dx, dy pairs, one pair per tick. */
   public static byte[][] movePaths = {
         {0, 0},
         {0, 1},
         {0, 2},
         {0, 3},
         {0, -3},
         {1, 0},
         {-1, 0},
   };

   /** [layout][row] = {sprite id, dx, dy, start tick}; layout 0 is the player's. */
   public static short[][][] effectLayouts = {
         {{40, 0, 0, 0}, {40, -8, 6, 3}, {40, 8, -6, 6}},
         {{41, 0, 0, 0}},
         {{41, 0, 0, 0}},
         {{40, 0, 0, 0}},
         {{40, 0, 0, 0}, {40, -20, -10, 8}, {40, 20, 10, 16}, {40, -10, 15, 24}, {40, 0, 0, 34}},
   };

   /**
    * [plane][slot][row] = {ammo, interval, shots, timer}; slots 0 to 3 by firepower, 4 the
    * support attack, 5 the charged attack.
    */
   public static short[][][][] planeWeapons = {
         {{{0, 3, -1, 0}}, {{1, 3, -1, 0}}, {{2, 3, -1, 0}}, {{3, 3, -1, 0}}, {{4, 4, -1, 0}}, {{5, 2, -1, 0}}},
         {{{0, 2, -1, 0}}, {{1, 2, -1, 0}}, {{2, 2, -1, 0}}, {{3, 2, -1, 0}}, {{4, 4, -1, 0}}, {{5, 2, -1, 0}}},
         {{{0, 4, -1, 0}, {6, 12, -1, 0}}, {{1, 4, -1, 0}, {6, 12, -1, 0}}, {{2, 4, -1, 0}, {6, 10, -1, 0}},
               {{3, 4, -1, 0}, {6, 8, -1, 0}}, {{4, 4, -1, 0}}, {{5, 2, -1, 0}}},
   };

   /** Level L's tile table in /res/mapdata.item.bin starts at itemOffsets[12 * L + 1]. */
   public static int[] itemOffsets = {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
         20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20,
         30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30,
         40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40,
         50,
   };

   /** Cell value v of the map draws Midlet.resources row tileImageIndex[2 * (v - 1)]. */
   public static short[] tileImageIndex;

   public static int actionFor(int id, int state, int dir) {
      byte[] row = actionLists[id][state];
      return row[row.length == 1 ? 0 : dir];
   }

   /**
    * Draws frame frame of action action of sprite id centred on (x, y) and returns the next frame,
    * 0 after the last. A frame past the end starts again at 0; a region with no image is skipped.
    */
   public static int drawAction(Graphics g, int id, int action, int x, int y, int frame) {
      short[][] frames = npcItems[id][action];
      if (frame >= frames.length) {
         frame = 0;
      }
      short[] parts = frames[frame];
      for (int i = 0; i + 2 < parts.length; i += 3) {
         Image image = PlaneCanvas.regionImages == null ? null : PlaneCanvas.regionImages[parts[i]];
         if (image != null) {
            g.drawImage(image, x + parts[i + 1], y + parts[i + 2], Graphics.HCENTER | Graphics.VCENTER);
         }
      }
      return frame + 1 < frames.length ? frame + 1 : 0;
   }

   /** Boxes are {left, top, right, bottom}; touching edges overlap. */
   public static boolean intersects(int[] a, int[] b) {
      return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
   }

   public static boolean contains(int px, int py, int left, int top, int right, int bottom) {
      return left <= px && px <= right && top <= py && py <= bottom;
   }
}
