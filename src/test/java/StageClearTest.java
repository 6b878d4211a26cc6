import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageClearTest {

    @Test
    public void shootingDownTheBossLoadsTheNextStage() throws Exception {
        Phone.newGame();
        Phone.clearStage();
        assertEquals(1, PlaneCanvas.stageIndex);
        RecordStore store = RecordStore.openRecordStore("planelevel", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2, saved[0]);
        assertEquals(1, saved[1]);
    }
}
