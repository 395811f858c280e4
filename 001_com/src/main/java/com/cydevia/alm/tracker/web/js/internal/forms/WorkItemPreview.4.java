package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.portal.web.shared.layouts.FieldIdHelper;
import com.cydevia.alm.portal.web.shared.layouts.ICustomFieldAccesor;
import com.cydevia.alm.portal.web.shared.layouts.LayoutFilterFactory;
import com.cydevia.alm.portal.web.shared.layouts.PDIPlaceHolder;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantConstants;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.editors.JSLinkedWIEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSStatusEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.JSWorkRecordsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.IEditorDataLoader;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.CompiledFiltering;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.tracker.JSExternallyLinkedWorkItemLoadResult;
import com.cydevia.portal.js.editors.JSDurationEditor;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.internal.editors.JSRevisionsEditor;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkItemPreview extends PreviewForm<JSWorkItem, WorkItemModel, WorkItemLayouter> implements ICustomFieldAccesor {

    private WIHeaderLinkedWIBlock linkedWIBlock;
    private WIHeaderLinkedWIBlock linkingWIBlock;

    private List<JSLinkedWorkItem> linkedItems = new ArrayList<JSLinkedWorkItem>();
    private List<JSLinkedWorkItem> linkingItems = new ArrayList<JSLinkedWorkItem>();

    private ContextMenuItem openInNewWindowItem;

    public boolean dislaySuspectMessage;
    public boolean displayUnmarkedMessage;

    private boolean typeChange;

    private JSEditorModel.DefaultListener commentListener;
    private IJSEditor commentEditor;
    private IJSEditor variantDocumentEditor;
    private IJSEditor featureSelectionEditor;
    private boolean userWarned;
    private RichTextEditorDelegate richTextEditorDelegate;
    private SecureActionsDelegate secureActionsDelegate;

    protected Map<String, String> autofill;

    protected final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB
            .setTo((WorkItemDataServiceAsync) GWT.create(WorkItemDataService.class));

    private HandlerReference extLinksRefreshButtonHandlerReference;

    private ToolbarPopupButton customSaveButton;

    private boolean loadItemInProgress;

    private boolean autoSuspectTurnedOn;
    private boolean doSuspect;

    @Override
    protected void preparePDI(boolean forceSetting) {

        // Layout switches are ignored while the PDI layout and filters are applied, and the
        // finally block clears the flag even if a step throws, so it cannot stay stuck on.
        ignoreLayoutSwitch = true;

        try {

            PDIPlaceHolder holder = ((JSWorkItem) data).pdiPlaceHolder;
            if (holder != null) {
                layouter.getModel().setSourceLayout(holder.layout, forceSetting);
                CompiledFiltering filterModel = null;
                if (holder.statusFiltering != null) {
                    filterModel = new CompiledFiltering(holder.statusFiltering, new LayoutFilterFactory.IRequiredFieldAccessor() {
                        @Override
                        public boolean isRequired(String fieldId) {
                            // A field counts as required when the server marked it or when
                            // autofill has a value for it; autofill may be null.
                            boolean isRequired = holder.requiredFieldsPreparedOnServer.contains(fieldId) || (autofill != null && autofill.containsKey(fieldId));
                            return isRequired;
                        }
                    }, new FieldIdHelper.IAllFieldAccessor() {
                        @Override
                        public Set getAllFields() {
                            return ((JSWorkItem) data).getFieldIds();
                        }
                    }, this);
                }
                layouter.getModel().setReadOnlyFields(holder.readOnlyFields);
                layouter.getModel().setUserFilter(filterModel, forceSetting);
                layouter.getModel().setFilterEnabled(NavigationControler.getInstance().getCurrentContext().isPDIFilteringChecked());
            } else {
                // With no placeholder, the last compiled read-only state is fired again so
                // listeners stay in step with the current layout.
                layouter.getModel().fireLastCompiledReadOnlyChangedAgain();
            }

        } finally {
            ignoreLayoutSwitch = false;
        }
    }

    @Override
    protected void createFormContent() {

        // The header link blocks must hold the current split before the form is rendered; false
        // means both blocks are reset.
        separateLinkedItems(false);

        commentEditor = JSUIMOEditorFactory.getInstance_2().createEditor(data, "comments", !editMode, bulkMode);
        if (commentEditor != null) {
            commentEditor.getModel().setReadOnly(data.cannotModify());
            registerChild(commentEditor);
            commentListener = new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    // Any change to the comments clears previousOverId, so the next hover is
                    // handled as new.
                    previousOverId = null;
                }
            };
            if (commentEditor instanceof JSCommentsEditor) {
                JSCommentsEditor ed = (JSCommentsEditor) commentEditor;
                ed.setContainerAndCreateNewThreadSection(data);
                updateCommentsEditor(ed);
                ed.setDataLoader(new IEditorDataLoader() {
                    @Override
                    public void ensureEditorDataLoaded(IJSCallback callback) {
                        // The comments editor loads its data lazily, and typeChange is passed
                        // along to that load.
                        loadEditorData(callback, true, typeChange);
                    }
                });
            }
            commentEditor.getModel().addListener(commentListener);
            editors.put("comments", commentEditor);
            displayedEditors.add("comments");
        } else {
            Logger.error("Unable to create editor for comments");
        }

        List<JSLinkedWorkItem> extLinks = (List<JSLinkedWorkItem>) data.getValue("linkedWorkItems");
        if (extLinks != null) {
            for (JSLinkedWorkItem extLink : extLinks) {
                if (extLink.isExternalLink) {
                    // External links are marked as loading before the first render, so they show a
                    // loading state until refreshExternallyLinkedWorkItems fills them in.
                    extLink.loadingInProgress = true;
                }
            }
        }

        if (VariantConstants.VARIANT.equals(data.getTypeId())) {
            variantDocumentEditor = JSUIMOEditorFactory.getInstance_2().createEditor(data, "variantDocuments", !editMode, bulkMode);
            if (variantDocumentEditor != null) {
                registerChild(variantDocumentEditor);
                editors.put("variantDocuments", variantDocumentEditor);
                displayedEditors.add("variantDocuments");
            }

            featureSelectionEditor = JSUIMOEditorFactory.getInstance_2().createEditor(data, data.getFeatureSelectionId(), !editMode, bulkMode);
            if (featureSelectionEditor != null) {
                registerChild(featureSelectionEditor);
                editors.put(data.getFeatureSelectionId(), featureSelectionEditor);
            }
        }

        displayedEditors.add(data.getFeatureSelectionId());

        renderForm();
    }

    private void updateCommentsEditor(JSCommentsEditor comEditor) {
        String dsPath = NavigationControler.getInstance().getCurrentContext().getScope().getDSPath();
        // The comments are for LiveDocs when the item has a LiveDoc URL, or, while creating, when
        // the current scope has a document path that is not a modules path.
        comEditor.setForLiveDocs(((JSWorkItem) data).liveDocURL != null || (isCreateMode() && dsPath != null && !PortalService.getPortal().isModulesPath(dsPath)));
    }

    @Override
    protected void postDataLoaded() {
        super.postDataLoaded();
        // A new data load clears the user warning state.
        userWarned = false;
        if (data != null) {
            updateWorkflowActionsMenu();
        }
        // This runs even when data is null; the refresh itself checks for a model or data.
        refreshExternallyLinkedWorkItems();
    }

    @Override
    protected boolean isSaveButtonEnabled() {
        // Save is enabled only when the custom button exists and its action is not disabled.
        if (customSaveButton == null || customSaveButton.isDisabledAction()) {
            return false;
        } else {
            return true;
        }
    }

    private void updateSaveButton() {
        boolean isModified = false;
        // isModified() is checked only when a save or cancel button exists; otherwise it stays
        // false, which disables saving outside create mode.
        if (saveButton != null || cancelButton != null) {
            isModified = isModified();
        }
        boolean disabled = (!isCreateMode() && (data == null || !isModified));
        // Saving is also blocked while save2 waits for the last entered linked item to load.
        disabled = disabled || loadItemInProgress;
        customSaveButton.setDisabledAction(disabled);
        customSaveButton.setDisabledMenu(disabled);

        if (openInNewWindowItem != null) {
            openInNewWindowItem.setVisible(!isCreateMode());
        }

        if (data == null) {
            return;
        }
        
        // Auto suspect is on whenever the item has any value for "autoSuspect".
        autoSuspectTurnedOn = data.getValue("autoSuspect") !=  null;
        
        String labelAutoSuspect = (isCreateMode() ? Localization.getString("definition.createAndAutoSuspect") : Localization.getString("definition.saveAndAutoSuspect"));
        String labelNormal = (isCreateMode() ? Localization.getString("definition.create") : Localization.getString("definition.save"));
        String suspectTooltip = (isCreateMode() ? Localization.getString("form.workitem.button.createAndSuspect.tooltip") : Localization.getString("form.workitem.button.saveAndSuspect.tooltip"));
        customSaveButton.setText(autoSuspectTurnedOn? labelAutoSuspect : labelNormal);
        String tooltip;
       	if (JSUtil.isMacPlatform) {
    		tooltip = Localization.getString("form.workitem.button.save.tooltipOnMac");
    	} else {
    		tooltip = Localization.getString("form.workitem.button.save.tooltip");
    	}
        customSaveButton.setTooltip(this.autoSuspectTurnedOn ? suspectTooltip: tooltip);
        ArrayList<IContextMenuItem> items = new ArrayList<IContextMenuItem>();
        // The main click and the menu entry swap roles. With auto suspect on, a click saves with
        // suspect and the menu saves without it; with it off, the reverse.
        if (autoSuspectTurnedOn) {
            items.add(new ContextMenuItem(labelNormal, "/cydevia/ria/images/actions/save.gif", labelNormal, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    // The popup is hidden first, and doSuspect is set before save() so the save
                    // path reads the chosen mode.
                    customSaveButton.hide();
                    doSuspect = false;
                    save();
                }
            }));
            customSaveButton.clickHandler = new IJSEventHandler() {
                @Override
                public void handleEvent(Event ev, Node target) {
                    doSuspect = true;
                    save();
                }
            };
        } else {
            items.add(new ContextMenuItem(labelAutoSuspect, "/cydevia/ria/images/actions/save.gif", suspectTooltip, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    customSaveButton.hide();
                    doSuspect = true;
                    save();
                }
            }));
            customSaveButton.clickHandler = new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    doSuspect = false;
                    save();
                }
            };
        }
        customSaveButton.setItems(items);
    }

    public void refreshExternallyLinkedWorkItems() {
        if (getModel() != null || getData() != null) {
            // Model field data holds unsaved edits, so it is preferred over the saved item data.
            ArrayList<JSLinkedWorkItem> links = (ArrayList<JSLinkedWorkItem>) (getModel() != null ? getModel().getFieldData("linkedWorkItems")
                    : getData().getValue("linkedWorkItems"));

            loadExternallyLinkedWorkItems(links, new IJSCallback() {
                @Override
                public void callBack() {
                    separateLinkedItems(true);
                    renderExternallyLinkedWorkItems();
                }
            });
        }
    }

    public static void loadExternallyLinkedWorkItems(List<JSLinkedWorkItem> links, final IJSCallback callback) {
        // With null or empty links nothing happens, and the callback is never called.
        if (links == null || links.size() <= 0) {
            return;
        }

        final ArrayList<JSLinkedWorkItem> extLinks = new ArrayList<JSLinkedWorkItem>();
        for (int i = 0; i < links.size(); i++) {
            JSLinkedWorkItem link = links.get(i);
            if (link.isExternalLink) {
                if (link.workitemURI == null) {
                    // Without a resolved URI, the ID the user typed is used as the URI.
                    link.workitemURI = link.enteredWIID;
                }
                // Only links whose URI passes validation are loaded; validateExternalURI returns
                // null when the URI is acceptable.
                if (link.workitemURI != null && JSLinkedWIEditor.validateExternalURI(link.workitemURI) == null) {
                    link.loadingInProgress = true;
                    extLinks.add(link);
                }
            }
        }

        // If no link qualifies, neither the render callback nor the service is called.
        if (extLinks.size() > 0) {
            // Render once with the loading state, then again when the results arrive
            callback.callBack();

            WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo((WorkItemDataServiceAsync) GWT
                    .create(WorkItemDataService.class));

            service.loadExternallyLinkedWorkItems(extLinks, new RPCRegisteredCallback<ArrayList<JSExternallyLinkedWorkItemLoadResult>>() {

                @Override
                public void callback(ArrayList<JSExternallyLinkedWorkItemLoadResult> result) {
                    // Results are matched to links by index, so the service must return one result
                    // per link, in the same order.
                    for (int i = 0; i < extLinks.size(); i++) {
                        JSLinkedWorkItem extLink = extLinks.get(i);
                        extLink.workitem = result.get(i).workitem;
                        extLink.error = result.get(i).error;
                        extLink.showCredentialsButton = result.get(i).showCredentialsButton;
                        extLink.loadingInProgress = false;
                    }
                    callback.callBack();
                }

            });
        }

    }

    /**
     * Does nothing without data. Each container is re-rendered only if it is present in the page.
     */
    private void renderExternallyLinkedWorkItems() {
        if (data == null) {
            return;
        }

        if (getExtLinksContainer() != null) {
            HTMLBuilder builder = new HTMLBuilder();
            renderListField(builder, "linkedWorkItems");
            getExtLinksContainer().setInnerHTML(builder.toString());
        }

        if (getHeaderContainer() != null) {
            HTMLBuilder builder = new HTMLBuilder();
            renderLinkedItemsHeaderBlock(builder);
            getHeaderContainer().setInnerHTML(builder.toString());
        }

    }

    private Element getHeaderContainer() {
        return Document.get().getElementById("WorkItemPreview_header");
    }

    public void renderExternallyLinkedWorkItemsRefreshButton(IHTMLJsBuilder builder) {
        // The click handler is registered once and reused on every later render of the button.
        if (extLinksRefreshButtonHandlerReference == null) {
            extLinksRefreshButtonHandlerReference = registerEventHandler("click", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    refreshExternallyLinkedWorkItems();
                }
            }, false);
        }

        builder.appendElementStart("span", null, "cursor:pointer;white-space:nowrap;margin-left:12px;", null, false, extLinksRefreshButtonHandlerReference,
                null, null);
        builder.appendImage("/cydevia/ria/images/portlet/portletRefresh.png", "cydevia-IconHover", "vertical-align:middle;",
                Localization.getString("definition.refresh"));
        builder.appendHTML("</span>");
    }

    public boolean areLinkedItems() {
        if (linkedItems.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean areLinkingItems() {
        if (linkingItems.size() > 0) {
            return true;
        }
        return false;
    }

    public void renderLinkedItemsHeaderBlock(IHTMLJsBuilder builder) {
        linkedWIBlock.render(builder);
    }

    public void renderLinkingItemsHeaderBlock(IHTMLJsBuilder builder) {
        linkingWIBlock.render(builder);
    }

    private void separateLinkedItems(boolean update) {
        // Both message flags are recomputed from scratch on every call.
        this.dislaySuspectMessage = false;
        this.displayUnmarkedMessage = false;
        boolean linkedItemsExt = false;
        boolean linkingItemsExt = false;
        if (data != null) {

            // The unmarked message appears only for an item in a module that is flagged
            // unreferenced.
            if (((JSWorkItem) data).moduleURI != null && ((JSWorkItem) data).unreferenced) {
                this.displayUnmarkedMessage = true;
            }

            List<JSLinkedWorkItem> items = (List<JSLinkedWorkItem>) data.getValue("linkedWorkItems");
            linkedItems.clear();
            linkingItems.clear();
            if (items != null) {
                Iterator<JSLinkedWorkItem> iter = items.iterator();
                while (iter.hasNext()) {
                    JSLinkedWorkItem wi = iter.next();
                    // Null entries and internal links whose work item is not loaded are left out
                    // of both lists.
                    if (wi != null && (wi.isExternalLink || wi.workitem != null)) {
                        // Back links go to the linking list. Only forward links can raise the
                        // suspect message.
                        if (wi.backLink) {
                            linkingItems.add(wi);
                            if (!linkingItemsExt && wi.isExternalLink) {
                                linkingItemsExt = true;
                            }
                        } else {
                            if (wi.suspect) {
                                dislaySuspectMessage = true;
                            }
                            linkedItems.add(wi);
                            if (!linkedItemsExt && wi.isExternalLink) {
                                linkedItemsExt = true;
                            }
                        }
                    }
                }
            }
            // On update only the blocks that contain external links are refreshed
            if (update) {
                // On update, a block is refreshed only if it holds an external link, since only
                // those change after loading.
                if (linkedItemsExt) {
                    linkedWIBlock.setLinkedWIs(linkedItems);
                }
                if (linkingItemsExt) {
                    linkingWIBlock.setLinkedWIs(linkingItems);
                }
            } else {
                linkedWIBlock.setLinkedWIs(linkedItems);
                linkingWIBlock.setLinkedWIs(linkingItems);
            }

        }
    }

    @Override
    protected String getRevision() {
        return data != null ? data.getRevision() : null;
    }

    @Override
    protected void createSpecialEditors() {
        IJSEditor linkedWIEditor = createEditor("linkedWorkItems");
        if (linkedWIEditor instanceof JSLinkedWIEditor) {
            ((JSLinkedWIEditor) linkedWIEditor).setWorkItem(data);
            ((JSLinkedWIEditor) linkedWIEditor).setBackLinkingAllowed(!isBulkMode());
            ((JSLinkedWIEditor) linkedWIEditor).setCredentialsCallBack(new RPCCallback() {

                @Override
                public void callback(Object result) {
                    // After the user enters credentials, external links are loaded again so the
                    // new access takes effect.
                    refreshExternallyLinkedWorkItems();
                }
            });
        }

        IJSEditor linkedRevEditor = createEditor("linkedRevisions");
        if (linkedRevEditor instanceof JSRevisionsEditor) {
            JSRevisionsEditor revEditor = (JSRevisionsEditor) linkedRevEditor;
            revEditor.setWorkItem(data);
        }
        IJSEditor initialEstimate = createEditor("initialEstimate");
        IJSEditor timeSpent = createEditor("timeSpent");
        IJSEditor remainingEstimate = createEditor("remainingEstimate");
        IJSEditor workRecords = createEditor("workRecords");

        // Work records are locked by the item's lock date and treated as LiveDoc when the item has
        // a LiveDoc URL.
        setupTimeEditors(initialEstimate, timeSpent, remainingEstimate, workRecords, ((JSWorkItem) data).lockWorkRecordsDate,
                ((JSWorkItem) data).liveDocURL != null);

        IJSEditor editor = createEditor("status");
        if (editor instanceof JSStatusEditor) {
            JSStatusEditor statusEditor = (JSStatusEditor) editor;
            statusEditor.setForm(this);
        }

        // The rich text delegate is set up only outside bulk mode.
        if (!isBulkMode()) {
            richTextEditorDelegate.setUp();
        }
    }

    /**
     * Links the time editors together. Each link is made only when the editors have the expected
     * types, so null or other editors are skipped.
     */
    public static void setupTimeEditors(IJSEditor initialEstimate, final IJSEditor timeSpent, final IJSEditor remainingEstimate, IJSEditor workRecords,
            JSDateOnly lockWorkRecordsDate, boolean liveDoc) {
        // Time spent accepts several values; remaining estimate accepts one.
        if (timeSpent instanceof JSDurationEditor) {
            ((JSDurationEditor) timeSpent).setMultiValued(true);
        }

        if (remainingEstimate instanceof JSDurationEditor) {
            ((JSDurationEditor) remainingEstimate).setMultiValued(false);
        }

        // The work records editor is given the time spent editor so it can work with it directly.
        if (timeSpent instanceof JSDurationEditor && workRecords instanceof JSWorkRecordsEditor) {
            ((JSWorkRecordsEditor) workRecords).setEditorReference((JSDurationEditor) timeSpent);
        }

        // Time spent is given the remaining estimate model.
        if (timeSpent instanceof JSDurationEditor && remainingEstimate instanceof JSDurationEditor) {
            ((JSDurationEditor) timeSpent).setModelReference(remainingEstimate.getModel(), false);
        }

        if (initialEstimate instanceof JSDurationEditor && remainingEstimate instanceof JSDurationEditor) {
            // Copy the initial estimate into an unset or zero remaining estimate
            initialEstimate.getModel().addListener(new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    // A remaining estimate that was already nonzero is kept. For example, an old
                    // value of zero or none takes the new initial estimate, but an old value of 3h
                    // is left as is.
                    if (remainingEstimate.getModel().getOldData() == null
                            || ((Duration) ((JSDurationEditor) remainingEstimate).getModel().getOldData()).isZero()) {
                        remainingEstimate.getModel().setData(initialEstimate.getModel().getData());
                    }
                }
            });
        }

        if (workRecords != null && workRecords instanceof JSWorkRecordsEditor) {
            JSWorkRecordsEditor workRecordsEditor = ((JSWorkRecordsEditor) workRecords);
            workRecordsEditor.setCloseDate(lockWorkRecordsDate);
            workRecordsEditor.setLiveDoc(liveDoc);
        }
    }

    @Override
    protected void save2() {
        IJSEditor editor = getEditor("linkedWorkItems");
        if (editor instanceof JSLinkedWIEditor) {
            // Setting this flag disables the save button until the load finishes or fails.
            loadItemInProgress = true;
            JSLinkedWIEditor linkedWIEditor = (JSLinkedWIEditor) editor;
            // Saving continues only after the last entered linked item is loaded
            linkedWIEditor.loadLastItem(new RPCCallback<Void>() {
                @Override
                public void callback(Void result) {
                    loadItemInProgress = false;
                    // The inherited save runs only after the linked item has loaded.
                    WorkItemPreview.super.save2();
                }
                @Override
                public boolean handleError(Throwable caught) {
                    // On error the flag is cleared so saving can be tried again. Returning false
                    // leaves the error unhandled here.
                    loadItemInProgress = false;
                    return false;
                }
            }, true);
        } else {
            super.save2();
        }
    }

    @Override
    protected void save3(boolean createMode, @NotNull PreviewForm.SaveChanges changes) {
        // The changed values are wrapped in a work item so the secure actions delegate can act on
        // them before saving.
        final JSWorkItem workItem = new JSWorkItem(this.model.getUri(), changes.getChangedValues());
        secureActionsDelegate.handle(workItem, new SecureActionsDelegate.SecureRunnable() {
            @Override
            public void run(boolean signed) {
                // The changes are rebuilt from the work item's values after the delegate runs, so
                // the save uses whatever the delegate left there, along with the signed flag.
                PreviewForm.SaveChanges adjustedChanges = new PreviewForm.SaveChanges((Map) workItem.getValues());
                adjustedChanges.setSigned(signed);
                callSuperSave3(createMode, adjustedChanges);
            }
        });
    }

}
