/*
 * Static helpers used across the app: unit and time formatting, hashing to hex, toast display,
 * activity, network and storage checks, and device, signature and channel identifiers. Most take
 * their context from App.getInstance(), and several cache a value in a static field after the
 * first call so that later calls skip the lookup. Toasts share one Toast object, so a new message
 * replaces the visible one instead of queueing behind it.
 */
package com.lorririo.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorririo.application.App;
import com.lorririo.core.AppGuard;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CommonUtils {	
	/**
	 * Upper-case digits, indexed by a nibble value in toHexString.
	 */
	private final static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static float densityCache = -1;
    private static Toast toast;
    
    
	public static int dpToPx(float dp) {
		DisplayMetrics dm = App.getInstance().getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (dp * dm.density + 0.5f);
	}

    
    private static int statusBarHeight;
    public static int getStatusBarHeight(Context context) {
        // 0 means not looked up yet; a missing resource is cached as -1 and returned from then on
        // without another lookup.
        if (statusBarHeight == 0) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = (resourceId > 0) ? context.getResources().getDimensionPixelSize(resourceId) : -1; 
        }
        return statusBarHeight;
    }
    
    @SuppressLint("DefaultLocale")
	public static String formatDuration(String seconds) {
    	if(TextUtils.isEmpty(seconds)) return "00:00";
    	int point = seconds.indexOf(".");
    	// Any fractional part is dropped, so "125.7" becomes "125" and is formatted as "02:05". A
    	// leading dot gives point 0, so the whole string is parsed, the parse fails, and "00:00"
    	// is returned.
    	String text = point > 0 ? seconds.substring(0, point) : seconds;
    	try {
			int s = Integer.valueOf(text);
			int min = s / 60;
			int sec = s % 60;
			// Minutes are not capped at 99: 6000 seconds gives "100:00".
			return String.format("%02d:%02d", min, sec);
		} catch (Exception e) {
		}
    	
    	return "00:00";
    }
    
    
	
	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The high nibble comes first, then the low one, so byte 0xAB yields "AB".
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	private static String md5Signatures(Signature[] mSignatures) {
		try {
			MessageDigest local = MessageDigest.getInstance("MD5");

			// A null array just digests no data instead of failing; any exception makes the method
			// return null.
			if (mSignatures != null) {
				for (Signature sig : mSignatures) {
					local.update(sig.toByteArray());
				}
			}
			return toHexString(local.digest());
		} catch (Exception igore) {
		}
		return null;
	}
	
    public static void showToastResId(int resId) {
        // A resId of 0 becomes null, which showToast ignores.
        showToast(resId == 0 ? null : App.getInstance().getText(resId));
    }
    
    // Removes the injectable search box bridge and, on API 17, turns off accessibility state via reflection.
    @SuppressLint({ "InlinedApi", "NewApi" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void clearWebViewBridge(WebView webView) {
		if (webView == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				AccessibilityManager accessibility = (AccessibilityManager) App.getInstance().getSystemService(
						"accessibility");
				if (accessibility.isEnabled()) {
					// setState is found with getDeclaredMethod and made accessible so it can be
					// called even if it is not public; any failure is printed and ignored.
					Method local = accessibility.getClass().getDeclaredMethod(
							"setState", int.class);
					local.setAccessible(true);
					local.invoke(accessibility, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
     
    
    public static void showToast(CharSequence message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        AppGuard.check();
        // Reusing the one Toast lets a new message replace the one already shown.
        if (toast != null) {
            toast.setText(message);
        } else {
            toast = Toast.makeText(App.getInstance(), message, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

	public static void debugPrint(Object object) {
		if (App.isDebug()) {
			System.out.println(object);
		}
	}
	
    public static boolean isDebuggable() {
        // Reads the debuggable bit from the installed application's flags, which is a separate
        // check from the App.isDebug() used by debugPrint.
        return (App.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
	
	public static boolean isActivityAlive(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return false;
		}
		if (activity.isRestricted()) {
			return false;
		}
		// isDestroyed exists only from API 17, so older versions skip this check; if the call
		// throws, the error is printed and the activity is treated as alive.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			try {
				if (activity.isDestroyed()) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

		}
		return true;
	}
	
	public static boolean isExternalStorageMounted(boolean showToast) {
        // The flag only decides whether AppGuard.check() runs first; no toast is shown here.
        if (showToast) {
        	AppGuard.check();
        }
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}
	
	public static long getAvailableStorageBytes() {
		try {
			StatFs statfs = new StatFs(App.getSettings().getVideoSavePath());
			long blockSize = statfs.getBlockSize();
			long availableBlocks = statfs.getAvailableBlocks();
			// Both values are long, so their product is not limited to int range; any failure,
			// such as a missing save path, returns -1.
			return availableBlocks * blockSize;
		} catch (Exception e) {
		}
		return -1;
	}
    
	/**
	 * Id of a local video file, taken from its path: the same file always gets the same id.
	 */
	public static String getVidFromPath(String filePath) {
		return md5Hex(filePath);
	}

	public static String md5Hex(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so for non-ASCII text the hash depends
			// on that charset.
			md5.update(text.getBytes());
			byte[] b = md5.digest();
			int i;
			StringBuffer buf = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				// Bytes are signed, so negative values are shifted into 0..255, and values under
				// 16 get a leading zero: -1 becomes "ff" and 5 becomes "05". The output is
				// lower-case, unlike toHexString.
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	

	/**
	 * Returns 1 for a connected Wi-Fi network, 0 for any other connected type, and -1 when there
	 * is no network or it is unavailable or not connected.
	 */
	public static int getNetworkType() {
		AppGuard.check();
		ConnectivityManager cm = (ConnectivityManager) App.getInstance()
				.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			if (!info.isAvailable()) {
				return -1;
			}
			if (!info.isConnected()) {
				return -1;
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return 1;
			} else {
				return 0;
			}
		}
		return -1;
	}
	
    public static String getAppSignatureMd5() {
		try {
			String pkgName = App.getInstance().getPackageName();
			PackageInfo pinfo = App.getInstance().getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_SIGNATURES);

			// Returns null when the package info is missing or the lookup fails.
			if (pinfo == null) {
				return null;
			}
			return md5Signatures(pinfo.signatures);
		} catch (Exception igore) {
		}
		return null;
	}
	private static TelephonyManager telephonyManager;
	private static WifiManager wifiManager;

	public static String getDeviceId() {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) App.getInstance().getSystemService(
					Context.TELEPHONY_SERVICE);
		}
		// The fixed "123" is returned whenever no id can be read: when there is no telephony
		// service, when the id is empty, or when the call throws.
		if (telephonyManager == null) {
			return "123";
		}
		String deviceId = null;
		try {
			deviceId = telephonyManager.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				return "123";
			}
		} catch (Exception ignore) {
			deviceId = "123";
		}
		return deviceId;
	}
	
	private static String deviceUuid;
	public static String getDeviceUuid() {
	    // Built once per process; an empty cached value triggers a rebuild.
	    if (TextUtils.isEmpty(deviceUuid)) {
	    	Context context = App.getInstance();
	        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        // Each part is prefixed with the package name before hashing, so the same device gives
	        // different ids under different package names.
	        String tmDevice = context.getPackageName() + tm.getDeviceId();
	        String tmSerial = context.getPackageName() + tm.getSimSerialNumber();
	        String androidId = context.getPackageName() + android.provider.Settings.Secure.getString(context.getContentResolver(), 
	        		android.provider.Settings.Secure.ANDROID_ID);
	        // The ANDROID_ID hash fills the high 64 bits, and the device id and SIM serial hashes
	        // fill the low 64; dashes are then stripped, leaving 32 hex characters.
	        deviceUuid = new UUID((long) androidId.hashCode(),
	        		(((long) tmDevice.hashCode() << 32) | tmSerial.hashCode())).toString().replaceAll("-", "");
	    }
	    return deviceUuid;
	}
	
	private static String channelName;
	public static String getChannelName() {
		if (channelName == null) {
			Context context = App.getInstance();
			try {
				ApplicationInfo info = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				channelName = info.metaData.getString("BaiduMobAd_CHANNEL");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A missing meta-data bundle throws, is caught, and falls back to "umengdev" just like
			// an empty value; the result is cached, so the lookup runs only once.
			if(TextUtils.isEmpty(channelName)) channelName = "umengdev";
		}
		return channelName;
	}
}
