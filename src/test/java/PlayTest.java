/*
 * Plays the first stage live. A held left key moves the plane, and player bullets exist without
 * any fire key pressed. An enemy spawned ahead is shot down for score, and three pickups spawned
 * on the plane each apply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void movesFiresShootsDownAndPicksUp() throws Exception {
        Phone.newGame();
        Player2 player = PlaneCanvas.player;
        int x = player.stats[1];
        Phone.key(Phone.LEFT, true);
        Phone.ticks(4);
        Phone.key(Phone.LEFT, false);
        assertTrue(player.stats[1] < x);

        boolean fired = false;
        for (int[] bullet : PlaneCanvas.bullets) {
            fired |= bullet != null && bullet[15] == 0;
        }
        assertTrue(fired);

        // A small enemy straight ahead is shot down and adds its score.
        int score = player.stats[22];
        int slot = Phone.spawn(3, player.stats[1], player.stats[2] - 90);
        CombatUnit enemy = PlaneCanvas.sprites[slot];
        // The slot holds another object once the enemy is gone, which is how its end is seen.
        Phone.waitFor(() -> PlaneCanvas.sprites[slot] != enemy, 10000);
        assertTrue(player.stats[22] >= score + 100);

        int x2 = player.stats[1], y2 = player.stats[2];
        // npc 0 raises firepower to 1, npc 1 adds at least 50 score and npc 2 adds one support,
        // with firepower staying at 1.
        Phone.spawn(0, x2, y2);
        Phone.waitFor(() -> player.stats[12] == 1, 5000);
        score = player.stats[22];
        Phone.spawn(1, player.stats[1], player.stats[2]);
        final int before = score;
        Phone.waitFor(() -> player.stats[22] >= before + 50, 5000);
        int supports = player.stats[17];
        Phone.spawn(2, player.stats[1], player.stats[2]);
        Phone.waitFor(() -> player.stats[17] == supports + 1, 5000);
        assertEquals(1, player.stats[12]);
    }
}
