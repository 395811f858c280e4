// Stand-in for the host OOXML library's list of work items exported read-only into a Word document; kept in the
// docx as the custom document property "cydevia.readOnlyWorkItems" ("project/id,project/id").
package com.cydevia.ooxml.internal;

import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.LinkedHashSet;
import java.util.Set;

public class WorkItemReadOnlySettings {

    private static final String PROPERTY = "cydevia.readOnlyWorkItems";

    private final Set<WorkItemId> readOnly = new LinkedHashSet<WorkItemId>();

    public void addReadOnlyWorkItem(WorkItemId workItemId) {
        readOnly.add(workItemId);
    }

    public boolean isEmpty() {
        return readOnly.isEmpty();
    }

    public boolean isWorkItemReadOnly(WorkItemId workItemId) {
        return readOnly.contains(workItemId);
    }

    public void serialize(WmlDocument document) {
        StringBuilder sb = new StringBuilder();
        for (WorkItemId id : readOnly) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id.getProjectId()).append('/').append(id.getWorkItemId());
        }
        document.setCustomDocumentProperty(PROPERTY, sb.toString());
    }

    /** Ids without a project are taken as ids in the given project. */
    public static WorkItemReadOnlySettings deserialize(WmlDocument document, String projectId) {
        WorkItemReadOnlySettings settings = new WorkItemReadOnlySettings();
        String text = document.getCustomDocumentProperty(PROPERTY);
        if (text != null) {
            for (String item : text.split(",")) {
                WorkItemId id = WorkItemId.fromString(item, projectId);
                if (id != null) {
                    settings.readOnly.add(id);
                }
            }
        }
        return settings;
    }
}
