/*
 * Holds the data for one navigation drawer row. The id and row type come from the constructor,
 * while the title, subtitle, icon and background resources are set afterwards and stay 0 or null
 * until then.
 */
package id.ixmetor.taggr.models;

public class NavigationDrawerItem {
    private int mId;
    private int mBackgroundRes;
    private int mIconRes;
    private String mTitle;
    private String mSubtitle;

    private ItemType mItemType;

    /**
     * Only the id and row type are set here. The icon is set with setIconRes() and read back with
     * getIcon().
     */
    public NavigationDrawerItem(int id, ItemType itemType) {
        this.mId = id;
        this.mItemType = itemType;
    }

    public int getBackgroundRes() {
        return mBackgroundRes;
    }

    public void setBackgroundRes(int backgroundRes) {
        this.mBackgroundRes = backgroundRes;
    }

    public int getIcon() {
        return mIconRes;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {}

    public ItemType getItemType() {
        return mItemType;
    }

    public void setItemType(ItemType itemType) {
        this.mItemType = itemType;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String mSubtitle) {
        this.mSubtitle = mSubtitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setIconRes(int mIconRes) {
        this.mIconRes = mIconRes;
    }

    /**
     * These are the row kinds: profile header, subheader, divider, spacing and ordinary list
     * entry.
     */
    public enum ItemType {PROFILE, SUBHEADER, DIVIDER, SPACING, LIST}
}
