/*
 * Holds the app's fixed values in one non-instantiable class: intent, preference and
 * shared-element keys, activity request and result codes, default settings and timings, fragment
 * tags, a billing SKU and menu positions. Most string keys concatenate APP_PACKAGE_NAME, a group
 * tag and a suffix, so each one is tied to the package name. Every field is a static final set
 * from a constant expression, so callers get the values inlined and must be recompiled when one
 * changes.
 */
package id.ixmetor.taggr.utils;

public final class Constants {

	public static final String APP_PACKAGE_NAME = "id.ixmetor.taggr";
	public static final String APP_TITLE = "Taggr";
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String LASTFM_APIKEY = "YOUR_LASTFM_API_KEY";
	public static final String PLAY_LICENSE_KEY = "NJJAJiBMAdhrkhjD:t3ABRFEBBL@BR;BNJJA@dH@BRFBtFle5DUEFEVu2fdEOFijfwj;IeeB(SA(y57vjZIWJ`U3efnm:sIajp6L6BtjvNkR4m:;USadW[fZhAfogkIqAgQEH5b4A,6Egv1Z`k0H7Zk7HGIQVdOskaSYnSQ7m:H(7PqgvzStpSbTu2d7UU;M:bn([Vf3ZvK2vz7Z4EjOad6rNSeK5q(Uuvtq7A{4oHykO(l4nql5bzJlG1W1fQ46`3ivAuiW1EMf7Z5V{p72Q5VrmAuu;hUWtjAaM0E@[yh5s,,AkW2b(kYT2QbMyRE6IPfj0uD@HQ@o2(pQo6,nd25hiqhOkHDhKQbrf5(Grzqsd;HPs2tmQI`YhPIhqpQ{LRJGBRBA";

	/**
	 * The request codes are distinct values from 200 to 205, so a code compared against them
	 * matches at most one entry; a new entry needs a value not already used here.
	 */
	public static class RequestCode {

		public static final int SONG_PICKER = 200;
		public static final int ALBUM_PICKER = 201;
		public static final int FILE_PICKER = 202;
		public static final int IMAGE_SEARCH = 203;
		public static final int IMAGE_PICK = 204;
		public static final int IAB_TRANSACTION = 205;
	}

	/**
	 * 101 and 102 do not overlap the request codes, so the two groups cannot be confused when
	 * compared against the same value.
	 */
	public static class ResultCode {

		public static final int OK = 101;
		public static final int FAILED = 102;
	}

	public static class SharedElementKey {

		private static final String TAG = ".sharedelement.";

		/**
		 * Resolves to "id.ixmetor.taggr.sharedelement.albumart"; both sides of a shared-element
		 * transition must use this same string.
		 */
		public static final String ALBUM_ART = APP_PACKAGE_NAME + TAG + "albumart";
	}

	/**
	 * The group tag keeps keys from different groups apart, e.g.
	 * "id.ixmetor.taggr.intent.filename" versus a prefs key with the same suffix.
	 */
	public static class IntentKey {

		private static final String TAG = ".intent.";

		public static final String EDITOR_MODE = APP_PACKAGE_NAME + TAG + "editormode";
		public static final String TRACK_TITLE = APP_PACKAGE_NAME + TAG + "tracktitle";
		public static final String TRACK_ARTIST = APP_PACKAGE_NAME + TAG + "trackartist";
		public static final String ALBUM_NAME = APP_PACKAGE_NAME + TAG + "albumname";
		public static final String FILENAME = APP_PACKAGE_NAME + TAG + "filename";
		public static final String ALBUM_ID = APP_PACKAGE_NAME + TAG + "albumid";
		public static final String IMAGE_PATH = APP_PACKAGE_NAME + TAG + "imagepath";
		public static final String DATA_PATH = APP_PACKAGE_NAME + TAG + "datapath";
	}

	/**
	 * Each key is the package name, a group tag and a suffix, e.g.
	 * "id.ixmetor.taggr.prefs.renamefile". Changing any part renames the stored preference, so
	 * values saved under the old name are no longer read.
	 */
	public static class SharedPrefsKey {

		private static final String TAG = ".prefs.";

