/*
 * Connects a document editor model (DleModel) to an older module-home work item editor
 * (MHPEWorkItems), its properties sidebar and a tracker card switch. initialize fills the
 * serializable fields from a document inside a read-only transaction. initializeOnClient then
 * builds the client widgets from that data, and update takes data from a newer mediator and resets
 * the editor and the selection caches. Most queries run through the content model's
 * executeInContext, so they read the current selection and parts from a DleEventContext. Most
 * callbacks that forward to workItemsPartEditor return early or fall back while it is null, which
 * is the case until initializeOnClient has run.
 */
package com.cydevia.alm.shared.dle.mediator;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.composite.ClientSimplePanel;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.commands.DleUndoableCommandWrapper;
import com.cydevia.alm.shared.dle.commands.SimpleUndoableCommandWrapper;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.DlePinUnpinAction;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayoutProxy;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.commands.OverwriteWorkItemsCommand;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SameSelectionOfPartsChecker;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideHeadingPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarItem;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardSwitch;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;
import com.cydevia.portal.js.editors.richtext.modulehome.Action;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.portal.js.editors.richtext.sidebar.WorkItemRTEditorSideBarPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSField;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fields marked transient are skipped by serialization, so a deserialized instance keeps only
 * model, availableFields, testStepsFieldIds and data, and its widgets and caches have to be
 * rebuilt by initializeOnClient.
 */
@Deprecated
public class DleMediatorProxyNewImpl implements ModuleHomeMediatorProxyNew<DleMediatorProxyNewImpl> {
    /**
     * Permissions, layouts, the command stack, the view and the navigation helper are all reached
     * through this model.
     */
    private DleModel model;

    private List<JSField> availableFields;
    private Set<String> testStepsFieldIds;
    /**
     * Created by initialize, passed to the editor through dataLoaded, and read by
     * getStructureLinkRoleId and getModuleHomeUrlForPdf.
     */
    private JSModuleHomeData data;

    private transient IHTMLJsContainerWidget parentWidget;
    private transient MHPEWorkItems workItemsPartEditor;
    private transient WorkItemRTEditorSideBarPanel propertiesPanel;
    private transient TrackerCardSwitch trackerCardSwitch;

    /**
     * Created lazily by getSelectedWorkItemsImpl. It is dropped whenever the selection is not a
     * SelectionOfParts, and on update, so the next range selection is always compared from
     * scratch.
     */
    private transient SameSelectionOfPartsChecker sameSelectionChecker;
    /**
     * Work items collected for the last SelectionOfParts, keyed by reference in document order. It
     * is null for any other kind of selection, and findWIElement looks here before searching the
     * parts.
     */
    private transient Map<WorkItemReference, Element> lastSelectedWorkItems;

    /**
     * Set only by rememberSelectedWorkItem and cleared by update.
     */
    private transient JSObjectId lastSelectedWorkItem;

    /**
     * Public and not assigned anywhere in this class; isInsideUndoOrRedo only reports its value.
     */
    public transient boolean insideUndoOrRedo;

    public DleMediatorProxyNewImpl(@NotNull DleModel model) {
        this.model = model;
    }

