/*
 * Builds smart hyperlinks to work items under the "workitem" prototype, with short and long
 * display options. References are created in the scope's project. The long option renders the item
 * with its icon and title, and the short option with the icon only.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLink extends AbstractObjectModelLink<WorkItem, WorkItemReference, ShortAndLongOption> {

    public WorkItemLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, ShortAndLongOption.values());
    }

    private WorkItemLink() {
    }

    @Override
    public @NotNull LinkTypeEnum type() {
        return LinkTypeEnum.workItem;
    }

    @Override
    protected @NotNull String getPrototype() {
        return "workitem"; //$NON-NLS-1$
    }

    @Override
    protected @NotNull WorkItemReference createReference(@NotNull final String name, @Nullable final String revision) {
        // Needs scope to be set before this runs, otherwise dereferencing it throws; the project
        // id is passed through ObjectUtils.notNull.
        return new WorkItemReference(ObjectUtils.notNull(scope.projectId()), name, revision, null);
    }

    @Override
    protected @Nullable Renderer<?> createRenderVersion(@NotNull WorkItem workItem, @NotNull final ShortAndLongOption option) {
        if (option == ShortAndLongOption.LONG) {
            return workItem.render().withIcon(true).withTitle();
        } else if (option == ShortAndLongOption.SHORT) {
            return workItem.render().withIcon(true);
        }
        // Reached only for an option that is neither LONG nor SHORT; no renderer is produced.
        return null;
    }

}
