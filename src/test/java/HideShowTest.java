/*
 * Shows a Form over the canvas during play, waits until it is current, then shows the canvas
 * again; the game must come back in subState 4 with heldKeys cleared.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideShowTest {

    @Test
    public void hidingDuringPlayPausesTheGame() throws Exception {
        PlaneCanvas canvas = Phone.newGame();
        Display display = Display.getDisplay(Midlet.instance);
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> display.getCurrent() != canvas, 5000);
        display.setCurrent(canvas);
        Phone.waitFor(() -> PlaneCanvas.subState == 4, 5000);
        assertEquals(0, PlaneCanvas.heldKeys);
    }
}
