/*
 * Holds an exclusive lock on a file through FileChannel.tryLock, keeping the file open while the
 * lock lasts. acquireLock takes the lock without blocking and fails if another process has it,
 * isLocked probes without keeping a lock, and close releases and closes. All methods synchronize
 * on the holder.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public final class FileLockHolder implements Closeable {
    public RandomAccessFile lockFile;
    public FileLock fileLock;

    @Override
    public synchronized void close() throws IOException {
        try {
            final FileLock fileLock = this.fileLock;
            if (fileLock != null) {
                fileLock.release();
            }
        } finally {
            // The finally block clears state and closes the file even if release throws.
            this.fileLock = null;
            final RandomAccessFile lockFile = this.lockFile;
            if (lockFile != null) {
                this.lockFile = null;
                lockFile.close();
            }
        }
    }

    public synchronized boolean isLocked(final File target) throws IOException {
        final FileLock fileLock = this.fileLock;
        if (fileLock != null && fileLock.isValid()) {
            return true;
        }
        if (!target.exists()) {
            return false;
        }
        // Probes by taking and at once releasing the lock; a null result means another process
        // holds it. A missing file reports false and is not created.
        try (final RandomAccessFile lockFile = new RandomAccessFile(target, "rw")) {
            final FileLock fl = lockFile.getChannel().tryLock();
            if (fl == null) {
                return true;
            }
            fl.release();
        }
        return false;
    }

    public synchronized void acquireLock(final File target) throws IOException {
        final FileLock fileLock = this.fileLock;
        if (fileLock != null && fileLock.isValid()) {
            return;
        }

        // Mode rw creates the file if it is absent.
        final RandomAccessFile lockFile = new RandomAccessFile(target, "rw");
        try {
            final FileLock fileLock2 = lockFile.getChannel().tryLock();
            if (fileLock2 == null) {
                throw new IOException("Hotspot service already owns the lease");
            }
            this.lockFile = lockFile;
            this.fileLock = fileLock2;
        } catch (final IOException | RuntimeException e) {
            // Closing on failure keeps the file handle from staying open without a lock.
            lockFile.close();
            throw e;
        }
    }
}
