/*
 * Caches one Palette per string key, generated from the bitmap the first time that key is asked
 * for. Later calls with the same key return the cached palette and ignore their bitmap. Entries
 * are never removed.
 */
package id.ixmetor.taggr.helpers;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import id.ixmetor.taggr.utils.Constants;

import java.util.HashMap;

public class PaletteHelper {
    private HashMap<String, Palette> mPaletteCacheMap;

    public PaletteHelper() {
        mPaletteCacheMap = new HashMap<>();
    }

    public Palette getPalette(String key, Bitmap bitmap) {
        Palette extractedPalette;

        if (mPaletteCacheMap.containsKey(key)) {
            extractedPalette = mPaletteCacheMap.get(key);
        }
        else {
            extractedPalette = Palette.generate(bitmap, Constants.AppConfig.PALETTE_MAX_COLOR_COUNT);
            mPaletteCacheMap.put(key, extractedPalette);
        }

        return extractedPalette;
    }
}
