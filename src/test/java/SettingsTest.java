/*
 * Toggles music in settings with select and with the 5 key and leaves it off. It then starts a
 * stage from the menu and checks that no track player was made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void musicTurnsOffAndOn() throws Exception {
        Phone.startAtMenu();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(3, PlaneCanvas.subState);
        assertEquals(1, PlaneCanvas.musicOn);
        Phone.press(Phone.SELECT);
        assertEquals(0, PlaneCanvas.musicOn);
        Phone.press('5');
        assertEquals(1, PlaneCanvas.musicOn);
        // This third toggle leaves music off for the stage below.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, PlaneCanvas.subState);

        // With the music off a stage starts without loading its track.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.screenState() == 2 && PlaneCanvas.subState == 1, 30000);
        assertNull(MusicPlayer.player);
    }
}
