/*
 * Checks whether a line can be reached by opening a TCP connection to its address with handshake
 * enabled and reporting the outcome. The constructor builds the socket and its listener, and
 * connect() starts the attempt on the given executor. Whichever listener callback fires first
 * posts the result through BaseAvailable, then the socket is closed.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.line.socket.LoggingSocketListener;
import com.melnovio.common.line.socket.TcpSocketClient;

import java.util.concurrent.ExecutorService;

public class Available extends BaseAvailable {
    final String TAG = getClass().getSimpleName();
    private int timeout = 2 * 1000;
    private LoggingSocketListener tcpListener = null;
    private LoggingSocketListener udpListener = null;
    private TcpSocketClient tcpSocket;

    public Available(LineInfo data, String groupName, ExecutorService executorService) {
        super(data, groupName);
        initSocket(executorService);
    }

    private void initSocket(ExecutorService executorService) {
        tcpListener = new LoggingSocketListener("TCP|IP=" + mLineInfo.ipaddr) {
            @Override
            public void connFaild(Throwable throwable) {
                // The result is posted before the socket closes. BaseAvailable.postResult only
                // takes effect on its first call, so any later callback from the same attempt is
                // ignored.
                super.connFaild(throwable);
                Available.this.postResult(false);
                LogUtils.d("connFailed ");
                Available.this.closeInternal();
            }

            @Override
            public void connSuccess() {
                super.connSuccess();
                LogUtils.d("connSuccess ");
                Available.this.postResult(true);
                Available.this.closeInternal();
            }
        };
        // A port above zero is used as given, so a detectPort of 9000 gives port 9000, while 0 or
        // a negative value falls back to 8003. The timeout comes from tcp_check_timeout in the app
        // settings.
        tcpSocket = new TcpSocketClient(mLineInfo.ipaddr, mLineInfo.detectPort > 0 ? mLineInfo.detectPort : 8003, AppSettings.getInstance().getAppInfo().tcp_check_timeout, tcpListener);
        tcpSocket.setExecutor(executorService);
        tcpSocket.setHandshakeEnabled(true);
    }

    @Override
    public void close() {
        closeInternal();
        LogUtils.d("connect close ");

    }

    private void closeInternal() {
        tcpSocket.close();
    }

    @Override
    public void connect() {
        tcpSocket.connect(null);
    }

}
