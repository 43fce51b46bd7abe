package com.larvalabs.flow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.larvalabs.flow.event.ItemMarkReadUndoEvent;
import com.larvalabs.flow.event.ItemMarkedReadEvent;
import com.larvalabs.flow.event.LikeItemOnServiceEvent;
import com.larvalabs.flow.event.RefreshAllDataServiceRequestEvent;
import com.larvalabs.flow.event.RefreshAllRequestEvent;
import com.larvalabs.flow.event.RequestDataUpdateEvent;
import com.larvalabs.flow.event.RequestWeatherUpdateEvent;
import com.larvalabs.flow.event.SecondaryActionForItemOnServiceEvent;
import com.larvalabs.flow.job.DoSecondaryActionItemJob;
import com.larvalabs.flow.job.LikeItemJob;
import com.larvalabs.flow.job.RefreshCompleteJob;
import com.larvalabs.flow.job.SwipeAwayActionJob;
import com.larvalabs.flow.job.UpdateNewsJob;
import com.larvalabs.flow.job.UpdateServiceJob;
import com.larvalabs.flow.job.UpdateWeatherJob;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.service.FacebookService;
import com.larvalabs.flow.service.FeedlyService;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.service.InstagramService;
import com.larvalabs.flow.service.NewsService;
import com.larvalabs.flow.service.RedditService;
import com.larvalabs.flow.service.TumblrService;
import com.larvalabs.flow.service.TwitterService;
import com.larvalabs.flow.util.Connectivity;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

/**
 * Runs all network work of the app as jobs. Requests arrive as EventBus events, or as the
 * "service" extra of the start intent when an alarm fires (see SystemAlarmReceiver).
 */
public class DataService extends Service {

    /**
     * Values of the "service" extra besides a service id.
     */
    public static final String SERVICE_WEATHER = "weather";
    public static final String SERVICE_ALL = "allServices";

    /**
     * The data sources. The id is stored as an Item's serviceType and used in preference keys and
     * alarm actions, so it must not change and must not contain "_". The order of the first five
     * follows LauncherActivity's feed filter buttons.
     */
    public enum DataType {
        TWITTER("twitter", FeedsActivity.FeedType.TWITTER),
        TUMBLR("tumblr", FeedsActivity.FeedType.TUMBLR),
        FEEDLY("feedly", FeedsActivity.FeedType.FEEDLY),
        REDDIT("reddit", FeedsActivity.FeedType.REDDIT),
        INSTAGRAM("instagram", FeedsActivity.FeedType.INSTAGRAM),
        FACEBOOK("facebook", null),
        NEWS("news", null);

        private final String serviceId;

        /**
         * The services screen entry of this type, or null when that screen has none.
         */
        public final FeedsActivity.FeedType onboardingFeedType;

        private FlowService service;

        DataType(String serviceId, FeedsActivity.FeedType onboardingFeedType) {
            this.serviceId = serviceId;
            this.onboardingFeedType = onboardingFeedType;
        }

        public String getServiceId() {
            return serviceId;
        }

