/*
 * Follows the game from the title through the story, both levels and the ending, and checks the
 * Continue path that a finished level opens; each test begins on the title, where Phone's @Before
 * puts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest extends Phone {

    @Test
    public void newGameTellsTheStoryPagesItsTextAndBuildsTheFirstLevel() {
        // The first soft key opens the menu and the second picks its first row, New Game, which
        // shows the story with song 3.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("story", 6, PrinceCanvas.screenState);
        assertEquals("story music", 3, PrinceCanvas.playing);
        // The 5 key (53) ends the scrolling story, and the text pages follow as state 7.
        Phone.tap(53);
        Phone.until("the story scrolls by", 40, () -> PrinceCanvas.screenState == 7);
        // The 1 key (49) turns the page, moving startIndex past the start of the text.
        Phone.tap(49);
        assertEquals("another key turns the page", 7, PrinceCanvas.screenState);
        assertTrue(PrinceCanvas.startIndex > 0);
        Phone.tap(53);
        Phone.frame();
        assertEquals("5 skips the rest", 4, PrinceCanvas.screenState);
        Level level = Phone.level();
        assertEquals(0, PrinceCanvas.lv);
        // The first level as built: 20 wide, the prince at 24, 39, one spike trap, one blade and
        // its second door at x 288.
        assertEquals(20, level.mapWidth);
        assertEquals(24, Phone.prince().posX);
        assertEquals(39, Phone.prince().posY);
        assertEquals(1, level.spikes.length);
        assertEquals(1, level.blades.length);
        assertEquals(288, level.doors[1].posX);
    }

    @Test
    public void continueBuildsTheSavedLevel() {
        Phone.newGame();
        Phone.placePrince(296, 39);
        assertEquals("the goal freezes the prince", 40, Phone.prince().state);
        int frames = 0;
        // Counts the frames still spent in play (state 4) while the exit door opens.
        for (; PrinceCanvas.screenState == 4; frames++) {
            Phone.frame();
        }
        assertTrue("the door opens through its own 5 frames of 3 ticks: " + frames, frames > 10);
        Phone.frame();
        assertEquals("level times", 13, PrinceCanvas.screenState);
        // With a level finished the second title row is Continue, so soft key, down, soft key
        // builds level 1.
        Phone.toTitle();
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.frame();
        assertEquals(4, PrinceCanvas.screenState);
        assertEquals(1, PrinceCanvas.lv);
        assertEquals(24, Phone.level().mapWidth);
        assertEquals(1, Phone.level().enemies.length);
    }

    @Test
    public void eachLevelIsPlayedToItsExitThenTimesNextLevelAndTheEnding() {
        Phone.newGame();
        // Six steps and four frames take him down to the floor at y 63.
        for (int i = 0; i < 6; i++) {
            Phone.step();
        }
        Phone.frames(4);
        assertEquals("down the ledge", 63, Phone.prince().posY);
        // The blade is passed between openings, each step starting on the frame its timer turns to
        // frame 1.
        waitForTheBladeToOpen();
        Phone.step();
        waitForTheBladeToOpen();
        Phone.hold(Phone.RIGHT, 8);
        Phone.frames(10);
        Phone.step();
        // Up below the ledge climbs it; he is back at floor height 39 once state 0 returns.
        Phone.tap(Phone.UP);
        Phone.until("climbed up", 40, () -> Phone.prince().state == 0);
        assertEquals(39, Phone.prince().posY);
        // Eight frames of running and then two of up make the running jump over the gap.
        Phone.hold(Phone.RIGHT, 8);
        Phone.frame();
        Phone.hold(Phone.UP, 2);
        Phone.until("jumped over the gap", 40, () -> Phone.prince().state == 0);
        assertEquals(39, Phone.prince().posY);
        Phone.hold(Phone.RIGHT, 30);
        Phone.until("the exit door opens", 40, () -> PrinceCanvas.screenState == 13);
        // On a first finish the level's time becomes its best time.
        assertEquals("best time kept", PrinceCanvas.timeInLevel, PrinceCanvas.bestTimes[0]);

        // On the level-times screen 1 leads to the next level's intro (9), and 1 again to its
        // text.
        Phone.tap(49);
        assertEquals("next level's intro", 9, PrinceCanvas.screenState);
        Phone.tap(49);
        Phone.until("its text", 40, () -> PrinceCanvas.screenState == 7);
        Phone.tap(53);
        Phone.frame();
        assertEquals(1, PrinceCanvas.lv);
        assertEquals(4, PrinceCanvas.screenState);

        // Level 1: down two floors, each potion drunk by holding down on it, then the guard fought
        // to zero before the exit.
        Phone.hold(Phone.RIGHT, 20);
        Phone.frames(12);
        Phone.step();
        Phone.hold(Phone.DOWN, 14);
        Phone.hold(Phone.RIGHT, 40);
        Phone.frames(10);
        Phone.step();
        Phone.hold(Phone.DOWN, 16);
        assertEquals("both potions drunk", 5, Phone.prince().health);
        Phone.step();
        Phone.tap(48);
        Phone.frames(12);
        Enemy guard = Phone.level().enemies[0];
        Phone.fightUntil(guard, 0);
        Phone.until("the sword is sheathed", 40, () -> Phone.prince().state == 0);
        Phone.hold(Phone.RIGHT, 40);
        Phone.until("the exit door opens", 40, () -> PrinceCanvas.screenState == 13);

        // After the last level, skipping its text leads to the ending (16) instead of play.
        Phone.tap(49);
        Phone.tap(49);
        Phone.until("the last level's text", 40, () -> PrinceCanvas.screenState == 7);
        Phone.tap(53);
        assertEquals("the ending", 16, PrinceCanvas.screenState);
        // Up to five pages of the ending, each turned by 1, lead back to the title.
        for (int i = 0; i < 5 && PrinceCanvas.screenState == 16; i++) {
            Phone.tap(49);
            Phone.frame();
        }
        assertEquals(3, PrinceCanvas.screenState);
    }

    /**
     * Level.bladeTimer is static, so this waits for the frame on which that one timer turns to
     * frame 1 with no time yet spent in it.
     */
    static void waitForTheBladeToOpen() {
        Phone.until("the blade opens", 40, () -> Level.bladeTimer.frameIndex == 1 && Level.bladeTimer.frameTime == 0);
    }
}
