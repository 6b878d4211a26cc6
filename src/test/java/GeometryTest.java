/*
 * Checks the static geometry helpers without a running canvas: angles in whole degrees
 * counterclockwise from the positive x axis with screen y growing down, the eight direction
 * frames, velocity components, inclusive box and point edges, and page sizes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Angles, direction frames, velocities, boxes and points, and page counts. */
public class GeometryTest {

    @Test
    public void anglesAreMeasuredWithScreenYFlipped() {
        assertEquals(0, PlaneCanvas.angleTo(10, 10, 20, 10));
        // A target above the start, at smaller y, gives 90 because screen y is flipped.
        assertEquals(90, PlaneCanvas.angleTo(10, 10, 10, 0));
        assertEquals(180, PlaneCanvas.angleTo(10, 10, 0, 10));
        assertEquals(270, PlaneCanvas.angleTo(10, 10, 10, 20));
        assertEquals(45, PlaneCanvas.angleTo(10, 10, 20, 0));
        assertEquals(135, PlaneCanvas.angleTo(10, 10, 0, 0));
        assertEquals(225, PlaneCanvas.angleTo(10, 10, 0, 20));
        assertEquals(315, PlaneCanvas.angleTo(10, 10, 20, 20));
        // One pixel right and 1000 up is about 89.94 degrees, returned as 89, so the fraction is
        // dropped.
        assertEquals(89, PlaneCanvas.angleTo(0, 1000, 1, 0));
    }

    @Test
    public void directionFramesCoverEightSectors() {
        // Frames 0 to 7 face 90, 270, 180, 0, 135, 225, 45 and 315. The frame 3 sector around 0
        // takes 339 up to 22, while 23 up to 68 fall in frame 6.
        int[] angles = {90, 270, 180, 0, 135, 225, 45, 315, 350, 22, 23, 68, 339};
        int[] frames = {0, 1, 2, 3, 4, 5, 6, 7, 3, 3, 6, 6, 3};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("angle " + angles[i], frames[i], PlaneCanvas.directionFrame(angles[i]));
        }
    }

    @Test
    public void velocitiesPointWhereTheAngleDoes() {
        // Components are speed times cosine for x and minus speed times sine for y, so 90 degrees
        // points up: 10 at 90 gives (0, -10).
        assertArrayEquals(new int[]{5, -2}, PlaneCanvas.velocityFromAngle(6, 30));
        assertArrayEquals(new int[]{0, -10}, PlaneCanvas.velocityFromAngle(10, 90));
        assertArrayEquals(new int[]{-10, 0}, PlaneCanvas.velocityFromAngle(10, 180));
        assertArrayEquals(new int[]{0, 4}, PlaneCanvas.velocityFromAngle(4, 270));
        // Components truncate toward zero: 3 at 225 degrees is about (-2.12, 2.12), giving (-2,
        // 2).
        assertArrayEquals(new int[]{-2, 2}, PlaneCanvas.velocityFromAngle(3, 225));
        assertArrayEquals(new int[]{2, 2}, PlaneCanvas.velocityFromAngle(3, 315));
        assertArrayEquals(new int[]{-2, -2}, PlaneCanvas.velocityFromAngle(3, 135));
    }

    @Test
    public void boxesAndPointsCountTheirEdges() {
        int[] box = {0, 0, 10, 10};
        // Boxes sharing only the corner (10, 10) overlap.
        assertTrue(GameData.intersects(box, new int[]{10, 10, 20, 20}));
        // A box inside another overlaps in either argument order.
        assertTrue(GameData.intersects(box, new int[]{2, 2, 4, 4}));
        assertTrue(GameData.intersects(new int[]{2, 2, 4, 4}, box));
        // A one-pixel gap, left 11 against right 10, means no overlap.
        assertFalse(GameData.intersects(box, new int[]{11, 0, 20, 10}));
        assertFalse(GameData.intersects(box, new int[]{0, -10, 10, -1}));
        // Points on the right and bottom edges count as inside; one pixel beyond any edge does
        // not.
        assertTrue(GameData.contains(0, 10, 0, 0, 10, 10));
        assertTrue(GameData.contains(10, 0, 0, 0, 10, 10));
        assertFalse(GameData.contains(11, 5, 0, 0, 10, 10));
        assertFalse(GameData.contains(5, -1, 0, 0, 10, 10));
    }

    @Test
    public void pagesHoldTheLastPartialPage() {
        // In each case the current page size is the smaller of the two arguments: 23 and 5 give 5,
        // 4 and 5 give 4, and 0 gives 0.
        assertEquals(3, new Paginator(3, 10).currentPageSize());
        assertEquals(10, new Paginator(10, 10).currentPageSize());
        assertEquals(5, new Paginator(23, 5).currentPageSize());
        assertEquals(4, new Paginator(4, 5).currentPageSize());
        assertEquals(0, new Paginator(0, 10).currentPageSize());
    }
}
