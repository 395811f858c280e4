/*
 * Builds the sidebar section that shows editable properties of the work item being edited in a
 * rich-text document. When edit mode starts, refresh resolves which field ids to show (per-layout
 * user settings, older settings or the layout's sidebar fields) and widens them with fields linked
 * through field relations. It then adds a label and editor per field to a two-column grid, with
 * message or warning rows below. Next it appends, sorted, the remaining fields that are required
 * but empty, modified or carry a message, and finally asks the owning panel to refresh. The stored
 * work item and field id list are shared state: setFields and requiredStateChanged re-render from
 * them, and a null work item hides the section.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.dle.sidebar.wi.VisibleFieldListBoxItem;
import com.cydevia.alm.shared.rt.UserDefinedFieldsProvider;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemModel;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.portal.js.viewers.forms.JSValueList;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSField;
import com.cydevia.portal.shared.JSFieldRelation;
import com.cydevia.portal.shared.JSFieldRelations;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemRTFieldsEditor extends HTMLJsContainerWidget {

    /**
     * Owning panel: supplies the current work item, older user settings, the section title widget
     * and CSS, and is refreshed at the end of every refresh.
     */
    @NotNull
    private WorkItemRTEditorSideBarPanel workItemPanel;
    private ModuleHomeMediatorProxy mediator;

    private HTMLComposite container;
    private HTMLComposite fieldsContainer;
    /**
     * Sidebar field ids of the current item's layout, recomputed by updateFieldIds;
     * setFields(null) falls back to them.
     */
    private StrictList<String> defaultFieldIds;
    /**
     * Ids rendered in the main part of the grid; refresh replaces it with the list widened by
     * related fields, so it can hold more ids than the user chose.
     */
    private List<String> fieldIds;
    /**
     * Work item of the last refresh, null once edit mode stops; updateFieldIds and
     * getFieldRelations read it.
     */
    private JSWorkItem workItem;
    private HTMLComposite fieldsTitle;
    /**
     * Built lazily by getAvailableFields and never reset.
     */
    private ArrayList<JSField> availableFields;
    private HTMLSimpleContainer messageContainer;
    @NotNull
    private UiContext uiContext;

    public WorkItemRTFieldsEditor(@NotNull WorkItemRTEditorSideBarPanel workItemPanel, ModuleHomeMediatorProxy mediator, @NotNull UiContext uiContext) {
        this.workItemPanel = workItemPanel;
        this.mediator = mediator;
        this.uiContext = uiContext;
        // The work item is still null here, so the defaults stay empty and user settings are
        // looked up with a null layout index; create must run before any refresh, which fills
        // fieldsContainer.
        updateFieldIds();
        create();
    }

    /**
     * Resolves the field list in priority order: per-layout user settings, then the panel's older
     * user settings, then the sidebar fields of the work item's layout. The layout defaults are
     * resolved on every call, so a later setFields(null) uses those of the current work item.
     */
    private void updateFieldIds() {
        fieldIds = new ArrayList<String>();
        Integer layoutNumber = null;
        Element wiElement = null;
        JSEnumOption type = null;
        if (workItem != null) {
            // If the item has no element in the document, layoutNumber stays null and no layout
            // defaults are collected.
            wiElement = mediator.findWIElement(workItem.getObjectId());
            if (wiElement != null) {
                type = workItem.getType();
                // Headings use the fixed index -2 for the user-settings lookup; other items take
                // the layout index carried by their element id.
                if (type != null && "heading".equals(type.getId())) {
                    layoutNumber = -2;
                } else {
                    DocumentWorkItemElementIdHandler handler = new DocumentWorkItemElementIdHandler(wiElement.getId(), mediator.getScope().getProjectId());
                    layoutNumber = handler.getLayout();
                }
            }
        }
        defaultFieldIds = new StrictListImpl<>();
        if (workItem != null && wiElement != null) {
            WorkItemLayout layout = null;
            // The same heading test picks the layout object, so the defaults and the settings
            // index refer to the same layout.
            if (type != null && "heading".equals(type.getId())) {
                layout = mediator.getHeadingLayout();
            } else {
                DocumentWorkItemElementIdHandler handler = new DocumentWorkItemElementIdHandler(wiElement.getId(), mediator.getScope().getProjectId());
                layout = mediator.getWorkItemLayout(handler.getLayout());
            }
            defaultFieldIds.addAll(transformFields(layout));
        }
        // Any non-null result, even an empty list, wins; only null falls back to the older
        // settings and then to the defaults.
        List<String> userSettingsNew = loadUserSettings(layoutNumber);
        if (userSettingsNew != null) {
            fieldIds.addAll(userSettingsNew);
        } else {
            List<String> userSettingsOld = workItemPanel.loadUserSettings();
            if (userSettingsOld != null) {
                fieldIds.addAll(userSettingsOld);
            } else {
                fieldIds.addAll(defaultFieldIds.toArrayList());
            }
        }
    }

    @NotNull
    private ImmutableStrictList<String> transformFields(@NotNull WorkItemLayout layout) {
        // Maps each sidebar field of the layout to its id, keeping the layout's order.
        ImmutableStrictList<String> transformedFields = layout.getSidebarWorkItemFields().toTransformed(new StrictTransformer<WorkItemLayout.Field, String>() {


            @Override
            @NotNull
            public String transform(@NotNull WorkItemLayout.Field element) {
                return element.getId();
            }
        });
        return transformedFields;
    }

    @Nullable
    private List<String> loadUserSettings(@Nullable Integer layoutIndex) {
        // A null result means the user configuration has nothing for this document and layout
        // index, which makes updateFieldIds fall back.
        ArrayList<VisibleFieldListBoxItem> data =
                UserDefinedFieldsProvider.getItemsFromUserConfiguration(mediator.getDocumentReference(), uiContext, layoutIndex);
        if (data != null) {
            List<String> result = new ArrayList<String>();
            for (VisibleFieldListBoxItem item : data) {
                // Only entries shown in the sidebar, alone or together with the document, are
                // kept; null entries are skipped.
                if (item != null && (item.isSidebarOnly() || item.isDocumentAndSidebar())) {
                    result.add(item.getId());
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Takes the text between the first and the last slash of the data-store path, e.g.
     * "repo/space/module" gives "space". A path with fewer than two slashes gives an empty string.
     */
    private String getCurrentSpace() {
        IScope scope = mediator.getScope();
        String dsPath = scope.getDSPath();
        if (dsPath != null) {
            return dsPath.substring(dsPath.indexOf("/") + 1, Math.max(dsPath.indexOf("/") + 1, dsPath.lastIndexOf("/")));
        } else {
            return "_default";
        }
    }

    private String getCurrentModuleName() {
        IScope scope = mediator.getScope();
        String dsPath = scope.getDSPath();
        if (dsPath != null) {
            return dsPath.substring(dsPath.lastIndexOf("/") + 1);
        } else {
            return "_default";
        }
    }


    public String getWorkItemType() {
        // Reads the panel's current item, not the stored one, and reports "unknown" when there is
        // none, it is unresolvable or it has no type.
        JSWorkItem currentWorkItem = workItemPanel.getCurrentWorkItem();
        String type = "unknown";
        if (currentWorkItem != null && !currentWorkItem.isUnresolvable()) {
            JSEnumOption typeOption = currentWorkItem.getType();
            if (typeOption != null) {
                type = typeOption.getId();
            }
        }
        return type;
    }

    public List<String> getFields() {
        return fieldIds;
    }

    public List<JSField> getAvailableFields() {
        // Fields whose ids belong to the test-steps set are left out; the list is filtered and
        // sorted by JSField's natural order once, so later changes to that set do not reach the
        // cached list.
        Set<String> testStepsFieldIds = mediator.getTestStepsFieldIds();
        if (availableFields == null) {
            availableFields = new ArrayList<>();
            for (JSField field : mediator.getAvailableFields()) {
                if (testStepsFieldIds == null || !testStepsFieldIds.contains(field.getId())) {
                    availableFields.add(field);
                }
            }
            Collections.sort(availableFields);
        }
        return availableFields;
    }

    public void setFields(List<String> fields, boolean saveUserSettings) {
        fieldIds.clear();
        // Null restores the layout defaults of the stored item, yet the null itself is what gets
        // saved below.
        if (fields != null) {
            fieldIds.addAll(fields);
        } else {
            fieldIds.addAll(defaultFieldIds.asList());
        }
        if (saveUserSettings) {
            workItemPanel.saveUserSettings(fields);
        }
        // Passing false keeps the list just set from being overwritten by updateFieldIds; with no
        // stored item the section stays hidden and only the ids change.
        refresh(workItem, false);
    }

    private void create() {
        container = new HTMLComposite();
        container.setLayout(new RowLayout(true, "0", null, null));
        // Hidden until refresh receives a non-null work item.
        container.setVisible(false);

        container.addChild(createMessageArea(), null);
        fieldsTitle = WorkItemRTEditorSideBarPanel.createSectionTitle(Localization.getString("definition.properties"));
        container.addChild(fieldsTitle, null);
        fieldsContainer = new HTMLComposite();
        // Two columns, label and value; message and warning rows put an empty composite in the
        // label cell to keep the grid aligned.
        fieldsContainer.setLayout(new GridLayout(2, "5", null, null, false));
        container.addChild(fieldsContainer, null);

        registerChild(container);
    }

    private IHTMLWidget createMessageArea() {
        messageContainer = new HTMLSimpleContainer();
        return messageContainer;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    public void workItemEditModeStarted(JSWorkItem workItem) {
        refresh(workItem);
    }

    private IJSEditor<?> getFieldEditor(@NotNull String fieldId, @NotNull JSWorkItem workItem, @NotNull MHPEWorkItems partEditor) {
        // Editors are kept by the part editor per field id; a missing one is created for this item
        // and then looked up again.
        IJSEditor<?> editor = partEditor.getEditor(fieldId);
        if (editor == null) {
            partEditor.createFieldEditor(fieldId, workItem);
        }
        return partEditor.getEditor(fieldId);
    }

    /**
     * A null work item hides the whole section and clears the fields. The field ids are reloaded
     * on every refresh, except right after they were set, because the layout can differ between
     * work items.
     */
    private void refresh(JSWorkItem workItem) {
        refresh(workItem, true);
    }

    private void refresh(JSWorkItem workItem, boolean reloadFieldIds) {
        this.workItem = workItem;
        // Every refresh rebuilds the grid from scratch, so the earlier rows never remain.
        fieldsContainer.removeAllChildren();
        container.setVisible(workItem != null);
        if (workItem != null) {
            if (reloadFieldIds) {
                updateFieldIds();
            }
            boolean showFieldsSectionTitle = false;
            Map<String, String> fieldMessages = new HashMap<String, String>();
            // Copied so ids can be removed below without touching the work item's own map.
            if (workItem.getFieldMessages() != null) {
                fieldMessages.putAll(workItem.getFieldMessages());
            }
            MHPEWorkItems partEditor = mediator.getWorkItemsPartEditor();
            // Stored back, so the widened list is what getFields returns afterwards.
            fieldIds = addDependentFieldIds(fieldIds, partEditor);
            for (String fieldId : fieldIds) {
                IJSEditor<?> editor = getFieldEditor(fieldId, workItem, partEditor);
                showFieldsSectionTitle = true;
                WorkItemRTEditorSideBarPanel.CSS css = WorkItemRTEditorSideBarPanel.panelCss();
                fieldsContainer.addChild(createFieldLabel(fieldId, editor.getModel(), workItem), new GridLayout.Data(css.FieldLabel()));
                fieldsContainer.addChild(editor, new GridLayout.Data(css.FieldValue()));
                // Marks the message as already shown next to its field, so the message alone does
                // not list the field again below.
                fieldMessages.remove(fieldId);
                appendFieldMessage(fieldId, workItem);
                appendFieldWarning(fieldId, workItem);
            }

            //Append modified, not-filled required or with-message fields
            HashSet<String> additionalFieldIds = new HashSet<String>(workItem.getFieldIds());
            additionalFieldIds.addAll(fieldMessages.keySet());
            additionalFieldIds.removeAll(fieldIds);

            // Only candidates with an existing editor qualify, so the lookup below does not return
            // null for them.
            List<JSField> additionalFields = getSortedNotFilledRequiredOrModifiedOrWithMessageFields(additionalFieldIds, partEditor, fieldMessages);
            for (JSField field : additionalFields) {
                String fieldId = field.getId();
                IJSEditor<?> editor = partEditor.getEditor(fieldId);
                // The linked work items field is never shown in this additional part.
                if (!"linkedWorkItems".equals(fieldId)) {
                    showFieldsSectionTitle = true;
                    WorkItemRTEditorSideBarPanel.CSS css = WorkItemRTEditorSideBarPanel.panelCss();
                    fieldsContainer.addChild(createFieldLabel(fieldId, editor.getModel(), workItem), new GridLayout.Data(css.FieldLabel()));
                    fieldsContainer.addChild(editor, new GridLayout.Data(css.FieldValue()));
                    appendFieldMessage(fieldId, workItem);
                }
            }
            // The title is hidden when neither loop added a row.
            fieldsTitle.setVisible(showFieldsSectionTitle);
        }
        workItemPanel.refresh();
    }

    @NotNull
    private List<String> addDependentFieldIds(@NotNull List<String> fieldIds, @NotNull MHPEWorkItems partEditor) {
        // Keeps the chosen order first and appends related ids in discovery order without
        // duplicates, e.g. [a] with relations a to b and b to c gives [a, b, c].
        Set<String> allFields = new LinkedHashSet<String>(fieldIds);
        // Relations are read only from the models of the starting ids and then followed through
        // that same relations object; iterating the original list keeps the set free to grow.
        for (String fieldId : fieldIds) {
            JSFieldRelations fieldRelations = getFieldRelations(fieldId, partEditor);
            if (fieldRelations != null) {
                addDependees(allFields, fieldId, fieldRelations);
                addParents(allFields, fieldId, fieldRelations);
            }
        }
        return new ArrayList<String>(allFields);
    }

    private void addDependees(@NotNull Set<String> allFields, @NotNull String fieldId, @NotNull JSFieldRelations fieldRelations) {
        // Relations whose source is this field; their target fields are added.
        for (JSFieldRelation relationForParentField : fieldRelations.getRelationsForField(fieldId)) {
            addAllRelations(allFields, fieldRelations, relationForParentField.getToField());
        }
    }

    private void addParents(@NotNull Set<String> allFields, @NotNull String fieldId, @NotNull JSFieldRelations fieldRelations) {
        // Relations whose target is this field; their source fields are added.
        for (JSFieldRelation relationForDependeeField : fieldRelations.getRelationsForRelatedField(fieldId)) {
            addAllRelations(allFields, fieldRelations, relationForDependeeField.getFromField());
        }
    }

    private void addAllRelations(@NotNull Set<String> allFields, @NotNull JSFieldRelations fieldRelations, @NotNull String fieldId) {
        // The membership check ends the recursion on cycles such as a to b and b to a, and on
        // fields reached twice.
        if (allFields.contains(fieldId)) {
            return;
        }
        allFields.add(fieldId);
        addDependees(allFields, fieldId, fieldRelations);
        addParents(allFields, fieldId, fieldRelations);
    }

    @Nullable
    private JSFieldRelations getFieldRelations(@NotNull String fieldId, @NotNull MHPEWorkItems partEditor) {
        JSFieldRelations fieldRelations = null;
        // May create the editor as a side effect, using the stored work item that refresh set
        // before calling.
        IJSEditor<?> editor = getFieldEditor(fieldId, workItem, partEditor);
        JSEditorModel<?> model = editor.getModel();
        // A field whose editor has no model contributes no relations.
        if (model != null) {
            fieldRelations = model.getFieldRelations();
        }
        return fieldRelations;
    }

    private void appendFieldMessage(@NotNull String fieldId, @NotNull JSWorkItem workItem) {
        String fieldMessage = workItem.getFieldMessage(fieldId);
        if (fieldMessage != null) {
            WorkItemRTEditorSideBarPanel.CSS css = WorkItemRTEditorSideBarPanel.panelCss();
            HTMLContainer htmlContainer = new HTMLContainer();
            // Adds a row with the warning icon followed by the item's message for that field.
            htmlContainer.setHTMLContent(new StringBuilder().append("<img src=\"").append("/cydevia/ria/images/warning.gif").append("\" ").append("class=\"").append(
                    css.AlertIcon()).append("\" /> ").append(fieldMessage).toString());
            fieldsContainer.addChild(new HTMLComposite(), null);
            fieldsContainer.addChild(htmlContainer, new GridLayout.Data(css.FieldValue()));
        }
    }

    private void appendFieldWarning(@NotNull String fieldId, @NotNull JSWorkItem workItem) {
        // Shown only for the linked work items field when the item has a revision set while
        // InitData.dbHistoryRunning is on.
        if ("linkedWorkItems".equals(fieldId) && workItem.getRevision() != null && InitData.dbHistoryRunning) {
            WorkItemRTEditorSideBarPanel.CSS css = WorkItemRTEditorSideBarPanel.panelCss();
            HTMLContainer htmlContainer = new HTMLContainer();
            htmlContainer.setHTMLContent(new StringBuilder().append("<span class=\"").append(
                    css.FieldWarning()).append("\">").append(Localization.getString("form.workitem.message.backlinksNotAvailable")).append("</span>").toString());
            fieldsContainer.addChild(new HTMLComposite(), null);
            fieldsContainer.addChild(htmlContainer, new GridLayout.Data(css.FieldValue()));
        }
    }


    @NotNull
    private List<JSField> getSortedNotFilledRequiredOrModifiedOrWithMessageFields(Collection<String> fieldIds, MHPEWorkItems partEditor, @NotNull Map<String, String> fieldMessages) {
        WorkItemModel formModel = partEditor.getFormModel();
        List<JSField> fields = new ArrayList<JSField>();
        for (String fieldId : fieldIds) {
            IJSEditor<?> editor = partEditor.getEditor(fieldId);
            if (editor != null) {
                JSEditorModel<?> model = editor.getModel();
                // A field qualifies if it is required and the form model reports its data
                // unfilled, if its model is modified, or if it has a message; e.g. an untouched
                // optional field without a message is skipped.
                if ((model.isRequired() && !formModel.isFilled(model.getData())) || model.isModified() || fieldMessages.containsKey(fieldId)) {
                    fields.add(new JSField(fieldId, model.getFieldLabel()));
                }
            }
        }
        // Sorted by JSField's natural order over new objects carrying the model's label.
        Collections.sort(fields);
        return fields;
    }

    private IHTMLWidget createFieldLabel(String fieldId, JSEditorModel<?> model, JSWorkItem workItem) {
        HTMLBuilder builder = new HTMLBuilder();
        // The tooltip is escaped for the title attribute; the label text goes through appendText.
        builder.appendElementStart("span", null, null, new StringBuilder().append("title=\"").append(
                builder.escapeForAttribute(workItem.getTooltip(fieldId))).append("\"").toString());
        // Required fields get the shared asterisk markup before the label.
        builder.appendHTML(model.isRequired() ? JSValueList.REQUIRED_ASTERISK : "");
        builder.appendText(new StringBuilder().append(String.valueOf(model.getFieldLabel())).append(Localization.getString("definition.colon")).append(" ").toString());
        builder.appendElementEnd("span");
        return new HTMLSimpleContainer(builder.toString());
    }

    public void workItemEditModeStopped() {
        // A null item hides the section, clears the grid and leaves the field ids untouched.
        refresh(null);
    }

    public void requiredStateChanged(String fieldId) {
        // The changed field id is not used; the whole section is rebuilt from the stored item so
        // asterisks and the required-but-empty list follow the new state.
        refresh(workItem);
    }

}
