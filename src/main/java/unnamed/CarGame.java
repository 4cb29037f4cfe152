/*
 * Runs the player car for one level: update advances the clock, reads keys, works out forward and
 * lateral speed from gear force, drag and rolling resistance, checks the side walls and
 * checkpoints, and returns how far the car moved this frame. paint draws the HUD and the animated
 * hint text. All state lives in public static fields shared with CarCanvas, GameScene, TileMap and
 * GameMenu. update and paint read gearMaxSpeed and fontClip, which only the constructor fills.
 * reset restores the level state and leaves carResetting set, so the following updates play the
 * reset animation before driving resumes.
 */
package unnamed;

import boot.CarCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Mesh;

public final class CarGame {

    /**
     * Bit 0 is set from the start; finishing the last level also sets bit difficulty + 1, for
     * example value 8 on difficulty 2.
     */
    public static byte unlockMask = 1;
    /**
     * Set to CarCanvas.level - 1 after a level ends, and back to -1 after the level numbered 12.
     */
    public static int level = -1;
    public static int levelScore = 0;
    public static int totalScore = 0;
    public static boolean countingDown = true;
    public static float timeScale = 1;
    public static int countdownFrames = 0;
    /**
     * -1 means no hint; paintHint sets it back to -1 when hintTimer drops below -7.
     */
    public static short hintCode = -1;
    public static int hintTimer = 0;
    public static int[] fontClip;
    /**
     * Remaining time in milliseconds, lowered by frameDelta each update; reset starts it at 45000
     * and each checkpoint refills it to 30000.
     */
    public static int time = 30 * 100;
    public static int nextCheckpoint = 0;
    /**
     * nextCheckpoint indexes this, and the last entry is the full level length used by the HUD
     * progress bar.
     */
    public static int[] checkpointDistances = {
            10, 200, 400, 700, 1000
    };
    public static float distance = 0;
    public static float speed = 0;
    public static float forwardSpeed = 0;
    public static float lateralSpeed = 0;
    public static float totalForce = 0;
    public static float steerAngle = 0;
    public static float engineForce = 0;
    public static float sideForce = 0;
    /**
     * The static block reads index 0 as bodyWidth and index 1 as bodyLength.
     */
    public static float[] carSizes = {0.31F, 1.32F, 0.32F, 1.56F, 0.35F, 1.46F, 0.37F, 1.7F};
    public static long lastFrameTime = 0L;
    /**
     * Gear g works between gearMaxForce[g - 1] and gearMaxForce[g], so index 0 is the floor of
     * gear 1 and index 5 is the top gear.
     */
    public static final int[] gearMaxForce = {0, 160, 300, 400, 480, 540};
    /**
     * Terminal speed of each gear, computed in the constructor; index 0 stays 0.
     */
    public static float[] gearMaxSpeed = new float[6];
    public static int gear = 1;
    public static int mass = 100;
    public static float dragCoefficient = 0.4257f;
    /**
     * Normal rolling resistance; handleWallCollision switches rollingResistance to brakeFactor
     * while the car scrapes a wall.
     */
    public static float longBrakeFactor = 12.8f;
    public static float brakeFactor = 112.8F;
    public static float bodyLength;
    public static float bodyWidth;
    /**
     * Used as the wall margin in update and to find how far the turned car reaches sideways.
     */
    public static float carLength = 0.7291777f;
    public static float rollingResistance;
    public static boolean[] playerContacts;
    public static float posX;
    public static float posZ;
    public static float posY;
    /**
     * 0 means no timer is running, otherwise it holds the lastFrameTime deadline for the top-speed
     * bonus.
     */
    public static long topSpeedTimer = 0L;
    /**
     * 0 means idle, otherwise it holds the deadline after which staying at the force ceiling cuts
     * power.
     */
    public static long overRevTimer = 0L;
    public static long lastHintTime = 0L;
    public static boolean showHud = true;
    public static float frameDelta;
    public static boolean carResetting = false;
    public static boolean carReturning = false;
    /**
     * stepFactor and gearStepDivisor are set in updatePowerControl and reused by
     * handleWallCollision later in the same update.
     */
    private static float stepFactor;
    private static int gearStepDivisor;
    private static float forwardStep;
    private static long frameTime = System.currentTimeMillis();
    public static long countdownEnd;
    public static boolean menuShown = false;
    public static boolean newLevel;
    public static int selectedCar;
    /**
     * After an upshift into gear g, forward speed is raised to at least gearMinSpeed[g - 2], and
     * these values match the auto-downshift thresholds.
     */
    public static final float[] gearMinSpeed = {0.3f, 3, 8, 15};

