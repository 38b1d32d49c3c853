/*
 * Static helpers for the activation code: signing-certificate digests and their comparison,
 * network state names, device and app probes, a CRC32 of the installed APK, an HTTP GET reader and
 * time formatting. checkSignature hashes the first signing certificate through getSignature and
 * compares the result with two stored digests. encode and decode return their input unchanged, so
 * stored preference values are read as they are.
 */
package game.syronor.activation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;

public final class Utility {

	// Expected SHA-256 digests of the signing certificate.
	public static final byte[] syronorSignature = {23,82,-32,54,-117,-72,
		-40,15,39,9,1,16,-85,102,-41,
		123,-123,111,-79,-125,-47,-89,-4,-86,-100,126,37,-73,-80,8,-26,45};
	
	public static final byte[] syronor2021Signature = {-40,-19,126,-100,-75,-117,
		16,-11,-79,-3,-54,-115,-29,80,-42,-88,42,80,-128,12,83,98,-74,
		85,121,-92,-82,-110,84,107,-33,-72};

	private static final String TAG = "SyronorActivation.Utility";

	/**
	 * Joins each byte's signed decimal value with a trailing comma, for example {1,-2} gives
	 * "1,-2,", the same form as the array literals above.
	 */
	public static String byteToString(byte[] signature) {
		StringBuffer signatureSB = new StringBuffer();
		int length = signature.length;
		for (int i = 0; i < length; i++) {
			signatureSB.append(Byte.toString(signature[i])+",");
		}
		return signatureSB.toString();
	}

	/**
	 * True only when the mobile network state is CONNECTED; a missing mobile network or any
	 * exception gives false.
	 */
	public final static boolean check3G(Context context) {
		State mobile = State.DISCONNECTED;
		State connected = State.CONNECTED;
		try {

			ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
				mobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			return (mobile == connected);

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * Returns the CRC32 of the APK at sourceDir, or 0 when reading fails; the initial 10 is
	 * overwritten whenever getCRCValue returns.
	 */
	public final static long checkCRCSelf(Activity activity) {
		long crc = 10;
		try {
			Context context = activity.getApplicationContext();
			File file = new File(context
					.getApplicationInfo().sourceDir);
			// Reads the whole APK, so on a large package this takes noticeable time.
			crc = getCRCValue(file);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}

		return crc;
	}

	/**
	 * getSignature can return null, which Arrays.equals treats as unequal to both non-null arrays,
	 * so an unreadable package gives false; the digest is computed again when the first comparison
	 * fails.
	 */
	public static boolean checkSignature(Context context) {
		
		if(Arrays.equals(getSignature(context),syronorSignature)){
			return true;
		}else if(Arrays.equals(getSignature(context),syronor2021Signature)){
			return true;
		}else return false;
	}


	/**
	 * Returns the mobile state's enum name, DISCONNECTED when there is no mobile network, or
	 * UNKNOWN on any exception.
	 */
	public final static String get3G(Context context) {
		State mobile = State.DISCONNECTED;
		try {

			ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
				mobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			return mobile.name();

		} catch (Exception ex) {
			ex.printStackTrace();
			return State.UNKNOWN.name();
		}

	}

	/**
	 * Reads one byte per call; the BufferedInputStream keeps that from reaching the file once per
	 * byte.
	 */
	private final static long getCRCValue(File file) throws IOException {

		CRC32 crc32 = new CRC32();
		BufferedInputStream bStream = new BufferedInputStream(new FileInputStream(file));
		int value;

		while ((value = bStream.read()) != -1) {
			crc32.update(value);
		}
		bStream.close();
		return crc32.getValue();
	}

	/**
	 * GETで本文を取得。200以外は空文字、失敗時はnull。
	 */
	private final static String getData(String address) {
		Proxy proxy = null;
		// A proxy is used only when both proxy system properties are set.
		if (System.getProperty("http.proxyHost") != null && System.getProperty("http.proxyPort") != null) {
			int port = Integer.parseInt(System.getProperty("http.proxyPort"));
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), port));
		}
		try {
			URL url = new URL(address);
			HttpURLConnection connection;
			if (proxy != null)
				connection = (HttpURLConnection) url.openConnection(proxy);
			else
				connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Redirects are not followed, so a 3xx response returns the empty string.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
				StringBuffer body = new StringBuffer();
				String line;
				// readLine drops line terminators, so lines are joined with no separator.
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
				reader.close();
				return body.toString();
			}
			return "";
		} catch (Exception ex) {
			return null;
		}
	}

	public final static String getIMEI(Context context) {
		return "dummyIMEI";
	}

	public final static String getIMSI(Context context) {
		return "dummyIMSI";
	}

	/**
	 * apk署名からSHA-256で256ビットのダイジェストを取得
	 * @param context
	 * @return
	 */
	public static byte[] getSignature(Context context) {
		// toCharsString gives the certificate as hex text, whose default-charset bytes are hashed
		// into a 32-byte SHA-256 digest; null is returned if the package or algorithm is not
		// found.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);

			// シグネチャが複数あった場合、どれを使用するかはアプリ次第。
			String sig = "";
			if (packageInfo.signatures.length > 0) {
				sig = packageInfo.signatures[0].toCharsString();
			}

			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					sig.getBytes());
			return digest;

		} catch (NameNotFoundException e) {
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same pattern as get3G for the Wi-Fi network: enum name, DISCONNECTED when absent, UNKNOWN on
	 * exception.
	 */
	public final static String getWifi(Context context) {
		try {
			State wifi = State.DISCONNECTED;

			ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
				wifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

			return wifi.name();
		} catch (Exception ex) {
			ex.printStackTrace();
			return State.UNKNOWN.name();

		}

	}

	/**
	 * True only when the package "com.noshufou.android.su" is installed.
	 */
	public static boolean hasSuperUser(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean appInstalled = false;
		try {
			pm.getApplicationInfo("com.noshufou.android.su", 0);
			appInstalled = true;
		} catch (NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	/**
	 * Hashes the decimal text of the value, for example 7 gives "7".hashCode(), which is 55.
	 */
	public static int hashcode(int value) {
		return String.valueOf(value).hashCode();
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo; a null context or unknown package
	 * gives false.
	 */
	public static boolean isDebug(Context c) {
		if (c == null) {
			return false;
		}
		final PackageManager pm = c.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(c.getPackageName(), 0);

		} catch (NameNotFoundException e) {
			return false;
		}
		return 0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * Long localized date followed by a 24-hour HH:mm:ss time in the default time zone, or the
	 * empty string on any exception.
	 */
	public static final String timeToString(Context context, long time) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			DateFormat df1 = android.text.format.DateFormat
					.getLongDateFormat(context);
			DateFormat df2 = new SimpleDateFormat(
			"HH:mm:ss");
			df1.setCalendar(c);
			// format receives the Long millis directly, which DateFormat accepts as a Number
			// timestamp.
			return df1.format(time) + " " + df2.format(time);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Returns the input unchanged, so showPreference's encoded defaults are the plain strings.
	 */
	public static String encode(String source){
		return source;
	}


	public static String decode(String source){
		return source;
	}
}
