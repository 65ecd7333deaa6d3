/*
 * Exercises single rules by setting static state directly or calling methods: the save layout,
 * sounds that block others, text paging, tile and pixel collision, the object index, grilles,
 * spikes, fall damage, potion limits and the guard's immunity while stunned or dying.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Phone {

    @Test
    public void saveKeepsMinutesInTwoBytesAndWholeSeconds() {
        // Level 1's best time of 125400 ms is 2 min 5.4 s, and the total is 256 min 59.999 s; each
        // is saved as minutes, low byte first, then whole seconds: 2, 0, 5 and 0, 1, 59.
        PrinceCanvas.nextLevel = 0;
        PrinceCanvas.bestTimes[1] = 125400L;
        PrinceCanvas.totalTime = 256 * 60000L + 59999L;
        // The third row toggles hints and the menu stays open, so the second soft key toggles them
        // back, after which the record holds them on.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        byte[] saved = Phone.savedRecord();
        assertEquals(2, saved[5]);
        assertEquals(0, saved[6]);
        assertEquals(5, saved[7]);
        assertEquals(0, saved[23]);
        assertEquals(1, saved[24]);
        assertEquals(59, saved[25]);
        assertEquals("hints on, after two toggles", 1, saved[26]);
        // Reset so the next tests do not start with this total.
        PrinceCanvas.totalTime = 0;
    }

    @Test
    public void soundsWaitForTheDeathSoundsAndStopByTime() {
        // Relies on the other tests having left sound on.
        assertTrue(PrinceCanvas.soundEnabled);
        // 200 is how long song 7 lasts; the game's loop stops it once that is up, and song 4 asked
        // for meanwhile is dropped.
        PrinceCanvas.playSong(7, 200);
        PrinceCanvas.playSong(4, 183);
        assertEquals("dropped while 7 plays", 7, PrinceCanvas.playing);
        Phone.sleep(400);
        assertEquals("stopped by the game's loop once its time is up", -1, PrinceCanvas.playing);
        PrinceCanvas.playSong(8, 200);
        PrinceCanvas.playSong(4, 183);
        assertEquals("dropped while 8 plays", 8, PrinceCanvas.playing);
        Phone.sleep(400);
        // Once 8 has ended, 4 starts.
        PrinceCanvas.playSong(4, 183);
        assertEquals(4, PrinceCanvas.playing);
    }

    @Test
    public void textPagesHoldSixLines() {
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(53);
        Phone.until("the story's text", 40, () -> PrinceCanvas.screenState == 7);
        int pages = 1;
        while (PrinceCanvas.screenState == 7) {
            // Lines are split at single backslashes, since the regex written here matches one; the
            // 17 story lines fill pages of 6, 6 and 5.
            String page = PrinceCanvas.msgString.substring(PrinceCanvas.startIndex, PrinceCanvas.endIndex);
            assertEquals("lines on page " + pages, pages < 3 ? 6 : 5, page.split("\\\\").length);
            Phone.tap(49);
            Phone.frame();
            pages++;
        }
        // pages starts at 1 and is counted once past the last page, hence 4.
        assertEquals("17 lines make 3 pages", 4, pages);
    }

    @Test
    public void tilesOutsideTheMapAreSolidAndInsideComeFromTheMask() {
        Phone.newGame();
        Level level = Phone.level();
        // Cells past any edge, at negative indices, column 40 or row 12, read as 3, the floor's
        // value.
        assertEquals(3, level.tileAt(-1, 4));
        assertEquals(3, level.tileAt(40, 4));
        assertEquals(3, level.tileAt(5, -1));
        assertEquals(3, level.tileAt(5, 12));
        assertEquals("air", -1, level.tileAt(3, 4));
        assertEquals("floor", 3, level.tileAt(3, 5));
        assertEquals("ledge grabbed facing left", 14, level.tileAt(13, 4));
        assertEquals("ledge grabbed facing right", 15, level.tileAt(22, 4));

        // isBlocked works in pixels: y 40 under the spawn is floor, and y 39, where the prince
        // stands, is free.
        assertEquals(3, level.isBlocked(24, 40, false));
        assertEquals(-1, level.isBlocked(24, 39, false));
        assertEquals("a ledge cell is free where its pixel bits are clear", -1, level.isBlocked(108, 36, false));
    }

    @Test
    public void objectsAreIndexedBySixtyPixelColumns() {
        Phone.newGame();
        Level level = Phone.level();
        // Objects are grouped by x / 60, with decorations at offset 0, blades at 20 and spikes at
        // 40 of firstIndex and endIndex: the pillar at 136 lands in column 2, the column at 184 in
        // 3, the blade at 152 in 20 + 2, the spikes at 64 in 40 + 1; endIndex is one past the last
        // object and -1 marks an empty column.
        assertEquals("the pillar at 136", 0, level.firstIndex[2]);
        assertEquals(1, level.endIndex[2]);
        assertEquals("the column at 184", 1, level.firstIndex[3]);
        assertEquals(2, level.endIndex[3]);
        assertEquals("no decoration in column 0", -1, level.firstIndex[0]);
        assertEquals("the blade at 152", 0, level.firstIndex[20 + 2]);
        assertEquals("the spikes at 64", 0, level.firstIndex[40 + 1]);
        assertEquals(-1, level.firstIndex[40 + 2]);
    }

    @Test
    public void movesStopAtWallsAndBeforeClosedGrilles() {
        Phone.newGame();
        Prince prince = Phone.prince();
        // Facing left (0x2000), a move of 20 goes toward the wall left of the spawn and stops at
        // 21 with blocked set.
        prince.direction = 0x2000;
        prince.moveWithCollision(20, 0);
        assertEquals("front edge stops at x 16", 21, prince.posX);
        assertTrue(prince.blocked);

        Phone.toTitle();
        Phone.continueAt(1);
        prince = Phone.prince();
        // On level 1 the closed grille stops a move from 180 at 191, and canMove refuses even 8
        // more pixels.
        Phone.placePrince(180, 87);
        prince.moveWithCollision(20, 0);
        assertEquals("stops on the pixel before the grille's band at 197", 191, prince.posX);
        assertTrue(prince.blocked);
        assertFalse(prince.canMove(8, 0));

        Grille gate = Phone.level().grilles[0];
        // Once opened (state 2) the same move ends at 200 unblocked.
        gate.activate();
        Phone.until("open", 20, () -> gate.state == 2);
        prince.posX = 180;
        prince.moveWithCollision(20, 0);
        assertEquals(200, prince.posX);
        assertFalse(prince.blocked);
    }

    @Test
    public void gateWithCycleMinusOneStaysOpen() {
        Phone.continueAt(1);
        Grille gate = Phone.level().grilles[0];
        // A cycle of -1 keeps the grille open through 120 frames.
        gate.cycleLength = -1;
        gate.activate();
        Phone.frames(120);
        assertEquals(2, gate.state);
    }

    @Test
    public void spikesRiseWhenSomeoneIsNearAndRetractWhenLeft() {
        Phone.newGame();
        Spike spike = Phone.level().spikes[0];
        // The spike at 64 stays down (state 0) while the prince is at the spawn; two steps bring
        // him near and it rises (1).
        Phone.frames(3);
        assertEquals("40 pixels away is not near", 0, spike.state);
        Phone.step();
        Phone.step();
        Phone.frames(10);
        assertEquals("up while someone is near", 1, spike.state);
        // Walking left away starts the retract (state 2), which runs to its end before the spike
        // is down again (0).
        Phone.press(Phone.LEFT);
        Phone.until("retracting", 40, () -> spike.state == 2);
        Phone.frame();
        assertEquals("the retract plays to its end", 2, spike.state);
        Phone.until("retracted", 40, () -> spike.state == 0);
        Phone.hold(Phone.LEFT, 30);
        assertEquals(0, Phone.prince().state);
    }

    @Test
    public void fallsHurtFromSevenFrames() {
        Phone.continueAt(1);
        // Below x 120 the floor is at y 87: from 45 the 42-pixel fall takes 6 frames and is
        // harmless, from 21 the 66-pixel fall takes 10 and costs a point.
        Phone.placePrince(120, 45);
        Phone.until("landed after 6 frames", 40, () -> Phone.prince().state == 0);
        assertEquals(3, Phone.prince().health);
        Phone.placePrince(120, 21);
        Phone.until("landed after 10 frames", 40, () -> Phone.prince().state == 0);
        assertEquals(2, Phone.prince().health);
    }

    @Test
    public void potionsAreLeftAloneWhenTheyWouldNotHelp() {
        Phone.continueAt(1);
        // At x 92 with health 3 the small potion is left; the big one at 244 is left at health 5.
        Phone.placePrince(92, 87);
        Phone.hold(Phone.DOWN, 14);
        assertEquals("the small one works only below 3", 3, Phone.prince().health);
        assertFalse(Phone.level().items[0].collected);
        Phone.prince().health = 5;
        Phone.placePrince(244, 87);
        Phone.hold(Phone.DOWN, 14);
        assertFalse("the big one is skipped at full health", Phone.level().items[3].collected);
    }

    @Test
    public void guardIgnoresHitsWhileStunnedOrDying() {
        Phone.continueAt(1);
        Enemy guard = Phone.level().enemies[0];
        Phone.placePrince(276, 87);
        Phone.tap(48);
        // fightUntil stops as soon as health reads 2, within the hit frame; one frame more shows
        // that frame took just one point.
        Phone.fightUntil(guard, 2);
        Phone.frame();
        assertEquals("the hit frame lasts two ticks but takes one point", 2, guard.health);
        assertEquals("stunned", 9, guard.state);
        // A hit while stunned (9) or dying (12) leaves health as it is.
        guard.takeDamage();
        assertEquals(2, guard.health);
        Phone.fightUntil(guard, 0);
        assertEquals("dying", 12, guard.state);
        guard.takeDamage();
        assertEquals(0, guard.health);
    }
}
