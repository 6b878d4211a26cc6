import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StageClearTest {

    @Test
    public void shootingDownTheBossLoadsTheNextStage() throws Exception {
        Phone.newGame();
        Player2 player = PlaneCanvas.player;
        int slot = Phone.spawn(7, player.stats[1], player.stats[2] - 150);
        PlaneCanvas.sprites[slot].stats[9] = 1;
        Phone.waitFor(() -> PlaneCanvas.subState == 3, 20000);
        Phone.waitFor(() -> PlaneCanvas.subState == 2, 30000);
        assertEquals(1, PlaneCanvas.stageIndex);
        RecordStore store = RecordStore.openRecordStore("planelevel", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(2, saved[0]);
        assertEquals(1, saved[1]);
    }
}
