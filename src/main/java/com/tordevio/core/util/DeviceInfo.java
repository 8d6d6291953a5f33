/*
 * Static helpers that read device and app details from Build, Locale, PackageManager and system
 * services. Where a value is empty or a lookup fails, most of them return "" or −1. buildMacInfo
 * combines a fingerprint string (the package name plus digits derived from Build field lengths)
 * with the serial and hashes both into a UUID. The two app-list methods turn installed packages
 * into ThirdAppInfo entries and differ only in whether system apps are dropped. getChannel keeps
 * its result in the static cachedChannel for later calls.
 */
package com.tordevio.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

	/**
	 * An empty whitelist means no package is excluded by the whitelist test.
	 */
	public static List<ThirdAppInfo> getThirdAppList2(String packageName,
			PackageManager myPackageManage) {
		return getThirdAppList2(packageName, myPackageManage, "");
	}

	public static List<ThirdAppInfo> getThirdAppList(String packageName,
			PackageManager myPackageManage) {
		return getThirdAppList(packageName, myPackageManage, "");
	}

	/**
	 * Public, static and shared; getThirdAppInfos returns this same list object.
	 */
	public static List<ThirdAppInfo> thirdAppInfos;

	public static boolean alwaysTrue() {
		return true;
	}

	public static String getHardware() {
		String hardware = Build.HARDWARE;
		if (android.text.TextUtils.isEmpty(hardware)) {
			hardware = "";
		}
		return hardware;
	}

	public static String getDeviceInfo() {
		return Build.MODEL + "," + Build.MANUFACTURER + "," + Build.BRAND + ","
				+ Build.VERSION.RELEASE;
	}

	public static String getDeviceModelBrand() {
		return Build.MODEL + "," + Build.MANUFACTURER + "," + Build.BRAND;
	}

	public static String getOsVersion() {
		String osVersion = Build.VERSION.RELEASE;
		if (android.text.TextUtils.isEmpty(osVersion)) {
			osVersion = "";
		}
		return osVersion;
	}

	public static String getModel() {
		String mode = Build.MODEL;
		if (android.text.TextUtils.isEmpty(mode)) {
			mode = "";
		}
		return mode;
	}


	public static String getPackageName2() {
		String packageName = FobApp.getAppContext().getPackageName();
		if (android.text.TextUtils.isEmpty(packageName)) {
			packageName = "";
		}
		return packageName;
	}

	public static String getBrand() {
		String brand = Build.BRAND;
		if (android.text.TextUtils.isEmpty(brand)) {
			brand = "";
		}
		return brand;
	}

	/**
	 * 获取当前国家
	 */
	public static String getCountry2() {
		String country = Locale.getDefault().getCountry();
		if (android.text.TextUtils.isEmpty(country)) {
			country = "";
		}
		return country;
	}

	public static String getLanguage2() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * 检测邮箱格式
	 *
	 * @param mail
	 */
	public static boolean isValidEmail(String mail) {
		// The top-level domain must be 2 to 4 letters, so an address ending in ".museum" fails.
		// The pattern is compiled on every call, and a null mail throws NullPointerException from
		// Pattern.matcher.
		Pattern p = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$");
		Matcher m = p.matcher(mail);
		return m.matches();
	}

	/**
	 * 检测密码格式（6-32位非空白字符）
	 */
	public static boolean isValidPassword(String pwd) {
		// Accepts 6 to 32 characters with no whitespace: "abc12" (5) and "abc 123" (space) both
		// fail.
		Pattern p = Pattern.compile("^\\S{6,32}$");
		Matcher m = p.matcher(pwd);
		return m.matches();
	}


	public static void focusInput(Activity activity, EditText editTextView) {
		editTextView.setFocusable(true);
		editTextView.setFocusableInTouchMode(true);
		editTextView.requestFocus();
		// Asks the window to show the soft keyboard whenever it gains focus, after the field has
		// been made focusable and focused.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values half-up: 10 dp at density 2.75
		// gives 27.5 + 0.5 = 28.
		return (int) (dp * scale + 0.5f);
	}

	public static int pxToDp(Context context, float px) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	/*
	 * 获取版本号
	 */
	public static int getVersionCode(Context context) {
		// Stays −1 if the app's own package cannot be found.
		int versionCode = -1;
		try {
			PackageManager packMgmr = context.getPackageManager();
			PackageInfo pkgInfo = packMgmr.getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		String packName = context.getPackageName();

		String versionName = "";
		try {
			PackageManager packMgmr = context.getPackageManager();
			PackageInfo pkgInfo = packMgmr.getPackageInfo(packName, 0);
			versionName = pkgInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionName;
	}

	public static String getCurrentProcessName(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		for (Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator(); iterator
				.hasNext();) {
			ActivityManager.RunningAppProcessInfo processInfo = iterator
					.next();
			String currentProcName = processInfo.processName;
		}
		return "";
	}

	/**
	 * 读取 /proc/&lt;pid&gt;/cmdline 获取进程名，失败返回空字符串
	 */
	public static String getProcessName(int pid) {
		// /proc/<pid>/cmdline holds NUL-separated arguments with no newline, so readLine returns
		// the whole content. trim() strips the NUL padding because it removes every character ≤ '
		// '. Any failure returns "", and an empty file yields null.
		BufferedReader reader = null;
		String processName;
		try {
			reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			processName = reader.readLine();
			if (!TextUtils.isEmpty(processName)) {
				processName = processName.trim();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return processName;
	}

	/**
	 * Lists the only system packages that getThirdAppList2 keeps despite its system-app filter.
	 */
	private static boolean isBrowserPackage(String packageName) {
		return "com.android.browser".equals(packageName) || "com.huawei.browser".equals(packageName)
				|| "com.android.chrome".equals(packageName);
	}

	private static String getSerial() {
		String serial = "serial";
		try {
			// Reads Build.SERIAL by reflection; any exception, including a null value failing on
			// toString, leaves the literal "serial".
			serial = Build.class.getField("SERIAL").get(null).toString();
		} catch (Exception e) {
		}
		return serial;
	}

	public static MacInfo buildMacInfo(String packName) {
		LogUtils.d("appid:" + packName);

		String deviceinfo = buildDeviceFingerprint(packName);// 获取设备信息名
		String serial = getSerial();//获取序列号
		// Each String hash is an int that is sign-extended to long, so each half of the UUID has
		// its upper 32 bits either all zero or all one. An empty string contributes 0. The same
		// package and device produce the same UUID.
		long l1 = !TextUtils.isEmpty(deviceinfo)?deviceinfo.hashCode():0;
		long l2 = !TextUtils.isEmpty(serial)?serial.hashCode():0;
		UUID uuid = new UUID(l1, l2);
		String MAC = uuid.toString();
		LogUtils.i(FobApp.getAppContext(), "mac " + MAC);
		return new MacInfo(packName, deviceinfo, serial, MAC);
	}

	public static MacInfo buildMacInfo(String packName, String mac) {

		// Returns null when either argument is empty; otherwise the caller's mac is stored as
		// given rather than derived.
		if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(packName)) {
			return null;
		}

		String deviceinfo = buildDeviceFingerprint(packName);// 获取设备信息名
		String serial = getSerial();//获取序列号
		return new MacInfo(packName, deviceinfo, serial, mac);
	}

	/**
	 * 构建设备指纹：包名后依次拼接各 Build 字段长度对 10 取余的结果
	 * @param packName
	 */
	private static String buildDeviceFingerprint(String packName){
		// Each Build field contributes one digit, its length mod 10; for example, a 12-character
		// BOARD appends "2". The result is the package name followed by 13 digits.
		String deviceinfo = packName;// 包名
		deviceinfo += Build.BOARD.length() % 10;// 主板
		deviceinfo += Build.BRAND.length() % 10;// 设备品牌
		deviceinfo += Build.CPU_ABI.length() % 10;// 设备指令集名称（CPU的类型
		deviceinfo += Build.DEVICE.length() % 10;// 设备驱动名称
		deviceinfo += Build.DISPLAY.length() % 10;// 显示屏
		deviceinfo += Build.HOST.length() % 10;// 主机地址
		deviceinfo += Build.ID.length() % 10;// 设备版本号
		deviceinfo += Build.MANUFACTURER.length() % 10;// 硬件制造商
		deviceinfo += Build.MODEL.length() % 10;// 最终用户可见名称
		deviceinfo += Build.PRODUCT.length() % 10;// 整个产品的名称
		deviceinfo += Build.TAGS.length() % 10;// 描述Build的标签
		deviceinfo += Build.TYPE.length() % 10;// 构建类型
		deviceinfo += Build.USER.length() % 10;// Builder名称
		return deviceinfo;
	}

	/**
	 * 获取第三方应用信息,此处剔除了系统应用（浏览器除外）
	 *
	 * @param currentPackageName
	 * @param systemPkgMgr
	 */
	public static List<ThirdAppInfo> getThirdAppList2(String currentPackageName, PackageManager systemPkgMgr, String whiteList) {
		// Filters run in order: system apps are skipped unless they are one of the listed
		// browsers, then whitelisted names, then this app itself. Apps whose label throws are
		// skipped, and only apps with a non-null icon are added. The package query time is logged.
		List<ThirdAppInfo> thisAppInfos = new ArrayList<>();
		try {
			long times1 = System.currentTimeMillis();

			List<PackageInfo> packInfoLists = systemPkgMgr.getInstalledPackages(0);

			long times2 = System.currentTimeMillis();
			LogUtils.i("getInstalledPackages size = " + packInfoLists.size() + "times = > " + (times2 - times1));

			for (int j = 0; j < packInfoLists.size(); j++) {
				PackageInfo info = packInfoLists.get(j);
				if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {//系统应用
					if (!isBrowserPackage(info.packageName)) {
						continue;
					}
				}
				// contains() tests substrings of the whole whitelist string, so any package name
				// found inside it is dropped, e.g. a whitelist of "com.example.app" also drops
				// "com.example".
				if (!TextUtils.isEmpty(whiteList) && whiteList.contains(info.packageName)) {
					LogUtils.i("\u76f4\u8fde\u5217\u8868\u8fc7\u6ee4\u6389\u5305\u540d : " + info.packageName);
					continue;
				}
				if (currentPackageName.equals(info.packageName)) {
					continue;
				}
				ThirdAppInfo appinfo = new ThirdAppInfo();
				appinfo.setPackageName(info.packageName);
				// The raw application name is only a placeholder; it is overwritten by the loaded
				// label, and if loading the label throws, the app is skipped entirely.
				appinfo.setAppTitle(info.applicationInfo.name);
				try {
					appinfo.setAppTitle(info.applicationInfo.loadLabel(
							systemPkgMgr).toString());

				} catch (Exception e1) {
					LogUtils.w("getAppName not Exception => " + e1);
					continue;
				}

				if (info.applicationInfo.loadIcon(systemPkgMgr) != null) {
					appinfo.setImage(info.applicationInfo
							.loadIcon(systemPkgMgr));
					thisAppInfos.add(appinfo);
				}
			}
		} catch (Exception e) {
			LogUtils.e("===============\u83b7\u53d6\u5e94\u7528\u5305\u4fe1\u606f\u5931\u8d25");
		}

		return thisAppInfos;
	}

	/**
	 * 获取已安装应用信息（不剔除系统应用）
	 *
	 * @param currentPackageName
	 * @param systemPkgMgr
	 */
	public static List<ThirdAppInfo> getThirdAppList(String currentPackageName,
													 PackageManager systemPkgMgr, String whiteList) {
		// Same flow as getThirdAppList2 without the system-app filter: the own package and
		// whitelisted names are skipped first, then entries without a loadable label or icon.
		List<ThirdAppInfo> thisAppInfos = new ArrayList<>();
		try {

			List<PackageInfo> packInfoLists = systemPkgMgr
					.getInstalledPackages(0);
			for (int j = 0; j < packInfoLists.size(); j++) {
				ThirdAppInfo appinfo;
				PackageInfo info = packInfoLists.get(j);
				if (currentPackageName.equals(info.packageName)) {
					continue;
				}
				if (!TextUtils.isEmpty(whiteList)) {
					if (whiteList.contains(info.packageName)) {
						LogUtils.i("\u76f4\u8fde\u5217\u8868\u8fc7\u6ee4\u6389\u5305\u540d : " + info.packageName);
						continue;
					}
				}

				appinfo = new ThirdAppInfo();
				appinfo.setPackageName(info.packageName);
				appinfo.setAppTitle(info.applicationInfo.name);
				try {
					appinfo.setAppTitle(info.applicationInfo.loadLabel(
							systemPkgMgr).toString());

				} catch (Exception e1) {
					LogUtils.w("getAppName not Exception => " + e1);
					continue;
				}

				if (info.applicationInfo.loadIcon(systemPkgMgr) != null) {
					appinfo.setImage(info.applicationInfo
							.loadIcon(systemPkgMgr));
					thisAppInfos.add(appinfo);
				}
			}
		} catch (Exception e) {
			LogUtils.e("===============\u83b7\u53d6\u5e94\u7528\u5305\u4fe1\u606f\u5931\u8d25");
		}

		return thisAppInfos;
	}

	public static List<ThirdAppInfo> getThirdAppInfos() {
		return thirdAppInfos;
	}

	public static boolean isProcessRunning(Process proc) {
		if (proc == null) {
			return false;
		}
		boolean isRunning = false;
		try {
			// exitValue throws IllegalThreadStateException while the process is still alive, so
			// that exception is the "running" signal.
			proc.exitValue();
		} catch (IllegalThreadStateException e) {
			isRunning = true;
		}
		return isRunning;
	}

	public static String getSimCountry(Context context) {
		String mcc = null;
		try {

			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// A missing service or any exception leaves mcc null, which is normalised to "" below.
			mcc = mTelephonyManager.getSimCountryIso();
		} catch (Exception ex) {
		}
		if (TextUtils.isEmpty(mcc)) {
			mcc = "";
		}

		return mcc;
	}

	public static String getNetworkType(Context context) {
		String netType = "";

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo != null) {

				// Only checked when an active network exists; without one the result is "".
				NetworkInfo infoWifi = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (infoWifi != null && infoWifi.isConnected()) {
					netType = "wifi";
				}

				NetworkInfo infoMobile = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Assigned after the Wi-Fi check, so "mobile" wins when both networks report
				// connected.
				if (infoMobile != null && infoMobile.isConnected()) {
					netType = "mobile";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return netType;
	}

	public static String getAppTag(Context ctx) {
		String currentPkg = ctx.getPackageName();

		String verName = "";
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(
					currentPkg, 0);
			verName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return currentPkg + "-" + verName;
	}

	public static String getBrandAndRelease() {
		String app = "";
		String brand = Build.BRAND;
		if (!TextUtils.isEmpty(brand)) {
			app += brand;
		}
		// The dash is always added, so an empty brand with release "13" gives "-13".
		app += "-";
		String release = Build.VERSION.RELEASE;
		if (!TextUtils.isEmpty(release)) {
			app += release;
		}
		return app;
	}

	/**
	 * 判断应用是否安装在外部存储上
	 */
	public static boolean isInstalledOnExternalStorage() {
		// Returns false both when the flag is clear and when the app's own package lookup fails.
		PackageManager packageManager = FobApp.getAppContext().getPackageManager();
		// 获取应用信息
		ApplicationInfo info = null;
		try {
			info = packageManager.getApplicationInfo(FobApp.getAppContext().getPackageName(), 0);
			return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String getChannel() {
		// Once a non-empty value is cached, the package manager is not queried again.
		if (!TextUtils.isEmpty(cachedChannel)) {
			return cachedChannel;
		}
		try {
			ApplicationInfo appInfo = FobApp.getAppContext().getPackageManager()
					.getApplicationInfo(FobApp.getAppContext().getPackageName(), PackageManager.GET_META_DATA);

			// A missing channel meta-data value falls back to "official". A lookup failure leaves
			// cachedChannel as "", so the next call tries again.
			String channel = appInfo.metaData.getString("UMENG_CHANNEL");
			cachedChannel = channel;
			if (TextUtils.isEmpty(cachedChannel)) {
				cachedChannel = "official";
			}


		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return cachedChannel;
	}

	private static String cachedChannel = "";
	/** 返回应用的版本名 */
	public static String getVersionName() {
		// Uses the application context and returns "" if the package lookup fails.
		String versionName = "";
		PackageManager pm = FobApp.getAppContext().getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(FobApp.getAppContext().getPackageName(), 0);
			String versionName1 = packageInfo.versionName;
			versionName = versionName1;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
}
