// Stand-in for the Google Mobile Ads rewarded video service (obfuscated c.b.b.a.f.a.kg): the remote calls GActivity makes.
package c.b.b.a.f.a;

import android.os.RemoteException;

import c.b.b.a.d.b_2;

public interface kg {
	/** Registers the listener. */
	void V(ug listener) throws RemoteException;

	/** Destroys the ad. */
	void j5(b_2<?> context) throws RemoteException;

	/** Pauses the ad. */
	void y5(b_2<?> context) throws RemoteException;

	/** Resumes the ad. */
	void M2(b_2<?> context) throws RemoteException;
}
