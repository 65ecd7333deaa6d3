/*
 * Starts the MIDlet and checks that loading filled the level, actor, animation and cell-mask
 * tables with the expected counts. It also checks that the splash is shown first and that reaching
 * the title starts track 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsTheDataShowsTheSplashThenTheTitleWithItsMusic() {
        Phone.start();
        Phone.frame();
        // The count comes from the bundled level file, so changing that file changes this
        // expectation.
        assertEquals("levels in levelFull.dat", 2, PrinceCanvas.levelSizes.length);
        assertTrue(PrinceCanvas.levelSizes[0] > 0 && PrinceCanvas.levelSizes[1] > 0);
        assertEquals(2, PrinceCanvas.actors.length);
        assertEquals(2, PrinceCanvas.o_door.animations.length);
        assertEquals(2, PrinceCanvas.o_blade.animations.length);
        assertEquals(4, PrinceCanvas.o_spike.animations.length);
        assertEquals(4, PrinceCanvas.o_grill.animations.length);
        assertEquals(1, PrinceCanvas.o_switch.animations.length);
        assertEquals(13, PrinceCanvas.o_enemy.animations.length);
        assertEquals(4, PrinceCanvas.o_item.animations.length);
        assertEquals(25, Phone.prince().animations.length);
        // 16 by 12 cells gives 192 mask bytes.
        assertEquals("one mask byte per 8x8 cell of the tile sheet", 16 * 12, PrinceCanvas.cellMask.length);
        assertEquals("splash", 2, PrinceCanvas.screenState);

        Phone.startAtTitle();
        assertEquals("title music", 0, PrinceCanvas.playing);
    }
}
