/*
 * A ScrollView that passes each scroll change to every listener added so far, in the order they
 * were added, after the base class has handled it.
 */
package id.ixmetor.taggr.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that reports every scroll change to its registered callbacks.
 */
public class ObservableScrollView extends ScrollView {
    private List<Callbacks> mCallbacks = new ArrayList<>();

    public interface Callbacks {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Listeners are never removed, and a listener added twice is called twice per scroll.
     */
    public void addCallbacks(Callbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (Callbacks callbacks : mCallbacks)
            callbacks.onScrollChanged(l, t, oldl, oldt);
    }
}
