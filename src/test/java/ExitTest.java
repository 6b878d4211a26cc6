/*
 * LEFT from menu entry 0 wraps to the last entry, 7; holding SELECT there must end the game
 * thread, read from the canvas before the press, within five seconds and leave running false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.startAtMenu();
        Thread loop = (Thread) Phone.get("gameThread");
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.get("menuIndex"));
        Phone.key(Phone.SELECT, true);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertFalse((Boolean) Phone.get("running"));
    }
}