    static {
        bodyLength = carSizes[1];
        bodyWidth = carSizes[0];
    }

    /**
     * Difficulty 1 scales by 3/2 with integer division, so 100 becomes 150, and difficulty 2
     * doubles it.
     */
    public static void addScore(int points) {
        int scaled = points;
        if (CarCanvas.difficulty == 1) {
            scaled = points * 3 / 2;
        } else if (CarCanvas.difficulty == 2) {
            scaled = points * 2;
        }
        // the bonus grows with the time passed since a fixed reference timestamp
        long elapsed = System.currentTimeMillis() - 1230760865281L;
        // elapsed / 1000000000L is long division, so the bonus grows in whole steps, each adding
        // 1/200 of scaled, and the sum is truncated to int.
        levelScore += (int) (scaled + (double) scaled * (elapsed / 1000000000L) / 200.0);
    }

    private static void handleWallCollision() {
        // overhang is carLength times the sine of the heading. With lateralSpeed / speed = 0.5 it
        // is about 0.365, so a hit on the right clamps posX to about 2.435.
        float overhang = TileMap.absFloat(lateralSpeed * carLength / speed);
        boolean hit = true;
        if (posX > 0.0F && overhang + posX > 2.8) {
            posX = 2.8F - overhang;
            int side = lateralSpeed <= 0.0F ? -1 : 1;
            GameScene.scatterDebrisAt(bodyWidth, (-bodyLength / 2.0F + 0.2F) * side, -lateralSpeed / speed, forwardSpeed / speed);
            GameScene.playerCar.setTranslation(posX, posY, posZ);
            // The raised resistance takes effect in the next frame's updatePowerControl and slows
            // both speed components sharply.
            rollingResistance = brakeFactor;
            // Engine force drops by twice the fraction it would normally climb this frame, with a
            // floor of 5.
            engineForce -= (gearMaxForce[gear] - engineForce) * stepFactor * 2.0F / gearStepDivisor;
            if (engineForce <= 5.0F) {
                engineForce = 5.0F;
            }
        } else if (posX < 0.0F && -overhang + posX < -2.8) {
            posX = -2.8F + overhang;
            int side = lateralSpeed <= 0.0F ? 1 : -1;
            GameScene.scatterDebrisAt(-bodyWidth, (-bodyLength / 2.0F + 0.2F) * side, -lateralSpeed / speed, forwardSpeed / speed);
            GameScene.playerCar.setTranslation(posX, posY, posZ);
            rollingResistance = brakeFactor;
            engineForce -= (gearMaxForce[gear] - engineForce) * stepFactor * 2.0F / gearStepDivisor;
            if (engineForce <= 5.0F) {
                engineForce = 5.0F;
            }
        } else {
            hit = false;
            // The car is inside the wall margin but not touching the wall, so it keeps normal
            // resistance.
            rollingResistance = longBrakeFactor;
        }
        // Touching a wall while steerAngle is not near zero crashes the car. carReturning false
        // makes animateReset start with its drive-out phase.
        if (hit && !TileMap.isNearZero(steerAngle)) {
            crashCar();
            carReturning = false;
            GameScene.spawnSprites(-1, 1);
        }
    }

