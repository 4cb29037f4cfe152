/*
 * Builds and drives the M3G scene for the racing game, keeping every mesh, appearance, texture and
 * sprite in static state that the rest of the game shares, with one World that render draws.
 * loadTextures fills the appearance and texture tables that loadTrack, buildCar and initSprites
 * then attach to meshes, so it runs before them. setupView in turn expects the player car, the
 * debris and the road chunks to exist already. During play, scatterDebris, scatterDebrisAt and
 * spawnSprites start effects whose nodes updateSprites moves each frame using
 * CarGame.lastFrameTime and CarCanvas.scrollStep, and removeSlot takes a sprite slot out of the
 * world. initPreview runs a shorter sequence that shows one lit car in front of a fixed camera.
 */
package unnamed;

import boot.CarCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Holds only static members, so all scene state is shared process-wide and every method acts on
 * the same World.
 */
public final class GameScene {

    /**
     * Candidate ambient light colors as packed RGB ints; setupView picks one entry with
     * TileMap.randomUpTo(2), using nightColors on night levels.
     */
    public static int[] nightColors = {24704, 4194474, 8403712};
    public static int[] dayColors = {12294512, 16776925, 14740991};
    /**
     * Ambient color last chosen by setupView.
     */
    public static int lightColor = 0;
    public static Camera camera;
    public static World world = new World();
    public static Graphics3D graphics3D;
    public static Light light;
    /**
     * Filled by loadTrack: entries 0 and 1 come from world nodes 21 and 22, entries 2 to 6 from
     * nodes 11 to 15, and mirroredMeshes holds the x-flipped copy at the same index.
     */
    public static Mesh[] obstacleMeshes = new Mesh[7];
    public static Mesh[] mirroredMeshes = new Mesh[7];
    /**
     * Index 0 is node 2 of the track file, index 1 is node 1, and indices 2 and 3 are duplicates
     * of index 1.
     */
    public static Mesh[] roadMeshes = new Mesh[4];
    public static Mesh[] signMeshes = new Mesh[2];
    public static Mesh boardMesh;
    /**
     * Three groups that loadTrack creates empty and adds to the world; setupView places them along
     * z.
     */
    public static Group[] roadChunks = new Group[3];
    /**
     * The first four are copies of vehicle node 51 at z = 1 and the last four are copies of node
     * 52 at z = -10, all added to the world with rendering off.
     */
    public static Mesh[] laneWarnings = new Mesh[8];
    /**
     * loadTextures fills entries 1 to 9 from the first appearance of nodes 1 to 9 of /om1.m3g; it
     * does not fill entry 0.
     */
    public static Appearance[] appearances = new Appearance[10];
    /**
     * One duplicate of appearances[1] per car plus two, so each car body can carry its own
     * texture; buildCar advances pooledIndex through it.
     */
    public static Appearance[] pooledAppearances;
    /**
     * Copy of pooled entry 0 that carries textures[0]; buildCar gives it to the overlay child
     * (node 5) of each car.
     */
    public static Appearance overlayAppearance;
    public static Texture2D[] textures = new Texture2D[14];
    /**
     * Start and end texture indices, one pair per car type, read by buildCar for a random pick:
     * type 1 uses 1 and 5, and type 2 uses 10 and 13.
     */
    public static int[] textureRanges = {1, 5, 10, 13, 8, 9, 6, 7};
    public static Image2D spriteImage;
    /**
     * Three effect slots of ten sprites each: updateSprites runs slots 0 and 2 as trails and slot
     * 1 as a burst. In a trail slot the dx, dz and dy arrays hold a fixed offset, and in the burst
     * slot they hold a per-frame velocity.
     */
    public static Sprite3D[][] sprites = new Sprite3D[3][10];
    public static float[][] spriteDx = new float[3][10];
    public static float[][] spriteDz = new float[3][10];
    public static float[][] spriteDy = new float[3][10];
    /**
     * Per-sprite frame counters; initSprites sets every one to 30 and spawnSprites replaces the
     * row of the slot it claims.
     */
    public static int[][] spriteFrames = new int[3][];
    /**
     * -2 marks a free slot, -1 means the slot follows the player, and 0 or more is an index into
     * CarPhysics.cars.
     */
    public static int[] slotOwners = new int[3];
    /**
     * Spawn time and the number of trail steps emitted so far; updateSprites emits a new step once
     * the elapsed time exceeds the counter times 10.
     */
    public static long[] slotStartTimes = new long[3];
    public static int[] slotCounters = new int[3];
    public static float[] slotTimers = new float[3];
    public static Mesh[] debrisMeshes = new Mesh[10];
    /**
     * Time, in the units of CarGame.lastFrameTime, after which updateSprites hides the debris;
     * effectActive is true while debris is shown.
     */
    private static long effectEndTime = -1L;
    public static boolean effectActive = false;
    /**
     * Per-debris spin values and yaw angle in degrees, set when debris is scattered.
     */
    public static float[] debrisSpinX = new float[10];
    public static float[] debrisSpinY = new float[10];
    public static float[] debrisSpinZ = new float[10];
    public static float[] debrisAngle = new float[10];
    /**
     * Index of the last pooled appearance handed out by buildCar.
     */
    public static int pooledIndex = 0;

