/*
 * Shows a list of File objects in a RecyclerView; each row has an icon, the name, and either a
 * directory label or the size in megabytes. Selection lives in a SparseArray keyed by adapter
 * position. toggleSelection adds or removes the file at a position and rebinds that row,
 * onBindViewHolder turns the stored state into the activated look, and clearSelections empties it.
 * Each row view is tagged with its position, so the shared click listeners can map a tapped view
 * back to getItem.
 */
package id.ixmetor.taggr.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.ixmetor.taggr.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileListItem> {
    private Context mContext;
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    private ArrayList<File> mItemList;
    /**
     * Keys are adapter positions, and values are the File that sat at that position when it was
     * selected.
     */
    private SparseArray<File> mSelectedFiles;

    public FileListAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, ArrayList<File> fileList) {
        mContext = context;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        mItemList = fileList;
        mSelectedFiles = new SparseArray<>();
    }

    public void clearSelections()
    {
        mSelectedFiles.clear();
        // A full rebind is needed so every row on screen loses its activated state.
        notifyDataSetChanged();
    }

    private FileListItem createListItem(ViewGroup parent)
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_file_list, parent, false);

        view.setOnClickListener(mClickListener);
        view.setOnLongClickListener(mLongClickListener);

        return new FileListItem(view);
    }

    public File getItem(int position)
    {
        return mItemList.get(position);
    }

    @Override
    public int getItemCount()
    {
        return mItemList.size();
    }

    public int getSelectedItemCount()
    {
        return mSelectedFiles.size();
    }

    public List<File> getSelectedItems() {
        ArrayList<File> selectedItemList = new ArrayList<>();

        // SparseArray keeps its keys in ascending order, so the returned list follows list
        // position.
        for (int i = 0; i < mSelectedFiles.size(); i++) {
            selectedItemList.add(mSelectedFiles.valueAt(i));
        }
        return selectedItemList;
    }

    @Override
    public void onBindViewHolder(FileListItem fileListItem, int position)
    {
        // get returns the null default when a position is not selected; the state is set on every
        // bind, so recycled rows never keep a stale highlight.
        if (mSelectedFiles.get(position, null) != null)
            fileListItem.setSelected(true);
        else
            fileListItem.setSelected(false);

        populateListItem(fileListItem, position);
    }

    @Override
    public FileListItem onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createListItem(parent);
    }

    private void populateListItem(FileListItem listItem, Integer position)
    {
        File item = mItemList.get(position);

        if (item.isDirectory()) {
            listItem.setIcon(R.drawable.ic_directory);
            listItem.setDescription(mContext.getString(R.string.label_directory));
        } else {
            listItem.setIcon(R.drawable.ic_file);
            // Bytes are divided by 1024 twice, so 1,572,864 bytes gives "1.5" followed by the
            // megabytes label; String.format uses the default locale's decimal separator.
            listItem.setDescription(String.format("%.1f", ((double)item.length() / 1024 / 1024)) + " " + mContext.getString(R.string.label_megabytes));
        }

        listItem.setFilename(item.getName());
        // The position tag is how click handlers recover which row was tapped.
        listItem.setTag(position);
    }

    /**
     * This swaps the data only; mSelectedFiles is left untouched.
     */
    public void swapItemList(ArrayList<File> newList)
    {
        mItemList = newList;

        notifyDataSetChanged();
    }

    public void toggleSelection(int position)
    {
        // A selected position is removed, and an unselected one stores the file currently at that
        // position.
        if (mSelectedFiles.get(position, null) != null)
            mSelectedFiles.delete(position);
        else
            mSelectedFiles.put(position, getItem(position));

        // Only the toggled row is rebound, which updates its highlight.
        notifyItemChanged(position);
    }

    public static class FileListItem extends RecyclerView.ViewHolder {
        private View vView;
        private ImageView ivIcon;
        private TextView tvTitle;
        private TextView tvSubtitle;

        public FileListItem(View itemView) {
            super(itemView);

            vView = itemView;

            ivIcon = (ImageView) vView.findViewById(R.id.iv_fileIcon);
            tvTitle = (TextView) vView.findViewById(R.id.tv_fileName);
            tvSubtitle = (TextView) vView.findViewById(R.id.tv_fileDetails);
        }

        public void setDescription(String description)
        {
            tvSubtitle.setText(description);
        }

        public void setFilename(String filename)
        {
            tvTitle.setText(filename);
        }

        public void setIcon(int iconRes)
        {
            ivIcon.setImageResource(iconRes);
        }

        public void setSelected(boolean selected)
        {
            vView.setActivated(selected);
        }

        public void setTag(Integer tag)
        {
            vView.setTag(tag);
        }
    }
}
