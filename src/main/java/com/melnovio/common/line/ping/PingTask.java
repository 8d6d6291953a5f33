/*
 * Runs the system ping binary against one host, parses its text output into a PingBean and reports
 * the outcome. doPing builds the command, execCommand runs it and collects standard output, and
 * the parse helpers fill in the IP, packet counts, loss, total time and round-trip figures, each
 * catching its own parse errors. With a PingListener the result goes only to that listener;
 * without one, run writes a summary into the LineInfo, hands the result to LineManager and posts a
 * PingResultEvent for PingManager to count. A cancelled flag, checked once when run starts, skips
 * the ping.
 */
package com.melnovio.common.line.ping;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.LineInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

public class PingTask implements Runnable {

    private final String TAG = this.getClass().getSimpleName();

    private LineInfo lineInfo;
    private PingBean result;
    private String groupName;
    /**
     * Read only at the start of run; setting it later has no effect on a ping already under way.
     */
    private boolean cancelled;
    /**
     * Passed to ping as its -w deadline, in seconds.
     */
    public static final float DEFAULT_DEADLINE = 3.f;
    private float deadline = DEFAULT_DEADLINE;
    private int packetCount = 3;
    /**
     * Zero, the default, selects the plain command without -s.
     */
    private int packetSize;
    /**
     * Null with the three-argument constructor, which sends the result through the LineInfo and
     * the event instead.
     */
    private PingListener listener;

    public interface PingListener {
        void onResult(PingBean pingResult);

        void onCancel();
    }

    private String host;

    public PingTask(String host, LineInfo lineInfo, String groupName) {
        this.lineInfo = lineInfo;
        this.groupName = groupName;
        this.host = host;
        result = new PingBean();
        // Records the host as given, before extractHost strips any URL parts.
        result.setAddress(this.host);
    }

    public PingTask(String host, LineInfo lineInfo, String groupName, int packetSize, int packetCount, float deadline, PingListener listener) {
        this(host, lineInfo, groupName);
        this.packetSize = packetSize;
        this.listener = listener;
        this.packetCount = packetCount;
        this.deadline = deadline;
    }

