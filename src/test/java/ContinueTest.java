import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void refusedContinueReturnsToTheMenu() throws Exception {
        PlaneCanvas canvas = Phone.start();
        RecordStore store = RecordStore.openRecordStore("planelevel", true);
        store.addRecord(new byte[]{3, 2}, 0, 2);
        store.closeRecordStore();
        Phone.waitFor(() -> Phone.screenState() == 3, 10000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("menuIndex"));
        Phone.press(Phone.SELECT);
        assertEquals(10, PlaneCanvas.subState);
        assertEquals(3, canvas.dialogType);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, PlaneCanvas.subState);
        assertEquals(0, PlaneCanvas.stageIndex);
    }
}
