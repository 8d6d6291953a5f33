/*
 * Plain TCP client that connects, reads and writes on tasks submitted to an ExecutorService
 * supplied through setExecutor, reporting to a SocketListener. connectAsync submits a task that
 * calls connect and then readLoop, which takes the socket's streams, reports connSuccess, starts
 * the writer task and reads into one reused buffer until end of stream or error. The writer task
 * drains sendQueue, which send and enqueue fill from any thread. closeSocket closes the streams
 * and socket on another executor task and cancels both futures. setExecutor must come first: while
 * the executor is null, connectAsync and closeSocket only log a warning and return.
 */
package com.tordevio.core.net.socket;

import android.content.Context;

import com.tordevio.core.log.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class BaseSocketClient implements SocketClient {
    /**
     * Read chunk size, so a single recv call delivers at most 3000 bytes.
     */
    protected final int bufferSize = 3000;
    /**
     * 2 * 1024 * 1024 = 2097152 bytes, set before connecting.
     */
    protected final int receiveBufferSize = 2 * 1024 * 1024;
    protected String host;
    protected int port;
    /**
     * The constructor always overwrites this default; connect here uses it as the connect timeout,
     * and SslSocketClient uses it as the read timeout.
     */
    protected int soTimeout = 30 * 1000;
    protected SocketListener listener;
    protected String logTag = getClass().getSimpleName();
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected Socket socket;

    public BaseSocketClient(String host, int port, int timeout) {
        this(host, port, timeout, null);
    }

    public BaseSocketClient(String host, int port, int timeout, SocketListener listener) {
        
        this.listener = listener;
        this.soTimeout = timeout;
        this.host = host;
        this.port = port;
    }



    @Override
    public void send(byte[] buf) {
        // The array is queued by reference, so changing it before the writer runs changes what
        // gets sent.
        enqueue(buf, 0, buf.length);
    }

    private void readLoop() {
        try {

            // Runs on the connect task's thread and blocks there in read until the stream ends or
            // fails.
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            //Notify SOCKET open status
            if (listener != null) {
                listener.connSuccess();
            }
            // Started only after outputStream is assigned, because the writer task writes to it.
            startWriter();
            // The buffer is reused on every read, so a listener must copy any bytes it keeps past
            // its recv call.
            byte[] bffer = new byte[bufferSize];
            int size;

            while ((size = inputStream.read(bffer, 0, bufferSize)) != -1) {

                if (listener != null) {
                    listener.recv(bffer, 0, size);
                }
            }
            // End of stream: the server closed the connection.
            closeSocket();
            if (listener != null) {
                listener.connClose();
            }

        } catch (Exception e) {
            // Any failure, including a read timeout on the TLS subclass, closes the socket and is
            // reported as connFaild.
            closeSocket();
            if (listener != null) {
                listener.connFaild(e);
            }
        }

    }

    @Override
    public void close() {
        closeSocket();
        if (listener != null) {
            listener.connClose();
            // Cleared after connClose, so callbacks from tasks still winding down find no listener
            // and report nothing more.
            listener = null;
        }
    }

    private Future readFuture;
    private Future writeFuture;

    private ExecutorService executor = null;

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    private boolean isExecutorMissing() {
        if (executor == null) {
            LogUtils.w(logTag, "esSocket not setting");
            return true;
        }
        return false;
    }

    private void closeSocket() {
        if (isExecutorMissing()) {
            return;
        }

        // Each close has its own try, so a failure closing one stream does not skip the rest.
        executor.submit(new Runnable() {
            @Override
            public void run() {

                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // cancel(true) interrupts the tasks; the writer blocked in take then gets
        // InterruptedException and ends. closeSocket returns before the close task has run.
        if (readFuture != null) {
            readFuture.cancel(true);
        }
        if (writeFuture != null) {
            writeFuture.cancel(true);
        }


    }

    /**
     * Overridden by SslSocketClient; appCtx is unused here. A timeout of 0 makes Socket.connect
     * wait without limit.
     */
    protected void connect(Context appCtx) throws Exception {
        socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.setReceiveBufferSize(receiveBufferSize);
        socket.connect(socketAddress, soTimeout);
    }


    @Override
    public void connectAsync(Context appCtx) {
        if (isExecutorMissing()) {
            return;
        }

        // writeFuture holds this connect-and-read task, while readFuture holds the writer task.
        writeFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    connect(appCtx);

                    // Rejects a socket that a subclass's connect returned closed or unconnected,
                    // reporting it through the same failure path.
                    if (!(socket.isConnected() && !socket.isClosed())) {

                        LogUtils.i(logTag, "socket connect error");

                        throw new SocketException("not connect");

                    }

                    readLoop();

                } catch (Exception e) {
                    e.printStackTrace();
                    closeSocket();

                    if (listener != null) {
                        listener.connFaild(e);
                    }

                }
            }
        });
    }

    @Override
    public boolean isClosed() {
        if (socket != null) {
            return socket.isClosed();
        } else {
            return false;
        }
    }

    @Override
    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    /**
     * Unbounded, so put never waits for space; requests queued before connecting are written once
     * the writer starts.
     */
    private LinkedBlockingQueue<WriteRequest> sendQueue = new LinkedBlockingQueue<WriteRequest>();

    private void startWriter() {


        // Submits a new writer only when none exists or the previous one finished; a cancelled
        // future counts as done, which allows a new writer after a reconnect.
        if (readFuture == null || readFuture.isDone()) {
            readFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // take blocks until a request arrives, so the loop ends only on
                            // interrupt or an IOException.
                            WriteRequest req = sendQueue.take();
                            if (req != null) {
                                outputStream.write(req.data, req.offset, req.length);
                                if (listener != null) {
                                    listener.writeSuccess(req.data);
                                }

                            } else {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Closing the socket makes the pending read fail, which reports connFaild.
                        closeSocket();
                    }
                    // Drops unsent requests so they are not written on a later connection.
                    sendQueue.clear();
                }
            });
        }

    }

    @Override
    public void enqueue(byte[] data, int offset, int length) {

        try {
            this.sendQueue.put(new WriteRequest(data, offset, length));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
