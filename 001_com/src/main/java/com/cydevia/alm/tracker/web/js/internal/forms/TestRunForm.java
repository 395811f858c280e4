/*
 * A GWT form that shows and edits one test run object. setParameters reads the revision, id and
 * selection parameters, builds a single URI from them and calls display, which loads the object
 * through loadPreviewData. The selectTestCasesBy value decides whether the document, query and
 * projectSpan fields are shown and required; adjustEditorsState recomputes this when that
 * selector's data changes and after rendering or loading. The comments editor is built in
 * createFormContent and put back into each new form model by createFormModel. Saving goes through
 * secureActionsDelegate in save3, which sets the signed flag; executeSave uploads changed
 * attachments first and then sends the object with saveInstance.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.js.internal.TestRunDetail;
import com.cydevia.alm.tracker.web.js.internal.editors.attachmentseditor.JSAttachmentsEditor;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.IEditorDataLoader;
import com.cydevia.alm.tracker.web.js.internal.editors.commentseditor.JSCommentsEditor;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JWidget;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSelector;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A preview form typed on JSTestRun, with TestRunModel as the form model and TestRunFormLayouter
 * for layout.
 */
public class TestRunForm extends PreviewForm<JSTestRun, TestRunModel, TestRunFormLayouter> {
    
    /**
     * Calls go through the Cydevia RPC request builder set on the GWT service proxy.
     */
    private final PObjectDataServiceAsync service = (PObjectDataServiceAsync) CydeviaRPCRB.setTo(GWT.<PObjectDataService> create(PObjectDataService.class));
    
    /**
     * The detail view that owns this form; handleBack reads its tab id and asks it to show the
     * overview.
     */
    private final TestRunDetail detail;
    
    /**
     * Null when the current object is shown; any value marks a past revision, which hides the
     * refresh, delete, cancel, save and edit buttons.
     */
    private String revision;
    private String id;
    private String projectId;
    
    /**
     * Taken from the "selection" parameter; after data loads, this field gets focus and, if its
     * editor is a selector, is expanded.
     */
    private String selectedFieldId;
    /**
     * Makes sure the selected field is expanded at most once; handleBack clears both this flag and
     * selectedFieldId.
     */
    private boolean fieldWasSelected;
    
    /**
     * Set up in createFormContent and set back to null in create mode by editorDataLoaded, so
     * createFormModel then leaves comments out of the model.
     */
    private IJSEditor commentEditor;
    /**
     * Clears previousOverId each time the comments data changes.
     */
    private JSEditorModel.DefaultListener commentListener;
    
    @NotNull
    private final SecureActionsDelegate secureActionsDelegate;
    
    /**
     * The toolbar buttons are created before the layouter is set, and the delegate that guards
     * signed saves is built last.
     */
    public TestRunForm(boolean underTable, TestRunDetail detail) {
        super(underTable, false);
        this.detail = detail;
        createToolbarButtons();
        layouter = new TestRunFormLayouter(this);
        registerChild(layouter);
        secureActionsDelegate = new SecureActionsDelegate();
    }
    
    @Override
    protected void prepareForEdit() {
        super.prepareForEdit();
        // getEditor is called once for each field id of the loaded data; the returned editors are
        // ignored, so the calls are made only for what getEditor does internally.
        Set<String> fieldIds = data.getFieldIds();
        for (String fieldId : fieldIds) {
            getEditor(fieldId);
        }
    }
    
    @Override
    protected TestRunModel createFormModel() {
        TestRunModel testRunModel = new TestRunModel();
        // Each new model starts by running the data's initial workflow action operations.
        testRunModel.executeOperations(data.getInitialWorkflowActionOperations());
        
        // The comments editor is put back into the editors map and the displayed set for each new
        // model. Registration is skipped if it is already registered, so it is not attached to the
        // form twice.
        if (commentEditor != null) {
            editors.put("comments", commentEditor);
            
            if (!commentEditor.isRegisteredWithParents()) {
                registerChild(commentEditor);
            }
            
            displayedEditors.add("comments");
            
            // Binding the comments field to the editor's own model means comment edits count as
            // changes of this form model.
            testRunModel.setFieldModel("comments", commentEditor.getModel());
        }
        return testRunModel;
    }
    
