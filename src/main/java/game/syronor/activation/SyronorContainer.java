/*
 * Holds process-wide activation state in static fields and starts license activation by launching
 * the GActivation or CActivation activity, chosen from the Market setting. init must run first, on
 * the UI thread, to store the target context, market type, callback and a Handler. authorize,
 * isAuthorized and showPreference read that state, and close resets most of it. checkDebugApp lets
 * a separately installed, signature-checked debug package turn authentication off for the current
 * market. SyronorCallback supplies overridable hooks; its dialog hooks either relaunch the
 * activity recorded by init or setReturnTo, or send the task to the back.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SyronorContainer {

	/**
	 * Reset to false by init, close and the re-authenticate button of showPreference.
	 */
	public static boolean opened = false;
	/**
	 * Context whose class SyronorCallback.onSuccessDialog relaunches; init sets it to the init
	 * context and setReturnTo can replace it with an Activity.
	 */
	private static Context returnTo;

	/**
	 * Context given to init; getTarget and sendMail dereference it without a null check, so they
	 * fail before init or after close.
	 */
	private static Context target;
	private static boolean initialized = false;
	/**
	 * Becomes true once authorize launches GActivation; with Market.Both it makes the next
	 * authorize call launch CActivation, and isAuthorized accepts a GActivation result only while
	 * it is set.
	 */
	private static boolean androidCheck = false;
	public static SyronorCallback syronorCallback;
	private static Handler handler;

	private static SyronorContainer instance;

	/**
	 * Rebuilt by init, clearError and re-authentication, and set to null by close; getError hides
	 * the null by returning an empty list.
	 */
	private static ArrayList<ActivationError> errors;
	/**
	 * Limits the debug toast to one showing until a success or failure dialog hook clears it.
	 */
	private static boolean showDebugCheck=false;

	/**
	 * Auto picks Syronor or Android from the package name, Both runs GActivation and then
	 * CActivation, and Disabled skips activation while isAuthorized reports true.
	 */
	public static enum Market {
		Android, Syronor, Auto, Disabled,Both
	}

	/**
	 * Set by init and left unchanged by close.
	 */
	private static Market marketType;
	private static final String YAHOO_AUTH_ENABLED = "YAHOO_AUTH_ENABLED";
	public static final String KDDI_AUTH_ENABLED = "KDDI_AUTH_ENABLED";
	public static final String OTHER_AUTH_ENABLED = "OTHER_AUTH_ENABLED";
	private static final String SYRONOR_AUTH_ENABLED = "SYRONOR_AUTH_ENABLED";
	private static final String GOOGLE_AUTH_ENABLED = "GOOGLE_AUTH_ENABLED";
	private static final String TAG = "SyronorContainer";
	public boolean mTstoreCheck=false;
	static long lastContactTime = 0;
	/**
	 * Result of the latest checkDebugApp run, kept in a field so the Runnable posted there can
	 * read it.
	 */
	boolean licensed = false;

	/**
	 * Returns true only when package "jp.syronor.activation.debug" is installed, passes
	 * Utility.checkSignature, and its "SyronorDebug" preferences switch off the current market.
	 * Without target, package or matching signature it returns false.
	 */
	private boolean checkDebugApp() {
		Context target=SyronorContainer.target;
		if(target==null){
			return false;
		}
		Context context = null;
		try {
			// CONTEXT_IGNORE_SECURITY lets a context of another package be created; if the package
			// is not installed the exception is caught and the check returns false.
			context = target.createPackageContext(
					"jp.syronor.activation.debug",Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception ex) {
			return false;
		}
		// The debug package must be signed with one of the certificates that
		// Utility.checkSignature accepts.
		if(!Utility.checkSignature(context)){
			return false;
		}


		boolean syronor_c = true;
		boolean google_c = true;



		SharedPreferences pref = context.getSharedPreferences(
				"SyronorDebug", Context.MODE_PRIVATE);


		// Only the SYRONOR and Google switches are evaluated; the others are read but ignored.
		syronor_c = pref.getBoolean(SYRONOR_AUTH_ENABLED, true);
		google_c = pref.getBoolean(GOOGLE_AUTH_ENABLED, true);
		pref.getBoolean(YAHOO_AUTH_ENABLED,true);
		pref.getBoolean(KDDI_AUTH_ENABLED, true);
		pref.getBoolean(OTHER_AUTH_ENABLED, true);

		// Switches default to true, meaning authentication stays on; with Both, the SYRONOR and
		// Google switches must both be false.
		if(checkMarket() == SyronorContainer.Market.Android){
			licensed = !google_c;
		}
		else if(checkMarket() == SyronorContainer.Market.Syronor){
			licensed = !syronor_c;
		}
		else if(checkMarket() == SyronorContainer.Market.Both){
			// For example, SYRONOR switch false and Google switch true gives !(false|true), so
			// licensed stays false.
			licensed = !(syronor_c|google_c);
		}

		// The toast must run on the main thread, so it is posted to the Handler that init created
		// on the UI thread.
		handler.post(new Runnable(){
			@Override
			public void run() {
				String canUseString = (licensed)? "LISENCED":"normal";
				if(showDebugCheck==false){
					Toast.makeText(SyronorContainer.target, "デバッグ用アプリに接続します("+checkMarket().toString()+":"+canUseString+")", Toast.LENGTH_SHORT).show();
				}
				showDebugCheck=true;
			}
		});
		return licensed;
	}

	/**
	 * Auto resolves by package name: names containing "teikoku" map to Syronor and all others to
	 * Android.
	 */
	private Market checkMarket() {
		// Same mapping that authorize and isAuthorized apply inline; Disabled, or a marketType
		// never set, falls through to Disabled.
		String pname = target.getPackageName();
		
		if(marketType == Market.Syronor ||
				(marketType == Market.Auto && pname.contains("teikoku"))

				){
			return Market.Syronor;
		}
		else if(marketType == Market.Android ||
				(marketType == Market.Auto && !pname.contains("teikoku"))){
			return Market.Android;
		}
		else if(marketType == Market.Both){
			return Market.Both;
		}

		//default
		return Market.Disabled;
	}

	public static void clearError() {
		errors = new ArrayList<ActivationError>();
	}

	/**
	 * marketType, licensed and mTstoreCheck keep their values; init must run again before
	 * authorize or showPreference can be used.
	 */
	public static synchronized void close() {
		instance = null;
		target = null;
		returnTo = null;
		initialized = false;
		androidCheck = false;
		errors = null;
		opened = false;
		syronorCallback = null;
		handler = null;
		showDebugCheck = false;
		lastContactTime = 0;
	}

	/**
	 * Never returns null; after close the returned list is a new empty one that is not stored, so
	 * entries added to it are lost.
	 */
	public static final ArrayList<ActivationError> getError() {
		if (errors == null)
			return new ArrayList<ActivationError>();
		return errors;
	}

	/**
	 * init returns this same object; after close the next call builds a new one.
	 */
	public static synchronized SyronorContainer getInstance() {
		if (instance == null) {
			instance = new SyronorContainer();
		}
		return instance;
	}

	public static String getSyronorID() {
		return CActivation.getSyronorID(target);
	}

	public static Market getMarketType() {
		return marketType;
	}

	private static Context getReturnTo() {
		return returnTo;
	}

	public static Context getTarget() {
		//アプリケーションコンテキストを渡す。
		return target.getApplicationContext();
	}

	public static boolean isInitialized() {
		return initialized;
	}



	/**
	 * Builds a plain-text report of device build, time, locale, market setting, installer,
	 * connectivity and each recorded error as code:"info", then hands it to a mail app through an
	 * ACTION_SENDTO intent. An exception while building is appended as text instead of aborting,
	 * so the mail is still started.
	 */
	protected static void sendMail() {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(target.getString(R.string.ka_mailbody));
			if (target != null)
				sb.append("App:" + target.getPackageName() + "\n");
			sb.append("Brand:" + Build.BRAND + "\n");
			sb.append("Device:" + Build.MODEL + "\n");
			sb.append("OS:" + Build.VERSION.RELEASE + "\n");
			sb.append("Time:" + Utility.timeToString(target,System.currentTimeMillis()) + "\n");
			sb.append("Language:" + Locale.getDefault() + "\n");
			sb.append("Init:" + marketType + "\n");

			if (target != null) {
				// getInstallerPackageName names the package that installed the app, or is null
				// when none is recorded.
				sb.append("Market:"
						+ target.getPackageManager()
						.getInstallerPackageName(target.getPackageName())
						+ "\n");
				if (Utility.hasSuperUser(target)) {
					sb.append("SuperUser:Unknown\n");
				}
				if (Utility.checkSignature(target)) {
					sb.append("Signature:Unknown\n");
				}
			}

			sb.append("\n");
			sb.append("3G:" + Utility.get3G(target) + "\n");
			sb.append("wifi:" + Utility.getWifi(target) + "\n");

			// After close errors is null, so this loop throws and the catch below appends the
			// exception text instead.
			for (ActivationError error : errors) {
				sb.append(error.code + ":" + "\"" + error.info + "\"\n");
			}

		} catch (Exception ex) {
			sb.append(ex.toString());
		}

		Intent intent = new Intent();
		intent.setAction("android.intent.action.SENDTO");
		intent.setData(Uri.parse("mailto:support@mail.example"));
		String subject = target.getString(R.string.ka_mailtitle);
		intent.putExtra("android.intent.extra.SUBJECT", subject);

		intent.putExtra("android.intent.extra.TEXT", sb.toString());
		// NEW_TASK is required because the intent is started from the application context rather
		// than an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getTarget().startActivity(intent);
	}

	public static void setReturnTo(Activity returnTo) {
		SyronorContainer.returnTo = returnTo;
	}

	/**
	 * Builds, but does not show, a status dialog from the "syronorPref" preferences, passing
	 * values through Utility.decode and using defaults for missing keys. A RuntimeException, such
	 * as a stored GOOGLE_EXPIRES that Long.parseLong rejects, makes it return null.
	 */
	public static AlertDialog showPreference(final Context savedata, Activity activity) {
		if (!isInitialized()) {
			throw new IllegalStateException("initialize SyronorContainer first.");
		}
		try {
			SharedPreferences sp = savedata.getSharedPreferences(
					"syronorPref", Context.MODE_PRIVATE);
			ArrayList<String> states = new ArrayList<String>();
			long time;
			// The default Long.MAX_VALUE stands for no stored expiry, so parsing still succeeds.
			String str = sp.getString("GOOGLE_EXPIRES",
					Utility.encode(String.valueOf(Long.MAX_VALUE)));
			str = Utility.decode(str);
			time = Long.parseLong(str);

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			DateFormat.getDateFormat(savedata).setCalendar(c);
			str = sp.getString("GOOGLE_ACTIVATION_IS_OK",
					Utility.encode("FALSE"));
			str = Utility.decode(str);

			states.add("Android:" + str);
			states.add("SYRONOR:"
					+ sp.getBoolean("SYRONOR_ACTIVATION_IS_OK", false));


			str = sp.getString("GOOGLE_IMEI",
					Utility.encode("--------"));
			str = Utility.decode(str);
			states.add("IMEI(Android):" + str);
			str = sp.getString("GOOGLE_IMSI",
					Utility.encode("--------"));
			str = Utility.decode(str);
			states.add("IMSI(Android):" + str);

			str = sp.getString("SYRONOR_IMEI",
					Utility.encode("--------"));
			str = Utility.decode(str);
			states.add("IMEI(au/docomo):" + str);

			str = sp.getString("SYRONOR_IMSI",
					Utility.encode("--------"));
			str = Utility.decode(str);
			states.add("IMSI(au/docomo):" + str);

			str = sp.getString("SYRONOR_ID",
					"---------");
			states.add("SyronorID:" + str);

			// The list items are display-only; their click handler does nothing.
			final AlertDialog p = new AlertDialog.Builder(activity)
			.setTitle(
			"Validation Complete!!")
					.setItems(states.toArray(new String[0]), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})

					.setPositiveButton(
			"OK",
			new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int whichButton) {
					// OK finishes the init context only when that context is an Activity.
					if (target instanceof Activity) {
						((Activity) target)
						.finish();
					}
				}
			})
					.setNeutralButton("再認証",
			new DialogInterface.OnClickListener() {

				public void onClick(
						DialogInterface dialog,
						int which) {
					// Re-authenticate wipes both stored activations and the session flags, then
					// calls authorize so activation starts again from GActivation under
					// Market.Both.
					GActivation
					.removePreference(savedata);
					CActivation
					.removePreference(savedata);
					errors = new ArrayList<ActivationError>();
					androidCheck = false;
					opened = false;
					if (SyronorContainer.isInitialized()) {
						SyronorContainer.getInstance()
						.authorize();
					}
				}

			})
					.setNegativeButton("消去",
			new DialogInterface.OnClickListener() {

				public void onClick(
						DialogInterface dialog,
						int which) {
					// Erase only removes stored activations; errors and androidCheck are left as
					// they are and authorize is not started.
					GActivation.removePreference(savedata);
					CActivation.removePreference(savedata);
				}

			})
					.create();
			return p;

		} catch (RuntimeException ex) {
			ex.toString();
		}
		return null;
	}

	/**
	 * Starts the activation activity for the current market and returns at once; results come
	 * through SyronorCallback. The debug and Disabled checks come before the initialized check, so
	 * a Disabled market returns without throwing.
	 */
	public void authorize() {
		if (checkDebugApp()==true || marketType == Market.Disabled) {
			return;
		}
		if (!initialized) {
			throw new IllegalStateException(
					"Initialize this class with init method.");
		}

		final String pname = target.getPackageName();
		// With Market.Both, Google activation runs first and SYRONOR activation on the next call.
		if (marketType == Market.Syronor ||
				(marketType == Market.Auto &&
				pname.contains("teikoku"))
				||
				(marketType == Market.Both && androidCheck)

				) {
			// Clearing androidCheck makes a later authorize call under Market.Both start again
			// with GActivation.
			clearError();
			androidCheck = false;
			Intent i = new Intent(target, CActivation.class);
			i.putExtra("ACTIVATION", "GO");
			// NO_HISTORY keeps the activation screen off the back stack once left; NEW_TASK is
			// required because target may not be an Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(i);
		} else if (marketType == Market.Android || 
				(marketType == Market.Auto &&
						!pname.contains("teikoku"))
						|| 
				(marketType == Market.Both && androidCheck==false)

				) {
			clearError();
			androidCheck = true;
			Intent i = new Intent(target, GActivation.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.startActivity(i);
		}
	}

	public long getLastContactTime() {
		return lastContactTime;
	}

	/**
	 * The callback is stored before delegating, so it replaces the earlier one even when init
	 * returns early because it already ran.
	 */
	public synchronized SyronorContainer init(Context target, Market marketType,
			SyronorCallback syronorCallback) {
		SyronorContainer.syronorCallback = syronorCallback;
		return init(target, marketType);
	}

	/**
	 * Disabled and a debug-app license count as authorized. Android also needs androidCheck from
	 * this session. Both accepts a SYRONOR result, or a Google result with androidCheck. Any
	 * exception gives false.
	 */
	public boolean isAuthorized() {
		try {
			String pname = target.getPackageName();
			if(marketType ==Market.Disabled) return true;
			else if(checkDebugApp()) return true;
			else if (marketType == Market.Syronor
					|| (marketType == Market.Auto && pname.contains("teikoku"))) {
				return CActivation.checkPreference(target);
			} else if (marketType == Market.Android
					|| (marketType == Market.Auto && !pname.contains("teikoku"))) {
				// A stored GActivation result is accepted only after authorize has launched
				// GActivation since the last init.
				return androidCheck ? GActivation.checkPreference(target)
						: false;
			}else if (marketType == Market.Both){

				boolean ret = false;
				if(GActivation.checkPreference(target) && androidCheck)ret =true;
				if(CActivation.checkPreference(target) )ret=true;
				
				return ret;
			}

		}catch (Exception e) {
			// Any exception, such as a null target before init, ends in the false below.
			e.printStackTrace();
		}


		return false;
	}

	public static String getSyronorID(Context c) {
		return CActivation.getSyronorID(c);
	}

	/**
	 * Initializes the container. Must be called from the UI thread.
	 * 
	 * @param target
	 * @param marketType
	 * @return
	 */
	public synchronized SyronorContainer init(Context target, Market marketType) {
		
		// A second init is ignored; the first target and market stay in effect until close.
		if(initialized==true){
			return instance;
		}
		Looper looper = target.getMainLooper();
		if(!Thread.currentThread().equals(looper.getThread())){
			throw new RuntimeException("initメソッドはUIThreadからしか呼べません！onCreateなどUIのスレッドから呼ぶようにして、AsyncTaskやOpenGLのスレッドからは呼ばないでください！called from wrong thread exception.");
		}
		SyronorContainer.target = target;
		// returnTo defaults to the init context until setReturnTo replaces it.
		returnTo = target;
		initialized = true;
		SyronorContainer.marketType = marketType;
		errors = new ArrayList<ActivationError>();
		androidCheck = false;
		opened = false;
		if (syronorCallback == null) {
			// A null callback gets the default, whose dialog hooks relaunch or hide the app.
			syronorCallback = new SyronorCallback();
		}

		// Handler() binds to the calling thread's Looper, which the check above guarantees is the
		// main one.
		handler= new Handler();
		return getInstance();
	}

	public static void querySyronorCount(Activity c) {
	}

	/**
	 * Override these hooks to react to activation results; every hook is empty except the two
	 * dialog hooks, which also clear showDebugCheck so the next debug check shows its toast again.
	 */
	public class SyronorCallback {
		protected void onError(ActivationError error) {
		}

		protected void onErrorDialog(Activity act) {

		}

		protected void onFatal(Exception ex) {
		}

		protected void onFailed(Activity c) {

		}

		protected void onFailedDialog(Activity act) {

			showDebugCheck=false;
			// moveTaskToBack(true) hides the app without finishing it.
			act.moveTaskToBack(true);
		}

		protected void onSuccess(Activity c) {

		}

		protected void onSuccessDialog(Activity act) {
			showDebugCheck=false;
			if(isInitialized()){
				// Starts a new activity of returnTo's class and then finishes the current one.
				Intent in = new Intent(act, getReturnTo().getClass());
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				act.startActivity(in);
				act.finish();
			}
			else act.moveTaskToBack(true);
		}

	}
}
