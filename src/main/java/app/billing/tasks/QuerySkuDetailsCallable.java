/*
 * Queries SKU details from the client's service in chunks of 20 IDs, adding the parsed SkuDetails
 * from each chunk to one list and stopping at the first failure. Afterwards it casts the listener
 * to BillingDataSource and applies the results. Each details object whose id has an entry in
 * skuDetailsMap is passed to that entry. The query time and the querying flag are updated whatever
 * the outcome.
 */
package app.billing.tasks;

import android.os.Bundle;
import android.os.SystemClock;

import c.b.b.a.f.f.a_2;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

import solrevex.toei.billing.BillingDataSource;

public final class QuerySkuDetailsCallable implements Callable
{
    public final BillingClientImpl client;
    public final String skuType;
    public final List skus;
    public final SkuListener listener;

    public QuerySkuDetailsCallable(BillingClientImpl bcc, String type, List list, SkuListener sld)
    {
        client = bcc;
        skuType = type;
        skus = list;
        listener = sld;
    }

    @Override
    public final Object call()
    {
        List<SkuDetails> list = new ArrayList<>();
        BillingClientImpl bcc = client;
        String skuType = this.skuType;
        // The elements of skus must be SkuItem, because each chunk reads skuId from them.
        List<SkuItem> skuList = skus;
        int listSize = skuList.size();

        // Starting at zero means an empty sku list skips the loop entirely and counts as success
        // with no results.
        int responseCode = 0;
        // Skus are queried in chunks of 20
        chunks:
        for (int i = 0; i < listSize; i += 20) {
            // Caps each chunk's end at the list size; with 45 items the chunks are 0-20, 20-40 and
            // 40-45.
            int stringArrayListSize = i + 20 > listSize ? listSize : i + 20;
            ArrayList<SkuItem> arrayList = new ArrayList<>(skuList.subList(i, stringArrayListSize));
            ArrayList<String> arrayList2 = new ArrayList<>();
            int listSize2 = arrayList.size();

            int index;
            for (index = 0; index < listSize2; index++)
                arrayList2.add(arrayList.get(index).skuId);

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ITEM_ID_LIST", arrayList2);
            bundle.putString("playBillingLibraryVersion", bcc.billingLibraryVersion);

            Bundle detailsBundle;
            ArrayList<String> stringArrayList;
            try {
                // With subscriptionsSupported the request uses API version 10 and an extra bundle
                // built from the client's versions and this chunk's items; otherwise it uses API
                // version 3 with only the ID bundle.
                if (bcc.subscriptionsSupported) {
                    detailsBundle = bcc.service.g2(10, bcc.context.getPackageName(), skuType, bundle,
                            a_2.b(bcc.apiVersion, bcc.sdkVersion, bcc.billingLibraryVersion, null, arrayList));
                } else {
                    detailsBundle = bcc.service.z4(3, bcc.context.getPackageName(), skuType, bundle);
                }
            } catch (Exception e) {
                String e2 = String.valueOf(e);
                a_2.f("BillingClient", new StringBuilder(e2.length() + 63).append("querySkuDetailsAsync got a remote exception (try to reconnect).").append(e2).toString());
                responseCode = -1;
                list = null;
                break;
            }
            if (detailsBundle != null) {
                if (detailsBundle.containsKey("DETAILS_LIST")) {
                    stringArrayList = detailsBundle.getStringArrayList("DETAILS_LIST");
                    if (stringArrayList == null) {
                        a_2.f("BillingClient", "querySkuDetailsAsync got null response list");
                        responseCode = 4;
                        list = null;
                        break;
                    }
                    // A bundle containing DETAILS_LIST counts as success without any response code
                    // being read; its entries are appended, and the loop moves on to the next
                    // chunk.
                    for (index = 0; index < stringArrayList.size(); index++) {
                        try {
                            SkuDetails skuDetails = new SkuDetails(stringArrayList.get(index));
                            String valueOf = String.valueOf(skuDetails);
                            a_2.e("BillingClient", new StringBuilder(valueOf.length() + 17).append("Got sku details: ").append(valueOf).toString());
                            list.add(skuDetails);
                        } catch (JSONException e3) {
                            a_2.f("BillingClient", "Got a JSON exception trying to decode SkuDetails.");
                            responseCode = 6;
                            list = null;
                            // One entry that cannot be decoded aborts all remaining chunks and
                            // drops every result parsed so far.
                            break chunks;
                        }
                    }
                } else {
                    // Without DETAILS_LIST, the bundle's code decides the outcome. A non-zero code
                    // is kept as it is, and zero becomes 6 because no details came back. The list
                    // stays non-null here, but the check below still skips the update.
                    responseCode = a_2.a(detailsBundle, "BillingClient");
                    a_2.d(detailsBundle, "BillingClient");
                    if (responseCode != 0) {
                        a_2.f("BillingClient", new StringBuilder(50).append("getSkuDetails() failed. Response code: ").append(responseCode).toString());
                        break;
                    } else {
                        a_2.f("BillingClient", "getSkuDetails() returned a bundle with neither an error nor a detail list.");
                        responseCode = 6;
                        break;
                    }
                }
            } else {
                a_2.f("BillingClient", "querySkuDetailsAsync got null sku details list");
                responseCode = 4;
                list = null;
                break;
            }
        }

        BillingDataSource billingDataSource = (BillingDataSource) listener;

        // Details are applied only on a zero code with at least one result, so an empty sku list
        // never sets skuDetailsLoaded.
        if (responseCode == 0 && list != null && !list.isEmpty()) {
            for (SkuDetails skuDetails : (ArrayList<SkuDetails>) list) {
                String sku = skuDetails.a();
                b.f.m<SkuDetails> liveData = billingDataSource.skuDetailsMap.get(sku);
                if (liveData != null) {
                    liveData.j(skuDetails);
                    skuDetails.b.optString("price");
                }
            }
            billingDataSource.skuDetailsLoaded = true;
        }

        // Success records the current elapsed realtime, while any failure stores a fixed negative
        // value instead.
        billingDataSource.lastSkuQueryTime = responseCode == 0 ? SystemClock.elapsedRealtime() : -14400000L;
        billingDataSource.querying = false;
        return null;
    }
}
