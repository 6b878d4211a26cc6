import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator, in this JVM, and drives its canvas with
 * key events as the phone's keypad would.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static PlaneCanvas canvas;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static PlaneCanvas start() throws Exception {
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "Midlet"});
        waitFor(() -> Midlet.instance != null && Display.getDisplay(Midlet.instance).getCurrent() instanceof PlaneCanvas, 10000);
        canvas = (PlaneCanvas) Display.getDisplay(Midlet.instance).getCurrent();
        return canvas;
    }

    /**
     * Starts the program and stops its loop on the logo, once it has painted, so that a test
     * drives the game's code by hand.
     */
    public static PlaneCanvas startStopped() throws Exception {
        start();
        Thread loop = (Thread) get("gameThread");
        waitFor(() -> PlaneCanvas.frameCounter > 1, 5000);
        field("running").set(canvas, false);
        loop.join(5000);
        return canvas;
    }

    /** Starts the program and waits for the main menu, skipping the intro. */
    public static PlaneCanvas startAtMenu() throws Exception {
        return startAtMenu(null, null);
    }

    /** The same, with a record store written before the menu reads it. */
    public static PlaneCanvas startAtMenu(String store, byte[] record) throws Exception {
        start();
        PlaneCanvas.frameDelay = 20;
        if (store != null) {
            RecordStore records = RecordStore.openRecordStore(store, true);
            records.addRecord(record, 0, record.length);
            records.closeRecordStore();
        }
        waitFor(() -> screenState() == 3, 10000);
        press(LEFT_SOFT);
        waitFor(() -> screenState() == 1 && PlaneCanvas.subState == -1, 5000);
        return canvas;
    }

    /** Starts a new game with the first plane and waits for play on the first stage. */
    public static PlaneCanvas newGame() throws Exception {
        startAtMenu();
        press(SELECT);
        waitFor(() -> PlaneCanvas.subState == 8, 5000);
        press(SELECT);
        waitFor(() -> screenState() == 2 && PlaneCanvas.subState == 1, 30000);
        return canvas;
    }

    /** Shoots down the stage's boss in front of the player and waits for the next stage to load. */
    public static void clearStage() throws Exception {
        shootBoss();
        waitFor(() -> PlaneCanvas.subState == 2, 30000);
    }

    /** Shoots down the stage's boss in front of the player and waits for the cleared screen. */
    public static void shootBoss() throws Exception {
        Player2 player = PlaneCanvas.player;
        int slot = spawn(7, player.stats[1], player.stats[2] - 150);
        PlaneCanvas.sprites[slot].stats[9] = 1;
        waitFor(() -> PlaneCanvas.subState == 3 && canvas.levelCleared, 20000);
    }

    /** Runs the action between two passes of the game loop, which skips its passes meanwhile. */
    public static void paused(Runnable action) throws Exception {
        Field locked = field("inputLocked");
        locked.set(canvas, true);
        Thread.sleep(3L * PlaneCanvas.frameDelay + 100);
        try {
            action.run();
        } finally {
            locked.set(canvas, false);
        }
    }

    /** Spawns the first object of the stage made of the given npc at (x, y), as a drop would. */
    public static int spawn(int npc, int x, int y) throws Exception {
        int[] slot = {-1};
        paused(() -> {
            short[][] objects = PlaneCanvas.levelData[PlaneCanvas.stageIndex];
            int object = 0;
            while (objects[object][0] != npc) {
                object++;
            }
            slot[0] = 29;
            while (PlaneCanvas.sprites[slot[0]] != null) {
                slot[0]--;
            }
            PlaneCanvas.spawnSprite(object, slot[0], x, y);
        });
        return slot[0];
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** A key pressed and released, held over two ticks of the game loop. */
    public static void press(int key) throws Exception {
        key(key, true);
        ticks(2);
        key(key, false);
        ticks(1);
    }

    /**
     * A key pressed or released as the keypad sends it: queued on the emulator's event thread,
     * between paints, and handled before this returns.
     */
    public static void key(int key, boolean pressed) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (pressed) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(handled::countDown);
        // A key that exits ends the MIDlet's context, and with it the queue that would run this.
        waitFor(() -> handled.getCount() == 0 || MIDletBridge.getMIDletContext(Midlet.instance) == null, 5000);
    }

    public static void ticks(int count) throws Exception {
        int start = PlaneCanvas.frameCounter;
        long end = System.currentTimeMillis() + 5000L + count * 200L;
        // frameCounter may be reset by the screens, so any change of the count counts as ticks.
        int seen = 0, last = start;
        while (seen < count && System.currentTimeMillis() < end) {
            Thread.sleep(2);
            int now = PlaneCanvas.frameCounter;
            if (now != last) {
                seen += now > last ? now - last : 1;
                last = now;
            }
        }
    }

    public static int screenState() throws Exception {
        return (Integer) field("screenState").get(canvas);
    }

    public static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    public static Field field(String name) throws Exception {
        Field f = PlaneCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