		public static final String DEFAULT_PICKER = APP_PACKAGE_NAME + TAG + "defaultpicker";
		public static final String LFM_ART_SIZE = APP_PACKAGE_NAME + TAG + "lfmartsize";
		public static final String GIS_ART_SIZE = APP_PACKAGE_NAME + TAG + "gisartsize";
		public static final String LOCAL_ART_SIZE = APP_PACKAGE_NAME + TAG + "localartsize";
		public static final String SAVED_TAG_COUNT = APP_PACKAGE_NAME + TAG + "savedtagcount";
		public static final String RENAME_FILE = APP_PACKAGE_NAME + TAG + "renamefile";
		public static final String ARRANGE_FILE = APP_PACKAGE_NAME + TAG + "arrangefile";
		public static final String SHOW_APP_RATE = APP_PACKAGE_NAME + TAG + "showapprate";
		public static final String SHOW_KITKAT_WARNING = APP_PACKAGE_NAME + TAG + "showkitkatwarning";
		public static final String KARINS_MODE = APP_PACKAGE_NAME + TAG + "karinsmode";
		/**
		 * Endpoints of the image-search and Last.fm web APIs. They are not on the settings screen;
		 * unset, the public APIs in AppConfig are used.
		 */
		public static final String GIS_API_URL = APP_PACKAGE_NAME + TAG + "gisapiurl";
		public static final String LFM_API_URL = APP_PACKAGE_NAME + TAG + "lfmapiurl";
	}

	public static class AppConfig {

		public static final String DEFAULT_PICKER = "library";
		public static final int DEFAULT_SAVED_LOCAL_ART_SIZE = 600;
		/**
		 * This is a String holding an index, "3", not a pixel size like the int local default of
		 * 600.
		 */
		public static final String DEFAULT_SAVED_LFM_ART_SIZE_INDEX = "3";
		public static final String DEFAULT_SAVED_GIS_ART_SIZE = "large";
		/**
		 * Times here are in milliseconds: the preview starts at 50000 ms and runs for 30000 ms, so
		 * it covers 0:50 to 1:20 of a track.
		 */
		public static final int MUSIC_PREVIEW_START_TIME = 50 * 1000; // 50sec
		public static final int MUSIC_PREVIEW_DURATION = 30 * 1000; // 30sec
		public static final int MUSIC_PREVIEW_FADE_DURATION = 500; // 500ms
		public static final int APPRATE_LAUNCHES_UNTIL_PROMPT = 3;
		public static final int ALBUM_ART_DOWNLOAD_MAX_RETRY = 2;
		public static final int PALETTE_MAX_COLOR_COUNT = 24;
		/**
		 * Declared long, unlike the other durations; 3 * 1000 is computed as an int and widened to
		 * 3000L.
		 */
		public static final long LIBRARY_REFRESH_WAIT_DURATION = 3 * 1000; // 3 seconds;
		public static final int SHOW_AD_THRESHOLD = 3;
		public static final String DEFAULT_GIS_API_URL = "https://ajax.googleapis.com/ajax/services/search/images";
		public static final String DEFAULT_LFM_API_URL = "https://ws.audioscrobbler.com/2.0/";
	}

	public static class FragmentTag {

		private static final String TAG = ".fragments.";

		/**
		 * Full tags look like "id.ixmetor.taggr.fragments.about".
		 */
		public static final String TAG_EXTRACTOR = APP_PACKAGE_NAME + TAG + "tagextractor";
		public static final String ABOUT = APP_PACKAGE_NAME + TAG + "about";
		public static final String FILE_DETAILS = APP_PACKAGE_NAME + TAG + "filedetails";
	}

	public static class InAppBillingSku {

		/**
		 * Resolves to "id.ixmetor.taggr.premiumpass".
		 */
		public static final String PREMIUM_PASS = APP_PACKAGE_NAME + ".premiumpass";
	}


	/**
	 * Menu positions run from 0 to 3 with no gaps or duplicates, so inserting an entry means
	 * renumbering those after it.
	 */
	public static final int APP_MENU_LIBRARY_PICKER = 0;
	public static final int APP_MENU_FILE_PICKER = 1;
	public static final int APP_MENU_SETTINGS = 2;
	public static final int APP_MENU_ABOUT = 3;

	/**
	 * Private, so the class cannot be instantiated.
	 */
	private Constants() {

	}
}
