/*
 * Runs as a Runnable that builds and shows an update alert on info.owner.host.activity from the
 * response held by the VersionCheckTask. The response's first character picks the case: T gives a
 * download-only prompt, F adds a decline button that continues into the main activity, and the
 * rest of the response is the URL opened on download. Cancelling the dialog finishes the host
 * activity.
 */
package activation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import game.syronor.activation.VersionCheckTask;

public class UpdateDialog implements Runnable {

	public final VersionCheckTask info;
	
	public UpdateDialog(VersionCheckTask info){
		this.info = info;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(info.owner.host.activity);
		alertDialogBuilder.setTitle("アプリ更新");
		
		/**
		 * 更新タイプの確認処理です。 Tは必須の更新、Fは任意の更新
		 */
		if(info.response.substring(0, 1).equals("T")){
			alertDialogBuilder.setMessage("本アプリは新しいバージョンが公開されています。プレイを続行するには最新版をインストールしてください。");
			alertDialogBuilder.setPositiveButton("ダウンロードする", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// dialog.cancel also runs the OnCancelListener set below, which finishes the
					// host activity.
					dialog.cancel();
					// 応答の2文字目以降が更新先のURL
					Uri uri = Uri.parse(info.response.substring(1));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						info.owner.host.activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}else if(info.response.substring(0, 1).equals("F")){
			alertDialogBuilder.setMessage("本アプリは新しいバージョンが公開されています。最新版をダウンロードしますか？");
			alertDialogBuilder.setPositiveButton("する", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					// 応答の2文字目以降が更新先のURL
					Uri uri = Uri.parse(info.response.substring(1));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						info.owner.host.activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			alertDialogBuilder.setNegativeButton("しない", new DialogInterface.OnClickListener(){
				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// startState is stored on the host first, then the class named by
					// mainActivityClassName is loaded and started; if loading or starting fails,
					// the host activity is finished instead.
					info.owner.host.startState = 2;
					try {
						// Passing false loads the class without running its static initializers.
						Class cls = Class.forName(info.owner.host.mainActivityClassName, false, info.owner.host.activity.getClassLoader());
						Intent intent = new Intent(info.owner.host.self, cls);
						info.owner.host.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						info.owner.host.activity.finish();
					}
				}
			});
		}

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				info.owner.host.activity.finish();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
