/*
 * Plain TCP client that does all blocking work on the executor set through setExecutor. connect
 * submits a task that opens the socket and stays in readLoop, which reports connSuccess, starts
 * one writer task draining writeQueue and passes each chunk read to the listener. send and enqueue
 * only add to the queue, so bytes queued before connecting are sent once the writer starts. Every
 * failure path ends in closeSocket.
 */
package com.melnovio.common.line.socket;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

public class TcpSocketClient implements SocketClient {
	protected String logTag = this.getClass().getSimpleName();
	protected final int connectTimeout = 3000;
	protected int soTimeout = 3000; // ms
	protected final int receiveBufferSize = 2048 * 1024; // bytes
	protected String host;
	protected int port;
	protected Socket socket;
	protected OutputStream os;
	protected InputStream is;
	protected SocketListener listener;
	private ExecutorService executor = null;
	private LinkedBlockingQueue<WriteRequest> writeQueue = new LinkedBlockingQueue<WriteRequest>();
	private Future writeTask;
	private Future connectTask;
	private boolean handshakeEnabled; // off by default

	public TcpSocketClient(String host, int port, int soTimeout) {
		this(host, port, soTimeout, null);
	}

	public TcpSocketClient(String host, int port, int soTimeout, SocketListener listener) {
		this.listener = listener;
		this.soTimeout = soTimeout;
		this.host = host;
		this.port = port;
	}

	public void setHandshakeEnabled(boolean handshakeEnabled) {
		this.handshakeEnabled = handshakeEnabled;
	}

	@Override
	public void send(byte[] b) {
		enqueue(b, 0, b.length);
	}

	protected void openSocket(Context context) {
		socket = new Socket();
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		try {
			socket.setReceiveBufferSize(receiveBufferSize);
			// The connect timeout comes from app settings; a failure is reported here, and
			// connectAndListen then returns on the unconnected socket without reporting it a
			// second time.
			socket.connect(socketAddress, AppSettings.getInstance().getAppInfo().tcp_check_timeout); // timeout
			// millsecond
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.connFaild(e);
			}
		}
	}

	private void connectAndListen(Context context){
		try {
			openSocket(context);
			LogUtils.d("run isConnect => " + socket.isConnected() + " | isClosed =>" + socket.isClosed());
			if (!socket.isConnected() || socket.isClosed()) {
				LogUtils.i(logTag, "socket connect error");
				return;
			}
			readLoop();
		} catch (Exception e) {
			if (listener != null) {
				listener.connFaild(e);
			}
		}
	}

	private void readLoop() {
		try {
			socket.setSoTimeout(soTimeout); // read
			os = socket.getOutputStream();
			// With the handshake on, the connection is only a probe: the reply is read to end of
			// stream, exactly 64 bytes in total counts as success, and the socket is closed either
			// way without starting the writer; a read timeout lands in the catch as a failure.
			if (handshakeEnabled) {
				byte[] handshake = AppUtils.encodeToGbkBytes();
				os.write(handshake);
				is = socket.getInputStream();
				if (is != null) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n = 0;
					while (-1 != (n = is.read(buffer))) {
						output.write(buffer, 0, n);
					}
					if (output.toByteArray().length == 64) {
						if (listener != null) {
							listener.connSuccess();
						}
						closeSocket();
						return;
					} else {
						if (listener != null) {
							listener.connFaild(new Exception());
						}
						closeSocket();
						return;
					}
				} else {
					return;
				}
			} else {
				is = socket.getInputStream();
				if (listener != null) {
					listener.connSuccess();
				}
			}
			startWriter();
			int rcvSize;
			byte[] buffer = new byte[3000];
			while ((rcvSize = is.read(buffer, 0, 3000)) != -1) {
				// The field is read once, so a concurrent close() that clears it cannot cause a
				// null call between the check and the use.
				SocketListener listener = this.listener;
				if (listener != null) {
					listener.recv(buffer, 0, rcvSize);
				}
			}
			// End of stream becomes an exception so that it takes the same close-and-report path
			// as a read error.
			throw new SocketException("connection closed");
		} catch (Exception e) {
			closeSocket();
			if (listener != null) {
				listener.connFaild(e);
			}
		}
	}

	private void startWriter() {
		// Only one writer runs at a time; a new one is submitted only if none exists or the
		// previous one has finished.
		if (writeTask == null || writeTask.isDone()) {
			writeTask = executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						WriteRequest r;
						// take() blocks and never returns null, so the loop ends only when
						// cancel(true) interrupts it or a write fails.
						while ((r = writeQueue.take()) != null) {
							os.write(r.data, r.offset, r.length);
							listener.writeSuccess(r.data);
						}
					} catch (InterruptedException e) {
					} catch (IOException e) {
						// Closing the socket ends the read loop, which reports the failure.
						closeSocket();
					}
					// Requests still pending when the writer stops are dropped rather than kept
					// for a later connection.
					writeQueue.clear();
				}
			});
		}
	}

	private boolean isExecutorNull() {
		if (executor == null) {
			LogUtils.w(logTag, "esSocket not setting");
			return true;
		}
		return false;
	}

	@Override
	public void enqueue(byte[] data, int offset, int count) {
		try {
			// The queue is unbounded, so put does not block; only the array reference is stored,
			// so the caller must not change it until writeSuccess reports it.
			writeQueue.put(new WriteRequest(data, offset, count));
		} catch (InterruptedException e) {
		}
	}

	private void closeSocket() {
		// Without an executor, nothing is closed and no task is cancelled.
		if (isExecutorNull()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (is != null) {
						is.close();
					}
				}catch (IOException e){
					e.printStackTrace();
				}
				try {
					if (os != null) {
						os.close();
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
		if (writeTask != null) {
			writeTask.cancel(true);
		}
		if (connectTask != null) {
			connectTask.cancel(true);
		}
	}

	@Override
	public void close() {
		closeSocket();
		if (listener != null) {
			listener.connClose();
			// Cleared after connClose so that later read-loop callbacks are skipped by their null
			// checks.
			listener = null;
		}
	}

	@Override
	public void connect(final Context context) {
		if (isExecutorNull()) {
			return;
		}
		LogUtils.d("connect start !!!!");
		connectTask = executor.submit(()->{
			connectAndListen(context);
		});
	}

	@Override
	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public boolean isClosed() {
		// A null socket, before any connect or after a failed TLS open, counts as not closed.
		return socket != null && socket.isClosed();
	}

	@Override
	public void setListener(SocketListener listener) {
		this.listener = listener;
	}
}
