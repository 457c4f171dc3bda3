/*
 * Opens a classpath resource as a DataInputStream, turning the null that getResourceAsStream
 * returns for a missing path into an IOException that names the path.
 */
package app.graphics.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
    private ResourceLoader() {
    }

    public static DataInputStream open(String path) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        return new DataInputStream(in);
    }
}
