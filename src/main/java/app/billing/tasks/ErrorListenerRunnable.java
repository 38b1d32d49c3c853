/*
 * Runnable that reports EMPTY_PURCHASE to a SKU details handler, passing the value held in
 * c.b.b.a.f.f.l.d as the details argument.
 */
package app.billing.tasks;

import app.billing.callback.SkuDetailsResponseHandler;

public final class ErrorListenerRunnable implements Runnable {
    public final SkuDetailsResponseHandler listener;
    public ErrorListenerRunnable(SkuDetailsResponseHandler skuDetailsResponseHandler) {
        listener = skuDetailsResponseHandler;
    }
    @Override
    public final void run() {
        c.b.b.a.f.f.m<Object> sharedValue = c.b.b.a.f.f.k.b;
        listener.onSkuDetailsResponse(BillingResults.EMPTY_PURCHASE, c.b.b.a.f.f.l.d);
    }
}
