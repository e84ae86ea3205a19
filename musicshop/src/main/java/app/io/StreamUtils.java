package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.base.Preconditions;

public final class StreamUtils {

    static {
        new OutputStream() {
            /** Discards the specified byte. */
            @Override
            public void write(int b) {
            }

            /** Discards the specified byte array. */
            @Override
            public void write(byte[] b) {
                Preconditions.checkNotNull(b);
            }

            /** Discards the specified byte array. */
            @Override
            public void write(byte[] b, int off, int len) {
                Preconditions.checkNotNull(b);
            }

            @Override
            public String toString() {
                return "ByteStreams.nullOutputStream()";
            }
        };
    }

    /** Buffer size for use in {@link #createBuffer}. */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Returns a new buffer to be used when copying data between streams.
     */
    static byte[] createBuffer() {
        return new byte[BUFFER_SIZE];
    }

    /**
     * Copies all bytes from the input stream to the output stream. Does not close or flush either
     * stream.
     *
     * @param from the input stream to read from
     * @param to the output stream to write to
     * @return the number of bytes copied
     * @throws IOException if an I/O error occurs
     */
    public static long copy(InputStream from, OutputStream to) throws IOException {
        Preconditions.checkNotNull(from);
        Preconditions.checkNotNull(to);
        byte[] buf = createBuffer();
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

}
