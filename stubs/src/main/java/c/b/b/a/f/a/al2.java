// Stand-in for the Google Mobile Ads banner manager (obfuscated c.b.b.a.f.a.al2): the remote calls GActivity makes.
package c.b.b.a.f.a;

import android.os.RemoteException;

public interface al2 {
	void destroy() throws RemoteException;

	/** Pauses the banner. */
	void h() throws RemoteException;

	/** Resumes the banner. */
	void I() throws RemoteException;
}
