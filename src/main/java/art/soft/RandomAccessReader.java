package art.soft;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads byte ranges at given positions from a random access file, if one is set.
 */
public final class RandomAccessReader {

    /**
     * Null means no file is set; readAt then throws.
     */
    RandomAccessFile file = null;

    /* shared exception thrown when no file is set */
    static final IOException closedException 
        = new IOException();

    public final boolean isOpen() {
        return file != null;
    }

    /**
     * Seeks then reads, so concurrent callers sharing this file can interleave and read from
     * another caller's position; returns bytes read, possibly fewer than length, or -1 at end.
     */
    public final int readAt(final byte[] buffer, final int offset, final int file_offset, int length) throws IOException {
        if (file == null) throw closedException;
        file.seek(file_offset);
        return file.read(buffer, offset, length);
    }

}
