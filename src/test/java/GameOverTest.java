/*
 * Sets a score of 1234 and deals 1000 damage during play, then waits up to ten seconds for dialog
 * type 1. LEFT_SOFT keeps subState 10 and RIGHT_SOFT refuses, reaching subState 3 with the score
 * ranked first. A name is then entered and SELECT returns to screen state 1, after which record 1
 * of "planescore" must hold the name and score.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void refusedReviveEndsTheRunAndSavesTheName() throws Exception {
        PlaneCanvas canvas = Phone.newGame();
        Player2 player = PlaneCanvas.player;
        // Both changes are made together inside Phone.paused, before the game thread acts on
        // either.
        Phone.paused(() -> {
            player.stats[22] = 1234;
            player.takeDamage(1000);
        });
        Phone.waitFor(() -> PlaneCanvas.subState == 10, 10000);
        assertEquals(1, canvas.dialogType);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(10, PlaneCanvas.subState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, PlaneCanvas.subState);
        // Rank 0 is the top row of the score table, so the name entry is shown.
        assertEquals(0, canvas.playerRank);

        // These four presses enter the name that the record reads back as "AB_", and SELECT saves
        // it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, Phone.screenState());
        RecordStore store = RecordStore.openRecordStore("planescore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record holds the name, then the score as decimal text, each written as a UTF string.
        assertEquals("AB_", in.readUTF());
        assertEquals("1234", in.readUTF());
    }
}
