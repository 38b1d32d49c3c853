/*
 * Holds the app's static licensing state and decides which activation screen to launch and which
 * licence check to ask. initialize must run first, on the main thread; it stores the context, the
 * ActivationMode and a Handler, creates the extra-info list and sets activationStarted to false.
 * startActivation and isActivated both consult checkDebugAuth first, which reads flags from a
 * separately installed debug package, then branch on mode and the package name to reach either
 * ActivationActivity or GActivation. activationStarted, set when GActivation is launched, lets
 * Both mode move on to ActivationActivity on the next call and lets Android mode report a result.
 * sendSupportMail gathers device, network and extra-info details into a mail intent.
 */
package activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import jp.syronor.activation.GActivation;

import java.util.ArrayList;
import java.util.Locale;

import solrevex.toei.R;

/**
 * 
 * 外部からはライセンス周りの機能はこのクラス経由で呼ばれます。
 * 
 */
public class ActivationManager {

	/**
	 * サポート用の端末情報をメールで送信します。
	 */
	public static void sendSupportMail() {
		// If anything throws while details are gathered, appending stops and the exception text is
		// added instead, so the mail is still sent with whatever was collected.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(appContext.getString(R.string.ka_mailbody));
			if (appContext != null)
				sb.append("App:" + appContext.getPackageName() + "\n");
			sb.append("Brand:" + android.os.Build.BRAND + "\n");
			sb.append("Device:" + android.os.Build.MODEL + "\n");
			sb.append("OS:" + android.os.Build.VERSION.RELEASE + "\n");
			sb.append("Time:" + AppUtils.formatTime(appContext, System.currentTimeMillis()) + "\n");
			sb.append("Language:" + Locale.getDefault() + "\n");
			// Records the mode as passed to initialize, before Auto is resolved, so it can read
			// Auto; string concatenation prints a null mode as "null".
			sb.append("Init:" + mode + "\n");
			if (appContext != null) {
				sb.append("Market:" + appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName()) + "\n");
				// SuperUserアプリがインストールされているか確認
				boolean suInstalled = false;
				try {
					// Only presence is tested: the lookup throws NameNotFoundException when the
					// fixed package is absent, leaving suInstalled false.
					appContext.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
					suInstalled = true;
				} catch (PackageManager.NameNotFoundException e) {
				}
				if (suInstalled) {
					sb.append("SuperUser:Unknown\n");
				}
				if (AppUtils.hasValidSignature(appContext)) {
					sb.append("Signature:Unknown\n");
				}
			}
			sb.append("\n");
			String mobileState;
			try {
				// Mobile state falls back to DISCONNECTED when the platform reports no mobile
				// network, and to UNKNOWN if the lookup throws.
				ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
					state = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				mobileState = state.name();
			} catch (Exception e) {
				e.printStackTrace();
				mobileState = NetworkInfo.State.UNKNOWN.name();
			}
			sb.append("3G:" + mobileState + "\n");
			String wifiState;
			try {
				// Same lookup for Wi-Fi, with the same DISCONNECTED and UNKNOWN fallbacks.
				ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
					state = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				wifiState = state.name();
			} catch (Exception e) {
				e.printStackTrace();
				wifiState = NetworkInfo.State.UNKNOWN.name();
			}
			sb.append("wifi:" + wifiState + "\n");
			// Each entry is written as code:"message" on its own line, after the network states.
			for (ExtraInfo info : extraInfoList) {
				sb.append(info.code + ":\"" + info.message + "\"\n");
			}
		} catch (Exception e2) {
			sb.append(e2.toString());
		}
		// Intent経由でメールを送信
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		Uri uri = Uri.parse("mailto:support@mail.example");
		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.ka_mailtitle));
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		// NEW_TASK is required because the intent is started from the application context, not
		// from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getAppContext().startActivity(intent);
	}

	/**
	 * 追加情報のリストを初期化します。
	 */
	public static void clearExtraInfo() {
		// Replaces the list instead of emptying it, so a reference returned earlier by
		// getExtraInfo keeps its old entries.
		extraInfoList = new ArrayList<ExtraInfo>();
	}

	/**
	 * Returns the live shared list, or a new empty list before initialize, in which case anything
	 * added to the returned list is not kept.
	 */
	public static final ArrayList<ExtraInfo> getExtraInfo() {
		if (extraInfoList == null) {
			return new ArrayList<ExtraInfo>();
		}
		return extraInfoList;
	}

	/**
	 * 追加情報をリストに追加します。
	 * 
	 * @param ex
	 */
	public static void addExtraInfo(ExtraInfo ex) {
		if (navigator != null) {
		}
		// extraInfoList stays null until initialize or clearExtraInfo runs, so calling this
		// earlier throws NullPointerException.
		extraInfoList.add(ex);
	}

	/**
	 * Set by checkDebugAuth for the resolved mode; it stays false until that method runs and is
	 * left unchanged when the mode resolves to Disabled.
	 */
	public boolean licensed = false;

	public static ArrayList<ExtraInfo> extraInfoList;
	public static ActivationMode mode;

	/**
	 * Lazily creates the shared instance; synchronized so two concurrent first calls cannot create
	 * two objects.
	 */
	public synchronized static ActivationManager getInstance() {
		if (instance == null) {
			instance = new ActivationManager();
		}
		return instance;
	}

	public static Context getAppContext() {
		// Requires initialize to have stored appContext; otherwise this throws
		// NullPointerException.
		return appContext.getApplicationContext();
	}

	/**
	 * アクティベーションを起動します。<br>
	 * in Activity<br>
	 * ActivationManager.getInstance().startActivation();
	 */
	public void startActivation() {

		// 既にデバッグ用拡張アプリの署名が存在して、ライセンスが有効なら処理を行わない
		if (checkDebugAuth()) {
			// A debug-package licence takes priority over every mode, including Disabled.
			return;
		}

		if (mode == ActivationMode.Disabled) {
			return;
		}

		if (!initialized) {
			throw new IllegalStateException("Initialize this class with init method.");
		}

		String app = appContext.getPackageName();

		// Example with mode Both: the first call finds activationStarted false, launches
		// GActivation and sets it true; the next call launches ActivationActivity and resets it to
		// false, so repeated calls alternate. For Auto, a package name containing "teikoku" picks
		// ActivationActivity and any other picks GActivation. A null mode matches neither branch
		// and nothing is launched.
		Intent activation;
		// タイプが独自か、タイプが自動でteikokuのパッケージの場合
		if (mode == ActivationMode.Syronor || (mode == ActivationMode.Auto && app.contains("teikoku")) ||
		// タイプが両方でGoogleのアクティベーションが起動済みの場合
				(mode == ActivationMode.Both && activationStarted)) {

			clearExtraInfo();
			activationStarted = false;

			activation = new Intent(appContext, ActivationActivity.class);
			activation.putExtra("ACTIVATION", "GO");
			// NO_HISTORY keeps the activation screen off the back stack once the user leaves it;
			// NEW_TASK is needed because appContext is not guaranteed to be an Activity.
			activation.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			activation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 起動
			appContext.startActivity(activation);
		}
		// タイプがGoogleか、タイプが自動でteikokuではないパッケージ
		else if (mode == ActivationMode.Android || (mode == ActivationMode.Auto && !app.contains("teikoku")) ||
		// タイプが両方でGoogleのアクティベーションが起動されていない場合
				(mode == ActivationMode.Both && !activationStarted)) {

			clearExtraInfo();
			activationStarted = true;

			activation = new Intent(appContext, GActivation.class);
			activation.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			activation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 起動
			appContext.startActivity(activation);
		}
	}

	/**
	 * デバッグ用拡張アプリの署名と設定からライセンス状況を判定します。
	 */
	public final boolean checkDebugAuth() {
		// 初期化が出来ていなければ false
		if (appContext == null) {
			return false;
		}
		// 別アプリのContextを取得
		Context debugContext = null;
		try {
			// CONTEXT_IGNORE_SECURITYで、署名をチェックさせないようにする
			debugContext = appContext.createPackageContext("jp.syronor.activation.debug", Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
			// Any failure to reach the debug package, including it not being installed, counts as
			// no debug licence.
			return false;
		}
		// 正規の開発アプリか署名をチェック
		if (!AppUtils.hasValidSignature(debugContext)) {
			return false;
		}

		// The preferences are read through the debug package's own context; every flag defaults to
		// true, meaning the check is on, which leaves licensed false.
		SharedPreferences pre = debugContext.getSharedPreferences("SyronorDebug", Context.MODE_PRIVATE);
		// 独自のライセンス認証が有効かチェックします。
		boolean isSyronorValid = pre.getBoolean("SYRONOR_AUTH_ENABLED", true);
		// Googleのライセンス認証が有効かチェックします。
		boolean isGappValid = pre.getBoolean("GOOGLE_AUTH_ENABLED", true);
		// Yahooのライセンス認証が有効かチェックします。
		pre.getBoolean("YAHOO_AUTH_ENABLED", true);
		// KDDIのライセンス認証が有効かチェックします。
		pre.getBoolean("KDDI_AUTH_ENABLED", true);
		// その他のライセンス認証が有効かチェックします。
		pre.getBoolean("OTHER_AUTH_ENABLED", true);

		// モードがandroidの時
		if (resolveMode() == ActivationMode.Android) {
			// licensed becomes true when the check for the resolved mode is turned off in the
			// debug app. Both needs both checks off: Syronor off with Google on gives false. For
			// Disabled, licensed keeps its previous value.
			licensed = !isGappValid;
		}
		// モードが独自の時
		else if (resolveMode() == ActivationMode.Syronor) {
			licensed = !isSyronorValid;
		}
		// モードがbothの時
		else if (resolveMode() == ActivationMode.Both) {
			licensed = !(isSyronorValid | isGappValid);
		}

		// Posted through the Handler created in initialize so the toast runs on the main thread;
		// toastShown limits it to one display until ActivityNavigator clears the flag.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String naming = "normal";
				if (licensed) {
					naming = "LISENCED";
				}
				if (!toastShown)
					Toast.makeText(appContext, "デバッグ用アプリに接続します(" + resolveMode().toString() + ":" + naming + ")", Toast.LENGTH_SHORT).show();
				toastShown = true;
			}
		});

		return licensed;
	}

	/**
	 * Auto resolves to Android or Syronor depending on whether the package name contains "teikoku",
	 * so Auto is never returned. A null mode yields Disabled.
	 */
	public final ActivationMode resolveMode() {
		// Recomputed on each call from the current static mode and package name, so changing mode
		// later changes the result.
		String appPackageName = appContext.getPackageName();
		// 最初に呼ばれたインスタンスを元にモードを決定する
		if (mode == ActivationMode.Android || (mode == ActivationMode.Auto && !appPackageName.contains("teikoku"))) {
			return ActivationMode.Android;
		} else if (mode == ActivationMode.Syronor || (mode == ActivationMode.Auto && appPackageName.contains("teikoku"))) {
			return ActivationMode.Syronor;
		} else if (mode == ActivationMode.Disabled) {
			return ActivationMode.Disabled;
		} else if (mode == ActivationMode.Both) {
			return ActivationMode.Both;
		}
		return ActivationMode.Disabled;
	}

	/**
	 * Shared object created by getInstance and returned by initialize.
	 */
	public static ActivationManager instance;
	/**
	 * Context stored by initialize and used for the package name, preferences, resources and
	 * starting activities.
	 */
	public static Context appContext;
	public static boolean initialized;
	/**
	 * True after GActivation was launched and false after ActivationActivity was launched; Both
	 * mode alternates on it and Android mode only reports a licence while it is true.
	 */
	public static boolean activationStarted;
	/**
	 * Same context as appContext; restartOrMoveToBack relaunches its class.
	 */
	public static Context initContext;
	/**
	 * Created once in initialize and kept across later calls.
	 */
	public static ActivityNavigator navigator;

	public enum ActivationMode {
		/**
		 * Googleのライセンスを承認します。
		 */
		Android,
		/**
		 * 独自のライセンスを承認します。
		 */
		Syronor,
		/**
		 * パッケージ名から判定をします。
		 */
		Auto,
		/**
		 * ライセンスの無効化をします。
		 */
		Disabled,
		/**
		 * 両方のライセンスを承認します。(Google、独自の順番に表示)
		 */
		Both
	}

	/**
	 * Inner class, so each navigator belongs to the ActivationManager on which initialize created
	 * it.
	 */
	public class ActivityNavigator {

		/**
		 * Activityのタスクを後ろへ移動します。
		 * 
		 * @param activity2
		 */
		public void moveToBack(Activity activity2) {
			// Clearing toastShown lets the next checkDebugAuth show its toast again.
			toastShown = false;
			activity2.moveTaskToBack(true);
		}

		/**
		 * 初期化時のContextのクラスのActivityを起動します。初期化されていない場合はタスクを後ろへ移動するだけです。
		 * 
		 * @param activity2
		 */
		public void restartOrMoveToBack(Activity activity2) {
			toastShown = false;
			if (initialized) {
				// NO_HISTORY keeps the relaunched screen out of history once left, and the current
				// activity is finished so it does not remain underneath.
				Intent intent = new Intent(activity2, initContext.getClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				activity2.startActivity(intent);
				activity2.finish();
			} else {
				activity2.moveTaskToBack(true);
			}
		}
	}

	/**
	 * このメソッドはUIThreadからしか呼べません！<br>
	 * 最初に一度だけ呼んでください。<br>
	 * 2度呼ばれても何もしません。<br>
	 * 
	 * @param context
	 * @param mode2
	 */
	public synchronized ActivationManager initialize(Context context, ActivationMode mode2) {
		// A second call returns the existing instance and ignores its arguments, even a different
		// mode.
		if (initialized) {
			return instance;
		}

		// The no-argument Handler created below binds to the calling thread's looper, so calling
		// from the main thread is what makes the posted toasts run there.
		if (!Thread.currentThread().equals(context.getMainLooper().getThread())) {
			throw new RuntimeException(
					"init\u30e1\u30bd\u30c3\u30c9\u306fUIThread\u304b\u3089\u3057\u304b\u547c\u3079\u307e\u305b\u3093\uff01onCreate\u306a\u3069UI\u306e\u30b9\u30ec\u30c3\u30c9\u304b\u3089\u547c\u3076\u3088\u3046\u306b\u3057\u3066\u3001AsyncTask\u3084OpenGL\u306e\u30b9\u30ec\u30c3\u30c9\u304b\u3089\u306f\u547c\u3070\u306a\u3044\u3067\u304f\u3060\u3055\u3044\uff01called from wrong thread exception.");
		}
		appContext = context;
		initContext = context;
		initialized = true;
		mode = mode2;
		extraInfoList = new ArrayList<ExtraInfo>();
		activationStarted = false;
		if (navigator == null) {
			navigator = new ActivityNavigator();
		}
		handler = new Handler();
		// Returns the shared singleton, which need not be the object this method was called on.
		return getInstance();
	}

	/**
	 * ライセンスが有効かを返します。
	 */
	public boolean isActivated() {
		// Any exception, such as a null appContext before initialize, makes the result false.
		try {
			String p = appContext.getPackageName();
			// モードがDisabledの場合 true
			if (mode == ActivationMode.Disabled) {
				return true;
			}
			// 既にデバッグ用拡張アプリの署名が存在して、ライセンスが有効な場合
			if (checkDebugAuth()) {
				return true;
			}
			// モードがAndroidか、モードが自動でteikokuのパッケージではない場合
			if (mode == ActivationMode.Android || (mode == ActivationMode.Auto && !p.contains("teikoku"))) {
				// アクティベーションを起動済みの場合
				if (activationStarted) {
					// Androidのライセンスチェックのメソッドを実行
					return GActivation.isActivated(appContext);
				}
			}
			// モードが独自か、モードが自動でteikokuのパッケージの場合
			else if (mode == ActivationMode.Syronor || (mode == ActivationMode.Auto && p.contains("teikoku"))) {
				// 独自のライセンスチェックのメソッドを実行
				return ActivationActivity.isActivated(appContext);
			}
			// モードがBothの場合
			else if (mode == ActivationMode.Both) {
				// どちらかのライセンスが有効な場合はtrue
				return (GActivation.isActivated(appContext) && activationStarted) | ActivationActivity.isActivated(appContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached in Android mode, or Auto without "teikoku", before GActivation has been
		// launched, and for a null mode.
		return false;
	}

	public static Handler handler;
	public static boolean toastShown;
}
