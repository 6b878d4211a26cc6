/*
 * Clears the first stage by shooting its boss, then clears the second and skips its fly-out with
 * select. After each clear, the stage index and the saved planelevel record must both have moved
 * on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageClearTest {

    @Test
    public void shootingDownTheBossLoadsAndSavesTheNextStage() throws Exception {
        Phone.newGame();
        Phone.clearStage();
        assertSavedAtStage(1);
        // Confirm on the cleared screen advances at once, before the player flies out.
        Phone.waitFor(() -> PlaneCanvas.subState == 1, 30000);
        Phone.shootBoss();
        Phone.key(Phone.SELECT, true);
        assertEquals(0, PlaneCanvas.subState);
        Phone.key(Phone.SELECT, false);
        assertSavedAtStage(2);
    }

    private static void assertSavedAtStage(int stage) throws Exception {
        assertEquals(stage, PlaneCanvas.stageIndex);
        RecordStore store = RecordStore.openRecordStore("planelevel", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // Byte 0 is 2 and byte 1 is the stage; PurchaseTest reads such a record back as
        // difficulty, then stage.
        assertEquals(2, saved[0]);
        assertEquals(stage, saved[1]);
    }
}
