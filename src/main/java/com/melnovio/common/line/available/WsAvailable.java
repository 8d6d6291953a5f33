/*
 * Probes a line by opening a WebSocket to its sswURL with a detect header, using the client it was
 * given. A successful open posts true and a failure posts false, and in both cases the socket is
 * then closed.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.entity.LineInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WsAvailable extends BaseAvailable {

    final String TAG = WsAvailable.class.getSimpleName();
    /**
     * Set by connect. A close before connect finds null and does nothing.
     */
    private WebSocket mWebSocket;
    private OkHttpClient mWsOkHttp;

    public WsAvailable(LineInfo lineInfo, String groupName, OkHttpClient okHttpClient) {
        super(lineInfo, groupName);
        mWsOkHttp = okHttpClient;
    }

    @Override
    public void close() {
        if (mWebSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            mWebSocket.close(1000, "close no reason");
        }
    }

    @Override
    public void connect() {
        Request request = new Request.Builder().url(mLineInfo.sswURL)
                .addHeader("Shadowsocks-Type", "detect")
                .build();
        mWebSocket = mWsOkHttp.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                LogUtils.d("onOpen response => " + response);
                // Reaching onOpen means the handshake succeeded, so success is posted at once
                // rather than after waiting for any message.
                postResult(true);
                close();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogUtils.d("onMessage response text => " + text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                LogUtils.d("onMessage response bytes => " + bytes);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtils.d("onClosed response reason => " + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                LogUtils.i("onFailure response Throwable => " + t);
                // Covers handshake errors as well as drops after an open; the response argument
                // may be null when no HTTP reply arrived.
                postResult(false);
                close();
            }
        });
    }

}