    @Override
    protected void createFormContent() {
        // The last argument is bulkMode, and the editor is read-only when the form is not in edit
        // mode.
        commentEditor = JSUIMOEditorFactory.getUIMOInstance().createEditor(data, "comments", !editMode, bulkMode);
        if (commentEditor != null) {
            // Also read-only when the loaded object says it cannot be modified.
            commentEditor.getModel().setReadOnly(data.cannotModify());
            
            registerChild(commentEditor);
            
            commentListener = new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    previousOverId = null;
                }
            };
            // Only a JSCommentsEditor gets a thread container and a loader; when it needs data,
            // the loader calls loadEditorData with the flags true and false.
            if (commentEditor instanceof JSCommentsEditor) {
                JSCommentsEditor ed = (JSCommentsEditor) commentEditor;
                ed.setContainerAndCreateNewThreadSection(data);
                ed.setDataLoader(new IEditorDataLoader() {
                    @Override
                    public void ensureEditorDataLoaded(IJSCallback callback) {
                        loadEditorData(callback, true, false);
                    }
                });
            }
            commentEditor.getModel().addListener(commentListener);
            
            editors.put("comments", commentEditor);
            displayedEditors.add("comments");
        } else {
            Logger.error("Unable to create editor for comments");
        }
        
        // The superclass builds the rest of the content after the comments editor is already in
        // editors and displayedEditors.
        super.createFormContent();
    }
    
    @Override
    protected void postDataLoaded() {
        super.postDataLoaded();
        expandSelectedField();
    }
    
    private void expandSelectedField() {
        // Runs after every data load, but does something only while a selection is pending and has
        // not been handled yet.
        if (selectedFieldId != null && !fieldWasSelected) {
            // Loads the editor data with no callback before the field is focused.
            loadEditorData(null);
            focusField(selectedFieldId);
            IJSEditor editor = getEditor(selectedFieldId);
            if (editor instanceof JSSelector) {
                ((JSSelector) editor).tryExpand();
            }
            fieldWasSelected = true;
        }
    }
    
    @Override
    protected void executeSave(final @NotNull SaveChanges changes, final RPCCallback<JSTestRun> saveCallback) {
        // The object carries the model URI and only the changed values, together with the loaded
        // data revision and the signed flag set earlier by save3.
        final JSTestRun object = new JSTestRun(model.getUri(), changes.getChangedValues());
        object.setDataRevision(dataRevision);
        object.setSigned(changes.isSigned());
        
        // When attachments changed, the files are uploaded first and the save continues in the
        // upload callback; in every other case the save is sent at once.
        if (changes.getChangedValues().keySet().contains("attachments")) {
            JSAttachmentsEditor editor = (JSAttachmentsEditor) editors.get("attachments");
            
            editor.uploadFiles(new RPCCallback(saveCallback) {
                @Override
                public void callback(Object data) {
                    executeSave2(saveCallback, object);
                }
            });
        } else {
            executeSave2(saveCallback, object);
        }
    }
    
    @SuppressWarnings("rawtypes")
    private void executeSave2(RPCCallback saveCallback, final JSTestRun testRun) {
        // The caller's callback is wrapped in the concurrent-changes dialog callback, which also
        // gets the delegate, the object being saved and a callback that closes the progress
        // window.
        RPCCallback<JSTestRun> newCallback = new TestRunConcurrentChangesDialogCallback(secureActionsDelegate, saveCallback, testRun, createCloseCallback());
        // The save is sent with the role of the current navigation context.
        service.saveInstance(testRun, null, NavigationControler.getInstance().getCurrentContext().getRole(), newCallback);
    }
    
    @NotNull
    private IJSCallback createCloseCallback() {
        IJSCallback closeCallback = new IJSCallback() {
            @Override
            public void callBack() {
                // Does nothing if the form was detached while the request was running.
                if (!TestRunForm.this.isRegisteredWithParents()) {
                    return;
                }
                // Ends the saving state, refreshes the buttons and closes the progress window.
                TestRunForm.this.saving = false;
                TestRunForm.this.updateButtonStates();
                progressWindow.close();
            }
        };
        return closeCallback;
    }
    
    @Override
    protected boolean isOriginallyVisible(String fieldId) {
        // No field is shown from the start; visibility is decided per field by isFieldVisible.
        return false;
    }
    
    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        // Any object that is not a JSTestRun is rejected: a localized, escaped error is shown with
        // the toolbar, and false is returned.
        if (object instanceof JSTestRun) {
            return true;
        } else {
            displayAuxContent(HTMLBuilder.escape2(Localization.getString("definition.error") + Localization.getString("definition.colon") + " "
                    + Localization.getString("form.testrun.error.objectIsNotTestRun")), true);
            return false;
        }
    }
    
    @Override
    public String getPrototypeName() {
        return "TestRun";
    }
    
    private void createToolbarButtons() {
        createBackButton();
        super.createToolbarButtons(true, true);
        // The comments and attachments scroll buttons are created with no label; the attachments
        // one starts hidden until updateToolbarScrollButtons finds a rich page.
        createScrollToCommentsButton(null, "comments");
        createScrollToAttachmentsButton(null, "attachments");
        scrollToAttachmentsButton.setVisible(false);
        createHistoryButton();
        createIteratorButtons();
    }
    
    @Override
    protected void handleBack() {
        fieldWasSelected = false;
        selectedFieldId = null;
        // When a revision is shown on the properties tab, the browser goes to the URL without a
        // revision and keeps that tab; in every other case the detail view shows the overview.
        if ("properties".equals(detail.getTabId()) && !noRevision()) {
            String url = data.getUrlWithoutRevision().toEncodedURL() + "&tab=" + "properties";
            Window.Location.assign(url);
        } else {
            detail.showOverview();
        }
    }
    
    @Override
    protected boolean supportsDelete() {
        return false;
    }
    
    private boolean noRevision() {
        if (revision == null) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean getRefreshButtonVisibility() {
        // Each of these button getters adds one rule to the superclass: the button appears only if
        // no revision is set and the superclass also allows it.
        if (noRevision() && super.getRefreshButtonVisibility()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean getDeleteButtonVisibility() {
        if (noRevision() && super.getDeleteButtonVisibility()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean getCancelButtonVisibility() {
        if (noRevision() && super.getCancelButtonVisibility()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean getSaveButtonVisibility() {
        if (noRevision() && super.getSaveButtonVisibility()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean getEditButtonVisibility() {
        if (noRevision() && super.getEditButtonVisibility()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        super.setParameters(context, subPath, parameters);
        // If parameters is null, revision, id and selection all become null; context must not be
        // null, because its scope is read.
        this.revision = parameters != null ? parameters.get("revision") : null;
        this.id = parameters != null ? parameters.get("id") : null;
        this.projectId = context.getScope().getProjectId();
        this.selectedFieldId = parameters != null ? parameters.get("selection") : null;
        
        // The project id, id and revision make up one URI, which is put into an ordered
        // one-element set for display.
        String uri = JSTestRun.getSubteraURI(this.projectId, this.id, this.revision);
        Set<String> uris = new LinkedHashSet<String>();
        uris.add(uri);
        display(uris);
    }
    
    @Override
    public void renderScalarField(IHTMLBuilder builder, String fieldId) {
        // Template is always shown as a link. In view mode, document is rendered by the shared
        // renderer factory with both flags true; other visible fields go to the superclass.
        if ("template".equals(fieldId)) {
            renderAsLink(builder, fieldId);
        } else if (isFieldVisible(fieldId)) {
            if (!editMode && "document".equals(fieldId)) {
                JSRendererFactory.getInstance().render(builder, data.getValue(fieldId), true, true);
            } else {
                super.renderScalarField(builder, fieldId);
            }
        }
    }
    
    @Override
    public void renderField(IHTMLBuilder builder, String fieldId) {
        // a missing selectTestCasesBy value is set to dynamicQueryResult
        if ("template".equals(fieldId)) {
            renderAsLink(builder, fieldId);
        } else if ("selectTestCasesBy".equals(fieldId) && data != null && data.getSelectTestCasesBy() == null) {
            JSEnumOption selBy = new JSEnumOption("dynamicQueryResult", Localization.getString("enum.testrun-selectTestCasesBy.option.dynamicQueryResult.label"), null);
            data.setValue("selectTestCasesBy", selBy);
            super.renderField(builder, fieldId);
        } else if (isFieldVisible(fieldId)) {
            super.renderField(builder, fieldId);
        }
    }
    
    @Override
    protected boolean renderEditor(IHTMLBuilder builder, String fieldId) {
        if ("template".equals(fieldId)) {
            renderAsLink(builder, fieldId);
            return true;
        } else if ("selectTestCasesBy".equals(fieldId) && data != null && data.getSelectTestCasesBy() == null) {
            JSEnumOption selBy = new JSEnumOption("dynamicQueryResult", Localization.getString("enum.testrun-selectTestCasesBy.option.dynamicQueryResult.label"), null);
            data.setValue("selectTestCasesBy", selBy);
        } else if ("comments".equals(fieldId)) {
            // Comments return false when there is no editor; in edit mode a comments editor is put
            // into edit state before it renders itself.
            IJSEditor cEditor = getEditor(fieldId);
            if (cEditor == null) {
                return false;
            }
            
            if (isEditMode() && cEditor instanceof JSCommentsEditor) {
                JSCommentsEditor comEditor = (JSCommentsEditor) cEditor;
                comEditor.startEdit();
            }
            
            cEditor.render(builder);
            return true;
        } else if (!isFieldVisible(fieldId)) {
            return true;
        }
        return super.renderEditor(builder, fieldId);
    }
    
    @Override
    protected void displayEditor(String fieldId) {
        if ("template".equals(fieldId)) {
            return;
        } else if ("selectTestCasesBy".equals(fieldId) && data != null && data.getSelectTestCasesBy() == null) {
            JSEnumOption selBy = new JSEnumOption("dynamicQueryResult", Localization.getString("enum.testrun-selectTestCasesBy.option.dynamicQueryResult.label"), null);
            data.setValue("selectTestCasesBy", selBy);
        } else if ("query".equals(fieldId) || "document".equals(fieldId) || "projectSpan".equals(fieldId)) {
            super.displayEditor(fieldId, false);
            return;
        } else if (!isFieldVisible(fieldId)) {
            return;
        }
        super.displayEditor(fieldId);
    }
    
    @Override
    public IJSEditor createEditor(String fieldId) {
        IJSEditor editor = super.createEditor(fieldId);
        if ("selectTestCasesBy".equals(fieldId)) {
            // A change of the selector first updates the dependent editors and only then runs the
            // default listener.
            editor.getModel().addListener(new JSEditorModel.DefaultListener() {
                @Override
                public void dataChanged() {
                    adjustEditorsState();
                    super.dataChanged();
                }
            });
        } else if ("document".equals(fieldId) || "query".equals(fieldId)) {
            // A new document or query editor brings all dependent editors up to date with the
            // current selector value.
            adjustEditorsState();
        }
        return editor;
    }
    
    private void adjustEditorsState() {
        String selectById = getSelectById();
        // Without a model, only the layouter is told to recompute the three fields.
        if (model != null) {
            IJSEditor docEditor = getEditor("document");
            IJSEditor queryEditor = getEditor("query");
            IJSEditor projectSpanEditor = getEditor("projectSpan");
            
            // Example: a selector id for which needsDocument is true makes the document editor
            // required, and needsQuery decides the same for query.
            docEditor.getModel().setRequired(JSTestRun.needsDocument(selectById));
            queryEditor.getModel().setRequired(JSTestRun.needsQuery(selectById));
            
            // Only editors that are JWidgets are shown again or cleared.
            if (docEditor instanceof JWidget) {
                updateEditorState("document", docEditor);
            }
            if (queryEditor instanceof JWidget) {
                updateEditorState("query", queryEditor);
            }
            if (projectSpanEditor instanceof JWidget) {
                updateEditorState("projectSpan", projectSpanEditor);
            }
        }
        layouter.visibilityChanged("document");
        layouter.visibilityChanged("query");
        layouter.visibilityChanged("projectSpan");
    }
    
    private void updateEditorState(@NotNull String fieldId, @NotNull IJSEditor editor) {
        // Showing a field displays its editor; hiding it removes the editor from the displayed set
        // and clears its model, so the hidden value is dropped.
        if (isFieldVisible(fieldId)) {
            displayEditor(fieldId);
        } else {
            displayedEditors.remove(fieldId);
            editor.getModel().clear();
        }
    }
    
    @Override
    public boolean isFieldVisible(String fieldId) {
        if ("document".equals(fieldId)) {
            // These three fields depend only on the selector id; idPrefix is hidden unless the
            // object is a template, and all other fields follow the superclass.
            return JSTestRun.isShowDocumentField(getSelectById());
        } else if ("query".equals(fieldId)) {
            return JSTestRun.isShowQueryField(getSelectById());
        } else if ("projectSpan".equals(fieldId)) {
            return JSTestRun.isShowProjectSpanField(getSelectById());
        } else if ("idPrefix".equals(fieldId) && !getData().isTemplate()) {
            return false;
        } else {
            return super.isFieldVisible(fieldId);
        }
    }
    
    @Nullable
    private String getSelectById() {
        // Before a model exists, the id comes from the loaded data; after that, it comes from the
        // selector editor's current value, so a choice not yet saved already changes visibility.
        if (model == null) {
            return data.getSelectTestCasesBy() != null ? data.getSelectTestCasesBy().getId() : null;
        } else {
            IJSEditor editor = getEditor("selectTestCasesBy");
            return editor != null && editor.getModel().getData() != null ? ((JSEnumOption) editor.getModel().getData()).id : null;
        }
    }
    
    @Override
    public void handleOverField(String fieldId) {
        // Hover handling is turned off for fields that are read-only in the data.
        if (data != null && data.isReadOnly(fieldId)) {
            return;
        }
        super.handleOverField(fieldId);
    }
    
    @Override
    protected void editorDataLoaded(JSTestRun data) {
        // Data that arrives after the form was detached is ignored.
        if (!isRegisteredWithParents()) {
            return;
        }
        // The plain text editor for the title is swapped for the test run title editor.
        if (JSEditorEnum.JSTextEditor == data.getEditorEnum("title")) {
            data.setEditorEnum("title", JSEditorEnum.JSTestRunTitleEditor);
        }
        if (isCreateMode() && commentEditor != null) {
            commentEditor = null;
        }
        super.editorDataLoaded(data);
    }
    
    @Override
    public void displayContent(String html) {
        super.displayContent(html);
        updateToolbarScrollButtons();
    }
    
    @Override
    public void displayAuxContent(String html, boolean showToolbar) {
        super.displayAuxContent(html, showToolbar);
        updateToolbarScrollButtons();
    }
    
    @Override
    public void displayHistory() {
        super.displayHistory();
        updateToolbarScrollButtons();
    }
    
    @Override
    protected void renderForm() {
        super.renderForm();
        adjustEditorsState();
        updateToolbarScrollButtons();
    }
    
    @Override
    public void showContent(boolean contentToBeShown, boolean showToolbar) {
        super.showContent(contentToBeShown, showToolbar);
        updateToolbarScrollButtons();
    }
    
    @Override
    protected void updateButtonStatesAfterDataLoaded() {
        super.updateButtonStatesAfterDataLoaded();
        adjustEditorsState();
        updateToolbarScrollButtons();
    }
    
    private void updateToolbarScrollButtons() {
        // While history is toggled on, both scroll buttons are hidden; the attachments button also
        // needs loaded rich-page data.
        boolean isHistory = historyButton != null && historyButton.isToggle();
        if (scrollToCommentsButton != null) {
            scrollToCommentsButton.setVisible(!isHistory);
        }
        if (scrollToAttachmentsButton != null) {
            scrollToAttachmentsButton.setVisible(!isHistory && data != null && data.isRichPage());
        }
    }
    
    @Override
    @NotNull
    public String getFieldIcon(@NotNull String fieldId) {
        return JSTestRun.getFieldIcon(fieldId);
    }
    
    @Override
    protected void save3(final boolean createMode, final @NotNull SaveChanges changes) {
        // This object only lets the delegate decide whether a signature is needed; the real save
        // runs in the superclass with the signed flag set on changes.
        JSTestRun testRun = new JSTestRun(model.getUri(), changes.getChangedValues());
        testRun.setDataRevision(dataRevision);
        
        secureActionsDelegate.handleSecureAction(testRun, new SecureActionsDelegate.SecureRunnable() {
            @Override
            public void run(boolean signed) {
                changes.setSigned(signed);
                TestRunForm.super.save3(createMode, changes);
            }
        });
    }
    
    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        // Example: if an existing test run changed only comments, getValuesForSave has exactly one
        // key, "comments", so save is enabled even when the superclass turned it off.
        if (data != null && isModified() && !isCreateMode()) {
            Map<String, Object> changedVals = getValuesForSave();
            if (changedVals.size() == 1 && "comments".equals(changedVals.keySet().iterator().next())) {
                saveButton.setEnabled(true);
            }
        }
    }
    
    @Override
    protected boolean somePanelEditorsActivated() {
        boolean somePanelEditorActivated = false;
        // With no displayed editors the result is false; otherwise the loop stops at the first key
        // that passes both checks.
        if (displayedEditors != null) {
            for (String key : displayedEditors) {
                if (layouter.isPanelEditor(key) && "comments" != key) {
                    somePanelEditorActivated = true;
                    break;
                }
            }
        }
        return somePanelEditorActivated;
    }
    
    @Override
    protected boolean firstLoadReadOnly() {
        // The first load of the form is read-only.
        return true;
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    protected void loadPreviewData(String uri, String revision, RPCCallback callback) {
        // The form's callback is given straight to loadInstance, along with the role of the
        // current navigation context.
        service.loadInstance(uri, null, null, null, false, true, NavigationControler.getInstance().getCurrentContext().getRole(), callback);
    }
}
