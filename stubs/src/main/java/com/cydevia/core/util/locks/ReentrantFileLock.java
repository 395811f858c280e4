// Stand-in for the host's lock that is reentrant within this JVM and held on a lock file against other processes.
package com.cydevia.core.util.locks;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

public class ReentrantFileLock {

    private final File file;
    private final ReentrantLock lock = new ReentrantLock();
    private RandomAccessFile raf;
    private FileLock fileLock;

    public ReentrantFileLock(File file) {
        this.file = file;
    }

    public void lock() {
        lock.lock();
        if (lock.getHoldCount() == 1) {
            try {
                file.getParentFile().mkdirs();
                raf = new RandomAccessFile(file, "rw");
                FileChannel channel = raf.getChannel();
                fileLock = channel.lock();
            } catch (IOException e) {
                lock.unlock();
                throw new IllegalStateException("Unable to lock " + file, e);
            }
        }
    }

    public void unlock() {
        if (lock.getHoldCount() == 1) {
            try {
                fileLock.release();
                raf.close();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to unlock " + file, e);
            } finally {
                fileLock = null;
                raf = null;
            }
        }
        lock.unlock();
    }
}
