/*
 * Keeps a fixed fleet of NPC cars and, once per frame, moves them, updates the lane warnings and
 * then settles contacts. Contacts are settled in order: player against each NPC, then NPC against
 * NPC, then, in mode 2 only, NPCs and the player against a board. initCars must run before step,
 * because it fills cars and sizes CarGame.playerContacts. Each contact test first compares squared
 * distance, then checks whether the axis-aligned boxes from computeBounds overlap, and applies a
 * push scaled by mass ratios. playerContacts, collidedWith and blockingCarIndex carry results from
 * one step to the next, so the main reactions fire only on the first step of a contact.
 */
package unnamed;

import boot.CarCanvas;

public final class CarPhysics {

    // --- Global state ---
    public static boolean collided = false;

    // --- Car fleet ---
    public static int carCount = 4;
    /**
     * The scroll value from the latest step, passed on to each car's update.
     */
    public static float scrollStep = 0.0f;
    /**
     * Entries stay null until initCars fills them.
     */
    public static final Car[] cars = new Car[carCount];

    // --- Target board dimensions ---
    public static final float[] targetSize = { 0.98f, 2.94f };

    // ---- Initialize all cars ----
    public static final void initCars() {
        // playerContacts is indexed by carIndex in collidePlayer, so it needs carCount entries.
        CarGame.playerContacts = new boolean[carCount];
        // i is a byte and also becomes the car's index, so carCount must stay below 128 for this
        // loop to end.
        byte i = 0;
        while (i < carCount) {
            cars[i] = new Car((byte) (TileMap.randomUpTo(3) + 1), i);
            CarGame.playerContacts[i] = false;
            i = (byte) (i + 1);
        }
        // Clearing every pair means the first step treats each NPC pair as a new contact; each
        // collidedWith array needs at least carCount entries.
        for (int car = 0; car < carCount; car++) {
            for (int other = 0; other < carCount; other++) {
                cars[car].collidedWith[other] = false;
            }
        }
        System.gc();
    }

    // ---- Main physics update: steps all cars, updates mesh visibility, resolves collisions ----
    public static final void step(float scroll) {
        // clear occupied lanes
        for (int i = 0; i < Car.occupiedLanes.length; i++) {
            // Lanes are cleared before any car updates, so the occupiedLanes values read after the
            // loop come only from this step's updates.
            Car.occupiedLanes[i] = false;
        }
        scrollStep = scroll;
        int i = 0;
        // All cars are moved before the lane warnings and collisions are handled, so collision
        // tests always see this step's positions for the whole fleet.
        while (true) {
            if (i >= carCount) {
                // Lane warnings are only toggled when difficulty is below 2; otherwise they
                // keep their last visibility. laneWarnings needs at least occupiedLanes.length
                // entries.
                if (CarCanvas.difficulty < 2) {
                    for (int i2 = 0; i2 < Car.occupiedLanes.length; i2++) {
                        GameScene.laneWarnings[i2].setRenderingEnable(Car.occupiedLanes[i2]);
                    }
                }
                resolveCollisions();
                return;
            }
            cars[i].update(scrollStep);
            i++;
        }
    }

