/*
 * Runnable that reports EMPTY_PURCHASE to an acknowledge handler each time it runs, without making
 * any service request.
 */
package app.billing.tasks;

import app.billing.callback.AcknowledgeResponseHandler;

public final class CallbackRunnable implements Runnable {
    public final AcknowledgeResponseHandler listener;
    public CallbackRunnable(AcknowledgeResponseHandler acknowledgeResponseHandler) {
        listener = acknowledgeResponseHandler;
    }
    @Override
    public final void run() {
        listener.onAcknowledgeResponse(BillingResults.EMPTY_PURCHASE);
    }
}
