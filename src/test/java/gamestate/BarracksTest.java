/*
 * Checks Barracks production from its JSON description, where each tick may add units to a pool of
 * four counts. load builds a barracks with thinktime 2, an unlocked PISTOL type (target 3,
 * capacity 2) and a locked RPG type, with enabled set by the argument.
 */
package gamestate;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class BarracksTest {

    private static Barracks load(int enabled) throws Exception {
        Barracks barracks = new Barracks();
        barracks.load(new JSONObject("{\"enabled\":" + enabled + ",\"thinktime\":2,\"stats\":["
                + "{\"type\":\"PISTOL\",\"unlocked\":1,\"target\":3,\"capacity\":2},"
                + "{\"type\":\"RPG\",\"unlocked\":0,\"target\":1,\"capacity\":5}]}"));
        return barracks;
    }

    @Test
    public void producesAfterTheDelayOneUnitPerTargetUpToCapacityAndOnlyUnlockedTypes() throws Exception {
        Barracks barracks = load(1);
        int[] pool = new int[4];
        // Three ticks produce nothing, and the first pistol arrives on the fourth.
        for (int i = 0; i < 3; i++) {
            barracks.tick(pool);
        }
        assertEquals(0, pool[0]);
        barracks.tick(pool);
        assertEquals(1, pool[0]);
        // After 100 more ticks the pistol count stays at its capacity of 2, and pool[2] stays 0
        // because RPG is locked.
        for (int i = 0; i < 100; i++) {
            barracks.tick(pool);
        }
        assertEquals(2, pool[0]);
        assertEquals(0, pool[2]);
    }

    @Test
    public void disabledBarracksProduceNothing() throws Exception {
        Barracks barracks = load(0);
        int[] pool = new int[4];
        for (int i = 0; i < 100; i++) {
            barracks.tick(pool);
        }
        assertEquals(0, pool[0]);
    }
}
