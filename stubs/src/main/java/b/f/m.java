// Stand-in for androidx LiveData (obfuscated b.f.m): only the value getter, which BillingDataSource's readers call.
package b.f;

public class m<T> {
	/** The current value (LiveData.getValue); nothing in the build sets one, so there is none. */
	public T d() {
		// Always null, while LiveData.getValue gives the last value set or posted.
		return null;
	}
}
