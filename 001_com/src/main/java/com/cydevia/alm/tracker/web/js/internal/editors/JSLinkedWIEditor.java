/*
 * Edits the list of links from one work item to others as a table with one row per link, where the
 * last row is the adding row for a new ID, external URL or OSLC resource. Per-row widgets (suspect
 * checkbox, role combo, revision editor) are built lazily while cells render and are cached in
 * maps keyed by the row object; they are released when a row is removed or the caches are cleared.
 * Typing or picking an ID leads to load, which validates the text and then goes through
 * updateWIDetails and loadWIDetails to fetch the item by RPC, load it as an external item, or
 * initialize an OSLC link. Each path ends by firing an element change so the row renders again.
 * setWorkItem has to run before rendering, because it sets the lookup scope and creates the OSLC
 * picker icon. validate and validateElement check for duplicate links, self-links, module
 * structure roles and type restrictions on roles.
 */
package com.cydevia.alm.tracker.web.js.internal.editors;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.oslc.internal.ServiceProviderConfiguration;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.oslc.DelegatedUISelectionDialog;
import com.cydevia.alm.shared.oslc.DelegatedUISelectionDialogResult;
import com.cydevia.alm.shared.oslc.OslcBaseResource;
import com.cydevia.alm.shared.oslc.OslcLink;
import com.cydevia.alm.shared.oslc.OslcPreviewPopup;
import com.cydevia.alm.shared.oslc.UpdateOslcLinksCallback;
import com.cydevia.alm.shared.tracker.linking.LinkRoleItem;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedOslcItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.RolesAllowedValues;
import com.cydevia.alm.tracker.web.js.internal.forms.AddCredentialsDialog;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.wipicker.JSWorkItemPicker;
import com.cydevia.alm.ui.client.forms.ValidationMessageBuilder;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.WorkItemDataService;
import com.cydevia.alm.ui.client.tracker.WorkItemDataServiceAsync;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.tracker.FindWorkItemResult;
import com.cydevia.alm.ui.shared.tracker.JSExternallyLinkedWorkItemLoadResult;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.js.editors.JSUIMOEditorFactory;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JComboBox.ComboBoxItem;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSListEditor;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The JSListEditor base supplies editorModel, columnsModel and the hooks overridden here. Each row
 * object is the key into the widget caches below, so a row's widgets are found again only while
 * the same row object is rendered.
 */
public class JSLinkedWIEditor extends JSListEditor<JSLinkedWorkItem> {

    /**
     * Suspect checkbox per row, created by renderSuspectCell and reused on later renders.
     */
    private Map<JSLinkedWorkItem, JSCheckBox> suspectCheckboxes = new HashMap<JSLinkedWorkItem, JSCheckBox>();
    /**
     * Role combo per row, created by renderRoleCell. It is also looked up for the last row to find
     * the role chosen on the adding row.
     */
    private Map<JSLinkedWorkItem, JComboBox<JSLinkRoleComboItem>> roleCombos = new HashMap<JSLinkedWorkItem, JComboBox<JSLinkRoleComboItem>>();
    /**
     * Holds the listener last attached to each row's combo, so renderRoleCell can detach it before
     * addComboListener attaches a new one. Without this, every render would stack another
     * listener.
     */
    private Map<JSLinkedWorkItem, JComboBox.Listener> roleComboListeners = new HashMap<JSLinkedWorkItem, JComboBox.Listener>();
    /**
     * Revision editor per row. wiDetailsLoaded also uses it to pass the linked item's URI once
     * loading completes.
     */
    private Map<JSLinkedWorkItem, JSRevisionEditor> revisionEditors = new HashMap<JSLinkedWorkItem, JSRevisionEditor>();
    /**
     * Role entries that were first offered only as OSLC-mapped roles on the adding row. Picker
     * enabling and the removal and re-adding of combo entries test membership here.
     */
    private @NotNull List<JSLinkRoleComboItem> oslcOnlyLinkRoles = new ArrayList<JSLinkRoleComboItem>();

    /**
     * One text box shared by the adding row, created on its first render. Several methods treat
     * null as meaning that no adding row has been rendered yet.
     */
    private JTextBox idTextBox;
    /**
     * Picker for local work items. Picking an item fills the ID box, and handleRoleChange narrows
     * the types it allows.
     */
    private JSWorkItemPicker picker;
    /**
     * Icon that prompts for the URL of an external work item. It is rendered only when the current
     * item allows external linking.
     */
    private JIconAction extPicker;
    /**
     * Built by setWorkItem through initializeOslcPickerIcon. Until then it is null, and the OSLC
     * enable and disable paths are skipped.
     */
    private @Nullable JIconAction oslcPickerIcon;

    /**
     * The most recently opened credentials dialog. Its confirm callback closes and unregisters it
     * through this field.
     */
    private Dialog credentialsDialog;

    /**
     * The item whose links are edited. It drives the self-link check, the same-project tests and
     * whether external linking is offered.
     */
    private JSWorkItem currentWorkItem;
    /**
     * Scope used both for finding an item by ID and for the picker. setWorkItem derives it.
     */
    private IScope currentScope;

    private boolean openLinksInNewWindow = false;

    /**
     * Asynchronous RPC proxy used to find items by ID, to load externally linked items and to
     * store external host credentials.
     */
    private final WorkItemDataServiceAsync service = (WorkItemDataServiceAsync) CydeviaRPCRB.setTo(GWT
            .create(WorkItemDataService.class));

    /**
     * The title column, assigned in createColumnModelForTitle and returned to the base class as
     * the column to auto-resize.
     */
    private JSTableColumnModel<JSLinkedWorkItem> columnForAutoresize;

    /**
     * Called only after the credentials are saved successfully. onSuccess calls it without a null
     * check, so it must be set before a credentials dialog is confirmed.
     */
    private RPCCallback credentialsCallback;
    /**
     * Controls whether reverse (back link) roles are offered and whether existing back links can
     * be edited or removed.
     */
    private boolean backLinkingAllowed;
    /**
     * Read only by validateItem. When false, a back link to an item in another project produces a
     * validation message.
     */
    private boolean allowBacklinksFromOtherProjects;

    /**
     * Created on first use by getOslcPopupPanel and shared by every OSLC row.
     */
    private @Nullable transient OslcPreviewPopup oslcPopupPanel;

