/*
 * Runs a background listener that receives socket descriptors from other processes and asks the
 * VPN service to exclude each one from the tunnel. run binds a filesystem-namespace local socket
 * at the protect path, accepts clients in a loop and hands each to a pool of four workers. Each
 * worker reads one byte to receive the passed descriptor, calls vpnService.protect with its raw
 * number and replies with one status byte. stopThread clears isEnabled and releases the sockets so
 * the blocked accept ends; if accept fails while still enabled, run starts over and binds again.
 */
package com.dralarex.shadowsocks;

import android.annotation.SuppressLint;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.tordevio.core.log.LogUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on a local filesystem socket for file descriptors passed by native processes
 * and protects them from being routed through the VPN.
 */

public class ShadowsocksVpnThread extends Thread {

  /**
   * Client socket that was bound to the path; serverSocket is built on its descriptor, so shutting
   * it down also ends the server's accept.
   */
  private LocalSocket localSocket;
  String TAG = ShadowsocksVpnThread.class.getSimpleName();
  String PATH = "";
  ShadowsocksVpnService vpnService;
  /**
   * Volatile because stopThread clears it from another thread while run loops on it.
   */
  volatile boolean isEnabled = true;

  public ShadowsocksVpnThread(ShadowsocksVpnService vpnService) {
    this.vpnService = vpnService;
    PATH = Constants.Path.BASE + "/protect_path";
  }

  LocalServerSocket serverSocket = null;

  /**
   * Shuts down the given socket, ignoring EBADF and ENOTCONN.
   */
  private static void close(LocalSocket socket) throws IOException {
    // A null socket or an already-invalid descriptor is a no-op.
    if (socket != null) {
      final FileDescriptor fd = socket.getFileDescriptor();
      if (fd.valid()) {
        try {
          Os.shutdown(fd, OsConstants.SHUT_RDWR);
        } catch (Throwable e) {
          if (e instanceof ErrnoException) {
            int errno = ((ErrnoException) e).errno;
            // EBADF and ENOTCONN mean the descriptor is already closed or was never connected,
            // which is expected on teardown; any other errno is rethrown as IOException.
            if (errno != OsConstants.EBADF && errno != OsConstants.ENOTCONN) {
              throw new IOException(e);
            }
          } else {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Both fields are nulled before closing, so the accept loop's next access of serverSocket throws
   * NullPointerException and exits; close failures are swallowed.
   */
  private void releaseLastSession() {
    final LocalServerSocket tmpServerSocket = serverSocket;
    serverSocket = null;
    final LocalSocket tmpLocalSocket = localSocket;
    localSocket = null;
    if (tmpServerSocket != null) {
      try {
        tmpServerSocket.close();
      } catch (Exception ignored) {
      }
    }
    try {
      close(tmpLocalSocket);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void run() {
    // A stopped thread returns at once, including when run restarts itself after an accept
    // failure.
    if (!isEnabled) {
      LogUtils.i(TAG + " exit");
      return;
    }

    final String path = this.PATH;
    // Removes any socket file left at the path, since binding in the filesystem namespace fails if
    // the file already exists.
    try {
      //noinspection ResultOfMethodCallIgnored
      new File(path).delete();
    } catch (Exception ignored) {
    }
    // Closes sockets left from a previous pass of run before new ones are bound.
    releaseLastSession();
    try {
      final LocalSocket socket = new LocalSocket();
      localSocket = socket;
      socket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
      this.serverSocket = new LocalServerSocket(socket.getFileDescriptor());
    } catch (IOException e) {
      LogUtils.w("unable to bind" + e);
      return;
    }
    LogUtils.i(TAG+" run ");

    // At most four clients are served at once; further accepted sockets wait in the pool's queue.
    final ExecutorService executor = Executors.newFixedThreadPool(4);

    while (isEnabled) {
      try {
        LogUtils.i(TAG+" accept");
        final LocalSocket socket = this.serverSocket.accept();
        executor.execute(() -> {
          LogUtils.i(TAG+" get ");
          try (LocalSocket client = socket;
              InputStream input = client.getInputStream();
              OutputStream output = client.getOutputStream()) {
            LogUtils.i(TAG+" read ");
            // The sender attaches the descriptor as ancillary data to a data byte, so at least one
            // byte must be read before getAncillaryFileDescriptors returns it.
            input.read(); // Trigger a socket to be passed
            FileDescriptor[] fds = client.getAncillaryFileDescriptors();
            LogUtils.i(TAG+" fd ");
            if (fds != null && fds.length != 0) {
              final Method getInt;
              // Reads the raw int descriptor through FileDescriptor's hidden getInt$ method,
              // because protect takes an int.
              @SuppressLint("PrivateApi") Method declaredMethod = FileDescriptor.class.getDeclaredMethod("getInt$");
              getInt = declaredMethod;
              final FileDescriptor fd0 = fds[0];
              final int invoke = (int) getInt.invoke(fd0);
              boolean res = vpnService.protect(invoke);
              LogUtils.d("protect fd = "+invoke);
              System.jniclose(invoke);
              // Replies 0 when protect succeeded and 1 when it failed; if no descriptor arrived,
              // no reply byte is written.
              if (res) {
                output.write(0);
                return;
              }
              output.write(1);
            }
          } catch (Exception e) {
            LogUtils.w("Error when protect socket"+e);
          }
        });
      } catch (IOException | NullPointerException e) {
        LogUtils.w("Error when accept socket "+e);
        break;
      }
    }
    executor.shutdown();
    // An accept failure while still enabled restarts run, which deletes the path and binds afresh.
    if (isEnabled) {
      run();
    } else {

      LogUtils.i(TAG+" exit");
    }
  }


  /**
   * The flag is cleared first so the loop, once accept fails, logs exit instead of restarting.
   */
  public void stopThread(){
    isEnabled = false;
    releaseLastSession();
  }
}
