/*
 * Buys everything in one run, each payment going to the test connection. A saved game is
 * continued, a second plane is unlocked, four commands are bought from the right soft menu during
 * play, and a revive is taken after a fatal hit. Each purchase adds one payload to
 * Connection.sent, in buying order.
 */
import static org.junit.Assert.assertEquals;
import static java.util.Arrays.asList;

import org.junit.Test;
import org.microemu.cldc.paidsms.Connection;

/**
 * Every purchase paid, through a test-only SMS connection: continue, unlock, the four commands and
 * revive each give what they sell.
 */
public class PurchaseTest {

    /**
     * Opens the right soft menu, moves down row times from the first row and selects; row 0 skips
     * the stage, 1 refills health, 2 sets full firepower and 3 adds three supports.
     */
    private static void command(int row) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void paidPurchasesGiveWhatTheySell() throws Exception {
        // The stored bytes {4, 2} come back as difficulty 4 on stage 2.
        PlaneCanvas canvas = Phone.startAtMenu("planelevel", new byte[]{4, 2});
        PlaneCanvas.smsNumber = "paidsms://5550100";

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, PlaneCanvas.subState);
        assertEquals(2, PlaneCanvas.stageIndex);
        assertEquals(4, PlaneCanvas.difficulty);

        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(0, canvas.dialogType);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, PlaneCanvas.planeStats[1][27]);
        Phone.waitFor(() -> Phone.screenState() == 2 && PlaneCanvas.subState == 1, 30000);
        Player2 player = PlaneCanvas.player;
        // stats[0] is 1, so play uses the plane just unlocked.
        assertEquals(1, player.stats[0]);

        Phone.paused(() -> player.takeDamage(10));
        command(1);
        assertEquals(player.stats[16], player.stats[15]);
        command(2);
        assertEquals(3, player.stats[12]);
        int supports = player.stats[17];
        command(3);
        assertEquals(supports + 3, player.stats[17]);
        command(0);
        Phone.waitFor(() -> PlaneCanvas.subState == 2, 30000);
        assertEquals(3, PlaneCanvas.stageIndex);

        Phone.waitFor(() -> PlaneCanvas.subState == 1, 30000);
        // A hit of 1000 leads to the revive offer, subState 10; taking it restores health and
        // lives to their maximum.
        Phone.paused(() -> PlaneCanvas.player.takeDamage(1000));
        Phone.waitFor(() -> PlaneCanvas.subState == 10, 10000);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, PlaneCanvas.subState);
        assertEquals(PlaneCanvas.player.stats[16], PlaneCanvas.player.stats[15]);
        assertEquals(PlaneCanvas.player.stats[14], PlaneCanvas.player.stats[13]);

        assertEquals(asList("PLANE7", "PLANE1", "PLANE4", "PLANE5", "PLANE6", "PLANE3", "PLANE2"), Connection.sent);
    }
}
