/*
 * Robolectric tests of the library, file and search pickers in MusicPickerActivity and
 * SearchActivity. setUp builds a directory tree under a temporary folder: two tagged mp3 files in
 * Music, one more in Music/Beta, a text file and an empty folder. Each test starts the activity
 * with a chosen default picker, waits with until for the lists to load, and taps rows.
 * assertEditor then checks which files and editor mode TagEditorActivity was started with.
 */
package id.ixmetor.taggr;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import id.ixmetor.taggr.activities.MusicPickerActivity;
import id.ixmetor.taggr.activities.SearchActivity;
import id.ixmetor.taggr.activities.TagEditorActivity;
import id.ixmetor.taggr.adapters.FileListAdapter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.jaudiotagger.tag.FieldKey.ALBUM;
import static org.jaudiotagger.tag.FieldKey.ARTIST;
import static org.jaudiotagger.tag.FieldKey.TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Albums, songs, my files and search, and the file picker's and search's rules. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * a1 and a2 share album Alpha by Ann; b1 is alone in album Rain Days by Bob, inside
     * Music/Beta.
     */
    private File a1, a2, b1;

    @Before
    public void setUp() throws Exception {
        // FilePickerFragment starts two levels above external storage.
        File storage = new File(tmp.getRoot(), "storage/emulated/0");
        // So the file picker's starting folder is tmp/storage, whose only entry is emulated, and
        // tests walk emulated then 0 to reach this folder.
        StandIns.install(storage);
        File music = new File(storage, "Music");
        a1 = Mp3s.make(music, "a1.mp3", TITLE, "Morning Song", ALBUM, "Alpha", ARTIST, "Ann");
        a2 = Mp3s.make(music, "a2.mp3", TITLE, "Evening Song", ALBUM, "Alpha", ARTIST, "Ann");
        b1 = Mp3s.make(new File(music, "Beta"), "b1.mp3", TITLE, "Night Rain", ALBUM, "Rain Days", ARTIST, "Bob");
        // notes.txt and Empty let tests check that files other than mp3 are hidden and that an
        // empty folder shows the error view.
        new File(music, "notes.txt").createNewFile();
        new File(storage, "Empty").mkdirs();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, advancing the main looper 100 ms and sleeping 10 ms per round
        // (about 30 s of looper time), then fails through assertTrue if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static MusicPickerActivity start(String picker) {
        // The preference is committed before build so the new activity sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("id.ixmetor.taggr.prefs.defaultpicker", picker).commit();
        return Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
    }

    /** The activity started the tag editor in this mode on exactly these files. */
    private static void assertEditor(Activity activity, int mode, File... files) {
        // Takes the next activity started for result, so each call consumes one launch; two calls
        // in a row check two separate launches.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TagEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mode, intent.getIntExtra("id.ixmetor.taggr.intent.editormode", 0));
        List<String> expected = new ArrayList<>();
        for (File file : files) {
            expected.add(file.getAbsolutePath());
        }
        List<String> paths = Arrays.asList(intent.getStringArrayExtra("id.ixmetor.taggr.intent.datapath"));
        // Both lists are sorted, so the check ignores the order in which the activity passes the
        // paths.
        Collections.sort(expected);
        Collections.sort(paths);
        assertEquals(expected, paths);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** The row of the shown file or folder with this name. */
    private static View row(RecyclerView list, String name) throws InterruptedException {
        // Waits both for the name in the adapter and for a bound view holder at that position,
        // since a row that is off screen or not yet laid out has none.
        until(() -> names(list).contains(name)
                && list.findViewHolderForAdapterPosition(names(list).indexOf(name)) != null);
        return list.findViewHolderForAdapterPosition(names(list).indexOf(name)).itemView;
    }

    private static void enter(RecyclerView list, String... folders) throws InterruptedException {
        for (String folder : folders) {
            row(list, folder).performClick();
            // Idles 300 ms after each tap so the next folder's listing can load before the next
            // name is looked up.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Taps Edit in the picker's action mode. */
    private static void edit(Activity activity) throws InterruptedException {
        // The Edit action only appears once action mode has started, so it is looked up in the
        // whole decor view after waiting.
        until(() -> activity.getWindow().getDecorView().findViewById(R.id.action_edit) != null);
        activity.getWindow().getDecorView().findViewById(R.id.action_edit).performClick();
    }

    @Test
    public void albumsTabEditsAllSongsOfTappedAlbum() throws Exception {
        MusicPickerActivity activity = start("library");
        GridView grid = (GridView) activity.findViewById(R.id.gv_albumGrid);
        // Two albums, Alpha and Rain Days; the first cell is Alpha, so the editor gets a1 and a2
        // in mode 201.
        until(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        assertEditor(activity, 201, a1, a2);
    }

    @Test
    public void songsTabEditsTappedSongAndSelectedSongs() throws Exception {
        MusicPickerActivity activity = start("library");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_fileList);
        // By title: Evening Song, Morning Song, Night Rain.
        until(() -> list.getChildCount() == 3);
        // Child 2 in that order is Night Rain, so a plain tap opens the editor on b1 alone in mode
        // 200.
        list.getChildAt(2).performClick();
        assertEditor(activity, 200, b1);

        // Long clicks select rather than open, and Edit then sends the two selected songs
        // together, a1 and a2 in any order.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performLongClick();
        edit(activity);
        assertEditor(activity, 200, a1, a2);
    }

    @Test
    public void libraryWithoutSongsShowsErrorViewOnBothTabs() throws Exception {
        // With all three mp3 files deleted the library is empty, and both tabs must hide their
        // content and show their error layout.
        a1.delete();
        a2.delete();
        b1.delete();
        MusicPickerActivity activity = start("library");
        View grid = activity.findViewById(R.id.gv_albumGrid), list = activity.findViewById(R.id.rv_fileList);
        until(() -> grid.getVisibility() == View.GONE && list.getVisibility() == View.GONE);
        for (View content : new View[]{grid, list}) {
            // Each tab has its own error layout, so it is looked up in the content view's parent
            // rather than in the activity.
            View error = ((View) content.getParent()).findViewById(R.id.ll_errorLayout);
            assertEquals(View.VISIBLE, error.getVisibility());
        }
    }

    @Test
    public void myFilesListsFoldersFirstAndOnlyMp3AndEditsTappedFile() throws Exception {
        MusicPickerActivity activity = start("files");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_fileList);
        enter(list, "emulated", "0", "Music");
        // Beta comes first as a folder, and notes.txt is left out because it is not an mp3.
        until(() -> names(list).equals(Arrays.asList("Beta", "a1.mp3", "a2.mp3")));
        row(list, "a2.mp3").performClick();
        assertEditor(activity, 202, a2);
    }

    @Test
    public void myFilesEditCollectsSelectedFoldersRecursivelyOrToastsWhenNothingPlays() throws Exception {
        MusicPickerActivity activity = start("files");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_fileList);
        enter(list, "emulated", "0");
        // Selecting a folder with no mp3 inside and pressing Edit must show a toast and start no
        // activity.
        row(list, "Empty").performLongClick();
        edit(activity);
        assertEquals(activity.getString(R.string.notice_error_noMusicInSelectedDir), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deselecting the last item ends the action mode, back to the file picker's title.
        row(list, "Empty").performLongClick();
        assertEquals(activity.getString(R.string.label_pickerFiles), activity.getTitle().toString());
        // Selecting Music collects mp3 files from it and its subfolders, so b1 from Music/Beta
        // joins a1 and a2.
        row(list, "Music").performLongClick();
        edit(activity);
        assertEditor(activity, 202, a1, a2, b1);
    }

    @Test
    public void myFilesShowsErrorViewForEmptyFolderAndLeavesBackAtStartingFolder() throws Exception {
        MusicPickerActivity activity = start("files");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_fileList);
        enter(list, "emulated", "0", "Empty");
        until(() -> activity.findViewById(R.id.ll_errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // Three backs climb from Empty to 0, then to emulated, then to the starting folder without
        // closing the activity; the fourth back, at the starting folder, finishes it.
        for (int i = 0; i < 3; i++) {
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
        }
        assertEquals(Arrays.asList("emulated"), names(list));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchViewStartsSearchListingMatchingSongAndAlbumToEdit() throws Exception {
        MusicPickerActivity activity = start("library");
        until(() -> activity.getToolbar().getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                activity.getToolbar().getMenu().findItem(R.id.action_search));
        // Robolectric's SearchManager gives no searchable info: read it from the manifest as the
        // platform does (default_searchable, then that activity's searchable XML).
        PackageManager pm = activity.getPackageManager();
        // default_searchable may name the activity with a leading dot, relative to the package, so
        // it is expanded to a full class name.
        String target = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        ComponentName searchable = new ComponentName(activity.getPackageName(),
                target.startsWith(".") ? activity.getPackageName() + target : target);
        XmlPullParser xml = pm.getActivityInfo(searchable, PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, "android.app.searchable");
        // getActivityMetaData is a non-public static factory of SearchableInfo, called by
        // reflection with the context, the parser and the component.
        searchView.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                from(Context.class, activity), from(XmlPullParser.class, xml), from(ComponentName.class, searchable)));

        // Submitting the query starts SearchActivity with ACTION_SEARCH, and that intent is then
        // used to build SearchActivity directly.
        searchView.setQuery("Rain", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView songs = (RecyclerView) search.findViewById(R.id.rv_resultList);
        GridView albums = (GridView) search.findViewById(R.id.gv_albumGrid);
        // Rain matches one song title, Night Rain, and one album, Rain Days, both from b1.
        until(() -> songs.getChildCount() == 1 && albums.getChildCount() == 1);
        assertEquals(1, songs.getAdapter().getItemCount());
        songs.getChildAt(0).performClick();
        assertEditor(search, 200, b1);
        // The album result opens the editor in mode 201 on all songs of that album, here only b1.
        albums.getChildAt(0).performClick();
        assertEditor(search, 201, b1);
    }

    @Test
    public void searchResultsAreAtMostTwoRowsHigh() throws Exception {
        // "n" occurs in all three titles (Morning Song, Evening Song, Night Rain), so the list has
        // three items while its height is capped at two rows.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "n");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        RecyclerView songs = (RecyclerView) search.findViewById(R.id.rv_resultList);
        assertEquals(3, songs.getAdapter().getItemCount());
        float rowHeight = search.getResources().getDimension(R.dimen.songsLibrary_itemHeight);
        // The height is twice the item height dimension, truncated to int: rows of 48.3 px give
        // 96.6, stored as 96.
        assertEquals((int) (2 * rowHeight), songs.getLayoutParams().height);
    }
}
