package com.larvalabs.flow.service;

import android.content.Context;
import android.text.Spanned;

import com.larvalabs.flow.DataService;
import com.larvalabs.flow.DatabaseManager;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.model.Item;
import com.larvalabs.flow.util.LinkUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the services that load a user's feed into Items. UpdateServiceJob runs an update as
 * setCancelDelegate, startUpdate, loadItemsFromService, finishUpdate; the like, secondary and
 * swipe-away jobs call the matching actions. A service that doesn't offer an action keeps the
 * default here, which reports it as not done.
 */
public abstract class FlowService {

    /**
     * Asked by the service while it loads whether it should stop early.
     */
    public interface CancelDelegate {
        boolean isServiceUpdateCancelled();
    }

    /**
     * Where an author's profile opens: a deep link into the service's app (may be null) and a web
     * page as fallback.
     */
    public static class UserProfileLinks {
        private String appUrl;
        private String webUrl;

        public UserProfileLinks(String appUrl, String webUrl) {
            this.appUrl = appUrl;
            this.webUrl = webUrl;
        }

        public boolean hasAppSpecificUrl() {
            return appUrl != null;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public String getWebUrl() {
            return webUrl;
        }
    }

    private CancelDelegate cancelDelegate;

    private int itemsAdded = 0;
    private int itemsHandled = 0;

    /**
     * Fetches the user's feed and stores each post through addOrUpdateItem. Blocks until done.
     */
    public abstract void loadItemsFromService(Context context);

    public boolean isSupportsLiking() {
        return false;
    }

    public boolean likeOnService(Context context, Item item) {
        return false;
    }

    public boolean unlikeOnService(Context context, Item item) {
        return false;
    }

    public boolean isSupportsSecondaryAction() {
        return false;
    }

    public boolean doSecondaryActionOnService(Context context, Item item) {
        return false;
    }

    public boolean undoSecondaryActionOnService(Context context, Item item) {
        return false;
    }

    /**
     * Action on the service when the user swipes an item away, e.g. mark as read.
     */
    public boolean doSwipeAwayAction(Context context, Item item) {
        return false;
    }

    public boolean undoSwipeAwayAction(Context context, Item item) {
        return false;
    }

    /**
     * Content is plain text by default; its URLs become short links.
     */
    public Spanned processContentForDetailView(String content) {
        return LinkUtils.linkifyWithShortUrls(content == null ? "" : content);
    }

    public abstract int getLoginWelcomeStringResource();

    /**
     * Drawable shown left of the connect button, or 0 for none.
     */
    public abstract int getLoginButtonImageResource();

    public abstract int getServiceMainColor();

    public String getLoginConnectMessage(Context context) {
        return "Connect " + getDisplayName();
    }

    public String getLoginDisconnectMessage(Context context) {
        return "Disconnect " + getDisplayName();
    }

    private String getDisplayName() {
        DataService.DataType type = getType();
        return type == null ? "" : StringUtils.capitalize(type.getServiceId());
    }

    /**
     * Stores a test account's credentials in the given context. Services without one throw.
     */
    public void setupTestUser(Context context) throws NoTestUserDefinedForService {
        throw new NoTestUserDefinedForService();
    }

    public boolean isOpenDirectlyInAppDefault() {
        return true;
    }

    public boolean supportsUserLinks() {
        return false;
    }

    /**
     * Services that support user links override this. Here there is no profile to link to.
     */
    public UserProfileLinks getLinkToUserProfile(String username) {
        return new UserProfileLinks(null, null);
    }

    /**
     * The data type whose shared service is of this class. Other instances (e.g. the ones the
     * feeds screen creates) map to the same type.
     */
    public DataService.DataType getType() {
        for (DataService.DataType type : DataService.DataType.values()) {
            FlowService service = type.getService();
            if (service != null && service.getClass() == getClass()) {
                return type;
            }
        }
        return null;
    }

    public void setCancelDelegate(CancelDelegate cancelDelegate) {
        this.cancelDelegate = cancelDelegate;
    }

    public void startUpdate() {
        itemsAdded = 0;
        itemsHandled = 0;
    }

    /**
     * @return the number of new items stored since startUpdate.
     */
    public int finishUpdate() {
        log("Update finished: " + itemsAdded + " added of " + itemsHandled + " items.");
        return itemsAdded;
    }

    /**
     * @return the number of items stored or updated since startUpdate.
     */
    public int getItemCount() {
        return itemsHandled;
    }

    protected boolean isCancelled() {
        return cancelDelegate != null && cancelDelegate.isServiceUpdateCancelled();
    }

    protected void addOrUpdateItem(Item item) {
        DatabaseManager.Result result = DatabaseManager.getInstance().addOrUpdateItem(item);
        itemsAdded += result.added;
        itemsHandled++;
    }

    protected void log(String message) {
        Util.log(getClass().getSimpleName() + ": " + message);
    }

    protected void warn(String message) {
        Util.warn(getClass().getSimpleName() + ": " + message);
    }

    protected void error(String message, Throwable e) {
        Util.error(getClass().getSimpleName() + ": " + message, e);
    }

    protected void error(Throwable e) {
        Util.error(e);
    }
}
