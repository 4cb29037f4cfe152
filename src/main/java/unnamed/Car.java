/*
 * Simulates one traffic car in an M3G scene: engine and drag physics, automatic gear changes, lane
 * changes around slower cars, a flip when it hits the road edge fast, and respawning once it
 * leaves the play area. The constructor sets mass, grip, per-gear force and top speed from static
 * tables. After that, update runs once per frame, integrating forces into velocityX (the step
 * along Z) and velocityZ (the step along X) and moving carGroup to match. Every tenth update it
 * calls respawn and checkCarAhead, both of which read the other cars through CarPhysics.cars.
 * rotationMatrix and occupiedLanes are static and shared by all cars.
 */
package unnamed;

import boot.CarCanvas;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class Car {
    /**
     * Scratch 4x4 row-major matrix shared by every car. update and updateFlip write only entries
     * 0, 2, 8 and 10, forming a rotation about the Y axis, so it must be filled right before each
     * Transform.set.
     */
    public static float rotationMatrix[] = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    /**
     * Pairs indexed by mode * 2 and mode * 2 + 1. They serve as X limits for a
     * lane change and as spawn X positions.
     */
    public static float lanePositions[] = {0.6f, 2f, 0.6f, 2f, 1.2f, 2.4f};

    /**
     * One row of six forces per car type, indexed by gear 0 to 5, with no force in gear 0. All
     * four rows hold the same values, so top speeds differ between types only through mass, which
     * also sets tireGrip.
     */
    public static int gearForces[][] =
            {{0, 160, 300, 400, 480, 540}, {0, 160, 300, 400, 480, 540}, {0, 160, 300, 400, 480, 540},
                    {0, 160, 300, 400, 480, 540}};


    /**
     * Indexed by type - 1 and used as the car's mass.
     */
    public static int masses[] = {100, 140, 150, 200};

    /**
     * Lane flags written by markOccupiedLane. The first four slots are indexed by lane for cars
     * past z 1, and slots from 4 onward for cars beyond z -22. Nothing in this class clears them.
     */
    public static boolean occupiedLanes[] = new boolean[8];

    /**
     * Per-car scratch transform, which update and updateFlip rebuild from rotationMatrix before
     * handing it to carGroup.
     */
    private Transform transform = new Transform();

    /**
     * Position of this car in CarPhysics.cars. Loops skip it so the car is not compared with
     * itself, and it is the key passed to GameScene.removeSlot and spawnSprites.
     */
    public byte carIndex;
    public byte type;
    public float startZ = -3.0F;
    /**
     * Either -1 or 1 once respawned. It multiplies the forward step, so a car with 1 moves toward
     * negative Z and one with -1 toward positive Z. It also flips the cosine of the heading.
     */
    public int direction = -1;

    /**
     * carType is 1-based. It selects row carType - 1 and the size pair at carType * 2 - 2 and
     * carType * 2 - 1. With mass 100, tireGrip is 12.8.
     */
    public Car(byte carType, byte id) {
        mass = masses[carType - 1];
        tireGrip = 12.8F * mass / 100.0F;
        // This is the shared row rather than a copy, so writing to it changes every car of that
        // type.
        gearMaxForce = gearForces[carType - 1];
        // Needs tireGrip and gearMaxForce set above, because the top speeds are solved from both.
        computeGearMaxSpeed();
        carGroup = GameScene.buildCar(carType, -1);
        bodyWidth = CarGame.carSizes[carType * 2 - 2];
        bodyLength = CarGame.carSizes[carType * 2 - 1];
        GameScene.world.addChild(carGroup);
        carGroup.getTransform(transform);
        // Parks the car at z 100, past the respawn bound of 8, so the first respawn call places it
        // on the road.
        carGroup.setTranslation(posX = 10F, 0.0F, posZ = 100F);
        type = carType;
        carIndex = id;
    }

    /**
     * Each top speed is the positive root of friction*v^2 + tireGrip*v = F. For mass 100 and F =
     * 160, v = (-12.8 + sqrt(436.288)) / 2 / 0.4257, which is about 9.5.
     */
    private void computeGearMaxSpeed() {
        gearMaxSpeed[0] = 0.0F;
        for (int i = 1; i < gearMaxForce.length; i++) {
            gearMaxSpeed[i] = (float) ((-tireGrip + Math
                    .sqrt(tireGrip * tireGrip - 4F * friction * (-gearMaxForce[i]))) / 2.0D / friction);
        }
    }

    /**
     * z is added to posZ and to the group each frame on top of the car's own motion, even for a
     * landed car.
     */
    public final void update(float z) {
        frameCounter++;
        // Counts 0 to 9, so the checks at the end run on every tenth call.
        frameCounter %= 10;
        // A landed car gets no physics; it only moves with z until respawn takes it out of range.
        if (landed) {
            posZ += z;
            carGroup.translate(0.0F, 0.0F, z);
            respawn();
            return;
        }
        // turnDirection holds a lane index set by checkCarAhead. Lane 2 pushes toward positive X
        // and any other lane toward negative X, using the previous gear's force. The turn ends
        // once posX passes the mode's upper bound (for 2) or drops below its lower bound; in mode
        // 0, turning toward 2 ends at posX > 2.
        if (turnDirection != -1) {
            lateralForce = turnDirection == 2 ? gearMaxForce[gear - 1] : -gearMaxForce[gear - 1];
            if (turnDirection == 2 ? posX > lanePositions[CarCanvas.mode * 2 + 1] : posX < lanePositions[CarCanvas.mode * 2]) {
                lateralForce = 0.0F;
                velocityZ = 0.0F;
                turnDirection = -1;
            }
        }
        // Sideways drift left after a turn is braked by a tenth of the current gear's force,
        // applied against it, and cut by 1% per frame (velocityZ 1.0 becomes 0.99). Once it is
        // near zero, both values are zeroed.
        if (!TileMap.isNearZero(velocityZ) && turnDirection == -1 && !flipping) {
            lateralForce += (velocityZ > 0.0F ? -gearMaxForce[gear] : gearMaxForce[gear]) / 10;
            velocityZ -= velocityZ / 100F;
            if (TileMap.isNearZero(velocityZ)) {
                lateralForce = 0.0F;
                velocityZ = 0.0F;
            }
        }
        if (flipping) {
            lateralForce = 0.0F;
        }
        engineForce += 5F;
        // The guard keeps gear below the last slot, so gearMaxForce[gear] stays in range. Speed
        // snaps to the top speed of the gear being left.
        if (TileMap.absFloat(speed - gearMaxSpeed[gear]) < 0.1F &&
                gear < gearMaxForce.length - 1) {
            // Example with mass 100: gear 1 tops out at about 9.5, so at speed 9.45 this sets
            // speed to 9.5 and moves to gear 2.
            speed = gearMaxSpeed[gear++];
        }
        // Combined magnitude of engine and lateral force, taken before the clamp below.
        totalForce = (float) Math.sqrt(engineForce * engineForce + lateralForce * lateralForce);
        // Engine force grows by 5 per frame up to the current gear's force.
        if (engineForce > gearMaxForce[gear]) {
            engineForce = gearMaxForce[gear];
        }
        // Force is cut within 0.05 of the terminal speed, except in the top gear.
        if (speed > gearMaxSpeed[gear] - 0.05D &&
                gear < gearMaxSpeed.length - 1) {
            engineForce = 0.0F;
        }
        // Returns the linear damping coefficient: tireGrip normally, bounceAmount while the car is
        // pinned at the road edge.
        float edgeFactor = applyEdgeLimit();
        // Quadratic drag friction*v*speed plus linear drag k*v. With velocityZ zero, the balance F
        // = friction*v^2 + tireGrip*v is the equation computeGearMaxSpeed solves, so velocityX
        // settles at gearMaxSpeed[gear].
        float accelX = (engineForce - friction * velocityX * speed - edgeFactor * velocityX) / mass;
        float accelZ = (lateralForce - friction * velocityZ * speed - edgeFactor * velocityZ) / mass;
        // Skipped when either value is near zero. steerAngle is in degrees about the Y axis and is
        // reset to 0 by respawn.
        if (!TileMap.isNearZero(steerAngle) && !TileMap.isNearZero(speed)) {
            carGroup.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
        }
        // frameDelta is in milliseconds, so at 50 ms an acceleration of 2 adds 0.1 to velocityX.
        velocityX += (CarGame.frameDelta * accelX) / 1000F;
        velocityZ += (CarGame.frameDelta * accelZ) / 1000F;
        speed = (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
        // velocityX drives motion along Z and velocityZ along X. posX and the group move by the
        // same steps.
        float forwardStep = (CarGame.frameDelta * velocityX) / 1000F;
        float sideStep = (CarGame.frameDelta * velocityZ) / 1000F;
        posX += sideStep;
        posZ += z - forwardStep * direction;
        carGroup.translate(sideStep, 0.0F, z - forwardStep * direction);
        // Points the car along its velocity, skipped near zero speed to avoid dividing by it. With
        // velocityZ 0 and direction 1 the matrix is the identity; with direction -1, cos is -1,
        // which is a half turn.
        if (!TileMap.isNearZero(speed)) {
            float sin = velocityZ / speed;
            float cos = (velocityX / speed) * direction;
            rotationMatrix[0] = cos;
            rotationMatrix[2] = -sin;
            rotationMatrix[8] = sin;
            rotationMatrix[10] = cos;
            transform.setIdentity();
            transform.set(rotationMatrix);
            carGroup.setTransform(transform);
        }
        markOccupiedLane();
        if (frameCounter == 0) {
            respawn();
            checkCarAhead();
        }
        updateFlip();
    }

    /**
     * Sends the car back to z 100 and restores the normal children: 0 and 1 on, 3 (shown after
     * landing) off, and 2 and 4 on only at night. posX keeps its value until respawn sets it.
     */
    public final void resetPosition() {
        carGroup.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
        posZ = 100F;
        carGroup.setTranslation(0.0F, 0.0F, posZ);
        GameScene.setChildRendering(carGroup, 0, true);
        GameScene.setChildRendering(carGroup, 3, false);
        GameScene.setChildRendering(carGroup, 1, true);
        if (CarCanvas.nightLevel) {
            GameScene.setChildRendering(carGroup, 2, true);
            GameScene.setChildRendering(carGroup, 4, true);
        }
    }

    /**
     * Runs only for direction 1 cars with no sideways drift, and compares them only with other
     * direction 1 cars. A slower car in the same lane at smaller Z counts as ahead when the gap is
     * under twice the closing speed. The car then changes lane, unless the gap is under the
     * closing speed or a car in a neighbouring lane is too close, in which case it brakes.
     * slowdown comes from the last matching car.
     */
    private final void checkCarAhead() {
        boolean carAhead = false;
        boolean canChangeLane = true;
        float slowdown = 0.0F;
        if (landed) {
            return;
        }
        int lane = TileMap.classifyPosition(posX);
        if (TileMap.isNearZero(velocityZ)) {
            for (int j = 0; j < CarPhysics.carCount; j++) {
                if (j == carIndex || direction != 1 ||
                        CarPhysics.cars[j].direction != 1) {
                    continue;
                }
                float otherVelocityX = CarPhysics.cars[j].velocityX;
                float otherZ = CarPhysics.cars[j].posZ;
                int otherLane = TileMap
                        .classifyPosition(CarPhysics.cars[j].posX);
                if (otherLane == lane) {
                    if (CarPhysics.cars[j].posZ < posZ &&
                            otherVelocityX < velocityX &&
                            (velocityX - otherVelocityX) * 2F > posZ - otherZ) {
                        carAhead = true;
                        if (velocityX - otherVelocityX > posZ - otherZ) {
                            canChangeLane = false;
                        }
                        // Example: velocityX 10, the other car 6, gap 3. The closing speed of 4
                        // exceeds the gap, so there is no lane change, and velocityX drops by
                        // max(4, 6) / 2 = 3 to 7.
                        slowdown = Math.max(velocityX - otherVelocityX, otherVelocityX);
                    }
                } else if (TileMap.absInt(otherLane - lane) == 1) {
                    // the neighbouring lane must be clearly free ahead or behind
                    if (TileMap.absFloat(otherZ - posZ) < 3F
                            || !(otherZ > posZ && otherZ - otherVelocityX * 2F > posZ + 2F)
                            && !(otherZ < posZ && otherZ - otherVelocityX * 2F < posZ - 2F)) {
                        // The test reads |dz| < 3 OR neither clear case. A car at larger Z is
                        // clear only if its Z minus twice its velocityX stays more than 2 above
                        // posZ; a car at smaller Z is clear only if that value stays more than 2
                        // below.
                        canChangeLane = false;
                    }
                }
            }
        }
        if (carAhead) {
            if (!canChangeLane) {
                velocityX -= slowdown / 2.0F;
                engineForce -= engineForce / 30F;
                return;
            }
            // The lane index itself becomes the turn code read in update.
            turnDirection = lane;
        }
    }

    /**
     * limit is 3 - bodyWidth, so a width of 0.8 gives 2.2. Above gear 2's top speed, crossing the
     * limit starts a single flip that reverses the sideways motion and scores: 20 when
     * blockingCarIndex is -1, 40 when it names a car whose own value is -1, and nothing for the
     * reset value -2. Slower cars are clamped to the edge and damped by bounceAmount.
     */
    private final float applyEdgeLimit() {
        float limit = 3F - bodyWidth;
        if (Math.abs(posX) > limit) {
            if (speed > gearMaxSpeed[2]) {
                if (!flipping) {
                    startFlip();
                    GameScene.spawnSprites(carIndex, 0);
                    velocityZ = -velocityZ;
                    lateralForce = -lateralForce;
                    if (blockingCarIndex == -1) {
                        CarGame.levelScore += 20;
                        CarGame.setHint((short) 50);
                    } else if (blockingCarIndex > -1 &&
                            CarPhysics.cars[blockingCarIndex].blockingCarIndex == -1) {
                        CarGame.levelScore += 40;
                        CarGame.setHint((short) 52);
                    }
                }
            } else {
                if (posX > limit) {
                    posX = limit;
                    carGroup.setTranslation(posX, 0.0F, posZ);
                    return bounceAmount;
                }
                if (posX < -limit) {
                    posX = -limit;
                    carGroup.setTranslation(posX, 0.0F, posZ);
                    return bounceAmount;
                }
            }
        }
        // Also the result during a flip, so a car already flipping past the edge gets only normal
        // damping.
        return tireGrip;
    }

    /**
     * Hides child 4 and swaps the body mesh to textures[0]; respawn later puts a type texture
     * back.
     */
    public final void startFlip() {
        flipping = true;
        GameScene.setChildRendering(carGroup, 4, false);
        ((Mesh) carGroup.getChild(0)).getAppearance(0).setTexture(0, GameScene.textures[0]);
    }

    /**
     * Each call turns the car 10 degrees about an X axis tilted by a random Z component toward the
     * side the car is on. It raises the car 0.1 while flipAngle is under 180 and lowers it after.
     * flipAngle passes 360 on the 37th call, when the car lands: children 0 and 2 are hidden, 3 is
     * shown, y returns to 0 and the heading is rebuilt from velocity.
     */
    private final void updateFlip() {
        if (flipping) {
            carGroup.postRotate(-10F, 1.0F, 0.0F, TileMap.randomUpTo(10) * (posX > 0.0F ? 1 : -1));
            flipAngle += 10;
            posY += flipAngle < 180 ? 0.1F : -0.1F;
            carGroup.translate(0.0F, flipAngle < 180 ? 0.1F : -0.1F, 0.0F);
            if (flipAngle > 360) {
                flipping = false;
                landed = true;
                GameScene.setChildRendering(carGroup, 0, false);
                GameScene.setChildRendering(carGroup, 2, false);
                GameScene.setChildRendering(carGroup, 3, true);
                carGroup.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
                carGroup.setTranslation(posX, 0.0F, posZ);
                if (!TileMap.isNearZero(speed)) {
                    float sin = velocityZ / speed;
                    float cos = (velocityX / speed) * direction;

                    rotationMatrix[0] = cos;
                    rotationMatrix[2] = -sin;
                    rotationMatrix[8] = sin;
                    rotationMatrix[10] = cos;

                    transform.setIdentity();
                    transform.set(rotationMatrix);

                    carGroup.setTransform(transform);
                }
            }
        } else if (flipAngle > 0) {
            // Clears a leftover angle once the car is no longer flipping.
            flipAngle = 0;
        }
    }

    private final void markOccupiedLane() {
        // Nothing is recorded when difficulty is 2 or more.
        if (CarCanvas.difficulty < 2) {
            // Cars between z -22 and z 1 mark nothing.
            if (posZ < -22F) {
                occupiedLanes[4 + TileMap
                        .classifyPosition(posX)] = true;
            } else {
                if (posZ > 1.0F) {
                    occupiedLanes[TileMap
                            .classifyPosition(posX)] = true;
                }
                return;
            }
        }
    }

    private final void respawn() {
        // Only cars past z 8 or below z -50 are reused; all others return untouched.
        if (posZ > 8F || posZ < -50F) {
            GameScene.removeSlot(carIndex);
            resetPosition();
            direction = TileMap.randomUpTo(2) <= 0 ? -1 : 1;
            gear = TileMap.randomUpTo(2);
            // The bump keeps gear at 5 or below, within both per-gear arrays.
            if (direction == 1 && gear < CarGame.gear &&
                    gear != 5) {
                gear++;
            }
            // The car starts at its gear's terminal speed with full force.
            velocityX = gearMaxSpeed[gear];
            velocityZ = 0.0F;
            engineForce = gearMaxForce[gear];
            lateralForce = 0.0F;
            steerAngle = 0.0F;
            turnDirection = -1;
            // Cars with direction -1 start at z -50, those with direction 1 at z -30.
            startZ = 50 * direction;
            if (direction == 1) {
                startZ = -30F;
            }
            int boundIndex = TileMap.randomUpTo(1);
            // posX takes one of the mode's two lanePositions bounds, signed by direction. For
            // example, mode 2, bound 1 and direction -1 give -2.4.
            posX = direction * lanePositions[boundIndex + CarCanvas.mode * 2];
            posZ = startZ;
            int lane = TileMap.classifyPosition(posX);
            // Any other car in the same lane within 2 in Z blocks the spawn.
            boolean laneFree = true;
            for (int k = 0; k < CarPhysics.cars.length; k++) {
                if (k == carIndex ||
                        TileMap.classifyPosition(CarPhysics.cars[k].posX) != lane ||
                        !(Math.abs(CarPhysics.cars[k].posZ - posZ) < 2.0F)) {
                    continue;
                }
                laneFree = false;
            }

            if (!laneFree) {
                // 100 * direction lies beyond the bound on either side (100 > 8, -100 < -50), so
                // the car is retried on a later check.
                posZ = 100 * direction;
                return;
            }
            flipping = false;
            flipAngle = 0;
            posY = 0.0F;
            carGroup.setTranslation(posX, posY, posZ);
            carGroup.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
            landed = false;
            // -2 means neither scoring case in applyEdgeLimit applies.
            blockingCarIndex = -2;
            // Textures are drawn from the type's pair in textureRanges, starting at index
            // (type - 1) * 2.
            int rangeIndex = (type - 1) * 2;
            // This replaces the textures[0] set by startFlip.
            int textureIndex =
                    TileMap.randomUpTo(GameScene.textureRanges[rangeIndex + 1] - GameScene.textureRanges[rangeIndex]) +
                            GameScene.textureRanges[rangeIndex];
            ((Mesh) carGroup.getChild(0)).getAppearance(0).setTexture(0, GameScene.textures[textureIndex]);
        }
    }

    /**
     * Shared by every car in the drag term and in computeGearMaxSpeed. Top speeds are solved only
     * in the constructor, so a later change reaches gearMaxSpeed only for cars built afterwards.
     */
    public static float friction = 0.4257F;
    /**
     * Linear damping used instead of tireGrip while a car is held at the road edge.
     */
    public static float bounceAmount = 112.8F;
    public Group carGroup;
    /**
     * Magnitude of (velocityX, velocityZ), recomputed each update. A gear change snaps it to the
     * old gear's top speed.
     */
    public float speed = 0.0F;
    public float velocityX = 0.0F;
    public float velocityZ = 0.0F;
    public float steerAngle = 0.0F;
    public float tireGrip;
    public float totalForce = 0.0F;
    public float engineForce = 0.0F;
    public float lateralForce = 0.0F;
    /**
     * Replaced by the shared gearForces row in the constructor.
     */
    public int gearMaxForce[] = {
            0, 150, 350, 500, 800
    };
    /**
     * Six slots to match the gearForces rows; slot 0 stays 0.
     */
    public float gearMaxSpeed[] = new float[6];
    /**
     * Index into gearMaxForce and gearMaxSpeed. It shifts up only while below the last slot.
     */
    public int gear = 1;
    public float mass;
    public float bodyLength;
    public float bodyWidth;
    public float posX;
    public float posZ;
    public float posY;
    public boolean landed = false;
    /**
     * -1 when no lane change is running, otherwise the target lane index.
     */
    public int turnDirection = -1;
    public boolean flipping = false;
    private int flipAngle = 0;
    /**
     * -2 after respawn. A value of -1 or another car's index decides the score in applyEdgeLimit.
     */
    public int blockingCarIndex = -2;
    public int frameCounter = 0;
    /**
     * One flag per car, sized from CarPhysics.carCount when this car is built.
     */
    public boolean collidedWith[] = new boolean[CarPhysics.carCount];
}
