/*
 * Checks Audio's looping road. Each test loads a track through Game.loadTrack, which leaves the
 * canvas loop parked. The test then calls Audio.scroll or CarPhysics.step itself and reads
 * translations back through the z helper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;

import javax.microedition.m3g.Node;

import org.junit.Test;

/** The endless road, its checkpoint strip and the boards of track 2. */
public class AudioTest {
    @Test
    public void chunksLoopOver54UnitsCarryingTheRoadAndTheRoadsideWithoutBoards() throws Exception {
        Game.loadTrack(0, 0);
        for (int k = 0; k < 3; k++) {
            assertSame(GameScene.roadChunks[k], GameScene.roadMeshes[k + 1].getParent());
        }
        for (Node mesh : new Node[] {GameScene.obstacleMeshes[2], GameScene.mirroredMeshes[2], GameScene.signMeshes[1]}) {
            assertTrue(mesh.getParent() == GameScene.roadChunks[0] || mesh.getParent() == GameScene.roadChunks[1]
                || mesh.getParent() == GameScene.roadChunks[2]);
        }
        // A chunk that passes 21 moves back 54, so it lands above 21 - 54 = -33; a chunk at 21.5,
        // for instance, becomes -32.5. With steps of 1, every chunk therefore stays in (-33, 21]
        // between calls.
        for (int i = 0; i < 200; i++) {
            Audio.scroll(1);
        }
        for (Node chunk : GameScene.roadChunks) {
            assertTrue(z(chunk) > -33 && z(chunk) <= 21);
        }
        // Mode 0 is not track 2, so Audio never places a board.
        assertEquals(0, Audio.boardActive[0] + Audio.boardActive[1]);
    }

    @Test
    public void checkpointStripStandsOnTheChunkWhereTheNextCheckpointIs() throws Exception {
        Game.loadTrack(0, 0);
        CarGame.distance = 0;
        CarGame.nextCheckpoint = 1;
        // The strip's target z is distance minus the checkpoint distance: 0 - 40 = -40.
        CarGame.checkpointDistances[1] = 40;
        // A step of 18.5 has to push chunk 0 past 21. Audio.scroll then gives the strip the target
        // minus the chunk's new z, so the two z values add up to -40.
        Audio.scroll(18.5F);
        assertSame(GameScene.roadChunks[0], GameScene.roadMeshes[0].getParent());
        assertEquals(-40F, z(GameScene.roadChunks[0]) + z(GameScene.roadMeshes[0]), 0.001F);
    }

    @Test
    public void boardsComeOnTrackTwoAndLeaveOnceTheCarHasPassed() throws Exception {
        Game.loadTrack(2, 2);
        boolean came = false;
        boolean left = false;
        for (int i = 0; i < 3000 && !left; i++) {
            int before = Audio.boardActive[0];
            Audio.scroll(0.5F);
            if (Audio.boardActive[0] == 1) {
                came = true;
                // Audio.scroll takes a board off once its z passes 3, so an active board never
                // reads more than 3.
                assertTrue(Audio.boardZ[0] <= 3);
                // Audio.init makes boards[0] GameScene.boardMesh itself, so that mesh's z plus its
                // parent chunk's z must equal boardZ[0].
                assertEquals(Audio.boardZ[0], z(GameScene.boardMesh.getParent()) + z(GameScene.boardMesh), 0.001F);
            }
            left = came && before == 1 && Audio.boardActive[0] == 0;
        }
        assertTrue(left);
        // Once the board is taken off, the mesh hangs on no chunk.
        assertEquals(null, GameScene.boardMesh.getParent());
    }

    @Test
    public void boardBouncesAtItsEdgeAndSpinsOrFlipsAtItsCentre() throws Exception {
        Game.loadTrack(2, 2);
        for (int i = 0; i < CarPhysics.carCount; i++) {
            // Every car goes to z -45, with x at -3, -1, 1 and so on.
            CarPhysics.cars[i].posZ = -45;
            CarPhysics.cars[i].posX = 2 * i - 3;
        }
        // Board 0 is marked active at z 0 by hand, without being hung on a chunk.
        Audio.boardActive[0] = 1;
        Audio.boardZ[0] = 0;
        CarGame.frameDelta = 0;
        CarGame.forwardSpeed = 10;
        CarGame.speed = 10;
        CarGame.posX = 0.75F;
        CarPhysics.step(0);
        // With the player 0.75 across, one step gives a lateral speed of 1 and no car animation.
        assertEquals(1.0F, CarGame.lateralSpeed, 0.001F);
        assertFalse(CarCanvas.carAnim);
        CarGame.posX = 0;
        // At x 0 the same step starts the car animation.
        CarPhysics.step(0);
        assertTrue(CarCanvas.carAnim);
        Car car = CarPhysics.cars[0];
        CarGame.posZ = 10;
        car.posX = 0;
        car.posZ = 0.5F;
        car.speed = car.velocityX = 10;
        car.flipping = false;
        // Car 0 at x 0 and z 0.5, moving with speed and sideways velocity 10, must start flipping
        // after one step.
        CarPhysics.step(0);
        assertTrue(car.flipping);
    }

    /**
     * Reads a node's z translation.
     */
    private static float z(Node node) {
        float[] xyz = new float[3];
        node.getTranslation(xyz);
        return xyz[2];
    }
}
