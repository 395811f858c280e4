// Stand-in for the host's data carried by a notification event (what the event is about).
package com.cydevia.psvn.core.notifications;

public interface INotificationData {
}
