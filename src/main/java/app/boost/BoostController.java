package app.boost;

import androidx.annotation.p0_2;

import com.melnovio.common.connect.entity.BoostInfo;

/**
 * Combines pause and resume control with read-only state queries.
 */
public interface BoostController {
    void pause();
    void resume();
    boolean isRunning();
    int getElapsed();
    boolean isPaused();
    int getLevel();
    @p0_2
    BoostInfo getBoostInfo();
    public int getMode();
    public int getDuration();
}
