/*
 * Runnable that reports EMPTY_PURCHASE to a consume handler, together with the token carried by
 * the given SkuResult.
 */
package app.billing.tasks;

import app.billing.callback.ConsumeResponseHandler;

public final class ListenerResultRunnable implements Runnable {
    public final ConsumeResponseHandler listener;
    public final SkuResult result;
    public ListenerResultRunnable(ConsumeResponseHandler consumeResponseHandler, SkuResult skuResult) {
        listener = consumeResponseHandler;
        result = skuResult;
    }
    @Override
    public final void run() {
        ConsumeResponseHandler consumeResponseHandler = listener;
        // The token is read when run() executes, not when the runnable is constructed.
        consumeResponseHandler.onConsumeResponse(BillingResults.EMPTY_PURCHASE, result.token);
    }
}
