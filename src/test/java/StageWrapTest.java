/*
 * Starts on the fifth stage by setting stageIndex between plane choice and start, then clears it.
 * Play must wrap to the first stage with difficulty up from 2 to 3.
 */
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
        Phone.clearStage();
        assertEquals(0, PlaneCanvas.stageIndex);
        assertEquals(3, PlaneCanvas.difficulty);
    }
}
