/*
 * SELECT on entry 0 opens plane selection, subState 8, at difficulty 2. Plane 1 is locked:
 * selecting it opens dialog type 0, and refusing returns to selection with planeStats[1][27] still
 * 0 and countdown -1. Plane 0 then starts stage 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void lockedPlaneIsRefusedAndUnlockedPlaneFlies() throws Exception {
        PlaneCanvas canvas = Phone.startAtMenu();
        Phone.press(Phone.SELECT);
        assertEquals(8, PlaneCanvas.subState);
        assertEquals(2, PlaneCanvas.difficulty);

        Phone.press(Phone.RIGHT);
        assertEquals(1, PlaneCanvas.planeType);
        Phone.press(Phone.SELECT);
        assertEquals(10, PlaneCanvas.subState);
        assertEquals(0, canvas.dialogType);
        // The SMS connection sends nothing, so the purchase is refused.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, PlaneCanvas.subState);
        // A refused purchase leaves the plane's entry 27 at 0 and no countdown running.
        assertEquals(0, PlaneCanvas.planeStats[1][27]);
        assertEquals(-1, canvas.countdown);

        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        // Play begins in order: screen state 2, then subState 2 at stage 0, then subState 1 with
        // player.stats[0] at 0.
        Phone.waitFor(() -> Phone.screenState() == 2, 10000);
        Phone.waitFor(() -> PlaneCanvas.subState == 2, 30000);
        assertEquals(0, PlaneCanvas.stageIndex);
        Phone.waitFor(() -> PlaneCanvas.subState == 1, 10000);
        assertEquals(0, PlaneCanvas.player.stats[0]);
    }
}
