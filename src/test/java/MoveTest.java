/*
 * Moves the prince over the first two levels: running and turning into a wall, a running jump and
 * a plain run into the gap, climbing down, hanging, dropping and climbing back, and falls that
 * hurt or kill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest extends Phone {

    @Test
    public void runsTurnsAndStopsAtTheWall() {
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 6);
        assertTrue("running", Phone.prince().posX > 32);
        Phone.frames(10);
        // Forty frames of left turn him, run him back past the spawn and leave him stopped at rest
        // (state 0).
        Phone.hold(Phone.LEFT, 40);
        assertEquals("turned", 0x2000, Phone.prince().direction);
        assertEquals("stopped by the wall, which ends at x 15", 20, Phone.prince().posX);
        assertEquals(0, Phone.prince().state);
    }

    @Test
    public void runningJumpClearsTheGapAndARunFallsIntoIt() {
        Phone.newGame();
        // From x 180 eight frames of running and then two of up make a running jump.
        Phone.placePrince(180, 39);
        Phone.hold(Phone.RIGHT, 8);
        Phone.frame();
        Phone.hold(Phone.UP, 2);
        Phone.until("landed", 40, () -> Phone.prince().state == 0);
        assertEquals(39, Phone.prince().posY);
        assertTrue("past the gap at 224 to 239", Phone.prince().posX > 240);

        // Back at 180, holding right alone for 14 frames runs him into the gap.
        Phone.placePrince(180, 39);
        Phone.prince().direction = 0;
        Phone.hold(Phone.RIGHT, 14);
        Phone.until("landed", 40, () -> Phone.prince().state == 0);
        assertEquals("a floor lower", 63, Phone.prince().posY);
    }

    @Test
    public void climbsDownToHangUpAgainAndUpFromBelow() {
        Phone.newGame();
        Phone.placePrince(100, 39);
        // Down at x 100, near the ledge's end at 112, turns him and hangs him below it at y 59, 20
        // pixels under the floor.
        Phone.tap(Phone.DOWN);
        Phone.until("hanging", 40, () -> Phone.prince().state == 7);
        assertEquals("turned to face the ledge", 0x2000, Phone.prince().direction);
        assertEquals(59, Phone.prince().posY);
        Phone.tap(Phone.UP);
        Phone.until("back up", 40, () -> Phone.prince().state == 0);
        assertEquals(39, Phone.prince().posY);
        assertEquals(108, Phone.prince().posX);

        Phone.tap(Phone.DOWN);
        Phone.until("hanging", 40, () -> Phone.prince().state == 7);
        // Down while hanging lets go; the drop to y 63 costs no health.
        Phone.tap(Phone.DOWN);
        Phone.until("dropped", 40, () -> Phone.prince().state == 0);
        assertEquals(63, Phone.prince().posY);
        assertEquals(3, Phone.prince().health);

        Phone.tap(Phone.UP);
        Phone.until("climbed the ledge from below", 40, () -> Phone.prince().state == 0);
        assertEquals(39, Phone.prince().posY);
        assertTrue("on the ledge, which ends at 112", Phone.prince().posX < 112);
    }

    @Test
    public void longFallHurtsAndDeathRespawnsAtTheSpawn() {
        Phone.continueAt(1);
        // Running right from the spawn of level 1 drops him 48 pixels, from 39 to 87, which costs
        // one point.
        Phone.hold(Phone.RIGHT, 20);
        Phone.until("landed two floors lower", 40, () -> Phone.prince().state == 0);
        assertEquals(87, Phone.prince().posY);
        assertEquals(2, Phone.prince().health);

        // From y 15 the drop to the floor at 87 is 72 pixels, enough to kill; he comes back at the
        // spawn with health 3.
        Phone.placePrince(120, 15);
        Phone.until("the fall of 72 pixels kills", 40, () -> Phone.prince().state == 11);
        Phone.until("respawned", 40, () -> Phone.prince().state == 0);
        assertEquals(24, Phone.prince().posX);
        assertEquals(39, Phone.prince().posY);
        assertEquals(3, Phone.prince().health);
    }
}