    // Drives the car out of view, puts it back on its lane and drives it in again.
    private static float animateReset() {
        // The first phase moves the car back by frameDelta / 300 per update, 0.1 at a 30 ms frame,
        // until posZ passes 2. Then it zeroes all motion, places the car on lane
        // Car.lanePositions[1 + mode * 2] and restores the mesh parts in the same way reset does.
        if (!carReturning) {
            posZ += frameDelta / 300.0F;
            GameScene.playerCar.setTranslation(posX, posY, posZ);
            if (posZ > 2.0F) {
                speed = 0.0F;
                forwardSpeed = 0.0F;
                lateralSpeed = 0.0F;
                totalForce = 0.0F;
                engineForce = 0.0F;
                sideForce = 0.0F;
                gear = 1;
                carReturning = true;
                posX = Car.lanePositions[1 + CarCanvas.mode * 2];
                posZ = 2.0F;
                posY = 0.0F;
                steerAngle = 0.0F;
                GameScene.playerCar.setTranslation(posX, posY, posZ);
                GameScene.playerCar.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
                GameScene.transform.setIdentity();
                GameScene.playerCar.setTransform(GameScene.transform);
                float[] cameraPos = new float[3];
                GameScene.camera.getTranslation(cameraPos);
                GameScene.camera.setTranslation(posX / 2.0F, cameraPos[1], cameraPos[2]);
                GameScene.removeSlot(-1);
                ((Mesh) GameScene.playerCar.getChild(0)).setAppearance(0, GameScene.pooledAppearances[1]);
                GameScene.setChildRendering(GameScene.playerCar, 0, true);
                GameScene.setChildRendering(GameScene.playerCar, 3, false);
                GameScene.setChildRendering(GameScene.playerCar, 1, true);
                GameScene.setChildRendering(GameScene.playerCar, 2, CarCanvas.nightLevel);
                GameScene.setChildRendering(GameScene.playerCar, 4, CarCanvas.nightLevel);
                CarCanvas.carAnim = false;
            }
        } else {
            // The second phase drives the car forward to posZ 0, then clears carResetting so that
            // normal driving resumes.
            posZ -= frameDelta / 300.0F;
            if (posZ <= 0.0F) {
                posZ = 0.0F;
                carResetting = false;
                CarCanvas.carAnim = false;
            }
            GameScene.playerCar.setTranslation(posX, posY, posZ);
        }
        // update returns this in place of forwardStep while the animation runs.
        return frameDelta / 300.0F;
    }

