/*
 * Runs one player aircraft whose whole state lives in the int array stats, read by fixed index.
 * load copies starting stats, explosion pieces and weapon emitters into per-player arrays. Each
 * update advances tick counters, follows the level scroll, turns keys into a command and
 * dispatches on the mode in stats[3]: 0 and 1 blink and then fall through to 2 (idle) and 3
 * (moving), and 4 plays the lost-life explosion. render draws according to the same mode and
 * counters, and update returns 1 only on the call where stats[13] drops to zero.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 implements Actor {
    /**
     * Public and shared with callers; setMode, takeDamage and the counter methods all write into
     * it directly.
     */
    public int[] stats;
    private int inputCommand;   // 0-7 = direction, 10 = none
    private int status = 0;     // 1 once stats[13] reaches zero
    private int[][] effects;    // draw pieces: sprite, dx, dy, start tick, frame
    private int threshold = 50; // ticks in modes 0 and 1 before switching to mode 2
    private int[][][] weapons;  // shot emitters per slot
    public int holdTicks = 40;  // hold count at which key 4112 fires

    /**
     * initialStats is copied, so later changes to stats leave the caller's array untouched;
     * stats[0] must already be a valid plane index into GameData.planeWeapons.
     */
    public final void load(int[] initialStats, int layoutIndex) {
        stats = new int[initialStats.length];
        for (int i = 0; i < initialStats.length; i++)
            stats[i] = initialStats[i];

        // Each row is one column wider than the first layout row, and the extra trailing column
        // starts at zero and is used as the frame; every layout row is assumed no longer than row
        // 0.
        effects = new int[GameData.effectLayouts[layoutIndex].length][GameData.effectLayouts[layoutIndex][0].length + 1];
        for (int i = 0; i < GameData.effectLayouts[layoutIndex].length; i++)
            for (int j = 0; j < GameData.effectLayouts[layoutIndex][i].length; j++)
                effects[i][j] = GameData.effectLayouts[layoutIndex][i][j];

        // Emitters are copied element by element, so the per-player counters changed in
        // fireWeapons never touch GameData.planeWeapons.
        weapons = new int[GameData.planeWeapons[stats[0]].length][][];
        for (int i = 0; i < weapons.length; i++) {
            weapons[i] = new int[GameData.planeWeapons[stats[0]][i].length][];
            for (int j = 0; j < weapons[i].length; j++) {
                weapons[i][j] = new int[GameData.planeWeapons[stats[0]][i][j].length];
                for (int k = 0; k < weapons[i][j].length; k++)
                    weapons[i][j][k] = GameData.planeWeapons[stats[0]][i][j][k];
            }
        }
    }

    public final int update(int dt) {
        // [6] and [25] are tick counters
        stats[6]++;
        stats[25]++;

        // scroll with the level
        if (TileMap.scrollY != 0 && TileMap.targetY < TileMap.pixelHeight - 160 && (PlaneCanvas.frameCounter % PlaneCanvas.speedStep == 0))
            setPosition(stats[1], stats[2] - PlaneCanvas.scrollSpeed);

        // Cleared on every call, so the 1 set in updateLostLife is returned once.
        status = 0;
        readInput();

        switch (stats[3]) {
            case 0:
                onBlinkingIdleCommand();
                // A lost life sets stats[25] to 20, so mode 2 begins on the 31st update (20
                // counts up past 50). A charge of -40 delays this to the 91st.
                if (stats[25] > threshold)
                    setMode(2);
                fireWeapons(stats[1], stats[2]);
                break;
            case 1:
                onBlinkingMoveCommand();
                if (stats[25] > threshold)
                    setMode(2);
                fireWeapons(stats[1], stats[2]);
                break;
            case 2:
                onIdleCommand();
                fireWeapons(stats[1], stats[2]);
                break;
            case 3:
                onMoveCommand();
                fireWeapons(stats[1], stats[2]);
                break;
            case 4:
                // Mode 4 never calls fireWeapons, so no shots fire while the explosion plays.
                updateLostLife();
                break;
        }

        return status;
    }

    /**
     * Chooses up to two emitter slots. Slot 5 fires while stats[26] is negative, nothing while it
     * is positive, and otherwise slot stats[12] once stats[25] is positive; slot 4 is added while
     * stats[25] is negative. For example stats[26]=0, stats[25]=10, stats[12]=2 fires slot 2 only.
     */
    private void fireWeapons(int x, int y) {
        int[] idx = new int[2];
        idx[0] = -1;
        idx[1] = -1;

        if (stats[26] < 0)
            idx[0] = 5;
        else if (stats[26] > 0)
            idx[0] = -1;
        else if (stats[25] > 0)
            idx[0] = stats[12];

        if (stats[25] < 0)
            idx[1] = 4;

        for (int i = 0; i < idx.length; i++) {
            if (idx[i] >= 0)
                for (int j = 0; j < weapons[idx[i]].length; j++) {
                    // With interval 3 the counter runs 1, 2, 3, fires and resets to 0. A remaining
                    // value of -1 only decrements further below -1, so it stays unlimited.
                    weapons[idx[i]][j][3]++;
                    // [2]=remaining (-1 = unlimited), [1]=interval, [3]=counter
                    if ((weapons[idx[i]][j][2] <= -1 || weapons[idx[i]][j][2] > 0)
                            && weapons[idx[i]][j][3] != 0
                            && weapons[idx[i]][j][3] % weapons[idx[i]][j][1] == 0) {
                        PlaneCanvas.fireBullets(x, y, weapons[idx[i]][j][0], 0, 100);
                        weapons[idx[i]][j][2]--;
                        weapons[idx[i]][j][3] = 0;
                    }
                }
        }
    }

    /**
     * Frame numbers returned by GameData.drawAction are stored back in stats[5], so the overlay
     * and the main sprite advance the same frame field.
     */
    public final void render(Graphics g, int camX, int camY) {
        int overlayAction = 0;

        // overlay while stats[26] > 0
        if (stats[0] == 0 || stats[0] == 1)
            if (stats[26] > 0) {
                overlayAction = GameData.actionFor(stats[0], 6, stats[4]);
                stats[5] = GameData.drawAction(g, stats[0], overlayAction, camX, camY, stats[5]);
            }

        // main sprite
        if (stats[3] == 4) {
            renderEffects(g, camX, camY);
        } else {
            int action = GameData.actionFor(stats[0], stats[3], stats[4]);
            // In the blinking modes the sprite is drawn only on even values of stats[6], which
            // makes it flash.
            if (stats[3] == 0 || stats[3] == 1) {
                if (stats[6] % 2 == 0)
                    stats[5] = GameData.drawAction(g, stats[0], action, camX, camY, stats[5]);
            } else {
                stats[5] = GameData.drawAction(g, stats[0], action, camX, camY, stats[5]);
            }
        }

        // overlay on every other tick
        if (stats[0] == 2) {
            if (stats[26] > 0) {
                if (stats[6] % 2 == 0) {
                    overlayAction = GameData.actionFor(stats[0], 6, stats[4]);
                    // Plane type 2 draws its overlay after the sprite and passes only the low bit
                    // of the frame.
                    stats[5] = GameData.drawAction(g, stats[0], overlayAction, camX, camY, stats[5] % 2);
                }
            }
        }
    }

    // -- command handlers --

    private void onBlinkingIdleCommand() {
        // A direction moves once, stores it as the facing in stats[4] and switches to mode 1,
        // while the blink timer in stats[25] keeps running because setMode does not reset it.
        switch (inputCommand) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                stats[4] = inputCommand;
                act(stats[4]);
                setMode(1);
                return;
            case 8:
                setMode(2);
                return;
        }
    }

    private void onBlinkingMoveCommand() {
        switch (inputCommand) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                // Holding the same direction keeps moving; a new direction only drops back to mode
                // 0, so no move happens on that tick.
                if (stats[4] == inputCommand) {
                    stats[4] = inputCommand;
                    act(stats[4]);
                    return;
                }
                setMode(0);
                return;
            case 8:
                setMode(2);
                setMode(0);
                return;
            case 10:
                setMode(0);
                return;
        }
    }

    /**
     * Mode 2 reacts only to directions; no input leaves the plane idle.
     */
    private void onIdleCommand() {
        switch (inputCommand) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                stats[4] = inputCommand;
                act(stats[4]);
                setMode(3);
                return;
        }
    }

    private void onMoveCommand() {
        switch (inputCommand) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                // A changed direction or no input returns to mode 2 without moving on that tick.
                if (stats[4] == inputCommand) {
                    stats[4] = inputCommand;
                    act(stats[4]);
                    return;
                }
                setMode(2);
                return;
            case 8: case 10:
                setMode(2);
                return;
        }
    }

    // -- mode 4 --

    private void updateLostLife() {
        stats[26] = 0;
        // Mode 4 ends only after every effect piece has finished its animation and been marked -1.
        if (allCleared()) {
            // Losing a life resets firepower, takes one life and refills the charge counter to its
            // maximum in stats[18].
            stats[12] = 0;
            stats[13]--;
            stats[17] = stats[18];
            if (stats[13] == 0)
                status = 1;
            else {
                spawnEnemies();
                setMode(0);
                // Restarts the blink so the new life spends 31 updates in mode 0 or 1.
                stats[25] = 20;
                // Resetting every frame from -1 to 0 lets the next explosion play from the start.
                for (int i = 0; i < effects.length; i++)
                    effects[i][4] = 0;
                stats[24] = 0;
            }
        }
    }

    private static void spawnEnemies() {
        // count is 1 or 2; the first empty slots in PlaneCanvas.sprites are filled, and fewer
        // spawn if fewer slots are free. nextInt() % 10 can be negative, so each offset lies
        // between -9 and 9.
        int count = Math.abs(CombatUnit.random.nextInt()) % 2 + 1;
        int spawned = 0;
        for (int i = 0; i < PlaneCanvas.sprites.length; i++) {
            if (PlaneCanvas.sprites[i] == null) {
                PlaneCanvas.spawnSprite(Math.abs(CombatUnit.random.nextInt()) % 4, i,
                        TileMap.scrollX + 88 + CombatUnit.random.nextInt() % 10,
                        TileMap.scrollY + 160 + CombatUnit.random.nextInt() % 10);
                spawned++;
            }
            if (spawned == count)
                break;
        }
    }

    private boolean allCleared() {
        for (int i = 0; i < effects.length; i++)
            if (effects[i][4] != -1) return false;
        return true;
    }

    /**
     * stats[6] is zeroed by setMode(4), so a piece appears once the tick count reaches its start
     * tick. A frame of 0 coming back from drawAction means its animation has wrapped, and it is
     * marked -1.
     */
    private void renderEffects(Graphics g, int x, int y) {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][4] != -1 && stats[6] >= effects[i][3]) {
                effects[i][4] = GameData.drawAction(g, effects[i][0], 0, x + effects[i][1], y + effects[i][2], effects[i][4]);
                if (effects[i][4] == 0)
                    effects[i][4] = -1;
            }
        }
    }

    private void moveLeft() {
        // Keeps half the width stats[19] on screen: with step 3 and width 16 the plane moves left
        // only while x exceeds 11.
        if (stats[1] > stats[8] + stats[19] / 2)
            stats[1] -= stats[8];
    }

    private void moveRight() {
        if (stats[1] < TileMap.pixelWidth - stats[8] - stats[19] / 2)
            stats[1] += stats[8];
    }

    private void moveUp() {
        // Vertical limits are measured from TileMap.scrollY, not from the level origin.
        if (stats[2] - TileMap.scrollY > stats[9] + stats[20] / 2)
            stats[2] -= stats[9];
    }

    private void moveDown() {
        // The lower limit is 320 pixels below TileMap.scrollY.
        if (TileMap.scrollY + 320 - stats[2] > stats[9] + stats[20] / 2)
            stats[2] += stats[9];
    }

    private void performCommand(int cmd) {
        switch (cmd) {
            case 0: moveUp(); break;
            case 1: moveDown(); break;
            case 2: moveLeft(); break;
            case 3: moveRight(); break;
            // Diagonals run two independent bounded moves, so the plane slides along an edge
            // instead of stopping.
            case 4: moveUp(); moveLeft(); break;
            case 5: moveDown(); moveLeft(); break;
            case 6: moveRight(); moveUp(); break;
            case 7: moveRight(); moveDown(); break;
        }
    }

    public final void act(int cmd) {
        performCommand(cmd);
        setPosition(stats[1], stats[2]);
    }

    private void setPosition(int x, int y) {
        stats[1] = x;
        stats[2] = y;
    }

    /**
     * Zeroing the tick counter restarts the blink parity and the explosion start ticks, and
     * zeroing the frame restarts the animation.
     */
    public final void setMode(int mode) {
        stats[5] = 0;
        stats[6] = 0;
        stats[3] = mode;
    }

    // -- counters --

    public final void adjustFirepower(int delta) {
        // A delta of zero counts as a decrease; the level stays within 0 to 3.
        if (delta > 0) {
            if (stats[12] >= 3) return;
            stats[12]++;
        } else {
            if (stats[12] <= 0) return;
            stats[12]--;
        }
    }

    public final void recharge() {
        if (stats[17] < stats[18])
            stats[17]++;
    }

    public final void addScore(int bonus) {
        stats[22] += bonus;
    }

    private boolean consumeCharge() {
        if (stats[17] > 0) {
            stats[17]--;
            return true;
        }
        return false;
    }

    /**
     * For example health 10 and damage 4 leaves 6, with stats[25]=0, which gives about 51 blinking
     * updates; damage 12 enters mode 4 and refills health to stats[16]. Healing 5 from 8 with
     * maximum 10 gives 10.
     */
    public final void takeDamage(int damage) {
        // Positive damage costs a firepower level. Zero or negative damage heals, capped at
        // stats[16].
        if (damage > 0) {
            // Firepower drops before the health check, so a hit that costs a life also costs a
            // level.
            adjustFirepower(-1);
            stats[15] -= damage;
            if (stats[15] > 0) {
                stats[25] = 0;
                setMode(1);
            } else {
                setMode(4);
                stats[15] = stats[16];
            }
        } else if (stats[15] - damage < stats[16])
            stats[15] = stats[15] - damage;
        else
            stats[15] = stats[16];
    }

    /**
     * stats[26] holds a small state machine for key 4112, and a negative value from it lasts that
     * many updates because it is counted up first.
     */
    private void readInput() {
        inputCommand = 10;

        // count negative values back up to zero
        if (stats[26] < 0)
            stats[26]++;

        // hold counter for key 4112
        if (PlaneCanvas.isKeyPressed(4112)) {
            // After a press report moves 0 to 1, the value counts up on each update without one
            // until it reaches holdTicks. A report exactly at holdTicks turns it negative by plane
            // type, for example -50 for type 0, which fires slot 5 for about 50 updates. A report
            // between 5 and holdTicks-1 resets it to 0.
            if (stats[26] == holdTicks) {
                switch (stats[0]) {
                    case 0: stats[26] = -50; break;
                    case 1: stats[26] = -5; break;
                    case 2: stats[26] = -2; break;
                }
            } else if (stats[26] > 4)
                stats[26] = 0;
            else if (stats[26] == 0)
                stats[26] = 1;
        } else if (stats[26] > 0 && stats[26] < holdTicks)
            stats[26]++;

        // key 131072 uses up one charge
        if (PlaneCanvas.isKeyPressed(131072) && stats[3] != 4 && consumeCharge()) {
            // A negative stats[25] adds slot 4 to firing and lengthens the blink: -80 keeps mode 1
            // until the 131st update.
            switch (stats[0]) {
                case 0: stats[25] = -4 * 10; break;
                case 1: stats[25] = -8 * 10; break;
                case 2: stats[25] = -4 * 10; break;
            }
            setMode(1);
        }

        // diagonal + directional input
        if ((PlaneCanvas.isKeyHeld(2052) && PlaneCanvas.isKeyHeld(513)) || PlaneCanvas.isKeyHeld(256))
            inputCommand = 4;   // up-left
        else if ((PlaneCanvas.isKeyHeld(8200) && PlaneCanvas.isKeyHeld(513)) || PlaneCanvas.isKeyHeld(1024))
            inputCommand = 6;   // up-right
        else if ((PlaneCanvas.isKeyHeld(2052) && PlaneCanvas.isKeyHeld(32770)) || PlaneCanvas.isKeyHeld(16384))
            inputCommand = 5;   // down-left
        else if ((PlaneCanvas.isKeyHeld(8200) && PlaneCanvas.isKeyHeld(32770)) || PlaneCanvas.isKeyHeld(65536))
            inputCommand = 7;   // down-right
        else if (PlaneCanvas.isKeyHeld(513))
            inputCommand = 0;   // up
        else if (PlaneCanvas.isKeyHeld(32770))
            inputCommand = 1;   // down
        else if (PlaneCanvas.isKeyHeld(2052))
            inputCommand = 2;   // left
        else if (PlaneCanvas.isKeyHeld(8200))
            inputCommand = 3;   // right
    }
}
