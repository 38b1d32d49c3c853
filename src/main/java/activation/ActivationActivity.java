/*
 * Runs a purchase-activation flow. onResume either asks the user to confirm (dialog 1) or, when
 * the browser reopens the app with a VIEW intent, calls startActivation, which parses the returned
 * URI and sends a GET to the certification URL off the UI thread. The reply "code:hex" either
 * stores success in the "syronorPref" preferences and shows dialog 2, or queues error records in
 * ActivationManager that dialog 0 later lists. isActivated reads the same preference keys that
 * success writes, so the two must change together. Dialogs are built lazily by onCreateDialog from
 * an integer id.
 */
package activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import solrevex.toei.R;

public final class ActivationActivity extends Activity{

	public String appId; // アプリID
	/**
	 * Static, so every instance shares it; filled from metadata and falls back to a default in
	 * startActivation's finally block.
	 */
	public static String browserUrl = ""; // ブラウザ表示用URL
	public String accessUrl = ""; // 認証時URL
	public String userId = ""; // ログインID
	public String debugMode;
	/**
	 * Static value written from metadata, from the server reply, and as a side effect of
	 * isActivated; persisted as SYRONOR_CRC, and isActivated needs it to be positive.
	 */
	public static long debugCrc;
	/**
	 * Set in onResume; dialog callbacks pass it to the navigator as the activity to act on.
	 */
	public ActivationActivity currentActivity;
	
