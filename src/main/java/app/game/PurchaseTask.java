/*
 * Carries out the purchase step chosen by owner.mode: mode 10 sets the activity's retryCount to 2
 * and clears waitingForResult, mode 8 tries to start buying owner.selectedSku, and other modes do
 * nothing. For mode 8 it reads that SKU's details from the activity's billingDataSource, the field
 * BillingSetupTask assigns, validates a one-item list, fills a flow-parameter object and checks
 * the billing client's boolean fields before building a Bundle of extras. The buy-intent call is
 * awaited for up to 5000 ms; a zero response code opens ProxyBillingActivity, and every other
 * outcome is handed to the client's d().
 */
package app.game;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import solrevex.toei.GActivity;
import solrevex.toei.billing.BillingDataSource;

public class PurchaseTask implements Runnable {
    /**
     * The session whose mode, selectedSku and host activity drive run(); being final, one task
     * always acts on the same session.
     */
    public final PurchaseSession owner;

    @Override
    public void run() {
        switch (owner.mode) {
            case 10:
                // Mode 10 writes the same two activity fields as mode 8, but with waitingForResult
                // false because nothing is launched here.
                owner.host.activity.retryCount = 2;
                owner.host.activity.waitingForResult = false;
                break;
            case 8:
                // An empty selectedSku skips the purchase entirely, leaving retryCount and
                // waitingForResult untouched.
                if(!owner.selectedSku.equals("")){
                    GActivity activity=owner.host.activity;
                    // Both fields are set before the details lookup, so they hold these values on
                    // every later path of mode 8.
                    activity.retryCount = 2;
                    activity.waitingForResult= true;
                    BillingDataSource dataSource = activity.billingDataSource;
                    String sku = owner.selectedSku;
                    SkuDetails selectedDetails = dataSource.skuDetailsMap.get(sku).d();
                    // A null from d() ends mode 8 here, with no launch, no call to the client's
                    // d() and no change to billingFlowLaunched.
                    if (selectedDetails == null) {
                        break;
                    }
                    ArrayList<SkuDetails> detailsList = new ArrayList<>();
                    detailsList.add(selectedDetails);
                    c.a.a.a.b_2 client = dataSource.billingClient;
                    if (detailsList.isEmpty()) {
                        throw new IllegalArgumentException("SkuDetails must be provided.");
                    }
                    int size = detailsList.size();
                    int i = 0;
                    // Every entry must be non-null; the first null aborts with
                    // IllegalArgumentException.
                    while (i < size) {
                        int next = i + 1;
                        if (detailsList.get(i) == null) {
                            throw new IllegalArgumentException("SKU cannot be null.");
                        }
                        i = next;
                    }
                    // The type and package checks run only for two or more items, and a
                    // play_pass_subs entry on either side exempts a pair from both; for example
                    // b() values subs and inapp throw, while subs and play_pass_subs pass.
                    if (detailsList.size() > 1) {
                        SkuDetails firstDetails = detailsList.get(0);
                        String firstType = firstDetails.b();
                        int typeCount = detailsList.size();
                        int typeIndex = 0;
                        while (typeIndex < typeCount) {
                            SkuDetails detailsItem = detailsList.get(typeIndex);
                            if (firstType.equals("play_pass_subs") || detailsItem.b().equals("play_pass_subs") || firstType.equals(detailsItem.b())) {
                                typeIndex++;
                            } else {
                                throw new IllegalArgumentException("SKUs should have the same type.");
                            }
                        }
                        String firstPackage = firstDetails.c();
                        int packageCount = detailsList.size();
                        for (int packageIndex = 0; packageIndex < packageCount; packageIndex++) {
                            SkuDetails otherDetails = detailsList.get(packageIndex);
                            // Package names from c() are compared with the first item's only when
                            // neither side is play_pass_subs.
                            if (!firstType.equals("play_pass_subs") && !otherDetails.b().equals("play_pass_subs") && !firstPackage.equals(otherDetails.c())) {
                                throw new IllegalArgumentException("All SKUs must have the same package name.");
                            }
                        }
                    }
                    // Only a and f vary here: b, c and d are null, e is 0 and g is false, so most
                    // optional Bundle keys below stay out.
                    c.a.a.a.e_2 flowParams = new c.a.a.a.e_2();
                    // a is true when the first item's c() text is non-empty; that alone makes
                    // hasExtraParams true below and then requires the client's j field.
                    flowParams.a = !detailsList.get(0).c().isEmpty();
                    flowParams.b = null;
                    flowParams.d = null;
                    flowParams.c = null;
                    flowParams.e = 0;
                    flowParams.f = detailsList;
                    flowParams.g = false;
                    // The cast throws ClassCastException if the billingClient held by the data
                    // source is not a c_2.
                    c.a.a.a.c_2 billingClientImpl = (c.a.a.a.c_2) client;
                    c.a.a.a.f_2 result;
                    // a successfully launched flow leaves the block without reporting the result
                    launchFlow:
                    {
                        // A break to reportResult skips whatever checks and extras remain but
                        // still hands result to d(), unlike the launch path.
                        reportResult:
                        {
                            // When b() is false no Bundle is built; result becomes o.l and goes
                            // straight to d().
                            if (!billingClientImpl.b()) {
                                result = c.a.a.a.o.l;
                            } else {
                                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                                skuDetailsList.addAll(flowParams.f);
                                SkuDetails firstSku = skuDetailsList.get(0);
                                String skuType = firstSku.b();
                                // Three gates follow, each ending in its own result: a subs item
                                // needs h, any extra parameter needs j, and more than one item
                                // needs o_2; a single subs item with a non-empty c() passes only
                                // if both h and j are true.
                                if (!skuType.equals("subs") || billingClientImpl.h) {
                                    boolean hasExtraParams = flowParams.g || flowParams.b != null || flowParams.d != null || flowParams.e != 0 || flowParams.a;
                                    if (!hasExtraParams || billingClientImpl.j) {
                                        if (skuDetailsList.size() <= 1 || billingClientImpl.o_2) {
                                            String skuNames = "";
                                            // skuNames gets ', ' after every item but the last, so
                                            // for one item it holds just that item's text.
                                            for (int nameIndex = 0; nameIndex < skuDetailsList.size(); nameIndex++) {
                                                String prefix = String.valueOf(skuNames);
                                                String item = String.valueOf(skuDetailsList.get(nameIndex));
                                                skuNames = c.a.b.a.a_2.b(new StringBuilder(prefix.length() + item.length()), prefix, item);
                                                if (nameIndex < skuDetailsList.size() - 1) {
                                                    skuNames = String.valueOf(skuNames).concat(", ");
                                                }
                                            }
                                            // 41 is the combined length of 'Constructing buy
                                            // intent for ' (28) and ', item type: ' (13), so the
                                            // builder starts at the final text's length.
                                            c.b.b.a.f.f.a_2.e("BillingClient", new StringBuilder(String.valueOf(skuNames).length() + 41 + skuType.length()).append("Constructing buy intent for ").append(skuNames).append(", item type: ").append(skuType).toString());
                                            Callable buyIntentCall;
                                            // When j is false the v call gets only the first item
                                            // and its type, and none of the Bundle extras below
                                            // are built.
                                            if (billingClientImpl.j) {
                                                // pendingPurchases needs both k and p, and
                                                // enablePendingPurchases is written only when k and
                                                // this flag are true.
                                                boolean pendingPurchases = billingClientImpl.k && billingClientImpl.p;
                                                String libraryVersion = billingClientImpl.b;
                                                // Optional strings are added only when
                                                // TextUtils.isEmpty reports them non-empty; it
                                                // treats null and an empty string alike, so neither
                                                // adds a key.
                                                Bundle bundle = new Bundle();
                                                bundle.putString("playBillingLibraryVersion", libraryVersion);
                                                // With e left at 0 by this task, prorationMode is
                                                // omitted.
                                                if (flowParams.e != 0) {
                                                    bundle.putInt("prorationMode", flowParams.e);
                                                }
                                                if (!TextUtils.isEmpty(flowParams.b)) {
                                                    bundle.putString("accountId", flowParams.b);
                                                }
                                                if (!TextUtils.isEmpty(flowParams.d)) {
                                                    bundle.putString("obfuscatedProfileId", flowParams.d);
                                                }
                                                if (flowParams.g) {
                                                    bundle.putBoolean("vr", true);
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
                                                }
                                                if (!TextUtils.isEmpty(flowParams.c)) {
                                                    bundle.putString("oldSkuPurchaseToken", flowParams.c);
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("oldSkuPurchaseId", null);
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("paymentsPurchaseParams", null);
                                                }
                                                if (billingClientImpl.k && pendingPurchases) {
                                                    bundle.putBoolean("enablePendingPurchases", true);
                                                }
                                                // The offer id token, offer id, offer type and doc
                                                // id lists get one entry per item, empty or not, so
                                                // index i in each matches skuDetailsList.get(i);
                                                // skuTokens gets only non-empty tokens and can be
                                                // shorter.
                                                ArrayList<String> skuTokens = new ArrayList<>();
                                                ArrayList<String> offerIdTokens = new ArrayList<>();
                                                ArrayList<String> offerIds = new ArrayList<>();
                                                ArrayList<Integer> offerTypes = new ArrayList<>();
                                                ArrayList<String> docIds = new ArrayList<>();
                                                int detailsCount = skuDetailsList.size();
                                                boolean hasOfferIdToken = false;
                                                boolean hasOfferId = false;
                                                boolean hasOfferType = false;
                                                boolean hasDocId = false;
                                                for (int detailsIndex = 0; detailsIndex < detailsCount; detailsIndex++) {
                                                    SkuDetails details = skuDetailsList.get(detailsIndex);
                                                    // optString yields an empty string for a missing
                                                    // key, so an item without skuDetailsToken adds
                                                    // nothing.
                                                    if (!details.b.optString("skuDetailsToken").isEmpty()) {
                                                        skuTokens.add(details.b.optString("skuDetailsToken"));
                                                    }
                                                    // The a string is parsed as JSON to read
                                                    // offer_id_token; text that fails to parse gives an
                                                    // empty token instead of stopping the launch.
                                                    String offerIdToken = details.a;
                                                    try {
                                                        offerIdToken = new JSONObject(offerIdToken).optString("offer_id_token");
                                                    } catch (JSONException e) {
                                                        offerIdToken = "";
                                                    }
                                                    String offerId = details.b.optString("offer_id");
                                                    // optInt gives 0 for a missing or non-numeric
                                                    // offer_type, and 0 leaves hasOfferType false; one
                                                    // item lacking the key means SKU_OFFER_TYPE_LIST is
                                                    // never put.
                                                    int offerType = details.b.optInt("offer_type");
                                                    String docId = details.b.optString("serializedDocid");
                                                    offerIdTokens.add(offerIdToken);
                                                    hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                                                    offerIds.add(offerId);
                                                    hasOfferId |= !TextUtils.isEmpty(offerId);
                                                    offerTypes.add(Integer.valueOf(offerType));
                                                    hasOfferType |= offerType != 0;
                                                    hasDocId |= !TextUtils.isEmpty(docId);
                                                    docIds.add(docId);
                                                }
                                                if (!skuTokens.isEmpty()) {
                                                    bundle.putStringArrayList("skuDetailsTokens", skuTokens);
                                                }
                                                // An offer id token needs the m field; without it
                                                // result is o.h and the break skips the later
                                                // extras, the await and the launch, going directly
                                                // to d().
                                                if (hasOfferIdToken) {
                                                    if (!billingClientImpl.m) {
                                                        result = c.a.a.a.o.h;
                                                        break reportResult;
                                                    } else {
                                                        bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                                                    }
                                                }
                                                if (hasOfferId) {
                                                    bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                                                }
                                                if (hasOfferType) {
                                                    bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                                                }
                                                if (hasDocId) {
                                                    bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", docIds);
                                                }
                                                boolean hasPackageName;
                                                // A non-empty c() on the first item both adds
                                                // skuPackageName and sets hasPackageName, which
                                                // feeds the value chosen for the c0 call.
                                                if (!TextUtils.isEmpty(firstSku.c())) {
                                                    bundle.putString("skuPackageName", firstSku.c());
                                                    hasPackageName = true;
                                                } else {
                                                    hasPackageName = false;
                                                }
                                                if (!TextUtils.isEmpty(null)) {
                                                    bundle.putString("accountName", null);
                                                }
                                                // Items after the first go under additionalSkus and
                                                // additionalSkuTypes with their a() and b() values;
                                                // the first item is passed separately as
                                                // skuDetailsList.get(0).
                                                if (skuDetailsList.size() > 1) {
                                                    ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                                    for (int extraIndex = 1; extraIndex < skuDetailsList.size(); extraIndex++) {
                                                        additionalSkus.add((skuDetailsList.get(extraIndex)).a());
                                                        additionalSkuTypes.add((skuDetailsList.get(extraIndex)).b());
                                                    }
                                                    bundle.putStringArrayList("additionalSkus", additionalSkus);
                                                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                                }
                                                // PROXY_PACKAGE comes from the Intent that started
                                                // the activity; when present, its name and installed
                                                // versionName are added, and NameNotFoundException
                                                // stores 'package not found' so the launch
                                                // continues.
                                                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                                    String stringExtra = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                                    bundle.putString("proxyPackage", stringExtra);
                                                    try {
                                                        bundle.putString("proxyPackageVersion", billingClientImpl.e.getPackageManager().getPackageInfo(stringExtra, 0).versionName);
                                                    } catch (PackageManager.NameNotFoundException e) {
                                                        bundle.putString("proxyPackageVersion", "package not found");
                                                    }
                                                }
                                                // The int argument is 15 when n is true and a
                                                // package name was added; otherwise 9 if k is true,
                                                // else 7 or 6 by g. With g false as set above, a
                                                // client with n and k false gets 6.
                                                buyIntentCall = new c.a.a.a.c0(billingClientImpl, (!billingClientImpl.n || !hasPackageName) ? billingClientImpl.k ? 9 : flowParams.g ? 7 : 6 : 15, skuDetailsList.get(0), skuType, flowParams, bundle);
                                            } else {
                                                buyIntentCall = new c.a.a.a.v(billingClientImpl, firstSku, skuType);
                                            }
                                            // get() waits at most 5000 ms for the response Bundle,
                                            // so a stalled call ends as TimeoutException.
                                            Future future = billingClientImpl.f(buyIntentCall, 5000L, null, billingClientImpl.c_3);
                                            try {
                                                Bundle responseBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                                // Code and message are read from the response Bundle
                                                // by a_2 helpers under the BillingClient tag; only
                                                // code 0 counts as success here.
                                                int responseCode = c.b.b.a.f.f.a_2.a(responseBundle, "BillingClient");
                                                String debugMessage = c.b.b.a.f.f.a_2.d(responseBundle, "BillingClient");
                                                if (responseCode != 0) {
                                                    // 52 fits the 41-character literal plus the longest
                                                    // int text, 11 characters for -2147483648.
                                                    c.b.b.a.f.f.a_2.f("BillingClient", new StringBuilder(52).append("Unable to buy item, Error response code: ").append(responseCode).toString());
                                                    // A fresh f_2 carries the nonzero code in a and the
                                                    // message in b.
                                                    result = new c.a.a.a.f_2();
                                                    result.a = responseCode;
                                                    result.b = debugMessage;
                                                } else {
                                                    // The PendingIntent under BUY_INTENT is forwarded to
                                                    // ProxyBillingActivity, started from the activity;
                                                    // breaking to launchFlow skips d() and goes to the
                                                    // final check with result o.k.
                                                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                                                    intent.putExtra("BUY_INTENT", (PendingIntent) responseBundle.getParcelable("BUY_INTENT"));
                                                    activity.startActivity(intent);
                                                    result = c.a.a.a.o.k;
                                                    break launchFlow;
                                                }
                                            } catch (TimeoutException | CancellationException e) {
                                                // 68 is the length of the literal parts, 50 before
                                                // skuNames and 18 for '; try to reconnect'; the next
                                                // message's 69 differs only because 'Exception' is
                                                // one character longer than 'Time out'.
                                                c.b.b.a.f.f.a_2.f("BillingClient", new StringBuilder(String.valueOf(skuNames).length() + 68).append("Time out while launching billing flow: ; for sku: ").append(skuNames).append("; try to reconnect").toString());
                                                result = c.a.a.a.o.m;
                                            } catch (Exception e) {
                                                c.b.b.a.f.f.a_2.f("BillingClient", new StringBuilder(String.valueOf(skuNames).length() + 69).append("Exception while launching billing flow: ; for sku: ").append(skuNames).append("; try to reconnect").toString());
                                                result = c.a.a.a.o.l;
                                            }
                                        } else {
                                            c.b.b.a.f.f.a_2.f("BillingClient", "Current client doesn't support multi-item purchases.");
                                            result = c.a.a.a.o.o;
                                        }
                                    } else {
                                        c.b.b.a.f.f.a_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                                        result = c.a.a.a.o.g;
                                    }
                                } else {
                                    c.b.b.a.f.f.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
                                    result = c.a.a.a.o.n;
                                }
                            }
                        }
                        // Every path that did not launch ends here, including the early gates and
                        // the offer-token break, so d() is called once per failed attempt.
                        billingClientImpl.d(result);
                    }

                    // billingFlowLaunched.j(true) runs only when result.a is 0; results built from
                    // a nonzero response code carry that code and never trigger it.
                    if (result.a == 0) {
                        dataSource.billingFlowLaunched.j(true);
                    }
                }
                break;
        }
    }

    public PurchaseTask(PurchaseSession owner){
        this.owner=owner;
    }
}
