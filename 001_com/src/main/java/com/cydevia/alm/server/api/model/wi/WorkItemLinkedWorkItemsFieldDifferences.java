/*
 * Compares two linked work items fields and keeps, for each side, the links that the comparison
 * reports against the other side, separately for direct and external links. Direct links are
 * matched by a four-part compare key built here, and external links by a key their internal
 * implementation supplies. All four lists are computed once in the constructor. The render methods
 * then only read them, and isEmpty tells callers when the fields differ in nothing.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.fields.FieldDifferencesBase;
import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemLinkedWorkItemsField;
import com.cydevia.alm.shared.api.model.wi.linked.ExternallyLinkedWorkItem;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItemFields;
import com.cydevia.alm.shared.api.model.wi.linked.internal.InternalExternallyLinkedWorkItem;
import com.cydevia.alm.shared.api.utils.collections.LazyIterableAggregator;
import com.cydevia.alm.shared.api.utils.collections.StrictList;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class WorkItemLinkedWorkItemsFieldDifferences extends FieldDifferencesBase<WorkItemLinkedWorkItemsField> {
    
    /**
     * Builds the key for a direct link as a list of the target's current reference, the role
     * option id, the pinned revision and the suspect flag. Two keys are equal only when all four
     * entries are equal, because ArrayList equality compares element by element.
     */
    private static final IterableFieldDifferences.Delegate<LinkedWorkItem> compareDelegate = new IterableFieldDifferences.Delegate<LinkedWorkItem>() {
        @Override
        @NotNull
        public Object getCompareKey(@NotNull LinkedWorkItem element) {
            ArrayList<Object> result = new ArrayList<Object>(4);
            LinkedWorkItemFields fields = element.fields();
            WorkItem workItem = fields.workItem().get();
            // An unresolved target puts null in the first slot, so such links are matched only on
            // role, revision and suspect.
            result.add(workItem != null ? workItem.getReferenceToCurrent() : null);
            result.add(fields.role().optionId());
            result.add(fields.revision().get());
            result.add(Boolean.valueOf(fields.suspect().get()));
            return result;
        }
    };
    
    /**
     * Takes the key from the internal implementation, so any ExternallyLinkedWorkItem that is not
     * an InternalExternallyLinkedWorkItem fails here with a ClassCastException.
     */
    private static final IterableFieldDifferences.Delegate<ExternallyLinkedWorkItem> compareDelegateExternal = new IterableFieldDifferences.Delegate<ExternallyLinkedWorkItem>() {
        @Override
        @NotNull
        public Object getCompareKey(@NotNull ExternallyLinkedWorkItem element) {
            return ((InternalExternallyLinkedWorkItem) element).getCompareKey();
        }
    };
    
    
    @NotNull
    private final UiContext context;
    
    @NotNull
    private final StrictList<LinkedWorkItem> leftDifferences;
    
    @NotNull
    private final StrictList<LinkedWorkItem> rightDifferences;
    
    @NotNull
    private final StrictList<ExternallyLinkedWorkItem> leftExternalDifferences;
    
    @NotNull
    private final StrictList<ExternallyLinkedWorkItem> rightExternalDifferences;


    public WorkItemLinkedWorkItemsFieldDifferences(@NotNull WorkItemLinkedWorkItemsField leftField, @NotNull WorkItemLinkedWorkItemsField rightField, @NotNull UiContext context) {
        super(leftField, rightField);
        this.context = context;
        
        // The arguments are swapped on the next line, so each side gets its own list from the same
        // delegate.
        this.leftDifferences = IterableFieldDifferences.compare(compareDelegate, leftField.direct(), rightField.direct());
        this.rightDifferences = IterableFieldDifferences.compare(compareDelegate, rightField.direct(), leftField.direct());
        this.leftExternalDifferences = IterableFieldDifferences.compare(compareDelegateExternal, leftField.external(), rightField.external());
        this.rightExternalDifferences = IterableFieldDifferences.compare(compareDelegateExternal, rightField.external(), leftField.external());
    }

    /**
     * True only when none of the four lists has an entry, meaning both fields match on every key.
     */
    @Override
    public boolean isEmpty() {
        return this.leftDifferences.isEmpty() &&
                this.rightDifferences.isEmpty() &&
                this.leftExternalDifferences.isEmpty() &&
                this.rightExternalDifferences.isEmpty();
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> renderLeft() {
        // External differences come first, then direct ones, joined lazily without copying the
        // lists.
        LazyIterableAggregator<CanRender<? extends Renderer>> differences = new LazyIterableAggregator<CanRender<? extends Renderer>>(leftExternalDifferences, leftDifferences);
        // Each difference renders itself, with a new line between entries.
        return new RendererOfIterableImpl<CanRender<? extends Renderer>>(context, differences).withNewLineSeparator();
    }

    @Override
    @NotNull
    public Renderer<? extends Renderer> renderRight() {
        // Mirrors renderLeft using the right-side lists, so both sides list external links before
        // direct ones.
        LazyIterableAggregator<CanRender<? extends Renderer>> differences = new LazyIterableAggregator<CanRender<? extends Renderer>>(rightExternalDifferences, rightDifferences);
        return new RendererOfIterableImpl<CanRender<? extends Renderer>>(context, differences).withNewLineSeparator();
    }

}