	// 認証処理開始
	public final void startActivation()
	{
		// With no mobile connection, this queues code 305 and shows dialog 3, returning before any
		// metadata is read.
		try{
			// 通信状態確認
			if(!AppUtils.isMobileConnected(getApplicationContext())) {
				// エラーコード追加(3Gネットワークで接続しています。)
				ExtraInfo info = new ExtraInfo();
				info.code = 305;
				ExtraInfo messageInfo = info.next.next;
				messageInfo.message = getString(R.string.ka_access_3g);
				ExtraInfo failedInfo = messageInfo.next;
				failedInfo.failed = true;
				ActivationManager.addExtraInfo(failedInfo.next);
				// 3G接続時エラー
				showDialog(3);
				return;
			}
			// メタデータから設定値を取得
			ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			appId = applicationInfo.metaData.getString("appID");
			accessUrl = applicationInfo.metaData.getString("accessURL");
			browserUrl = applicationInfo.metaData.getString("browserURL");
			debugMode = applicationInfo.metaData.getString("debug");
			// Long.decode accepts decimal, 0x-prefixed hex or leading-zero octal; a bad value
			// throws NumberFormatException, which is ignored and keeps the previous debugCrc.
			if (applicationInfo.metaData.getString("debugCRC") != null) {
				debugCrc = Long.decode(applicationInfo.metaData.getString("debugCRC"));
			}
		}catch(NumberFormatException e){
			// 処理なし
		}catch(Exception e){
			// A missing metaData bundle lands here, so appId can stay unset while the URLs still
			// get their defaults below.
			e.printStackTrace();
		}finally{
			// 認証URL設定なしの場合のデフォルト値
			if(browserUrl == null || browserUrl.equals("")) {
				// The finally block runs even when the metadata lookup throws, so both URLs are
				// always non-empty after this point.
				browserUrl = "https://android.vendor.example/link/cookieget.php?app_code=";
			}
			if(accessUrl == null || accessUrl.equals("")) {
				accessUrl = "https://android.vendor.example/link/certify.php?app_code=";
			}
		}
		
		Intent launchIntent = getIntent();
		String action = launchIntent.getAction();
		String activation = launchIntent.getStringExtra("ACTIVATION");
		// The sentinel is kept unless the debug metadata parses as an int; a null or non-numeric
		// value throws NumberFormatException and restores it.
		int activationCrc = -1320923751;
		try {
			activationCrc = Integer.parseInt(debugMode);
		} catch (NumberFormatException e) {
			activationCrc = -1320923751;
		}
		
		// 認証ページ以外から起動
		if(!Intent.ACTION_VIEW.equals(action) && activationCrc == -1320923751)
		{
			// Reached only for non-VIEW launches with the sentinel intact. A MAIN launch gets an
			// alert, an ACTIVATION extra either opens the browser page or reports that activation
			// is already done, and anything else gets the failure dialog. A debug value that
			// parses to another integer skips this whole branch.
			if(Intent.ACTION_MAIN.equals(action))
			{
				new AlertDialog.Builder(this).setTitle("起動方法が正しくありません").setMessage("エラーコード：なし").show();
			}
			else if(activation != null)
			{
				// The browser URL is browserUrl, then appId, then stime set to the current time in
				// milliseconds.
				Intent intent;
				// Not activated
				if (!isActivated(this))
				{
					// 認証ページ表示
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl + appId + "&stime="+System.currentTimeMillis()));
					intent.setFlags(1073741824);
					startActivity(intent);
				}
				else
				{
					OnClickListener listener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						// OK hands this activity to the navigator instead of finishing it here.
						ActivationManager.navigator.restartOrMoveToBack(ActivationActivity.this);
						}};
					new AlertDialog.Builder(this).setTitle("認証済みです").setPositiveButton("OK", listener).setMessage("認証の必要はありません").show();
				}
				return;
			}
			// Activationしないとき
			showFailedDialog();
			return;
		}
		
		// ブラウザからの入力をパース
		try
		{
			String uriStr = null;
			// getData() returning null throws here; the outer catch swallows it, so no request is
			// made and no dialog appears.
			uriStr = launchIntent.getData().toString();
			String[] param = uriStr.split("&");
    		
			String deviceName = "";
			String osVersion = "";
			String carrier = "";
			
			// 保持しているパラメータ
	    	try {
				// Fewer than four pieces, or a piece without '=', throws here. The fields already
				// read keep their values, the rest stay empty, and code 302 is queued below.
				userId = param[0].split("=")[1];  // ログインID
				deviceName = param[1].split("=")[1]; // 端末名
				osVersion = param[2].split("=")[1]; // OSバージョン
				carrier = param[3].split("=")[1]; // 移動体通信事業者
				
				// The placeholder "NO DATA" is sent to the server as "NODATA" and also queues code
				// 301.
				if (userId.equals("NO DATA")) {
					userId = "NODATA";
					// エラーコード追加(クッキー取得エラー)
					if (ActivationManager.initialized) {
						ExtraInfo info = new ExtraInfo();
						info.code = 301;
						ExtraInfo messageInfo = info.next.next;
						messageInfo.message = getString(R.string.ka_invalid_cookie);
						ExtraInfo failedInfo = messageInfo.next;
						failedInfo.failed = true;
						ActivationManager.addExtraInfo(failedInfo.next);
					}
				}
	    	} catch(Exception e) {
	    		// エラーコード追加(パラメータ取得エラー)
	    		if (ActivationManager.initialized) {
	    			ExtraInfo info = new ExtraInfo();
	    			info.code = 302;
	    			ExtraInfo failedInfo = info.next.next;
	    			failedInfo.failed = false;
	    			ActivationManager.addExtraInfo(failedInfo.next);
	    		}
			}
			
			String param100 = "&u_id=";
			String param200 = "&si=";
			String param201 = "dummyIMSI";
			String param210 = "&ei=";
			String param211 = "dummyIMEI";
			String param300 = "&device_name=";
			String param400 = "&os_version=";
			String param500 = "&carrier=";
    		
    		// The values are concatenated without URL encoding, and the SIM and device identifiers
    		// are fixed placeholder strings. Example:
    		// accessUrl+appId+"&u_id=abc&si=dummyIMSI&ei=dummyIMEI&device_name=P1&os_version=14&carrier=foo".
    		String urlPram = accessUrl + appId
    				+ param100 + userId
    				+ param200 + param201 + param210 + param211
    				+ param300 + deviceName + param400 + osVersion
    				+ param500 + carrier;
    		
    		// NOTE: 認証のためのサーバーへのアクセスを別スレッドで動作させる。この中で認証成功時の処理を行う。
    		new AsyncTask<Integer, Integer, String>(){
				
				@Override
				public String doInBackground (Integer... arg0) {
					String activationResult = null;
					Proxy proxy = null;
					
					String proxyHost		= System.getProperty("http.proxyHost");
					String proxyPort		= System.getProperty("http.proxyPort");
					// プロキシを設定
					if ((proxyHost != null) && (proxyPort != null)) {
						int	port = Integer.parseInt(proxyPort);
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("http.proxyHost"), port));
					}
					
					try {
						URL url = new URL(urlPram);
						HttpURLConnection http;

						if (proxy != null) {
							http = (HttpURLConnection)url.openConnection(proxy);
						} else {
							http = (HttpURLConnection)url.openConnection();
						}
						
						http.setRequestMethod("GET");
						// Redirects are not followed, so a 3xx reply counts as non-200 and yields
						// an empty result.
						http.setInstanceFollowRedirects(false);
						http.setUseCaches(false);
						http.setDoInput(true);
						http.setConnectTimeout(5000); // 5秒でタイムアウトとする
						http.setReadTimeout(1000 * 10);   // レスポンス読み取りで10秒待機した場合にタイムアウト
						http.connect();
						
						int status = http.getResponseCode();
						
						if(status == 200) {
							// Lines are joined without separators, so a multi-line body turns into
							// a single string before it is split on ':'.
							BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF8"));
							
							StringBuffer buffer = new StringBuffer();
							String line;
							while((line = reader.readLine()) != null) {
								buffer.append(line);
							}
							reader.close();
							
							activationResult = buffer.toString();
						} else {
							activationResult = "";
						}
					} catch (Exception e) {
						// 通信エラーの場合はnullを返す
						activationResult = null;
					}
					return activationResult;
				}

			    // Runs on the UI thread and turns the result into an integer code. null becomes
			    // 304 and code 0. An empty string splits to [""], parseInt("") throws, and the
			    // code becomes -1, which queues 303 here and then takes the default branch.
			    public void onPostExecute(String result) {
					int errorCode_int;

					// 終了ダイアログは再起動の妨げになるため、変数(bool)より表示の有無を行う。
					boolean shouldShowFailedDialog = true;

					// 失敗
					if (result == null)
					{
						// エラーコード追加(サーバーに接続できません)
						if (ActivationManager.initialized) {
							ExtraInfo info = new ExtraInfo();
							info.code = 304;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = getString(R.string.ka_server_failure);
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = true;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						errorCode_int = 0;
					}
					else
					{
						String errorCode; // 認証処理のエラーコードを識別する
						String CRC;
						// 分割
						String[] errorCodes = result.split(":");
						errorCode = errorCodes[0];
						CRC = errorCodes.length > 1 ? errorCodes[1] : "0";

						try {
							errorCode_int = Integer.parseInt(errorCode);
							// This runs after the code is parsed, so a bad hex part such as "1:zz"
							// still overwrites the code with -1.
							debugCrc = Long.decode("0x"+CRC).longValue();
						} catch (NumberFormatException e) {
							errorCode_int = -1;
							// エラーコード追加(サーバーから不正値が返されました)
							if (ActivationManager.initialized) {
								ExtraInfo info = new ExtraInfo();
								info.code = 303;
								ExtraInfo failedInfo = info.next.next;
								failedInfo.failed = false;
								ActivationManager.addExtraInfo(failedInfo.next);
							}
						}
					}

					switch(errorCode_int)
					{
					// 認証成功
					case 1:
						// 初期化されていない場合は終了
						if (!ActivationManager.initialized) {
							return;
						}
						shouldShowFailedDialog = false;
						
						SharedPreferences pref;

						pref = getSharedPreferences("syronorPref", Context.MODE_PRIVATE);

						// A missing or zero CRC is replaced by Long.MAX_VALUE so that
						// isActivated's positive-CRC check passes.
						if (debugCrc == 0) {
							debugCrc = Long.MAX_VALUE;
						}
						Editor edit = pref.edit();

						// These keys and values are exactly what isActivated compares against;
						// commit writes them synchronously before the success dialog appears.
						edit.putBoolean("SYRONOR_ACTIVATION_IS_OK", true);
						edit.putString("SYRONOR_IMEI", "dummyIMEI");
						edit.putString("SYRONOR_IMSI", "dummyIMSI");
						edit.putLong("SYRONOR_CRC", debugCrc);
						edit.putString("SYRONOR_ID", userId);
						edit.commit();
						
						showDialog(2);

						break;

					// 2重端末エラー
					case 2:
						// 初期化されていない場合はエラーコードを追加しない
						if (!ActivationManager.initialized) {
							// When uninitialized, the code breaks without a record, but
							// shouldShowFailedDialog is still true, so the failure dialog appears
							// with the existing list.
							break;
						}

						// エラーコード追加(2重端末エラー)
						{
							ExtraInfo info = new ExtraInfo();
							info.code = 2;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = getString(R.string.ka_different_device);
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = false;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						break;

					// 認証機種エラー
					case 3:
						// 初期化されていない場合はエラーコードを追加しない
						if (!ActivationManager.initialized) {
							break;
						}

						// エラーコード追加(認証機種エラー)
						{
							ExtraInfo info = new ExtraInfo();
							info.code = 3;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = getString(R.string.ka_invalid_device);
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = false;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						break;

					// デバッグ用(認証情報の消去)
					case 500:
						// preferenceに登録されている情報を削除
						synchronized (ActivationActivity.class) {
							SharedPreferences syronorPref = getSharedPreferences("syronorPref", MODE_PRIVATE);
							Editor editor = syronorPref.edit();
							Map<String, ?> keys = syronorPref.getAll();
							if (keys.size() > 0) {
								for (String key : keys.keySet()) {
									editor.remove(key);
								}
								editor.commit();
							}
						}
						new AlertDialog.Builder(ActivationActivity.this).setTitle("消去").setMessage("認証情報を端末から消去(デバッグ用)").show();
						break;
						// エラー
					case 999:
						// 初期化されていない場合はエラーコードを追加しない
						if (!ActivationManager.initialized) {
							break;
						}
						// エラーコード追加(サーバーが不明なエラーを返しました)
						{
							ExtraInfo info = new ExtraInfo();
							info.code = 999;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = "サーバーが不明なエラーと返してきました";
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = false;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						break;

					// 未購入時もしくはネットワークエラー
					case 0:
						// 初期化されていない場合はエラーコードを追加しない
						if (!ActivationManager.initialized) {
							break;
						}

						 // エラーコード追加(未購入)
						{
							ExtraInfo info = new ExtraInfo();
							info.code = 0;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = getString(R.string.ka_not_purchased);
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = true;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						break;

					// 不明なエラーコード
					default:
						// 初期化されていない場合はエラーコードを追加しない
						if (!ActivationManager.initialized) {
							break;
						}
						
						// エラーコード追加(不正な入力)
						{
							ExtraInfo info = new ExtraInfo();
							info.code = errorCode_int;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = "不正な入力";
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = false;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						{
							ExtraInfo info = new ExtraInfo();
							info.code = 303;
							ExtraInfo messageInfo = info.next.next;
							messageInfo.message = "不正な入力";
							ExtraInfo failedInfo = messageInfo.next;
							failedInfo.failed = false;
							ActivationManager.addExtraInfo(failedInfo.next);
						}
						break;
					}
					
					if (shouldShowFailedDialog) {
						showFailedDialog();
					}
			    }
				
			}.execute();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}
	
	/**
	 * removeDialog discards the cached dialog 0, so onCreateDialog rebuilds its message from the
	 * current error list on every call.
	 */
	public final void showFailedDialog() {
		ActivationManager.ActivityNavigator navigator = ActivationManager.navigator;
		removeDialog(0);
		showDialog(0);
	}

	@Override
	public void onResume() {
		// 親クラス同名メソッドの呼び出し
		super.onResume();
		currentActivity = this;
		
		Intent launchIntent = getIntent();
		String action = launchIntent.getAction();
		
		if(!Intent.ACTION_VIEW.equals(action)) {
			// 認証を行うか確認
			showDialog(1);
		}
		else
		{
			startActivation();
		}
		
		// Toast duration 0 is Toast.LENGTH_SHORT.
		if(ActivationManager.mode != ActivationManager.ActivationMode.Both) {
			Toast.makeText(ActivationActivity.this, "起動しています・・・", 0).show();
		}
		
		// 署名の確認
		if( !AppUtils.hasValidSignature(this) && !AppUtils.isDebuggable(getApplicationContext()) ) {
			// エラーコード追加(改竄のおそれあり)
			ExtraInfo info = new ExtraInfo();
			// The signature error path runs only when the signature check fails and the app is not
			// debuggable; it queues code 111 and shows the failure dialog.
			if (info.next == null) {
				info.next = new ExtraInfo();
			}
			ExtraInfo codeInfo = info.next;
			codeInfo.code = 111;
			ExtraInfo messageInfo = codeInfo.next;
			messageInfo.message = "署名エラー";
			ActivationManager.addExtraInfo(messageInfo.next);
			
			showFailedDialog();
		}
		else
		{
			AppUtils.isDebuggable(getApplicationContext());
		}
	}

	// 重複して認証しないように処理
	public static boolean isActivated(Context context)
	{
		// Returns the stored success flag only when the placeholder IMEI matches (and also the
		// IMSI on a mobile connection) and the stored CRC is positive. It also copies that CRC
		// into the static debugCrc. After the debug clear, getLong returns 0, so the result is
		// false; any exception also gives false.
		try {
			SharedPreferences pref;

			// フェイル確認
			pref = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);

			if (AppUtils.isMobileConnected(context)) {
				if ("dummyIMEI".equals(pref.getString("SYRONOR_IMEI", ""))
						&& "dummyIMSI".equals(pref.getString("SYRONOR_IMSI", ""))
						&& (debugCrc = pref.getLong("SYRONOR_CRC", 0)) > 0) {
					return pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);
				} else {
					return false;
				}
				// IMEIによる制約を行わない場合
			} else {
				if ("dummyIMEI".equals(pref.getString("SYRONOR_IMEI", ""))
						&& (debugCrc = pref.getLong("SYRONOR_CRC", 0)) > 0) {
					return pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false);
				} else {
					return false;
				}
			}
		} catch(Exception e) {
			e.toString();
			// 処理なし(isActivatedのエラーの場合)
		}
		
		return false;
	}

	// 端末のキー処理
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// バックキーの場合はタスクをバックグラウンドへ移動
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// ボタンを押したとき
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// Key-down sends the task to the background instead of closing it, and key-up is
				// reported as handled.
				moveTaskToBack(true);
				return false;
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	// ダイアログ作成
	@Override
	public Dialog onCreateDialog(final int id)
	{
		// Ids: 0 failure, 1 confirm activation, 2 success, 3 network warning, 4 support mail. Any
		// exception returns an empty dialog built on currentActivity.
		try{
		// 認証エラーダイアログ(お問い合わせページを表示)
		if(id == 0) {
			String failedMessage;
			failedMessage = getString(R.string.ka_failed_message);
			// Failed records are listed with their messages, then message2 and every code follow.
			// With no failed records, message3 and the codes form the text instead, and an empty
			// list overrides both. Example: 304 (failed) and 303 give the base text, the 304
			// message, then message2 with both codes in brackets.
			boolean anyError = false;
			
			for (ExtraInfo error: ActivationManager.getExtraInfo()) {
				if(error.failed) {
					failedMessage += "\n" + getString(R.string.ka_bracket_d)+ error.message + getString(R.string.ka_bracket_c);
					anyError = true;
				}
			}
			
			if(!anyError) {
				failedMessage = getString(R.string.ka_failed_message3);
				for (ExtraInfo error: ActivationManager.getExtraInfo()) {
					failedMessage += getString(R.string.ka_bracket_o)+ error.code + getString(R.string.ka_bracket_c);
				}
			}
			
			if(anyError) {
				failedMessage += getString(R.string.ka_failed_message2);
				for (ExtraInfo error: ActivationManager.getExtraInfo()) {
					failedMessage += getString(R.string.ka_bracket_o)+ error.code + getString(R.string.ka_bracket_c);
				}
			}
			
			if(ActivationManager.getExtraInfo().isEmpty()) {
				failedMessage = getString(R.string.ka_empty_error);
			}
			
			return 
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.ka_failed))
							.setCancelable(false)
							.setMessage(failedMessage)
							.setPositiveButton(getString(R.string.ka_quit_button), new OnClickListener(){
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The list is cleared first so the next failure starts empty;
									// the activity moves back if the manager is initialized,
									// otherwise it finishes.
									ActivationManager.clearExtraInfo();
									if (ActivationManager.initialized) {
										ActivationManager.navigator.moveToBack(currentActivity);
									} else {
										finish();
									}
								}
							})
							.setNegativeButton(getString(R.string.ka_syronor_web), new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ApplicationInfo ai = null;
									try {
										ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									// メタデータからアプリIDを取得する
									String app_id = ai.metaData.getString("appID");
									// A missing contactURL entry falls back to the default page,
									// and the app ID is appended to either URL.
									String contactURL = null;
									try {
										contactURL = ai.metaData.getString("contactURL");
									} catch (Exception e) {
										// 処理なし
									}
									if(contactURL == null) {
										contactURL = "https://android.vendor.example/link/site.php?toi=1&app=";
									}
									
									Intent intent;
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactURL + app_id));
									intent.setFlags(1073741824);
									startActivity(intent);
									// Clears the list after opening the page, but the dialog
									// itself does not reset until showFailedDialog removes it.
									ActivationManager.clearExtraInfo();
								}
							})
							.create();
		// 認証ダイアログ表示
		} else if(id == 1) {
			return 
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.ka_thanks_title))
							.setCancelable(false)
							.setMessage(getString(R.string.ka_thanks_purchase))
							.setPositiveButton(getString(R.string.ka_proceed), new OnClickListener(){
								
								// Proceed runs the same startActivation used for VIEW launches;
								// Cancel moves back only when a navigator exists.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 認証処理開始
									startActivation();
								}
							})
							.setNegativeButton(R.string.ka_cancel, new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(ActivationManager.navigator != null) {
										ActivationManager.navigator.moveToBack(currentActivity);
									}
								}
							})
							.create();
		// 認証成功
		} else if(id == 2) {
			return 
					new AlertDialog.Builder(this)
							.setTitle(getString(R.string.ka_success))
							.setCancelable(false)
							.setPositiveButton("OK", new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// アプリ起動
									ActivationManager.navigator.restartOrMoveToBack(ActivationActivity.this);
								}
							})
							.setMessage(getString(R.string.ka_success_dialog))
							.create();
		} else if(id == 3) {
			return 
					new AlertDialog.Builder(this).setMessage(R.string.ka_access_3g)
							.setCancelable(false)
							.setPositiveButton("OK", new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK chains to the failure dialog, which lists the 305 record
									// queued before dialog 3 was shown.
									showFailedDialog();
								}
							})
							.create();
		} else if(id == 4) {
			return 
					new AlertDialog.Builder(this)
							.setMessage(R.string.ka_mailconfirm)
							.setCancelable(false)
							.setPositiveButton("OK", new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// OK delegates to ActivationManager.sendSupportMail, and
									// Cancel moves the activity back through the navigator.
									ActivationManager.sendSupportMail();
								}
							})
							.setNegativeButton("Cancel", new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivationManager.navigator.moveToBack(currentActivity);
								}
							})
							.create();
		} else {
			return super.onCreateDialog(id);
		}
		} catch(Exception e) {
			e.printStackTrace();
			return 
					new AlertDialog.Builder(currentActivity)
							.create();
		}
	}

	@Override
	public void onDestroy() {
		// finish() is called before super.onDestroy().
		finish();
		super.onDestroy();
	}
	
}
