package unnamed;

import boot.CarCanvas;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

/**
 * Scrolls the road: the three road chunks are 18-unit pieces of an endless 54-unit loop, dressed
 * with the road pieces, the roadside meshes, the checkpoint strip and, on track 2, the boards.
 */
public final class Audio {
    /** Board i is on the road while boardActive[i] is 1, at z boardZ[i] in the car's frame. */
    public static int[] boardActive = new int[2];
    public static float[] boardZ = new float[2];
    private static Mesh[] boards = new Mesh[2];

    /**
     * Hangs a road piece on each chunk and spreads the roadside meshes over the chunks at random z;
     * on track 2 the board and a copy of it wait off the road.
     */
    public static void init() {
        Group[] chunks = GameScene.roadChunks;
        for (int k = 0; k < chunks.length; k++) {
            chunks[k].addChild(GameScene.roadMeshes[k + 1]);
        }
        int next = 0;
        for (int i = 0; i < GameScene.obstacleMeshes.length; i++) {
            if (GameScene.obstacleMeshes[i] != null) {
                float z = TileMap.randomUpTo(18) - 9;
                placeOn(chunks[next % 3], GameScene.obstacleMeshes[i], z);
                placeOn(chunks[next % 3], GameScene.mirroredMeshes[i], z);
                next++;
            }
        }
        for (int i = 0; i < GameScene.signMeshes.length; i++) {
            placeOn(chunks[next++ % 3], GameScene.signMeshes[i], TileMap.randomUpTo(18) - 9);
        }
        boardActive[0] = 0;
        boardActive[1] = 0;
        if (CarCanvas.mode == 2) {
            boards[0] = GameScene.boardMesh;
            boards[1] = (Mesh) GameScene.boardMesh.duplicate();
        }
    }

    private static void placeOn(Group chunk, Mesh mesh, float z) {
        mesh.translate(0.0F, 0.0F, z);
        chunk.addChild(mesh);
    }

    /**
     * Moves the road step units towards the camera. A chunk passing z 21 jumps 54 back and takes
     * the checkpoint strip when the next checkpoint lies in its new stretch, and on track 2 a free
     * board one time in two.
     */
    public static void scroll(float step) {
        float[] xyz = new float[3];
        for (int k = 0; k < GameScene.roadChunks.length; k++) {
            Group chunk = GameScene.roadChunks[k];
            chunk.translate(0.0F, 0.0F, step);
            chunk.getTranslation(xyz);
            if (xyz[2] > 21.0F) {
                float z = xyz[2] - 54.0F;
                chunk.setTranslation(xyz[0], xyz[1], z);
                float checkpoint = CarGame.distance - CarGame.checkpointDistances[CarGame.nextCheckpoint];
                if (checkpoint >= z - 9.0F && checkpoint < z + 9.0F) {
                    for (int j = 0; j < GameScene.roadChunks.length; j++) {
                        GameScene.roadChunks[j].removeChild(GameScene.roadMeshes[0]);
                    }
                    GameScene.roadMeshes[0].setTranslation(0.0F, 0.0F, checkpoint - z);
                    chunk.addChild(GameScene.roadMeshes[0]);
                }
                if (CarCanvas.mode == 2 && TileMap.randomUpTo(1) == 0) {
                    int free = boardActive[0] == 0 ? 0 : boardActive[1] == 0 ? 1 : -1;
                    if (free != -1) {
                        boards[free].setTranslation(0.0F, 0.0F, 0.0F);
                        chunk.addChild(boards[free]);
                        boardActive[free] = 1;
                    }
                }
            }
        }
        for (int i = 0; i < boardActive.length; i++) {
            if (boardActive[i] == 1) {
                Group chunk = (Group) boards[i].getParent();
                chunk.getTranslation(xyz);
                boardZ[i] = xyz[2];
                boards[i].getTranslation(xyz);
                boardZ[i] += xyz[2];
                if (boardZ[i] > 3.0F) {
                    chunk.removeChild(boards[i]);
                    boardActive[i] = 0;
                }
            }
        }
    }
}
