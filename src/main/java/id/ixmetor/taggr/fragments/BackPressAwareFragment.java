/*
 * Lets a host pass Back presses to fragments; returning true means the press was handled.
 */
package id.ixmetor.taggr.fragments;

import android.support.v4.app.Fragment;

public abstract class BackPressAwareFragment extends Fragment {
    public abstract boolean onBackPressed();
}