    static {
        // Sized from CarPhysics.carCount when the class loads; while entry 0 is still null,
        // loadTextures replaces it with a filled array of the same size.
        pooledAppearances = new Appearance[CarPhysics.carCount + 2];
    }

    /**
     * Loads /rm<trackIndex + 1>.m3g, detaches the road, obstacle and sign meshes it needs by node
     * id, and gives them track appearances, so loadTextures must have filled appearances first.
     * All steps run inside one try, so a missing file or node prints a stack trace and leaves the
     * later arrays as they were.
     */
    public static final void loadTrack(int trackIndex) {
        // The fresh arrays drop references to the previous track's meshes before the collection
        // and the next load.
        obstacleMeshes = new Mesh[7];
        mirroredMeshes = new Mesh[7];
        roadMeshes = new Mesh[4];
        signMeshes = new Mesh[2];
        // Each System.gc between stages asks the VM to reclaim the previous stage's objects before
        // the next large allocation.
        System.gc();

        // New empty groups replace the previous chunks; M3G ignores removeChild for a node that is
        // not a child, so the later remove-then-add on them works on the first load too.
        roadChunks = new Group[3];
        roadChunks[0] = new Group();
        roadChunks[1] = new Group();
        roadChunks[2] = new Group();
        System.gc();

        try {
            World trackWorld = TileMap.loadWorld("/rm" + (trackIndex + 1) + ".m3g");
            Mesh checkpointMesh = (Mesh) trackWorld.find(2);
            // A node has to be detached from the loaded world before it can be added under another
            // parent, so each find is followed by removeChild.
            trackWorld.removeChild(checkpointMesh);
            checkpointMesh.setAppearance(0, appearances[3]);
            roadMeshes[0] = checkpointMesh;

            Mesh roadMesh = (Mesh) trackWorld.find(1);
            trackWorld.removeChild(roadMesh);
            roadMesh.setAppearance(0, appearances[3]);
            roadMeshes[1] = roadMesh;

            // The two duplicates give three copies of the road mesh in total.
            roadMeshes[2] = (Mesh) roadMesh.duplicate();
            roadMeshes[3] = (Mesh) roadMesh.duplicate();

            Mesh mesh;
            System.gc();

            for (int id = 11; id < 16; ++id) {
                mesh = (Mesh) trackWorld.find(id);
                // Each obstacle moves 3 units along x. Its duplicate keeps that translation, is
                // scaled by -1 on x and then moved by -6, so the original sits at x = 3 and the
                // mirror at x = -3 with flipped geometry.
                mesh.translate(3.0F, 0.0F, 0.0F);
                trackWorld.removeChild(mesh);
                mesh.setAppearance(0, appearances[3]);

                try {
                    // Meshes with a single submesh throw here; the exception is printed and the
                    // loop goes on to the mirrored copy.
                    mesh.setAppearance(1, appearances[4]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Node ids 11 to 15 map to obstacle slots 2 to 6.
                obstacleMeshes[id - 9] = mesh;
                Mesh mirrored = (Mesh) mesh.duplicate();
                mirrored.setScale(-1.0F, 1.0F, 1.0F);
                mirrored.translate(-6.0F, 0.0F, 0.0F);
                mirroredMeshes[id - 9] = mirrored;
            }

            System.gc();

            // Nodes 21 and 22 fill slots 0 and 1; if either is missing, the exception ends only
            // this loop and loading continues with the signs.
            try {
                for (int i = 21; i < 23; ++i) {
                    mesh = (Mesh) trackWorld.find(i);
                    mesh.translate(3.0F, 0.0F, 0.0F);
                    trackWorld.removeChild(mesh);
                    mesh.setAppearance(0, appearances[3]);
                    obstacleMeshes[i - 21] = mesh;
                    Mesh mirrored = (Mesh) mesh.duplicate();
                    mirrored.setScale(-1.0F, 1.0F, 1.0F);
                    mirrored.translate(-6.0F, 0.0F, 0.0F);
                    mirroredMeshes[i - 21] = mirrored;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.gc();

            mesh = (Mesh) trackWorld.find(5);
            trackWorld.removeChild(mesh);
            mesh.setAppearance(0, appearances[3]);
            signMeshes[0] = mesh;
            // boardMesh is assigned only for track 2; otherwise it keeps whatever it held before.
            if (CarCanvas.mode == 2) {
                mesh = (Mesh) trackWorld.find(7);
                trackWorld.removeChild(mesh);
                mesh.setAppearance(0, appearances[3]);
                boardMesh = mesh;
            }
            mesh = (Mesh) trackWorld.find(6);
            trackWorld.removeChild(mesh);
            // On track index 2 the sign's second submesh takes the alpha appearance 4; on other
            // tracks its first submesh takes appearance 3.
            int appearanceSlot = (trackIndex == 2) ? 1 : 0;
            int appearanceIndex = (trackIndex == 2) ? 4 : 3;
            mesh.setAppearance(appearanceSlot, appearances[appearanceIndex]);
            signMeshes[1] = mesh;
            // Lane warnings are built only for difficulties below 2; at higher ones the array keeps
            // its earlier entries.
            if (CarCanvas.difficulty < 2) {
                World vehicleWorld = TileMap.loadWorld("/vm1.m3g");
                mesh = (Mesh) vehicleWorld.find(51);

                int k;
                for (k = 0; k < laneWarnings.length / 2; ++k) {
                    // Each copy is duplicated from the previous one and then gets an absolute
                    // translation, so the copies share geometry but stand at their own positions.
                    mesh = (Mesh) mesh.duplicate();
                    // For k = 0..3 the offset index is mode*2 plus 1, 0, 0, 1 and the sign
                    // is -, -, +, +, so the four copies sit at -offset[b+1], -offset[b],
                    // +offset[b], +offset[b+1] with b = mode*2.
                    mesh.setTranslation(
                            Car.lanePositions[CarCanvas.mode * 2 + ((k >= 2) ? k : k + 1) % 2] * ((k >= 2) ? 1 : -1),
                            0.3F, 1.0F);
                    laneWarnings[k] = mesh;
                }
                mesh = (Mesh) vehicleWorld.find(52);
                for (k = 0; k < laneWarnings.length / 2; ++k) {
                    mesh = (Mesh) mesh.duplicate();
                    mesh.setTranslation(
                            Car.lanePositions[CarCanvas.mode * 2 + ((k >= 2) ? k : k + 1) % 2] * ((k >= 2) ? 1 : -1),
                            0.3F, -10.0F);
                    laneWarnings[k + 4] = mesh;
                }
                // The warnings start hidden; removing each one before adding it keeps a node that
                // already sits in the world from being added twice.
                for (k = 0; k < laneWarnings.length; ++k) {
                    laneWarnings[k].setRenderingEnable(false);
                    world.removeChild(laneWarnings[k]);
                    world.addChild(laneWarnings[k]);
                }
            }
            System.gc();

            // Attaches the new chunk groups to the world; setupView later sets their positions.
            world.removeChild(roadChunks[0]);
            world.removeChild(roadChunks[1]);
            world.removeChild(roadChunks[2]);
            world.addChild(roadChunks[0]);
            world.addChild(roadChunks[1]);
            world.addChild(roadChunks[2]);
            Audio.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group built by initPlayerCar; transform receives a copy of its transform right after it is
     * placed.
     */
    public static Group playerCar;
    public static Transform transform = new Transform();

    /**
     * Resets pooledIndex to 0 so the player car takes pooled appearance 1, builds a type 1 car
     * with the given texture (-1 picks one at random), places it in the world and resets CarGame.
     */
    private static void initPlayerCar(int textureIndex) {
        pooledIndex = 0;
        playerCar = buildCar(1, textureIndex);
        // The car is shifted to the second lane offset of the selected track.
        playerCar.translate(Car.lanePositions[CarCanvas.mode * 2 + 1], 0.0F, 0.0F);
        world.removeChild(playerCar);
        world.addChild(playerCar);
        playerCar.getTransform(transform);
        CarGame.reset();
        CarCanvas.loadedLevel = -1;
    }

    /**
     * Delegates to CarPhysics.initCars.
     */
    public static final void resetScene() {
        CarPhysics.initCars();
    }

    /**
     * Needs playerCar and debrisMeshes from initPlayerCar and roadChunks from loadTrack to exist
     * already.
     */
    public static final void setupView() {
        try {
            // Camera node 10 from /om1.m3g becomes the active camera, tilted 4 degrees about x and
            // moved 0.5 down and 0.5 along -z, with a fixed aspect of 0.75 and a far plane at 40.
            Group sceneGroup = TileMap.loadWorld("/om1.m3g");
            camera = (Camera) sceneGroup.find(10);
            sceneGroup.removeChild(camera);
            world.addChild(camera);
            camera.postRotate(4.0F, 1.0F, 0.0F, 0.0F);
            camera.translate(0.0F, -0.5F, -0.5F);
            camera.setPerspective(50.0F, 0.75F, 0.1F, 40.0F);
            world.setActiveCamera(camera);
            light = new Light();
            light.setMode(Light.AMBIENT);
            light.setIntensity(8.0F);
            light.setColor(-1);
            // A day color is chosen first and replaced by a night color when CarCanvas.nightLevel
            // is set; the intensity is 8 in both cases.
            lightColor = dayColors[TileMap.randomUpTo(2)];
            if (CarCanvas.nightLevel) {
                lightColor = nightColors[TileMap.randomUpTo(2)];
                light.setIntensity(8.0F);
            }
            light.setColor(lightColor);
            Background background = new Background();
            // The color buffer is cleared to color 0 before each frame of the world is drawn.
            background.setColor(0);
            background.setColorClearEnable(true);
            world.setBackground(background);
            world.addChild(light);
            // The three road chunks are spaced 18 units apart along z.
            roadChunks[0].setTranslation(0.0F, 0.0F, 3.0F);
            roadChunks[1].setTranslation(0.0F, 0.0F, -15.0F);
            roadChunks[2].setTranslation(0.0F, 0.0F, -33.0F);
            // initPlayerCar has already added playerCar, and a node with a parent can't be added
            // again.
            world.removeChild(playerCar);
            world.addChild(playerCar);

            // Debris is parented under playerCar so it moves with the car.
            for (int i = 0; i < 10; ++i) {
                // Removing before adding lets setupView run again without adding a debris mesh
                // twice.
                playerCar.removeChild(debrisMeshes[i]);
                playerCar.addChild(debrisMeshes[i]);
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the world of all children, fetches the Graphics3D instance and sets pooledIndex to
     * 1.
     */
    public static final void initGraphics() {
        pooledIndex = 1;
        // Removing child 0 until none are left clears the world, because the remaining children
        // shift down after each removal.
        while (world.getChildCount() > 0) {
            world.removeChild(world.getChild(0));
        }
        graphics3D = Graphics3D.getInstance();
        System.gc();
    }

    /**
     * Draws the whole world into the given Graphics.
     */
    public static final void render(Graphics graphics) {
        // the target is released only once it has actually been bound
        boolean bound = false;
        try {
            graphics3D.bindTarget(graphics);
            bound = true;
            graphics3D.render(world);
        } finally {
            if (bound) {
                graphics3D.releaseTarget();
            }
        }
    }

    /**
     * Fills appearances from /om1.m3g only on the first call, then loads the track, alpha, light
     * and sprite images into those appearances on every call. The 14 vehicle textures and the car
     * appearance pool are built only once.
     */
    public static final void loadTextures(int trackIndex) {
        int index;
        if (appearances[1] == null) {
            World sceneWorld = TileMap.loadWorld("/om1.m3g");
            for (index = 1; index < appearances.length; ++index) {
                appearances[index] = ((Mesh) sceneWorld.find(index)).getAppearance(0);
            }
            // Higher layers are drawn after lower ones, so appearances 5 and 6 on layer 3 draw
            // over appearances 1, 2 and 7.
            appearances[1].setLayer(2);
            appearances[2].setLayer(1);
            appearances[5].setLayer(3);
            appearances[6].setLayer(3);
            appearances[7].setLayer(1);
        }
        System.gc();

        try {
            Image image = Image.createImage("/et" + (trackIndex + 1) + ".png");
            // The et0 and st textures keep their alpha.
            Image2D image2D = new Image2D(Image2D.RGB, image);
            Texture2D texture = new Texture2D(image2D);
            appearances[3].setTexture(0, texture);
            Image alphaImage = Image.createImage("/et0.png");
            Image2D alphaImage2D = new Image2D(Image2D.RGBA, alphaImage);
            Texture2D alphaTexture = new Texture2D(alphaImage2D);
            appearances[4].setTexture(0, alphaTexture);
            // et4 serves appearances 5 and 6 through one shared texture.
            Image nextImage = Image.createImage("/et4.png");
            image2D = new Image2D(Image2D.RGB, nextImage);
            texture = new Texture2D(image2D);
            appearances[5].setTexture(0, texture);
            appearances[6].setTexture(0, texture);
            nextImage = Image.createImage("/st1.png");
            alphaImage2D = new Image2D(Image2D.RGBA, nextImage);
            texture = new Texture2D(alphaImage2D);
            // Samples only the base level, with linear filtering and no mipmaps.
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
            appearances[7].setTexture(0, texture);
            image = Image.createImage("/st0.png");
            // st0 is kept as an Image2D for the Sprite3D objects that initSprites builds.
            spriteImage = new Image2D(Image2D.RGBA, image);
            // A null textures[1] means the vehicle textures are not loaded yet; vt0 to vt13 fill
            // indices 0 to 13.
            if (textures[1] == null) {
                for (index = 0; index < textures.length; ++index) {
                    nextImage = Image.createImage("/vt" + index + ".png");
                    image2D = new Image2D(Image2D.RGB, nextImage);
                    textures[index] = new Texture2D(image2D);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        // The check on entry 0 relies on the static initializer leaving the array empty, so the
        // pool and the overlay are built only once.
        if (pooledAppearances[0] == null) {
            pooledAppearances = new Appearance[CarPhysics.carCount + 2];
            for (index = 0; index < pooledAppearances.length; ++index) {
                pooledAppearances[index] = (Appearance) appearances[1].duplicate();
            }
            overlayAppearance = (Appearance) pooledAppearances[0].duplicate();
            overlayAppearance.setTexture(0, textures[0]);
        }
        System.gc();
    }

    /**
     * Builds one car group from /vm1.m3g: the body is node carType with its own pooled textured
     * appearance, followed by nodes carType + 10 and carType + 20, overlay node 5 and node 40.
     * Node carType + 10 and the overlay start hidden, while nodes carType + 20 and 40 use
     * appearance 5 and render only on night levels.
     */
    public static final Group buildCar(int carType, int textureIndex) {
        // Children are added in a fixed order (0 body, 1 type+10, 2 type+20, 3 overlay, 4 mesh
        // 40), and setChildRendering addresses them by that index.
        Group car = new Group();
        World vehicleWorld = TileMap.loadWorld("/vm1.m3g");
        Mesh mesh = (Mesh) vehicleWorld.find(10);
        vehicleWorld.removeChild(mesh);
        for (int i = 0; i < 10; ++i) {
            // Debris meshes are created only on the first call and reused by every later car.
            if (debrisMeshes[i] == null) {
                debrisMeshes[i] = (Mesh) mesh.duplicate();
                debrisMeshes[i].setRenderingEnable(false);
            }
        }
        mesh = (Mesh) vehicleWorld.find(carType);
        vehicleWorld.removeChild(mesh);
        // Each car takes the next pooled appearance so cars can carry different textures;
        // initPlayerCar resets the index to 0, so the first car uses entry 1 and entry 0 is only a
        // template for the overlay.
        pooledIndex++;
        // textureRanges holds a start and end pair per car type; type 1 gives rangeStart 0, so
        // a random pick is randomUpTo(5 - 1) + 1.
        int rangeStart = (carType - 1) * 2;
        // -1 picks a random texture from this car type's range
        int chosenTexture = (textureIndex == -1)
                ? (TileMap.randomUpTo(textureRanges[rangeStart + 1] - textureRanges[rangeStart]) + textureRanges[rangeStart])
                : textureIndex;
        // pooledIndex has to stay below carCount + 2, so at most carCount + 1 cars can be built
        // after initPlayerCar resets it; with carType 2 and textureIndex -1, the pick is 10 plus
        // randomUpTo(3).
        pooledAppearances[pooledIndex].setTexture(0, textures[chosenTexture]);
        mesh.setAppearance(0, pooledAppearances[pooledIndex]);
        car.addChild(mesh);
        mesh = (Mesh) vehicleWorld.find(carType + 10);
        vehicleWorld.removeChild(mesh);
        mesh.setAppearance(0, appearances[7]);
        mesh.setRenderingEnable(false);
        car.addChild(mesh);
        mesh = (Mesh) vehicleWorld.find(carType + 20);
        vehicleWorld.removeChild(mesh);
        mesh.setAppearance(0, appearances[5]);
        mesh.setRenderingEnable(CarCanvas.nightLevel);
        car.addChild(mesh);
        mesh = (Mesh) vehicleWorld.find(5);
        vehicleWorld.removeChild(mesh);
        mesh.setAppearance(0, overlayAppearance);
        mesh.setRenderingEnable(false);
        car.addChild(mesh);
        mesh = (Mesh) vehicleWorld.find(40);
        vehicleWorld.removeChild(mesh);
        mesh.setAppearance(0, appearances[5]);
        mesh.setRenderingEnable(CarCanvas.nightLevel);
        car.addChild(mesh);
        return car;
    }

    /**
     * Creates the 3 by 10 sprites with appearance 6 and the first 32 by 32 cell of spriteImage,
     * then marks every slot free with -2, so loadTextures must have set spriteImage first.
     */
    public static final void initSprites() {
        spriteFrames = new int[3][10];
        int slot = 0;
        while (true) {
            int i;
            if (slot < 3) {
                for (i = 0; i < 10; ++i) {
                    // Scaled sprites are sized in world units, so the setScale calls in
                    // updateSprites change their on-screen size.
                    sprites[slot][i] = new Sprite3D(true, spriteImage, appearances[6]);
                    sprites[slot][i].setCrop(0, 0, 32, 32);
                    spriteFrames[slot][i] = 30;
                }
                ++slot;
                continue;
            }
            for (i = 0; i < 3; ++i) {
                slotOwners[i] = -2;
            }
            System.gc();
            break;
        }
    }

    /**
     * Shows all ten debris meshes at x, spreading z by a random fraction of depth. For example, a
     * draw of 25 with depth -10 gives z = -5.
     */
    public static final void scatterDebris(float x, float depth) {
        for (int i = 0; i < 10; ++i) {
            debrisMeshes[i].setTranslation(x, 0.3F, TileMap.randomUpTo(50) * depth / 50.0F);
            debrisMeshes[i].setRenderingEnable(true);
            // A draw of 50 gives scale 0.75, and a draw of 0 gives 0.25.
            float scale = 0.25F + TileMap.randomUpTo(50) / 100.0F;
            debrisMeshes[i].setScale(scale, scale, scale);
            // Yaw is the draw minus 15 degrees, and each spin value is the draw minus 5 divided by
            // 0.05, so a draw of 0 gives -100.
            debrisAngle[i] = (TileMap.randomUpTo(30) - 15);
            debrisSpinX[i] = (TileMap.randomUpTo(10) - 5) / 0.05F;
            debrisSpinY[i] = (TileMap.randomUpTo(10) - 5) / 0.05F;
            debrisSpinZ[i] = (TileMap.randomUpTo(10) - 5) / 0.05F;
            debrisMeshes[i].setOrientation(debrisAngle[i], 0.0F, 1.0F, 0.0F);
        }
        // The debris lasts 1000 units of CarGame.lastFrameTime here, against 100 in scatterDebrisAt.
        effectEndTime = CarGame.lastFrameTime + 1000L;
        effectActive = true;
    }

    /**
     * Places all ten debris meshes at one point (x, z) with random size and yaw, turns them by the
     * given sine and cosine, and keeps them for 100 time units.
     */
    public static final void scatterDebrisAt(float x, float z, float sinAngle, float cosAngle) {
        for (int i = 0; i < 10; ++i) {
            debrisMeshes[i].setTranslation(x, 0.3F, z);
            debrisMeshes[i].setRenderingEnable(true);
            float scale = 0.25F + TileMap.randomUpTo(50) / 100.0F;
            debrisMeshes[i].setScale(scale, scale, scale);
            debrisAngle[i] = (TileMap.randomUpTo(30) - 15);
            debrisSpinX[i] = (TileMap.randomUpTo(10) - 5) / 0.05F;
            debrisSpinY[i] = (TileMap.randomUpTo(10) - 5) / 0.05F;
            debrisSpinZ[i] = (TileMap.randomUpTo(10) - 5) / 0.05F;
            debrisMeshes[i].setOrientation(debrisAngle[i], 0.0F, 1.0F, 0.0F);
            // rotation about the Y axis
            Transform rotation = new Transform();
            rotation.set(new float[]{cosAngle, 0.0F, -sinAngle, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, sinAngle, 0.0F, cosAngle, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F});
            // setTransform stores this matrix as the node's general transform, which M3G combines
            // with the translation, orientation and scale set above; sinAngle 0 with cosAngle 1
            // gives the identity.
            debrisMeshes[i].setTransform(rotation);
        }
        effectEndTime = CarGame.lastFrameTime + 100L;
        effectActive = true;
    }

    /**
     * Claims an effect slot for owner and resets its timing and counters; a request for slot 0
     * while slot 0 is taken goes to slot 2 instead.
     */
    public static final void spawnSprites(int owner, int slot) {
        if (slot == 0 && slotOwners[0] != -2) {
            slot = 2;
        }
        spriteFrames[slot] = new int[10];
        slotOwners[slot] = owner;
        slotStartTimes[slot] = CarGame.lastFrameTime;
        slotCounters[slot] = 0;
        slotTimers[slot] = 0.0F;
        for (int i = 0; i < 10; ++i) {
            sprites[slot][i].setAppearance(appearances[5]);
            if (slot == 0 || slot == 2) {
                // Trail sprites get a fixed offset 0.05 from the origin in the x-z plane at a
                // random angle from 60 degrees upward; for example, 90 degrees gives dx 0 and dz
                // 0.05.
                float angle = (60 + TileMap.randomUpTo(60));
                spriteDx[slot][i] = 0.05F * (float) Math.cos(Math.toRadians(angle));
                spriteDz[slot][i] = 0.05F * (float) Math.sin(Math.toRadians(angle));
                spriteDy[slot][i] = TileMap.randomUpTo(5) * 0.05F;
                spriteFrames[slot][i] = 0;
            } else {
                // Burst sprites get a per-frame velocity: x and z from -0.05 upward in steps of
                // 0.001, y from 0 in steps of 0.003, plus a random starting frame.
                spriteDx[slot][i] = (TileMap.randomUpTo(100) - 50) * 0.001F;
                spriteDz[slot][i] = (TileMap.randomUpTo(100) - 50) * 0.001F;
                spriteDy[slot][i] = TileMap.randomUpTo(100) * 0.003F;
                spriteFrames[slot][i] = TileMap.randomUpTo(30);
            }
            // Sprites start hidden, and updateSprites turns them on as it places them.
            sprites[slot][i].setRenderingEnable(false);
            world.removeChild(sprites[slot][i]);

            world.addChild(sprites[slot][i]);
        }
    }

    /**
     * Advances the debris effect and each occupied sprite slot by one step, reading
     * CarGame.lastFrameTime and CarCanvas.scrollStep.
     */
    public static final void updateSprites() {
        if (effectActive) {
            // Until the end time passes, debris drifts along z by half the scroll step on every
            // update.
            if (effectEndTime < CarGame.lastFrameTime) {
                effectActive = false;
                for (int i = 0; i < 10; ++i) {
                    debrisMeshes[i].setRenderingEnable(false);
                    world.removeChild(world);
                }
            } else {
                for (int i = 0; i < 10; ++i) {
                    debrisMeshes[i].translate(0.0F, 0.0F, CarCanvas.scrollStep / 2.0F);
                }
            }
        }
        for (int slot = 0; slot < 3; ++slot) {
            // Only slots owned by -1 or by a car index are updated; free slots marked -2 are
            // skipped.
            if (slotOwners[slot] >= -1) {
                float originX;
                float originZ;
                float originY;
                // -1 follows the player, any other value the car with that index
                if (slotOwners[slot] == -1) {
                    originX = CarGame.posX;
                    originZ = CarGame.posZ;
                    originY = CarGame.posY;
                } else {
                    originX = CarPhysics.cars[slotOwners[slot]].posX;
                    originZ = CarPhysics.cars[slotOwners[slot]].posZ;
                    originY = CarPhysics.cars[slotOwners[slot]].posY;
                }
                int i;
                int head;
                if (slot == 0 || slot == 2) {
                    // A trail slot emits one sprite per 10 time units since spawn. At elapsed 35
                    // with counter 3, 35 > 30, so head = 3 is placed at the origin plus its offset
                    // and the counter becomes 4.
                    if ((CarGame.lastFrameTime - slotStartTimes[slot]) > slotCounters[slot] * 10) {
                        // The flare sprite lies a few places behind head, wrapped into 0 to 9; for
                        // example, head 1 with a draw of 2 gives -3, which wraps to 7.
                        int flareIndex = (head = slotCounters[slot] % 10) - 2 - TileMap.randomUpTo(3);
                        if (flareIndex < 0) {
                            flareIndex += 10;
                        }
                        spriteFrames[slot][head] = head;
                        sprites[slot][head].setRenderingEnable(true);
                        sprites[slot][head].setAppearance(appearances[5]);
                        // The crop picks one of five 32-pixel cells in the top row by head mod 5.
                        sprites[slot][head].setCrop(spriteFrames[slot][head] % 5 * 32, 0, 32, 32);
                        float scale = 0.3F + TileMap.randomUpTo(75) / 100.0F;
                        sprites[slot][head].setScale(scale, scale, scale);
                        sprites[slot][head].setTranslation(originX + spriteDx[slot][head], originY + 0.1F + spriteDy[slot][head], originZ + spriteDz[slot][head]);
                        i = 0;
                        while (true) {
                            if (i < 10) {
                                if (i != head) {
                                    if (i == flareIndex) {
                                        sprites[slot][i].setAppearance(appearances[7]);
                                        sprites[slot][i].setCrop(TileMap.randomUpTo(4) * 32, 32, 32, 32);
                                    } else {
                                        sprites[slot][i].setCrop(TileMap.randomUpTo(4) * 32, sprites[slot][i].getCropY(), 32, 32);
                                    }
                                    // Older sprites drift along z by the scroll step and count a
                                    // frame, while the new head stays where it was placed.
                                    sprites[slot][i].translate(0.0f, 0.0f, CarCanvas.scrollStep);
                                    spriteFrames[slot][i]++;
                                    ++i;
                                    continue;
                                }
                                ++i;
                                continue;
                            }
                            slotCounters[slot]++;
                            break;
                        }
                    } else {
                        // Between emissions, all ten sprites only drift with the scroll.
                        i = 0;
                        while (true) {
                            if (i < 10) {
                                sprites[slot][i].translate(0.0f, 0.0f, CarCanvas.scrollStep);
                                ++i;
                                continue;
                            }
                            break;
                        }
                    }
                } else {
                    // The burst slot places each sprite at the origin plus velocity times frame
                    // and grows it from 0.7 by 0.05 per frame, so frame 10 gives scale 1.2. After
                    // frame 20 it uses appearance 7 and the second crop row, and it restarts at 0
                    // once it passes 30.
                    i = 0;
                    while (true) {
                        for (; i < 10; ++i) {
                            if (spriteFrames[slot][i] > 20) {
                                sprites[slot][i].setAppearance(appearances[7]);
                                sprites[slot][i].setCrop(TileMap.randomUpTo(4) * 32, 32, 32, 32);
                            } else {
                                sprites[slot][i].setAppearance(appearances[5]);
                                sprites[slot][i].setCrop(TileMap.randomUpTo(4) * 32, 0, 32, 32);
                            }
                            sprites[slot][i].setRenderingEnable(true);
                            sprites[slot][i].setTranslation(originX + spriteDx[slot][i] * spriteFrames[slot][i], originY + spriteDy[slot][i] * spriteFrames[slot][i], originZ
                                + spriteDz[slot][i] * spriteFrames[slot][i]);
                            sprites[slot][i].setScale(0.7F + spriteFrames[slot][i] * 0.05F, 0.7F + spriteFrames[slot][i] * 0.05F, 0.7F + spriteFrames[slot][i] * 0.05F);
                            spriteFrames[slot][i] += TileMap.randomUpTo(3);
                            if (spriteFrames[slot][i] > 30) {
                                spriteFrames[slot][i] = 0;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a preview: the world is emptied, textures for track 0 are loaded, a player car with
     * texture 1 is lifted to y 0.5, and a camera sits 2.5 back and 1 up, pitched 20 degrees down.
     * CarCanvas.advanceLoading is called after each of the five stages, and CarCanvas.ready stays
     * false until the scene is complete.
     */
    public static final void initPreview() {
        CarCanvas.ready = false;
        CarCanvas.loadStep = 0;
        // Five advanceLoading calls follow, matching this maximum.
        CarCanvas.loadSteps = 5;
        initGraphics();
        CarCanvas.advanceLoading();
        loadTextures(0);
        CarCanvas.advanceLoading();
        initPlayerCar(1);
        CarCanvas.advanceLoading();
        Background background = new Background();
        // With color clearing off, the 3D scene draws over whatever the canvas already holds.
        background.setColorClearEnable(false);
        world.setBackground(background);
        playerCar.setTranslation(0.0F, 0.5F, 0.0F);
        CarCanvas.advanceLoading();
        camera = new Camera();
        // The aspect follows the screen; for example, 240 by 320 gives 0.75.
        camera.setPerspective(60.0F, (float) CarCanvas.screenWidth / CarCanvas.screenHeight, 0.1F, 40.0F);
        camera.setTranslation(0.0F, 1.0F, 2.5F);
        camera.setOrientation(20.0F, -1.0F, 0.0F, 0.0F);
        Light ambientLight = new Light();
        ambientLight.setColor(-1);
        ambientLight.setMode(Light.AMBIENT);
        ambientLight.setIntensity(10.0F);
        world.addChild(ambientLight);
        world.addChild(camera);
        world.setActiveCamera(camera);
        CarCanvas.advanceLoading();
        CarCanvas.ready = true;
    }

    /**
     * Detaches the ten sprites of every slot owned by owner and marks that slot free with -2.
     */
    public static final void removeSlot(int owner) {
        for (int slot = 0; slot < 3; ++slot) {
            if (slotOwners[slot] == owner) {
                for (int i = 0; i < 10; ++i) {
                    world.removeChild(sprites[slot][i]);
                    slotOwners[slot] = -2;
                }
            }
        }
    }

    /**
     * Turns one child of a car group on or off by its buildCar index, for example 1 for node
     * carType + 10 or 3 for the overlay.
     */
    public static void setChildRendering(final Group group, final int index,
            final boolean enabled) {
        group.getChild(index).setRenderingEnable(enabled);
    }
}
