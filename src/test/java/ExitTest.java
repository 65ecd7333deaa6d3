/*
 * Checks that the red key takes play back to the title, and that on the title either a red key
 * held past a second or Exit in the menu replaces the running MIDlet in the host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void redKeyLeavesPlayAndHeldOnTheTitleOrExitInTheMenuEndsTheMidlet() {
        Phone.startAtTitle();
        Phone.newGame();
        assertEquals(4, PrinceCanvas.screenState);
        Phone.tap(Phone.RED);
        Phone.frame();
        assertEquals(3, PrinceCanvas.screenState);

        CMIDlet game = CMIDlet.instance;
        Phone.press(Phone.RED);
        Phone.sleep(600);
        // keyRepeated is sent by hand after each 600 ms wait, so the hold is timed from the press:
        // at 600 ms the MIDlet is kept, at 1200 ms it is gone.
        CMIDlet.game.keyRepeated(Phone.RED);
        assertSame("held for less than a second", game, MIDletBridge.getCurrentMIDlet());
        Phone.sleep(600);
        CMIDlet.game.keyRepeated(Phone.RED);
        assertNotSame("held for more than a second", game, MIDletBridge.getCurrentMIDlet());
        Phone.release(Phone.RED);

        Phone.restart();
        game = CMIDlet.instance;
        // Three ups from the first row wrap past About and Controls to Exit.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        assertNotSame("Exit", game, MIDletBridge.getCurrentMIDlet());
    }
}
