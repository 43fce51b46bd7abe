/*
 * Shows the phone's active notifications as cards, reading them from the notification listener
 * service. The list is re-read in the constructor, in notifyDataSetChanged and in quietlyUpdate;
 * each time a new list replaces the old one, and every lookup by position or key reads it. getView
 * turns the position into a key and calls getViewByKey. getViewByKey inflates or reuses the
 * theme's layout for the card's type, keeps a ViewHolder in the view's tag, fills the icon, texts,
 * picture and action buttons, and then has ThemeUtils style the actions.
 */
package com.larvalabs.flow;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.flow.theme.ThemeDefinition;
import com.larvalabs.flow.theme.ThemeUtils;
import com.larvalabs.flow.theme.ThemeUtils.PostType;
import com.larvalabs.flow.theme.ThemeUtils.Theme;
import com.larvalabs.widgets.PhysicalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's active notifications as cards above the feed. Keys are the wrappers' keys, which
 * stay the same across reloads. Notifications with a big picture use the theme's
 * NOTIFICATION_IMAGE layout, the others its NOTIFICATION_TEXT layout.
 */
public class NotificationAdapter extends HeaderAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private boolean square = false;
    /**
     * The theme is read from these settings on every bind, so a theme change shows on the next
     * card that is bound.
     */
    private final AppSettings appSettings;
    private PhysicalScrollView scrollView;

    /**
     * Starts empty and is replaced, never changed in place, on each load.
     */
    private List<FlowNotificationWrapper> notifications = new ArrayList<FlowNotificationWrapper>();

    public NotificationAdapter(Context context, boolean square) {
        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.square = square;
        appSettings = new AppSettings(context);
        // Loading here makes getCount and the key lookups valid from the start.
        loadNotifications();
    }

    /**
     * Without notification access the listener isn't running and the list is empty.
     */
    private void loadNotifications() {
        FlowNotificationListenerService listenerService = FlowNotificationListenerService.getInstance();
        if (listenerService != null) {
            notifications = listenerService.getFlowWrappedActiveNotifications();
        } else {
            // With this empty list, getCount is 0 and the key and identity loops find nothing.
            notifications = new ArrayList<FlowNotificationWrapper>();
        }
        Util.log("NotificationAdapter: " + notifications.size() + " notifications.");
    }

    public void setScrollView(PhysicalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Re-reads the active notifications without notifying observers; the caller diffs the identity
     * lists itself.
     */
    public void quietlyUpdate() {
        loadNotifications();
        // resetKeys, inherited from HeaderAdapter, runs after the reload so it works on the new
        // list.
        resetKeys();
    }

    @Override
    public void notifyDataSetChanged() {
        loadNotifications();
        // The reload comes before the observers are told, so any getCount they call sees the new
        // notifications.
        super.notifyDataSetChanged();
    }

    @Override
    public void setHeader(View header) {
        // NOOP
    }

    @Override
    public boolean isHeader(int position) {
        // The header is ignored, so every position is a notification.
        return false;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public FlowNotificationWrapper getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public String getItemKey(int position) {
        return getItem(position).key;
    }

    @Override
    public Object getItemByKey(String key) {
        // This is a linear scan that returns the first match, or null when no notification has the
        // key. A null key throws here, because equals is called on it.
        for (FlowNotificationWrapper notification : notifications) {
            if (key.equals(notification.key)) {
                return notification;
            }
        }
        return null;
    }

    @Override
    public void fillIdentityList(IdentityList useThisList) {
        for (FlowNotificationWrapper notification : notifications) {
            // The version is always 0, so a notification whose content changes under the same key
            // gives the same identity. Only added and removed keys differ between two lists.
            useThisList.add(new Identity(notification.key, 0));
        }
    }

    private static PostType getPostType(FlowNotificationWrapper notification) {
        return notification.hasBigPicture() ? PostType.NOTIFICATION_IMAGE : PostType.NOTIFICATION_TEXT;
    }

    /**
     * The PostType ordinal, so it never equals one of the feed's types. -1 for keys of other
     * adapters.
     */
    @Override
    public int getItemViewTypeByKey(String key) {
        FlowNotificationWrapper notification = (FlowNotificationWrapper) getItemByKey(key);
        if (notification == null) {
            return -1;
        }
        // For example, a key whose notification has a big picture gives
        // PostType.NOTIFICATION_IMAGE.ordinal().
        return getPostType(notification).ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Image cards give 1 and text cards give 0. This matches the two view types from
        // getViewTypeCount, so a view is only recycled into a position with the same kind of card.
        return getItem(position).hasBigPicture() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewByKey(convertView, parent, getKey(position));
    }

    @Override
    public View getViewByKey(View convertView, ViewGroup parent, String key) {
        final FlowNotificationWrapper notification = (FlowNotificationWrapper) getItemByKey(key);
        if (notification == null) {
            // Keys that belong to other adapters give no view.
            return null;
        }

        PostType postType = getPostType(notification);
        Theme currentTheme = appSettings.getCurrentTheme();
        View view;
        if (convertView == null) {
            // The layout depends on both the theme and the type. attachToRoot is false because the
            // parent list adds the view itself.
            view = inflater.inflate(ThemeUtils.getLayoutForType(currentTheme, postType), parent, false);
        } else {
            view = convertView;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.tag_view_holder);
        // The holder is created once per inflated view and then reused on every bind of that view.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            view.setTag(R.id.tag_view_holder, viewHolder);
        }

        ThemeDefinition.NotificationDetails notificationDetails = currentTheme.getThemeDefinition().getNotifications();

        // Icon: the large icon (usually a photo of the sender), else the app's small icon.
        if (viewHolder.icon != null) {
            // The filter is cleared first because a recycled view may still carry the colour
            // filter from an earlier card without a large icon.
            viewHolder.icon.setColorFilter(null);
            if (notification.largeIcon != null) {
                viewHolder.icon.setImageBitmap(notification.largeIcon);
            } else {
                viewHolder.icon.setImageDrawable(notification.getBestSmallIcon());
                if (notificationDetails.shouldColorizeProfileImage()) {
                    viewHolder.icon.setColorFilter(notificationDetails.getProfileColor(), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // Each field is checked for null because the two layouts and the themes need not contain
        // every view.
        if (viewHolder.appName != null) {
            viewHolder.appName.setText(notification.appName);
        }

        if (viewHolder.title != null) {
            if (notification.titleText == null) {
                viewHolder.title.setVisibility(View.GONE);
            } else {
                // VISIBLE is set again because a recycled view may have been hidden by an earlier
                // card.
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.title.setText(notification.titleText);
            }
        }

        if (viewHolder.text != null) {
            // bigText takes precedence over extraText, and subText goes on a new line after it.
            // For example, bigText "A" with subText "C" gives "A\nC", and subText "C" alone gives
            // "C". If all three are null, the text is hidden.
            String body = notification.bigText != null ? notification.bigText : notification.extraText;
            if (notification.subText != null) {
                body = body != null ? body + "\n" + notification.subText : notification.subText;
            }
            if (Util.isNullOrEmpty(body)) {
                viewHolder.text.setVisibility(View.GONE);
            } else {
                viewHolder.text.setVisibility(View.VISIBLE);
                viewHolder.text.setText(body);
            }
        }

        // The picture is only set for big-picture notifications, which are the ones that get the
        // image layout.
        if (viewHolder.image != null && notification.hasBigPicture()) {
            viewHolder.image.setBackgroundColor(ThemeUtils.getNotificationImageBackgroundColor(mContext, currentTheme));
            viewHolder.image.setImageBitmap(notification.bigPicture);
        }

        // The buttons are created before ThemeUtils processes the holder, so the styling reaches
        // this card's buttons.
        bindActions(viewHolder, notification);
        ThemeUtils.processNotificationsActions(mContext, currentTheme, viewHolder);

        return view;
    }

    /**
     * One button per action: icon on top, title below; a tap fires the action.
     */
    private void bindActions(ViewHolder viewHolder, FlowNotificationWrapper notification) {
        // The list is cleared even when the layout has no actions container, so the holder never
        // keeps buttons from an earlier card.
        viewHolder.actionButtons.clear();
        if (viewHolder.actions == null) {
            return;
        }
        // Drops the buttons left over from the card this view showed before.
        viewHolder.actions.removeAllViews();
        for (final FlowNotificationWrapper.FlowNotificationActionWrapper actionWrapper : notification.actions) {
            Button button = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
            button.setText(actionWrapper.action.title);
            // mutate gives this button its own drawable state, so later changes to it don't reach
            // other users of the same icon.
            Drawable icon = actionWrapper.icon != null ? actionWrapper.icon.mutate() : null;
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionWrapper.doAction(mContext);
                }
            });
            // Zero width with weight 1 shares the row equally, so three actions get a third each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            viewHolder.actions.addView(button, params);
            viewHolder.actionButtons.add(button);
        }
        // The row is hidden for a notification that has no actions.
        viewHolder.actions.setVisibility(viewHolder.actionButtons.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView appName;
        public TextView title;
        public TextView text;
        public ImageView image;
        public LinearLayout actions;
        /**
         * Refilled by bindActions on every bind.
         */
        public ArrayList<Button> actionButtons = new ArrayList<Button>();

        public ViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.notification_icon);
            appName = (TextView) view.findViewById(R.id.notification_app_name);
            title = (TextView) view.findViewById(R.id.notification_title);
            text = (TextView) view.findViewById(R.id.notification_text);
            image = (ImageView) view.findViewById(R.id.notification_image);
            actions = (LinearLayout) view.findViewById(R.id.notification_actions);
        }
    }
}
