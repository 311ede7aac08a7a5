package id.ixmetor.taggr.fragments;

import android.view.Menu;
import android.widget.ImageView;

import id.ixmetor.taggr.models.SongFileDescriptor;

import java.util.List;

/**
 * This interface communicates the caller and picker classes.
 * Caller triggers selection method when a file or files selected in picker class.
 *
 * Callback can also be used to provide same searchView in picker classes that wraps multiple other picker classes.
 * On this case, picker class shall implement onCreateOptionsMenu() that triggers onSearchInitiated() from
 * caller class.
 */
public interface PickerCallback {
    /**
     * Called from a picker's onCreateOptionsMenu with the just-inflated menu.
     */
    public void onSearchInitiated(Menu optionsMenu);
    /**
     * albumArtImageView may be null; FilePickerFragment passes null.
     */
    public void onMusicSelected(SongFileDescriptor songFileDescriptor, ImageView albumArtImageView, int pickerMode);
    /**
     * The pickers pass a non-empty list only from FilePickerFragment; AlbumPickerFragment may pass
     * an empty one.
     */
    public void onMultipleMusicSelected(List<SongFileDescriptor> songFileDescriptor, int pickerMode);
}
