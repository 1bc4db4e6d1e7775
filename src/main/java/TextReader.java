import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a text resource into lines, kept untrimmed so that a line " " stays a space.
 */
public final class TextReader {

    public Vector lines = new Vector();

    /**
     * Reads the whole stream, in the given encoding or UTF-8 when it is null. bufferSize and
     * lineCapacity only size the buffers.
     */
    public final void load(String encoding, InputStream is, int bufferSize, int lineCapacity) throws IOException {
        // The old lines go before the null check, so a missing resource leaves an empty list
        // rather than the previous text.
        lines = new Vector(lineCapacity);
        if (is == null) {
            throw new IOException("text not found");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[512];
        int read;
        while ((read = is.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        // Decoding once, after the whole read, keeps a multi-byte UTF-8 character whole even when
        // it falls across two 512-byte reads.
        String text = new String(baos.toByteArray(), encoding == null ? "UTF-8" : encoding);
        int start = 0;
        // A final '\n' adds no empty last line, since start then equals the length. Empty text
        // gives no lines at all.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            // A Windows line end leaves its '\r' before the '\n'.
            int lineEnd = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(text.substring(start, lineEnd));
            start = end + 1;
        }
    }

    /**
     * Line n counted from 0, or null past the last line.
     */
    public final String getLine(int n) {
        if (n >= lines.size()) {
            return null;
        }
        return (String) lines.elementAt(n);
    }
}
