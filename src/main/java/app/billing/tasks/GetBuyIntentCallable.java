/*
 * Callable that makes one service request with API version 3, the app's package name, sku.a() and
 * the stored extraParams, then returns the service's result unchanged.
 */
package app.billing.tasks;

import android.os.RemoteException;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public final class GetBuyIntentCallable implements Callable {
    public final BillingClientImpl client;
    public final SkuDetails sku;
    public final String extraParams;

    public GetBuyIntentCallable(BillingClientImpl billingClientImpl, SkuDetails skuDetails, String extraParams) {
        client = billingClientImpl;
        sku = skuDetails;
        this.extraParams = extraParams;
    }

    @Override
    public final Object call() throws RemoteException {
        BillingClientImpl billingClientImpl = client;
        SkuDetails skuDetails = sku;
        String extraParams = this.extraParams;
        // A RemoteException is not caught here and propagates out of call() to whatever runs the
        // task.
        return billingClientImpl.service.e4(3, billingClientImpl.context.getPackageName(), skuDetails.a(), extraParams, null);
    }
}
