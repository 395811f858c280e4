/*
 * Keeps the scope of an original work item reference and the project id of a replacing reference,
 * so callers can ask whether the replacement stays in the original project.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;

import org.jetbrains.annotations.NotNull;

public class DleWorkItemOverwriteContext {
    @NotNull
    private String newProjectId;
    @NotNull
    private Scope originalScope;

    public DleWorkItemOverwriteContext(@NotNull WorkItemReference originalReference, @NotNull WorkItemReference newReference) {
        originalScope = originalReference.scope();
        newProjectId = newReference.projectId();
    }

    public boolean isFromSameScope() {
        // Compares project ids only; for example, both in project "A" gives true.
        return newProjectId.equals(originalScope.projectId());
    }

    @NotNull
    public Scope getOriginalScope() {
        return originalScope;
    }

}
