// Stand-in for the host's notification event: which event fired, who caused it, what it carries and the event's configuration.
package com.cydevia.psvn.core.notifications;

import org.w3c.dom.Element;

public interface INotificationEvent {

    /** The ids of the events notifications can be configured for: those the parts render and the editors offer. */
    java.util.List<String> EVENT_IDS = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
            "workitem-commented", "workitem-status-changed", "workitem-linked", "linked-workitem-updated", "backlinked-workitem-updated",
            "workitem-approval-added", "workitem-approval-changed", "workitem-approval-removed",
            "workitem-attachment-added", "workitem-attachment-updated", "workitem-attachment-removed",
            "document-created", "document-updated", "document-moved", "document-status-changed", "document-commented",
            "document-comment-removed", "document-deleted", "module-deleted",
            "plan-created", "plan-updated", "plan-status-changed", "plan-workitem-added", "plan-workitem-removed", "plan-deleted",
            "testrun-updated", "testrun-status-changed", "testrun-finished", "testrun-deleted"));

    String getId();

    /** The event's display name. */
    String getName();

    /** The id of the user who caused the event. */
    String getUserId();

    INotificationData getNotificationData();

    /** The configuration element of the event in the notification targets configuration (may be null). */
    Element getConfig();
}
