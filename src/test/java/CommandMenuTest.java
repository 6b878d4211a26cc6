/*
 * During play, RIGHT_SOFT opens dialog type 2 in subState 10; two DOWN presses move its cursor
 * from 0 to 2, and SELECT there resumes play in subState 1 with player.stats[12] still 0, the
 * purchase refused.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandMenuTest {

    @Test
    public void refusedPurchaseResumesPlay() throws Exception {
        PlaneCanvas canvas = Phone.newGame();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, PlaneCanvas.subState);
        assertEquals(2, canvas.dialogType);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, canvas.dialogCursor);
        Phone.press(Phone.SELECT);
        assertEquals(1, PlaneCanvas.subState);
        assertEquals(0, PlaneCanvas.player.stats[12]);
    }
}
