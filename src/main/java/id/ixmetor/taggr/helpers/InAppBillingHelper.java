/*
 * Wraps the billing service's AIDL interface in three asynchronous flows that report through the
 * listener interfaces. startSetup binds the service, and its connection must arrive before the
 * other flows can use mService. queryInventoryAsync reads owned items on a worker thread.
 * launchPurchaseFlow opens the purchase screen, and the purchase completes only when the activity
 * passes its onActivityResult into handleActivityResult. mAsyncInProgress keeps a purchase from
 * starting while a query or another purchase is pending. dispose unbinds and drops the pending
 * listener.
 */
package id.ixmetor.taggr.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import id.ixmetor.taggr.utils.InAppBillingResult;
import id.ixmetor.taggr.utils.Inventory;
import id.ixmetor.taggr.utils.Purchase;
import id.ixmetor.taggr.utils.Security;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (in-app billing API version 3). Every purchase is verified
 * against the base64 public key; one that doesn't verify is not reported as owned or bought.
 */
public class InAppBillingHelper {

    /**
     * Held as the application context, so the service binding does not keep an activity.
     */
    private final Context mContext;
    private final String mBase64Key;
    /**
     * Set when the service connects, and nulled on disconnect and in dispose. While it is null,
     * launchPurchaseFlow refuses to start.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;
    /**
     * True from a query's start until its onPostExecute, and from a purchase launch until
     * handleActivityResult. While it is set, launchPurchaseFlow answers with response 6.
     */
    private boolean mAsyncInProgress;

    // The purchase flow waiting for its activity result
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public InAppBillingHelper(Context context, String base64Key) {
        mContext = context.getApplicationContext();
        mBase64Key = base64Key;
    }

    /**
     * Binds to the billing service and reports whether it supports in-app items.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface turns the binder into the AIDL proxy. The service is then asked
                // whether API version 3 supports the inapp type, and its answer goes straight to
                // the listener, where 0 counts as success.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response = 3; // billing unavailable
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                    }
                } catch (RemoteException e) {
                    // A failed remote call is reported with the helper's own negative code instead
                    // of a service response.
                    response = -1001;
                }
                listener.onIabSetupFinished(new InAppBillingResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped; no listener is told.
                mService = null;
            }
        };

        // Naming the package makes only the Google Play store app answer the bind intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        if (!mContext.bindService(bind, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            // When the bind fails, no connection exists, so dispose has nothing to unbind. The
            // listener hears response 3 at once.
            mServiceConnection = null;
            listener.onIabSetupFinished(new InAppBillingResult(3, "No billing service"));
        }
    }

    /**
     * Reads the owned items in the background and reports, on the main thread, those that verify.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Set before the task starts, so a purchase launched in the meantime is refused.
        mAsyncInProgress = true;
        new AsyncTask<Void, Void, Inventory>() {
            // Stays the success result unless a step below replaces it. onPostExecute reads it
            // after the background work.
            private InAppBillingResult mResult = new InAppBillingResult(0, "Inventory read");

            @Override
            protected Inventory doInBackground(Void... params) {
                Inventory inventory = new Inventory();
                try {
                    // Asks for owned inapp items under API version 3. A non-zero RESPONSE_CODE
                    // returns the empty inventory along with that code.
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response != 0) {
                        mResult = new InAppBillingResult(response, "Owned items not read");
                        return inventory;
                    }
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Data and signature lists are paired by index. An item whose signature fails
                    // verification is left out, and the overall result still reports success.
                    for (int i = 0; i < data.size(); i++) {
                        if (Security.verifyPurchase(mBase64Key, data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new Purchase(data.get(i)));
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    // Purchases verified before the failure stay in the returned inventory.
                    mResult = new InAppBillingResult(-1001, e.toString());
                }
                return inventory;
            }

            @Override
            protected void onPostExecute(Inventory inventory) {
                // Cleared on the main thread before the listener runs, so the listener can start a
                // purchase right away.
                flagEndAsync();
                listener.onQueryInventoryFinished(mResult, inventory);
            }
        }.execute();
    }

    /**
     * Starts the service's purchase screen; its answer comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (mService == null || mAsyncInProgress) {
            listener.onIabPurchaseFinished(new InAppBillingResult(6, "Billing not set up or busy"), null);
            return;
        }
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new InAppBillingResult(response, "No purchase screen"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Passes an empty fill-in intent and zero flags. The answer arrives in the activity's
            // onActivityResult under requestCode.
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Pending state is recorded only after the screen starts, so a failed launch leaves no
            // pending purchase.
            mAsyncInProgress = true;
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new InAppBillingResult(-1004, e.toString()), null);
        }
    }

    /**
     * Returns false for any result that is not the pending purchase's; handles that one.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // mPurchaseListener doubles as the pending flag. A result with the launched request code
        // is handled here; any other code returns false, leaving it to the activity.
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before reporting, so a repeated result for the same code is ignored.
        mPurchaseListener = null;
        flagEndAsync();

        // A missing RESPONSE_CODE extra counts as 0, and a missing data intent counts as 6.
        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || response != 0) {
            // A response of 0 with a non-OK result code becomes 1, so the listener sees a failure.
            // For example, a cancelled screen with code 0 is reported as response 1.
            listener.onIabPurchaseFinished(new InAppBillingResult(response == 0 ? 1 : response,
                    "Nothing bought"), null);
        } else if (!Security.verifyPurchase(mBase64Key, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            // Purchase data without a valid signature under mBase64Key is never handed to the
            // listener.
            listener.onIabPurchaseFinished(new InAppBillingResult(-1003, "Purchase not verified"), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new InAppBillingResult(0, "Bought"), new Purchase(purchaseData));
            } catch (JSONException e) {
                // Unparsable purchase data is reported as a failure carrying the exception text.
                listener.onIabPurchaseFinished(new InAppBillingResult(-1002, e.toString()), null);
            }
        }
        return true;
    }

    /**
     * Clearing the flag lets a new flow start. The query and purchase paths call this when they
     * end.
     */
    public void flagEndAsync() {
        mAsyncInProgress = false;
    }

    /**
     * Unbinds only when a binding was made, so a second call, or one after a failed bind, leaves
     * the service alone.
     */
    public void dispose() {
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(InAppBillingResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(InAppBillingResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(InAppBillingResult result, Inventory inventory);
    }
}
