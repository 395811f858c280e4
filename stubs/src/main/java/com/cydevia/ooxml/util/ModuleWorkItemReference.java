// Stand-in for the host OOXML library's reference to a work item placed in a document: the element
// id "cydevia_wiki macro name=module-workitem;params=id=..|project=..|layout=..|level=.." of a module page.
package com.cydevia.ooxml.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleWorkItemReference {

    private static final String PREFIX = "cydevia_wiki macro name=module-workitem;params=";

    private final WorkItemId workItemId;
    private final int layout;
    private final int level;
    private final boolean external;
    private final String revision;

    public ModuleWorkItemReference(WorkItemId workItemId, int layout, int level, boolean external, String revision) {
        this.workItemId = workItemId;
        this.layout = layout;
        this.level = level;
        this.external = external;
        this.revision = revision;
    }

    public WorkItemId getWorkItemId() {
        return workItemId;
    }

    public int getLevel() {
        return level;
    }

    public ModuleWorkItemReference changeLevel(int newLevel) {
        return new ModuleWorkItemReference(workItemId, layout, newLevel, external, revision);
    }

    /** The element id of a heading: only the work item id. */
    public static String createHeadingRef(WorkItemId workItemId) {
        return PREFIX + "id=" + workItemId.getWorkItemId();
    }

    /** The element id; the project is written only when it differs from the module's project. */
    public String toString(String moduleProjectId) {
        StringBuilder sb = new StringBuilder(PREFIX).append("id=").append(workItemId.getWorkItemId());
        if (external) {
            sb.append("|external=true");
        }
        String projectId = workItemId.getProjectId();
        if (projectId != null && !projectId.equals(moduleProjectId)) {
            sb.append("|project=").append(projectId);
        }
        if (layout > 0) {
            sb.append("|layout=").append(layout);
        }
        if (level > 0) {
            sb.append("|level=").append(level);
        }
        if (revision != null) {
            sb.append("|revision=").append(revision);
        }
        return sb.toString();
    }

    /** Null when the id is not a work item element id. */
    public static ModuleWorkItemReference fromString(String elementId, String moduleProjectId) {
        if (elementId == null || !elementId.startsWith(PREFIX)) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String param : elementId.substring(PREFIX.length()).split("\\|")) {
            int i = param.indexOf('=');
            if (i > 0) {
                params.put(param.substring(0, i), param.substring(i + 1));
            }
        }
        String id = params.get("id");
        if (id == null || id.isEmpty()) {
            return null;
        }
        String projectId = params.containsKey("project") ? params.get("project") : moduleProjectId;
        return new ModuleWorkItemReference(new WorkItemId(projectId, id), toInt(params.get("layout")), toInt(params.get("level")),
                "true".equals(params.get("external")), params.get("revision"));
    }

    private static int toInt(String s) {
        try {
            return s != null ? Integer.parseInt(s) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
