/*
 * Runnable that casts the listener reached through the client's broadcast manager receiver to
 * BillingDataSource and hands it the stored purchase record through onPurchasesUpdated, with null
 * as the second argument.
 */
package app.billing.tasks;

import solrevex.toei.billing.BillingDataSource;

public final class ProcessPurchaseRunnable implements Runnable {
    public final BillingClientImpl client;
    public final PurchaseRecord purchase;
    public ProcessPurchaseRunnable(BillingClientImpl client, PurchaseRecord purchase) {
        this.client = client;
        this.purchase = purchase;
    }
    @Override
    public final void run() {
        ((BillingDataSource) this.client.broadcastManager.receiver.listener).onPurchasesUpdated(this.purchase, null);
    }
}
