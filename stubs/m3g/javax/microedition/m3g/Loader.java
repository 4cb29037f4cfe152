// Stand-in for the Mobile 3D Graphics API (JSR 184) loader. The game's .m3g models are missing
// art, so it reads placeholders in its own text format instead of the M3G file format:
//   one object a line: "mesh <userID> [<submeshes>]" (one submesh when left out, an Appearance
//   each) or "camera <userID>"; lines starting with '#' and blank lines are comments.
// load returns one World holding every object listed, in order.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream input = Loader.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = input.read(); b != -1; b = input.read()) {
            bytes.write(b);
        }
        input.close();
        World world = new World();
        String[] lines = new String(bytes.toByteArray(), "UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            Node node = words[0].equals("camera") ? new Camera() : (Node) new Mesh(words.length > 2 ? Integer.parseInt(words[2]) : 1);
            node.userID = Integer.parseInt(words[1]);
            world.addChild(node);
        }
        return new Object3D[] {world};
    }
}
