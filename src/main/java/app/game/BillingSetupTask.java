/*
 * Links the activity to one shared BillingDataSource, building it from owner.skuIds on first use,
 * and calls refreshSkuDetails and refreshPurchases when the source's ready flag is true and its
 * refreshing flag is false. It then passes a new observer bound to this task to e() of each SKU's
 * skuDetailsMap entry, of purchaseUpdates and of billingFlowLaunched. PurchaseTask later reads the
 * billingDataSource field this task assigns.
 */
package app.game;

import solrevex.toei.GActivity;
import solrevex.toei.billing.BillingDataSource;

public class BillingSetupTask implements Runnable{
    public final PurchaseSession owner;

    @Override
    public void run() {
        GActivity activity = owner.host.activity;
        String[] skuList = owner.skuIds;
        // the data source is shared and created only once
        if (BillingDataSource.instance == null) {
            synchronized (BillingDataSource.class) {
                // The second check under the lock keeps two threads that both saw null from each
                // constructing a data source.
                if (BillingDataSource.instance == null) {
                    BillingDataSource.instance = new BillingDataSource(activity, skuList, skuList);
                }
            }
        }
        activity.billingDataSource = BillingDataSource.instance;
        if (activity.billingDataSource.ready && !activity.billingDataSource.refreshing) {
            activity.billingDataSource.refreshSkuDetails();
            activity.billingDataSource.refreshPurchases();
        }

        int i=0;
        while (i<owner.skuIds.length) {
            owner.host.activity.billingDataSource.skuDetailsMap.get(owner.skuIds[i]).e(new SkuDetailsObserver(this));
            ++i;
        }
        owner.host.activity.billingDataSource.purchaseUpdates.e(new PurchaseUpdateObserver(this));
        owner.host.activity.billingDataSource.billingFlowLaunched.e(new BillingFlowObserver(this));
    }


    public BillingSetupTask(PurchaseSession owner){
        this.owner=owner;
    }
}
