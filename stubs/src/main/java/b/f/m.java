// Stand-in for androidx LiveData (obfuscated b.f.m): only the value getter, which BillingDataSource's readers call.
package b.f;

public class m<T> {
	private T value;

	/** The current value (LiveData.getValue); nothing in the build sets one. */
	public T d() {
		return value;
	}
}
