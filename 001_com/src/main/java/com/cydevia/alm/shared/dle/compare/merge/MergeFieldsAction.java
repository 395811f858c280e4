/*
 * Offers and runs a merge action that copies the differing field values from a compared source
 * work item onto its target work item. The nested provider builds the action only when the target
 * document and the current target item can be modified, a source item exists, and at least one
 * candidate field passes the configured include and exclude lists, the comparator's ignore sets
 * and the edit checks. Configuration is loaded before that check, so the check and the later copy
 * filter fields the same way. After the copy, a target that kept any uncopied field is recorded on
 * the executer.
 */
package com.cydevia.alm.shared.dle.compare.merge;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.copy.CopyCommand;
import com.cydevia.alm.shared.api.model.copy.CopyResult;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeAction;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionExecuter;
import com.cydevia.alm.shared.dle.compare.DleWIsMergeActionsFactory;
import com.cydevia.alm.shared.dle.compare.DleWorkItemsComparator;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.ui.shared.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * The fields to merge are the target difference ids captured at creation, narrowed by the
 * inherited includedFields and excludedFields.
 */
public class MergeFieldsAction extends DleWIsMergeActionWithConfigurableFields {
    /**
     * Returned both by the provider's id() and by actionId(), so the factory entry and the created
     * action carry the same identifier.
     */
    public static final String actionId = "com.cydevia.mergeFieldsAction";
    
    /**
     * The constructor is private, so the only instance is the static provider field below.
     */
    static class Provider implements DleWIsMergeActionsFactory.ActionProvider {
        private Provider() {}

        @Override
        @NotNull
        public String id() {
            return actionId;
        }

        @Override
        @Nullable
        public DleWIsMergeAction createAction(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context) {
            InternalWorkItem targetWI = (InternalWorkItem) context.target.workItem;
            if (targetWI == null) {
                return null;
            }
            // Re-read through getReferenceToCurrent so the permission checks and the reference
            // stored in the action apply to the current version rather than the revision the
            // context held.
            targetWI = (InternalWorkItem) targetWI.getReferenceToCurrent().get(targetWI.transaction());
            if (!context.canModifyTargetDocument() || context.target.isExternalWorkItemReference() || !targetWI.can().modify()) {
                return null;
            }
            if (context.source.workItem == null) {
                return null;
            }
            // The source keeps its own reference, which may carry a revision, while the target
            // uses its current reference; the candidate fields are the context's target difference
            // ids.
            MergeFieldsAction action = new MergeFieldsAction(context.source.workItem.getReference(), targetWI.getReferenceToCurrent(), context.targetDifferenceFieldIds);
            // Must run before canModifySomeFields, which reads includedFields and excludedFields
            // set by the configuration.
            loadConfiguration(context, action);
            boolean canModifySomeFields = canModifySomeFields(context, targetWI, action);
            if (!canModifySomeFields) {
                return null;
            }
            return action;
        }
        
        /**
         * Applies the same filters as fieldsIncludedInCopy and fieldsExcludedFromCopy, then
         * returns true at the first field that is both modifiable and editable for the UI role.
         * Example: differences {title, status, description}, included {title, status}, excluded
         * {status} leaves {title}, which must then pass both checks. An empty result returns false
         * and no action is offered.
         */
        private boolean canModifySomeFields(@NotNull DleWIsMergeActionsFactory.MergeActionsContext context, @NotNull InternalWorkItem targetWI, @NotNull MergeFieldsAction action) {
            StrictHashSet<String> includedActionFields = new StrictHashSet<>(context.targetDifferenceFieldIds);
            if (action.includedFields != null) {
                includedActionFields.retainAll(action.includedFields);      // fields explicitly included in configuration
            }
            if (action.excludedFields != null) {
                includedActionFields.removeAll(action.excludedFields);      // fields explicitly excluded in configuration
            }
            includedActionFields.removeAll(DleWorkItemsComparator.IGNORED_FIELDS);          // fields totally ignored during comparison
            includedActionFields.removeAll(DleWorkItemsComparator.MERGE_IGNORED_FIELDS);    // fields ignored during merge
            // Read-only rules depend on the UI role of the comparison context.
            ReadOnlyFields readOnlyFields = targetWI.getReadOnlyFields(context.getUiRole());
            for (String fieldId : includedActionFields) {
                // There is just some field editable - canModifyWI is already checked above
                if (targetWI.fields().get(fieldId).can().modify() && readOnlyFields.isFieldEditable(fieldId)) {
                    return true;
                }
            }
            return false;
        }

