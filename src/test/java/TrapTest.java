/*
 * Drives games through Phone to check four traps: spikes that spare careful steps but kill a
 * runner, a blade that kills only on its closed frame, a plate-opened gate with a fixed open time,
 * and a closed gate that blocks the prince. In these tests prince state 24 follows a kill and
 * state 11 comes after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrapTest extends Phone {

    @Test
    public void spikesRiseForCarefulStepsAndKillARunner() {
        Phone.newGame();
        // Four careful steps from the start carry the prince over the spikes to x 84 without a
        // kill.
        for (int i = 0; i < 4; i++) {
            Phone.step();
        }
        assertEquals("stepped over the spikes", 84, Phone.prince().posX);
        assertEquals(0, Phone.prince().state);

        Phone.toTitle();
        Phone.newGame();
        Spike spike = Phone.level().spikes[0];
        Phone.press(Phone.RIGHT);
        Phone.until("killed", 40, () -> Phone.prince().state == 24);
        Phone.release(Phone.RIGHT);
        assertEquals("the spikes show the kill", 3, spike.state);
        assertTrue(Phone.prince().removed);

        // Checks that a death left for the title does not shorten the next game's first step.
        Phone.toTitle();
        Phone.newGame();
        Phone.step();
        assertEquals("after a death left for the title, the next prince takes a whole step", 36, Phone.prince().posX);
    }

    @Test
    public void bladeKillsOnItsClosedFrame() {
        Phone.newGame();
        Blade blade = Phone.level().blades[0];
        Phone.placePrince(148, 63);
        Phone.until("killed", 40, () -> Phone.prince().state == 24);
        assertEquals(0, Level.bladeTimer.frameIndex);
        assertEquals("the blade shows the kill", 1, blade.state);
        Phone.until("dead", 40, () -> Phone.prince().state == 11);

        Phone.toTitle();
        Phone.continueAt(1);
        Enemy guard = Phone.level().enemies[0];
        Phone.placePrince(guard.posX - 50, guard.posY);
        // A blade built outside the level and placed one pixel right of the guard lets the test
        // call its kill check on the guard directly through animate.
        Blade onTheGuard = new Blade(false);
        onTheGuard.posX = guard.posX + 1;
        onTheGuard.posY = guard.posY;
        // The kill happens only on frame index 0, so the test waits for that frame before
        // animating.
        Phone.until("the closed frame", 40, () -> Level.bladeTimer.frameIndex == 0);
        assertEquals("the guard stands as the prince does", Phone.prince().state, guard.state);
        onTheGuard.animate(false);
        assertEquals("the guard dies", 10, guard.state);
        assertEquals("the prince lives on", 0, Phone.prince().state);
    }

    @Test
    public void plateOpensItsGateWhichClosesAfterItsCycle() {
        Phone.continueAt(1);
        Grille gate = Phone.level().grilles[0];
        assertEquals(0, gate.state);
        Phone.placePrince(120, 87);
        Phone.press(Phone.RIGHT);
        Phone.until("the plate opens the gate", 20, () -> gate.state == 1);
        Phone.release(Phone.RIGHT);
        Phone.until("open", 20, () -> gate.state == 2);
        int frames = 0;
        // Counts the frames in state 2; after opening (1) the gate goes to 2, then 3, then 0.
        while (gate.state == 2) {
            Phone.frame();
            frames++;
        }
        assertEquals("open for its cycle", 60, frames);
        assertEquals("closing", 3, gate.state);
        Phone.until("closed", 20, () -> gate.state == 0);
    }

    @Test
    public void closedGateStopsThePrince() {
        Phone.continueAt(1);
        Phone.placePrince(176, 87);
        Phone.hold(Phone.RIGHT, 20);
        // The extra frames let any run-out finish. The prince must end past 180 with his x plus 5
        // still under 197.
        Phone.frames(10);
        int x = Phone.prince().posX;
        assertTrue("moved " + x, x > 180);
        assertTrue("stopped before the gate at 200: " + x, x + 5 < 197);
    }
}
