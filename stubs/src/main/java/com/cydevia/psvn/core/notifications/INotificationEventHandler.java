// Stand-in for the host's notification event handler: the ids of the defined notification targets.
package com.cydevia.psvn.core.notifications;

import java.util.Collection;

public interface INotificationEventHandler {

    Collection getTargets();
}
