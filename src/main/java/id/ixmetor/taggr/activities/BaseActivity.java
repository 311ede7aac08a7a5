/*
 * Shared base for the app's activities, giving shortcuts to the default shared preferences and a
 * way to close a screen after a short toast. The toast is shown before finish(), so the message
 * stays visible after the activity goes away.
 */
package id.ixmetor.taggr.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

public class BaseActivity extends ActionBarActivity {

    // Functions
    protected SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    protected SharedPreferences.Editor getPreferenceEditor() {
        return PreferenceManager.getDefaultSharedPreferences(this).edit();
    }

    public void finishWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    public void finishWithMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        finish();
    }

}
