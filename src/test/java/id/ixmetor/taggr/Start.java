/*
 * Launches the app the way the home screen would, using the package manager's launch intent, on a
 * storage folder given by the storage system property, and prints a text picture of the resulting
 * screen. After setup it polls the main looper until every visible album grid or file list has an
 * adapter. It then walks the view tree by id to print the title, the drawer rows, any picker tabs,
 * the album cells and the file or song rows. Every lookup goes through find, so views are found
 * wherever they sit in the hierarchy.
 */
package id.ixmetor.taggr;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does, on -Dstorage=FOLDER as external storage (its .mp3
 * files fill the media store), and prints what the screen shows. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * It asserts nothing; its result is the printed lines.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // new File throws NullPointerException when the storage property is unset, so the property
        // must be passed to the test JVM.
        StandIns.install(new File(System.getProperty("storage")));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The activity is resolved by name from the manifest's launch intent, so the printout
        // follows whichever activity the manifest marks. The cast is unchecked, hence the
        // suppression above.
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();

        // The pickers load on background tasks: idle the main looper until each list has its
        // rows or has been hidden for the error view.
        for (int i = 0; i < 500 && !loaded(root); i++) {
            // At most 500 rounds with a 20 ms real sleep each, about 10 seconds, before printing
            // whatever is there. The sleep gives background threads wall-clock time that idling
            // the looper alone does not.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass delivers results posted by the last round of background work.
        shadowOf(getMainLooper()).idle();

        System.out.println("Title: " + activity.getTitle());
        ListView drawer = (ListView) root.findViewById(R.id.lv_navigationDrawer);
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter inflate each row afresh, so rows are read
            // without being attached to the list.
            View row = drawer.getAdapter().getView(i, null, drawer);
            // The checks run in order: a row whose profile layout is visible prints as profile
            // even if other layouts are visible too.
            System.out.println("  " + (shown(row, R.id.rl_profileLayout) ? "[profile]"
                    : shown(row, R.id.rl_spacing) ? "[spacing]"
                    : shown(row, R.id.rl_divider) ? "----------"
                    : text(row, R.id.tv_itemTitle)));
        }
        for (View strip : find(root, R.id.psts_libraryPickerTab)) {
            // The strip's first child holds one TextView per tab; a tab of another view type would
            // break the cast.
            ViewGroup tabs = (ViewGroup) ((ViewGroup) strip).getChildAt(0);
            List<CharSequence> titles = new ArrayList<>();
            for (int i = 0; i < tabs.getChildCount(); i++) {
                titles.add(((TextView) tabs.getChildAt(i)).getText());
            }
            System.out.println("Tabs: " + titles);
        }
        for (View grid : find(root, R.id.gv_albumGrid)) {
            // A hidden grid means the picker showed its error view instead; any adapter rows are
            // still printed below.
            System.out.println(grid.getVisibility() == View.VISIBLE ? "Albums:" : "Albums: none (the error view shows)");
            Adapter adapter = ((AdapterView<?>) grid).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View cell = adapter.getView(i, null, (ViewGroup) grid);
                System.out.println("  " + text(cell, R.id.tv_albumName) + " / " + text(cell, R.id.tv_albumArtist));
            }
        }
        for (View list : find(root, R.id.rv_fileList)) {
            // The same list id serves two screens: with a tab strip present it is the song list,
            // without one it is the file list.
            System.out.println((find(root, R.id.psts_libraryPickerTab).isEmpty() ? "Files:" : "Songs:")
                    + (list.getVisibility() == View.VISIBLE ? "" : " none (the error view shows)"));
            RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Holders are created and bound by hand for every position, because a RecyclerView
                // only lays out the rows that fit on screen.
                RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println("  " + text(holder.itemView, R.id.tv_fileName) + " / " + text(holder.itemView, R.id.tv_fileDetails));
            }
        }
    }

    /**
     * Ready when every visible list has an adapter, and a hidden list counts as done. With no
     * lists found yet it returns false, so the loop keeps waiting for the picker's views to
     * appear.
     */
    private static boolean loaded(View root) {
        List<View> lists = find(root, R.id.gv_albumGrid);
        lists.addAll(find(root, R.id.rv_fileList));
        for (View list : lists) {
            boolean hasAdapter = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter() != null
                    : ((AdapterView<?>) list).getAdapter() != null;
            if (!hasAdapter && list.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return !lists.isEmpty();
    }

    /**
     * Depth-first search that includes the view itself and returns matches in tree order; an empty
     * list means no view has that id.
     */
    private static List<View> find(View view, int id) {
        List<View> found = new ArrayList<>();
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
