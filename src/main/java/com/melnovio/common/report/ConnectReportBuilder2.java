/*
 * Collects one connection attempt into a "client_connect_log" report. resetConnect must run first:
 * it clears old entries, marks the builder started, stamps the start and mark times, and adds
 * device and DNS details. Step methods go through addStep, which appends a label to actionPath,
 * stores the milliseconds since the previous step and restarts that clock; other setters store
 * plain fields. build adds link status, duration, best line, the path and ReportManager's event
 * tracks before asking for a sender. Static helpers build extra parameter maps, and sharedParams
 * holds host test results that error reports include.
 */
package com.melnovio.common.report;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DeviceCheck;
import com.tordevio.core.util.DeviceInfo;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.melnovio.common.DeviceNameProvider;
import com.melnovio.common.api.BaseUrlManager;
import com.melnovio.common.api.EvalConfigManager;
import com.melnovio.common.api.HostIpProvider;
import com.melnovio.common.app.AppSettings;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.entity.BoostInfo;
import com.melnovio.common.connect.entity.ConnectInfo;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.available.GOAvailable;
import com.melnovio.common.line.available.ILineQuality;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.report.entity.LogsBean;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ConnectReportBuilder2 extends ReportBuilder {
	/**
	 * Set by resetConnect; build and connectOn measure duration from it.
	 */
	private long startTime = 0L;
	/**
	 * Time of the latest step. buildElapsedTag and getElapsed measure from it, and addStep moves
	 * it forward.
	 */
	private long lastMarkTime = 0L;
	/**
	 * Milliseconds from resetConnect to connect-on, or to build time when connect-on never
	 * happened; reset to zero by resetConnect.
	 */
	public long duration;
	/**
	 * Step labels joined by "->" after an initial "start", for example
	 * "start->register->getSession".
	 */
	private StringBuffer actionPath = new StringBuffer();
	/**
	 * Key under which buildHostIpParams stores the host IP.
	 */
	public static final String HOST_IP_KEY = "report-host-ip";
	/**
	 * Process-wide host test results, written by recordHostTest and serialized by putRacingInfo;
	 * both touch it only while holding the class lock.
	 */
	private static final Map<String,String> sharedParams=new HashMap<>();

	@Override
	public ReportSender build() {
		// An unstarted builder is cleared and logged, and an empty one is passed on without the
		// link and path fields below.
		if (isEmpty() || !isStarted()) {
			if (!isStarted()) {
				//no start =>  no need send
				clear();
				LogUtils.w("ConnectBuilder is not started");
			}
			return ReportManager.getInstance().resolveProxy(this);
		}

		// Without a connect-on step, duration runs up to now and linkStatus is 0. Otherwise
		// connectOn's duration is kept and linkStatus is 1. Example: started at 1000 and built at
		// 9000 with no connect-on gives duration 8000.
		if (!isConnectOn()) {
			duration = ServerTimeUtils.currentTimeMillis() - startTime;
			put("duration",String.valueOf(duration));
			put("linkStatus",String.valueOf(0));
		}else{
			put("linkStatus",String.valueOf(1));
		}
		LineInfo bestLine = LineManager.getInstance().getBestLine();
		if(bestLine!=null){
			// Locale.US keeps the digits ASCII. The loss is cast to int, so a fractional value is
			// cut toward zero, e.g. 2.7 becomes 2.
			String bestLineStr = String.format(Locale.US, "%s | %s/ ping: %d ms, lost: %d, available: %d ",
							bestLine.ipaddr, bestLine.name, bestLine.avgRttMs, (int)bestLine.lost, bestLine.available);
			put("bestLine", bestLineStr);
		}
		// Before resetConnect the path is empty and the key is left out.
		if (actionPath != null && !TextUtils.isEmpty(actionPath.toString())) {
			put("actionPath",actionPath.toString());
		}
		// Event tracks come from ReportManager, not this builder, and are added only when
		// non-empty.
		String eventTrack = ReportManager.getInstance().pollPath();
		if(!TextUtils.isEmpty(eventTrack)){
			put("eventTracks",eventTrack);
		}

		return ReportManager.getInstance().resolveProxy(this);
	}

	/**
	 * Stores the value under the label's own key, then restarts the step clock. Example:
	 * resetConnect at 1000 and register at 1250 store register=250; getSession at 1400 then stores
	 * getSession=150.
	 */
	private void addStep(String label, String value) {
		actionPath.append("->").append(label);
		put(label, value);
		resetLastMark();
	}

	/**
	 * We call this method to reset {@code lastMarkTime}.
	 */
	private void resetLastMark() {
		lastMarkTime = ServerTimeUtils.currentTimeMillis();
	}

	/**
	 * Milliseconds since the last mark, as text for a step value.
	 */
	private String buildElapsedTag() {
		return String.valueOf(ServerTimeUtils.currentTimeMillis() - lastMarkTime);
	}

	/**
	 * Same measure as buildElapsedTag, as a number; it does not move the mark.
	 */
	public long getElapsed(){
		return ServerTimeUtils.currentTimeMillis() - lastMarkTime;
	}

	public ConnectReportBuilder2 resetConnect() {
		// Old entries are cleared before anything else. The clocks and path restart, and the
		// builder is marked started and submitted before the kill switch, mode, device and DNS
		// entries are put.
		clear();
		setName("client_connect_log");

		startTime = ServerTimeUtils.currentTimeMillis();
		lastMarkTime = ServerTimeUtils.currentTimeMillis();
		duration = 0L;
		actionPath = new StringBuffer();
		actionPath.append("start");
		setStarted(true);
		this.submit();
		put("killSwitch", AppSettings.getInstance().isKillSwitchOn() ? "1" : "0");
		put("selectMode", LineManager.getInstance().getVpnMode().getName());
		addDeviceInfo();
		addDnsInfo();
		return this;

	}

	public ConnectReportBuilder2 register(){
		addStep("register", buildElapsedTag());
		return this;
	}

	public ConnectReportBuilder2 getSession(){
		addStep("getSession", buildElapsedTag());
		return this;
	}

	public ConnectReportBuilder2 setupProfile() {
		addStep("setupProfile", buildElapsedTag());
		return this;
	}

	public ConnectReportBuilder2 setHttpCheckResult(int result, String gnu,long time,String contextLength, long elapsed){
		ServerTimeUtils.currentTimeMillis();
		// elapsed is stored as checkVpnTime and time as ttfb. checkVpnMsg is added only for a
		// non-empty message. hasCheckVpn detects this call through the checkVpn key.
		put("checkVpnTime", String.valueOf(elapsed));
		put("checkVpn", String.valueOf(result));
		if(!TextUtils.isEmpty(gnu)){
			put("checkVpnMsg",gnu);
		}
		put("ttfb",String.valueOf(time));
		put("contextLength",contextLength);
		put("session", ConnectManager.getInstance().getSessionOr("session lost"));
		return this;
	}

	/**
	 * duration here runs from resetConnect(); because "connect-on" is now present, buildReport keeps this
	 * value.
	 */
	public ConnectReportBuilder2 connectOn() {
		// The step value is the time since the previous step, while duration below spans from
		// resetConnect.
		addStep("connect-on", buildElapsedTag());
		duration = ServerTimeUtils.currentTimeMillis() - startTime;
		put("duration",String.valueOf(duration));
		return this;
	}

	public ConnectReportBuilder2 connectSuccess() {
		long endTime = ServerTimeUtils.currentTimeMillis();
		// Same measure as buildElapsedTag; isConnectSuccess detects this step by its key.
		addStep("connect-success", String.valueOf(endTime - lastMarkTime));
		return this;
	}

	public ConnectReportBuilder2 connectStart() {
		addStep("connect-start", buildElapsedTag());
		return this;
	}

	public ConnectReportBuilder2 reportConnectError(String reason){
		// The path gains "->retry", and the reason is kept under retry-error.
		addStep("retry", buildElapsedTag());
		put("retry",String.valueOf(1));
		put("retry-error", reason);
		return this;
	}

	public ConnectReportBuilder2 connectCancel() {
		// Besides the timed step, the error field is set to the fixed text "connect cancel".
		addStep("connect-cancel", buildElapsedTag());
		put("error", "connect cancel");
		return this;
	}

	public ConnectReportBuilder2 connectError() {
		addStep("connect-error", buildElapsedTag());
		return this;
	}

	public ConnectReportBuilder2 markRegionsLoaded() {
		long endTime = ServerTimeUtils.currentTimeMillis();
		addStep("getLines", String.valueOf(endTime - lastMarkTime));
		return this;
	}

	public ConnectReportBuilder2 changeMode() {
		// Stores 1 instead of a time, but still moves the mark, so the next step's elapsed time
		// counts from here.
		addStep("changeMode", String.valueOf(1));
		return this;
	}

	public ConnectReportBuilder2 reportSswError(String error) {
		// A null error is stored as the text "null", because String.valueOf(Object) is chosen.
		addStep("sswBuildError", String.valueOf(error));
		return this;
	}

	public ConnectReportBuilder2 setProxyInfo(String host, String hostIp) {
		// Three steps, so the path gains "->vpnUseHost->vpnHost->vpnHostIp" and the mark moves
		// each time.
		addStep("vpnUseHost", String.valueOf(1));
		addStep("vpnHost", host);
		addStep("vpnHostIp", hostIp);
		return this;
	}

	/**
	 * Ignored until resetConnect() has run.
	 */
	public ConnectReportBuilder2 hostIp(String ip){
		if(isStarted()){
			put("host-ip",ip);
		}
		return this;
	}

	public ConnectReportBuilder2 selectRegion(String region) {
		put("selectRegion", region);
		return this;
	}

	public ConnectReportBuilder2 reportManualRetry(int retryCount) {
		put("retryCount", String.valueOf(retryCount));
		return this;
	}


	public ConnectReportBuilder2 strategy(boolean auto) {
		// true is reported as "auto", false as "current".
		if(auto){
			put("strategy","auto");
		}else{
			put("strategy","current");
		}
		return this;
	}


	public ConnectReportBuilder2 gtsPing(float avg, float loss) {
		put("gtsPingAvg",String.valueOf(avg));
		put("gtsPingLoss",String.valueOf(loss));
		return this;
	}

	public ConnectReportBuilder2 supplier(String supplier, Throwable error) {
		put("supplier",supplier);
		// supplier-err is written only for a non-null error.
		if(error!=null){
			put("supplier-err",error.getMessage());
		}
		return this;
	}

	public ConnectReportBuilder2 reportStageError(String source, String error){
		// The source is recorded only when non-empty; the error always goes through error().
		if(!TextUtils.isEmpty(source)){
			put("error-source", source);
		}
		error(error);
		return this;
	}
	public ConnectReportBuilder2 error(String error) {
		// Besides the error text, adds errorHost, errorTime and the racing snapshot through
		// putAll2.
		put("error", error);
		ArrayList<LogsBean.KvBean> kvBeans = new ArrayList<LogsBean.KvBean>();
		Map<String, String> dynamicParams = new HashMap<>();
		dynamicParams.put("errorHost",BaseUrlManager.getBaseUrl());
		// Seconds from the device clock rather than ServerTimeUtils, truncated; e.g. 90500 ms
		// gives "90".
		dynamicParams.put("errorTime", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
		putRacingInfo(kvBeans, dynamicParams);
		putAll2(dynamicParams);
		return this;
	}

	public ConnectReportBuilder2 setMethod(String method) {
		put("method",method);
		return this;
	}

	public ConnectReportBuilder2 setConnectMode(String method) {
		put("connectMode",method);
		return this;
	}

	public ConnectReportBuilder2 setLineInfo(LineInfo lineInfo) {
		if (lineInfo != null) {
			// The TCP ping is looked up by line id in GOAvailable's shared current test result.
			String tcpPing = ""+String.valueOf(GOAvailable.Companion.getShared().getTestLinesNow().getPingTime().get(lineInfo.id));
			put("packetLoss", String.valueOf(lineInfo.getLost()));
			put("ping", String.valueOf(lineInfo.getAvgRttMs()));
			put("tcpPing",tcpPing);
			put("server_ip", lineInfo.ipaddr);
			put("server_name", lineInfo.name);
			put("available", String.valueOf(lineInfo.available));
			// UDP figures are added only when a UDP ping result exists.
			if (lineInfo.udpingResult != null) {
				put("udp_avg", String.valueOf(lineInfo.udpingResult.avgRtt));
				put("udp_loss", String.valueOf(lineInfo.udpingResult.loss));
			}
			// 不显示游戏服务器的UDP 开关
			if(!lineInfo.isGameLine()){
				put("udp", String.valueOf(AppSettings.getInstance().isUdpRelay() ? 1 : 0));
			}
		} else {
			LogUtils.i("setConnectLineInfo but lineInfo is null");
			// Without line info, values come from the current connect info: -1 marks unknown loss,
			// ping and availability. server_ip comes from ssConf if present, otherwise from
			// gtsConf. With no connect info at all, only server_name "error server" is set.
			ConnectInfo connectInfo = ConnectManager.getInstance().getConnectInfo();
			if(connectInfo!=null){
				put("packetLoss", String.valueOf(-1));
				put("ping", String.valueOf(-1));
				BoostInfo boostInfo = null;
				ConnectInfo.Config config = connectInfo.config;
				if(config!=null){
					 boostInfo = config.ssConf;
					 if(boostInfo!=null){
						 put("server_ip", boostInfo.server);
					 }else {
						 boostInfo = config.gtsConf;
						 if(boostInfo != null){
							 put("server_ip", boostInfo.server);
						 }
					 }
				}
				put("server_name", connectInfo.lineName);
				put("available", String.valueOf(-1));
			}else{
				put("server_name","error server");
			}
		}

		return this;
	}

	public ConnectReportBuilder2 markRegionSwitch(){
		addStep("changeLine",String.valueOf(1));
		return this;
	}

	public ConnectReportBuilder2 reportPingResult(BoostInfo current, int delay, Map<BoostInfo, Integer> delays) {
		// Fields for the chosen server are written only when one is given.
		if (current != null) {
			String serverIp = getServerAddress(current);
			String lineName = current.line_id;
			if (TextUtils.isEmpty(lineName)) {
				// With no line id, the name falls back to address and port, e.g. server "A" on
				// port 443 gives "A-443".
				lineName = serverIp  + "-" + current.port;
			}
			put("server_ip", serverIp);
			put("server_name", lineName);
			put("server_delay", String.valueOf(delay));
			put("ping", String.valueOf(delay));
			// A delay below 65535 counts as reachable: 120 gives 1, 65535 gives 0.
			int available = delay < 65535 ? 1 : 0;
			put("available", String.valueOf(available));
		}
		if(delays != null && !delays.isEmpty() ){
			List<Map.Entry<BoostInfo, Integer>> list = new ArrayList<>(delays.entrySet());
			// sort by delay, ascending
			Collections.sort(list, (o1, o2) -> o1.getValue().compareTo(o2.getValue()));
			StringBuilder stringBuilder = new StringBuilder();
			for (Map.Entry<BoostInfo, Integer> entry : list) {
				BoostInfo key = entry.getKey();
				// Each entry is written with a leading comma, e.g.
				// ",{name=A-443,type=...,delay=30}".
				stringBuilder.append(",{name=")
						.append(getServerLabel(key))
						.append(",type=")
						.append((key==null)?"":key.getLocalProtoName())
						.append(",delay=")
						.append(entry.getValue())
						.append("}");
			}
			// Drops the first comma and wraps the list. Example: delays B=80 and A=30 become
			// "[{name=A-443,...,delay=30},{name=B-443,...,delay=80}]".
			if (stringBuilder.length() > 0) {
				stringBuilder.deleteCharAt(0);
				stringBuilder.insert(0, "[");
				stringBuilder.append("]");
			}
			put("delays", stringBuilder.toString());
		}
		return this;
	}

	public ConnectReportBuilder2 reportConnectResult(GOAvailable.Result snapshot,int lineId){
		// A single id is wrapped in a one-element list, so hitStats is never written on this path.
		return reportMultiConnectResult(snapshot, Collections.singletonList(lineId));
	}


	public ConnectReportBuilder2 reportMultiConnectResult(GOAvailable.Result snapshot, List<Integer> lineIds) {
		StringBuilder hitTags = new StringBuilder();
		Set<Integer> availableLines = snapshot.getAvailableLines();
		Set<Integer> excludeLlines = snapshot.getExcludeLlines();
		Set<Integer> cancelLines = snapshot.getCancelLines();
		Set<Integer> httpExcludeLines = snapshot.getHttpExcludeLines();
		int available = 0;
		int exclude = 0;
		int cancel = 0;
		int httpExclude = 0;
		// One id can count toward several sets at once.
		for (Integer lineId : lineIds) {
			if (availableLines.contains(lineId)) {
				available++;
			}
			if (excludeLlines.contains(lineId)) {
				exclude++;
			}
			if (cancelLines.contains(lineId)) {
				cancel++;
			}
			if (httpExcludeLines.contains(lineId)) {
				httpExclude++;
			}
		}
		// Tags follow a fixed order and appear once each, however many ids hit a set. "+none" is
		// used when no id hit any set.
		if (available > 0) {
			hitTags.append("+available");
		}
		if (exclude > 0) {
			hitTags.append("+exclude");
		}
		if (cancel > 0) {
			hitTags.append("+cancel");
		}
		if (httpExclude > 0) {
			hitTags.append("+httpExclude");
		}
		if (hitTags.length() <= 0) {
			hitTags.append("+none");
		}
		put("hitLines", hitTags.toString());
		// Written only for two or more ids, as available:exclude:cancel:httpExclude. Example: ids
		// 3 and 5, with 3 available and 5 both excluded and canceled, give hitLines
		// "+available+exclude+cancel" and hitStats "1:1:1:0".
		if(lineIds.size()>=2){
			put("hitStats",available+":"+exclude+":"+cancel+":"+httpExclude);
		}
		return this;
	}

	public ConnectReportBuilder2    reportLineTest(ILineQuality testLines) {
		// Each line set is stored as a JSON array, along with the total line count and the total
		// test time.
		put("aliveLines", JsonUtils.toJson(testLines.getAllAvailableLine().toArray()));
		put("excludeLine", JsonUtils.toJson(testLines.getAllExcludeLine().toArray()));
		put("cancelLine", JsonUtils.toJson(testLines.getAllCanceledLine().toArray()));
		put("httpExcludeLine", JsonUtils.toJson(testLines.getAllHttpExcludeLine().toArray()));
		put("lineCount", "" + testLines.getTotalLine());
		put("tcpTotalTime", "" + testLines.getTotalTime());

		String result =  TikAvailable.get().getTcpTestBestGraph();
		// aliveReviews is written only when the TCP best graph is non-empty.
		if (!TextUtils.isEmpty(result)) {
			put("aliveReviews", result);
		}
		return this;
	}

	public ConnectReportBuilder2 markOffline(boolean b) {
		// Only true is recorded; false leaves the key absent rather than writing "0".
		if(b){
			put("offline","1");
		}
		return this;
	}

	private static @NonNull String getServerLabel(@Nullable BoostInfo boostInfo) {
		// Address plus "-port", e.g. "A-443"; a null entry gives "".
		return getServerAddress(boostInfo) + (boostInfo==null?"":"-" + boostInfo.port);
	}
	private static @NonNull String getServerAddress(@Nullable BoostInfo boostInfo) {
		if(boostInfo == null){
			return "";
		}
		String address = boostInfo.server;
		// An empty server field falls back to host.
		if(TextUtils.isEmpty(address)){
			address = boostInfo.host;
		}
		return address;
	}

	private void addDeviceInfo() {
		put("deviceName", DeviceNameProvider.getInstance().getDeviceModel());
		put("deviceCode", DeviceNameProvider.getInstance().getDeviceName());
		put("language", DeviceInfo.getLanguage2());
		put("systemVer", String.valueOf(Build.VERSION.SDK_INT));

		String androidId = DeviceCheck.getAndroidId();
		// An empty Android ID is reported as "empty". The root, adb and emulator flags are written
		// only when true.
		put("androidId", TextUtils.isEmpty(androidId)?"empty":androidId);
		if(DeviceCheck.isRooted()){
			put("root",String.valueOf(1));
		}
		if(DeviceCheck.isAdbEnabled()){
			put("adb",String.valueOf(1));
		}
		if(DeviceCheck.isEmulator()){
			put("emulator", String.valueOf(1));
		}
	}

	private void addDnsInfo() {
		// Records the DNS result, the current base URL with its source, the config flavor and the
		// URL probe latency and code.
		put("dns", AppSettings.getInstance().getDnsResult());
		put("host", BaseUrlManager.getBaseUrl());
		put("hostSource", BaseUrlManager.getCurrentSource());
		put("firebase_flavor", EvalConfigManager.getFlavor());
		put("hostTestTime", String.valueOf(BaseUrlManager.getProbeLatency()));
		put("urlTestTimes",String.valueOf(BaseUrlManager.getProbeCode()));
	}

	public boolean isConnectOn() {
		// True once connectOn has stored its step; build uses this to decide linkStatus and
		// duration.
		return containsKey("connect-on");
	}

	public boolean isConnectSuccess(){
		return containsKey("connect-success");
	}

	public boolean hasGtsPing(){
		return containsKey("gtsPingAvg");
	}

	public boolean hasCheckVpn(){
		return containsKey("checkVpn");
	}

	public static void putLastError(@NonNull List<LogsBean.KvBean> insurancesCache, String error, Map<String, String> dynamicParams) {
		// Writes only into the caller's map, under reportLastError.
		dynamicParams.put("reportLastError",error);
	}

	private static void putRacingInfo(@NonNull List<LogsBean.KvBean> insurancesCache, Map<String, String> dynamicParams) {
		// The lock stops recordHostTest from changing the map while it is serialized. flavor is
		// filled in only when it is absent.
		synchronized (ConnectReportBuilder2.class){
			Map<String, String> params = sharedParams;
			if(!params.containsKey("flavor")){
				params.put("flavor", EvalConfigManager.getFlavor());
			}
			dynamicParams.put("reportRacing",JsonUtils.toJson(params));
		}
	}

	public static Map<String,String> buildHostIpParams(@NonNull List<LogsBean.KvBean> insurancesCache) {
		Map<String, String> dynamicParams = new HashMap<>();
		// Returns a fresh map holding the host IP under HOST_IP_KEY.
		dynamicParams.put(HOST_IP_KEY,HostIpProvider.getHostIp());
		return dynamicParams;
	}

	public static Map<String, String> buildRetryParams(@NonNull List<LogsBean.KvBean>  insurancesCache,boolean startup) {
		Map<String, String> dynamicParams = new HashMap<>();
		// The count is the previous reportRetries plus one: "2" in the cache gives "3", while a
		// missing or unparsable value gives "1".
		String retries = findValue(insurancesCache, "reportRetries");
		int current = parseIntOrDefault(retries,0);
		dynamicParams.put("reportRetries",String.valueOf(current+1));
		dynamicParams.put("reportRetryReason",startup?"startup":"netChanged");
		dynamicParams.put("reportNetwork",DeviceInfo.getNetworkType(FobApp.getAppContext()));
		return dynamicParams;
	}

	/**
	 * Parses a number with a locale-neutral format, falling back to the default.
	 */
	private static int parseIntOrDefault(String retries, int d) {
		if(TextUtils.isEmpty(retries)){
			return d;
		}
		try {
			// NumberFormat parses a leading number, so "2.9" gives 2 and "3x" gives 3; text with
			// no leading number throws and yields the default.
			Number result = NumberFormat.getInstance(Locale.ROOT).parse(retries);
			return result != null ? result.intValue() : d;
		} catch (Throwable t) {
			return d;
		}
	}

	@Nullable
	private static String findValue(List<LogsBean.KvBean> insurancesCache, @NonNull String s) {
		// Returns the first entry whose key matches, or null for a null or empty list or when
		// nothing matches.
		if(insurancesCache == null ||insurancesCache.isEmpty()){
			return null;
		}
		for (LogsBean.KvBean kvBean : insurancesCache) {
			if(kvBean.getKey().equals(s)){
				return kvBean.getValue();
			}
		}
		return null;
	}

	public static void recordHostTest(String hostTopN,String ipTopN,String hostError,String ipError,long elapsedFromLast){
		// Replaces every host test field, refreshes flavor and stamps update in seconds, all under
		// the same lock putRacingInfo takes.
		synchronized (ConnectReportBuilder2.class){
			Map<String, String> sharedParams = ConnectReportBuilder2.sharedParams;
			sharedParams.put("host_top",hostTopN);
			sharedParams.put("ip_top",ipTopN);
			sharedParams.put("host_err",hostError);
			sharedParams.put("ip_err",ipError);
			sharedParams.put("elapsed",String.valueOf(elapsedFromLast));
			sharedParams.put("flavor",EvalConfigManager.getFlavor());
			sharedParams.put("update", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
		}
	}
}
