/*
 * Checks the in-play options: the hint strip near labels, pausing from the menu or when the phone
 * hides the canvas, restarting the level, and the sound option with its saved flag and row labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest extends Phone {

    @Test
    public void hintStripShowsNearALabelOnlyWithHintsOn() {
        Phone.newGame();
        Phone.frame();
        // With hints on, the strip's black ground covers the bottom row of the 101 by 80 frame
        // while the prince is near a label.
        assertTrue("the spawn is near a label", Phone.level().hovering);
        assertEquals("the strip's black ground", 0, Phone.pixel(0, 79));

        toggleHintsInPlay();
        assertFalse(PrinceCanvas.enableHints);
        Phone.frame();
        // With hints off the same pixel shows the level's tiles.
        assertEquals("the tiles", 0x283246, Phone.pixel(0, 79));
        // Toggled back, since the static state carries over to later tests, which expect hints on.
        toggleHintsInPlay();
    }

    /**
     * Four downs from the first row reach the hints row; four ups return to the first row, which
     * resumes play.
     */
    static void toggleHintsInPlay() {
        Phone.tap(Phone.SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue("the menu stays open to show the new label", PrinceCanvas.displayMenu);
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse("Resume", PrinceCanvas.displayMenu);
    }

    @Test
    public void pauseFromTheMenuOrALostScreenStopsTheLevelTime() throws Exception {
        Phone.newGame();
        Phone.frames(5);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(14, PrinceCanvas.screenState);
        // timeInLevel must not grow while paused, even over 300 ms and three frames.
        long time = PrinceCanvas.timeInLevel;
        Phone.sleep(300);
        Phone.frames(3);
        assertEquals(time, PrinceCanvas.timeInLevel);
        // The 1 key resumes, and the time grows again from where it stopped.
        Phone.tap(49);
        assertEquals(4, PrinceCanvas.screenState);
        Phone.frames(3);
        assertTrue(PrinceCanvas.timeInLevel > time);
        assertTrue("the pause is not counted", PrinceCanvas.timeInLevel < time + 300);

        // The canvas being hidden pauses the level as the menu's Pause does.
        CMIDlet.game.hideNotify();
        assertEquals(14, PrinceCanvas.screenState);
        time = PrinceCanvas.timeInLevel;
        Phone.sleep(300);
        Phone.frames(3);
        assertEquals(time, PrinceCanvas.timeInLevel);

        // The host pauses the MIDlet with its window and starts it again when it comes back.
        MIDletBridge.getMIDletAccess(CMIDlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess(CMIDlet.instance).startApp();
        // The host hides and shows the canvas again on its own thread.
        Phone.sleep(200);
        assertEquals("still the level's pause", 14, PrinceCanvas.screenState);
        // Counts the calls of PrinceCanvas.run on every thread's stack, so a second game loop
        // started by startApp fails the test.
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                loops += call.getClassName().equals("PrinceCanvas") && call.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals("one game loop", 1, loops);
        // Left resumes from this pause as well.
        Phone.tap(Phone.LEFT);
        assertEquals(4, PrinceCanvas.screenState);
    }

    @Test
    public void restartFromTheMenuPutsThePrinceBackWithTheTimeReset() {
        Phone.newGame();
        Phone.hold(Phone.RIGHT, 6);
        Phone.frames(10);
        assertTrue(PrinceCanvas.timeInLevel > 0);
        Phone.tap(Phone.SOFT_LEFT);
        // Up from the first row wraps to the last, which restarts the level: the prince at the
        // spawn and the time back at 0.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(4, PrinceCanvas.screenState);
        assertEquals(24, Phone.prince().posX);
        assertEquals(39, Phone.prince().posY);
        assertEquals(0, PrinceCanvas.timeInLevel);
    }

    @Test
    public void soundOffStopsTheMusicKeepsSoundsFromStartingAndIsSavedWithItsLabel() throws Exception {
        // With no save, the second title row is Sound.
        PrinceCanvas.nextLevel = 0;
        assertEquals("title music", 0, PrinceCanvas.playing);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(PrinceCanvas.soundEnabled);
        // playing -1: the title music has stopped.
        assertEquals(-1, PrinceCanvas.playing);
        Field field = PrinceCanvas.class.getDeclaredField("options");
        field.setAccessible(true);
        // options is private and read by reflection; each of the three menus holds the Sound row's
        // label, 2 when off and 3 when on.
        int[][] options = (int[][]) field.get(CMIDlet.game);
        assertEquals("Sound is OFF", 2, options[0][2]);
        assertEquals(2, options[1][3]);
        assertEquals(2, options[2][1]);
        // Byte 1 of the saved record holds the sound flag, 0 for off.
        assertEquals("saved", 0, Phone.savedRecord()[1]);

        // New Game with sound off starts no story music.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("story", 6, PrinceCanvas.screenState);
        assertEquals(-1, PrinceCanvas.playing);

        // Turned on again for the tests that follow, which count on sound.
        Phone.toTitle();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(PrinceCanvas.soundEnabled);
        assertEquals("Sound is ON", 3, options[0][2]);
    }
}
