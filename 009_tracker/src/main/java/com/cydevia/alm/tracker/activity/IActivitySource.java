package com.cydevia.alm.tracker.activity;

import com.cydevia.core.util.types.Text;

import java.util.List;

/**
 * An Activity Source class must implement this interface and must be registered in {@link IActivityStreamService#registerSource(IActivitySource)}
 */
public interface IActivitySource {

    // ------ Basic methods ------

    /**
     * Quick and simple method to provide source ID without registry. It must be an alphanumeric identifier.
     * This is the ID assigned to the registered activity.
     */
    String getId();

    /**
     * This method provides prefix that should be used for all activities from this source.
     * The prefix is an arbitrary string value. Can be also empty String if no prefix should be used.
     * 
     * method must execute quickly! Result should be cached inside!
     */
    String getPrefix();

    /**
     * Returns types of activities provided by this source. The types don't need to have the prefix
     * from {@link #getPrefix()}.
     * 
     * method must execute quickly! Result should be cached inside!
     */
    List<String> getTypes();

    // ------ Methods for reading data ------

    /**
     * Tells if a user data from the given activity is readable to the current user. 
     * 
     * @param activity
     */
    boolean canCurrentUserReadActivity(Activity activity);

    /**
     * Check if current user can add comments to the given activity.
     * 
     * @param activity
     */
    boolean canCurrentUserAddComment(Activity activity);

    /**
     * Checks if commenting is enabled.
     */
    boolean canComment();

    /**
     * Returns a list of comments for the given activity.
     */
    List<ActivityComment> getComments(Activity activity);

    // ------ Methods for updating data ------

    /**
     * Adds a comment of the given activity.
     * 
     * @param activity
     * @param comment
     */
    void addComment(Activity activity, Text comment);

    // ------ Methods for clean up job ------

    /**
     * Returns number of days specifying how old activities are removed during a clean up.
     * 
     * @return value in days, <code>null</code> for no expiration
     */
    Integer getHistoryLimitDays(String type);

    /**
     * Returns number of activities limiting number from source during a clean up.
     * 
     * @return number of activities; the newest ones are kept, <code>null</code> for no limit
     */
    Integer getHistoryLimitCount(String type);

    // ------ Methods for registry ------

    /**
     * Called after this source was registered by the activity stream service.
     */
    void registered(IActivityStreamService service);

}
