/*
 * Checks, with no key pressed, that the screens follow logo (0), intro (3) and main menu (1 with
 * subState -1), with the frame delay cut to 10 to hurry them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoThenIntroThenMainMenu() throws Exception {
        Phone.start();
        assertEquals(0, Phone.screenState());
        PlaneCanvas.frameDelay = 10;
        Phone.waitFor(() -> Phone.screenState() == 3, 10000);
        // The intro ends by itself after its 38 steps.
        Phone.waitFor(() -> Phone.screenState() == 1 && PlaneCanvas.subState == -1, 30000);
    }
}
