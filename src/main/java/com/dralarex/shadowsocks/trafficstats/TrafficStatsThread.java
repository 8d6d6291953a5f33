/*
 * Listens on a filesystem-namespace local socket named stat_path under Constants.Path.BASE. For
 * each client connection it reads one 16-byte message holding two little-endian longs, passes them
 * to TrafficInfo.update and replies with a single zero byte before closing. run deletes any stale
 * socket file, binds, and then handles connections one at a time until stopThread clears the
 * running flag and closes the server socket. An accept failure leads to a new bind attempt.
 */
package com.dralarex.shadowsocks.trafficstats;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnThread;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class TrafficStatsThread extends Thread {
    String TAG = ShadowsocksVpnThread.class.getSimpleName();

    private String PATH = "";
    private LocalServerSocket serverSocket = null;
    private boolean isRunning = true;

    public TrafficStatsThread() {
        this.PATH = Constants.Path.BASE + "/stat_path";
    }

    private void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
            serverSocket = null;
        }
    }

    private void handleLocalSocket(LocalSocket localSocket) {
        try {
            InputStream in = localSocket.getInputStream();
            OutputStream out = localSocket.getOutputStream();
            byte[] buffer = new byte[16];

            // A single read must return exactly 16 bytes; a short read or end of stream raises
            // IOException, which is caught below, and the update is skipped.
            if (in.read(buffer) != 16) {
                throw new IOException("Unexpected traffic stat length");
            }

            // The two longs are read from offsets 0 and 8 in little-endian order.
            ByteBuffer buf = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            TrafficInfo.getInstance().update(buf.getLong(0), buf.getLong(8));
            // The one zero byte is the reply to the client.
            out.write(0);
            out.flush();
            closeQuietly(in);
            closeQuietly(out);
        } catch (Exception e) {
            LogUtils.e("handleLocalSocket() Error when recv traffic stat" + e.getMessage());
        } finally {
            // The client socket is closed on both success and failure.
            try {
                localSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean initServerSocket() {
        // Refuses to bind again once stopThread has run.
        if (!isRunning) {
            return false;
        }
        try {
            LocalSocket localSocket = new LocalSocket();
            // Binds a plain LocalSocket to the filesystem path and wraps its descriptor as the
            // server socket; an IOException returns false.
            localSocket.bind(new LocalSocketAddress(PATH, LocalSocketAddress.Namespace.FILESYSTEM));
            this.serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public void run() {
        // Removes a socket file left by an earlier run so the bind can reuse the path.
        new File(PATH).delete();

        if (!initServerSocket()) {
            return;
        }

        while (isRunning) {
            try {
                // The field is copied into a local because stopThread can set it to null from
                // another thread.
                LocalServerSocket server = serverSocket;
                if (server != null) {
                    LocalSocket socket = server.accept();
                    handleLocalSocket(socket);
                }
            } catch (Exception e) {
                LogUtils.e("Error when accept socket " + e.getMessage());
                // The result of the rebind is ignored, and the loop goes on while isRunning is
                // true.
                initServerSocket();
            }
        }
    }

    public void stopThread() {
        isRunning = false;
        closeServerSocket();
    }
}
