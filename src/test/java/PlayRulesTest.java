/*
 * Drives game objects by hand with the loop stopped. Each test calls update, takeDamage and
 * fireBullets directly on fresh bullet and sprite arrays and a new player at (88, 200), then
 * checks the stat and bullet slots. Rendering goes to an off-screen image, so only state changes
 * are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Units on their paths, the player's damage, lives, charge and firepower, and bullet patterns. */
public class PlayRulesTest {

    private static PlaneCanvas canvas;
    private static Graphics g;
    private static Player2 player;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startStopped();
        PlaneCanvas.stageIndex = 0;
        canvas.loadMapTiles();
        // The off-screen 176 by 320 image gives render calls somewhere to draw.
        g = Image.createImage(176, 320).getGraphics();
    }

    @Before
    public void newStage() {
        PlaneCanvas.resetKeys();
        PlaneCanvas.difficulty = 2;
        // Both arrays are nulled before init, so each test starts without the previous test's
        // bullets and sprites.
        PlaneCanvas.bullets = null;
        PlaneCanvas.sprites = null;
        canvas.initBullets();
        canvas.initSprites();
        TileMap.scrollX = 0;
        TileMap.scrollY = 0;
        player = new Player2();
        // Stats 1 and 2 hold x and y, which the pickup and contact tests rely on when they spawn
        // at (88, 200).
        player.load(PlaneCanvas.planeStats[0], 0);
        player.stats[1] = 88;
        player.stats[2] = 200;
        PlaneCanvas.player = player;
    }

    /**
     * Index of the first stage 0 object built from npc; an npc absent from the stage runs the
     * index past the end and throws.
     */
    private static int objectOf(int npc) {
        int object = 0;
        while (PlaneCanvas.levelData[0][object][0] != npc) {
            object++;
        }
        return object;
    }

    /**
     * Counts live bullets whose slot 15 matches owner, which the tests use as 0 for the player's
     * bullets and 1 for enemies'.
     */
    private static int countBullets(int owner) {
        int count = 0;
        for (int[] bullet : PlaneCanvas.bullets) {
            count += bullet != null && bullet[15] == owner ? 1 : 0;
        }
        return count;
    }

    @Test
    public void unitFollowsItsPathFiresAndEndsWithIt() {
        PlaneCanvas.spawnSprite(objectOf(3), 0, 40, 20);
        CombatUnit unit = PlaneCanvas.sprites[0];
        assertEquals(0, unit.ownerId);
        int result = 0, ticks = 0;
        while (result == 0) {
            // update returns 0 while the unit is still on its path.
            result = unit.update();
            ticks++;
            if (ticks == 1) {
                assertEquals(23, unit.stats[2]);
                assertEquals(1, unit.stats[4]);
            }
        }
        // Moving 3 down per tick, 120 ticks take y from 20 to 380.
        assertEquals(120, ticks);
        assertEquals(20 + 360, unit.stats[2]);
        // One shot after 10 ticks: the weapon's 60 / difficulty 2 with its timer at 20.
        assertEquals(1, countBullets(1));
    }

    @Test
    public void hitsChangeStateAndADeadUnitExplodesThenGoes() {
        PlaneCanvas.spawnSprite(objectOf(4), 0, 40, 20);
        CombatUnit unit = PlaneCanvas.sprites[0];
        // A hit of 0 leaves state 0; 3 damage sets state 2 with stats[9] at 5, and 5 more sets
        // state 1, the explosion that the loop below plays out.
        unit.takeDamage(0);
        assertEquals(0, unit.stats[3]);
        unit.takeDamage(3);
        assertEquals(2, unit.stats[3]);
        assertEquals(5, unit.stats[9]);
        unit.takeDamage(5);
        assertEquals(1, unit.stats[3]);
        int ticks = 0;
        while (unit.update() == 0) {
            unit.render(g, 40, 20);
            ticks++;
        }
        assertTrue(ticks >= 6);
        // The kill leaves the player's score in stats[22] at 200.
        assertEquals(200, player.stats[22]);
        // Its drop, the firepower pickup, takes a free slot where it died.
        CombatUnit drop = PlaneCanvas.sprites[1];
        assertEquals(30, drop.stats[0]);
        assertEquals(40, drop.stats[1]);
    }

    @Test
    public void pickupsApplyOnceAndContactHurtsOnlyAVulnerablePlayer() {
        PlaneCanvas.spawnSprite(objectOf(2), 0, 88, 200);
        CombatUnit pickup = PlaneCanvas.sprites[0];
        // Touching the player at (88, 200), the pickup adds to stats[17] on its first update and
        // goes to state 1; the nine further updates before it goes add nothing.
        pickup.update();
        assertEquals(4, player.stats[17]);
        assertEquals(1, pickup.stats[3]);
        int ticks = 1;
        while (pickup.update() == 0) {
            ticks++;
        }
        assertEquals(4, player.stats[17]);
        assertEquals(10, ticks);

        PlaneCanvas.spawnSprite(objectOf(3), 1, 88, 200);
        CombatUnit enemy = PlaneCanvas.sprites[1];
        // A fresh player takes no contact damage; after setMode(2) the same touch costs 5 of the
        // 30 health and sets the enemy to state 1.
        enemy.update();
        assertEquals(30, player.stats[15]);
        player.setMode(2);
        enemy.update();
        assertEquals(25, player.stats[15]);
        assertEquals(1, enemy.stats[3]);
    }

    @Test
    public void playerDamageHealingAndLives() throws Exception {
        player.adjustFirepower(1);
        // A hit of 5 costs health and the one level of firepower, and sets state 1.
        player.takeDamage(5);
        assertEquals(25, player.stats[15]);
        assertEquals(0, player.stats[12]);
        assertEquals(1, player.stats[3]);
        // Negative damage heals, capped at the full 30 however large it is.
        player.takeDamage(-20000);
        assertEquals(30, player.stats[15]);
        player.takeDamage(-5);
        assertEquals(30, player.stats[15]);
        for (int i = 0; i < 10; i++) {
            player.adjustFirepower(1);
        }
        assertEquals(3, player.stats[12]);

        // A hit of the full 30 sets state 4; update then returns 1 within 100 ticks, with lives
        // and firepower both at 0.
        player.takeDamage(30);
        assertEquals(4, player.stats[3]);
        assertEquals(30, player.stats[15]);
        int result = 0, ticks = 0;
        while (result == 0 && ticks < 100) {
            result = player.update(0);
            player.render(g, 88, 200);
            ticks++;
        }
        // The only life is lost once the explosion has played: the canvas offers the revive.
        assertEquals(1, result);
        assertEquals(0, player.stats[13]);
        assertEquals(0, player.stats[12]);
    }

    @Test
    public void chargeFiresWhenFullAndSupportSpendsOne() {
        PlaneCanvas.pressedKeys = 4096;
        // Holding key bit 4096 starts the charge in stats[26] at 1; after release it keeps
        // climbing and stops at holdTicks.
        player.update(0);
        assertEquals(1, player.stats[26]);
        PlaneCanvas.pressedKeys = 0;
        for (int i = 0; i < 60; i++) {
            player.update(0);
        }
        assertEquals(player.holdTicks, player.stats[26]);
        int before = countBullets(0);
        PlaneCanvas.pressedKeys = 16;
        // Bit 16 on a full charge releases it: stats[26] drops to -50, and within two updates at
        // least three more player bullets appear.
        player.update(0);
        PlaneCanvas.pressedKeys = 0;
        assertEquals(-50, player.stats[26]);
        player.update(0);
        player.update(0);
        assertTrue(countBullets(0) >= before + 3);

        // A press while charging drops the charge.
        player.stats[26] = 10;
        PlaneCanvas.pressedKeys = 4096;
        player.update(0);
        assertEquals(0, player.stats[26]);

        PlaneCanvas.pressedKeys = 131072;
        // Bit 131072 spends one of the three supports and sets stats[25] to -40.
        player.update(0);
        PlaneCanvas.pressedKeys = 0;
        assertEquals(2, player.stats[17]);
        assertEquals(-40, player.stats[25]);
        PlaneCanvas.bullets = new int[150][];
        for (int i = 0; i < 4; i++) {
            player.update(0);
        }
        // The support wave rises from the bottom edge of the view.
        assertEquals(7, countBullets(0));
        int[] wave = null;
        for (int[] bullet : PlaneCanvas.bullets) {
            wave = bullet != null ? bullet : wave;
        }
        // Slot 2 is y: the last bullet in the array starts at 320, the view's height.
        assertEquals(320, wave[2]);
    }

    @Test
    public void bulletPatternsAimAndFillFreeSlots() {
        // Pattern 2 for the player fills the first three free slots, with slot 10 going 80, 90,
        // 100.
        PlaneCanvas.fireBullets(88, 100, 2, 0, 100);
        assertEquals(80, PlaneCanvas.bullets[0][10]);
        assertEquals(90, PlaneCanvas.bullets[1][10]);
        assertEquals(100, PlaneCanvas.bullets[2][10]);
        assertEquals(-11, PlaneCanvas.bullets[1][17]);
        assertEquals(-1, PlaneCanvas.bullets[1][20]);

        // An aimed enemy bullet heads for the player, faster by difficulty - 1.
        PlaneCanvas.fireBullets(88, 0, 7, 1, 5);
        // Slots 0 to 2 are taken, so the aimed bullet lands in slot 3.
        int[] aimed = PlaneCanvas.bullets[3];
        assertEquals(270, aimed[10]);
        assertEquals(4, aimed[12]);
        assertEquals(4, aimed[17]);
        assertEquals(1, aimed[4]);

        PlaneCanvas.bullets = new int[4][];
        // With four slots the fifth bullet of the spread is dropped.
        PlaneCanvas.fireBullets(88, 100, 9, 1, 5);
        assertEquals(230, PlaneCanvas.bullets[0][10]);
        assertEquals(290, PlaneCanvas.bullets[3][10]);

        canvas.updateBullets();
        // Off the view, a bullet is dropped.
        PlaneCanvas.bullets[0][2] = -50;
        // A y of -50 lies above the view, so this update clears slot 0.
        canvas.updateBullets();
        assertNull(PlaneCanvas.bullets[0]);
    }
}