    private String parseIp(String pingResult) {
        String ip = null;
        try {
            if (pingResult.contains("ping")) {
                ip = pingResult.substring(pingResult.indexOf("(") + 1, pingResult.indexOf(")"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ip;
    }

    private String buildPingCommand(int packetCount, float deadline, String domain) {
        // With 3 packets, a 3.0 deadline and host h this gives "/system/bin/ping -c 3 -w 3.000000
        // h".
        return String.format(Locale.US, "/system/bin/ping -c %d -w %f  %s", packetCount, deadline, domain);
    }

    private void parseStatistics(String pingResult, PingBean bean) {
        try {
            if (pingResult.contains("statistics")) {
                // Jumps to the line after the one holding "statistics", e.g. "3 packets
                // transmitted, 3 received, 0% packet loss, time 2003ms", which is split on ", "
                // into segments.
                String statisticsStr = pingResult.substring(pingResult.indexOf("\n", pingResult.indexOf("statistics")) + 1);
                statisticsStr = statisticsStr.substring(0, statisticsStr.indexOf("\n"));
                String[] statisticsArray = statisticsStr.split(", ");
                for (String statisticsStrTmp : statisticsArray) {
                    if (statisticsStrTmp.contains(" packets transmitted")) {
                        bean.setTransmitted(Integer.parseInt(statisticsStrTmp.substring(0, statisticsStrTmp.indexOf(" packets transmitted"))));
                    }
                    if (statisticsStrTmp.contains(" received")) {
                        bean.setReceive(Integer.parseInt(statisticsStrTmp.substring(0, statisticsStrTmp.indexOf(" received"))));
                    }
                    if (statisticsStrTmp.contains(" errors")) {
                        // Runs after doPing has set success to true, so an errors segment clears
                        // it.
                        bean.setSuccess(false);
                    }
                    if (statisticsStrTmp.contains(" packet loss")) {
                        // For "0% packet loss" the text before "%" gives 0.0.
                        bean.setLossRate(Float.parseFloat(statisticsStrTmp.substring(0, statisticsStrTmp.indexOf("%"))));
                    }
                    if (statisticsStrTmp.contains("time")) {
                        // In "time 2003ms" the last "e" ends "time"; skipping it and the space and
                        // stopping at "ms" yields 2003.
                        bean.setAllTime(Integer.parseInt(statisticsStrTmp.substring(statisticsStrTmp.lastIndexOf("e") + 2, statisticsStrTmp.indexOf("ms"))));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String extractHost(String rawHost) {
        if (TextUtils.isEmpty(rawHost)) return "";
        if (!rawHost.startsWith("http")) {
            return rawHost;
        }
        try {
            URL url = new URL(rawHost);
            return url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return rawHost;
        }
    }

    private void parseTtl(String pingResult, PingBean bean) {
        try {
            if (pingResult.contains("ttl")) {
                String ttlStr = pingResult.substring(pingResult.indexOf("ttl"), pingResult.indexOf("\n", pingResult.indexOf("ttl")));
                bean.setTtl(Integer.parseInt(ttlStr.substring(4, ttlStr.indexOf(" "))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildBigPacketCommand(int packetCount, float deadline, String domain, int packetSize) {
        // With 3 packets, size 1024, deadline 3.0 and host h this gives "/system/bin/ping -c 3 -s
        // 1024 -w 3.000000 h".
        return String.format(Locale.US, "/system/bin/ping -c %d -s %d -w %f %s", packetCount, packetSize, deadline, domain);
    }

    /**
     * An empty host sets success to false without starting a process. Otherwise success becomes
     * true whenever output was read, unless an " errors" segment or 100% loss clears it.
     */
    private PingBean doPing() {
        final String newHost = extractHost(host);
        if (TextUtils.isEmpty(newHost)) {
            result.setSuccess(false);
            return result;
        }
        String pingResult;
        try {
            if (packetSize > 0) {
                String bigPacketCmd = buildBigPacketCommand(packetCount, deadline, newHost, packetSize);
                pingResult = execCommand(bigPacketCmd);
                LogUtils.i("ping big size str => " + bigPacketCmd);
            } else {
                pingResult = execCommand(buildPingCommand(packetCount, deadline, newHost));
            }
            // Null only when execCommand hit an IOException, in which case success keeps its
            // previous value.
            if (null != pingResult) {
                result.setSuccess(true);
                result.setIp(parseIp(pingResult));
                parseStatistics(pingResult, result);
                // Checked after parsing so that total loss overrides the success set just above.
                if (result.getLossRate() >= 100) result.setSuccess(false);
                // Round-trip figures are filled in but never affect success.
                parseRtt(pingResult, result);
            }
        } catch (Exception e) {
            // Catches runtime errors from building or running the command.
            result.setSuccess(false);
            LogUtils.w("ping error  domain = " + newHost + " | error = " + e);
        }
        return result;
    }

    /**
     * Reads standard output until ping exits, so the call blocks for about the deadline; standard
     * error is not read. Returns null on IOException, and the process is destroyed in either case.
     */
    private String execCommand(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            InputStream stdout = process.getInputStream();
            BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(stdout));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = stdoutReader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            stdoutReader.close();
            stdout.close();
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (null != process) process.destroy();
        }
    }

    private void parseRtt(String pingResult, PingBean bean) {
        try {
            // For "rtt min/avg/max/mdev = 10.1/12.3/15.0/2.0 ms" the text after "= " splits on "/"
            // into 10.1, 12.3, 15.0 and "2.0 ms", and the last is cut at " ms" to 2.0.
            if (pingResult.contains("rtt")) {
                String rttStr = pingResult.substring(pingResult.indexOf("rtt"));
                rttStr = rttStr.substring(rttStr.indexOf("=") + 2);
                String[] rttArray = rttStr.split("/");
                bean.setRttMin(Float.parseFloat(rttArray[0]));
                bean.setRttAvg(Float.parseFloat(rttArray[1]));
                bean.setRttMax(Float.parseFloat(rttArray[2]));
                bean.setRttMDev(Float.parseFloat(rttArray[3].substring(0, rttArray[3].indexOf(" ms"))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // A task cancelled before it starts runs no process and posts no event.
        if (cancelled) {
            LogUtils.w(TAG, String.format("group name =  %s host = %s has cancel ! ", this.groupName, this.host));
            if (null != listener) listener.onCancel();
            return;
        }
        PingBean pingResult = doPing();
        LogUtils.d(TAG, pingResult.toString());
        if (null != listener) {
            // The listener path leaves the LineInfo unchanged and posts no event, so PingManager
            // never counts such a task.
            listener.onResult(pingResult);
        } else {
            lineInfo.pingSuccess = pingResult.isSuccess();
            // Truncated toward zero, so an average of 12.9 ms is stored as 12.
            lineInfo.avgRttMs = (int) pingResult.getRttAvg();
            lineInfo.lost = pingResult.getLossRate();
            LineManager.getInstance().applyPingResult(lineInfo.id, pingResult);
            // Posted from a pool thread; the event carries this task so PingManager can match it
            // against pingList.
            EventBus.getDefault().post(new PingResultEvent(groupName, lineInfo, pingResult.isSuccess(), this));
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
