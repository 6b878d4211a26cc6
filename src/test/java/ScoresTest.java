/*
 * Stores ten name and score rows in planescore before the menu reads them and opens the scores
 * screen. Each row must land in columns 1 and 2 of scoreTable in stored order, and leaving the
 * screen must free the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void listsTheTenStoredRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++) {
            // Each row is two writeUTF strings, name then score, the form the table reads them
            // back in.
            out.writeUTF("P" + (char) ('A' + i) + "_");
            out.writeUTF(String.valueOf(1000 - i * 50));
        }
        PlaneCanvas canvas = Phone.startAtMenu("planescore", bytes.toByteArray());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(6, PlaneCanvas.subState);
        assertEquals(10, canvas.scoreList.currentPageSize());
        for (int i = 0; i < 10; i++) {
            assertEquals("P" + (char) ('A' + i) + "_", canvas.scoreTable[i][1]);
            assertEquals(String.valueOf(1000 - i * 50), canvas.scoreTable[i][2]);
        }
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, PlaneCanvas.subState);
        assertNull(canvas.scoreTable);
    }
}
