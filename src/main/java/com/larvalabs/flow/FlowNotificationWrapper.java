/*
 * Wraps a posted status-bar notification and copies its identity, icons, texts, kind and actions
 * into public fields when it is built, so display code can read them without going back to the
 * platform Notification. The constructor loads drawables from the posting package's own resources
 * and reads text and pictures from the notification extras. It reads the hidden "kind" array by
 * reflection and wraps each action in a nested wrapper that keeps a reference back to this parent.
 * getCombinedText and getStyledCombinedText merge the title and texts into plain or styled text.
 * shouldNotifyUserWhenNew filters out input-method switcher notifications and a fixed set of
 * packages.
 */
package com.larvalabs.flow;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class FlowNotificationWrapper {
    private static Random random = new Random();
    /**
     * Packages whose new notifications never alert the user; it is filled once by the static block
     * below and read only by shouldNotifyUserWhenNew.
     */
    private static ArrayList<String> packagesToNotNotify = new ArrayList<String>();

    /**
     * Extras key for the expanded text, read as a literal string rather than a platform constant.
     */
    private static final String KEY_LOLLIPOP_BIG_TEXT = "android.bigText";

    static {
        packagesToNotNotify.add("com.android.vending"); // Google Play notifications
        packagesToNotNotify.add("com.android.providers.downloads"); // Download manager notifications.
    }

    public int version = 0;
    /**
     * Stays -1 only if the constructor throws before its first assignment.
     */
    public long id = -1;
    public String appName = "";
    public Notification notification;
    public StatusBarNotification statusBarNotification;
    public String key;
    public long postTime;
    public int stablePriority = 0;

    public Drawable statusBarIcon;
    public Drawable smallIcon;
    public Bitmap largeIcon;
    public Bitmap largestIcon;
    public Bundle extras;
    public String packageName;
    public CharSequence titleText;
    public String extraText;
    public String bigText;
    public String subText;
    public Date when;

    public List<FlowNotificationActionWrapper> actions = new ArrayList<FlowNotificationActionWrapper>();

    public String[] notificationKind; // may be null.
    public Bitmap bigPicture;

    /**
     * Only NameNotFoundException is caught here. If the posting package cannot be resolved, id,
     * key, postTime, appName, notification and packageName are already set, but icons, texts, kind
     * and actions keep their defaults.
     */
    public FlowNotificationWrapper(Context baseContext, StatusBarNotification sbn, String appName) {
        Notification notification = sbn.getNotification();
        String ticker = notification.tickerText != null ? notification.tickerText.toString() : "";
        try {
            statusBarNotification = sbn;
            // The id is the arithmetic sum of the package-name hash, the notification id and the
            // post time, while key joins the same three values as text. For example, hash 100, id
            // 5 and postTime 1000 give id 1105 and key "pkg_5_1000".
            this.id = sbn.getPackageName().hashCode() + sbn.getId() + sbn.getPostTime();
            this.key = sbn.getPackageName() + "_" + sbn.getId() + "_" + sbn.getPostTime();
            this.postTime = sbn.getPostTime();
            this.appName = appName;
            this.notification = sbn.getNotification();
            this.packageName = sbn.getPackageName();

            // This throws NameNotFoundException when the posting package cannot be resolved, which
            // jumps to the outer catch. Icon resource ids belong to the posting app, so they must
            // be resolved through that app's Resources.
            Context appContext = baseContext.createPackageContext(sbn.getPackageName(), 0);
            Resources res = appContext.getResources();

            try {
                // On failure the error is logged and statusBarIcon stays null, so getBestSmallIcon
                // falls back to smallIcon.
                this.statusBarIcon = res.getDrawable(notification.icon);
            } catch (Resources.NotFoundException e) {
                Util.error("Status bar resource not found.");
            }

            this.extras = notification.extras;

            this.titleText = extras.getCharSequence(Notification.EXTRA_TITLE);

            // getInt returns 0 when the key is absent, so the lookup below fails with
            // NotFoundException and smallIcon stays null.
            int resourceId = extras.getInt(Notification.EXTRA_SMALL_ICON);
            try {
                this.smallIcon = res.getDrawable(resourceId);
            } catch (Resources.NotFoundException e) {
                Util.error("Unable to find resource.", e);
            }

            // Newer platforms may store an Icon here instead of a Bitmap; only a Bitmap is kept.
            Object potentialIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            if (potentialIcon instanceof Bitmap) {
                this.largeIcon = (Bitmap) potentialIcon;
            }
            
            // Unlike the two icon fields, this is assigned without a type check.
            this.bigPicture = extras.getParcelable(Notification.EXTRA_PICTURE);

            Object potentialLargeIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);
            if (potentialLargeIcon instanceof Bitmap) {
                this.largestIcon = (Bitmap) potentialLargeIcon;
            }

            // Each text is converted to a plain String, so any spans are dropped. An absent key
            // leaves the field null, and the combined-text methods skip null fields.
            this.extraText = extras.getCharSequence(Notification.EXTRA_TEXT) != null ? extras.getCharSequence(Notification.EXTRA_TEXT).toString() : null;
            this.bigText = extras.getCharSequence(KEY_LOLLIPOP_BIG_TEXT) != null ? extras.getCharSequence(KEY_LOLLIPOP_BIG_TEXT).toString() : null;
            this.subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null ? extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString() : null;
            
            this.when = new Date(notification.when);
            
            this.stablePriority = notification.priority;
            
            // Hack to try to tell if this is a "system" notification, like for input method switching, which
            // we might not want to alert on.

            try {
                // Reflection on a field that is not public API. Any failure, such as a missing
                // field, denied access or a bad cast, is caught and logged, leaving
                // notificationKind null.
                Field kindField = Notification.class.getDeclaredField("kind");
                kindField.setAccessible(true);
                String[] kinds = (String[]) kindField.get(notification);
                if (kinds != null) {
                    this.notificationKind = kinds;
                }
            } catch (Exception e) {
                Util.warn("Problem getting kind values." + e.getMessage());
            }

            // An action whose icon cannot be loaded is logged and skipped instead of ending the
            // loop, so actions can hold fewer entries than notification.actions.
            if (notification.actions != null) {
                for (int i=0; i<notification.actions.length; i++) {
                    android.app.Notification.Action action = notification.actions[i];
                    try {
                        FlowNotificationActionWrapper actionWrapper = new FlowNotificationActionWrapper(baseContext, res, this, action);
                        this.actions.add(actionWrapper);
                    } catch (Resources.NotFoundException e) {
                        Util.log("Error processing notification, probably missing icon.");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Util.error("  Error loading notification details.");
        }
    }

    /**
     * Returns the status bar icon first, then the small icon, and null if neither could be loaded.
     */
    public Drawable getBestSmallIcon() {
        return statusBarIcon != null ? statusBarIcon : (smallIcon != null ? smallIcon : null);
    }

    public boolean hasBigPicture() {
        return bigPicture != null;
    }

    /**
     * Joins the title with bigText when it is present, and otherwise with extraText and subText,
     * using single spaces and never a leading space. With title "Ann", no bigText, extraText "Hi"
     * and subText "2 new", the result is "Ann Hi 2 new". subText is dropped whenever bigText
     * exists.
     */
    public String getCombinedText() {
        String text = "";
        if (this.titleText != null) {
            text += this.titleText;
        }

        if (bigText != null) {
            if (text.length() > 0) {
                text += " ";

            }
            text += bigText;
        } else {
            if (extraText != null) {
                if (text.length() > 0) {
                    text += " ";

                }
                text += extraText;
            }

            if (subText != null) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += subText;
            }
        }


        return text;
    }
    /**
     * Puts the title in bold on its own line, then bigText or else extraText, then subText at 80%
     * size on a new line. Unlike getCombinedText, subText is kept even when bigText is present.
     */
    public CharSequence getStyledCombinedText() {
        SpannableStringBuilder text = new SpannableStringBuilder("");

        if (this.titleText != null) {
            text.append(this.titleText);
            // The builder was empty before the append, so the span from 0 to the title length
            // covers exactly the title.
            text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, this.titleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append("\n");
        }

        boolean bigTextUsed = false;
        if (bigText != null) {
            text.append(bigText);
            bigTextUsed = true;
        } else {
            if (extraText != null) {
                text.append(extraText);
                bigTextUsed = true;
            }
        }

        if (subText != null) {
            // The line break is added only when body text was appended, because the title already
            // ends with a newline.
            if (bigTextUsed) {
                text.append("\n");
            }
            text.append(subText);
            // The span covers the last subText.length() characters, which is exactly the text just
            // appended.
            text.setSpan(new RelativeSizeSpan(0.8f), text.length() - subText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        return text;
    }

    /**
     * Returns false when any kind is the IME switcher kind or when the package is in
     * packagesToNotNotify. Otherwise it returns true, including when the kind lookup failed and
     * left the array null.
     */
    public boolean shouldNotifyUserWhenNew() {
        boolean notify = true;
        if (notificationKind != null) {
            for (String kind : notificationKind) {
                if ("android.system.imeswitcher".equals(kind)) {
                    notify = false;
                    break;
                }
            }
        }

        if (packagesToNotNotify.contains(packageName)) {
            notify = false;
        }

        return notify;
    }

    public String toString() {
        return this.packageName + "|" + this.appName;
    }

    /**
     * Pairs a platform action with its icon, loaded from the posting package's resources, and with
     * the parent wrapper whose flags doAction reads.
     */
    public static class FlowNotificationActionWrapper {
        public FlowNotificationWrapper parentNotification;
        public Notification.Action action;
        public Drawable icon;

        public FlowNotificationActionWrapper(Context appContext, Resources res, FlowNotificationWrapper parentNotification, Notification.Action action) throws Resources.NotFoundException {
            super();
            this.parentNotification = parentNotification;
            this.action = action;
            // A missing icon id throws NotFoundException; the parent's constructor catches it and
            // leaves the action out.
            this.icon = res.getDrawable(action.icon);
            Util.log("New action: " + action.title + " with icon id " + action.icon + " and icon drawable " + icon);
        }

        public void doAction(Context context) {
            try {
                // Fires the action's PendingIntent with result code 0 and an empty fill-in Intent.
                // A cancelled PendingIntent is caught and logged.
                action.actionIntent.send(context, 0, new Intent());

                // Reads the auto-cancel bit from the parent's notification flags and writes a log
                // line when it is set.
                if ((parentNotification.notification.flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL) {
                    Util.log("Notification being launched has auto cancel flag, clearing notification.");
                }
            } catch (PendingIntent.CanceledException e) {
                Util.error("Sending contentIntent failed.");
            }
        }
    }
}
