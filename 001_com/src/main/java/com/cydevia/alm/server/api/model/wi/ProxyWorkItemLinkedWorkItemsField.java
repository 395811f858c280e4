/*
 * Exposes a work item's links as one field by reading raw link structures from the wrapped item
 * and wrapping each one in a proxy object only when it is reached during iteration. The
 * `direct()`, `back()` and `external()` methods each supply one kind of link. `all()` joins all
 * three kinds for rendering, while `getIterable()` joins only direct and back links for the base
 * iterable field. `addLink()` and `removeLink()` return selectors that act only once the caller
 * names a target work item. Every public read first checks that the transaction is still open.
 */
package com.cydevia.alm.server.api.model.wi;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.server.api.model.wi.linked.ProxyExternallyLinkedWorkItem;
import com.cydevia.alm.server.api.model.wi.linked.ProxyLinkedWorkItem;
import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.wi.CreateLinkCommand;
import com.cydevia.alm.shared.api.model.wi.UpdatableWorkItemLinkedWorkItemsField;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemLinkedWorkItemsField;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.linked.ExternallyLinkedWorkItem;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyIterableAggregator;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IExternallyLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumOption;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkItemLinkedWorkItemsField
        extends ProxyIterableField<IWorkItem, LinkedWorkItem> implements UpdatableWorkItemLinkedWorkItemsField {
    
    /**
     * Holds the back-link iterable after the first `back()` call, so later calls on this field
     * instance return that same object instead of rebuilding it.
     */
    private IterableWithSize<LinkedWorkItem> backLinks;
    
    ProxyWorkItemLinkedWorkItemsField(@NotNull IWorkItem workItem, @NotNull InternalReadOnlyTransaction transaction) {
        super(WorkItemFieldsEnum.linkedWorkItems.name(), workItem, transaction);
    }
    
    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        // Renders `all()`, so external links appear here too, one entry per line.
        return new RendererOfIterableImpl<>(getUiContext(), all()).withNewLineSeparator();
    }
    
    @Override
    @NotNull
    public IterableWithSize<LinkedWorkItem> direct() {
        // Unlike `back()`, this rebuilds the list and its wrapper on every call.
        transaction.checkNotFinished();
        StrictList<ILinkedWorkItemStruct> items = new StrictListImpl<>(object.getLinkedWorkItemsStructsDirect());
        return new LazyWrappingIterable<ILinkedWorkItemStruct, LinkedWorkItem>(items) {
            @Override
            @NotNull
            protected LinkedWorkItem wrap(@NotNull ILinkedWorkItemStruct element) {
                // Passes false as the last argument where `back()` passes true; that flag is the
                // only difference between the two wrappers.
                return new ProxyLinkedWorkItem(element, object, transaction, false);
            }
        };
    }
    
    @Override
    @NotNull
    public IterableWithSize<LinkedWorkItem> directIfCan() {
        transaction.checkNotFinished();
        // Callers without read permission get an empty immutable list instead of the item's direct
        // links.
        if (can().read()) {
            return direct();
        } else {
            return ImmutableStrictList.EMPTY;
        }
    }
    
    @Override
    @NotNull
    public IterableWithSize<LinkedWorkItem> back() {
        transaction.checkNotFinished();
        if (backLinks == null) {
            StrictList<ILinkedWorkItemStruct> items = new StrictListImpl<>(object.getLinkedWorkItemsStructsBack());
            backLinks = new LazyWrappingIterable<ILinkedWorkItemStruct, LinkedWorkItem>(items) {
                @Override
                @NotNull
                protected LinkedWorkItem wrap(@NotNull ILinkedWorkItemStruct element) {
                    return new ProxyLinkedWorkItem(element, object, transaction, true);
                }
            };
        }
        return backLinks;
    }
    
    @Override
    @NotNull
    public IterableWithSize<ExternallyLinkedWorkItem> external() {
        transaction.checkNotFinished();
        StrictList<IExternallyLinkedWorkItemStruct> items = new StrictListImpl<>(object.getExternallyLinkedWorkItemsStructs());
        return new LazyWrappingIterable<IExternallyLinkedWorkItemStruct, ExternallyLinkedWorkItem>(items) {
            @Override
            @NotNull
            protected ExternallyLinkedWorkItem wrap(@NotNull IExternallyLinkedWorkItemStruct element) {
                return new ProxyExternallyLinkedWorkItem(element, object, transaction);
            }
        };
    }
    
    @Override
    @NotNull
    public IterableWithSize<CanRender<Renderer>> all() {
        transaction.checkNotFinished();
        // The aggregator is built without type arguments, so the three differently typed iterables
        // are combined under the declared `CanRender` element type.
        return new LazyIterableAggregator(direct(), back(), external());
    }

    @Override
    @NotNull
    protected IterableWithSize<LinkedWorkItem> getIterable() {
        // Leaves external links out so that every element is a `LinkedWorkItem`, as the base
        // iterable field requires.
        return new LazyIterableAggregator<>(direct(), back());
    }
    
    @Override
    @NotNull
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // Uses the link-specific comparison only when both sides are linked-work-items fields; any
        // other right-hand field falls back to the generic comparison.
        if (rightField instanceof WorkItemLinkedWorkItemsField) {
            return new WorkItemLinkedWorkItemsFieldDifferences(this, (WorkItemLinkedWorkItemsField) rightField, transaction.context());
        }
        return super.compareWith(rightField);
    }
    
    @Override
    @NotNull
    public WorkItemSelector<CreateLinkCommand> addLink() {
        WorkItemSelector<CreateLinkCommand> selector = new WorkItemSelectorImpl<CreateLinkCommand>() {
            @Override
            @NotNull
            public CreateLinkCommand reference(@NotNull WorkItemReference reference) {
                // A command is built only after the caller picks the target; it ties this field's
                // item to that reference within the same transaction.
                return new ProxyCreateLinkCommand(object, reference, transaction);
            }
        };
        return selector;
    }
    
    @Override
    @NotNull
    public WorkItemSelector<Boolean> removeLink(@NotNull String role) {
        return new WorkItemSelectorImpl<Boolean>() {
            @Override
            @NotNull
            public Boolean reference(@NotNull WorkItemReference reference) {
                // Resolves the target through the transaction and then takes its old-API item,
                // which is needed for the link-removal call below.
                IWorkItem workItem = reference.get(transaction).getOldApi();
                // Looks up the role option in the link-role enum of this field's own project, not
                // the target's project, turning the role id string into an enum option.
                IEnumOption roleOption = workItem.getTrackerService()
                        .getTrackerProject(object.getProjectId()).getWorkItemLinkRoleEnum().wrapOption(role);
                // Returns whatever `removeLinkedItem` reports for this target and role pair.
                return object.removeLinkedItem(workItem, roleOption);
            }
        };
        
    }
    
}
