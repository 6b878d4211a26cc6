import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageWrapTest {

    @Test
    public void clearingTheFifthStageStartsTheFirstHarder() throws Exception {
        Phone.startAtMenu();
        Phone.press(Phone.SELECT);
        // As a saved game would, start on the fifth stage.
        PlaneCanvas.stageIndex = 4;
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.screenState() == 2 && PlaneCanvas.subState == 1, 30000);
        Player2 player = PlaneCanvas.player;
        int slot = Phone.spawn(7, player.stats[1], player.stats[2] - 150);
        PlaneCanvas.sprites[slot].stats[9] = 1;
        Phone.waitFor(() -> PlaneCanvas.subState == 3, 20000);
        Phone.waitFor(() -> PlaneCanvas.subState == 2, 30000);
        assertEquals(0, PlaneCanvas.stageIndex);
        assertEquals(3, PlaneCanvas.difficulty);
    }
}
