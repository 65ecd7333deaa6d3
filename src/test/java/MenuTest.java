/*
 * Checks how the title and in-play menus wrap at both ends, when the Continue row appears, and how
 * About and Controls page back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends Phone {

    @Test
    public void softKeyOpensTheMenusWhoseRowsWrapAndAct() {
        // With no level saved the title menu has no Continue, so up from New Game wraps to About.
        PrinceCanvas.nextLevel = 0;
        Phone.tap(Phone.SOFT_RIGHT);
        assertTrue(PrinceCanvas.displayMenu);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(PrinceCanvas.displayMenu);
        assertEquals("up from the first row of the short menu wraps to About", 10, PrinceCanvas.screenState);

        Phone.toTitle();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.UP);
        // Up then down: down from the last row wraps to the first, and 5 selects it as the soft
        // key does.
        Phone.tap(Phone.DOWN);
        Phone.tap(53);
        assertEquals("down from the last row wraps to New Game", 6, PrinceCanvas.screenState);

        Phone.toTitle();
        Phone.continueAt(1);
        assertEquals("with a save the second row is Continue", 4, PrinceCanvas.screenState);
        assertEquals(1, PrinceCanvas.lv);

        Phone.tap(Phone.SOFT_LEFT);
        assertTrue("the menu opens in play", PrinceCanvas.displayMenu);
        // In play the third row is Pause.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("the third row in play is Pause", 14, PrinceCanvas.screenState);
    }

    @Test
    public void aboutAndControlsPageThroughToTheTitle() {
        PrinceCanvas.nextLevel = 0;
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.frame();
        assertEquals(10, PrinceCanvas.screenState);
        // "VERSION 1.0.0", the suite's version, is 13 glyphs wide and so starts at x 24.
        assertEquals(0xffffff, Phone.pixel(24, 22));
        assertEquals(0, Phone.pixel(23, 22));
        // Each 1 key turns About's page from 1 to 5; the sixth returns to the title.
        for (int page = 1; page <= 5; page++) {
            Phone.tap(49);
            assertEquals(page, PrinceCanvas.helpScreen);
        }
        Phone.tap(49);
        assertEquals(3, PrinceCanvas.screenState);

        // Two ups from the top land on Controls, above About, whose four pages turn with the right
        // key.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(11, PrinceCanvas.screenState);
        for (int page = 1; page <= 4; page++) {
            Phone.tap(Phone.RIGHT);
            assertEquals(page, PrinceCanvas.controlsIndex);
        }
        Phone.tap(Phone.RIGHT);
        assertEquals(3, PrinceCanvas.screenState);
    }
}
