/*
 * Collects device facts (build identity, detected TV brand, network addresses, Wi-Fi state,
 * accessibility and settings permissions, audio and brightness) into one JSON object. It also
 * switches the TV screen on or off through a chain of fallbacks. Each reader catches its own
 * failures and returns a sentinel such as -1, 0, an empty string or false, so one failing probe
 * does not drop the rest of the payload. Screen power tries system HDMI-CEC through reflection,
 * then root shell commands, then accessibility, a wake lock or device admin, and reports which
 * path succeeded. Root availability is probed once and cached in two static fields shared by all
 * callers.
 */
package app.tv.device;

import app.tasks.AudioVolumeCompat;
import app.util.ArrayHelpers;
import kotlin.text.StringsKt;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.welbemex.tvclient.system.TvAccessibilityService;
import com.welbemex.tvclient.system.TvAdminReceiver;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.json.JSONObject;

/**
 * Membaca info perangkat (jaringan, audio, layar, aksesibilitas) dan
 * mengendalikan daya layar TV.
 */
public abstract class DeviceInfo {
	/** Sudah pernah dicek apakah akses root tersedia. */
	public static boolean rootChecked;
	/** Hasil cek akses root terakhir. */
	public static boolean rootAvailable;
	public static final int[] CODES = {9, 7};

	/**
	 * Goes through the application context, and returns null when the service is missing or of
	 * another type, so every caller must null-check the result.
	 */
	public static AudioManager getAudioManager(Context ctx) {
		Object svc = ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return (svc instanceof AudioManager) ? (AudioManager) svc : null;
	}

