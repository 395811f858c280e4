/*
 * Base class for a form that shows one server object, lets the user edit, save, create or delete
 * it, and can switch to a history view. A load starts in display, create or loadEditorData. Each
 * request key is stored in requestedUri (or editorDataRequestedForUri), and each RPC callback
 * compares against it so that late responses for an older request are dropped. Loaded objects go
 * through dataLoaded2 or editorDataLoaded2, which store data, rebuild editors and re-render
 * through the layouter. Saves go save → save2 → save3 → the subclass's executeSave. render must
 * run before the lazy DOM getters, setHeight or renderForm can find their elements.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.rte.HasPrintCallback;
import com.cydevia.alm.shared.rte.HasSaveCallback;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RichTextEditorBridge;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarControlContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PreviewForm<T extends IJSUIObject, U extends FormModel, L extends AbstractFormLayouter> extends
        AbstractForm<T, U, L> implements IPreview {

    public static final String CREATE_PARAM_PROJECT = "project";
    /**
     * Created on the first css() call and shared by every form instance afterwards.
     */
    private static CssBundle CSSB;

    /**
     * Class names for the aux, content and scroll container divs that render writes.
     */
    public interface CSS extends CssResource {
        String Aux();

        String Content();

        String ContentContainer();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("PreviewForm.css")
        CSS css();
    }

    /**
     * The first call creates the bundle through GWT deferred binding and injects its stylesheet,
     * so the class names carry rules. Later calls return the same bundle's CSS without injecting
     * again.
     */
    public final static CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Subtracted in setHeight, so with 0 the tabs take no share of the form height.
     */
    public final int TABS_HEIGHT = 0;
    /**
     * Pixels reserved for the toolbar in setHeight when it is shown; 1 pixel is reserved instead
     * when it is hidden.
     */
    public final static int TOOLBAR_HEIGHT = 46;
    /**
     * Key of the latest load request. display stores uri + "_role_" + role, create stores
     * "create_" + projectId, and dataLoaded2 and save2 overwrite it with the object's plain URI.
     * Load callbacks apply their result only while it still equals the key they were started with.
     */
    protected String requestedUri;

    /**
     * URI for which full editor data was last requested. dataLoaded2 resets it to null, so the
     * next edit after a reload requests editor data again.
     */
    protected String editorDataRequestedForUri;

    protected JSToolbar toolbar;
    protected ToolbarButton saveButton;
    protected ToolbarButton cancelButton;
    protected ToolbarButton refreshButton;

    /**
     * Created lazily and registered once by startProgressWindow, then reused by delete and save.
     */
    protected ProgressWindow progressWindow;

    /**
     * Each id is set by render and each element field is reset to null there. The matching getter
     * resolves the element by id on first use after a render.
     */
    private String containerId;
    private DivElement container;
    private String scrollingAreaId;
    private DivElement scrollingArea;
    private String contentId;
    private DivElement content;
    private String filterContentId;
    private DivElement filterContent;
    private String auxContentId;
    private DivElement auxContent;

    protected ToolbarButton prevButton;
    protected ToolbarButton nextButton;

    /**
     * RPC proxy used for deleting, loading instances and fetching create templates.
     */
    private final PObjectDataServiceAsync service = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));

    /**
     * underTable and inSecondWorkingArea are stored before the toolbar and tabs are built.
     * Keyboard events on the form are routed to handleKeyboardShortcut.
     */
    public PreviewForm(boolean underTable, boolean inSecondWorkingArea) {
        this.underTable = underTable;
        this.inSecondWorkingArea = inSecondWorkingArea;
        createToolbar();
        createTabs();
        createModelListener();

        setKeyboardShortcutHandler(new IJSEventHandler() {
            public void handleEvent(Event event, Node origTarget) {
                handleKeyboardShortcut(event);
            }
        });
    }

    /**
     * Alt+E starts editing when the edit button exists and is enabled. Ctrl+S, or Cmd+S on Mac,
     * saves when the save button is enabled. In both cases the event's propagation is stopped even
     * when the button is disabled, so the key combination goes no further.
     */
    protected void handleKeyboardShortcut(Event event) {
        if (event.getAltKey() && !event.getShiftKey() && !event.getCtrlKey()) {
            switch (event.getKeyCode()) {
            case 69: // 'E'
                if (editButton != null && !editButton.isDisabled()) {
                    edit();
                }
                JSUtil.stopEventPropagation(event);
                break;
            }
        }
        // Requires no Alt and no Shift, plus Ctrl on other platforms or Meta on Mac. Ctrl+S on a
        // Mac therefore does not match.
        if (!event.getAltKey() && (!event.getShiftKey())
                && ((event.getCtrlKey() && !JSUtil.isMacPlatform) || (event.getMetaKey() && JSUtil.isMacPlatform))) {
            switch (event.getKeyCode()) {
            case 83: // 'S'
                if (isSaveButtonEnabled()) {
                    save();
                }
                JSUtil.stopEventPropagation(event);
                break;
            }
        }
    }

    /**
     * True only when a save button was created and is currently enabled; forms without one never
     * save from the keyboard.
     */
    protected boolean isSaveButtonEnabled() {
        return (saveButton == null || saveButton.isDisabled()) ? false : true;
    }

    // ------ Tabs
    protected boolean underTable;
    protected boolean inSecondWorkingArea;
    protected JSTabs tabs;
    protected JSTab currentTab;
    protected JSTab historyTab;
    protected boolean tabUpdateByMe = false;

    /**
     * The "current" tab shows the form content with its toolbar, and the "history" tab loads the
     * history view. "current" starts active.
     */
    protected void createTabs() {
        tabs = new JSTabs(true, true);
        currentTab = new JSTab("current", Localization.getString("form.workitem.label.current"), null, true);
        currentTab.addListener(new JSTab.Listener() {
            public void tabClicked() {
                showContent(true, true);
            }
        });
        historyTab = new JSTab("history", Localization.getString("form.workitem.label.history"), null, true);
        historyTab.addListener(new JSTab.Listener() {
            public void tabClicked() {
                displayHistory();
            }
        });
        tabs.addTab(currentTab);
        tabs.addTab(historyTab);
        tabs.setActiveTab(currentTab);
        registerChild(tabs);
    }

    /**
     * Starts with an empty toolbar; subclasses add buttons through createToolbarButtons and the
     * other create*Button methods.
     */
    protected void createToolbar() {
        toolbar = new JSToolbar();
        registerChild(toolbar);
    }

    /**
     * Shared parent for the load callbacks in display, displayHistory and create. After the form
     * has been unregistered it returns false and shows nothing. Otherwise it shows the load-error
     * message in the aux area and then leaves the rest to the default RPC error handling. Its
     * success callback is empty because the wrapping callbacks handle results.
     */
    public final RPCCallback loadErrorCallback = new RPCCallback() {
        public boolean handleError(Throwable t) {
            if (!isRegisteredWithParents())
                return false;
            handleLoadError();
            return super.handleError(t);
        }

        public void callback(Object res) {
        }
    };

    protected void handleLoadError() {
        // The message is escaped before it is placed as HTML in the aux area, and the toolbar
        // stays visible.
        displayAuxContent(HTMLBuilder.escape2(Localization.getString("form.workitem.label.errorLoadingData")), true);
    }

    /**
     * Edit and save buttons are optional, cancel is always added, and delete is added only when
     * supportsDelete allows it. The buttons are placed in that order. The save tooltip has a
     * Mac-specific variant, matching the Cmd+S shortcut.
     */
    protected void createToolbarButtons(boolean edit, boolean save) {
        if (edit) {
            editButton = new ToolbarButton(Localization.getString("definition.edit"),
                    "/cydevia/ria/images/actions/edit.gif", Localization.getString("form.workitem.button.edit.tooltip"),
                    new IJSEventHandler() {
                        public void handleEvent(Event event, Node origTarget) {
                            edit();
                        }
                    }, true);
            toolbar.addControl(editButton);
        }
        if (save) {
            String saveHint;
            if (JSUtil.isMacPlatform) {
                saveHint = Localization.getString("form.workitem.button.save.tooltipOnMac");
            } else {
                saveHint = Localization.getString("form.workitem.button.save.tooltip");
            }
            saveButton = new ToolbarButton(Localization.getString("definition.save"),
                    "/cydevia/ria/images/actions/save.gif", saveHint, new IJSEventHandler() {
                        public void handleEvent(Event event, Node origTarget) {
                            save();
                        }
                    }, true);
            toolbar.addControl(saveButton);
        }
        cancelButton = new ToolbarButton(Localization.getString("definition.cancel"),
                "/cydevia/ria/images/actions/cancel.gif", Localization.getString("form.workitem.button.cancel.tooltip"),
                new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        revert();
                    }
                }, true);
        toolbar.addControl(cancelButton);
        if (supportsDelete()) {
            deleteButton = new ToolbarButton(Localization.getString("form.button.delete.label"),
                    "/cydevia/ria/images/actions/delete.gif", Localization.getString("form.button.delete.tooltip"),
                    new IJSEventHandler() {
                        public void handleEvent(final Event event, final Node origTarget) {
                            delete();
                        }
                    }, false);
            toolbar.addControl(deleteButton);
        }
    }

    /**
     * Icon-only button whose tooltip carries the label. updateButtonStates disables it unless an
     * existing object with a URI is loaded.
     */
    protected void createSimpleRefreshButton() {
        refreshButton = new ToolbarButton(null, "/cydevia/ria/images/actions/refreshBtn.png",
                Localization.getString("form.button.refresh.label"), new IJSEventHandler() {
                    public void handleEvent(Event evt, Node target) {
                        refresh();
                    }
                }, false);
        toolbar.addWidget(refreshButton);
    }

    // ------ Delete
    protected JButton deleteButton;
    /**
     * Reset to false whenever a new object is requested and after each save.
     */
    protected boolean duplicate;
    /**
     * Set through setParametersChangedCallback and invoked by fireParamsChanged.
     */
    protected IJSCallback parametersCallback;

    protected boolean supportsDelete() {
        return true;
    }

    /**
     * Does nothing without loaded data or when the user declines the confirmation. The server
     * answers with a message when it refuses the deletion, and null on success. On success,
     * listeners are notified before data is cleared, because fireInstancesDeleted reads the URIs
     * from data through getDisplayedUris. After that the buttons are refreshed and cancel is
     * disabled.
     */
    protected void delete() {
        if (data == null) {
            return;
        }

        if (!JSSharedUtil.confirm(deteteConfirmMessage(), true)) {
            return;
        }
        startProgressWindow();

        final RPCCallback<String> callback = new RPCRegisteredCallback<String>() {
            public void callback(final String cannotDeleteMsg) {
                if (cannotDeleteMsg != null) {
                    progressWindow.stopProgress(Localization.getString("form.message.deletion.error"));
                    JSSharedUtil.alert(cannotDeleteMsg);
                } else {
                    progressWindow.stopProgress(Localization.getString("form.message.deletion.ok"));
                    displayContent(Localization.getString("form.message.deletion.ok"));
                    fireInstancesDeleted();
                    data = null;

                    updateButtonStatesAfterDataLoaded();
                    cancelButton.setDisabled(true);

                    executeParentCallback(cannotDeleteMsg);
                }
            }

            // Reports failure in the progress window and returns true, so no further error
            // handling runs; returns false once the form is unregistered.
            @Override
            public boolean handleError(final Throwable t) {
                if (!isRegisteredWithParents()) {
                    return false;
                }
                progressWindow.displayError(t);
                return true;
            }
        };

        delete2(callback);

    }

    /**
     * Confirmation text, filled with the localized prototype name.
     */
    protected String deteteConfirmMessage() {
        return Localization.getString("form.message.deletion.confirm", getLocalizedPrototypeName());
    }

    /**
     * Deletes every URI from getDisplayedUris, which here is at most the one loaded object, and
     * passes the server's answer on to the given callback.
     */
    protected void delete2(final RPCCallback<String> callback) {
        service.deleteInstances(getDisplayedUris(), new RPCExtendedCallback<String>() {
            public void callback(String res) {
                callback.callback(res);
            }
        });
    }

    /**
     * editMode is set before updateButtonStates so the edit button is disabled straight away. With
     * a model already built, edit-on-demand is turned off for every editor and the form is
     * re-rendered. Without a model, loadEditorData prepares editing first. Parameter listeners are
     * notified in both cases.
     */
    protected void edit() {
        if (!canEdit()) {
            return;
        }
        editMode = true;

        updateButtonStates();
        startProgress();
        if (model != null) {
            for (IJSEditor jsEditor : editors.values()) {
                jsEditor.setEditOnDemand(false);
            }
            renderForm();
            showContent(true, true);
        } else {
            loadEditorData(null);
        }
        fireParamsChanged();
    }

    @Override
    protected void updateButtonStates() {
        if (editButton != null) {
            editButton.setVisible(getEditButtonVisibility());
            editButton.setDisabled(data == null || data.cannotModify() || editMode);
        }
        if (saveButton != null) {
            saveButton.setDisabled(saving || !isCreateMode() && (data == null || data.cannotModify() || !isModified()));
            if (isCreateMode()) {
                saveButton.setLabel(Localization.getString("form.button.create.label"));
            } else {
                saveButton.setLabel(Localization.getString("definition.save"));
            }
            saveButton.setVisible(getSaveButtonVisibility());
        }
        // Cancel stays enabled while there are changes, an open panel editor or edit mode, so the
        // user can always leave these states.
        if (cancelButton != null) {
            boolean somePanelEditorActivated = somePanelEditorsActivated();
            cancelButton.setDisabled(!isModified() && !somePanelEditorActivated && !isEditMode());
            cancelButton.setVisible(getCancelButtonVisibility());

        }

        if (refreshButton != null) {
            refreshButton.setDisabled(!isEditExisting());
            refreshButton.setVisible(getRefreshButtonVisibility());
        }

        // Tooltip and disabled state are updated only while data is loaded. After a deletion the
        // button keeps its last state but is hidden by getDeleteButtonVisibility.
        if (deleteButton != null) {
            deleteButton.setVisible(getDeleteButtonVisibility());
            if (data != null) {
                final String cannotRemoveMsg = data.getCannotRemoveMsg();
                deleteButton.setDisabled(cannotRemoveMsg != null || data.cannotModify());
                deleteButton.setTooltip(cannotRemoveMsg);
            }
        }

    }

    /**
     * Create mode has nothing on the server to reload, so refresh is hidden there.
     */
    protected boolean getRefreshButtonVisibility() {
        return !isCreateMode();
    }

    /**
     * Hidden when no object is loaded and in create mode.
     */
    protected boolean getDeleteButtonVisibility() {
        return !(data == null || isCreateMode());
    }

    protected boolean getCancelButtonVisibility() {
        return true;
    }

    protected boolean getSaveButtonVisibility() {
        return true;
    }

    /**
     * Hidden in bulk and create mode; in create mode editing starts automatically in
     * editorDataLoaded2.
     */
    protected boolean getEditButtonVisibility() {
        return !(isBulkMode() || isCreateMode());
    }

    /**
     * Hook run after every load and after a deletion; subclasses can extend it with state that
     * depends on the loaded data.
     */
    protected void updateButtonStatesAfterDataLoaded() {
        updateButtonStates();
    }

    /**
     * True when any currently displayed editor is a panel editor according to the layouter; false
     * when displayedEditors is null.
     */
    protected boolean somePanelEditorsActivated() {
        boolean somePanelEditorActivated = false;
        if (displayedEditors != null) {
            for (String fieldId : displayedEditors) {
                if (layouter.isPanelEditor(fieldId)) {
                    somePanelEditorActivated = true;
                    break;
                }
            }
        }
        return somePanelEditorActivated;
    }

    /**
     * True only for a loaded object that already has a URI; controls whether refresh is enabled.
     */
    protected boolean isEditExisting() {
        return !(data == null || data.getUri() == null);
    }

    // ------ Display/Edit
    public void display(final @Nullable String uri, @Nullable final String revision) {
        // Null or empty URIs and a declined discard prompt end the call early. The role is part of
        // the request key, so the same object under another role is loaded again. Example: uri "a"
        // with role "r" gives "a_role_r". When that key is already pending or shown, requestingUri
        // stops a second load. The callback drops results after unregistering or when a newer
        // request has replaced requestedUri.
        if (uri == null || uri.length() <= 0) {
            return;
        }
        if (!checkDiscardChanges()) {
            return;
        }
        clearBulkMode();
        lastRole = NavigationControler.getInstance().getCurrentContext().getRole();
        final String extendedUri = uri + "_role_" + lastRole;
        if (requestingUri(extendedUri)) {
            return;
        }
        clearExtensions();
        startProgress();
        RPCCallback<T> callback = new RPCRegisteredCallback<T>(loadErrorCallback) {
            public void callback(final T data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                if (extendedUri.equals(requestedUri)) {
                    dataLoaded(data);
                }
            }
        };

        loadPreviewData(uri, revision, callback);

    }

    /**
     * Loads the instance under the current navigation role. Whether the first load is read-only
     * comes from firstLoadReadOnly.
     */
    protected void loadPreviewData(final String uri, final String revision, final RPCCallback callback) {
        service.loadInstance(uri, null, null, null, firstLoadReadOnly(), true, NavigationControler.getInstance()
                .getCurrentContext().getRole(), callback);
    }

    /**
     * With false, the first load is treated as complete, so loadEditorData prepares editing from
     * it without a second request.
     */
    protected boolean firstLoadReadOnly() {
        return false;
    }

    /**
     * Hook called before each display, on each load and before applying create data; bulk-capable
     * subclasses reset their state here.
     */
    protected void clearBulkMode() {
        // override for bulk support
    }

    // ================================================================================

    protected boolean discardChangesConfirmed;

    /**
     * Any new change cancels an earlier "discard changes" confirmation, so the user is asked again
     * before the next navigation.
     */
    @Override
    protected void dataChanged2(String fieldId) {
        super.dataChanged2(fieldId);
        discardChangesConfirmed = false;
    }

    /**
     * Returns true at once when the user already agreed to discard or there is nothing unsaved.
     * Otherwise it asks, and on consent it remembers the answer and releases the rich text
     * editors' locks. The remembered answer is cleared by dataChanged2, discardEditors and
     * createFormContent.
     */
    public boolean checkDiscardChanges() {
        if (discardChangesConfirmed || !areThereUnsavedChanges()) {
            return true;
        }
        if (JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
            discardChangesConfirmed = true;
            releaseLocks();
        }
        return discardChangesConfirmed;
    }

    /**
     * Both rich text editor kinds hold locks; other editor types are skipped.
     */
    protected void releaseLocks() {
        for (IJSEditor jsEditor : editors.values()) {
            if (jsEditor instanceof JSRichTextEditor) {
                ((JSRichTextEditor) jsEditor).releaseLocks();
            }
            if (jsEditor instanceof RichTextEditorBridge) {
                ((RichTextEditorBridge) jsEditor).releaseLocks();
            }
        }
    }

    /**
     * Unsaved changes are defined only by isModified; subclasses may widen this.
     */
    public boolean areThereUnsavedChanges() {
        return isModified();
    }

    protected abstract U createFormModel();

    /**
     * dataLoaded2 stops without applying an object for which this returns false.
     */
    protected abstract boolean isRightInstance(final IJSUIObject uiObject);

    /**
     * In create mode this returns to the object shown before, if any. requestedUri is cleared so
     * that requestingUri does not reject the request. Otherwise the object is reloaded from the
     * server; display first asks before discarding unsaved changes.
     */
    public void revert() {
        if (isCreateMode()) {
            if (previousUri != null) {
                requestedUri = null;
                display(previousUri, null);
            }
        } else {
            refresh();
        }
    }

    /**
     * When nothing changed and no object is being created, the editors' save-called flags are
     * still reset so a later save from an editor can run.
     */
    public void save() {
        if (!(isModified() || isCreateMode())) {
            resetSaveCalledOnEditors();
            return;
        }
        save2();
    }

    /**
     * A validation message is shown from a task scheduled 1 ms later, outside the current call. If
     * getValuesForSave returns an empty map, nothing is sent. New objects are saved without a
     * confirmation. Existing ones are saved only after a dialog that states the number of changed
     * values; cancelling it resets the editors' save flags.
     */
    protected void save2() {
        final String message = validate();
        if (message != null) {
            ClientUiContext.getInstance().browserProxy().createTask(new Runnable() {
                @Override
                public void run() {
                    JSSharedUtil.alert(message);
                }
            }).schedule(1);
            resetSaveCalledOnEditors();
            return;
        }

        // Ties the pending request to the saved object's URI, replacing any role-suffixed key from
        // display.
        requestedUri = data.getUri();

        final boolean createMode = isCreateMode();

        final Map<String, Object> changedValues = getValuesForSave();

        final int size = changedValues.keySet().size();
        if (size > 0) {
            if (createMode) {
                // avoid confirm when creating
                save3(createMode, new SaveChanges(changedValues));
            } else {
                ConfirmDialog.confirm(Localization.getString("form.message.save.confirm.title"),
                        getConfirmSaveMessage(size), Localization.getString("form.message.save.confirm.button"),
                        "formSaveDialog", new IJSCallback() {
                            public void callBack() {
                                save3(createMode, new SaveChanges(changedValues));

                            }
                        }, new IJSCallback() {
                            public void callBack() {
                                resetSaveCalledOnEditors();
                            }
                        });
            }
        }

    }

    public void resetSaveCalledOnEditors() {
        for (IJSEditor jsEditor : editors.values()) {
            if (jsEditor instanceof HasSaveCallback) {
                ((HasSaveCallback) jsEditor).resetSaveCalled();
            }
        }
    }

    /**
     * The saving flag and the disabled save button block a second submission until the answer
     * arrives. On success, onSaveComplete and releaseLocks run even when the form was unregistered
     * meanwhile. The returned object then replaces the shown one through dataLoaded, and listeners
     * are notified. On failure the saving flag is cleared and the progress window is closed.
     * Returning false lets the default error handling report the error.
     */
    protected void save3(final boolean createMode, @NotNull final SaveChanges changedValues) {
        startProgressWindow();
        saving = true;
        if (this.saveButton != null) {
            this.saveButton.setDisabled(true);
        }

        final RPCCallback<T> saveCallback = new RPCRegisteredCallback<T>() {
            public void callback(final T data) {
                onSaveComplete(data);
                releaseLocks();
                if (!isRegisteredWithParents()) {
                    return;
                }
                resetState();
                dataLoaded(data);
                progressWindow.stopProgress(createMode ? Localization.getString("form.message.creation.ok") : Localization
                        .getString("form.message.save.ok"));
                fireInstancesUpdated();
            }

            @Override
            public boolean handleError(Throwable t) {
                if (!isRegisteredWithParents()) {
                    return false;
                }
                saving = false;
                updateButtonStates();
                progressWindow.close();
                return false;
            }

        };

        executeSave(changedValues, saveCallback);
    }

    /**
     * Hook for subclasses, called with the object returned by the server before locks are
     * released.
     */
    public void onSaveComplete(@NotNull final T data) {
        // do nothing
    }

    /**
     * Clears per-request flags after a successful save.
     */
    protected void resetState() {
        duplicate = false;
        saving = false;
    }

    /**
     * The window is created and registered once, then restarted for each delete or save.
     */
    protected void startProgressWindow() {
        if (progressWindow == null) {
            progressWindow = new ProgressWindow();
            registerChild(progressWindow);
        }
        progressWindow.startProgress();
    }

    /**
     * The count is passed as a string into the localized confirmation text.
     */
    protected String getConfirmSaveMessage(int size) {
        return Localization.getString("form.message.save.confirm", String.valueOf(size));
    }

    protected final void dataLoaded(final IJSUIObject data) {
        dataLoaded2(data);
    }

    /**
     * Null or unresolvable objects produce a "does not exist" message. Otherwise requestedUri
     * becomes the real URI, dropping any role suffix, and previousUri remembers it for revert.
     * Both happen before isRightInstance and the registration check. A readable object leaves edit
     * mode, replaces model and editors and is rendered. The view parameter can switch to history;
     * the "once" flag is used up here.
     */
    protected final void dataLoaded2(final IJSUIObject data) {
        if (data == null || data.isUnresolvable()) {
            displayAuxContent(
                    Localization.getString("form.workitem.label.doesNotExist", getLocalizedPrototypeName()), true);
            updateButtonStatesAfterDataLoaded();
            return;
        }
        requestedUri = data.getUri();
        if (requestedUri != null) {
            previousUri = requestedUri;
        }
        if (!isRightInstance(data)) {
            return;
        }
        if (!isRegisteredWithParents()) {
            return;
        }
        editMode = false;
        editorDataRequestedForUri = null;
        this.data = (T) data;
        this.dataRevision = data.getDataRevision();
        removeCurrentModel();
        // handleCannotRead clears data when reading is denied, so nothing after this may rely on
        // data.
        if (handleCannotRead()) {
            return;
        }
        discardEditors();
        clearBulkMode();
        preparePDI(true);
        createFormContent();
        if (defaultShowHistory || showHistoryOnce) {
            showHistoryOnce = false;
            tabs.setActiveTab(historyTab);
            displayHistory();
        }

        // Deferred by 100 ms and skipped when data was cleared or the form unregistered in the
        // meantime.
        JSContext.setJSTimeout(new IJSCallback() {
            public void callBack() {
                if (PreviewForm.this.data != null && isRegisteredWithParents()) {
                    postDataLoaded();
                }
            }
        }, 100);
    }

    /**
     * Discarding the editors drops their edits, so an earlier discard confirmation no longer
     * applies.
     */
    @Override
    protected void discardEditors() {
        super.discardEditors();
        discardChangesConfirmed = false;
    }

    /**
     * Hook run before content is rendered on each load; dataLoaded2 passes true.
     */
    protected void preparePDI(boolean preserveState) {
        // to be overriden
    }

    /**
     * A freshly rendered form has no unsaved changes, so the discard confirmation is reset.
     */
    protected void createFormContent() {
        renderForm();
        discardChangesConfirmed = false;
    }

    public T getData() {
        return data;
    }

    /**
     * Runs 100 ms after a load: refreshes the buttons and notifies parameter listeners.
     */
    protected void postDataLoaded() {
        updateButtonStatesAfterDataLoaded();
        fireParamsChanged();
    }

    /**
     * Subclasses send the changed values to the server and must call saveCallback with the saved
     * object or an error.
     */
    protected abstract void executeSave(@NotNull final SaveChanges values, final RPCCallback<T> saveCallback);

    // ------ Layout/Resize
    protected ToolbarButton historyButton;
    protected ToolbarButton scrollToCommentsButton;
    protected ToolbarButton scrollToAttachmentsButton;
    protected ToolbarButton scrollToLinksButton;
    /**
     * Last history model returned by displayHistory; render draws it again while history is
     * toggled on.
     */
    private HistoryModel historyModel;

    protected final HistoryInfoPanel historyInfoPanel = new HistoryInfoPanel();

    /**
     * Set from view=historyOnce in setParameters and cleared by the next dataLoaded2, so history
     * opens for one load only.
     */
    private boolean showHistoryOnce;
    protected boolean saving;
    /**
     * Revision of the loaded data, taken in dataLoaded2.
     */
    protected String dataRevision;

    @Override
    public void render(IHTMLJsBuilder builderGwt) {
        container = null;
        containerId = builderGwt
                .appendTable("0", "0", null,
                        "width:100%;height:100%;table-layout:fixed;background-color:white", true, null);

        builderGwt.appendElementStart("tr", null, null, null);
        builderGwt.appendElementStart("td", null, null, null);
        toolbar.render(builderGwt);
        builderGwt.appendElementEnd("td");
        builderGwt.appendElementEnd("tr");

        builderGwt.appendElementStart("tr", null, null, null);
        builderGwt.appendElementStart("td", null, "height:100%;vertical-align:top;", null);

        scrollingArea = null;
        final List<HandlerReference> scrollHandlers = new ArrayList<HandlerReference>();
        // On scroll, floating rich text toolbars are repositioned and the event is passed on to
        // the editors.
        scrollHandlers.add(registerEventHandler("scroll", new IJSEventHandler() {
            public void handleEvent(Event event, Node origTarget) {
                updateFloatingToolbars();
                handleScroll(event);
            }
        }, false));
        scrollHandlers.add(registerEventHandler("click", new IJSEventHandler() {
            public void handleEvent(Event event, Node origTarget) {
                handleClick(event);
            }
        }, false));
        // scroller container
        this.scrollingAreaId = builderGwt.appendElementStart("div", css().ContentContainer(), null, null, true, scrollHandlers);
        // On MSIE an extra 98%-width wrapper is placed inside the scroll div and closed again
        // further down.
        if (JSUtil.isMSIE) {
            builderGwt.appendElementStart("div", null, "width:98%;height:100%;", null);
        }

        // filter content container
        filterContent = null;
        filterContentId = builderGwt.appendElementStart("div", null, "display:none;", null, true, null);
        builderGwt.appendElementEnd("div");

        // main content container
        final boolean showHistory = historyButton != null && historyButton.isToggle();
        content = null;
        // When data exists, the layouter's HTML is written inline, so a re-render keeps the form
        // visible.
        contentId = builderGwt.appendElementStart("div", css().Content(), getData() == null || showHistory ? "display:none;"
                : null, null, true, null);
        if (getData() != null) {
            final IHTMLBuilder htmlBuilder = (IHTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
            layouter.render(htmlBuilder);
            builderGwt.appendHTML(htmlBuilder.toString());
        }
        builderGwt.appendElementEnd("div");

        // aux content container
        auxContent = null;
        auxContentId = builderGwt.appendElementStart("div", css().Aux(), showHistory ? null : "display:none;", null, true, null);
        // The aux div shows the history again when it is toggled and a model exists; otherwise it
        // holds the progress loader.
        if (showHistory && historyModel != null) {
            historyModel.render(builderGwt);
        } else {
            PageProgressLoader.render(builderGwt);
        }
        builderGwt.appendElementEnd("div");

        if (JSUtil.isMSIE) {
            builderGwt.appendElementEnd("div"); // close 98% div
        }
        builderGwt.appendElementEnd("div"); // close scroller
        builderGwt.appendElementEnd("td");
        builderGwt.appendElementEnd("table");

    }

    /**
     * Hook for clicks inside the scroll area.
     */
    protected void handleClick(Event event) {
        // for derivatives
    }

    /**
     * Runs after editor data loads, when the set of editors may have changed.
     */
    private void connectScrollingSupportToEditors() {
        for (IJSEditor editor : editors.values()) {
            connectScrollingSupportToEditor(editor);
        }
    }

    /**
     * JSRichTextEditor only needs the scroll area id. The bridge also gets a factory that reads
     * this form's outer scroll state.
     */
    protected void connectScrollingSupportToEditor(@NotNull final IJSEditor editor) {
        if (editor instanceof JSRichTextEditor) {
            ((JSRichTextEditor) editor).setParentScrollAreaId(scrollingAreaId);
        } else if (editor instanceof RichTextEditorBridge) {
            RichTextEditorBridge bridge = ((RichTextEditorBridge) editor);
            bridge.setParentScrollPaneId(scrollingAreaId);
            bridge.setOuterScrollStateFactory(new FormOuterScrollStateFactory(this));
        }
    }

    @Override
    public IJSEditor createEditor(final String fieldId) {
        final IJSEditor editor = super.createEditor(fieldId);
        if (editor instanceof HasSaveCallback) {
            ((HasSaveCallback) editor).setSaveCallback(new Runnable() {
                @Override
                public void run() {
                    save();
                }
            });
        }
        if (editor instanceof HasPrintCallback) {
            ((HasPrintCallback) editor).setPrintCallback(printCallback);
        }
        connectScrollingSupportToEditor(editor);

        return editor;
    }

    @Override
    public void setPrintCallback(@Nullable Runnable printCallback) {
        super.setPrintCallback(printCallback);
    }

    /**
     * JSRichTextEditor receives the scroll event itself, while the bridge is only told that an
     * outer scroll happened.
     */
    private void handleScroll(Event event) {
        for (final IJSEditor ijsEditor : editors.values()) {
            if (ijsEditor instanceof JSRichTextEditor) {
                ((JSRichTextEditor) ijsEditor).fireScrollEvent(event);
            } else if (ijsEditor instanceof RichTextEditorBridge) {
                ((RichTextEditorBridge) ijsEditor).handleOutsideScroll();
            }
        }
    }

    /**
     * The scroll area's absolute top is the reference point for positioning floating rich text
     * toolbars.
     */
    private void updateFloatingToolbars() {
        int y = getScrollingArea().getAbsoluteTop();

        RichTextEditor.handleFloatingRichTextToolbar(y);
    }

    /**
     * Passes alternative HTML through to the tab strip.
     */
    protected void setTabsAlterHTML(String HTML) {
        tabs.setAlternativeHTML(HTML);
    }

    /**
     * The id lookup returns null until the rendered HTML is in the document. A null result is not
     * cached, so later calls try again.
     */
    protected DivElement getContainer() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    @Override
    public com.google.gwt.dom.client.Element getJDOM() {
        return getContainer();
    }

    protected DivElement getScrollingArea() {
        if (scrollingArea == null) {
            scrollingArea = (DivElement) Document.get().getElementById(scrollingAreaId);
        }
        return scrollingArea;
    }

    protected DivElement getContent() {
        if (content == null) {
            content = (DivElement) Document.get().getElementById(contentId);
        }
        return content;
    }

    protected DivElement getAuxContent() {
        if (auxContent == null) {
            auxContent = (DivElement) Document.get().getElementById(auxContentId);
        }
        return auxContent;
    }

    private final DivElement getFilterContent() {
        if (filterContent == null) {
            filterContent = (DivElement) Document.get().getElementById(filterContentId);
        }
        return filterContent;
    }

    /**
     * A null html clears and hides the filter div, and any other value shows it. The last height
     * is then applied again because the filter changes the space left for content. Nothing happens
     * before the filter div is in the document.
     */
    public void setFilterContent(final String html) {
        if (getFilterContent() != null) {
            filterContent.setInnerHTML(html == null ? "" : html);
            filterContent.getStyle().setDisplay(html == null ? Style.Display.NONE : Style.Display.BLOCK);
            setHeight(height);
        }
    }

    /**
     * Last height passed to setHeight, reused when the filter content changes.
     */
    private int height;
    /**
     * Set by showContent and read by setHeight to choose the reserved toolbar height.
     */
    private boolean showToolbar = true;
    /**
     * Last URI loaded successfully; revert returns to it after create mode.
     */
    protected String previousUri;
    /**
     * Set from view=history; while true, each load opens the history tab.
     */
    private boolean defaultShowHistory;

    /**
     * Example: a height of 600 with the toolbar shown gives 600 - 46 - 0 = 554 px for both the
     * scroll area and its parent cell. With the toolbar hidden it gives 599. Negative heights
     * become 0. Floating toolbars are repositioned afterwards because the scroll area's top may
     * have moved.
     */
    protected void setHeight(final int height) {
        this.height = height;
        int toolbarHeight = showToolbar ? TOOLBAR_HEIGHT : 1;
        int contentContainerHeight = height - toolbarHeight - TABS_HEIGHT;
        if (height >= 0) {
            getContainer().getStyle().setHeight(height, Style.Unit.PX);
        } else {
            getContainer().getStyle().setHeight(0, Style.Unit.PX);
        }

        if (contentContainerHeight >= 0) {
            final Element scrollW = (Element) getScrollingArea().getParentNode();
            scrollW.getStyle().setHeight(contentContainerHeight, Style.Unit.PX);

            getScrollingArea().getStyle().setHeight(contentContainerHeight, Style.Unit.PX);

        } else {
            final Element scrollW = (Element) getScrollingArea().getParentNode();
            scrollW.getStyle().setHeight(0, Style.Unit.PX);

            getScrollingArea().getStyle().setHeight(0, Style.Unit.PX);
        }
        updateFloatingToolbars();
    }

    /**
     * Allows up to three retries for a parent that has no measurable height yet.
     */
    public void sizeChanged() {
        sizeChanged2(3);
    }

    public void setHistoryVisible(boolean visible) {
        if (historyButton != null) {
            historyButton.setVisible(visible);
        }
    }

    /**
     * getParentHeight returns -1 while the container is not attached. In that case the call
     * retries every 100 ms, count times, and stops early once the form is unregistered. Example:
     * count 3 gives one immediate attempt and at most three delayed ones. A height of 0 is
     * accepted as valid.
     */
    private void sizeChanged2(final int count) {
        final int height = getParentHeight();
        if (height >= 0) {
            setHeight(height);
        } else if (count > 0) {
            JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    if (!isRegisteredWithParents()) {
                        return;
                    }
                    sizeChanged2(count - 1);
                }
            }, 100);
        }
    }

    /**
     * Returns -1 while the container or its parent is missing, otherwise the parent's offset
     * height in pixels.
     */
    private int getParentHeight() {
        if (getContainer() == null) {
            return -1;
        }
        if (getContainer().getParentNode() == null) {
            return -1;
        }
        final Node node = getContainer().getParentNode();
        final Element parent = (Element) node;
        return parent.getOffsetHeight();
    }

    /**
     * Showing content switches off the history toggle and activates the "current" tab. showToolbar
     * is stored before sizeChanged so the height calculation uses the new toolbar state. Content
     * and aux are shown alternately; each is changed only when its element exists.
     */
    public void showContent(final boolean showContent, final boolean showToolbar) {
        this.showToolbar = showToolbar;
        toolbar.setVisible(showToolbar);
        if (historyButton != null && showContent) {
            historyButton.setToggle(false);
        }
        updateHistoryInfoPanelVisibility();
        sizeChanged();
        if (showContent) {
            tabs.setActiveTab(currentTab);
        }
        if (getContent() != null) {
            getContent().getStyle().setDisplay(showContent ? Style.Display.BLOCK : Style.Display.NONE);
        }
        if (getAuxContent() != null) {
            getAuxContent().getStyle().setDisplay(showContent ? Style.Display.NONE : Style.Display.BLOCK);
        }
    }

    /**
     * The html is inserted unescaped, so callers pass already escaped text, as handleLoadError and
     * handleCannotRead do. The filter div is made visible here even when it is empty.
     */
    public void displayAuxContent(final String html, boolean showToolbar) {
        showContent(false, showToolbar);
        if (getFilterContent() != null) {
            getFilterContent().getStyle().setDisplay(Style.Display.BLOCK);
        }
        if (getAuxContent() != null) {
            getAuxContent().setInnerHTML(html);
        }
    }

    /**
     * Replaces the rendered form with the given HTML, for example the deletion message.
     */
    public void displayContent(final String html) {
        showContent(true, true);
        if (getContent() != null) {
            getContent().setInnerHTML(html);
        }
    }

    /**
     * Buttons are refreshed first, so states derived from cleared data show while the loader is in
     * the aux area.
     */
    public void startProgress() {
        updateButtonStates();
        HTMLBuilder builder = new HTMLBuilder();
        PageProgressLoader.render(builder);
        displayAuxContent(builder.toString(), true);
    }

    /**
     * When reading is denied, data is cleared so the rest of the form treats it as no object.
     * Otherwise the content area is made visible.
     */
    protected boolean handleCannotRead() {
        if (data.cannotRead()) {
            displayAuxContent(HTMLBuilder.escape2(Localization.getString("security.cannotread")), true);
            data = null;
            return true;
        }
        showContent(true, true);
        return false;
    }

    // ------ Display/Edit
    protected boolean requestingUri(final String extendedUri) {
        // Returns true when the same key is already pending or shown, so the caller skips the
        // load. Otherwise it records the key and clears data and duplicate, so the previous object
        // is not used while the new one loads. Example: two display calls for "a" with role "r" in
        // a row start only one request.
        if (extendedUri.equals(requestedUri)) {
            return true;
        }
        requestedUri = extendedUri;
        data = null;
        duplicate = false;
        return false;
    }

    /**
     * Clearing requestedUri first makes sure requestingUri does not reject the reload. The current
     * revision is passed along with the URI.
     */
    protected void refresh() {
        if (data != null && data.getUri() != null) {
            requestedUri = null;
            display(data.getUri(), data.getRevision());
        }
    }

    /**
     * Reports the currently loaded URI, if any, as updated.
     */
    protected void fireInstancesUpdated() {
        fireInstancesUpdated(getDisplayedUris());
    }

    protected void fireInstancesDeleted() {
        fireInstancesDeleted(getDisplayedUris());
    }

    /**
     * Results that arrive after the form was unregistered are ignored.
     */
    protected void editorDataLoaded(final T data) {
        if (isRegisteredWithParents()) {
            editorDataLoaded2(data);
        }
    }

    /**
     * In create mode, a template that cannot be modified shows its reason, or a default "cannot
     * create" message, and stops. Otherwise create mode enters edit mode. After prepareForEdit,
     * edit mode renders the form, and other cases go to tryActivate2. Button states are refreshed
     * after 500 ms.
     */
    protected void editorDataLoaded2(final T data) {
        this.data = data;
        if (isCreateMode()) {
            if (data.cannotModify()) {
                String reason = data.getCannotModifyReason();
                if (reason == null) {
                    reason = Localization.getString("security.cannotCreate", getLocalizedPrototypeName());
                }
                displayAuxContent(HTMLBuilder.escapeWithFormatting2(reason), true);
                return;
            }
            editMode = true;
        }
        prepareForEdit();
        if (editMode) {
            renderForm();
            showContent(true, true);
        } else {
            tryActivate2();
        }
        connectScrollingSupportToEditors();
        JSContext.setJSTimeout(new IJSCallback() {
            public void callBack() {
                if (!isRegisteredWithParents()) {
                    return;
                }
                updateButtonStatesAfterDataLoaded();
            }
        }, 500);
    }

    /**
     * Skipped while unregistered or before the content div is in the document. The layouter
     * renders into a fresh builder that replaces the content's inner HTML.
     */
    protected void renderForm() {
        if (!isRegisteredWithParents()) {
            return;
        }
        if (getContent() == null) {
            return;
        }
        updateHistoryInfoPanelVisibility();
        IHTMLBuilder htmlBuilder = (IHTMLBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        layouter.render(htmlBuilder);
        getContent().setInnerHTML(htmlBuilder.toString());
    }

    /**
     * Needs a loaded object with a URI, and createHistoryButton must have run because
     * historyButton is toggled directly. The model is stored even if the form is unregistered
     * before the answer, so a later render can show it.
     */
    public void displayHistory() {
        if (data == null || data.getUri() == null) {
            return;
        }
        startProgress();
        historyButton.setToggle(true);
        ClientUiContext.getInstance().service().universalService()
                .initialize(new HistoryModel(data.getUri()), new RPCRegisteredCallback<HistoryModel>(loadErrorCallback) {
                    public void callback(HistoryModel model) {
                        historyModel = model;
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        displayAuxContent(historyModel.receivedBack(PreviewForm.this, historyInfoPanel), true);
                    }
                });
    }

    public void loadEditorData(IJSCallback callback) {
        loadEditorData(callback, false);
    }

    protected void loadEditorData(IJSCallback callback, boolean callbackAlways) {
        loadEditorData(callback, callbackAlways, false);
    }

    /**
     * Without data nothing happens, and callback is not called. With firstLoadReadOnly false,
     * editing is prepared from the current data at once. Otherwise a request for the URI already
     * requested, or a typeChanged call, only calls back when callbackAlways is set. A fresh
     * request applies its result only if the URI still matches both request keys; otherwise it
     * calls back only when callbackAlways is set.
     */
    protected void loadEditorData(final IJSCallback callback, final boolean callbackAlways, boolean typeChanged) {
        if (data == null) {
            return;
        }
        if (!firstLoadReadOnly()) {
            // if all data were loaded in first load, just prepare for edit.
            editorDataLoaded(data);
            if (callback != null) {
                callback.callBack();
            }
            return;
        }

        String uri = data.getUri();

        if (JSSharedUtil.areEqual(editorDataRequestedForUri, uri) || typeChanged) {
            if (callback != null && callbackAlways) {
                callback.callBack();
            }
            return;
        }
        editorDataRequestedForUri = uri;
        final RPCCallback defaultJSRPCCallback = new RPCRegisteredCallback<T>() {
            public void callback(T data) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                if (uri.equals(editorDataRequestedForUri) && uri.equals(requestedUri)) {
                    editorDataLoaded(data);
                    if (callback != null) {
                        callback.callBack();
                    }
                } else if (callback != null && callbackAlways) {
                    callback.callBack();
                }
                connectScrollingSupportToEditors();
            }

        };

        loadEditorData2(uri, defaultJSRPCCallback);
    }

    /**
     * Unlike loadPreviewData this always asks for editable data, under the current role.
     */
    protected void loadEditorData2(String uri, final RPCCallback defaultJSRPCCallback) {
        service.loadInstance(uri, null, null, null, false, true, NavigationControler.getInstance().getCurrentContext().getRole(),
                defaultJSRPCCallback);
    }

    /**
     * Shows only the first URI in the set's iteration order; an empty set does nothing.
     */
    public void display(final Set<String> uris) {
        if (uris.size() > 0) {
            display(uris.iterator().next(), null);
        }
    }

    /**
     * Holds the loaded object's URI or is empty; delete and the update notifications use it.
     */
    public Set<String> getDisplayedUris() {
        final Set<String> result = new LinkedHashSet<String>();
        if (data != null) {
            result.add(data.getUri());
        }
        return result;
    }

    /**
     * The project comes from the "project" parameter, or from the scope only when parameters is
     * null. Example: parameters without that key give projectId null and the key "create_null".
     * The template is applied only while requestedUri still equals the create key; it then goes
     * through editorDataLoaded like edit data.
     */
    public void create(final Map<String, Object> parameters) {
        if (!checkDiscardChanges()) {
            return;
        }
        String projectId = null;
        if (parameters != null) {
            projectId = (String) (parameters.get(CREATE_PARAM_PROJECT));
        } else if (scope != null) {
            projectId = scope.getProjectId();
        }
        final String uri = "create_" + projectId;
        if (requestingUri(uri)) {
            return;
        }
        startProgress();
        RPCCallback<T> callback = new RPCRegisteredCallback<T>(loadErrorCallback) {
            public void callback(final T newData) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                if (requestedUri.equals(uri)) {
                    clearBulkMode();
                    data = newData;
                    editorDataLoaded(newData);
                }
            }
        };
        create2(projectId, callback);

    }

    /**
     * Fetches a template for this form's prototype in the given project under the current role.
     */
    protected void create2(String projectId, final RPCCallback<T> callback) {
        service.getTemplate(getPrototypeName(), projectId, null, NavigationControler.getInstance().getCurrentContext().getRole(),
                (RPCCallback) callback);
    }

    // ============================================================================================
    protected IScope scope;

    private IPreview.InstancesUpdatedCallback updatedCallback;
    /**
     * Used by the previous/next buttons; setTableIterator enables them only when one is set.
     */
    protected ITableIterator tableIterator;
    private ITableAndQP.ITableSelectionModifier tableSelectionModifier;
    protected JButton editButton;;
    /**
     * Role read from the navigation context on the last display call.
     */
    protected String lastRole;
    protected boolean ignoreLayoutSwitch;

    /**
     * This base form exposes no parameters of its own.
     */
    public Map<String, String> getParameters() {
        return null;
    }

    /**
     * The "view" parameter controls history: "history" opens it after every load, and
     * "historyOnce" only after the next load. The scope supplies the project for create when no
     * parameters are given.
     */
    public void setParameters(final PortalSiteContext context, final String secondaryId, final Map<String, String> parameters) {
        scope = context != null ? context.getScope() : null;
        this.defaultShowHistory = parameters != null && "history".equals(parameters.get("view"));
        this.showHistoryOnce = parameters != null && "historyOnce".equals(parameters.get("view"));
    }

    /**
     * Leaves the form through handleBack only after unsaved changes have been confirmed as
     * discarded.
     */
    protected void createBackButton() {
        final ToolbarButton backButton = new ToolbarButton(Localization.getString("form.button.back"), null, null,
                new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        if (checkDiscardChanges()) {
                            handleBack();
                        }
                    }
                }, false);
        toolbar.addControl(backButton);
    }

    protected void handleBack() {
        // for derivatives
    }

    /**
     * The optional action runs before scrolling, for example to expand a section that holds the
     * field.
     */
    protected final void createScrollToCommentsButton(@Nullable final IJSCallback actionBeforeScrolling, @NotNull final String fieldId) {
        scrollToCommentsButton = new ToolbarMergedButton(null, "/cydevia/ria/images/control/commentsScroll.png",
                Localization.getString("form.button.quicklinks.comments.tooltip"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        if (actionBeforeScrolling != null) {
                            actionBeforeScrolling.callBack();
                        }
                        handleScrollToField(fieldId);
                    }
                }, false);
        toolbar.addWidget(scrollToCommentsButton);
    }

    protected final void createScrollToAttachmentsButton(@Nullable final IJSCallback actionBeforeScrolling,
            @NotNull final String fieldId) {
        scrollToAttachmentsButton = new ToolbarMergedButton(null, "/cydevia/ria/images/control/attachmentsScroll.png",
                Localization.getString("form.button.quicklinks.attachments.tooltip"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        if (actionBeforeScrolling != null) {
                            actionBeforeScrolling.callBack();
                        }
                        handleScrollToField(fieldId);
                    }
                }, false);
        toolbar.addWidget(scrollToAttachmentsButton);
    }

    /**
     * Field ids are tried in order, and the first one the layouter has placed is scrolled to. When
     * none is placed, or there is no layouter, the action before scrolling does not run either.
     */
    protected final void createScrollToLinksButton(@Nullable final IJSCallback actionBeforeScrolling, @Nullable final String... fieldIds) {
        scrollToLinksButton = new ToolbarMergedButton(null, "/cydevia/ria/images/control/linksScroll.png",
                Localization.getString("form.button.quicklinks.links.tooltip"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        if (layouter == null || fieldIds == null) {
                            return;
                        }
                        for (String fieldId : fieldIds) {
                            if (layouter.getFieldContainer(fieldId) != null) {
                                if (actionBeforeScrolling != null) {
                                    actionBeforeScrolling.callBack();
                                }
                                handleScrollToField(fieldId);
                                return;
                            }
                        }
                    }
                }, false);
        toolbar.addWidget(scrollToLinksButton);
    }

    /**
     * Scrolling is done by the layouter within this form's scroll area.
     */
    private final void handleScrollToField(@NotNull String fieldId) {
        if (layouter == null) {
            return;
        }
        layouter.scrollOnField(getScrollingArea(), fieldId);
    }

    protected void handleGoToAttachments() {
        // for derivatives
    }

    /**
     * The panel is reset before it is added, so it starts without earlier history state.
     */
    protected void addHistoryInfoPanel() {
        historyInfoPanel.reset();
        toolbar.addWidget(historyInfoPanel);
    }

    /**
     * The info panel is visible only while the history toggle is on.
     */
    protected void updateHistoryInfoPanelVisibility() {
        historyInfoPanel.setVisible(isHistoryShown());
    }

    /**
     * The history info panel is added to the toolbar before the history button.
     */
    protected void createHistoryButton() {
        addHistoryInfoPanel();
        historyButton = new ToolbarButton(null, "/cydevia/ria/images/control/history.png",
                Localization.getString("definition.history"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        handleHistoryButtonClick();
                    }
                }, false);
        toolbar.addWidget(historyButton);
    }

    /**
     * Clicking toggles between history and the normal content.
     */
    protected void handleHistoryButtonClick() {
        if (isHistoryShown()) {
            showContent(true, true);
        } else {
            displayHistory();
        }
    }

    /**
     * True only when a history button exists and is toggled on.
     */
    protected boolean isHistoryShown() {
        return !(historyButton == null || !historyButton.isToggle());
    }

    /**
     * Previous and next share one container with a splitter and call the table iterator directly.
     */
    protected void createIteratorButtons() {
        final ToolbarControlContainer nextPrevButtons = new ToolbarControlContainer();
        prevButton = new ToolbarMergedButton(null, "/cydevia/ria/images/control/prev_wi.gif",
                Localization.getString("form.button.previous"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        tableIterator.selectPrevious();
                    }
                }, true);
        nextPrevButtons.addControl(prevButton);
        nextPrevButtons.addSpliter();
        nextButton = new ToolbarMergedButton(null, "/cydevia/ria/images/control/next_wi.gif",
                Localization.getString("form.button.next"), new IJSEventHandler() {
                    public void handleEvent(Event event, Node origTarget) {
                        tableIterator.selectNext();
                    }
                }, true);
        nextPrevButtons.addControl(nextButton);
        toolbar.addWidget(nextPrevButtons);
    }

    /**
     * A null iterator disables both buttons; the buttons are changed only if they were created.
     */
    public void setTableIterator(ITableIterator tIterator) {
        this.tableIterator = tIterator;
        final boolean enable = tableIterator != null;
        if (prevButton != null) {
            prevButton.setEnabled(enable);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enable);
        }
    }

    public ITableIterator getTableIterator() {
        return tableIterator;
    }

    public void setTableSelectionModifier(ITableAndQP.ITableSelectionModifier tableSelectionModifier) {
        this.tableSelectionModifier = tableSelectionModifier;
    }

    public ITableAndQP.ITableSelectionModifier getTableSelectionModifier() {
        return tableSelectionModifier;
    }

    public void layoutChanged() {
    }

    public Map<String, IExtendedParameter> getExtendedParameters() {
        return null;
    }

    public void setExtednedParameters(final PortalSiteContext context, final Map<String, IExtendedParameter> parameters) {
    }

    public void setParametersChangedCallback(final IJSCallback callback) {
        parametersCallback = callback;
    }

    /**
     * Does nothing until a callback has been set.
     */
    protected void fireParamsChanged() {
        if (parametersCallback != null) {
            parametersCallback.callBack();
        }
    }

    public void setInstancesUpdatedCallback(final IPreview.InstancesUpdatedCallback callback) {
        updatedCallback = callback;
    }

    /**
     * Both notifications do nothing until setInstancesUpdatedCallback has supplied a callback.
     */
    protected void fireInstancesUpdated(final Set<String> uris) {
        if (updatedCallback != null) {
            updatedCallback.instancesUpdated(uris);
        }
    }

    public void fireInstancesDeleted(final Set<String> uris) {
        if (updatedCallback != null) {
            updatedCallback.instancesDeleted(uris);
        }
    }

    public boolean canReRender() {
        return true;
    }

    // ================================================================================
    @Override
    public void registerExtension(final FormExtensionWidget formExtensionWidget) {
        // Collected in registeredExtensions; display clears them through clearExtensions before
        // each load.
        registeredExtensions.add(formExtensionWidget);
    }

    /**
     * Carries the map from getValuesForSave to executeSave together with a signed flag that starts
     * as false. The map is stored as passed.
     */
    public static class SaveChanges {
        @NotNull
        private Map<String, Object> changedValues;
        private boolean signed;

        public SaveChanges(@NotNull Map<String, Object> changedValues) {
            this.changedValues = changedValues;
        }

        @NotNull
        public Map<String, Object> getChangedValues() {
            return changedValues;
        }

        public boolean isSigned() {
            return signed;
        }

        public void setSigned(boolean signed) {
            this.signed = signed;
        }
    }

    /**
     * A field model from the current form model decides when present. Otherwise the loaded data is
     * asked, so data must be loaded in that case.
     */
    public boolean isReadOnly(String fieldId) {
        if (model != null && model.getFieldModel(fieldId) != null) {
            return model.getFieldModel(fieldId).isReadOnly();
        }
        return data.isReadOnly(fieldId);
    }
}
