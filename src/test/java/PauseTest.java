/*
 * Pauses play with the left soft key, checks that the scroll target stays still over five ticks
 * and that select resumes, then checks that the pause menu's second row leads to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseResumesAndQuitsToTheMenu() throws Exception {
        Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(4, PlaneCanvas.subState);
        int y = TileMap.targetY;
        Phone.ticks(5);
        assertEquals(y, TileMap.targetY);
        Phone.press(Phone.SELECT);
        assertEquals(1, PlaneCanvas.subState);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.screenState());
        assertEquals(-1, PlaneCanvas.subState);
    }
}
