// Stands in for the Play Store's in-app billing service (what the BIND intent reaches on a device).
// It answers unpaid: billing is supported, nothing is owned, and a purchase attempt ends cancelled.
// Only a test's own call to addOwnedPurchase gives it an owned item, signed with no store key.
package standin;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingService extends IInAppBillingService.Stub {

    private final ArrayList<String> mPurchaseData = new ArrayList<>();
    private final ArrayList<String> mSignatures = new ArrayList<>();

    /** Makes sku owned. The stand-in has no private key of the real store, so nothing signs it. */
    public void addOwnedPurchase(String sku) {
        mPurchaseData.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
        mSignatures.add("unsigned");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for any apiVersion and type in this stub; the Play Store answers 3 for an
        // unsupported version.
        return 0;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Ignores type and continuationToken and leaves out INAPP_PURCHASE_ITEM_LIST, which the
        // Play Store's answer carries beside the data and signatures.
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", 0);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mPurchaseData));
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mSignatures));
        return owned;
    }

    /**
     * The purchase screen's intent carries the answer it ends with: RESULT_CANCELED and
     * RESPONSE_CODE 1 (user cancelled), so nothing is bought.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("standin.billing.PURCHASE")
                .putExtra("RESULT_CODE", Activity.RESULT_CANCELED)
                .putExtra("RESPONSE_CODE", 1);
        Bundle buy = new Bundle();
        buy.putInt("RESPONSE_CODE", 0);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0,
                purchase, PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }
}
