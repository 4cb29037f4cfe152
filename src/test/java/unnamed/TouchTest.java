/*
 * Checks touch input on CarCanvas. hitAreaAt maps a point to the lowest-numbered hit area that
 * holds it. In a race, pointerPressed turns a touch into a held key. The steering side depends on
 * where the touch falls relative to the car, and the other zones map to shifting, braking and
 * fire. Each touch is released, and the key must be cleared again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;

import org.junit.Before;
import org.junit.Test;

/** Hit areas and the race's steering zones. */
public class TouchTest {
    @Before
    public void park() throws Exception {
        Game.park();
    }

    @Test
    public void hitAreasLeaveOutTheirEdgesAndTheLowestIndexWins() {
        // Area 2 spans 10 to 30 and area 5 spans 15 to 35. (10, 15) lies on area 2's edge and hits
        // nothing. (20, 20) lies in both and gives 2. (32, 32) lies only in area 5.
        CarCanvas.initHitAreas();
        CarCanvas.hitAreas[2].setBounds(10, 10, 20, 20);
        CarCanvas.hitAreas[5].setBounds(15, 15, 20, 20);
        assertEquals(-1, CarCanvas.hitAreaAt(10, 15));
        assertEquals(2, CarCanvas.hitAreaAt(11, 11));
        assertEquals(2, CarCanvas.hitAreaAt(20, 20));
        assertEquals(5, CarCanvas.hitAreaAt(32, 32));
        assertEquals(-1, CarCanvas.hitAreaAt(0, 0));
    }

    @Test
    public void steeringZonesFollowTheCarAndTheRestShiftsBrakesOrFires() {
        CarCanvas.state = 1;
        int w = CarCanvas.screenWidth;
        int h = CarCanvas.screenHeight;
        // The same touch right of the screen centre steers left when the car is at x 1 and right
        // at x 0, so the side is measured from the car.
        CarGame.posX = 1;
        assertEquals(CarCanvas.KEY_LEFT, touch(w / 2 + 20, h / 2 + h / 8));
        CarGame.posX = 0;
        assertEquals(CarCanvas.KEY_RIGHT, touch(w / 2 + 20, h / 2 + h / 8));
        assertEquals(CarCanvas.KEY_UP, touch(w / 2, 10));
        assertEquals(CarCanvas.KEY_DOWN, touch(w / 2, h - h / 8));
        assertEquals(CarCanvas.KEY_FIRE, touch(w / 2 - 15, h / 2 + h / 8));
        CarCanvas.state = 0;
    }

    /**
     * Gives the highest-numbered key held after the press. After the release that key must be up
     * again.
     */
    private static int touch(int x, int y) {
        CarCanvas.instance.pointerPressed(x, y);
        int held = -1;
        for (int i = 0; i < CarCanvas.keys.length; i++) {
            if (CarCanvas.keys[i]) {
                held = i;
            }
        }
        CarCanvas.instance.pointerReleased(x, y);
        assertTrue(!CarCanvas.keys[held]);
        return held;
    }
}
