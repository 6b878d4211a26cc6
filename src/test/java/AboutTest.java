/*
 * From menu entry 0, three LEFT presses and SELECT open the about screen (subState 5), whose
 * aboutTexts[0] must hold the version label; RIGHT_SOFT then returns to the menu, subState -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void showsTheConfiguredText() throws Exception {
        Phone.startAtMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(5, PlaneCanvas.subState);
        assertTrue(PlaneCanvas.aboutTexts[0].contains("版本"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, PlaneCanvas.subState);
    }
}
