// Stand-in base for the ss helper executables (ss-local, ss-tunnel, pdnsd, tun2socks), which the
// real classes exec from the native library folder: here each "process" is a Java engine inside
// this JVM, alive from its start until destroy().
package com.dralarex.shadowsocks.process;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

abstract class HelperProcess extends Process {
    private final CountDownLatch exited = new CountDownLatch(1);
    private volatile boolean alive;

    protected void markStarted() {
        alive = true;
    }

    /** Stops the engine; the exit value is then 0. */
    protected abstract void onDestroy();

    @Override
    public synchronized void destroy() {
        if (alive) {
            alive = false;
            onDestroy();
        }
        exited.countDown();
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public int waitFor() throws InterruptedException {
        exited.await();
        return 0;
    }

    @Override
    public int exitValue() {
        if (alive) {
            throw new IllegalThreadStateException("process hasn't exited");
        }
        return 0;
    }

    @Override
    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
