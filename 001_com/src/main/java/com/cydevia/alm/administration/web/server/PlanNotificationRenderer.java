/*
 * Turns a plan notification event into an HTML announcement. The event id is mapped to an event
 * type, and the plan is taken from the before state for deletes and from the after state
 * otherwise. A plan renderer in email mode, the page worker and the plan field worker all write
 * into one notifications HTML builder. The subject comes from a template whose placeholders the
 * subject parser fills from the event, and the content is marked as UTF-8 HTML.
 */
package com.cydevia.alm.administration.web.server;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.plans.PlanRenderer;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.psvn.core.internal.notifications.AnnouncementSubjectParser;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationRenderer;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanNotificationRenderer implements INotificationRenderer {

    /**
     * Each constant pairs an event id with a localized label; the labels are looked up once, when
     * the enum class is initialized.
     */
    enum EventType {
        CREATED(
                "plan-created",
                Localization.getString("activity.testrunOrPlan.type.created")),
        UPDATED(
                "plan-updated",
                Localization.getString("activity.testrunOrPlan.type.updated")),
        STATUS_CHANGED(
                "plan-status-changed",
                Localization.getString("activity.testrunOrPlan.type.status-changed")),
        DELETED(
                "plan-deleted",
                Localization.getString("activity.testrunOrPlan.type.deleted")),
        WORKITEM_ADDED(
                "plan-workitem-added",
                Localization.getString("activity.plan.type.workitem-added")),
        WORKITEM_REMOVED(
                "plan-workitem-removed",
                Localization.getString("activity.plan.type.workitem-removed"));

        private final String eventId;
        private final String label;

        private EventType(String eventId, String label) {
            this.eventId = eventId;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Searches the constants in order; an unknown id, null included, throws
         * IllegalArgumentException, and createAnnouncement passes that exception on.
         */
        public static EventType fromEventId(String eventId) {
            for (EventType eventType : EventType.values()) {
                if (eventType.eventId.equals(eventId)) {
                    return eventType;
                }
            }
            throw new IllegalArgumentException("eventId is unknown: " + eventId);
        }
    }

    public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception {
        // The target user is not used, so every recipient gets the same content.
        return createAnnouncement(notifEvent);
    }

    public Announcement createAnnouncement(INotificationEvent event) throws Exception {
        IPObjectNotificationData data = (IPObjectNotificationData) event.getNotificationData();
        // The event data is cast to a plan, the before state for deletes and the after state
        // otherwise.
        IPlan plan = (IPlan) (data.isDelete() ? data.getBefore() : data.getAfter());

        HTMLBuilder builder = (HTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().notifications();

        PlanRenderer renderer = new PlanRenderer(PlanRenderer.Type.EMAIL, plan, builder);

        // An unknown event id fails here, before any announcement is created.
        EventType eventType = EventType.fromEventId(event.getId());
        String label = getLabel(eventType, plan);
        // A deleted plan's label and summary are rendered without links.
        boolean withLink = eventType != EventType.DELETED;
        NotificationRendererWorker worker = new NotificationRendererWorker(
                label, true, withLink, renderer, builder, new PlanFieldsRendererWorker(data, renderer, builder));

        Announcement ann = new Announcement();

        String subject = getDefaultSubject(event);
        ann.setSubject(subject);
        ann.setContentType("text/html; charset=utf-8");
        ann.setContent(worker.renderContent());
        return ann;
    }

    @NotNull
    private static String getDefaultSubject(@NotNull INotificationEvent event) {
        String by = Localization.getString("notifications.by");
        // The %s receives the localized "by" word, and the $...$ placeholders are left for the
        // parser, giving for example "$PLAN_EVENT_NAME$: $PLAN_LABEL$ [by $EVENT_USER_ID$]".
        String rawSubject = String.format("$PLAN_EVENT_NAME$: $PLAN_LABEL$ [%s $EVENT_USER_ID$]", by);
        return AnnouncementSubjectParser.parseSubject(rawSubject, event);
    }

    @Nullable
    private static String getLabel(@NotNull EventType eventType, @NotNull IPlan plan) {
        JSEnumOption status = PlanRenderer.transformInstance(plan).getStatus();
        String label = eventType.getLabel();
        if (eventType == EventType.STATUS_CHANGED && status != null) {
            label = status.getLabel();
        }
        return label;
    }
}