    // ---- Collision test: player car vs a single NPC car ----
    private static boolean collidePlayer(Car car) {
        // Returns true on every step the boxes overlap, whether or not a reaction was applied;
        // resolveCollisions stores that result in playerContacts.
        float dz = car.posZ - CarGame.posZ;
        float dx = car.posX - CarGame.posX;
        // Cheap distance check before the box test: cars more than 1.7 apart are skipped.
        if (dx * dx + dz * dz < 1.7 * 1.7) {
            // The player box uses bodyWidth * 2 as its width and bodyLength as its length. Its z
            // range is used without adding posZ here.
            float[] pb = computeBounds(CarGame.lateralSpeed, CarGame.forwardSpeed, CarGame.speed, CarGame.bodyWidth * 2.0f, CarGame.bodyLength);
            // The NPC box takes velocityZ as lateral and velocityX times direction as forward, so
            // for an oncoming car (direction -1) the forward axis is reversed.
            float[] cb = computeBounds(car.velocityZ, car.velocityX * car.direction, car.speed, car.bodyWidth * 2.0f, car.bodyLength);
            pb[0] = pb[0] + CarGame.posX;
            pb[1] = pb[1] + CarGame.posX;
            cb[0] = cb[0] + car.posX;
            cb[1] = cb[1] + car.posX;
            cb[2] = cb[2] + car.posZ;
            cb[3] = cb[3] + car.posZ;
            // The boxes overlap unless one box's minimum is past the other's maximum on x or on z;
            // boxes that only touch still count as a hit.
            if (!(pb[0] > cb[1]) && !(cb[0] > pb[1]) && !(pb[2] > cb[3]) && !(cb[2] > pb[3])) {
                // The vibration and clearing blockingCarIndex happen on every overlapping step,
                // before the first-contact guard below.
                MusicPlayer.vibrate();
                car.blockingCarIndex = -1;
                // playerContacts[carIndex] still holds the previous step's result, because
                // resolveCollisions writes it after this call. The response runs only on the first
                // step of contact, but later steps still return true.
                if (!CarGame.playerContacts[car.carIndex]) {
                    // Only the first matching case runs, in this order: landed car, steering
                    // player, resetting player, oncoming car, same-direction car.
                    if (car.landed) {
                        CarGame.crashCar();
                        CarGame.carReturning = false;
                        GameScene.spawnSprites(-1, 1);
                    } else if (!TileMap.isNearZero(CarGame.steerAngle)) {
                        // player is steering -> both player and car are affected
                        CarGame.crashCar();
                        CarGame.carReturning = false;
                        GameScene.spawnSprites(-1, 1);
                        car.startFlip();
                        GameScene.spawnSprites(car.carIndex, 0);
                    } else if (CarGame.carResetting) {
                        // While the player is resetting, the car is marked landed and only sprites
                        // are spawned; neither car is pushed.
                        car.landed = true;
                        GameScene.spawnSprites(-1, 1);
                    } else if (car.direction < 0) {
                        // oncoming
                        float df = (CarGame.lateralSpeed / CarGame.speed) - (car.velocityZ / car.speed);
                        if (TileMap.absFloat(df) < 0.5d) {
                            float perp = TileMap.absFloat(dx);
                            // The thresholds scale with w, the sum of both body widths. With
                            // w = 1.0, a centre hit is below 0.5, a scrape is above 0.8, and a side
                            // bump is between.
                            if (perp < (CarGame.bodyWidth + car.bodyWidth) / 2.0f) {
                                // The player spins whenever the NPC is heavier; otherwise it spins
                                // only when randomUpTo(1) returns 0.
                                if ((car.mass > CarGame.mass) || (TileMap.randomUpTo(1) == 0)) {
                                    // player spins out
                                    float dir = dx > 0.0f ? 1.0f : -1.0f;
                                    CarGame.startFlip();
                                    GameScene.spawnSprites(-1, 0);
                                    car.steerAngle = (-dir) * (CarGame.totalForce + car.totalForce) * CarGame.mass / car.mass;
                                    car.velocityZ = dir * (CarGame.speed + car.speed) * CarGame.mass / car.mass;
                                } else {
                                    // NPC car flips
                                    float dir2 = dx > 0.0f ? 1.0f : -1.0f;
                                    car.startFlip();
                                    GameScene.spawnSprites(car.carIndex, 0);
                                    CarGame.steerAngle = dir2 * (CarGame.totalForce + car.totalForce) * car.mass / CarGame.mass;
                                    // The player's sideways kick is one eighth of the combined
                                    // speed, scaled by the car's mass over the player's.
                                    CarGame.lateralSpeed = (-dir2) * (CarGame.speed + car.speed) * car.mass / CarGame.mass / 8.0f;
                                }
                            } else if (TileMap.absFloat(dx) > (CarGame.bodyWidth + car.bodyWidth) * 4.0f / 5.0f) {
                                // scraping edge -> score
                                float dir3 = dx > 0.0f ? -0.1f : 0.1f;
                                CarGame.lateralSpeed = dir3 * CarGame.speed * car.mass / CarGame.mass;
                                car.velocityZ = (-dir3) * car.speed * CarGame.mass / car.mass;
                                CarGame.setHint((short) 49);
                                GameScene.scatterDebris(dx / 2.0f, CarGame.bodyLength);
                                CarGame.addScore(20);
                            } else {
                                // side bump
                                float dir4 = dx > 0.0f ? 1.0f : -1.0f;
                                // Both cars get opposite steer and lateral kicks, each scaled by
                                // the other's mass over its own. The lateral kicks are one eighth
                                // of the combined speed.
                                CarGame.steerAngle = dir4 * (CarGame.totalForce + car.totalForce) * car.mass / CarGame.mass;
                                CarGame.lateralSpeed = (-dir4) * (CarGame.speed + car.speed) * car.mass / CarGame.mass / 8.0f;
                                car.steerAngle = (-dir4) * (CarGame.totalForce + car.totalForce) * CarGame.mass / car.mass;
                                car.velocityZ = dir4 * (CarGame.speed + car.speed) * CarGame.mass / car.mass / 8.0f;
                            }
                        }
                    } else {
                        // same direction
                        if ((TileMap.absFloat(dz) > (CarGame.bodyLength + car.bodyLength) * 3.0f / 8.0f) || (Math.abs(CarGame.lateralSpeed - car.velocityZ) < 0.2f)) {
                            // The car is pushed sideways in proportion to dx over the combined
                            // width, times the speed difference.
                            car.velocityZ = car.velocityZ + ((dx / (CarGame.bodyWidth + car.bodyWidth)) * Math.abs(CarGame.speed - car.speed) * CarGame.mass / car.mass);
                            CarGame.sideForce = 0.0f;
                            // The player's old forward speed is kept because forwardSpeed changes
                            // before the car's update, which needs the earlier value.
                            float prevVx = CarGame.forwardSpeed;
                            CarGame.forwardSpeed -= (CarGame.forwardSpeed - car.velocityX) * car.mass / CarGame.mass;
                            // A non-positive result is replaced by 0.1, so this reaction cannot
                            // stop or reverse the player's forward motion.
                            if (CarGame.forwardSpeed <= 0.0f) {
                                CarGame.forwardSpeed = 0.1f;
                            }
                            car.velocityX += (prevVx - car.velocityX) * CarGame.mass / car.mass;
                        } else {
                            // transfer forces
                            float df2 = CarGame.sideForce - car.lateralForce;
                            car.lateralForce += df2 * CarGame.mass / car.mass;
                            CarGame.sideForce -= df2 * car.mass / CarGame.mass;
                            float dv = CarGame.lateralSpeed - car.velocityZ;
                            car.velocityZ += dv * CarGame.mass / car.mass;
                            CarGame.lateralSpeed -= dv * car.mass / CarGame.mass;
                            GameScene.scatterDebris(dx / 2.0f, CarGame.bodyLength);
                        }
                        car.blockingCarIndex = -1;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // ---- Resolve collisions: player vs NPCs, then NPC vs NPC, then board obstacles ----
    private static void resolveCollisions() {
        collided = false;

        // player vs each NPC
        if (!CarGame.carResetting) {
            int i = 0;
            while (i < carCount) {
                boolean hit = collidePlayer(cars[i]);
                collided |= hit;
                CarGame.playerContacts[i] = hit;
                i++;
            }
        }

        // NPC vs each other NPC
        for (int i = 0; i < carCount; i++) {
            for (int j = 0; j < carCount; j++) {
                if (cars[j].direction == 1 && cars[i].posZ < cars[j].posZ) {
                    cars[i].collidedWith[j] = collideCars(cars[i], cars[j]);
                } else if (cars[j].direction == -1 && cars[i].direction == -1 && cars[i].posZ > cars[j].posZ) {
                    cars[i].collidedWith[j] = collideCarsSimple(cars[i], cars[j]);
                }
            }
        }

        // board collision (level 2 only): player or NPC vs board
        if (CarCanvas.mode == 2) {
            // If both Audio.boardActive entries are 1, index 1 wins.
            int boardIdx = -1;
            for (int i = 0; i < 2; i++) {
                if (Audio.boardActive[i] == 1) {
                    boardIdx = i;
                }
            }
            if (boardIdx != -1) {
                // NPC cars vs board
                for (int i = 0; i < carCount; i++) {
                    // The board is centred on x = 0, so dx is just -posX. NPCs within a radius of
                    // 2 are tested; the player test below uses a squared radius of 6.
                    float blockZ = Audio.boardZ[boardIdx];
                    float dz = blockZ - cars[i].posZ;
                    float dx = -cars[i].posX;
                    if (dx * dx + dz * dz < 4.0f) {
                        // Unlike collidePlayer, velocityX is not multiplied by direction here.
                        float[] cb = computeBounds(cars[i].velocityZ, cars[i].velocityX, cars[i].speed, cars[i].bodyWidth * 2.0f, cars[i].bodyLength);
                        // board AABB
                        float[] bb = { -targetSize[0] / 2.0f, targetSize[0] / 2.0f, blockZ - targetSize[1] / 2.0f, blockZ + targetSize[1] / 2.0f };
                        cb[0] = cb[0] + cars[i].posX;
                        cb[1] = cb[1] + cars[i].posX;
                        cb[2] = cb[2] + cars[i].posZ;
                        cb[3] = cb[3] + cars[i].posZ;
                        if (!(cb[0] > bb[1]) && !(bb[0] > cb[1]) && !(cb[2] > bb[3]) && !(bb[2] > cb[3])) {
                            // It counts as an edge hit when the car's x overlap with the board is
                            // under a fifth of the board width (0.196). Example: a car spanning x
                            // -0.8 to -0.35 ends at -0.35, below -0.49 + 0.196 = -0.294, so it
                            // bounces.
                            if ((cb[1] < bb[0] + targetSize[0] / 5.0f) || (cb[0] > bb[1] - targetSize[0] / 5.0f)) {
                                // board edge -> bounce
                                float dir = dx > 0.0f ? -0.1f : 0.1f;
                                // velocityZ is set to a tenth of the car's speed, with its sign
                                // taken from which side of x = 0 the car is on.
                                cars[i].velocityZ = dir * cars[i].speed;
                            } else {
                                // center hit -> flip
                                cars[i].startFlip();
                                GameScene.spawnSprites(cars[i].carIndex, 0);
                            }
                        }
                    }
                }

                // player vs board
                float playerBlockZ = Audio.boardZ[boardIdx];
                float dz2 = playerBlockZ - CarGame.posZ;
                float dx2 = -CarGame.posX;
                if (dx2 * dx2 + dz2 * dz2 < 6.0f) {
                    float[] pb = computeBounds(CarGame.lateralSpeed, CarGame.forwardSpeed, CarGame.speed, CarGame.bodyWidth * 2.0f, CarGame.bodyLength);
                    float[] bb2 = { -targetSize[0] / 2.0f, targetSize[0] / 2.0f, playerBlockZ - targetSize[1] / 2.0f, playerBlockZ + targetSize[1] / 2.0f };
                    // Only the x range is offset by the player's position here.
                    pb[0] = pb[0] + CarGame.posX;
                    pb[1] = pb[1] + CarGame.posX;
                    if (!(pb[0] > bb2[1]) && !(bb2[0] > pb[1]) && !(pb[2] > bb2[3]) && !(bb2[2] > pb[3])) {
                        // The player's edge margin is an eighth of the board width (0.1225),
                        // narrower than the fifth used for NPCs.
                        if ((pb[1] < bb2[0] + targetSize[0] / 8.0f) || (pb[0] > bb2[1] - targetSize[0] / 8.0f)) {
                            // board edge -> bounce
                            float dir2 = dx2 > 0.0f ? -0.1f : 0.1f;
                            CarGame.lateralSpeed = dir2 * CarGame.speed;
                            CarGame.setHint((short) 49);
                        } else {
                            // spin out
                            CarGame.startFlip();
                            GameScene.spawnSprites(-1, 0);
                        }
                    }
                }
            }
        }
    }

    // ---- Compute bounds of the rotated car rectangle for collision testing ----
    private static final float[] computeBounds(float lateral, float forward, float speed, float width, float length) {
        // Builds a width-by-length rectangle facing along (-lateral, forward) / speed and returns
        // its extent about its centre. Callers treat [0],[1] as the x range and [2],[3] as the z
        // range. speed must be non-zero. Example: lateral 0, forward 2, speed 2, width 1, length 2
        // gives {-0.5, 0.5, -1, 1}.
        float[] corners = new float[4];
        // The axis has unit length only when lateral² + forward² equals speed²; otherwise the
        // rectangle is scaled by that ratio.
        float axisX = -lateral / speed;
        float axisZ = forward / speed;
        float originX = 0.0f;
        float originZ = 0.0f;
        float frontX = length * axisX;
        float frontZ = length * axisZ;
        // (sideX, sideZ) is the front vector turned a quarter turn and scaled from length to
        // width. Origin, front and side are therefore three corners, and center is the midpoint of
        // the front-to-side diagonal.
        float sideX = frontZ * width / length;
        float sideZ = -frontX * width / length;
        float centerX = (frontX + sideX) / 2.0f;
        float centerZ = (frontZ + sideZ) / 2.0f;
        float originRelX = originX - centerX;
        float originRelZ = originZ - centerZ;
        float frontRelX = frontX - centerX;
        float frontRelZ = frontZ - centerZ;
        float sideRelX = sideX - centerX;
        float sideRelZ = sideZ - centerZ;
        // The result is the running minimum and maximum of x and z over the origin, front and side
        // corners measured from the centre, and over the centre offset itself.
        corners[0] = originRelX;
        corners[1] = originRelX;
        corners[2] = originRelZ;
        corners[3] = originRelZ;
        corners[0] = Math.min(frontRelX, corners[0]);
        corners[1] = Math.max(frontRelX, corners[1]);
        corners[2] = Math.min(frontRelZ, corners[2]);
        corners[3] = Math.max(frontRelZ, corners[3]);
        corners[0] = Math.min(centerX, corners[0]);
        corners[1] = Math.max(centerX, corners[1]);
        corners[2] = Math.min(centerZ, corners[2]);
        corners[3] = Math.max(centerZ, corners[3]);
        corners[0] = Math.min(sideRelX, corners[0]);
        corners[1] = Math.max(sideRelX, corners[1]);
        corners[2] = Math.min(sideRelZ, corners[2]);
        corners[3] = Math.max(sideRelZ, corners[3]);
        return corners;
    }

    // ---- Collision resolution (head-on + side + rear-end) between an NPC car and a car driving in direction 1 ----
    private static boolean collideCars(Car npcA, Car npcB) {
        // As called from resolveCollisions, npcA is behind npcB (dz < 0) and npcB drives in
        // direction 1.
        float dz = npcA.posZ - npcB.posZ;
        float dx = npcA.posX - npcB.posX;
        if (dx * dx + dz * dz < 1.7 * 1.7) {
            float[] boundsB = computeBounds(npcB.velocityZ, npcB.velocityX, npcB.speed, npcB.bodyWidth, npcB.bodyLength);
            float[] boundsA = computeBounds(npcA.velocityZ, npcA.velocityX * npcA.direction, npcA.speed, npcA.bodyWidth, npcA.bodyLength);
            boundsB[0] = boundsB[0] + npcB.posX;
            boundsB[1] = boundsB[1] + npcB.posX;
            boundsB[2] = boundsB[2] + npcB.posZ;
            boundsB[3] = boundsB[3] + npcB.posZ;
            boundsA[0] = boundsA[0] + npcA.posX;
            boundsA[1] = boundsA[1] + npcA.posX;
            boundsA[2] = boundsA[2] + npcA.posZ;
            boundsA[3] = boundsA[3] + npcA.posZ;
            if (!(boundsB[0] > boundsA[1]) && !(boundsA[0] > boundsB[1]) && !(boundsB[2] > boundsA[3]) && !(boundsA[2] > boundsB[3])) {
                Car blocker;
                Car other;
                // After this, npcB records npcA in blockingCarIndex, unless only npcA was already
                // blocked; then npcA records npcB. If both were already blocked, each records the
                // other.
                if (npcA.blockingCarIndex != -1) {
                    if (npcB.blockingCarIndex == -1) {
                        blocker = npcA;
                        other = npcB;
                    } else {
                        npcA.blockingCarIndex = npcB.carIndex;
                        blocker = npcB;
                        other = npcA;
                    }
                } else {
                    blocker = npcB;
                    other = npcA;
                }
                blocker.blockingCarIndex = other.carIndex;
                // collidedWith is written from this method's return value by resolveCollisions, so
                // the reaction is skipped while npcB's entry for npcA is set from an earlier pass.
                if (!npcB.collidedWith[npcA.carIndex]) {
                    if (npcA.direction < 0) {
                        float df = (npcB.velocityZ / npcB.speed) - (npcA.velocityZ / npcA.speed);
                        if (TileMap.absFloat(df) < 0.5d) {
                            float perp = TileMap.absFloat(dx);
                            // These thresholds are tighter than the player's. Example: two cars of
                            // width 1 flip below 0.5, graze above 0.8, and bump in between.
                            if (perp < (npcB.bodyWidth + npcA.bodyWidth) / 4.0f) {
                                npcB.startFlip();
                                GameScene.spawnSprites(npcB.carIndex, 0);
                            } else if (perp > (npcB.bodyWidth + npcA.bodyWidth) * 2.0f / 5.0f) {
                                float dir3 = dx > 0.0f ? -0.1f : 0.1f;
                                npcB.velocityZ = dir3 * npcB.speed * npcA.mass / npcB.mass;
                                npcA.velocityZ = (-dir3) * npcA.speed * npcB.mass / npcA.mass;
                            } else {
                                float dir2 = dx > 0.0f ? 1.0f : -1.0f;
                                npcB.steerAngle = dir2 * (npcB.totalForce + npcA.totalForce) * npcA.mass / npcB.mass;
                                npcB.velocityZ = (-dir2) * (npcB.velocityZ + npcA.velocityZ) * npcA.mass / npcB.mass;
                                npcA.steerAngle = (-dir2) * (npcB.totalForce + npcA.totalForce) * npcB.mass / npcA.mass;
                                // npcA takes the negation of npcB's new lateral velocity, so the
                                // two move apart at equal speed.
                                npcA.velocityZ = -npcB.velocityZ;
                            }
                        }
                    } else if (TileMap.absFloat(dz) > (npcB.bodyLength + npcA.bodyLength) * 3.0f / 8.0f || Math.abs(npcB.velocityZ - npcA.velocityZ) < 1.0f) {
                        // Because npcA is behind, dz is negative and dir is -1, so npcB's lateral
                        // velocity, scaled by mass ratio, is subtracted from npcA's.
                        int dir = dz > 0.0f ? 1 : -1;
                        npcA.velocityZ = npcA.velocityZ + (dir * npcB.velocityZ * npcB.mass / npcA.mass);
                        npcA.velocityZ = npcA.velocityZ + ((dx / (npcB.bodyWidth + npcA.bodyWidth)) * 2.0f * (npcB.speed - npcA.speed) * npcB.mass / npcA.mass);
                        npcB.lateralForce = 0.0f;
                        // npcB's old forward speed is kept for npcA's update below, and npcB's
                        // result is kept at 0.1 or more.
                        float prevVx = npcB.velocityX;
                        npcB.velocityX -= (npcB.velocityX - npcA.velocityX) * npcA.mass / npcB.mass;
                        if (npcB.velocityX <= 0.0f) {
                            npcB.velocityX = 0.1f;
                        }
                        npcA.velocityX += (prevVx - npcA.velocityX) * npcB.mass / npcA.mass;
                    } else {
                        float df2 = npcB.lateralForce - npcA.lateralForce;
                        npcA.lateralForce += df2 * npcB.mass / npcA.mass;
                        npcB.lateralForce -= df2 * npcA.mass / npcB.mass;
                        float dv = npcB.velocityZ - npcA.velocityZ;
                        npcA.velocityZ += dv * npcB.mass / npcA.mass;
                        npcB.velocityZ -= dv * npcA.mass / npcB.mass;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    // ---- Simplified collision resolution for two NPC cars both driving in direction -1 ----
    private static boolean collideCarsSimple(Car trailing, Car leading) {
        // As called, both cars drive in direction -1 and trailing has the larger posZ, so dz is
        // positive and dir below is +1.
        float dz = trailing.posZ - leading.posZ;
        float dx = trailing.posX - leading.posX;
        if (dx * dx + dz * dz < 1.7 * 1.7) {
            float[] boundsB = computeBounds(leading.velocityZ, leading.velocityX, leading.speed, leading.bodyWidth, leading.bodyLength);
            float[] boundsA = computeBounds(trailing.velocityZ, trailing.velocityX * trailing.direction, trailing.speed, trailing.bodyWidth, trailing.bodyLength);
            // Only trailing's box is shifted, so the test runs in leading's frame.
            boundsA[0] = boundsA[0] + dx;
            boundsA[1] = boundsA[1] + dx;
            // mirror the z range around the relative offset
            float minZ = boundsA[2];
            boundsA[2] = dz - boundsA[3];
            // Example: trailing's z range -1 to 1 with dz = 1.5 becomes 0.5 to 2.5.
            boundsA[3] = dz - minZ;
            if (!(boundsB[0] > boundsA[1]) && !(boundsA[0] > boundsB[1]) && !(boundsB[2] > boundsA[3]) && !(boundsA[2] > boundsB[3])) {
                Car blocker;
                Car other;
                // Same blocker choice as collideCars: leading records trailing unless only
                // trailing was already blocked.
                if (trailing.blockingCarIndex != -1) {
                    if (leading.blockingCarIndex == -1) {
                        blocker = trailing;
                        other = leading;
                    } else {
                        trailing.blockingCarIndex = leading.carIndex;
                        blocker = leading;
                        other = trailing;
                    }
                } else {
                    blocker = leading;
                    other = trailing;
                }
                blocker.blockingCarIndex = other.carIndex;
                if (!leading.collidedWith[trailing.carIndex]) {
                    // There is no oncoming case here, since both cars share a direction; only the
                    // rear-end and side-by-side cases apply.
                    if ((TileMap.absFloat(dz) > (leading.bodyLength + trailing.bodyLength) * 3.0f / 8.0f) || (Math.abs(leading.velocityZ - trailing.velocityZ) < 1.0f)) {
                        int dir = dz > 0.0f ? 1 : -1;
                        trailing.velocityZ = trailing.velocityZ + (dir * leading.velocityZ * leading.mass / trailing.mass);
                        trailing.velocityZ = trailing.velocityZ + ((dx / (leading.bodyWidth + trailing.bodyWidth)) * 2.0f * (leading.speed - trailing.speed) * leading.mass / trailing.mass);
                        leading.lateralForce = 0.0f;
                        float prevVx = leading.velocityX;
                        leading.velocityX -= (leading.velocityX - trailing.velocityX) * trailing.mass / leading.mass;
                        if (leading.velocityX <= 0.0f) {
                            leading.velocityX = 0.1f;
                        }
                        trailing.velocityX += (prevVx - trailing.velocityX) * leading.mass / trailing.mass;
                    } else {
                        float df = leading.lateralForce - trailing.lateralForce;
                        trailing.lateralForce += df * leading.mass / trailing.mass;
                        leading.lateralForce -= df * trailing.mass / leading.mass;
                        float dv = leading.velocityZ - trailing.velocityZ;
                        trailing.velocityZ += dv * leading.mass / trailing.mass;
                        leading.velocityZ -= dv * trailing.mass / leading.mass;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }
}
