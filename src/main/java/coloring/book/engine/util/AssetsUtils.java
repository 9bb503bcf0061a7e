package coloring.book.engine.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    public static void copyFileWithoutSecurity(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream, so a read of 0 bytes keeps looping.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushed but not closed; the caller owns and closes both streams.
        out.flush();
    }

    /** The bundled files are stored as they are, so this copies the stream unchanged too. */
    public static void copyFileSecurity(InputStream in, OutputStream out) throws IOException {
        copyFileWithoutSecurity(in, out);
    }
}
