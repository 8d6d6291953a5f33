/*
 * Contract for a boost component with an init/release lifecycle, a start/stop2/reset run cycle,
 * and state, priority, permission and info-group queries.
 */
package app.boost;

import android.app.Application;
import android.content.Context;

import com.melnovio.common.connect.entity.BoostInfoGroup;

public interface BoostService {
    /**
     * Marker for an absent int value; -1, matching what BoostServiceUtil.getDefaultState returns.
     */
    public static final int NO_VALUE = -1;
    BoostInfoGroup getInfo();
    int getState();

    void init(Context ctx);
    void release();

    boolean isEnabled();
    void apply2(BoostInfoGroup info);
    boolean isActive();
    boolean checkPermission(Context ctx);
    void start(Application app, boolean primaryFlag, Object extra);
    void stop2();
    void reset();
    int getPriority();
}
