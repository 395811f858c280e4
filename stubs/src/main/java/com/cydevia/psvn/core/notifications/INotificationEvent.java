// Stand-in for the host's notification event: which event fired, who caused it, what it carries and the event's configuration.
package com.cydevia.psvn.core.notifications;

import org.w3c.dom.Element;

public interface INotificationEvent {

    String getId();

    /** The event's display name. */
    String getName();

    /** The id of the user who caused the event. */
    String getUserId();

    INotificationData getNotificationData();

    /** The configuration element of the event in the notification targets configuration (may be null). */
    Element getConfig();
}
