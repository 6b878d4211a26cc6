/*
 * Menu entry 2 shows aboutTexts[2]. With no save, RIGHT from 0 skips entry 1 to land on 2 and LEFT
 * from 2 skips back to 0; LEFT from 0 wraps to 7 and DOWN from 7 wraps to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void cursorWrapsAndSkipsContinueWithoutASave() throws Exception {
        Phone.startAtMenu();
        assertEquals(PlaneCanvas.aboutTexts[2], ((String[]) Phone.get("menuItems"))[2]);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get("menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get("menuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.get("menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("menuIndex"));
    }
}
