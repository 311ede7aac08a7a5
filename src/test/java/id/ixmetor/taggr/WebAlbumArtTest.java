/*
 * Drives the tag editor under Robolectric to check how album art is fetched from the web and saved
 * into the file. Each test writes tagged mp3s into a temporary storage folder and PNG files into
 * the web folder handed to StandIns.startWebApis. It then opens TagEditorActivity with the intent
 * open() builds and picks an art sheet item through pick(). pick() clicks the art and chooses the
 * sheet item. It then waits out the progress dialog by idling the main looper, answers the crop
 * request and leaves the cropped flag for the assertions. The fields storage, web, editor and
 * cropped are set for each test, so open() must run before pick(), art() or shownPixel().
 */
package id.ixmetor.taggr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import id.ixmetor.taggr.activities.TagEditorActivity;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import com.soundcloud.android.crop.Crop;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Album art from the image search and from Last.fm, via the editor's art sheet. */
@RunWith(RobolectricTestRunner.class)
public class WebAlbumArtTest {
    /**
     * A fresh root folder for each test, so the files one test writes to storage and web never
     * reach the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application context, used for the expected strings, the preferences and the connectivity
     * shadow.
     */
    private Context app = RuntimeEnvironment.getApplication();
    private File storage;
    private File web;
    private TagEditorActivity editor;
    /**
     * Set by every pick(): true only when the editor started an activity for Crop.REQUEST_CROP
     * after the download.
     */
    private boolean cropped;

    @Before
    public void setUp() throws Exception {
        storage = tmp.newFolder("storage");
        web = tmp.newFolder("web");
        // storage exists before it is handed to StandIns.install, and song() later writes under
        // storage/Music.
        StandIns.install(storage);
        StandIns.startWebApis(web);
    }

    @After
    public void tearDown() {
        // Stops the web APIs after every test, so a test's server is gone before the next setUp
        // starts another one.
        StandIns.stopWebApis();
    }

    @Test
    public void imageSearchBringsArtThatSaveEmbeds() throws Exception {
        // Both sources run the same scenario and differ only in the id of the sheet item that is
        // picked.
        bringsArtThatSaveEmbeds(R.id.dialog_gis);
    }

    @Test
    public void lastFmBringsArtThatSaveEmbeds() throws Exception {
        bringsArtThatSaveEmbeds(R.id.dialog_lfm);
    }

    @Test
    public void searchNeedsArtistAndOneAlbum() throws Exception {
        Mp3s.png(new File(web, "Blue Sky.png"), Color.RED);
        // The two songs name two albums, so the first pick must give the cannot-search notice even
        // though a matching image is served.
        open(song("a.mp3", "Blue Sky"), song("b.mp3", "Red Sea"));
        assertNotice(R.id.dialog_gis);
        EditText artist = (EditText) editor.findViewById(R.id.et_artistField);
        EditText album = (EditText) editor.findViewById(R.id.et_albumField);
        // The fields are edited after open, so the check reads the current text: one album with an
        // empty artist, then an artist with an empty album, each still give the notice.
        album.setText("Blue Sky");
        artist.setText("");
        assertNotice(R.id.dialog_lfm);
        artist.setText("Artist");
        album.setText("");
        assertNotice(R.id.dialog_gis);
    }

    @Test
    public void noConnectionGivesToast() throws Exception {
        Mp3s.png(new File(web, "Blue Sky.png"), Color.RED);
        open(song("a.mp3", "Blue Sky"));
        // With no active network the editor must refuse before any request, although an image for
        // the album exists.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        for (int item : new int[] {R.id.dialog_gis, R.id.dialog_lfm}) {
            pick(item);
            assertEquals(app.getString(R.string.notice_error_artSearchNoConnection),
                    ShadowToast.getTextOfLatestToast());
        }
        // Exactly 2 toasts: one for each source and no other.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void imageSearchTriesTwoResults() throws Exception {
        // A dead link in the folder is a result whose download fails.
        File gone = new File(tmp.getRoot(), "gone.png");
        // Names sort as Blue Sky.1.png before Blue Sky.2.png, so the dead link is the first result
        // and the red image the second.
        Files.createSymbolicLink(new File(web, "Blue Sky.1.png").toPath(), gone.toPath());
        File image = Mp3s.png(new File(web, "Blue Sky.2.png"), Color.RED);
        open(song("a.mp3", "Blue Sky"));
        pick(R.id.dialog_gis);
        // Red is shown, so a failed first download falls through to the second result.
        assertEquals(Color.RED, shownPixel());

