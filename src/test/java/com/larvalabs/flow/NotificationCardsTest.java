/*
 * Feeds made-up StatusBarNotifications into FlowNotificationListenerService and checks that the
 * launcher shows them as cards above the feed. notification builds each one with a content intent
 * and a Reply action. post acts as the system: the notification becomes active, then the posted
 * callback runs. systemRemovesCancelled sends removal callbacks for notifications the service has
 * cancelled. Card keys are package, "_1_" and post time, and the listener is destroyed after each
 * test because its instance is static.
 */
package com.larvalabs.flow;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.larvalabs.flow.launcher.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** F10: the phone's notifications as cards above the feed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCardsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<FlowNotificationListenerService> listener;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Its instance is static: the next test must not find it.
        if (listener != null) {
            listener.destroy();
        }
    }

    /**
     * The uid is also the PendingIntent request code, keeping each app's intent distinct. The id
     * is always 1, so keys differ only by package and post time.
     */
    private StatusBarNotification notification(String packageName, int uid, String title, String text, boolean autoCancel, long postTime) {
        Intent open = new Intent(Intent.ACTION_MAIN).setClassName(packageName, packageName + ".MainActivity");
        // FLAG_IMMUTABLE declares the intent's mutability, which newer platforms require of every
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, uid, open, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel)
                .addAction(android.R.drawable.ic_menu_send, "Reply", contentIntent)
                .build();
        // Arguments: package, op package, id 1, no tag, uid, pid 0, the notification, this user,
        // no group key, and the post time.
        return new StatusBarNotification(packageName, packageName, 1, null, uid, 0, notification,
                Process.myUserHandle(), null, postTime);
    }

    /** Posts to the listener as the system does: the notification becomes active, then the callback. */
    private static void post(FlowNotificationListenerService listener, StatusBarNotification sbn) {
        // Made active first, so getActiveNotifications already contains it while the callback
        // runs.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        Host.settle();
    }

    /** The system's answer to cancelNotification: a removal callback for each notification no longer active. */
    private static void systemRemovesCancelled(FlowNotificationListenerService listener, StatusBarNotification... posted) {
        for (StatusBarNotification sbn : posted) {
            // Matches keys against the string form of the active list; a key that no longer
            // appears means the service cancelled that notification.
            if (!Arrays.asList(listener.getActiveNotifications()).toString().contains(sbn.getKey())) {
                listener.onNotificationRemoved(sbn);
            }
        }
        Host.settle();
    }

    @Test
    public void notificationsShowAsCardsThatOpenOrClearTheirApp() {
        Host.installApp("com.example.chat", "Chat", false);
        Host.installApp("com.example.mail", "Mail", false);
        LauncherActivity activity = FeedHost.startLauncher();
        // Notification access granted: the system binds the listener.
        this.listener = Robolectric.buildService(FlowNotificationListenerService.class).create();
        FlowNotificationListenerService listener = this.listener.get();
        long now = System.currentTimeMillis();
        StatusBarNotification chat = notification("com.example.chat", 10101, "Anna", "Lunch at noon?", true, now - 60000);
        StatusBarNotification mail = notification("com.example.mail", 10102, "Invoice", "Your invoice is ready", false, now);

        post(listener, chat);
        post(listener, mail);
        String chatKey = "com.example.chat_1_" + chat.getPostTime();
        String mailKey = "com.example.mail_1_" + mail.getPostTime();
        // Newest first: mail was posted now, chat 60000 ms (one minute) earlier.
        assertEquals(Arrays.asList(mailKey, chatKey), FeedHost.cardKeys(activity));
        assertEquals(Arrays.asList("Chat"), Host.texts(FeedHost.card(activity, chatKey), R.id.notification_app_name));
        assertEquals(Arrays.asList("Anna"), Host.texts(FeedHost.card(activity, chatKey), R.id.notification_title));
        assertEquals(Arrays.asList("Lunch at noon?"), Host.texts(FeedHost.card(activity, chatKey), R.id.notification_text));
        // Each card's view holder is kept under the tag_view_holder tag.
        NotificationAdapter.ViewHolder holder = (NotificationAdapter.ViewHolder) FeedHost.card(activity, chatKey).getTag(R.id.tag_view_holder);
        assertEquals("Reply", holder.actionButtons.get(0).getText().toString());

        // A tap opens the app; the notification cancels itself.
        FeedHost.tap(activity, FeedHost.card(activity, chatKey));
        // The tap must start the activity named by chat's content intent. Chat is auto-cancel, so
        // it is expected to leave the active list.
        assertEquals("com.example.chat.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        systemRemovesCancelled(listener, chat, mail);
        // Only mail remains: it is not auto-cancel, so the tap on chat left it alone.
        assertEquals(Collections.singletonList(mailKey), FeedHost.cardKeys(activity));

        // A swipe clears it from the status bar.
        FeedHost.swipe(activity, FeedHost.card(activity, mailKey));
        systemRemovesCancelled(listener, chat, mail);
        // A swipe clears even a notification that isn't auto-cancel, leaving nothing active and no
        // cards.
        assertEquals(0, listener.getActiveNotifications().length);
        assertEquals(Collections.emptyList(), FeedHost.cardKeys(activity));
    }

    @Test
    public void notificationWhoseLargeIconIsAnIconShowsAsACard() {
        Host.installApp("com.example.chat", "Chat", false);
        LauncherActivity activity = FeedHost.startLauncher();
        this.listener = Robolectric.buildService(FlowNotificationListenerService.class).create();
        StatusBarNotification chat = notification("com.example.chat", 10101, "Anna", "Lunch at noon?", true, System.currentTimeMillis());
        // Newer platforms keep the large icon as an Icon rather than a Bitmap.
        chat.getNotification().extras.putParcelable(Notification.EXTRA_LARGE_ICON, Icon.createWithResource(context, android.R.drawable.sym_def_app_icon));

        // Posted the same way as in the first test; the card must still appear despite the
        // Icon-typed large icon.
        post(this.listener.get(), chat);
        assertEquals(Collections.singletonList("com.example.chat_1_" + chat.getPostTime()), FeedHost.cardKeys(activity));
    }
}
