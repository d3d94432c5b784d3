/*
 * Immutable description of one navigation menu row: ids for the item and its text and icon
 * resources, a badge count, and whether the row is a section header.
 */
package app.support;

public class MenuItem {
    public final int itemId;
    public final int textResId;
    public final int iconResId;
    public final int badgeCount;
    public final boolean header;

    public MenuItem(int itemId, int textResId, int iconResId, boolean isSection, int badgeCount) {
        this.itemId = itemId;
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.header = isSection;
        this.badgeCount = badgeCount;
    }

    /**
     * Badge count defaults to 0, which hides the badge in MenuItemAdapter.
     */
    public MenuItem(int itemId, int textResId, int iconResId, boolean isSection) {
        this(itemId, textResId, iconResId, isSection, 0);
    }
}
