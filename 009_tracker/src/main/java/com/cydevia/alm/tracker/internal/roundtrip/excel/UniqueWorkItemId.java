package com.cydevia.alm.tracker.internal.roundtrip.excel;

import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A work item id that stays unique across projects: project id and work item id, written as
 * "projectId/workItemId" into the hidden id column of a round-trip sheet.
 */
public class UniqueWorkItemId {

    /**
     * fromString splits at the first '/', so a '/' inside a project id would shift the split and
     * give a different project and work item id.
     */
    private static final char SEPARATOR = '/';

    @NotNull
    private final String projectId;
    @NotNull
    private final String workItemId;

    public UniqueWorkItemId(@NotNull IWorkItem workItem) {
        this(workItem.getId(), workItem.getProjectId());
    }

    /**
     * The work item id comes first and the project id second, which is the reverse of the
     * "projectId/workItemId" string form.
     */
    public UniqueWorkItemId(@NotNull String workItemId, @NotNull String projectId) {
        this.projectId = projectId;
        this.workItemId = workItemId;
    }

    @NotNull
    public static UniqueWorkItemId fromIds(@NotNull String workItemId, @NotNull String projectId) {
        return new UniqueWorkItemId(workItemId, projectId);
    }

    /**
     * Null for a null or empty text and for a text without both parts.
     */
    @Nullable
    public static UniqueWorkItemId fromString(@Nullable String text) {
        if (text == null) {
            return null;
        }
        // The split is made in the trimmed text at its first separator. For example, " P1/WI-3 "
        // gives project P1 and work item WI-3, and "P1/a/b" gives work item "a/b".
        int index = text.trim().indexOf(SEPARATOR);
        // Index -1 (no separator, or empty text), index 0 (no project part) and a trailing
        // separator (no work item part) all give null.
        if (index <= 0 || index == text.trim().length() - 1) {
            return null;
        }
        return new UniqueWorkItemId(text.trim().substring(index + 1), text.trim().substring(0, index));
    }

    @NotNull
    public String getProjectId() {
        return projectId;
    }

    @NotNull
    public String getWorkItemId() {
        return workItemId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UniqueWorkItemId)) {
            return false;
        }
        UniqueWorkItemId other = (UniqueWorkItemId) obj;
        return projectId.equals(other.projectId) && workItemId.equals(other.workItemId);
    }

    @Override
    public int hashCode() {
        return projectId.hashCode() * 31 + workItemId.hashCode();
    }

    @Override
    public String toString() {
        return projectId + SEPARATOR + workItemId;
    }
}
