/*
 * Keeps the decorations of work item and heading parts in the editor current. Each decoration is
 * shown through the part's type icon helper. A linking decorator is built lazily, and only when
 * the user may modify work items; it then serves as the default decorator. A decorator from the
 * sidebar takes over whenever it reports at least one action. Command stack events and the
 * sidebar's deleted items feed added and removed ids to the linking decorator. The
 * decoratedWorkItems set makes showing an already decorated part a no-op until the set is cleared.
 * The body's left margin is sized to the decorator's action count.
 */
package com.cydevia.alm.shared.dle.decorators;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.client.widget.input.ClientRichTextArea;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommandStackEvent;
import com.cydevia.alm.shared.commands.CommonCommandStackListener;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.layouts.DleLayoutsModel;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.dle.sidebar.DeletedWorkItems;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleDecorationModel implements IsSerializable, Serializable, DleInitializationListener, CommonComponentWithChanges {

    /**
     * Owning editor model. The public constructor registers this object as one of the model's
     * initialization listeners.
     */
    private DleModel model;

    /**
     * Built on the first successful call to getDefaultDecorator, together with linkingDecorator
     * and decorationContext. It stays null while the user cannot modify work items. Being
     * transient, it is not serialized with the model.
     */
    private transient DleDecorator defaultDecorator;

    /**
     * Count and width used at the last margin update. The starting value of -1 differs from any
     * non-negative count or width, so the first updateBodyMargin call sets a margin.
     */
    private int lastDecorationCount = -1;

    private int lastWidth = -1;

    @NotNull
    private StrictHashSet<WorkItemReference> decoratedWorkItems = new StrictHashSet<>();

    private transient LinkingDecorator linkingDecorator;

    private transient DleLinkDecorationContext decorationContext;

    // GWT
    private DleDecorationModel() {
        // nothing to do
    }

    public DleDecorationModel(@NotNull DleModel model) {
        super();
        this.model = model;
        model.addInitializationListener(this);
    }

    @Override
    public void onInitialize() {
        updateBodyMargin();
        if (getDefaultDecorator() != null && linkingDecorator != null) {
            linkingDecorator.init();
            registerListeners();
        }
        model.getCommandStack().addListener(new CommonCommandStackListener.Adapter() {
            @Override
            public void handled(@NotNull CommonCommandStackEvent notification) {
                handleInstancesAdded(notification);
                handleInstancesRemoved(notification);
            }
        });
    }

    private void handleInstancesAdded(@NotNull CommonCommandStackEvent notification) {
        // Ids are forwarded only while the default decorator is the active one. Once a sidebar
        // decorator has taken over, added items are ignored.
        if (getDecorator() != getDefaultDecorator() || linkingDecorator == null) {
            return;
        }
        ImmutableStrictList<String> addedItems = notification.added();
        if (addedItems.isEmpty()) {
            return;
        }
        // Each added element id is converted to a work item URI. Only a non-blank URI is
        // forwarded, as the object id parsed back out of it.
        for (String item : addedItems) {
            String uri = getWorkItemUri(item);
            if (!StringUtils.isEmptyTrimmed(uri)) {
                linkingDecorator.addNewId(JSWorkItem.getObjectIDFromSubterraURI(uri));
            }
        }
    }

    private void handleInstancesRemoved(@NotNull CommonCommandStackEvent notification) {
        // This handler mirrors handleInstancesAdded for removed element ids and has the same early
        // return.
        if (getDecorator() != getDefaultDecorator() || linkingDecorator == null) {
            return;
        }
        ImmutableStrictList<String> removedItems = notification.removed();
        if (removedItems.isEmpty()) {
            return;
        }
        for (String item : removedItems) {
            String uri = getWorkItemUri(item);
            if (!StringUtils.isEmptyTrimmed(uri)) {
                linkingDecorator.removeNewId(JSWorkItem.getObjectIDFromSubterraURI(uri));
            }
        }
    }

    @Nullable
    private String getWorkItemUri(@NotNull String id) {
        DocumentWorkItemElementIdHandler handler = new DocumentWorkItemElementIdHandler(id, model.getDocumentReference().projectId());
        if (handler.isValidWorkItemOrHeading()) {
            return JSWorkItem.getSubteraURI(handler.getWorkItemReference());
        }
        return null;
    }

    private void registerListeners() {
        // When work items enter the deleted list (added is true), their ids are withdrawn from the
        // linking decorator. Taking items back out of that list changes nothing here.
        model.getSidebarModel().getDeletedWorkItems().addListener(new DeletedWorkItems.Listener() {
            @Override
            public void changed(@NotNull Collection<WorkItemReference> references, boolean added) {
                if (added) {
                    for (WorkItemReference reference : references) {
                        linkingDecorator.removeNewId(JSWorkItem.getObjectIDFromSubterraURI(JSWorkItem.getSubteraURI(reference)));
                    }
                }
            }
        });
        // A second command stack listener, added only when a linking decorator exists. It
        // withdraws the ids of removed parts again, this time inside an editor context.
        model.getCommandStack().addListener(new CommonCommandStackListener.Adapter() {
            @Override
            public void handled(@NotNull CommonCommandStackEvent notification) {
                handleRemovedWorkItem(notification);
            }
        });
    }

    private void handleRemovedWorkItem(@NotNull CommonCommandStackEvent notification) {
        model.executeInContext().normal(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                ImmutableStrictList<String> removed = notification.removed();
                for (String partElementId : removed) {
                    DocumentWorkItemElementIdHandler idHandler = new DocumentWorkItemElementIdHandler(partElementId, model.getDocumentReference().projectId());
                    // Here the object id comes straight from the id handler rather than through a
                    // URI round trip.
                    if (idHandler.isValidWorkItemOrHeading()) {
                        linkingDecorator.removeNewId(idHandler.getObjectId());
                    }
                }

            }
        });
    }

    private DleDecorator getDefaultDecorator() {
        // The decoration context, linking decorator and proxy are created together inside an
        // editor context, which provides the UI context they need. Without permission to modify
        // work items, every call returns null and nothing is built.
        if (defaultDecorator == null && model.getPermissions().canModifyWorkItems()) {
            model.executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
                @Override
                public void run(@NotNull DleEventContext context) {
                    ModuleHomeMediatorProxyNew mediator = (ModuleHomeMediatorProxyNew) model.getMediator();
                    UiContext uiContext = context.getUiContext();
                    decorationContext = new DleLinkDecorationContext(DleDecorationModel.this, model, mediator, uiContext);
                    linkingDecorator = new LinkingDecorator(decorationContext, uiContext);
                    defaultDecorator = new DleDecoratorProxy(linkingDecorator);
                }
            });
        }
        return defaultDecorator;
    }

    /**
     * Re-applies decorations to the parts found for the given references. Each part is passed the
     * current selection map, so the highlighter can reflect whether that part is selected.
     */
    protected void decorateWorkItems(@NotNull Iterable<WorkItemReference> references) {
        model.executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                Map<WorkItemReference, Element> selectedWorkItems = ((ModuleHomeMediatorProxyNew) model.getMediator()).getSelectedWorkItemsImpl(context);
                StrictListImpl<WorkItemOrHeadingPart> parts = context.getParts().find().workItemParts(references);
                UiContext uiContext = context.getUiContext();
                for (WorkItemOrHeadingPart part : parts) {
                    decoratePart(uiContext, part, selectedWorkItems);
                }
            }
        });
    }

    public void updateDecoration(@NotNull WorkItemOrHeadingPart part) {
        // Placeholder parts stay undecorated. Unlike decoratePart, this neither refreshes
        // highlighting nor records the reference.
        if (!part.isPlaceholder()) {
            Decoration decoration = getDecoration(part);
            part.getTypeIconHelper().showDecoration(decoration);
        }
    }

    /**
     * Shows the result of getDecoration, which may be null, through the type icon helper. It
     * refreshes highlighting for plain work item parts only. It then records the reference, so
     * that onPartShow will not redo the part.
     */
    private void decoratePart(@NotNull UiContext context, @NotNull WorkItemOrHeadingPart part, @NotNull Map<WorkItemReference, Element> selectedWorkItems) {
        if (!part.isPlaceholder()) {
            Decoration decoration = getDecoration(part);
            part.getTypeIconHelper().showDecoration(decoration);
            WorkItemReference reference = part.getIdHandler().getWorkItemReference();
            if (part instanceof WorkItemPart) {
                model.getHighlighter().updatePart(context, (WorkItemPart) part, selectedWorkItems.containsKey(reference));
            }
            decoratedWorkItems.add(reference);
        }
    }

    public void onPartShow(@NotNull WorkItemOrHeadingPart part) {
        // This cheap check runs before entering an editor context: a part decorated since the last
        // clear is skipped.
        WorkItemReference reference = part.getIdHandler().getWorkItemReference();
        if (decoratedWorkItems.contains(reference)) {
            return;
        }
        model.executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                Map<WorkItemReference, Element> selectedWorkItems = ((ModuleHomeMediatorProxyNew) model.getMediator()).getSelectedWorkItemsImpl(context);
                decoratePart(context.getUiContext(), part, selectedWorkItems);
            }
        });
    }

    public void onPartHide(@NotNull WorkItemOrHeadingPart part) {
        // Forgetting the reference lets the part be decorated again the next time it is shown.
        model.executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                decoratedWorkItems.remove(part.getIdHandler().getWorkItemReference());
            }
        });
    }

    /**
     * Routes a click to each decoration action whose id equals the clicked node's id. A match
     * stops the selection change from propagating, even when the action is disabled. An enabled
     * action first moves the cursor to the start of the part if it is autoselect, and then runs
     * its click handler if it has one.
     */
    public void handleClick(@NotNull AbstractEvent<DleEventContext> event) {
        HtmlNode target = event.getTarget();
        DleEventContext context = event.getEventContext();
        if (target != null) {
            DlePart part = context.getParts().getPartFor(target);
            if (part instanceof WorkItemOrHeadingPart) {
                Decoration decoration = getDecoration((WorkItemOrHeadingPart) part);
                if (decoration != null) {
                    for (Decoration.Action action : decoration.getActions()) {
                        if (target.getId().equals(action.getId())) {
                            event.getEventContext().doNotPropagateChangedSelection();
                            if (!action.isDisabled()) {
                                if (action.isAutoselect()) {
                                    ((WorkItemOrHeadingPart) part).getSelectionHelper().moveCursor(context).toStart();
                                }
                                if (action.getClickHandler() != null) {
                                    action.getClickHandler().handle(event.getBasicEvent());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Nullable
    public Decoration getDecoration(@NotNull WorkItemOrHeadingPart part) {
        // Decorations are looked up with a reference that carries the document revision.
        WorkItemReference reference = getReferenceWithDocumentRevision(part);
        DleDecorator decorator = getDecorator();
        // The default decorator serves both work items and headings. Any other decorator serves
        // only plain work item parts, so headings get null from it.
        if (decorator != null && decorator == getDefaultDecorator()) {
            return decorator.getDecoration(reference);
        }
        return decorator != null && part instanceof WorkItemPart ? decorator.getDecoration(reference) : null;
    }

    @NotNull
    private WorkItemReference getReferenceWithDocumentRevision(@NotNull WorkItemOrHeadingPart part) {
        return model.getNavigationHelper().getReferenceWithDocumentRevision(part.getIdHandler().getWorkItemReference());
    }

    @Nullable
    private DleDecorator getDecorator() {
        // A sidebar decorator wins only if it reports at least one action. Otherwise the default
        // decorator is used, which may build it or may be null.
        DleDecorator decorator = model.getSidebarModel().getDecorator();
        if (decorator != null && decorator.getMaxDecorationActionsCount() > 0) {
            return decorator;
        }
        return getDefaultDecorator();
    }

    public void handleSidebarChanged() {
        // The margin is recomputed first. Clearing decoratedWorkItems is what makes onPartShow
        // decorate every visible work item or heading part afresh.
        model.executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                updateBodyMargin();
                decoratedWorkItems.clear();
                StrictList<DlePart> visibleParts = context.getVisibleParts();
                for (DlePart visiblePart : visibleParts) {
                    if (visiblePart instanceof WorkItemOrHeadingPart) {
                        onPartShow((WorkItemOrHeadingPart) visiblePart);
                    }
                }
            }
        });
        // The resize notice is sent through a 10 ms browser timeout rather than directly.
        fireSizeChangedLater();
    }

    private void fireSizeChangedLater() {
        model.getUiContext().browserProxy().scheduleTimeout(10, new Runnable() {
            @Override
            public void run() {
                sizeChanged();
            }
        });
    }

    public void update(@NotNull DleLayoutsModel upToDateModel) {
        // Hands ids created by the layouts update to the linking decorator, but only when both it
        // and the created ids exist. Then it forgets all decorated parts, so they are redone when
        // next shown.
        if (linkingDecorator != null && upToDateModel.getData() != null && upToDateModel.getData().createdIds != null) {
            linkingDecorator.newLocalIdsCreated(upToDateModel.getData().createdIds);
        }
        decoratedWorkItems.clear();
    }

    @NotNull
    public Decorator.DecorationListener getDecorationListener() {
        return new Decorator.DecorationListener() {

            @Override
            public void decorationChanged(@Nullable Set<String> uris) {
                Iterable<WorkItemReference> references;
                // A null set or more than one URI redecorates every part decorated so far. Exactly
                // one URI redecorates just its part, and an empty set decorates nothing.
                if (uris == null || uris.size() > 1) {
                    references = decoratedWorkItems;
                } else {
                    references = convertToWorkItemReferences(uris);
                }
                decorateWorkItems(references);
            }
        };
    }

    @NotNull
    private StrictHashSet<WorkItemReference> convertToWorkItemReferences(@NotNull Set<String> uris) {
        StrictHashSet<WorkItemReference> references = new StrictHashSet<>();
        for (String uri : uris) {
            references.add(JSWorkItem.getRevisionObjectIDFromSubterraURI(uri).toReference());
        }
        return references;
    }

    public void updateBodyMargin() {
        // Skipped while the model is still initializing; onInitialize calls it again afterwards.
        // Only a client rich text area gets a margin.
        if (model.isInitializing()) {
            return;
        }
        SharedRichTextArea area = model.getContentModel().getArea();
        if (area instanceof ClientRichTextArea) {
            DleDecorator decorator = getDecorator();
            int decorationsCount = decorator != null ? decorator.getMaxDecorationActionsCount() : 0;
            int clientWidth = area.getClientWidth();
            // The margin is recomputed only when the action count or the area width changed. It is
            // 27 per action plus one more 27, and drops to 0 once the width exceeds 837 plus twice
            // that margin. For example, 2 actions give a margin of 81, so the limit is 999: a
            // width of 1000 sets 0 and a width of 900 keeps 81.
            if (decorationsCount != lastDecorationCount || clientWidth != lastWidth) {
                int margin = 27 * (decorationsCount + 1);
                if (clientWidth > 837 + 2 * margin) {
                    margin = 0;
                }
                ((ClientRichTextArea) area).setMarginLeft(margin);
                lastDecorationCount = decorationsCount;
                lastWidth = clientWidth;
            }
        }
    }

    @Nullable
    protected WorkItemOrHeadingPart getPart(final @NotNull WorkItemReference reference) {
        return model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, WorkItemOrHeadingPart>() {
            @Override
            @Nullable
            public WorkItemOrHeadingPart run(@NotNull DleEventContext context) {
                return context.getParts().find().workItemPart(reference);
            }
        });
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // Unsaved changes come only from the linking decorator; without one, there are none.
        if (linkingDecorator != null && linkingDecorator.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areThereChangesForSave() {
        // Every unsaved change also counts as a change to save.
        return areThereUnsavedChanges();
    }

    public void cancelLinkingData() {
        // Does nothing if the linking decorator was never built.
        if (linkingDecorator != null) {
            linkingDecorator.cancel();
        }
    }

    public void sizeChanged() {
        // Forwarded only if the decoration context exists, and it is built together with the
        // default decorator.
        if (decorationContext != null) {
            decorationContext.sizeChanged();
        }
    }

    public void disposed() {
        // As with sizeChanged, nothing happens before the default decorator has been built.
        if (decorationContext != null) {
            decorationContext.disposed();
        }
    }

}
