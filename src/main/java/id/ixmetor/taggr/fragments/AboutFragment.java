/*
 * Builds the about dialog from the fragment_about layout and counts taps on the app name view. The
 * fifth tap resets the count and notifies the host activity through Callbacks. The count lives in
 * mTaps and starts again at zero each time the dialog is built.
 */
package id.ixmetor.taggr.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import id.ixmetor.taggr.R;

/**
 * The about dialog: app name, version and a line of text. Tapping the app name five times in a
 * row calls the host's onEasterEgg(); the host must implement Callbacks.
 */
public class AboutFragment extends DialogFragment implements View.OnClickListener {

    private static final int EASTER_EGG_TAPS = 5;

    /**
     * Taps since the dialog was built or since the last trigger. Both onCreateDialog and the
     * trigger reset it to zero.
     */
    private int mTaps;

    public interface Callbacks {
        void onEasterEgg();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_about, null);
        view.findViewById(R.id.tv_aboutAppName).setOnClickListener(this);
        mTaps = 0;

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.label_ok, null)
                .create();
    }

    @Override
    public void onClick(View view) {
        // Pre-increment, so the fifth tap makes it equal 5. Resetting to 0 first means the next
        // five taps fire again. A host that does not implement Callbacks makes the cast throw
        // ClassCastException.
        if (++mTaps == EASTER_EGG_TAPS) {
            mTaps = 0;
            ((Callbacks) getActivity()).onEasterEgg();
        }
    }
}
