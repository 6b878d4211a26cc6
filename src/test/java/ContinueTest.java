/*
 * Starts at the menu with bytes {3, 2} passed under "planelevel", so RIGHT from entry 0 stops at
 * entry 1, the entry the no-save menu skips. Selecting it opens dialog type 3, and LEFT_SOFT
 * refuses, leaving the menu shown with stageIndex 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void refusedContinueReturnsToTheMenu() throws Exception {
        PlaneCanvas canvas = Phone.startAtMenu("planelevel", new byte[]{3, 2});
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("menuIndex"));
        Phone.press(Phone.SELECT);
        assertEquals(10, PlaneCanvas.subState);
        assertEquals(3, canvas.dialogType);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, PlaneCanvas.subState);
        assertEquals(0, PlaneCanvas.stageIndex);
    }
}
