/*
 * Turns a flat string map into a LogsBean, moving the "log_id" entry out of the pairs and making
 * sure every report has an id.
 */
package com.melnovio.common.report.entity;

import android.text.TextUtils;

import com.tordevio.core.util.ServerTimeUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import model.ReportEntity;

public class ReportContent implements ReportEntity {
    private final LogsBean logsBean = new LogsBean();

    public ReportContent(Map<String, String> reportMap) {
        logsBean.setTimestampX(ServerTimeUtils.getErrorRangeElapsed() / 1000);

        List<LogsBean.KvBean> kvList = new LinkedList<>();
        String logId = null;
        if (reportMap != null && !reportMap.isEmpty()) {
            for (Map.Entry<String, String> entry : reportMap.entrySet()) {
                if (LogsBean.KEY_LOG_ID.equals(entry.getKey())) {
                    logId = entry.getValue();
                } else {
                    kvList.add(new LogsBean.KvBean(entry.getKey(), entry.getValue()));
                }
            }
        }

        // An absent, null or empty id is replaced by a random UUID. The id is then appended as the
        // last pair, so it sits both in the kv list and in logId. Example: {a=1, log_id=""} gives
        // pairs [a=1, log_id=<new uuid>], and a null map gives only the log_id pair.
        if (TextUtils.isEmpty(logId)) {
            logId = UUID.randomUUID().toString();
        }
        kvList.add(new LogsBean.KvBean(LogsBean.KEY_LOG_ID, logId));

        logsBean.setLogId(logId);
        logsBean.setKvX(kvList);
    }

    public LogsBean getLog() {
        return logsBean;
    }
}
