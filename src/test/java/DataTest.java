/*
 * Checks the tables read from /res against each other, the region images each stage cuts from its
 * sheets, and how the tile map scrolls and draws. All tests share one canvas started once in
 * @BeforeClass. PlaneCanvas.stageIndex, regionImages and the TileMap fields are static and carry
 * from one test to the next, so each test that cuts images sets the stage and nulls regionImages
 * before calling loadMapTiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files as the game reads them, the images cut from the sheets, and the map. */
public class DataTest {

    private static PlaneCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // startStopped gives a canvas whose data tables are filled; tests call its loaders
        // directly.
        canvas = Phone.startStopped();
    }

    @Test
    public void stagesHoldSpawnableObjectsAndABossThatClears() {
        // One entry per stage, the same five stages that GameData.stageResources lists.
        assertEquals(5, PlaneCanvas.levelData.length);
        for (short[][] stage : PlaneCanvas.levelData) {
            int bosses = 0;
            for (short[] object : stage) {
                // Each object has five shorts: [0] indexes npcStats and npcPaths, and [3] must lie
                // in 0 to 3 and [4] in 0 to 7.
                assertEquals(5, object.length);
                short[] npc = GameData.npcStats[object[0]];
                assertTrue(object[3] >= 0 && object[3] <= 3 && object[4] >= 0 && object[4] <= 7);
                assertTrue(GameData.npcPaths[object[0]].length > 0);
                // npc[13] is a drop: an index into the same stage's object list, whose npc must be
                // kind 0. For example npc 4 drops entry 0, so stage[0][0] must name a kind 0 npc
                // such as 0, 1 or 2.
                if (npc[13] != -1) {
                    assertEquals(0, GameData.npcStats[stage[npc[13]][0]][1]);
                }
                // Kind 2 is the boss. Its effect layout's last row must start after tick 30; npc 7
                // uses layout 4, whose last row starts at tick 34.
                if (npc[1] == 2) {
                    bosses++;
                    short[][] layout = GameData.effectLayouts[npc[11]];
                    assertTrue(layout[layout.length - 1][3] > 30);
                }
            }
            // Every stage holds exactly one boss.
            assertEquals(1, bosses);
        }
    }

    @Test
    public void everyDrawnSpriteHasActionsAndRegions() {
        // Lower bounds on what ammo.map and the sprite tables must hold: at least 72 sprites and
        // 22 ammo types.
        assertTrue(GameData.npcItems.length >= 72);
        assertTrue(GameData.ammo.length >= 22);
        for (short[][] type : GameData.ammo) {
            for (short[] row : type) {
                // A bullet row needs at least 14 values; its first is a sprite id with two states
                // in actionLists, while npc sprites need four.
                assertTrue(row.length >= 14);
                assertEquals(2, GameData.actionLists[row[0]].length);
            }
        }
        for (short[] npc : GameData.npcStats) {
            assertEquals(4, GameData.actionLists[npc[0]].length);
        }
        for (short[][][] sprite : GameData.npcItems) {
            for (short[][] action : sprite) {
                for (short[] frame : action) {
                    // Frames are (region row, dx, dy) triples, so every third value must be a
                    // valid Midlet.resources row for drawAction's regionImages lookup.
                    for (int i = 0; i < frame.length; i += 3) {
                        assertTrue(frame[i] < Midlet.resources.length);
                    }
                }
            }
        }
        // Weapons keep an interval of at least 1 for many loops of the stages.
        for (short[][] weapons : GameData.npcWeapons) {
            for (short[] weapon : weapons) {
                // Rows with shots 0 are skipped. For the rest, integer division needs an interval
                // of at least 20: npc 7's second row, interval 30, gives 1 and passes, while an
                // interval of 19 would give 0 and fail.
                assertTrue(weapon[2] == 0 || weapon[1] / 20 >= 1);
            }
        }
    }

    @Test
    public void eachStageCutsTheRegionsOfItsSheets() {
        // For each stage, regionImages is cleared so loadMapTiles cuts afresh, then every
        // resources row is checked.
        for (int stage = 0; stage < 5; stage++) {
            PlaneCanvas.stageIndex = stage;
            PlaneCanvas.regionImages = null;
            canvas.loadMapTiles();
            for (int row = 0; row < Midlet.resources.length; row++) {
                short[] region = Midlet.resources[row];
                boolean listed = false;
                for (short sheet : GameData.stageResources[stage]) {
                    // A row is listed if its sheet id matches any sheet the stage loads; |= keeps
                    // a match found earlier in the loop.
                    listed |= GameData.resIds[sheet] == region[0];
                }
                Image image = PlaneCanvas.regionImages[row];
                // Stage 0 loads sheets 0 and 1 but not 2 or 3, so rows 2 and 3 must stay null
                // there, while rows of loaded sheets get images the size in columns 3 and 4.
                if (listed) {
                    assertEquals(region[3], image.getWidth());
                    assertEquals(region[4], image.getHeight());
                } else {
                    assertNull(image);
                }
            }
        }
    }

    @Test
    public void mapLoadsItsLevelAndCoversTheViewWhileScrolling() {
        // Stage 1 centred at y 5984: 384 rows of 16-pixel tiles give a map 6144 pixels tall.
        TileMap map = loadStageMap(1, 5984);
        assertEquals(11, TileMap.mapCols);
        assertEquals(384, TileMap.mapRows);
        assertEquals(6144, TileMap.pixelHeight);
        // Cell v draws row tileImageIndex[2 * (v - 1)]: cell 1 reads index 0, row 2, and cell 2
        // reads index 2, row 3, the rows cut from stage 1's two tile sheets, 2 and 3.
        assertEquals(2, GameData.tileImageIndex[0]);
        assertEquals(3, GameData.tileImageIndex[2]);
        for (byte[] row : TileMap.groundTiles) {
            for (byte cell : row) {
                assertTrue(cell == 1 || cell == 2);
            }
        }
        // A 176 by 320 screen; scrollY sits half its height, 160, above the centre.
        Image screen = Image.createImage(176, 320);
        int[] pixels = new int[176 * 320];
        for (int step = 0; step < 40; step++) {
            map.render(screen.getGraphics(), 88, 5984 - step * 5, PlaneCanvas.regionImages);
            // At step 0 the centre 5984 gives scrollY 5824; step 1, centre 5979, gives 5819.
            assertEquals(5824 - step * 5, TileMap.scrollY);
            screen.getRGB(pixels, 0, 176, 0, 0, 176, 320);
            // Every seventh pixel is sampled; none may stay opaque black, so tiles must cover the
            // whole view at every scroll position.
            for (int i = 0; i < pixels.length; i += 7) {
                assertNotEquals("pixel " + i + " at step " + step, 0xff000000, pixels[i]);
            }
        }
        // The view stops at the top of the map.
        map.render(screen.getGraphics(), 88, -50, PlaneCanvas.regionImages);
        // Centre -50 would put the view at -210; scrollY is held at 0.
        assertEquals(0, TileMap.scrollY);
        assertNotNull(GameData.tileImageIndex);
    }

    @Test
    public void emptyCellsScrollInBlackAndAMapSmallerThanTheViewDraws() {
        // Stage 0 is drawn once at 3000, then every cell is emptied and the centre moves up 5
        // pixels.
        TileMap map = loadStageMap(0, 3000);
        Image screen = Image.createImage(176, 320);
        map.render(screen.getGraphics(), 88, 3000, PlaneCanvas.regionImages);
        for (byte[] row : TileMap.groundTiles) {
            Arrays.fill(row, (byte) 0);
        }
        map.render(screen.getGraphics(), 88, 2995, PlaneCanvas.regionImages);
        int[] strip = new int[176 * 5];
        // The top 176 by 5 strip, where the 5-pixel move exposes new rows, must be entirely opaque
        // black.
        screen.getRGB(strip, 0, 176, 0, 0, 176, 5);
        for (int pixel : strip) {
            assertEquals(0xff000000, pixel);
        }
        // A 5 by 4 map of cell 1, 80 by 64 pixels, smaller than the 176 by 320 view in both
        // directions.
        TileMap.groundTiles = new byte[][]{{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}};
        TileMap.mapCols = 5;
        TileMap.mapRows = 4;
        TileMap.pixelWidth = 80;
        TileMap.pixelHeight = 64;
        map.render(screen.getGraphics(), 40, 32, PlaneCanvas.regionImages);
        // Centre (40, 32) would put the view at (-48, -128); both offsets are held at 0 and the
        // map still draws.
        assertEquals(0, TileMap.scrollX);
        assertEquals(0, TileMap.scrollY);
    }

    /** Cuts the stage's tiles and loads its map as a stage start does, centred at (88, centerY). */
    private static TileMap loadStageMap(int stage, int centerY) {
        // Sets the static stage and clears regionImages so loadMapTiles cuts that stage's sheets
        // before loadMap reads its level.
        PlaneCanvas.stageIndex = stage;
        PlaneCanvas.regionImages = null;
        canvas.loadMapTiles();
        TileMap map = new TileMap();
        map.loadMap("/res/mapdata.map", stage, 88, centerY);
        return map;
    }
}
