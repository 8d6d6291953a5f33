/*
 * Base for line checks: subclasses implement connect() and close(), then report through one of the
 * two postResult overloads. The shared hasClose flag lets only the first report through, so a
 * boolean result and a UdpingResult exclude each other.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.LineInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseAvailable {
    private AtomicBoolean hasClose = new AtomicBoolean(false);
    protected LineInfo mLineInfo;
    protected String mGroupName;

    protected BaseAvailable(LineInfo lineInfo, String groupName) {
        mLineInfo = lineInfo;
        mGroupName = groupName;
    }

    protected void postResult(boolean success) {
        // compareAndSet lets exactly one caller win even if callbacks race on different threads. A
        // second call of either overload is a no-op.
        if (hasClose.compareAndSet(false, true)) {
            // Stored as 1 for success and 0 for failure, then copied into LineManager under the
            // line id before the event is posted.
            mLineInfo.available = success ? 1 : 0;
            AvailableResult result = new AvailableResult(success, mLineInfo);
            LineManager.getInstance().setAvailable(mLineInfo.id, mLineInfo.available);
            LogUtils.d(result.toString());
            EventBus.getDefault().post(new AvailableEvent(mGroupName, result, this));
        }
    }

    protected void postResult(UdpingResult result) {
        if (hasClose.compareAndSet(false, true)) {
            mLineInfo.setUdpingResult(result);
            LineManager.getInstance().applyUdpingResult(mLineInfo.id, result);
            LogUtils.d(result.toString());
        }
    }

    public abstract void close();

    public abstract void connect();
}