    private static void reachCheckpoint() {
        // The time bonus is one point per 100 ms left, so 12300 ms gives 123 before difficulty
        // scaling.
        addScore(100);
        addScore(time / 100);
        // nextCheckpoint must stay below checkpointDistances.length, because update indexes
        // checkpointDistances with it. The last checkpoint calls reset(), which sets it back to 1.
        nextCheckpoint++;
        int track;
        if (nextCheckpoint < checkpointDistances.length) {
            // Hint 48 if more than a second was left, otherwise hint 54.
            setHint(time > 1000 ? (short) 48 : (short) 54);
            time = 30000;
            track = 4;
        } else {
            // The level is over: the result screen text is built in TileMap.buffer by appending
            // texts and numbers joined by a one-byte separator.
            CarCanvas.state = 0;
            GameMenu.screen = 9;
            GameMenu.playing = false;
            totalScore += levelScore;
            CarCanvas.level++;
            level = CarCanvas.level - 1;
            TileMap.buffer = TileMap.getTextById(32);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.encodeText(new StringBuffer().append(level + 1).append("/12").toString()), TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, new byte[]{-2}, TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.getTextById(37), TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.toDigits(levelScore), TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, new byte[]{-2}, TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.getTextById(38), TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.toDigits(totalScore), TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, new byte[]{-2}, TileMap.buffer.length, 0, 1);
            // Levels with index below 11 get text 31. After the last one, text 44 is shown, level
            // goes back to -1 and a difficulty bit is unlocked.
            if (level < 11) {
                TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.getTextById(31), TileMap.buffer.length, 0, 1);
            } else {
                TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.getTextById(44), TileMap.buffer.length, 0, 1);
                level = -1;
                unlockMask |= 1 << CarCanvas.difficulty + 1;
            }
            // The text is wrapped to 90% of the screen width, settings are saved, the level is
            // reset, and music track 1 plays.
            TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
            TileMap.saveSettings();
            reset();
            track = 1;
        }
        MusicPlayer.play(track);
    }

    private static void updateFlip() {
        // Each frame turns the car 10 degrees about X and moves it back 0.1. It rises for the
        // first 17 frames and sinks once flipAngle reaches 180, and it stops after 37 frames, when
        // flipAngle passes 360.
        if (CarCanvas.carAnim) {
            GameScene.playerCar.postRotate(-10.0F, 1.0F, 0.0F, 0.0F);
            CarCanvas.flipAngle += 10;
            posY += CarCanvas.flipAngle >= 180 ? -0.1F : 0.1F;
            GameScene.playerCar.setTranslation(posX, posY, posZ -= 0.1F);
            if (CarCanvas.flipAngle > 360) {
                CarCanvas.carAnim = false;
            }
        } else if (CarCanvas.flipAngle > 0) {
            // On the frame after the flip ends, all motion is cleared and the car crashes into the
            // reset animation.
            CarCanvas.flipAngle = 0;
            speed = 0.0F;
            forwardSpeed = 0.0F;
            lateralSpeed = 0.0F;
            totalForce = 0.0F;
            engineForce = 0.0F;
            sideForce = 0.0F;
            gear = 1;
            crashCar();
            carReturning = false;
        }
    }

    private static void handleInput() {
        // Side force is only applied while steerAngle is near zero. It uses totalForce from the
        // previous update, because updatePowerControl recomputes it later.
        sideForce = CarCanvas.keys[CarCanvas.KEY_LEFT] && TileMap.isNearZero(steerAngle) ? -totalForce
                : CarCanvas.keys[CarCanvas.KEY_RIGHT] && TileMap.isNearZero(steerAngle) ? totalForce : 0.0F;
        if (CarCanvas.keys[CarCanvas.KEY_UP] || CarCanvas.keys[CarCanvas.KEY_FIRE]) {
            // Clearing the keys makes a held key shift only once.
            CarCanvas.keys[CarCanvas.KEY_UP] = false;
            CarCanvas.keys[CarCanvas.KEY_FIRE] = false;
            // shifting up only works in the upper part of the current gear's range
            if (engineForce >= gearMaxForce[gear - 1] + (gearMaxForce[gear] - gearMaxForce[gear - 1]) * 8 / 20) {
                if (gear < gearMaxForce.length - 1) {
                    gear++;
                    engineForce = gearMaxForce[gear - 1];
                    float previousSpeed = forwardSpeed;
                    // Lateral speed is scaled by the same ratio as forward speed, so the heading
                    // is kept.
                    forwardSpeed = Math.max(gearMinSpeed[gear - 2], forwardSpeed);
                    lateralSpeed = forwardSpeed * lateralSpeed / previousSpeed;
                }
            } else {
                engineForce = 0.0F;
            }
        }
    }

    private static void updatePowerControl() {
        // totalForce uses the values from before this frame's clamp and climb.
        totalForce = (float) Math.sqrt(engineForce * engineForce + sideForce * sideForce);
        engineForce = Math.min(gearMaxForce[gear], engineForce);
        // Holding the force ceiling of any gear below 5 for more than 10 ms cuts all force and
        // shows hint 56.
        if (TileMap.isNearZero(engineForce - gearMaxForce[gear]) && gear < gearMaxForce.length - 1) {
            if (overRevTimer == 0L) {
                overRevTimer = lastFrameTime + 10L;
            }
        } else {
            overRevTimer = 0L;
        }
        if (lastFrameTime > overRevTimer && overRevTimer != 0L) {
            engineForce = 0.0F;
            totalForce = 0.0F;
            setHint((short) 56);
            overRevTimer = 0L;
        }
        if (gear == 5) {
            // The bonus needs speed above 95% of gear 5's terminal speed (about 22.4) and
            // totalForce above 486 for a steady 6000 ms.
            if (speed - gearMaxSpeed[gearMaxSpeed.length - 1] * 19.0F / 20.0F > 0.0F
                    && totalForce - gearMaxForce[gearMaxSpeed.length - 1] * 9 / 10 > 0.0F) {
                if (topSpeedTimer == 0L) {
                    topSpeedTimer = lastFrameTime + 6000L;
                }
            } else {
                topSpeedTimer = 0L;
            }
            if (lastFrameTime > topSpeedTimer && topSpeedTimer != 0L) {
                addScore(30);
                setHint((short) 55);
                topSpeedTimer = 0L;
            }
        }
        stepFactor = frameDelta / 100.0F;
        gearStepDivisor = gear * 8;
        if (gear < gearMaxForce.length) {
            // Force closes stepFactor / (gear * 8) of the gap to the gear maximum each frame. A 40
            // ms frame in gear 2 closes 0.4 / 16, or 2.5%, so higher gears build force more
            // slowly.
            engineForce += (gearMaxForce[gear] - engineForce) * stepFactor / gearStepDivisor;
        }
        if (CarCanvas.keys[CarCanvas.KEY_DOWN]) {
            // Braking takes away a gear-scaled share of force and forward speed, with both kept at
            // 0 or above.
            engineForce -= gearMaxForce[gear] * stepFactor / gearStepDivisor;
            forwardSpeed -= gearMaxSpeed[gear] * stepFactor / gearStepDivisor;
            if (forwardSpeed < 0.0F) {
                forwardSpeed = 0.0F;
            }
            if (engineForce < 0.0F) {
                engineForce = 0.0F;
            }
        }
        // Drag grows with speed times the component, and rolling resistance grows with the
        // component alone.
        float forwardAccel = (engineForce - dragCoefficient * forwardSpeed * speed - rollingResistance * forwardSpeed) / mass;
        float lateralAccel = (sideForce - dragCoefficient * lateralSpeed * speed - rollingResistance * lateralSpeed) / mass;
        // frameDelta is in milliseconds, so dividing by 1000 works in seconds, with mass 100.
        forwardSpeed += frameDelta * forwardAccel / 1000.0F;
        lateralSpeed += frameDelta * lateralAccel / 1000.0F;
        speed = (float) Math.sqrt(forwardSpeed * forwardSpeed + lateralSpeed * lateralSpeed);
        forwardStep = frameDelta * forwardSpeed / 1000.0F;
        float lateralStep = frameDelta * lateralSpeed / 1000.0F;
        // shift down automatically when the car gets too slow for the gear
        if (speed < 0.3F && gear > 1) {
            // The else-if chain picks the lowest matching gear, so speed 2 in gear 5 drops
            // straight to gear 2, each with a fixed starting force.
            gear = 1;
            engineForce = 70.0F;
        } else if (speed < 3.0F && gear > 2) {
            gear = 2;
            engineForce = 220.0F;
        } else if (speed < 8.0F && gear > 3) {
            gear = 3;
            engineForce = 340.0F;
        } else if (speed < 15.0F && gear > 4) {
            gear = 4;
            engineForce = 380.0F;
        }
        posX += lateralStep;
        // Only sideways motion moves the car mesh; forward progress is returned as forwardStep and
        // added to distance.
        GameScene.playerCar.translate(lateralStep, 0.0F, 0.0F);
        float[] cameraPos = new float[3];
        GameScene.camera.getTranslation(cameraPos);
        // The camera follows at half the car's lateral offset.
        GameScene.camera.setTranslation(posX / 2.0F, cameraPos[1], cameraPos[2]);
    }

    private static void updateOrientation() {
        // The heading follows the velocity direction and fills a rotation about Y. It is skipped
        // at near-zero speed, where the ratios are undefined.
        if (!TileMap.isNearZero(speed)) {
            float sin = lateralSpeed / speed;
            float cos = forwardSpeed / speed;
            Car.rotationMatrix[0] = cos;
            Car.rotationMatrix[2] = -sin;
            Car.rotationMatrix[8] = sin;
            Car.rotationMatrix[10] = cos;
            GameScene.transform.set(Car.rotationMatrix);
            GameScene.playerCar.setTransform(GameScene.transform);
        }
    }

    public CarGame() {

        gearMaxSpeed[0] = 0;
        for (int i = 1; i < gearMaxForce.length; ++i) {
            // This is the positive root of dragCoefficient*v² + longBrakeFactor*v = force, where
            // drag and rolling resistance balance the gear's maximum force. Gear 1 with 160 gives
            // ≈ 9.5, and gear 5 with 540 gives ≈ 23.6.
            gearMaxSpeed[i] = (float) ((-longBrakeFactor + Math.sqrt(longBrakeFactor * longBrakeFactor
                    - 4 * dragCoefficient * -gearMaxForce[i])) / 2.0 / dragCoefficient);
        }
        // A full-screen clip rectangle passed to every TileMap text and tile call.
        fontClip = new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight};

    }

    public static void paint(Graphics graphics) {
        graphics.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
        frameTime = System.currentTimeMillis();
        // frames drawn during the calibration period decide the time scale
        if (countingDown) {
            if (frameTime < countdownEnd) {
                countdownFrames++;
            } else {
                countingDown = false;
                // For example, 50 frames give a factor of 0.1, and 23.6 * 0.1 ≥ 1.5 gives
                // timeScale ≈ 1.58. A larger timeScale shrinks frameDelta.
                float frameFactor = 5.0F / countdownFrames;
                timeScale = gearMaxSpeed[gearMaxSpeed.length - 1] * frameFactor < 1.5F ? 1.0F
                        : frameFactor * gearMaxSpeed[gearMaxSpeed.length - 1] / 1.5F;
            }
        }
        if (showHud) {
            // progress is 0 to 100, the percent of the final checkpoint distance, drawn along a
            // 100 px line that starts 10 px above the bottom.
            int progress = (int) (100.0F * distance / checkpointDistances[checkpointDistances.length - 1]);
            graphics.setColor(-1);
            graphics.drawLine(12, CarCanvas.screenHeight - 10, 12, CarCanvas.screenHeight - 110);
            graphics.drawImage(GameMenu.images[9], 12, CarCanvas.screenHeight - 10 - progress, Graphics.TOP | Graphics.LEFT);
            for (int idx = 0; idx < checkpointDistances.length; idx++) {
                int mark = 100 * checkpointDistances[idx] / checkpointDistances[checkpointDistances.length - 1];
                graphics.drawLine(13, CarCanvas.screenHeight - 10 - mark, 16, CarCanvas.screenHeight - 10 - mark);
            }
            graphics.drawImage(GameMenu.images[7], 0, 0, 0);
            // The needle turns 0.6 degrees per display unit. Speed 10 gives 108 units and 64.8
            // degrees, drawn as a 16 px line from (24, 24).
            float displaySpeed = speed * 3.6F * 3.0F;
            float needleAngle = displaySpeed * 18.0F / 30.0F;
            int needleY = 24 - (int) (16.0 * Math.sin(Math.toRadians(needleAngle)));
            int needleX = 24 - (int) (16.0 * Math.cos(Math.toRadians(-needleAngle)));
            graphics.setColor(-1);
            graphics.drawLine(24, 24, needleX, needleY);
            // forceBar is 0 to 20 px of the current gear's force range, and the black rectangle
            // hides the part not yet filled.
            int forceBar = Math.max(0, (int) ((engineForce - gearMaxForce[gear - 1]) * 20.0F / (gearMaxForce[gear] - gearMaxForce[gear - 1])));
            graphics.setColor(0);
            graphics.fillRect(7 + forceBar, 36, 20 - forceBar, 9);
            TileMap.drawNumber(graphics, gear, 40, 34);
            // On difficulty 0, an image shows once force passes 45% of the gear range, just above
            // the 40% needed to upshift.
            if (CarCanvas.difficulty == 0 && gear < gearMaxForce.length - 1
                    && engineForce > gearMaxForce[gear - 1] + (gearMaxForce[gear] - gearMaxForce[gear - 1]) * 9 / 20) {
                graphics.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
                graphics.drawImage(GameMenu.images[8], 10, 50, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
            // drawNumber returns the drawn width, so the icon sits left of the number; time is
            // shown in whole seconds.
            int scoreWidth = TileMap.drawNumber(graphics, levelScore, CarCanvas.screenWidth - 10, 10);
            TileMap.drawTile(graphics, 107, CarCanvas.screenWidth - 15 - scoreWidth, 2, 2, fontClip);
            int timeWidth = TileMap.drawNumber(graphics, time / 1000, CarCanvas.screenWidth - 10, 43);
            graphics.drawImage(GameMenu.images[6], CarCanvas.screenWidth - 15 - timeWidth, 40, Graphics.TOP | Graphics.RIGHT);
        }
        int rightLabel;
        // The left label is drawn only while the menu is shown, and the right label switches
        // between texts 8 and 9.
        if (menuShown) {
            TileMap.drawText(graphics, 7, 2, CarCanvas.screenHeight, 8, fontClip);
            rightLabel = 8;
        } else {
            rightLabel = 9;
        }
        TileMap.drawText(graphics, rightLabel, CarCanvas.screenWidth - 2, CarCanvas.screenHeight, 10, fontClip);
        if (!menuShown) {
            paintHint(graphics);
        }
    }

    public static float update() {
        updateTime();
        // Sprites update while an effect runs or any of the three slots holds an owner above -2.
        if (GameScene.effectActive || GameScene.slotOwners[0] > -2 || GameScene.slotOwners[1] > -2 || GameScene.slotOwners[2] > -2) {
            GameScene.updateSprites();
        }
        if (carResetting) {
            // While resetting, all driving, timeout and checkpoint logic is skipped.
            return animateReset();
        }
        handleInput();
        updatePowerControl();
        updateOrientation();
        updateFlip();
        distance += forwardStep;
        // Wall handling starts once the car is within carLength of the 3.0 edge.
        if (Math.abs(posX) > 3.0F - carLength) {
            handleWallCollision();
        } else {
            rollingResistance = longBrakeFactor;
        }
        // Running out of time ends the level unless CarCanvas.secondCheat is set: it builds the
        // texts 33 and 31, resets, and plays track 2.
        if (time < 0 && !CarCanvas.secondCheat) {
            CarCanvas.state = 0;
            GameMenu.screen = 9;
            TileMap.buffer = TileMap.getTextById(33);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, new byte[]{-2}, TileMap.buffer.length, 0, 1);
            TileMap.buffer = TileMap.spliceBytes(TileMap.buffer, TileMap.getTextById(31), TileMap.buffer.length, 0, 1);
            TileMap.lineOffsets = TileMap.wrapText(TileMap.buffer, CarCanvas.screenWidth * 9 / 10);
            reset();
            MusicPlayer.play(2);
        }
        if (!TileMap.isNearZero(steerAngle) && !TileMap.isNearZero(speed)) {
            // Applied after updateOrientation has set the transform for this frame.
            GameScene.playerCar.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
        }
        // Runs after the time-out check, so a reset there has already set nextCheckpoint back to 1.
        if (distance > checkpointDistances[nextCheckpoint]) {
            reachCheckpoint();
        }
        return forwardStep;
    }

    private static void updateTime() {
        long currentTimeMillis = System.currentTimeMillis();
        // A zero lastFrameTime marks the first frame after reset.
        if (lastFrameTime == 0L) {
            lastFrameTime = currentTimeMillis;
        }
        // The +1 keeps frameDelta above zero when two frames share a millisecond. After reset, the
        // first frame gets 1 / timeScale.
        frameDelta = (currentTimeMillis - lastFrameTime + 1L) / timeScale;
        lastFrameTime = currentTimeMillis;
        // frameDelta is already divided by timeScale, so a larger timeScale also slows the
        // countdown.
        time = (int) (time - frameDelta);
    }

    public static void reset() {
        hintCode = -1;
        distance = 0.0F;
        levelScore = 0;
        speed = 0.0F;
        forwardSpeed = 0.0F;
        lateralSpeed = 0.0F;
        totalForce = 0.0F;
        steerAngle = 0.0F;
        engineForce = 0.0F;
        sideForce = 0.0F;
        lastFrameTime = 0L;
        gear = 1;
        // Starting at 1 skips the first entry of checkpointDistances.
        nextCheckpoint = 1;
        time = 45000;
        posX = Car.lanePositions[1 + CarCanvas.mode * 2];
        posZ = 0.0F;
        posY = 0.0F;
        GameScene.playerCar.setTranslation(posX, posY, posZ);
        GameScene.playerCar.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
        GameScene.transform.setIdentity();
        GameScene.playerCar.setTransform(GameScene.transform);
        // Mesh children 0 and 1 are shown, 3 is hidden, and 2 and 4 follow nightLevel. crashCar
        // sets the opposite for 0 and 3.
        GameScene.setChildRendering(GameScene.playerCar, 0, true);
        GameScene.setChildRendering(GameScene.playerCar, 3, false);
        GameScene.setChildRendering(GameScene.playerCar, 1, true);
        GameScene.setChildRendering(GameScene.playerCar, 2, CarCanvas.nightLevel);
        GameScene.setChildRendering(GameScene.playerCar, 4, CarCanvas.nightLevel);
        CarCanvas.carAnim = false;
        CarCanvas.flipAngle = 0;
        GameScene.removeSlot(-1);
        // Slot -1 and every car slot index below CarPhysics.carCount are removed.
        for (int idx = 0; idx < CarPhysics.carCount; idx++) {
            GameScene.removeSlot(idx);
        }
        // Any exception from detaching the road mesh from the three chunks is ignored.
        try {
            if (GameScene.roadMeshes[0] != null) {
                GameScene.roadChunks[0].removeChild(GameScene.roadMeshes[0]);
                GameScene.roadChunks[1].removeChild(GameScene.roadMeshes[0]);
                GameScene.roadChunks[2].removeChild(GameScene.roadMeshes[0]);
            }
        } catch (Exception ignored) {
        }
        // With carReturning false, the next update starts animateReset with the drive-out phase.
        carResetting = true;
        carReturning = false;
    }

    public static void setHint(short code) {
        hintCode = code;
        // paintHint lowers hintTimer once per paint, so a hint lasts 15 paints, from 7 down to -7.
        hintTimer = 7;
        if (code == 49) {
            // Hint 49 shown again within 1500 ms becomes hint 51.
            if (lastFrameTime < lastHintTime + 1500L) {
                hintCode = 51;
            }
            lastHintTime = lastFrameTime;
        }
        if (code == 56) {
            // Hint 56 is laid out as a wrapped page in TileMap.buffer and drawn with drawPage
            // instead of as a single line.
            TileMap.buffer = TileMap.getTextById(code);
            TileMap.lineOffsets = TileMap.wrapTextById(code, CarCanvas.screenWidth * 9 / 10);
        }
    }

    private static void paintHint(Graphics graphics) {
        if (hintCode != -1) {
            if (hintCode != 56) {
                byte[] text = TileMap.getTextById(hintCode);
                int halfWidth = TileMap.measureText(text, 0, text.length) / 2;
                int offset = 0;
                // For timer values 3 to -3 the text is drawn normally. Outside that range, letters
                // get |hintTimer| - 3 extra pixels each, so at 7 the gap is 4 px, and the start
                // moves left to keep the text centred.
                if (Math.abs(hintTimer) < 4) {
                    TileMap.drawText(graphics, hintCode, CarCanvas.screenWidth / 2 - halfWidth, CarCanvas.screenHeight / 2, 4, fontClip);
                } else {
                    // letters are drawn spread apart while the hint appears and disappears
                    for (int idx = 0; idx < text.length; idx++) {
                        int spread = halfWidth + (text.length - 1) * (Math.abs(hintTimer) - 3) / 2;
                        offset += TileMap.drawTile(graphics, text[idx], CarCanvas.screenWidth / 2 - spread + offset + idx * (Math.abs(hintTimer) - 3),
                                CarCanvas.screenHeight / 2, 4, fontClip);
                    }
                }
            } else {
                graphics.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
                TileMap.firstLine = TileMap.drawPage(graphics, TileMap.buffer, TileMap.lineOffsets, TileMap.firstLine,
                        new int[]{0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight}, 5, 0, 0);
            }
            hintTimer--;
            if (hintTimer < -7) {
                hintCode = -1;
            }
        }
    }

    public static void startFlip() {
        // Setting carAnim makes updateFlip run the flip on each update, and the car's first mesh
        // switches to the overlay appearance.
        CarCanvas.carAnim = true;
        GameScene.setChildRendering(GameScene.playerCar, 4, false);
        ((Mesh) GameScene.playerCar.getChild(0)).setAppearance(0, GameScene.overlayAppearance);
    }

    public static void crashCar() {
        // carResetting makes update run animateReset, while children 0, 2 and 4 are hidden and
        // child 3 is shown.
        carResetting = true;
        GameScene.setChildRendering(GameScene.playerCar, 0, false);
        GameScene.setChildRendering(GameScene.playerCar, 3, true);
        GameScene.setChildRendering(GameScene.playerCar, 2, false);
        GameScene.setChildRendering(GameScene.playerCar, 4, false);
    }

}