    /**
     * Leaves model and every other field null, so only the public constructor yields an instance
     * whose model-backed methods can run.
     */
    @SuppressWarnings("unused")
    private DleMediatorProxyNewImpl() {
    }

    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull InternalDocument document) {
        // These fields are part of the serialized state, so they must be filled here, before
        // initializeOnClient hands data to the editor.
        availableFields = document.getAvailableFields();
        testStepsFieldIds = document.getTestStepsFieldIds();

        data = new JSModuleHomeData();
        // The templates depend on the UI role of the transaction's context, so the same document
        // can give different templates to different roles.
        data.wiTemplates = document.getWITemplates(transaction.context().currentUiRole());
        data.isAutoSuspect = document.isAutosuspectOn();
        // only for pdf printing
        data.moduleLocation = document.getLocation();
    }

    /**
     * Copies only the serializable state; the widgets built on the client are kept and refreshed
     * in place.
     */
    @Override
    public void update(@NotNull DleMediatorProxyNewImpl upToDateMediator) {
        data = upToDateMediator.data;
        availableFields = upToDateMediator.availableFields;
        testStepsFieldIds = upToDateMediator.testStepsFieldIds;

        // propertiesPanel is assigned in initializeOnClient next to the editor, so it is non-null
        // whenever this branch runs. The panel is emptied and edit mode stopped before the new
        // data is loaded.
        if (workItemsPartEditor != null) {
            propertiesPanel.setWorkItems(new LinkedHashMap<JSObjectId, Element>());
            workItemsPartEditor.stopEditMode();
            workItemsPartEditor.dataLoaded(data);
        }

        // The cached maps and ids point at elements of the previous content, so they are cleared
        // to keep findWIElement and getSelectedWorkItemsImpl from returning stale elements.
        lastSelectedWorkItem = null;
        lastSelectedWorkItems = null;
        sameSelectionChecker = null;
    }

    /**
     * Needs initialize to have run first, because the editor is fed data at once. The card switch
     * is built for the document's requested revision.
     */
    @Override
    public void initializeOnClient(@NotNull IHTMLJsContainerWidget parentWidget) {
        this.parentWidget = parentWidget;

        workItemsPartEditor = new MHPEWorkItems(parentWidget, this);
        workItemsPartEditor.dataLoaded(data);

        propertiesPanel = new WorkItemRTEditorSideBarPanel(this);
        parentWidget.registerChild(propertiesPanel);

        trackerCardSwitch = new TrackerCardSwitch("home", getRevision());
        parentWidget.registerChild(trackerCardSwitch);
    }

    @Override
    @Nullable
    public IHTMLJsContainerWidget getParentWidget() {
        return parentWidget;
    }

    /**
     * Only the properties panel is unregistered here.
     */
    @Override
    public void unRegisterFrom(@NotNull IHTMLJsContainerWidget parentWidget) {
        parentWidget.unRegisterChild(propertiesPanel);
    }

    @Override
    @NotNull
    public RichTextToolbarItem<DleEventContext> getTrackerCardSwitch() {
        // Each call returns a new toolbar item, and each item creates its panel once, on the first
        // getUiProxy call.
        return new RichTextToolbarItem<DleEventContext>() {
            private SharedSimplePanel panel;

            @Override
            @NotNull
            public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
                if (panel == null) {
                    panel = context.create().composite().simplePanel();
                    if (trackerCardSwitch != null) {
                        // The cast to ClientSimplePanel assumes a client-side UiContext; it is
                        // reached only when the card switch exists, which happens after
                        // initializeOnClient.
                        ClientSimplePanel p = (ClientSimplePanel) panel;
                        p.getGwtWidget().setWidget(new J2JStoGWTWidget(trackerCardSwitch));
                    }
                }

                return panel;
            }

            @Override
            public void update(@NotNull DleEventContext eventContext) {
                // Every toolbar update hides the card switch.
                if (trackerCardSwitch != null) {
                    trackerCardSwitch.hide();
                }
            }

            @Override
            public boolean handleShortcut(@NotNull SharedEvent event) {
                // No keyboard shortcut is handled, so every event is left to other handlers.
                return false;
            }
        };
    }

    @Override
    @NotNull
    public Map<JSObjectId, Element> getSelectedWorkItems() {
        // Wraps getSelectedWorkItemsImpl and turns each WorkItemReference into a JSObjectId from
        // its project id and id. The LinkedHashMap keeps the selection order, and notNull covers
        // the nullable result type of withResult.
        return ObjectUtils.notNull(model.getContentModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Map<JSObjectId, Element>>() {
            @Override
            @Nullable
            public Map<JSObjectId, Element> run(@NotNull DleEventContext context) {
                Map<JSObjectId, Element> result = new LinkedHashMap<JSObjectId, Element>();
                Map<WorkItemReference, Element> selectedWorkItems = getSelectedWorkItemsImpl(context);
                for (Map.Entry<WorkItemReference, Element> entry : selectedWorkItems.entrySet()) {
                    WorkItemReference key = entry.getKey();
                    result.put(JSObjectId.fromIds(key.projectId(), key.id()), entry.getValue());
                }

                return result;
            }
        }));
    }

    @Override
    @NotNull
    public Map<WorkItemReference, Element> getSelectedWorkItemsImpl(@NotNull DleEventContext context) {
        Map<WorkItemReference, Element> result = new LinkedHashMap<WorkItemReference, Element>();
        CommonSelectionWithParts selection = context.getSelection();
        if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;

            if (sameSelectionChecker == null) {
                sameSelectionChecker = new SameSelectionOfPartsChecker();
            }

            // When the checker reports the same selection as before, the cached map object itself
            // is returned, so the parts are not visited again and every caller shares that
            // instance.
            if (sameSelectionChecker.check(selectionOfParts)) {
                return lastSelectedWorkItems;
            } else {
                collectSelectedWorkItems(result, selectionOfParts);
                lastSelectedWorkItems = result;
            }
        } else {
            // Any selection other than a range resets the cache, so a later range selection is
            // always collected again.
            sameSelectionChecker = null;
            lastSelectedWorkItems = null;
            if ((selection instanceof SelectionInsideWorkItemPart) || (selection instanceof SelectionInsideHeadingPart)) {
                SelectionInsideEditablePart workItemPartSelection = (SelectionInsideEditablePart) selection;
                WorkItemOrHeadingPart part = (WorkItemOrHeadingPart) workItemPartSelection.getPart();
                // toElement yields null for non-client elements, so the map can hold a null value
                // for that reference.
                result.put(part.getIdHandler().getWorkItemReference(), toElement(part.getElement()));
            }
        }
        return result;
    }

    /**
     * Both work items and headings are collected, and other parts are skipped. With about 250
     * parts selected, the map stays empty, and that empty map is still cached by the caller.
     */
    private void collectSelectedWorkItems(@NotNull final Map<WorkItemReference, Element> result, @NotNull final SelectionOfParts selectionOfParts) {
        // if this limit is exceeded, the result stays empty
        if (selectionOfParts.getAproximatePartCount() <= 200) {
            selectionOfParts.visitSelectedParts(new PartVisitor<DlePart>() {
                @Override
                public boolean visit(@NotNull DlePart part) {
                    if (part instanceof WorkItemOrHeadingPart) {
                        WorkItemOrHeadingPart workItemPart = (WorkItemOrHeadingPart) part;

                        result.put(workItemPart.getIdHandler().getWorkItemReference(), toElement(workItemPart.getElement()));
                    }
                    return true;
                }
            });
        }
    }

    @Override
    @Nullable
    public JSObjectId getLastSelectedWorkItem() {
        return lastSelectedWorkItem;
    }

    /**
     * For a range of parts the start part is used, and for a caret the part that holds it. Any
     * other selection, or a part that is neither a work item nor a heading, clears the remembered
     * id.
     */
    @Override
    public void rememberSelectedWorkItem(@NotNull DleEventContext context) {
        CommonSelectionWithParts selection = context.getSelection();

        CommonRichTextPart part = null;
        if (selection instanceof SelectionOfParts) {
            part = ((SelectionOfParts) selection).getStartPart();
        } else if (selection instanceof SelectionInsideEditablePart) {
            part = ((SelectionInsideEditablePart) selection).getPart();
        }

        if (part instanceof WorkItemOrHeadingPart) {
            lastSelectedWorkItem = ((WorkItemOrHeadingPart) part).getIdHandler().getObjectId();
        } else {
            lastSelectedWorkItem = null;
        }

    }

    @Override
    @Nullable
    public Element findWIElement(@Nullable final JSObjectId wiId) {
        if (wiId == null) {
            return null;
        }

        if (lastSelectedWorkItems != null) {
            // The cache is keyed by WorkItemReference, hence toReference. A null element in the
            // cache still falls through to the full search.
            Element element = lastSelectedWorkItems.get(wiId.toReference());
            if (element != null) {
                return element;
            }
        }

        return model.getContentModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Element>() {
            @Override
            @Nullable
            public Element run(@NotNull DleEventContext context) {
                return findWIElementImpl(wiId, context);
            }
        });
    }

    @Nullable
    private Element findWIElementImpl(@NotNull final JSObjectId wiId, @NotNull DleEventContext context) {
        // Gives null when no work item or heading part with that reference is in the document.
        WorkItemOrHeadingPart workItemPart = context.getParts().find().workItemPart(wiId.toReference());
        return workItemPart != null ? toElement(workItemPart.getElement()) : null;
    }

    /**
     * Returns null when the element is not a ClientHtmlElement, for example under a non-client
     * UiContext.
     */
    private Element toElement(@NotNull HtmlElement element) {
        if (element instanceof ClientHtmlElement) {
            return ((ClientHtmlElement) element).getElement();
        }
        return null;

    }

    @Override
    @Nullable
    public JSModuleRenderingLayout getLayout(final int layoutNumber) {
        WorkItemLayout layout = getWorkItemLayout(layoutNumber);
        if (layout instanceof WorkItemLayoutProxy) {
            WorkItemLayoutProxy proxy = (WorkItemLayoutProxy) layout;
            return proxy.getLayout();
        }

        return null;
    }

    @Override
    @NotNull
    public WorkItemLayout getWorkItemLayout(final int layoutNumber) {
        return model.getLayoutsModel().getLayoutResolver().getLayout(layoutNumber);
    }

    @Override
    @NotNull
    public IScope getScope() {
        return DocumentUtils.referenceToOldScope(model.getDocumentReference());
    }

    @Override
    @Nullable
    public String getRevision() {
        return model.getDocumentReference().requestedRevision();
    }

    @Override
    public boolean isInsideUndoOrRedo() {
        return insideUndoOrRedo;
    }

    @Override
    public void snapshot() {
        // Registers an undoable command built from the current context and this mediator, without
        // refreshing the toolbar.
        model.getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                model.getCommandStack().registerCommand(new DleUndoableCommandWrapper(context, DleMediatorProxyNewImpl.this));
            }
        });
    }

    @Override
    public void setFieldElementHtml(@NotNull final Element fieldElement, @NotNull final String html) {
        // The HTML is set inside the content model's context, without a toolbar refresh.
        model.getContentModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                fieldElement.setInnerHTML(html);
            }
        });
    }

    @Override
    public boolean isPageEditable() {
        return model.getPermissions().isPageEditable();
    }

    @Override
    public boolean areOtherThingsThanPageEditable() {
        return model.getPermissions().areOtherThingsThanPageEditable();
    }

    @Override
    public boolean isWIEditable(@NotNull JSObjectId id) {
        return model.getPermissions().isWIEditable(id.toReference());
    }

    @Override
    public boolean canBranchDocuments() {
        return model.getPermissions().canBranchDocuments();
    }

    @Override
    @NotNull
    public List<JSObjectId> getReferredWorkItemIds() {
        return ObjectUtils.notNull(model.getContentModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, List<JSObjectId>>() {
            @Override
            @Nullable
            public List<JSObjectId> run(@NotNull DleEventContext context) {
                return getReferredWorkItemIdsImpl(context);
            }
        }));
    }

    /**
     * Collects the object id of every work item id handler that the parts finder returns, in the
     * finder's order.
     */
    @NotNull
    protected List<JSObjectId> getReferredWorkItemIdsImpl(@NotNull DleEventContext context) {
        List<JSObjectId> result = new ArrayList<JSObjectId>();

        StrictListImpl<DocumentWorkItemElementIdHandler> idHandlers = context.getParts().find().allWorkItemIdhandlers(true);
        for (DocumentWorkItemElementIdHandler idHandler : idHandlers) {
            result.add(idHandler.getObjectId());
        }

        return result;
    }

    @Override
    public boolean hasValidationError(@NotNull WorkItemPart part) {
        // Before initializeOnClient no part is reported as having a validation error.
        if (workItemsPartEditor == null) {
            return false;
        }
        return workItemsPartEditor.hasValidationError(part.getIdHandler().getObjectId());
    }

    @Override
    public void validationBarNavigate(boolean previous, boolean fromStart) {
        model.getView().getValidationPanel().getWorkItemPanel().navigate(previous, fromStart);
    }

    /**
     * The message is always shown, so the result is always true.
     */
    @Override
    public boolean setValidationBarMessage(@NotNull String msg) {
        model.getView().getValidationPanel().getWorkItemPanel().setMessage(msg);
        return true;
    }

    @Override
    public MHPEWorkItems getWorkItemsPartEditor() {
        return workItemsPartEditor;
    }

    @Override
    public WorkItemRTEditorSideBarPanel getPropertiesPanel() {
        return propertiesPanel;
    }

    @Override
    @NotNull
    public Action createBranchAction(@NotNull final Collection<Element> externalWorkItems) {
        // isEnabled is evaluated at each call from the current permissions and requires at least
        // one element. The elements are resolved to parts only when execute runs, inside a focused
        // context.
        return new Action() {
            @Override
            public boolean isEnabled() {
                if (model.getPermissions().isPageEditable() && model.getPermissions().canBranchDocuments() && !externalWorkItems.isEmpty()) {
                    return true;
                }

                return false;
            }

            @Override
            public void execute() {
                model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        model.getCommandStack().executeHybridCommand(new OverwriteWorkItemsCommand(getWorkItemPartsForElements(externalWorkItems, context), model));
                    }
                });
            }
        };
    }

    @Override
    @NotNull
    public Action createPinUnpinAction(@NotNull final Collection<Element> externalWorkItems) {
        // Unlike the branch action, the parts are resolved at once while the context is open, and
        // the context is passed into the action.
        return ObjectUtils.notNull(model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, DlePinUnpinAction>() {
            @Override
            @Nullable
            public DlePinUnpinAction run(@NotNull DleEventContext context) {
                return new DlePinUnpinAction(getWorkItemPartsForElements(externalWorkItems, context), model, context);
            }
        }));
    }

    /**
     * Fails with IllegalStateException on the first element that does not map to a WorkItemPart,
     * headings included. An empty collection gives an empty list.
     */
    @NotNull
    private ImmutableStrictList<WorkItemPart> getWorkItemPartsForElements(@NotNull final Collection<Element> workItemElements, @NotNull DleEventContext context) {
        StrictListImpl<WorkItemPart> result = new StrictListImpl<WorkItemPart>();
        for (Element element : workItemElements) {
            DlePart part = context.getPartForElement(element);
            if (!(part instanceof WorkItemPart)) {
                throw new IllegalStateException("Not a work item part: " + part);
            }
            result.add((WorkItemPart) part);
        }
        return result.toImmutable();
    }

    @Override
    @Nullable
    public String getFilter() {
        return model.getNavigationHelper().getQuery();
    }

    @Override
    @NotNull
    public List<JSField> getAvailableFields() {
        return availableFields;
    }

    @Override
    @NotNull
    public Set<String> getTestStepsFieldIds() {
        return testStepsFieldIds;
    }

    /**
     * Only work item and heading parts are handled. The editor is told about an element only when
     * its id handler marks it as new, but decorations are refreshed for every such part.
     */
    @Override
    public void partCreated(@NotNull DlePart part) {
        if (workItemsPartEditor == null) {
            return;
        }

        if (part instanceof WorkItemOrHeadingPart) {
            WorkItemOrHeadingPart wiOrHeadingPart = (WorkItemOrHeadingPart) part;

            if (wiOrHeadingPart.getIdHandler().isNew()) {
                // The cast assumes a client element, which holds once the editor exists, since it
                // is created only by initializeOnClient.
                workItemsPartEditor.newWorkItemCreated(((ClientHtmlElement) part.getElement()).getElement());
            }
            model.getDecorationModel().updateDecoration(wiOrHeadingPart);
        }
    }

    @Override
    @NotNull
    public CommonUndoableCommand createUndoableCommand() {
        if (workItemsPartEditor != null) {
            return new SimpleUndoableCommandWrapper(this);
        }

        // without an editor, create empty implementation of CommonUndoableCommand
        return new CommonUndoableCommand() {
            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
            }
        };
    }

    @Override
    public void removeWorkItemFromDeleted(@NotNull WorkItemPart part) {
        if (workItemsPartEditor == null) {
            return;
        }

        workItemsPartEditor.removeWorkItemFromDeleted(part.getIdHandler().getObjectId());
    }

    /**
     * Only WorkItemPart removals reach the editor, so removed headings are ignored here. The isNew
     * flag is passed so the editor can treat unsaved items separately.
     */
    @Override
    public void partRemoved(@NotNull DlePart part) {
        if (workItemsPartEditor == null) {
            return;
        }

        if (part instanceof WorkItemPart) {
            DocumentWorkItemElementIdHandler idHandler = ((WorkItemPart) part).getIdHandler();
            workItemsPartEditor.deleteWorkItem(idHandler.getObjectId(), idHandler.isNew());
        }
    }

    @Override
    public void workItemPartUnmarked(@NotNull WorkItemPart part) {
        if (workItemsPartEditor == null) {
            return;
        }

        workItemsPartEditor.unmarkWorkItem(part.getIdHandler().getObjectId());
    }

    @Override
    @NotNull
    public String getStructureLinkRoleId() {
        // Read straight from data; initialize does not assign this field.
        return data.structureLinkRoleId;
    }

    @Override
    @NotNull
    public EasyURL getModuleHomeUrlForPdf() {
        // Baseline and revision are combined. For example, a portal baseline b1 with requested
        // revision 123 gives baseline=b1 and revision=123. No baseline with revision 123 gives
        // baseline=123 and revision=123, and neither of them gives no baseline or revision
        // parameters.
        DocumentReference documentReference = model.getDocumentReference();
        EasyURL result = new EasyURL();
        result.addPathParts("cydevia", "modulehome", "document.html");
        result.setQueryParam("projectId", documentReference.projectId());
        result.setQueryParam("moduleLocation", data.moduleLocation);
        // The current portal context may be null, in which case the baseline comes only from the
        // requested revision.
        PortalSiteContext context = NavigationControler.getInstance().getCurrentContext();
        String baseline = context != null ? context.getBaseline() : null;
        String requestedRevision = documentReference.requestedRevision();
        if (baseline != null || requestedRevision != null) {
            final String value = baseline != null ? baseline : requestedRevision;
            result.setQueryParam("baseline", value);
        }
        if (requestedRevision != null) {
            result.setQueryParam("revision", requestedRevision);
        }
        // Query and language are added only when they are non-null and not blank after trimming,
        // and newDle=true is always added.
        String query = model.getNavigationHelper().getQuery();
        if (query != null && !query.trim().isEmpty()) {
            result.setQueryParam("query", query);
        }
        String language = model.getNavigationHelper().getLanguage();
        if (language != null && !language.trim().isEmpty()) {
            result.setQueryParam("language", language);
        }
        result.setQueryParam("newDle", Boolean.TRUE.toString());
        return result;
    }

    @Override
    public boolean isWorkItemDescriptionEmpty(@NotNull final JSObjectId selectedWIId) {
        // A heading or a missing part counts as an empty description; only a WorkItemPart is asked
        // about its description.
        return model.getContentModel().executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, Boolean>() {
            @Override
            @Nullable
            public Boolean run(@NotNull DleEventContext context) {
                WorkItemOrHeadingPart part = context.getParts().find().workItemPart(selectedWIId.toReference());
                if (part instanceof WorkItemPart) {
                    WorkItemPart wiPart = (WorkItemPart) part;
                    return wiPart.isDescriptionEmpty();
                }
                return true;
            }
        });
    }

    @Override
    @NotNull
    public Set<WorkItemReference> getChangedWorkItemIds() {
        // Before initializeOnClient an empty immutable set is returned instead of touching the
        // editor.
        if (workItemsPartEditor == null) {
            return Collections.emptySet();
        }

        return workItemsPartEditor.getChangedWorkItemIds();
    }

    @Override
    @Nullable
    public String getWorkItemTitle(@Nullable final Element wiElement) {
        // Gives null for a null element, or for an element that maps to neither a work item nor a
        // heading part.
        if (wiElement == null) {
            return null;
        }

        return model.executeInContext().withResult(new RunnableInContextWithResult<DleEventContext, String>() {
            @Override
            @Nullable
            public String run(@NotNull DleEventContext context) {
                DlePart part = context.getPartForElement(wiElement);
                if (part instanceof WorkItemOrHeadingPart) {
                    return ((WorkItemOrHeadingPart) part).getTitle();
                }

                return null;
            }
        });
    }

    @Override
    @NotNull
    public WorkItemLayout getHeadingLayout() {
        // A new layout proxy is created from the heading layout on every call.
        return model.getLayoutsModel().getLayoutResolver().getHeadingLayout().createWorkItemLayoutProxy(false);
    }

    @Override
    @NotNull
    public DocumentReference getDocumentReference() {
        return model.getDocumentReference();
    }
}
