/*
 * Abstract holder of the purchase state GActivity reads on resume: an ownedState value, an
 * autoRestore switch, and restorePurchases, which subclasses must implement.
 */
package solrevex.toei.billing;

import b.f.m;

/**
 * The purchase data source, with only what GActivity reads on resume. What fills it is the purchase
 * chain, which is not in the build, so nothing creates one.
 */
public abstract class BillingDataSource {
	/** Whether the purchase is owned; GActivity skips the restore when it is true. */
	public m<Boolean> ownedState;
	/** Whether purchases are restored when the game resumes. */
	public boolean autoRestore;

	public abstract void restorePurchases();
}
