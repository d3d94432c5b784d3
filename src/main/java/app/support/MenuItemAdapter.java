/*
 * Turns a list of MenuItem rows into list views, using one row layout for section headers and
 * another for regular items. getItemViewType and getViewTypeCount tell the list which layout a
 * position needs, so recycled views only come back for rows of the same kind. getView fills a
 * cached ViewHolder with text, badge and icon. Header rows report themselves disabled, so they
 * cannot be selected.
 */
package app.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import support.R;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
    public MenuItemAdapter(Context context) {
        super(context, 0);
    }

    public void addSection(int itemId, int textResId) {
        // -1 as the icon id fails the iconResId > 0 check in getView, so sections show no icon.
        add(new MenuItem(itemId, textResId, -1, true));
    }

    public void addItem(int itemId, int textResId, int iconResId) {
        add(new MenuItem(itemId, textResId, iconResId, false));
    }

    public int getItemViewType(int position) {
        MenuItem item = getItem(position);
        // 0 for headers and 1 for items; both must stay below getViewTypeCount.
        return item.header ? 0 : 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem menuItem = getItem(position);
        ViewHolder holder = null;
        // A row view is inflated only when the list offers none to reuse; its child views are
        // looked up once and kept in the tag.
        if (convertView == null) {
            int type = getItemViewType(position);

            int layout = R.layout.menu_item;

            if (type == 0) {
                layout = R.layout.menu_section;
            }

            convertView = LayoutInflater.from(getContext()).inflate(layout, null);

            // Any of these can be null when a layout lacks that view, which the checks below allow
            // for.
            TextView titleView = convertView.findViewById(R.id.menuItemTitle);
            ImageView iconView = convertView.findViewById(R.id.menuItemIcon);
            TextView badgeView = convertView.findViewById(R.id.menuItemBadge);
            holder = new ViewHolder(titleView, iconView, badgeView);

            convertView.setTag(holder);
        }

        Object tag = convertView.getTag();
        if (tag instanceof ViewHolder) {
            holder = (ViewHolder) tag;
        }

        if (menuItem != null && holder != null) {
            if (holder.titleView != null) {
                holder.titleView.setText(menuItem.textResId);
            }

            if (holder.badgeView != null) {
                if (menuItem.badgeCount > 0) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                    // A badge count of 3 shows "3"; zero or a negative count hides the badge.
                    holder.badgeView.setText("" + menuItem.badgeCount);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
            }

            if (holder.iconView != null) {
                if (menuItem.iconResId > 0) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setImageResource(menuItem.iconResId);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView iconView;
        public final TextView titleView;
        public final TextView badgeView;

        public ViewHolder(TextView titleView, ImageView iconView, TextView badgeView) {
            this.titleView = titleView;
            this.iconView = iconView;
            this.badgeView = badgeView;
        }
    }

    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEnabled(int position) {
        MenuItem item = getItem(position);
        // Headers return false, so the list treats them as non-clickable.
        return !(item.header);
    }
}