        private void loadConfiguration(@NotNull final DleWIsMergeActionsFactory.MergeActionsContext context, @NotNull final MergeFieldsAction action) {
            new GwtIncompatibleHelper<Void, Void>() {
                @Override
                @GwtIncompatible
                public void run() {
                    Element contextConfigurationElement = context.configurationElement;
                    if (contextConfigurationElement != null) {
                        action.configure(contextConfigurationElement);
                    }
                }
            }.run();
        }
    }

    @NotNull
    public static final DleWIsMergeActionsFactory.ActionProvider provider = new Provider();

    WorkItemReference source;
    WorkItemReference target;
    IterableWithSize<String> mergeFieldIds;
    
    /**
     * Leaves source, target and mergeFieldIds null; only the public constructor yields an action
     * that execute can use.
     */
    @SuppressWarnings("unused")
    private MergeFieldsAction() {}
    
    public MergeFieldsAction(@NotNull WorkItemReference source, @NotNull WorkItemReference target, @NotNull IterableWithSize<String> mergeFieldIds) {
        this.source = source;
        this.target = target;
        this.mergeFieldIds = mergeFieldIds;
    }

    @Override
    @NotNull
    public String actionId() {
        return actionId;
    }

    @Override
    public void execute(@NotNull DleWIsMergeActionExecuter executer) {
        // Builds and runs the copy in the executer's transaction; any entry in notCopiedFields
        // puts the target on the executer's list of partially merged items.
        CopyResult result = createCommand(executer).execute();
        if (!result.notCopiedFields().isEmpty()) {
            executer.workItemsForNotAllFieldsMergeActions.add(target);
        }
    }
    
    @NotNull
    protected CopyCommand createCommand(@NotNull DleWIsMergeActionExecuter executer) {
        // The source is read and the target opened for update in the same transaction; denied and
        // read-only target fields are skipped instead of being written.
        return source.get(executer.transaction()).copyFieldsTo(target.getUpdatable(executer.transaction()))
            .skipDeniedFields(true).skipReadOnlyFields(true).includeFields(fieldsIncludedInCopy()).excludeFields(fieldsExcludedFromCopy());
    }
    
    @NotNull
    private Iterable<String> fieldsIncludedInCopy() {
        // Copies mergeFieldIds into a new set, then keeps only configured inclusions. Example:
        // differences {a, b, c} with includedFields {b, c, d} gives {b, c}; with no
        // includedFields, all of {a, b, c} stay.
        Set<String> fieldsToInclude = new HashSet<>(mergeFieldIds.size());
        mergeFieldIds.addAllTo(fieldsToInclude);
        if (includedFields != null) {
            fieldsToInclude.retainAll(includedFields.toArrayList());
        }
        return fieldsToInclude;
    }
    
    @NotNull
    private Iterable<String> fieldsExcludedFromCopy() {
        // Null excludedFields is skipped, so without configuration only the comparator's two
        // ignore sets are excluded.
        return CollectionUtils.concatIgnoreNulls(excludedFields, DleWorkItemsComparator.IGNORED_FIELDS, DleWorkItemsComparator.MERGE_IGNORED_FIELDS);
    }
    
    @Override
    @NotNull
    protected String defaultTitle(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.mergeFieldsAction.title");
    }

    @Nullable
    @Override
    protected String defaultDescription(@NotNull SharedLocalization localization) {
        return localization.getString("compare.merge.action.mergeFieldsAction.description");
    }

    @NotNull
    @Override
    public String defaultColor() {
        return "#8E44AD";
    }

    @NotNull
    @Override
    public String defaultTextColor() {
        return "#FFFFFF";
    }

}
