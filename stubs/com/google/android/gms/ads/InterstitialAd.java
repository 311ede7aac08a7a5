// Stands in for Google Mobile Ads' InterstitialAd (play-services-ads) with no ad network: loadAd
// reports onAdLoaded later on the main looper, and show() puts up a plain dialog reading "Ad".
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class InterstitialAd {

    private final Context mContext;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    /** Any unit gets the stand-in's ad. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Loads with no ad unit set in this stub, where the library's loadAd throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        TextView ad = new TextView(mContext);
        ad.setText("Ad");
        ad.setTextSize(48);
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(ad);
        dialog.show();
        mLoaded = false;
    }
}
