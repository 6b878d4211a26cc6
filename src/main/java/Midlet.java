import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: startApp creates PlaneCanvas once, which makes itself current
 * and runs its own thread.
 */
public class Midlet extends MIDlet {

   public static Midlet instance;

   /**
    * One row per image region: {sheet id (GameData.resIds), x, y, width, height[, transform]}.
    * loadMapTiles cuts each row from its sheet into PlaneCanvas.regionImages; the map and
    * GameData.npcItems refer to regions by row. Transforms 1 to 5 are those of drawRegion.
    */
   public static short[][] resources = {
         {0, 0, 0, 16, 16},
         {1, 0, 0, 16, 16},
         {2, 0, 0, 16, 16},
         {3, 0, 0, 16, 16},
         {4, 0, 0, 24, 24},
         {4, 24, 0, 24, 24},
         {4, 48, 0, 24, 24},
         {5, 0, 0, 16, 16},
         {5, 16, 0, 24, 24},
         {5, 40, 0, 32, 32},
         {5, 72, 0, 56, 48},
         {5, 16, 0, 24, 24, 2},
         {6, 0, 0, 4, 8},
         {6, 4, 0, 8, 12},
         {7, 0, 0, 6, 6},
         {7, 6, 0, 10, 10},
         {8, 0, 0, 12, 12},
         {8, 12, 0, 12, 12},
         {8, 24, 0, 12, 12},
         {9, 0, 0, 8, 8},
         {9, 0, 0, 16, 16},
         {9, 0, 0, 24, 24},
         {9, 0, 0, 32, 32},
         {10, 0, 0, 48, 24},
         {10, 0, 0, 32, 16},
         {11, 0, 0, 32, 32},
         {11, 0, 0, 16, 16},
   };

   private PlaneCanvas canvas;

   public Midlet() {
      instance = this;
   }

   protected void startApp() {
      if (canvas == null) {
         canvas = new PlaneCanvas(this);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public static void exit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
