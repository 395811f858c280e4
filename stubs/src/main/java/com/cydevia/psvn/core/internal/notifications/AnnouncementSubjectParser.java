// Stand-in for the host's filling of the $NAME$ placeholders of an announcement subject from the event.
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnnouncementSubjectParser {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Z_]+)\\$");

    private AnnouncementSubjectParser() {
    }

    /**
     * Replaces $EVENT_USER_ID$ by the id of the user who caused the event, $..._EVENT_NAME$ by the event's name and
     * $..._LABEL$ by the id and title of the object the event is about; other placeholders stay.
     */
    public static String parseSubject(String rawSubject, INotificationEvent event) {
        Matcher m = PLACEHOLDER.matcher(rawSubject);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value;
            if (name.equals("EVENT_USER_ID")) {
                value = event.getUserId();
            } else if (name.endsWith("EVENT_NAME")) {
                value = event.getName();
            } else if (name.endsWith("_LABEL")) {
                value = label(event.getNotificationData());
            } else {
                value = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String label(INotificationData data) {
        if (!(data instanceof IPObjectNotificationData)) {
            return "";
        }
        IPObject object = ((IPObjectNotificationData) data).getTargetObject();
        if (object == null) {
            return "";
        }
        String id = object.getLocalId() != null ? object.getLocalId().getObjectName() : null;
        Object title = object.getValue("title");
        if (title == null) {
            title = object.getValue("name");
        }
        if (id == null) {
            return title == null ? "" : title.toString();
        }
        return title == null ? id : id + " - " + title;
    }
}