        /**
         * @return the type with this id, or null for an unknown or null id.
         */
        public static DataType fromString(String serviceId) {
            for (DataType type : values()) {
                if (type.serviceId.equals(serviceId)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * The one service instance of this type, shared by all jobs.
         */
        public synchronized FlowService getService() {
            if (service == null) {
                switch (this) {
                    case TWITTER:
                        service = new TwitterService();
                        break;
                    case TUMBLR:
                        service = new TumblrService();
                        break;
                    case FEEDLY:
                        service = new FeedlyService();
                        break;
                    case REDDIT:
                        service = new RedditService();
                        break;
                    case INSTAGRAM:
                        service = new InstagramService();
                        break;
                    case FACEBOOK:
                        service = new FacebookService();
                        break;
                    case NEWS:
                        service = new NewsService();
                        break;
                }
            }
            return service;
        }

        /**
         * Whether this build offers the type (and its settings screen). Whether the user has it
         * switched on is AppSettings.isDataTypeEnabled.
         */
        public boolean isEnabled() {
            return true;
        }
    }

    private JobManager jobManager;

    private AppSettings settings;

    @Override
    public void onCreate() {
        super.onCreate();
        Util.log("DataService created.");
        settings = new AppSettings(this);
        jobManager = new JobManager(getApplicationContext());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        jobManager.stop();
        Util.log("DataService destroyed.");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Alarm starts carry the "service" extra: "weather", "allServices" or a service id. Service
     * updates are skipped off WiFi when the user allows updates only on WiFi.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String serviceExtra = intent == null ? null : intent.getStringExtra(AppSettings.EXTRA_SERVICE);
        if (serviceExtra != null) {
            Util.log("DataService started for " + serviceExtra);
            if (SERVICE_WEATHER.equals(serviceExtra)) {
                jobManager.addJobInBackground(new UpdateWeatherJob(getApplicationContext()));
            } else if (settings.isUpdateOnOnWifiEnabled() && !Connectivity.isConnectedWifi(this)) {
                Util.log("Not on WiFi, skipping scheduled update of " + serviceExtra);
            } else if (SERVICE_ALL.equals(serviceExtra)) {
                refreshAll();
            } else {
                DataType type = DataType.fromString(serviceExtra);
                if (type != null && type.isEnabled() && settings.isDataTypeEnabled(type)) {
                    updateType(type);
                } else {
                    Util.log("No enabled data type for " + serviceExtra);
                }
            }
        }
        return START_STICKY;
    }

    public void onEvent(RefreshAllRequestEvent event) {
        refreshAll();
    }

    public void onEvent(RefreshAllDataServiceRequestEvent event) {
        refreshAll();
    }

    public void onEvent(RequestDataUpdateEvent event) {
        if (event.type != null) {
            updateType(event.type);
        }
    }

    public void onEvent(RequestWeatherUpdateEvent event) {
        jobManager.addJobInBackground(new UpdateWeatherJob(getApplicationContext()));
    }

    public void onEvent(LikeItemOnServiceEvent event) {
        if (event.item != null) {
            jobManager.addJobInBackground(new LikeItemJob(getApplicationContext(), event.item, event.likeItem));
        }
    }

    public void onEvent(SecondaryActionForItemOnServiceEvent event) {
        if (event.item != null) {
            jobManager.addJobInBackground(new DoSecondaryActionItemJob(getApplicationContext(), event.item, event.doAction));
        }
    }

    public void onEvent(ItemMarkedReadEvent event) {
        queueSwipeAwayAction(event.item, true);
    }

    public void onEvent(ItemMarkReadUndoEvent event) {
        queueSwipeAwayAction(event.item, false);
    }

    private void queueSwipeAwayAction(Item item, boolean swipedAway) {
        if (item == null) {
            return;
        }
        DataType type = item.getServiceType();
        if (type != null && settings.isSwipeAwayActionEnabled(type)) {
            jobManager.addJobInBackground(new SwipeAwayActionJob(getApplicationContext(), item, swipedAway));
        }
    }

    /**
     * Queues one update per enabled type in a new group, followed by the group's
     * RefreshCompleteJob, which announces the end of the refresh.
     */
    private void refreshAll() {
        String groupId = "refreshAll-" + System.currentTimeMillis();
        Util.log("Queueing full refresh " + groupId);
        for (DataType type : DataType.values()) {
            if (!type.isEnabled() || !settings.isDataTypeEnabled(type)) {
                continue;
            }
            if (type == DataType.NEWS) {
                jobManager.addJobInBackground(new UpdateNewsJob(getApplicationContext(), groupId));
            } else {
                jobManager.addJobInBackground(new UpdateServiceJob(getApplicationContext(), type, groupId));
            }
        }
        jobManager.addJobInBackground(new RefreshCompleteJob(groupId));
    }

    /**
     * An ungrouped update: its result is shown as soon as it is in.
     */
    private void updateType(DataType type) {
        if (type == DataType.NEWS) {
            jobManager.addJobInBackground(new UpdateNewsJob(getApplicationContext()));
        } else {
            jobManager.addJobInBackground(new UpdateServiceJob(getApplicationContext(), type));
        }
    }
}
