/* Stand-in for the Google Play licensing library's LicenseChecker (obfuscated c.a.c.a.c_2), with only
   the members the app calls. It never asks a licence server: every check is refused (NOT_LICENSED).
   The public key is not read, so the placeholder key does not throw. */
package c.a.c.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.licensing.ILicensingService;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class c_2 implements ServiceConnection {
	public static final Random j = new SecureRandom();

	public ILicensingService a; // the bound service; always null here
	public final Context c_3;
	public final h d;
	public final String f; // package name
	public final String g; // version code
	public final Queue<f_2> i = new LinkedList<f_2>();

	public c_2(Context context, h policy, String encodedPublicKey) {
		c_3 = context;
		d = policy;
		f = context.getPackageName();
		String code = "";
		try {
			code = String.valueOf(context.getPackageManager().getPackageInfo(f, 0).versionCode);
		} catch (Exception e) {
		}
		g = code;
	}

	// handleServiceConnectionError: refuse
	public synchronized void b(f_2 validator) {
		((j) d).a = h.a_2.NOT_LICENSED;
		// LicenseChecker's handleServiceConnectionError passes RETRY to the policy and allows
		// access if the policy does. Here NOT_LICENSED is recorded and dontAllow is always called.
		validator.b.c();
	}

	// runChecks: refuse every queued check
	public synchronized void c() {
		f_2 validator;
		// LicenseChecker's runChecks sends each queued check to the bound service, whereas here
		// each one is refused without a service.
		while ((validator = i.poll()) != null) {
			b(validator);
		}
	}

	// The binder is ignored, whatever answers the bind: the queued checks are refused.
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		c_3.unbindService(this);
		c();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