    /**
     * Only the picker and the external-URL icon are built here. The ID box waits for the first
     * render of the adding row, and the OSLC icon waits for setWorkItem.
     */
    public JSLinkedWIEditor() {

        picker = new JSWorkItemPicker();
        registerChild(picker);

        picker.addListener(new JSWorkItemPicker.Listener() {

            @Override
            public void wisClicked(List<String> ids) {
                // Only the first picked ID is used. setIdTextBoxValue writes it to the box and
                // loads it straight away, so no blur is needed.
                setIdTextBoxValue(ids.get(0));
            }

            @Override
            public void wisClicked2(List<JSWorkItem> workItems) {
            }
        });

        extPicker = new JIconAction("/cydevia/ria/images/control/pickerExternalWorkitem.png", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                // The prompt starts with the current box text. Cancel returns null and leaves the
                // box unchanged, while an empty answer still replaces the value and triggers a
                // load.
                String result = Window.prompt(
                        Localization.getString("form.workItemPicker.external.message"), idTextBox.getValue());
                if (result != null) {
                    setIdTextBoxValue(result);
                }
            }
        }, JSWorkItemPicker.css().Icon(), Localization.getString("form.workItemPicker.external.tooltip"), true);
        registerChild(extPicker);
    }

    /**
     * Read only in validateItem's back-link branch. It does not change which roles are offered.
     */
    public void setAllowBacklinksFromOtherProjects(boolean allowBacklinksFromOtherProjects) {
        this.allowBacklinksFromOtherProjects = allowBacklinksFromOtherProjects;
    }

    @Override
    protected JSLinkedWorkItem createEmptyDataInstance() {
        // A new adding row has an empty entered ID and is flagged as added. The added flag makes
        // areRequiredFieldsFilled and validateItem treat it as a new link, not an existing one.
        JSLinkedWorkItem ret = new JSLinkedWorkItem();
        ret.enteredWIID = "";
        ret.setAdded(true);
        return ret;
    }

    @Override
    protected void createColumnModels() {
        // The order of these calls sets the left-to-right column order. loadWIDetails also builds
        // its field list from these column ids.
        createColumnModelForSuspect();
        createColumnModelForRole();
        createColumnModelForTitle();
        createColumnModelForProject();
        createColumnModelForRevision();
        createColumnModelForWIField("status");
        createColumnModelForWIField("assignee");
    }

    @Override
    protected JSTableColumnModel<JSLinkedWorkItem> getColumnModelForAutoresize() {
        return columnForAutoresize;
    }

    @Override
    protected void elementRemoved2(JSLinkedWorkItem element) {
        // Dropping the removed row's cached widgets stops them from being children and keeps a
        // later render from reusing them.
        unRegisterChild(suspectCheckboxes.remove(element));
        unRegisterChild(roleCombos.remove(element));
        unRegisterChild(revisionEditors.remove(element));
    }

    @Override
    protected void clearCachedReferences() {
        // The widgets are unregistered before the maps are cleared, so nothing stays registered
        // without being reachable from a map.
        unRegisterChildren(suspectCheckboxes.values());
        unRegisterChildren(roleCombos.values());
        unRegisterChildren(revisionEditors.values());
        suspectCheckboxes.clear();
        roleCombos.clear();
        revisionEditors.clear();
    }

    private void createColumnModelForSuspect() {
        // The id "__suspect" is not a work item field, and loadWIDetails removes it from the
        // fields it requests.
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 92,
                false, "center") {

            @Override
            public String getId() {
                return "__suspect";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("LinkedWorkItemStruct", "suspect"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget rowCont) {
                renderSuspectCell(builder, data);
            }
        });
    }

    private void createColumnModelForProject() {
        // "__project" is a display-only id. The cell reads the project value from the loaded item.
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 60,
                false, "left") {

            @Override
            public String getId() {
                return "__project";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkItem", "project"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget rowCont) {
                // An OSLC row has no loaded work item with a project, so the friend server name
                // stands in for the project.
                if (data instanceof JSLinkedOslcItem) {
                    JSLinkedOslcItem itemOslc = (JSLinkedOslcItem) data;
                    builder.appendText(itemOslc.getFriendServerName());
                } else {
                    // Foreign Cydevia links get a server logo whose tooltip is the server name.
                    // OSLC rows show the friend server name instead.
                    if (data != null && data.isExternalLink && !(data instanceof JSLinkedOslcItem)) {
                        builder.appendImage("/cydevia/ria/images/logo_small_static2.gif", null,
                                "height:16px;width:16px;padding-right:5px;", data.serverName);
                    }
                    // Nothing is rendered until the linked item has loaded and carries a project
                    // value.
                    if (data != null && data.workitem != null && data.workitem.getValue("project") != null) {
                        JSRendererFactory.getInstance().render(builder, data.workitem.getValue("project"), false,
                                true);
                    }
                }
            }
        });
    }

    private void addCheckboxCallback(final JSCheckBox checkbox, final JSLinkedWorkItem data) {
        // Copies the checkbox state into the row and fires a change. renderSuspectCell removes the
        // callback before calling setChecked, so setting the value from the row does not echo back
        // as a user change.
        checkbox.setValueChangedCallback(new IJSCallback() {

            @Override
            public void callBack() {
                data.suspect = checkbox.isChecked();
                fireElementChanged(data);
            }
        });
    }

    private void createColumnModelForRole() {
        // "__role" is display-only and is removed from the requested fields in loadWIDetails.
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 200,
                false, "left") {

            @Override
            public String getId() {
                return "__role";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("LinkedWorkItemStruct", "role"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget rowCont) {
                renderRoleCell(builder, data);
            }
        });
    }

    private void addComboListener(final JComboBox<JSLinkRoleComboItem> combo, final JSLinkedWorkItem data) {
        // Selection changes fire an element change. The initial default selection below does not.
        JComboBox.Listener roleListener = new JComboBox.Listener() {

            @Override
            public void selectionChanged() {
                handleRoleChange(data, combo, true);
            }

            @Override
            public void openChanged() {
            }
        };

        // handle the first item selection in case of empty role
        if (data.role == null) {
            // A row without a role takes whatever the combo shows by default, with fireEvent
            // false. The role is recorded during rendering without starting another change cycle.
            handleRoleChange(data, combo, false);
        }

        // The listener is saved per row so the next renderRoleCell can remove it before this
        // method runs again.
        combo.addListener(roleListener);
        roleComboListeners.put(data, roleListener);
    }

    /**
     * Copies the direction and the role from the combo's selection into the row. On the adding row
     * it then narrows the picker's allowed types and updates the enabled state of both the OSLC
     * picker icon and the other pickers.
     */
    private void handleRoleChange(JSLinkedWorkItem data, JComboBox<JSLinkRoleComboItem> combo, boolean fireEvent) {
        // The combo is null when the row has not been rendered yet, for example when keyup or load
        // runs first. The row is left unchanged in that case.
        if (combo == null) {
            return;
        }
        JComboBox.ComboBoxItem<JSLinkRoleComboItem> o = combo.getSelectedItem();
        if (o != null && o.getData() != null) {
            data.backLink = o.getData().backLink;
            // An OSLC row stores the OSLC-side role mapped from the Cydevia role. The combo
            // always holds the Cydevia role, so render and load convert back with
            // getCydeviaLinkRoleForOSLCLinkRole.
            if (data instanceof JSLinkedOslcItem) {
                data.role = o.getData().role.getOslcLinkRoleOpt();
            } else {
                data.role = o.getData().role;
            }
        } else {
            // Without a selection the role is cleared, but backLink keeps its previous value.
            data.role = null;
        }
        if (fireEvent) {
            fireElementChanged(data);
        }
        // Only the adding row drives the picker. A back link restricts it to the role's allowed
        // source types, and a forward link to the allowed target types.
        if (data.isAddingRow()) {
            if (data.role != null) {
                picker.setAllowedTypes(data.backLink ? data.role.allowedFromTypes : data.role.allowedToTypes);
            }
        }

        // The OSLC icon exists only after setWorkItem, and only the adding row affects it.
        if (oslcPickerIcon != null && data.isAddingRow()) {
            IAllowedValues allowedValues = editorModel.getAllowedValues();
            updateOslcPickerIconEnabledState(o, allowedValues);
        }
        if (o != null && data.isAddingRow()) {
            updateNonOslcPickerIconsEnabledState(o);
        }
    }

    /**
     * The Set test relies on the equality of JSLinkRoleComboItem, so any entry with the same role
     * and direction counts as OSLC-only.
     */
    private void updateNonOslcPickerIconsEnabledState(@NotNull ComboBoxItem<JSLinkRoleComboItem> o) {
        JSLinkRoleComboItem data = o.getData();
        // Roles reached only through OSLC service providers cannot target a Cydevia item. While
        // one is selected, the ID box and the Cydevia and external pickers are disabled.
        if (data != null && oslcOnlyLinkRoles.contains(data)) {
            disableNonOslcPickerIcons(Localization.getString("form.workItemPicker.oslc.linkRoleIsForOslcOnly"));
        } else {
            enableNonOslcPickerIcons();
        }

    }

    /**
     * The ID box may not exist yet, so it is guarded. The two picker icons always exist from the
     * constructor.
     */
    private void disableNonOslcPickerIcons(@NotNull String titleAttribute) {
        if (idTextBox != null) {
            idTextBox.setEnabled(false);
            idTextBox.setTooltip(titleAttribute);
        }
        picker.setDisabled(titleAttribute);
        extPicker.setDisabled(true);
        extPicker.setTitle(titleAttribute);
    }

    /**
     * Clearing the box tooltip and restoring the external icon's usual tooltip undoes everything
     * disableNonOslcPickerIcons set.
     */
    private void enableNonOslcPickerIcons() {
        if (idTextBox != null) {
            idTextBox.setEnabled(true);
            idTextBox.setTooltip(null);
        }
        picker.setEnabled();
        extPicker.setDisabled(false);
        extPicker.setTitle(Localization.getString("form.workItemPicker.external.tooltip"));
    }

    /**
     * There are four outcomes. No selection, or no OSLC role for the selected role, disables the
     * icon with a matching tooltip. A mapped role with no allowed service provider also disables
     * it. Only a mapped role with at least one provider enables it.
     */
    private void updateOslcPickerIconEnabledState(@Nullable ComboBoxItem<JSLinkRoleComboItem> o,
            @Nullable IAllowedValues allowedValues) {
        if (o == null) {
            disableOslcPickerIcon(Localization.getString("form.workItemPicker.oslc.noLinkRoleSelected.tooltip"));
        } else {
            if (allowedValues instanceof RolesAllowedValues
                    && ((RolesAllowedValues) allowedValues).isOslcRolesAvailableForCydeviaRole(o)) {
                if (allowedValues instanceof RolesAllowedValues
                        && ((RolesAllowedValues) allowedValues).getAllowedServiceProvidersForRole(o.getData().role)
                                .isEmpty()) {
                    disableOslcPickerIcon(
                            Localization.getString("form.workItemPicker.oslc.noOslcAssociationAvailable.tooltip"));
                } else {
                    enableOslcPickerIcon();
                }
            } else {
                disableOslcPickerIcon(Localization.getString("form.workItemPicker.oslc.noOslcRoleAvailable.tooltip"));
            }
        }
    }

    /**
     * notNull assumes the icon exists. Both callers are reached only after the oslcPickerIcon null
     * check in handleRoleChange.
     */
    private void disableOslcPickerIcon(@NotNull String titleAttribute) {
        ObjectUtils.notNull(oslcPickerIcon).setDisabled(true);
        ObjectUtils.notNull(oslcPickerIcon).setTitle(titleAttribute);
    }

    /**
     * This tooltip text is the same one the icon is created with in initializeOslcPickerIcon.
     */
    private void enableOslcPickerIcon() {
        ObjectUtils.notNull(oslcPickerIcon).setDisabled(false);
        ObjectUtils.notNull(oslcPickerIcon).setTitle(Localization.getString("form.workItemPicker.oslc.tooltip"));
    }

    /**
     * Builds the role choices for one row. External OSLC rows get roles for their resource types,
     * and other external rows get every role. Local rows get forward roles allowed for the target
     * type, then back roles when back linking applies, then OSLC-mapped roles on the adding row.
     * If the allowed values are not RolesAllowedValues, the combo is empty.
     */
    private List<JComboBox.ComboBoxItem<JSLinkRoleComboItem>> convertRoleOptions(JSLinkedWorkItem data) {
        // A LinkedHashSet keeps insertion order, which becomes the combo order. It also drops an
        // entry equal to one already added, so a role that appears as both a local and an OSLC
        // candidate shows once.
        Set<JSLinkRoleComboItem> result = new LinkedHashSet<JSLinkRoleComboItem>();
        IAllowedValues allowed = editorModel.getAllowedValues();
        if (allowed instanceof RolesAllowedValues) {
            RolesAllowedValues allowedValues = (RolesAllowedValues) allowed;

            if (data.isExternalLink) {
                if (data instanceof JSLinkedOslcItem) {
                    StrictList<LinkRoleItem> oslcRoles = allowedValues
                            .getAvailableOslcRolesForTypes(((JSLinkedOslcItem) data).getOslcResourceTypes());
                    for (LinkRoleItem item : oslcRoles) {
                        addLinkRoleComboItemForLinkRoleItem(result, item, false);
                    }
                } else {
                    List<JSLinkRoleOpt> list = allowedValues.getAllRoles();
                    if (list != null) {
                        for (JSLinkRoleOpt role : list) {
                            addLinkRoleComboItemForLinkRoleOpt(result, role, false);
                        }
                    }
                }
            } else if (allowedValues.getFilteredRoles() != null) {
                // The row's current role id is kept so an existing link stays selectable even when
                // its role no longer fits the target type.
                String existingRoleId = data.role != null ? data.role.id : null;
                String toType = null;
                if (data.workitem != null && data.workitem.getType() != null) {
                    toType = data.workitem.getType().id;
                }

                // Forward roles are offered for forward rows and for the adding row, never for an
                // existing back link.
                if (!data.backLink || data.isAddingRow()) {
                    for (JSLinkRoleOpt role : allowedValues.getFilteredRoles()) {
                        // && binds tighter than ||, so a role matching the existing id is kept
                        // only when the row is a forward link. For example, if toType is null, or
                        // a role disallows toType, the role still appears when its id equals
                        // existingRoleId and backLink is false.
                        if (data.isExternalLink || role.isAllowedToType(toType)
                                || role.id.equals(existingRoleId) && !data.backLink) {
                            addLinkRoleComboItemForLinkRoleOpt(result, role, false);
                        }
                    }
                }

                // Back roles are offered on the adding row, or on an existing back link whose
                // linked item is in the current item's project, and only when back linking is
                // allowed.
                if (backLinkingAllowed && (data.isAddingRow() || data.backLink && isForSameProject(data))) {
                    for (JSLinkRoleOpt role : allowedValues.getFilteredRoles()) {
                        // The reverse test uses isAllowedFromType, because on a back link the
                        // linked item is the source of the link.
                        if (role.isAllowedFromType(toType) || role.id.equals(existingRoleId) && data.backLink) {
                            addLinkRoleComboItemForLinkRoleOpt(result, role, true);
                        }
                    }
                }
                // OSLC-mapped Cydevia roles are added for the adding row only, and only when at
                // least one service provider is allowed for them. These are recorded as OSLC-only
                // candidates.
                if (data.isAddingRow() && allowedValues.hasServiceProviders()) {
                    // Each mapped role whose allowed provider list is empty is skipped, so the
                    // OSLC icon can never be enabled for a role offered here.
                    StrictList<LinkRoleItem> availableOslcRolesForFromType = allowedValues
                            .getCydeviaRolesForOslcLinks();
                    for (LinkRoleItem role : availableOslcRolesForFromType) {
                        StrictList<ServiceProviderConfiguration> allowedServiceProvidersForRole = allowedValues
                                .getAllowedServiceProvidersForRole(role.getRole());
                        if (!allowedServiceProvidersForRole.isEmpty()) {
                            addLinkRoleComboItemForLinkRoleItem(result, role, true);
                        }
                    }
                }
            }

        }
        // The set becomes combo items in insertion order through createComboBoxItems.
        return createComboBoxItems(result);

    }

    private void addLinkRoleComboItemForLinkRoleOpt(@NotNull Set<JSLinkRoleComboItem> result,
            @NotNull JSLinkRoleOpt role, boolean isBackLink) {
        JSLinkRoleComboItem item = new JSLinkRoleComboItem(role, isBackLink);
        result.add(item);
    }

    private void addLinkRoleComboItemForLinkRoleItem(@NotNull Set<JSLinkRoleComboItem> result,
            @NotNull LinkRoleItem role, boolean isPotentialOslcOnlyLinkRole) {
        // For these entries the direction comes from the LinkRoleItem itself, not from a caller's
        // flag.
        JSLinkRoleComboItem item = new JSLinkRoleComboItem(role.getRole(), role.isBacklink());
        boolean addedToResultSet = result.add(item);
        // A role is recorded as OSLC-only only if the set did not already contain it. A role
        // already offered for Cydevia items stays usable for them.
        if (isPotentialOslcOnlyLinkRole && addedToResultSet) {
            oslcOnlyLinkRoles.add(item);
        }
    }

    private @NotNull List<ComboBoxItem<JSLinkRoleComboItem>> createComboBoxItems(
            @NotNull Set<JSLinkRoleComboItem> input) {
        List<ComboBoxItem<JSLinkRoleComboItem>> result = new ArrayList<ComboBoxItem<JSLinkRoleComboItem>>();
        for (JSLinkRoleComboItem item : input) {
            result.add(createComboBoxItem(item));
        }
        return result;
    }

    private @NotNull ComboBoxItem<JSLinkRoleComboItem> createComboBoxItem(@NotNull JSLinkRoleComboItem item) {
        // A back link shows the opposite label of the role, which reads from the linked item's
        // side. The role entry is stored as the item's data, so select and getSelectedItem work on
        // it.
        String label = item.backLink ? item.role.getOpositeLabel() : item.role.getLabel();
        return new JComboBox.ComboBoxItem<JSLinkRoleComboItem>(label, null, null, null, item, null);
    }

    /**
     * This is false whenever no current work item is set, so back links are then treated as coming
     * from another project.
     */
    private boolean isForSameProject(JSLinkedWorkItem data) {
        if (currentWorkItem != null && JSSharedUtil.areEqual(currentWorkItem.getProjectId(), getProjectId(data))) {
            return true;
        }
        return false;
    }

    /**
     * Returns null until the linked item has loaded.
     */
    private static String getProjectId(JSLinkedWorkItem data) {
        return data.workitem != null ? data.workitem.getProjectId() : null;
    }

    @Override
    protected void allowedValuesChanged2() {
    }

    /**
     * Sets the value of the id text box and loads the last item.
     */
    private void setIdTextBoxValue(String value) {
        // The value is set before loading, because load and updateWIDetails read the ID from the
        // box, not from an argument.
        idTextBox.setValue(value);
        loadLastItem(null, false);
    }

    private void createColumnModelForTitle() {
        // The title column holds the ID box and pickers on the adding row. It is also the column
        // the base class auto-resizes.
        JSTableColumnModel<JSLinkedWorkItem> col = new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false,
                false, 270, false, "left") {

            @Override
            public String getId() {
                return "title";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkItem", "title"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget rowCont) {
                renderTitleCell(builder, data);
            }
        };
        columnsModel.columns().add(col);
        columnForAutoresize = col;
    }

    /**
     * Only the http: or https: prefix is checked here, and only when the current item allows
     * external linking. Otherwise a URL is treated as a local ID. validateExternalURI does the
     * full format check. The id must be non-null.
     */
    private boolean looksLikeExternalId(String id) {
        if (currentWorkItem != null && currentWorkItem.isExternalLinkingEnabled) {
            if (id.startsWith("http:") || id.startsWith("https:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts http or https, then a host that is either a dotted name ending in a 2 to 6 letter
     * part or four dotted groups of 1 to 3 digits. An optional port of up to five digits may
     * follow. A slash is required, and the rest may use only the listed path and query characters.
     */
    private static native boolean validateURI(String urlString) /*-{
		return /^(http(s)?:\/\/)((([a-zA-Z0-9\-\.]+)\.([a-zA-Z]{2,6}))|(\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}))(\:\d{1,5})?\/[a-zA-Z0-9\-\._\?\&=,'\+%\$#~]*$/.test(urlString);
    }-*/;

    /**
     * True only when the value ends with "/wi?id=" followed by one or more characters that contain
     * no ampersand.
     */
    private static native boolean validateWorkItemURI(String urlString) /*-{
		return /^.*\/wi\?id=([^&]+)$/.test(urlString);
    }-*/;

    /**
     * Returns null when the value is acceptable, which includes any value without an http: or
     * https: prefix, such as a plain local ID. The general URI check runs first, so a malformed
     * URL reports that message and not the work-item-form message.
     */
    public static String validateExternalURI(String externalURI) {
        if (externalURI.startsWith("http:") || externalURI.startsWith("https:")) {
            if (!validateURI(externalURI)) {
                return Localization.getString("richtext.validation.message.externalLinkUriNotValid");
            }
            if (!validateWorkItemURI(externalURI)) {
                return Localization.getString("richtext.validation.message.externalWorkItemUriNotValid");
            }
        }
        return null;
    }

    private void addTitleCallback(final JSLinkedWorkItem data) {
        // Binds the box to this row. A keystroke that changes the text drops the loaded item and
        // URI, so stale details never sit next to new text. It also sets the external flag again
        // from the new text.
        idTextBox.setHandler("keyup", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                if (data.role == null) {
                    // A role may still be unset if the combo was rendered before a default was
                    // recorded, so one is taken silently before the change is fired.
                    handleRoleChange(data, roleCombos.get(data), false);
                }
                if (!JSSharedUtil.areStringsEqual(data.enteredWIID, idTextBox.getValue())) {
                    data.workitem = null;
                    data.workitemURI = null;
                    data.enteredWIID = idTextBox.getValue();
                    data.isExternalLink = looksLikeExternalId(data.enteredWIID);
                    fireElementChanged(data);
                }
            }
        }, true);
        // Leaving the box starts a load with no waiting caller, so no loading popup is shown.
        idTextBox.setHandler("blur", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                load(data, null);
            }
        }, true);
    }

    @Override
    protected void load(@NotNull JSLinkedWorkItem item, @Nullable final RPCCallback<Void> dataLoadedCallback) {
        if (idTextBox != null) {
            String enteredWIID = idTextBox.getValue();
            // The picker is kept in step with the typed ID before validation, even when validation
            // then fails.
            picker.setId(enteredWIID);
            if (item.role == null) {
                handleRoleChange(item, roleCombos.get(item), false);
            }

            // An invalid external URL stops the load after an alert. The pending callback then
            // receives an error with a null cause.
            String message = validateExternalURI(enteredWIID);
            if (message != null) {
                JSSharedUtil.alert(message);
                if (dataLoadedCallback != null) {
                    dataLoadedCallback.handleError(null);
                }
                return;
            }

            updateWIDetails(item, dataLoadedCallback);
        } else if (dataLoadedCallback != null) {
            dataLoadedCallback.callback(null);
        }
    }

    /**
     * Once a Cydevia ID has been entered, OSLC-only roles are removed from the adding row's
     * combo. readdOslcOnlyLinkRolesFromCombo restores them when the ID is cleared. OSLC rows are
     * never altered.
     */
    private void removeOslcOnlyLinkRolesFromCombo(@NotNull JSLinkedWorkItem item) {
        // Leaves an OSLC row alone, and also any row whose combo has not been rendered.
        JComboBox<JSLinkRoleComboItem> comboBox = roleCombos.get(item);
        if (comboBox == null || item instanceof JSLinkedOslcItem) {
            return;
        }

        // Only combo entries whose data is not in oslcOnlyLinkRoles are kept.
        List<? extends JComboBox.ComboBoxItem<JSLinkRoleComboItem>> comboItems = (List) comboBox.getItems();
        List<JComboBox.Item<JSLinkRoleComboItem>> newComboItems = new ArrayList<JComboBox.Item<JSLinkRoleComboItem>>();
        for (JComboBox.ComboBoxItem<JSLinkRoleComboItem> comboItem : comboItems) {
            JSLinkRoleComboItem linkRoleComboItem = comboItem.getData();
            if (!oslcOnlyLinkRoles.contains(linkRoleComboItem)) {
                newComboItems.add(comboItem);
            }
        }
        comboBox.setItems(newComboItems);
    }

    /**
     * Appends any OSLC-only entry missing from the combo to the end. The combo order can therefore
     * differ from the order first built in convertRoleOptions.
     */
    private void readdOslcOnlyLinkRolesFromCombo(@NotNull JSLinkedWorkItem item) {
        JComboBox<JSLinkRoleComboItem> comboBox = roleCombos.get(item);
        if (comboBox == null || item instanceof JSLinkedOslcItem) {
            return;
        }

        List<? extends JComboBox.ComboBoxItem<JSLinkRoleComboItem>> comboItems = (List) comboBox.getItems();
        List<JComboBox.ComboBoxItem<JSLinkRoleComboItem>> newComboItems = new ArrayList<JComboBox.ComboBoxItem<JSLinkRoleComboItem>>();
        newComboItems.addAll(comboItems);
        for (JSLinkRoleComboItem oslcOnlyLinkRole : oslcOnlyLinkRoles) {
            if (oslcLinkRoleNotPresentInComboBoxItems(oslcOnlyLinkRole, newComboItems)) {
                newComboItems.add(createComboBoxItem(oslcOnlyLinkRole));
            }
        }
        comboBox.setItems(newComboItems);
    }

    /**
     * Compares by the equality of JSLinkRoleComboItem, the same equality that the set in
     * convertRoleOptions uses. Every combo item must carry non-null data.
     */
    private boolean oslcLinkRoleNotPresentInComboBoxItems(@NotNull JSLinkRoleComboItem oslcOnlyLinkRole,
            @NotNull List<ComboBoxItem<JSLinkRoleComboItem>> comboItems) {

        for (JComboBox.ComboBoxItem<JSLinkRoleComboItem> comboItem : comboItems) {
            JSLinkRoleComboItem itemData = comboItem.getData();
            if (itemData.equals(oslcOnlyLinkRole)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean canLoadLastItem() {
        if (idTextBox == null) {
            return false;
        }
        if (JSSharedUtil.isEmptyStringTrimmed(idTextBox.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * Resets the row from the box text and then chooses a path. A non-empty ID removes the
     * OSLC-only roles and starts a load. An empty ID brings those roles back and reports success
     * at once. Both branches fire a change so the row renders again.
     */
    private void updateWIDetails(@NotNull final JSLinkedWorkItem data,
            @Nullable final RPCCallback<Void> dataLoadedCallback) {
        data.enteredWIID = idTextBox.getValue();
        data.isExternalLink = looksLikeExternalId(data.enteredWIID);

        data.workitem = null;
        data.workitemURI = null;

        if (isEnteredWIIDValid(data)) {
            removeOslcOnlyLinkRolesFromCombo(data);
            fireElementChanged(data);
            loadWIDetails(data, dataLoadedCallback);
        } else {
            readdOslcOnlyLinkRolesFromCombo(data);
            // The flag is cleared before firing directly through editorModel, the same order
            // wiDetailsLoaded uses.
            ignoreNextElementChanged = false;
            editorModel.fireElementChanged(data);
            if (dataLoadedCallback != null) {
                dataLoadedCallback.callback(null);
            }
        }
    }

    /**
     * Requests the ids of all columns plus id, type and project, minus the display-only ids. With
     * the shown columns the request is title, __project, status, assignee, id, type and project.
     */
    private void loadWIDetails(final JSLinkedWorkItem linkedWI,
            final @Nullable RPCCallback<Void> dataLoadedCallback) {

        ArrayList<String> fields = new ArrayList<String>();
        for (Iterator<JSTableColumnModel<JSLinkedWorkItem>> it = columnsModel.columns().iterator(); it.hasNext();) {
            JSTableColumnModel<JSLinkedWorkItem> column = it.next();
            fields.add(column.getId());
        }
        fields.add("id");
        fields.add("type");
        fields.add("project");

        // List.remove(Object) removes only the first occurrence of each id.
        fields.remove("__suspect");
        fields.remove("__role");
        fields.remove("__revision");
        fields.remove("__actions");

        UiContext uiContext = UiContextFactory.getInstance();
        SharedLocalization localization = uiContext.localization();
        // A loading popup appears only when a caller waits on the result, as with blur-triggered
        // loads that pass null.
        final SharedRpcPopupPanel popup = dataLoadedCallback == null ? null
                : uiContext.create().composite().rpcPopupPanel(localization.getString("definition.loadingBig"));

        // The route follows the row kind. OSLC rows initialize their link, other external rows go
        // through the external-item service, and everything else is looked up by ID in
        // currentScope.
        if (linkedWI.isExternalLink) {
            if (linkedWI instanceof JSLinkedOslcItem) {
                loadLinkedOslcItem(uiContext, (JSLinkedOslcItem) linkedWI, dataLoadedCallback);
            } else {
                loadExternalWorkItem(linkedWI, dataLoadedCallback, popup);
            }
        } else {
            loadWorkItem(linkedWI, dataLoadedCallback, fields, popup);
        }
    }

    /**
     * Starts compact link initialization and reports completion without waiting for it. The row is
     * refreshed with whatever item it already holds.
     */
    private void loadLinkedOslcItem(@NotNull UiContext uiContext, @NotNull final JSLinkedOslcItem linkedWI,
            @Nullable final RPCCallback<Void> dataLoadedCallback) {
        OslcLink link = linkedWI.getOslcLink();
        link.initializeCompact(uiContext, true, new UpdateOslcLinksCallback(uiContext, linkedWI));
        wiDetailsLoaded(linkedWI, linkedWI.workitem);
        if (dataLoadedCallback != null) {
            dataLoadedCallback.callback(null);
        }
    }

    /**
     * Looks the ID up in currentScope with the current navigation role. On success the details go
     * through wiDetailsLoaded and the caller is notified.
     */
    private void loadWorkItem(@NotNull final JSLinkedWorkItem linkedWI,
            @Nullable final RPCCallback<Void> dataLoadedCallback, @NotNull ArrayList<String> fields,
            @Nullable final SharedRpcPopupPanel popup) {

        String role = NavigationControler.getInstance().getCurrentContext().getRole();
        // While this flag is set, the adding row shows a progress image and validateItem holds
        // back the "does not exist" message.
        linkedWI.loadingInProgress = true;

        service.findAndLoadWorkitemByID(currentScope, linkedWI.enteredWIID, fields, true, role,
                new RPCWidgetCallback<FindWorkItemResult>(null, popup, false) {

                    @Override
                    public void callback(FindWorkItemResult data) {
                        try {
                            linkedWI.loadingInProgress = false;
                            // Not found is reported to a waiting caller as an error with a null
                            // cause, and the picker opens so another item can be chosen. Without a
                            // caller, the row just stays empty.
                            if (data == null || data.wi == null) {
                                if (dataLoadedCallback != null) {
                                    dataLoadedCallback.handleError(null);
                                    picker.show();
                                }
                                return;
                            }
                            wiDetailsLoaded(linkedWI, data.wi);
                            if (dataLoadedCallback != null) {
                                dataLoadedCallback.callback(null);
                            }
                        } catch (Throwable t) {
                            // A failure inside this success handler takes the same path as an RPC
                            // failure.
                            handleError(t);
                        }
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        // A null cause means not found or a failed validation, so no error dialog
                        // is shown. The caller is still notified.
                        if (caught != null) {
                            JSErrorDialog.getInstance().handleError(caught, false);
                        }
                        if (dataLoadedCallback != null) {
                            dataLoadedCallback.handleError(caught);
                        }
                        return true;
                    }
                });
    }

    /**
     * Wraps the single row in a list for the batch service. Results are matched to rows by index,
     * so the service must return one result per row in the same order.
     */
    private void loadExternalWorkItem(@NotNull final JSLinkedWorkItem linkedWI,
            @Nullable final RPCCallback<Void> dataLoadedCallback, @Nullable final SharedRpcPopupPanel popup) {

        ArrayList<JSLinkedWorkItem> extLinks = new ArrayList<JSLinkedWorkItem>();
        // The entered text is used as the item URI before the call, so the server receives the URI
        // to resolve.
        linkedWI.workitemURI = linkedWI.enteredWIID;
        extLinks.add(linkedWI);

        service.loadExternallyLinkedWorkItems(extLinks,
                new RPCWidgetCallback<ArrayList<JSExternallyLinkedWorkItemLoadResult>>(null, popup, false) {

                    @Override
                    public void callback(ArrayList<JSExternallyLinkedWorkItemLoadResult> result) {
                        try {
                            for (int i = 0; i < extLinks.size(); i++) {
                                JSLinkedWorkItem extLink = extLinks.get(i);
                                extLink.workitem = result.get(i).workitem;
                                extLink.error = result.get(i).error;
                                extLink.showCredentialsButton = result.get(i).showCredentialsButton;
                                extLink.loadingInProgress = false;

                                if (extLink.workitemURI == null) {
                                    extLink.workitemURI = extLink.enteredWIID;
                                }
                                // The server name is the text between "://" and the next slash.
                                // For example, with "://" at index 5, the name starts at 8 and
                                // ends before the first slash after that. If no slash follows,
                                // serverName is left as it was.
                                int index = extLink.workitemURI.indexOf("://");
                                if (index > -1) {
                                    index += 3;
                                    int index2 = extLink.workitemURI.indexOf('/', index);
                                    if (index2 > -1) {
                                        extLink.serverName = extLink.workitemURI.substring(index, index2);
                                    }
                                }
                                // The work item id is everything after the last '='. For a URI
                                // ending in "id=ABC", that gives "ABC".
                                index = extLink.workitemURI.lastIndexOf('=');
                                if (index > -1) {
                                    extLink.workItemId = extLink.workitemURI.substring(index + 1);
                                }

                                // linkedWI is the only entry in extLinks, so this equals passing
                                // extLink.
                                wiDetailsLoaded(linkedWI, extLink.workitem);
                            }
                            if (dataLoadedCallback != null) {
                                dataLoadedCallback.callback(null);
                            }
                        } catch (Throwable t) {
                            handleError(t);
                        }
                    }

                    @Override
                    public boolean handleError(Throwable caught) {
                        if (caught != null) {
                            JSErrorDialog.getInstance().handleError(caught, false);
                        }
                        if (dataLoadedCallback != null) {
                            dataLoadedCallback.handleError(caught);
                        }
                        return true;
                    }
                });
    }

    /**
     * Stores the loaded item, or clears the item and URI when nothing loaded. It gives the
     * revision editor the item's URI and then fires an element change through the model.
     */
    private void wiDetailsLoaded(JSLinkedWorkItem linkedWI, JSWorkItem data) {
        if (data == null) {
            linkedWI.workitem = null;
            linkedWI.workitemURI = null;
        } else {
            // When a local row resolves to the current item itself, the revision editor is not
            // pointed at it. validateItem reports the self-link.
            if (!linkedWI.isExternalLink && currentWorkItem != null && data.getId().equals(currentWorkItem.getId())) {
                linkedWI.workitem = data;
            } else {
                linkedWI.workitem = data;
                JSRevisionEditor linkedWIRevisionEditor = revisionEditors.get(linkedWI);
                if (linkedWIRevisionEditor != null) {
                    linkedWIRevisionEditor.setWIUri(linkedWI.workitem.getUri());
                }
            }
        }
        ignoreNextElementChanged = false;
        editorModel.fireElementChanged(linkedWI);
    }

    private void createColumnModelForRevision() {
        // "__revision" is display-only and is removed from the fields requested in loadWIDetails.
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 173,
                false, "left") {

            @Override
            public String getId() {
                return "__revision";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("LinkedWorkItemStruct", "revision"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget rowCont) {
                renderRevisionCell(builder, data);
            }
        });
    }

    private void addRevisionCallback(final JSRevisionEditor revEditor, final JSLinkedWorkItem data) {
        // Writes the revision editor's chosen revision name into the row, or null when the editor
        // has no revision, and then fires a change.
        revEditor.getModel().addListener(new JSEditorModel.DefaultListener() {

            @Override
            public void dataChanged() {
                JSRevision rev = revEditor.getModel().getData();
                if (rev == null) {
                    data.revision = null;
                } else {
                    data.revision = rev.getName();
                }
                fireElementChanged(data);
            }
        });
    }

    /**
     * The same id is the column id, the label lookup key, the field read in renderFieldCell and a
     * field requested from the server.
     */
    private void createColumnModelForWIField(final String id) {
        columnsModel.columns().add(new JSTableColumnModel<JSLinkedWorkItem>(columnsModel, true, false, false, 100,
                false, "left") {

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(JSSharedUtil.getFieldLabel("WorkItem", id));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, JSLinkedWorkItem data, IHTMLJsContainerWidget rowCont) {
                renderFieldCell(id, builder, data);
            }
        });
    }

    /**
     * Any non-empty text counts, including whitespace only. The ID is not checked to exist here.
     */
    protected boolean isEnteredWIIDValid(JSLinkedWorkItem data) {
        if (data.enteredWIID != null && data.enteredWIID.length() > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean areRequiredFieldsFilled(JSLinkedWorkItem data, boolean isLastItem) {
        if (isLastItem || !data.isAdded()) {
            return true;
        }
        if (data.role != null && (isEnteredWIIDValid(data) || data.workitemURI != null)) {
            return true;
        }
        return false;
    }

    @Override
    public String validate() {
        ValidationMessageBuilder vmb = new ValidationMessageBuilder();

        try {
            String msg = super.validate();

            if (msg != null) {
                vmb.appendMessageOnNewLine(msg);
            }

            // editorModel holds the list of all items
            for (Object o : (List<?>) (editorModel.getData())) {
                JSLinkedWorkItem data = (JSLinkedWorkItem) o;
                validateSameRoleSeveralTimes(data, vmb);
            }
        } catch (Exception e) {
            Logger.error("Error while validating", e);
        }

        return vmb.toString();
    }

    /**
     * Compares this row against every other row. A pair is a duplicate when both items are loaded
     * and not removed, share direction, item URI and role id, and at least one of them is new.
     * Each pair is met from both sides, so the contains check keeps the message from appearing
     * twice.
     */
    private void validateSameRoleSeveralTimes(@NotNull JSLinkedWorkItem data, @NotNull ValidationMessageBuilder vmb) {
        for (Object o2 : (List<?>) (editorModel.getData())) {
            JSLinkedWorkItem data2 = (JSLinkedWorkItem) o2;
            if (data != data2 && data.workitem != null && data2.workitem != null && !data.isRemoved()
                    && !data2.isRemoved() && data.backLink == data2.backLink
                    && JSSharedUtil.areEqual(data.workitem.getUri(), data2.workitem.getUri())
                    && JSSharedUtil.areEqual(data.role.id, data2.role.id) && (data.isAdded() || data2.isAdded())) {

                String linkedItemTitle = JSRendererFactory.getInstance().getLabel(data.workitem);
                String message = Localization.getString(
                        "richtext.sidebar.workItemProperties.cannotLinkSeveralTimesWithSameRole", linkedItemTitle);
                if (!vmb.contains(message)) {
                    vmb.appendMessageOnNewLine(message);
                }
            }
        }
    }

    @Override
    protected String validateElement(JSLinkedWorkItem data) {
        ValidationMessageBuilder vmb = new ValidationMessageBuilder();

        validateItem(data, vmb);

        return vmb.toString();
    }

    /**
     * An external row is checked only for URL format, and for the back-link ban on the adding row.
     * A local row is checked only when it is new, not removed and editable. It then gets a
     * not-found message, or the self-link, module role, project and type checks.
     */
    private void validateItem(JSLinkedWorkItem data, ValidationMessageBuilder vmb) {
        if (data.isExternalLink) {
            if (data.isAddingRow()) {
                if (data.enteredWIID != null && data.enteredWIID.trim().length() > 0) {
                    vmb.appendMessageOnNewLine(validateExternalURI(data.enteredWIID));
                    if (data.backLink) {
                        vmb.appendMessageOnNewLine(
                                Localization.getString("richtext.validation.message.cannotUseBackLinkWithExternalWorkItem"));
                    }
                }
            }
            return;
        }
        // Links that already existed, removed rows and rows that cannot be edited produce no
        // element messages.
        if (!data.isAdded() || data.isRemoved() || !canEditItem(data)) {
            return;
        }

        JSWorkItem lwi = data.workitem;
        if (lwi == null) {
            // An ID still being looked up is not reported as missing. The check runs again after
            // wiDetailsLoaded fires a change.
            if (data.loadingInProgress) {
                return;
            }
            if (data.enteredWIID != null && data.enteredWIID.trim().length() > 0) {
                vmb.appendMessageOnNewLine(Localization.getString("richtext.validationbar.message.linkedItemDoesNotExist",
                        data.enteredWIID));
            }
        } else {
            String linkedItemTitle = JSRendererFactory.getInstance().getLabel(lwi);
            String linkRoleTitle = data.role != null ? data.role.getLabel() : "";

            // These checks need the current item. Linking to itself is reported first, and then
            // the module structure role of whichever side is the source.
            if (currentWorkItem != null) {
                if (JSSharedUtil.areEqual(lwi.getUri(), currentWorkItem.getUri())) {
                    vmb.appendMessageOnNewLine(
                            Localization.getString("richtext.sidebar.workItemProperties.cannotLinkWithItself"));
                } else if (data.backLink) {
                    /*
                     * The role of the new link must not be the module structure link role of the linked item
                     */
                    if (lwi.moduleURI != null && data.role != null && lwi.moduleRoleId.equals(data.role.id)) {
                        vmb.appendMessageOnNewLine(Localization.getString(
                                "richtext.validationbar.message.cannotCreateModuleLinksHere", linkRoleTitle,
                                linkedItemTitle));
                    }
                } else {
                    /*
                     * The role of the new link must not be the module structure link role of the current item
                     */
                    if (currentWorkItem.moduleURI != null && data.role != null
                            && currentWorkItem.moduleRoleId.equals(data.role.id)) {
                        vmb.appendMessageOnNewLine(Localization.getString(
                                "richtext.validationbar.message.cannotCreateModuleLinksHere", linkRoleTitle,
                                linkedItemTitle));
                    }
                }
            }

            JSEnumOption wiType = lwi.getType();
            if (data.role != null && wiType != null) {
                if (data.backLink) {
                    // A back link to another project is rejected unless
                    // allowBacklinksFromOtherProjects is set. In that case, or within one project,
                    // the linked item's type must be an allowed source type of the role.
                    if (!allowBacklinksFromOtherProjects && !isForSameProject(data)) {
                        vmb.appendMessageOnNewLine(Localization.getString(
                                "richtext.validation.message.cannotUseBackLinkWithOtherProject", linkRoleTitle,
                                linkedItemTitle));
                    } else {
                        if (!data.role.isAllowedFromType(wiType.id)) {
                            vmb.appendMessageOnNewLine(Localization.getString(
                                    "richtext.validationbar.message.linkRoleNotAllowed", linkRoleTitle, linkedItemTitle));
                        }
                    }
                } else if (!data.role.isAllowedToType(wiType.id)) {
                    vmb.appendMessageOnNewLine(Localization.getString(
                            "richtext.validationbar.message.linkRoleNotAllowed", linkRoleTitle, linkedItemTitle));
                }
            }
        }
    }

    @Override
    protected boolean canRemove(JSLinkedWorkItem data) {
        if (!super.canRemove(data)) {
            return false;
        }
        if (!canEditItem(data)) {
            return false;
        }
        return true;
    }

    /**
     * OSLC rows are always editable. Module structure and derived links never are. An existing
     * back link is editable only if back linking is allowed, it is not read-only and it points
     * into the current item's project. New back links and forward links pass.
     */
    protected boolean canEditItem(JSLinkedWorkItem data) {
        if (data instanceof JSLinkedOslcItem) {
            return true;
        }
        if (data.isModuleStructureLink || data.isDerivedFromLink) {
            return false;
        }
        if (data.backLink && !data.isAdded()) {
            if (!backLinkingAllowed || data.isReadonlyBackLink() || !isForSameProject(data)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getCannotRemoveTooltip(JSLinkedWorkItem data) {
        if (data == null) {
            return super.getCannotRemoveTooltip(data);
        }
        if (data.isModuleStructureLink) {
            return Localization.getString("form.workitem.button.minus.cannotRemoveStructureLink.tooltip");
        }
        if (data.isDerivedFromLink) {
            return Localization.getString("form.workitem.button.minus.cannotRemoveDerivedLink.tooltip");
        }
        if (data.backLink) {
            if (!backLinkingAllowed) {
                return Localization
                        .getString("form.workitem.button.minus.cannotRemoveBacklinksNotSupported.tooltip");
            }
            if (!isForSameProject(data)) {
                return Localization.getString(
                        "form.workitem.button.minus.cannotRemoveBacklinksDifferentProjects.tooltip");
            }
        }
        return super.getCannotRemoveTooltip(data);
    }

    /**
     * An editable local forward row gets a cached revision editor. Every other row shows its
     * revision as plain text.
     */
    private void renderRevisionCell(IHTMLJsBuilder builder, JSLinkedWorkItem data) {
        if (canEditItem(data)) {
            if (!data.isExternalLink && !data.backLink) {
                JSRevisionEditor revEditor = revisionEditors.get(data);
                if (revEditor == null) {
                    revEditor = new JSRevisionEditor(true, false);
                    JSRevision rev = new JSRevision();
                    rev.setName(data.revision);
                    revEditor.createModel(rev, "", null, false, true, true, true);
                    if (data.workitemURI != null) {
                        revEditor.setWIUri(data.workitemURI);
                    }
                    registerChild(revEditor);
                    revisionEditors.put(data, revEditor);
                    // Called once when the editor is created; the editor is cached, so its model
                    // keeps this single listener across renders.
                    addRevisionCallback(revEditor, data);
                }
                revEditor.render(builder);
                return;
            }
        }
        builder.appendText(data.revision);
    }

    /**
     * Shows a read-only role label when the row cannot be edited, or a combo otherwise. An OSLC
     * row holds its OSLC role, so it is mapped back to the combo's role before the label or
     * selection is chosen.
     */
    protected void renderRoleCell(IHTMLJsBuilder builder, JSLinkedWorkItem data) {
        JSLinkRoleOpt targetLinkRole = data.role;
        boolean isBackLink = data.backLink;

        if (data instanceof JSLinkedOslcItem) {
            targetLinkRole = getCydeviaLinkRoleForOSLCLinkRole((JSLinkedOslcItem) data);
        }

        if (!canEditItem(data)) {
            // A read-only back link renders the opposite label, matching the combo labels from
            // createComboBoxItem.
            if (isBackLink) {
                if (targetLinkRole != null) {
                    targetLinkRole.renderOposite(builder, true);
                }
            } else {
                JSRendererFactory.getInstance().render(builder, targetLinkRole, false, true);
            }
        } else {
            JComboBox<JSLinkRoleComboItem> combo = roleCombos.get(data);
            if (combo == null) {
                // An existing OSLC row gets a combo that shows its role but is disabled.
                combo = new JComboBox<JSLinkRoleComboItem>("", convertRoleOptions(data), -1, false, false);
                if (data instanceof JSLinkedOslcItem && data.isAdded() == false) {
                    combo.setDisabled(true);
                }
                registerChild(combo);
                roleCombos.put(data, combo);
            } else {
                // Reusing the combo means the old listener must come off first. Otherwise the
                // select call below would run it, and addComboListener would add a second one.
                JComboBox.Listener roleListener = roleComboListeners.get(data);
                if (roleListener != null) {
                    combo.removeListener(roleListener);
                }
            }

            // If the row's role and direction are not among the options, the role is inserted so
            // the combo does not show a different role than the row holds. A row with no role gets
            // the combo's default, recorded by addComboListener.
            if (!combo.select(new JSLinkRoleComboItem(targetLinkRole, isBackLink))) {
                if (targetLinkRole != null) {
                    addNotFoundRoleToCombo(data, combo);
                }
            }
            addComboListener(combo, data);
            combo.render(builder);
        }
    }

    /**
     * Inserts the row's current role as the second entry, or as the only entry when the combo is
     * empty, and selects it. For example, with options [A, B] the list becomes [A, current, B] and
     * index 1 is selected.
     */
    protected void addNotFoundRoleToCombo(JSLinkedWorkItem data, JComboBox<JSLinkRoleComboItem> combo) {
        List<ComboBoxItem<JSLinkRoleComboItem>> items = new ArrayList<ComboBoxItem<JSLinkRoleComboItem>>();
        if (combo.getItems() != null) {
            items.addAll((List) combo.getItems());
        }

        JSLinkRoleComboItem comboItemData = new JSLinkRoleComboItem(data.role, data.backLink);
        String label = data.getRoleLabel();
        if (items.isEmpty()) {
            items.add(new JComboBox.ComboBoxItem<JSLinkRoleComboItem>(label, null, null, null, comboItemData, null));
        } else {
            items.add(1, new JComboBox.ComboBoxItem<JSLinkRoleComboItem>(label, null, null, null, comboItemData, null));
        }
        combo.setItems(items);
        combo.select(items.size() > 1 ? 1 : 0);
    }

    /**
     * The checkbox is read-only when the row cannot be edited or points to an external item. The
     * callback is detached before the state is set again and is attached afresh afterwards.
     */
    private void renderSuspectCell(IHTMLJsBuilder builder, JSLinkedWorkItem data) {
        JSCheckBox checkbox = suspectCheckboxes.get(data);
        if (checkbox == null) {
            checkbox = new JSCheckBox("", data.suspect, !canEditItem(data) || data.isExternalLink);
            suspectCheckboxes.put(data, checkbox);
            registerChild(checkbox);
        } else {
            checkbox.setValueChangedCallback(null);
            checkbox.setChecked(data.suspect);
            checkbox.setReadOnly(!canEditItem(data) || data.isExternalLink);
        }
        if (data.isExternalLink) {
            checkbox.setTooltip(Localization.getString("richtext.label.externalSuspect.tooltip"));
        }
        addCheckboxCallback(checkbox, data);
        checkbox.render(builder);
    }

    /**
     * The adding row gets a small table: the ID box, the pickers, a progress image while loading,
     * the loaded title, and for external items an error cell with an optional credentials button.
     * Other rows show an OSLC panel, an external item view, the entered ID if unresolved, or a
     * linked title.
     */
    private void renderTitleCell(IHTMLJsBuilder builder, JSLinkedWorkItem data) {
        if (isAddingRow(data)) {
            if (idTextBox == null) {
                idTextBox = new JTextBox("", data.enteredWIID, false, false, null);
                registerChild(idTextBox);
            } else {
                // The old handlers are unbound first, and addTitleCallback then binds the box to
                // the row now being rendered.
                idTextBox.setHandler("change", null, false);
                idTextBox.setHandler("keyup", null, false);
                idTextBox.setValue(data.enteredWIID);
                picker.setId(data.enteredWIID);
            }
            addTitleCallback(data);

            builder.appendTable("0", "1", null, null);
            builder.appendElementStart("tr", null, null, null);
            builder.appendCellStart(null, null, null, "top", null, null);
            idTextBox.render(builder);
            builder.appendElementEnd("td");
            builder.appendCellStart(null, null, null, "middle", null, "white-space:nowrap;");
            picker.render(builder);
            // The external and OSLC pickers appear only when the current item allows external
            // linking.
            if (currentWorkItem != null && currentWorkItem.isExternalLinkingEnabled) {
                extPicker.render(builder);
                if (oslcPickerIcon != null) {
                    oslcPickerIcon.render(builder);
                }
            }
            if (data.loadingInProgress) {
                builder.appendImage("/cydevia/ria/images/progress.gif", null,
                        "height:16px;width:16px;vertical-align:middle;border:0px;margin-left:2px;", /* title= */null);
            }
            if (data.workitem != null) {
                builder.appendElementStart("span", null, null, null, /* forInnerHTML= */false, null);
                builder.appendText(" - " + data.workitem.getOutlineNumberAndTitle());
                builder.appendElementEnd("span");
            }
            builder.appendElementEnd("td");
            // The leading separator differs depending on whether a title was already printed
            // before the error.
            if (data.isExternalLink && data.error != null) {
                builder.appendElementStart("td", null, null, null);
                if (data.workitem == null) {
                    builder.appendText(" - ");
                } else {
                    builder.appendText(" ");
                }
                builder.appendElementStart("span", null, "color:red;", null);
                builder.appendText(data.error);
                builder.appendHTML("</span>");
                builder.appendElementEnd("td");
                if (data.showCredentialsButton) {
                    builder.appendElementStart("td", null, null, null);
                    // A new button is created and registered on every render of this cell.
                    JButton btn = new JButton(Localization.getString("dialog.addCredentials.submitLogin.button"), null,
                            null, getCredentialsButtonHandler(data), false, null);
                    registerChild(btn);
                    btn.render(builder);
                    builder.appendElementEnd("td");
                }
            }
            builder.appendElementEnd("tr");
            builder.appendElementEnd("table");
        } else {
            JSWorkItem wi = data.workitem;
            if (data.isExternalLink) {
                // A URI is set from the entered text if none is set, so the external renderers
                // always have one.
                if (data.workitemURI == null) {
                    data.workitemURI = data.enteredWIID;
                }
                if (data instanceof JSLinkedOslcItem) {
                    JSLinkedOslcItem itemOslc = (JSLinkedOslcItem) data;
                    // Needs currentWorkItem to be set. The sibling links let the OSLC panel see
                    // the item's other links.
                    Object relatedObject = currentWorkItem.getValue("linkedWorkItems");
                    if (relatedObject instanceof List<?>) {
                        itemOslc.setSiblings((List<?>) relatedObject);
                    }
                    itemOslc.renderOslcLinkPanel(builder, this, getOslcPopupPanel());
                } else {
                    data.renderIconIdTitleExternal(builder, true, true, true, true, /* container= */this,
                            getCredentialsButtonHandler(data));
                }
            } else {
                if (wi == null) {
                    builder.appendText(data.enteredWIID);
                } else {
                    wi.idTitleIconRenderer(builder).withLink(true).openLinkInNewWindow(openLinksInNewWindow)
                            .noWrap(true).render();
                }
            }
        }
    }

    /**
     * Opens a dialog for the row's server. On confirm it saves the login for that host and, once
     * the save succeeds, runs credentialsCallback.
     */
    private IJSEventHandler getCredentialsButtonHandler(final JSLinkedWorkItem data) {
        return new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                credentialsDialog = new AddCredentialsDialog(data.serverName,
                        new AddCredentialsDialog.IAddCredentialsDialogConfirmedCallback() {

                            @Override
                            public void dialogConfirmed(String login, String password) {
                                service.saveExternalHost(data.serverName, login, password, new AsyncCallback<Void>() {

                                    @Override
                                    public void onSuccess(Void result) {
                                        credentialsCallback.callback(result);
                                    }

                                    @Override
                                    public void onFailure(Throwable caught) {
                                    }
                                });
                                // The dialog closes as soon as the save request is sent, without
                                // waiting for the reply.
                                credentialsDialog.close();
                                unRegisterChild(credentialsDialog);
                            }
                        });
                registerChild(credentialsDialog);
                credentialsDialog.show();
            }
        };

    }

    public void setOpenLinksInNewWindow(boolean openLinksInNewWindow) {
        this.openLinksInNewWindow = openLinksInNewWindow;
    }

    /**
     * The assignee is shown through the renderer factory. Every other field gets an editor from
     * the UIMO factory, rendered and registered as a child on each render. An unloaded row leaves
     * the cell empty.
     */
    private void renderFieldCell(String id, IHTMLJsBuilder builder, JSLinkedWorkItem data) {
        JSWorkItem wi = data.workitem;
        if (wi != null) {
            Object value = wi.getValue(id);
            if ("assignee".equals(id)) {
                JSRendererFactory.getInstance().render(builder, value, false, true);
            } else {
                IJSEditor editor = JSUIMOEditorFactory.getUIMOInstance().createEditor(data.workitem, id, false, false);
                if (editor instanceof HTMLJsWidget) {
                    HTMLJsWidget editorWidget = (HTMLJsWidget) editor;
                    editorWidget.render(builder);
                    registerChild(editorWidget);
                }
            }
        } else {
            builder.appendText("");
        }
    }

    /**
     * Chooses the lookup scope from the most specific data available: a module path inside a
     * project, then the project, then the root project group. It also rebuilds the OSLC icon, so
     * allowed values should already be in the model.
     */
    public void setWorkItem(JSWorkItem data) {
        currentWorkItem = data;
        if (data.moduleDSPath != null && data.getProject() != null) {
            currentScope = new DSPathScope(data.getProject().getId(), data.moduleDSPath, false, false);
        } else if (data.getProject() != null && data.getProject().getId() != null) {
            currentScope = new ProjectScope(data.getProject().getId());
        } else {
            currentScope = new ProjectGroupScope("/");
        }
        picker.setScope(currentScope);
        initializeOslcPickerIcon();
    }

    public void setBackLinkingAllowed(boolean allowed) {
        backLinkingAllowed = allowed;
    }

    @Override
    public void focus() {
        List<IJSListItem> data = editorModel.getData();
        if (data != null && data.size() > 0) {
            IJSListItem o = data.get(data.size() - 1);
            JSCheckBox checkbox = suspectCheckboxes.get(o);
            if (checkbox != null) {
                checkbox.focus();
            }
        }
        super.focus();
    }

    @Override
    public JSEditorModel<List<IJSListItem>> createModel(List<IJSListItem> data, String fieldLabel,
            IAllowedValues allowedValues, boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        JSEditorModel<List<IJSListItem>> model = super.createModel(data, fieldLabel, allowedValues, readOnly, canAdd,
                canRemove, required);

        WorkItemPreview.loadExternallyLinkedWorkItems((List) data, new IJSCallback() {

            @Override
            public void callBack() {
            }
        });
        return model;
    }

    /**
     * Must be called before any external credentials are submitted. See credentialsCallback.
     */
    public void setCredentialsCallBack(RPCCallback credentialsCallback) {
        this.credentialsCallback = credentialsCallback;
    }

    @Nullable
    private LinkRoleItem getAvailableRoleForSelectedItem(@NotNull Collection<String> oslcResourceTypes) {
        IAllowedValues allowed = editorModel.getAllowedValues();
        // the last item is the row being added
        JComboBox<JSLinkRoleComboItem> combo = roleCombos.get(editorModel.getData().get(editorModel.getData().size() - 1));
        if (combo != null) {
            JComboBox.ComboBoxItem<JSLinkRoleComboItem> selectedItem = combo.getSelectedItem();
            if (selectedItem != null && selectedItem.getData() != null && allowed instanceof RolesAllowedValues) {
                RolesAllowedValues allowedValues = (RolesAllowedValues) allowed;
                StrictList<LinkRoleItem> oslcRoles = allowedValues.getAvailableOslcRolesForTypes(oslcResourceTypes);
                if (!oslcRoles.isEmpty()) {
                    for (LinkRoleItem role : oslcRoles) {
                        if (role.getRole().getId().equals(selectedItem.getData().role.getId())
                                && role.isBacklink() == selectedItem.getData().backLink) {
                            return role;
                        }
                    }
                    return oslcRoles.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Creates an added OSLC row for the chosen resource with the role from
     * getAvailableRoleForSelectedItem. It replaces the last row of the list with it and fires a
     * data change. The user is alerted when no role maps.
     */
    private void addOslcItem(@NotNull String url, @Nullable String label, @Nullable String friendServerName,
            @NotNull Collection<String> oslcResourceTypes) {

        LinkRoleItem role = getAvailableRoleForSelectedItem(oslcResourceTypes);
        if (role == null) {
            JSSharedUtil.alert("There is no OSLC link role mapped to the selected Work Item link role");
            return;
        }

        OslcLink oslcLink = new OslcLink(url, label);

        // The row stores the OSLC-side role. renderRoleCell maps it back for display through
        // getCydeviaLinkRoleForOSLCLinkRole.
        JSLinkedOslcItem linkedOslcItem = new JSLinkedOslcItem(ObjectUtils.notNull(role.getRole().getOslcLinkRoleOpt()),
                url, label, friendServerName, oslcLink, role.isBacklink());
        linkedOslcItem.setOslcResourceTypes(oslcResourceTypes);
        Object linkedWorkItemsValue = currentWorkItem.getValue("linkedWorkItems");
        if (linkedWorkItemsValue instanceof List<?>) {
            linkedOslcItem.setSiblings((List<?>) linkedWorkItemsValue);
        }

        linkedOslcItem.setAdded(true);
        if (editorModel != null && editorModel.getData().size() > 0) {
            editorModel.getData().remove(editorModel.getData().size() - 1);
            editorModel.getData().add(linkedOslcItem);
            editorModel.fireDataChanged();
        }
    }

    /**
     * Created lazily and reused, so every OSLC row shares one preview popup.
     */
    public @NotNull OslcPreviewPopup getOslcPopupPanel() {
        if (oslcPopupPanel == null) {
            oslcPopupPanel = new OslcPreviewPopup(ClientUiContext.getInstance());
        }
        return ObjectUtils.notNull(oslcPopupPanel);
    }

    /**
     * The allowed values are read once, at the time setWorkItem runs, and captured by the click
     * handler. Each call builds and registers a new icon that replaces the field.
     */
    private void initializeOslcPickerIcon() {
        final RolesAllowedValues rolesAllowedValues = editorModel.getAllowedValues() instanceof RolesAllowedValues
                ? (RolesAllowedValues) editorModel.getAllowedValues()
                : null;

        oslcPickerIcon = new JIconAction("/cydevia/ria/images/pick_oslc_link.png", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                StrictList<ServiceProviderConfiguration> serviceProviderConfigurations = null;
                StrictList<String> oslcTypesForRole = null;
                JComboBox<JSLinkRoleComboItem> combo = roleCombos
                        .get(editorModel.getData().get(editorModel.getData().size() - 1));
                if (combo != null) {
                    JComboBox.ComboBoxItem<JSLinkRoleComboItem> selectedItem = combo.getSelectedItem();
                    if (selectedItem != null && rolesAllowedValues != null) {
                        serviceProviderConfigurations = rolesAllowedValues
                                .getAllowedServiceProvidersForRole(selectedItem.getData().role);
                        oslcTypesForRole = rolesAllowedValues.getAllowedOslcTypesForRole(selectedItem.getData().role);
                    }
                }
                // The dialog opens only when the adding row's combo has a selection and the
                // allowed values are RolesAllowedValues. Otherwise the click does nothing.
                if (serviceProviderConfigurations != null) {
                    DelegatedUISelectionDialog.show(ClientUiContext.getInstance(), serviceProviderConfigurations,
                            oslcTypesForRole, new ICallback<DelegatedUISelectionDialogResult>() {

                                @Override
                                public void callback(final DelegatedUISelectionDialogResult result) {
                                    final String uri = result.getOslcResultData().getResourceURI();
                                    if (uri != null) {
                                        // The resource types are fetched before the row is added,
                                        // because role matching in addOslcItem depends on them.
                                        getOslcResourceTypes(uri, new ICallback<Collection<String>>() {

                                            @Override
                                            public void callback(Collection<String> oslcResourceTypes) {
                                                addOslcItem(uri, result.getOslcResultData().getLabel(), result
                                                        .getServiceProviderConfiguration().getFriendServerName(),
                                                        oslcResourceTypes);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        }, JSWorkItemPicker.css().Icon(), Localization.getString("form.workItemPicker.oslc.tooltip"), true);
        registerChild(oslcPickerIcon);
        // With no service providers configured the icon is hidden. When the allowed values are of
        // another kind it stays visible.
        if (rolesAllowedValues != null && !rolesAllowedValues.hasServiceProviders()) {
            ObjectUtils.notNull(oslcPickerIcon).setVisible(false);
        }
    }

    /**
     * Loads the resource and passes on its type list. If the resource could not be read, an empty
     * list is passed, and addOslcItem then finds no role.
     */
    private void getOslcResourceTypes(@NotNull String url, @NotNull final ICallback<Collection<String>> callback) {
        final OslcBaseResource resource = new OslcBaseResource(url);
        resource.initializeResource(UiContextFactory.getInstance(), new RPCCallback<Void>() {

            @Override
            public void callback(Void result) {
                Collection<String> oslcTypes = resource.getResource() != null
                        ? ObjectUtils.notNull(resource.getResource()).getTypes()
                        : new ArrayList<String>();
                callback.callback(oslcTypes);
            }

        });
    }

    /**
     * Matches an OSLC role back to its Cydevia role by OSLC id and direction. If there is no
     * match, a role is built whose id and label are both the OSLC id, so the cell still renders.
     */
    private @NotNull JSLinkRoleOpt getCydeviaLinkRoleForOSLCLinkRole(@NotNull JSLinkedOslcItem jsLinkedOslcItem) {
        String oslcLinkRoleId = jsLinkedOslcItem.role.getId();
        IAllowedValues allowed = editorModel.getAllowedValues();
        if (allowed instanceof RolesAllowedValues) {
            StrictList<LinkRoleItem> oslcRoles = ((RolesAllowedValues) allowed)
                    .getAvailableOslcRolesForTypes(jsLinkedOslcItem.getOslcResourceTypes());
            if (!oslcRoles.isEmpty()) {
                for (LinkRoleItem role : oslcRoles) {
                    JSLinkRoleOpt oslcLinkRoleOpt = role.getRole().getOslcLinkRoleOpt();
                    // Both the OSLC id and the direction must match, so the same OSLC role mapped
                    // from two roles in opposite directions resolves correctly.
                    if (oslcLinkRoleOpt != null && oslcLinkRoleOpt.getId().equals(oslcLinkRoleId)
                            && role.isBacklink() == jsLinkedOslcItem.backLink) {
                        return role.getRole();
                    }
                }
            }
        }
        // no mapped role found: fall back to a role built from the OSLC link role id
        return new JSLinkRoleOpt(oslcLinkRoleId, oslcLinkRoleId, null);
    }
}
