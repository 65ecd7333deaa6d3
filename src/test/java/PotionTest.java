/*
 * On level 1 the drop from the spawn costs a point, the small potion heals it back to 3, passing x
 * 236 sets the checkpoint, the big potion fills health to 5, and a death after the checkpoint
 * respawns at 232, 87 with that health kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PotionTest extends Phone {

    @Test
    public void potionsHealAndPastTheCheckpointDeathRespawnsThere() {
        Phone.continueAt(1);
        Phone.hold(Phone.RIGHT, 20);
        Phone.until("landed", 40, () -> Phone.prince().state == 0);
        assertEquals(2, Phone.prince().health);
        Phone.step();
        // Holding down on a potion for 14 frames drinks it.
        Phone.hold(Phone.DOWN, 14);
        assertEquals("the small potion heals a point", 3, Phone.prince().health);
        assertTrue(Phone.level().items[0].removed);

        Phone.placePrince(236, 87);
        assertTrue("past the checkpoint", Phone.prince().checkpointReached);
        Phone.hold(Phone.DOWN, 16);
        assertEquals("the big potion fills up", 5, Phone.prince().health);

        Phone.prince().onDeath();
        Phone.until("respawned", 40, () -> Phone.prince().state == 0);
        assertEquals(232, Phone.prince().posX);
        assertEquals(87, Phone.prince().posY);
        assertEquals("health above 3 is kept there", 5, Phone.prince().health);
    }
}
