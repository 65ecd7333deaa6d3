/*
 * Plays to the first exit and turns sound and hints off from the title menu. It then overwrites
 * the in-memory values with first-run defaults, so only the saved record can bring them back after
 * the restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void progressSettingsAndTimesSurviveARestart() {
        Phone.startAtTitle();
        assertNull("first run: no record", Phone.savedRecord());
        assertEquals(0, PrinceCanvas.nextLevel);
        assertEquals(1000000L, PrinceCanvas.bestTimes[0]);

        Phone.newGame();
        // The wait makes the level time pass one second, which the lower bound on the best time
        // below needs.
        Phone.sleep(1100);
        Phone.frame();
        // 256 minutes puts the total past 255 minutes, a value the save must carry back intact.
        PrinceCanvas.totalTime = 256 * 60000L;
        Phone.placePrince(296, 39);
        Phone.until("the exit door opens", 40, () -> PrinceCanvas.screenState == 13);
        long best = PrinceCanvas.bestTimes[0];
        long total = PrinceCanvas.totalTime;
        assertTrue(best > 1000 && best < 1000000);
        assertTrue("minutes above 255", total > 256 * 60000L);

        Phone.toTitle();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(PrinceCanvas.soundEnabled);
        assertFalse(PrinceCanvas.enableHints);

        PrinceCanvas.nextLevel = 0;
        PrinceCanvas.soundEnabled = true;
        PrinceCanvas.enableHints = true;
        PrinceCanvas.bestTimes[0] = 1000000L;
        PrinceCanvas.totalTime = 0;
        Phone.restart();
        assertEquals(1, PrinceCanvas.nextLevel);
        assertFalse(PrinceCanvas.soundEnabled);
        assertFalse(PrinceCanvas.enableHints);
        // Reloaded times are truncated, so a best of 5432 ms comes back as 5000.
        assertEquals("to whole seconds", best / 1000 * 1000, PrinceCanvas.bestTimes[0]);
        assertEquals(total / 1000 * 1000, PrinceCanvas.totalTime);
    }
}
