package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ActivityHelper {

    @NotNull
    private final IActivityStreamService activityService;
    private final ITrackerService trackerService;

    public ActivityHelper(@NotNull IActivityStreamService activityService) {
        this.activityService = activityService;
        // Without an initialized platform no tracker service is looked up, so getWorkItem returns
        // null and no fields are ever restricted.
        trackerService = PlatformContext.isInitialized() ? (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class) : null;
    }

    /**
     * Returns the same activity when nothing is denied, otherwise a clone whose info lacks the
     * denied fields' markup.
     */
    @NotNull
    public Activity getRestrictedActivity(@NotNull Activity activity)  {
        List<String> readDenied = getReadDeniedFields(activity);
        if (readDenied.isEmpty()) {
            return activity;
        }
        // Denied fields are found by comparing each changed field id with the "id" attribute of a
        // div in the info HTML.
        Text restricted = getRestrictedText(activity.getInfo(), readDenied);
        return activity.cloneWithInfo(restricted);
    }

    @NotNull
    private Text getRestrictedText(@NotNull Text info, @NotNull List<String> deniedFields)  {
        String content = info.getContent();
        Document doc = HTMLHelper.parseHTMLAsDOM(content);
        for(String field : deniedFields) {
            Node node = getNodeForField(doc, field);
            // A field with no matching div is skipped; a node without a parent is left in place,
            // since it cannot be removed.
            if (node != null && node.getParentNode() != null) {
                node.getParentNode().removeChild(node);
            }
        }
        return HTMLHelper.writeBodyContentToText(doc);
    }

    @Nullable
    private Node getNodeForField(@NotNull Document doc, @NotNull String field) {
        // Returns the first div whose id matches; any later div with the same id stays in the
        // text.
        List<Node> nodes = DOMHelper.getNodes(doc.getElementsByTagName("div"));
        for(Node node : nodes) {
            Node attr = node.getAttributes().getNamedItem("id");
            if (attr != null && field.equals(attr.getNodeValue())) {
                return node;
            }
        }
        return null;
    }

    @NotNull
    private List<String> getReadDeniedFields(@NotNull Activity activity) {
        List<String> deniedFields = new ArrayList<String>();
        // If there are no changed fields, or the work item cannot be resolved, the list stays
        // empty and nothing is hidden.
        IWorkItem wi = activity.getChangedFields().isEmpty() ? null : getWorkItem(activity);
        if (wi != null) {
            for(String field : activity.getChangedFields()) {
                // Read permission is checked per changed field, on the work item as the tracker
                // service returns it.
                if (!wi.can().readKey(field)) {
                        deniedFields.add(field);
                }
            }
            return deniedFields;
        }
        return deniedFields;
    }

    @Nullable
    public IWorkItem getWorkItem(@NotNull Activity activity) {
        Map<String, ActivityCustomValue> values = activity.getCustomValues();
        IContextId contextId = activity.getContextId();
        UserAndProjectResolver resolver = activityService.getUserAndProjectResolver();
        String projectId = resolver.getProjectIdForContextId(contextId);
        ActivityCustomValue id = values.get("id");
        // A null, empty or whitespace-only "id" value, or an unknown project, gives null rather
        // than a lookup.
        if (projectId != null && id != null && id.getValue() != null && !id.getValue().trim().isEmpty() && trackerService != null) {
            return trackerService.getWorkItem(projectId, id.getValue());
        }
        return null;
    }
}
