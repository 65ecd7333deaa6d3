/*
 * On level 1 next to the guard, the 0 key (48) draws and sheathes the sword, the guard's first
 * strike takes one of the prince's three points, and the prince's strikes then bring the guard to
 * zero until it is removed and the sword goes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest extends Phone {

    @Test
    public void drawSheatheStrikeUntilTheGuardDiesAndTakeItsStrike() {
        Phone.continueAt(1);
        // Taken just after the level is built, so the sleep below waits only for what is left of
        // the guard's 2.5 s cooldown, plus 100 ms.
        long built = System.currentTimeMillis();
        Phone.placePrince(276, 87);
        Enemy guard = Phone.level().enemies[0];

        Phone.tap(48);
        Phone.until("en garde", 20, () -> Phone.prince().state == 17);
        assertTrue(Phone.prince().engaged);
        Phone.frames(4);
        Phone.tap(48);
        Phone.until("sheathed", 20, () -> Phone.prince().state == 0);
        assertFalse(Phone.prince().engaged);

        Phone.tap(48);
        Phone.until("en garde", 20, () -> Phone.prince().state == 17);
        // The guard strikes once its cooldown of 2.5 s since the level was built has run out.
        Phone.sleep((int) Math.max(0, 2600 - (System.currentTimeMillis() - built)));
        Phone.until("the guard's strike", 60, () -> Phone.prince().health < 3);
        assertEquals(2, Phone.prince().health);

        Phone.fightUntil(guard, 0);
        Phone.until("the guard sinks away", 100, () -> guard.removed);
        Phone.until("the sword is put away", 20, () -> Phone.prince().state == 0);
    }
}