        // Two dead results first: the third is not tried.
        image.renameTo(new File(web, "Blue Sky.3.png"));
        // The red file was renamed away first, so Blue Sky.2.png is free to become a second dead
        // link.
        Files.createSymbolicLink(new File(web, "Blue Sky.2.png").toPath(), gone.toPath());
        pick(R.id.dialog_gis);
        // Only the generic art search error shows although Blue Sky.3.png is still served, so no
        // more than the first two results are used.
        assertEquals(app.getString(R.string.notice_error_artSearch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lastFmSizePreferenceStopsAtLargestUrl() throws Exception {
        // Two sizes: the small 64 px image and a larger one.
        Mp3s.png(new File(web, "Blue Sky.png"), Color.RED);
        // The 256 px image is the larger file, so with files ordered by length it becomes the
        // second size (medium) after Blue Sky.png (small).
        Bitmap big = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(web, "Blue Sky.big.png"))) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(song("a.mp3", "Blue Sky"));
        // Size 0 asks for small and must show red. Size 3 asks for extralarge, whose URL is empty
        // because only two files exist, so the editor must stop at the largest URL given (medium)
        // and show blue.
        for (String size : new String[] {"0", "3"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("id.ixmetor.taggr.prefs.lfmartsize", size).commit();
            pick(R.id.dialog_lfm);
            assertEquals(size.equals("0") ? Color.RED : Color.BLUE, shownPixel());
        }
    }

    private void bringsArtThatSaveEmbeds(int item) throws Exception {
        File image = Mp3s.png(new File(web, "Blue Sky.png"), Color.RED);
        File song = song("a.mp3", "Blue Sky");
        open(song);
        pick(item);
        // The art must go through the crop screen before it is shown.
        assertTrue(cropped);
        assertEquals(Color.RED, shownPixel());
        // The floating action button saves. The first artwork in the saved tag must then equal the
        // served PNG byte for byte.
        editor.findViewById(R.id.fab_promotedActionButton).performClick();
        assertArrayEquals(Files.readAllBytes(image.toPath()),
                AudioFileIO.read(song).getTag().getFirstArtwork().getBinaryData());
    }

    private File song(String name, String album) throws Exception {
        // Title and artist are always Song and Artist, so only the file name and the album vary
        // between tests.
        return Mp3s.make(new File(storage, "Music"), name, FieldKey.TITLE, "Song",
                FieldKey.ARTIST, "Artist", FieldKey.ALBUM, album);
    }

    /** Opens the editor on the songs with the intent the library builds (mode 200). */
    private void open(File... songs) {
        MediaStoreHelper store = new MediaStoreHelper(app);
        String[] paths = new String[songs.length];
        String[] albumIds = new String[songs.length];
        String[] arts = new String[songs.length];
        for (int i = 0; i < songs.length; i++) {
            paths[i] = songs[i].getAbsolutePath();
            // Ids and art paths are looked up for each song by index, so the three arrays stay
            // parallel with paths.
            albumIds[i] = store.getAlbumId(paths[i]);
            arts[i] = store.getAlbumArtPath(albumIds[i]);
        }
        Intent intent = new Intent(app, TagEditorActivity.class)
                .putExtra("id.ixmetor.taggr.intent.editormode", 200)
                .putExtra("id.ixmetor.taggr.intent.albumid", albumIds)
                .putExtra("id.ixmetor.taggr.intent.datapath", paths)
                .putExtra("id.ixmetor.taggr.intent.imagepath", arts);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views can be found right after.
        editor = Robolectric.buildActivity(TagEditorActivity.class, intent).setup().get();
        // AppCompat's TintResources loads drawable classes with the system class loader, which on
        // a device holds the framework; here that is the app's loader (the progress dialog needs it).
        ReflectionHelpers.setField(editor.getResources(), "mClassLoader", editor.getClassLoader());
        // Clearing the cached inflater makes Resources build a new one from the class loader just
        // set.
        ReflectionHelpers.setField(editor.getResources(), "mDrawableInflater", null);
    }

    /** Taps the album art, then the sheet's item, and idles until a download it starts ends. */
    private void pick(int item) throws Exception {
        art().performClick();
        // The art click opens a bottom sheet dialog whose grid holds MenuItems. The item whose id
        // matches is clicked, and if none matches nothing is clicked.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getCount(); i++)
            if (grid.getItemAtPosition(i) instanceof MenuItem
                    && ((MenuItem) grid.getItemAtPosition(i)).getItemId() == item)
                grid.performItemClick(null, i, item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls at most 400 times 25 ms, about 10 s, and idles the main looper each time so
        // results posted back to it are handled. It stops as soon as the latest dialog is no
        // longer a showing ProgressDialog.
        for (int i = 0; i < 400 && progress instanceof ProgressDialog && progress.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // The downloaded art goes through the crop screen, which Robolectric answers.
        ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        // Only a crop request counts; any other started activity, or none, leaves cropped false.
        cropped = crop != null && crop.requestCode == Crop.REQUEST_CROP;
        if (cropped)
            shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private void assertNotice(int item) throws Exception {
        pick(item);
        // The notice must be the latest alert dialog. It is dismissed so that a later pick in the
        // same test starts with no notice showing.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.msg_cantSearchArt), shadowOf(notice).getMessage());
        notice.dismiss();
    }

    private ImageView art() {
        return (ImageView) editor.findViewById(R.id.iv_albumArtImage);
    }

    private int shownPixel() {
        // Reads only the top-left pixel, so each test's image is filled with a single colour. The
        // cast needs the art view to hold a BitmapDrawable.
        return ((BitmapDrawable) art().getDrawable()).getBitmap().getPixel(0, 0);
    }
}
