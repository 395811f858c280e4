/*
 * Builds the HTML announcement sent for a test run event. createAnnouncement takes the run from
 * the notification data, maps the event id to an EventType, and derives the headline label from
 * that type and the run's status. It then shares one HTMLBuilder between a TestRunRenderer, a
 * NotificationRendererWorker and a TestRunFieldsRendererWorker, so all three append to the same
 * content. The subject comes from a placeholder template that AnnouncementSubjectParser resolves
 * against the event.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.ui.server.testing.TestRunRenderer;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.psvn.core.internal.notifications.AnnouncementSubjectParser;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunNotificationRenderer implements INotificationRenderer {

    /**
     * Maps event ids to labels; each label is looked up through Localization once, when the enum
     * class is initialized, and is reused for every announcement after that.
     */
    enum EventType {

        UPDATED("testrun-updated", Localization.getString("activity.testrunOrPlan.type.updated")),
        STATUS_CHANGED("testrun-status-changed", Localization.getString("activity.testrunOrPlan.type.status-changed")),
        /**
         * Uses the same label key as STATUS_CHANGED; getLabel replaces both with the run's status
         * label when a status is present.
         */
        FINISHED("testrun-finished", Localization.getString("activity.testrunOrPlan.type.status-changed")),
        DELETED("testrun-deleted", Localization.getString("activity.testrunOrPlan.type.deleted"));

        EventType(@NotNull String eventId, @NotNull String label) {
            this.eventId = eventId;
            this.label = label;
        }

        private final String eventId;
        private final String label;

        public String getLabel() {
            return this.label;
        }

        /**
         * Linear search over the constants; an unknown id throws IllegalArgumentException, which
         * propagates out of createAnnouncement, so no announcement is produced.
         */
        public static EventType fromEventId(@NotNull String eventId) {
            for (EventType eventType : values()) {
                if (eventType.eventId.equals(eventId)) {
                    return eventType;
                }
            }
            throw new IllegalArgumentException("eventId is unknown: " + eventId);
        }
    }

    @Override
    public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception {
        return createAnnouncement(notifEvent);
    }

    @Override
    public Announcement createAnnouncement(INotificationEvent event) throws Exception {
        IPObject after;
        IPObjectNotificationData notNData = (IPObjectNotificationData) event.getNotificationData();
        // For a delete the before state is rendered, and the after state is not read.
        if (notNData.isDelete()) {
            after = notNData.getBefore();
        } else {
            after = notNData.getAfter();
        }
        // Both casts assume the event carries IPObjectNotificationData about a test run; any other
        // data fails here with ClassCastException.
        ITestRun testRun = (ITestRun) after;
        ServerUiContext uiContext = (ServerUiContext) ServerUiContext.getInstance();
        HTMLBuilder builder = (HTMLBuilder) uiContext.createHtmlBuilderFor().notifications();
        TestRunRenderer renderer = new TestRunRenderer(testRun, builder);
        EventType eventType = EventType.fromEventId(event.getId());
        String label = getLabel(eventType, testRun);
        // Every event type except DELETED renders with a link.
        boolean hasLink = eventType != EventType.DELETED;
        NotificationRendererWorker worker = new NotificationRendererWorker(label, false, hasLink, renderer, builder, new TestRunFieldsRendererWorker(notNData, renderer, builder));
        Announcement ann = new Announcement();
        ann.setSubject(getDefaultSubject(event));
        ann.setContentType("text/html; charset=utf-8");
        ann.setContent(worker.renderContent());
        return ann;
    }

    @NotNull
    private static String getDefaultSubject(@NotNull INotificationEvent event) {
        String by = Localization.getString("notifications.by");
        // The localized "by" text is inserted first, and the $...$ placeholders are left for the
        // parser. With "by" as that text, the template becomes "$TESTRUN_EVENT_NAME$:
        // $TESTRUN_LABEL$ [by $EVENT_USER_ID$]".
        String rawSubject = String.format("$TESTRUN_EVENT_NAME$: $TESTRUN_LABEL$ [%s $EVENT_USER_ID$]", by);
        return AnnouncementSubjectParser.parseSubject(rawSubject, event);
    }

    @Nullable
    private static String getLabel(@NotNull EventType eventType, @NotNull ITestRun testRun) {
        JSEnumOption status = TestRunRenderer.transformInstance(testRun).getStatus();
        String label = eventType.getLabel();
        if ((eventType == EventType.STATUS_CHANGED || eventType == EventType.FINISHED) && status != null) {
            label = status.getLabel();
        }
        return label;
    }

}
