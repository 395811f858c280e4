/*
 * Drives a sidebar panel that shows the properties of the work items selected in a rich-text
 * document. When the selection changes, the panel reads it from the mediator and updates the
 * bulk-actions area. For a single item it either prepares a new item locally or loads an existing
 * one through RPC, then starts edit mode, which refreshes the message, title, fields, links and
 * documents areas in turn. For an empty or multiple selection it stops edit mode and resets those
 * areas. The selection map and the link-editing flag are shared state that later calls read back,
 * and the chosen field list is stored through UICustomizationManager.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.editors.richtext.RichTextUndoRedoHandler;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeMediatorProxy;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.HTMLStyledTextWidget;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemRTEditorSideBarPanel extends AbstractRTEditorSideBarPanel {

    /**
     * Class names that this panel and the section titles built by createSectionTitle use for
     * labels, values, dividers and the error list.
     */
    public interface CSS extends CssResource {
        String FieldLabel();

        String FieldValue();

        String SectionName();

        String WidthFilling();

        String FieldsTableButtonsContainer();

        String ErrorsList();

        String AlertIcon();

        String FieldWarning();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("WorkItemRTEditorSideBarPanel.css")
        CSS css();
    }

    /**
     * Customization key under which saveUserSettings stores the user's chosen field list and
     * loadUserSettings reads it back.
     */
    private String SETTINGS_FIELDS = "module_sidebar_properties_fields";

    /**
     * Bundle shared by every instance; panelCss creates it lazily.
     */
    private static CssBundle CSS;

    /**
     * Creates the bundle and injects its stylesheet only on the first call, then returns the same
     * CSS on later calls. It is static so that the static createSectionTitle can use it without a
     * panel instance.
     */
    public static final CSS panelCss() {
        if (CSS == null) {
            CSS = GWT.create(CssBundle.class);
            CSS.css().ensureInjected();
        }
        return CSS.css();
    }

    public static final String ID = "work-item";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getMenuItemLabel() {
        return Localization.getString("richtext.sidebar.panel.workItemProperties");
    }

    /**
     * Source of the current selection, the scope, the branch and pin actions, and the work-items
     * part editor that owns the edit state.
     */
    private ModuleHomeMediatorProxy mediator;

    private List<IContextMenuItem> settingItems;

    /**
     * create() must run first because the three update calls write into containers it builds. With
     * the initial empty map, updateBulkActionsArea hides the bulk area and updateTitleArea shows
     * the "no work item selected" text.
     */
    public WorkItemRTEditorSideBarPanel(ModuleHomeMediatorProxy mediator) {
        super(mediator.getScope());
        this.mediator = mediator;
        create();
        updateMessageArea(null);
        updateTitleArea(null, null);
        updateBulkActionsArea();
    }

    /**
     * Selected items keyed by object id, each mapped to its element in the document. It starts as
     * an empty map so that the equality check in setWorkItems and the size checks work before any
     * selection. The first entry is treated as the current item.
     */
    private Map<JSObjectId, Element> workItems = Collections.emptyMap();

    /**
     * Also passed as the widget of the RPC callback that loads an existing work item in
     * setWorkItems.
     */
    private HTMLRPCAwareContainer container;
    private HTMLSimpleContainer messageContainer;
    private HTMLContainer titleContainer;

    private WorkItemRTLinksEditor linksEditor;
    private WorkItemRTFieldsEditor fieldsEditor;

    private WorkItemRTDocumentsViewer documentsView;
    private WorkItemFieldsDialog fieldsDialog;

    private HTMLComposite bulkArea;
    private JButton pinUnpinButton;
    private JButton branchButton;
    private HTMLStyledTextWidget titleLabel;

    /**
     * Builds the widget tree: the grey RPC-aware container holds a scroll pane, which holds the
     * main composite.
     */
    private void create() {
        container = new HTMLRPCAwareContainer(SharedRpcAwarePanelBackground.Grey.getImageUrl());
        container.setStyles("background-color: #f5f5f5;");

        HTMLScrollPane scrollPane = new HTMLScrollPane();
        scrollPane.setContent(createMainComposite());
        scrollPane.setStyles("padding:3px; position:relative;");

        container.setContent(scrollPane);

        setContent(container);
    }

    /**
     * Re-reads the selection from the mediator; setWorkItems returns at once if the map equals the
     * current one.
     */
    @Override
    protected void refreshView() {
        super.refreshView();

        setWorkItems(mediator.getSelectedWorkItems());
    }

    void refresh() {
        setContent(container);
    }

    public List<String> getFields() {
        return fieldsEditor.getFields();
    }

    public void setFields(List<String> fields) {
        fieldsEditor.setFields(fields, false);
    }

    /**
     * The order of addChild calls is the vertical order of the areas. Each create* method also
     * assigns a field (bulkArea, messageContainer, titleContainer, fieldsEditor, linksEditor,
     * documentsView) that the update methods rely on.
     */
    private IHTMLJsWidget createMainComposite() {
        HTMLComposite mainComposite = new HTMLComposite();
        mainComposite.setLayout(new RowLayout(true, "0", null, "table-layout:fixed;"));

        bulkArea = createBulkActionsArea();
        mainComposite.addChild(bulkArea, null);

        mainComposite.addChild(createMessageArea(), null);
        mainComposite.addChild(createTitleArea(), null);
        mainComposite.addChild(createFieldsArea(), null);
        mainComposite.addChild(createLinksArea(), null);
        mainComposite.addChild(createDocumentsArea(), null);
        return mainComposite;
    }

    /**
     * Holds the bold count label, a hint text, and the branch and pin/unpin buttons. It is only
     * made visible by updateBulkActionsArea.
     */
    private HTMLComposite createBulkActionsArea() {
        HTMLComposite result = new HTMLComposite();
        result.setLayout(new RowLayout(true, "3", null, "width: 100%;"));

        titleLabel = new HTMLStyledTextWidget("", null);
        titleLabel.setStyle("font-weight:bold;");
        result.addChild(titleLabel, null);

        result.addChild(new HTMLStyledTextWidget(Localization.getString("form.workitem.label.bulkEditYouCan"), null), null);

        branchButton = createAction(result, Localization.getString("richtext.typeicon.branch"), "/cydevia/ria/images/actions/overwriteWI.png", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                doBranch();
            }
        });

        pinUnpinButton = createAction(result, Localization.getString("richtext.typeicon.freezeUnfreezeItem"), "/cydevia/ria/images/actions/freeze_unfreezeWI.png", new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                doPinUnpin();
            }
        });

        return result;
    }

    /**
     * Each action is its own row: a one-item bullet list followed by the button. The list margin
     * differs on IE. The row is appended to the given composite, and the button is returned so its
     * enabled state and tooltip can be changed later.
     */
    private JButton createAction(HTMLComposite composite, String text, String imageUrl, IJSEventHandler clickHandler) {
        HTMLComposite actionPanel = new HTMLComposite();
        actionPanel.setLayout(new RowLayout("3", null, null, false, "middle"));

        String liStyle = CydeviaGWTUtil.isIE() ? "margin-bottom: 3px;" : "margin: 1px;";
        actionPanel.addChild(new HTMLSimpleContainer("<ul style=\"" + liStyle + "\"><li></li></ul>"), null);

        JButton button = new JButton(text, imageUrl, null, clickHandler, false, null);
        actionPanel.addChild(button, null);
        composite.addChild(actionPanel, null);
        return button;
    }

    /**
     * The external items are collected at click time, so the action works on the current
     * selection, not on the selection from when the buttons were last updated.
     */
    private void doBranch() {
        mediator.createBranchAction(getExternalWorkItems()).execute();
    }

    private void doPinUnpin() {
        mediator.createPinUnpinAction(getExternalWorkItems()).execute();
    }

    /**
     * Shows the area only when more than one item is selected and at least one of them is
     * external. For example, with 3 selected and 2 external, the area is shown and the label uses
     * the "several" text with "2". A single selected external item keeps it hidden because the
     * size is not above 1. Each button's enabled state comes from its action's isEnabled, and a
     * disabled button gets the action-denied tooltip.
     */
    private void updateBulkActionsArea() {
        Collection<Element> externalWorkItems = getExternalWorkItems();
        int numExternal = externalWorkItems.size();
        boolean enabled = workItems.size() > 1 && numExternal > 0;

        bulkArea.setVisible(enabled);

        if (enabled) {
            String label = numExternal == 1 ? Localization.getString("richtext.sidebar.workItemProperties.oneReferencedWorkItemSelected") : Localization.getString(
                    "richtext.sidebar.workItemProperties.severalReferencedWorkItemsSelected",
                    numExternal + "");
            titleLabel.setText(label);

            boolean pinUnpinIsEnabled = mediator.createPinUnpinAction(externalWorkItems).isEnabled();
            String pinUnpinTooltip = pinUnpinIsEnabled ? Localization.getString("richtext.typeicon.freezeUnfreezeItemsTooltip") : Localization.getString("richtext.toolbar.message.actionDenied");
            pinUnpinButton.setEnabled(pinUnpinIsEnabled);
            pinUnpinButton.setTooltip(pinUnpinTooltip);

            boolean branchIsEnabled = mediator.createBranchAction(externalWorkItems).isEnabled();
            String branchTooltip = branchIsEnabled ? Localization.getString("richtext.typeicon.branchTooltips") : Localization.getString("richtext.toolbar.message.actionDenied");
            branchButton.setEnabled(branchIsEnabled);
            branchButton.setTooltip(branchTooltip);
        }
    }

    /**
     * Filters the selected elements by whether their parsed id is external. It builds a new list
     * on each call, in the map's value order.
     */
    private ArrayList<Element> getExternalWorkItems() {
        ArrayList<Element> externalWorkItems = new ArrayList<Element>();
        for (Element element : workItems.values()) {
            if (createIdHandler(element).isExternal()) {
                externalWorkItems.add(element);
            }
        }
        return externalWorkItems;
    }

    private IHTMLWidget createMessageArea() {
        messageContainer = new HTMLSimpleContainer();
        // In IE the empty message container gets zero height; the height is reset in updateMessageArea().
        if (JSUtil.isMSIE) {
            messageContainer.setStyles("height:0px");
        }
        return messageContainer;
    }

    private IHTMLWidget createTitleArea() {
        titleContainer = new HTMLContainer();
        return titleContainer;
    }

    /**
     * Collects the messages for the alert box. The type-change warnings are added only when the
     * part editor reports a changed type for this item. The validation error is added whether or
     * not the type changed. A null work item leaves the list empty, which clears the area.
     */
    private void updateMessageArea(JSWorkItem wi) {
        List<String> errors = new ArrayList<String>();

        if (wi != null) {
            JSObjectId wiId = wi.getObjectId();
            if (mediator.getWorkItemsPartEditor().hasChangeType(wiId)) {
                errors.add(Localization.getString("richtext.sidebar.workItemProperties.typeChangeWarning"));

                Map<String, String> messages = wi.getFieldMessages();
                // The message keys are field ids. Their labels are resolved through the work item,
                // sorted, and joined with ", " into one conversion-problem message.
                if (messages != null && !messages.isEmpty()) {
                    List<String> fieldNames = new ArrayList<String>();
                    for (String id : messages.keySet()) {
                        fieldNames.add(wi.getLabel(id));
                        Collections.sort(fieldNames);
                    }

                    errors.add(Localization.getString("richtext.sidebar.workItemProperties.typeChangeCustomFieldsConversionProblems", JSSharedUtil.join(fieldNames, ", ")));
                }

                if (wi.typeChangeResetedWF) {
                    errors.add(Localization.getString("richtext.sidebar.workItemProperties.typeChangeWorkflowInfo"));
                }

                if (!wi.externalLinkingModules.isEmpty()) {
                    errors.add(Localization.getString("richtext.sidebar.workItemProperties.typeChangeReferencedInDocuments"));
                }
            }

            String error = mediator.getWorkItemsPartEditor().getValidationError(wiId);
            if (error != null) {
                errors.add(error);
            }
        }

        if (!errors.isEmpty()) {
            HTMLComposite alert = new HTMLComposite();
            alert.setLayout(new GridLayout(2, "5", null, "background: rgb(255,255,206); border: 1px solid rgb(232,212,128); width: 100%", false));
            alert.addChild(new HTMLSimpleContainer("<img src=\"/cydevia/ria/images/error_occured.gif\">"), null);

            IHTMLJsBuilder builder = (IHTMLJsBuilder) ClientUiContext.getInstance().createHtmlBuilderFor().gwt();

            // Two or more messages become a styled list with each entry added through appendText.
            // A single message is appended as HTML without a list.
            if (errors.size() != 1) {
                builder.appendElementStart("ul", panelCss().ErrorsList(), null, null);
                for (String error : errors) {
                    builder.appendHTML("<li>");
                    builder.appendText(error);
                    builder.appendHTML("</li>");
                }
                builder.appendElementEnd("ul");
            } else {
                builder.appendHTML(errors.get(0));
            }

            alert.addChild(new HTMLSimpleContainer(builder.toString()), new GridLayout.Data(panelCss().WidthFilling()));

            messageContainer.setContent(alert);

            // Removes the zero height set in createMessageArea so the alert becomes visible on IE.
            if (JSUtil.isMSIE) {
                messageContainer.setStyles("");
            }
        } else {
            messageContainer.setHTMLContent("");

            // After clearing, IE gets a zero height again on the DOM element. The null check
            // covers the container when it is not rendered yet.
            if (JSUtil.isMSIE && messageContainer.getJDOM() != null) {
                messageContainer.getJDOM().getStyle().setHeight(0, Style.Unit.PX);
            }
        }
    }

    /**
     * Chooses one of four texts. With a work item it shows its id and title. With an empty
     * selection it shows the "no work item selected" text. With several selected items and none
     * external it shows their count. Otherwise the title is left empty, because the bulk-actions
     * label already describes the selection.
     */
    private void updateTitleArea(JSWorkItem wi, Element wiElem) {
        if (wi != null) {
            titleContainer.setStyles("padding: 5px 0px 5px 0px; font-weight: bold;");

            String id = wi.getId();
            String title = mediator.getWorkItemTitle(wiElem);

            // The id and title are combined as "id - title", with the title trimmed. For example,
            // id "A" and title " Foo " give "A - Foo", and a blank id gives "Foo". A non-blank id
            // with a blank title gives "A - ".
            String s = JSSharedUtil.isEmptyStringTrimmed(id) ? "" : (id + " - ");
            if (!JSSharedUtil.isEmptyStringTrimmed(title)) {
                s += title.trim();
            }
            IHTMLJsBuilder htmlBuilder = new HTMLBuilder();
            // When the element id carries a revision, an icon is placed before the text, with a
            // tooltip of the revision label, a colon and the revision.
            String revision = createIdHandler(wiElem).getRevision();
            if (revision != null) {
                String revisionTooltip = Localization.getString("definition.revision") + Localization.getString("definition.colon") + " " + revision;
                htmlBuilder.appendImage("/cydevia/ria/images/fixed_revision.gif", null, "vertical-align:middle", revisionTooltip);
            }
            htmlBuilder.appendText(s);
            titleContainer.setHTMLContent(htmlBuilder.toString());

        } else if (workItems.isEmpty()) {
            titleContainer.setStyles("padding: 5px 0px 5px 0px;");
            titleContainer.setHTMLContent(Localization.getString("richtext.sidebar.workItemProperties.noWorkItemSelected"));

        } else if (getExternalWorkItems().isEmpty()) {
            titleContainer.setStyles("padding: 5px 0px 5px 0px;");
            titleContainer.setHTMLContent(Localization.getString("richtext.sidebar.workItemProperties.severalWorkItemsSelected", String.valueOf(workItems.size())));

        } else {
            titleContainer.setHTMLContent("");
        }
    }

    /**
     * Parses the element's DOM id in the context of the scope's project. A new handler is created
     * on each call, and every isNew, isExternal and getRevision check goes through it.
     */
    @NotNull
    private DocumentWorkItemElementIdHandler createIdHandler(@NotNull Element wiElem) {
        return new DocumentWorkItemElementIdHandler(wiElem.getId(), mediator.getScope().getProjectId());
    }

    private IHTMLWidget createFieldsArea() {
        fieldsEditor = new WorkItemRTFieldsEditor(this, mediator, ClientUiContext.getInstance());
        return fieldsEditor;
    }

    private IHTMLWidget createLinksArea() {
        linksEditor = new WorkItemRTLinksEditor(this, mediator);
        // Applies the flag as it is at construction, which is still its initial false.
        linksEditor.forceDisabled(disableLinkEditing);
        return linksEditor;
    }

    private IHTMLWidget createDocumentsArea() {
        documentsView = new WorkItemRTDocumentsViewer(mediator, ClientUiContext.getInstance());
        // The documents viewer exposes a ClientWidget; its GWT widget is wrapped so it can sit in
        // this HTML widget tree.
        return new HTMLJsGwtWidget(((ClientWidget) documentsView.getWidget()).getGwtWidget());
    }

    /**
     * Static helper that builds a two-column row: the section name, then a divider that fills the
     * remaining width.
     */
    public static HTMLComposite createSectionTitle(String title) {
        HTMLComposite sectionTitle = new HTMLComposite();
        sectionTitle.setLayout(new GridLayout(2, "0", null, "width: 100%;", false));

        sectionTitle.addChild(new HTMLTextWidget(title), new GridLayout.Data(panelCss().SectionName()));

        HTMLContainer divider = new HTMLContainer();
        divider.setCssClass(css3().divider());
        sectionTitle.addChild(divider, new GridLayout.Data(panelCss().WidthFilling()));
        return sectionTitle;
    }

    /**
     * True when exactly one entry is selected.
     */
    private boolean isSingleSelection() {
        if (workItems.size() == 1 && workItems.entrySet().iterator().next() != null) {
            return true;
        }
        return false;
    }

    /**
     * The equality check avoids reloading the same selection. For one item, a new item is prepared
     * locally without RPC, while an existing one is loaded at its revision. The callback starts
     * editing only if the same id is still current when the response arrives, so a late response
     * for an item that is no longer selected is ignored. Link editing is disabled only for
     * existing external items.
     */
    public void setWorkItems(@NotNull Map<JSObjectId, Element> workItems) {
        if (this.workItems.equals(workItems)) {
            return;
        }
        this.workItems = workItems;

        updateBulkActionsArea();

        if (isSingleSelection()) {
            final JSObjectId wiId = getCurrentWorkItemId();
            final Element wiElem = getCurrentWorkItemElement();
            final DocumentWorkItemElementIdHandler idHandler = createIdHandler(wiElem);

            if (idHandler.isNew()) {
                JSWorkItem wi = mediator.getWorkItemsPartEditor().prepareForEditingNewWI(wiElem, wiId, idHandler);
                // If the part editor returns no work item, edit mode is not started, but link
                // editing is still enabled.
                if (wi != null) {
                    startEdit(wi, wiElem);
                }
                disableLinkEditing(false);
            } else {
                String revision = idHandler.getRevision();
                mediator.getWorkItemsPartEditor().loadDataForEditingExistingWI(wiId, revision, new RPCWidgetCallback<JSWorkItem>(null, container, true) {
                    public void callback(JSWorkItem wi) {
                        if (wiId.equals(getCurrentWorkItemId())) {
                            startEdit(wi, wiElem);
                        }
                    }
                });
                if (idHandler.isExternal()) {
                    disableLinkEditing(true);
                } else {
                    disableLinkEditing(false);
                }
            }
        } else {
            // For an empty or multiple selection, the part editor leaves edit mode, the message
            // and title areas are reset, and each child area is told that editing stopped.
            mediator.getWorkItemsPartEditor().stopEditMode();

            updateMessageArea(null);
            updateTitleArea(null, null);

            linksEditor.workItemEditModeStopped();
            fieldsEditor.workItemEditModeStopped();

            documentsView.workItemEditModeStopped();
        }
    }

    @Deprecated
    public void setWorkItemId(JSObjectId workItemId, Element wiElem) {
        // Wraps the single id and element in a one-entry map and goes through the normal selection
        // path.
        setWorkItems(JSSharedUtil.getSingletonMap(workItemId, wiElem));
    }

    /**
     * Sets the selection directly and starts editing with the given data. This skips the equality
     * check, the bulk-area update and any loading.
     */
    public void restoreEdit(JSWorkItem workItem, Element wiElem, JSObjectId workItemId) {
        this.workItems = JSSharedUtil.getSingletonMap(workItemId, wiElem);

        startEdit(workItem, wiElem);
    }

    public void clearWorkItemData(@NotNull JSObjectId workItemId) {
        mediator.getWorkItemsPartEditor().clearWorkItemData(workItemId);
    }

    public void addWorkItemWithTypeChange(JSWorkItem wi, HtmlElement htmlElement) {
        mediator.getWorkItemsPartEditor().addWorkItemWithTypeChange(wi, htmlElement);
    }

    /**
     * The part editor enters edit mode for the current id before the areas refresh. The
     * link-editing flag is applied again after the links editor restarts so it keeps the current
     * setting.
     */
    private void startEdit(JSWorkItem wi, Element wiElem) {
        mediator.getWorkItemsPartEditor().startEditMode(getCurrentWorkItemId(), wiElem);

        updateMessageArea(wi);
        updateTitleArea(wi, wiElem);

        linksEditor.workItemEditModeStarted();
        linksEditor.forceDisabled(disableLinkEditing);

        fieldsEditor.workItemEditModeStarted(wi);

        documentsView.workItemEditModeStarted(wi);
    }

    /**
     * Returns the first key, or null when nothing is selected. It names a single item only when
     * the selection has one entry.
     */
    public JSObjectId getCurrentWorkItemId() {
        Iterator<Map.Entry<JSObjectId, Element>> it = workItems.entrySet().iterator();
        return it.hasNext() ? it.next().getKey() : null;
    }

    private Element getCurrentWorkItemElement() {
        Iterator<Map.Entry<JSObjectId, Element>> it = workItems.entrySet().iterator();
        return it.hasNext() ? it.next().getValue() : null;
    }

    /**
     * Returns the currently edited work item. The work item must already be loaded to the model (by
     * {@link #setWorkItemId(JSObjectId, Element)} method).
     */
    @Nullable
    public JSWorkItem getCurrentWorkItem() {
        JSObjectId objectId = getCurrentWorkItemId();
        // Returns null without asking the part editor when nothing is selected.
        return objectId != null ? mediator.getWorkItemsPartEditor().getLoadedWorkItem(getCurrentWorkItemId()) : null;
    }

    @Override
    public RichTextUndoRedoHandler.State currentState() {
        // The panel keeps no undo state of its own, so the returned state does nothing on prepare
        // or apply.
        return new RichTextUndoRedoHandler.State() {
            public void prepareBeforeApply(boolean undo) {
            }

            public void apply(boolean undo) {
            }
        };
    }

    @Override
    public List<IContextMenuItem> getPanelSettingItems() {
        // Built once and reused; the single item opens the field-selection dialog.
        if (settingItems == null) {
            settingItems = new ArrayList<IContextMenuItem>();
            settingItems.add(new ContextMenuItem(Localization.getString("richtext.sidebar.workItemProperties.selectFields"), null, null, new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    showSelectFieldsDialog();
                }
            }));
        }

        return settingItems;
    }

    /**
     * Any earlier dialog is unregistered before a new one is created and registered, so only the
     * latest dialog is a registered child.
     */
    public void showSelectFieldsDialog() {
        if (fieldsDialog != null) {
            unRegisterChild(fieldsDialog);
        }

        fieldsDialog = new WorkItemFieldsDialog(fieldsEditor);
        registerChild(fieldsDialog);
        fieldsDialog.show();
    }

    public void requiredStateChanged(String fieldId) {
        fieldsEditor.requiredStateChanged(fieldId);
    }

    /**
     * A non-null list is stored as a copy; null removes the stored value.
     */
    void saveUserSettings(List<String> fields) {
        if (fields != null) {
            UICustomizationManager.setData(SETTINGS_FIELDS, new ArrayList<String>(fields));
        } else {
            UICustomizationManager.clearValue(SETTINGS_FIELDS);
        }
    }

    List<String> loadUserSettings() {
        List<String> fields = UICustomizationManager.getArrayData(SETTINGS_FIELDS);
        return fields;
    }

    @Override
    public String getMenuIconUrl() {
        return "/cydevia/ria/images/sidebars/workitems.png";
    }

    @Override
    protected String getIconUrl() {
        return "/cydevia/ria/images/sidebars/workitemsIcon.png";
    }

    /**
     * Remembered so that createLinksArea and startEdit can apply it to the links editor.
     */
    private boolean disableLinkEditing = false;

    public void disableLinkEditing(boolean disable) {
        disableLinkEditing = disable;
        // The links editor may not exist yet when this is called; the flag is then applied when it
        // is created.
        if (linksEditor != null) {
            linksEditor.forceDisabled(disable);
        }
    }

    public void setSaveCallback(@Nullable Runnable saveCallback) {
        // The callback is held by the part editor, not by this panel, so getSaveCallback reads it
        // from there.
        mediator.getWorkItemsPartEditor().setSaveCallback(saveCallback);
    }

    @Nullable
    public Runnable getSaveCallback() {
        return mediator.getWorkItemsPartEditor().getSaveCallback();
    }
}
