/*
 * Runs the key, cursor, score and page rules on one stopped canvas, feeding keyPressed and
 * keyReleased directly. With no game loop running, one tick is a call to the private static
 * updateKeys, which turns held keys into per-tick press, release and tap masks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key masks and double presses, cursor moves, score ranking and insertion, text pages. */
public class MenuRulesTest {

    private static PlaneCanvas canvas;
    private static Method updateKeys;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startStopped();
        // updateKeys is private, so it is reached by reflection with setAccessible; invoke gets a
        // null target because the method is static.
        updateKeys = PlaneCanvas.class.getDeclaredMethod("updateKeys");
        updateKeys.setAccessible(true);
    }

    private static void tick() throws Exception {
        updateKeys.invoke(null);
    }

    @Test
    public void keysMapToMasksAndAPressLastsOneTick() throws Exception {
        // The masks are static and carry between tests, so each key test starts from resetKeys.
        PlaneCanvas.resetKeys();
        // Each code sets one bit: -1 to -7 give 1, 2, 4, 8, 16, 1048576 and 2097152, digits and *
        // and # their own bits, and code 8 shares mask 16 with -5. Each key is released before the
        // next so heldKeys holds a single bit.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, '0', '1', '5', '9', '*', '#', 8};
        int[] masks = {1, 2, 4, 8, 16, 1048576, 2097152, 131072, 256, 4096, 65536, 262144, 524288, 16};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            assertEquals("key " + keys[i], masks[i], PlaneCanvas.heldKeys);
            canvas.keyReleased(keys[i]);
        }
        canvas.keyPressed('5');
        tick();
        // 4112 is 4096 plus 16; holding only '5' satisfies it, so any one bit of the argument
        // counts. The press lasts a single tick.
        assertTrue(PlaneCanvas.isKeyPressed(4112));
        tick();
        assertFalse(PlaneCanvas.isKeyPressed(4112));
        assertTrue(PlaneCanvas.isKeyHeld(4096));
        canvas.keyReleased('5');
        tick();
        // The release shows in releasedKeys on the tick after keyReleased, and the key no longer
        // counts as held.
        assertEquals(4096, PlaneCanvas.releasedKeys);
        assertFalse(PlaneCanvas.isKeyHeld(4096));
    }

    @Test
    public void aSecondQuickPressOfTheSameKeyIsATap() throws Exception {
        // Press, release and press of -4 on consecutive ticks make a tap: tappedKeys holds its
        // mask, 8, for that tick only.
        PlaneCanvas.resetKeys();
        canvas.keyPressed(-4);
        tick();
        canvas.keyReleased(-4);
        tick();
        canvas.keyPressed(-4);
        tick();
        assertEquals(8, PlaneCanvas.tappedKeys);
        tick();
        assertEquals(0, PlaneCanvas.tappedKeys);
        // A third quick press starts a new window.
        canvas.keyReleased(-4);
        tick();
        canvas.keyPressed(-4);
        tick();
        assertEquals(0, PlaneCanvas.tappedKeys);
        // Too slow a second press, or another key, is no tap.
        canvas.keyReleased(-4);
        // Waiting tapHoldLimit ticks between release and the next press is too slow for a tap.
        for (int i = 0; i < PlaneCanvas.tapHoldLimit; i++) {
            tick();
        }
        canvas.keyPressed(-4);
        tick();
        assertEquals(0, PlaneCanvas.tappedKeys);
        canvas.keyReleased(-4);
        tick();
        // A press of -3 straight after -4 is a different key, so no tap.
        canvas.keyPressed(-3);
        tick();
        assertEquals(0, PlaneCanvas.tappedKeys);
        canvas.keyReleased(-3);
    }

    @Test
    public void cursorWrapsInOneAndTwoColumns() {
        // moveCursor(count, columns, key) returns {result, new cursorIndex}. With 5 items in 2
        // columns, from 3 key -2 adds 2; 5 is past the end, so it goes to 1, the top of the same
        // column. Key -1 subtracts 2, and from 1 it wraps to 3, the bottom of that column.
        canvas.cursorIndex = 3;
        assertArrayEquals(new int[]{0, 1}, canvas.moveCursor(5, 2, -2));
        assertArrayEquals(new int[]{0, 3}, canvas.moveCursor(5, 2, -1));
        assertArrayEquals(new int[]{0, 1}, canvas.moveCursor(5, 2, -1));
        assertArrayEquals(new int[]{0, 3}, canvas.moveCursor(5, 2, '2'));
        canvas.cursorIndex = 0;
        // With 6 items, moving up from 0 and from 1 wraps to 4 and 5, each column's last row.
        assertArrayEquals(new int[]{0, 4}, canvas.moveCursor(6, 2, -1));
        canvas.cursorIndex = 1;
        assertArrayEquals(new int[]{0, 5}, canvas.moveCursor(6, 2, -1));
        // In one column '6' and '8' step forward, wrapping 5 to 0; -3 and '4' step back, wrapping
        // 0 to 5.
        assertArrayEquals(new int[]{0, 0}, canvas.moveCursor(6, 1, '6'));
        assertArrayEquals(new int[]{0, 1}, canvas.moveCursor(6, 1, '8'));
        assertArrayEquals(new int[]{0, 0}, canvas.moveCursor(6, 1, -3));
        assertArrayEquals(new int[]{0, 5}, canvas.moveCursor(6, 1, '4'));
        // '5' and -6 return result -1 and -7 returns -2, each leaving the index at 5.
        assertArrayEquals(new int[]{-1, 5}, canvas.moveCursor(6, 1, '5'));
        assertArrayEquals(new int[]{-1, 5}, canvas.moveCursor(6, 1, -6));
        assertArrayEquals(new int[]{-2, 5}, canvas.moveCursor(6, 1, -7));
    }

    @Test
    public void scoresRankStrictlyAndInsertInOrder() {
        // Scores 1000 down to 100 are written into rows 0 to 9; findRank compares the player's
        // stats[22] with them.
        canvas.loadScores();
        for (int i = 0; i < 10; i++) {
            canvas.scoreTable[i][2] = String.valueOf(1000 - 100 * i);
        }
        PlaneCanvas.player = new Player2();
        PlaneCanvas.player.load(PlaneCanvas.planeStats[0], 0);
        PlaneCanvas.player.stats[22] = 500;
        canvas.findRank();
        // 500 ties row 5 and ranks 6, after the equal score; 50 is below the last score, 100, so
        // it gets -1.
        assertEquals(6, canvas.playerRank);
        PlaneCanvas.player.stats[22] = 50;
        canvas.findRank();
        assertEquals(-1, canvas.playerRank);

        // Inserting at rank 6 shifts 400 and everything after it down one row, so 100 falls off
        // and row 9 holds 200 with column 0 reading "9".
        canvas.insertScore("500", "NEW");
        assertEquals("500", canvas.scoreTable[5][2]);
        assertEquals("NEW", canvas.scoreTable[6][1]);
        assertEquals("500", canvas.scoreTable[6][2]);
        assertEquals("400", canvas.scoreTable[7][2]);
        assertEquals("200", canvas.scoreTable[9][2]);
        assertEquals("9", canvas.scoreTable[9][0]);
    }

    @Test
    public void textSplitsIntoPagesAtMarksAndByLength() {
        // "A#B#C" splits at each '#' into three pages, and three pageKey(-4) presses stop at the
        // last, page 2.
        canvas.releasePages();
        canvas.paginate("A#B#C", new int[]{0, 0, 0, 160, 150});
        assertEquals(3, canvas.helpPageTotal);
        assertEquals("B", canvas.helpLines.elementAt(1));
        canvas.pageKey(-4);
        canvas.pageKey(-4);
        canvas.pageKey(-4);
        assertEquals(2, canvas.helpPage);
        // While pages exist, a second paginate leaves them unchanged; releasePages is needed
        // before new text takes effect.
        canvas.paginate("ignored", new int[]{0, 0, 0, 160, 150});
        assertEquals(3, canvas.helpPageTotal);

        canvas.releasePages();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            text.append('字');
        }
        // 400 wide characters with no marks span more than one page; their lengths total exactly
        // 400, so no character is lost or repeated across pages.
        canvas.paginate(text.toString(), new int[]{0, 0, 0, 160, 150});
        assertTrue(canvas.helpPageTotal > 1);
        int total = 0;
        for (int i = 0; i < canvas.helpPageTotal; i++) {
            total += ((String) canvas.helpLines.elementAt(i)).length();
        }
        assertEquals(400, total);
        // Pages are released again so later tests start with none.
        canvas.releasePages();
    }
}
