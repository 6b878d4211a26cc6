/*
 * Four LEFT presses from entry 0 reach the help entry, subState 4. Page setup finishes only once
 * helpReady is set, so the test waits for it before paging. RIGHT moves forward, UP stops at page
 * 0, DOWN stops at the last page, and RIGHT_SOFT returns to the menu and clears helpReady.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void pagesForwardAndBackWithinTheText() throws Exception {
        PlaneCanvas canvas = Phone.startAtMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(4, PlaneCanvas.subState);
        Phone.waitFor(() -> canvas.helpReady, 2000);
        assertTrue(canvas.helpPageTotal > 1);
        Phone.press(Phone.RIGHT);
        assertEquals(1, canvas.helpPage);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(0, canvas.helpPage);
        // helpPageTotal + 1 DOWN presses are more than enough to reach the end; the page must stop
        // at helpPageTotal - 1.
        for (int i = 0; i <= canvas.helpPageTotal; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(canvas.helpPageTotal - 1, canvas.helpPage);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, PlaneCanvas.subState);
        assertFalse(canvas.helpReady);
    }
}
