// Stands in for DiscreetAppRate's AppRate (fr.nicolaspomepuy.discreetapprate, not served): counts
// launches in its own preferences and, once due, shows its text in a small bar at the bottom of
// the activity's content: the text rates, the cross dismisses until the retry policy asks again.
package fr.nicolaspomepuy.discreetapprate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRate {

    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_NEXT_PROMPT = "nextprompt"; // the launch that asks next
    private static final String KEY_DISMISSALS = "dismissals";
    private static final String KEY_DONE = "done";

    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    private String mText;
    private AppRateTheme mTheme = AppRateTheme.DARK;
    private OnShowListener mListener;
    private int mInitialLaunchCount = 3;
    private RetryPolicy mRetryPolicy = RetryPolicy.EXPONENTIAL;

    private AppRate(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences("discreetapprate", Context.MODE_PRIVATE);
    }

    public static AppRate with(Activity activity) {
        return new AppRate(activity);
    }

    public AppRate text(int resId) {
        mText = mActivity.getString(resId);
        return this;
    }

    public AppRate theme(AppRateTheme theme) {
        mTheme = theme;
        return this;
    }

    public AppRate listener(OnShowListener listener) {
        mListener = listener;
        return this;
    }

    public AppRate initialLaunchCount(int count) {
        mInitialLaunchCount = count;
        return this;
    }

    public AppRate retryPolicy(RetryPolicy policy) {
        mRetryPolicy = policy;
        return this;
    }

    /** Counts this launch and shows the bar when it is due. */
    public void checkAndShow() {
        int launches = mPrefs.getInt(KEY_LAUNCHES, 0) + 1;
        mPrefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        if (!mPrefs.getBoolean(KEY_DONE, false)
                && launches >= mPrefs.getInt(KEY_NEXT_PROMPT, mInitialLaunchCount)) {
            show(launches);
        }
    }

    private void show(final int launches) {
        int color = mTheme == AppRateTheme.DARK ? Color.WHITE : Color.BLACK;
        int padding = (int) (16 * mActivity.getResources().getDisplayMetrics().density);
        final LinearLayout bar = new LinearLayout(mActivity);
        bar.setBackgroundColor(mTheme == AppRateTheme.DARK ? 0xEE212121 : 0xEEF5F5F5);
        bar.setGravity(Gravity.CENTER_VERTICAL);

        TextView rate = new TextView(mActivity);
        rate.setText(mText);
        rate.setTextColor(color);
        rate.setPadding(padding, padding, padding, padding);
        bar.addView(rate, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView dismiss = new TextView(mActivity);
        dismiss.setText("\u2715");
        dismiss.setTextColor(color);
        dismiss.setPadding(padding, padding, padding, padding);
        bar.addView(dismiss);

        final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(bar);
                mPrefs.edit().putBoolean(KEY_DONE, true).apply();
                mListener.onRateAppClicked();
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(bar);
                int dismissals = mPrefs.getInt(KEY_DISMISSALS, 0) + 1;
                int wait = mRetryPolicy == RetryPolicy.INCREMENTAL ? mInitialLaunchCount * dismissals
                        : mInitialLaunchCount << dismissals;
                mPrefs.edit().putInt(KEY_DISMISSALS, dismissals)
                        .putInt(KEY_NEXT_PROMPT, launches + wait)
                        .putBoolean(KEY_DONE, mRetryPolicy == RetryPolicy.NONE)
                        .apply();
                mListener.onRateAppDismissed();
            }
        });
        mListener.onRateAppShowing(this, bar);
    }

    public interface OnShowListener {
        void onRateAppShowing(AppRate appRate, View view);

        void onRateAppClicked();

        void onRateAppDismissed();
    }
}
