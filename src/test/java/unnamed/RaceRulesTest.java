/*
 * Drives the race rules one frame at a time, either through CarGame.update or CarPhysics.step.
 * Each test first poses the player and the cars through their public fields. The tests cover gear
 * changes, wall contact, scoring for near passes, head-on hits between cars, cars thrown off the
 * road and the radar drawing. The helpers oncoming and drive reset speeds, flags and collision
 * records, so each setup starts from a known pose whatever earlier frames left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Gears, walls and collisions, stepped frame by frame with the canvas loop parked. */
public class RaceRulesTest {
    /**
     * Puts car i at x = 2i - 3, so -3, -1, 1 and so on, 45 units ahead at z -45. This keeps the
     * cars out of the player's way until a test moves them, and clears every player contact.
     */
    @Before
    public void loadTrack() throws Exception {
        Game.loadTrack(0, 0);
        for (int i = 0; i < CarPhysics.carCount; i++) {
            Car car = CarPhysics.cars[i];
            car.posX = 2 * i - 3;
            car.posZ = -45;
            CarGame.playerContacts[i] = false;
        }
    }

    @Test
    public void shiftsUpOnlyInTheUpperPartOfAGearAndNotPastTheTop() {
        CarGame.engineForce = 60;
        CarCanvas.keys[CarCanvas.KEY_UP] = true;
        update();
        assertEquals(1, CarGame.gear);
        assertTrue(CarGame.engineForce < 10);
        // At force 70 and speed 5, FIRE shifts up to gear 2 with at least 160. The key is expected
        // to be released by the shift, so one press gives one gear.
        CarGame.engineForce = 70;
        CarGame.forwardSpeed = 5;
        CarCanvas.keys[CarCanvas.KEY_FIRE] = true;
        update();
        assertEquals(2, CarGame.gear);
        assertTrue(CarGame.engineForce >= 160);
        assertFalse(CarCanvas.keys[CarCanvas.KEY_FIRE]);
        // Gear 5 is the top: UP at force 530 and speed 20 must leave it there.
        CarGame.gear = 5;
        CarGame.engineForce = 530;
        CarGame.forwardSpeed = 20;
        CarCanvas.keys[CarCanvas.KEY_UP] = true;
        update();
        assertEquals(5, CarGame.gear);
    }

    @Test
    public void shiftsDownByItselfWhenTooSlowForTheGear() {
        // At speed 5, gear 4 is too high, and one frame drops it to 3 with the force near 340
        // (within 20).
        CarGame.gear = 4;
        CarGame.engineForce = 450;
        CarGame.forwardSpeed = 5;
        update();
        assertEquals(3, CarGame.gear);
        assertEquals(340, CarGame.engineForce, 20);
        // At speed 0.1, one frame drops from gear 3 straight to 1, so a single frame can skip more
        // than one gear.
        CarGame.gear = 3;
        CarGame.forwardSpeed = 0.1F;
        update();
        assertEquals(1, CarGame.gear);
    }

    @Test
    public void wallScrapesWhileStraightAndCrashesWhileSteering() {
        // At x 2.75 and drifting outward at 1, the car must stop by 2.8. The scrape brakes, so
        // rollingResistance takes the value of brakeFactor, and it doesn't reset the car.
        CarGame.posX = 2.75F;
        CarGame.forwardSpeed = 10;
        CarGame.lateralSpeed = 1;
        update();
        assertTrue(CarGame.posX <= 2.8F);
        assertEquals(CarGame.brakeFactor, CarGame.rollingResistance, 0);
        assertFalse(CarGame.carResetting);
        // The same wall contact while steered 5 counts as a crash. The frame after that must put
        // the car at a z above 0.
        CarGame.steerAngle = 5;
        CarGame.posX = 2.75F;
        update();
        assertTrue(CarGame.carResetting);
        update();
        assertTrue(CarGame.posZ > 0);
    }

    @Test
    public void oncomingCarPassedCloseScoresOncePerContactAndTwiceQuicklyShowsTheDoubleHintButOneClearOnTheLeftDoesNot() {
        // lastHintTime 0 makes the first near pass count as an old one, giving hint 49. The second
        // step, while the contact flag is still set, must not score again.
        CarGame.lastHintTime = 0;
        Car car = oncoming(0.9F);
        CarPhysics.step(0);
        assertEquals(49, CarGame.hintCode);
        int score = CarGame.levelScore;
        assertTrue(score > 0);
        assertTrue(CarGame.playerContacts[car.carIndex]);
        CarPhysics.step(0);
        assertEquals(score, CarGame.levelScore);
        // A second close pass right after the first gives the double hint, 51.
        oncoming(0.9F);
        CarPhysics.step(0);
        assertEquals(51, CarGame.hintCode);
        // At -1.2 times the summed body widths the car is clear to the left, which must clear the
        // contact flag instead of scoring.
        oncoming(-1.2F);
        CarPhysics.step(0);
        assertFalse(CarGame.playerContacts[car.carIndex]);
    }

    @Test
    public void headOnHitSpinsThePlayerOutWhenTheOtherCarIsHeavier() {
        // A hit from a heavier car (mass 150) sets carAnim, the player's spin, and doesn't flip
        // the other car.
        Car car = oncoming(0.1F);
        car.mass = 150;
        CarPhysics.step(0);
        assertTrue(CarCanvas.carAnim);
        assertFalse(car.flipping);
    }