	/**
     * Membangun payload info perangkat. Segala bacaan yang mungkin gagal
     * (pada TV tertentu) dibungkus try agar payload tetap terbentuk.
     */
	public static JSONObject buildDeviceInfo(Context ctx) {
		// Keys are added in order inside one outer try, so an unexpected throw keeps the keys
		// already written and drops only the ones after it.
		JSONObject info = new JSONObject();
		try {
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("device", Build.DEVICE);
			info.put("product", Build.PRODUCT);
			info.put("android_version", Build.VERSION.RELEASE);
			info.put("sdk_int", Build.VERSION.SDK_INT);
			info.put("app_version", "3.3.0");
			// Merek TV, status dukungan merek, dan deteksi TV fisik.
			info.put("tv_brand", TvDetector.brandName());
			// True for any detected brand other than GENERIC.
			info.put("brand_supported",
					TvDetector.brand.getValue() != TvBrand.GENERIC);
			info.put("is_tv", TvDetector.isTvDevice(ctx));
			info.put("ip_address", getIpAddress());
			info.put("mac_address", getMacAddress());
			info.put("ssid", getWifiSsid(ctx));

			// -1 means unknown when the Wi-Fi manager or connection info is unavailable; with 5
			// levels, calculateSignalLevel maps the RSSI to a value from 0 to 4.
			int signalLevel = -1;
			try {
				WifiManager wm = getWifiManager(ctx);
				if (wm != null) {
					WifiInfo winfo = wm.getConnectionInfo();
					if (winfo != null) {
						signalLevel = WifiManager.calculateSignalLevel(winfo.getRssi(), 5);
					}
				}
			} catch (Throwable ignored) {
			}
			info.put("signal_level", signalLevel);

			// Read in its own try so that a failure in the signal read above does not also lose
			// the link speed; -1 again means unknown.
			int linkSpeed = -1;
			try {
				WifiManager wm = getWifiManager(ctx);
				WifiInfo winfo = (wm != null) ? wm.getConnectionInfo() : null;
				linkSpeed = (winfo != null) ? winfo.getLinkSpeed() : -1;
			} catch (Throwable ignored) {
			}
			info.put("link_speed", linkSpeed);

			info.put("accessibility", isAccessibilityEnabled(ctx));

			// Below API 23 writing system settings needs no runtime grant, so it is reported as
			// true there.
			boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| Settings.System.canWrite(ctx);
			info.put("can_write_settings", canWrite);

			info.put("volume", getVolumePercent(ctx));

			// Stays false when there is no audio manager or the read throws. Before API 23 a
			// music-stream volume of 0 is taken to mean muted.
			boolean muted = false;
			AudioManager am = getAudioManager(ctx);
			if (am != null) {
				try {
					muted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							? AudioVolumeCompat.isMuted(am)
							: am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
				} catch (Throwable ignored) {
				}
			}
			info.put("muted", muted);

			int brightness = -1;
			try {
				int raw = Settings.System.getInt(
						ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				// Scales the 0–255 setting to a percentage with integer division: raw 128 gives
				// 128*100/255 = 50, and 255 gives 100. The value stays -1 if the setting cannot be
				// read.
				brightness = raw * 100 / 255;
			} catch (Throwable ignored) {
			}
			info.put("brightness", brightness);
		} catch (Throwable t) {
			// Jaring pengaman terakhir: payload sebagian tetap dikirim.
			Log.w("JgrTvInfo", "sebagian info perangkat gagal dibaca: " + t.getMessage());
		}
		return info;
	}

	/** Cari alamat IPv4 pertama (bukan loopback) pada antarmuka yang aktif. */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			// An empty string is the "no address" result here, in the later fall-through, and on
			// any exception.
			if (ifaces == null) return "";
			while (ifaces.hasMoreElements()) {
				NetworkInterface intf = ifaces.nextElement();
				// Returns the first IPv4 address in enumeration order, so with both Ethernet and
				// Wi-Fi up the result depends on interface order; IPv6 addresses are ignored.
				if (intf.isLoopback() || !intf.isUp()) continue;
				Enumeration<InetAddress> addrs = intf.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						String s = ((Inet4Address) addr).getHostAddress();
						return (s != null) ? s : "";
					}
				}
			}
		} catch (Throwable e) {
			Log.w("JgrTvInfo", "gagal membaca IP: " + e.getMessage());
		}
		return "";
	}

	/**
     * Cek apakah TvAccessibilityService aktif: sudah terhubung, atau
     * terdaftar di daftar layanan aksesibilitas yang diaktifkan.
     */
	public static boolean isAccessibilityEnabled(Context ctx) {
		// A live connected instance counts as enabled without reading settings.
		if (TvAccessibilityService.connectedService != null) return true;

		// Both the full and the short flattened names are checked because the settings string may
		// hold either form.
		String full = new ComponentName(ctx, TvAccessibilityService.class).flattenToString();
		String shortName = new ComponentName(ctx, TvAccessibilityService.class).flattenToShortString();

		String enabled = null;
		try {
			enabled = Settings.Secure.getString(
					ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		} catch (Throwable ignored) {
		}
		// A missing setting is treated like an empty one, and a blank list means no service is
		// enabled.
		if (enabled == null) enabled = "";
		if (StringsKt.isBlank(enabled)) return false;

		TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
		splitter.setString(enabled);
		while (splitter.hasNext()) {
			String comp = splitter.next();
			// Case-sensitive substring match against each colon-separated entry of the settings
			// value.
			if (StringsKt.contains(comp, full, false) || StringsKt.contains(comp, shortName, false)) {
				return true;
			}
		}
		return false;
	}

	/**
     * Ambil alamat MAC dari NetworkInterface, diurutkan menurut prioritas
     * "eth0" lalu "wlan0". Alamat kosong atau "02:00:00:00:00:00" dilewati.
     */
	public static String getMacAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) return "";
			java.util.List<String> priority = Arrays.asList(new String[]{"eth0", "wlan0"});
			java.util.List<NetworkInterface> ordered = new ArrayList<>();
			while (interfaces.hasMoreElements()) {
				ordered.add(interfaces.nextElement());
			}
			// Sorting all interfaces first means the loop below returns the usable address of the
			// highest-priority interface, not the first one enumerated.
			Collections.sort(ordered, new InterfacePriorityComparator(priority));
			for (NetworkInterface intf : ordered) {
				if (intf.isLoopback()) continue;
				byte[] mac = intf.getHardwareAddress();
				// Skips interfaces with no hardware address or one that is not 6 bytes long.
				if (mac == null || mac.length != 6) continue;
				String hex = ArrayHelpers.toHex(mac);
				if (hex.equals("02:00:00:00:00:00") || hex.equals("00:00:00:00:00:00")) {
					continue;
				}
				return hex;
			}
		} catch (Throwable e) {
			Log.w("JgrTvWoL", "gagal membaca MAC: " + e.getMessage());
		}
		return "";
	}

	/** Minta layanan klien dimulai ulang lewat broadcast di dalam paket sendiri. */
	public static void sendRestartBroadcast(Context ctx) {
		try {
			// setPackage limits delivery to receivers inside this app's own package.
			Intent i = new Intent("com.welbemex.tvclient.RESTART_SERVICE")
					.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(i);
		} catch (Throwable ignored) {
		}
	}

	/** Cek sekali apakah perintah "su" berhasil; hasilnya disimpan. */
	public static boolean checkRootAccess() {
		// Only the first call runs su; later calls return the stored result, even if root access
		// has changed since.
		if (rootChecked) return rootAvailable;
		rootChecked = true;
		boolean ok;
		try {
			Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
			// waitFor blocks until su exits, and exit code 0 counts as root; any exception, such
			// as a missing su binary, yields false.
			ok = su.waitFor() == 0;
			su.destroy();
		} catch (Throwable e) {
			ok = false;
		}
		rootAvailable = ok;
		return ok;
	}

	/** Aktifkan atau lepas peran HOME launcher lewat komponen HomeAlias. */
	public static void setHomeLauncher(Context ctx, boolean enabled) {
		int state = enabled
				? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		try {
			PackageManager pm = ctx.getPackageManager();
			// Writes only when the current setting differs, so repeated calls neither re-apply nor
			// log; DONT_KILL_APP keeps the app running while the component changes.
			if (pm.getComponentEnabledSetting(new ComponentName(ctx.getPackageName(),
					"com.welbemex.tvclient.ui.HomeAlias")) != state) {
				pm.setComponentEnabledSetting(new ComponentName(ctx.getPackageName(),
						"com.welbemex.tvclient.ui.HomeAlias"), state, PackageManager.DONT_KILL_APP);
				Log.i("JgrTvClient", "peran HOME launcher " + (enabled ? "aktif" : "dilepas"));
			}
		} catch (Throwable e) {
			Log.w("JgrTvClient", "gagal mengubah peran HOME: " + e.getMessage());
		}
	}

	/**
     * Nyalakan atau matikan layar TV: HDMI-CEC sistem, lalu HDMI-CEC lewat
     * root, lalu Accessibility Service, wake lock, atau device admin.
     */
	public static ScreenOffResult setScreenPower(Context ctx, boolean on) {
		// Percobaan 1: HDMI-CEC sistem (pengendalian panel TV yang sebenarnya).
		Object hdmi = null;
		// The HDMI control service is looked up by name only from API 24. All of its methods are
		// reached through reflection, so a missing method throws and control moves on to the root
		// attempt.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				hdmi = ctx.getSystemService("hdmi_control");
			} catch (Throwable ignored) {
			}
		}
		boolean cecOk = false;
		if (hdmi != null) {
			try {
				Object pc = hdmi.getClass().getMethod("getPlaybackClient").invoke(hdmi);
				if (pc != null) {
					if (on) {
						Class<?> cb = Class.forName(
								"android.hardware.hdmi.HdmiPlaybackClient$OneTouchPlayCallback");
						// Wakes the TV with one-touch play and passes a null callback, so the
						// outcome is not observed.
						pc.getClass().getMethod("oneTouchPlay", cb).invoke(pc, (Object) null);
					} else {
						// Prefers the playback client's sendStandby(); if that method is absent,
						// the control manager's sendStandby(int) is used instead.
						Method standby = null;
						try {
							standby = pc.getClass().getMethod("sendStandby");
						} catch (Throwable ignored) {
						}
						if (standby != null) {
							standby.invoke(pc);
						} else {
							hdmi.getClass().getMethod("sendStandby", int.class)
									.invoke(hdmi, 0); // 0 = HDMI_DEVICE_TYPE_TV
						}
					}
					Log.i("JgrTvClient", "HDMI-CEC sistem: power " + (on ? "ON" : "OFF"));
					cecOk = true;
				}
			} catch (Throwable e) {
				Log.w("JgrTvClient", "HDMI-CEC sistem tidak tersedia: " + e.getMessage());
			}
		}
		// Returns as soon as system CEC succeeds, so the later methods run only after it has
		// failed.
		if (cecOk) return new ScreenOffResult(on, ScreenOffMethod.CEC_SYSTEM);

		// Percobaan 2: HDMI-CEC melalui root + antarmuka kernel/cec-client.
		boolean rootOk = false;
		if (checkRootAccess()) {
			// Both commands for the requested state are written to a single su shell, one per
			// line.
			java.util.List<String> cmds = on
					? Arrays.asList(new String[]{"echo 'on 0' | cec-client -s -d 1", "echo 1 > /sys/class/cec/cmd"})
					: Arrays.asList(new String[]{"echo 'standby 0' | cec-client -s -d 1", "echo 0 > /sys/class/cec/cmd"});
			try {
				Process su = Runtime.getRuntime().exec("su");
				try (java.io.DataOutputStream os = new java.io.DataOutputStream(
						su.getOutputStream())) {
					for (String c : cmds) os.writeBytes(c + "\n");
					// The trailing exit ends the shell so that waitFor returns; try-with-resources
					// closes stdin after the flush.
					os.writeBytes("exit\n");
					os.flush();
				}
				// A bare exit returns the status of the last command, so rootOk reflects the sysfs
				// write even if cec-client failed first.
				rootOk = su.waitFor() == 0;
				// destroy closes the shell's stdout and stderr pipes, which are never read.
				su.destroy();
				Log.i("JgrTvClient", "HDMI-CEC root: power " + (on ? "ON" : "OFF") + " (ok=" + rootOk + ")");
			} catch (Throwable e) {
				Log.w("JgrTvClient", "HDMI-CEC root gagal: " + e.getMessage());
				rootOk = false;
			}
		}
		if (rootOk) return new ScreenOffResult(on, ScreenOffMethod.CEC_ROOT);

		// Percobaan 3: Accessibility Service (hanya untuk mematikan), lalu
		// wake lock untuk menyalakan atau device admin untuk mematikan.
		if (!on) {
			// Used only for turning off, and only on API 28+, where GLOBAL_ACTION_LOCK_SCREEN
			// exists; false from runGlobalAction falls through to the power fallbacks.
			TvAccessibilityService acc = TvAccessibilityService.connectedService;
			if (acc != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& acc.runGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)) {
				Log.i("JgrTvClient", "layar ditidurkan lewat Accessibility Service");
				return new ScreenOffResult(false, ScreenOffMethod.ACCESSIBILITY);
			}
		}
		boolean fallbackOk = false;
		Object powerSvc = ctx.getSystemService(Context.POWER_SERVICE);
		// Without a power manager, fallbackOk stays false and FAILED is returned for either
		// direction.
		PowerManager pm = (powerSvc instanceof PowerManager) ? (PowerManager) powerSvc : null;
		if (pm != null) {
			if (on) {
				try {
					PowerManager.WakeLock wl = pm.newWakeLock(
							PowerManager.FULL_WAKE_LOCK
									| PowerManager.ACQUIRE_CAUSES_WAKEUP, "jgr:tv-wake");
					// The 3000 ms timeout releases the lock on its own; ACQUIRE_CAUSES_WAKEUP is
					// what turns the screen on.
					wl.acquire(3000);
					Log.i("JgrTvClient", "fallback: layar dinyalakan");
					fallbackOk = true;
				} catch (Throwable ignored) {
				}
			} else {
				Object dpmSvc = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
				DevicePolicyManager dpm = (dpmSvc instanceof DevicePolicyManager)
						? (DevicePolicyManager) dpmSvc : null;
				ComponentName admin = new ComponentName(ctx, TvAdminReceiver.class);
				// lockNow requires this app's admin receiver to be active; otherwise the else
				// branch below is taken.
				if (dpm != null && dpm.isAdminActive(admin)) {
					try {
						dpm.lockNow();
						Log.i("JgrTvClient", "fallback: layar ditidurkan lewat device admin");
						fallbackOk = true;
					} catch (Throwable ignored) {
					}
				} else {
					Log.i("JgrTvClient", "fallback: hanya overlay hitam (bukan device admin)");
					// Tanpa device admin, overlay hitam tetap dihitung berhasil.
					fallbackOk = true;
				}
			}
		}
		// SCREEN_ONLY covers the wake lock, the device-admin lock and the no-admin overlay case
		// alike.
		return fallbackOk
				? new ScreenOffResult(on, ScreenOffMethod.SCREEN_ONLY)
				: new ScreenOffResult(on, ScreenOffMethod.FAILED);
	}

	/**
	 * Returns the SSID of the current connection, or an empty string when there is no connection
	 * info, the SSID is null, it is Android's unknown placeholder, or anything throws.
	 */
	public static String getWifiSsid(Context ctx) {
		try {
			WifiManager wm = getWifiManager(ctx);
			WifiInfo info = (wm != null) ? wm.getConnectionInfo() : null;
			if (info == null) return "";
			String ssid = info.getSSID();
			if (ssid == null) return "";

			// Potong tanda kutip di kedua ujung.
			int start = 0;
			int end = ssid.length() - 1;
			while (start <= end && ssid.charAt(start) == '"') start++;
			while (end >= start && ssid.charAt(end) == '"') end--;
			// Strips every leading and trailing quote, so "\"HomeNet\"" becomes HomeNet; a string
			// made only of quotes becomes empty because start moves past end.
			ssid = ssid.substring(start, end + 1);
			// Android reports a name starting with "<unknown" when the SSID is unavailable, and
			// that is mapped to an empty string.
			return StringsKt.startsWith(ssid, "<unknown", false) ? "" : ssid;
		} catch (Throwable e) {
			return "";
		}
	}

	/** Volume musik sekarang sebagai persentase (0–100). */
	public static int getVolumePercent(Context ctx) {
		AudioManager am = getAudioManager(ctx);
		if (am == null) return 0;
		try {
			int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Guards the division; for example, cur 7 with max 15 gives 7*100/15 = 46, rounded
			// down.
			if (max <= 0) return 0;
			int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			return cur * 100 / max;
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Same lookup pattern as getAudioManager: application context, and null when the service is
	 * missing or of another type.
	 */
	public static WifiManager getWifiManager(Context ctx) {
		Object svc = ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return (svc instanceof WifiManager) ? (WifiManager) svc : null;
	}
}
