/*
 * Sends an acknowledge request for one purchase token through the client's service. When the
 * returned bundle yields response code zero, it marks every string from the handler's purchase as
 * purchased-and-acknowledged in the handler's BillingDataSource and passes the same strings to
 * ownedSkus. An exception during the request reports ERROR_PURCHASE to the handler and returns
 * before the data source is touched.
 */
package app.billing.tasks;

import android.os.Bundle;

import c.b.b.a.f.f.a_2;
import c.b.b.a.f.f.d_2;
import com.android.billingclient.api.Purchase;

import java.util.concurrent.Callable;

import app.billing.callback.AcknowledgeResponseHandler;
import solrevex.toei.billing.BillingDataSource;

public final class AcknowledgePurchaseCallable implements Callable {
    public final BillingClientImpl client;
    public final AcknowledgeParams acknowledgeParams;
    public final AcknowledgeResponseHandler listener;

    public AcknowledgePurchaseCallable(BillingClientImpl billingClientImpl, AcknowledgeParams acknowledgeParams, AcknowledgeResponseHandler acknowledgeResponseHandler) {
        client = billingClientImpl;
        this.acknowledgeParams = acknowledgeParams;
        listener = acknowledgeResponseHandler;
    }

    @Override
    public final Object call() {
        Bundle bundle;
        try {
            BillingClientImpl billingClientImpl = client;
            d_2 service = billingClientImpl.service;
            String packageName = client.context.getPackageName();
            String purchaseToken = acknowledgeParams.purchaseToken;
            String str = billingClientImpl.billingLibraryVersion;
            int i = a_2.a;
            Bundle bundle2 = new Bundle();
            // The library version travels in a separate extra bundle, next to the package name and
            // token.
            bundle2.putString("playBillingLibraryVersion", str);
            bundle = service.D5(9, packageName, purchaseToken, bundle2);
        } catch (Exception e) {
            String valueOf = String.valueOf(e);
            a_2.f("BillingClient", new StringBuilder(valueOf.length() + 32).append("Error acknowledge purchase; ex: ").append(valueOf).toString());
            listener.onAcknowledgeResponse(BillingResults.ERROR_PURCHASE);
            return null;
        }
        // The code is read outside the try, so any request that returns normally reaches this
        // point, even one with a non-zero code.
        int responseCode = a_2.a(bundle, "BillingClient");
        a_2.d(bundle, "BillingClient");

        // The data source and purchase come from the handler's own fields, not from
        // acknowledgeParams.
        BillingDataSource billingDataSource = listener.billingDataSource;
        Purchase purchase = listener.purchase;

        if (responseCode == 0) {
            for (String sku : purchase.c()) {
                billingDataSource.setSkuState(sku, BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
            }
            billingDataSource.ownedSkus.j(purchase.c());
        }
        // The loading flag is cleared for zero and non-zero codes alike, but not on the exception
        // path above.
        billingDataSource.loading.j(Boolean.FALSE);
        return null;
    }
}