    @Test
    public void headOnHitFlipsALighterCarSometimesAndSteeringIntoACarCrashesBoth() {
        // A lighter car (mass 50) flips only sometimes, so up to 64 hits are tried until one flips
        // it without spinning the player.
        boolean flipped = false;
        for (int i = 0; i < 64 && !flipped; i++) {
            Car car = oncoming(0.1F);
            car.mass = 50;
            car.flipping = false;
            CarCanvas.carAnim = false;
            CarPhysics.step(0);
            flipped = car.flipping && !CarCanvas.carAnim;
        }
        assertTrue(flipped);
        // With the player steering at 3, the same hit both resets the player and flips the other
        // car.
        Car car = oncoming(0.1F);
        car.flipping = false;
        CarGame.steerAngle = 3;
        CarPhysics.step(0);
        assertTrue(CarGame.carResetting);
        assertTrue(car.flipping);
    }

    @Test
    public void carsCollideWithEachOtherAndACarThrownOffTheRoadScores() {
        // Two cars 0.05 apart across and 0.5 along the road meet. The one ahead flips, and the
        // oncoming one records the collision with car 1.
        Car oncoming = CarPhysics.cars[0];
        Car ahead = CarPhysics.cars[1];
        drive(oncoming, -1, 1, -10);
        drive(ahead, 1, 1.05F, -9.5F);
        CarPhysics.step(0);
        assertTrue(ahead.flipping);
        assertTrue(oncoming.collidedWith[1]);
        // blockingCarIndex -1 and a sideways speed of 30 at x 2.9 throw car 2 off the road. That
        // is expected to add exactly 20 points and give hint 50.
        Car thrown = CarPhysics.cars[2];
        drive(thrown, -1, 2.9F, -20);
        thrown.blockingCarIndex = -1;
        thrown.speed = thrown.velocityX = 30;
        int score = CarGame.levelScore;
        CarPhysics.step(0);
        assertTrue(thrown.flipping);
        assertEquals(score + 20, CarGame.levelScore);
        assertEquals(50, CarGame.hintCode);
    }

    @Test
    public void radarShowsThePlayerAndTheCarsWithinItsRange() {
        // The player at the origin is expected green at the radar centre. Car 0 at (1, -10) is red
        // 6 pixels right and 10 up. Car 1 at (-1, -40) is white 6 left and 40 up. So the radar
        // shows 6 pixels per unit across and 1 per unit along the road.
        CarGame.posX = 0;
        CarGame.posZ = 0;
        CarPhysics.cars[0].posX = 1;
        CarPhysics.cars[0].posZ = -10;
        CarPhysics.cars[1].posX = -1;
        CarPhysics.cars[1].posZ = -40;
        Image screen = Image.createImage(CarCanvas.screenWidth, CarCanvas.screenHeight);
        Graphics g = screen.getGraphics();
        Hud.init();
        Hud.update();
        Hud.drawPanel(g);
        Hud.render(g);
        int x = CarCanvas.screenWidth / 2;
        // The radar centre sits 30 pixels above a margin that scales with screen height: 25 pixels
        // at a height of 320.
        int y = CarCanvas.screenHeight - 25 * CarCanvas.screenHeight / 320 - 30;
        assertEquals(0x00FF00, pixel(screen, x, y));
        assertEquals(0xFF0000, pixel(screen, x + 6, y - 10));
        assertEquals(0xFFFFFF, pixel(screen, x - 6, y - 40));
    }

    /** One frame, its length fixed by restarting the clock rather than left to the wall clock. */
    private static void update() {
        CarGame.lastFrameTime = 0;
        CarGame.update();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so that the colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The player at the road's centre going straight at 10, and an oncoming car dx across. */
    private static Car oncoming(float share) {
        CarGame.posX = 0;
        CarGame.posZ = 0;
        CarGame.forwardSpeed = 10;
        CarGame.lateralSpeed = 0;
        CarGame.speed = 10;
        CarGame.steerAngle = 0;
        CarGame.carResetting = false;
        CarGame.lastFrameTime = 10000;
        CarGame.playerContacts[0] = false;
        Car car = CarPhysics.cars[0];
        // share is a fraction of the two body widths added together, so 0.1 puts the centres a
        // tenth of that apart and 0.9 almost edge to edge.
        drive(car, -1, share * (CarGame.bodyWidth + car.bodyWidth), 0);
        return car;
    }

    private static void drive(Car car, int direction, float x, float z) {
        // A frameDelta of 0 and cleared flags and collision records keep the car from carrying any
        // motion or contact from an earlier frame.
        CarGame.frameDelta = 0;
        car.direction = direction;
        car.posX = x;
        car.posZ = z;
        car.velocityX = 10;
        car.velocityZ = 0;
        car.speed = 10;
        car.landed = false;
        car.flipping = false;
        car.blockingCarIndex = -2;
        car.turnDirection = -1;
        for (int i = 0; i < CarPhysics.carCount; i++) {
            car.collidedWith[i] = false;
        }
    }
}
