/*
 * Starts a license check off the UI thread. It builds a request object from the activation's
 * checker and callback, then either binds the licensing service or queues the request on an
 * existing connection.
 */
package activation;

import android.content.Intent;
import android.os.AsyncTask;

import c.a.c.a.c_2;
import c.a.c.a.e_2;
import c.a.c.a.f_2;
import c.a.c.a.g;
import c.a.c.a.h;
import c.a.c.a.j;

import com.android.vending.licensing.ILicensingService;

import jp.syronor.activation.GActivation;

public class ActivationTask extends AsyncTask<Void, Void, Void> {

	public final GActivation activation;

	public ActivationTask(GActivation activation) {
		this.activation = activation;
	}
	
	@Override
	public Void doInBackground(Void... params) {
		c_2 license = activation.licenseChecker;
		e_2 handlerR = activation.licenseCallback;
		// Holding the checker's lock keeps the connection test and the queue update together for
		// other code that synchronizes on the same object.
		synchronized(license){
			h ah = license.d;
			j iframsen = (j) ah;
			h.a_2 policyState = iframsen.a;
			f_2 caw = new f_2(ah, new g(), handlerR, c_2.j.nextInt(), license.f, license.g);
			
			// ライセンスサービスに接続していない場合はバインドし、接続済みの場合はキューへ挿入して確認を実行
			if (license.a == null) {
				try{
					Intent i = new Intent(ILicensingService.class.getName());
					i.setPackage("com.android.vending");

					if (license.c_3.bindService(i, license, 1)) {
						license.i.offer(caw);
					} else {
						license.b(caw);
					}
				}catch(SecurityException z){
					e_2.a_2 r;
					r = e_2.a_2.MISSING_PERMISSION;

					((GActivation.LicenseCallback) handlerR).a(r);
				}
			} else {
				// With a connection already open, the request is queued and license.c() is called
				// to process it.
				license.i.offer(caw);
				license.c();
			}
		}
		
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

}
