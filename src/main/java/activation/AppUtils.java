/*
 * Static helpers for signature checks, debug-flag and mobile-network queries, and time formatting.
 * hasValidSignature hashes the first signing certificate of the given context's package with
 * getSignatureHash and compares the 32-byte result with two fixed values, accepting either.
 * ActivationManager uses it on its own context and on the debug package's context, and uses
 * formatTime for the support mail.
 */
package activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public final class AppUtils {

	/**
	 * 32 bytes, the length of a SHA-256 digest, so it can be compared directly with
	 * getSignatureHash output.
	 */
	public static final byte releaseSignature[] = new byte[] {
		(byte)0x17,(byte)0x52,(byte)0xe0,(byte)0x36,(byte)0x8b,(byte)0xb8,(byte)0xd8,(byte)0x0f,
		(byte)0x27,(byte)0x09,(byte)0x01,(byte)0x10,(byte)0xab,(byte)0x66,(byte)0xd7,(byte)0x7b,
		(byte)0x85,(byte)0x6f,(byte)0xb1,(byte)0x83,(byte)0xd1,(byte)0xa7,(byte)0xfc,(byte)0xaa,
		(byte)0x9c,(byte)0x7e,(byte)0x25,(byte)0xb7,(byte)0xb0,(byte)0x08,(byte)0xe6,(byte)0x2d
	};
	
	/**
	 * 開発用の署名ハッシュです。
	 */
	public static final byte debugSignature[] = new byte[]{
		(byte)0xd8,(byte)0xed,(byte)0x7e,(byte)0x9c,(byte)0xb5,(byte)0x8b,(byte)0x10,(byte)0xf5,
		(byte)0xb1,(byte)0xfd,(byte)0xca,(byte)0x8d,(byte)0xe3,(byte)0x50,(byte)0xd6,(byte)0xa8,
		(byte)0x2a,(byte)0x50,(byte)0x80,(byte)0x0c,(byte)0x53,(byte)0x62,(byte)0xb6,(byte)0x55,
		(byte)0x79,(byte)0xa4,(byte)0xae,(byte)0x92,(byte)0x54,(byte)0x6b,(byte)0xdf,(byte)0xb8
	};
	
	/**
	 * 3GかLTEが接続されているかを取得します。
	 * @param context
	 * @return
	 */
	public static final boolean isMobileConnected(Context context){
		try{
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null NetworkInfo counts as DISCONNECTED, and only CONNECTED yields true, so
			// CONNECTING also gives false; any exception gives false.
			return (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : NetworkInfo.State.DISCONNECTED) == NetworkInfo.State.CONNECTED;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 正規の拡張アプリの署名かを判断【リリースもしくはデバッグ】します。
	 * @param context
	 * @return
	 */
	public static boolean hasValidSignature(Context context) {
		// The hash is computed separately for each comparison; a null hash from a failed lookup
		// equals neither array and gives false.
		if (Arrays.equals(getSignatureHash(context), releaseSignature)) {
			// サインの確認成功
			return true;
		}

		if (Arrays.equals(getSignatureHash(context), debugSignature)) {
			// サインの確認成功
			return true;
		}
		return false;
	}
	
	/**
	 * 署名のSHA-256ハッシュを取得します。
	 * @param context
	 * @return
	 */
	public static byte[] getSignatureHash(Context context){
		// 自分のアプリの情報
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// signaturesにはsigの配列が入る
		Signature[] sigs = pi.signatures;
		String text = "";
		// Only the first signature is used; its hex character form, encoded with the platform
		// default charset, is what gets hashed.
		if (sigs.length > 0)
			text = sigs[0].toCharsString();

		// ハッシュ化
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(text.getBytes());
			return hash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * デバッグモードかを判断
	 * @param context
	 * @return
	 */
	public static boolean isDebuggable(Context context) {
		if (context == null)
			return false;

		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
			// FLAG_DEBUGGABLE is a single bit of flags; any non-zero result after masking means
			// the package is debuggable.
			return (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	
	/**
	 * 日付と時刻を組み立てて返す。時間は24時間表記で
	 * @param context
	 * @param date
	 * @return
	 */
	public static final String formatTime(Context context, long date) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date);
			// The date part follows the long date format for the context's locale, while the time
			// part is always 24-hour HH:mm:ss, for example a date followed by 14:05:09.
			DateFormat upper = android.text.format.DateFormat.getLongDateFormat(context);
			SimpleDateFormat under = new SimpleDateFormat("HH:mm:ss");

			upper.setCalendar(calendar);

			return upper.format(date) + " " + under.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			// Any formatting failure yields an empty string, so the caller can still build its
			// text.
			return "";
		}
	}
}
