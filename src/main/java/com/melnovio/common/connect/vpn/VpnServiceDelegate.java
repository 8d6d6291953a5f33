package com.melnovio.common.connect.vpn;

import androidx.annotation.Nullable;

import com.melnovio.clash.ClashConnector;
import com.melnovio.common.connect.entity.BoostInfo;

import java.util.ArrayList;
import java.util.List;

import app.boost.BoostController;
import app.boost.BoostServiceHandler;

/**
 * Forwards every BoostController call to the handler, so setDelegate must run before any other
 * method or they throw NullPointerException.
 */
public class VpnServiceDelegate implements BoostController {

    private static final List<Integer> recentIds = new ArrayList<>();
    private BoostServiceHandler delegate;

    // Returns true only the first time a value is seen; remembers roughly the last 50 values.
    @Override
    public boolean isPaused() {
        // The list is static and shared by all instances. Since the size check runs before the
        // add, it can hold up to 51 values.
        synchronized (recentIds) {
            // The value checked is the handler's getMaxRetries().
            final int current = getConnectionId();
            if (recentIds.contains(current)) {
                return false;
            }
            if (recentIds.size() > 50) {
                recentIds.remove(0);
            }
            recentIds.add(current);
            return true;
        }
    }

    @Override
    public void collectStats() {
        // collectStats maps to reset and resume maps to stop2 on the handler.
        delegate.reset();
    }

    @Override
    public void resume() {
        delegate.stop2();
    }

    public void setDelegate(BoostServiceHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isConnected() {
        return delegate.isEnabled();
    }

    @Override
    public int getElapsed() {
        return delegate.getPriority();
    }

    /**
     * True when the handler is the Clash one, which picks the server itself (url-test group).
     */
    public boolean isAuto() {
        return delegate.canHandle(ClashConnector.class);
    }

    public BoostServiceHandler getDelegate() {
        return delegate;
    }

    @Override
    public int getLevel() {
        return delegate.getRetryCount();
    }

    @Override
    public @Nullable BoostInfo getBoostInfo() {
        return delegate.getBoostInfo();
    }

    @Override
    public int getLocalPort() {
        return delegate.getState();
    }

    @Override
    public int getConnectionId() {
        return delegate.getMaxRetries();
    }
    

}
