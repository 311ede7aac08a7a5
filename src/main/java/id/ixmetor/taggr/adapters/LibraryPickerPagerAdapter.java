/*
 * Serves pager pages from an insertion-ordered map of title to fragment, so the order of addPage
 * calls sets the page order. getItem copies the map's values into a list and indexes it. Page
 * titles do not come from the map keys; they are fixed string resources for positions 0 and 1.
 */
package id.ixmetor.taggr.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import id.ixmetor.taggr.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LibraryPickerPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;
    private LinkedHashMap<String, Fragment> mPageMap;

    public LibraryPickerPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        mContext = context;
        // LinkedHashMap keeps insertion order; calling addPage again with an existing title
        // replaces that page's fragment in its original slot.
        mPageMap = new LinkedHashMap<>();
    }

    @Override
    public int getCount()
    {
        return mPageMap.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        String title = null;

        // Any position other than 0 or 1 gets a null title.
        switch (position) {
            case 0:
                title = mContext.getString(R.string.label_pickerLibraryAlbums);
                break;
            case 1:
                title = mContext.getString(R.string.label_pickerLibrarySongs);
                break;
        }

        return title;
    }

    @Override
    public Fragment getItem(int position)
    {
        // The values are copied on every call, so position n is the nth fragment added.
        return new ArrayList<>(mPageMap.values()).get(position);
    }

    public void addPage(String title, Fragment page)
    {
        mPageMap.put(title, page);
    }
}
