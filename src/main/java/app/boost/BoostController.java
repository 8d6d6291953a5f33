package app.boost;

import androidx.annotation.Nullable;

import com.melnovio.common.connect.entity.BoostInfo;

/**
 * Combines stats and resume control with read-only state queries.
 */
public interface BoostController {
    void collectStats();
    void resume();
    boolean isConnected();
    int getElapsed();
    boolean isPaused();
    int getLevel();
    @Nullable
    BoostInfo getBoostInfo();
    public int getLocalPort();
    public int getConnectionId();
}
