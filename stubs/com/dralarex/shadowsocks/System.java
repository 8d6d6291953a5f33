// Stand-in for the ss library's JNI helper class (native "ss-init"): passes a descriptor to a helper
// process over its unix socket and closes descriptors, in Java. Being named System, it hides
// java.lang.System inside this package, so the one java.lang.System member that package calls is
// passed through.
package com.dralarex.shadowsocks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

public class System {
    /** Sends fd to the process listening on path; 0 when sent, -1 when no one took it. */
    public static int sendfd(int fd, String path) {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
            socket.setFileDescriptorsForSend(new FileDescriptor[]{ParcelFileDescriptor.fromFd(fd).getFileDescriptor()});
            socket.getOutputStream().write(42);
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void jniclose(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (IOException ignored) {
        }
    }

    public static long currentTimeMillis() {
        return java.lang.System.currentTimeMillis();
    }
}
